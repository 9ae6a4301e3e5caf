/*
 * Delivers push messages as broadcasts with the C2DM receive action, then checks the notification,
 * the badge counter, the WebView opened from the notification, and the receipt and log files that
 * a local BackendServer writes under user 7's directory. setUp starts that server on the app's
 * backend port with token t1 mapped to user 7, stores t1 as the auth token and empties the
 * running-process list so the app counts as not in the foreground. tearDown stops the server.
 * Receipts and uploads arrive from other threads, so waitFor polls the server's files.
 */
package org.brineto.enerfy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.brineto.enerfy.stubs.BackendServer;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

/** A push through the push library reaches the handler; the badge counter. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    @Rule public TemporaryFolder mTemp = new TemporaryFolder();
    private BackendServer mServer;
    private Context mApp;
    private NotificationManager mNm;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        // Token t1 maps to user id 7, whose directory waitFor reads.
        mServer = new BackendServer(AppRun.backendPort(mApp), mTemp.newFolder(), Collections.singletonMap("t1", new BackendServer.User(7, 1, 100, 120, 50)));
        mServer.start();
        PreferenceManager.getDefaultSharedPreferences(mApp).edit().putString("authToken", "t1").commit();
        mNm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        // the app is not in the foreground
        shadowOf((ActivityManager) mApp.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.emptyList());
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    private void push(String... extras) {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
        // Extras come as key/value pairs; an odd count throws on the missing value.
        for (int i = 0; i < extras.length; i += 2)
            intent.putExtra(extras[i], extras[i + 1]);
        mApp.sendBroadcast(intent);
        // Idling the main looper lets the receiver run and post its notification before the
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private File waitFor(String name) throws InterruptedException {
        File file = new File(mServer.getUserDir(7), name);
        // Polls up to 100 times 50 ms, about 5 s, while the file is missing or empty (length 0).
        // The file is returned either way, so a timeout shows up as a failed read or assert.
        for (int i = 0; i < 100 && file.length() == 0; i++)
            Thread.sleep(50);
        return file;
    }

    @Test
    public void pushOpensWebViewAtLaunchUrlCountsBadgeAndPostsReceipt() throws Exception {
        push("pushId", "p1", "title", "Drive", "body", "Scored", "launchUrl", "enerfy://drive/5");

        Notification n = shadowOf(mNm).getNotification(AzureNotificationsHandler.NOTIFICATION_ID);
        assertEquals("Drive", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(1, n.number);
        assertEquals(2, BadgeCounter.Count(mApp));
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(WebViewActivity.class.getName(), open.getComponent().getClassName());
        // The expected URL is built from the app_scheme_name resource, not from the literal sent
        // in the push.
        String launchUrl = mApp.getString(R.string.app_scheme_name) + "://drive/5";
        assertEquals(launchUrl, open.getDataString());

        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, open).setup().get();
        // The WebView is taken as the first child of the activity's content view.
        WebView web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // The launch URL reaches the page URI-encoded in the fragment after #launchUrl=.
        assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("#launchUrl=" + Uri.encode(launchUrl)));

        JSONObject receipt = new JSONArray(new String(Files.readAllBytes(waitFor("receipts.json").toPath()))).getJSONObject(0);
        assertEquals("p1", receipt.getString("pushId"));
        assertEquals(3, receipt.getInt("userAction"));

        BadgeCounter.Clear(mApp);
        assertEquals(1, BadgeCounter.Count(mApp));
        assertNull(shadowOf(mNm).getNotification(AzureNotificationsHandler.NOTIFICATION_ID));
    }

    @Test
    public void pushWithoutBodyOrPushIdShowsNothingButWakesServicePostsReceiptAndUploadsLogs() throws Exception {
        // A log file waiting in the app's logs directory, which the push is expected to upload.
        File logs = new File(mApp.getFilesDir(), "logs");
        logs.mkdirs();
        Files.write(new File(logs, "a.log").toPath(), "log line".getBytes());

        // Only actionBitmap is sent, with no title, body or pushId.
        push("actionBitmap", "5");

        assertTrue(shadowOf(mNm).getAllNotifications().isEmpty());
        // the service is down: the wake-up asks for it
        assertEquals(OBDService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        // The log is uploaded under files/Log in user 7's server directory, with its content
        // unchanged.
        assertEquals("log line", new String(Files.readAllBytes(waitFor("files/Log/a.log").toPath())));
        JSONObject receipt = new JSONArray(new String(Files.readAllBytes(waitFor("receipts.json").toPath()))).getJSONObject(0);
        // A push without pushId is reported with the id "unknown".
        assertEquals("unknown", receipt.getString("pushId"));
    }
}
