/**
 * Names the General MIDI programs by the zero-based number sent in PROGRAM_CHANGE.
 */
public class InstrumentNamer {
	
	/**
	 * Holds 128 names in program order, sixteen families of eight, so each index is the zero-based
	 * program number: family f starts at 8 * f. For example, Strings is family 5, so it starts at
	 * 40 with "Violin".
	 */
	private static final String[] names = {
			// Piano
			"Acoustic Grand Piano", "Bright Acoustic Piano", "Electric Grand Piano", "Honky-tonk Piano",
			"Electric Piano 1", "Electric Piano 2", "Harpsichord", "Clavinet",
			// Chromatic percussion
			"Celesta", "Glockenspiel", "Music Box", "Vibraphone",
			"Marimba", "Xylophone", "Tubular Bells", "Dulcimer",
			// Organ
			"Drawbar Organ", "Percussive Organ", "Rock Organ", "Church Organ",
			"Reed Organ", "Accordion", "Harmonica", "Tango Accordion",
			// Guitar
			"Acoustic Guitar (nylon)", "Acoustic Guitar (steel)", "Electric Guitar (jazz)", "Electric Guitar (clean)",
			"Electric Guitar (muted)", "Overdriven Guitar", "Distortion Guitar", "Guitar Harmonics",
			// Bass
			"Acoustic Bass", "Electric Bass (finger)", "Electric Bass (pick)", "Fretless Bass",
			"Slap Bass 1", "Slap Bass 2", "Synth Bass 1", "Synth Bass 2",
			// Strings
			"Violin", "Viola", "Cello", "Contrabass",
			"Tremolo Strings", "Pizzicato Strings", "Orchestral Harp", "Timpani",
			// Ensemble
			"String Ensemble 1", "String Ensemble 2", "Synth Strings 1", "Synth Strings 2",
			"Choir Aahs", "Voice Oohs", "Synth Voice", "Orchestra Hit",
			// Brass
			"Trumpet", "Trombone", "Tuba", "Muted Trumpet",
			"French Horn", "Brass Section", "Synth Brass 1", "Synth Brass 2",
			// Reed
			"Soprano Sax", "Alto Sax", "Tenor Sax", "Baritone Sax",
			"Oboe", "English Horn", "Bassoon", "Clarinet",
			// Pipe
			"Piccolo", "Flute", "Recorder", "Pan Flute",
			"Blown Bottle", "Shakuhachi", "Whistle", "Ocarina",
			// Synth lead
			"Lead 1 (square)", "Lead 2 (sawtooth)", "Lead 3 (calliope)", "Lead 4 (chiff)",
			"Lead 5 (charang)", "Lead 6 (voice)", "Lead 7 (fifths)", "Lead 8 (bass + lead)",
			// Synth pad
			"Pad 1 (new age)", "Pad 2 (warm)", "Pad 3 (polysynth)", "Pad 4 (choir)",
			"Pad 5 (bowed)", "Pad 6 (metallic)", "Pad 7 (halo)", "Pad 8 (sweep)",
			// Synth effects
			"FX 1 (rain)", "FX 2 (soundtrack)", "FX 3 (crystal)", "FX 4 (atmosphere)",
			"FX 5 (brightness)", "FX 6 (goblins)", "FX 7 (echoes)", "FX 8 (sci-fi)",
			// Ethnic
			"Sitar", "Banjo", "Shamisen", "Koto",
			"Kalimba", "Bagpipe", "Fiddle", "Shanai",
			// Percussive
			"Tinkle Bell", "Agogo", "Steel Drums", "Woodblock",
			"Taiko Drum", "Melodic Tom", "Synth Drum", "Reverse Cymbal",
			// Sound effects
			"Guitar Fret Noise", "Breath Noise", "Seashore", "Bird Tweet",
			"Telephone Ring", "Helicopter", "Applause", "Gunshot"
	};
	
	/**
	 * Numbers outside 0 to 127, such as -1 from an emptied box, get a plain fallback text.
	 */
	public String getName(int program) {
		// Because the bound is names.length, the valid range stays 0 to 127 while the table holds
		// 128 entries. Checking both ends first keeps the array access below from throwing
		// ArrayIndexOutOfBoundsException: 128 fails the second test and -1 the first.
		if (program < 0 || program >= names.length) {
			return "Unknown instrument";
		}
		// Indexes the table directly, so 40 returns "Violin", the program a one-based entry of 41
		// becomes before it is sent in PROGRAM_CHANGE.
		return names[program];
	}
}
