package org.brineto.enerfy.obd;

import java.util.List;

/**
 * A named list of PIDs that a protocol asks for on every sample. The PIDs fill the sample's PID
 * slots in list order (see SampleItem: slot 0 is rpm, slot 1 speed), ten at most.
 */
public class PidHead {

    private String mName;
    private List<PidBody> mPids;

    public PidHead(String name, List<PidBody> pids) {
        mName = name;
        mPids = pids;
    }

    public List<PidBody> getPids() {
        return mPids;
    }

    @Override
    public String toString() {
        return String.format("%s: %s", mName, mPids);
    }
}
