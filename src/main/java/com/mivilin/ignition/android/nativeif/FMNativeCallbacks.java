package com.mivilin.ignition.android.nativeif;

import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.mivilin.ignition.android.AppContext;
import com.mivilin.ignition.android.files.FileAdapterRegistry;
import com.mivilin.ignition.android.logging.LogFactory;
import com.mivilin.ignition.android.logging.Logger;
import com.mivilin.ignition.android.preference.LMIFile;
import com.mivilin.ignition.android.ui.fragment.FileBrowserFragment;
import com.mivilin.ignition.android.ui.adapter.FileAdapter;
import com.mivilin.ignition.android.ui.screen.DialogScreen;
import com.mivilin.ignition.android.ui.screen.PanelScreen;
import com.mivilin.ignition.android.ui.dialog.DialogFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

/**
 * Java-side callbacks for Native Filemanager.
 */
public class FMNativeCallbacks
{
	/**
	 * Logger for this class.
	 */
    private static Logger log = LogFactory.getLogger("FMNativeCallbacks");
    /**
     * A <Long> to <PendingDialog> map, which contains pending dialogs based on the 
     * FM panel pointer.
     */
    private HashMap<Long, PendingDialog> pendingDialogs;
    
    /**
     * Default constructor.
     */
    public FMNativeCallbacks()
    {
    	// Keyed by native panel pointer, with at most one pending dialog per panel. Registering a
    	// second dialog for the same panel replaces the first.
    	pendingDialogs = new HashMap<Long, PendingDialog>();
    }
    
    /**
     * Returns the pending dialog of the actual FM panel.
     * @param nativePtr The pointer of native panel
     * @return The pending dialog
     */
    private PendingDialog getPendingDialog(long nativePtr)
    {
    	return (PendingDialog)pendingDialogs.get(nativePtr);
    }
    
    /**
     * This callback is called when the FM panel is closed.
     * @param nativePtr The pointer of native panel
     * @param triggerListeners Not used
     */
    public void closeFMPanel(long nativePtr, boolean triggerListeners)
    {
    	// Nothing happens when no adapter is registered for the pointer. Progress is hidden and
    	// the screen is notified before the panel is closed.
    	FileAdapter fileAdapter = FileAdapterRegistry.getInstance().getAdapter(nativePtr);
    	if (fileAdapter != null)
        {
    		AppContext.getInstance().hideProgress(fileAdapter.getFragmentTag(), nativePtr);
    		PanelScreen screenHandler = AppContext.getInstance().getCurrentScreen();
    		if (screenHandler != null)
            {
            	screenHandler.onPanelClosed(0);
            }
    		AppContext.getInstance().closePanel(fileAdapter.getFragmentTag());
        }
    }
    
    /**
     * Called when a transferred file is ready to be opened.
     * @param nativePtr The pointer of native panel
     * @param srcFile The source file name
     * @param srcDir The source directory
     * @param destFile The destination file name
     * @param destDir The destination directory
     */
    public void fileReadyForOpen(long nativePtr, String srcFile, String srcDir, String destFile, String destDir)
    {
        log.verbose(String.format("FMController: FileReadyForOpen(srcFile&Dir: '%s','%s'; destFile&Dir: '%s','%s')", 
        		srcFile, srcDir, destFile, destDir), LogFactory.CATEGORY_NATIVE + LogFactory.CATEGORY_FILE_MANAGER);
    	// The path is built from the destination directory and file, which form the local copy
    	// that gets opened.
    	String filePath = FileAdapterRegistry.normalizeDirectory(destDir) + destFile;
    	FileAdapterRegistry.openFile(filePath);
    }

    /**
     * Returns the cancelID of the pending dialog of the panel, or -1 if there is none.
     */
    public int getFMDialogCancelResultID(long nativePtr)
    {
    	int ret = -1;
        synchronized (pendingDialogs)
        {
        	PendingDialog pDlg = getPendingDialog(nativePtr);
        	if (pDlg != null) { ret = pDlg.getCancelResultId(); }
        }
    	return ret; 
    }

    /**
     * Returns whether a dialog of the panel is waiting for a result.
     */
    public boolean isSomethingWaitingForResult(long nativePtr)
    {
    	synchronized (pendingDialogs)
    	{
    		return (getPendingDialog(nativePtr) != null);
    	}
    }
    

