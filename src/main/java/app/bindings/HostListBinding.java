/*
 * Makes ten views of the onboarding host-list screen pass their taps to an OnboardingHomeFragment
 * held in mViewModel. The static viewIndexMap places each id-found view in a 62-slot array from
 * mapBindings. The private constructor hands all 62 slots, cast to their view types, to
 * OnboardingBaseBinding in that constructor's parameter order. It then clears the tags of the
 * eleven views at slots 0–10, builds one ClickCallback for each source id 1–10, and calls
 * invalidateAll. The resulting dirty bit 0x2 makes the next executeBindings attach the ten
 * listeners, while setViewModel only swaps the target that onClick reads at tap time.
 */
package app.bindings;

import android.util.SparseIntArray;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;

import com.mivilin.ignitionpro.android.R;

import app.callback.ClickCallback;
import app.dialog.OnboardingHomeFragment;

/**
 * Plays the same ClickCallbackOwner role as FileListBinding, with ten source ids instead of seven
 * and the fragment kept in mViewModel rather than handler.
 */
public class HostListBinding extends OnboardingBaseBinding implements ClickCallback.ClickCallbackOwner {

    // region data binding stuff
    private static final SparseIntArray viewIndexMap = new SparseIntArray();

    static {
        // Entries start at slot 11 because slots 0–10 are the views found by binding tag. For
        // example, fake_action_bar_bg lands in bindings[11], which is the 23rd view argument
        // passed to the superclass. Every index must stay below the 62 passed to mapBindings.
        viewIndexMap.put(R.id.fake_action_bar_bg, 11);
        viewIndexMap.put(R.id.fake_ab_title, 12);
        viewIndexMap.put(R.id.fake_ab_subtitle, 13);
        viewIndexMap.put(R.id.host_list_menu_item_add_computer, 14);
        viewIndexMap.put(R.id.host_list_menu_item_refresh, 15);
        viewIndexMap.put(R.id.host_list_menu_item_profile, 16);
        viewIndexMap.put(R.id.floatingSearchPanel, 17);
        viewIndexMap.put(R.id.floatingSearchPanelEditText, 18);
        viewIndexMap.put(R.id.floatingSearchPanelDelete, 19);
        viewIndexMap.put(R.id.layoutHLGroup, 20);
        viewIndexMap.put(R.id.lbl_host_group_name, 21);
        viewIndexMap.put(R.id.img_host_group_collapse_indicator, 22);
        viewIndexMap.put(R.id.groupHeaderBottomSeparator, 23);
        // Row 1 spans slots 24–34, eleven views from its outer layout to its details icon.
        viewIndexMap.put(R.id.layoutHostList_1, 24);
        viewIndexMap.put(R.id.layoutHostList_inner_1, 25);
        viewIndexMap.put(R.id.statusIcon_1, 26);
        viewIndexMap.put(R.id.hostNameAndStatus_1, 27);
        viewIndexMap.put(R.id.hostnameLabel_1, 28);
        viewIndexMap.put(R.id.hostStatusLabel_1, 29);
        viewIndexMap.put(R.id.divider_for_last_row_1, 30);
        viewIndexMap.put(R.id.icon_remotecontroll_1, 31);
        viewIndexMap.put(R.id.icon_filemanage_1, 32);
        viewIndexMap.put(R.id.icon_bga_1, 33);
        viewIndexMap.put(R.id.icon_details_1, 34);
        // Row 2 spans slots 35–47, thirteen views, two more than row 1 because it adds
        // hostOperations at 41 and icon_wol_start_2 at 46.
        viewIndexMap.put(R.id.layoutHostList_2, 35);
        viewIndexMap.put(R.id.layoutHostList_inner_2, 36);
        viewIndexMap.put(R.id.statusIcon_2, 37);
        viewIndexMap.put(R.id.hostNameAndStatus_2, 38);
        viewIndexMap.put(R.id.hostnameLabel_2, 39);
        viewIndexMap.put(R.id.hostStatusLabel, 40);
        viewIndexMap.put(R.id.hostOperations, 41);
        viewIndexMap.put(R.id.divider_for_last_row, 42);
        viewIndexMap.put(R.id.icon_remotecontroll, 43);
        viewIndexMap.put(R.id.icon_filemanage_2, 44);
        viewIndexMap.put(R.id.icon_bga_2, 45);
        viewIndexMap.put(R.id.icon_wol_start_2, 46);
        viewIndexMap.put(R.id.icon_details_2, 47);
        // The bottom navigation icons and texts alternate from 48 to 55, then blocking_bg through
        // explanation_desc take 56–61, the last slot the 62-element array allows.
        viewIndexMap.put(R.id.bottom_nav_computers_or_login_icon, 48);
        viewIndexMap.put(R.id.bottom_nav_computers_or_login_text, 49);
        viewIndexMap.put(R.id.bottom_nav_files_icon, 50);
        viewIndexMap.put(R.id.bottom_nav_files_text, 51);
        viewIndexMap.put(R.id.bottom_nav_alerts_icon, 52);
        viewIndexMap.put(R.id.bottom_nav_alerts_text, 53);
        viewIndexMap.put(R.id.bottom_nav_settings_icon, 54);
        viewIndexMap.put(R.id.bottom_nav_settings_text, 55);
        viewIndexMap.put(R.id.blocking_bg, 56);
        viewIndexMap.put(R.id.focus, 57);
        viewIndexMap.put(R.id.bubble, 58);
        viewIndexMap.put(R.id.explanation_icon, 59);
        viewIndexMap.put(R.id.explanation_title, 60);
        viewIndexMap.put(R.id.explanation_desc, 61);
    }

