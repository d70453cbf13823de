/*
 * A full-screen overlay holding one horizontal band with centered text, used to flash START, TIME
 * UP and COMPLETE banners or to dim the screen. Each banner method sets the text at one eighth of
 * the screen width, makes the band a quarter of the width high with setHeight, colors it and
 * starts animations. width is the screen width read from MainActivity when the view is built, and
 * every band size derives from it.
 */
package jp.co.belralor.android.app.puzzle;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.TextView;

public class CoverView extends MyLinearLayout implements AnimationListener{
	private TextView textView;
	private MyLinearLayout band;
	AnimationSet completeAnimation;
	AnimationSet timeupAnimation;
	public Boolean showAfterAnimation=null;
	/**
	 * Read once when the view is built, so later changes to MainActivity.windowWidth do not resize
	 * the band.
	 */
	int width=MainActivity.windowWidth;
	CoverView(Context context) {
		super(context);
		setLayoutParams(makeLayout(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT,0));

		band=new MyLinearLayout(context);
		textView=new TextView(context);
		
		band.setBackgroundColor(Color.argb(200, 128, 128, 128));
		// Band height width/3+20 plus the two width/3-10 offsets add up to width; e.g. width 480
		// gives a 180-high band with 150 on either side.
		addView(band, makeLayout(width, width / 3 + 20, 0, width / 3 - 10, 0, width / 3 - 10));
		band.addView(textView, makeLayout(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, 0));
		textView.setGravity(Gravity.CENTER);
	}

	public void show(){
		setVisibility(View.VISIBLE);
		bringToFront();
	}
	public void hide(){
		setVisibility(View.INVISIBLE);
	}
	/**
	 * Fades the whole cover from opaque to clear over time ms after a 500 ms delay. Fill-after
	 * keeps it clear afterwards although its visibility stays VISIBLE.
	 */
	public void hideAnimation(long time){
		Animation animation = new AlphaAnimation(1, 0);
		animation.setDuration(time);
		animation.setFillAfter(true);
		animation.setStartOffset(500);
		showAfterAnimation=false;
		startAnimation(animation);
	}
	
	/**
	 * バンドの太さを設定する
	 * @param percent 0-100%を設定する
	 */
	public void setHeight(int percent){
		// percent is the band height as a share of width, and the rest is split evenly on both
		// sides. E.g. width 480 and 25 give a 120-high band and two offsets of 480*75/200 = 180;
		// 100 gives a band as high as width with no offsets.
		band.setLayoutParams(makeLayout(
				width, width*percent/100, 
				0, width*(100-percent)/200,
				0, width*(100-percent)/200
				));
	}
	
