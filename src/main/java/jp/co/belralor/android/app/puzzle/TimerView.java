/*
 * Shows the remaining time as a row of 30 bitmap cells over a background image, scaled from a 320
 * px wide design to the window width. setTimeMax must be called before showRemain, which maps the
 * remaining seconds to a count of visible cells.
 */
package jp.co.belralor.android.app.puzzle;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class TimerView extends FrameLayout{	
	final int timebarX = 66;
	final int timebarY = 5;//(72 - 62)/2;
	int timebarWidth,timebarHeight;
	int winWidth = MainActivity.windowWidth;
	ImageView[] timeCells;
	final int cellNum=30, cellRedNum=5;
	private AbsoluteLayout timeDispLayout;
	private long timeMax;
		

	protected TimerView(Context context) {
		super(context);
		Bitmap timeRedImage = BitmapFactory.decodeResource(getResources(), R.drawable.timer_red);
		Bitmap timeGreenImage = BitmapFactory.decodeResource(getResources(), R.drawable.timer_green);
		timeCells = new ImageView[cellNum];
		
		
		ImageView timeBg = new ImageView(getContext());
		Bitmap timeBgImage = BitmapFactory.decodeResource(getResources(), R.drawable.time);
		timeBg.setImageBitmap(timeBgImage);
		// The background height keeps the image's aspect ratio at full window width.
		timeBg.setLayoutParams(new FrameLayout.LayoutParams(winWidth,timeBgImage.getHeight()*winWidth/timeBgImage.getWidth()));
		
		timeDispLayout = new AbsoluteLayout(context);
		for(int i=0; i<cellNum; i++){
			timeCells[i] = new ImageView(context);
			if(i<cellRedNum){
				timeCells[i].setImageBitmap(timeRedImage);
			}else{
				timeCells[i].setImageBitmap(timeGreenImage);
			}
			// Every size and position is multiplied by winWidth/320. Cells step by the image width
			// plus a 2 px gap, starting from x=66, so with a winWidth of 640 every value doubles.
			timeCells[i].setLayoutParams(new AbsoluteLayout.LayoutParams(timeRedImage.getWidth()*winWidth/320,timeRedImage.getHeight()*winWidth/320,((timeRedImage.getWidth()+2)*i+timebarX)*winWidth/320,timebarY*winWidth/320));
			timeDispLayout.addView(timeCells[i]);
		}
		
		
		addView(timeBg);
		// Added after the background so the FrameLayout draws the cells on top of it.
		addView(timeDispLayout);		
		
	}
	public void setTimeMax(long timeMili){
		timeMax = timeMili;
	}
	public void timeOver(){
		showCells(0);
	}
	public void showCells(int num){
        for(int i=0; i<cellNum; i++){
        	timeCells[i].setVisibility((i<num)?View.VISIBLE:View.INVISIBLE);
        }
	}

	public void showRemain(long milisec) {
		int sec = (int)(milisec/1000);
		int maxSec = (int)(timeMax/1000);
		// Works in whole seconds. With timeMax 60000 and 30500 ms left, the count is 30*30/60+1 =
		// 16 cells. At full time the count is 31, and showCells caps it at 30. Under one second,
		// one cell stays visible until timeOver hides them all.
		showCells(sec*cellNum/maxSec+1);
	}
}
