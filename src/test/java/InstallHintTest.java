import static org.junit.Assert.*;

import org.junit.Test;

/** A sketch whose first port can't be made shows the install hint and stays there. */
public class InstallHintTest
{
	@Test
	public void takenPortNameShowsInstallHint() throws Exception {
		// Holding this name makes the sketch's own "Racktor in" port fail.
		new TeVirtualMIDI("Racktor in");
		Racktor_Desktop.main(new String[0]);
		final Racktor_Desktop sketch = RacktorDesktopTest.waitFor(RacktorDesktopTest::findSketch);
		// the hint is the only text in the white middle band
		RacktorDesktopTest.waitFor(() -> hasDarkPixel(sketch) ? true : null);
		// Gives state time to advance; it must stay 0 and "Racktor out" must never appear.
		Thread.sleep(3000);
		assertEquals(0, Racktor_Desktop.state);
		assertNull(RacktorDesktopTest.port("Racktor out"));
	}

	static boolean hasDarkPixel(Racktor_Desktop sketch) {
		for (int x = 15; x < 300; x++)
			for (int y = 88; y < 104; y++)
				if (sketch.brightness(sketch.get(x, y)) < 100)
					return true;
		return false;
	}
}
