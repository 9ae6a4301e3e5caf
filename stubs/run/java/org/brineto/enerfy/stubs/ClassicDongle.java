/*
 * Stand-in for an ELM327-style OBD dongle on a classic Bluetooth (serial port) link: the kind the
 * app's ELM, GoPoint and OBD2 protocols talk to. Besides the OBD-II requests of CarDongle it takes
 * the adapter's AT commands the app sends: ATZ (reset) and ATWS (warm start) answer the adapter's
 * name, ATD (defaults) "OK", and all three turn echo back on; ATE0 turns echo off; ATS1, ATL0,
 * ATH0 and ATSP0 answer "OK"; any other AT command "?". While echo is on the request is repeated
 * before its answer, as the adapter does after power-on.
 */
package org.brineto.enerfy.stubs;

public class ClassicDongle extends CarDongle {
    private volatile boolean mEcho = true;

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
                mEcho = true;
                return command.equals("D") ? "OK" : "ELM327 v1.5";
            case "E0":
                mEcho = false;
                return "OK";
            case "S1":
            case "L0":
            case "H0":
            case "SP0":
                return "OK";
            default:
                return "?";
        }
    }
}
