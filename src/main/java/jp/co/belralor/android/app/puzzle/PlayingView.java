/*
 * Builds the puzzle play screen as layered views and provides the calls that move it through a
 * round. The constructor first creates every child view, then stacks them. The base layout's main
 * area holds the puzzle field, the cover and the countdown. Its header holds the life and timer
 * column under a translucent dimming layer. The public methods follow the screen steps their
 * comments number (preview, countdown, start, play, time-up or completion), and two of them swap
 * the bottom bar between the skip layout and the pause/stage/exit row.
 */
package jp.co.belralor.android.app.puzzle;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * パズルプレイ画面クラス.
 * <p>
 * 操作対象はpublicで一部公開している.
 */
public class PlayingView extends FrameLayout {
	
	/** パズルプレイ画面ハンドラ */
	public PlayingHandler handler;

	/** 背景レイアウト */
	PlayingBaseLayout layoutBase;
	/** 背景レイアウト表示準備カバー */
	LinearLayout headerCoverView;
	/** タイマー */
	TimerView timerView;
	/** ライフ */
	public LifeView lifeView;
	/** ステージテキスト */
	TextView stageTextView;

	/** ライフとタイマー */
	MyLinearLayout lifeAndTimerView;
	
	/** ボタン（ポーズボタン） */
	public ImageView pauseButton;
	/** ボタン（ギブアップボタン） */
	ImageView exitButton;
	/** ボタン（プレイ中） */
	MyLinearLayout buttonsPlay;
	/** ボタン（スキップ） */
	ImageView skipButton;
	/** ボタン（スキップレイアウト） */
	MyLinearLayout buttonSkip;
	
	/** パズルメインビュー */
	PuzzleField puzzleField;

	/** パズルを隠すカバー */
	CoverView coverView;
	
	/** カウントダウン */
	CountdownView countdownView;

	public PlayingView(Context ctx) {
		super(ctx);
		/*
		 * PlayingViewは中から並べて配置（設定）する.
		 */

		this.setBackgroundResource(R.drawable.bg);

		/* 背景を作成する */
		headerCoverView = new LinearLayout(ctx);
		// Black at alpha 150 of 255, so the header content stays visible but dimmed until setStart
		// hides this layer.
		headerCoverView.setBackgroundColor(Color.argb(150, 0, 0, 0));

		stageTextView = new TextView(ctx);
		stageTextView.setGravity(Gravity.CENTER);
		// The life view is sized to the stage's maximum life count.
		lifeView = new LifeView(ctx, StageSettings.MAX_LIFE); // 残りライフ数
		timerView = new TimerView(ctx); // 時間

		/* パズルを作成する */
		puzzleField = new PuzzleField(ctx, MainActivity.windowWidth);
		coverView = new CoverView(ctx);
		countdownView = new CountdownView(ctx);

		/* レイアウトを作成する */
		layoutBase = new PlayingBaseLayout(ctx);

		// Both builders must run before the stacking below, since they create buttonsPlay,
		// buttonSkip and lifeAndTimerView, which are used there.
		setButtons();
		initLifeTimeView();
		
		/* レイアウトを並べる */
		addView(layoutBase);
		// Order of addView decides drawing order: the puzzle first, then the cover over it.
		layoutBase.mainView.addView(puzzleField);
		layoutBase.mainView.addView(coverView);
		layoutBase.setHeaderView(lifeAndTimerView);
		headerCoverView.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT));
		// Added after lifeAndTimerView so the dimming layer draws on top of life and timer.
		layoutBase.headerView.addView(headerCoverView);
		// Added last so the countdown draws above both puzzle and cover; it stays hidden until
		// setCount.
		layoutBase.mainView.addView(countdownView);
		countdownView.setVisibility(INVISIBLE);

		handler = new PlayingHandler(this);
	}

	/** 1～3画面準備 */
	public void setWatch(int stageNum) {
		stageTextView.setText("Stage " + stageNum);
		headerCoverView.setVisibility(VISIBLE);
		// Raises the dimming layer above the header's other children again for each new stage.
		headerCoverView.bringToFront();
		/* TimerViewの秒数を表示する */
		timerView.showCells(30);
		// During the preview the bottom bar shows only the skip button.
		layoutBase.setButtonView(buttonSkip);
	}

	/** 4画面準備 */
	public void setCount() {
		// Hides every tile under the cover and raises the cover above the puzzle field before the
		// countdown appears.
		coverView.showAllCover();
		coverView.bringToFront();
		countdownView.setVisibility(VISIBLE);
	}

	/** 5画面カウントダウン表示0 */
	public void showCountNew(int count) {
		// Repeats the cover step so a countdown value can be shown even without a prior setCount
		// call.
		coverView.showAllCover();
		coverView.bringToFront();
		countdownView.showCountNew(count);
	}

