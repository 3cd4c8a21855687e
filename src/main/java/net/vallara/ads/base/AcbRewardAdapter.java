package net.vallara.ads.base;

import android.content.Context;

/**
 * Base of adapters that load rewarded video ads.
 */
public abstract class AcbRewardAdapter extends AcbAdAdapter {
    protected AcbRewardAdapter(Context context, AcbVendorConfig vendorConfig) {
        super(context, vendorConfig);
    }
}
