/*
 * Robolectric tests of UpdateCheck and the update receiver, using a local HttpServer on the port
 * named in the test settings, which serves the JSON and counts requests. Launching MainActivity
 * starts the check on a background thread, so start() polls the counter, waits a little longer,
 * then idles the main looper so the offer posted through runOnUiThread is shown. The "update"
 * preferences keep the check time between launches within a test, which is why a second launch
 * makes no request.
 */
package app.lingo;

import static app.lingo.MainActivityTest.launch;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The test cfg.properties points the update address at http://localhost:18731/update.json. */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
    private final AtomicInteger requests = new AtomicInteger();
    private HttpServer server;

    private void serve(String json) throws Exception {
        // The new server binds the same port, so the old one must stop first; the request counter
        // is not reset, so counts keep adding up within a test.
        if (server != null) server.stop(0);
        server = HttpServer.create(new InetSocketAddress("localhost", 18731), 0);
        server.createContext("/update.json", x -> {
            requests.incrementAndGet();
            byte[] body = json.getBytes("UTF-8");
            x.sendResponseHeaders(200, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        server.start();
    }

    /**
     * Stopping the server frees the port for the next test.
     */
    @After public void stop() { if (server != null) server.stop(0); }

    /** Starts the app and waits for its check to be answered, and a little longer for any other. */
    private AlertDialog start(int expectedRequests) throws Exception {
        launch();
        // Waits up to 50 × 10 ms for the expected count, then 100 ms more so an extra request
        // would be counted and fail the assert.
        for (int i = 0; i < 50 && requests.get() < expectedRequests; i++) Thread.sleep(10);
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(expectedRequests, requests.get());
        // Gives null when no dialog has been shown.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test public void offersANewerVersionOnceADay() throws Exception {
        serve("{\"versionCode\": 2, \"versionName\": \"2.0\", \"url\": \"https://example.com/lingo.apk\"}");
        AlertDialog d = start(1);
        assertEquals("Lingo 2.0 is available", shadowOf(d).getTitle().toString());
        PayTest.click(d, AlertDialog.BUTTON_POSITIVE);
        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/lingo.apk", view.getDataString());
        // The day's check is stored, so a second launch makes no new request and the count stays
        // at 1.
        start(1);
    }

    @Test public void showsNothingForNoNewerVersionOrABadAnswer() throws Exception {
        serve("{\"versionCode\": 1, \"versionName\": \"1.0\", \"url\": \"https://example.com/\"}");
        assertNull(start(1));
        // Clearing the preferences removes the stored check time so the next launch asks again;
        // bad JSON stores nothing, so the third launch asks too.
        RuntimeEnvironment.getApplication().getSharedPreferences("update", Context.MODE_PRIVATE).edit().clear().commit();
        serve("not json");
        assertNull(start(2));
        assertNull(start(3));                                    // a failed read is tried again
    }

    @Test public void noticeAfterAnUpdate() {
        Context app = RuntimeEnvironment.getApplication();
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // A PACKAGE_REPLACED intent passed straight to the receiver posts nothing, so only
        // MY_PACKAGE_REPLACED leads to a notice.
        new UpdateReceiver().onReceive(app, new Intent(Intent.ACTION_PACKAGE_REPLACED));
        assertEquals(0, shadowOf(nm).size());
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        List<Notification> posted = shadowOf(nm).getAllNotifications();
        assertEquals(1, posted.size());
        // The delivered broadcast posts exactly one notice, using the ic_note icon and text built
        // from the installed versionName.
        assertEquals(R.drawable.ic_note, posted.get(0).getSmallIcon().getResId());
        assertEquals("Lingo is now at version 1.0", posted.get(0).extras.getString(Notification.EXTRA_TEXT));
    }
}
