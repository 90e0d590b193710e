/*
 * Runs an interactive score editor on a Swing panel: the piece is an array of bars holding notes
 * per staff, with one staff per entry of instruments, and it is painted under a menu strip with
 * optional modal windows for key signature and instruments. mr and mm handle mouse events, and kp
 * and kr handle key events. They hit-test against layout state that only the paint path writes
 * (barsPerLine, ksWidth, font metrics, key-signature cell widths), so every hit test follows the
 * most recent paint. selNote is the shared tool: a note length in crotchet units, or 17.1 to 17.4
 * for flat, natural, sharp and dot. Playback copies the bars with trailing rests added and runs a
 * MusicPlayer on its own thread.
 */
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.net.URL;
import java.util.Arrays;

import javax.swing.ImageIcon;
import javax.swing.JPanel;

/**
 * Screen layout shared by painting and hit testing: the menu fills y 0 to 150, with its tabs in
 * the top ascent + 15 px. Stave row k starts at y 200 - yOffset + 100 * noteScale * k. Both modal
 * windows are 500 by 300 boxes centred on the panel.
 */
public class Board extends JPanel {
	private Font windowFont = new Font("SansSerif", Font.PLAIN, 16);
	private Font largeFont = new Font("SansSerif", Font.PLAIN, 20);
	private FontMetrics metrics = null;
	private FontMetrics lMetrics = null;
	/**
	 * Width at which drawStaves wraps to a new printed line; drawOnCanvas resets it to panel width
	 * minus 150 on every paint, so 840 only holds before the first paint.
	 */
	private int staveLength = 640+200;
	/**
	 * Faint note built by findStaveHover and painted by drawStaves; null while a modifier tool is
	 * selected or the cursor is off the staves. previewNoteLoc is its screen point, snapped
	 * vertically to the chosen pitch.
	 */
	private Note previewNote = null;
	private Point previewNoteLoc = null;
	/**
	 * Bars on each printed line, rebuilt by drawStaves on each paint and read by mr,
	 * findStaveHover and drawCarat to map a point or a bar index to a line.
	 */
	private int[] barsPerLine = new int[0];
	/**
	 * Scroll offsets: drawing subtracts them and hit tests add them back.
	 */
	private int xOffset = 0;
	private int yOffset = 0;
	private Bar[] pieceBars = new Bar[0];
	/**
	 * Index into menuTopOptions of the open tab: 0 shows note lengths, 1 modifiers, 2 setup
	 * controls.
	 */
	private int selMenuOpt = 0;
	private double noteScale = 1.0;
	private double menuNoteScale = 1.5;
	/**
	 * Current tool shared by menu clicks, keys and stave clicks: a length from noteValues, or
	 * 17.1, 17.2, 17.3 or 17.4 for flat, natural, sharp and dot. floor(selNote) == 17 tells
	 * modifiers from lengths, and round(10 * (selNote - 17)) recovers the modifier number.
	 */
	private double selNote = 1.0;
	/**
	 * Menu item under the cursor as x / 100, or -1; drawMenu shades it lighter than the selected
	 * item.
	 */
	private int menuNoteHover = -1;
	private String[] menuTopOptions = {"Notes", "Modifiers", "Setup"};
	private Image noteEllipse = null;
	private Image noteEllipseB = null;
	private Image faintEllipse = null;
	private Image faintEllipseB = null;
	private Image noteFlag = null;
	private Image faintNoteFlag = null;
	private Image noteFlagFlip = null;
	private Image faintNoteFlagFlip = null;
	private Image natSymb = null;
	private Image flatSymb = null;
	private Image sharpSymb = null;
	private Image faintNat = null;
	private Image faintFlat = null;
	private Image faintSharp = null;
	private Image dotImg = null;
	private Image faintDot = null;
	/**
	 * Faint modifier image shown at paLoc while a modifier tool hovers over a stave.
	 */
	private Image previewAccidental = null;
	private Point paLoc = null;
	/**
	 * Set by kp and cleared by kr on any key release. In mr, Ctrl or a non-left button turns a
	 * stave click from inserting into editing, and Shift makes an inserted note a rest.
	 */
	private boolean ctrlDown = false;
	private boolean shiftDown = false;
	private boolean altDown = false;
	private Thread playThread = null;
	/**
	 * The player started most recently; playPiece clears its running flag before starting another.
	 */
	private MusicPlayer mp = null;
	/**
	 * Kept in beats of length 1.0 per minute; the setup box shows tempo / tempoNote, so 120 with
	 * tempoNote 2.0 displays 60.
	 */
	private double tempo = 60;
	
	/**
	 * Which text box kr feeds: -1 none, 1 tempo, 2 default instrument, 3 time-signature numerator,
	 * 4 denominator, 600 + row for a row of the instruments window.
	 */
	private int menu2typing = -1;
	/**
	 * 1 while the tempo-note dropdown is open, otherwise -1.
	 */
	private int menu2dropdown = -1;
	/**
	 * Setup button under the cursor, set by mm: 127 key signature, 128 instruments, -1 none. mr
	 * opens the instruments window from this value rather than from its own hit test.
	 */
	private int menu2hover = -1;
	/**
	 * Key-signature cell under the cursor: 0 to 7 means that many sharps, 8 to 15 means value - 8
	 * flats, -1 none. ksHoverPoints holds the hovered cell's left and right x.
	 */
	private int ksWindowHover = -1;
	private int[] ksHoverPoints = null;
	/**
	 * Length, in selNote's units, that the displayed tempo counts; dotted choices are stored
	 * multiplied by 1.5.
	 */
	private double tempoNote = 1.0;
	private KeySignature ks = new KeySignature();
	/**
	 * Pixel width of the piece's key signature, written by drawKeySignature during drawStave.
	 * Layout and hit tests put the first bar at 40 + ksWidth from the stave start, so a key change
	 * moves bars from the next paint on.
	 */
	private int ksWidth = 0;
	/**
	 * Vertical scroll of the instruments list, zero or negative, changed by mr in steps of one row
	 * height.
	 */
	private int iwY = 0;
	/**
	 * ksWindowShown alone shows the key-signature window; together with instrumentWindowShown it
	 * shows the instruments window instead. While it is set, clicks on the tabs and the staves are
	 * ignored.
	 */
	private boolean ksWindowShown = false;
	private boolean instrumentWindowShown = false;
	/**
	 * Lengths of the six Notes-tab items, from semiquaver to breve with crotchet = 1.0. mr picks
	 * index x / 100 and keys 1 to 6 pick the same indexes.
	 */
	private double[] noteValues = {
			0.25,
			0.5,
			1.0,
			2.0,
			4.0,
			8.0
	};
	/**
	 * Rows of the tempo-note dropdown, paired by index with M2DDnotesDotted: quaver, crotchet,
	 * dotted crotchet, minim, dotted minim, semibreve.
	 */
	private double[] M2DDnoteValues = {
			0.5,
			1.0,
			1.0,
			2.0,
			2.0,
			4.0
	};
	private boolean[] M2DDnotesDotted = {
		false, false, true, false, true, false
	};
	/**
	 * Widths of the eight cells per row of the key-signature window, for 0 to 7 accidentals.
	 * drawKSwindow fills them and mm walks them, so hovering finds no cell until that window has
	 * been painted.
	 */
	private int[] sharpKSwidths = new int[8];
	private int[] flatKSwidths = new int[8];
	/**
	 * Default program number, zero-based; the setup box shows it plus one, and staves set to -1
	 * use it.
	 */
	private int instrument = 0;
	
	/**
	 * -1 represents the default instrument
	 */
	private int[] instruments = {-1};
	
	/**
	 * Modifiers tab entries in the order of selNote 17.1 to 17.4; the dot entry has no image, and
	 * drawMenu paints a filled circle for it.
	 */
	private ImageWithCaption[] modifierItems = new ImageWithCaption[0];
	
	/**
	 * Playback marker: x is a bar index into pieceBars and y a slot index within that bar; x == -1
	 * hides it.
	 */
	public Point caratPos = new Point(-1, -1);
	
	public Board() {
		// Load images
		noteEllipse = getImage("ellipse.png");
		noteEllipseB = getImage("ellipseb.png");
		faintEllipse = getImage("fellipse.png");
		faintEllipseB = getImage("fellipseb.png");
		sharpSymb = getImage("sharp.png");
		flatSymb = getImage("flat.png");
		natSymb = getImage("nat.png");
		faintSharp = getImage("faintsharp.png");
		faintFlat = getImage("faintflat.png");
		faintNat = getImage("faintnat.png");
		noteFlag = getImage("flag.png");
		faintNoteFlag = getImage("faintflag.png");
		noteFlagFlip = getImage("flagflip.png");
		faintNoteFlagFlip = getImage("faintflagflip.png");
		dotImg = getImage("dot.png");
		faintDot = getImage("faintdot.png");
		
		modifierItems = new ImageWithCaption[]{
				new ImageWithCaption(flatSymb, "Flat"),
				new ImageWithCaption(natSymb, "Natural"),
				new ImageWithCaption(sharpSymb, "Sharp"),
				new ImageWithCaption(null, "Dot note")
		};
		
		// Initialise note canvas
		pieceBars = new Bar[8];
		for (int i = 0; i < pieceBars.length; i++) {
			pieceBars[i] = new Bar(new TimeSignature(4, 4), new Note[0][0]);
		}
	}
	
	public Image getImage(String fileName) {
		// Resolves fileName relative to this class through getResource and wraps it in an
		// ImageIcon to get an Image.
		URL resource = this.getClass().getResource(fileName);
		return new ImageIcon(resource).getImage();
	}
	
	/**
	 * Maps a y coordinate to a dropdown row 30 px tall, starting at y = 100. The box's edges above
	 * 100 and from 280 take the first and last row. For example, y = 160 gives index 2, which is a
	 * dotted crotchet, so tempoNote becomes 1.5.
	 */
	private void parseM2DD1click(int y) {
		int index = Math.max(0, Math.min((int)(Math.floor((y - 100)/30.0)), M2DDnoteValues.length-1));
		tempoNote = M2DDnoteValues[index];
		if (M2DDnotesDotted[index]) {
			tempoNote *= 1.5;
		}
		menu2dropdown = -1;
		repaint();
	}
	
	private void addNewInstrument() {
		// Appends a default (-1) staff and widens every bar's notes array to the new staff count.
		// For example, a constructor bar with no staves going to two instruments gets [null, null]
		// from copyOf; the last slot is set directly and the loop fills the other, so no staff of
		// that bar is left null.
		int[] newInstruments = Arrays.copyOf(instruments, instruments.length+1);
		newInstruments[newInstruments.length-1] = -1;
		instruments = newInstruments;
		for (int i = 0; i < pieceBars.length; i++) {
			Note[][] notes = Arrays.copyOf(pieceBars[i].notes, instruments.length);
			notes[notes.length-1] = new Note[0];
			pieceBars[i].notes = notes;
			for (int j = 0; j < pieceBars[i].notes.length; j++) {
				if (pieceBars[i].notes[j] == null) {
					pieceBars[i].notes[j] = new Note[0];
				}
			}
		}
	}
	
