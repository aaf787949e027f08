/*
 * Runs an onboarding pass over the file list, pointing at each view named in highlightIds in turn.
 * After onResume, a Timer fires HighlightTask every 6 seconds; on the UI thread it steps
 * highlightIndex and pins the animated highlightIcon onto the next id. The first focus gain on any
 * highlight, or onPause, cancels and nulls the shared timer, so the cycling ends and is not
 * restarted. A click hides highlightIcon, lays highlightLayout over the clicked view and fills
 * pageIcon, titleText and bodyText with that view's icon and strings.
 */
package app.dialog

import android.graphics.drawable.Animatable
import android.os.Bundle
import android.text.Html
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import app.bindings.OnboardingBinding
import app.controller.MainController
import com.mivilin.ignitionpro.android.R
import java.util.Timer
import java.util.TimerTask

class OnboardingFileListFragment : Fragment(), View.OnClickListener, View.OnFocusChangeListener {
    lateinit var binding: OnboardingBinding

    /**
     * Every id here must exist in the inflated layout, because onCreateView attaches a focus
     * listener to each one. The array order is the order HighlightTask cycles through.
     */
    val highlightIds = arrayOf(
        R.id.file_list_breadcrumbs_highlight,
        R.id.file_list_row2_icon_highlight,
        R.id.file_list_row1_moreoptions_highlight,
        R.id.file_list_menu_item_sort_highlight,
        R.id.file_list_menu_item_new_dir_highlight,
        R.id.file_list_tablayout_highlight,
        R.id.close
    )

    /**
     * onResume, onPause, onFocusChange and HighlightTask all share this timer. Once it is nulled
     * it is never recreated, so after a pause or a focus gain onResume schedules nothing.
     */
    var timer: Timer? = Timer()
    /**
     * Starts at -1 so that the first HighlightTask run lands on index 0.
     */
    var highlightIndex = -1


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = OnboardingBinding.inflate(inflater, container, false)
        binding.handler = this

        // The drawable is started only when it implements Animatable.
        val icon = resources.getDrawable(R.drawable.onboarding_focus_animated_vector, null)
        if (icon is Animatable)
            (icon as Animatable).start()

        binding.highlightIcon.setImageDrawable(icon)

        binding.bodyText.movementMethod = LinkMovementMethod.getInstance()
        binding.titleText.text = getString(R.string.onboarding12_default)
        binding.bodyText.text = getString(R.string.onboarding12_default_desc)
        binding.subtitleText.text = MainController.getInstance().getRawMessage(517)
        binding.footerText.text = MainController.getInstance().getRawMessage(30)
        // The action button stays disabled for the whole screen, since no code in this class
        // enables it.
        binding.actionButton.isEnabled = false

        //Focus change listeners
        highlightIds.forEach {
            // Close is registered too, so focusing any listed view, close included, stops the
            // cycling through onFocusChange.
            binding.root.findViewById<View>(it).onFocusChangeListener = this
        }

