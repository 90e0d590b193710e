/*
 * Plays bars of notes through MIDI, one part per instrument number. play schedules each note on
 * its own pool at the note's millisecond offset. Each task sends a program change and note-on to
 * the first MIDI device, and a Timer sends note-off after the note's length. Notes of part 0 also
 * move the board's caret and repaint it. Clearing the shared running flag silences notes not yet
 * started.
 */
import java.awt.Point;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.sound.midi.MidiDevice;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Receiver;
import javax.sound.midi.ShortMessage;

public class MusicPlayer {
	
	/**
	 * Beats per minute, since beatsToMs divides by tempo/60000.
	 */
	public double tempo = 60;
	public Bar[] bars = new Bar[] {};
	/**
	 * Volatile because the scheduler threads read it after other threads change it.
	 */
	public volatile boolean running = true;
	public KeySignature ks = new KeySignature();
	private int currMs = 0;
	
	//internally stored
	private Date startDate = null;
	private long startTime = 0;
	/**
	 * One MIDI program number per part. Part i plays bars[j].notes[i].
	 */
	private int[] instruments = new int[] {};
	private Board b;
	
	public MusicPlayer(double tempo, Bar[] bars, KeySignature ks, int[] instruments, Board b) {
		this.tempo = tempo;
		this.bars = bars;
		this.ks = ks;
		this.instruments = instruments;
		this.b = b;
	}
	
	public void play() {
		startDate = new Date();
		startTime = startDate.getTime();
		
		//parts
		for(int i = 0; i<instruments.length; i++) {
			// Every part's offset restarts at 0, so parts sound together rather than one after
			// another.
			currMs = 0;
			//get instrument
			int instrument = instruments[i];
			int finalI = i;
			
			//bars
			for(int j = 0; j<bars.length; j++) {
				int finalJ = j;
				if(bars[j].notes.length > i && bars[j].notes[i].length > 0) {
					
					//play each note (threads)
					for(int k = 0; k<bars[j].notes[i].length; k++) {
						Note note = bars[j].notes[i][k];
						int kTemp = k;
						ScheduledExecutorService scheduledPool = Executors.newScheduledThreadPool(1);  //One thread is enough
							
						scheduledPool.schedule(new Runnable() {
				            public void run() { 
				            	playNote(note, instrument); 
				            	if(finalI == 0 && running ) {
				            		// The caret is set to (bar index, note index) and follows part
				            		// 0 only.
				            		b.caratPos = new Point(finalJ, kTemp);
				            		b.repaint();
				            	}
			            		scheduledPool.shutdown();	//The thread must be stopped after run
				            }
				        }, currMs, TimeUnit.MILLISECONDS); //Running after delay
						
						// Offsets accumulate, so each note starts when the previous ends. A dotted
						// note lasts 1.5 times its length: at tempo 60 a dotted 2-beat note adds
						// 3000 ms.
						currMs+=beatsToMs(note.dotted ? note.length*1.5 : note.length);
					}
				}else {
					// A bar without this part, or with it empty, still advances a whole bar using bar
					// 0's signature, e.g. 3/4 or 6/8 gives 3 beats.
					currMs += beatsToMs(bars[0].length.numerator * (4.0 / bars[0].length.denominator));
				}
			}
		}
	}
	
	/**
	 * Computes beats × 60000 / tempo, truncated. At tempo 120, one beat is 500 ms.
	 */
	private int beatsToMs(double beats) {
		return (int)(beats / (tempo / 60000));
	}
	
	private void playNote(Note note, int instrument) {
		
		if(running && !note.rest) {
			int lengthMs = beatsToMs(note.dotted ? note.length*1.5 : note.length);
			int semitoneVal = 0;
			int octave = note.octave;
			
			// A and B take the octave number below, so A at octave 5 gives 9+60=69 while C at
			// octave 5 gives 72.
			if(note.note.equals("A") || note.note.equals("B")) octave--;
			
			// A name outside A–G leaves semitoneVal at 0 and sounds as C.
			switch(note.note) {
			case "C": semitoneVal = 0; break;
			case "D": semitoneVal = 2; break;
			case "E": semitoneVal = 4; break;
			case "F": semitoneVal = 5; break;
			case "G": semitoneVal = 7; break;
			case "A": semitoneVal = 9; break;
			case "B": semitoneVal = 11; break;
			}
			
			//accidental & KS stuff
			int ksNoteAcc = ks.getNoteAcc(note.note);
			// An accidental of 2 defers to the key signature. Other values are added as a semitone
			// offset, e.g. -1 lowers by one.
			if (note.accidental != 2) {
			semitoneVal += note.accidental;
			}else {
			if(ksNoteAcc != 0) semitoneVal += ksNoteAcc;
			}
			
			//play note
			int notePitch = semitoneVal + ((octave+1)*12);
			try
			{
			ShortMessage programChange = new ShortMessage();
			// Program change on channel 0 comes before note-on so the note uses the part's
			// instrument.
			programChange.setMessage(ShortMessage.PROGRAM_CHANGE, 0, instrument, 0);

			ShortMessage noteOn = new ShortMessage();
			noteOn.setMessage(ShortMessage.NOTE_ON, 0, notePitch, 100);

			MidiDevice device;

			MidiDevice.Info[] infos = MidiSystem.getMidiDeviceInfo();

			// Uses the first listed MIDI device, opened again for every note and closed with its last
			// receiver.
			device = MidiSystem.getMidiDevice(infos[0]);
			device.open();
			//get the device's receiver
			Receiver synthRcvr = device.getReceiver();
			synthRcvr.send(programChange, -1);
			synthRcvr.send(noteOn, -1);
			Timer timer = new Timer();
			
			
			// After lengthMs the note-off closes this receiver, closes the device once no
			// receivers remain, and ends the timer's thread.
			timer.schedule(
				    new TimerTask() {
				        public void run() {
				        	ShortMessage noteOff = new ShortMessage();
				        	try
				    		{
				        		noteOff.setMessage(ShortMessage.NOTE_OFF, 0, notePitch, 93);
				    			synthRcvr.send(noteOff, -1);
				    			synthRcvr.close();
				    			if(device.getReceivers().isEmpty()) device.close();
				    		} catch(Exception e) { e.printStackTrace(); }
				        	
				            timer.cancel(); //Terminate the timer thread
				        }
				    }, 
				    lengthMs);
			
			} catch(Exception e) { e.printStackTrace(); }
		}
	}

}
