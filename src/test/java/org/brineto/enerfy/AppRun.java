package org.brineto.enerfy;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.brineto.enerfy.example.StartApp;
import org.brineto.enerfy.stubs.BackendServer;
import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.List;

/**
 * A test's run of the app as its host runs it: a logged-in user (as the web layer stores it), the
 * backend replacement on the port of R.string.backend_url, then start() launches the app and its
 * service. The service is destroyed and the backend stopped after the test.
 */
public class AppRun extends ExternalResource {
    public static final String TOKEN = "test-token";
    public static final int USER_ID = 7;

    /** The external-app flavour: flavour.xml's is_external_app true. */
    public static class ExternalApp extends EnerfyApp {
        @Override
        public boolean isExternalApp() {
            return true;
        }
    }

    public EnerfyApp app;
    public OBDService service;
    public BackendServer backend;

    @Override
    protected void before() throws Throwable {
        app = (EnerfyApp) RuntimeEnvironment.getApplication();
        backend = new BackendServer(backendPort(app), app.getDir("backend", Context.MODE_PRIVATE),
                Collections.singletonMap(TOKEN, new BackendServer.User(USER_ID, 1.0, 100.0, 110, 10.0)),
                new File("src/main/res/raw/obd.json"), null);
        backend.start();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("authToken", TOKEN).putInt("userId", USER_ID).commit();
    }

    @Override
    protected void after() {
        try {
            if (service != null)
                service.onDestroy();
        } finally {
            backend.stop();
        }
    }

    public static int backendPort(Context context) {
        return Uri.parse(context.getString(R.string.backend_url)).getPort();
    }

    public OBDService start() {
        service = StartApp.launch(app);
        idle();
        return service;
    }

    /** Runs what is due on the main looper and on the service's own threads' loopers. */
    public void idle() {
        for (Looper looper : new ArrayList<>(ShadowLooper.getAllLoopers()))
            if (looper != Looper.getMainLooper() && looper.getThread().isAlive())
                shadowOf(looper).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The broadcasts the app sent with this action, oldest first. */
    public List<Intent> broadcasts(String action) {
        while (true)
            try {
                List<Intent> found = new ArrayList<>();
                for (Intent intent : shadowOf(app).getBroadcastIntents())
                    if (action.equals(intent.getAction()))
                        found.add(intent);
                return found;
            } catch (ConcurrentModificationException e) {
                // the service's upload thread broadcast meanwhile: read again
            }
    }
}
