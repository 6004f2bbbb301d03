/*
 * A Processing sketch that bridges MIDI between two virtual MIDI ports and a Bluetooth link
 * handled by WaitThread. draw runs a state machine kept in the static field state. Case 0 creates
 * the ports, finds them in the MidiBus device lists and opens a MidiBus. The bus listener forwards
 * note and controller messages to WaitThread.sendData. Later cases get the local Bluetooth device
 * and block until WaitThread.connected is set. The static send method turns a command code back
 * into MidiBus output, and updatedisplay redraws the whole window from state and the status
 * strings on each call.
 */
import javax.bluetooth.LocalDevice;

import processing.core.PApplet;
import processing.core.PImage;

import themidibus.MidiBus;
import themidibus.MidiListener;
import themidibus.SimpleMidiListener;

public class Racktor_Desktop extends PApplet implements MidiListener
{
	private static final long serialVersionUID = 1L;
	static MidiBus myBus;             // The MidiBus
	String[] midiInputs = MidiBus.availableInputs();
	String StatusText = "";
	String MainTextLineOne = "";
	String MainTextLineTwo = "";
	String MainTextLineThree = "";
	String MainTextLineFour = "";
	String[] available_outputs;
	String[] available_inputs;
	String Letters = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
	String LettersLower="abcdefghijklmnopqrstuvwxyz";
	int[] Bauds = {9600,19200,31250,38400,57600,115200};
	int[] val = new int[3];
	int[] buffer = new int[16];
	/**
	 * Stage shown by draw: 0 creates the ports, 3 connects, 4 means Bluetooth is not available, 5
	 * waits for the device, 6 is running and 7 reports a disconnect.
	 */
	static int state = 0;
	int SPortCount = 0;
	int SerialPortID = 0;
	int SerialPortBaudRate = 0;
	int MPortCount = 0;
	int i = 0;

	//midi variables
	int channel = 0;
	int midistatus = 0x80;
	int pitch = 64;
	int velocity = 127;
	int midi_inputPORT = 0;
	int midi_outputPORT = 0;
	//end of midi variables

	//serial connection variables
	float RX_flash = 0;
	int RX_flashcolor = 0;
	int TX_flashcolor = 0;
	float TX_flash = 0;
	int line_space = 0;
	int lineSpacing = 15;
	int number = 0;
	int value = 90;
	int keyselection = 99;


	boolean SerPortFlag = false;
	boolean RX_ERROR_FLAG = false;
	int flashcolor = color(0,255,0);
	int flashOFFcolor = color(204,204,204);
	//end of serial connection variables
	
	private Thread waitThread;
	private LocalDevice local;

    TeVirtualMIDIinit teIn;
    TeVirtualMIDIinit teOut;
    
    private boolean stateBluetoothOk = false;
    
    private boolean errorLoadTe = false;
	
	public void setup() {
		size(380,204);
		textFont(createFont("Arial", 12));
		frameRate(25);
		background(255);
    }

