package org.brineto.enerfy.obd;

/**
 * The PID of a PID head: OBDPid under the name the heads use. The execution makes every PID a
 * PidBody, so a PID taken from a head or from the pre-init list is also an OBDPid.
 */
public class PidBody extends OBDPid {

    public PidBody(int mode, int pid, boolean usePreviousValue) {
        super(mode, pid, usePreviousValue);
    }
}
