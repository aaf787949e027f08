/*
 * Shows the details of one host alert, passed in the launching intent, and lets the user
 * acknowledge it or jump to other tools for the alert's host. onCreate reads the alert, looks up
 * its host, builds the action bar and the localized layout, loads the two placeholder-to-label
 * maps and then fills the views through refreshViews. Placeholders in the alert detail and type
 * text are swapped for localized labels via those maps, so both maps must be loaded before
 * refreshViews runs. Acknowledging starts an AcknowledgeAlertTask whose result comes back through
 * onSuccess or onError. Either callback clears pendingAckTask and refreshes the views on the UI
 * thread. Most lifecycle and input overrides wrap the superclass call and report any exception to
 * CrashReporter instead of letting it escape.
 */
package com.mivilin.ignition.android.ui.screen

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.KeyEvent
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.databinding.DataBindingUtil
import app.bindings.TicketDetailsBinding
import app.broadcast.LocalBroadcast
import app.controller.MainFlows
import app.controller.SiteConnectionController
import app.controller.MainController
import app.crash.CrashReporter
import app.tasks.AcknowledgeAlertTask
import app.tasks.TaskCallback
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.mivilin.ignition.android.model.Host
import com.mivilin.ignition.android.model.HostAlertDetails
import com.mivilin.ignition.android.util.FileLogger
import com.mivilin.ignitionpro.android.R
import java.util.Locale

/**
 * Acts as its own task callback for the acknowledge task and as the bottom navigation listener, so
 * both kinds of events reach the same alert and host state.
 */
class AlertDetailsActivity : OrientedActivity(), TaskCallback, BottomNavigationView.OnNavigationItemSelectedListener {
    companion object

    private val tag = AlertDetailsActivity::class.java.simpleName

    // The app's private file logger
    private val logger : FileLogger.TagLogger = FileLogger.createTagLogger(tag)
    // The binding to the layout resource
    private lateinit var binding: TicketDetailsBinding

    // The alert shown by this screen
    private lateinit var hostAlertDetails: HostAlertDetails

    // The active host; could be null
    private var host: Host? = null

    // Pending acknowledge task
    private var pendingAckTask: AcknowledgeAlertTask? = null

    // Localized string mappings
    private var typeLabels: MutableMap<String, String>? = null
    /**
     * Both maps stay null until loadTypeLabels and loadDetailLabels run, and lookupDetailLabel
     * returns placeholders unchanged while detailLabels is null.
     */
    private var detailLabels: MutableMap<String, String>? = null

