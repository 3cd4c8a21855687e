/*
 * Maps a remote setting to one of two switch-animation styles, each holding its own
 * SwitchAnimation instance, and hands the transition between two ad views to that instance.
 * Parsing falls back to SwitchStyle1 for null, unknown or out-of-range input.
 */
package net.vallara.ads.expressad.animation;

import android.view.View;

import net.vallara.ads.expressad.AcbExpressAdView;

public enum SwitchAnimationStyle {
    SwitchStyle1(new SwitchAnimationOne()),
    SwitchStyle2(new SwitchAnimationTwo());

    private static final SwitchAnimationStyle DEFAULT_STYLE = SwitchStyle1;
    /**
     * Cached copy of values(), so ordinal lookups don't copy the array on each call.
     */
    private static SwitchAnimationStyle[] STYLES = values();
    private SwitchAnimation animation;

    SwitchAnimationStyle(SwitchAnimation animation) {
        this.animation = animation;
    }

    /**
     * There is no bounds check: an out-of-range index, including a negative one, throws
     * ArrayIndexOutOfBoundsException, which both callers in from() catch.
     */
    private static SwitchAnimationStyle fromOrdinal(int styleNumberFromRemote) {
        return STYLES[styleNumberFromRemote];
    }

    public static SwitchAnimationStyle from(Object value) {
        if (value == null) {
            return DEFAULT_STYLE;
        }
        SwitchAnimationStyle result = DEFAULT_STYLE;
        // A string is first matched by name ignoring case, so "switchstyle2" gives SwitchStyle2;
        // otherwise it is parsed as an ordinal, so "1" also gives SwitchStyle2, while "7" or "abc"
        // leaves the default. Types other than String and Integer also get the default.
        if (value instanceof String) {
            String stringValue = (String) value;
            // 首先尝试byName的方式去寻找
            for (SwitchAnimationStyle style : SwitchAnimationStyle.values()) {
                if (stringValue.equalsIgnoreCase(style.name())) {
                    return style;
                }
            }
            // 之后尝试byId的方式
            try {
                int intValue = Integer.parseInt(stringValue);
                result = fromOrdinal(intValue);
            } catch (Exception e) {
                // Nothing to do.
            }

        } else if (value instanceof Integer) {
            Integer intValue = (Integer) value;
            try {
                result = fromOrdinal(intValue);
            } catch (Exception e) {
                // Nothing to do.
            }
        }
        return result;
    }

    public void startSwitchAdAnimation(AcbExpressAdView expressAdView, View lastView, View currentView, Runnable completeRunnable) {
        animation.start(expressAdView, lastView, currentView, completeRunnable);
    }

}
