/*
 * Runs the field part of the game as a frame-driven state machine. setState picks a state and
 * resets the cursors that state uses, and each paint call increments frameTicks, reads Display.key
 * and draws the screen for the current state. The states cover map walking, scripted walks, dialog
 * pages, timed message boxes, yes/no and multiple-choice prompts, the shop, equipment, item,
 * system and save screens, screen transitions, the intro and the ending. Script-driven states hand
 * control back through script.resume() or script.abort(). The scene tables from readSceneData must
 * be loaded before any dialog or prompt reads them.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Most fields are shared state. setState and the show and start methods fill them in and then
 * switch state, and the next paint call acts on what they stored.
 */
public final class GameWorld {
    /**
     * Images fetched by index. 37 plus a hero index is that hero's portrait, 71 is drawn next to
     * every gold amount, and 0 is used for frames and list arrows.
     */
    ImageBank imageBank;
    /**
     * The current screen, which paint switches on. Change it only through setState, so that
     * prevState, frameTicks and the key state stay in step with it.
     */
    public int state;
    GameScreen game;
    public Hero[] effects;
    public StringBuffer textBuffer;
    /**
     * The state that was current before the last setState call. Message mode 2 returns here when
     * its box closes, so callers switch to the follow-up state first and then call showMessage.
     */
    private int prevState = 0;
    private int lastState = 0;
    /**
     * Set once state 26 gets past its first two frames, so inventory.loadGame(0) runs on one frame
     * only.
     */
    private boolean mapLoaded = false;
    /**
     * Set after state 25 calls resetGame, so later frames in state 25 do not reset the game again.
     */
    private boolean initDone = false;
    /**
     * Selects the question asked in state 15: 8 upgrades the picked item, 9 sells, 10 buys a
     * counted item, 11 buys equipment, 12 rests and 13 overwrites a save slot. Each mode has its
     * own key branch and its own prompt text.
     */
    public int dialogMode = 0;
    /**
     * While set, map walking moves 8 pixels per frame instead of 4 and lets the camera scroll up
     * to 8 pixels. Key 57 chooses between startFlying and stopFlying by testing this flag.
     */
    public boolean fastMove = false;
    /**
     * Advanced once per tick. drawMapLayer animates the map only on even values, so map animation
     * runs at half the tick rate.
     */
    public int frameCount;
    /**
     * Wall-clock time of the first tick. It is zero until tick records it.
     */
    private long startTime;
    public ImageBank sceneFiles;
    public ImageBank animCache;
    public ImageBank unitImages;
    public ImageBank charCache;
    MapView map;
    /**
     * 30 Assets slots created by initGameData. Only the first 8 are loaded from data as playable
     * heroes, and the menus loop over indices 0 to 7.
     */
    Assets[] heroes;
    boolean[] heroActive;
    byte[] heroFlags;
    /**
     * Index of the hero the player walks with on the map. Change it through setActiveHero so the
     * new hero takes over the old one's position.
     */
    public int heroIndex = 0;
    public boolean needsRedraw = false;
    /**
     * These fields drive the scripted walk in state 7: pendingSteps frames of movement in moveDir.
     * In range mode, each non-negative hero field selects heroes to move.
     */
    public int moveDir;
    public int pendingSteps;
    public int selectedHero;
    public int secondHero;
    public int rangeStart;
    public int rangeEnd;
    public boolean rangeMode = false;
    private int sceneCount;
    /**
     * Offset added to script.variables[0] to choose the dialog scene that key 49 opens on the map.
     */
    private int hintScene;
    private int portraitCount;
    /**
     * Portrait per speaker index. A negative value means the dialog box shows no portrait;
     * otherwise image 37 plus the value is drawn.
     */
    private byte[] speakerPortraits;
    private int entryCount;
    /**
     * Speaker index for each text entry. Entry k shows nameTable.get(entrySpeakers[k]) followed by
     * textTable.get(k).
     */
    private byte[] entrySpeakers;
    private byte[] entryExtras;
    /**
     * First text entry of each scene. sceneSizes holds how many entries the scene runs through in
     * order.
     */
    private short[] sceneIndices;
    private byte[] sceneSizes;
    /**
     * Entry within currentScene that the dialog is showing, counted from
     * sceneIndices[currentScene].
     */
    private int textPos;
    private int currentScene;
    public TextPages nameTable;
    public TextPages textTable;
    public TextPages verseTable;
    public TextPages phraseTable;
    public TextPages heroNames;
    public TextPages skillNames;
    /**
     * First wrapped line shown on the current dialog page. It advances by 3 per page because the
     * box holds three lines.
     */
    private int firstLine;
    private int speakerId;
    /**
     * Line layout from TextPages.wrap as drawColoredText reads it. Element 0 is the number of
     * wrapped lines and element k + 1 is the length of line k, so lines of 10, 9 and 4 characters
     * give an array starting 3, 10, 9, 4.
     */
    private byte[] textWidths;
    private String currentText;
    /**
     * Frames since the current text started. drawColoredText shows this many characters on a page,
     * and drawMessageBox compares it with messageDuration to close the box.
     */
    int textFrame = 0;
    /**
     * Cleared by the first confirm press on a dialog page so the whole page appears at once.
     * Paging sets it back so the next page types out again.
     */
    private boolean animateText = true;
    private boolean textDone = false;
    private int textColor;
    /**
     * Highlight state. 0 means normal colour and 1 means a highlight is open. Paging turns 1 into
     * 2 so the highlight colour carries onto the next page instead of being reset there.
     */
    private int colorState = 0;
    /**
     * Four highlight colours. A control letter picks its colour by its distance from 'A', so 'C'
     * selects the third entry.
     */
    private int[] colorPalette = new int[]{0xFF0000, 0xAA00, 255, 0x555555};
    /**
     * Mode passed to showMessage. 0 draws a black backdrop, 1 the map and 2 the menu image, and 2
     * returns to prevState afterwards. 3 only flags inventory.busy for the battle screen.
     */
    private int textMode = 0;
    /**
     * How many frames a message box stays up. showMessage derives it from the text length.
     */
    public int messageDuration = 0;
    /**
     * Width of one wide glyph in Display.font. It serves as the width of every character when
     * message and prompt boxes are sized and split into lines.
     */
    private static int charWidth = Display.font.stringWidth("\u83dc");
    /**
     * Characters per message line: the 220-pixel text width divided by charWidth, minus one. A
     * 16-pixel glyph gives 220 / 16 = 13, so 12 characters. Both values are static, so the font
     * fixes them once when the class loads.
     */
    private static int charsPerLine = 220 / GameWorld.charWidth - 1;
    /**
     * Dialog scene that drawConfirmBox starts when the player answers the yes/no prompt with the
     * back key.
     */
    private int declineScene;
    private StringBuffer option1;
    private StringBuffer option2;
    private StringBuffer option3;
    /**
     * Number of choices in state 29, 2 or 3, set by showOptions. It is the wrap length for the
     * cursor and sets the box height.
     */
    private int optionCount = 0;
    ActionPanel script;
    BattleView inventory;
    /**
     * Six falling flakes for the intro, each with a position and an animation frame from 0 to 11.
     */
    private int[] snowX = new int[6];
    private int[] snowY = new int[6];
    private int[] snowFrame = new int[6];
    /**
     * Per-frame drawing offsets, indexed by a flake's animation frame, so each of the 12 frames
     * has its own x and y shift.
     */
    private int[] snowOffsetX = new int[]{0, 6, 8, 1, 22, 22, 23, 23, 19, 13, 7, -1};
    private int[] snowOffsetY = new int[]{0, 6, 10, 17, 23, 23, 23, 23, 23, 20, 12, 4};
    /**
     * X positions of the four intro images shown at phases 80 to 83, indexed by phase minus 80.
     */
    private int[] introArtX = new int[]{68, 68, 69, 90};
    private int introArtY = 137;
    /**
     * Hero shown on the equipment screen. It is an index into heroes and into
     * inventory.heroLocked.
     */
    int equipHero;
    /**
     * Equipment slot under the cursor, 0 to 3. Together with equipHero it picks the arrays entry
     * that the picker in state 13 replaces.
     */
    int selectedSlot;
    /**
     * Tab on the item screen, 0 to 2. selectItemTab rebuilds the item list for each tab.
     */
    int itemTab;
    /**
     * Shop kind. 1 lists counted items, 2 lists the player's equipment for sale, and 0, 3 or 4
     * list equipment for sale at grade buyGrade and plus 5. buyLevel is passed to fillItemList
     * along with the mode.
     */
    public int buyMode;
    public int buyGrade;
    public int buyLevel;
    /**
     * When 1, state 31 mirrors each column's x around the screen width, so columns read left to
     * right instead of right to left.
     */
    private int mirrorColumns = 0;
    private StringBuffer charBuffer;
    private boolean textDisplayDone = false;
    private int rewardType;
    private int rewardId;
    private int rewardPlus;
    private int rewardGrade;
    /**
     * Chooses where the back key leads from the save screen: to the map, clearing the flag,
     * instead of to the system menu.
     */
    boolean confirmPending = false;
    /**
     * Frames since the last setState, incremented at the start of each paint. Most screens ignore
     * keys until it exceeds 2, so a key press that opened a screen is not read by it.
     */
    int frameTicks;
    int cursor;
    /**
     * Effect kind and remaining frame count for drawTransition. startTransition sets both.
     */
    private int shakeMode = 0;
    private int shakeTicks = 0;
    private boolean blackBars = false;

    /**
     * Only the text buffers are created here. inventory, script, map, the image banks and the text
     * tables are not set by this constructor, and they must be assigned before paint, initGameData
     * or any text method uses them.
     */
    public GameWorld(GameScreen game) {
        this.game = game;
        textBuffer = new StringBuffer();
        option1 = new StringBuffer();
        option2 = new StringBuffer();
        option3 = new StringBuffer();
        charBuffer = new StringBuffer();
    }

    /**
     * Switches screens. prevState takes the old state even when the new state is the same, which
     * matters to message mode 2. The switch then prepares only what the new state reads on its
     * first frame.
     */
    public final void setState(int newState) {
        prevState = state;
        state = newState;
        frameTicks = 0;
        // Both key fields are cleared so the key that caused this change is not seen again as a
        // fresh press by the new state.
        Display.key = Display.NO_KEY;
        Display.lastKey = Display.NO_KEY;
        switch (newState) {
            case 0:
                frameTicks = 0;
                return;
            case 1:
            case 2:
                textPos = 0;
                textFrame = 0;
                textDone = false;
                colorState = 0;
                return;
            // The item screen opens on tab 0 with the list built from itemCounts, the same list
            // selectItemTab(0) builds.
            case 10:
                itemTab = 0;
                inventory.loadItemFlags(inventory.itemCounts);
                inventory.spellCursor = 0;
                cursor = 0;
                return;
            case 9:
                // Preselects the first hero whose lock entry is positive. If none is, equipHero
                // keeps its old value.
                for (int i = 0; i < 8; i++) {
                    if (inventory.heroLocked[i] <= 0) continue;
                    equipHero = i;
                    break;
                }
                selectedSlot = 0;
                return;
            case 11:
                cursor = 0;
                inventory.loadItemFlags(inventory.heroLocked);
                return;
            case 13:
                inventory.itemCursor = 0;
                return;
            // The shop list is built here from buyMode and buyLevel, so callers must set both
            // before entering state 16.
            case 16:
                cursor = 0;
                inventory.fillItemList(buyMode, buyLevel);
                return;
            case 17:
                // Flakes start at random places, some off-screen to the left, with random frames, so
                // the intro animation does not begin in step.
                for (int i = 0; i < 6; i++) {
                    snowX[i] = Display.randomInt(-160, 120);
                    snowY[i] = Display.randomInt(128, 200);
                    snowFrame[i] = Display.randomInt(0, 11);
                }
                return;
            // Menus that only need their cursor back on the first entry.
            case 8:
            case 12:
            case 18:
            case 23:
                cursor = 0;
                return;
            case 29:
                cursor = 0;
        }
    }

