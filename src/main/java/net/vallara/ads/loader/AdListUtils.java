package net.vallara.ads.loader;

import java.util.List;

import net.vallara.ads.base.AcbAd;

public class AdListUtils {

    /**
     * Whether the list holds an ad equal to the given one, by the ads' own equals (native ads
     * compare their content).
     */
    public static boolean contains(List<AcbAd> ads, AcbAd ad) {
        return ads != null && ads.contains(ad);
    }
}
