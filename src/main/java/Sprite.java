/*
 * Loads a sprite from a ".sp2" resource and draws its frames through DirectGraphics as 4444 ARGB
 * pixels. The constructor reads a header, per-frame size and offset tables, frame start positions,
 * a palette and packed palette indices, and expands them into one shared pixel array. draw then
 * blits the current frame from its start position at (x, y) plus that frame's offsets, mirrored
 * within totalWidth when flip is nonzero. A read error is swallowed, leaving the arrays as far as
 * they were built.
 */
import com.nokia.mid.ui.DirectGraphics;

import java.io.InputStream;

public class Sprite {

    private short pixels[] = null;
    /**
     * Start index of each frame inside pixels, used with the frame width as the scan length.
     */
    private short positions[] = null;
    public byte widths[] = null;
    public byte heights[] = null;
    public byte offsetsX[] = null;
    public byte offsetsY[] = null;
    public int frame;
    public int frameCount;
    public short x = 0;
    public short y = 0;
    public short maxWidth;
    public short maxHeight;
    public short totalWidth;
    public int visible = 1;
    public int flip = 0;
    public boolean transparent = true;

    private static byte wordBuf[] = new byte[2];
    private static byte byteBuf[] = new byte[1];

    public Sprite(String name) {
        maxWidth = 0;
        maxHeight = 0;
        totalWidth = 0;
        InputStream stream = null;
        try {
            stream = this.getClass().getResourceAsStream(name + ".sp2"); //$NON-NLS-1$

            // Each header byte is read into byteBuf and then fetched by readByte, so every read
            // must come before its readByte call.
            stream.read(byteBuf);
            byte packing = readByte();

            stream.read(byteBuf);
            byte colorCount = readByte();

            stream.read(byteBuf);
            transparent = readByte() == 1;

            stream.read(byteBuf);
            // Taken as unsigned, so up to 255 frames.
            frameCount = toUnsigned(readByte());

            widths = new byte[frameCount];
            heights = new byte[frameCount];
            offsetsX = new byte[frameCount];
            offsetsY = new byte[frameCount];
            positions = new short[frameCount];

            stream.read(widths);
            stream.read(heights);
            stream.read(offsetsX);
            stream.read(offsetsY);

            for (int i = 0; i < frameCount; i++) {
                stream.read(wordBuf);
                positions[i] = readShort();

                // Tracks the largest width, the largest height and the furthest right edge (width
                // plus x offset) over all frames.
                if (widths[i] > maxWidth) {
                    maxWidth = widths[i];
                }

                if (heights[i] > maxHeight) {
                    maxHeight = heights[i];
                }

                if (widths[i] + offsetsX[i] > totalWidth) {
                    totalWidth = (short) (widths[i] + offsetsX[i]);
                }
            }

            // The right-edge extent, reduced by 5, is the span draw mirrors frames within.
            totalWidth -= 5;

            short palette[] = new short[colorCount];
            for (int i = 0; i < colorCount; i++) {
                stream.read(wordBuf);
                palette[i] = readShort();
            }

            stream.read(wordBuf);
            // Pixel count after unpacking.
            int destinationSize = readUnsignedShort();
            pixels = new short[destinationSize];

            stream.read(wordBuf);
            int compressedSize = readUnsignedShort();

            byte packedData[] = new byte[compressedSize];
            stream.read(packedData);

            // the first byte selects how many pixels are packed into each byte
            if (packing == 2) {
                // Packing 2 holds eight 1-bit indices per byte, most significant bit first. The
                // bound check drops padding in the last byte: 20 pixels use 3 bytes, and the last
                // 4 bits are ignored.
                for (int i = 0; i < compressedSize; i++) {
                    int data = toUnsigned(packedData[i]);
                    for (int j = 0; j < 8; j++) {
                        if ((i << 3) + j < destinationSize) {
                            pixels[(i << 3) + j] = palette[((data >> 7 - j) & 0x01)];
                        }
                    }
                }
            }

            // Packing 4 holds four 2-bit indices per byte. Other packing values leave pixels all
            // zero.
            if (packing == 4) {
                for (int i = 0; i < compressedSize; i++) {
                    int data = toUnsigned(packedData[i]);
                    for (int j = 0; j < 4; j++) {
                        if ((i << 2) + j < destinationSize) {
                            pixels[(i << 2) + j] = palette[((data >> 6 - 2 * j) & 0x03)];
                        }
                    }
                }
            }

            // Two 4-bit indices per byte, high nibble first: byte 0xA3 yields palette[10] then
            // palette[3].
            if (packing == 16) {
                for (int i = 0; i < compressedSize; i++) {
                    int data = toUnsigned(packedData[i]);
                    for (int j = 0; j < 2; j++) {
                        if ((i << 1) + j < destinationSize) {
                            pixels[(i << 1) + j] = palette[((data >> 4 - 4 * j) & 0x0F)];
                        }
                    }
                }
            }

            palette = null;
            packedData = null;
            stream.close();
            stream = null;
        } catch (Exception e) {
        }

        frame = 0;
        visible = 1;
        System.gc();

    }

    public void setOffset(int x, int y) {
        this.x = (short) x;
        this.y = (short) y;
    }

    public void draw() {
        if (visible != 0) {
            if (flip == 0) {
                // The scan length equals the frame width.
                GameCanvas.directGraphics.drawPixels(pixels, transparent, positions[frame], widths[frame], x
                        + offsetsX[frame], y + offsetsY[frame], widths[frame], heights[frame], 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
            } else {
                // The mirrored frame is placed from the right of totalWidth: with totalWidth 20,
                // offsetsX 2 and width 10 it starts at x + 8. flip is passed to drawPixels as its
                // manipulation.
                GameCanvas.directGraphics.drawPixels(pixels, transparent, positions[frame], widths[frame], x
                        + totalWidth - offsetsX[frame] - widths[frame], y + offsetsY[frame], widths[frame],
                        heights[frame], flip, DirectGraphics.TYPE_USHORT_4444_ARGB);
            }
        }
    }

    private byte readByte() {
        return byteBuf[0];
    }

    /**
     * Combines wordBuf as a little-endian signed 16-bit value. The low byte is made unsigned and
     * the high byte keeps its sign, so bytes 0xFF, 0x01 give 511.
     */
    private short readShort() {
        short low;
        short high;

        if (wordBuf[0] < 0) {
            low = (short) ((wordBuf[0] & 0x7F) + 128);
        } else {
            low = wordBuf[0];
        }

        high = (short) (wordBuf[1] << 8);

        return (short) (low | high);
    }

    /**
     * Same little-endian layout with both bytes unsigned, giving 0 to 65535.
     */
    private int readUnsignedShort() {
        int low;
        int high;

        if (wordBuf[0] < 0) {
            low = (wordBuf[0] & 0x7F) + 128;
        } else {
            low = wordBuf[0];
        }

        if (wordBuf[1] < 0) {
            high = (wordBuf[1] & 0xFF) << 8;
        } else {
            high = wordBuf[1] << 8;
        }

        return (low | high);
    }

    /**
     * Maps a byte to 0..255, so -1 becomes 255.
     */
    private int toUnsigned(byte b) {
        if (b < 0) {
            return b + 256;
        } else {
            return b;
        }
    }
}