    /**
     * Draws one frame of the current state and handles its keys. Many states handle keys before
     * drawing, so a state change made by a key still lets the old screen finish this frame.
     */
    public final void paint(Graphics g) {
        frameTicks++;
        switch (state) {
            case 0: {
                // The camera follows the controlled hero before the map is drawn, so the view on
                // screen already includes this frame's scroll.
                if (fastMove) {
                    scrollMap(heroes[heroIndex].getX(), heroes[heroIndex].getY(), 8);
                } else {
                    scrollMap(heroes[heroIndex].getX(), heroes[heroIndex].getY(), 4);
                }
                drawMapLayer(g);
                int keyCode = Display.key;
                // direction keys are taken from the last key state
                switch (Display.lastKey) {
                    case -4:
                    case -3:
                    case -2:
                    case -1:
                    case 50:
                    case 52:
                    case 54:
                    case 56:
                        keyCode = Display.lastKey;
                        break;
                }
                int step;
                if (fastMove) {
                    step = 8;
                } else {
                    step = 4;
                }
                switch (keyCode) {
                    case -7:
                        setState(8);
                        break;
                    case -6:
                        setState(23);
                        break;
                    case -4:
                    case 54:
                        // A move is started only when the hero's moveState is 0 or 1. Other
                        // moveState values ignore direction keys.
                        switch (heroes[heroIndex].moveState) {
                            case 0:
                            case 1: {
                                moveHero(heroIndex, 1, step);
                                break;
                            }
                        }
                        break;
                    case -3:
                    case 52:
                        switch (heroes[heroIndex].moveState) {
                            case 0:
                            case 1: {
                                moveHero(heroIndex, 3, step);
                                break;
                            }
                        }
                        break;
                    case -2:
                    case 56:
                        switch (heroes[heroIndex].moveState) {
                            case 0:
                            case 1: {
                                moveHero(heroIndex, 2, step);
                                break;
                            }
                        }
                        break;
                    case -1:
                    case 50:
                        switch (heroes[heroIndex].moveState) {
                            case 0:
                            case 1: {
                                moveHero(heroIndex, 0, step);
                                break;
                            }
                        }
                        break;
                    // Key 49 opens the hint dialog. Its scene is chosen by script.variables[0]
                    // counted from hintScene.
                    case 49: {
                        startDialog(script.variables[0] + hintScene, 0);
                        break;
                    }
                    case 57: {
                        // Starting flight needs the flying flag of the map's kind to be non-zero.
                        // Stopping an active flight is always allowed.
                        if (!fastMove && MapView.flyingAllowed[MapView.mode] == 0) {
                            showMessage("\u8fd9\u91cc\u4e0d\u80fd\u5fa1\u5251", 1);
                            break;
                        }
                        // A value read from Display must be positive before flight can toggle.
                        // Otherwise overlay 8 is entered and the flight state stays as it was.
                        if (Display.readInt(118660, 8) > 0) {
                            if (fastMove) {
                                heroes[heroIndex].stopFlying();
                                break;
                            }
                            heroes[heroIndex].startFlying();
                            break;
                        }
                        game.overlay.enter(8, false, false);
                        break;
                    }
                    // With no movement key, a hero in moveState 1 goes back to 0. map.scrollRight
                    // then runs with the hero's scrollStep on every such frame.
                    default: {
                        switch (heroes[heroIndex].moveState) {
                            case 1: {
                                heroes[heroIndex].setMoveState((byte) 0);
                                break;
                            }
                        }
                        map.scrollRight(heroes[heroIndex].scrollStep);
                        break;
                    }
                }
                return;
            }
            case 27: {
                drawMapLayer(g);
                drawConfirmBox(g);
                return;
            }
            // Battle screen. While inventory.busy is set, which showMessage mode 3 does, only the
            // message box is drawn, until textFrame passes messageDuration.
            case 3: {
                BattleView bv = inventory;
                if (bv.busy) {
                    bv.game.drawMessageBox(g);
                    if (bv.game.textFrame > bv.game.messageDuration) {
                        bv.busy = false;
                    }
                    return;
                }
                bv.frameCount++;
                Display.fillScreen(0);
                g.drawImage(bv.game.game.iconBank.getImage(5 + MapView.battleBacks[MapView.mode]), 0, 0, 20);
                g.drawImage(bv.game.imageBank.getImage(99), 0, 320, 36);
                // The draw queue is emptied and rebuilt every frame, then sorted, so sprite order
                // follows the current positions.
                bv.actionQueue.delete(0, bv.actionQueue.length());
                bv.queueEnemySprites();
                bv.queueHeroSprites();
                bv.sortActions();
                bv.drawActions(g);
                if (bv.messageBuffer.length() != 0) {
                    bv.drawPanel(g, 0, 0, 240, 28);
                    g.setColor(801553);
                    g.drawString(bv.messageBuffer.toString(), 120, 5, 17);
                }
                bv.drawHeroStatus(g);
                bv.runMode(g);
                return;
            }
            case 19: {
                map.drawFull(g);
                return;
            }
            case 4: {
                drawMapLayer(g);
                return;
            }
            // Yes/no question chosen by dialogMode. Keys are handled first, and the prompt is
            // drawn after them on the same frame.
            case 15: {
                int key = Display.key;
                switch (dialogMode) {
                    case 9: {
                        if (key == -5 || key == -6 || key == 53) {
                            char item = inventory.itemList.charAt(cursor);
                            // Selling returns a quarter of calcItemPrice, using item fields 0, 2
                            // and 3 as id, plus and grade. Bonus 10, plus 5 and grade 1 give 50 +
                            // 50 + 100 = 200, so the sale pays 50.
                            int price = calcItemPrice(inventory.itemField(item, 0), inventory.itemField(item, 2), inventory.itemField(item, 3)) / 4;
                            // The item is removed before the list is rebuilt, so the shop list no
                            // longer shows it.
                            inventory.removeItem(item);
                            inventory.fillItemList(buyMode, buyLevel);
                            inventory.gold += price;
                            // setState comes before showMessage because showMessage switches to
                            // state 2. prevState is then 16, and message mode 2 returns to
                            // prevState, so the shop list comes back after the message.
                            setState(16);
                            showMessage("\u5356\u51fa\u4e86\u88c5\u5907", 2);
                        }
                        if (key == -7) {
                            setState(16);
                            break;
                        }
                        break;
                    }
                    case 10: {
                        if (key == -5 || key == -6 || key == 53) {
                            char item = inventory.itemList.charAt(cursor);
                            // Counted items are priced by calcBasePrice, with no plus or grade
                            // part.
                            int cost = GameWorld.calcBasePrice(item);
                            if (inventory.gold >= cost) {
                                // Counts are kept at 99 or below.
                                inventory.itemCounts[item]++;
                                if (inventory.itemCounts[item] > 99) {
                                    inventory.itemCounts[item] = 99;
                                }
                                inventory.gold -= cost;
                                setState(16);
                                showMessage("\u8d2d\u4e70\u6210\u529f", 2);
                            } else {
                                setState(16);
                                showMessage("\u4f60\u7684\u94f6\u5b50\u4e0d\u591f", 2);
                            }
                        }
                        if (key == -7) {
                            setState(16);
                            break;
                        }
                        break;
                    }
                    case 11: {
                        if (key == -5 || key == -6 || key == 53) {
                            char item = inventory.itemList.charAt(cursor);
                            // Equipment bought here always has plus level 5, and its grade comes
                            // from buyGrade.
                            int cost = calcItemPrice(item, 5, buyGrade);
                            if (inventory.gold >= cost) {
                                inventory.appendItem(item, 5, buyGrade);
                                inventory.gold -= cost;
                                setState(16);
                                showMessage("\u8d2d\u4e70\u6210\u529f", 2);
                            } else {
                                setState(16);
                                showMessage("\u4f60\u7684\u94f6\u5b50\u4e0d\u591f", 2);
                            }
                        }
                        if (key == -7) {
                            setState(16);
                            break;
                        }
                        break;
                    }
                    case 12: {
                        if (key == -5 || key == -6 || key == 53) {
                            // Resting hands the game back to GameScreen's menu state by queuing
                            // it.
                            GameScreen.setPendingState(GameScreen.STATE_MENU);
                        }
                        if (key == -7) {
                            setState(12);
                            break;
                        }
                        break;
                    }
                    case 13: {
                        if (key == -5 || key == -6 || key == 53) {
                            // Overwriting writes the slot under the save screen's cursor. Entering
                            // state 18 first makes the completion message return to the save
                            // screen.
                            inventory.saveGame(cursor);
                            setState(18);
                            showMessage("\u5b58\u50a8\u5b8c\u6210\uff01", 2);
                        }
                        if (key == -7) {
                            setState(18);
                            break;
                        }
                        break;
                    }
                    case 8: {
                        if (key == -5 || key == -6 || key == 53) {
                            // Upgrading raises the grade field, field 3, of the picked item by
                            // one. itemData holds four chars per item, so the field sits at
                            // pickedItem * 4 + 3. The cost is a flat 500.
                            int lvl = inventory.itemField(inventory.pickedItem, 3) + 1;
                            inventory.itemData.setCharAt((inventory.pickedItem << 2) + 3, (char) lvl);
                            inventory.gold -= 500;
                            setState(10);
                            showMessage("\u6253\u9020\u6210\u529f\uff01\u88c5\u5907\u6027\u80fd\u5927\u5e45\u589e\u5f3a", 2);
                        }
                        if (key == -7) {
                            setState(10);
                            break;
                        }
                    }
                }
                drawPanel(g, 0, 220, 240, 100);
                g.setColor(5113350);
                switch (dialogMode) {
                    case 9: {
                        g.drawString("\u786e\u5b9a\u5356\u51fa\u4e48\uff1f", 120, 234, 17);
                        GameScreen.drawLeftSoftKey("\u5356\u51fa", 5113350);
                        GameScreen.drawRightSoftKey("\u53d6\u6d88", 5113350);
                        break;
                    }
                    case 11: {
                        g.drawString("\u786e\u5b9a\u8d2d\u4e70\u4e48\uff1f", 120, 234, 17);
                        GameScreen.drawLeftSoftKey("\u8d2d\u4e70", 5113350);
                        GameScreen.drawRightSoftKey("\u53d6\u6d88", 5113350);
                        break;
                    }
                    case 10: {
                        g.drawString("\u786e\u5b9a\u8d2d\u4e70\u4e48\uff1f", 120, 234, 17);
                        GameScreen.drawLeftSoftKey("\u8d2d\u4e70", 5113350);
                        GameScreen.drawRightSoftKey("\u53d6\u6d88", 5113350);
                        break;
                    }
                    case 12: {
                        g.drawString("\u60f3\u4f11\u606f\u4e00\u4e0b\u4e48\uff1f", 120, 234, 17);
                        GameScreen.drawLeftSoftKey("\u4f11\u606f", 5113350);
                        GameScreen.drawRightSoftKey("\u8fd4\u56de", 5113350);
                        break;
                    }
                    case 13: {
                        g.drawString("\u8981\u8986\u76d6\u8bb0\u5f55\u4e48\uff1f", 120, 234, 17);
                        GameScreen.drawLeftSoftKey("\u786e\u5b9a", 5113350);
                        GameScreen.drawRightSoftKey("\u53d6\u6d88", 5113350);
                        break;
                    }
                    case 8: {
                        g.drawString("\u82b1\u8d39500\u4e24", 120, 234, 17);
                        g.drawString("\u5347\u7ea7\u66f4\u5f3a\u795e\u5175\u5229\u5668", 120, 252, 17);
                        GameScreen.drawLeftSoftKey("\u786e\u5b9a", 5113350);
                        GameScreen.drawRightSoftKey("\u53d6\u6d88", 5113350);
                    }
                }
                return;
            }
            case 5: {
                // The script timer counts down one per frame while the map is drawn. The script resumes
                // only on the frame after it goes below zero.
                if (script.timer >= 0) {
                    drawMapLayer(g);
                    script.timer--;
                } else {
                    script.resume();
                }
                return;
            }
            case 6: {
                drawMapLayer(g);
                drawTransition(g);
                return;
            }
            case 10: {
                drawItemScreen(g);
                return;
            }
            case 11: {
                return;
            }
            case 8: {
                drawMapLayer(g);
                drawPartyMenu(g);
                return;
            }
            case 12: {
                drawSystemMenu(g);
                return;
            }
            // Picker for the equipment slot chosen in state 9. Keys are ignored for the first
            // three frames counted by inventory.frameCount.
            case 13: {
                BattleView bv = inventory;
                int itemCount = bv.itemList.length();
                if (bv.frameCount <= 2) {
                    bv.frameCount++;
                } else {
                    switch (Display.key) {
                        case -1:
                        case 50: {
                            if (itemCount <= 0) break;
                            bv.itemCursor = Display.prevIndex(bv.itemCursor, itemCount, true);
                            break;
                        }
                        case -2:
                        case 56: {
                            if (itemCount <= 0) break;
                            bv.itemCursor = Display.nextIndex(bv.itemCursor, itemCount, true);
                            break;
                        }
                        case -7: {
                            // setState(9) reselects the first unlocked hero. equipHero is saved
                            // and restored so the screen stays on the hero being edited.
                            int savedSel = bv.game.equipHero;
                            bv.game.setState(9);
                            bv.game.equipHero = savedSel;
                            return;
                        }
                        case -5:
                        case -6:
                        case 53: {
                            if (itemCount <= 0) break;
                            bv.pickedItem = bv.itemList.charAt(bv.itemCursor);
                            // A negative equipId marks an empty slot. Otherwise the item already
                            // worn goes back to the inventory before the slot is overwritten.
                            if (bv.game.heroes[bv.game.equipHero].equipId[bv.game.selectedSlot] >= 0) {
                                bv.appendItem(bv.game.heroes[bv.game.equipHero].equipId[bv.game.selectedSlot], bv.game.heroes[bv.game.equipHero].equipPlus[bv.game.selectedSlot], bv.game.heroes[bv.game.equipHero].equipGrade[bv.game.selectedSlot]);
                            }
                            bv.game.heroes[bv.game.equipHero].equipId[bv.game.selectedSlot] = (short) bv.itemField(bv.pickedItem, 0);
                            bv.game.heroes[bv.game.equipHero].equipType[bv.game.selectedSlot] = (short) bv.itemField(bv.pickedItem, 1);
                            bv.game.heroes[bv.game.equipHero].equipPlus[bv.game.selectedSlot] = (short) bv.itemField(bv.pickedItem, 2);
                            bv.game.heroes[bv.game.equipHero].equipGrade[bv.game.selectedSlot] = (short) bv.itemField(bv.pickedItem, 3);
                            // The picked item leaves the inventory only after its four fields are
                            // copied into the slot.
                            bv.removeItem(bv.pickedItem);
                            int savedSel = bv.game.equipHero;
                            bv.game.setState(9);
                            bv.game.equipHero = savedSel;
                            return;
                        }
                    }
                }
                g.drawImage(bv.game.game.iconBank.getImage(4), 0, 0, 20);
                g.drawString("\u9009\u62e9\u88c5\u5907", 120, 20, 17);
                bv.drawItemMenu(56, g, bv.itemCursor);
                GameScreen.drawLeftSoftKey("\u88c5\u5907", -1);
                GameScreen.drawRightSoftKey("\u8fd4\u56de", -1);
                return;
            }
            // Equipment screen. Up and down move over the four slots, and left and right step
            // through heroes using the lock entries. Confirm filters the inventory by the hero and
            // the slot's bit mask and opens the picker.
            case 9: {
                if (frameTicks > 2) {
                    switch (Display.key) {
                        case -1:
                        case 50: {
                            Display.playSound(GameScreen.moveSound);
                            selectedSlot = Display.prevIndex(selectedSlot, 4, true);
                            break;
                        }
                        case -2:
                        case 56: {
                            Display.playSound(GameScreen.moveSound);
                            selectedSlot = Display.nextIndex(selectedSlot, 4, true);
                            break;
                        }
                        case -3:
                        case 52: {
                            Display.playSound(GameScreen.moveSound);
                            equipHero = BattleView.findPrevSlot(equipHero, inventory.heroLocked, 1, 127);
                            break;
                        }
                        case -4:
                        case 54: {
                            Display.playSound(GameScreen.moveSound);
                            equipHero = BattleView.findNextSlot(equipHero, inventory.heroLocked, 1, 127);
                            break;
                        }
                        case -5:
                        case -6:
                        case 53: {
                            Display.playSound(GameScreen.confirmSound);
                            inventory.filterByMask(equipHero, inventory.bitMasks[selectedSlot]);
                            setState(13);
                            return;
                        }
                        case -7: {
                            setState(8);
                            return;
                        }
                    }
                }
                g.drawImage(game.iconBank.getImage(4), 0, 0, 20);
                // The portrait is clipped to its 60 by 70 frame. The clip is then restored to the
                // full 240 by 320 screen so later drawing is not cut off.
                g.setClip(20, 10, 60, 70);
                g.drawImage(imageBank.getImage(37 + equipHero), 50, 10, 17);
                g.setClip(0, 0, 240, 320);
                g.setColor(12532227);
                g.drawRect(20, 10, 60, 70);
                g.setColor(16769113);
                g.drawRect(21, 11, 58, 68);
                Display.drawFrame(imageBank.getImage(0), 18, 16, 24, 5);
                Display.drawFrame(imageBank.getImage(0), 82, 16, 20, 6);
                g.setColor(5113350);
                g.drawString(heroNames.get(equipHero), 85, 44, 20);
                g.drawString("\u7b49\u7ea7" + heroes[equipHero].level, 85, 62, 20);
                g.drawImage(imageBank.getImage(71), 235, 20, 24);
                g.drawString(inventory.gold + "", 217, 28, 40);
                g.drawImage(imageBank.getImage(40), 170, 24, 20);
                inventory.drawNumberText(heroes[equipHero].hp + "/" + heroes[equipHero].maxHp(), 170, 37);
                // scaledRatio gives the bar's filled width out of 20. The rest is painted black
                // from x 185 plus the ratio, so a ratio of 15 blacks out 5 pixels from x 200.
                int hpRatio = BattleView.scaledRatio(heroes[equipHero].maxHp(), heroes[equipHero].hp, 20);
                if (hpRatio < 20) {
                    g.setColor(0);
                    g.fillRect(hpRatio + 185, 34, 20 - hpRatio, 3);
                }
                g.drawImage(imageBank.getImage(52), 170, 50, 20);
                inventory.drawNumberText(heroes[equipHero].mp + "/" + heroes[equipHero].maxMp(), 170, 63);
                int mpRatio = BattleView.scaledRatio(heroes[equipHero].maxMp(), heroes[equipHero].mp, 20);
                if (mpRatio < 20) {
                    g.setColor(0);
                    g.fillRect(mpRatio + 185, 60, 20 - mpRatio, 3);
                }
                g.setColor(5113350);
                g.drawString("\u653b\u51fb" + heroes[equipHero].attack(), 10, 90, 20);
                g.drawString("\u9632\u5fa1" + heroes[equipHero].defense(), 130, 90, 20);
                g.drawString("\u529f\u529b" + heroes[equipHero].power(), 10, 112, 20);
                g.drawString("\u7206\u51fb\u7387" + heroes[equipHero].critRate() + "%", 130, 112, 20);
                g.setColor(15049564);
                g.fillRect(0, 144 + selectedSlot * 22, 240, 18);
                g.setColor(8937785);
                g.drawRect(0, 144 + selectedSlot * 22, 240, 18);
                g.setColor(5113350);
                g.drawString("\u6b66\u5668", 10, 144, 20);
                drawHeroSlot(equipHero, 0, 130, 144, 20);
                g.setColor(5113350);
                g.drawString("\u8863\u670d", 10, 166, 20);
                drawHeroSlot(equipHero, 1, 130, 166, 20);
                g.setColor(5113350);
                g.drawString("\u978b\u5b50", 10, 188, 20);
                drawHeroSlot(equipHero, 2, 130, 188, 20);
                g.setColor(5113350);
                g.drawString("\u9970\u54c1", 10, 210, 20);
                drawHeroSlot(equipHero, 3, 130, 210, 20);
                // The stats panel starts just below the highlighted row: 144 + slot * 22 + 18, so
                // slot 2 puts it at y 206.
                int n = 144 + selectedSlot * 22 + 18;
                short plus = heroes[equipHero].equipPlus[selectedSlot];
                short grade = heroes[equipHero].equipGrade[selectedSlot];
                short item = heroes[equipHero].equipId[selectedSlot];
                inventory.drawItemStats(g, n, item, plus, grade);
                GameScreen.drawLeftSoftKey("\u66f4\u6362\u88c5\u5907", 0);
                GameScreen.drawRightSoftKey("\u8fd4\u56de", 0);
                return;
            }
            // Shop list. Confirm opens the state 15 question that matches buyMode, and the back
            // key returns to the map.
            case 16: {
                int itemCount = inventory.itemList.length();
                if (frameTicks > 2) {
                    switch (Display.key) {
                        case -1:
                        case 50: {
                            if (itemCount <= 0) break;
                            cursor = Display.prevIndex(cursor, itemCount, false);
                            break;
                        }
                        case -2:
                        case 56: {
                            if (itemCount <= 0) break;
                            cursor = Display.nextIndex(cursor, itemCount, false);
                            break;
                        }
                        case -7: {
                            setState(0);
                            return;
                        }
                        case -5:
                        case -6:
                        case 53: {
                            switch (buyMode) {
                                case 1: {
                                    dialogMode = 10;
                                    setState(15);
                                    break;
                                }
                                case 2: {
                                    if (itemCount <= 0) break;
                                    dialogMode = 9;
                                    setState(15);
                                    break;
                                }
                                case 0:
                                case 3:
                                case 4: {
                                    dialogMode = 11;
                                    setState(15);
                                }
                            }
                        }
                    }
                }
                g.drawImage(game.iconBank.getImage(4), 0, 0, 20);
                g.drawString("\u9009\u62e9\u7269\u54c1", 120, 20, 17);
                g.drawImage(imageBank.getImage(71), 230, 20, 24);
                g.drawString(inventory.gold + "", 212, 28, 40);
                switch (buyMode) {
                    case 1: {
                        inventory.drawInventory(g, cursor);
                        GameScreen.drawLeftSoftKey("\u8d2d\u4e70", 0);
                        break;
                    }
                    case 2: {
                        inventory.drawItemMenu(70, g, cursor);
                        GameScreen.drawLeftSoftKey("\u5356\u51fa", 0);
                        break;
                    }
                    case 0:
                    case 3:
                    case 4: {
                        drawItemList(g, cursor, 56);
                        GameScreen.drawLeftSoftKey("\u8d2d\u4e70", 0);
                    }
                }
                GameScreen.drawRightSoftKey("\u9000\u51fa", 0);
                return;
            }
            case 29: {
                drawMapLayer(g);
                drawOptions(g);
                return;
            }
            case 30: {
                drawMapLayer(g);
                drawReward(g, rewardType, rewardId, rewardPlus, rewardGrade);
                return;
            }
            // Vertical text. One more character appears every two frames. The first key press
            // shows it all, and the next one resumes the script.
            case 31: {
                Display.fillScreen(0);
                g.setColor(0xFFFFFF);
                int len = charBuffer.length();
                int shown = frameTicks / 2;
                if (shown > len) {
                    shown = len;
                }
                if (textDisplayDone) {
                    shown = len;
                }
                // Characters fill columns of eight. 19 characters give 2 full columns plus one of
                // 3, so 3 columns.
                int rem = len % 8;
                int columns = (len - rem) / 8;
                if (rem != 0) {
                    ++columns;
                }
                int columnWidth = GameWorld.charWidth + 12;
                // The shift binds after the subtraction, so this is half the space left over by
                // the columns, which centres the block. With columnWidth 28 and 3 columns, (240 -
                // 56) >> 1 = 92, so the first column sits at x 148, then 120 and 92.
                int rightOffset = 240 - (240 - columnWidth * (columns - 1) >> 1);
                // text is laid out in vertical columns of eight characters
                for (int i = 0; i < shown; ++i) {
                    int row = i % 8;
                    int y = 72 + row * 22;
                    // Columns run from right to left. mirrorColumns == 1 mirrors each x around the
                    // screen width.
                    int baseX = rightOffset - (i - row) / 8 * columnWidth;
                    if (mirrorColumns == 1) {
                        g.drawChar(charBuffer.charAt(i), 240 - baseX, y, 20);
                    } else {
                        g.drawChar(charBuffer.charAt(i), baseX, y, 20);
                    }
                }
                if (frameTicks > 2 && Display.key != Display.NO_KEY) {
                    if (textDisplayDone) {
                        script.resume();
                        return;
                    }
                    textDisplayDone = true;
                }
                return;
            }
            // Game over screen. Only the back key acts, by queuing GameScreen's menu state.
            case 20: {
                switch (Display.key) {
                    case -7: {
                        GameScreen.setPendingState(GameScreen.STATE_MENU);
                    }
                }
                Display.fillScreen(0);
                g.drawImage(imageBank.getImage(29), 120, 140, 17);
                GameScreen.drawRightSoftKey("\u91cd\u65b0\u6765\u8fc7", 16746496);
                return;
            }
            case 7: {
                if (pendingSteps > 0) {
                    int cameraHero = -1;
                    // In range mode, selectedHero, secondHero and the range rangeStart to rangeEnd
                    // each move when non-negative. Otherwise only selectedHero moves. Scripted
                    // steps are 4 pixels each.
                    if (rangeMode) {
                        if (selectedHero >= 0) {
                            cameraHero = selectedHero;
                            moveHero(selectedHero, moveDir, 4);
                        }
                        if (secondHero >= 0) {
                            moveHero(secondHero, moveDir, 4);
                        }
                        if (rangeStart >= 0) {
                            // The whole hero range moves each step. cameraHero follows the first
                            // hero moved, and the camera follows that hero.
                            for (int i = rangeStart; i <= rangeEnd; ++i) {
                                if (cameraHero < 0) {
                                    cameraHero = rangeStart;
                                }
                                moveHero(i, moveDir, 4);
                            }
                        }
                    } else {
                        moveHero(selectedHero, moveDir, 4);
                        cameraHero = selectedHero;
                    }
                    if (cameraHero >= 0) {
                        scrollMap(heroes[cameraHero].getX(), heroes[cameraHero].getY(), 4);
                    }
                    // One step per frame until pendingSteps reaches 0. Then every hero moved is
                    // set back to idle and the script resumes.
                    --pendingSteps;
                } else {
                    if (rangeMode) {
                        if (selectedHero >= 0) {
                            heroes[selectedHero].setMoveState((byte) 0);
                        }
                        if (secondHero >= 0) {
                            heroes[secondHero].setMoveState((byte) 0);
                        }
                        if (rangeStart >= 0) {
                            for (int i = rangeStart; i <= rangeEnd; ++i) {
                                heroes[i].setMoveState((byte) 0);
                            }
                        }
                    } else {
                        heroes[selectedHero].setMoveState((byte) 0);
                    }
                    script.resume();
                }
                drawMapLayer(g);
                return;
            }
            // Ending screen. The back key records the result, resets title settings and queues
            // GameScreen's title state; other keys just draw the end text.
            case 22: {
                switch (Display.key) {
                    case -7: {
                        Display.flush();
                        GameScreen.setPendingState(GameScreen.STATE_TITLE);
                        Config.soundMode = 0;
                        ScoreScreen.mode = 30469;
                        game.overlay.scroll = 0;
                        game.overlay.fromScoreList = false;
                        // The score is 3 plus the levels of heroes 0 to 2, capped at 150. It is
                        // stored only when it beats the stored best. Levels 20, 18 and 15 give 56,
                        // written with a rate of 56 * 100 / 150 = 37.
                        int score = 3;
                        for (int i = 0; i < 3; ++i) {
                            score += heroes[i].level;
                        }
                        if (score > 150) {
                            score = 150;
                        }
                        int best = Display.readInt(120548, 0);
                        if (best < score) {
                            Display.writeInt(score, 120548, 0);
                            int rate = score * 100 / 150;
                            if (rate > 100) {
                                rate = 100;
                            }
                            Display.writeByte((byte) rate, 120529);
                        }
                        Display.flush();
                        break;
                    }
                    default: {
                        Display.fillScreen(0);
                        g.setColor(16746496);
                        g.drawString("\u5168\u5267\u7ec8", 120, 140, 17);
                        GameScreen.drawRightSoftKey("\u7ed3\u675f", 16746496);
                    }
                    break;
                }
                break;
            }
            // Dialog page. The map is drawn behind a three-line box at the bottom, and confirm
            // keys either finish the typing or page on.
            case 1: {
                drawMapLayer(g);
                switch (Display.key) {
                    case -6:
                    case -5:
                    case 53: {
                        // The first confirm key press while text is still appearing shows it all
                        // (animateText = false). Once done, a press moves on three lines.
                        if (textDone) {
                            animateText = true;
                            if (colorState == 1) {
                                colorState = 2;
                            }
                            firstLine += 3;
                            textFrame = 0;
                            // firstLine counts wrapped lines and textWidths[0] holds the total
                            // line count. Until the lines run out, the same entry keeps paging.
                            if (firstLine < textWidths[0]) break;
                            textPos++;
                            textDone = false;
                            // The scene holds sceneSizes[scene] entries starting at
                            // sceneIndices[scene]. Each entry's speaker index comes from entrySpeakers
                            // at the same position.
                            if (textPos < sceneSizes[currentScene]) {
                                speakerId = entrySpeakers[sceneIndices[currentScene] + textPos];
                                currentText = null;
                                textWidths = null;
                                currentText = new StringBuffer().append(nameTable.get(speakerId)).append("\uff1a").append(textTable.get(sceneIndices[currentScene] + textPos)).toString();
                                textWidths = TextPages.wrap(currentText, 220, 7);
                                firstLine = 0;
                                textDone = false;
                                break;
                            }
                            script.resume();
                            textDone = false;
                            return;
                        }
                        animateText = false;
                    }
                }
                // The box takes the bottom 74 pixels. The portrait is anchored by its bottom-left
                // corner at y 246, so it stands on the top edge of the box.
                drawPanel(g, 0, 246, 240, 74);
                drawColoredText(g, currentText, 10, 256, 5113350, animateText, 3);
                int n = speakerPortraits[speakerId];
                if (n < 0) {
                    return;
                }
                g.drawImage(imageBank.getImage(n + 37), 0, 246, 36);
                return;
            }
            case 2: {
                // The message box is drawn until textFrame passes messageDuration. textMode chooses the
                // backdrop: 0 is black, 1 is the map, 2 is the menu background.
                if (textFrame < messageDuration) {
                    if (textMode == 1) {
                        drawMapLayer(g);
                    } else if (textMode == 2) {
                        g.drawImage(game.iconBank.getImage(4), 0, 0, 20);
                    } else if (textMode == 0) {
                        Display.fillScreen(0);
                    }
                    drawMessageBox(g);
                    return;
                }
                // Once the duration has passed, mode 3 only clears the battle screen's busy flag
                // and leaves the state as it is.
                if (textMode == 3) {
                    inventory.busy = false;
                    return;
                }
                // When the script is waiting on this message, it takes over. Otherwise mode 2
                // returns to the previous screen and other modes go back to the map.
                if (script.waiting) {
                    script.resume();
                    return;
                }
                if (textMode == 2) {
                    setState(prevState);
                } else {
                    setState(0);
                }
                currentText = null;
                return;
            }
            case 24: {
                return;
            }
            case 14: {
                g.drawImage(game.iconBank.getImage(4), 0, 0, 20);
                game.drawVolumeSlider(g);
                return;
            }
            // Loading screen for save slot 0. The bar is drawn first, and the load starts after
            // frame 2 so the screen is visible while it runs.
            case 26: {
                Display.fillScreen(0);
                g.setColor(0xFFFFFF);
                g.drawString("\u8f7d\u5165\u5730\u56fe\u4e2d..", 120, 244, 17);
                g.setColor(0xFFFFFF);
                g.fillRect(75, 279, 92, 9);
                g.setColor(0);
                g.fillRect(76, 280, 12, 7);
                if (frameTicks <= 2 || mapLoaded) return;
                mapLoaded = true;
                inventory.loadGame(0);
                return;
            }
            case 25: {
                g.setColor(0xFFFFFF);
                g.fillRect(75, 279, 92, 9);
                g.setColor(0);
                g.fillRect(76, 280, 12, 7);
                // initDone makes the reset happen at most once, on the third frame, so the loading
                // screen has been drawn before it.
                if (initDone) return;
                if (frameTicks > 2) {
                    resetGame();
                    initDone = true;
                }
                return;
            }
            case 18: {
                drawSaveSlots(g, true);
                return;
            }
            // Intro. The timeline is phase = frameTicks / 2, so each phase lasts two frames.
            case 17: {
                int phase = frameTicks / 2;
                Display.fillScreen(0);
                if (phase <= 70) {
                    g.drawImage(game.iconBank.getImage(0), 0, 0, 20);
                    g.setColor(0x010000);
                    g.fillRect(0, 280, 240, 40);
                    g.setColor(6518648);
                    g.fillRect(2, 282, 236, 36);
                    g.setColor(0xFFFFFF);
                    int line = phase < 10 ? 0 : (phase < 20 ? 1 : (phase < 30 ? 2 : (phase < 40 ? 3 : 4)));
                    g.drawString(phraseTable.get(line), 120, 291, 17);
                    for (int i = 0; i < 6; ++i) {
                        g.drawImage(imageBank.getImage(73 + snowFrame[i]), snowX[i] + snowOffsetX[snowFrame[i]], snowY[i] + snowOffsetY[snowFrame[i]], 20);
                        // Flakes move 10 pixels per frame. Past 240 they jump back by 280, so x
                        // 245 restarts off-screen at -35.
                        snowX[i] += 10;
                        if (snowX[i] > 240) {
                            snowX[i] -= 280;
                        }
                        snowFrame[i]++;
                        snowFrame[i] %= 12;
                    }
                    if (phase > 40) {
                        // From phase 41 image 89 slides right 22 pixels per phase, starting at x 2
                        // and reaching x 200 at phase 50.
                        g.drawImage(imageBank.getImage(89), (phase - 40) * 220 / 10 - 20, 56, 20);
                    }
                    // Setting frameTicks to 130 makes the next frame phase 65, so phases 51 to 64
                    // are skipped.
                    if (phase == 50) {
                        frameTicks = 130;
                    }
                }
                // Phases 66 to 68 flash the screen black, white, black and return early. From
                // phase 69 the second picture and captions 5 to 7 are drawn over the first part.
                if (phase < 110 && phase > 65) {
                    if (phase >= 65 && phase < 69) {
                        if (phase % 2 == 0) {
                            Display.fillScreen(0);
                            return;
                        }
                        Display.fillScreen(0xFFFFFF);
                        return;
                    }
                    g.drawImage(game.iconBank.getImage(1), 0, 320, 36);
                    if (phase >= 80 && phase < 84) {
                        int n = phase - 80;
                        if (n > 3) {
                            n = 3;
                        }
                        g.drawImage(game.spriteBank.getImage(n + 85), introArtX[n], introArtY, 20);
                    }
                    g.setColor(0x010000);
                    g.fillRect(0, 280, 240, 40);
                    g.setColor(6518648);
                    g.fillRect(2, 282, 236, 36);
                    g.setColor(0xFFFFFF);
                    int line = phase < 75 ? 5 : (phase < 85 ? 6 : (phase < 110 ? 7 : 8));
                    g.drawString(phraseTable.get(line), 120, 291, 17);
                }
                // resetGame is called on each frame from phase 95 on.
                if (phase >= 95) {
                    resetGame();
                }
                return;
            }
            // Six-entry menu whose labels come from game.infoText entries 10 to 15. The cursor
            // wraps, and the back key returns to the map.
            case 23: {
                if (frameTicks > 2) {
                    switch (Display.key) {
                        case -1:
                        case 50: {
                            cursor = Display.prevIndex(cursor, 6, true);
                            break;
                        }
                        case -2:
                        case 56: {
                            cursor = Display.nextIndex(cursor, 6, true);
                            break;
                        }
                        case -5:
                        case -6:
                        case 53: {
                            // Entry 1 checks the highest and lowest levels of the unlocked heroes;
                            // entry 0 offers purchase 3 at once. minLevel starts from hero 0, which
                            // initGameData always unlocks.
                            if (cursor < 2) {
                                int maxLevel = 0;
                                int minLevel = heroes[0].level;
                                for (int i = 0; i < 8; ++i) {
                                    if (inventory.heroLocked[i] == 0) continue;
                                    if (heroes[i].level > maxLevel) {
                                        maxLevel = heroes[i].level;
                                    }
                                    if (minLevel <= heroes[i].level) continue;
                                    minLevel = heroes[i].level;
                                }
                                if (cursor == 0) {
                                    game.overlay.enter(3 + cursor, false, false);
                                }
                                if (cursor == 1) {
                                    // Checked in order: a full party at level 49 or more only gets
                                    // a message, then overlays 12 and 13 are offered once their
                                    // stored flag is zero. Because 15 is tested before 30, overlay
                                    // 12 comes first.
                                    if (minLevel >= 49) {
                                        showMessage("\u7b49\u7ea7\u5df2\u6ee1", 2);
                                    } else if (maxLevel >= 15 && Display.readInt(118660, 12) == 0) {
                                        game.overlay.enter(12, false, false);
                                    } else if (maxLevel >= 30 && Display.readInt(118660, 13) == 0) {
                                        game.overlay.enter(13, false, false);
                                    } else {
                                        game.overlay.enter(4, false, false);
                                    }
                                }
                                return;
                            }
                            // Entries 2 to 5 enter overlay 3 + cursor only while the stored value
                            // at index 3 + cursor is zero.
                            if (Display.readInt(118660, 3 + cursor) == 0) {
                                game.overlay.enter(3 + cursor, false, false);
                            }
                            return;
                        }
                        case -7: {
                            setState(0);
                        }
                    }
                }
                g.drawImage(game.iconBank.getImage(4), 0, 0, 20);
                for (int i = 0; i < 6; ++i) {
                    int y = 72 + i * 26;
                    if (i == cursor) {
                        g.setColor(255);
                    } else {
                        g.setColor(0);
                    }
                    g.drawString(game.infoText.get(i + 10), 120, y, 17);
                }
                GameScreen.drawLeftSoftKey("\u786e\u5b9a", 5113350);
                GameScreen.drawRightSoftKey("\u8fd4\u56de", 5113350);
                return;
            }
        }
    }

