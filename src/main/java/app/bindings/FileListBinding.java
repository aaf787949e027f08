/*
 * Makes seven views of the onboarding file-list screen pass their taps to an
 * OnboardingFileListFragment. The static viewIndexMap tells mapBindings which slot of a 48-element
 * array each id-found view goes to. The private constructor hands those slots, cast to their view
 * types, to OnboardingBinding in that constructor's parameter order. It then clears the tags of
 * the views at slots 0–7, builds one ClickCallback for each source id 1–7, and calls
 * invalidateAll. That sets dirty bit 0x2, so the next executeBindings attaches the listeners,
 * while setHandler only swaps the fragment that onClick reads at tap time.
 */
package app.bindings;

import android.util.SparseIntArray;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;

import com.google.android.material.tabs.TabItem;
import com.google.android.material.tabs.TabLayout;
import com.mivilin.ignitionpro.android.R;

import app.callback.ClickCallback;
import app.dialog.OnboardingFileListFragment;

/**
 * As a ClickCallbackOwner it is the object each ClickCallback is built with, and onClick(int,
 * View) below receives the id that callback was given.
 */
public class FileListBinding extends OnboardingBinding implements ClickCallback.ClickCallbackOwner {

    // region data binding stuff
    private static final SparseIntArray viewIndexMap = new SparseIntArray();

    static {
        // Maps a layout view id to its slot in the array mapBindings returns. For example,
        // fake_ab_title lands in bindings[9], which the constructor passes on as statusTextC.
        // Slots 0–7 have no entry here because those views are found through their binding tags,
        // and every index must stay below the 48 passed to mapBindings.
        viewIndexMap.put(R.id.fake_action_bar_bg, 8);
        viewIndexMap.put(R.id.fake_ab_title, 9);
        viewIndexMap.put(R.id.file_list_menu_item_add_sort, 10);
        viewIndexMap.put(R.id.file_list_menu_item_new_dir, 11);
        viewIndexMap.put(R.id.file_list_menu_item_more, 12);
        viewIndexMap.put(R.id.file_list_breadcrumb_top_gray_line, 13);
        viewIndexMap.put(R.id.file_list_breadcrumbs, 14);
        viewIndexMap.put(R.id.file_list_breadcrumb_container1, 15);
        viewIndexMap.put(R.id.file_list_localfiles, 16);
        viewIndexMap.put(R.id.file_list_breadcrumb_container2, 17);
        viewIndexMap.put(R.id.file_list_appsprivate, 18);
        viewIndexMap.put(R.id.file_list_breadcrumb_bottom_gray_line, 19);
        viewIndexMap.put(R.id.file_list_row1, 20);
        // Only the index matters, not the put order. Row 1 spans slots 20–25, with its status icon
        // at 21 and its gray line at 25, and row 2 follows the same pattern at 26–31.
        viewIndexMap.put(R.id.file_list_row1_bottom_gray_line, 25);
        viewIndexMap.put(R.id.file_list_row1_lblfiledate, 23);
        viewIndexMap.put(R.id.file_list_row1_lblfilename, 22);
        viewIndexMap.put(R.id.file_list_row1_moreoptions, 24);
        viewIndexMap.put(R.id.file_list_row1_status_icon, 21);
        viewIndexMap.put(R.id.file_list_row2, 26);
        viewIndexMap.put(R.id.file_list_row2_bottom_gray_line, 31);
        viewIndexMap.put(R.id.file_list_row2_lblfiledate, 29);
        viewIndexMap.put(R.id.file_list_row2_lblfilename, 28);
        viewIndexMap.put(R.id.file_list_row2_moreoptions, 30);
        viewIndexMap.put(R.id.file_list_row2_status_icon, 27);
        viewIndexMap.put(R.id.bottom_nav_computers_or_login_icon, 32);
        viewIndexMap.put(R.id.bottom_nav_computers_or_login_text, 33);
        viewIndexMap.put(R.id.bottom_nav_files_icon, 34);
        viewIndexMap.put(R.id.bottom_nav_files_text, 35);
        viewIndexMap.put(R.id.bottom_nav_alerts_icon, 36);
        viewIndexMap.put(R.id.bottom_nav_alerts_text, 37);
        viewIndexMap.put(R.id.bottom_nav_settings_icon, 38);
        viewIndexMap.put(R.id.bottom_nav_settings_text, 39);
        viewIndexMap.put(R.id.file_list_tablayout, 40);
        viewIndexMap.put(R.id.file_list_this_device, 41);
        viewIndexMap.put(R.id.blocking_bg, 42);
        viewIndexMap.put(R.id.focus, 43);
        viewIndexMap.put(R.id.bubble, 44);
        viewIndexMap.put(R.id.explanation_icon, 45);
        viewIndexMap.put(R.id.explanation_title, 46);
        viewIndexMap.put(R.id.explanation_desc, 47);
    }

