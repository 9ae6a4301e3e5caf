// Stand-in for the diagnostic box SDK's com.ralmezo.protocol.Protocol (the SDK is not served): the type a
// bus protocol of the box implements, VPW (J1850 VPW) here. Nothing calls through it, so it declares no
// members.
package com.ralmezo.protocol;

public interface Protocol {
}
