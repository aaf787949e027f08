/*
 * Orders items by name, descending, by swapping the compareValues arguments.
 */
package app.sort

import app.device.ListItem
import java.util.Comparator

class SortByNameDesc() : Comparator<ListItem> {

	override fun compare(lhs: ListItem, rhs: ListItem): Int {
		return compareValues(rhs.getName(), lhs.getName())
	}

}
