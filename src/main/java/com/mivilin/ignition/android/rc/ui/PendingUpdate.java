/*
 * Lock-guarded record of one pending range, where a maxValue of 0 means the whole thing is
 * pending. Writers merge ranges under the lock. clearDirty resets only the flag and leaves the
 * bounds as they were.
 */
package com.mivilin.ignition.android.rc.ui;

class PendingUpdate {

    private int minValue;

    private int maxValue;

    private volatile boolean dirty;

    public synchronized void clearDirty() {
        this.dirty = false;
    }

    /**
     * Merges into the current range. After (5,10), a call with (3,8) gives min 3, max 10. A call
     * with (7,20) then raises max to 20. A call with (7,0) makes it full, and once full every
     * further range is ignored.
     */
    public synchronized void markRange(int min, int max) {
        if (!this.dirty) {
            this.minValue = min;
        } else if (this.maxValue == 0) {
            return;
        } else {
            if (min < this.minValue) {
                this.minValue = min;
            }
            if (max != 0 && max <= this.maxValue) {
                return;
            }
        }
        this.dirty = true;
        this.maxValue = max;
    }

    public synchronized void markFull() {
        this.dirty = true;
        this.maxValue = 0;
    }

    public boolean isDirty() {
        return this.dirty;
    }

    public int getMaxValue() {
        return this.maxValue;
    }

    public int getMinValue() {
        return this.minValue;
    }

    public boolean isComplete() {
        return this.dirty && this.maxValue == 0;
    }
}
