/*
 * Stand-in for the ad service's banner view: a plain banner-sized view with a placeholder word.
 * loadAd() loads nothing.
 */
package net.nend.android;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class NendAdView extends TextView {
    public NendAdView(Context context, int spotId, String apiKey) {
        super(context);
        float density = context.getResources().getDisplayMetrics().density;
        setWidth((int) (320 * density));
        setHeight((int) (50 * density));
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.LTGRAY);
        setTextColor(Color.BLACK);
        setText("AD");
    }

    public void loadAd() {}
}
