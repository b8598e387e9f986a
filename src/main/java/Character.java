import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A person of the game: characters[0] is the hero, the others are the town's people. The static
 * part holds what the hero shares with them: talks and replies, messages, dialogs, friends,
 * places, items and looks. Its tables come from pack "/4" (see Game for the entries).
 */
public class Character {

    // Stats every person has; the hero's also carry the look (4 to 12) and money (35).
    static final int MOOD = 13;
    static final int RELATION = 39;
    static final int MONEY = 35;
    // Relation at which a person becomes a friend.
    static final int FRIENDSHIP = 60;
    // Text ids of replies: two per talk action, the friendly one first.
    static final int REPLY_TEXTS = 1200;

    /**
     * Queued messages in show order; each is one kind letter ("N" or "R") and then the text.
     */
    static Vector messages = new Vector();
    static String message;
    static String currentText;
    static int textProgress;
    static String dialog;
    static int dialogKind;
    static Image dialogImage;
    static int dialogLines;
    static Image[] iconImages;
    static Object spriteCache;
    static Image[] portraitImages;
    static int flags;
    static long messageTime;
    static long idleTime;
    static int terrain;
    static int lastTerrain;
    static int hoverTarget = -1;
    static Character target;
    static boolean eventHandled;
    static int lastTalker = -1;
    /**
     * Only one reply is held at a time. replyCount says whether replies[0] is to be shown.
     */
    static short[] replies = new short[1];
    static int replyCount;
    static short lastReply = -1;
    static int replyRepeat;
    static long speechTimer;
    static byte[] actionTable = new byte[0];
    static int effectId = -1;
    /**
     * Friend ids in slot order. A value below 1 is an empty slot, and isFriend stops at the first
     * one, so slots must be filled from the front.
     */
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
    // Extra hair styles per gender beyond the layer sheet's own.
    static byte[] maleStyles = {0, 1};
    static byte[] femaleStyles = {0, 1, 2};
    static int rewardType;
    static int rewardValue;
    private static int rewardGift;

    // The wardrobe: bought items as (tab 0 item, tab 1 item, colour), -1 for the other tab.
    private static byte[] wardrobe = new byte[96];
    /**
     * Only the first wardrobeCount triples are in use, so at most 32 items fit in the 96 bytes.
     */
    private static int wardrobeCount;
    // Name text id and flags (bit 0: a hidden stat) of each stat and gift.
    private static short[] itemInfo = new short[0];
    // Character rows of pack "/4" entry 0: gender, name text, place, tile x, y, palette, job key.
    static byte[][] people = new byte[0][];
    private static int tutorialStep;

    int[] stats = new int[40];
    byte[] attrs = new byte[18];
    int[] position = new int[2];
    boolean busy;
    Object relation;

    private long lastHour;
    private int walkFrames;
    private int walkX;
    private int walkY;

    /**
     * entry is the body sheet (7 male, 9 female); x and y the tile to stand on. A person who is
     * not the hero takes actor slot index; the hero gets actors[0], on the loaded body sheet.
     */
    Character(int entry, int x, int y, boolean npc, boolean busy) {
        // (entry - 7) / 2 maps sheet 7 to 0 and sheet 9 to 1. This gender indexes bodySheets,
        // skinLoaded, animations and dataRows.
        stats[0] = (entry - 7) / 2;
        // A negative attrs[7] means no facing was saved, so resetPose leaves the flip as it is.
        attrs[7] = -1;
        this.busy = busy;
        // Stats 13 to 24 start at 50, the middle of the 0 to 100 range that changeStat keeps.
        for (int s = MOOD; s <= 24; s++) {
            stats[s] = 50;
        }
        setTile(x, y);
        // Only the hero gets money and a sprite here. Its attrs[5] stays 0, so sprite() finds it
        // in actors[0].
        if (!npc) {
            stats[MONEY] = 100;
            attrs[1] = 5;
            stats[12] = 1;
            Sprite hero = new Sprite(GameCanvas.bodySheets[stats[0]], 0, 0, null);
            hero.setAnim(0);
            GameCanvas.actors[0] = hero;
        }
    }

