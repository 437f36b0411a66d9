/*
 * Builds a binary DGM drawing-command stream in memory and writes it to a file. Each public add or
 * set method checks its arguments, calls ensureCapacity with the exact number of bytes it will
 * append, and then writes a 16-bit opcode word and big-endian operands through the protected add
 * helpers. All of these methods advance the shared write position used. The constructors and clear
 * all start the stream with the same six-byte header from addHeader. store copies only the first
 * used bytes to disk.
 */
package fsl.util;

import java.awt.Color;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

/**
 * Opcode and parameter constants such as NULL_OP and FONT_WIND_BARB come from the implemented
 * DGMConstants interface.
 */
public class DGMArray implements DGMConstants {
    /**
     * Lookup table that createDateBasedFileName uses to turn the month abbreviation from
     * Date.toString into a month number; index n stands for month n + 1.
     */
    protected static final String[] MONTHS = { "Jan", "Feb", "Mar", "Apr",
            "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec" };

    /**
     * Output buffer. Only bytes 0 to used - 1 hold the stream, and ensureCapacity may swap this
     * for a larger copy.
     */
    protected byte[] data;
    /**
     * Next write offset into data and the number of bytes store writes. Every helper that writes
     * bytes moves it forward.
     */
    protected int used = 0;

    /** Creates a file name based on the current date and time. */
    public static String createDateBasedFileName() {
        // Date.toString gives the fixed layout "EEE MMM dd HH:mm:ss zzz yyyy", so the fields below
        // are cut out by position and by the spaces around them.
        String date = new Date().toString();
        int[] indexes = new int[3];
        // The search starts at offset 4, the first letter of the month, so the space it finds ends
        // the month and the day starts at offset 8.
        indexes[0] = date.indexOf(" ", 4) + 1;
        indexes[1] = date.indexOf(" ", indexes[0]) + 1;
        // The year is the last space-separated field, after the time zone name, so it is found
        // from the end.
        indexes[2] = date.lastIndexOf(" ") + 1;
        String year = date.substring(indexes[2], date.length());
        String month = date.substring(4, 7);
        String day = date.substring(indexes[0], indexes[1] - 1);
        // The time starts right after the day, so hour and minute sit at fixed offsets 0-2 and 3-5
        // from indexes[1], skipping the colon.
        String hour = date.substring(indexes[1], indexes[1] + 2);
        String minute = date.substring(indexes[1] + 3, indexes[1] + 5);

        String number = null;
        // Turns the three-letter month into a two-digit number. For example, "Mar" matches index
        // 2, which gives "3" and then "03" after padding.
        for (int n = 0; n < 12; n++) {
            if (MONTHS[n].equals(month)) {
                number = Integer.toString(n + 1);
                if (number.length() == 1) {
                    number = "0" + number;
                }
                break;
            }
        }

        // The result has the form yyyyMMdd_HHmm. Day, hour and minute are already two digits
        // because Date.toString zero-pads them.
        return year + number + day + "_" + hour + minute;
    }

    /**
     * Starts with a 4000-byte buffer that grows as needed, then writes the header so used begins
     * at 6.
     */
    public DGMArray() {
        data = new byte[4000];
        addHeader();
    }

    /**
     * size is only the starting buffer length. The header is written at once, so a size below 6
     * makes ensureCapacity grow the buffer right away.
     */
    public DGMArray(int size) {
        data = new byte[size];
        addHeader();
    }

    /** Clears the array so that it is ready to receive a new set of data. */
    public void clear() {
        // Rewinds the write position instead of allocating. Old bytes past the new header stay in
        // the buffer but are overwritten or ignored, because only used bytes are stored.
        used = 0;
        addHeader();
    }

    /**
     * Stores the dgm information in this object to a file.
     * 
     * @param path
     *            The absolute or relative path for the file.
     * @param name
     *            The file name that the dgm data will be stored under.
     */
    public void store(String path, String name) throws IOException {
        File outputFile = new File(path, name);
        FileOutputStream outputStream = new FileOutputStream(outputFile);
        // Writes only the filled part of the buffer, so spare capacity never reaches the file.
        outputStream.write(data, 0, used);
        outputStream.flush();
        outputStream.close();
    }

    public void addNull() {
        ensureCapacity(2);
        addUnsignedShort(NULL_OP);
    }

