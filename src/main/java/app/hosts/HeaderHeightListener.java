/*
 * Single-method callback receiving an int height for the first group; HostAlertAdapter implements
 * it.
 */
package app.hosts;

public interface HeaderHeightListener {
    void setFirstGroupHeight(int i);
}