    void setTile(int x, int y) {
        // The centre of the tile, in 1/256 units. Tile (2, 3) gives x = (44 + 11) << 8 = 14080 and
        // y = (66 + 11) << 8 = 19712.
        position[0] = (x * Game.TILE + Game.TILE / 2) << 8;
        position[1] = (y * Game.TILE + Game.TILE / 2) << 8;
    }

    Sprite sprite() {
        // attrs[5] is the actor slot. placePeople sets it to the person's own index while they are
        // on the level and to 0 otherwise.
        return GameCanvas.actors[attrs[5]];
    }

    /**
     * The hero's needs fall as game time passes, a point of mood and energy a game hour; stat
     * 36 counts the days.
     */
    void update() {
        // 60000 ms of game time is one game hour. A lastHour of 0, or a clock that went back (a
        // new game), resyncs without draining any needs.
        long hour = Game.gameTime / 60000L;
        if (lastHour == 0 || hour < lastHour) {
            lastHour = hour;
        }
        // Every hour passed costs a point of each. A jump of three hours costs three of mood and
        // three of energy.
        while (lastHour < hour) {
            lastHour++;
            changeStat(MOOD, -1);
            changeStat(MOOD + 1, -1);
        }
        // The day count starts at 1: hour 30 is day 2.
        stats[36] = (int) (hour / 24) + 1;
    }

    /**
     * Steps by dx, dy (1/256 map units) unless a wall or the map's edge is there, and plays the
     * walk animation facing flip.
     */
    void move(int dx, int dy, int anim, int flip) {
        // Any move attempt counts as activity, even one a wall blocks.
        idleTime = 0;
        Sprite s = sprite();
        int x = position[0] + dx;
        int y = position[1] + dy;
        // The full diagonal step is tried first, then each axis alone. That way the hero slides
        // along a wall instead of stopping dead.
        if (Game.isWalkable(x >> 8, y >> 8)) {
            position[0] = x;
            position[1] = y;
        } else if (Game.isWalkable((position[0] + dx) >> 8, position[1] >> 8)) {
            position[0] += dx;
        } else if (Game.isWalkable(position[0] >> 8, (position[1] + dy) >> 8)) {
            position[1] += dy;
        }
        // The walk animation and facing are set even when no step could be taken.
        if (s != null) {
            s.flip = flip;
            s.setAnim(anim);
        }
    }

    /**
     * Stats stay within 0 and 100, but for money, which has no upper bound.
     */
    void changeStat(int stat, int delta) {
        stats[stat] += delta;
        // Every stat, money included, is floored at 0. A purchase larger than the money left ends
        // at 0 rather than below it.
        if (stats[stat] < 0) {
            stats[stat] = 0;
        }
        if (stat != MONEY && stats[stat] > 100) {
            stats[stat] = 100;
        }
    }

    /**
     * Turns back to the facing saved when the talk began.
     */
    void resetPose() {
        Sprite s = sprite();
        if (s != null) {
            if (attrs[7] >= 0) {
                s.flip = attrs[7];
            }
            s.setAnim(0);
        }
        attrs[7] = -1;
    }

