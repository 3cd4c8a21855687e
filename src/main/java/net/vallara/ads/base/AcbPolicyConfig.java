package net.vallara.ads.base;

import java.util.Locale;
import java.util.Map;

import net.vallara.ads.common.utils.AcbMapUtils;

/**
 * How a vendor's native ads meet the ad policy: what happens when a layout can't show every
 * element the vendor requires, and when the "Ad" corner badge is shown.
 */
public class AcbPolicyConfig {

    public enum PolicyBreakingMode {
        TOAST, NONE
    }

    /**
     * POLICY shows the corner when the vendor's policy asks for it, ALLSHOW always, HIDE never.
     */
    public enum AdCornerShowMode {
        POLICY, ALLSHOW, HIDE
    }

    private final PolicyBreakingMode policyBreakingMode;
    private final AdCornerShowMode adCornerShowMode;

    AcbPolicyConfig(Map<String, ?> policy) {
        policyBreakingMode = PolicyBreakingMode.valueOf(AcbMapUtils.optString(policy, "none", "breakingMode").toUpperCase(Locale.US));
        adCornerShowMode = AdCornerShowMode.valueOf(AcbMapUtils.optString(policy, "policy", "cornerShowMode").toUpperCase(Locale.US));
    }

    public PolicyBreakingMode getPolicyBreakingMode() {
        return policyBreakingMode;
    }

    public AdCornerShowMode getAdCornerShowMode() {
        return adCornerShowMode;
    }
}
