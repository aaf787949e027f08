/*
 * Orders items by date, latest first, by swapping the compareValues arguments.
 */
package app.sort

import app.device.ListItem
import java.util.Comparator

class SortByDateDesc() : Comparator<ListItem> {

	override fun compare(lhs: ListItem, rhs: ListItem): Int {
		return compareValues(rhs.getDateValue(), lhs.getDateValue())
	}

}
