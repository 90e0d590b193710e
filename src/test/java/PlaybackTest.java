/*
 * Starts playback with Ctrl+P through Ui and checks which MIDI notes arrive, how far apart they
 * start at a given tempo, and which staff rows the yellow caret is drawn on. Ui stamps each
 * message when it arrives, so gaps are compared within 100 ms. twoStaves adds a second staff
 * before any note is placed, so each line then holds two staff rows and Ui.row(1) is the second
 * staff.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.List;

import javax.sound.midi.MidiSystem;

import org.junit.jupiter.api.Test;

/** Ctrl+P: what reaches the MIDI stand-in, when, and where the caret is drawn. */
class PlaybackTest {
	static final int E4 = EditingTest.E4, A4 = EditingTest.A4;

	static Ui twoStaves(int tempo) {
		Ui ui = Ui.atTempo(tempo);
		ui.key(KeyEvent.VK_I, InputEvent.CTRL_DOWN_MASK);
		ui.click(640, SetupTest.listTop(ui) + ui.small.getAscent() + 25);
		ui.click(885, 215);
		return ui;
	}

	/**
	 * Any single pixel of colour 0xffc800 across the full 1280 px width counts as the caret on
	 * that row.
	 */
	static boolean caretOn(Ui ui, int y) {
		for (int x = 0; x < 1280; x++) {
			if (ui.rgb(x, y) == 0xffc800) {
				return true;
			}
		}
		return false;
	}

	@Test
	void everyStaffSoundsTogetherAndTheCaretSpansTheStaves() throws Exception {
		Ui ui = twoStaves(1200);
		ui.click(110, Ui.row(0) + E4);
		ui.click(110, Ui.row(1) + A4);
		List<long[]> played = ui.play(2);
		// A gap of 0 means the notes on both staves in bar 0 start together.
		assertEquals(0, EditingTest.gap(played, 0, 1), 100);
		// The device each note opened is closed once the notes have ended.
		assertFalse(MidiSystem.getMidiDevice(MidiSystem.getMidiDeviceInfo()[0]).isOpen());
		assertTrue(caretOn(ui, Ui.row(0) + 20));
		assertTrue(caretOn(ui, Ui.row(1) + 20));
	}

	@Test
	void ctrlPAgainStopsThePlayerAndStartsOver() throws Exception {
		Ui ui = Ui.atTempo(600);
		ui.click(110, Ui.row(0) + E4);
		ui.click(310, Ui.row(0) + A4);
		assertArrayEquals(new int[] {64}, EditingTest.pitches(ui.play(1)));
		// Each bar holds four beats of 100 ms at tempo 600, so A4 in bar 2 starts 800 ms after E4.
		// Seeing E4 again shows that a second Ctrl+P restarts from bar 0.
		List<long[]> again = ui.play(2);
		assertArrayEquals(new int[] {64, 69}, EditingTest.pitches(again));
		assertEquals(800, EditingTest.gap(again, 0, 1), 100);
	}

	@Test
	void anEmptyStaffInABarStillTakesTheWholeBar() throws Exception {
		Ui ui = twoStaves(2400);
		ui.click(110, Ui.row(0) + E4);
		ui.click(510, Ui.row(0) + E4);
		// At tempo 2400 a four-beat bar lasts 100 ms. x 510 lies in bar 4, so a 400 ms gap means
		// bars 1 to 3 each take full length, although both staves are empty there.
		assertEquals(400, EditingTest.gap(ui.play(2), 0, 1), 100);
	}

	@Test
	void aDottedNoteDelaysTheNextByHalfAgain() throws Exception {
		Ui ui = Ui.atTempo(120);
		ui.click(110, Ui.row(0) + E4);
		ui.click(180, Ui.row(0) + A4);
		ui.tab(1);
		ui.key(KeyEvent.VK_0, 0);
		ui.click(106, Ui.row(0) + E4);
		// The dot goes on the first note, at x 106. At tempo 120 a beat is 500 ms, so the dotted
		// crotchet delays A4 by 750 ms.
		assertEquals(750, EditingTest.gap(ui.play(2), 0, 1), 100);
	}

	@Test
	void playingLeavesTheScoreAsItWas() throws Exception {
		Ui ui = Ui.atTempo(240);
		ui.click(110, Ui.row(0) + E4);
		ui.click(210, Ui.row(0) + E4);
		ui.play(2);
		ui.click(180, Ui.row(0) + A4);
		List<long[]> played = ui.play(3);
		assertArrayEquals(new int[] {64, 69, 64}, EditingTest.pitches(played));
		// A4 added after the first play sounds one 250 ms beat after E4. E4 in bar 1 starts 1000
		// ms after the first note, so the earlier playback moved neither note out of its bar.
		assertEquals(250, EditingTest.gap(played, 0, 1), 100);
		assertEquals(1000, EditingTest.gap(played, 0, 2), 100);
	}

	@Test
	void theCaretSpansTheStavesOfTheLineItIsOn() throws Exception {
		Ui ui = twoStaves(2400);
		// Notes in bars 7 to 10 append bars until bar 11 wraps onto a second line.
		for (int x = 840; x <= 1140; x += 100) {
			ui.click(x, Ui.row(0) + E4);
		}
		ui.click(110, Ui.row(2) + E4);
		ui.play(5);
		// Once bar 11 wraps, rows 2 and 3 are the two staves of the second line. The caret on the
		// last note is drawn there and not on row 1.
		assertTrue(caretOn(ui, Ui.row(2) + 20));
		assertTrue(caretOn(ui, Ui.row(3) + 20));
		assertFalse(caretOn(ui, Ui.row(1) + 20));
	}
}
