/*
 * Shows the puzzle as a square grid of image tiles and turns touches on them into handler calls.
 * initField must run first: it sets the grid size and tile size and cuts the image into tiles,
 * each keeping its home row and column (partI, partJ) while its on-screen cell is set separately.
 * While the handler reports playing, touches are passed on as that home position plus raw screen
 * coordinates. The handler answers by calling doDrag, doAnimationTo or getPositionFromLocation.
 * When a move animation ends after the handler marks the puzzle completed, the clear sequence is
 * started once per init.
 */
package jp.co.belralor.android.app.puzzle;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;

import jp.co.belralor.android.app.puzzle.core.IntPair;

/**
 * ゲーム動作中に表示されるパズル部分のクラス.
 */
public class PuzzleField extends AbsoluteLayout implements View.OnTouchListener,
		Animation.AnimationListener {

	/** パズル分割サイズ */
	private int puzzleSize;
	/** タイルサイズ */
	private int tileSize;
	/** スクリーンサイズ */
	final int screenSize;

	/** 画像 */
	private Bitmap image;
	/** タイルリスト */
	private TileView[][] tiles;

	/** パズルイベントハンドラ */
	private PlayingHandler handler;

	/** ANIMATION_TIME msec移動アニメーション. */
	private static final int ANIMATION_TIME = 300;

	public PuzzleField(Context context, int windowWidth) {
		super(context);

		// The same value is used as width and height, so the field is a square as wide as the
		// window.
		screenSize = windowWidth;
	}

	/**
	 * パズルを初期化する.
	 */
	public void initField(int pzlSize, Bitmap img, PlayingHandler h) {
		puzzleSize = pzlSize;
		// Integer division; e.g. 480 / 4 gives 120 px tiles. Any leftover pixels stay empty, and
		// pzlSize must be positive.
		tileSize = screenSize / puzzleSize;
		handler = h;
		image = img;

		// Indexed [row][column], matching partI and partJ of each tile.
		tiles = new TileView[puzzleSize][puzzleSize];
		for (int i = 0; i < puzzleSize; i++) {
			for (int j = 0; j < puzzleSize; j++) {
				tiles[i][j] = new TileView(getContext(), i, j);
				addView(tiles[i][j]);
				// Each tile starts in its own home cell, i.e. the solved arrangement.
				setTileLocation(tiles[i][j], i, j);
				tiles[i][j].setOnTouchListener(this);
			}
		}

		// Re-arms the one-shot clear trigger for the new field.
		init();
	}
	
	public void destroyField(){
		// Before any initField call puzzleSize is 0, so the loops do nothing. Only the views are
		// removed; the tiles array keeps its references.
		for (int i = 0; i < puzzleSize; i++) {
			for (int j = 0; j < puzzleSize; j++) {
				try{
					removeView(tiles[i][j]);
				}catch(NullPointerException e){}
			}
		}	
	}
	
	public Bitmap getMapImage(){
		return image;
	}

	/**
	 * タイルの表示状態を設定する.
	 */
	public void setTileVisibility(int i, int j, int visibility) {
		tiles[i][j].setVisibility(visibility);
	}

	/**
	 * タイルを指定位置に配置する.
	 * 
	 * @param tileI
	 *            tiles上のI
	 * @param tileJ
	 *            tiles上のJ
	 * @param partI
	 *            結果的に置かれるI
	 * @param partJ
	 *            結果的に置かれるJ
	 */
	public void setTileLocation(int tileI, int tileJ, int partI, int partJ) {
		// tileI/tileJ pick the tile by its home position; partI/partJ give the cell it is moved
		// to.
		TileView t = tiles[tileI][tileJ];
		setTileLocation(t, partI, partJ);
	}

	/**
	 * タイルを配置する.
	 * 
	 * @param t
	 *            対象のタイル
	 * @param partI
	 *            結果的に置かれるI
	 * @param partJ
	 *            結果的に置かれるJ
	 */
	private void setTileLocation(TileView t, int partI, int partJ) {
		// Column gives x and row gives y; e.g. tileSize 120, partI 1, partJ 2 gives left 240, top
		// 120.
		int left = tileSize * partJ;
		int top = tileSize * partI;
		// Restores full opacity, undoing the 180 set while dragging.
		t.setAlpha(255);
		t.setLayoutParams(new AbsoluteLayout.LayoutParams(tileSize, tileSize,
				left, top));
	}

	/**
	 * 初期化.
	 */
	void init() {
		clearEventDone = false;
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		boolean ans = false;
		// Touches are consumed only during play and only on tiles; otherwise false is returned and
		// the touch is not handled here.
		if (handler.playing && view instanceof TileView) {
			TileView pv = (TileView) view;
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				// Raises the touched tile so it draws over the others while dragged.
				pv.bringToFront();
				handler.actionDown(pv.getPartI(), pv.getPartJ());
			} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
				// Raw screen coordinates are sent because doDrag and getPositionFromLocation
				// subtract the field's own screen position.
				handler.actionMove(pv.getPartI(), pv.getPartJ(), (int) event
						.getRawX(), (int) event.getRawY());
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				pv.setAlpha(255);
				handler.actionUp(pv.getPartI(), pv.getPartJ(), (int) event
						.getRawX(), (int) event.getRawY());
			} else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
				pv.setAlpha(255);
				handler.actionCancel(pv.getPartI(), pv.getPartJ());
			}
			// Returning true for ACTION_DOWN is what makes Android deliver the following move and
			// up events of the gesture here.
			ans = true;
		}
		return ans;
	}

	/**
	 * 一定距離を移動するアニメーションを開始する.
	 */
	public void doAnimationTo(int tI, int tJ, int i, int j) {
		TileView t = tiles[tI][tJ];
		// The moving tile is raised so it slides over the others.
		t.bringToFront();
		// Starts at the offset of the old position from the target and slides to 0. E.g. getLeft
		// 240, tileSize 120, j 0: from x 240 to 0. This works because the layout is moved to the
		// target right after the animation starts.
		TranslateAnimation a = new TranslateAnimation(t.getLeft() - tileSize * j, 0,
				t.getTop() - tileSize * i, 0);
		a.setDuration(ANIMATION_TIME);
		// Each move's end goes to onAnimationEnd, which checks for completion.
		a.setAnimationListener(this);
		t.startAnimation(a);

		setTileLocation(t, i, j);
	}

	/**
	 * ドラッグ直後のタイル移動処理を行う.
	 * 
	 * @param tI
	 *            対象タイルI
	 * @param tJ
	 *            対象タイルJ
	 * @param wx
	 *            移動先X 絶対座標
	 * @param wy
	 *            移動先Y 絶対座標
	 */
	public void doDrag(int tI, int tJ, int wx, int wy) {
		TileView t = tiles[tI][tJ];
		final int[] xy = new int[2];
		// The field's top-left on screen; subtracting it turns raw coordinates into field
		// coordinates.
		getLocationOnScreen(xy);
		int newLeft = wx - xy[0];
		int newTop = wy - xy[1];
		// The finger point is clamped to 0..screenSize on each axis, so a tile can stick out at
		// most half a tile past the field.
		if (newLeft < 0) {
			newLeft = 0;
		} else if (newLeft > screenSize) {
			newLeft = screenSize;
		}
		if (newTop < 0) {
			newTop = 0;
		} else if (newTop > screenSize) {
			newTop = screenSize;
		}

		// Half-transparent while dragged; setTileLocation or ACTION_UP/CANCEL set it back to 255.
		t.setAlpha(180);
		// Centres the tile on the finger; e.g. a point at 300 with 120 px tiles gives left 240.
		t.setLayoutParams(new AbsoluteLayout.LayoutParams(tileSize, tileSize,
				newLeft - tileSize / 2, newTop - tileSize / 2));
	}

	/**
	 * CoverView等をPlayingViewに加える時などに使う
	 * 
	 * @param v
	 * @param perSize
	 */
	public void addViewToFieldCenter(View v, int perSize) {
		// perSize is a percentage of the field width; e.g. 480 at 50 gives a 240 px square placed
		// at 120,120.
		int size = screenSize * perSize / 100;
		int pos = (screenSize - size) / 2;
		addView(v, new AbsoluteLayout.LayoutParams(size, size, pos, pos));
	}

	/**
	 * 絶対座標からタイル位置を求める. 範囲外はフィールド端に丸める.
	 * 
	 * @param wx
	 *            絶対座標X
	 * @param wy
	 *            絶対座標Y
	 */
	IntPair getPositionFromLocation(int wx, int wy) {
		final int[] xy = new int[2];
		getLocationOnScreen(xy);
		// Integer division picks the row; e.g. 250 px below the field top with 120 px tiles gives
		// row 2. Java division truncates toward zero, so points up to one tile above or left also
		// give 0 before the clamp.
		int i = (wy - xy[1]) / tileSize;
		if (i < 0) {
			i = 0;
		} else if (i >= puzzleSize) {
			i = puzzleSize - 1;
		}
		int j = (wx - xy[0]) / tileSize;
		if (j < 0) {
			j = 0;
		} else if (j >= puzzleSize) {
			j = puzzleSize - 1;
		}
		// Row first, then column, the same order as tiles[i][j].
		return new IntPair(i, j);
	}

	/* タイル領域 */
	private class TileView extends ImageView {
		private final int partI, partJ;
		private final Bitmap bmpPart;

		TileView(Context context, int i, int j) {
			super(context);
			partI = i;
			partJ = j;
			// Cut size comes from the image's shorter side, so only the top-left square is used.
			// E.g. a 600x400 image split 4 ways gives 100 px parts, and tile (1,2) is cut from x
			// 200, y 100.
			int partSize = Math.min(image.getWidth(), image.getHeight())
					/ puzzleSize;
			bmpPart = Bitmap.createBitmap(image, partSize * j, partSize * i,
					partSize, partSize);
			showFrame();
		}

		/**
		 * I. パズルI.
		 */
		public int getPartI() {
			return partI;
		}

		/**
		 * J. パズルJ.
		 */
		public int getPartJ() {
			return partJ;
		}

		/*
		 * タイルに枠を表示する.
		 */
		void showFrame() {
			// Walks the top and bottom rows, then the left and right columns. Corner pixels are
			// visited twice and so are darkened twice.
			for (int x = 0; x < bmpPart.getWidth(); x++) {
				darken(bmpPart, x, 0);
				darken(bmpPart, x, bmpPart.getHeight() - 1);
			}
			for (int y = 0; y < bmpPart.getHeight(); y++) {
				darken(bmpPart, 0, y);
				darken(bmpPart, bmpPart.getWidth() - 1, y);
			}
			setImageBitmap(bmpPart);
		}

		private void darken(Bitmap c, int x, int y) {
			c.setPixel(x, y, darkerColor(c.getPixel(x, y)));
		}

		private int darkerColor(int srcColor) {
			int r = Color.red(srcColor);
			int g = Color.green(srcColor);
			int b = Color.blue(srcColor);
			// Each channel is scaled to 7/8 with integer division, e.g. 200 becomes 175. Color.rgb
			// makes the result fully opaque whatever the source alpha was.
			return Color.rgb(r * 7 / 8, g * 7 / 8, b * 7 / 8);
		}
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		// Called after every tile move animation. The flag lets only the first end after
		// completion start the clear sequence.
		if (handler.completed) {
			if (!clearEventDone) {
				clearEventDone = true;
				handler.doClearAnimation();
			}
		}
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}

	/* パズル完成ダイアログの表示済みかどうか */
	boolean clearEventDone = false;

	/** クリアアニメーション定義 */
	AnimationSet clearAnimation;

	/** クリア画像 */
	ImageView clearImage;

	/**
	 * クリア時の全アニメーションを表示する
	 */
	public void doClearAnimation() {
		// Shows the completion cover and then sends the end of its animation back to
		// onAnimationEnd. There clearEventDone is already true, so the clear sequence does not
		// start again.
		handler.view.complete();
		handler.view.coverView.completeAnimation.setAnimationListener(this);
	}
	
	/**
	 * クリアダイアログ表示
	 */
	public void showClearDialog(){
	}
}
