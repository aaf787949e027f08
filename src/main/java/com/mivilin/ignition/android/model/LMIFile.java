/*
 * Describes one entry of a file listing (a drive, a folder or a file) as a serializable value that
 * holds its path, size, dates, owner, checksum and status flags. The constructor classifies the
 * entry by its type code: drive and directory codes get a file type of -1, and anything else gets
 * a file type looked up from its extension in a static table. Size text is built by choosing a
 * unit range, scaling the byte count and placing the formatted number into a message template from
 * MainController. For content-URI sources, a relative path is found by walking up from the file's
 * parent, and if that fails, by searching down from the source directory.
 */
package com.mivilin.ignition.android.model;

import android.text.TextUtils;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import app.controller.MainController;

import app.filetransfer.FileUtils;
import app.filetransfer.MediaStoreFileSource;

import app.bga.FileManager;

public class LMIFile implements Serializable {

    /**
     * File-type codes stored in fileType. The DIR_, DRIVE_, TYPE_FOLDER and FM_ groups below reuse
     * some of the same numbers (21 is both DIR_CURRENT and TYPE_FOLDER), so a value's meaning
     * depends on which field holds it.
     */
    public static final int TYPE_COMMON = 0;
    public static final int TYPE_EXE = 1;
    public static final int TYPE_ZIP = 2;
    public static final int TYPE_RAR = 3;
    public static final int TYPE_7ZIP = 4;
    public static final int TYPE_GZ = 5;
    public static final int TYPE_DMG = 6;
    public static final int TYPE_DOC = 7;
    public static final int TYPE_RTF = 8;
    public static final int TYPE_XLS = 9;
    public static final int TYPE_PPT = 10;
    public static final int TYPE_TXT = 11;
    public static final int TYPE_KEYNOTE = 12;
    public static final int TYPE_NUMBERS = 13;
    public static final int TYPE_PAGES = 14;
    public static final int TYPE_OPENOFFICE = 15;
    public static final int TYPE_HTML = 16;
    public static final int TYPE_PDF = 17;
    public static final int TYPE_IMAGE = 18;
    public static final int TYPE_MOVIE = 19;
    public static final int TYPE_SOUND = 20;

    public static final int DIR_CURRENT = 21;
    public static final int DIR_HISTORY = 20;
    public static final int DIR_DOCS = 14;
    public static final int DIR_DESKTOP = 15;

    /**
     * Drive codes for the type field, all accepted by isDrive. They skip 14 and 15, which are
     * DIR_DOCS and DIR_DESKTOP, so no type code is both a drive and a directory.
     */
    public static final int DRIVE_UNKNOWN = 0;
    public static final int DRIVE_NO_ROOT_DIR = 1;
    public static final int DRIVE_REMOVABLE = 2;
    public static final int DRIVE_FIXED = 3;
    public static final int DRIVE_REMOTE = 4;
    public static final int DRIVE_CDROM = 5;
    public static final int DRIVE_RAMDISK = 6;
    public static final int DRIVE_CD_R = 7;
    public static final int DRIVE_CD_RW = 8;
    public static final int DRIVE_DVD = 9;
    public static final int DRIVE_DVD_R = 10;
    public static final int DRIVE_DVD_RW = 11;
    public static final int DRIVE_OPTICAL = 12;
    public static final int DRIVE_TAPE = 13;
    public static final int DRIVE_FLOPPY = 16;
    public static final int DRIVE_FIXEDLOGICAL = 17;

    public static final int DEFAULT_UNIXPERMISSIONS = 700;

    public static final int TYPE_FOLDER = 21;
    public static final int TYPE_FOLDER_APP = 22;
    public static final int TYPE_FOLDER_COMP = 23;
    public static final int TYPE_FOLDER_PHOTOS = 24;

    public static final int FM_FOLDER = 23;
    public static final int FM_PARENT = 22;
    public static final int FM_FILE = 24;

    public static final int FM_GDATA_DOCUMENT = 30;
    public static final int FM_GDATA_PRESENTATION = 31;
    public static final int FM_GDATA_SPREADSHEET = 32;
    public static final int FM_GDATA_DRAWING = 33;
    public static final int FM_GDATA_FORM = 34;
    public static final int FM_GDATA_TABLE = 35;

