/*
 * Path and display helpers for file transfer over either plain filesystem paths or content URIs.
 * resolveDocumentPath maps a root plus a relative path onto one of three backends: MediaStore URIs
 * by file name, document trees by walking each path element through findChild, and plain paths by
 * string concatenation. findChild, trimSlashes, replaceSeparators and getDecodedPath support that
 * walk, and getFullPath turns a URI back into a readable path. The rest formats sizes and
 * durations, converts FILETIME values and pads or truncates lists; the size formatter caches its
 * unit suffixes in static fields on first use.
 */
package app.filetransfer;

import android.net.Uri;
import android.text.TextUtils;

import androidx.documentfile.provider.DocumentFile;
import com.mivilin.ignition.android.model.LMIFile;
import app.controller.MainController;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Date;

public class FileUtils {
	public static String ensurePrefix(String path, String prefix) {
		return (!path.startsWith(prefix)) ? prefix + path : path; 
	}
	
	public static String ensureSuffix(String path, String suffix) {
		return (!path.endsWith(suffix)) ? path + suffix : path; 
	}
	
	public static String resolveFilePath(String rootPath, LMIFile file, boolean createIfNotExists) {
		return resolveDocumentPath(rootPath, file.getName(), file.isDirectory(), createIfNotExists);
	}

	public static String resolveDocumentPath(String rootPath, String path, boolean isDir, boolean createIfNotExists) {
		boolean isContentMode = isContentUri(rootPath);

		if (isContentMode) {
			// MediaStore roots are flat: only the last path element is kept, cut at the last '/'
			// or, when there is none, at the last '\'. So "x\y/z.txt" gives "z.txt". Without
			// createIfNotExists, that bare name is returned instead of a URI.
			if (MediaStoreFileSource.isMediaStoreUriString(rootPath)) {
				String filename;
				int slashIdx = path.lastIndexOf("/");
				if (slashIdx == -1) {
					slashIdx = path.lastIndexOf("\\");
				}
				if (slashIdx != -1) {
					filename = path.substring(slashIdx + 1);
				} else {
					filename = path;
				}

				if (createIfNotExists) {
					Uri uri = MediaStoreFileSource.findOrInsertUri(Uri.parse(rootPath), filename);
					if (uri != null) {
						filename = uri.toString();
					}
				}
				return filename;
			}

			DocumentFile root = MediaStoreFileSource.resolveFile(rootPath);
			// "\a\b/c.txt\" becomes "a/b/c.txt" and splits to [a, b, c.txt]. Every element but the
			// last must resolve to a directory, and the last is matched as a file or a directory
			// according to isDir.
			path = trimSlashes(replaceSeparators(path, "/"));
			String[] pathElements = path.split("/");

			DocumentFile curFile = root;
			for (int i = 0; i < pathElements.length - 1; i++) {

				DocumentFile dirFile = findChild(curFile, pathElements[i], false, true);
				if ((dirFile != null) && dirFile.isDirectory()) {
					curFile = dirFile;
				} else {
					if (createIfNotExists) {
						// A missing intermediate directory is created only when createIfNotExists
						// is set; otherwise the whole lookup fails with null.
						curFile = MediaStoreFileSource.getChildFile(curFile, pathElements[i]);
					} else {
						return null;
					}
				}
			}
			DocumentFile file = findChild(curFile, pathElements[pathElements.length - 1], !isDir, isDir);
			if ((file != null) && (file.exists()) && (file.isDirectory() == isDir)) { // We should also check if it is directory as expected
				return getDecodedPath(file);
			} else if (createIfNotExists) {
				file = isDir ? MediaStoreFileSource.getChildFile(curFile, pathElements[pathElements.length - 1]) :
						MediaStoreFileSource.createChildFile(curFile, pathElements[pathElements.length - 1]);
				return getDecodedPath(file);
			}

			return null;
		} else {
			// In plain mode any ".." element rejects the path. rootPath and path are joined as
			// they are, so the caller supplies the separator ("/sdcard/" + "d/f.txt").
			if (containsParentReference(path)) {
				return null;
			}
			return rootPath + path;
		}
	}

	private static boolean containsParentReference(String path) {
		for (String element : replaceSeparators(path, "/").split("/")) {
			if ("..".equals(element)) {
				return true;
			}
		}
		return false;
	}

	public static String stripFileScheme(String uri) {
		return isFileUri(uri) ? uri.substring(7) : uri;
	}

	public static boolean isContentFile(DocumentFile file) {
		String path = "";
		if (file != null) {
			// A null file gives "", so the result is false.
			path = getDecodedPath(file);
		}

		return isContentUri(path);
	}

