/*
 * Backs a list view with a full item list and a filtered copy, and places one invisible spacer row
 * in front of the items. The filtered copy is rebuilt whenever setItems is called or filterText
 * changes. Because of the spacer, position 0 is empty and position n shows filteredItems[n-1], so
 * getCount, getItem and getItemId all shift by one. getView reuses rows through a ViewHolder and
 * fills them in one of three ways by item type. File rows show a CPU percentage and a memory size,
 * unknown-type rows show capitalised status text, and directory rows show count, size and date
 * with a separator.
 */
package app.hosts

import android.content.Context
import android.graphics.Color
import android.text.Spannable
import android.text.style.BackgroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.TextView
import app.controller.MainController
import app.device.ListItem
import com.mivilin.ignition.android.util.FileLogger
import com.mivilin.ignitionpro.android.R
import java.util.Locale

class BGAAdapter: BaseAdapter(), HeaderHeightListener {

	/**
	 * Holds the very list passed to setItems, not a copy, so clearItems also empties the caller's
	 * list.
	 */
	private var allItems = ArrayList<ListItem>()
	/**
	 * applyFilter replaces this with a new list each time instead of changing it in place.
	 */
	private var filteredItems = ArrayList<ListItem>()

	private var headerHeight = 0
	/**
	 * Loaded from localization on the first file row and then cached; an empty cpuLabel means the
	 * labels have not been loaded yet.
	 */
	private var cpuLabel = ""
	private var memLabel = ""
	var filterText = ""
		set(value) {
			field = value
			applyFilter()
		}

	fun clearItems() {
		allItems.clear()
		filteredItems.clear()
		notifyDataSetChanged()
	}

	private fun applyFilter() {

		filteredItems = ArrayList()

		for(item1 in allItems) {

			// An empty filter matches everything. Otherwise the match is a case-insensitive
			// substring test, so "Ab" matches "cab", and items with a null name are dropped.
			var match = filterText.isEmpty()
			if(!match) {
				val itemName = item1.getName()
				if(itemName != null) {
					match = itemName.lowercase(Locale.getDefault()).contains(filterText.lowercase(Locale.getDefault()))
				}
			}

			if(match) {
				filteredItems.add(item1)
			}
		}

		notifyDataSetChanged()
	}

	fun setItems(bgAccessList: ArrayList<ListItem>) {
		allItems = bgAccessList
		applyFilter()
	}

	// Interface overrides:

	override fun setFirstGroupHeight(height: Int) {
		headerHeight = height
		notifyDataSetChanged()
	}

	override fun getItem(position: Int): ListItem? {
		// Position 0 is the spacer and returns null. With 3 items, positions 1 to 3 map to indexes
		// 0 to 2.
		if(position in 1..filteredItems.size) {
			return filteredItems[position - 1]
		}
		return null
	}

	override fun getItemId(position: Int): Long {
		if(position in 1..filteredItems.size) {
			return filteredItems[position - 1].getId!!
		}
		// The spacer and any position out of range use the position itself as the id.
		return position.toLong()
	}

	override fun getCount(): Int {
		// The extra 1 is the spacer row, so an empty list still reports a count of 1.
		return 1 + filteredItems.size
	}

	override fun getView(position: Int, origView: View?, parent: ViewGroup?): View? {

		if(parent == null) {
			LOG.warning("ListView doesn't exist!!!", FileLogger.ZONE_W)
			return null
		}

		val inflater = parent.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
		val view: View

		val viewHolder: ViewHolder

		// A new row looks up its child views once and stores them in the tag. A recycled row reads
		// them back from the tag.
		if(origView == null) {

			viewHolder = ViewHolder()

			view = inflater.inflate(R.layout.row_bgaccess_item, null)

			viewHolder.nameView = view.findViewById<View>(R.id.row_bga_item_name) as TextView
			viewHolder.val1View = view.findViewById<View>(R.id.row_bga_item_val1) as TextView
			viewHolder.val2View = view.findViewById<View>(R.id.row_bga_item_val2) as TextView
			viewHolder.separatorView = view.findViewById<View>(R.id.row_bga_item_sep23) as TextView
			viewHolder.val3View = view.findViewById<View>(R.id.row_bga_item_val3) as TextView

			view.setTag(viewHolder)
		} else {
			view = origView
			viewHolder = view.tag as ViewHolder
		}

		// Layout params and visibility are set on every bind, because a recycled view may have
		// been used as the spacer or as an item row.
		if(position == 0) {
			// the first row is an invisible spacer as tall as the header
			view.layoutParams = AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, headerHeight)
			view.visibility = View.INVISIBLE
		} else {
			view.layoutParams = AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
			view.visibility = View.VISIBLE
		}

		// The spacer has no item, so it returns here once it has been sized.
		val item = getItem(position) ?: return view

		val lcName = item.getName()?.lowercase(Locale.getDefault())

