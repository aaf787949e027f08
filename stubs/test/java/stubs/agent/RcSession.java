package stubs.agent;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Stands in for the host agent's remote-control service: one connection of the protocol that
 * app.receiver.SenderConnection/ReceiverConnection, Sender and ScreenReceiver speak. It reads the
 * option block, answers in three-line records (ReceiverConnection.parseOptionsResponse), then
 * exchanges frames [int channel][int n] of packets [int type][int size incl. these 8 bytes]
 * (little-endian): it sends the screen of its Computer (SCREENINFO 101, MONITORINFO_EX 125,
 * SCREENINIT 102, SCREENDELTA 104), the on-the-fly items (127), heartbeats and the start of its
 * sound (PREFS 502 and STREAM_INIT 503 when asked for the preferences), and applies and
 * records the input packets it gets (keys 301, mouse 302, special actions 305, resolution 306,
 * WTS session 308, monitor 310/313, message-box reply 314, item toggle 315, idle sync 316...).
 */
final class RcSession {

    static final int CONTROL = 1;
    static final int RCTL = 0x5243544C;
    static final int CRSR = 0x43525352;
    static final int STRM = 0x5354524D;
    static final int CLIP = 0x434C4950;
    static final int SOUND = 0x42987612;
    /** Largest frame payload sent in one piece; longer packets continue in the next frame. */
    static final int MAX_FRAME = 65536 - 8;
    /**
     * Options of the client's list that this agent does not do (no video, cursor shapes; its sound
     * starts, but no audio data follows).
     */
    static final String[] NOT_SUPPORTED = {"STREAMING:VP8", "STREAMING:VP9", "STREAMING_OPT:RECTS",
            "LASERPOINTER", "DRAWMODE", "CURSORCACHE:32"};
    /** On-the-fly items: 2 blank screen, 3 key lock, 6 lock console when leaving. */
    static final int[] ITEMS = {2, 3, 6};
    static final String[] ITEM_TITLES = {"Blank screen", "Lock keyboard and mouse", "Lock console"};

    private final HostAgent agent;
    private Computer computer;
    private Screen screen;
    private final Socket socket;
    private final InputStream in;
    private final OutputStream out;
    private final Map<Integer, ByteArrayOutputStream> pending = new HashMap<>();
    final List<String> options = new ArrayList<>();
    String sessionKey;
    String sessionInfo;
    private boolean streaming;
    private volatile boolean paused;
    private ScheduledFuture<?> heartbeat;

    RcSession(HostAgent agent, Socket socket, InputStream in, OutputStream out) {
        this.agent = agent;
        this.socket = socket;
        this.in = in;
        this.out = out;
    }

    /** Runs after the line "REMCTRL" was read. */
    void run() throws IOException {
        List<String> lines = new ArrayList<>();
        String line;
        while ((line = HostAgent.readLine(in)) != null && !line.isEmpty()) {
            lines.add(line);
        }
        // session key, "0", session info, then OPTION: lines
        sessionKey = lines.size() > 0 ? lines.get(0) : "";
        sessionInfo = lines.size() > 2 ? lines.get(2) : "";
        for (String l : lines) {
            if (l.startsWith("OPTION:")) {
                options.add(l.substring(7));
            }
        }
        StringBuilder records = new StringBuilder();
        computer = agent.forSession(sessionKey);
        if (computer == null || !computer.isPoweredOn()) {
            records.append("FAIL\nThe session is not valid on this computer.\n\n");
            writeText(records.toString());
            return;
        }
        screen = computer.screen();
        records.append("CONNTYPE\nRW\n\n");
        for (String o : NOT_SUPPORTED) {
            if (options.contains(o)) {
                records.append("OPTIONNOTSUPPORTED\n").append(o).append("\n\n");
            }
        }
        for (String o : options) {
            if (o.startsWith("REQSCREEN:")) {
                String[] wh = o.split(":");
                screen.setResolution(Integer.parseInt(wh[1]), Integer.parseInt(wh[2]));
            }
        }
        records.append("OK\n\n\n");
        computer.record("connect");
        // Nothing binary follows until the client's first frame: the client reads the records
        // through an InputStreamReader, which reads ahead and would swallow it.
        writeText(records.toString());
        try {
            loop();
        } finally {
            if (heartbeat != null) {
                heartbeat.cancel(false);
            }
            agent.sessionEnded(this);
        }
    }

