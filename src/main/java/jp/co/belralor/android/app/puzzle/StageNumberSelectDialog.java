/*
 * Shows a modal dialog for choosing the stage to start from, with a minus button, a number display
 * and a plus button. Clicks step the number within 1 to max; long clicks jump straight to either
 * end. The selected value goes to gameManager.continueStart when the confirm button is pressed.
 * The current value, its limit and the three views are kept in static fields that the listeners
 * and setButtonsUsable share, so each show call replaces the state of the previous one.
 */
package jp.co.belralor.android.app.puzzle;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/** ステージ番号選択モーダルダイアログ */
public class StageNumberSelectDialog {
	/**
	 * Base sizes in pixels for a 420 px wide screen; show scales them by the actual window width.
	 */
	static final int NUM_W_BASE = 100;
	static final int NUM_H_BASE = 90;
	static final int BTN_W_BASE = 68;
	static final int BTN_H_BASE = 90;
	static final int DEF_DISPLAY_WIDTH = 420;
	
	static void show(final GameManager gameManager, int max, int def) {
		// Multiplies before dividing to keep precision; e.g. a 480 px window gives 480*68/420 = 77
		// px button width, and an 840 px window gives 136.
		final int BTN_W = MainActivity.windowWidth * BTN_W_BASE / DEF_DISPLAY_WIDTH;
		final int BTN_H = MainActivity.windowWidth * BTN_H_BASE / DEF_DISPLAY_WIDTH;
		final int NUM_W = MainActivity.windowWidth * NUM_W_BASE / DEF_DISPLAY_WIDTH;
		final int NUM_H = MainActivity.windowWidth * NUM_H_BASE / DEF_DISPLAY_WIDTH;
		showingNum = def;
		maxStageNum = max;

		/* パーツを組み立てる */
		LinearLayout rootLayout = new LinearLayout(gameManager.activity);
		minusButton = new ImageView(gameManager.activity);
		FrameLayout numDisplay = new FrameLayout(gameManager.activity);
		ImageView bg = new ImageView(gameManager.activity);
		plusButton = new ImageView(gameManager.activity);
		dispText = new TextView(gameManager.activity);

		minusButton.setImageResource(R.drawable.btn_minus);
		minusButton.setScaleType(ImageView.ScaleType.FIT_XY);
		
		plusButton.setImageResource(R.drawable.btn_plus);
		plusButton.setScaleType(ImageView.ScaleType.FIT_XY);
		
		bg.setImageResource(R.drawable.stage_number);
		bg.setScaleType(ImageView.ScaleType.FIT_XY);
		numDisplay.setBackgroundResource(R.drawable.number_bg);

		rootLayout.addView(minusButton, new LinearLayout.LayoutParams(BTN_W, BTN_H));
		rootLayout.addView(numDisplay, new LinearLayout.LayoutParams(NUM_W, NUM_H));
		rootLayout.addView(plusButton, new LinearLayout.LayoutParams(BTN_W, BTN_H));

		numDisplay.addView(dispText, new ViewGroup.LayoutParams(
			ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		dispText.setText(showingNum + "");
		dispText.setTextSize(36);
		dispText.setGravity(Gravity.CENTER);
		dispText.setTextColor(Color.BLACK);
		
		// Dims either button right away if the starting value is already at that end.
		setButtonsUsable();

		/* メッセージを作成する */
		LinearLayout messageLayout = new LinearLayout(gameManager.activity);
		messageLayout.setOrientation(LinearLayout.VERTICAL);
		TextView message = new TextView(gameManager.activity);
		message.setText("開始するステージを\n選択してください");
		message.setGravity(Gravity.CENTER);
		message.setTextSize(18);
		messageLayout.addView(message, MyLinearLayout.makeLayout(
			MyLinearLayout.LayoutParams.FILL_PARENT,
			MyLinearLayout.LayoutParams.WRAP_CONTENT, 10));
		messageLayout.addView(rootLayout, MyLinearLayout.makeLayout(
			MyLinearLayout.LayoutParams.FILL_PARENT,
			MyLinearLayout.LayoutParams.WRAP_CONTENT, 25));

		rootLayout.setGravity(Gravity.CENTER_HORIZONTAL);

		/* ボタン操作をセットする */
		minusButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Lower bound: a click at 1 changes nothing.
				if (showingNum <= 1) {
					return;
				}
				showingNum--;
				dispText.setText(showingNum + "");
				setButtonsUsable();
			}
		});
		plusButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Upper bound: a click at maxStageNum changes nothing.
				if (showingNum >= maxStageNum) {
					return;
				}
				showingNum++;
				dispText.setText(showingNum + "");
				setButtonsUsable();
			}
		});

		minusButton.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// At the lower bound the touch is consumed here, so no click, long click or
				// pressed image happens.
				if(showingNum == 1) {
					return true;
				}
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					minusButton.setImageResource(R.drawable.btn_minus_press);
				}
				if (event.getAction() == MotionEvent.ACTION_UP ||
					event.getAction() == MotionEvent.ACTION_CANCEL) {
					minusButton.setImageResource(R.drawable.btn_minus);
				}
				if (event.getAction() == MotionEvent.ACTION_MOVE) {
					// Dragging outside the button's bounds restores the normal image, as the touch
					// has left the button.
					if (event.getX() < 0 || event.getX() > minusButton.getWidth()) {
						minusButton.setImageResource(R.drawable.btn_minus);
					} else if (event.getY() < 0 || event.getY() > minusButton.getHeight()) {
						minusButton.setImageResource(R.drawable.btn_minus);
					}
				}
				// Returning false lets the view's normal click and long-click handling run as
				// well.
				return false;
			}
		});
		plusButton.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// At the upper bound the touch is consumed here, so no click, long click or
				// pressed image happens.
				if(showingNum == maxStageNum) {
					return true;
				}
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					plusButton.setImageResource(R.drawable.btn_plus_press);
				}
				if (event.getAction() == MotionEvent.ACTION_UP ||
					event.getAction() == MotionEvent.ACTION_CANCEL) {
					plusButton.setImageResource(R.drawable.btn_plus);
				}
				if (event.getAction() == MotionEvent.ACTION_MOVE) {
					if (event.getX() < 0 || event.getX() > plusButton.getWidth()) {
						plusButton.setImageResource(R.drawable.btn_plus);
					} else if (event.getY() < 0 || event.getY() > plusButton.getHeight()) {
						plusButton.setImageResource(R.drawable.btn_plus);
					}
				}
				return false;
			}
		});
		minusButton.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// Long press jumps straight to stage 1.
				showingNum = 1;
				dispText.setText(showingNum + "");
				setButtonsUsable();
				// Needed because once the value is 1 the touch listener consumes the later
				// ACTION_UP, which would otherwise leave the pressed image shown.
				minusButton.setImageResource(R.drawable.btn_minus);
				// Returns false, so the click that follows on release also fires; it hits the
				// bound guard and changes nothing.
				return false;
			}
		});
		plusButton.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// Long press jumps straight to the last stage.
				showingNum = maxStageNum;
				dispText.setText(showingNum + "");
				setButtonsUsable();
				// Resets the pressed image here, since at the maximum the touch listener consumes
				// the release.
				plusButton.setImageResource(R.drawable.btn_plus);
				return false;
			}
		});
		
		new AlertDialog.Builder(gameManager.activity).setTitle("スタートメニュー")
		.setView(messageLayout)
		.setPositiveButton("決定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Only the confirm button starts a stage; cancel just closes the dialog.
				gameManager.continueStart(showingNum);
			}
		})
		.setNegativeButton("キャンセル",	new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		}).show();
	}
	
	/**
	 * Alpha 100 only makes a button look disabled; the bound checks in the listeners are what stop
	 * the value moving.
	 */
	static void setButtonsUsable() {
		if (showingNum == 1) {
			minusButton.setAlpha(100);
		}else {
			minusButton.setAlpha(255);
		}
		if (showingNum == maxStageNum) {
			plusButton.setAlpha(100);
		}else {
			plusButton.setAlpha(255);
		}
	}
	
	/**
	 * The selected stage, read by every listener and by the confirm button when the dialog closes.
	 */
	static int showingNum;
	static TextView dispText;
	static int maxStageNum;
	static ImageView minusButton;
	static ImageView plusButton;
}
