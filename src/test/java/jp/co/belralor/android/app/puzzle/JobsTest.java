/*
 * Runs each job of the puzzle game end to end under Robolectric, driving the real MainActivity
 * through the Play helpers. start or launch builds the activity, tap and click press a view or
 * dialog button and then idle the main looper for 100 ms, and waitForTitle polls until the latest
 * alert dialog carries the given title. Waits use the looper clock advanced by idle, except where
 * a real sleep lets the game clock pass. Some state is static, such as the activity fields in
 * Play, the ranking table and ImageCache, so each test sets or clears what it checks.
 */
package jp.co.belralor.android.app.puzzle;

import static android.app.AlertDialog.BUTTON_NEGATIVE;
import static android.app.AlertDialog.BUTTON_NEUTRAL;
import static android.app.AlertDialog.BUTTON_POSITIVE;
import static jp.co.belralor.android.app.puzzle.Play.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.io.File;
import java.nio.file.Files;

import jp.co.belralor.android.app.puzzle.core.Block;
import jp.co.belralor.android.app.puzzle.rankdb.RankingDao;
import jp.co.belralor.android.app.puzzle.rankdb.Record;

import mapserver.MapServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** One test a job of the game, started as a player starts it. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {

	/**
	 * The four start-menu buttons that must all be visible once the splash has ended.
	 */
	static final int[] MENU = {R.id.start_menu_challenge, R.id.start_menu_help,
		R.id.start_menu_ranking, R.id.start_menu_maplist};

	@Test
	public void launchShowsSplashThenStartMenu() {
		// start leaves the splash up; the stage list is already loaded, so maxStage reads 30
		// before any idling.
		start();
		ViewGroup content = activity.findViewById(android.R.id.content);
		assertTrue(content.getChildAt(0) instanceof StartUpView);
		assertEquals(30, StageSettings.maxStage);
		// The splash is still the content view after 1.5 s and gives way to the menu by 3 s.
		idle(1500);
		assertTrue(content.getChildAt(0) instanceof StartUpView);
		idle(1500);
		for (int id : MENU) assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
		// The ad area holds a single text view; texts ends each text with a bar, hence the
		// trailing bar.
		assertEquals("AD|", texts(activity.findViewById(R.id.start_menu_ad)));
	}

	@Test
	public void storedRunIsResumedOrDropped() {
		// Settings are loaded before a run is stored, so the launch that follows finds the run and
		// asks whether to resume it.
		StageSettings.setting(app());
		// The arguments are stage, life, score, retries and starting stage, as the asserts after
		// resuming read them back: stage 3, 2 lives, 1234 points, one retry, a start at stage 2.
		StageSettings.saveStageNow(3, 2, 1234, 1, 2);
		launch();
		assertEquals("再開確認", title());
		click(BUTTON_POSITIVE);
		waitForTitle("STAGE 3");
		assertEquals(2, handler().life);
		assertEquals(1234, gm().scoreTotal);
		assertEquals(1, gm().retryCount);
		assertEquals(2, gm().startingStage);

		// Stage 31 is one past the last of 30, so resuming leads straight to the all-clear dialog
		// rather than a stage.
		StageSettings.saveStageNow(31, 2, 1234, 0, 1);
		launch();
		click(BUTTON_POSITIVE);
		assertEquals("Congratulations!!", title());

		// Declining the resume drops the stored run and resets the continue stage to 1.
		launch();
		click(BUTTON_NEGATIVE);
		assertFalse(StageSettings.isResumable());
		assertEquals(1, StageSettings.loadStageContinue());
	}

	@Test
	public void challengeStartsStageOneOrOffersStagePicker() {
		// With no reached stage stored, challenge starts stage 1 at once without a picker.
		launch();
		tap(R.id.start_menu_challenge);
		waitForTitle("STAGE 1");

		// Once stage 4 is reached the picker opens at the continue stage 2. Plus adds one, a long
		// press on plus jumps to the reached stage 4, and plus cannot pass it. A long press on
		// minus goes down to 1, so one more plus gives stage 2.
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
		// With the server down the first download fails and the error dialog offers a retry, which
		// succeeds once the server is back.
		MapServer.stop();
		tap(R.id.start_menu_challenge);
		waitForTitle("読み込みエラー");
		MapServer.start();
		click(BUTTON_POSITIVE);
		waitForTitle("STAGE 1");
		assertTrue(dialogText().contains("「東京タワー」"));
		assertTrue(dialogText().contains("★☆☆☆☆"));
		assertTrue(dialogText().contains("制限時間　60 秒"));
		// The downloaded picture is kept at full size, 300 pixels wide.
		assertEquals(300, gm().mapImage.getWidth());
		int loading = 0;
		// Exactly two progress dialogs, one for the failed attempt and one for the retry, and both
		// must be dismissed by now.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (!(d instanceof ProgressDialog)) continue;
			loading++;
			assertFalse(d.getWindow().getDecorView().isAttachedToWindow());
		}
		assertEquals(2, loading);

		// Robolectric runs a started animation to its end at the next idle; held frames keep the
		// countdown on the looper clock.
		ShadowChoreographer.setPaused(true);
		// START shows the countdown from 5; one looper second later it reads 4 and the clock still
		// has not started. SKIP starts play at once on a shuffled board.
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
		// Each drag in solve moves one misplaced tile, so the drag count must equal the handler's
		// move count.
		launch();
		playStageOne();
		int drags = solve();
		assertEquals(drags, handler().moveCount);
		// The COMPLETE cover shows within 500 ms and the result dialog about 3 s later; clearing
		// stage 1 records stage 2 as reached.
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
		// initStage restarts the stage as a 3x3 board of the same picture with a 1000 ms limit.
		// The clock runs on real time, so the thread sleeps 1.1 s past the limit before the looper
		// is idled to notice it.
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
		// A run starts with 5 lives, so the first time-up leaves 4.
		assertEquals(4, handler().life);
		click(BUTTON_POSITIVE);
		assertEquals("STAGE 1", title());
		// The retry reuses the picture already in memory instead of downloading it again.
		assertSame(picture, gm().mapImage);

		click(BUTTON_POSITIVE);
		tap(view().skipButton);
		runOutOfTime();
		idle(3500);
		// The board is captured before choosing to go on, to show that going on resumes play with
		// every tile where it was.
		String board = handler().pm.showState();
		click(BUTTON_NEGATIVE);
		assertTrue(handler().playing);
		assertEquals(board, handler().pm.showState());

		// With no lives left the next time-up ends the game instead of offering a retry.
		handler().life = 0;
		Thread.sleep(1100);
		idle(3600);
		assertEquals("ゲームオーバー", title());
	}

	@Test
	public void gameOverListsClearedStagesSharesAndContinues() {
		launch();
		// gameOver lists the stages from startingStage up to the one before stageNow, so start 1
		// and now 3 list stage 2 as the last cleared.
		gm().startingStage = 1;
		gm().stageNow = 3;
		gm().scoreTotal = 7000;
		gm().gameOver();
		assertEquals("ゲームオーバー", title());
		assertTrue(dialogText().contains("STAGE 2  「東京駅」"));
		assertTrue(dialogText().contains("7000点"));
		// The neutral button shares the score through ACTION_SEND and leaves the game-over dialog
		// showing.
		click(BUTTON_NEUTRAL);
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("スコア7000点を獲得しました(到達STAGE 2)"));
		assertEquals("ゲームオーバー", title());
		click(BUTTON_POSITIVE);
		assertEquals("コンティニュー", dialog().getButton(BUTTON_NEGATIVE).getText().toString());
		// Continuing restarts at the stage that was lost, stage 3, with score reset to 0 and a
		// full 5 lives.
		click(BUTTON_NEGATIVE);
		waitForTitle("STAGE 3");
		assertEquals(0, gm().scoreTotal);
		assertEquals(5, handler().life);
	}

	@Test
	public void allStagesClearedShowsCongratulationsThenRanking() {
		launch();
		gm().startingStage = 1;
		// stageNow 31 with a start at 1 means all 30 stages were cleared, so the list ends at
		// stage 30.
		gm().stageNow = 31;
		gm().scoreTotal = 123456;
		StageSettings.saveStageNow(31, 3, 123456, 0, 1);
		gm().complete();
		assertEquals("Congratulations!!", title());
		assertTrue(dialogText().contains("全30ステージをクリア"));
		assertTrue(dialogText().contains("STAGE 30  「佐渡島」"));
		click(BUTTON_NEUTRAL);
		assertEquals(Intent.ACTION_SEND, shadowOf(activity).getNextStartedActivity().getAction());
		// Going on from the all-clear removes the stored run and shows where the run placed in the
		// ranking.
		click(BUTTON_POSITIVE);
		assertFalse(StageSettings.isResumable());
		assertTrue(title().endsWith("位にランクイン！"));
	}

	@Test
	public void rankingRecordsTheRunAndShowsTopTen() throws Exception {
		launch();
		// The ranking table is shared, so it is cleared first to make 900 points rank first.
		Ranking.clear();
		// stageNow 4 stores 3 cleared stages, shown in parentheses; the new run's row carries a
		// star, and empty places down to 10th show dashes.
		gm().stageNow = 4;
		gm().scoreTotal = 900;
		gm().finishWithRanking(false);
		assertEquals("1位にランクイン！", title());
		String table = dialogText();
		assertTrue(table.contains("★　|"));
		assertTrue(table.contains("900点|( 3 )|"));
		assertTrue(table.contains("10位|-|( - )|"));
		assertEquals(3, pictures(dialog().getWindow().getDecorView()));
		assertEquals(View.GONE, dialog().getButton(BUTTON_NEGATIVE).getVisibility());
		click(BUTTON_POSITIVE);

		// The same row seen from the start menu has no star, since no new run is being ranked
		// there.
		tap(R.id.start_menu_ranking);
		assertEquals("ランキング\n(パーソナルスコア)", title());
		assertTrue(dialogText().contains("1位|900点|( 3 )|"));
		assertFalse(dialogText().contains("★"));
	}

	@Test
	public void pauseExitAndBackStopTheClock() {
		launch();
		playStageOne();
		tap(view().pauseButton);
		assertTrue(dialogText().contains("PAUSE"));
		assertTrue(handler().pausing);
		click(BUTTON_POSITIVE);
		assertFalse(handler().pausing);

		// Pausing and resuming the activity pauses and resumes the game just as the pause button
		// does.
		controller.pause();
		assertTrue(handler().pausing);
		controller.resume();
		assertFalse(handler().pausing);

		// Back during play pauses the game and asks whether to quit the app; declining resumes it.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle(100);
		assertEquals("アプリ終了確認", title());
		assertTrue(handler().pausing);
		click(BUTTON_NEGATIVE);
		assertFalse(handler().pausing);

		// Confirming exit stops play and leaves a dialog whose positive button returns to the top.
		tap(view().exitButton);
		assertEquals("終了確認", title());
		click(BUTTON_POSITIVE);
		assertFalse(handler().playing);
		assertEquals("トップへ", dialog().getButton(BUTTON_POSITIVE).getText().toString());

		// Back from here, confirmed, finishes the activity and removes the stored run.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle(100);
		click(BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
		assertFalse(StageSettings.isResumable());
	}

	@Test
	public void helpShowsRulesPictureAndCredits() {
		launch();
		tap(R.id.start_menu_help);
		assertEquals("あそびかた", title());
		assertTrue(dialogText().contains("もとの地図を完成させよう"));
		assertTrue(dialogText().contains("【地図著作・製作】"));
		// The help dialog holds exactly one image view that shows a picture.
		assertEquals(1, pictures(dialog().getWindow().getDecorView()));
	}

	@Test
	public void mapListShowsReachedStagesAndReplaysOne() {
		StageSettings.setting(app());
		// With stage 3 reached, list index 1 (stage 2) shows its name and image while index 3
		// (stage 4) is still locked and shows a placeholder name.
		StageSettings.saveReachStage(3);
		launch();
		tap(R.id.start_menu_maplist);
		tap(R.id.cleared_list_backbutton);
		assertNotNull(activity.findViewById(R.id.start_menu_challenge));
		tap(R.id.start_menu_maplist);
		ListView list = activity.findViewById(R.id.cleared_list_listview);
		assertEquals(30, list.getAdapter().getCount());
		View reached = list.getAdapter().getView(1, null, list);
		View locked = list.getAdapter().getView(3, null, list);
		assertEquals("Stage2    ★☆☆☆☆|東京駅|", texts(reached));
		assertNotNull(((ImageView) reached.findViewById(R.id.cleared_list_item_image)).getDrawable());
		assertEquals("Stage4    ★☆☆☆☆|?????????(未到達)|", texts(locked));

		// Clicking a locked stage opens no dialog; a reached one opens a dialog whose buttons show
		// the map and replay that stage.
		list.performItemClick(locked, 3, 3);
		idle(100);
		assertNull(dialog());
		list.performItemClick(reached, 1, 1);
		idle(100);
		tap(dialog().findViewById(R.id.maplist_showmap));
		assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
		tap(dialog().findViewById(R.id.maplist_retry));
		waitForTitle("STAGE 2");
	}

	@Test
	public void mapOpensInMapAppOrBrowserAndShareNeedsAnApp() {
		launch();
		StageSettings.Stage tower = StageSettings.loadStage(1);
		// With no app resolving the explicit map component, the stage opens as a web page built
		// from its latitude, longitude and zoom 8.
		ViewUtil.showBelralor(activity, tower);
		assertEquals("http://www.belralor.co.jp/smp/m/35.6586_139.7454_8/",
			shadowOf(activity).getNextStartedActivity().getDataString());

		ComponentName maps = new ComponentName("jp.co.belralor.android.app.maps", "jp.co.belralor.android.app.maps.MainActivity");
		ResolveInfo app = new ResolveInfo();
		app.activityInfo = new ActivityInfo();
		app.activityInfo.packageName = maps.getPackageName();
		app.activityInfo.name = maps.getClassName();
		// Once the package manager resolves that component, the intent targets it directly with a
		// geo URI at zoom 16.
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW).setComponent(maps), app);
		ViewUtil.showBelralor(activity, tower);
		Intent map = shadowOf(activity).getNextStartedActivity();
		assertEquals(maps, map.getComponent());
		assertEquals("geo:35.6586,139.7454?z=16&from=map_puzzle", map.getDataString());

		// With activity checking on, sharing finds no app to handle it and shows a toast instead.
		shadowOf(activity.getApplication()).checkActivities(true);
		gm().tweet(100, 1);
		assertEquals("client not found", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void analyticsQueuesEventsAndStartUpDropsLabelsWithSpaces() throws Exception {
		File databases = new File("/data/data/jp.co.belralor.android.app.puzzle/databases");
		// made climbs to the highest missing ancestor of the path, so the finally block removes
		// every directory this test created and nothing that already existed.
		File made = databases;
		while (!made.getParentFile().exists()) made = made.getParentFile();
		assertTrue(databases.mkdirs());
		try {
			GoogleAnalyticsTracker tracker = GoogleAnalyticsTracker.getInstance();
			tracker.start("UA-TEST", app());
			// Two events are queued, one label containing a space and one without.
			tracker.trackEvent("Build", "MODEL", "Pixel 8", 1);
			tracker.trackEvent("Build", "BRAND", "google", 1);
			tracker.stop();
			File device = new File(databases, "google_analytics.db");
			// Startup edits the copy at the fixed device path; the tracker's own file under the
			// app's database path keeps both labels.
			Files.copy(app().getDatabasePath("google_analytics.db").toPath(), device.toPath());

			start();
			// The where clause 1 selects every row, and only the label without a space is left in
			// the device copy.
			assertEquals("google|", labels(device.getPath(), "1"));
			assertTrue(labels(app().getDatabasePath("google_analytics.db").getPath(), "action = 'MODEL'")
				.contains("Pixel 8|"));
			// Startup also queues its own version event, labelled 1.0.
			assertTrue(labels(app().getDatabasePath("google_analytics.db").getPath(), "category = 'Version'")
				.contains("1.0|"));
		} finally {
			delete(made);
		}
	}

	/**
	 * Returns the label column of each matching events row, each followed by a bar; the condition
	 * is placed after WHERE as given.
	 */
	static String labels(String path, String where) {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
		StringBuilder sb = new StringBuilder();
		try (Cursor c = db.rawQuery("SELECT label FROM events WHERE " + where + "", null)) {
			while (c.moveToNext()) sb.append(c.getString(0)).append('|');
		}
		db.close();
		return sb.toString();
	}

	/**
	 * Deletes depth-first, since File.delete removes a directory only once it is empty; listFiles
	 * returns null for a plain file, which ends the recursion.
	 */
	static void delete(File f) {
		File[] children = f.listFiles();
		if (children != null) for (File c : children) delete(c);
		f.delete();
	}

	@Test
	public void imageLoaderShowsPictureKeepsSmallCopyOrFallsBack() throws Exception {
		MapServer.start();
		StageSettings.setting(app());
		String url = StageSettings.loadStage(2).getUrl();
		ImageView first = load(url);
		// The view shows the picture at its full 300 pixels while the cache keeps a copy 50 pixels
		// wide, and a second load of the same URL shows that cached copy.
		assertEquals(300, ((BitmapDrawable) first.getDrawable()).getBitmap().getWidth());
		assertEquals(50, ImageCache.getImage(url).getWidth());
		assertSame(ImageCache.getImage(url), ((BitmapDrawable) load(url).getDrawable()).getBitmap());

		// A request without the map parameters gives no picture, and the view falls back to the
		// platform's delete icon; a file that is not an image falls back the same way.
		ImageView failed = load("http://127.0.0.1:" + MapServer.PORT + "/map");
		assertEquals(app().getDrawable(android.R.drawable.ic_input_delete).getIntrinsicWidth(),
			failed.getDrawable().getIntrinsicWidth());
		File text = File.createTempFile("map", ".txt");
		Files.writeString(text.toPath(), "no picture");
		assertEquals(failed.getDrawable().getIntrinsicWidth(),
			load(text.toURI().toString()).getDrawable().getIntrinsicWidth());
	}

	static ImageView load(String url) {
		ImageView image = new ImageView(app());
		image.setTag(url);
		ProgressBar progress = new ProgressBar(app());
		new ImageGetTask(app(), image, progress).execute(url);
		// A gone progress bar is taken as the end of the load, on success or fallback alike.
		waitFor(() -> progress.getVisibility() == View.GONE);
		return image;
	}

	@Test
	public void slideModeHidesLastTileAndSlidesTheRowTowardTheBlank() {
		launch();
		playStageOne();
		// In slide mode the tile whose id is (2, 2) is the blank and is hidden.
		handler().initStage(R.string.slideMode, 3, gm().mapImage, 60000);
		assertEquals(View.INVISIBLE, tileAt(2, 2).getVisibility());
		handler().start();
		Block blank = handler().pm.getBlockFromID(2, 2);
		// The tile at the far end of the blank's row is tapped in place; its row slides toward the
		// blank, which ends at that far cell. Blank in column 1 gives one move, blank in column 0
		// gives two.
		int i = blank.getPositionI(), from = blank.getPositionJ(), to = from == 0 ? 2 : 0;
		drag(i, to, i, to);
		assertEquals(to, blank.getPositionJ());
		assertEquals(Math.abs(to - from), handler().moveCount);
	}

	@Test
	public void modeLabelResolvesPictureModeAndSize() {
		launch();
		// The mode label joins the picture resource name, the mode and the board size, as in
		// stage1/drag/4x4.
		assertEquals("stage1/drag/4x4", RankingDao.makeModeStr(activity, R.string.dragMode, R.drawable.stage1, 4));
		assertEquals("slide", Record.getModeString(R.string.slideMode));
	}

	@Test
	public void spareWidgetsShowTimeCellsAndStageName() {
		StageSettings.setting(app());
		TimerBar bar = new TimerBar(app(), 250, 10);
		assertEquals(240, bar.width);
		// Showing 30 s of a 60 s limit leaves cells 0 to 29 visible and hides cell 30 onward.
		bar.setMaxTime(60000);
		bar.showTime(30000);
		assertEquals(View.VISIBLE, bar.getChildAt(29).getVisibility());
		assertEquals(View.INVISIBLE, bar.getChildAt(30).getVisibility());
		StageTextView2 stage = new StageTextView2(app());
		// The stage view shows the stage number and the stage name on two lines.
		stage.showStageView(3);
		assertEquals("STAGE 3\n大阪城|", texts(stage));
	}
}