    /**
     * Load the localized detail labels
     */
    private fun loadDetailLabels() {
        // Reuses the existing map when there is one, so a second call replaces the labels instead
        // of adding a second map.
        if (detailLabels == null) {
            detailLabels = HashMap()
        } else {
            detailLabels!!.clear()
        }

        val localization = MainController.getInstance().getLocalizationHandler()
        // Keys are stored in upper case and wrapped in double dollar signs, exactly as
        // expandDetailPlaceholders extracts them, because lookupDetailLabel upper-cases the symbol
        // before the lookup.
        detailLabels!!["\$\$ALERTDETAIL_DESCRIPTION\$\$"] = localization.getMessage(317)
        detailLabels!!["\$\$ALERTDETAIL_SOURCE\$\$"]      = localization.getMessage(460)
        detailLabels!!["\$\$ALERTDETAIL_TYPE\$\$"]        = localization.getMessage(194)
        detailLabels!!["\$\$ALERTDETAIL_CATEGORY\$\$"]    = localization.getMessage(378)
        detailLabels!!["\$\$ALERTDETAIL_ALERTTEXT\$\$"]   = localization.getMessage(451)
        detailLabels!!["\$\$ALERTDETAIL_EVENT\$\$"]       = localization.getMessage(585)
        detailLabels!!["\$\$ALERTDETAIL_EVENTLOG\$\$"]    = localization.getMessage(348)
        detailLabels!!["\$\$ALERTDETAIL_UNKNOWN\$\$"]     = localization.getMessage(399)
        detailLabels!!["\$\$ALERTDETAIL_ADDED\$\$"]       = localization.getMessage(329)
        detailLabels!!["\$\$ALERTDETAIL_REMOVED\$\$"]     = localization.getMessage(32)
        detailLabels!!["\$\$ALERTDETAIL_CHANGED\$\$"]     = localization.getMessage(505)
        detailLabels!!["\$\$ALERTDETAIL_OLDVALUE\$\$"]    = localization.getMessage(283)
        detailLabels!!["\$\$ALERTDETAIL_NEWVALUE\$\$"]    = localization.getMessage(392)
        detailLabels!!["\$\$ALERTDETAIL_SERVICETAG\$\$"]  = localization.getMessage(73)
        detailLabels!!["\$\$ALERTDETAIL_CPU\$\$"]         = localization.getMessage(398)
        detailLabels!!["\$\$ALERTDETAIL_CPUTYPE\$\$"]     = localization.getMessage(554)
        detailLabels!!["\$\$ALERTDETAIL_CPUSPEED\$\$"]    = localization.getMessage(206)
        detailLabels!!["\$\$ALERTDETAIL_CPUNOOFCORES\$\$"]= localization.getMessage(346)
        detailLabels!!["\$\$ALERTDETAIL_CPUNOOFCPU\$\$"]  = localization.getMessage(89)
        detailLabels!!["\$\$ALERTDETAIL_MEMORY\$\$"]      = localization.getMessage(422)
        detailLabels!!["\$\$ALERTDETAIL_MEMORYSIZE\$\$"]  = localization.getMessage(132)
        detailLabels!!["\$\$ALERTDETAIL_MEMORYMODULES\$\$"] = localization.getMessage(160)
        detailLabels!!["\$\$ALERTDETAIL_DRIVE\$\$"]       = localization.getMessage(419)
        detailLabels!!["\$\$ALERTDETAIL_DRIVENAME\$\$"]   = localization.getMessage(88)
        detailLabels!!["\$\$ALERTDETAIL_DRIVETYPE\$\$"]   = localization.getMessage(471)
        detailLabels!!["\$\$ALERTDETAIL_DRIVESERIALNUMBER\$\$"] = localization.getMessage(481)
        detailLabels!!["\$\$ALERTDETAIL_DRIVECAPACITY\$\$"] = localization.getMessage(308)
        detailLabels!!["\$\$ALERTDETAIL_DRIVEREMOVABLEFIXED\$\$"] = localization.getMessage(111)
        detailLabels!!["\$\$ALERTDETAIL_PARTITION\$\$"]   = localization.getMessage(91)
        detailLabels!!["\$\$ALERTDETAIL_PARTITIONDRIVE\$\$"] = localization.getMessage(153)
        detailLabels!!["\$\$ALERTDETAIL_PARTITIONNAME\$\$"] = localization.getMessage(511)
        detailLabels!!["\$\$ALERTDETAIL_PARTITIONFILESYSTEM\$\$"] = localization.getMessage(526)
        detailLabels!!["\$\$ALERTDETAIL_PARTITIONTOTALSIZE\$\$"] = localization.getMessage(350)
        detailLabels!!["\$\$ALERTDETAIL_PARTITIONFREE\$\$"] = localization.getMessage(36)
        detailLabels!!["\$\$ALERTDETAIL_MOTHERBOARD\$\$"] = localization.getMessage(577)
        detailLabels!!["\$\$ALERTDETAIL_MOTHERBOARDCHIPSET\$\$"] = localization.getMessage(288)
        detailLabels!!["\$\$ALERTDETAIL_MOTHERBOARDMEMORYSLOTS\$\$"] = localization.getMessage(408)
        detailLabels!!["\$\$ALERTDETAIL_VGA\$\$"]         = localization.getMessage(387)
        detailLabels!!["\$\$ALERTDETAIL_VGATYPE\$\$"]     = localization.getMessage(473)
        detailLabels!!["\$\$ALERTDETAIL_VGAPROVIDER\$\$"] = localization.getMessage(220)
        detailLabels!!["\$\$ALERTDETAIL_VGAVERSION\$\$"]  = localization.getMessage(204)
        detailLabels!!["\$\$ALERTDETAIL_VGADATE\$\$"]     = localization.getMessage(440)
        detailLabels!!["\$\$ALERTDETAIL_NETCONNECTIONS\$\$"] = localization.getMessage(135)
        detailLabels!!["\$\$ALERTDETAIL_NETCONNECTIONSNAME\$\$"] = localization.getMessage(203)
        detailLabels!!["\$\$ALERTDETAIL_NETCONNECTIONSMAC\$\$"] = localization.getMessage(166)
        detailLabels!!["\$\$ALERTDETAIL_INSTALLEDAPP\$\$"] = localization.getMessage(472)
        detailLabels!!["\$\$ALERTDETAIL_INSTALLEDAPPNAME\$\$"] = localization.getMessage(507)
        detailLabels!!["\$\$ALERTDETAIL_INSTALLEDAPPPUBLISHER\$\$"] = localization.getMessage(578)
        detailLabels!!["\$\$ALERTDETAIL_INSTALLEDAPPVERSION\$\$"] = localization.getMessage(515)
        detailLabels!!["\$\$ALERTDETAIL_INSTALLEDAPPDATE\$\$"] = localization.getMessage(377)
        detailLabels!!["\$\$ALERTDETAIL_INSTALLEDLICENSE\$\$"] = localization.getMessage(120)
        detailLabels!!["\$\$ALERTDETAIL_WINDOWSPROFILES\$\$"] = localization.getMessage(331)
        detailLabels!!["\$\$ALERTDETAIL_WINDOWSPROFILESNAME\$\$"] = localization.getMessage(180)
        detailLabels!!["\$\$ALERTDETAIL_WINDOWSPROFILESSIZE\$\$"] = localization.getMessage(369)
        detailLabels!!["\$\$ALERTDETAIL_LASTBOOTDATE\$\$"] = localization.getMessage(189)
        detailLabels!!["\$\$ALERTDETAIL_USERS\$\$"]       = localization.getMessage(424)
        detailLabels!!["\$\$ALERTDETAIL_USERSNAME\$\$"]   = localization.getMessage(558)
        detailLabels!!["\$\$ALERTDETAIL_USERSCREATED\$\$"]= localization.getMessage(124)
        detailLabels!!["\$\$ALERTDETAIL_USERSLASTLOGIN\$\$"] = localization.getMessage(326)
        detailLabels!!["\$\$ALERTDETAIL_USERSSTATUS\$\$"]    = localization.getMessage(543)
        detailLabels!!["\$\$ALERTDETAIL_USERSGROUP\$\$"]     = localization.getMessage(245)
        detailLabels!!["\$\$ALERTDETAIL_OS\$\$"]             = localization.getMessage(43)
        detailLabels!!["\$\$ALERTDETAIL_OSTYPE\$\$"]         = localization.getMessage(152)
        detailLabels!!["\$\$ALERTDETAIL_WINDOWSPROFILESMODIFIED\$\$"] = localization.getMessage(66)
        detailLabels!!["\$\$ALERTDETAIL_SETTINGS\$\$"]     = localization.getMessage(249)
        detailLabels!!["\$\$ALERTDETAIL_SETTINGSTIMEZONE\$\$"] = localization.getMessage(175)
    }

