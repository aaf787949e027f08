package app.bindings;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import app.sort.BGAPresenter;

import com.mivilin.ignitionpro.android.R;

/**
 * One shared click listener goes on the second, third and fourth text views. firstText never gets
 * a click binding here.
 */
public class BottomSheetBinding extends BottomSheetBaseBinding {
  @Nullable
  private static final SparseIntArray sViewsWithIds;

  @NonNull
  private final LinearLayout bottomSheetLayout;

  private BottomSheetBinding.BottomSheetClickListener cachedListener;

  /**
   * Value 1 marks a new view model and value 2 a full rebind. The constructor's invalidateAll
   * replaces this all-bits start value with 2.
   */
  private long dirtyFlags = -1L;

  public BottomSheetBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
    // Five slots. Slot 0 is the root layout and slot 4 is the view found through
    // bgaBottomSheetTitle. Slots 1 to 3 are located by their binding tags.
    this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 5, null, sViewsWithIds));
  }

  private BottomSheetBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    // Slot order runs against parameter order: firstText is slot 4 and fourthText is slot 1.
    super(bindingComponent, root, 0, (TextView)bindings[4], (TextView)bindings[3], (TextView)bindings[2], (TextView)bindings[1]);
    // Tags are cleared only on the tag-located views. firstText was reached by id, so it is left
    // alone.
    this.secondText.setTag((Object)null);
    this.thirdText.setTag((Object)null);
    this.fourthText.setTag((Object)null);
    this.bottomSheetLayout = (LinearLayout)bindings[0];
    this.bottomSheetLayout.setTag((Object)null);
    this.setRootTag(root);
    this.invalidateAll();
  }

  @Override
  protected void executeBindings() {
    long dirtyFlags;
    // Snapshot and clear under the lock. A setViewModel call during binding then sets fresh bits
    // for the next pass instead of being lost.
    synchronized(this) {
      dirtyFlags = this.dirtyFlags;
      this.dirtyFlags = 0L;
    }

    BGAPresenter mViewModel = this.mViewModel;
    android.view.View.OnClickListener viewModelOnClickAndroidViewViewOnClickListener = null;
    long dirtyFlagsMask = dirtyFlags & 3L;
    // Mask 3 covers both the new-model bit and the full-rebind bit. With no presenter the listener
    // stays null, and the three views lose their click handling.
    if (dirtyFlagsMask != 0L && mViewModel != null) {
      BottomSheetClickListener viewModelOnClickAndroidViewViewOnClickListenerOne = this.cachedListener;
      // One listener instance is reused across rebinds; only its delegate changes.
      if (viewModelOnClickAndroidViewViewOnClickListenerOne == null) {
        viewModelOnClickAndroidViewViewOnClickListenerOne = new BottomSheetClickListener();
        this.cachedListener = viewModelOnClickAndroidViewViewOnClickListenerOne;
      }

      viewModelOnClickAndroidViewViewOnClickListener = viewModelOnClickAndroidViewViewOnClickListenerOne.setListener(mViewModel);
    }

    if (dirtyFlagsMask != 0L) {
      this.secondText.setOnClickListener(viewModelOnClickAndroidViewViewOnClickListener);
      this.thirdText.setOnClickListener(viewModelOnClickAndroidViewViewOnClickListener);
      this.fourthText.setOnClickListener(viewModelOnClickAndroidViewViewOnClickListener);
    }

  }

  @Override
  public boolean hasPendingBindings() {
    synchronized(this) {
      return this.dirtyFlags != 0L;
    }
  }

  @Override
  public void setViewModel(@Nullable BGAPresenter ViewModel) {
    this.mViewModel = ViewModel;
    synchronized(this) {
      this.dirtyFlags |= 1L;
    }

    this.notifyPropertyChanged(2);
    super.requestRebind();
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
      this.dirtyFlags = 2L;
    }

    this.requestRebind();
  }

  static {
    SparseIntArray tmpSparse = new SparseIntArray();
    tmpSparse.put(R.id.bgaBottomSheetTitle, 4);
    sViewsWithIds = tmpSparse;
  }

  /**
   * Forwards clicks to the presenter's onClick. setListener returns null for a null delegate, so
   * its result can go straight into setOnClickListener.
   */
  public static class BottomSheetClickListener implements View.OnClickListener {
    private BGAPresenter delegate;

    public BottomSheetBinding.BottomSheetClickListener setListener(BGAPresenter delegate) {
      this.delegate = delegate;
      return delegate == null ? null : this;
    }

    @Override
    public void onClick(View view) {
      this.delegate.onClick(view);
    }
  }
}
