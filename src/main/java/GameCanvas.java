import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {

    static byte[][] byteTable;

    static byte[][][] animData;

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
    public static int idleTimeout = 120000;
    public static String carrierUrl = "Vodafone-Url";
    public static String pendingUrl = null;
    static Image lockImage = null;
    static Sprite[] actors;
    static TextRenderer[] fontList;
    static TextRenderer[][] animations;
    static byte[][] dataRows;
    static byte[][] frameCounts;
    static Character[] characters;
    static Sprite[] animSets;
    static TextRenderer[] fontCache;
    static Sprite[] effects;
    static byte choiceA;
    static byte choiceB;
    static byte mode;
    static byte lastSelection;
    static byte lastPressed = -1;
    static byte pressFlag;
    static int levelCount;
    static int counter;
    static byte[] menuFlags = {-1, -1, -1};
    static int hitIndex = -1;
    static int lastIndex = -1;
    static int focusIndex = 0;
    static int pendingIndex = -1;
    static boolean firstRun = true;
    static int tick;
    static int animCounter;
    static TextRenderer fontRenderer;
    static int[] menuParams = {-1, -1, 1, 0, 0, 0, 0};

    static boolean loading = false;
    static boolean dirty = false;
    static Image background;
    static int[] menuItems = new int[16];
    static int[] itemIcons = new int[16];
    static String[] itemSuffixes = new String[16];
    static int[] menuArgs = new int[6];
    static int[] extraData = null;
    static int[] palette = {16754176, 16777215, 0, 16725317, 16741375, 37119, 61440, 16776960};
    static int lockFlag;

    static boolean exitRequested;
    static boolean quitting;
    static boolean backPressed;
    static int[] counts = new int[32];
    static int lastKeyCode;
    static int[] idBuffer = new int[64];
    static int[] pairBuffer = new int[2];
    static String infoUrl;
    static String infoText;
    static byte[] textTable = {12, 11, 1, 18, 11, 1, 11, 10, 1, 11, 11, 1, 11, 9, 1, 11, 6, 5, 11, 7, 5, 11, 8, 4,
            28, 9, 1, 28, 6, 5, 28, 7, 5, 28, 8, 4, 30, 9, 1, 30, 10, 1, 30, 6, 5, 30, 7, 5,
            30, 8, 4, 31, 9, 1, 31, 6, 5, 31, 7, 5, 31, 8, 4, 6, 11, 1, 25, 1, 1, 25, 2, 1,
            23, 3, 4, 23, 5, 4, 14, 4, 1, 14, 9, 1, 19, 4, 1};
    static boolean busy;
    static boolean introDone;
    static boolean loadDone;
    static boolean loaded = false;
    public static boolean finished = false;
    static byte[] saveData = null;
    static byte saveSlot = 0;
    public static boolean quickStart = false;

    static int menuCursor = -1;

    public static boolean autoPlay = false;
    static String[] languageNames = {"ENGLISH", "FRANCAIS", "DEUTSCH", "ESPANOL", "ITALIANO", "PORTUGUES-BR"};
    static Graphics graphics;
    private long frameStartTime;
    static byte[] keyStates;
    static byte[] keyStates2;
    static boolean stopping;
    static boolean hidden = false;
    static long frameTime;

    private boolean started = false;
    static long animTimer = 0;

    static long deltaTime = 0;
    private static long lastFrameTime = 0;

    public static Font font;

    static int fontSize;
    static boolean actionPending;
    static boolean inputLocked;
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
            if ((anchor & 1) != 0) {
                x -= (lockImage.getWidth() >> 1);
            }
            if ((anchor & 8) != 0) {
                x -= lockImage.getWidth();
            }
            if ((anchor & 2) != 0) {
                y -= (lockImage.getHeight() >> 1);
            }
            if ((anchor & 32) != 0) {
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
            ((MIDlet) GloftMMN.instance).platformRequest(url);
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
    private static void drawTitleScreen(Graphics g) {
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

            g.drawString(GloftMMN.getString(934), 120, 10, Graphics.HCENTER | Graphics.TOP);
            g.drawString(GloftMMN.getString(935), 120, 215, Graphics.HCENTER | Graphics.TOP);
            g.drawString(GloftMMN.getString(939), 120, 235, Graphics.HCENTER | Graphics.TOP);

            if (menuCursor != 0) {
                g.drawString(GloftMMN.getString(940), 122, 265, Graphics.HCENTER | Graphics.TOP);
            } else {
                g.drawString(GloftMMN.getString(940), 122, 258, Graphics.HCENTER | Graphics.TOP);
                g.drawString(GloftMMN.getString(941), 122, 272, Graphics.HCENTER | Graphics.TOP);
            }

            g.drawString(GloftMMN.getString(942), 7, 303, Graphics.TOP | Graphics.LEFT);
            g.drawString(GloftMMN.getString(947), 233, 303, Graphics.TOP | Graphics.RIGHT);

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
        byte[] data = GloftMMN.loadData(index);
        arr[slot] = new TextRenderer();
        arr[slot].load(data, 0, flags, option);
        if (build) {
            arr[slot].buildCache(0, 0, -1, -1, 0);
        }
        if (build && freeAfterBuild) {
            arr[slot].freeSource();
        }
        if (flags > 0) {
            arr[slot].flags = flags;
        }
    }

    // Fills the screen in black over 500 time units; true once it is covered.
    private static boolean drawFadeOut(int frame, int mode) {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);

        // The clamp keeps wipe at 256 at most, so the bar never gets wider than the 240 px screen.
        if (frame > 500) {
            frame = 500;
        }

        // wipe is a 0 to 256 fixed-point fraction of the 500 units. A frame of 250 gives 128,
        // which gives a bar 120 px wide.
        int wipe = (frame << 8) / 500;
        graphics.fillRect(0, 0, ((240 * wipe) >> 8), 320);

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
     * The panel is sized to the widest of the items, the title and (unless flag2) the subtitle,
     * plus 52 px. With flag2 only the title bar is drawn. Nothing is drawn once finished is set.
     */
    private static void drawMenu(Graphics g, boolean flag2, boolean useLayout) {
        if (finished) {
            return;
        }

        g.setClip(0, 0, 240, 320);
        int maxWidth = 0;

        for (int i = 0; i < menuArgs[1]; i++) {
            if (menuItems[i] >= 0) {
                String text = GloftMMN.getString(menuItems[i]);
                if (itemSuffixes[i] != null) {
                    text = new StringBuffer().append(text).append(itemSuffixes[i]).toString();
                }
                fontRenderer.measure(text);
                if (TextRenderer.textWidth > maxWidth) {
                    maxWidth = TextRenderer.textWidth;
                }
            }
        }

        if (!flag2) {
            fontRenderer.measure(GloftMMN.getString(menuArgs[3]));
            if (TextRenderer.textWidth > maxWidth) {
                maxWidth = TextRenderer.textWidth;
            }
        }

        fontRenderer.measure(GloftMMN.getString(menuArgs[2]));
        if (TextRenderer.textWidth > maxWidth) {
            maxWidth = TextRenderer.textWidth;
        }

        // A 16 px font gives 28 px rows. The two 18 px bars and a 1 px border make up the rest of
        // the height.
        int lineHeight = TextRenderer.textHeight * 7 / 4;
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
            fontRenderer.drawString(g, new StringBuffer().append("{").append(GloftMMN.getString(60)).append("}").toString(), 120, y - 15, Graphics.TOP | Graphics.HCENTER, 1);
        }

        if (useLayout) {
            anchor = effects[7].anchorAt(10);
            x = anchor[0] - maxWidth + 2;
            y = anchor[1];
        }

        if (!flag2) {
            Character.drawPanel(g, x, y, maxWidth, totalHeight, 0xFFB796, 0xFFFFFF, 0);
        }

        maxWidth -= 2;
        g.setColor(0xFFFFFF);
        if (flag2) {
            Character.drawPanel(g, x, y, maxWidth + 1, 18, 0xFFFFFF, 0xFFFFFF, 0);
        } else {
            g.fillRect(x + 1, y + 1, maxWidth, 18);
        }
        fontRenderer.drawString(g,
                GloftMMN.getString(menuArgs[2]),
                x + maxWidth / 2,
                y + 1, Graphics.TOP | Graphics.HCENTER,
                1);
        if (flag2) {
            return;
        }

        g.setColor(0xC7A29B);
        g.fillRect(x + 1, y + 18, maxWidth, 18);
        fontRenderer.drawString(
                g,
                GloftMMN.getString(menuArgs[3]),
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
            String text = GloftMMN.getString(menuItems[i]);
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
    private static void updateMenuInput(boolean flag1) {
        if (flag1 && actionPending && menuArgs[4] == -1) {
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

        // Confirming item 5 sets screenId to -1 and sets finished, which makes drawMenu stop
        // drawing.
        if (menuArgs[0] == 5) {
            if (keyStates[5] == 1 || keyStates[5] == 1) {
                screenId = -1;
                finished = true;
                return;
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
    private static void drawMainMenu(Graphics g) {
        if (screenId == 18) {
            g.setColor(0);
            g.fillRect(0, 278, 240, 42);
        }

        Character.drawPanel(g, 3, 111, 233, 90, 0xFFFFFF, 0, 0);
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
        fontRenderer.drawString(g, GloftMMN.getString(promptId), 120, 112, Graphics.TOP | Graphics.HCENTER, 0);
        if (Character.messageCodes != null) {
            String menuText = Character.decodeText(Character.messageCodes, 213);
            fontRenderer.drawString(g, menuText, 120, 131, Graphics.TOP | Graphics.HCENTER, 1);
        }
        fontRenderer.drawString(g, GloftMMN.getString(inLeft), 17, 180,
                Graphics.TOP | Graphics.LEFT,
                1 - currentIndex
        );
        fontRenderer.drawString(g, GloftMMN.getString(inRight), 222, 180,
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
            effects[5].renderer.drawFrame(g, 31,
                    0, nposx, 174, 0, 0, 0);
        }
        if (keyStates[3] < 0) {
            currentIndex = 1;
        }
        if (keyStates[4] < 0) {
            currentIndex = 0;
        }

        // On screen 8 the choice is shown but not applied. Elsewhere the low byte of the key and
        // whether the left button was chosen are passed on, and clearing messageCodes removes the
        // message line.
        if (actionPending && 8 != screenId) {
            Character.applyKey(Character.keyInput & 255, currentIndex == 1);
            Character.messageCodes = null;
        }
    }

}
