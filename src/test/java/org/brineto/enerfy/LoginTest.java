/*
 * EnerfyApp has to take its login state straight from the default shared preferences, since the
 * test writes and removes the keys there and never tells the app object. With no keys it reports
 * logged out, no token, user id 0 and no insurance. With authToken, userId and a userProfile JSON
 * holding one insurance, every getter follows the stored values. Removing the three keys turns the
 * getters back to their empty answers.
 */
package org.brineto.enerfy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The user's values follow what the web layer stores at login and removes at logout. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    @Test
    public void userValuesFollowLoginAndLogout() {
        EnerfyApp app = EnerfyApp.getSingleton(RuntimeEnvironment.getApplication());
        assertFalse(app.isLoggedIn());
        assertNull(app.getAuthToken());
        assertEquals(0, app.getUserId());
        assertFalse(app.hasInsurance());

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // commit() returns only after the write, so the getters called right below already see the
        // new values.
        prefs.edit().putString("authToken", "t1").putInt("userId", 7)
                .putString("userProfile", "{\"insurances\":[{\"serialNo\":\"S1\",\"connectionType\":2}],\"pluginData\":{}}")
                .commit();
        assertTrue(app.isLoggedIn());
        assertEquals("t1", app.getAuthToken());
        assertEquals(7, app.getUserId());
        assertTrue(app.hasInsurance());
        assertEquals("S1", app.getUserProfile().getInsurances().get(0).getSerialNo());

        // The auth token is not checked after logout, only the login flag, the user id and the
        // insurance.
        prefs.edit().remove("authToken").remove("userId").remove("userProfile").commit();
        assertFalse(app.isLoggedIn());
        assertEquals(0, app.getUserId());
        assertFalse(app.hasInsurance());
    }
}
