/*
 * Implements the file manager part of IgnitionLib on top of a Java FMController.
 * createFMController builds the controller, panel, listing, file and transfer calls are forwarded
 * to it by panel pointer, and fmDestroyFMController releases it. The controller field is the only
 * shared state. Lifecycle and destroy calls lock on this instance, but the forwarding calls read
 * the field directly, so they rely on createFMController having run. Cloud panels, forced drive
 * lists, panel info and account management return fixed values (0, false, empty string, empty
 * array or null) without reaching the controller.
 */
package com.mivilin.ignition.android.nativeif;

import com.mivilin.ignition.android.controller.FMController;
import com.mivilin.ignition.android.model.FMAccount;
import com.mivilin.ignition.android.model.FMCloudParams;
import com.mivilin.ignition.android.model.FMFilesParams;
import com.mivilin.ignition.android.model.FMHostParams;
import com.mivilin.ignition.android.model.FMLocalParams;
import com.mivilin.ignition.android.model.FMPanelInfo;
import com.mivilin.ignition.android.model.FMTransferProgressInfo;
import com.mivilin.ignition.android.model.LMIDrive;
import com.mivilin.ignition.android.model.LMIFile;
import com.mivilin.ignition.android.model.TransferMode;

public class IgnitionLibWithJavaFMLibImpl extends IgnitionLib
{

    /**
     * Null whenever no controller is alive; hasLivingFMController reports exactly this, and
     * fmDestroyFMController resets it after release.
     */
    FMController fmController = null;

    public IgnitionLibWithJavaFMLibImpl(IgnitionAPIEntry igfmvalues)
    {
        super(igfmvalues);
    }

    public IgnitionLibWithJavaFMLibImpl()
    {
        // Convenience constructor that uses a fresh IgnitionAPIEntry.
        this(new IgnitionAPIEntry());
    }

    @Override
    public void createFMController(final FMUserInterfaceCB cbi,
                                    final String tempPath,
                                    final String cacheDir,
                                    final String idStr,
                                    final String options)
    {
        // Any controller still alive is released first, so a repeated call replaces the previous
        // controller rather than keeping two; the options argument is not passed to the new
        // controller.
        fmDestroyFMController();
        fmController = new FMController(cbi, tempPath, cacheDir, idStr);
    }


    @Override
    public boolean hasLivingFMController()
    {
        // Locks the same monitor as the destroy methods. Java monitors are reentrant, so
        // fmDestroyFMController can call this while already holding the lock.
        synchronized (this)
        {
            final boolean ret;
            if (fmController == null)
            {
                ret = false;
            }
            else
            {
                ret = true;
            }
            return ret;
        }
    }

    @Override
    public void fmInitSSL()
    {
        // no need for implementation
    }

    /**
     * Destroys the previously created FM controller
     * The used variables are freed up
     */
    @Override
    public void fmDestroyFMController()
    {
        synchronized (this)
        {
            // Release and clearing happen together under the lock. fmDestroyFMPanel and
            // fmDestroyTransfer test the field under the same lock, so they either run before the
            // release or see null and do nothing.
            if (hasLivingFMController())
            {
                fmController.release();
                fmController = null;
            }
        }
    }


    @Override
    public long fmCreateHostFMPanel(final Object cb,
                                    final FMHostParams params,
                                    final long computerID,
                                    final long profileID)
    {
        final long ret;
        // The ids are written into params as well as passed as arguments, so params is changed in
        // place for the caller.
        params.setComputerID(computerID);
        params.setProfileID(profileID);
        ret = fmController.createHostPanel(params, computerID, profileID);
        return ret;
    }


    @Override
    public long fmCreateLocalFMPanel(final Object cb, final FMLocalParams params)
    {

        final long ret;
        ret = fmController.createLocalPanel(params);
        return ret;
    }


    @Override
    public long fmCreateFilesFMPanel(final Object cb, final FMFilesParams params)
    {

        final long ret;
        ret = fmController.createFilesPanel(params);
        return ret;
    }


    @Override
    public long fmCreateCloudFMPanel(final Object cb,
                                    final FMCloudConnectCallbacks cloudConnectNativeCallbacks,
                                    final FMCloudParams params,
                                    final int accountID,
                                    final boolean isBookmarkedCloudVisible)
    {
        // No cloud panel is created: the callbacks, params and account id are ignored, and 0 is
        // returned as the panel pointer.
        return 0;
    }


