/*
 * Keeps a scrolling background for a 32×32 tile map in a ring buffer of 444 RGB pixels and draws
 * it with Nokia's DirectGraphics. The constructor reads the room tile set and palettes from
 * Rooms.tbg. loadLevel decodes one level's wall tiles into wallBuffer and records currentLevel.
 * loadMapTiles reads the level's map and tags each cell with a wall pattern chosen from
 * currentLevel, so loadLevel must run before it. initView then renders the starting view into
 * tileBuffer_, each scroll method moves one pixel while drawing the incoming row or column a few
 * tiles per step, and drawTiles shows the buffer in up to four parts around its wrap seams.
 */
import com.nokia.mid.ui.DirectGraphics;

import java.io.DataInputStream;
import java.io.InputStream;

public class TileMap {

	/**
	 * Set once in the constructor. MAP_WIDTH and MAP_HEIGHT size each map block read by
	 * loadMapTiles, while the scroll and draw code writes its sizes as literals such as 152, 18
	 * and 19.
	 */
	final int SCREEN_WIDTH;
	final int SCROLL_X_MAX;
	final int BUFFER_VISIBLE_WIDTH;
	final int SCROLL_Y_MAX;
	final int BUFFER_WIDTH;
	final int BUFFER_HEIGHT;
	final int SCREEN_TILES;
	final int MAP_X_LIMIT;
	final int VIEW_COLUMNS;
	final int VIEW_ROWS;
	final int BUFFER_COLUMNS;
	final int BUFFER_ROWS;
	final int MAP_WIDTH;
	final int MAP_HEIGHT;
	final int MAX_TILES;
	final int MAX_SETS;
	final int MAX_ROOM_TILES;

	/**
	 * Scratch colour for the pixel drawTile is currently writing.
	 */
	short pixelColor;
	/**
	 * Map row of the cell being added to the incoming column, counted from the first map row in
	 * the file; cells from row 32 on are not drawn.
	 */
	int edgeMapRow;
	/**
	 * Ring slot, either a buffer row (0-17) or a buffer column (0-18), for the tile being drawn.
	 */
	int bufferIndex;
	int reserved;
	/**
	 * Pixels per row of wallBuffer, tileWidth * wallColumns, set by loadLevel; drawTile uses it to
	 * step down a wall tile.
	 */
	int tileStride;

	/**
	 * Decoded wall tiles laid side by side, with tile t starting at pixel column t*8 of the first
	 * row; drawTile samples it for palette colour 15.
	 */
	public short[] wallBuffer;

	/**
	 * Pixel scroll position, mapX*8+1 and mapY*8+1 after initView; the scroll methods stop at -4
	 * and 120 horizontally and at 1 and 136 vertically.
	 */
	public int scrollX;
	public int scrollY;
	public int mapX;
	public int mapY;
	/**
	 * Tiles of the incoming row or column drawn so far during the current crossing. The
	 * pixelOffset fields count pixels moved inside the current tile (-7 to 7), and their sign
	 * gives the direction.
	 */
	public int upTilesDrawn;
	public int downTilesDrawn;
	public int pixelOffsetY_;
	public int leftTilesDrawn;
	public int rightTilesDrawn;
	public int pixelOffsetX_;

	//  Screen positions of the two parts of the wrapped view buffer:
	int wrapY;
	/**
	 * After initView, mainX and mainY stay at -8, and wrapY always equals mainY + mainHeight
	 * (wrapX likewise with mainWidth), so the wrap part is drawn directly after the main part.
	 */
	int mainY;
	int wrapX;
	int mainX;

	/**
	 * Map size in pixels: 32 tiles times the tile size, e.g. 256 for 8-pixel tiles.
	 */
	public int blockWidth;
	public int blockHeight;

	/**
	 * Pixels per row of tileBuffer_: 152, which is 19 tiles of 8.
	 */
	private int bufferStride;
	/**
	 * Start indices into tileBuffer_ for each part. The main offsets move by one pixel row or one
	 * pixel per scroll step, and the wrap offsets stay 0 after initView.
	 */
	private int wrapOffsetY;
	private int mainOffsetY;
	private int wrapHeight;
	private int mainHeight;
	private int wrapOffsetX;
	private int mainOffsetX;
	private int wrapWidth;
	private int mainWidth;

	public int scrollStep;
	public int frameOffset;

	/**
	 * Read from the file header; the decode, rotate and copy loops are written for 8×8 tiles.
	 */
	byte tileHeight;
	byte tileWidth;
	/**
	 * Packed bytes per tile row: 2 for four-colour tiles (2 bits per pixel), 4 otherwise (4 bits
	 * per pixel).
	 */
	int bytesPerRow;
	/**
	 * Index in tileBuffer_ of the top-left pixel of the tile that drawTile will write next.
	 */
	int destOffset;
	byte tileColorCount_;
	/**
	 * edgeRow and edgeColumn are the spare ring slots being filled; columnStartRow and
	 * rowStartColumn are the slots holding map row mapY and map column mapX. Rows wrap at 18,
	 * columns at 19.
	 */
	int edgeRow;
	int edgeColumn;
	int rowStartColumn;
	int columnStartRow;

	/**
	 * Header sizes; loadLevel overwrites the values read by the constructor.
	 */
	public int wallRows;
	public int wallColumns;
	/**
	 * Signed offsets from mapX and mapY of the cell drawTile reads; -1, 17 and 18 reach the cells
	 * just outside the view.
	 */
	public byte tileColumn;
	public byte tileRow;
	public int mapState;

	/**
	 * Set by loadLevel and read by loadMapTiles to pick the wall pattern.
	 */
	int currentLevel;

	/**
	 * Room palettes as [set][colour index], holding 444 RGB values.
	 */
	private short[][] palettes;
	/**
	 * Packed room tile pixels, 16 or 32 bytes per tile.
	 */
	private byte[] tileData;
	private byte[] tileSetNumber_;
	/**
	 * Ring of 152×144 pixels (21888), or 19×18 tiles of 8.
	 */
	public short[] tileBuffer_;
	/**
	 * Two bytes per map cell. The 64-byte lead-in is one row of 32 cells, so row r here holds file
	 * row r-1.
	 */
	private byte[] mapBuffer_;
	/**
	 * Two-byte scratch space for readShort and readUnsignedShort.
	 */
	private byte[] readBuffer_;
	private byte[] tmpBuf_;

