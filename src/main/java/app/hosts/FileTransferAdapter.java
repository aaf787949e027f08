/*
 * Lists file transfers held by the FileManager singleton. The adapter keeps no state of its own,
 * so count, ids and items are read from FileManager on every call, and the transfer id at a
 * position is used to fetch that transfer's info.
 */
package app.hosts;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import app.bga.FileManager;

import com.mivilin.ignition.android.ui.component.FileTransferCell;
import com.mivilin.ignitionpro.android.R;

/**
 * Implements the adapter for the file transfers list.
 */
public class FileTransferAdapter extends BaseAdapter {

    public int getCount() {
        return FileManager.getInstance().getTransferCount();
    }

    public Object getItem(int position) {
        return FileManager.getInstance().getTransferInfo(getItemId(position));
    }

    public long getItemId(int position) {
        return FileManager.getInstance().getTransferIdAt(position);
    }

    public View getView(int position, View view, ViewGroup parent) {
        View row = view;

        // Reuses a recycled view only if it is a FileTransferCell; otherwise it inflates a new
        // row.
        if (row == null || !(row instanceof FileTransferCell)) {
            LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(R.layout.row_filetransfer, null);
        }

        FileTransferCell cell = (FileTransferCell) row;
        Long transferId = getItemId(position);
        if (transferId != null) {
            // Passes a 1-based row number, position + 1, together with the transfer id.
            cell.bindTransfer(position + 1, transferId);
        }
        return row;
    }
}
