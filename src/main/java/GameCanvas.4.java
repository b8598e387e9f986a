import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game canvas. The static fields below hold the shared screen, menu and player state read by the
 * menu element drawing.
 */
public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Indexed by attributes[0], then column, then slot. Values are signed bytes.
     */
    static byte[][][] itemPrices;
    /**
     * Entry 0 is a playback cursor, and the remaining entries are animation ids played in order.
     */
    static byte[] idleAnimSequence;
    static byte[] byteTable = new byte[252];
    static int gameState;
    static int subState;
    AnimatedSprite animSprite;
    static AnimatedSprite[] avatarSprites;
    static Sprite[][] bodySprites;
    static Person[] persons;
    static Sprite[] interfaceSprites;
    static AnimatedSprite[] menuSprites;
    static byte menuId;
    static byte previousMenuId;
    static int currentItem = 0;
    static int frameCounter;
    static Sprite font;
    static Image backgroundImage;
    static int[] statOrder = null;
    /**
     * Indexed by attributes[12]. The values are 0xRRGGBB ints for Graphics.setColor.
     */
    static int[] colorTable = {16754176, 16777215, 0, 16725317, 16741375, 37119, 61440, 16776960};
    static int messageMode;
    /**
     * Entry slot-1 belongs to list slot, and slot 0 has no entry.
     */
    static int[] slotValues = new int[32];
    static int lastSlot;
    static String playerName;
    static boolean eventSeen;
    static long tickCount;
    /**
     * [0] holds the painting row index or -1, [1] the selected slot, [3] the page, and [6] and [7]
     * the selected row's position.
     */
    static int[] menuParams;
    /**
     * Four bytes per room style, read as 0..255.
     */
    static byte[] roomStyles;

    // Draws one element of the current menu layout: a text, an icon or a sprite at (x, y).
    static void drawMenuElement(Graphics graphics, int element, int centerFlag, int rightFlag, int x, int y) {
        // A branch draws by setting stringId, text or iconFrame, and the common tail of the method
        // paints them. -1 and null mean nothing to draw.
        int iconFrame = -1;
        int stringId = -1;
        String text = null;
        int layout;
        // In state 20 the layout comes from menuSprites[13] while menuParams[0] is -1, and from
        // menuSprites[14] otherwise. The row loops below put a row index into menuParams[0] only
        // while a row sprite paints and reset it to -1 afterwards, so this choice and the per-row
        // branch further down both depend on that reset.
        if (gameState == 20) {
            if (menuParams[0] == -1) {
                layout = menuSprites[13].anim;
            } else {
                layout = menuSprites[14].anim;
            }
        } else {
            layout = menuSprites[7].anim;
        }
        int unusedOffset = 0;
        int textStyle = 0;
        int anchor;
        // The anchors are MIDP Graphics constants combined with TOP: 17 is HCENTER|TOP, 24 is
        // RIGHT|TOP and 20 is LEFT|TOP. Left/top is the default when neither flag is 255.
        if (centerFlag == 255) {
            anchor = 17;
        } else if (rightFlag == 255) {
            anchor = 24;
        } else {
            anchor = 20;
        }
        // Resets any clip left by earlier painting to the full 240x320 screen before drawing the
        // element.
        graphics.setClip(0, 0, 240, 320);
        // Layout 24 sets nothing, so the element draws nothing.
        if (layout != 24) {
            // Layout 25 is the soft key bar. Its x is mirrored below, so the left and right
            // anchors swap to keep each label against its own edge.
            if (layout == 25) {
                AnimatedSprite buttonSprite = menuSprites[5];
                if (centerFlag == 255) {
                    anchor = 17;
                } else if (rightFlag == 255) {
                    anchor = 20;
                } else {
                    anchor = 24;
                }
                // soft key bar is mirrored horizontally
                x = 240 - x;
                int isNameEntry = gameState == 19 && subState == 63 ? 1 : 0;
                // noMenu is 1 when either menu id is 0, or when the previous menu is 21, and 0
                // otherwise.
                int noMenu = previousMenuId != 0 && menuId != 0 && previousMenuId != 21 ? 0 : 1;
                // Menu 25 shows no soft key content at all.
                if (menuId != 25) {
                    switch (element) {
                        case 1:
                            if (isNameEntry != 0) {
                                stringId = 909;
                                break;
                            }
                            if (gameState != 18 && gameState != 17 || menuId == 77) {
                                break;
                            }
                            stringId = 0;
                            break;
                        case 2:
                            if (gameState != 18 && isNameEntry == 0 && gameState != 17) {
                                if (gameState != 19 && menuId != 67) {
                                    menuSprites[10].setAnim(3);
                                    menuSprites[10].x = x << 8;
                                    menuSprites[10].y = y << 8;
                                    menuSprites[10].paint(graphics);
                                    if (gameState != 20 && menuId != 3 && menuId != 4 && menuId != 34 && menuId != 16) {
                                        buttonSprite.anim = -1;
                                        buttonSprite.setAnim(0);
                                        buttonSprite.x = x << 8;
                                        buttonSprite.y = y << 8;
                                        buttonSprite.paint(graphics);
                                        break;
                                    }
                                    // Anchor 40 is RIGHT|BOTTOM, so the label ends 2 pixels inside
                                    // the 240-pixel right edge, 8 pixels above y.
                                    font.drawString(graphics, GloftMMN.getString(0), 238, y - 8, 40, 0);
                                    buttonSprite.sprite.paintFrame(graphics, 31, 0, x, y, 0, 0, 0);
                                }
                                break;
                            }
                            if (menuId != 77) {
                                buttonSprite.sprite.paintFrame(graphics, 31, 0, x, y, 0, 0, 0);
                            }
                            break;
                        case 3:
                            if (menuId != 67 && noMenu != 1 && gameState == 10 || (menuId != 27 || eventSeen || Game.flags[31] != 0
                                    || (Person.itemState[14] != 1 || Person.itemUsed[14]) && Person.itemState[7] != 1 && Person.itemState[28] != 1) && menuId != 77
                                    && gameState == 18) {
                                break;
                            }
                            buttonSprite.sprite.paintFrame(graphics, 31, 0, x, y, 0, 0, 0);
                            break;
                        case 4:
                            // The checks run in priority order and the first match wins. The state
                            // 19 / subState 63 test must stay ahead of the plain state 19 test, or
                            // it would never be reached.
                            if (gameState == 17) {
                                stringId = 401;
                                break;
                            }
                            if (gameState == 19 && subState == 63) {
                                stringId = 849;
                                break;
                            }
                            if (gameState == 19) {
                                stringId = 848;
                                break;
                            }
                            // In menu 27 the label appears only while flag 31 is clear, the event
                            // has not been seen, and item 14, 7 or 28 has state 1.
                            if (menuId == 27 && Game.flags[31] == 0) {
                                if (Person.itemState[14] != 1 && Person.itemState[7] != 1 && Person.itemState[28] != 1 || eventSeen) {
                                    break;
                                }
                                stringId = 874;
                                break;
                            }
                            if (menuId == 77) {
                                stringId = 849;
                                break;
                            }
                            if (menuId == 67) {
                                stringId = 849;
                                break;
                            }
                            // This is the fallback label, shown outside state 18 only when noMenu
                            // is set.
                            if (gameState != 18 && noMenu != 0) {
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
                iconFrame = Person.selectedIcon & 0xff;
            } else if (layout == 47) {
                switch (element) {
                    case 2:
                        graphics.drawImage(backgroundImage, 0, 0, 20);
                        break;
                    case 3:
                        {
                            AnimatedSprite avatar;
                            // The avatar is drawn only once its first palette image exists. Its
                            // palette is taken from the player's params[15] on every draw.
                            if (gameState != 9 && !Game.hideAvatar && (avatar = avatarSprites[0]).sprite.paletteImages != null && avatar.sprite.paletteImages[0] != null) {
                                menuSprites[17].sprite.paintFrame(graphics, 86, 0, x, y, 0, 0, 0);
                                avatar.setAnim(0);
                                avatar.x = x << 8;
                                avatar.y = y << 8;
                                avatar.sprite.currentPalette = persons[0].params[15];
                                avatar.paint(graphics);
                            }
                            break;
                        }
                    case 4:
                        if (Person.message != null) {
                            // When bit 8 (0x100) of the message flags is set and messageMode is 0,
                            // a fixed string replaces the message itself.
                            if ((Person.messageFlags & 0x100) == 256 && messageMode == 0) {
                                text = Person.wrapText(GloftMMN.getString(914), 215);
                            } else {
                                text = Person.wrapText(Person.message, 215);
                            }
                            // Centered on x = 120, half of the 240-pixel width.
                            anchor = 17;
                            x = 120;
                        }
                        break;
                    default:
                        break;
                }
            } else if (layout == 48) {
                if (element == 5) {
                    textStyle = 1;
                    text = Person.wrapText(GloftMMN.getString(820), 229);
                }
            } else if (layout == 49) {
                // Element 0 is the heading. Other elements map to consecutive string ids from 822
                // or from 926 depending on attributes[0], so element 3 gives 824 or 928.
                if (element > 0) {
                    if (persons[0].attributes[0] == 0) {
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
                    text = Person.wrapText(GloftMMN.getString(828), 229);
                }
            } else {
                switch (gameState) {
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
                                    interfaceSprites[5].paintFrame(graphics, timeFrame, 0, x, y, 0, 0, 0);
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
                                        if (Person.itemLocation[item] == element - 3 && Person.itemState[item] == 1 && Person.itemFlag[item] == 1) {
                                            itemCount++;
                                        }
                                    }
                                    // The current location (subState) takes precedence over the
                                    // target location, and both take precedence over the empty
                                    // marker.
                                    if (subState == element - 3) {
                                        markerFrame = 23;
                                    } else if (Person.targetLocation == element - 3) {
                                        // Alternates every 6 frames: frames 0 to 5 of each 12 give
                                        // 0 and frames 6 to 11 give 1.
                                        blinkFrame = frameCounter % 12 < 6 ? 0 : 1;
                                        markerFrame = 24;
                                    } else if (itemCount == 0) {
                                        markerFrame = 96;
                                    }
                                    // The empty marker, frame 96, lives in interfaceSprites[1],
                                    // and the other markers come from interfaceSprites[0].
                                    if (markerFrame == 96) {
                                        interfaceSprites[1].paintFrame(graphics, 96, 0, x, y, 0, 0, 0);
                                    } else {
                                        interfaceSprites[0].paintFrame(graphics, markerFrame, blinkFrame, x, y, 0, 0, 0);
                                    }
                                    if (markerFrame == 24) {
                                        interfaceSprites[1].paintFrame(graphics, 88, blinkFrame, x, y, 0, 0, 0);
                                    }
                                    if (markerFrame == 23) {
                                        int[] rect = {0, 0, 0, 0};
                                        // The frame rectangle is requested at the shifted
                                        // position, so it comes back in 1/256-pixel units. Its
                                        // horizontal midpoint and top therefore go into the
                                        // pointer's x and y unshifted.
                                        interfaceSprites[0].getFrameRect(rect, markerFrame, 0, x << 8, y << 8, 0, 0, 0);
                                        AnimatedSprite pointer;
                                        (pointer = menuSprites[2]).x = (rect[0] + rect[2]) / 2;
                                        pointer.y = rect[1];
                                        pointer.paint(graphics);
                                        // Update runs after paint, so the pointer draws the
                                        // previous step. Once animation 2 has played through, it
                                        // switches to animation 3, and the switch happens once.
                                        pointer.update();
                                        if (pointer.anim == 2 && pointer.isAnimFinished()) {
                                            pointer.setAnim(3);
                                        }
                                    }
                                    // The current item's location shows frame 26 for 8 of every 12
                                    // ticks.
                                    if (element - 3 == Person.itemLocation[currentItem] && tickCount % 12L < 8L) {
                                        interfaceSprites[0].paintFrame(graphics, 26, 0, x, y, 0, 0, 0);
                                    }
                                    // Frame 25 goes on location 2 once flags[0] reaches 30, and on
                                    // location 0 before that.
                                    if ((Game.flags[0] >= 30 ? 1 : 0) == 1 && element - 3 == 2
                                            || (Game.flags[0] >= 30 ? 1 : 0) == 0 && element - 3 == 0) {
                                        interfaceSprites[0].paintFrame(graphics, 25, 0, x, y, 0, 0, 0);
                                    }
                                    // A flags[25] value of -1 means no marked item. Otherwise
                                    // flags[24] is the item whose location gets frame 94.
                                    if (Game.flags[25] != -1) {
                                        byte questItem = Game.flags[24];
                                        if (element - 3 == Person.itemLocation[questItem]) {
                                            interfaceSprites[1].paintFrame(graphics, 94, 0, x, y, 0, 0, 0);
                                        }
                                    }
                                    break;
                                }
                        }
                        break;
                    case 18:
                        {
                            Person player = persons[0];
                            switch (menuId) {
                                case 24:
                                    if (layout == 13) {
                                        switch (element) {
                                            case 12:
                                                stringId = 859;
                                                break;
                                            case 13:
                                                textStyle = 1;
                                                text = new StringBuffer().append(GloftMMN.getString(860)).append(" ")
                                                        .append(GloftMMN.getString(persons[4].attributes[1])).toString();
                                                break;
                                            case 14:
                                                {
                                                    textStyle = 1;
                                                    Person.wrapText(Person.message, 240 - x * 2);
                                                    anchor = 17;
                                                    // The message is wrapped to 212 pixels and centered
                                                    // at x = 112.
                                                    x = 112;
                                                    text = Person.wrapText(Person.message, 212);
                                                    break;
                                                }
                                            case 15:
                                                {
                                                    Image image = Person.portraits[3];
                                                    // The image is drawn top-left anchored after
                                                    // subtracting half its size, which centers it on (x,
                                                    // y).
                                                    graphics.drawImage(image, x - image.getWidth() / 2,
                                                            y - image.getHeight() / 2, 20);
                                                    break;
                                                }
                                            default:
                                                break;
                                        }
                                    }
                                    break;
                                case 25:
                                    if (layout == 15) {
                                        // Index 0 of persons is the player, so the other person is
                                        // offset by one. Here menuParams[0] must be 0 or more.
                                        Person other = persons[1 + menuParams[0]];
                                        textStyle = 1;
                                        switch (element) {
                                            case 14:
                                                textStyle = 0;
                                                stringId = 856;
                                                break;
                                            case 15:
                                                stringId = other.attributes[1];
                                                break;
                                            case 16:
                                                // String 857 is used only when menuParams[2], [3]
                                                // and [4] sum to exactly 3.
                                                if (menuParams[2] + menuParams[3] + menuParams[4] == 3) {
                                                    stringId = 857;
                                                    break;
                                                }
                                                stringId = 858;
                                                break;
                                            case 17:
                                                {
                                                    Image image = Person.portraits[menuParams[0]];
                                                    graphics.drawImage(image, x - image.getWidth() / 2,
                                                            y - image.getHeight() / 2, 20);
                                                    break;
                                                }
                                            case 18:
                                                // Two string ids are reserved per person: person 2
                                                // uses 810.
                                                text = Person.wrapText(GloftMMN.getString(806 + menuParams[0] * 2), 240 - x * 2);
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                    break;
                                case 26:
                                    {
                                        // Each range of four elements shows one column for four
                                        // stats, starting at offset menuParams[0] in statOrder.
                                        // With menuParams[0] = 4, element 25 draws the bar for
                                        // statOrder[5].
                                        int statIndex = element + menuParams[0];
                                        if (element >= 20 && element <= 23) {
                                            statIndex -= 20;
                                            stringId = 180 + statOrder[statIndex];
                                            break;
                                        }
                                        if (element >= 24 && element <= 27) {
                                            statIndex -= 24;
                                            Game.drawStat(graphics, statOrder[statIndex], x, y, 5);
                                            break;
                                        }
                                        if (element >= 33 && element <= 36) {
                                            statIndex -= 33;
                                            textStyle = 1;
                                            text = Integer.toString(player.attributes[statOrder[statIndex]]);
                                            break;
                                        }
                                        switch (element) {
                                            case 19:
                                                text = playerName;
                                                break;
                                            case 28:
                                                // The same 84 + attributes[0] icon rule recurs for
                                                // other persons and in character creation.
                                                iconFrame = 84 + player.attributes[0];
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
                                                text = Game.formatMoney(player.attributes[35]);
                                                break;
                                            case 38:
                                                stringId = 886;
                                                break;
                                            case 39:
                                                text = Integer.toString(player.attributes[36]);
                                                break;
                                            case 40:
                                                text = Integer.toString(player.attributes[37]);
                                                break;
                                            case 41:
                                                text = Integer.toString(player.attributes[38]);
                                                break;
                                            case 42:
                                                avatarSprites[0].sprite.currentPalette = player.params[15];
                                                avatarSprites[0].sprite.paintFrame(graphics, 0, 0, x, y, 0, 0, 0);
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
                                        // visibleIndices maps the menu's entry to an index in
                                        // persons.
                                        Person other = persons[Person.visibleIndices[menuParams[0]]];
                                        switch (element) {
                                            case 3:
                                                iconFrame = 84 + other.attributes[0];
                                                break;
                                            case 4:
                                                if (layout == 21) {
                                                    textStyle = 1;
                                                }
                                                stringId = other.attributes[1];
                                                break;
                                            case 5:
                                                Person.drawPortrait(graphics, other, x, y);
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
                            Person player = persons[0];
                            int spriteSet;
                            // spriteSet - 7 is twice attributes[0], so bodyIndex always equals
                            // attributes[0]. With attributes[0] = 1, spriteSet is 9 and bodyIndex
                            // is 1.
                            int bodyIndex = ((spriteSet = 7 + player.attributes[0] * 2) - 7) / 2;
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
                                        iconFrame = 84 + player.attributes[0];
                                        break;
                                    case 31:
                                        text = playerName;
                                        break;
                                    case 33:
                                        stringId = 884;
                                        break;
                                    case 35:
                                        // Stored values are shown plus one, or plus two for
                                        // attributes[8], so a stored 0 displays as "1" or "2".
                                        text = new StringBuffer().append("").append(player.attributes[4] + 1).toString();
                                        break;
                                    case 36:
                                        text = new StringBuffer().append("").append(player.attributes[6] + 1).toString();
                                        break;
                                    case 37:
                                        text = new StringBuffer().append("").append(player.attributes[8] + 2).toString();
                                        break;
                                    case 38:
                                        // Each swatch is a 23x12 rectangle filled with one palette
                                        // entry of a body sprite chosen by the worn colour index.
                                        // Entry 2 is used for part 5 and entry 5 for parts 2 and
                                        // 4.
                                        graphics.setColor(bodySprites[bodyIndex][5].palettes[player.attributes[5]][2]);
                                        graphics.fillRect(x, y, 23, 12);
                                        break;
                                    case 39:
                                        graphics.setColor(bodySprites[bodyIndex][2].palettes[player.attributes[7]][5]);
                                        graphics.fillRect(x, y, 23, 12);
                                        break;
                                    case 40:
                                        graphics.setColor(bodySprites[bodyIndex][4].palettes[player.attributes[9]][5]);
                                        graphics.fillRect(x, y, 23, 12);
                                        break;
                                    case 42:
                                        stringId = 192;
                                        break;
                                    case 43:
                                        // colorTable has eight entries, so attributes[12] must
                                        // stay within 0..7.
                                        graphics.setColor(colorTable[player.attributes[12]]);
                                        graphics.fillRect(x, y, 23, 12);
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            }
                            if (layout == 34 && element == 1 || layout == 41 && element == 2) {
                                AnimatedSprite avatar;
                                (avatar = avatarSprites[0]).x = x << 8;
                                avatar.y = y << 8;
                                avatar.sprite.currentPalette = player.params[15];
                                avatar.paint(graphics);
                                avatar.update();
                                if (avatar.isAnimFinished()) {
                                    // step through the idle animation sequence
                                    idleAnimSequence[0]++;
                                    idleAnimSequence[0] %= idleAnimSequence.length - 1;
                                    avatar.setAnim(idleAnimSequence[idleAnimSequence[0] + 1]);
                                }
                                break;
                            }
                            if (subState == 0) {
                                textStyle = 1;
                                if (element == 2) {
                                    stringId = 180;
                                    break;
                                }
                                if (element == 3) {
                                    iconFrame = 84 + player.attributes[0];
                                }
                                break;
                            }
                            if (subState != 1 && subState != 63) {
                                if (subState == 2) {
                                    textStyle = 1;
                                    stringId = 884;
                                    break;
                                }
                                if (layout == 44) {
                                    if (element == 5) {
                                        graphics.setColor(bodySprites[bodyIndex][5].palettes[player.attributes[5]][2]);
                                        graphics.fillRect(x, y, 23, 12);
                                        break;
                                    }
                                    if (element == 6) {
                                        graphics.setColor(bodySprites[bodyIndex][2].palettes[player.attributes[7]][5]);
                                        graphics.fillRect(x, y, 23, 12);
                                        break;
                                    }
                                    if (element == 7) {
                                        graphics.setColor(bodySprites[bodyIndex][4].palettes[player.attributes[9]][5]);
                                        graphics.fillRect(x, y, 23, 12);
                                    }
                                    break;
                                }
                                if (layout == 45) {
                                    if (element == 3) {
                                        graphics.setColor(colorTable[player.attributes[12]]);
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
                                text = playerName;
                            }
                            break;
                        }
                    case 20:
                        {
                            Person player = persons[0];
                            int spriteSet;
                            // Same reduction as in state 19: bodyIndex equals attributes[0].
                            int bodyIndex = ((spriteSet = 7 + player.attributes[0] * 2) - 7) / 2;
                            Object unusedObject = null;
                            int selectedSlot = menuParams[1];
                            switch (menuId) {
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
                                        // firstColumn is 1 when menuParams[2] is 0, meaning the
                                        // first column's items are listed.
                                        int firstColumn = menuParams[2] == 0 ? 1 : 0;
                                        if (menuParams[0] == -1) {
                                            if (layout == 2) {
                                                switch (element) {
                                                    case 10:
                                                        // list of nine rows per page
                                                        for (int row = 0; row < 9; row++) {
                                                            int rowAnim = 9;
                                                            int slot;
                                                            if ((slot = row + menuParams[3] * 9) == menuParams[1]) {
                                                                rowAnim = 11;
                                                                menuParams[6] = x;
                                                                menuParams[7] = y + row * 22;
                                                            }
                                                            // Rows past lastSlot are skipped, so a short last
                                                            // page leaves its lower rows empty.
                                                            if (slot <= lastSlot) {
                                                                AnimatedSprite rowSprite;
                                                                (rowSprite = menuSprites[14]).setAnim(rowAnim);
                                                                rowSprite.x = x << 8;
                                                                rowSprite.y = y + row * 22 << 8;
                                                                // Set right before paint so that this method, while
                                                                // the row paints, sees a row index instead of -1 and
                                                                // uses the menuSprites[14] layout. It must be
                                                                // restored to -1 after the loop.
                                                                menuParams[0] = row;
                                                                rowSprite.paint(graphics);
                                                            }
                                                        }
                                                        // The -1 restore is required. Without it, later
                                                        // calls would keep taking the row layout and the
                                                        // per-row text branch.
                                                        menuParams[0] = -1;
                                                        // The preview is drawn only when menuParams[5] is
                                                        // exactly 2.
                                                        if (menuParams[5] >= 2 && menuParams[5] == 2) {
                                                            // Slot 0 previews value 0. Every other slot previews
                                                            // its stored value plus one, read one index down,
                                                            // because slot 0 has no entry in slotValues.
                                                            if (selectedSlot == 0) {
                                                                previewSlot(0);
                                                            } else {
                                                                previewSlot(slotValues[selectedSlot - 1] + 1);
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
                                                            if ((slot = row + menuParams[3] * 9) == menuParams[1]) {
                                                                rowAnim = 11;
                                                                menuParams[6] = x;
                                                                menuParams[7] = y + row * 22;
                                                            } else {
                                                                rowAnim = 10;
                                                            }
                                                            // Only params[1] rows are drawn, slots 0 to
                                                            // params[1]-1. When params[1] is 0, no row is drawn.
                                                            if (slot <= persons[0].params[1] - 1) {
                                                                AnimatedSprite rowSprite;
                                                                (rowSprite = menuSprites[14]).setAnim(rowAnim);
                                                                rowSprite.x = x << 8;
                                                                rowSprite.y = y + row * 22 << 8;
                                                                menuParams[0] = row;
                                                                rowSprite.paint(graphics);
                                                            }
                                                        }
                                                        menuParams[0] = -1;
                                                        break;
                                                    case 13:
                                                        if (menuParams[5] >= 2 && menuParams[5] == 2) {
                                                            previewSlot(selectedSlot);
                                                        }
                                                        break;
                                                    case 14:
                                                        if (menuId == 63) {
                                                            menuParams[0] = 1;
                                                            AnimatedSprite rowSprite;
                                                            (rowSprite = menuSprites[14]).setAnim(14);
                                                            rowSprite.x = x << 8;
                                                            rowSprite.y = y << 8;
                                                            rowSprite.paint(graphics);
                                                            menuParams[0] = -1;
                                                        }
                                                        break;
                                                    case 15:
                                                        if (menuId != 63) {
                                                            int colorIndex = player.attributes[5];
                                                            graphics.setColor(bodySprites[bodyIndex][5].palettes[colorIndex][2]);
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
                                                            if ((slot = row + menuParams[3] * 9) == menuParams[1]) {
                                                                rowAnim = 11;
                                                                menuParams[6] = x;
                                                                menuParams[7] = y + row * 22;
                                                            } else if (slot == 0 || firstColumn == 1 && Person.findItemColor(slot - 1, -1) != -1
                                                                    || firstColumn == 0 && Person.findItemColor(-1, slot - 1) != -1) {
                                                                rowAnim = 10;
                                                            }
                                                            // menuParams[4] is the exclusive row count for this
                                                            // list.
                                                            if (slot < menuParams[4]) {
                                                                AnimatedSprite rowSprite;
                                                                (rowSprite = menuSprites[14]).setAnim(rowAnim);
                                                                rowSprite.x = x << 8;
                                                                rowSprite.y = y + row * 22 << 8;
                                                                menuParams[0] = row;
                                                                rowSprite.paint(graphics);
                                                            }
                                                        }
                                                        menuParams[0] = -1;
                                                        break;
                                                    case 13:
                                                        if (menuParams[5] >= 2 && menuParams[5] == 2) {
                                                            previewSlot(selectedSlot);
                                                        }
                                                        break;
                                                    case 14:
                                                        if (menuId == 42) {
                                                            menuParams[0] = 1;
                                                            AnimatedSprite rowSprite;
                                                            (rowSprite = menuSprites[14]).setAnim(14);
                                                            rowSprite.x = x << 8;
                                                            rowSprite.y = y << 8;
                                                            rowSprite.paint(graphics);
                                                            menuParams[0] = -1;
                                                        }
                                                        break;
                                                    case 15:
                                                        if (menuId != 42) {
                                                            int colorIndex;
                                                            if (menuParams[2] == 0) {
                                                                // The swatch shows the item's own colour when one is
                                                                // found. A result of -1 falls back to the colour
                                                                // currently worn: attributes[7] for column 0 and
                                                                // attributes[9] for the other.
                                                                colorIndex = Person.findItemColor(selectedSlot - 1, -1);
                                                            } else {
                                                                colorIndex = Person.findItemColor(-1, selectedSlot - 1);
                                                            }
                                                            if (colorIndex == -1) {
                                                                if (menuParams[2] == 0) {
                                                                    colorIndex = player.attributes[7];
                                                                } else {
                                                                    colorIndex = player.attributes[9];
                                                                }
                                                            }
                                                            // Masked to 0..255 so a byte-sized colour index
                                                            // cannot index the palette array with a negative
                                                            // value.
                                                            graphics.setColor(bodySprites[bodyIndex][2].palettes[colorIndex & 0xff][5]);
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
                                                        // table by attributes[0], then column, then slot,
                                                        // with no slot-1 shift here.
                                                        if (menuParams[1] != 0) {
                                                            text = Game.formatMoney(itemPrices[persons[0].attributes[0]][menuParams[2]][menuParams[1]]);
                                                            break;
                                                        }
                                                        text = Game.formatMoney(0);
                                                        break;
                                                    case 19:
                                                        {
                                                            int slot;
                                                            if ((slot = menuParams[1]) > 0) {
                                                                int colorIndex;
                                                                if (menuParams[2] == 0) {
                                                                    colorIndex = Person.findItemColor(slot - 1, -1);
                                                                } else {
                                                                    colorIndex = Person.findItemColor(-1, slot - 1);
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
                                                if (menuId == 42) {
                                                    // Menu 42 reads its colour from menuParams[10], and
                                                    // menu 63 reads it from the worn colour in
                                                    // attributes[5].
                                                    graphics.setColor(bodySprites[bodyIndex][2].palettes[menuParams[10]][5]);
                                                } else if (menuId == 63) {
                                                    graphics.setColor(bodySprites[bodyIndex][5].palettes[player.attributes[5]][2]);
                                                }
                                                graphics.fillRect(x, y, 23, 12);
                                            }
                                            break;
                                        }
                                        // Row labels are reached only while menuParams[0] holds a
                                        // row index. The slot is the page times 9 plus the row, so
                                        // page 2, row 4 gives slot 22.
                                        int row = menuParams[0];
                                        int slot = menuParams[3] * 9 + row;
                                        int unusedC = 0;
                                        int unusedD = 0;
                                        textStyle = 1;
                                        if (menuId == 59 || menuId == 60) {
                                            if (slot == 0) {
                                                stringId = 854;
                                            } else {
                                                text = new StringBuffer().append(GloftMMN.getString(855)).append(" ")
                                                        .append(slotValues[slot - 1]).toString();
                                            }
                                        }
                                        if (menuId != 62 && menuId != 64 && menuId != 63) {
                                            if (slot == 0) {
                                                stringId = 854;
                                                break;
                                            }
                                            // Numbered labels show slot - 1, so slot 1 is labelled
                                            // 0.
                                            text = new StringBuffer().append(GloftMMN.getString(855)).append(" ").append(slot - 1)
                                                    .toString();
                                            break;
                                        }
                                        if (slot == 0) {
                                            stringId = 854;
                                            break;
                                        }
                                        text = new StringBuffer().append(GloftMMN.getString(184)).append(" ").append(slot - 1)
                                                .toString();
                                        break;
                                    }
                                case 48:
                                case 49:
                                    if (layout == 16) {
                                        switch (element) {
                                            case 6:
                                                {
                                                    menuSprites[17].sprite.paintFrame(graphics, 86, 0, x, y, 0, 0, 0);
                                                    AnimatedSprite character;
                                                    (character = Game.characters[Game.currentCharacter]).x = x << 8;
                                                    character.y = y << 8;
                                                    // Both points are in the same 1/256-pixel units as
                                                    // the position. The first two steps move the bounds'
                                                    // top-left corner onto (x, y), the next centers the
                                                    // sprite horizontally, and the fourth lifts it so
                                                    // its bottom edge sits on y. For example, bounds 16
                                                    // pixels wide (4096 units) shift the sprite 8 pixels
                                                    // to the left.
                                                    int[] rect = character.getBounds();
                                                    // center the character horizontally and stand it on the given point
                                                    character.x -= rect[0] - (x << 8);
                                                    character.y -= rect[1] - (y << 8);
                                                    character.x -= (rect[2] - rect[0]) / 2;
                                                    character.y -= rect[3] - rect[1];
                                                    // 3584 is 14 << 8, so the character is finally
                                                    // lowered by 14 whole pixels below the point the
                                                    // bounds were aligned to.
                                                    character.y += 3584;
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
                                                text = Game.formatMoney(menuParams[19]);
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
                                                    AnimatedSprite character;
                                                    // The swatch shows entry 1 of the character's
                                                    // current palette.
                                                    int palette = (character = Game.characters[Game.currentCharacter]).sprite.currentPalette;
                                                    graphics.setColor(character.sprite.palettes[palette][1]);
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
                                        Sprite tiles = Game.tileSprites[0];
                                        if (layout == 16) {
                                            switch (element) {
                                                case 6:
                                                    {
                                                        // roomStyles holds four bytes per style: wall
                                                        // module, wall palette, floor module, floor palette.
                                                        // Each is masked to read as 0..255.
                                                        int floorModule = roomStyles[Game.roomStyle * 4 + 2] & 0xff;
                                                        tiles.currentPalette = roomStyles[Game.roomStyle * 4 + 3] & 0xff;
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
                                                        int wallModule = roomStyles[Game.roomStyle * 4 + 0] & 0xff;
                                                        tiles.currentPalette = roomStyles[Game.roomStyle * 4 + 1] & 0xff;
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
                                                    text = Game.formatMoney(menuParams[16]);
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
                                                        if (menuId == 54) {
                                                            paletteOffset = 3;
                                                        }
                                                        graphics.setColor(tiles.palettes[roomStyles[Game.roomStyle * 4 + paletteOffset] & 0xff][2]);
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
            text = GloftMMN.getString(stringId);
        }
        if (text != null) {
            font.drawString(graphics, text, x, y, anchor, textStyle);
        }
        // The icon is painted after the text, so it draws on top when both are set.
        if (iconFrame >= 0) {
            interfaceSprites[1].paintFrame(graphics, iconFrame, 0, x, y, 0, 0, 0);
        }
    }
}