	/**
	 * Reads one 32×32 map of two-byte cells and ORs a wall-pattern number into the high nibble of
	 * each cell's second byte. Any exception, such as a missing resource, is swallowed and the
	 * rest of the method still runs.
	 */
	public void loadMapTiles(int level) {
		try {
			InputStream stream = null;
			// Five maps share one file: level 7 gives Maps2.dat and block 1, so 2048 bytes
			// (32*32*2) are skipped.
			int mapFile = ((level - 1) / 5) + 1;
			int mapBlock = (level - 1) % 5;
			stream = getClass().getResourceAsStream(
					"Maps" + mapFile + ".dat");
			stream.skip(mapBlock * (MAP_WIDTH * MAP_HEIGHT * 2));
			//  The first 64 bytes leave room for the row above the map:
			new DataInputStream(stream).readFully(mapBuffer_, 64, (MAP_WIDTH * MAP_HEIGHT * 2));
			for (int y = 0; y < MAP_HEIGHT; ++y) {
				for (int x = 0; x < MAP_WIDTH; ++x) {
					// Counted from the start of mapBuffer_ without the 64-byte lead-in, in the
					// same row numbering drawTile uses with tileRow + mapY.
					int index = (y * MAP_WIDTH + x) * 2;
					// Levels below 5 use pattern 0. Level 5 uses a checkerboard, (x+y) % 2. Level
					// 6 uses y % 3, levels 7 and 8 use y % 4, and later levels use y % 2 + 2*(x %
					// 2), giving 0-3.
					int choice = 0;
					if (currentLevel < 5) {
						choice = 0;
					} else if (currentLevel == 5) {
						choice = y % 2;
						if (x % 2 > 0) {
							choice++;
							if (choice > 1) {
								choice = 0;
							}
						}
					} else {
						if (currentLevel < 7) {
							choice = y % 3;
						} else {
							if (currentLevel < 9) {
								choice = y % 4;
							} else {
								choice = y % 2;
								choice += (x % 2) * 2;
							}
						}
					}
					// The OR merges with any bits already in the high nibble, so the file data is
					// expected to leave it clear.
					mapBuffer_[index + 1] |= (choice << 4);
				}
			}
			stream.close();
			stream = null;
			System.gc();
		} catch (Exception ex) {
		}

		// Depends on tileColorCount_ from the room set; drawTile branches on it.
		bytesPerRow = (tileColorCount_ == 4 ? 2 : 4);

		blockWidth = 32 * tileWidth;
		blockHeight = 32 * tileHeight;

		// Clears the view position; initView must follow to fill the buffer and set the draw
		// parts.
		scrollX = 0;
		scrollY = 0;
		mapX = 0;
		mapY = 0;
		System.gc();
	}

	/**
	 * Renders 18×17 tiles starting at map cell (currentMapX, currentMapY) into buffer columns 0-17
	 * and rows 0-16, leaving column 18 and row 17 as the spare edge slots. It then sets the draw
	 * parts as if one pixel had already been scrolled each way.
	 */
	public void initView(int currentMapX, int currentMapY,
			boolean facingLeftRight) {

		//  Initialize any required variables:
		edgeRow = 119;
		tileColumn = 0;
		wrapY = -8;
		mainY = -8;
		wrapX = -8;
		mainX = -8;
		upTilesDrawn = 0;
		downTilesDrawn = 0;
		pixelOffsetY_ = 0;
		//  Bound our initial map variables:
		mapX = currentMapX;
		mapY = currentMapY;
		leftTilesDrawn = 0;
		rightTilesDrawn = 0;
		pixelOffsetX_ = 0;

		//  Generate our starting background data:
		for (int y = 0; y < 17; ++y) {
			//  Out-Of-Map boundary checking:
			if ((currentMapY + y) < 33) {
				// Map rows in mapBuffer_ run from 1 to 32 because of the lead-in row, hence the
				// limit 33 here but 32 for columns.
				tileRow = (byte) y;
				for (int x = 0; x < 18; ++x) {
					//  More Out-Of-Map boundary checking:
					if ((currentMapX + x) < 32) {
						// With 8-pixel tiles, y 2 and x 3 give 2*8*152 + 24 = 2456.
						destOffset = y * tileHeight * bufferStride + x * tileWidth;
						tileColumn = (byte) x;
						//  Draw our desired tile to our viewport:
						drawTile();
					}
				}
			}
		}
		// The spare slots sit just past the drawn area and are the first ones the scroll methods
		// fill.
		edgeRow = 17;
		edgeColumn = 18;
		rowStartColumn = 0;
		columnStartRow = 0;
		wrapOffsetY = 0;
		wrapOffsetX = 0;

		// For example, mapX 4 gives scrollX 32, and then 33 after the increment below.
		scrollX = mapX * 8;
		scrollY = mapY * 8;

		// One pixel row is already scrolled. The main part starts at buffer pixel row 1
		// (mainOffsetY = bufferStride) and fills 143 rows from y -8. Buffer row 0 is drawn as the
		// one-row wrap part at y 135.
		wrapY = 135;
		wrapHeight = 1;
		mainHeight = 143;
		mainOffsetY = bufferStride;

		++scrollY;
		// The same for columns: buffer columns 1-151 are shown from x -8, and column 0 is shown at
		// x 143.
		wrapX = 143;
		wrapWidth = 1;
		mainWidth = 151;
		mainOffsetX = 1;

		++scrollX;
	}

