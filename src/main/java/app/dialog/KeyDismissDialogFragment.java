package app.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.KeyEvent;

import androidx.fragment.app.DialogFragment;

/**
 * A base dialog that dismisses on key up for Back or Escape
 */
public class KeyDismissDialogFragment extends DialogFragment implements DialogInterface.OnKeyListener {

    @Override
    public void onResume() {

        super.onResume();
        Dialog d = getDialog();
        if (d != null) {
            d.setOnKeyListener(this);
        }
    }


    /**
     * Only the key up of Escape or Back is consumed and calls dismiss; the matching key down returns
     * false.
     */
    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

        if (event.getAction() == KeyEvent.ACTION_UP) {
            if (keyCode == KeyEvent.KEYCODE_ESCAPE || keyCode == KeyEvent.KEYCODE_BACK) {
                dismiss();
                return true;
            }
        }
        return false;
    }
}