    /**
     * Builds the hero's look into image slot attrs[15] of body sheet entry: each body module
     * whose part has a layer (2 top, 4 bottom, 5 hair) takes the chosen style's module of that
     * layer in the chosen colour; the rest keep the body's colours.
     */
    void loadSprite(int entry, int palette, boolean build) {
        int gender = (entry - 7) / 2;
        TextRenderer body = GameCanvas.bodySheets[gender];
        Sprite s = GameCanvas.actors[0];
        if (s != null) {
            s.sheet = body;
        }
        // The look is built once per gender. restoreOutfit and loadSkins clear skinLoaded to force
        // a rebuild.
        if (skinLoaded[gender] != 0 && body.imageCache != null && body.imageCache[attrs[15]] != null) {
            return;
        }
        // The body is first coloured with the whole palette. The layer modules below then replace
        // single module images in that slot.
        body.buildImages(palette, 0, -1, -1, attrs[15]);
        // Without build, or without the layer sheets, skinLoaded stays 0, so the next call builds
        // again.
        if (!build || GameCanvas.animations == null || GameCanvas.animations[gender] == null) {
            return;
        }
        // One part per body module, or a negative value for a module no layer covers.
        byte[] parts = GameCanvas.dataRows[gender];
        int[] seen = new int[6];
        for (int m = 0; m < parts.length && m < body.moduleCount; m++) {
            int part = parts[m];
            if (part < 0) {
                continue;
            }
            // order counts how many earlier modules had the same part, which is the module's place
            // within a style.
            int order = seen[part]++;
            TextRenderer layer = GameCanvas.animations[gender][part];
            int style = part == 5 ? stats[4] : part == 2 ? stats[6] : part == 4 ? stats[8] : -1;
            int colour = part == 5 ? stats[5] : part == 2 ? stats[7] : part == 4 ? stats[9] : -1;
            if (layer == null || style < 0) {
                continue;
            }
            int perStyle = GameCanvas.frameCounts[gender][part];
            // Styles wrap. With 12 layer modules and 3 per style there are 4 styles, so style 5
            // uses style 1 and module 1 * 3 + order.
            int module = (style % (layer.moduleCount / perStyle)) * perStyle + order;
            int[] size = layer.moduleSize(module);
            Image image = Image.createImage(size[0], size[1]);
            Graphics g = image.getGraphics();
            // The module becomes a solid fill, at the layer module's size, in the colour's value.
            g.setColor(layer.colour(colour & 0xFF, module));
            g.fillRect(0, 0, size[0], size[1]);
            body.imageCache[attrs[15]][m] = image;
        }
        // Set only after the layer modules are in place, so a partial build is redone.
        skinLoaded[gender] = 1;
    }

    // ---------------------------------------------------------------- people

    /**
     * Creates the town's people from pack "/4" entry 0; their sprites come with the level.
     */
    static void initCharacters() {
        GloftMMN.openPack("/4");
        people = GloftMMN.readByteTable(0);
        // Character i comes from people row i - 1. The loop stops at whichever of the two lists is
        // shorter.
        for (int i = 1; i < GameCanvas.characters.length && i <= people.length; i++) {
            byte[] row = people[i - 1];
            Character c = new Character(7 + 2 * row[0], row[3], row[4], true, false);
            // stats[1] is the text id that talks print as this person's name: 961 for person 1.
            c.stats[1] = 960 + i;
            c.attrs[5] = (byte) i;
            c.attrs[6] = (byte) i;
            // The job key that findJob matches against.
            c.attrs[13] = row[6];
            c.attrs[15] = row[5];
            // Relation starts at 20, so 40 more points of friendly talk make a friend at
            // FRIENDSHIP.
            c.stats[RELATION] = 20;
            GameCanvas.characters[i] = c;
        }
    }

    /**
     * The first friend is the one who calls; portraits are placeholder pictures.
     */
    static void initRelations() {
        friends = new byte[25];
        // Person 4 starts as a friend. Its relation is raised to match, so finishTalk will not add
        // it again. initCharacters must have run first.
        friends[0] = 4;
        GameCanvas.characters[4].stats[RELATION] = FRIENDSHIP;
        portraitImages = new Image[4];
        for (int i = 0; i < 4; i++) {
            portraitImages[i] = Image.createImage(24, 24);
            Graphics g = portraitImages[i].getGraphics();
            // Each portrait steps the colour: portrait 1 is 0x406080 + 0x302010 = 0x7090A0.
            g.setColor(0x406080 + i * 0x302010);
            g.fillRect(0, 0, 24, 24);
            g.setColor(0xFFFFFF);
            g.drawRect(0, 0, 23, 23);
        }
    }

    /**
     * Places, talk tables and item names; leaves pack "/4" open for the body sheets.
     */
    static void initMissions() {
        GloftMMN.openPack("/4");
        byte[][] places = GloftMMN.readByteTable(11);
        locationArea = places[0];
        locationOrder = places[1];
        travelTimes = places[2];
        // Indexed by place. A non-zero entry makes the place known for travel.
        visited = new byte[39];
        itemUsed = new boolean[39];
        // Known from the start: home, the street and the office; the shop opens with the job.
        visited[0] = 1;
        visited[1] = 1;
        visited[7] = 1;
        visited[36] = 1;
        itemInfo = GloftMMN.readShorts(12);
        actionTable = GloftMMN.readBytes(2);
        messages.removeAllElements();
        flags = 0x200;
        wardrobeCount = 0;
        targetLocation = -1;
    }