	/**
	 * Shows START! on a faint black band, then fades the whole cover out: 500 ms delay, then 1000
	 * ms.
	 */
	public void displayStart(){
		SpannableString str=new SpannableString("START！");
	    AbsoluteSizeSpan span=new AbsoluteSizeSpan(width/8);
	    str.setSpan(span, 0, str.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	    textView.setText(str);
	    setHeight(25);
	    band.setBackgroundColor(Color.argb(100, 0, 0,0));
	    textView.setTextColor(Color.WHITE);
	    show();
	    hideAnimation(1000);
	}
	/**
	 * Does not call show, so the banner appears only if the cover is already visible and not left
	 * clear by an earlier fade.
	 */
	public void showTimeUp(){
		SpannableString str=new SpannableString("TIME UP!!");
	    AbsoluteSizeSpan span=new AbsoluteSizeSpan(width/8);
	    str.setSpan(span, 0, str.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	    textView.setText(str);
	    setHeight(25);
	    band.setBackgroundColor(Color.argb(200, 255, 0,0));
	    textView.setTextColor(Color.WHITE);

	    // AlphaAnimation(1,1) keeps full opacity. With the identity scale running 2500 ms from 500
	    // ms, the cover's set lasts 3000 ms.
	    timeupAnimation=new AnimationSet(true);
	    Animation effect1 = new AlphaAnimation(1, 1);    // alpha効果
	    effect1.setDuration(500);                            // 0.5秒
	    Animation  effect2 = new ScaleAnimation(1, 1,
	                         1, 1,
	                         0, 0);
	    effect2.setDuration(2500);                             // 2.5秒
	    effect2.setStartOffset(500);                          //0.5秒遅らせて
	    
	    timeupAnimation.addAnimation(effect1);
	    timeupAnimation.addAnimation(effect2);
	 
	    // alpha値を 0->1 へ、幅、高さを 50->100へ scale変化させる
	    AnimationSet set2=new AnimationSet(false);
	    OvershootInterpolator overshoot=new OvershootInterpolator();
	    // The pivot is half the text view's current size; before the first layout, getWidth and
	    // getHeight return 0, so the text would grow from its top-left corner.
	    Animation anim  = new ScaleAnimation(0.5f, 1.0f,
	                         0.5f, 1.0f,
	                         textView.getWidth()/2, textView.getHeight()/2);
	    anim.setInterpolator(overshoot);
	    anim.setDuration(500);                             // 0.5秒
	    Animation  alpha = new AlphaAnimation(0,1);
	    alpha.setDuration(100);                             // 0.1秒
		set2.addAnimation(alpha);
		set2.addAnimation(anim);
	    
	    // Three animations start together: the band's 500 ms alpha, the text's fade and
	    // overshooting pop-in, and the cover's 3000 ms set.
	    band.startAnimation(effect1);
	    textView.startAnimation(set2);

	    startAnimation(timeupAnimation);
    }

	
	public void showAllCover(){
	    // Drops the fill-after fade of displayStart, which would keep the cover transparent.
	    clearAnimation();
	    textView.setText("");
	    // A faint black band at 100 percent is as high as the screen is wide, with no offsets, and
	    // has no text.
	    band.setBackgroundColor(Color.argb(50, 0, 0,0));
	    setHeight(100);
	    show();
	}
	/**
	 * Same sequence as showTimeUp but with a blue band and a 200 ms fade-in of the cover instead
	 * of a constant opacity; it also depends on the cover already being visible.
	 */
	public void showComplete(){
		SpannableString str=new SpannableString("COMPLETE!!");
	    AbsoluteSizeSpan span=new AbsoluteSizeSpan(width/8);
	    str.setSpan(span, 0, str.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	    textView.setText(str);
	    setHeight(25);
	    band.setBackgroundColor(Color.argb(100, 0, 0, 128));
	    textView.setTextColor(Color.WHITE);

	    completeAnimation=new AnimationSet(true);
	    Animation effect1 = new AlphaAnimation(0, 1);    // alpha効果
	    effect1.setDuration(200);                            // 0.2秒
	    Animation  effect2 = new ScaleAnimation(1, 1,
	                         1, 1,
	                         0, 0);
	    effect2.setDuration(2500);                             // 2.5秒
	    effect2.setStartOffset(500);                          //0.5秒遅らせて
	    
	    completeAnimation.addAnimation(effect1);
	    completeAnimation.addAnimation(effect2);
	 
	    // alpha値を 0->1 へ、幅、高さを 50->100へ scale変化させる
	    AnimationSet set2=new AnimationSet(false);
	    OvershootInterpolator overshoot=new OvershootInterpolator();
	    Animation anim  = new ScaleAnimation(0.5f, 1.0f,
	                         0.5f, 1.0f,
	                         textView.getWidth()/2, textView.getHeight()/2);
	    anim.setInterpolator(overshoot);
	    anim.setDuration(500);                             // 0.5秒
	    Animation  alpha = new AlphaAnimation(0,1);
	    alpha.setDuration(100);                             // 0.1秒
		set2.addAnimation(alpha);
		set2.addAnimation(anim);
	    
	    band.startAnimation(effect1);
	    textView.startAnimation(set2);

	    startAnimation(completeAnimation);

    }

	@Override
	public void onAnimationEnd(Animation animation) {
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
		
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}
}