        return binding.root
    }

    override fun onPause() {
        timer?.cancel()
        timer?.purge()
        timer = null
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // The first run is immediate and later runs come every 6000 ms. The safe call does nothing
        // once the timer has been nulled.
        timer?.schedule(
            HighlightTask(),
            0, 6000
        )
    }

    override fun onClick(view: View?) {
        if (view == null) return

        // Setting the icon to GONE also makes every later HighlightTask run skip its move.
        binding.highlightIcon.clearAnimation()
        binding.highlightIcon.visibility = View.GONE
        binding.highlightLayout.visibility = View.INVISIBLE

        // For close the activity is finished, but the steps below still run. No branch matches
        // close, so pageIcon is hidden and both texts are set empty.
        if (view.id == R.id.close)
            activity?.finish()

        (binding.highlightLayout.layoutParams as ConstraintLayout.LayoutParams).apply {
            leftToLeft = view.id
            topToTop = view.id
            rightToRight = view.id
            bottomToBottom = view.id
            binding.highlightLayout.layoutParams = this
        }

        binding.highlightLayout.visibility = View.VISIBLE

        // This stays 0 when no branch matches, and the check below then hides pageIcon.
        var iconResId = 0
        var subtitleText = ""
        var titleText = ""
        when (view.id) {
            R.id.file_list_breadcrumbs_highlight -> {
                iconResId = R.drawable.ic_breadcrumb_onboarding
                subtitleText = resources.getString(R.string.onboarding2_breadcrumbs)
                titleText = resources.getString(R.string.onboarding2_breadcrumbs_desc)
            }

            R.id.file_list_row2_icon_highlight -> {
                iconResId = R.drawable.ic_folder_normal
                subtitleText = resources.getString(R.string.onboarding2_icon)
                titleText = resources.getString(R.string.onboarding2_icon_desc)
            }

            R.id.file_list_row1_moreoptions_highlight -> {
                iconResId = R.drawable.ic_fm_more
                subtitleText = resources.getString(R.string.onboarding2_moreoptions)
                titleText = resources.getString(R.string.onboarding2_moreoptions_desc)
            }

            R.id.file_list_menu_item_sort_highlight -> {
                iconResId = R.drawable.ic_menu_sort
                subtitleText = resources.getString(R.string.onboarding2_sort)
                titleText = resources.getString(R.string.onboarding2_sort_desc)
            }

            R.id.file_list_menu_item_new_dir_highlight -> {
                iconResId = R.drawable.ic_menu_addfolder
                subtitleText = resources.getString(R.string.onboarding2_new_dir)
                titleText = resources.getString(R.string.onboarding2_new_dir_desc)
            }

            R.id.file_list_tablayout_highlight -> {
                iconResId = R.drawable.ic_fm_tab_onboarding
                subtitleText = resources.getString(R.string.onboarding2_fm_tab)
                titleText = resources.getString(R.string.onboarding2_fm_tab_desc)
            }
        }

        //Icon
        if (iconResId != 0) {
            binding.pageIcon.setImageResource(iconResId)
            binding.pageIcon.visibility = View.VISIBLE
        } else
            binding.pageIcon.visibility = View.INVISIBLE

        //Title
        binding.titleText.text = subtitleText

        //Description
        binding.bodyText.text =
            Html.fromHtml(titleText, Html.FROM_HTML_MODE_COMPACT)

    }

    /**
     * Gaining focus stops the cycling for good and parks highlightIcon over the focused view.
     * Losing focus changes nothing.
     */
    override fun onFocusChange(view: View?, focus: Boolean) {
        if (view == null) return
        if (focus) {
            timer?.cancel()
            timer?.purge()
            timer = null

            (binding.highlightIcon.layoutParams as ConstraintLayout.LayoutParams).apply {
                leftToLeft = view.id
                topToTop = view.id
                rightToRight = view.id
                bottomToBottom = view.id
                binding.highlightIcon.layoutParams = this
            }

            // The icon is shown again here even after a click has hidden it, but with timer now
            // null HighlightTask never moves it.
            binding.highlightIcon.visibility = View.VISIBLE
        }
    }

    // Moves the focus highlight to the next highlightable view until the user interacts
    inner class HighlightTask : TimerTask() {

        override fun run() {
            // Timer runs its tasks on a background thread, so the layout change is posted to the
            // UI thread. When no activity is attached, the step is skipped.
            activity?.runOnUiThread {
                // These conditions are checked again on the UI thread because a click, focus or
                // pause may land between the timer firing and this block running.
                if (binding.highlightIcon.visibility != View.GONE && timer != null) {
                    // The index is incremented first and then wrapped. With 7 ids, -1 becomes 0 on
                    // the first run, and 6 becomes 7 % 7 = 0, so the cycle restarts at the
                    // breadcrumbs highlight.
                    highlightIndex = ++highlightIndex % highlightIds.size

                    (binding.highlightIcon.layoutParams as ConstraintLayout.LayoutParams).apply {
                        leftToLeft = highlightIds[highlightIndex]
                        topToTop = highlightIds[highlightIndex]
                        rightToRight = highlightIds[highlightIndex]
                        bottomToBottom = highlightIds[highlightIndex]
                        binding.highlightIcon.layoutParams = this
                    }
                }
            }
        }
    }
}
