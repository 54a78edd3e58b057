import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Menu screens. items[0] is the title and items[1..itemCount] are the rows. Layout comes from
 * Menu.bin and the text from GameCanvas.texts.
 */
public class Menu {
	
	private final int screenWidth = 128;
	private final int screenHeight = 128;
	
	private final int halfWidth    = screenWidth >> 1;
	
	/**
	 * Leaves 100 px for name, dots and score together.
	 */
	private final int textWidthLimit    = screenWidth - 2 * 14;
	
	private final int scrollStep        = 6;
	
	private final int maxItems          = 54;
	
	private final int textColor         = 0x20FF20;
	private final int highlightColor    = 0xFFFF00;
	private final int fontHeight        = 11;
	private final int itemPaddingY		= 16;
	
	private final int titleY            = 20;
	private final int listTop           = 32;
	private final int listBottom        = 112;
	
	private final int centerX           = 80;
	
	/**
	 * Indexed by fontIndex: 0 is the big font, 1 the small font.
	 */
	private final int lineHeights[]     = { itemPaddingY, fontHeight }; 
	private final int lineSpacings[]    = { 15, 10 }; 

	GameCanvas game = null;

	Font fonts[] =new Font[2];
	
	/**
	 * Five score-table rows are built from the first five entries.
	 */
	static String itemNames[] = { "Comet.", "Orbit.", "Pixel.", "Nimbus", "Quill.", "a" }; //$NON-NLS-1$

	static int itemScores[] = { 30000, 25000, 20000, 15000, 10000, 0 };

	int fontIndex;
	int selected;
	int itemCount;
	int menuType;

	String items[] = new String[maxItems];
	
	int scrollOffset;
	int scrollY;
	
	/**
	 * Starts outside 0..6 so the first load of any menu resets the state.
	 */
	int menuId = 10;
	int previousMenuId;

	final int MENU_MAIN     = 0;
	final int MENU_OPTIONS  = 1;
	final int MENU_HELP     = 2;
	final int MENU_ABOUT    = 3;
	final int MENU_PAUSE    = 4;
	final int MENU_BRIEFING = 5;
	final int MENU_SCORES   = 6;

	/**
	 * Set while paint runs. loadMenu and paint are synchronized, so items are not emptied during
	 * a draw.
	 */
	boolean busy = false;

	byte readBuffer[] = new byte[1];
	byte lineBuffer[] = new byte[2];
	/**
	 * Holds one menu text at a time, so it can take at most 850 characters.
	 */
	char textBuffer[] = new char[850];

	int titleOffsetX = 0;
	int titleOffsetY = 0;
	
	int itemAlign;
	int itemX;
	
	
	public Menu(GameCanvas game) {
	    this.game=game;    
		this.fonts[0] =GameCanvas.bigFont;
        this.fonts[1] =GameCanvas.smallFont;

	}

