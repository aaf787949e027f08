/*
 * Orders items by size in bytes, largest first, by swapping the arguments.
 */
package app.sort

import app.device.ListItem
import java.util.Comparator

class SortBySizeDesc() : Comparator<ListItem> {

	override fun compare(lhs: ListItem, rhs: ListItem): Int {
		return compareValues(rhs.getSizeBytes(), lhs.getSizeBytes())
	}

}
