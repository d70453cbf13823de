/*
 * Shows a full-screen white splash that fades a centred logo in over 500 ms, holds it, then fades
 * it out. doAnimation chains the two animations: this view listens for the end of the fade-in and
 * starts the fade-out, and the caller's listener receives the end of the fade-out.
 */
package jp.co.belralor.android.app.puzzle;

import android.content.Context;
import android.graphics.Color;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class StartUpView extends FrameLayout implements Animation.AnimationListener {
	ImageView belralorLogo;
	Animation animationIn,animationOut;

	public StartUpView(Context context) {
		super(context);

		setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		setBackgroundColor(Color.WHITE);
		belralorLogo = new ImageView(context);
		belralorLogo.setImageResource(R.drawable.belralor_logo);
		belralorLogo.setScaleType(ImageView.ScaleType.FIT_CENTER);
		
		addView(belralorLogo, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		
		animationIn = new AlphaAnimation(0.0f, 1.0f);
		// setFillAfter keeps the final alpha, so the logo stays fully visible after fading in and
		// stays hidden after fading out.
		animationIn.setFillAfter(true);
		animationIn.setDuration(500);
		animationOut = new AlphaAnimation(1.0f, 0.0f);
		animationOut.setFillAfter(true);
		animationOut.setDuration(500);
		// The 2000 ms offset holds the logo on screen before the 500 ms fade-out, so the whole
		// sequence lasts about 3 seconds.
		animationOut.setStartOffset(2000);
	}
	
	public void doAnimation(Animation.AnimationListener outAnimationListener){
		animationOut.setAnimationListener(outAnimationListener);
		animationIn.setAnimationListener(this);
		belralorLogo.startAnimation(animationIn);
	}
	@Override
	public void onAnimationEnd(Animation animation) {
		belralorLogo.startAnimation(animationOut);
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}
}
