package org.brineto.enerfy.obd;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The OBD execution: the computers (devices) the app can drive with, the PID heads the protocols
 * ask for on every sample, and the PIDs asked once after connecting (pre-init). It is read from
 * the bundled res/raw/obd.json or the downloaded files/json/obd.json, both in this JSON format:
 *
 * <pre>
 * {
 *   "computers": [
 *     {"id": 1, "name": "ELM327", "network": "Bluetooth", "protocol": "ELM", "uuid": "00:1D:A5:00:00:01"}
 *   ],
 *   "heads": [
 *     {"name": "Standard", "pids": [
 *       {"mode": 1, "pid": 12, "usePreviousValue": false},
 *       {"mode": 1, "pid": 13}
 *     ]}
 *   ],
 *   "preInits": [
 *     {"mode": 1, "pid": 0}
 *   ]
 * }
 * </pre>
 *
 * <ul>
 * <li>"computers" (required): "id" the computer id (int), "name", "network" one of
 * DeviceItem.NetworkType (Bluetooth = classic, CoreBluetooth = LE, None = no link of its own),
 * "protocol" one of DeviceItem.ProtocolType (ELM, GoPoint, OBD2, OBD22, External), "uuid" the MAC
 * address (classic) or LE address/uuid (optional, "" when absent).</li>
 * <li>"heads" (required): each a "name" and its "pids"; "mode" and "pid" are decimal ints (pid 12 =
 * 0x0C), "usePreviousValue" (optional, false) keeps the last value when a sample has none. The
 * first head is the one the protocols poll; its PIDs fill a sample's PID slots in order, mode 1 pid
 * 0x0C (rpm) first and 0x0D (speed) second, ten at most.</li>
 * <li>"preInits" (required): PIDs asked once on connect, in the same form; ten at most are stored
 * with a drive.</li>
 * </ul>
 * A missing required key, a wrong type or an unknown network/protocol name makes readFromJson throw
 * JSONException.
 */
public class OBDExecution {

    private ArrayList<DeviceItem> mComputers = new ArrayList<>();
    private List<PidHead> mHeads = new ArrayList<>();
    private List<OBDPid> mPidPreInits = new ArrayList<>();

    public void readFromJson(JSONObject json) throws JSONException {
        ArrayList<DeviceItem> computers = new ArrayList<>();
        JSONArray jsonComputers = json.getJSONArray("computers");
        for (int i = 0; i < jsonComputers.length(); i++) {
            computers.add(DeviceItem.fromJson(jsonComputers.getJSONObject(i)));
        }

        List<PidHead> heads = new ArrayList<>();
        JSONArray jsonHeads = json.getJSONArray("heads");
        for (int i = 0; i < jsonHeads.length(); i++) {
            JSONObject jsonHead = jsonHeads.getJSONObject(i);
            heads.add(new PidHead(jsonHead.getString("name"), readPids(jsonHead.getJSONArray("pids"))));
        }

        List<OBDPid> preInits = new ArrayList<>(readPids(json.getJSONArray("preInits")));

        mComputers = computers;
        mHeads = heads;
        mPidPreInits = preInits;
    }

    private static List<PidBody> readPids(JSONArray jsonPids) throws JSONException {
        List<PidBody> pids = new ArrayList<>();
        for (int i = 0; i < jsonPids.length(); i++) {
            JSONObject jsonPid = jsonPids.getJSONObject(i);
            pids.add(new PidBody(jsonPid.getInt("mode"), jsonPid.getInt("pid"),
                    jsonPid.optBoolean("usePreviousValue", false)));
        }
        return pids;
    }

    public List<DeviceItem> getComputers() {
        return mComputers;
    }

    public void setComputers(ArrayList<DeviceItem> computers) {
        mComputers = computers;
    }

    public List<PidHead> getHeads() {
        return mHeads;
    }

    public List<OBDPid> getPidPreInits() {
        return mPidPreInits;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append(String.format("OBD execution: %d computers, %d heads, %d pre-init PIDs\r\n",
                mComputers.size(), mHeads.size(), mPidPreInits.size()));
        for (DeviceItem item : mComputers) {
            builder.append(String.format("computer %s\r\n", item));
        }
        for (PidHead head : mHeads) {
            builder.append(String.format("head %s\r\n", head));
        }
        builder.append(String.format("pre-init %s\r\n", mPidPreInits));
        return builder.toString();
    }
}
