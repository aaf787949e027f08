package com.mivilin.ignition.android.ui.dialog;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.PriorityQueue;

import com.mivilin.ignition.android.crash.ExceptionReporter;
import com.mivilin.ignition.android.debug.LogFactory;
import com.mivilin.ignition.android.debug.Logger;
import com.mivilin.ignition.android.rc.session.SessionManager;

/**
 * Queues notifications and presents them one at a time, either as a status bar notification
 * or as a dialog. If there isn't an active notification, the next one from the queue is shown.
 * If the active notification is dismissed or revoked, the next notification becomes active.
 *
 * The handler is parcelable and can be attached again to another activity.
 */
public class NotificationHandler implements NotificationDismissListener, Parcelable
{
    /**
     * Debug and trace output in this class is written only when debugEnabled is set. The
     * "important" messages in the catch blocks are logged regardless.
     */
    static Logger logger = LogFactory.getLogger( "NotificationHandler" );
    static boolean debugEnabled = false;
            
    /**
     * Created in attach(), so a handler restored from a parcel must be attached before any other
     * call touches the queue.
     */
    private PriorityQueue<QueueEntry> queue;
    /**
     * The entry being presented. It stays set until onDismiss() clears it, so a dismiss() call
     * alone does not free the slot for the next entry.
     */
    QueueEntry activeNotification = null;
    android.support.v4.app.FragmentActivity activity;
    private Handler handler;
    /**
     * Entries read from a parcel. attach() moves them into the queue and then sets this to null,
     * so they are restored only once.
     */
    private List<PendingEntry> pendingEntries;
    /**
     * The active entry read from a parcel. attach() re-adds it as an ordinary queued entry, not as
     * the active one.
     */
    private PendingEntry pendingActiveEntry;
    /**
     * Starts as true, so entries added before pause() are only queued. pause() clears it and
     * resume() sets it again.
     */
    private boolean paused = true;
    /**
     * Time of the last pause() call in ms. onDismiss() treats a dismissal within 250 ms of it as a
     * revoke, then resets it to 0.
     */
    private long pausedAt = 0;
    /**
     * Maps "<data class simple name>_<hex hash of custom ID>" to the time in ms a non-repeatable
     * notification was dismissed. It is not written to the parcel, so a restored handler starts
     * with an empty map.
     */
    private HashMap<String, Long> lastShownTimes = new HashMap<String, Long>();

    /**
     * Creates the Parcelable.Creator instance
     */
    public static final Parcelable.Creator<NotificationHandler> CREATOR =
            new NotificationHandlerCreator();

    /**
     * Reads exactly what writeToParcel() writes, in the same order: the queue size, that many
     * entries, an active flag, then the active entry if the flag is set. Entries stay pending
     * until attach() builds the queue.
     */
    NotificationHandler( Parcel parcel )
    {
        // Load the queue
        int queueSize = parcel.readInt();
        // queueSize is used as the initial capacity. A negative value makes ArrayList throw
        // IllegalArgumentException.
        pendingEntries = new ArrayList<PendingEntry>( queueSize );

        for ( int i = 0; i < queueSize; i++ )
        {
            pendingEntries.add( readEntry( parcel ) );
        }

        // Load the active item
        boolean hasActive = parcel.readInt() > 0;
        if ( hasActive )
        {
            pendingActiveEntry = readEntry( parcel );
        }
    }

    /**
     * Creates a handler attached to the given activity and handler.
     * A handler restored from a parcel has to be attached with
     * {@link #attach(android.support.v4.app.FragmentActivity, Handler)}.
     */
    public NotificationHandler( android.support.v4.app.FragmentActivity activity, Handler handler )
    {
        // attach() is final, so calling it from the constructor cannot reach a subclass override.
        attach(activity, handler);
    }

    private PendingEntry readEntry( Parcel parcel )
    {
        // Field order must match writeEntry(): the serialized data first, then the dialog state
        // bundle, which may be null.
        NotificationData data = (NotificationData) parcel.readSerializable();
        Bundle dialogState = parcel.readBundle();

        return new PendingEntry( this, data, dialogState );
    }

    private void writeEntry( Parcel parcel, QueueEntry entry )
    {
        parcel.writeSerializable( entry.data );

        // Stays null when the entry has no dialog or no Dialog instance. The restored entry then
        // gets a fresh dialog without state.
        Bundle extra = null;
        if ( entry.dialog != null && entry.dialog.getDialog() != null )
        {
            extra = entry.dialog.getDialog().onSaveInstanceState();
        }
        parcel.writeBundle( extra );
    }
        
