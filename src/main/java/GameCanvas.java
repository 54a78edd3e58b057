/*
 * Runs the whole game from one thread: each pass of run advances the screen chosen by the static
 * state field (splash, menus, level intro, play, a timing mini-game, download, scoring, name
 * entry, ending, failure), usually repaints, and pads the frame to 70 ms. paint draws the same
 * state from the fields run has just changed. Much of the state is static, and two shared
 * counters, phaseTimer and frameTimer2, mean different things per state. The constructor reads
 * saved progress, startThread begins at the splash, and the splash branch calls initGame once,
 * before any state that needs the menu, map, scene, fonts or sprites.
 */
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Key input is only recorded by keyPressed and keyReleased; the game thread polls keyHeld and
 * keyCode once per frame, so a press and release that both fall between two frames is not seen.
 */
public class GameCanvas extends FullCanvas implements Runnable
{
	final int gridSize = 10;

	/**
	 * Localised strings by id, filled by loadStrings; the array grows to the largest id plus one,
	 * and ids the resource leaves out stay null.
	 */
	static String[] texts = new String[0];

	static Random random = new Random();
	/**
	 * Saved as bytes 0 and 1 of the record and read back as true only when the stored byte is 1.
	 */
	static boolean savedFlags[] = {true, true};
	/**
	 * Turned on by the splash key sequence; in play it lets '#' jump straight to the score screen
	 * and '*' remove one strike on each frame the key is held.
	 */
	static boolean cheatEnabled = false;

	/**
	 * keyHeld is set on any press and cleared on any release, and keyCode keeps the last pressed
	 * code; with two keys down, releasing either one clears keyHeld.
	 */
	boolean keyHeld;
	int keyCode;
	int charTimer;
	int cursorPos;

	/**
	 * Letters per digit key from '2' to '9' in name entry. A key's first letter is 'a' plus the
	 * widths of the keys before it: '7' is index 5, 3 + 3 + 3 + 3 + 3 = 15, so 'p', with four
	 * letters p to s. The widths sum to 26.
	 */
	int letterWidths[] = {3, 3, 3, 3, 3, 4, 3, 4};

	short startPositions[] = {
			9,  231, 16, 248, 24, 248, 14, 127,
			24, 160, 24, 248, 24, 248, 16, 128,
			31, 248, 9,  231 };

	// key codes of the cheat sequence typed on the splash screen
	int codeSequence[] = {48, 48, 55};
	/**
	 * Number of sequence keys matched so far; 3 means the whole sequence was typed.
	 */
	int codeProgress = 0;

	Menu menu = null;

	/**
	 * Set on each frame with no key held and cleared when a press is consumed, so the sequence
	 * steps and the pause key act once per press rather than on every frame the key stays down.
	 */
	boolean keyWasUp;

	boolean running;

	public static DirectGraphics directGraphics;
	/**
	 * Holds the frame's start time, then the elapsed milliseconds, which run uses to sleep out the
	 * rest of a 70 ms frame.
	 */
	long frameTimer;

	/**
	 * Current level from 1 to 10; finishing level 10 leads to the ending.
	 */
	static int level;
	static int specIndex;
	static int currentMap;

	/**
	 * Per-stage data of the current level as read by loadLevel, one entry per stage; the eleven
	 * entries bound the stage count.
	 */
	static byte specWalls[] = new byte[11];
	static byte specRedScale[] = new byte[11];
	static byte specBlueScale[] = new byte[11];
	static byte specGreenScale[] = new byte[11];
	static byte specMap[] = new byte[11];
	static byte specDoorways[] = new byte[40];

	/**
	 * Chooses the branch of run and of paint; run changes it on the game thread while paint reads
	 * it during painting.
	 */
	static int state;
	static final int STATE_PLAY = 0;
	static final int STATE_SPLASH = 1;
	static final int STATE_MENU = 2;
	static final int STATE_MESSAGE = 3;
	static final int STATE_DOORWAY = 4;
	static final int STATE_CODE = 5;
	static final int STATE_FAIL = 6;
	static final int STATE_SCORE = 7;
	static final int STATE_NAME = 8;
	static final int STATE_ENDING = 9;
	static final int STATE_INTRO = 10;
	static final int STATE_DOWNLOAD = 11;
	/**
	 * Set when strikes end the run; the score screen then leaves out the 1000-point clear bonus
	 * and goes to name entry or the menu instead of the next level.
	 */
	boolean gameOver;

	/**
	 * Name being entered; '.' marks an unset character.
	 */
	char nameChars[] = new char[6];

	int nameCursor;
	/**
	 * Per-level counters reset by loadLevel and weighted on the score screen: 500 per alarm, 100
	 * per switch, 100 per prize.
	 */
	static int alarmCount;
	static int switchCount;
	static int prizeCount;
	int score;
	/**
	 * Multi-purpose counter: the current cell (0..9) of the timing mini-game, download progress,
	 * the fade ramp of the score and message screens, the cursor blink in name entry, or the
	 * ending and failure timing. Transitions in run reset it to 0 before a state that counts from
	 * zero.
	 */
	static int phaseTimer;

	static String[] messageLines = new String[2];
	/**
	 * Second multi-purpose counter: the intro step, the download box growth, the miss and lock
	 * timers of the mini-game, the idle timer of name entry, or a brightness in the ending and
	 * failure screens.
	 */
	static int frameTimer2;

	final int nameLength = 6;
	final int zoneLimit = 10;
	/**
	 * Counted down by one per frame outside play. A name-entry key is taken only at keyCooldown 0
	 * and OK only at okCooldown 0; each is then reset, so a held key repeats every 4 or 10 frames.
	 */
	int keyCooldown = 6;
	int okCooldown = 10;

	/**
	 * Created by initGame, so both stay null until the splash pictures are done.
	 */
	static TileMap scroller = null;
	LevelScene board = null;

	static Font bigFont = null;
	static Font smallFont = null;
	/**
	 * Rows of the two moving green lines; a value above 128 means the line is off screen and waits
	 * for a random restart in drawScanlines.
	 */
	static int scanlines[] = {129, 129};
	/**
	 * Strikes this level, 0 to 10; reaching 10 fails the level, and the HUD meter shows 2 + 6 *
	 * strikes pixels of its bar.
	 */
	static int strikes;

	/**
	 * Per stage: an armed stage starts dark and frozen in loadSpec and runs the random alarm cycle
	 * during play.
	 */
	static boolean alarmArmed[] = new boolean[15];
	/**
	 * While flashing is set, play draws only a band around the hero; alarmActive and alarmReset
	 * mark the on phase and the 50-frame wind-down, and alarmTimer counts frames within the
	 * current phase.
	 */
	static boolean flashing;
	static boolean alarmActive;
	static boolean alarmReset;
	static int alarmTimer;

	Sprite panel = null;

	/**
	 * One flag per cell of the timing mini-game; the HUD draws a mark for each set cell and the
	 * mini-game skips set cells.
	 */
	static boolean stageDone[] = new boolean[10];
	/**
	 * With the value 4, loadLevel gives markerSpeed 2 + 1 = 3, zoneHalf 20 + 8 = 28 and zoneSize
	 * 20 - 4 = 16.
	 */
	static int difficulty = 4;

	/**
	 * markerPos sweeps the 0..99 bar, and a press is judged at lockPos, the position from the
	 * previous frame.
	 */
	static int markerPos;
	static int markerSpeed;
	static int lockPos;
	/**
	 * With zoneOffset 0 and difficulty 4, a press hits when lockPos is 44 to 56 (28 + 16 and 100 -
	 * 28 - 16); a miss below 28 or above 72 also sets tooFar, which costs a second strike.
	 */
	static int zoneHalf;
	static int zoneSize;
	static boolean missed;
	static boolean tooFar;
	static boolean inputLocked;
	/**
	 * zoneOffset shifts both zones by zoneDrift each frame and turns back at -zoneHalf or
	 * zoneHalf.
	 */
	static int zoneOffset;
	static int zoneDrift;
	static int sweep;

	/**
	 * Shared particle pool whose meaning changes by state (menu dots, falling characters,
	 * explosions, skyline blocks); one slot more than the largest count of 10 lets removal read
	 * index count.
	 */
	short particleX[] = new short[11];
	short particleY[] = new short[11];
	byte particleSpeed[] = new byte[11];
	Sprite explosionSprite = null;
	int particleCount;
	int phaseStep = 0;
	/**
	 * Frames left before the ending skyline may add another group of blocks.
	 */
	int spawnCooldown;
	/**
	 * Progress written to and read from the record store; continue resumes from these values.
	 */
	int savedLevel = 1;
	int savedScore = 0;
	static SoundPlayer sound = new SoundPlayer();