//	 -img ベースのカウントダウン　用メソッド-----------------------------------------
	/**5画面カウントダウン表示　時間指定*/
	public void showCount(long millisec) {
		coverView.showAllCover();
		coverView.bringToFront();
		countdownView.showCount(millisec);
	}
	
	public void reloadAdWeb(){
	}

	/** 6画面隠してパズル画像をスタート表示 */
	public void setStart() {
		// Clears both overlays that earlier steps turned on and switches the bottom bar to pause,
		// stage text and exit.
		headerCoverView.setVisibility(INVISIBLE);
		countdownView.setVisibility(INVISIBLE);
		coverView.displayStart();
		layoutBase.setButtonView(buttonsPlay);
	}

	/** 7画面を隠す */
	public void setPlay() {
		coverView.hide();
	}

	/** 9画面タイムアップ表示 */
	public void timeUp() {
		coverView.showTimeUp();
	}

	/** 10画面全ピースそろい表示 */
	public void complete() {
		coverView.showComplete();
	}

	/** 画面構築 */
	private void initLifeTimeView() {
		// Vertical, so life sits above the timer in the header.
		lifeAndTimerView = new MyLinearLayout(getContext());
		lifeAndTimerView.setOrientation(LinearLayout.VERTICAL);
		lifeAndTimerView.addView(lifeView);
		lifeAndTimerView.addView(timerView);
	}

	/** ボタン初期化 */
	private void setButtons() {
		pauseButton = new ImageView(getContext());
		pauseButton.setImageResource(R.drawable.bt_pause);
		pauseButton.setOnClickListener(handler);

		exitButton = new ImageView(getContext());
		exitButton.setImageResource(R.drawable.bt_exit);
		exitButton.setOnClickListener(handler);

		skipButton = new ImageView(getContext());
		skipButton.setImageResource(R.drawable.bt_skip);
		skipButton.setOnClickListener(handler);

		buttonSkip = new MyLinearLayout(getContext());
		buttonSkip.setBackgroundResource(R.drawable.menubg);
		buttonSkip.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
			LayoutParams.FILL_PARENT));
		// Each button cell is a third of the screen width minus 6 px, e.g. 154 px on a 480 px
		// screen.
		buttonSkip.addView(skipButton, MyLinearLayout.makeLayout(
			MainActivity.windowWidth / 3 - 6, MyLinearLayout.LayoutParams.FILL_PARENT,
			3));
		

		buttonsPlay = new MyLinearLayout(getContext());
		buttonsPlay.setBackgroundResource(R.drawable.menubg);
		buttonsPlay.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
			LayoutParams.FILL_PARENT));
		buttonsPlay.addView(pauseButton, MyLinearLayout.makeLayout(
			MainActivity.windowWidth / 3 - 6, MyLinearLayout.LayoutParams.FILL_PARENT,
			3));
		// The stage label fills the middle third between pause and exit, e.g. 160 px on a 480 px
		// screen.
		buttonsPlay.addView(stageTextView, new LayoutParams(MainActivity.windowWidth / 3,
			MyLinearLayout.LayoutParams.FILL_PARENT));
		buttonsPlay.addView(exitButton, MyLinearLayout.makeLayout(MainActivity.windowWidth / 3 - 6,
			MyLinearLayout.LayoutParams.FILL_PARENT, 3));
	}

}
