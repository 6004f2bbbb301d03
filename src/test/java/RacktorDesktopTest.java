import static org.junit.Assert.*;

import java.awt.*;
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

	@BeforeClass
	public static void start() throws Exception {
		Racktor_Desktop.main(new String[0]);
		sketch = waitFor(RacktorDesktopTest::findSketch);
		waitFor(() -> Racktor_Desktop.state >= 3 ? true : null);
		listen("Racktor out", fromOut);
	}

	static <T> T waitFor(Callable<T> check) throws Exception {
		for (int i = 0; i < 300; i++) {
			T value = check.call();
			if (value != null)
				return value;
			Thread.sleep(100);
		}
		throw new AssertionError("timed out");
	}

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

	/** Queues "command channel data1 data2" for each message coming out of the port. */
	static void listen(String name, final BlockingQueue<String> queue) throws Exception {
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
	public void job01WindowShowsBandsAndStatus() throws Exception {
		assertEquals(380, sketch.width);
		assertEquals(204, sketch.height);
		waitFor(() -> sketch.StatusText.isEmpty() ? null : true);
		assertEquals(sketch.color(0, 220, 255), sketch.get(300, 0));
		assertEquals(sketch.color(0, 128, 255), sketch.get(300, 164));
		assertEquals(sketch.color(255), sketch.get(300, 100));
	}

	@Test
	public void job02PortsLoopBack() throws Exception {
		BlockingQueue<String> back = new LinkedBlockingQueue<String>();
		listen("Racktor in", back);
		sendIn(ShortMessage.NOTE_ON, 2, 60, 90);
		assertEquals(ShortMessage.NOTE_ON + " 2 60 90", back.poll(5, TimeUnit.SECONDS));
	}

	@Test
	public void job04BusSendsOnRacktorOut() throws Exception {
		Racktor_Desktop.send(0, 2, 7, 99);
		assertEquals(ShortMessage.CONTROL_CHANGE + " 2 7 99", fromOut.poll(5, TimeUnit.SECONDS));
	}

	@Test
	public void job10StopClosesBusAndPorts() throws Exception {
		sketch.stop();
		assertNull(port("Racktor in"));
		assertNull(port("Racktor out"));
	}
}