	/**
	 * Called by basic listener dependent on class instance
	 * @param event The mouse event to be processed
	 */
	public void mr(MouseEvent event) {
		// Get x and y of cursor (for convenience)
		int x = event.getX();
		// Each click goes to the first matching branch: a window's close box, a key-signature
		// cell, the instruments scroll strip, the instruments list, the top tabs, the menu strip,
		// then the staves. While a window is shown, clicks never reach the staves.
		int y = event.getY();
		int width = this.getWidth();
		int height = this.getHeight();
		
		// The close box spans from two X widths left of the window's right edge to that edge, and
		// from the window top down 1.5 large-font ascents, which is where both windows draw the X.
		if (ksWindowShown &&
			x >= ((width+500)/2)-(2*lMetrics.stringWidth("X")) && x <= (width+500)/2 &&
				y >= (height-300)/2 && y <= (height-300.0)/2.0+(1.5*lMetrics.getAscent())) {
			// If the user is clicking the X to close the window
			ksWindowShown = false;
			instrumentWindowShown = false;
			// Typing into an instrument row ends with the window; the setup text boxes keep their
			// focus.
			if (menu2typing > 599) {
				menu2typing = -1;
			}
			repaint();
		} else if (ksWindowShown && !instrumentWindowShown && ksWindowHover != -1) {
			// ksWindowHover comes from the last mm call. For example, 3 sets sharps F, C, G; 10 is
			// reduced in place to 2 and sets flats B, E; 0 clears both lists.
			if (ksWindowHover < 8){
				String[] sharpOrder = {"F", "C", "G", "D", "A", "E", "B"};
				ks.setSharps(Arrays.copyOf(sharpOrder, ksWindowHover));
				ks.setFlats(new String[0]);
			} else {
				String[] flatOrder = {"B", "E", "A", "D", "G", "C", "F"};
				ksWindowHover -= 8;
				ks.setSharps(new String[0]);
				ks.setFlats(Arrays.copyOf(flatOrder, ksWindowHover));
			}
			ksWindowShown = false;
			repaint();
		} else if (instrumentWindowShown && x >= (width+500)/2-50 && x <= (width+500)/2-35 &&
				instruments.length*(metrics.getAscent()+20) > 300-60-lMetrics.getAscent()) {
			// The scroll strip drawn by drawIwindow when the rows overflow. Its up and down cells
			// move the list one row, from the first row at the top to the "+" row in view.
			int rowH = metrics.getAscent()+20;
			int listTop = (height-300)/2+30+lMetrics.getAscent();
			if (y >= listTop && y <= listTop+15 && iwY < 0) {
				iwY += rowH;
			} else if (y >= (height+300)/2-50 && y <= (height+300)/2-35 &&
					listTop+(instruments.length+1)*rowH+iwY > (height+300)/2-30) {
				iwY -= rowH;
			}
			repaint();
		} else if (instrumentWindowShown &&
				x >= (width-500)/2 && x <= (width+500)/2 &&
					y >= (height-300)/2 && y <= (height+300)/2) {
			// Row under the cursor, with the scroll undone: subtract the list top and iwY, then
			// divide by the row height ascent + 20. With a window-font ascent of 12, rows are 32
			// px, so a point 40 px below the list top with iwY = -32 gives row 2. Negative and
			// out-of-range rows do nothing.
			int row = (int)(Math.floor((y-iwY-((height-300)/2+30+lMetrics.getAscent()))/((double)metrics.getAscent()+20)));
			if (row >= 0 && row < instruments.length) {
				if (x >= (width+500)/2-90 && x <= (width+500)/2-75) {
					// If the user is shifting the relevant item up
					if (row == 0) {
						
					} else {
						// Only the program numbers swap; each staff's notes stay at their index in
						// pieceBars.
						int temp = instruments[row-1];
						instruments[row-1] = instruments[row];
						instruments[row] = temp;
						
					}
				} else if (x >= (width+500)/2-70 && x <= (width+500)/2-55) {
					// If the user is shifting the relevant item down
					if (row == instruments.length-1) {
						
					} else {
						int temp = instruments[row+1];
						instruments[row+1] = instruments[row];
						instruments[row] = temp;
					}
				} else if (x >= (width-500)/2+50 && x <= (width+500)/2-90) {
					// If the user is selecting an instrument to change it
					menu2typing = 600+row;
				}
			} else if (row == instruments.length) {
				// If the "add new instrument" option is selected
				addNewInstrument();
			}
			repaint();
		} else if (y < lMetrics.getAscent()+15 && !ksWindowShown) {
			int optionX = 0;
			int foundOption = -1;
			for (int i = 0; i < menuTopOptions.length; i++) {
				// Top menu labels are laid out left to right, as drawMenuOptions draws them. Each
				// slot ends at the running label width plus 20, and the next starts 5 px later.
				if (x > optionX && x < optionX + lMetrics.stringWidth(menuTopOptions[i]) + 20) {
					foundOption = i;
					break;
				} else {
					optionX += lMetrics.stringWidth(menuTopOptions[i])+25;
				}
			}
			if (foundOption != -1) {
				selMenuOpt = foundOption;
				repaint();
			}
		} else if (!(y < lMetrics.getAscent()+20 || y > 150) ) {
			// Determine item of menu user is clicking
			int noteIndex = x/100;
			// Items sit in 100 px columns from x = 0; columns past the open tab's item count are
			// ignored.
			if (selMenuOpt == 0) {
				if (noteIndex >= noteValues.length) {
					// If the point is out of range
				} else {
					// If the point is contained
					selNote = noteValues[noteIndex];
			        repaint();
				}
			} else if (selMenuOpt == 1) {
				// If the point is out of range
				if (noteIndex >= modifierItems.length) {
				} else {
					// Column 0 to 3 becomes 17.1 to 17.4, the same encoding kr gives keys 7, 8, 9
					// and 0.
					selNote = (noteIndex + 1) / 10.0 + 17.0;
			        repaint();
				}
			} else if (selMenuOpt == 2) {
				// Whether the dropdown was open is read before it is closed, so a click on one of
				// its rows still picks a value, while any other click in the strip closes it and
				// ends typing.
				boolean dropdownOpen = menu2dropdown == 1;
				menu2dropdown = -1;
				menu2typing = -1;
				// Vertical centre of the strip below the tabs; drawMenu puts the time-signature
				// boxes just above and below it and centres both buttons on it.
				int menuMidY = lMetrics.getAscent() + ((150-lMetrics.getAscent())/2);
				if (x >= 15 && x <= 55 && y >= lMetrics.getAscent()+30 &&
					y <= lMetrics.getAscent()+60) {
					// If the note type dropdown is being clicked
					menu2dropdown = 1;
				} else if (x >= 95 && x <= 160 && y >= lMetrics.getAscent()+30 &&
					y <= lMetrics.getAscent()+60) {
					// If the tempo text box is being clicked
					menu2typing = 1;
				} else if (dropdownOpen && x >= 15 && x <= 55 && y >= lMetrics.getAscent()+70) {
					// If a row of the open tempo note dropdown is being clicked
					parseM2DD1click(y);
				} else if (x >= (155) && x <= (215) && y >= lMetrics.getAscent()+75 &&
					y <= lMetrics.getAscent()+105) {
					// Default instrument text box, drawn at x 155 to 215.
					menu2typing = 2;
				} else if (x >= 260+metrics.stringWidth("Time signature:") &&
					x <= 300+metrics.stringWidth("Time signature:")) {
					// The numerator box is the 30 px above menuMidY and the denominator box the 30
					// px below; y exactly on menuMidY picks the numerator.
					if (y >= menuMidY-30 && y <= menuMidY) {
						menu2typing = 3;
					} else if (y >= menuMidY && y <= menuMidY+30) {
						menu2typing = 4;
					}
				} else if (x >= 450 && x <= 470+metrics.stringWidth("Key signature") &&
					y >= menuMidY-15 && y <= menuMidY+15) {
					ksWindowShown = true;
				} else if (menu2hover == 128) {
					instrumentWindowShown = true;
					ksWindowShown = true;
				}
				repaint();
			}
			
		} else if (y > 150 && !ksWindowShown) {
			// The open dropdown reaches past y = 150, ending 200 px below ascent + 70, so its
			// lower rows are handled here before stave hit testing.
			if (menu2dropdown == 1 && y <= lMetrics.getAscent()+270 && x >= 15 && x <= 55) {
				parseM2DD1click(y);
			} else {
				menu2dropdown = -1;
				
				/*
				 * Use variables to represent where the user is clicking in coordinate space
				 * on the staff
				 */
				int staveX = x+xOffset;
				// Stave space is measured from screen y 150, with the scroll added back. At
				// noteScale 1, row k covers staveY 22 + 100k to 122 + 100k, starting 28 px above
				// that row's top line at screen y 200 + 100k. The int cast truncates toward zero,
				// so staveY 0 to 22 also gives row 0.
				int staveY = y+(yOffset-150);
				
				// Calculate which line of the stave they are clicking
				int lineIdx = (int)((staveY-(22.0*noteScale))/(100.0*noteScale));
				
				// Don't continue if not a valid click location
				if ((barsPerLine.length) > lineIdx/instruments.length && 
				staveX >= (90+ksWidth)) {
					// Calculate the instrument to which the note will be applied
					int instIdx = lineIdx-(lineIdx/instruments.length)*instruments.length;
					
					// If it's a note
					if (Math.floor(selNote) != 17.0 && !ctrlDown && event.getButton() == MouseEvent.BUTTON1) {
						// A click counts when its printed line, lineIdx / instruments.length,
						// exists and it lies right of the first bar at 90 + ksWidth. The staff is
						// lineIdx modulo instruments.length, because each printed line stacks one
						// row per instrument. A left click with a note tool and no Ctrl inserts;
						// all other cases edit. Accidental 2 means none, since drawAccidental
						// draws only -1, 0 and 1.
						Note note = new Note(selNote, -1, 2);
						// staveY - 50 - row offset equals screen y minus the row's origin, 200 +
						// 100k at yOffset 0 and noteScale 1, which is the y drawStaves passes for
						// that row.
						String[] pitch = findNoteOfRelativeY((int)((staveY-50-(lineIdx*100*noteScale))), 0);
						note.note = pitch[0];
						note.octave = Integer.parseInt(pitch[1]);
						// A note drawn less than 25 px below the top line gets stemDir 1, which
						// drawStem draws down on the left; lower notes get -1, drawn up on the
						// right.
						note.stemDir = findRelativeYofNote(note, 0) < 25 ? 1 : -1;
						note.rest = shiftDown ? true : false;
						
						/*
						 * Calculate the index of the clicked bar, rather than coordinates
						 * to the start of the stave
						 */
						int firstBarOfLine = 0;
						// Bars of earlier printed lines come first in pieceBars, so summing their
						// barsPerLine gives this line's first bar index.
						for (int i = 0; i < lineIdx/instruments.length; i++) {
							firstBarOfLine += barsPerLine[i];
						}
						// xInBar walks across the line's bar widths until the click lands inside
						// one; found stays 0 when the click is right of the line's last bar, and
						// nothing is inserted.
						int xInBar = (staveX-90)-ksWidth;
						int found = 0;
						int hitBar = 0;
						for (int i = 0; i < barsPerLine[lineIdx/instruments.length]; i++) {
							if (xInBar < pieceBars[i+firstBarOfLine].width) {
								found = 1;
								hitBar = i+firstBarOfLine;
								break;
							} else {
								xInBar -= pieceBars[i+firstBarOfLine].width;
							}
						}
						
						if (found != 0) {
							
							// Check if notes array hasn't been assigned yet
							if (pieceBars[hitBar].notes.length == 0) {
								// A bar with no staves yet gets one empty staff per instrument.
								pieceBars[hitBar].notes = new Note[instruments.length][0];
							}
							
							// Check if instrument has not yet been assigned notes
							if (pieceBars[hitBar].notes.length <= instIdx) {
								pieceBars[hitBar].notes = Arrays.copyOf(pieceBars[hitBar].notes, instIdx+1);
								pieceBars[hitBar].notes[instIdx] = new Note[0];
							}
							if (pieceBars[hitBar].notes[instIdx].length == 0) {
								pieceBars[hitBar].notes[instIdx] = new Note[]{note};
							} else {
								Note[] restsAtBarEnd = getRestsAtBarEnd(pieceBars[hitBar], instIdx);
								// Slot width is the bar width over notes plus generated rests,
								// with integer division, and rounding picks the nearest slot
								// boundary. Width 100 with 2 notes and 2 rests gives 25 px slots,
								// so xInBar 60 gives 2.4 and the note goes in at index 2.
								// Positions over the rests clamp to the end of the staff.
								int insertAt = (int)(Math.round((double)xInBar / (pieceBars[hitBar].width /
										(pieceBars[hitBar].notes[instIdx].length + restsAtBarEnd.length))));
								if (insertAt > pieceBars[hitBar].notes[instIdx].length) {
									insertAt = pieceBars[hitBar].notes[instIdx].length;
								}
								
								Note[] notes = Arrays.copyOf(pieceBars[hitBar].notes[instIdx], pieceBars[hitBar].notes[instIdx].length + 1);
								// Notes from insertAt onward move one place right, leaving the gap
								// for the new note.
								for (int i = insertAt; i < pieceBars[hitBar].notes[instIdx].length; i++) {
									notes[i+1] = pieceBars[hitBar].notes[instIdx][i];
								}
								notes[insertAt] = note;
								pieceBars[hitBar].notes[instIdx] = notes;
								// Once a staff holds more than three notes, the bar widens to 33.3
								// px per note of its fullest staff; 4 notes gives 133.
								if (pieceBars[hitBar].notes[instIdx].length > 3) {
									int maxLen = 0;
									for (int i = 0; i < instruments.length; i++) {
										maxLen = Math.max(pieceBars[hitBar].notes[i].length, maxLen);
									}
									pieceBars[hitBar].width = (int)(maxLen * 33.3);
								}
							}
							// If the note is in the last bar, add a new bar
							if (hitBar == pieceBars.length-1) {
								Bar[] bars = Arrays.copyOf(pieceBars, pieceBars.length+1);
								bars[bars.length-1] = new Bar(new TimeSignature(pieceBars[0].length.numerator,
										pieceBars[0].length.denominator), new Note[instruments.length][0]);
								pieceBars = bars;
							}
							repaint();
						}
					} else {
						// Edit path, taken for Ctrl, a non-left button or a modifier tool; the bar
						// search repeats the insert path's.
						int firstBarOfLine = 0;
						for (int i = 0; i < lineIdx/instruments.length; i++) {
							firstBarOfLine += barsPerLine[i];
						}
						int xInBar = (staveX-90)-ksWidth;
						int found = 0;
						int hitBar = 0;
						for (int i = 0; i < barsPerLine[lineIdx/instruments.length]; i++) {
							if (xInBar < pieceBars[i+firstBarOfLine].width) {
								found = 1;
								hitBar = i+firstBarOfLine;
								break;
							} else {
								xInBar -= pieceBars[i+firstBarOfLine].width;
							}
						}
						// A bar whose staff was never written to has no note to change.
						if (found != 0 && pieceBars[hitBar].notes.length > instIdx) {
							Note[] restsAtBarEnd = getRestsAtBarEnd(pieceBars[hitBar], instIdx);
							// Fractional slot index under the cursor, using the same slot width as
							// drawBar. Past the last note, in a generated rest, it is held at the last
							// note, so the test below finds no note under the cursor.
							double barPos = ((double)xInBar /
									(pieceBars[hitBar].width /
											(pieceBars[hitBar].notes[instIdx].length + restsAtBarEnd.length)));
							int noteIdx = (int)Math.floor(barPos);
							if (noteIdx >= pieceBars[hitBar].notes[instIdx].length) {
								noteIdx = pieceBars[hitBar].notes[instIdx].length-1;
							}
							
							/*
							 * If the user is clicking between two notes then don't do anything
							 */
							if (barPos-noteIdx > 0.3 && barPos-noteIdx < 0.7) {
								// The enclosing test acts only when the cursor is in the middle 40
								// percent of a slot, where drawBar centres each note: barPos 2.5
								// edits note 2, while 2.1 or 2.9 does nothing. Tool 17.4 toggles
								// that note's dot.
								if (selNote == 17.4) {
									Note note = pieceBars[hitBar].notes[instIdx][noteIdx];
									note.dotted = !note.dotted;
								} else {
									if (Math.floor(selNote) != 17.0) {
										// A right click with a note tool deletes: later notes
										// shift left one place and the array shrinks by one.
										// Otherwise the note takes the tool's length.
										if (event.getButton() == MouseEvent.BUTTON3) {
											// Remove the note clicked
											for (int i = noteIdx; i < pieceBars[hitBar].notes[instIdx].length-1; i++) {
												pieceBars[hitBar].notes[instIdx][i] = pieceBars[hitBar].notes[instIdx][i+1];
											}
											pieceBars[hitBar].notes[instIdx] = Arrays.copyOf(pieceBars[hitBar].notes[instIdx], pieceBars[hitBar].notes[instIdx].length-1);
										} else {
											pieceBars[hitBar].notes[instIdx][noteIdx].length = (selNote);
										}
									} else {
										// round(10 * (selNote - 17)) - 2 maps 17.1, 17.2 and 17.3
										// to -1, 0 and 1. Applying the accidental the note already
										// has resets it to 2, so a second click removes it.
										if (pieceBars[hitBar].notes[instIdx][noteIdx].accidental ==
												(int)Math.round(10 * (selNote - 17)) - 2) {
											pieceBars[hitBar].notes[instIdx][noteIdx].accidental = 2;
										} else {
											pieceBars[hitBar].notes[instIdx][noteIdx].accidental = (int)Math.round(10 * (selNote - 17)) - 2;
										}
									}
								}
								repaint();
							}
							
						}
					}
				}
			}
		}
	}
	
