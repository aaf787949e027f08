/*
 * Describes one entry in a remote file listing, which the type code marks as a drive, a directory
 * or a plain file. Plain files also get a file-type code looked up from their extension in a
 * static table, while drives and directories get -1. getSizeAsString scales a byte count by powers
 * of 1024 and fills a localized template with the trimmed number. Equality and hashing both use
 * type, name and owner name, so equal entries agree as keys in hashed collections.
 */
package com.mivilin.ignition.android.preference;

import com.mivilin.ignition.android.AppContext;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * Holds data for a file.
 */
public class LMIFile implements Serializable {

	// Type definitions
	public final static int DRIVE_UNKNOWN = 0;
	/**
	 * Values stored in type. isDrive accepts every DRIVE_ code, including DRIVE_UNKNOWN, so a type
	 * of 0 counts as a drive.
	 */
	public final static int DRIVE_NO_ROOT_DIR = 1;
	public final static int DRIVE_REMOVABLE = 2;
	public final static int DRIVE_FIXED = 3;
	public final static int DRIVE_REMOTE = 4;
	public final static int DRIVE_CDROM = 5;
	public final static int DRIVE_RAMDISK = 6;
	public final static int DRIVE_CD_R = 7;
	public final static int DRIVE_CD_RW = 8;
	public final static int DRIVE_DVD = 9;
	public final static int DRIVE_DVD_R = 10;
	public final static int DRIVE_DVD_RW = 11;
	public final static int DRIVE_OPTICAL = 12;
	public final static int DRIVE_TAPE = 13;
	public final static int DIR_DOCS = 14;
	public final static int DIR_DESKTOP = 15;
	public final static int DRIVE_FLOPPY = 16;
	public final static int DIR_CURRENT = 21;
	public final static int DIR_HISTORY = 20;

	// File manager type definitions
	public final static int FM_FOLDER = 23;
	/**
	 * FM_FOLDER and FM_PARENT count as directories; FM_FILE and the FM_GDATA codes count as plain
	 * files and so get an extension type.
	 */
	public final static int FM_PARENT = 22;
	public final static int FM_FILE = 24;
	public static final int FM_GDATA_DOCUMENT = 30;
	public static final int FM_GDATA_PRESENTATION = 31;
	public static final int FM_GDATA_SPREADSHEET = 32;
	public static final int FM_GDATA_DRAWING = 33;
	public static final int FM_GDATA_FORM = 34;
	public static final int FM_GDATA_TABLE = 35;

	// File extension type definitions
	public final static int TYPE_COMMON = 0;
	/**
	 * Values for fileType, produced by extensionType; TYPE_COMMON is the fallback for an unknown
	 * or null extension.
	 */
	public final static int TYPE_EXE = 1;
	public final static int TYPE_ZIP = 2;
	public final static int TYPE_RAR = 3;
	public final static int TYPE_7ZIP = 4;
	public final static int TYPE_GZ = 5;
	public final static int TYPE_DMG = 6;
	public final static int TYPE_DOC = 7;
	public final static int TYPE_RTF = 8;
	public final static int TYPE_XLS = 9;
	public final static int TYPE_PPT = 10;
	public final static int TYPE_TXT = 11;
	public final static int TYPE_KEYNOTE = 12;
	public final static int TYPE_NUMBERS = 13;
	public final static int TYPE_PAGES = 14;
	public final static int TYPE_OPENOFFICE = 15;
	public final static int TYPE_HTML = 16;
	public final static int TYPE_PDF = 17;
	public final static int TYPE_IMAGE = 18;
	public final static int TYPE_MOVIE = 19;
	public final static int TYPE_SOUND = 20;
	public final static int TYPE_FOLDER = 21;
	public final static int TYPE_FOLDER_APP = 22;
	public final static int TYPE_FOLDER_COMP = 23;
	public final static int TYPE_FOLDER_PHOTOS = 24;
	
	

	// Maps lower case file extensions to file types
	static final HashMap<String, Integer> extensionTypes;

