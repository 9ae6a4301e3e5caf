package org.brineto.enerfy.obd;

import android.content.Context;
import android.os.Handler;

/**
 * An OBD2 dongle on a classic Bluetooth link. It takes the ELM327 text requests; its set-up sets
 * the adapter's defaults (no reset), then echo, linefeeds and headers off and the automatic
 * protocol search.
 */
public class ProtocolOBD2 extends ProtocolELM {

    private static final String[] SET_UP = {
            "ATD",   // set all to defaults
            "ATE0",  // echo off
            "ATL0",  // linefeeds off
            "ATH0",  // headers off
            "ATSP0"  // protocol: automatic
    };

    public ProtocolOBD2(Context context, NetworkBT network, OBDLogService logService, int driveMode,
                        OBDExecution exec, Handler handler) {
        super(context, network, logService, driveMode, exec, handler);
    }

    @Override
    public DeviceItem.ProtocolType getObdProtocolType() {
        return DeviceItem.ProtocolType.OBD2;
    }

    @Override
    protected String[] getSetUpCommands() {
        return SET_UP;
    }
}
