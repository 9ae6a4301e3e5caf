package org.brineto.enerfy.obd;

/**
 * One OBD-II parameter: the mode and pid to ask for, whether a missing value keeps the previous
 * one, and the last response the dongle gave. calcResponse turns that response into the value the
 * standard OBD-II way. PidBody is this same class under the name the PID heads use: every PID the
 * execution reads is a PidBody, so it can be used as either.
 */
public class OBDPid {

    private final int mMode;
    private final int mPid;
    private final boolean mUsePreviousValue;
    private volatile String mResponse;

    public OBDPid(int mode, int pid, boolean usePreviousValue) {
        mMode = mode;
        mPid = pid;
        mUsePreviousValue = usePreviousValue;
    }

    public int getMode() {
        return mMode;
    }

    public int getPid() {
        return mPid;
    }

    public boolean isUsePreviousValue() {
        return mUsePreviousValue;
    }

    /**
     * The last response text, e.g. "41 0C 1A F8", or null when none came.
     */
    public String getResponse() {
        return mResponse;
    }

    public void setResponse(String response) {
        mResponse = response;
    }

    /**
     * The value of the last response, or null when there is no response, it holds no answer to this
     * mode and pid, or there is no formula for the pid (the raw response is then the value). The
     * answer is found as the bytes following "4M PP" (0x40 + mode, pid); spaces are ignored, so
     * "41 0C 1A F8" and "410C1AF8" both give rpm (256 * 0x1A + 0xF8) / 4 = 1726. Only mode 1 has
     * formulas.
     */
    public Integer calcResponse() {
        String response = mResponse;
        if (response == null || mMode != 1) {
            return null;
        }
        String hex = response.replaceAll("\\s", "").toUpperCase();
        String header = String.format("%02X%02X", 0x40 + mMode, mPid);
        int ix = hex.indexOf(header);
        if (ix < 0) {
            return null;
        }
        int[] data = new int[4];
        int count = 0;
        for (int pos = ix + header.length(); count < data.length && pos + 2 <= hex.length(); pos += 2) {
            try {
                data[count] = Integer.parseInt(hex.substring(pos, pos + 2), 16);
            } catch (NumberFormatException e) {
                break;
            }
            count++;
        }
        int a = data[0];
        int b = data[1];
        int needed;
        int value;
        switch (mPid) {
            case 0x04: // engine load, %
            case 0x11: // throttle position, %
            case 0x2F: // fuel level, %
                needed = 1;
                value = a * 100 / 255;
                break;
            case 0x05: // coolant temperature, °C
            case 0x0F: // intake air temperature, °C
            case 0x46: // ambient air temperature, °C
            case 0x5C: // engine oil temperature, °C
                needed = 1;
                value = a - 40;
                break;
            case 0x0A: // fuel pressure, kPa
                needed = 1;
                value = 3 * a;
                break;
            case 0x0B: // intake manifold pressure, kPa
            case 0x0D: // vehicle speed, km/h
            case 0x33: // barometric pressure, kPa
                needed = 1;
                value = a;
                break;
            case 0x0C: // engine speed, rpm
                needed = 2;
                value = (256 * a + b) / 4;
                break;
            case 0x0E: // timing advance, ° before TDC
                needed = 1;
                value = a / 2 - 64;
                break;
            case 0x10: // MAF air flow rate, g/s
                needed = 2;
                value = (256 * a + b) / 100;
                break;
            case 0x1F: // run time since engine start, s
            case 0x21: // distance with MIL on, km
            case 0x31: // distance since codes cleared, km
                needed = 2;
                value = 256 * a + b;
                break;
            case 0x5E: // engine fuel rate, l/h
                needed = 2;
                value = (256 * a + b) / 20;
                break;
            default:
                return null;
        }
        if (count < needed) {
            return null;
        }
        return value;
    }

    @Override
    public String toString() {
        return String.format("%02X%02X%s", mMode, mPid, mUsePreviousValue ? " (use previous value)" : "");
    }
}
