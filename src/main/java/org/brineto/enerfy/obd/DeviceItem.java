package org.brineto.enerfy.obd;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One computer (dongle or source of drive data) of the OBD execution: its id, name, the link it
 * is reached over and the protocol it speaks. The uuid string is the MAC address for classic
 * Bluetooth and the LE address/uuid for Bluetooth LE. See OBDExecution for the JSON form.
 */
public class DeviceItem {

    public enum NetworkType {
        Bluetooth,
        CoreBluetooth,
        // No link of its own (the external app)
        None
    }

    public enum ProtocolType {
        ELM,
        GoPoint,
        OBD2,
        OBD22,
        External
    }

    private int mComputerId;
    private String mDeviceName;
    private NetworkType mNetworkType;
    private ProtocolType mProtocolType;
    private String mUuidString;

    public DeviceItem(int computerId, String deviceName, NetworkType networkType, ProtocolType protocolType, String uuidString) {
        mComputerId = computerId;
        mDeviceName = deviceName;
        mNetworkType = networkType;
        mProtocolType = protocolType;
        mUuidString = uuidString;
    }

    /**
     * Reads one entry of the execution's "computers" array. An unknown network or protocol name
     * throws JSONException.
     */
    static DeviceItem fromJson(JSONObject json) throws JSONException {
        NetworkType networkType;
        ProtocolType protocolType;
        try {
            networkType = NetworkType.valueOf(json.getString("network"));
            protocolType = ProtocolType.valueOf(json.getString("protocol"));
        } catch (IllegalArgumentException e) {
            throw new JSONException(e.getMessage());
        }
        return new DeviceItem(json.getInt("id"), json.getString("name"), networkType, protocolType,
                json.optString("uuid", ""));
    }

    public int getComputerId() {
        return mComputerId;
    }

    public String getDeviceName() {
        return mDeviceName;
    }

    public NetworkType getNetworkType() {
        return mNetworkType;
    }

    public ProtocolType getProtocolType() {
        return mProtocolType;
    }

    public String getUuidString() {
        return mUuidString;
    }

    @Override
    public String toString() {
        return String.format("%d %s (%s/%s) %s", mComputerId, mDeviceName, mNetworkType, mProtocolType, mUuidString);
    }
}