    /**
     * One listener per clickable view, named after its source id; each is final and built once in
     * the constructor, so every full rebind reattaches the same instances.
     */
    private final View.OnClickListener clickListener5;
    private final View.OnClickListener clickListener1;
    private final View.OnClickListener clickListener6;
    private final View.OnClickListener clickListener2;
    private final View.OnClickListener clickListener7;
    private final View.OnClickListener clickListener3;
    private final View.OnClickListener clickListener4;
    // endregion

    private long dirtyFlags = -1L;

    public FileListBinding(DataBindingComponent bindingComponent, View root) {
        // mapBindings scans the view tree under root and returns 48 slots, filled from
        // viewIndexMap and from binding tags, which the private constructor then unpacks.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 48, null, viewIndexMap));
    }

    private FileListBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Arguments must follow OnboardingBinding's parameter order exactly, since the casts are
        // the only link between a slot and a field. For example, bindings[7] becomes statusIconA,
        // and bindings[0], the layout root, becomes rootConstraintLayout. A localFieldCount of 0
        // means no observable fields are tracked.
        super(bindingComponent, root, 0
                , (android.widget.LinearLayout) bindings[42]
                , (android.widget.ImageView) bindings[36]
                , (android.widget.TextView) bindings[37]
                , (android.widget.ImageView) bindings[32]
                , (android.widget.TextView) bindings[33]
                , (android.widget.ImageView) bindings[34]
                , (android.widget.TextView) bindings[35]
                , (android.widget.ImageView) bindings[38]
                , (android.widget.TextView) bindings[39]
                , (android.view.View) bindings[44]
                , (android.widget.ImageView) bindings[7]
                , (android.widget.TextView) bindings[47]
                , (android.widget.ImageView) bindings[45]
                , (android.widget.TextView) bindings[46]
                , (android.widget.TextView) bindings[9]
                , (android.widget.LinearLayout) bindings[8]
                , (android.widget.TextView) bindings[18]
                , (android.view.View) bindings[19]
                , (android.widget.LinearLayout) bindings[15]
                , (android.widget.LinearLayout) bindings[17]
                , (android.view.View) bindings[13]
                , (android.widget.LinearLayout) bindings[14]
                , (android.widget.ImageView) bindings[5]
                , (android.widget.TextView) bindings[16]
                , (android.widget.ImageView) bindings[10]
                , (android.widget.ImageView) bindings[12]
                , (android.widget.ImageView) bindings[11]
                , (android.widget.ImageView) bindings[2]
                , (android.widget.ImageView) bindings[1]
                , (android.widget.LinearLayout) bindings[20]
                , (android.view.View) bindings[25]
                , (android.widget.TextView) bindings[23]
                , (android.widget.TextView) bindings[22]
                , (android.widget.ImageView) bindings[24]
                , (android.widget.ImageView) bindings[3]
                , (android.widget.ImageView) bindings[21]
                , (android.widget.LinearLayout) bindings[26]
                , (android.view.View) bindings[31]
                , (android.widget.ImageView) bindings[4]
                , (android.widget.TextView) bindings[29]
                , (android.widget.TextView) bindings[28]
                , (android.widget.ImageView) bindings[30]
                , (android.widget.ImageView) bindings[27]
                , (TabLayout) bindings[40]
                , (android.widget.ImageView) bindings[6]
                , (TabItem) bindings[41]
                , (android.widget.ImageView) bindings[43]
                , (ConstraintLayout) bindings[0]
        );
        // Clears the binding tags on slots 0–7, the views mapBindings found by tag: statusIconA is
        // slot 7, rowIconA 5, rowIconE 2, rowIconF 1, rowIconH 3, rowIconJ 4, footerIconA 6 and
        // the root 0.
        this.statusIconA.setTag(null);
        this.rowIconA.setTag(null);
        this.rowIconE.setTag(null);
        this.rowIconF.setTag(null);
        this.rowIconH.setTag(null);
        this.rowIconJ.setTag(null);
        this.footerIconA.setTag(null);
        this.rootConstraintLayout.setTag(null);
        // Links this binding to root so DataBindingUtil can look it up from the view.
        setRootTag(root);

