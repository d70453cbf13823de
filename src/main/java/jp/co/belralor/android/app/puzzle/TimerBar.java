/*
 * Draws a countdown bar of 60 equal cells side by side and hides cells from the right as the
 * remaining time shrinks. setMaxTime must be called before showTime, which compares the remaining
 * milliseconds with that maximum.
 */
package jp.co.belralor.android.app.puzzle;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

public class TimerBar extends MyLinearLayout{
	TimerCell[] cells;
	int cuts = 60;
	int cellWidth;
	int width, height;
	long maxTime;
	
	public void setMaxTime(long timeMili){
		maxTime = timeMili;
	}
	private TimerBar(Context context) {
		super(context);
	}

	public TimerBar(Context context, int w, int height) {
		super(context);
		// Integer division drops the remainder, so the bar width is an exact multiple of 60: a w
		// of 500 gives 8 px cells and a 480 px bar.
		cellWidth = w/cuts;
		width = cellWidth*cuts;
		this.height = height;
		setBackgroundColor(Color.LTGRAY);
		setLayoutParams(makeLayout(width,height,0));
		cells = new TimerCell[cuts];
		
		for(int i=0;i<cuts;i++){	
			// Left cells stay visible longest, so the bar ends in red: cells 0-4 are red, 5-19
			// magenta and 20-59 green.
			int color = (i<5)?Color.RED:((i<20)?Color.MAGENTA:Color.GREEN);
			cells[i] = new TimerCell(context, color);
			addView(cells[i],makeLayout(cellWidth, height, 0));
		}
	}
	
	public void showTime(long milis){
		for(int i=0;i<cuts;i++){
			// Cell i shows when i/cuts < milis/maxTime, cross-multiplied in long arithmetic to
			// avoid fractions. With maxTime 60000 and milis 30000, cells 0-29 show; at 0 ms none
			// do.
			cells[i].setVisibility((maxTime*i<cuts*milis)?View.VISIBLE:View.INVISIBLE);
		}
	}
	
	private class TimerCell extends View{
		Paint paint;
		Rect rect;
		boolean visible;
		int color;
		public TimerCell(Context context, int color) {
			super(context);
			this.color = color;
			visible = true;
			paint = new Paint();
			rect = new Rect(0,0,cellWidth, height);
		}
		@Override
	    protected void onDraw(Canvas canvas) {
			if(visible){
				paint.setColor(color);
				paint.setStyle(Paint.Style.FILL);
				canvas.drawRect(rect, paint);
				paint.setColor(Color.BLACK);	
				paint.setStyle(Paint.Style.STROKE);
				canvas.drawRect(rect, paint);
			}else{
				paint.setColor(Color.WHITE);
				paint.setStyle(Paint.Style.STROKE);
				canvas.drawRect(rect, paint);
			}
			super.onDraw(canvas);
		}
	}
}
