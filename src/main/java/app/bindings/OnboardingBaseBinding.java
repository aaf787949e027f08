package app.bindings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import app.dialog.OnboardingHomeFragment;

import com.mivilin.ignitionpro.android.R;

/**
 * Holds the views of the onboarding_p1 layout, with an OnboardingHomeFragment as its view model.
 * Instances are obtained through inflate.
 */
public abstract class OnboardingBaseBinding extends ViewDataBinding {
  @NonNull
  public final ImageView topIcon;

  @NonNull
  public final ImageView leftIcon;

  @NonNull
  public final LinearLayout topLayout;

  @NonNull
  public final ImageView rightIcon;

  @NonNull
  public final TextView titleText;

  @NonNull
  public final ImageView buttonIcon;

  @NonNull
  public final TextView buttonText;

  @NonNull
  public final ImageView arrowIcon;

  @NonNull
  public final TextView arrowText;

  @NonNull
  public final ImageView closeIcon;

  @NonNull
  public final TextView closeText;

  @NonNull
  public final View dividerView;

  @NonNull
  public final ImageView logoIcon;

  @NonNull
  public final ImageView shieldIcon;

  @NonNull
  public final ImageView badgeIcon;

  @NonNull
  public final LinearLayout pageLayoutOne;

  @NonNull
  public final LinearLayout pageLayoutTwo;

  @NonNull
  public final TextView pageTitle;

  @NonNull
  public final ImageView pageIcon;

  @NonNull
  public final TextView pageSubtitle;

  @NonNull
  public final TextView pageBody;

  @NonNull
  public final TextView pageNote;

  @NonNull
  public final LinearLayout footerLayout;

  @NonNull
  public final ImageView footerIcon;

  @NonNull
  public final LinearLayout buttonLayout;

  @NonNull
  public final ImageView buttonImage;

  @NonNull
  public final EditText emailInput;

  @NonNull
  public final ImageView emailIcon;

  @NonNull
  public final ImageView passwordIcon;

  @NonNull
  public final View spacerView;

  @NonNull
  public final ImageView stepIconA;

  @NonNull
  public final ImageView stepIconB;

  @NonNull
  public final ImageView stepIconC;

  @NonNull
  public final LinearLayout stepLayoutA;

  @NonNull
  public final LinearLayout stepLayoutB;

  @NonNull
  public final LinearLayout stepLayoutC;

  @NonNull
  public final TextView stepTitleA;

  @NonNull
  public final TextView stepTitleB;

  @NonNull
  public final TextView stepTitleC;

  @NonNull
  public final TextView stepTitleD;

  @NonNull
  public final ImageView thumbIcon;

  @NonNull
  public final ImageView thumbIconTwo;

  @NonNull
  public final ImageView thumbIconThree;

  @NonNull
  public final ImageView arrowIconTwo;

  @NonNull
  public final ImageView arrowIconThree;

  @NonNull
  public final ImageView arrowIconFour;

  @NonNull
  public final ImageView arrowIconFive;

  @NonNull
  public final ImageView checkIcon;

  @NonNull
  public final ImageView checkIconTwo;

  @NonNull
  public final ImageView checkIconThree;

  @NonNull
  public final RelativeLayout cardLayoutA;

  @NonNull
  public final RelativeLayout cardLayoutB;

  @NonNull
  public final RelativeLayout cardLayoutC;

  @NonNull
  public final LinearLayout cardFooterA;

  @NonNull
  public final LinearLayout cardFooterB;

  @NonNull
  public final TextView cardTitle;

  @NonNull
  public final ConstraintLayout rootConstraintLayout;

  @NonNull
  public final ImageView cornerIconA;

  @NonNull
  public final ImageView cornerIconB;

  @NonNull
  public final ImageView cornerIconC;

  @NonNull
  public final ImageView cornerIconD;

  @NonNull
  public final ImageView cornerIconE;

  /**
   * Exposed to the layout as a bindable property and set through setViewModel.
   */
  @Bindable
  protected OnboardingHomeFragment mViewModel;