    /**
     * Adds a new notification to the queue. If the handler isn't paused, the active
     * notification is updated. Equal notifications cannot be added twice to the queue.
     * If the dialogState is provided, the dialog will be restored.
     */
    private void addNotification2( NotificationData notification, Bundle dialogState )
    {
        if ( notification == null )
        {
            return;
        }

        synchronized ( this )
        {
            if ( debugEnabled )
            {
                logger.trace( "addNotification(); data: " + notification.getDescription(), LogFactory.CATEGORY_NOTIFICATION );
            }

            // Try to create a statusbar event and return if we were successful
            Notification statusBarNotification = notification.getStatusBarNotification();
            // When the UI is not visible and the data offers a status bar notification, it is
            // posted and never queued. Posting again with the same notification ID replaces the
            // earlier one.
            if ( statusBarNotification != null
                    && !SessionManager.getInstance( 0L ).isUiVisible() )
            {
                // Uses the attached activity as the Context, so attach() must have set it first.
                NotificationManager manager = (NotificationManager) activity.getSystemService( Context.NOTIFICATION_SERVICE );
                manager.notify( notification.getNotificationId(), statusBarNotification );
            }
            else
            {
                // Generate the dialog
                NotificationDialog dialog = notification.createDialog( handler );
                // A null dialog means the notification is silently dropped.
                if ( dialog != null )
                {
                    // If we have state, set it
                    if ( dialogState != null )
                    {
                        dialog.restoreState( dialogState );
                    }

                    // Create our queue entry to test if it is valid
                    QueueEntry entry = new QueueEntry( this, notification, dialog );

                    // If the candidate already active or in queue, don't add it.
                    if ( !queue.contains( entry )
                            && ( activeNotification == null || !activeNotification.equals( entry ) ) )
                    {
                        // Otherwise add it to the queue and try to update the active notification
                        queue.add(entry);

                        if ( debugEnabled )
                        {
                            logger.debug( "addNotification() recorded to queue", LogFactory.CATEGORY_NOTIFICATION );
                        }

                        // While paused, the entry waits in the queue until pause() calls
                        // updateActiveNotification2(false).
                        if ( !paused )
                        {
                            // With no active entry, the next one is shown directly. A negative
                            // comparePriority() against the active entry asks for a replacement.
                            // Otherwise the new entry waits its turn.
                            if ( activeNotification == null
                                    || entry.comparePriority( activeNotification ) < 0 )
                            {
                                // Passing true lets the active entry be dismissed or revoked in
                                // favour of the queue head.
                                updateActiveNotification2( true );
                            }
                            else
                            {
                                if ( debugEnabled )
                                {
                                    logger.debug( "addNotification() update skipped, the priority isn't larger than the current one", LogFactory.CATEGORY_NOTIFICATION );
                                }

                            }
                        }
                        else
                        {
                            if ( debugEnabled )
                            {
                                logger.debug( "addNotification() update skipped, activity is paused", LogFactory.CATEGORY_NOTIFICATION );
                            }
                        }
                    }
                    else
                    {
                        if ( debugEnabled )
                        {
                            logger.debug( "addNotification() skipped, already stored or active", LogFactory.CATEGORY_NOTIFICATION );
                        }
                    }
                }
            }
        }
    }
    