    /**
     * The callback is used to notify that the device's drive list has been updated.
     * @param nativePtr the pointer of native panel
     */
    public void notifyDriveListUpdated(long nativePtr)
    {
    	FileAdapter fileAdapter = FileAdapterRegistry.getInstance().getAdapter(nativePtr);
        if (fileAdapter != null)
        {
        	// The drive list is reloaded only while the adapter is still loading.
        	if (fileAdapter.isLoading()) 
        	{ 
        		fileAdapter.loadDriveList(true);
        	}
        }
    }

    /**
     * This function is called when the transfer of a file has finished.
     * @param nativePtr The pointer of native panel
     * @param qualifiedFileName The qualified path name of the file that has finished transfer
     * @param status The status of the transfer
     */
    public void notifyFileFinished(long nativePtr, String qualifiedFileName, boolean status)
    {
        log.info( "notifyFileFinished(" + nativePtr + "," + qualifiedFileName + "," + status + ")", LogFactory.CATEGORY_NATIVE + LogFactory.CATEGORY_FILE_MANAGER);
    	FileAdapter fileAdapter = FileAdapterRegistry.getInstance().getAdapter(nativePtr);
        if (fileAdapter != null)
        {
        	fileAdapter.onFileFinished(qualifiedFileName, status);
        }
        else
        {
        	log.error("notifyFileStarted() FileAdapter not found", LogFactory.CATEGORY_NATIVE + LogFactory.CATEGORY_FILE_MANAGER);
        }
    }
    
    /**
     * Callback for fetching file list
     * @param nativePtr the pointer of native panel
     */
    public void notifyFileListUpdated(long nativePtr)
    {
        // Entries "." and ".." are dropped. For example, [".", "..", "a.txt"] yields ["a.txt"].
        ArrayList<LMIFile> alLMIFile = new ArrayList<LMIFile>();

		boolean doNotIncludeFiles = true;
		
		long fileCount = AppContext.getNativeInterface().fmGetFileCount(nativePtr);
		// The scan stops at the first drive entry. The listing is then treated as a drive list,
		// and any files collected before it are not used.
		for (int fileIdx = 0; fileIdx < fileCount; fileIdx++)
		{
			// stop at the first drive entry, the list is then a drive list
			LMIFile lmiFile = AppContext.getNativeInterface().fmGetFile(nativePtr, fileIdx);
			if (lmiFile.isDrive())
			{
				doNotIncludeFiles = false;
				break;
			}
			
			if ((!lmiFile.getName().equals(".")) && (!lmiFile.getName().equals("..")))
			{
				alLMIFile.add(lmiFile);
			}
		}		
		
		FileAdapter fileAdapter = FileAdapterRegistry.getInstance().getAdapter(nativePtr);
		if (fileAdapter != null)
        {
			// Locking the adapter serialises list updates for the same panel.
			synchronized (fileAdapter)
			{
				boolean update_transf_list = 	true;
				String currPath = AppContext.getNativeInterface().fmGetPathOfPanel(nativePtr);
		
				// Files are shown only when no drive entry was found and the panel reports a path.
				// Otherwise, if the adapter is not already loading, a manual refresh moves the
				// panel to "/mnt" and every other case loads the drive list.
				if (doNotIncludeFiles && (currPath != null))
		        {
					fileAdapter.setFiles(alLMIFile, false);
		        }
				else
				{
					if (!fileAdapter.isLoading())
					{
						if (fileAdapter.isManualRefresh())
						{
							// fmChangeDirectory requires an output array, but its contents are not
							// read here.
							String[] dummy = new String[1];
							AppContext.getNativeInterface().fmChangeDirectory(nativePtr, "/mnt", dummy);
							// The fragment is not refreshed for the "/mnt" move.
							update_transf_list = false;
						}
						else
		        		{
							fileAdapter.loadDriveList(true);
		        		}
					}
				}

				FileAdapterRegistry.getInstance().notifyAdapterChanged(fileAdapter);		
				if (update_transf_list)
				{				
        			// update the FileBrowserFragment if available
		    		FileBrowserFragment fragment = null;
	        		FragmentManager fragmentManager = null;
	        		fragmentManager = AppContext.getInstance().getSupportFragmentManager();
					Fragment f = null;
	        		if (fragmentManager != null)
	        		{
	        			// The fragment is found by the adapter's tag and refreshed only if it is a
	        			// FileBrowserFragment.
	        			f = fragmentManager.findFragmentByTag(fileAdapter.getFragmentTag());
	        		}
					if ((f != null) && (f instanceof FileBrowserFragment))
					{
						fragment = (FileBrowserFragment) f;
						fragment.refreshPath(currPath, true);
					}
				}					
			}
		}
        else 
        {
        	log.warn(" *******************************************", LogFactory.CATEGORY_NATIVE + LogFactory.CATEGORY_FILE_MANAGER);
        	log.warn(" * File adapter not found for a file list. *", LogFactory.CATEGORY_NATIVE + LogFactory.CATEGORY_FILE_MANAGER);
        	log.warn(" *******************************************", LogFactory.CATEGORY_NATIVE + LogFactory.CATEGORY_FILE_MANAGER);
        }

    }
    