    /**
     * Load the localized types
     */
    private fun loadTypeLabels() {
        // Same null-or-clear rule as loadDetailLabels, so repeated calls leave exactly one
        // populated map.
        if (this.typeLabels == null) {
            this.typeLabels = HashMap()
        } else {
            this.typeLabels!!.clear()
        }

        val localization = MainController.getInstance().getLocalizationHandler()
        // lookupTypeLabel compares these keys without regard to case, so the alert's type string
        // only has to match a key's letters.
        this.typeLabels!!["\$\$ALERTTYPE_CPUUTILIZATION\$\$"] = localization.getMessage(524)
        this.typeLabels!!["\$\$ALERTTYPE_USEDMEMORY\$\$"]     = localization.getMessage(253)
        this.typeLabels!!["\$\$ALERTTYPE_FREEDISKSPACE\$\$"]  = localization.getMessage(74)
        this.typeLabels!!["\$\$ALERTTYPE_FOLDERSIZE\$\$"]     = localization.getMessage(535)
        this.typeLabels!!["\$\$ALERTTYPE_FILESIZE\$\$"]       = localization.getMessage(427)
        this.typeLabels!!["\$\$ALERTTYPE_COMPUTER\$\$"]       = localization.getMessage(13)
        this.typeLabels!!["\$\$ALERTTYPE_APPLICATION\$\$"]    = localization.getMessage(190)
        this.typeLabels!!["\$\$ALERTTYPE_SERICE\$\$"]         = localization.getMessage(127)
        this.typeLabels!!["\$\$ALERTTYPE_EVENT\$\$"]          = localization.getMessage(372)
        this.typeLabels!!["\$\$ALERTTYPE_EVENTPRO\$\$"]       = localization.getMessage(108)
        this.typeLabels!!["\$\$ALERTTYPE_HARDWAREINVENTORY\$\$"] = localization.getMessage(286)
        this.typeLabels!!["\$\$ALERTTYPE_SOFTWAREINVENTORY\$\$"] = localization.getMessage(0)
        this.typeLabels!!["\$\$ALERTTYPE_SYSTEMINVENTORY\$\$"]   = localization.getMessage(405)
        this.typeLabels!!["\$\$ALERTTYPE_NEWEVENT\$\$"]       = localization.getMessage(534)
        this.typeLabels!!["\$\$ALERTTYPE_UNKNOWN\$\$"]        = localization.getMessage(55)
    }

