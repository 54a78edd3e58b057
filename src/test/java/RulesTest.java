/*
 * Checks rules that the play jobs depend on by driving the game classes directly. It tests
 * LevelScene.tileAt on a hand-filled mask array, Sprite decoding through a Recorder that keeps the
 * last drawPixels call, and TileMap orientation through its private map buffer. It also tests
 * string loading from a locale table and the score tally. The sprite and locale tests write
 * resource files into the test class folder, which the class path searches first, so the game
 * loads them instead of its own. The locale and score tests park the running game's loop before
 * setting its fields by hand.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Test;

import com.nokia.mid.ui.DirectGraphics;

/** Rules the play jobs rest on: collision lookup, sprite decoding, tile orientation, score. */
public class RulesTest {

    @Test
    public void tileAtReadsNibblesAndTreatsTheOutsideAsWallOrAir() {
        LevelScene board = new LevelScene();
        // Each mask byte holds two tiles, high nibble first, and x is shifted by 8: x -8 to -1
        // reads the high nibble of byte 0, and x 0 to 7 reads the low one. Sixteen bytes make a
        // row of 8-pixel-tall cells, so y 255 is row 31.
        board.masks[0] = 0x12;
        board.masks[15] = 0x03;
        board.masks[31 * 16] = 0x40;
        assertEquals(1, board.tileAt(-8, 0));
        assertEquals(1, board.tileAt(-1, 7));
        assertEquals(2, board.tileAt(0, 0));
        // Worked case: x 247 gives (247 + 8) / 8 = 31, an odd column, so it reads the low nibble
        // of byte 15, which is 3.
        assertEquals(3, board.tileAt(247, 0));
        assertEquals(4, board.tileAt(-8, 255));
        // One step past the columns, at x -9 or x 248, tileAt gives 2.
        assertEquals(2, board.tileAt(-9, 0));
        assertEquals(2, board.tileAt(248, 0));
        // Above or below the 32 rows, tileAt gives 0.
        assertEquals(0, board.tileAt(0, -1));
        assertEquals(0, board.tileAt(0, 256));
    }

    /** Records the last drawPixels call. */
    static class Recorder implements DirectGraphics {
        /**
         * These fields are copied from the last drawPixels call; pixels stays null until a draw
         * happens, and draw() polls on that.
         */
        short[] pixels;
        int offset, x, width, manipulation;

        public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x,
                int y, int width, int height, int manipulation, int format) {
            this.pixels = pixels;
            this.offset = offset;
            this.x = x;
            this.width = width;
            this.manipulation = manipulation;
        }