    public void addLinkedVectors(short arraySize, short[] xs, short[] ys) {
        // Reserves 4 bytes for opcode and count plus 4 bytes per point (two shorts). xs and ys
        // must each hold at least arraySize entries.
        ensureCapacity(4 + arraySize * 4);
        addUnsignedShort(DRAW_LINKED_VECTORS);
        // The count word holds the number of points minus one, so 5 points are sent as 4.
        addUnsignedShort((short) (arraySize - 1));
        for (int n = 0; n < arraySize; n++) {
            addSignedShort(xs[n]);
            addSignedShort(ys[n]);
        }
    }

    public void addUnlinkedVectors(short arraySize, short[] xs, short[] ys) {
        // Unlike the linked form, each unit of arraySize stands for a segment with two endpoints.
        // So the loop writes arraySize * 2 points of 4 bytes, which is 8 bytes per unit, and xs
        // and ys need 2 * arraySize entries each.
        ensureCapacity(4 + arraySize * 8);
        addUnsignedShort(DRAW_UNLINKED_VECTORS);
        // This count is the segment count itself, with no minus-one adjustment.
        addUnsignedShort((short) (arraySize));
        for (int n = 0; n < arraySize * 2; n++) {
            addSignedShort(xs[n]);
            addSignedShort(ys[n]);
        }
    }

    public void addText(short x, short y, String string) {
        // Layout: opcode, length, x, y (8 bytes), then one byte per character, padded to an even
        // length. "abc" takes 8 + 3 + 1 = 12 bytes.
        ensureCapacity(8 + string.length() + string.length() % 2);
        addUnsignedShort(DRAW_TEXT);
        addUnsignedShort((short) string.length());
        addSignedShort(x);
        addSignedShort(y);
        for (int i = 0; i < string.length(); i++) {
            // The byte cast keeps only the low 8 bits of each char, so characters above 255 do not
            // survive; addUnicodeText handles encoded text.
            data[used + i] = (byte) string.charAt(i);
        }
        // if the string length is not divisable by two, pad an extra zero.
        if (string.length() % 2 == 1) {
            data[used + string.length()] = 0;
        }
        // Adds the padding byte to used so the next opcode starts on an even offset.
        used += string.length() + string.length() % 2;
    }

    public void addIcon(short x, short y, String iconCode) {
        // Same layout and padding rule as addText, but under the DRAW_ICON_EX opcode with the icon
        // code as the payload.
        ensureCapacity(8 + iconCode.length() + iconCode.length() % 2);
        addUnsignedShort(DRAW_ICON_EX);
        addUnsignedShort((short) iconCode.length());
        addSignedShort(x);
        addSignedShort(y);
        for (int i = 0; i < iconCode.length(); i++) {
            data[used + i] = (byte) iconCode.charAt(i);
        }
        // if the string length is not divisable by two, pad an extra zero.
        if (iconCode.length() % 2 == 1) {
            data[used + iconCode.length()] = 0;
        }
        used += iconCode.length() + iconCode.length() % 2;
    }

    public void addUnicodeText(short x, short y, String text, String characterSet) {
        byte bytes[] = null;
        try {
            // getBytes throws for an unknown charset name. Here that is logged, and nothing is
            // appended, so the stream stays valid.
            bytes = text.getBytes(characterSet);
        } catch (Exception e) {
            Logger.logBug("Could not decode string \"" + text
                    + "\" into bytes " + "using the \"" + characterSet
                    + "\" character set.", e);
            return;
        }

        // The space reserved comes from the encoded byte count, not the character count, since
        // multi-byte encodings make these differ.
        ensureCapacity(8 + bytes.length);
        addUnsignedShort(DRAW_TEXT);
        addUnsignedShort((short) text.length());
        addSignedShort(x);
        addSignedShort(y);
        for (int n = 0; n < bytes.length; n++) {
            data[used + n] = bytes[n];
        }
        used += bytes.length;
    }

    public void setDisplayClass(short classCode) {
        ensureCapacity(4);
        addUnsignedShort(SET_DISPLAY_CLASS);
        addUnsignedShort(classCode);
    }

    public void setColor(short colorCode) {
        ensureCapacity(4);
        addUnsignedShort(SET_DRAWING_COLOR);
        addUnsignedShort(colorCode);
    }