    @Override
    public void fmDestroyFMPanel(final long FMPanelPtr)
    {
        synchronized (this)
        {
            // The null test turns destroying a panel after the controller is gone into a no-op.
            if (fmController != null)
            {
                fmController.destroyPanel(FMPanelPtr);
            }
        }
    }


    @Override
    public long fmGetFileCount(final long FMPanelPtr)
    {
        // This and the other panel and transfer queries forward to the controller without the lock
        // or a null test, so they need a live controller.
        return fmController.getFileCount(FMPanelPtr);
    }


    @Override
    public LMIFile fmGetFile(final long FMPanelPtr, final long ID)
    {
        return fmController.getFile(FMPanelPtr, ID);
    }


    @Override
    public boolean fmChangeDirectory(final long FMPanelPtr, final String path, final String[] tag)
    {
        return fmController.changeDirectory(FMPanelPtr, path, tag);
    }


    @Override
    public String fmGetPathOfPanel(final long FMPanelPtr)
    {
        return fmController.getPathOfPanel(FMPanelPtr);
    }


    @Override
    public boolean fmRefresh(final long FMPanelPtr)
    {
        return fmController.refresh(FMPanelPtr);
    }


    @Override
    public boolean fmRefreshByTransfer(final long FMPanelPtr)
    {
        // Refreshing after a transfer uses the same controller refresh as fmRefresh; nothing
        // specific to the transfer is done.
        return fmController.refresh(FMPanelPtr);
    }


    @Override
    public boolean fmDeleteFiles(final long FMPanelPtr, final String[] files)
    {
        return fmController.deleteFiles(FMPanelPtr, files);
    }


    @Override
    public boolean fmRename(final long FMPanelPtr, final String newName)
    {
        return fmController.rename(FMPanelPtr, newName);
    }


    @Override
    public boolean fmMakeDirectory(final long FMPanelPtr)
    {
        return fmController.makeDirectory(FMPanelPtr);
    }


    @Override
    public String fmGetPathSeparatorOfPanel(final long FMPanelPtr)
    {
        return fmController.getPathSeparatorOfPanel(FMPanelPtr);
    }


    @Override
    public LMIDrive[] fmGetDriveListForced(final long FMPanelPtr)
    {
        LMIDrive[] ret;
        // The forced variant returns an empty array without asking the controller, unlike
        // fmGetDriveList below.
        ret = new LMIDrive[0];

        return ret;
    }


    @Override
    public LMIDrive[] fmGetDriveList(final long FMPanelPtr)
    {
        final LMIDrive[] ret = fmController.getDriveList(FMPanelPtr);
        return ret;
    }


    @Override
    public long fmCreateCopyMoveTransfer(final int i,
                                        final TransferMode transfermode,
                                        final long SRCFMPanelPtr,
                                        final String SRCPathname,
                                        final String[] SRCfilenames,
                                        final long DSTFMPanelPtr,
                                        final String DSTPathname)
    {

        final long ret;
        // All arguments are passed through unchanged, including the leading int.
        ret = fmController.createCopyMoveTransfer(i,
                transfermode,
                SRCFMPanelPtr,
                SRCPathname,
                SRCfilenames,
                DSTFMPanelPtr,
                DSTPathname);
        return ret;
    }


    @Override
    public long fmCreateOpenTransfer(final long FMPanelPtr,
                                    final String pathname,
                                    final String filename,
                                    final String otherAppId,
                                    final FMLocalParams fmParams)
    {
        final long ret;
        ret = fmController.createOpenTransfer(FMPanelPtr, pathname, filename, otherAppId, fmParams);
        return ret;
    }


    @Override
    public void fmDestroyTransfer(final long transferID)
    {
        synchronized (this)
        {
            // As in fmDestroyFMPanel, the lock and null test make this a no-op once the controller
            // is gone.
            if (fmController != null)
            {
                fmController.destroyTransfer(transferID);
            }
        }
    }


    @Override
    public FMTransferProgressInfo fmGetTransferProgressInfo(final long transfer)
    {
        final FMTransferProgressInfo fmTransferProgressInfo = fmController.getTransferProgressInfo(transfer);
        return fmTransferProgressInfo;
    }


