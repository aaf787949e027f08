package stubs.agent;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Stream;

/**
 * Stands in for the remote computer behind the host agent: its name, OS, signed-in user and IP
 * addresses, its drives (each a real folder on this machine), its running processes, services and
 * installed programs (a small model of its own, never this machine's), its screen (see Screen)
 * and its power state. HostAgent serves it over the file and remote-control protocols and
 * CompMan answers the computer-management API from it. Input that reaches it is recorded so a
 * test can read it back.
 */
public final class Computer {

    /** A drive of the remote computer, backed by a folder here. */
    public static final class Drive {
        /** Host path of the drive root: "C:\" on Windows, "/" otherwise. */
        public final String path;
        public final String label;
        /** Drive type as the file protocol sends it (3 = local drive). */
        public final int type;
        public final Path folder;
        public final long totalBytes;
        /** Space taken by what the model pretends is on the drive besides the folder's files. */
        public final long baseUsedBytes;

        Drive(String path, String label, int type, Path folder, long totalBytes, long baseUsedBytes) {
            this.path = path;
            this.label = label;
            this.type = type;
            this.folder = folder;
            this.totalBytes = totalBytes;
            this.baseUsedBytes = baseUsedBytes;
        }

        public long usedBytes() {
            long[] sum = {baseUsedBytes};
            try (Stream<Path> s = Files.walk(folder)) {
                s.filter(Files::isRegularFile).forEach(p -> {
                    try {
                        sum[0] += Files.size(p);
                    } catch (IOException e) {
                        // a file removed meanwhile counts as gone
                    }
                });
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return Math.min(sum[0], totalBytes);
        }

        public long freeBytes() {
            return totalBytes - usedBytes();
        }
    }

    public static final class Proc {
        public final long id;
        public final String name;
        public final String desc;
        public final int cpuPercent;
        public final long memoryBytes;

        Proc(long id, String name, String desc, int cpuPercent, long memoryBytes) {
            this.id = id;
            this.name = name;
            this.desc = desc;
            this.cpuPercent = cpuPercent;
            this.memoryBytes = memoryBytes;
        }
    }

    public static final class Service {
        public final String name;
        public final String display;
        /** "auto", "manual" or "disabled". */
        public final String start;
        /** Image of the process the running service has, or null. */
        final String image;
        boolean running;

        Service(String name, String display, String start, String image) {
            this.name = name;
            this.display = display;
            this.start = start;
            this.image = image;
            this.running = "auto".equals(start);
        }

        public boolean isRunning() {
            return running;
        }
    }

    public static final class App {
        public final String name;
        public final String version;
        public final String size;
        /** Install date as YYYYMMDD. */
        public final String date;

        App(String name, String version, String size, String date) {
            this.name = name;
            this.version = version;
            this.size = size;
            this.date = date;
        }
    }

    /** One input packet (or other request) the computer received, with its integer fields. */
    public static final class Input {
        public final String kind;
        public final long[] values;
        public final long time = System.currentTimeMillis();

        Input(String kind, long... values) {
            this.kind = kind;
            this.values = values;
        }

        @Override
        public String toString() {
            return kind + java.util.Arrays.toString(values);
        }
    }

    public final String name;
    /** "windows", "mac" or "linux". */
    public final String os;
    public final String user;
    public final String ip;
    public final long totalMemoryBytes = 8L << 30;
    final List<Drive> drives = new ArrayList<>();
    final List<Proc> processes = new ArrayList<>();
    final List<Service> services = new ArrayList<>();
    final List<App> apps = new ArrayList<>();
    final List<Input> inputs = new ArrayList<>();
    final Screen screen;
    private final AtomicLong nextPid = new AtomicLong(5000);
    long bootTime;
    long lastInputTime;
    boolean poweredOn = true;
    /** On-the-fly items of the remote-control session that are on: 2 blank screen, 3 key lock, 6 lock console. */
    final java.util.Set<Integer> itemsOn = new java.util.TreeSet<>();
    /** Host path of the signed-in user's home folder (answer to the file protocol's command 19). */
    String home;
    /** While set, a download waits after its first chunk until the latch opens (see holdDownloads). */
    volatile java.util.concurrent.CountDownLatch downloadGate;
    /** While set, the answer to a folder listing waits until the latch opens (see holdListings). */
    volatile java.util.concurrent.CountDownLatch listingGate;
    /** Files the computer keeps as system files (see markSystem); none unless a test marks them. */
    final java.util.Set<Path> systemFiles = new java.util.HashSet<>();

