package app.bindings;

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
import androidx.databinding.Bindable;
import androidx.databinding.ViewDataBinding;

import app.sort.BGAPresenter;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.mivilin.ignition.android.ui.component.BGACpuMemView;
import com.mivilin.ignition.android.ui.component.CustomSwipeRefreshLayout;
import com.mivilin.ignition.android.ui.component.ZoomableImageView;

/**
 * Holds the bound views of this fragment layout: system info label and value pairs, eight drive
 * views, the remote screen, the list, the search panel and the bottom navigation.
 */
public abstract class BgaFragmentBaseBinding extends ViewDataBinding {
  @NonNull
  public final View analyticsHeader;

  @NonNull
  public final TextView analyticsTitle;

  @NonNull
  public final BGACpuMemView cpuMemView;

  @NonNull
  public final TextView cpuTypeLabel;

  @NonNull
  public final TextView cpuTypeValue;

  @NonNull
  public final TextView cpuUsageLabel;

  @NonNull
  public final TextView cpuUsageValue;

  /**
   * Exactly eight drive views are exposed, drive0 to drive7.
   */
  @NonNull
  public final View drive0;

  @NonNull
  public final View drive1;

  @NonNull
  public final View drive2;

  @NonNull
  public final View drive3;

  @NonNull
  public final View drive4;

  @NonNull
  public final View drive5;

  @NonNull
  public final View drive6;

  @NonNull
  public final View drive7;

  @NonNull
  public final FrameLayout fullLayout;

  @NonNull
  public final TextView ipLabel;

  @NonNull
  public final TextView ipValue;

  @NonNull
  public final TextView lastBootLabel;

  @NonNull
  public final TextView lastBootValue;

  @NonNull
  public final ListView listView;

  @NonNull
  public final TextView memUsageLabel;

  @NonNull
  public final TextView memUsageValue;

  @NonNull
  public final ScrollView mainScroll;

  @NonNull
  public final TextView osVersionLabel;

  @NonNull
  public final TextView osVersionValue;

  @NonNull
  public final TextView storageTitle;

  @NonNull
  public final ZoomableImageView remoteScreen;

  @NonNull
  public final TextView toolsTitle;

  @NonNull
  public final TextView statusLabel;

  @NonNull
  public final TextView statusValue;

  @NonNull
  public final View storageHeader;

  @NonNull
  public final CustomSwipeRefreshLayout swipeRefresh;

  @NonNull
  public final View sysInfoHeader;

  @NonNull
  public final View toolsHeader;

  @NonNull
  public final View userInfoHeader;

  @NonNull
  public final TextView userLabel;

  @NonNull
  public final TextView userValue;

  @NonNull
  public final BottomNavigationView bottomNavigation;

  @NonNull
  public final LinearLayout floatingSearchPanel;

  @NonNull
  public final ImageView searchIcon;

  @NonNull
  public final EditText searchEditText;

  /**
   * Presenter whose onClick receives taps from the bound views. It is exposed to the layout as a
   * bindable property.
   */
  @Bindable
  protected BGAPresenter mViewModel;

  /**
   * Arguments are positional, and many share a type (View, TextView). A swapped pair still
   * compiles but binds the wrong view, so BgaFragmentBinding's call must keep this exact order.
   */
  protected BgaFragmentBaseBinding(Object _bindingComponent, View _root, int _localFieldCount,
      View analyticsHeader, TextView analyticsTitle, BGACpuMemView cpuMemView,
      TextView cpuTypeLabel, TextView cpuTypeValue, TextView cpuUsageLabel,
      TextView cpuUsageValue, View drive0, View drive1, View drive2, View drive3, View drive4,
      View drive5, View drive6, View drive7, FrameLayout fullLayout, TextView ipLabel,
      TextView ipValue, TextView lastBootLabel, TextView lastBootValue, ListView listView,
      TextView memUsageLabel, TextView memUsageValue, ScrollView mainScroll,
      TextView osVersionLabel, TextView osVersionValue, TextView storageTitle,
      ZoomableImageView remoteScreen, TextView toolsTitle, TextView statusLabel,
      TextView statusValue, View storageHeader, CustomSwipeRefreshLayout swipeRefresh,
      View sysInfoHeader, View toolsHeader, View userInfoHeader, TextView userLabel,
      TextView userValue, BottomNavigationView bottomNavigation, LinearLayout floatingSearchPanel,
      ImageView searchIcon, EditText searchEditText) {
    // Views are stored as given. Nothing here enforces the @NonNull annotations.
    super(_bindingComponent, _root, _localFieldCount);
    this.analyticsHeader = analyticsHeader;
    this.analyticsTitle = analyticsTitle;
    this.cpuMemView = cpuMemView;
    this.cpuTypeLabel = cpuTypeLabel;
    this.cpuTypeValue = cpuTypeValue;
    this.cpuUsageLabel = cpuUsageLabel;
    this.cpuUsageValue = cpuUsageValue;
    this.drive0 = drive0;
    this.drive1 = drive1;
    this.drive2 = drive2;
    this.drive3 = drive3;
    this.drive4 = drive4;
    this.drive5 = drive5;
    this.drive6 = drive6;
    this.drive7 = drive7;
    this.fullLayout = fullLayout;
    this.ipLabel = ipLabel;
    this.ipValue = ipValue;
    this.lastBootLabel = lastBootLabel;
    this.lastBootValue = lastBootValue;
    this.listView = listView;
    this.memUsageLabel = memUsageLabel;
    this.memUsageValue = memUsageValue;
    this.mainScroll = mainScroll;
    this.osVersionLabel = osVersionLabel;
    this.osVersionValue = osVersionValue;
    this.storageTitle = storageTitle;
    this.remoteScreen = remoteScreen;
    this.toolsTitle = toolsTitle;
    this.statusLabel = statusLabel;
    this.statusValue = statusValue;
    this.storageHeader = storageHeader;
    this.swipeRefresh = swipeRefresh;
    this.sysInfoHeader = sysInfoHeader;
    this.toolsHeader = toolsHeader;
    this.userInfoHeader = userInfoHeader;
    this.userLabel = userLabel;
    this.userValue = userValue;
    this.bottomNavigation = bottomNavigation;
    this.floatingSearchPanel = floatingSearchPanel;
    this.searchIcon = searchIcon;
    this.searchEditText = searchEditText;
  }

  /**
   * Null is accepted. In BgaFragmentBinding, null removes click handling from the bound titles and
   * the search icon.
   */
  public abstract void setViewModel(@Nullable BGAPresenter viewModel);
}