    /**
     * false loads the layer sheets of both genders when missing; true drops their images once
     * the look is built.
     */
    static void loadSkins(boolean done) {
        if (done) {
            for (int g = 0; GameCanvas.animations != null && g < 2; g++) {
                for (int l = 0; GameCanvas.animations[g] != null && l < 6; l++) {
                    if (GameCanvas.animations[g][l] != null) {
                        GameCanvas.animations[g][l].releaseImages();
                    }
                }
            }
            return;
        }
        if (GameCanvas.animations == null) {
            GameCanvas.animations = new TextRenderer[2][];
        }
        GloftMMN.openPack("/4");
        for (int g = 0; g < 2; g++) {
            if (GameCanvas.animations[g] == null) {
                GameCanvas.animations[g] = new TextRenderer[6];
                // Gender 0 loads entries 14, 15 and 16 into layers 2, 4 and 5; gender 1 loads 17,
                // 18 and 19.
                GameCanvas.loadSpriteInto(14 + g * 3, GameCanvas.animations[g], 2, false, false, -1, false);
                GameCanvas.loadSpriteInto(15 + g * 3, GameCanvas.animations[g], 4, false, false, -1, false);
                GameCanvas.loadSpriteInto(16 + g * 3, GameCanvas.animations[g], 5, false, false, -1, false);
                // New layer sheets make any built look stale.
                skinLoaded[g] = 0;
            }
        }
        GloftMMN.closePack();
    }

    /**
     * Plays the town's people's animations while time runs.
     */
    static void updateAll(boolean paused) {
        for (int i = 1; i < GameCanvas.characters.length; i++) {
            Character c = GameCanvas.characters[i];
            // Only people placed on the level (attrs[5] > 0) animate, and no one does while
            // paused.
            if (c != null && c.attrs[5] > 0 && GameCanvas.actors[i] != null && !paused) {
                GameCanvas.actors[i].update();
            }
        }
    }

    /**
     * The people on the level stroll: now and then one takes a few steps in a random direction.
     */
    static void updateCharacters() {
        for (int i = 1; i < GameCanvas.characters.length; i++) {
            Character c = GameCanvas.characters[i];
            Sprite s = GameCanvas.actors[i];
            // Someone busy talking, or the selected person, stands still so the hero can reach
            // them.
            if (c == null || s == null || c.busy || i == Game.selectedCharacter) {
                continue;
            }
            if (c.walkFrames > 0) {
                c.walkFrames--;
                int x = c.position[0] + c.walkX;
                int y = c.position[1] + c.walkY;
                // A step is one map unit (256 in 1/256). The walk stops at a wall or within 12
                // units of the hero, so no one walks into the hero.
                if (Game.isWalkable(x >> 8, y >> 8) && !Game.isNear(GameCanvas.characters[0], x, y, 12)) {
                    c.position[0] = x;
                    c.position[1] = y;
                } else {
                    c.walkFrames = 0;
                }
                if (c.walkFrames == 0) {
                    s.setAnim(0);
                }
            } else if (GloftMMN.randomInt(0, 60) == 0) {
                int dir = GloftMMN.randomInt(0, 4);
                // Directions 0 and 1 run along u, 2 and 3 along v. Walk anim 4 is for u and 5 for
                // v, and the flip is set for directions 1 and 2.
                c.walkX = dir == 0 ? 256 : dir == 1 ? -256 : 0;
                c.walkY = dir == 2 ? 256 : dir == 3 ? -256 : 0;
                c.walkFrames = GloftMMN.randomInt(5, 20);
                s.flip = dir == 1 || dir == 2 ? 1 : 0;
                s.setAnim(dir < 2 ? 4 : 5);
            }
        }
    }

    static boolean isWalkAnim(int anim) {
        return anim >= 4 && anim <= 7;
    }

    // ---------------------------------------------------------------- talks

