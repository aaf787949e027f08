/*
 * Orders items by date, earliest first; compareValues puts null dates first.
 */
package app.sort

import app.device.ListItem
import java.util.Comparator

class SortByDateAsc() : Comparator<ListItem> {

	override fun compare(lhs: ListItem, rhs: ListItem): Int {
		return compareValues(lhs.getDateValue(), rhs.getDateValue())
	}

}
