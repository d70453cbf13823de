package jp.co.belralor.android.app.puzzle;

import static android.app.AlertDialog.BUTTON_NEGATIVE;
import static android.app.AlertDialog.BUTTON_NEUTRAL;
import static android.app.AlertDialog.BUTTON_POSITIVE;
import static jp.co.belralor.android.app.puzzle.Play.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;

import mapserver.MapServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

/** One test a job of the game, started as a player starts it. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {

	static final int[] MENU = {R.id.start_menu_challenge, R.id.start_menu_help,
		R.id.start_menu_ranking, R.id.start_menu_maplist};

	@Test
	public void launchShowsSplashThenStartMenu() {
		start();
		ViewGroup content = activity.findViewById(android.R.id.content);
		assertTrue(content.getChildAt(0) instanceof StartUpView);
		assertEquals(30, StageSettings.maxStage);
		idle(3000);
		for (int id : MENU) assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
		assertEquals("AD|", texts(activity.findViewById(R.id.start_menu_ad)));
	}

	@Test
	public void storedRunIsResumedOrDropped() {
		StageSettings.setting(app());
		StageSettings.saveStageNow(3, 2, 1234, 1, 2);
		launch();
		assertEquals("再開確認", title());
		click(BUTTON_POSITIVE);
		waitForTitle("STAGE 3");
		assertEquals(2, handler().life);
		assertEquals(1234, gm().scoreTotal);
		assertEquals(1, gm().retryCount);
		assertEquals(2, gm().startingStage);

		StageSettings.saveStageNow(31, 2, 1234, 0, 1);
		launch();
		click(BUTTON_POSITIVE);
		assertEquals("Congratulations!!", title());

		launch();
		click(BUTTON_NEGATIVE);
		assertFalse(StageSettings.isResumable());
		assertEquals(1, StageSettings.loadStageContinue());
	}

	@Test
	public void challengeStartsStageOneOrOffersStagePicker() {
		launch();
		tap(R.id.start_menu_challenge);
		waitForTitle("STAGE 1");

		StageSettings.saveReachStage(4);
		StageSettings.saveStageContinue(2);
		launch();
		tap(R.id.start_menu_challenge);
		assertEquals("スタートメニュー", title());
		assertEquals("2", StageNumberSelectDialog.dispText.getText().toString());
		tap(StageNumberSelectDialog.plusButton);
		assertEquals("3", StageNumberSelectDialog.dispText.getText().toString());
		StageNumberSelectDialog.plusButton.performLongClick();
		assertEquals("4", StageNumberSelectDialog.dispText.getText().toString());
		tap(StageNumberSelectDialog.plusButton);
		assertEquals("4", StageNumberSelectDialog.dispText.getText().toString());
		StageNumberSelectDialog.minusButton.performLongClick();
		tap(StageNumberSelectDialog.plusButton);
		click(BUTTON_POSITIVE);
		waitForTitle("STAGE 2");
		assertEquals(2, gm().startingStage);
	}

	@Test
	public void stageStartsAfterDownloadCountdownAndShuffle() throws Exception {
		launch();
		MapServer.stop();
		tap(R.id.start_menu_challenge);
		waitForTitle("読み込みエラー");
		MapServer.start();
		click(BUTTON_POSITIVE);
		waitForTitle("STAGE 1");
		assertTrue(dialogText().contains("「東京タワー」"));
		assertTrue(dialogText().contains("★☆☆☆☆"));
		assertTrue(dialogText().contains("制限時間　60 秒"));
		assertEquals(300, gm().mapImage.getWidth());

		// Robolectric runs a started animation to its end at the next idle; held frames keep the
		// countdown on the looper clock.
		ShadowChoreographer.setPaused(true);
		click(BUTTON_POSITIVE);
		assertEquals("5|", texts(view().countdownView));
		idle(1000);
		assertEquals("4|", texts(view().countdownView));
		assertFalse(handler().playing);
		tap(view().skipButton);
		assertTrue(handler().playing);
		assertFalse(handler().pm.completed());
	}

	@Test
	public void draggingEveryTileHomeClearsTheStage() {
		launch();
		playStageOne();
		int drags = solve();
		assertEquals(drags, handler().moveCount);
		idle(500);
		assertTrue(texts(view().coverView).contains("COMPLETE!!"));
		idle(3000);
		assertEquals("COMPLETE!", title());
		assertTrue(dialogText().contains("今回獲得スコア"));
		assertEquals(2, StageSettings.loadReachStage());
		click(BUTTON_POSITIVE);
		waitForTitle("STAGE 2");
	}

	/** Runs the clock out on a one-second limit set through the handler's own calls. */
	static void runOutOfTime() throws InterruptedException {
		handler().initStage(gm().mode, 3, gm().mapImage, 1000);
		handler().start();
		Thread.sleep(1100);
		idle(100);
	}

	@Test
	public void timeUpCostsALifeThenRetryOrGoOn() throws Exception {
		launch();
		playStageOne();
		Bitmap picture = gm().mapImage;
		runOutOfTime();
		assertTrue(texts(view().coverView).contains("TIME UP!!"));
		idle(3500);
		assertEquals("TIME UP!", title());
		assertEquals(4, handler().life);
		click(BUTTON_POSITIVE);
		assertEquals("STAGE 1", title());
		assertSame(picture, gm().mapImage);

		click(BUTTON_POSITIVE);
		tap(view().skipButton);
		runOutOfTime();
		idle(3500);
		String board = handler().pm.showState();
		click(BUTTON_NEGATIVE);
		assertTrue(handler().playing);
		assertEquals(board, handler().pm.showState());

		handler().life = 0;
		Thread.sleep(1100);
		idle(3600);
		assertEquals("ゲームオーバー", title());
	}
}
