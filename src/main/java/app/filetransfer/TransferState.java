package app.filetransfer;

import com.mivilin.ignition.android.model.FMTransferProgressInfo;

import java.util.ArrayList;

import c0.a_2;

/**
 * Per-transfer bookkeeping in package-private fields; only progressInfo is set at construction,
 * the rest start at Java defaults (0, null, false).
 */
public class TransferState {

    int totalCount;
    int transferredCount;
    TransferSource sourceType;
    TransferTarget destType;
    TransferSource sourceFileNode;
    TransferTarget destFileNode;
    CompressedOutputStream sourceFolderNode;
    CompressedOutputStream destFolderNode;
    String path;
    String[] destNames,sourceNames;
    String[] fileNames;
    Long[] sizes, sizeTotals;
    boolean cancelled, finished;
    FMTransferProgressInfo progressInfo;
    a_2[] sortOptions;
    Boolean[] flags, overwriteFlags;
    ArrayList<Integer> pendingIndexes;
    int totalFiles, doneFiles;

    protected TransferState(FMTransferProgressInfo progressInfo) {
        this.progressInfo = progressInfo;
    }

}