    /**
     * This function shows the first item from the notification queue.
     * @return True if a notification has been presented, otherwise returns false.
     */
    private boolean showNextNotification2()
    {
        synchronized ( this )
        {
            if ( debugEnabled )
            {
                logger.trace( "showNextNotification()", LogFactory.CATEGORY_NOTIFICATION );
            }
            
            // Execute only if there isn't an active notification
            if ( activeNotification == null )
            {
                // PriorityQueue.poll() returns the head by QueueEntry ordering, or null when the
                // queue is empty.
                activeNotification = queue.poll();
                
                // Keep removing notifications until we found a proper item or we are empty
                boolean isProperItem = false;
                // The loop ends with either a showable entry or null. Filtered entries are
                // cancelled and dropped, not re-queued.
                while ( !isProperItem && activeNotification != null )
                {
                    // If it is repeatable or there is no ID to determine if it is the same, it should be proper
                    isProperItem = activeNotification.data.isRepeatable() || activeNotification.data.getCustomId() == null;
                    
                    // If it is not yet proper, check if a similar notification has been shown recently
                    if ( !isProperItem )
                    {
                        String id = activeNotification.data.getCustomId();
                        // Same key format as in onDismiss() and
                        // tryToCloseNetworkErrorDialogIfActive(), and all three must stay in step.
                        // For example, ErrorNotificationData with a custom ID whose hashCode() is
                        // 255 gives "ErrorNotificationData_ff".
                        String fullID = activeNotification.data.getClass().getSimpleName() + "_" + Integer.toHexString( id.hashCode() );
                        // The suppression window is 1500 ms. If a similar entry was dismissed at
                        // 10000 ms, it is cancelled when polled at 11000 ms but shown when polled
                        // at 11600 ms.
                        if ( lastShownTimes.containsKey( fullID )
                                && lastShownTimes.get( fullID ) > System.currentTimeMillis() - 1500 )
                        {
                            // We recently reported the similar item to this. Cancel this notification.
                            if ( debugEnabled )
                            {
                                logger.debug( "showNextNotification() dismiss a notification with cancel result: " + activeNotification.data.getDescription(), LogFactory.CATEGORY_NOTIFICATION );
                            }
                            
                            // The entry is cancelled through its data and leaves the queue for
                            // good.
                            activeNotification.data.cancel();

                            // Move to the next item
                            activeNotification = queue.poll();
                        }
                        else
                        {
                            // There was no reason to filter this notification out, this is a proper item
                            isProperItem = true;
                        }
                    }
                }
                
                // If we got a proper replacement, present it.
                if ( activeNotification != null )
                {
                    if ( debugEnabled )
                    {
                        logger.debug( "showNextNotification() Found a notification to show: " + activeNotification.data.getDescription(), LogFactory.CATEGORY_NOTIFICATION );
                    }
                    
                    // Generate the dialog if it doesn't exists
                    if ( activeNotification.dialog == null )
                    {
                        if ( debugEnabled )
                        {
                            logger.debug( "showNextNotification() Create the dialog.", LogFactory.CATEGORY_NOTIFICATION );
                        }
                            
                        // Dialogs dropped by invalidateDialogs2() are rebuilt here on the current
                        // handler.
                        activeNotification.dialog = activeNotification.data.createDialog( handler );
                        if ( activeNotification.dialog == null )
                        {
                            // A null dialog means the notification is silently dropped, as in addNotification2().
                            activeNotification = null;
                            return showNextNotification2();
                        }
                    }

                    // Update the dismiss listener for the item
                    activeNotification.dialog.setDismissListener( this );
                    // Captured in a final local so the posted runnable shows this entry even if
                    // activeNotification changes before it runs.
                    final QueueEntry current = activeNotification;

                    // Present the dialog later through the handler
                    handler.post( new ShowDialogRunnable( this, current ) );

                    // True means the show was posted. The dialog appears only when the handler
                    // runs the runnable, after this lock is released.
                    return true;
                }
                else
                {
                    if ( debugEnabled )
                    {
                        logger.debug( "showNextNotification() Nothing to show.", LogFactory.CATEGORY_NOTIFICATION );
                    }
                    
                    return false;
                }
            }
            else
            {
                if ( debugEnabled )
                {
                    logger.warn( "showNextNotification() There is an active notification!", LogFactory.CATEGORY_NOTIFICATION );
                }
            }

            // Reached when an entry is already active; nothing changes.
            return false;
        }
    }
    
    /**
     * If there isn't an active notification, this function displays the next one.
     * Otherwise the active one may be replaced by a newer one.
     */
    public void updateActiveNotification2( boolean replaceActiveWithANewerOne )
    {
        if ( debugEnabled )
        {
            logger.trace( "updateActiveNotification(" + replaceActiveWithANewerOne + ")", LogFactory.CATEGORY_NOTIFICATION );
        }

        // This method takes no lock itself; the methods it calls synchronize on this.
        if ( activeNotification != null )
        {
            // false (from pause()) leaves an active entry alone; true (from addNotification2) may
            // swap it.
            if ( replaceActiveWithANewerOne )
            {
                replaceActiveNotificationIfPossible();
            }
        }
        else
        {
            // Only show the next one if we aren't blocking an existing notification
            showNextNotification2();
        }
    }

