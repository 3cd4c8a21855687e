// Stand-in for Facebook Audience Network's AdChoicesView: a plain empty view in place of the AdChoices badge.
package com.facebook.ads;

import android.content.Context;
import android.view.View;

public class AdChoicesView extends View {
    public AdChoicesView(Context context, NativeAd nativeAd, boolean expandable) {
        super(context);
    }
}
