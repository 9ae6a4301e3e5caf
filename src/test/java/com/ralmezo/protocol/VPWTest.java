/*
 * Exercises the VPW protocol class against the Commbox test double. pack prefixes the three header
 * bytes and appends a CRC, unpack rewrites a Frame in place by stripping headers and CRCs and
 * joining numbered blocks into one answer, and enterSystem configures the box and sets the
 * parameter and header itself. Each test builds Frames from hex text and compares results as text.
 * A test that packs or unpacks with mVpw must call setParameter or enterSystem first.
 */
package com.ralmezo.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralmezo.comm.Commbox;
import com.ralmezo.comm.DataArray;
import com.ralmezo.comm.Frame;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class VPWTest {
    // blocks of a VIN answer: header, 49 02, block number, four data bytes, CRC
    private static final String BLOCK1 = "0x48,0x6B,0x10,0x49,0x02,0x01,0x00,0x00,0x00,0x31,0x69";
    /**
     * Block number 0x02 follows BLOCK1's 0x01, so unpack joins their data bytes in this order.
     */
    private static final String BLOCK2 = "0x48,0x6B,0x10,0x49,0x02,0x02,0x47,0x31,0x5A,0x54,0x71";
    /**
     * Block number 0x03; the out-of-order test puts it straight after BLOCK1 to break the
     * sequence.
     */
    private static final String BLOCK3 = "0x48,0x6B,0x10,0x49,0x02,0x03,0x35,0x31,0x38,0x30,0x20";

    /**
     * Its header 0x68, 0x6A, 0xF1 equals what enterSystem sets on a default VPW, so packed output
     * matches in both set-ups.
     */
    private VPW mVpw;

    @Before
    public void setUp() {
        // Commbox keeps static state across tests, such as the connected flag that
        // enterSystemReturnsNullWhenSetUpFails turns off, so each test starts from a reset box.
        Commbox.reset();
        mVpw = new VPW((short) 0x68, (short) 0x6A, (short) 0xF1);
    }

    /**
     * One DataArray per argument, in argument order, as if each had been received separately.
     */
    private static Frame frameOf(String... items) {
        Frame frame = new Frame();
        for (String item : items)
            frame.add(new DataArray(item));
        return frame;
    }

    /**
     * Relies on DataArray's text form being the same "0x.." list as the constants, so a whole
     * Frame compares as one string.
     */
    private static String texts(Frame frame) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < frame.count(); ++i)
            text.append(i > 0 ? " | " : "").append(frame.get(i));
        return text.toString();
    }

    @Test
    public void packAddsHeaderAndCrc() {
        assertEquals(0, mVpw.pack(new DataArray("0x01,0x00")).count());

        mVpw.setParameter(0x800);
        // CRC-8 0x1D, seed 0xFF, inverted, worked by hand: 68 6A F1 01 00 -> 0x17
        assertEquals("0x68,0x6A,0xF1,0x01,0x00,0x17", texts(mVpw.pack(new DataArray("0x01,0x00"))));
        // the catalogue check value of this CRC over the text "123456789" is 0x4B
        mVpw.setPacketHead((short) '1', (short) '2', (short) '3');
        Frame packed = mVpw.pack(new DataArray("0x34,0x35,0x36,0x37,0x38,0x39"));
        DataArray frame = packed.get(0);
        // Three header bytes, six payload bytes and one CRC make 10, so index 9 holds the CRC.
        assertEquals(10, frame.length());
        assertEquals(0x4B, frame.get(9));
    }

    @Test
    public void unpackReassemblesBlocksAndShortFrames() {
        mVpw.setParameter(0x1000);
        // Trace: the output's first array is 49 02 once, then BLOCK1's data 00 00 00 31 and
        // BLOCK2's data 47 31 5A 54, with block numbers dropped. The third frame loses its three
        // header bytes and its CRC, which leaves 41 0D 32.
        Frame frame = frameOf(BLOCK1, BLOCK2, "0x48,0x6B,0x10,0x41,0x0D,0x32,0xBA", "0x48,0x6B,0x10,0x41");
        mVpw.unpack(frame);
        // pending blocks are flushed by the short frame; the frame of four bytes is dropped
        assertEquals("0x49,0x02,0x00,0x00,0x00,0x31,0x47,0x31,0x5A,0x54 | 0x41,0x0D,0x32", texts(frame));
    }

    @Test
    public void unpackDropsPartialMessageOnOutOfOrderBlock() {
        mVpw.setParameter(0x1000);
        Frame frame = frameOf(BLOCK1, BLOCK3, BLOCK2, BLOCK1, BLOCK2, BLOCK3);
        mVpw.unpack(frame);
        // No short frame follows the last BLOCK3, yet the message appears, so pending blocks are
        // also flushed at the end of the frame. The first BLOCK1, the stray BLOCK3 and the BLOCK2
        // after it yield nothing.
        assertEquals("0x49,0x02,0x00,0x00,0x00,0x31,0x47,0x31,0x5A,0x54,0x35,0x31,0x38,0x30", texts(frame));
    }

    @Test
    public void unpackSkipsRepeatedFirstByte() {
        mVpw.setParameter(0x1000);
        // two blocks in one received array, its first byte doubled; then a short frame likewise
        Frame frame = frameOf("0x48," + BLOCK1 + "," + BLOCK2, "0x48,0x48,0x6B,0x10,0x41,0x0D,0x32,0xBA");
        mVpw.unpack(frame);
        // Same output as unpackReassemblesBlocksAndShortFrames: the doubled leading 0x48 is
        // skipped and the one array splits into its two blocks before they are joined.
        assertEquals("0x49,0x02,0x00,0x00,0x00,0x31,0x47,0x31,0x5A,0x54 | 0x41,0x0D,0x32", texts(frame));
    }

    @Test
    public void enterSystemConfiguresBoxAndReturnsReply() throws InterruptedException {
        VPW vpw = new VPW();
        Frame reply = vpw.enterSystem();

        assertEquals(1, reply.count());
        // 0x41 sits at index 3, after the three header bytes, so enterSystem returns the reply
        // without unpacking it.
        assertEquals(0x41, reply.get(0).get(3));
        assertEquals(0x00, reply.get(0).get(4));
        assertEquals(7679, vpw.getParameter());
        assertEquals(0x68, vpw.getHeadByte());
        assertEquals(0x6A, vpw.getTargetByte());
        assertEquals(0xF1, vpw.getSourceByte());
        // packing now works with the head enterSystem set
        assertEquals("0x68,0x6A,0xF1,0x01,0x00,0x17", texts(vpw.pack(new DataArray("0x01,0x00"))));
    }

    @Test
    public void enterSystemReturnsNullWhenSetUpFails() throws InterruptedException {
        // With the box disconnected, set-up fails before enterSystem sets the parameter or the
        // header bytes.
        Commbox.setConnected(false);
        VPW vpw = new VPW();
        assertNull(vpw.enterSystem());
        // parameter never set: pack gives nothing, unpack leaves frames alone
        assertEquals(0, vpw.pack(new DataArray("0x01,0x00")).count());
        Frame frame = frameOf(BLOCK1);
        vpw.unpack(frame);
        assertEquals(BLOCK1, texts(frame));
    }

    @Test
    public void diagFilterSelectsControllerOfReplies() throws InterruptedException {
        mVpw.enterSystem();
        DataArray request = mVpw.pack(new DataArray("0x01,0x0C")).get(0);

        // The box answers from 0x10, as in the blocks' headers, so a filter on 0x18 drops that
        // answer and reply stays empty.
        assertTrue(mVpw.setDiagFilter((short) 0x18));
        Frame reply = new Frame();
        Commbox.sendReceive(2303, request, reply);
        assertEquals(0, reply.count());

        assertTrue(mVpw.setDiagFilter((short) 0x10));
        Commbox.sendReceive(2303, request, reply);
        assertEquals(1, reply.count());

        assertTrue(mVpw.unSetDiagFilter());
        // No clear was needed before the second call because the filtered call left reply empty;
        // here it stops the earlier answer from counting again.
        reply.clear();
        Commbox.sendReceive(2303, request, reply);
        assertEquals(1, reply.count());
    }
}
