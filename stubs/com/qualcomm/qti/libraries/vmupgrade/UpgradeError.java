// Stand-in for Qualcomm's VM upgrade library (not served by any registry): the error that the upgrade
// reports, with the members the app reads (getString, getError). Written from the app's callers.
package com.qualcomm.qti.libraries.vmupgrade;

public class UpgradeError {
    /** The device is not ready: it refused an upgrade command or did not acknowledge it in time. */
    public static final int DEVICE_NOT_READY = 1;
    /** The device reported an error during the upgrade (its code is in getString). */
    public static final int ERROR_FROM_DEVICE = 2;
    /** The upgrade file could not be read. */
    public static final int FILE_ERROR = 3;
    /** The upgrade was aborted because a confirmation was refused. */
    public static final int ABORTED = 4;

    private final int error;
    private final int code;

    public UpgradeError(int error) {
        this(error, 0);
    }

    public UpgradeError(int error, int code) {
        this.error = error;
        this.code = code;
    }

    public int getError() {
        return error;
    }

    public String getString() {
        switch (error) {
            case DEVICE_NOT_READY:
                return "Device not ready";
            case ERROR_FROM_DEVICE:
                return String.format("Error from the device: 0x%04X", code);
            case FILE_ERROR:
                return "Upgrade file could not be read";
            case ABORTED:
                return "Upgrade aborted";
            default:
                return "Unknown error " + error;
        }
    }
}
