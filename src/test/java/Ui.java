import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import javax.sound.midi.MidiSystem;
import javax.sound.midi.ShortMessage;

/**
 * Drives a real 1280x720 Board through the handlers Main forwards to (mr, mm, kp, kr), paints it
 * after each event as Swing would, and records each message the MIDI stand-in prints.
 */
class Ui {
	static final int NOTE_ON = ShortMessage.NOTE_ON, NOTE_OFF = ShortMessage.NOTE_OFF,
			PROGRAM = ShortMessage.PROGRAM_CHANGE;
	/** Each message as {arrival ms, command, channel, data1, data2}. */
	static final List<long[]> midi = new ArrayList<>();
	static {
		System.setOut(new PrintStream(System.out, true) {
			@Override
			public void println(String line) {
				if (line.startsWith("MIDI ")) {
					String[] f = line.split(" ");
					synchronized (midi) {
						midi.add(new long[] {System.nanoTime() / 1000000, Long.parseLong(f[1]),
								Long.parseLong(f[2]), Long.parseLong(f[3]), Long.parseLong(f[4])});
					}
				}
				super.println(line);
			}
		});
		// The first device lookup is slow; done here, it delays no first note of a timed test.
		MidiSystem.getMidiDeviceInfo();
	}

	final Board board = new Board();
	final BufferedImage image = new BufferedImage(1280, 720, BufferedImage.TYPE_INT_RGB);
	final FontMetrics large;
	final FontMetrics small;
	/** Middle of the setup strip, where the time signature boxes meet. */
	final int menuMidY;

	Ui() {
		board.setSize(1280, 720);
		Graphics2D g = image.createGraphics();
		large = g.getFontMetrics(new Font("SansSerif", Font.PLAIN, 20));
		small = g.getFontMetrics(new Font("SansSerif", Font.PLAIN, 16));
		g.dispose();
		menuMidY = large.getAscent() + (150 - large.getAscent()) / 2;
		paint();
	}

	/** A new board at the given tempo, back on the Notes tab. */
	static Ui atTempo(int bpm) {
		Ui ui = new Ui();
		ui.tempo(bpm);
		ui.tab(0);
		return ui;
	}

	void paint() {
		Graphics2D g = image.createGraphics();
		board.paint(g);
		g.dispose();
	}

	int rgb(int x, int y) {
		return image.getRGB(x, y) & 0xffffff;
	}

	void release(int x, int y, int button) {
		board.mr(new MouseEvent(board, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(), 0,
				x, y, 1, button == MouseEvent.BUTTON3, button));
		paint();
	}

	void click(int x, int y) {
		release(x, y, MouseEvent.BUTTON1);
	}

	void move(int x, int y) {
		board.mm(new MouseEvent(board, MouseEvent.MOUSE_MOVED, System.currentTimeMillis(), 0,
				x, y, 0, false, MouseEvent.NOBUTTON));
		paint();
	}

	/** Presses and releases a key; mask holds Ctrl or Shift with it. */
	void key(int code, int mask) {
		char ch = code == KeyEvent.VK_ENTER ? '\n' : code == KeyEvent.VK_BACK_SPACE ? '\b'
				: Character.isLetterOrDigit(code) ? (char) code : KeyEvent.CHAR_UNDEFINED;
		long now = System.currentTimeMillis();
		board.kp(new KeyEvent(board, KeyEvent.KEY_PRESSED, now, mask, code, ch));
		board.kr(new KeyEvent(board, KeyEvent.KEY_RELEASED, now, mask, code, ch));
		paint();
	}

	void type(String keys) {
		for (char c : keys.toCharArray()) {
			key(c, 0);
		}
		key(KeyEvent.VK_ENTER, 0);
	}

	/** Holds Ctrl or Shift down (as its own key press) while the mouse is released at x, y. */
	void clickHolding(int vk, int mask, int x, int y, int button) {
		board.kp(new KeyEvent(board, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), mask, vk,
				KeyEvent.CHAR_UNDEFINED));
		release(x, y, button);
		board.kr(new KeyEvent(board, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0, vk,
				KeyEvent.CHAR_UNDEFINED));
		paint();
	}

	void tab(int index) {
		int x = 10;
		String[] tabs = {"Notes", "Modifiers", "Setup"};
		for (int i = 0; i < index; i++) {
			x += large.stringWidth(tabs[i]) + 25;
		}
		click(x + 5, 5);
	}

	/** Types a tempo, in the tempo note's beats per minute, into the setup strip's tempo box. */
	void tempo(int bpm) {
		tab(2);
		click(120, large.getAscent() + 45);
		for (int i = 0; i < 5; i++) {
			key(KeyEvent.VK_BACK_SPACE, 0);
		}
		type(String.valueOf(bpm));
	}

	/** Top of staff row r (each line holds one row per staff). */
	static int row(int r) {
		return 200 + 100 * r;
	}

	/**
	 * Presses Ctrl+P and waits until the given number of notes have started and stopped, then a
	 * little longer for any that should not sound, and paints. Returns the messages in order.
	 */
	List<long[]> play(int notes) throws InterruptedException {
		synchronized (midi) {
			midi.clear();
		}
		key(KeyEvent.VK_P, InputEvent.CTRL_DOWN_MASK);
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end
				&& (count(NOTE_ON) < notes || count(NOTE_OFF) < notes)) {
			Thread.sleep(10);
		}
		Thread.sleep(300);
		paint();
		synchronized (midi) {
			return new ArrayList<>(midi);
		}
	}

	private static long count(int command) {
		synchronized (midi) {
			return midi.stream().filter(m -> m[1] == command).count();
		}
	}

	/** The messages of one command, in order. */
	static List<long[]> only(List<long[]> messages, int command) {
		List<long[]> found = new ArrayList<>();
		for (long[] m : messages) {
			if (m[1] == command) {
				found.add(m);
			}
		}
		return found;
	}
}
