/*
 * A shared one-argument Kotlin function object that casts its argument to Integer, then ignores it
 * and returns a new, empty ArrayList on each call.
 */
package com.draratro.spatialsound.usbdriver.midi;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

import java.util.ArrayList;
import java.util.List;

public final class EmptyListFactory extends Lambda<Object> implements Function1<Object, Object> {

    public static final EmptyListFactory INSTANCE = new EmptyListFactory();

    public EmptyListFactory() {
        super(1);
    }

    @Override
    public Object invoke(Object obj) {
        return create((Integer) obj);
    }

    public final List create(Integer num) {
        return new ArrayList();
    }
}