	public void draw()
	{
		// Only a failure to create the input port sets errorLoadTe, and from then on each frame
		// just redraws the error screen.
		if(!errorLoadTe){
			switch (state) {
			case 0:
				//init virtual ports
		        TeVirtualMIDI.logging(TeVirtualMIDI.TE_VM_LOGGING_MISC | TeVirtualMIDI.TE_VM_LOGGING_RX | TeVirtualMIDI.TE_VM_LOGGING_TX);
		 		
		        // Only the input port creation is guarded; if it throws, draw returns before the
		        // output port or the bus is created.
		        try{
			        teIn = new TeVirtualMIDIinit("Racktor in");
		        }catch(Exception ex){
		        	errorLoadTe = true;
		        	updatedisplay();
		            return;
		        }
		        teIn.start();
		        teOut = new TeVirtualMIDIinit("Racktor out");
		        teOut.start();
		        
		        // The pause comes before the device lists are read, so the lookups below run after
		        // both ports were created.
		        try {
		            Thread.sleep(2000);
		        }
		        catch (InterruptedException ex) {
		            ex.printStackTrace();
		        }
		 		//end of init
		        
		        
				available_inputs = MidiBus.availableInputs();
				available_outputs = MidiBus.availableOutputs();
				// If a port name is not found, its index stays 0 and the bus opens the first
				// listed device.
				selectMidi_IN_port();
				selectMidi_OUT_port();
				initMidibus();
				
				StatusText = "Waiting for Racktor bluetooth device to connect...";
				
				// Case 0 runs once; every later frame enters the Bluetooth cases.
				state = 3;
				updatedisplay();
				return; 
				
			case 3:
				updatedisplay();
				System.out.println("State=3");
				connectBluetooth();

				return;
			case 4:
				StatusText = "Please activate bluetooth on your computer";
				MainTextLineOne = "Please activate bluetooth on your computer";
				System.out.println("State=4");
				updatedisplay();
				try{
					Thread.sleep(1000);
				}catch(Exception ex){}
				connectBluetooth();
				return;
			
			case 5:
				StatusText = "Waiting for Racktor bluetooth device to connect...";
				MainTextLineOne = "Waiting for Racktor bluetooth device to connect...";
				updatedisplay();
				try{
					Thread.sleep(1000);
				}catch(Exception ex){}
				System.out.println("State=5");
				if(local == null)
					connectBluetooth();
				// Cases 5 and 6 break instead of returning, so they fall through to the
				// running-status text after the switch.
				break;
				
			case 6:
				break;
				
			case 7:
				
				StatusText = "Racktor bluetooth device is disconnected";
				MainTextLineOne = "Racktor bluetooth device is disconnected, try to reconnect it...";
				
				updatedisplay();
	
				return;

			default:
				return;
			}
			
			// Reached only from cases 5 and 6.
			StatusText = "Racktor transmition is running";
			MainTextLineOne = "Racktor bluetooth device is connected";
			
			updatedisplay();
		}else{
			updatedisplay();
		}
	}

	/**
	 * Any exception, for example from getLocalDevice when no adapter is active, sets state 4, so
	 * draw retries about once a second. On success the method busy-waits on the draw thread,
	 * polling every 20 ms, until WaitThread.connected is true, then sets state 6.
	 */
	private void connectBluetooth() {
		
		try{

			if(local == null)
				local = LocalDevice.getLocalDevice();
			
			// Arriving from state 4 moves to 5, and stateBluetoothOk lets the waiting message be
			// shown once per recovery.
			if(state == 4){
				state = 5;
				System.out.println("state 4 >> 5");
				
				if(local != null && !stateBluetoothOk){
					stateBluetoothOk = true;
					StatusText = "Waiting for Racktor bluetooth device to connect...";
					updatedisplay();
					update(null);
				}else{
					stateBluetoothOk = false;
					StatusText = "Please activate bluetooth on your computer";
				}
				
				updatedisplay();
				System.out.println(local);
			}
			
			// WaitThread.connected is a static flag shared with the Bluetooth thread, and it is
			// what this loop and this check read.
			if(waitThread == null || !WaitThread.connected){
				System.out.println("waitThread call!!!");
				if(waitThread == null)
					waitThread = new Thread(new WaitThread(local));
				waitThread.start();
				
				// block until the bluetooth device has connected
				while(!WaitThread.connected){
					try{
						Thread.sleep(20);
					}catch(Exception ex){}		
				}
				
				state = 6;
				updatedisplay();
			}else{

				state = 6;
				updatedisplay();
			}
			
		}catch(Exception ex){
			state = 4;
			updatedisplay();
		}

		
	}

	/**
	 * The last match wins, and the loop reuses the field i as its counter.
	 */
	public void selectMidi_IN_port() {//run on start programm, find the virtual midi input port for racktor
		MPortCount = available_inputs.length;
		for (i = 0; i < available_inputs.length; i++) {
			if(available_inputs[i].equals("Racktor in"))
				midi_inputPORT = i;
		}
	}
	public void selectMidi_OUT_port() {//run on start programm, find the virtual midi output port for racktor
		MPortCount = available_outputs.length;
		for (i = 0; i < available_outputs.length; i++) {
			if(available_outputs[i].equals("Racktor out"))
				midi_outputPORT = i;
		}
	}

