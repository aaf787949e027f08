/*
 * Backs the list of files and drives for one file-manager panel, tracking the selection, per-file
 * transfer progress and cached row icons. List changes are not applied at once: callers queue
 * FileTask objects, and smartNotifyDataSetChanged posts NotifyRunnable or DelayedNotifyRunnable on
 * the PanelScreen handler, spaced at least 50 ms apart. postWhenReady drains the task queue. When
 * every task has finished it notifies the list, runs the post-tasks and scrolls to the
 * breadcrumb's child entry; otherwise it shows a progress dialog and reposts. Panel operations go
 * through AppContext's file manager, using the handle that FileAdapterRegistry keeps for this
 * adapter. Parcelling keeps panel settings, files and selections, and rebuilds everything else
 * empty.
 */
package com.mivilin.ignition.android.ui.adapter;

import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mivilin.ignition.android.AppContext;
import com.mivilin.ignition.android.filemanager.FileAdapterRegistry;
import com.mivilin.ignition.android.logging.LogFactory;
import com.mivilin.ignition.android.logging.Logger;
import com.mivilin.ignition.android.preference.LMIDrive;
import com.mivilin.ignition.android.preference.LMIFile;
import com.mivilin.ignition.android.ui.component.FileSelectionListener;
import com.mivilin.ignition.android.ui.fragment.FileBrowserFragment;
import com.mivilin.ignition.android.ui.screen.PanelScreen;
import com.mivilin.ignitionpro.android.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

/**
 * Besides feeding rows to a ListView, it parcels into a Bundle-friendly form, so the transient
 * state (queues, progress map, throttling times, bitmap cache) must be rebuilt after unparcelling,
 * as the parcel constructor does.
 */
public class FileAdapter extends BaseAdapter implements Parcelable {

	/**
	 * Tasks drained in order by flushFileTasks before the list is notified; the head task stays
	 * queued and is executed again on the next drain until it reports it is finished.
	 */
	protected Vector<FileTask> taskQueue;
	/**
	 * Tasks drained only after the whole taskQueue has finished and notifyDataSetChanged has run.
	 */
	protected Vector<FileTask> postTaskQueue;
	/**
	 * Whether this adapter currently has the non-cancelable progress dialog up, so postWhenReady
	 * shows and hides it only once per wait.
	 */
	private boolean progressShown;

	String fragmentTag;
	/**
	 * Defaults to 1 and is passed as the selected-index argument of scheduleRefresh by setFiles
	 * and loadDrives.
	 */
	int viewMode;
	private String panelKey;

	private String rootPath;

	ArrayList<LMIFile> files;
	/**
	 * Null or a value of zero or less means manual refresh, which isManualRefresh uses to pick the
	 * shorter 5000 ms throttle.
	 */
	private Long refreshInterval;
	private Long lastRefresh;
	boolean sortEnabled;
	private boolean hideDirSizes;
	private boolean loading;

	private Resources resources;
	/**
	 * Keyed by FileAdapterRegistry.toKey(path); every read and write happens while holding this
	 * map's own lock.
	 */
	private HashMap<String, FileProgress> progressMap;
	/**
	 * Keyed by drawable resource id; created once by initCache, either in a constructor or lazily
	 * from getView.
	 */
	private LruCache<Integer, Bitmap> bitmapCache;
	static Logger log = LogFactory.getLogger("FileAdapter");

	/**
	 * Volatile so that the times and pending flags written on one thread are seen by callers and
	 * handler runnables on others.
	 */
	volatile long lastNotifyTime;
	volatile boolean notifyPending;

	volatile long lastRefreshTime;
	volatile boolean refreshPending;

	ArrayList<LMIFile> selectedFiles;
	/**
	 * Number of directories or drives in selectedFiles; every method that adds or removes a
	 * selected entry adjusts it, and hasSelectedFolders reads it.
	 */
	int selectedFolderCount;

	/**
	 * copy of the selection
	 */
	private ArrayList<LMIFile> selectionSnapshot;

	/**
	 * The last-refresh value is stored as given; all other state starts empty, with view mode 1
	 * and sorting on.
	 */
	public FileAdapter(boolean _hideDirSizes, String _fragmentTag, String _rootPath, long _lastRefresh) {

		files = new ArrayList<LMIFile>();
		sortEnabled = true;
		taskQueue = new Vector<FileTask>();
		postTaskQueue = new Vector<FileTask>();
		loading = false;
		viewMode = 1;
		progressShown = false;
		resources = null;
		progressMap = new HashMap<String, FileProgress>();

		lastNotifyTime = 0;
		notifyPending = false;

		lastRefreshTime = 0;
		refreshPending = false;

		selectedFiles = new ArrayList<LMIFile>();
		selectionSnapshot = new ArrayList<LMIFile>();
		hideDirSizes = _hideDirSizes;
		fragmentTag = _fragmentTag;
		rootPath = _rootPath;
		lastRefresh = _lastRefresh;

		// initialize bitmap cache
		if (AppContext.getInstance().getContext() != null) {
			// Without an application context yet, the cache stays null and getView creates it from
			// the list's context on first use.
			initCache(AppContext.getInstance().getContext());
		}
	}

