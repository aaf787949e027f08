package app.device

import android.text.TextUtils
import android.text.format.DateFormat
import app.controller.MainController
import java.util.Calendar
import java.util.Random

class ListItem {
    /**
     * ID of the list item (either a long int or a unique string)
     */
    private var id = 0L

    /**
     * Text representation of the ID of the list item
     */
    private var idText = ""

    /**
     * Type of the item (file, directory, etc.)
     */
    private var type = TYPE_UNKNOWN

    /**
     * Name of the list item (e.g. file name)
     */
    private var name = ""

    /**
     * Count of objects (typically files) in the directory
     */
    private var count = 0L

    /**
     * Text representation of the count
     */
    private var countText = ""

    /**
     * Size of the item (e.g. size of a file)
     */
    private var sizeBytes = 0L

    /**
     * Text representation of the size
     */
    private var sizeText = ""

    /**
     * Creation or modification date of the item
     */
    private var dateValue = 0L

    /**
     * Text representation of the creation or modification date
     */
    private var dateText = ""

    /**
     * ListItem constructor with a long ID, which can be used for handles and other short IDs.
     *
     * @param id LMIListItem ID
     * @param name name of the list item
     */
    constructor(id: Long, type: Int, name: String, count: String, size: String) {
        this.id = id
        idText = id.toString()
        parseFields(type, name, count, size, "")
    }

    /**
     * ListItem constructor with a String ID. A new long int ID will be generated as well.
     *
     * @param sID LMIListItem ID
     * @param name name of the list item
     */
    constructor(sID: String, type: Int, name: String, count: String, size: String) {
        // String-ID items get a random long ID, so equal string IDs still yield different long
        // IDs. Collisions are not ruled out.
        id = random.nextLong()
        idText = sID
        parseFields(type, name, count, size, "")
    }

    /**
     * ListItem constructor with a String ID. A new long int ID will be generated as well.
     *
     * @param sID LMIListItem ID
     * @param name name of the list item
     */
    constructor(sID: String, type: Int, name: String, count: String, size: String, date: String) {
        id = random.nextLong()
        idText = sID
        parseFields(type, name, count, size, date)
    }

    /**
     * Returns the ID of the list item
     *
     * @return ID of the list item
     */
    val getId: Long?
        get() = id

    /**
     * Returns the name of the list item
     *
     * @return name of the list item
     */
    fun getName(): String {
        return name
    }

    /**
     * Returns the String ID of the list item
     *
     * @return String ID of the list item
     */
    fun getIdText(): String {
        return idText
    }

    /**
     * Returns the count of the list item
     *
     * @return count of the list item
     */
    fun getCount(): Long {
        // Any negative stored value is reported as -1. The same clamp applies to size and date.
        return Math.max(-1, count)
    }

    /**
     * Returns the String representation of the count of the list item
     *
     * @return String representation of the count of the list item
     */
    fun getCountText(): String {
        return countText
    }

    /**
     * Returns the size of the list item
     *
     * @return size of the list item
     */
    fun getSizeBytes(): Long {
        return Math.max(-1, sizeBytes)
    }

    /**
     * Returns the String representation of the size of the list item
     *
     * @return String representation of the size of the list item
     */
    fun getSizeText(): String? {
        return sizeText
    }

    /**
     * Returns the creation or modification date of the list item
     *
     * @return creation or modification date of the list item
     */
    fun getDateValue(): Long {
        return Math.max(-1, dateValue)
    }

    /**
     * Returns the creation or modification date in String format of the list item
     *
     * @return date of the list item as a String
     */
    fun getDateText(): String {
        return dateText
    }

    /**
     * Returns the type of the list item (eg. directory, file...)
     *
     * @return type of the list item
     */
    fun getType(): Int {
        return type
    }

