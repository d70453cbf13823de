/*
 * Loads stage definitions from a raw text resource of key:value lines and keeps game progress in a
 * private preferences file. setting must run first, because it stores the Context that every later
 * resource and preference call reads through the static field, and it reads the stage count from
 * the "Max" line. loadStage turns one "No<n>" line into a Stage. Stage.getUrl builds a map image
 * address, which getBitmapFromURL downloads. getStageList caches the Stage objects for stages 1 to
 * maxStage.
 */
package jp.co.belralor.android.app.puzzle;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class StageSettings {
	static final String PREF = "pref";
	private static final int CONF_FILE_ID = R.raw.stage_conf;
	
	/**
	 * Filled once by getStageList and reused afterwards; it is not rebuilt even if setting runs
	 * again with another stage count.
	 */
	static List<Stage> stageList;
	
	public static final int MAX_LIFE = 5;

	static Context context;

	static int maxStage;

	/**
	 * Groups stage numbers into three chapters of ten: 1-10, 11-20 and 21-30.
	 */
	enum Chapter {
		EASY("初級編", 1, 2, 3, 4, 5, 6, 7, 8, 9, 10),
		NORMAL("中級編", 11, 12, 13, 14, 15, 16, 17, 18, 19, 20),
		HARD("上級編", 21, 22, 23, 24, 25, 26, 27, 28, 29, 30);
		
		String name;
		int[] stageNums;
		
		Chapter(String name, int... stageNums){
			this.name = name;
			this.stageNums = stageNums;
		}
	}
	
	static void setting(Context context){
		StageSettings.context = context;
		// Throws NumberFormatException if the resource has no "Max" line, since readConf then
		// returns null.
		maxStage = Integer.parseInt(readConf("Max"));
	}
	
	/**
	 * Reopens and scans the whole resource on each call, comparing the text before the first colon
	 * with item exactly. The returned value is only the part between the first and second colon,
	 * with its spaces kept. Returns null when no line matches or reading fails.
	 */
	private static String readConf(String item){
		try {
			BufferedReader br = new BufferedReader(
				new InputStreamReader(context.getResources().openRawResource(CONF_FILE_ID)));
			String str;
			while((str = br.readLine()) != null){
				if(str.split(":")[0].equals(item)){
					br.close();
					return str.split(":")[1];
				}
			}
			br.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	public static Stage loadStage(int stageNumber){
		// The line for stage 3 is keyed "No3", and its value holds nine comma-separated fields.
		String str = readConf("No"+stageNumber);
		// Removing every space lets fields be written as "139.7, 35.6", but it also strips spaces
		// inside the stage name (field 7).
		String[] stageConf  = str.replaceAll(" ", "").split(",");
			
		// Field order is lon, lat, zoom level, layer constant name, map size, puzzle size, name,
		// time limit in seconds, difficulty. For example, "139.7,35.6,5,MOBILE,480,4,Park,60,2"
		// gives zoom 5, puzzle size 4 and a 60 second limit.
		return new Stage(
				stageNumber,
				Double.parseDouble(stageConf[0]), Double.parseDouble(stageConf[1]), Integer.parseInt(stageConf[2]), stageConf[3], Integer.parseInt(stageConf[4]),
				Integer.parseInt(stageConf[5]), stageConf[6], Integer.parseInt(stageConf[7]), Integer.parseInt(stageConf[8]));
	}

	public static class Stage{
		int stageNumber;
		double lon;
		double lat;
		int zoomLevel;
		MapLayer layer;
		int mapSize;
		int puzzleSize;
		String name;
		int limitTimeSec;
		int difficulity;
		
		public Stage(int stageNumber, double lon, double lat, int zoomLevel, String layerStr, int mapSize, int puzzleSize, String name, int limitTimeSec, int difficulity) {
			this.stageNumber = stageNumber;
			this.lon = lon;
			this.lat = lat;
			this.zoomLevel = zoomLevel;
			// valueOf throws IllegalArgumentException unless the text is exactly MOBILE or
			// TEXTURE.
			this.layer = MapLayer.valueOf(layerStr);
			this.mapSize = mapSize;
			this.puzzleSize = puzzleSize;
			this.name = name;
			this.limitTimeSec = limitTimeSec;
			this.difficulity = difficulity;
		}

		/**
		 * Each layer holds the string resource id of the value that replaces the $LYR placeholder.
		 */
		private enum MapLayer{
			MOBILE(R.string.map_url_layer_mobile),TEXTURE(R.string.map_url_layer_texture);
			public int strId;
			MapLayer(int strId){
				this.strId = strId;
			}
		}
		
		/**
		 * Fills the map_url template by plain text substitution of the user, layer, longitude,
		 * latitude, zoom and size placeholders. It reads the static context, so setting must have
		 * run.
		 */
		public String getUrl(){
			Resources r = context.getResources();
			
			String url = r.getString(R.string.map_url);
	        return url
	        	.replace("$USR", r.getString(R.string.map_url_user))
	        	.replace("$LYR", r.getString(layer.strId))
	        	.replace("$LON", String.valueOf(lon)).replace("$LAT", String.valueOf(lat))
	        	.replace("$LEV", String.valueOf(zoomLevel))
	        	.replace("$SIZ", String.valueOf(mapSize))
	        	.replace("$SIZ", String.valueOf(mapSize));
		}

		public int getPuzzleSize() {
			return puzzleSize;
		}

		public int getStageNumber() {
			return stageNumber;
		}
		
		public String getName() {
			return name;
		}

		public int getLimitTime() {
			return limitTimeSec;
		}

		public int getDifficulity() {
			return difficulity;
		}
	}
	
	/**
	 * Blocks the calling thread for the whole connect and download, with a 40 second connect
	 * timeout. Returns null when connecting or reading fails, or when BitmapFactory cannot decode
	 * the data.
	 */
	public static Bitmap getBitmapFromURL(String src) {
		Bitmap bmp = null;
        try {
            URL url = new URL(src);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.setConnectTimeout(40000);
            connection.connect();
            InputStream input = connection.getInputStream();
            bmp = BitmapFactory.decodeStream(input);
            input.close();
            connection.disconnect();
        } catch (IOException e) {
            e.printStackTrace();
        }catch(Exception e){
        	Log.w("ChizuPuzzle","err",e);
        }
        return bmp;
	}
	
	static void saveStageContinue(int num){
		SharedPreferences pref = context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt("stageContinue", num);
		// commit writes synchronously, so the value is stored when the method returns.
		editor.commit();
	}
	
	static int loadStageContinue(){
		return context.getSharedPreferences(PREF, Context.MODE_PRIVATE).getInt("stageContinue", 1);
	}

	/**
	 * Saves a snapshot of the run in progress and marks it resumable; each field is read back by
	 * the matching loadPref method below.
	 */
	static void saveStageNow(int stage, int life, long score, int retryCount, int startingStage){
		SharedPreferences pref = context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean("resumable", true);
		editor.putInt("stage", stage);
		editor.putInt("life", life);
		editor.putLong("score", score);
		editor.putInt("retryCount", retryCount);
		editor.putInt("startingStage", startingStage);
		editor.commit();
	}
	
	static boolean isResumable(){
		return context.getSharedPreferences(PREF, Context.MODE_PRIVATE).getBoolean("resumable", false);
	}
	
	/**
	 * Clears only the resumable flag. The stage, life, score and other keys stay stored, so the
	 * load methods keep returning the last snapshot.
	 */
	public static void removePref(){
		SharedPreferences pref = context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean("resumable", false);
		editor.commit();
	}
	
	public static int loadPrefStage(){
		return context.getSharedPreferences(PREF, Context.MODE_PRIVATE).getInt("stage", 1);
	}
	
	public static int loadPrefLife(){
		// With no saved value, a run starts at full life, MAX_LIFE.
		return context.getSharedPreferences(PREF, Context.MODE_PRIVATE).getInt("life", MAX_LIFE);
	}
	
	public static int loadPrefRetryCount(){
		return context.getSharedPreferences(PREF, Context.MODE_PRIVATE).getInt("retryCount", 0);
	}
	
	public static long loadPrefScore(){
		return context.getSharedPreferences(PREF, Context.MODE_PRIVATE).getLong("score", 0);
	}

	public static int loadPrefStartingStage(){
		return context.getSharedPreferences(PREF, Context.MODE_PRIVATE).getInt("startingStage", 1);
	}
	
	/**
	 * Keeps the highest stage reached: a lower or equal number leaves the stored value unchanged,
	 * so with 7 stored, stageNum 5 writes nothing.
	 */
	static void saveReachStage(int stageNum){
		if(loadReachStage() < stageNum){
			SharedPreferences pref = context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = pref.edit();
			editor.putInt("playedMaxStage", stageNum);
			editor.commit();
		}
	}
	
	static int loadReachStage(){
		return context.getSharedPreferences(PREF, Context.MODE_PRIVATE).getInt("playedMaxStage", 1);
	}

	/**
	 * Builds the list lazily by loading stages 1 through maxStage, so setting must have run first.
	 * Later calls return the same cached list.
	 */
	static List<Stage> getStageList(){
		if(stageList == null){
			stageList = new ArrayList<Stage>();
			for(int i = 1; i <= maxStage; i ++){
				stageList.add(loadStage(i));
			}
			return stageList;
		}else{
			return stageList;
		}
	}

}
