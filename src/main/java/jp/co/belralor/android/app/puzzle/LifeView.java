/*
 * Draws a status bar scaled to the screen width: a background image, a row of life icons and a
 * score. Positions are given for a 320-pixel-wide design and multiplied by width/320. The number
 * of icons is fixed when the view is built; setLife shows the first newLife icons and hides the
 * rest, and setScore writes the number.
 */
package jp.co.belralor.android.app.puzzle;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class LifeView extends FrameLayout{
	Bitmap	alifeImage;
	TextView score;
	
	private LifeView(Context context) {
		super(context);
	}

	LifeView(Context context, int cntLife) {
		super(context);

		int width=MainActivity.windowWidth;
		// ライフポイントの画像を取得
		Bitmap alifeImage = BitmapFactory.decodeResource(getResources(),R.drawable.life_point4);
		// 背景
		ImageView bg=new ImageView(this.getContext());
		Bitmap bgImg=BitmapFactory.decodeResource(getResources(),R.drawable.life_s2);
		bg.setImageBitmap(bgImg);
		// Keeps the background's aspect ratio at full width, e.g. a 320x40 image on a 480-wide
		// screen becomes 480x60.
		bg.setLayoutParams(new LayoutParams(width,bgImg.getHeight()*width/bgImg.getWidth()));

		// ライフポイントの表示部分
		AbsoluteLayout lifeDispLayout = new AbsoluteLayout(context);
		LinearLayout alifeBox=new LinearLayout(context);
		int[] alifeBoxParams={90,20,64,5};//幅、高さ、X、Y、
		// Values are width, height, x and y in 320 design units; on a 480-wide screen the life box
		// is 135x30 at (96, 7), since 5*480/320 truncates to 7.
		alifeBox.setLayoutParams(new AbsoluteLayout.LayoutParams(
				alifeBoxParams[0]*width/320,
				alifeBoxParams[1]*width/320,
				alifeBoxParams[2]*width/320,
				alifeBoxParams[3]*width/320));
		alifeBox.setGravity(Gravity.CENTER_VERTICAL);
		lifeDispLayout.addView(alifeBox);

		lifes=new ImageView[cntLife];
		for(int i=0;i<cntLife;i++){
			lifes[i]=new ImageView(context);
			lifes[i].setImageBitmap(alifeImage);
			lifes[i].setScaleType(ImageView.ScaleType.CENTER_CROP);
			// Each icon's size comes from the image width alone, its width one pixel more than its
			// height.
			alifeBox.addView(lifes[i], new LayoutParams(alifeImage.getWidth()*width/320+1,alifeImage.getWidth()*width/320));
		}

		// スコア部分の表示
		score = new TextView(context);
		LinearLayout scoreBox=new LinearLayout(context);
		int[] scoreBoxParams={80,20,230,5};//幅、高さ、X、Y、
		scoreBox.setLayoutParams(new AbsoluteLayout.LayoutParams(
				scoreBoxParams[0]*width/320,
				scoreBoxParams[1]*width/320,
				scoreBoxParams[2]*width/320,
				scoreBoxParams[3]*width/320));
		lifeDispLayout.addView(scoreBox);
		scoreBox.setGravity(Gravity.RIGHT);
		scoreBox.addView(score);
	
		addView(bg);
		addView(lifeDispLayout);
	}
	
	private ImageView[] lifes;
    /**
     * newLife at or above the icon count shows all icons, and zero or below hides all; e.g. with 3
     * icons, 2 shows icons 0 and 1. INVISIBLE keeps the hidden icons' space, so the visible ones
     * stay in place.
     */
    public void setLife(int newLife) {
    	for(int i=0;i<lifes.length;i++){
    		if(i<newLife){
    			lifes[i].setVisibility(View.VISIBLE);
    		}else{
    			lifes[i].setVisibility(View.INVISIBLE);
    		}
    	}
	}

	public void setScore(long newScore) {
		// The leading spaces pad the number inside the right-aligned box.
		score.setText("   "+newScore);
	}

}