	/**
	 * Loads one level's wall tiles from Walls.bin, scales their palette colours by GameCanvas'
	 * current scale tables, and decodes them into wallBuffer. It also sets currentLevel, even if
	 * reading fails, and overwrites tileWidth, tileHeight, wallColumns and wallRows. Exceptions
	 * are swallowed.
	 */
	public void loadLevel(int level) {
		try {
			InputStream stream = null;
			currentLevel = level;

			stream = getClass().getResourceAsStream("Walls.bin");

			//  Each level has a two byte offset at the start of the file:
			stream.skip((level - 1) * 2);
			// The offset is little-endian and is skipped from the position right after it, so it
			// counts from the end of this level's table entry, not from the start of the file.
			int offset = stream.read() + (stream.read() << 8);
			stream.skip(offset);

			// Same header layout as Rooms.tbg: colour count, set count, tile count (two bytes),
			// tile width and height, wall columns and wall rows.
			int colorCount = stream.read();
			int setCount = stream.read();
			stream.read(readBuffer_);
			int numTiles = readUnsignedShort();
			tileWidth = (byte) stream.read();
			tileHeight = (byte) stream.read();
			stream.read(readBuffer_);
			wallColumns = readUnsignedShort();
			stream.read(readBuffer_);
			wallRows = readUnsignedShort();

			short[][] setBuffer = new short[setCount][colorCount];
			for (int s = 0; s < setCount; ++s) {
				for (int t = 0; t < colorCount; ++t) {
					stream.read(readBuffer_);
					setBuffer[s][t] = readShort();

					//  Break color components down into individual nibbles:
					byte redVar = (byte) ((setBuffer[s][t] >> 8) & 0x0F);
					byte greenVar = (byte) ((setBuffer[s][t] >> 4) & 0x0F);
					byte blueVar = (byte) (setBuffer[s][t] & 0x0F);

					//  Scale each component and clamp it to a nibble:
					redVar = (byte) ((redVar * GameCanvas.specRedScale[GameCanvas.specIndex]) / 20);
					// Scale 20 leaves a nibble unchanged; red 12 with scale 30 becomes 360 / 20 =
					// 18, clamped to 15.
					if (redVar < 0) {
						redVar = 0;
					}
					if (redVar > 15) {
						redVar = 15;
					}
					greenVar = (byte) ((greenVar * GameCanvas.specGreenScale[GameCanvas.specIndex]) / 20);
					if (greenVar < 0) {
						greenVar = 0;
					}
					if (greenVar > 15) {
						greenVar = 15;
					}
					blueVar = (byte) ((blueVar * GameCanvas.specBlueScale[GameCanvas.specIndex]) / 20);
					if (blueVar < 0) {
						blueVar = 0;
					}
					if (blueVar > 15) {
						blueVar = 15;
					}
					//  Reconstruct the color:
					setBuffer[s][t] = (short) ((redVar << 8) | (greenVar << 4) | blueVar);
				}
			}

			//  Run Garbage Collection:
			System.gc();

			//  Create the arrays to store our level-specific (de)compression data:
			byte[] wallTileBytes = new byte[(numTiles << 5)];

			// Four-colour tiles take 16 bytes (8 rows × 2) and 16-colour tiles take 32; the array
			// is sized for the larger case.
			new DataInputStream(stream).readFully(wallTileBytes, 0, (numTiles << (colorCount == 4 ? 4 : 5)));
			byte[] tileSetNumber = new byte[numTiles];
			stream.read(tileSetNumber, 0, numTiles);

			stream.close();
			stream = null;
			System.gc();

			// For example, 8-pixel tiles and 4 wall columns give 32 pixels per row.
			tileStride = tileWidth * wallColumns;
			int bytesToRead = (colorCount == 4 ? 2 : 4);

			int[][] index = new int[tileHeight][tileWidth];

			int[] tmpArray = new int[bytesToRead];
			for (int tile = 0; tile < numTiles; ++tile) {
				// With tileStride 32, tile 2 starts at index 16 and its second row starts at 48.
				int yPixel = tile * 8;
				byte setNum = tileSetNumber[tile];
				int bufferOffset = tile << (colorCount == 4 ? 4 : 5);
				for (int orientationY = 0; orientationY < tileHeight; ++orientationY) {
					// 2-bit pixels with the leftmost in the top bits: byte 0xE4 gives indices 3,
					// 2, 1, 0.
					if (bytesToRead == 2) {
						tmpArray[0] = wallTileBytes[bufferOffset] & 0xFF;
						tmpArray[1] = wallTileBytes[bufferOffset + 1] & 0xFF;

						bufferOffset += 2;

						for (int orientationX = 0; orientationX < 4; ++orientationX) {
							index[orientationY][orientationX] = tmpArray[0] >> (6 - orientationX * 2) & 3;
							index[orientationY][4 + orientationX] = tmpArray[1] >> (6 - orientationX * 2) & 3;
						}
					} else {
						// 4-bit pixels, high nibble first: byte 0x5A gives 5 and then 10.
						for (int z = 0; z < 4; ++z) {
							tmpArray[z] = wallTileBytes[bufferOffset + z] & 0xFF;
						}

						bufferOffset += 4;

						for (int orientationX = 0; orientationX < 2; ++orientationX) {
							index[orientationY][orientationX] = tmpArray[0] >> (4 - orientationX * 4) & 0xF;
							index[orientationY][2 + orientationX] = tmpArray[1] >> (4 - orientationX * 4) & 0xF;
							index[orientationY][4 + orientationX] = tmpArray[2] >> (4 - orientationX * 4) & 0xF;
							index[orientationY][6 + orientationX] = tmpArray[3] >> (4 - orientationX * 4) & 0xF;
						}
					}
				}

				// Copies the 8×8 colours unrotated, one wallBuffer row at a time.
				for (int zY = 0; zY < 8; ++zY) {
					for (int zX = 0; zX < 8; ++zX) {
						wallBuffer[yPixel + zX] = setBuffer[setNum][index[zY][zX]];
					}
					yPixel += tileStride;
				}
			}

			tmpArray = null;
			wallTileBytes = null;
			index = null;
			setBuffer = null;
			tileSetNumber = null;
			System.gc();
		} catch (Exception ex) {
		}
	}

