package com.mivilin.ignitionpro.android;

import android.os.Bundle;
import android.os.Looper;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.mivilin.ignition.android.model.FMFilesParams;
import com.mivilin.ignition.android.model.FMHostParams;
import com.mivilin.ignition.android.model.FMLocalParams;
import com.mivilin.ignition.android.model.LMIFile;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import app.controller.MainFlows;
import app.controller.SiteConnectionController;
import app.bga.FileManager;
import app.controller.MainController;
import app.dialog.FileListFragment;
import app.events.ConfigDialog;
import com.mivilin.ignition.android.ui.screen.MainActivityImpl;
import app.hosts.FileListModel;
import stubs.agent.Computer;
import stubs.agent.HostAgent;
import stubs.media.MediaStoreProvider;
import stubs.nativeif.AccountData;
import stubs.nativeif.ShadowIgnitionAPIEntry;
import stubs.webdav.OkHttpUrlConnection;
import stubs.webdav.WebDavServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The file-manager jobs: this device, a host over the agent, the Files cloud, transfers. */
@RunWith(RobolectricTestRunner.class)
public class FileJobsTest {

    /** Job 1: the local panel lists this device's folder, enters folders and goes back up. */
    @Test
    public void browseThisDevice() throws Exception {
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        FragmentActivity main = startMain();
        File downloads = new File(FileManager.getInstance().getDownloadPath());
        File docs = new File(downloads, "docs");
        assertTrue(docs.mkdirs());
        Files.write(new File(docs, "a.txt").toPath(), "hello".getBytes(StandardCharsets.UTF_8));

        FileListFragment panel = open(main, new FMLocalParams(null));
        FileListModel list = (FileListModel) panel.getListView().getAdapter();
        assertTrue(names(list).contains(downloads.getName()));
        click(panel, downloads.getName());
        waitFor(() -> names(list).equals(List.of("docs")));
        click(panel, "docs");
        waitFor(() -> names(list).equals(List.of("a.txt")));
        crumb(panel, downloads.getPath());
        waitFor(() -> names(list).equals(List.of("docs")));
    }

    /** Job 2: a host's files over the agent: its home folder, into a folder, back up. */
    @Test
    public void browseHostFiles() throws Exception {
        HostAgent agent = new HostAgent(new Computer("pc", "linux", "user", null, null)).start();
        try {
            FragmentActivity main = startMain();
            signIn();
            FileListFragment panel = open(main, hostParams(agent, 7));
            FileListModel list = (FileListModel) panel.getListView().getAdapter();
            assertEquals(List.of("home"), names(list));
            click(panel, "home");
            waitFor(() -> names(list).equals(List.of("user")));
            click(panel, "user");
            waitFor(() -> names(list).equals(List.of("Documents", "Pictures")));
            click(panel, "Documents");
            waitFor(() -> names(list).equals(List.of("readme.txt")));
            crumb(panel, "/home/user");
            waitFor(() -> names(list).equals(List.of("Documents", "Pictures")));
        } finally {
            agent.stop();
        }
    }

    /** Job 3: copy a file of this device to the Files cloud: select, Copy, switch panel, Paste here. */
    @Test
    public void copyDeviceFileToCloud() throws Exception {
        Path cloud = Files.createTempDirectory("cloud");
        Files.write(cloud.resolve("notes.txt"), "notes".getBytes(StandardCharsets.UTF_8));
        OkHttpUrlConnection.install();
        WebDavServer server = new WebDavServer(cloud, ShadowIgnitionAPIEntry::isFilesClient).start();
        System.setProperty("stubs.webdav.url", server.url());
        try {
            FragmentActivity main = startMain();
            signIn();
            FileListFragment local = panels(main).get(0);
            byte[] data = new byte[200_000];
            new java.util.Random(3).nextBytes(data);
            Files.write(new File(MainController.getIgnitionLib().fmGetPathOfPanel(local.getPanelId()), "big.bin").toPath(), data);
            FileListFragment files = open(main, filesParams());
            MainActivityImpl screen = MainController.getInstance().getCurrentScreenController();
            int filesPage = screen.getPagerAdapter().getCount() - 1;

            screen.showPage(0);
            local.onRefresh();
            waitFor(() -> names((FileListModel) local.getListView().getAdapter()).contains("big.bin"));
            select(local, "big.bin");
            local.runCommand(R.id.bottom_fm_copy);
            shadowOf(Looper.getMainLooper()).idle();
            screen.showPage(filesPage);
            shadowOf(Looper.getMainLooper()).idle();
            screen.onNavigationItemSelected(new RoboMenuItem(R.id.bottom_fm_pastehere));
            answer(main, null, 13); // "Copy or move them?": the Copy button (answer 13)

            Path copy = cloud.resolve("big.bin");
            waitFor(() -> copy.toFile().length() == data.length, () -> copy + " " + copy.toFile().length());
            assertTrue(java.util.Arrays.equals(data, Files.readAllBytes(copy)));
            assertTrue(new File(MainController.getIgnitionLib().fmGetPathOfPanel(local.getPanelId()), "big.bin").exists());
            waitFor(() -> names((FileListModel) files.getListView().getAdapter()).contains("big.bin"));
        } finally {
            System.clearProperty("stubs.webdav.url");
            server.stop();
        }
    }