    /**
     * Called to report the progress of the transfer of a file.
     * @param nativePtr The pointer of native panel
     * @param qualifiedFileName The qualified path name of the file whose progress is reported
     * @param isDownload The transfer direction flag
     * @param numberOfBytesTransferred The number of bytes transferred so far
     */
    public void notifyFileProgressed(long nativePtr, String qualifiedFileName, int isDownload, long numberOfBytesTransferred)
    {
            log.verbose( "notifyFileProgressed(" + nativePtr + "," + qualifiedFileName + "," + isDownload + "," + numberOfBytesTransferred + ")", LogFactory.CATEGORY_NATIVE + LogFactory.CATEGORY_FILE_MANAGER);
    	FileAdapter fileAdapter = FileAdapterRegistry.getInstance().getAdapter(nativePtr);
        if (fileAdapter != null)
        {
        	fileAdapter.onFileProgressed(qualifiedFileName, isDownload, numberOfBytesTransferred);
        }
        else
        {
        	log.error("notifyFileStarted() FileAdapter not found", LogFactory.CATEGORY_NATIVE + LogFactory.CATEGORY_FILE_MANAGER);
        }
    }
    
    /**
     * This function is called when the transfer of a file has started.
     * @param nativePtr The pointer of native panel
     * @param qualifiedFileName The qualified path name of the file that has started transfer
     */
    public void notifyFileStarted(long nativePtr, String qualifiedFileName)
    {
        log.verbose("notifyFileStarted(" + nativePtr + "," + qualifiedFileName + ")", LogFactory.CATEGORY_NATIVE + LogFactory.CATEGORY_FILE_MANAGER);
    	FileAdapter fileAdapter = FileAdapterRegistry.getInstance().getAdapter(nativePtr);
        if (fileAdapter != null)
        {
        	fileAdapter.onFileStartedSimple(qualifiedFileName, false);
        	// The view is refreshed only when the panel's current directory equals the file's
        	// directory, both normalised.
        	String identifier1 = FileAdapterRegistry.normalizeDirectory(AppContext.getNativeInterface().fmGetPathOfPanel(nativePtr));
        	String identifier2 = FileAdapterRegistry.normalizeDirectory(FileAdapterRegistry.getDirectory(qualifiedFileName));
        	if (identifier1.equals(identifier2))
        	{
				// A file registered for opening needs only a redraw. Any other file triggers a
				// reload of the listing.
				if (FileAdapterRegistry.getInstance().isRegisteredForOpening(fileAdapter.getPanelKey(), qualifiedFileName))
				{
					log.info("notifyFileStarted() file is registered for opening", LogFactory.CATEGORY_NATIVE + LogFactory.CATEGORY_FILE_MANAGER);
					fileAdapter.smartNotifyDataSetChanged();
				}
				else
				{
					log.info("notifyFileStarted() file is NOT registered for opening", LogFactory.CATEGORY_NATIVE + LogFactory.CATEGORY_FILE_MANAGER);
					fileAdapter.loadBalancedRefresh2(true);
				}
        	}
        	else
        	{
        		log.info("notifyFileStarted() user is (" + identifier1 + ") not in the target directory (" + identifier2 + ")", 
        				LogFactory.CATEGORY_NATIVE + LogFactory.CATEGORY_FILE_MANAGER);
        	}
        }
        else
        {
        	log.error("notifyFileStarted() FileAdapter not found", LogFactory.CATEGORY_NATIVE + LogFactory.CATEGORY_FILE_MANAGER);
        }
    }
    
