/*
 * Stand-in for a car with an OBD dongle plugged in: the small state the dongle stand-ins
 * (CarDongle, ClassicDongle, LeDongle) answer from. The car part: engine speed (rpm), vehicle
 * speed (km/h), VIN, ignition (off: the car's bus does not answer) and a noisy bus (answers lose
 * their last byte). The dongle part: its serial number and uuid, whether it knows the car is
 * electric, and the travels it has stored (JSON objects with "travelId", oldest first). Every value
 * can be changed while a dongle runs on it.
 */
package org.brineto.enerfy.stubs;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class CarState {
    private int mRpm;
    private int mSpeed;
    private String mVin;
    private boolean mIgnition = true;
    private boolean mNoisyBus;
    private String mSerialNo;
    private String mUuid;
    private final boolean mElectric;
    private final List<JSONObject> mTravels = new ArrayList<>();

    /**
     * @param travels the dongle's stored travels (objects with "travelId"), or null for none
     */
    public CarState(int rpm, int speed, String vin, String serialNo, String uuid, boolean electric,
                    JSONArray travels) throws JSONException {
        mRpm = rpm;
        mSpeed = speed;
        mVin = vin;
        mSerialNo = serialNo;
        mUuid = uuid;
        mElectric = electric;
        if (travels != null) {
            for (int i = 0; i < travels.length(); i++) {
                mTravels.add(new JSONObject(travels.getJSONObject(i).toString()));
            }
        }
    }

    public synchronized int getRpm() {
        return mRpm;
    }

    public synchronized void setRpm(int rpm) {
        mRpm = rpm;
    }

    public synchronized int getSpeed() {
        return mSpeed;
    }

    public synchronized void setSpeed(int speed) {
        mSpeed = speed;
    }

    public synchronized String getVin() {
        return mVin;
    }

    public synchronized boolean isIgnition() {
        return mIgnition;
    }

    public synchronized void setIgnition(boolean on) {
        mIgnition = on;
    }

    public synchronized boolean isNoisyBus() {
        return mNoisyBus;
    }

    public synchronized void setNoisyBus(boolean noisy) {
        mNoisyBus = noisy;
    }

    public synchronized String getSerialNo() {
        return mSerialNo;
    }

    public synchronized String getUuid() {
        return mUuid;
    }

    public synchronized boolean isElectric() {
        return mElectric;
    }

    /**
     * The stored travels with a travel id above travelId, oldest first.
     */
    public synchronized List<JSONObject> getTravelsAfter(int travelId) {
        List<JSONObject> travels = new ArrayList<>();
        for (JSONObject travel : mTravels) {
            if (travel.optInt("travelId") > travelId) {
                travels.add(travel);
            }
        }
        return travels;
    }

    /**
     * Deletes the stored travels with a travel id up to travelId.
     */
    public synchronized void clearTravelsUpTo(int travelId) {
        for (int i = mTravels.size() - 1; i >= 0; i--) {
            if (mTravels.get(i).optInt("travelId") <= travelId) {
                mTravels.remove(i);
            }
        }
    }

    public synchronized int getTravelCount() {
        return mTravels.size();
    }
}
