/*
 * Runs on its own thread: it makes the local adapter discoverable, opens a serial port server and
 * serves one client after another, until opening or accepting fails. Each client's input is read
 * as four-byte messages and passed to Racktor_Desktop.send(). Other threads write back through the
 * static sendData(), which shares out and connected with run(). Racktor_Desktop.state is set to 6
 * on connect and to 7 on drop.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

/**
 * Offers the "Racktor" serial port service and serves one device at a time: four-byte messages
 * (type, channel, number, value) from it go to Racktor_Desktop.send(), sendData() writes to it.
 */
public class WaitThread implements Runnable
{
	static volatile boolean connected = false;
	private static OutputStream out;
	private final LocalDevice local;

	public WaitThread(LocalDevice local) {
		this.local = local;
	}

	/**
	 * Synchronized on the class, so two callers never interleave their four bytes. While no client
	 * is connected, the message is dropped without error.
	 */
	public static synchronized void sendData(byte type, byte channel, byte number, byte value) {
		if (!connected)
			return;
		try {
			out.write(new byte[] {type, channel, number, value});
			out.flush();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	public void run() {
		try {
			local.setDiscoverable(DiscoveryAgent.GIAC);
			StreamConnectionNotifier notifier = (StreamConnectionNotifier) Connector.open("btspp://localhost:" + new UUID(0x1101) + ";name=Racktor");
			while (true) {
				StreamConnection connection = notifier.acceptAndOpen();
				DataInputStream in = connection.openDataInputStream();
				// out is assigned before the volatile connected is set to true, so a sendData()
				// call that sees true also sees the new stream.
				out = connection.openOutputStream();
				connected = true;
				Racktor_Desktop.state = 6;
				byte[] message = new byte[4];
				try {
					while (true) {
						in.readFully(message);
						Racktor_Desktop.send(message[0], message[1], message[2], message[3]);
					}
				} catch (IOException ex) {
					// the device has dropped
				}
				// After a drop, out still refers to the closed stream, and only this flag keeps
				// sendData() off it.
				connected = false;
				Racktor_Desktop.state = 7;
				connection.close();
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}
}
