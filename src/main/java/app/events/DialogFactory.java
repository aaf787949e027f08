/*
 * Creates progress dialogs on the controller's current activity and configures one for a numeric
 * button-type code. applyButtonText sets a localized message and a cancelable flag for each known
 * code. The paired codes 1/2, 6/7 and 3/13 share a message and differ only in whether the dialog
 * can be cancelled.
 */
package app.events;

import app.controller.MainController;

/**
 * Factory class for creating progress dialogs.
 */
public class DialogFactory {

    /**
     * The dialog is bound to the controller's current activity, not to a caller-supplied one.
     */
    public static ProgressDialog create(final int theme, final boolean cancelable, final long delay, final String title) {
        ProgressDialog dialog = new ProgressDialog(MainController.getInstance().getAppCompatActivity(), theme, cancelable, delay, title);
        return dialog;
    }

    /**
     * Sets the message and the cancelable state of the dialog for the given button type.
     */
    public static void applyButtonText(final ProgressDialog dialog, final int btnId){
        // Codes 8, 9 and 11 keep the current message and only set the cancelable state. Any code
        // not listed, such as 10 or 0, leaves the dialog unchanged.
        switch(btnId)
        {
            case 1:
            	dialog.setMessage(MainController.getInstance().getLocalizationHandler().getMessage(212));
            	dialog.setCancelable2(true, btnId);
            	break;
            case 2:
            	dialog.setMessage(MainController.getInstance().getLocalizationHandler().getMessage(212));
            	dialog.setCancelable2(false, btnId);
            	break;
            case 3:
            	dialog.setMessage(MainController.getInstance().getLocalizationHandler().getMessage(529));
            	dialog.setCancelable2(true, btnId);
            	break;
            case 4: case 5:
            	dialog.setMessage(MainController.getInstance().getLocalizationHandler().getMessage(530));
            	// Both codes show the same message, but only 4 can be cancelled.
            	dialog.setCancelable2(btnId == 4, btnId);
            	break;
            case 6:
            	dialog.setMessage(MainController.getInstance().getLocalizationHandler().getMessage(501));
            	dialog.setCancelable2(true, btnId);
            	break;
            case 7:
            	dialog.setMessage(MainController.getInstance().getLocalizationHandler().getMessage(501));
            	dialog.setCancelable2(false, btnId);
            	break;
            case 8:
            	// The code itself is passed on in every branch along with the flag, so the dialog
            	// also knows which button type applies.
            	dialog.setCancelable2(true, btnId);
            	break;
            case 9: case 11:
            	dialog.setCancelable2(false, btnId);
            	break;
            case 12:
            	dialog.setMessage(MainController.getInstance().getLocalizationHandler().getMessage(414));
            	dialog.setCancelable2(true, btnId);
            	break;
            case 13:
            	dialog.setMessage(MainController.getInstance().getLocalizationHandler().getMessage(529));
            	dialog.setCancelable2(false, btnId);
            	break;
        }
    }

}
