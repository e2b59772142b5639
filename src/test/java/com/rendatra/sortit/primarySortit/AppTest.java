/*
 * Robolectric tests that drive the app through Launch.start and Launch.act, as an operator would,
 * against a local HTTP server on a free port. pickPort runs before each test to choose that port
 * and clear the saved feed lane. A test calls serve only once it wants the server to answer, and
 * stop shuts the server down afterwards. Assertions read screen texts and colours, the saved
 * feedlane.txt, the query strings the server logged, and FrontShadow's count of moveTaskToFront
 * calls.
 */
package com.rendatra.sortit.primarySortit;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowToast;

/** The jobs of shared/JOBS.md, each started from the launcher as the app starts itself. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTest.FrontShadow.class)
public class AppTest {
    /**
     * Full ARGB values, alpha included, because ColorDrawable.getColor returns all four bytes.
     */
    static final int GREEN = 0xFF2E7D32, RED = 0xFFC62828;
    int port;
    String url;
    HttpServer server;
    /**
     * Filled by serve's handler in arrival order. Tests clear it after start so that index 0 is
     * the scan's own request.
     */
    final List<String> queries = new ArrayList<>();

    /** Records the kiosk's calls, which Robolectric's ActivityManager leaves unseen. */
    @Implements(ActivityManager.class)
    public static class FrontShadow extends ShadowActivityManager {
        /**
         * Static, so its count carries over between tests unless a test resets it, as
         * eachScreenComesBackToFrontWhenPaused does.
         */
        static int moved;

        @Implementation
        protected void moveTaskToFront(int taskId, int flags) {
            moved++;
        }
    }

    @Before
    public void pickPort() throws Exception {
        // Port 0 lets the OS pick a free port. The socket closes at the end of the try, so serve
        // can bind that port later.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
            url = "http://127.0.0.1:" + port + "/BagSorter/";
        }
        // With no saved lane and the static reset on the next line, every start is expected to
        // show FL1.
        new File(SplashScreenActivity.filePath, "feedlane.txt").delete();
        SplashScreenActivity.feedlane = "1"; // as in a new process
    }

    /** A sorter server that answers each scan with its own code. */
    void serve() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            // String.valueOf turns a missing query into "null", so a bare path does not throw.
            String query = String.valueOf(exchange.getRequestURI().getRawQuery());
            queries.add(exchange.getRequestURI().getPath() + "?" + query);
            // Strips a leading "awb=" and everything from the first ';', then decodes. For example
            // "awb=BAG+1;1" becomes "BAG+1", then "BAG 1". Echoing the code lets a test produce
            // answers like DNF by scanning them.
            byte[] answer = URLDecoder.decode(query.replaceAll("^awb=|;.*", ""), "UTF-8").getBytes();
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stop() {
        // Null when the test never called serve.
        if (server != null) server.stop(0);
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static String savedLane() throws Exception {
        return new String(Files.readAllBytes(new File(SplashScreenActivity.filePath, "feedlane.txt").toPath()));
    }

    static void assertAnswer(Activity scan, String text, int background) {
        TextView response = scan.findViewById(R.id.textViewResponse);
        assertEquals(text, response.getText().toString());
        assertEquals(background, ((ColorDrawable) response.getBackground()).getColor());
        assertEquals("", text(scan, R.id.editTextBarcodeScan));
    }

    @Test
    public void startOpensScanScreenWhenServerAnswersElseConnectivityScreen() throws Exception {
        // Nothing listens yet, so the launcher is expected to end on the connectivity screen.
        assertTrue(Launch.start(url) instanceof ConnectivityActivity);
        SplashScreenActivity splash = Robolectric.setupActivity(SplashScreenActivity.class);
        splash.onBackPressed();
        assertFalse(splash.isFinishing());

        serve();
        Activity screen = Launch.start(url);
        assertTrue(screen instanceof ScanActivity);
        assertEquals("FL1", text(screen, R.id.textview_Feedlane));
        assertEquals("1", savedLane());
    }

    @Test
    public void connectivityTapChecksAgain() throws Exception {
        Activity screen = Launch.start(url);
        screen.onBackPressed();
        assertFalse(screen.isFinishing());

        screen = Launch.act(screen, "tap");
        // The URL follows the colon with no space between them.
        assertEquals("Checking server connection:" + url, ShadowToast.getTextOfLatestToast());
        assertEquals("Server not Connected", text(screen, R.id.textViewServerStatus));
        assertEquals(Color.RED, ((TextView) screen.findViewById(R.id.textViewServerStatus)).getCurrentTextColor());
        ImageView image = screen.findViewById(R.id.imageViewServerConnection);
        assertEquals(R.drawable.cross, shadowOf(image.getDrawable()).getCreatedFromResId());

        serve();
        assertTrue(Launch.act(screen, "tap") instanceof ScanActivity);
    }

    @Test
    public void bagScanShowsTheServersAnswer() throws Exception {
        serve();
        Activity scan = Launch.start(url);
        queries.clear();
        Launch.act(scan, "BAG 1");
        // The request carries the code, with its space encoded as '+', then ';' and the feed lane.
        assertEquals("/BagSorter/getHHTResponse.php?awb=BAG+1;1", queries.get(0));
        assertEquals("BAG 1", text(scan, R.id.textViewPostScan));
        assertAnswer(scan, "BAG 1", GREEN);
        Launch.act(scan, "DNF");
        assertAnswer(scan, "DNF", RED);
        Launch.act(scan, "Server Error: lane");
        // An echoed "Server Error: lane" is expected to show as "No response", not as the server's
        // text.
        assertAnswer(scan, "No response", RED);

        Launch.act(scan, "");
        // The empty scan sends no request, so the count stays at three: BAG 1, DNF and the
        // server-error code.
        assertEquals(3, queries.size());

        ((TextView) scan.findViewById(R.id.editTextBarcodeScan)).setText("BAG2");
        ((TextView) scan.findViewById(R.id.editTextBarcodeScan)).setText("BAG3");
        // BAG3 arrives while BAG2 is still pending. The test expects a toast and a cleared field
        // instead of a second request.
        assertEquals("Waiting for Server Response", ShadowToast.getTextOfLatestToast());
        assertEquals("", text(scan, R.id.editTextBarcodeScan));
        // Running the main looper delivers BAG2's pending answer.
        shadowOf(getMainLooper()).idle();
        assertAnswer(scan, "BAG2", GREEN);

        server.stop(0);
        Launch.act(scan, "BAG4");
        assertAnswer(scan, "Server not Connected", RED);
    }

    @Test
    public void feedlaneScanSetsTheLaneForThisAndTheNextStart() throws Exception {
        serve();
        Activity scan = Launch.start(url);
        Launch.act(scan, "FL3");
        assertAnswer(scan, "Feedlane Updated", GREEN);
        // The test expects the lane as FL03 after a scan, while a start shows the saved lane as
        // FL3.
        assertEquals("FL03", text(scan, R.id.textview_Feedlane));
        assertEquals("3", savedLane());

        Launch.act(scan, "FL7");
        // Only lane 3 is expected to be accepted here. FL7 and the non-numeric FLx are both
        // rejected.
        assertAnswer(scan, "Feedlane not Updated", RED);
        Launch.act(scan, "FLx");
        assertAnswer(scan, "Feedlane not Updated", RED);

        // Resetting the static makes the next start read the lane from feedlane.txt.
        SplashScreenActivity.feedlane = "1"; // a new process
        scan = Launch.start(url);
        assertEquals("FL3", text(scan, R.id.textview_Feedlane));
        queries.clear();
        Launch.act(scan, "BAG5");
        assertTrue(queries.get(0).endsWith("awb=BAG5;3"));
    }

    @Test
    public void eachScreenComesBackToFrontWhenPaused() throws Exception {
        FrontShadow.moved = 0;
        Activity connectivity = Launch.start(url);
        // One move per screen shown: the connectivity screen at start, the scan screen after the
        // tap, then again when the scan screen pauses.
        assertEquals(1, FrontShadow.moved);
        serve();
        Launch.act(connectivity, "tap");
        assertEquals(2, FrontShadow.moved);
        Launch.current.pause();
        assertEquals(3, FrontShadow.moved);
    }
}