	public void initMidibus()
	{
		myBus = new MidiBus(this, midi_inputPORT, midi_outputPORT);
		
		MidiListener myMidiListener = new SimpleMidiListener() {

			// Command byte 1 marks a note message; casting to byte keeps MIDI values 0 to 127
			// unchanged.
			public void noteOn(int channel, int note, int vel) {
				System.out.println(millis() + "\t" + "NoteOn : Note=" + note + "\tVelocity=" + vel + "\tPitch=" + channel);
	            WaitThread.sendData((byte) 1, (byte) channel, (byte) note, (byte) vel);
			}

			public void noteOff(int channel, int note, int vel) {
				System.out.println(millis() + "\t" + "NoteOff: Note=" + note + "\tVelocity=" + vel + "\tPitch=" + channel);
	            // Note-off is sent as a note with velocity 0, the same convention that send uses
	            // to choose sendNoteOff.
	            WaitThread.sendData((byte) 1, (byte) channel, (byte) note, (byte) 0);
			}

			
			public void controllerChange(int channel, int num, int val) {
				System.out.println(millis() + "\t" + "Controller Change: Number=" + num  + "\tvalue=" + val + "\tChannel=" + channel);
	            // Command byte 0 marks a controller change, matching the first branch in send.
	            WaitThread.sendData((byte) 0, (byte) channel, (byte) num, (byte) val);
			}
		};
		
		
		myBus.addMidiListener(myMidiListener);
	}
	
	/**
	 * Three gradients are drawn: the top 60 rows fade green from 220 down to 102. The bottom 40
	 * rows rise from 128 to 245, and the 20 rows above them rise from 50 to 107.
	 */
	public void updatedisplay()
	{
		int fadecolor;
		background(255);
		fadecolor = 220;
		for(int i = 0; i < 60; i++)
		{
			stroke(0, fadecolor, 255);
			line(0, i, width, i);
			fadecolor = fadecolor - 2;
		}
		fadecolor = 128;
		for(int i = height - 40 ; i < height; i++)
		{
			stroke(0, fadecolor, 255);
			line(0, i, width, i);
			fadecolor = fadecolor + 3;
		}
		fadecolor = 50;
		for(int i = height - 60 ; i < height - 40; i++)
		{
			stroke(0, fadecolor, 255);
			line(0, i, width, i);
			fadecolor = fadecolor + 3;
		}
		fill(255);
		stroke(0);
		text("Status:", 15, height - 45);
		fill(0);
		stroke(50);
		text(StatusText,15,height - 25,600,350);
		
		
		if(!errorLoadTe){
			PImage img;
			// Image 1 is shown while Bluetooth is unavailable, image 3 once connected, and image 2
			// otherwise.
			if(state == 4 && !stateBluetoothOk)
				img =  loadImage("racktorD_status_1.jpg");
			else if(state == 6)
				img =  loadImage("racktorD_status_3.jpg");
			else
				img =  loadImage("racktorD_status_2.jpg");
			image(img, 0, 50);
		} else {
			
			text ("Please install LoopMIDI first from Jan Novaks website !..", 15, 100);
			
		}

		textAlign(CENTER);
		fill(255);
		textSize(12);
		text("Racktor Desktop v1",width/2 - 150,10, 300, 20);
		textSize(12);
		textAlign(LEFT);
		textSize(12);
	}
  
	/**
	 * Each handle is checked for null because the ports and the bus are created only in state 0,
	 * which can fail or never run.
	 */
	public void stop() {
		// always close Midi devices when done with them
		if(myBus != null)
			myBus.close();
		if(teIn != null)
			teIn.shutdown();
		if(teOut != null)
			teOut.shutdown();
	}
	
	public static void main( String[] args ){
      // The sketch is launched by class name with a gray window background.
      PApplet.main( new String[] { "--bgcolor=#c0c0c0", "Racktor_Desktop" });
	}
	
	/**
	 * Command 0 is a controller change. Any other value is a note, and a value of 0 sends
	 * note-off.
	 */
	public static void send(int command, int channel, int num, int value) {

		// myBus is static and is set only in state 0, so callers must wait until initialization
		// has finished. Example: send(1, 0, 60, 0) calls sendNoteOff on channel 0 for note 60.
		if(command == 0){
			myBus.sendControllerChange(channel, num, value);
		
		}else{
		    if (value > 0) {
		      myBus.sendNoteOn(channel, num, value); 
		    } else {
		      myBus.sendNoteOff(channel, num, value); 
		    }
		}

	}
}//class
