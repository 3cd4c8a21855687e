// Stand-in for Google Mobile Ads' MediaView: an empty FrameLayout where the ad's media would be drawn.
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.widget.FrameLayout;

public class MediaView extends FrameLayout {
    public MediaView(Context context) {
        super(context);
    }
}