	public static boolean isContentUri(String path) {
		return ((path != null) && path.toLowerCase().startsWith("content://"));
	}

	public static boolean isFileUri(String path) {
		return ((path != null) && path.toLowerCase().startsWith("file://"));
	}

	public static String normalizePath(String path) {
		String res;
		if ((path != null) && !isContentUri(path)) {
			res = path;
			res = res.replaceAll("\\\\+", "/");
			res = res.replaceAll("/+", "/");
		}
		else {
			res = path;
		}
		
		return res;
	}
	
	public static String replaceSeparators(String path, String sep) {
		if ("\\".equals(sep)) {
			return path.replace('/', '\\');			
		}
		else if ("/".equals(sep)) {
			return path.replace('\\', '/');
		}
		return path;
	}
	
	// Falls back to a case-insensitive search only when the exact match has the wrong type
	public static DocumentFile findChild(DocumentFile parentFile, String name, boolean isFile, boolean isDir) {
		// If no child has exactly this name, the result is null with no case-insensitive search.
		// With isFile=false and isDir=true, only a directory is accepted.
		DocumentFile file = null;
		DocumentFile exactChild = parentFile.findFile(name);
		if (exactChild != null && ((!exactChild.isDirectory() && !isFile) || (exactChild.isDirectory() && !isDir))) {
			for (DocumentFile child : parentFile.listFiles()) {
				if (((child.isDirectory() && isDir) || ((!child.isDirectory() && isFile))) && child.getName().equalsIgnoreCase(name)) {
					file = child;
					break;
				}
			}
		}
		else {
			file = exactChild;
		}
		
		return file;		
	}
	
	public static String formatDuration(long nSeconds) {
		StringBuilder builder = new StringBuilder();

		// Example: 3725 s gives 1 hour, 125 s left, 2 minutes, 5 s, so "1:02:05". Hours are not
		// padded, so 59 s gives "0:00:59".
		long hours = nSeconds / 60 / 60; 
		nSeconds -= hours * 60 * 60;
		long minutes = nSeconds / 60;
		nSeconds -= minutes * 60;
		long seconds = nSeconds;
		
		if (hours >= 0) {
			builder.append(hours);
			builder.append(":");
		}

		builder.append(padLeft(Long.toString(minutes), "0", 2));
		builder.append(":");
		builder.append(padLeft(Long.toString(seconds), "0", 2));
		
		return builder.toString();
	}

	public static String formatSize(FileManagerMessages messages, long nBytes) {
		return formatSizeWithUnits(messages, nBytes, true, 2);
	}

	private static String kiloSuffix;
	private static String byteSuffix;
	private static String kiloShortSuffix;
	private static String megaSuffix;
	private static String gigaSuffix;
	
	public static String formatSizeWithUnits(FileManagerMessages messages, long nBytes, boolean includeBytes, int unitLimit) {
		String suffix = null;		
		String sizeResult;

		// The suffixes are read from the first caller's messages and reused afterwards; later
		// messages arguments are not consulted for them.
		if (TextUtils.isEmpty(kiloSuffix)) {
			kiloSuffix = messages.getString(257);
			byteSuffix = messages.getString(33);
			kiloShortSuffix = messages.getString(266);
			megaSuffix = messages.getString(255);
			gigaSuffix = messages.getString(254);
		}

		// Each unit is used only from ten of it upward, with truncating division. 15,000 bytes
		// gives "14" plus the kilo suffix, while 9,999 bytes stays "9,999" with no suffix.
		if (unitLimit > 1) {
			if (nBytes >= (10 * 1024 * 1024 * 1024L)) { // >= 10G
				suffix = gigaSuffix;
				sizeResult = Long.toString(nBytes / (1024 * 1024 * 1024));
			}
			else if (nBytes >= (10 * 1024 * 1024)) { // >= 10M
				suffix = megaSuffix;
				sizeResult = Long.toString(nBytes / (1024 * 1024));
			}
			else if (nBytes >= (10 * 1024)) {  // >= 10K
				suffix = kiloSuffix;
				sizeResult = Long.toString(nBytes / (1024));
			}
			else {
				sizeResult = Long.toString(nBytes);
			}
		}
		else if (unitLimit == 0) {
			sizeResult = Long.toString(nBytes);
			if (!includeBytes) {
				suffix = byteSuffix;
			}
		}		
		else {
			// Any non-zero size under 1024 shows as 1 K rather than 0. 2047 truncates to 1.
			if (nBytes == 0) {
				sizeResult = "0";
			}
			else if (nBytes < 1024) {
				sizeResult = "1";				
			}
			else {
				sizeResult = Long.toString(nBytes / 1024);
			}

			suffix = includeBytes ? kiloSuffix : kiloShortSuffix;
		}
		
		// Inserts a comma every three digits from the right; idx skips the group and comma already
		// placed. "1234567" becomes "1234,567" and then "1,234,567".
		int idx = 0;
		while (sizeResult.length() > (idx + 3)) {
			int commaIdx = sizeResult.length() - idx - 3;
			sizeResult = sizeResult.substring(0, commaIdx) + "," + sizeResult.substring(commaIdx);
			idx += 4;
		}
		
		if (suffix != null) {
			sizeResult = sizeResult + suffix;
		}
		
		
		return sizeResult;
	}
	
