import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Notes and modifiers placed with the mouse and keys, heard at the MIDI stand-in. */
class EditingTest {
	/** Where each note is drawn below a stave's top line: clicks on it place that note. */
	static final int E4 = 44, F4 = 38, G4 = 33, A4 = 27;
	static final int SELECTED = 0x969696, FAINT = 0x808080;

	static int[] pitches(List<long[]> messages) {
		return Ui.only(messages, Ui.NOTE_ON).stream().mapToInt(m -> (int) m[3]).toArray();
	}

	static long gap(List<long[]> messages, int from, int to) {
		List<long[]> ons = Ui.only(messages, Ui.NOTE_ON);
		return ons.get(to)[0] - ons.get(from)[0];
	}

	@Test
	void noteValueIsPickedByClickOrKeyAndPlacedNext() throws Exception {
		Ui ui = Ui.atTempo(600);
		int shadeY = ui.large.getAscent() + 25;
		ui.click(50, 100);
		assertEquals(SELECTED, ui.rgb(15, shadeY));
		ui.key(KeyEvent.VK_6, 0);
		assertEquals(SELECTED, ui.rgb(515, shadeY));
		assertNotEquals(SELECTED, ui.rgb(15, shadeY));
		ui.click(110, Ui.row(0) + E4);
		List<long[]> played = ui.play(1);
		// A breve is eight beats of 100 ms.
		assertEquals(800, Ui.only(played, Ui.NOTE_OFF).get(0)[0] - Ui.only(played, Ui.NOTE_ON).get(0)[0], 100);
	}

	@Test
	void modifierIsPickedByClickOrKeyAndAppliedNext() throws Exception {
		Ui ui = Ui.atTempo(1200);
		ui.click(110, Ui.row(0) + E4);
		ui.tab(1);
		int shadeY = ui.large.getAscent() + 25;
		ui.click(50, 100);
		assertEquals(SELECTED, ui.rgb(15, shadeY));
		ui.key(KeyEvent.VK_9, 0);
		assertEquals(SELECTED, ui.rgb(215, shadeY));
		assertNotEquals(SELECTED, ui.rgb(15, shadeY));
		// One crotchet and two rests: the note's slot is the first third of the bar.
		ui.click(106, Ui.row(0) + E4);
		assertEquals(65, pitches(ui.play(1))[0]);
	}

	@Test
	void hoverPreviewsTheSnappedNoteOrTheModifier() {
		Ui ui = new Ui();
		assertNotEquals(FAINT, ui.rgb(140, Ui.row(0) + 47));
		// The cursor is on E4's line; the faint head sits on the line.
		ui.move(140, Ui.row(0) + E4);
		assertEquals(FAINT, ui.rgb(140, Ui.row(0) + 47));
		ui.tab(1);
		ui.key(KeyEvent.VK_9, 0);
		ui.move(300, 260);
		assertEquals(FAINT, ui.rgb(300, 260));
	}

	@Test
	void clicksPlaceNotesAndRestsAtTheCursorAndRestsFillTheBar() throws Exception {
		Ui ui = Ui.atTempo(240);
		ui.click(110, Ui.row(0) + E4);
		ui.clickHolding(KeyEvent.VK_SHIFT, InputEvent.SHIFT_DOWN_MASK, 170, Ui.row(0) + E4, MouseEvent.BUTTON1);
		ui.click(180, Ui.row(0) + A4);
		ui.click(210, Ui.row(0) + G4);
		List<long[]> played = ui.play(3);
		assertArrayEquals(new int[] {64, 69, 67}, pitches(played));
		// The rest takes a beat; the generated rests end bar 0 after its fourth beat.
		assertEquals(500, gap(played, 0, 1), 100);
		assertEquals(1000, gap(played, 0, 2), 100);
	}

	@Test
	void aNoteInTheLastBarAppendsABarAndABusyBarWidens() {
		Ui ui = new Ui();
		ui.click(840, Ui.row(0) + E4);
		assertEquals(0, ui.rgb(990, 205));
		for (int i = 0; i < 4; i++) {
			ui.click(280, Ui.row(0) + E4);
		}
		// Four notes make bar 1 133 px wide, so its bar line moves from 290 to 323.
		assertEquals(0, ui.rgb(323, 205));
		assertNotEquals(0, ui.rgb(290, 205));
	}

	@Test
	void ctrlClickChangesANoteAndRightClickRemovesIt() throws Exception {
		Ui ui = Ui.atTempo(240);
		ui.click(110, Ui.row(0) + E4);
		ui.click(180, Ui.row(0) + G4);
		ui.click(180, Ui.row(0) + A4);
		// Three crotchets and a rest: 25 px slots. The first becomes a minim.
		ui.key(KeyEvent.VK_4, 0);
		ui.clickHolding(KeyEvent.VK_CONTROL, InputEvent.CTRL_DOWN_MASK, 102, Ui.row(0) + E4, MouseEvent.BUTTON1);
		// Now a full bar of three 33 px slots: the third note is removed.
		ui.release(172, Ui.row(0) + A4, MouseEvent.BUTTON3);
		// A right click on the generated rest left in its slot, or on a bar never written to,
		// removes nothing.
		ui.release(172, Ui.row(0) + A4, MouseEvent.BUTTON3);
		ui.release(350, Ui.row(0) + E4, MouseEvent.BUTTON3);
		List<long[]> played = ui.play(2);
		assertArrayEquals(new int[] {64, 67}, pitches(played));
		assertEquals(500, gap(played, 0, 1), 100);
	}

	@Test
	void modifiersSetAccidentalsTheSameOneAgainRestoresAndTheDotToggles() throws Exception {
		Ui ui = Ui.atTempo(120);
		for (int i = 0; i < 3; i++) {
			ui.click(180, Ui.row(0) + E4);
		}
		// Three crotchets and a rest: 25 px slots centred at 102, 127 and 152.
		ui.tab(1);
		ui.key(KeyEvent.VK_7, 0);
		ui.click(102, Ui.row(0) + E4);
		ui.key(KeyEvent.VK_9, 0);
		ui.click(127, Ui.row(0) + E4);
		ui.click(127, Ui.row(0) + E4);
		ui.key(KeyEvent.VK_0, 0);
		ui.click(152, Ui.row(0) + E4);
		ui.click(152, Ui.row(0) + E4);
		ui.click(152, Ui.row(0) + E4);
		List<long[]> played = ui.play(3);
		assertArrayEquals(new int[] {63, 64, 64}, pitches(played));
		// The dotted crotchet sounds for a beat and a half of 500 ms.
		assertEquals(750, Ui.only(played, Ui.NOTE_OFF).get(2)[0] - Ui.only(played, Ui.NOTE_ON).get(2)[0], 100);
	}

	@Test
	void modifiersHitTheClickedNoteBesideAKeySignature() throws Exception {
		Ui ui = Ui.atTempo(1200);
		ui.key(KeyEvent.VK_K, InputEvent.CTRL_DOWN_MASK);
		ui.move(550, 300);
		ui.click(550, 300);
		// Three sharps (31 px) move bar 0 to x 121.
		ui.click(135, Ui.row(0) + F4);
		ui.click(200, Ui.row(0) + G4);
		ui.tab(1);
		ui.key(KeyEvent.VK_8, 0);
		ui.click(137, Ui.row(0) + F4);
		List<long[]> played = ui.play(2);
		assertArrayEquals(new int[] {65, 68}, pitches(played));
	}
}