    /**
     * Counts ticks for map animation. startTime is taken on the first tick only, while it is still
     * zero.
     */
    public final void tick() {
        ++frameCount;
        if (startTime == 0L) {
            startTime = System.currentTimeMillis();
        }
    }

    /**
     * Starts a new game. Resources are unloaded and all hero, item and script data is cleared
     * before the starting kit is given, so the kit is not wiped out.
     */
    private void resetGame() {
        unloadResources();
        initGameData();
        // Hero 0 starts with item 1 in slot 0 at plus 1 and grade 0, two each of items 0 and 2,
        // and 10 gold.
        heroes[0].equipId[0] = 1;
        heroes[0].equipType[0] = 0;
        heroes[0].equipPlus[0] = 1;
        heroes[0].equipGrade[0] = 0;
        inventory.itemCounts[0] = 2;
        inventory.itemCounts[2] = 2;
        inventory.gold = 10;
        inventory.sceneMode = 0;
        script.goTo(script.newGameScript);
    }

    /**
     * Rebuilds the hero pool and clears inventory and script progress. inventory and script must
     * already be set, because both are written here.
     */
    public final void initGameData() {
        heroes = new Assets[30];
        heroActive = new boolean[30];
        heroFlags = new byte[30];
        for (int i = 0; i < 30; ++i) {
            heroes[i] = new Assets(this);
            heroes[i].id = i;
            heroes[i].active = false;
            for (int j = 0; j < 30; ++j) {
                heroes[i].targets[j] = -1;
            }
            heroes[i].counter = 0;
        }
        // Any exception while loading ends the loop. Heroes from the failing index on keep the
        // defaults set above.
        try {
            for (int i = 0; i < 8; ++i) {
                heroes[i].load(i);
                heroes[i].hp = heroes[i].maxHp();
                heroes[i].mp = heroes[i].maxMp();
                heroes[i].level = Assets.startLevels[i];
                inventory.heroLocked[i] = 0;
                inventory.heroInParty[i] = 0;
                for (int j = 0; j < 4; ++j) {
                    // -1 in each of the four slot arrays marks the slot as empty. The equipment
                    // screen and drawEquipName test for this.
                    heroes[i].equipId[j] = -1;
                    heroes[i].equipType[j] = -1;
                    heroes[i].equipPlus[j] = -1;
                    heroes[i].equipGrade[j] = -1;
                }
            }
        } catch (Exception e) {
        }
        // Tile ids are replaced by a fresh 64-entry array.
        MapView.tileIds = null;
        MapView.tileIds = new short[64];
        for (int i = 0; i < 4; ++i) {
            inventory.reserveUnits[i] = 0;
        }
        for (int i = 0; i < inventory.pointCount; ++i) {
            inventory.itemCounts[i] = 0;
        }
        inventory.itemData.delete(0, inventory.itemData.length());
        for (int i = 0; i < 100; ++i) {
            script.variables[i] = 0;
        }
        // setActiveHero(0) copies the position of the hero at the old heroIndex, and every slot
        // has just been recreated.
        setActiveHero(0);
        script.fadeDone = false;
        script.locked = false;
        script.scriptIndex = 0;
        script.scriptPos = 0;
        script.awaitingPurchase = false;
        script.declineTarget = 0;
        // Hero 0 is unlocked and in the party after the loop cleared every hero's flags, so a new
        // game starts with hero 0 alone.
        inventory.heroLocked[0] = 1;
        inventory.heroInParty[0] = 1;
        inventory.resetEventFlags();
    }

