/*
 * Shows a stage's number and name, centred on two lines, in one TextView that fills this layout.
 */
package jp.co.belralor.android.app.puzzle;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

public class StageTextView2 extends MyLinearLayout{
	TextView textView;

	StageTextView2(Context context){
		super(context);
		textView = new TextView(context);
		addView(textView, makeLayout(FP, FP, 10));
		textView.setGravity(Gravity.CENTER);
	}
	
	public void showStageView(int num){
		// %n inserts the platform line separator, and loadStage rereads the stage config on every
		// call.
		String stageStr = String.format("STAGE %d%n%s", num, StageSettings.loadStage(num).getName());
		textView.setText(stageStr);
	}
}
