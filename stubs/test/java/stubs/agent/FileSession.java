package stubs.agent;

import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.AccessDeniedException;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

/**
 * Stands in for the host agent's file service: one connection of the protocol that
 * app.filetransfer.RemoteFileSource speaks, served over the computer's drive folders. Every byte
 * follows what RemoteFileSource and AbstractFileSource write and read: little-endian ints and
 * longs, strings as a 16-bit little-endian length and UTF-8, answers as -1 (done) or a length and
 * an error text, and zlib (SYNC_FLUSH, as DeflatingOutputStream/InflatingInputStream) both ways
 * once command 28 has agreed a level above 0.
 */
final class FileSession {

    /** Highest protocol version this agent speaks (the client offers 8, needs at least 5). */
    static final long VERSION = 8;
    /** Payload bytes between two markers of ReadChannel/WriteChannel. */
    static final int CHUNK = 61440;

    private final HostAgent agent;
    private Computer computer;
    private final InputStream rawIn;
    private final OutputStream rawOut;
    private InputStream in;
    private OutputStream out;
    /** Host path of the folder last listed with command 24. */
    private String cwd = "";
    /** Set by command 36: uploads then carry a file mode. */
    private boolean unixPermissions;
    long version;

    FileSession(HostAgent agent, InputStream rawIn, OutputStream rawOut) {
        this.agent = agent;
        this.rawIn = rawIn;
        this.rawOut = rawOut;
        this.in = rawIn;
        this.out = new BufferedOutputStream(rawOut, 65536);
    }

    /** Runs after the line "FILETRANSFER" was read: the session key line, then commands. */
    void run() throws IOException {
        String key = HostAgent.readLine(rawIn);
        computer = agent.forSession(key);
        if (computer == null || !computer.isPoweredOn()) {
            // three-line records: command, argument, one more line
            out.write("FAIL\nThe session is not valid on this computer.\n\n".getBytes(StandardCharsets.US_ASCII));
            out.flush();
            return;
        }
        out.write("OK\n\n\n".getBytes(StandardCharsets.US_ASCII));
        out.flush();
        while (true) {
            int cmd;
            try {
                cmd = readInt();
            } catch (EOFException e) {
                return;
            }
            computer.record("fm", cmd);
            if (!command(cmd)) {
                return;
            }
            out.flush();
        }
    }

