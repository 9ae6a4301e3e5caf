package com.ralmezo.protocol;

import android.util.Log;

import com.ralmezo.comm.Commbox;
import com.ralmezo.comm.DataArray;
import com.ralmezo.comm.Frame;

public class VPW implements Protocol
{
    private short headByte;
    private short targetByte;
    private short sourceByte;
    private int parameter;
    
    public VPW() {
        this.headByte = 0;
        this.targetByte = 0;
        this.sourceByte = 0;
        this.parameter = 0;
    }
    
    public VPW(final short headByte, final short targetByte, final short sourceByte) {
        this.headByte = 0;
        this.targetByte = 0;
        this.sourceByte = 0;
        this.parameter = 0;
        this.headByte = headByte;
        this.targetByte = targetByte;
        this.sourceByte = sourceByte;
    }
    
    /**
     * Packs only when parameter bit 0x800 is set; otherwise it returns an empty frame. Layout is
     * head, target, source, data, then one CRC byte, so the data must fit in 19996 entries.
     */
    public Frame pack(final DataArray dataArray) {
        final short[] array = new short[20000];
        final Frame frame = new Frame(1);
        if ((this.parameter & 0x800) != 0x0) {
            array[0] = this.headByte;
            array[1] = this.targetByte;
            array[2] = this.sourceByte;
            for (int i = 0; i < dataArray.length(); ++i) {
                array[3 + i] = dataArray.get(i);
            }
            final int n = 3 + dataArray.length();
            // The CRC is seeded with 0xFF and covers the three header bytes as well as the data.
            short crc = 255;
            for (int j = 0; j < n; ++j) {
                crc = this.getCRC(array[j], crc);
            }
            short n2;
            // ~ on a value from 0 to 255 is always negative, so adding 256 gives 255 minus the low
            // byte. For example, 0x12 becomes -19, then 237 (0xED).
            if ((n2 = (short)~(crc & 0xFF)) < 0) {
                n2 += 256;
            }
            array[n] = n2;
            frame.add(new DataArray(array, n + 1));
        }
        return frame;
    }
    
    /**
     * Reassembles received blocks into messages when parameter bit 0x1000 is set, then replaces
     * the contents of frame with them. Frames of four bytes or fewer are dropped.
     */
    public void unpack(final Frame frame) {
        if ((this.parameter & 0x1000) != 0x0) {
            final Frame frame2 = new Frame();
            DataArray dataArray = new DataArray();
            // sequence number expected in the next block of a multi-block message
            short sequence = 1;
            for (int k = 0; k < frame.count(); ++k) {
                final DataArray value = frame.get(k);
                Log.d("xtool", "in data: " + value.toString());
                if (value.length() >= 11) {
                    int offset;
                    // A repeated first byte is skipped by shifting every block index by one.
                    if (value.get(0) == value.get(1)) {
                        offset = 1;
                    }
                    else {
                        offset = 0;
                    }
                    // 11-byte blocks, byte 5 of each block holds its sequence number
                    for (int l = offset; l + 9 < value.length(); l += 11) {
                        final short blockNumber;
                        // Block 1 starts a new message: any pending message is flushed first, then
                        // bytes 3-4 and 6-9 are kept. Later blocks add only bytes 6-9.
                        if ((blockNumber = value.get(5 + l)) == 1) {
                            if (dataArray.length() > 0) {
                                frame2.add(dataArray);
                                dataArray = new DataArray();
                            }
                            for (int n2 = 3 + l; n2 < 5 + l; ++n2) {
                                dataArray.add(value.get(n2));
                            }
                            for (int n3 = 6 + l; n3 < 10 + l; ++n3) {
                                dataArray.add(value.get(n3));
                            }
                            sequence = 2;
                        }
                        else {
                            if (blockNumber == sequence) {
                                for (int n5 = 6 + l; n5 < 10 + l; ++n5) {
                                    dataArray.add(value.get(n5));
                                }
                            }
                            else {
                                // A block out of order discards the partial message, and expected
                                // becomes 1 after the increment, so only a new block 1 resumes
                                // collection.
                                dataArray = new DataArray();
                                sequence = 0;
                            }
                            ++sequence;
                        }
                    }
                }
                else if (value.length() > 4) {
                    // A short frame is a complete message by itself: pending blocks are flushed
                    // first, and its last byte is not copied.
                    if (dataArray.length() > 0) {
                        frame2.add(dataArray);
                        dataArray = new DataArray();
                    }
                    int l;
                    if (value.length() >= 2 && value.get(0) == value.get(1)) {
                        l = 1;
                    }
                    else {
                        l = 0;
                    }
                    for (int n7 = l + 3; n7 < value.length() - 1; ++n7) {
                        dataArray.add(value.get(n7));
                    }
                    frame2.add(dataArray);
                    dataArray = new DataArray();
                }
            }
            if (dataArray.length() > 0) {
                frame2.add(dataArray);
            }
            frame.clear();
            for (int l = 0; l < frame2.count(); ++l) {
                final DataArray value2 = frame2.get(l);
                Log.d("xtool", "in msg: " + value2.toString());
                frame.add(value2);
            }
        }
    }
    
