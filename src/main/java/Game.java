import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The world of play: clock, places and their maps, camera, objects and buildings, action menus,
 * actions and quests, and the HUD. Everything is static.
 * <p>
 * Pack "/4" holds the game's tables, one row a line: 0 people, 1 talk menus, 2 talk actions,
 * 3 buildings, 4 building actions, 5 quests, 6 the starting progress bytes, 7 to 10 the body
 * sheets and their part rows, 11 places, 12 item names, 13 object types, 14 to 19 the layer
 * sheets. Pack "/5" holds the map of each place, pack "/6" the map's sheets.
 * <p>
 * Positions are 1/256 map units; a tile is TILE units along each axis. The map is isometric: a
 * unit point (u, v) is at map pixel (u - v + originX, (u + v) / 2 + TOP), a tile's floor a 44 by
 * 22 diamond.
 */
public class Game {

    /**
     * A tile is 22 units along u and along v. On screen, x = u - v and y = (u + v) / 2, so it
     * becomes the 44 by 22 diamond.
     */
    static final int TILE = 22;
    private static final int TOP = 44;
    // Camera regions: the view jumps to the region the hero walks into.
    private static final int REGION = 120;
    // Object types: doors, buildings, then furniture from 20 on.
    private static final int DOOR = 1;
    private static final int BUILDING = 2;
    // Text ids of labels: talk menu records, building actions and their sub-options.
    private static final int TALK_TEXTS = 1000;
    private static final int ACTION_TEXTS = 1050;
    private static final int SUB_TEXTS = 1100;

    /**
     * In milliseconds: 1000 ms is a game minute and 60000 ms a game hour, as drawTopBar and hour()
     * read it.
     */
    static long gameTime;
    static int timeSpeed = 100;
    static long actionEndTime;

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
    static short[][] cameraRegions = new short[0][];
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

    // The level loaded: its place, size in tiles, tiles, walls and floor style.
    private static int level = -1;
    private static int width;
    private static int height;
    private static byte[] tiles;
    private static int originX;
    private static int[] style = new int[4];
    private static int heroX;
    private static int heroY;
    private static int lookX = -1;
    private static int lookY = -1;
    private static long lookTime;

    private static byte[][] buildings = new byte[0][];
    private static byte[][] actions = new byte[0][];
    private static byte[][] quests = new byte[0][];
    private static byte[][] objectTypes = new byte[0][];
    // Who holds each job (a person's key, 0 the hero), by quest slot; -1 for nobody.
    private static byte[] jobHolders = new byte[0];
    private static int actionStep;
    private static int lastRecord = -1;
    private static String resultText;

