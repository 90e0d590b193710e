/**
 * Time signature. The player reads numerator × 4/denominator beats per bar.
 */
public class TimeSignature {
	
	public int numerator;
	public int denominator;
	
	public TimeSignature(int numerator, int denominator) {
		this.numerator = numerator;
		this.denominator = denominator;
	}
}