	static {
		// Keys must be lower case because lookups lower-case the extension first. The empty key
		// makes a plain file with no extension get TYPE_FOLDER.
		extensionTypes = new HashMap<String, Integer>();
		extensionTypes.put("", Integer.valueOf(TYPE_FOLDER));
		// iWork formats
		extensionTypes.put("pages", Integer.valueOf(TYPE_PAGES));
		extensionTypes.put("numbers", Integer.valueOf(TYPE_NUMBERS));
		extensionTypes.put("key", Integer.valueOf(TYPE_KEYNOTE));
		extensionTypes.put("keynote", Integer.valueOf(TYPE_KEYNOTE));
		// Word
		extensionTypes.put("doc", Integer.valueOf(TYPE_DOC));
		extensionTypes.put("docx", Integer.valueOf(TYPE_DOC));
		// Rich text
		extensionTypes.put("rtf", Integer.valueOf(TYPE_RTF));
		// Text
		extensionTypes.put("txt", Integer.valueOf(TYPE_TXT));
		// Powerpoint
		extensionTypes.put("pps", Integer.valueOf(TYPE_PPT));
		extensionTypes.put("ppt", Integer.valueOf(TYPE_PPT));
		extensionTypes.put("pptx", Integer.valueOf(TYPE_PPT));
		// Excel
		extensionTypes.put("xls", Integer.valueOf(TYPE_XLS));
		extensionTypes.put("xlsx", Integer.valueOf(TYPE_XLS));
		// OpenOffice
		extensionTypes.put("odt", Integer.valueOf(TYPE_OPENOFFICE));
		extensionTypes.put("ott", Integer.valueOf(TYPE_OPENOFFICE));
		extensionTypes.put("oth", Integer.valueOf(TYPE_OPENOFFICE));
		extensionTypes.put("odm", Integer.valueOf(TYPE_OPENOFFICE));
		// Images
		extensionTypes.put("jpg", Integer.valueOf(TYPE_IMAGE));
		extensionTypes.put("jpeg", Integer.valueOf(TYPE_IMAGE));
		extensionTypes.put("bmp", Integer.valueOf(TYPE_IMAGE));
		extensionTypes.put("tiff", Integer.valueOf(TYPE_IMAGE));
		extensionTypes.put("tif", Integer.valueOf(TYPE_IMAGE));
		extensionTypes.put("png", Integer.valueOf(TYPE_IMAGE));
		// Sounds
		extensionTypes.put("aif", Integer.valueOf(TYPE_SOUND));
		extensionTypes.put("mp3", Integer.valueOf(TYPE_SOUND));
		extensionTypes.put("wav", Integer.valueOf(TYPE_SOUND));
		// Movies
		extensionTypes.put("avi", Integer.valueOf(TYPE_MOVIE));
		extensionTypes.put("mpg", Integer.valueOf(TYPE_MOVIE));
		extensionTypes.put("mpeg", Integer.valueOf(TYPE_MOVIE));
		extensionTypes.put("wmv", Integer.valueOf(TYPE_MOVIE));
		extensionTypes.put("mov", Integer.valueOf(TYPE_MOVIE));
		extensionTypes.put("flv", Integer.valueOf(TYPE_MOVIE));
		// Archives
		extensionTypes.put("zip", Integer.valueOf(TYPE_ZIP));
		extensionTypes.put("gz", Integer.valueOf(TYPE_GZ));
		extensionTypes.put("7z", Integer.valueOf(TYPE_7ZIP));
		extensionTypes.put("rar", Integer.valueOf(TYPE_RAR));
		extensionTypes.put("dmg", Integer.valueOf(TYPE_DMG));
		// Web pages
		extensionTypes.put("html", Integer.valueOf(TYPE_HTML));
		extensionTypes.put("htm", Integer.valueOf(TYPE_HTML));
		// PDF
		extensionTypes.put("pdf", Integer.valueOf(TYPE_PDF));
		// Executables
		extensionTypes.put("exe", Integer.valueOf(TYPE_EXE));
	}

	/**
	 * Package-private, so other classes in this package can read and write these fields without
	 * the accessors.
	 */
	int type;
	String name;
	String displayName;
	String path;
	int fileType;
	long size;
	long createTime;
	boolean hidden;
	int permissions;
	long modifiedTime;
	String owner;
	String ownerName;
	long lastAccessed;
	String mimeType;
	String thumbnailUrl;
	long fileId;

	/** Constructor */
	public LMIFile(int type, String name, String displayName, String path, String ext,
			long size, long createTime, boolean hidden, int permissions, long modifiedTime,
			String owner, String ownerName, long lastAccessed, String mimeType,
			String thumbnailUrl, long fileId) {
		// type is assigned first because isDrive and isDirectory, called just below, read it to
		// decide whether an extension type applies.
		this.type = type;
		this.name = name;
		this.displayName = displayName;
		this.path = path;
		// Extension types only apply to plain files
		if (isDrive() || isDirectory()) {
			this.fileType = -1;
		} else {
			this.fileType = extensionType(ext);
		}

		// A negative size is clamped to 0 here; setSize applies no clamp.
		this.size = (size < 0) ? 0 : size;
		this.createTime = createTime;
		this.hidden = hidden;
		this.permissions = permissions;
		this.modifiedTime = modifiedTime;
		this.owner = owner;
		this.ownerName = ownerName;
		this.lastAccessed = lastAccessed;
		this.mimeType = mimeType;
		this.thumbnailUrl = thumbnailUrl;
		this.fileId = fileId;
	}

	/**
	 * Lower-casing with Locale.US keeps the result independent of the device locale; for example,
	 * "TIF" becomes "tif" rather than a dotless-i form under Turkish rules. A null or unmapped
	 * extension gives TYPE_COMMON.
	 */
	private int extensionType(String ext) {
		int result = TYPE_COMMON;

		if (ext != null) {

			Integer type = extensionTypes.get(ext.toLowerCase(Locale.US));
			if (type != null) {
				result = type.intValue();
			}
		}
		return result;
	}

