import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The Setup tab and the key signature and instruments windows. */
class SetupTest {
	static final int E4 = EditingTest.E4, F4 = EditingTest.F4, A4 = EditingTest.A4;

	static int[] programs(List<long[]> messages) {
		return Ui.only(messages, Ui.PROGRAM).stream().mapToInt(m -> (int) m[3]).toArray();
	}

	/** Clicks a time signature box (upper or lower) and types a digit into it. */
	static void timeSignature(Ui ui, boolean upper, String digit) {
		ui.tab(2);
		ui.click(270 + ui.small.stringWidth("Time signature:"), ui.menuMidY + (upper ? -15 : 15));
		ui.type(digit);
		ui.tab(0);
	}

	@Test
	void tempoIsTypedInTheChosenNotesBeats() throws Exception {
		Ui ui = new Ui();
		ui.tab(2);
		// The open dropdown's top edge picks its first row.
		ui.click(35, ui.large.getAscent() + 45);
		ui.click(35, ui.large.getAscent() + 75);
		ui.click(35, ui.large.getAscent() + 45);
		// The dropdown's fourth row is the minim.
		ui.click(35, 205);
		// Closed, its column is the "Default Instrument" label, which picks no row.
		ui.click(35, ui.large.getAscent() + 90);
		ui.tempo(120);
		ui.tab(0);
		ui.click(110, Ui.row(0) + E4);
		ui.click(180, Ui.row(0) + E4);
		// 120 minims a minute: a crotchet lasts 250 ms.
		assertEquals(250, EditingTest.gap(ui.play(2), 0, 1), 100);
	}

	@Test
	void defaultInstrumentIsTypedAsAOneBasedProgram() throws Exception {
		Ui ui = new Ui();
		ui.tempo(1200);
		ui.click(185, ui.large.getAscent() + 90);
		ui.key(KeyEvent.VK_BACK_SPACE, 0);
		ui.type("41");
		ui.tab(0);
		ui.click(110, Ui.row(0) + E4);
		assertArrayEquals(new int[] {40}, programs(ui.play(1)));
	}

	@Test
	void timeSignatureSetsEveryBarsLength() throws Exception {
		Ui ui = new Ui();
		ui.tempo(120);
		timeSignature(ui, true, "3");
		timeSignature(ui, false, "8");
		ui.click(110, Ui.row(0) + E4);
		ui.click(210, Ui.row(0) + E4);
		// 3/8 is a beat and a half of 500 ms.
		assertEquals(750, EditingTest.gap(ui.play(2), 0, 1), 100);
	}

	@Test
	void appendedBarsTakeThePiecesTimeSignature() throws Exception {
		Ui ui = new Ui();
		ui.tempo(480);
		timeSignature(ui, true, "2");
		ui.click(810, Ui.row(0) + E4);
		ui.click(910, Ui.row(0) + E4);
		ui.click(1010, Ui.row(0) + E4);
		// Bar 8 was appended by the click in bar 7: two beats of 125 ms.
		assertEquals(250, EditingTest.gap(ui.play(3), 1, 2), 100);
	}

	@Test
	void keySignatureWindowShadesPicksAndCloses() throws Exception {
		Ui ui = new Ui();
		ui.tempo(1200);
		ui.click(460, ui.menuMidY);
		assertNotEquals(0x808080, ui.rgb(566, 285));
		// The fourth cell of the sharps row holds three sharps.
		ui.move(550, 300);
		assertEquals(0x808080, ui.rgb(566, 285));
		ui.click(550, 300);
		ui.tab(0);
		ui.click(135, Ui.row(0) + F4);
		assertArrayEquals(new int[] {66}, EditingTest.pitches(ui.play(1)));
		// Two flats, B and E: F is natural again and B is flat.
		ui.key(KeyEvent.VK_K, InputEvent.CTRL_DOWN_MASK);
		ui.move(515, 400);
		ui.click(515, 400);
		ui.click(250, Ui.row(0) + 20);
		assertArrayEquals(new int[] {65, 70}, EditingTest.pitches(ui.play(2)));
		ui.key(KeyEvent.VK_K, InputEvent.CTRL_DOWN_MASK);
		assertEquals(0xc0c0c0, ui.rgb(420, 450));
		ui.click(885, 215);
		assertNotEquals(0xc0c0c0, ui.rgb(420, 450));
	}