    private boolean command(int cmd) throws IOException {
        switch (cmd) {
            case 4: {
                Path p = path(readString());
                try {
                    Files.createDirectory(p);
                    ok();
                } catch (IOException e) {
                    fail(e);
                }
                return true;
            }
            case 5: {
                Path from = path(readString());
                Path to = path(readString());
                try {
                    if (Files.exists(to)) {
                        throw new FileAlreadyExistsException(to.toString());
                    }
                    Files.move(from, to);
                    ok();
                } catch (IOException e) {
                    fail(e);
                }
                return true;
            }
            case 7:
                download(readString(), readLong());
                return true;
            case 9: {
                Path p = path(readString());
                try {
                    long size = Files.isDirectory(p) ? 0 : Files.size(p);
                    ok();
                    writeLong(size);
                } catch (IOException e) {
                    fail(e);
                }
                return true;
            }
            case 10:
                // reset question: nothing to answer
                return true;
            case 12:
                try {
                    delete(path(readString()));
                    ok();
                } catch (IOException e) {
                    fail(e);
                }
                return true;
            case 14: {
                int flags = readInt();
                await(computer.listingGate);
                list(flags, cwd);
                return true;
            }
            case 15:
                listItems();
                return true;
            case 16:
                upload();
                return true;
            case 17: {
                String s = readString();
                if (s.startsWith("_:")) {
                    // "_:" asks for the version; "_:<v>" agrees on one
                    long v = s.length() > 2 ? Math.min(VERSION, Long.parseLong(s.substring(2))) : VERSION;
                    version = v;
                    ok();
                    writeLong(v);
                } else {
                    Path p = path(s);
                    try {
                        long t = Files.getLastModifiedTime(p).toMillis();
                        ok();
                        writeLong(toFileTime(t));
                    } catch (IOException e) {
                        fail(e);
                    }
                }
                return true;
            }
            case 19:
                writeString(computer.home());
                return true;
            case 22:
                writeInt(Files.isWritable(computer.drives().get(0).folder) ? 1 : 0);
                return true;
            case 23: {
                int n = readInt();
                List<String> paths = new ArrayList<>();
                for (int i = 0; i < n; i++) {
                    paths.add(readString());
                }
                // the agent asks before each item as the client's own sources do (question -5 for
                // one item, -3 for several; ask id -3 folder, -2 file): 1 yes, 3 yes to all, 0 no,
                // 2 no to all, -1 cancel (nothing more is sent then)
                int all = Integer.MIN_VALUE;
                try {
                    for (String s : paths) {
                        Path p = path(s);
                        int answer = all;
                        if (answer == Integer.MIN_VALUE) {
                            boolean dir = Files.isDirectory(p);
                            writeInt(n > 1 ? -3 : -5);
                            writeInt(dir ? -3 : -2);
                            writeString("Are you sure you want to delete " + (dir ? "the folder " : "") + s + "?");
                            out.flush();
                            answer = readInt();
                            if (answer == -1) {
                                return true;
                            }
                            if (answer == 2 || answer == 3) {
                                all = answer;
                            }
                        }
                        if (answer == 1 || answer == 3) {
                            delete(p);
                        }
                    }
                    ok();
                } catch (IOException e) {
                    fail(e);
                }
                return true;
            }
            case 24: {
                int flags = readInt();
                String p = readString();
                await(computer.listingGate);
                if (list(flags, p)) {
                    cwd = p;
                }
                return true;
            }
            case 27:
                drives(readInt(), readInt());
                return true;
            case 28: {
                int level = readInt();
                ok();
                out.flush();
                if (level > 0) {
                    // both ends switch after this answer; the client's streams carry zlib headers
                    out = new BufferedOutputStream(new DeflaterOutputStream(rawOut, new Deflater(level), 8192, true), 65536);
                    in = new InflaterInputStream(rawIn, new Inflater(), 65536);
                }
                return true;
            }
            case 31:
                ok();
                return true;
            case 36:
                unixPermissions = true;
                ok();
                return true;
            default:
                // batch transfers (20, 21, 29, 30) are not offered in the features; anything
                // else cannot be parsed further
                return false;
        }
    }

    // ---- paths ------------------------------------------------------------------------------

    /**
     * Maps a host path to a file here: "C:\a\b" (Windows, letters match without regard to case)
     * or "/a/b" on the folder of the drive; ".." never leaves the drive folder.
     */
    private Path path(String hostPath) throws IOException {
        String p = hostPath.replace('\\', '/');
        Computer.Drive drive = null;
        for (Computer.Drive d : computer.drives()) {
            String root = d.path.replace('\\', '/');
            String bare = root.endsWith("/") && root.length() > 1 ? root.substring(0, root.length() - 1) : root;
            if (computer.isWindows() ? p.regionMatches(true, 0, bare, 0, bare.length())
                    && (p.length() == bare.length() || p.charAt(bare.length()) == '/')
                    : p.startsWith(root)) {
                if (drive == null || d.path.length() > drive.path.length()) {
                    drive = d;
                }
            }
        }
        if (drive == null) {
            throw new NoSuchFileException(hostPath);
        }
        String root = drive.path.replace('\\', '/');
        String rest = p.length() >= root.length() ? p.substring(root.length()) : "";
        Path f = drive.folder;
        for (String part : rest.split("/")) {
            if (part.isEmpty() || part.equals(".")) {
                continue;
            }
            if (part.equals("..")) {
                if (!f.equals(drive.folder)) {
                    f = f.getParent();
                }
                continue;
            }
            Path next = f.resolve(part);
            if (computer.isWindows() && !Files.exists(next) && Files.isDirectory(f)) {
                try (Stream<Path> s = Files.list(f)) {
                    for (Path c : (Iterable<Path>) s::iterator) {
                        if (c.getFileName().toString().equalsIgnoreCase(part)) {
                            next = c;
                        }
                    }
                }
            }
            f = next;
        }
        return f;
    }

