package jp.co.belralor.android.app.puzzle;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import android.database.sqlite.SQLiteDatabase;

import jp.co.belralor.android.app.puzzle.core.Block;
import jp.co.belralor.android.app.puzzle.rankdb.RankingDao;
import mapserver.MapServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Drives the game under Robolectric the way a player does, with the stand-in map server up. */
class Play {
	static ActivityController<MainActivity> controller;
	static MainActivity activity;

	static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Builds MainActivity; the splash is still showing. */
	static MainActivity start() {
		try {
			MapServer.start();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		return activity;
	}

	/** Builds MainActivity and lets the splash end, leaving the start menu. */
	static MainActivity launch() {
		start();
		idle(3000);
		return activity;
	}

	static GameManager gm() {
		return activity.manager;
	}

	static PlayingView view() {
		return gm().getPlayingView();
	}

	static PlayingHandler handler() {
		return view().handler;
	}

	static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Idles the main looper while background work (a picture download) runs, until cond holds. */
	static void waitFor(BooleanSupplier cond) {
		for (int i = 0; i < 1000 && !cond.getAsBoolean(); i++) {
			idle(10);
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
		assertTrue(cond.getAsBoolean());
	}

	static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static String title() {
		return dialog() == null ? null : String.valueOf(shadowOf(dialog()).getTitle());
	}

	static void waitForTitle(String title) {
		waitFor(() -> title.equals(title()));
	}

	static void click(int which) {
		dialog().getButton(which).performClick();
		idle(100);
	}

	static void tap(View v) {
		v.performClick();
		idle(100);
	}

	static void tap(int id) {
		tap(activity.findViewById(id));
	}

	/** Every text under v, joined by '|'. */
	static String texts(View v) {
		StringBuilder sb = new StringBuilder();
		if (v instanceof TextView) sb.append(((TextView) v).getText()).append('|');
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				sb.append(texts(((ViewGroup) v).getChildAt(i)));
		return sb.toString();
	}

	static String dialogText() {
		return texts(dialog().getWindow().getDecorView());
	}

	/** From the start menu into play on stage 1: challenge, START, SKIP. */
	static void playStageOne() {
		tap(R.id.start_menu_challenge);
		waitForTitle("STAGE 1");
		click(AlertDialog.BUTTON_POSITIVE);
		tap(view().skipButton);
	}

	static int tileSize() {
		return view().puzzleField.screenSize / handler().puzzleSize;
	}

	/** The tile view that stands on cell (i, j) now. */
	static View tileAt(int i, int j) {
		PuzzleField field = view().puzzleField;
		for (int k = 0; k < field.getChildCount(); k++) {
			AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams) field.getChildAt(k).getLayoutParams();
			if (lp.x == tileSize() * j && lp.y == tileSize() * i) return field.getChildAt(k);
		}
		throw new AssertionError("no tile on " + i + "," + j);
	}

	/** Touches the tile that stands on cell from and lifts the finger over cell to. */
	static void drag(int fromI, int fromJ, int toI, int toJ) {
		View tile = tileAt(fromI, fromJ);
		int[] xy = new int[2];
		view().puzzleField.getLocationOnScreen(xy);
		float x = xy[0] + tileSize() * toJ + tileSize() / 2f, y = xy[1] + tileSize() * toI + tileSize() / 2f;
		long now = SystemClock.uptimeMillis();
		tile.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		tile.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
	}

	/** Drags each tile onto its home cell; returns the number of drags. */
	static int solve() {
		int drags = 0;
		for (int i = 0; i < handler().puzzleSize; i++)
			for (int j = 0; j < handler().puzzleSize; j++) {
				Block b = handler().pm.getBlockFromID(i, j);
				if (b.getPositionI() != i || b.getPositionJ() != j) {
					drag(b.getPositionI(), b.getPositionJ(), i, j);
					drags++;
				}
			}
		return drags;
	}

	/** How many image views under v show a picture. */
	static int pictures(View v) {
		int n = v instanceof ImageView && ((ImageView) v).getDrawable() != null ? 1 : 0;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				n += pictures(((ViewGroup) v).getChildAt(i));
		return n;
	}

	/** The ranking table, which lives as long as the sandbox. */
	static class Ranking extends RankingDao {
		private Ranking() {
			super(null);
		}

		static SQLiteDatabase db() {
			return db;
		}

		static void reopen() {
			db = null;
			initDB(app());
		}

		static void clear() {
			db.delete("rnktbl", null, null);
		}
	}
}
