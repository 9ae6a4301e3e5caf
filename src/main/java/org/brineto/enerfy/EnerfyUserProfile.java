/*
 * Parses the profile text once, in the constructor, into a list of Insurance entries and a
 * plugin-data object, which the getters then hand out. EnerfyApp builds a fresh profile from the
 * stored text on each call and checks this list to decide whether the user has insurance.
 */
package org.brineto.enerfy;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The logged-in user's profile as the web layer stores it:
 * {"insurances":[{"serialNo":"..","connectionType":2}], "pluginData":{...}}.
 * A missing or unreadable profile is an empty one.
 */
public class EnerfyUserProfile
{
    private static final String TAG = "EnerfyUserProfile";

    private final List<Insurance> mInsurances = new ArrayList<Insurance>();
    private JSONObject mPluginData = new JSONObject();

    public static class Insurance
    {
        private final String mSerialNo;
        private final int mConnectionType;

        public Insurance(JSONObject json)
        {
            // A missing serialNo gives null, and a missing connectionType gives 0.
            mSerialNo = json.optString("serialNo", null);
            mConnectionType = json.optInt("connectionType", 0);
        }

        public String getSerialNo()
        {
            return mSerialNo;
        }

        /** 2 = electric. */
        public int getConnectionType()
        {
            return mConnectionType;
        }
    }

    public EnerfyUserProfile(String json)
    {
        // Without a stored profile, the list stays empty and the plugin data stays an empty
        // object.
        if (json == null)
            return;
        try {
            JSONObject profile = new JSONObject(json);
            JSONArray insurances = profile.optJSONArray("insurances");
            if (insurances != null) {
                for (int i = 0; i < insurances.length(); i++) {
                    // Entries that are not objects, such as a bare string, are skipped.
                    JSONObject item = insurances.optJSONObject(i);
                    if (item != null)
                        mInsurances.add(new Insurance(item));
                }
            }
            JSONObject pluginData = profile.optJSONObject("pluginData");
            if (pluginData != null)
                mPluginData = pluginData;
        } catch (JSONException e) {
            // Text that is not a JSON object fails at parsing, so the profile stays empty.
            Log.e(TAG, "Unreadable user profile: " + e);
        }
    }

    public List<Insurance> getInsurances()
    {
        // Returns the list itself, so a caller's changes show up in this profile.
        return mInsurances;
    }

    public JSONObject getPluginData()
    {
        return mPluginData;
    }
}
