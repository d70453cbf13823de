/*
 * Runs one stage of the puzzle. A single Handler message (what 0) is reposted every delayTime
 * milliseconds, and the flags watching, countdowning and playing choose what each tick does.
 * Posting stops when delayTime is 0. The expected order of calls is initStage to reset the model
 * and field, beginStage to start the countdown, and start to shuffle and begin timing. Touch
 * callbacks from the field update PuzzleManager and animate tiles. Completion and time-out report
 * to GameManager once their cover animations end. Time spent paused builds up in intervalTime and
 * is subtracted from elapsed time.
 */
package jp.co.belralor.android.app.puzzle;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;

import jp.co.belralor.android.app.puzzle.core.Block;
import jp.co.belralor.android.app.puzzle.core.PuzzleManager;

/**
 * ゲームの処理の統括を表す。<br>
 * このクラスはMVCのCとしての性質をもつ。
 */

public class PlayingHandler extends Handler 
implements Animation.AnimationListener , View.OnClickListener{

	PlayingView view;
	public GameManager gm;
	PuzzleManager pm;

	boolean watching;
	boolean countdowning;
	public boolean playing;
	boolean completed;
	boolean timeover;
	/**
	 * pausing means the timer is stopped. pausingWithDialog means a pause or exit dialog is open,
	 * and it blocks resumeUnlessDialog.
	 */
	public boolean pausing=false;
	
	
	boolean waitingManager;
	boolean pausingWithDialog;
	public PlayingHandler(PlayingView view){
		watching = false;
		countdowning = false;
		playing = false;
		completed = false;
		timeover = false;
		waitingManager = false;
		pausing = false;
		pausingWithDialog = false;
		this.view = view;
		
		// The view's three buttons must already exist, because this handler becomes their click
		// listener.
		view.exitButton.setOnClickListener(this);
		view.skipButton.setOnClickListener(this);
		view.pauseButton.setOnClickListener(this);
		
	}
	public void initStage(int puzzleMode,int puzzleSize,Bitmap image,long limitTime) {

		completed = false;
		watching = false;
		playing = false;
		timeover = false;
		waitingManager = false;
		pausing = false;
		
		this.puzzleSize = puzzleSize;
		this.puzzleMode=puzzleMode;
		this.limitTime = limitTime;
		
		view.timerView.setTimeMax(limitTime);
		
		view.puzzleField.destroyField();
		view.puzzleField.initField(puzzleSize,image,this);
		view.puzzleField.init();

		// The model is square. Its last two arguments name the bottom-right cell, which is the
		// same cell whose tile is hidden in slide mode.
		pm = new PuzzleManager(puzzleSize, puzzleSize,puzzleSize-1,puzzleSize-1);
		if(puzzleMode==R.string.slideMode)
			view.puzzleField.setTileVisibility(puzzleSize-1,puzzleSize-1,View.INVISIBLE);
		view.coverView.showAllCover();
		// Tiles are placed at the model's starting positions behind the covers.
		setTileLocations();
	}
	public void beginStage(int stageNow) {
		
		view.setWatch(stageNow);
		beginCountdown();
	}
	public void beginCountdown(){
			// Digits 5, 4, 3, 2, 1 are shown one second apart. The tick after 1 reaches zero and
			// calls start, so play begins five seconds after this call.
			countdownNow = COUNTDOWN_TIME;
			view.setCount();
			view.showCount(countdownNow*1000);
			countdowning=true;
			sendMessageDelayed(obtainMessage(0),1000);
			
	}
	public void countdown(){
		countdownNow --;
		if(countdownNow == 0){
			countdowning=false;
			start(false);
		}else{
			view.showCount(countdownNow*1000);
			sendMessageDelayed(obtainMessage(0),1000);
		}
	}
	static final int COUNTDOWN_TIME = 5;
	int countdownNow;
	public int life;
	public void start() {
		start(false);
	}
	public void start(boolean isRetry) {
		
		gm.tracker.dispatch();
				   
		view.lifeView.setLife(life);
		view.lifeView.setScore(gm.scoreTotal);
		view.setStart();
		
		// A fresh start reshuffles and clears moveCount. A retry keeps the model and the count,
		// and shuffleOne records which case applied.
		if(!isRetry){
			pm.ringShuffle(GameManager.shuffleRings(puzzleSize));
			moveCount = 0;
			shuffleOne = true;
		}else{
			shuffleOne = false;
		}
		setTileLocations();

		intervalTime=0;
		completed = false;
		playingTime=0;
		// -999 means no pause is in progress. resume only acts when intervalStart is greater than
		// 0.
		intervalStart = -999;
		this.startTime = new Date().getTime();
		// This posts the first 50 ms timer tick, which handleMessage keeps reposting.
		delayTime = DELAY_TIME;
		sendMessageDelayed(obtainMessage(0),delayTime);

		playing = true;
	}
	void check() {
		if(pm.completed())
			complete();

	}
	void complete(){
		completed = true;
		playing = false;
		// Setting delayTime to zero stops the tick loop after the next message, because
		// handleMessage only reposts while it is nonzero.
		delayTime=0;
	}
	void doClearAnimation(){
		view.complete();
		view.coverView.completeAnimation.setAnimationListener(this);
	}
	void stageClear(){
		delayTime=0;
		// This rounds the remaining seconds up. With limit 60000 and played 12500 it gives
		// 47499/1000 + 1 = 48. With exactly 47000 left it gives 47.
		gm.stageClear(life,(int)((limitTime-playingTime-1)/1000+1),moveCount);
	}
	public synchronized void pause(){
		// startTime > 0 means start has run. The !pausing check keeps a second pause from
		// overwriting the recorded start of the pause.
		if(startTime>0&&!pausing){
			intervalStart = new Date().getTime();
			Log.v("startTime",startTime+","+intervalStart);
			pausing = true;
			delayTime=0;
		}
	}
	
	public synchronized void resume(){
		Log.v("resume",intervalStart+","+(playing)+"");
		// Time paused is added to intervalTime. For example, a pause from 10000 to 13000 adds 3000
		// before the tick loop restarts.
		if(intervalStart>0&&pausing&&playing){
			intervalTime += new Date().getTime()-intervalStart;
			Log.v("intervalTime",intervalTime+"");
			intervalStart = -999;
			pausing = false;
			delayTime=DELAY_TIME;
			sendMessageDelayed(obtainMessage(0),delayTime);
		}
	}
	public void resumeUnlessDialog() {
		if(!pausingWithDialog)
			if(playing)
				resume();	
	}
	int moveCount;
	public boolean shuffleOne;
	long startTime;
	long playingTime;
	long intervalStart;
	long intervalTime;
	private int delayTime;
	static final int DELAY_TIME=50;
	public void actionDown(int i,int j){
		// All touch input is ignored once the puzzle is completed.
		if(completed)
			return;
		if(puzzleMode==R.string.slideMode){
			// moveSome returns the blocks that moved. Each one counts as a move and is animated
			// from its id to its new position.
			ArrayList<Block> ret = pm.moveSome(pm.getBlockFromID(i, j));
			for(Block b :ret){
				moveCount++;
				view.puzzleField.doAnimationTo(b.getId().getI(),b.getId().getJ(),
						b.getPositionI(),b.getPositionJ());
			}
			check();
		}
	}
	public void actionMove(int i,int j,int diffX,int diffY){
		if(completed)
			return;
		if(puzzleMode==R.string.dragMode){
			view.puzzleField.doDrag(i,j,diffX,diffY);
		}
	}

	public void actionUp(int i,int j,int diffX,int diffY){
		if(completed)
			return;
		if(puzzleMode==R.string.dragMode){
			// The drop cell is found from the drag offset. Dropping on the starting block still
			// calls exchange but adds no move.
			Block endBlock = pm.getBlockFromPosition(view.puzzleField.getPositionFromLocation(diffX, diffY));
			Block startBlock = pm.getBlockFromID(i,j);

			if(endBlock!=startBlock){
				moveCount++;
			}
			pm.exchange(startBlock,endBlock);
			view.puzzleField.doAnimationTo(i,j,startBlock.getPositionI(),startBlock.getPositionJ());
			view.puzzleField.doAnimationTo(endBlock.getId().getI(),endBlock.getId().getJ(),
					endBlock.getPositionI(),endBlock.getPositionJ());
			check();

		}

	}
	public void actionCancel(int i,int j){
		if(completed)
			return;
		if(puzzleMode==R.string.dragMode){
			Block startBlock = pm.getBlockFromID(i,j);
			// A cancelled drag snaps the tile back to its position in the model.
			view.puzzleField.setTileLocation(i,j,startBlock.getPositionI(),startBlock.getPositionJ());
		}

	}
    public void setTileLocations() {
        for( int i=0; i<puzzleSize; i++ )
            for( int j=0; j<puzzleSize; j++ )
            {
                // Tile ids are laid out by their current positions in the model.
                Block b = pm.getBlockFromID(i,j);
        		view.puzzleField.setTileLocation(i,j,b.getPositionI(),b.getPositionJ());
            }
    }

	long limitTime;
	public void timeOver(){

		playing = false;
		timeover = true;
		view.timerView.timeOver();
		view.timeUp();
		view.coverView.timeupAnimation.setAnimationListener(this);
	}
	public void afterTimeOver(){

		gm.tracker.trackEvent("Stage", "stage" + gm.stageNow, "timeover", 1);
		// Running out of life ends the game. For example, life 0 becomes -1 and gameOver is
		// called, while life 1 becomes 0 and the stage is retried.
		life--;
		if(life < 0)
			gm.gameOver();
		else
			gm.retry(life);
	}
	int puzzleSize;
	int puzzleMode;

	@Override
	public void handleMessage(Message msg) {
		// The checks run in order of precedence: the preview first, then the countdown, then the
		// play timer.
		if(watching){
			watching = false;
			view.coverView.hideAnimation(500);
			beginCountdown();
		}else{
			if(countdowning){
				countdown();
			}else if (playing){
				// For example, startTime 1000, now 31000 and intervalTime 5000 give playingTime
				// 25000. With limit 30000, 5000 remains.
				playingTime = new Date().getTime()-startTime-intervalTime;

				long remainTime = limitTime-playingTime;

				view.timerView.showRemain(remainTime);
				// A negative remaining time ends the loop. The return skips the repost below.
				if(remainTime<0){
					playing = false;
					delayTime=0;
					timeOver();
					return;
				}
			}
			if(delayTime!=0)
				sendMessageDelayed(obtainMessage(0),delayTime);
		}
	}
	
	@Override
	public void onAnimationEnd(Animation animation) {
		// Each cover animation leads to the next step: time-up goes to life handling, completion
		// to stage clear, and the countdown animation to one countdown step.
		if(animation==view.coverView.timeupAnimation){
			afterTimeOver();
		}else if(animation==view.coverView.completeAnimation){
			stageClear();

		}else if(animation==view.countdownView.countdownAnimation){
			countdown();
		}
		return;
	}
	@Override
	public void onAnimationRepeat(Animation animation) {
		return;
	}
    @Override
	public void onAnimationStart(Animation animation) {
		return;
	}
	@Override
	public void onClick(View v) {
		if(v==view.skipButton){
			// Clearing countdowning makes any pending countdown tick run the playing branch
			// instead.
			countdowning=false;
			start(false);
		}
		// The exit confirmation is only offered while playing. The game is paused and marked as
		// held by a dialog first.
		if(v==view.exitButton&&playing){
			pause();
			pausingWithDialog = true;
			MyAlertDialogBuilder ab;
			TextView t = new TextView(gm.activity);
			t.setText("このままチャレンジを\n終了してもいいですか？");
			t.setTextSize(20);
			t.setLayoutParams(new ViewGroup.LayoutParams(MyLinearLayout.FP, MyLinearLayout.FP));
			t.setGravity(Gravity.CENTER);
			ab = new MyAlertDialogBuilder(gm.activity);
	        ab.layout.addView(t);		        
	        ab
	        .setTitle("終了確認")
	        .setPositiveButton("はい", new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int whichButton) {
		                /* OKボタンが押された時の処理 */
		            	playing = false;
		            	pausingWithDialog=false;

		            	// Quitting after the starting stage goes through giveUp. Quitting on the
		            	// starting stage ends with finishWithRanking(false).
		            	if(gm.startingStage<gm.stageNow){
		            		gm.giveUp();
		            	}else{
		           			gm.finishWithRanking(false);
		            		
		            	}
		            }
		        })
		    .setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int whichButton) {
			                /* NGボタンが押された時の処理 */
			            	pausingWithDialog=false;
			            	// Choosing not to quit clears the dialog flag and restarts the timer.
			            	resume();
			            }
			        })
		        .show(); 
		}
		if(v==view.pauseButton){
			showPauseDialog();
		}
	}
	public void showPauseDialog(){
		// This guard stops a second pause dialog from opening over the exit or pause dialog.
		if(playing&&!pausingWithDialog){
			pausingWithDialog=true;
			pause();
			MyAlertDialogBuilder ab;
			MyLinearLayout m = new MyLinearLayout(gm.activity);
			m.setLayoutParams(MyLinearLayout.makeLayout(MyLinearLayout.FP, MyLinearLayout.FP,0));
			TextView t = new TextView(gm.activity);
			t.setText("PAUSE");
			t.setTextSize(30);
			t.setLayoutParams(MyLinearLayout.makeLayout(MyLinearLayout.FP,MyLinearLayout.FP,0));
			t.setGravity(Gravity.CENTER);
			
			m.addView(t);
			ab = new MyAlertDialogBuilder(gm.activity);
			ab.layout.addView(m);		        
			ab
			.setTitle("   ")
			.setCancelable(false)
			.setPositiveButton("再開", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					/* OKボタンが押された時の処理 */
					pausingWithDialog=false;
					resume();
				}
			}).show(); 
		}

	}	

}