	/**
	 * Picks a drawable for a row icon: directories always get the folder icon, drives are mapped
	 * by getType, and anything still unmatched falls through to the getFileType mapping, whose
	 * default is the common file icon.
	 */
	public static int getIconResId(LMIFile file) {
		int resource = 0;
		if (file.isDirectory()) {
			resource = R.drawable.ic_folder_normal;
		} else {
			int type = file.getType();

			if (file.isDrive()) {
				switch (type) {
				case 0:
				case 6:
					resource = R.drawable.ic_drive_pen;
					break;
				case 2:
					// Type 2 drives are told apart by name, so a drive named "A:" or "B:" gets the
					// floppy icon while other type 2 drives get the pen icon.
					if (file.getName().toLowerCase().startsWith("a:") || file.getName().toLowerCase().startsWith("b:")) {
						resource = R.drawable.ic_drive_floppy;
					} else {
						resource = R.drawable.ic_drive_pen;
					}
					break;
				case 3:
				case 13:
					resource = R.drawable.ic_drive_hard;
					break;
				case 4:
					resource = R.drawable.ic_drive_network;
					break;
				case 5:
				case 7:
				case 8:
				case 9:
				case 10:
				case 11:
				case 12:
					resource = R.drawable.ic_drive_optical;
					break;
				case 16:
					resource = R.drawable.ic_drive_floppy;
					break;
				default:
					// use standard file type resource
					break;
				}
			}

			// Reached for every non-drive file and for drives whose type hit the default branch
			// above, since resource is still 0 then.
			if (resource == 0) {
				switch (file.getFileType()) {
				case 0:
					resource = R.drawable.ic_ft_common;
					break;
				case 1:
					resource = R.drawable.ic_ft_exe;
					break;
				case 2:
					resource = R.drawable.ic_ft_zip;
					break;
				case 3:
					resource = R.drawable.ic_ft_rar;
					break;
				case 4:
					resource = R.drawable.ic_ft_7zip;
					break;
				case 5:
					resource = R.drawable.ic_ft_gz;
					break;
				case 6:
					resource = R.drawable.ic_ft_dmg;
					break;
				case 7:
					resource = R.drawable.ic_ft_word;
					break;
				case 8:
					resource = R.drawable.ic_ft_rtf;
					break;
				case 9:
					resource = R.drawable.ic_ft_excel;
					break;
				case 10:
					resource = R.drawable.ic_ft_ppt;
					break;
				case 11:
					resource = R.drawable.ic_ft_txt;
					break;
				case 12:
					resource = R.drawable.ic_ft_keynote;
					break;
				case 13:
					resource = R.drawable.ic_ft_numbers;
					break;
				case 14:
					resource = R.drawable.ic_ft_pages;
					break;
				case 15:
					resource = R.drawable.ic_ft_openoffice;
					break;
				case 16:
					resource = R.drawable.ic_ft_html;
					break;
				case 17:
					resource = R.drawable.ic_ft_pdf;
					break;
				case 18:
					resource = R.drawable.ic_ft_photo;
					break;
				case 19:
					resource = R.drawable.ic_ft_movie;
					break;
				case 20:
					resource = R.drawable.ic_ft_sound;
					break;
				default:
					resource = R.drawable.ic_ft_common;

				}
			}
		}

		return resource;
	}

	/**
	 * Returns the breadcrumb segment one level below the panel's current path, an empty string
	 * when both have the same depth, or null when the panel path has more segments than the
	 * breadcrumb.
	 */
	private String diffPath(BreadCrumb _crumb, String _panelPath) {
		String[] crumbs;
		int crumbSize;

		String path = _crumb.getPath();
		if (path != null) {
			// String.split treats the splitter as a regular expression and drops trailing empty
			// segments, but keeps a leading empty one.
			crumbs = path.split(_crumb.getRegularSplitter());
		} else {
			crumbs = new String[0]; //zero-size array
		}

		String[] panelItems;
		if(_panelPath != null) {
			panelItems = _panelPath.split(_crumb.getRegularSplitter());
		} else {
			panelItems = new String[0];
		}

		crumbSize = crumbs.length;
		int panelPathSize = panelItems.length;
		String ret = null;
		// Example with splitter "/": crumb "C:/a/b" gives [C:, a, b] and panel "C:/a" gives [C:,
		// a], so the result is crumbs[2], which is "b".
		if(crumbSize > 0 && panelPathSize >= 0 && crumbSize > panelPathSize) {
			ret = crumbs[panelPathSize];

			// A leading separator yields an empty first segment; e.g. crumb "/a/b" with a null
			// panel path gives crumbs[0] = "", so the result becomes crumbs[1] = "a".
			if(ret.length() == 0) {
				if(crumbSize > 1) {
					ret = crumbs[1];
				} else {
					ret = "";
				}
			}
		} else {
			// Equal depth means the panel is at the breadcrumb's end; scrollToSelection leaves the
			// position alone for "" and scrolls to the top for null.
			if(crumbSize == panelPathSize) {
				ret = "";
			} else {
				ret = null;
			}
		}

		return ret;
	}

	// called from the posted notify runnables
	private void postWhenReady(Handler postOnHandle, Runnable _runnable) {
		// Pending list changes must all be applied before notifyDataSetChanged, or the ListView
		// would redraw from a half-updated file list.
		if (flushFileTasks()) {
			notifyDataSetChanged();

			// Post-tasks run after the notify so that they see the list the ListView now shows.
			flushPostTasks();

			// scroll to the proper position
			// do last to make sure listview has the proper list items
			scrollToSelection();

			// hide progress if needed
			if (progressShown) {
				progressShown = false;
				FileAdapterRegistry r = FileAdapterRegistry.getInstance();
				r.getDialogs().showOrHideNonCancelableProgressDialog(false, r.getHandle(this));
			}
		} else {

			// show progress indicator if needed
			if (!progressShown) {
				progressShown = true;
				FileAdapterRegistry r = FileAdapterRegistry.getInstance();
				r.getDialogs().showOrHideNonCancelableProgressDialog(true, r.getHandle(this));
			}

			// An unfinished task leaves the queue non-empty, so the same runnable is posted again
			// to retry the drain on a later pass.
			postOnHandle.post(_runnable);
		}
	}