    /**
     * Starts a talk: the other turns to the hero. Someone who dislikes the hero refuses.
     */
    static void talkTo(int index) {
        Character other = GameCanvas.characters[index];
        target = other;
        eventHandled = false;
        // A negative relation refuses the talk. eventHandled tells the caller that the event is
        // already dealt with.
        if (other.stats[RELATION] < 0) {
            showNotice(GloftMMN.getText(other.stats[1]) + GloftMMN.getText(1190));
            eventHandled = true;
            return;
        }
        // busy keeps the partner from strolling off during the talk.
        other.busy = true;
        Sprite hero = GameCanvas.actors[0];
        Sprite s = other.sprite();
        if (s != null && hero != null) {
            // The partner faces by the difference in u between the two positions.
            s.flip = other.position[0] - GameCanvas.characters[0].position[0] > 0 ? 1 : 0;
            s.setAnim(0);
        }
    }

    /**
     * Ends one action of a talk. A relation that reaches friendship makes a new friend, which
     * is announced and then shown in the friends list.
     */
    static void finishTalk(Character other) {
        if (other.stats[RELATION] >= FRIENDSHIP && !isFriend(other.attrs[6])) {
            // The new friend takes the first empty slot, which keeps the slots filled from the
            // front as isFriend needs.
            for (int k = 0; k < friends.length; k++) {
                if (friends[k] < 1) {
                    friends[k] = other.attrs[6];
                    other.relation = GameCanvas.characters[0];
                    break;
                }
            }
            // stats[37] counts the hero's friends.
            GameCanvas.characters[0].stats[37]++;
            showNotice(GloftMMN.getText(other.stats[1]) + GloftMMN.getText(1191));
            GameCanvas.newFriendPending = true;
        } else if (other.stats[RELATION] < 0) {
            showNotice(GloftMMN.getText(other.stats[1]) + GloftMMN.getText(1192));
            eventHandled = true;
        }
    }

    static boolean isFriend(int id) {
        // The scan ends at the first empty slot, so ids must be 1 or more.
        for (int k = 0; k < friends.length && friends[k] >= 1; k++) {
            if (friends[k] == id) {
                return true;
            }
        }
        return false;
    }

    /**
     * The record of talk action category, option index: 16 bytes, of which +2 is the relation
     * it needs, +5 the hero's animation, +6 and +7 the result icon and frame, +8 the relation
     * change, +9 the reply and +10 the count of (stat, change) pairs that follow. Of the records
     * that fit, the last one whose relation the partner has is taken; it also sets the reply.
     */
    static int findActionEntry(int category, int index) {
        // The relation read is that of the selected person, not of target.
        Character other = Game.selectedCharacter >= 0 ? GameCanvas.characters[Game.selectedCharacter] : null;
        int relation = other == null ? 0 : other.stats[RELATION];
        int entry = 0;
        for (int e = 0; e + 16 <= actionTable.length; e += 16) {
            // The last match wins, so records are listed by rising required relation. With records
            // needing 0, 30 and 60 and a relation of 45, the one needing 30 is taken.
            if (actionTable[e] == category && actionTable[e + 1] == index && actionTable[e + 2] <= relation) {
                entry = e;
            }
        }
        // With no match, entry stays 0, the table's first record. A reply byte below 0 means no
        // reply.
        replyCount = actionTable.length > 0 && actionTable[entry + 9] >= 0 ? 1 : 0;
        // The reply text is 1200 plus the record's reply byte.
        replies[0] = (short) (REPLY_TEXTS + actionTable[entry + 9]);
        return entry;
    }

    /**
     * A quest can be done while the hero has the energy for it, or when it gives energy back.
     */
    static boolean canPerform(int quest) {
        // Energy is stat 14 (MOOD + 1). An energy of 5 or more always allows the quest.
        if (GameCanvas.characters[0].stats[MOOD + 1] >= 5) {
            return true;
        }
        // The offset is taken by the quest's slot, and +6 skips the header bytes to the effect
        // count.
        int offset = Game.costOffsets[Game.getQuestValue(quest, -1)] + 6;
        for (int k = 0; k < Game.costTable[offset]; k++) {
            // With too little energy, only a quest that raises energy can be done.
            if (Game.costTable[offset + 1 + k * 2] == MOOD + 1 && Game.costTable[offset + 2 + k * 2] > 0) {
                return true;
            }
        }
        showNoticeId(1193);
        return false;
    }

