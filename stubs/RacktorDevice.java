/*
 * Stand-in for the Racktor Bluetooth device: finds the Racktor service by its UUID, sends each
 * typed line of four numbers as four bytes and prints each four bytes that come back as a line.
 */
import java.io.*;
import javax.bluetooth.*;
import javax.microedition.io.*;

public class RacktorDevice
{
	public static void main(String[] args) throws Exception {
		DiscoveryAgent agent = LocalDevice.getLocalDevice().getDiscoveryAgent();
		String url;
		while ((url = agent.selectService(new UUID(0x1101), ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false)) == null)
			Thread.sleep(1000);
		StreamConnection connection = (StreamConnection) Connector.open(url);
		final DataInputStream in = connection.openDataInputStream();
		new Thread() {
			public void run() {
				byte[] b = new byte[4];
				try {
					while (true) {
						in.readFully(b);
						System.out.println(b[0] + " " + b[1] + " " + b[2] + " " + b[3]);
					}
				} catch (IOException ex) {
				}
			}
		}.start();
		System.out.println("connected");
		OutputStream out = connection.openOutputStream();
		BufferedReader lines = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = lines.readLine()) != null; ) {
			String[] n = line.trim().split("\\s+");
			out.write(new byte[] {Byte.parseByte(n[0]), Byte.parseByte(n[1]), Byte.parseByte(n[2]), Byte.parseByte(n[3])});
			out.flush();
		}
		connection.close();
		System.exit(0);
	}
}
