package app.sort;

import java.io.File;
import java.util.HashSet;

import app.controller.MainController;

import com.mivilin.ignition.android.util.FileLogger;

/**
 * Start-up clean-up: deletes the viewed files that were queued for deletion in
 * "SuspendedFileNamesForDel" (save-and-view without keeping an offline copy) and empties the queue.
 */
public class CleanupRunnable implements Runnable {

	private static FileLogger.TagLogger log = FileLogger.createTagLogger("CleanupRunnable");

	@Override
	@SuppressWarnings("unchecked")
	public void run() {
		MainController controller = MainController.getInstance();
		Object stored = controller.getPreference("SuspendedFileNamesForDel");
		if (!(stored instanceof HashSet) || ((HashSet<String>) stored).isEmpty()) {
			return;
		}
		HashSet<String> remaining = new HashSet<String>();
		for (String path : (HashSet<String>) stored) {
			File file = new File(path);
			if (file.exists() && !file.delete()) {
				log.warning("Cannot delete viewed file: " + path, FileLogger.ZONE_W);
				remaining.add(path);
			}
		}
		controller.setPreference("SuspendedFileNamesForDel", remaining);
	}
}