	/**
	 * With si false, a whole value drops its ".0", so 2.0 becomes "2". Otherwise the text is cut,
	 * not rounded, to two digits after the separator, so 1.4567 becomes "1.45". With si true, 2.0
	 * stays "2.0".
	 */
	private static String formatSize(float val, boolean si) {
		String result = Float.toString(val);
		int dotIndex = result.indexOf('.');
		if (dotIndex == -1) {
			dotIndex = result.indexOf(',');
		}
		if ((result.endsWith(".0") || result.endsWith(",0")) && !si) {
			result = result.substring(0, dotIndex);
		} else if (dotIndex > -1 && result.length() > dotIndex + 3) {
			result = result.substring(0, dotIndex + 3);
		}
		return result;
	}

	/**
	 * Picks the first threshold the size reaches, 1024^3, 1024^2 or 1024, divides by it, and puts
	 * the trimmed number into that range's template in place of %NUMBEROF. For example, 1536 gives
	 * 1.5 in the 1024 range. A size of exactly 1 uses its own template with no number, and any
	 * other size below 1024 uses the remaining template.
	 */
	public static String getSizeAsString(float size, boolean si) {
		String result = "";
		if (size >= (float) (1024 * 1024 * 1024)) {
			result = AppContext
					.getInstance()
					.getString(229)
					.replaceAll(
							"%NUMBEROF",
							formatSize(size
									/ (float) (1024 * 1024 * 1024), si));
		} else if (size >= (float) (1024 * 1024)) {
			result = AppContext
					.getInstance()
					.getString(250)
					.replaceAll("%NUMBEROF",
							formatSize(size / (float) (1024 * 1024), si));
		} else if (size >= (float) (1024)) {
			result = AppContext
					.getInstance()
					.getString(375)
					.replaceAll("%NUMBEROF",
							formatSize(size / (float) (1024), si));
		} else if (size == 1) {
			result = AppContext.getInstance().getString(519);
		} else {
			result = AppContext.getInstance().getString(224)
					.replaceAll("%NUMBEROF", formatSize(size, si));
		}
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		boolean result = false;

		if (obj != null && obj instanceof LMIFile) {
			LMIFile lmiFile = (LMIFile) obj;

			// Equal when type, name and owner name all match, where null matches only null; path,
			// size and times are ignored.
			result = !(type != lmiFile.type
					|| !(name == null ? lmiFile.name == null : name.equals(lmiFile.name)) || !(ownerName == null ? lmiFile.ownerName == null : ownerName
					.equals(lmiFile.ownerName)));
		}

		return result;
	}

	@Override
	public int hashCode() {
		// Combines the same three fields as equals, so equal entries always hash alike.
		int result = type;
		result = 31 * result + (name == null ? 0 : name.hashCode());
		result = 31 * result + (ownerName == null ? 0 : ownerName.hashCode());
		return result;
	}

	/**
	 * Builds a new Date on each call from the stored epoch milliseconds.
	 */
	public Date getCreateDate() {
		return new Date(createTime);
	}

	public int getFileType() {
		return this.fileType;
	}

	public String getName() {
		// Never returns null: a null name reads as "".
		return name == null ? "" : name;
	}

	public String getPath() {
		return path;
	}

	public long getSize() {
		return size;
	}

	public String getSizeAsString(boolean si) {
		// The long size is widened to float, so very large sizes lose precision before formatting.
		return getSizeAsString(this.size, si);
	}

	public int getType() {
		return type;
	}

	public boolean isDirectory() {
		boolean result = false;
		// Cases fall through, so any listed type yields true. Every other type yields false,
		// including all drive codes and FM_FILE.
		switch (type) {
		case DIR_DESKTOP:
		case DIR_DOCS:
		case DIR_HISTORY:
		case DIR_CURRENT:
		case FM_FOLDER:
		case FM_PARENT:
			result = true;
		}
		return result;
	}

	public boolean isDrive() {
		boolean result = false;
		switch (type) {
		case DRIVE_UNKNOWN:
		case DRIVE_NO_ROOT_DIR:
		case DRIVE_REMOVABLE:
		case DRIVE_FIXED:
		case DRIVE_REMOTE:
		case DRIVE_CDROM:
		case DRIVE_RAMDISK:
		case DRIVE_CD_R:
		case DRIVE_CD_RW:
		case DRIVE_DVD:
		case DRIVE_DVD_R:
		case DRIVE_DVD_RW:
		case DRIVE_OPTICAL:
		case DRIVE_TAPE:
		case DRIVE_FLOPPY:
			result = true;
		}
		return result;
	}

	public boolean isSpecialUserDirectory() {
		boolean result = false;
		// Only the documents and desktop codes count; both of them also satisfy isDirectory.
		switch (type) {
		case DIR_DOCS:
		case DIR_DESKTOP:
			result = true;
		}
		return result;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public void setType(int type) {
		// fileType was fixed by the constructor and is not recomputed when the type changes here.
		this.type = type;
	}
} // end of LMIFile
