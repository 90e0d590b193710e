/*
 * Starts the program through its real entry point, finds the window by its title, and paints its
 * Board into a 1280x720 offscreen image on the event thread. The frame is disposed in the same
 * task, and the checks then read colours from the image at set points. The tab colour and the
 * black pixels of the bar lines show the starting state.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.Arrays;

import javax.swing.JFrame;

import org.junit.jupiter.api.Test;

class MainTest {

	@Test
	void startOpensTheWindowWithEightEmptyBarsOnTheNotesTab() throws Exception {
		Main.main(new String[0]);
		// An empty task waited on with invokeAndWait returns only after every event queued before
		// it, so any window set-up that main posts to the queue has run before the frame is looked
		// up.
		EventQueue.invokeAndWait(() -> { });
		JFrame frame = (JFrame) Arrays.stream(Frame.getFrames())
				.filter(f -> "Java Music Maker".equals(f.getTitle())).findFirst().orElseThrow();
		BufferedImage image = new BufferedImage(1280, 720, BufferedImage.TYPE_INT_RGB);
		// The frame and board are read and painted on the event thread, and the frame is disposed
		// right after the paint.
		EventQueue.invokeAndWait(() -> {
			assertTrue(frame.isVisible());
			assertNotNull(frame.getIconImage());
			Board board = (Board) frame.getContentPane().getComponent(0);
			assertEquals(1280, board.getWidth());
			assertEquals(720, board.getHeight());
			Graphics2D g = image.createGraphics();
			board.paint(g);
			g.dispose();
			frame.dispose();
		});
		// The Notes tab is the selected (light grey) one.
		assertEquals(0xc0c0c0, image.getRGB(3, 3) & 0xffffff);
		// Eight 100 px bars from x 90, each closed by a bar line, and nothing after them.
		for (int bar = 1; bar <= 8; bar++) {
			// Bar n is closed at x 90 + 100n, for example 190 for bar 1 and 890 for bar 8. Masking
			// with 0xffffff drops the alpha byte, so black reads as 0.
			assertEquals(0, image.getRGB(90 + 100 * bar, 205) & 0xffffff, "bar line " + bar);
			assertNotEquals(0, image.getRGB(40 + 100 * bar, 205) & 0xffffff, "inside bar " + bar);
		}
		// x 1090 is 200 px past the eighth bar line, so a black pixel there would mean more was
		// drawn after the eight bars.
		assertNotEquals(0, image.getRGB(1090, 205) & 0xffffff);
	}
}