    /**
     * Show items with the new data values
     */
    private fun refreshAfterAck(activity: AlertDetailsActivity) {
        // Called from onError through runOnUi. Because the alert still has no acknowledgement
        // time, refreshViews turns the acknowledge item back on after it was disabled on tap.
        activity.refreshViews()
    }

    /**
     * Show items with the new data values
     */
    private fun refreshAfterError(activity: AlertDetailsActivity) {
        // Called from onSuccess through runOnUi, after hostAlertDetails may have been replaced by
        // the task's result, so the views show the updated acknowledgement fields.
        activity.refreshViews()
    }

    /**
     * Initialize fields with alert details
     */
    private fun refreshViews() {
        // Requires binding, hostAlertDetails and typeLabels to be set, because typeLabels is
        // dereferenced with !! in lookupTypeLabel. It runs at the end of onCreate and again in
        // each onResume and after each acknowledge result.
        this.binding.groupValue.text             = this.hostAlertDetails.groupName
        this.binding.compValue.text              = this.hostAlertDetails.hostDescription
        this.binding.packageValue.text           = this.hostAlertDetails.alertPackage
        this.binding.eventValue.text             = this.hostAlertDetails.eventName
        this.binding.generatedValue.text         = "" + this.hostAlertDetails.createDateString

        // Localization
        val localization = MainController.getInstance().getLocalizationHandler()
        // The status message depends only on whether a return-to-normal time is present. An empty
        // string picks 311 and any non-empty string picks 546.
        val returnedValueSt =
            if (this.hostAlertDetails.returnToNormalAtString.isNotEmpty()) 546 else 311
        this.binding.returnedValue.text          = localization.getMessage(returnedValueSt)

        // Details
        this.binding.descValue.text              = expandDetailPlaceholders(this.hostAlertDetails.alertDetail)

        this.binding.returnedDateValue.text      = this.hostAlertDetails.returnToNormalAtString

        // The acknowledge item is enabled exactly when there is no acknowledgement time. For
        // example, after a successful acknowledge that returns details with a time, the item stays
        // disabled. After an error the time is still empty, so the item is enabled again.
        if ((this.hostAlertDetails.acknowledgedAtString != null) && (this.hostAlertDetails.acknowledgedAtString.isNotEmpty())) {
            this.binding.ackatDesc.visibility           = View.VISIBLE
            this.binding.ackatValue.visibility          = View.VISIBLE
            this.binding.ackatValue.text                = "" + this.hostAlertDetails.acknowledgedAtString

            this.binding.bottomNavigation?.menu!!.findItem(R.id.bottom_nav_ack)?.isEnabled = false
        } else {
            this.binding.ackatDesc.visibility           = View.GONE
            this.binding.ackatValue.visibility          = View.GONE

            this.binding.bottomNavigation?.menu!!.findItem(R.id.bottom_nav_ack)?.isEnabled = true
        }

        if ((this.hostAlertDetails.acknowledgedBy != null) && (this.hostAlertDetails.acknowledgedBy.isNotEmpty())) {
            this.binding.ackbyDesc.visibility    = View.VISIBLE
            this.binding.ackbyValue.visibility   = View.VISIBLE
            this.binding.ackbyValue.text         = "" + this.hostAlertDetails.acknowledgedBy
        } else {
            this.binding.ackbyDesc.visibility    = View.GONE
            this.binding.ackbyValue.visibility   = View.GONE
        }

        // groupValue text was already set above. This block only decides whether the row is
        // visible, hiding both the label and the value when the group name is null or empty.
        if ((this.hostAlertDetails.groupName != null) && (this.hostAlertDetails.groupName.isNotEmpty())) {
            this.binding.groupDesc.visibility           = View.VISIBLE
            this.binding.groupValue.visibility          = View.VISIBLE
        } else {
            this.binding.groupDesc.visibility           = View.GONE
            this.binding.groupValue.visibility          = View.GONE
        }

        if (this.hostAlertDetails.returnToNormalAtString.isNotEmpty()) {
            this.binding.returnedDateDesc.visibility    = View.VISIBLE
            this.binding.returnedDateValue.visibility   = View.VISIBLE
        } else {
            this.binding.returnedDateDesc.visibility    = View.GONE
            this.binding.returnedDateValue.visibility   = View.GONE
        }

        if ((this.hostAlertDetails.ticketNumber != null) && (this.hostAlertDetails.ticketNumber.isNotEmpty())) {
            this.binding.ticketDesc.visibility          = View.VISIBLE
            this.binding.ticketValue.visibility         = View.VISIBLE
            this.binding.ticketValue.text               = this.hostAlertDetails.ticketNumber
        } else {
            this.binding.ticketDesc.visibility          = View.GONE
            this.binding.ticketValue.visibility         = View.GONE
        }

        // An unrecognised type shows as an empty string rather than the raw type, because
        // lookupTypeLabel returns "" when no key matches.
        this.binding.typeValue.text                     = lookupTypeLabel(this.hostAlertDetails.type)
    }

