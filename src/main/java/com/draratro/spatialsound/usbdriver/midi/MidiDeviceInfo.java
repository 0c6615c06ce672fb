/*
 * Immutable description of a MIDI device and of its ports, filled only through constructors and
 * read through getters or the public final fields. The device record holds type, id, port counts,
 * input and output port names, a Bundle of properties, a private flag and a default protocol. The
 * nested PortInfo names one port by type, number and name. Both companion objects are empty and
 * carry no state.
 */
package com.draratro.spatialsound.usbdriver.midi;

public final class MidiDeviceInfo {

    public static final class PortInfo {

        public static final PortInfoCompanion companion = new PortInfoCompanion();
        public final String name;
        public final int portNumber;
        public final int portType;

        /**
         * The parameter order is type, number, name. MidiInputPort.close builds a PortInfo with
         * type 1, its own port index and an empty name when it reports a closed port.
         */
        public PortInfo(int portType, int portNumber, String name) {
            this.portType = portType;
            this.portNumber = portNumber;
            this.name = name;
        }

        public final String getName() {
            return this.name;
        }

        public final int getPortNumber() {
            return this.portNumber;
        }

        public final int getPortType() {
            return this.portType;
        }

        public static final class PortInfoCompanion {
            public PortInfoCompanion() {
            }
        }
    }

    public static final MidiDeviceInfoCompanion companion = new MidiDeviceInfoCompanion();
    public final int defaultProtocol;
    public final int id;
    public final int inputPortCount;
    public final String[] inputNames;
    public final boolean isPrivate;
    public final int outputPortCount;
    public final String[] outputNames;
    public final android.os.Bundle properties;
    public final int type;

    /**
     * The name arrays and the Bundle are kept as the same references the caller passes, so later
     * changes made by the caller show through this object. The counts are not checked against the
     * array lengths.
     */
    public MidiDeviceInfo(int type, int id, int inputPortCount, int outputPortCount, String[] inputNames, String[] outputNames, android.os.Bundle properties, boolean isPrivate, int defaultProtocol) {
        this.type = type;
        this.id = id;
        this.inputPortCount = inputPortCount;
        this.outputPortCount = outputPortCount;
        this.inputNames = inputNames;
        this.outputNames = outputNames;
        this.properties = properties;
        this.isPrivate = isPrivate;
        this.defaultProtocol = defaultProtocol;
    }

    public static final class MidiDeviceInfoCompanion {
        public MidiDeviceInfoCompanion() {
        }
    }

    public final int getDefaultProtocol() {
        return this.defaultProtocol;
    }

    public final int getId() {
        return this.id;
    }

    public final int getInputPortCount() {
        return this.inputPortCount;
    }

    public final int getOutputPortCount() {
        return this.outputPortCount;
    }

    public final android.os.Bundle getProperties() {
        return this.properties;
    }

    public final int getType() {
        return this.type;
    }

    /**
     * The text leaves out the id and both name arrays, so two devices that differ only in those
     * fields print the same.
     */
    @Override
    public String toString() {
        int type = this.type;
        int inputPortCount = this.inputPortCount;
        int outputPortCount = this.outputPortCount;
        android.os.Bundle properties = this.properties;
        boolean isPrivate = this.isPrivate;
        int defaultProtocol = this.defaultProtocol;

        return "MidiDeviceInfo[mType=" + type + ",mInputPortCount=" + inputPortCount + ",mOutputPortCount=" + outputPortCount
                + ",mProperties=" + properties + ",mIsPrivate=" + isPrivate + ",mDefaultProtocol=" + defaultProtocol + "]";
    }
}