	/**
	 * Replaces pending tasks with a selection clear, then queues the drive load and a select task,
	 * marking the adapter as loading.
	 */
	private void loadDrives(LMIDrive[] drives, boolean _notify) {

		refreshWithDelay(_notify, false);

		// The code array lists every value from 0 to 16 except 1.
		addFileTask(
			new DriveLoadTask(this, drives, new int[] { 0, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16 }),
			false);

		setLoading(true);
		// Passes the view mode as the selected index and the sort flag as the append flag of
		// SelectFileTask.
		scheduleRefresh(viewMode, sortEnabled);
	}

	/**
	 * Executes queued tasks from the head; the first one still unfinished stops the drain and
	 * returns false, leaving it at the head. Holding the queue's lock blocks addFileTask and
	 * addPostTask while draining.
	 */
	private boolean drainQueue(Vector<FileTask> _queue) {
		synchronized (_queue) {
			while (_queue.size() > 0) {
				FileTask task = _queue.get(0);

				task.execute();

				// Only finished tasks are removed, so an unfinished task is run again from the
				// start on the next drain.
				if (task.isUnfinished()) {
					return false;
				} else {
					_queue.remove(task);
				}
			}

			return true;
		}
	}

	/**
	 * With false it only empties selectedFiles; with true it queues a ReloadTask and requests a
	 * throttled notify instead.
	 */
	private void reloadFiles(boolean _notify) {
		if (!_notify) {
			selectedFiles.clear();
		} else {
			addFileTask(new ReloadTask(this), false);
			smartNotifyDataSetChanged();
		}
	}

	private boolean flushFileTasks() {
		return drainQueue(taskQueue);
	}

	private boolean flushPostTasks() {
		return drainQueue(postTaskQueue);
	}

	/**
	 * The probe built by scrollToSelection has type 23, so it matches entries of type 23, 21, 22
	 * or 24 with the same name; with no match the result stays 0, the first row.
	 */
	public int findIndex(LMIFile selection) {
		int index = 0;

		for (LMIFile file : files) {

			// types 21, 22 and 24 match any selection type
			if ((file.getType() == selection.getType() || file.getType() == 21
					|| file.getType() == 22 || file.getType() == 24)
					&& selection.getName().equals(file.getName())) {
				index = files.indexOf(file);
				break;
			}
		}

		return index;
	}

	/**
	 * Returns null for positions at or past the end, which getView treats as an empty row.
	 */
	public LMIFile getFile(int _position) {

		LMIFile file = null;

		if (files.size() > _position) {
			file = files.get(_position);
		}

		return file;
	}

	public String getFragmentTag() {
		return fragmentTag;
	}

	/**
	 * Tasks are applied on the next notify pass, not on this call.
	 */
	public void scheduleRefresh(int _selectedIndex, boolean _append) {
		FileTask task = new SelectFileTask(this, _selectedIndex, _append);
		addFileTask(task, false);
		smartNotifyDataSetChanged();

	}