	public static String getDecodedPath(DocumentFile file) {
		String result;

		try {
			// The URI string is percent-decoded, so the result is for display and matching, not
			// necessarily a parseable URI. It falls back to the raw string only if UTF-8 is
			// reported unsupported.
			result = URLDecoder.decode(file.getUri().toString(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			result = file.getUri().toString();
		}

		return result;
	}

	public static String getFullPath(String path) {
		String result;
		if (!isContentUri(path)) {
			result = path;
		}
		else if (MediaStoreFileSource.isMediaStorePath(path)) {
			try {
				result = MediaStoreFileSource.queryDisplayName(Uri.parse(path),
						MainController.getInstance().getContext().getContentResolver());
			} catch (Exception e) {
				// Any failure of the display-name query yields "".
				result = "";
			}
		} else {
			result = "";
			// Builds the path from leaf to root, prefixing each name with the root separator. A
			// chain root, docs, a.txt becomes sep+root+sep+docs+sep+a.txt.
			DocumentFile documentFile = MediaStoreFileSource.resolveFile(path);
			while (documentFile != null) {
				result = ensurePrefix(documentFile.getName(), MediaStoreFileSource.rootSeparator()) + result;
				documentFile = documentFile.getParentFile();
			}
		}

		return result;
	}

	private static String padLeft(String src, String pad, int len) {
		String s = src;
		while (s.length() < len) {
			s = pad + s;
		}
		return s;
	}
	
	public static String getFileName(String path) {
		// Works on the normalized form, so '\' counts as a separator. A path without a slash is
		// returned whole, and "a/b/" gives "".
		path = FileUtils.normalizePath(path);
		int slashIdx = (path != null ? path.lastIndexOf("/") : -1);
		if (slashIdx > -1) {
			path = path.substring(slashIdx + 1);
		}
		return path;
	}

	public static String getParentPath(String path) {
		// A path without a slash is returned unchanged, and "/a" gives "".
		path = FileUtils.normalizePath(path);
		int slashIdx  = (path != null ? path.lastIndexOf("/") : -1);
		if (slashIdx > -1) {
			path = path.substring(0, slashIdx);
		}
		return path;
	}

	public static void resizeStringList(ArrayList<String> list, int newSize, String padding) {
		// Pads or truncates only at the end, so the first newSize entries keep their positions.
		while (list.size() < newSize) {
			list.add(padding);
		}
		while (list.size() > newSize) {
			list.remove(list.size() - 1);
		}
	}
	
	public static void resizeBooleanList(ArrayList<Boolean> list, int newSize, boolean padding) {
		while (list.size() < newSize) {
			list.add(new Boolean(padding));
		}
		while (list.size() > newSize) {
			list.remove(list.size() - 1);
		}
	}
	
	// Unix milliseconds to Windows FILETIME (100 ns units since 1601-01-01)
	public static long toFileTime(long timeMs) {
		// Example: 0 ms becomes 116,444,736,000,000,000.
		return (timeMs + 11644473600000L) * 10000;
	}

	public static String trimSlashes(String path) {
		String s = path;
		// Strips every leading and trailing slash of either kind, so "//" becomes "".
		while (s.startsWith("\\") || s.startsWith("/")) {
			s = s.substring(1);
		}
		
		while (s.endsWith("\\") || s.endsWith("/")) {
			s = s.substring(0, s.length() - 1);
		}		
		
		return s;
	}

	// Windows FILETIME to Unix milliseconds, clamped between the epoch and now
	public static long fromFileTime(long fileTime) {
		// Truncates to whole milliseconds. Times before the Unix epoch clamp to 0 and future times
		// clamp to the current clock.
		return Math.min((new Date()).getTime(), Math.max(0, (fileTime / 10000) - 11644473600000L));
	}

}
