package app.bindings;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.mivilin.ignitionpro.android.R;

/**
 * Binding of the transfers screen: the list of file transfers. The layout has no variables, so
 * there is nothing to bind.
 */
public class FileTransfersBinding extends ViewDataBinding {
  @Nullable
  private static final SparseIntArray sViewsWithIds;

  @NonNull
  public final ListView fileTransfersListView;

  public FileTransfersBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
    // Two slots: slot 0 is the root, slot 1 the list found by id.
    this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 2, null, sViewsWithIds));
  }

  private FileTransfersBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    super(bindingComponent, root, 0);
    this.fileTransfersListView = (ListView) bindings[1];
    ((View) bindings[0]).setTag((Object) null);
    this.setRootTag(root);
    this.invalidateAll();
  }

  @Override
  protected void executeBindings() {
  }

  @Override
  public boolean hasPendingBindings() {
    return false;
  }

  @Override
  public void invalidateAll() {
    this.requestRebind();
  }

  static {
    SparseIntArray tmpSparse = new SparseIntArray();
    tmpSparse.put(R.id.fileTransfersListView, 1);
    sViewsWithIds = tmpSparse;
  }
}
