package net.vallara.ads.common.FileConnection;

import net.vallara.ads.common.Task.AcbTask;

/**
 * A task whose work is one URL request, run by the given executor.
 */
public class AcbURLConnection extends AcbTask {

    public AcbURLConnection(AcbURLCoreConn executor) {
        super(executor);
    }
}
