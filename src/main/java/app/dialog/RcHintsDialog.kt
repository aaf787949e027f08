package app.dialog

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.mivilin.ignitionpro.android.R

/**
 * The remote-control hints: how touches and gestures act on the remote computer.
 * Shown once on the first remote-control session and from the RC settings.
 */
class RcHintsDialog : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return AlertDialog.Builder(requireContext(), R.style.LMIAlertDialogTheme)
                .setTitle(R.string.settings_rchints)
                .setMessage(R.string.rc_hints_text)
                .setPositiveButton(android.R.string.ok, null)
                .create()
    }

    companion object {
        fun getInstance(): RcHintsDialog {
            return RcHintsDialog()
        }
    }
}
