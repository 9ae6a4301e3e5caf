// Stand-in for the diagnostic box SDK's com.ralmezo.protocol.Protocol (the SDK is not served): the type a
// bus protocol of the box implements, VPW (J1850 VPW) here, with only the members a session with the box
// goes through: enter the system, pack requests, unpack replies, quit.
package com.ralmezo.protocol;

import com.ralmezo.comm.DataArray;
import com.ralmezo.comm.Frame;

public interface Protocol {

    /** The box's number for this protocol. */
    short getProtocolType();

    /** Sets the box up for the protocol and wakes the car; null when the set-up fails. */
    Frame enterSystem() throws InterruptedException;

    void quitSystem();

    /** One request's data as the frame(s) to send. */
    Frame pack(DataArray dataArray);

    /** Turns the received frames in frame into the messages they carry, in place. */
    void unpack(Frame frame);
}
