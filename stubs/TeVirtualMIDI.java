/*
 * Stand-in for the teVirtualMIDI driver's class (Windows only). Each open port is a javax.sound.midi
 * device: what programs send to it is read by getCommand(), sendCommand() goes out of it.
 */
import java.util.*;
import java.util.concurrent.*;
import javax.sound.midi.*;
import javax.sound.midi.spi.MidiDeviceProvider;

public class TeVirtualMIDI implements MidiDevice
{
	public static final int TE_VM_LOGGING_MISC = 1, TE_VM_LOGGING_RX = 2, TE_VM_LOGGING_TX = 4;
	private static int loggingFlags;
	private static final Map<String, TeVirtualMIDI> ports = new ConcurrentHashMap<String, TeVirtualMIDI>();

	private final MidiDevice.Info info;
	private final BlockingQueue<byte[]> received = new LinkedBlockingQueue<byte[]>();
	private final List<Receiver> listeners = new CopyOnWriteArrayList<Receiver>();
	private volatile boolean shut;

	public static void logging(int flags) {
		loggingFlags = flags;
	}

	public TeVirtualMIDI(String name) {
		info = new MidiDevice.Info(name, "", "", "") {};
		if (ports.putIfAbsent(name, this) != null)
			throw new IllegalStateException("Port name already in use: " + name);
		log(TE_VM_LOGGING_MISC, "created");
	}

	public byte[] getCommand() throws InterruptedException {
		byte[] command;
		while ((command = received.poll(100, TimeUnit.MILLISECONDS)) == null)
			if (shut)
				throw new IllegalStateException("Port is shut down");
		log(TE_VM_LOGGING_RX, "rx " + Arrays.toString(command));
		return command;
	}

	public void sendCommand(byte[] command) throws InvalidMidiDataException {
		log(TE_VM_LOGGING_TX, "tx " + Arrays.toString(command));
		// Only the first three bytes become one short message here, so longer data such as SysEx
		// is cut off. The teVirtualMIDI driver instead passes the whole byte array on.
		ShortMessage message = new ShortMessage(command[0] & 0xFF, command.length > 1 ? command[1] : 0, command.length > 2 ? command[2] : 0);
		for (Receiver receiver : listeners)
			receiver.send(message, -1);
	}

	public void shutdown() {
		shut = true;
		ports.remove(info.getName());
		log(TE_VM_LOGGING_MISC, "shut down");
	}

	private void log(int flag, String what) {
		if ((loggingFlags & flag) != 0)
			System.out.println(info.getName() + " " + what);
	}

	public MidiDevice.Info getDeviceInfo() { return info; }
	public void open() {}
	public void close() {}
	public boolean isOpen() { return !shut; }
	public long getMicrosecondPosition() { return -1; }
	public int getMaxReceivers() { return -1; }
	public int getMaxTransmitters() { return -1; }
	public List<Receiver> getReceivers() { return Collections.emptyList(); }
	public List<Transmitter> getTransmitters() { return Collections.emptyList(); }

	public Receiver getReceiver() {
		return new Receiver() {
			public void send(MidiMessage message, long timeStamp) { received.add(message.getMessage()); }
			public void close() {}
		};
	}

	public Transmitter getTransmitter() {
		return new Transmitter() {
			private Receiver receiver;
			public void setReceiver(Receiver r) {
				listeners.remove(receiver);
				if ((receiver = r) != null)
					listeners.add(r);
			}
			public Receiver getReceiver() { return receiver; }
			public void close() { setReceiver(null); }
		};
	}

	/** Lists the open ports to javax.sound.midi (stubs/META-INF/services). */
	public static class Provider extends MidiDeviceProvider
	{
		public MidiDevice.Info[] getDeviceInfo() {
			return ports.values().stream().map(port -> port.info).toArray(MidiDevice.Info[]::new);
		}

		public MidiDevice getDevice(MidiDevice.Info info) {
			return ports.get(info.getName());
		}
	}
}
