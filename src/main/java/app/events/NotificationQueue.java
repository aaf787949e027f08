/*
 * Sends each incoming DialogMessage either to the status bar or into a priority queue of dialog
 * fragments. enqueue() drops a message equal to the active one or to one already queued, then
 * addNotification() chooses the route. An entry that sorts before the active one triggers
 * replaceActiveNotificationWithNewer(), which requeues and dismisses the shown dialog. Each dialog
 * gets this queue as its dismiss listener, and onMessageReady() frees the active slot and shows
 * the next entry. As a Parcelable the queue survives activity recreation: the parcel holds the
 * entries with their dialog state, and attach() rebuilds them. Shared state is read and changed
 * inside synchronized(this).
 */
package app.events;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import app.crash.CrashReporter;
import app.errors.DeviceInfo;
import app.flow.RemoteController;
import com.mivilin.ignition.android.ui.screen.MainActivityImpl;
import com.mivilin.ignition.android.util.FileLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.PriorityQueue;

/**
 * Shows queued DialogMessages one at a time as dialog fragments, lowest compareTo first. Only one
 * entry is active, and it stays active until onMessageReady() gets its message or its display
 * fails, which puts it back in the queue. Starts paused, so
 * nothing is displayed before resume().
 */
public class NotificationQueue implements Parcelable, MessageListener {
    private final static FileLogger.TagLogger logger = FileLogger.createTagLogger("NotificationHandler");
    /**
     * When false, all trace and debug logging here is skipped; errors are still logged.
     */
    private static boolean debug = false;
    public static final Parcelable.Creator<NotificationQueue> CREATOR = new Parcelable.Creator<NotificationQueue>()
    {
        public NotificationQueue createFromParcel(Parcel in) {
            return new NotificationQueue(in);
        }

        public NotificationQueue[] newArray(int size) {
            return new NotificationQueue[size];
        }
    };
    // Saved variables:
    private PriorityQueue<QueueEntry> queue;
    /**
     * The entry being shown or waiting on the handler to be shown. poll() has removed it from the
     * queue unless it was put back.
     */
    private QueueEntry activeEntry = null;
    /**
     * Starts true, so addNotification() only queues entries until resume() is called; it is not
     * written to the parcel.
     */
    private boolean paused = true;
    /**
     * Holds the time of the last resume(). onMessageReady() clears it after the first dismissal it
     * sees.
     */
    private long pausedAt = 0;
    /**
     * Keys are the message class's simple name, "_" and the hex hash of the message text; values
     * are dismiss times in ms.
     */
    private HashMap<String, Long> lastShownTimes = new HashMap<String, Long>();
    /**
     * Window in ms during which a just-dismissed message with the same key is dropped instead of
     * shown.
     */
    private static final long dismissDelayMs = DeviceInfo.isFastDevice() ? 750 : 1500;
    // Activity related:
    private FragmentActivity activity;
    private Handler handler;
    // Parcel
    private List<QueuedNotification> savedQueue;
    private QueuedNotification savedActive;