    @Override
    public boolean fmGetShowAllFolders(final long FMPanelPtr)
    {
        final boolean ret = fmController.getShowAllFolders(FMPanelPtr);
        return ret;
    }


    @Override
    public boolean fmGetShowSystemFiles(final long FMPanelPtr)
    {
        final boolean ret = fmController.getShowSystemFiles(FMPanelPtr);
        return ret;
    }


    @Override
    public boolean fmGetShowHiddenFiles(final long FMPanelPtr)
    {
        final boolean ret = fmController.getShowHiddenFiles(FMPanelPtr);
        return ret;
    }


    @Override
    public boolean fmShowAllFolders(final long FMPanelPtr, final boolean show)
    {
        final boolean ret = fmController.showAllFolders(FMPanelPtr, show);
        return ret;
    }


    @Override
    public boolean fmShowSystemFiles(final long FMPanelPtr, final boolean show)
    {
        final boolean ret = fmController.showSystemFiles(FMPanelPtr, show);
        return ret;
    }


    @Override
    public boolean fmShowHiddenFiles(final long FMPanelPtr, final boolean show)
    {
        final boolean ret = fmController.showHiddenFiles(FMPanelPtr, show);
        return ret;
    }


    @Override
    public String fmGetAccountDescription(final long id)
    {
        // From here through fmSetDescription no method reaches the controller. Getters return an
        // empty string, false, 0 or null, and setters do nothing, whatever id is given.
        final String ret;
        ret = "";
        return ret;
    }


    @Override
    public String fmGetAccountUsername(final long id)
    {

        final String ret;
        ret = "";
        return ret;
    }


    @Override
    public void fmSetAccountPassword(final long id, final String password)
    {
    }


    @Override
    public boolean fmSetAccountRememberPassword(final long id, final boolean ask_password)
    {
        // Returns false whatever setting is requested, and nothing is stored.
        final boolean ret;
        ret = false;
        return ret;
    }


    @Override
    public boolean fmIsAccountRememberPassword(final long id)
    {
        final boolean ret;
        ret = false;
        return ret;
    }


    @Override
    public FMPanelInfo fmGetPanelInfo(final long FMPanelPtr)
    {
        // No panel info is produced; every pointer yields null.
        return null;
    }


    @Override
    public boolean fmLoadAccounts(final FMCloudAccountsCallbacks accountsCB)
    {
        // The callbacks object is never called, and false is returned, so no stored account is
        // loaded through this class.
        return false;
    }


    @Override
    public int fmGetNAccounts()
    {
        final int ret;
        ret = 0;
        return ret;
    }


    @Override
    public int fmGetNVisibleAccounts()
    {
        final int ret;
        ret = 0;
        return ret;
    }


    @Override
    public int fmAddWebDAVAccount(final String url,
                                final String username,
                                final String password,
                                final boolean rempwd)
    {
        final int ret;
        // No account is created; 0 is returned for any url and credentials.
        ret = 0;
        return ret;
    }


    @Override
    public int fmAddCubbyAccount(final String username,
                                final String password,
                                final boolean rempwd)
    {
        final int ret;
        ret = 0;
        return ret;
    }


    @Override
    public int fmAddGoogleDriveAccount(final String username,
                                    final String password,
                                    final boolean rempwd)
    {
        final int ret;
        ret = 0;
        return ret;
    }


    @Override
    public void fmRemoveAccount(final int id)
    {
    }


    @Override
    public void fmSetRememberPassword(final int index, final boolean remember)
    {
    }


    @Override
    public boolean fmSaveAccount(final int id)
    {
        final boolean ret;
        ret = false;
        return ret;
    }


    @Override
    public FMAccount fmGetAccountByID(final int id)
    {
        // No lookup is done; every id yields null, so callers must handle a missing account.
        return null;
    }


    @Override
    public FMAccount fmGetAccountByIndex(final int idx)
    {
        return null;
    }


    @Override
    public void fmSetDescription(final int id, final String description)
    {
    }

    @Override
    public void setLocalizationLanguage(String lang)
    {
        // Forwarded without the lock or a null test, so it needs a live controller.
        fmController.setLocalizationLanguage(lang);
    }
}
