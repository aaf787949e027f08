// Stand-in for the androidx data-binding runtime (androidx.databinding:databinding-runtime), which
// the Maven registry here does not serve. Only what the app's bindings use.
package androidx.databinding;

/**
 * The component handed to every binding. The app declares no binding adapters, so the
 * interface carries no getters (the data-binding compiler would generate them for instance
 * adapters).
 */
public interface DataBindingComponent {
}
