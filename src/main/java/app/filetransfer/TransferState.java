/*
 * Holds the mutable state of one transfer in package-visible fields: counts, source and
 * destination file sources and streams, name and size arrays, cancel and finish flags, pending
 * indexes and the progress record. Only the progress record is set at construction, and every
 * other field starts at its Java default.
 */
package app.filetransfer;

import com.mivilin.ignition.android.model.FMTransferProgressInfo;

import java.util.ArrayList;

import androidx.documentfile.provider.DocumentFile;

public class TransferState {

    int totalCount;
    int transferredCount;
    AbstractFileSource sourceType;
    AbstractFileSource destType;
    InflatingInputStream sourceFileNode;
    InflatingInputStream destFileNode;
    CompressedOutputStream sourceFolderNode;
    CompressedOutputStream destFolderNode;
    String path;
    String[] destNames,sourceNames;
    String[] fileNames;
    Long[] sizes, sizeTotals;
    boolean cancelled, finished;
    FMTransferProgressInfo progressInfo;
    DocumentFile[] sortOptions;
    Boolean[] flags, overwriteFlags;
    ArrayList<Integer> pendingIndexes;
    int totalFiles, doneFiles;

    protected TransferState(FMTransferProgressInfo progressInfo) {
        this.progressInfo = progressInfo;
    }

}
