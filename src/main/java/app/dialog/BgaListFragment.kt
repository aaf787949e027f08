/*
 * Shows a dashboard for one Host and switches the same view between that dashboard, the app,
 * process and service lists, and a remote screen image. Each mode sets apiPath and requestParams
 * through setRequest, and reloadData passes them, with a signed sort code, to the BGAPresenter
 * built in onCreateView. While the dashboard is showing, scheduleCommand hands a finished path to
 * requestCommand, which walks a fixed chain of dashboard requests ending in a repeating
 * /perfview.json poll. Dashboard sections collapse under clickable headers, and their state
 * persists in the CollapsedHeaderIDs preference. The binding and presenter exist only between
 * onCreateView and onDestroyView, so methods using binding!! or presenter!! must run inside that
 * window.
 */
package app.dialog

import android.content.DialogInterface
import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.databinding.DataBindingUtil
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.mivilin.ignition.android.model.Host
import com.mivilin.ignition.android.net.LMITrackHelper
import app.hosts.BGAAdapter
import com.mivilin.ignition.android.util.AppRestartManager
import com.mivilin.ignition.android.util.FileLogger
import com.mivilin.ignitionpro.android.R
import app.controller.MainController
import app.bindings.BgaFragmentBaseBinding
import app.bindings.SortOptionsBinding
import app.sort.BGAPresenter
import java.util.HashMap
import kotlin.math.max

/**
 * Implements View.OnKeyListener only to forward key events to the presenter (see onKey).
 */
class BgaListFragment : TaskFragment(), View.OnKeyListener {
    /**
     * Nullable, so a missing saved value stays null; isStandAlone treats null and false alike.
     */
    private var standAlone: Boolean? = false
    var host: Host? = null
        private set
    var binding: BgaFragmentBaseBinding? = null
        private set
    private var presenter: BGAPresenter? = null
    private var searchWatcher: TextWatcher? = null
    /**
     * Current request path. Besides being what reloadData sends, it decides the list mode:
     * "processes", "services" and the apps path make isProcessesList, isServicesList and
     * isAppsList true. /perfview.json and /screen.png get special handling in isValidRsaId.
     */
    private var apiPath = "/api/dashboard/sysinfo.json"
    /**
     * Extra parameters sent with the request; showRemoteScreen puts the target ImageView in here.
     */
    private var requestParams = HashMap<String, Any?>()
    /**
     * Posts the delayed chain steps from scheduleCommand; the no-argument constructor binds it to
     * the looper of the thread that creates the fragment.
     */
    private val handler = Handler()
    /**
     * Current process sort key, always one of processSortKeys; it starts at 2 descending, so the
     * first process request sends sort code -2.
     */
    private var processSortIndex = 2
    /**
     * A position in this array is the option's position in the sort sheet, and the value is the
     * key reloadData sends; only positions 0..2 exist.
     */
    private val processSortKeys = arrayOf(1, 2, 3)
    private var appSortKey = 1
    private var appSortAscending = true
    /**
     * Same position-to-key mapping for the app list: positions 0, 1 and 2 send keys 1, 4 and 5.
     */
    private val appSortKeys = arrayOf(1, 4, 5)
    private var processSortAscending = false
    /**
     * Non-empty once a mode title has been set; getTitle and getSubtitle2 switch behaviour on it.
     */
    private var titleOverride = ""
    /**
     * Kept so a sort option's click listener can dismiss the sheet it belongs to.
     */
    private var sortDialog: BottomSheetDialog? = null
    /**
     * Number of outstanding refresh requests counted by updateRefreshIndicator; it never drops
     * below zero.
     */
    private var refreshCount = 0

    /**
     * Applies the header's collapsed flag (its tag) to the sibling views that follow it in the
     * same parent, then sets the expand or collapse indicator icon.
     */
    private fun updateHeaderCollapse(header: RelativeLayout) {
        val collapsed = if (header.tag != null) header.tag as Boolean else false
        val parent = header.parent as ViewGroup
        var ii = parent.indexOfChild(header) + 1
        val last = parent.childCount
        while (ii < last) {
            val view = parent.getChildAt(ii)
            // A section ends at the next view holding a header name, or at a view tagged "gs";
            // later sections are left untouched.
            if (view.findViewById<View?>(R.id.bgaHeaderName) != null || "gs" == view.tag) {
                break
            }
            val drive = view.findViewById<TextView?>(R.id.bgaDriveLabel)
            // A row with a drive label is shown or hidden only when the label has text, so empty
            // drive rows keep their visibility. Other rows change only while they are enabled.
            if (if (drive != null) !TextUtils.isEmpty(drive.text) else view.isEnabled) {
                view.setVisibility(if (collapsed) View.GONE else View.VISIBLE)
            }
            // Every row in the section records the collapsed flag in its tag, even a row whose
            // visibility was left alone.
            view.tag = collapsed
            ii++
        }

        val indicator = header.findViewById<ImageView>(R.id.bgaHeaderCollapseIndicator)
        indicator.setImageResource(if (collapsed) R.drawable.ic_collapsed else R.drawable.ic_expanded)
    }

