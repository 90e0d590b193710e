/**
 * One note or rest. Length is in beats, dotted multiplies it by 1.5, and accidental is a semitone
 * offset or 2 for key signature.
 */
public class Note {

	public double length = 1;
	public int stemDir = -1;
	public int accidental = 0;
	public String note = "C";
	public int octave = 5;
	public boolean dotted = false;
	public boolean rest = false;
	public int clef = 0;
	
	public Note() {	}
	public Note(double length, int stemDir, int accidental) {
		this.length = length;
		this.stemDir = stemDir;
		this.accidental = accidental;
	}
	
	public String toString() {
		return note + octave + length;
	}
}
