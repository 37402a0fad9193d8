/*
 * Stand-in for the ad service's AdView: a plain view that inflates from the layouts and shows no
 * ad. loadAd does nothing.
 */
package com.google.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
    }
}