    /**
     * Empties the icon, sprite, map, animation and unit banks so a new map or a new game loads its
     * own images.
     */
    public final void unloadResources() {
        game.iconBank.clear();
        game.spriteBank.clear();
        MapView.mapBank.clear();
        animCache.clear();
        unitImages.clear();
    }

    /**
     * Replaces the map with scene `scene`. The view is placed with x - 7 and y - 10, and resources
     * are unloaded first.
     */
    final void loadMap(int scene, int x, int y) {
        unloadResources();
        if (map != null) {
            map.release();
        }
        // Any exception is ignored. map then keeps whatever it was last assigned.
        try {
            DataInputStream in = sceneFiles.open(scene);
            map = new MapView(this, in, scene);
            map.setPosition(x - 7, y - 10);
            sceneFiles.close();
        }
        catch (Exception ex) {}
    }

    /**
     * Hands control to hero `id`. Position, facing and animation frame are read from the old hero
     * before it is deactivated, then copied onto the new one, so the switch does not move the
     * sprite on screen.
     */
    public final void setActiveHero(int id) {
        int px = heroes[heroIndex].getX();
        int py = heroes[heroIndex].getY();
        int dir = heroes[heroIndex].direction;
        int frame = heroes[heroIndex].getFrame();
        heroes[heroIndex].active = false;
        heroIndex = id;
        heroes[heroIndex].active = true;
        heroes[heroIndex].setX(px);
        heroes[heroIndex].setY(py);
        heroes[heroIndex].setFrame(frame);
        heroes[heroIndex].direction = dir;
    }