    /**
     * Sets the localized titles of the refresh and sorting items; findItem is null-checked, so a
     * menu lacking either item is skipped.
     */
    private fun updateMenuTitles(menu: Menu) {
        val refresh = menu.findItem(R.id.bgalist_menuitem_refresh)
        refresh?.setTitle(
            MainController.getInstance().getLocalizationHandler().getMessage(164)
        )
        val sort = menu.findItem(R.id.bgalist_menuitem_sorting)
        sort?.setTitle(
            MainController.getInstance().getLocalizationHandler()
                .getMessage(208)
        )
    }

    /**
     * position is the option index from the sort sheet, mapped to a key through the current mode's
     * key array; for example, position 1 on the process list stores key 2. Outside the process and
     * app lists nothing is stored, but the data is still reloaded.
     */
    fun applySort(position: Int, ascending: Boolean) {
        if (this.isProcessesList) {
            this.processSortIndex = this.processSortKeys[position]
            this.processSortAscending = ascending
        } else if (this.isAppsList) {
            this.appSortKey = this.appSortKeys[position]
            this.appSortAscending = ascending
        }
        reloadData()
    }

    /**
     * Every mode switch and chain step goes through here, so changing the path always triggers an
     * immediate request.
     */
    private fun setRequest(path: String, params: HashMap<String, Any?>) {
        this.apiPath = path
        this.requestParams = params
        reloadData()
    }

    /**
     * showScreen is inherited, and any exception from it is swallowed, so a failure there leaves
     * the new title stored without stopping the caller.
     */
    private fun setTitleOverride(title: String) {
        try {
            this.titleOverride = title
            showScreen()
        } catch (e: Exception) {
        }
    }

    /**
     * Makes a section header clickable and restores its collapsed state. The preference holds
     * concatenated tokens of the form [resource name], e.g.
     * "[pkg:id/toolsHeader][pkg:id/storageHeader]", and a header is collapsed when its token is
     * present.
     */
    private fun setupHeader(header: RelativeLayout) {
        header.isClickable = true
        header.isFocusable = true
        val collapsedHeaders =
            MainController.getInstance().getPreferenceOr("CollapsedHeaderIDs", "") as String
        header.tag =
            collapsedHeaders.contains("[" + resources.getResourceName(header.id) + "]", false)

        // Applied at once, so sections start in their saved state when the view is built.
        updateHeaderCollapse(header)

        header.setOnClickListener { view: View ->
            val collapsed = if (view.tag != null) view.tag as Boolean else false

            // Read again on each click, so tokens written by other headers since setup are kept.
            var collapsedHeaders =
                MainController.getInstance().getPreferenceOr("CollapsedHeaderIDs", "") as String
            val headerIden = "[" + resources.getResourceName(header.id) + "]"
            if (collapsed) { // remove
                collapsedHeaders = collapsedHeaders.replace(headerIden, "", false)
            } else { // add if not existing
                // The contains check stops a token from being appended twice, so one removal is
                // enough to expand the header again.
                if (!collapsedHeaders.contains(headerIden, false)) {
                    collapsedHeaders += headerIden
                }
            }
            MainController.getInstance()
                .setPreference("CollapsedHeaderIDs", collapsedHeaders)

            // The tag is flipped after the preference is written, and updateHeaderCollapse then
            // reads the new flag.
            view.tag = !collapsed
            updateHeaderCollapse(header)
        }
    }

    // each dashboard request is followed by the next one in the chain
    private fun requestCommand(command: String?) {
        // Maps the path that just finished to the next one: sysinfo, netadapters, activity,
        // drvinfo, then /perfview.json. Null starts at sysinfo. Any other path, /perfview.json
        // included, leads to /perfview.json, so the chain ends in a repeating poll.
        when (command) {
            "/api/dashboard/sysinfo.json" -> setRequest("/api/perfinfo/netadapters.json", HashMap<String, Any?>())
            "/api/perfinfo/netadapters.json" -> setRequest("/api/user/activity.json", HashMap<String, Any?>())
            "/api/user/activity.json" -> setRequest("/api/perfinfo/drvinfo.json", HashMap<String, Any?>())
            null -> setRequest("/api/dashboard/sysinfo.json", HashMap<String, Any?>())
            else -> setRequest("/perfview.json", HashMap<String, Any?>())
        }
    }

    /**
     * While a mode title is shown, the second subtitle line falls back to the host description
     * held in subtitle.
     */
    override fun getSubtitle2(): String {
        if (this.titleOverride.isNotEmpty()) {
            return subtitle
        }
        return super.getSubtitle2()
    }