    // ---------------------------------------------------------------- loading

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
                // Slots 0 and 3 share the sheet in slot 1.
                GameCanvas.fontCache[0] = GameCanvas.fontCache[1];
                GameCanvas.fontCache[3] = GameCanvas.fontCache[1];
            }
            if (GameCanvas.effects == null) {
                TextRenderer[] sheet = new TextRenderer[1];
                GameCanvas.loadSpriteInto(2, sheet, 0, true, false, -1, false);
                GameCanvas.effects = new Sprite[20];
                for (int i = 0; i < 20; i++) {
                    // Effects 13 to 16 stay null, so none of them may be painted or updated.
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
     * Starts a session afresh: no saved game, the clock at 8:00. Loading step 1 has already
     * left no building action queued.
     */
    static void resetState() {
        hasSavedGame = false;
        // At 60000 ms a game hour, this is 8:00 on day 1.
        gameTime = 8 * 60000L;
        actionEndTime = 0;
        selectedBuilding = -1;
        selectedCharacter = -1;
        selectedDoor = -1;
        mapDirty = false;
        level = -1;
        Character.messages.removeAllElements();
        Character.dialog = null;
        Character.flags = 0;
    }

    static void initMap() {
        GloftMMN.openPack("/4");
        objectTypes = GloftMMN.readByteTable(13);
    }

    static void initBuildings() {
        GloftMMN.openPack("/4");
        buildings = GloftMMN.readByteTable(3);
        actions = GloftMMN.readByteTable(4);
        menuTable = GloftMMN.readBytes(1);
    }

    /**
     * Quest rows: [0] slot, [1] gift, [2] minutes it takes, [3] job (1 takes the job of the
     * slot), [4] minutes to wait before doing it again, [5] a place the quest is for, then from
     * [6] its effects: a count and (stat, change) pairs, money being stat 35. The rows joined
     * are costTable.
     */
    static void initQuests() {
        GloftMMN.openPack("/4");
        quests = GloftMMN.readByteTable(5);
        costOffsets = new int[quests.length];
        lastDoneTimes = new long[quests.length];
        jobHolders = new byte[quests.length];
        int size = 0;
        for (int q = 0; q < quests.length; q++) {
            // costTable is every quest row laid end to end. Rows of 8 and 10 bytes give offsets 0
            // and 8 and a table of 18 bytes.
            size += quests[q].length;
        }
        costTable = new byte[size];
        int offset = 0;
        for (int q = 0; q < quests.length; q++) {
            // costOffsets is indexed by the row's slot, not by the row number. Slots must lie
            // between 0 and quests.length - 1.
            costOffsets[quests[q][0]] = offset;
            System.arraycopy(quests[q], 0, costTable, offset, quests[q].length);
            offset += quests[q].length;
            jobHolders[q] = -1;
        }
    }

    /**
     * Opens pack "/4", whose entry 6 the caller reads next as the progress bytes.
     */
    static void loadObjects(boolean saved) {
        GloftMMN.openPack("/4");
        objects = new short[0][];
        objectCount = 0;
    }

    /**
     * A new game starts on day one at 7:00, with nothing queued.
     */
    static void prepareLevel() {
        // 7:00 on day 1.
        gameTime = 7 * 60000L;
        level = -1;
        outfitSlot = 0;
        GameCanvas.menuParams[0] = -1;
        GameCanvas.menuParams[4] = 0;
        mapDirty = true;
    }

    /**
     * Loads place location in steps, one a call; true once it is ready. On the game screen it
     * then queues mode 19, which fades play in.
     */
    static boolean loadLevel(Graphics g, int location) {
        if (loadStep == 0) {
            // Step 0 only paints the loading text, so it is on screen before the slow read of step
            // 1.
            if (g != null) {
                g.setClip(0, 0, 240, 320);
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                GameCanvas.fontRenderer.drawString(g, GloftMMN.getText(829), 120, 160, Graphics.HCENTER | Graphics.VCENTER, 0);
            }
            loadStep = 1;
            return false;
        }
        if (loadStep == 1) {
            // The old level's objects and people go first. readMap marks the new people, and
            // releaseMap would undo those marks.
            releaseMap();
            readMap(location);
            loadStep = 2;
            return false;
        }
        if (loadStep == 2) {
            placePeople(location);
            GameCanvas.characters[0].setTile(heroX, heroY);
            GameCanvas.actors[0].setAnim(0);
            Character.visited[location] = 1;
            selectedBuilding = -1;
            selectedCharacter = -1;
            selectedDoor = -1;
            lookX = -1;
            mapDirty = true;
            // An impossible last camera makes the next drawMap treat the camera as moved.
            lastCameraX = -10000;
            lastCameraY = -10000;
            GameCanvas.cameraTargetX = -1;
            GameCanvas.cameraTargetY = -1;
            GameCanvas.exitRequested = false;
            loadStep = 3;
            if (GameCanvas.screenId == 10) {
                GameCanvas.lastSelection = 19;
                GameCanvas.animCounter = 0;
                // The first day (lockFlag 1) starts the tutorial when play fades in.
                if (GameCanvas.lockFlag == 1) {
                    Character.runTutorialStep(0);
                }
            }
        }
        return true;
    }

    /**
     * A map is text: "s wall wallPalette floor floorPalette", one "t" row of tiles a line
     * ('#' wall, '.' floor, '~' and '*' special floors, ' ' nothing), "o type x y variant arg
     * item" objects, "c person x y" people and "h x y" where the hero arrives. The home rooms
     * take their style from GameCanvas.codeBytes.
     */
    private static void readMap(int location) {
        GloftMMN.openPack("/5");
        byte[] data = GloftMMN.readEntry(location);
        GloftMMN.closePack();
        level = location;
        // A map holds at most 32 tile rows and 32 objects.
        byte[][] rows = new byte[32][];
        short[][] found = new short[32][];
        width = 0;
        height = 0;
        objectCount = 0;
        int start = 0;
        for (int i = 0; i <= data.length; i++) {
            if (i < data.length && data[i] != '\n') {
                continue;
            }
            if (i > start) {
                char kind = (char) data[start];
                if (kind == 't') {
                    // The line minus its "t " prefix: "t #..#" gives the 4 byte row "#..#".
                    byte[] row = new byte[i - start - 2];
                    System.arraycopy(data, start + 2, row, 0, row.length);
                    rows[height++] = row;
                    if (row.length > width) {
                        width = row.length;
                    }
                } else if (kind != '#') {
                    int[] v = GloftMMN.parseNumbers(data, start, i);
                    if (kind == 's') {
                        style = v;
                    } else if (kind == 'h') {
                        heroX = v[0];
                        heroY = v[1];
                    } else if (kind == 'o') {
                        short[] object = new short[11];
                        object[0] = (short) v[0];
                        object[1] = (short) v[1];
                        object[2] = (short) v[2];
                        object[3] = (short) v[3];
                        object[4] = (short) v[4];
                        // The item is kept in slot 10. Slots 1 and 2 hold the tile until they are
                        // turned into the map pixel below.
                        object[10] = (short) v[5];
                        found[objectCount++] = object;
                    } else if (kind == 'c') {
                        Character c = GameCanvas.characters[v[0]];
                        c.setTile(v[1], v[2]);
                        // A negative actor slot marks the person as on this map, for placePeople.
                        c.attrs[5] = (byte) -v[0];
                    }
                }
            }
            start = i + 1;
        }
        tiles = new byte[width * height];
        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {
                // Rows shorter than the widest are padded with ' ', which is not walkable.
                tiles[j * width + i] = i < rows[j].length ? rows[j][i] : (byte) ' ';
            }
        }
        // This keeps the leftmost tile, (0, height - 1), at x = 22, so its diamond starts at x =
        // 0.
        originX = height * TILE;
        if (location == 0 || location == 1 || location == 22 || location == 34) {
            // Places 0, 1, 22 and 34 take their look from 4 bytes each of codeBytes, starting at
            // outfitSlot * 4.
            outfitSlot = location == 0 ? 0 : location == 1 ? 1 : location == 22 ? 2 : 3;
            for (int k = 0; k < 4; k++) {
                style[k] = GameCanvas.codeBytes[outfitSlot * 4 + k] & 0xFF;
            }
        }
        if (objectSheets[0] == null) {
            GloftMMN.openPack("/6");
            GameCanvas.loadSpriteInto(0, objectSheets, 0, false, false, -1, false);
            GloftMMN.closePack();
        }
        // The walls' two halves and the floor, in their colours.
        objectSheets[0].buildImages(style[1], style[0], style[0] + 1, -1, style[1]);
        objectSheets[0].buildImages(style[3], style[2], style[2], -1, style[3]);
        objects = new short[objectCount][];
        objectSprites = new Sprite[objectCount];
        objectSizeX = new byte[objectCount];
        objectSizeY = new byte[objectCount];
        objectBounds = new int[objectCount][4];
        for (int k = 0; k < objectCount; k++) {
            short[] object = found[k];
            int[] pixel = tilePixel(object[1], object[2]);
            object[1] = (short) pixel[0];
            object[2] = (short) pixel[1];
            objects[k] = object;
            int type = object[0] & 0xFF;
            // Furniture takes its variant from the low 4 bits of animTable at item - 1. Other
            // objects use the variant field.
            int variant = type >= 20 ? GameCanvas.animTable[object[10] - 1] & 0xF : object[3];
            TextRenderer sheet = objectSheets[getObjectProperty(type, 5, 0)];
            Sprite s = new Sprite(sheet, pixel[0], pixel[1], null);
            s.setAnim(getObjectAnim(type, variant));
            objectSprites[k] = s;
            objectSizeX[k] = (byte) getObjectProperty(type, 1, variant);
            objectSizeY[k] = (byte) getObjectProperty(type, 2, variant);
            int[] bounds = s.getBounds();
            for (int b = 0; b < 4; b++) {
                objectBounds[k][b] = bounds[b] >> 8;
            }
            // Furniture's arg is a palette. Its images are built only when that palette's slot is
            // missing.
            if (type >= 20 && object[4] >= 0 && (sheet.imageCache == null || sheet.imageCache[object[4]] == null)) {
                sheet.buildImages(object[4], 0, -1, -1, object[4]);
            }
        }
        int mapWidth = (width + height) * TILE;
        int mapHeight = (width + height) * TILE / 2 + TOP;
        int cols = (mapWidth + REGION - 1) / REGION;
        int lines = (mapHeight + REGION - 1) / REGION;
        cameraRegions = new short[cols * lines][];
        for (int r = 0; r < cameraRegions.length; r++) {
            // Each region centres the 240 px view on itself. A map 10 by 8 tiles is 396 by 242 px,
            // so it has 4 columns and 3 rows, and region 5 sits at 60, 2 after clamping.
            int x = (r % cols) * REGION + REGION / 2 - 120;
            int y = (r / cols) * REGION + REGION / 2 - 120;
            cameraRegions[r] = new short[]{(short) r, (short) clamp(x, mapWidth), (short) clamp(y, mapHeight)};
        }
    }

    // The camera keeps the map in the 240 px view, or centres a smaller map.
    private static int clamp(int camera, int size) {
        if (size <= 240) {
            // A map narrower than the view gives a negative camera to centre it: a size of 200
            // gives -20.
            return (size - 240) / 2;
        }
        return camera < 0 ? 0 : camera > size - 240 ? size - 240 : camera;
    }

    /**
     * The people listed on the map (whose actor slot readMap marked) get their sprites.
     */
    private static void placePeople(int location) {
        for (int i = 1; i < GameCanvas.characters.length; i++) {
            Character c = GameCanvas.characters[i];
            // Everyone's actor is dropped, and only people readMap marked get one back.
            GameCanvas.actors[i] = null;
            if (c == null) {
                continue;
            }
            if (c.attrs[5] < 0) {
                c.attrs[5] = (byte) i;
                TextRenderer body = GameCanvas.bodySheets[c.stats[0]];
                // A person's body is built in palette attrs[15] into image slot attrs[15], once
                // per slot.
                if (body.imageCache == null || body.imageCache[c.attrs[15]] == null) {
                    body.buildImages(c.attrs[15], 0, -1, -1, c.attrs[15]);
                }
                Sprite s = new Sprite(body, 0, 0, null);
                s.setAnim(0);
                GameCanvas.actors[i] = s;
            } else {
                c.attrs[5] = 0;
            }
            // Leaving a level ends any talk, so no one stays busy.
            c.busy = false;
        }
    }

    /**
     * Drops the level's objects and people.
     */
    static void releaseMap() {
        objects = new short[0][];
        objectSprites = new Sprite[0];
        objectCount = 0;
        for (int i = 1; GameCanvas.actors != null && i < GameCanvas.actors.length; i++) {
            GameCanvas.actors[i] = null;
        }
        for (int i = 1; GameCanvas.characters != null && i < GameCanvas.characters.length; i++) {
            if (GameCanvas.characters[i] != null) {
                // attrs[5] = 0 means the person is not on the level. readMap then marks those who
                // are.
                GameCanvas.characters[i].attrs[5] = 0;
            }
        }
        selectedBuilding = -1;
        selectedCharacter = -1;
        selectedDoor = -1;
    }

    /**
     * Drops the tiles and the images of the level's sheets; the next load reads them again.
     */
    static void unloadMap() {
        tiles = null;
        level = -1;
        if (objectSheets[0] != null) {
            objectSheets[0].releaseImages();
        }
        bufferImage = null;
        bufferGraphics = null;
    }

    /**
     * Poses the hero: state 0 restarts its idle animation.
     */
    static void setState(int state) {
        if (GameCanvas.actors != null && GameCanvas.actors[0] != null) {
            GameCanvas.actors[0].animId = -1;
            GameCanvas.actors[0].setAnim(state);
        }
    }

    // ---------------------------------------------------------------- clock

    private static int hour() {
        return (int) (gameTime / 60000L % 24);
    }

    static boolean isDay() {
        // Hours 6 to 8 are none of day, evening or night, and afternoon falls within day.
        return hour() >= 9 && hour() < 17;
    }

    static boolean isNight() {
        return hour() >= 21 || hour() < 6;
    }

    static boolean isEvening() {
        return hour() >= 17 && hour() < 21;
    }

    static boolean isAfternoon() {
        return hour() >= 12 && hour() < 17;
    }

    /**
     * seconds as "h:mm" (a game minute being a second here); with withSeconds "h:mm:ss".
     */
    static String formatTime(long seconds, boolean withSeconds) {
        // formatTime(545) gives minutes 9, so "0:09". Minutes are zero padded: 3900 seconds give
        // "1:05".
        long minutes = seconds / 60;
        StringBuffer sb = new StringBuffer().append(minutes / 60).append(':');
        if (minutes % 60 < 10) {
            sb.append('0');
        }
        sb.append(minutes % 60);
        if (withSeconds) {
            sb.append(seconds % 60 < 10 ? ":0" : ":").append(seconds % 60);
        }
        return sb.toString();
    }

    static String formatMoney(int amount) {
        return Integer.toString(amount);
    }

    // ---------------------------------------------------------------- map and camera

    private static int[] tilePixel(int i, int j) {
        // The point of tile (i, j) at units (i * TILE, j * TILE). TILE is even, so the halving is
        // exact.
        return new int[]{(i - j) * TILE + originX, (i + j) * TILE / 2 + TOP};
    }

    static void locate(int x, int y, int[] out) {
        int u = x >> 8;
        int v = y >> 8;
        out[0] = u - v + originX;
        out[1] = (u + v) / 2 + TOP;
    }

    private static byte tileAt(int u, int v) {
        // Negative units count as outside. Otherwise -1 / 22 would give tile 0.
        if (tiles == null || u < 0 || v < 0) {
            return ' ';
        }
        int i = u / TILE;
        int j = v / TILE;
        if (i >= width || j >= height) {
            return ' ';
        }
        return tiles[j * width + i];
    }

    /**
     * True for a floor tile with no building, door or furniture on it (u, v in map units).
     */
    static boolean isWalkable(int u, int v) {
        byte t = tileAt(u, v);
        if (t == '#' || t == ' ') {
            return false;
        }
        for (int k = 0; k < objectCount; k++) {
            // An object blocks only the one tile its point lies in. An object at tile (3, 2) comes
            // back as units (66, 44), which is tile (3, 2).
            int[] at = objectUnits(k);
            if (at[0] / TILE == u / TILE && at[1] / TILE == v / TILE) {
                return false;
            }
        }
        return true;
    }

    // An object's tile centre in map units, back from its map pixel.
    private static int[] objectUnits(int k) {
        int px = objects[k][1] - originX;
        int py = (objects[k][2] - TOP) * 2;
        return new int[]{(py + px) / 2, (py - px) / 2};
    }

    static boolean isNear(Character c, int x, int y, int units) {
        int dx = (c.position[0] - x) >> 8;
        int dy = (c.position[1] - y) >> 8;
        // Squared distance in whole map units, so 12 means within 12 units.
        return dx * dx + dy * dy < units * units;
    }

    static int getTileFlags(int x, int y) {
        byte t = tileAt(x >> 8, y >> 8);
        // '~' and '*' floors give 0x4000 and 0x8000; every other tile gives 0.
        return t == '~' ? 0x4000 : t == '*' ? 0x8000 : 0;
    }

    /**
     * The camera region the map pixel pos lies in.
     */
    static int lookupRegion(int[] pos) {
        if (cameraRegions.length == 0) {
            return -1;
        }
        int mapWidth = (width + height) * TILE;
        int cols = (mapWidth + REGION - 1) / REGION;
        int col = pos[0] / REGION;
        int row = pos[1] / REGION;
        if (col < 0) {
            col = 0;
        }
        if (row < 0) {
            row = 0;
        }
        if (col >= cols) {
            col = cols - 1;
        }
        int r = row * cols + col;
        // Rows are not clamped from above. A point below the last row falls back to the last
        // region.
        return r < cameraRegions.length ? r : cameraRegions.length - 1;
    }

    /**
     * The region of pos when the camera is not there yet, else -1.
     */
    static int findRegion(int[] pos) {
        int r = lookupRegion(pos);
        if (r >= 0 && (cameraRegions[r][1] != cameraX || cameraRegions[r][2] != cameraY)) {
            return r;
        }
        return -1;
    }

    /**
     * Moves pos (a person's position) onto map pixel x, y, so the camera follows it there.
     */
    static void centerOn(short x, short y, int[] pos) {
        int px = x - originX;
        int py = (y - TOP) * 2;
        // The inverse of locate: the map pixel becomes units, then 1/256 units.
        pos[0] = ((py + px) / 2) << 8;
        pos[1] = ((py - px) / 2) << 8;
    }

    static void beginMapDraw() {
        if (GameCanvas.actors != null) {
            for (int i = 0; i < GameCanvas.characters.length; i++) {
                Character c = GameCanvas.characters[i];
                Sprite s = GameCanvas.actors[i];
                // The hero is always drawn. Others are drawn only while their actor slot is their
                // own index.
                if (c != null && s != null && (i == 0 || c.attrs[5] == i)) {
                    int[] at = new int[2];
                    locate(c.position[0], c.position[1], at);
                    s.posX = (at[0] - cameraX) << 8;
                    // The play area starts 38 px down the screen.
                    s.posY = (at[1] - cameraY + 38) << 8;
                }
            }
        }
    }

    /**
     * Paints the view: floors, then walls, objects and people from back to front, and the
     * marker over what is selected.
     */
    static void drawMap(Graphics g) {
        g.setClip(0, 38, 240, 240);
        g.setColor(0);
        g.fillRect(0, 38, 240, 240);
        if (tiles == null) {
            return;
        }
        beginMapDraw();
        int ox = -cameraX;
        int oy = 38 - cameraY;
        TextRenderer sheet = objectSheets[0];
        sheet.palette = style[3];
        // Floors are flat, so they all go first, in any order, under everything else.
        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {
                byte t = tiles[j * width + i];
                if (t != ' ' && t != '#') {
                    int[] p = tilePixel(i, j);
                    // '~' and '*' floors use palettes 1 and 2 in place of the floor's own.
                    sheet.palette = t == '~' ? 1 : t == '*' ? 2 : style[3];
                    sheet.paintModule(g, style[2], p[0] - TILE + ox, p[1] + oy, 0, 0, 0);
                }
            }
        }
        // Back to front: each diagonal i + j of walls, then the objects and people on it.
        for (int d = 0; d < width + height; d++) {
            sheet.palette = style[1];
            for (int i = 0; i <= d; i++) {
                int j = d - i;
                if (i < width && j < height && tiles[j * width + i] == '#') {
                    int[] p = tilePixel(i, j);
                    // Walls stand on the back edges; elsewhere a wall is a flat tile, so it
                    // hides nobody in front of it.
                    if (i == 0 || j == 0) {
                        sheet.paintModule(g, style[0], p[0] - TILE + ox, p[1] - TILE + oy, 0, 0, 0);
                        sheet.paintModule(g, style[0] + 1, p[0] + ox, p[1] - TILE + oy, 0, 0, 0);
                    } else {
                        sheet.paintModule(g, style[2], p[0] - TILE + ox, p[1] + oy, 0, 0, 0);
                    }
                }
            }
            for (int k = 0; k < objectCount; k++) {
                int[] at = objectUnits(k);
                if (at[0] / TILE + at[1] / TILE == d) {
                    Sprite s = objectSprites[k];
                    if (objects[k][4] >= 0 && (objects[k][0] & 0xFF) >= 20) {
                        // Furniture is painted in the palette its arg built. Other objects use
                        // palette 0.
                        s.sheet.palette = objects[k][4];
                    } else {
                        s.sheet.palette = 0;
                    }
                    s.posX = (objects[k][1] + ox) << 8;
                    s.posY = (objects[k][2] + oy) << 8;
                    s.paint(g);
                }
            }
            for (int i = 0; i < GameCanvas.characters.length; i++) {
                Character c = GameCanvas.characters[i];
                Sprite s = GameCanvas.actors == null ? null : GameCanvas.actors[i];
                if (c != null && s != null && (i == 0 || c.attrs[5] == i) && GameCanvas.screenId == 10
                        && ((c.position[0] >> 8) / TILE + (c.position[1] >> 8) / TILE) == d) {
                    s.sheet.palette = c.attrs[15];
                    s.paint(g);
                }
            }
        }
        Sprite marker = GameCanvas.effects[2];
        int[] at = selectedPoint();
        if (at != null && GameCanvas.screenId == 10) {
            marker.posX = (at[0] + ox) << 8;
            marker.posY = (at[1] + oy) << 8;
            marker.paint(g);
        }
        // The talk effect goes last, over everything on the map.
        GameCanvas.effects[18].paint(g);
        lastCameraX = cameraX;
        lastCameraY = cameraY;
    }

    static void endMapDraw() {
        Sprite marker = GameCanvas.effects[2];
        marker.update();
        // The marker's animation 2 plays once, then animation 3 takes over.
        if (marker.animId == 2 && marker.isAnimDone()) {
            marker.setAnim(3);
        }
        GameCanvas.effects[18].update();
    }

    // The map pixel over what is selected, or null.
    private static int[] selectedPoint() {
        int[] at = new int[2];
        if (selectedCharacter >= 0) {
            Character c = GameCanvas.characters[selectedCharacter];
            locate(c.position[0], c.position[1], at);
            // The marker sits 24 px above a person and 30 px above an object.
            at[1] -= 24;
            return at;
        }
        int k = selectedBuilding >= 0 ? selectedBuilding : selectedDoor;
        if (k >= 0 && k < objectCount) {
            at[0] = objects[k][1];
            at[1] = objects[k][2] - 30;
            return at;
        }
        return null;
    }

    // ---------------------------------------------------------------- selection

    /**
     * True while the hero stands where the last lookup was made, for up to a second.
     */
    static boolean isRecentLookup(int x, int y) {
        // lookTime <= gameTime keeps a lookup from before a clock reset from counting.
        return x == lookX && y == lookY && gameTime - lookTime < 1000L && lookTime <= gameTime;
    }

    /**
     * Selects the person, else the building or door, nearest the hero within reach.
     */
    static void findObjectAt(int x, int y) {
        lookX = x;
        lookY = y;
        lookTime = gameTime;
        // Reach is 36 map units, compared as a square: 1296.
        int best = 36 * 36;
        int character = -1;
        for (int i = 1; i < GameCanvas.characters.length; i++) {
            Character c = GameCanvas.characters[i];
            if (c != null && c.attrs[5] == i) {
                int dx = (c.position[0] - x) >> 8;
                int dy = (c.position[1] - y) >> 8;
                if (dx * dx + dy * dy < best) {
                    best = dx * dx + dy * dy;
                    character = i;
                }
            }
        }
        int object = -1;
        // Doors and buildings are looked for only when no person is in reach, so people always
        // win.
        if (character < 0) {
            best = 36 * 36;
            for (int k = 0; k < objectCount; k++) {
                int type = objects[k][0] & 0xFF;
                if (type == DOOR || type == BUILDING) {
                    int[] at = objectUnits(k);
                    int dx = at[0] - (x >> 8);
                    int dy = at[1] - (y >> 8);
                    if (dx * dx + dy * dy < best) {
                        best = dx * dx + dy * dy;
                        object = k;
                    }
                }
            }
        }
        // The three selections are packed into one number. When it changes, the marker restarts
        // and the idle greeting shows again.
        int was = selectedCharacter * 1000 + selectedBuilding * 100 + selectedDoor;
        selectedCharacter = character;
        selectedBuilding = object >= 0 && (objects[object][0] & 0xFF) == BUILDING ? object : -1;
        selectedDoor = object >= 0 && (objects[object][0] & 0xFF) == DOOR ? object : -1;
        if (was != selectedCharacter * 1000 + selectedBuilding * 100 + selectedDoor) {
            GameCanvas.effects[2].animId = -1;
            Character.speechTimer = 0;
        }
    }

    /**
     * Keeps the marker and the status icon in step with the selection.
     */
    static void updateSelection() {
        Sprite marker = GameCanvas.effects[2];
        if (selectedCharacter < 0 && selectedBuilding < 0 && selectedDoor < 0) {
            marker.animId = -1;
            Character.selectedIcon = 0;
            return;
        }
        if (marker.animId == -1) {
            marker.setAnim(2);
        }
        if (selectedCharacter >= 0) {
            // A person's icon is 84 plus their gender. A building uses 61 and a door 63.
            Character.selectedIcon = (byte) (84 + GameCanvas.characters[selectedCharacter].stats[0]);
        } else {
            Character.selectedIcon = (byte) (selectedBuilding >= 0 ? 61 : 63);
        }
    }

    /**
     * Makes building k the selected one, for a queued building action.
     */
    static void selectBuilding(int building) {
        selectedBuilding = building;
        selectedCharacter = -1;
        selectedDoor = -1;
    }

    /**
     * The name of the place a selected door leads to (or title), over the play area; doors here
     * cost neither time nor money, so the box shows the name alone.
     */
    static void drawDoorInfo(Graphics g, String title, boolean withTime, boolean withName, boolean withPrice, String text) {
        if (!withName) {
            return;
        }
        // A door's arg is the place it leads to, and 141 + place is that place's name, as in
        // drawTopBar. This needs selectedDoor >= 0.
        int target = objects[selectedDoor][4];
        if (title == null) {
            title = target >= 0 ? GloftMMN.getText(141 + target) : GloftMMN.getText(400);
        }
        g.setClip(0, 38, 240, 240);
        GameCanvas.fontRenderer.measure(title);
        Character.drawBox(g, 120 - TextRenderer.lastWidth / 2 - 6, 44, TextRenderer.lastWidth + 12, TextRenderer.lastHeight + 6,
                0xFFFFFF, 0, 0);
        GameCanvas.fontRenderer.drawString(g, title, 120, 47, Graphics.HCENTER | Graphics.TOP, 1);
    }

    private static byte[] typeRow(int type) {
        for (int i = 0; i < objectTypes.length; i++) {
            if (objectTypes[i][0] == type) {
                return objectTypes[i];
            }
        }
        // An unknown type falls back to the first row.
        return objectTypes[0];
    }

    static int getObjectAnim(int type, int variant) {
        // Row byte 1 is the type's first animation; the variant counts on from it.
        return typeRow(type)[1] + variant;
    }

    /**
     * Property 1 and 2 are the size in tiles, 3 the number of variants, 5 the sheet.
     */
    static int getObjectProperty(int type, int property, int arg) {
        byte[] row = typeRow(type);
        // Any property other than 1, 2 or 3 gives row byte 5.
        return property == 1 ? row[2] : property == 2 ? row[3] : property == 3 ? row[4] : row[5];
    }

    // ---------------------------------------------------------------- action menus

    /**
     * kind 3 lists the selected building's actions; kind 4 the talk menu at the depth of
     * GameCanvas.counter, or at depth 2 the chosen talk's options (mode 16) or the talk itself.
     */
    static void openMenu(Graphics g, int kind) {
        GameCanvas.actionCursor = 0;
        GameCanvas.optionsChanged = true;
        if (kind == 3) {
            updateActionMenu(false, true);
            GameCanvas.lastSelection = 3;
            return;
        }
        int depth = GameCanvas.counter;
        // At depth 2 a talk with options (byte 5 > 0) first lists them in mode 16. One without
        // options starts at once.
        if (depth >= 2) {
            int record = getMenuOffset(GameCanvas.menuState[0], GameCanvas.menuState[1]);
            if ((menuTable[record + 5] & 0xFF) > 0) {
                GameCanvas.lastSelection = 16;
            } else {
                confirmAction(g, false);
            }
            return;
        }
        int count = 0;
        for (int r = 0; r + 6 <= menuTable.length && count < 4; r += 6) {
            // Depth 0 lists categories (second -1). Depth 1 lists the talks of category
            // menuState[0]. At most 4 are taken, the size of actionList.
            if (depth == 0 ? menuTable[r + 1] == -1 : menuTable[r] == GameCanvas.menuState[0] && menuTable[r + 1] >= 0) {
                actionList[count++] = r;
            }
        }
        GameCanvas.actionCount = count;
        GameCanvas.lastSelection = 4;
    }

    /**
     * With rebuild the selected building's actions fill actionList; with confirm alone the pick
     * goes on to the price check (mode 2). True while an action can be checked.
     */
    static boolean updateActionMenu(boolean confirm, boolean rebuild) {
        if (rebuild && selectedBuilding >= 0) {
            // A building's row comes from its object's variant field. Row byte 0 is skipped, and
            // so are negative entries.
            byte[] row = buildings[objects[selectedBuilding][3]];
            int count = 0;
            for (int k = 1; k < row.length && count < 4; k++) {
                if (row[k] >= 0) {
                    actionList[count++] = row[k];
                }
            }
            GameCanvas.actionCount = count;
        } else if (confirm) {
            GameCanvas.lastSelection = 2;
        }
        return selectedBuilding >= 0 || selectedCharacter >= 0;
    }

    /**
     * The talk menu record of (first, second), second -1 for a category; 6 bytes: first,
     * second, talk action, two spare bytes, options.
     */
    static int getMenuOffset(byte first, byte second) {
        for (int r = 0; r + 6 <= menuTable.length; r += 6) {
            if (menuTable[r] == first && menuTable[r + 1] == second) {
                return r;
            }
        }
        // With no match, the first record is used.
        return 0;
    }

    /**
     * From a talk's start (top) it opens the talk menu; otherwise it starts the talk action the
     * menu path names, with the option picked in mode 16.
     */
    static void confirmAction(Graphics g, boolean top) {
        if (top) {
            GameCanvas.counter = 0;
            openMenu(g, 4);
            return;
        }
        int record = getMenuOffset(GameCanvas.menuState[0], GameCanvas.menuState[1]);
        // talkRepeat counts the same talk chosen again in a row.
        GameCanvas.talkRepeat = (byte) (record == lastRecord ? GameCanvas.talkRepeat + 1 : 0);
        lastRecord = record;
        actionCategory = menuTable[record + 2];
        // Only a pick from the options list (mode 16) sets the option. Other talks use option 0.
        actionIndex = GameCanvas.mode == 16 ? GameCanvas.actionCursor : 0;
        actorReady = false;
        targetReady = false;
        actionStep = 0;
        GameCanvas.lastSelection = 11;
    }

    // The text of option k of the open action menu.
    private static int optionText(int k) {
        if (GameCanvas.mode == 3 || GameCanvas.currentIndex == 3 && GameCanvas.mode == 34) {
            return ACTION_TEXTS + actionList[k];
        }
        // A talk's label is its record number: offset 18 gives text 1003.
        return TALK_TEXTS + actionList[k] / 6;
    }

    /**
     * The label of what is being done now, for the speech bubble.
     */
    static int actionLabel() {
        if (selectedCharacter >= 0) {
            return TALK_TEXTS + getMenuOffset(GameCanvas.menuState[0], GameCanvas.menuState[1]) / 6;
        }
        return ACTION_TEXTS + actionList[GameCanvas.actionCursor];
    }

    /**
     * The options of menu mode (3 or 4) around the middle of the play area: up, left, right
     * and down. In mode 34 the pick animation plays over the chosen one.
     */
    static void drawActionList(Graphics g, int mode) {
        // Four places at most, which matches the four entries of actionList.
        int[] xs = {120, 62, 178, 120};
        int[] ys = {100, 150, 150, 200};
        // A new list or a new pick clears what the last one left on the map.
        if (GameCanvas.optionsChanged) {
            drawMap(g);
        }
        g.setClip(0, 38, 240, 240);
        for (int k = 0; k < GameCanvas.actionCount; k++) {
            String text = GloftMMN.getText(optionText(k));
            GameCanvas.fontRenderer.measure(text);
            int w = TextRenderer.lastWidth + 10;
            int fill = k == GameCanvas.actionCursor ? 0xFFD040 : 0xFFFFFF;
            Character.drawBox(g, xs[k] - w / 2, ys[k] - 10, w, TextRenderer.lastHeight + 6, fill, 0, 0);
            GameCanvas.fontRenderer.drawString(g, text, xs[k], ys[k] - 7, Graphics.HCENTER | Graphics.TOP, 1);
        }
        GameCanvas.optionsChanged = false;
        if (GameCanvas.mode == 34) {
            Sprite pick = GameCanvas.effects[4];
            if (GameCanvas.tick == 0) {
                pick.animId = -1;
                pick.setAnim(30);
            }
            pick.posX = xs[GameCanvas.actionCursor] << 8;
            pick.posY = ys[GameCanvas.actionCursor] << 8;
            pick.paint(g);
            pick.update();
        }
    }

    /**
     * The options of the chosen talk (mode 16) as a list.
     */
    static void drawSubActions(Graphics g, boolean unused) {
        int record = getMenuOffset(GameCanvas.menuState[GameCanvas.counter - 2], GameCanvas.menuState[GameCanvas.counter - 1]);
        int count = menuTable[record + 5] & 0xFF;
        g.setClip(0, 38, 240, 240);
        Character.drawBox(g, 40, 90, 160, count * 22 + 8, 0x203060, 0xFFFFFF, 0);
        for (int k = 0; k < count; k++) {
            if (k == GameCanvas.actionCursor) {
                g.setColor(0xFFD040);
                g.fillRect(42, 94 + k * 22, 156, 20);
            }
            // Each talk has 4 option texts from 1100 on. The record at offset 12 starts at text
            // 1108.
            GameCanvas.fontRenderer.drawString(g, GloftMMN.getText(SUB_TEXTS + record / 6 * 4 + k), 120, 96 + k * 22,
                    Graphics.HCENTER | Graphics.TOP, k == GameCanvas.actionCursor ? 1 : 0);
        }
    }

    /**
     * One step of a talk action: the partner turns to the hero at once, the hero is ready once
     * its animation has played or after a second.
     */
    static void advanceAction() {
        actionStep++;
        // The partner is ready from step 3. The hero is ready at step 15 at the latest.
        targetReady = actionStep >= 3;
        Sprite hero = GameCanvas.actors[0];
        actorReady = actionStep >= 15 || actionStep >= 3 && hero.isAnimDone();
    }

    // ---------------------------------------------------------------- actions and quests

    /**
     * Building action rows: [0] building, [1] kind (0 plain, 1 shop, 2 wardrobe, 3 hairdresser),
     * [2] to [4] spare, [5] quest.
     */
    static int getActionParam(int action, int field) {
        return actions[action][field];
    }

    /**
     * Field -1 is the quest's slot; see initQuests for the others.
     */
    static int getQuestValue(int quest, int field) {
        return quests[quest][field < 0 ? 0 : field];
    }

    /**
     * The effects at offset (a count, then stat and change pairs) on who: the money they cost
     * is returned, and unless costOnly every change is made.
     */
    static int applyEffects(Character who, byte[] table, int offset, boolean unused, boolean costOnly) {
        int price = 0;
        int count = table[offset];
        StringBuffer changes = new StringBuffer();
        for (int k = 0; k < count; k++) {
            int stat = table[offset + 1 + k * 2];
            int change = table[offset + 2 + k * 2];
            // Money spent is the sum of negative money changes: (35, -20) and (13, +5) give 20.
            if (stat == Character.MONEY && change < 0) {
                price -= change;
            }
            if (!costOnly) {
                who.changeStat(stat, change);
                // The text reads " +5 " or " -20 " followed by the stat's name, text 180 + stat.
                changes.append(change > 0 ? " +" : " ").append(change).append(' ').append(GloftMMN.getText(180 + stat));
            }
        }
        // With costOnly nothing changes, and the last result text stays.
        if (!costOnly) {
            resultText = changes.toString();
        }
        return price;
    }

    /**
     * Starts building action action. Out of its wait time (inTime false) it runs but brings
     * nothing. Shops open the shop screen; a job action gives the hero the job.
     */
    static void performAction(int action, boolean inTime) {
        int quest = getActionParam(action, 5);
        int slot = getQuestValue(quest, -1);
        Character hero = GameCanvas.characters[0];
        int kind = getActionParam(action, 1);
        // Shops, the wardrobe and the hairdresser return before any time, price or count, on
        // screen 20, mode 36, with sub screen 37, 58 or 61.
        if (kind > 0) {
            GameCanvas.setScreen(20);
            GameCanvas.mode = 36;
            GameCanvas.currentIndex = 0;
            GameCanvas.lastSelection = (byte) (kind == 1 ? 37 : kind == 2 ? 58 : 61);
            return;
        }
        if (inTime) {
            // The price is one of the effects, so it is taken with them.
            applyEffects(hero, costTable, costOffsets[slot] + 6, false, false);
            // Only the first taker gets the job, and visited[28] makes its place known.
            if (getQuestValue(quest, 3) == 1 && jobHolders[slot] < 0) {
                jobHolders[slot] = 0;
                Character.visited[28] = 1;
                Character.showNoticeId(1195);
            }
            int gift = getQuestValue(quest, 1);
            // The gift comes only the first time the slot is done. This relies on gameTime never
            // being 0, which holds since a game starts at 7:00.
            if (gift > 0 && lastDoneTimes[slot] == 0L) {
                // Gift 5 gives type -(5 % 4) - 1 = -2, which is top 1.
                Character.showReward(GloftMMN.getText(1196), gift, -(gift % 4) - 1, 9);
            }
        } else {
            // Out of time only the money is charged: the cost-only pass returns the price and the
            // other changes are skipped.
            hero.changeStat(Character.MONEY, -applyEffects(hero, costTable, costOffsets[slot] + 6, false, true));
            resultText = GloftMMN.getText(1197);
        }
        hero.stats[38]++;
        lastDoneTimes[slot] = gameTime;
        // 1000 ms per listed minute is one game minute each: 30 gives 30000 ms.
        actionEndTime = gameTime + getQuestValue(quest, 2) * 1000L;
        // The clock runs fast while the hero is busy.
        timeSpeed = 1500;
        resultAnim = 62;
        resultFrame = 0;
        GameCanvas.lastSelection = 5;
    }

    /**
     * Mode 5: the action takes its time; once the clock has reached its end the result comes
     * (or, on the first day, play goes on).
     */
    static void updateActionWait() {
        if (gameTime >= actionEndTime) {
            timeSpeed = 100;
            // On the first day play goes straight on without the result screen.
            GameCanvas.lastSelection = (byte) (GameCanvas.lockFlag == 1 ? 0 : 6);
        }
    }

    /**
     * The result of an action, until fire: a talk goes on (mode 15), anything else back to play.
     */
    static void drawResult(Graphics g) {
        g.setClip(0, 38, 240, 240);
        String text = GloftMMN.getText(actionLabel()) + "\n" + (resultText == null ? "" : resultText.trim());
        GameCanvas.fontRenderer.measure(text);
        int h = TextRenderer.lastHeight + 12;
        Character.drawBox(g, 10, 150 - h / 2, 220, h, 0x203060, 0xFFFFFF, 0x4060A0);
        GameCanvas.fontRenderer.drawString(g, text, 120, 156 - h / 2, Graphics.HCENTER | Graphics.TOP, 0);
        GameCanvas.fontCache[1].drawFrame(g, resultAnim, resultFrame, 24, 150, 0, 0, 0);
        // The result stays for at least 3 ticks before a confirm can close it.
        if (GameCanvas.actionPending && GameCanvas.tick > 2) {
            GameCanvas.lastSelection = (byte) (selectedCharacter >= 0 ? 15 : 0);
            GameCanvas.needsRedraw = selectedCharacter < 0;
            // Back in play, what the action brought (a gift first of all) comes next.
            if (selectedCharacter < 0) {
                Character.processMessages(g);
            }
        }
    }

    /**
     * The quest slot of the job held by the person with key, or -1. A friend sent to work by
     * phone (progress 25) holds the job at progress[24].
     */
    static int findJob(int key) {
        // Key 0, the hero, always uses jobHolders.
        if (key > 0 && progress != null && progress[25] == key) {
            return progress[24];
        }
        for (int slot = 0; slot < jobHolders.length; slot++) {
            if (jobHolders[slot] == key) {
                return slot;
            }
        }
        return -1;
    }

    // ---------------------------------------------------------------- HUD

    /**
     * The bars above and below the play area: with full they are cleared and the clock drawn,
     * with softKeys the soft key bar (layout 25) is painted through effects[7].
     */
    static void drawHud(Graphics g, boolean full, boolean softKeys) {
        g.setClip(0, 0, 240, 320);
        if (full) {
            // Character creation has no top bar.
            if (GameCanvas.screenId != 19) {
                g.setColor(0x102040);
                // The top bar spans y 16 to 38 and the bottom bar y 278 to 320.
                g.fillRect(0, 16, 240, 22);
            }
            g.setColor(0);
            g.fillRect(0, 278, 240, 42);
            if (GameCanvas.screenId == 10 || GameCanvas.screenId == 17) {
                drawTopBar(g);
            }
        }
        if (softKeys) {
            g.setColor(0);
            g.fillRect(0, 282, 240, 38);
            paintLayout(g, 25);
        }
    }

    // Paints a HUD layout through effects[7], whose state the callers keep.
    private static void paintLayout(Graphics g, int layout) {
        Sprite panel = GameCanvas.effects[7];
        // The panel's animation and position are saved and put back, so its own use is not
        // disturbed.
        int anim = panel.animId;
        int x = panel.posX;
        int y = panel.posY;
        panel.animId = layout;
        panel.posX = 120 << 8;
        panel.posY = 160 << 8;
        panel.paint(g);
        panel.animId = anim;
        panel.posX = x;
        panel.posY = y;
    }

    /**
     * The clock, the day, the place and the money.
     */
    static void drawTopBar(Graphics g) {
        g.setClip(0, 16, 240, 22);
        g.setColor(0x102040);
        g.fillRect(0, 16, 240, 22);
        Character hero = GameCanvas.characters == null ? null : GameCanvas.characters[0];
        // gameTime / 1000 is game minutes, used here as seconds, and 86400 wraps at midnight.
        // 510000 ms gives 30600 and "8:30".
        String clock = formatTime(gameTime / 1000L * 60L % (24 * 3600L), false);
        GameCanvas.fontRenderer.drawString(g, clock, 4, 20, Graphics.LEFT | Graphics.TOP, 0);
        if (level >= 0 && GloftMMN.getText(141 + level) != null) {
            GameCanvas.fontRenderer.drawString(g, GloftMMN.getText(141 + level), 120, 20, Graphics.HCENTER | Graphics.TOP, 0);
        }
        if (hero != null) {
            GameCanvas.fontRenderer.drawString(g, formatMoney(hero.stats[Character.MONEY]) + " $", 236, 20, Graphics.RIGHT | Graphics.TOP, 0);
        }
    }

    /**
     * The selected thing's icon in the bottom bar, and while busy the busy icon.
     */
    static void drawStatusBar(Graphics g, boolean busy) {
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(80, 284, 80, 32);
        paintLayout(g, 26);
        if (busy) {
            paintLayout(g, 29);
        }
    }

    /**
     * Keeps the day count and, unless light, repaints the hero's mood and energy bars.
     */
    static void updateWorld(Graphics g, boolean light) {
        Character hero = GameCanvas.characters == null ? null : GameCanvas.characters[0];
        if (hero == null) {
            return;
        }
        // The same day count as Character.update: 1 plus whole game days.
        hero.stats[36] = (int) (gameTime / 60000L / 24) + 1;
        if (g != null && !light) {
            g.setClip(0, 0, 240, 320);
            drawStat(g, Character.MOOD, 50, 288, 5);
            drawStat(g, Character.MOOD + 1, 50, 298, 5);
        }
    }

    /**
     * A bar of height for stat (0 to 100) of the hero, 60 px at full.
     */
    static void drawStat(Graphics g, int stat, int x, int y, int height) {
        int value = GameCanvas.characters[0].stats[stat];
        g.setColor(0x404040);
        g.fillRect(x, y, 60, height);
        g.setColor(value < 25 ? 0xFF4040 : 0x40C040);
        // A stat of 40 fills 24 px. Below 25 the bar turns red.
        g.fillRect(x, y, value * 60 / 100, height);
    }

    /**
     * The gift's icon.
     */
    static void drawGift(Graphics g, int gift, int x, int y, int height) {
        // Odd gifts use frame 95 and even ones frame 79.
        GameCanvas.fontCache[1].drawFrame(g, 79 + gift % 2 * 16, 0, x + 40, y + 20, 0, 0, 0);
    }
}
