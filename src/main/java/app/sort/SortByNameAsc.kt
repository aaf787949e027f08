/*
 * Orders items by name in ascending String order; null names come first.
 */
package app.sort

import app.device.ListItem
import java.util.Comparator

class SortByNameAsc() : Comparator<ListItem> {

	override fun compare(lhs: ListItem, rhs: ListItem): Int {
		return compareValues(lhs.getName(), rhs.getName())
	}

}
