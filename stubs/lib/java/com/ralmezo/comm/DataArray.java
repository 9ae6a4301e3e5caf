// Stand-in for the diagnostic box SDK's com.ralmezo.comm.DataArray (the SDK is not served): a growable list
// of byte values held as short, written as text like "0x01,0x00".
package com.ralmezo.comm;

import java.util.Arrays;

public class DataArray {
    private short[] mData;
    private int mLength;

    public DataArray() {
        mData = new short[16];
        mLength = 0;
    }

    /** The first length values of data. */
    public DataArray(short[] data, int length) {
        mData = Arrays.copyOf(data, Math.max(length, 16));
        mLength = length;
    }

    /** Comma-separated hex bytes, each with or without 0x, e.g. "0x01,0x00"; bad text throws NumberFormatException. */
    public DataArray(String hexBytes) {
        this();
        for (String item : hexBytes.split(",")) {
            String hex = item.trim();
            if (hex.isEmpty())
                continue;
            if (hex.startsWith("0x") || hex.startsWith("0X"))
                hex = hex.substring(2);
            int value = Integer.parseInt(hex, 16);
            if (value > 0xFF)
                throw new NumberFormatException("Not a byte: " + item);
            add((short) value);
        }
    }

    public int length() {
        return mLength;
    }

    public short get(int index) {
        if (index < 0 || index >= mLength)
            throw new IndexOutOfBoundsException("Index " + index + ", length " + mLength);
        return mData[index];
    }

    public void add(short value) {
        if (mLength == mData.length)
            mData = Arrays.copyOf(mData, mLength * 2);
        mData[mLength++] = value;
    }

    /** The values as "0x48,0x6B,0x10", the form the String constructor reads. */
    @Override
    public String toString() {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < mLength; ++i) {
            if (i > 0)
                text.append(',');
            text.append(String.format("0x%02X", mData[i]));
        }
        return text.toString();
    }
}
