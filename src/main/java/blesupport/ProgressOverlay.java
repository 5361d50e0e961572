package blesupport;

/**
 * Shows or hides the BLE command progress overlay.
 */
public interface ProgressOverlay {
    /**
     * show false hides the overlay; isTestCommand marks progress of a test command.
     */
    void bleShowProgressBar(boolean show, boolean isTestCommand);
}
