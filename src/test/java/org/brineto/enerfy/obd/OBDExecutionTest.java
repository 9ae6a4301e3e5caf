/*
 * Loads the bundled OBD execution (raw resource obd) into an OBDExecution under Robolectric and
 * checks what readFromJson builds from it: the computer list with protocol and network types, the
 * first head's rpm and speed PIDs, the first pre-init PID and the text of toString. A second test
 * feeds a computer whose protocol name is unknown and passes only if readFromJson throws
 * JSONException.
 */
package org.brineto.enerfy.obd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.brineto.enerfy.R;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class OBDExecutionTest {

    @Test
    public void readsTheBundledExecution() throws Exception {
        InputStream is = RuntimeEnvironment.getApplication().getResources().openRawResource(R.raw.obd);
        String json = new String(is.readAllBytes(), StandardCharsets.UTF_8);
        is.close();
        OBDExecution exec = new OBDExecution();
        exec.readFromJson(new JSONObject(json));

        List<DeviceItem> computers = exec.getComputers();
        // The bundled file lists five computers; index 0 is the ELM one on classic Bluetooth and
        // index 3 the OBD22 one on CoreBluetooth.
        assertEquals(5, computers.size());
        assertEquals(DeviceItem.ProtocolType.ELM, computers.get(0).getProtocolType());
        assertEquals(DeviceItem.NetworkType.Bluetooth, computers.get(0).getNetworkType());
        assertEquals(DeviceItem.ProtocolType.OBD22, computers.get(3).getProtocolType());
        assertEquals(DeviceItem.NetworkType.CoreBluetooth, computers.get(3).getNetworkType());

        // the head's first two slots are rpm and speed, and every PID is also an OBDPid
        List<PidBody> pids = exec.getHeads().get(0).getPids();
        // 0x0C and 0x0D are the standard OBD-II mode 01 PIDs for engine rpm and vehicle speed.
        assertEquals(0x0C, ((OBDPid) pids.get(SampleItem.PID_SLOT_RPM)).getPid());
        assertEquals(0x0D, pids.get(SampleItem.PID_SLOT_SPEED).getPid());
        // 0x00 is the standard supported-PIDs query, first among the pre-init PIDs.
        assertEquals(0x00, exec.getPidPreInits().get(0).getPid());
        assertTrue(exec.toString().contains("OBDII ELM327"));
    }

    @Test(expected = JSONException.class)
    public void unknownProtocolIsAnError() throws Exception {
        // Telepathy matches no ProtocolType name.
        new OBDExecution().readFromJson(new JSONObject("{\"computers\": [{\"id\": 1, \"name\": \"x\","
                + " \"network\": \"Bluetooth\", \"protocol\": \"Telepathy\"}], \"heads\": [], \"preInits\": []}"));
    }
}