    /**
     * Moves hero `id` one step of `step` pixels in direction dir, where 0 is up, 1 right, 2 down
     * and 3 left on the map keys.
     */
    private void moveHero(int id, int dir, int step) {
        heroes[id].move(dir, step);
    }

    /**
     * Keeps the point (x, y) inside a screen box of x 104 to 135 and y 136 to 183 by scrolling, at
     * most `margin` pixels per axis per call. Map modes 2 and 3 do not scroll here.
     */
    private int scrollMap(int x, int y, int margin) {
        if (MapView.mode != 3 && MapView.mode != 2) {
            int oldX = MapView.viewX;
            int oldY = MapView.viewY;
            // The point is moved from map space to screen space using the view offset and the
            // camera's cell.
            int px = x + MapView.viewX - MapView.cameraCol * Layout.cellWidth;
            int py = y + MapView.viewY - MapView.cameraRow * Layout.cellHeight;
            // The scroll is the overshoot, capped at margin. At screen x 150 with margin 4,
            // min(150 - 136, 4) = 4 pixels to the right.
            if (px < 104) {
                map.scrollLeft(Math.min(104 - px, margin));
            }
            if (px >= 136) {
                map.scrollRight(Math.min(px - 136, margin));
            }
            if (py < 136) {
                map.scrollUp(Math.min(136 - py, margin));
            }
            if (py >= 184) {
                map.scrollDown(Math.min(py - 184, margin));
            }
            // Returns 1 when the view did not move this call, and 0 when it scrolled or the mode
            // skips scrolling.
            if (oldX != MapView.viewX || oldY != MapView.viewY) {
                return 0;
            }
            return 1;
        }
        return 0;
    }