    /**
     * Internal value lookup using the mapping
     */
    private fun lookupDetailLabel(symbol: String?): String? {
        // Returns null when the map exists but has no entry for the upper-cased symbol. The caller
        // then keeps the placeholder text.
        val labels = detailLabels
        return if (labels != null && symbol != null) labels[symbol.uppercase(Locale.getDefault())] else symbol
    }

    /**
     * Replace the placeholders in the alert detail with their localized labels
     */
    private fun expandDetailPlaceholders(detail: String): String {
        // The guard tests the current alert's detail field, not the detail parameter. An empty or
        // null alert detail gives "" without any parsing.
        if ((this.hostAlertDetails.alertDetail == null) || (this.hostAlertDetails.alertDetail.isEmpty())) {
            return ""
        }

        var str = detail

        val symbols = ArrayList<String>()
        // Collects each $$...$$ token in order. For "$$ALERTDETAIL_CPU$$ 90%", idx1 is 0 and idx2
        // is 17, then 19 after adding the closing delimiter, so the token is substring(0, 19). The
        // next search starts at 19, finds nothing and ends the loop.
        var idx1 = 0
        var predecessor = 0
        while (idx1 != -1) {
            idx1 = str.indexOf("\$\$", predecessor)
            var idx2 = str.indexOf("\$\$", idx1 + 1)

            // idx2 is searched from idx1 + 1, so a lone pair with no closing pair, or no pair at
            // all, ends the scan. An unmatched opening $$ is left in the text as written.
            if (idx1 >= 0 && idx2 > 0) {
                idx2 += 2
                symbols.add(str.substring(idx1, idx2))
                predecessor = idx2
            } else {
                // No complete placeholder left
                break
            }
        }

        // String.replace swaps every occurrence of a token, so a placeholder that repeats is
        // localized everywhere on its first pass. Unknown tokens are replaced with themselves.
        symbols.forEach {
            str = str.replace(it, lookupDetailLabel(it) ?: it)
        }

        return str
    }

    /**
     * Internal value lookup using the mapping
     */
    private fun lookupTypeLabel(value: String) : String? {
        // Linear, case-insensitive scan over the map keys. The first matching key wins, and no
        // match returns "".
        for (key in this.typeLabels!!.keys) {
            if (key.equals(value, ignoreCase = true)) {
                return this.typeLabels!![key]
            }
        }

        return ""
    }

    /**
     * {@inheritDoc}
     */
    override fun dispatchKeyEvent(event: KeyEvent?): Boolean {
        // An exception thrown while dispatching is reported and the event is treated as not
        // handled by returning false. The touch and configuration overrides below follow the same
        // pattern.
        try {
            return super.dispatchKeyEvent(event)
        } catch (e : Exception) {
            CrashReporter.reportCrash(e)
        }

        return false
    }

    /**
     * {@inheritDoc}
     */
    override fun dispatchTouchEvent(event: MotionEvent?): Boolean {
        try {
            return super.dispatchTouchEvent(event)
        } catch (e : Exception) {
            CrashReporter.reportCrash(e)
        }

        return false
    }

    /**
     * {@inheritDoc}
     */
    override fun finish() {
        this.logger.logBanner("FINISHING THE ALERT DETAILS ACTIVITY")
        super.finish()
    }