    /**
     * Shows or hides effect animation anim over the talk partner.
     */
    static void setEffect(boolean on, int anim) {
        Sprite effect = GameCanvas.effects[18];
        if (on && target != null && target.sprite() != null) {
            // The effect is attached to the partner's sprite, so a position of 0, 0 sits on the
            // partner.
            effect.parent = target.sprite();
            effect.posX = 0;
            effect.posY = 0;
            effect.animId = -1;
            effect.setAnim(anim);
            effectId = anim;
        } else {
            effect.animId = -1;
            effect.parent = null;
            effectId = -1;
        }
    }

    /**
     * Mission flags live in Game.progress. Flag 11 is the person chosen on the phone, who
     * becomes a friend; flag 13 marks a talk that went wrong.
     */
    static void setFlag(int id, int value) {
        Game.progress[id] = (byte) value;
        if (id == 11) {
            // For flag 11, value is a person's index in characters, and people[value - 1] is that
            // person's row.
            Character chosen = GameCanvas.characters[value];
            if (!isFriend(value)) {
                // finishTalk sees relation at FRIENDSHIP, adds the friend and queues the notice.
                // Clearing newFriendPending keeps the friends list from opening for a friend made
                // on the phone.
                chosen.stats[RELATION] = FRIENDSHIP;
                finishTalk(chosen);
                GameCanvas.newFriendPending = false;
            }
            // Row field 2 is the person's place, and locationArea turns it into the area to go to.
            targetLocation = locationArea[people[value - 1][2]];
            // The contact shows the way to the hospital.
            visited[14] = 1;
        } else if (id == 13) {
            showNoticeId(1194);
        }
    }

    /**
     * The first day at place 36: step 0 sets how many frames it lasts; later steps queue its
     * messages. The last one leaves a phone message for the next morning.
     */
    static void runTutorialStep(int step) {
        if (step == 0) {
            // 120 frames. The last message comes at frame 118, just before the end.
            GameCanvas.menuParams[5] = 120;
            GameCanvas.menuParams[6] = 0;
            tutorialStep = 0;
            return;
        }
        int[] at = {2, 40, 80, 118};
        // The messages fire once each and in order. Because of >=, a skipped frame number still
        // fires them.
        if (tutorialStep < at.length && step >= at[tutorialStep]) {
            if (tutorialStep == at.length - 1) {
                showMessage(GloftMMN.getText(1183), 2);
            } else {
                // Notices 1180, 1181 and 1182 come at frames 2, 40 and 80.
                showNoticeId(1180 + tutorialStep);
                // 5000 ms is five game minutes.
                Game.actionEndTime = Game.gameTime + 5 * 1000L;
            }
            tutorialStep++;
        }
    }

    // ---------------------------------------------------------------- messages and dialogs

    /**
     * Queues a plain message; the first character of a queued message is its kind.
     */
    static void showNotice(String text) {
        // drawMessages drops the kind letter with substring(1). processMessages reads it with
        // charAt(0).
        messages.addElement("N" + text);
    }

    static void showNoticeId(int id) {
        showNotice(GloftMMN.getText(id));
    }

    /**
     * A phone message: it waits in the phone, which opens by itself a little later.
     */
    static void showMessage(String text, int kind) {
        message = text;
        // Bit 0x100 marks a waiting phone message, which drawIcons shows.
        flags |= 0x100;
        messageTime = Game.gameTime;
    }

    /**
     * Queues a gift: the reward screen shows text and, for gift > 0, the gift. A negative type
     * n gives top -n - 1, a positive one bottom n - 1, in colour value.
     */
    static void showReward(String text, int gift, int type, int value) {
        // Only one set of reward values is held. A second reward queued before the first is shown
        // overwrites gift, type and value, while both "R" entries stay in the queue.
        messages.addElement("R" + text);
        rewardGift = gift;
        rewardType = type;
        rewardValue = value;
    }

    static void showDialog(String text, byte kind) {
        dialog = text;
        dialogKind = kind;
    }

    /**
     * The answer to a dialog of kind (the byte given to showDialog): the confirmation sound for
     * a yes.
     */
    static void answerDialog(int kind, boolean yes) {
        if (yes) {
            GloftMMN.playEffect(3);
        }
        // Either answer closes the dialog.
        dialogKind = 0;
    }

