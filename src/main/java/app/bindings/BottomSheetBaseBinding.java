package app.bindings;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.ViewDataBinding;

import app.sort.BGAPresenter;

/**
 * Holds the four text views of the bottom sheet layout. A subclass supplies them and decides how
 * the presenter is bound to them.
 */
public abstract class BottomSheetBaseBinding extends ViewDataBinding {
  @NonNull
  public final TextView firstText;

  @NonNull
  public final TextView secondText;

  @NonNull
  public final TextView thirdText;

  @NonNull
  public final TextView fourthText;

  @Bindable
  protected BGAPresenter mViewModel;

  protected BottomSheetBaseBinding(Object _bindingComponent, View _root, int _localFieldCount,
      TextView firstText, TextView secondText, TextView thirdText, TextView fourthText) {
    super(_bindingComponent, _root, _localFieldCount);
    this.firstText = firstText;
    this.secondText = secondText;
    this.thirdText = thirdText;
    this.fourthText = fourthText;
  }

  /**
   * Null is accepted. Implementations store the presenter and schedule a rebind.
   */
  public abstract void setViewModel(@Nullable BGAPresenter viewModel);
}
