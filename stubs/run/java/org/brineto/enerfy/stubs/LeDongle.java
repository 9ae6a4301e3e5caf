/*
 * Stand-in for an OBD22 dongle on a Bluetooth LE link. It answers the OBD-II requests of
 * CarDongle (no echo, no AT commands) and these requests of its own (documented in the app's
 * ProtocolOBD22), from its CarState:
 *   SN?            the serial number
 *   UUID?          the uuid
 *   EV?            1 when the car is electric, else 0
 *   TRAVELS? <id>  one JSON line per stored travel with a travel id above id, oldest first, or NO DATA
 *   CLEAR <id>     deletes the stored travels up to that id; OK
 */
package org.brineto.enerfy.stubs;

import org.json.JSONObject;

import java.util.List;

public class LeDongle extends CarDongle {

    public LeDongle(CarState car, DongleEnds ends) {
        super(car, ends);
    }

    @Override
    protected String answerOwn(String request) {
        String[] parts = request.trim().split("\\s+");
        String command = parts[0].toUpperCase();
        switch (command) {
            case "SN?":
                return mCar.getSerialNo();
            case "UUID?":
                return mCar.getUuid();
            case "EV?":
                return mCar.isElectric() ? "1" : "0";
            case "TRAVELS?":
            case "CLEAR":
                int travelId = Integer.parseInt(parts[1]);
                if (command.equals("CLEAR")) {
                    mCar.clearTravelsUpTo(travelId);
                    return "OK";
                }
                List<JSONObject> travels = mCar.getTravelsAfter(travelId);
                if (travels.isEmpty()) {
                    return "NO DATA";
                }
                StringBuilder out = new StringBuilder();
                for (JSONObject travel : travels) {
                    if (out.length() > 0) {
                        out.append('\n');
                    }
                    out.append(travel.toString());
                }
                return out.toString();
            default:
                return null;
        }
    }
}
