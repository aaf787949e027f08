package app.crash;

/**
 * Simple class describing a thread and its exception (if any).
 */
class ThreadInfo {

    /**
     * A null exception means the stack is read from the thread when the report is built. Otherwise
     * it is read from the exception.
     */
    private Exception exception;
    private Thread thread;

    /**
     * Crates a new ThreadInfo object.
     * @param thread Reference to a Thread object.
     * @param exception Reference to an Exception object. Can be NULL if the Thread in question has no exception.
     */
    ThreadInfo(Thread thread, Exception exception) {
        this.thread = thread;
        this.exception = exception;
    }

    /**
     * Returns the Exception object passed to the ThreadInfo's constructor.
     * @return Reference to an Exception object. Can be NULL if the Thread in question has no exception.
     */
    Exception getException() {
        return exception;
    }

    /**
     * Returns the Thread object passed to the ThreadInfo's constructor.
     * @return Reference to a Thread object.
     */
    Thread getThread() {
        return thread;
    }

} //class ThreadInfo
