package app.errors;

import app.controller.MainController;
import app.controller.MainFlows;
import app.controller.SiteConnectionController;
import app.bga.HintLinks;
import app.events.ErrorMessage;
import app.messages.LocalizationHelper;
import app.tasks.BaseAsyncTask;
import app.tasks.HostLoginTask;
import app.tasks.LoginErrorHandler;
import app.tasks.SecureAsyncTask;

import com.mivilin.ignition.android.util.FileLogger;

/**
 * Responsible for handling errors. A task that can handle login errors gets the error first;
 * otherwise the error is logged and, where needed, posted as an error event to the user interface.
 */
public class ErrorHandler {

	private static FileLogger.TagLogger logger = FileLogger.createTagLogger("LMIErrorHandler");

	/**
	 * A non-zero error goes to a task first. Error 0 means a direct message that is shown when it
	 * is not empty. The return value tells whether the error was handled.
	 */
	private boolean handleError(int error, String strDirectMessage, String strDetails,
								int dFlags, BaseAsyncTask task, boolean bDialog,
								String strHintUrl)
	{
		// Logging happens before any handling. A negative code also prints as eight hex digits,
		// e.g. -1073741821 ( 0xc0000003 ).
		logger.error("Error: " + error + " ( 0x" + Integer.toHexString(error) + " )", dFlags);
		logger.error("Details or direct message: " + strDirectMessage, dFlags);
		logger.error("dErrorTicket: " + strDetails, dFlags);

		boolean bHandled = true;

		if (error != 0)
		{
			//Let the task try to handle the error
			SiteConnectionController cc = MainController.getInstance()
					.getConnectionController(false);

			//If no tasks were passed, try to find one
			if (cc != null)
			{
				// A secure task is preferred, and a host login task is only looked up when none is
				// found.
				if (task == null)
				{
					task = cc.findTask(true, null, SecureAsyncTask.class.getName());
				}

				if (task == null)
				{
					task = cc.findTask(true, null, HostLoginTask.class.getName());
				}
			}

			// A task that does not implement LoginErrorHandler counts as unable to handle the
			// error.
			if (task != null && task instanceof LoginErrorHandler)
			{
				bHandled = ((LoginErrorHandler) task).handleError(error, strDirectMessage, strDetails);
			}
			else
			{
				bHandled = false;
			}

			//If the task couldn't handle the error, or there wasn't a task passed
			if (!bHandled)
			{
				// bHandled stays false even when a message is shown for 500. Other codes are
				// neither shown nor logged again.
				switch (error)
				{
					case 500:
						// Message shown for internal server errors
						String strError = MainController.getInstance().getLocalizationHandler().getMessage(47);
						showError(strError, strDetails, bDialog, strHintUrl);
						break;
					case 5:
						MainFlows.Companion.disconnect(false, false, "Not logged in.");
						break;
				}
			}
		}
		else
		{
			// A null or empty message returns false and posts nothing.
			if (strDirectMessage != null && strDirectMessage.length() > 0)
			{
				showError(strDirectMessage, strDetails, bDialog, strHintUrl);
			}
			else
			{
				bHandled = false;
			}
		}

		return bHandled;
	}


	
	public boolean reportErrorCode(int error)
	{
		return reportErrorMessage(error, null, FileLogger.defaultZones, false);
	}
	
	public boolean reportErrorCode(int error, int flags, boolean dialog)
	{
		return reportErrorMessage(error, null, flags, dialog);
	}
	
	public boolean reportErrorCode(int error, String strDetails)
	{
		return reportErrorMessage(error, strDetails, FileLogger.defaultZones, false);
	}
	
	public boolean reportErrorMessage(int error, String strDetails, int flags, boolean dialog)
	{
		boolean bDecided = false;
		
		// Only codes with a non-empty localized message are reported, and otherwise false is
		// returned with nothing logged. The code itself reaches handleError as 0, so no task gets
		// a chance to handle it.
		if (MainController.getInstance().getLocalizationHandler() != null)
		{
			String strMessage = MainController.getInstance().getLocalizationHandler().getMessage(error);
			if (strMessage != null && !strMessage.equals(""))
			{
				bDecided = reportFullError(strMessage,strDetails,flags,dialog,HintLinks.getHintUrl(error));
			}
		}
		
		return bDecided;
	}

	public boolean reportMessage(String message, int flags)
	{
		// The flags select the hint link here, while logging always uses FileLogger.defaultZones.
		return handleError(0,message,null,FileLogger.defaultZones,null,false,HintLinks.getHintUrl(flags));
	}

	public boolean reportMessageDetails(String message, int flags, boolean bDialog, String strHintUrl)
	{
		return handleError(0,message,null,flags,null, bDialog, strHintUrl);
	}

	/**
	 * If the passed errorMessage is not empty, it is posted as an error event.
	 * @param errorMessage message to be shown
	 * @param secondArg hint url passed with the message
	 * @return true if error was shown
	 */
	public boolean reportMessageWithTicket(String errorMessage, String secondArg)
	{
		return handleError(0,errorMessage,null,FileLogger.defaultZones,null,false,secondArg);
	}
	
	public boolean reportFullError(String strMessage, String strDetails,int flags,boolean dialog,String strHintUrl)
	{
		return handleError(0,strMessage,strDetails,flags,null,dialog,strHintUrl);
	}

	/**
	 * Reports an error code. The given task, or else a running secure or host login task,
	 * gets the chance to handle the error first.
	 * @param lError error code
	 * @param dFlags filters for logging
	 * @return true if the error was handled
	 */
	public boolean reportErrorWithHandler(int lError,int dFlags, BaseAsyncTask task)
	{
		boolean bWillBeHandled = false;

		bWillBeHandled = reportError(lError,null,null,dFlags,task);

		return bWillBeHandled;
	}
	
	/**
	 * Reports an error code together with an optional direct message and details.
	 * @param strKey direct message
	 * @param error error code
	 * @param secondArg additional details
	 * @return true if the error was handled
	 */
	public boolean reportError(int error, String strKey, String secondArg, int filter, BaseAsyncTask task)
	{
		boolean bHandled = false;
		
		bHandled = handleError(error,strKey,secondArg,filter,task,false,null);
		
		return bHandled;
	}

	public static boolean isSessionError(int lastError) {

		// These are the two codes handleError deals with itself when no task handles them.
		return (lastError == 500 || lastError == 5);
	}

	private void showError(String error, String details, boolean isDialog, String hintUrl) {

		LocalizationHelper helper = MainController.getInstance().getLocalizationHandler();

		if (helper != null) {
			String strMessage = error;
			// The details replace every %ERRORCODE in message 41, which is appended on a new line.
			// Nothing is posted when no localization helper is available.
			if (details != null && details.length() > 0) {
				// Message containing the %ERRORCODE placeholder
				strMessage = error + "\n" + helper.getMessage(41);
				strMessage = strMessage.replace("%ERRORCODE", details);
			}
			postErrorEvent(strMessage, isDialog, hintUrl);
		}
	}

	private void postErrorEvent(String strMessage, boolean bDialog, String strHintUrl) {

		MainFlows.Companion.postEvent(new ErrorMessage(strMessage, strHintUrl));
	}
}
