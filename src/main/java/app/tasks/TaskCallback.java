/*
 * Receives task results, progress percents and errors, each stamped with the task's start time.
 */
package app.tasks;

public interface TaskCallback {
    public void onSuccess(long startTime, Object... data);
    public void onProgress(long startTime, int percent);
    public void onError(long startTime, Object... errParam);
}
