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

/**
 * The Files cloud job, in a fresh app (a class of its own: the file manager's dialogs show only on
 * the first main screen of the process). Shares FileJobsTest's steps.
 */
@RunWith(RobolectricTestRunner.class)
public class FilesCloudJobTest {

    @After
    public void endMain() {
        new FileJobsTest().endMain();
    }

    /** Job 8: the Files cloud over WebDAV: list, into a folder, delete a file there. */
    @Test
    public void filesCloud() throws Exception {
        Path root = Files.createTempDirectory("cloud");
        Files.createDirectories(root.resolve("Projects"));
        Files.write(root.resolve("Projects/plan.txt"), "plan".getBytes(StandardCharsets.UTF_8));
        Files.write(root.resolve("notes.txt"), "notes".getBytes(StandardCharsets.UTF_8));
        OkHttpUrlConnection.install();
        WebDavServer server = new WebDavServer(root, ShadowIgnitionAPIEntry::isFilesClient).start();
        System.setProperty("stubs.webdav.url", server.url());
        try {
            FragmentActivity main = FileJobsTest.startMain();
            FileJobsTest.signIn();
            FileListFragment panel = FileJobsTest.open(main, FileJobsTest.filesParams());
            FileListModel list = (FileListModel) panel.getListView().getAdapter();
            assertEquals(List.of("Projects", "notes.txt"), FileJobsTest.names(list));
            FileJobsTest.click(panel, "Projects");
            FileJobsTest.waitFor(() -> FileJobsTest.names(list).equals(List.of("plan.txt")));
            FileJobsTest.select(panel, "plan.txt");
            panel.runCommand(R.id.btn_fileop_delete);
            FileJobsTest.answer(main, null);
            FileJobsTest.waitFor(() -> FileJobsTest.names(list).isEmpty());
            assertFalse(Files.exists(root.resolve("Projects/plan.txt")));
        } finally {
            System.clearProperty("stubs.webdav.url");
            server.stop();
        }
    }
}