    /** A full host path: "/a" on Linux and Mac, "C:\a" or "\\server" on Windows. */
    private boolean absolute(String hostPath) {
        return computer.isWindows() ? hostPath.matches("(?s)[A-Za-z]:.*") || hostPath.startsWith("\\\\")
                : hostPath.startsWith("/");
    }

    private boolean isDriveRoot(Path p) {
        for (Computer.Drive d : computer.drives()) {
            if (d.folder.equals(p)) {
                return true;
            }
        }
        return false;
    }

    private Computer.Drive driveOf(Path p) {
        for (Computer.Drive d : computer.drives()) {
            if (p.startsWith(d.folder)) {
                return d;
            }
        }
        return computer.drives().get(0);
    }

    private List<Path> children(Path dir, int flags) throws IOException {
        try (Stream<Path> s = Files.list(dir)) {
            return s.filter(c -> (flags & 8) == 0 || !hidden(c))
                    .filter(c -> (flags & 0x10) == 0 || !computer.isSystem(c))
                    .sorted(Comparator.comparing(c -> c.getFileName().toString().toLowerCase()))
                    .collect(Collectors.toList());
        }
    }

    /**
     * Hidden files are those whose names start with a dot. List flag 8 leaves them out, as flag
     * 0x10 leaves out the computer's system files (HostFileSource sets each bit while its "show"
     * option is off; the entries themselves carry no attributes).
     */
    private static boolean hidden(Path p) {
        return p.getFileName().toString().startsWith(".");
    }

    // ---- commands ---------------------------------------------------------------------------

    /** Commands 24 and 14: the folder's entries; ".." (size -3) first unless it is a drive root. */
    private boolean list(int flags, String hostPath) throws IOException {
        Path dir = path(hostPath);
        if (!Files.isDirectory(dir)) {
            fail(new NoSuchFileException(hostPath));
            return false;
        }
        List<Path> kids = children(dir, flags);
        ok();
        if ((flags & 0x20) != 0) {
            // read and dropped by the client; the free space of the drive
            writeLong(driveOf(dir).freeBytes());
        }
        boolean parent = !isDriveRoot(dir);
        writeInt(kids.size() + (parent ? 1 : 0));
        if (parent) {
            entry("..", -3, Files.getLastModifiedTime(dir.getParent()), flags);
        }
        for (Path k : kids) {
            entry(k.getFileName().toString(), Files.isDirectory(k) ? -1 : Files.size(k),
                    Files.getLastModifiedTime(k), flags);
        }
        return true;
    }