	public void mm(MouseEvent event) {
		// Get x and y of cursor (for convenience)
		int x = event.getX();
		int y = event.getY();
		int width = this.getWidth();
		int height = this.getHeight();
		
		// Whether or not to change cursor local to function if no menu has prompted it to change
		boolean cursorOverride = false;
		
		// Hover state is rebuilt on each move: both hover fields start at -1, and the cursor falls
		// back to the default unless a text area claims it.
		menu2hover = -1;
		
		ksWindowHover = -1;
		
		// The key-signature hover test uses a 400 px square centred on the panel, and its two rows
		// are the 44 px bands of the staves drawKSwindow draws at height/2 - 80 and height/2 + 20.
		if (ksWindowShown && !instrumentWindowShown &&
				x >= (width-400)/2 && x <= (width+400)/2 &&
				y >= (height-400)/2 && y <= (height+400)/2) {
			/*
			 * Check if the mouse is hovering over either key signature
			 */
			if (y >= height/2-80 && y <= height/2-80+44) {
				// Sharp key signature
				int edgeX = (width-400)/2;
				// Starting at the box's inner edge, box left + 50, each stored width is added
				// until the running edge passes x. Cell 0 is the 30 px gap before the first
				// signature, meaning no sharps; cell i covers the signature with i sharps.
				for (int i = 0; i < sharpKSwidths.length; i++) {
					edgeX += sharpKSwidths[i];
					if (edgeX > x) {
						ksWindowHover = i;
						ksHoverPoints = new int[]{edgeX-sharpKSwidths[i], edgeX};
						break;
					}
				}
			} else if (y >= height/2+20 && y <= height/2+20+44) {
				// Flat key signature
				int edgeX = (width-400)/2;
				for (int i = 0; i < flatKSwidths.length; i++) {
					edgeX += flatKSwidths[i];
					if (edgeX > x) {
						// Flat cells are numbered from 8 so mr can tell the rows apart.
						ksWindowHover = i+8;
						ksHoverPoints = new int[]{edgeX-flatKSwidths[i], edgeX};
						break;
					}
				}
			}
			repaint();
		} else if (selMenuOpt == 2) {
			/*
			 * If the user is editing options menu, then check for hovering
			 * and change the cursor if the user is not hovering over a text
			 * box which would prompt the cursor to be an edit cursor
			 */
			int menuMidY = lMetrics.getAscent() + ((150-lMetrics.getAscent())/2);
			if (
			   (x >= 95 && x <= 160 && y >= lMetrics.getAscent()+30 &&
				y <= lMetrics.getAscent()+60) // Tempo text box
				||
				(x >= 155 && x <= 215 && y >= lMetrics.getAscent()+75 &&
				y <= lMetrics.getAscent()+105) // Default instrument
				||
				(x >= 260+metrics.stringWidth("Time signature:") &&
				x <= 300+metrics.stringWidth("Time signature:") &&
				y >= menuMidY-30 && y <= menuMidY+30) // Time signature text boxes
				) {
				setCursor(new Cursor(Cursor.TEXT_CURSOR));
				cursorOverride = true;
			} else if (x >= 450 && x <= 470+metrics.stringWidth("Key signature") &&
					y >= menuMidY-15 && y <= menuMidY+15) {
				menu2hover = 127;
			} else if (x >= 600 && x <= 620+metrics.stringWidth("Instruments") &&
					y >= menuMidY-15 && y <= menuMidY+15) {
				menu2hover = 128;
			}
		} else if (y >= lMetrics.getAscent()+20 && y <= 140) {
			// Hover menu options
			menuNoteHover = x/100;
		} else {
			// -1 when the cursor is off the item strip, so drawMenu shades no item.
			menuNoteHover = -1;
		}
		
		// In the instruments window, the name column of an existing row shows a text cursor; the
		// row is found the same way as in mr.
		if (instrumentWindowShown &&
				x >= (width-500)/2+50 && x <= (width+500)/2-90 &&
				y >= (height-300)/2+30+lMetrics.getAscent() && y <= (height+300)/2-30) {
			int row = (int)(Math.floor((y-iwY-((height-300)/2+30+lMetrics.getAscent()))/((double)metrics.getAscent()+20)));
			if (row >= 0 && row < instruments.length) {
				setCursor(new Cursor(Cursor.TEXT_CURSOR));
				cursorOverride = true;
			}
		}
		
		// Find hover on main canvas
		if (y > 150 && !ksWindowShown) {
			// The stave preview runs only below the menu with no window open; anywhere else any
			// preview is dropped.
			findStaveHover(event.getX(), event.getY());
		} else {
			previewNote = null;
			previewAccidental = null;
		}
		
		if (!cursorOverride) {
			// Reset cursor to default
			setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		}
		
		repaint();
	}
	