    public void setLineTexture(short texture, short patternLength)
            throws IllegalArgumentException {
        // The texture pattern length must fit in 0 to 16 before it is written as its own word
        // after the texture word.
        if (patternLength < 0 || patternLength > 16) {
            throw new IllegalArgumentException("Pattern length "
                    + "value out of range.");
        }
        ensureCapacity(6);
        addUnsignedShort(SET_LINE_TEXTURE);
        addUnsignedShort(texture);
        addUnsignedShort(patternLength);
    }

    public void setCharacterStyle(short styleCode)
            throws IllegalArgumentException {
        if (styleCode != CHARACTER_STYLE_NORMAL_ADDITIVE
                && styleCode != CHARACTER_STYLE_BLOCKED
                && styleCode != CHARACTER_STYLE_REVERSE_BLOCKED) {
            throw new IllegalArgumentException("Illegal character style.");
        }
        ensureCapacity(2);
        // Style commands carry their parameter inside the opcode word: the style code is added to
        // SET_CHARACTER_STYLE and sent as a single 2-byte word with no operand.
        addUnsignedShort((short) (SET_CHARACTER_STYLE + styleCode));
    }

    public void setTextAlignment(short horizontalCode, short verticalCode)
            throws IllegalArgumentException {
        if (horizontalCode != TEXT_ALIGNMENT_HORIZONTAL_LEFT
                && horizontalCode != TEXT_ALIGNMENT_HORIZONTAL_MIDDLE
                && horizontalCode != TEXT_ALIGNMENT_HORIZONTAL_RIGHT) {
            throw new IllegalArgumentException(
                    "Illegal horizontal text alignment.");
        }
        if (verticalCode != TEXT_ALIGNMENT_VERTICAL_TOP
                && verticalCode != TEXT_ALIGNMENT_VERTICAL_MIDDLE
                && verticalCode != TEXT_ALIGNMENT_VERTICAL_BOTTOM) {
            throw new IllegalArgumentException("Illegal vertical text alignment.");
        }
        ensureCapacity(2);
        // Both alignment codes are added to the opcode, so one word carries the horizontal and
        // vertical choice.
        addUnsignedShort((short) (SET_TEXT_ALIGNMENT + horizontalCode + verticalCode));
    }

    public void setTextOrientation(short updateCode, short individualCode)
            throws IllegalArgumentException {
        if (updateCode != TEXT_ORIENTATION_UPDATE_0
                && updateCode != TEXT_ORIENTATION_UPDATE_90
                && updateCode != TEXT_ORIENTATION_UPDATE_180
                && updateCode != TEXT_ORIENTATION_UPDATE_270) {
            throw new IllegalArgumentException(
                    "Illegal update text orientation.");
        }
        if (individualCode != TEXT_ORIENTATION_INDIVIDUAL_0
                && individualCode != TEXT_ORIENTATION_INDIVIDUAL_90
                && individualCode != TEXT_ORIENTATION_INDIVIDUAL_180
                && individualCode != TEXT_ORIENTATION_INDIVIDUAL_270) {
            throw new IllegalArgumentException(
                    "Illegal individual text orientation.");
        }
        ensureCapacity(2);
        // Packs the update and individual orientations into the opcode word by addition, like
        // setTextAlignment.
        addUnsignedShort((short) (SET_TEXT_ORIENTATION + updateCode + individualCode));
    }

    public void setFont(short fontCode) throws IllegalArgumentException {
        // Accepts the five named fonts plus the seven wind-barb codes FONT_WIND_BARB to
        // FONT_WIND_BARB + 6.
        if (fontCode != FONT_7_BY_9_ASCII && fontCode != FONT_11_BY_11_AFOS
                && fontCode != FONT_7_BY_9_FSL
                && fontCode != FONT_9_BY_11_ASCII
                && fontCode != FONT_16_BY_20_FSL
                && !(fontCode >= FONT_WIND_BARB && fontCode <= FONT_WIND_BARB + 6)) {
            throw new IllegalArgumentException("Illegal font.");
        }
        ensureCapacity(2);
        addUnsignedShort((short) (SET_FONT + fontCode));
    }