    /**
     * Built once at class load from a path under FileManager.downloadRoot. DocumentFile.fromFile
     * only wraps the path and creates nothing on disk.
     */
    public static final DocumentFile NULL_FILE = DocumentFile.fromFile(new File(FileManager.downloadRoot + "/nullFile"));

    /**
     * Maps lowercase extensions, without the dot, to TYPE_ codes. It is filled once by the static
     * block and afterwards only read, through typeForExtension.
     */
    static final HashMap<String, Integer> extensionTypes = new HashMap<String, Integer>();

    static {
        extensionTypes.put("", TYPE_FOLDER);

        extensionTypes.put("pages", TYPE_PAGES);
        extensionTypes.put("numbers", TYPE_NUMBERS);
        extensionTypes.put("key", TYPE_KEYNOTE);
        extensionTypes.put("keynote", TYPE_KEYNOTE);

        extensionTypes.put("doc", TYPE_DOC);
        extensionTypes.put("docx", TYPE_DOC);
        extensionTypes.put("rtf", TYPE_RTF);
        extensionTypes.put("txt", TYPE_TXT);

        extensionTypes.put("pps", TYPE_PPT);
        extensionTypes.put("ppt", TYPE_PPT);
        extensionTypes.put("pptx", TYPE_PPT);

        extensionTypes.put("xls", TYPE_XLS);
        extensionTypes.put("xlsx", TYPE_XLS);

        // OpenOffice
        extensionTypes.put("odt", TYPE_OPENOFFICE);
        extensionTypes.put("ott", TYPE_OPENOFFICE);
        extensionTypes.put("oth", TYPE_OPENOFFICE);
        extensionTypes.put("odm", TYPE_OPENOFFICE);

        // Images
        extensionTypes.put("jpg", TYPE_IMAGE);
        extensionTypes.put("jpeg", TYPE_IMAGE);
        extensionTypes.put("bmp", TYPE_IMAGE);
        extensionTypes.put("tiff", TYPE_IMAGE);
        extensionTypes.put("tif", TYPE_IMAGE);
        extensionTypes.put("png", TYPE_IMAGE);

        // Audio
        extensionTypes.put("aif", TYPE_SOUND);
        extensionTypes.put("mp3", TYPE_SOUND);
        extensionTypes.put("wav", TYPE_SOUND);

        // Movie
        extensionTypes.put("avi", TYPE_MOVIE);
        extensionTypes.put("mpg", TYPE_MOVIE);
        extensionTypes.put("mpeg", TYPE_MOVIE);
        extensionTypes.put("wmv", TYPE_MOVIE);
        extensionTypes.put("mov", TYPE_MOVIE);
        extensionTypes.put("flv", TYPE_MOVIE);

        extensionTypes.put("zip", TYPE_ZIP);
        extensionTypes.put("gz", TYPE_GZ);
        extensionTypes.put("7z", TYPE_7ZIP);
        extensionTypes.put("rar", TYPE_RAR);
        extensionTypes.put("dmg", TYPE_DMG);

        extensionTypes.put("html", TYPE_HTML);
        extensionTypes.put("htm", TYPE_HTML);
        extensionTypes.put("pdf", TYPE_PDF);
        extensionTypes.put("exe", TYPE_EXE);
    }

    String fullPath;
    String name;
    String label;

    /**
     * Holds a TYPE_ code from the extension table, or -1 for drives and directories. The type
     * field, not this one, holds the DIR_ and DRIVE_ codes.
     */
    int fileType = TYPE_COMMON;
    long size;
    long createDate;
    boolean readOnly;
    int sortOrder;
    long modified;
    String owner;
    String checksum;
    long created;
    int type;
    /**
     * Bit flags: setStatus replaces them, while addStatus ORs new bits in.
     */
    int status = 0;
    int error = 0;
    int pairIndex = -1;
    String sourceFullPath;
    String sourcePathRaw;
    long sourceSize;

