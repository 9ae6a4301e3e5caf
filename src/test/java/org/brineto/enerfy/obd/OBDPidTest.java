/*
 * Feeds raw answer strings to an OBDPid built for one PID and checks calcResponse, which turns a
 * matching answer into a value by the standard OBD-II formula and gives null for no answer, NO
 * DATA, an answer to another PID or one with too few bytes.
 */
package org.brineto.enerfy.obd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class OBDPidTest {

    private static Integer calc(int pid, String response) {
        OBDPid obdPid = new PidBody(1, pid, false);
        obdPid.setResponse(response);
        return obdPid.calcResponse();
    }

    @Test
    public void calcResponseUsesTheObdFormulas() {
        // Rpm is (256*A+B)/4: 0x1A is 26 and 0xF8 is 248, so 26*256+248 = 6904 and 6904/4 = 1726.
        assertEquals(Integer.valueOf(1726), calc(0x0C, "41 0C 1A F8"));
        // Spaces are optional; speed is A itself, 0x32 = 50 km/h.
        assertEquals(Integer.valueOf(50), calc(0x0D, "410D32"));
        // Coolant temperature is A-40: 0x7B is 123, less 40 gives 83.
        assertEquals(Integer.valueOf(83), calc(0x05, "41 05 7B"));
    }

    @Test
    public void calcResponseIsNullWithoutAnAnswer() {
        assertNull(calc(0x0C, null));
        assertNull(calc(0x0C, "NO DATA"));
        // an answer to another pid, and one cut short
        assertNull(calc(0x0C, "41 0D 32"));
        // Rpm needs two data bytes after 41 0C, so one byte gives null.
        assertNull(calc(0x0C, "41 0C 1A"));
    }
}