    public void notifyTransferListeners(long nativePtr, boolean isDownload)
    {
    	FileAdapterRegistry.getInstance().notifyTransferListeners(nativePtr, isDownload);
    }

    /**
     * Unblocks all pending dialogs.
     * @return true if there was at least one pending dialog
     */
    public boolean returnAllFMDialogsCancelled()
    {
    	log.info("Cancelling all FM dialogs.", LogFactory.CATEGORY_GENERAL + LogFactory.CATEGORY_FILE_MANAGER);
    	boolean ret = false;
        synchronized (pendingDialogs)
        {
        	Iterator<Map.Entry<Long, PendingDialog>> iter = pendingDialogs.entrySet().iterator();
        	PendingDialog pDlg;
        	while (iter.hasNext())
        	{
        		pDlg = iter.next().getValue();
                // Each waiter gets a null result and its cancel id. The offer wakes the thread
                // blocked in take().
                pDlg.setResult(null);
                pDlg.getQueue().offer(Integer.valueOf(pDlg.getCancelResultId()));
                ret = true;
        	}
        	// After the map is cleared, the waiting threads' own removal of their entries finds
        	// nothing.
        	pendingDialogs.clear();
        }
        return ret;
    }
    
    /**
     * Unblock a pending dialog.
     */
    public void returnFMDialogCancelled(long nativePtr)
    {
        synchronized (pendingDialogs)
        {
        	PendingDialog pDlg = pendingDialogs.get(nativePtr);
        	if (pDlg != null)
    		{
        		// The entry is left in the map. The thread that registered it removes it after
        		// waking.
        		pDlg.setResult(null);
        		pDlg.getQueue().offer(Integer.valueOf(pDlg.getCancelResultId()));
    		}
        }
    }
    
    /**
     * Accept result from the dialog when it is closed.
     * @param nativePtr the pointer of the native panel
     * @param resultID resultID of the pressed button
     * @param dialogResult the data returned by the dialog
     */
    public void returnFMDialogResult(long nativePtr, int resultID, Object dialogResult)
    {
    	synchronized (pendingDialogs)
    	{
    		PendingDialog pDlg = getPendingDialog(nativePtr);
    		if (pDlg != null)
    		{
    			// The result is stored before the offer, so it is in place when the waiting thread
    			// wakes from take().
    			pDlg.setResult(dialogResult);
    			pDlg.getQueue().offer(resultID);
    		}
    	}
    }
    
    /**
     * Code for showing or removing non-cancelable pending spinner
     * @param spinnerIsEnabled the spinner is displayed if 'true' or removed otherwise
     * @param nativePtr the pointer of the native panel
     */
    public void showOrHideNonCancelableProgressDialog(boolean spinnerIsEnabled, long nativePtr)
    {
    	log.debug(String.format("FMController: showOrHideNonCancelableProgressDialog() spinnerIsEnabled: %b; nativePtr: 0x%X;", 
    			Boolean.valueOf(spinnerIsEnabled), Long.valueOf(nativePtr)), LogFactory.CATEGORY_NATIVE + LogFactory.CATEGORY_FILE_MANAGER);
    	showOrHideNonCancelableProgressDialog(spinnerIsEnabled, nativePtr, 0L);
    }
    