    public LMIFile(int type, String name, String label, String fullPath, String fileType, long size, long createDate,
            boolean readOnly, int sortOrder, long modified, String owner, String checksum, long created,
            String sourcePath, String sourcePathRaw, long sourceSize) {
        // type must be assigned first, because isDrive and isDirectory below read it.
        this.type = type;
        this.name = name;
        this.label = label;
        // setPath ignores a null path, so in that case fullPath stays null.
        setPath(fullPath);
        boolean isDrive = isDrive();
        boolean isDir = isDirectory();
        // Drives and directories get -1 instead of a table lookup. For other entries the fileType
        // argument is the extension string, so "PDF" gives TYPE_PDF and an unknown extension gives
        // TYPE_COMMON.
        this.fileType = isDrive || isDir ? -1 : typeForExtension(fileType);
        this.size = size >= 0 ? size : 0; // Setting negative size to zero.
        this.createDate = createDate;
        this.readOnly = readOnly;
        this.sortOrder = sortOrder;
        this.modified = modified;
        this.owner = owner;
        this.checksum = checksum;
        this.created = created;
        // setSourcePath also stores sourcePathRaw, but the next line overwrites it with the
        // sourcePathRaw argument, so the argument is what remains, even when it is null. A null
        // sourcePath leaves sourceFullPath unset.
        setSourcePath(sourcePath);
        this.sourcePathRaw = sourcePathRaw;
        this.sourceSize = sourceSize;
    }

    /**
     * Searches depth-first below root for a child whose decoded path equals directory. It returns
     * the path of the folder containing that child, built from folder names joined by delimiter,
     * or an empty string when nothing matches. For example, a target under root/a/b, with
     * directories "" and delimiter "/", returns "a/b". A match directly under root also returns
     * "", which the caller treats the same as no match.
     */
    private String findPathRecursive(DocumentFile root, String directories, String directory, String delimiter) {
        String name = "";
        String dirPath;
        for (DocumentFile childFile : root.listFiles()) {
            // Once a recursive call has found a match, the remaining siblings are skipped.
            if (name.length() != 0) {
                break;
            }

            dirPath = FileUtils.getDecodedPath(childFile);

            if (dirPath.equals(directory)) {
                return directories;
            }

            if (childFile.isDirectory()) {
                // a directory, query the subdirectories
                dirPath = directories + (directories.length() > 0 ? delimiter : "") + childFile.getName();
                name = findPathRecursive(childFile, dirPath, directory, delimiter);
            }
        }

        return name;
    }

    private int typeForExtension(String fileExt) {
        int type = TYPE_COMMON;
        if (fileExt != null) {
            // Lowercases with a fixed locale so the table's lowercase keys match whatever the
            // device's default locale is; for example, "JPG" finds "jpg".
            String ext = fileExt.toLowerCase(Locale.US);
            Integer eType = extensionTypes.get(ext);
            if (eType != null) {
                type = eType;
            }
        }

        return type;
    }

    /**
     * When not absolute and the text ends with ".0" or ",0", everything from the separator on is
     * dropped, so 3.0 gives "3". Otherwise at most two decimals are kept, so 1.23456 gives "1.23".
     */
    private static String formatSizeValue(float byteValue, boolean asAbsolute) {
        String str = Float.toString(byteValue);

        int index = str.indexOf('.');
        if (index == -1) {
            index = str.indexOf(',');
        }

        // The two-decimal cut truncates rather than rounds, so 1.239 gives "1.23" and not "1.24".
        if ((str.endsWith(".0") || str.endsWith(",0")) && !asAbsolute) {
            str = str.substring(0, index);
        } else if (index > -1 && str.length() > (index + 3)) {
            // keep at most two decimal digits
            str = str.substring(0, index + 3);
        }

        return str;
    }

