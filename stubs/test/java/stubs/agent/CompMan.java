package stubs.agent;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the computer-management ("BGA") API of the host agent that the native nBGACall
 * reaches with the paths IgnitionLib.bgaCall builds ("/api/compman/<method>.json?k=v", or a path
 * given with a leading slash as is). It answers from the Computer model in the JSON shapes that
 * app.sort.BGAPresenter (PerformCallCoroutine) and app.bga.BgaInteractor parse: {"result": {...}}
 * for the API methods, {"Cpu": n, "Mem": n} for /perfview.json. Ending a process removes it,
 * service control changes the service (and its process), reboot and shutdown change the power
 * state. Status 0 is success; 7 = method not available, 1 = the action failed,
 * -1073741819 = the computer cannot be reached (switched off), as BGAPresenter tells them apart.
 */
final class CompMan {

    static final int OK = 0;
    static final int FAILED = 1;
    static final int NOT_AVAILABLE = 7;
    static final int UNREACHABLE = -1073741819;

    private final Computer c;

    CompMan(Computer computer) {
        this.c = computer;
    }

    /** Answers one call: the status, and the JSON text in out[0] when the status is 0. */
    int call(String path, String[] out) {
        String method = path;
        Map<String, String> q = new HashMap<>();
        int qm = path.indexOf('?');
        if (qm >= 0) {
            method = path.substring(0, qm);
            for (String kv : path.substring(qm + 1).split("&")) {
                int eq = kv.indexOf('=');
                if (eq > 0) {
                    q.put(URLDecoder.decode(kv.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        if (!c.isPoweredOn()) {
            return UNREACHABLE;
        }
        c.record("bga:" + method);
        String json;
        switch (method) {
            case "/api/compman/processes.json": {
                List<String> items = new ArrayList<>();
                for (Computer.Proc p : c.processes()) {
                    items.add(obj("id", p.id, "name", p.name, "desc", p.desc, "cpup", p.cpuPercent,
                            "memory", p.memoryBytes));
                }
                json = result(obj("processes", arr(items)));
                break;
            }
            case "/api/compman/process.json": {
                long pid;
                try {
                    pid = Long.parseLong(q.get("pid"));
                } catch (NumberFormatException e) {
                    return FAILED;
                }
                if (!c.kill(pid)) {
                    return FAILED;
                }
                json = result(obj("pid", pid));
                break;
            }
            case "/api/compman/services.json": {
                List<String> items = new ArrayList<>();
                for (Computer.Service s : c.services()) {
                    items.add(service(s));
                }
                json = result(obj("services", arr(items)));
                break;
            }
            case "/api/compman/svcinfo.json": {
                String ctrl = q.get("ctrl");
                if (ctrl != null && !c.controlService(q.get("svc"), ctrl)) {
                    return FAILED;
                }
                Computer.Service s = c.findService(String.valueOf(q.get("svc")));
                if (s == null) {
                    return FAILED;
                }
                json = result(service(s));
                break;
            }
            case "/api/compman/reboot.json":
                c.reboot();
                json = result(obj("type", q.getOrDefault("type", "normal")));
                break;
            case "/api/compman/shutdown.json":
                c.shutDown();
                json = result(obj());
                break;
            case "/perfview.json":
                json = obj("Cpu", c.cpuPercent(), "Mem", c.memoryPercent());
                break;
            case "/api/dashboard/sysinfo.json":
                json = result(obj(
                        "os_user", c.isWindows() ? c.name + "\\" + c.user : c.user,
                        "os", raw(obj("name", osName(), "ver", osVersion(), "build", osBuild(), "booted", c.bootTimeText())),
                        "cpu", raw(obj("name", "Intel(R) Core(TM) i5-8500 CPU @ 3.00GHz", "clock", "3000"))));
                break;
            case "/api/user/activity.json": {
                long minutes = (System.currentTimeMillis() - c.lastInputTime()) / 60000;
                String value;
                String unit;
                if (minutes < 60) {
                    value = String.valueOf(minutes);
                    unit = minutes == 1 ? "min" : "mins";
                } else if (minutes < 1440) {
                    value = String.valueOf(minutes / 60);
                    unit = minutes / 60 == 1 ? "hour" : "hours";
                } else {
                    value = String.valueOf(minutes / 1440);
                    unit = minutes / 1440 == 1 ? "day" : "days";
                }
                json = result(obj("lastInput", value, "userActiveMeasurement", unit));
                break;
            }
            case "/api/perfinfo/netadapters.json":
                json = result(obj("adapters", arr(List.of(
                        obj("name", "Ethernet", "ipaddr", c.ip),
                        obj("name", "Loopback", "ipaddr", "127.0.0.1")))));
                break;
            case "/api/perfinfo/drvinfo.json": {
                List<String> items = new ArrayList<>();
                for (Computer.Drive d : c.drives()) {
                    String mount = d.path.length() > 1 && d.path.endsWith("\\") ? d.path.substring(0, d.path.length() - 1) : d.path;
                    items.add(obj("name", d.label, "mounts", mount, "size", (d.totalBytes >> 30) + " GB",
                            "usedp", (int) (d.usedBytes() * 100 / d.totalBytes)));
                }
                json = result(obj("volumes", raw(obj("data", arr(items)))));
                break;
            }
            case "/api/perfinfo/apps.json": {
                List<String> items = new ArrayList<>();
                for (Computer.App a : c.apps()) {
                    items.add(obj("name", a.name, "version", a.version, "size", a.size, "date", a.date));
                }
                json = result(obj("applications", raw(obj("data", arr(items)))));
                break;
            }
            default:
                return NOT_AVAILABLE;
        }
        out[0] = json;
        return OK;
    }

    private String osName() {
        return c.isWindows() ? "Windows 10 Pro" : "mac".equals(c.os) ? "macOS Sonoma" : "Ubuntu 22.04 LTS";
    }

    private String osVersion() {
        return c.isWindows() ? "10.0" : "mac".equals(c.os) ? "14.2" : "5.15";
    }

    private String osBuild() {
        return c.isWindows() ? "19045" : "mac".equals(c.os) ? "23" : "0";
    }

    private static String service(Computer.Service s) {
        return obj("name", s.name, "display", s.display, "status", s.isRunning() ? "started" : "stopped",
                "start", s.start);
    }

    // ---- JSON -------------------------------------------------------------------------------

    private static String result(String o) {
        return obj("result", new Raw(o));
    }

    /** A piece of JSON that goes in as it is. */
    private static final class Raw {
        final String json;

        Raw(String json) {
            this.json = json;
        }
    }

    /** An object from key, value pairs; strings are quoted, numbers and Raw pieces go in as they are. */
    static String obj(Object... kv) {
        StringBuilder b = new StringBuilder("{");
        for (int i = 0; i < kv.length; i += 2) {
            if (i > 0) {
                b.append(',');
            }
            b.append(quote((String) kv[i])).append(':').append(value(kv[i + 1]));
        }
        return b.append('}').toString();
    }

    private static Raw arr(List<String> items) {
        return new Raw("[" + String.join(",", items) + "]");
    }

    private static Raw raw(String json) {
        return new Raw(json);
    }

    private static String value(Object v) {
        if (v instanceof Raw) {
            return ((Raw) v).json;
        }
        if (v instanceof Number) {
            return v.toString();
        }
        return quote((String) v);
    }

    private static String quote(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char ch : s.toCharArray()) {
            switch (ch) {
                case '"':
                    b.append("\\\"");
                    break;
                case '\\':
                    b.append("\\\\");
                    break;
                default:
                    if (ch < 0x20) {
                        b.append(String.format("\\u%04x", (int) ch));
                    } else {
                        b.append(ch);
                    }
            }
        }
        return b.append('"').toString();
    }
}
