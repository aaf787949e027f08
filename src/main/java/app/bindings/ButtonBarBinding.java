package app.bindings;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import app.dialog.FileListFragment;

/**
 * All six buttons share one click listener that forwards to the FileListFragment's onClick.
 */
public class ButtonBarBinding extends ButtonBarBaseBinding {
  @Nullable
  private static final SparseIntArray sViewsWithIds;

  @NonNull
  private final LinearLayout rootLayout;

  private ButtonBarBinding.ButtonBarClickListener cachedListener;

  /**
   * Value 1 marks a new view model and value 2 a full rebind. invalidateAll in the constructor
   * overwrites this start value with 2.
   */
  private long dirtyFlags = -1L;

  public ButtonBarBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
    // Seven slots: slot 0 is rootLayout and slots 1 to 6 are the buttons. With no id map, every
    // slot is found by its binding tag.
    this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 7, null, sViewsWithIds));
  }

  private ButtonBarBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    // Slot order differs from parameter order: first is slot 2, second 5, third 3, fourth 1, fifth
    // 4, sixth 6.
    super(bindingComponent, root, 0, (Button)bindings[2], (Button)bindings[5], (Button)bindings[3], (Button)bindings[1], (Button)bindings[4], (Button)bindings[6]);
    // Every mapped view was found by tag, so every tag is cleared.
    this.firstButton.setTag((Object)null);
    this.secondButton.setTag((Object)null);
    this.thirdButton.setTag((Object)null);
    this.fourthButton.setTag((Object)null);
    this.fifthButton.setTag((Object)null);
    this.sixthButton.setTag((Object)null);
    this.rootLayout = (LinearLayout)bindings[0];
    this.rootLayout.setTag((Object)null);
    this.setRootTag(root);
    this.invalidateAll();
  }

  @Override
  protected void executeBindings() {
    long dirtyFlags;
    // Snapshot and clear under the lock, so a view model set mid-binding triggers another pass.
    synchronized(this) {
      dirtyFlags = this.dirtyFlags;
      this.dirtyFlags = 0L;
    }

    android.view.View.OnClickListener mViewModelOnClickAndroidViewViewOnClickListener = null;
    FileListFragment mViewModel = this.mViewModel;
    long dirtyFlagsMask = dirtyFlags & 3L;
    // Mask 3 covers a new view model or a full rebind. A null fragment leaves the listener null,
    // which clears click handling on all six buttons.
    if (dirtyFlagsMask != 0L && mViewModel != null) {
      ButtonBarClickListener mViewModelOnClickAndroidViewViewOnClickListenerOne = this.cachedListener;
      // The listener is created once and reused; later passes only swap its delegate.
      if (mViewModelOnClickAndroidViewViewOnClickListenerOne == null) {
        mViewModelOnClickAndroidViewViewOnClickListenerOne = new ButtonBarClickListener();
        this.cachedListener = mViewModelOnClickAndroidViewViewOnClickListenerOne;
      }

      mViewModelOnClickAndroidViewViewOnClickListener = mViewModelOnClickAndroidViewViewOnClickListenerOne.setListener(mViewModel);
    }

    if (dirtyFlagsMask != 0L) {
      this.firstButton.setOnClickListener(mViewModelOnClickAndroidViewViewOnClickListener);
      this.secondButton.setOnClickListener(mViewModelOnClickAndroidViewViewOnClickListener);
      this.thirdButton.setOnClickListener(mViewModelOnClickAndroidViewViewOnClickListener);
      this.fourthButton.setOnClickListener(mViewModelOnClickAndroidViewViewOnClickListener);
      this.fifthButton.setOnClickListener(mViewModelOnClickAndroidViewViewOnClickListener);
      this.sixthButton.setOnClickListener(mViewModelOnClickAndroidViewViewOnClickListener);
    }

  }

  @Override
  public boolean hasPendingBindings() {
    synchronized(this) {
      return this.dirtyFlags != 0L;
    }
  }

  @Override
  public void setViewModel(@Nullable FileListFragment ViewModel) {
    this.mViewModel = ViewModel;
    synchronized(this) {
      this.dirtyFlags |= 1L;
    }

    this.notifyPropertyChanged(1);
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
    // Null map: no view in this layout is looked up by id.
    sViewsWithIds = null;
  }

  /**
   * setListener returns null for a null delegate, so no listener is attached that would call
   * onClick on null.
   */
  public static class ButtonBarClickListener implements View.OnClickListener {
    private FileListFragment delegate;

    public ButtonBarBinding.ButtonBarClickListener setListener(FileListFragment delegate) {
      this.delegate = delegate;
      return delegate == null ? null : this;
    }

    @Override
    public void onClick(View view) {
      this.delegate.onClick(view);
    }
  }
}