    /** What FilesLoginTask does: registers a Files client; its answer becomes the panel's params. */
    static FMFilesParams filesParams() {
        HashMap<String, String> answer = new HashMap<>();
        long nc = MainController.getInstance().getConnectionController(false).getNativeController(false);
        assertEquals(0, MainController.getIgnitionLib().registerNewFilesClient(nc, answer));
        return new FMFilesParams(answer);
    }

    /** Long-presses the row with this name, which selects it. */
    static void select(FileListFragment panel, String name) {
        ListView view = panel.getListView();
        int pos = names((FileListModel) view.getAdapter()).indexOf(name);
        panel.onItemLongClick(view, view.getAdapter().getView(pos, null, view), pos, pos);
        waitFor(() -> ((FileListModel) view.getAdapter()).getSelectedCount() == 1);
    }

    /** Types the answer (if any) into the file manager's dialog and presses its OK/Yes button. */
    static void answer(FragmentActivity main, String text) {
        answer(main, text, android.R.id.button1);
    }

    /** The same, pressing the button with this id (inline buttons carry their answer as id). */
    static void answer(FragmentActivity main, String text, int button) {
        Supplier<ConfigDialog> shown = () -> {
            for (Fragment f : main.getSupportFragmentManager().getFragments()) {
                if (f instanceof ConfigDialog && ((ConfigDialog) f).getDialog() != null) {
                    return (ConfigDialog) f;
                }
            }
            return null;
        };
        waitFor(() -> shown.get() != null);
        View window = shown.get().getDialog().getWindow().getDecorView();
        if (text != null) {
            ((EditText) find(window, EditText.class)).setText(text);
        }
        window.findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static View find(View v, Class<?> type) {
        if (type.isInstance(v)) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Signs in to the account-service stand-in: host panels live only while signed in. */
    static void signIn() {
        MainController mc = MainController.getInstance();
        mc.initControllers();
        SiteConnectionController site = mc.getConnectionController(true);
        site.connectToApiServer();
        AccountData.Account account = AccountData.get();
        site.getCallbacks().setSiteUserName(account.email);
        site.getCallbacks().setSiteSessionId(ShadowIgnitionAPIEntry.issueWebSession(account.email, account.password));
        assertEquals(0, MainController.getIgnitionLib().doSiteLogin(site.getNativeController(false)));
    }

    /** The FM parameters host login hands over for a Linux host (HostLoginNativeCallbacks.addFMParam). */
    static FMHostParams hostParams(HostAgent agent, long hostId) {
        FMHostParams p = new FMHostParams(null, hostId, null);
        p.addFMParam("HostID", String.valueOf(hostId));
        p.addFMParam("machine", "pc");
        p.addFMParam("HostOS", "linux");
        p.addFMParam("HOST", agent.getHost());
        p.addFMParam("PORT", String.valueOf(agent.getPort()));
        p.addFMParam("SessionID", "0123456789abcdef");
        p.addFMParam("Feat", "GETDRIVELIST:5|FIFLAGS:59|PING|UNIXPERMISSIONS:1");
        p.addFMParam("compression", "6");
        p.addFMParam("adaptivecompression", "0");
        return p;
    }

    static ActivityController<MainActivityProxy> started;

    /** The app's singletons outlive a test: the main screen ends and the file manager is let go. */
    @After
    public void endMain() {
        if (started != null) {
            started.pause().stop().destroy();
            started = null;
        }
        FileManager.clearInstance();
    }

    /** The main screen as the launcher starts it. */
    static FragmentActivity startMain() {
        started = Robolectric.buildActivity(MainActivityProxy.class).setup().visible();
        FragmentActivity main = started.get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** Opens a file list page as the app does (MainFlows.openFiles) and waits for its first listing. */
    static FileListFragment open(FragmentActivity main, Parcelable params) {
        int before = panels(main).size();
        Bundle args = new Bundle();
        args.putString("selectedhost", "0");
        args.putParcelable("fm_params", params);
        MainFlows.Companion.openFiles(args);
        waitFor(() -> panels(main).size() > before && panels(main).get(before).getListView() != null);
        FileListFragment panel = panels(main).get(before);
        ListView view = panel.getListView();
        waitFor(() -> view.getAdapter().getCount() > 0);
        return panel;
    }

    static List<FileListFragment> panels(FragmentActivity main) {
        List<FileListFragment> panels = new ArrayList<>();
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof FileListFragment) {
                panels.add((FileListFragment) f);
            }
        }
        return panels;
    }

    /** Taps the row with this name, as the user does. */
    static void click(FileListFragment panel, String name) {
        ListView view = panel.getListView();
        int pos = names((FileListModel) view.getAdapter()).indexOf(name);
        assertTrue(name + " not listed", pos >= 0);
        view.performItemClick(view.getAdapter().getView(pos, null, view), pos, pos);
    }

    /** Taps the breadcrumb segment of this folder. */
    static void crumb(FileListFragment panel, String path) {
        waitFor(() -> panel.getBreadCrumb().findViewWithTag(path) != null, panel.getBreadCrumb()::getPath);
        panel.getBreadCrumb().findViewWithTag(path).performClick();
    }

    static List<String> names(FileListModel list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            LMIFile f = list.getItem(i);
            names.add(f == null ? null : f.getName());
        }
        return names;
    }

    static void waitFor(BooleanSupplier done) {
        waitFor(done, () -> "");
    }

    static void waitFor(BooleanSupplier done, Supplier<String> state) {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out " + state.get(), done.getAsBoolean());
    }
}
