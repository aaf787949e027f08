/*
 * Tests the file manager under Robolectric against real temporary folders: this device's folder, a
 * HostAgent serving a modelled computer, and a local WebDAV server for the cloud panel. Each test
 * starts the main screen with startMain() and usually signs in with signIn(). Panels are opened
 * either through MainFlows.openFiles, in open(), or through the host row's icon and host login.
 * The static helpers drive a panel the way a user does, through rows, breadcrumbs, menu items and
 * dialog buttons, and they wait through waitFor, which advances the main looper and real time
 * until a condition holds. BgaJobsTest reuses waitFor, and @After ends the main screen and
 * releases the FileManager singleton.
 */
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
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import app.controller.MainFlows;
import app.controller.SiteConnectionController;
import app.bga.FileManager;
import app.controller.MainController;
import app.dialog.FileListFragment;
import app.dialog.HostConnectFragment;
import app.dialog.HostLoginFragment;
import app.events.ConfigDialog;
import com.mivilin.ignition.android.ui.screen.HostLoginActivity;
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

    /** The local panel lists this device's folder, enters folders and goes back up. */
    @Test
    public void browseThisDevice() throws Exception {
        // Registers MediaStoreProvider for the MediaStore authority before the main screen starts,
        // so the local panel's media queries have a provider.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        FragmentActivity main = startMain();
        File downloads = new File(FileManager.getInstance().getDownloadPath());
        File docs = new File(downloads, "docs");
        // mkdirs returning true also proves that docs did not exist before.
        assertTrue(docs.mkdirs());
        Files.write(new File(docs, "a.txt").toPath(), "hello".getBytes(StandardCharsets.UTF_8));

        FileListFragment panel = open(main, new FMLocalParams(null));
        FileListModel list = (FileListModel) panel.getListView().getAdapter();
        // The first listing includes the downloads folder itself, which is then entered by name.
        assertTrue(names(list).contains(downloads.getName()));
        click(panel, downloads.getName());
        waitFor(() -> names(list).equals(List.of("docs")));
        click(panel, "docs");
        waitFor(() -> names(list).equals(List.of("a.txt")));
        // Goes back through the breadcrumb segment tagged with the downloads path.
        crumb(panel, downloads.getPath());
        waitFor(() -> names(list).equals(List.of("docs")));
    }

    /**
     * Jobs 2 and 6 on a Windows host with drives C: and D:, the user's way: the host row's files
     * icon, host login, the panel; C:\ is listed with its hidden and its system file (Settings'
     * defaults), on the page the app shows while the host still answers the first listing;
     * the drive list, D: entered and back up to the drives.
     */
    @Test
    public void windowsHostDrivesAndHiddenFiles() throws Exception {
        Path d = Files.createTempDirectory("drive-d");
        Files.createDirectories(d.resolve("Backup"));
        // The latch holds the host's folder listings until it is counted down, so the test can
        // check which page shows while the first listing is still pending.
        java.util.concurrent.CountDownLatch slowHost = new java.util.concurrent.CountDownLatch(1);
        // Adds a second drive, D:, backed by a temporary folder; 512L << 30 is 512 GiB.
        Computer pc = new Computer("ANNA-DESKTOP", "windows", "anna", null, null).addDrive("D:\\", "Data", 3, d, 512L << 30)
                .holdListings(slowHost);
        // The first drive, listed later as C:, gets a dot-file and a file the model marks as a
        // system file.
        Files.write(pc.drives().get(0).folder.resolve(".hidden"), new byte[1]);
        pc.markSystem(Files.write(pc.drives().get(0).folder.resolve("pagefile.sys"), new byte[1]));
        HostAgent agent = new HostAgent(pc).start();
        // Installed for host login and removed in finally, even when an assertion fails.
        stubs.keystore.AndroidKeyStore.install();
        try {
            FragmentActivity main = startMain();
            // Signs in through the login form, whereas the other tests call signIn().
            waitFor(() -> main.findViewById(R.id.btnLogIn) != null);
            ((EditText) main.findViewById(R.id.etUsername)).setText(AccountData.get().email);
            ((EditText) main.findViewById(R.id.etPassword)).setText(AccountData.get().password);
            main.findViewById(R.id.btnLogIn).performClick();
            waitFor(() -> HostDetailsJobsTest.find(main.getWindow().getDecorView(), "Anna's desktop") != null);
            View row = HostDetailsJobsTest.find(main.getWindow().getDecorView(), "Anna's desktop");
            while (row.findViewById(R.id.icon_filemanage) == null) {
                row = (View) row.getParent();
            }
            // The panel count before the tap lets listed() pick the new panel at index before.
            int before = panels(main).size();
            row.findViewById(R.id.icon_filemanage).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // The files icon starts host login for a result; the same intent is later used to
            // deliver that result back.
            org.robolectric.shadows.ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
            ActivityController<HostLoginActivity> login = Robolectric.buildActivity(HostLoginActivity.class, asked.intent).setup().visible();
            HostJobsTest.enter(HostJobsTest.waitForFragment(login.get(), HostLoginFragment.class), "anna", AccountData.host(70011).password);
            waitFor(login.get()::isFinishing);
            shadowOf(main).receiveResult(asked.intent, shadowOf(login.get()).getResultCode(), shadowOf(login.get()).getResultIntent());
            login.pause().stop().destroy();
            // the app shows the new page while the host is still answering its first listing
            waitFor(() -> panels(main).size() > before && pc.inputs("fm").stream().anyMatch(i -> i.values[0] == 24));
            MainActivityImpl screen = MainController.getInstance().getCurrentScreenController();
            shadowOf(Looper.getMainLooper()).idle();
            // The new panel's page is already the current page while its listing is still held.
            assertEquals(page(screen, panels(main).get(before)), screen.getCurrentPageIndex());
            slowHost.countDown();
            FileListFragment host = listed(main, before);
            FileListModel list = (FileListModel) host.getListView().getAdapter();
            // Hidden and system files are listed because the Settings defaults show them.
            waitFor(() -> names(list).containsAll(List.of("Users", ".hidden", "pagefile.sys")), () -> names(list).toString());

            // The root segment leads to the drive list: two rows, each labelled with a volume name
            // and a drive letter.
            crumb(host, null);
            waitFor(() -> names(list).size() == 2 && names(list).get(1).startsWith("Data (D:)"), () -> names(list).toString());
            assertTrue(names(list).get(0).startsWith("System (C:)"));
            click(host, names(list).get(1));
            waitFor(() -> names(list).equals(List.of("Backup")), () -> names(list).toString());
            crumb(host, null);
            waitFor(() -> names(list).size() == 2 && names(list).get(1).startsWith("Data (D:)"), () -> names(list).toString());
        } finally {
            // Released again on every exit, so no listing stays held when the agent stops.
            slowHost.countDown();
            stubs.keystore.AndroidKeyStore.uninstall();
            agent.stop();
        }
    }

    /** New folder, rename and delete on a host panel and on this device's panel. */
    @Test
    public void hostFolderNewRenameDelete() throws Exception {
        HostAgent agent = new HostAgent(new Computer("pc", "linux", "user", null, null)).start();
        try {
            FragmentActivity main = startMain();
            signIn();
            // Each test passes its own machine name to hostParams, so none of them starts in a
            // folder another test left.
            FileListFragment panel = open(main, hostParams(agent, 8, "laptop"));
            FileListModel list = (FileListModel) panel.getListView().getAdapter();
            click(panel, "home");
            waitFor(() -> names(list).equals(List.of("user")));
            click(panel, "user");
            waitFor(() -> names(list).equals(List.of("Documents", "Pictures")));
            // The helper gets the folder on disk behind home/user, so it checks the host's real
            // files.
            newRenameDelete(main, panel, agent.computer(8).drives().get(0).folder.resolve("home/user"));
            // a new folder named like a leading part of the folder's own path is made inside it
            panel.onOptionsItemSelected(new RoboMenuItem(R.id.filelist_menuitem_newfolder));
            answer(main, "home");
            waitFor(() -> names(list).contains("home"));
            // The new folder is created at home/user/home, not at the existing top-level home.
            assertTrue(Files.isDirectory(agent.computer(8).drives().get(0).folder.resolve("home/user/home")));

            // Panel 0 is this device's panel; the same checks run against its folder on disk.
            FileListFragment local = panels(main).get(0);
            newRenameDelete(main, local, folder(local).toPath());
        } finally {
            agent.stop();
        }
    }

    /** Menu New folder "Music", rename it to "Songs", delete it; the panel shows folder dir. */
    static void newRenameDelete(FragmentActivity main, FileListFragment panel, Path dir) throws Exception {
        FileListModel list = (FileListModel) panel.getListView().getAdapter();
        // The starting names are kept so the final wait proves the list is back to exactly them
        // after the delete.
        List<String> before = names(list);
        panel.onOptionsItemSelected(new RoboMenuItem(R.id.filelist_menuitem_newfolder));
        answer(main, "Music");
        waitFor(() -> names(list).contains("Music"));
        assertTrue(Files.isDirectory(dir.resolve("Music")));
        select(panel, "Music");
        // runCommand acts on the selected row; rename opens a dialog that answer() fills in.
        panel.runCommand(R.id.btn_fileop_rename);
        answer(main, "Songs");
        waitFor(() -> names(list).contains("Songs") && !names(list).contains("Music"));
        assertTrue(Files.isDirectory(dir.resolve("Songs")));
        select(panel, "Songs");
        Thread.sleep(400); // runCommand drops a command within 350 ms of the last one
        panel.runCommand(R.id.btn_fileop_delete);
        // The delete dialog only asks for confirmation, so no text is typed.
        answer(main, null);
        waitFor(() -> names(list).equals(before));
        assertFalse(Files.exists(dir.resolve("Songs")));
    }

    /** A folder from the host to this device, a file from this device to the host. */
    @Test
    public void copyBetweenHostAndDevice() throws Exception {
        HostAgent agent = new HostAgent(new Computer("pc", "linux", "user", null, null)).start();
        try {
            FragmentActivity main = startMain();
            signIn();
            FileListFragment local = panels(main).get(0);
            File localDir = folder(local);
            Path hostHome = agent.computer(7).drives().get(0).folder.resolve("home/user");
            // The fixed seeds 5 and 6 give two different payloads that repeat on every run, of
            // 200000 and 130000 bytes.
            byte[] down = new byte[200_000];
            byte[] up = new byte[130_000];
            new java.util.Random(5).nextBytes(down);
            new java.util.Random(6).nextBytes(up);
            Files.write(hostHome.resolve("Documents/big.bin"), down);
            Files.write(new File(localDir, "up.bin").toPath(), up);
            FileListFragment host = open(main, hostParams(agent, 7, "desk"));
            FileListModel hostList = (FileListModel) host.getListView().getAdapter();
            click(host, "home");
            waitFor(() -> names(hostList).contains("user"));
            click(host, "user");
            waitFor(() -> names(hostList).contains("Documents"));
            MainActivityImpl screen = MainController.getInstance().getCurrentScreenController();
            int hostPage = page(screen, host);

            copy(main, screen, host, "Documents", 0);
            File copy = new File(localDir, "Documents/big.bin");
            File readme = new File(localDir, "Documents/readme.txt");
            // Copying the folder also brings readme.txt, which the agent's model already keeps in
            // Documents.
            waitFor(() -> copy.length() == down.length && readme.exists(), () -> copy + " " + copy.length());
            assertTrue(java.util.Arrays.equals(down, Files.readAllBytes(copy.toPath())));

            // The local panel is refreshed by hand so that it lists up.bin, which was written
            // outside the app.
            local.onRefresh();
            waitFor(() -> names((FileListModel) local.getListView().getAdapter()).contains("up.bin"));
            Thread.sleep(400); // runCommand drops a command within 350 ms of the last one
            // This copy pastes onto the host panel's page, whose index was taken before the first
            // copy.
            copy(main, screen, local, "up.bin", hostPage);
            Path upCopy = hostHome.resolve("up.bin");
            waitFor(() -> upCopy.toFile().length() == up.length, () -> upCopy + " " + upCopy.toFile().length());
            assertTrue(java.util.Arrays.equals(up, Files.readAllBytes(upCopy)));
        } finally {
            agent.stop();
        }
    }

    /** Selects the item, Copy, shows the page of the other panel, Paste here, answers Copy. */
    static void copy(FragmentActivity main, MainActivityImpl screen, FileListFragment panel, String name, int toPage) {
        // Copy only marks the selection; the paste comes from the target page's bottom navigation,
        // so the pager must show that page first. Callers pass 0 for this device's panel.
        select(panel, name);
        panel.runCommand(R.id.bottom_fm_copy);
        shadowOf(Looper.getMainLooper()).idle();
        screen.showPage(toPage);
        shadowOf(Looper.getMainLooper()).idle();
        screen.onNavigationItemSelected(new RoboMenuItem(R.id.bottom_fm_pastehere));
        answer(main, null, 13); // "Copy or move them?": the Copy button (answer 13)
    }

    /** Sort a host folder by name, size, date and extension; hide its hidden and system files. */
    @Test
    public void sortAndHiddenFiles() throws Exception {
        HostAgent agent = new HostAgent(new Computer("pc", "linux", "user", null, null)).start();
        try {
            Path home = agent.computer(7).drives().get(0).folder.resolve("home/user");
            long now = System.currentTimeMillis();
            String[][] files = {{"a.zip", "300", "3"}, {"b.doc", "5", "1"}, {"c.bin", "100", "2"}}; // name, size, hours old
            for (String[] f : files) {
                Path p = Files.write(home.resolve("Documents").resolve(f[0]), new byte[Integer.parseInt(f[1])]);
                // The files are dated 3, 1 and 2 hours back, so readme.txt, b.doc, c.bin, a.zip is
                // the newest-first order checked below.
                Files.setLastModifiedTime(p, java.nio.file.attribute.FileTime.fromMillis(now - Integer.parseInt(f[2]) * 3600_000L));
            }
            Files.write(home.resolve(".profile"), new byte[1]);
            // swapfile is marked as a system file in the agent's model, while .profile is hidden
            // by its leading dot.
            agent.computer(7).markSystem(Files.write(home.resolve("swapfile"), new byte[1]));
            FragmentActivity main = startMain();
            signIn();
            FileListFragment host = open(main, hostParams(agent, 7, "mini"));
            FileListModel list = (FileListModel) host.getListView().getAdapter();
            MainActivityImpl screen = MainController.getInstance().getCurrentScreenController();
            int hostPage = page(screen, host);
            click(host, "home");
            waitFor(() -> names(list).contains("user"));
            click(host, "user");
            waitFor(() -> names(list).contains("Documents"));
            showAgain(screen, hostPage); // the page applies the settings (hidden and system files on) when it takes the focus
            waitFor(() -> names(list).containsAll(List.of(".profile", "swapfile")), () -> names(list).toString());
            // both off in Settings; the page applies them when shown again
            MainController.getInstance().setPreference("shouldShowHiddenFiles", false);
            MainController.getInstance().setPreference("shouldShowSystemFiles", false);
            showAgain(screen, hostPage);
            // With both settings off, home/user shows only its two folders.
            waitFor(() -> names(list).equals(List.of("Documents", "Pictures")), () -> names(list).toString());

            click(host, "Documents");
            // Documents holds the three files written above plus readme.txt.
            waitFor(() -> names(list).size() == 4);
            sort(host, 0);
            waitFor(() -> names(list).equals(List.of("a.zip", "b.doc", "c.bin", "readme.txt")), () -> names(list).toString());
            sort(host, 1); // size, largest first
            // Largest first: a.zip (300 B) and c.bin (100 B) come before readme.txt, and b.doc (5
            // B) comes last.
            waitFor(() -> names(list).equals(List.of("a.zip", "c.bin", "readme.txt", "b.doc")), () -> names(list).toString());
            sort(host, 2); // date, newest first
            waitFor(() -> names(list).equals(List.of("readme.txt", "b.doc", "c.bin", "a.zip")), () -> names(list).toString());
            sort(host, 3);
            // Option 3 sorts by extension: bin, doc, txt, zip.
            waitFor(() -> names(list).equals(List.of("c.bin", "b.doc", "readme.txt", "a.zip")), () -> names(list).toString());
        } finally {
            agent.stop();
        }
    }

    /** Leaves this page for the first one and comes back, so the page takes the focus again. */
    static void showAgain(MainActivityImpl screen, int page) {
        screen.showPage(0);
        shadowOf(Looper.getMainLooper()).idle();
        screen.showPage(page);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Menu Sort, then the row of this option in the bottom sheet. */
    static void sort(FileListFragment panel, int option) {
        panel.onOptionsItemSelected(new RoboMenuItem(R.id.filelist_menuitem_sorting));
        android.app.Dialog sheet = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // Options 0 to 3 map to these rows; any other value throws ArrayIndexOutOfBoundsException.
        int[] rows = {R.id.sortOption0, R.id.sortOption1, R.id.sortOption2, R.id.sortOption3};
        sheet.findViewById(rows[option]).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The transfers screen from the options menu while a download runs: progress, cancel. */
    @Test
    public void transfersScreen() throws Exception {
        // The gate holds the agent's download until it is released, so the transfer is still
        // running while the screen is checked.
        java.util.concurrent.CountDownLatch gate = new java.util.concurrent.CountDownLatch(1);
        Computer pc = new Computer("pc", "linux", "user", null, null).holdDownloads(gate);
        HostAgent agent = new HostAgent(pc).start();
        try {
            Path home = pc.drives().get(0).folder.resolve("home/user");
            Files.write(home.resolve("big.bin"), new byte[200_000]);
            FragmentActivity main = startMain();
            signIn();
            FileListFragment local = panels(main).get(0);
            File localDir = folder(local);
            FileListFragment host = open(main, hostParams(agent, 7, "tower"));
            FileListModel list = (FileListModel) host.getListView().getAdapter();
            click(host, "home");
            waitFor(() -> names(list).contains("user"));
            click(host, "user");
            waitFor(() -> names(list).contains("big.bin"));
            MainActivityImpl screen = MainController.getInstance().getCurrentScreenController();
            copy(main, screen, host, "big.bin", 0);
            // Exactly one transfer must exist before the menu is used.
            waitFor(() -> FileManager.getInstance().getTransferCount() == 1);

            // The menu is rebuilt after the transfer starts; clickMenuItem returns false when the
            // item is missing, which fails the assertion.
            main.invalidateOptionsMenu();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(shadowOf(main).clickMenuItem(R.id.menuitem_file_transfers));
            android.content.Intent next = shadowOf(main).getNextStartedActivity();
            // Other intents the main screen started are read and skipped until the transfers
            // screen's intent comes up.
            while (!next.getComponent().getClassName().endsWith("TransfersActivity")) {
                next = shadowOf(main).getNextStartedActivity();
            }
            ActivityController<com.mivilin.ignition.android.ui.screen.TransfersActivity> transfers =
                    Robolectric.buildActivity(com.mivilin.ignition.android.ui.screen.TransfersActivity.class, next).setup().visible();
            ListView rows = transfers.get().findViewById(R.id.fileTransfersListView);
            // Waits for a single row whose progress bar is at 30 or more before cancelling.
            waitFor(() -> rows.getChildCount() == 1
                    && ((android.widget.ProgressBar) rows.getChildAt(0).findViewById(R.id.transferProgress)).getProgress() >= 30);
            // The close button cancels the transfer, and the gate opens afterwards so the agent's
            // held download can end.
            rows.getChildAt(0).findViewById(R.id.closeButton).performClick();
            gate.countDown();
            // The count drops to 0, and the transfers screen finishes once it has no rows left.
            waitFor(() -> FileManager.getInstance().getTransferCount() == 0);
            waitFor(() -> transfers.get().isFinishing());
            assertFalse(new File(localDir, "big.bin").length() == 200_000);
            transfers.pause().stop().destroy();
        } finally {
            gate.countDown();
            agent.stop();
        }
    }

    /** The first file page shown starts the file-manager onboarding page; later ones don't. */
    @Test
    public void onboardingOnFirstVisit() throws Exception {
        FragmentActivity main = startMain();
        signIn();
        MainController.getInstance().setPreference("FirstTimeOnboardingFMShown", false); // as installed (earlier tests saw it)
        open(main, new FMLocalParams(null));
        android.content.Intent tour = shadowOf(main).getNextStartedActivity();
        while (!tour.getComponent().getClassName().endsWith("OnBoardingActivity")) {
            tour = shadowOf(main).getNextStartedActivity();
        }
        assertEquals(1, tour.getIntExtra("TYPE", 0));
        com.mivilin.ignition.android.ui.screen.OnBoardingActivity page =
                Robolectric.buildActivity(com.mivilin.ignition.android.ui.screen.OnBoardingActivity.class, tour).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        androidx.viewpager.widget.ViewPager pager = page.findViewById(R.id.onBoardingPager);
        // The tour's pager opens on item 1, and the fragment there must be the file-list
        // onboarding page, already resumed.
        assertEquals(1, pager.getCurrentItem());
        Fragment shown = ((androidx.fragment.app.FragmentPagerAdapter) pager.getAdapter()).instantiateItem(pager, 1) instanceof Fragment
                ? (Fragment) pager.getAdapter().instantiateItem(pager, 1) : null;
        assertTrue(shown instanceof app.dialog.OnboardingFileListFragment && shown.isResumed());

        // A second open must start no onboarding screen; the loop reads every queued intent.
        open(main, new FMLocalParams(null));
        for (android.content.Intent i; (i = shadowOf(main).getNextStartedActivity()) != null; ) {
            assertFalse(i.getComponent() != null && i.getComponent().getClassName().endsWith("OnBoardingActivity"));
        }
    }

    /** The Files tab opens the Files cloud; a download, an upload and a delete there. */
    @Test
    public void filesCloudFromFilesTab() throws Exception {
        Path cloud = Files.createTempDirectory("cloud");
        Files.write(cloud.resolve("notes.txt"), "notes".getBytes(StandardCharsets.UTF_8));
        OkHttpUrlConnection.install();
        WebDavServer server = null;
        for (int port = 44300; server == null; port++) { // a free port starting with 443, which the listing keeps in the hrefs
            try {
                server = new WebDavServer(cloud, ShadowIgnitionAPIEntry::isFilesClient).start(port);
            } catch (java.net.BindException e) {
                // A port that is taken moves the loop on to the next; a failed bind at 44399 or
                // above fails the test, so the scan is bounded.
                assertTrue("no free port 443xx", port < 44399);
            }
        }
        // The server's URL is published as a system property and cleared in finally.
        System.setProperty("stubs.webdav.url", server.url());
        try {
            FragmentActivity main = startMain();
            signIn();
            FileListFragment local = panels(main).get(0);
            File localDir = folder(local);
            byte[] up = new byte[200_000];
            new java.util.Random(3).nextBytes(up);
            Files.write(new File(localDir, "up.bin").toPath(), up);
            int before = panels(main).size();
            // The Files tab adds a page whose fragment is a HostConnectFragment; pageOf finds its
            // index.
            main.findViewById(R.id.bottom_nav_files).performClick();
            MainActivityImpl screen = MainController.getInstance().getCurrentScreenController();
            int[] filesPage = {-1};
            waitFor(() -> (filesPage[0] = pageOf(screen, HostConnectFragment.class)) >= 0);
            screen.showPage(filesPage[0]); // the user turns to the Files page, which logs in to Files
            // listed() picks the panel added after the earlier ones, which is the cloud panel.
            FileListFragment files = listed(main, before);
            assertTrue(files.isFilesPanel());
            assertEquals(List.of("notes.txt"), names((FileListModel) files.getListView().getAdapter()));

            copy(main, screen, files, "notes.txt", 0);
            File down = new File(localDir, "notes.txt");
            // notes.txt holds 5 bytes, so a length of 5 means the download is complete.
            waitFor(() -> down.length() == 5);
            local.onRefresh();
            waitFor(() -> names((FileListModel) local.getListView().getAdapter()).contains("up.bin"));
            copy(main, screen, local, "up.bin", filesPage[0]);
            waitFor(() -> names((FileListModel) files.getListView().getAdapter()).contains("up.bin"));
            assertTrue(java.util.Arrays.equals(up, Files.readAllBytes(cloud.resolve("up.bin"))));
            select(files, "notes.txt");
            files.runCommand(R.id.btn_fileop_delete);
            answer(main, null);
            waitFor(() -> !names((FileListModel) files.getListView().getAdapter()).contains("notes.txt"));
            assertFalse(Files.exists(cloud.resolve("notes.txt")));
        } finally {
            System.clearProperty("stubs.webdav.url");
            // server is set here, because the loop above only ends with a started server.
            server.stop();
        }
    }

    /** The page of the pager whose fragment is of this class, or -1. */
    static int pageOf(MainActivityImpl screen, Class<?> type) {
        for (int i = 0; i < screen.getPageCount(); i++) {
            if (type.isInstance(screen.getPagerAdapter().getFragment(i, false))) {
                return i;
            }
        }
        return -1;
    }

    /** The page of the pager that holds this panel. */
    static int page(MainActivityImpl screen, FileListFragment panel) {
        return screen.getPagerAdapter().getPositionOfFragment2(panel);
    }

    /** Waits for the app to start an activity with this action (others it starts are passed over). */
    static android.content.Intent started(FragmentActivity main, String action) {
        android.content.Intent[] found = new android.content.Intent[1];
        waitFor(() -> {
            // Reads started intents until one matches; any that don't match are consumed and not
            // returned.
            for (android.content.Intent i; found[0] == null && (i = shadowOf(main).getNextStartedActivity()) != null; ) {
                found[0] = action.equals(i.getAction()) ? i : null;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Long-presses the row with this name, which selects it. */
    static void select(FileListFragment panel, String name) {
        // Waits for the panel's progress dialogs to end first, because requests made while its
        // source works are dropped.
        idle(panel);
        ListView view = panel.getListView();
        int pos = names((FileListModel) view.getAdapter()).indexOf(name);
        // The row view is built through the adapter because the handler needs one; both position
        // and id are passed as pos.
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
                // A ConfigDialog fragment counts only once its dialog exists.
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

    /**
     * Depth-first search for the first view of this class, including v itself; returns null when
     * there is none.
     */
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
        // The site callbacks get the account email and a web session that the native shadow issues
        // for the account's credentials; doSiteLogin must then return 0.
        site.getCallbacks().setSiteSessionId(ShadowIgnitionAPIEntry.issueWebSession(account.email, account.password));
        assertEquals(0, MainController.getIgnitionLib().doSiteLogin(site.getNativeController(false)));
        mc.setPreference("AccountEmail", account.email); // as LoginFragment does once the site login succeeds
    }

    /** The FM parameters host login hands over for a Linux host (HostLoginNativeCallbacks.addFMParam). */
    static FMHostParams hostParams(HostAgent agent, long hostId) {
        return hostParams(agent, hostId, "pc");
    }

    /** The same for a machine of this name: the panel starts in the folder last left on that machine. */
    static FMHostParams hostParams(HostAgent agent, long hostId, String machine) {
        FMHostParams p = new FMHostParams(null, hostId, null);
        p.addFMParam("HostID", String.valueOf(hostId));
        p.addFMParam("machine", machine);
        p.addFMParam("HostOS", "linux");
        // HOST and PORT point at the running agent; the session id, feature list and compression
        // values are fixed strings.
        p.addFMParam("HOST", agent.getHost());
        p.addFMParam("PORT", String.valueOf(agent.getPort()));
        p.addFMParam("SessionID", "0123456789abcdef");
        p.addFMParam("Feat", "GETDRIVELIST:5|FIFLAGS:59|PING|UNIXPERMISSIONS:1");
        p.addFMParam("compression", "6");
        p.addFMParam("adaptivecompression", "0");
        return p;
    }

    /**
     * The main screen's controller from startMain(); it is static so the static helpers can set
     * it, and it is cleared after each test.
     */
    static ActivityController<MainActivityProxy> started;

    /** The app's singletons outlive a test: the main screen ends and the file manager is let go. */
    @After
    public void endMain() {
        // Null when the test never called startMain().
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
        // Drains posted work so the main screen's first content exists when this returns.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** Opens a file list page as the app does (MainFlows.openFiles) and waits for its first listing. */
    static FileListFragment open(FragmentActivity main, Parcelable params) {
        int before = panels(main).size();
        Bundle args = new Bundle();
        args.putString("selectedhost", "0");
        // The parameters travel in the bundle under fm_params, together with selectedhost "0".
        args.putParcelable("fm_params", params);
        MainFlows.Companion.openFiles(args);
        return listed(main, before);
    }

    /** Waits for the file page after the first before ones and for its first listing. */
    static FileListFragment listed(FragmentActivity main, int before) {
        // The new panel must exist and have its list view before its listing is awaited.
        waitFor(() -> panels(main).size() > before && panels(main).get(before).getListView() != null);
        FileListFragment panel = panels(main).get(before);
        ListView view = panel.getListView();
        // On timeout, the message gives the native file count and path for this panel's id.
        waitFor(() -> view.getAdapter().getCount() > 0, () -> "no listing; the source has "
                + MainController.getIgnitionLib().fmGetFileCount(panel.getPanelId()) + " at " + MainController.getIgnitionLib().fmGetPathOfPanel(panel.getPanelId()));
        return panel;
    }

    /** The panel's folder, once its first listing set it. */
    static File folder(FileListFragment panel) {
        // The path is empty until the first listing sets it.
        waitFor(() -> !MainController.getIgnitionLib().fmGetPathOfPanel(panel.getPanelId()).isEmpty());
        return new File(MainController.getIgnitionLib().fmGetPathOfPanel(panel.getPanelId()));
    }

    /**
     * Collects the FileListFragment instances in the fragment manager's order; the tests rely on
     * this device's panel coming first.
     */
    static List<FileListFragment> panels(FragmentActivity main) {
        List<FileListFragment> panels = new ArrayList<>();
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof FileListFragment) {
                panels.add((FileListFragment) f);
            }
        }
        return panels;
    }

    /** Waits until the panel shows no progress: the app drops the user's requests while its source works. */
    static void idle(FileListFragment panel) {
        // Progress dialogs are tagged "DialogFragmentProgress_", then the panel's tag, then "_";
        // String.valueOf turns a null tag into "null" instead of throwing.
        waitFor(() -> panel.getParentFragmentManager().getFragments().stream()
                .noneMatch(f -> String.valueOf(f.getTag()).startsWith("DialogFragmentProgress_" + panel.getTag() + "_")));
    }

    /** Taps the row with this name, as the user does. */
    static void click(FileListFragment panel, String name) {
        idle(panel);
        ListView view = panel.getListView();
        int pos = names((FileListModel) view.getAdapter()).indexOf(name);
        // When the row is absent, the failure message lists the names that are there.
        assertTrue(name + " not listed in " + names((FileListModel) view.getAdapter()), pos >= 0);
        view.performItemClick(view.getAdapter().getView(pos, null, view), pos, pos);
    }

    /** Taps the breadcrumb segment of this folder (null: the root segment, a host's drive list). */
    static void crumb(FileListFragment panel, String path) {
        idle(panel);
        if (path == null) {
            ((ViewGroup) panel.getBreadCrumb().getChildAt(0)).getChildAt(0).performClick();
            return;
        }
        // Segments are tagged with their path; on timeout the breadcrumb's current path is
        // reported.
        waitFor(() -> panel.getBreadCrumb().findViewWithTag(path) != null, panel.getBreadCrumb()::getPath);
        panel.getBreadCrumb().findViewWithTag(path).performClick();
    }

    static List<String> names(FileListModel list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            LMIFile f = list.getItem(i);
            // Empty adapter slots appear as null names, so each index still matches its list
            // position.
            names.add(f == null ? null : f.getName());
        }
        return names;
    }

    static void waitFor(BooleanSupplier done) {
        waitFor(done, () -> "");
    }

    static void waitFor(BooleanSupplier done, Supplier<String> state) {
        // Each round moves the looper 50 ms ahead and sleeps 20 ms so background threads can run;
        // 1500 rounds bound the wait at 75 s of looper time and 30 s of sleep.
        for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        // A final idle runs anything now due, and the condition is then checked once more, so a
        // condition met only after the last round still passes.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out " + state.get(), done.getAsBoolean());
    }
}
