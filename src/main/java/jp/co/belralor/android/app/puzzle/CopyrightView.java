package jp.co.belralor.android.app.puzzle;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A full-width, wrap-height footer line. It uses LinearLayout params, so it belongs in a
 * LinearLayout parent.
 */
public class CopyrightView extends TextView{
	public CopyrightView(Context context) {
		super(context);
		
		setBackgroundColor(Color.DKGRAY);
		setTextColor(Color.WHITE);
		setText("(c) Belralor Co.,Ltd.");
		setGravity(Gravity.CENTER);
		setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}
}
