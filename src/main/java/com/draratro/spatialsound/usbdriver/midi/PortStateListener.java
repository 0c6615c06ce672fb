/*
 * Callback for a port's state change. MidiInputPort passes state 0 and active false when a port
 * closes.
 */
package com.draratro.spatialsound.usbdriver.midi;

public interface PortStateListener {

    void onPortStateChanged(MidiDeviceInfo.PortInfo portInfo, int state, boolean active);
}