	/**
	 * Sets the fixed sizes, allocates the buffers, then reads Rooms.tbg: the header, the palettes,
	 * the packed tile data and each tile's palette set. bufferStride is assigned only after the
	 * reads, so a failed read leaves it 0. Exceptions are swallowed.
	 */
	public TileMap() {
		SCREEN_WIDTH = 128;
		SCROLL_X_MAX = 120;
		BUFFER_VISIBLE_WIDTH = 144;
		SCROLL_Y_MAX = 136;
		BUFFER_WIDTH = 152;
		BUFFER_HEIGHT = 144;
		SCREEN_TILES = 16;
		MAP_X_LIMIT = 15;
		VIEW_COLUMNS = 18;
		VIEW_ROWS = 17;
		BUFFER_COLUMNS = 19;
		BUFFER_ROWS = 18;
		MAP_WIDTH = 32;
		MAP_HEIGHT = 32;
		MAX_TILES = 256;
		MAX_SETS = 256;
		MAX_ROOM_TILES = 200;
		reserved = 0;
		wallBuffer = new short[512];
		scrollStep = 1;
		frameOffset = 0;
		currentLevel = 1;
		palettes = null;
		tileData = new byte[6400];
		tileSetNumber_ = new byte[200];
		tileBuffer_ = new short[21888];
		// Room for the 64-byte lead-in plus one 2048-byte map.
		mapBuffer_ = new byte[2244];

		readBuffer_ = null;
		tmpBuf_ = null;

		tmpBuf_ = new byte[1];
		readBuffer_ = new byte[2];

		try {
			InputStream stream = null;
			stream = getClass().getResourceAsStream("Rooms.tbg");
			tileColorCount_ = (byte) stream.read();
			int setCount = stream.read();
			stream.read(readBuffer_);
			int numTiles = readUnsignedShort();
			tileWidth = (byte) stream.read();
			tileHeight = (byte) stream.read();
			stream.read(readBuffer_);
			wallColumns = readUnsignedShort();
			stream.read(readBuffer_);
			wallRows = readUnsignedShort();

			//  Create Palette array:
			palettes = new short[setCount][tileColorCount_];

			//  Iterate through the palette arrays, populating them:
			for (int s = 0; s < setCount; ++s) {
				for (int t = 0; t < tileColorCount_; ++t) {
					stream.read(readBuffer_);
					palettes[s][t] = readShort();
				}
			}

			//  Run Garbage Collection:
			System.gc();

			// 16 or 32 bytes per tile, as in loadLevel.
			new DataInputStream(stream).readFully(tileData, 0, (numTiles << (tileColorCount_ == 4 ? 4
					: 5)));

			stream.read(tileSetNumber_, 0, numTiles);

			stream.close();

			bufferStride = 152;
			stream = null;

			//  Run Garbage Collection:
			System.gc();
		} catch (Exception ex) {
		}
	}

	/**
	 * Renders map cell (mapX + tileColumn, mapY + tileRow) into tileBuffer_ at destOffset. It
	 * unpacks the tile, applies the cell's orientation and looks colours up in the tile's palette
	 * set; colour 15 takes the matching pixel of the wall tile picked by the cell's pattern.
	 * Callers must set tileRow, tileColumn and destOffset first.
	 */
	public void drawTile() {
		int[][] linePixelsArray = new int[tileHeight][tileWidth];
		int[][] reversePixels = new int[tileHeight][tileWidth];
		int[] tmpArray = new int[bytesPerRow];
		// Example: tileRow -1, mapY 5, tileColumn 18 and mapX 2 give ((4*32) + 20) * 2 = 296.
		int tileRowIndex = (((tileRow + mapY) * 32) + (tileColumn + mapX)) * 2;
		// Byte 0 holds the low 8 bits of the tile index. In byte 1, bit 0 is its ninth bit, bits
		// 1-3 are the orientation and bits 4-7 the wall pattern. Bytes 0x05 and 0x23 give tile
		// 261, orientation 1 and pattern 2.
		int tileIndex = (mapBuffer_[tileRowIndex] & 255) + ((mapBuffer_[tileRowIndex + 1] & 1) << 8);
		int setNum = tileSetNumber_[tileIndex] & 0xFF;
		int orientation = (mapBuffer_[tileRowIndex + 1] & 0x0F) >> 1;
		int mapDataOffset = (mapBuffer_[tileRowIndex + 1] & 0xF0) >> 4;
		// Pattern times 8 is the first pixel column of that wall tile in wallBuffer.
		int paletteBufferIndex = mapDataOffset << 3;
		int bufferOffset = tileIndex << (tileColorCount_ == 4 ? 4 : 5);
		int yPixel = destOffset;
		for (int pixelOffset = 0; pixelOffset < tileHeight; ++pixelOffset) {
			if (bytesPerRow == 2) {
				tmpArray[0] = tileData[bufferOffset] & 0xFF;
				tmpArray[1] = tileData[bufferOffset + 1] & 0xFF;
				bufferOffset += 2;
				for (int orientationX = 0; orientationX < 4; ++orientationX) {
					linePixelsArray[pixelOffset][orientationX] = tmpArray[0] >> (6 - orientationX * 2) & 3;
					linePixelsArray[pixelOffset][4 + orientationX] = tmpArray[1] >> (6 - orientationX * 2) & 3;
				}
			} else {
				for (int z = 0; z < 4; ++z) {
					tmpArray[z] = tileData[bufferOffset + z] & 0xFF;
				}
				bufferOffset += 4;
				for (int orientationX = 0; orientationX < 2; ++orientationX) {
					linePixelsArray[pixelOffset][orientationX] = tmpArray[0] >> (4 - orientationX * 4) & 0xF;
					linePixelsArray[pixelOffset][2 + orientationX] = tmpArray[1] >> (4 - orientationX * 4) & 0xF;
					linePixelsArray[pixelOffset][4 + orientationX] = tmpArray[2] >> (4 - orientationX * 4) & 0xF;
					linePixelsArray[pixelOffset][6 + orientationX] = tmpArray[3] >> (4 - orientationX * 4) & 0xF;
				}
			}
		}
		// 1 mirrors left-right, 2 flips top-bottom and 3 does both. 4 turns a quarter clockwise, 5
		// transposes across the main diagonal, 6 transposes across the other diagonal and 7 turns
		// a quarter anticlockwise. 0 keeps the decoded pixels.
		switch (orientation) {
		case 1:
			for (int y = 0; y < 8; ++y) {
				for (int x = 0; x < 8; ++x) {
					reversePixels[y][7 - x] = linePixelsArray[y][x];
				}
			}
			break;
		case 2:
			for (int y = 0; y < 8; ++y) {
				for (int x = 0; x < 8; ++x) {
					reversePixels[7 - y][x] = linePixelsArray[y][x];
				}
			}
			break;
		case 3:
			for (int y = 0; y < 8; ++y) {
				for (int x = 0; x < 8; ++x) {
					reversePixels[7 - y][7 - x] = linePixelsArray[y][x];
				}
			}
			break;
		case 4:
			for (int y = 0; y < 8; ++y) {
				for (int x = 0; x < 8; ++x) {
					reversePixels[x][7 - y] = linePixelsArray[y][x];
				}
			}
			break;
		case 5:
			for (int y = 0; y < 8; ++y) {
				for (int x = 0; x < 8; ++x) {
					reversePixels[x][y] = linePixelsArray[y][x];
				}
			}
			break;
		case 6:
			for (int y = 0; y < 8; ++y) {
				for (int x = 0; x < 8; ++x) {
					reversePixels[7 - x][7 - y] = linePixelsArray[y][x];
				}
			}
			break;
		case 7:
			for (int y = 0; y < 8; ++y) {
				for (int x = 0; x < 8; ++x) {
					reversePixels[7 - x][y] = linePixelsArray[y][x];
				}
			}
			break;
		default:
			break;
		}
		for (int y = 0; y < 8; ++y) {
			for (int x = 0; x < 8; ++x) {
				if (orientation == 0) {
					pixelColor = palettes[setNum][linePixelsArray[y][x]];
				} else {
					pixelColor = palettes[setNum][reversePixels[y][x]];
				}
				//  Colour 15 is filled from the loaded wall strip:
				if (pixelColor == 15) {
					tileBuffer_[yPixel] = wallBuffer[paletteBufferIndex];
				} else {
					tileBuffer_[yPixel] = pixelColor;
				}
				++yPixel;
				++paletteBufferIndex;
			}
			yPixel += bufferStride - 8;
			// Both cursors move to the next row: yPixel by bufferStride and the wall cursor by
			// tileStride, each less the 8 steps already taken.
			paletteBufferIndex += tileStride - 8;
		}
	}