    /**
     * Ten listeners, one per source id 1–10, each final and built once, so every full rebind
     * reattaches the same instances.
     */
    private final View.OnClickListener clickListener3;
    private final View.OnClickListener clickListener7;
    private final View.OnClickListener clickListener10;
    private final View.OnClickListener clickListener1;
    private final View.OnClickListener clickListener8;
    private final View.OnClickListener clickListener2;
    private final View.OnClickListener clickListener6;
    private final View.OnClickListener clickListener9;
    private final View.OnClickListener clickListener5;
    private final View.OnClickListener clickListener4;
    // endregion

    private long dirtyFlags = -1L;

    public HostListBinding(DataBindingComponent bindingComponent, View root) {
        // The 62 slots break down as 0–10 from binding tags and 11–61 from viewIndexMap.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 62, null, viewIndexMap));
    }

    private HostListBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The argument order must match OnboardingBaseBinding's parameters exactly, since each
        // cast is the only link between a slot and a field. The eleven tag-found slots are
        // scattered through the list. The first two arguments are bindings[3] and bindings[7], the
        // root bindings[0] is passed as rootConstraintLayout near the end, and the last argument
        // is bindings[4]. A localFieldCount of 0 means no observable fields are tracked.
        super(bindingComponent, root, 0
                , (android.widget.ImageView) bindings[3]
                , (android.widget.ImageView) bindings[7]
                , (android.widget.LinearLayout) bindings[56]
                , (android.widget.ImageView) bindings[52]
                , (android.widget.TextView) bindings[53]
                , (android.widget.ImageView) bindings[48]
                , (android.widget.TextView) bindings[49]
                , (android.widget.ImageView) bindings[50]
                , (android.widget.TextView) bindings[51]
                , (android.widget.ImageView) bindings[54]
                , (android.widget.TextView) bindings[55]
                , (android.view.View) bindings[58]
                , (android.widget.ImageView) bindings[10]
                , (android.widget.ImageView) bindings[1]
                , (android.widget.ImageView) bindings[8]
                , (android.widget.LinearLayout) bindings[42]
                , (android.widget.LinearLayout) bindings[30]
                , (android.widget.TextView) bindings[61]
                , (android.widget.ImageView) bindings[59]
                , (android.widget.TextView) bindings[60]
                , (android.widget.TextView) bindings[13]
                , (android.widget.TextView) bindings[12]
                , (android.widget.LinearLayout) bindings[11]
                , (android.widget.ImageView) bindings[2]
                , (android.widget.LinearLayout) bindings[17]
                , (android.widget.ImageView) bindings[19]
                , (android.widget.EditText) bindings[18]
                , (android.widget.ImageView) bindings[6]
                , (android.widget.ImageView) bindings[57]
                , (android.view.View) bindings[23]
                , (android.widget.ImageView) bindings[14]
                , (android.widget.ImageView) bindings[16]
                , (android.widget.ImageView) bindings[15]
                , (android.widget.LinearLayout) bindings[27]
                , (android.widget.LinearLayout) bindings[38]
                , (android.widget.LinearLayout) bindings[41]
                , (android.widget.TextView) bindings[40]
                , (android.widget.TextView) bindings[29]
                , (android.widget.TextView) bindings[28]
                , (android.widget.TextView) bindings[39]
                , (android.widget.ImageView) bindings[33]
                , (android.widget.ImageView) bindings[45]
                , (android.widget.ImageView) bindings[34]
                , (android.widget.ImageView) bindings[47]
                , (android.widget.ImageView) bindings[32]
                , (android.widget.ImageView) bindings[44]
                , (android.widget.ImageView) bindings[43]
                , (android.widget.ImageView) bindings[31]
                , (android.widget.ImageView) bindings[46]
                , (android.widget.ImageView) bindings[22]
                , (android.widget.RelativeLayout) bindings[20]
                , (android.widget.RelativeLayout) bindings[24]
                , (android.widget.RelativeLayout) bindings[35]
                , (android.widget.LinearLayout) bindings[25]
                , (android.widget.LinearLayout) bindings[36]
                , (android.widget.TextView) bindings[21]
                , (ConstraintLayout) bindings[0]
                , (android.widget.ImageView) bindings[9]
                , (android.widget.ImageView) bindings[5]
                , (android.widget.ImageView) bindings[26]
                , (android.widget.ImageView) bindings[37]
                , (android.widget.ImageView) bindings[4]
        );
        // Clears the binding tags on the eleven views at slots 0–10: the ten icons that receive
        // listeners in executeBindings, plus the root, which gets none.
        this.topIcon.setTag(null);
        this.leftIcon.setTag(null);
        this.logoIcon.setTag(null);
        this.shieldIcon.setTag(null);
        this.badgeIcon.setTag(null);
        this.footerIcon.setTag(null);
        this.emailIcon.setTag(null);
        this.rootConstraintLayout.setTag(null);
        this.cornerIconA.setTag(null);
        this.cornerIconB.setTag(null);
        this.cornerIconE.setTag(null);
        // Links this binding to root so DataBindingUtil can look it up from the view.
        setRootTag(root);

