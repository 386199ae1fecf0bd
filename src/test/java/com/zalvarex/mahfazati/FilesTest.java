/*
 * Checks the page's file chooser and the saveFile bridge call by driving MainActivity through
 * AppHarness. The chooser tests call the WebChromeClient's onShowFileChooser, take the intent the
 * activity started for a result, and hand results back with receiveResult; each answer the app
 * gives the page is appended to answers in order. The export test catches what saveFile writes
 * through Robolectric's content resolver shadow and checks the inserted row, the bytes and the
 * toast.
 */
package com.zalvarex.mahfazati;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

/** Exporting a file to Downloads and picking a receipt picture for the page. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHarness.ScriptLog.class)
public class FilesTest {

    /** The parameters the WebView hands over for an {@code <input type="file" accept="...">}. */
    static WebChromeClient.FileChooserParams params(String accept) {
        // Only the accept type varies: single open, no capture, and createIntent returns null, so
        // any intent the app starts is one it built itself.
        return new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{accept}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        };
    }

    @Before
    public void forgetEarlierTestsFolders() throws Exception {
        // FileProvider keeps each authority's roots in a static cache; every test has its own cache dir.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        // sCache is private and static, so reflection opens it and reads it with a null receiver;
        // clearing the map drops roots resolved against an earlier test's cache dir.
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /**
     * Each Uri[] the app passes to the page callback is added here, null answers included, so
     * answers.get(n) is the n-th answer.
     */
    private final List<Uri[]> answers = new ArrayList<>();
    private final ValueCallback<Uri[]> page = answers::add;

    /**
     * Fails unless the app takes the request (returns true); returns the chooser intent the
     * activity started for a result.
     */
    private Intent choose(AppHarness app, String accept) {
        assertTrue(shadowOf(app.web).getWebChromeClient().onShowFileChooser(app.web, page, params(accept)));
        return shadowOf(app.activity).getNextStartedActivityForResult().intent;
    }

    /**
     * The camera intent is the first EXTRA_INITIAL_INTENTS entry of the chooser; null means no
     * camera was offered.
     */
    private static Intent camera(Intent chooser) {
        Object[] extra = (Object[]) chooser.getExtras().get(Intent.EXTRA_INITIAL_INTENTS);
        return extra == null ? null : (Intent) extra[0];
    }

    @Test
    public void receiptChooserOffersTheCameraThroughTheFileProvider() throws Exception {
        AppHarness app = new AppHarness(AppHarness.launcher());
        Intent chooser = choose(app, "image/*");
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent get = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals("image/*", get.getType());
        Intent camera = camera(chooser);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
        assertEquals("com.mahfazati.app.files", out.getAuthority());
        assertTrue(out.getPath(), out.getPath().startsWith("/cam/receipt_"));

        // A picked image comes back as the result's data and reaches the page as a one-element
        // array.
        Uri picked = Uri.parse("content://media/external/images/media/12");
        shadowOf(app.activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, answers.get(0));

        // Second round: three bytes are written to cacheDir/cam/<last path segment>, the file
        // behind the camera's output URI, and a result with no data must answer the page with that
        // URI.
        chooser = choose(app, "image/*");
        camera = camera(chooser);
        out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
        File shot = new File(new File(app.activity.getCacheDir(), "cam"), out.getLastPathSegment());
        Files.write(shot.toPath(), new byte[]{1, 2, 3});
        shadowOf(app.activity).receiveResult(chooser, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[]{out}, answers.get(1));
    }

    @Test
    public void emptyCaptureCancelAndASecondChooserAnswerNull() throws Exception {
        AppHarness app = new AppHarness(AppHarness.launcher());
        Intent chooser = choose(app, "image/*");
        Uri out = camera(chooser)
                .getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
        // A zero-length capture file counts as no picture, so the page gets null rather than the
        // URI.
        new File(new File(app.activity.getCacheDir(), "cam"), out.getLastPathSegment()).createNewFile();
        shadowOf(app.activity).receiveResult(chooser, Activity.RESULT_OK, null);
        assertNull(answers.get(0));

        chooser = choose(app, "*/*");
        assertNull("no camera for other files", camera(chooser));
        shadowOf(app.activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertNull(answers.get(1));

        // The first chooser is left open; opening a second answers it with null, so answers
        // reaches three with no result received.
        choose(app, "image/*");
        choose(app, "image/*");
        assertEquals(3, answers.size());
        assertNull(answers.get(2));
    }

    @Test
    public void exportWritesToDownloadsWithACleanNameAndItsType() throws Exception {
        AppHarness app = new AppHarness(AppHarness.launcher());
        app.load(AppHarness.PAGE);
        ShadowContentResolver resolver = shadowOf(app.activity.getContentResolver());
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // The resolver shadow has no storage: the stream is registered for the URI the insert is
        // expected to return, so the file's bytes land in written.
        resolver.registerOutputStream(Uri.parse(MediaStore.Downloads.EXTERNAL_CONTENT_URI + "/1"), written);
        String csv = "date,amount,note\n2026-12-16,100,قهوة\n";
        // In the expected name ".._______1.csv" the slash, the five Arabic letters and the space
        // each became '_' (seven in all) while the dots, digit and ASCII extension stayed.
        app.call("saveFile", "../تقرير 1.csv", Base64.encodeToString(csv.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT));
        AppHarness.idle(10);

        ContentValues values = resolver.getInsertStatements().get(0).getContentValues();
        assertEquals(".._______1.csv", values.getAsString(MediaStore.Downloads.DISPLAY_NAME));
        // The MIME type follows the extension: .csv gives text/csv here and .xlsx the spreadsheet
        // type below.
        assertEquals("text/csv", values.getAsString(MediaStore.Downloads.MIME_TYPE));
        assertEquals("Download", values.getAsString(MediaStore.Downloads.RELATIVE_PATH));
        assertEquals(csv, written.toString(StandardCharsets.UTF_8));
        assertEquals("حُفظ الملف في التنزيلات: .._______1.csv", ShadowToast.getTextOfLatestToast());

        app.call("saveFile", "r.xlsx", "UEs=");
        assertEquals("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
                resolver.getInsertStatements().get(1).getContentValues().getAsString(MediaStore.Downloads.MIME_TYPE));
        // One character is not valid Base64, so the call fails with the error toast and no third
        // insert is made.
        app.call("saveFile", "bad.csv", "Q");
        AppHarness.idle(10);
        assertEquals("تعذّر حفظ الملف", ShadowToast.getTextOfLatestToast());
        assertEquals(2, resolver.getInsertStatements().size());
    }
}