	/**
	 * Builds a little-endian short from readBuffer_, taking the low byte as unsigned 0-255 and the
	 * high byte with its sign. Bytes 0x34 and 0x12 give 0x1234.
	 */
	private short readShort() {
		short value;
		if (readBuffer_[0] < 0) {
			value = (short) ((readBuffer_[0] & 0x7F) + 128);
		} else {
			value = readBuffer_[0];
		}
		return (short) (value | (short) (readBuffer_[1] << 8));
	}

	/**
	 * Same byte order, but the result is 0-65535: bytes 0xFF and 0x01 give 255 + 256 = 511.
	 */
	private int readUnsignedShort() {
		int value;
		if (readBuffer_[0] < 0) {
			value = (readBuffer_[0] & 0x7F) + 128;
		} else {
			value = readBuffer_[0];
		}
		int result;
		if (readBuffer_[1] < 0) {
			result = value | (readBuffer_[1] & 0xFF) << 8;
		} else {
			result = value | readBuffer_[1] << 8;
		}
		return result;
	}

	/**
	 * Moves the view one pixel left. While the view is at or left of a tile boundary and mapX > 0,
	 * it fills buffer column edgeColumn with map column mapX - 1. It draws four tiles on the first
	 * step and two per step after, so all 18 rows are ready after 8 steps (4 + 7×2), one tile
	 * width.
	 */
	public void scrollLeft() {
		//  Check to see if we have scrolled too far to the left:
		if (scrollX == -4) {
			//  Stop scrolling:
			return;
		}
		//  Draw the new column a few tiles per step:
		if (mapX > 0 && pixelOffsetX_ < 1 && leftTilesDrawn < 18) {
			tileColumn = -1;
			if (leftTilesDrawn > 3) {
				edgeMapRow = mapY + leftTilesDrawn - 1;
				if (edgeMapRow < 32) {
					// Counts from columnStartRow and wraps at 18; columnStartRow 15 with 5 tiles
					// drawn gives row 2.
					bufferIndex = leftTilesDrawn + columnStartRow;
					if (bufferIndex > 17) {
						bufferIndex -= 18;
					}
					destOffset = bufferIndex * tileHeight * bufferStride + edgeColumn * tileWidth;
					tileRow = (byte) leftTilesDrawn;
					drawTile();
					leftTilesDrawn++;
					edgeMapRow++;
					if (leftTilesDrawn < 18 && edgeMapRow < 32) {
						bufferIndex++;
						if (bufferIndex > 17) {
							bufferIndex -= 18;
						}
						destOffset = bufferIndex * tileHeight * bufferStride + edgeColumn * tileWidth;
						tileRow++;
						drawTile();
						leftTilesDrawn++;
					}
				}
			} else {
				tileRow = 0;
				bufferIndex = columnStartRow;
				if (bufferIndex > 17) {
					bufferIndex -= 18;
				}
				destOffset = bufferIndex * tileHeight * bufferStride + edgeColumn * tileWidth;
				drawTile();
				leftTilesDrawn++;
				bufferIndex++;
				if (bufferIndex > 17) {
					bufferIndex -= 18;
				}
				destOffset = bufferIndex * tileHeight * bufferStride + edgeColumn * tileWidth;
				tileRow++;
				drawTile();
				leftTilesDrawn++;
				bufferIndex++;
				if (bufferIndex > 17) {
					bufferIndex -= 18;
				}
				destOffset = bufferIndex * tileHeight * bufferStride + edgeColumn * tileWidth;
				tileRow++;
				drawTile();
				leftTilesDrawn++;
				bufferIndex++;
				if (bufferIndex > 17) {
					bufferIndex -= 18;
				}
				destOffset = bufferIndex * tileHeight * bufferStride + edgeColumn * tileWidth;
				tileRow++;
				drawTile();
				leftTilesDrawn++;
			}
		}
		--scrollX;
		--pixelOffsetX_;
		// Reaching 0 here means the view had moved right and is back on the boundary, so progress
		// on both incoming columns is dropped.
		if (pixelOffsetX_ == 0) {
			leftTilesDrawn = 0;
			rightTilesDrawn = 0;
		}
		//  An entire tile has passed by:
		if (pixelOffsetX_ < -7) {
			// Tile crossed: the view now starts at the new mapX. edgeColumn and rowStartColumn
			// step back around the 19-column ring, so the column just filled becomes the first
			// one.
			--mapX;
			leftTilesDrawn = 0;
			rightTilesDrawn = 0;
			pixelOffsetX_ = 0;
			--edgeColumn;
			if (edgeColumn < 0) {
				edgeColumn = 18;
			}
			--rowStartColumn;
			if (rowStartColumn < 0) {
				rowStartColumn = 18;
			}
			// If the view is also partway through a tile vertically, the pending top or bottom row
			// lacks a tile for the new first column, so it is drawn at tileColumn 0 in edgeRow.
			if (pixelOffsetY_ != 0) {
				if (pixelOffsetY_ < 0) {
					downTilesDrawn = 0;
					if (mapY > 1) {
						destOffset = edgeRow * bufferStride * tileHeight + rowStartColumn * tileWidth;
						tileColumn = 0;
						tileRow = -1;
						++upTilesDrawn;
						drawTile();
					}
				} else {
					upTilesDrawn = 0;
					if (mapY + 17 < 33) {
						destOffset = edgeRow * bufferStride * tileHeight + rowStartColumn * tileWidth;
						tileColumn = 0;
						tileRow = 17;
						++downTilesDrawn;
						drawTile();
					}
				}
			}
		}
		//  Shift the horizontal seam of the view buffer:
		++wrapX;
		--wrapWidth;
		++mainWidth;
		--mainOffsetX;
		// The first scrollLeft after initView takes mainOffsetX from 1 to 0. The full 152-pixel
		// width is then shown as the wrap part from x -8, and the seam restarts from the far end.
		if (mainOffsetX <= 0) {
			wrapX = -8;
			wrapWidth = 152;
			mainWidth = 0;
			mainOffsetX = tileHeight * 19;
		}
	}

