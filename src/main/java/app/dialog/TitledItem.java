/*
 * Provides a title and a subtitle string for an item.
 */
package app.dialog;

public interface TitledItem {

    String getTitle();

    String getSubtitle();
}
