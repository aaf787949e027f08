package app.bindings;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.mivilin.ignitionpro.android.R;

/**
 * Binding of the sort bottom sheet: the four option rows, each holding a title, a direction text
 * and a check mark. The layout has no variables, so there is nothing to bind.
 */
public class SortOptionsBinding extends ViewDataBinding {
  @Nullable
  private static final SparseIntArray sViewsWithIds;

  @NonNull
  public final LinearLayout sortOption0;

  @NonNull
  public final LinearLayout sortOption1;

  @NonNull
  public final LinearLayout sortOption2;

  @NonNull
  public final LinearLayout sortOption3;

  @NonNull
  private final LinearLayout sortOptionsLayout;

  public SortOptionsBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
    // Five slots: slot 0 is the root layout, slots 1 to 4 are the rows found by id.
    this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 5, null, sViewsWithIds));
  }

  private SortOptionsBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    super(bindingComponent, root, 0);
    this.sortOption0 = (LinearLayout) bindings[1];
    this.sortOption1 = (LinearLayout) bindings[2];
    this.sortOption2 = (LinearLayout) bindings[3];
    this.sortOption3 = (LinearLayout) bindings[4];
    this.sortOptionsLayout = (LinearLayout) bindings[0];
    this.sortOptionsLayout.setTag((Object) null);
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
    tmpSparse.put(R.id.sortOption0, 1);
    tmpSparse.put(R.id.sortOption1, 2);
    tmpSparse.put(R.id.sortOption2, 3);
    tmpSparse.put(R.id.sortOption3, 4);
    sViewsWithIds = tmpSparse;
  }
}