    private void loop() throws IOException {
        byte[] head = new byte[8];
        while (true) {
            try {
                readFully(head, 8);
            } catch (EOFException e) {
                return;
            }
            ByteBuffer h = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN);
            int channel = h.getInt(0);
            int n = h.getInt(4);
            if (n < 0) {
                return;
            }
            byte[] payload = new byte[n];
            readFully(payload, n);
            ByteArrayOutputStream buf = pending.computeIfAbsent(channel, c -> new ByteArrayOutputStream());
            buf.write(payload, 0, n);
            byte[] all = buf.toByteArray();
            int pos = 0;
            while (all.length - pos >= 8) {
                ByteBuffer p = ByteBuffer.wrap(all, pos, all.length - pos).slice().order(ByteOrder.LITTLE_ENDIAN);
                int size = p.getInt(4);
                if (size < 8) {
                    return;
                }
                if (size > all.length - pos) {
                    break;
                }
                if (!packetIn(channel, p.getInt(0), p)) {
                    return;
                }
                pos += size;
            }
            buf.reset();
            buf.write(all, pos, all.length - pos);
            if (!streaming) {
                // the first frame of the client: its record reader is done
                streaming = true;
                agent.sessionStarted(this);
                heartbeat = agent.scheduler.scheduleAtFixedRate(this::heartbeat, 10, 10, TimeUnit.SECONDS);
                sendScreen();
                for (int item : ITEMS) {
                    sendItem(item);
                }
            } else {
                sendChanges();
            }
        }
    }

    /**
     * Applies and records one packet of the client; false ends the session. p starts at the
     * packet's type, so a field Sender writes at frame offset n is at n - 8 here.
     */
    private boolean packetIn(int channel, int type, ByteBuffer p) throws IOException {
        if (channel == CONTROL) {
            if (type == 2) {
                computer.record("resume");
                if (paused) {
                    paused = false;
                    send(CONTROL, packet(3, 8).array());
                    sendScreen();
                }
            } else {
                computer.record("control", type);
            }
            return true;
        }
        if (channel == SOUND) {
            if (type == 520) {
                // mixer volume @76
                computer.record("sound", type, p.getInt(76));
            } else {
                // 513 format support, 501 get preferences, 511 stop, 512 bandwidth
                computer.record("sound", type);
            }
            if (type == 501) {
                sendSoundStart();
            }
            return true;
        }
        switch (type) {
            case 201:
                computer.record("pause");
                paused = true;
                break;
            case 301: {
                int down = p.getInt(8), vk = p.getInt(12), ch = p.getInt(16), flags = p.getInt(20);
                screen.key(down != 0, vk, ch);
                computer.userInput();
                // recorded after it took effect, so a reader sees both
                computer.record("key", down, vk, ch, flags);
                break;
            }
            case 302: {
                int x = p.getInt(8), y = p.getInt(12), action = p.getInt(16), key = p.getInt(20);
                screen.mouse(x, y, action, key);
                computer.userInput();
                computer.record("mouse", x, y, action, key);
                break;
            }
            case 305: {
                int action = p.getInt(8);
                if (action == 22) {
                    screen.toggleCapsLock();
                }
                computer.record("special", action);
                if (action == 20) {
                    // disconnect
                    return false;
                }
                if (action == 26 || action == 42 || action == 43) {
                    // new colour quality: the screen is sent again
                    sendScreen();
                }
                break;
            }
            case 306: {
                int w = p.getInt(12), hgt = p.getInt(16);
                boolean offered = screen.setResolution(w, hgt);
                computer.record("resolution", w, hgt);
                if (offered) {
                    sendScreen();
                }
                break;
            }
            case 308:
                computer.record("wtssession", p.getInt(8));
                break;
            case 310:
            case 313: {
                long id = type == 313 ? p.getLong(8) : p.getInt(8);
                boolean known = screen.selectMonitor(id);
                computer.record("monitor", id);
                if (known) {
                    sendScreen();
                }
                break;
            }
            case 314:
                computer.record("msgbox", p.getInt(8), p.getInt(12));
                break;
            case 315: {
                int item = p.getInt(8), on = p.getInt(12);
                boolean known = computer.setItem(item, on != 0);
                computer.record("item", item, on);
                if (known) {
                    sendItem(item);
                }
                break;
            }
            case 316:
                computer.record("sync");
                computer.userInput();
                break;
            case 317:
                computer.record("frameack", p.getInt(8), p.getInt(12));
                break;
            default:
                computer.record("packet", channel, type);
                break;
        }
        return true;
    }

    // ---- screen out -------------------------------------------------------------------------

    /** SCREENINFO, MONITORINFO_EX, SCREENINIT and the whole screen as one SCREENDELTA. */
    private void sendScreen() throws IOException {
        if (paused) {
            return;
        }
        ByteArrayOutputStream packets = new ByteArrayOutputStream();
        synchronized (screen) {
            Screen.Monitor m = screen.current();
            screen.takeDirty();
            // 101: width @8, height @12, words to skip @24, count @28, then {width, height} each
            ByteBuffer info = packet(101, 32 + 8 * m.resolutions.size());
            info.putInt(8, m.width).putInt(12, m.height).putInt(24, 0).putInt(28, m.resolutions.size());
            for (int i = 0; i < m.resolutions.size(); i++) {
                info.putInt(32 + 8 * i, m.resolutions.get(i)[0]).putInt(36 + 8 * i, m.resolutions.get(i)[1]);
            }
            packets.write(info.array());
            if (options.contains("MONITOREX")) {
                // 125: active id @8 (64 bit), count @16, from 24 per monitor: id (64 bit) and a
                // name of 128 UTF-16LE characters; with several monitors the list ends with the
                // all-monitors entry (id -1), which the client's monitor button skips and its
                // monitor count leaves out (RemoteController.switchMonitor, RemoteControlScreen)
                List<Screen.Monitor> all = screen.monitors();
                int n = all.size() > 1 ? all.size() + 1 : all.size();
                ByteBuffer mon = packet(125, 24 + 264 * n);
                mon.putLong(8, m.id).putInt(16, n);
                for (int i = 0; i < all.size(); i++) {
                    mon.putLong(24 + 264 * i, all.get(i).id);
                    putUtf16(mon, 24 + 264 * i + 8, all.get(i).name);
                }
                if (n > all.size()) {
                    mon.putLong(24 + 264 * all.size(), -1L);
                    putUtf16(mon, 24 + 264 * all.size() + 8, "All monitors");
                }
                packets.write(mon.array());
            }
            // 102: compressed size @8, uncompressed size @12, full init @16, LZF data @20
            byte[] lzf = lzfLiterals(screen.dibHeader());
            ByteBuffer init = packet(102, 20 + lzf.length);
            init.putInt(8, lzf.length).putInt(12, 40).putInt(16, 1);
            init.position(20);
            init.put(lzf);
            packets.write(init.array());
            packets.write(delta(0, 0, m.width, m.height));
        }
        send(RCTL, packets.toByteArray());
    }

    /** Sends what the model drew since the last update. */
    private void sendChanges() throws IOException {
        if (paused) {
            return;
        }
        byte[] d;
        synchronized (screen) {
            int[] r = screen.takeDirty();
            if (r == null) {
                return;
            }
            d = delta(r[0], r[1], r[2], r[3]);
        }
        send(RCTL, d);
    }

    /**
     * 104: data size @8, uncompressed size @12, rectangle x, y, w, h @16-28, mode @36 (0 = not
     * compressed), the rows from @40.
     */
    private byte[] delta(int x, int y, int w, int h) {
        byte[] data = screen.encodeDelta(x, y, w, h);
        ByteBuffer d = packet(104, 40 + data.length);
        d.putInt(8, data.length).putInt(12, data.length).putInt(16, x).putInt(20, y).putInt(24, w).putInt(28, h)
                .putInt(32, 0).putInt(36, 0);
        d.position(40);
        d.put(data);
        return d.array();
    }

    /** 127: item @8, state @12, can toggle @16, title from @20 in UTF-16LE. */
    void sendItem(int item) throws IOException {
        String title = "";
        for (int i = 0; i < ITEMS.length; i++) {
            if (ITEMS[i] == item) {
                title = ITEM_TITLES[i];
            }
        }
        ByteBuffer b = packet(127, 20 + 2 * title.length());
        b.putInt(8, item).putInt(12, computer.item(item) ? 1 : 0).putInt(16, 1);
        putUtf16(b, 20, title);
        send(RCTL, b.array());
    }

    /**
     * 502 PREFS: type 1 (this protocol) @8, the accepted format from @1640: channels, rate, format,
     * geometry @1652, bandwidth @1656; then 503 STREAM_INIT: channels @8, rate @12, format @16,
     * device @20. No audio data (504) follows.
     */
    private void sendSoundStart() throws IOException {
        ByteBuffer prefs = packet(502, 1664);
        prefs.putInt(8, 1).putInt(1640, 2).putInt(1644, 48000).putInt(1648, 1).putInt(1656, 64000);
        send(SOUND, prefs.array());
        ByteBuffer init = packet(503, 24);
        init.putInt(8, 2).putInt(12, 48000).putInt(16, 1);
        send(SOUND, init.array());
    }

    /** Control packet 5, every 10 s as the client sends its own. */
    private void heartbeat() {
        try {
            send(CONTROL, packet(5, 8).array());
        } catch (IOException e) {
            close();
        }
    }

    /** 128: seconds until the idle disconnect @8. */
    void sendIdleImminent(int seconds) throws IOException {
        ByteBuffer b = packet(128, 12);
        b.putInt(8, seconds);
        send(RCTL, b.array());
    }

    /**
     * 126 MSGBOX: id @8, text bytes @12, four (result code, label bytes) pairs @16; the text and
     * then the labels from @48 in UTF-16LE.
     */
    void sendMessageBox(int id, String text, int code, String label) throws IOException {
        ByteBuffer b = packet(126, 48 + 2 * text.length() + 2 * label.length());
        b.putInt(8, id).putInt(12, 2 * text.length()).putInt(16, code).putInt(20, 2 * label.length());
        putUtf16(b, 48, text);
        putUtf16(b, 48 + 2 * text.length(), label);
        send(RCTL, b.array());
    }

    /** 105: the session ended for idleness. */
    void sendIdleTimeout() throws IOException {
        send(RCTL, packet(105, 8).array());
    }

    /** Control packet 1: the host paused the session; the client answers with 2 (resume). */
    void sendPaused() throws IOException {
        paused = true;
        send(CONTROL, packet(1, 8).array());
    }

    // ---- wire -------------------------------------------------------------------------------

    static ByteBuffer packet(int type, int size) {
        ByteBuffer b = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(0, type).putInt(4, size);
        return b;
    }

    private static void putUtf16(ByteBuffer b, int offset, String s) {
        for (int i = 0; i < s.length(); i++) {
            b.putChar(offset + 2 * i, s.charAt(i));
        }
    }

    /** LZF (liblzf format, as MiscUtil.decompressRleFromBuffer reads) made of literal runs only. */
    static byte[] lzfLiterals(byte[] raw) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        for (int i = 0; i < raw.length; i += 32) {
            int n = Math.min(32, raw.length - i);
            o.write(n - 1);
            o.write(raw, i, n);
        }
        return o.toByteArray();
    }

    /** Writes packets of one channel as frames [channel][n]. */
    synchronized void send(int channel, byte[] packets) throws IOException {
        for (int pos = 0; pos < packets.length; pos += MAX_FRAME) {
            int n = Math.min(MAX_FRAME, packets.length - pos);
            ByteBuffer h = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
            h.putInt(channel).putInt(n);
            out.write(h.array());
            out.write(packets, pos, n);
        }
        out.flush();
    }

    private synchronized void writeText(String s) throws IOException {
        out.write(s.getBytes(StandardCharsets.US_ASCII));
        out.flush();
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

    void close() {
        try {
            socket.close();
        } catch (IOException e) {
            // already closed
        }
    }
}