	/**
	 * Resources are taken from the given context on every call, but the cache is only created the
	 * first time.
	 */
	public final void initCache(Context _context) {
		resources = _context.getResources();

		int memClass = ((ActivityManager) _context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();

		if (bitmapCache == null) {
			// The memory class is in megabytes, so the size is an eighth of it in bytes; e.g. 64
			// gives 1024*1024*64/8 = 8388608.
			final int cacheSize = 1024 * 1024 * memClass / 8;
			bitmapCache = new BitmapCache(this, cacheSize);
		}
	}

	/**
	 * With _reset true all tasks not yet executed are dropped, so the new task supersedes them.
	 */
	public void addFileTask(FileTask _task, boolean _reset) {
		synchronized (taskQueue) {
			if (_reset) {
				taskQueue.clear();
			}

			taskQueue.add(_task);
		}
	}

	public void setRefreshInterval(Long _refreshInMs) {
		refreshInterval = _refreshInMs;
	}

	public void setFragmentTag(String _fragmentTag) {
		this.fragmentTag = _fragmentTag;
	}

	/**
	 * The first update for a path also starts it; either way the path is marked changed in the
	 * registry for this panel key.
	 */
	public void onFileProgressed(String _path, int _successCount, long _totalTransferredBytes) {

		log.debug("fileProgressed(" + _path + "," + _successCount + "," + _totalTransferredBytes + ")", LogFactory.LOG_PREFIX
				+ LogFactory.LOG_MIDDLE + LogFactory.LOG_SUFFIX);

		synchronized (progressMap) {
			final String _key = FileAdapterRegistry.toKey(_path);

			// start it if don't exist
			if (!progressMap.containsKey(_key)) {
				// synchronized is reentrant, so onFileStarted can take the progressMap lock again
				// from inside this block.
				onFileStarted(_path, _successCount, _totalTransferredBytes, true);
			} else {
				// calculate new progress only if it is already registered
				FileProgress prog = (FileProgress) progressMap.get(_key);
				prog.update(_successCount, _totalTransferredBytes, false);
			}

			// remember what changed
			FileAdapterRegistry.getInstance().markChanged(getPanelKey(), _key);
		}
	}

	/**
	 * Records a FileProgress for a path not yet tracked; a second start for the same key only logs
	 * a warning and keeps the existing progress.
	 */
	public void onFileStarted(String _path, int _successCount, long _totalTransferredBytes, boolean _notify) {
		log.debug("fileStarted(" + _path + "," + _successCount + "," + _totalTransferredBytes + "," + _notify + ") #FPU#",
				LogFactory.LOG_PREFIX + LogFactory.LOG_MIDDLE + LogFactory.LOG_SUFFIX);

		synchronized (progressMap) {
			final String _key = FileAdapterRegistry.toKey(_path);

			if (!progressMap.containsKey(_key)) {
				progressMap.put(_key, new FileProgress(this, _successCount, _totalTransferredBytes));
				log.debug("fileProgressed() file recorded #FPU#", LogFactory.LOG_PREFIX + LogFactory.LOG_MIDDLE + LogFactory.LOG_SUFFIX);

				if (_notify) {
					smartNotifyDataSetChanged();

				} else {
					log.debug("fileProgressed() _notify was disabled", LogFactory.LOG_PREFIX + LogFactory.LOG_MIDDLE + LogFactory.LOG_SUFFIX);
				}

			} else {
				log.warn("fileProgressed() already started #FPU#", LogFactory.LOG_PREFIX + LogFactory.LOG_MIDDLE + LogFactory.LOG_SUFFIX);
			}
		}
	}

	public void onFileStartedSimple(String value, boolean notify) {
		onFileStarted(value, 0, 0, notify);

	}

	/**
	 * Resets the task queue, then queues the new list and a select task; the caller's notify flag
	 * is passed on as the clear-selection flag of refreshWithDelay.
	 */
	public void setFiles(List<LMIFile> _files, boolean _notify) {

		refreshWithDelay(_notify, false);

		addFileTask(new ListLoadTask(this, _files), false);

		setLoading(false);
		scheduleRefresh(viewMode, sortEnabled);
	}

	/**
	 * A handle of 0 means no panel is registered for this adapter, and nothing is loaded.
	 */
	public void loadDriveList(boolean _notify) {

		FileAdapterRegistry r = FileAdapterRegistry.getInstance();
		long panelHandle = r.getHandle(this);

		if (panelHandle != 0) {
			LMIDrive[] drives = AppContext.getFileManager().fmGetDriveList(panelHandle);
			loadDrives(drives, _notify);
		}
	}

	/**
	 * Passing true as _reset empties the task queue first, so this must come before the load and
	 * select tasks that callers add next.
	 */
	public void refreshWithDelay(boolean _clearSelection, boolean _notify) {
		// clears the selection on the main thread before the file list is changed
		addFileTask(new SelectionClearTask(this, _clearSelection), true);

		if (_notify) {
			smartNotifyDataSetChanged();
		}

	}

	/**
	 * Removes the file only if selected, adjusting the folder count and telling the listener;
	 * returns false when it was not selected.
	 */
	public boolean deselectFile(LMIFile _file, FileSelectionListener _listener) {
		boolean ret = false;

		if (selectedFiles.contains(_file)) {
			selectedFiles.remove(_file);

			if (_file.isDirectory() || _file.isDrive()) {
				selectedFolderCount--;
			}

			if (_listener != null) {
				_listener.onFileDeselected(_file);
			}

			ret = true;
		}

		return ret;
	}

	public String getRootPath() {
		return rootPath;
	}

	/**
	 * Same reset rule as addFileTask, applied to the queue drained after the list is notified.
	 */
	public void addPostTask(FileTask _task, boolean _reset) {
		synchronized (postTaskQueue) {
			if (_reset) {
				postTaskQueue.clear();
			}

			postTaskQueue.add(_task);
		}
	}

	public void setPanelKey(String _panelKey) {
		this.panelKey = _panelKey;
	}

	public void setLoading(boolean _isLoading) {
		this.loading = _isLoading;
	}

	public boolean isFileSelectedAt(int position) {
		return isFileSelected(getFile(position));
	}

	/**
	 * Duplicates are rejected through List.contains, which uses LMIFile.equals, so a file is
	 * counted in the folder count at most once.
	 */
	public boolean selectFile(LMIFile _file, FileSelectionListener _listener) {
		boolean ret = false;

		if (!selectedFiles.contains(_file)) {
			selectedFiles.add(_file);

			if (_file.isDirectory() || _file.isDrive()) {
				selectedFolderCount++;
			}

			if (_listener != null) {
				_listener.onFileSelected(_file);
			}

			ret = true;
		}

		return ret;
	}

	/**
	 * Returns true only when the finished path was pending in the registry for this panel, after
	 * clearing that mark and requesting a notify; unknown paths log an error and return false.
	 */
	public boolean onFileFinished(String _path, boolean _success) {
		log.debug("fileFinished(" + _path + "," + _success + ") #FPU#", LogFactory.LOG_PREFIX + LogFactory.LOG_MIDDLE
				+ LogFactory.LOG_SUFFIX);

		boolean ret = false;

		synchronized (progressMap) {
			final String _key = FileAdapterRegistry.toKey(_path);

			if (progressMap.containsKey(_key)) {
				progressMap.remove(_key);
				log.debug("fileProgressed() file removed #FPU#", LogFactory.LOG_PREFIX + LogFactory.LOG_MIDDLE + LogFactory.LOG_SUFFIX);

				if (FileAdapterRegistry.getInstance().isPending(getPanelKey(), _key)) {
					// set as not changed
					FileAdapterRegistry.getInstance().clearPending(getPanelKey(), _key);
					// notify changes in progress bar
					smartNotifyDataSetChanged();
					ret = true;
				} else {
					log.debug("fileFinished() no need to call smartPostNotifyDataSetChanged() #FPU#", LogFactory.LOG_PREFIX
							+ LogFactory.LOG_MIDDLE + LogFactory.LOG_SUFFIX);
				}

			} else {
				log.error("fileFinished() hasn't been started #FPU#", LogFactory.LOG_PREFIX + LogFactory.LOG_MIDDLE + LogFactory.LOG_SUFFIX);
			}
		}

		return ret;
	}

	public long getLastRefresh() {
		return lastRefresh;
	}

	/**
	 * On a cache miss it decodes the drawable from the resources saved by initCache and stores it
	 * under its id.
	 */
	public Bitmap getBitmap(int _resId) {
		Integer key = _resId;

		Bitmap bitmap = bitmapCache.get(key);
		if (bitmap == null) {
			bitmap = BitmapFactory.decodeResource(resources, key);
			bitmapCache.put(key, bitmap);
		}

		return bitmap;
	}

	/**
	 * Throttles panel refreshes: at most one delayed refresh is outstanding, and calls made while
	 * refreshPending is set are skipped.
	 */
	public void loadBalancedRefresh2(boolean _selectRoot) {
		log.debug("loadBalancedRefresh(" + _selectRoot + ") #FPU#", LogFactory.LOG_PREFIX + LogFactory.LOG_MIDDLE);

		if (!refreshPending) {
			FileAdapterRegistry r = FileAdapterRegistry.getInstance();
			long handle = r.getHandle(this);

			long now = System.currentTimeMillis();
			long msSinceLastRefresh = now - lastRefreshTime;
			// Manual-refresh panels may refresh every 5000 ms, others every 15000 ms.
			long refreshDelay = isManualRefresh() ? 5000 : 15000;

			// Example: automatic refresh last run 4000 ms ago gives 15000 - 4000 = 11000 ms of
			// delay; 20000 ms ago gives max(0, -5000) = 0, so it refreshes now.
			long delta = Math.max(0, refreshDelay - msSinceLastRefresh);

			if (delta == 0) {
				lastRefreshTime = System.currentTimeMillis();

				if (_selectRoot) {
					AppContext.getFileManager().fmRefreshByTransfer(handle);
				} else {
					AppContext.getFileManager().fmRefresh(handle);
				}

			} else {
				// Set before the thread starts, so a call racing in right after is already
				// skipped.
				refreshPending = true;

				DelayedRefreshThread t = new DelayedRefreshThread(this, delta, _selectRoot, handle);
				t.start();
			}
		} else {
			log.debug("loadBalancedRefresh() skipped #FPU#", LogFactory.LOG_PREFIX + LogFactory.LOG_MIDDLE);
		}
	}

	/**
	 * Despite its name, this returns whether the file has a transfer entry in the progress map,
	 * not whether it is in selectedFiles.
	 */
	public boolean isFileSelected(LMIFile _file) {
		boolean ret = false;

		if (_file != null) {
			String _path = _file.getPath();
			if (_path == null) {
				// fall back to the panel path
				_path = getPathOfPanel(_file.getName());
			}
			ret = isInProgress(_path);
		}

		return ret;
	}

	/**
	 * Flips the selection of a file and tells the listener; returns false only when selecting a
	 * plain file is refused.
	 */
	public boolean toggleFile(LMIFile _file, FileSelectionListener _listener) {
		boolean ret = false;

		if (selectedFiles.contains(_file)) {
			selectedFiles.remove(_file);

			if (_file.isDirectory() || _file.isDrive()) {
				selectedFolderCount--;
			}

			if (_listener != null) {
				_listener.onFileDeselected(_file);
			}

			ret = true;

		} else {
			boolean disallowed = false;

			// Directories and drives are always selectable; the progress check below applies only
			// to plain files.
			if (_file.isDirectory() || _file.isDrive()) {
				selectedFolderCount++;

			} else {
				// disallow selecting files that are already in progress
				String path = _file.getPath();
				if (path == null) {
					// fall back to the panel path
					path = getPathOfPanel(_file.getName());
				}
				// A file with an active transfer can still be selected if the registry excludes
				// its path for this panel.
				disallowed = isInProgress(path) && !FileAdapterRegistry.getInstance().isExcluded(getPanelKey(), path);
			}

			if (!disallowed) {
				selectedFiles.add(_file);

				if (_listener != null) {
					_listener.onFileSelected(_file);
				}
				ret = true;
			}
		}

		return ret;
	}

	/**
	 * Paths are normalised with FileAdapterRegistry.toKey, so callers may pass them as the file
	 * manager reports them.
	 */
	public boolean isInProgress(String path) {
		synchronized (progressMap) {
			final String _key = FileAdapterRegistry.toKey(path);
			return progressMap.containsKey(_key);
		}
	}

	/**
	 * On a miss it defers to getBitmap, which looks up the cache once more before decoding.
	 */
	public Bitmap getCachedBitmap(int _resId) {
		Integer key = _resId;

		Bitmap bitmap = bitmapCache.get(key);
		if (bitmap == null) {
			return getBitmap(key);
		} else {
			return bitmap;
		}
	}

	/**
	 * An empty map returns null without computing a key, which keeps getView cheap when nothing is
	 * transferring.
	 */
	public FileProgress getProgress(String _path) {
		FileProgress ret = null;

		// convert to keys
		synchronized (progressMap) {
			if (progressMap.size() > 0) {
				final String _key = FileAdapterRegistry.toKey(_path);
				ret = progressMap.get(_key);
			}
		}

		return ret;
	}

	public String getPanelKey() {
		return panelKey;
	}

	public boolean deselectSingle(LMIFile _file) {
		return deselectFile(_file, null);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public Long getRefreshInterval() {
		return refreshInterval;
	}

	/**
	 * Asks the file manager for the panel's current directory and appends the name after a
	 * separator; returns null when the panel has no path, and the bare panel path when the name is
	 * null.
	 */
	public String getPathOfPanel(String _path) {
		FileAdapterRegistry r = FileAdapterRegistry.getInstance();

		String pathOfPanel;
		long panelHandle = r.getHandle(this);
		String _currentPath = AppContext.getFileManager().fmGetPathOfPanel(panelHandle);
		if (_currentPath != null) {
			if (_path != null) {
				pathOfPanel = FileAdapterRegistry.addSeparator(_currentPath) + _path;
			} else {
				pathOfPanel = _currentPath;
			}
		} else {
			pathOfPanel = null;
		}

		return pathOfPanel;

	}

	public boolean selectSingle(LMIFile _file) {
		return selectFile(_file, null);
	}

	public boolean isLoading() {
		return loading;
	}

	public int getViewMode() {
		return viewMode;
	}

	@Override
	public int getCount() {
		return files.size();
	}

	@Override
	public Object getItem(int position) {
		return getFile(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Reuses the row's ViewHolder when convertView is given. Each row shows either the transfer
	 * progress or the creation date, sizes only for files, the folder indicator for directories
	 * and drives, and selection colours.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;

		// Without a parent there is no context to inflate from, so null is returned.
		if (parent == null) {
			log.error("ListView doesn't exist!!!", LogFactory.LOG_PREFIX + LogFactory.LOG_MIDDLE);
			v = null;

		} else {
			LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			// A ViewHolder keeps references to children views to avoid unneccessary calls
			// to findViewById() on each row.

			ViewHolder holder;

			// When convertView is not null, we can reuse it directly, there is no need to reinflate it.
			// We only inflate a new View when the convertView supplied by ListView is null.
			if (v == null) {
				holder = new ViewHolder();

				v = inflater.inflate(R.layout.row_filelist, null);

				// the icon for the file
				holder.icon = (ImageView) v.findViewById(R.id.icon);
				holder.rowLayout = (ViewGroup) v.findViewById(R.id.layoutFileRow);
				holder.frame = v.findViewById(R.id.file_frame);

				holder.name = (TextView) v.findViewById(R.id.lblfilename);
				holder.date = (TextView) v.findViewById(R.id.lblfiledate);
				holder.progressBar = (ProgressBar) v.findViewById(R.id.pbtransfer);
				holder.size = (TextView) v.findViewById(R.id.lblfilesize);
				holder.dirIndicator = (ImageView) v.findViewById(R.id.dirIndicator);
				holder.dirIndicatorDivider = v.findViewById(R.id.dirIndicatorDivider);
				holder.nameDateAndSizeBlock = (LinearLayout) v.findViewById(R.id.fileNameDateAndSizeBlock);
				holder.dateAndProgressHolder = (ViewGroup) v.findViewById(R.id.layoutFileDateAndProgreesHolder);

				v.setTag(holder);
			} else {
				// Get the ViewHolder back to get fast access to the TextView
				// and the ImageView.
				holder = (ViewHolder) v.getTag();

			}

			// Covers adapters built while AppContext had no context.
			if (bitmapCache == null) {
				// initialize bitmap cache
				initCache(parent.getContext());
			}

			LMIFile file = getFile(position);

			if (file != null) {
				boolean renderProgress = false;
				FileProgress progress = null;

				holder.name.setText(file.getName());

				// Only plain files can have progress; files without their own path are looked up
				// under the panel's current directory.
				if (!file.isDirectory() && !file.isDrive()) {
					// get progress of this file
					String path = file.getPath();
					if (path == null) {
						// fall back to the panel path
						path = getPathOfPanel(file.getName());
					}

					progress = getProgress(path);
					renderProgress = (progress != null);
				}

				// The date is made INVISIBLE rather than GONE so the progress bar keeps the same
				// place in the row.
				if (renderProgress) {
					// start showing the progress bar

					holder.date.setVisibility(View.INVISIBLE);
					holder.progressBar.setVisibility(View.VISIBLE);

					if(holder.dateAndProgressHolder != null) {
						holder.dateAndProgressHolder.setVisibility(View.VISIBLE);
					}

					// set up the progress and the text
					progress.applyTo(holder.progressBar, holder.size);

				} else {
					// remove progress bar
					holder.progressBar.setVisibility(View.GONE);

					//if drive or user folder will not be shown descriptor
					if (!file.isDrive() && !file.isSpecialUserDirectory()) {
						holder.date.setVisibility(View.VISIBLE);
						holder.date.setText(file.getCreateDate().toLocaleString());

						//div position
						if(holder.dateAndProgressHolder != null) {
							holder.dateAndProgressHolder.setVisibility(View.VISIBLE);
						}

					} else {
						holder.date.setVisibility(View.GONE);

						//div position
						if(holder.dateAndProgressHolder != null) {
							holder.dateAndProgressHolder.setVisibility(View.GONE);
						}

					}

				}

				if (file.isDirectory() || file.isDrive()) {

					// With hidden sizes an ordinary folder keeps its size slot as blank space,
					// while drives and special user folders, and all folders when sizes are not
					// hidden, drop the slot.
					if (hideDirSizes) {
						if(!file.isDrive() && !file.isSpecialUserDirectory()) {
							holder.size.setVisibility(View.INVISIBLE);

						} else {
							holder.size.setVisibility(View.GONE);

						}
					} else {
						holder.size.setVisibility(View.GONE);
					}

					holder.dirIndicatorDivider.setVisibility(View.INVISIBLE);
					holder.dirIndicator.setVisibility(View.VISIBLE);

					// A new listener is bound on each call, because recycled rows would otherwise
					// keep the position of the row they last showed.
					holder.dirIndicator.setOnClickListener(new IndicatorClickListener(this, position));

				} else {
					// set text of the size for all files
					holder.size.setVisibility(View.VISIBLE);
					holder.size.setText(file.getSizeAsString(renderProgress));
					holder.dirIndicatorDivider.setVisibility(View.INVISIBLE);

					// Layouts without the name-date-size block keep the indicator's space with
					// INVISIBLE; the others remove it.
					if (holder.nameDateAndSizeBlock == null) {
						holder.dirIndicator.setVisibility(View.INVISIBLE);
					} else {
						holder.dirIndicator.setVisibility(View.GONE);
					}
				}

				int resId = getIconResId(file);
				holder.icon.setImageBitmap(getCachedBitmap(resId));

				// Rows with a transfer in progress never get the selected highlight, even when the
				// file is selected.
				if (selectedFiles.contains(file) && !renderProgress) {
					
					holder.rowLayout.setBackgroundResource(R.color.solid_light_green);
					holder.name.setTextColor(parent.getResources().getColor(R.color.solid_white));

					if(holder.date != null) {
						holder.date.setTextColor(parent.getResources().getColor(R.color.solid_white));
					}

					holder.size.setTextColor(parent.getResources().getColor(R.color.solid_white));

				} else {
					holder.rowLayout.setBackgroundResource(android.R.color.transparent);
					holder.name.setTextColor(parent.getResources().getColor(R.color.solid_deep_dark_blue));

					if(holder.date != null) {
						holder.date.setTextColor(parent.getResources().getColor(R.color.gray));
					}
					
					holder.size.setTextColor(parent.getResources().getColor(R.color.gray));
				}

			}
		}

		return v;
	}

	/**
	 * Looks up the owning FileBrowserFragment by tag and scrolls its list to the entry named by
	 * diffPath; any missing piece (manager, fragment, breadcrumb, list) leaves the list where it
	 * is.
	 */
	public void scrollToSelection() {
		FragmentManager fragmentManager = AppContext.getInstance().getFragmentManager();
		Fragment fileBrowserFragment = null;

		if(fragmentManager != null) {
			fileBrowserFragment = fragmentManager.findFragmentByTag(fragmentTag);
		}

		if (fileBrowserFragment != null) {
			if (fileBrowserFragment instanceof FileBrowserFragment) {
				BreadCrumb bcrumb = ((FileBrowserFragment) fileBrowserFragment).getBreadCrumb();
				ListView listView = ((FileBrowserFragment) fileBrowserFragment).getListView();

				if (bcrumb != null && listView != null) {
					String currentDir = AppContext.getFileManager().fmGetPathOfPanel(FileAdapterRegistry.getInstance().getHandle(this));

					String diff = diffPath(bcrumb, currentDir);

					if (diff != null) {
						if (diff.length() > 0) {
							// A probe file of type 23 carrying only the name; findIndex matches on
							// name plus a compatible type.
							LMIFile selection = new LMIFile(23, diff, diff, null, null, 0, 0, false, 0, 0, null,
									null, 0, null, null, 0);
							int index = ((FileAdapter) listView.getAdapter()).findIndex(selection);

							listView.setSelection(index);
						}

					} else {
						listView.setSelection(0);
					}
				}
			}
		}
	}

	/**
	 * Requests notifyDataSetChanged on the PanelScreen handler at most once per 50 ms; with no
	 * panel screen or no handler nothing is posted.
	 */
	public void smartNotifyDataSetChanged() {
		log.debug("smartPostNotifyDataSetChanged() #FPU#", LogFactory.LOG_PREFIX + LogFactory.LOG_MIDDLE);

		if (!notifyPending) {
			final PanelScreen panelScreen = AppContext.getInstance().getPanelScreen();

			if (panelScreen != null) {
				final Handler postOnHandle = panelScreen.getHandler();

				if (postOnHandle != null) {
					long now = System.currentTimeMillis();
					long timeSinceRefresh = now - lastNotifyTime;

					long MIN_REFRESH_DELAY = 50;
					// Example: the last immediate notify was 20 ms ago, so delta = 50 - 20 = 30 ms
					// and a delayed runnable is posted; at 60 ms delta is 0 and it is posted now.
					long delta = Math.max(0, MIN_REFRESH_DELAY - timeSinceRefresh);

					if (delta == 0) {
						// we can post now
						lastNotifyTime = System.currentTimeMillis();

						final NotifyRunnable _runnable = new NotifyRunnable(this, postOnHandle);
						postOnHandle.post(_runnable);

						log.debug("smartPostNotifyDataSetChanged() immediate update posted #FPU#", LogFactory.LOG_PREFIX
								+ LogFactory.LOG_MIDDLE);

					} else {
						// post later
						final DelayedNotifyRunnable _runnable = new DelayedNotifyRunnable(this, postOnHandle, panelScreen);
						// While a delayed notify is pending, further calls are skipped, so bursts
						// of progress updates merge into one redraw.
						notifyPending = true;
						postOnHandle.postDelayed(_runnable, delta);
						log.debug("smartPostNotifyDataSetChanged() delayed update posted #FPU#", LogFactory.LOG_PREFIX
								+ LogFactory.LOG_MIDDLE);
					}

				} else {
					log.warn("smartPostNotifyDataSetChanged() handler not found #FPU#", LogFactory.LOG_PREFIX + LogFactory.LOG_MIDDLE);
				}
			}
		} else {
			log.debug("smartPostNotifyDataSetChanged() skipped #FPU#", LogFactory.LOG_PREFIX + LogFactory.LOG_MIDDLE);
		}
	}

	public void refreshPanel() {
		FileAdapterRegistry r = FileAdapterRegistry.getInstance();

		long panelHandle = r.getHandle(this);
		AppContext.getFileManager().fmRefresh(panelHandle);
	}

	/**
	 * Null and values of zero or less both count as manual.
	 */
	public boolean isManualRefresh() {
		return refreshInterval == null || refreshInterval <= 0;
	}

	/**
	 * Drops selected entries that are no longer in files, adjusting the folder count; the index
	 * only advances past kept entries because remove shifts the rest left.
	 */
	public void removeStaleSelection() {
		int i = 0;

		while (i < selectedFiles.size()) {
			LMIFile f = (LMIFile) selectedFiles.get(i);

			if (!files.contains(f)) {
				selectedFiles.remove(i);

				if (f.isDirectory() || f.isDrive()) {
					selectedFolderCount--;
				}

			} else {
				i++;
			}
		}
	}

	public boolean hasSelectedFolders() {
		return selectedFolderCount != 0;
	}

	public int getSelectedCount() {
		return selectedFiles.size();
	}

	public int getSnapshotCount() {
		return selectionSnapshot.size();
	}

	/**
	 * A separate list holding the same LMIFile objects, so later selection changes do not alter
	 * the snapshot.
	 */
	public void saveSelectionSnapshot() {
		selectionSnapshot = new ArrayList<LMIFile>(selectedFiles);
	}

	/**
	 * Reads the snapshot, not the live selection, so saveSelectionSnapshot must be called first to
	 * get current folders.
	 */
	public ArrayList<LMIFile> getSelectedFolders() {
		ArrayList<LMIFile> ret = new ArrayList<LMIFile>();

		for (int i = 0, length = selectionSnapshot.size(); i < length; i++) {
			LMIFile f = selectionSnapshot.get(i);
			if (f.isDirectory() || f.isDrive()) {
				ret.add(f);
			}
		}

		return ret;
	}

	public LMIFile[] getSelectedFiles() {
		return selectedFiles.toArray(new LMIFile[selectedFiles.size()]);
	}

	public String[] getSelectedNames() {
		String[] ret = new String[selectedFiles.size()];

		int i = 0;
		for (LMIFile file : selectedFiles) {
			ret[i] = file.getName();
			i++;
		}

		return ret;
	}

	public String[] getSnapshotNames() {
		String[] ret = new String[selectionSnapshot.size()];

		int i = 0;
		for (LMIFile file : selectionSnapshot) {
			ret[i] = file.getName();
			i++;
		}

		return ret;
	}

	/**
	 * Sums getSize over the live selection; an empty selection gives 0.
	 */
	public long getSelectedSize() {
		long ret = 0;

		for (LMIFile f : selectedFiles) {
			ret += f.getSize();
		}

		return ret;
	}

	/**
	 * Shows the progress dialog for this panel's handle before TransferThread starts, so the
	 * dialog is up while the job runs.
	 */
	public void startTransferJob() {
		final FileAdapterRegistry r = FileAdapterRegistry.getInstance();
		final long wId = r.getHandle(this);

		// show prog dialog
		r.getDialogs().showOrHideNonCancelableProgressDialog(true, wId);

		// create and start the thread
		final TransferThread _runnable = new TransferThread(this, r, wId);

		_runnable.start();
	}

	/**
	 * Resets the folder count and queues a ReloadTask with a throttled notify; selectedFiles
	 * itself is not emptied here.
	 */
	public void clearAndReload() {
		selectedFolderCount = 0;
		reloadFiles(true);
	}

	// Parcelling part
	@Override
	public void writeToParcel(Parcel _dest, int flags) {
		// The write order here must match the read order in the parcel constructor field for
		// field.
		_dest.writeString(panelKey);
		// an unset interval is stored as 0, which also means manual refresh
		_dest.writeLong(refreshInterval != null ? refreshInterval : 0L);
		_dest.writeString(fragmentTag);
		_dest.writeString(rootPath);
		_dest.writeLong(lastRefresh);
		_dest.writeInt(hideDirSizes ? 1 : 0);

		_dest.writeList(files);
		_dest.writeList(selectedFiles);
		_dest.writeList(selectionSnapshot);
	}

	/**
	 * Rebuilds adapters through the package-private parcel constructor.
	 */
	public static final Parcelable.Creator<FileAdapter> CREATOR = new FileAdapterCreator();

	// constructor used by the creator
	FileAdapter(Parcel _source) {

		// Queues, progress map, throttling times and flags are not parcelled, so they start fresh
		// exactly as in the public constructor.
		files = new ArrayList<LMIFile>();
		sortEnabled = true;
		taskQueue = new Vector<FileTask>();
		postTaskQueue = new Vector<FileTask>();
		loading = false;
		viewMode = 1;
		progressShown = false;
		resources = null;
		progressMap = new HashMap<String, FileProgress>();

		lastNotifyTime = 0;
		notifyPending = false;

		lastRefreshTime = 0;
		refreshPending = false;

		selectedFiles = new ArrayList<LMIFile>();
		selectionSnapshot = new ArrayList<LMIFile>();

		panelKey = _source.readString();
		// An interval written as 0 comes back as 0 rather than null; isManualRefresh treats both
		// as manual.
		refreshInterval = (Long) _source.readLong();
		fragmentTag = _source.readString();
		rootPath = _source.readString();
		lastRefresh = _source.readLong();
		hideDirSizes = (_source.readInt() > 0);

		files = new ArrayList<LMIFile>();
		selectedFiles = new ArrayList<LMIFile>();
		selectionSnapshot = new ArrayList<LMIFile>();
		_source.readList((List<?>) files, null);
		_source.readList((List<?>) selectedFiles, null);
		_source.readList((List<?>) selectionSnapshot, null);
		// The folder count is not parcelled, so it is rebuilt from the restored selection.
		for (LMIFile f : selectedFiles) {
			if (f.isDirectory() || f.isDrive()) {
				selectedFolderCount++;
			}
		}

		// initialize bitmap cache
		if (AppContext.getInstance().getContext() != null) {
			initCache(AppContext.getInstance().getContext());
		}

	}
}