    /**
     * Reads the dialog tables in stream order: portrait count and portraits, scene count, hint
     * scene, entry count, one short first-entry index per scene, one size byte per scene, then a
     * speaker byte and an extra byte per entry.
     */
    public final void readSceneData(DataInputStream in) throws IOException {
        portraitCount = in.readByte();
        speakerPortraits = new byte[portraitCount];
        in.read(speakerPortraits);
        sceneCount = in.readShort();
        hintScene = in.readShort();
        entryCount = in.readShort();
        entrySpeakers = new byte[entryCount];
        entryExtras = new byte[entryCount];
        sceneIndices = new short[sceneCount];
        sceneSizes = new byte[sceneCount];
        for (int i = 0; i < sceneCount; ++i) {
            sceneIndices[i] = in.readShort();
        }
        in.read(sceneSizes);
        for (int i = 0; i < entryCount; ++i) {
            entrySpeakers[i] = in.readByte();
            entryExtras[i] = in.readByte();
        }
    }

    /**
     * Draws at most three wrapped lines starting at line firstLine. With animate set, the visible
     * length grows by one character per frame across lines, and textDone is set once the last line
     * shown is complete.
     */
    private void drawColoredText(Graphics g, String str, int x, int y, int color, boolean animate, int maxLines) {
        ++textFrame;
        textDone = false;
        int charOffset = 0;
        g.setColor(color);
        int charsBefore = 0;
        // A highlight carried over from the previous page, state 2, keeps its colour. Otherwise
        // each draw starts in the normal colour.
        if (colorState != 2) {
            colorState = 0;
            textColor = 5113350;
        }
        int line = 0;
        int row = 0;
        while (row < 3 && line < textWidths[0]) {
            if (line >= firstLine) {
                int len;
                if (animate) {
                    // charsBefore totals the lines already shown on this page, so typing runs on
                    // from line to line. With lines of 10 and 8 characters at frame 13, the first
                    // shows 10 and the second 13 - 10 = 3.
                    if (textFrame - charsBefore < textWidths[line + 1]) {
                        len = textFrame - charsBefore;
                    } else {
                        len = textWidths[line + 1];
                        if (row == 2 || line == textWidths[0] - 1) {
                            textDone = true;
                        }
                    }
                } else {
                    len = textWidths[line + 1];
                    if (row == 2 || line == textWidths[0] - 1) {
                        textDone = true;
                    }
                }
                if (len < 0) {
                    len = 0;
                }
                String chunk;
                // The substring is taken only when it stays inside the string. Otherwise the line
                // is drawn empty.
                if (charOffset <= str.length() && charOffset + len <= str.length()) {
                    chunk = str.substring(charOffset, charOffset + len);
                } else {
                    chunk = "";
                }
                int curY = 256 + row * 18;
                if (chunk.length() != 0) {
                    int cx = 10;
                    // Control letters take up a place in the line's length but draw nothing and do
                    // not move cx.
                    for (int i = 0; i < chunk.length(); ++i) {
                        char ch = chunk.charAt(i);
                        int idx = ch - 65;
                        // letters A..D toggle a highlight colour on and off
                        if (idx >= 0 && idx < colorPalette.length) {
                            colorState = colorState == 0 ? 1 : 0;
                            if (colorState != 0) {
                                textColor = colorPalette[idx];
                            } else {
                                textColor = 5113350;
                            }
                        } else {
                            g.setColor(textColor);
                            g.drawChar(ch, cx, curY, 20);
                            cx += Display.font.charWidth(ch);
                        }
                    }
                }
                charsBefore += textWidths[line + 1];
                row++;
            }
            line++;
            // The offset moves by each line's length, entry line + 1, to reach the start of the
            // next line.
            charOffset += textWidths[line];
        }
    }

    /**
     * Panels are drawn by the battle view so every box shares its frame style.
     */
    public final void drawPanel(Graphics g, int x, int y, int w, int h) {
        inventory.drawPanel(g, x, y, w, h);
    }

    /**
     * Opens scene `scene` at its first entry as "speaker name, colon, text", wrapped to 220
     * pixels, and shows it in state 1. The second parameter is not read.
     */
    public final void startDialog(int scene, int unused) {
        currentScene = scene;
        textPos = 0;
        speakerId = entrySpeakers[sceneIndices[scene]];
        currentText = new StringBuffer().append(nameTable.get(speakerId)).append("\uff1a").append(textTable.get(sceneIndices[currentScene] | textPos)).toString();
        textWidths = TextPages.wrap(currentText, 220, 7);
        firstLine = 0;
        textDone = false;
        setState(1);
    }

    /**
     * Shows only the first text entry of `scene` as a timed message.
     */
    public final void showSceneMessage(int scene, int mode) {
        showMessage(textTable.get(sceneIndices[scene]), mode);
    }

    /**
     * Shows `text` as a timed message. Mode 3 keeps the current state and marks the battle screen
     * busy. Every other mode switches to state 2.
     */
    public final void showMessage(String text, int mode) {
        currentText = text;
        textFrame = 0;
        textMode = mode;
        messageDuration = currentText.length();
        // Text longer than one line stays for 24 frames. Shorter text stays for its length plus 6,
        // so 5 characters stay 11 frames.
        if (messageDuration > GameWorld.charsPerLine) {
            messageDuration = 24;
        } else {
            messageDuration = currentText.length() + 6;
        }
        if (mode == 3) {
            inventory.busy = true;
        } else {
            setState(2);
        }
    }

    /**
     * Draws a box centred on the screen. It fits a single line of text and grows to full width
     * with one row per line for longer text.
     */
    public final void drawMessageBox(Graphics g) {
        ++textFrame;
        int len = currentText.length();
        int rem = len % GameWorld.charsPerLine;
        int fullLines = (len - rem) / GameWorld.charsPerLine;
        // Text exactly one line long is handled as a single short line, not as one full line with
        // an empty remainder.
        if (len == GameWorld.charsPerLine) {
            rem = len;
            fullLines = 0;
        }
        int boxW;
        int boxH;
        // 30 characters at 12 per line give 2 full lines plus 6, a 240 by 90 box at y (320 - 90)
        // >> 1 = 115.
        if (fullLines == 0) {
            boxW = GameWorld.charWidth * rem + 20 + 4;
            boxH = 54;
        } else {
            boxW = 240;
            boxH = (fullLines + 3) * 18;
        }
        int boxX = 240 - boxW >> 1;
        int boxY = 320 - boxH >> 1;
        drawPanel(g, boxX, boxY, boxW, boxH);
        g.setColor(5113350);
        // Multi-line text, or any text outside state 2, is drawn at once. A single line in state 2
        // types out one character per frame, centred by its full width.
        if (fullLines > 0 || state != 2) {
            for (int i = 0; i < fullLines; ++i) {
                g.drawSubstring(currentText, i * GameWorld.charsPerLine, GameWorld.charsPerLine, 120, boxY + (i + 1) * 18, 17);
            }
            if (rem > 0) {
                g.drawSubstring(currentText, fullLines * GameWorld.charsPerLine, rem, 120, boxY + (fullLines + 1) * 18, 17);
            }
        } else if (rem != 0) {
            int limit = rem;
            if (fullLines == 0 && (limit = textFrame) >= rem) {
                limit = rem;
            }
            g.drawSubstring(currentText, fullLines * GameWorld.charsPerLine, limit, 240 - Display.font.stringWidth(currentText) >> 1, boxY + (fullLines + 1) * 18, 20);
        }
    }

    /**
     * Shows a yes/no prompt. On "no", script.abort() runs and scene `next` is started as a dialog.
     */
    public final void showSelection(int scene, int next) {
        setState(27);
        currentText = null;
        currentText = textTable.get(sceneIndices[scene]);
        declineScene = next;
    }

    /**
     * Fills the option texts from the first entries of the given scenes and opens the choice
     * prompt. A negative scene3 leaves two options. Entering state 29 also puts the cursor back on
     * the first option.
     */
    public final void showOptions(int scene1, int scene2, int scene3) {
        setState(27);
        option1.delete(0, option1.length());
        option2.delete(0, option2.length());
        option3.delete(0, option3.length());
        option1.append(textTable.get(sceneIndices[scene1]));
        option2.append(textTable.get(sceneIndices[scene2]));
        if (scene3 >= 0) {
            option3.append(textTable.get(sceneIndices[scene3]));
            optionCount = 3;
        } else {
            optionCount = 2;
        }
        setState(29);
    }

