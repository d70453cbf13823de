/*
 * Sets up the puzzle game's single activity. onCreate starts analytics, measures the display,
 * stores its short and long sides in static fields that the layout classes read, then builds and
 * starts the GameManager. The lifecycle callbacks forward pause and resume to the current
 * PlayingView's handler, and flush the tracker on pause and on destroy. The back key is routed to
 * the manager's exit prompt.
 */
package jp.co.belralor.android.app.puzzle;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

public class MainActivity extends Activity {

	GameManager manager;
	GoogleAnalyticsTracker tracker;
    
	@Override
    public void onCreate(Bundle savedInstanceState) {    
		// The tracker is a shared instance. It is started first so that every event sent in
		// onCreate has a running session.
		tracker = GoogleAnalyticsTracker.getInstance();
		tracker.start("UA-XXXXXXXX-X", this);
		tracker.trackPageView("/MainActivity");

		// If the startup cleanup fails, the error is only logged and startup continues.
		try{
		AnalyticsDB.deleteWhiteSpaceWhenStartUp(this);
		}catch(Exception e){
			Log.e("throw-",e.getMessage());
		}
		
	    super.onCreate(savedInstanceState);
	    // requestWindowFeature must run before any content view is set.
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	    DisplayMetrics displayMetrics = new DisplayMetrics(); 
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Using min and max makes windowWidth the short side in either orientation. For example, a
        // 800x480 landscape display gives width 480 and height 800.
        windowWidth = Math.min(displayMetrics.widthPixels,displayMetrics.heightPixels);
        windowHeight = Math.max(displayMetrics.widthPixels,displayMetrics.heightPixels);
	    Log.v("screenSize",windowWidth+","+windowHeight);
		buildAnalytics();
	    tracker.trackEvent("TEST_TIME", "TEST1", "0test1", 1);
	    StageSettings.setting(this);
	    manager = new GameManager(this);
	    
	    manager.startUp();
	}

public void OnOutOfMemoryError(){
}
	public void buildAnalytics(){

		tracker.trackEvent("Build", "VERSION.SDK", Build.VERSION.SDK, 1);
		tracker.trackEvent("Build", "VERSION.RELEASE", Build.VERSION.RELEASE, 1);
		tracker.trackEvent("Build", "PRODUCT", Build.PRODUCT, 1);
		tracker.trackEvent("Build", "MODEL", Build.MODEL, 1);
		tracker.trackEvent("Build", "USER", Build.USER, 1);
		tracker.trackEvent("Build", "MANUFACTURER", Build.MANUFACTURER, 1);
		tracker.trackEvent("Build", "DEVICE", Build.DEVICE, 1);
		tracker.trackEvent("Build", "BRAND", Build.BRAND, 1);

        // These placeholders are what gets reported if the package lookup throws
        // NameNotFoundException.
        String versionCode = "missing!";
        String versionName = "missing!";
        try
        {
                PackageInfo packageInfo = getPackageManager().
                          getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES);
                versionCode = packageInfo.versionCode+"";
                versionName = packageInfo.versionName;

        }catch(PackageManager.NameNotFoundException e) {}
		tracker.trackEvent("Version", "VersionCode",  versionCode, 1);
		tracker.trackEvent("Version", "VersionName",  versionName, 1);
	}
	
	/**
	 * These are static so that layouts can read the screen size without an activity reference.
	 * They are only meaningful after onCreate has run.
	 */
	static public int windowWidth;
	static public int windowHeight;
	
	
	@Override
    public void onPause() {
		super.onPause();
		tracker.dispatch();
		// Each link is null-checked because onPause can arrive before the manager has a playing
		// view or handler.
		if(manager!=null&&manager.getPlayingView()!=null&&manager.getPlayingView().handler!=null){
			manager.getPlayingView().handler.pause();
		}
	}
	@Override
    public void onResume() {
		super.onResume();
		if(manager!=null&&manager.getPlayingView()!=null&&manager.getPlayingView().handler!=null){
			// This does not resume while a pause or exit dialog is open, so the game stays paused
			// behind it.
			manager.getPlayingView().handler.resumeUnlessDialog();
		}
	}
    @Override
    public boolean onKeyDown(int keyCode,KeyEvent event) {
    switch(keyCode) {
    case KeyEvent.KEYCODE_BACK:
    	// super is never called for back, so the key cannot finish the activity directly. Only the
    	// manager's exit prompt can.
    	manager.askExit();
    	return false;

    }
    return super.onKeyDown(keyCode,event);
    }
    
	@Override
	public void onDestroy() {
		super.onDestroy();
	    tracker.trackEvent("Destroy", "DestroyAll", "true", 1);

		// Queued events, including the DestroyAll event just added, are sent before the tracker is
		// stopped.
		tracker.dispatch();

	    tracker.stop();
	    
	}
    
}
