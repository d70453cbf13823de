/*
 * Builds the stage list screen: an inflated layout with an ad, a back button to the start menu and
 * a row for every stage from StageSettings. showItem fills each row, showing a reached stage with
 * its thumbnail and name and an unreached one greyed out. Tapping a reached row opens a dialog
 * that reuses showItem for that stage and offers to play it again through GameManager or to show
 * it through ViewUtil.
 */
package jp.co.belralor.android.app.puzzle;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;

import jp.co.belralor.android.app.puzzle.StageSettings.Stage;

public class ClearedMapsView extends FrameLayout{

	GameManager manager;
	Context context;
	public ClearedMapsView(GameManager manager){
		super(manager.activity);
		this.manager=manager;
		this.context=manager.activity;
		
		LayoutInflater.from(context).inflate(R.layout.cleared_list_view, this);

       // 広告
		FrameLayout ad = (FrameLayout) this.findViewById(R.id.cleared_list_ad);
		View ad_view=ViewUtil.makeAdView(manager.activity);
        ad.addView(ad_view); 

		// ボタンの設定
		View btn=findViewById(R.id.cleared_list_backbutton);
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				ClearedMapsView.this.manager.goStartMenu();
			}
		});

		// リストビュー作成
		ListView lv=(ListView)findViewById(R.id.cleared_list_listview);
		lv.setAdapter(new MyAdapter(context, StageSettings.getStageList()));				
		lv.setScrollingCacheEnabled(true);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1,int position, long arg3) {
				// The stage is fetched again from getStageList by position, so that list must keep
				// the order the adapter was given. Only stages numbered at or below loadReachStage
				// react, so taps on unreached rows do nothing.
				Stage stage=StageSettings.getStageList().get(position);
				if(stage.getStageNumber()<=StageSettings.loadReachStage())
					showSelectItemDialog(stage);
			}
		});
	}
	
	private class MyAdapter extends ArrayAdapter<Stage>{
		LayoutInflater inflater;
		List<Stage> list;
		public MyAdapter(Context context, List<Stage> list) {
			super(context, R.layout.cleard_list_item, list);
			this.list=list;
			this.inflater=LayoutInflater.from(context);
		}
	
		/**
		 * Rows are recycled through convertView, so showItem has to set every text, color, image
		 * and visibility each time, or values from an earlier stage would stay on the row.
		 */
		public View getView(int position, View convertView, ViewGroup parent){
			View v = convertView;
			if (v==null) v=inflater.inflate(R.layout.cleard_list_item, null);
			
			Stage stage=list.get(position);
			showItem(v, stage);
			return v;
		}
	}
	
	private void showSelectItemDialog(final Stage stage){
		FrameLayout layout=new FrameLayout(context);
		LayoutInflater.from(context).inflate(R.layout.map_link_dialog, layout);
		final AlertDialog dialog=new AlertDialog.Builder(context)
			.setView(layout)
			.setNegativeButton("閉じる",null)
			.create();
		dialog.show();
		
		showItem(layout, stage);
		
		layout.findViewById(R.id.maplist_retry).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Starts the chosen stage and closes the dialog; the show-map button below leaves
				// the dialog open.
				manager.continueGame(stage.getStageNumber());
				dialog.dismiss();
			}
		});
		layout.findViewById(R.id.maplist_showmap).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ViewUtil.showBelralor(manager.activity, stage);
			}
		});
	}

	/**
	 * The view must contain the four ids of the list item layout, and the dialog layout passed in
	 * here must have them too. Both branches keep the image visible and hide the progress bar.
	 * They differ in the second line of text, white or dark grey colors, and the image.
	 */
	static void showItem(View view, Stage stage){
    	ImageView image = (ImageView)view.findViewById(R.id.cleared_list_item_image);
    	ProgressBar progress=(ProgressBar)view.findViewById(R.id.cleared_list_progress);
    	TextView text1=(TextView)view.findViewById(R.id.cleared_list_item_text1);
    	TextView text2=(TextView)view.findViewById(R.id.cleared_list_item_text2);
    	Log.d("url", stage.getUrl());
    	if(stage.getStageNumber()<=StageSettings.loadReachStage()){
    		text1.setText("Stage"+stage.getStageNumber()+"    "+ViewUtil.difStar(stage.getDifficulity()));
    		text2.setText(stage.getName());
    		text1.setTextColor(Color.WHITE);
    		text2.setTextColor(Color.WHITE);
    		image.setImageDrawable(getStageThumbnail(view.getContext(), stage));
    		image.setVisibility(View.VISIBLE);
    		progress.setVisibility(View.GONE);
    	}else{
    		text1.setText("Stage"+stage.getStageNumber()+"    "+ViewUtil.difStar(stage.getDifficulity()));
    		text2.setText("?????????(未到達)");
    		text1.setTextColor(Color.DKGRAY);
    		text2.setTextColor(Color.DKGRAY);
    		image.setVisibility(View.VISIBLE);
    		// Clearing the bitmap and painting the background dark grey replaces any thumbnail
    		// left on a recycled row.
    		image.setImageBitmap(null);
    		image.setBackgroundColor(Color.DKGRAY);
    		progress.setVisibility(View.GONE);
    	}
    }

	/**
	 * Looks up a drawable named stage plus the number, e.g. stage 3 gives stage3. getIdentifier
	 * returns 0 when no such drawable exists, and getDrawable(0) then throws, so the catch falls
	 * back to a system icon.
	 */
	private static Drawable getStageThumbnail(Context context,Stage stage){
		Drawable thumbnail;
		try{
			String stage_id="stage"+stage.getStageNumber();
			int res_id=context.getResources().getIdentifier(stage_id, "drawable", context.getPackageName());
			thumbnail=context.getResources().getDrawable(res_id);
		}catch(Exception ex){
			thumbnail=context.getResources().getDrawable(android.R.drawable.ic_delete);
		}
		return thumbnail;
	}
}
