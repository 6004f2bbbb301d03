/* Stand-in for The MidiBus library: the tag shared by its listeners. */
package themidibus;

public interface MidiListener
{
}