	/**
	 * Menu.bin begins with 2-byte little-endian offsets indexed by menu id. Each record holds
	 * ASCII digits separated by '\': type, item count, font, text index (the count and text index
	 * may have two digits). Menu 6 is built here instead.
	 */
	public synchronized void loadMenu(int i) {

		GameCanvas.sound.playSound(2);
		while (busy) {

		}

		// Reloading the same menu keeps the selection and scroll, which the option toggle relies
		// on.
		if (i != menuId) { // only reset when switching to another menu

			previousMenuId = menuId;
			menuId = i;

			scrollOffset = 0;
			scrollY = 0;

			selected = 0;

			for (int j = 0; j < maxItems; j++) {
				items[j] = null;
			}

			System.gc();
		}

		if (i == MENU_SCORES) { // the score table is built here, not read from file

			items[0] = GameCanvas.texts[72];

			fontIndex =0;

			// Dots are added until the line reaches textWidthLimit. With 2 px dots and a 70 px
			// name plus score, k stops at 15.
			for (int j = 0; j < 40; j++)
				textBuffer[j] = '.';

			for (int j = 0; j < 5; j++) {
				int width = fonts[fontIndex]
						.stringWidth(itemNames[j] + itemScores[j]);

				if (width < textWidthLimit) {
					int k = 1;
					while (((fonts[fontIndex]
							.charsWidth(textBuffer, 0, k) + width) < textWidthLimit))
						k++;

					items[j + 1] = new StringBuffer(itemNames[j]).append(
							new String(textBuffer, 0, k)).append(itemScores[j])
							.toString();
				} 
				
				else {
					items[j + 1] = itemNames[j] + itemScores[j];
				}
			}

			itemCount = 5;

			selected = 0;
			// Type 2 is a view-only list: no highlight, no select except in the briefing, and scroll
			// arrows are shown.
			menuType =2;
			return;

		} else {

			int textIndex;

			try {
				InputStream stream = null;
				stream = this.getClass().getResourceAsStream("/Menu.bin");//$NON-NLS-1$
				stream.skip(i << 1);

				// The offset is counted from just past the table entry at byte 2i.
				int location = stream.read() + (stream.read() << 8);
				stream.skip(location);

				// Digits are stored as ASCII, so subtracting 48 gives the value.
				menuType = stream.read() - 48;

				stream.read(readBuffer); // that must be the '\' character

				// '\134' is a backslash. A malformed record ends loading early, and the cooldowns
				// below are then left unset.
				if (readBuffer[0] != '\134')
				{
					return;
				}

				itemCount = stream.read() - 48;
				stream.read(readBuffer); // that must be the '\' character

				// A digit in place of the separator is the second digit, so "1","2","\" gives 12.
				if (readBuffer[0] != '\134') // the item count has two digits
				{
					itemCount *= 10;
					itemCount += readBuffer[0] - 48;

					stream.read(readBuffer); // run one byte again ( for reading
											// the '\')

				}

				fontIndex = stream.read() - 48;
				stream.read(readBuffer);

				if (readBuffer[0] != '\134') {
					return;
				}

				textIndex = stream.read() - 48;

				stream.read(readBuffer); // that must be the '\' character

				if (readBuffer[0] != '\134') // the text index has two digits
				{
					textIndex *= 10;
					textIndex += readBuffer[0] - 48;

					stream.read(readBuffer); // run one byte again ( for
											// reading
											// the '\')
				}

				int index = 0;

				// Every item, including the last, must end with '/'. Otherwise charAt throws and
				// the load stops silently.
				for (int j = 0; j < itemCount; j++) {

					int characterCount = 0;
					char letter = GameCanvas.texts[textIndex]
							.charAt(index++); // read first character

					while (letter != '/') {
						textBuffer[characterCount] = letter;
						characterCount++;
						letter = GameCanvas.texts[textIndex]
								.charAt(index++); // read the next character
					}

					// In a type 4 menu the second item is word-wrapped into items[1..]. Spaces
					// split words and '&' forces a break. The line limit is 98 px in the briefing and
					// 128 px elsewhere.
					if (menuType == 4 && j == 1) {
						int k = 1;
						int l = 0;

						// l index for memorizing the length of the line
						int m = 0;
						// m index for indicating the start and end of
						// the
						// substring

						int n = 1; // counter for the lines

						boolean working = true;

						while (working) {

							while (textBuffer[m + k] != 32
									&& textBuffer[m + k] != '&') {

								if (textBuffer[m + k] == 32
										|| textBuffer[m + k] == '&') {
									break;
								}

								k++;
							}

							if (((i != MENU_BRIEFING && fonts[fontIndex]
									.charsWidth(textBuffer, m, k) <= screenWidth) || (fonts[fontIndex]
									.charsWidth(textBuffer, m, k) <= 98))
									&& textBuffer[m + k] != '&') {
								l = k;
								k++;
							} else // That means, this k is too high
							{
								if (textBuffer[m + k] == '&') {
									l = k; // a forced line break ends the line here
								}

								if (textBuffer[m] == '&') {
									m++; // skip & , if it is the
									// first
									// item
									l--;
								}

								items[n] = new String(textBuffer, m, l);

								k = 1;
								m = m + l;
								l = 1;

								n++; // increment number of countered
									// lines
							}

							// the rest of the text becomes the last line
							if (m + k >= characterCount) {
								if (textBuffer[m] == '&') { // skip
									// &
									// if
									// first
									// item
									m++;
								}

								items[n] = new String(textBuffer, m, k - 1);

								n++;
								working = false;

								// n includes the title slot. Setting j past itemCount ends the
								// outer loop, and the result becomes a type 2 list.
								itemCount = n;
									j =itemCount+2;
									menuType =2;
							}
						}
					}
					else {
						items[j] = new String(textBuffer, 0, characterCount);
					}
					System.gc();
				}
				
				stream.close();
				stream = null;
				System.gc();
				

				// itemCount included the title. From here on it counts rows items[1..itemCount].
				itemCount --;
				
				// Options menu: rows 1 and 2 get on/off text (texts 13/14) from savedFlags 0 and
				// 1.
				if (menuId == MENU_OPTIONS){
					for (int j = 0; j < 2; j++) {
						items[j + 1] += GameCanvas.savedFlags[j] ? GameCanvas.texts[13]
								: GameCanvas.texts[14];
					}
				}

				System.gc();

			} catch (Exception e) {

			}

		}

		if (menuId== MENU_BRIEFING) {
			itemAlign = Graphics.TOP | Graphics.LEFT;
			itemX = 1;
		} 
		else {
			itemAlign = Graphics.TOP | Graphics.HCENTER;
			itemX = halfWidth;
		}

		// The cooldowns are counted in update calls, so the key that opened this menu does not act
		// on it at once.
		game.okCooldown=10;
		game.keyCooldown=6;
	}

