/*
 * Runs the dashboard screen for one remote host shown in a BgaListFragment. It turns list taps,
 * bottom-sheet choices, navigation items, swipe-to-refresh and back presses into commands.
 * performCall2 launches each command on a main-thread scope and passes the request to
 * PerformCallCoroutine on the IO dispatcher. That coroutine fills a set of Ref holders and a
 * shared item list, and performCall2 then reads them back on the main thread to update the
 * fragment's views. The fragment reference is the shared state: detachView clears it and cancels
 * the job, and a cancelled job also stops later launches from running their body.
 */
package app.sort

import app.hosts.BGAAdapter
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.text.TextUtils
import android.view.KeyEvent
import android.view.MenuItem
import android.view.View
import android.webkit.CookieManager
import android.widget.AdapterView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.databinding.DataBindingUtil
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.bindings.BottomSheetBaseBinding
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.mivilin.ignition.android.nativeif.IIgnitionLib
import com.mivilin.ignition.android.net.LMITrackHelper
import com.mivilin.ignition.android.ui.component.ZoomableImageView
import com.mivilin.ignition.android.ui.screen.BGAActivity
import com.mivilin.ignition.android.util.FileLogger
import com.mivilin.ignitionpro.android.MainActivityProxy
import com.mivilin.ignitionpro.android.R
import app.controller.MainController
import app.controller.MainFlows
import app.device.ListItem
import app.dialog.BgaListFragment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.events.ErrorMessage
import org.json.JSONObject
import android.graphics.BitmapFactory
import app.bga.BgaInteractor
import kotlin.jvm.internal.Ref
import kotlin.math.max
import kotlinx.coroutines.delay
import org.json.JSONArray
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale

/**
 * fragment is a nullable var so that detachView can drop it; every later view access goes through
 * a null check or a safe call. hostId selects the host for both native session lookups and BGA
 * calls. hostDesc is used only to build the terminal title.
 */
