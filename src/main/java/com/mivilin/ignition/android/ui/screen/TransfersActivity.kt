/*
 * Shows the list of file transfers and keeps it current while the screen is open. onCreate sets up
 * the action bar and the list's FileTransferAdapter, then registers the activity with FileManager
 * as a TransferListener; onDestroy removes it again. Each active transfer update goes through the
 * transferAdapter getter, which either returns the adapter for a refresh or finishes the activity
 * when the list is empty. onResume reads the same getter to close the screen if its transfers
 * ended in the meantime. Most lifecycle and input overrides wrap the super call in a try/catch
 * that hands exceptions to CrashReporter.
 */
package com.mivilin.ignition.android.ui.screen

import android.content.res.Configuration
import android.os.Bundle
import android.view.KeyEvent
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import androidx.appcompat.widget.Toolbar
import androidx.databinding.DataBindingUtil
import com.mivilin.ignition.android.model.FMTransferProgressInfo
import com.mivilin.ignition.android.util.FileLogger
import com.mivilin.ignitionpro.android.R
import app.controller.MainController
import app.crash.CrashReporter
import app.bindings.FileTransfersBinding
import app.hosts.FileTransferAdapter
import app.bga.FileManager
import app.bga.TransferListener

class TransfersActivity : OrientedActivity(), TransferListener {

    private val tag = "TransfersActivity"
    private val log = FileLogger.createTagLogger(tag)

    /**
     * Assigned only in onCreate, after the initialization check passes; reading it before then
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var binding: FileTransfersBinding

    // Closes the activity once the transfer list is empty.
    private val transferAdapter: FileTransferAdapter?
        get() {
            // Reading this property has side effects. With an adapter of count 0 it calls finish()
            // and yields null, with count 3 it returns the adapter, and with no adapter set it
            // yields null.
            var popupAdapter: FileTransferAdapter? = null
            val transfersListView = binding.fileTransfersListView
            if (transfersListView?.adapter != null) {
                popupAdapter = transfersListView.adapter as FileTransferAdapter
                if (popupAdapter.getCount() == 0) {
                    finish()
                    popupAdapter = null
                }
            }
            return popupAdapter;
        }

    /**
     * Handler for transfer update events.
     */
    override fun onTransferUpdated(transferId: Long, info: FMTransferProgressInfo?, isActive: Boolean) {
        // Inactive updates are ignored, and an active one refreshes the whole list regardless of
        // which transferId changed.
        if (isActive) {
            val adapter: FileTransferAdapter? = transferAdapter;
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }


    override fun dispatchKeyEvent(event: KeyEvent?): Boolean {
        try {
            // An exception here is reported, and the key event counts as not handled.
            return super.dispatchKeyEvent(event)
        } catch (ex: Exception) {
            CrashReporter.reportCrash(ex)
            return false
        }
    }

    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        try {
            return super.dispatchTouchEvent(ev)
        } catch (ex: Exception) {
            CrashReporter.reportCrash(ex)
            return false
        }
    }

