/*
 * An immutable value object: the three attribution fields are set once in the constructor with no
 * checks, so any may be null, and are only read afterwards.
 */
package net.vallara.goldeneye.config;

/**
 * How the user came to install the app, sent along with config requests.
 */
public class AcbUserInfo {

    public enum InstallMode {
        ORGANIC, NON_ORGANIC, UNKNOWN
    }

    private final InstallMode installMode;
    private final String mediaSource;
    private final String agency;

    public AcbUserInfo(InstallMode installMode, String mediaSource, String agency) {
        this.installMode = installMode;
        this.mediaSource = mediaSource;
        this.agency = agency;
    }

    public InstallMode getInstallMode() {
        return installMode;
    }

    public String getMediaSource() {
        return mediaSource;
    }

    public String getAgency() {
        return agency;
    }
}
