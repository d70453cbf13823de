/*
 * Checks the rules beneath the jobs: the score formulas, the stage list and stored run in
 * settings, ranking order and placement, and the error paths for the ranking database, a failed
 * download and leaving partway through a run. Each test launches the activity or loads settings
 * itself, and ranking tests clear the shared table first.
 */
package jp.co.belralor.android.app.puzzle;

import static android.app.AlertDialog.BUTTON_NEGATIVE;
import static android.app.AlertDialog.BUTTON_POSITIVE;
import static jp.co.belralor.android.app.puzzle.Play.*;
import static org.junit.Assert.*;

import java.util.Date;
import java.util.List;

import jp.co.belralor.android.app.puzzle.rankdb.RankingDao;
import jp.co.belralor.android.app.puzzle.rankdb.Record;
import mapserver.MapServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules and error paths that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	@Test
	public void scoreFormulas() {
		launch();
		GameManager gm = gm();
		// With zeros in the first two arguments calcScore gives 0.
		assertEquals(18100, gm.calcScore(3, 20, 10, 4));
		assertEquals(0, gm.calcScore(0, 0, 40, 4));

		gm.stage = StageSettings.loadStage(11);
		gm.stageNow = 11;
		// retries, seconds left, steps, step target, size, difficulty, points
		int[][] clears = {
			{1, 30, 13, 13, 4, 2, 4530},
			{0, 30, 15, 13, 4, 2, 5340},
			{0, 30, 17, 13, 4, 2, 5220},
			{0, 30, 14, 13, 4, 1, 3400},
			{9, 0, 14, 13, 4, 1, -2400},
		};
		// makeClearMessageView adds the clear to scoreTotal, so each gain is measured as a
		// difference; the last row shows a gain can be negative.
		for (int[] c : clears) {
			long before = gm.scoreTotal;
			gm.makeClearMessageView(c[0], c[1], c[2], c[3], c[4], c[5]);
			assertEquals(c[6], gm.scoreTotal - before);
		}
	}

	@Test
	public void stageConfStoredRunAndReachedStage() {
		StageSettings.setting(app());
		assertEquals(30, StageSettings.maxStage);
		StageSettings.Stage fuji = StageSettings.loadStage(11);
		assertEquals("富士山", fuji.getName());
		assertEquals(4, fuji.getPuzzleSize());
		assertEquals(90, fuji.getLimitTime());
		assertEquals(2, fuji.getDifficulity());
		assertEquals("http://127.0.0.1:" + MapServer.PORT + "/map?user=YOUR_MAP_API_USER&layer=texture"
			+ "&lon=138.7274&lat=35.3606&level=5&width=300&height=300", fuji.getUrl());

		// Same argument order as in JobsTest; removePref ends resumability but the stored stage
		// still reads 4.
		StageSettings.saveStageNow(4, 3, 999, 2, 2);
		assertTrue(StageSettings.isResumable());
		assertEquals(3, StageSettings.loadPrefLife());
		assertEquals(999, StageSettings.loadPrefScore());
		StageSettings.removePref();
		assertFalse(StageSettings.isResumable());
		assertEquals(4, StageSettings.loadPrefStage());

		// The reached stage only grows: saving 3 after 5 keeps 5.
		StageSettings.saveReachStage(5);
		StageSettings.saveReachStage(3);
		assertEquals(5, StageSettings.loadReachStage());
	}

	/**
	 * Stores a run with the given score and returns the row id that writeDB reports.
	 */
	static long write(RankingDao dao, long score) throws Exception {
		Record r = new Record();
		r.setRecord("", score, new Date(), 1, 0);
		return dao.writeDB(r);
	}

	@Test
	public void rankingKeepsTheTopTenByScoreAndRanksTheNewRun() throws Exception {
		launch();
		Ranking.clear();
		RankingDao dao = new RankingDao(activity);
		// Scores 100 to 1100: the top ten run from 1100 down to 200, and a new 50 lies outside the
		// list, so nowRank returns -1.
		for (int s = 1; s <= 11; s++) write(dao, s * 100);
		List<Record> top = dao.makeRanking(10, null, null);
		assertEquals(10, top.size());
		assertEquals(1100, top.get(0).getScore());
		assertEquals(200, top.get(9).getScore());
		assertEquals(1, gm().nowRank(top.get(0).getRowId(), top));
		assertEquals(-1, gm().nowRank(write(dao, 50), dao.makeRanking(10, null, null)));

		// Writing a record that already has a row id updates that row and returns the same id.
		Record best = top.get(0);
		best.setScore(5000);
		assertEquals(best.getRowId(), dao.writeDB(best));
		assertEquals(5000, dao.makeRanking(1, null, null).get(0).getScore());

		// With 5000, 1000 down to 200, 100 and 50 stored, 10 points ranks outside the top ten,
		// while 650 places sixth behind 5000, 1000, 900, 800 and 700.
		gm().stageNow = 1;
		gm().scoreTotal = 10;
		gm().finishWithRanking(true);
		assertEquals("ランク外でした。", title());
		gm().scoreTotal = 650;
		gm().finishWithRanking(true);
		assertEquals("6位にランクイン！", title());
	}

	@Test
	public void rankingShowsReadAndWriteErrors() {
		launch();
		// Closing the shared database makes both the write and the later read fail; reopening in
		// finally restores it for the tests that follow.
		Ranking.db().close();
		try {
			gm().finishWithRanking(false);
			assertEquals("ランキング\n(パーソナルスコア)", title());
			assertTrue(dialogText().contains("ランキング書き込みエラー"));
			gm().showRanking();
			assertTrue(dialogText().contains("ランキング読み込みエラー"));
		} finally {
			Ranking.reopen();
		}
	}

	@Test
	public void failedDownloadCanEndTheApp() {
		launch();
		MapServer.stop();
		tap(R.id.start_menu_challenge);
		waitForTitle("読み込みエラー");
		// Declining the retry finishes the activity and clears the starting flag.
		click(BUTTON_NEGATIVE);
		assertTrue(activity.isFinishing());
		assertFalse(gm().starting);
	}

	@Test
	public void exitPastTheStartingStageGivesUp() {
		launch();
		playStageOne();
		// Moving stageNow past the starting stage makes exit a give-up that lists stage 1 as
		// cleared and drops the stored run.
		gm().stageNow = 2;
		StageSettings.saveStageNow(2, 5, 0, 0, 1);
		tap(view().exitButton);
		click(BUTTON_POSITIVE);
		assertEquals("途中終了", title());
		assertTrue(dialogText().contains("STAGE 1  「東京タワー」"));
		assertFalse(StageSettings.isResumable());
		click(BUTTON_POSITIVE);
		assertEquals("トップへ", dialog().getButton(BUTTON_POSITIVE).getText().toString());
	}
}
