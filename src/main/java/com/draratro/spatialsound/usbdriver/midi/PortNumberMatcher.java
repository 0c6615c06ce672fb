/*
 * A one-argument Kotlin predicate that casts its argument to MidiOutputPort and returns Boolean
 * true when that port's getDeviceId() equals the number given at construction.
 */
package com.draratro.spatialsound.usbdriver.midi;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class PortNumberMatcher extends Lambda<Object> implements Function1<Object, Object> {

    public final int portNumber;

    public PortNumberMatcher(int portNumber) {
        super(1);
        this.portNumber = portNumber;
    }

    @Override
    public Object invoke(Object obj) {
        return matches((MidiOutputPort) obj);
    }

    public final Boolean matches(MidiOutputPort port) {
        return Boolean.valueOf(port.getDeviceId() == this.portNumber);
    }
}
