/*
 * Runs the title, menu, instruction and key-list screens, and loads the data a level needs before
 * play. The constructor reads the string and stat tables from /local.bin, prepares a MIDI player,
 * adds two commands and starts a MenuThread. keyPressed and commandAction only record input.
 * handleInput and handleGameAction turn that input into cursor, menuLevel and screenState changes,
 * and paint draws whichever screen screenState selects. loadGameData builds images, enemy stats,
 * tile data, actors and warps from /level.bin, then calls loadLevelData. loadLevelData depends on
 * dataOffset, which only loadTables sets, and on midlet.hero.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public class GameCanvas2 extends Canvas implements CommandListener{
	/**
	 * Grey level used for the "<" and ">" hints in the menu.
	 */
	static final int dimGray = 200;
	/**
	 * Row 0 is copied to ChaserSprite.meleeStats and row 1 to archerStats in loadGameData; it
	 * needs at least five columns.
	 */
	public static int[][] enemyStats;
	/**
	 * Byte position in /local.bin where the per-hero and per-level section starts. It stays -1
	 * until loadTables reads it.
	 */
	int dataOffset;
	byte[] byteTable;
	boolean exitRequested;
	int cursor;
	int menuLevel;
	int keyCode;
	int canvasWidth;
	/**
	 * 0 loading, 1 menu, 2 instructions, 3 key list, as laid out in paint.
	 */
	int screenState;
	int canvasHeight;
	Player midiPlayer;
	private byte[] heroItems;
	String[] strings;
	byte[][] heroStats;
	/**
	 * Game actions listed on the key screen in the order of labels strings[20] to strings[26].
	 */
	int keyCodes[] = { Canvas.UP, Canvas.DOWN, Canvas.LEFT, Canvas.RIGHT, Canvas.FIRE, Canvas.GAME_A,
        Canvas.GAME_C };
	private Command menuCommand = null;
	private Command confirmCommand = null;
	boolean needsRedraw = true;
	private byte[] mainMenuItems;
	public static Font defaultFont = Font.getDefaultFont();
	Image titleImage;
	private byte[] toggleItems;
	private byte[] confirmItems;
	int scrollOffset = 0;
	/**
	 * -1 differs from any real offset, so the first paint of the key screen always draws.
	 */
	int lastScrollOffset = -1;
	boolean keyPending;
	Thread loaderThread;
	/**
	 * -1 means no command; 0 is confirmCommand; 1 is any other command.
	 */
	int pendingAction;
	static final int maxColor = 255;
	int visibleLines;
	boolean menuActive;
	/**
	 * Set by paint on the key screen; until then DOWN cannot scroll.
	 */
	int  maxScroll = -1;
	/**
	 * Top of the bottom menu line, 5 px above the canvas bottom. For example, a 320 px canvas with
	 * a 16 px font gives 299.
	 */
	int textY;
		public GameCanvas2(final midlet m){
			dataOffset = -1;
			strings = null;
			mainMenuItems = new byte[] { 0, 1, 2, 3, 4, 5, 6 };
			toggleItems = new byte[] { 7, 8 };
			confirmItems = new byte[] { 9, 10 };
			heroItems = new byte[] { 11, 12, 13, 14 };
			screenState = 0;
			this.menuActive = false;
			cursor = 0;
			menuLevel = 0;
			keyPending = false;
			pendingAction = -1;
			this.canvasWidth = getWidth();
			this.canvasHeight = getHeight();
			// With a 16 px font on a 320 px canvas, visibleLines becomes (320 - 10) / 16 = 19.
			textY = this.canvasHeight - 5 - defaultFont.getHeight();
			visibleLines = (this.canvasHeight - 10) / defaultFont.getHeight();
		try{
			// The commands below take their labels from strings, so the tables must be read first.
			this.loadTables();
		}catch(Exception e){}
		menuCommand = new Command(strings[27], Command.SCREEN, 1);
		confirmCommand = new Command(strings[6], Command.SCREEN, 1);
		try {
			midiPlayer = Manager.createPlayer(
					this.getClass().getResourceAsStream("/h.mid"), "audio/midi");
			// realize is done here so later starts in handleGameAction need no setup; a failure
			// leaves the player unrealized and music calls inside try blocks.
			midiPlayer.realize();
		} catch (IOException e) {
		} catch (MediaException e) {
		}
		addCommand(menuCommand);
		addCommand(confirmCommand);
		setCommandListener(this);
		// The thread receives this canvas and the midlet; it is started last, after all fields it
		// may read are set.
		loaderThread = new MenuThread(this, m);
		loaderThread.start();
	}

	public void commandAction(Command command, Displayable displayable) {
		if (command == confirmCommand) {
		pendingAction = 0;
		} else
		pendingAction = 1;
	}

	/**
	 * Consumes pendingAction once and resets it to -1, so each command acts only once.
	 */
	public void handleInput() {
	int action = pendingAction;
		pendingAction = -1;
	if (action == 0) {
	// On the main menu, item 6 is the same exit item that FIRE handles, so confirming there ends
	// the menu.
	if (menuLevel == 0 && cursor == 6) {
		this.menuActive = false;
			exitRequested = true;
		} else {
			// From any other place, confirm jumps back to the main menu with the exit item
			// selected.
			menuLevel = 0;
			screenState = 1;
			cursor = 6;
		}
	} else{
	// Any other action value is fed through the normal key path as a FIRE press.
	keyCode = getKeyCode(Canvas.FIRE);
	keyPending = true;
		
	}
}

	/**
	 * The row count is read before the column count, since array dimension expressions run left to
	 * right. Bytes follow row by row; a 2 x 3 table reads 8 header bytes and then 6 data bytes.
	 */
	public byte[][] readByteTable(DataInputStream is) throws Exception{
		byte tmpTable[][] = new byte[is.readInt()][is.readInt()];
		for(int i = 0;i < tmpTable.length; i++)
			for(int j = 0;j < tmpTable[0].length; j++)
				tmpTable[i][j] = is.readByte();
		return tmpTable;
	}
	
        
	/**
	 * Reopens /local.bin and skips to dataOffset, just past the tables loadTables read. From each
	 * per-hero table it keeps only row midlet.hero, so the hero must be chosen before this runs.
	 */
	public void loadLevelData() throws Exception{
		int i,j;
		byte skipCount;
            	InputStream is = this.getClass().getResourceAsStream("/local.bin");
  		DataInputStream dis = new DataInputStream(is);
		dis.skip(dataOffset);
		// A value stored at the start of this section that is not used here.
		dis.readInt();
			GameCanvas.labels = new String[dis.readInt()];
			for(i = 0; i < GameCanvas.labels.length; i++)
				GameCanvas.labels[i] = dis.readUTF();
			int tmpTable[][] = readShortTable(dis);
			GameCanvas.spriteShiftX = new int[tmpTable[midlet.hero].length];
			for (i = 0; i < tmpTable[midlet.hero].length; i++)
				GameCanvas.spriteShiftX[i] = tmpTable[midlet.hero][i];
			tmpTable = null;
			byte tmpByteTable[][] = readByteTable(dis);
			GameCanvas.spriteShiftY = new byte[tmpByteTable[midlet.hero].length];
			for (i = 0; i < tmpByteTable[midlet.hero].length; i++)
				GameCanvas.spriteShiftY[i] = tmpByteTable[midlet.hero][i];
			tmpByteTable = readByteTable(dis);
			GameCanvas.spriteW = new byte[tmpByteTable[midlet.hero].length];
			for (i = 0; i < tmpByteTable[midlet.hero].length; i++)
				GameCanvas.spriteW[i] = tmpByteTable[midlet.hero][i];
			tmpByteTable = readByteTable(dis);
			GameCanvas.spriteH = new byte[tmpByteTable[midlet.hero].length];
			for (i = 0; i < tmpByteTable[midlet.hero].length; i++)
				GameCanvas.spriteH[i] = tmpByteTable[midlet.hero][i];
			tmpByteTable = readByteTable(dis);
			GameCanvas.spriteOffsetX = new byte[tmpByteTable[midlet.hero].length];
			for (i = 0; i < tmpByteTable[midlet.hero].length; i++)
				GameCanvas.spriteOffsetX[i] = tmpByteTable[midlet.hero][i];
			tmpByteTable = null;
			// skip the text blocks of the levels before the current one
			for (i = 0; i < midlet.lastLevel - 1; i++) {
			skipCount = dis.readByte();
			for (j = 0; j < skipCount; j++) {
				dis.skip(dis.readShort());
			}
		}
			GameCanvas.texts = new String[dis.readByte()];
			for (i = 0; i < GameCanvas.texts.length; i++)
				GameCanvas.texts[i] = dis.readUTF();
			dis.close();
			is = null;
			dis = null;
	}

	/**
	 * Same layout as readByteTable, but each cell is a signed 16-bit short widened to int.
	 */
	public int[][] readShortTable(DataInputStream is) throws Exception{
		int tmpTable[][] = new int[is.readInt()][is.readInt()];
		for(int i = 0;i < tmpTable.length; i++)
			for(int j = 0;j < tmpTable[0].length; j++)
				tmpTable[i][j] = is.readShort();
		return tmpTable;
	}
	/**
	 * Reads the start of /local.bin in a fixed order that must match the file. The last int is the
	 * offset used later by loadLevelData.
	 */
	public void loadTables() throws Exception{
		int i;
       	InputStream is = this.getClass().getResourceAsStream("/local.bin");
		DataInputStream dis = new DataInputStream(is);
		strings = new String[dis.readInt()];
		for(i = 0;i < strings.length; i++)
			strings[i] = dis.readUTF();
		byteTable = new byte[dis.readInt()]; 
		for(i = 0;i < byteTable.length;i++)
			byteTable[i] = dis.readByte();
		enemyStats = readShortTable(dis);
		Sprite.sizeTable = readByteTable(dis);
		heroStats = readByteTable(dis);
		GameCanvas.tileDefs = readByteTable(dis);
		GameCanvas.screenTiles = readByteTable(dis);
		Sprite.cellMap = readShortTable(dis);
		dataOffset = dis.readInt();
		dis.close();
		is = null;
		dis = null;
	}
	/**
	 * Only records the raw key; handleGameAction translates it with getGameAction.
	 */
	public void keyPressed(int keyCode) {
		this.keyCode = keyCode;
		keyPending = true;
	}

	/**
	 * Wraps the cursor after a move. On the main menu item 0 can be selected only when
	 * midlet.savedGame is nonzero. With no save, moving below 1 wraps to item 6, and moving past 6
	 * wraps to 1. Levels 1 and 2 wrap only upward here; LEFT handles negative values.
	 */
	public void clampCursor() {
		if (menuLevel == 0) {
			if (cursor < 1 && midlet.savedGame == 0)
				cursor = mainMenuItems.length - 1;
			if (cursor >= mainMenuItems.length) {
				cursor = 0;
				if (midlet.savedGame == 0)
					cursor++;
			}
		} else if (menuLevel == 1) {
			if (cursor > 1)
				cursor = 0;
		} else if (menuLevel == 2) {
			if (cursor >= heroItems.length)
				cursor = 0;
		}
	}
	public void handleGameAction() {
		switch (getGameAction(keyCode)) {
		case RIGHT:
			if (screenState == 1) {
				cursor++;
				// Item 3 is jumped over in both directions, so arrows never select it; 2 RIGHT
				// gives 4.
				if (menuLevel == 0 && cursor == 3)
					cursor = 4;
			}
			break;
		case UP:
			// Scrolling is only read while the key screen's cursor, item 5, is still selected on
			// the main menu.
			if (cursor == 5 && menuLevel == 0) {
				scrollOffset -= visibleLines / 2;
				scrollOffset = Math.max(0, scrollOffset);
			}
			break;
		case DOWN:
			if (cursor == 5 && menuLevel == 0 && maxScroll > 0) {
				scrollOffset += visibleLines / 2;
				// The bottom limit keeps the last line visible. With 19 visible lines (a step of
				// 9) and maxScroll 30, the limit is 12, so 9 becomes 12, not 18. The max with 0
				// then covers short texts.
				scrollOffset = Math.min(scrollOffset, maxScroll - visibleLines + 1);
				scrollOffset = Math.max(0, scrollOffset);
			}
			break;
		case LEFT:
			if (screenState == 1) {
				cursor--;
				if (menuLevel == 0 && cursor == 3)
					cursor = 2;
				if (cursor < 0) {
					switch (menuLevel) {
					case 0:
						cursor = mainMenuItems.length - 1;
						break;
					case 1:
						cursor = confirmItems.length - 1;
						break;
					case 2:
						cursor = heroItems.length - 1;
						break;
					}
				}
			}
			break;
		case FIRE:
			// FIRE on the instruction or key screen only returns to the menu.
			if (screenState == 2 || screenState == 3) {
				screenState = 1;
				break;
			}
			if (screenState == 1) {
				if (menuLevel == 2) {
					// The last hero entry is a back item; entries 0 to 2 set midlet.hero.
					if (cursor == heroItems.length - 1) {
						cursor = 0;
						menuLevel = 0;
					} else {
						midlet.hero = (byte) cursor;
						// Copies the chosen hero's stat row, resets to level 1, marks a save
						// present and stores it before leaving the menu.
						for (int i = 0; i < heroStats[0].length; i++)
							GameCanvas.stats[i] = heroStats[midlet.hero][i];
						midlet.lastLevel = 1;
						midlet.savedGame = 1;
						midlet.saveRecords();
						menuActive = false;
					}
					break;
				}
				if (menuLevel == 1) {
					// Level 1 is a two-choice prompt: cursor 0 goes back, cursor 1 goes on to hero
					// choice.
					if (cursor == 0) {
						menuLevel = 0;
						break;
					} else {
						menuLevel = 2;
						cursor = 0;
						break;
					}
				}
				if (menuLevel == 0) {
					switch (cursor) {
					case 0:
						this.menuActive = false;
						break;
					case 1:
						cursor = 0;
						// Without a save, the prompt is skipped and hero choice opens directly.
						if (midlet.savedGame == 0)
							menuLevel = 2;
						else
							menuLevel = 1;
						break;
					case 2:
						if (midlet.musicOn == 0) {
							midlet.musicOn = 1;
							try {
								// Stop runs before setLoopCount because MMAPI rejects that call on
								// a started player. Loop count -1 repeats without end.
								midiPlayer.stop();
								midiPlayer.setLoopCount(-1);
								midiPlayer.start();
							} catch (Exception e) {
							}
						} else {
							midlet.musicOn = 0;
							try {
								midiPlayer.stop();
							} catch (Exception e) {
							}
						}
						midlet.saveRecords();
						break;
					case 3:
						if (midlet.soundOn == 0)
							midlet.soundOn = 1;
						else
							midlet.soundOn = 0;
						midlet.saveRecords();
						break;
					case 4:
						screenState = 2;
						break;
					case 5:
						screenState = 3;
						// Resets scroll state so the key screen opens at the top; -1 makes paint
						// redraw and disables DOWN until maxScroll is measured.
						this.maxScroll = -1;
						scrollOffset = 0;
						lastScrollOffset = -1;
						break;
					case 6:
					    this.menuActive = false;
						exitRequested = true;
					}
				}
				break;
			}
			break;
		default:
			break;
		}
		// Runs after every key, including keys that changed nothing, so the cursor stays in range
		// for paint's array lookups.
		clampCursor();
	}
	public void paint(Graphics g) {
		switch (screenState) {
		case 0: // loading
			g.setColor(0, 0, 0);
			g.fillRect(0, 0, canvasWidth, canvasHeight);
			g.setColor(maxColor, maxColor, maxColor);
			g.setFont(defaultFont);
			g.drawString("Loading ...", canvasWidth / 2,
					(canvasHeight - defaultFont.getHeight()) / 2, Graphics.TOP
							| Graphics.HCENTER);
			// Second line showing strings[16] followed by the level number, shown only while
			// midlet.loadingLevel is set.
			if (midlet.loadingLevel)
				g.drawString(strings[16] + midlet.lastLevel, canvasWidth / 2,
						canvasHeight / 2 + defaultFont.getHeight(), Graphics.TOP
								| Graphics.HCENTER);
			break;
		case 1: // menu
			g.setColor(0, 0, 0);
			g.fillRect(0, 0, canvasWidth, canvasHeight);
			g.drawImage(titleImage, canvasWidth / 2, canvasHeight / 2,
					Graphics.VCENTER | Graphics.HCENTER);
			if (this.menuActive) {
				StringBuffer menuText = new StringBuffer("");
				if (menuLevel == 0) {
					// The bottom line shows the label of the item under the cursor. Items 2 and 3
					// add an off or on label from toggleItems chosen by the music or sound flag.
					menuText.append(strings[mainMenuItems[cursor]]);
					if (cursor == 2) {
						if (midlet.musicOn == 0) {
							menuText.append(strings[toggleItems[0]]);
						} else {
							menuText.append(strings[toggleItems[1]]);
						}
					}
					if (cursor == 3) {
						if (midlet.soundOn == 0) {
							menuText.append(strings[toggleItems[0]]);
						} else {
							menuText.append(strings[toggleItems[1]]);
						}
					}
				}
				if (menuLevel == 1) {
					// Levels 1 and 2 add a prompt line one font height above the choice.
					drawOutlinedText(g, canvasWidth / 2,
							textY - defaultFont.getHeight(), strings[17], defaultFont,
							maxColor);
					menuText.append(strings[confirmItems[cursor]]);
				} else if (menuLevel == 2) {
					drawOutlinedText(g, canvasWidth / 2,
							textY - defaultFont.getHeight(), strings[18], defaultFont,
							maxColor);
					menuText.append(strings[heroItems[cursor]]);
				}
				String helpText = menuText.toString();
				drawOutlinedText(g, canvasWidth / 2, textY, helpText, defaultFont,
						maxColor);
				drawOutlinedText(g, 10, textY, "<", defaultFont,
						dimGray);
				drawOutlinedText(g, getWidth() - 10, textY, ">", defaultFont,
						dimGray);
				menuText = null;
				helpText = null;
			}
			break;
		case 2: // instructions
			g.setColor(0, 0, 0);
			g.fillRect(0, 0, canvasWidth, canvasHeight);
			g.setColor(0xffffff);
			GameCanvas.drawText(g, 0, 0, canvasWidth, canvasHeight,
					new StringBuffer(strings[19]), defaultFont, 0);
			break;
		case 3: // keys
		// The key screen is redrawn only when forced or after scrolling, so repaints with no
		// change leave the screen as it was.
		if (needsRedraw || scrollOffset != lastScrollOffset) {
		g.setColor(0, 0, 0);
		g.fillRect(0, 0, canvasWidth, canvasHeight);
		g.setColor(0xffffff);
		StringBuffer instructionsText = new StringBuffer("");
		// Each of the seven entries is a label, ": " and the device's key name. The first four get
		// "/" and the label again, and "|" follows each entry.
		for (int i = 0; i < 7; i++) {
			instructionsText.append(strings[20 + i]);
					instructionsText.append(": ");
						instructionsText.append(getKeyName(getKeyCode(keyCodes[i])));
							if (i < 4) {
								instructionsText.append("/");
						instructionsText.append(strings[20 + i]);
			}					
				instructionsText.append("|");
		}
		instructionsText.append("|");
		instructionsText.append(strings[15]);
		// maxScroll is one more than what drawText returns for this text, height and offset. The
		// UP and DOWN limits and the arrows below depend on it.
		maxScroll = 1 + GameCanvas.drawText(g, 0, 5, canvasWidth,
				canvasHeight - 15, instructionsText, defaultFont, scrollOffset);
		g.setColor(255, 255, 0);
		// The up marker, a small triangle left of centre near the bottom, appears once scrolled.
		if (scrollOffset > 0) {
		g.drawLine(canvasWidth / 2 - 9, (canvasHeight - 12) + 3,
		canvasWidth / 2 - 3, (canvasHeight - 12) + 3);
		g.drawLine(canvasWidth / 2 - 9, (canvasHeight - 12) + 3,
		canvasWidth / 2 - 9 + 3, (canvasHeight - 12));
		g.drawLine(canvasWidth / 2 - 3, (canvasHeight - 12) + 3,
		canvasWidth / 2 - 9 + 3, (canvasHeight - 12));
		}
		// The down marker appears while content extends past the lines that fit. For example, a
		// 320 px canvas and a 16 px font fit 305 / 16 = 19 lines, so maxScroll 25 at offset 0
		// shows it.
		if (maxScroll > (canvasHeight - 15) / defaultFont.getHeight() + scrollOffset) {
						g.drawLine(canvasWidth / 2 + 9, canvasHeight - 12,
										canvasWidth / 2 + 3, canvasHeight - 12);
								g.drawLine(canvasWidth / 2 + 9, canvasHeight - 12,
										canvasWidth / 2 + 9 - 3,
										(canvasHeight - 12) + 3);
								g.drawLine(canvasWidth / 2 + 3, canvasHeight - 12,
										canvasWidth / 2 + 9 - 3,
										(canvasHeight - 12) + 3);
					}
					instructionsText = null;
					lastScrollOffset = scrollOffset;
				}
				break;
			}
		}

    public void copyArray(int[] sourceArray, int[] destinationArray) {
        int[] tempArray = new int[destinationArray.length];
        for (int i = 0; i < destinationArray.length; i++) {
            tempArray[i] = destinationArray[i];
        }
    }

	public void showNotify() {
		// Makes the key screen redraw fully after the canvas is shown again.
		needsRedraw = true;
	}

	/**
	 * Draws the text in black at all nine one-pixel offsets around x, y, then once in grey
	 * colorValue on top, giving a dark outline. x is the horizontal centre and y is the top.
	 */
	public static void drawOutlinedText(Graphics g, int x, int y, String text, Font font,
				int colorValue) {
			g.setFont(font);
			g.setColor(0, 0, 0);
			for (int dx = -1; dx <= 1; dx++)
				for (int dy = -1; dy <= 1; dy++)
					g.drawString(text, x + dx, y + dy, Graphics.TOP
							| Graphics.HCENTER);
			g.setColor(colorValue, colorValue, colorValue);
			g.drawString(text, x, y, Graphics.TOP | Graphics.HCENTER);
		}

	public void loadGameData() {
		// Five fixed images followed by 29 numbered ones, s1.png to s29.png, in slots 5 to 33. An
		// exception stops loading at that point, so later slots stay null.
		GameCanvas.images = new Image[5 + 29];
		try {
			GameCanvas.images[0] = Image.createImage("/kafle.png");
			// Slot 1 holds one of three hero sheets chosen by midlet.hero; any value above 1 takes
			// the third.
			if (midlet.hero == 0) 
				GameCanvas.images[1] = Image.createImage("/mercenary.png");
			else if (midlet.hero == 1) 
				GameCanvas.images[1] = Image.createImage("/sailor.png");
			else 
				GameCanvas.images[1] = Image.createImage("/zakonnik.png");
			GameCanvas.images[2] = Image.createImage("/liczby.png");
			GameCanvas.images[3] = Image.createImage("/skrzynia.png");
			GameCanvas.images[4] = Image.createImage("/strzaly.png");
			for (int i = 0; i < 29; i++)
				GameCanvas.images[5 + i] = Image
						.createImage("/s" + Integer.toString(i + 1) + ".png");
		} catch (Exception e) {
		}
		for (int i = 0; i < enemyStats[0].length; i++) {
			ChaserSprite.archerStats[i] = enemyStats[1][i];
			ChaserSprite.meleeStats[i] = enemyStats[0][i];
		}
		// Enemy stats grow with the level. At level 5, the odd branch adds 5 / 2 = 2 to melee[0]
		// and archer[1]. Then 5 % 3 = 2 takes the default case, adding 5 / 3 = 1 to archer[4] and
		// melee[2].
		if (midlet.lastLevel % 2 == 0) {
			ChaserSprite.archerStats[0] = enemyStats[1][0] + midlet.lastLevel / 2;
			ChaserSprite.meleeStats[1] = enemyStats[0][1] + midlet.lastLevel / 2;
		} else {
			ChaserSprite.meleeStats[0] = enemyStats[0][0] + midlet.lastLevel / 2;
			ChaserSprite.archerStats[1] = enemyStats[1][1] + midlet.lastLevel / 2;
		}
		switch (midlet.lastLevel % 3) {
		case 0:
			ChaserSprite.archerStats[2] = enemyStats[1][2] + midlet.lastLevel / 3;
			ChaserSprite.meleeStats[3] = enemyStats[0][3] + midlet.lastLevel / 3;
			break;
		case 1:
			ChaserSprite.archerStats[3] = enemyStats[1][3] + midlet.lastLevel / 3;
			ChaserSprite.meleeStats[4] = enemyStats[0][4] + midlet.lastLevel / 3;
			break;
		default:
			ChaserSprite.archerStats[4] = enemyStats[1][4] + midlet.lastLevel / 3;
			ChaserSprite.meleeStats[2] = enemyStats[0][2] + midlet.lastLevel / 3;
			break;
		}
		// Builds a one-tile-wide, two-tile-high strip from images[0]. The five rows step down by
		// half a tile. Even rows place two halves offset by half a tile, and odd rows place one
		// tile at x 0. Rows are clipped to the height in tileDefs[0][3] and to the strip.
		GameCanvas.tileImage = Image.createImage(GameCanvas.tileW, 2 * GameCanvas.tileH);
		Graphics g = GameCanvas.tileImage.getGraphics();
		for (int i = 0; i < 5; i++) {
			if (i % 2 == 0) {
				for (int j = 0; j < 2; j++) {
					g.setClip(-GameCanvas.halfTileW + j * GameCanvas.tileW, i * GameCanvas.halfTileH - GameCanvas.halfTileH + 1,
							GameCanvas.tileW, GameCanvas.tileDefs[0][3]);
					g.clipRect(0, 0, GameCanvas.tileImage.getWidth(), GameCanvas.tileImage.getHeight());
					g.drawImage(GameCanvas.images[0], -GameCanvas.halfTileW + j * GameCanvas.tileW - GameCanvas.tileDefs[0][1], i
							* GameCanvas.halfTileH - GameCanvas.halfTileH - GameCanvas.tileDefs[0][2] + 1, Graphics.TOP | Graphics.LEFT);
				}
			} else {
				g.setClip(0, i * GameCanvas.halfTileH - GameCanvas.halfTileH + 1, GameCanvas.tileW, GameCanvas.tileDefs[0][3]);
				g.clipRect(0, 0, GameCanvas.tileImage.getWidth(), GameCanvas.tileImage.getHeight());
				g.drawImage(GameCanvas.images[0], 0 - GameCanvas.tileDefs[0][1], i * GameCanvas.halfTileH - GameCanvas.halfTileH
						- GameCanvas.tileDefs[0][2] + 1, Graphics.TOP | Graphics.LEFT);
			}
		}
		g = null;
		int spawnIndex = 0;
		InputStream is = null;
		try {
			is = this.getClass().getResourceAsStream("/level.bin");
			// The header holds a 3-byte entry per level. The entry is a three-digit base-126
			// number (15876 is 126 squared), skipped from just after the entry. For level 2, 3
			// bytes are skipped and digits a, b, c then skip 15876a + 126b + c.
			is.skip(3 * (midlet.lastLevel - 1));
			is.skip(15876 * is.read() + 126 * is.read() + is.read());
			// Rows alternate between stripeA and stripeB cells. With stripeA 10 and 5 rows,
			// mapLength is 2 * 9 + 3 * 10 = 48.
			GameCanvas.stripeA = 126 * (char) is.read() + (char) is.read();
			GameCanvas.stripeB = GameCanvas.stripeA - 1;
			int tmpNum = 126 * (char) is.read() + (char) is.read();
			GameCanvas.mapLength = (tmpNum / 2) * GameCanvas.stripeB + (tmpNum - (tmpNum / 2)) * GameCanvas.stripeA;
			// At least one spawn slot exists. A first field of -1 marks a slot not filled by the
			// tile list.
			GameCanvas.spawnPoints = new int[Math.max(1, is.read())][4];
			for (int i = 0; i < GameCanvas.spawnPoints.length; i++)
				GameCanvas.spawnPoints[i][0] = -1;
			GameCanvas.tiles = new byte[GameCanvas.mapLength];
			GameCanvas.tileState = new byte[GameCanvas.mapLength];
			for (int i = 0; i < GameCanvas.tiles.length; i++) {
				GameCanvas.tiles[i] = 0;
				// -127 marks a cell with no item; item cells later get counter - 125, so the item
				// at index 3 stores -122.
				GameCanvas.tileState[i] = -127;
			}
			GameCanvas.worldWidth = GameCanvas.stripeB * GameCanvas.tileW - GameCanvas.tileW;
			GameCanvas.worldHeight = (GameCanvas.mapLength / (GameCanvas.stripeB + GameCanvas.stripeA)) * GameCanvas.tileH - 2 * GameCanvas.tileH - 4 * GameCanvas.tileH;
			int tileIndex = 0;
			byte tmp;
			// tile list: skip distances (126 continues the distance), 127 ends the list
			while ((tmp = (byte) is.read()) != -1 && tmp != 127) {
				tileIndex += tmp;
				while (tmp == 126) {
					tmp = (byte) is.read();
					tileIndex += tmp;
				}
				GameCanvas.tiles[tileIndex] = (byte) is.read();
				// Tile types 11 and 46 record a spawn point at the cell's world position, shifted
				// by 24 or 6 px in x and -29 px in y.
				if (GameCanvas.tiles[tileIndex] == 11 || GameCanvas.tiles[tileIndex] == 46) {
					GameCanvas.setWorldPos(tileIndex);
					GameCanvas.spawnPoints[spawnIndex][2] = tileIndex;
					if (GameCanvas.tiles[tileIndex] == 11)
						GameCanvas.spawnPoints[spawnIndex][0] = GameCanvas.worldX + 24;
					else
						GameCanvas.spawnPoints[spawnIndex][0] = GameCanvas.worldX + 24 - 18;
					GameCanvas.spawnPoints[spawnIndex][1] = GameCanvas.worldY - 37 + 8;
					spawnIndex++;
				}
				tileIndex++;
			}
			// The player start is a two-digit base-126 cell index turned into world coordinates.
			GameCanvas.setWorldPos(126 * is.read() + is.read());
			GameCanvas.playerX = GameCanvas.worldX;
			GameCanvas.playerY = GameCanvas.worldY;
			int actorCount = 126 * is.read() + is.read();
			// ChaserSprite.counter serves as the running actor index while reading, and actorOrder
			// starts as the identity order.
			ChaserSprite.counter = 0;
			GameCanvas.actors = new Sprite[actorCount];
			GameCanvas.actorOrder = new int[actorCount];
			for (int i = 0; i < actorCount; i++) {
				tmpNum = is.read();
				int tmpNum2 = 126 * is.read() + is.read();
				GameCanvas.setWorldPos(tmpNum2);
				GameCanvas.actorOrder[ChaserSprite.counter] = ChaserSprite.counter;
				// Type bytes of 64 or more create chasers, and an even type sets the constructor
				// flag. Lower types create items at the cell centre and mark the cell in
				// tileState.
				if (tmpNum >= 64)
					GameCanvas.actors[ChaserSprite.counter++] = new ChaserSprite(GameCanvas.worldX, GameCanvas.worldY, tmpNum % 2 == 0);
				else {
					GameCanvas.tileState[tmpNum2] = (byte) (ChaserSprite.counter - 125);
					GameCanvas.actors[ChaserSprite.counter++] =
					new ItemSprite(GameCanvas.worldX + GameCanvas.halfTileW,
								GameCanvas.worldY - GameCanvas.halfTileH, (byte) tmpNum);
					switch (tmpNum) {
					case 0:
						// Type 0 items carry three signed bytes.
						GameCanvas.actors[ChaserSprite.counter - 1].params = new int[3];
						{
							byte[] buf = new byte[3];
							is.read(buf);
							for (int j = 0; j < 3; j++)
								GameCanvas.actors[ChaserSprite.counter - 1].params[j] = buf[j];
							buf = null;
						}
						break;
					case 1:
						tmpNum = is.read();
						// Type 1 items carry n five-byte records. Each record stores a three-digit
						// base-126 value and two bytes as a triple after params[0] = n. With n =
						// 2, 10 bytes are read into 7 params.
						GameCanvas.actors[ChaserSprite.counter - 1].params = new int[1 + tmpNum * 3];
						{
							byte[] buf = new byte[tmpNum * 5];
							is.read(buf);
							GameCanvas.actors[ChaserSprite.counter - 1].params[0] = tmpNum;
							for (int j = 0; j < tmpNum; j++) {
								GameCanvas.actors[ChaserSprite.counter - 1].params[1 + 3 * j] =
										15876 * buf[j * 5 + 0] + 126 * buf[j * 5 + 1] + buf[j * 5 + 2];
								GameCanvas.actors[ChaserSprite.counter - 1].params[1 + 3 * j + 1] = buf[j * 5 + 3];
								GameCanvas.actors[ChaserSprite.counter - 1].params[1 + 3 * j + 2] = buf[j * 5 + 4];
							}
							buf = null;
						}
						break;
					case 2:
						GameCanvas.actors[ChaserSprite.counter - 1].params = new int[1];
						// Type 2 items carry one unsigned byte; other types get no params.
						GameCanvas.actors[ChaserSprite.counter - 1].params[0] = is.read();
						break;
					}
				}
			}
			// Each warp is a pair of two-digit base-126 values.
			GameCanvas.warpCount = is.read();
			GameCanvas.warps = new int[GameCanvas.warpCount][2];
			for (int i = 0; i < GameCanvas.warpCount; i++) {
				GameCanvas.warps[i][0] = 126 * is.read() + is.read();
				GameCanvas.warps[i][1] = 126 * is.read() + is.read();
			}
			is.close();
			is = null;
		} catch (Exception e) {
		}
		try {
			// Runs after /level.bin, whether or not reading it completed. It needs dataOffset from
			// the constructor's loadTables.
			loadLevelData();
		} catch (Exception e) {
		}
	}

}
