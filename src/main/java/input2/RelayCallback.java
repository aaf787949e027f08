package input2;

/**
 * This interface is used to pass the edit text feedback to upper layer regarding changes.
 *
 */
public interface RelayCallback
{
    /**
     * Notifies the upper layer about the activation of the reset operation.
     *
     */
    void onReset();

    /**
     * Sends text to the upper layer.
     *
     * @param text The text to be send further.
     */
    void onText(String text);
}
