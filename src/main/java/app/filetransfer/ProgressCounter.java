package app.filetransfer;

/**
 * Progress of one batch: the number of items it holds.
 */
class ProgressCounter {

    private final int total;

    ProgressCounter(int total) {
        this.total = total;
    }
}