    /**
     * Picks the largest binary unit the value reaches (1024, 1024 squared or 1024 cubed), divides
     * by it and puts the formatted number in place of %NUMBEROF in the message template that
     * MainController returns for that range. For example, 1536 gives 1.5 in the 1024 range, and
     * 3221225472 gives 3 in the 1024-cubed range. Exactly one byte uses its own template, with no
     * substitution.
     */
    public static String getSizeAsString(float byteValue, boolean asAbsolute) {
        String friendlySize = "";

        if (byteValue >= 1024 * 1024 * 1024) {
            friendlySize = MainController.getInstance().getRawMessage(243);
            float numberOf = byteValue / (1024f * 1024f * 1024f);
            friendlySize = friendlySize.replaceAll("%NUMBEROF", formatSizeValue(numberOf, asAbsolute));
        } else if (byteValue >= 1024 * 1024) {
            friendlySize = MainController.getInstance().getRawMessage(266);
            float numberOf = byteValue / (1024f * 1024f);
            friendlySize = friendlySize.replaceAll("%NUMBEROF", formatSizeValue(numberOf, asAbsolute));
        } else if (byteValue >= 1024) {
            friendlySize = MainController.getInstance().getRawMessage(394);
            float numberOf = byteValue / (1024f);
            friendlySize = friendlySize.replaceAll("%NUMBEROF", formatSizeValue(numberOf, asAbsolute));
        } else {
            if (byteValue == 1) {
                friendlySize = MainController.getInstance().getRawMessage(561);
            } else {
                friendlySize = MainController.getInstance().getRawMessage(237);
                friendlySize = friendlySize.replaceAll("%NUMBEROF", formatSizeValue(byteValue, asAbsolute));
            }
        }

        return friendlySize;
    }

    /**
     * Adds a status to the current LMIFiles status.
     * 
     * @param status
     *            - status flags to add
     */
    public void addStatus(int status) {
        // Bits already set are kept, so status 1 plus flag 4 gives 5, and adding a flag that is
        // already set changes nothing.
        this.status = this.status | status;
    }

    @Override
    public boolean equals(Object other) {
        if (other == null || !(other instanceof LMIFile)) {
            return false;
        }

        LMIFile lmiFile = (LMIFile) other;
        boolean pathEquals = false;
        // This object's path decides the test: when it is non-empty, both paths must match;
        // otherwise the names are compared again. Checksums must match as well, with two nulls
        // counting as equal.
        boolean hasFullPath = !TextUtils.isEmpty(this.fullPath);

        if ((this.type == lmiFile.type) && (this.getName() != null) && this.getName().equals(lmiFile.getName())
                && ((hasFullPath && this.fullPath.equals(lmiFile.fullPath))
                        || (!hasFullPath && this.name.equals(lmiFile.name)))) {
            if ((this.checksum == null) ? (lmiFile.checksum == null) : this.checksum.equals(lmiFile.checksum)) {
                pathEquals = true;
            }
        }

        return pathEquals;
    }

    public Date getCreateDate() {
        // Reads createDate as milliseconds since the epoch and builds a new Date on each call, so
        // changing the returned Date leaves the stored value alone.
        return new Date(createDate);
    }

    public int getError() {
        return error;
    }

    public int getFileType() {
        return fileType;
    }

    public String getFullPath() {
        return fullPath;
    }

    public String getName() {
        if (this.name == null) {
            return "";
        }
        return this.name;
    }

    /**
     * Returns the name with the path relative to the source directory passed in
     * @param sourceDir The source directory used to remove the base directory from
     * @param delimiter The separator placed between path parts
     * @return The name of this file or directory with the relative path, or just the name
     */
    public String getNameWithRelativePath(String sourceDir, String delimiter) {
        String fullPath = getFullPath();

        // For a plain path, a file under sourceDir keeps what follows the prefix before separators
        // are replaced. For example, sourceDir "/data/src" and path "/data/src/a/b.txt" leave
        // "/a/b.txt". A path outside sourceDir falls through to the bare name.
        if (FileUtils.isContentUri(sourceDir) == false) {
            if (fullPath.startsWith(sourceDir)) {
                return FileUtils.replaceSeparators(fullPath.substring(sourceDir.length()), delimiter);
            }
        } else {
            // Media store entries get the bare name, with no relative path.
            if (MediaStoreFileSource.isMediaStorePath(this.fullPath)) {
                return getName();
            }

            String trimmedSourceDir = FileUtils.trimSlashes(sourceDir);
            DocumentFile dir = MediaStoreFileSource.resolveFile(fullPath);
            // Starts from the parent so the file's own name is not collected; the name is appended
            // once at the end.
            if (dir != null && dir.exists()) {
                dir = dir.getParentFile();
            } else {
                dir = null;
            }

            DocumentFile root;
            String directory;
            String name = "";
            // Walks upward, prepending each folder name, until a folder's decoded path equals the
            // slash-trimmed sourceDir. For example, a file in sourceDir/x/y with delimiter "/"
            // gives "x/y/" plus the file name, and a file directly in sourceDir gives just its
            // name.
            while (dir != null && dir.exists()) {
                directory = FileUtils.getDecodedPath(dir);
                if (directory.equals(trimmedSourceDir)) {
                    return name + (name.length() > 0 ? delimiter : "") + getName();
                }

                if (dir.isDirectory()) {
                    // collect subdirectories only
                    name = dir.getName() + (name.length() > 0 ? delimiter : "") + name;
                }

                dir = dir.getParentFile();
            }

            // couldn't find using direct query
            root = MediaStoreFileSource.resolveFile(sourceDir);
            if (root != null && root.exists()) {
                fullPath = FileUtils.trimSlashes(fullPath);
                // name may still hold folder names from the failed upward walk, so it is reset
                // before the downward search.
                name = "";
                name = findPathRecursive(root, name, fullPath, delimiter);
                if (!TextUtils.isEmpty(name)) {
                    return name + delimiter + getName();
                }
            }
        }

        return getName();
    }