    /**
     * Acts only on "reboot" and "shutdown"; any other command does nothing. It needs the
     * presenter, so it must run while the view exists, and it records a usage flag for each
     * command sent.
     */
    fun sendBgaCommand(command: String) {
        if ("reboot" == command) {
            val params = HashMap<String, Any?>()
            // Reboot sends type=normal; the shutdown call below has no parameters.
            params["type"] = "normal"

            this.presenter!!.performCall2("reboot", params, 1, null)
            LMITrackHelper.getSingleClientUseSummaryProperties(false)
                .putBoolean(LMITrackHelper.PROP_CSUS_BGA_RESTART_USED, true)
        } else if ("shutdown" == command) {
            this.presenter!!.performCall2("shutdown", HashMap<String, Any?>(), 1, null)
            LMITrackHelper.getSingleClientUseSummaryProperties(false)
                .putBoolean(LMITrackHelper.PROP_CSUS_BGA_SHUTDOWN_USED, true)
        }
    }

    /**
     * Shows the refresh indicator while a call runs.
     */
    fun setBusy(busy: Boolean) {
        this.binding?.swipeRefresh?.isRefreshing = busy
    }

    /**
     * False while the device has no network.
     */
    fun isConnectedNow(): Boolean {
        return !MainController.isNetworkUnavailable()
    }

    /**
     * Clearing the text also resets the adapter filter through the search watcher.
     */
    fun clearSearch() {
        this.binding?.searchEditText?.setText("")
    }

    /**
     * type is a message template. %COMPUTER% is replaced by the host name, else the host
     * description, else by nothing; e.g. "Cannot reach %COMPUTER%" with hostName "PC1" shows
     * "Cannot reach PC1". host must be set.
     */
    fun showErrorMessage(type: String) {
        var message = type
        var computerName: String? = ""
        if (this.host!!.hostName != null) {
            computerName = this.host!!.hostName
        } else if (this.host!!.hostDescription != null) {
            computerName = this.host!!.hostDescription
        }
        message = message.replace("%COMPUTER%", "" + computerName)
        Toast.makeText(this.context, message, Toast.LENGTH_SHORT).show()
    }

    /**
     * Reads the host and standalone mode from the arguments, then lets saved state override them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        log.logBanner(if (savedInstanceState == null) "CREATING A BGA LIST FRAGMENT" else "RECREATING A BGA LIST FRAGMENT")
        log.trace("onCreate", FileLogger.WARNING + FileLogger.ZONE_V)

        super.onCreate(savedInstanceState)

        // this makes sure the options menu items are present to be shown
        this.setHasOptionsMenu(true)

        val args = arguments
        if (args != null) {
            try {
                // A value of the wrong type is swallowed here, leaving host null.
                this.host = args.getSerializable("selectedhost") as Host?
            } catch (ignored: Exception) {
            }
            try {
                this.standAlone = args.getSerializable("standAloneMode") as Boolean?
            } catch (ignored: NumberFormatException) {
            }
        }
        // Saved state takes priority over the arguments when the fragment is recreated.
        if (savedInstanceState != null) {
            this.host = savedInstanceState.getSerializable("selectedhost") as Host?
            this.standAlone = savedInstanceState.getSerializable("standAloneMode") as Boolean?
        }
        // taskId and subtitle are set only when a host is known, and the presenter built in
        // onCreateView takes them. The usage registered here is released by scheduleHostLoad.
        if (this.host != null) {
            this.taskId = this.host!!.getHostId()
            this.subtitle = this.host!!.hostDescription
            MainController.getInstance().registerHostUsage(this.taskId, TAG)
        }

        // The watcher is created here but attached in onCreateView, because the search field
        // exists only once the binding is inflated.
        searchWatcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }

            // Pushes the whole search text into the adapter's filter on every change, and shows
            // the search icon only while the field has text.
            override fun afterTextChanged(s: Editable) {
                (binding?.listView?.adapter as BGAAdapter).filterText = s.toString()
                binding?.searchIcon?.visibility = if (s.isNotEmpty()) View.VISIBLE else View.INVISIBLE
            }
        }
    }

    /**
     * Only an explicit true counts; null from missing state behaves as false.
     */
    fun isStandAlone(): Boolean {
        return this.standAlone == true
    }

    /**
     * Menu items are inflated once here, and onPrepareOptionsMenu decides each time which of them
     * are visible.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        log.trace("onCreateOptionsMenu()", FileLogger.ZONE_V + FileLogger.VERBOSE)
        inflater.inflate(R.menu.bgalistmenu_actionbar, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    /**
     * True only when the dashboard is not showing (or the fragment is not active) and the apps
     * path is current.
     */
    val isAppsList: Boolean
        get() = !this.isContentVisible && this.apiPath == "/api/perfinfo/apps.json"

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        log.debug("onCreateView", FileLogger.ZONE_V + FileLogger.ZONE_W + FileLogger.VERBOSE)