    /**
     * One byte, MSB first, of a CRC-8. XOR with 0xE, shift, then OR 1 equals shifting and XOR with
     * 0x1D. Bits above the low byte are not cleared; they never reach the low byte, and pack masks
     * them off.
     */
    public short getCRC(short n, short n2) {
        for (short n3 = 8; --n3 >= 0; n <<= 1) {
            if (((n ^ n2) & 0x80) != 0x0) {
                n2 = (short)((n2 ^ 0xE) << 1 | 0x1);
            }
            else {
                n2 <<= 1;
            }
        }
        return n2;
    }
    
    public void initWithPacketHead(final short headByte, final short targetByte, final short sourceByte) {
        this.headByte = headByte;
        this.targetByte = targetByte;
        this.sourceByte = sourceByte;
    }
    
    public void protocolWithPacketHead(final short n, final short n2, final short n3) {
        this.initWithPacketHead(n, n2, n3);
    }
    
    public void setPacketHead(final short headByte, final short targetByte, final short sourceByte) {
        this.headByte = headByte;
        this.targetByte = targetByte;
        this.sourceByte = sourceByte;
    }
    
    public void setParameter(final int parameter) {
        this.parameter = parameter;
    }
    
    public int getParameter() {
        return this.parameter;
    }
    
    public void headByte(final short headByte) {
        this.headByte = headByte;
    }
    
    public short getHeadByte() {
        return this.headByte;
    }
    
    public void targetByte(final short targetByte) {
        this.targetByte = targetByte;
    }
    
    public short getTargetByte() {
        return this.targetByte;
    }
    
    public void sourceByte(final short sourceByte) {
        this.sourceByte = sourceByte;
    }
    
    public short getSourceByte() {
        return this.sourceByte;
    }
    
    public short getProtocolType() {
        return 243;
    }
    
    public Frame enterSystem() throws InterruptedException {
        // Replaces the packet head before the link is configured.
        this.protocolWithPacketHead((short) 104, (short)106, (short)241);
        // Any failed setup step returns null. An empty frame instead means no reply matched in
        // either attempt.
        if (!Commbox.setProtocol((short)3, true)) {
            return null;
        }
        if (!Commbox.setKeywordFilter((short)0, "0x48,0x6B")) {
            return null;
        }
        if (!Commbox.setCommTime(0, 55, 3000, 200)) {
            return null;
        }
        Commbox.setTimeout(5);
        Thread.sleep(300L);
        final Frame frame = new Frame();
        // At most two attempts, stopping after the first one that yields a reply with 65 at byte
        // 3.
        for (int n2 = 0; n2 < 2; ++n2) {
            final Frame frame2 = new Frame();
            Commbox.sendReceive(2303, new DataArray("0x01,0x00"), frame2);
            for (int n = 0; n < frame2.count(); ++n) {
                final DataArray value = frame2.get(n);
                if (value.length() > 3 && value.get(3) == 65) {
                    frame.add(value);
                }
            }
            if (frame.count() > 0) {
                break;
            }
        }
        // 7679 is 0x1DFF, which sets both 0x800 and 0x1000, so pack and unpack only take effect
        // after this point.
        this.setParameter(7679);
        return frame;
    }
    
    public void quitSystem() {
    }
    
    public boolean setDiagFilter(final Short n) throws InterruptedException {
        new String();
        // The extra byte is written in uppercase hex without padding, so 5 becomes 0x5.
        return Commbox.setKeywordFilter((short)0, String.format("0x48,0x6B,0x%X", n));
    }
    
    public boolean unSetDiagFilter() throws InterruptedException {
        // Restores the two-byte filter set in enterSystem.
        return Commbox.setKeywordFilter((short)0, "0x48,0x6B");
    }
}