    /**
     * Returns true when an entry became active and its display was posted. Returns false when an
     * entry is already active or nothing is left to show.
     */
    private boolean showNextNotification() {
        synchronized (this) {
            if (debug)
                logger.trace("showNextNotification()", FileLogger.ZONE_W);

            if (activeEntry != null) {
                if (debug)
                    logger.warning("showNextNotification() There is an active notification!", FileLogger.ZONE_W);
                return false; // We already have an active notification.
            }
            activeEntry = queue.poll();
            // Cancel the ones that were dismissed only a moment ago
            boolean foundGoodOne = false;
            while (!foundGoodOne && activeEntry != null) {
                // A fragment-allowed message is always shown. Any other is dropped with
                // onCancelled() if its key was dismissed within dismissDelayMs. With 1500 ms, a
                // dismissal at 10,000 bans the message at 11,000 because 10,000 > 9,500; at 11,600
                // it shows.
                if (activeEntry.notification.isFragmentAllowed()) {
                    foundGoodOne = true;
                } else {
                    String msg = activeEntry.notification.getMessageStr();
                    if (msg != null) {
                        String hash = activeEntry.notification.getClass().getSimpleName() + "_" + Integer.toHexString(msg.hashCode());
                        boolean banThisNotification = lastShownTimes.containsKey(hash) && lastShownTimes.get(hash) > (System.currentTimeMillis() - dismissDelayMs);
                        if (banThisNotification) {
                            if (debug)
                                logger.debug("showNextNotification() dismiss a notification with cancel result: " + activeEntry.notification.describe(), FileLogger.ZONE_W);
                            activeEntry.notification.onCancelled();
                            activeEntry = queue.poll();
                        } else {
                            foundGoodOne = true;
                        }
                    } else {
                        foundGoodOne = true;
                    }
                }
            }
            if (activeEntry != null) {
                if (debug)
                    logger.debug("showNextNotification() Found a notification to show: " + activeEntry.notification.describe(), FileLogger.ZONE_W);

                if (activeEntry.dialog == null) {
                    if (debug)
                        logger.debug("showNextNotification() Create the dialog.", FileLogger.ZONE_W);
                    // A requeued entry keeps its fragment and reuses it; an entry whose fragment
                    // was dropped gets a new one.
                    activeEntry.dialog = activeEntry.notification.createFragment(handler);
                }
                activeEntry.dialog.setDismissListener(NotificationQueue.this);
                // Captured so that the posted Runnable does nothing if the active entry has
                // changed before it runs.
                final QueueEntry target = activeEntry;
                handler.post(new Runnable() {
                    public void run() {
                        synchronized (NotificationQueue.this) {
                            if (target == activeEntry) {
                                // Within 5 s of MainActivityImpl's last pause (the end of the
                                // previous main screen) nothing is displayed yet: the entry stays
                                // active and is shown once the 5 s have passed.
                                long wait = MainActivityImpl.lastPauseTime + 5000 - System.currentTimeMillis();
                                if (wait >= 0) {
                                    // With the last pause at 100,000 and now 102,000, wait is
                                    // 3,000, so the check runs again after 3,001 ms, when wait is
                                    // negative.
                                    handler.postDelayed(this, wait + 1);
                                } else {
                                    // On any exception the entry goes back to the queue with its dialog dropped.
                                    try {
                                        FragmentManager fragMan = activity.getSupportFragmentManager();
                                        // Pending transactions are flushed before and after
                                        // show(), so the dialog is added now rather than at some
                                        // later point.
                                        fragMan.executePendingTransactions();
                                        if (debug)
                                            logger.debug("showNextNotification().run() display a dialog fragment: " + target.dialog.toString() + "/" + target.notification.describe(), FileLogger.ZONE_W);
                                        target.dialog.show(fragMan, "dlgNotification");
                                        fragMan.executePendingTransactions();
                                    } catch (Exception ex) {
                                        logger.error("showNextNotification().run() Exception while trying to show a dialog. FragmentManager/Activity/Context seems to be dropped out. " + ex.toString(), FileLogger.ZONE_W);
                                        // Dropping the fragment makes the next
                                        // showNextNotification() create a new one. No retry is
                                        // posted here; the entry waits for the next call that
                                        // shows the queue.
                                        target.dialog = null;
                                        if (!queue.contains(target)) {
                                            queue.add(target);
                                        }
                                        activeEntry = null;
                                    }
                                }
                            } else {
                                if (debug)
                                    logger.debug("showNextNotification().run() skipped, because the active notification has benn changed", FileLogger.ZONE_W);
                            }
                        }
                    }
                });
                return true;
            } else {
                if (debug)
                    logger.debug("showNextNotification() Nothing to show.", FileLogger.ZONE_W);
            }
            return false;
        }
    }

    /**
     * Writes the notification, then a state bundle that is null when there is no dialog or getDialog()
     * returns null. Order must match readEntry().
     */
    private void writeEntry(Parcel out, QueueEntry entry) {
        // DialogMessage must be Serializable, since readEntry() casts readSerializable() back to
        // it.
        out.writeSerializable(entry.notification);
        Bundle bundle = null;
        if (entry.dialog != null && entry.dialog.getDialog() != null)
            bundle = entry.dialog.getDialog().onSaveInstanceState();
        out.writeBundle(bundle);
    }

