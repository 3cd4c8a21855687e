package net.vallara.ads.base;

import android.content.Context;

/**
 * Base of adapters that load interstitial ads.
 */
public abstract class AcbInterstitialAdapter extends AcbAdAdapter {
    protected AcbInterstitialAdapter(Context context, AcbVendorConfig vendorConfig) {
        super(context, vendorConfig);
    }
}
