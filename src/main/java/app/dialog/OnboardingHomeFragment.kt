/*
 * Walks a new user through the home screen by moving an animated focus marker, passwordIcon,
 * across the views in highlightIds. After onResume, the shared timer posts HighlightTask every 6
 * seconds, and each run advances highlightIndex and re-anchors the marker by ConstraintLayout
 * constraints. Focusing any listed view, or pausing, stops that cycling permanently and leaves the
 * marker on the focused view. A click hides the marker, places dividerView over the clicked view
 * and shows that view's icon, subtitle and HTML description in pageIcon, pageSubtitle and
 * pageTitle.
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
import app.bindings.OnboardingBaseBinding
import com.mivilin.ignitionpro.android.R
import java.util.Timer
import java.util.TimerTask

class OnboardingHomeFragment : Fragment(), View.OnClickListener, View.OnFocusChangeListener {
    lateinit var binding: OnboardingBaseBinding

    /**
     * Each id must be present in the OnboardingBaseBinding layout, since onCreateView looks up
     * every entry to attach the focus listener. HighlightTask visits the ids in this order and
     * then wraps.
     */
    val highlightIds = arrayOf(
        R.id.rc_highlight,
        R.id.fm_highlight,
        R.id.bga_highlight,
        R.id.details_highlight,
        R.id.wol_highlight,
        R.id.computers_highlight,
        R.id.files_highlight,
        R.id.alerts_highlight,
        R.id.profile_highlight,
        R.id.close
    )

    /**
     * Once cancelled it is set to null and never recreated, so cycling stops for good after the
     * first focus or onPause.
     */
    var timer: Timer? = Timer()
    /**
     * Starting at -1 means the first HighlightTask run selects index 0, rc_highlight.
     */
    var highlightIndex = -1


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = OnboardingBaseBinding.inflate(inflater, container, false)
        // The fragment is handed to the binding as its viewModel variable.
        binding.viewModel = this

        val icon =
            resources.getDrawable(R.drawable.onboarding_focus_animated_vector, null)
        // The animation is started only if the drawable implements Animatable. Otherwise it is set
        // as a still image.
        if (icon is Animatable) (icon as Animatable).start()

        binding.passwordIcon.setImageDrawable(icon)

        // LinkMovementMethod lets links inside the HTML description in pageTitle respond to taps.
        binding.pageTitle.movementMethod = LinkMovementMethod.getInstance()
        binding.pageSubtitle.text = getString(R.string.onboarding12_default)
        binding.pageTitle.text = getString(R.string.onboarding12_default_desc)

        //Focus change listeners
        highlightIds.forEach {
            // Because close is included, focusing it also stops the cycling.
            binding.root.findViewById<View>(it).onFocusChangeListener = this
        }

        return binding.root
    }

    override fun onPause() {
        // Nulling the timer afterwards lets onResume's safe call skip scheduling, since scheduling on a
        // cancelled Timer throws IllegalStateException.
        timer?.cancel()
        timer?.purge()
        timer = null
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // The first run is at once, and later runs follow every 6000 ms.
        timer?.schedule(
            HighlightTask(),
            0, 6000
        )
    }

    override fun onClick(view: View?) {
        if (view == null) return

        binding.passwordIcon.clearAnimation()
        // GONE is the state that HighlightTask checks, so after any click the marker no longer
        // moves even if the timer is still alive.
        binding.passwordIcon.visibility = View.GONE
        binding.dividerView.visibility = View.INVISIBLE

        // finish() does not return early here. The code below still places dividerView over close,
        // and the else branch blanks its icon.
        if (view.id == R.id.close)
            activity?.finish()

        (binding.dividerView.layoutParams as ConstraintLayout.LayoutParams).apply {
            leftToLeft = view.id
            topToTop = view.id
            rightToRight = view.id
            bottomToBottom = view.id
            binding.dividerView.layoutParams = this
        }

        // dividerView is hidden before it is moved and shown again only after the new constraints
        // are set.
        binding.dividerView.visibility = View.VISIBLE

        // Highlights without an icon of their own show the info icon
        var iconResId = R.drawable.ic_info
        var subtitleText = ""
        var titleText = ""
        when (view.id) {
            R.id.rc_highlight -> {
                iconResId = R.drawable.ic_rc
                subtitleText = resources.getString(R.string.onboarding1_rc)
                titleText = resources.getString(R.string.onboarding1_rc_desc)
            }

            R.id.fm_highlight -> {
                iconResId = R.drawable.ic_fm
                subtitleText = resources.getString(R.string.onboarding1_fm)
                titleText = resources.getString(R.string.onboarding1_fm_desc)
            }

            // No icon is set here, so the ic_info default is kept; the details branch below does
            // the same.
            R.id.bga_highlight -> {
                subtitleText = resources.getString(R.string.onboarding1_bga)
                titleText = resources.getString(R.string.onboarding1_bga_desc)
            }

            R.id.details_highlight -> {
                subtitleText = resources.getString(R.string.onboarding1_info)
                titleText = resources.getString(R.string.onboarding1_info_desc)
            }

            R.id.wol_highlight -> {
                iconResId = R.drawable.ic_wol_start
                subtitleText = resources.getString(R.string.onboarding1_wol)
                titleText = resources.getString(R.string.onboarding1_wol_desc)
            }

            R.id.computers_highlight -> {
                iconResId = R.drawable.ic_computers_regular
                subtitleText = resources.getString(R.string.onboarding1_computers)
                titleText = resources.getString(R.string.onboarding1_computers_desc)
            }

            R.id.files_highlight -> {
                iconResId = R.drawable.ic_files_regular
                subtitleText = resources.getString(R.string.onboarding1_files)
                titleText = resources.getString(R.string.onboarding1_files_desc)
            }

            R.id.alerts_highlight -> {
                iconResId = R.drawable.ic_alerts_regular
                subtitleText = resources.getString(R.string.onboarding1_alerts)
                titleText = resources.getString(R.string.onboarding1_alerts_desc)
            }

            R.id.profile_highlight -> {
                iconResId = R.drawable.ic_user
                subtitleText = resources.getString(R.string.onboarding1_profile)
                titleText = resources.getString(R.string.onboarding1_profile_desc)
            }

            else -> iconResId = 0
        }

        //Icon
        if (iconResId != 0) {
            binding.pageIcon.setImageResource(iconResId)
            binding.pageIcon.visibility = View.VISIBLE
        } else
            binding.pageIcon.visibility = View.INVISIBLE

        //Title
        binding.pageSubtitle.text = subtitleText

        //Description
        binding.pageTitle.text =
            Html.fromHtml(titleText, Html.FROM_HTML_MODE_COMPACT)

    }

    /**
     * Only focus gain is handled. It cancels and nulls the timer, so cycling cannot resume, and
     * moves the marker onto the focused view.
     */
    override fun onFocusChange(view: View?, focus: Boolean) {
        if (view == null) return
        if (focus) {
            timer?.cancel()
            timer?.purge()
            timer = null

            (binding.passwordIcon.layoutParams as ConstraintLayout.LayoutParams).apply {
                leftToLeft = view.id
                topToTop = view.id
                rightToRight = view.id
                bottomToBottom = view.id
                binding.passwordIcon.layoutParams = this
            }

            // This makes the marker visible again even if a click had set it to GONE, so it then
            // follows focus rather than the timer.
            binding.passwordIcon.visibility = View.VISIBLE
        }
    }

    // Moves the focus highlight to the next highlightable view until the user interacts
    inner class HighlightTask : TimerTask() {

        override fun run() {
            // TimerTask.run executes on the timer's own thread, so the view update is posted to
            // the UI thread. It is skipped when the fragment has no activity.
            activity?.runOnUiThread {
                // This guard is evaluated on the UI thread, so a click (GONE) or a cancel (timer
                // null) that happened after the timer fired still stops the move.
                if (binding.passwordIcon.visibility != View.GONE && timer != null) {
                    // The index is incremented first, then reduced modulo 10. On the first run -1
                    // gives 0, and on the tenth run 9 gives 10 % 10 = 0, so the marker returns
                    // from close to rc_highlight.
                    highlightIndex = ++highlightIndex % highlightIds.size

                    (binding.passwordIcon.layoutParams as ConstraintLayout.LayoutParams).apply {
                        leftToLeft = highlightIds[highlightIndex]
                        topToTop = highlightIds[highlightIndex]
                        rightToRight = highlightIds[highlightIndex]
                        bottomToBottom = highlightIds[highlightIndex]
                        binding.passwordIcon.layoutParams = this
                    }
                }
            }
        }
    }
}
