/*
 * Callback that receives a reference ID as a long.
 */
package app.dialog;

public interface ReferenceCallback {

    void onReference(long referenceID);
}