        // listeners
        clickListener3 = new ClickCallback(this, 3);
        // Each ClickCallback pairs this owner with a fixed id from 1 to 10; all ids end in the
        // same viewModel call, so the id only selects a switch case.
        clickListener7 = new ClickCallback(this, 7);
        clickListener10 = new ClickCallback(this, 10);
        clickListener1 = new ClickCallback(this, 1);
        clickListener8 = new ClickCallback(this, 8);
        clickListener2 = new ClickCallback(this, 2);
        clickListener6 = new ClickCallback(this, 6);
        clickListener9 = new ClickCallback(this, 9);
        clickListener5 = new ClickCallback(this, 5);
        clickListener4 = new ClickCallback(this, 4);
        // Must come after all ten listener fields are assigned, because the bind pass it schedules
        // attaches them.
        invalidateAll();
    }

    /**
     * Replaces dirtyFlags with exactly 0x2, the bit executeBindings acts on. The field starts at
     * -1L, every bit set, but the constructor's call here overwrites that at once. A pending 0x1
     * from setViewModel is dropped, which loses nothing because that bit starts no work.
     */
    @Override
    public void invalidateAll() {
        synchronized (this) {
            dirtyFlags = 0x2L;
        }
        // Schedules executeBindings, which reads the flags set above.
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        // True while any bit is set, including 0x1 alone, which the next executeBindings clears
        // without touching a view.
        synchronized (this) {
            if (dirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only sets bit 0x1, which executeBindings never acts on. No rebind is needed, because each
     * click reads this.mViewModel when it happens.
     */
    @Override
    public void setViewModel(OnboardingHomeFragment viewModel) {
        // The write to mViewModel sits outside the synchronized block that guards dirtyFlags;
        // passing null here makes later taps do nothing.
        this.mViewModel = viewModel;
        synchronized (this) {
            dirtyFlags |= 0x1L;
        }
        // Observers registered for property id 1 hear of the change before the rebind is queued.
        notifyPropertyChanged(1);
        super.requestRebind();
    }

    // region onclick listeners
    @Override
    public final void onClick(int sourceId, android.view.View callbackArg_0) {
        // All ten source ids run the same code. mViewModel is read once into a local, so the null
        // test and the call use one reference even if setViewModel runs in between. The tapped
        // view then goes to viewModel.onClick, which has to tell the views apart. An id outside
        // 1–10 matches no case, and the tap is ignored.
        switch (sourceId) {
            // Id 3 is attached to topIcon.
            case 3: {
                // localize variables for thread safety
                // viewModel != null
                boolean viewModelJavaLangObjectNull = false;
                // viewModel
                OnboardingHomeFragment viewModel = this.mViewModel;
                viewModelJavaLangObjectNull = (viewModel) != (null);
                if (viewModelJavaLangObjectNull) {
                    viewModel.onClick(callbackArg_0);
                }
                break;
            }
            // Id 7 is attached to leftIcon.
            case 7: {
                // localize variables for thread safety
                // viewModel != null
                boolean viewModelJavaLangObjectNull = false;
                // viewModel
                OnboardingHomeFragment viewModel = this.mViewModel;
                viewModelJavaLangObjectNull = (viewModel) != (null);
                if (viewModelJavaLangObjectNull) {
                    viewModel.onClick(callbackArg_0);
                }
                break;
            }
            // Id 10 is attached to logoIcon.
            case 10: {
                // localize variables for thread safety
                // viewModel != null
                boolean viewModelJavaLangObjectNull = false;
                // viewModel
                OnboardingHomeFragment viewModel = this.mViewModel;
                viewModelJavaLangObjectNull = (viewModel) != (null);
                if (viewModelJavaLangObjectNull) {
                    viewModel.onClick(callbackArg_0);
                }
                break;
            }
            // Id 1 is attached to shieldIcon.
            case 1: {
                // localize variables for thread safety
                // viewModel != null
                boolean viewModelJavaLangObjectNull = false;
                // viewModel
                OnboardingHomeFragment viewModel = this.mViewModel;
                viewModelJavaLangObjectNull = (viewModel) != (null);
                if (viewModelJavaLangObjectNull) {
                    viewModel.onClick(callbackArg_0);
                }
                break;
            }
            // Id 8 is attached to badgeIcon.
            case 8: {
                // localize variables for thread safety
                // viewModel != null
                boolean viewModelJavaLangObjectNull = false;
                // viewModel
                OnboardingHomeFragment viewModel = this.mViewModel;
                viewModelJavaLangObjectNull = (viewModel) != (null);
                if (viewModelJavaLangObjectNull) {
                    viewModel.onClick(callbackArg_0);
                }
                break;
            }
            // Id 2 is attached to footerIcon.
            case 2: {
                // localize variables for thread safety
                // viewModel != null
                boolean viewModelJavaLangObjectNull = false;
                // viewModel
                OnboardingHomeFragment viewModel = this.mViewModel;
                viewModelJavaLangObjectNull = (viewModel) != (null);
                if (viewModelJavaLangObjectNull) {
                    viewModel.onClick(callbackArg_0);
                }
                break;
            }
            // Id 6 is attached to emailIcon.
            case 6: {
                // localize variables for thread safety
                // viewModel != null
                boolean viewModelJavaLangObjectNull = false;
                // viewModel
                OnboardingHomeFragment viewModel = this.mViewModel;
                viewModelJavaLangObjectNull = (viewModel) != (null);
                if (viewModelJavaLangObjectNull) {
                    viewModel.onClick(callbackArg_0);
                }
                break;
            }
            // Id 9 is attached to cornerIconA.
            case 9: {
                // localize variables for thread safety
                // viewModel != null
                boolean viewModelJavaLangObjectNull = false;
                // viewModel
                OnboardingHomeFragment viewModel = this.mViewModel;
                viewModelJavaLangObjectNull = (viewModel) != (null);
                if (viewModelJavaLangObjectNull) {
                    viewModel.onClick(callbackArg_0);
                }
                break;
            }
            // Id 5 is attached to cornerIconB.
            case 5: {
                // localize variables for thread safety
                // viewModel != null
                boolean viewModelJavaLangObjectNull = false;
                // viewModel
                OnboardingHomeFragment viewModel = this.mViewModel;
                viewModelJavaLangObjectNull = (viewModel) != (null);
                if (viewModelJavaLangObjectNull) {
                    viewModel.onClick(callbackArg_0);
                }
                break;
            }
            // Id 4 is attached to cornerIconE.
            case 4: {
                // localize variables for thread safety
                // viewModel != null
                boolean viewModelJavaLangObjectNull = false;
                // viewModel
                OnboardingHomeFragment viewModel = this.mViewModel;
                viewModelJavaLangObjectNull = (viewModel) != (null);
                if (viewModelJavaLangObjectNull) {
                    viewModel.onClick(callbackArg_0);
                }
                break;
            }
        }
    }
    // endregion

    @Override
    protected void executeBindings() {
        // Takes and zeroes the flags in one locked step, so bits set during this pass wait for the
        // next one instead of being erased.
        long dirtyFlags = 0;
        synchronized (this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
        // Only bit 0x2 reattaches listeners. The root is the one tag-cleared view that gets no
        // click listener here.
        if ((dirtyFlags & 0x2L) != 0) { this.topIcon.setOnClickListener(this.clickListener3);
            this.leftIcon.setOnClickListener(this.clickListener7);
            this.logoIcon.setOnClickListener(this.clickListener10);
            this.shieldIcon.setOnClickListener(this.clickListener1);
            this.badgeIcon.setOnClickListener(this.clickListener8);
            this.footerIcon.setOnClickListener(this.clickListener2);
            this.emailIcon.setOnClickListener(this.clickListener6);
            this.cornerIconA.setOnClickListener(this.clickListener9);
            this.cornerIconB.setOnClickListener(this.clickListener5);
            this.cornerIconE.setOnClickListener(this.clickListener4);
        }
    }
}