	/**
	 * Hero position relative to the view's top-left, computed each play frame.
	 */
	int offsetX, offsetY;
	int scrollSteps;
	boolean splashDone = false;

	boolean splashShowing;
	Image splashImage;
	Image titleImage;
	int clipTop;
	int clipLeft;
	int clipRight;
	int drawMarker;

	static boolean painting;

	public void startThread()
	{
		Thread thread = null;

		// The state is set before the thread starts, so its first frame runs the splash.
		state = STATE_SPLASH;
		thread = new Thread(this);
		running = true;
		thread.start();
		thread = null;
	}

	/**
	 * Reading the record store here loads the saved level, score and high score table before any
	 * menu shows them.
	 */
	public GameCanvas()
	{
		splashDone = false;
		splashImage = null;

		DeviceControl.setLights(0, 100);
		syncRecordStore(true);
	}

	/**
	 * Builds everything the menus and levels draw with; run calls it once, after the splash
	 * pictures and before the splash can lead to the menu.
	 */
	public void initGame()
	{
		loadStrings();
		scroller = new TileMap();
		board = new LevelScene();

		bigFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
				Font.SIZE_MEDIUM);
		smallFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD,
				Font.SIZE_SMALL);
		menu = new Menu(this);
		panel = new Sprite("/panel");
		panel.setOffset(64, 100);
		explosionSprite = new Sprite("/expl");
		System.gc();
	}

	/**
	 * Returns true for key code 53 or -7 at most once per 10 frames while held; okCooldown only
	 * counts down outside play, and the mini-game is the caller here.
	 */
	public boolean isOkPressed()
	{
		if(keyHeld && (keyCode == 53 || keyCode == -7) && okCooldown == 0)
		{
			okCooldown = 10;
			return true;
		}
		else
		{
			return false;
		}
	}


	/**
	 * Applies stage specIndex: reloads walls and map, resets the scene and the view, then sets the
	 * alarm state. Called by loadLevel for stage 0 and by the doorway state after
	 * board.commitState.
	 */
	public void loadSpec()
	{
		sound.stop();
		alarmReset = false;
		// The map and wall numbers already had 1 added at load time.
		currentMap = specMap[specIndex];
		scroller.loadLevel(specWalls[specIndex]);
		scroller.loadMapTiles(currentMap);
		board.initLevel();
		scroller.initView(8, 8, false);
		// An armed stage starts in the dark, frozen phase until the alarm cycle in run clears
		// both.
		if(!alarmArmed[specIndex])
		{
			flashing = false;
			board.frozen = false;
		}
		else
		{
			flashing = true;
			board.frozen = true;
		}
	}

	/**
	 * Loads the current level: saves progress past level 1, reads the stage records, resets
	 * per-level counters and the mini-game, places the hero, then applies stage 0. A failed read
	 * is swallowed, and stageCount keeps whatever was read.
	 */
	public void loadLevel()
	{
		int stageCount = 0;

		// Saving before the load means continue restarts this level with the score held on entry.
		if(level > 1)
		{
			savedLevel = level;
			savedScore = score;
			syncRecordStore(false);
		}

		try
        {
			InputStream file = getClass().getResourceAsStream("/Specs.bin");
			// The file starts with a two-byte little-endian offset per level, counted from just
			// after those two bytes. Example: level 3 skips 4 bytes, reads bytes 4 and 5, then
			// skips the offset from position 6.
			file.skip((level - 1) * 2);
			int lowByte = file.read();
			int highByte = file.read();
			file.skip(lowByte + (highByte << 8));
			stageCount = file.read();
			int writePos = 0;
			// Each stage record holds the map and wall numbers (both stored minus one), the red,
			// blue and green scales, then a length byte and that many doorway destinations.
			// specDoorways keeps the length byte and data for every stage back to back. A level
			// may therefore have at most 11 stages, and all its data, length bytes included, must
			// fit in 40 bytes.
			for(int i = 0; i < stageCount; i++)
			{
				specMap[i] = (byte) (file.read() + 1);
				specWalls[i] = (byte) (file.read() + 1);
				specRedScale[i] = (byte) file.read();
				specBlueScale[i] = (byte) file.read();
				specGreenScale[i] = (byte) file.read();
				int dataLen = file.read();
				specDoorways[writePos] = (byte) dataLen;
				writePos++;
				for(int j = 0; j < dataLen; j++)
				{
					specDoorways[writePos] = (byte) file.read();
					writePos++;
				}
			}
			file.close();
			file = null;
			System.gc();
        }
		catch(Exception e)
        {
        }
		specIndex = 0;
		switchCount = 0;
		prizeCount = 0;
		alarmCount = 0;

		for(int i = 0; i < 10; i++)
		{
			stageDone[i] = false;
			alarmArmed[i] = false;
		}

		gameOver = false;

		board.loadLevel(level, stageCount);
		strikes = 0;
		System.gc();

		// The marker starts near the left end, and the zone layout comes from difficulty for each
		// level.
		markerPos = 1;
		markerSpeed = 2 + (difficulty >> 2);
		zoneHalf = 20 + difficulty * 2;
		zoneSize = 20 - difficulty;
		missed = false;

		flashing = false;

		// startPositions holds one x, y pair per level, masked to 0..255, so it covers levels 1
		// to 10.
		// spawnY is then reduced by 23.
		board.spawnX = startPositions[(level - 1) * 2] & 0xFF;
		board.spawnY = startPositions[1 + (level - 1) * 2] & 0xFF;
		board.spawnY -= 23;
		loadSpec();
		System.gc();
	}

	/**
	 * Game loop on its own thread, one pass per frame. A branch that changes state usually ends
	 * with continue, which also skips repaint and the frame sleep, so the new state runs at once.
	 * Branches are tested in order, so a state set without continue may be handled by a later
	 * branch in the same pass.
	 */
	public void run()
	{
		while(running)
		{
			frameTimer = System.currentTimeMillis();
			if(state != STATE_PLAY)
			{
				if(keyCooldown > 0)
					keyCooldown--;
				if(okCooldown > 0)
					okCooldown--;
				// The first pass blocks this thread for about 5.6 s: 200 + 3000 + 200 ms with the
				// first picture, then 200 + 1000 + 1000 ms with the title. A failed load skips the
				// rest of its block.
				if(state == STATE_SPLASH)
				{
					if(!splashDone)
					{
						try
		                {
                            splashImage = Image.createImage("/Vendor.png");
	                        splashShowing = true;
                            Thread.sleep(200);
                            repaint();
                            Thread.sleep(3000);
                            splashShowing = false;
	                        splashImage = null;

                            System.gc();
                            Thread.sleep(200);
                        }
		                catch(Exception e)
		                {
		                }
                        try
		                {
                            splashImage = Image.createImage("/Title.png");
                            // Copies the 45 by 79 region starting at (76, 26) of the title
                            // picture; the intro and briefing screens draw this crop.
                            titleImage = Image.createImage(45, 79);
                            titleImage.getGraphics().drawImage(splashImage,
	                                -76, -26, 0);
	                        splashShowing = true;
                            Thread.sleep(200);
                            repaint();
	                        sound.playSound(2);
                            Thread.sleep(1000);
                            splashShowing = false;
	                        splashImage = null;

                            System.gc();
                            Thread.sleep(1000);
                        }
		                catch (Exception e)
		                {
		                }
                        // initGame runs only here, guarded by splashDone, after both pictures are
                        // released.
                        initGame();
						splashDone = true;
					}
					if(keyHeld)
					{
						// keyHeld stays true until release, so the same code is seen on several
						// frames. Accepting the previous key of the sequence lets a held key wait
						// on the splash screen, and only a new press (keyWasUp) moves the sequence
						// on. Any other key leaves for the main menu, and so does any key once all
						// three have matched.
						if(codeProgress < 3 && (keyCode == codeSequence[codeProgress] ||
								(codeProgress > 0 && keyCode == codeSequence[codeProgress - 1])))
						{
							if(keyCode == codeSequence[codeProgress] && keyWasUp)
							{
								keyWasUp = false;
								codeProgress++;
								System.out.println(codeProgress);
								if(codeProgress > 2)
									cheatEnabled = true;
							}
						}
						else
						{
							state = STATE_MENU;
							particleCount = 0;
							menu.loadMenu(menu.MENU_MAIN);
							continue;
						}
					}
					else
						keyWasUp = true;
				}
				// Menu backdrop: up to 10 dots rise from the bottom at 1 or 2 pixels per frame; a
				// new one appears with a 5 in 100 chance per frame.
				if(state == STATE_MENU)
				{
					if(particleCount < 10)
					{
						if(random(100) < 5)
						{
							particleY[particleCount] = 128;
							particleX[particleCount] = (short) random(124);
							particleSpeed[particleCount] = (byte) (1 + random(2));
							particleCount++;
						}
					}
					for(int i = 0; i < particleCount; i++)
					{
						particleY[i] -= particleSpeed[i];
						if(particleY[i] < 0)
						{
							// Removal shifts later entries down one slot and reads slot j + 1 up
							// to index particleCount. The arrays therefore keep one slot beyond the
							// largest count of 10. i-- re-examines the entry moved into position
							// i.
							for(int j = i; j < particleCount; j++)
							{
								particleSpeed[j] = particleSpeed[j + 1];
								particleX[j] = particleX[j + 1];
								particleY[j] = particleY[j + 1];
							}
							particleCount--;
							i--;
						}
					}
					// Results acted on: 10 starts level 1 with score 0; 11 rereads the record and
					// resumes the saved level and score; 1 writes the record; 100 returns to play;
					// 999 stops the loop and quits. Other values keep the menu.
					int menuResult = menu.update();
					if(menuResult == 10 || menuResult == 11)
					{
						if(menuResult == 10)
						{
							level = 1;
							score = 0;
						}
						else
						{
							syncRecordStore(true);
							level = savedLevel;
							score = savedScore;
						}
						particleCount = 0;
						phaseStep = 0;
						spawnCooldown = 0;
						cursorPos = 0;
						charTimer = 0x31;
						state = STATE_INTRO;
						frameTimer2 = 0;
						continue;
					}
					else if(menuResult == 1)
						syncRecordStore(false);
					else if(menuResult == 100)
					{
						state = STATE_PLAY;
						continue;
					}

					else if(menuResult == 999)
					{
						running = false;
						Olga.quit();
						return;
					}
				}
				// Download screen. phaseTimer 0 marks a fresh entry and resets the pool, and
				// setting it to 2 stops the reset repeating. frameTimer2 grows by 10 per frame to
				// 100 while paint grows the box, then phaseTimer climbs by 2 per frame to 200 as
				// the bar fills.
				if(state == STATE_DOWNLOAD)
				{
					if(phaseTimer == 0)
					{
						particleCount = 0;
						frameTimer2 = 0;
						phaseTimer = 2;
						for(int i = 0; i < 11; i++)
						{
							particleX[i] = 0;
							particleY[i] = 0;
							particleSpeed[i] = 0;
						}
					}
					if(frameTimer2 >= 100)
					{
						// Falling characters: at most 2, placed on a 10-pixel grid; particleSpeed
						// is their age, and they go after age 50 or below row 158.
						if(particleCount < 2)
						{
							if(random(100) < 15)
							{
								particleY[particleCount] = (short) (random(12) * 10);
								particleX[particleCount] = (short) (random(12) * 10);
								particleSpeed[particleCount] = 0;
								particleCount++;
							}
						}
						for(int i = 0; i < particleCount; i++)
						{
							particleSpeed[i]++;
							particleY[i]++;
							if(particleSpeed[i] > 50 || particleY[i] > 158)
							{
								for(int j = i; j < particleCount; j++)
								{
									particleSpeed[j] = particleSpeed[j + 1];
									particleX[j] = particleX[j + 1];
									particleY[j] = particleY[j + 1];
								}
								particleCount--;
								i--;
							}
						}
						if(phaseTimer >= 200)
						{
							state = STATE_SCORE;
							// After level 10 the ending runs instead, and the ending itself
							// returns to the score screen.
							if(level == 10)
							{
								state = STATE_ENDING;
								particleCount = 0;
								board.animFrame = 0;
							}
							phaseTimer = 0;
							frameTimer2 = 0;
							continue;
						}
						else
							phaseTimer += 2;
					}
					else
						frameTimer2 += 10;
				}
				// Ten 100 ms steps that each repaint and continue past the normal frame timing,
				// then a 1 s pause and loadLevel.
				if(state == STATE_INTRO)
				{
					if(frameTimer2 < 10)
					{
						frameTimer2++;
						repaint();
						try
						{
							Thread.sleep(100);
						}
						catch(Exception e)
						{
						}
						continue;
					}
					else
					{
						try
						{
							Thread.sleep(1000);
						}
						catch(Exception e)
						{
						}
						loadLevel();
						frameTimer2 = 0;
						state = STATE_PLAY;
						// Cleared so a key still held from the menu does not open the pause menu
						// at once.
						keyWasUp = false;
						continue;
					}
				}
				if(state == STATE_SCORE)
				{
					// phaseTimer 0 means fresh entry: the totals are built once, then phaseTimer
					// jumps to 24 so this block does not run again.
					if(phaseTimer == 0)
					{
						sound.playSound(3);
						if(!gameOver)
							menu.items[0] = texts[21] + level + texts[70];
						else
							menu.items[0] = texts[20];
						menu.items[1] = texts[22] + strikes;
						menu.items[2] = texts[23] + switchCount;
						menu.items[3] = texts[24] + alarmCount;
						menu.items[4] = texts[25] + prizeCount;
						// Example: 2 strikes, 1 switch, no alarms or prizes, level cleared: 8 * 50 +
						// 100 + 1000 = 1500 added.
						score += (10 - strikes) * 50 + switchCount *
								100 + alarmCount * 500 + prizeCount * 100;
						if(!gameOver)
							score += 1000;
						menu.items[5] = texts[26] + score;
						phaseTimer = 24;
					}
					// The cap of 416 lets the sixth line, drawn 5 * 32 behind the first, reach
					// full brightness at 255 + 160 = 415.
					if(phaseTimer < 416)
					{
						phaseTimer += 8;
					}
					// Keys are ignored until phaseTimer passes 256.
					if(phaseTimer <= 256 || !keyHeld)
					{
					}
					else
					{
						// The run ends on failure or after level 10; a score above the fifth table
						// entry goes to name entry, otherwise back to the main menu.
						if(gameOver || level == 10)
						{
							if(score > Menu.itemScores[4])
							{
								for(int i = 0; i < 6; i++)
									nameChars[i] = '.';
								nameCursor = 0;
								state = STATE_NAME;
								phaseTimer = 0;
								frameTimer2 = 0;
								continue;
							}
							else
							{
								menu.menuType = 10;
								menu.loadMenu(menu.MENU_MAIN);
								state = STATE_MENU;
								particleCount = 0;
								continue;
							}

						}
						else
						{
							// Otherwise the next level starts through the intro.
							level++;
							state = STATE_INTRO;
							frameTimer2 = 0;
							continue;
						}
					}
				}
				// phaseTimer loops 0..15 to blink the cursor cell, which shows while it is 7 or
				// less. frameTimer2 counts frames without a letter key; after 30 the cursor moves
				// right if its character is set, wrapping from 5 to 0.
				if(state == STATE_NAME)
				{
					phaseTimer++;
					if(phaseTimer > 15)
						phaseTimer = 0;
					frameTimer2++;
					if(frameTimer2 > 30)
					{
						frameTimer2 = 0;
						if(nameChars[nameCursor] != '.')
						{
							nameCursor++;
							if(nameCursor > 5)
								nameCursor = 0;
						}
						charTimer = 0x31;
						cursorPos = 0;
					}
					if(keyHeld && keyCooldown == 0)
					{
						if(keyCode >= '2' && keyCode <= '9')
						{
							// Repeated presses of one key cycle its letters: a character that is
							// one of them steps to the next, the last wraps to the first, and any
							// other character becomes the first. Example: '2' on 'c' gives 'a'.
							int gridPos = keyCode - '2';
							frameTimer2 = 0;
							char baseChar = 'a';
							keyCooldown = 4;
							for(int i = 0; i < gridPos; i++)
								baseChar += letterWidths[i];
							boolean matched = false;
							for(int i = 0; i < letterWidths[gridPos]; i++)
							{
								if(nameChars[nameCursor] == (baseChar + i))
								{
									matched = true;
									if(i == (letterWidths[gridPos] - 1))
										nameChars[nameCursor] = baseChar;
									else
										nameChars[nameCursor] = (char) (baseChar + i + 1);
									break;
								}
							}

							if(!matched)
								nameChars[nameCursor] = baseChar;
						}
						// Key -3 moves the cursor left and stops at 0.
						if(keyCode == -3 && nameCursor > 0)
						{
							nameCursor--;
							frameTimer2 = 0;
							keyCooldown = 4;
						}
						// Key -6 confirms; subtracting 32 turns a lowercase first letter into
						// uppercase.
						if(keyCode == -6)
						{
							if(nameChars[0] != '.')
								nameChars[0] -= 32;
							String playerName = new String(nameChars);
							int insertPos = 4;
							// Walking up from the bottom, each entry the score beats moves down
							// one and insertPos moves up, so itemScores and itemNames need a sixth
							// slot. Example: 900, 700, 500, 300, 100 with score 600 shifts entries
							// 4, 3 and 2, giving 900, 700, 600, 500, 300.
							for(int i = 4; i >= 0; i--)
							{
								if(score > Menu.itemScores[i])
								{
									insertPos = i;
									Menu.itemScores[i + 1] =
											Menu.itemScores[i];
									Menu.itemNames[i + 1] =
											Menu.itemNames[i];
								}
							}

							Menu.itemScores[insertPos] = score;
							Menu.itemNames[insertPos] = playerName;
							syncRecordStore(false);
							playerName = null;
							System.gc();
							menu.menuId = menu.MENU_MAIN;
							menu.loadMenu(menu.MENU_SCORES);
							state = STATE_MENU;
							particleCount = 0;
							continue;
						}
					}
				}
				// Three parts driven by phaseStep: 0..47 a flight with explosions while the map
				// scrolls, 48..79 a fade from white while the hero glides to (58, 80), and from 80
				// three pages of text.
				if(state == STATE_ENDING)
				{
					// Two animation steps per frame; animFrame advances every third step and
					// cycles 1..10.
					for(int i = 0; i < 2; i++)
					{
						board.stepTimer++;
						if(board.stepTimer > 2)
						{
							board.stepTimer = 0;
							board.animFrame++;
							if(board.animFrame > 10)
								board.animFrame = 1;
						}
					}
					if(phaseStep < 48)
					{
						sound.playSound(3);
						phaseStep++;
						scroller.scrollRight();
						scroller.scrollRight();
						// Explosions drift left 2 pixels a frame with the scroll.
						for(int i = 0; i < particleCount; i++)
						{
							particleSpeed[i]++;
							particleX[i] -= 2;
							// In this phase particleSpeed counts the explosion's age. The sprite
							// frame is age >> 1, and removal after 7 keeps frames 0..3.
							if(particleSpeed[i] > 7 || particleX[i] < -15)
							{
								for(int j = i; j < particleCount; j++)
								{
									particleSpeed[j] = particleSpeed[j + 1];
									particleX[j] = particleX[j + 1];
									particleY[j] = particleY[j + 1];
								}
								particleCount--;
								i--;
							}
						}
						if(particleCount < 10)
						{
							if(random(2) == 0)
							{
								particleX[particleCount] = (short) random(120);
								particleY[particleCount] = (short) random(120);
								particleSpeed[particleCount] = 0;
								particleCount++;
							}
						}
						// Holding 255 makes the next part's fade start from white.
						frameTimer2 = 255;
					}
					else if(phaseStep < 80)
					{
						phaseStep++;
						frameTimer2 -= 8;
						if(frameTimer2 < 0)
							frameTimer2 = 0;
						// Each frame covers 1/(81 - phaseStep) of the remaining distance after
						// phaseStep has been raised; on the last frame phaseStep is 80 and the
						// divisor 1, so the hero lands exactly on the target.
						board.sprites[0].x -= (board.sprites[0].x - 58) / (81 - phaseStep);
						board.sprites[0].y -= (board.sprites[0].y - 80) / (81 - phaseStep);
						// Emptying the pool here starts the text part with no blocks.
						particleCount = 0;
					}
					else
					{
						sound.playSound(2);
						// phaseTimer runs 0..280 per page, then phaseStep grows by 3 to pick the
						// next three strings. phaseStep 80 and 83 show texts 32-34 and 35-37 and
						// move on by themselves; at 86, texts 38-40 stay after the slide-in until
						// a key goes to the score screen.
						if(phaseTimer < 280 && phaseStep < 86)
							phaseTimer += 4;
						else if(phaseStep < 86)
						{
							phaseStep += 3;
							phaseTimer = 0;
						}
						else if(phaseTimer < 40)
							phaseTimer += 4;
						else if(keyHeld)
						{
							phaseTimer = 0;
							frameTimer2 = 0;
							state = STATE_SCORE;
							continue;
						}
						// Skyline blocks move left 1 pixel per frame and are removed once x is
						// below minus their width, fully past the left edge.
						for(int i = 0; i < particleCount; i++)
						{
							particleX[i]--;
							if(particleX[i] < -particleSpeed[i])
							{
								for(int j = i; j < particleCount; j++)
								{
									particleSpeed[j] = particleSpeed[j + 1];
									particleX[j] = particleX[j + 1];
									particleY[j] = particleY[j + 1];
								}
								particleCount--;
								i--;
							}
						}
						if(spawnCooldown > 0)
							spawnCooldown--;
						if(particleCount < 10 && random(10) == 7)
						{
							if(spawnCooldown == 0)
							{

								// A group of 1 to 3 blocks starts at the right edge, each touching
								// the one before; widths are 8..23 and heights 8..27.
								// spawnCooldown grows by each width plus 4, e.g. widths 10 and 15
								// give 33 frames, leaving at least an 8-pixel gap at 1 pixel per
								// frame.
								int count = random(3) + 1;
								for(int i = 0; i < count; i++)
								{
									if(i == 0)
										particleX[particleCount] = 128;
									else
										particleX[particleCount] =
												(short) (particleX[(particleCount - 1)] + particleSpeed[(particleCount - 1)]);
									particleY[particleCount] = (short) (random(20) + 8);
									particleSpeed[particleCount] = (byte) (8 + random(16));
									spawnCooldown += particleSpeed[particleCount] + 4;
									particleCount++;
									if(particleCount > 9)
										break;
								}
							}
						}
					}
				}
				// phaseTimer grows 2 per frame while paint closes the curtains until 63. After 63
				// a key goes to the score screen; otherwise, past 128, frameTimer2 (255 on entry)
				// drops 3 per frame and falls below 32 after 75 frames, which also leads to the
				// score screen.
				if(state == STATE_FAIL)
				{
					phaseTimer += 2;
					if(phaseTimer > 63 && keyHeld)
					{
						while(painting); // wait until not painting
						gameOver = true;
						phaseTimer = 0;
						frameTimer2 = 0;
						state = STATE_SCORE;
						continue;
					}
					else
					{
						if(phaseTimer > 128)
						{
							frameTimer2 -= 3;
							if(frameTimer2 < 32)
							{
								while(painting);
								gameOver = true;
								phaseTimer = 0;
								frameTimer2 = 0;
								state = STATE_SCORE;
								continue;
							}


						}
					}
				}
				// frameTimer2 loops 0..50 as a pulse; after 10 frames of slide-in, any held key
				// returns to play.
				if(state == STATE_MESSAGE)
				{
					frameTimer2++;
					if(frameTimer2 > 50)
						frameTimer2 = 0;
					if(phaseTimer < 40)
						phaseTimer += 4;
					else if(keyHeld)
					{
						state = STATE_PLAY;
						continue;
					}
				}
				// After a miss, frameTimer2 climbs 5 per frame and after 21 frames one or two
				// strikes are added, and ten fail the level. After any press, inputLocked then
				// holds the marker for 17 more frames.
				if(state == STATE_CODE)
				{
					if(missed || inputLocked)
					{
						if(missed)
						{
							frameTimer2 += 5;
							if(frameTimer2 > 100)
							{
								frameTimer2 = 0;
								missed = false;
								strikes++;
								if(tooFar)
									strikes++;

								if(strikes >= 10)
								{
									strikes = 10;
									while(painting);
									state = STATE_FAIL;
									phaseTimer = 0;
									frameTimer2 = 255;
									continue;
								}
							}
						}
						else
						{
							frameTimer2++;
							if(frameTimer2 > 16)
							{
								frameTimer2 = 0;
								inputLocked = false;
							}
						}
					}
					else
					{
						// Every 11 frames a cell already marked done is skipped; passing cell 9
						// finishes the mini-game.
						frameTimer2 += 10;
						if(frameTimer2 > 100)
						{
							frameTimer2 = 0;
							if(stageDone[phaseTimer])
							{
								phaseTimer++;
								if(phaseTimer > 9)
								{
									while(painting);
									state = STATE_DOWNLOAD;
									phaseTimer = 0;
									continue;
								}
							}
						}
						// phaseTimer has to be a cell index 0..9 when this state is entered.
						if(!stageDone[phaseTimer])
						{
							if(isOkPressed())
							{
								inputLocked = true;
								frameTimer2 = 0;

								if(lockPos < (zoneHalf + zoneSize + zoneOffset) ||
										lockPos > (((100 - zoneHalf) - zoneSize) + zoneOffset))
								{
									missed = true;
									tooFar = false;
								}
								else
								{
									missed = false;
									stageDone[phaseTimer] = true;
									phaseTimer++;
									if(phaseTimer > 9)
									{
										while(painting);
										state = STATE_DOWNLOAD;
										phaseTimer = 0;
										continue;
									}

								}

								// tooFar is tested after the hit check, and a hit never lies
								// beyond the outer zones, so only a miss can earn the extra
								// strike.
								if(lockPos < zoneHalf + zoneOffset ||
										lockPos > 100 - zoneHalf + zoneOffset)
									tooFar = true;
							}
							else
							{
								// lockPos keeps the position drawn last frame, so a press is
								// judged against what was on screen.
								lockPos = markerPos;
								// Moves 2 * markerSpeed per frame; past either end the direction
								// flips and one markerSpeed is taken back, e.g. 97 + 6 = 103
								// becomes 100 with speed -3, and the next frame goes to 94.
								markerPos += markerSpeed * 2;

								sweep = 0;
								zoneOffset += zoneDrift;
								if(zoneOffset <= -zoneHalf || zoneOffset >= zoneHalf)
								{
									zoneDrift *= -1;
									zoneOffset += zoneDrift;
								}

								if(markerPos > 99 || markerPos < 0)
								{
									markerSpeed *= -1;
									markerPos += markerSpeed;

								}
							}
						}
						// Key code 48 goes back to play; cells already marked stay marked.
						if(keyHeld)
						{
							if(keyCode == 48)
							{
								state = STATE_PLAY;
								continue;
							}
						}
					}
				}
				// Commits the scene, then applies stage specIndex and resumes play in the same
				// pass of the loop.
				if(state == STATE_DOORWAY)
				{
					board.commitState();
					loadSpec();
					state = STATE_PLAY;
					continue;
				}
			}
			else
			{
				// Alarm cycle for armed stages. When idle it triggers when random(600) <
				// alarmTimer, so the chance grows each frame, is one half at 300 and is certain
				// from 600. When active it ends once alarmTimer exceeds 100 + random(1000), then
				// flickers for 50 frames before freeing the scene.
				if(alarmArmed[specIndex])
				{
					alarmTimer++;
					if(alarmReset)
					{
						if(alarmTimer < 50)
						{
							if((alarmTimer & 0x01) == 0)
								flashing = false;
							else
								flashing = true;
						}
						else
						{
							flashing = false;
							alarmActive = false;
							board.frozen = false;
							alarmTimer = 0;
							alarmReset = false;
						}
					}

					if(!alarmActive)
					{
						if((random(600) - alarmTimer) < 0)
						{
							alarmTimer = 0;
							flashing = true;
							alarmActive = true;
							board.frozen = true;
						}
					}
					else
					{
						if(((100 + random(1000)) - alarmTimer) < 0)
						{
							alarmReset = true;
							alarmTimer = 0;
						}
					}
				}
				// Movement flags are rebuilt each frame from the single current keyCode, so only
				// one key acts at a time; '1' and '3' set a walk direction and upHeld together.
				board.walkHeld = false;
				board.upHeld = false;
				board.downHeld = false;
				board.actionHeld = false;
				if(keyHeld)
				{
					if(cheatEnabled)
					{
						if(keyCode == '#')
						{
							while(painting) { // wait until done with painting function
								frameTimer2 = 0;
							}
							phaseTimer = 0;
							state = STATE_SCORE;
							continue;

						}
						else if(keyCode == '*')
							if(strikes > 0)
								strikes--;
					}
					// Key code -6 or -7 opens the pause menu only on a fresh press.
					if(keyCode == -6 || keyCode == -7)
					{
						if(keyWasUp)
						{
							keyWasUp = false;
							menu.menuId = 10;
							menu.loadMenu(menu.MENU_PAUSE);
							state = STATE_MENU;
							particleCount = 0;
							continue;
						}
					}
					if(keyCode == '6' || keyCode == '3' || keyCode == -4)
					{
						board.actorDir[0] = 1;
						board.walkHeld = true;
					}
					if(keyCode == '4' || keyCode == '1' || keyCode == -3)
					{
						board.actorDir[0] = 2;
						board.walkHeld = true;
					}
					if(keyCode == '1' || keyCode == '2' || keyCode == '3' || keyCode == -1)
						board.upHeld = true;
					if(keyCode == '8' || keyCode == -2)
						board.downHeld = true;
					if(keyCode == '5')
						board.actionHeld = true;
				}
				else
					keyWasUp = true;
				// The view chases the hero toward view position (59, 53), with (distance >> 2) + 1
				// scroll calls per axis per frame, at most 8. Example: offsetY 80 is 27 below,
				// giving 6 + 1 = 7 scrollDown calls.
				offsetX = board.actorX[0] - scroller.scrollX;
				offsetY = board.actorY[0] - scroller.scrollY;
				// While crouching (hero state 1), holding '8' lowers the camera target by 24.
				if(board.playerState == 1 && keyHeld && keyCode == '8')
					offsetY += 24;
				if(offsetY > 53)
				{
					scrollSteps = offsetY-53;
					scrollSteps = (scrollSteps >> 2) + 1;
					if(scrollSteps > 8)
						scrollSteps = 8;
					for(int i = 0; i < scrollSteps; i++)
						scroller.scrollDown();
				}
				else if(offsetY < 53)
				{
					scrollSteps = 53-offsetY;
					scrollSteps = (scrollSteps >> 2) + 1;
					if(scrollSteps > 8)
						scrollSteps = 8;
					for(int i = 0; i < scrollSteps; i++)
						scroller.scrollUp();
				}
				if(offsetX > 59)
				{
					scrollSteps = offsetX - 59;
					scrollSteps = (scrollSteps >> 2) + 1;
					if(scrollSteps > 8)
						scrollSteps = 8;
					for(int i = 0; i < scrollSteps; i++)
						scroller.scrollRight();
				}
				else if(offsetX < 59)
				{
					scrollSteps = 59-offsetX;
					scrollSteps = (scrollSteps >> 2) + 1;
					if(scrollSteps > 8)
						scrollSteps = 8;
					for(int i = 0; i < scrollSteps; i++)
						scroller.scrollLeft();
				}
				board.updateActors();
				board.updateActors();
			}
			// Frames shorter than 70 ms sleep the rest, at most about 14 frames per second; longer
			// frames go on at once.
			repaint();
			frameTimer = System.currentTimeMillis() - frameTimer;
			if(frameTimer < 70)
			{
				try
	            {
                    Thread.sleep(70 - frameTimer);
	            }
	            catch(Exception e)
	            {
	            }
			}
		}
	}


	protected void paint(Graphics graphics)
	{
		int goalX, goalY;

		directGraphics = DirectUtils.getDirectGraphics(graphics);

		// painting stays set for the whole paint call, and the game thread spins on it before
		// switching to some states. The early return for STATE_MENU clears it first; any new exit
		// path must clear it too.
		painting = true;
		if(state != STATE_PLAY)
		{
			if(state == STATE_MENU)
			{
				graphics.setColor(0, 0, 0);
				graphics.fillRect(0, 0, 128, 128);
				for(int i = 0; i < particleCount; i++)
				{
					// particleSpeed is 1 or 2 here, giving green 240 or 190.
					graphics.setColor(0, 290 - (50 * particleSpeed[i]), 0);
					graphics.fillRect(particleX[i], particleY[i], 2, 2);
				}
				drawScanlines(graphics);
				// The briefing menu draws the title crop at x 100, so its right part is cut off by
				// the 128-pixel edge.
				if(menu.menuId == menu.MENU_BRIEFING)
					graphics.drawImage(titleImage, 100, 0, 0);

				menu.paint(graphics);
				painting = false;
				return;
			}
			else if(state == STATE_CODE)
			{
				// Red background while a miss is being counted.
				if(missed)
					graphics.setColor(0xFF, 0x00, 0x00);
				else
					graphics.setColor(0, 0, 0);
				graphics.fillRect(0, 0, 128, 128);
				graphics.setColor(0, 180, 90);
				graphics.drawRect(10, 10, 108, 108);
				graphics.setClip(11, 11, 106, 106);
				graphics.setFont(smallFont);
				graphics.setColor(0, 200, 100);
				graphics.drawString(texts[18], 64, 30,
						Graphics.HCENTER | Graphics.BOTTOM);
                graphics.drawString(texts[19], 64, 112,
	                    Graphics.HCENTER | Graphics.BOTTOM);

                if(phaseTimer < 10 && !stageDone[phaseTimer])
				{
					// The bar starts at x 14 and is 100 wide: two darker zones of zoneSize at
					// zoneHalf from each end, and between them the bright hit range, (50 -
					// zoneHalf - zoneSize) * 2 wide, 12 pixels with the defaults.
					graphics.drawRect(14, 80, 100, 14);
					graphics.setColor(0, 140, 70);
					goalX = 14 + zoneHalf + zoneOffset;
					graphics.fillRect(goalX, 80, zoneSize, 14);
					graphics.fillRect(14 + ((100 - zoneHalf) - zoneSize + zoneOffset),
							80, zoneSize, 14);
					graphics.setColor(0, 250, 125);
					graphics.fillRect(14 + (zoneHalf + zoneSize) + zoneOffset, 80,
							(50 - zoneHalf - zoneSize) * 2, 14);
					// While moving, the marker turns black inside the bright band; while locked it
					// blinks every two frames at lockPos.
					if(!inputLocked)
					{
						drawMarker = markerPos;
						if(markerPos < zoneHalf + zoneSize + zoneOffset ||
								markerPos > 100 - zoneHalf - zoneSize + zoneOffset)
							graphics.setColor(0, 200, 100);
						else
							graphics.setColor(0, 0, 0);
					}
					else
					{
						drawMarker = lockPos;
						if(((frameTimer2 >> 1) & 0x01) == 0)
							graphics.setColor(0, 200, 100);
						else
							graphics.setColor(0, 0, 0);
					}
					// A 3-pixel column centred on 14 + drawMarker, with a chevron above and below.
					graphics.fillRect(13 + drawMarker, 80, 3, 14);
					graphics.setColor(0, 200, 100);
					graphics.drawLine(14 + drawMarker, 80, 12 + drawMarker, 75);
					graphics.drawLine(14 + drawMarker, 80, 16 + drawMarker, 75);
					graphics.drawLine(14 + drawMarker, 94, 12 + drawMarker, 99);
					graphics.drawLine(14 + drawMarker, 94, 16 + drawMarker, 99);
				}
				if(missed)
				{
					graphics.setColor(0xFF, 0xFF, 0xFF);
					graphics.setFont(bigFont);
					graphics.drawString(texts[17], 64, 94,
							Graphics.HCENTER | Graphics.BOTTOM);
					graphics.setFont(smallFont);
				}
				graphics.setColor(0, 200, 100);
				// One star per cell before the current one, then a pulsing star for the current
				// cell unless a miss is shown.
				for(int i = 0; i < phaseTimer; i++)
					graphics.drawString("*", 20 + (i * 10), 60,
                            Graphics.HCENTER | Graphics.BOTTOM);
				if(!missed)
				{
					graphics.setColor(0, 250 - (frameTimer2 >> 1),
							200 - frameTimer2);
					graphics.drawString("*", 20 + (phaseTimer * 10), 60,
                            Graphics.HCENTER | Graphics.BOTTOM);
				}
				// Bottom HUD, the same as in play: frame 2 at x 73, one frame 3 per done cell 5
				// pixels apart, frame 0 at x 0 with frame 1 clipped to 2 + 6 * strikes pixels as
				// the strike meter, and frame 4 at x 66.
				graphics.setClip(0, 118, 128, 10);
				panel.setOffset(73, 118);
				panel.frame = 2;
				panel.draw();
				panel.frame = 3;
				panel.x += 4;
				for(int i = 0; i < 10; i++)
				{
					if(stageDone[i])
						panel.draw();
					panel.x += 5;
				}
				panel.frame = 0;
				panel.x = 0;
				panel.draw();
				panel.frame = 1;
				goalX = 2 + (6 * strikes);
				graphics.setClip(0, 0, goalX, 128);
				panel.draw();
				graphics.setClip(0, 0, 128, 128);
				panel.frame = 4;
				panel.x = 66;
				panel.draw();
			}
			if(state == STATE_ENDING)
			{
				if(phaseStep < 48)
				{
					scroller.drawTiles();
					for(int i = 0; i < particleCount; i++)
					{
						explosionSprite.frame = particleSpeed[i] >> 1;
						explosionSprite.setOffset(particleX[i], particleY[i]);
						explosionSprite.draw();
					}
					board.sprites[0].frame = board.animFrame;
					board.sprites[0].flip = 0;
					board.sprites[0].draw();
				}
				else if(phaseStep < 80)
				{
					// Grey fill from frameTimer2, falling from 255 by 8 per frame.
					graphics.setColor(frameTimer2, frameTimer2, frameTimer2);
					graphics.fillRect(0, 0, 128, 128);
					board.sprites[0].frame = board.animFrame;
					board.sprites[0].draw();
				}
				else
				{
					graphics.setColor(0);
					graphics.fillRect(0, 0, 128, 128);
					graphics.setFont(smallFont);
					// Two copies of each line slide in from x 24 and 104 and meet at 64 when
					// phaseTimer is 40, hold until 200, then fade from green 180 at 200 to 20 at
					// 280.
					if(phaseTimer < 40)
					{
						graphics.setColor(0, 20 + (5 * phaseTimer),
								20 + (2 * phaseTimer));
						for(int i = 0; i < 3; i++)
						{
							goalY = 18 + (i * 14);
							graphics.drawString(texts[phaseStep - 48 + i],
									24 + phaseTimer, goalY,
									Graphics.HCENTER | Graphics.BOTTOM);
							graphics.drawString(texts[phaseStep - 48 + i],
									104 - phaseTimer, goalY,
									Graphics.HCENTER | Graphics.BOTTOM);
						}
					}
					else if(phaseTimer < 200)
					{
						graphics.setColor(0, 220, 100);
						for(int i = 0; i < 3; i++)
							graphics.drawString(texts[phaseStep - 48 + i], 64,
									18 + (i * 14),
									Graphics.HCENTER | Graphics.BOTTOM);
					}
					else
					{
						graphics.setColor(0, 20 + (2 * (280 - phaseTimer)),
								20 + (280 - phaseTimer));
						for(int i = 0; i < 3; i++)
							graphics.drawString(texts[phaseStep - 48 + i], 64,
									18 + (i * 14),
									Graphics.HCENTER | Graphics.BOTTOM);
					}
					graphics.setColor(0, 180, 90);
					graphics.drawLine(0, 89, 128, 89);
					// Skyline blocks stand on the line at row 89: particleSpeed is the width and
					// particleY the height.
					for(int i = 0; i < particleCount; i++)
						graphics.drawRect(particleX[i], 89 - particleY[i],
								particleSpeed[i], particleY[i]);
					board.sprites[0].frame = board.animFrame;
					board.sprites[0].draw();
				}
			}
			if(state == STATE_NAME)
			{
				graphics.setColor(0, 0, 0);
				graphics.fillRect(0, 0, 128, 128);
				graphics.setFont(bigFont);
				graphics.setColor(255, 255, 0);
				graphics.drawString(texts[27], 64, 20, Graphics.HCENTER | Graphics.BOTTOM);
				graphics.setColor(0, 255, 0);
				graphics.drawString(texts[28], 64, 60, Graphics.HCENTER | Graphics.BOTTOM);
				// Cells are 10 pixels wide from x 29; the cursor cell is filled and its character
				// drawn in black.
				for(int i = 0; i < 6; i++)
				{
					if(i == nameCursor && phaseTimer <= 7)
					{
						graphics.fillRect(29 + (i * 10), 62, 10, 20);
						graphics.setColor(0, 0, 0);
						graphics.drawChar(nameChars[i], 34 + (i * 10), 80,
								Graphics.HCENTER | Graphics.BOTTOM);
						graphics.setColor(0, 255, 0);
					}
					else
						graphics.drawChar(nameChars[i], 34 + (i * 10), 80,
								Graphics.HCENTER | Graphics.BOTTOM);
				}
				graphics.setFont(smallFont);
				graphics.drawString(texts[29], 2, 118, 0);
			}
			if(state == STATE_MESSAGE)
			{
				graphics.setColor(0, 0, 0);
				graphics.fillRect(0, 0, 128, 128);
				graphics.setColor(0, 180, 90);
				graphics.drawRect(10, 10, 108, 108);
				graphics.setClip(11, 11, 106, 106);
				graphics.setFont(smallFont);
				if(phaseTimer < 40)
				{
					graphics.setColor(0, 20 + (5 * phaseTimer),
							20 + (2 * phaseTimer));
					for(int i = 0; i < 2; i++)
					{
						goalY = 54 + (i * 20);
						graphics.drawString(messageLines[i], 24 + phaseTimer,
								goalY,
								Graphics.HCENTER | Graphics.BOTTOM);
						graphics.drawString(messageLines[i], 104 - phaseTimer,
								goalY,
								Graphics.HCENTER | Graphics.BOTTOM);
					}
				}
				else
				{
					// frameTimer2 0..50 pulses the green from 200 to 250 and the blue from 75 to
					// 175.
					graphics.setColor(0, 200 + frameTimer2,
							75 + (frameTimer2 << 1));
					for(int i = 0; i < 2; i++)
						graphics.drawString(messageLines[i], 64, 54 + (i * 20),
								Graphics.HCENTER | Graphics.BOTTOM);
				}
			}
			if(state == STATE_SCORE)
			{
				graphics.setColor(0);
				graphics.setFont(bigFont);
				graphics.fillRect(0, 0, 128, 128);
				// Line i is as bright as phaseTimer - 32 * i, clamped to 0..255, so the lines
				// appear one after another from the top; the last line sits at row 124.
				goalX = phaseTimer;
				for(int i = 0; i < 6; i++)
				{
					if(goalX < 255)
					{
						if(goalX > 0)
							graphics.setColor(0, goalX, 0);
						else
							graphics.setColor(0, 0, 0);
					}
					else
						graphics.setColor(0, 255, 0);
					goalX -= 32;
					if(i != 5)
						graphics.drawString(menu.items[i], 64, 16 + (i * 20),
								Graphics.HCENTER | Graphics.BOTTOM);
					else
						graphics.drawString(menu.items[i], 64, 124,
								Graphics.HCENTER | Graphics.BOTTOM);
				}
			}
			if(state == STATE_DOWNLOAD)
			{
				graphics.setColor(0, 0, 0);
				graphics.fillRect(0, 0, 128, 128);
				graphics.setColor(0, 180, 90);
				graphics.drawRect(10, 10, 108, 108);
				graphics.setClip(11, 11, 106, 106);
				graphics.setFont(smallFont);
				// After the growth phase: falling characters, a progress bar phaseTimer >> 1 wide
				// and five flickering digits. During it, the box scales toward 33 by 11 and the
				// label fades in.
				if(frameTimer2 >= 100)
				{
					for(int i = 0; i < particleCount; i++)
					{
						for(int j = 0; j < 5; j++)
						{
							try
							{
								// particleSpeed is the character's age, 0..50; brightness rises up to
								// 25 and falls after. Trail characters further up are darker. A
								// negative component makes setColor throw, and the catch keeps the
								// previous colour.
								if(particleSpeed[i] < 25)
									graphics.setColor(0, 30 + (particleSpeed[i] * 6) - (j * 20),
											10 + (particleSpeed[i] * 4) - (j * 5));
								else
									graphics.setColor(0, 30 + ((50 - particleSpeed[i]) * 6) - (j * 20),
											(10 + (50 - particleSpeed[i]) * 4) - (j * 5));
							}
							catch(Exception e)
							{
							}
							// Each falling character draws a trail of five random characters going
							// up 10 pixels apart, picked anew on each paint.
							graphics.drawChar((char) (48 + random(50)), particleX[i],
									particleY[i] - (j * 10), Graphics.LEFT | Graphics.BOTTOM);
						}
					}
					graphics.setColor(0, 180, 90);
					graphics.drawString(texts[71], 18, 64, Graphics.LEFT | Graphics.BOTTOM);
					graphics.drawRect(14, 68, 100, 10);
					graphics.fillRect(14, 68, phaseTimer >> 1, 10);
					graphics.drawRect(80, 80, 33, 11);
					for(int i = 0; i < 5; i++)
					{
						// One digit in 40 shows white.
						goalY = random(40);
						if(goalY != 39)
							graphics.setColor(0, 110 + (goalY * 2), 55 + goalY);
						else
							graphics.setColor(255, 255, 255);
						graphics.drawChar((char) (48 + random(10)), 82 + (i * 6), 90,
								Graphics.LEFT | Graphics.BOTTOM);
					}
				}
				else
				{
					graphics.setColor(0, 180, 90);
					graphics.drawRect(14, 68, frameTimer2, 10);
					graphics.drawRect(80, 80, ((frameTimer2 * 33) / 100),
							((frameTimer2 * 11) / 100));
					graphics.setColor(0, frameTimer2 * 180 / 100, frameTimer2 * 90 / 100);
					graphics.drawString(texts[71], 18, 64, Graphics.LEFT | Graphics.BOTTOM);
				}
			}
			if(state == STATE_FAIL)
			{
				try
				{
					// Black bars phaseTimer wide close from both edges and meet at 63, and the
					// text copies are clipped to each bar.
					if(phaseTimer < 63)
					{
						scroller.drawTiles();
						board.drawActors(graphics);
						graphics.setColor(0);
						graphics.fillRect(0, 0, phaseTimer, 128);
						graphics.fillRect(128 - phaseTimer, 0, phaseTimer, 128);
						graphics.setColor(0, phaseTimer << 2, 0);
						graphics.setFont(Font.getFont(Font.FACE_SYSTEM,
								Font.STYLE_BOLD, Font.SIZE_LARGE));
						graphics.setClip(0, 0, phaseTimer, 128);
						graphics.drawString(texts[20], phaseTimer,
								phaseTimer, Graphics.HCENTER | Graphics.BOTTOM);
						graphics.drawString(texts[20], phaseTimer,
							    127 - phaseTimer, Graphics.HCENTER | Graphics.BOTTOM);
						graphics.setClip(128 - phaseTimer, 0, phaseTimer, 128);
						graphics.drawString(texts[20], 127 - phaseTimer,
								phaseTimer, Graphics.HCENTER | Graphics.BOTTOM);
						graphics.drawString(texts[20], 127 - phaseTimer,
								127 - phaseTimer, Graphics.HCENTER | Graphics.BOTTOM);
					}
					else
					{
						// frameTimer2 starts at 255, so one centred copy shows until it drops
						// below 128; then two copies part to 64 minus and plus (64 - frameTimer2 /
						// 2), reaching 16 and 112 at 32. Past phaseTimer 100 the text shows on
						// about half the frames.
						graphics.setColor(0);
						graphics.fillRect(0, 0, 128, 128);
						graphics.setColor(0, frameTimer2, 0);
						if(phaseTimer < 100 || random(2) == 1)
						{
							graphics.setFont(Font.getFont(Font.FACE_SYSTEM,
									Font.STYLE_BOLD, Font.SIZE_LARGE));
							if(frameTimer2 < 128)
							{
								graphics.drawString(texts[20],
										64 - (64 - (frameTimer2 >> 1)), 64,
										Graphics.HCENTER | Graphics.BOTTOM);
								graphics.drawString(texts[20],
										64 + (64 - (frameTimer2 >> 1)), 64,
										Graphics.HCENTER | Graphics.BOTTOM);
							}
							else
								graphics.drawString(texts[20], 64, 64,
										Graphics.HCENTER | Graphics.BOTTOM);
						}
					}
				}
				catch(Exception e)
				{
				}
			}
			// The same field holds the first picture, then the title picture, so this draws
			// whichever one is showing.
			if(state == STATE_SPLASH)
			{
				if(!splashDone && splashShowing)
					graphics.drawImage(splashImage, 0, 0, 0);
				if(cheatEnabled)
				{
					graphics.setColor(255, 255, 0);
					graphics.drawString("Cheat!", 64, 64, Graphics.HCENTER | Graphics.BOTTOM);
				}
			}
			// The frame lines close in 6 pixels per step; at frameTimer2 10 the last set lies at
			// rows 26 and 105 and columns 76 and 121, framing the 45 by 79 title crop at (76, 26),
			// which follows a white flash at step 9.
			if(state == STATE_INTRO)
			{
				graphics.setColor(0);
				graphics.fillRect(0, 0, 128, 128);
				if(frameTimer2 > 9)
					graphics.drawImage(titleImage, 76, 26, 0);
				else if(frameTimer2 > 8)
				{
					graphics.setColor(255, 255, 255);
					graphics.fillRect(76, 26, 45, 79);
				}
				graphics.setColor(0, 96 + (frameTimer2 * 6), 0);
				if(frameTimer2 < 10)
				{
					graphics.drawLine(0, -37 + (frameTimer2 * 6),
							127, -37 + (frameTimer2 * 6));
					graphics.drawLine(0, 168 - (frameTimer2 * 6),
							127, 168 - (frameTimer2 * 6));
					graphics.drawLine(13 + (frameTimer2 * 6), 0,
							13 + (frameTimer2 * 6), 127);
					graphics.drawLine(184 - (frameTimer2 * 6), 0,
							184 - (frameTimer2 * 6), 127);
					graphics.drawLine(0, -40 + (frameTimer2 * 6),
							127, -40 + (frameTimer2 * 6));
					graphics.drawLine(0, 171 - (frameTimer2 * 6),
							127, 171 - (frameTimer2 * 6));
					graphics.drawLine(10 + (frameTimer2 * 6), 0,
							10 + (frameTimer2 * 6), 127);
					graphics.drawLine(187 - (frameTimer2 * 6), 0,
							187 - (frameTimer2 * 6), 127);
				}
				graphics.drawLine(0, -34 + (frameTimer2 * 6),
						127, -34 + (frameTimer2 * 6));
				graphics.drawLine(0, 165 - (frameTimer2 * 6),
						127, 165 - (frameTimer2 * 6));
				graphics.drawLine(16 + (frameTimer2 * 6), 0,
						16 + (frameTimer2 * 6), 127);
				graphics.drawLine(181 - (frameTimer2 * 6), 0,
						181 - (frameTimer2 * 6), 127);
				graphics.setColor(200, 200, 0);
				graphics.setFont(Font.getFont(Font.FACE_SYSTEM,
						Font.STYLE_BOLD, 0));
				// Types out the first frameTimer2 characters of texts[65], so that string needs at
				// least 10 characters.
				graphics.drawSubstring(texts[65], 0, frameTimer2, 8, 72,
						Graphics.LEFT | Graphics.BOTTOM);
			}
		}
		else
		{
			// Only a 42-row band starting 12 above the hero is drawn and the rest is blacked out;
			// the band is hatched every 2 rows outside a window from offsetX - 20 to offsetX + 30.
			// offsetX comes from the last run frame, and offsetY is recomputed here.
			if(flashing)
			{
				offsetY = board.actorY[0] - scroller.scrollY;
				graphics.setClip(0, offsetY - 12, 128, 42);
			}
			else
				graphics.setClip(0, 0, 128, 128);
			scroller.drawTiles();
			board.drawActors(graphics);
			if(flashing)
			{
				graphics.setClip(0, 0, 128, 128);
				graphics.setColor(0);
				graphics.fillRect(0, 0, 128, offsetY - 12);
				graphics.fillRect(0, offsetY + 30, 128, 128 - (offsetY + 30));
				clipTop = offsetY - 12;
				clipLeft = offsetX - 20;
				clipRight = offsetX + 30;
				for(int i = 0; i < 42; i+=2)
				{
					graphics.drawLine(0, clipTop + i, clipLeft, clipTop + i);
					graphics.drawLine(clipRight, clipTop + i, 128, clipTop + i);

				}
				drawScanlines(graphics);

			}
			panel.setOffset(73, 118);
			panel.frame = 2;
			panel.draw();
			panel.frame = 3;
			panel.x += 4;
			for(int i = 0; i < 10; i++)
			{
				if(stageDone[i])
					panel.draw();
				panel.x += 5;
			}
			panel.frame = 0;
			panel.x = 0;
			panel.draw();
			panel.frame = 1;
			goalX = 2 + (6 * strikes);
			graphics.setClip(0, 0, goalX, 128);
			panel.draw();
			graphics.setClip(0, 0, 128, 128);
			panel.frame = 4;
			panel.x = 66;
			panel.draw();
		}
		painting = false;
	}
	public void drawScanlines(Graphics graphics)
	{
		for(int i = 0; i < 2; i++)
		{
			if(scanlines[i] > 128)
			{
				if(random(40 - (i*20)) == 0)
					scanlines[i] = 0;
			}
			else
			{
				if((scanlines[i] & 0x01) == 0)
					graphics.setColor(0, 255, 0);
				else
					graphics.setColor(0, 156, 0);
				graphics.drawLine(0, scanlines[i], 128, scanlines[i]);
				scanlines[i]+= ((i*2) + 1);
			}
		}
	}

	/**
	 * Reduces the next random int modulo n; n must not be 0.
	 */
	public static int random(int n)
	{
		return Math.abs(random.nextInt()) % n;
	}

	protected void keyPressed(int keyCode)
	{
		keyHeld = true;
		this.keyCode = keyCode;
	}

	protected void keyReleased(int keyCode)
	{
		keyHeld = false;
	}

	// Record layout: two flags, saved level, saved score, then five high score entries
	// of four score bytes and six name bytes each.
	private void syncRecordStore(boolean read)
	{
		RecordStore recordStore = null;
		try
		{
			// Record 1 holds the whole 62-byte block. Any exception, including a failed open, is
			// swallowed, so a failed read keeps the current values and a failed write saves
			// nothing.
			recordStore = RecordStore.openRecordStore("Olga", true);
			System.gc();
			if(read)
			{
				if(recordStore.getNumRecords() != 0)
				{
					byte data[] = new byte[62];
					recordStore.getRecord(1, data, 0);
					savedFlags[0] = (data[0] == 1);
					savedFlags[1] = (data[1] == 1);
					// The level is stored as one signed byte, and the saved and table scores as
					// little-endian bytes from their first byte.
					savedLevel = data[2];
					savedScore = (data[3] & 0xFF) | (data[4] & 0xFF) << 8 |
							(data[5] & 0xFF) << 16  | (data[6] & 0xFF) << 32;

					for(int i = 0; i < 5; i++)
					{
						Menu.itemScores[i] = (data[7 + (i * 10)] & 0xFF) |
								(data[7 + (i * 10) + 1] & 0xFF) << 8 |
								(data[7 + (i * 10) + 2] & 0xFF) << 16 |
								(data[7 + (i * 10) + 3] & 0xFF) << 32;
						// Names are decoded from six bytes with the platform's default encoding.
						String temp = new String(data, 7 + (i * 10) + 4 , 6);
						Menu.itemNames[i] = temp;
						temp = null;
						System.gc();
					}
					data = null;
				}
			}
			else
			{
				byte data[] = new byte[62];
				data[0] = (byte) (savedFlags[0] ? 1 : 0);
				data[1] = (byte) (savedFlags[1] ? 1 : 0);
				data[2] = (byte) (savedLevel);
				data[3] = (byte) (savedScore & 0xFF);
				data[4] = (byte) ((savedScore & 0xFF00) >> 8);
				data[5] = (byte) ((savedScore & 0xFF0000) >> 16);
				data[6] = (byte) ((savedScore & ~0xFFFFFF) >> 32);
				for(int i = 0; i < 5; i++)
				{
					data[7 + (i * 10)] =
							(byte) (Menu.itemScores[i] & 0xFF);
					data[7 + (i * 10) + 1] =
							(byte) ((Menu.itemScores[i] & 0xFF00) >> 8);
					data[7 + (i * 10) + 2] =
							(byte) ((Menu.itemScores[i] & 0xFF0000) >> 16);
					data[7 + (i * 10) + 3] =
							(byte) ((Menu.itemScores[i] & ~0xFFFFFF) >> 32);
					// Each name must encode to at least six bytes, of which only the first six are
					// stored.
					byte temp[] = Menu.itemNames[i].getBytes();
					for(int j = 0; j < 6; j++)
						data[7 + (i * 10) + 4 + j] = temp[j];
					temp = null;
					System.gc();
				}
				// Updates record 1 when one exists and otherwise adds it; in an empty store the
				// first record added gets id 1.
				int size = recordStore.getNumRecords();
				if(size > 0)
					recordStore.setRecord(1, data, 0, 62);
				else
					recordStore.addRecord(data, 0, 62);
				data = null;
			}
			recordStore.closeRecordStore();

		}
		catch(Exception e)
		{
		}
		recordStore = null;
		System.gc();
	}

	/**
	 * Reads sr.ini: a locale count and entries of a UTF name and an int offset, then at the chosen
	 * offset a string count, the largest id and that many id and UTF string pairs.
	 */
	private void loadStrings()
	{
		DataInputStream data;
		try
        {
            data=new DataInputStream(getClass().getResourceAsStream("sr.ini"));

            String locale = System.getProperty("microedition.locale");
            if( locale == null )
                locale = "";

            int localeCount = data.readInt();

            int l = 0;
            int i = 4;
            int currentLocaleOffset = 0;
            String currentLocale;
            // i tracks bytes read: 4 for the count, then per entry the 2-byte UTF length, one byte
            // per character of the name and the 4-byte offset. The loop stops at the first name
            // that begins the device locale, or at the last entry.
            do
	        {
                currentLocale = data.readUTF();
                currentLocaleOffset = data.readInt();
                i += 4 + currentLocale.length() + 2;
            }
            while(++l < localeCount && !locale.startsWith(currentLocale));

            // The offset counts from the start of the file. Example: a single entry "en" gives i =
            // 4 + 2 + 2 + 4 = 12, so an offset of 12 skips nothing.
            data.skip(currentLocaleOffset - i); // skip unneeded locales

            // read locale strings
            int stringCount = data.readInt(); // string count
            int maxId = data.readInt();       // max string id
            // Grows texts to maxId + 1 and keeps the strings already loaded.
            if(maxId > texts.length-1)
            {
                String[] tmp = texts;
                texts = new String[maxId + 1];
                System.arraycopy(tmp, 0, texts, 0, tmp.length);
                tmp = null;
            }
            for(i = 0; i < stringCount; i++)
            {
	            int index = data.readInt();
	            texts[index] = data.readUTF();

            }
            data.close();
            data = null;
            System.gc();
        }
		catch(Exception e)
        {
        }
	}
}
