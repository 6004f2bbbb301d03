/* Stand-in for The MidiBus library: a listener for notes and controller changes. */
package themidibus;

public interface SimpleMidiListener extends MidiListener
{
	void noteOn(int channel, int pitch, int velocity);
	void noteOff(int channel, int pitch, int velocity);
	void controllerChange(int channel, int number, int value);
}