	/**
	 * Returns 0 to stay here. 100 means back out of the pause menu; 1 means back out of the
	 * options. 10 is select in the briefing, 11 is row 1 and 999 is row 6 of the main and pause
	 * menus.
	 */
	public int update() {
				
		if (game.keyHeld) {
			// -7 is back; -6 or key '5' selects; -2 or '8' moves down; -1 or '2' moves up.
			if (game.keyCode == -7 && menuType!= 0
					&& game.okCooldown == 0) { // key  is pressed, go back
	
				game.okCooldown=10;
	
				if (menuId == MENU_PAUSE)
					return 100;
				else {

					loadMenu(previousMenuId); // go back to the previous menu
					if (previousMenuId == MENU_OPTIONS)
						return MENU_OPTIONS;
				}
	
			}
	
			if ((game.keyCode == -6 || game.keyCode ==53) && (menuType != 2||menuId==MENU_BRIEFING)
					&& game.okCooldown == 0) { // select key is pressed
	
			game.okCooldown=10;
	
			if (menuId == MENU_OPTIONS) {
				// selected indexes savedFlags directly: row 0 is sound, row 1 is vibration.
				GameCanvas.savedFlags[selected] =  !GameCanvas.savedFlags[selected]; // invers
																	// the
																	// current
																	// selection's
																	// flag
	
				if (!GameCanvas.savedFlags[0])
					GameCanvas.sound.stop(); // if we are turning off the sound,
												// then stop current sound
												// playing
	
				loadMenu(menuId); // reload the same menu to refresh the flags
			}
	
			if (menuId == MENU_BRIEFING) return 10;
			
			if (menuId == MENU_PAUSE || menuId == MENU_MAIN) {
	
				// Row 0 opens the briefing, row 2 the score table, and rows 3-5 open menus 1-3.
				if (selected == 0) loadMenu(MENU_BRIEFING);
				else if (selected == 1) return selected + 10;
				else if (selected == 2) loadMenu(MENU_SCORES);
				else if (selected < 6) loadMenu(selected - 2);
				else if (selected == 6) return 999;
			}
		}
	
			if ((game.keyCode == -2 || game.keyCode == 56) && game.keyCooldown == 0) // key
																							// "down"
																							// is
																							// pressed
			{
	
				game.keyCooldown = 6;
	
				if (menuType != 2) {
					if (selected < itemCount - 1) {
						selected++;
	
						// Scrolls once the row after the selection passes listBottom. In the small
						// font, selecting row 6 with scrollY 0 gives 32+11+70+5=118 > 112.
						if (listTop + lineHeights[fontIndex]
								+ (selected + 1)
								* lineSpacings[fontIndex] + scrollY
								+ (lineSpacings[fontIndex] >> 1) > listBottom)
							scrollY -= lineSpacings[fontIndex];
					}
				}
	
				else {
					// In a type 2 list the selection advances until the view scrolls once, so each
					// press moves the text one line. It stops at the last row.
					boolean scrollUpEnabled = true;
					while (scrollUpEnabled == true) {
						if (selected < itemCount - 1) {
							selected++;
	
							if (listTop + lineHeights[fontIndex]
									+ (selected + 1)
									* lineSpacings[fontIndex] + scrollY
									+ (lineSpacings[fontIndex] >> 1) > listBottom)
							{
								scrollY -= lineSpacings[fontIndex];
								scrollUpEnabled = false; // stop as soon as this
															// happens
							}
						} else {
							scrollUpEnabled = false; // stop this anyways, when
														// we reach at the end
														// of the list
						}
	
					}
				}
			}
	
			if ((game.keyCode == -1 || game.keyCode == 50) && game.keyCooldown == 0) {
	
				game.keyCooldown = 6;
	
				if (menuType != 2) {
	
					if (selected > 0) {
						selected--;
	
						if (listTop
								+ lineHeights[fontIndex]
								+ (selected - 1) * lineSpacings[fontIndex]
								+ scrollY + (lineSpacings[fontIndex] >> 1) < listTop)
							scrollY += lineSpacings[fontIndex];
					}
				}
	
				else {
					boolean scrollDownEnabled = true;
	
					while (scrollDownEnabled == true) {
						if (selected > 0) {
							selected--;
	
							if (listTop
									+ lineHeights[fontIndex]
									+ (selected - 1) * lineSpacings[fontIndex]
									+ scrollY + (lineSpacings[fontIndex] >> 1) < listTop) {
								scrollY += lineSpacings[fontIndex];
								scrollDownEnabled = false; // stop as soon as this
															// happens
							}
						} else {
							scrollDownEnabled = false; // stop this anyways, when
														// we reach the top
														// of the list
						}
	
					}
				}
			}
	
		}

	    return 0;
	}
	