    private void addNotification(DialogMessage notification, Bundle bundle) {
        // A null message is ignored.
        if (notification == null) return;
        synchronized (this) {
            if (debug)
                logger.trace("addNotification(); data: " + notification.describe(), FileLogger.ZONE_W);
            // createNotification() is called on every add, even when the message ends up as a
            // dialog.
            Notification statusBarNotification = notification.createNotification();
            RemoteController session = RemoteController.getOrCreate(false);
            // The status bar is used only when the message supplies a notification and there is no
            // session or it isn't ready. Such messages never enter the queue.
            if (statusBarNotification != null && (session == null || !session.isSessionReady())) {
                NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
                // getMessageCode() is the notification id, so a message with the same code
                // replaces the earlier status bar entry.
                nm.notify(notification.getMessageCode(), statusBarNotification);
            } else {
                MessageDialogFragment dialog = notification.createFragment(handler);
                if (dialog != null) {
                    if (bundle != null) {
                        // Restores the dialog state that writeToParcel() saved, when the entry is
                        // rebuilt by attach().
                        dialog.restoreState(bundle);
                    }
                    QueueEntry entry = new QueueEntry(notification, dialog);
                    if (!queue.contains(entry) && (activeEntry == null || !activeEntry.equals(entry))) {
                        queue.add(entry);
                        if (debug) logger.debug("addNotification() recorded to queue", FileLogger.ZONE_W);
                        if (!paused) {
                            // A lower compareTo means higher priority. A new entry that sorts
                            // before the active one replaces it; with no active entry, the head is
                            // shown.
                            if (activeEntry == null || entry.compareTo(activeEntry) < 0) {
                                updateActiveNotification(true);
                            } else if (debug)
                                logger.debug("addNotification() update skipped, the priority isn't larger than the current one", FileLogger.ZONE_W);
                        } else if (debug)
                            logger.debug("addNotification() update skipped, activity is paused", FileLogger.ZONE_W);
                    } else if (debug)
                        logger.debug("addNotification() skipped, already stored or active", FileLogger.ZONE_W);
                }
            }
        }
    }

    /**
     * Reads in writeToParcel() order. The queue stays null and the activity unset until attach()
     * rebuilds them from savedQueue and savedActive.
     */
    private NotificationQueue(Parcel in) {
        int queueSize = in.readInt();
        savedQueue = new ArrayList<QueuedNotification>(queueSize);
        for (int i = 0; i < queueSize; i++) {
            savedQueue.add(readEntry(in));
        }
        // The int flag is 1 when writeToParcel() wrote an active entry after the queue.
        boolean hasActiveEntry = (in.readInt() > 0);
        if (hasActiveEntry) {
            savedActive = readEntry(in);
        }
    }

    public NotificationQueue(FragmentActivity activity, Handler handler) {
        attach(activity, handler);
    }

    private QueuedNotification readEntry(Parcel in) {
        DialogMessage dialogMessage = (DialogMessage) in.readSerializable();
        Bundle bundle = in.readBundle();
        return new QueuedNotification(dialogMessage, bundle);
    }

    public void closeNetworkErrorDialog() {
        synchronized (this) {
            if (debug)
                logger.trace("tryToCloseNetworkErrorDialogIfActive()", FileLogger.ZONE_W);

            // Acts only on an active ErrorMessage that has a dialog and whose isDefaultMessage()
            // is true.
            if (activeEntry != null && activeEntry.notification instanceof ErrorMessage && activeEntry.dialog != null && ((ErrorMessage) activeEntry.notification).isDefaultMessage()) {
                try {
                    activeEntry.dialog.dismiss();
                    String msg = activeEntry.notification.getMessageStr();
                    String hash = activeEntry.notification.getClass().getSimpleName() + "_" + Integer.toHexString(msg.hashCode());
                    // Removing the key lets the same error be shown again at once instead of being
                    // filtered by dismissDelayMs.
                    lastShownTimes.remove(hash);
                } catch (IllegalStateException ex) {
                    // Failures are logged and not rethrown; the entry stays active.
                    logger.error("Failed to close active notification dialog. It seems that the FragmentManager is in saved state! " + ex.toString(), FileLogger.ZONE_W);
                } catch (NullPointerException ex) {
                    logger.error("Failed to close active notification dialog. It seems that the FragmentManager is null! " + ex.toString(), FileLogger.ZONE_W);
                }
            }
        }
    }

    /**
     * With an active entry, only clear == true does anything, by trying a replacement. Without
     * one, the head is shown.
     */
    public void updateActiveNotification(boolean clear) {
        if (debug)
            logger.trace("updateActiveNotification(" + clear + ")", FileLogger.ZONE_W);

        if (activeEntry != null) {
            // if we have an active notification then compare it and replace if necesery
            if (clear) {
                replaceActiveNotificationWithNewer();
            }
        } else {
            // show if there is one
            showNextNotification();
        }
    }

