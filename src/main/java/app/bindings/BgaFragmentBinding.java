package app.bindings;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import app.sort.BGAPresenter;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.mivilin.ignition.android.ui.component.BGACpuMemView;
import com.mivilin.ignition.android.ui.component.CustomSwipeRefreshLayout;
import com.mivilin.ignition.android.ui.component.ZoomableImageView;
import com.mivilin.ignitionpro.android.R;

/**
 * Binds the analytics, storage and tools titles and the search icon to one shared listener that
 * calls the presenter's onClick.
 */
public class BgaFragmentBinding extends BgaFragmentBaseBinding {
  @Nullable
  private static final SparseIntArray sViewsWithIds;

  @NonNull
  private final LinearLayout contentLayout;

  @NonNull
  private final LinearLayout headerLayout;

  private BgaFragmentBinding.BgaFragmentClickListener cachedListener;

  /**
   * Value 1 marks a new view model and value 2 a full rebind. The constructor's invalidateAll
   * overwrites this start value with 2.
   */
  private long dirtyFlags = -1L;

  public BgaFragmentBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
    // 44 slots, numbered 0 to 43. Slots 6 to 43 are located by id through sViewsWithIds, and slots
    // 0 to 5 by binding tag.
    this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 44, null, sViewsWithIds));
  }

  private BgaFragmentBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    // Each cast must use the slot given by the id map. For example, cpuMemView is slot 26 because
    // bgaCPUMEMView maps to 26, while searchIcon is slot 1, a tagged view.
    super(bindingComponent, root, 0, (View)bindings[6], (TextView)bindings[5], (BGACpuMemView)bindings[26], (TextView)bindings[38], (TextView)bindings[37], (TextView)bindings[27], (TextView)bindings[28], (View)bindings[8], (View)bindings[9], (View)bindings[10], (View)bindings[11], (View)bindings[12], (View)bindings[13], (View)bindings[14], (View)bindings[15], (FrameLayout)bindings[19], (TextView)bindings[42], (TextView)bindings[41], (TextView)bindings[40], (TextView)bindings[39], (ListView)bindings[22], (TextView)bindings[29], (TextView)bindings[30], (ScrollView)bindings[25], (TextView)bindings[36], (TextView)bindings[35], (TextView)bindings[3], (ZoomableImageView)bindings[20], (TextView)bindings[4], (TextView)bindings[32], (TextView)bindings[31], (View)bindings[7], (CustomSwipeRefreshLayout)bindings[21], (View)bindings[18], (View)bindings[17], (View)bindings[16], (TextView)bindings[34], (TextView)bindings[33], (BottomNavigationView)bindings[43], (LinearLayout)bindings[23], (ImageView)bindings[1], (EditText)bindings[24]);
    // Only the six tag-located views (slots 0 to 5) have their tags cleared; views reached by id
    // are not touched.
    this.analyticsTitle.setTag((Object)null);
    this.storageTitle.setTag((Object)null);
    this.toolsTitle.setTag((Object)null);
    this.searchIcon.setTag((Object)null);
    // contentLayout (slot 0) and headerLayout (slot 2) are not exposed by the base class, so this
    // class keeps them itself.
    this.contentLayout = (LinearLayout)bindings[0];
    this.contentLayout.setTag((Object)null);
    this.headerLayout = (LinearLayout)bindings[2];
    this.headerLayout.setTag((Object)null);
    this.setRootTag(root);
    this.invalidateAll();
  }

  @Override
  protected void executeBindings() {
    long dirtyFlags;
    // Snapshot and clear under the lock, so a view model set mid-binding is not lost.
    synchronized(this) {
      dirtyFlags = this.dirtyFlags;
      this.dirtyFlags = 0L;
    }

    BGAPresenter mViewModel = this.mViewModel;
    android.view.View.OnClickListener viewModelOnClickAndroidViewViewOnClickListener = null;
    long dirtyFlagsMask = dirtyFlags & 3L;
    // Mask 3 covers a new view model or a full rebind. Without a presenter the listener stays null
    // and the four views lose click handling.
    if (dirtyFlagsMask != 0L && mViewModel != null) {
      BgaFragmentClickListener viewModelOnClickAndroidViewViewOnClickListenerOne = this.cachedListener;
      // The listener is created once and reused; only its delegate changes between passes.
      if (viewModelOnClickAndroidViewViewOnClickListenerOne == null) {
        viewModelOnClickAndroidViewViewOnClickListenerOne = new BgaFragmentClickListener();
        this.cachedListener = viewModelOnClickAndroidViewViewOnClickListenerOne;
      }

      viewModelOnClickAndroidViewViewOnClickListener = viewModelOnClickAndroidViewViewOnClickListenerOne.setListener(mViewModel);
    }

    if (dirtyFlagsMask != 0L) {
      this.analyticsTitle.setOnClickListener(viewModelOnClickAndroidViewViewOnClickListener);
      this.storageTitle.setOnClickListener(viewModelOnClickAndroidViewViewOnClickListener);
      this.toolsTitle.setOnClickListener(viewModelOnClickAndroidViewViewOnClickListener);
      this.searchIcon.setOnClickListener(viewModelOnClickAndroidViewViewOnClickListener);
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
    // Adding an id-located view needs a new slot here, a larger count in mapBindings and a
    // matching cast in the constructor call.
    SparseIntArray tmpSparse = new SparseIntArray();
    tmpSparse.put(R.id.bgaAnalyticsHeader, 6);
    tmpSparse.put(R.id.bgaStorageHeader, 7);
    tmpSparse.put(R.id.bgaDrive0, 8);
    tmpSparse.put(R.id.bgaDrive1, 9);
    tmpSparse.put(R.id.bgaDrive2, 10);
    tmpSparse.put(R.id.bgaDrive3, 11);
    tmpSparse.put(R.id.bgaDrive4, 12);
    tmpSparse.put(R.id.bgaDrive5, 13);
    tmpSparse.put(R.id.bgaDrive6, 14);
    tmpSparse.put(R.id.bgaDrive7, 15);
    tmpSparse.put(R.id.bgaUserInfoHeader, 16);
    tmpSparse.put(R.id.bgaToolsHeader, 17);
    tmpSparse.put(R.id.bgaSysInfoHeader, 18);
    tmpSparse.put(R.id.bgaFragmentFullLayout, 19);
    tmpSparse.put(R.id.bgaRemoteScreen, 20);
    tmpSparse.put(R.id.bgaSwipeRefreshContainer, 21);
    tmpSparse.put(R.id.bgaListView, 22);
    tmpSparse.put(R.id.floatingSearchPanel, 23);
    tmpSparse.put(R.id.floatingSearchPanelEditText, 24);
    tmpSparse.put(R.id.bgaMainPage, 25);
    tmpSparse.put(R.id.bgaCPUMEMView, 26);
    tmpSparse.put(R.id.bgaCPUUsageLabel, 27);
    tmpSparse.put(R.id.bgaCPUUsageValue, 28);
    tmpSparse.put(R.id.bgaMEMUsageLabel, 29);
    tmpSparse.put(R.id.bgaMEMUsageValue, 30);
    tmpSparse.put(R.id.bgaStatusValue, 31);
    tmpSparse.put(R.id.bgaStatusLabel, 32);
    tmpSparse.put(R.id.bgaUserValue, 33);
    tmpSparse.put(R.id.bgaUserLabel, 34);
    tmpSparse.put(R.id.bgaOSVerValue, 35);
    tmpSparse.put(R.id.bgaOSVerLabel, 36);
    tmpSparse.put(R.id.bgaCPUTypeValue, 37);
    tmpSparse.put(R.id.bgaCPUTypeLabel, 38);
    tmpSparse.put(R.id.bgaLastBootTimeValue, 39);
    tmpSparse.put(R.id.bgaLastBootTimeLabel, 40);
    tmpSparse.put(R.id.bgaIPValue, 41);
    tmpSparse.put(R.id.bgaIPLabel, 42);
    tmpSparse.put(R.id.bottomNavigation, 43);
    sViewsWithIds = tmpSparse;
  }

  /**
   * setListener returns null for a null delegate, so a listener is never attached with nothing to
   * forward to.
   */
  public static class BgaFragmentClickListener implements View.OnClickListener {
    private BGAPresenter delegate;

    public BgaFragmentBinding.BgaFragmentClickListener setListener(BGAPresenter delegate) {
      this.delegate = delegate;
      return delegate == null ? null : this;
    }

    @Override
    public void onClick(View view) {
      this.delegate.onClick(view);
    }
  }
}
