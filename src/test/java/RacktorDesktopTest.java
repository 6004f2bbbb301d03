/*
 * Starts the sketch through main() on BlueCove's emulator stack, then runs the steps in name order
 * against one shared sketch, so each step depends on the state the previous steps left. Helpers
 * find the sketch among the open frames, look up MIDI ports by name, and inject messages into
 * "Racktor in". Other helpers attach receivers that turn each ShortMessage into a "command channel
 * data1 data2" string queued for polling. A separate JVM running RacktorDevice plays the Bluetooth
 * device: its printed four-number lines are queued in atDevice, and its stdin carries messages
 * back.
 */
import static org.junit.Assert.*;

import java.awt.*;
import java.io.PrintStream;
import java.util.Scanner;
import java.util.concurrent.*;
import javax.sound.midi.*;
import javax.swing.JFrame;

import org.junit.*;
import org.junit.runners.MethodSorters;

/** One sketch, started as main() starts it, through the jobs in order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RacktorDesktopTest
{
	static Racktor_Desktop sketch;
	static final BlockingQueue<String> fromOut = new LinkedBlockingQueue<String>();
	static final BlockingQueue<String> atDevice = new LinkedBlockingQueue<String>();
	static Process device;

	@BeforeClass
	public static void start() throws Exception {
		// Set before main() so that the Bluetooth stack the sketch loads is the emulator.
		System.setProperty("bluecove.stack", "emulator");
		Racktor_Desktop.main(new String[0]);
		sketch = waitFor(RacktorDesktopTest::findSketch);
		// Waits for state 3 or higher before attaching to Racktor out, because port() gives null
		// for a name that no device has yet.
		waitFor(() -> Racktor_Desktop.state >= 3 ? true : null);
		listen("Racktor out", fromOut);
	}

	@AfterClass
	public static void end() {
		device.destroy();
	}

	/**
	 * Calls check every 100 ms, up to 600 times, which is about a minute. It returns the first
	 * non-null result, so a check returns null to mean "not yet".
	 */
	static <T> T waitFor(Callable<T> check) throws Exception {
		for (int i = 0; i < 600; i++) {
			T value = check.call();
			if (value != null)
				return value;
			Thread.sleep(100);
		}
		throw new AssertionError("timed out");
	}

	/**
	 * Casts every open frame to JFrame, so any non-Swing frame would make this throw
	 * ClassCastException.
	 */
	static Racktor_Desktop findSketch() {
		for (Frame frame : Frame.getFrames())
			for (Component c : ((JFrame) frame).getContentPane().getComponents())
				if (c instanceof Racktor_Desktop)
					return (Racktor_Desktop) c;
		return null;
	}

	static MidiDevice port(String name) throws Exception {
		for (MidiDevice.Info info : MidiSystem.getMidiDeviceInfo())
			if (info.getName().equals(name))
				return MidiSystem.getMidiDevice(info);
		return null;
	}

	static void listen(String name, final BlockingQueue<String> queue) throws Exception {
		// A fresh transmitter per call. With the stub port, setReceiver adds the receiver to that
		// port's listeners, so NOTE_ON on channel 2, note 60, velocity 90 is queued as "144 2 60
		// 90".
		port(name).getTransmitter().setReceiver(new Receiver() {
			public void send(MidiMessage m, long t) {
				ShortMessage s = (ShortMessage) m;
				queue.add(s.getCommand() + " " + s.getChannel() + " " + s.getData1() + " " + s.getData2());
			}
			public void close() {}
		});
	}

	static void sendIn(int command, int channel, int data1, int data2) throws Exception {
		port("Racktor in").getReceiver().send(new ShortMessage(command, channel, data1, data2), -1);
	}

	@Test
	public void step1Window() throws Exception {
		assertEquals(380, sketch.width);
		waitFor(() -> sketch.StatusText.isEmpty() ? null : true);
		assertEquals(sketch.color(0, 220, 255), sketch.get(300, 0));
		assertEquals(sketch.color(0, 128, 255), sketch.get(300, 164));
		assertEquals(sketch.color(255), sketch.get(300, 100));
	}

	@Test
	public void step2PortsLoopBack() throws Exception {
		BlockingQueue<String> back = new LinkedBlockingQueue<String>();
		listen("Racktor in", back);
		sendIn(ShortMessage.NOTE_ON, 2, 60, 90);
		// Passes only if the port sends a message it received back out to its own listeners.
		assertEquals(ShortMessage.NOTE_ON + " 2 60 90", back.poll(5, TimeUnit.SECONDS));
	}

	@Test
	public void step3BusSendsOnRacktorOut() throws Exception {
		// Type 0 is expected to come out as a control change; step 6 checks the reverse mapping.
		Racktor_Desktop.send(0, 2, 7, 99);
		assertEquals(ShortMessage.CONTROL_CHANGE + " 2 7 99", fromOut.poll(5, TimeUnit.SECONDS));
	}

	/** Starts the device stand-in and queues each four bytes that it prints. */
	static void startDevice() throws Exception {
		device = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Dbluecove.stack=emulator",
				"-cp", System.getProperty("java.class.path"), "RacktorDevice").redirectErrorStream(true).start();
		final Scanner lines = new Scanner(device.getInputStream());
		new Thread(() -> {
			while (lines.hasNextLine()) {
				String line = lines.nextLine();
				// Keeps only lines of exactly four integers, which skips "connected" and any other
				// output, including stderr merged in above.
				if (line.matches("-?\\d+( -?\\d+){3}"))
					atDevice.add(line);
			}
		}).start();
	}

	static void waitForState(int state, String status) throws Exception {
		waitFor(() -> Racktor_Desktop.state == state && sketch.StatusText.equals(status) ? true : null);
	}

	@Test
	public void step4RadioOffThenOn() throws Exception {
		waitForState(4, "Please activate bluetooth on your computer");
		// Checks that state 4 holds while the emulator property is unset; state 5 is expected only
		// once it is set.
		Thread.sleep(2500);
		assertEquals(4, Racktor_Desktop.state);
		System.setProperty("bluecove.emu.rmiRegistry", "true");
		waitForState(5, "Waiting for Racktor bluetooth device to connect...");
	}

	@Test
	public void step5DeviceConnects() throws Exception {
		startDevice();
		waitForState(6, "Racktor transmition is running");
	}

	@Test
	public void step6MidiToDevice() throws Exception {
		sendIn(ShortMessage.NOTE_ON, 2, 60, 90);
		sendIn(ShortMessage.NOTE_OFF, 2, 60, 64);
		sendIn(ShortMessage.CONTROL_CHANGE, 3, 7, 100);
		assertEquals("1 2 60 90", atDevice.poll(5, TimeUnit.SECONDS));
		// A note off reaches the device as type 1 with value 0, the same type a note on uses.
		assertEquals("1 2 60 0", atDevice.poll(5, TimeUnit.SECONDS));
		assertEquals("0 3 7 100", atDevice.poll(5, TimeUnit.SECONDS));
	}

	@Test
	public void step7DeviceToMidi() throws Exception {
		fromOut.clear();
		// Autoflush sends the three lines at once. Each line becomes four bytes at the device, and
		// the type 1 message with value 0 is expected back as a note off.
		new PrintStream(device.getOutputStream(), true).println("0 3 7 100\n1 3 60 100\n1 3 60 0");
		assertEquals(ShortMessage.CONTROL_CHANGE + " 3 7 100", fromOut.poll(5, TimeUnit.SECONDS));
		assertEquals(ShortMessage.NOTE_ON + " 3 60 100", fromOut.poll(5, TimeUnit.SECONDS));
		assertEquals(ShortMessage.NOTE_OFF + " 3 60 0", fromOut.poll(5, TimeUnit.SECONDS));
	}

	@Test
	public void step8DropAndReconnect() throws Exception {
		// Closing the device's stdin ends its read loop, so it closes the connection and exits;
		// the sketch should see this as a drop.
		device.getOutputStream().close();
		waitForState(7, "Racktor bluetooth device is disconnected");
		// Replaces device, so end() destroys only the latest process.
		startDevice();
		waitForState(6, "Racktor transmition is running");
	}

	@Test
	public void step9StopClosesBusAndPorts() throws Exception {
		sketch.stop();
		assertNull(port("Racktor in"));
		assertNull(port("Racktor out"));
	}
}