    /** Waits up to 30 s for a gate of the computer (holdListings, holdDownloads) to open; null: no hold. */
    private static void await(java.util.concurrent.CountDownLatch gate) throws IOException {
        if (gate != null) {
            try {
                gate.await(30, java.util.concurrent.TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new java.io.InterruptedIOException();
            }
        }
    }

    private void entry(String name, long size, FileTime time, int flags) throws IOException {
        writeString(name);
        if ((flags & 1) != 0) {
            writeLong(size);
        }
        if ((flags & 2) != 0) {
            writeLong(toFileTime(time.toMillis()));
        }
    }

    /**
     * Command 15: the selected items (names in the current folder) with everything inside their
     * folders. Files of the current folder come first; each folder follows as its path below the
     * current folder with a trailing separator (size -1) and then its own files, since the client
     * places every file in the last folder named before it. Items that do not exist are left out.
     */
    private void listItems() throws IOException {
        int flags = readInt();
        int n = readInt();
        List<String> items = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            items.add(readString());
        }
        List<Object[]> entries = new ArrayList<>();
        List<Path> folders = new ArrayList<>();
        long total = 0;
        for (String s : items) {
            // names are relative to the folder last listed with command 24, as the client sends them
            Path p = path(absolute(s) ? s : cwd + (cwd.endsWith(computer.separator()) ? "" : computer.separator()) + s);
            if (!Files.exists(p)) {
                continue;
            }
            if (Files.isDirectory(p)) {
                folders.add(p);
            } else {
                entries.add(new Object[]{p.getFileName().toString(), Files.size(p), Files.getLastModifiedTime(p)});
                total += Files.size(p);
            }
        }
        for (Path f : folders) {
            total += folder(f.getParent(), f, flags, entries);
        }
        ok();
        writeLong(total);
        writeInt(entries.size());
        for (Object[] e : entries) {
            entry((String) e[0], (Long) e[1], (FileTime) e[2], flags);
        }
    }

    private long folder(Path base, Path dir, int flags, List<Object[]> entries) throws IOException {
        String rel = base.relativize(dir).toString().replace("/", computer.separator()) + computer.separator();
        entries.add(new Object[]{rel, -1L, Files.getLastModifiedTime(dir)});
        long total = 0;
        List<Path> kids = children(dir, flags);
        for (Path k : kids) {
            if (!Files.isDirectory(k)) {
                entries.add(new Object[]{k.getFileName().toString(), Files.size(k), Files.getLastModifiedTime(k)});
                total += Files.size(k);
            }
        }
        for (Path k : kids) {
            if (Files.isDirectory(k)) {
                total += folder(base, k, flags, entries);
            }
        }
        return total;
    }

    /** Command 27: per drive the first n of path, label, type, total and free bytes. */
    private void drives(int n, int force) throws IOException {
        List<Computer.Drive> list = computer.drives();
        ok();
        writeInt(list.size());
        for (Computer.Drive d : list) {
            if (n > 0) {
                writeString(d.path);
            }
            if (n > 1) {
                writeString(d.label);
            }
            if (n > 2) {
                writeInt(d.type);
            }
            if (n > 3) {
                writeLong(d.totalBytes);
            }
            if (n > 4) {
                writeLong(d.freeBytes());
            }
        }
    }

    /**
     * Command 7: the length from the start offset, then the bytes in 61440-byte chunks with a 0
     * byte between two chunks (none after the last), as ReadChannel reads them.
     */
    private void download(String hostPath, long start) throws IOException {
        Path p = path(hostPath);
        if (!Files.isRegularFile(p)) {
            fail(new NoSuchFileException(hostPath));
            return;
        }
        try (InputStream f = Files.newInputStream(p)) {
            long size = Files.size(p);
            long length = Math.max(0, size - start);
            f.skip(start);
            ok();
            writeLong(length);
            byte[] buf = new byte[CHUNK];
            long left = length;
            while (left > 0) {
                int chunk = (int) Math.min(CHUNK, left);
                int got = f.readNBytes(buf, 0, chunk);
                if (got < chunk) {
                    // the file shrank meanwhile: the announced length is still owed
                    java.util.Arrays.fill(buf, got, chunk, (byte) 0);
                }
                out.write(buf, 0, chunk);
                left -= chunk;
                if (left > 0) {
                    out.write(0);
                }
                java.util.concurrent.CountDownLatch gate = computer.downloadGate;
                if (gate != null && left > 0) {
                    out.flush();
                    await(gate);
                }
            }
        }
    }

