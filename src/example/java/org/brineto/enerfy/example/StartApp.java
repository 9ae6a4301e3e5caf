package org.brineto.enerfy.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.brineto.enerfy.EnerfyApp;
import org.brineto.enerfy.OBDService;
import org.brineto.enerfy.WebViewActivity;
import org.brineto.enerfy.stubs.BackendServer;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Starts the app under Robolectric, doing only what Android (the host) does: Robolectric creates
 * the Application named in the manifest; this launches the launcher activity, creates the service
 * the app asks for and connects the app's binding to it. Then it prints what the app shows (the
 * foreground notification) and what it broadcast. The backend replacement runs on the port of
 * R.string.backend_url meanwhile.
 *
 * Run: mvn -B -q test -Pstart
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    /** The logged-in user the run gives as input (the web layer would store it). */
    static final String TOKEN = "start-token";
    static final int USER_ID = 1;

    private BackendServer mBackend;

    @After
    public void stopBackend() {
        if (mBackend != null)
            mBackend.stop();
    }

    @Test
    public void start() throws Exception {
        EnerfyApp app = (EnerfyApp) RuntimeEnvironment.getApplication();
        mBackend = new BackendServer(android.net.Uri.parse(app.getString(org.brineto.enerfy.R.string.backend_url)).getPort(), new File("target/start-backend"),
                Collections.singletonMap(TOKEN, new BackendServer.User(USER_ID, 1.0, 100.0, 110, 10.0)),
                new File("src/main/res/raw/obd.json"), null);
        mBackend.start();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("authToken", TOKEN).putInt("userId", USER_ID).commit();
        System.out.println("Application: " + app.getClass().getName()
                + ", backend replacement on http://127.0.0.1:" + mBackend.getPort() + "/");

        OBDService service = launch(app);
        // Let the app's own timers and threads run a little.
        for (int i = 0; i < 3; i++) {
            Thread.sleep(1000);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }

        System.out.println("OBDService running: " + (app.getObdService() != null) + ", bound to the app: "
                + (app.getObdService() == service));
        Notification note = shadowOf(service).getLastForegroundNotification();
        System.out.println("Foreground notification: " + describe(note));
        System.out.println("Broadcasts sent:");
        for (Intent intent : shadowOf(app).getBroadcastIntents())
            System.out.println("  " + intent.getAction() + " " + extras(intent));

        assertSame(service, app.getObdService());
        assertNotNull(note);
        assertEquals("Close Service", note.actions[0].title.toString());
    }

    /**
     * Android's part of a launch: the launcher activity, then the service it asked for (created,
     * started, bound). Returns the running service.
     */
    public static OBDService launch(EnerfyApp app) {
        Robolectric.buildActivity(WebViewActivity.class).setup();
        ShadowApplication host = shadowOf(app);
        Intent started = host.getNextStartedService();
        assertNotNull("the app asked for no service", started);
        assertEquals(OBDService.class.getName(), started.getComponent().getClassName());
        OBDService service = Robolectric.buildService(OBDService.class, started).create().startCommand(0, 1).get();
        ComponentName component = new ComponentName(app, OBDService.class);
        IBinder binder = service.onBind(started);
        // Later bindService calls connect to it, and so do the ones made before it existed.
        host.setComponentNameAndServiceForBindService(component, binder);
        for (ServiceConnection connection : new ArrayList<>(host.getBoundServiceConnections()))
            connection.onServiceConnected(component, binder);
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    static String describe(Notification note) {
        if (note == null)
            return "none";
        Bundle extras = note.extras;
        List<String> actions = new ArrayList<>();
        if (note.actions != null)
            for (Notification.Action action : note.actions)
                actions.add(String.valueOf(action.title));
        return "title \"" + extras.getCharSequence(Notification.EXTRA_TITLE) + "\", text \""
                + extras.getCharSequence(Notification.EXTRA_TEXT) + "\", actions " + actions;
    }

    static String extras(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras == null)
            return "{}";
        List<String> parts = new ArrayList<>();
        for (String key : extras.keySet())
            parts.add(key + "=" + extras.get(key));
        return parts.toString();
    }
}