	private void findStaveHover(int mouseX, int mouseY) {
		// Get coordinates of hover
		int staveX = mouseX+xOffset;
		int staveY = mouseY+yOffset;
		int lineIdx = (int)((staveY-150-(22.0*noteScale))/(100.0*noteScale));
		// Don't continue if not a valid click location
		if ((barsPerLine.length)  > lineIdx/instruments.length && 
			staveX >= (90+ksWidth)) {
			if (Math.floor(selNote) != 17.0) {
				previewNote = new Note(selNote, -1, 2);
				String[] pitch = findNoteOfRelativeY((int)((staveY-200-(lineIdx*100*noteScale))), 0);
				previewNote.note = pitch[0];
				previewNote.octave = Integer.parseInt(pitch[1]);
				previewNote.stemDir = findRelativeYofNote(previewNote, 0) < 25 ? 1 : -1;
				// The preview keeps the cursor's x, but its y snaps to the drawn position of the
				// chosen pitch in that row, so the faint head lands on a line or a space.
				previewNoteLoc = new Point(staveX, (int)(lineIdx*100*noteScale + findRelativeYofNote(previewNote, 0)) + 200 - yOffset);
				previewAccidental = null;
			} else {
				// User must be on modifiers menu
				paLoc = new Point(staveX, staveY);
				// A modifier tool previews its faint image at the cursor itself, with faintDot for
				// the dot.
				switch ((int)Math.round(10 * (selNote - 17))) {
					case 1: previewAccidental = faintFlat; break;
					case 2: previewAccidental = faintNat; break;
					case 3: previewAccidental = faintSharp; break;
					case 4: previewAccidental = faintDot; break;
				}
				
				previewNote = null;
			}
		} else {
			previewNote = null;
			previewAccidental = null;
		}
		repaint();
	}
	
	private int findRelativeYofNote(Note note, int clef) {
		// Pixel y of a note below its stave's top line at scale 1. Each octave moves 38.5 px,
		// seven 5.5 px steps. The switch has no breaks, so A falls through all six cases and gains
		// 33, F gains 5.5 and G nothing. For example, E in octave 4 gives 187 - 154 + 11 = 44, the
		// bottom line.
		double pos = 187 - (note.octave*38.5);
		switch (note.note) {
			case "A": pos += 5.5;
			case "B": pos += 5.5;
			case "C": pos += 5.5;
			case "D": pos += 5.5;
			case "E": pos += 5.5;
			case "F": pos += 5.5;
			default:
				break;
		}
		// Correct clef adjustment
		if (clef == -1) {
			pos -= 60;
		}
		return (int)pos;
	}
	
	/**
	 * Reverse of findRelativeYofNote: 38.5 px groups per octave and 5.5 px per letter, split midway
	 * between notes, so y takes the nearest drawn note. For example, y = 44 gives lineGroup 2,
	 * octave 4 and step -20, which is E. Steps outside -25 to 0 give G.
	 */
	private String[] findNoteOfRelativeY(int y, int clef) {
		if (clef == -1) {
			y += 60;
		}
		int lineGroup = (int)Math.ceil(((y+8.25)/38.5));
		int octave = 6-lineGroup;
		int roundedStep = (int)(Math.round((y+11-(lineGroup*38.5))/5.5)*5);
		String letter = "G";
		switch (roundedStep) {
			case -25: letter = "F"; break;
			case -20: letter = "E"; break;
			case -15: letter = "D"; break;
			case -10: letter = "C"; break;
			case -5: letter = "B"; break;
			case 0: letter = "A"; break;
		}
		return new String[]{letter, String.valueOf(octave)};
	}
	
	private double tsToBeats(TimeSignature signature) {
		// Bar capacity in crotchet units, numerator times 4 / denominator: 6/8 gives 3.0 and 2/2
		// gives 4.0.
		return (signature.numerator * (4/(double)signature.denominator));
	}
	
	private double calcSilentLengthOfBar(Bar bar, int staffIdx) {
		// Capacity minus one staff's played length, with dotted notes counted 1.5 times and rests
		// in the staff counted like notes. A staff the bar lacks counts as wholly silent; an
		// overfull staff gives a negative result, for which getRestsAtBarEnd adds nothing.
		double played = 0;
		if (bar.notes.length > staffIdx) {
			for (Note note : bar.notes[staffIdx]) {
				double dottedFactor = 1.0;
				if (note.dotted) {
					dottedFactor = 1.5;
				}
				played += (note.length * dottedFactor);
			}
		}
		return tsToBeats(bar.length) - played;
	}
	
	private Note[] getRestsAtBarEnd(Bar bar, int staffIdx) {
		double[] restValues = {
				4.0,
				2.0,
				1.0,
				0.5,
				0.25,
				0.125,
				0.0625,
				0.03125
		};
		double[] restLengths = new double[0];
		// The silence is filled greedily with the largest rest that fits, then reversed so smaller
		// rests come first. For example, 1.75 beats gives 1.0, 0.5, 0.25, returned as 0.25, 0.5,
		// 1.0; an empty 4/4 bar gives one 4.0 rest.
		double remaining = calcSilentLengthOfBar(bar, staffIdx);
		while (remaining > 0) {
			for (int i = 0; i < restValues.length; i++) {
				if (restValues[i] <= remaining) {
					double[] restConcat = Arrays.copyOf(restLengths, restLengths.length+1);
					restConcat[restConcat.length-1] = restValues[i];
					restLengths = restConcat;
					remaining -= restValues[i];
					break;
				}
			}
		}
		for (int i = 0; i < restLengths.length/2; i++) {
			double temp = restLengths[i];
			restLengths[i] = restLengths[restLengths.length-i-1];
			restLengths[restLengths.length-i-1] = temp;
		}
		// The rests are new Notes with accidental 2 and the rest flag set; nothing here stores
		// them, so drawBar, mr and drawCarat each recompute them to size slots.
		Note[] rests = new Note[restLengths.length];
		for (int i = 0; i < restLengths.length; i++) {
			Note rest = new Note(restLengths[i], 0, 2);
			rest.rest = true;
			rests[i] = rest;
		}
		return rests;
	}
	
