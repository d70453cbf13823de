package jp.co.belralor.android.app.puzzle;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * プレイ画面の土台となるレイアウト。<br>
 * ロゴ、ヘッダー、パズル、ボタン、フッターを縦に並べる。
 */
public class PlayingBaseLayout extends MyLinearLayout{
	/**
	 * These are design-pixel sizes. A real height is base * windowWidth / WIDTH_BASE.
	 */
	static final int HEIGHT_BASE= 480;
	static final int WIDTH_BASE= 320;
	
	static final int TOPLOGO_HEIGHT_BASE= 51;
	static final int MAIN_HEIGHT_BASE = WIDTH_BASE;
	static final int BTN_HEIGHT = 32;
	static final int HEADER_HEIGHT_BASE = 60;
	static final int LOGO_HEIGHT_BASE = 14;
	
	public FrameLayout mainView;
	public FrameLayout headerView;
	public FrameLayout footerView;
	public FrameLayout buttonView;
	View adView;

	public PlayingBaseLayout(Context context){
		super(context);
		this.setOrientation(LinearLayout.VERTICAL);
		MyLinearLayout logoView = makeLogoView(context);
		
		mainView = new FrameLayout(context);
		headerView = new FrameLayout(context);
		footerView = new FrameLayout(context);
		buttonView = new FrameLayout(context);
		int windowWidth = MainActivity.windowWidth;
		// Multiplying before dividing keeps integer precision. For windowWidth 480, the header is
		// 480*60/320 = 90 and the main area is 480*320/320 = 480, a square.
		int headerHeight = windowWidth * HEADER_HEIGHT_BASE/ WIDTH_BASE;
		int mainHeight = windowWidth * MAIN_HEIGHT_BASE/ WIDTH_BASE;
		headerView.setLayoutParams(makeLayout(windowWidth, headerHeight,0));
		mainView.setLayoutParams(makeLayout(windowWidth, mainHeight,0));
		buttonView.setLayoutParams(makeLayout(FP, WC,0));
		footerView.setLayoutParams(makeLayout(FP, WC,0));
		headerView.setBackgroundColor(Color.DKGRAY);
		buttonView.setBackgroundColor(Color.DKGRAY);
		// For width 480 the button bar is 480*32/320 = 48 pixels high. These params replace the
		// wrap-content ones set above.
		buttonView.setLayoutParams(makeLayout(windowWidth, windowWidth * BTN_HEIGHT/ WIDTH_BASE,0));
		initDefaultFooterView(windowWidth);
		// The order of addView is the top-to-bottom order on screen.
		addView(logoView);
		addView(headerView);	
		addView(mainView);	
		addView(buttonView);
		addView(footerView);
		
	}
	private MyLinearLayout makeLogoView(Context c) {
		MyLinearLayout logoView = new MyLinearLayout(c);
		int windowWidth = MainActivity.windowWidth;
		// For width 480 this gives 24480/320 = 76, since integer division drops the .5.
		int logoHeight = windowWidth * TOPLOGO_HEIGHT_BASE/ WIDTH_BASE;
		logoView.setLayoutParams(new LinearLayout.LayoutParams(windowWidth, logoHeight));
		ImageView imageView = new ImageView(c);
		imageView.setImageResource(R.drawable.logo0);
		imageView.setLayoutParams(new LinearLayout.LayoutParams(FP, FP));
		// CENTER_CROP fills the whole logo strip and crops whatever overflows.
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		logoView.addView(imageView);
		return logoView;
	}
	/**
	 * オリジナルのHeaderViewがある場合はこれでセットすること
	 * @param headerView
	 */
	public void setHeaderView(View headerView){
		// The old children are cleared so that the frame holds only the new view.
		this.headerView.removeAllViews();
		this.headerView.addView(headerView);
	}
	public void setButtonView(View buttonView){
		this.buttonView.removeAllViews();
		this.buttonView.addView(buttonView);
	}
	public void setPuzzleField(PuzzleField pf){
		mainView.addView(pf);
		// The field is 8 pixels narrower than the screen, with a 4-pixel margin on each side, so
		// it sits centered. For width 480 it is 472x472.
		pf.setLayoutParams(makeLayout(MainActivity.windowWidth-8, MainActivity.windowWidth-8,4));
		
	}
	/**
	 * コピーライト表示と広告を並べたフッターを作る。
	 */
	void initDefaultFooterView(int windowWidth){
		LinearLayout l = new LinearLayout(getContext());
		l.setOrientation(LinearLayout.VERTICAL);
		
		// This cast requires the layout's context to be an Activity.
		adView = ViewUtil.makeAdView((Activity)getContext());

		MyLinearLayout cp = new MyLinearLayout(getContext());
		cp.addView(new CopyrightView(getContext()));
		cp.setGravity(Gravity.BOTTOM);
		cp.setLayoutParams(makeLayout(FP, WC,0));

		
		l.addView(cp);
		l.addView(adView);

		footerView.addView(l);
	}

}