    /**
     * Parses the given fields of the object
     *
     * @param aName name of the list item
     * @param aCount count of the list item
     * @param aSize size of the list item
     * @param aDate creation or modification date of the list item
     */
    private fun parseFields(aType: Int, aName: String, aCount: String, aSize: String, aDate: String) {
        type = aType
        name = aName

        // parse item count value
        countText = aCount
        try {
            count = aCount.toLong()
        }
        catch (ex: Exception) {
            // An unparseable count is stored as 0, while countText keeps the raw text. Callers
            // cannot tell "0" from garbage by the number alone.
            count = 0
        }
        if (TextUtils.isEmpty(countText)) {
            countText = "-"
        }

        // parse item size value
        sizeText = aSize
        try {
            // remove all spaces and replace any comma with dot
            sizeBytes = aSize.replace(" ", "").replace(",", ".")
                // remove decimal point
                .let { size ->
                    val decPointIdx = size.indexOf('.')
                    // A dot with at least three characters between it and the unit is dropped as a
                    // thousands separator: "1.024 KB" becomes "1024KB", which is 1048576 bytes.
                    // "12.5" keeps its dot and gives 12.
                    if (decPointIdx != -1 && decPointIdx < size.trimEnd { it.isLetter() }.length - 3)
                        size.substring(0, decPointIdx) + size.substring(decPointIdx + 1)
                    else
                        size
                }
                // check unit
                .let { size ->
                    when {
                        size.endsWith("kb", true) -> Pair(1024L, size.substring(0, size.length - 2))
                        size.endsWith("mb", true) -> Pair(1048576L, size.substring(0, size.length - 2))
                        size.endsWith("gb", true) -> Pair(1073741824L, size.substring(0, size.length - 2))
                        else -> Pair(1L, size)
                    }
                }
                // convert to bytes
                .let { (unit, numbersInBytes) -> (numbersInBytes.toDouble() * unit).toLong() }
        }
        catch (ex: Exception) {
            // sizeText keeps the raw input whatever the parse gave. It becomes "-" only when the
            // input is empty.
            sizeBytes = 0
        }
        if (TextUtils.isEmpty(sizeText)) {
            sizeText = "-"
        }

        // parse item date value
        dateText = aDate
        try {
            // dateValue is taken from the raw text before any reformatting. A YYYYMMDD directory
            // date keeps that eight-digit number while dateText changes.
            dateValue = aDate.toLong()
        }
        catch (ex: Exception) {
            dateValue = 0
        }
        if (TextUtils.isEmpty(dateText)) {
            dateText = "-"
        }
        else if (type == TYPE_DIRECTORY && dateText.length == 8) {
            // if we have the date in YYYYMMDD format, try to convert to native date format
            try {
                // Fields are cut by position, so any eight-character text is tried. A non-digit
                // part throws and leaves the raw text.
                val year = dateText.substring(0, 4).toInt()
                val month = dateText.substring(4, 6).toInt()
                val day = dateText.substring(6, 8).toInt()
                val df = DateFormat.getDateFormat(MainController.getInstance().context)
                val cal = Calendar.getInstance()
                // Calendar months are zero-based. Calendar is lenient by default, so an
                // out-of-range day rolls over instead of throwing.
                cal.set(year, month - 1, day)
                dateText = df.format(cal.time)
            }
            catch (ex: Exception) {
                // ignore this error, just use the unformatted value
            }
        }
    }

    companion object {
        private val TYPE_UNKNOWN   = 0x00

        private val TYPE_FILE      = 0x01

        private val TYPE_DIRECTORY = 0x02

        /**
         * Random object used for generating item ids
         */
        private val random = Random()

        /**
         * Returns a type value for unknown type items
         *
         * @return a type value for unknown type items
         */
        val typeUnknown: Int
            get() = TYPE_UNKNOWN

        /**
         * Returns a type value for file items
         *
         * @return a type value for file items
         */
        val typeFile: Int
            get() = TYPE_FILE

        /**
         * Returns a type value for directory items
         *
         * @return a type value for directory items
         */
        val typeDirectory: Int
            get() = TYPE_DIRECTORY
    }
}