    /**
     * @param folder the folder that is drive C: (Windows) or / (Linux, Mac); null makes a temporary
     *               folder with the user's home folder and a few files in it
     */
    public Computer(String name, String os, String user, String ip, Path folder) {
        this.name = name;
        this.os = os == null ? "windows" : os.toLowerCase(Locale.ROOT);
        this.user = user == null ? "user" : user;
        this.ip = ip == null ? "192.168.1.10" : ip;
        // the user's home: C:\Users\<user>, /Users/<user> (Mac) or /home/<user>
        String homeRel = (isWindows() || "mac".equals(this.os) ? "Users/" : "home/") + this.user;
        try {
            if (folder == null) {
                folder = Files.createTempDirectory("agent-" + name);
                Path docs = Files.createDirectories(folder.resolve(homeRel).resolve("Documents"));
                Files.write(docs.resolve("readme.txt"),
                        ("Files of " + name + ".\n").getBytes(StandardCharsets.UTF_8));
                Files.createDirectories(folder.resolve(homeRel).resolve("Pictures"));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        drives.add(new Drive(isWindows() ? "C:\\" : "/", isWindows() ? "System" : "",
                3, folder, 256L << 30, 96L << 30));
        home = drives.get(0).path;
        if (Files.isDirectory(folder.resolve(homeRel))) {
            home += homeRel.replace("/", separator());
        }
        long now = System.currentTimeMillis();
        bootTime = now - 3 * 3600_000L;
        lastInputTime = now - 7 * 60_000L;
        screen = new Screen();
        boot();
    }

    public boolean isWindows() {
        return "windows".equals(os);
    }

    /** "/" on Linux and Mac hosts, "\" on Windows, as the client derives it from HostOS. */
    public String separator() {
        return isWindows() ? "\\" : "/";
    }

    /** Value for the FM/RC parameter HostOS that the client expects for this computer. */
    public String hostOsParam() {
        return isWindows() ? "windows" : "mac".equals(os) ? "macosx" : "linux";
    }

    public synchronized Computer addDrive(String path, String label, int type, Path folder, long totalBytes) {
        drives.add(new Drive(path, label, type, folder, totalBytes, 0));
        return this;
    }

    /** Downloads stop after their first chunk until the gate opens (null: no hold), so a transfer stays in progress. */
    public Computer holdDownloads(java.util.concurrent.CountDownLatch gate) {
        downloadGate = gate;
        return this;
    }

    /** Folder listings are answered only once the gate opens (null: no hold), so the client stays busy with them. */
    public Computer holdListings(java.util.concurrent.CountDownLatch gate) {
        listingGate = gate;
        return this;
    }

    /** Marks these files as system files, which a listing leaves out while list flag 0x10 is set. */
    public synchronized Computer markSystem(Path... files) {
        for (Path f : files) {
            systemFiles.add(f.toAbsolutePath().normalize());
        }
        return this;
    }

    synchronized boolean isSystem(Path file) {
        return systemFiles.contains(file.toAbsolutePath().normalize());
    }

    public synchronized List<Drive> drives() {
        return new ArrayList<>(drives);
    }

    /** Sets the home folder the file protocol reports (a host path on one of the drives). */
    public synchronized Computer setHome(String hostPath) {
        home = hostPath;
        return this;
    }

    public synchronized String home() {
        return home;
    }

    public Screen screen() {
        return screen;
    }

    // ---- power -----------------------------------------------------------------------------

    /** Starts (or restarts) the operating system model: the boot-time processes and services. */
    private void boot() {
        processes.clear();
        services.clear();
        apps.clear();
        if (isWindows()) {
            proc(0, "System Idle Process", "", 0, 8 << 10);
            proc(4, "System", "NT Kernel & System", 1, 140L << 10);
            proc(388, "smss.exe", "Windows Session Manager", 0, 1L << 20);
            proc(612, "csrss.exe", "Client Server Runtime Process", 0, 5L << 20);
            proc(704, "services.exe", "Services and Controller app", 0, 9L << 20);
            proc(716, "lsass.exe", "Local Security Authority Process", 1, 17L << 20);
            proc(2212, "explorer.exe", "Windows Explorer", 2, 96L << 20);
            proc(3340, "firefox.exe", "Firefox", 7, 412L << 20);
            proc(3512, "WINWORD.EXE", "Microsoft Word", 3, 188L << 20);
            service("Spooler", "Print Spooler", "auto", "spoolsv.exe");
            service("WinDefend", "Microsoft Defender Antivirus Service", "auto", "MsMpEng.exe");
            service("W32Time", "Windows Time", "manual", null);
            service("wuauserv", "Windows Update", "manual", null);
            service("BITS", "Background Intelligent Transfer Service", "manual", null);
            service("RemoteRegistry", "Remote Registry", "disabled", null);
            app("Mozilla Firefox", "121.0", "236 MB", "20231219");
            app("Microsoft Office Professional Plus 2019", "16.0.10730", "3 GB", "20220512");
            app("7-Zip 23.01 (x64)", "23.01", "5 MB", "20230704");
            app("VLC media player", "3.0.20", "168 MB", "20231102");
            app("Notepad++ (64-bit x64)", "8.6.2", "50.5 MB", "20240112");
        } else {
            proc(1, "systemd", "System and service manager", 0, 12L << 20);
            proc(412, "systemd-journald", "Journal service", 0, 24L << 20);
            proc(1204, "Xorg", "X server", 3, 96L << 20);
            proc(1530, "bash", "GNU Bourne-Again SHell", 0, 5L << 20);
            proc(1688, "firefox", "Firefox", 6, 398L << 20);
            service("ssh", "OpenBSD Secure Shell server", "auto", "sshd");
            service("cron", "Regular background program processing daemon", "auto", "cron");
            service("cups", "CUPS Scheduler", "manual", null);
            service("bluetooth", "Bluetooth service", "disabled", null);
            app("Firefox", "121.0", "236 MB", "20231219");
            app("LibreOffice", "7.6.4", "512 MB", "20231208");
            app("VLC media player", "3.0.20", "84 MB", "20231102");
        }
        for (Service s : services) {
            if (s.running && s.image != null) {
                proc(nextPid.getAndIncrement(), s.image, s.display, 0, 20L << 20);
            }
        }
    }

    private void proc(long id, String name, String desc, int cpu, long mem) {
        processes.add(new Proc(id, name, desc, cpu, mem));
    }

    private void service(String name, String display, String start, String image) {
        services.add(new Service(name, display, start, image));
    }

    private void app(String name, String version, String size, String date) {
        apps.add(new App(name, version, size, date));
    }

    public synchronized boolean isPoweredOn() {
        return poweredOn;
    }

    /** Restart: a new boot time and the boot-time processes and services again. */
    public synchronized void reboot() {
        record("reboot");
        bootTime = System.currentTimeMillis();
        boot();
    }

    public synchronized void shutDown() {
        record("shutdown");
        poweredOn = false;
        processes.clear();
    }

    /** Power on after a shutdown (e.g. wake-on-LAN). */
    public synchronized void powerOn() {
        if (!poweredOn) {
            poweredOn = true;
            bootTime = System.currentTimeMillis();
            boot();
        }
    }

    public synchronized String bootTimeText() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date(bootTime));
    }