    /**
     * Command 16: path, start offset, total length, FILETIME and (after command 36) a file mode;
     * then the bytes in 61440-byte chunks, each followed by a marker: 0 = more, 1 = the sender cut
     * the data short (WriteChannel). No answer follows the data.
     */
    private void upload() throws IOException {
        String hostPath = readString();
        long start = readLong();
        long total = readLong();
        long fileTime = readLong();
        int mode = unixPermissions ? readInt() : -1;
        Path p = path(hostPath);
        if (p.getParent() == null || !Files.isDirectory(p.getParent()) || Files.isDirectory(p)) {
            fail(new NoSuchFileException(hostPath));
            return;
        }
        ok();
        out.flush();
        // the mode is recorded, not applied: the folder is shared with the test's own process
        computer.record("upload", total, mode);
        boolean cut = false;
        try (RandomAccessFile f = new RandomAccessFile(p.toFile(), "rw")) {
            if (start == 0) {
                f.setLength(0);
            }
            f.seek(start);
            byte[] buf = new byte[CHUNK];
            long left = total - start;
            while (left > 0) {
                int chunk = (int) Math.min(CHUNK, left);
                readFully(buf, chunk);
                f.write(buf, 0, chunk);
                left -= chunk;
                int marker = in.read();
                if (marker != 0) {
                    cut = true;
                    break;
                }
            }
        }
        if (!cut && fileTime > 0) {
            Files.setLastModifiedTime(p, FileTime.fromMillis(fileTime / 10000 - 11644473600000L));
        }
    }

    private static void delete(Path p) throws IOException {
        if (!Files.exists(p)) {
            throw new NoSuchFileException(p.getFileName().toString());
        }
        if (Files.isDirectory(p)) {
            try (Stream<Path> s = Files.list(p)) {
                for (Path c : (Iterable<Path>) s::iterator) {
                    delete(c);
                }
            }
        }
        Files.delete(p);
    }

    static long toFileTime(long millis) {
        return (millis + 11644473600000L) * 10000;
    }

    // ---- wire -------------------------------------------------------------------------------

    private void ok() throws IOException {
        writeInt(-1);
    }

    /** An error answer: the length of the text, then the text. */
    private void fail(IOException e) throws IOException {
        String text;
        if (e instanceof NoSuchFileException) {
            text = "The system cannot find the path specified.";
        } else if (e instanceof FileAlreadyExistsException) {
            text = "Cannot create a file when that file already exists.";
        } else if (e instanceof AccessDeniedException) {
            text = "Access is denied.";
        } else if (e instanceof DirectoryNotEmptyException) {
            text = "The directory is not empty.";
        } else {
            text = String.valueOf(e.getMessage());
        }
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        writeInt(b.length);
        out.write(b);
    }

    private void readFully(byte[] b, int n) throws IOException {
        int done = 0;
        while (done < n) {
            int r = in.read(b, done, n - done);
            if (r < 0) {
                throw new EOFException();
            }
            done += r;
        }
    }

    private int readInt() throws IOException {
        byte[] b = new byte[4];
        readFully(b, 4);
        return (b[0] & 0xFF) | (b[1] & 0xFF) << 8 | (b[2] & 0xFF) << 16 | (b[3] & 0xFF) << 24;
    }

    private long readLong() throws IOException {
        byte[] b = new byte[8];
        readFully(b, 8);
        long v = 0;
        for (int i = 7; i >= 0; i--) {
            v = v << 8 | (b[i] & 0xFF);
        }
        return v;
    }

    private String readString() throws IOException {
        byte[] l = new byte[2];
        readFully(l, 2);
        int n = (l[0] & 0xFF) | (l[1] & 0xFF) << 8;
        byte[] b = new byte[n];
        readFully(b, n);
        return new String(b, StandardCharsets.UTF_8);
    }

    private void writeInt(int v) throws IOException {
        out.write(new byte[]{(byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24)});
    }

    private void writeLong(long v) throws IOException {
        byte[] b = new byte[8];
        for (int i = 0; i < 8; i++) {
            b[i] = (byte) (v >> (8 * i));
        }
        out.write(b);
    }

    private void writeString(String s) throws IOException {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        out.write(new byte[]{(byte) b.length, (byte) (b.length >> 8)});
        out.write(b);
    }
}
