/*
 * Frames outgoing payloads and reassembles incoming replies for a protocol carried over the
 * Commbox link. pack puts the three stored header bytes in front of the payload and adds an
 * inverted 8-bit CRC at the end. unpack strips headers and joins numbered 11-byte blocks into
 * messages. Both depend on bits of the parameter field: until enterSystem or setParameter sets
 * them, pack returns a frame with no entries and unpack leaves its input untouched.
 */
package com.ralmezo.protocol;

import android.util.Log;

import com.ralmezo.comm.Commbox;
import com.ralmezo.comm.DataArray;
import com.ralmezo.comm.Frame;

public class VPW implements Protocol
{
    /**
     * headByte, targetByte and sourceByte hold byte values in shorts; pack writes them in this
     * order before every payload, and they are included in the CRC.
     */
    private short headByte;
    private short targetByte;
    private short sourceByte;
    /**
     * Bit flags: pack only builds a message when 0x800 is set, and unpack only rewrites the frame
     * when 0x1000 is set. Both constructors leave the field at 0.
     */
    private int parameter;
    
    public VPW() {
        this.headByte = 0;
        this.targetByte = 0;
        this.sourceByte = 0;
        this.parameter = 0;
    }
    
    public VPW(final short headByte, final short targetByte, final short sourceByte) {
        this.headByte = headByte;
        this.targetByte = targetByte;
        this.sourceByte = sourceByte;
    }
    
    /**
     * Returns a frame with one entry laid out as head, target, source, payload, CRC, so its length
     * is the payload length plus 4. The payload must fit in the 20000-slot buffer after the three
     * header bytes.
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
            final int length = 3 + dataArray.length();
            // The CRC starts at 0xFF and is folded over every header and payload byte; only its
            // low 8 bits are then inverted.
            short crc = 255;
            for (int j = 0; j < length; ++j) {
                crc = this.getCRC(array[j], crc);
            }
            short inverted;
            // For a value from 0 to 255, ~ always gives -1 to -256, so adding 256 yields 255 minus
            // the CRC byte; e.g. a low byte of 58 gives -59, plus 256, which is 197.
            if ((inverted = (short)~(crc & 0xFF)) < 0) {
                inverted += 256;
            }
            array[length] = inverted;
            frame.add(new DataArray(array, length + 1));
        }
        return frame;
    }
    
    /**
     * Replaces the frame's entries with one payload per message. Entries of 11 or more bytes are
     * read as chains of 11-byte blocks, entries of 5 to 10 bytes as single messages, and shorter
     * ones are dropped. A partial multi-block message and its expected number carry over from one
     * entry to the next.
     */
    public void unpack(final Frame frame) {
        if ((this.parameter & 0x1000) != 0x0) {
            final Frame messages = new Frame();
            DataArray message = new DataArray();
            // sequence number expected in the next block of a multi-block message
            short sequence = 1;
            for (int k = 0; k < frame.count(); ++k) {
                final DataArray received = frame.get(k);
                Log.d("xtool", "in data: " + received.toString());
                if (received.length() >= 11) {
                    int offset;
                    // When the first two bytes are equal, the first is skipped, which shifts every
                    // block by one.
                    if (received.get(0) == received.get(1)) {
                        offset = 1;
                    }
                    else {
                        offset = 0;
                    }
                    // 11-byte blocks, byte 5 of each block holds its sequence number
                    for (int l = offset; l + 9 < received.length(); l += 11) {
                        final short blockNumber;
                        // A block is used as soon as its bytes up to index 9 exist, so a trailing
                        // block may be 10 bytes long. Block 1 starts a message with its bytes 3-4
                        // and 6-9, skipping the number byte.
                        if ((blockNumber = received.get(5 + l)) == 1) {
                            // A new block 1 closes any message still being collected, even if its
                            // later blocks never arrived.
                            if (message.length() > 0) {
                                messages.add(message);
                                message = new DataArray();
                            }
                            for (int i = 3 + l; i < 5 + l; ++i) {
                                message.add(received.get(i));
                            }
                            for (int i = 6 + l; i < 10 + l; ++i) {
                                message.add(received.get(i));
                            }
                            sequence = 2;
                        }
                        else {
                            // A continuation block adds bytes 6-9 only when it carries the
                            // expected number; e.g. blocks 1, 2, 3 give 6 + 4 + 4 = 14 bytes.
                            if (blockNumber == sequence) {
                                for (int i = 6 + l; i < 10 + l; ++i) {
                                    message.add(received.get(i));
                                }
                            }
                            else {
                                // On a gap the partial message is dropped and sequence ends at 1
                                // after the increment. No continuation block can match 1, since
                                // block 1 takes the other branch, so blocks are ignored until the
                                // next block 1.
                                message = new DataArray();
                                sequence = 0;
                            }
                            ++sequence;
                        }
                    }
                }
                else if (received.length() > 4) {
                    // A short entry first closes any multi-block message in progress, then becomes
                    // its own message: the bytes from offset+3 up to but not including the last
                    // byte. For example, 8 bytes with no duplicate give bytes 3 to 6. With a
                    // duplicate first byte and only 5 bytes, nothing is copied and an empty entry
                    // is still added.
                    if (message.length() > 0) {
                        messages.add(message);
                        message = new DataArray();
                    }
                    int l;
                    if (received.length() >= 2 && received.get(0) == received.get(1)) {
                        l = 1;
                    }
                    else {
                        l = 0;
                    }
                    for (int i = l + 3; i < received.length() - 1; ++i) {
                        message.add(received.get(i));
                    }
                    messages.add(message);
                    message = new DataArray();
                }
            }
            // Adds a multi-block message still open when the frame runs out.
            if (message.length() > 0) {
                messages.add(message);
            }
            // The caller's frame is cleared and refilled, so the caller sees the reassembled
            // messages in the same object.
            frame.clear();
            for (int l = 0; l < messages.count(); ++l) {
                final DataArray value = messages.get(l);
                Log.d("xtool", "in msg: " + value.toString());
                frame.add(value);
            }
        }
    }
    