    public void setCharacterSpacing(short horizontalSpacing,
            short verticalSpacing) throws IllegalArgumentException {
        // Each spacing must fit in one unsigned byte, because both share the single operand word
        // written below.
        if (horizontalSpacing < 0 || horizontalSpacing > 255) {
            throw new IllegalArgumentException("Horizontal spacing out "
                    + " of range.");
        }
        if (verticalSpacing < 0 || verticalSpacing > 255) {
            throw new IllegalArgumentException("Vertical spacing out "
                    + " of range.");
        }
        ensureCapacity(4);
        addUnsignedShort(SET_CHARACTER_SPACING);
        // The horizontal spacing goes in the high byte and the vertical spacing in the low byte of
        // the operand word.
        data[used] = (byte) horizontalSpacing;
        data[used + 1] = (byte) verticalSpacing;
        used += 2;
    }

    public void setAbsoluteAddressing(short spatialCode)
            throws IllegalArgumentException {
        if (spatialCode != ABSOLUTE_ADDRESSING_NORMAL
                && spatialCode != ABSOLUTE_ADDRESSING_FRAME) {
            throw new IllegalArgumentException("Illegal absolute addressing mode.");
        }
        ensureCapacity(2);
        // The addressing mode is added into the opcode; absolute addressing needs no operands.
        addUnsignedShort((short) (SET_ABSOLUTE_ADDRESSING + spatialCode));
    }

    public void setRelativeAddressing(short spatialCode, short x, short y)
            throws IllegalArgumentException {
        if (spatialCode != RELATIVE_ADDRESSING_NORMAL
                && spatialCode != RELATIVE_ADDRESSING_FRAME) {
            throw new IllegalArgumentException("Illegal relative addressing mode.");
        }
        ensureCapacity(6);
        // Relative addressing writes the mode inside the opcode and then signed x and y offsets, 6
        // bytes in all.
        addUnsignedShort((short) (SET_RELATIVE_ADDRESSING + spatialCode));
        addSignedShort(x);
        addSignedShort(y);
    }

    public void setCharacterMagnification(short magnificationCode)
            throws IllegalArgumentException {
        // CHARACTER_MAGNIFICATION_NORMAL is accepted as is, whatever its value. Any other code
        // must be 1 to 255.
        if (magnificationCode == CHARACTER_MAGNIFICATION_NORMAL) {
        } else if (magnificationCode < 1 || magnificationCode > 255) {
            throw new IllegalArgumentException("Magnification value out of range.");
        }
        ensureCapacity(2);
        addUnsignedShort((short) (SET_CHARACTER_MAGNIFICATION + magnificationCode));
    }

    public void setFrameSize(short typeCode, short size, short xOrigin,
            short yOrigin) throws IllegalArgumentException {
        if (typeCode != FRAME_SIZE_INTEGER && typeCode != FRAME_SIZE_MINUTES
                && typeCode != FRAME_SIZE_SECONDS) {
            throw new IllegalArgumentException("Illegal size code.");
        }
        // size is a power-of-two exponent limited to 8 to 13, and it is added into the opcode word
        // along with the type code.
        if (size < 8 || size > 13) {
            throw new IllegalArgumentException("Frame size power "
                    + "of two out of range.");
        }
        // Only the seconds type carries an x and y origin, so it needs 6 bytes while the other
        // types need 2; the origin arguments are otherwise ignored.
        ensureCapacity((typeCode == FRAME_SIZE_SECONDS) ? 6 : 2);
        addUnsignedShort((short) (SET_FRAME_SIZE + typeCode + size));
        if (typeCode == FRAME_SIZE_SECONDS) {
            addSignedShort(xOrigin);
            addSignedShort(yOrigin);
        }
    }

    public void setColorEx(Color color) {
        ensureCapacity(6);
        addUnsignedShort(SET_COLOR_EX);
        // Color components range from 0 to 255. The byte cast stores them unsigned, in red, green,
        // blue, alpha order.
        data[used] = (byte) color.getRed();
        data[used + 1] = (byte) color.getGreen();
        data[used + 2] = (byte) color.getBlue();
        data[used + 3] = (byte) color.getAlpha();
        used += 4;
    }

    /**
     * Same 6-byte layout as setColorEx, under the fill-color opcode.
     */
    public void setFillColorEx(Color color) {
        ensureCapacity(6);
        addUnsignedShort(SET_FILL_COLOR_EX);
        data[used] = (byte) color.getRed();
        data[used + 1] = (byte) color.getGreen();
        data[used + 2] = (byte) color.getBlue();
        data[used + 3] = (byte) color.getAlpha();
        used += 4;
    }

