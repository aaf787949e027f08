/*
 * Callback interface for a group being collapsed or expanded, each given an int.
 */
package app.hosts;

public interface GroupToggleListener {
    void onGroupCollapsed(int i);

    void onGroupExpanded(int i);
}
