package jp.co.belralor.android.app.puzzle;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class MyAlertDialogBuilder extends AlertDialog.Builder{
	public MyLinearLayout layout;
	public MyAlertDialogBuilder(Context context){
		this(context,false);
	}
	/**
	 * cancelable sets whether the dialog can be cancelled. When it is false, back and search are
	 * consumed, so only the dialog's buttons can close it.
	 */
	public MyAlertDialogBuilder(Context context,boolean cancelable){
		super(context);
		super.setCancelable(cancelable);
		if(!cancelable){
			super.setOnKeyListener(
					new DialogInterface.OnKeyListener() {
						@Override
						public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
							
							if(KeyEvent.KEYCODE_SEARCH == keyCode)
								return true;
							if(KeyEvent.KEYCODE_BACK == keyCode)
								return true;
							return false;
						}
					}
);

		}
		MyLinearLayout base = new MyLinearLayout(context);
		layout = new MyLinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);

		// The content is sized from the shorter side. With windowWidth 480 it is 450 wide and 420
		// tall.
		layout.setLayoutParams(new ViewGroup.LayoutParams(MainActivity.windowWidth-30,MainActivity.windowWidth-60));
		
		base.addView(layout);
		this.setView(base);
	}

}
