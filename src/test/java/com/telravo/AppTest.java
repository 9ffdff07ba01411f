/*
 * Launches MainActivity from the package's launch intent under Robolectric, looks up the
 * AndroidTools module in the React context, and calls it as JavaScript would, recording callback
 * arguments in answers. A local HTTP server serves a 400,000-byte body in two halves and holds
 * back the second half until a notification appears, so the download tests can catch the progress
 * notification mid-transfer. awaitAnswer drives the main looper until a callback arrives, and it
 * releases the server when it sees a notification. JUnit makes a new instance for each test, so
 * the fields, the latch and the server start fresh each time.
 */
package com.telravo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactContext;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** The JavaScript side: starts the app as its launcher does and calls the module that the app registered. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * The body served for /app.apk, sized so it splits into two writes of 200,000 bytes.
     */
    private static final byte[] APK = new byte[400_000];

    static {
        // Each byte is its index cast to byte, so values cycle through all 256 byte values and a
        // shifted or cut copy fails the byte-for-byte comparison.
        for (int i = 0; i < APK.length; i++) {
            APK[i] = (byte) i;
        }
    }

    private MainActivity activity;
    private ReactContext reactContext;
    private AndroidToolsModule tools;
    private final List<Object> answers = new ArrayList<>();
    /**
     * Records the first argument, or "called" when the callback is invoked with none, so a bare
     * callback still shows up in answers.
     */
    private final Callback callback = args -> answers.add(args.length > 0 ? args[0] : "called");
    private HttpServer server;
    /**
     * Counts hits on /app.apk so a test can prove that no download was made.
     */
    private final AtomicInteger requests = new AtomicInteger();
    /**
     * Released by awaitAnswer once any notification is posted, and awaited by the server before it
     * writes the second half.
     */
    private final CountDownLatch notified = new CountDownLatch(1);
    /**
     * Set once any posted notification uses the layout_notification custom view, and it stays set
     * after that.
     */
    private boolean progressShown;

    @Before
    public void startApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Resolves the activity from the manifest's launcher entry, so the test starts the app the
        // way the launcher does.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        // setup() runs create, start and resume, and resume hands the activity to the React
        // context, which the first test checks.
        activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        reactContext = ((ReactApplication) activity.getApplication()).getReactNativeHost().getReactContext();
        tools = (AndroidToolsModule) reactContext.getNativeModule("AndroidTools");

        // Port 0 lets the system choose a free port, which is read back later with
        // getAddress().getPort().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/app.apk", exchange -> {
            requests.incrementAndGet();
            // Declares the full 400,000-byte length, so the client expects the whole body even
            // while the server pauses midway.
            exchange.sendResponseHeaders(200, APK.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(APK, 0, 200_000);
                body.flush();
                // Waits up to 10 seconds for the test thread to see a notification, then writes
                // the rest even if none was seen.
                notified.await(10, TimeUnit.SECONDS);
                body.write(APK, 200_000, APK.length - 200_000);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the server thread can see that it was
                // interrupted.
                Thread.currentThread().interrupt();
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void startsMainActivityWithAndroidToolsRegistered() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        CharSequence shown = ((TextView) content.getChildAt(0)).getText();
        System.out.println("MainActivity is running and shows: " + shown);
        assertEquals("telravo", shown.toString());
        assertNotNull(tools);
        assertSame(activity, reactContext.getCurrentActivity());
        // The module is expected to keep the same context in a static field.
        assertSame(reactContext, AndroidToolsModule.reactContext);
    }

    @Test
    public void checkPermissionAnswersWhetherStorageIsGranted() {
        // Expected answers in order: false before the grant, true after it, and false for CAMERA
        // even though storage is granted.
        tools.checkPermission("SDCARD", callback);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        tools.checkPermission("SDCARD", callback);
        tools.checkPermission("CAMERA", callback);
        assertEquals(List.of(false, true, false), answers);
    }

    @Test
    public void requestPermissionsAsksForStorageAndCallsBackOnce() {
        tools.requestPermissions("SDCARD", callback);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(23, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        int[] granted = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED};
        // The result is delivered twice, and answers must still hold a single "called".
        activity.onRequestPermissionsResult(23, request.requestedPermissions, granted);
        activity.onRequestPermissionsResult(23, request.requestedPermissions, granted);
        assertEquals(List.of("called"), answers);
    }

    @Test
    public void downloadRenamesFileShowsProgressAndAnswersTrue() throws Exception {
        // The file is written as "app.apk.downing" and must end up as "app.apk", without the
        // suffix.
        tools.downLoadAPK(url(server.getAddress().getPort()), dir(), "app.apk.downing", true, callback);
        // a second call while the first runs is ignored
        tools.downLoadAPK(url(server.getAddress().getPort()), dir(), "b.apk.downing", true, args -> answers.add("b"));
        awaitAnswer();
        assertTrue("progress notification with layout_notification", progressShown);
        // Once the download is done, no notification may be left.
        assertEquals(0, shadowOf(notificationManager()).size());
        assertArrayEquals(APK, Files.readAllBytes(new File(dir(), "app.apk").toPath()));
        assertFalse(new File(dir(), "app.apk.downing").exists());
        assertEquals(List.of(true), answers);
    }

    @Test
    public void downloadThenInstallOpensInstallScreen() throws Exception {
        // With justDown false, the module is expected to open the install screen after the
        // download.
        download(server.getAddress().getPort(), false);
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("com.telravo.app.provider", install.getData().getAuthority());
        assertEquals(List.of(true), answers);
    }

    @Test
    public void downloadFromUnreachableServerOrMissingFileAnswersFalseAndLeavesNoFile() throws Exception {
        int closedPort;
        // Binding port 0 and closing the socket gives a port nothing listens on, so the connection
        // is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        download(closedPort, true);
        assertEquals(List.of(false), answers);
        assertFalse(new File(dir(), "app.apk.downing").exists());

        answers.clear();
        // Sends a 404 with a full body, so a failed download must be detected from the status code
        // alone.
        server.createContext("/gone.apk", exchange -> {
            exchange.sendResponseHeaders(404, APK.length);
            exchange.getResponseBody().write(APK);
            exchange.close();
        });
        tools.downLoadAPK(url(server.getAddress().getPort()).replace("app", "gone"), dir(), "gone.apk.downing", true, callback);
        awaitAnswer();
        assertEquals(List.of(false), answers);
        assertFalse(new File(dir(), "gone.apk").exists());
        assertFalse(new File(dir(), "gone.apk.downing").exists());
    }

    @Test
    public void installApkOfFileAlreadyThereGrantsContentUri() throws Exception {
        File apk = new File(dir(), "app.apk");
        Files.write(apk.toPath(), APK);
        tools.installAPK(apk.getPath());
        // The target "app.apk" already exists, so the callback must answer true straight away and
        // the server must get no request.
        tools.downLoadAPK(url(server.getAddress().getPort()), dir(), "app.apk.downing", true, callback);
        assertEquals("answered at once, no request", List.of(true), answers);
        assertEquals(0, requests.get());

        tools.installAPK(apk.getPath());
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("content", install.getData().getScheme());
        assertEquals("com.telravo.app.fileprovider", install.getData().getAuthority());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // installAPK takes no callback, so answers still holds only the download's true.
        assertEquals("answered once", List.of(true), answers);
    }

    private String dir() {
        return activity.getFilesDir().getPath();
    }

    private static String url(int port) {
        return "http://127.0.0.1:" + port + "/app.apk";
    }

    private NotificationManager notificationManager() {
        return (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Downloads under the fixed name "app.apk.downing" and waits for the answer.
     */
    private void download(int port, boolean justDown) throws InterruptedException {
        tools.downLoadAPK(url(port), dir(), "app.apk.downing", justDown, callback);
        awaitAnswer();
    }

    /** Ion answers on the main looper: idle it until the callback comes, noting the progress notification. */
    private void awaitAnswer() throws InterruptedException {
        // Allows up to 1,500 rounds of idling plus a 20 ms sleep, about 30 seconds of sleeping,
        // and stops as soon as an answer arrives. On timeout it just returns, and the caller's
        // assertions then fail.
        for (int i = 0; i < 1500 && answers.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Notification notification : shadowOf(notificationManager()).getAllNotifications()) {
                // The |= keeps the flag true once it has matched.
                progressShown |= notification.contentView.getLayoutId() == R.layout.layout_notification;
                // Counting down after the latch reaches zero has no effect, so repeated
                // notifications are harmless.
                notified.countDown();
            }
            Thread.sleep(20);
        }
    }
}
