package com.draratro.spatialsound.usbdriver.midi;

import H4.l_2;

import I4.n_2;

import java.util.ArrayList;
import java.util.List;

/**
 * Ignores its Integer argument and returns a new ArrayList on every call.
 */
public final class EmptyListFactory extends n_2 implements l_2 {

    public static final EmptyListFactory INSTANCE = new EmptyListFactory();

    public EmptyListFactory() {
        super(1);
    }

    @Override
    public Object a(Object obj) {
        return create((Integer) obj);
    }

    /**
     * A fresh list each time, so callers never share or mutate one instance.
     */
    public final List create(Integer num) {
        return new ArrayList();
    }
}
