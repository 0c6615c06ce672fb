// Stand-in for the data listener type of the third-party MIDI plugin (flutter_midi_command, pub.dev, not on
// Maven): the code only holds one in MidiDeviceHandler.listener and calls none of its members.
package listeners;

public interface MidiDataListener {
}
