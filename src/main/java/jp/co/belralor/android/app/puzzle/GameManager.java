/*
 * Runs the game flow of a map-sliding puzzle: the start-up animation, the start menu, loading each
 * stage, the dialogs around each stage, scoring, the end-of-run screens and a local top-ten
 * ranking. Each stage goes through showStageStartView, which downloads the stage's map image on a
 * background task unless that stage's image is already held, then startStage hands the image to
 * the play view's handler and a START dialog begins play. retry, stageClear, gameOver and giveUp
 * close a stage or a run, and nextStage, complete and finishWithRanking lead on to the next stage
 * or to the ranking. The run state (stageNow, startingStage, retryCount, scoreTotal and the
 * handler's life) is shared by these methods and saved through StageSettings so that a run can be
 * resumed later.
 */
package jp.co.belralor.android.app.puzzle;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.util.Date;
import java.util.List;

import jp.co.belralor.android.app.puzzle.StageSettings.Stage;
import jp.co.belralor.android.app.puzzle.rankdb.RankingDao;
import jp.co.belralor.android.app.puzzle.rankdb.Record;

/**
 * Extends Handler so that a posted message can run an image load through handleMessage; the other
 * entry points are plain method calls from views and dialog listeners.
 */
@SuppressLint("DefaultLocale")
public class GameManager extends Handler{
	/**
	 * Number of star slots in the difficulty display; a stage's difficulty fills that many slots
	 * with filled stars.
	 */
	final static int MAX_DIF = 5;
	/**
	 * Points per remaining life in calcScore.
	 */
	final static int SCORE_PER_LIFE = 5000;
	/**
	 * Points per remaining second in calcScore.
	 */
	final static int SCORE_PER_SEC = 100;
	/**
	 * Points subtracted per move from the tile-based step allowance in calcScore.
	 */
	final static int SCORE_PER_STEP = 50;
	/**
	 * Step allowance per tile: a puzzle of size n starts from n*n*100 points, before moves are
	 * subtracted.
	 */
	final static int SCORE_BASE_STEP_PER_TILE = 100;
	
	final MainActivity activity;
	private RankingDao dao;
	private StartUpView startUpView;
	private PlayingView playingView;
    public GoogleAnalyticsTracker tracker;

	/**
	 * Fixed resource id passed to the play handler as the play mode on every initStage call.
	 */
	final int mode = R.string.dragMode;
	/**
	 * Set while a stage is being prepared, so a second showStageStartView call is ignored until
	 * the START button or a button in the load-error dialog clears it.
	 */
	boolean starting = false;
	/**
	 * stageNow is the stage being played, startingStage is the first stage of the current run
	 * (used for the cleared-stage lists), and retryCount counts TIME UP retries within the current
	 * stage.
	 */
	int stageNow, startingStage, retryCount = 0;
	/**
	 * Stage whose map image is currently held in mapImage, or -1 when none is held; it lets a
	 * retry of the same stage skip the download.
	 */
	int imageStage = -1;
	StageSettings.Stage stage;
	Bitmap mapImage;
	/**
	 * Running score of the current run; it is reset when a run starts or continues and added to
	 * when a stage is cleared.
	 */
	long scoreTotal ;
		
	/**
	 * Creates the ranking DAO and the play view once for the lifetime of this manager, and copies
	 * the activity's tracker.
	 */
	GameManager(MainActivity activity) {	
		this.activity = activity;		
		
		this.tracker = activity.tracker;		

		dao = new RankingDao(activity);
		
		playingView = new PlayingView(activity);		

		// Gives the play view's handler a reference back to this manager.
		playingView.handler.gm = this;

	}

	/**
	 * Number of shuffle rings for a puzzle of the given size, always size minus one; stageClear
	 * subtracts it from size*size to get the optimal step count, so for size 4 that is 16 - 3 =
	 * 13.
	 */
	static int shuffleRings(int puzzleSize) { // 4->3,5->4
		return puzzleSize - 1;
	}

	/**
	 * Shows the animated start-up view; only the end of its exit animation moves on to the menu,
	 * and the end of any other animation is ignored.
	 */
	public void startUp() {
		
		startUpView = new StartUpView(activity);
		activity.setContentView(startUpView);		
		
		startUpView.doAnimation(new AnimationListener(){

			public void onAnimationEnd(Animation animation) {
				if(animation == startUpView.animationOut){
					finishStartUp();					
				}
			}
			public void onAnimationRepeat(Animation animation) {}
			public void onAnimationStart(Animation animation) {}
		});
	}
			
	/**
	 * Offers to resume before showing the menu, so the resume dialog appears on top of the start
	 * menu; choosing to resume later replaces the menu with the stage view.
	 */
	public void finishStartUp(){

		askResume();
		goStartMenu();		
	}	
	
	
	private View startMenuView;
	/**
	 * The menu view is built once and reused on later visits, so the click listener below can
	 * compare against its children.
	 */
	void goStartMenu() { 		

		if(startMenuView == null) startMenuView = ViewUtil.makeStartMenuView(this);

		activity.setContentView(startMenuView);
		
		tracker.trackPageView("/startMenuView");
	}   
	
	/**
	 * Tells the menu buttons apart by identity against views looked up in startMenuView, so it
	 * depends on startMenuView being the view that holds the buttons; a view that matches none of
	 * them does nothing.
	 */
	View.OnClickListener startMenuButtonsClickListener = new View.OnClickListener(){

		public void onClick(View v) {
			Log.v("onClick", v.toString());
			if(v == GameManager.this.startMenuView.findViewById(R.id.start_menu_challenge)) {
				
				askContinue();			
				
			} else if(v == GameManager.this.startMenuView.findViewById(R.id.start_menu_help)) {
				
				help();
			} else
			if(v == GameManager.this.startMenuView.findViewById(R.id.start_menu_ranking)) {
				showRanking();
			} else
			if(v == GameManager.this.startMenuView.findViewById(R.id.start_menu_maplist)){
				
				showMapList();
			}	
			
		}
		
	};

