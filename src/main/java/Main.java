/*
 * Builds the application window around a Board sized 1280×720 and routes input to it. Mouse
 * releases and moves on the board go to its mr and mm methods. Key presses and releases on the
 * frame go to kp and kr. main creates and shows the window on the Swing event thread.
 */
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.JFrame;

public class Main extends JFrame {
	
	private Board b = new Board();

	private Main() {
		initUI();
	}

	private void initUI() {				
		b.setPreferredSize(new Dimension(1280, 720));
		b.addMouseListener(new MouseListener() {
			@Override public void mouseClicked(MouseEvent e) { }
			@Override public void mousePressed(MouseEvent e) {	}
			@Override public void mouseReleased(MouseEvent e) { b.mr(e); }
			@Override public void mouseEntered(MouseEvent e) { }
			@Override public void mouseExited(MouseEvent e) { }
		});
		
		b.addMouseMotionListener(new MouseMotionListener() {
			@Override public void mouseDragged(MouseEvent e) { }
			@Override public void mouseMoved(MouseEvent e) { b.mm(e); }
		});
		
		// Keys are listened for on the frame, not the board, so they are handled while the frame
		// has focus.
		this.addKeyListener(new KeyListener() {
			@Override public void keyTyped(KeyEvent e) { }
			@Override public void keyPressed(KeyEvent e) { b.kp(e); }
			@Override public void keyReleased(KeyEvent e) { b.kr(e); }
		});

		add(b);

		// pack sizes the frame from the board's preferred size, so it runs after add. Centring
		// with setLocationRelativeTo(null) comes after the size is known.
		pack();
		setTitle("Java Music Maker");
		setIconImage(b.getImage("musiclogo.png"));
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		setLocationRelativeTo(null);
	}

	public static void main(String[] args) {

		EventQueue.invokeLater(() -> {
			Main ex = new Main();
			ex.setVisible(true);
		});
	}
}
