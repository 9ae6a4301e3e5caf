package com.ralmezo.example;

import com.ralmezo.comm.Commbox;
import com.ralmezo.comm.DataArray;
import com.ralmezo.comm.Frame;
import com.ralmezo.protocol.VPW;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Example of the VPW library: enters the system through the diagnostic box (the Commbox stand-in,
 * plugged into its stand-in car), then packs two requests, sends them and unpacks the replies. It
 * runs under Robolectric because VPW logs through android.util.Log.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class VpwExample {

    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(VpwExample.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws InterruptedException {
        Commbox.reset();
        VPW vpw = new VPW();

        Frame reply = vpw.enterSystem();
        for (int i = 0; i < reply.count(); ++i)
            System.out.println("enterSystem reply:  " + reply.get(i));

        // engine speed (mode 01 pid 0C, one short frame) and VIN (mode 09 pid 02, five blocks)
        for (String request : new String[] { "0x01,0x0C", "0x09,0x02" }) {
            DataArray packed = vpw.pack(new DataArray(request)).get(0);
            System.out.println("packed request:     " + packed);

            Frame received = new Frame();
            Commbox.sendReceive(2303, packed, received);
            for (int i = 0; i < received.count(); ++i)
                System.out.println("received frame:     " + received.get(i));

            vpw.unpack(received);
            for (int i = 0; i < received.count(); ++i)
                System.out.println("unpacked message:   " + received.get(i));
        }
    }
}