    /**
     * Yes/no prompt drawn over the map. Confirm resumes the script; the back key aborts it and
     * opens declineScene as a dialog.
     */
    private void drawConfirmBox(Graphics g) {
        if (frameTicks > 2) {
            switch (Display.key) {
                case -5:
                case -6:
                case 53: {
                    script.resume();
                    return;
                }
                case -7: {
                    script.abort();
                    startDialog(declineScene, 0);
                    return;
                }
            }
        }
        int len = currentText.length();
        int rem = len % GameWorld.charsPerLine;
        int lines = (len - rem) / GameWorld.charsPerLine;
        if (len == GameWorld.charsPerLine) {
            rem = len;
            lines = 0;
        }
        // The box is anchored at the bottom of the screen. Two full lines plus a remainder give (2
        // + 2) * 18 + 18 = 90 pixels, starting at y 230.
        int boxH = lines == 0 ? 54 : (lines + 2) * 18 + (rem != 0 ? 18 : 0);
        int boxY = 320 - boxH;
        drawPanel(g, 0, boxY, 240, boxH);
        g.setColor(5113350);
        int textY = boxY + 9;
        for (int i = 0; i < lines; ++i) {
            g.drawSubstring(currentText, i * GameWorld.charsPerLine, GameWorld.charsPerLine, 10, textY + i * 18, 20);
        }
        if (rem > 0) {
            g.drawSubstring(currentText, lines * GameWorld.charsPerLine, rem, 10, textY + lines * 18, 20);
        }
        GameScreen.drawLeftSoftKey("\u662f", 5113350);
        GameScreen.drawRightSoftKey("\u5426", 5113350);
    }

    /**
     * Choice prompt. The cursor wraps over optionCount entries, and the back key aborts the script
     * without choosing.
     */
    private void drawOptions(Graphics g) {
        if (frameTicks > 2) {
            switch (Display.key) {
                case -1:
                case 50: {
                    cursor = Display.prevIndex(cursor, optionCount, true);
                    break;
                }
                case -2:
                case 56: {
                    cursor = Display.nextIndex(cursor, optionCount, true);
                    break;
                }
                case -5:
                case -6:
                case 53: {
                    // The chosen option is added to script.choice as an offset.
                    script.choice = script.choice + cursor;
                    script.resume();
                    return;
                }
                case -7: {
                    script.abort();
                    return;
                }
            }
        }
        int lineH = 18;
        // The box has one 18-pixel row per option plus two, so two options make a 72-pixel box at
        // y 248.
        int boxH = (optionCount + 2) * lineH;
        int boxY = 320 - boxH;
        drawPanel(g, 0, boxY, 240, boxH);
        g.setColor(5113350);
        int textY = boxY + 9;
        for (int i = 0; i < optionCount; ++i) {
            int y = textY + i * lineH;
            if (i == cursor) {
                g.setColor(255);
            } else {
                g.setColor(5113350);
            }
            switch (i) {
                case 0: {
                    g.drawString(option1.toString(), 120, y, 17);
                    break;
                }
                case 1: {
                    g.drawString(option2.toString(), 120, y, 17);
                    break;
                }
                case 2: {
                    g.drawString(option3.toString(), 120, y, 17);
                }
            }
        }
        GameScreen.drawRightSoftKey("\u8fd4\u56de", 5113350);
    }

    /**
     * Tiles image 53 over the screen at 40-pixel steps, 6 across and 8 down.
     */
    public final void drawBackgroundTiles(Graphics g) {
        for (int y = 0; y < 320; y += 40) {
            for (int x = 0; x < 240; x += 40) {
                g.drawImage(imageBank.getImage(53), x, y, 20);
            }
        }
    }

    /**
     * Map drawing shared by most field states. Nothing is drawn before a map has been loaded.
     */
    private void drawMapLayer(Graphics g) {
        if (map == null) return;
        map.draw(g);
        // After transition mode 0 the top and bottom 80 pixels stay black, leaving a 160-pixel
        // band of map.
        if (blackBars) {
            g.setColor(0);
            g.fillRect(0, 0, 240, 80);
            g.fillRect(0, 240, 240, 80);
        }
        if (frameCount % 2 == 0) {
            map.animate();
        }
        inventory.drawParticles(g);
        // The soft-key labels are shown only while the player walks the map.
        if (state == 0) {
            GameScreen.drawOutlinedText(g, "\u83dc\u5355", 2, 317, 16170857, 9062144, 36);
            GameScreen.drawOutlinedText(g, "\u5c5e\u6027", 237, 317, 16170857, 9062144, 40);
        }
    }

    /**
     * Draws the equipment shop list, with prices at plus 5 and buyGrade to match what buying
     * charges. The listTop argument is not read; rows start at y 56.
     */
    private void drawItemList(Graphics g, int cursor, int listTop) {
        int len = inventory.itemList.length();
        int scroll = 0;
        // Eleven rows fit. The list scrolls just enough to keep the cursor on the last row, so
        // cursor 14 gives scroll 4 and the highlight on row 10 at y 236.
        if (cursor >= 11) {
            scroll = cursor - 11 + 1;
        }
        int visible = len - scroll > 11 ? 11 : len - scroll;
        g.setColor(15049564);
        g.fillRect(0, 56 + (cursor - scroll) * 18, 240, 18);
        g.setColor(8937785);
        g.drawRect(0, 56 + (cursor - scroll) * 18, 240, 18);
        for (int i = 0; i < visible; ++i) {
            char ch = inventory.itemList.charAt(i + scroll);
            g.setColor(5113350);
            drawEquipName(ch, 5, buyGrade, 20, 56 + i * 18, 20);
            g.drawImage(imageBank.getImage(71), 230, 56 + i * 18 + 18, 40);
            g.drawString(calcItemPrice(ch, 5, buyGrade) + "", 212, 56 + i * 18, 24);
        }
        // The arrows show when the cursor is not on the first or last item.
        if (cursor > 0) {
            Display.drawFrame(imageBank.getImage(0), 120, 56, 33, 3);
        }
        if (cursor < len - 1) {
            Display.graphics.drawImage(imageBank.getImage(0), 120, 56 + visible * 18, 17);
        }
        char ch = inventory.itemList.charAt(cursor);
        inventory.drawItemStats(g, 56 + (cursor - scroll) * 18 + 18, ch, 5, buyGrade);
    }

    /**
     * Price is bonus squared over two, plus 10 per plus level and 100 per grade, with a floor of
     * 8. Bonus 6, plus 5 and grade 2 give 18 + 50 + 200 = 268.
     */
    public static int calcItemPrice(int item, int plus, int grade) {
        int price = BattleView.itemBonus[item] * BattleView.itemBonus[item] / 2 + plus * 10 + grade * 100;
        if (price < 8) {
            price = 8;
        }
        return price;
    }

    /**
     * Price is base squared over two with a floor of 8. A base of 3 gives 4, which is raised to 8.
     */
    public static int calcBasePrice(int item) {
        int price = BattleView.itemPrice[item] * BattleView.itemPrice[item] / 2;
        if (price < 8) {
            price = 8;
        }
        return price;
    }

    /**
     * Item screen with three tabs. Left and right change tab and reset the cursor, so the cursor
     * never points past the new, possibly shorter list.
     */
    private void drawItemScreen(Graphics g) {
        int len = inventory.itemList.length();
        if (frameTicks > 2) {
            switch (Display.key) {
                case -1:
                case 50: {
                    Display.playSound(GameScreen.moveSound);
                    if (len > 0) {
                        cursor = Display.prevIndex(cursor, len, false);
                    }
                    break;
                }
                case -2:
                case 56: {
                    Display.playSound(GameScreen.moveSound);
                    if (len > 0) {
                        cursor = Display.nextIndex(cursor, len, false);
                    }
                    break;
                }
                case -3:
                case 52: {
                    Display.playSound(GameScreen.moveSound);
                    itemTab = Display.prevIndex(itemTab, 3, false);
                    cursor = 0;
                    selectItemTab(itemTab);
                    break;
                }
                case -4:
                case 54: {
                    Display.playSound(GameScreen.moveSound);
                    itemTab = Display.nextIndex(itemTab, 3, false);
                    cursor = 0;
                    selectItemTab(itemTab);
                    break;
                }
                case -7: {
                    setState(8);
                }
            }
        }
        g.drawImage(game.iconBank.getImage(4), 0, 0, 20);
        g.drawImage(imageBank.getImage(50), 36, 9, 20);
        g.drawImage(imageBank.getImage(51), 24, 34, 20);
        g.drawImage(imageBank.getImage(71), 235, 20, 24);
        g.drawString(inventory.gold + "", 217, 28, 40);
        for (int i = 0; i < 3; ++i) {
            // The selected tab blinks: for 3 of every 7 frames it shows its highlighted image, 41
            // + i, instead of 44 + i.
            if (itemTab == i && frameTicks % 7 < 3) {
                g.drawImage(imageBank.getImage(i + 41), 48 + i * 30, 47, 33);
                continue;
            }
            g.drawImage(imageBank.getImage(i + 44), 48 + i * 30, 47, 33);
        }
        // Tabs 1 and 2 are drawn alike and differ only in the mask selectItemTab filtered with.
        switch (itemTab) {
            case 0: {
                inventory.drawInventory(g, cursor);
                break;
            }
            case 1: {
                inventory.drawItemMenu(70, g, cursor);
                break;
            }
            case 2: {
                inventory.drawItemMenu(70, g, cursor);
            }
        }
        GameScreen.drawRightSoftKey("\u8fd4\u56de", 0);
    }

    /**
     * Loads verse `textId` and starts state 31 typing it. `mirror` of 1 lays the columns out
     * mirrored.
     */
    public final void showVerticalText(int textId, int mirror) {
        charBuffer.delete(0, charBuffer.length());
        charBuffer.append(verseTable.get(textId));
        textDisplayDone = false;
        mirrorColumns = mirror;
        setState(31);
    }

    /**
     * Stores the reward and shows it in state 30. It is added to the inventory only when the
     * player dismisses the screen.
     */
    public final void showReward(int type, int item, int plus, int grade) {
        rewardType = type;
        rewardId = item;
        rewardPlus = plus;
        rewardGrade = grade;
        setState(30);
    }

    public final void drawReward(Graphics g, int type, int item, int plus, int grade) {
        if (frameTicks > 2 && Display.key != Display.NO_KEY) {
            // Type 0 is equipment and gains a new entry with its plus and grade. Other types add
            // one to a count capped at 99.
            if (type == 0) {
                inventory.appendItem(item, plus, grade);
            } else {
                inventory.itemCounts[item]++;
                if (inventory.itemCounts[item] > 99) {
                    inventory.itemCounts[item] = 99;
                }
            }
            script.resume();
            return;
        }
        drawPanel(g, 0, 137, 240, 46);
        g.setColor(5113350);
        g.drawString("\u5f97\u5230", 120, 142, 17);
        if (type == 0) {
            drawEquipName(item, plus, grade, 120, 160, 17);
        } else {
            Display.graphics.drawString(new StringBuffer().append(inventory.itemNameTable.get(item)).append("X").append(1).toString(), 120, 160, 17);
        }
    }

    /**
     * Rebuilds the item list for a tab: counted items for tab 0, and masks 255 and 256 with no
     * hero for tabs 1 and 2.
     */
    private void selectItemTab(int tab) {
        switch (tab) {
            case 0: {
                inventory.loadItemFlags(inventory.itemCounts);
                break;
            }
            case 1: {
                inventory.filterByMask(-1, 255);
                break;
            }
            case 2: {
                inventory.filterByMask(-1, 256);
            }
        }
    }