    @Override
    public void onMessageReady(DialogMessage message) {
        synchronized (this) {
            if (debug)
                logger.trace("onDismiss(" + message.describe() + ")", FileLogger.ZONE_W);

            try {
                if (message != null) {
                    // While an entry is active, any message not equal to it is ignored. With no
                    // active entry, processing goes on and the next entry is shown.
                    if (activeEntry != null && !message.equals(activeEntry.notification))
                        return;

                    // A dismissal within 250 ms of resume() is requeued to be shown again. After a
                    // resume at 50,000, a dismissal at 50,200 is requeued and one at 50,300 is
                    // not. The match here is by identity, while the guard above uses equals().
                    boolean reEnqueue = activeEntry != null && activeEntry.notification == message && System.currentTimeMillis() < pausedAt + 250;
                    // Cleared so that only the first dismissal after a resume can be requeued.
                    pausedAt = 0;
                    if (reEnqueue) {
                        activeEntry = null;
                        enqueue(message);
                    } else {
                        // Only these get a dismiss time, matching the filter in
                        // showNextNotification(); an entry put back in the queue gets none.
                        if (!message.isFragmentAllowed() && !queue.contains(activeEntry)) {
                            String msg = message.getMessageStr();
                            if (msg != null) {
                                String hash = message.getClass().getSimpleName() + "_" + Integer.toHexString(msg.hashCode());
                                lastShownTimes.put(hash, System.currentTimeMillis());
                            }
                        }
                        activeEntry = null;
                        // When nothing else becomes active, the session's texture cache is
                        // cleared.
                        if (!showNextNotification()) {
                            RemoteController session = RemoteController.getOrCreate(false);
                            if (session != null) {
                                session.clearTextureCache();
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                // Exceptions are passed to CrashReporter instead of propagating into the caller's
                // dismiss handling.
                CrashReporter.reportCrash(ex);
            }
        }
    }

    public int describeContents() {
        return 0;
    }

    public void enqueue(DialogMessage notification) {
        synchronized (this) {
            // Duplicates are found by DialogMessage.equals(), against the active message and every
            // queued one.
            if (activeEntry != null && activeEntry.notification.equals(notification)) {
                if (debug)
                    logger.warning("addNotification() skipped. It's currently active.", FileLogger.ZONE_W);
                return;
            }
            Iterator<QueueEntry> iterator = queue.iterator();
            while (iterator.hasNext()) {
                QueueEntry entry = iterator.next();
                if (entry.notification.equals(notification)) {
                    if (debug)
                        logger.warning("addNotification() skipped. Already exists in the queue.", FileLogger.ZONE_W);
                    return;
                }
            }
        }
        addNotification(notification, null);
    }

    /**
     * Must run before the queue is used, and again to bind a recreated activity and handler. The
     * first call after unparceling rebuilds the queue through addNotification(), with the former
     * active entry added back as an ordinary entry. Because paused is true at that point, nothing
     * is shown until resume(). Clearing savedQueue makes later calls keep the current queue.
     */
    public final void attach(FragmentActivity activity, Handler handler) {
        synchronized (this) {
            this.activity = activity;
            this.handler = handler;
            if (savedQueue != null) {
                queue = new PriorityQueue<QueueEntry>();
                for (QueuedNotification entry : savedQueue) {
                    addNotification(entry.notification, entry.bundle);
                }
                if (savedActive != null) {
                    addNotification(savedActive.notification, savedActive.bundle);
                }
                savedQueue = null;
            } else {
                if (queue == null) {
                    queue = new PriorityQueue<QueueEntry>();
                }
            }
        }
    }

    /**
     * Only the fragment references are dropped; the entries and their order stay.
     * showNextNotification() then creates fresh fragments.
     */
    public void invalidateDialogs() {
        synchronized (this) {
            if (debug)
                logger.trace("invalidateDialogs()", FileLogger.ZONE_W);

            // Invalidate queue
            Iterator<QueueEntry> iterator = queue.iterator();
            while (iterator.hasNext()) {
                QueueEntry entry = iterator.next();
                if (entry.dialog != null) {
                    entry.dialog = null;
                }
            }
            if (activeEntry != null && activeEntry.dialog != null) {
                activeEntry.dialog = null;
            }
        }
    }

    /**
     * Only the flag changes; an active dialog stays up, and new entries are queued without being
     * shown.
     */
    public void pause() {
        paused = true;
    }

    /**
     * Records the time for onMessageReady()'s 250 ms window, then shows the head if nothing is
     * active; it never replaces an active entry.
     */
    public void resume() {
        paused = false;
        pausedAt = System.currentTimeMillis();
        updateActiveNotification(false);
    }

    public void release() {
    }

    public void writeToParcel(Parcel out, int flags) {
        synchronized (this) {
            // Entries are written in the PriorityQueue's iteration order, which is not sorted.
            // attach() re-adds them, so priority order is rebuilt on restore.
            out.writeInt(queue.size());
            Iterator<QueueEntry> iterator = queue.iterator();
            while (iterator.hasNext()) {
                QueueEntry entry = iterator.next();
                writeEntry(out, entry);
            }
            out.writeInt(activeEntry != null ? 1 : 0);
            if (activeEntry != null) {
                writeEntry(out, activeEntry);
            }
        }
    }

    /**
     * If the active entry has this id, only its dialog's dismiss() is called and the queue is not
     * searched. Otherwise the first match in iteration order, not priority order, is removed.
     */
    public void removeNotification(int messageID) {
        synchronized (this) {
            if (debug)
                logger.trace("removeNotification(); messageID: " + messageID, FileLogger.ZONE_W);

            boolean removed = false;
            Iterator<QueueEntry> iterator = queue.iterator();
            // A dismiss() that fails with IllegalStateException is logged, and the entry stays
            // active.
            if (activeEntry != null && activeEntry.notification != null && activeEntry.notification.getMessageID() == messageID) {
                if (activeEntry.dialog != null) {
                    try {
                        activeEntry.dialog.dismiss();
                    } catch (IllegalStateException ex) {
                        logger.error("Failed to close active notification dialog. It seems that the FragmentManager is in saved state! " + ex.toString(), FileLogger.ZONE_W);
                    }
                }
            } else {
                while (iterator.hasNext() && removed == false) {
                    QueueEntry entry = iterator.next();
                    if (entry != null && entry.notification != null && entry.notification.getMessageID() == messageID) {
                        removed = true;
                        // Only one queued entry is removed even when several share the id;
                        // removing it does not call onCancelled().
                        iterator.remove();
                    }
                }
            }
        }
    }

    /**
     * A displayed dialog that is not closing is put back in the queue and dismiss() is called on it.
     * Otherwise an undisplayed entry is requeued, a displayed but closing one is dropped, and the
     * head is shown; that may be the same entry again, reusing its dialog.
     */
    public void replaceActiveNotificationWithNewer() {
        synchronized (this) {
            if (debug)
                logger.trace("replaceActiveNotificationToANewerOneIfPossible()", FileLogger.ZONE_W);

            // Compare the active message with the head of the queue
            if (activeEntry == null) {
                if (debug)
                    logger.warning("replaceActiveNotificationToANewerOneIfPossible() No active notification!", FileLogger.ZONE_W);
            } else {
                // We have to check if the current notification can be replaced
                if (activeEntry.dialog != null && activeEntry.dialog.isStarted() && !activeEntry.dialog.isDismissed()) {
                    //Replace it at the first suitable occurrence
                    try {
                        if (debug)
                            logger.debug("replaceActiveNotificationToANewerOneIfPossible() revoke and dismiss" + activeEntry.notification.describe(), FileLogger.ZONE_W);
                        if (!queue.contains(activeEntry)) {
                            // activeEntry stays set after dismiss(). The dismissal, through
                            // onMessageReady(), finds the entry back in the queue, records no
                            // dismiss time, and shows the head.
                            queue.add(activeEntry);
                        }
                        activeEntry.dialog.dismiss();
                    } catch (IllegalStateException ex) {
                        logger.error("Failed to close change notification dialog. It seems that the FragmentManager is still in saved state! " + ex.toString(), FileLogger.ZONE_W);
                    }
                } else {
                    if (activeEntry.dialog == null || !activeEntry.dialog.isStarted()) {
                        if (debug)
                            logger.debug("replaceActiveNotificationToANewerOneIfPossible() revoke " + activeEntry.notification.describe(), FileLogger.ZONE_W);
                        if (!queue.contains(activeEntry)) {
                            queue.add(activeEntry);
                        }
                    }
                    // Reached when there is no dialog, it isn't started, or it is already closing.
                    activeEntry = null;
                    showNextNotification();
                }
            }
        }
    }

    /**
     * Pairs a message with its fragment; dialog is null after invalidateDialogs() or a failed
     * show. The PriorityQueue head is the entry whose message has the lowest compareTo.
     */
    private class QueueEntry implements Comparable<QueueEntry> {
        private DialogMessage notification;
        private MessageDialogFragment dialog;

        private QueueEntry(DialogMessage notification, MessageDialogFragment dialog) {
            this.notification = notification;
            this.dialog = dialog;
        }

        @Override
        public int compareTo(QueueEntry entry) {
            return notification.compareTo(entry.notification);
        }
    }

    /**
     * Holds a message and its saved dialog state from the parcel until attach() turns it back into
     * a QueueEntry.
     */
    private class QueuedNotification {
        private DialogMessage notification;
        private Bundle bundle;

        private QueuedNotification(DialogMessage notification, Bundle bundle) {
            this.notification = notification;
            this.bundle = bundle;
        }
    }
}