		if(filterText.isNotEmpty() && lcName != null && lcName.lowercase(Locale.getDefault()).contains(filterText.lowercase(Locale.getDefault()))) {
			// The index is found in the lowercased name but applied to the original name. The span
			// covers filterText.length characters from that index.
			val foundIndex: Int = lcName.indexOf(filterText.lowercase(Locale.getDefault()))
			val spannableStr = Spannable.Factory.getInstance().newSpannable(item.getName())
			spannableStr.setSpan(BackgroundColorSpan(HostAdapter.highlightColor), foundIndex, foundIndex + filterText.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
			viewHolder.nameView?.text = spannableStr
		} else {
			viewHolder.nameView?.text = item.getName()
		}

		if(item.getType() == ListItem.typeFile) {

			viewHolder.separatorView?.visibility = View.GONE
			viewHolder.val3View?.visibility = View.GONE
			try {
				// An id text of "0" greys out the name and also stops the CPU value from turning
				// red.
				if("0" == item.getIdText()) {
					viewHolder.nameView!!.setTextColor(Color.GRAY)
				} else {
					viewHolder.nameView!!.setTextColor(Color.BLACK)
				}
				if(cpuLabel.isEmpty()) {
					cpuLabel = MainController.getInstance().localizationHandler.getMessage(244)
					memLabel = MainController.getInstance().localizationHandler.getMessage(140)
				}
				viewHolder.val1View!!.text = cpuLabel + ": " + item.getCountText() + "%"
				// CPU values above 50 turn red. For example, a count of 51 with id text "12" is
				// shown red.
				if (item.getCount() > 50 && "0" != item.getIdText()) {
					viewHolder.val1View!!.setTextColor(colorRed)
				} else {
					viewHolder.val1View!!.setTextColor(Color.GRAY)
				}
				// Values of 1048576 and above are divided by 1048576 and labelled MB, so 1572864
				// rounds to 2 MB. Smaller positive values are divided by 1024 and labelled KB, so
				// 3000 rounds to 3 KB. Zero or a negative value shows "-".
				val kbSize = item.getSizeBytes()
				if (kbSize > 0) {
					if (kbSize >= 1024 * 1024) {
						viewHolder.val2View!!.text = "$memLabel: ${Math.round(kbSize.toFloat() / (1024 * 1024))} MB"
					} else {
						viewHolder.val2View!!.text = "$memLabel: ${Math.round(kbSize.toFloat() / 1024)} KB"
					}
				} else {
					viewHolder.val2View!!.text = "$memLabel: -"
				}
				viewHolder.val2View!!.setTextColor(Color.GRAY)

			} catch (e: Exception) {
			}
		} else if(item.getType() == ListItem.typeUnknown) {

			viewHolder.separatorView?.visibility = View.GONE
			viewHolder.val3View?.visibility = View.GONE

			// A size text of "disabled", in any case, greys out the name.
			when {
				"disabled".equals(item.getSizeText(), ignoreCase = true) -> {
					viewHolder.nameView!!.setTextColor(Color.GRAY)
				}
				else -> {
					viewHolder.nameView!!.setTextColor(Color.BLACK)
				}
			}

			// first letter upper case, the rest lower case
			if(item.getCountText()!!.length > 1) {
				// "STARTED" becomes "Started". Text of one character is shown unchanged.
				viewHolder.val1View!!.text = item.getCountText().toString().substring(0, 1).uppercase(Locale.getDefault()) + item.getCountText().toString().substring(1).lowercase(Locale.getDefault())
			} else {
				viewHolder.val1View!!.text = item.getCountText().toString()
			}

			when {
				item.getCountText().equals("started", ignoreCase = true) -> {
					viewHolder.val1View!!.setTextColor(colorGreen)
				}
				item.getCountText().equals("stopped", ignoreCase = true) -> {
					viewHolder.val1View!!.setTextColor(colorRed)
				}
				else -> {
					viewHolder.val1View!!.setTextColor(Color.GRAY)
				}
			}

			if(item.getSizeText()!!.length > 1) {
				viewHolder.val2View!!.text = item.getSizeText().toString().substring(0, 1).uppercase(Locale.getDefault()) + item.getSizeText().toString().substring(1).lowercase(Locale.getDefault())
			}

		} else if(item.getType() == ListItem.typeDirectory) {

			// Only directory rows show the separator and the third value. The other types hide
			// them, and that matters because rows are recycled across types.
			viewHolder.separatorView?.visibility = View.VISIBLE
			viewHolder.val3View?.visibility = View.VISIBLE

			viewHolder.val1View!!.text = item.getCountText().toString()
			viewHolder.val2View!!.text = item.getSizeText().toString()
			viewHolder.val3View!!.text = item.getDateText().toString()

		}

		return view
	}

	class ViewHolder() {
		var nameView: TextView? = null
		var val1View : TextView? = null
		var val2View: TextView? = null
		var separatorView: TextView? = null
		var val3View: TextView? = null
	}

	companion object {

		/**
		 * Red marks high CPU and stopped status; green marks started status.
		 */
		private val colorRed = Color.parseColor("#ffaa1111")
		private val colorGreen = Color.parseColor("#ff11aa11")

		private val LOG = FileLogger.createTagLogger("BGAAdapter")
	}

}
