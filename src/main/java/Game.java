import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The world of play: clock, places and their maps, camera, objects and buildings, action menus,
 * actions and quests, and the HUD. Everything is static.
 */
public class Game {

    static long gameTime;
    static int timeSpeed = 100;
    static long dayEndTime;

    static Image bufferImage;
    static Graphics bufferGraphics;
    static int bufferWidth;
    static int bufferHeight;
    static boolean mapDirty;
    static boolean resumed;
    static int cameraX;
    static int cameraY;
    static int lastCameraX;
    static int lastCameraY;
    static short[][] hitRegions;
    static int loadStep;
    static boolean hasSavedGame;
    static boolean hideAvatar;
    static int lastEventId = -1;
    static byte[] zoneFlags;
    static byte[] progress;
    static int outfitSlot;
    static Object shopSelection;
    static int[] statValues = new int[72];

    static short[][] objects = new short[0][];
    static int objectCount;
    static Sprite[] objectSprites = new Sprite[0];
    static TextRenderer[] objectSheets = new TextRenderer[4];
    static byte[] objectSizeX = new byte[0];
    static byte[] objectSizeY = new byte[0];
    static int[][] objectBounds = new int[0][];
    static int selectedBuilding = -1;
    static int selectedCharacter = -1;
    static int selectedDoor = -1;
    static int hoverIndex = -1;

    static int[] actionList = new int[4];
    static byte[] menuTable = new byte[0];
    static int actionCategory;
    static int actionIndex;
    static boolean actorReady;
    static boolean targetReady;
    static int resultAnim;
    static int resultFrame;
    static int[] costOffsets = new int[0];
    static byte[] costTable = new byte[0];
    static long[] lastDoneTimes = new long[0];

    /**
     * Loads the object sheets the map shares between places (pack "/6" entries 1 and 2) and,
     * with withInterface, the font, the icon sheet and the interface sprites (pack "/2"), each
     * only when missing.
     */
    static void loadMapGraphics(boolean withInterface) {
        if (withInterface) {
            GloftMMN.openPack("/2");
            if (GameCanvas.fontRenderer == null) {
                TextRenderer[] font = new TextRenderer[1];
                GameCanvas.loadSpriteInto(0, font, 0, false, false, -1, false);
                GameCanvas.fontRenderer = font[0];
            }
            if (GameCanvas.fontCache == null) {
                GameCanvas.fontCache = new TextRenderer[6];
                GameCanvas.loadSpriteInto(1, GameCanvas.fontCache, 1, true, false, -1, false);
                GameCanvas.fontCache[0] = GameCanvas.fontCache[1];
                GameCanvas.fontCache[3] = GameCanvas.fontCache[1];
            }
            if (GameCanvas.effects == null) {
                TextRenderer[] sheet = new TextRenderer[1];
                GameCanvas.loadSpriteInto(2, sheet, 0, true, false, -1, false);
                GameCanvas.effects = new Sprite[20];
                for (int i = 0; i < 20; i++) {
                    if (i < 13 || i > 16) {
                        GameCanvas.effects[i] = new Sprite(sheet[0], 0, 0, null);
                    }
                }
                // The menu icon sits left of the soft key bar.
                GameCanvas.effects[6].posX = 14 << 8;
                GameCanvas.effects[6].posY = 300 << 8;
            }
            GloftMMN.closePack();
        }
        GloftMMN.openPack("/6");
        for (int i = 1; i <= 2; i++) {
            if (objectSheets[i] == null) {
                GameCanvas.loadSpriteInto(i, objectSheets, i, false, false, -1, false);
            }
        }
        GloftMMN.closePack();
    }

    /**
     * Starts a session afresh: no saved game, no queued building action, the clock at 8:00.
     */
    static void resetState() {
        hasSavedGame = false;
        gameTime = 8 * 60000L;
        dayEndTime = 0;
        GameCanvas.menuParams[0] = -1;
        GameCanvas.menuParams[1] = -1;
        selectedBuilding = -1;
        selectedCharacter = -1;
        selectedDoor = -1;
        mapDirty = false;
        Character.messages.removeAllElements();
        Character.dialog = null;
        Character.flags = 0;
    }

    static void initMap() {
    }

    static void initBuildings() {
    }

    static void initQuests() {
    }

    static void loadObjects(boolean saved) {
    }

    static void prepareLevel() {
    }

    static boolean loadLevel(Graphics g, int location) {
        return true;
    }

    static void releaseMap() {
    }

    static void unloadMap() {
    }

    static void setState(int state) {
    }

    static boolean isDay() {
        return false;
    }

    static boolean isNight() {
        return false;
    }

    static boolean isEvening() {
        return false;
    }

    static boolean isAfternoon() {
        return false;
    }

    static String formatTime(long seconds, boolean withSeconds) {
        return "";
    }

    static String formatMoney(int amount) {
        return Integer.toString(amount);
    }

    static void locate(int x, int y, int[] out) {
    }

    static int findRegion(int[] pos) {
        return -1;
    }

    static int lookupRegion(int[] pos) {
        return -1;
    }

    static void centerOn(short x, short y, int[] pos) {
    }

    static void beginMapDraw() {
    }

    static void drawMap(Graphics g) {
    }

    static void endMapDraw() {
    }

    static int getTileFlags(int x, int y) {
        return 0;
    }

    static boolean isNearObject(int x, int y) {
        return false;
    }

    static void findObjectAt(int x, int y) {
    }

    static void updateSelection() {
    }

    static void selectBuilding(int building) {
    }

    static void drawDoorInfo(Graphics g, String title, boolean a, boolean b, boolean c, String text) {
    }

    static int getObjectAnim(int type, int variant) {
        return 0;
    }

    static int getObjectProperty(int type, int property, int arg) {
        return 0;
    }

    static void openMenu(Graphics g, int kind) {
    }

    static boolean updateActionMenu(boolean a, boolean b) {
        return false;
    }

    static int getMenuOffset(byte first, byte second) {
        return 0;
    }

    static void confirmAction(Graphics g, boolean top) {
    }

    static void drawActionList(Graphics g, int mode) {
    }

    static void drawSubActions(Graphics g, boolean a) {
    }

    static void advanceAction() {
    }

    static void performAction(int action, boolean inTime) {
    }

    static int getActionParam(int action, int field) {
        return 0;
    }

    static int getQuestValue(int quest, int field) {
        return 0;
    }

    static int applyEffects(Character who, byte[] table, int offset, boolean a, boolean costOnly) {
        return 0;
    }

    static void drawResult(Graphics g) {
    }

    static void updateExit() {
    }

    static int findJob(int key) {
        return -1;
    }

    static void drawHud(Graphics g, boolean full, boolean softKeys) {
    }

    static void drawTopBar(Graphics g) {
    }

    static void drawStatusBar(Graphics g, boolean busy) {
    }

    static void updateWorld(Graphics g, boolean light) {
    }

    static void drawStat(Graphics g, int stat, int x, int y, int height) {
    }

    static void drawGift(Graphics g, int gift, int x, int y, int height) {
    }
}