	@Test
	void instrumentsWindowNamesAnEmptiedDefaultWithoutFailing() {
		Ui ui = new Ui();
		ui.tab(2);
		ui.click(185, ui.large.getAscent() + 90);
		// Backspace leaves program -1, which the default row is named after on every paint.
		ui.key(KeyEvent.VK_BACK_SPACE, 0);
		ui.key(KeyEvent.VK_I, InputEvent.CTRL_DOWN_MASK);
		assertEquals(0x808080, ui.rgb(445, listTop(ui) + 3));
	}

	/** Top of the instruments list, where row 0 starts while the list is not scrolled. */
	static int listTop(Ui ui) {
		return 240 + ui.large.getAscent();
	}

	@Test
	void instrumentsWindowAddsReordersAndNamesStaves() throws Exception {
		Ui ui = new Ui();
		ui.tempo(1200);
		ui.tab(2);
		ui.move(620, ui.menuMidY);
		ui.click(620, ui.menuMidY);
		int rowH = ui.small.getAscent() + 20;
		ui.click(640, listTop(ui) + rowH + 5);
		// Row 1 becomes Violin (41) and moves up; the default row below takes a 3, then Backspace.
		ui.click(600, listTop(ui) + rowH + 5);
		ui.type("41");
		ui.click(807, listTop(ui) + rowH + 5);
		ui.click(600, listTop(ui) + rowH + 5);
		ui.key(KeyEvent.VK_3, 0);
		ui.key(KeyEvent.VK_BACK_SPACE, 0);
		ui.click(885, 215);
		ui.click(110, Ui.row(0) + E4);
		ui.click(210, Ui.row(1) + A4);
		assertArrayEquals(new int[] {40, 0}, programs(ui.play(2)));
	}

	@Test
	void instrumentRowsShowArrowsWithinTheirCells() {
		Ui ui = new Ui();
		ui.key(KeyEvent.VK_I, InputEvent.CTRL_DOWN_MASK);
		int top = listTop(ui), bottom = top + ui.small.getAscent() + 15;
		int upCell = 0, gap = 0;
		for (int y = top; y < bottom; y++) {
			for (int x = 800; x < 815; x++) {
				upCell += (ui.rgb(x, y) & 0xff) > 0xa0 ? 1 : 0;
			}
			for (int x = 815; x < 820; x++) {
				gap += (ui.rgb(x, y) & 0xff) > 0xa0 ? 1 : 0;
			}
		}
		assertTrue(upCell > 10);
		assertEquals(0, gap);
	}

	@Test
	void theStripScrollsALongInstrumentList() throws Exception {
		Ui ui = new Ui();
		ui.tempo(1200);
		ui.key(KeyEvent.VK_I, InputEvent.CTRL_DOWN_MASK);
		int rowH = ui.small.getAscent() + 20, top = listTop(ui);
		for (int row = 1; row < 7; row++) {
			ui.click(640, top + row * rowH + 5);
		}
		// Down as far as it goes: the "+" row is in view and the top row shown is row 2.
		for (int i = 0; i < 10; i++) {
			ui.click(847, 467);
		}
		ui.click(600, top + 5);
		ui.type("41");
		for (int i = 0; i < 10; i++) {
			ui.click(847, top + 7);
		}
		ui.click(600, top + 5);
		ui.type("11");
		ui.click(885, 215);
		ui.click(110, Ui.row(0) + E4);
		ui.click(210, Ui.row(2) + E4);
		assertArrayEquals(new int[] {10, 40}, programs(ui.play(2)));
	}
}