    public void addPolygonEx(short arraySize, short[] xs, short[] ys) {
        // Same layout as addLinkedVectors: count minus one, then arraySize short pairs.
        ensureCapacity(4 + arraySize * 4);
        addUnsignedShort(DRAW_POLYGON_EX);
        addUnsignedShort((short) (arraySize - 1));
        for (int n = 0; n < arraySize; n++) {
            addSignedShort(xs[n]);
            addSignedShort(ys[n]);
        }
    }

    public void setHighResRelativeAddressingEx(short spatialCode, int deltaX,
            int deltaY) throws IllegalArgumentException {
        if (spatialCode != RELATIVE_ADDRESSING_NORMAL
                && spatialCode != RELATIVE_ADDRESSING_FRAME) {
            throw new IllegalArgumentException("Illegal relative addressing mode.");
        }
        // Opcode word with the mode added in, then two 4-byte signed deltas, 10 bytes in all.
        ensureCapacity(10);
        addUnsignedShort((short) (SET_HIGH_RES_RELATIVE_ADDRESSING_EX + spatialCode));
        addSignedInteger(deltaX);
        addSignedInteger(deltaY);
    }

    public void addHighResLinkedVectorsEx(short arraySize, int[] xs, int[] ys) {
        // High-resolution points use two 4-byte ints, so each point takes 8 bytes after the 4-byte
        // opcode and count.
        ensureCapacity(4 + arraySize * 8);
        addUnsignedShort(DRAW_HIGH_RES_LINKED_VECTORS_EX);
        addUnsignedShort((short) (arraySize - 1));
        for (int n = 0; n < arraySize; n++) {
            addSignedInteger(xs[n]);
            addSignedInteger(ys[n]);
        }
    }

    public void addHighResUnlinkedVectorsEx(short arraySize, int[] xs, int[] ys) {
        // Segment form again: 2 * arraySize int pairs at 8 bytes each, 16 bytes per unit of
        // arraySize.
        ensureCapacity(4 + arraySize * 16);
        addUnsignedShort(DRAW_HIGH_RES_UNLINKED_VECTORS_EX);
        addUnsignedShort(arraySize);
        for (int n = 0; n < arraySize * 2; n++) {
            addSignedInteger(xs[n]);
            addSignedInteger(ys[n]);
        }
    }

    public void addHighResTextEx(int x, int y, String text) {
        // x and y are 4-byte ints here, so the fixed part is 12 bytes. The text bytes and padding
        // follow the addText rules.
        ensureCapacity(12 + text.length() + text.length() % 2);

        addUnsignedShort(DRAW_HIGH_RES_TEXT_EX);
        addUnsignedShort((short) text.length());
        addSignedInteger(x);
        addSignedInteger(y);

        for (int i = 0; i < text.length(); i++) {
            data[used + i] = (byte) text.charAt(i);
        }

        // if the string length is not divisable by two, pad an extra zero.
        if (text.length() % 2 == 1) {
            data[used + text.length()] = 0;
        }

        used += text.length() + text.length() % 2;
    }

    public void addHighResPolygonEx(short arraySize, int[] xs, int[] ys) {
        ensureCapacity(4 + arraySize * 8);
        addUnsignedShort(DRAW_HIGH_RES_POLYGON_EX);
        addUnsignedShort((short) (arraySize - 1));

        for (int n = 0; n < arraySize; n++) {
            addSignedInteger(xs[n]);
            addSignedInteger(ys[n]);
        }
    }

    protected void addHeader() {
        try {
            // The header is fixed: magnification 1 (2 bytes), minutes frame with exponent 10 (2
            // bytes, no origin), normal absolute addressing (2 bytes). So used is 6 after it.
            setCharacterMagnification((short) 1);
            setFrameSize(FRAME_SIZE_MINUTES, (short) 10, (short) 0, (short) 0);
            setAbsoluteAddressing(ABSOLUTE_ADDRESSING_NORMAL);
        } catch (Exception e) {
            // These arguments are constants that pass their checks, so an exception here is only
            // logged and the constructor still returns.
            Logger.logBug("Exception while creating DGM header.", e);
        }
    }

