import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Full-screen canvas that runs the whole game as a state machine. screenId picks the screen,
 * currentIndex is a per-screen step or cursor, mode is the sub-state inside screens 10, 18 and 20,
 * and lastSelection queues the next mode. The drawing area is fixed at 240 by 320 pixels. The map
 * view is clipped to 240 by 240 starting at y 38.
 */
public final class GameCanvas extends Canvas implements Runnable {

    static byte[][] byteTable;

    static byte[][][] clothesPrices;

    static byte[] animCounters;

    static int[] layoutRects = {0, 25, -1, 1, 25, 35,
            -1, 1, 35, 40, -1, 2, 40, 100,
            -1, 2, 50, 100, 100, 2};

    static byte[] buffer = new byte[252];

    static byte[] animTable =
            {22, 16, 0, 0, 7, 2, 1, 3, 1, 0, 2, 5, -1, -1, -1, -1, -1, -1,
                    -1, 0, 0, 4, 0, 6, 3, -1, -1, -1, -1, 18, 24, 6, 0, 8,
                    16, 4, 4, 1, 2, 5, 2, 1, 7, 1, 7, 7, 7, 1, -1, 0,
                    1, 5, 6, 5, 7, 6, 4, 4, 4, -1, -1, -1, -1, -1};

    static short[] shortTable;

    static int screenId;

    static int currentIndex;

    static boolean needsRedraw;

    static boolean menuReset;

    static byte lastKey = -1;

    Sprite cursorSprite;
    public static int menuResult = -1;
    public static int[][] menuLinks = {{1, 2}, {2}};
    public static String saveFile = "/demoMMN.sav";
    public static boolean redrawNeeded = true;
    public static Image backgroundImage = null;
    /**
     * Two-minute countdown in milliseconds. It only falls during in-game modes 0 to 17, and once
     * it drops below zero screen 35 takes over.
     */
    public static int idleTimeout = 120000;
    public static String carrierUrl = "Vodafone-Url";
    public static String pendingUrl = null;
    static Image lockImage = null;
    static Sprite[] actors;
    static TextRenderer[] bodySheets;
    static TextRenderer[][] animations;
    static byte[][] dataRows;
    static byte[][] frameCounts;
    static Character[] characters;
    static Sprite[] spareSprites;
    static TextRenderer[] fontCache;
    static Sprite[] effects;
    static byte relationChange;
    static byte talkRepeat;
    static byte mode;
    static byte lastSelection;
    static byte arrivalMode = -1;
    static byte actionCursor;
    static int actionCount;
    static int counter;
    /**
     * Path of picks through nested action menus. counter is the depth, so at most three levels are
     * kept.
     */
    static byte[] menuState = {-1, -1, -1};
    static int cameraTargetX = -1;
    static int cameraTargetY = -1;
    static int focusIndex = 0;
    static int savedFocus = -1;
    static boolean firstRun = true;
    static int tick;
    static int animCounter;
    static TextRenderer fontRenderer;
    /**
     * Slots as used below: 0 is a pending building (-1 for none) and 1 its action index. A
     * non-zero 3 stops game time, 4 forces an animation on the hero, and 6 counts steps up to the
     * limit held in 5.
     */
    static int[] menuParams = {-1, -1, 1, 0, 0, 0, 0};

    static boolean loading = false;
    static boolean newFriendPending = false;
    static Image background;
    /**
     * Parallel arrays: menuItems holds one text id per entry and itemIcons an optional icon for
     * the same entry.
     */
    static int[] menuItems = new int[16];
    static int[] itemIcons = new int[16];
    static String[] itemSuffixes = new String[16];
    /**
     * As used below, menuArgs[0] is the highlighted entry and menuArgs[1] the entry count, so
     * menuArgs[1] - 1 is always the last entry. Slots 2, 3 and 5 are set per menu before it is
     * drawn.
     */
    static int[] menuArgs = new int[6];
    static int[] listedStats = null;
    /**
     * Eight 0xRRGGBB colours. hero.stats[12] picks one of entries 1 to 7; entry 0 is never chosen.
     */
    static int[] palette = {16754176, 16777215, 0, 16725317, 16741375, 37119, 61440, 16776960};
    static int lockFlag;

    static boolean exitRequested;
    static boolean quitting;
    static boolean optionsChanged;
    /**
     * In mode 59 this holds the numbers of the owned items, and ownedCount holds how many there
     * are.
     */
    static int[] ownedItems = new int[32];
    static int ownedCount;
    /**
     * Filled in mode 46 as (object index, item id) pairs, so it holds at most 32 pairs.
     */
    static int[] idBuffer = new int[64];
    static int[] pairBuffer = new int[2];
    static String heroName;
    static String plainHeroName;
    static byte[] textTable = {12, 11, 1, 18, 11, 1, 11, 10, 1, 11, 11, 1, 11, 9, 1, 11, 6, 5, 11, 7, 5, 11, 8, 4,
            28, 9, 1, 28, 6, 5, 28, 7, 5, 28, 8, 4, 30, 9, 1, 30, 10, 1, 30, 6, 5, 30, 7, 5,
            30, 8, 4, 31, 9, 1, 31, 6, 5, 31, 7, 5, 31, 8, 4, 6, 11, 1, 25, 1, 1, 25, 2, 1,
            23, 3, 4, 23, 5, 4, 14, 4, 1, 14, 9, 1, 19, 4, 1};
    static boolean noFreeFriend;
    static boolean introDone;
    static boolean loadDone;
    static boolean loaded = false;
    public static boolean finished = false;
    static byte[] saveData = null;
    static byte vibrationEnabled = 0;
    public static boolean shownAgain = false;

    static int menuCursor = -1;

    public static boolean askLanguage = false;
    static String[] languageNames = {"ENGLISH", "FRANCAIS", "DEUTSCH", "ESPANOL", "ITALIANO", "PORTUGUES-BR"};
    static Graphics graphics;
    private long frameStartTime;
    static byte[] keyStates;
    static byte[] keyStates2;
    static boolean stopping;
    static boolean hidden = false;
    static boolean pausedByHide;
    static long frameTime;

    private boolean started = false;
    static long animTimer = 0;

    static long deltaTime = 0;
    private static long lastFrameTime = 0;

    public static Font font;

    static int tappedKey;
    static boolean actionPending;
    static boolean navKeyUsed;
    /**
     * Scratch slots shared by several screens; each mode gives the slots its own meaning, noted
     * where it is used.
     */
    static int[] cursorStates = new int[21];

    static byte[] codeBytes =
            new byte[]{67, 10, 16, 66, 47, 70, 2, 0, 69, -56, 19, 66, 47, -56, 2, 70};

    static int[] slotTableA = new int[]{41, 10, 71, 13, 64, 71, 80, 98, 130, 148, 160, 194, 201,
            -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 43, 10,
            128, 9, 13, 64, 80, 85, 97, 101, 128, 136, 137, 146, 160, 192, 194, 195, 200, 201, -1, -1, -1,
            45, 10, 97, 9, 13, 64, 80, 97, 101, 136, 137, 146, 160, 192, 194, 195, 200, 201, -1, -1, -1, -1, -1,
            47, 10, 1, 1, 10, 12, 13, 64, 70, 71, 80, 82, 85, 98, 101, 132, 200, -1, -1, -1, -1, -1, -1,
            49, 10, 86, 10, 70, 81, 85, 86, 98, 101, 128, 136, 137, 147, 163, 194, 196, 197, 200, 201, -1, -1, -1,
            51, 10, 13, 13, 64, 80, 97, 101, 137, 146, 192, 194, 196, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
            53, 10, 13, 13, 64, 80, 97, 131, 136, 146, 160, 192, 194, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
            55, 10, 9, 9, 13, 64, 81, 96, 101, 131, 136, 137, 146, 160, 192, 194, 196, 201, -1, -1, -1, -1, -1,
            57, 10, 13, 13, 8, 64, 81, 98, 101, 136, 137, 147, 160, 192, 194, 196, 201, -1, -1, -1, -1, -1, -1,
            61, 10, 13, 4, 13, 64, 71, 81, 97, 101, 135, 136, 137, 145, 146,
            193, 194, 196, 197, 201, -1, -1, -1,
            65, 10, 199, 12, 13, 64, 80, 97, 136, 137, 146, 160, 192, 194, 196, 199, 201, -1, -1, -1, -1, -1, -1,
            67, 10, 10, 10, 4, 13, 64, 71, 81, 82, 97, 147, 160, 192, 194, 196, 200, -1, -1, -1, -1, -1, -1,
            69, 10, 200, 1, 10, 64, 81, 82, 85, 98, 128, 136, 137, 146, 160, 194, 196, 197, 200, 201, -1, -1, -1};
    static int[] slotTableB = new int[]{2, 0, 0, 13, 70, 80, 82, 86, 97, 100, 101, 136, 144, 145, 148, 162, 163, 192,
            196, -1, -1, -1, 6, 6, 5, 6, 10, 64, 70, 71, 80, 82, 98, 101, 148, 194, 201, -1, -1, -1, -1, -1, -1, -1, 9,
            81, 6, 9, 13, 81, 97, 100, 101, 148, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 14, 100, 13, 98, 100,
            148, 194, 197, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 16, 66, 5, 9, 13, 66, 72, 80, 83,
            97, 100, 101, 136, 144, 148, 160, 192, 194, 197, -1, -1, -1, 19, 66, 5, 9, 13, 66, 72, 80, 83, 97, 100, 101,
            136, 144, 148, 160, 192, 194, 197, -1, -1, -1, 29, 132, 4, 13, 64, 81, 101, 132, 134, 136, 137, 148, 162,
            194, 196, 197, -1, -1, -1, -1, -1, -1, 30, 81, 4, 13, 64, 81, 101, 132, 134, 136, 137, 148, 162, 194, 196,
            197, -1, -1, -1, -1, -1, -1, 32, 136, 4, 9, 13, 64, 80, 97, 100, 136, 148, 160, 194, 198, 201, -1, -1, -1,
            -1, -1, -1, -1, 33, 101, 1, 13, 12, 12, 80, 97, 100, 101, 135, 136, 148, 162, 194, -1, -1, -1, -1, -1, -1, -1};

    /**
     * Entering screen 6 always forces a redraw.
     */
    static void setScreen(int id) {
        screenId = id;
        if (screenId == 6) {
            redrawNeeded = true;
        }
    }

    /**
     * The anchor bits match the Graphics constants (1 HCENTER, 8 RIGHT, 2 VCENTER, 32 BOTTOM) and
     * are applied here by hand, so the image is drawn with anchor 0, which MIDP treats as
     * TOP|LEFT. The image is loaded once and kept; any exception drops it so the next call loads
     * it again.
     */
    private static void drawLock(Graphics g, int x, int y, int anchor) {
        try {
            if (lockImage == null) {
                lockImage = Image.createImage("/lock.png");
            }
            if ((anchor & Graphics.HCENTER) != 0) {
                x -= (lockImage.getWidth() >> 1);
            }
            if ((anchor & Graphics.RIGHT) != 0) {
                x -= lockImage.getWidth();
            }
            if ((anchor & Graphics.VCENTER) != 0) {
                y -= (lockImage.getHeight() >> 1);
            }
            if ((anchor & Graphics.BOTTOM) != 0) {
                y -= lockImage.getHeight();
            }
            if (lockImage != null) {
                g.drawImage(lockImage, x, y, 0);
            }
        } catch (Exception e) {
            lockImage = null;
        }
    }

    // Fields 1 and 2 are stored as is; the others are stored as a count taken from 5.
    private static byte readSaveValue(int field) {
        try {
            RecordStore rs = RecordStore.openRecordStore(saveFile, true);
            // Opening with create true makes the store on first use, and an empty store gives the
            // same defaults as a count of zero. Any exception falls through to return 0.
            if (rs.getNumRecords() <= 0) {
                rs.closeRecordStore();
                return (byte) ((field == 2 || field == 1) ? 0 : 5);
            }
            byte[] data = rs.getRecord(1);
            rs.closeRecordStore();

            if (field == 2 || field == 1) {
                return data[field];
            } else {
                // A stored 2 reads back as 3, and an unused count reads as 5.
                return (byte) (5 - data[field]);
            }
        } catch (Exception e) {

        }

        return 0;
    }