    private void drawHeroSlot(int id, int slot, int x, int y, int anchor) {
        int plus = heroes[id].equipPlus[slot];
        int grade = heroes[id].equipGrade[slot];
        drawEquipName(heroes[id].equipId[slot], plus, grade, 130, y, 20);
    }

    /**
     * Draws an item name coloured by grade 0 to 4, with a "+n " prefix when plus is positive.
     * Other grades keep the colour already set. A negative item draws the empty-slot text in the
     * normal colour.
     */
    public final void drawEquipName(int item, int plus, int grade, int valueX, int y, int align) {
        if (item >= 0) {
            switch (grade) {
                case 0: {
                    Display.graphics.setColor(0);
                    break;
                }
                case 1: {
                    Display.graphics.setColor(4426009);
                    break;
                }
                case 2: {
                    Display.graphics.setColor(1580214);
                    break;
                }
                case 3: {
                    Display.graphics.setColor(0xFF00FF);
                    break;
                }
                case 4: {
                    Display.graphics.setColor(16407309);
                }
            }
            if (plus > 0) {
                Display.graphics.drawString(new StringBuffer().append("+").append(plus).append(" ").append(inventory.nameOf(item)).toString(), valueX, y, align);
                return;
            }
            Display.graphics.drawString(inventory.nameOf(item), valueX, y, align);
            return;
        }
        Display.graphics.setColor(5113350);
        Display.graphics.drawString("\u65e0", valueX, y, align);
    }

    /**
     * System menu with three entries from game.infoText 7 to 9. Saving needs a stored flag to be
     * positive, otherwise overlay 9 is entered; volume opens state 14, and rest asks through
     * dialogMode 12.
     */
    private void drawSystemMenu(Graphics g) {
        if (frameTicks > 2) {
            switch (Display.key) {
                case -7:
                    setState(8);
                    break;
                case -6:
                case -5:
                case 53:
                    switch (cursor) {
                        case 0: {
                            if (Display.readInt(118660, 9) > 0) {
                                setState(18);
                                break;
                            }
                            game.overlay.enter(9, false, false);
                            break;
                        }
                        case 1:
                            setState(14);
                            break;
                        case 2:
                            dialogMode = 12;
                            setState(15);
                            break;
                    }
                    break;
                case -2:
                case 56:
                    cursor = Display.nextIndex(cursor, 3, true);
                    break;
                case -1:
                case 50:
                    cursor = Display.prevIndex(cursor, 3, true);
                    break;
            }
        }
        g.drawImage(game.iconBank.getImage(4), 0, 0, 20);
        for (int i = 0; i < 3; i++) {
            int y = 119 + i * 18;
            if (i == cursor) {
                g.setColor(255);
            } else {
                g.setColor(0);
            }
            g.drawString(game.infoText.get(i + 7), 120, y, 17);
        }
        GameScreen.drawLeftSoftKey("\u786e\u5b9a", 5113350);
        GameScreen.drawRightSoftKey("\u8fd4\u56de", 5113350);
    }

    /**
     * Save and load list over three slots. With saving set, confirm writes a slot, or asks first
     * when it is occupied; without it, confirm loads the slot.
     */
    public final void drawSaveSlots(Graphics g, boolean saving) {
        if (frameTicks > 2) {
            switch (Display.key) {
                case -7:
                    // Leaving the save screen goes to the map when confirmPending is set, and to
                    // the system menu otherwise.
                    if (saving) {
                        if (confirmPending) {
                            setState(0);
                            confirmPending = false;
                            break;
                        }
                        setState(12);
                        break;
                    }
                    GameScreen.setPendingState(GameScreen.STATE_MENU);
                    break;
                case -6:
                case -5:
                case 53:
                    if (saving) {
                        // an occupied slot asks before it is overwritten
                        if (Display.readInt(1, cursor) == 1) {
                            dialogMode = 13;
                            setState(15);
                            break;
                        }
                        if (cursor == 0) {
                            inventory.saveGame(cursor);
                            showMessage("\u5b58\u50a8\u5b8c\u6210\uff01", 2);
                            break;
                        }
                        inventory.saveGame(cursor);
                        showMessage("\u5b58\u50a8\u5b8c\u6210\uff01", 2);
                        break;
                    }
                    // Loading passes the slot under the cursor to inventory.loadGame.
                    inventory.loadGame(cursor);
                    break;
                case -2:
                case 56:
                    cursor = Display.nextIndex(cursor, 3, true);
                    break;
                case -1:
                case 50:
                    cursor = Display.prevIndex(cursor, 3, true);
                    break;
            }
        }
        g.drawImage(game.iconBank.getImage(4), 0, 0, 20);
        g.setColor(5113350);
        g.drawString("\u9009\u62e9\u5b58\u6863", 120, 4, 17);
        for (int i = 0; i < 3; i++) {
            int y = 67 + i * 50;
            if (i == cursor) {
                g.setColor(15049564);
                g.fillRect(0, y, 240, 50);
                g.setColor(8937785);
                g.drawRect(0, y, 240, 50);
                g.setColor(255);
            } else {
                g.setColor(0);
            }
            // An empty slot shows its number. A used slot shows each of the eight heroes whose
            // stored entry for that slot is positive, read at j + slot * 8.
            if (Display.readInt(1, i) == 0) {
                g.drawString(new StringBuffer().append("\u5b58\u6863 ").append(i + 1).toString(), 120, y + 25 - 9, 17);
            } else {
                int x = 0;
                for (int j = 0; j < 8; j++) {
                    if (Display.readInt(25537, j + (i << 3)) > 0) {
                        g.drawImage(imageBank.getImage(j + 23), x, y + 50, 36);
                        int levelX = x + imageBank.image.getWidth();
                        int level = Display.readInt(3169, j + (i << 3));
                        g.setColor(5113350);
                        g.drawString(new StringBuffer().append(level).append("\u7ea7").toString(), levelX + 2, y + 50 - 18 - 2, 20);
                        // Each hero shown moves the next one right by its image width plus 3 *
                        // charWidth - 12 pixels.
                        x = levelX + (3 * GameWorld.charWidth - 12);
                    }
                }
            }
        }
        GameScreen.drawLeftSoftKey("\u786e\u5b9a", 5113350);
        GameScreen.drawRightSoftKey("\u8fd4\u56de", 5113350);
    }

    /**
     * Bottom menu of three icons over the map. The icons are drawn before the keys are read, so a
     * cursor move shows on the next frame.
     */
    private void drawPartyMenu(Graphics g) {
        int choice = -1;
        g.drawImage(imageBank.getImage(99), 0, 320, 36);
        if (heroIndex >= 0) {
            g.drawImage(imageBank.getImage(37 + heroIndex), 0, 240, 36);
        }
        for (int i = 0; i < 3; i++) {
            int x = i * 76 + 30 + 2;
            g.drawImage(imageBank.getImage(i + 30), x, 280, 3);
            if (i == cursor) {
                g.drawImage(imageBank.getImage(33), x, 280, 3);
                g.drawImage(imageBank.getImage(i + 34), x, 280, 3);
            } else {
                g.setColor(0);
            }
        }
        if (frameTicks > 2) {
            switch (Display.key) {
                case -7:
                    setState(0);
                    break;
                case -6:
                case -5:
                case 53:
                    Display.playSound(GameScreen.confirmSound);
                    choice = cursor;
                    break;
                case -4:
                case 54:
                    Display.playSound(GameScreen.moveSound);
                    cursor = Display.nextIndex(cursor, 3, true);
                    break;
                case -3:
                case 52:
                    Display.playSound(GameScreen.moveSound);
                    cursor = Display.prevIndex(cursor, 3, true);
                    break;
            }
            // Choices 0 and 1 open states 9 and 10, the equipment and item screens. Choice 2 skips
            // ahead to state 12, the system menu.
            switch (choice) {
                case 0:
                case 1:
                case 2:
                case 3:
                    if (choice == 2) {
                        setState(choice + 9 + 1);
                        return;
                    }
                    setState(choice + 9);
                    break;
            }
        }
    }

    /**
     * Black bars shrink back from the edges, the screen flashes or three wedges shrink, one step
     * per frame until shakeTicks counts below zero.
     * Then control returns to the map and the script resumes.
     */
    private void drawTransition(Graphics g) {
        drawMapLayer(g);
        switch (shakeMode) {
            case 0: {
                g.setColor(0);
                // Bars start at 160 pixels each, covering the 320-pixel screen, and shrink by 10
                // per frame. They are drawn for ticks 16 down to 0, so 17 frames.
                int size = 10 * shakeTicks;
                g.fillRect(0, 0, 240, size);
                g.fillRect(0, 320 - size, 240, size);
                shakeTicks--;
                if (shakeTicks < 0) {
                    setState(0);
                    script.resume();
                    return;
                }
                break;
            }
            case 1: {
                g.setColor(0);
                // Half the speed of mode 0, so the bars start at 80 pixels each.
                int size = 5 * shakeTicks;
                g.fillRect(0, 0, 240, size);
                g.fillRect(0, 320 - size, 240, size);
                shakeTicks--;
                if (shakeTicks < 0) {
                    setState(0);
                    script.resume();
                    return;
                }
                break;
            }
            case 2: {
                g.setColor(0);
                // Side bars 7 pixels per tick, starting at 112 pixels each.
                int size = 7 * shakeTicks;
                g.fillRect(0, 0, size, 320);
                g.fillRect(240 - size, 0, size, 320);
                shakeTicks--;
                if (shakeTicks < 0) {
                    setState(0);
                    script.resume();
                    return;
                }
                break;
            }
            case 3:
                g.setColor(0);
                // Alternates black and white full screens over the 6 frames from 5 down to 0.
                if (shakeTicks % 2 == 0) {
                    Display.fillScreen(0);
                } else {
                    Display.fillScreen(0xFFFFFF);
                }
                shakeTicks--;
                if (shakeTicks < 0) {
                    setState(0);
                    script.resume();
                    return;
                }
                break;
            case 4:
                g.setColor(0);
                for (int i = 0; i < 3; i++) {
                    // Each of the three arcs spans shakeTicks * 10 degrees, and its start turns 20
                    // degrees per frame. At 12 ticks the three 120-degree arcs cover the whole
                    // screen.
                    g.fillArc(-60, -80, 360, 480, 90 + i * 120 + (12 - shakeTicks) * 20, shakeTicks * 10);
                }
                shakeTicks--;
                // This mode ends when shakeTicks reaches zero, not below it.
                if (shakeTicks == 0) {
                    setState(0);
                    script.resume();
                }
                break;
        }
    }

    /**
     * Sets the effect kind and its length in frames. Only mode 0 turns on the black top and bottom
     * bars in drawMapLayer; modes 2 to 4 leave blackBars as it was.
     */
    public final void startTransition(int mode) {
        shakeMode = mode;
        GameScreen.pendingInput = 0;
        switch (mode) {
            case 0:
                shakeTicks = 16;
                blackBars = true;
                return;
            case 1:
                shakeTicks = 16;
                blackBars = false;
                return;
            case 2:
                shakeTicks = 16;
                return;
            case 3:
                shakeTicks = 5;
                return;
            case 4:
                shakeTicks = 12;
                break;
        }
    }
}