    protected short convertBytesToShort(byte[] buffer, int position) {
        // Reads a big-endian signed short. The high byte keeps its sign and the low byte is made
        // unsigned: bytes FE FF give -2 * 256 + 255 = -257.
        return (short) (buffer[position]
                * 256
                + (buffer[position + 1] < 0 ? buffer[position + 1] + 256
                        : buffer[position + 1]));
    }

    protected int convertBytesToInteger(byte[] buffer, int position) {
        // Reads a big-endian signed int. The three lower bytes are made unsigned and only the top
        // byte keeps its sign, so FF FF FF FF gives 255 + 255*256 + 255*65536 - 16777216 = -1.
        return (buffer[position + 3] < 0 ? buffer[position + 3] + 256
                : buffer[position + 3])
                + (buffer[position + 2] < 0 ? buffer[position + 2] + 256
                        : buffer[position + 2])
                * 256
                + (buffer[position + 1] < 0 ? buffer[position + 1] + 256
                        : buffer[position + 1])
                * 65536 + buffer[position] * 16777216;
    }

    protected void ensureCapacity(int bytesToAdd) {
        if (data.length < used + bytesToAdd) {
            // Grows to the next multiple of 1000 above the needed size. With used 3998 and 6 bytes
            // to add, 4004 becomes 5000.
            byte[] biggerBuffer = new byte[((used + bytesToAdd) / 1000 + 1) * 1000];
            // Only the used bytes are copied, because everything past them is unwritten space.
            System.arraycopy(data, 0, biggerBuffer, 0, used);
            data = biggerBuffer;
        }
    }

    protected void addUnsignedShort(short value) {
        // Splits the value into high and low bytes. 300 is written as 1 and 44. The caller must
        // already have reserved the 2 bytes.
        data[used] = (byte) (value / 256);
        data[used + 1] = (byte) (value % 256);
        used += 2;
    }

    protected void addSignedShort(short value) {
        // Java division truncates toward zero, so for negative values the remainder can be
        // negative and the high byte is one too large.
        short highByte = (short) (value / 256);
        short lowByte = (short) (value % 256);
        // Borrows one from the high byte in that case. -257 gives -1 and -1, which becomes -2 and
        // -1, stored as FE FF.
        if ((highByte < 0 && lowByte != 0) || (highByte == 0 && lowByte < 0)) {
            highByte--;
        }
        data[used] = (byte) highByte;
        data[used + 1] = (byte) lowByte;
        used += 2;
    }

    protected void addSignedInteger(int value) {
        // Splits the value into four base-256 digits by truncating division. For negatives, lower
        // digits can come out negative, so the checks below borrow from the digit above.
        int intOfHighByte = value / 16777216;
        int intOfHighMiddleByte = (value % 16777216) / 65536;
        int intOfLowMiddleByte = (value % 65536) / 256;
        int intOfLowByte = value % 256;
        // Each check borrows from a digit when any lower digit is negative or a negative digit has
        // nonzero digits below. -1 gives 0 0 0 -1, which becomes -1 -1 -1 -1, stored as FF FF FF
        // FF.
        if ((intOfHighByte < 0 && (intOfHighMiddleByte != 0
                || intOfLowMiddleByte != 0 || intOfLowByte != 0))
                || (intOfHighByte == 0 && (intOfHighMiddleByte < 0
                        || intOfLowMiddleByte < 0 || intOfLowByte < 0))) {
            intOfHighByte--;
        }
        if ((intOfHighMiddleByte < 0 && (intOfLowMiddleByte != 0 || intOfLowByte != 0))
                || (intOfHighMiddleByte == 0 && (intOfLowMiddleByte < 0 || intOfLowByte < 0))) {
            intOfHighMiddleByte--;
        }
        if ((intOfLowMiddleByte < 0 && intOfLowByte != 0)
                || (intOfLowMiddleByte == 0 && intOfLowByte < 0)) {
            intOfLowMiddleByte--;
        }
        // Written big-endian, high byte first, to match convertBytesToInteger.
        data[used] = (byte) intOfHighByte;
        data[used + 1] = (byte) intOfHighMiddleByte;
        data[used + 2] = (byte) intOfLowMiddleByte;
        data[used + 3] = (byte) intOfLowByte;
        used += 4;
    }
}
