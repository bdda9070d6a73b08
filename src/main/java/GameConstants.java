/*
 * Shared integer constants that any implementing class inherits: grid size, key codes, single-bit
 * input and tile flags with some combined masks, screen and view sizes, directions and speeds. It
 * also holds small-font metrics, which are measured once when the interface is first initialized.
 */
import javax.microedition.lcdui.Font;

public interface GameConstants {
    int KEY_EVENT_FIRE = 11;

    int ROW_COUNT = 35;
    int COL_COUNT = 42;
    int TILE_SIZE = 48;

    int KEY_UP = 49;
    int KEY_DOWN = 50;
    int KEY_LEFT = 51;
    int KEY_RIGHT = 52;
    int KEY_SELECT = 53;
    int KEY_SOFT_LEFT = 54;
    int KEY_SOFT_RIGHT = 55;
    int KEY_MENU = 56;

    int KEY_CLEAR = 57;

    /**
     * Each flag owns one bit, from bit 0 to bit 19, so several flags can be ORed into one int and
     * each can be tested with a bitwise AND.
     */
    int FLAG_UP = 1 << 0;
    int FLAG_NUM1 = 1 << 1;
    int FLAG_LEFT = 1 << 2;
    int FLAG_RIGHT = 1 << 3;
    int FLAG_FIRE = 1 << 4;
    int FLAG_NUM5 = 1 << 5;
    int FLAG_MENU = 1 << 6;
    int FLAG_BACK = 1 << 7;

    int FLAG_PAUSE = 1 << 8;
    int FLAG_SOUND = 1 << 9;

    int FLAG_STAR = 1 << 10;
    int FLAG_POUND = 1 << 11;

    int FLAG_ITEM = 1 << 12;
    int FLAG_DOOR = 1 << 13;
    int FLAG_KEY = 1 << 14;
    int FLAG_TRAP = 1 << 15;

    int FLAG_WALL = 1 << 16;
    int FLAG_WATER = 1 << 17;
    int FLAG_SELECT = 1 << 18;
    int FLAG_FIRE_BALL = 1 << 19;

    /**
     * Sets exactly bits 0 through 19, which are the twenty single-bit flags above.
     */
    int FLAG_ALL = 0x000FFFFF;

    /**
     * Each mask joins two single flags, so an AND with the mask is nonzero when either bit is set.
     */
    int FLAG_SOLID_UP = FLAG_ITEM | FLAG_UP;
    int FLAG_SOLID_ALL = FLAG_SELECT | FLAG_NUM1;
    int FLAG_SOLID_MIXED = FLAG_KEY | FLAG_LEFT;
    int FLAG_MASK = FLAG_WALL | FLAG_RIGHT;
    int FLAG_MASK_LOW = FLAG_FIRE | FLAG_TRAP;

    Font smallFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Pixel width of one full-width glyph in the small monospace font; mapWidth and mapHeight
     * below reuse it.
     */
    int charWidth = smallFont.stringWidth("聚");
    int fontHeight = smallFont.getHeight();

    int SCREEN_WIDTH = 240;
    int SCREEN_HEIGHT = 320;
    int mapWidth = charWidth;
    int mapHeight = charWidth;

    int VIEW_WIDTH = 240;
    int VIEW_HEIGHT = 320;

    int DIR_UP = 1;
    int DIR_DOWN = 2;
    int DIR_LEFT = 3;
    int DIR_RIGHT = 4;

    int SPEED_SLOW = 5;
    int SPEED_MEDIUM = 6;
    int SPEED_FAST = 7;

    int TILE_HALF = 32;
    int TILE_SHIFT = 32;
    int BUFFER_SIZE = 64;
    int BUFFER_HALF = 64;

    static final String deviceName = "Nokia";
    static final String deviceModel = "N73";
}