    /**
     * This will close the active notification if it is possible.
     */
    public void replaceActiveNotificationIfPossible()
    {
        synchronized (this)
        {
            if ( debugEnabled )
            {
                logger.trace( "replaceActiveNotificationToANewerOneIfPossible()", LogFactory.CATEGORY_NOTIFICATION );
            }

            if ( activeNotification != null )
            {
                // Close the active notification only if it is currently presented
                if ( activeNotification.dialog != null
                        && activeNotification.dialog.isPresented()
                        && !activeNotification.dialog.isDismissing() )
                {
                    // A presented entry is re-queued and dismissed. activeNotification stays set
                    // until onDismiss() arrives, which then picks the next entry from the queue.
                    try
                    {
                        if ( debugEnabled )
                        {
                            logger.debug( "replaceActiveNotificationToANewerOneIfPossible() revoke and dismiss" + activeNotification.data.getDescription(), LogFactory.CATEGORY_NOTIFICATION );
                        }

                        // Put the active notification back to the queue
                        if ( !queue.contains( activeNotification ) )
                        {
                            // The contains() check keeps the same entry from being queued twice.
                            queue.add( activeNotification );
                        }

                        activeNotification.dialog.dismiss();
                    }
                    catch ( IllegalStateException ex )
                    {
                        // Dismissing after the FragmentManager saved its state throws here. The
                        // entry then remains active and is also queued.
                        logger.important( "Failed to close change notification dialog. It seems that the FragmentManager is still in saved state! " + ex.toString(), LogFactory.CATEGORY_NOTIFICATION );
                    }
                }
                else
                {
                    // If the dialog isn't presented, revoke it
                    if ( activeNotification.dialog == null
                            || !activeNotification.dialog.isPresented() )
                    {
                        if ( debugEnabled )
                        {
                            logger.debug("replaceActiveNotificationToANewerOneIfPossible() revoke " + activeNotification.data.getDescription(), LogFactory.CATEGORY_NOTIFICATION);
                        }
                        if ( !queue.contains( activeNotification ) )
                        {
                            queue.add( activeNotification );
                        }
                    }

                    // Reached when the dialog is missing, not presented, or already dismissing.
                    // Only the first two cases were re-queued above. The slot is freed at once,
                    // without waiting for onDismiss().
                    activeNotification = null;

                    // Try to show the next dialog
                    showNextNotification2();
                }
            }
            else
            {
                if ( debugEnabled )
                {
                    logger.warn( "replaceActiveNotificationToANewerOneIfPossible() No active notification!", LogFactory.CATEGORY_NOTIFICATION );
                }
            }
        }
    }

    /**
     * Closes the active notification dialog if it shows a network error.
     */
    public void tryToCloseNetworkErrorDialogIfActive()
    {
        synchronized ( this )
        {
            if ( debugEnabled )
            {
                logger.trace( "tryToCloseNetworkErrorDialogIfActive()", LogFactory.CATEGORY_NOTIFICATION );
            }

            // All four conditions must hold, and the instanceof check comes before the cast.
            if ( activeNotification != null
                    && activeNotification.data instanceof ErrorNotificationData
                    && activeNotification.dialog != null
                    && ( (ErrorNotificationData) activeNotification.data ).isNetworkError() )
            {
                try
                {
                    // activeNotification stays set until onDismiss() runs.
                    activeNotification.dialog.dismiss();

                    // Allow a similar notification to be shown again right away
                    String customID = activeNotification.data.getCustomId();
                    // A null custom ID throws NullPointerException here. It is caught below, after
                    // the dialog was already dismissed.
                    String fullID = activeNotification.data.getClass().getSimpleName() + "_" + Integer.toHexString( customID.hashCode() );
                    // Removed after dismiss(), so a time recorded by an onDismiss() call made
                    // during dismiss() is cleared too. The same network error can then be shown
                    // again right away.
                    lastShownTimes.remove( fullID );
                }
                catch ( IllegalStateException ex )
                {
                    logger.important( "Failed to close active notification dialog. It seems that the FragmentManager is in saved state! " + ex.toString(), LogFactory.CATEGORY_NOTIFICATION );
                }
                catch ( NullPointerException ex )
                {
                    logger.important( "Failed to close active notification dialog. It seems that the FragmentManager is null! " + ex.toString(), LogFactory.CATEGORY_NOTIFICATION );
                }
            }
        }
    }

