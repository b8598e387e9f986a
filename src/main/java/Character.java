import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A person of the game: characters[0] is the hero, the others are the town's people. The static
 * part holds what the hero shares with them: talks and replies, messages, dialogs, friends,
 * places, items and looks.
 */
public class Character {

    static Vector messages = new Vector();
    static String message;
    static String currentText;
    static int textProgress;
    static String dialog;
    static int keyInput;
    static Image dialogImage;
    static int dialogLines;
    static Image[] iconImages;
    static Object spriteCache;
    static Image[] portraitImages;
    static int flags;
    static long lastShopTime;
    static long idleTime;
    static int terrain;
    static int lastTerrain;
    static int hoverTarget = -1;
    static Character target;
    static boolean eventHandled;
    static int lastTalker = -1;
    static short[] replies = new short[1];
    static int replyCount;
    static short lastReply = -1;
    static int replyRepeat;
    static long speechTimer;
    static byte[] actionTable = new byte[0];
    static int effectId = -1;
    static byte[] friends = new byte[25];
    static byte[] visited = new byte[39];
    static boolean[] itemUsed = new boolean[39];
    static byte[] locationArea = new byte[39];
    static byte[] locationOrder = new byte[39];
    static byte[] locationUnlocked = new byte[39];
    static byte[] travelTimes = new byte[49];
    static int targetLocation = -1;
    static byte selectedIcon;
    static byte[] skinLoaded = new byte[2];
    static byte[] maleStyles = new byte[1];
    static byte[] femaleStyles = new byte[1];
    static int rewardType;
    static int rewardValue;

    int[] stats = new int[40];
    byte[] attrs = new byte[18];
    int[] position = new int[2];
    boolean busy;
    Object relation;

    Character(int entry, int x, int y, boolean a, boolean b) {
    }

    void update() {
    }

    void move(int dx, int dy, int anim, int flip) {
    }

    void changeStat(int stat, int delta) {
    }

    void resetPose() {
    }

    void loadSprite(int entry, int palette, boolean build) {
    }

    static void initCharacters() {
    }

    static void initRelations() {
    }

    static void initMissions() {
    }

    static void loadSkins(boolean done) {
    }

    static void updateAll(boolean a) {
    }

    static void updateCharacters() {
    }

    static boolean isWalkAnim(int anim) {
        return false;
    }

    static void talkTo(int index) {
    }

    static void finishTalk(Character other) {
    }

    static int findActionEntry(int category, int index) {
        return 0;
    }

    static boolean canPerform(int quest) {
        return true;
    }

    static void setEffect(boolean on, int anim) {
    }

    static void setFlag(int id, int value) {
    }

    static void runTutorialStep(int step) {
    }

    static void showNotice(String text) {
    }

    static void showNoticeId(int id) {
    }

    static void showMessage(String text, int kind) {
    }

    static void showDialog(String text, byte kind) {
        dialog = text;
        keyInput = kind;
    }

    static void applyKey(int kind, boolean yes) {
    }

    static void processMessages(Graphics g) {
    }

    static void drawMessages(Graphics g) {
    }

    static void drawSpeech(Graphics g, boolean other, int width, boolean idle) {
    }

    static void drawIcons(Graphics g) {
    }

    static void drawPortrait(Graphics g, Character who, int x, int y) {
    }

    /**
     * A filled box with a one pixel border; a non-zero shade lines its inner top edge.
     */
    static void drawBox(Graphics g, int x, int y, int w, int h, int fill, int border, int shade) {
        g.setColor(fill);
        g.fillRect(x, y, w, h);
        g.setColor(border);
        g.drawRect(x, y, w - 1, h - 1);
        if (shade != 0) {
            g.setColor(shade);
            g.drawLine(x + 1, y + 1, x + w - 2, y + 1);
        }
    }

    /**
     * Breaks text into lines of at most width pixels in the game font, between words.
     */
    static String wrapText(String text, int width) {
        if (text == null) {
            return null;
        }
        StringBuffer out = new StringBuffer();
        StringBuffer line = new StringBuffer();
        int start = 0;
        while (start <= text.length()) {
            int end = start;
            while (end < text.length() && text.charAt(end) != ' ' && text.charAt(end) != '\n') {
                end++;
            }
            String word = text.substring(start, end);
            String candidate = line.length() == 0 ? word : line.toString() + " " + word;
            GameCanvas.fontRenderer.measure(candidate);
            if (line.length() > 0 && TextRenderer.lastWidth > width) {
                out.append(line).append('\n');
                line.setLength(0);
                line.append(word);
            } else {
                line.setLength(0);
                line.append(candidate);
            }
            if (end < text.length() && text.charAt(end) == '\n') {
                out.append(line).append('\n');
                line.setLength(0);
            }
            start = end + 1;
        }
        return out.append(line).toString();
    }

    static int getItemInfo(int id, int field) {
        return 0;
    }

    static int findItem(int first, int second) {
        return -1;
    }

    static void buyItem(int first, int second, byte colour) {
    }

    static void restoreOutfit() {
    }
}
