package com.mivilin.ignitionpro.android;

import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import app.bga.FileManager;
import app.dialog.FileListFragment;
import app.hosts.FileListModel;
import stubs.agent.Computer;
import stubs.agent.HostAgent;

import static com.mivilin.ignitionpro.android.FileJobsTest.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Opening and sharing a downloaded file, in a fresh app: the download folder is fixed when the
 * file manager is first loaded in a process (FileManager.downloadRoot), while each Robolectric
 * test has its own files folders, and FileProvider shares only files under the current ones.
 * Uses FileJobsTest's steps.
 */
@RunWith(RobolectricTestRunner.class)
public class FileOpenJobTest {

    @After
    public void endMain() {
        new FileJobsTest().endMain();
    }

    /** Open a host's file (Save & View downloads it, then the view intent) and share it. */
    @Test
    public void openAndShareHostFile() throws Exception {
        HostAgent agent = new HostAgent(new Computer("pc", "linux", "user", null, null)).start();
        try {
            FragmentActivity main = startMain();
            signIn();
            FileListFragment host = open(main, hostParams(agent, 7, "server"));
            FileListModel list = (FileListModel) host.getListView().getAdapter();
            click(host, "home");
            waitFor(() -> names(list).contains("user"));
            click(host, "user");
            waitFor(() -> names(list).contains("Documents"));
            click(host, "Documents");
            waitFor(() -> names(list).equals(List.of("readme.txt")));
            select(host, "readme.txt");
            host.runCommand(R.id.btn_fileop_open);
            shadowOf(Looper.getMainLooper()).idle();
            androidx.appcompat.app.AlertDialog saveAndView = (androidx.appcompat.app.AlertDialog)
                    ((androidx.fragment.app.DialogFragment) main.getSupportFragmentManager()
                            .findFragmentByTag("DialogFMSaveAndViewFile")).getDialog();
            saveAndView.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();

            File saved = new File(FileManager.getInstance().getDownloadPath(), "readme.txt");
            android.content.Intent view = started(main, android.content.Intent.ACTION_VIEW);
            assertEquals("text/plain", view.getType());
            assertEquals("Files of pc.\n", new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));

            FileListFragment local = panels(main).get(0);
            click(local, saved.getParentFile().getName());
            waitFor(() -> names((FileListModel) local.getListView().getAdapter()).contains("readme.txt"));
            select(local, "readme.txt");
            Thread.sleep(400); // runCommand drops a command within 350 ms of the last one
            local.runCommand(R.id.btn_fileop_share);
            android.content.Intent chooser = started(main, android.content.Intent.ACTION_CHOOSER);
            android.content.Intent send = chooser.getParcelableExtra(android.content.Intent.EXTRA_INTENT);
            assertEquals(android.content.Intent.ACTION_SEND_MULTIPLE, send.getAction());
            android.net.Uri uri = send.<android.net.Uri>getParcelableArrayListExtra(android.content.Intent.EXTRA_STREAM).get(0);
            assertEquals("Files of pc.\n", new String(main.getContentResolver().openInputStream(uri).readAllBytes(), StandardCharsets.UTF_8));
        } finally {
            agent.stop();
        }
    }
}
