package net.vallara.ads.base;

import net.vallara.ads.common.Task.AcbTaskDispatcher;

/**
 * The one dispatcher that downloads native ads' icons and images.
 */
public class FileConnectionQueue extends AcbTaskDispatcher {
    private static FileConnectionQueue instance;

    public static synchronized FileConnectionQueue getInstance() {
        if (instance == null) {
            instance = new FileConnectionQueue();
        }
        return instance;
    }
}
