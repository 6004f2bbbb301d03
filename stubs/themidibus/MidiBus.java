/*
 * Stand-in for The MidiBus library over javax.sound.midi: one input and one output device, picked
 * by index in availableInputs()/availableOutputs(), with only the members Racktor Desktop calls.
 */
package themidibus;

import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.sound.midi.*;

public class MidiBus implements Receiver
{
	private final List<SimpleMidiListener> listeners = new CopyOnWriteArrayList<SimpleMidiListener>();
	private final MidiDevice input, output;
	private final Transmitter transmitter;
	private final Receiver receiver;

	/**
	 * parent is ignored in this stub. The MidiBus calls matching noteOn, noteOff and
	 * controllerChange methods on the parent. An index of -1 throws here instead of leaving that
	 * side unconnected.
	 */
	public MidiBus(Object parent, int inputIndex, int outputIndex) {
		try {
			input = devices(true).get(inputIndex);
			output = devices(false).get(outputIndex);
			input.open();
			output.open();
			transmitter = input.getTransmitter();
			transmitter.setReceiver(this);
			receiver = output.getReceiver();
		} catch (MidiUnavailableException ex) {
			throw new IllegalStateException(ex);
		}
	}

	private static List<MidiDevice> devices(boolean inputs) {
		List<MidiDevice> found = new ArrayList<MidiDevice>();
		for (MidiDevice.Info info : MidiSystem.getMidiDeviceInfo()) {
			try {
				MidiDevice device = MidiSystem.getMidiDevice(info);
				if ((inputs ? device.getMaxTransmitters() : device.getMaxReceivers()) != 0)
					found.add(device);
			} catch (MidiUnavailableException ex) {
			}
		}
		return found;
	}

	public static String[] availableInputs() {
		return devices(true).stream().map(d -> d.getDeviceInfo().getName()).toArray(String[]::new);
	}

	public static String[] availableOutputs() {
		return devices(false).stream().map(d -> d.getDeviceInfo().getName()).toArray(String[]::new);
	}

	/**
	 * Listeners that are not SimpleMidiListeners throw here, whereas The MidiBus also accepts its
	 * raw and standard listeners.
	 */
	public void addMidiListener(MidiListener listener) {
		listeners.add((SimpleMidiListener) listener);
	}

	public void sendNoteOn(int channel, int pitch, int velocity) {
		sendMessage(ShortMessage.NOTE_ON, channel, pitch, velocity);
	}

	public void sendNoteOff(int channel, int pitch, int velocity) {
		sendMessage(ShortMessage.NOTE_OFF, channel, pitch, velocity);
	}

	public void sendControllerChange(int channel, int number, int value) {
		sendMessage(ShortMessage.CONTROL_CHANGE, channel, number, value);
	}

	private void sendMessage(int command, int channel, int data1, int data2) {
		try {
			receiver.send(new ShortMessage(command, channel, data1, data2), -1);
		} catch (InvalidMidiDataException ex) {
			throw new IllegalArgumentException(ex);
		}
	}

	/** Hands each incoming note and controller change to the listeners. */
	public void send(MidiMessage message, long timeStamp) {
		ShortMessage m = (ShortMessage) message;
		for (SimpleMidiListener l : listeners) {
			if (m.getCommand() == ShortMessage.NOTE_ON)
				l.noteOn(m.getChannel(), m.getData1(), m.getData2());
			else if (m.getCommand() == ShortMessage.NOTE_OFF)
				l.noteOff(m.getChannel(), m.getData1(), m.getData2());
			else if (m.getCommand() == ShortMessage.CONTROL_CHANGE)
				l.controllerChange(m.getChannel(), m.getData1(), m.getData2());
		}
	}

	public void close() {
		transmitter.close();
		input.close();
		output.close();
	}
}