    /**
     * Closes the active notification with the given message ID, or removes the first
     * queued notification with that ID.
     */
    public void removeNotification( int messageID )
    {
        synchronized ( this )
        {
            if ( debugEnabled )
            {
                logger.trace( "removeNotification(); messageID: " + messageID, LogFactory.CATEGORY_NOTIFICATION );
            }

            Iterator<QueueEntry> iterator = queue.iterator();
            // If the active entry does not carry messageID, only the queue is searched. Only the
            // first match in iterator order is removed, and PriorityQueue iteration is not in
            // priority order.
            if ( activeNotification == null
                    || activeNotification.data == null
                    || activeNotification.data.getMessageId() != messageID )
            {
                while ( iterator.hasNext() )
                {
                    QueueEntry scheduled = iterator.next();
                    if ( scheduled != null
                            && scheduled.data != null
                            && scheduled.data.getMessageId() == messageID )
                    {
                        // Removing through the iterator avoids ConcurrentModificationException.
                        iterator.remove();
                        return;
                    }
                }
                return;
            }

            // A matching active entry is dismissed but not cleared here. Queued entries with the
            // same ID stay in the queue.
            if ( activeNotification.dialog != null )
            {
                try
                {
                    activeNotification.dialog.dismiss();
                }
                catch ( IllegalStateException ex )
                {
                    logger.important( "Failed to close active notification dialog. It seems that the FragmentManager is in saved state! " + ex.toString(), LogFactory.CATEGORY_NOTIFICATION );
                }
            }
        }
    }

    /**
     * Adds the notification unless it is already active or queued.
     */
    public void addNotificationIfAbsent( NotificationData notification )
    {
        // The check runs under the lock, but the add happens after the lock is released.
        // addNotification2() repeats a duplicate check under its own lock, using QueueEntry
        // equality instead of data equality.
        boolean contains = false;

        synchronized ( this )
        {
            // A null notification matches nothing here and is then ignored by addNotification2().
            if ( activeNotification != null && activeNotification.data.equals( notification ) )
            {
                if ( debugEnabled )
                {
                    logger.warn( "addNotification() skipped. It's currently active.", LogFactory.CATEGORY_NOTIFICATION );
                }
                contains = true;
            }
            else
            {
                for ( QueueEntry scheduled : queue )
                {
                    if ( scheduled.data.equals( notification ) )
                    {
                        if ( debugEnabled )
                        {
                            logger.warn( "addNotification() skipped. Already exists in the queue.", LogFactory.CATEGORY_NOTIFICATION );
                        }
                        contains = true;
                        break;
                    }
                }
            }
        }
                
        if ( !contains )
        {
            // No dialog state is passed, so a fresh dialog is created.
            addNotification2( notification, null );
        }
    }

    public void release()
    {
    }
        
    /**
     * Drops the dialog references of the queued and the active notifications.
     */
    public void invalidateDialogs2()
    {
        // Entries stay queued. showNextNotification2() creates new dialogs when they become
        // active, and writeEntry() saves no dialog state for them meanwhile.
        synchronized (this)
        {
            if ( debugEnabled )
            {
                logger.trace( "invalidateDialogs()", LogFactory.CATEGORY_NOTIFICATION );
            }

            // Each item in the queue drops its dialog
            for ( QueueEntry scheduled : queue )
            {
                if ( scheduled.dialog != null )
                {
                    scheduled.dialog = null;
                }
            }

            // And the active notification should drop the reference as well
            if ( activeNotification != null
                    && activeNotification.dialog != null )
            {
                // onDismiss() matches by data, so the active entry can still be cleared without
                // its dialog.
                activeNotification.dialog = null;
            }
        }
    }
        