	/**
	 * Mirror of scrollLeft: fills edgeColumn with map column mapX + 18 while the offset is at or
	 * right of the boundary and mapX < 15. On crossing, it draws the pending row's tile (at
	 * position upTilesDrawn or downTilesDrawn, or 18 once that count reaches 18) before mapX
	 * advances, so tileColumn still counts from the old mapX.
	 */
	public void scrollRight() {
		//  Check and see if we've scrolled too far in the positive X direction:
		if (scrollX == 120) {
			//  Stop scrolling:
			return;
		}
		//  Draw the new column a few tiles per step:
		if (mapX < 15 && pixelOffsetX_ > -1 && rightTilesDrawn < 18) {
			tileColumn = 18;
			if (rightTilesDrawn > 3) {
				edgeMapRow = mapY + rightTilesDrawn - 1;
				if (edgeMapRow < 32) {
					bufferIndex = rightTilesDrawn + columnStartRow;
					if (bufferIndex > 17) {
						bufferIndex -= 18;
					}
					destOffset = bufferIndex * tileHeight * bufferStride + edgeColumn * tileWidth;
					tileRow = (byte) rightTilesDrawn;
					drawTile();
					rightTilesDrawn++;
					edgeMapRow++;
					if (rightTilesDrawn < 18 && edgeMapRow < 32) {
						tileRow++;
						bufferIndex++;
						if (bufferIndex > 17) {
							bufferIndex -= 18;
						}
						destOffset = bufferIndex * tileHeight * bufferStride + edgeColumn * tileWidth;
						drawTile();
						rightTilesDrawn++;
					}
				}
			} else {
				tileRow = 0;
				bufferIndex = columnStartRow;
				if (bufferIndex > 17) {
					bufferIndex -= 18;
				}
				destOffset = bufferIndex * tileHeight * bufferStride + edgeColumn * tileWidth;
				drawTile();
				rightTilesDrawn++;
				tileRow++;
				bufferIndex++;
				if (bufferIndex > 17) {
					bufferIndex -= 18;
				}
				destOffset = bufferIndex * tileHeight * bufferStride + edgeColumn * tileWidth;
				drawTile();
				rightTilesDrawn++;
				bufferIndex++;
				if (bufferIndex > 17) {
					bufferIndex -= 18;
				}
				destOffset = bufferIndex * tileHeight * bufferStride + edgeColumn * tileWidth;
				tileRow++;
				drawTile();
				rightTilesDrawn++;
				bufferIndex++;
				if (bufferIndex > 17) {
					bufferIndex -= 18;
				}
				destOffset = bufferIndex * tileHeight * bufferStride + edgeColumn * tileWidth;
				tileRow++;
				drawTile();
				rightTilesDrawn++;
			}
		}
		++scrollX;
		++pixelOffsetX_;
		if (pixelOffsetX_ == 0) {
			leftTilesDrawn = 0;
			rightTilesDrawn = 0;
		}
		//  An entire tile has passed by:
		if (pixelOffsetX_ > 7) {
			if (pixelOffsetY_ != 0) {
				if (pixelOffsetY_ < 0) {
					downTilesDrawn = 0;
					if (mapY > 1) {
						if (upTilesDrawn < 18) {
							bufferIndex = upTilesDrawn + rowStartColumn;
							tileColumn = (byte) upTilesDrawn;
						} else {
							bufferIndex = 18 + rowStartColumn;
							tileColumn = 18;
						}
						if (bufferIndex > 18) {
							bufferIndex -= 19;
						}
						destOffset = edgeRow * bufferStride * tileHeight + bufferIndex * tileWidth;
						tileRow = -1;
						drawTile();
					}
				} else {
					upTilesDrawn = 0;
					if (mapY + 17 < 33) {
						if (downTilesDrawn < 18) {
							bufferIndex = downTilesDrawn + rowStartColumn;
							tileColumn = (byte) downTilesDrawn;
						} else {
							bufferIndex = 18 + rowStartColumn;
							tileColumn = 18;
						}
						if (bufferIndex > 18) {
							bufferIndex -= 19;
						}
						destOffset = edgeRow * bufferStride * tileHeight + bufferIndex * tileWidth;
						tileRow = 17;
						drawTile();
					}
				}
			}
			++mapX;
			leftTilesDrawn = 0;
			rightTilesDrawn = 0;
			pixelOffsetX_ = 0;
			++edgeColumn;
			if (edgeColumn > 18) {
				edgeColumn = 0;
			}
			++rowStartColumn;
			if (rowStartColumn > 18) {
				rowStartColumn = 0;
			}
		}

		//  Shift the horizontal seam of the view buffer:
		--wrapX;
		++wrapWidth;
		--mainWidth;
		++mainOffsetX;
		// At 19 tiles of pixels (152 for 8-pixel tiles) the seam disappears: the main part spans
		// the full width from buffer column 0 and the wrap part is empty.
		if (mainOffsetX >= tileHeight * 19) {
			wrapX = 144;
			wrapWidth = 0;
			mainWidth = 152;
			mainOffsetX = 0;
		}
	}

