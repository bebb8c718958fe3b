/*
 * Runs TableDetails under Robolectric against a local HTTP server and checks how it behaves. The
 * tests cover loading and saving the row's page online, falling back to the saved copy offline,
 * closing when there is nothing to show, link handling, the loading dialog, session restore and
 * error reporting. serve starts a fresh server before each test and stop ends it afterwards. start
 * builds the activity from the intent extras, with the cache under a temporary folder. idleUntil
 * waits for background work, and shown and client build on it to wait for the WebView's first
 * page.
 */
package com.drasalix.romanblack.TablePlugin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.appbuilder.sdk.android.Widget;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TableDetailsTest {

    /**
     * Ends in a newline, so a page that comes back line by line with a newline after each line
     * still equals it exactly.
     */
    private static final String PAGE = "<html>\n<a href='x'>Prices</a>\n</html>\n";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private HttpServer server;
    private final AtomicInteger requests = new AtomicInteger();
    /**
     * A count of 0 lets each request through at once. A test swaps in a latch of 1 to hold the
     * handler up to 3 seconds. The field is volatile because the handler reads it on the server's
     * thread.
     */
    private volatile CountDownLatch hold = new CountDownLatch(0);
    private String url;

    @Before
    public void serve() throws Exception {
        // Port 0 takes any free port, and backlog 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            try {
                // The timed wait gives up after 3 seconds, and an interrupt is ignored, so the
                // reply goes out in every case.
                hold.await(3, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
            }
            // Counted only after the hold is released, so a held request is not yet in the count.
            requests.incrementAndGet();
            // A path ending in ".pdf" gets a PDF body and content type. Every other path gets PAGE
            // as HTML.
            boolean pdf = exchange.getRequestURI().getPath().endsWith(".pdf");
            byte[] body = (pdf ? "%PDF-1.4" : PAGE).getBytes();
            exchange.getResponseHeaders().set("Content-Type", pdf ? "application/pdf" : "text/html");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Tests build sibling URLs by replacing "page", which appears only once in this URL.
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/page";
    }

    @After
    public void stop() {
        server.stop(0);
    }

    /**
     * A null rowUrl leaves out the "item" extra, and withWidget false leaves out "Widget". setup()
     * runs the activity through create, start, resume and visible.
     */
    private ActivityController<TableDetails> start(String rowUrl, boolean withWidget) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TableDetails.class);
        if (rowUrl != null) {
            Row row = new Row();
            row.setUrl(rowUrl);
            intent.putExtra("item", row);
        }
        if (withWidget) {
            Widget widget = new Widget();
            widget.setTitle("Prices");
            // Order 3 places saved pages under "table-3" in the cache folder, as saved expects.
            widget.setOrder(3);
            widget.setCachePath(tmp.getRoot().getPath());
            intent.putExtra("Widget", widget);
        }
        return Robolectric.buildActivity(TableDetails.class, intent).setup();
    }

    private static void offline() {
        // A null active network is what the activity sees as being offline.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class))
                .setActiveNetworkInfo(null);
    }

    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // Tries for about 10 seconds, 400 times 25 ms. It does not fail on timeout; the caller's
        // next assertion does.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the page in the WebView and returns the HTML it got. */
    private static String shown(TableDetails activity) throws InterruptedException {
        WebView view = activity.findViewById(R.id.romanblack_tableDetails);
        // If no page arrives in time, the next line throws a NullPointerException on .data.
        idleUntil(() -> shadowOf(view).getLastLoadDataWithBaseURL() != null);
        return shadowOf(view).getLastLoadDataWithBaseURL().data;
    }

    private static WebViewClient client(TableDetails activity) throws InterruptedException {
        // Waits for the first page so the WebViewClient is already set when it is read.
        shown(activity);
        return shadowOf((WebView) activity.findViewById(R.id.romanblack_tableDetails)).getWebViewClient();
    }

    private File saved() throws Exception {
        // Same MD5 hex form as Row.getUrlMd5, giving tmp/table-3/<32 hex digits> for this test's
        // URL.
        byte[] md5 = MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8"));
        return new File(tmp.getRoot(), "table-3/" + String.format("%032x", new BigInteger(1, md5)));
    }

    @Test
    public void opensRowPageOnlineAndSavesIt() throws Exception {
        TableDetails activity = start(url, true).get();
        assertEquals(PAGE, shown(activity));
        WebView view = activity.findViewById(R.id.romanblack_tableDetails);
        // The row URL as base URL lets relative links in the page resolve against it.
        assertEquals(url, shadowOf(view).getLastLoadDataWithBaseURL().baseUrl);
        assertEquals("Prices", activity.getTitle().toString());
        assertEquals(PAGE, new String(Files.readAllBytes(saved().toPath())));
    }

    @Test
    public void offlineShowsSavedPage() throws Exception {
        saved().getParentFile().mkdirs();
        Files.write(saved().toPath(), "<p>kept</p>".getBytes());
        offline();
        // The expected text ends in a newline that the written file lacks, so the saved page must
        // be read back line by line.
        assertEquals("<p>kept</p>\n", shown(start(url, true).get()));
        // Zero requests shows the offline path never contacted the server.
        assertEquals(0, requests.get());
    }

    @Test
    public void noPageTellsToGetOnlineAndClosesFiveSecondsLater() throws Exception {
        offline();
        TableDetails activity = start(url, true).get();
        idleUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals("To retrieve data, you must have an Internet connection.", ShadowToast.getTextOfLatestToast());
        // 4900 ms then 100 ms more brackets the close at exactly 5000 ms after the toast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        assertFalse(activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void failedDownloadTellsToGetOnline() throws Exception {
        // With the server already stopped, the download fails with a connection error rather than
        // an offline state.
        server.stop(0);
        start(url, true);
        idleUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals("To retrieve data, you must have an Internet connection.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void noRowOrEmptyUrlClosesAtOnce() {
        TableDetails noRow = start(null, true).get();
        TableDetails emptyUrl = start("", true).get();
        // One idle runs the queued work of both activities before checking them.
        idle();
        assertTrue(noRow.isFinishing());
        assertTrue(emptyUrl.isFinishing());
    }

    @Test
    public void mailtoLinkOpensMailChooser() throws Exception {
        TableDetails activity = start(url, true).get();
        // A null WebView is passed, since mail links only need the URL.
        client(activity).shouldOverrideUrlLoading(null, "mailto:ann@example.com?subject=Prices&body=Hello");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Send mail...", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"ann@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Prices", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Hello", mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void linksOpenFilesElsewhereAndPagesHereOnlyOnline() throws Exception {
        TableDetails activity = start(url, true).get();
        WebViewClient client = client(activity);
        String pdf = url.replace("page", "doc.pdf");
        WebView view = activity.findViewById(R.id.romanblack_tableDetails);
        String other = url.replace("page", "other");
        // Holds the next request so the test can tell whether shouldOverrideUrlLoading waits for
        // the server.
        hold = new CountDownLatch(1);
        client.shouldOverrideUrlLoading(view, other);
        // Only the first page load has been counted. Had the call blocked on the UI thread, the
        // held request would have timed out and counted as 2.
        assertEquals("asked the server on the UI thread", 1, requests.get());
        hold.countDown();
        idleUntil(() -> other.equals(shadowOf(view).getLastLoadedUrl()));
        assertEquals(other, shadowOf(view).getLastLoadedUrl());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The session keeps the last URL followed inside the WebView.
        assertEquals(other, activity.getSession());

        client.shouldOverrideUrlLoading(view, pdf);
        idleUntil(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult file = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_VIEW, file.intent.getAction());
        assertEquals(pdf, file.intent.getDataString());
        // The file opens in another app with request code 1000.
        assertEquals(1000, file.requestCode);

        offline();
        // The earlier online load saved this URL's page in the same folder, so the offline
        // activity can still show a page and set its client.
        TableDetails offlineActivity = start(url, true).get();
        client(offlineActivity).shouldOverrideUrlLoading(null, other);
        idle();
        assertTrue(ShadowToast.showedToast("Cannot load Url,you must have internet connection."));
    }

    @Test
    public void youTubeEmbedOpensVideo() throws Exception {
        TableDetails activity = start(url, true).get();
        String video = "https://www.youtube.com/embed/abc";
        // Only the embed URL matters here; the null view and favicon are not needed to start the
        // video.
        client(activity).onPageStarted(null, video, null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(video, intent.getDataString());
    }

    @Test
    public void loadingDialogShowsHidesAndCancelCloses() throws Exception {
        TableDetails activity = start(url, true).get();
        WebViewClient client = client(activity);
        client.onPageStarted(null, url, null);
        idle();
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Loading...", shadowOf(dialog).getMessage().toString());
        client.onPageFinished(null, url);
        idle();
        assertFalse(dialog.isShowing());

        client.onPageStarted(null, url, null);
        idle();
        // Cancelling the loading dialog, not just hiding it, is expected to close the screen.
        ShadowDialog.getLatestDialog().cancel();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void urlKeptInSessionShowsSavedPageWhenMadeAgain() throws Exception {
        ActivityController<TableDetails> controller = start(url, true);
        // Starting a page load stores its URL in the session before the activity is made again.
        client(controller.get()).onPageStarted(null, url, null);
        // recreate saves the instance state, destroys the activity and builds a new one from that
        // state, which carries the session.
        TableDetails again = controller.recreate().get();
        assertEquals(url, again.getSession());
        assertEquals(PAGE, shown(again));
        // Still one request, so the recreated activity showed the saved copy instead of
        // downloading again.
        assertEquals(1, requests.get());
    }

    @Test
    public void pauseAndDestroyDismissDialog() throws Exception {
        ActivityController<TableDetails> controller = start(url, true);
        WebViewClient client = client(controller.get());
        client.onPageStarted(null, url, null);
        idle();
        controller.pause();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Finishing the page before starting it again gives a new dialog, which the next lines
        // expect to show.
        client.onPageFinished(null, url);
        idle();
        client.onPageStarted(null, url, null);
        idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Destroying the activity must dismiss a dialog that is still showing.
        controller.stop().destroy();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void errorGoesToStatisticsCollectorWithMethodName() {
        // Without a Widget, creation fails. The title falls back to "HTML page", and the error is
        // logged with the method name given below.
        TableDetails activity = start(url, false).get();
        assertEquals("HTML page", activity.getTitle().toString());
        assertTrue(ShadowLog.getLogsForTag("StatisticsCollector").stream()
                .anyMatch(log -> log.msg.equals("TableDeatails.create()") && log.throwable != null));
    }
}
