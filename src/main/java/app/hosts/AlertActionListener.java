/*
 * Callback interface with two methods, each given a long, for an alert being acknowledged or
 * removed.
 */
package app.hosts;

public interface AlertActionListener {
    void onAlertAcknowledged(long j);

    void onAlertRemoved(long j);
}
