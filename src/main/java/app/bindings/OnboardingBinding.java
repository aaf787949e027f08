/*
 * Declares the view references and click target that FileListBinding fills in. FileListBinding
 * unpacks the array from mapBindings and passes 48 views, plus its localFieldCount, to the
 * protected constructor, which stores each view once in a public final field. The static inflate
 * methods inflate layout onboarding_p2 through ViewDataBinding.inflateInternal and return the
 * binding the library creates for it. setHandler is left abstract so the subclass decides how a
 * new handler is recorded, while getHandler reads the stored field.
 */
package app.bindings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.tabs.TabItem;
import com.google.android.material.tabs.TabLayout;
import com.mivilin.ignitionpro.android.R;

import app.dialog.OnboardingFileListFragment;

/**
 * Builds on ViewDataBinding, which supplies rebind scheduling, the executeBindings pass and the
 * root tag; this class only stores views and the handler.
 */
abstract public class OnboardingBinding extends ViewDataBinding  {

    // region general
    protected OnboardingFileListFragment handler;
    // endregion

    // region data binding stuff
    public final LinearLayout hostListContainer;
    /**
     * Field names don't follow the layout ids, so trace a field through the subclass's casts. In
     * FileListBinding, hostListIcon gets bindings[36], the view mapped from
     * bottom_nav_alerts_icon.
     */
    public final ImageView hostListIcon;
    public final TextView hostListTitle;
    public final ImageView hostListIconTwo;
    public final TextView statusTextD;
    public final ImageView actionIconA;
    public final TextView actionTextA;
    public final ImageView actionIconB;
    public final TextView actionTextB;
    public final View highlightLayout;
    /**
     * statusIconA, rowIconA, rowIconE, rowIconF, rowIconH, rowIconJ and footerIconA are the seven
     * views FileListBinding finds by tag and gives click listeners.
     */
    public final ImageView statusIconA;
    public final TextView bodyText;
    public final ImageView pageIcon;
    public final TextView titleText;
    public final TextView statusTextC;
    public final LinearLayout statusLayoutA;
    public final TextView subtitleText;
    public final View dividerViewA;
    public final LinearLayout rowLayoutA;
    public final LinearLayout rowLayoutB;
    public final View dividerViewB;
    public final LinearLayout rowLayoutC;
    public final ImageView rowIconA;
    public final TextView footerText;
    public final ImageView rowIconB;
    public final ImageView actionButton;
    public final ImageView rowIconD;
    public final ImageView rowIconE;
    public final ImageView rowIconF;
    public final LinearLayout rowLayoutD;
    public final View dividerViewC;
    public final TextView rowTextB;
    public final TextView rowTextC;
    public final ImageView rowIconG;
    public final ImageView rowIconH;
    public final ImageView rowIconI;
    public final LinearLayout rowLayoutE;
    public final View dividerViewD;
    public final ImageView rowIconJ;
    public final TextView rowTextD;
    public final TextView rowTextE;
    public final ImageView rowIconK;
    public final ImageView rowIconL;
    /**
     * In FileListBinding, tabLayout and tabItem come from file_list_tablayout at slot 40 and
     * file_list_this_device at slot 41.
     */
    public final TabLayout tabLayout;
    public final ImageView footerIconA;
    public final TabItem tabItem;
    public final ImageView highlightIcon;
    /**
     * Receives slot 0, the root of the inflated layout, whose tag the subclass clears.
     */
    public final ConstraintLayout rootConstraintLayout;
    // endregion