class BGAPresenter(
    private var fragment: BgaListFragment?, private val hostId: Long,
    private val hostDesc: String
) : View.OnKeyListener, View.OnClickListener, AdapterView.OnItemClickListener,
    AdapterView.OnItemLongClickListener, SwipeRefreshLayout.OnRefreshListener,
    BottomNavigationView.OnNavigationItemSelectedListener {
    /**
     * Parent of every coroutine launched by performCall2. A cancelled Job cannot be reused, so
     * after cancelPendingCalls this presenter runs no further calls.
     */
    private val job = Job()
    /**
     * Main dispatcher, so the code in performCall2 before and after withContext may touch views
     * directly.
     */
    private val scope = CoroutineScope(Dispatchers.Main + job)

    /**
     * Holds the sheet that onItemClick opened most recently, so the option handlers in onClick can
     * dismiss it; each new item tap replaces it.
     */
    private var bottomSheetDialog: BottomSheetDialog? = null
    /**
     * Set by performCall2 when force is true, then read and cleared by PerformCallCoroutine. A
     * later call with no params that finds it set first clears it and then waits 3.5 s before its
     * request.
     */
    var isBusy: Boolean = false

    companion object {
        private val LOG = FileLogger.createTagLogger("BGAPresenter")
    }

    /**
     * Listeners are wired once, at construction; if the fragment or its binding is null at that
     * moment, nothing is registered and nothing retries later.
     */
    init {
        fragment?.binding?.fullLayout?.setOnKeyListener(this)
        fragment?.binding?.swipeRefresh?.setOnKeyListener(this)
        fragment?.binding?.listView?.setOnKeyListener(this)
        fragment?.binding?.swipeRefresh?.setOnRefreshListener(this)
        fragment?.binding?.listView?.onItemClickListener = this
        fragment?.binding?.listView?.onItemLongClickListener = this
    }

    /**
     * Cancels the shared job, which cancels every call still running; their finally blocks still
     * run.
     */
    fun cancelPendingCalls() {
        LOG.trace("cancelWhatIsStillRunning()", FileLogger.ZONE_R)
        job.cancel()
    }

    /**
     * The fragment is cleared before the cancel, so finally blocks of cancelled calls find no
     * fragment and skip their view work.
     */
    fun detachView() {
        LOG.trace("forgetView()", FileLogger.ZONE_V)
        fragment = null
        cancelPendingCalls()
    }

    fun getFragment(): BgaListFragment? {
        return fragment
    }

    fun getHostId(): Long {
        return hostId
    }

    /**
     * The native library fills result, and callers read index 0 as the base URL and index 1 as the
     * cookie value. Without a native controller, or when the library is null, the list comes back
     * empty, which is why callers check size >= 2.
     */
    fun getSessionInfo(): ArrayList<String> {
        val controller = MainController.getInstance().getConnectionController(false)
        val ncId = controller?.getNativeController(false)
        if (ncId != null) {
            val library: IIgnitionLib? = MainController.getInstance().getIgnitionLibrary()
            val result = ArrayList<String>(2)
            library?.getSessionInfo(ncId, this.getHostId(), result)
            return result
        }
        return ArrayList()
    }

    /**
     * type is passed on as the request timeout, and arg is used only to pick a sort order for the
     * returned list. An empty command returns before isBusy is touched; force sets isBusy before
     * the launch so the IO work sees it.
     */
    fun performCall2(
        command: String,
        params: HashMap<String, Any?>,
        type: Int,
        arg: Int?,
        force: Boolean = false
    ) {
        LOG.trace("performCall($command)", FileLogger.ZONE_R)
        if (TextUtils.isEmpty(command)) return
        if (force) isBusy = true
        scope.launch {
            // The busy state and, for screenshots, the progress bar are switched on before the
            // request; the finally block switches both off again.
            if (fragment != null) {
                fragment!!.setBusy(true)
                if (command == "/screen.png") {
                    MainFlows.showProgressBar(true, 8, fragment!!.tag, 0)
                }
            }
            // 0 means success. forceFrg, once set by reboot, shutdown or an error, makes the
            // finally block leave the screen.
            var result = 0
            var forceFrg = false
            try {
                var data: MutableMap<String, JSONObject>? = null
                val processes = ArrayList<ListItem>()
                var image: Bitmap? = null
                var toast = false
                var ram: Int? = null
                var cpu: Int? = null
                var os: String? = null
                var cpuName: String? = null
                var bootTime: String? = null
                var ip: String? = null
                var status: String? = null
                var user: String? = null
                var userLabel: String? = null
                var processesVisible = false
                // PerformCallCoroutine writes these holders on the IO thread. They are read into
                // the plain locals only after withContext returns, so every view update below uses
                // values on the main thread. processes is handed over directly and filled in
                // place.
                val imageRef = Ref.ObjectRef<Bitmap?>()
                val toastRef = Ref.BooleanRef()
                val resultRef = Ref.IntRef()
                val ramRef = Ref.ObjectRef<Int?>()
                val cpuRef = Ref.ObjectRef<Int?>()
                val userRef = Ref.ObjectRef<String?>()
                val bootTimeRef = Ref.ObjectRef<String?>()
                val osRef = Ref.ObjectRef<String?>()
                val processesVisibleRef = Ref.BooleanRef()
                val cpuNameRef = Ref.ObjectRef<String?>()
                val statusRef = Ref.ObjectRef<String?>()
                val userLabelRef = Ref.ObjectRef<String?>()
                val ipRef = Ref.ObjectRef<String?>()
                val dataRef = Ref.ObjectRef<HashMap<String, JSONObject>?>()
                // The request itself runs off the main thread
                withContext(Dispatchers.IO) {
                    PerformCallCoroutine(this@BGAPresenter, params, command, imageRef, toastRef, resultRef, type, ramRef, cpuRef,
                        userRef, bootTimeRef, osRef, processesVisibleRef, cpuNameRef, statusRef, userLabelRef, ipRef, dataRef, processes)()
                }
                result = resultRef.element
                image = imageRef.element
                toast = toastRef.element
                ram = ramRef.element
                cpu = cpuRef.element
                user = userRef.element
                bootTime = bootTimeRef.element
                os = osRef.element
                processesVisible = processesVisibleRef.element
                cpuName = cpuNameRef.element
                status = statusRef.element
                userLabel = userLabelRef.element
                ip = ipRef.element
                data = dataRef.element
                // Each field is applied only when non-null, so a command that does not produce a
                // value leaves its view showing the previous one.
                if (result == 0) {
                    if (processes.size > 0) {
                        // The list adapter must be a BGAAdapter. A missing or different adapter
                        // throws here; the catch below turns that into the silent error path.
                        var adapter = fragment?.binding?.listView?.adapter as BGAAdapter
                        var cmp: Comparator<ListItem>? = null
                        if (command == "processes") {
                            // For processes the sign of arg sets the direction and its size picks
                            // the key: 1 by name (the sort sheet's first option), 2 by count then
                            // sizeText, 3 by size then idText. With arg -2, counts 5 and 9 give 9
                            // first, and equal counts still fall back to sizeText ascending.
                            when (arg) {
                                -1 -> cmp = compareByDescending { it.getName() }
                                1 -> cmp = compareBy { it.getName() }
                                -2 -> cmp = compareBy<ListItem>({ -it.getCount() }, { it.getSizeText() })
                                2 -> cmp = compareBy<ListItem>({ it.getCount() }, { it.getSizeText() })
                                -3 -> cmp = compareBy<ListItem>({ -it.getSizeBytes() }, { it.getIdText() })
                                3 -> cmp = compareBy<ListItem>({ it.getSizeBytes() }, { it.getIdText() })
                            }
                        } else if (command == "services") cmp = compareBy { it.getName() }
                        else if (command == "/api/perfinfo/apps.json") {
                            when (arg) {
                                -1 -> cmp = compareByDescending { it.getName() }
                                1 -> cmp = compareBy { it.getName() }
                                -4 -> cmp = compareByDescending { it.getCount() }
                                4 -> cmp = compareBy { it.getCount() }
                                -5 -> cmp = compareByDescending { it.getSizeBytes() }
                                5 -> cmp = compareBy { it.getSizeBytes() }
                            }
                        }
                        // sortWith is stable, so items that compare equal keep the order in which
                        // PerformCallCoroutine added them.
                        if (cmp != null) processes.sortWith(cmp)
                        // Reached only for a non-empty list, so an empty reply leaves the previous
                        // items on screen.
                        adapter.setItems(processes)
                    }
                    // Both values must be present; only the perfview reply sets them, and it sets
                    // them together. Example: cpu 42 and ram 67 show as "42%" and "67%".
                    if (ram != null && cpu != null) {
                        fragment?.binding?.cpuUsageValue?.text =
                            String.format("%s%s", cpu, "%")
                        fragment?.binding?.memUsageValue?.text =
                            String.format("%s%s", ram, "%")
                        fragment?.binding?.cpuMemView?.setUsage(cpu, ram)
                        fragment?.binding?.cpuMemView?.invalidate()
                    }
                    if (os != null) {
                        fragment?.binding?.osVersionValue?.text = os
                        // The fourth navigation item is enabled from the newer-OS flag. That flag
                        // stays false unless the sysinfo version check in PerformCallCoroutine
                        // passes.
                        fragment?.binding?.bottomNavigation?.menu?.getItem(3)?.isEnabled = processesVisible
                    }
                    if (bootTime != null) {
                        fragment?.binding?.lastBootValue?.text = bootTime
                    }
                    if (ip != null) {
                        fragment?.binding?.ipValue?.text = ip
                    }
                    if (status != null) {
                        fragment?.binding?.statusValue?.text = status
                    }
                    if (cpuName != null) {
                        fragment?.binding?.cpuTypeValue?.text = cpuName
                    }
                    // Only sysinfo brings a user; an empty one shows as "-".
                    if (user != null) {
                        fragment?.binding?.userValue?.text = if (user.isEmpty()) "-" else user
                    }
                    if (userLabel != null) {
                        fragment?.binding?.userLabel?.text = userLabel
                    }
                    if (data != null) {
                        // There are eight fixed drive slots; a null binding leaves a slot null,
                        // and that slot is then skipped by the safe calls.
                        val bgaDriveViews = arrayOfNulls<View>(8)
                        bgaDriveViews[0] = fragment?.binding?.drive0
                        bgaDriveViews[1] = fragment?.binding?.drive1
                        bgaDriveViews[2] = fragment?.binding?.drive2
                        bgaDriveViews[3] = fragment?.binding?.drive3
                        bgaDriveViews[4] = fragment?.binding?.drive4
                        bgaDriveViews[5] = fragment?.binding?.drive5
                        bgaDriveViews[6] = fragment?.binding?.drive6
                        bgaDriveViews[7] = fragment?.binding?.drive7
                        var i = 0
                        val size: Int = data.size
                        // toSortedMap orders volumes by their key string; the ninth and later
                        // volumes are not shown.
                        for ((key, value) in data.toSortedMap()) {
                            if (i < 8) {
                                val bgaDriveView: View? = bgaDriveViews[i]
                                if (bgaDriveView != null) {
                                    // Each drive view's tag must hold a Boolean: true hides the
                                    // slot and false shows it. Any other tag throws, and the catch
                                    // below turns that into the silent error path.
                                    val visibility = bgaDriveView.tag as Boolean
                                    bgaDriveView.visibility = if (visibility) View.GONE else View.VISIBLE
                                }
                                val driveLabel: TextView? =
                                    bgaDriveViews[i]?.findViewById(R.id.bgaDriveLabel)
                                driveLabel?.text = key
                                val usedp = value.getInt("usedp")
                                var valueString: String = MainController.getInstance().getLocalizationHandler()
                                    .getMessage(81)
                                // Fills the localized template. Example: usedp 93 with size "500
                                // GB" replaces %PERCENT with 93 and %TOTAL with "500 GB".
                                valueString = valueString.replace("%PERCENT", usedp.toString())
                                valueString = valueString.replace("%TOTAL", value.getString("size"))
                                val driveValue: TextView? =
                                    bgaDriveViews[i]?.findViewById(R.id.bgaDriveValue)
                                driveValue?.text = valueString
                                val progressBar: ProgressBar? =
                                    bgaDriveViews[i]?.findViewById(R.id.bgaDriveProgress)
                                progressBar?.progress = usedp
                                // Usage of 90 or more turns the text and bar red. mutate gives
                                // this bar its own drawable state, so the red filter does not
                                // carry over to other bars that share the drawable. Lower values
                                // go back to gray with no filter.
                                if (usedp >= 90) {
                                    driveValue?.setTextColor(Color.RED)
                                    val progressBarDrawable = progressBar?.progressDrawable?.mutate()
                                    progressBarDrawable?.setColorFilter(Color.RED, PorterDuff.Mode.SRC_IN)
                                    progressBar?.progressDrawable = progressBarDrawable
                                } else {
                                    driveValue?.setTextColor(Color.GRAY)
                                    progressBar?.progressDrawable?.clearColorFilter()
                                }
                                val bgaDriveSeparator: View? =
                                    bgaDriveViews[i]?.findViewById(R.id.bgaDriveSeparator)
                                bgaDriveSeparator?.visibility =
                                    if (i < kotlin.math.min(8, size) - 1) View.VISIBLE else View.GONE
                                i++
                            }
                        }
                    }
                    if (image != null) {
                        // Screenshot calls must put the target ZoomableImageView in params under
                        // "ImageView". The toast appears when every sampled pixel matched the
                        // top-left one.
                        val view = params["ImageView"] as ZoomableImageView
                        view.setImageBitmap(image)
                        if (toast) {
                            Toast.makeText(
                                fragment?.context,
                                MainController.getInstance().getLocalizationHandler()
                                    .getMessage(23),
                                Toast.LENGTH_LONG
                            ).show()
                        }
                    }
                    // Reboot and shutdown each show their own message and set forceFrg, so the
                    // finally block leaves the screen; other commands go straight on to
                    // scheduleCommand.
                    if (command != "reboot") {
                        if (command == "shutdown") {
                            if (fragment != null) {
                                val message: String = MainController.getInstance()
                                    .getLocalizationHandler().getMessage(34)
                                fragment!!.showErrorMessage(message)
                            }
                            forceFrg = true
                        }
                    } else {
                        if (fragment != null) {
                            val message: String = MainController.getInstance()
                                .getLocalizationHandler().getMessage(487)
                            fragment!!.showErrorMessage(message)
                        }
                        forceFrg = true
                    }
                    // Runs for every successful command, reboot and shutdown included.
                    fragment?.scheduleCommand(command)
                }
            } catch (e: Exception) {
                // Every exception lands here, including the CancellationException from a cancelled
                // job. This value selects the branch below that shows no text and does not set
                // forceFrg.
                result = -1073741818
            } finally {
                // Runs on success, error and cancellation alike, so the busy state and progress
                // bar are always switched off while a fragment is attached.
                if (fragment != null) {
                    fragment!!.setBusy(false)
                    if (command == "/screen.png") {
                        MainFlows.closeProgressBar(fragment!!.tag, 0)
                    }
                }
                if (result != 0) {
                    var text: String? = null
                    // Any error except -1073741818 shows a message and leaves the screen
                    when (result) {
                        7 -> {
                            text = MainController.getInstance().getLocalizationHandler()
                                .getMessage(479)
                            forceFrg = true
                        }

                        -1073741819 -> {
                            text = MainController.getInstance().getLocalizationHandler()
                                .getMessage(62)
                            forceFrg = true
                        }

                        -1073741818 -> {
                        }

                        else -> {
                            text = MainController.getInstance().getLocalizationHandler()
                                .getMessage(49)
                            forceFrg = true
                        }
                    }
                    // Without a live connection, the text goes to the settings report path;
                    // otherwise it goes to the current screen's listener as an ErrorMessage.
                    if (text != null) {
                        if (!fragment!!.isConnectedNow()) MainController.getSettings()
                            .reportMessageWithTicket(
                                text,
                                null
                            )
                        else MainController.getInstance().getCurrentScreenController()?.getListener()?.onMessageReady(ErrorMessage(text))
                    }
                }
                // Inside BGAActivity the activity finishes, with result 2421 only after reboot or
                // shutdown. Elsewhere, a MainActivityProxy gets a back press, and the fragment's
                // task is restarted in either case.
                if (forceFrg) {
                    val act = fragment?.activity
                    if (act is BGAActivity) {
                        if (command == "reboot" || command == "shutdown") {
                            act.setResult(2421)
                        }
                        act.finish()
                    } else {
                        if (act is MainActivityProxy) {
                            act.onBackPressed()
                        }
                        fragment?.startTask()
                    }
                }
            }
        }
    }

    /**
     * Returning false keeps BottomNavigationView from marking the item as selected. Reboot and
     * shutdown only open a confirmation dialog here, and both return false at once when no
     * fragment is attached.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.bottom_nav_restart -> {
                val action = "reboot"
                if(fragment == null) return false
                fragment!!.showConfirmDialog(action)
            }
            R.id.bottom_nav_screenshot -> {
                fragment?.showRemoteScreen()
            }
            R.id.bottom_nav_terminal -> {
                // Trailing slashes and backslashes are stripped from the session base, so "base//"
                // becomes "base" before "/term.html" is appended. Fewer than two entries leave the
                // URI empty, and nothing opens.
                var connectUri = ""
                val sessionInfo: List<String> = getSessionInfo()
                if (sessionInfo.size >= 2) {
                    connectUri = sessionInfo[0]
                    while (connectUri.endsWith("/") || connectUri.endsWith("\\")) {
                        connectUri = connectUri.dropLast(1)
                    }
                }
                if (connectUri.isNotEmpty()) {
                    val activity = fragment?.activity
                    if (activity != null) {
                        val cookie = sessionInfo[1]
                        val cookieManager = CookieManager.getInstance()
                        // Every stored WebView cookie is removed before the session cookie is set
                        // for the base URI; flush writes the result to storage before the terminal
                        // opens.
                        cookieManager.removeAllCookies(null)
                        cookieManager.setCookie(connectUri, cookie)
                        cookieManager.flush()
                        val bundle = Bundle()
                        bundle.putString("ConnectURL", "$connectUri/term.html")
                        bundle.putLong("selectedhost", this@BGAPresenter.hostId)
                        bundle.putString("HostDescription", this@BGAPresenter.hostDesc + " - " + MainController.getInstance().getMessage(5))
                        MainFlows.openTerminal(activity, bundle)
                        // Records in the usage summary properties that a terminal was opened.
                        val spropsBga = LMITrackHelper.getSingleClientUseSummaryProperties(false)
                        spropsBga.putBoolean(LMITrackHelper.PROP_CSUS_BGA_TERMINAL_OPENED, true)
                    }
                }
            }

            R.id.bottom_nav_shutdown -> {
                val action = "shutdown"
                if(fragment == null) return false
                fragment!!.showConfirmDialog(action)
            }
        }
        return false
    }

    /**
     * The bottom-sheet option views are expected to carry the tapped ListItem in their tag, as set
     * up in onItemClick; a different tag throws at the cast.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.bgaProcessListBtnTextView -> fragment?.showProcessList()
            R.id.bgaServiceListBtnTextView -> fragment?.showServiceList()
            R.id.bgaAppListBtnTextView -> fragment?.showAppList()
            R.id.bgaRedOptionInBottomSheet -> {
                val item = v.tag as ListItem
                // Processes are killed by pid with timeout 5, and services are stopped with
                // timeout 6. Both use force, so isBusy is set before the call, and each action
                // increments its usage counter.
                if (item.getType() == ListItem.typeFile) {
                    val params = HashMap<String, Any?>()
                    params["pid"] = item.getIdText().toString()
                    this.performCall2("process", params, 5, null, true)
                    val propsBga = LMITrackHelper.getSingleClientUseSummaryProperties(false)
                    LMITrackHelper.increase(
                        propsBga,
                        LMITrackHelper.PROP_CSUS_BGA_NUM_OF_PROCESSES_KILLED
                    )
                } else if (item.getType() == ListItem.typeUnknown) {
                    val params = HashMap<String, Any?>()
                    params["svc"] = item.getIdText().toString()
                    params["ctrl"] = "stop"
                    this.performCall2("svcinfo", params, 6, null, true)
                    val propsBga = LMITrackHelper.getSingleClientUseSummaryProperties(false)
                    LMITrackHelper.increase(
                        propsBga,
                        LMITrackHelper.PROP_CSUS_BGA_NUM_OF_SERVICES_STOPPED
                    )
                }
                bottomSheetDialog?.dismiss()
            }
            R.id.bgaOtherOptionInBottomSheet -> {
                val item = v.tag as ListItem
                if (item.getType() == ListItem.typeUnknown) {
                    val params = HashMap<String, Any?>()
                    // A service whose count text is "started" (any case) is restarted; any other
                    // value starts it.
                    if (item.getCountText().equals("started", true)) {
                        params["svc"] = item.getIdText().toString()
                        params["ctrl"] = "restart"
                        this.performCall2("svcinfo", params, 6, null, true)
                        val propsBga = LMITrackHelper.getSingleClientUseSummaryProperties(false)
                        LMITrackHelper.increase(
                            propsBga,
                            LMITrackHelper.PROP_CSUS_BGA_NUM_OF_SERVICES_RESTARTED
                        )
                    } else {
                        params["svc"] = item.getIdText().toString()
                        params["ctrl"] = "start"
                        this.performCall2("svcinfo", params, 6, null, true)
                        val propsBga = LMITrackHelper.getSingleClientUseSummaryProperties(false)
                        LMITrackHelper.increase(
                            propsBga,
                            LMITrackHelper.PROP_CSUS_BGA_NUM_OF_SERVICES_STARTED
                        )
                    }
                }
                bottomSheetDialog?.dismiss()
            }
            R.id.bgaCancelOptionInBottomSheet -> bottomSheetDialog?.dismiss()
            R.id.floatingSearchPanelDelete -> fragment?.clearSearch()
        }
    }

    /**
     * Opens an action sheet that depends on the item type. Processes with id "0" and services
     * whose size text is "disabled" get no sheet. Any other type, such as the apps list's
     * directory items, returns without a sheet.
     */
    override fun onItemClick(
        parent: AdapterView<*>?,
        view: View?,
        position: Int,
        id: Long
    ) {
        LOG.trace(
            "ItemClick() View: " + view + " Id: " + view?.id + " " + id + " Adapter: " + parent + " Pos: " + position,
            FileLogger.ZONE_X + FileLogger.VERBOSE
        )
        val adapter = parent?.adapter as BGAAdapter
        val item = adapter.getItem(position) ?: return
        val hostActivity = fragment ?: return
        var binding: BottomSheetBaseBinding
        if (item.getType() == ListItem.typeFile) {
            if (item.getIdText() == "0") return
            binding = DataBindingUtil.inflate(
                hostActivity.layoutInflater,
                R.layout.bga_action_bottom_sheet,
                null,
                false
            )
            // Gives the layout binding this presenter; the sheet's options then reach onClick.
            binding.setViewModel(this)
            binding.firstText.text = MainController.getInstance().getLocalizationHandler()
                .getMessage(10).replace("%PROCESS%", item.getName().toString())
            binding.thirdText.text =
                MainController.getInstance().getLocalizationHandler()
                    .getMessage(61)
            binding.thirdText.tag = item
            binding.secondText.visibility = View.GONE
            binding.fourthText.text =
                MainController.getInstance().getLocalizationHandler()
                    .getMessage(184)
            // Replaces any earlier sheet reference, and the sheet is shown at the end of the
            // method.
            bottomSheetDialog = BottomSheetDialog(hostActivity.requireContext())
        } else if (item.getType() == ListItem.typeUnknown) {
            // Service
            if ("disabled".equals(item.getSizeText(), true)) return
            binding = DataBindingUtil.inflate(
                hostActivity.layoutInflater,
                R.layout.bga_action_bottom_sheet,
                null,
                false
            )
            binding.setViewModel(this)
            // A started service offers the option texted by message 137 and hides the other
            // option; a service in any other state offers the option texted by message 351
            // instead. Whichever view is shown carries the item in its tag.
            if (item.getCountText().equals("started", true)) {
                binding.firstText.text = MainController.getInstance().getLocalizationHandler()
                    .getMessage(101).replace("%SERVICE%", item.getName().toString())
                binding.thirdText.text =
                    MainController.getInstance().getLocalizationHandler()
                        .getMessage(137)
                binding.thirdText.tag = item
                binding.secondText.visibility = View.GONE
            } else {
                binding.firstText.text = MainController.getInstance().getLocalizationHandler()
                    .getMessage(273).replace("%SERVICE%", item.getName().toString())
                binding.thirdText.visibility = View.GONE
                binding.secondText.text =
                    MainController.getInstance().getLocalizationHandler()
                        .getMessage(351)
                binding.secondText.tag = item
            }
            binding.fourthText.text =
                MainController.getInstance().getLocalizationHandler()
                    .getMessage(184)
            bottomSheetDialog = BottomSheetDialog(hostActivity.requireContext())
        } else {
            return
        }
        bottomSheetDialog!!.setContentView(binding.root)
        bottomSheetDialog!!.show()
    }

    /**
     * Long presses are not consumed, so they fall through to the list's default handling.
     */
    override fun onItemLongClick(
        parent: AdapterView<*>?,
        view: View?,
        position: Int,
        id: Long
    ): Boolean {
        return false
    }

    /**
     * Key-down events return false, so the back key acts on key-up, or when no event is given. If
     * the content is hidden, only the refresh indicator stops; otherwise the fragment's task
     * restarts. Back is always consumed.
     */
    override fun onKey(v: View?, keyCode: Int, event: KeyEvent?): Boolean {
        if (event != null && event.action == KeyEvent.ACTION_DOWN) return false
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!fragment?.isContentVisible!!) {
                fragment?.updateRefreshIndicator(false)
            } else {
                fragment?.startTask()
            }
            return true
        }
        return false
    }

    /**
     * A swipe gesture asks the fragment to reload its data.
     */
    override fun onRefresh() {
        fragment?.reloadData()
    }

	/**
	 * Runs one request and reports only through the given holders and the item list, none of which
	 * it returns. performCall2 passes them as follows: screenshotValid is its toast flag, timeout
	 * its type, memUsage its ram, newerOs its processesVisible, activityText its status,
	 * activityDetail its userLabel, adapterIps its ip, and volumes its data.
	 */
	private class PerformCallCoroutine(
		private val presenter: BGAPresenter,
		private val params: HashMap<String, Any?>,
		private val command: String,
		private val screenshot: Ref.ObjectRef<Bitmap?>,
		private val screenshotValid: Ref.BooleanRef,
		private val result: Ref.IntRef,
		private val timeout: Int,
		private val memUsage: Ref.ObjectRef<Int?>,
		private val cpuUsage: Ref.ObjectRef<Int?>,
		private val osUser: Ref.ObjectRef<String?>,
		private val osBooted: Ref.ObjectRef<String?>,
		private val osName: Ref.ObjectRef<String?>,
		private val newerOs: Ref.BooleanRef,
		private val cpuName: Ref.ObjectRef<String?>,
		private val activityText: Ref.ObjectRef<String?>,
		private val activityDetail: Ref.ObjectRef<String?>,
		private val adapterIps: Ref.ObjectRef<String?>,
		private val volumes: Ref.ObjectRef<HashMap<String, JSONObject>?>,
		private val items: ArrayList<ListItem>
	)
	{
		/**
		 * "/screen.png" is fetched directly over HTTP using the native session; every other
		 * command goes through BgaInteractor. Only the holders that belong to the command are
		 * written.
		 */
		suspend operator fun invoke()
		{
			// This wait applies only when a forced call left isBusy set and the current call has
			// no params; the flag is cleared first, so only one call waits.
			if (presenter.isBusy)
			{
				if (params === null || params.size == 0)
				{
					presenter.isBusy = false

					delay(3500)
				}
			}
			if (command == "/screen.png")
			{
				var path = ""

				val sessionInfo = presenter.getSessionInfo()

				if (sessionInfo.size >= 2)
				{
					path = sessionInfo[0]

					while (path.endsWith("/") || path.endsWith("\\"))
						path = path.substring(0, path.length - 1)
				}

				if (path.isNotEmpty())
				{
					// The timestamp makes each request URL different.
					path += "/screen.png?zoom=100&ts=" + System.currentTimeMillis()

					val connection = URL(path).openConnection()

					try
					{
						connection.setRequestProperty("Cookie", sessionInfo[1])

						// use closes the stream. decodeStream yields null for data it cannot
						// decode, which leaves screenshotValid false and no image.
						screenshot.element = connection.getInputStream().use { BitmapFactory.decodeStream(it) }
					}
					finally
					{
						(connection as? HttpURLConnection)?.disconnect()
					}

					val bitmap = screenshot.element

					if (bitmap !== null)
					{
						screenshotValid.element = true

						val screenshotMask = bitmap.getPixel(0, 0)

						// Sampling step from the image size, never below 3. Example: 1920x1080
						// gives 3000/1000 = 3, so the step is 3; 3840x2160 gives a step of 6.
						// Sampling starts at (rate, rate), not at the origin.
						val rate = max(3, (bitmap.width + bitmap.height) / 1000)

						// The screenshot stays valid only while every sampled pixel equals the top-left one
						var y = rate
						while (y < bitmap.height && screenshotValid.element)
						{
							var x = rate
							while (x < bitmap.width && screenshotValid.element)
							{
								screenshotValid.element = bitmap.getPixel(x, y) == screenshotMask
								x += rate
							}
							y += rate
						}
					}
				}
			}
			else
			{
				val bgaInteractor = BgaInteractor()
				// These commands pass false as invokeBga's last argument, and every other command
				// passes true. "/screen.png" never gets here, because it is handled above.
				val noAuto = (command == "process" || command == "svcinfo" || command == "reboot" || command == "shutdown"
					|| command == "/screen.png")

				// 0 is success; performCall2 maps 7, -1073741819 and other non-zero values to
				// messages.
				result.element = bgaInteractor.invokeBga(presenter.hostId, command, params, timeout, !noAuto)

				if (result.element == 0)
				{
					var jsonArray: JSONArray? = null

					// services, processes and apps each select a JSON array that the loop at the
					// end turns into list items; the other commands fill their holders directly.
					if (command == "services")
						jsonArray = bgaInteractor.result?.getJSONArray("services")
					else if (command == "processes")
						jsonArray = bgaInteractor.result?.getJSONArray("processes")
					else if (command == "/perfview.json")
					{
						val time = System.currentTimeMillis()
						// These two values come from response, while the other commands read
						// result.
						memUsage.element = bgaInteractor.response.getInt("Mem")
						cpuUsage.element = bgaInteractor.response.getInt("Cpu")
					}
					else if (command == "/api/dashboard/sysinfo.json")
					{
						osUser.element = bgaInteractor.result?.getString("os_user")

						val os = bgaInteractor.result?.getJSONObject("os")

						osBooted.element = os?.getString("booted")

						val osVer = os?.getString("ver")
						val osBuild = os?.getString("build")

						osName.element = os?.getString("name") + " " + osVer + "." + osBuild

						try
						{
							// Runs only when the host's version is at least 13672. Example: ver
							// "10.0" with build "19045" cuts at the '.', which gives major 10 and
							// minor 19045, so the flag becomes true; ver "6.3" gives major 6, so
							// it stays false. A ver with neither ',' nor '.' makes substring
							// throw, and any exception leaves the flag false.
							if (presenter.fragment?.host?.getHostVersion(2)!! >= 13672)
							{
								val itemValue = osVer!!.substring(0, max(osVer.indexOf(','), osVer.indexOf('.')))

								val majorVersion = Integer.parseInt(itemValue)
								val minorVersion = Integer.parseInt(osBuild!!)

								newerOs.element = !((majorVersion < 10) || (majorVersion == 10) && (minorVersion < 17763))
							}
						}
						catch (_: Exception)
						{
						}

						val cpu = bgaInteractor.result?.getJSONObject("cpu")

						// Example: name "X" with clock "3600" gives "X 3600MHz".
						cpuName.element = cpu?.getString("name") + " " + cpu?.getString("clock") + "MHz"
					}
					else if (command == "/api/user/activity.json")
					{
						val lastInput = bgaInteractor.result?.getString("lastInput")
						var activity = bgaInteractor.result?.getString("userActiveMeasurement")

						val localizationHandler = MainController.getInstance().localizationHandler

						// Text is built only when both fields are non-empty and neither is "busy".
						// Example: lastInput "5" with unit "mins" gives message 95, then "  |  5
						// ", then message 57 in lower case.
						if (!TextUtils.isEmpty(lastInput) && !TextUtils.isEmpty(activity))
						{
							if (!lastInput.equals("busy", true) && !activity.equals("busy", true))
							{
								activity = when
								{
									activity.equals("mins", true)  -> localizationHandler.getMessage(57)
									activity.equals("hours", true) -> localizationHandler.getMessage(354)
									activity.equals("days", true)  -> localizationHandler.getMessage(165)
									activity.equals("min", true)   -> localizationHandler.getMessage(31)
									activity.equals("hour", true)  -> localizationHandler.getMessage(502)
									activity.equals("day", true)   -> localizationHandler.getMessage(553)
									else                           -> activity
								}

								activityText.element = localizationHandler.getMessage(95) + "  |  " + lastInput + " " + activity?.lowercase(Locale.getDefault())
								activityDetail.element = localizationHandler.getMessage(239)
							}
						}

						// When no text was built, one of two fallback pairs is chosen, depending
						// on whether activityDetail already holds text.
						if (activityText.element === null)
						{
							if (!TextUtils.isEmpty(activityDetail.element))
							{
								activityText.element = localizationHandler.getMessage(287)
								activityDetail.element = localizationHandler.getMessage(341)
							}
							else
							{
								activityText.element = localizationHandler.getMessage(95)
								activityDetail.element = localizationHandler.getMessage(239)
							}
						}
					}
					else if (command == "/api/perfinfo/netadapters.json")
					{
						val adapters = bgaInteractor.result?.getJSONArray("adapters")

						if (adapters !== null)
						{
							// Starts empty, so a reply with adapters but no qualifying address
							// still sets the IP view, to an empty string.
							adapterIps.element = ""

							for (i in 0 until adapters.length())
							{
								val adapter = adapters.getJSONObject(i)
								val adapterData = adapter?.getString("ipaddr")

								// Loopback addresses are skipped and the rest are joined with ",
								// ". Example: addresses A, a 127.x address and B give "A, B".
								if (adapterData !== null && !adapterData.startsWith("127."))
								{
									if (adapterIps.element!!.isNotEmpty())
										adapterIps.element += ", "

									adapterIps.element += adapterData
								}
							}
						}
					}
					else if (command == "/api/perfinfo/drvinfo.json")
					{
						val volumes = bgaInteractor.result?.getJSONObject("volumes")
						val drives = volumes?.getJSONArray("data")

						if (drives !== null)
						{
							// Each volume is keyed by its mounts, plus " (name)" when it has a
							// name; performCall2 sorts on this key. Volumes with empty mounts are
							// skipped, and a repeated key keeps the last volume.
							this.volumes.element = HashMap()
							for (j in 0 until drives.length())
							{
								val drive = drives.getJSONObject(j)
								val driveMounts = drive.getString("mounts")

								if (driveMounts != null && driveMounts.isNotEmpty())
								{
									val driveName = drive.getString("name")

									var mountName = driveMounts

									if (!TextUtils.isEmpty(driveName))
										mountName += " ($driveName)"

									this.volumes.element!![mountName] = drive
								}
							}
						}
					}
					else if (command == "/api/perfinfo/apps.json")
					{
						val applications = bgaInteractor.result?.getJSONObject("applications")

						if (applications !== null)
							jsonArray = applications.getJSONArray("data")
					}

					// Converts each array entry into a ListItem in the order received;
					// performCall2 may re-sort the list afterwards.
					if (jsonArray !== null)
					{
						for (i in 0 until jsonArray.length())
						{
							val jsonObject = jsonArray.getJSONObject(i)
							if (command == "services")
							{
								val name = jsonObject.getString("name")
								val type = ListItem.typeUnknown
								val desc = jsonObject.getString("display")
								val age = jsonObject.getString("status")
								val size = jsonObject.getString("start")

								// Services store the JSON fields display, status and start in the
								// item's description, age and size slots.
								items.add(ListItem(name, type, desc, age, size))
							}
							else if (command == "processes")
							{
								var desc = jsonObject.getString("desc")
								val name = jsonObject.getString("name")
								val id = jsonObject.getLong("id")
								val type = ListItem.typeFile
								var age: String
								var size: String

								// An empty description falls back to the process name; CPU percent
								// and memory are stored as text in the age and size slots.
								if (desc === null || desc.isEmpty())
									desc = name

								val time = jsonObject.getInt("cpup")

								age = time.toString()

								val mem = jsonObject.getLong("memory")

								size = mem.toString()

								items.add(ListItem(id, type, desc, age, size))
							}
							else if (command == "/api/perfinfo/apps.json")
							{
								// Apps use the name as both id and description, and they also
								// carry version, size and date.
								val id = jsonObject.getString("name")
								val type = ListItem.typeDirectory
								var desc = jsonObject.getString("name")
								val age = jsonObject.getString("version")
								var size = jsonObject.getString("size")
								val date = jsonObject.getString("date")
								items.add(ListItem(id, type, desc, age, size, date))
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Sort key: the item's size in bytes.
	 */
	private object FirstKeySelector : (ListItem) -> Comparable<*>
	{
		override fun invoke(it: ListItem): Comparable<*>
		{
			return it.getSizeBytes()
		}
	}

	/**
	 * Sort key: the item's name.
	 */
	private object SecondKeySelector : (ListItem) -> Comparable<*>
	{
		override fun invoke(it: ListItem): Comparable<*>
		{
			return it.getName()
		}
	}

	/**
	 * Sort key: the negated count, so larger counts sort first in ascending order.
	 */
	private object NegatedKeySelector : (ListItem) -> Comparable<*>
	{
		override fun invoke(it: ListItem): Comparable<*>
		{
			return -it.getCount()
		}
	}

	/**
	 * Sort key: the item's name.
	 */
	private object ThirdKeySelector : (ListItem) -> Comparable<*>
	{
		override fun invoke(it: ListItem): Comparable<*>
		{
			return it.getName()
		}
	}

	/**
	 * Sort key: the item's count.
	 */
	private object FourthKeySelector : (ListItem) -> Comparable<*>
	{
		override fun invoke(it: ListItem): Comparable<*>
		{
			return it.getCount()
		}
	}

	/**
	 * Sort key: the item's name.
	 */
	private object FifthKeySelector : (ListItem) -> Comparable<*>
	{
		override fun invoke(it: ListItem): Comparable<*>
		{
			return it.getName()
		}
	}

	/**
	 * Sort key: the negated size in bytes, so larger sizes sort first in ascending order.
	 */
	private object NegatedSixthKeySelector : (ListItem) -> Comparable<*>
	{
		override fun invoke(it: ListItem): Comparable<*>
		{
			return -it.getSizeBytes()
		}
	}

	/**
	 * Sort key: the item's name.
	 */
	private object SeventhKeySelector : (ListItem) -> Comparable<*>
	{
		override fun invoke(it: ListItem): Comparable<*>
		{
			return it.getName()
		}
	}

	/**
	 * Orders items by name, ascending; compareValues puts null names before non-null ones.
	 */
	private class FirstComparator : Comparator<ListItem>
	{
		override fun compare(o1: ListItem, o2: ListItem): Int
		{
			return compareValues(o1.getName(), o2.getName())
		}
	}

	/**
	 * Same ordering as FirstComparator: name ascending, with nulls first.
	 */
	private class SecondComparator : Comparator<ListItem>
	{
		override fun compare(o1: ListItem, o2: ListItem): Int
		{
			return compareValues(o1.getName(), o2.getName())
		}
	}

	/**
	 * Same ordering as FirstComparator: name ascending, with nulls first.
	 */
	private class ThirdComparator : Comparator<ListItem>
	{
		override fun compare(o1: ListItem, o2: ListItem): Int
		{
			return compareValues(o1.getName(), o2.getName())
		}
	}
}
