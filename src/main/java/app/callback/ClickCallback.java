package app.callback;

import android.view.View;

/**
 * Click listener of the data bindings: forwards each click to its owner with the number that
 * tells which bound view's listener fired.
 */
public final class ClickCallback implements View.OnClickListener {
    final ClickCallbackOwner owner;
    final int sourceId;

    public ClickCallback(ClickCallbackOwner owner, int sourceId) {
        this.owner = owner;
        this.sourceId = sourceId;
    }

    @Override
    public void onClick(View view) {
        owner.onClick(sourceId, view);
    }

    public interface ClickCallbackOwner {
        void onClick(int sourceId, View view);
    }
}