    @Override
    public void onDismiss( NotificationData data )
    {
        synchronized (this)
        {
            if ( debugEnabled )
            {
                logger.trace( "onDismiss(" + data.getDescription() + ")", LogFactory.CATEGORY_NOTIFICATION );
            }

            try {
                // Only a dismissal of the active entry's data, or one arriving with no active
                // entry, is handled. Others are ignored.
                if ( data != null ) {
                    // Handle only the active notification
                    if ( activeNotification == null || data.equals( activeNotification.data ) ) {
                        // If it was dismissed right after pausedAt has been set, re-queue it instead of dropping it
                        boolean isRevoke = activeNotification != null
                                && ( activeNotification.data == data )
                                && System.currentTimeMillis() < pausedAt + 250;
                        // A revoke needs the same data instance (==), not just equal data, within
                        // 250 ms of pausedAt. With pausedAt at 10000, a dismissal at 10200 is
                        // re-queued and one at 10300 counts as closed. The reset means only the
                        // first dismissal after pause() can be a revoke.
                        pausedAt = 0;
                        if ( isRevoke ) {
                            // Cleared before re-adding; otherwise addNotificationIfAbsent() would
                            // find the data still active and skip it.
                            activeNotification = null;

                            // Add back to the queue
                            addNotificationIfAbsent( data );
                        } else {
                            // Repeatable notifications and those without a custom ID are never
                            // recorded, so they are never suppressed.
                            if ( !data.isRepeatable() ) {
                                // Remember when it was shown to filter out similar notifications for a while
                                String customID = data.getCustomId();
                                if ( customID != null ) {
                                    String fullID = data.getClass().getSimpleName() + "_" + Integer.toHexString( customID.hashCode() );
                                    lastShownTimes.put( fullID, System.currentTimeMillis() );
                                }
                            }

                            // Clear the active notification so we are able to show the next one
                            activeNotification = null;

                            // Returns false when the queue is empty or every remaining entry was
                            // suppressed and cancelled.
                            boolean dialogCreated = showNextNotification2();

                            if ( !dialogCreated ) {
                                // Nothing more to show
                                SessionManager.getInstance( 0 ).onNotificationQueueEmpty();
                            }
                        }
                    }
                }
            } catch ( Exception ex ) {
                // Any exception is reported and swallowed, so it never leaves the dismiss
                // callback.
                ExceptionReporter.report( ex );
            }
        }
    }
        
    /**
     * Marks the handler as active, remembers the time and shows the next notification
     * if there isn't an active one.
     */
    public void pause()
    {
        this.paused = false;

        pausedAt = System.currentTimeMillis();
        
        // Passing false keeps an existing active entry and only fills an empty slot.
        updateActiveNotification2( false );
    }
        
    /**
     * Marks the handler as paused, so new notifications are only queued.
     */
    public void resume()
    {
        this.paused = true;
    }
        
    /**
     * Switches to another activity and handler. Pending data restored from a parcel
     * is added to the queue.
     */
    public final void attach( final android.support.v4.app.FragmentActivity activity, Handler handler )
    {
        // Re-attaching an already attached handler keeps its queue. Only a handler restored from a
        // parcel rebuilds it.
        synchronized (this)
        {
            // Update the hosts
            this.activity = activity;
            // The hosts are set before restoring entries, because addNotification2() uses the
            // activity for status bar notifications and the handler for creating dialogs.
            this.handler = handler;
            
            // If we have pending data, try to restore it
            if ( pendingEntries != null )
            {
                // Create a priority queue to restore queue from the list
                queue = new PriorityQueue<QueueEntry>();
                
                // With an empty queue, we call the same function to add elements
                for ( PendingEntry entry : pendingEntries )
                {
                    // Going through addNotification2() re-sorts by priority, drops duplicates, and
                    // may post status bar notifications instead of queueing. A restored handler is
                    // still paused, so entries are only queued here.
                    addNotification2( entry.data, entry.state );
                }
                
                // Add the active item if it is set
                if ( pendingActiveEntry != null )
                {
                    // The former active entry is added last as a normal entry. It becomes active
                    // again only through priority order.
                    addNotification2( pendingActiveEntry.data, pendingActiveEntry.state );
                }
                
                // We don't need the pending data after this
                pendingEntries = null;
            }
            else if ( queue == null )
            {
                // Otherwise we should create the queue
                queue = new PriorityQueue<QueueEntry>();
            }
        }
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel( Parcel parcel, int flags )
    {
        synchronized ( this )
        {
            // Write the queue to a parcel
            parcel.writeInt( queue.size() );
            // PriorityQueue iteration is not in priority order. The order is rebuilt when attach()
            // re-adds the entries.
            for ( QueueEntry entry : queue )
            {
                writeEntry( parcel, entry );
            }
            
            // Write the active item (if there is one)
            boolean hasActive = ( activeNotification != null );
            // Written as 1 or 0; the reader treats any positive value as present.
            parcel.writeInt( ( hasActive ? 1 : 0 ) );
            
            if ( hasActive )
            {
                writeEntry( parcel, activeNotification );
            }
        }
    }
}