    /**
     * Picks the mode for the next queued message: 8 for a gift, 17 for any other.
     */
    static void processMessages(Graphics g) {
        if (messages.size() == 0) {
            return;
        }
        // The message is read but not removed. Removal is up to whoever shows it.
        String next = (String) messages.elementAt(0);
        if (next.charAt(0) == 'R') {
            // The gift is handed to the reward screen through the hero's attrs[17].
            GameCanvas.characters[0].attrs[17] = (byte) rewardGift;
            GameCanvas.lastSelection = 8;
        } else {
            GameCanvas.lastSelection = 17;
        }
    }

    /**
     * The first queued message in a box over the play area, written out two steps a letter.
     */
    static void drawMessages(Graphics g) {
        if (messages.size() == 0) {
            return;
        }
        // The first message is wrapped once, and the result is kept while currentText is not null.
        if (currentText == null) {
            String next = (String) messages.elementAt(0);
            // 216 px of text fits the 228 px box with its margins.
            currentText = wrapText(next.substring(1), 216);
            textProgress = 0;
        }
        g.setClip(0, 0, 240, 320);
        GameCanvas.fontRenderer.measure(currentText);
        int h = TextRenderer.lastHeight + 10;
        // The box grows upward from a fixed bottom at y = 272, and the text starts 5 px below its
        // top.
        drawBox(g, 6, 272 - h, 228, h, 0x203060, 0xFFFFFF, 0x4060A0);
        drawLetters(g, 120, 277 - h, Graphics.HCENTER | Graphics.TOP, 0);
    }

    private static void drawLetters(Graphics g, int x, int y, int anchor, int style) {
        // Progress rises by 2 a call and is capped at twice the length. After 3 calls it is 6, and
        // 3 letters show.
        if (textProgress < currentText.length() * 2) {
            textProgress += 2;
        }
        int shown = textProgress / 2;
        if (shown > currentText.length()) {
            shown = currentText.length();
        }
        GameCanvas.fontRenderer.drawString(g, currentText.substring(0, shown), x, y, anchor, style);
    }

    /**
     * A speech bubble over the play area. In mode 13 it writes out the reply (with second the
     * partner's side of two bubbles); otherwise it names what the hero is doing, or greets.
     */
    static void drawSpeech(Graphics g, boolean second, int width, boolean idle) {
        g.setClip(0, 38, 240, 240);
        if (GameCanvas.mode == 13 && currentText != null) {
            // In mode 13 a narrow first bubble is the hero's line. Otherwise the bubble holds the
            // reply text.
            if (width < 195 && !second) {
                // The hero's side: what was said.
                String said = GloftMMN.getText(Game.actionLabel());
                drawBox(g, 6, 44, width, 22, 0xFFFFFF, 0, 0);
                GameCanvas.fontRenderer.drawString(g, said, 6 + width / 2, 47, Graphics.HCENTER | Graphics.TOP, 1);
                return;
            }
            GameCanvas.fontRenderer.measure(currentText);
            int w = TextRenderer.lastWidth + 10;
            // The partner's bubble is aligned to the right edge at x = 234 and sits lower, at y =
            // 70.
            int x = second ? 234 - w : 16;
            int y = second ? 70 : 44;
            drawBox(g, x, y, w, TextRenderer.lastHeight + 8, 0xFFFFFF, 0, 0);
            drawLetters(g, x + 5, y + 4, Graphics.LEFT | Graphics.TOP, 1);
            return;
        }
        Character other = Game.selectedCharacter >= 0 ? GameCanvas.characters[Game.selectedCharacter] : null;
        if (other == null) {
            return;
        }
        int mode = GameCanvas.mode;
        if (!idle && mode != 11 && mode != 12 && mode != 14 && mode != 7) {
            return;
        }
        String text = idle ? GloftMMN.getText(other.stats[1]) : GloftMMN.getText(Game.actionLabel());
        if (idle) {
            // The idle greeting (the person's name) shows for 3000 ms after the selection.
            // findObjectAt resets the timer when the selection changes.
            speechTimer += GameCanvas.deltaTime;
            if (speechTimer > 3000L) {
                return;
            }
        }
        if (text != null) {
            GameCanvas.fontRenderer.measure(text);
            drawBox(g, 120 - TextRenderer.lastWidth / 2 - 6, 44, TextRenderer.lastWidth + 12, TextRenderer.lastHeight + 6, 0xFFFFFF, 0, 0);
            GameCanvas.fontRenderer.drawString(g, text, 120, 47, Graphics.HCENTER | Graphics.TOP, 1);
        }
    }