    protected OnboardingBinding(Object bindingComponent, View root, int localFieldCount
            , android.widget.LinearLayout hostListContainer
            , android.widget.ImageView hostListIcon
            , android.widget.TextView hostListTitle
            , android.widget.ImageView hostListIconTwo
            , android.widget.TextView statusTextD
            , android.widget.ImageView actionIconA
            , android.widget.TextView actionTextA
            , android.widget.ImageView actionIconB
            , android.widget.TextView actionTextB
            , android.view.View highlightLayout
            , android.widget.ImageView statusIconA
            , android.widget.TextView bodyText
            , android.widget.ImageView pageIcon
            , android.widget.TextView titleText
            , android.widget.TextView statusTextC
            , android.widget.LinearLayout statusLayoutA
            , android.widget.TextView subtitleText
            , android.view.View dividerViewA
            , android.widget.LinearLayout rowLayoutA
            , android.widget.LinearLayout rowLayoutB
            , android.view.View dividerViewB
            , android.widget.LinearLayout rowLayoutC
            , android.widget.ImageView rowIconA
            , android.widget.TextView footerText
            , android.widget.ImageView rowIconB
            , android.widget.ImageView actionButton
            , android.widget.ImageView rowIconD
            , android.widget.ImageView rowIconE
            , android.widget.ImageView rowIconF
            , android.widget.LinearLayout rowLayoutD
            , android.view.View dividerViewC
            , android.widget.TextView rowTextB
            , android.widget.TextView rowTextC
            , android.widget.ImageView rowIconG
            , android.widget.ImageView rowIconH
            , android.widget.ImageView rowIconI
            , android.widget.LinearLayout rowLayoutE
            , android.view.View dividerViewD
            , android.widget.ImageView rowIconJ
            , android.widget.TextView rowTextD
            , android.widget.TextView rowTextE
            , android.widget.ImageView rowIconK
            , android.widget.ImageView rowIconL
            , com.google.android.material.tabs.TabLayout tabLayout
            , android.widget.ImageView footerIconA
            , com.google.android.material.tabs.TabItem tabItem
            , android.widget.ImageView highlightIcon
            , ConstraintLayout rootConstraintLayout
    ) {
        // localFieldCount sizes the table ViewDataBinding keeps for observed fields;
        // FileListBinding passes 0, so nothing is observed.
        super(bindingComponent, root, localFieldCount);
        // Each field is assigned exactly once, here, from the argument in the same position; a
        // null argument leaves its field null for the life of the binding.
        this.hostListContainer = hostListContainer;
        this.hostListIcon = hostListIcon;
        this.hostListTitle = hostListTitle;
        this.hostListIconTwo = hostListIconTwo;
        this.statusTextD = statusTextD;
        this.actionIconA = actionIconA;
        this.actionTextA = actionTextA;
        this.actionIconB = actionIconB;
        this.actionTextB = actionTextB;
        this.highlightLayout = highlightLayout;
        this.statusIconA = statusIconA;
        this.bodyText = bodyText;
        this.pageIcon = pageIcon;
        this.titleText = titleText;
        this.statusTextC = statusTextC;
        this.statusLayoutA = statusLayoutA;
        this.subtitleText = subtitleText;
        this.dividerViewA = dividerViewA;
        this.rowLayoutA = rowLayoutA;
        this.rowLayoutB = rowLayoutB;
        this.dividerViewB = dividerViewB;
        this.rowLayoutC = rowLayoutC;
        this.rowIconA = rowIconA;
        this.footerText = footerText;
        this.rowIconB = rowIconB;
        this.actionButton = actionButton;
        this.rowIconD = rowIconD;
        this.rowIconE = rowIconE;
        this.rowIconF = rowIconF;
        this.rowLayoutD = rowLayoutD;
        this.dividerViewC = dividerViewC;
        this.rowTextB = rowTextB;
        this.rowTextC = rowTextC;
        this.rowIconG = rowIconG;
        this.rowIconH = rowIconH;
        this.rowIconI = rowIconI;
        this.rowLayoutE = rowLayoutE;
        this.dividerViewD = dividerViewD;
        this.rowIconJ = rowIconJ;
        this.rowTextD = rowTextD;
        this.rowTextE = rowTextE;
        this.rowIconK = rowIconK;
        this.rowIconL = rowIconL;
        this.tabLayout = tabLayout;
        this.footerIconA = footerIconA;
        this.tabItem = tabItem;
        this.highlightIcon = highlightIcon;
        this.rootConstraintLayout = rootConstraintLayout;
    }

    /**
     * Uses the default component set through DataBindingUtil; with attachToParent true, the
     * inflated layout is added to root.
     */
    public static OnboardingBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToParent) {
        return inflateWithComponent(inflater, root, attachToParent, DataBindingUtil.getDefaultComponent());
    }

    /**
     * Lets the caller choose the component. inflateInternal is generic, so its result is cast to
     * OnboardingBinding on return, and a binding of any other type for onboarding_p2 would throw
     * ClassCastException here.
     */
    @Deprecated
    public static OnboardingBinding inflateWithComponent(LayoutInflater inflater, ViewGroup root, boolean attachToParent, Object bindingComponent) {
        return ViewDataBinding.inflateInternal(inflater, R.layout.onboarding_p2, root, attachToParent,
                bindingComponent);
    }

    // region property setters/getters
    public abstract void setHandler(OnboardingFileListFragment handler);

    /**
     * Returns null until setHandler has stored a fragment, and otherwise returns the last value
     * stored, which may be null again.
     */
    public OnboardingFileListFragment getHandler() {
        return handler;
    }
    // endregion
}