    /**
     * Processes the 8 bits of data from the top down. When bit 7 of data XOR crc is set, (crc ^
     * 0x0E) << 1 | 1 equals (crc << 1) ^ 0x1D, since the shifted low bit is 0. Higher bits of crc
     * are not masked, so callers use crc & 0xFF. Example: data 0x00 with crc 0xFF first gives
     * 0x1E3, low byte 0xE3.
     */
    public short getCRC(short data, short crc) {
        for (short bit = 8; --bit >= 0; data <<= 1) {
            if (((data ^ crc) & 0x80) != 0x0) {
                crc = (short)((crc ^ 0xE) << 1 | 0x1);
            }
            else {
                crc <<= 1;
            }
        }
        return crc;
    }
    
    /**
     * initWithPacketHead, protocolWithPacketHead and setPacketHead all set the same three header
     * bytes and leave parameter as it is.
     */
    public void initWithPacketHead(final short headByte, final short targetByte, final short sourceByte) {
        this.headByte = headByte;
        this.targetByte = targetByte;
        this.sourceByte = sourceByte;
    }
    
    public void protocolWithPacketHead(final short headByte, final short targetByte, final short sourceByte) {
        this.initWithPacketHead(headByte, targetByte, sourceByte);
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
    
    /**
     * Returns null if any of the three Commbox setup calls fails. Otherwise it returns only the
     * raw replies whose byte 3 is 65, and that frame is empty if neither attempt got one.
     */
    public Frame enterSystem() throws InterruptedException {
        this.protocolWithPacketHead((short) 104, (short)106, (short)241);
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
        // At most two request rounds, stopping after the first that yields a matching reply.
        for (int attempt = 0; attempt < 2; ++attempt) {
            final Frame replies = new Frame();
            Commbox.sendReceive(2303, new DataArray("0x01,0x00"), replies);
            for (int i = 0; i < replies.count(); ++i) {
                final DataArray reply = replies.get(i);
                if (reply.length() > 3 && reply.get(3) == 65) {
                    frame.add(reply);
                }
            }
            if (frame.count() > 0) {
                break;
            }
        }
        // Runs whether or not a reply matched. 7679 is 0x1DFF, which sets both the 0x800 bit pack
        // tests and the 0x1000 bit unpack tests; the replies returned here are not passed through
        // unpack.
        this.setParameter(7679);
        return frame;
    }
    
    public void quitSystem() {
    }
    
    /**
     * Adds a third byte, written in upper-case hex, to the two-byte keyword filter set in
     * enterSystem; unSetDiagFilter puts back the two-byte filter.
     */
    public boolean setDiagFilter(final Short filterByte) throws InterruptedException {
        return Commbox.setKeywordFilter((short)0, String.format("0x48,0x6B,0x%X", filterByte));
    }
    
    public boolean unSetDiagFilter() throws InterruptedException {
        return Commbox.setKeywordFilter((short)0, "0x48,0x6B");
    }
}
