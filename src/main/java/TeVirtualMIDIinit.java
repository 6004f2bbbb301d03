/**
 * Thread owning one virtual MIDI port: run() sends back out each command the port receives, until
 * shutdown() shuts the port.
 */
public class TeVirtualMIDIinit extends Thread
{
	private final TeVirtualMIDI port;

	public TeVirtualMIDIinit(String name) {
		port = new TeVirtualMIDI(name);
	}

	/**
	 * Loops back: each command a program sends into the port goes out of it again unchanged.
	 */
	public void run() {
		try {
			while (true)
				port.sendCommand(port.getCommand());
		} catch (Exception ex) {
			// getCommand() throws once the port is shut down
		}
	}

	public void shutdown() {
		port.shutdown();
	}
}
