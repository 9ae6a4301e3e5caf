package org.brineto.enerfy.obd;

import android.content.Context;
import android.os.Handler;

/**
 * A GoPoint dongle on a classic Bluetooth link. It takes the ELM327 text requests; its set-up is a
 * warm start (which keeps the adapter's stored settings) instead of a full reset, then echo,
 * linefeeds and headers off and the automatic protocol search.
 */
public class ProtocolGoPoint extends ProtocolELM {

    private static final String[] SET_UP = {
            "ATWS",  // warm start
            "ATE0",  // echo off
            "ATL0",  // linefeeds off
            "ATH0",  // headers off
            "ATSP0"  // protocol: automatic
    };

    public ProtocolGoPoint(Context context, NetworkBT network, OBDLogService logService, int driveMode,
                           OBDExecution exec, Handler handler) {
        super(context, network, logService, driveMode, exec, handler);
    }

    @Override
    public DeviceItem.ProtocolType getObdProtocolType() {
        return DeviceItem.ProtocolType.GoPoint;
    }

    @Override
    protected String[] getSetUpCommands() {
        return SET_UP;
    }
}
