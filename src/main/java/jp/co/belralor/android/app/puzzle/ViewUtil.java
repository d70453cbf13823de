/*
 * Provides static helpers for the game's screens: a shared loading dialog, a pressed-state touch
 * effect for image buttons, the start menu with its ad banner, opening a stage's location in an
 * external map app or a browser, and difficulty stars. The dialog lives in one static field, so
 * showProgress and hideProgress act on whichever dialog was created last.
 */
package jp.co.belralor.android.app.puzzle;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.List;

import net.nend.android.NendAdView;

public class ViewUtil{
	private ViewUtil(){}
	static final int START_MENU_BTN_IMG_WIDTH = 355;
	static final int START_MENU_BTN_IMG_HEIGHT = 74;
	private static ProgressDialog progressDialog;
	/**
	 * Maps a stage's zoomLevel, used as the index, to the zoom value sent in the geo URI, so
	 * zoomLevel must lie between 0 and 10.
	 */
	private static int[] newZooms = new int[]{0, 6, 7, 9, 10, 12, 13, 14, 16, 17, 18};

	static void makeProgress(Context context){
		progressDialog = new ProgressDialog(context);
		progressDialog.setMessage("Loading...");
		progressDialog.setCancelable(false);

		progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Consuming the back and search keys, together with setCancelable(false), keeps
				// the dialog open until hideProgress dismisses it.
				return (KeyEvent.KEYCODE_SEARCH == keyCode || KeyEvent.KEYCODE_BACK == keyCode);
			}
		});
	}
	/**
	 * Always builds a fresh dialog on the given context. A showing one is dismissed before being
	 * replaced.
	 */
	static void showProgress(Context context){
		if(progressDialog != null && progressDialog.isShowing()){
			progressDialog.dismiss();
		}
		progressDialog = null;
		makeProgress(context);
		progressDialog.show();
	}
	static void hideProgress(){
		if(progressDialog != null && progressDialog.isShowing()){
			progressDialog.dismiss();
		}
	}

	/**
	 * Dims an ImageView to alpha 100 while pressed and restores 255 on release. Returning false
	 * leaves the event to the view's own click handling.
	 */
	static View.OnTouchListener imageTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				((ImageView)v).setAlpha(100);
			}else if(event.getAction() == MotionEvent.ACTION_UP){
				((ImageView)v).setAlpha(255);
			}
			return false;
		}
	};

	static View makeStartMenuView(final GameManager gm){
		FrameLayout startMenuView = new FrameLayout(gm.activity);

		// Inflating with startMenuView as the root attaches the layout's views to it, so the
		// findViewById calls below find them.
		gm.activity.getLayoutInflater().inflate(R.layout.start_menu_layout, startMenuView);
		FrameLayout adLayout = ((FrameLayout)startMenuView.findViewById(R.id.start_menu_ad));
		adLayout.addView(makeAdView(gm.activity));

		int width = MainActivity.windowWidth*7/8;
		// Buttons take 7/8 of the window width, and their height keeps the 355:74 image ratio;
		// multiplying before dividing limits truncation. With a windowWidth of 480, the width is
		// 420 and the height is 74*480*7/355/8 = 87.
		int height = START_MENU_BTN_IMG_HEIGHT*MainActivity.windowWidth*7/START_MENU_BTN_IMG_WIDTH/8;
		int[] viewIdArray = new int[]{R.id.start_menu_challenge, R.id.start_menu_help,
			R.id.start_menu_ranking, R.id.start_menu_maplist};
		for(int viewId: viewIdArray){
			setViewSize(startMenuView.findViewById(viewId), width, height);
			startMenuView.findViewById(viewId).setOnClickListener(gm.startMenuButtonsClickListener);
			startMenuView.findViewById(viewId).setOnTouchListener(imageTouchListener);
		}

		return startMenuView;
	}

	/**
	 * 広告の設定
	 */
	static View makeAdView(Activity activity) {
		LinearLayout layout = new LinearLayout(activity);

		// The ad view is built on the application context and starts loading at once.
		NendAdView adView = new NendAdView(activity.getApplicationContext(), 0, "YOUR_NEND_API_KEY");
		adView.loadAd();

		layout.addView(adView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		layout.setGravity(Gravity.CENTER_HORIZONTAL);

		return layout;

	}

	public static void showBelralor(Activity activity, StageSettings.Stage stage){
		// Prefers the installed external map activity; without it, the stage location opens as a
		// web page in whatever app handles the link.
		if(checkBelralorMapsInstalled(activity)){
			try{
				Intent intent = new Intent(Intent.ACTION_VIEW);
				Uri data = Uri.parse(
						"geo:"+stage.lat+","+stage.lon+"?z="+newZooms[stage.zoomLevel]
								+ "&from=map_puzzle");
				intent.setData(data);
				// Launches the map in a separate task, so it does not stack on this game's task.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				intent.setClassName("jp.co.belralor.android.app.maps", "jp.co.belralor.android.app.maps.MainActivity");
				activity.startActivity(intent);
			}catch (Exception e) {
				e.printStackTrace();
			}
		}else{
			Uri uri = Uri.parse(
					"http://www.belralor.co.jp/smp/m/"+stage.lat+"_"+stage.lon+"_"+stage.zoomLevel+"/");
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			activity.startActivity(intent);
		}
	}

	private static boolean checkBelralorMapsInstalled(Context context){
		PackageManager pm =context.getPackageManager();
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setClassName("jp.co.belralor.android.app.maps", "jp.co.belralor.android.app.maps.MainActivity");
		// Resolving the explicit component shows whether that app is installed; a single match is
		// enough.
		List<ResolveInfo> appInfo = pm.queryIntentActivities(intent, 0);
		return appInfo != null && appInfo.size() != 0;
	}


	/**
	 * Fills the first difficulity places with ★ and the rest, up to GameManager.MAX_DIF, with ☆.
	 * With MAX_DIF 5 and difficulity 2, the result is ★★☆☆☆. Values above MAX_DIF give all filled
	 * stars; zero or less gives all empty ones.
	 */
	static String difStar(int difficulity){
		String difStar = "";
		for(int i=0;i<GameManager.MAX_DIF;i++){
			if(i<difficulity)difStar+="★";
			else difStar+="☆";
		}
		return difStar;
	}

	/**
	 * The view must already have layout params, as inflated views do; setting them again requests
	 * a new layout.
	 */
	static void setViewSize(View view, int width, int height){
		ViewGroup.LayoutParams params = view.getLayoutParams();
		params.width = width;
		params.height = height;
		view.setLayoutParams(params);
	}
}
