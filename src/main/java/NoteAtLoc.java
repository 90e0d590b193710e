/*
 * Pairs a note with a point. toString gives, e.g., "C51.0@3,2".
 */
import java.awt.Point;

public class NoteAtLoc {

	public Note note;
	public Point loc;
	
	public NoteAtLoc(Note note, Point loc) {
		this.note = note;
		this.loc = loc;
	}
	
	public String toString() {
		return note + "@" + loc.x + "," + loc.y;
	}
}
