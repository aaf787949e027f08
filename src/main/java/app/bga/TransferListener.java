package app.bga;

import com.mivilin.ignition.android.model.FMTransferProgressInfo;

/**
 * Called from runnables posted to the current screen's handler; updatedInfo is null once the
 * transfer is untracked.
 */
public interface TransferListener {
    /**
     * @param transferId  Id of the transfer
     * @param updatedInfo TransferProgressInfo contains all information about the transfer's state.
     * @param doNotify    True if the transfer has finished, the update was forced or the transfer list was sorted.
     */
    void onTransferUpdated(long transferId, FMTransferProgressInfo updatedInfo, boolean doNotify);
}