        public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argbColor) {
        }

        public void fillPolygon(int[] xs, int xOffset, int[] ys, int yOffset, int n, int argbColor) {
        }

        public void setARGBColor(int argbColor) {
        }
    }

    /** Writes a one-row sprite resource and draws its frame 0 at x 0. */
    static Recorder draw(String name, int pack, int colours, int[] widths, int[] offsetsX, int pixelCount,
            int[] data, int flip) throws Exception {
        int frames = widths.length;
        // Layout in single bytes: four header bytes (pack, colours, 1, frame count), then six
        // bytes per frame whose first three runs are widths, 1s and x offsets, with the rest left
        // zero. Two bytes follow per palette colour, then pixel count and data length as
        // low-byte-first 16-bit values, then the packed data.
        byte[] file = new byte[4 + 4 * frames + 2 * frames + 2 * colours + 4 + data.length];
        int p = 0;
        file[p++] = (byte) pack;
        file[p++] = (byte) colours;
        file[p++] = 1;
        file[p++] = (byte) frames;
        for (int i = 0; i < frames; i++) {
            file[p + i] = (byte) widths[i];
            file[p + frames + i] = 1;
            file[p + 2 * frames + i] = (byte) offsetsX[i];
        }
        p += 4 * frames + 2 * frames;
        // Palette entry c is the bytes c, 0xF0, which read low byte first form 0xF000 | c, the
        // value assertPixels expects for palette index c.
        for (int c = 0; c < colours; c++, p += 2) {
            file[p] = (byte) c;
            file[p + 1] = (byte) 0xF0;
        }
        file[p++] = (byte) pixelCount;
        file[p++] = 0;
        file[p++] = (byte) data.length;
        file[p++] = 0;
        for (int d : data) {
            file[p++] = (byte) d;
        }
        FileOutputStream out = new FileOutputStream(new File(classFolder(), name + ".sp2"));
        out.write(file);
        out.close();
        Sprite sprite = new Sprite("/" + name);
        sprite.flip = flip;
        Recorder recorder = new Recorder();
        // directGraphics is static, so it is set again before each try; up to five draws are made,
        // stopping once one reaches drawPixels.
        for (int i = 0; i < 5 && recorder.pixels == null; i++) {
            GameCanvas.directGraphics = recorder;
            sprite.draw();
        }
        return recorder;
    }

    private static void assertPixels(Recorder recorder, int... colours) {
        for (int i = 0; i < colours.length; i++) {
            // Indexing starts at the recorded offset, so only the frame's own span of the pixel
            // array is checked.
            assertEquals("pixel " + i, (short) (0xF000 | colours[i]), recorder.pixels[recorder.offset + i]);
        }
    }

    @Test
    public void spritesUnpackOneTwoAndFourBitPixelsHighBitsFirst() throws Exception {
        // With pack and colours 2, 0xB0 is 1011 0000, giving 1, 0, 1, 1, 0. With 4, 0xE4 is 11 10
        // 01 00, giving 3, 2, 1, 0. With 16, 0x3A gives 3, then 10.
        assertPixels(draw("bits1", 2, 2, new int[] { 8 }, new int[] { 0 }, 5, new int[] { 0xB0 }, 0),
                1, 0, 1, 1, 0);
        assertPixels(draw("bits2", 4, 4, new int[] { 4 }, new int[] { 0 }, 4, new int[] { 0xE4 }, 0),
                3, 2, 1, 0);
        assertPixels(draw("bits4", 16, 16, new int[] { 2 }, new int[] { 0 }, 2, new int[] { 0x3A }, 0),
                3, 10);
    }

    @Test
    public void aMirroredFrameIsPlacedFromTheRightOfTotalWidth() throws Exception {
        // There are two frames, of widths 10 and 35 at x offsets 4 and 0; pixelCount 45 covers
        // both, and six zero bytes hold the pixels. Unflipped, frame 0 sits at its offset, 4.
        Recorder plain = draw("wide", 2, 2, new int[] { 10, 35 }, new int[] { 4, 0 }, 45, new int[6], 0);
        assertEquals(4, plain.x);
        // The same file is rewritten and loaded anew with flip 8192, the FLIP_HORIZONTAL value:
        // frame 0 moves to x 16, and the flip reaches drawPixels as its manipulation.
        Recorder mirrored = draw("wide", 2, 2, new int[] { 10, 35 }, new int[] { 4, 0 }, 45, new int[6], 8192);
        assertEquals(16, mirrored.x);
        assertEquals(8192, mirrored.manipulation);
    }

    @Test
    public void mapCellsTurnAndFlipTheirTile() throws Exception {
        TileMap map = new TileMap();
        map.loadMapTiles(1);
        // The cells are private, so reflection reaches them; cell 0 holds the tile number and cell
        // 1 the orientation shifted left by one.
        Field field = TileMap.class.getDeclaredField("mapBuffer_");
        field.setAccessible(true);
        byte[] cells = (byte[]) field.get(map);
        // Tile 4, the platform: its top row is colour 0xCA4, the next 0x777, the rest 0x112.
        int[][] edge = { { 0, 0 }, { 2, 7 * 152 }, { 4, 7 }, { 7, 0 } };
        int[][] next = { { 0, 152 }, { 2, 6 * 152 }, { 4, 6 }, { 7, 1 } };
        for (int i = 0; i < edge.length; i++) {
            cells[0] = 4;
            cells[1] = (byte) (edge[i][0] << 1);
            // The position fields are reset before each draw, so every orientation writes the tile
            // at the buffer's start.
            map.tileRow = 0;
            map.tileColumn = 0;
            map.mapX = 0;
            map.mapY = 0;
            map.destOffset = 0;
            map.drawTile();
            assertEquals("orientation " + edge[i][0], 0xCA4, map.tileBuffer_[edge[i][1]]);
            assertEquals("orientation " + edge[i][0], 0x777, map.tileBuffer_[next[i][1]]);
            // A pixel away from the edges keeps the body colour in every orientation.
            assertEquals(0x112, map.tileBuffer_[3 * 152 + 3]);
        }
        cells[0] = 2;
        cells[1] = 0;
        map.drawTile();
        assertTrue(map.tileBuffer_[0] != 15);
    }

    /** The folder of the test classes, which the class path searches before the game's. */
    static File classFolder() throws Exception {
        return new File(RulesTest.class.getResource("/RulesTest.class").toURI()).getParentFile();
    }

    @Test
    public void stringsComeFromTheFirstLocaleThatBeginsTheDevicesElseTheLast() throws Exception {
        GameCanvas game = Running.game();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        String[] locales = { "de", "en" };
        String[] words = { "Hallo", "Hello" };
        // Header size: a 4-byte count, then per locale a two-letter writeUTF (2 length bytes plus
        // 2) and a 4-byte offset, so the first block starts at 4 + 8 * 2 = 20.
        int offset = 4 + (4 + 2 + 2) * 2;
        out.writeInt(2);
        for (int i = 0; i < 2; i++) {
            out.writeUTF(locales[i]);
            // Each block is three ints plus a five-letter writeUTF, 4 + 4 + 4 + 2 + 5 = 19 bytes,
            // so the second block starts at 39.
            out.writeInt(offset + i * (4 + 4 + 4 + 2 + 5));
        }
        for (int i = 0; i < 2; i++) {
            out.writeInt(1);
            out.writeInt(80);
            out.writeInt(80);
            out.writeUTF(words[i]);
        }
        File file = new File(classFolder(), "sr.ini");
        FileOutputStream stream = new FileOutputStream(file);
        stream.write(bytes.toByteArray());
        stream.close();
        // The device locale is saved so the finally block can restore or clear it; sr.ini is
        // deleted there too, so later loads find the game's own strings.
        String locale = System.getProperty("microedition.locale");
        Method load = GameCanvas.class.getDeclaredMethod("loadStrings");
        load.setAccessible(true);
        Running.park(); // no screen that draws strings while they load
        try {
            String[] devices = { "de-DE", "en-GB", "fr-FR" };
            // de-DE begins with de and en-GB with en; fr-FR matches neither, so the last locale,
            // en, is used.
            String[] expected = { "Hallo", "Hello", "Hello" };
            for (int i = 0; i < devices.length; i++) {
                System.setProperty("microedition.locale", devices[i]);
                load.invoke(game);
                assertEquals(devices[i], expected[i], GameCanvas.texts[80]);
            }
        } finally {
            file.delete();
            if (locale == null) {
                System.clearProperty("microedition.locale");
            } else {
                System.setProperty("microedition.locale", locale);
            }
        }
    }

    @Test
    public void theScoreAddsStrikesLeftSwitchesAlarmsPrizesAndTheClearedLevel() {
        GameCanvas game = Running.level1();
        Running.park();
        // Worked tally: 2 strikes add 8 * 50 for strikes left, 1 switch adds 100, 1 alarm 500, 2
        // prizes 200 and the cleared level 1000, so 100 becomes 2300.
        game.score = 100;
        GameCanvas.strikes = 2;
        GameCanvas.switchCount = 1;
        GameCanvas.alarmCount = 1;
        GameCanvas.prizeCount = 2;
        game.gameOver = false;
        GameCanvas.phaseTimer = 0;
        // The score state is entered by hand, and the loop gets 300 ms to tally.
        GameCanvas.state = GameCanvas.STATE_SCORE;
        Running.pause(300);
        assertEquals(100 + 8 * 50 + 100 + 500 + 200 + 1000, game.score);
        // The tally also rewrites menu row 5 as text 26 followed by the score.
        assertEquals(GameCanvas.texts[26] + game.score, game.menu.items[5]);
        Running.park();
        game.score = 0;
        // In the second case all 10 strikes are used and the game is over, so the strike and level
        // terms drop out. The switch, alarm and prize counts stay from above, giving 0 + 100 + 500
        // + 200 = 800.
        GameCanvas.strikes = 10;
        game.gameOver = true;
        GameCanvas.phaseTimer = 0;
        GameCanvas.state = GameCanvas.STATE_SCORE;
        Running.pause(300);
        assertEquals(100 + 500 + 200, game.score);
    }
}