  /**
   * Sixty-two views are passed by position. Many share ImageView, TextView or LinearLayout, so a
   * subclass that swaps two arguments still compiles but binds the wrong views.
   */
  protected OnboardingBaseBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ImageView topIcon, ImageView leftIcon, LinearLayout topLayout, ImageView rightIcon,
      TextView titleText, ImageView buttonIcon, TextView buttonText, ImageView arrowIcon,
      TextView arrowText, ImageView closeIcon, TextView closeText, View dividerView,
      ImageView logoIcon, ImageView shieldIcon, ImageView badgeIcon, LinearLayout pageLayoutOne,
      LinearLayout pageLayoutTwo, TextView pageTitle, ImageView pageIcon,
      TextView pageSubtitle, TextView pageBody, TextView pageNote, LinearLayout footerLayout,
      ImageView footerIcon, LinearLayout buttonLayout, ImageView buttonImage,
      EditText emailInput, ImageView emailIcon, ImageView passwordIcon, View spacerView,
      ImageView stepIconA, ImageView stepIconB, ImageView stepIconC, LinearLayout stepLayoutA,
      LinearLayout stepLayoutB, LinearLayout stepLayoutC, TextView stepTitleA,
      TextView stepTitleB, TextView stepTitleC, TextView stepTitleD, ImageView thumbIcon,
      ImageView thumbIconTwo, ImageView thumbIconThree, ImageView arrowIconTwo,
      ImageView arrowIconThree, ImageView arrowIconFour, ImageView arrowIconFive,
      ImageView checkIcon, ImageView checkIconTwo, ImageView checkIconThree,
      RelativeLayout cardLayoutA, RelativeLayout cardLayoutB, RelativeLayout cardLayoutC,
      LinearLayout cardFooterA, LinearLayout cardFooterB, TextView cardTitle,
      ConstraintLayout rootConstraintLayout, ImageView cornerIconA, ImageView cornerIconB,
      ImageView cornerIconC, ImageView cornerIconD, ImageView cornerIconE) {
    // Views are stored as given. Nothing here enforces the @NonNull annotations.
    super(_bindingComponent, _root, _localFieldCount);
    this.topIcon = topIcon;
    this.leftIcon = leftIcon;
    this.topLayout = topLayout;
    this.rightIcon = rightIcon;
    this.titleText = titleText;
    this.buttonIcon = buttonIcon;
    this.buttonText = buttonText;
    this.arrowIcon = arrowIcon;
    this.arrowText = arrowText;
    this.closeIcon = closeIcon;
    this.closeText = closeText;
    this.dividerView = dividerView;
    this.logoIcon = logoIcon;
    this.shieldIcon = shieldIcon;
    this.badgeIcon = badgeIcon;
    this.pageLayoutOne = pageLayoutOne;
    this.pageLayoutTwo = pageLayoutTwo;
    this.pageTitle = pageTitle;
    this.pageIcon = pageIcon;
    this.pageSubtitle = pageSubtitle;
    this.pageBody = pageBody;
    this.pageNote = pageNote;
    this.footerLayout = footerLayout;
    this.footerIcon = footerIcon;
    this.buttonLayout = buttonLayout;
    this.buttonImage = buttonImage;
    this.emailInput = emailInput;
    this.emailIcon = emailIcon;
    this.passwordIcon = passwordIcon;
    this.spacerView = spacerView;
    this.stepIconA = stepIconA;
    this.stepIconB = stepIconB;
    this.stepIconC = stepIconC;
    this.stepLayoutA = stepLayoutA;
    this.stepLayoutB = stepLayoutB;
    this.stepLayoutC = stepLayoutC;
    this.stepTitleA = stepTitleA;
    this.stepTitleB = stepTitleB;
    this.stepTitleC = stepTitleC;
    this.stepTitleD = stepTitleD;
    this.thumbIcon = thumbIcon;
    this.thumbIconTwo = thumbIconTwo;
    this.thumbIconThree = thumbIconThree;
    this.arrowIconTwo = arrowIconTwo;
    this.arrowIconThree = arrowIconThree;
    this.arrowIconFour = arrowIconFour;
    this.arrowIconFive = arrowIconFive;
    this.checkIcon = checkIcon;
    this.checkIconTwo = checkIconTwo;
    this.checkIconThree = checkIconThree;
    this.cardLayoutA = cardLayoutA;
    this.cardLayoutB = cardLayoutB;
    this.cardLayoutC = cardLayoutC;
    this.cardFooterA = cardFooterA;
    this.cardFooterB = cardFooterB;
    this.cardTitle = cardTitle;
    this.rootConstraintLayout = rootConstraintLayout;
    this.cornerIconA = cornerIconA;
    this.cornerIconB = cornerIconB;
    this.cornerIconC = cornerIconC;
    this.cornerIconD = cornerIconD;
    this.cornerIconE = cornerIconE;
  }

  /**
   * Uses DataBindingUtil's default component. When root is null, LayoutInflater ignores
   * attachToRoot and the inflated layout comes back detached.
   */
  @NonNull
  public static OnboardingBaseBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /**
   * Takes an explicit component, which may be null. The cast throws ClassCastException if the
   * binding for onboarding_p1 is not an OnboardingBaseBinding.
   */
  @NonNull
  @Deprecated
  public static OnboardingBaseBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return (OnboardingBaseBinding) ViewDataBinding.inflateInternal(inflater, R.layout.onboarding_p1, root, attachToRoot, component);
  }

  /**
   * Null is accepted as the view model.
   */
  public abstract void setViewModel(@Nullable OnboardingHomeFragment viewModel);

  @Nullable
  public OnboardingHomeFragment getViewModel() {
    return mViewModel;
  }
}
