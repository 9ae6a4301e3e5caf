/*
 * Checks that starting the app brings OBDService up as a foreground service with its notification,
 * and that OBD_CONTROL broadcasts take it out of and back into the foreground. The AppRun rule
 * supplies the started service, the application and an idle step. The second test also reads every
 * file under the app's logs folder to confirm the order of the two transitions.
 */
package org.brineto.enerfy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/** The launched app runs OBDService in the foreground; OBD_CONTROL moves it out and back. */
@RunWith(RobolectricTestRunner.class)
public class ServiceStartTest {
    @Rule public AppRun run = new AppRun();

    @Test
    public void launchRunsTheServiceInTheForeground() {
        OBDService service = run.start();
        // The application must hand out the very instance that start() returned, not just any
        // OBDService.
        assertSame(service, run.app.getObdService());
        Notification note = shadowOf(service).getLastForegroundNotification();
        assertEquals("Drive Service", note.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Close Service", note.actions[0].title.toString());
        // Guards the start state, so the later test's first assertion shows a real change rather
        // than a service that never entered the foreground.
        assertTrue(shadowOf(service).isForegroundStopped() == false);
    }

    @Test
    public void controlBroadcastMovesTheServiceOutOfAndIntoTheForeground() throws Exception {
        OBDService service = run.start();
        run.app.sendBroadcast(new Intent(OBDService.OBD_CONTROL).putExtra("foreground", false));
        // Broadcast delivery is queued, so idling is needed before the service's reaction can be
        // observed.
        run.idle();
        assertTrue(shadowOf(service).isForegroundStopped());
        run.app.sendBroadcast(new Intent(OBDService.OBD_CONTROL).putExtra("foreground", true));
        run.idle();
        assertTrue(!shadowOf(service).isForegroundStopped());
        StringBuilder log = new StringBuilder();
        // Every log file is concatenated, so the ordering check works no matter which file each
        // entry landed in.
        for (File file : new File(run.app.getFilesDir(), "logs").listFiles())
            log.append(new String(Files.readAllBytes(file.toPath())));
        // If the foreground entry were missing its index would be -1 and this would fail; a
        // missing background entry would also give -1 and pass, which the next line rules out.
        assertTrue(log.indexOf("ACTION_SERVICE_BACKGROUND") < log.indexOf("ACTION_SERVICE_FOREGROUND"));
        assertTrue(log.indexOf("ACTION_SERVICE_BACKGROUND") >= 0);
    }
}
