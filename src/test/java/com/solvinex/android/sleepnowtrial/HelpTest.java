/*
 * Robolectric tests of the help screen's update row, of the sound download, of the log sender and
 * of the user guide. setUp marks external storage as mounted, gives App a new DownloadManager and
 * starts TestSupport.server over a temporary folder. serve writes the UTF-8 text a test wants the
 * app to find at a path under that folder, before the screen acts. Results are checked on the
 * files written through FileData.appFile and on the intents the activities start.
 */
package com.solvinex.android.sleepnowtrial;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HelpTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Context mContext;
    private StandInServer mServer;

    @Before
    public void setUp() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A new manager for each test, so hasDownloadCompleted reflects only that test's download.
        App.mDlMgr = new DownloadManager();
        mServer = TestSupport.server(tmp.getRoot());
    }

    @After
    public void stop() {
        // Every test here starts the server in setUp, so no null check is needed.
        mServer.stop();
    }

    private void serve(String path, String text) throws Exception {
        TestSupport.write(tmp.getRoot(), path, text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void theUpdateRowShowsTheNotesOfANewerVersion() throws Exception {
        // A served version of 500 is treated as newer: the click ends in the version-history info
        // dialog, which carries the served notes.
        serve("status/ver_sn.txt", "500");
        serve("status/verInfo_sn.txt", "Quieter fades");
        Activity_DialogHelp help = Robolectric.buildActivity(Activity_DialogHelp.class).setup().get();
        TestSupport.click(help.findViewById(R.id.update));
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof Dialog_Info && ShadowDialog.getLatestDialog().isShowing());
        Dialog notes = ShadowDialog.getLatestDialog();
        assertEquals(mContext.getString(R.string.title_version_history), ((TextView) notes.findViewById(R.id.title)).getText().toString());
        assertTrue(((TextView) notes.findViewById(R.id.message)).getText().toString().contains("Quieter fades"));
    }

    @Test
    public void theUpdateRowSaysWhenTheVersionIsCurrent() throws Exception {
        // A served 100 counts as current, so the click answers with a toast rather than the notes
        // dialog.
        serve("status/ver_sn.txt", "100");
        Activity_DialogHelp help = Robolectric.buildActivity(Activity_DialogHelp.class).setup().get();
        TestSupport.click(help.findViewById(R.id.update));
        TestSupport.waitFor(() -> mContext.getString(R.string.msg_version_current).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void theUpdateIsDownloadedAndHandedToTheInstaller() throws Exception {
        serve("downloads/SleepNow_PP.apk", "apk bytes");
        System.setProperty("http.proxyPort", "9");   // only the stand-in's TLS tunnel answers
        Activity_DialogHelp help = Robolectric.buildActivity(Activity_DialogHelp.class).setup().get();
        // A long click, unlike the plain click in the tests above, downloads the served apk and
        // starts the installer with it.
        help.findViewById(R.id.update).performLongClick();
        TestSupport.waitFor(() -> shadowOf(help).peekNextStartedActivity() != null);
        Intent install = shadowOf(help).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The installer's data URI points at the saved update.apk, whose bytes must equal what was
        // served.
        File apk = new File(install.getData().getPath());
        assertEquals("update.apk", apk.getName());
        assertEquals("apk bytes", new String(Files.readAllBytes(apk.toPath()), StandardCharsets.UTF_8));
    }

    /**
     * Starts the download and waits until the button reads OK. Both download tests use this
     * helper, one ending in success and one in error, so the button reaches OK in both cases.
     */
    private Activity_Download download() throws Exception {
        Activity_Download d = Robolectric.buildActivity(Activity_Download.class).setup().get();
        TestSupport.click(d.findViewById(R.id.button));
        TestSupport.waitFor(() -> ((TextView) d.findViewById(R.id.button)).getText().toString().equals(mContext.getString(R.string.button_ok)));
        return d;
    }

    @Test
    public void theSoundsAreDownloadedWithProgress() throws Exception {
        // Serves one file for each internal sound, from snd_0.ogg upward, each holding its own
        // index as text.
        for (int i = 0; i < Media.NUM_INTERNAL_FILES; i++) {
            serve("downloads/snd_" + i + ".ogg", "sound " + i);
        }
        Activity_Download d = download();
        assertEquals(mContext.getString(R.string.download_done), ((TextView) d.findViewById(R.id.status)).getText().toString());
        // The progress bar ends at the number of files, and snd_11 is checked byte for byte.
        assertEquals(Media.NUM_INTERNAL_FILES, ((android.widget.ProgressBar) d.findViewById(R.id.progress)).getProgress());
        assertArrayEquals("sound 11".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(FileData.appFile("snd_11.ogg").toPath()));
        assertTrue(App.mDlMgr.hasDownloadCompleted());
    }

    @Test
    public void aMissingSoundOnTheServerIsANetworkError() throws Exception {
        // Only snd_0 is served. The missing snd_1 stops the download with the network error, no
        // snd_1 file is left behind and the manager does not report completion.
        serve("downloads/snd_0.ogg", "sound 0");
        Activity_Download d = download();
        assertEquals(mContext.getString(R.string.download_error_network), ((TextView) d.findViewById(R.id.status)).getText().toString());
        assertFalse(FileData.appFile("snd_1.ogg").exists());
        assertFalse(App.mDlMgr.hasDownloadCompleted());
    }

    @Test
    public void theLogIsWrittenWithItsHeader() throws Exception {
        Activity_SendLog send = Robolectric.buildActivity(Activity_SendLog.class).setup().get();
        // Confirming the alert writes both logs, finishes the activity and starts a chooser.
        TestSupport.click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        TestSupport.waitFor(() -> send.isFinishing());
        String log = new String(Files.readAllBytes(FileData.appFile("debug_full.log").toPath()), StandardCharsets.UTF_8);
        // The full log starts with the version line, followed by the model line.
        assertTrue(log.startsWith("App: " + Util.getVersion(mContext, true) + "\nModel: "));
        assertTrue(FileData.appFile("debug_short.log").exists());
        Intent chooser = shadowOf(send).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    }

    @Test
    public void theGuidesNextWalksThePages() {
        Activity a = Robolectric.buildActivity(Activity_Userguide.class).setup().get();
        WebView web = a.findViewById(R.id.webview);
        // Four Next clicks load pages 1, 2 and 3 and then wrap round to 0, hence page % 4.
        for (int page = 1; page <= 4; page++) {
            TestSupport.click(a.findViewById(R.id.btn_next));
            String url = shadowOf(web).getLastLoadedUrl();
            assertEquals("file:///android_asset/en/" + (page % 4) + ".html", url);
            // onPageFinished is called directly for each loaded URL before the next click.
            shadowOf(web).getWebViewClient().onPageFinished(web, url);
        }
    }
}
