/*
 * Launches the game, draws the window's root view into an ARGB bitmap of the same size and writes
 * it as a PNG under target, then prints the visible view tree. print walks depth-first and skips
 * any view that is not VISIBLE, along with its children; each line gives the class, the resource
 * name or raw id, any text and the laid-out size.
 */
package jp.co.belralor.android.app.puzzle;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: starts MainActivity under Robolectric with the stand-in map server,
 * lets the splash end, saves a picture of the window and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartGame {
	@Test
	public void start() throws Exception {
		View root = Play.launch().getWindow().getDecorView();
		Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		File file = new File("target/start-screen.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen " + root.getWidth() + "x" + root.getHeight() + " saved to " + file.getAbsolutePath());
		print(root, "");
	}

	static void print(View v, String indent) {
		if (v.getVisibility() != View.VISIBLE) return;
		String line = indent + v.getClass().getSimpleName();
		if (v.getId() != View.NO_ID) {
			try {
				line += " #" + v.getResources().getResourceEntryName(v.getId());
			} catch (Resources.NotFoundException e) {
				// An id with no resource entry is printed as its number.
				line += " #" + v.getId();
			}
		}
		if (v instanceof TextView) line += " \"" + ((TextView) v).getText() + "\"";
		System.out.println(line + " " + v.getWidth() + "x" + v.getHeight());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i), indent + "  ");
	}
}