	public synchronized void paint(Graphics graphics) {
		
		if (busy)
			return;

		// prevent game class from updating the GUI at the same time
		busy = true;

		// do all the steps for the scrolling menu
		if (scrollY > scrollOffset) {
			// Eases scrollOffset toward scrollY by 6 px per frame. Going from 0 to -15, it passes
			// -6, -12, then -15.
			scrollOffset += scrollStep;
			if (scrollY < scrollOffset)
				scrollOffset = scrollY;
		} else if (scrollY < scrollOffset) {
			scrollOffset -= scrollStep;
			if (scrollY > scrollOffset)
				scrollOffset = scrollY;
		}

		int i,y;


		graphics.setClip(0, 0, screenWidth, screenHeight);


		graphics.setColor(textColor); // set color for the text
		graphics.setFont(GameCanvas.smallFont);



		if (menuType != 2)
			graphics.drawString(GameCanvas.texts[15], //$NON-NLS-1$
					2, screenHeight-0xB, 0);

		if (menuType >0){
			graphics.drawString(GameCanvas.texts[16], //$NON-NLS-1$
					screenWidth-25, screenHeight-0xB, 0);	
		}
		
		if (menuId==MENU_BRIEFING){
			   graphics.drawString(GameCanvas.texts[69], //$NON-NLS-1$
					   2, screenHeight-0xB, 0);	
			
		}

		graphics.setColor(highlightColor);
		graphics.setFont(GameCanvas.bigFont);
		
		// The title drifts randomly but stays within ±6 px of rest.
		if (GameCanvas.random(1) == 0) { // this is for the title to keep a little "movement"
			titleOffsetX += GameCanvas.random(3) - 1;
			if (titleOffsetX < -6)
				titleOffsetX = -6;
			else if (titleOffsetX > 6)
				titleOffsetX = 6;

			titleOffsetY += GameCanvas.random(3) - 1;
			if (titleOffsetY < -6)
				titleOffsetY = -6;
			else if (titleOffsetY > 6)
				titleOffsetY = 6;
		}

		// Three passes: a dim copy at the full offset, a mid copy at half, and the bright title at
		// rest.
		graphics.setColor(128, 128, 0); // title color change
		graphics
				.drawString(items[0], halfWidth + titleOffsetX, titleY
						- lineHeights[0] + titleOffsetY, Graphics.TOP
						| Graphics.HCENTER);

		graphics.setColor(198, 198, 0); // title color change
		graphics
				.drawString(items[0], halfWidth + (titleOffsetX >> 1),
						titleY - lineHeights[0] + (titleOffsetY >> 1),
						Graphics.TOP | Graphics.HCENTER);

		graphics.setColor(255, 255, 0); // title color change
		graphics.drawString(items[0], halfWidth, titleY - lineHeights[0],
				Graphics.TOP | Graphics.HCENTER);

		graphics.setClip(0, listTop, screenWidth, listBottom - listTop);

		graphics.setFont(fonts[fontIndex]);



		y = listTop + lineHeights[fontIndex]
				+ scrollOffset;
		// Rows whose top lies above listTop by more than one line height are skipped.
		int scrollLimit = listTop -lineHeights[fontIndex];

		for (i = 0; (i < itemCount) && (y <= listBottom); i++, y+= lineSpacings[fontIndex])
				 {
			if (y > scrollLimit)
					{
				// Row i draws items[i+1] because items[0] is the title.
				if (i == selected && menuType != 2) {

					// Translucent fill for the rounded box, which extends 10 px past the text on
					// each side.
					GameCanvas.directGraphics.setARGBColor(0x60F0F0F0);

					int w = fonts[fontIndex]
								.stringWidth(items[i + 1]);

					graphics.fillRoundRect(halfWidth - (w >> 1) - 10, y, w
							+ 20, lineHeights[fontIndex]
							, 8, 8);
					graphics.setColor(0xFFFFFF);
				} else {
					graphics.setColor(textColor);
				}

				graphics.drawString(items[i + 1], itemX, y, itemAlign);

			}
		}

		if (menuType == 2) { // show the scroll arrows only when there is a big
								// menu to scroll


			graphics.setClip(0, 0, screenWidth, screenHeight);

			graphics.setColor(textColor);

			// The arrows show whether more rows lie below or above.
			if (selected < itemCount - 1) {

				graphics.drawLine(halfWidth-5, listBottom+8, halfWidth+5, listBottom+8);
				graphics.drawLine(halfWidth-5, listBottom+8, halfWidth, listBottom+12);
				graphics.drawLine(halfWidth+5, listBottom+8, halfWidth, listBottom+12);


			}

			if (selected > 0) {

				graphics.drawLine(halfWidth-5, listTop-4, halfWidth+5, listTop-4);
				graphics.drawLine(halfWidth-5, listTop-4, halfWidth, listTop-8);
				graphics.drawLine(halfWidth+5, listTop-4, halfWidth, listTop-8);
			}
		}

		busy = false;

	}


}