    /**
     * {@inheritDoc}
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        // The host was resolved once in onCreate. Without it the file manager, background and
        // remote items do nothing, though those items are also disabled in that case.
        val selectedHost = host

        if (selectedHost != null) {
            when (item.itemId) {
                // The screen finishes before the new flow starts, so this screen is not left
                // behind the tool that opens.
                R.id.bottom_nav_fm -> {
                    finish()
                    MainFlows.startFileManager(selectedHost, true)
                }
                R.id.bottom_nav_bga -> {
                    finish()
                    MainFlows.startBgaSession(selectedHost)
                }
                R.id.bottom_nav_remote -> {
                    finish()
                    MainFlows.startRemoteControl(selectedHost)
                }
            }
        }

        // Acknowledge does not depend on the host. The item is disabled at once, which blocks a
        // second tap from starting another task until a result callback refreshes the views.
        if (item.itemId == R.id.bottom_nav_ack) {
            item.isEnabled = false

            val controller = MainController.getInstance().getConnectionController(false)
            // The returned task is kept so onDestroy can cancel it if the screen goes away before
            // a result arrives.
            pendingAckTask = controller.startAcknowledgeAlertTask(
                "",
                this,
                this.hostAlertDetails.id,
                false
            )
        }

        // Returning false tells BottomNavigationView not to mark the tapped item as selected.
        return false
    }

    /**
     * {@inheritDoc}
     */
    override fun onConfigurationChanged(configuration: Configuration) {
        try {
            super.onConfigurationChanged(configuration)
        } catch (e : Exception) {
            CrashReporter.reportCrash(e)
        }
    }

