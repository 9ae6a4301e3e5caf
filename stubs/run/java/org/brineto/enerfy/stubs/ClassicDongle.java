/*
 * Stand-in for an ELM327-style OBD dongle on a classic Bluetooth (serial port) link: the kind the
 * app's ELM, GoPoint and OBD2 protocols talk to. Besides the OBD-II requests of CarDongle it takes
 * the adapter's AT commands: ATZ (reset), ATWS (warm start), ATD (defaults) and ATI answer the
 * adapter's name and turn echo and spaces back on; ATE0/ATE1 echo, ATS0/ATS1 spaces, ATL0/ATL1,
 * ATH0/ATH1 and ATSPn answer "OK"; any other AT command "?". While echo is on the request is
 * repeated before its answer, as the adapter does after power-on.
 */
package org.brineto.enerfy.stubs;

import java.io.InputStream;
import java.io.OutputStream;

public class ClassicDongle extends CarDongle {
    public static final String ADAPTER_NAME = "ELM327 v1.5";

    private volatile boolean mEcho = true;

    public ClassicDongle(CarState car, InputStream fromApp, OutputStream toApp) {
        super(car, fromApp, toApp);
    }

    public ClassicDongle(CarState car, DongleEnds ends) {
        super(car, ends);
    }

    @Override
    protected String echo(String request) {
        return mEcho ? request : null;
    }

    @Override
    protected String answerOwn(String request) {
        String command = request.replace(" ", "").toUpperCase();
        if (!command.startsWith("AT")) {
            return null;
        }
        command = command.substring(2);
        switch (command) {
            case "Z":
            case "WS":
            case "D":
            case "I":
                if (!command.equals("I")) {
                    mEcho = true;
                    mSpaces = true;
                }
                return command.equals("D") ? "OK" : ADAPTER_NAME;
            case "E0":
            case "E1":
                mEcho = command.equals("E1");
                return "OK";
            case "S0":
            case "S1":
                mSpaces = command.equals("S1");
                return "OK";
            case "L0":
            case "L1":
            case "H0":
            case "H1":
                return "OK";
            default:
                return command.matches("SP[0-9A-C]") ? "OK" : "?";
        }
    }
}