	/**
	 * Moves the view one pixel up, filling ring row edgeRow with columns 0-17 of map row mapY - 1,
	 * four tiles and then two per step as in scrollLeft. mapY > 1 keeps that row at or below row 1
	 * of mapBuffer_, the first map row.
	 */
	public void scrollUp() {
		//  Check and see if we've scrolled too far in the negative Y direction:
		if (scrollY == 1) {
			//  Stop scrolling:
			return;
		}
		//  Draw the new row a few tiles per step:
		if (mapY > 1 && pixelOffsetY_ < 1 && upTilesDrawn < 18) {
			tileRow = -1;
			if (upTilesDrawn > 3) {
				// Wraps at 19 columns; rowStartColumn 17 with 4 tiles drawn gives column 2.
				bufferIndex = rowStartColumn + upTilesDrawn;
				if (bufferIndex > 18) {
					bufferIndex -= 19;
				}
				destOffset = edgeRow * tileHeight * bufferStride + bufferIndex * tileWidth;
				tileColumn = (byte) upTilesDrawn;
				drawTile();
				upTilesDrawn++;
				if (upTilesDrawn < 18) {
					bufferIndex++;
					if (bufferIndex > 18) {
						bufferIndex -= 19;
					}
					destOffset = edgeRow * tileHeight * bufferStride + bufferIndex * tileWidth;
					tileColumn++;
					drawTile();
					upTilesDrawn++;
				}
			} else {
				tileColumn = 0;
				bufferIndex = rowStartColumn;
				if (bufferIndex > 18) {
					bufferIndex -= 19;
				}
				destOffset = edgeRow * tileHeight * bufferStride + bufferIndex * tileWidth;
				drawTile();
				upTilesDrawn++;
				bufferIndex++;
				if (bufferIndex > 18) {
					bufferIndex -= 19;
				}
				destOffset = edgeRow * tileHeight * bufferStride + bufferIndex * tileWidth;
				tileColumn++;
				drawTile();
				upTilesDrawn++;
				bufferIndex++;
				if (bufferIndex > 18) {
					bufferIndex -= 19;
				}
				destOffset = edgeRow * tileHeight * bufferStride + bufferIndex * tileWidth;
				tileColumn++;
				drawTile();
				upTilesDrawn++;
				bufferIndex++;
				if (bufferIndex > 18) {
					bufferIndex -= 19;
				}
				destOffset = edgeRow * tileHeight * bufferStride + bufferIndex * tileWidth;
				tileColumn++;
				drawTile();
				upTilesDrawn++;
			}
		}
		--scrollY;
		--pixelOffsetY_;
		if (pixelOffsetY_ == 0) {
			upTilesDrawn = 0;
			downTilesDrawn = 0;
		}
		//  An entire tile has passed by:
		if (pixelOffsetY_ < -7) {
			// Tile crossed: edgeRow and columnStartRow step back around the 18-row ring, so the
			// row just filled becomes the first one.
			--mapY;
			upTilesDrawn = 0;
			downTilesDrawn = 0;
			pixelOffsetY_ = 0;
			--edgeRow;
			if (edgeRow < 0) {
				edgeRow = 17;
			}
			--columnStartRow;
			if (columnStartRow < 0) {
				columnStartRow = 17;
			}
			// If the view is also partway through a tile horizontally, the pending column gets its
			// tile for the new first row, drawn at tileRow 0.
			if (pixelOffsetX_ != 0) {
				if (pixelOffsetX_ < 0) {
					rightTilesDrawn = 0;
					if (mapX > 0) {
						destOffset = columnStartRow * bufferStride * tileHeight + edgeColumn * tileWidth;
						tileRow = 0;
						tileColumn = -1;
						++leftTilesDrawn;
						drawTile();
					}
				} else {
					leftTilesDrawn = 0;
					if (mapX + 18 < 32) {
						destOffset = columnStartRow * bufferStride * tileHeight + edgeColumn * tileWidth;
						tileRow = 0;
						tileColumn = 18;
						++rightTilesDrawn;
						drawTile();
					}
				}
			}
		}
		//  Shift the vertical seam of the view buffer:
		++wrapY;
		--wrapHeight;
		++mainHeight;
		mainOffsetY -= bufferStride;
		// The whole buffer is then shown as the wrap part from y -8. mainOffsetY jumps to 144
		// pixel rows, so the next step shows buffer row 143 at the top.
		if (mainOffsetY <= 0) {
			wrapY = -8;
			wrapHeight = 144;
			mainHeight = 0;
			mainOffsetY = bufferStride * tileHeight * 18;
		}
	}