    /**
     * {@inheritDoc}
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // A non-null saved state means the system is recreating the activity, and the banner
        // records which case applies.
        this.logger.logBanner(if (savedInstanceState == null) "CREATING ALERT DETAILS ACTIVITY" else "RECREATING ALERT DETAILS ACTIVITY")

        try {
            super.onCreate(savedInstanceState)

            // Leaves before binding and hostAlertDetails are set. Later calls that touch them,
            // such as refreshViews in onResume, then throw, and those exceptions are caught and
            // reported.
            if (!MainController.getInstance().isInitialized()) {
                finish()
                return
            }

            // Throws if the extras or the ALERT_DETAILS entry are missing or of another type. The
            // outer catch reports it and the rest of the setup is skipped.
            this.hostAlertDetails = intent.extras!!.getSerializable("ALERT_DETAILS")
                    as HostAlertDetails

            var bRemote = false
            // The host is found by the alert's hostID in the current computer list. bRemote is
            // true only when a host is found and its hostStatus is 1 or 4. Otherwise it stays
            // false.
            var connectionController = MainController.getInstance().getConnectionController(false)
            if (connectionController != null) {
                val computerList = connectionController.getCurrentComputerList2()

                this.host = computerList.getHostByID(this.hostAlertDetails.hostID)

                if (this.host != null)
                    bRemote = this.host!!.hostStatus == 1 ||
                            this.host!!.hostStatus == 4
            }

            this.setTheme(R.style.Theme_MiviLin)

            // Set up the action bar
            val actionBar = supportActionBar
            if (actionBar != null) {
                // Show the custom view and hide the title
                actionBar.setDisplayOptions(16, 16)
                actionBar.setDisplayOptions(0, 8)
                actionBar.setDisplayShowTitleEnabled(false)
                actionBar.setDisplayHomeAsUpEnabled(true)
                actionBar.setCustomView(R.layout.custom_actionbar)
                actionBar.setElevation(0F)

                (findViewById<View>(R.id.ab_title) as TextView).text = this.hostAlertDetails.eventName

                // Removes the toolbar's start inset so the custom title starts at the left edge,
                // keeping the right inset as it was.
                val parent: ViewGroup? = findViewById(R.id.action_bar)
                if (parent != null && parent is Toolbar) {
                    parent.setContentInsetsAbsolute(0, parent.getContentInsetRight())
                    parent.setContentInsetStartWithNavigation(0);
                }
            }

            // The appLock preference defaults to false. When true, FLAG_SECURE is set before the
            // content view, which blocks screenshots and screen recording of this window.
            val preventScreenCapture = MainController.getInstance().getPreferenceOr("appLock", false) as Boolean
            if (preventScreenCapture) {
                window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
            }

            // Everything that touches binding must come after this line. The action bar title
            // above uses findViewById on the custom action bar view instead.
            this.binding = DataBindingUtil.setContentView(this, R.layout.screen_alert_details)

            val localization = MainController.getInstance().getLocalizationHandler()
            this.binding.groupDesc.text              = localization.getMessage(323)
            this.binding.compDesc.text		         = localization.getMessage(406)
            this.binding.typeDesc.text		         = localization.getMessage(159)
            this.binding.eventDesc.text              = localization.getMessage(296)
            this.binding.packageDesc.text            = localization.getMessage(144)
            this.binding.generatedDesc.text          = localization.getMessage(374)
            this.binding.returnedDesc.text           = localization.getMessage(218)
            this.binding.ackatDesc.text              = localization.getMessage(171)
            this.binding.ackbyDesc.text              = localization.getMessage(163)
            this.binding.ticketDesc.text             = localization.getMessage(199)
            this.binding.returnedDateDesc.text       = localization.getMessage(564)
            this.binding.descDesc.text               = localization.getMessage(563)

            // The menu items are addressed by position, so the layout's bottom menu must keep at
            // least four items in this order. Only the first three depend on bRemote, and the
            // fourth, the acknowledge item, is enabled later by refreshViews.
            val bottomBarMenu = this.binding.bottomNavigation!!.menu
            bottomBarMenu.getItem(0).title           = MainController.getInstance().getRawMessage(512)
            bottomBarMenu.getItem(0).isEnabled       = bRemote
            bottomBarMenu.getItem(1).title           = MainController.getInstance().getRawMessage(100)
            bottomBarMenu.getItem(1).isEnabled       = bRemote
            bottomBarMenu.getItem(2).title           = MainController.getInstance().getRawMessage(371)
            bottomBarMenu.getItem(2).isEnabled       = bRemote
            bottomBarMenu.getItem(3).title           = this.getString(R.string.alert_details_acknowledge)

            // Both the navigation tools and acknowledge are handled by onNavigationItemSelected on
            // this activity.
            this.binding.bottomNavigation!!.setOnNavigationItemSelectedListener(this)

            // Order matters: refreshViews reads typeLabels with !! and uses detailLabels to expand
            // placeholders, so both loads must come first.
            loadTypeLabels()
            loadDetailLabels()
            refreshViews()
        } catch (e : Exception) {
            // Any failure during setup is only reported, and the activity stays open with whatever
            // was set up before the failure.
            CrashReporter.reportCrash(e)
        }
    }

    /**
     * {@inheritDoc}
     */
    override fun onDestroy() {
        this.logger.logBanner("DESTROYING THE ALERT DETAILS ACTIVITY")
        try {
            // cancel(false) asks the task to stop without interrupting it. The result callbacks
            // check isCancelRequested and then skip the toast and refresh.
            if (pendingAckTask != null) {
                pendingAckTask!!.cancel(false)
            }
        } catch (e : Exception) {
            CrashReporter.reportCrash(e)
        } finally {
            // The finally block makes sure super.onDestroy runs even when cancelling throws.
            super.onDestroy()
        }
    }

    /**
     * {@inheritDoc}
     */
    override fun onLowMemory() {
        this.logger.warning("WARNING! System is running low on memory!", FileLogger.ZONE_U + FileLogger.ZONE_S)
    }

    /**
     * {@inheritDoc}
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
        }

        return false
    }

    /**
     * {@inheritDoc}
     */
    override fun onPause() {
        this.logger.logBanner("PAUSING THE ALERT DETAILS ACTIVITY")
        try {
            super.onPause()
        } catch (e : Exception) {
            CrashReporter.reportCrash(e)
        }
    }

    /**
     * {@inheritDoc}
     */
    override fun onPostCreate(savedInstanceState: Bundle?) {
        try {
            super.onPostCreate(savedInstanceState)
        } catch (e : Exception) {
            CrashReporter.reportCrash(e)
        }
    }

    /**
     * {@inheritDoc}
     */
    override fun onPostResume() {
        try {
            super.onPostResume()
        } catch (e : Exception) {
            CrashReporter.reportCrash(e)
        }
    }

    /**
     * {@inheritDoc}
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        this.logger.logBanner("RESTORING THE ALERT DETAILS ACTIVITY")
        super.onRestoreInstanceState(savedInstanceState)
    }

    /**
     * {@inheritDoc}
     */
    override fun onResume() {
        this.logger.logBanner("RESUMING THE ALERT DETAILS ACTIVITY")
        try {
            super.onResume()
            // Registers this screen with the controller and refreshes the views each time the
            // screen returns to the foreground.
            MainController.getInstance().attachActivity(this)
            refreshViews()
        } catch (e : Exception) {
            CrashReporter.reportCrash(e)
        }
    }

