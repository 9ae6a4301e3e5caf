package org.brineto.enerfy.obd;

import android.content.Context;
import android.os.Handler;

import java.io.IOException;

/**
 * An ELM327 adapter on a classic Bluetooth link (serial port). Its set-up resets the adapter and
 * sets it to answer plainly: echo off, no linefeeds, spaces between bytes, no headers, and the
 * car's bus protocol found automatically. Every set-up command must be answered (an AT command
 * answers "OK", the reset the adapter's name); "?" or no answer means the device is not this
 * adapter.
 */
public class ProtocolELM extends ProtocolManager {

    private static final String[] SET_UP = {
            "ATZ",   // reset
            "ATE0",  // echo off
            "ATL0",  // linefeeds off
            "ATS1",  // spaces on
            "ATH0",  // headers off
            "ATSP0"  // protocol: automatic
    };

    public ProtocolELM(Context context, NetworkBT network, OBDLogService logService, int driveMode,
                       OBDExecution exec, Handler handler) {
        super(context, network, logService, driveMode, exec, handler);
    }

    @Override
    public DeviceItem.ProtocolType getObdProtocolType() {
        return DeviceItem.ProtocolType.ELM;
    }

    /**
     * The AT commands sent on each new link, in order.
     */
    protected String[] getSetUpCommands() {
        return SET_UP;
    }

    @Override
    protected boolean setUp() throws IOException {
        for (String command : getSetUpCommands()) {
            String answer = request(command);
            if (answer == null || answer.isEmpty() || answer.equals("?")) {
                log(String.format("set-up %s: %s", command, answer == null ? "no answer" : "'" + answer + "'"));
                return false;
            }
        }
        return true;
    }
}
