/*
 * A LinearLayout with shared size constants and helpers that build LinearLayout.LayoutParams with
 * margins. The static overload applies one margin to all sides, and the protected one takes each
 * side separately. SCREEN_WIDTH copies MainActivity.windowWidth once, when this class is first
 * initialized.
 */
package jp.co.belralor.android.app.puzzle;

import android.content.Context;
import android.widget.LinearLayout;

public class MyLinearLayout extends LinearLayout{
	//画面の横幅を取得
	static public final int SCREEN_WIDTH = MainActivity.windowWidth;
	static public final int WC = LayoutParams.WRAP_CONTENT;
	static public final int FP = LayoutParams.FILL_PARENT;
	public MyLinearLayout(Context context) {
		super(context);
	}
	static public LinearLayout.LayoutParams makeLayout(int w,int h,int p){
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(w,h);
		param.setMargins(p, p, p, p);
		return param;
	}
	protected LinearLayout.LayoutParams makeLayout(int w,int h,int l,int t,int r,int b){
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(w,h);
		param.setMargins(l, t, r, b);
		return param;
	}

}
