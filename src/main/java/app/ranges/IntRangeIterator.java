/*
 * Iterates the ints from first to last by a signed step, as a Kotlin IntIterator.
 */
package app.ranges;

import java.util.NoSuchElementException;

import kotlin.collections.IntIterator;

public final class IntRangeIterator extends IntIterator {
    private final int last;
    private boolean more;
    private int next;
    private final int step;

    public IntRangeIterator(int first, int last, int step) {
        this.step = step;
        this.last = last;
        boolean more = true;
        // Empty when step>0 with first>last, or when step<=0 with first<last; next is then parked
        // on last so that nextInt throws.
        if (step <= 0 ? first < last : first > last) {
            more = false;
        }
        this.more = more;
        if (!more) {
            first = last;
        }
        this.next = first;
    }

    @Override
    public int nextInt() {
        final int next = this.next;
        // Stops only when next equals last exactly, so last must be reachable from first in whole
        // steps; for example first 1, last 5, step 2 yields 1, 3, 5.
        if (next == this.last) {
            if (!this.more) {
                throw new NoSuchElementException();
            }
            this.more = false;
            return next;
        }
        else {
            this.next += this.step;
            return next;
        }
    }

    @Override
    public boolean hasNext() {
        return this.more;
    }
}
