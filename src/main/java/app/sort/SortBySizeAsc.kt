/*
 * Orders items by size in bytes, smallest first, using compareValues.
 */
package app.sort

import app.device.ListItem
import java.util.Comparator

class SortBySizeAsc() : Comparator<ListItem> {

	override fun compare(lhs: ListItem, rhs: ListItem): Int {
		return compareValues(lhs.getSizeBytes(), rhs.getSizeBytes())
	}

}