        // Saved state is read again here. This branch needs host to be non-null, because taskId
        // and subtitle are taken from it.
        if (savedInstanceState != null) {
            this.host = savedInstanceState.getSerializable("selectedhost") as Host?
            this.taskId = this.host!!.getHostId()
            this.subtitle = this.host!!.hostDescription
            this.standAlone = savedInstanceState.getSerializable("standAloneMode") as Boolean?
        }

        this.binding = DataBindingUtil.inflate(
            inflater,
            R.layout.fragment_bga_list,
            container,
            false
        )

        // The presenter receives taskId and subtitle as set in onCreate or just above, so both
        // must be known before this line.
        this.presenter = BGAPresenter(this, this.taskId, this.subtitle)
        binding!!.setViewModel(this.presenter)

        // Each created view gets a fresh adapter; the search watcher and showManagementList cast
        // the list adapter to BGAAdapter.
        binding!!.listView.adapter = BGAAdapter()

        binding!!.swipeRefresh.setColorSchemeColors(resources.getColor(R.color.solid_middle_blue))
        binding!!.swipeRefresh.setTargetView(binding!!.listView)

        val header1 = binding!!.sysInfoHeader.findViewById<TextView?>(R.id.bgaHeaderName)
        header1?.text =
            MainController.getInstance().getLocalizationHandler().getMessage(149)
        // setupHeader needs a RelativeLayout, and it looks for R.id.bgaHeaderName in the siblings
        // to find where each section ends.
        setupHeader(binding!!.sysInfoHeader as RelativeLayout)

        binding!!.cpuTypeLabel.text =
            MainController.getInstance().getLocalizationHandler().getMessage(162)
        binding!!.osVersionLabel.text =
            MainController.getInstance().getLocalizationHandler().getMessage(540)
        binding!!.cpuUsageLabel.text =
            MainController.getInstance().getLocalizationHandler().getMessage(272)
        // the memory-usage label (this went to ipValue, which left the label empty)
        binding!!.memUsageLabel.text =
            MainController.getInstance().getLocalizationHandler().getMessage(80)
        binding!!.lastBootLabel.text =
            MainController.getInstance().getLocalizationHandler().getMessage(465)
        binding!!.ipLabel.text =
            MainController.getInstance().getLocalizationHandler().getMessage(242)
        binding!!.statusLabel.text =
            MainController.getInstance().getLocalizationHandler().getMessage(514)

        val header2 = binding!!.analyticsHeader.findViewById<TextView?>(R.id.bgaHeaderName)
        header2?.text =
            MainController.getInstance().getLocalizationHandler().getMessage(357)
        setupHeader(binding!!.analyticsHeader as RelativeLayout)

        val header4 = binding!!.storageHeader.findViewById<TextView?>(R.id.bgaHeaderName)
        header4?.text =
            MainController.getInstance().getLocalizationHandler().getMessage(76)
        setupHeader(binding!!.storageHeader as RelativeLayout)

        val header3 = binding!!.userInfoHeader.findViewById<TextView?>(R.id.bgaHeaderName)
        header3?.text = MainController.getInstance().getLocalizationHandler().getMessage(542)
        setupHeader(binding!!.userInfoHeader as RelativeLayout)

        // Bottom navigation selections go straight to the presenter.
        binding!!.bottomNavigation.setOnNavigationItemSelectedListener(this.presenter)
        binding!!.bottomNavigation.menu.getItem(0).title =
            MainController.getInstance()
                .getRawMessage(448)
        // The first two navigation items are disabled for Linux hosts and when no host is known.
        binding!!.bottomNavigation.menu.getItem(0)
            .setEnabled(if (this.host != null) !this.host!!.isLinux() else false)
        binding!!.bottomNavigation.menu.getItem(1).title =
            MainController.getInstance()
                .getRawMessage(207)
        binding!!.bottomNavigation.menu.getItem(1)
            .setEnabled(if (this.host != null) !this.host!!.isLinux() else false)

        val header5 = binding!!.toolsHeader.findViewById<TextView?>(R.id.bgaHeaderName)
        header5?.text =
            MainController.getInstance().getLocalizationHandler().getMessage(436)
        setupHeader(binding!!.toolsHeader as RelativeLayout)

        binding!!.storageTitle.text =
            MainController.getInstance().getLocalizationHandler().getMessage(404)
        binding!!.toolsTitle.text =
            MainController.getInstance().getLocalizationHandler().getMessage(277)
        binding!!.analyticsTitle.text =
            MainController.getInstance().getLocalizationHandler().getMessage(493)
        binding!!.bottomNavigation.menu.getItem(2).title =
            MainController.getInstance().getLocalizationHandler()
                .getMessage(454)
        binding!!.bottomNavigation.menu.getItem(3).title =
            MainController.getInstance().getLocalizationHandler().getMessage(5)