    // ---- processes and services ---------------------------------------------------------------

    public synchronized List<Proc> processes() {
        return new ArrayList<>(processes);
    }

    public synchronized List<Service> services() {
        return new ArrayList<>(services);
    }

    public synchronized List<App> apps() {
        return new ArrayList<>(apps);
    }

    /** Ends a process; false when there is none with this id or it is the idle/system process. */
    public synchronized boolean kill(long pid) {
        record("kill", pid);
        if (pid == 0 || pid == 4 || pid == 1) {
            return false;
        }
        Proc p = null;
        for (Proc q : processes) {
            if (q.id == pid) {
                p = q;
            }
        }
        if (p == null) {
            return false;
        }
        processes.remove(p);
        // a service whose process ends is stopped
        for (Service s : services) {
            if (s.running && p.name.equals(s.image)) {
                s.running = false;
            }
        }
        return true;
    }

    private Proc findProcess(String image) {
        for (Proc p : processes) {
            if (p.name.equals(image)) {
                return p;
            }
        }
        return null;
    }

    public synchronized Service findService(String name) {
        for (Service s : services) {
            if (s.name.equalsIgnoreCase(name)) {
                return s;
            }
        }
        return null;
    }

    /**
     * Starts, stops or restarts a service; false when it does not exist, is disabled, or the
     * action is unknown. A running service with an image has that process.
     */
    public synchronized boolean controlService(String name, String action) {
        record("service:" + action + ":" + name);
        Service s = findService(name);
        if (s == null || "disabled".equals(s.start)) {
            return false;
        }
        switch (String.valueOf(action)) {
            case "stop":
                setRunning(s, false);
                return true;
            case "start":
                setRunning(s, true);
                return true;
            case "restart":
                setRunning(s, false);
                setRunning(s, true);
                return true;
            default:
                return false;
        }
    }

