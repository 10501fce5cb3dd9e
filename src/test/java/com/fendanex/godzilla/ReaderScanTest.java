/*
 * Covers reader mode and code scanning end to end. The reader test serves a lead image, lets the
 * page answer through the browser JavaScript bridge by calling showHtml by reflection, and then
 * checks the reader fragment's content, restart, print and back handling. The scan test starts
 * ScanActivity from the main screen and feeds it a gallery picture through the shadow content
 * resolver. It then waits for the background decode and hands the result back to MainActivity, to
 * see how scanned text becomes a URL or a search. Helpers draw a QR code into a bitmap with ZXing
 * and encode bitmaps as PNG bytes.
 */
package com.fendanex.godzilla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.view.View;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.squareup.picasso.PicassoProvider;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.time.Duration;

/** Reader mode and code scanning. */
public class ReaderScanTest extends AppTestCase {

    /** Records print jobs: Robolectric has no print service. */
    @Implements(PrintManager.class)
    public static class ShadowPrinting {
        /**
         * Name of the last job printed. It is static because Robolectric creates the shadow
         * instances, so the test can only reach the value this way.
         */
        static String lastJob;

        @Implementation
        protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
            lastJob = name;
            // null is enough, since the test only checks the job name.
            return null;
        }
    }

    @Test
    @Config(shadows = ShadowPrinting.class)
    public void readerModeShowsTheArticleAndBackClosesIt() throws Exception {
        // Sets up Picasso's content provider, which Picasso uses to obtain its context, so the
        // reader can load the lead image.
        Robolectric.setupContentProvider(PicassoProvider.class);
        // A 4x4 bitmap as PNG. Its URL becomes the page's og:image.
        String image = serve("image/png", png(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888))) + "/lead.png";
        MainActivity activity = openPage("http://site.test/story", "Story");
        menu(activity, TOOLBOX, READER);
        // Reader mode starts by injecting a script that sends the page back through
        // window.browser.showHtml.
        assertTrue(lastUrl(activity).startsWith("javascript:window.browser.showHtml("));
        // the page answers through window.browser.showHtml
        Object browser = shadowOf(webView(tab(activity))).getJavascriptInterface("browser");
        Method showHtml = browser.getClass().getMethod("showHtml", String.class);
        showHtml.setAccessible(true);
        StringBuilder body = new StringBuilder();
        // Six paragraphs of body text inside an article element. The last one, index 5, is looked
        // for below.
        for (int i = 0; i < 6; i++) {
            body.append("<p>The river town kept its old mill running through winter, paragraph ").append(i)
                    .append(", while the bakers, carpenters and teachers, each in turn, met at dusk.</p>");
        }
        showHtml.invoke(browser, "<html><head><title>Mill Town</title><meta property=\"og:image\" content=\""
                + image + "\"></head><body><div><article>" + body + "</article></div></body></html>");
        // Advances the clock a second so that parsing and the fragment display run before the
        // checks.
        idle(Duration.ofSeconds(1));

        View reader = fragment(activity, "reader_fragment").requireView();
        // The title comes from the head's title element.
        assertEquals("Mill Town", text(reader, R.id.article_title));
        assertTrue(text(reader, R.id.article_content).contains("kept its old mill running through winter, paragraph 5"));
        ImageView lead = reader.findViewById(R.id.article_image);
        waitFor(() -> lead.getDrawable() != null); // Picasso loads in the background and batches with a delay

        // Restart hides the content at once and shows it again after a delay. Two seconds of idle
        // covers that delay, after which the progress bar is gone.
        reader.findViewById(R.id.restart_icon).performClick();
        assertEquals(View.GONE, reader.findViewById(R.id.article_content).getVisibility());
        idle(Duration.ofSeconds(2));
        assertEquals(View.VISIBLE, reader.findViewById(R.id.article_content).getVisibility());
        assertEquals(View.GONE, reader.findViewById(R.id.reader_mode_progress).getVisibility());

        // Cleared so that a name left by an earlier test cannot pass the check.
        ShadowPrinting.lastJob = null;
        reader.findViewById(R.id.reader_img_print).performClick();
        assertEquals("print", ShadowPrinting.lastJob);

        // Back removes the reader fragment.
        activity.getOnBackPressedDispatcher().onBackPressed();
        idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("reader_fragment"));

        // A page with no article and an empty lead image address shows an empty reader.
        menu(activity, TOOLBOX, READER);
        // Empty og:image content and an empty body: the reader still opens, with empty content and
        // the progress bar hidden.
        showHtml.invoke(browser, "<html><head><meta property=\"og:image\" content=\"\"></head><body></body></html>");
        idle(Duration.ofSeconds(1));
        reader = fragment(activity, "reader_fragment").requireView();
        assertEquals("", text(reader, R.id.article_content));
        assertEquals(View.GONE, reader.findViewById(R.id.reader_mode_progress).getVisibility());
        activity.getOnBackPressedDispatcher().onBackPressed();
        idle();

        // On the home screen there is no page, so reader mode only shows a toast.
        tab(activity).requireView().findViewById(R.id.rl_bt_home).performClick();
        idle();
        menu(activity, TOOLBOX, READER);
        assertEquals("Reader Mode is not available here", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void scannedCodeFromGalleryOpensUrlOrSearchesText() throws Exception {
        // Both permissions are granted up front for the camera screen and the gallery pick.
        grant(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
        MainActivity activity = launch();
        activity.findViewById(R.id.qrcode_scan).performClick();
        Intent scanIntent = nextStarted(activity);
        // The scan button starts ScanActivity by an explicit intent.
        assertEquals(ScanActivity.class.getName(), scanIntent.getComponent().getClassName());

        // The activity is built from that same intent, so its result can later be handed back as
        // the answer to it.
        ScanActivity scan = start(ScanActivity.class, scanIntent);
        // The flashlight button is clicked once; the flow after it must still go on.
        scan.findViewById(R.id.flashlight).performClick();
        scan.findViewById(R.id.gallery).performClick();
        Intent pick = nextStarted(scan);
        assertEquals(Intent.ACTION_PICK, pick.getAction());

        // An absolute URL, so MainActivity is expected to load it unchanged.
        String text = "https://example.org/from-qr";
        Uri picked = Uri.parse("content://media/external/images/media/42");
        // The shadow resolver hands back these PNG bytes when the picked URI is opened.
        shadowOf(scan.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png(qr(text))));
        shadowOf(scan).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        waitFor(scan::isFinishing); // decoded on a thread of its own
        assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
        Intent result = shadowOf(scan).getResultIntent();
        // The decoded text comes back under the SCAN_RESULT extra.
        assertEquals(text, result.getStringExtra("SCAN_RESULT"));

        // Delivers the scan result to the main activity as the answer to its own scan request.
        shadowOf(activity).receiveResult(scanIntent, Activity.RESULT_OK, result);
        idle();
        assertEquals(text, lastUrl(activity));

        // A picture with no code in it returns as cancelled.
        ScanActivity blank = start(ScanActivity.class, scanIntent);
        blank.findViewById(R.id.gallery).performClick();
        pick = nextStarted(blank);
        Uri plain = Uri.parse("content://media/external/images/media/43");
        // A blank 200x200 bitmap holds no code.
        shadowOf(blank.getContentResolver()).registerInputStream(plain,
                new ByteArrayInputStream(png(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888))));
        shadowOf(blank).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(plain));
        waitFor(blank::isFinishing);
        // A failed decode still finishes the activity, with RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(blank).getResultCode());

        activity.findViewById(R.id.qrcode_scan).performClick();
        shadowOf(activity).receiveResult(nextStarted(activity), Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "www.example.org/harbor"));
        idle();
        assertEquals("http://www.example.org/harbor", lastUrl(activity));

        activity.findViewById(R.id.qrcode_scan).performClick();
        shadowOf(activity).receiveResult(nextStarted(activity), Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "mill town bread"));
        idle();
        assertEquals("https://www.google.com/m/products?q=mill%20town%20bread", lastUrl(activity));
    }

    /** The permission library checks in the background before it starts anything. */
    private static Intent nextStarted(Activity activity) {
        // peek leaves the intent queued so the next line can take it. Waiting is needed because
        // the start comes only after the background check.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    private static Bitmap qr(String text) throws Exception {
        // Encodes the text as a 200x200 matrix of modules.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
        Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 200; y++) {
            for (int x = 0; x < 200; x++) {
                // Each set bit becomes a black pixel and each clear bit a white one, giving a
                // plain black-on-white code.
                bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        return bitmap;
    }

    private static byte[] png(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the decoder sees exactly the pixels drawn.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }
}
