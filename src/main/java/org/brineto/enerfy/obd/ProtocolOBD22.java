package org.brineto.enerfy.obd;

import android.content.Context;
import android.os.Handler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

/**
 * An OBD22 dongle on a Bluetooth LE link. It answers the OBD-II requests in the ELM327 text form
 * (no AT set-up) and, besides, these plain text requests of its own, each ended by "\r" and
 * answered by lines ended by the prompt '>':
 * <ul>
 * <li>"SN?" - the dongle's serial number (one line).</li>
 * <li>"UUID?" - the dongle's uuid (one line).</li>
 * <li>"EV?" - "1" when the car is electric, "0" when not.</li>
 * <li>"TRAVELS? &lt;id&gt;" - the travels the dongle stores with a travel id above id, oldest first,
 * one JSON object per line ({"travelId": 12, ...}; the prompt character does not occur in them),
 * or "NO DATA".</li>
 * <li>"CLEAR &lt;id&gt;" - deletes the stored travels with a travel id up to id; answers "OK".</li>
 * </ul>
 * The set-up reads the serial number and uuid (the dongle must answer both). After onConnect it
 * reports them (onVin step 2), then step 3 when the dongle says the car is electric. Once the
 * id of the last travel the backend holds is given (setUploadedTravelId), the next round asks for
 * the newer travels and reports them (step 4); clearTravelsIncluding is sent with the next round.
 */
public class ProtocolOBD22 extends ProtocolManager {

    private volatile String mSerialNo;
    private volatile String mUuid;
    private final Object mTravelLock = new Object();
    // Travel id to ask newer travels for, null when none is pending. Guarded by mTravelLock.
    private Integer mUploadedTravelId;
    // Travel id to clear up to, null when none is pending. Guarded by mTravelLock.
    private Integer mClearTravelId;

    public ProtocolOBD22(Context context, NetworkBLE network, OBDLogService logService, int driveMode,
                         OBDExecution exec, Handler handler) {
        super(context, network, logService, driveMode, exec, handler);
    }

    @Override
    public DeviceItem.ProtocolType getObdProtocolType() {
        return DeviceItem.ProtocolType.OBD22;
    }

    /**
     * The id of the last travel the backend holds; the dongle's newer travels are reported (onVin
     * step 4) with the next round.
     */
    public void setUploadedTravelId(int travelId) {
        synchronized (mTravelLock) {
            mUploadedTravelId = travelId;
        }
    }

    /**
     * Asks the dongle (with the next round) to delete its stored travels up to this travel id.
     */
    public void clearTravelsIncluding(int travelId) {
        synchronized (mTravelLock) {
            mClearTravelId = travelId;
        }
    }

    @Override
    protected boolean setUp() throws IOException {
        synchronized (mTravelLock) {
            mUploadedTravelId = null;
        }
        String serialNo = request("SN?");
        String uuid = request("UUID?");
        if (isNoValue(serialNo) || serialNo.isEmpty() || isNoValue(uuid) || uuid.isEmpty()) {
            log(String.format("set-up: serial number '%s', uuid '%s'", serialNo, uuid));
            return false;
        }
        mSerialNo = serialNo;
        mUuid = uuid;
        return true;
    }

    @Override
    protected String getSerialNo(DeviceItem device) {
        return mSerialNo;
    }

    @Override
    protected String getUuid(DeviceItem device) {
        return mUuid;
    }

    @Override
    protected void onConnected(DeviceItem device) throws IOException {
        reportVin(getVin(), mSerialNo, mUuid, new JSONArray(), 2);
        if ("1".equals(request("EV?"))) {
            log("the car is electric");
            reportVin(getVin(), mSerialNo, mUuid, new JSONArray(), 3);
        }
    }

    @Override
    protected void beforeRound() throws IOException {
        Integer clearId;
        Integer uploadedId;
        synchronized (mTravelLock) {
            clearId = mClearTravelId;
            uploadedId = mUploadedTravelId;
            mClearTravelId = null;
            mUploadedTravelId = null;
        }
        if (clearId != null) {
            log(String.format("clear travels up to %d: %s", clearId, request("CLEAR " + clearId)));
        }
        if (uploadedId != null) {
            String answer = request("TRAVELS? " + uploadedId);
            JSONArray travels = new JSONArray();
            if (!isNoValue(answer)) {
                for (String line : answer.split("\n")) {
                    try {
                        JSONObject travel = new JSONObject(line);
                        travel.getInt("travelId");
                        travels.put(travel);
                    } catch (JSONException e) {
                        log("travel not understood: " + line);
                    }
                }
            }
            log(String.format("%d travels after %d", travels.length(), uploadedId));
            if (travels.length() > 0) {
                reportVin(getVin(), mSerialNo, mUuid, travels, 4);
            }
        }
    }
}
