/**
 * Groups a bar's time signature with its notes, indexed by part, then position.
 */
public class Bar {

	public TimeSignature length;
	public Note[][] notes;
	public int width = 100;
	
	public Bar(TimeSignature length, Note[][] notes) {
		this.length = length;
		this.notes = notes;
	}
}
