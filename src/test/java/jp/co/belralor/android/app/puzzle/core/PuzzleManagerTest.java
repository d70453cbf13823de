/*
 * Checks PuzzleManager's board operations on a 4x4 board whose blank is the block with id (3, 3):
 * swapping, moving into the blank, sliding a run, rolling a row or column, and shuffling.
 * assertConsistent holds the shared invariant that each cell holds one block, no id appears twice,
 * and each block's stored position matches the cell it is found in.
 */
package jp.co.belralor.android.app.puzzle.core;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;

import org.junit.Test;

/** The board rules of PuzzleManager. */
public class PuzzleManagerTest {

	static String at(PuzzleManager pm, int i, int j) {
		return pm.getBlockFromPosition(i, j).toString();
	}

	/** Every cell holds exactly one block, and that block says it stands there. */
	static void assertConsistent(PuzzleManager pm) {
		boolean[] seen = new boolean[pm.height * pm.width];
		for (int i = 0; i < pm.height; i++)
			for (int j = 0; j < pm.width; j++) {
				Block b = pm.getBlockFromPosition(i, j);
				assertEquals(i, b.getPositionI());
				assertEquals(j, b.getPositionJ());
				// Ids map to 0..15 in row-major order, so a repeated id trips seen.
				int id = b.getId().getI() * pm.width + b.getId().getJ();
				assertFalse(seen[id]);
				seen[id] = true;
			}
	}

	@Test
	public void mainPrintsTheScriptedGame() {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try {
			PuzzleManager.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		// Each printed board is followed by true or false and sometimes a dashed line; splitting
		// on these gives 16 boards, each with four row breaks and one BLANK.
		String[] states = buf.toString().split("(true|false)\\s*(-------\\s*)?");
		assertEquals(16, states.length);
		for (String state : states) {
			assertEquals(4, state.split("<br>").length - 1);
			assertEquals(1, state.split("BLANK", -1).length - 1);
		}
		assertTrue(states[0].startsWith(" | ( 0, 0 ) | ( 0, 1 ) | ( 0, 2 ) | ( 0, 3 ) | <br>"));
	}

	@Test
	public void exchangeMoveAndExchangingSwapOnlyWhatTheyShould() {
		PuzzleManager pm = new PuzzleManager(4, 4, 3, 3);
		assertTrue(pm.completed());
		// exchange swaps any two cells, not only neighbours.
		pm.exchange(0, 0, 2, 1);
		assertEquals("( 2, 1 )", at(pm, 0, 0));
		assertEquals("( 0, 0 )", at(pm, 2, 1));
		assertFalse(pm.completed());
		pm.exchange(2, 1, 0, 0);
		assertTrue(pm.completed());

		Block blank = pm.getBlockFromID(3, 3);
		// Block (2, 2) is diagonal to the blank, so move leaves the board as it is; (2, 3) sits
		// above the blank and swaps with it.
		pm.move(2, 2);
		assertFalse(pm.isNextTo(pm.getBlockFromID(2, 2), blank));
		assertTrue(pm.completed());
		pm.move(2, 3);
		assertEquals("BLANK", at(pm, 2, 3));
		assertEquals("( 2, 3 )", at(pm, 3, 3));

		// exchanging works in pairs of calls: the first only remembers a block, and the second
		// swaps it with the remembered one and clears the memory.
		pm.exchanging(pm.getBlockFromID(0, 0));
		assertEquals("( 0, 0 )", at(pm, 0, 0));
		pm.exchanging(pm.getBlockFromID(0, 1));
		assertEquals("( 0, 1 )", at(pm, 0, 0));
		assertNull(pm.exchangingPrevBlock);
		assertConsistent(pm);
	}

	@Test
	public void moveSomeSlidesTheRunTowardTheBlank() {
		PuzzleManager pm = new PuzzleManager(4, 4, 3, 3);
		// The blank at (3, 3) shares row 3 with (3, 0), so the three tiles between them each shift
		// one step toward it and are listed nearest the blank first. A block sharing neither row
		// nor column with the blank moves nothing.
		ArrayList<Block> moved = pm.moveSome(pm.getBlockFromID(3, 0));
		assertEquals("[( 3, 2 ), ( 3, 1 ), ( 3, 0 )]", moved.toString());
		assertEquals("BLANK", at(pm, 3, 0));
		assertEquals("( 3, 0 )", at(pm, 3, 1));
		assertEquals("( 3, 2 )", at(pm, 3, 3));

		moved = pm.moveSome(pm.getBlockFromID(1, 0));
		assertEquals("[( 2, 0 ), ( 1, 0 )]", moved.toString());
		assertEquals("BLANK", at(pm, 1, 0));
		assertEquals("( 1, 0 )", at(pm, 2, 0));

		assertTrue(pm.moveSome(pm.getBlockFromID(0, 3)).isEmpty());
		assertConsistent(pm);
	}

	@Test
	public void rollingShiftsARowOrColumnRound() {
		PuzzleManager pm = new PuzzleManager(4, 4, 3, 3);
		// Rolling shifts a whole column or row round by the count, wrapping the end block; a roll
		// of 4 on a 4-wide row is a full turn.
		pm.rolling(pm.getBlockFromID(0, 1), PuzzleManager.ROLLING_UP, 1);
		assertEquals("( 1, 1 )", at(pm, 0, 1));
		assertEquals("( 0, 1 )", at(pm, 3, 1));
		pm.rolling(pm.getBlockFromID(0, 1), PuzzleManager.ROLLING_DOWN, 1);
		assertTrue(pm.completed());

		pm.rolling(pm.getBlockFromID(2, 0), PuzzleManager.ROLLING_LEFT, 1);
		assertEquals("( 2, 3 )", at(pm, 2, 0));
		assertEquals("( 2, 0 )", at(pm, 2, 1));
		pm.rolling(pm.getBlockFromID(2, 0), PuzzleManager.ROLLING_RIGHT, 1);
		assertTrue(pm.completed());
		pm.rolling(pm.getBlockFromID(2, 0), PuzzleManager.ROLLING_RIGHT, 4);
		assertTrue(pm.completed());
	}

	@Test
	public void shufflesKeepEveryTileOnce() {
		// Each ring count from 1 to 15 must leave the board whole but unsolved; shuffle(20) must
		// keep the blank in its home corner.
		for (int rings = 1; rings < 16; rings++) {
			PuzzleManager pm = new PuzzleManager(4, 4, 3, 3);
			pm.ringShuffle(rings);
			assertConsistent(pm);
			assertFalse(pm.completed());
		}
		PuzzleManager pm = new PuzzleManager(4, 4, 3, 3);
		pm.shuffle(20);
		assertConsistent(pm);
		assertEquals("BLANK", at(pm, 3, 3));
	}
}
