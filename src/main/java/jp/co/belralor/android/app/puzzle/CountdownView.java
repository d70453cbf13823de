/*
 * Shows one large, bold, white number that fades out, for a countdown. showCount turns a remaining
 * time in milliseconds into whole seconds, while showCountNew takes the number as given. Both
 * bring the view to the front and start a new two-part animation on the text each call.
 */
package jp.co.belralor.android.app.puzzle;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.view.Gravity;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.TextView;

// カウントダウンの数字をアニメーション表示する
public class CountdownView extends MyLinearLayout{
	AnimationSet countdownAnimation;
	TextView textView;

	public CountdownView(Context context) {
		super(context);

		textView=new TextView(context);
		addView(textView, makeLayout(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT,10));
		textView.setGravity(Gravity.CENTER);
		textView.setTextSize(100);
		textView.setTextColor(Color.WHITE);
	}
	
	//アニメーションを開始する
	public void showCount(long from_msec){
		bringToFront();

		// Rounds up to whole seconds: 3000 ms gives 2999/1000+1 = 3, 2001 ms gives 3, 2000 ms
		// gives 2. Since integer division truncates toward zero, 1 ms and even 0 ms give 1.
		int time = (int)((from_msec-1)/1000)+1;
		textView.setText(Html.fromHtml("<b>"+time+"</b>"));
		Animation effect1 = new AlphaAnimation(1, 0);    // alpha効果
		effect1.setFillAfter(true);
		effect1.setDuration(500);                            // 0.5秒
		// A scale from 1 to 1 changes nothing on screen; with its 500 ms offset it stretches the
		// set to 1000 ms in all.
		Animation  effect2 = new ScaleAnimation (1, 1,
		                     1, 1,
		                     0, 0);
		effect2.setStartOffset(500);                          //0.5秒遅らせて
		effect2.setDuration(500);                             // 0.5秒

		countdownAnimation = new AnimationSet(true);
		countdownAnimation.addAnimation(effect1);
		countdownAnimation.addAnimation(effect2);

		textView.startAnimation(countdownAnimation);
	}
	/**
	 * Same animation as showCount, but shows num unchanged with no rounding.
	 */
	public void showCountNew(int num){
		bringToFront();

		textView.setText(Html.fromHtml("<b>"+num+"</b>"));
		Animation effect1 = new AlphaAnimation(1, 0);    // alpha効果
		effect1.setFillAfter(true);
		effect1.setDuration(500);                            // 0.5秒
		Animation  effect2 = new ScaleAnimation (1, 1,
		                     1, 1,
		                     0, 0);
		effect2.setStartOffset(500);                          //0.5秒遅らせて
		effect2.setDuration(500);                             // 0.5秒

		countdownAnimation = new AnimationSet(true);
		countdownAnimation.addAnimation(effect1);
		countdownAnimation.addAnimation(effect2);

		textView.startAnimation(countdownAnimation);
	}
	
}