    /**
     * Code for showing or removing non-cancelable pending spinner
     * @param spinnerIsEnabled the spinner is displayed if 'true' or removed otherwise
     * @param nativePtr (long) pointer to native side for this dialog
     * @param nativePanelInfoPtr (long) pointer to native side (FMPanelInfo) for this dialog, or 0
     */
    public void showOrHideNonCancelableProgressDialog(boolean spinnerIsEnabled, long nativePtr, long nativePanelInfoPtr)
    {
    	log.debug(String.format("FMController: showOrHideNonCancelableProgressDialog() spinnerIsEnabled: %b; nativePtr: 0x%X; nativePanelInfoPtr: 0x%X;", 
    			Boolean.valueOf(spinnerIsEnabled), Long.valueOf(nativePtr), Long.valueOf(nativePanelInfoPtr)), LogFactory.CATEGORY_NATIVE + LogFactory.CATEGORY_FILE_MANAGER);
    	
    	// A panel-info pointer of 0 skips the connection check. Otherwise the spinner changes only
    	// while the panel is connected.
    	if ((nativePanelInfoPtr == 0L) || (AppContext.getNativeInterface().fmGetPanelInfo(nativePanelInfoPtr).isConnected()))
		{
			String targetTag = null;
			FileAdapter fileAdapter = FileAdapterRegistry.getInstance().getAdapter(nativePtr);
			if (fileAdapter != null)
			{
				targetTag = fileAdapter.getFragmentTag();
			}
			
			// Progress is changed only with a non-empty fragment tag and a non-zero pointer.
			if ((targetTag != null) && (targetTag.length() > 0) && (nativePtr != 0))
			{
				if (spinnerIsEnabled)
				{
					FileAdapterRegistry.getInstance().notifyAdapterChanged(FileAdapterRegistry.getInstance().getAdapter(nativePtr));
					AppContext.getInstance().showProgress(true, 8, targetTag, nativePtr, 450L);			
				}
				else
				{
					AppContext.getInstance().hideProgress(targetTag, nativePtr);
				}
			}
		}
    }
    
    /**
     * Displays a dialog for the panel and blocks until it is closed.
     * @param title title shown to the user
     * @param description description shown to the user
     * @param contents the contents of the dialog
     * @param nativePtr the pointer of native panel
     * @param cancelResultID the dialog shall return this value when the dialog is canceled
     * @return resultID, which indicates which button was pressed, or the cancel result ID
     * 				of the pending dialog if no result was delivered.
     */
    public int startDisplayFMDialog(String title, String description, 
							        ArrayList<String> contents, long nativePtr, int cancelResultID)
    {
        log.info( "startDisplayFMDialog() dialogTitle=" + title + "  description=" + description + 
        		" nativePtr=" + nativePtr + " cancelID=" + cancelResultID, LogFactory.CATEGORY_NATIVE + LogFactory.CATEGORY_FILE_MANAGER);
        String targetTag = null;
        FileAdapter fileAdapter = FileAdapterRegistry.getInstance().getAdapter(nativePtr);
        if (fileAdapter != null) { targetTag = fileAdapter.getFragmentTag(); }

        // The id is used later to dismiss this dialog. Two calls in the same millisecond get the
        // same seed and therefore the same id.
        int dialogUID = new Random(System.currentTimeMillis()).nextInt(Integer.MAX_VALUE);
        
        Integer resultID = Integer.valueOf(-1);
        boolean deliveryInProgress = false;
        
        // start main UI thread to display the dialog
        DialogScreen screenHandler = AppContext.getInstance().getCurrentScreen();
        if (screenHandler != null) 
        {
        	Handler uiHandler = screenHandler.getHandler();
        	if (uiHandler != null)
        	{
	        	deliveryInProgress = true;
	        	// The dialog is shown on the UI thread after a 125 ms delay, and this thread waits
	        	// below.
	        	uiHandler.postDelayed(
        							new DialogPoster(
        											  this,
        											  targetTag,
    								        		  nativePtr, 
    								        		  screenHandler,
    								        		  DialogFactory.newInstance(title, description, contents, 
    								        				   					nativePtr, dialogUID)), 125L);
        	}
        }
        
        PendingDialog pendingDlg = new PendingDialog(this, dialogUID, cancelResultID);
        synchronized (pendingDialogs)
        {
        	// This replaces any pending dialog already registered for this panel.
        	pendingDialogs.put(Long.valueOf(nativePtr), pendingDlg);        	
        }
        // The default result is the cancel id. It is returned unchanged when no UI handler exists,
        // because nothing would ever answer.
        resultID = pendingDlg.getCancelResultId();

        // Don't wait for a result, if delivery of the dialog to the UI thread won't happen.
        if (deliveryInProgress)
        {
        	// take() blocks with no timeout until returnFMDialogResult, a cancel or
        	// stopDisplayFMDialog offers a value. If an exception occurs, the cancel id is kept.
        	try
        	{
	        	// it will block here until a button is pressed
	        	resultID = (Integer) pendingDlg.getQueue().take();
        	}
        	catch (Exception ignored) { }
        }
        
        synchronized (pendingDialogs)
        {
        	// The entry is removed after waking, so later results for this panel find no pending
        	// dialog.
        	pendingDialogs.remove(Long.valueOf(nativePtr));
        }

        if ((targetTag != null) && (targetTag.length() > 0) && (nativePtr != 0))
		{
			AppContext.getInstance().onDialogClosed(targetTag, nativePtr);		
		}
		
        return resultID.intValue();
    }
    