	private Bar[] addRestsToBars(Bar[] bars) {
		Bar[] result = new Bar[bars.length];
		for (int i = 0; i < bars.length; i++) {
			// A copy, so the rests go only into the returned bars and the piece is left as it was.
			Note[][] staffNotes = bars[i].notes.clone();
			result[i] = new Bar(bars[i].length, staffNotes);
			// A staff gets rests only when it already has a note, since the inner loop runs once
			// per note; empty staves are passed on without rests.
			for (int j = 0; j < bars[i].notes.length; j++) {
				for (int k = 0; k < bars[i].notes[j].length; k++) {
					Note[] restsAtBarEnd = getRestsAtBarEnd(result[i], j);
					staffNotes[j] = Arrays.copyOf(staffNotes[j], staffNotes[j].length+restsAtBarEnd.length);
					int r = 0;
					for (int p = staffNotes[j].length-restsAtBarEnd.length; p < staffNotes[j].length; p++) {
						staffNotes[j][p] = restsAtBarEnd[r];
						r++;
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * Tells any running player to stop. A new player is then started on its own thread with
	 * default (-1) instruments replaced by the current default program, program 0 while its box is
	 * emptied.
	 */
	private void playPiece() {
		if (mp != null) {
			mp.running = false;
		}
		// Staves with notes are padded with trailing rests before playing; pieceBars keeps its own
		// notes arrays, because the rests go into a cloned array.
		final Bar[] processedBars = addRestsToBars(pieceBars);
		final int[] processedInstruments = new int[instruments.length];
		for (int i = 0; i < processedInstruments.length; i++) {
			processedInstruments[i] = (instruments[i]==-1) ?
					Math.max(instrument, 0) : instruments[i];
		}
		// Set here, so the next Ctrl+P stops this player even before its thread has run.
		final MusicPlayer player = new MusicPlayer(tempo, processedBars, ks,
				processedInstruments, this);
		mp = player;
		playThread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				player.play();
			}
		});
		playThread.start();
	}
	
	private void updatePieceTS(int numerator, int denominator) {
		// Every bar's TimeSignature changes in place; the setup tab and newly appended bars read
		// their values from pieceBars[0].
		for (int i = 0; i < pieceBars.length; i++) {
			pieceBars[i].length.numerator = numerator;
			pieceBars[i].length.denominator = denominator;
		}
	}
	
	/**
	 * Called by keyboard listener to process keys
	 * @param event The key event to be processed
	 */
	public void kp(KeyEvent event) {
        // Check if it's the control key listed in the vars
        if (event.isControlDown()) {
            ctrlDown = true;
            if (event.getKeyCode() == KeyEvent.VK_P) {
            	playPiece();
            } else if (event.getKeyCode() == KeyEvent.VK_I) {
            	ksWindowShown = true;
            	instrumentWindowShown = true;
            } else if (event.getKeyCode() == KeyEvent.VK_K) {
            	ksWindowShown = true;
            	instrumentWindowShown = false;
            }
        }
        if (event.isShiftDown()) {
            shiftDown = true;
        }
	}
	
	public void kr(KeyEvent event) {
        ctrlDown = false;
        shiftDown = false;
        if (menu2typing == 1) {
        	// Tempo typing works on the displayed value tempo / tempoNote. A digit appends to it,
        	// so 60 then 5 gives 605, stored as 605 * tempoNote. Any other key char makes parseInt
        	// throw, and the handler then checks for Enter, which ends typing, and Backspace,
        	// which drops the last digit (605 to 60).
        	double tempoValue = tempo/tempoNote;
        	try {
        		tempoValue = tempoValue * 10 + Integer.parseInt(String.valueOf(event.getKeyChar()));
        		tempo = tempoValue*tempoNote;
        	} catch (Exception e) {
        		if (event.getKeyCode() == KeyEvent.VK_ENTER) {
					menu2typing = -1;
				} else if (event.getKeyCode() == KeyEvent.VK_BACK_SPACE) {
					tempo = (int)Math.floor(tempoValue/10.0)*tempoNote;
				}
        	}
        } else if (menu2typing == 2) {
        	try {
        		// Digits append to the shown number, which is instrument + 1. For example, shown 1
        		// plus typing 2 gives 12, stored as program 11. Shown values above 128 are clamped
        		// to program 127. Backspace drops the last digit.
        		instrument = Math.min((instrument+1) * 10 +
        				Integer.parseInt(String.valueOf(event.getKeyChar())) - 1, 127);
        	} catch (Exception e) {
        		if (event.getKeyCode() == KeyEvent.VK_ENTER) {
					menu2typing = -1;
				} else if (event.getKeyCode() == KeyEvent.VK_BACK_SPACE) {
					// Backspace divides the shown value by 10: shown 12 becomes program 0, and
					// shown 1 becomes -1, displayed as 0.
					instrument = (int)Math.floor((instrument+1)/10.0)-1;
				}
        	}
        } else if (menu2typing == 3) {
        	try {
        		// The numerator takes one digit, replacing the old value rather than appending; 0
        		// is accepted.
        		updatePieceTS(Integer.parseInt(String.valueOf(event.getKeyChar())), pieceBars[0].length.denominator);
        	} catch (Exception e) {
        		if (event.getKeyCode() == KeyEvent.VK_ENTER) {
					menu2typing = -1;
				}
        	}
        } else if (menu2typing == 4) {
        	try {
        		int denominator = Integer.parseInt(String.valueOf(event.getKeyChar()));
        		// Only denominators 1, 2, 4 and 8 are taken; other digits are ignored.
        		if (denominator == 1 || denominator == 2 || denominator == 4 || denominator == 8) {
        			updatePieceTS(pieceBars[0].length.numerator, denominator);
        		}
        	} catch (Exception e) {
        		if (event.getKeyCode() == KeyEvent.VK_ENTER) {
					menu2typing = -1;
				}
        	}
        } else if (menu2typing > 599) {
        	int index = menu2typing-600;
        	int current;
        	// A row is edited as its shown number, program + 1, with default counted as 0. A
        	// default row and key 5 gives shown 5, which is program 4; typing 0 on a default row
        	// gives -1 and leaves it default. Shown values above 128 clamp to program 127.
        	if (instruments[index] == -1) {
        		current = 0;
        	} else {
        		current = instruments[index]+1;
        	}
        	try {
        		int updated = current*10 +
        				Integer.parseInt(String.valueOf(event.getKeyChar()));
        		if (updated < 129) {
        			instruments[index] = updated-1;
        		} else {
        			instruments[index] = 127;
        		}
        	} catch (Exception e) {
        		if (event.getKeyCode() == KeyEvent.VK_ENTER) {
					menu2typing = -1;
				} else if (event.getKeyCode() == KeyEvent.VK_BACK_SPACE) {
					// Backspace: shown 12 goes to 1, program 0; shown 5 goes to 0, which stores -1
					// and returns the row to default.
					int updated = (int)Math.floor(current/10.0);

        			instruments[index] = updated-1;
				}
        	}
        } else {
        	if (event.getKeyCode() >= KeyEvent.VK_1 && event.getKeyCode() <= KeyEvent.VK_6) {
        		// Keys 1 to 6 pick noteValues[0..5].
        		int index = event.getKeyCode() - KeyEvent.VK_1;
    			selNote = noteValues[index];
    		} else if ((event.getKeyCode() >= KeyEvent.VK_7 && event.getKeyCode() <= KeyEvent.VK_9)
    					|| event.getKeyCode() == KeyEvent.VK_0) {
    			if (event.getKeyCode() == KeyEvent.VK_0) {
    				selNote = 17.4;
    			} else {
    				// Keys 7, 8 and 9 give 17.1, 17.2 and 17.3 (flat, natural,
    				// sharp). Key 0 gives the dot.
    				selNote = (event.getKeyCode() - KeyEvent.VK_7 + 1) / 10.0 + 17.0;
    			}
    		}
        }
        repaint();
	}
	
	private String getInstrumentName(int program) {
		// -1 gives the name of the current default program; any other value is looked up as given.
		InstrumentNamer namer = new InstrumentNamer();
		if (program == -1) {
			return namer.getName(instrument);
		} else {
			return namer.getName(program);
		}
	}
	
	/**
	 * Called by Java to request the canvas to paint
	 */
	@Override
	public void paintComponent(Graphics graphics) {
		// Make sure to call super
		super.paintComponent(graphics);
		
		drawOnCanvas(graphics);
	}
	
	private void drawMenuOptions(Graphics graphics) {
		// Tabs advance by label width + 25 from x = 10, and the selected highlight starts 10 px
		// left of its label with width label + 20. mr's tab hit test walks the same widths from x
		// = 0, so the two stay in step.
		int x = 10;
		graphics.setColor(Color.gray);
		graphics.fillRect(0, 0, this.getWidth(), lMetrics.getAscent()+15);
		graphics.setFont(largeFont);
		for (int i = 0; i < menuTopOptions.length; i++) {
			if (i == selMenuOpt) {
				graphics.setColor(Color.lightGray);
				graphics.fillRect(x-10, 0, lMetrics.stringWidth(menuTopOptions[i])+20, 15+lMetrics.getAscent());
				graphics.setColor(Color.black);
			} else {
				graphics.setColor(Color.white);
			}
			graphics.drawString(menuTopOptions[i], x, 5+lMetrics.getAscent());
			x += lMetrics.stringWidth(menuTopOptions[i])+25;
		}
		graphics.setFont(windowFont);
	}
	
	/**
	 * stemDir -1 draws the stem up on the right of the head, -2 draws from the head to stemEnd, and
	 * any other value draws it down on the left. Stem length is 25 * scale.
	 */
	private void drawStem(Graphics2D g, int stemDir, Point point, double scale, Point stemEnd) {
		g.setStroke(new BasicStroke((int)(2*scale)));
		if (stemDir == -1) {
			g.drawLine((int)(point.x+6*scale), point.y,
					(int)(point.x+6*scale), (int)(point.y-(25*scale)));
		} else if (stemDir == -2) {
			// Pass stem direction "-2" for stem down to next staff
			g.drawLine((int)(point.x+6*scale), point.y, stemEnd.x, stemEnd.y);
		} else {
			g.drawLine((int)(point.x-6*scale), point.y,
					(int)(point.x-6*scale), (int)(point.y+(25*scale)));
		}
		// Resets the stroke to 1 px so later lines are not drawn at stem width.
		g.setStroke(new BasicStroke(1));
	}
	
	private void drawNoteFlicks(Graphics graphics, double len, int stemDir, Point point, double scale, boolean faint, NoteAtLoc[] locs) {
		// Flag count is log2 of the whole part of 1 / len, rounded: 0.5 gives 1, 0.25 gives 2, 1.0
		// gives 0.
		int flagCount = (int)Math.round(Math.log((int)(1/len)) / Math.log(2));
		if (locs == null || locs.length == 0) {
			// Without a beam group, flags hang from the stem end. Up-stems stack flags downward 5
			// * scale apart from the top; down-stems stack flipped flags upward from near the
			// stem's lower end.
			if (stemDir == -1) {
				if (flagCount > 0) {
					int flagX = (int)(point.x+7.33*scale);
					int flagY = (int)(point.y-(25*scale));
					for (int i = 0; i < flagCount; i++) {
						graphics.drawImage((faint ? faintNoteFlag : noteFlag), flagX, flagY,
								(int)(11*scale), (int)(20*scale), null);
						flagY += (int)(5*scale);
					}
				}
			} else {
				if (flagCount > 0) {
					int w = (int)(11*scale);
					int h = (int)(20*scale);
					int x = (int)(point.x-6.66*scale);
					int y = (int)(point.y+28*scale-h);
					for (int i = 0; i < flagCount; i++) {
						graphics.drawImage((faint ? faintNoteFlagFlip : noteFlagFlip), x, y,
								w, h, null);
						y -= (int)(5*scale);
					}
				}
			}
		} else {
			// With a beam group, the beam is flat, 25 * scale above the highest head among this
			// note and the group, and it runs from this note's stem to the last group note's stem.
			int minY = point.y;
			for (int i = 0; i < locs.length; i++) {
				Point loc = locs[i].loc;
				minY = Math.min(minY, loc.y);
			}
			Point beamStart = new Point((int)(Math.round(point.x+6*scale)), (int)(Math.round(minY-(25*scale))));
			Point beamEnd = new Point((int)(locs[locs.length-1].loc.x+6*scale)-1, (int)Math.round(minY-(25*scale)));
			Graphics2D g2 = (Graphics2D)graphics;
			g2.setColor(Color.black);
			g2.setStroke(new BasicStroke((int)(2*scale)));
			g2.drawLine((int)(point.x+6*scale), point.y, (int)(point.x+6*scale), beamStart.y);
			g2.setStroke(new BasicStroke((int)(3*scale)));
			g2.drawLine(beamStart.x, beamStart.y, beamEnd.x, beamEnd.y);
			
			/*
			 * Handle drawing the floating note flick line(s)
			 */
			if (len < 0.5) {
				// Notes shorter than a quaver add subFlags - 1 extra beams 5 px apart below the
				// main one, reaching halfway to the first group note; a semiquaver gets one.
				int subFlags = (int)Math.round(Math.log((int)(1/len)) / Math.log(2));

				int midX = (int)(((double)(point.x+locs[0].loc.x)/2)+(6*scale));
				Point subBeamStart = new Point(beamStart.x, beamStart.y);
				Point subBeamEnd = new Point(midX, (int)((beamEnd.y-beamStart.y)*(((double)(midX-beamStart.x)/(beamEnd.x-beamStart.x)))) + beamStart.y);
				g2.setStroke(new BasicStroke((int)(3*scale)));
				for (int i = 0; i < subFlags-1; i++) {
					subBeamStart.y += 5;
					subBeamEnd.y += 5;
					g2.drawLine(subBeamStart.x, subBeamStart.y, subBeamEnd.x, subBeamEnd.y);
				}
			}
			
			g2.setStroke(new BasicStroke(1));
			for (int i = 0; i < locs.length; i++) {
				Note note = locs[i].note;
				Point loc = locs[i].loc;
				
				// Each group note is redrawn through drawNote as a copy with length 5.5, which
				// draws a filled head and a stem up to the target point in its one-entry locs.
				Note stemNote = new Note(note.length, note.stemDir, note.accidental);
				stemNote.note = note.note;
				stemNote.octave = note.octave;
				stemNote.dotted = note.dotted;
				stemNote.length = 5.5;
				
				int ptX = 0;
				int ptY = 0;
				double locY = loc.y;
				double tmpX = locY*(loc.x+(6*scale));
				double dy = (beamEnd.y - beamStart.y);
				double dx = (beamStart.x - beamEnd.x);
				// Solves for the point on the beam line dy * x + dx * y = cst above the stem: px
				// simplifies to loc.x + 6 * scale, and py to the beam's y there, which is
				// beamStart.y because the beam is flat. When loc.y or dx is 0, the point stays at
				// (0, 0).
				double cst = dy * beamStart.x + dx * beamStart.y;
				double denom = locY * dx;
				if (denom != 0) {
					double px = dx * tmpX / denom;
					double py = (locY * cst - dy * tmpX) / denom;

					ptX = (int)px;
					ptY = (int)py;
				}
				
				// Length 5.5 makes drawNote draw a stem up to the given point
				drawNote(graphics, stemNote, locs[i].loc, scale, faint,
						new NoteAtLoc[]{new NoteAtLoc(new Note(), new Point(ptX, ptY))});
				if (note.length < 0.5) {
					int subFlags = (int)Math.round(Math.log((int)(1/note.length)) / Math.log(2));

					boolean hasNext = (i != locs.length-1);
					// A group note's sub-beams span from halfway after the previous note, or after
					// the group leader, to halfway before the next note; for the last note they
					// end 5.5 * scale past its head.
					Point prevPoint = i == 0 ? point : locs[i-1].loc;
					int midX = (int)(((double)(loc.x+prevPoint.x)/2)+(6*scale));
					// Beam y at x is found by linear interpolation between beamStart and beamEnd.
					Point subBeamStart = new Point(midX, (int)((beamEnd.y-beamStart.y)*(((double)(midX-beamStart.x)/(beamEnd.x-beamStart.x)))) + beamStart.y);
					int endX = 0;
					if (hasNext) {
						endX = (int)(((double)(loc.x + locs[i+1].loc.x)/2)+(6*scale));
					} else {
						endX = (int)(loc.x+(5.5*scale));
					}
					Point subBeamEnd = new Point(endX, (int)((beamEnd.y-beamStart.y)*(((double)(endX-beamStart.x)/(beamEnd.x-beamStart.x)))) + beamStart.y);
					g2.setStroke(new BasicStroke((int)(3*scale)));
					for (int j = 0; j < subFlags-1; j++) {
						subBeamStart.y += 5;
						subBeamEnd.y += 5;
						g2.drawLine(subBeamStart.x, subBeamStart.y, subBeamEnd.x, subBeamEnd.y);
					}
					g2.setStroke(new BasicStroke(1));
				}
			}
		}
	}
	
	private void drawAccidental(Graphics graphics, Note note, Point point, double scale, boolean faint, boolean dotPass) {
		// Accidentals -1, 0 and 1 pick flat, natural and sharp; any other value, such as 2, draws
		// nothing. Symbols sit 7 * scale left of the head, and flats are lifted by h / 1.5 instead
		// of h / 2.
		Image image = null;
		int baseSize = 20;
		switch (note.accidental) {
			case -1: image = (faint ? faintFlat : flatSymb); break;
			case 0: image = (faint ? faintNat : natSymb); break;
			case 1: image = (faint ? faintSharp : sharpSymb); break;
		}
		if (note.dotted && dotPass) {
			image = faint ? faintDot : dotImg;
			baseSize = 6;
		}
		if (image != null) {
			double aspect = (double)image.getWidth(null) / image.getHeight(null);
			int h = (int)(baseSize*scale);
			int w = (int)(h * aspect);
			double divisor = (note.accidental == -1 && !dotPass) ? 1.5 : 2;
			// On the dot pass the offset moves the image right of the head: at scale 1, x works
			// out to point.x + 8 whatever the dot's width.
			int offset = (note.dotted && dotPass) ? (int)(0-(15*scale)-w) : 0;
			graphics.drawImage(image, (int)(point.x-offset-7*scale-w),
					(int)(point.y-(h/divisor)), w, h, null);
		}
		// A dotted note calls back once with dotPass set, so both the accidental and the dot are
		// drawn.
		if (note.dotted && !dotPass) {
			drawAccidental(graphics, note, point, scale, faint, true);
		}
		
	}
	
	private void drawLedgerLines(Graphics graphics, Note note, Point point, double scale, boolean faint) {
		int relativeY = findRelativeYofNote(note, note.clef);
		graphics.setColor((faint ? Color.gray : Color.black));
		// Below the stave, whose bottom line is at 44 * scale, one line is drawn per full 11 *
		// scale step past it. Relative y 66 at scale 1 gives ledgerStart 22 and two lines, 11 and
		// 22 below the bottom line.
		if (relativeY > (50*scale)) {
			int ledgerStart = (int)(relativeY-(44*scale));
			int baseY = point.y - ledgerStart;
			int count = (int)(Math.floor(ledgerStart/(11*scale)));
			for (int i = 0; i < count; i++) {
				graphics.drawLine(point.x-10, (int)(baseY+((i+1))*(11*scale)), point.x+10, (int)(baseY+((i+1))*(11*scale)));
			}
		} else if (relativeY < -(6*scale)) {
			int baseY = point.y - relativeY;
			int count = Math.abs((int)Math.ceil(relativeY/(11*scale)));
			for (int i = 0; i < count; i++) {
				graphics.drawLine(point.x-10, (int)(baseY-((i+1))*(11*scale)), point.x+10, (int)(baseY-((i+1))*(11*scale)));
			}
		}
	}
	
	private void drawNote(Graphics graphics, Note note, Point point, double scale, boolean faint, NoteAtLoc[] locs) {
		Graphics2D g2 = (Graphics2D)graphics;
		g2.setColor((faint ? Color.gray : Color.black));
		if (note.rest) {
			// Rest images are loaded on each draw, by a name built from the length's double text.
			// Sizes are chosen per length: the width sets the scale, and baseH lifts the image
			// within the stave.
			Image image = getImage("rest"+note.length+".png");
			double aspect = (double)image.getWidth(null) / image.getHeight(null);
			int baseW = 20;
			int baseH = 12;
			if (note.length == 1.0) {
				baseW = 12;
				baseH = 16;
			} else if (note.length == 0.5) {
				baseW = 17;
				baseH = 20;
			} else if (note.length == 0.25) {
				baseH = 20;
			} else if (note.length == 4.0) {
				baseH = 18;
			} else if (note.length == 0.125) {
				baseH = 16;
			}
			int drawW = (int)(baseW*scale);
			int drawH = (int)(drawW / aspect);
			g2.drawImage(image, point.x-(drawW/2),
					(int)(point.y + 39.5*scale - drawH - baseH*scale),
					drawW, drawH, null);
		} else {
			// Filled heads are drawn for lengths 1.0, 8.0, anything below 1.0, and 5.5; hollow
			// heads for 2.0 and 4.0; any other length draws no head. 5.5 marks a beamed note whose
			// stem runs to locs[0].loc.
			if (note.length == 1.0 ||
					note.length == 8.0 ||
					note.length < 1.0 || note.length == 5.5) {
				g2.drawImage(faint ? faintEllipse : noteEllipse, (int)(point.x-(7*scale)), (int)(point.y-(5*scale)),
						(int)(14*scale), (int)(10*scale), null);
				if (note.length < 1.1) {
					// A beam leader gets its stem from drawNoteFlicks, so drawStem runs here only
					// without a group.
					if (locs == null || locs.length == 0) {
						drawStem(g2, note.stemDir, point, scale, null);
					}
					if (note.length < 1.0) {
						drawNoteFlicks(graphics, note.length, note.stemDir, point, scale, faint, locs);
					}
				} else if (note.length == 5.5) {
					// Stem for note joining staffs
					drawStem(g2, -2, point, scale, locs[0].loc);
				}
			} else if (note.length == 2.0 ||
					note.length == 4.0) {
				g2.drawImage(faint ? faintEllipseB : noteEllipseB, (int)(point.x-(7*scale)), (int)(point.y-(5*scale)),
						(int)(14*scale), (int)(10*scale), null);
				if (note.length == 2.0) {
					drawStem(g2, note.stemDir, point, scale, null);
				}
			}
		}
		drawAccidental(graphics, note, point, scale, faint, false);
		drawLedgerLines(graphics, note, point, scale, faint);
	}
	
	private void drawCenteredString(Graphics graphics, String text, Rectangle rectangle) {
		// Centres with the window-font metrics, whatever font the graphics currently holds.
		graphics.drawString(text,
				rectangle.x+(rectangle.width-metrics.stringWidth(text))/2,
				rectangle.y+(rectangle.height-metrics.getHeight())/2+metrics.getAscent());
	}
	
	private void drawIwindow(Graphics graphics) {
		int width = this.getWidth();
		int height = this.getHeight();
		int boxW = 500;
		int boxH = 300;
		graphics.setColor(Color.lightGray);
		graphics.fillRoundRect((width-boxW)/2, (height-boxH)/2, boxW, boxH, 20, 20);
		graphics.setColor(Color.black);
		graphics.setFont(largeFont);
		graphics.drawString("X", (width+boxW)/2-(2*lMetrics.stringWidth("X")),
				(int)((height-boxH)/2+(1.5*lMetrics.getAscent())));
		graphics.drawString("Instruments", ((width-lMetrics.stringWidth("Instruments"))/2),
				(int)((height-boxH)/2+(1.5*lMetrics.getAscent())));
		graphics.setFont(windowFont);
		graphics.setColor(Color.gray);
		graphics.fillRect((width-boxW)/2+50, (height-boxH)/2+30+lMetrics.getAscent(),
				boxW-100, boxH-60-lMetrics.getAscent());
		int rowH = metrics.getAscent()+20;
		// Row height and this overflow test match mr's scroll-strip test, so the strip can be
		// clicked only while it is drawn.
		boolean overflow = (instruments.length*rowH) > boxH-60-lMetrics.getAscent();
		graphics.setColor(Color.white);
		// Rows scrolled above the list are cut off at its top edge.
		Shape clip = graphics.getClip();
		graphics.clipRect((width-boxW)/2+50, (height-boxH)/2+30+lMetrics.getAscent(),
				boxW-100, boxH-60-lMetrics.getAscent());
		int row = 0;
		int prevLineY = 0;
		// Rows are drawn until one would start below the window; rows scrolled above the list are
		// drawn but clipped.
		while (row < instruments.length &&
				(prevLineY+rowH) <= (height+boxH)/2) {
			int instrumentNum = instruments[row]+1;
			String label = instruments[row] == -1 ? "default" :
					getInstrumentName(instruments[row]);
			// A row being typed into shows its shown number (program + 1, 0 for default), a bar
			// cursor and its name in brackets; otherwise only the name, where default resolves to
			// the default program's name.
			graphics.drawString(menu2typing == 600+row ?
					instrumentNum+"| ("+label+")" : getInstrumentName(instruments[row]),
					(width-boxW)/2+55,
					(height-boxH)/2+35+lMetrics.getAscent()+row*rowH+metrics.getAscent()+iwY);
			int rowLineY = (height-boxH)/2+45+lMetrics.getAscent()+row*rowH+metrics.getAscent()+iwY;
			graphics.drawLine((width-boxW)/2+50, rowLineY,
					(width+boxW)/2-50, rowLineY);
			// The per-row up and down arrows sit at the x ranges mr tests for reordering.
			drawCenteredString(graphics, "\u25b2",
					new Rectangle((width+boxW)/2-90, (height-boxH)/2+30+lMetrics.getAscent()+row*rowH+iwY,
							15, rowH-5));
			drawCenteredString(graphics, "\u25bc",
					new Rectangle((width+boxW)/2-70, (height-boxH)/2+30+lMetrics.getAscent()+row*rowH+iwY,
							15, rowH-5));
			prevLineY = rowLineY;
			row++;
		}
		// The "+" row appears only while it starts above the bottom 30 px strip.
		int addY = (height-boxH)/2+35+lMetrics.getAscent()+instruments.length*rowH+iwY;
		if (addY < (height+boxH)/2-30) {
			drawCenteredString(graphics, "+",
				new Rectangle((width-boxW)/2+50, addY,
					400, rowH/2));
		}
		graphics.setClip(clip);
		// The bottom strip is painted after the clip is restored, covering any row that spilled
		// into it.
		graphics.setColor(Color.lightGray);
		graphics.fillRect((width-boxW)/2+50, (height+boxH)/2-30,
				boxW-100, 30);
		if (overflow) {
			graphics.setColor(new Color(160, 160, 160));
			graphics.fillRect((width+boxW)/2-50, (height-boxH)/2+30+lMetrics.getAscent(),
					15, boxH-60-lMetrics.getAscent());
			graphics.setColor(Color.white);
			drawCenteredString(graphics, "\u25b2",
				new Rectangle((width+boxW)/2-50, (height-boxH)/2+30+lMetrics.getAscent(),
					15, 15));
			drawCenteredString(graphics, "\u25bc",
					new Rectangle((width+boxW)/2-50, (height+boxH)/2-50,
						15, 15));
		}
	}
	
	private void drawKSwindow(Graphics graphics) {
		int width = this.getWidth();
		int height = this.getHeight();
		int boxW = 500;
		int boxH = 300;
		graphics.setColor(Color.lightGray);
		graphics.fillRoundRect((width-boxW)/2, (height-boxH)/2, boxW, boxH, 20, 20);
		graphics.setColor(Color.black);
		graphics.setFont(largeFont);
		graphics.drawString("X", (width+boxW)/2-(2*lMetrics.stringWidth("X")),
				(int)((height-boxH)/2+(1.5*lMetrics.getAscent())));
		graphics.drawString("Key signature", ((width-lMetrics.stringWidth("Key signature"))/2),
				(int)((height-boxH)/2+(1.5*lMetrics.getAscent())));
		if (ksWindowHover != -1) {
			graphics.setColor(Color.gray);
			// The highlight uses the bounds mm stored for the hovered cell, in the sharp or the
			// flat band.
			graphics.fillRect(ksHoverPoints[0], ksWindowHover < 8 ? height/2-80 : height/2+20,
					ksHoverPoints[1]-ksHoverPoints[0],
					44);
			graphics.setColor(Color.black);
		}
		// Two five-line staves 11 px apart, at the same y bands mm tests.
		int sharpLineY = height/2-80;
		for (int i = 0; i < 5; i++) {
			graphics.drawLine((width-boxW)/2+50, sharpLineY,
					(width+boxW)/2-50, sharpLineY);
			sharpLineY += 11;
		}
		graphics.drawLine((width-boxW)/2+50, height/2-80, (width-boxW)/2+50, height/2-36);
		graphics.drawLine((width+boxW)/2-50, height/2-80, (width+boxW)/2-50, height/2-36);
		int flatLineY = height/2+20;
		for (int i = 0; i < 5; i++) {
			graphics.drawLine((width-boxW)/2+50, flatLineY,
					(width+boxW)/2-50, flatLineY);
			flatLineY += 11;
		}
		graphics.drawLine((width-boxW)/2+50, height/2+20, (width-boxW)/2+50, height/2+64);
		graphics.drawLine((width+boxW)/2-50, height/2+20, (width+boxW)/2-50, height/2+64);
		String[] sharpOrder = {"F", "C", "G", "D", "A", "E", "B"};
		KeySignature sharpSignature = new KeySignature(new String[]{"F"}, null);
		int sharpX = 80+(width-boxW)/2;
		// Each pass draws the current signature, records its width plus 10 as the next cell, then
		// grows the signature by one accidental in the listed order. Cell 0 is fixed at 30, the
		// gap before the first signature.
		sharpKSwidths[0] = 30;
		for (int i = 0; i < sharpOrder.length; i++) {
			graphics.drawLine(sharpX, height/2-80, sharpX, height/2-36);
			// updateWidth is false, so ksWidth keeps the width of the piece's own key.
			int keyWidth = drawKeySignature(graphics, sharpSignature, sharpX, height/2-80, false);
			sharpX += keyWidth+10;
			sharpKSwidths[i+1] = (keyWidth+10);
			if (sharpOrder.length >= i+2) {
				sharpSignature.setSharps(Arrays.copyOf(sharpOrder, i+2));
			}
		}
		String[] flatOrder = {"B", "E", "A", "D", "G", "C", "F"};
		KeySignature flatSignature = new KeySignature(null, new String[]{"B"});
		int flatX = 80+(width-boxW)/2;
		flatKSwidths[0] = 30;
		for (int i = 0; i < flatOrder.length; i++) {
			graphics.drawLine(flatX, height/2+20, flatX, height/2+64);
			int keyWidth = drawKeySignature(graphics, flatSignature, flatX, height/2+20, false);
			flatX += keyWidth+10;
			flatKSwidths[i+1] = (keyWidth+10);
			if (flatOrder.length >= i+2) {
				flatSignature.setFlats(Arrays.copyOf(flatOrder, i+2));
			}
		}
	}
	
	private void drawMenu(Graphics graphics) {
		graphics.setColor(Color.lightGray);
		graphics.fillRect(0, 0, this.getWidth(), 150);
		drawMenuOptions(graphics);
		switch (selMenuOpt) {
			case 0:
				for (int i = 0; i < noteValues.length; i++) {
					// The selected item gets shade 150, a hovered one 200.
					if (noteValues[i] == selNote || i == menuNoteHover) {
						int shade = noteValues[i] == selNote ? 150 : 200;
						graphics.setColor(new Color(shade, shade, shade));
						graphics.fillRect(10+(100*i), lMetrics.getAscent()+20, 80,
								150-(lMetrics.getAscent()+35));
					}
					drawNote(graphics, new Note(noteValues[i], -1, 2),
							new Point(50+(100*i), 90), menuNoteScale, false, null);
				}
				graphics.setColor(Color.black);
				String[] labels = new String[]{"Semiquaver", "Quaver", "Crotchet", "Minim",
						"Semibreve", "Breve"};
				for (int i = 0; i < labels.length; i++) {
					Rectangle rectangle = new Rectangle(i*100, 110, 100, 20);
					drawCenteredString(graphics, labels[i], rectangle);
				}
				break;
			case 1:
				for (int i = 0; i < modifierItems.length; i++) {
					// Uses the same (i + 1) / 10.0 + 17.0 expression as mr, so the equality test
					// matches what a click stored.
					if ((i+1)/10.0 + 17.0 == selNote || i == menuNoteHover) {
						int shade = (i+1)/10.0 + 17.0 == selNote ? 150 : 200;
						graphics.setColor(new Color(shade, shade, shade));
						graphics.fillRect(10+(100*i), lMetrics.getAscent()+20, 80,
								150-(lMetrics.getAscent()+35));
					}
					if (modifierItems[i].image == null) {
						switch (modifierItems[i].text) {
							case "Dot note":
								graphics.setColor(Color.black);
								int dotSize = 15;
								graphics.fillArc(i*100 + (50-dotSize/2), 85-(dotSize/2), dotSize, dotSize, 0, 360);
								break;
						}
					} else {
						Image image = modifierItems[i].image;
						graphics.drawImage(image, 45+(i*100), 70, (int)(image.getWidth(null)*(30.0/image.getHeight(null))), 30, null);
					}
					graphics.setColor(Color.black);
					Rectangle rectangle = new Rectangle(i*100, 110, 100, 20);
					drawCenteredString(graphics, modifierItems[i].text, rectangle);
				}
				break;
			case 2:
				graphics.setColor(Color.black);
				graphics.drawRoundRect(15, lMetrics.getAscent()+30, 40, 30, 10, 10);
				boolean dotted = false;
				double shownNote = tempoNote;
				// tempoNote is shown as dotted when dividing it by 1.5 lands on a dropdown length:
				// 1.5 shows a dotted crotchet and 3.0 a dotted minim, while 1.0 stays a plain
				// crotchet.
				for (int i = 0; i < M2DDnoteValues.length; i++) {
					if (tempoNote/1.5 == M2DDnoteValues[i]) {
						shownNote = tempoNote/1.5;
						dotted = true;
						break;
					}
				}
				Note note = new Note(shownNote, -1, 2);
				note.dotted = dotted;
				drawNote(graphics, note, new Point(27, lMetrics.getAscent()+53), 0.7, false, null);
				graphics.fillPolygon(new int[]{43, 49, 46},
						new int[]{lMetrics.getAscent()+45, lMetrics.getAscent()+45, lMetrics.getAscent()+51},
						3);
				double displayTempo = tempo/tempoNote;
				int displayTempoInt = (int)displayTempo;
				graphics.setFont(windowFont);
				graphics.drawString("=", 70, 35+metrics.getAscent()+lMetrics.getAscent());
				graphics.drawRoundRect(95, lMetrics.getAscent()+30, 60, 30, 10, 10);
				String tempoText = String.valueOf(displayTempo);
				// Whole tempos drop the decimal part, so 60.0 shows as 60.
				if (Math.floor(displayTempo) == displayTempo) {
					tempoText = String.valueOf(displayTempoInt);
				}
				if (menu2typing == 1) {
					tempoText = tempoText+"|";
				}
				graphics.drawString(tempoText, 100, lMetrics.getAscent()+metrics.getAscent()+35);
				graphics.drawString("Default Instrument: ", 15, lMetrics.getAscent()+metrics.getAscent()+80);
				graphics.drawRoundRect(155, lMetrics.getAscent()+75, 60, 30, 10, 10);
				String instCursor = menu2typing == 2 ? "|" : "";
				graphics.drawString(String.valueOf(instrument+1)+instCursor,
						160, lMetrics.getAscent()+metrics.getAscent()+80);
				/**
				 * Time signature text
				 */
				int menuMidY = lMetrics.getAscent() + ((150-lMetrics.getAscent())/2);
				graphics.drawString("Time signature:", 250,
						menuMidY + (metrics.getAscent()/2));
				graphics.drawRoundRect(260+metrics.stringWidth("Time signature:"),
						menuMidY - 30,
						40, 30, 10, 10);
				graphics.drawRoundRect(260+metrics.stringWidth("Time signature:"),
						menuMidY,
						40, 30, 10, 10);
				String numCursor = menu2typing == 3 ? "|" : "";
				graphics.drawString(String.valueOf(pieceBars[0].length.numerator)+numCursor,
						265+metrics.stringWidth("Time signature:"), menuMidY - 8);
				String denCursor = menu2typing == 4 ? "|" : "";
				graphics.drawString(String.valueOf(pieceBars[0].length.denominator)+denCursor,
						265+metrics.stringWidth("Time signature:"), menuMidY + 6 + metrics.getAscent());
				graphics.setColor(menu2hover == 127 ? Color.gray : Color.lightGray);
				graphics.fillRoundRect(450, menuMidY-15, metrics.stringWidth("Key signature") + 20, 30, 10, 10);
				graphics.setColor(Color.black);
				graphics.drawRoundRect(450, menuMidY-15, metrics.stringWidth("Key signature") + 20, 30, 10, 10);
				graphics.drawString("Key signature", 460, menuMidY + (metrics.getAscent()/2)-2);
				graphics.setColor(menu2hover == 128 ? Color.gray : Color.lightGray);
				graphics.fillRoundRect(600, menuMidY-15, metrics.stringWidth("Instruments") + 20, 30, 10, 10);
				graphics.setColor(Color.black);
				graphics.drawRoundRect(600, menuMidY-15, metrics.stringWidth("Instruments") + 20, 30, 10, 10);
				graphics.drawString("Instruments", 610, menuMidY + (metrics.getAscent()/2)-2);
				// The open dropdown is drawn in the menu pass, after the score, so it can reach
				// over the staves below y = 150.
				if (menu2dropdown == 1) {
					graphics.setColor(Color.gray);
					graphics.fillPolygon(new int[]{30, 35, 40},
							new int[]{lMetrics.getAscent()+70, lMetrics.getAscent()+60, lMetrics.getAscent()+70},
							3);
					graphics.fillRoundRect(15, lMetrics.getAscent()+70, 40, 200, 20, 20);
					for (int i = 0; i < M2DDnoteValues.length; i++) {
						Note rowNote = new Note(M2DDnoteValues[i], -1, 2);
						rowNote.dotted = M2DDnotesDotted[i];
						drawNote(graphics, rowNote, new Point(33, lMetrics.getAscent()+100+(30*i)), 0.7, false, null);
					}
					graphics.setColor(Color.black);
				}
				break;
		}
		// The modal windows are drawn last, over both the menu and the score.
		if (ksWindowShown && !instrumentWindowShown) {
			drawKSwindow(graphics);
		} else if (ksWindowShown && instrumentWindowShown) {
			drawIwindow(graphics);
		}
	}
	
	private void dksSymb(Graphics graphics, boolean sharp, int x, int y, int h) {
		if (sharp) {
			// Scales the symbol to height h, keeping its aspect ratio.
			int w = (int)(h*((double)sharpSymb.getWidth(null) / sharpSymb.getHeight(null)));
			graphics.drawImage(sharpSymb, x, y, w, h, null);
		} else {
			int w = (int)(h*((double)flatSymb.getWidth(null) / flatSymb.getHeight(null)));
			graphics.drawImage(flatSymb, x, y, w, h, null);
		}
	}
	
	private int drawKeySignature(Graphics graphics, KeySignature signature, int x, int y, boolean updateWidth) {
		int width = 0;
		// Accidentals are drawn in the listed order until the first letter the signature does not
		// mark. The offsets are y positions below the top line at scale 1, in 5.5 px steps; each
		// symbol is 18 tall and centred on its offset.
		if (signature.isSharpKS()) {
			// Draw sharp key signature
			String[] names = {"F", "C", "G", "D", "A", "E", "B"};
			double[] offsets = {0, 16.5, -5.5, 11, 27.5, 5.5, 22};
			int cursorX = (int)(x+(5*noteScale));
			for (int i = 0; i < names.length; i++) {
				if (signature.getNoteAcc(names[i]) != 1) {
					break;
				}
				dksSymb(graphics, true, cursorX,
						(int)((offsets[i]*noteScale)+y-(9*noteScale)), (int)(18*noteScale));
				cursorX += (int)(7*noteScale);
			}
			// Width is 5 px of padding on each side plus 7 per symbol at scale 1, so three sharps
			// give 5 + 21 + 5 = 31. A signature with neither sharps nor flats gives 0.
			width = (int)(cursorX+(5*noteScale))-x;
		} else if (signature.isFlatKS()) {
			// Draw flat key signature
			String[] names = {"B", "E", "A", "D", "G", "C", "F"};
			double[] offsets = {22, 5.5, 27.5, 11, 33, 16.5, 38.5};
			int cursorX = (int)(x+(5*noteScale));
			for (int i = 0; i < names.length; i++) {
				if (signature.getNoteAcc(names[i]) != -1) {
					break;
				}
				dksSymb(graphics, false, cursorX,
						(int)((offsets[i]*noteScale)+y-(9*noteScale)), (int)(18*noteScale));
				cursorX += (int)(7*noteScale);
			}
			width = (int)(cursorX+(5*noteScale))-x;
		}
		// ksWidth changes only when the caller asks, which drawStave does for the piece's key.
		if (updateWidth) {
			ksWidth = width;
		}
		return width;
	}
	
	private void drawTimeSignature(Graphics graphics, TimeSignature signature, int x, int y) {
		graphics.setFont(new Font("Serif", Font.BOLD, 32));
		graphics.setColor(Color.black);
		// The numerator's baseline sits on the middle line (22 * noteScale) and the denominator's
		// on the bottom line (44 * noteScale), at a fixed 32 pt size.
		graphics.drawString(String.valueOf(signature.numerator), x, (int)(y+(22*noteScale)));
		graphics.drawString(String.valueOf(signature.denominator), x, (int)(y+(44*noteScale)));
	}
	
	private void drawCarat(Graphics graphics) {
		if (caratPos.x == -1) {
			return;
		}
		Graphics2D g2 = (Graphics2D) graphics;
		g2.setStroke(new BasicStroke(5));
		g2.setColor(Color.orange);
		// Finds the printed line holding bar caratPos.x. barEnd is the index of each line's last
		// bar, and the loop steps by instruments.length, so foundIdx is that line's first stave
		// row. With barsPerLine {3, 3} and bar 4, it stops on the second line with prevBarEnd 2.
		int barEnd = -1;
		int prevBarEnd = -1;
		int foundIdx = -1;
		for (int i = 0; i < barsPerLine.length*instruments.length; i += instruments.length) {
			prevBarEnd = barEnd;
			barEnd += barsPerLine[i/instruments.length];
			if (barEnd >= caratPos.x) {
				foundIdx = i;
				break;
			}
		}
		// The marker starts 28 px above the line's first stave row at noteScale 1 and spans all of
		// that line's staves.
		int caratY = (int)(100*noteScale*foundIdx)-yOffset+150+(int)(22*noteScale);
		Note[] restsAtBarEnd = getRestsAtBarEnd(pieceBars[caratPos.x], 0);
		int width = pieceBars[caratPos.x].width;
		if (pieceBars[caratPos.x].notes.length > 0) {
			// Slot width is the bar's width over staff 0's notes plus its generated rests; the
			// marker sits at the right edge of slot caratPos.y.
			width = pieceBars[caratPos.x].width / (pieceBars[caratPos.x].notes[0].length + restsAtBarEnd.length);
		}
		int noteW = (caratPos.y+1) * width;
		int caratX = 40+ksWidth;
		// Adds the widths of the bars before this one on the same line.
		for (int i = prevBarEnd+1; i < caratPos.x; i++) {
			caratX += pieceBars[i].width;
		}
		int lineX = caratX+noteW-yOffset+50;
		g2.drawLine(lineX, caratY, lineX,
				(int)(caratY+(100*noteScale*instruments.length)));
		g2.setStroke(new BasicStroke(1));
	}
	
	private void drawBar(Graphics graphics, Bar bar, int x, int y, int width, int staff, int rowsBelow) {
		// This staff's notes are followed by generated rests, and the bar is split into equal
		// slots with each item centred in its slot; mr's slot arithmetic uses the same count.
		Note[] restsAtBarEnd = getRestsAtBarEnd(bar, staff);
		Note[] staffNotes = new Note[0];
		if (bar.notes.length > staff) {
			staffNotes = bar.notes[staff];
		}
		Note[] allNotes = Arrays.copyOf(staffNotes, staffNotes.length+restsAtBarEnd.length);
		int existing = bar.notes.length > staff ? bar.notes[staff].length : 0;
		for (int i = existing; i < allNotes.length; i++) {
			allNotes[i] = restsAtBarEnd[i-existing];
		}
		if (allNotes.length > 0) {
			int slotWidth = width / allNotes.length;
			
			NoteAtLoc[] locs = new NoteAtLoc[0];
			for (int i = 0; i < allNotes.length; i++) {
				// A non-rest note shorter than a crotchet leads a beam group, collecting the short
				// notes right after it into locs. On later passes locs shrinks by one each time
				// while those notes are skipped. With quaver, quaver, quaver, crotchet, note 0
				// draws the group of three, notes 1 and 2 are skipped, and note 3 draws alone.
				if (locs.length > 0) {
					locs = Arrays.copyOf(locs, locs.length-1);
					
				} else {
					if (allNotes[i].length < 1.0 && !allNotes[i].rest) {
						int j = i+1;
						while (j < bar.notes[staff].length && bar.notes[staff][j].length < 1.0) {
							NoteAtLoc[] concat = Arrays.copyOf(locs, locs.length+1);
							concat[concat.length-1] = new NoteAtLoc(bar.notes[staff][j],
									new Point(x+(slotWidth*j)+(slotWidth/2),
											y+findRelativeYofNote(bar.notes[staff][j], 0)));
							locs = concat;
							j++;
						}
					}
					// Rests are placed at the height findRelativeYofNote gives a default Note.
					drawNote(graphics, allNotes[i], new Point((slotWidth*i)+(slotWidth/2)+x,
							findRelativeYofNote(allNotes[i].rest ? new Note() : allNotes[i], 0)+y), noteScale, false, locs);
				}
			}
		}
		graphics.setColor(Color.black);
		// The bar line runs down through the rowsBelow staves under this one, joining the line's
		// instruments.
		graphics.drawLine(x+width, y, x+width,
				(int)(y+noteScale*(44+100*(rowsBelow)))-1);
	}
	
	private void drawStave(Graphics graphics, Bar[] bars, int x, int y, int staffIdx, int rowsBelow) {
		graphics.setColor(Color.black);
		y++;
		int totalWidth = 40+ksWidth;
		for (int i = 0; i < bars.length; i++) {
			totalWidth += bars[i].width;
		}
		for (int i = 0; i < 5; i++) {
			graphics.drawLine(x, (int)(y+(11*i*noteScale)-1), x+totalWidth, (int)(y+(11*i*noteScale)-1));
		}
		graphics.drawLine(x, y, x,
				(int)(y+(44*noteScale))-1);
		// Each bar is drawn at least 100 px wide; a bar with width 0 or less takes staveLength
		// divided by this staff's note count instead.
		int barX = 40+ksWidth;
		for (int i = 0; i < bars.length; i++) {
			int barPixels = Math.max(bars[i].width <= 0 ? staveLength/bars[i].notes[staffIdx].length : bars[i].width, 100);
			drawBar(graphics, bars[i], x+barX, y, barPixels, staffIdx, rowsBelow);
			barX += barPixels;
		}
		graphics.setFont(new Font("SansSerif", Font.PLAIN, 50));
		graphics.drawString("\uD834\uDD1E", x, y+35);
		// Passing true keeps ksWidth in step with the piece's key on each paint.
		drawKeySignature(graphics, ks, x+30, y, true);
		drawTimeSignature(graphics, bars[0].length, x+30+ksWidth, y);
		graphics.setFont(windowFont);
	}
	
	private void drawStaves(Graphics graphics) {
		// Bars are added to a line until the running x passes staveLength, and the bar that passes
		// it stays on that line. With ksWidth 0, staveLength 640 and 100 px bars, lineX after bars
		// 0 to 5 is 640, which is not past; bar 6 makes 740, so the first line holds 7 bars.
		barsPerLine = new int[0];
		int lineX = 40+ksWidth;
		int barsOnLine = 0;
		for (int i = 0; i < pieceBars.length; i++) {
			lineX += pieceBars[i].width;
			if (lineX > staveLength || i == pieceBars.length-1) {
				int[] newLines = Arrays.copyOf(barsPerLine, barsPerLine.length+1);
				newLines[newLines.length-1] = barsOnLine+1;
				barsPerLine = newLines;
				barsOnLine = -1;
				lineX = 40+ksWidth;
				if (i == pieceBars.length-1) {
					break;
				}
			}
			barsOnLine += 1;
		}
		int barOffset = 0;
		int staveIdx = 0;
		for (int i = 0; i < barsPerLine.length; i++) {
			Bar[] bars = new Bar[barsPerLine[i]];
			for (int j = 0; j < bars.length; j++) {
				bars[j] = pieceBars[j+barOffset];
			}
			int startRow = staveIdx;
			// Each printed line is drawn once per instrument. staveIdx counts rows across all
			// lines, so staff j of line i is row i * instruments.length + j, the same split mr
			// uses.
			for (int j = 0; j < instruments.length; j++) {
				drawStave(graphics, bars, 50-xOffset,
						(int)(200-yOffset+(100*noteScale*staveIdx)), j, instruments.length-j-1);
				staveIdx++;
			}
			// A vertical line joins the tops of the line's first and last rows.
			graphics.drawLine(50-xOffset,
					(int)(200-yOffset+(100*noteScale*startRow)),
					50-xOffset,
					(int)(200-yOffset+(100*noteScale*(staveIdx-1))));
			barOffset += bars.length;
		}
		// Previews are drawn after the staves so they lie over the score.
		if (previewNote != null) {
			drawNote(graphics, previewNote, new Point(previewNoteLoc.x, previewNoteLoc.y),
					noteScale, true, null);
		} else if (previewAccidental != null) {
			double aspect = (double)previewAccidental.getWidth(null) / previewAccidental.getHeight(null);
			int previewH = (int)((selNote == 17.4 ? 5 : 20)*noteScale);
			int previewW = (int)(previewH*aspect);
			graphics.drawImage(previewAccidental, paLoc.x-(previewW/2), paLoc.y-(previewH/2), previewW, previewH, null);
		}
	}
	
	/**
	 * Run on the AWT (graphical) thread by {@link #paintComponent(Graphics)}.
	 * Should <b>not</b> be invoked on another thread under any circumstance.
	 * @param graphics The provided graphics object
	 */
	private void drawOnCanvas(Graphics graphics) {
		// Initialise staveLength
		staveLength = this.getWidth()-150;
		// Initialise font metrics
		metrics = graphics.getFontMetrics(windowFont);
		// Metrics come from the paint's Graphics, and the mouse handlers read them, so those
		// handlers depend on a paint having run first.
		lMetrics = graphics.getFontMetrics(largeFont);
		// Make fonts legible
		((Graphics2D) graphics).setRenderingHints(new RenderingHints(
		        RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON));
		// Draw staves
		drawStaves(graphics);
		// Draw carat
		drawCarat(graphics);
		// Draw menu
		drawMenu(graphics);
	}
	
}
