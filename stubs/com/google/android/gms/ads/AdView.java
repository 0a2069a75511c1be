// Stand-in for the ad service's banner AdView (not served by any registry here): an empty view
// that a layout can hold, of no height while it holds no ad. No ad server exists here, so a
// requested banner never fills it.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
        Log.d("AdView", "banner requested; no ad server, nothing to fill");
    }
}
