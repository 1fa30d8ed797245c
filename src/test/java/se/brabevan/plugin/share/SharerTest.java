package se.brabevan.plugin.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/** Sharer as the game calls it, with the authority the manifest's FileProvider declares. */
@RunWith(RobolectricTestRunner.class)
public class SharerTest {
    /**
     * Must equal the authority the manifest's FileProvider declares; uri() builds the expected
     * content URIs from it.
     */
    private static final String AUTHORITY = "se.brabevan.plugin.share.fileprovider";
    /** One external storage for all tests, as FileProvider keeps the roots it first read. */
    private static Path external;

    private Activity activity;
    private Sharer sharer;

    @Before
    public void layOutStorageAsOnADevice() throws IOException {
        // Created on the first test only; later tests reuse the same directory.
        if (external == null) {
            external = Files.createTempDirectory("external");
        }
        ShadowEnvironment.setExternalStorageDirectory(external);
        // Both point at the same directory, so Documents, Pictures and Download are subdirectories
        // of the external root.
        ShadowEnvironment.setExternalStoragePublicDirectory(external);
        // A new activity each test means getNextStartedActivity returns this test's chooser.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        sharer = new Sharer(activity, AUTHORITY);
    }

    @Test
    public void viewReportOffersThePdfToReaders() {
        // ViewReport takes a full path and puts the URI in the intent's data, not in EXTRA_STREAM.
        sharer.ViewReport(publicFile(Environment.DIRECTORY_DOCUMENTS, "report.pdf"));
        Intent target = chosen("Open with");
        assertEquals(Intent.ACTION_VIEW, target.getAction());
        assertEquals("application/pdf", target.getType());
        assertEquals(uri("Documents/report.pdf"), target.getData());
        assertTrue((target.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void mailReportSendsThePdfFromDocumentsAsOneStream() {
        // MailReport takes only a file name and finds it in public Documents; it sends the URI as
        // EXTRA_STREAM under the same "Open with" title as ViewReport.
        sharer.MailReport("report.pdf");
        Intent target = chosen("Open with");
        assertEquals(Intent.ACTION_SEND, target.getAction());
        assertEquals("application/pdf", target.getType());
        assertEquals(uri("Documents/report.pdf"), target.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue((target.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void sharePictureSendsAPng() {
        // SharePicture's URI is in the data field, like ViewReport's, with the type fixed to
        // image/png.
        sharer.SharePicture(publicFile(Environment.DIRECTORY_PICTURES, "shot.png"));
        Intent target = chosen("Share via");
        assertEquals(Intent.ACTION_SEND, target.getAction());
        assertEquals("image/png", target.getType());
        assertEquals(uri("Pictures/shot.png"), target.getData());
    }

    @Test
    public void xSharePictureSendsTheUriAsGiven() {
        sharer.xSharePicture("content://media/external/images/media/7");
        Intent target = chosen("Share via");
        assertEquals("image/*", target.getType());
        assertEquals(Uri.parse("content://media/external/images/media/7"), target.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void shareTextFileSendsTheFileAsStream() {
        // DIRECTORY_DOWNLOADS is "Download", so the URI path is Download/log.txt.
        sharer.ShareTextFile(publicFile(Environment.DIRECTORY_DOWNLOADS, "log.txt"));
        Intent target = chosen("Share via");
        assertEquals(Intent.ACTION_SEND, target.getAction());
        assertEquals("text/plain", target.getType());
        assertEquals(uri("Download/log.txt"), target.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void getPathIsThePublicDownloadsDirectory() {
        // Compared as a path string: the Download directory under the external root.
        assertEquals(external.resolve(Environment.DIRECTORY_DOWNLOADS).toString(), sharer.getPath());
    }

    @Test
    public void aFileOutsideExternalStorageIsRefused() {
        // The app's own files directory lies outside the provider's external root, so ViewReport
        // throws IllegalArgumentException.
        String internal = new File(activity.getFilesDir(), "report.pdf").getPath();
        assertThrows(IllegalArgumentException.class, () -> sharer.ViewReport(internal));
    }

    private static String publicFile(String directory, String name) {
        // Only builds the path; no file is written, so these tests check URIs and intents, not
        // file contents.
        return new File(Environment.getExternalStoragePublicDirectory(directory), name).getPath();
    }

    private static Uri uri(String path) {
        return Uri.parse("content://" + AUTHORITY + "/external/" + path);
    }

    /** The intent inside the chooser that Sharer started, after checking the chooser's title. */
    private Intent chosen(String title) {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(title, chooser.getStringExtra(Intent.EXTRA_TITLE));
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }
}