	/**
	 * Mirror of scrollUp: fills edgeRow with map row mapY + 17 while the offset is at or below the
	 * boundary and mapY < 19. The first step draws four tiles and adds 4 to downTilesDrawn at
	 * once. On crossing, it draws the pending column's tile before mapY advances.
	 */
	public void scrollDown() {
		//  Check and see if we've scrolled too far in the positive Y direction:
		if (scrollY == 136) {
			//  Stop scrolling:
			return;
		}
		//  Draw the new row a few tiles per step:
		if (mapY < 19 && pixelOffsetY_ > -1 && downTilesDrawn < 18) {
			tileRow = 17;
			if (downTilesDrawn > 3) {
				bufferIndex = downTilesDrawn + rowStartColumn;
				if (bufferIndex > 18) {
					bufferIndex -= 19;
				}
				destOffset = edgeRow * tileHeight * bufferStride + bufferIndex * tileWidth;
				tileColumn = (byte) downTilesDrawn;
				drawTile();
				downTilesDrawn++;
				if (downTilesDrawn < 18) {
					tileColumn++;
					bufferIndex++;
					if (bufferIndex > 18) {
						bufferIndex -= 19;
					}
					destOffset = edgeRow * tileHeight * bufferStride + bufferIndex * tileWidth;
					drawTile();
					downTilesDrawn++;
				}
			} else {
				bufferIndex = rowStartColumn;
				if (bufferIndex > 18) {
					bufferIndex -= 19;
				}
				tileColumn = 0;
				destOffset = edgeRow * tileHeight * bufferStride + bufferIndex * tileWidth;
				drawTile();
				tileColumn++;
				bufferIndex++;
				if (bufferIndex > 18) {
					bufferIndex -= 19;
				}
				destOffset = edgeRow * tileHeight * bufferStride + bufferIndex * tileWidth;
				drawTile();
				bufferIndex++;
				if (bufferIndex > 18) {
					bufferIndex -= 19;
				}
				destOffset = edgeRow * tileHeight * bufferStride + bufferIndex * tileWidth;
				tileColumn++;
				drawTile();
				bufferIndex++;
				if (bufferIndex > 18) {
					bufferIndex -= 19;
				}
				destOffset = edgeRow * tileHeight * bufferStride + bufferIndex * tileWidth;
				tileColumn++;
				drawTile();
				downTilesDrawn += 4;
			}
		}
		++scrollY;
		++pixelOffsetY_;
		if (pixelOffsetY_ == 0) {
			upTilesDrawn = 0;
			downTilesDrawn = 0;
		}
		//  An entire tile has passed by:
		if (pixelOffsetY_ > 7) {
			if (pixelOffsetX_ != 0) {
				if (pixelOffsetX_ < 0) {
					rightTilesDrawn = 0;
					if (mapX > 0) {
						if (leftTilesDrawn < 17) {
							bufferIndex = leftTilesDrawn + columnStartRow;
							tileRow = (byte) leftTilesDrawn;
						} else {
							bufferIndex = 17 + columnStartRow;
							tileRow = 17;
						}
						if (bufferIndex > 17) {
							bufferIndex -= 18;
						}
						destOffset = bufferIndex * bufferStride * tileHeight + edgeColumn * tileWidth;
						tileColumn = -1;
						drawTile();
					}
				} else {
					leftTilesDrawn = 0;
					if (mapX + 18 < 32) {
						if (rightTilesDrawn < 17) {
							bufferIndex = rightTilesDrawn + columnStartRow;
							tileRow = (byte) rightTilesDrawn;
						} else {
							bufferIndex = 17 + columnStartRow;
							tileRow = 17;
						}
						if (bufferIndex > 17) {
							bufferIndex -= 18;
						}
						destOffset = bufferIndex * bufferStride * tileHeight + edgeColumn * tileWidth;
						tileColumn = 18;
						drawTile();
					}
				}
			}
			++mapY;
			upTilesDrawn = 0;
			downTilesDrawn = 0;
			pixelOffsetY_ = 0;
			++edgeRow;
			if (edgeRow > 17) {
				edgeRow = 0;
			}
			++columnStartRow;
			if (columnStartRow > 17) {
				columnStartRow = 0;
			}
		}
		//  Shift the vertical seam of the view buffer:
		--wrapY;
		++wrapHeight;
		--mainHeight;
		mainOffsetY += bufferStride;
		// After initView mainOffsetY is one row (152); 143 more scrollDown steps reach 144 rows
		// (21888) and the seam vanishes.
		if (mainOffsetY >= bufferStride * tileHeight * 18) {
			wrapY = 136;
			wrapHeight = 0;
			mainHeight = 144;
			mainOffsetY = 0;
		}
	}

	/**
	 * Copies the top-left 128×128 pixels of tileBuffer_ to (0, yDest) in stored order, without
	 * splitting at the seams.
	 */
	public void drawBackground(int yDest) {
		GameCanvas.directGraphics.drawPixels(tileBuffer_, false, 0, bufferStride, 0, yDest, 128,
				128, 0, DirectGraphics.TYPE_USHORT_444_RGB);
	}

	public void drawTiles() {
		//  The view buffer wraps around, so it is drawn in up to four parts:
		if (wrapHeight > 0) {
			if (wrapWidth > 0) {
				GameCanvas.directGraphics.drawPixels(tileBuffer_, false, wrapOffsetY + wrapOffsetX, bufferStride,
						wrapX, wrapY, wrapWidth, wrapHeight,
						0, DirectGraphics.TYPE_USHORT_444_RGB);
			}
			if (mainWidth > 0) {
				GameCanvas.directGraphics.drawPixels(tileBuffer_, false, wrapOffsetY + mainOffsetX, bufferStride,
						mainX, wrapY, mainWidth, wrapHeight, 0,
						DirectGraphics.TYPE_USHORT_444_RGB);
			}
		}
		if (mainHeight > 0) {
			if (wrapWidth > 0) {
				GameCanvas.directGraphics.drawPixels(tileBuffer_, false, mainOffsetY + wrapOffsetX, bufferStride,
						wrapX, mainY, wrapWidth, mainHeight,
						0, DirectGraphics.TYPE_USHORT_444_RGB);
			}
			if (mainWidth > 0) {
				GameCanvas.directGraphics.drawPixels(tileBuffer_, false, mainOffsetY + mainOffsetX, bufferStride,
						mainX, mainY, mainWidth, mainHeight,
						0, DirectGraphics.TYPE_USHORT_444_RGB);
			}
		}
	}
}
