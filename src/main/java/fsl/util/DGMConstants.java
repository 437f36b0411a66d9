/*
 * Defines the numeric codes used when reading or writing DGM drawing commands: opcodes, plus the
 * option values each set-style command takes. All short fields are compile-time constants and are
 * copied into the code that uses them. The two array fields are not constants, so the first read
 * of either one initializes the interface and runs the configurator lookup.
 */
package fsl.util;

/**
 * Constants for DGM files.
 */
public interface DGMConstants {
    public static final short CHARACTER_STYLE_NORMAL_ADDITIVE = 0;
    public static final short CHARACTER_STYLE_BLOCKED = 1;
    public static final short CHARACTER_STYLE_REVERSE_BLOCKED = 2;

    // Forces a text string to a horizontal alignment.
    public static final short TEXT_ALIGNMENT_HORIZONTAL_LEFT = 0;
    public static final short TEXT_ALIGNMENT_HORIZONTAL_MIDDLE = 0x10;
    public static final short TEXT_ALIGNMENT_HORIZONTAL_RIGHT = 0x20;

    // Forces a text string to a vertical alignment.
    public static final short TEXT_ALIGNMENT_VERTICAL_TOP = 0;
    public static final short TEXT_ALIGNMENT_VERTICAL_MIDDLE = 1;
    public static final short TEXT_ALIGNMENT_VERTICAL_BOTTOM = 2;

    // Defines the display orientation of an updated string of text.
    public static final short TEXT_ORIENTATION_UPDATE_0 = 0;
    public static final short TEXT_ORIENTATION_UPDATE_270 = 0x10;
    public static final short TEXT_ORIENTATION_UPDATE_180 = 0x20;
    public static final short TEXT_ORIENTATION_UPDATE_90 = 0x30;

    // Defines the orientation of a single character during a text update.
    public static final short TEXT_ORIENTATION_INDIVIDUAL_0 = 0;
    public static final short TEXT_ORIENTATION_INDIVIDUAL_270 = 1;
    public static final short TEXT_ORIENTATION_INDIVIDUAL_180 = 2;
    public static final short TEXT_ORIENTATION_INDIVIDUAL_90 = 3;

    public static final short FONT_7_BY_9_ASCII = 0;
    public static final short FONT_11_BY_11_AFOS = 1;
    public static final short FONT_7_BY_9_FSL = 2;
    public static final short FONT_9_BY_11_ASCII = 3;
    public static final short FONT_16_BY_20_FSL = 4;
    public static final short FONT_WIND_BARB = 5;
    /**
     * Unlike the other font codes, 0 through 5, this one sits in the high nibble.
     */
    public static final short FONT_CHINESE = 0x10;

    public static final String[] CHARACTER_SETS = { "Big5" };
    /**
     * The value is read once, when the interface is initialized; later changes to the
     * configuration do not reach this array.
     */
    public static final String[] FONT_NAMES = {
        Configurator.getConfigurator().get("CHINESEFONT") };

    public static final short ABSOLUTE_ADDRESSING_NORMAL = 0;
    public static final short ABSOLUTE_ADDRESSING_FRAME = 0xFF;

    public static final short RELATIVE_ADDRESSING_NORMAL = 0;
    public static final short RELATIVE_ADDRESSING_FRAME = 0xFF;

    public static final short CHARACTER_MAGNIFICATION_NORMAL = 0;

    /**
     * These codes step by 0x10: 0, 16 and 32.
     */
    public static final short FRAME_SIZE_INTEGER = 0;
    public static final short FRAME_SIZE_MINUTES = 16;
    public static final short FRAME_SIZE_SECONDS = 32;

    /**
     * Every opcode except this one is a multiple of 0x100, so its low byte is always zero. Each
     * opcode from 0x1000 upward carries the _EX suffix.
     */
    public static final short NULL_OP = 0x00;
    public static final short DRAW_LINKED_VECTORS = 0x100;
    public static final short DRAW_UNLINKED_VECTORS = 0x200;
    public static final short DRAW_TEXT = 0x300;
    public static final short SET_DISPLAY_CLASS = 0x400;
    public static final short SET_DRAWING_COLOR = 0x500;
    public static final short SET_LINE_TEXTURE = 0x600;
    public static final short SET_CHARACTER_STYLE = 0x700;
    public static final short SET_TEXT_ALIGNMENT = 0x800;
    public static final short SET_TEXT_ORIENTATION = 0x900;
    public static final short SET_FONT = 0xA00;
    public static final short SET_CHARACTER_SPACING = 0xB00;
    public static final short SET_ABSOLUTE_ADDRESSING = 0xC00;
    public static final short SET_RELATIVE_ADDRESSING = 0xD00;
    public static final short SET_CHARACTER_MAGNIFICATION = 0xE00;
    public static final short SET_FRAME_SIZE = 0xF00;
    public static final short SET_COLOR_EX = 0x1000;
    public static final short SET_FILL_COLOR_EX = 0x1100;
    public static final short DRAW_POLYGON_EX = 0x1200;
    public static final short EDITABLE_SECTION_EX = 0x1300;
    public static final short DRAW_ICON_EX = 0x1400;
    public static final short SET_HIGH_RES_RELATIVE_ADDRESSING_EX = 0x1600;
    public static final short DRAW_HIGH_RES_LINKED_VECTORS_EX = 0x1700;
    public static final short DRAW_HIGH_RES_UNLINKED_VECTORS_EX = 0x1800;
    public static final short DRAW_HIGH_RES_TEXT_EX = 0x1900;
    public static final short DRAW_HIGH_RES_POLYGON_EX = 0x1A00;
}
