/**
 * Maps a note name to its key-signature accidental. getNoteAcc returns +1 for a listed sharp and
 * -1 for a listed flat, checking sharps first, and 0 otherwise. The constructor swaps null arrays
 * for empty ones, and isSharpKS and isFlatKS report non-empty lists.
 */
public class KeySignature {
	
	private String[] sharps = new String[] {};
	private String[] flats = new String[] {};
	
	public KeySignature() { }
	public KeySignature(String[] sharps, String[] flats) {
		this.sharps = sharps;
		this.flats = flats;
		
		if(sharps == null) { this.sharps = new String[] {}; }
		if(flats == null) { this.flats = new String[] {}; }
	}
	
	public void setSharps(String[] sharps) { this.sharps = sharps; }
	public void setFlats(String[] flats) { this.flats = flats; }
	
	public int getNoteAcc(String note) {
		if(sharps.length > 0) for(String n : sharps) if(n.equals(note)) return 1;
		if(flats.length > 0) for(String n : flats) if(n.equals(note)) return -1;
		return 0;
	}
	
	public boolean isSharpKS() { return sharps.length > 0; }
	public boolean isFlatKS() { return flats.length > 0; }
}
