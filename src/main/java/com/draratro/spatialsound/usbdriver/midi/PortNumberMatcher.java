package com.draratro.spatialsound.usbdriver.midi;

import H4.l_2;

import I4.n_2;

/**
 * Predicate object: true when a port's device id equals the value passed to the constructor.
 */
public final class PortNumberMatcher extends n_2 implements l_2 {

    public final int portNumber;

    public PortNumberMatcher(int portNumber) {
        super(1);
        this.portNumber = portNumber;
    }

    /**
     * Casts the argument to MidiOutputPort; any other type throws ClassCastException.
     */
    @Override
    public Object a(Object obj) {
        return matches((MidiOutputPort) obj);
    }

    public final Boolean matches(MidiOutputPort port) {
        return Boolean.valueOf(port.getDeviceId() == this.portNumber);
    }
}