    /**
     * Reached from the home button, from the early exit in onCreate and from the empty-list check
     * in transferAdapter; the banner marks each of these.
     */
    override fun finish() {
        log.logBanner("FINISHING THE TRANSFERS ACTIVITY")
        super.finish()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        try {
            super.onConfigurationChanged(newConfig)
        } catch (ex: Exception) {
            CrashReporter.reportCrash(ex)
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        // A null savedInstanceState means a first creation; anything else means a recreation from
        // saved state.
        log.logBanner(if (savedInstanceState == null) "CREATING ALERT DETAILS ACTIVITY" else "RECREATING ALERT DETAILS ACTIVITY")
        try {
            super.onCreate(savedInstanceState)

            // Unless the controller reports isInitialized, the activity finishes here and neither the
            // binding nor the transfer listener is set up.
            if (!MainController.getInstance().isInitialized) {
                finish()
                return
            }

            // Set after super.onCreate but before setContentView below, so that the inflated
            // layout uses this theme.
            setTheme(R.style.Theme_MiviLin)
            MainController.getInstance().runLocalization2()

            // When the theme supplies no action bar, this whole customization block is skipped.
            var actionBar: ActionBar? = supportActionBar
            if (null != actionBar) {
                // show the custom view, hide the title
                actionBar.setDisplayOptions(16, 16)
                actionBar.setDisplayOptions(0, 8)

                actionBar.setDisplayShowTitleEnabled(false)
                actionBar.setDisplayHomeAsUpEnabled(true)

                actionBar.setCustomView(R.layout.custom_actionbar)

                actionBar.elevation = 0F

                // ab_title comes from custom_actionbar, which setCustomView has just inflated into
                // the action bar, so this lookup must follow that call.
                val textView = findViewById<View>(R.id.ab_title) as TextView
                textView.setText(MainController.getInstance().getRawMessage(16))

                val parent = findViewById<ViewGroup>(R.id.action_bar)
                if (parent is Toolbar) {
                    // Zeroing the start insets lets the custom view begin at the toolbar's edge,
                    // also when the up arrow is shown; the end inset is kept.
                    parent.setContentInsetsAbsolute(0, parent.contentInsetRight)
                    parent.setContentInsetStartWithNavigation(0)
                }
            }

            // FLAG_SECURE keeps the window out of screenshots and off non-secure displays. It is
            // applied only when the appLock preference is true, and that preference defaults to
            // false.
            if (MainController.getInstance().getPreferenceOr("appLock", false) as Boolean) {
                getWindow().setFlags(
                        WindowManager.LayoutParams.FLAG_SECURE,
                        WindowManager.LayoutParams.FLAG_SECURE
                )
            }

            binding = DataBindingUtil.setContentView(this, R.layout.screen_transfers)

            // The adapter is attached before the listener is registered, so the first update
            // already finds an adapter through transferAdapter.
            binding.fileTransfersListView.adapter = FileTransferAdapter()
            FileManager.getInstance().addTransferListener(this)
        } catch (ex: Exception) {
            CrashReporter.reportCrash(ex)
        }
    }


    override fun onDestroy() {
        log.logBanner("DESTROYING THE ALERT DETAILS ACTIVITY")
        try {
            // Removal pairs with the registration in onCreate and comes before super.onDestroy.
            FileManager.getInstance().removeTransferListener(this)
            super.onDestroy()
        } catch (ex: Exception) {
            CrashReporter.reportCrash(ex)
        }
    }

    override fun onLowMemory() {
        log.warning("WARNING! System is running low on memory!", FileLogger.ZONE_U + FileLogger.ZONE_S)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        var result = false

        // Only the home (up) item is handled; any other item returns false without reaching super.
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                result = true
            }
            else -> {
            }
        }

        return result
    }

    override fun onPause() {
        log.logBanner("PAUSING THE TRANSFERS ACTIVITY")
        try {
            super.onPause()
        } catch (ex: Exception) {
            CrashReporter.reportCrash(ex)
        }
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        try {
            super.onPostCreate(savedInstanceState);
        } catch (ex: Exception) {
            CrashReporter.reportCrash(ex);
        }
    }

    override fun onPostResume() {
        try {
            super.onPostResume()
        } catch (ex: Exception) {
            CrashReporter.reportCrash(ex)
        }
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        log.logBanner("RESTORING THE TRANSFERSACTIVITY")
        super.onRestoreInstanceState(savedInstanceState)
    }

    override fun onResume() {
        log.logBanner("RESUMING THE TRANSFERS ACTIVITY")
        try {
            super.onResume()
            MainController.getInstance().attachActivity(this)
            // Read only for its side effect: if every transfer ended while the activity was
            // paused, the activity finishes here.
            transferAdapter
        } catch (ex: Exception) {
            CrashReporter.reportCrash(ex)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        log.logBanner("SAVING THE TRANSFERS ACTIVITY")
        try {
            super.onSaveInstanceState(outState)
        } catch (ex: Exception) {
            CrashReporter.reportCrash(ex)
        }
    }

    override fun onStart() {
        log.logBanner("STARTING THE TRANSFERS ACTIVITY")
        try {
            super.onStart()
        } catch (ex: Exception) {
            CrashReporter.reportCrash(ex)
        }
    }

    override fun onStop() {
        log.logBanner("STOPPING THE TRANSFERS ACTIVITY")
        try {
            super.onStop()
        } catch (ex: Exception) {
            CrashReporter.reportCrash(ex)
        }
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        try {
            return super.onTouchEvent(event)
        } catch (ex: Exception) {
            CrashReporter.reportCrash(ex)
            return false
        }
    }

}