    /**
     * {@inheritDoc}
     */
    override fun onSaveInstanceState(state: Bundle) {
        this.logger.logBanner("SAVING THE ALERT DETAILS ACTIVITY")
        try {
            super.onSaveInstanceState(state)
        } catch (e : Exception) {
            CrashReporter.reportCrash(e)
        }
    }

    /**
     * {@inheritDoc}
     */
    override fun onStart() {
        this.logger.logBanner("STARTING THE ALERT DETAILS ACTIVITY")
        try {
            super.onStart()
        } catch (e : Exception) {
            CrashReporter.reportCrash(e)
        }
    }

    /**
     * {@inheritDoc}
     */
    override fun onStop() {
        this.logger.logBanner("STOPPING THE ALERT DETAILS ACTIVITY")

        try {
            super.onStop()
        } catch (e : Exception) {
            CrashReporter.reportCrash(e)
        }
    }

    /**
     * {@inheritDoc}
     */
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        try {
            return super.onTouchEvent(event)
        } catch (e : Exception) {
            CrashReporter.reportCrash(e)
        }

        return false
    }

    /**
     * {@inheritDoc}
     */
    override fun onSuccess(taskID: Long, vararg results: Any?) {
        // The task is looked up by ID through the connection controller. Without a controller
        // nothing happens, not even removing the finished task.
        val cc : SiteConnectionController? = MainController.getInstance().getConnectionController(false)
        if (cc != null) {
            val task = cc.getTask(taskID)

            if (task is AcknowledgeAlertTask) {
                // A task whose cancel was requested is still removed below, but it does not update
                // the alert, show a toast or broadcast.
                if (!task.isCancelRequested) {
                    // The alert is replaced only when the first result is a HostAlertDetails.
                    // Otherwise the broadcast below carries the alert as it was before
                    // acknowledging.
                    if ((results.isNotEmpty()) && results[0] != null) {
                        if (results[0] is HostAlertDetails)
                        {
                            val hostAlertDetails : HostAlertDetails = results[0] as HostAlertDetails
                            this.hostAlertDetails = hostAlertDetails
                        }
                    }

                    Toast.makeText(applicationContext, MainController.getInstance().getRawMessage(259), Toast.LENGTH_LONG).show()
                    // The local broadcast sends the tracking message and the current alert details
                    // together under the same ALERT_DETAILS key used in the launching intent.
                    val intent = Intent("lmi_track_action_aaaa")
                    intent.putExtra(
                        "message",
                        "trk_msg_alert_det_ack"
                    )
                    intent.putExtra(
                        "ALERT_DETAILS",
                        this.hostAlertDetails
                    )
                    LocalBroadcast.getInstance(this).sendBroadcast(intent)

                    // The refresh is posted with runOnUi so the view updates happen on the UI
                    // thread.
                    MainController.getAppConfig().runOnUi(this, Runnable { refreshAfterError(this) })
                }
                
                // Cleared only for acknowledge tasks, so onDestroy no longer cancels a task that
                // has already finished.
                pendingAckTask = null
            }

            // Removes any finished task with this ID, whatever its type, once it has been handled.
            cc.removeFinishedTask(task)
        }
    }

    /**
     * {@inheritDoc}
     */
    override fun onProgress(taskID: Long, progress: Int) {
    }

    /**
     * {@inheritDoc}
     */
    override fun onError(taskID: Long, vararg results: Any?) {
        val mainController = MainController.getInstance()
        // Unlike onSuccess, the error path finds the task through MainController rather than the
        // connection controller.
        val task = mainController.getTask(taskID)

        // The error toast appears only if no cancel was requested. The refresh still runs in both
        // cases and re-enables the acknowledge item, because the alert has no acknowledgement
        // time.
        if (task is AcknowledgeAlertTask) {
            if (!task.isCancelRequested) {
                Toast.makeText(applicationContext, MainController.getInstance().getRawMessage(262), Toast.LENGTH_LONG).show()
            }

            this.pendingAckTask = null
            MainController.getAppConfig().runOnUi(this, Runnable { refreshAfterAck(this) })
        }

        // Called for every error callback, even when the task is not an acknowledge task.
        mainController.removeFinishedTask(task)
    }
}
