// Stand-in for the androidx data-binding runtime (androidx.databinding:databinding-runtime), which
// the Maven registry here does not serve. It also stands in for the DataBinderMapperImpl that the
// data-binding compiler would generate: the map from layout to binding class is kept here.
package androidx.databinding;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

/**
 * Inflates a binding layout and creates its binding class, as the runtime does.
 */
public class DataBindingUtil {
    private static DataBindingComponent sDefaultComponent = null;

    /**
     * Layout name -> binding class. Each class has a public (DataBindingComponent, View)
     * constructor; the layout's root carries the tag "layout/<name>_0".
     */
    private static final Map<String, String> BINDING_CLASSES = new HashMap<>();

    static {
        BINDING_CLASSES.put("onboarding_p1", "app.bindings.HostListBinding");
        BINDING_CLASSES.put("onboarding_p2", "app.bindings.FileListBinding");
        BINDING_CLASSES.put("bga_action_bottom_sheet", "app.bindings.BottomSheetBinding");
        BINDING_CLASSES.put("file_operation_select_bottom_sheet", "app.bindings.ButtonBarBinding");
        BINDING_CLASSES.put("fragment_bga_list", "app.bindings.BgaFragmentBinding");
        BINDING_CLASSES.put("sort_bottom_sheet", "app.bindings.SortOptionsBinding");
        BINDING_CLASSES.put("screen_transfers", "app.bindings.FileTransfersBinding");
        BINDING_CLASSES.put("screen_host_details", "app.bindings.RemoteComputerBinding");
        BINDING_CLASSES.put("screen_alert_details", "app.bindings.TicketDetailsBinding");
    }

    private DataBindingUtil() {
    }

    public static void setDefaultComponent(DataBindingComponent bindingComponent) {
        sDefaultComponent = bindingComponent;
    }

    public static DataBindingComponent getDefaultComponent() {
        return sDefaultComponent;
    }

    public static <T extends ViewDataBinding> T inflate(LayoutInflater inflater, int layoutId,
            ViewGroup parent, boolean attachToParent) {
        return inflate(inflater, layoutId, parent, attachToParent, sDefaultComponent);
    }

    public static <T extends ViewDataBinding> T inflate(LayoutInflater inflater, int layoutId,
            ViewGroup parent, boolean attachToParent, DataBindingComponent bindingComponent) {
        final boolean useChildren = parent != null && attachToParent;
        final int startChildren = useChildren ? parent.getChildCount() : 0;
        final View view = inflater.inflate(layoutId, parent, attachToParent);
        if (useChildren) {
            return bindToAddedViews(bindingComponent, parent, startChildren, layoutId);
        } else {
            return bind(bindingComponent, view, layoutId);
        }
    }

    /** Sets the activity's content to the layout and returns the layout's binding. */
    public static <T extends ViewDataBinding> T setContentView(Activity activity, int layoutId) {
        return setContentView(activity, layoutId, sDefaultComponent);
    }

    public static <T extends ViewDataBinding> T setContentView(Activity activity, int layoutId,
            DataBindingComponent bindingComponent) {
        activity.setContentView(layoutId);
        View decorView = activity.getWindow().getDecorView();
        ViewGroup contentView = (ViewGroup) decorView.findViewById(android.R.id.content);
        return bindToAddedViews(bindingComponent, contentView, 0, layoutId);
    }

    /** The binding whose root is this view, or null. */
    @SuppressWarnings("unchecked")
    public static <T extends ViewDataBinding> T getBinding(View view) {
        return (T) ViewDataBinding.getBinding(view);
    }

    private static <T extends ViewDataBinding> T bindToAddedViews(DataBindingComponent component,
            ViewGroup parent, int startChildren, int layoutId) {
        // The app's binding layouts have a single root (no <merge>), so one view was added.
        final int endChildren = parent.getChildCount();
        if (endChildren - startChildren != 1) {
            throw new IllegalStateException("Binding layouts with " + (endChildren - startChildren)
                    + " roots are not supported");
        }
        return bind(component, parent.getChildAt(endChildren - 1), layoutId);
    }

    @SuppressWarnings("unchecked")
    static <T extends ViewDataBinding> T bind(DataBindingComponent bindingComponent, View root,
            int layoutId) {
        String layoutName = root.getResources().getResourceEntryName(layoutId);
        String className = BINDING_CLASSES.get(layoutName);
        if (className == null) {
            // as the generated mapper: a layout without a binding gives null
            return null;
        }
        Object tag = root.getTag();
        if (!("layout/" + layoutName + "_0").equals(tag)) {
            throw new IllegalArgumentException("The tag for " + layoutName + " is invalid. Received: " + tag);
        }
        try {
            return (T) Class.forName(className)
                    .getConstructor(DataBindingComponent.class, View.class)
                    .newInstance(bindingComponent, root);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new RuntimeException(cause);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("No binding class " + className + " for " + layoutName, e);
        }
    }
}