	/**
	 * Runs only when StageSettings reports a saved run. The dialog cannot be cancelled, so one of
	 * the two buttons must be chosen; "No" resets the continue stage to 1 and removes the saved
	 * preferences.
	 */
	private void askResume() {
		if(StageSettings.isResumable()){		
			
			MyAlertDialogBuilder ab = new MyAlertDialogBuilder(activity);
			TextView text = new TextView(activity);
			text.setText("前回中断されたステージから\nチャレンジを再開しますか？");
			text.setTextSize(20);	
			text.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
			text.setGravity(Gravity.CENTER);
			ab.layout.addView(text);

			ab.setTitle("再開確認");
			ab.setPositiveButton("はい",
					new DialogInterface.OnClickListener() {				
						public void onClick(DialogInterface arg0, int arg1) {
							resumeSavedStage();
						}
					});
			ab.setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface arg0, int arg1) {
					StageSettings.saveStageContinue(1);
					StageSettings.removePref();
				}
			});
			ab.setCancelable(false);
			ab.show();
		}
	}
	
	/**
	 * Restores the whole run state from preferences, including the handler's life. A saved stage
	 * past maxStage means the last stage was already cleared (stageClear saves stageNow + 1), so
	 * it goes straight to the completion dialog.
	 */
	private void resumeSavedStage() {
		stageNow = StageSettings.loadPrefStage() ;
		startingStage = StageSettings.loadPrefStartingStage();
		retryCount = StageSettings.loadPrefRetryCount();
		playingView.handler.life = StageSettings.loadPrefLife();
		scoreTotal = StageSettings.loadPrefScore();
		tracker.trackPageView("/stage" + stageNow);
		
		if(stageNow > StageSettings.maxStage){
			complete();
		} else {
			showStageStartView(stageNow);			
		}
		
	}

	/**
	 * Shows the top-ten ranking read-only; a read failure leaves ranking null, and
	 * makeRankingTableView then shows a read-error text instead of the table.
	 */
	public void showRanking(){
		List<Record>ranking = null;
		try{
			ranking = dao.makeRanking(10,null,null);
		} catch (Exception e){
			
		}
		

		ScrollView sv = new ScrollView(activity);
		
		sv.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		MyAlertDialogBuilder ab = new MyAlertDialogBuilder(activity);

		ab.layout.addView(sv);

		sv.addView(makeRankingTableView(ranking, null, false));

		ab.setTitle(Html.fromHtml("ランキング<br>(パーソナルスコア)"));
		
		ab
			.setCancelable(false)
			.setPositiveButton("OK", new DialogInterface.OnClickListener(){

				public void onClick(DialogInterface dialog, int which) {}
				
			})
			.show();	
		
		tracker.trackPageView("/showRanking");
	}

	/**
	 * Starts a new run at stage 1 with full life, zero score and no retries.
	 */
	public void startGame() {
		stageNow = 1;
		startingStage = 1;
		retryCount = 0;
		playingView.handler.life = StageSettings.MAX_LIFE;
		scoreTotal = 0;
		tracker.trackPageView("/stage"+ stageNow);		
		showStageStartView(stageNow);
	}



	/**
	 * Simple yes/no continue dialog: "Yes" restarts at the saved continue stage with the score
	 * reset, and "No" resets the continue stage to 1 and starts a new run; with no stage past 1
	 * saved, it starts a new run directly.
	 */
	void askContinueOld() {
		if (StageSettings.loadStageContinue() > 1) {
			MyAlertDialogBuilder ab = new MyAlertDialogBuilder(activity);
			TextView text = new TextView(activity);
			
			text.setText(Html.fromHtml(
					"<big>前回のステージから<br>" +
					"コンティニューしますか？</big>" +
					" <br><br>" +
					"<small>※スコアはリセットされます。</small>" +
					"<br><br>" +
					" "
					));
			
			text.setTextSize(18);	
			text.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
			text.setGravity(Gravity.CENTER);
			ab.layout.addView(text);

			ab.setTitle("Continue");
			ab.setPositiveButton("はい",
					new DialogInterface.OnClickListener() {				
						public void onClick(DialogInterface arg0, int arg1) {
							int continueStageNum = StageSettings.loadStageContinue();
							continueStart(continueStageNum);
						}
					});
			ab.setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface arg0, int arg1) {
					StageSettings.saveStageContinue(1);
					startGame();
				}
			});
			ab.setCancelable(false);
			ab.show();
		} else {
			startGame();
		}
	}

	
	/**
	 * Same choice as the yes/no dialog but with two full-width buttons; each listener dismisses
	 * the dialog itself, because buttons added to a custom view do not close an AlertDialog.
	 */
	void askContinue0() {
		if (StageSettings.loadStageContinue() > 1) {

			AlertDialog.Builder ab 
				= new AlertDialog.Builder(activity);
			
			final Button newGameButton = new Button(activity);
			final Button continueButton = new Button(activity);
			
			newGameButton.setText("はじめから");
			continueButton.setText("つづきから");
			
			LinearLayout layout = new LinearLayout(activity);
			layout.setOrientation(LinearLayout.VERTICAL);
			layout.addView(newGameButton, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			layout.addView(continueButton, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			
			ab.setView(layout);
			final AlertDialog dialog = ab.create();			

			continueButton.setOnClickListener(new View.OnClickListener(){

				public void onClick(View v) {
					int continueStageNum 
						= StageSettings.loadStageContinue();					
					continueStart(continueStageNum);
					dialog.dismiss();
				}			
			});
			
			
			newGameButton.setOnClickListener(new View.OnClickListener(){

				public void onClick(View v) {
					StageSettings.saveStageContinue(1);
					startGame();
					dialog.dismiss();
				}			
			});			
			
			dialog.show();	
		} else {
			startGame();
		}
	}

	/**
	 * Offers a stage choice only when a stage past 1 has been reached; StageNumberSelectDialog
	 * gets the furthest stage reached and the saved continue stage, otherwise a new run starts at
	 * stage 1.
	 */
	void askContinue(){
		if(StageSettings.loadReachStage() > 1) {	
			
			StageNumberSelectDialog.show(
					this, 
					StageSettings.loadReachStage(),
					StageSettings.loadStageContinue());
			
		} else {
			startGame();
		}
	}


	
	/**
	 * Starts a new run from the chosen stage: the score, life and retries are reset, and the
	 * chosen stage becomes the run's starting stage for the cleared-stage lists.
	 */
	void continueStart(int stageNum) {
		stageNow = stageNum;
		scoreTotal = 0; //score clear

		startingStage = stageNum;
		tracker.trackEvent("ContinueStart", "stage", ""+stageNow, 1);
		tracker.trackPageView("/stage"+ stageNow);

		playingView.handler.life = StageSettings.MAX_LIFE; //life reset
		retryCount = 0;
		
		showStageStartView(stageNow);
	}

			
	/**
	 * Synchronized together with the starting flag so that only one stage load is under way at a
	 * time. If imageStage equals the requested stage, the held image is reused and the stage
	 * starts at once; otherwise a progress indicator is shown and DownloadTask loads the image.
	 */
	public synchronized void showStageStartView(int stageNumber) {

		if(!starting) {
			
			starting = true;		
			
			stageNow = stageNumber;

			stage = StageSettings.loadStage(stageNow);

			if (imageStage != stageNow) {
				ViewUtil.showProgress(activity);

				new DownloadTask().execute();
			} else {
				startStage();
			}
		}
		
	}	

	/**
	 * Loads the map image on a background thread, then checks the result and starts the stage on
	 * the UI thread.
	 */
	private class DownloadTask extends AsyncTask<Void, Void, Void>{

		public DownloadTask() {}

		@Override
		protected void onPostExecute(Void result) {

			ViewUtil.hideProgress();

			// Cleared before the check so that a failed load leaves no stage marked as cached and
			// the next attempt downloads again.
			imageStage = -1; 

			try{
				// A null image from a failed download makes getWidth throw, and a zero width is
				// thrown on purpose; both go to the catch and show the load-error dialog.
				if(mapImage.getWidth() == 0) throw new Exception();
				
				tracker.trackEvent(
						"LoadImage",
						"Success",
						"No." + stageNow + ":" + stage.getUrl(),
						1);				
				
				// Recorded only after the image has passed the check, so a retry of this stage
				// reuses mapImage.
				imageStage = stageNow;
				
				startStage();
				
			} catch(Exception e){		
				tracker.trackEvent(
						"LoadImage",
						"OtherError",
						"error",
						1);					

				readingError();
			}
		
		}

		@Override
		protected Void doInBackground(Void... params) {
			readingImage();
			return null;
		}			        	
	}
	
	/**
	 * Fetches the current stage's image into mapImage; any exception leaves mapImage null, which
	 * the caller treats as a load error. It reads stage and stageNow, so showStageStartView must
	 * have set them first.
	 */
	public void readingImage(){

		tracker.dispatch();

		try{	
			
			tracker.trackEvent(
					"LoadImage",
					"TryAll",
					"No." + stageNow + ":" + stage.getUrl(),
					1);
			tracker.dispatch();
			
			mapImage = StageSettings.getBitmapFromURL(stage.getUrl());
			
		} catch(Exception e){

			tracker.trackEvent(
					"LoadImage",
					"NetworkError",
					"error",
					1);						
			
			mapImage = null;
		}

			
	}

	/**
	 * The dialog cannot be cancelled. Both buttons clear starting: "Reload" calls
	 * showStageStartView again, which downloads anew because imageStage is -1, and "Exit" finishes
	 * the activity.
	 */
	void readingError(){

		MyAlertDialogBuilder ab = new MyAlertDialogBuilder(activity);
		TextView text = new TextView(activity);
		text.setText("  ネットワークの状態を確かめて" + "\n" + "  もう一度お試しください。");
		text.setTextSize(18);			
		text.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		text.setGravity(Gravity.CENTER);
		ab.layout.addView(text);
		
		ab
			.setTitle("読み込みエラー")
			.setPositiveButton("再読み込み", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					
					starting = false;
					showStageStartView(stageNow);
					}
				})
			.setCancelable(false)
			.setNegativeButton("終了する", new DialogInterface.OnClickListener() {							
					public void onClick(DialogInterface dialog,
							int which) {
						starting = false;
						activity.finish();
						}				
					}
				)
			.show();		

	}
				
	/**
	 * Sets up the handler with the puzzle size, the image and the time limit in milliseconds (a
	 * 60-second stage gives 60000), then shows the play view with the current life and score
	 * before the START dialog.
	 */
	public void startStage(){
		
		tracker.trackEvent("Stage", "stage"+ stageNow, "init" , 1);
		playingView.handler.initStage(
				mode, 
				stage.getPuzzleSize(), 
				mapImage, 
				stage.getLimitTime() * 1000);
		
		activity.setContentView(playingView);
		playingView.lifeView.setLife(playingView.handler.life);
		playingView.lifeView.setScore(scoreTotal);
		
		showStartDialog(); 
	}

		
	/**
	 * The last setCancelable(true) overrides the earlier false. Cancelling (for example with the
	 * back key) reopens this dialog through the cancel listener, so play can begin only through
	 * START.
	 */
	void showStartDialog(){
				
		playingView.reloadAdWeb(); //ad再生開始	
		
		MyAlertDialogBuilder ab = new MyAlertDialogBuilder(activity, true);

		ab.setCancelable(false);		
		ab.layout.addView(makeStartStageView(stage));
		ab.setTitle("STAGE " + stageNow);

		ab.setPositiveButton("START", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				
				// Play begins only here, and starting is cleared after it so that the next stage
				// load is accepted.
				playingView.handler.beginStage(stageNow);	
				starting = false;
			}
		});
		
		ab.setCancelable(true);
		ab.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			public void onCancel(DialogInterface dialog) {
				showStartDialog();
				
			}
		});		
		
		ab.show();
		
	}
	
	/**
	 * Builds the stage information panel: name, star difficulty, time limit and a note about the
	 * shuffle.
	 */
	View makeStartStageView(Stage stage) {
		int size = 20;

		MyLinearLayout outer = new MyLinearLayout(activity);
		MyLinearLayout layout = new MyLinearLayout(activity);	
		
		layout.setLayoutParams(
				new LinearLayout.LayoutParams
				(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT)
				);				
		
		TextView stageNameView = new TextView(activity);
		TextView difficulityView = new TextView(activity);
		TextView limitTimeView = new TextView(activity);
		TextView messageView = new TextView(activity);

		stageNameView.setText("「" + stage.getName() +"」 ");
		stageNameView.setGravity(Gravity.CENTER);

		int dif = stage.getDifficulity();
		String difStar ="";
		// Difficulty 3 gives "★★★☆☆"; a value of 5 or more fills all five slots, and a value of 0
		// or less fills none.
		for(int i = 0; i < MAX_DIF; i++){
			if(i < dif){
				difStar += "★";
			} else {
				difStar += "☆";
			}
		}
		difficulityView.setText(Html.fromHtml("　難易度　<font color=\"yellow\">" + difStar+"<font>"
				));
		limitTimeView.setText("　制限時間　" + stage.getLimitTime()
				+ " 秒");
		
		stageNameView.setTextSize(size);
		difficulityView.setTextSize(size);
		limitTimeView.setTextSize(size);

		messageView.setText("※5秒後にシャッフルします。\n"
				+ "よく見て配置を覚えてください。"
				);
		messageView.setGravity(Gravity.CENTER_HORIZONTAL);

		layout.setOrientation(LinearLayout.VERTICAL);	

		// Replaces the layout params set above; this is the one that takes effect.
		layout.setLayoutParams(layout.makeLayout(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, size, 0, size, 0));
		layout.addView(stageNameView);						
		layout.addView(difficulityView);
		layout.addView(limitTimeView);
		layout.addView(messageView, MyLinearLayout.makeLayout(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT, size));
		
		// The panel is sized to the window width and to the window height minus 200 pixels.
		outer.addView(layout, new LinearLayout.LayoutParams(MainActivity.windowWidth, MainActivity.windowHeight-200));

		return outer;

 	
	}
	
	
	/**
	 * Counts the retry and saves the run state before the dialog, so quitting from here resumes at
	 * this stage with the retry counted. The life parameter only fills the message view; the saved
	 * and shown life comes from the handler.
	 */
	public void retry(int life) {
				
		retryCount++;
		StageSettings.saveStageNow(stageNow, playingView.handler.life, scoreTotal, retryCount
				,startingStage);
								
		MyAlertDialogBuilder ab 
			= new MyAlertDialogBuilder(activity);

		ab.setCancelable(false);
		ab.setTitle("TIME UP!");

		ab.layout.addView(makeRetryMessageView(life));
		
		ab.setPositiveButton("リトライ", 
				new DialogInterface.OnClickListener() {			
					public void onClick(DialogInterface dialog, int which) {
						tracker.trackEvent("Stage", "stage"+ stageNow,
								"retryInit" , 1);
						
						playingView.lifeView.setLife(playingView.handler.life);
						// Restarts the stage from its start dialog; the image is normally still
						// held for this stage, so no download is needed.
						showStageStartView(stageNow);
						}
					});
		
		ab.setNegativeButton("続行", 
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						
						tracker.trackEvent("Stage", "stage"+ stageNow,
								"goOn" , 1);
						
						playingView.lifeView.setLife(playingView.handler.life);
						// Resumes the timed play from where it stopped, instead of reshuffling.
						playingView.handler.start(true);
						}
					})
				   .show();
		
		
	}

	
	/**
	 * Builds the text explaining the two ways to try again after a time-up.
	 */
	View makeRetryMessageView(int life){
				
		TextView textView = new TextView(activity);
		

		TextView centerView = new TextView(activity);
		centerView.setText(Html.fromHtml( 
				"再チャレンジ方法を選んで下さい。<br>" +
				"（LIFEを1つ消費します）<br>")
				);
		centerView.setGravity(Gravity.CENTER);
		
		textView.setText(Html.fromHtml( 
				"<big>「リトライ」</big><br>" + 
					"　ステージの最初から<br>" + 
					"　リトライします。<br>" + 
					"　※完成図を再確認できます。<br>" +
				"<br><big>「続行」</big><br>" +
					"　タイムアップ直前の状態から<br>" +
					"　続行できます。<br>" +
					"　※完成図の確認はできません。")	
			);	
		
		MyLinearLayout layout = new MyLinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);

		layout.addView(centerView, MyLinearLayout.makeLayout(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 0));
		
		layout.addView(
				textView, 
				layout.makeLayout(
						LinearLayout.LayoutParams.FILL_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT,
						20, 0,
						20, 0)
				);		
		
		textView.setGravity(Gravity.BOTTOM);
		layout.setGravity(Gravity.CENTER_HORIZONTAL);
		layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		
		return layout;
		
		

	}
	

	
	/**
	 * Called on a clear. optStep is the optimal step count, for example 4*4 - 3 = 13 for a size-4
	 * puzzle. The continue stage and the furthest reached stage advance only while a later stage
	 * exists.
	 */
	public void stageClear(int life, int remainSec, int step) {

		tracker.trackEvent("Stage", "stage"+ stageNow, "clear" , 1);
		int optStep
			= stage.getPuzzleSize() * stage.getPuzzleSize() 
			- shuffleRings(stage.getPuzzleSize());
		
		MyAlertDialogBuilder ab 
			= new MyAlertDialogBuilder(activity);

		ab.setCancelable(false);
		ab.setTitle("COMPLETE!");

		if(stageNow < StageSettings.maxStage) {
			StageSettings.saveStageContinue(stageNow + 1);
			StageSettings.saveReachStage(stageNow + 1);
		}

		// Building this view adds the stage score to scoreTotal, so it must run before the
		// saveStageNow call below for the saved total to include this stage.
		ab.layout.addView(
			makeClearMessageView(
				retryCount, 
				remainSec, 
				step,					
				optStep,
				stage.getPuzzleSize(), 
				stage.getDifficulity()
				));
		
		ab.setPositiveButton("次へ", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				playingView.lifeView.setScore(scoreTotal);
				nextStage();
			}
		});
		
			// Saves the next stage with zero retries, so a resume after quitting here starts at
			// the following stage, or at the completion dialog when this was the last stage.
			StageSettings.saveStageNow(stageNow + 1, playingView.handler.life , 
					scoreTotal, 0, startingStage); //clear
		
		ab.show();	


	}		
	
	
	/**
	 * Alternative clear summary: it adds calcScore's result to scoreTotal and formats the seconds,
	 * moves and life lines with their points.
	 */
	@SuppressLint("DefaultLocale")
	View makeClearMessageView(int life, int remainSec, int step){
		
		long scoreNow = 
			calcScore(
				life,
				remainSec,
				step,
				stage.getPuzzleSize());
		scoreTotal += scoreNow;
				
		String html = String.format(
				"<h3>STAGE %d  クリア</h3>" +
				"残りTIME %4d 秒：<right>%8d 点</right>" +
				"<br>" +
				"移動回数 %4d 回：<right>%8d 点</right>" +
				"<br>" +
				"残りLIFE %d：<right>%8d 点</right>" +
				"<br>" +
				"----------------------" +
				"<br>" +
				"今回獲得スコア：%8d 点"
				+ "<br>"
				+ "総計スコア：%9d 点"
				,
				stageNow,
				remainSec,
				remainSec * SCORE_PER_SEC,
				step,
				Math.max(0, 
						(stage.getPuzzleSize() * SCORE_BASE_STEP_PER_TILE
						* stage.getPuzzleSize())
						- (step * SCORE_PER_STEP) ),
				life,
				life * SCORE_PER_LIFE,
				scoreNow,
				scoreTotal
			);	

		TextView textView = new TextView(activity);
		textView.setText(Html.fromHtml( html));
		textView.setGravity(Gravity.CENTER_HORIZONTAL);
		textView.setTextSize(18);		
		textView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));		
		
		return textView;
	}		
	
	/**
	 * Scores life, time and moves. For life 2, 30 seconds left, 20 steps and size 4: 10000 + 3000
	 * + max(0, 1600 - 1000) = 13600. The step part floors at 0 once steps * 50 exceed size * size
	 * * 100.
	 */
	long calcScore(int life, int remainSec, int step, int puzzleSize) {
		return	
			( life * SCORE_PER_LIFE						
			+ remainSec * SCORE_PER_SEC
			+ Math.max(0, SCORE_BASE_STEP_PER_TILE 
					* puzzleSize 
					* puzzleSize 
					- (step * SCORE_PER_STEP)) );

	}	
	
	
	/**
	 * Builds the clear table, adds its result to scoreTotal and sends it to the tracker. The score
	 * is (3000 + remainSec*10 - 600*retrys + bonuses) times the difficulty rate; for example
	 * difficulty 3, 40 seconds, 1 retry and 13 steps at size 4 gives (3000 + 400 - 600 + 320) *
	 * 2.0 = 6240.
	 */
	View makeClearMessageView(	
			int retrys,
			int remainSec, 
			int step, 
			int optStep,
			int puzzleSize, 
			int difficulity
			){
		
		TextView top = new TextView(activity);
		
		TableLayout		table = new TableLayout(activity);		

		
		// Each difficulty step adds half: difficulty 1 gives 1.0 and difficulty 3 gives 2.0.
		final double difRate = 1.0 + 0.5 * (difficulity - 1);
		
		top.setText(Html.fromHtml(
				"STAGE " + stageNow + "「" + stage.getName() + "」 <br>クリア！"
				)
			);
		top.setTextSize(18);
		
		long scoreBase = 3000;
		TableRow row1 = new TableRow(activity);
		TextView text1 = new TextView(activity);
		text1.setText("ステージポイント");
		TextView score1 = new TextView(activity);
		score1.setText("" + scoreBase); //base
		score1.setGravity(Gravity.RIGHT);
		row1.addView(text1);
		row1.addView(score1);		
		table.addView(row1);
		
		long scoreSec = remainSec * 10;
		TableRow row2 = new TableRow(activity);
		TextView text2 = new TextView(activity);
		text2.setText("残りタイム (" + remainSec + "s)");
		TextView score2 = new TextView(activity);
		score2.setText("" + scoreSec);
		score2.setGravity(Gravity.RIGHT);
		row2.addView(text2);
		row2.addView(score2);		
		table.addView(row2);

		long scoreRetry = 0;
		// Appears only when retries were used; each retry takes 600 points.
		if(retrys != 0) {
			TableRow row3 = new TableRow(activity);
			TextView text3 = new TextView(activity);
			TextView score3 = new TextView(activity);			
			scoreRetry = -600 * retrys;
			text3.setText("コンティニュー回数 × " +retrys +"　");
			score3.setText("" + scoreRetry);
			score3.setGravity(Gravity.RIGHT);
			row3.addView(text3);
			row3.addView(score3);
			table.addView(row3);
		}
		
		long scoreNoContinue = 0; //no continue bonus
		long scoreShortStep = 0; //short step bonus
		String shortStepText = "";
		// Step grade against the optimum: at or below it gives 20*n*n, exactly two over gives
		// 10*n*n and exactly four over gives 5*n*n; any other count (one, three, five or more
		// over) gives no step bonus.
		if(step <=  optStep) {
			scoreShortStep =  20 * puzzleSize * puzzleSize;
			shortStepText = "　ショートステップ（S）";
		} else if(step == optStep + 2) {
			scoreShortStep =  10 * puzzleSize * puzzleSize;
			shortStepText = "　ショートステップ（A）";
		} else if(step == optStep + 4) {
			scoreShortStep = 5 * puzzleSize * puzzleSize;
			shortStepText = "　ショートステップ（B）";
		}
		
		if(retrys == 0) {
			scoreNoContinue = 100;
		}		
		
		long bonus = scoreNoContinue + scoreShortStep;
		// The bonus heading and its rows are added only when at least one bonus applies.
		if(bonus > 0) {
			
			TableRow row4 = new TableRow(activity);
			TextView text4 = new TextView(activity);
			text4.setText("ボーナスポイント");
			row4.addView(text4);
			table.addView(row4);	
			
			
			if(scoreNoContinue > 0) {
				TableRow row = new TableRow(activity);
				TextView text = new TextView(activity);
				TextView score = new TextView(activity);
				text.setText("　ノーコンティニュー　　");
				score.setText("" + scoreNoContinue);
				score.setGravity(Gravity.RIGHT);
				row.addView(text);
				row.addView(score);
				table.addView(row);		
			}
	
			if(scoreShortStep > 0) {
				TableRow row = new TableRow(activity);
				TextView text = new TextView(activity);
				TextView score = new TextView(activity);
				text.setText(shortStepText);
				score.setText("" + scoreShortStep);
				score.setGravity(Gravity.RIGHT);
				row.addView(text);
				row.addView(score);
				table.addView(row);
			}
		
		}
								
		TableRow row5 = new TableRow(activity);
		TextView text5 = new TextView(activity);
		text5.setText("難易度 " + difficulity);
		TextView score5 = new TextView(activity);
		score5.setText("× " + difRate);
		row5.addView(text5);
		row5.addView(score5);		
		table.addView(row5);	
		
			
		//bar
		TableRow bar = new TableRow(activity);
		TableRow.LayoutParams trl = new TableRow.LayoutParams();
		trl.span = 2;			
		TextView barText = new TextView(activity);
		barText.setText("---------");
		bar.addView(barText, trl);		
		barText.setGravity(Gravity.RIGHT);
		table.addView(bar);		
		
		// The cast truncates the fraction after the difficulty multiplier, for example 3121 * 1.5
		// = 4681.5 becomes 4681.
		long scoreNow = (long)
		((scoreBase
			+ scoreSec
			+ scoreRetry
			+ bonus
		) * difRate);
		
		
		TableRow row6 = new TableRow(activity);
		TextView text6 = new TextView(activity);
		text6.setText("今回獲得スコア");
		TextView score6 = new TextView(activity);
		score6.setText("" + scoreNow);
		score6.setGravity(Gravity.RIGHT);
		row6.addView(text6);
		row6.addView(score6);		
		table.addView(row6);	
		
		scoreTotal += scoreNow;
		tracker.trackEvent("Score", "stage"+ stageNow, scoreNow + "pt" , 1);	
		

		TableRow row7 = new TableRow(activity);
		TextView text7 = new TextView(activity);
		text7.setText("累計スコア");
		TextView score7 = new TextView(activity);
		score7.setText("" + scoreTotal);
		score7.setGravity(Gravity.RIGHT);
		row7.addView(text7);
		row7.addView(score7);		
		table.addView(row7);	
				
		MyLinearLayout layout = new MyLinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);
		
		layout.addView(top, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		top.setGravity(Gravity.CENTER);
		
		layout.addView(table, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		
		table.setGravity(Gravity.CENTER_HORIZONTAL);
		
		layout.setGravity(Gravity.CENTER_HORIZONTAL);		
		
		// Opens the stage's map through ViewUtil for the stage just cleared.
		Button showBelralorButton = new Button(activity);
		showBelralorButton.setText("地図マピオンで地図を見る");
		showBelralorButton.setOnClickListener(new View.OnClickListener(){

			public void onClick(View view) {
				ViewUtil.showBelralor(
						activity,
						stage);
			}
			
		});
	
			layout.addView(showBelralorButton, MyLinearLayout.makeLayout(
					LayoutParams.FILL_PARENT, 
					LayoutParams.WRAP_CONTENT, 20));

		ScrollView sv = new ScrollView(activity);
		sv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		sv.addView(layout, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, 
				LinearLayout.LayoutParams.WRAP_CONTENT));
		
		return sv;
	}
	
	/**
	 * Advances to the next stage with its retry count reset and the state saved; once past
	 * maxStage it ends the run with complete() instead.
	 */
	public void nextStage(){
		
		stageNow++;
		
		if(stageNow <= StageSettings.maxStage) {		
						
			retryCount = 0;
			StageSettings.saveStageNow(
					stageNow,
					playingView.handler.life,
					scoreTotal,
					retryCount, 
					startingStage);

			tracker.trackPageView("/stage"+ stageNow);
			showStageStartView(stageNow);
			
		} else { //complete
			complete();				
		}		
	}
	
	/**
	 * Builds a share message with the score and the stage reached, then passes it to the share
	 * intent.
	 */
	public void tweet(long score, int stage){
		String str = 
			"地図パズルでスコア" 
			+ score 
			+ "点を獲得しました(到達STAGE "
			+ stage
			+ ") #chizpuz http://market.android.com/details?id=jp.co.belralor.android.app.puzzle";
		
		tweet(str);
	}
	
	/**
	 * Sends the text through a plain-text ACTION_SEND intent; if no app can receive it, a toast is
	 * shown instead of an exception.
	 */
	public void tweet(String str){

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");

		intent.putExtra(Intent.EXTRA_TEXT, str);

		//		Intentを投げる。  
		try {  
			activity.startActivityForResult(intent,0);
		} catch (ActivityNotFoundException e) {  
			Toast.makeText(activity, "client not found" , Toast.LENGTH_LONG).show();  
		}  
	
		//		投稿後追加処理は特になし。
	}	

	/**
	 * Sends the run's range of stages and its total to the tracker, then shows the completion
	 * dialog.
	 */
	public void complete() {	
	tracker.trackEvent("Finish", "complete", startingStage + "--"+ stageNow, 1);	
	tracker.trackEvent("Score","Total", scoreTotal + "pt" , 1);
		
		showCompleteDialog();		

	}

	/**
	 * "Next" removes the saved run and goes to the ranking without a continue option. "Share"
	 * reopens this dialog after sending, because the button press closes it; stageNow - 1 is the
	 * last stage cleared.
	 */
	void showCompleteDialog(){
		
		MyAlertDialogBuilder ab 
		= new MyAlertDialogBuilder(activity);
		
		ab.layout.addView(makeCompleteView());		
		ab.setTitle("Congratulations!!");
	ab.setPositiveButton("次へ", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				
				StageSettings.removePref();				
				finishWithRanking(false);
			}
		})
		.setNeutralButton("つぶやく", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				
				tweet(scoreTotal, stageNow -1);	
				showCompleteDialog();
			}
		})
		.show();
		
	}
	
	
	/**
	 * Builds the completion panel: a banner image, the count of cleared stages, the cleared stage
	 * list and the total.
	 */
	View makeCompleteView(){
		MyLinearLayout layout = new MyLinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);
		ImageView image = new ImageView(activity);	
						
		image.setImageResource(R.drawable.gameclear);				

		// The banner height scales with the window: a 480-pixel-high window gives 40 pixels, and
		// an 800-pixel one gives 800*40/480 = 66 after integer division.
		image.setLayoutParams(layout.makeLayout(
				LinearLayout.LayoutParams.FILL_PARENT, 
				MainActivity.windowHeight * 40/480, 
				30, 10, 30, 10));
				
		image.setScaleType(ImageView.ScaleType.FIT_XY);			

		TextView top = new TextView(activity);

		top.setTextSize(18);
		top.setGravity(Gravity.CENTER_HORIZONTAL);

		top.setText("全" + (stageNow-1) + "ステージをクリア");
		top.setLayoutParams(MyLinearLayout.makeLayout(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0));			

		TextView bottom = new TextView(activity);

		bottom.setTextSize(18);
		bottom.setGravity(Gravity.CENTER_HORIZONTAL);
		bottom.setText("合計スコア：\n" + scoreTotal
				+ "点");
		bottom.setLayoutParams(MyLinearLayout.makeLayout(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0));
		
		layout.addView(image);
		layout.addView(top);
		
		layout.addView(clearedStagesView(startingStage, stageNow - 1));
		layout.addView(bottom);
		layout.setLayoutParams(MyLinearLayout.makeLayout(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 0));

		ScrollView sv = new ScrollView(activity);
		sv.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		
		sv.addView(layout);
		
		return sv;	
	}

	/**
	 * Saves a resume point at the failed stage with full life, zero score, no retries and this
	 * stage as the starting stage, so a resumed run counts only from here.
	 */
	public void gameOver(){
		
		StageSettings.saveStageNow(stageNow, StageSettings.MAX_LIFE, 0, 0, stageNow);
		tracker.trackEvent("Finish", "gameOver", startingStage + "--" + stageNow, 1);	
		tracker.trackEvent("Score","Total", scoreTotal + "pt" , 1);
		showGameOverDialog();
		
	}
	
	/**
	 * The cleared-stage list appears only if at least one stage was cleared in this run, and
	 * sharing only once stageNow is past 1. "OK" opens the ranking with a continue option.
	 */
	void showGameOverDialog(){
		
		MyAlertDialogBuilder ab 
		= new MyAlertDialogBuilder(activity);

		if(startingStage < stageNow){
			ab.layout.addView(makeGameOverView());
		}
		ab.setTitle("ゲームオーバー");	
				
		ab.setPositiveButton("OK", new DialogInterface.OnClickListener() {				
				public void onClick(DialogInterface dialog, int which) {
					finishWithRanking(true);	
					}
				});
				
		if(stageNow > 1){
			ab.setNeutralButton("つぶやく",
					new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface arg0, int arg1) {
							tweet(scoreTotal, stageNow -1);
							showGameOverDialog();
						}
					});
		}
		ab.show();	
	}
	
	/**
	 * Lists the stages cleared in this run, from startingStage to stageNow - 1, with the total
	 * score below them.
	 */
	View makeGameOverView(){
		
		MyLinearLayout layout = new MyLinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);

		TextView top = new TextView(activity);

		top.setGravity(Gravity.CENTER_HORIZONTAL);
		top.setText("今回クリアしたステージ：");
		top.setLayoutParams(MyLinearLayout.makeLayout(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0));			

		TextView bottom = new TextView(activity);

		bottom.setGravity(Gravity.CENTER_HORIZONTAL);
		bottom.setText("合計スコア：\n" + scoreTotal
				+ "点");
		bottom.setLayoutParams(MyLinearLayout.makeLayout(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0));
		
		layout.setLayoutParams(MyLinearLayout.makeLayout(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0));
		layout.addView(top);
		layout.addView(clearedStagesView(startingStage, stageNow - 1));
		layout.addView(bottom);

		ScrollView sv = new ScrollView(activity);
		sv.addView(layout);		
		sv.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

		return sv;
		
	}
	
	/**
	 * Removes the saved run, so giving up cannot be resumed, then reports to the tracker and shows
	 * the summary.
	 */
	public void giveUp() {
		StageSettings.removePref();
		tracker.trackEvent("Finish", "exit", startingStage + "--" + stageNow, 1);	
		tracker.trackEvent("Score","Total", scoreTotal + "pt" , 1);
		showGiveupDialog();
	}
	
	/**
	 * Like the game-over dialog, but sharing is offered only when a stage was cleared in this run,
	 * and "OK" opens the ranking without a continue option.
	 */
	void showGiveupDialog(){
		
		MyAlertDialogBuilder ab 
		= new MyAlertDialogBuilder(activity);
		
		ab.setTitle("途中終了");
		
		if(startingStage < stageNow){
			ab.layout.addView(makeGameOverView());
			
			ab.setNeutralButton("つぶやく",
					new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog, int which) {
							tweet(scoreTotal, stageNow -1);
							showGiveupDialog();
							
						}
					});			
		}				
	
	
	ab.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			finishWithRanking(false);
			}
		}).show();
	}

	
	
	/**
	 * Shows the rules, a help image and map credit notices in a scrolling dialog.
	 */
	public void help() {
		tracker.trackPageView("/help");
		
		MyAlertDialogBuilder ab 
		= new MyAlertDialogBuilder(activity);

		ab.setTitle("あそびかた");		
		
		TextView text 
			= new TextView(activity);
		
		
		text.setText(Html.fromHtml("ばらばらにシャッフルされたパネルを動かしてもとの地図を完成させよう！<br>早く完成させるほど高得点が得られるぞ！"));
		
		ImageView image = new ImageView(activity);
		
		image.setImageResource(R.drawable.help_image);
		
		TextView copyright = new TextView(activity);
		
		copyright.setText(
				Html.fromHtml("【地図著作・製作】<br>株式会社マピオン<br>株式会社ゼンリン<br>北海道地図株式会社<br>ヤフー株式会社")
			);

		TextView text2 = new TextView(activity);
		text2.setText(Html.fromHtml("<br><small>マピオンで使用している地図の作成にあたっては、" 
				+ " 国土地理院長の承認を得て、"
				+ " 同院発行の基盤地図情報を使用しております。" 
				+ " （承認番号：平２２業使、" 
				+ " 第４４号）" +
				"<br>" +
				"株式会社ゼンリンから提供されている地図の作成にあたっては、" 
				+ " 国土地理院長の承認を得て、"
				+ " 同院発行の５０万分の１地方図および" 
				+ "２万５千分の１地形図を使用しております。" 
				+ "（承認番号：平２６情使、第２４４－Ｂ３０号）</small>"));
		
		MyLinearLayout layout = new MyLinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);		
		layout.addView(text);		
		layout.addView(image);
	
		ScrollView sv = new ScrollView(activity);
		sv.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		sv.addView(layout);

		// Each child's margins are set after it is added; the layout's makeLayout supplies the
		// left, top, right and bottom margins.
		image.setLayoutParams(
				layout.makeLayout(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 10, 5, 10, 5));
		text.setLayoutParams(
				layout.makeLayout(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 15, 0, 15, 0));				

		LinearLayout c = new LinearLayout(activity);
		c.addView(copyright);
		c.setGravity(Gravity.CENTER);
		copyright.setLayoutParams(
				layout.makeLayout(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 15, 0, 15, 0));		
		
		layout.addView(c);
		layout.addView(text2);
		text2.setLayoutParams(
				layout.makeLayout(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 15, 0, 15, 0));			
		
		ab.setView(sv);
		ab.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
			}
		})
		.show();
	}

	
	/**
	 * Builds a one-text give-up summary with the stage and total; stageNow is printed through %s.
	 */
	View makeGiveUpView(){

		TextView top = new TextView(activity);

		top.setTextSize(18);
		top.setGravity(Gravity.CENTER_HORIZONTAL);

		top.setText(Html.fromHtml(String.format(
				"<h3>STAGE %s でGive up!</h3>" +
				"<h2>合計スコア： %d 点"
				,
				stageNow,
				scoreTotal
			)));
		
		top.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));		
		return top;		
	}
	
	/**
	 * Pauses play before asking; "Cancel" and a back-key cancel both resume it. Confirming removes
	 * the saved run and finishes the activity.
	 */
	public void askExit(){
		
		MyAlertDialogBuilder ab 
			= new MyAlertDialogBuilder(activity);
		
		TextView t = new TextView(activity);
		t.setText("このままアプリを終了して\nよいですか？");
		t.setTextSize(20);	
		t.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		t.setGravity(Gravity.CENTER);
		
		playingView.handler.pause();
		
		ab.layout.addView(t);
		
		ab.setTitle("アプリ終了確認")
		.setPositiveButton("アプリ終了", new DialogInterface.OnClickListener() {						
			public void onClick(DialogInterface dialog, int which) {
				tracker.trackEvent("Destroy","BackButtonEnd", "true" , 1);
				StageSettings.removePref();
				activity.finish();		
			}
		})
		.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
	
			public void onClick(DialogInterface dialog, int which) {
				playingView.handler.resume();
			}
		})
		.setOnCancelListener(new DialogInterface.OnCancelListener(  ) {
					public void onCancel(DialogInterface dialog) {
						playingView.handler.resume();
					}
		})		
		.show();		
	}

	/**
	 * A message posted to this handler runs readingImage on the handler's own thread and then
	 * hides the progress indicator.
	 */
	@Override
	public void handleMessage(Message m){
	
		readingImage();
	
		ViewUtil.hideProgress();		
		
	}
	
	/**
	 * Stores this run's total and its cleared-stage count (stageNow - 1) as a record, then shows
	 * the top ten with the new record marked. A failed write leaves nowId null and sets
	 * writeError; a failed read leaves ranking null. Either way rankNow stays null and the generic
	 * title is used.
	 */
	public void finishWithRanking(boolean continuable){		
		
		//addRecord
		
		Record record = new Record();
		record.setRecord("" , scoreTotal, new Date(), stageNow -1, 0);

		boolean writeError = false;
		Long nowId = null;
		try{
		 nowId 
		 	= dao.writeDB(record);
		
		} catch(Exception e) {
			writeError = true;
		}
				
		List<Record>ranking = null;
		try{
			ranking = dao.makeRanking(10,null,null);
			} catch (Exception e){
				
		}
		
		Integer rankNow = null;
		
		if(nowId != null && ranking != null){
		 rankNow = nowRank(nowId, ranking);			
		}
		
		MyAlertDialogBuilder ab = new MyAlertDialogBuilder(activity);

		ScrollView sv = new ScrollView(activity);
		sv.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		ab.layout.addView(sv);

		sv.addView(makeRankingTableView(ranking, rankNow, writeError));

		if(rankNow == null) {
			ab.setTitle(Html.fromHtml("ランキング<br>(パーソナルスコア)"));
		} else {
			// nowRank returns -1 when the new record's id is not among the top ten.
			if(rankNow < 0){		
				ab.setTitle("ランク外でした。");
			} else if(rankNow <= ranking.size()){
				ab.setTitle(rankNow + "位にランクイン！");
			} else {
				ab.setTitle("ランク外でした。");
			}
		}
		ab
			.setCancelable(false)
			.setPositiveButton("トップへ", new DialogInterface.OnClickListener(){

				public void onClick(DialogInterface dialog, int which) {
					goStartMenu();
				}
			});	
		// The continue option restarts from the stage where the run ended, with the score and life
		// reset.
		if(continuable){
			ab
			.setNegativeButton("コンティニュー", new DialogInterface.OnClickListener() {
			
				public void onClick(DialogInterface dialog, int which) {
					continueGame(stageNow);
				}
			});
		}
		ab.show();				
	}		


	/**
	 * Lists the stages from startStage to finishStage inclusive, for example 3 and 5 give stages
	 * 3, 4 and 5; a finishStage below startStage gives an empty table. Each name is looked up
	 * through StageSettings.
	 */
	public TableLayout clearedStagesView(int startStage, int finishStage) {
	
			TableLayout table = new TableLayout(activity);		
		
			for (int i = startStage - 1; i < finishStage; i++) {
					
				TableRow row = new TableRow(activity);
				
				TextView stageText = new TextView(activity);
				stageText.setText("　　　　STAGE " + (i+1) + "  「" + StageSettings.loadStage(i+1).getName()+ "」");
				
				stageText.setGravity(Gravity.LEFT);
				
				row.addView(stageText);
				table.addView(row);
			}	 

			return table;
		}
	
	/**
	 * Restarts a run from the given stage with the score, life and retries reset; it differs from
	 * continueStart only in what it sends to the tracker.
	 */
	public void continueGame(int stageNum){		
	
		stageNow = stageNum;
		scoreTotal = 0; //score clear
		startingStage = stageNum;

		tracker.trackEvent("Continue", "stage", ""+stageNow, 1);
		

		playingView.handler.life = StageSettings.MAX_LIFE; //life reset
		retryCount = 0;
		
		showStageStartView(stageNow);
	}
	

	/**
	 * Linear search by row id, returning the 1-based position: a match at index 2 gives rank 3. No
	 * match gives -1.
	 */
	public int nowRank(long nowId, List<Record>ranking){
		
		int rank = -1;
		
		for(int i = 0; i < ranking.size(); i++) {
			
			if(nowId == ranking.get(i).getRowId()) {
				rank = i + 1;
				break;
			}
		}	
		
		return rank;
	}
	

	/**
	 * Text-only ranking: the top line shows the write error, the rank or "out of ranking", and
	 * each entry is listed with a star on the entry matching rankNow.
	 */
	View makeRankingView(List<Record>ranking, Integer rankNow, Boolean writeError){

		TextView top = new TextView(activity);
	
		top.setTextSize(18);
		top.setGravity(Gravity.CENTER_HORIZONTAL);

		if (rankNow == null) {
			if(writeError) top.setText("ランキング書き込みエラー");
		} else {
			if(rankNow < 0){		
				top.setText("ランク外でした");
				
			} else {
				top.setText(rankNow + "位にランクイン！！");
			}
		}
		
		
		TextView rankingText = new TextView(activity);
		
		rankingText.setTextSize(16);
		
		if (ranking != null) {

			String rankingStr = "";
			for (int i = 0; i < ranking.size(); i++) {

				if (rankNow != null && (i + 1) == rankNow) {	
					rankingStr += "<font color=\"yellow\">　★　</font>";		
				} else {
					rankingStr += "　　　";
				}
				rankingStr += (i + 1) + "位   " + ranking.get(i).getScore()
							+ "点   (stage  " + ranking.get(i).getClearStages() + ")<br>";
			}
			rankingText.setText(Html.fromHtml(rankingStr));
		} else {
			rankingText.setText("ランキング書き込みエラー");
		}
		
		MyLinearLayout layout = new MyLinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);
		
		layout.addView(top);
		layout.addView(rankingText);
		layout.setLayoutParams(MyLinearLayout.makeLayout(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, 10));		
		
		return layout;
	}

	/**
	 * Returns only an error text when the write failed with no rank, or when the ranking could not
	 * be read; otherwise it returns a table with a header row and always ten rows.
	 */
	View makeRankingTableView(List<Record>ranking, Integer rankNow, Boolean writeError){

		TextView top = new TextView(activity);
	
		top.setTextSize(18);
		top.setGravity(Gravity.CENTER_HORIZONTAL);

		if (rankNow == null && writeError) {
			top.setText("ランキング書き込みエラー");
			return top;
		}
		
		
		TableLayout rankingTable = new TableLayout(activity);

		if (ranking != null) {

			int rankMax = 10;

			
			TableRow row0 = new TableRow(activity);	
			
			TextView image0 = new TextView(activity);			
			TextView rankNowView0 = new TextView(activity);
			TextView rankView0 = new TextView(activity);
			TextView scoreView0 = new TextView(activity);
			TextView stageView0 = new TextView(activity);
			
			row0.addView(image0);
			row0.addView(rankNowView0);
			row0.addView(rankView0);
			row0.addView(scoreView0);
			row0.addView(stageView0);
			
			rankView0.setText("  順位  ");
			scoreView0.setText("スコア");
			stageView0.setText("到達STAGE");
			
			rankView0.setGravity(Gravity.CENTER);
			scoreView0.setGravity(Gravity.CENTER);
			stageView0.setGravity(Gravity.CENTER);
			
			rankingTable.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));		

			rankingTable.addView(row0, new TableLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			row0.setGravity(Gravity.CENTER);
			
			for(int i = 0; i < rankMax; i++){
				
				TableRow row 
					= new TableRow(activity);
				
				ImageView image = new ImageView(activity);			
				TextView rankNowView = new TextView(activity);
				TextView rankView = new TextView(activity);
				TextView scoreView = new TextView(activity);
				TextView stageView = new TextView(activity);
				
				// Only the first three rows get a rank image; the other rows keep an empty
				// ImageView.
				if(i == 0) image.setImageResource(R.drawable.rank1);
				else if(i == 1) image.setImageResource(R.drawable.rank2);
				else if(i == 2) image.setImageResource(R.drawable.rank3);
				
				if (rankNow != null && (i + 1) == rankNow) {	
					rankNowView.setText(Html.fromHtml("<font color=\"yellow\">★　</font>"));
				} else {
					rankNowView.setText("");
				}				
				rankView.setText((i+1) + "位");

				// Rows beyond the stored records show dashes, so the table keeps ten rows even
				// when the ranking is short or empty.
				if(i < ranking.size()){
					scoreView.setText(ranking.get(i).getScore() + "点");
					stageView.setText("( " + ranking.get(i).getClearStages() + " )");
				} else {
					scoreView.setText("-");
					stageView.setText("( - )");
				}
				

				rankView.setGravity(Gravity.CENTER);
				scoreView.setGravity(Gravity.CENTER);
				stageView.setGravity(Gravity.CENTER);
				row.addView(rankNowView);
				row.addView(image);
				row.addView(rankView);
				row.addView(scoreView);
				row.addView(stageView);			
				stageView.setGravity(Gravity.CENTER);
				row.setGravity(Gravity.CENTER);

				rankingTable.addView(row, new TableLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			}
		} else {
			top.setText("ランキング読み込みエラー");
			return top;
		}
		rankingTable.setGravity(Gravity.CENTER_HORIZONTAL);
		
		return rankingTable;
	}	
	
	/**
	 * Replaces the content with the cleared-maps view, which gets this manager.
	 */
	void showMapList() {
		activity.setContentView(new ClearedMapsView(this));
	}

	PlayingView getPlayingView() {
		return playingView;
	}
}
