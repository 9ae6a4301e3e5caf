// Stand-in for the diagnostic box SDK's com.ralmezo.comm.Frame (the SDK is not served): a list of
// DataArray, one per frame sent or received.
package com.ralmezo.comm;

import java.util.ArrayList;

public class Frame {
    private final ArrayList<DataArray> mItems;

    public Frame() {
        mItems = new ArrayList<>();
    }

    public Frame(int capacity) {
        mItems = new ArrayList<>(capacity);
    }

    public void add(DataArray dataArray) {
        mItems.add(dataArray);
    }

    public int count() {
        return mItems.size();
    }

    public DataArray get(int index) {
        return mItems.get(index);
    }

    public void clear() {
        mItems.clear();
    }
}