    /**
     * The phone icon blinks while a phone message waits.
     */
    static void drawIcons(Graphics g) {
        if (message != null && (flags & 0x100) != 0) {
            GameCanvas.fontCache[1].drawFrame(g, 40, 0, 226, 30, 0, 0, 0);
        }
    }

    static void drawPortrait(Graphics g, Character who, int x, int y) {
        // Ids above 3 share the four pictures: id 5 shows portrait 1.
        g.drawImage(portraitImages[who.attrs[6] % portraitImages.length], x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * A filled box with a one pixel border; a non-zero shade lines its inner top edge.
     */
    static void drawBox(Graphics g, int x, int y, int w, int h, int fill, int border, int shade) {
        g.setColor(fill);
        g.fillRect(x, y, w, h);
        g.setColor(border);
        // The border is drawn at w - 1 and h - 1, so it stays inside the w by h area.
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
        // <= makes the last word, even an empty one after a trailing space, go through the loop.
        while (start <= text.length()) {
            int end = start;
            // Words end at a space or a newline. A run of spaces gives empty words, which keep the
            // spacing.
            while (end < text.length() && text.charAt(end) != ' ' && text.charAt(end) != '\n') {
                end++;
            }
            String word = text.substring(start, end);
            String candidate = line.length() == 0 ? word : line.toString() + " " + word;
            GameCanvas.fontRenderer.measure(candidate);
            // A word wider than width on its own is never split; it gets a line to itself.
            if (line.length() > 0 && TextRenderer.lastWidth > width) {
                out.append(line).append('\n');
                line.setLength(0);
                line.append(word);
            } else {
                line.setLength(0);
                line.append(candidate);
            }
            // A newline in the text always ends the line.
            if (end < text.length() && text.charAt(end) == '\n') {
                out.append(line).append('\n');
                line.setLength(0);
            }
            start = end + 1;
        }
        return out.append(line).toString();
    }

    // ---------------------------------------------------------------- items and looks

    /**
     * Field 0 is the name text of a stat or gift, field 1 its flags.
     */
    static int getItemInfo(int id, int field) {
        // Past the table the name falls back to text 180 + id and the flags to 1. applyEffects
        // uses the same 180 + stat names.
        if (id * 2 + field >= itemInfo.length) {
            return field == 0 ? 180 + id : 1;
        }
        return itemInfo[id * 2 + field];
    }

    /**
     * The colour of an owned item (a tab 0 item, or with first -1 a tab 1 item), or -1.
     */
    static int findItem(int first, int second) {
        for (int i = 0; i < wardrobeCount; i++) {
            // A negative first or second skips that column, so one call looks up an item of one
            // tab.
            if (first >= 0 && wardrobe[i * 3] == first || second >= 0 && wardrobe[i * 3 + 1] == second) {
                // The byte is read unsigned, so colours run 0 to 255.
                return wardrobe[i * 3 + 2] & 0xFF;
            }
        }
        return -1;
    }

    static void buyItem(int first, int second, byte colour) {
        for (int i = 0; i < wardrobeCount; i++) {
            // Buying an item already owned only changes its colour.
            if (first >= 0 && wardrobe[i * 3] == first || second >= 0 && wardrobe[i * 3 + 1] == second) {
                wardrobe[i * 3 + 2] = colour;
                return;
            }
        }
        // Once 32 items are owned, a new one is not stored.
        if (wardrobeCount * 3 < wardrobe.length) {
            wardrobe[wardrobeCount * 3] = (byte) first;
            wardrobe[wardrobeCount * 3 + 1] = (byte) second;
            wardrobe[wardrobeCount * 3 + 2] = colour;
            wardrobeCount++;
        }
    }

    /**
     * Rebuilds the hero in the clothes worn, after previews.
     */
    static void restoreOutfit() {
        Character hero = GameCanvas.characters[0];
        // Clearing skinLoaded keeps loadSprite from returning before the rebuild.
        skinLoaded[hero.stats[0]] = 0;
        hero.loadSprite(7 + hero.stats[0] * 2, 0, true);
    }
}
