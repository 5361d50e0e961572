package blesupport;

/**
 * What BleController tells the screen that listens to it.
 */
public interface BleStateListener {
    void updateUI();

    /**
     * Reports the end of pairing; this interface gives result no fixed values.
     */
    void blePairFinish(int result);

    void updateValetState();
}
