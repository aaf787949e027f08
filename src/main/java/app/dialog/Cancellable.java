/*
 * Contract for objects that expose a subtitle and a cancel that takes a completion flag.
 */
package app.dialog;

public interface Cancellable {
    String getSubtitle3();

    boolean cancel3(final boolean completed);
}
