// Part of the Google Mobile Ads stand-in: shared body of the native ad views; binding an ad makes its asset views report clicks.
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

abstract class AssetsView extends FrameLayout {
    private View headline;
    private View body;
    private View callToAction;
    private View image;
    private MediaView media;
    View icon;

    AssetsView(Context context) {
        super(context);
    }

    public void setHeadlineView(View view) {
        headline = view;
    }

    public void setBodyView(View view) {
        body = view;
    }

    public void setCallToActionView(View view) {
        callToAction = view;
    }

    public void setImageView(View view) {
        image = view;
    }

    public void setMediaView(MediaView view) {
        media = view;
    }

    void bind(NativeAd ad) {
        for (View v : new View[] {headline, body, callToAction, icon, image, media}) {
            if (v != null) {
                v.setOnClickListener(ad == null ? null : clicked -> ad.reportClick());
            }
        }
    }
}
