/*
 * Row view that shows the progress of one file transfer held by FileManager and lets the user
 * cancel it. bindTransfer looks up the child views on first use, records the job number and
 * transfer id, and fills the views from FileManager's current info. While attached to a window,
 * the cell is registered as a transfer listener and redraws only for updates whose id matches.
 * jobNumber and transferId are written under the cell's own lock, which onTransferUpdated and
 * onClick also take.
 */
package com.mivilin.ignition.android.ui.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mivilin.ignition.android.model.FMTransferProgressInfo;
import com.mivilin.ignitionpro.android.R;

import app.bga.FileManager;
import app.bga.TransferListener;

public class FileTransferCell extends LinearLayout implements TransferListener, View.OnClickListener {
    /**
     * Child views stay null until the first bindTransfer, and updateViews needs them set.
     */
    TextView currentLabelView;
    TextView currentValueView;
    TextView jobHeaderView;
    TextView locationLabelView;
    TextView locationValueView;
    ImageView closeButton;
    TextView percentsAndSizesView;
    TextView processLabelView;
    TextView processValueView;
    TextView remainingTimeView;
    ProgressBar progressBar;
    private int jobNumber = 1;
    /**
     * -1 means no transfer is bound; the close button does nothing then.
     */
    private long transferId = -1;

    public FileTransferCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FMTransferProgressInfo bindTransfer(int number, long id) {
        // Views are looked up and fixed labels set only once, so rebinding the cell to another
        // transfer reuses them.
        if (this.jobHeaderView == null) {
            this.jobHeaderView = findViewById(R.id.jobHeader);
            this.locationLabelView = findViewById(R.id.locationLabel);
            this.locationLabelView.setText(getResources().getString(R.string.fm_transfer_location));
            this.locationValueView = findViewById(R.id.locationValue);
            this.currentLabelView = findViewById(R.id.currentLabel);
            this.currentLabelView.setText(getResources().getString(R.string.fm_transfer_current));
            this.currentValueView = findViewById(R.id.currentValue);
            this.processLabelView = findViewById(R.id.processLabel);
            this.processLabelView.setText(getResources().getString(R.string.fm_transfer_process));
            this.processValueView = findViewById(R.id.processValue);
            this.percentsAndSizesView = findViewById(R.id.percentsAndSizesValue);
            this.remainingTimeView = findViewById(R.id.remainingTimeValue);
            this.progressBar = findViewById(R.id.transferProgress);
            this.closeButton = findViewById(R.id.closeButton);
            this.closeButton.setOnClickListener(this);
        }
        synchronized (this) {
            this.jobNumber = number;
            this.transferId = id;
        }
        // Current info is fetched so the cell shows data before the next update arrives; it is
        // also returned to the caller.
        FMTransferProgressInfo transferInfo = FileManager.getInstance().getTransferInfo(this.transferId);
        updateViews(transferInfo);
        return transferInfo;
    }

    public void updateViews(FMTransferProgressInfo info) {
        // A null info leaves every view as it was.
        if (info != null) {
            this.jobHeaderView.setText(getResources().getString(R.string.fm_transfer_job, "" + this.jobNumber));
            this.locationValueView.setText(info.getLocation());
            this.currentValueView.setText(info.getCurrentFile());
            this.processValueView.setText(info.getProcessStatus());
            // A failed transfer shows its status in red and a dash for remaining time; otherwise
            // the status is black and the remaining time string is shown.
            if (info.isFailed()) {
                this.processValueView.setTextColor(getContext().getResources().getColor(R.color.solid_red));
                this.remainingTimeView.setText("-");
            } else {
                this.processValueView.setTextColor(getContext().getResources().getColor(R.color.lmiBlack));
                this.remainingTimeView.setText(info.getRemainingTimeString());
            }
            this.percentsAndSizesView.setText(info.getTotalString());
            this.progressBar.setProgress(info.getTotalPercent());
        }
    }

    @Override
    public void onTransferUpdated(long id, FMTransferProgressInfo progressInfo, boolean destroy) {
        synchronized (this) {
            // Updates for other transfers are ignored; the lock keeps bindTransfer from changing
            // the id during the check.
            if (this.transferId == id) {
                updateViews(progressInfo);
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registration follows attachment and onDetachedFromWindow removes it, so a detached cell
        // gets no updates.
        FileManager.getInstance().addTransferListener(this);
    }

    @Override
    public void onClick(View v) {
        synchronized (this) {
            if (this.transferId != -1) {
                // Asks FileManager to destroy the bound transfer.
                FileManager.getInstance().destroyTransfer(this.transferId, true);
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        FileManager.getInstance().removeTransferListener(this);
    }
}