        // listeners
        clickListener5 = new ClickCallback(this, 5);
        // Each ClickCallback pairs this owner with a fixed id; the ids only pick a switch case in
        // onClick, where all of them lead to the same handler call.
        clickListener1 = new ClickCallback(this, 1);
        clickListener6 = new ClickCallback(this, 6);
        clickListener2 = new ClickCallback(this, 2);
        clickListener7 = new ClickCallback(this, 7);
        clickListener3 = new ClickCallback(this, 3);
        clickListener4 = new ClickCallback(this, 4);
        // Runs after every listener field is assigned, since the bind pass it schedules reads
        // them.
        invalidateAll();
    }

    /**
     * Sets dirtyFlags to exactly 0x2, the bit executeBindings acts on. The field starts at -1L,
     * every bit set, but this call from the constructor replaces that straight away. Assigning
     * rather than OR-ing drops a pending 0x1, which costs nothing because that bit starts no work.
     */
    @Override
    public void invalidateAll() {
        synchronized (this) {
            dirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        // Any set bit counts as pending, including 0x1 alone, which the next executeBindings
        // clears without touching a view.
        synchronized (this) {
            if (dirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void setHandler(OnboardingFileListFragment Handler) {
        // The handler write sits outside the synchronized block that guards dirtyFlags. Because
        // onClick reads this.handler when each tap happens, a new handler takes effect on the next
        // tap without the listeners being reattached.
        this.handler = Handler;
        synchronized (this) {
            dirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(1);
        super.requestRebind();
    }

    // region onclick listeners
    @Override
    public final void onClick(int sourceId, android.view.View callbackArg_0) {
        // Every source id runs the same code. this.handler is read once into a local, so the null
        // test and the call use one reference even if setHandler runs in between. handler.onClick
        // then gets the tapped view and has to tell the views apart itself. Taps before
        // setHandler, or after it is given null, do nothing, and an id outside 1–7 matches no
        // case.
        switch (sourceId) {
            // Id 5 is attached to rowIconA.
            case 5: {
                // localize variables for thread safety
                // handler != null
                boolean handlerJavaLangObjectNull = false;
                // handler
                OnboardingFileListFragment handler = this.handler;
                handlerJavaLangObjectNull = (handler) != (null);
                if (handlerJavaLangObjectNull) {
                    handler.onClick(callbackArg_0);
                }
                break;
            }
            // Id 1 is attached to rowIconF.
            case 1: {
                // localize variables for thread safety
                // handler != null
                boolean handlerJavaLangObjectNull = false;
                // handler
                OnboardingFileListFragment handler = this.handler;
                handlerJavaLangObjectNull = (handler) != (null);
                if (handlerJavaLangObjectNull) {
                    handler.onClick(callbackArg_0);
                }
                break;
            }
            // Id 6 is attached to footerIconA.
            case 6: {
                // localize variables for thread safety
                // handler != null
                boolean handlerJavaLangObjectNull = false;
                // handler
                OnboardingFileListFragment handler = this.handler;
                handlerJavaLangObjectNull = (handler) != (null);
                if (handlerJavaLangObjectNull) {
                    handler.onClick(callbackArg_0);
                }
                break;
            }
            // Id 2 is attached to rowIconE.
            case 2: {
                // localize variables for thread safety
                // handler != null
                boolean handlerJavaLangObjectNull = false;
                // handler
                OnboardingFileListFragment handler = this.handler;
                handlerJavaLangObjectNull = (handler) != (null);
                if (handlerJavaLangObjectNull) {
                    handler.onClick(callbackArg_0);
                }
                break;
            }
            // Id 7 is attached to statusIconA.
            case 7: {
                // localize variables for thread safety
                // handler != null
                boolean handlerJavaLangObjectNull = false;
                // handler
                OnboardingFileListFragment handler = this.handler;
                handlerJavaLangObjectNull = (handler) != (null);
                if (handlerJavaLangObjectNull) {
                    handler.onClick(callbackArg_0);
                }
                break;
            }
            // Id 3 is attached to rowIconH.
            case 3: {
                // localize variables for thread safety
                // handler != null
                boolean handlerJavaLangObjectNull = false;
                // handler
                OnboardingFileListFragment handler = this.handler;
                handlerJavaLangObjectNull = (handler) != (null);
                if (handlerJavaLangObjectNull) {
                    handler.onClick(callbackArg_0);
                }
                break;
            }
            // Id 4 is attached to rowIconJ.
            case 4: {
                // localize variables for thread safety
                // handler != null
                boolean handlerJavaLangObjectNull = false;
                // handler
                OnboardingFileListFragment handler = this.handler;
                handlerJavaLangObjectNull = (handler) != (null);
                if (handlerJavaLangObjectNull) {
                    handler.onClick(callbackArg_0);
                }
                break;
            }
        }
    }
    // endregion

    @Override
    protected void executeBindings() {
        // Copies the flags and zeroes them in one locked step, so a bit set while this pass runs
        // survives for the next pass instead of being erased by it.
        long dirtyFlags = 0;
        synchronized (this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
        // Only bit 0x2 from invalidateAll attaches listeners; a pass started by setHandler alone
        // sees just 0x1 and changes nothing.
        if ((dirtyFlags & 0x2L) != 0) { this.statusIconA.setOnClickListener(this.clickListener7);
            this.rowIconA.setOnClickListener(this.clickListener5);
            this.rowIconE.setOnClickListener(this.clickListener2);
            this.rowIconF.setOnClickListener(this.clickListener1);
            this.rowIconH.setOnClickListener(this.clickListener3);
            this.rowIconJ.setOnClickListener(this.clickListener4);
            this.footerIconA.setOnClickListener(this.clickListener6);
        }
    }
}