    private void setRunning(Service s, boolean on) {
        if (s.image != null) {
            Proc p = findProcess(s.image);
            if (on && p == null) {
                proc(nextPid.getAndIncrement(), s.image, s.display, 0, 20L << 20);
            } else if (!on && p != null) {
                processes.remove(p);
            }
        }
        s.running = on;
    }

    /** Total CPU use in percent: the sum of the processes' shares. */
    public synchronized int cpuPercent() {
        int sum = 0;
        for (Proc p : processes) {
            sum += p.cpuPercent;
        }
        return Math.min(100, sum);
    }

    /** Memory use in percent: what the processes take plus 1 GiB for the system. */
    public synchronized int memoryPercent() {
        long used = 1L << 30;
        for (Proc p : processes) {
            used += p.memoryBytes;
        }
        return (int) Math.min(100, used * 100 / totalMemoryBytes);
    }

    /** State of an on-the-fly item (2 blank screen, 3 key lock, 6 lock console when leaving). */
    public synchronized boolean item(int item) {
        return itemsOn.contains(item);
    }

    /** Sets an on-the-fly item; false for an item the computer does not have. */
    synchronized boolean setItem(int item, boolean on) {
        if (item != 2 && item != 3 && item != 6) {
            return false;
        }
        if (on) {
            itemsOn.add(item);
        } else {
            itemsOn.remove(item);
        }
        return true;
    }

    // ---- input record -----------------------------------------------------------------------

    synchronized void record(String kind, long... values) {
        inputs.add(new Input(kind, values));
        notifyAll();
    }

    synchronized void userInput() {
        lastInputTime = System.currentTimeMillis();
    }

    public synchronized long lastInputTime() {
        return lastInputTime;
    }

    /** Everything recorded so far, oldest first. */
    public synchronized List<Input> inputs() {
        return new ArrayList<>(inputs);
    }

    /** Recorded inputs of one kind ("key", "mouse", "special", "item", "monitor", ...). */
    public synchronized List<Input> inputs(String kind) {
        List<Input> r = new ArrayList<>();
        for (Input i : inputs) {
            if (i.kind.equals(kind)) {
                r.add(i);
            }
        }
        return r;
    }

    /** Waits until at least count inputs of the kind are recorded; returns them. */
    public synchronized List<Input> awaitInputs(String kind, int count, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        List<Input> r;
        while ((r = inputs(kind)).size() < count && System.currentTimeMillis() < end) {
            wait(Math.max(1, end - System.currentTimeMillis()));
        }
        return r;
    }

    public synchronized void clearInputs() {
        inputs.clear();
    }
}