    public int getPairIndex() {
        return pairIndex;
    }

    public long getSize() {
        return size;
    }

    public String getSizeAsString(boolean asAbsolute) {
        return getSizeAsString(size, asAbsolute);
    }

    public int getStatus() {
        return this.status;
    }

    public int getType() {
        return type;
    }

    /**
     * True for the four DIR_ codes plus TYPE_FOLDER_APP and TYPE_FOLDER_COMP. TYPE_FOLDER also
     * matches, since it shares the value 21 with DIR_CURRENT.
     */
    public boolean isDirectory() {
        boolean isDirectory = false;

        switch (type) {
        case LMIFile.DIR_HISTORY:
        case LMIFile.DIR_CURRENT:
        case LMIFile.DIR_DESKTOP:
        case LMIFile.DIR_DOCS:
        case LMIFile.TYPE_FOLDER_APP:
        case LMIFile.TYPE_FOLDER_COMP:
            isDirectory = true;
            break;
        }

        return isDirectory;
    }

    /**
     * True for every DRIVE_ code, including DRIVE_UNKNOWN, which is 0.
     */
    public boolean isDrive() {
        boolean isDrive = false;

        switch (type) {
        case LMIFile.DRIVE_UNKNOWN:
        case LMIFile.DRIVE_NO_ROOT_DIR:
        case LMIFile.DRIVE_REMOVABLE:
        case LMIFile.DRIVE_FIXED:
        case LMIFile.DRIVE_REMOTE:
        case LMIFile.DRIVE_CDROM:
        case LMIFile.DRIVE_RAMDISK:
        case LMIFile.DRIVE_CD_R:
        case LMIFile.DRIVE_CD_RW:
        case LMIFile.DRIVE_DVD:
        case LMIFile.DRIVE_DVD_R:
        case LMIFile.DRIVE_DVD_RW:
        case LMIFile.DRIVE_OPTICAL:
        case LMIFile.DRIVE_TAPE:
        case LMIFile.DRIVE_FLOPPY:
        case LMIFile.DRIVE_FIXEDLOGICAL:
            isDrive = true;
            break;
        }

        return isDrive;
    }

    public boolean isSpecialUserDirectory() {
        // Documents (DIR_DOCS)
        // Desktop (DIR_DESKTOP)
        return ((type == LMIFile.DIR_DOCS) || (type == LMIFile.DIR_DESKTOP));
    }

    public void setError(int p) {
        error = p;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPairIndex(int index) {
        this.pairIndex = index;
    }

    /**
     * A null path is ignored and the old one kept; any other path is stored after passing through
     * FileUtils.stripFileScheme.
     */
    public void setPath(String endPath) {
        if (endPath != null) {
            this.fullPath = FileUtils.stripFileScheme(endPath);
        }
    }

    /**
     * Unlike in the constructor, a negative size is stored as given.
     */
    public void setSize(long size) {
        this.size = size;
    }

    /**
     * Keeps the input in sourcePathRaw and the stripped form in sourceFullPath. A null path
     * changes neither field.
     */
    public void setSourcePath(String path) {
        if (path != null) {
            this.sourcePathRaw = path;
            this.sourceFullPath = FileUtils.stripFileScheme(path);
        }
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setType(int type) {
        this.type = type;
    }
}
