/*
 * Stand-in for a sound device, not part of the product: there is no sound card here. A MIDI
 * device provider, registered in META-INF/services, whose one output device prints each message
 * it gets as "MIDI command channel data1 data2" on standard output. With stubs on the class path
 * Java lists this device first, so MusicPlayer plays into it unchanged.
 */
import java.util.Collections;
import java.util.List;

import javax.sound.midi.MidiDevice;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.MidiUnavailableException;
import javax.sound.midi.Receiver;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Transmitter;
import javax.sound.midi.spi.MidiDeviceProvider;

public class PrintingMidiDeviceProvider extends MidiDeviceProvider {
	
	private static final MidiDevice.Info INFO = new MidiDevice.Info("Printing MIDI device", "stubs",
			"Prints each MIDI message it gets", "1.0") { };
	private static final PrintingDevice DEVICE = new PrintingDevice();
	
	@Override
	public MidiDevice.Info[] getDeviceInfo() {
		return new MidiDevice.Info[] {INFO};
	}
	
	@Override
	public MidiDevice getDevice(MidiDevice.Info info) {
		if (info != INFO) {
			throw new IllegalArgumentException("Not this provider's device: " + info);
		}
		return DEVICE;
	}
	
	/**
	 * The device is its own receiver. Only open, close and send do work.
	 */
	private static class PrintingDevice implements MidiDevice, Receiver {
		private boolean open = false;
		
		@Override public Info getDeviceInfo() { return INFO; }
		@Override public void open() { open = true; }
		@Override public void close() { open = false; }
		@Override public boolean isOpen() { return open; }
		@Override public long getMicrosecondPosition() { return -1; }
		@Override public int getMaxReceivers() { return -1; }
		@Override public int getMaxTransmitters() { return 0; }
		@Override public Receiver getReceiver() { return this; }
		@Override public List<Receiver> getReceivers() { return Collections.emptyList(); }
		@Override public List<Transmitter> getTransmitters() { return Collections.emptyList(); }
		
		@Override
		public Transmitter getTransmitter() throws MidiUnavailableException {
			throw new MidiUnavailableException("The printing device has no transmitters");
		}
		
		@Override
		public void send(MidiMessage message, long timeStamp) {
			ShortMessage msg = (ShortMessage) message;
			System.out.println("MIDI " + msg.getCommand() + " " + msg.getChannel() + " "
					+ msg.getData1() + " " + msg.getData2());
		}
	}
}