        binding!!.searchEditText.hint =
            MainController.getInstance().getLocalizationHandler().getMessage(60)
        // Attached once per created view; the binding holding the field is dropped in
        // onDestroyView.
        binding!!.searchEditText.addTextChangedListener(searchWatcher)

        // Passing true shows the dashboard without starting the request chain, and it also clears
        // the adapter.
        this.showManagementList(true)

        return binding!!.root
    }

    /**
     * False once onDestroyView has nulled the binding; otherwise true only while the dashboard
     * scroll is visible and the fragment is active.
     */
    val isContentVisible: Boolean
        get() = binding?.let { it.mainScroll?.visibility == View.VISIBLE && isActive } ?: false

    override fun onDestroy() {
        log.logBanner("DESTROYING A BGA LIST FRAGMENT")

        super.onDestroy()
    }

    /**
     * Same rule as isAppsList, for the "processes" path; isServicesList below applies it to
     * "services".
     */
    val isProcessesList: Boolean
        get() = !this.isContentVisible && this.apiPath == "processes"

    val isServicesList: Boolean
        get() = !this.isContentVisible && this.apiPath == "services"

    /**
     * The presenter and binding are dropped together; afterwards reloadData does nothing, while
     * code using binding!! outside a try throws.
     */
    override fun onDestroyView() {
        this.presenter!!.detachView()
        this.presenter = null

        this.binding!!.unbind()
        this.binding = null

        super.onDestroyView()
    }

    /**
     * uri is passed on to requestCommand, which picks the next path. With the dashboard showing,
     * that step is posted 3000 ms later for /perfview.json and 10 ms later otherwise. Otherwise
     * the list scrolls to the top and the inherited list helper is set up with the floating search
     * panel.
     */
    fun scheduleCommand(uri: String) {
        if (this.isContentVisible) {
            this.handler.postDelayed({
                // Checked again because the dashboard may have been left during the delay; in that
                // case the step is dropped and the chain stops.
                if (this@BgaListFragment.isContentVisible) {
                    this@BgaListFragment.requestCommand(uri)
                }
            }, if ("/perfview.json" == uri) PERFVIEW_DELAY_MS else 10L)
        } else {
            this.binding!!.listView.scrollTo(0, 0)
            this.setupListHelper(
                this.binding!!.listView,
                this.binding!!.floatingSearchPanel
            )
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        log.trace("onOptionsItemSelected()", FileLogger.ZONE_V + FileLogger.VERBOSE)

        var handled = false

        when (item.itemId) {
            // Up returns from a list or the remote screen to the dashboard and restarts the chain
            // through showManagementList(false); on the dashboard itself the event is left
            // unhandled.
            android.R.id.home -> {
                // Respond to the action bar's Up/Home button
                if (!this.isContentVisible) {
                    showManagementList(false)
                    handled = true
                }
            }

            // Refresh reloads the current path but still returns false.
            R.id.bgalist_menuitem_refresh -> {
                this.reloadData()
            }

            // Builds a bottom sheet with one row for each sort option of the current list.
            R.id.bgalist_menuitem_sorting -> {
                val bottomSheetBinding =
                    DataBindingUtil.inflate<SortOptionsBinding>(
                        layoutInflater,
                        R.layout.sort_bottom_sheet,
                        null,
                        false
                    )

                // Assigned only in the process and app branches. The sort item is visible only for
                // those lists (see onPrepareOptionsMenu), and reaching the loop otherwise would
                // fail on sortNames.
                lateinit var sortNames: Array<String>
                lateinit var defaultDirections: Array<Boolean>
                var selected = 0
                var order = true

                if (this.isProcessesList) {
                    sortNames = arrayOf(
                        MainController.getInstance().getLocalizationHandler()
                            .getMessage(106),
                        MainController.getInstance().getLocalizationHandler()
                            .getMessage(272),
                        MainController.getInstance().getLocalizationHandler().getMessage(80)
                    )
                    // Default direction for each position: the first option starts ascending, the
                    // other two descending.
                    defaultDirections = arrayOf(true, false, false)
                    // Turns the stored key back into a position; e.g. key 2 gives position 1.
                    selected = this.processSortKeys.indexOf(this.processSortIndex)
                    order = this.processSortAscending
                } else if (this.isAppsList) {
                    sortNames = arrayOf(
                        MainController.getInstance().getLocalizationHandler()
                            .getMessage(106),
                        MainController.getInstance().getLocalizationHandler()
                            .getMessage(168),
                        MainController.getInstance().getLocalizationHandler()
                            .getMessage(179)
                    )
                    defaultDirections = arrayOf(true, false, false)
                    selected = this.appSortKeys.indexOf(this.appSortKey)
                    order = this.appSortAscending
                }

                // Four rows exist but at most three names are given, so rows without a name are
                // hidden.
                val options1 = arrayOf(
                    bottomSheetBinding!!.sortOption0, bottomSheetBinding.sortOption1,
                    bottomSheetBinding.sortOption2, bottomSheetBinding.sortOption3
                )

                for (ii in options1.indices) {
                    if (sortNames.size > ii) {
                        val titleView =
                            options1[ii].findViewById<TextView>(R.id.bgaSortTitle)
                        titleView.text = sortNames[ii]

                        // Only the selected row shows its direction text and check mark.
                        if (ii == selected) {
                            val orderView =
                                options1[ii].findViewById<TextView>(R.id.bgaSortDirection)
                            orderView.visibility = View.VISIBLE
                            orderView.text =
                                MainController.getInstance().getLocalizationHandler()
                                    .getMessage(if (order) 285 else 467)

                            val check =
                                options1[ii].findViewById<ImageView>(R.id.bgaSortCheckMark)
                            check.visibility = View.VISIBLE
                        } else {
                            val orderView =
                                options1[ii].findViewById<TextView>(R.id.bgaSortDirection)
                            orderView.visibility = View.GONE

                            val check =
                                options1[ii].findViewById<ImageView>(R.id.bgaSortCheckMark)
                            check.visibility = View.GONE
                        }
                        // the selected option toggles its direction, others start with their default
                        val newOrder = if (ii == selected) !order else defaultDirections[ii]
                        // Each listener captures its own ii and newOrder, both fixed when the
                        // sheet is built.
                        options1[ii].setOnClickListener {
                            applySort(ii, newOrder)

                            sortDialog?.dismiss()
                            sortDialog = null
                        }
                    } else {
                        options1[ii].visibility = View.GONE
                    }
                }

                // The sheet is stored in sortDialog before it is shown, so the option listeners,
                // which read the field when clicked, can close it.
                sortDialog = BottomSheetDialog(requireContext())
                sortDialog!!.setContentView(bottomSheetBinding.root)

                sortDialog!!.show()

                handled = true
            }
        }

        return handled
    }

    override fun onPause() {
        // Standalone mode checks the passcode each time the fragment pauses; the result is not
        // used here.
        if (this.isStandAlone()) {
            this.isValidPasscode("onPause()")
        }
        super.onPause()
    }

    /**
     * Hides the dashboard, navigation and remote screen, shows the refreshable list, then requests
     * the app list. The panels switch before the menu is invalidated, so onPrepareOptionsMenu sees
     * isAppsList true. Any exception, e.g. once the binding is gone, is swallowed.
     */
    fun showAppList() {
        try {
            binding!!.mainScroll.visibility = View.GONE
            binding!!.bottomNavigation.visibility = View.GONE
            binding!!.swipeRefresh.visibility = View.VISIBLE
            binding!!.remoteScreen.visibility = View.GONE

            this.setTitleOverride(
                MainController.getInstance()
                    .getLocalizationHandler()
                    .getMessage(493)
            )
            this.setRequest("/api/perfinfo/apps.json", HashMap<String, Any?>())
            this.activity?.invalidateOptionsMenu()

            LMITrackHelper.getSingleClientUseSummaryProperties(false)
                .putBoolean(LMITrackHelper.PROP_CSUS_BGA_APP_LIST_OPENED, true)
        } catch (ignored: Exception) {
        }
    }

    /**
     * Only reboot and shutdown get a title and texts. For other commands the texts stay empty, and
     * confirming calls sendBgaCommand, which ignores them. Nothing is shown without a context.
     */
    fun showConfirmDialog(command: String) {
        var title = ""
        var body: String? = ""
        var ok: String? = ""
        var cancel: String? = ""
        if ("reboot" == command) {
            title =
                MainController.getInstance().getLocalizationHandler().getMessage(428)
            body =
                MainController.getInstance().getLocalizationHandler().getMessage(519)
            ok =
                MainController.getInstance().getLocalizationHandler().getMessage(254)
            cancel =
                MainController.getInstance().getLocalizationHandler().getMessage(382)
        } else if ("shutdown" == command) {
            title =
                MainController.getInstance().getLocalizationHandler().getMessage(375)
            body =
                MainController.getInstance().getLocalizationHandler().getMessage(572)
            ok =
                MainController.getInstance().getLocalizationHandler().getMessage(384)
            cancel =
                MainController.getInstance().getLocalizationHandler().getMessage(569)
        }

        if (this.context != null) {
            val builder = AlertDialog.Builder(
                this.requireContext(),
                R.style.LMIAlertDialogTheme
            )
            builder.setTitle(title)
                .setMessage(body)
                .setPositiveButton(ok) { dialog: DialogInterface?, id: Int ->
                    this.sendBgaCommand(command)
                    dialog?.dismiss()
                }
                .setNegativeButton(cancel) { dialog: DialogInterface?, id: Int ->
                    dialog?.dismiss()
                }

            val alert = builder.create()
            alert.show()
        }
    }

    /**
     * Runs after each invalidateOptionsMenu call; until the controller is initialized, the items
     * keep their inflated state.
     */
    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)

        if (MainController.getInstance().isInitialized()) {
            this.updateMenuTitles(menu)

            val sortingItem = menu.findItem(R.id.bgalist_menuitem_sorting)
            // Sorting exists only for processes and apps, and refresh also for services, so
            // neither item appears on the dashboard or the remote screen.
            sortingItem?.setVisible(this.isProcessesList || this.isAppsList)

            val refreshItem = menu.findItem(R.id.bgalist_menuitem_refresh)
            refreshItem?.setVisible(this.isProcessesList || this.isAppsList || this.isServicesList)
        }
    }

    /**
     * With disableRefresh true, the dashboard is shown without any request. With false, the chain
     * starts by passing the sysinfo path to requestCommand, so the first request made is the
     * netadapters path. The adapter is cleared so a later list starts empty.
     */
    fun showManagementList(disableRefresh: Boolean) {
        try {
            binding!!.mainScroll.visibility = View.VISIBLE
            binding!!.bottomNavigation.visibility = View.VISIBLE
            binding!!.swipeRefresh.visibility = View.GONE
            binding!!.remoteScreen.visibility = View.GONE

            (binding!!.listView.adapter as BGAAdapter).clearItems()

            this.setTitleOverride(
                MainController.getInstance()
                    .getLocalizationHandler()
                    .getMessage(100)
            )
            this.activity?.invalidateOptionsMenu()

            if (!disableRefresh) {
                this.requestCommand("/api/dashboard/sysinfo.json")
            }
        } catch (ignored: Exception) {
        }
    }

    /**
     * The mode title when one is set, else the host description held in subtitle.
     */
    override fun getTitle(): String {
        if (this.titleOverride.isNotEmpty()) {
            return this.titleOverride
        }
        return subtitle
    }

    override fun onResume() {
        super.onResume()
        log.debug("onResume()", FileLogger.WARNING + FileLogger.ZONE_V)

        // The menu is rebuilt on every resume, because the visible mode decides which items it
        // has.
        activity?.invalidateOptionsMenu()

        val notInitialized = !MainController.getInstance().isInitialized()
        val notRegistered = !MainController.getInstance().isDeviceRegistered()
        // Without an initialized controller or a registered device, an app restart is requested.
        // Otherwise standalone mode rechecks the RSA id, which also reloads the data (see
        // isValidRsaId).
        if (notInitialized || notRegistered) {
            AppRestartManager.requestRestart(this)
        } else if (this.isStandAlone()) {
            isValidRsaId("onResume()")
        }
    }

    /**
     * Same panel switch as showAppList, requesting the "processes" path with the stored sort key.
     */
    fun showProcessList() {
        try {
            binding!!.mainScroll.visibility = View.GONE
            binding!!.bottomNavigation.visibility = View.GONE
            binding!!.swipeRefresh.visibility = View.VISIBLE
            binding!!.remoteScreen.visibility = View.GONE

            this.setTitleOverride(
                MainController.getInstance()
                    .getLocalizationHandler()
                    .getMessage(404)
            )
            this.setRequest("processes", HashMap<String, Any?>())
            this.activity?.invalidateOptionsMenu()

            LMITrackHelper.getSingleClientUseSummaryProperties(false)
                .putBoolean(LMITrackHelper.PROP_CSUS_BGA_PROCESS_LIST_OPENED, true)
        } catch (ignored: Exception) {
        }
    }

    /**
     * The host and standalone flag saved here are read back by both onCreate and onCreateView.
     */
    override fun onSaveInstanceState(savedInstanceState: Bundle) {
        log.debug("onSaveInstanceState", FileLogger.ZONE_V + FileLogger.VERBOSE)
        super.onSaveInstanceState(savedInstanceState)

        savedInstanceState.putSerializable("selectedhost", this.host)
        savedInstanceState.putSerializable("standAloneMode", this.standAlone)
    }

    /**
     * Shows only the remote screen image and hides the refresh list as well. The ImageView travels
     * to the request under the key "ImageView", and errors are logged rather than dropped.
     */
    fun showRemoteScreen() {
        try {
            binding!!.mainScroll.visibility = View.GONE
            binding!!.bottomNavigation.visibility = View.GONE
            binding!!.swipeRefresh.visibility = View.GONE
            binding!!.remoteScreen.visibility = View.VISIBLE

            this.setTitleOverride(
                MainController.getInstance()
                    .getLocalizationHandler()
                    .getMessage(454)
            )
            this.activity?.invalidateOptionsMenu()

            val params = HashMap<String, Any?>()
            params["ImageView"] = binding!!.remoteScreen

            this.setRequest("/screen.png", params)

            LMITrackHelper.getSingleClientUseSummaryProperties(false)
                .putBoolean(LMITrackHelper.PROP_CSUS_BGA_SCREENSHOT_VIEWED, true)
        } catch (e: Exception) {
            log.errorWithThrowable("Cannot show remote screen.", e, FileLogger.ZONE_W)
        }
    }

    /**
     * Same as showProcessList but for "services"; services have no sort state, so reloadData sends
     * code 1.
     */
    fun showServiceList() {
        try {
            binding!!.mainScroll.visibility = View.GONE
            binding!!.bottomNavigation.visibility = View.GONE
            binding!!.swipeRefresh.visibility = View.VISIBLE
            binding!!.remoteScreen.visibility = View.GONE

            this.setTitleOverride(
                MainController.getInstance()
                    .getLocalizationHandler()
                    .getMessage(277)
            )
            this.setRequest("services", HashMap<String, Any?>())
            this.activity?.invalidateOptionsMenu()

            LMITrackHelper.getSingleClientUseSummaryProperties(false)
                .putBoolean(LMITrackHelper.PROP_CSUS_BGA_SERVICE_LIST_OPENED, true)
        } catch (ignored: Exception) {
        }
    }

    /**
     * Posted 10 ms later on the current screen controller's handler; with no controller or
     * handler, nothing is scheduled.
     */
    fun scheduleHostLoad() {
        val controller = MainController.getInstance().getCurrentScreenController()
        controller?.handler?.postDelayed({
            MainController.getInstance().hostLogout2(this.taskId, TAG)
        }, 10)
    }

    /**
     * After the inherited check, a path sitting on the /perfview.json poll is moved back to the
     * activity request, and every path except /screen.png is reloaded. The reload happens whatever
     * the validation result, which is returned unchanged.
     */
    override fun isValidRsaId(title: String): Boolean {
        val validation = super.isValidRsaId(title)

        if (this.apiPath == "/perfview.json") {
            this.apiPath = "/api/user/activity.json"
        }

        if (this.apiPath != "/screen.png") {
            this.reloadData()
        }

        return validation
    }

    /**
     * Builds the sort code: +key for ascending and -key for descending on processes and apps, and
     * 1 for any other path. For example, apps sorted by key 4 descending send -4. Nothing is sent
     * once the presenter is gone.
     */
    fun reloadData() {
        var sortType = 1
        if (this.apiPath == "processes") {
            if (this.processSortAscending) {
                sortType = this.processSortIndex
            } else {
                sortType = -this.processSortIndex
            }
        } else if (this.apiPath == "/api/perfinfo/apps.json") {
            if (this.appSortAscending) {
                sortType = this.appSortKey
            } else {
                sortType = -this.appSortKey
            }
        }
        if (this.presenter != null) {
            this.presenter!!.performCall2(this.apiPath, this.requestParams, 1, sortType)
        }
    }

    override fun isValidPasscode(title: String): Boolean {
        val validation = super.isValidPasscode(title)
        return validation
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        log.trace("onConfigurationChanged", FileLogger.ZONE_V + FileLogger.ZONE_W + FileLogger.VERBOSE)

        super.onConfigurationChanged(newConfig)
    }

    /**
     * Key events go to the presenter; with no presenter, the event is reported as unhandled.
     */
    override fun onKey(view: View?, keyCode: Int, event: KeyEvent): Boolean {
        return this.presenter?.onKey(view, keyCode, event) ?: false
    }

    /**
     * Counts refresh requests so that overlapping calls share one indicator; firstCall is read
     * before the update. Example: three enables take the count from 0 to 3, and only the first
     * turns the spinner on. Three disables take it back to 0, and only the last turns it off. A
     * disable at 0 stays at 0 and still turns it off.
     */
    fun updateRefreshIndicator(enable: Boolean) {
        val firstCall = refreshCount == 0
        refreshCount = if (enable) refreshCount + 1 else max(refreshCount - 1, 0)

        // it will be enabled on the 1st time,
        // it will be disabled on the last time
        if (firstCall || refreshCount == 0) {
            val idb = binding!!.swipeRefresh
            // Posted through the view's handler; when the view is not attached, that handler is
            // null and nothing happens.
            idb.handler?.post { idb.isRefreshing = enable }
        }
    }

    /**
     * Starting the task here closes the hosting activity.
     */
    override fun startTask() {
        log.trace("dismiss()", FileLogger.ZONE_V + FileLogger.VERBOSE)

        this.activity?.finish()
    }

    companion object {
        /**
         * Delay between /perfview.json polls in scheduleCommand; every other chain step waits 10
         * ms.
         */
        private const val PERFVIEW_DELAY_MS = 3000L
        private const val TAG = "FragmentBGAList"
        /**
         * One logger shared by all instances and tagged with TAG.
         */
        private val log = FileLogger.createTagLogger(TAG)
        private const val UNUSED_KEY_FIRST = "aaa"
        private const val UNUSED_KEY_SECOND = "aab"
    }
}