    /**
     * Requests a string from the user.
     * @param title title shown to the user
     * @param description description shown to the user
     * @param contents the contents of the dialog
     * @param hintText initial value passed to the dialog
     * @param nativePtr the pointer of native panel
     * @param cancelResultID the dialog shall return this value when the dialog is canceled
     * @return the string entered by the user, or null if the dialog was canceled
     */
    public String startGetStringThroughFMDialog(String title, String description, 
    									          ArrayList<String> contents, String hintText, long nativePtr, int cancelResultID)
    {
        log.info( "startGetStringThroughFMDialog dialogTitle=" + title + "  description=" + description + 
        		" nativePtr=" + nativePtr + " initialValue=" + hintText + " cancelID=" + cancelResultID, 
        		LogFactory.CATEGORY_NATIVE + LogFactory.CATEGORY_FILE_MANAGER);
        String actualValue = null;
        String targetTag = null;
        FileAdapter fileAdapter = FileAdapterRegistry.getInstance().getAdapter(nativePtr);
        if (fileAdapter != null) { targetTag = fileAdapter.getFragmentTag(); }
        
        int dialogUID = new Random(System.currentTimeMillis()).nextInt(Integer.MAX_VALUE);

        // Starts as the cancel id, so a missing UI handler leads to a null return.
        Integer resultID = Integer.valueOf(cancelResultID);
        boolean deliveryInProgress = false;
        
        // start main UI thread to display the dialog
        DialogScreen screenHandler = AppContext.getInstance().getCurrentScreen();
        if (screenHandler != null) 
        {
        	Handler uiHandler = screenHandler.getHandler();
        	if (uiHandler != null)
        	{
        		deliveryInProgress = true;
        		uiHandler.postDelayed(
        							new StringDialogPoster(this,
        											 	   targetTag,
        												   nativePtr,
        												   screenHandler, DialogFactory.newInputInstance(title, 
        												   				 			      description, "", 
        												   				 			      hintText, contents, 
        												   				 			      nativePtr, dialogUID)), 
        				125L);
        	}
        }
        
        PendingDialog pendingDlg = new PendingDialog(this, dialogUID, cancelResultID);
        synchronized (pendingDialogs)
        {
        	 pendingDialogs.put(Long.valueOf(nativePtr), pendingDlg);        	
        }    
        resultID = pendingDlg.getCancelResultId();

        // Don't wait for a result, if delivery of the dialog to the UI thread won't happen.
        if (deliveryInProgress)
        {       
	        // it will block here until a button is pressed
	        try
	        {
		        resultID = (Integer) pendingDlg.getQueue().take();
	        }
	        catch (Exception e) { }
        }

        // get the data from the dialog
        if (resultID.intValue() != cancelResultID)
        {
            actualValue = (String) pendingDlg.getResult();
        }
        
        // The entry is removed after the result is read, so a late result for this panel is
        // ignored.
        synchronized (pendingDialogs)
        {
        	pendingDialogs.remove(Long.valueOf(nativePtr));
        }
        
        if ((targetTag != null) && (targetTag.length() > 0) && (nativePtr != 0))
		{
			AppContext.getInstance().onDialogClosed(targetTag, nativePtr);		
		}
		
        return actualValue;
    }
    
    /**
     * Dismisses any ongoing Dialog request.
     * @param nativePtr the pointer of the native panel
     */
    public void stopDisplayFMDialog(long nativePtr)
    {        
        synchronized (pendingDialogs)
        {
        	PendingDialog pendingDlg = pendingDialogs.get(nativePtr);
        	if (pendingDlg != null)
        	{
        		// The waiting thread wakes with the cancel id. The entry stays in the map until
        		// that thread removes it, and the dialog is dismissed by its id.
        		pendingDlg.getQueue().offer(Integer.valueOf(pendingDlg.getCancelResultId()));
                DialogScreen screenHandler = AppContext.getInstance().getCurrentScreen();
                if (screenHandler != null)
                {
                	screenHandler.dismissDialog(pendingDlg.dialogUid);
                }                
        	}
        }
    }
}