    /**
     * Record 1 is a 3-byte array, so field must be 0 to 2. Field 2 stores menuCursor + 1, so a
     * cursor of -1 is saved as 0; other fields count up by one per call and wrap past 127 as bytes
     * do. Any failure is ignored and nothing is saved.
     */
    private static void writeSaveValue(int field) {
        try {
            RecordStore rs = RecordStore.openRecordStore(saveFile, true);
            byte[] data;
            if (rs.getNumRecords() <= 0) {
                // On the first write the other two fields stay 0, which readSaveValue reports as 5
                // for a count field and 0 for fields 1 and 2.
                data = new byte[3];
                if (field == 2) {
                    data[field] = (byte) (menuCursor + 1);
                } else {
                    data[field] = (byte) 1;
                }
                rs.addRecord(data, 0, data.length);
            } else {
                data = rs.getRecord(1);
                if (field == 2) {
                    data[field] = (byte) (menuCursor + 1);
                } else {
                    data[field]++;
                }
                rs.setRecord(1, data, 0, data.length);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * A null or empty url is ignored, and a failing platform request is silently dropped.
     */
    private static void openUrl(String url) {
        if (url == null || url.length() < 1) {
            return;
        }
        try {
            ((MIDlet) GloftMMN.midlet).platformRequest(url);
        } catch (Exception e) {
        }
    }

    private static void drawProgressBar(Graphics g, int y, int current, int total) {
        g.setColor(0x000000);
        g.fillRect(39, y - 1, 162, 6);
        g.setColor(0x408090);
        g.drawRect(38, y - 2, 163, 7);
        // With current 3 and total 4 the bar is 120 px. The width is clamped to the 160 px
        // interior, and a total of 0 throws ArithmeticException.
        int width = ((160 * current) / total);
        if (width > 160) {
            width = 160;
        }
        g.setColor(0xFFFFFF);
        g.fillRect(40, y, width, 4);
    }

    /**
     * The first call only blanks the screen and loads the image, so the text appears from the next
     * frame on. If loading fails the image stays null and is tried again every frame.
     */
    private static void paintTimeUp(Graphics g) {
        if (backgroundImage == null) {
            g.setClip(0, 0, 240, 320);
            g.fillRect(0, 0, 240, 320);
            try {
                backgroundImage = Image.createImage("/v2.png");
            } catch (Exception e) {
            }
        } else {
            g.setFont(font);
            g.setClip(0, 0, 240, 320);
            g.setColor(0);
            g.drawImage(backgroundImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);

            g.drawString(GloftMMN.getText(934), 120, 10, Graphics.HCENTER | Graphics.TOP);
            g.drawString(GloftMMN.getText(935), 120, 215, Graphics.HCENTER | Graphics.TOP);
            g.drawString(GloftMMN.getText(939), 120, 235, Graphics.HCENTER | Graphics.TOP);

            if (menuCursor != 0) {
                g.drawString(GloftMMN.getText(940), 122, 265, Graphics.HCENTER | Graphics.TOP);
            } else {
                g.drawString(GloftMMN.getText(940), 122, 258, Graphics.HCENTER | Graphics.TOP);
                g.drawString(GloftMMN.getText(941), 122, 272, Graphics.HCENTER | Graphics.TOP);
            }

            g.drawString(GloftMMN.getText(942), 7, 303, Graphics.TOP | Graphics.LEFT);
            g.drawString(GloftMMN.getText(947), 233, 303, Graphics.TOP | Graphics.RIGHT);

        }

        if (keyStates[14] < 0) {
            pendingUrl = carrierUrl;
            if (GloftMMN.linkEnabled) {
                GloftMMN.launchLink();
            }
            return;
        } else if (keyStates[13] < 0) {
            quitting = true;
            currentIndex = -1;
            g.setClip(0, 0, 240, 320);
            g.fillRect(0, 0, 240, 320);
            // Dropping the image makes it load again the next time this screen is shown. Screen 6
            // also sets redrawNeeded through setScreen.
            backgroundImage = null;
            setScreen(6);
        }
    }

    /**
     * freeAfterBuild only takes effect together with build, and flags overrides the renderer's
     * value only when positive.
     */
    static void loadSpriteInto(int index, TextRenderer[] arr, int slot, boolean build, boolean freeAfterBuild, int flags,
                               boolean option) {
        byte[] data = GloftMMN.readEntry(index);
        arr[slot] = new TextRenderer();
        arr[slot].load(data, 0, flags, option);
        if (build) {
            arr[slot].buildImages(0, 0, -1, -1, 0);
        }
        if (build && freeAfterBuild) {
            arr[slot].releaseData();
        }
        if (flags > 0) {
            arr[slot].flags = flags;
        }
    }

    // Over 500 time units, mode 0 covers the screen in black from the left and mode 1 uncovers
    // it from the left; true once done.
    private static boolean playTransition(int frame, int mode) {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);

        // The clamp keeps wipe at 256 at most, so the bar never gets wider than the 240 px screen.
        if (frame > 500) {
            frame = 500;
        }

        // wipe is a 0 to 256 fixed-point fraction of the 500 units. A frame of 250 gives 128,
        // which gives a bar 120 px wide.
        int wipe = (frame << 8) / 500;

        if (mode == 0) {
            graphics.fillRect(0, 0, ((240 * wipe) >> 8), 320);
        } else if (mode == 1) {
            int x = 240 - ((240 * wipe) >> 8);
            graphics.fillRect(240 - x, 0, x, 320);
        }
        if (frame >= 500) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * menuArgs holds [0] selection, [1] item count, [2] title string, [3] subtitle string, and [4]
     * and [5] are reset to -1. The count, including the back entry, must not exceed 16, the size
     * of the item arrays. Every entry starts as string 226 with no icon or suffix.
     */
    private static void initMenu(int count, int selection, boolean addBack) {
        if (addBack) {
            count++;
        }
        menuArgs[1] = count;
        menuArgs[0] = selection;
        for (int i = 0; i < count; i++) {
            menuItems[i] = 226;
            itemIcons[i] = -1;
            itemSuffixes[i] = null;
        }
        if (addBack) {
            // The back entry is always last, using string 0 and icon 21.
            menuItems[count - 1] = 0;
            itemIcons[count - 1] = 21;
        }
        menuArgs[4] = -1;
        menuArgs[5] = -1;
    }

    /**
     * The panel is sized to the widest of the items, the title and (unless titleOnly) the subtitle,
     * plus 52 px. With titleOnly only the title bar is drawn. Nothing is drawn once finished is set.
     */
    private static void drawMenu(Graphics g, boolean titleOnly, boolean useLayout) {
        if (finished) {
            return;
        }

        g.setClip(0, 0, 240, 320);
        int maxWidth = 0;

        for (int i = 0; i < menuArgs[1]; i++) {
            if (menuItems[i] >= 0) {
                String text = GloftMMN.getText(menuItems[i]);
                if (itemSuffixes[i] != null) {
                    text = new StringBuffer().append(text).append(itemSuffixes[i]).toString();
                }
                fontRenderer.measure(text);
                if (TextRenderer.lastWidth > maxWidth) {
                    maxWidth = TextRenderer.lastWidth;
                }
            }
        }

        if (!titleOnly) {
            fontRenderer.measure(GloftMMN.getText(menuArgs[3]));
            if (TextRenderer.lastWidth > maxWidth) {
                maxWidth = TextRenderer.lastWidth;
            }
        }

        fontRenderer.measure(GloftMMN.getText(menuArgs[2]));
        if (TextRenderer.lastWidth > maxWidth) {
            maxWidth = TextRenderer.lastWidth;
        }

        // A 16 px font gives 28 px rows. The two 18 px bars and a 1 px border make up the rest of
        // the height.
        int lineHeight = TextRenderer.lastHeight * 7 / 4;
        int totalHeight = menuArgs[1] * lineHeight + 18 + 18 + 1;
        maxWidth += 52;
        int[] anchor;
        // The panel is centred, so a 140 px panel starts at x 50. Screen 8 moves it down 30 px to
        // fit a header bar, and useLayout instead puts its right edge 2 px right of anchor point
        // 10 of effects[7].
        int x = (240 - maxWidth) / 2 + 0;
        int y = (320 - totalHeight) / 2 + 5;
        if (screenId == 8) {
            g.setColor(255, 255, 255);
            y = (320 - totalHeight) / 2 + 5 + 30;
            g.fillRect(x, y - 18, maxWidth, 18);
            fontRenderer.drawString(g, new StringBuffer().append("{").append(GloftMMN.getText(60)).append("}").toString(), 120, y - 15, Graphics.TOP | Graphics.HCENTER, 1);
        }

        if (useLayout) {
            anchor = effects[7].getModuleRect(10);
            x = anchor[0] - maxWidth + 2;
            y = anchor[1];
        }

        if (!titleOnly) {
            Character.drawBox(g, x, y, maxWidth, totalHeight, 0xFFB796, 0xFFFFFF, 0);
        }

        maxWidth -= 2;
        g.setColor(0xFFFFFF);
        if (titleOnly) {
            Character.drawBox(g, x, y, maxWidth + 1, 18, 0xFFFFFF, 0xFFFFFF, 0);
        } else {
            g.fillRect(x + 1, y + 1, maxWidth, 18);
        }
        fontRenderer.drawString(g,
                GloftMMN.getText(menuArgs[2]),
                x + maxWidth / 2,
                y + 1, Graphics.TOP | Graphics.HCENTER,
                1);
        if (titleOnly) {
            return;
        }

        g.setColor(0xC7A29B);
        g.fillRect(x + 1, y + 18, maxWidth, 18);
        fontRenderer.drawString(
                g,
                GloftMMN.getText(menuArgs[3]),
                x + 1 + 25,
                y + 18 + 1,
                Graphics.TOP | Graphics.LEFT,
                0);
        g.setColor(0xFFDE99);
        // The highlight blinks between two shades
        if (tick % 8 < 6) {
            g.setColor(0xFFF89B);
        }
        g.fillRect(x + 1,
                y + 18 + 18 + menuArgs[0] * lineHeight,
                maxWidth,
                lineHeight);
        int me = 0;
        for (int i = 0; i < menuArgs[1]; i++) {
            int itemY = y + 18 + 18 + i * lineHeight;
            String text = GloftMMN.getText(menuItems[i]);
            if (itemSuffixes[i] != null) {
                text = new StringBuffer().append(text).append(itemSuffixes[i]).toString();
            }
            fontRenderer.drawString(
                    g,
                    text,
                    x + 1 + 25,
                    itemY + 1,
                    Graphics.TOP | Graphics.LEFT,
                    1);
            // Locked entries of the current menu get a lock icon
            if (menuResult >= 0 && menuResult < menuLinks.length && me < menuLinks[menuResult].length && i == menuLinks[menuResult][me]) {
                drawLock(g, x - 1 - 25 + maxWidth + 10, itemY + 1 + 2, Graphics.TOP | Graphics.LEFT);
                ++me;
            }
            if (itemIcons[i] != -1) {
                fontCache[1].drawFrame(g, itemIcons[i], 0, x - 2,
                        itemY - 7,
                        0, 0, 0);
            }
        }
    }

    /**
     * Up and down wrap around, so going up from 0 lands on the last item.
     */
    private static void updateMenuInput(boolean queueOnConfirm) {
        if (queueOnConfirm && actionPending && menuArgs[4] == -1) {
            lastSelection = (byte) menuArgs[5];
        }

        if (keyStates[1] < 0) {
            if (menuArgs[0] > 0) {
                menuArgs[0]--;
            } else {
                menuArgs[0] = menuArgs[1] - 1;
            }
        }

        if (keyStates[2] < 0) {
            if (menuArgs[0] < menuArgs[1] - 1) {
                menuArgs[0]++;
            } else {
                menuArgs[0] = 0;
            }
        }

    }

    /**
     * Big-endian. Masking with 0xFF stops negative bytes from sign-extending; bytes 0, 0, 1, 44
     * give 300. offset + 3 must lie within the buffer.
     */
    static int readInt(byte[] buffer, int offset) {
        return (buffer[offset] & 0xFF) << 24 |
                (buffer[offset + 1] & 0xFF) << 16 |
                (buffer[offset + 2] & 0xFF) << 8 |
                buffer[offset + 3] & 0xFF;
    }

    static long readLong(byte[] buffer, int offset) {
        // The 0xFFL masks widen each byte to long, so shifts of 32 and more keep their bits
        // instead of wrapping as int shifts would.
        return (buffer[offset + 0] & 0xFFL) << 56 |
                (buffer[offset + 1] & 0xFFL) << 48 |
                (buffer[offset + 2] & 0xFFL) << 40 |
                (buffer[offset + 3] & 0xFFL) << 32 |
                (buffer[offset + 4] & 0xFFL) << 24 |
                (buffer[offset + 5] & 0xFFL) << 16 |
                (buffer[offset + 6] & 0xFFL) << 8 |
                (buffer[offset + 7] & 0xFFL);
    }

    private static boolean isPurchased() {
        return false;
    }

    /**
     * This is a two-button dialog. currentIndex 1 picks the left button and 0 the right; the
     * chosen side is filled blue and the cursor sits at x 10 or 228.
     */
    private static void drawDialog(Graphics g) {
        if (screenId == 18) {
            g.setColor(0);
            g.fillRect(0, 278, 240, 42);
        }

        Character.drawBox(g, 3, 111, 233, 90, 0xFFFFFF, 0, 0);
        g.setColor(0x0486FC);
        g.fillRect(4, 112, 231, 18);
        g.setColor(0xFFFFFF);
        // While menuReset is set the right button is forced every frame, so key presses cannot
        // move the choice.
        if (menuReset) {
            currentIndex = 0;
        }
        if (currentIndex == 1) {
            g.setColor(0x0486FC);
        }
        g.fillRect(4, 179, 115, 21);
        if (currentIndex == 0) {
            g.setColor(0x0486FC);
        } else {
            g.setColor(0xFFFFFF);
        }
        g.fillRect(120, 179, 115, 21);
        g.setColor(0);
        g.fillRect(3, 130, 233, 1);

        int promptId = 835;
        int inLeft = 276;
        int inRight = 275;

        // Screen 8 uses its own prompt and button strings.
        if (8 == screenId) {
            promptId = 44;
            inLeft = 15;
            inRight = 16;
        }
        fontRenderer.drawString(g, GloftMMN.getText(promptId), 120, 112, Graphics.TOP | Graphics.HCENTER, 0);
        if (Character.dialog != null) {
            String menuText = Character.wrapText(Character.dialog, 213);
            fontRenderer.drawString(g, menuText, 120, 131, Graphics.TOP | Graphics.HCENTER, 1);
        }
        fontRenderer.drawString(g, GloftMMN.getText(inLeft), 17, 180,
                Graphics.TOP | Graphics.LEFT,
                1 - currentIndex
        );
        fontRenderer.drawString(g, GloftMMN.getText(inRight), 222, 180,
                Graphics.TOP | Graphics.RIGHT,
                currentIndex
        );
        int nposx = 10;
        if (currentIndex == 0) {
            nposx = 228;
        } else {
            nposx = 10;
        }
        // The selection cursor blinks
        if (animTimer % 12 < 8) {
            effects[5].sheet.drawFrame(g, 31,
                    0, nposx, 174, 0, 0, 0);
        }
        if (keyStates[3] < 0) {
            currentIndex = 1;
        }
        if (keyStates[4] < 0) {
            currentIndex = 0;
        }

        // On screen 8 the choice is shown but not applied. Elsewhere the low byte of the dialog
        // kind and whether the left button was chosen are passed on, and clearing dialog removes
        // the message line.
        if (actionPending && 8 != screenId) {
            Character.answerDialog(Character.dialogKind & 255, currentIndex == 1);
            Character.dialog = null;
        }
    }


    /**
     * Draws one frame of the current screen and advances its state. Long work is split into steps
     * keyed by currentIndex, so each call does one step and the screen can show progress in
     * between.
     */
    private void paintScreen() {
        graphics.translate(0, 0);
        switch (screenId) {
            case 1:
                setScreen(6);
                break;
            case 4:
                // Screen 4: a five-row list with a highlight bar. Moving reloads text set 3.
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                // Up (slot 1) moves the cursor back, otherwise down (slot 2) moves it forward.
                // Both wrap, so the cursor stays in 0 to 4.
                if (keyStates[1] >= 0 && keyStates[1] >= 0) {
                    if (keyStates[2] < 0 || keyStates[2] < 0) {
                        menuCursor++;
                        if (menuCursor > 4) {
                            menuCursor = 0;
                        }
                        GloftMMN.loadTexts("/3", 3);
                    }
                } else {
                    menuCursor--;
                    if (menuCursor < 0) {
                        menuCursor = 4;
                    }
                    GloftMMN.loadTexts("/3", 3);
                }
                fontRenderer.drawString(graphics, GloftMMN.getText(0), 120, 53, Graphics.HCENTER | Graphics.TOP, 0);
                fontRenderer.drawString(graphics, GloftMMN.getText(1), 2, 308, Graphics.LEFT | Graphics.TOP, 0);
                for (int row = 0; row < 5; row++) {
                    if (row == menuCursor) {
                        graphics.setColor(255, 102, 0);
                        // Highlight bar behind the selected row. Rows are 14 pixels apart,
                        // starting at y 106.
                        graphics.fillRect(60, 106 + row * 14, 120, 12);
                        graphics.setColor(0);
                    }
                    fontRenderer.drawString(graphics, GloftMMN.getText(2 + row), 120, 106 + row * 14,
                            Graphics.HCENTER | Graphics.TOP, 0);
                }
                // Key 14 or key 5 confirms; any other frame ends here.
                if (keyStates[14] >= 0 && keyStates[5] >= 0) {
                    break;
                }
                // Confirming stores value 2 through writeSaveValue and moves on to screen 5.
                writeSaveValue(2);
                GloftMMN.loadTexts("/3", 1);
                setScreen(5);
                break;
            case 5:
                // Screen 5: two-choice prompt. Soft key 13 turns sound off and 14 turns it on.
                // Both go to screen 7 with currentIndex 0, so screen 7 loads its music on its
                // first frame.
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                fontRenderer.drawString(graphics, GloftMMN.getText(0), 120, 160, Graphics.HCENTER | Graphics.VCENTER, 0);
                fontRenderer.drawString(graphics, GloftMMN.getText(16), 237, 318, Graphics.RIGHT | Graphics.BOTTOM, 0);
                fontRenderer.drawString(graphics, GloftMMN.getText(15), 3, 318, Graphics.LEFT | Graphics.BOTTOM, 0);
                if (keyStates[13] < 0) {
                    GloftMMN.soundEnabled = false;
                    setScreen(7);
                    currentIndex = 0;
                }
                if (keyStates[14] < 0) {
                    GloftMMN.soundEnabled = true;
                    setScreen(7);
                    currentIndex = 0;
                }
                break;
            case 6:
                // Screen 6: loading runs as steps 0 to 5, one per frame. A full redraw restarts
                // the sequence at step 0.
                if (needsRedraw) {
                    currentIndex = 0;
                }
                // While quitting (the return from a game through mode 82), a progress bar counts
                // the five steps.
                if (quitting) {
                    drawProgressBar(graphics, 160, currentIndex, 5);
                }
                switch (currentIndex) {
                    case 0:
                        {
                            // Step 0 drops every sprite and sheet of the previous session before
                            // the first image loads.
                            characters = null;
                            bodySheets = null;
                            actors = null;
                            animations = null;
                            fontCache = null;
                            fontRenderer = null;
                            spareSprites = null;
                            Character.portraitImages = null;
                            Character.spriteCache = null;
                            Character.iconImages = new Image[4];
                            Character.dialogImage = null;
                            Character.dialogLines = 10;
                            Game.lastEventId = -1;
                            bodySheets = new TextRenderer[2];
                            actors = new Sprite[2];
                            actors = null;
                            graphics.setColor(0);
                            graphics.fillRect(0, 0, 240, 320);
                            GloftMMN.openPack("/0");
                            byte[] imageData = GloftMMN.readEntry(0);
                            background = Image.createImage(imageData, 0, imageData.length);
                            // The splash is skipped while quitting, so the progress bar stays
                            // visible.
                            if (!quitting) {
                                graphics.drawImage(background, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
                            }
                            break;
                        }
                    case 1:
                        try {
                            Game.lastEventId = -1;
                            tick = 0;
                            // Clears every menuParams slot, so no pending building, time stop or
                            // forced animation carries over. Slot 0 takes -1, as 0 would queue
                            // building 0.
                            for (int k = 0; k < menuParams.length; k++) {
                                menuParams[k] = 0;
                            }
                            menuParams[0] = -1;
                        } catch (Exception e1) {
                        }
                        break;
                    case 2:
                        {
                            byte[] imageData = GloftMMN.readEntry(1);
                            background = Image.createImage(imageData, 0, imageData.length);
                            break;
                        }
                    case 3:
                        Game.loadMapGraphics(true);
                        break;
                    case 4:
                        {
                            Game.resetState();
                            GloftMMN.loadTexts("/3", 1);
                            GloftMMN.closePack();
                            GloftMMN.openPack("/20");
                            // Pack "/20" supplies the location unlock flags and the
                            // three-bytes-per-entry table read through byteTable. It also holds
                            // the per-gender price tables in clothesPrices, which screen 20 indexes by
                            // hero.stats[0], tab and row, and the 17-short rows of shortTable.
                            Character.locationUnlocked = GloftMMN.readBytes(0);
                            byteTable = GloftMMN.readByteTable(1);
                            clothesPrices = new byte[2][][];
                            clothesPrices[0] = GloftMMN.readByteTable(2);
                            clothesPrices[1] = GloftMMN.readByteTable(3);
                            clothesPrices[1] = GloftMMN.readByteTable(3);
                            animCounters = GloftMMN.readBytes(4);
                            shortTable = GloftMMN.readShorts(5);
                            GloftMMN.closePack();
                            Character.skinLoaded = new byte[2];
                            break;
                        }
                    case 5:
                        {
                            GloftMMN.initSound();
                            GloftMMN.openPack("/18");
                            GloftMMN.loadSound(0);
                            GloftMMN.loadSound(1);
                            GloftMMN.loadSound(2);
                            GloftMMN.loadSound(3);
                            GloftMMN.loadSound(4);
                            GloftMMN.closePack();
                            // Set to -1 so the increment after this switch leaves the next screen
                            // at step 0.
                            currentIndex = -1;
                            // askLanguage skips the sound prompt and opens the five-row list with
                            // text set 3.
                            if (askLanguage) {
                                setScreen(4);
                                GloftMMN.loadTexts("/3", 3);
                            } else {
                                setScreen(5);
                            }
                            // keep the splash on screen for two seconds
                            long startTime = System.currentTimeMillis();
                            while (System.currentTimeMillis() - startTime < 2000L) {
                            }
                            // On a return from a game, screen 7 is entered with loaded set, which
                            // passes straight on to the main menu.
                            if (quitting) {
                                setScreen(7);
                                loaded = true;
                                GloftMMN.loadTexts("/3", 1);
                                quitting = false;
                            }
                            break;
                        }
                    default:
                        break;
                }
                // The next frame runs the next step.
                currentIndex++;
                break;
            case 7:
                // Screen 7: the first frame loads sound 20 from pack "/19" and starts sound 5;
                // currentIndex 1 stops this from repeating.
                if (currentIndex == 0) {
                    GloftMMN.openPack("/19");
                    GloftMMN.loadSound(20);
                    GloftMMN.closePack();
                    GloftMMN.playSound(5, -1);
                    currentIndex = 1;
                }
                graphics.drawImage(background, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
                // The prompt is drawn twice, one pixel apart, to give a shadow. It blinks with
                // animTimer: two ticks on, then two off.
                if (!loaded && animTimer % 4L < 2L) {
                    fontRenderer.drawString(graphics, GloftMMN.getText(1), 121, 281, Graphics.HCENTER | Graphics.VCENTER, 1);
                    fontRenderer.drawString(graphics, GloftMMN.getText(1), 120, 280, Graphics.HCENTER | Graphics.VCENTER, 0);
                }
                // loaded (or an action press) leaves for the main menu with currentIndex -1, so
                // the menu gets built there.
                if (loaded) {
                    loaded = false;
                    currentIndex = -1;
                    setScreen(8);
                }
                if (actionPending) {
                    currentIndex = -1;
                    setScreen(8);
                }
                break;
            case 8:
                // Screen 8: main menu. currentIndex -1 means the menu must be built, and a full
                // redraw forces a rebuild.
                if (needsRedraw) {
                    currentIndex = -1;
                }
                // While a dialog is open, only the dialog takes input. Answer 0 closes it and
                // rebuilds the menu; answer 1 sets screenId to -1, which no case here handles.
                if (Character.dialog != null) {
                    if (needsRedraw) {
                        graphics.drawImage(background, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
                        drawMenu(graphics, false, false);
                    }
                    drawDialog(graphics);
                    if (actionPending) {
                        if (currentIndex == 0) {
                            Character.dialog = null;
                            currentIndex = -1;
                            return;
                        }
                        if (currentIndex == 1) {
                            screenId = -1;
                            return;
                        }
                    }
                    return;
                }
                if (currentIndex == -1) {
                    graphics.drawImage(background, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
                    boolean showExtraItem;
                    if (saveData == null) {
                        showExtraItem = isPurchased();
                    } else {
                        showExtraItem = isPurchased();
                    }
                    // The entry count is 7 with item 6 shown and 6 without it. The loop below
                    // lists text ids 4, 5, 6 (only when shown), 9, 10, 11 and 12 to match.
                    currentIndex = 6;
                    if (!showExtraItem) {
                        currentIndex--;
                    }
                    currentIndex++;
                    initMenu(currentIndex, 0, false);
                    int count = 0;
                    for (int textId = 4; textId <= 12; textId++) {
                        if (showExtraItem && textId == 6 || textId >= 9 || textId == 4 || textId == 5) {
                            menuItems[count] = textId;
                            count++;
                        }
                    }
                    menuArgs[2] = 13;
                    menuArgs[3] = 14;
                    menuArgs[5] = -1;
                    currentIndex = 0;
                }
                updateMenuInput(false);
                drawMenu(graphics, false, false);
                if (actionPending) {
                    int action = menuArgs[0];
                    // With only 6 entries, indices from 2 upwards shift up by one, so each case
                    // keeps the same entry either way. For example, index 2 (text 9) becomes
                    // action 3.
                    if (menuArgs[1] == 6 && action > 1) {
                        action++;
                    }
                    switch (action) {
                        case 0:
                            // Entry 0 hands carrierUrl over through pendingUrl.
                            pendingUrl = carrierUrl;
                            break;
                        case 1:
                            setScreen(9);
                            GloftMMN.stopSound(5);
                            break;
                        case 3:
                            // runOptionsMenu is primed with 1 here. Screen 21 then polls it with 2
                            // until it returns true.
                            runOptionsMenu(30, 1);
                            setScreen(21);
                            break;
                        case 4:
                            setScreen(24);
                            currentIndex = -1;
                            break;
                        case 5:
                            setScreen(23);
                            currentIndex = -1;
                            break;
                        case 6:
                            Character.showDialog(GloftMMN.getText(43), (byte) 40);
                            break;
                        default:
                            break;
                    }
                }
                // On the blink's off ticks, only the bottom 40-pixel strip of the background is
                // repainted, which erases the prompt.
                if (animTimer % 4L < 2L) {
                    fontRenderer.drawString(graphics, GloftMMN.getText(42), 121, 281, Graphics.HCENTER | Graphics.TOP, 1);
                    fontRenderer.drawString(graphics, GloftMMN.getText(42), 120, 280, Graphics.HCENTER | Graphics.TOP, 0);
                    break;
                }
                graphics.setClip(0, 280, 240, 40);
                graphics.drawImage(background, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
                break;
            case 9:
                // Screen 9: an optional full-screen notice, then game loading in steps 0 to 8, one
                // per frame.
                if (needsRedraw) {
                    graphics.setClip(0, 0, 240, 320);
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, 320);
                }
                // While redrawNeeded is set, the first pass loads the notice image and later
                // passes draw it with texts 51 to 55.
                if (redrawNeeded) {
                    if (backgroundImage == null) {
                        graphics.setClip(0, 0, 240, 320);
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 240, 320);
                        // The countdown restarts at its full two minutes.
                        idleTimeout = 120000;
                        GloftMMN.stopAllSounds();
                        try {
                            backgroundImage = Image.createImage("/v1.png");
                        } catch (Exception e1) {
                        }
                    } else {
                        graphics.setClip(0, 0, 240, 320);
                        graphics.drawImage(backgroundImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
                        graphics.setFont(font);
                        graphics.drawString(GloftMMN.getText(51), 120, 10, Graphics.HCENTER | Graphics.TOP);
                        graphics.drawString(GloftMMN.getText(52), 122, 240, Graphics.HCENTER | Graphics.TOP);
                        graphics.drawString(GloftMMN.getText(53), 122, 270, Graphics.HCENTER | Graphics.TOP);
                        graphics.drawString(GloftMMN.getText(54), 7, 303, Graphics.LEFT | Graphics.TOP);
                        graphics.drawString(GloftMMN.getText(55), 233, 303, Graphics.RIGHT | Graphics.TOP);
                    }
                }
                // Soft key 13 sets screenId to -1. Key 14 dismisses the notice and lets loading
                // begin.
                if (keyStates[13] < 0) {
                    setScreen(-1);
                }
                if (keyStates[14] < 0) {
                    redrawNeeded = false;
                    backgroundImage = null;
                }
                // Nothing loads while the notice is up.
                if (redrawNeeded) {
                    return;
                }
                try {
                    graphics.setClip(0, 0, 240, 320);
                    if (currentIndex == 0) {
                        lockFlag = 1;
                        // Step 0 blanks a 640-pixel-high area.
                        graphics.setClip(0, 0, 240, 640);
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 240, 640);
                    }
                    if (currentIndex == 1) {
                        GloftMMN.loadTexts("/3", 0);
                        // Message 752 for a new game, 753 when continuing a saved one.
                        Character.showMessage(GloftMMN.getText(!Game.hasSavedGame ? 752 : 753), 2);
                        if (Game.hasSavedGame) {
                            // Clears the 0x100 bit, which in mode 0 opens screen 18 on its own
                            // once 5000 ms of game time have passed.
                            Character.flags &= ~0x100;
                        }
                        GloftMMN.openPack("/1");
                        byte[] imageData = GloftMMN.readEntry(1);
                        GloftMMN.closePack();
                        background = Image.createImage(imageData, 0, imageData.length);
                        // Step 1 paints a guide sprite at screen centre. Positions are 8.8 fixed
                        // point, so 30720 is 120 << 8 and 40960 is 160 << 8.
                        if (cursorSprite == null) {
                            cursorSprite = effects[7];
                        }
                        cursorSprite.posX = 30720;
                        cursorSprite.posY = 40960;
                        cursorSprite.setAnim(47);
                        cursorSprite.paint(graphics);
                    }
                    if (cursorSprite != null) {
                        cursorSprite.paint(graphics);
                    }
                    if (currentIndex == 2) {
                        // Step 2 sizes the tables for 28 characters. bufferWidth 0 holds back the
                        // map buffer until step 4 sets it to 284 by 284.
                        Game.bufferWidth = 0;
                        actors = new Sprite[28];
                        spareSprites = new Sprite[1];
                        characters = new Character[28];
                    }
                    if (currentIndex == 3) {
                        // Step 3 seeds the shared random source from the clock.
                        GloftMMN.rng = new Random(System.currentTimeMillis());
                    }
                    if (currentIndex == 4) {
                        Game.bufferWidth = 284;
                        Game.bufferHeight = 284;
                    }
                    if (currentIndex == 5) {
                        Character.initCharacters();
                        Game.initMap();
                        Game.initBuildings();
                        Game.initQuests();
                        Character.initRelations();
                        Character.initMissions();
                    }
                    if (currentIndex == 6) {
                        dataRows = new byte[2][];
                        frameCounts = new byte[2][];
                        // Step 6 loads sprites 7 and 9, one per gender ((entry - 7) / 2 gives 0
                        // and 1), and the data rows from the entry after each.
                        for (int entry = 7; entry <= 9; entry += 2) {
                            int gender = (entry - 7) / 2;
                            loadSpriteInto(entry + 0, bodySheets, gender, false, false, -1, false);
                            dataRows[gender] = GloftMMN.readEntry(entry + 1);
                            frameCounts[gender] = new byte[6];
                            // frameCounts[gender][part] counts how many rows name each part.
                            // Negative entries are not counted, and every part must be below 6.
                            for (int k = 0; k < dataRows[gender].length; k++) {
                                byte part;
                                if ((part = dataRows[gender][k]) >= 0) {
                                    frameCounts[gender][part]++;
                                }
                            }
                        }
                        GloftMMN.closePack();
                        Character.loadSkins(false);
                        // characters[0] is the hero that screen 10 drives.
                        characters[0] = new Character(9, 0, 0, false, false);
                        GloftMMN.closePack();
                    }
                    if (currentIndex == 7) {
                        // Step 7 loads objects, sixteen zone flags and the progress bytes from
                        // entry 6.
                        Game.loadObjects(false);
                        Game.zoneFlags = new byte[16];
                        Game.progress = GloftMMN.readEntry(6);
                        GloftMMN.closePack();
                    }
                    if (currentIndex == 8) {
                        // Step 8 finishes. A saved game goes straight into play through a level
                        // load (mode 20); a new one opens character creation (screen 19) with
                        // introDone cleared.
                        cursorSprite = null;
                        lockFlag = 0;
                        Game.prepareLevel();
                        Game.loadMapGraphics(true);
                        if (Game.hasSavedGame) {
                            setScreen(10);
                            mode = 20;
                            animCounter = 0;
                            lastSelection = -1;
                        } else {
                            setScreen(19);
                            introDone = false;
                            currentIndex = -2;
                        }
                    }
                } catch (Exception e1) {
                }
                // Progress bar width is 231 * step / 30 for a continue and 231 * step / 7 for a
                // new game. For example, step 3 of a new game clips at 99 pixels, and the red
                // 3-pixel bar is drawn through that clip.
                if (Game.hasSavedGame) {
                    graphics.setClip(0, 0, 231 * currentIndex / 30, 320);
                } else {
                    graphics.setClip(0, 0, 231 * currentIndex / 7, 320);
                }
                graphics.setColor(16711680);
                graphics.fillRect(7, 276, 240, 3);
                currentIndex++;
                break;
            case 10:
                {
                    // Screen 10: the game. Each frame runs input for the current mode, repaints
                    // the map when needed and draws the mode's overlay. It then applies
                    // lastSelection as the next mode and resets tick to 0.
                    Sprite player = actors[0];
                    Character hero = characters[0];
                    // A building action queued in menuParams[0] runs as soon as the map is settled
                    // in mode 0 or 19. Afterwards mode takes the value saved in lastSelection.
                    if (!Game.mapDirty && (mode == 0 || mode == 19)) {
                        if (menuParams[0] >= 0) {
                            Game.selectedBuilding = menuParams[0];
                            Game.selectBuilding(Game.selectedBuilding);
                            actionCursor = (byte) menuParams[1];
                            Game.updateActionMenu(true, true);
                            Game.performAction(Game.actionList[actionCursor], true);
                            mode = lastSelection;
                            lastSelection = -1;
                            menuParams[0] = -1;
                            Game.drawHud(graphics, true, true);
                        }
                        if (menuParams[4] > 0) {
                            actors[0].setAnim(menuParams[4]);
                        }
                    }
                    if (mode == 0 || mode == 5) {
                        if (menuParams[3] == 0) {
                            // timeSpeed is a percentage: a 50 ms frame at 200 adds 100 ms of game
                            // time. In mode 5 the clock stops at actionEndTime.
                            Game.gameTime += deltaTime * Game.timeSpeed / 100L;
                            if (mode == 5 && Game.gameTime > Game.actionEndTime) {
                                Game.gameTime = Game.actionEndTime;
                            }
                            hero.update();
                            Character.updateAll(false);
                        }
                        // lockFlag 1 runs a scripted sequence, one step per frame, until
                        // menuParams[6] reaches menuParams[5]. Then lockFlag becomes 2 and
                        // location 1 loads with exit requested. A step that queues messages
                        // switches to mode 17 to show them.
                        if (lockFlag == 1) {
                            menuParams[6]++;
                            if (menuParams[6] >= menuParams[5]) {
                                menuParams[4] = -1;
                                lockFlag = 2;
                                focusIndex = 1;
                                animCounter = 0;
                                mode = 20;
                                exitRequested = true;
                                lastSelection = -1;
                            } else {
                                Character.runTutorialStep(menuParams[6]);
                                if (!Game.mapDirty && Character.messages.size() > 0) {
                                    mode = 17;
                                }
                            }
                        }
                    }
                    switch (mode) {
                        case 0:
                            if (menuParams[4] <= 0) {
                                // idleTime keeps growing while no animation is forced; it drives
                                // the idle animations further down.
                                Character.idleTime += deltaTime;
                                int left = keyStates[3] > 0 ? 1 : 0;
                                int right = keyStates[4] > 0 ? 1 : 0;
                                int up = keyStates[1] > 0 ? 1 : 0;
                                int down = keyStates[2] > 0 ? 1 : 0;
                                // Moves use 1/256 map units. A single arrow steps 512 on both axes
                                // (768 for up and down). Two arrows together, or a diagonal key in
                                // slots 7 to 10, step 721 along one axis, close to the 724 length
                                // of (512, 512).
                                if (up != 0 && right != 0 || keyStates[8] > 0) {
                                    hero.move(0, -721, 6, 0);
                                } else if (up != 0 && left != 0 || keyStates[7] > 0) {
                                    hero.move(-721, 0, 6, 1);
                                } else if (down != 0 && right != 0 || keyStates[10] > 0) {
                                    hero.move(721, 0, 4, 0);
                                } else if (down != 0 && left != 0 || keyStates[9] > 0) {
                                    hero.move(0, 721, 4, 1);
                                } else if (right != 0) {
                                    hero.move(512, -512, 4, 0);
                                } else if (left != 0) {
                                    hero.move(-512, 512, 4, 1);
                                } else if (up != 0) {
                                    hero.move(-768, -768, 7, player.flip);
                                } else if (down != 0) {
                                    hero.move(768, 768, 5, player.flip);
                                }
                            }
                            Character.updateCharacters();
                            // An action press talks to the selected character, else opens the
                            // selected building's menu, else uses the selected door.
                            if (actionPending) {
                                counter = 0;
                                if (Game.selectedCharacter >= 0) {
                                    Character other = characters[Game.selectedCharacter];
                                    byte missionTarget;
                                    // If the selected character is the one recorded in
                                    // progress[25] and this is not the location recorded in
                                    // progress[24], notice 780 is shown instead of the talk.
                                    if ((missionTarget = Game.progress[25]) > 0 && other.attrs[6] == missionTarget
                                            && Game.progress[24] != focusIndex) {
                                        Character.showNoticeId(780);
                                        Character.eventHandled = true;
                                    } else {
                                        // Records the character's facing from its sprite the first
                                        // time; -1 means not yet recorded.
                                        if (other.attrs[7] == -1) {
                                            other.attrs[7] = (byte) actors[other.attrs[5]].flip;
                                        }
                                        Character.talkTo(Game.selectedCharacter);
                                        if (!Character.eventHandled) {
                                            Game.confirmAction(graphics, true);
                                        }
                                    }
                                } else if (Game.selectedBuilding >= 0) {
                                    Game.openMenu(graphics, 3);
                                } else if (Game.selectedDoor >= 0) {
                                    // Door target 0 or more opens a travel confirmation for
                                    // location text 141 + target. Target -2 does nothing, and any
                                    // other negative target opens the region map (screen 17).
                                    short destination;
                                    if ((destination = Game.objects[Game.selectedDoor][4]) >= 0) {
                                        initMenu(2, 0, true);
                                        menuItems[0] = 141 + destination;
                                        menuItems[1] = 400;
                                    } else if (destination != -2) {
                                        currentIndex = -1;
                                        setScreen(17);
                                        break;
                                    }
                                    // lastSelection 22 runs the confirmation menu from the next
                                    // frame. Mode 21 below reads the answer as menuItems[selected]
                                    // - 141.
                                    if (destination >= 0) {
                                        currentIndex = 0;
                                        menuArgs[2] = 401;
                                        menuArgs[3] = 781;
                                        menuArgs[5] = 21;
                                        lastSelection = 22;
                                    }
                                }
                            }
                            // Screen 18 opens when no action is pending and either soft key 13 was
                            // pressed, or bit 0x100 is set and at least 5000 ms of game time have
                            // passed since messageTime. Every other frame stays in mode 0.
                            if (keyStates[13] >= 0 && ((Character.flags & 0x100) != 256
                                    || Game.gameTime - Character.messageTime < 5000L) || actionPending) {
                                // Key 14 or a full redraw opens the pause menu (mode 32). After a
                                // redraw, currentIndex -2 makes it highlight the last entry.
                                if (keyStates[14] < 0 || needsRedraw) {
                                    mode = 32;
                                    if (needsRedraw) {
                                        currentIndex = -2;
                                    } else {
                                        currentIndex = -1;
                                    }
                                }
                                // Idle animations. Terrains 85 and 91 have their own walk and idle
                                // pairs. Elsewhere, walk uses 1 and idle uses 0, each plus 8 on
                                // non-zero terrain.
                                if (Character.idleTime > 0L) {
                                    boolean walking = Character.isWalkAnim(player.animId);
                                    if (Character.terrain == 85) {
                                        player.setAnim(walking ? 88 : 87);
                                    } else if (Character.terrain == 91) {
                                        player.setAnim(walking ? 94 : 93);
                                    } else {
                                        int onTerrain = Character.terrain != 0 ? 1 : 0;
                                        int animBase = 0;
                                        if (onTerrain != 0) {
                                            animBase = 8;
                                        }
                                        // After 6 seconds idle on plain terrain the hero plays
                                        // animation 3. After 7 seconds, each finished animation is
                                        // replaced at random: rolls below 25 pick 3, below 50 pick
                                        // 2, and the rest pick 0.
                                        if (onTerrain == 0 && Character.idleTime >= 6000L) {
                                            if (Character.idleTime < 7000L && player.isAnimDone()) {
                                                player.setAnim(3);
                                            } else if (Character.idleTime >= 7000L && player.isAnimDone()) {
                                                int roll;
                                                if ((roll = GloftMMN.randomInt(0, 100)) < 25) {
                                                    player.setAnim(3);
                                                } else if (roll < 50) {
                                                    player.setAnim(2);
                                                } else {
                                                    player.setAnim(0);
                                                }
                                            }
                                        } else if (Character.isWalkAnim(player.animId)) {
                                            player.setAnim(1 + animBase);
                                        } else {
                                            player.setAnim(0 + animBase);
                                        }
                                    }
                                }
                                // Object lookup only runs when no mode is queued. On special
                                // terrain (above 6) nothing can be selected.
                                if (lastSelection == -1) {
                                    if (Character.terrain <= 6) {
                                        if (!Game.isRecentLookup(hero.position[0], hero.position[1])) {
                                            Game.findObjectAt(hero.position[0], hero.position[1]);
                                        }
                                    } else {
                                        Game.selectedCharacter = -1;
                                        Game.selectedBuilding = -1;
                                    }
                                }
                                // Messages switch to mode 17 only after the mode's first frame and
                                // once the map is settled.
                                if (tick > 0 && !Game.mapDirty && Character.messages.size() > 0) {
                                    lastSelection = 17;
                                } else if (Character.dialog != null) {
                                    currentIndex = 0;
                                    lastSelection = 33;
                                }
                                // Tile flag 0x4000 sets terrain 85, and any bit above 0x7fff sets
                                // 91. The terrain before either is saved in lastTerrain only when
                                // it is 6 or less, so stepping off restores a plain terrain.
                                if (mode == 0 && lastSelection == -1) {
                                    int tileFlags;
                                    if (((tileFlags = Game.getTileFlags(hero.position[0], hero.position[1])) & 0x4000) != 0) {
                                        if (Character.terrain <= 6) {
                                            Character.lastTerrain = Character.terrain;
                                        }
                                        Character.terrain = 85;
                                        break;
                                    }
                                    if ((tileFlags & ~0x7fff) != 0) {
                                        if (Character.terrain <= 6) {
                                            Character.lastTerrain = Character.terrain;
                                        }
                                        Character.terrain = 91;
                                        break;
                                    }
                                    Character.terrain = Character.lastTerrain;
                                }
                                break;
                            }
                            // Opening screen 18 clears bit 0x100, so it does not reopen on its own
                            // straight away.
                            GloftMMN.playEffect(3);
                            setScreen(18);
                            mode = 24;
                            Character.flags &= ~0x100;
                            tick = 0;
                            break;
                        case 2:
                            // Mode 2 checks the action's price against the hero's money
                            // (stats[35]) and its wait time before performing it.
                            if (tick == 0) {
                                Game.drawHud(graphics, false, true);
                            }
                            if (Game.updateActionMenu(false, false)) {
                                int questId = Game.getActionParam(Game.actionList[actionCursor], 5);
                                int costOffset = Game.costOffsets[Game.getQuestValue(questId, -1)];
                                int price;
                                if ((price = Game.applyEffects(characters[0], Game.costTable, costOffset + 6, false, true)) > hero.stats[Character.MONEY]) {
                                    Character.showNotice(GloftMMN.getText(434));
                                    lastSelection = 0;
                                    break;
                                }
                                int action;
                                int param;
                                // waitMinutes * 60 * 1000 / 60 reduces to waitMinutes * 1000 ms of
                                // game time, so 30 gives 30000.
                                int questSlot = Game.getQuestValue(param = Game.getActionParam(action = Game.actionList[actionCursor], 5), -1);
                                int waitMinutes = Game.getQuestValue(param, 4);
                                long lastDone;
                                long readyTime = (lastDone = Game.lastDoneTimes[questSlot]) + waitMinutes * 60L * 1000L / 60L;
                                if (!Character.canPerform(param)) {
                                    lastSelection = 0;
                                    break;
                                }
                                // Within the wait, performAction gets false instead of true.
                                if (lastDone != 0L && Game.gameTime < readyTime) {
                                    Game.performAction(action, false);
                                    break;
                                }
                                Game.performAction(action, true);
                            }
                            break;
                        case 3:
                        case 4:
                        case 16:
                            if (mode == 16) {
                                // Mode 16: sub-options. The count is byte 5 of the menu record,
                                // read unsigned, and up and down wrap actionCursor within it.
                                int optionCount = Game.menuTable[Game.getMenuOffset(menuState[counter - 2], menuState[counter - 1]) + 5] & 0xff;
                                if (keyStates[1] < 0) {
                                    actionCursor--;
                                    if (actionCursor < 0) {
                                        actionCursor += optionCount;
                                    }
                                } else if (keyStates[2] < 0) {
                                    actionCursor++;
                                    actionCursor %= optionCount;
                                } else if (keyStates[13] >= 0 && keyStates[6] >= 0) {
                                    if (actionPending) {
                                        menuState[counter] = actionCursor;
                                        Game.confirmAction(graphics, false);
                                    }
                                } else {
                                    GloftMMN.playEffect(3);
                                    counter--;
                                    Game.openMenu(graphics, 4);
                                }
                            } else if (tick >= 3) {
                                if (keyStates[3] < 0 && actionCount >= 2) {
                                    if (actionCursor != 1) {
                                        optionsChanged = true;
                                        actionCursor = 1;
                                    }
                                } else if (keyStates[4] < 0 && actionCount >= 3) {
                                    if (actionCursor != 2) {
                                        actionCursor = 2;
                                        optionsChanged = true;
                                    }
                                } else if (keyStates[1] < 0) {
                                    if (actionCursor != 0) {
                                        actionCursor = 0;
                                        optionsChanged = true;
                                    }
                                } else if (keyStates[2] < 0 && actionCount >= 4) {
                                    if (actionCursor != 3) {
                                        actionCursor = 3;
                                        optionsChanged = true;
                                    }
                                } else if (actionPending) {
                                    currentIndex = mode;
                                    lastSelection = 34;
                                } else if (keyStates[13] < 0 || keyStates[6] < 0) {
                                    GloftMMN.playEffect(3);
                                    if (mode == 3) {
                                        mode = 0;
                                        needsRedraw = true;
                                    } else if (counter <= 0) {
                                        lastSelection = 15;
                                    } else {
                                        counter--;
                                        Game.openMenu(graphics, 4);
                                    }
                                }
                            }
                            if (tick == 0) {
                                Game.drawHud(graphics, false, true);
                            }
                            // Menus hold the idle timer at zero.
                            Character.idleTime = 0L;
                            break;
                        case 5:
                            if (tick == 0) {
                                Game.drawHud(graphics, false, true);
                            }
                            Game.updateActionWait();
                            break;
                        case 10:
                            if (Game.updateActionMenu(false, false)) {
                                Game.openMenu(graphics, 4);
                            }
                            break;
                        case 11:
                            {
                                // Mode 11 waits until actor and target are both ready, then starts
                                // from the action record at entry. Offset +5 is the hero's
                                // animation, +6 and +7 are the result animation and frame, and +8
                                // is the effect. A positive effect shows effect 76 with sound 0.
                                int entry = Character.findActionEntry(Game.actionCategory, Game.actionIndex);
                                byte effect = Character.actionTable[entry + 8];
                                if (Game.actorReady && Game.targetReady) {
                                    Game.resultAnim = Character.actionTable[entry + 6] & 0xff;
                                    Game.resultFrame = Character.actionTable[entry + 7] & 0xff;
                                    player.animId = -1;
                                    player.setAnim(Character.actionTable[entry + 5] & 0xff);
                                    Game.actorReady = false;
                                    Game.targetReady = false;
                                    Game.advanceAction();
                                    if (effect > 0) {
                                        Character.effectId = -1;
                                        Character.setEffect(true, 76);
                                        GloftMMN.playEffect(0);
                                    }
                                    lastSelection = 12;
                                    break;
                                }
                                Game.advanceAction();
                                break;
                            }
                        case 12:
                            // Mode 12: once both are ready, a reply (if any) is wrapped to 207
                            // pixels and shown in mode 13. replyRepeat counts the same reply
                            // coming again from the same talker.
                            if (Game.actorReady && Game.targetReady) {
                                Character.setEffect(false, 76);
                                lastSelection = 14;
                                if (Character.replyCount > 0) {
                                    short replyId;
                                    if ((replyId = Character.replies[0]) == Character.lastReply) {
                                        Character.replyRepeat++;
                                    } else {
                                        Character.lastReply = replyId;
                                        Character.replyRepeat = 0;
                                    }
                                    Character.findActionEntry(Game.actionCategory, Game.actionIndex);
                                    if (Character.lastTalker != Game.selectedCharacter) {
                                        Character.replyRepeat = 0;
                                    }
                                    Character.currentText = null;
                                    Character.textProgress = 0;
                                    Character.lastReply = replyId;
                                    Character.currentText = Character.wrapText(GloftMMN.getText(replyId), 207);
                                    lastSelection = 13;
                                }
                                break;
                            }
                            Game.advanceAction();
                            break;
                        case 13:
                            if (actionPending) {
                                lastSelection = 14;
                                if (Character.currentText != null) {
                                    // textProgress runs two steps per character, so a 40-character
                                    // reply is complete at 80. The first press completes the text
                                    // and the second closes it.
                                    int fullLength = Character.currentText.length() << 1;
                                    if (Character.textProgress < fullLength) {
                                        Character.textProgress = fullLength;
                                        lastSelection = 13;
                                    }
                                }
                                if (lastSelection == 14) {
                                    Character.textProgress = 0;
                                    Character.currentText = null;
                                }
                            }
                            break;
                        case 14:
                            {
                                // Mode 14 applies the action's effects, shifts the other
                                // character's stat 39 by byte 8 of the record, and vibrates when
                                // that byte is non-zero.
                                Character.target = null;
                                Character other = characters[Game.selectedCharacter];
                                int entry = Character.findActionEntry(Game.actionCategory, Game.actionIndex);
                                Game.applyEffects(hero, Character.actionTable, entry + 10, false, false);
                                relationChange = Character.actionTable[entry + 8];
                                other.changeStat(Character.RELATION, relationChange);
                                System.out.println(new StringBuffer().append("s_vibrateEnable=").append(vibrationEnabled).toString());
                                if (relationChange != 0) {
                                    vibrate(1000);
                                }
                                // actionCursor lands on the last option for the return to the menu.
                                actionCursor = (byte) (actionCount - 1);
                                Character.textProgress = 0;
                                // A negative result on menu path 2-2 with talkRepeat of at least 2,
                                // or on path 3-0, may set flag 13. The chance is stats[24] - 20
                                // with a floor of 10, so stats 50 gives 30 and stats 25 gives 10.
                                if (relationChange < 0 && (menuState[0] == 2 && menuState[1] == 2 && talkRepeat >= 2
                                        || menuState[0] == 3 && menuState[1] == 0)) {
                                    int roll = GloftMMN.randomInt(0, 100);
                                    int chance;
                                    if ((chance = characters[0].stats[24] - 20) < 10) {
                                        chance = 10;
                                    }
                                    if (Game.progress[31] == 0 && chance > 0 && roll <= chance) {
                                        Character.setFlag(13, 1);
                                    }
                                }
                                lastSelection = 7;
                                break;
                            }
                        case 15:
                            {
                                // Mode 15 ends a conversation. At the top level it returns to
                                // play. Otherwise the talk is finished and the next mode depends
                                // on loading, queued messages or a handled event.
                                Character other = characters[Game.selectedCharacter];
                                Character.lastTalker = Game.selectedCharacter;
                                player.setAnim(0);
                                Game.updateSelection();
                                Character.target = null;
                                effects[18].animId = -1;
                                other.busy = false;
                                if (counter <= 0) {
                                    counter = 0;
                                    lastSelection = 0;
                                    needsRedraw = true;
                                    other.resetPose();
                                    break;
                                }
                                Character.finishTalk(other);
                                counter = 0;
                                if (loading) {
                                    other.resetPose();
                                    screenId = 18;
                                    mode = 27;
                                    loading = false;
                                    Character.eventHandled = false;
                                    break;
                                }
                                if (Character.messages.size() > 0) {
                                    lastSelection = 17;
                                    break;
                                }
                                if (Character.eventHandled) {
                                    other.resetPose();
                                    lastSelection = 0;
                                    needsRedraw = true;
                                    Game.selectedCharacter = -1;
                                    Character.eventHandled = false;
                                    break;
                                }
                                Game.openMenu(graphics, 4);
                                break;
                            }
                        case 17:
                            {
                                // Mode 17 shows queued messages one at a time. During the first
                                // four frames a press is only remembered (currentIndex 255), so it
                                // still counts once those frames pass.
                                int size = Character.messages.size();
                                if (tick < 4 && size > 0) {
                                    if (actionPending) {
                                        currentIndex = 255;
                                    }
                                    break;
                                }
                                if (size > 0 && !actionPending && currentIndex != 255) {
                                    break;
                                }
                                currentIndex = 0;
                                Character.textProgress = 0;
                                Character.currentText = null;
                                if (size > 0) {
                                    Character.messages.removeElementAt(0);
                                }
                                // newFriendPending sends the game to screen 18, mode 27, after the message.
                                if (newFriendPending) {
                                    newFriendPending = false;
                                    screenId = 18;
                                    mode = 27;
                                    Character.eventHandled = true;
                                    lastSelection = -1;
                                    tick = 0;
                                    break;
                                }
                                if (lockFlag == 1) {
                                    lastSelection = 5;
                                    break;
                                }
                                lastSelection = 0;
                                Character.processMessages(graphics);
                                if (lastSelection == 0) {
                                    Game.drawHud(graphics, false, true);
                                }
                                break;
                            }
                        case 22:
                            updateMenuInput(true);
                            if (lastSelection >= 0) {
                                Game.drawHud(graphics, false, true);
                            }
                            break;
                        case 32:
                            // Mode 32: pause menu of six entries, built when the mode starts.
                            // currentIndex -2 highlights the last one.
                            if (currentIndex < 0) {
                                menuResult = 1;
                                initMenu(6, 0, true);
                                if (currentIndex == -2) {
                                    menuArgs[0] = menuArgs[1] - 1;
                                }
                                menuArgs[2] = 790;
                                menuArgs[3] = 791;
                                menuArgs[5] = 0;
                                menuItems[0] = 932;
                                menuItems[1] = 400;
                                menuItems[2] = 792;
                                menuItems[3] = 889;
                                menuItems[4] = 794;
                                menuItems[5] = 795;
                                currentIndex = 0;
                                Game.drawHud(graphics, false, true);
                            }
                            updateMenuInput(false);
                            if (needsRedraw) {
                                currentIndex = -2;
                                break;
                            }
                            if (actionPending) {
                                int choice = menuArgs[0];
                                // The pre-decrement shifts every index down by one: entry 0
                                // becomes -1, entry 1 becomes 0, and so on up to entry 5, which
                                // becomes 4. menuResult survives only for choices 1, 3 and 4.
                                if (--choice != 1 && choice != 3 && choice != 4) {
                                    menuResult = -1;
                                }
                                if (choice == 2) {
                                    lastSelection = 73;
                                    runOptionsMenu(889, 1);
                                    lastSelection = 73;
                                    break;
                                }
                                if (choice == 1) {
                                    break;
                                }
                                // Choice 0 opens the region map, unless progress[31] is set, in
                                // which case notice 903 is shown instead.
                                if (choice == 0) {
                                    if (Game.progress[31] == 0) {
                                        currentIndex = -1;
                                        setScreen(17);
                                        break;
                                    }
                                    Character.showNoticeId(903);
                                    lastSelection = 0;
                                    break;
                                }
                                // Choices 3 and 4 both ask for confirmation in mode 74 and differ
                                // only in exitRequested.
                                if (choice == 3) {
                                    exitRequested = true;
                                    lastSelection = 74;
                                    break;
                                }
                                if (choice == 4) {
                                    exitRequested = false;
                                    lastSelection = 74;
                                    break;
                                }
                                if (choice == -1) {
                                    pendingUrl = carrierUrl;
                                    break;
                                }
                                needsRedraw = true;
                                Game.resumed = true;
                                mode = 0;
                                Character.hoverTarget = -1;
                                Game.drawHud(graphics, true, true);
                                menuResult = -1;
                            }
                            break;
                        case 35:
                            // Mode 35: confirmation dialog. The second answer shows text 834 for
                            // one frame before play resumes.
                            if (tick == 0) {
                                Character.showDialog(GloftMMN.getText(865), (byte) -56);
                            }
                            if (currentIndex < 2) {
                                drawDialog(graphics);
                                if (actionPending) {
                                    if (currentIndex == 0) {
                                        currentIndex = 0;
                                        lastSelection = 0;
                                        needsRedraw = true;
                                    } else if (currentIndex == 1) {
                                        currentIndex = 2;
                                        tick = 0;
                                    }
                                }
                            }
                            if (currentIndex >= 2) {
                                if (tick == 0) {
                                    graphics.setClip(0, 0, 240, 320);
                                    graphics.setColor(0);
                                    graphics.fillRect(0, 159, 240, TextRenderer.lastHeight + 5);
                                    fontRenderer.drawString(graphics, GloftMMN.getText(834), 120, 160, Graphics.HCENTER | Graphics.TOP, 0);
                                    break;
                                }
                                if (tick == 1) {
                                    break;
                                }
                                lastSelection = 0;
                                needsRedraw = true;
                            }
                            break;
                        case 67:
                            {
                                // Mode 67: an opening choice of six, drawn into the off-screen
                                // buffer. Translating by -38 lets screen coordinates be used while
                                // the buffer is blitted at y 38; the translation is undone at the
                                // end.
                                if (needsRedraw) {
                                    graphics.setColor(0);
                                    graphics.fillRect(0, 0, 240, 36);
                                }
                                // The buffer is created on first use at bufferWidth by
                                // bufferHeight.
                                if (Game.bufferImage == null) {
                                    Game.bufferImage = Image.createImage(Game.bufferWidth, Game.bufferHeight);
                                    Game.bufferGraphics = Game.bufferImage.getGraphics();
                                }
                                Graphics offscreen = Game.bufferGraphics;
                                offscreen.translate(0, -38);
                                Sprite guide = effects[7];
                                int confirmed = !actionPending && keyStates[14] >= 0 ? 0 : 1;
                                Sprite arrow = effects[17];
                                // currentIndex steps through 0 (first frame), -1 (intro until
                                // confirmed), 0 to 5 (the choice) and -2 (arrow animation, then
                                // start).
                                if (currentIndex != -2) {
                                    if (tick == 0) {
                                        offscreen.setColor(0);
                                        offscreen.fillRect(0, 0, 240, 320);
                                        Game.drawHud(offscreen, false, true);
                                        guide.setAnim(48);
                                        guide.posX = 30720;
                                        guide.posY = 40960;
                                        guide.paint(offscreen);
                                        Character.showMessage(GloftMMN.getText(828), 2);
                                        Character.flags &= ~0x100;
                                        currentIndex = -1;
                                    } else if (currentIndex == -1) {
                                        guide.setAnim(51);
                                        guide.paint(offscreen);
                                        if (confirmed != 0) {
                                            currentIndex = 0;
                                            offscreen.setColor(0);
                                            offscreen.fillRect(0, 38, 240, 240);
                                            guide.setAnim(48);
                                            guide.paint(offscreen);
                                        }
                                    } else {
                                        offscreen.setColor(0);
                                        offscreen.fillRect(0, 174, 240, 109);
                                        if (keyStates[1] < 0) {
                                            currentIndex--;
                                        } else if (keyStates[2] < 0) {
                                            currentIndex++;
                                        }
                                        // Wraps the choice to 0..5: -1 becomes 5 and 6 becomes 0.
                                        if (currentIndex < 0) {
                                            currentIndex = 5;
                                        }
                                        currentIndex %= 6;
                                        guide.setAnim(49);
                                        int[] rect = guide.getModuleRect(1 + currentIndex);
                                        offscreen.setColor(16545380);
                                        offscreen.fillRect(0, rect[1] + 6 - 3, 240, 8);
                                        for (int half = 0; half < 2; half++) {
                                            fontCache[1].drawFrame(offscreen, 92 + half, 0, half * 240, rect[1] - 1, 0, 0, 0);
                                        }
                                        guide.paint(offscreen);
                                        if (confirmed != 0) {
                                            GloftMMN.playEffect(3);
                                            // The chosen index is kept in progress[29].
                                            Game.progress[29] = (byte) currentIndex;
                                            arrow.setAnim(89);
                                            arrow.posX = 30720;
                                            // rect[1] + 6 is shifted as a whole, since + binds
                                            // tighter than <<.
                                            arrow.posY = rect[1] + 6 << 8;
                                            currentIndex = -2;
                                        }
                                    }
                                }
                                if (currentIndex != -2 && mode == 67) {
                                    guide.setAnim(50);
                                    guide.paint(offscreen);
                                }
                                graphics.drawImage(Game.bufferImage, 0, 38, Graphics.LEFT | Graphics.TOP);
                                if (currentIndex == -2) {
                                    arrow.paint(graphics);
                                    if (arrow.isAnimDone()) {
                                        // Once the arrow finishes, the scripted sequence starts
                                        // (lockFlag 1), stats[22] is set, and location 36 loads
                                        // through mode 20.
                                        graphics.setColor(0);
                                        graphics.fillRect(0, 0, 240, 320);
                                        lockFlag = 1;
                                        characters[0].stats[22] = 41;
                                        Game.progress[30] = 1;
                                        focusIndex = 36;
                                        Character.showMessage(GloftMMN.getText(753), 2);
                                        Character.flags &= ~0x100;
                                        animCounter = 0;
                                        mode = 20;
                                        lastSelection = -1;
                                        Game.mapDirty = true;
                                    } else {
                                        arrow.update();
                                    }
                                }
                                offscreen.translate(0, 38);
                                break;
                            }
                        default:
                            break;
                    }
                    // A mode above may have switched screens; the map and overlays below belong to
                    // screen 10 only.
                    if (screenId != 10) {
                        break;
                    }
                    // The camera follows the hero except while loading (20), during action steps
                    // 11 to 16, and on results (7).
                    if (mode != 20 && (mode < 11 || mode > 16) && mode != 7) {
                        followCharacter(hero);
                    }
                    int firstTick = tick == 0 ? 1 : 0;
                    int redrawMap = 0;
                    // overlayMode marks modes whose own screen covers the map. redrawMap repaints
                    // the map for every other mode, but for modes 7, 13, 17, 32, 34, 73, 74 and 81
                    // only on their first frame. Modes 3, 4, 15, 16 and 33 never repaint it here.
                    int overlayMode = mode == 35 && !needsRedraw || mode == 20 || mode == 8 || mode == 75 || mode == 67
                            || mode == 68 ? 1 : 0;
                    if (overlayMode == 0 && mode != 15 && mode != 33 && mode != 3 && mode != 4 && mode != 16
                            && (firstTick != 0 || mode != 7 && mode != 13 && mode != 17 && mode != 34 && mode != 32
                                    && mode != 73 && mode != 74 && mode != 81)) {
                        redrawMap = 1;
                    }
                    // A message that queues another message forces a map repaint.
                    if (mode == 17 && lastSelection == 17) {
                        redrawMap = 1;
                    }
                    if (redrawMap != 0 || needsRedraw && overlayMode == 0) {
                        if (needsRedraw) {
                            graphics.setColor(0);
                            graphics.fillRect(0, 0, 240, 320);
                        }
                        Game.beginMapDraw();
                        Game.drawMap(graphics);
                        Game.endMapDraw();
                    }
                    switch (mode) {
                        case 0:
                            if (Game.selectedDoor >= 0) {
                                Game.drawDoorInfo(graphics, null, false, true, false, null);
                            }
                            break;
                        case 3:
                        case 4:
                            if (lastSelection < 0) {
                                Game.drawActionList(graphics, mode);
                            }
                            break;
                        // Mode 6 waits ten frames and then shows the result.
                        case 6:
                            if (tick > 10) {
                                Character.hoverTarget = -1;
                                lastSelection = 7;
                            }
                            break;
                        case 7:
                            Game.drawResult(graphics);
                            break;
                        case 8:
                            {
                                // Mode 8: reward screen. The first frame (or a redraw) builds the
                                // frame and text. Later frames animate the hero and decorations
                                // until a key is pressed after at least five frames.
                                Sprite heroSprite = actors[0];
                                byte giftType = hero.attrs[17];
                                int frameColor = 16751593;
                                if (characters[0].stats[0] == 0) {
                                    frameColor = 706047;
                                }
                                if (tick != 0 && !needsRedraw) {
                                    graphics.setColor(4472414);
                                    graphics.fillRect(4, 58, 226, 99);
                                    // 29952 and 36608 are 117 << 8 and 143 << 8. The halo sits 63
                                    // pixels above its parent (-16128 is -63 << 8).
                                    heroSprite.posX = 29952;
                                    heroSprite.posY = 36608;
                                    graphics.setColor(6117777);
                                    graphics.fillRect(72, 59, 93, 83);
                                    effects[17].sheet.drawFrame(graphics, 86, 0, heroSprite.posX >> 8, heroSprite.posY >> 8, 0, 0, 0);
                                    graphics.setColor(frameColor);
                                    graphics.fillRect(5, 43, 41, 14);
                                    graphics.fillRect(188, 43, 39, 14);
                                    graphics.fillRect(5, 251, 226, 15);
                                    heroSprite.paint(graphics);
                                    heroSprite.update();
                                    Sprite halo = effects[19];
                                    halo.parent = heroSprite;
                                    halo.posX = 0;
                                    halo.posY = -16128;
                                    halo.paint(graphics);
                                    halo.update();
                                    Sprite decoration = effects[17];
                                    decoration.setAnim(69);
                                    // The decoration is drawn at three spots: (3, 40), then (188,
                                    // 40) after adding 185 << 8, then (98, 249).
                                    decoration.posX = 768;
                                    decoration.posY = 10240;
                                    decoration.paint(graphics);
                                    decoration.posX += 47360;
                                    decoration.paint(graphics);
                                    decoration.posX = 25088;
                                    decoration.posY = 63744;
                                    decoration.paint(graphics);
                                    decoration.update();
                                    if (decoration.isAnimDone()) {
                                        decoration.animId = -1;
                                    }
                                    if (giftType > 0) {
                                        fontRenderer.drawString(graphics, GloftMMN.getText(Character.getItemInfo(giftType, 0)), 120, 157,
                                                Graphics.HCENTER | Graphics.TOP, 0);
                                        Game.drawGift(graphics, giftType, 79, 171, 5);
                                    }
                                    int anyKey = 0;
                                    for (int k = 0; k < keyStates.length; k++) {
                                        if (keyStates[k] < 0) {
                                            anyKey = 1;
                                            break;
                                        }
                                    }
                                    if (anyKey != 0 && tick >= 5) {
                                        // A pending reward goes into the hero's stats. A negative
                                        // rewardType n stores -n - 1 in stats[6] (-3 gives 2); a
                                        // positive n stores n - 1 in stats[8]. The value is stored
                                        // unsigned in stats[7] or stats[9], and the screen then
                                        // reloads through mode 68.
                                        if (Character.rewardType != 0) {
                                            if (Character.rewardType < 0) {
                                                characters[0].stats[6] = -Character.rewardType - 1;
                                                characters[0].stats[7] = Character.rewardValue & 0xff;
                                            } else {
                                                characters[0].stats[8] = Character.rewardType - 1;
                                                characters[0].stats[9] = Character.rewardValue & 0xff;
                                            }
                                            Character.rewardType = 0;
                                            lastSelection = 68;
                                            currentIndex = 0;
                                            break;
                                        }
                                        lastSelection = 75;
                                    }
                                    break;
                                }
                                // First frame: saves the hero's animation in attrs[16] for mode 75
                                // to restore, then switches to animation 43 with the palette from
                                // attrs[15].
                                lastSelection = -1;
                                hero.attrs[16] = (byte) heroSprite.animId;
                                heroSprite.setAnim(43);
                                heroSprite.sheet.palette = hero.attrs[15];
                                effects[19].animId = -1;
                                effects[19].setAnim(75);
                                graphics.setColor(0);
                                graphics.fillRect(0, 0, 240, 320);
                                graphics.setClip(0, 38, 240, 240);
                                graphics.setColor(4472414);
                                graphics.fillRect(0, 38, 240, 240);
                                Character.drawBox(graphics, 3, 41, 229, 227, frameColor, 16777099, 16777099);
                                fontRenderer.drawString(graphics, GloftMMN.getText(657), 117, 43, Graphics.HCENTER | Graphics.TOP, 0);
                                graphics.setColor(4472414);
                                graphics.fillRect(4, 58, 226, 127);
                                // Needs at least one queued message. Its first character is not
                                // shown.
                                String message = (String) Character.messages.elementAt(0);
                                String wrapped = Character.wrapText(message.substring(1, message.length()), 196);
                                fontRenderer.drawString(graphics, wrapped, 120, 189, Graphics.HCENTER | Graphics.TOP, 0);
                                graphics.setColor(16777099);
                                graphics.fillRect(4, 57, 226, 1);
                                if (!needsRedraw) {
                                    GloftMMN.playEffect(1);
                                }
                                vibrate(1000);
                                break;
                            }
                        case 16:
                            if (lastSelection < 0) {
                                Game.drawSubActions(graphics, false);
                            }
                            break;
                        case 21:
                            {
                                // Mode 21 reads the door confirmation. The last entry cancels and
                                // the one before it opens the region map. Any other entry is a
                                // location (text id minus 141). An unvisited place shows its own
                                // notice 435 + location when that text exists, and notice 866
                                // otherwise.
                                int selected = menuArgs[0];
                                int location = menuItems[selected] - 141;
                                if (selected == menuArgs[1] - 1) {
                                    lastSelection = 0;
                                    break;
                                }
                                if (selected == menuArgs[1] - 2) {
                                    currentIndex = -1;
                                    setScreen(17);
                                    break;
                                }
                                if (Character.visited[location] == 0) {
                                    String text;
                                    if ((text = GloftMMN.getText(435 + location)) != null) {
                                        Character.showNotice(text);
                                    } else {
                                        Character.showNoticeId(866);
                                    }
                                    lastSelection = 0;
                                    break;
                                }
                                focusIndex = location;
                                lastSelection = 18;
                                animCounter = 0;
                                break;
                            }
                        case 22:
                        case 32:
                            if (currentIndex >= 0) {
                                if (tick == 0) {
                                    Game.drawHud(graphics, false, true);
                                }
                                drawMenu(graphics, false, false);
                            }
                            break;
                        case 23:
                            // Mode 23: entry 0 loads the location held in menuItems[2].
                            if (menuArgs[0] == 0) {
                                focusIndex = menuItems[2];
                                lastSelection = 18;
                                animCounter = 0;
                                break;
                            }
                            lastSelection = 0;
                            break;
                        case 33:
                            if (tick == 0) {
                                Game.drawHud(graphics, false, true);
                            }
                            drawDialog(graphics);
                            if (actionPending) {
                                // Closing the dialog frees the talker.
                                if (Game.selectedCharacter != -1) {
                                    characters[Game.selectedCharacter].busy = false;
                                }
                                lastSelection = 0;
                                Game.drawHud(graphics, false, true);
                            }
                            break;
                        case 34:
                            // Mode 34: selection animation. Once effects[4] finishes, the menu
                            // goes one level deeper, up to the three levels menuState holds. From
                            // mode 3 (kept in currentIndex) the action menu is refreshed instead.
                            graphics.setClip(0, 38, 240, 240);
                            Game.drawActionList(graphics, currentIndex);
                            if (effects[4].isAnimDone()) {
                                if (currentIndex == 3) {
                                    Game.updateActionMenu(true, false);
                                    break;
                                }
                                if (counter < 3) {
                                    menuState[counter++] = actionCursor;
                                    Game.openMenu(graphics, 4);
                                }
                            }
                            break;
                        case 68:
                            // Mode 68 reloads graphics over six frames: message, map graphics,
                            // skins, hero sprite, skins again, then buffers and texts. It then
                            // goes to 8 if a reward is pending, else to 75.
                            GloftMMN.stopAllSounds();
                            if (currentIndex == 0) {
                                graphics.setColor(0);
                                graphics.fillRect(0, 0, 240, 320);
                                fontRenderer.drawString(graphics, GloftMMN.getText(829), 120, 160, Graphics.HCENTER | Graphics.VCENTER, 0);
                            } else if (currentIndex == 1) {
                                Game.bufferImage = null;
                                Game.bufferGraphics = null;
                                GloftMMN.packName = null;
                                GloftMMN.packData = null;
                                Game.loadMapGraphics(false);
                            } else if (currentIndex == 2) {
                                Character.loadSkins(false);
                            } else if (currentIndex == 3) {
                                int gender = characters[0].stats[0];
                                Character.skinLoaded[gender] = 0;
                                characters[0].loadSprite(7 + gender * 2, 0, true);
                            } else if (currentIndex == 4) {
                                Character.loadSkins(true);
                            } else {
                                loadDone = true;
                                Game.bufferImage = Image.createImage(Game.bufferWidth, Game.bufferHeight);
                                Game.bufferGraphics = Game.bufferImage.getGraphics();
                                GloftMMN.loadTexts("/3", 0);
                                Game.loadMapGraphics(true);
                                if (Character.rewardType == 0) {
                                    lastSelection = 75;
                                } else {
                                    lastSelection = 8;
                                }
                            }
                            currentIndex++;
                            break;
                        case 73:
                            if (actionPending) {
                                Game.drawMap(graphics);
                            }
                            // Mode 73 polls the options menu and returns to the pause menu once it
                            // reports done.
                            if (runOptionsMenu(889, 2)) {
                                lastSelection = 32;
                                currentIndex = -1;
                            }
                            break;
                        case 74:
                            // Mode 74: exit confirmation. The first answer returns to the pause
                            // menu; the second moves on to 82.
                            if (Character.dialog == null) {
                                Character.showDialog(GloftMMN.getText(865), (byte) -56);
                                currentIndex = 0;
                            }
                            drawDialog(graphics);
                            if (actionPending) {
                                Character.dialog = null;
                                if (currentIndex == 0) {
                                    lastSelection = 32;
                                    exitRequested = false;
                                    break;
                                }
                                if (currentIndex == 1) {
                                    menuResult = -1;
                                    lastSelection = 82;
                                }
                            }
                            break;
                        case 75:
                            {
                                // Mode 75 closes the reward: restores the hero's animation, drops
                                // the shown message and processes the rest. Only 18 and 4 survive
                                // as the next mode; anything else becomes 0. Unless a location
                                // change follows, the map is fully refreshed by moving the last
                                // camera position far away.
                                actors[0].setAnim(hero.attrs[16]);
                                if (Character.messages.size() > 0) {
                                    Character.messages.removeElementAt(0);
                                }
                                hero.attrs[17] = 0;
                                lastSelection = 0;
                                Character.processMessages(graphics);
                                if (lastSelection != 4) {
                                    if (lastSelection == 17) {
                                        lastSelection = 0;
                                    } else if (lastSelection != 18) {
                                        lastSelection = 0;
                                    }
                                }
                                if (lastSelection == 18) {
                                    animCounter = 0;
                                    mode = 20;
                                    lastSelection = -1;
                                } else {
                                    Game.mapDirty = true;
                                    Game.lastCameraX = -10000;
                                    Game.lastCameraY = -10000;
                                    Character.hoverTarget = -1;
                                }
                                Character.idleTime = 0L;
                                break;
                            }
                        case 81:
                            // Mode 81: answer 1 goes to 83, which shows text 834 for two frames
                            // before 82; any other answer goes straight to 82.
                            if (Character.dialog == null) {
                                Character.showDialog(GloftMMN.getText(921), (byte) -56);
                                currentIndex = 0;
                            }
                            drawDialog(graphics);
                            if (actionPending) {
                                Character.dialog = null;
                                if (currentIndex == 1) {
                                    lastSelection = 83;
                                    break;
                                }
                                lastSelection = 82;
                            }
                            break;
                        case 82:
                            {
                                // Mode 82: without exitRequested, screenId becomes -1. With it,
                                // the level is handled by loadLevel and the map released, then
                                // loading screen 6 runs in quitting mode.
                                if (!exitRequested) {
                                    screenId = -1;
                                    return;
                                }
                                quitting = true;
                                setScreen(6);
                                Game.loadStep = 0;
                                Game.loadLevel(graphics, focusIndex);
                                Game.releaseMap();
                                Game.unloadMap();
                                currentIndex = 0;
                                mode = -1;
                                break;
                            }
                        case 83:
                            graphics.setClip(0, 0, 240, 320);
                            graphics.setColor(0);
                            graphics.fillRect(0, 159, 240, TextRenderer.lastHeight + 5);
                            fontRenderer.drawString(graphics, GloftMMN.getText(834), 120, 160, Graphics.HCENTER | Graphics.TOP, 0);
                            if (tick > 1) {
                                lastSelection = 82;
                            }
                            break;
                        default:
                            break;
                    }
                    // mode -1 means screen 10 has been left.
                    if (mode == -1) {
                        break;
                    }
                    // While the map is dirty the play area stays black. The flag clears only once
                    // no next mode is queued.
                    if (Game.mapDirty && mode != 20) {
                        graphics.setClip(0, 38, 240, 240);
                        graphics.setColor(0);
                        graphics.fillRect(0, 38, 240, 240);
                        if (lastSelection == -1) {
                            Game.mapDirty = false;
                        }
                    } else if (mode == 18) {
                        // Mode 18: transition 0 plays with animCounter as elapsed milliseconds,
                        // then mode 20 loads.
                        if (tick == 0) {
                            graphics.setClip(0, 0, 240, 320);
                            effects[5].sheet.drawFrame(graphics, 3, 0, effects[5].posX >> 8, effects[5].posY >> 8, 0, 0, 0);
                        }
                        if (!playTransition(animCounter, 0) && !needsRedraw) {
                            animCounter += deltaTime;
                        } else {
                            animCounter = 0;
                            lastSelection = 20;
                        }
                    } else if (mode == 20) {
                        // Mode 20: the first frame resets loadStep, and every later frame calls
                        // loadLevel.
                        if (animCounter == 0) {
                            Game.loadStep = 0;
                            animCounter = 1;
                        } else if (animCounter == 1) {
                            Game.loadLevel(graphics, focusIndex);
                        }
                    } else if (mode == 19) {
                        // Mode 19: transition 1 plays in, then the HUD and menu icon appear and
                        // play starts.
                        if (lastSelection == -1) {
                            if (menuParams[0] >= 0) {
                                graphics.setClip(0, 0, 240, 320);
                                graphics.setColor(0);
                                graphics.fillRect(0, 0, 240, 320);
                            } else if (!playTransition(animCounter, 1) && !needsRedraw) {
                                animCounter += deltaTime;
                            } else {
                                lastSelection = 0;
                                Game.drawHud(graphics, true, true);
                                effects[6].paint(graphics);
                            }
                        }
                    } else if (mode != 67) {
                        if (mode == 17) {
                            if (tick == 0) {
                                Game.drawHud(graphics, false, true);
                            }
                            Character.drawMessages(graphics);
                        }
                        // HUD, icons and countdown are skipped during the scripted sequence and on
                        // reward screens (8 and 68).
                        int dialogMode = mode != 8 && mode != 68 ? 0 : 1;
                        if (lockFlag != 1 && dialogMode == 0) {
                            int blinkPhase = tick % 10;
                            if (needsRedraw) {
                                Game.drawHud(graphics, true, true);
                            }
                            int shopReady = (Character.flags & 0x100) == 256 ? 1 : 0;
                            graphics.setClip(0, 0, 240, 320);
                            Sprite shopIcon = effects[5];
                            Sprite menuIcon = effects[6];
                            // With bit 0x100 set in mode 0, the shop icon animates. The menu icon
                            // copies its frame and frameTime, so both blink in step.
                            if (shopReady != 0 && mode == 0 && tick != 0 && !needsRedraw && lastSelection <= 0) {
                                shopIcon.sheet.drawFrame(graphics, 3, 0, effects[5].posX >> 8, effects[5].posY >> 8, 0, 0, 0);
                                shopIcon.setAnim(1);
                                shopIcon.paint(graphics);
                                menuIcon.setAnim(5);
                                menuIcon.frameTime = shopIcon.frameTime;
                                menuIcon.frame = shopIcon.frame;
                                menuIcon.paint(graphics);
                                shopIcon.update();
                            } else {
                                menuIcon.setAnim(4);
                                if (mode != 3 && mode != 4 && mode != 16 && mode != 34 && mode != 75) {
                                    if (shopIcon.animId == 1 || tick == 0) {
                                        shopIcon.sheet.drawFrame(graphics, 3, 0, effects[5].posX >> 8, effects[5].posY >> 8, 0, 0, 0);
                                        shopIcon.setAnim(0);
                                        shopIcon.paint(graphics);
                                    }
                                    graphics.setClip(0, 0, 240, 320);
                                    menuIcon.paint(graphics);
                                }
                            }
                            // The top bar is repainted on even phases only, unless a full redraw
                            // is due.
                            if ((blinkPhase & 1) == 0 || needsRedraw) {
                                Game.drawTopBar(graphics);
                            }
                            Game.updateSelection();
                            if (mode != 1 || menuParams[0] < 0) {
                                // updateWorld gets true on nine frames of ten. On the tenth it
                                // gets false only when tick is a multiple of 40. Mode 5 and full
                                // redraws always pass false.
                                if (blinkPhase != 0 && mode != 5 && !needsRedraw) {
                                    Game.updateWorld(graphics, true);
                                } else if (lastSelection < 0) {
                                    if (mode != 5 && !needsRedraw) {
                                        Game.updateWorld(graphics, tick % 40 != 0);
                                    } else {
                                        Game.updateWorld(graphics, false);
                                    }
                                }
                                // writeSaveValue(0) runs only while the countdown still reads
                                // exactly 120000, before its first decrement.
                                if (deltaTime != 0L && idleTimeout == 120000) {
                                    writeSaveValue(0);
                                }
                                // The countdown only falls in modes 0 to 17. Below zero the
                                // time-up screen (35) takes over.
                                if (mode >= 0 && mode <= 17) {
                                    idleTimeout = (int) (idleTimeout - deltaTime);
                                }
                                if (idleTimeout < 0) {
                                    screenId = 35;
                                }
                                // demo countdown in the top bar
                                int secondsLeft = idleTimeout / 1000;
                                // The clip is saved and restored, so the 16-pixel strip does not
                                // limit later drawing.
                                int clipX = graphics.getClipX();
                                int clipY = graphics.getClipY();
                                int clipWidth = graphics.getClipWidth();
                                int clipHeight = graphics.getClipHeight();
                                graphics.setClip(0, 0, 240, 16);
                                graphics.setColor(0);
                                graphics.fillRect(0, 0, 240, 16);
                                // With menuCursor 2, the seconds sit between texts 944 and 945,
                                // with 34 pixels allowed for the number. Otherwise the number is
                                // followed by text 933, centred.
                                if (menuCursor == 2) {
                                    String prefix = GloftMMN.getText(944);
                                    fontRenderer.measure(prefix);
                                    int prefixWidth = TextRenderer.lastWidth;
                                    fontRenderer.drawString(graphics, prefix, 60, 3, Graphics.LEFT | Graphics.TOP, 0);
                                    fontRenderer.drawString(graphics, new StringBuffer().append(" ").append(secondsLeft).append(" ").toString(),
                                            60 + prefixWidth, 3, Graphics.LEFT | Graphics.TOP, 0);
                                    fontRenderer.drawString(graphics, GloftMMN.getText(945), 60 + prefixWidth + 34, 3,
                                            Graphics.LEFT | Graphics.TOP, 0);
                                } else {
                                    fontRenderer.drawString(graphics,
                                            new StringBuffer().append(secondsLeft).append(" ").append(GloftMMN.getText(933)).toString(),
                                            120, 3, Graphics.HCENTER | Graphics.TOP, 0);
                                }
                                graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                                if (lastSelection < 0) {
                                    Game.drawStatusBar(graphics, mode == 6);
                                }
                                if (mode == 0) {
                                    Character.drawIcons(graphics);
                                }
                            }
                            // Mode 13 shows the reply: two bubbles of width 103 when replies
                            // exist, else one of 195.
                            if (mode == 13) {
                                if (Character.replyCount > 0) {
                                    Character.drawSpeech(graphics, false, 103, false);
                                    Character.drawSpeech(graphics, true, 103, false);
                                } else {
                                    Character.drawSpeech(graphics, false, 195, false);
                                }
                                Character.speechTimer = 0L;
                            } else if (mode == 11 || mode == 12 || mode == 14 || mode == 7 && Game.selectedCharacter != -1
                                    || Character.idleTime != 0L && Game.selectedCharacter != -1 && mode != 16 && mode != 17) {
                                if (mode == 0 && effects[2].animId != 3) {
                                    Character.speechTimer = 0L;
                                } else {
                                    Character.drawSpeech(graphics, false, 195, mode == 0);
                                }
                            }
                            // In mode 3 with a building selected, the duration (times 60) and the
                            // price are shown in boxes at the top of the play area.
                            if (Game.selectedBuilding != -1 && mode == 3) {
                                graphics.setClip(0, 38, 240, 240);
                                int action;
                                int param = Game.getActionParam(action = Game.actionList[actionCursor], 5);
                                int duration;
                                if ((duration = Game.getQuestValue(Game.getActionParam(action, 5), 2)) > 0) {
                                    Character.drawBox(graphics, 0, 41, 120, 21, 13092848, 16777215, 0);
                                    fontRenderer.drawString(graphics, Game.formatTime(duration * 60L, false), 3, 43,
                                            Graphics.LEFT | Graphics.TOP, 1);
                                }
                                int costOffset = Game.costOffsets[Game.getQuestValue(param, -1)];
                                int price;
                                if ((price = Game.applyEffects(characters[0], Game.costTable, costOffset + 6, false, true)) > 0) {
                                    Character.drawBox(graphics, 120, 41, 120, 21, 16768667, 16777215, 0);
                                    fontRenderer.drawString(graphics,
                                            new StringBuffer().append("-").append(Game.formatMoney(price)).append("$").toString(),
                                            237, 43, Graphics.RIGHT | Graphics.TOP, 1);
                                }
                            }
                        }
                    }
                    // Applies the queued mode at frame end. tick counts frames within one mode.
                    if (screenId == 10) {
                        tick++;
                        if (lastSelection >= 0) {
                            mode = lastSelection;
                            lastSelection = -1;
                            tick = 0;
                        }
                    }
                    break;
                }
            case 17:
                {
                    // Screen 17: region map. currentIndex -1 clears, -2 loads the map, 0 to 6 is
                    // the highlighted region, and -3 or below shows a notice for region
                    // -currentIndex - 3. Mode 30 browses regions and mode 31 browses a region's
                    // locations.
                    Sprite guide = effects[7];
                    Sprite marker = effects[2];
                    if (needsRedraw) {
                        Game.drawHud(graphics, true, true);
                        int savedAnim = guide.animId;
                        Game.updateWorld(graphics, false);
                        guide.setAnim(savedAnim);
                        guide.paint(graphics);
                    }
                    if (currentIndex == -1) {
                        graphics.setClip(0, 0, 240, 320);
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 240, 320);
                        currentIndex = -2;
                        Game.drawHud(graphics, false, true);
                    }
                    if (currentIndex == -2) {
                        Game.unloadMap();
                        Game.bufferImage = null;
                        Game.bufferGraphics = null;
                        // Time of day picks the palette: 0 day, 3 night, 2 evening, 1 otherwise.
                        int timeOfDay = 1;
                        if (Game.isDay()) {
                            timeOfDay = 0;
                        } else if (Game.isNight()) {
                            timeOfDay = 3;
                        } else if (Game.isEvening()) {
                            timeOfDay = 2;
                        }
                        GloftMMN.openPack("/1");
                        // The 16384-int pixel buffer exists only while the map images are built.
                        TextRenderer.pixelBuffer = new int[16384];
                        loadSpriteInto(0, fontCache, 5, false, true, 4, true);
                        fontCache[5].buildImages(timeOfDay, 0, -1, -1, 0);
                        TextRenderer.pixelBuffer = null;
                        GloftMMN.closePack();
                        // Browsing starts at the region of the current location.
                        currentIndex = Character.locationArea[focusIndex];
                        mode = 30;
                        Game.drawHud(graphics, true, true);
                        Game.updateWorld(graphics, false);
                        guide.setAnim(32);
                        guide.posX = 30720;
                        guide.posY = 40960;
                        marker.animId = -1;
                    } else if (currentIndex <= -3) {
                        drawMenu(graphics, false, true);
                        Character.drawMessages(graphics);
                        if (actionPending) {
                            GloftMMN.playEffect(3);
                            mode = 30;
                            // Inverse of the notice mapping below: -5 gives back region 2.
                            currentIndex = -currentIndex - 3;
                        }
                    } else {
                        menuArgs[2] = 783 + currentIndex;
                        // Soft key 13 leaves the map and reloads the current location.
                        if (keyStates[13] < 0) {
                            GloftMMN.playEffect(3);
                            setScreen(10);
                            mode = 20;
                            exitRequested = true;
                            animCounter = 0;
                        }
                        if (mode == 31) {
                            updateMenuInput(false);
                            drawMenu(graphics, false, true);
                            if (actionPending || keyStates[14] < 0) {
                                // The last entry returns to region browsing.
                                if (menuArgs[0] == menuArgs[1] - 1) {
                                    mode = 30;
                                } else {
                                    int location = menuItems[menuArgs[0]] - 141;
                                    if (Character.visited[location] == 0) {
                                        // a negative index keeps the region while the notice is shown
                                        currentIndex *= -1;
                                        currentIndex -= 3;
                                        Character.showNoticeId(866);
                                    } else {
                                        // travelTimes has 7 entries per area, read unsigned (0 to
                                        // 255). The value is added as minutes * 1000 ms of game
                                        // time, so 15 adds 15000.
                                        int travelMinutes = Character.travelTimes[Character.locationArea[focusIndex] * 7 + currentIndex] & 0xff;
                                        Game.gameTime += travelMinutes * 60L * 1000L / 60L;
                                        Game.updateWorld(null, true);
                                        focusIndex = location;
                                        setScreen(10);
                                        mode = 20;
                                        animCounter = 0;
                                    }
                                }
                            }
                        } else if (mode == 30) {
                            guide.paint(graphics);
                            int left = keyStates[3] < 0 ? 1 : 0;
                            int right = keyStates[4] < 0 ? 1 : 0;
                            int up = keyStates[1] < 0 ? 1 : 0;
                            int down = keyStates[2] < 0 ? 1 : 0;
                            // neighbouring region for each of the 7 regions: left, right, up, down
                            byte[] neighbours = {6, 1, 3, 3, 0, 2, 0, 4, 1, 5, 1, 5, 0, 4, 0, 0, 3, 5, 1, 0, 4, 6, 2, 0, 5, 0,
                                    2, 0};
                            int previousRegion;
                            int nextRegion = previousRegion = currentIndex;
                            // Arrows follow the table above. An entry equal to the current region
                            // means there is no move that way.
                            if (left != 0) {
                                nextRegion = neighbours[currentIndex * 4 + 0];
                            } else if (right != 0) {
                                nextRegion = neighbours[currentIndex * 4 + 1];
                            } else if (up != 0) {
                                nextRegion = neighbours[currentIndex * 4 + 2];
                            } else if (down != 0) {
                                nextRegion = neighbours[currentIndex * 4 + 3];
                            }
                            if (nextRegion != previousRegion) {
                                marker.animId = -1;
                                currentIndex = nextRegion;
                            }
                            int count = 0;
                            // Two passes over locationOrder. The first counts the unlocked
                            // locations in the region to size the menu; the second stores their
                            // text ids (141 + location). The entry after them is text 400. Icon 7
                            // marks the mission location and icon 25 an unvisited one; the second
                            // wins.
                            for (int pass = 0; pass < 2; pass++) {
                                for (int k = 0; k < Character.locationArea.length; k++) {
                                    byte location = Character.locationOrder[k];
                                    if (Character.locationArea[location] == currentIndex && Character.locationUnlocked[location] == 1) {
                                        if (pass == 1) {
                                            menuItems[count] = 141 + location;
                                            if (Game.progress[25] != -1 && location == Game.progress[24]) {
                                                itemIcons[count] = 7;
                                            }
                                            if (Character.visited[location] == 0) {
                                                itemIcons[count] = 25;
                                            }
                                        }
                                        count++;
                                    }
                                }
                                if (pass == 0) {
                                    initMenu(count, 0, true);
                                    menuItems[count] = 400;
                                    count = 0;
                                }
                            }
                            menuArgs[3] = 401;
                            menuArgs[5] = -1;
                            // Confirming opens the list only on a frame with no arrow pressed.
                            if ((actionPending || keyStates[14] < 0) && left == 0 && up == 0 && right == 0 && down == 0) {
                                mode = 31;
                            }
                            drawMenu(graphics, true, true);
                            byte area = Character.locationArea[focusIndex];
                            int region = currentIndex;
                            int travelMinutes;
                            // Travel time from the current area; 0 shows nothing.
                            if ((travelMinutes = Character.travelTimes[area * 7 + region] & 0xff) > 0) {
                                Character.drawBox(graphics, 120, 251, 120, 21, 13092848, 16777215, 0);
                                fontRenderer.drawString(graphics, Game.formatTime(travelMinutes * 60L, false), 123, 253,
                                        Graphics.LEFT | Graphics.TOP, 1);
                            }
                        }
                    }
                    graphics.setClip(0, 0, 240, 320);
                    if (marker.animId == -1) {
                        marker.setAnim(2);
                    }
                    // Leaving the map frees its sheet and the background.
                    if (screenId != 17) {
                        fontCache[5] = null;
                        background = null;
                        System.gc();
                    }
                    tick++;
                    break;
                }
            case 18:
                {
                    // Screen 18: tabbed panel. Modes 24, 26 and 27 are tabs. Mode 25 is reached
                    // once from 24 through flag 0x200. Mode -1 returns to play, and 77 to 79
                    // handle the friends list.
                    Sprite panel = effects[7];
                    switch (mode) {
                        // idleTime starts at 1000, so mode 0's idle animation code runs straight
                        // away.
                        case -1:
                            GloftMMN.playEffect(3);
                            setScreen(10);
                            mode = 0;
                            Game.drawHud(graphics, true, true);
                            Character.idleTime = 1000L;
                            Game.shopSelection = null;
                            tick = 0;
                            break;
                        case 24:
                            if (tick == 0 || needsRedraw) {
                                panel.posX = 30720;
                                panel.posY = 40960;
                                panel.setAnim(13);
                                panel.paint(graphics);
                            }
                            if (keyStates[13] >= 0 && !actionPending) {
                                break;
                            }
                            mode = -1;
                            // Flag 0x200 diverts the first close into mode 25 and clears itself.
                            // tick -1 becomes 0 after the increment at the end.
                            if ((Character.flags & 0x200) != 0) {
                                cursorStates[2] = 0;
                                cursorStates[3] = 0;
                                cursorStates[4] = 0;
                                cursorStates[0] = 0;
                                cursorStates[1] = 0;
                                mode = 25;
                                tick = -1;
                                Character.flags &= ~0x200;
                            }
                            break;
                        case 25:
                            {
                                if (tick == 0 || needsRedraw) {
                                    panel.posX = 30720;
                                    panel.posY = 40960;
                                    panel.setAnim(15);
                                    panel.paint(graphics);
                                }
                                // Mode 25: three pages. cursorStates[0] is the page and [2] to [4]
                                // mark pages seen. An action press moves to the next page until
                                // all three are seen. Then a choice among characters 1 to 3 is
                                // offered, stored in flag 11 as 1 to 3.
                                if (cursorStates[1] == 1) {
                                    updateMenuInput(false);
                                    drawMenu(graphics, false, false);
                                    if (actionPending) {
                                        Character.setFlag(11, 1 + menuArgs[0]);
                                        mode = -1;
                                    }
                                    break;
                                }
                                Sprite pointer = effects[9];
                                pointer.setAnim(17);
                                pointer.posX = 30720;
                                pointer.posY = 40960;
                                pointer.paint(graphics);
                                pointer.update();
                                cursorStates[2 + cursorStates[0]] = 1;
                                if (actionPending) {
                                    if (cursorStates[2] + cursorStates[3] + cursorStates[4] == 3) {
                                        initMenu(3, 0, false);
                                        menuItems[0] = characters[1].stats[1];
                                        menuItems[1] = characters[2].stats[1];
                                        menuItems[2] = characters[3].stats[1];
                                        menuArgs[2] = 812;
                                        menuArgs[3] = 813;
                                        menuArgs[5] = 25;
                                        cursorStates[1] = 1;
                                    } else {
                                        // Acts as a right press.
                                        keyStates[4] = -1;
                                    }
                                }
                                if (keyStates[3] < 0) {
                                    tick = -1;
                                    cursorStates[0]--;
                                    if (cursorStates[0] < 0) {
                                        cursorStates[0] = 2;
                                    }
                                }
                                if (keyStates[4] < 0) {
                                    tick = -1;
                                    cursorStates[0]++;
                                    cursorStates[0] %= 3;
                                }
                                break;
                            }
                        case 26:
                            {
                                graphics.setClip(0, 0, 240, 320);
                                boolean redraw = needsRedraw;
                                if (tick == 0) {
                                    redraw = true;
                                    cursorStates[0] = 0;
                                }
                                // Built once: the stats whose item info lacks bit 0, counted in
                                // the first pass and stored in the second.
                                if (listedStats == null) {
                                    int count = 0;
                                    for (int pass = 0; pass < 2; pass++) {
                                        for (int stat = 0; stat < characters[0].stats.length; stat++) {
                                            if ((Character.getItemInfo(stat, 1) & 1) != 1) {
                                                if (pass == 1) {
                                                    listedStats[count] = stat;
                                                }
                                                count++;
                                            }
                                        }
                                        if (pass == 0) {
                                            listedStats = new int[count];
                                            count = 0;
                                        }
                                    }
                                }
                                // Scrolls two entries at a time. The top index stays within 0 to
                                // length - 4, so 20 entries stop at 16.
                                if (keyStates[1] < 0) {
                                    redraw = true;
                                    cursorStates[0] -= 2;
                                    if (cursorStates[0] < 0) {
                                        cursorStates[0] = 0;
                                    }
                                }
                                if (keyStates[2] < 0) {
                                    redraw = true;
                                    cursorStates[0] += 2;
                                    if (cursorStates[0] >= listedStats.length - 1 - 3) {
                                        cursorStates[0] = listedStats.length - 1 - 3;
                                    }
                                }
                                if (redraw) {
                                    panel.posX = 30720;
                                    panel.posY = 40960;
                                    panel.setAnim(18);
                                    panel.paint(graphics);
                                }
                                Sprite pointer = effects[9];
                                pointer.setAnim(19);
                                pointer.posX = 30720;
                                pointer.posY = 40960;
                                pointer.paint(graphics);
                                pointer.update();
                                if (keyStates[13] >= 0 && keyStates[6] >= 0) {
                                    break;
                                }
                                mode = -1;
                                break;
                            }
                        case 27:
                            {
                                // Mode 27: friends list. cursorStates[2] is the highlighted
                                // visible row, [1] its index in Character.friends and [4] the
                                // previous one. Rows are repainted only when selected or just
                                // left, during the first four frames, or while [4] is -1.
                                Character friend = null;
                                int row = cursorStates[1];
                                int friendId = -1;
                                if (row >= 0) {
                                    friendId = Character.friends[row];
                                }
                                if (friendId >= 0) {
                                    friend = characters[friendId];
                                }
                                if (tick != 0 && !needsRedraw) {
                                    // menuArgs[1] above 0 means a location menu is open, below 0 a
                                    // confirmation dialog, and 0 the plain list.
                                    if (menuArgs[1] > 0) {
                                        drawMenu(graphics, false, false);
                                        updateMenuInput(false);
                                        if (keyStates[14] >= 0 && !actionPending) {
                                            break;
                                        }
                                        if (menuArgs[0] == menuArgs[1] - 1) {
                                            tick = -1;
                                            break;
                                        }
                                        // Location picked from the menu (text id minus 141).
                                        cursorStates[3] = menuItems[menuArgs[0]] - 141;
                                        menuArgs[1] = -1;
                                        // progress[25] above 0 means a friend is already assigned,
                                        // and dialog 881 replaces the offer.
                                        if (Game.progress[25] > 0) {
                                            Character.showDialog(GloftMMN.getText(881), (byte) 40);
                                        } else {
                                            Character.showDialog(new StringBuffer().append(GloftMMN.getText(877))
                                                    .append(GloftMMN.getText(friend.stats[1])).append(GloftMMN.getText(876))
                                                    .append(GloftMMN.getText(141 + cursorStates[3]))
                                                    .append(GloftMMN.getText(878)).toString(), (byte) 40);
                                        }
                                        currentIndex = 0;
                                        break;
                                    }
                                    if (menuArgs[1] < 0) {
                                        drawDialog(graphics);
                                        if (actionPending) {
                                            if (currentIndex == 0) {
                                                tick = -1;
                                                break;
                                            }
                                            if (currentIndex == 1) {
                                                // Records the friend and location. Mode 0 checks
                                                // these before a talk (notice 780).
                                                Game.progress[25] = (byte) friendId;
                                                Game.progress[24] = (byte) cursorStates[3];
                                                Character.showNotice(new StringBuffer().append(GloftMMN.getText(friend.stats[1]))
                                                        .append(GloftMMN.getText(875)).append(GloftMMN.getText(141 + cursorStates[3]))
                                                        .toString());
                                                Character.eventHandled = true;
                                                mode = -1;
                                            }
                                        }
                                        break;
                                    }
                                    panel.posX = 30720;
                                    panel.posY = 40960;
                                    panel.setAnim(20);
                                    int[] listRect = panel.getModuleRect(11);
                                    panel.posX = listRect[0] << 8;
                                    int shown = 0;
                                    int k;
                                    // The list ends at the first entry below 1. Friends that have
                                    // a job are skipped.
                                    for (k = 0; k < Character.friends.length && Character.friends[k] >= 1; k++) {
                                        graphics.setClip(0, 0, 240, 320);
                                        Character candidate = characters[Character.friends[k]];
                                        // friends that already have a job are not listed
                                        if (Game.findJob(candidate.attrs[13]) == -1) {
                                            if (cursorStates[2] == shown) {
                                                panel.setAnim(21);
                                                cursorStates[1] = k;
                                            } else {
                                                panel.setAnim(22 + shown % 2);
                                            }
                                            int[] rowRect = panel.getBounds();
                                            GloftMMN.getText(candidate.stats[1]);
                                            cursorStates[0] = k;
                                            // Rows are stacked by the row height from getBounds,
                                            // in 8.8 units.
                                            panel.posY = (listRect[1] << 8) + shown * (rowRect[3] - rowRect[1]);
                                            if (cursorStates[0] == cursorStates[1] || cursorStates[0] == cursorStates[4] || tick <= 3
                                                    || cursorStates[4] == -1) {
                                                panel.paint(graphics);
                                            }
                                            shown++;
                                        }
                                    }
                                    if (cursorStates[4] == -1) {
                                        cursorStates[4] = 0;
                                    }
                                    // shown of 0 means nobody is listed: text 805 is shown and
                                    // noFreeFriend is set, as the first frame's count has it.
                                    if (shown == 0) {
                                        noFreeFriend = true;
                                        fontRenderer.drawString(graphics, GloftMMN.getText(805), 120, 160, Graphics.HCENTER | Graphics.VCENTER, 0);
                                    } else {
                                        noFreeFriend = false;
                                    }
                                    if (shown > 0) {
                                        if (keyStates[1] < 0) {
                                            cursorStates[4] = cursorStates[1];
                                            cursorStates[2]--;
                                        }
                                        if (keyStates[2] < 0) {
                                            cursorStates[4] = cursorStates[1];
                                            cursorStates[2]++;
                                        }
                                        if (cursorStates[2] < 0) {
                                            cursorStates[2] = shown - 1;
                                        }
                                        cursorStates[2] %= shown;
                                        // The job menu needs progress[31] at 0 and at least one of
                                        // locations 7, 14 and 28 visited.
                                        if (Game.progress[31] == 0 && (Character.visited[14] == 1 || Character.visited[7] == 1
                                                || Character.visited[28] == 1) && (keyStates[14] < 0 || actionPending)) {
                                            initMenu(2, 0, true);
                                            menuArgs[2] = 802;
                                            menuArgs[3] = 791;
                                            menuArgs[5] = -1;
                                            menuItems[0] = 908;
                                            menuItems[1] = 909;
                                            lastSelection = 77;
                                        }
                                    }
                                    if (keyStates[13] >= 0 && keyStates[6] >= 0) {
                                        break;
                                    }
                                    mode = -1;
                                    break;
                                }
                                panel.posX = 30720;
                                panel.posY = 40960;
                                panel.setAnim(20);
                                panel.paint(graphics);
                                if (!needsRedraw) {
                                    cursorStates[2] = 0;
                                    menuArgs[1] = 0;
                                }
                                // First frame: counts friends without a job.
                                int available = 0;
                                for (int k = 0; k < Character.friends.length && Character.friends[k] >= 1; k++) {
                                    Character candidate = characters[Character.friends[k]];
                                    if (Game.findJob(candidate.attrs[13]) == -1) {
                                        available++;
                                    }
                                }
                                noFreeFriend = available == 0;
                                cursorStates[4] = -1;
                                break;
                            }
                        case 77:
                            {
                                drawMenu(graphics, false, false);
                                updateMenuInput(false);
                                Game.drawHud(graphics, false, true);
                                if (keyStates[14] >= 0 && !actionPending) {
                                    break;
                                }
                                if (menuArgs[0] == menuArgs[1] - 1) {
                                    menuArgs[1] = 0;
                                    needsRedraw = true;
                                    mode = 27;
                                    tick = -1;
                                    break;
                                }
                                if (menuArgs[0] == 0) {
                                    // Location texts are 141 + 7 = 148, 141 + 28 = 169 and 141 +
                                    // 14 = 155; 14 is listed only while its item is unused. When
                                    // any is listed, one more entry with text 0 and icon 21
                                    // follows.
                                    initMenu(3, 0, true);
                                    menuArgs[2] = 908;
                                    menuArgs[3] = 781;
                                    menuArgs[5] = -1;
                                    int count = 0;
                                    if (Game.progress[31] == 0) {
                                        if (Character.visited[7] == 1) {
                                            menuItems[count++] = 148;
                                        }
                                        if (Character.visited[28] == 1) {
                                            menuItems[count++] = 169;
                                        }
                                        if (Character.visited[14] == 1 && !Character.itemUsed[14]) {
                                            menuItems[count++] = 155;
                                        }
                                        if (count != 0) {
                                            menuItems[count] = 0;
                                            itemIcons[count] = 21;
                                            count++;
                                        }
                                    }
                                    menuArgs[1] = count;
                                    needsRedraw = true;
                                    mode = 27;
                                    tick = 0;
                                    break;
                                }
                                int friendId = Character.friends[cursorStates[1]];
                                Character friend = characters[friendId];
                                // A friend recorded in progress[25] or [26] cannot be removed, and
                                // a notice says so.
                                if (friendId != Game.progress[25] && friendId != Game.progress[26]) {
                                    currentIndex = 0;
                                    Character.showDialog(new StringBuffer().append(GloftMMN.getText(910)).append("{")
                                            .append(GloftMMN.getText(friend.stats[1])).append("}").toString(), (byte) 40);
                                    mode = 78;
                                } else {
                                    Character.showNotice(new StringBuffer().append(GloftMMN.getText(911)).append("{")
                                            .append(GloftMMN.getText(friend.stats[1])).append("} ").append(GloftMMN.getText(912))
                                            .toString());
                                    mode = 79;
                                }
                                tick = 0;
                                break;
                            }
                        case 78:
                            drawDialog(graphics);
                            if (actionPending) {
                                if (currentIndex == 1) {
                                    // Removal shifts the later friends entries down by one.
                                    characters[Character.friends[cursorStates[1]]].relation = null;
                                    for (int k = cursorStates[1]; k < 24; k++) {
                                        Character.friends[k] = Character.friends[k + 1];
                                    }
                                }
                                mode = 27;
                                tick = -1;
                                menuArgs[1] = 0;
                                needsRedraw = true;
                            }
                            break;
                        case 79:
                            Character.drawMessages(graphics);
                            if (actionPending) {
                                Character.messages.removeAllElements();
                                mode = 27;
                                tick = -1;
                                menuArgs[1] = 0;
                                needsRedraw = true;
                            }
                            break;
                        default:
                            break;
                    }
                    graphics.setClip(0, 0, 240, 320);
                    // First frame or redraw: repaints HUD and world behind the panel, keeping the
                    // guide sprite's position and animation.
                    if (screenId != 10 && (tick == 0 || needsRedraw)) {
                        if (mode != 27 && mode < 77) {
                            Game.drawHud(graphics, true, true);
                        } else {
                            Game.drawHud(graphics, true, mode < 77 && menuArgs[1] == 0);
                        }
                        Sprite guide = effects[7];
                        int savedX = guide.posX;
                        int savedY = guide.posY;
                        int savedAnim = guide.animId;
                        guide.posX = 30720;
                        guide.posY = 40960;
                        Game.hoverIndex = -1;
                        Game.updateWorld(graphics, false);
                        Character.hoverTarget = -1;
                        Game.drawStatusBar(graphics, false);
                        guide.posX = savedX;
                        guide.posY = savedY;
                        guide.animId = savedAnim;
                    }
                    if (screenId != 10 && mode >= 0 && mode != 77 && mode != 78 && mode != 79) {
                        // Tab graphic: modes 24, 26 and 27 become tabs 24, 25 and 26, and
                        // animations 8, 10 and 12.
                        if (mode != 25 && mode > 0) {
                            int tab;
                            if ((tab = mode) > 25) {
                                tab--;
                            }
                            effects[8].setAnim(8 + (tab - 24) * 2);
                            effects[8].posX = 30720;
                            effects[8].posY = 40960;
                            effects[8].sheet.drawFrame(graphics, effects[8].animId - 1, 0, 120, 160, 0, 0, 0);
                            effects[8].paint(graphics);
                            effects[8].update();
                        }
                        // Left and right cycle tabs 24, 26 and 27 with wrap, skipping 25. For
                        // example, left from 24 gives 23, which wraps to 27.
                        if ((Character.flags & 0x200) == 0 && mode != 25 && Character.dialog == null) {
                            if (keyStates[3] == 1) {
                                lastSelection = (byte) (mode - 1);
                                if (lastSelection == 25) {
                                    lastSelection--;
                                }
                                if (lastSelection < 24) {
                                    lastSelection = 27;
                                }
                            }
                            if (keyStates[4] == 1) {
                                lastSelection = (byte) (mode + 1);
                                if (lastSelection == 25) {
                                    lastSelection++;
                                }
                                if (lastSelection > 27) {
                                    lastSelection = 24;
                                }
                            }
                        }
                        if (lastSelection >= 0) {
                            mode = lastSelection;
                            lastSelection = -1;
                            tick = 0;
                            break;
                        }
                        tick++;
                    }
                    break;
                }
            case 19:
                {
                    Character hero = characters[0];
                    Sprite player = actors[0];
                    Sprite panel = effects[7];
                    Sprite highlight = effects[8];
                    graphics.setClip(0, 0, 240, 320);
                    // Screen 19: character creation. The first frame resets appearance stats 4 to
                    // 11 to defaults and starts sound 5.
                    if (!introDone) {
                        background = null;
                        Character.loadSkins(false);
                        for (int slot = 4; slot <= 10; slot += 2) {
                            hero.stats[slot] = 0;
                            hero.stats[slot + 1] = 0;
                        }
                        hero.stats[6] = 0;
                        hero.stats[4] = 0;
                        hero.stats[5] = 9;
                        hero.stats[9] = 17;
                        hero.stats[7] = 41;
                        hero.stats[12] = 1;
                        // stats[7] and stats[9] are row * 8 + shade, with the shade taken from
                        // stats[12]. So 17 stays 17 (row 2, shade 1) and 41 stays 41 (row 5).
                        int colorRow = hero.stats[9] / 8;
                        hero.stats[9] = colorRow * 8 + hero.stats[12];
                        int hairRow = hero.stats[7] / 8;
                        hero.stats[7] = hairRow * 8 + hero.stats[12];
                        hero.loadSprite(7 + hero.stats[0] * 2, 0, true);
                        heroName = GloftMMN.getText(417);
                        currentIndex = 0;
                        needsRedraw = true;
                        try {
                            GloftMMN.openPack("/18");
                            GloftMMN.loadSound(5);
                            GloftMMN.closePack();
                            GloftMMN.playSound(5, 1);
                        } catch (Exception e1) {
                        }
                        introDone = true;
                    }
                    if (currentIndex == -1 || needsRedraw) {
                        graphics.setColor(9806814);
                        graphics.fillRect(0, 0, 240, 320);
                        if (needsRedraw) {
                            if (!shownAgain) {
                                if (hero.stats[0] == 0) {
                                    heroName = GloftMMN.getText(402);
                                } else {
                                    heroName = GloftMMN.getText(417);
                                }
                            } else {
                                shownAgain = false;
                            }
                        }
                        currentIndex = 0;
                        panel.posX = 30720;
                        panel.posY = 40960;
                        panel.setAnim(33);
                        panel.paint(graphics);
                        Game.drawHud(graphics, true, true);
                    }
                    Character.skinLoaded[0] = 0;
                    Character.skinLoaded[1] = 0;
                    int nameDone = 0;
                    if (currentIndex == -1) {
                        break;
                    }
                    if (Character.dialog != null) {
                        drawDialog(graphics);
                        graphics.setColor(0);
                        graphics.fillRect(0, 280, 240, 22);
                        if (actionPending) {
                            if (currentIndex == 0) {
                                Character.dialog = null;
                                currentIndex = -1;
                                break;
                            }
                            GloftMMN.stopSound(5);
                            Character.loadSkins(true);
                            setScreen(10);
                            mode = 67;
                            tick = 0;
                            lastSelection = -1;
                            currentIndex = 0;
                        }
                        break;
                    }
                    // Rows 0 to 9 are gender, name, random, then stats 4, 6 and 8, then stats 5, 7
                    // and 9, then the shade in stats 12. currentIndex 63 is name entry.
                    int spriteId;
                    int gender = ((spriteId = 7 + hero.stats[0] * 2) - 7) / 2;
                    int decrease = keyStates[3] == 1 ? 1 : 0;
                    int increase = keyStates[4] == 1 ? 1 : 0;
                    int moveUp = keyStates[1] == 1 ? 1 : 0;
                    // An action press also moves down a row, except on rows 1 and 2, which use it
                    // themselves.
                    int moveDown = keyStates[2] != 1 && (!actionPending || currentIndex == 2 || currentIndex == 1) ? 0 : 1;
                    // Key 5 on row 1 starts name entry: cursor at 0, no pending key, and heroName
                    // reset to ten '-'.
                    if (currentIndex == 1 && keyStates[5] < 0) {
                        currentIndex = 63;
                        cursorStates[2] = 0;
                        cursorStates[3] = -1;
                        cursorStates[4] = -1;
                        cursorStates[5] = -1;
                        heroName = "----------";
                        plainHeroName = null;
                        clearKeyStates();
                    } else if (currentIndex != 63) {
                        if (moveUp != 0) {
                            currentIndex--;
                        }
                        if (moveDown != 0) {
                            currentIndex++;
                        }
                        if (currentIndex < 0) {
                            currentIndex = 9;
                        }
                        if (currentIndex > 9) {
                            currentIndex = 0;
                        }
                    }
                    int changed = 0;
                    int cursorAnim = 0;
                    int[] rect = null;
                    panel.posX = 30720;
                    panel.posY = 40960;
                    panel.animId = -1;
                    panel.setAnim(33);
                    int layer = -1;
                    int optionCount = -1;
                    if (currentIndex == 3 || currentIndex == 6) {
                        layer = 5;
                    }
                    if (currentIndex == 4 || currentIndex == 7) {
                        layer = 2;
                    }
                    if (currentIndex == 5 || currentIndex == 8) {
                        layer = 4;
                    }
                    if (layer != -1) {
                        // Choices per layer are 1 + modules / modules per choice, so 30 modules at
                        // 6 each give 6. Layer 5 adds the extra entries of the gender's style
                        // list.
                        optionCount = 1 + animations[gender][layer].moduleCount / frameCounts[gender][layer];
                        if (layer == 5) {
                            if (hero.stats[0] == 0) {
                                optionCount += Character.maleStyles.length - 1;
                            } else {
                                optionCount += Character.femaleStyles.length - 1;
                            }
                        }
                        cursorStates[0] = optionCount;
                        cursorStates[1] = layer;
                    }
                    if (currentIndex == 0) {
                        cursorAnim = 35;
                        rect = panel.getModuleRect(26);
                        if (decrease != 0 || increase != 0) {
                            // Switching gender also swaps the default name, but only while it is
                            // still the default.
                            if (hero.stats[0] == 1 && heroName.compareTo(GloftMMN.getText(417)) == 0) {
                                heroName = GloftMMN.getText(402);
                            } else if (hero.stats[0] == 0 && heroName.compareTo(GloftMMN.getText(402)) == 0) {
                                heroName = GloftMMN.getText(417);
                            }
                            hero.stats[0] = (hero.stats[0] + 1) % 2;
                            gender = ((spriteId = 7 + hero.stats[0] * 2) - 7) / 2;
                            player.sheet = bodySheets[gender];
                            for (int slot = 4; slot <= 10; slot += 2) {
                                hero.stats[slot] = 0;
                                hero.stats[slot + 1] = 0;
                            }
                            hero.stats[4] = 0;
                            hero.stats[5] = 9;
                            hero.stats[9] = 17;
                            hero.stats[7] = 41;
                            changed = 1;
                        }
                    } else if (currentIndex == 1) {
                        cursorAnim = 37;
                        rect = panel.getModuleRect(28);
                    } else if (currentIndex == 63) {
                        // plainHeroName keeps the name without the blinking '?', so the marker never
                        // stays in the name.
                        if (plainHeroName == null) {
                            plainHeroName = heroName;
                        } else {
                            heroName = plainHeroName;
                        }
                        // multi-tap letters for each key
                        char[][] keyLetters = {{'A', 'B', 'C'}, {'D', 'E', 'F'}, {'G', 'H', 'I'}, {'J', 'K', 'L'},
                                {'M', 'N', 'O'}, {'P', 'Q', 'R', 'S'}, {'T', 'U', 'V'}, {'W', 'X', 'Y', 'Z'}, {' '}};
                        cursorAnim = 37;
                        rect = panel.getModuleRect(28);
                        Game.drawHud(graphics, false, true);
                        int keyGroup = -1;
                        // Multi-tap entry. The same key again cycles its letters; another key
                        // first commits the pending letter and moves on. cursorStates[2] is the
                        // position (10 when full), [3] the letter within the group, [4] the idle
                        // milliseconds and [5] the pending group or -1. When several keys fire
                        // together, the last test wins.
                        if (cursorStates[2] <= 9) {
                            if (!navKeyUsed) {
                                if (keyStates[1] < 0) {
                                    keyGroup = 0;
                                }
                                if (keyStates[8] < 0) {
                                    keyGroup = 1;
                                }
                                if (keyStates[3] < 0) {
                                    keyGroup = 2;
                                }
                                if (actionPending) {
                                    keyGroup = 3;
                                }
                                if (keyStates[4] < 0) {
                                    keyGroup = 4;
                                }
                                if (keyStates[9] < 0) {
                                    keyGroup = 5;
                                }
                                if (keyStates[2] < 0) {
                                    keyGroup = 6;
                                }
                                if (keyStates[10] < 0) {
                                    keyGroup = 7;
                                }
                                if (keyStates[6] < 0) {
                                    keyGroup = 8;
                                }
                            }
                            if (keyGroup == -1) {
                                cursorStates[4] = (int) (cursorStates[4] + deltaTime);
                            } else {
                                if (cursorStates[5] == keyGroup) {
                                    cursorStates[3]++;
                                    cursorStates[3] %= keyLetters[keyGroup].length;
                                } else {
                                    if (cursorStates[5] >= 0) {
                                        cursorStates[2]++;
                                    }
                                    cursorStates[3] = 0;
                                }
                                cursorStates[5] = keyGroup;
                                cursorStates[4] = 0;
                            }
                        }
                        if (cursorStates[2] <= 9 && cursorStates[5] >= 0) {
                            // Writes the pending letter at the cursor: group 0, letter 1 at
                            // position 2 turns "AB--------" into "ABB-------". After 1000 ms
                            // without a key the letter is committed.
                            heroName = new StringBuffer().append(heroName.substring(0, cursorStates[2]))
                                    .append(keyLetters[cursorStates[5]][cursorStates[3]])
                                    .append(heroName.substring(cursorStates[2] + 1, heroName.length())).toString();
                            if (cursorStates[4] > 1000) {
                                cursorStates[2]++;
                                cursorStates[4] = 0;
                                cursorStates[5] = -1;
                            }
                        }
                        // Blinks '?' at a free cursor two ticks out of four.
                        if (animTimer % 4L < 2L && cursorStates[5] < 0 && cursorStates[2] <= 9) {
                            heroName = new StringBuffer().append(heroName.substring(0, cursorStates[2])).append("?")
                                    .append(heroName.substring(cursorStates[2] + 1, heroName.length())).toString();
                        } else {
                            plainHeroName = heroName;
                        }
                        if (keyStates[13] < 0) {
                            // At position 10 only the last character is cleared. Otherwise the
                            // cursor steps back and both it and the next character become '-'.
                            if (cursorStates[2] > 0) {
                                if (cursorStates[2] == 10) {
                                    cursorStates[2]--;
                                    heroName = new StringBuffer().append(heroName.substring(0, heroName.length() - 1)).append("-")
                                            .toString();
                                } else {
                                    cursorStates[2]--;
                                    heroName = new StringBuffer().append(heroName.substring(0, cursorStates[2])).append("--")
                                            .append(heroName.substring(cursorStates[2] + 2, heroName.length())).toString();
                                }
                                cursorStates[4] = 0;
                                cursorStates[5] = -1;
                                plainHeroName = heroName;
                            }
                        } else if (keyStates[14] < 0 || actionPending && navKeyUsed) {
                            // Finishing cuts the name at the first '?' (63) if any, else at the
                            // first '-' (45). Names of two characters or fewer fall back to the
                            // gender's default and return to row 1.
                            int endChar = 45;
                            if (heroName.indexOf(63) >= 0) {
                                endChar = 63;
                            }
                            int end;
                            if ((end = heroName.indexOf(endChar)) >= 0) {
                                heroName = heroName.substring(0, end);
                            }
                            if (heroName.length() <= 2) {
                                if (hero.stats[0] == 1) {
                                    heroName = GloftMMN.getText(417);
                                } else {
                                    heroName = GloftMMN.getText(402);
                                }
                                currentIndex = 1;
                            } else {
                                currentIndex = 2;
                            }
                            Game.drawHud(graphics, true, true);
                            clearKeyStates();
                            nameDone = 1;
                        }
                    } else if (currentIndex == 2) {
                        cursorAnim = 38;
                        rect = panel.getModuleRect(32);
                        if (actionPending) {
                            // Random look: the ranges match the wrap limits of rows 3 to 8, and
                            // the style range is one smaller for gender 0.
                            int styleCount = 1 + animations[gender][5].moduleCount / frameCounts[gender][5];
                            int maxStyle;
                            if (hero.stats[0] == 0) {
                                maxStyle = styleCount + (Character.maleStyles.length - 1);
                            } else {
                                maxStyle = styleCount + (Character.femaleStyles.length - 1);
                            }
                            maxStyle--;
                            if (hero.stats[0] == 0) {
                                maxStyle--;
                            }
                            hero.stats[4] = GloftMMN.randomInt(0, maxStyle);
                            hero.stats[5] = GloftMMN.randomInt(0, animations[gender][5].paletteCount);
                            hero.stats[6] = GloftMMN.randomInt(0, byteTable[gender].length / 3 - 4);
                            hero.stats[7] = GloftMMN.randomInt(0, animations[gender][2].paletteCount);
                            hero.stats[8] = GloftMMN.randomInt(0, animations[gender][4].moduleCount / frameCounts[gender][4]);
                            hero.stats[9] = GloftMMN.randomInt(0, animations[gender][4].paletteCount);
                            changed = 1;
                        }
                    } else if (currentIndex == 3) {
                        cursorAnim = 39;
                        rect = panel.getModuleRect(34);
                        if (decrease != 0) {
                            hero.stats[4]--;
                        }
                        if (increase != 0) {
                            hero.stats[4]++;
                        }
                        // stats[4] wraps within 0 to optionCount - 2 for gender 1, or optionCount
                        // - 3 for gender 0.
                        int limitOffset = -2;
                        if (hero.stats[0] == 0) {
                            limitOffset = -3;
                        }
                        if (hero.stats[4] < 0) {
                            hero.stats[4] = optionCount + limitOffset;
                        }
                        if (hero.stats[4] > optionCount + limitOffset) {
                            hero.stats[4] = 0;
                        }
                        if (decrease != 0 || increase != 0) {
                            changed = 1;
                        }
                    } else if (currentIndex == 4) {
                        cursorAnim = 39;
                        rect = panel.getModuleRect(34);
                        rect[1] += 21;
                        // byteTable holds three bytes per face and the last four faces are left
                        // out, so 60 bytes give 16 faces.
                        int faceCount = byteTable[gender].length / 3;
                        faceCount -= 4;
                        if (decrease != 0) {
                            hero.stats[6]--;
                        }
                        if (increase != 0) {
                            hero.stats[6]++;
                        }
                        if (hero.stats[6] < 0) {
                            hero.stats[6] = faceCount - 1;
                        }
                        if (hero.stats[6] > faceCount - 1) {
                            hero.stats[6] = 0;
                        }
                        if (decrease != 0 || increase != 0) {
                            changed = 1;
                        }
                    } else if (currentIndex == 5) {
                        cursorAnim = 39;
                        rect = panel.getModuleRect(34);
                        rect[1] += 42;
                        if (decrease != 0) {
                            hero.stats[8]--;
                        }
                        if (increase != 0) {
                            hero.stats[8]++;
                        }
                        // stats[8] ranges from -1 to optionCount - 2.
                        if (hero.stats[8] < -1) {
                            hero.stats[8] = optionCount - 2;
                        }
                        if (hero.stats[8] >= optionCount - 1) {
                            hero.stats[8] = -1;
                        }
                        if (decrease != 0 || increase != 0) {
                            changed = 1;
                        }
                    } else if (currentIndex == 6) {
                        cursorAnim = 42;
                        rect = panel.getModuleRect(34);
                        int paletteCount = animations[gender][5].paletteCount;
                        if (decrease != 0) {
                            hero.stats[5]--;
                        }
                        if (increase != 0) {
                            hero.stats[5]++;
                        }
                        if (hero.stats[5] < 0) {
                            hero.stats[5] = paletteCount - 1;
                        }
                        if (hero.stats[5] > paletteCount - 1) {
                            hero.stats[5] = 0;
                        }
                        if (decrease != 0 || increase != 0) {
                            changed = 1;
                        }
                    } else if (currentIndex == 7) {
                        cursorAnim = 42;
                        rect = panel.getModuleRect(34);
                        rect[1] += 21;
                        int paletteCount = animations[gender][2].paletteCount;
                        if (decrease != 0) {
                            // Steps one whole row of 8. Wrapping goes to the last row at shade 1
                            // (paletteCount - 7), or back to 1.
                            hero.stats[7] -= 8;
                        }
                        if (increase != 0) {
                            hero.stats[7] += 8;
                        }
                        if (hero.stats[7] < 1) {
                            hero.stats[7] = paletteCount - 8 + 1;
                        }
                        if (hero.stats[7] > paletteCount - 1) {
                            hero.stats[7] = 1;
                        }
                        if (decrease != 0 || increase != 0) {
                            changed = 1;
                        }
                    } else if (currentIndex == 8) {
                        cursorAnim = 42;
                        rect = panel.getModuleRect(34);
                        rect[1] += 42;
                        int paletteCount = animations[gender][4].paletteCount;
                        if (decrease != 0) {
                            hero.stats[9] -= 8;
                        }
                        if (increase != 0) {
                            hero.stats[9] += 8;
                        }
                        if (hero.stats[9] < 1) {
                            hero.stats[9] = paletteCount - 8 + 1;
                        }
                        if (hero.stats[9] > paletteCount - 1) {
                            hero.stats[9] = 1;
                        }
                        if (decrease != 0 || increase != 0) {
                            changed = 1;
                        }
                    } else if (currentIndex == 9) {
                        cursorAnim = 45;
                        rect = panel.getModuleRect(41);
                        if (decrease != 0) {
                            hero.stats[12]--;
                        }
                        if (increase != 0) {
                            hero.stats[12]++;
                        }
                        // The shade wraps within 1 to palette.length - 1 and is applied to both
                        // stats[7] and stats[9].
                        if (hero.stats[12] < 1) {
                            hero.stats[12] = palette.length - 1;
                        }
                        if (hero.stats[12] >= palette.length) {
                            hero.stats[12] = 1;
                        }
                        if (decrease != 0 || increase != 0) {
                            int colorRow = hero.stats[9] / 8;
                            hero.stats[9] = colorRow * 8 + hero.stats[12];
                            int hairRow = hero.stats[7] / 8;
                            hero.stats[7] = hairRow * 8 + hero.stats[12];
                            changed = 1;
                        }
                    }
                    if (currentIndex != 63 && (moveUp != 0 || moveDown != 0 || changed != 0 || nameDone != 0)) {
                        panel.posX = 30720;
                        panel.posY = 40960;
                        panel.setAnim(33);
                        panel.paint(graphics);
                    }
                    if (nameDone == 0) {
                        // Rows with a single cursor draw it now; rows 3 to 8 draw theirs after the
                        // panel.
                        if (rect != null && cursorAnim != 39 && cursorAnim != 42) {
                            graphics.setClip(0, 0, 240, 320);
                            panel.posX = rect[0] << 8;
                            panel.posY = rect[1] << 8;
                            panel.animId = -1;
                            panel.setAnim(cursorAnim);
                            panel.paint(graphics);
                            if (currentIndex == 0 || currentIndex == 9) {
                                if (currentIndex == 0) {
                                    highlight.setAnim(36);
                                } else {
                                    highlight.setAnim(46);
                                }
                                highlight.posX = panel.posX;
                                highlight.posY = panel.posY;
                                highlight.paint(graphics);
                                highlight.update();
                            }
                        }
                        graphics.setClip(0, 0, 240, 320);
                        // Dropping the cached images makes loadSprite rebuild the hero with the
                        // new stats.
                        if (changed != 0) {
                            for (int set = 0; set < animations.length; set++) {
                                for (int layerIndex = 0; layerIndex < animations[set].length; layerIndex++) {
                                    if (animations[gender][layerIndex] != null) {
                                        animations[gender][layerIndex].imageCache = null;
                                    }
                                }
                            }
                            hero.loadSprite(spriteId, 0, true);
                        }
                        panel.posX = 30720;
                        panel.posY = 40960;
                        if (cursorAnim == 39) {
                            panel.setAnim(41);
                        } else {
                            panel.setAnim(34);
                        }
                        panel.paint(graphics);
                        if ((cursorAnim == 39 || cursorAnim == 42) && rect != null) {
                            graphics.setClip(0, 0, 240, 320);
                            if (cursorAnim == 42) {
                                panel.setAnim(44);
                                panel.paint(graphics);
                            }
                            panel.posX = rect[0] << 8;
                            panel.posY = rect[1] << 8;
                            panel.animId = -1;
                            panel.setAnim(cursorAnim);
                            panel.paint(graphics);
                            highlight.posX = panel.posX;
                            highlight.posY = panel.posY;
                            if (cursorAnim == 39) {
                                highlight.setAnim(40);
                            } else {
                                highlight.setAnim(43);
                            }
                            highlight.paint(graphics);
                            highlight.update();
                        }
                    }
                    // Key 14 asks for confirmation. Answer 0 closes the dialog; any other answer
                    // starts play in mode 67.
                    if (currentIndex != 63 && keyStates[14] < 0) {
                        Character.showDialog(GloftMMN.getText(865), (byte) -56);
                        currentIndex = 0;
                    }
                    break;
                }
            case 20:
                {
                    // Screen 20: shop. Modes 40 (clothes), 59 (owned items) and 62 share the list
                    // code below. Modes 45 to 50 edit objects on a level, 52 to 55 edit the
                    // outfit, and 66 unloads.
                    Sprite menuPanel = effects[13];
                    Sprite selector = effects[15];
                    Sprite footer = effects[16];
                    Character hero = characters[0];
                    int skipOverlay = 0;
                    if (menuPanel != null) {
                        menuPanel.posX = 30720;
                        menuPanel.posY = 40960;
                    }
                    int refresh = 1;
                    // For the list modes, cursorStates[1] is the selected row and [2] the tab (0
                    // or 1). [3] is the page of 9 rows, [4] the row count, and [5] a repaint
                    // counter where 2 forces a repaint.
                    if (mode == 40 || mode == 59 || mode == 62) {
                        if (keyStates[3] < 0) {
                            cursorStates[1] = 0;
                            cursorStates[2] = 0;
                            cursorStates[5] = 2;
                        } else if (keyStates[4] < 0) {
                            cursorStates[1] = 0;
                            cursorStates[2] = 1;
                            cursorStates[5] = 2;
                        }
                        // Row counts are 43 or 48 for tab 0 and 12 or 15 for tab 1, by gender,
                        // plus one extra row outside mode 59. Mode 62 uses attrs[1] rows.
                        if (mode == 62) {
                            cursorStates[4] = characters[0].attrs[1] - 1;
                        } else if (cursorStates[2] == 0) {
                            if (characters[0].stats[0] == 0) {
                                cursorStates[4] = 43;
                            } else {
                                cursorStates[4] = 48;
                            }
                        } else if (characters[0].stats[0] == 0) {
                            cursorStates[4] = 12;
                        } else {
                            cursorStates[4] = 15;
                        }
                        if (mode != 59) {
                            cursorStates[4]++;
                        }
                        // Mode 59 lists only owned items: ownedItems holds their numbers, and the row
                        // count is how many there are plus one.
                        if (mode == 59) {
                            ownedCount = 0;
                            for (int item = 0; item < cursorStates[4]; item++) {
                                int owned;
                                if (cursorStates[2] == 0) {
                                    owned = Character.findItem(item, -1);
                                } else {
                                    owned = Character.findItem(-1, item);
                                }
                                if (owned != -1) {
                                    ownedItems[ownedCount++] = item;
                                }
                            }
                            cursorStates[4] = ownedCount + 1;
                        }
                        // Up fires when keyStates[1] is 1 or above 2, or when tappedKey is 1; down
                        // does the same with slot 2 and tappedKey 2. Rows stay within 0 to count -
                        // 1 without wrapping, and any move clears tappedKey.
                        if (keyStates[1] <= 2 && keyStates[1] != 1 && tappedKey != 1) {
                            if (keyStates[2] <= 2 && keyStates[2] != 1 && tappedKey != 2) {
                                if (currentIndex != 0 && keyStates[3] >= 0 && keyStates[4] >= 0) {
                                    refresh = 0;
                                }
                            } else {
                                tappedKey = 0;
                                if (cursorStates[1] < cursorStates[4] - 1) {
                                    cursorStates[5] = 0;
                                    cursorStates[1]++;
                                }
                            }
                        } else {
                            tappedKey = 0;
                            if (cursorStates[1] > 0) {
                                cursorStates[5] = 0;
                                cursorStates[1]--;
                            }
                        }
                        int firstDraw = 0;
                        // First frame: screenId is set to 18 just for the drawHud call, then back
                        // to 20 before the world is drawn.
                        if (currentIndex == 0 || needsRedraw) {
                            screenId = 18;
                            Game.drawHud(graphics, true, true);
                            screenId = 20;
                            Game.updateWorld(graphics, false);
                            Game.drawStatusBar(graphics, false);
                            currentIndex = 1;
                            firstDraw = 1;
                        }
                        cursorStates[3] = cursorStates[1] / 9;
                        if (refresh != 0 || cursorStates[5] == 2 || firstDraw != 0) {
                            if (mode == 59) {
                                menuPanel.setAnim(2);
                            } else if (mode == 62) {
                                menuPanel.setAnim(1);
                            } else {
                                menuPanel.setAnim(0);
                            }
                            menuPanel.paint(graphics);
                        }
                        if (mode != 62) {
                            menuPanel.setAnim(4 + cursorStates[2] * 2);
                            menuPanel.paint(graphics);
                        }
                        if (mode != 62) {
                            selector.posX = 30720;
                            selector.posY = 40960;
                            selector.setAnim(4 + cursorStates[2] * 2 + 1);
                            selector.paint(graphics);
                            selector.update();
                        }
                        footer.posX = 30720;
                        footer.posY = 40960;
                        footer.setAnim(8);
                        footer.paint(graphics);
                        footer.update();
                        cursorStates[5]++;
                    }
                    int packed = -1;
                    int itemId = -1;
                    int variant = -1;
                    int paletteIndex = -1;
                    int entryIndex = -1;
                    Sprite selected = null;
                    // Modes 47 to 50: cursorStates[12] picks an (object, item) pair from idBuffer,
                    // and the item's packed byte supplies the palette and variant.
                    if (mode == 47 || mode == 48 || mode == 49 || mode == 50) {
                        int slot = cursorStates[12];
                        Game.selectedBuilding = idBuffer[slot * 2 + 0];
                        selected = Game.objectSprites[Game.selectedBuilding];
                        itemId = idBuffer[cursorStates[12] * 2 + 1];
                        // high nibble: palette, low nibble: variant
                        paletteIndex = ((packed = animTable[itemId - 1] & 0xff) & 0xf0) >> 4;
                        selected.sheet.palette = paletteIndex;
                        cursorStates[14] = paletteIndex;
                        variant = (packed & 0xf) >> 0;
                        selected.setAnim(Game.getObjectAnim(Game.objects[Game.selectedBuilding][0], variant));
                        selected.getBounds();
                        short price = -1;
                        int offset;
                        // shortTable has 17 shorts per row: [0] level, [1] object type, [2] item
                        // id, and from [3] one price per variant. Row 2 starts at 34, so its
                        // variant 1 price is at 38.
                        for (int entry = 0; entry < 64 && (offset = entry * 17) < shortTable.length; entry++) {
                            if (shortTable[offset + 2] == itemId) {
                                entryIndex = entry;
                                price = shortTable[offset + 3 + variant];
                                break;
                            }
                        }
                        cursorStates[19] = price;
                        // Images are built only when the palette's cached image is missing.
                        if (selected.sheet.imageCache == null || selected.sheet.imageCache[paletteIndex] == null) {
                            selected.sheet.imageCache = null;
                            selected.sheet.buildImages(paletteIndex, 0, -1, -1, paletteIndex);
                        }
                    }
                    switch (mode) {
                        case 36:
                            {
                                // Mode 36 shows a loading message for one frame, then loads the
                                // shop sheet and its four sprites and enters the queued mode.
                                // savedFocus lets mode 66 return to this location.
                                if (currentIndex == 0) {
                                    graphics.setColor(0);
                                    graphics.fillRect(0, 0, 240, 320);
                                    fontRenderer.drawString(graphics, GloftMMN.getText(829), 120, 160, Graphics.HCENTER | Graphics.VCENTER, 0);
                                    currentIndex++;
                                    break;
                                }
                                currentIndex = 0;
                                if (firstRun) {
                                    Game.bufferImage = null;
                                }
                                GloftMMN.openPack("/10");
                                loadSpriteInto(4, fontCache, 4, true, true, 1, true);
                                GloftMMN.closePack();
                                effects[13] = new Sprite(fontCache[4], 0, 0, null);
                                effects[14] = new Sprite(fontCache[4], 0, 0, null);
                                effects[15] = new Sprite(fontCache[4], 0, 0, null);
                                effects[16] = new Sprite(fontCache[4], 0, 0, null);
                                mode = lastSelection;
                                animCounters[0] = 0;
                                savedFocus = focusIndex;
                                break;
                            }
                        case 37:
                            graphics.setColor(0);
                            graphics.fillRect(0, 0, 240, 320);
                            initMenu(3, 0, false);
                            for (int k = 0; k < 3; k++) {
                                menuItems[k] = 815 + k;
                            }
                            menuArgs[2] = 818;
                            menuArgs[3] = 819;
                            menuArgs[5] = -1;
                            currentIndex = 0;
                            mode = 38;
                            break;
                        case 38:
                            if (needsRedraw) {
                                graphics.setColor(0);
                                graphics.fillRect(0, 0, 240, 320);
                            }
                            updateMenuInput(false);
                            drawMenu(graphics, false, false);
                            if (actionPending) {
                                graphics.setColor(0);
                                graphics.fillRect(0, 0, 240, 320);
                                fontRenderer.drawString(graphics, GloftMMN.getText(829), 120, 160, Graphics.HCENTER | Graphics.VCENTER, 0);
                                int choice;
                                // Choice 0 opens clothes (39). Choices 1 and 2 pick a level in
                                // mode 45 first, then continue to 46 or 52.
                                if ((choice = menuArgs[0]) == 0) {
                                    mode = 39;
                                    break;
                                }
                                cursorStates[20] = focusIndex;
                                currentIndex = -1;
                                mode = 45;
                                if (choice == 1) {
                                    lastSelection = 46;
                                    break;
                                }
                                lastSelection = 52;
                            }
                            break;
                        case 39:
                        case 58:
                        case 61:
                            // Modes 39, 58 and 61 unload the map and enter 40, 59 or 62. Mode 61
                            // also saves stats 4 and 5 for cancelling.
                            GloftMMN.packName = null;
                            GloftMMN.packData = null;
                            Game.unloadMap();
                            Character.loadSkins(false);
                            GloftMMN.loadTexts("/3", 0);
                            if (mode == 58) {
                                mode = 59;
                            } else if (mode == 61) {
                                cursorStates[15] = hero.stats[4];
                                cursorStates[16] = hero.stats[5];
                                mode = 62;
                            } else {
                                mode = 40;
                            }
                            cursorStates[0] = -1;
                            cursorStates[1] = 0;
                            cursorStates[2] = 0;
                            cursorStates[5] = 2;
                            currentIndex = 0;
                            break;
                        case 40:
                            if (actionPending) {
                                mode = 41;
                                // The colour comes from stats[7] on tab 0 and stats[9] on tab 1.
                                int statSlot = 7;
                                if (cursorStates[2] == 1) {
                                    statSlot = 9;
                                }
                                cursorStates[10] = characters[0].stats[statSlot];
                            }
                            break;
                        case 41:
                        case 60:
                        case 64:
                            {
                                Sprite preview = effects[14];
                                // Row within the page: row 20 is page 2, row 2.
                                int row = cursorStates[1] - cursorStates[3] * 9;
                                cursorStates[0] = row;
                                preview.setAnim(12);
                                preview.posX = cursorStates[6] << 8;
                                preview.posY = cursorStates[7] << 8;
                                preview.paint(graphics);
                                preview.update();
                                cursorStates[0] = -1;
                                if (mode != 64) {
                                    menuPanel.paint(graphics);
                                }
                                footer.paint(graphics);
                                footer.update();
                                // After the preview, mode 64 needs money of at least 10, and mode
                                // 60 wears the item and returns to 59. Otherwise the price from
                                // clothesPrices (by gender, tab and row) must be covered.
                                if (preview.isAnimDone()) {
                                    if (mode == 64) {
                                        if (hero.stats[Character.MONEY] >= 10) {
                                            mode = 63;
                                            currentIndex = 0;
                                            break;
                                        }
                                        mode = 57;
                                        lastSelection = 62;
                                        Character.showNoticeId(434);
                                        break;
                                    }
                                    if (mode == 60) {
                                        hero.stats[8] = cursorStates[11];
                                        hero.stats[9] = cursorStates[12];
                                        hero.stats[6] = cursorStates[13];
                                        hero.stats[7] = cursorStates[14];
                                        cursorStates[1] = 0;
                                        mode = 59;
                                        currentIndex = 0;
                                        Game.progress[14] = 1;
                                        break;
                                    }
                                    byte price = clothesPrices[hero.stats[0]][cursorStates[2]][cursorStates[1]];
                                    if (hero.stats[Character.MONEY] >= price) {
                                        mode = 42;
                                        currentIndex = 0;
                                        break;
                                    }
                                    mode = 57;
                                    lastSelection = 40;
                                    Character.showNoticeId(434);
                                }
                                break;
                            }
                        case 42:
                            {
                                int moved = 1;
                                // Only the colour row changes and the shade is kept: 19 is row 2,
                                // shade 3, and right gives 27. Rows wrap within paletteCount / 8.
                                int colorRow = cursorStates[10] / 8;
                                int shade = cursorStates[10] % 8;
                                if (keyStates[3] < 0) {
                                    colorRow--;
                                } else if (keyStates[4] < 0) {
                                    colorRow++;
                                } else {
                                    moved = 0;
                                }
                                TextRenderer layerSheet;
                                if (cursorStates[2] == 1) {
                                    layerSheet = animations[hero.stats[0]][4];
                                } else {
                                    layerSheet = animations[hero.stats[0]][2];
                                }
                                int rowCount = layerSheet.paletteCount / 8;
                                if (colorRow >= rowCount) {
                                    colorRow = 0;
                                }
                                if (colorRow < 0) {
                                    colorRow = rowCount - 1;
                                }
                                cursorStates[10] = colorRow * 8 + shade;
                                if (moved != 0 || currentIndex == 0) {
                                    cursorStates[5] = 2;
                                    currentIndex = 1;
                                    menuPanel.setAnim(0);
                                    menuPanel.paint(graphics);
                                }
                                menuPanel.setAnim(4 + cursorStates[2] * 2);
                                menuPanel.paint(graphics);
                                footer.setAnim(15);
                                footer.paint(graphics);
                                footer.update();
                                if (actionPending) {
                                    mode = 43;
                                    currentIndex = -1;
                                }
                                break;
                            }
                        case 43:
                            {
                                byte price = clothesPrices[hero.stats[0]][cursorStates[2]][cursorStates[1]];
                                if (currentIndex == -1) {
                                    Character.showDialog(new StringBuffer().append(GloftMMN.getText(864)).append(" $")
                                            .append(Game.formatMoney(price)).toString(), (byte) -56);
                                    currentIndex = 0;
                                    break;
                                }
                                drawDialog(graphics);
                                if (actionPending) {
                                    if (currentIndex == 0) {
                                        skipOverlay = 1;
                                        mode = 42;
                                        break;
                                    }
                                    if (currentIndex == 1) {
                                        // Row 0 is the extra row, so the item number is row - 1.
                                        int item = cursorStates[1] - 1;
                                        if (cursorStates[2] == 0) {
                                            Character.buyItem(item, -1, (byte) cursorStates[10]);
                                        } else {
                                            Character.buyItem(-1, item, (byte) cursorStates[10]);
                                        }
                                        mode = 56;
                                        lastSelection = 44;
                                        currentIndex = -1;
                                        tick = 0;
                                        // Money before and after is kept in statValues[70] and
                                        // [71]; mode 56 applies [71].
                                        Game.statValues[70] = hero.stats[Character.MONEY];
                                        Game.statValues[71] = hero.stats[Character.MONEY] - price;
                                    }
                                }
                                break;
                            }
                        case 44:
                            if (currentIndex == -1) {
                                Character.showDialog(GloftMMN.getText(863), (byte) -56);
                                currentIndex = 0;
                                break;
                            }
                            drawDialog(graphics);
                            if (actionPending) {
                                if (currentIndex != 0 && currentIndex == 1) {
                                    hero.stats[8] = cursorStates[11];
                                    hero.stats[9] = cursorStates[12];
                                    hero.stats[6] = cursorStates[13];
                                    hero.stats[7] = cursorStates[14];
                                    Game.progress[14] = 1;
                                }
                                cursorStates[1] = 0;
                                mode = 40;
                                currentIndex = 0;
                                skipOverlay = 1;
                            }
                            break;
                        case 45:
                            if (currentIndex == -1) {
                                graphics.setColor(0);
                                graphics.fillRect(0, 0, 240, 320);
                                initMenu(2, 0, true);
                                menuArgs[2] = 830;
                                menuArgs[3] = 831;
                                menuItems[0] = 832;
                                menuItems[1] = 833;
                                currentIndex = 0;
                                break;
                            }
                            updateMenuInput(false);
                            drawMenu(graphics, false, false);
                            if (actionPending) {
                                graphics.setColor(0);
                                graphics.fillRect(0, 0, 240, 320);
                                fontRenderer.drawString(graphics, GloftMMN.getText(829), 120, 160, Graphics.HCENTER | Graphics.VCENTER, 0);
                                int choice;
                                if ((choice = menuArgs[0]) == 0) {
                                    // The level is 22 or 34 once progress[0] reaches 30, else 0 or
                                    // 1.
                                    if (Game.progress[0] >= 30) {
                                        cursorStates[11] = 22;
                                    } else {
                                        cursorStates[11] = 0;
                                    }
                                    Game.loadStep = 0;
                                    mode = lastSelection;
                                    break;
                                }
                                if (choice == 1) {
                                    if (Game.progress[0] >= 30) {
                                        cursorStates[11] = 34;
                                    } else {
                                        cursorStates[11] = 1;
                                    }
                                    Game.loadStep = 0;
                                    mode = lastSelection;
                                    break;
                                }
                                mode = 66;
                            }
                            break;
                        case 46:
                            focusIndex = cursorStates[11];
                            if (Game.loadStep == 0) {
                                Character.currentText = GloftMMN.getText(829);
                            }
                            // loadLevel runs in steps. Once it is done, objects on this level
                            // whose type and item match a shortTable row are collected into
                            // idBuffer.
                            if (Game.loadLevel(graphics, focusIndex)) {
                                mode = 47;
                                Game.mapDirty = true;
                                cursorStates[0] = -1;
                                cursorStates[12] = 0;
                                cursorStates[13] = 0;
                                int offset;
                                for (int entry = 0; entry < 64 && (offset = entry * 17) < shortTable.length; entry++) {
                                    short level = shortTable[offset + 0];
                                    short objectType = shortTable[offset + 1];
                                    for (int obj = 0; obj < Game.objectCount; obj++) {
                                        if ((Game.objects[obj][0] & 0xff) == objectType && focusIndex == level
                                                && shortTable[offset + 2] == Game.objects[obj][10]) {
                                            int found = cursorStates[13];
                                            idBuffer[found * 2 + 0] = obj;
                                            idBuffer[found * 2 + 1] = shortTable[offset + 2];
                                            cursorStates[13]++;
                                        }
                                    }
                                }
                                screenId = 18;
                                Game.drawHud(graphics, true, true);
                                screenId = 20;
                                Game.updateWorld(graphics, false);
                                Game.drawStatusBar(graphics, false);
                                Character.currentText = null;
                                break;
                            }
                            if (Game.loadStep == 1) {
                                graphics.setClip(0, 0, 240, 320);
                                fontRenderer.drawString(graphics, Character.currentText, 120, 160, Graphics.HCENTER | Graphics.VCENTER, 0);
                            }
                            break;
                        case 47:
                            {
                                short tileX = Game.objects[Game.selectedBuilding][1];
                                short tileY = Game.objects[Game.selectedBuilding][2];
                                Game.centerOn(tileX, tileY, hero.position);
                                followCharacter(hero);
                                Game.drawMap(graphics);
                                Game.mapDirty = false;
                                // By precedence the whole difference is shifted to 8.8. The y
                                // value moves 38 down past the HUD.
                                selected.posX = tileX - Game.cameraX + 0 << 8;
                                selected.posY = tileY - Game.cameraY + 38 << 8;
                                int[] bounds = selected.getBounds();
                                Sprite arrow = effects[2];
                                // The arrow sits at the top centre of the bounds, which are
                                // already in 8.8 units.
                                arrow.posX = bounds[2] + bounds[0] >> 1;
                                arrow.posY = bounds[1];
                                arrow.setAnim(27);
                                arrow.paint(graphics);
                                arrow.update();
                                // A red box blinks around the object when it has any width.
                                if (animTimer % 4L < 2L && bounds[2] - bounds[0] != 0) {
                                    int[] box = selected.getBounds();
                                    graphics.setColor(16711680);
                                    graphics.drawRect(box[0] >> 8, box[1] >> 8, box[2] - box[0] >> 8, box[3] - box[1] >> 8);
                                }
                                if (keyStates[3] < 0) {
                                    Game.lastCameraX = -1000;
                                    Game.mapDirty = true;
                                    cursorStates[12]--;
                                }
                                if (keyStates[4] < 0) {
                                    Game.lastCameraX = -1000;
                                    Game.mapDirty = true;
                                    cursorStates[12]++;
                                }
                                if (cursorStates[12] < 0) {
                                    cursorStates[12] = cursorStates[13] - 1;
                                }
                                if (cursorStates[12] >= cursorStates[13]) {
                                    cursorStates[12] = 0;
                                }
                                // Back (key 13 or 11) returns to level choice.
                                if (keyStates[13] < 0 || keyStates[11] < 0) {
                                    GloftMMN.playEffect(3);
                                    mode = 45;
                                    lastSelection = 46;
                                    currentIndex = -1;
                                }
                                if (actionPending) {
                                    // The packed byte is saved, so cancelling in 48 to 50 restores
                                    // it.
                                    cursorStates[18] = packed;
                                    mode = 48;
                                }
                                break;
                            }
                        case 48:
                            {
                                int variantCount = Game.getObjectProperty(Game.objects[Game.selectedBuilding][0], 3, -1);
                                // Skips variants with a negative price. At least one variant needs
                                // a price of 0 or more, or these loops never end.
                                while (shortTable[entryIndex * 17 + 3 + variant] < 0) {
                                    if (++variant >= variantCount) {
                                        variant = 0;
                                    }
                                }
                                menuPanel.setAnim(16);
                                menuPanel.paint(graphics);
                                selector.posX = menuPanel.posX;
                                selector.posY = menuPanel.posY;
                                selector.setAnim(18);
                                selector.paint(graphics);
                                selector.update();
                                menuPanel.setAnim(19);
                                menuPanel.paint(graphics);
                                if (keyStates[13] < 0) {
                                    GloftMMN.playEffect(3);
                                    animTable[itemId - 1] = (byte) cursorStates[18];
                                    mode = 47;
                                    break;
                                }
                                if (!actionPending && keyStates[14] >= 0) {
                                    if (keyStates[3] < 0) {
                                        do {
                                            if (--variant < 0) {
                                                variant = variantCount - 1;
                                            }
                                        } while (shortTable[entryIndex * 17 + 3 + variant] < 0);
                                    }
                                    if (keyStates[4] < 0) {
                                        do {
                                            if (++variant >= variantCount) {
                                                variant = 0;
                                            }
                                        } while (shortTable[entryIndex * 17 + 3 + variant] < 0);
                                    }
                                    // Stores the variant in the low nibble and keeps the palette.
                                    animTable[itemId - 1] &= 0xf0;
                                    animTable[itemId - 1] |= variant << 0;
                                    break;
                                }
                                mode = 49;
                                break;
                            }
                        case 49:
                            {
                                menuPanel.setAnim(16);
                                menuPanel.paint(graphics);
                                menuPanel.setAnim(19);
                                menuPanel.paint(graphics);
                                selector.posX = menuPanel.posX;
                                selector.posY = menuPanel.posY;
                                selector.setAnim(20);
                                selector.paint(graphics);
                                selector.update();
                                if (keyStates[3] < 0 || keyStates[4] < 0) {
                                    if (keyStates[3] < 0) {
                                        paletteIndex--;
                                    }
                                    if (keyStates[4] < 0) {
                                        paletteIndex++;
                                    }
                                    // There are paletteCount / 3 palettes, and the choice wraps.
                                    if (paletteIndex >= selected.sheet.paletteCount / 3) {
                                        paletteIndex = 0;
                                    } else if (paletteIndex < 0) {
                                        paletteIndex = selected.sheet.paletteCount / 3 - 1;
                                    }
                                    // Stores the palette in the high nibble and keeps the variant.
                                    animTable[itemId - 1] &= 0xf;
                                    animTable[itemId - 1] |= paletteIndex << 4;
                                    // keep only the palettes still used by objects sharing this sheet
                                    byte[] inUse = new byte[selected.sheet.imageCache.length];
                                    selected.sheet.buildImages(paletteIndex, 0, -1, -1, paletteIndex);
                                    inUse[paletteIndex] = 1;
                                    for (int obj = 0; obj < Game.objectSprites.length; obj++) {
                                        Sprite other;
                                        short otherPalette;
                                        if ((other = Game.objectSprites[obj]) != null && other.sheet == selected.sheet
                                                && (otherPalette = Game.objects[obj][4]) >= 0) {
                                            inUse[otherPalette] = 1;
                                        }
                                    }
                                    for (int k = 0; k < selected.sheet.imageCache.length; k++) {
                                        if (inUse[k] == 0) {
                                            selected.sheet.imageCache[k] = null;
                                        }
                                    }
                                    System.gc();
                                }
                                if (keyStates[13] < 0) {
                                    GloftMMN.playEffect(3);
                                    animTable[itemId - 1] = (byte) cursorStates[18];
                                    mode = 48;
                                }
                                if (!actionPending && keyStates[14] >= 0) {
                                    break;
                                }
                                mode = 50;
                                currentIndex = -1;
                                break;
                            }
                        case 50:
                            {
                                int price = cursorStates[19];
                                // Not enough money: a notice is shown, the packed byte is
                                // restored, and the mode returns to 47.
                                if (hero.stats[Character.MONEY] < price) {
                                    if (currentIndex == -1) {
                                        Character.showNoticeId(434);
                                        currentIndex = 0;
                                    }
                                    Character.drawMessages(graphics);
                                    if (actionPending) {
                                        animTable[itemId - 1] = (byte) cursorStates[18];
                                        Character.messages.removeAllElements();
                                        mode = 47;
                                    }
                                    break;
                                }
                                if (currentIndex == -1) {
                                    Character.showDialog(new StringBuffer().append(GloftMMN.getText(864)).append(" $")
                                            .append(Game.formatMoney(price)).toString(), (byte) -56);
                                    currentIndex = 0;
                                    break;
                                }
                                drawDialog(graphics);
                                if (actionPending) {
                                    if (currentIndex == 0) {
                                        animTable[itemId - 1] = (byte) cursorStates[18];
                                        mode = 47;
                                        break;
                                    }
                                    if (currentIndex == 1) {
                                        // On purchase, the palette is stored on the object, its
                                        // size and pixel bounds are recomputed, and the map is
                                        // refreshed.
                                        hero.stats[Character.MONEY] -= price;
                                        mode = 47;
                                        short[] object = Game.objects[Game.selectedBuilding];
                                        object[4] = (short) selected.sheet.palette;
                                        Game.objectSizeX[Game.selectedBuilding] = (byte) Game.getObjectProperty(object[0], 1, object[3]);
                                        Game.objectSizeY[Game.selectedBuilding] = (byte) Game.getObjectProperty(object[0], 2, object[3]);
                                        selected.posX = object[1] << 8;
                                        selected.posY = object[2] << 8;
                                        int[] bounds = selected.getBounds();
                                        Game.objectBounds[Game.selectedBuilding][0] = bounds[0] >> 8;
                                        Game.objectBounds[Game.selectedBuilding][1] = bounds[1] >> 8;
                                        Game.objectBounds[Game.selectedBuilding][2] = bounds[2] >> 8;
                                        Game.objectBounds[Game.selectedBuilding][3] = bounds[3] >> 8;
                                        Game.drawStatusBar(graphics, false);
                                        Game.lastCameraX = -1000;
                                        Game.mapDirty = true;
                                        needsRedraw = true;
                                    }
                                }
                                break;
                            }
                        case 52:
                            focusIndex = cursorStates[11];
                            if (Game.loadLevel(graphics, focusIndex)) {
                                mode = 53;
                                Game.mapDirty = true;
                                cursorStates[0] = -1;
                                screenId = 18;
                                Game.drawHud(graphics, true, true);
                                screenId = 20;
                                Game.updateWorld(graphics, false);
                                Game.drawStatusBar(graphics, false);
                                followCharacter(hero);
                                Game.drawMap(graphics);
                                Game.mapDirty = false;
                                // Four bytes per outfitSlot: top style, top colour, bottom style,
                                // bottom colour. cursorStates[11] to [14] keep the originals for
                                // cancelling.
                                int base = Game.outfitSlot * 4;
                                cursorStates[11] = codeBytes[base + 0] & 0xff;
                                cursorStates[12] = codeBytes[base + 1] & 0xff;
                                cursorStates[13] = codeBytes[base + 2] & 0xff;
                                cursorStates[14] = codeBytes[base + 3] & 0xff;
                                cursorStates[15] = 0;
                                currentIndex = 0;
                            }
                            break;
                        case 53:
                            {
                                if (currentIndex == -1) {
                                    Game.mapDirty = true;
                                    Game.drawMap(graphics);
                                    Game.mapDirty = false;
                                    currentIndex = 0;
                                }
                                graphics.setColor(0);
                                graphics.fillRect(0, 0, 240, 320);
                                // When the shop sheet is missing, it is loaded and the frame ends;
                                // drawing resumes next frame.
                                if (menuPanel == null) {
                                    GloftMMN.openPack("/10");
                                    loadSpriteInto(4, fontCache, 4, true, true, 1, true);
                                    GloftMMN.closePack();
                                    effects[13] = new Sprite(fontCache[4], 0, 0, null);
                                    effects[14] = new Sprite(fontCache[4], 0, 0, null);
                                    effects[15] = new Sprite(fontCache[4], 0, 0, null);
                                    effects[16] = new Sprite(fontCache[4], 0, 0, null);
                                    return;
                                }
                                fontCache[1].drawFrame(graphics, 21, 0, 222, 290, 0, 0, 0);
                                menuPanel.setAnim(16);
                                menuPanel.paint(graphics);
                                menuPanel.setAnim(19);
                                menuPanel.paint(graphics);
                                selector.posX = menuPanel.posX;
                                selector.posY = menuPanel.posY;
                                // cursorStates[15] 0 chooses a style and 1 chooses a colour.
                                if (cursorStates[15] == 1) {
                                    selector.setAnim(20);
                                } else {
                                    selector.setAnim(17);
                                }
                                selector.paint(graphics);
                                selector.update();
                                int base = Game.outfitSlot * 4;
                                int style = codeBytes[base + 0] & 0xff;
                                int color = codeBytes[base + 1] & 0xff;
                                if (keyStates[13] < 0) {
                                    GloftMMN.playEffect(3);
                                    if (cursorStates[15] == 0) {
                                        mode = 45;
                                        lastSelection = 52;
                                        currentIndex = -1;
                                        codeBytes[base + 0] = (byte) cursorStates[11];
                                        codeBytes[base + 1] = (byte) cursorStates[12];
                                        break;
                                    }
                                    cursorStates[15] = 0;
                                    break;
                                }
                                if (!actionPending && keyStates[14] >= 0) {
                                    int styleRow = -1;
                                    // slotTableA has 23 ints per row: [0] style, [1] price, [2]
                                    // default colour, [3] to [22] up to 20 colours. Non-negative
                                    // colours are counted and then indexed from 0, so they must
                                    // come first.
                                    int styleCount = slotTableA.length / 23;
                                    for (int k = 0; k < slotTableA.length; k += 23) {
                                        if (slotTableA[k + 0] == style) {
                                            styleRow = k / 23;
                                            break;
                                        }
                                    }
                                    cursorStates[16] = slotTableA[styleRow * 23 + 1];
                                    int moved = 1;
                                    int oldStyle = -1;
                                    int oldColor = -1;
                                    if (cursorStates[15] == 1) {
                                        int colorPos = -1;
                                        int colorCount = 0;
                                        for (int k = 0; k < 20; k++) {
                                            int candidate;
                                            if ((candidate = slotTableA[styleRow * 23 + 3 + k]) >= 0) {
                                                colorCount++;
                                            }
                                            if (color == candidate) {
                                                colorPos = k;
                                            }
                                        }
                                        if (keyStates[3] < 0) {
                                            colorPos--;
                                        } else if (keyStates[4] < 0) {
                                            colorPos++;
                                        } else {
                                            moved = 0;
                                        }
                                        if (moved != 0) {
                                            oldStyle = style;
                                            oldColor = color;
                                            if (colorPos < 0) {
                                                colorPos = colorCount - 1;
                                            }
                                            if (colorPos >= colorCount) {
                                                colorPos = 0;
                                            }
                                            int newColor = slotTableA[styleRow * 23 + 3 + colorPos];
                                            codeBytes[base + 1] = (byte) newColor;
                                        }
                                    } else {
                                        if (keyStates[3] < 0) {
                                            styleRow--;
                                        } else if (keyStates[4] < 0) {
                                            styleRow++;
                                        } else {
                                            moved = 0;
                                        }
                                        if (styleRow < 0) {
                                            styleRow = styleCount - 1;
                                        }
                                        if (styleRow >= styleCount) {
                                            styleRow = 0;
                                        }
                                        if (moved != 0) {
                                            oldStyle = style;
                                            oldColor = color;
                                            int newStyle = slotTableA[styleRow * 23 + 0];
                                            int defaultColor = slotTableA[styleRow * 23 + 2];
                                            codeBytes[base + 0] = (byte) newStyle;
                                            // Going back to the original style also restores its
                                            // original colour.
                                            if (newStyle == cursorStates[11]) {
                                                codeBytes[base + 1] = (byte) cursorStates[12];
                                            } else {
                                                codeBytes[base + 1] = (byte) defaultColor;
                                            }
                                        }
                                    }
                                    if (moved != 0) {
                                        // A top uses two image slots (style and style + 1). The
                                        // old pair is dropped before the new pair is built.
                                        for (int half = 0; half < 2; half++) {
                                            if (oldStyle != -1 && oldColor != -1) {
                                                Game.objectSheets[0].imageCache[oldColor][oldStyle + half] = null;
                                            }
                                            Game.objectSheets[0].buildImages(codeBytes[base + 1] & 0xff, (codeBytes[base + 0] & 0xff) + half,
                                                    (codeBytes[base + 0] & 0xff) + half, -1, codeBytes[base + 1] & 0xff);
                                            System.gc();
                                        }
                                    }
                                    break;
                                }
                                if (cursorStates[15] == 0) {
                                    cursorStates[15] = 1;
                                    break;
                                }
                                cursorStates[15] = 0;
                                mode = 54;
                                break;
                            }
                        case 54:
                            {
                                menuPanel.setAnim(16);
                                menuPanel.paint(graphics);
                                menuPanel.setAnim(19);
                                menuPanel.paint(graphics);
                                if (cursorStates[15] == 1) {
                                    selector.setAnim(20);
                                } else {
                                    selector.setAnim(18);
                                }
                                selector.paint(graphics);
                                selector.update();
                                int base = Game.outfitSlot * 4;
                                int style = codeBytes[base + 2] & 0xff;
                                int color = codeBytes[base + 3] & 0xff;
                                if (keyStates[13] < 0) {
                                    GloftMMN.playEffect(3);
                                    if (cursorStates[15] == 0) {
                                        cursorStates[15] = 1;
                                        mode = 53;
                                        break;
                                    }
                                    cursorStates[15] = 0;
                                    break;
                                }
                                if (actionPending) {
                                    if (cursorStates[15] == 0) {
                                        cursorStates[15] = 1;
                                        break;
                                    }
                                    mode = 55;
                                    currentIndex = -1;
                                    break;
                                }
                                int styleRow = -1;
                                // slotTableB has 22 ints per row: [0] style, [1] default colour,
                                // [2] to [21] colours.
                                int styleCount = slotTableB.length / 22;
                                for (int k = 0; k < slotTableB.length; k += 22) {
                                    if (slotTableB[k + 0] == style) {
                                        styleRow = k / 22;
                                        break;
                                    }
                                }
                                int moved = 1;
                                int oldStyle = -1;
                                int oldColor = -1;
                                if (cursorStates[15] == 0) {
                                    if (keyStates[3] < 0) {
                                        styleRow--;
                                    } else if (keyStates[4] < 0) {
                                        styleRow++;
                                    } else {
                                        moved = 0;
                                    }
                                    if (styleRow < 0) {
                                        styleRow = styleCount - 1;
                                    }
                                    if (styleRow >= styleCount) {
                                        styleRow = 0;
                                    }
                                    if (moved != 0) {
                                        oldStyle = style;
                                        oldColor = color;
                                        int newStyle = slotTableB[styleRow * 22 + 0];
                                        int defaultColor = slotTableB[styleRow * 22 + 1];
                                        codeBytes[base + 2] = (byte) newStyle;
                                        if (newStyle == cursorStates[13]) {
                                            codeBytes[base + 3] = (byte) cursorStates[14];
                                        } else {
                                            codeBytes[base + 3] = (byte) defaultColor;
                                        }
                                    }
                                } else {
                                    int colorPos = -1;
                                    int colorCount = 0;
                                    for (int k = 0; k < 20; k++) {
                                        int candidate;
                                        if ((candidate = slotTableB[styleRow * 22 + 2 + k]) >= 0) {
                                            colorCount++;
                                        }
                                        if (color == candidate) {
                                            colorPos = k;
                                        }
                                    }
                                    if (keyStates[3] < 0) {
                                        colorPos--;
                                    } else if (keyStates[4] < 0) {
                                        colorPos++;
                                    } else {
                                        moved = 0;
                                    }
                                    if (moved != 0) {
                                        oldStyle = style;
                                        oldColor = color;
                                        if (colorPos < 0) {
                                            colorPos = colorCount - 1;
                                        }
                                        if (colorPos >= colorCount) {
                                            colorPos = 0;
                                        }
                                        int newColor = slotTableB[styleRow * 22 + 2 + colorPos];
                                        codeBytes[base + 3] = (byte) newColor;
                                    }
                                }
                                if (moved != 0) {
                                    if (oldStyle != -1 && oldColor != -1) {
                                        Game.objectSheets[0].imageCache[oldColor][oldStyle] = null;
                                    }
                                    Game.objectSheets[0].buildImages(codeBytes[base + 3] & 0xff, codeBytes[base + 2] & 0xff,
                                            codeBytes[base + 2] & 0xff, -1, codeBytes[base + 3] & 0xff);
                                    System.gc();
                                }
                                break;
                            }
                        case 55:
                            {
                                // The price is the one read from the top's slotTableA row in mode
                                // 53.
                                int price = cursorStates[16];
                                if (hero.stats[Character.MONEY] < price) {
                                    if (currentIndex == -1) {
                                        Character.showNoticeId(434);
                                        currentIndex = 0;
                                    }
                                    Character.drawMessages(graphics);
                                    if (actionPending) {
                                        Character.messages.removeAllElements();
                                        mode = 53;
                                    }
                                } else if (currentIndex == -1) {
                                    Character.showDialog(new StringBuffer().append(GloftMMN.getText(864)).append(" $")
                                            .append(Game.formatMoney(price)).toString(), (byte) -56);
                                    currentIndex = 0;
                                } else {
                                    drawDialog(graphics);
                                    if (actionPending) {
                                        if (currentIndex == 0) {
                                            mode = 53;
                                        } else if (currentIndex == 1) {
                                            hero.stats[Character.MONEY] -= price;
                                            mode = 66;
                                        }
                                    }
                                }
                                if (mode == 53) {
                                    // purchase cancelled: restore the previous outfit
                                    currentIndex = -1;
                                    // Both parts are restored to cursorStates[11] to [14] and
                                    // their images rebuilt.
                                    int base = Game.outfitSlot * 4;
                                    int topStyle = codeBytes[base + 0] & 0xff;
                                    int topColor = codeBytes[base + 1] & 0xff;
                                    codeBytes[base + 0] = (byte) cursorStates[11];
                                    codeBytes[base + 1] = (byte) cursorStates[12];
                                    for (int half = 0; half < 2; half++) {
                                        if (topStyle != -1 && topColor != -1) {
                                            Game.objectSheets[0].imageCache[topColor][topStyle + half] = null;
                                        }
                                        Game.objectSheets[0].buildImages(codeBytes[base + 1] & 0xff, (codeBytes[base + 0] & 0xff) + half,
                                                (codeBytes[base + 0] & 0xff) + half, -1, codeBytes[base + 1] & 0xff);
                                    }
                                    int bottomStyle = codeBytes[base + 2] & 0xff;
                                    int bottomColor = codeBytes[base + 3] & 0xff;
                                    codeBytes[base + 2] = (byte) cursorStates[13];
                                    codeBytes[base + 3] = (byte) cursorStates[14];
                                    if (bottomStyle != -1 && bottomColor != -1) {
                                        Game.objectSheets[0].imageCache[bottomColor][bottomStyle] = null;
                                    }
                                    Game.objectSheets[0].buildImages(codeBytes[base + 3] & 0xff, codeBytes[base + 2] & 0xff,
                                            codeBytes[base + 2] & 0xff, -1, codeBytes[base + 3] & 0xff);
                                    System.gc();
                                }
                                break;
                            }
                        case 56:
                            // Applies the money kept in statValues[71] and enters the queued mode.
                            hero.stats[Character.MONEY] = Game.statValues[71];
                            currentIndex = -1;
                            mode = lastSelection;
                            lastSelection = -1;
                            break;
                        case 57:
                            Character.drawMessages(graphics);
                            if (actionPending) {
                                mode = lastSelection;
                                currentIndex = 0;
                            }
                            break;
                        case 59:
                            if (actionPending) {
                                mode = 60;
                            }
                            break;
                        case 62:
                            if (actionPending) {
                                mode = 64;
                            }
                            break;
                        case 63:
                            {
                                int moved = 1;
                                // Mode 63: stats[5] wraps within 0 to paletteCount - 1. Cancelling
                                // restores the value saved in cursorStates[16].
                                int paletteCount = animations[hero.stats[0]][5].paletteCount;
                                int hairColor = hero.stats[5];
                                if (keyStates[3] < 0) {
                                    hairColor--;
                                } else if (keyStates[4] < 0) {
                                    hairColor++;
                                } else {
                                    moved = 0;
                                }
                                if (hairColor < 0) {
                                    hairColor = paletteCount - 1;
                                }
                                if (hairColor >= paletteCount) {
                                    hairColor = 0;
                                }
                                hero.stats[5] = hairColor;
                                if (moved != 0 || currentIndex == 0) {
                                    cursorStates[5] = 2;
                                    currentIndex = 1;
                                    menuPanel.setAnim(1);
                                    menuPanel.paint(graphics);
                                }
                                footer.setAnim(15);
                                footer.paint(graphics);
                                footer.update();
                                if (actionPending) {
                                    mode = 65;
                                    currentIndex = -1;
                                }
                                if (keyStates[13] >= 0 && keyStates[1] >= 0 && keyStates[2] >= 0) {
                                    break;
                                }
                                GloftMMN.playEffect(3);
                                mode = 62;
                                keyStates[13] = 0;
                                hero.stats[5] = cursorStates[16];
                                break;
                            }
                        case 65:
                            // The price is fixed at 10, matching the check in mode 64.
                            if (currentIndex == -1) {
                                Character.showDialog(new StringBuffer().append(GloftMMN.getText(864)).append(" $")
                                        .append(Game.formatMoney(10)).toString(), (byte) -56);
                                currentIndex = 0;
                                break;
                            }
                            drawDialog(graphics);
                            if (actionPending) {
                                if (currentIndex == 0) {
                                    hero.stats[5] = cursorStates[16];
                                    mode = 63;
                                    break;
                                }
                                if (currentIndex == 1) {
                                    hero.stats[Character.MONEY] -= 10;
                                    mode = 66;
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    // The overlay is drawn for the list and colour modes from the second frame on,
                    // keeping the panel's animation.
                    if (menuPanel != null && skipOverlay == 0 && currentIndex != 0
                            && (mode == 59 || mode == 62 || mode == 63 || mode > 39 && mode < 43)) {
                        int savedAnim = menuPanel.animId;
                        menuPanel.setAnim(3);
                        menuPanel.paint(graphics);
                        menuPanel.setAnim(savedAnim);
                    }
                    // Back in 40, 59 or 62 restores the outfit, or stats 4 and 5 for 62, then
                    // unloads. In 42 and 63, back, up or down returns to the list.
                    if (mode != 40 && mode != 59 && mode != 62) {
                        if ((mode == 42 || mode == 63) && (keyStates[13] < 0 || keyStates[1] < 0 || keyStates[2] < 0)) {
                            GloftMMN.playEffect(3);
                            if (mode == 42) {
                                mode = 40;
                                currentIndex = 0;
                            } else {
                                mode = 62;
                            }
                        }
                    } else if (keyStates[13] < 0) {
                        GloftMMN.playEffect(3);
                        if (mode != 40 && mode != 59) {
                            if (mode == 62) {
                                hero.stats[4] = cursorStates[15];
                                hero.stats[5] = cursorStates[16];
                            }
                        } else {
                            Character.restoreOutfit();
                        }
                        mode = 66;
                    }
                    if (mode == 66) {
                        // release the shop resources one step per frame
                        if (fontCache[4] != null) {
                            // Steps, one per frame: free the shop sheet, reload skins, drop
                            // animations, release the map, free object sheet 0, free sheets from 3
                            // up, unload the map, then reload savedFocus in play. currentIndex
                            // stops at 7 because the screen changes there.
                            currentIndex = 0;
                            fontCache[4] = null;
                            effects[13] = null;
                            effects[14] = null;
                            effects[15] = null;
                            effects[16] = null;
                        } else if (currentIndex == 1) {
                            Character.loadSkins(true);
                        } else if (currentIndex == 2) {
                            animations[0] = null;
                            animations[1] = null;
                        } else if (currentIndex == 3) {
                            Game.releaseMap();
                        } else if (currentIndex == 4) {
                            if (Game.objectSheets[0] != null) {
                                Game.objectSheets[0].releaseImages();
                                Game.objectSheets[0].releaseData();
                                Game.objectSheets[0] = null;
                            }
                        } else if (currentIndex == 5) {
                            for (int k = 3; k < Game.objectSheets.length; k++) {
                                if (Game.objectSheets[k] != null) {
                                    Game.objectSheets[k].releaseImages();
                                    Game.objectSheets[k].releaseData();
                                    Game.objectSheets[k] = null;
                                }
                            }
                        } else if (currentIndex == 6) {
                            Game.unloadMap();
                        } else if (currentIndex == 7) {
                            focusIndex = savedFocus;
                            setScreen(10);
                            mode = 20;
                            lastSelection = -1;
                            animCounter = 0;
                            Game.loadStep = 0;
                        }
                        if (currentIndex != 7) {
                            currentIndex++;
                        }
                    }
                    break;
                }
            case 21:
                // Screen 21: the options menu is polled until it reports done.
                if (runOptionsMenu(30, 2)) {
                    setScreen(8);
                    currentIndex = -1;
                }
                break;
            case 22:
                // Screen 22: sub-menu 41, which returns to the options menu.
                if (runSelectionMenu(41, 2)) {
                    setScreen(21);
                    runOptionsMenu(30, 1);
                }
                break;
            case 23:
                {
                    // Screen 23: scrolling pages. currentIndex is the scroll offset; 640 forces
                    // the first page at once. mode alternates between pages 0 and 1.
                    if (currentIndex == -1) {
                        currentIndex = 640;
                        mode = -1;
                        animCounter = 0;
                        tick = 0;
                        GloftMMN.loadTexts("/3", 2);
                        GloftMMN.closePack();
                        Game.bufferImage = Image.createImage(240, 320);
                        Game.bufferGraphics = Game.bufferImage.getGraphics();
                    }
                    graphics.setClip(0, 0, 240, 320);
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, 320);
                    // A page is finished once it has scrolled past the top by its own height, at
                    // offset 320 + height.
                    if (currentIndex >= 320 + tick) {
                        animCounter = 0;
                        currentIndex = 0;
                        mode++;
                        if (0 + mode == 2) {
                            mode = 0;
                        }
                        Graphics offscreen = Game.bufferGraphics;
                        offscreen.setColor(0);
                        offscreen.fillRect(0, 0, 240, 320);
                        String page = GloftMMN.getText(0 + mode);
                        fontRenderer.measure(page);
                        tick = TextRenderer.lastHeight;
                        fontRenderer.drawString(offscreen, page, 120, 0, Graphics.HCENTER | Graphics.TOP, 0);
                    }
                    int paused = 0;
                    // Pauses up to 1500 ms with the text centred. Offset 320 + height / 2 - 160
                    // puts its top at 160 - height / 2, so height 100 gives offset 210 and top
                    // 110. The pause grows by 83 each frame.
                    if (animCounter < 1500 && 320 - currentIndex + tick / 2 <= 160) {
                        animCounter += 83;
                        currentIndex = 320 + tick / 2 - 160;
                        paused = 1;
                    }
                    fontRenderer.drawString(graphics, GloftMMN.getText(3), 238, 314, Graphics.RIGHT | Graphics.BOTTOM, 0);
                    fontCache[3].drawFrame(graphics, 31, 0, 223, 318, 0, 0, 0);
                    graphics.setClip(0, 0, 240, 302);
                    graphics.drawImage(Game.bufferImage, 0, 320 - currentIndex, Graphics.LEFT | Graphics.TOP);
                    if (paused == 0) {
                        // Scrolls 5 pixels per frame.
                        currentIndex += 5;
                    }
                    if (keyStates[13] < 0) {
                        currentIndex = -1;
                        mode = -1;
                        animCounter = -1;
                        setScreen(8);
                        GloftMMN.loadTexts("/3", 1);
                        GloftMMN.closePack();
                        Game.bufferImage = null;
                        Game.bufferGraphics = null;
                    }
                    break;
                }
            case 24:
                {
                    // Screen 24: two text pages. Key 14 flips between them and key 13 goes back to
                    // the menu.
                    short[] pages = {754, 755};
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, 320);
                    if (currentIndex == -1) {
                        currentIndex = 0;
                        GloftMMN.loadTexts("/3", 0);
                        GloftMMN.closePack();
                    }
                    fontRenderer.drawString(graphics, Character.wrapText(GloftMMN.getText(pages[currentIndex]), 192), 120, 160,
                            Graphics.HCENTER | Graphics.VCENTER, 0);
                    fontRenderer.drawString(graphics, GloftMMN.getText(899), 238, 314, Graphics.RIGHT | Graphics.BOTTOM, 0);
                    fontCache[3].drawFrame(graphics, 31, 0, 223, 318, 0, 0, 0);
                    fontRenderer.drawString(graphics, GloftMMN.getText(901), 1, 314, Graphics.LEFT | Graphics.BOTTOM, 0);
                    fontCache[3].drawFrame(graphics, 31, 0, 17, 318, 0, 0, 0);
                    if (keyStates[14] < 0) {
                        currentIndex++;
                        currentIndex %= pages.length;
                    }
                    if (keyStates[13] < 0) {
                        currentIndex = -1;
                        setScreen(8);
                        GloftMMN.loadTexts("/3", 1);
                        GloftMMN.closePack();
                    }
                    break;
                }
            case 35:
                paintTimeUp(graphics);
                break;
            default:
                break;
        }
        // Blanks a 15 by 2 corner at the top left for screens above 9, except 35.
        if (screenId > 9 && screenId != 35) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 15, 2);
        }
    }

    private static void vibrate(int duration) {
        if (vibrationEnabled == 1) {
            try {
                Display.getDisplay(GloftMMN.midlet).vibrate(duration);
            } catch (Exception e) {
                // Ignore
            }
        }
    }

    GameCanvas() {
        super();

        setFullScreenMode(true);

        keyStates = new byte[15];
        keyStates2 = new byte[15];

        setScreen(1);
    }

    public final void hideNotify() {
        if (heroName != null) {
            heroName = heroName.replace('?', '-');
            plainHeroName = heroName;
        }
        hidden = true;
        // No release events arrive while hidden, so held keys would otherwise stay pressed.
        clearKeyStates();

        // Stop the current sound while the canvas is hidden
        if (GloftMMN.currentSound >= 0 && GloftMMN.isSoundPlaying(GloftMMN.currentSound)) {
            GloftMMN.stopSound(GloftMMN.currentSound);
            pausedByHide = true;
        }
    }

    public final void showNotify() {
        boolean noLoops = false;
        try {
            noLoops = GloftMMN.soundLoops != null && GloftMMN.currentSound >= 0
                    && GloftMMN.soundLoops[GloftMMN.currentSound] < 1;
        } catch (Exception e) {
        }

        // Resume the sound stopped in hideNotify on these screens
        if (pausedByHide && (screenId == 8 || screenId == 7 || screenId == 22 || screenId == 23
                || screenId == 24 || screenId == 21 || screenId == 10 && noLoops)) {
            pausedByHide = false;
            GloftMMN.prepareSound(GloftMMN.currentSound);
            GloftMMN.playSound(GloftMMN.currentSound);
        }
        needsRedraw = true;
        shownAgain = true;
        hidden = false;
        menuReset = true;
        // Resets the frame clock so the first deltaTime after showing does not include the hidden
        // time.
        lastFrameTime = System.currentTimeMillis();
    }

    static void quit() {
        screenId = -1;
    }

    /**
     * Main game loop
     */
    @Override
    public final void run() {
        // Read saved menu selection
        menuCursor = readSaveValue(2) - 1;
        // A stored value of 0 or less turns on askLanguage with the cursor at 0.
        if (menuCursor < 0) {
            askLanguage = true;
            menuCursor = 0;
        }

        // Get carrier URL from manifest
        carrierUrl = ((MIDlet) GloftMMN.midlet).getAppProperty(carrierUrl);

        started = true;
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

        // Main loop
        while (screenId >= 0) {
            frameStartTime = System.currentTimeMillis();

            if (!hidden) {
                if (pendingUrl != null) {
                    if (GloftMMN.soundEnabled)
                        GloftMMN.stopAllSounds();
                    openUrl(pendingUrl);
                    pendingUrl = null;
                }
                repaint();
                serviceRepaints();
            }

            // Frame rate control (15 FPS)
            long elapsed;
            // A negative elapsed time (clock moved back) or one of a second or more skips the
            // wait. Otherwise it busy-yields until 1000 / 15 = 66 ms have passed.
            if ((elapsed = System.currentTimeMillis() - frameStartTime) < 1000L && elapsed >= 0L) {
                for (; System.currentTimeMillis() - frameStartTime < (1000 / 15); Thread.yield())
                    ;
            }
        }

        if (GloftMMN.soundEnabled) {
            GloftMMN.releaseSounds();
            GloftMMN.updateSounds();
            GloftMMN.shutdownSound();
        }

        GloftMMN.midlet.destroyApp(true);
    }

    @Override
    public final void paint(Graphics g) {
        paintFrame(g);
    }

    private void paintFrame(Graphics g) {
        if (!started) {
            return;
        }
        if (hidden) {
            return;
        }

        // Calculate delta time
        frameTime = System.currentTimeMillis();
        deltaTime = frameTime - lastFrameTime;
        lastFrameTime = frameTime;

        animTimer++;

        try {
            graphics = g;
            paintScreen();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Keys age only after paintScreen has read this frame's snapshot. The catch above lets
        // this still run if the screen throws.
        updateKeyStates();
        GloftMMN.updateSounds();

        needsRedraw = menuReset = false;
    }

    @Override
    protected final void keyPressed(int k) {
        int key = keyCodeToIndex(k);
        // keyStates2 holds a positive count while a key is held, a negative value once it is
        // released, and 0 when idle. Repeats while held are ignored.
        if (keyStates2[key] > 0) {
            return;
        }
        if (keyStates2[key] < 0) {
            keyStates2[key] = 0;
        }
        if (keyStates2[key] < 126) {
            keyStates2[key]++;
        }
    }

    @Override
    protected final void keyReleased(int k) {
        int key = keyCodeToIndex(k);
        if (keyStates2[key] > 0) {
            // A release while the count is still 1 stores this key index in tappedKey.
            if (keyStates2[key] == 1) {
                tappedKey = key;
            }

            keyStates2[key] *= -1;
        }
    }

    /**
     * Maps a device key code to an index 0..14, with 0 for any unknown key. navKeyUsed ends up
     * true only when the raw code is ±1..±5.
     */
    private static byte keyCodeToIndex(int keyCode) {
        navKeyUsed = false;

        // Direct key mapping
        if (keyCode == -6 || keyCode == -21 || keyCode == 21) {
            return 14; // left soft key
        }
        if (keyCode == -7 || keyCode == -22 || keyCode == 22) {
            return 13; // right soft key
        }
        // Checked before Math.abs so key code 53 reaches index 5 without setting navKeyUsed.
        if (keyCode == 53) {
            return 5;
        }

        int normalized = Math.abs(keyCode);
        if (normalized == 1) {
            navKeyUsed = true;
            return 1;
        } else if (normalized == 3) {
            navKeyUsed = true;
            return 3;
        } else if (normalized == 4) {
            navKeyUsed = true;
            return 4;
        } else if (normalized == 2) {
            navKeyUsed = true;
            return 2;
        } else if (normalized == 5) {
            navKeyUsed = true;
            return 5;
        }
        if (normalized == 35)
            return 12;
        if (normalized == 42)
            return 11;
        if (normalized == 48)
            return 6;
        if (normalized == 49)
            return 7;
        if (normalized == 50)
            return 1;
        if (normalized == 51)
            return 8;
        if (normalized == 52)
            return 3;
        if (normalized == 54)
            return 4;
        if (normalized == 55)
            return 9;
        if (normalized == 56)
            return 2;
        if (normalized == 57)
            return 10;

        return 0;
    }

    /**
     * Snapshots keyStates2 into keyStates, then ages it: released keys go to 0 and held counts
     * grow up to 126, within byte range.
     */
    private static void updateKeyStates() {
        for (int i = 0; i < 15; i++) {
            keyStates[i] = keyStates2[i];

            if (i == 5) {
                actionPending = false;
                // Set only on the first held frame (1) or after a tap released at count 1 (-1).
                if (keyStates2[i] == 1 || keyStates2[i] == -1) {
                    actionPending = true;
                }
            }

            if (keyStates2[i] == 0)
                continue;

            if (keyStates2[i] < 0) {
                keyStates2[i] = 0;
            } else if (keyStates2[i] < 126) {
                keyStates2[i]++;
                // Soft keys 13 and 14 turn negative after one frame, so holding them acts as a
                // single tap: 1, then -2, then 0.
                if (i >= 13) {
                    keyStates2[i] *= -1;
                }
            }
        }
    }

    private static void clearKeyStates() {
        for (int i = 0; i < 15; i++) {
            keyStates[i] = keyStates2[i] = 0;
        }
    }

    private static void drawAvatarPreview(Graphics g, int x, int y) {
        effects[0x11].sheet.drawFrame(g, 0x56, 0, x, y, 0, 0, 0);

        Sprite cursor = actors[0];
        cursor.posX = x << 8;
        cursor.posY = y << 8;
        cursor.sheet.palette = characters[0].attrs[15];
        cursor.paint(g);
        cursor.update();

        // Cycle through the animation sequence once the current one ends
        if (cursor.isAnimDone()) {
            animCounters[0]++;
            // animCounters[0] indexes the list from animCounters[1]. With length 4 it cycles 0, 1,
            // 2.
            animCounters[0] %= animCounters.length - 1;
            cursor.setAnim(animCounters[animCounters[0] + 1]);
        }
    }


    // Draws one element of the current menu layout: a text, an icon or a sprite at (x, y).
    static void drawMenuElement(Graphics graphics, int element, int centerFlag, int rightFlag, int x, int y) {
        // A branch draws by setting stringId, text or iconFrame, and the common tail of the method
        // paints them. -1 and null mean nothing to draw.
        int iconFrame = -1;
        int stringId = -1;
        String text = null;
        int layout;
        // In state 20 the layout comes from effects[13] while cursorStates[0] is -1, and from
        // effects[14] otherwise. The row loops below put a row index into cursorStates[0] only
        // while a row sprite paints and reset it to -1 afterwards, so this choice and the per-row
        // branch further down both depend on that reset.
        if (screenId == 20) {
            if (cursorStates[0] == -1) {
                layout = effects[13].animId;
            } else {
                layout = effects[14].animId;
            }
        } else {
            layout = effects[7].animId;
        }
        int unusedOffset = 0;
        int textStyle = 0;
        int anchor;
        // Left/top is the default when neither flag is 255.
        if (centerFlag == 255) {
            anchor = Graphics.HCENTER | Graphics.TOP;
        } else if (rightFlag == 255) {
            anchor = Graphics.RIGHT | Graphics.TOP;
        } else {
            anchor = Graphics.LEFT | Graphics.TOP;
        }
        // Resets any clip left by earlier painting to the full 240x320 screen before drawing the
        // element.
        graphics.setClip(0, 0, 240, 320);
        // Layout 24 sets nothing, so the element draws nothing.
        if (layout != 24) {
            // Layout 25 is the soft key bar. Its x is mirrored below, so the left and right
            // anchors swap to keep each label against its own edge.
            if (layout == 25) {
                Sprite buttonSprite = effects[5];
                if (centerFlag == 255) {
                    anchor = Graphics.HCENTER | Graphics.TOP;
                } else if (rightFlag == 255) {
                    anchor = Graphics.LEFT | Graphics.TOP;
                } else {
                    anchor = Graphics.RIGHT | Graphics.TOP;
                }
                // soft key bar is mirrored horizontally
                x = 240 - x;
                int isNameEntry = screenId == 19 && currentIndex == 63 ? 1 : 0;
                // noMenu is 1 when either menu id is 0, or when the previous menu is 21, and 0
                // otherwise.
                int noMenu = lastSelection != 0 && mode != 0 && lastSelection != 21 ? 0 : 1;
                // Menu 25 shows no soft key content at all.
                if (mode != 25) {
                    switch (element) {
                        case 1:
                            if (isNameEntry != 0) {
                                stringId = 909;
                                break;
                            }
                            if (screenId != 18 && screenId != 17 || mode == 77) {
                                break;
                            }
                            stringId = 0;
                            break;
                        case 2:
                            if (screenId != 18 && isNameEntry == 0 && screenId != 17) {
                                if (screenId != 19 && mode != 67) {
                                    effects[10].setAnim(3);
                                    effects[10].posX = x << 8;
                                    effects[10].posY = y << 8;
                                    effects[10].paint(graphics);
                                    if (screenId != 20 && mode != 3 && mode != 4 && mode != 34 && mode != 16) {
                                        buttonSprite.animId = -1;
                                        buttonSprite.setAnim(0);
                                        buttonSprite.posX = x << 8;
                                        buttonSprite.posY = y << 8;
                                        buttonSprite.paint(graphics);
                                        break;
                                    }
                                    // The label ends 2 pixels inside the 240-pixel right edge, 8
                                    // pixels above y.
                                    fontRenderer.drawString(graphics, GloftMMN.getText(0), 238, y - 8, Graphics.RIGHT | Graphics.BOTTOM, 0);
                                    buttonSprite.sheet.drawFrame(graphics, 31, 0, x, y, 0, 0, 0);
                                }
                                break;
                            }
                            if (mode != 77) {
                                buttonSprite.sheet.drawFrame(graphics, 31, 0, x, y, 0, 0, 0);
                            }
                            break;
                        case 3:
                            if (mode != 67 && noMenu != 1 && screenId == 10 || (mode != 27 || noFreeFriend || Game.progress[31] != 0
                                    || (Character.visited[14] != 1 || Character.itemUsed[14]) && Character.visited[7] != 1 && Character.visited[28] != 1) && mode != 77
                                    && screenId == 18) {
                                break;
                            }
                            buttonSprite.sheet.drawFrame(graphics, 31, 0, x, y, 0, 0, 0);
                            break;
                        case 4:
                            // The checks run in priority order and the first match wins. The state
                            // 19 / currentIndex 63 test must stay ahead of the plain state 19 test, or
                            // it would never be reached.
                            if (screenId == 17) {
                                stringId = 401;
                                break;
                            }
                            if (screenId == 19 && currentIndex == 63) {
                                stringId = 849;
                                break;
                            }
                            if (screenId == 19) {
                                stringId = 848;
                                break;
                            }
                            // In menu 27 the label appears only while flag 31 is clear, the event
                            // has not been seen, and item 14, 7 or 28 has state 1.
                            if (mode == 27 && Game.progress[31] == 0) {
                                if (Character.visited[14] != 1 && Character.visited[7] != 1 && Character.visited[28] != 1 || noFreeFriend) {
                                    break;
                                }
                                stringId = 874;
                                break;
                            }
                            if (mode == 77) {
                                stringId = 849;
                                break;
                            }
                            if (mode == 67) {
                                stringId = 849;
                                break;
                            }
                            // This is the fallback label, shown outside state 18 only when noMenu
                            // is set.
                            if (screenId != 18 && noMenu != 0) {
                                stringId = 796;
                            }
                            break;
                        default:
                            break;
                    }
                }
            } else if (layout == 27 && element == 1) {
                iconFrame = 39;
            } else if (layout == 29 && element == 2) {
                iconFrame = 40;
            } else if (layout == 26 && element == 2) {
                // Masked so the byte icon index reads as 0..255.
                iconFrame = Character.selectedIcon & 0xff;
            } else if (layout == 47) {
                switch (element) {
                    case 2:
                        graphics.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
                        break;
                    case 3:
                        {
                            Sprite avatar;
                            // The avatar is drawn only once its first palette image exists. Its
                            // palette is taken from the player's attrs[15] on every draw.
                            if (screenId != 9 && !Game.hideAvatar && (avatar = actors[0]).sheet.imageCache != null && avatar.sheet.imageCache[0] != null) {
                                effects[17].sheet.drawFrame(graphics, 86, 0, x, y, 0, 0, 0);
                                avatar.setAnim(0);
                                avatar.posX = x << 8;
                                avatar.posY = y << 8;
                                avatar.sheet.palette = characters[0].attrs[15];
                                avatar.paint(graphics);
                            }
                            break;
                        }
                    case 4:
                        if (Character.message != null) {
                            // When bit 8 (0x100) of the message flags is set and lockFlag is 0,
                            // a fixed string replaces the message itself.
                            if ((Character.flags & 0x100) == 256 && lockFlag == 0) {
                                text = Character.wrapText(GloftMMN.getText(914), 215);
                            } else {
                                text = Character.wrapText(Character.message, 215);
                            }
                            // Centered on x = 120, half of the 240-pixel width.
                            anchor = Graphics.HCENTER | Graphics.TOP;
                            x = 120;
                        }
                        break;
                    default:
                        break;
                }
            } else if (layout == 48) {
                if (element == 5) {
                    textStyle = 1;
                    text = Character.wrapText(GloftMMN.getText(820), 229);
                }
            } else if (layout == 49) {
                // Element 0 is the heading. Other elements map to consecutive string ids from 822
                // or from 926 depending on stats[0], so element 3 gives 824 or 928.
                if (element > 0) {
                    if (characters[0].stats[0] == 0) {
                        stringId = 822 + (element - 1);
                    } else {
                        stringId = 926 + (element - 1);
                    }
                } else {
                    stringId = 821;
                }
            } else if (layout == 50) {
                if (element == 1) {
                    // Drawn 21 pixels above the element's point.
                    drawAvatarPreview(graphics, x, y - 21);
                }
            } else if (layout == 51) {
                if (element == 2) {
                    text = Character.wrapText(GloftMMN.getText(828), 229);
                }
            } else {
                switch (screenId) {
                    case 17:
                        textStyle = 0;
                        switch (element) {
                            case 1:
                                stringId = 862;
                                break;
                            case 2:
                                {
                                    // Frame 1 is the default. Night, evening and afternoon are
                                    // tested in that order and the first match wins.
                                    int timeFrame = 1;
                                    if (Game.isNight()) {
                                        timeFrame = 0;
                                    } else if (Game.isEvening()) {
                                        timeFrame = 3;
                                    } else if (Game.isAfternoon()) {
                                        timeFrame = 2;
                                    }
                                    fontCache[5].drawFrame(graphics, timeFrame, 0, x, y, 0, 0, 0);
                                    break;
                                }
                            case 10:
                                break;
                            default:
                                {
                                    // map location marker
                                    int markerFrame = 22;
                                    int blinkFrame = 0;
                                    int itemCount = 0;
                                    // Counts items 0 to 38 lying at this location with both state
                                    // 1 and flag 1. A count of 0 selects the empty marker unless
                                    // the location is current or the target.
                                    for (int item = 0; item < 39; item++) {
                                        if (Character.locationArea[item] == element - 3 && Character.visited[item] == 1 && Character.locationUnlocked[item] == 1) {
                                            itemCount++;
                                        }
                                    }
                                    // The current location (currentIndex) takes precedence over the
                                    // target location, and both take precedence over the empty
                                    // marker.
                                    if (currentIndex == element - 3) {
                                        markerFrame = 23;
                                    } else if (Character.targetLocation == element - 3) {
                                        // Alternates every 6 frames: frames 0 to 5 of each 12 give
                                        // 0 and frames 6 to 11 give 1.
                                        blinkFrame = tick % 12 < 6 ? 0 : 1;
                                        markerFrame = 24;
                                    } else if (itemCount == 0) {
                                        markerFrame = 96;
                                    }
                                    // The empty marker, frame 96, lives in fontCache[1],
                                    // and the other markers come from fontCache[0].
                                    if (markerFrame == 96) {
                                        fontCache[1].drawFrame(graphics, 96, 0, x, y, 0, 0, 0);
                                    } else {
                                        fontCache[0].drawFrame(graphics, markerFrame, blinkFrame, x, y, 0, 0, 0);
                                    }
                                    if (markerFrame == 24) {
                                        fontCache[1].drawFrame(graphics, 88, blinkFrame, x, y, 0, 0, 0);
                                    }
                                    if (markerFrame == 23) {
                                        int[] rect = {0, 0, 0, 0};
                                        // The frame rectangle is requested at the shifted
                                        // position, so it comes back in 1/256-pixel units. Its
                                        // horizontal midpoint and top therefore go into the
                                        // pointer's x and y unshifted.
                                        fontCache[0].getFrameRect(rect, markerFrame, 0, x << 8, y << 8, 0, 0, 0);
                                        Sprite pointer;
                                        (pointer = effects[2]).posX = (rect[0] + rect[2]) / 2;
                                        pointer.posY = rect[1];
                                        pointer.paint(graphics);
                                        // Update runs after paint, so the pointer draws the
                                        // previous step. Once animation 2 has played through, it
                                        // switches to animation 3, and the switch happens once.
                                        pointer.update();
                                        if (pointer.animId == 2 && pointer.isAnimDone()) {
                                            pointer.setAnim(3);
                                        }
                                    }
                                    // The current item's location shows frame 26 for 8 of every 12
                                    // ticks.
                                    if (element - 3 == Character.locationArea[focusIndex] && animTimer % 12L < 8L) {
                                        fontCache[0].drawFrame(graphics, 26, 0, x, y, 0, 0, 0);
                                    }
                                    // Frame 25 goes on location 2 once progress[0] reaches 30, and on
                                    // location 0 before that.
                                    if ((Game.progress[0] >= 30 ? 1 : 0) == 1 && element - 3 == 2
                                            || (Game.progress[0] >= 30 ? 1 : 0) == 0 && element - 3 == 0) {
                                        fontCache[0].drawFrame(graphics, 25, 0, x, y, 0, 0, 0);
                                    }
                                    // A progress[25] value of -1 means no marked item. Otherwise
                                    // progress[24] is the item whose location gets frame 94.
                                    if (Game.progress[25] != -1) {
                                        byte questItem = Game.progress[24];
                                        if (element - 3 == Character.locationArea[questItem]) {
                                            fontCache[1].drawFrame(graphics, 94, 0, x, y, 0, 0, 0);
                                        }
                                    }
                                    break;
                                }
                        }
                        break;
                    case 18:
                        {
                            Character player = characters[0];
                            switch (mode) {
                                case 24:
                                    if (layout == 13) {
                                        switch (element) {
                                            case 12:
                                                stringId = 859;
                                                break;
                                            case 13:
                                                textStyle = 1;
                                                text = new StringBuffer().append(GloftMMN.getText(860)).append(" ")
                                                        .append(GloftMMN.getText(characters[4].stats[1])).toString();
                                                break;
                                            case 14:
                                                {
                                                    textStyle = 1;
                                                    Character.wrapText(Character.message, 240 - x * 2);
                                                    anchor = Graphics.HCENTER | Graphics.TOP;
                                                    // The message is wrapped to 212 pixels and centered
                                                    // at x = 112.
                                                    x = 112;
                                                    text = Character.wrapText(Character.message, 212);
                                                    break;
                                                }
                                            case 15:
                                                {
                                                    Image image = Character.portraitImages[3];
                                                    // The image is drawn top-left anchored after
                                                    // subtracting half its size, which centers it on (x,
                                                    // y).
                                                    graphics.drawImage(image, x - image.getWidth() / 2,
                                                            y - image.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
                                                    break;
                                                }
                                            default:
                                                break;
                                        }
                                    }
                                    break;
                                case 25:
                                    if (layout == 15) {
                                        // Index 0 of characters is the player, so the other person is
                                        // offset by one. Here cursorStates[0] must be 0 or more.
                                        Character other = characters[1 + cursorStates[0]];
                                        textStyle = 1;
                                        switch (element) {
                                            case 14:
                                                textStyle = 0;
                                                stringId = 856;
                                                break;
                                            case 15:
                                                stringId = other.stats[1];
                                                break;
                                            case 16:
                                                // String 857 is used only when cursorStates[2], [3]
                                                // and [4] sum to exactly 3.
                                                if (cursorStates[2] + cursorStates[3] + cursorStates[4] == 3) {
                                                    stringId = 857;
                                                    break;
                                                }
                                                stringId = 858;
                                                break;
                                            case 17:
                                                {
                                                    Image image = Character.portraitImages[cursorStates[0]];
                                                    graphics.drawImage(image, x - image.getWidth() / 2,
                                                            y - image.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
                                                    break;
                                                }
                                            case 18:
                                                // Two string ids are reserved per person: person 2
                                                // uses 810.
                                                text = Character.wrapText(GloftMMN.getText(806 + cursorStates[0] * 2), 240 - x * 2);
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                    break;
                                case 26:
                                    {
                                        // Each range of four elements shows one column for four
                                        // stats, starting at offset cursorStates[0] in listedStats.
                                        // With cursorStates[0] = 4, element 25 draws the bar for
                                        // listedStats[5].
                                        int statIndex = element + cursorStates[0];
                                        if (element >= 20 && element <= 23) {
                                            statIndex -= 20;
                                            stringId = 180 + listedStats[statIndex];
                                            break;
                                        }
                                        if (element >= 24 && element <= 27) {
                                            statIndex -= 24;
                                            Game.drawStat(graphics, listedStats[statIndex], x, y, 5);
                                            break;
                                        }
                                        if (element >= 33 && element <= 36) {
                                            statIndex -= 33;
                                            textStyle = 1;
                                            text = Integer.toString(player.stats[listedStats[statIndex]]);
                                            break;
                                        }
                                        switch (element) {
                                            case 19:
                                                text = heroName;
                                                break;
                                            case 28:
                                                // The same 84 + stats[0] icon rule recurs for
                                                // other characters and in character creation.
                                                iconFrame = 84 + player.stats[0];
                                                break;
                                            case 29:
                                                iconFrame = 79;
                                                break;
                                            case 30:
                                                iconFrame = 92;
                                                break;
                                            case 31:
                                                iconFrame = 62;
                                                break;
                                            case 32:
                                                iconFrame = 95;
                                                break;
                                            case 37:
                                                textStyle = 1;
                                                text = Game.formatMoney(player.stats[Character.MONEY]);
                                                break;
                                            case 38:
                                                stringId = 886;
                                                break;
                                            case 39:
                                                text = Integer.toString(player.stats[36]);
                                                break;
                                            case 40:
                                                text = Integer.toString(player.stats[37]);
                                                break;
                                            case 41:
                                                text = Integer.toString(player.stats[38]);
                                                break;
                                            case 42:
                                                actors[0].sheet.palette = player.attrs[15];
                                                actors[0].sheet.drawFrame(graphics, 0, 0, x, y, 0, 0, 0);
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    }
                                case 27:
                                    {
                                        if (layout == 20) {
                                            textStyle = 1;
                                            switch (element) {
                                                case 8:
                                                    textStyle = 0;
                                                    stringId = 802;
                                                    break;
                                                case 9:
                                                    stringId = 873;
                                                    break;
                                                case 10:
                                                    stringId = 803;
                                                    break;
                                                default:
                                                    break;
                                            }
                                            break;
                                        }
                                        // Character.friends maps the menu's entry to an index in
                                        // characters.
                                        Character other = characters[Character.friends[cursorStates[0]]];
                                        switch (element) {
                                            case 3:
                                                iconFrame = 84 + other.stats[0];
                                                break;
                                            case 4:
                                                if (layout == 21) {
                                                    textStyle = 1;
                                                }
                                                stringId = other.stats[1];
                                                break;
                                            case 5:
                                                Character.drawPortrait(graphics, other, x, y);
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    }
                                default:
                                    break;
                            }
                            break;
                        }
                    case 19:
                        {
                            Character player = characters[0];
                            int spriteSet;
                            // spriteSet - 7 is twice stats[0], so bodyIndex always equals
                            // stats[0]. With stats[0] = 1, spriteSet is 9 and bodyIndex
                            // is 1.
                            int bodyIndex = ((spriteSet = 7 + player.stats[0] * 2) - 7) / 2;
                            int unusedA = 0;
                            int unusedB = 0;
                            if (layout == 33) {
                                switch (element) {
                                    case 25:
                                        stringId = 814;
                                        break;
                                    case 27:
                                        stringId = 180;
                                        break;
                                    case 29:
                                        stringId = 181;
                                        break;
                                    case 30:
                                        iconFrame = 84 + player.stats[0];
                                        break;
                                    case 31:
                                        text = heroName;
                                        break;
                                    case 33:
                                        stringId = 884;
                                        break;
                                    case 35:
                                        // Stored values are shown plus one, or plus two for
                                        // stats[8], so a stored 0 displays as "1" or "2".
                                        text = new StringBuffer().append("").append(player.stats[4] + 1).toString();
                                        break;
                                    case 36:
                                        text = new StringBuffer().append("").append(player.stats[6] + 1).toString();
                                        break;
                                    case 37:
                                        text = new StringBuffer().append("").append(player.stats[8] + 2).toString();
                                        break;
                                    case 38:
                                        // Each swatch is a 23x12 rectangle filled with one palette
                                        // entry of a body sprite chosen by the worn colour index.
                                        // Entry 2 is used for part 5 and entry 5 for parts 2 and
                                        // 4.
                                        graphics.setColor(animations[bodyIndex][5].palettes[player.stats[5]][2]);
                                        graphics.fillRect(x, y, 23, 12);
                                        break;
                                    case 39:
                                        graphics.setColor(animations[bodyIndex][2].palettes[player.stats[7]][5]);
                                        graphics.fillRect(x, y, 23, 12);
                                        break;
                                    case 40:
                                        graphics.setColor(animations[bodyIndex][4].palettes[player.stats[9]][5]);
                                        graphics.fillRect(x, y, 23, 12);
                                        break;
                                    case 42:
                                        stringId = 192;
                                        break;
                                    case 43:
                                        // palette has eight entries, so stats[12] must
                                        // stay within 0..7.
                                        graphics.setColor(palette[player.stats[12]]);
                                        graphics.fillRect(x, y, 23, 12);
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            }
                            if (layout == 34 && element == 1 || layout == 41 && element == 2) {
                                Sprite avatar;
                                (avatar = actors[0]).posX = x << 8;
                                avatar.posY = y << 8;
                                avatar.sheet.palette = player.attrs[15];
                                avatar.paint(graphics);
                                avatar.update();
                                if (avatar.isAnimDone()) {
                                    // step through the idle animation sequence
                                    animCounters[0]++;
                                    animCounters[0] %= animCounters.length - 1;
                                    avatar.setAnim(animCounters[animCounters[0] + 1]);
                                }
                                break;
                            }
                            if (currentIndex == 0) {
                                textStyle = 1;
                                if (element == 2) {
                                    stringId = 180;
                                    break;
                                }
                                if (element == 3) {
                                    iconFrame = 84 + player.stats[0];
                                }
                                break;
                            }
                            if (currentIndex != 1 && currentIndex != 63) {
                                if (currentIndex == 2) {
                                    textStyle = 1;
                                    stringId = 884;
                                    break;
                                }
                                if (layout == 44) {
                                    if (element == 5) {
                                        graphics.setColor(animations[bodyIndex][5].palettes[player.stats[5]][2]);
                                        graphics.fillRect(x, y, 23, 12);
                                        break;
                                    }
                                    if (element == 6) {
                                        graphics.setColor(animations[bodyIndex][2].palettes[player.stats[7]][5]);
                                        graphics.fillRect(x, y, 23, 12);
                                        break;
                                    }
                                    if (element == 7) {
                                        graphics.setColor(animations[bodyIndex][4].palettes[player.stats[9]][5]);
                                        graphics.fillRect(x, y, 23, 12);
                                    }
                                    break;
                                }
                                if (layout == 45) {
                                    if (element == 3) {
                                        graphics.setColor(palette[player.stats[12]]);
                                        graphics.fillRect(x, y, 23, 12);
                                        break;
                                    }
                                    if (element == 4) {
                                        textStyle = 1;
                                        stringId = 192;
                                    }
                                }
                                break;
                            }
                            textStyle = 1;
                            if (element == 2) {
                                stringId = 181;
                                break;
                            }
                            if (element == 3) {
                                text = heroName;
                            }
                            break;
                        }
                    case 20:
                        {
                            Character player = characters[0];
                            int spriteSet;
                            // Same reduction as in state 19: bodyIndex equals stats[0].
                            int bodyIndex = ((spriteSet = 7 + player.stats[0] * 2) - 7) / 2;
                            Object unusedObject = null;
                            int selectedSlot = cursorStates[1];
                            switch (mode) {
                                case 40:
                                case 41:
                                case 42:
                                case 56:
                                case 59:
                                case 60:
                                case 62:
                                case 63:
                                case 64:
                                    {
                                        // firstColumn is 1 when cursorStates[2] is 0, meaning the
                                        // first column's items are listed.
                                        int firstColumn = cursorStates[2] == 0 ? 1 : 0;
                                        if (cursorStates[0] == -1) {
                                            if (layout == 2) {
                                                switch (element) {
                                                    case 10:
                                                        // list of nine rows per page
                                                        for (int row = 0; row < 9; row++) {
                                                            int rowAnim = 9;
                                                            int slot;
                                                            if ((slot = row + cursorStates[3] * 9) == cursorStates[1]) {
                                                                rowAnim = 11;
                                                                cursorStates[6] = x;
                                                                cursorStates[7] = y + row * 22;
                                                            }
                                                            // Rows past ownedCount are skipped, so a short last
                                                            // page leaves its lower rows empty.
                                                            if (slot <= ownedCount) {
                                                                Sprite rowSprite;
                                                                (rowSprite = effects[14]).setAnim(rowAnim);
                                                                rowSprite.posX = x << 8;
                                                                rowSprite.posY = y + row * 22 << 8;
                                                                // Set right before paint so that this method, while
                                                                // the row paints, sees a row index instead of -1 and
                                                                // uses the effects[14] layout. It must be
                                                                // restored to -1 after the loop.
                                                                cursorStates[0] = row;
                                                                rowSprite.paint(graphics);
                                                            }
                                                        }
                                                        // The -1 restore is required. Without it, later
                                                        // calls would keep taking the row layout and the
                                                        // per-row text branch.
                                                        cursorStates[0] = -1;
                                                        // The preview is drawn only when cursorStates[5] is
                                                        // exactly 2.
                                                        if (cursorStates[5] >= 2 && cursorStates[5] == 2) {
                                                            // Slot 0 previews value 0. Every other slot previews
                                                            // its stored value plus one, read one index down,
                                                            // because slot 0 has no entry in ownedItems.
                                                            if (selectedSlot == 0) {
                                                                previewSlot(0);
                                                            } else {
                                                                previewSlot(ownedItems[selectedSlot - 1] + 1);
                                                            }
                                                        }
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                break;
                                            }
                                            if (layout == 1) {
                                                switch (element) {
                                                    case 12:
                                                        for (int row = 0; row < 9; row++) {
                                                            int slot;
                                                            int rowAnim;
                                                            if ((slot = row + cursorStates[3] * 9) == cursorStates[1]) {
                                                                rowAnim = 11;
                                                                cursorStates[6] = x;
                                                                cursorStates[7] = y + row * 22;
                                                            } else {
                                                                rowAnim = 10;
                                                            }
                                                            // Only attrs[1] rows are drawn, slots 0 to
                                                            // attrs[1]-1. When attrs[1] is 0, no row is drawn.
                                                            if (slot <= characters[0].attrs[1] - 1) {
                                                                Sprite rowSprite;
                                                                (rowSprite = effects[14]).setAnim(rowAnim);
                                                                rowSprite.posX = x << 8;
                                                                rowSprite.posY = y + row * 22 << 8;
                                                                cursorStates[0] = row;
                                                                rowSprite.paint(graphics);
                                                            }
                                                        }
                                                        cursorStates[0] = -1;
                                                        break;
                                                    case 13:
                                                        if (cursorStates[5] >= 2 && cursorStates[5] == 2) {
                                                            previewSlot(selectedSlot);
                                                        }
                                                        break;
                                                    case 14:
                                                        if (mode == 63) {
                                                            cursorStates[0] = 1;
                                                            Sprite rowSprite;
                                                            (rowSprite = effects[14]).setAnim(14);
                                                            rowSprite.posX = x << 8;
                                                            rowSprite.posY = y << 8;
                                                            rowSprite.paint(graphics);
                                                            cursorStates[0] = -1;
                                                        }
                                                        break;
                                                    case 15:
                                                        if (mode != 63) {
                                                            int colorIndex = player.stats[5];
                                                            graphics.setColor(animations[bodyIndex][5].palettes[colorIndex][2]);
                                                            graphics.fillRect(x, y, 23, 12);
                                                        }
                                                        break;
                                                    case 16:
                                                        textStyle = 1;
                                                        stringId = 850;
                                                        break;
                                                    case 17:
                                                        iconFrame = 79;
                                                        break;
                                                    case 18:
                                                        textStyle = 1;
                                                        text = Game.formatMoney(10);
                                                        break;
                                                    case 20:
                                                        textStyle = 1;
                                                        stringId = 170;
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                break;
                                            }
                                            if (layout == 0) {
                                                switch (element) {
                                                    case 12:
                                                        for (int row = 0; row < 9; row++) {
                                                            int rowAnim = 9;
                                                            int slot;
                                                            if ((slot = row + cursorStates[3] * 9) == cursorStates[1]) {
                                                                rowAnim = 11;
                                                                cursorStates[6] = x;
                                                                cursorStates[7] = y + row * 22;
                                                            } else if (slot == 0 || firstColumn == 1 && Character.findItem(slot - 1, -1) != -1
                                                                    || firstColumn == 0 && Character.findItem(-1, slot - 1) != -1) {
                                                                rowAnim = 10;
                                                            }
                                                            // cursorStates[4] is the exclusive row count for this
                                                            // list.
                                                            if (slot < cursorStates[4]) {
                                                                Sprite rowSprite;
                                                                (rowSprite = effects[14]).setAnim(rowAnim);
                                                                rowSprite.posX = x << 8;
                                                                rowSprite.posY = y + row * 22 << 8;
                                                                cursorStates[0] = row;
                                                                rowSprite.paint(graphics);
                                                            }
                                                        }
                                                        cursorStates[0] = -1;
                                                        break;
                                                    case 13:
                                                        if (cursorStates[5] >= 2 && cursorStates[5] == 2) {
                                                            previewSlot(selectedSlot);
                                                        }
                                                        break;
                                                    case 14:
                                                        if (mode == 42) {
                                                            cursorStates[0] = 1;
                                                            Sprite rowSprite;
                                                            (rowSprite = effects[14]).setAnim(14);
                                                            rowSprite.posX = x << 8;
                                                            rowSprite.posY = y << 8;
                                                            rowSprite.paint(graphics);
                                                            cursorStates[0] = -1;
                                                        }
                                                        break;
                                                    case 15:
                                                        if (mode != 42) {
                                                            int colorIndex;
                                                            if (cursorStates[2] == 0) {
                                                                // The swatch shows the item's own colour when one is
                                                                // found. A result of -1 falls back to the colour
                                                                // currently worn: stats[7] for column 0 and
                                                                // stats[9] for the other.
                                                                colorIndex = Character.findItem(selectedSlot - 1, -1);
                                                            } else {
                                                                colorIndex = Character.findItem(-1, selectedSlot - 1);
                                                            }
                                                            if (colorIndex == -1) {
                                                                if (cursorStates[2] == 0) {
                                                                    colorIndex = player.stats[7];
                                                                } else {
                                                                    colorIndex = player.stats[9];
                                                                }
                                                            }
                                                            // Masked to 0..255 so a byte-sized colour index
                                                            // cannot index the palette array with a negative
                                                            // value.
                                                            graphics.setColor(animations[bodyIndex][2].palettes[colorIndex & 0xff][5]);
                                                            graphics.fillRect(x, y, 23, 12);
                                                        }
                                                        break;
                                                    case 16:
                                                        textStyle = 1;
                                                        stringId = 850;
                                                        break;
                                                    case 17:
                                                        iconFrame = 79;
                                                        break;
                                                    case 18:
                                                        textStyle = 1;
                                                        // Slot 0 always costs 0. Other slots read the price
                                                        // table by stats[0], then column, then slot,
                                                        // with no slot-1 shift here.
                                                        if (cursorStates[1] != 0) {
                                                            text = Game.formatMoney(clothesPrices[characters[0].stats[0]][cursorStates[2]][cursorStates[1]]);
                                                            break;
                                                        }
                                                        text = Game.formatMoney(0);
                                                        break;
                                                    case 19:
                                                        {
                                                            int slot;
                                                            if ((slot = cursorStates[1]) > 0) {
                                                                int colorIndex;
                                                                if (cursorStates[2] == 0) {
                                                                    colorIndex = Character.findItem(slot - 1, -1);
                                                                } else {
                                                                    colorIndex = Character.findItem(-1, slot - 1);
                                                                }
                                                                if (colorIndex != -1) {
                                                                    stringId = 851;
                                                                }
                                                            }
                                                            break;
                                                        }
                                                    default:
                                                        break;
                                                }
                                                break;
                                            }
                                            if (layout == 3) {
                                                if (element == 1) {
                                                    drawAvatarPreview(graphics, x, y);
                                                }
                                                break;
                                            }
                                            if (layout != 4 && layout != 6) {
                                                break;
                                            }
                                            textStyle = 1;
                                            stringId = 852 + (element - 1);
                                            break;
                                        }
                                        if (layout == 14) {
                                            if (element == 3) {
                                                if (mode == 42) {
                                                    // Menu 42 reads its colour from cursorStates[10], and
                                                    // menu 63 reads it from the worn colour in
                                                    // stats[5].
                                                    graphics.setColor(animations[bodyIndex][2].palettes[cursorStates[10]][5]);
                                                } else if (mode == 63) {
                                                    graphics.setColor(animations[bodyIndex][5].palettes[player.stats[5]][2]);
                                                }
                                                graphics.fillRect(x, y, 23, 12);
                                            }
                                            break;
                                        }
                                        // Row labels are reached only while cursorStates[0] holds a
                                        // row index. The slot is the page times 9 plus the row, so
                                        // page 2, row 4 gives slot 22.
                                        int row = cursorStates[0];
                                        int slot = cursorStates[3] * 9 + row;
                                        int unusedC = 0;
                                        int unusedD = 0;
                                        textStyle = 1;
                                        if (mode == 59 || mode == 60) {
                                            if (slot == 0) {
                                                stringId = 854;
                                            } else {
                                                text = new StringBuffer().append(GloftMMN.getText(855)).append(" ")
                                                        .append(ownedItems[slot - 1]).toString();
                                            }
                                        }
                                        if (mode != 62 && mode != 64 && mode != 63) {
                                            if (slot == 0) {
                                                stringId = 854;
                                                break;
                                            }
                                            // Numbered labels show slot - 1, so slot 1 is labelled
                                            // 0.
                                            text = new StringBuffer().append(GloftMMN.getText(855)).append(" ").append(slot - 1)
                                                    .toString();
                                            break;
                                        }
                                        if (slot == 0) {
                                            stringId = 854;
                                            break;
                                        }
                                        text = new StringBuffer().append(GloftMMN.getText(184)).append(" ").append(slot - 1)
                                                .toString();
                                        break;
                                    }
                                case 48:
                                case 49:
                                    if (layout == 16) {
                                        switch (element) {
                                            case 6:
                                                {
                                                    effects[17].sheet.drawFrame(graphics, 86, 0, x, y, 0, 0, 0);
                                                    Sprite character;
                                                    (character = Game.objectSprites[Game.selectedBuilding]).posX = x << 8;
                                                    character.posY = y << 8;
                                                    // Both points are in the same 1/256-pixel units as
                                                    // the position. The first two steps move the bounds'
                                                    // top-left corner onto (x, y), the next centers the
                                                    // sprite horizontally, and the fourth lifts it so
                                                    // its bottom edge sits on y. For example, bounds 16
                                                    // pixels wide (4096 units) shift the sprite 8 pixels
                                                    // to the left.
                                                    int[] rect = character.getBounds();
                                                    // center the character horizontally and stand it on the given point
                                                    character.posX -= rect[0] - (x << 8);
                                                    character.posY -= rect[1] - (y << 8);
                                                    character.posX -= (rect[2] - rect[0]) / 2;
                                                    character.posY -= rect[3] - rect[1];
                                                    // 3584 is 14 << 8, so the character is finally
                                                    // lowered by 14 whole pixels below the point the
                                                    // bounds were aligned to.
                                                    character.posY += 3584;
                                                    character.paint(graphics);
                                                    break;
                                                }
                                            case 8:
                                                textStyle = 1;
                                                stringId = 850;
                                                break;
                                            case 9:
                                                iconFrame = 79;
                                                break;
                                            case 10:
                                                textStyle = 1;
                                                text = Game.formatMoney(cursorStates[19]);
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    }
                                    if (layout == 19) {
                                        switch (element) {
                                            case 3:
                                                {
                                                    Sprite character;
                                                    // The swatch shows entry 1 of the character's
                                                    // current palette.
                                                    int palette = (character = Game.objectSprites[Game.selectedBuilding]).sheet.palette;
                                                    graphics.setColor(character.sheet.palettes[palette][1]);
                                                    graphics.fillRect(x, y, 23, 12);
                                                    break;
                                                }
                                            default:
                                                break;
                                        }
                                    }
                                    break;
                                case 53:
                                case 54:
                                    {
                                        TextRenderer tiles = Game.objectSheets[0];
                                        if (layout == 16) {
                                            switch (element) {
                                                case 6:
                                                    {
                                                        // codeBytes holds four bytes per style: wall
                                                        // module, wall palette, floor module, floor palette.
                                                        // Each is masked to read as 0..255.
                                                        int floorModule = codeBytes[Game.outfitSlot * 4 + 2] & 0xff;
                                                        tiles.palette = codeBytes[Game.outfitSlot * 4 + 3] & 0xff;
                                                        // The offsets are (dx, dy) pairs, one per floor
                                                        // tile: (-22,0), (-22,22), (-44,11), (0,11).
                                                        int[] offsets = {-22, 0, -22, 22, -44, 11, 0, 11};
                                                        for (int tile = 0; tile < 4; tile++) {
                                                            tiles.paintModule(graphics, floorModule, x + offsets[tile * 2 + 0],
                                                                    y + offsets[tile * 2 + 1], 0, 0, 0);
                                                        }
                                                        // The walls are painted after the floor so they
                                                        // overlap it. The two left tiles use wallModule and
                                                        // the two right tiles use wallModule+1. In y - 11 +
                                                        // 11, the + 11 is a step of 11 from the upper wall
                                                        // row.
                                                        int wallModule = codeBytes[Game.outfitSlot * 4 + 0] & 0xff;
                                                        tiles.palette = codeBytes[Game.outfitSlot * 4 + 1] & 0xff;
                                                        tiles.paintModule(graphics, wallModule, x - 22, y - 11, 0, 0, 0);
                                                        tiles.paintModule(graphics, wallModule, x - 44, y - 11 + 11, 0, 0, 0);
                                                        tiles.paintModule(graphics, wallModule + 1, x, y - 11, 0, 0, 0);
                                                        tiles.paintModule(graphics, wallModule + 1, x + 22, y - 11 + 11, 0, 0, 0);
                                                        break;
                                                    }
                                                case 8:
                                                    textStyle = 1;
                                                    stringId = 850;
                                                    break;
                                                case 9:
                                                    iconFrame = 79;
                                                    break;
                                                case 10:
                                                    textStyle = 1;
                                                    text = Game.formatMoney(cursorStates[16]);
                                                    break;
                                                default:
                                                    break;
                                            }
                                            break;
                                        }
                                        if (layout == 19) {
                                            switch (element) {
                                                case 3:
                                                    {
                                                        // Offset 3 selects the floor palette byte of the
                                                        // style and offset 1 the wall palette byte. Only
                                                        // menu 54 shows the floor colour.
                                                        int paletteOffset = 1;
                                                        if (mode == 54) {
                                                            paletteOffset = 3;
                                                        }
                                                        graphics.setColor(tiles.palettes[codeBytes[Game.outfitSlot * 4 + paletteOffset] & 0xff][2]);
                                                        graphics.fillRect(x, y, 23, 12);
                                                        break;
                                                    }
                                                default:
                                                    break;
                                            }
                                        }
                                        break;
                                    }
                                default:
                                    break;
                            }
                            break;
                        }
                    default:
                        break;
                }
            }
        }
        // A string id, when set, overrides any text assigned in the same pass.
        if (stringId >= 0) {
            text = GloftMMN.getText(stringId);
        }
        if (text != null) {
            fontRenderer.drawString(graphics, text, x, y, anchor, textStyle);
        }
        // The icon is painted after the text, so it draws on top when both are set.
        if (iconFrame >= 0) {
            fontCache[1].drawFrame(graphics, iconFrame, 0, x, y, 0, 0, 0);
        }
    }

    /**
      * Reloads the main character for a new layer but leaves its layer fields (state 6 to 9) as they
      * were. The new choice is published only through cursorStates 11 to 14. A newLayer of 0 or less
      * changes nothing and just resyncs and reloads.
      */
    private static void previewSlot(int newLayer) {
        Character mc = characters[0];
        // vertical always equals stats[0]. For example, stats[0] = 3 gives horizontal 13 and vertical
        // 3.
        int horizontal = mc.stats[0] * 2 + 7;
        int vertical = (horizontal - 7) / 2;
        int prevLayer = mc.stats[6];
        int prevLayerZ = mc.stats[8];
        // The masks read the stored values as unsigned 0 to 255.
        int prevRightV = mc.stats[7] & 0xFF;
        int prevLeftV = mc.stats[9] & 0xFF;

        if (newLayer > 0) {
            if (mode >= 62 && mode <= 64) {
                mc.stats[4] = newLayer - 1;
            } else if (cursorStates[2] == 0) {
                if (mode == 42)
                    mc.stats[7] = cursorStates[10];
                else {
                    // If findItem returns -1, the previous value stays.
                    int idx = Character.findItem(newLayer - 1, -1);
                    if (idx != -1)
                        mc.stats[7] = idx;
                }
                mc.stats[6] = newLayer - 1;
            } else {
                if (mode == 42)
                    mc.stats[9] = cursorStates[10];
                else {
                    int idx = Character.findItem(-1, newLayer - 1);
                    if (idx != -1)
                        mc.stats[9] = idx;
                }
                mc.stats[8] = newLayer - 1;
            }
        }

        // Copy the new values out before the reload, because the old ones are written back at the end.
        cursorStates[11] = mc.stats[8];
        cursorStates[12] = mc.stats[9] & 0xFF;
        cursorStates[13] = mc.stats[6];
        cursorStates[14] = mc.stats[7] & 0xFF;

        Character.skinLoaded[vertical] = 0;
        Game.setState(0);

        // drop cached frames so the reload below has memory to work with
        for (int i = 0; i < animations.length; i++) {
            if (animations[i] != null) {
                for (int j = 0; j < animations[i].length; j++) {
                    if (animations[i][j] != null && animations[i][j].imageCache != null)
                        (animations[i][j]).imageCache = null;
                }
            }
        }
        System.gc();
        mc.loadSprite(horizontal, 0, true);
        // Restore after load so the character keeps its previous layers.
        mc.stats[6] = prevLayer;
        mc.stats[8] = prevLayerZ;
        mc.stats[7] = prevRightV;
        mc.stats[9] = prevLeftV;
    }

    private static void followCharacter(Character mc) {
        int[] worldPos = new int[2];
        Game.locate(mc.position[0], mc.position[1], worldPos);
        short[] cursorCoords = null;

        // Glides the cursor towards (cameraTargetX, cameraTargetY). Because of the dist < 22 snap, dist is
        // never 0 at the division.
        if (screenId != 20 && mode == 1) {
            int dx = cameraTargetX - Game.cameraX;
            int dy = cameraTargetY - Game.cameraY;
            int dist = GloftMMN.sqrt(dx * dx + dy * dy);
            if (dist < 22) {
                Game.cameraX = cameraTargetX;
                Game.cameraY = cameraTargetY;
                // On arrival, a latched mode becomes lastSelection and the latch is cleared. With no
                // latch, lastSelection becomes 0.
                if (arrivalMode == -1) {
                    lastSelection = 0;
                    arrivalMode = -1;
                    return;
                }
                lastSelection = arrivalMode;
                arrivalMode = -1;
                return;
            }
            // move 22 units towards the target, in 8.8 fixed point
            int nx = (dx << 8) / dist;
            // For dx = 30, dy = 40, dist = 50: nx = 153, ny = 204, so the step is 13, 17.
            int ny = (dy << 8) / dist;
            Game.cameraX += nx * 22 >> 8;
            Game.cameraY += ny * 22 >> 8;
            return;
        }

        if (mode == 20 || mode == 67)
            return;

        int hit = Game.findRegion(worldPos);

        if (Game.mapDirty || hit != -1) {
            int idx = Game.lookupRegion(worldPos);
            if (idx != -1) {
                cursorCoords = Game.cameraRegions[idx];
                if (cursorCoords[1] != cameraTargetX || cursorCoords[2] != cameraTargetY) {
                    cameraTargetX = cursorCoords[1];
                    cameraTargetY = cursorCoords[2];
                    // Latch the mode for the moment the glide arrives.
                    arrivalMode = mode;
                    lastSelection = 1;
                }
            }
            if (Game.mapDirty) {
                // -10000 is off any 240x320 screen.
                Game.lastCameraX = -10000;
                Game.lastCameraY = -10000;
                if (cursorCoords != null) {
                    cameraTargetX = cursorCoords[1];
                    cameraTargetY = cursorCoords[2];
                    Game.cameraX = cameraTargetX;
                    Game.cameraY = cameraTargetY;
                } else {
                    cameraTargetX = -1;
                    cameraTargetY = -1;
                }
                if (mode == 0)
                    Game.drawHud(graphics, true, true);
            }
        }
    }

    private static boolean runOptionsMenu(int textId, int init) {
        String colon = null;
        if (menuCursor == 1 || menuCursor == 4)
            colon = ": ";
        else
            colon = " : ";
        graphics.setClip(0, 0, 240, 320);
        needsRedraw = true;
        boolean isLanguageMenu = false;
        if (lastSelection == 73 || mode == 73)
            isLanguageMenu = true;
        if (init == 1) {
            menuResult = 0;
            // The language menu has 3 items, so slot 3 is filled only otherwise. Slot 4 is always set.
            int count = 4 - (isLanguageMenu ? 1 : 0);
            initMenu(count, 0, true);
            menuArgs[2] = textId;
            menuArgs[3] = textId + 1;
            for (int i = 0; i < 4 - (isLanguageMenu ? 1 : 0); i++)
                menuItems[i] = textId + i + 2;
            if (!isLanguageMenu)
                menuItems[3] = textId + 11;
            menuItems[4] = textId + 10;
            menuArgs[5] = -1;
        }
        int selection = menuArgs[0];
        if (init != 1 && actionPending) {
            if (screenId == 21)
                graphics.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
            if (selection == 0) {
                // Item 0 toggles sound. Turning it on plays sound 5 as feedback.
                GloftMMN.soundEnabled = !GloftMMN.soundEnabled ? true : false;
                if (GloftMMN.soundEnabled)
                    GloftMMN.playSound(5);
                else
                    GloftMMN.stopSound();
            } else if (selection == 1) {
                // Item 1 toggles vibration, which vibrate reads from vibrationEnabled.
                vibrationEnabled = (byte) (vibrationEnabled == 1 ? 0 : 1);
            } else if (selection == 3) {
                menuResult = -1;
                if (isLanguageMenu)
                    return true;
                setScreen(22);
                runSelectionMenu(textId + 11, 1);
                return false;
            } else if (selection == 4) {
                menuResult = -1;
                return true;
            }
        }
        // textId + 5 is the "on" label and textId + 6 the "off" label.
        int assist = GloftMMN.soundEnabled ? 5 : 6;
        itemSuffixes[0] = colon + GloftMMN.getText(textId + assist);
        assist = vibrationEnabled == 1 ? 5 : 6;
        if (menuCursor == 1)
            itemSuffixes[1] = ": " + GloftMMN.getText(textId + assist);
        else
            itemSuffixes[1] = " : " + GloftMMN.getText(textId + assist);
        if (textId == 889)
            itemSuffixes[2] = colon + GloftMMN.getText(895);
        else
            itemSuffixes[2] = colon + GloftMMN.getText(36);
        if ((init == 1 || needsRedraw) && background != null)
            graphics.drawImage(background, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
        updateMenuInput(false);
        drawMenu(graphics, false, false);
        return false;
    }

    private static boolean runSelectionMenu(int textId, int init) {
        graphics.setClip(0, 0, 240, 320);
        needsRedraw = true;
        if (init == 1) {
            initMenu(5, 0, true);
            menuArgs[2] = textId;
            menuArgs[3] = 31;
            for (int i = 0; i < 5; i++)
                menuItems[i] = i + 61;
            menuItems[5] = 40;
            menuArgs[5] = -1;
        }
        int selection = menuArgs[0];
        if (init != 1 && actionPending) {
            actionPending = false;
            if (selection == 5)
                return true;
            // Picking the current entry again does nothing. Otherwise the resource is reloaded, the menu
            // is rebuilt and the choice is saved.
            if (selection != menuCursor) {
                menuCursor = selection;
                GloftMMN.loadTexts("/3", 1);
                runSelectionMenu(textId, 1);
                writeSaveValue(2);
                return false;
            }
        }
        if ((init == 1 || needsRedraw) && background != null)
            graphics.drawImage(background, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
        updateMenuInput(false);
        drawMenu(graphics, false, false);
        return false;
    }
}
