import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

// 战斗系统主类 — 处理战斗回合制、技能、物品和商店
public final class BattleView {

    GameWorld game;
    private int mapCount;
    public byte[] mapEventCounts;
    public short[] mapEventOffsets;
    public byte[] eventData;
    public byte[] eventFlags;
    public int gold;
    private short eventDataLength;
    public TextPages equipNames;
    public TextPages itemNameTable;
    private int recordCount;
    public int pointCount;

    public static short[] attackBase;
    public static short[] defenseBase;
    public static short[] speedBase;
    public static short[] critBase;
    private static short[] itemBase;
    public static byte[] critRate;
    public static byte[] magicBase;
    private static byte[] itemLevel;
    public static byte[] itemBonus;
    private static byte[] itemType;
    private static short[] healHp;
    private static short[] healMp;
    private static short[] healStatus;
    private static byte[] targetsAll;
    public static byte[] itemPrice;
    private static byte[] itemKind;

    private boolean turnPending;
    private byte[] slotUnit;
    private int[] slotHealth;
    private byte[] slotLevel;
    private byte[] slotState;
    private boolean[] slotActed;
    public byte[] heroLocked;
    public byte[] heroInParty;
    public byte[] reserveUnits;
    public byte[] slotRoster;
    public int[] slotHp;
    public int[] slotMp;
    private byte[] slotAction;
    public byte[] slotIsHero;
    private boolean[] slotDone;
    public int focusedHero;
    private int[] slotExp;
    private byte[] oldLevel;
    private byte[] newLevel;
    private int goldGain;
    private int dropItem;
    private int dropQuality;
    private int dropRarity;
    private int bonusItem;
    private int levelCapKind;
    public boolean continueOnLoss;
    private StringBuffer candidateBuffer;
    private StringBuffer logBuffer;
    public StringBuffer actionQueue;
    boolean busy;
    private int heroTarget;
    private int casterSlot;
    private int enemyFocus;
    private int focusSlot;
    private byte[] slotHitMark;
    private int menuChoice;
    private int mode;
    public int frameCount;
    private int attackFrame;
    private int hpAnimTimer;
    private int mpAnimTimer;
    private int[] slotDamageShown;
    private int[] partyDamageShown;
    private int[] slotHpBefore;
    private int[] slotHpDelta;
    private int[] slotMpBefore;
    private int[] slotMpDelta;
    private int activeSlot;
    private int enemySlot;
    private boolean multiTarget;
    private int prevMode;
    private short[] enemyX;
    private short[] enemyY;
    private short[] heroX;
    private short[] heroY;
    StringBuffer messageBuffer;
    private int resultIndex;
    private boolean resultDone;
    private int[] animXTable;
    private int[] panelWidths;
    private int[] panelHeights;
    public boolean effectActive;
    private int skillId;
    private int effectPhase;
    private int effectId;
    public int spellCursor;
    public StringBuffer itemList;
    public int[] bitMasks;
    public int itemCursor;
    public int selectedCount;
    public StringBuffer itemData;
    int pickedItem;
    private int potionCursor;
    public byte[] itemCounts;
    private int potionItem;
    private int shopCursor;
    private int[] particleXTable;
    private int[] particleYTable;
    private int[] particleTypes;
    int sceneMode;
    private int particleCount;
    private int[] particleX;
    private int[] particleY;
    private int[] particleKind;

    public BattleView(GameWorld game) {
        eventDataLength = 0;
        focusedHero = -1;
        levelCapKind = 0;
        continueOnLoss = false;
        candidateBuffer = new StringBuffer();
        logBuffer = new StringBuffer();
        busy = false;
        heroTarget = 0;
        casterSlot = 0;
        enemyFocus = 0;
        focusSlot = 0;
        menuChoice = 0;
        mode = 0;
        frameCount = 0;
        attackFrame = 0;
        hpAnimTimer = 0;
        mpAnimTimer = 0;
        activeSlot = 0;
        enemySlot = 0;
        multiTarget = false;
        enemyX = new short[] {
            45, 63, 63, 27, 27
        };
        enemyY = new short[] {
            187, 157, 217, 157, 217
        };
        heroX = new short[] {
            180, 198, 198, 162, 162
        };
        heroY = new short[] {
            187, 157, 217, 157, 217
        };
        resultIndex = 0;
        resultDone = false;
        animXTable = new int[] {
            38, 55, 75, 135, 120, 120, 120, 120, 106, 74,
            47, 0
        };
        panelWidths = new int[] {
            60, 102, 152, 240
        };
        panelHeights = new int[] {
            32, 24, 16, 8
        };
        effectActive = false;
        skillId = -1;
        effectPhase = 0;
        effectId = 0;
        spellCursor = 0;
        itemList = new StringBuffer();
        bitMasks = new int[] {
            31, 32, 64, 128
        };
        pickedItem = 0;
        potionCursor = 0;
        potionItem = 0;
        particleXTable = new int[] {
            146, 60, 93, 223, 31, 216, 69, 120, 60, 240,
            135, 173, 135, 159, 37, 68, 3, 240, 167, 150,
            42, 118, 41, 68, 213, 240, 112, 110, -1, 78,
            4, 24
        };
        particleYTable = new int[] {
            1, 30, 27, 33, 119, 79, 170, 189, 30, 320,
            38, 145, 38, 122, 225, 269, 59, 320, 127, 227,
            237, 181, 192, 269, 26, 320, 200, 294, 246, 287,
            189, 313
        };
        particleTypes = new int[] {
            1, 0, 1, 1, 1, 2, 1, 1
        };
        sceneMode = 0;
        this.game = game;
        actionQueue = new StringBuffer();
        slotUnit = new byte[5];
        slotHealth = new int[5];
        slotLevel = new byte[5];
        slotState = new byte[5];
        slotDamageShown = new int[5];
        slotHpBefore = new int[5];
        slotMpBefore = new int[5];
        slotActed = new boolean[5];
        slotRoster = new byte[5];
        slotHp = new int[5];
        slotMp = new int[5];
        slotAction = new byte[5];
        slotIsHero = new byte[5];
        partyDamageShown = new int[5];
        slotHpDelta = new int[5];
        slotMpDelta = new int[5];
        slotDone = new boolean[5];
        slotHitMark = new byte[5];
        heroLocked = new byte[8];
        heroInParty = new byte[8];
        reserveUnits = new byte[4];
        messageBuffer = new StringBuffer();
        itemList = new StringBuffer();
    }

    public final void loadMapData(DataInputStream dis) {
        try {
            mapCount = dis.readByte();
            mapEventCounts = new byte[mapCount];
            mapEventOffsets = new short[mapCount];
            for (int i = 0; i < mapCount; i++) {
                mapEventCounts[i] = dis.readByte();
                mapEventOffsets[i] = eventDataLength;
                eventDataLength += mapEventCounts[i];
            }
            resetEventFlags();
            eventData = new byte[eventDataLength << 1];
            dis.read(eventData);
            return;
        } catch (Exception e) {
            return;
        }
    }

    public final void resetEventFlags() {
        eventFlags = null;
        eventFlags = new byte[eventDataLength];
        int i = 0;
        do {
            if (i >= eventDataLength) {
                break;
            }
            eventFlags[i] = 1;
            i++;
        } while (true);
    }

    public final void loadItemData(DataInputStream dis) {
        try {
            recordCount = dis.readByte();
            attackBase = new short[recordCount];
            defenseBase = new short[recordCount];
            speedBase = new short[recordCount];
            critBase = new short[recordCount];
            itemBase = new short[recordCount];
            critRate = new byte[recordCount];
            magicBase = new byte[recordCount];
            itemType = new byte[recordCount];
            itemLevel = new byte[recordCount];
            itemBonus = new byte[recordCount];
            itemData = new StringBuffer();
            for (int i = 0; i < recordCount; i++) {
                itemType[i] = dis.readByte();
                attackBase[i] = dis.readShort();
                defenseBase[i] = dis.readShort();
                critRate[i] = dis.readByte();
                magicBase[i] = dis.readByte();
                speedBase[i] = dis.readShort();
                critBase[i] = dis.readShort();
                itemLevel[i] = dis.readByte();
                itemBonus[i] = dis.readByte();
                itemBase[i] = dis.readShort();
            }

            pointCount = dis.readByte();
            healHp = new short[pointCount];
            healMp = new short[pointCount];
            healStatus = new short[pointCount];
            itemKind = new byte[pointCount];
            itemPrice = new byte[pointCount];
            targetsAll = new byte[pointCount];
            itemCounts = new byte[pointCount];
            for (int i = 0; i < pointCount; i++) {
                itemKind[i] = dis.readByte();
                healHp[i] = dis.readShort();
                healMp[i] = dis.readShort();
                targetsAll[i] = dis.readByte();
                itemPrice[i] = dis.readByte();
                healStatus[i] = dis.readShort();
                itemCounts[i] = -1;
            }
            return;
        } catch (Exception e) {
        }
    }

    final String nameOf(int i) {
        if (i < 0) {
            return "无";
        }
        return equipNames.get(i);
    }

    // each item takes four chars: id, type, quality, rarity
    public final void appendItem(int id, int quality, int rarity) {
        itemData.append((char) id);
        itemData.append((char) itemType[id]);
        itemData.append((char) quality);
        itemData.append((char) rarity);
    }

    public final void removeItem(int idx) {
        itemData.delete(idx << 2, (idx << 2) + 4);
    }

    public final int itemField(int idx, int offset) {
        return itemData.charAt((idx << 2) + offset);
    }

    public final void startBattle(int monsterType, int monsterCount,
            int secondType, int secondCount, int levelBonus) {
        game.unloadResources();
        if (levelBonus == 0) {
            levelBonus = 1;
        }
        int idx = 0;
        do {
            if (idx >= 5) {
                break;
            }
            slotUnit[idx] = -1;
            slotState[idx] = 0;
            idx++;
        } while (true);
        idx = 0;
        do {
            if (idx >= monsterCount) {
                break;
            }
            slotUnit[idx] = (byte) monsterType;
            slotLevel[idx] = (byte) (Hero.unitLevels[monsterType] + levelBonus);
            slotHealth[idx] = Hero.maxHpOf(monsterType, slotLevel[idx]);
            idx++;
        } while (true);
        if (secondCount > 0) {
            idx = 0;
            do {
                if (idx >= secondCount) {
                    break;
                }
                if (idx + monsterCount < 5) {
                    slotUnit[idx + monsterCount] = (byte) secondType;
                    slotLevel[idx + monsterCount] = (byte) (Hero.unitLevels[secondType] + levelBonus);
                    slotHealth[idx + monsterCount] = Hero.maxHpOf(secondType, slotLevel[idx + monsterCount]);
                }
                idx++;
            } while (true);
        }
        setupSlots();
        slotExp = null;
        slotExp = new int[5];
        goldGain = 0;
        dropItem = -1;
        bonusItem = -1;
        int cnt = 0;
        idx = 0;
        do {
            if (idx >= 5) {
                break;
            }
            if (slotIsHero[idx] == 1 && slotRoster[idx] >= 0) {
                cnt++;
            }
            idx++;
        } while (true);
        byte maxLevel = 0;
        int totalExp = 0;
        idx = 0;
        do {
            byte unit;
            if (idx >= 5) {
                break;
            }
            if ((unit = slotUnit[idx]) >= 0) {
                totalExp += Hero.expOf(unit, slotLevel[idx]);
                goldGain += Hero.goldOf(unit, slotLevel[idx]);
                if (maxLevel < slotLevel[idx]) {
                    maxLevel = slotLevel[idx];
                }
                if (bonusItem < 0 && Display.randomInt(0, 99) < 50) {
                    bonusItem = Hero.bonusItems[unit];
                }
            }
            idx++;
        } while (true);
        if (Display.readInt(118660, 5) > 0) {
            totalExp <<= 1;
        }
        totalExp /= cnt;
        idx = 0;
        do {
            if (idx >= 5) {
                break;
            }
            if (slotIsHero[idx] == 1 && slotRoster[idx] >= 0) {
                slotExp[idx] = totalExp;
            }
            idx++;
        } while (true);
        if (Display.readInt(118660, 6) > 0) {
            goldGain <<= 2;
        }
        filterItems(maxLevel - maxLevel % 5, 0, 7);
        if (candidateBuffer.length() > 0) {
            dropItem = candidateBuffer.charAt(Display.randomInt(0, candidateBuffer.length() - 1));
            dropQuality = maxLevel % 5;
            int bonusRoll = Display.randomInt(0, 1000);
            if (Display.readInt(118660, 7) > 0) {
                bonusRoll <<= 2;
            }
            dropRarity = 0;
            if (bonusRoll < 5) {
                dropRarity = 4;
            } else if (bonusRoll < 20) {
                dropRarity = 3;
            } else if (bonusRoll < 50) {
                dropRarity = 2;
            } else if (bonusRoll < 100) {
                dropRarity = 1;
            }
        } else {
            dropItem = -1;
        }
        effectActive = false;
        multiTarget = false;
        game.setState(3);
        setMode(10);
        Display.play(GameScreen.battleMusic);
    }

    public final void setupSlots() {
        int slot = 0;
        int idx = 0;
        do {
            if (idx >= 5) {
                break;
            }
            slotRoster[idx] = -1;
            slotHitMark[idx] = 0;
            slotIsHero[idx] = 0;
            idx++;
        } while (true);
        idx = 0;
        do {
            if (idx >= 8) {
                break;
            }
            if (heroInParty[idx] > 0 && slot < 5) {
                slotRoster[slot] = (byte) idx;
                slotAction[slot] = 0;
                game.heroes[slotRoster[slot]].setAction((byte) 0);
                slotIsHero[slot] = 1;
                slotDone[slot] = false;
                slotHp[slot] = game.heroes[idx].hp;
                slotMp[slot] = game.heroes[idx].mp;
                slot++;
            }
            idx++;
        } while (true);
        idx = 0;
        do {
            if (idx >= 4) {
                break;
            }
            if (reserveUnits[idx] > 0 && slot < 5) {
                slotRoster[slot] = reserveUnits[idx];
                slotAction[slot] = 0;
                slotIsHero[slot] = 0;
                slotDone[slot] = false;
                slotHp[slot] = Hero.maxHpOf(reserveUnits[idx], 0);
                slotMp[slot] = -1;
                slot++;
            }
            idx++;
        } while (true);
        turnPending = true;
    }

    private boolean nextActor() {
        effectActive = false;
        int idx;
        if (turnPending) {
            idx = 0;
            do {
                if (idx >= slotDone.length) {
                    break;
                }
                if (isSlotAlive(idx) && !slotDone[idx]) {
                    heroTarget = idx;
                    focusSlot = idx;
                    return true;
                }
                idx++;
            } while (true);
            turnPending = false;
            idx = 0;
            do {
                if (idx >= slotActed.length) {
                    break;
                }
                if (slotUnit[idx] >= 0) {
                    slotActed[idx] = false;
                }
                idx++;
            } while (true);
            idx = 0;
            do {
                if (idx >= slotActed.length) {
                    break;
                }
                if (slotUnit[idx] >= 0) {
                    enemySlot = idx;
                }
                idx++;
            } while (true);
        } else {
            idx = 0;
            do {
                if (idx >= slotActed.length) {
                    break;
                }
                if (slotUnit[idx] >= 0 && !slotActed[idx]) {
                    enemySlot = idx;
                    slotState[idx] = 2;
                    frameCount = 0;
                    slotActed[idx] = true;
                    return true;
                }
                idx++;
            } while (true);
            turnPending = true;
            idx = 0;
            do {
                if (idx >= slotDone.length) {
                    break;
                }
                if (isSlotAlive(idx)) {
                    slotDone[idx] = false;
                }
                idx++;
            } while (true);
        }
        return false;
    }

    private boolean checkBattleEnd() {
        int idx;
        if (turnPending) {
            idx = 0;
            do {
                if (idx >= 5) {
                    break;
                }
                if (slotUnit[idx] >= 0 && slotHealth[idx] > 0) {
                    return false;
                }
                idx++;
            } while (true);
            endBattle(true);
            return true;
        }
        idx = 0;
        do {
            if (idx >= 5) {
                break;
            }
            if (isSlotAlive(idx)) {
                return false;
            }
            idx++;
        } while (true);
        endBattle(false);
        return true;
    }

    private void endBattle(boolean won) {
        if (won) {
            oldLevel = new byte[5];
            newLevel = new byte[5];
            logBuffer.delete(0, logBuffer.length());
            levelCapKind = 0;
            applyExperience(won);
            if (dropItem > 0) {
                appendItem(dropItem, dropQuality, dropRarity);
            }
            if (goldGain > 0) {
                gold += goldGain;
            }
            if (bonusItem > 0) {
                itemCounts[bonusItem]++;
                if (itemCounts[bonusItem] > 99) {
                    itemCounts[bonusItem] = 99;
                }
            }
            if (focusedHero >= 0) {
                game.heroes[16 + focusedHero].active = false;
            }
            setMode(8);
            Display.play(GameScreen.homeMusic);
        } else if (continueOnLoss) {
            applyExperience(won);
            game.unloadResources();
            game.script.resumeOnMap();
        } else {
            game.game.overlay.enter(14, false, false);
        }
        continueOnLoss = false;
    }

    private void applyExperience(boolean won) {
        int idx = 0;
        do {
            byte heroId;
            if (idx >= 5) {
                break;
            }
            if (slotRoster[idx] >= 0 && slotIsHero[idx] > 0) {
                heroId = slotRoster[idx];
                game.heroes[heroId].hp = slotHp[idx];
                game.heroes[heroId].mp = slotMp[idx];
                if (game.heroes[heroId].hp == 0) {
                    game.heroes[slotRoster[idx]].hp = 1;
                }
                game.heroes[heroId].mp += game.heroes[heroId].maxMp() / 5;
                if (game.heroes[heroId].mp >= game.heroes[heroId].maxMp()) {
                    game.heroes[heroId].mp = game.heroes[heroId].maxMp();
                }
                if (won && slotAction[idx] != 3) {
                    oldLevel[idx] = (byte) game.heroes[heroId].level;
                    Assets hero = game.heroes[heroId];
                    hero.exp += slotExp[idx];
                    int lvl = hero.level;
                    while (true) {
                        int needed = lvl * 24 + 5;
                        if (hero.exp < needed) {
                            break;
                        }
                        lvl++;
                        hero.exp -= needed;
                        hero.levelUp();
                    }

                    newLevel[idx] = (byte) game.heroes[heroId].level;
                    if (Display.readInt(118660, 12) == 0 && newLevel[idx] > 15) {
                        game.heroes[heroId].level = 15;
                        newLevel[idx] = 15;
                        game.heroes[heroId].exp = 0;
                        levelCapKind = 1;
                    }
                    if (Display.readInt(118660, 13) == 0 && newLevel[idx] > 30) {
                        game.heroes[heroId].level = 30;
                        newLevel[idx] = 30;
                        game.heroes[heroId].exp = 0;
                        levelCapKind = 2;
                    }
                }
            }
            idx++;
        } while (true);
    }

    private void filterItems(int bracket, int minType, int maxType) {
        candidateBuffer.delete(0, candidateBuffer.length());
        for (int i = 1; i < recordCount; i++) {
            if (itemType[i] >= minType && itemType[i] <= maxType
                    && itemBonus[i] == bracket) {
                candidateBuffer.append((char) i);
            }
        }

    }

    private boolean isSlotAlive(int slot) {
        if (slot < 0 || slot >= 5) {
            return false;
        }
        if (slotRoster[slot] < 0) {
            return false;
        }
        return slotHp[slot] > 0;
    }

    // each queue entry is three chars: kind (0 enemy, 1 hero, 2 ally), slot, sort depth
    public final void drawActions(Graphics g) {
        int count = actionQueue.length() / 3;
        int entry = 0;
        do {
            if (entry >= count) {
                break;
            }
            char type = actionQueue.charAt(entry * 3), s = actionQueue.charAt(entry * 3 + 1);
            switch (type) {
                case 0:
                    byte monId;
                    if (s >= 0 && s < 5 && (monId = slotUnit[s]) > 0) {
                        game.unitImages.getImage(39 - Hero.spriteRows[monId]);
                        if (monId >= 0) {
                            int offset;
                            switch (slotState[s]) {
                                case 0:
                                    g.drawImage(game.unitImages.image, enemyX[s], enemyY[s], 33);
                                    break;

                                case 1:
                                    offset = 0;
                                    if (slotDamageShown[s] > 0) {
                                        offset = (frameCount & 1) * 3;
                                    }
                                    g.drawImage(game.unitImages.image, enemyX[s] - offset, enemyY[s], 33);
                                    break;

                                case 2:
                                    offset = 0;
                                    if (frameCount < 4 && enemySlot == s) {
                                        offset = 4;
                                    }
                                    g.drawImage(game.unitImages.image, enemyX[s] + offset, enemyY[s], 33);
                                    break;

                                case 3:
                                    int frameW = game.unitImages.width(39 - Hero.spriteRows[monId]);
                                    int frameH = game.unitImages.height(39 - Hero.spriteRows[monId]);
                                    Display.drawRegion(game.unitImages.image, (enemyX[s] - (attackFrame << 1)) - (frameW >> 1), enemyY[s] - frameH, 0, 0, frameW, frameH >> 1);
                                    Display.drawRegion(game.unitImages.image, (enemyX[s] + (attackFrame << 2)) - (frameW >> 1), (enemyY[s] + (frameH >> 1)) - frameH, 0, frameH >> 1, frameW, frameH >> 1);
                                    break;
                            }
                        }
                        int imgH = game.unitImages.height(39 - Hero.spriteRows[monId]);
                        drawBar(g, enemyX[s] - 9, (enemyY[s] - imgH) - 4, 18, 4, Hero.maxHpOf(monId, slotLevel[s]), slotHealth[s], 15649843, 15619396);
                    }
                    break;

                case 1:
                    byte heroId;
                    if ((heroId = slotRoster[s]) >= 0) {
                        switch (slotAction[s]) {
                            case 0:
                                if (s == heroTarget && frameCount % 3 == 0) {
                                    game.heroes[heroId].sprite.isDone();
                                }
                                game.heroes[heroId].draw(Display.graphics, heroX[s] - 6, heroY[s]);
                                break;

                            case 1: {
                                byte monId2 = slotUnit[activeSlot];
                                int frameW = game.unitImages.width(39 - Hero.spriteRows[monId2]);
                                game.heroes[heroId].draw(Display.graphics, enemyX[activeSlot] + (frameW >> 1), enemyY[activeSlot]);
                                if (attackFrame == 0 && game.heroes[heroId].sprite.isDone()) {
                                    attackFrame = 1;
                                    performAttack(heroTarget);
                                    slotAction[s] = 0;
                                    game.heroes[heroId].setAction((byte) 0);
                                }
                                break;
                            }

                            case 2:
                                game.heroes[heroId].draw(Display.graphics, heroX[s] - 6, heroY[s]);
                                if (attackFrame == 0) {
                                    if (!effectActive) {
                                        if (game.heroes[heroId].sprite.isDone()) {
                                            startEffect(true);
                                        }
                                        break;
                                    }
                                    if (game.effects[0].isDone()) {
                                        attackFrame = 1;
                                        int attacker = heroTarget;
                                        Display.play(GameScreen.heroHitSound);
                                        if (Hero.skillKinds[skillId] == 0) {
                                            int dmg = calcSkillDamage(attacker, skillId, activeSlot);
                                            slotDamageShown[activeSlot] = dmg;
                                        } else {
                                            for (int i = 0; i < slotDamageShown.length; i++) {
                                                if (slotUnit[i] >= 0) {
                                                    slotDamageShown[i] = calcSkillDamage(attacker, skillId, i);
                                                }
                                            }
                                        }
                                        slotDone[attacker] = true;
                                        slotAction[s] = 0;
                                        game.heroes[heroId].setAction((byte) 0);
                                    }
                                }
                                break;

                            case 3:
                                game.heroes[heroId].draw(Display.graphics, heroX[s] - 6, heroY[s]);
                                break;

                            case 5:
                                if (partyDamageShown[s] > 0) {
                                    game.heroes[heroId].draw(Display.graphics, heroX[s] - 6 + 4, heroY[s]);
                                }
                                break;
                        }
                    }
                    break;

                case 2:
                    byte monId3 = slotRoster[s];
                    if (isSlotAlive(s)) {
                        game.unitImages.getImage(39 - Hero.spriteRows[monId3]);
                        int offset;
                        switch (slotAction[s]) {
                            case 0:
                                Display.drawMirrored(game.unitImages.image, heroX[s], heroY[s] + 4, 33);
                                break;

                            case 1:
                                offset = 0;
                                if (frameCount < 4 && heroTarget == s) {
                                    offset = 4;
                                }
                                Display.drawMirrored(game.unitImages.image, heroX[s] - offset, heroY[s] + 4, 33);
                                break;

                            case 5:
                                Display.drawMirrored(game.unitImages.image, heroX[s] + 4, heroY[s] + 4, 33);
                                break;
                        }
                        int imgH = game.unitImages.image.getHeight();
                        drawBar(Display.graphics, heroX[s] - 9, (enemyY[s] - imgH) - 4, 18, 4, Hero.maxHpOf(monId3, 0), slotHp[s], 15649843, 15619396);
                    }
                    break;
            }
            entry++;
        } while (true);
    }

    public final void sortActions() {
        int count;
        if ((count = actionQueue.length() / 3) < 2) {
            return;
        }
        int i = count - 1;
        do {
            if (i < 1) {
                break;
            }
            for (int j = 0; j < i; j++) {
                if (actionQueue.charAt(j * 3 + 2) > actionQueue.charAt((j + 1) * 3 + 2)) {
                    char t = actionQueue.charAt(j * 3);
                    char s = actionQueue.charAt(j * 3 + 1);
                    char p = actionQueue.charAt(j * 3 + 2);
                    actionQueue.delete(j * 3, j * 3 + 3);
                    actionQueue.insert(j * 3 + 3, t);
                    actionQueue.insert(j * 3 + 4, s);
                    actionQueue.insert(j * 3 + 5, p);
                }
            }

            i--;
        } while (true);
    }

    public final void setMode(int m) {
        prevMode = mode;
        mode = m;
        frameCount = 0;
        switch (mode) {
            case 0:
                menuChoice = 0;
                setMessage(game.game.infoText.get(17));
                break;

            case 4: {
                setMessage(game.game.infoText.get(23));
                int countActive = countReadySlots();
                for (int idx = 0; idx < slotDone.length; idx++) {
                    if (isSlotAlive(idx) && !slotDone[idx]) {
                        heroTarget = idx;
                        focusSlot = idx;
                        if (countActive == 1 && prevMode != 11 && prevMode != 7) {
                            setMode(0);
                        }
                        return;
                    }
                }
                break;
            }

            case 15:
                setMessage(game.game.infoText.get(23));
                countReadySlots();
                break;

            case 1:
                setMessage(game.game.infoText.get(22));
                int i = 0;
                do {
                    if (i >= slotUnit.length) {
                        break;
                    }
                    if (slotUnit[i] >= 0) {
                        activeSlot = i;
                    }
                    i++;
                } while (true);
                break;

            case 2:
            case 6:
                attackFrame = 0;
                int enemyIdx = 0;
                do {
                    if (enemyIdx >= 5) {
                        break;
                    }
                    slotDamageShown[enemyIdx] = -1;
                    enemyIdx++;
                } while (true);
                break;

            case 7:
                setMessage(game.game.infoText.get(27));
                spellCursor = 0;
                break;

            case 3:
                attackFrame = 0;
                int memberIdx = 0;
                do {
                    if (memberIdx >= 5) {
                        break;
                    }
                    partyDamageShown[memberIdx] = -1;
                    memberIdx++;
                } while (true);
                break;

            case 8:
                setMessage(game.game.infoText.get(26));
                resultIndex = 0;
                resultDone = false;
                break;

            case 5:
                setMessage(game.game.infoText.get(16));
                break;

            case 11:
                setMessage(game.game.infoText.get(25));
                hpAnimTimer = 0;
                mpAnimTimer = 0;
                int partyIdx = 0;
                do {
                    if (partyIdx >= 5) {
                        break;
                    }
                    slotHpBefore[partyIdx] = -1;
                    slotMpBefore[partyIdx] = -1;
                    partyIdx++;
                } while (true);
                partyIdx = 0;
                do {
                    if (partyIdx >= 5) {
                        break;
                    }
                    slotHpDelta[partyIdx] = -1;
                    slotMpDelta[partyIdx] = -1;
                    partyIdx++;
                } while (true);
                potionCursor = 0;
                loadItemFlags(itemCounts);
                break;

            case 16:
            case 12:
                startHealTimers();
                break;

            case 13:
                setMessage(game.game.infoText.get(24));
                itemList.delete(0, itemList.length());
                int itemId = 4;
                do {
                    if (itemId >= itemCounts.length) {
                        break;
                    }
                    itemList.append((char) itemId);
                    itemId++;
                } while (true);
                shopCursor = 0;
                break;
        }
    }

    private int countReadySlots() {
        int count = 0;
        for (int idx = 0; idx < slotDone.length; idx++) {
            if (isSlotAlive(idx) && !slotDone[idx]) {
                count++;
            }
        }

        int i = 0;
        do {
            if (i >= slotDone.length) {
                break;
            }
            slotHitMark[i] = 0;
            if (isSlotAlive(i) && multiTarget) {
                slotHitMark[i] = 1;
            }
            i++;
        } while (true);
        return count;
    }

    private void startHealTimers() {
        if (mode == 12) {
            for (int i = 0; i < 5; i++) {
                if (healHp[potionItem] > 0 && slotHpDelta[i] >= 0) {
                    hpAnimTimer = 8;
                }
                if (healMp[potionItem] > 0 && slotMpDelta[i] >= 0) {
                    mpAnimTimer = 8;
                }
            }

        } else {
            for (int i = 0; i < 5; i++) {
                if (slotHpDelta[i] >= 0) {
                    hpAnimTimer = 8;
                }
                if (slotMpDelta[i] >= 0) {
                    mpAnimTimer = 8;
                }
            }

        }
    }

    public final void queueHeroSprites() {
        for (int idx = 0; idx < 5; idx++) {
            if (slotRoster[idx] < 0) {
                continue;
            }
            if (slotIsHero[idx] == 0) {
                actionQueue.append('\002');
                actionQueue.append((char) idx);
                actionQueue.append((char) (heroY[idx] + 4));
            } else {
                actionQueue.append('\001');
                actionQueue.append((char) idx);
                actionQueue.append((char) heroY[idx]);
            }
        }

    }

    public final void queueEnemySprites() {
        for (int i = 0; i < 5; i++) {
            if (slotUnit[i] >= 0) {
                actionQueue.append('\0');
                actionQueue.append((char) i);
                actionQueue.append((char) enemyY[i]);
            }
        }

    }

    public final void runMode(Graphics g) {
        switch (mode) {
            case 0: {
                for (int i = 0; i < 4; i++) {
                    if (slotIsHero[heroTarget] != 0 || i != 1) {
                        int x = heroX[heroTarget] - 45;
                        int y = heroY[heroTarget] - 20;
                        switch (i) {
                            case 0:
                                y -= 22;
                                break;

                            case 1:
                                x -= 22;
                                break;

                            case 2:
                                y += 22;
                                break;

                            case 3:
                                x += 22;
                                break;
                        }
                        if (menuChoice == i) {
                            g.drawImage(game.imageBank.getImage(21), x, y, 3);
                        } else {
                            g.drawImage(game.imageBank.getImage(20), x, y, 3);
                        }
                        g.drawImage(game.imageBank.getImage(i + 16), x, y, 3);
                    }
                }
                if (frameCount <= 2) {
                    return;
                }
                switch (Display.key) {
                    case -1:
                    case 50:
                        menuChoice = 0;
                        setMessage(game.game.infoText.get(18));
                        break;

                    case -2:
                    case 56:
                        menuChoice = 2;
                        Display.play(GameScreen.battleCursorSound);
                        setMessage(game.game.infoText.get(20));
                        break;

                    case -3:
                    case 52:
                        if (slotIsHero[heroTarget] != 0) {
                            Display.play(GameScreen.battleCursorSound);
                            menuChoice = 1;
                            setMessage(game.game.infoText.get(19));
                        }
                        break;

                    case -4:
                    case 54:
                        Display.play(GameScreen.battleCursorSound);
                        menuChoice = 3;
                        setMessage(game.game.infoText.get(21));
                        break;

                    case -5:
                    case -6:
                    case 53:
                        Display.play(GameScreen.battleConfirmSound);
                        switch (menuChoice) {
                            case 0:
                                setMode(1);
                                break;

                            case 1:
                                setMode(7);
                                break;

                            case 2:
                                setMode(11);
                                break;

                            case 3:
                                setMode(13);
                                break;
                        }
                        break;

                    case -7:
                        setMode(4);
                        break;
                }
                return;
            }

            case 1:
                drawTargetSelect(g);
                return;

            case 2:
            case 6: {
                if (slotIsHero[heroTarget] == 0) {
                    if (frameCount >= 4 && attackFrame == 0) {
                        skillId = Hero.skillOf[slotRoster[heroTarget]];
                        startEffect(false);
                        attackFrame = 1;
                        performAttack(heroTarget);
                        slotAction[heroTarget] = 0;
                    }
                } else if (mode == 6 && slotAction[heroTarget] == 2 && attackFrame == 0 && effectActive) {
                    drawSkillEffect(Display.graphics, heroX[heroTarget], heroY[heroTarget], enemyX[activeSlot], enemyY[activeSlot]);
                }
                int meff = 0;
                for (int i = 0; i < 5; i++) {
                    byte mid2;
                    if ((mid2 = slotUnit[i]) >= 0 && slotDamageShown[i] >= 0) {
                        int mh = game.unitImages.height(39 - Hero.spriteRows[mid2]);
                        drawOutlinedNumber(g, slotDamageShown[i], attackFrame, enemyX[i], enemyY[i] - mh, 16711680, 16777215);
                        if (meff == 0) {
                            attackFrame++;
                            meff = 1;
                        }
                        if (slotIsHero[heroTarget] == 0 && attackFrame < game.effects[0].duration() + 2) {
                            drawSkillEffect(Display.graphics, heroX[heroTarget], heroY[heroTarget], enemyX[i], enemyY[i]);
                            game.effects[0].isDone();
                        }
                    }
                }

                int endFrame;
                if ((endFrame = game.effects[0].duration()) < 8) {
                    endFrame = 8;
                }
                if (attackFrame == endFrame) {
                    int i2 = 0;
                    do {
                        if (i2 >= 5) {
                            break;
                        }
                        if (slotState[i2] == 1) {
                            slotState[i2] = 0;
                        }
                        if (slotState[i2] == 3) {
                            slotUnit[i2] = -1;
                        }
                        slotDamageShown[i2] = -1;
                        i2++;
                    } while (true);
                    if (checkBattleEnd()) {
                        return;
                    }
                    if (nextActor()) {
                        setMode(4);
                        return;
                    }
                    setMode(3);
                    return;
                }
                break;
            }

            case 3:
                enemyTurn();
                break;

            case 4:
                handleTargetPick(g);
                return;

            case 5: {
                int offY = 0;
                int rows;
                if ((rows = frameCount) > 11) {
                    setMode(4);
                    break;
                }
                if (rows > 3) {
                    offY = 3;
                }
                int rowH = rows >= 8 ? panelHeights[rows - 8] : 32;
                int rowY = 134 + (32 - rowH >> 1);
                g.setColor(16777215);
                g.fillRect(0, rowY, panelWidths[offY], rowH);
                g.setColor(12545703);
                g.fillRect(0, rowY, panelWidths[offY], 2);
                g.fillRect(0, rowY + rowH - 2, panelWidths[offY], 2);
                g.setColor(16103655);
                g.fillRect(0, rowY + 2, panelWidths[offY], 2);
                g.fillRect(0, (rowY + rowH) - 4, panelWidths[offY], 2);
                g.drawImage(game.imageBank.getImage(28), animXTable[rows], 138, 17);
                return;
            }

            case 7:
                drawSkillMenu(g);
                return;

            case 8:
                drawResult(g);
                return;

            case 10:
                g.setColor(0);
                for (int i4 = 0; i4 < 3; i4++) {
                    g.fillArc(-60, -80, 360, 480, 90 + i4 * 120 + frameCount * 20, (12 - frameCount) * 10);
                }

                if (frameCount > 11) {
                    setMode(5);
                }
                break;

            case 11:
                drawInventoryPanel(g);
                return;

            case 12:
                drawHealNumbers(g);
                return;

            case 13: {
                int n = itemList.length();
                if (frameCount > 2) {
                    switch (Display.key) {
                        case -1:
                        case 50:
                            if (n > 0) {
                                shopCursor = Display.prevIndex(shopCursor, n, false);
                            }
                            break;

                        case -2:
                        case 56:
                            if (n > 0) {
                                shopCursor = Display.nextIndex(shopCursor, n, false);
                            }
                            break;

                        case -5:
                        case -6:
                        case 53: {
                            char itemId;
                            int price = GameWorld.calcBasePrice(itemId = itemList.charAt(shopCursor));
                            if (gold >= price) {
                                itemCounts[itemId]++;
                                if (itemCounts[itemId] > 99) {
                                    itemCounts[itemId] = 99;
                                }
                                gold -= price;
                                game.showMessage("\u8D2D\u4E70\u6210\u529F", 3);
                                return;
                            }
                            game.showMessage("\u4F60\u7684\u94F6\u5B50\u4E0D\u591F", 3);
                            return;
                        }

                        case -7:
                            setMode(0);
                            return;
                    }
                }
                int panelH = n < 3 ? 20 + n * 18 : 92;
                if (n == 0) {
                    panelH = 38;
                }
                int panelTop = 320 - panelH >> 1;
                game.drawPanel(g, 0, panelTop, 240, panelH);
                int scroll = 0;
                if (shopCursor >= 4) {
                    scroll = shopCursor - 4 + 1;
                }
                int visible = n - scroll <= 4 ? n - scroll : 4;
                int i5 = 0;
                do {
                    if (i5 >= visible) {
                        break;
                    }
                    char iid = itemList.charAt(i5 + scroll);
                    g.setColor(5113350);
                    if (i5 + scroll == shopCursor) {
                        g.setColor(255);
                    }
                    g.drawString(itemNameTable.get(iid), 20, panelTop + 10 + i5 * 18, 20);
                    g.drawImage(game.imageBank.getImage(71), 230, panelTop + i5 * 18 + 18, 40);
                    g.drawString(new StringBuffer().append(GameWorld.calcBasePrice(iid)).append("").toString(), 212, panelTop + 10 + i5 * 18, 24);
                    i5++;
                } while (true);
                if (shopCursor > 0) {
                    Display.drawFlipped(game.imageBank.getImage(0), 120, panelTop + 4, 17);
                }
                if (shopCursor < n - 1) {
                    Display.graphics.drawImage(game.imageBank.getImage(0), 120, panelTop + panelH - 4, 33);
                }
                drawItemDetail(g, panelTop + panelH + 20, itemList.charAt(shopCursor));
                return;
            }

            case 16:
                drawHealEffect(g);
                return;
        }
    }

    public final void drawPanel(Graphics g, int x, int y, int w, int h) {
        g.setColor(16764057);
        g.fillRect(x, y, w, h);
        g.setColor(0);
        g.drawRect(x, y, w, h);
        g.setColor(10053171);
        g.drawRect(x + 1, y + 1, w - 2, h - 2);
        g.setColor(16763955);
        g.drawRect(x + 2, y + 2, w - 4, h - 4);
        game.imageBank.getImage(22);
        int sideW = game.imageBank.image.getWidth();
        int sideH = game.imageBank.image.getHeight();
        g.drawImage(game.imageBank.image, x, y, 20);
        Display.drawMirrored(game.imageBank.image, (x + w) - sideW, y, 20);
        Display.drawFlipped(game.imageBank.image, x, (y + h) - sideH, 20);
        Display.drawSprite(game.imageBank.image, (x + w) - sideW, ((y + h) - sideH) + 1, 3);
    }

    private void setMessage(String s) {
        if (messageBuffer.length() > 0) {
            messageBuffer.delete(0, messageBuffer.length());
        }
        messageBuffer.append(s);
    }

    public final void drawHeroStatus(Graphics g) {
        int column = 0;
        int i = 0;
        do {
            if (i >= slotRoster.length) {
                break;
            }
            if (slotIsHero[i] == 1) {
                byte hid = slotRoster[i];
                int xOffset = column * 76;
                int barX = xOffset + 43;
                g.drawImage(game.imageBank.getImage(hid + 23), xOffset + 7, 259, 20);
                g.drawImage(game.imageBank.getImage(40), barX, 254, 20);
                drawNumberText(new StringBuffer().append(slotHp[i]).append("/").append(game.heroes[hid].maxHp()).toString(), barX, 267);
                int frac;
                if ((frac = scaledRatio(game.heroes[hid].maxHp(), slotHp[i], 20)) < 20 && frac >= 0) {
                    g.setColor(0);
                    g.fillRect(barX + 15 + frac, 264, 20 - frac, 3);
                }
                g.drawImage(game.imageBank.getImage(52), barX, 280, 20);
                drawNumberText(new StringBuffer().append(slotMp[i]).append("/").append(game.heroes[hid].maxMp()).toString(), barX, 293);
                if ((frac = scaledRatio(game.heroes[hid].maxMp(), slotMp[i], 20)) < 20 && frac >= 0) {
                    g.setColor(0);
                    g.fillRect(barX + 15 + frac, 290, 20 - frac, 3);
                }
                column++;
            }
            i++;
        } while (true);
    }

    public static int scaledRatio(int max, int value, int scale) {
        if (max == 0) {
            return 0;
        }
        return value * scale / max;
    }

    public final void drawNumberText(String s, int x, int y) {
        int n = s.length();
        int cx = x;
        for (int i = 0; i < n; i++) {
            char c;
            switch (c = s.charAt(i)) {
                case 43:
                    Display.drawRegion(game.imageBank.getImage(72), cx, y, 66, 0, 6, 10);
                    cx += 5;
                    break;

                case 45:
                    Display.drawRegion(game.imageBank.getImage(72), cx, y, 72, 0, 6, 10);
                    cx += 5;
                    break;

                case 47:
                    Display.drawRegion(game.imageBank.getImage(72), cx, y, 60, 0, 6, 10);
                    cx += 5;
                    break;

                default:
                    Display.drawRegion(game.imageBank.getImage(72), cx, y, (c - 48) * 6, 0, 6, 10);
                    cx += 5;
                    break;
            }
        }

    }

    private void drawResult(Graphics g) {
        switch (Display.key) {
            case -5:
            case -6:
            case -7:
            case 53:
                if (resultDone) {
                    if (levelCapKind == 1) {
                        game.game.overlay.enter(12, false, false);
                    } else if (levelCapKind == 2) {
                        game.game.overlay.enter(13, false, false);
                    } else {
                        game.script.resumeOnMap();
                    }
                } else {
                    resultIndex++;
                    if (resultIndex > 12) {
                        resultDone = true;
                    }
                }
                return;
        }
        int panelY = 137;
        game.drawPanel(g, 0, 137, 240, 46);
        int idx = 0;
        g.setColor(5113350);
        int i = 0;
        do {
            if (i >= 5) {
                break;
            }
            if (slotIsHero[i] != 1 || slotRoster[i] < 0) {
                i++;
                continue;
            }
            if (idx == resultIndex) {
                if (newLevel[i] > oldLevel[i]) {
                    panelY += 5;
                } else {
                    panelY += 14;
                }
                g.setColor(5113350);
                g.drawString(new StringBuffer().append(game.heroNames.get(slotRoster[i])).append("\u83B7\u5F97").append(slotExp[i]).append("\u7ECF\u9A8C").toString(), 120, panelY, 17);
                panelY += 18;
                if (newLevel[i] > oldLevel[i]) {
                    g.drawString(new StringBuffer().append(oldLevel[i]).append("\u7EA7-->").append(newLevel[i]).append("\u7EA7").toString(), 120, panelY, 17);
                }
                return;
            }
            idx++;
            i++;
        } while (true);
        if (idx == resultIndex) {
            g.setColor(5113350);
            g.drawString(new StringBuffer().append("\u83B7\u5F97\u94F6\u4E24:").append(goldGain).toString(), 120, 146, 17);
            if (dropItem < 0 && bonusItem < 0) {
                resultDone = true;
            }
        }
        idx++;
        if (dropItem >= 0) {
            if (idx == resultIndex) {
                g.setColor(5113350);
                g.drawString("\u83B7\u5F97:", 12, 146, 20);
                game.drawEquipName(dropItem, dropQuality, dropRarity, 228, 146, 24);
                if (bonusItem < 0) {
                    resultDone = true;
                }
            }
        } else if (idx == resultIndex) {
            resultIndex++;
        }
        idx++;
        if (bonusItem >= 0 && idx == resultIndex) {
            g.drawString(new StringBuffer().append("\u83B7\u5F97:").append(itemNameTable.get(bonusItem)).toString(), 120, 146, 17);
            resultDone = true;
        }
        if (resultIndex > idx) {
            resultDone = true;
        }
    }

    private void drawTargetSelect(Graphics g) {
        byte mid = slotUnit[activeSlot];
        int mh = 30;
        if (mid >= 0) {
            mh = game.unitImages.height(39 - Hero.spriteRows[mid]);
        }
        int yShift = 0;
        if (frameCount % 4 < 2) {
            yShift = 2;
        }
        if (multiTarget) {
            int i = 0;
            do {
                if (i >= slotDamageShown.length) {
                    break;
                }
                byte mid2;
                if ((mid2 = slotUnit[i]) >= 0) {
                    int mh2 = game.unitImages.height(39 - Hero.spriteRows[mid2]);
                    g.drawImage(game.imageBank.getImage(94), enemyX[i], (enemyY[i] - mh2) - 4 + yShift, 33);
                }
                i++;
            } while (true);
            g.drawImage(game.imageBank.getImage(94), enemyX[activeSlot], (enemyY[activeSlot] - mh) - 4 + yShift, 33);
        } else {
            g.drawImage(game.imageBank.getImage(94), enemyX[activeSlot], (enemyY[activeSlot] - mh) - 4 + yShift, 33);
        }
        int cnt;
        int i;
        switch (Display.key) {
            case -7:
                setMode(prevMode);
                break;

            case -5:
            case -6:
            case 53:
                if (menuChoice == 0) {
                    setMode(2);
                    if (slotIsHero[heroTarget] == 1) {
                        game.heroes[slotRoster[heroTarget]].setAction((byte) 1);
                    }
                    slotAction[heroTarget] = 1;
                }
                if (menuChoice == 1) {
                    setMode(6);
                    game.heroes[slotRoster[heroTarget]].setAction(Hero.actionOf[skillId]);
                    slotAction[heroTarget] = 2;
                    slotMp[heroTarget] -= Hero.skillCost[skillId] / 2;
                    if (slotMp[heroTarget] <= 0) {
                        slotMp[heroTarget] = 0;
                    }
                }
                break;

            case -4:
            case -2:
            case 54:
            case 56:
                cnt = 0;
                i = 0;
                do {
                    if (i >= slotUnit.length) {
                        break;
                    }
                    if (slotUnit[i] >= 0) {
                        cnt++;
                    }
                    i++;
                } while (true);
                if (cnt > 1) {
                    activeSlot = findNextSlot(activeSlot, slotUnit, 0, 127);
                }
                return;

            case -3:
            case -1:
            case 50:
            case 52:
                cnt = 0;
                i = 0;
                do {
                    if (i >= slotUnit.length) {
                        break;
                    }
                    if (slotUnit[i] >= 0) {
                        cnt++;
                    }
                    i++;
                } while (true);
                if (cnt > 1) {
                    activeSlot = findPrevSlot(activeSlot, slotUnit, 0, 127);
                }
                return;

            default:
                return;
        }
        multiTarget = false;
    }

    private void startEffect(boolean isSkill) {
        effectActive = true;
        if (skillId < 0) {
            return;
        }
        if (isSkill) {
            effectId = Hero.skillEffects[skillId];
        } else {
            effectId = skillId;
        }
        effectPhase = 0;
        game.effects[0].frame = 0;
        game.effects[0].start(effectId);
    }

    private void drawMagicEffect(Graphics g, int x0, int y0,
            int x1, int y1) {
        if (!effectActive) {
            return;
        }
        byte mid = slotUnit[enemySlot];
        switch (Hero.magicKinds[mid]) {
            case 0:
                game.effects[0].draw(g, x1, y1, false, true, 2);
                break;

            case 1:
                int dy = (y1 - y0) * (game.effects[0].baseY - game.effects[0].height()) / 128;
                dy += y0;
                game.effects[0].draw(g, x0, dy, false, true, 2);
                break;

            case 2:
                int sf = game.effects[0].frame;
                int i = 0;
                do {
                    if (i >= 12) {
                        break;
                    }
                    int px = (i / 4) * 80 + sf * 240 / 8;
                    int py = (i % 4) * 53 + 53;
                    game.effects[0].draw(g, px, py, false, false, 2);
                    i++;
                } while (true);
                break;
        }
    }

    private void drawSkillEffect(Graphics g, int x0, int y0,
            int x1, int y1) {
        if (!effectActive) {
            return;
        }
        byte bkind;
        if (skillId < Hero.effectKinds.length) {
            bkind = Hero.effectKinds[skillId];
        } else {
            bkind = 0;
        }
        switch (bkind) {
            case 0:
                game.effects[0].draw(g, x1, y1, false, true);
                break;

            case 1:
                int dy = (y1 - y0) * (game.effects[0].baseY - game.effects[0].height()) / 128;
                dy += y0;
                game.effects[0].draw(g, x0, dy, false, true);
                break;

            case 2:
                int sf = game.effects[0].frame;
                int i = 0;
                do {
                    if (i >= 12) {
                        break;
                    }
                    int px = 240 - (i / 4) * 80 - sf * 240 / 8;
                    int py = (i % 4) * 53 + 53;
                    game.effects[0].draw(g, px, py, false, false);
                    i++;
                } while (true);
                break;
        }
    }

    private void handleTargetPick(Graphics g) {
        int yShift = 0;
        if (frameCount % 4 < 2) {
            yShift = 2;
        }
        if (multiTarget) {
            int idx = 0;
            do {
                if (idx >= 5) {
                    break;
                }
                if (slotHitMark[idx] > 0) {
                    g.drawImage(game.imageBank.getImage(94), heroX[idx] - 7, (heroY[idx] - 40 - 14) + yShift, 33);
                }
                idx++;
            } while (true);
        } else {
            g.drawImage(game.imageBank.getImage(94), heroX[focusSlot] - 7, (heroY[focusSlot] - 40 - 14) + yShift, 33);
        }
        switch (Display.key) {
            case -7:
                if (prevMode == 11) {
                    setMode(11);
                } else if (prevMode != 0) {
                    setMode(7);
                }
                clearSelection();
                return;

            case -5:
            case -6:
            case 53:
                if (prevMode == 11) {
                    if (!multiTarget) {
                        slotHitMark[focusSlot] = 1;
                    }
                    for (int idx = 0; idx < slotHitMark.length; idx++) {
                        byte hid = slotRoster[idx];
                        if (slotHitMark[idx] > 0 && isSlotAlive(idx)) {
                            int hpBefore = slotHp[idx];
                            int mpBefore = slotMp[idx];
                            int maxHpVal;
                            int maxMpVal;
                            if (slotIsHero[idx] == 1) {
                                maxHpVal = game.heroes[hid].maxHp();
                                maxMpVal = game.heroes[hid].maxMp();
                            } else {
                                maxHpVal = Hero.maxHpOf(hid, 1);
                                maxMpVal = Hero.maxMpOf(hid, 1);
                            }
                            slotHp[idx] += healHp[potionItem];
                            slotMp[idx] += healMp[potionItem];
                            if (healHp[potionItem] > 0 && healMp[potionItem] > 0) {
                                setMessage(new StringBuffer().append(game.game.infoText.get(32)).append(healHp[potionItem]).append(game.game.infoText.get(33)).append(healMp[potionItem]).append(game.game.infoText.get(34)).toString());
                            } else {
                                if (healHp[potionItem] > 0) {
                                    setMessage(new StringBuffer().append(game.game.infoText.get(32)).append(healHp[potionItem]).append(game.game.infoText.get(33)).toString());
                                }
                                if (healMp[potionItem] > 0) {
                                    setMessage(new StringBuffer().append(game.game.infoText.get(32)).append(healMp[potionItem]).append(game.game.infoText.get(34)).toString());
                                }
                            }
                            if (slotHp[idx] >= maxHpVal) {
                                slotHp[idx] = maxHpVal;
                            }
                            if (slotMp[idx] >= maxMpVal) {
                                slotMp[idx] = maxMpVal;
                            }
                            slotHpDelta[idx] = slotHp[idx] - hpBefore;
                            slotMpDelta[idx] = slotMp[idx] - mpBefore;
                        }
                    }

                    itemCounts[potionItem]--;
                    clearSelection();
                    setMode(12);
                    return;
                }
                if (prevMode == 7) {
                    applySkill();
                    return;
                }
                setMode(0);
                break;

            case -4:
            case -2:
            case 54:
            case 56:
                if (prevMode != 11 && prevMode != 7) {
                    if (!multiTarget) {
                        int idx = findNextSlot(heroTarget, slotRoster, 0, 127);
                        while (idx != heroTarget) {
                            if (isSlotAlive(idx) && !slotDone[idx]) {
                                heroTarget = idx;
                            } else {
                                idx = findNextSlot(idx, slotRoster, 0, 127);
                            }
                            focusSlot = heroTarget;
                        }
                    }
                    break;
                }
                if (!multiTarget) {
                    int idx = findNextSlot(heroTarget, slotRoster, 0, 127);
                    while (idx != heroTarget) {
                        if (isSlotAlive(idx)) {
                            heroTarget = idx;
                        } else {
                            idx = findNextSlot(idx, slotRoster, 0, 127);
                        }
                        focusSlot = heroTarget;
                    }
                }
                break;

            case -3:
            case -1:
            case 50:
            case 52:
                Display.play(GameScreen.battleCursorSound);
                if (prevMode == 11) {
                    if (!multiTarget) {
                        int idx = findPrevSlot(heroTarget, slotRoster, 0, 127);
                        while (idx != heroTarget) {
                            if (isSlotAlive(idx)) {
                                heroTarget = idx;
                            } else {
                                idx = findPrevSlot(idx, slotRoster, 0, 127);
                            }
                            focusSlot = heroTarget;
                        }
                    }
                    break;
                }
                if (!multiTarget) {
                    int idx = findPrevSlot(heroTarget, slotRoster, 0, 127);
                    while (idx != heroTarget) {
                        if (isSlotAlive(idx) && !slotDone[idx]) {
                            heroTarget = idx;
                        } else {
                            idx = findPrevSlot(idx, slotRoster, 0, 127);
                        }
                        focusSlot = heroTarget;
                    }
                }
                break;
        }
    }

    private void clearSelection() {
        multiTarget = false;
        int idx = 0;
        do {
            if (idx >= 5) {
                break;
            }
            slotHitMark[idx] = 0;
            idx++;
        } while (true);
    }

    private void applySkill() {
        int idx = 0;
        do {
            if (idx >= 5) {
                break;
            }
            slotHpDelta[idx] = -1;
            slotMpDelta[idx] = -1;
            idx++;
        } while (true);
        if (!multiTarget) {
            slotHitMark[focusSlot] = 1;
        }
        for (idx = 0; idx < slotHitMark.length; idx++) {
            byte hid = slotRoster[idx];
            if (slotHitMark[idx] > 0 && isSlotAlive(idx)) {
                int hpBefore = slotHp[idx];
                int maxHpVal;
                if (slotIsHero[idx] == 1) {
                    maxHpVal = game.heroes[hid].maxHp();
                } else {
                    maxHpVal = Hero.maxHpOf(hid, 1);
                }
                int magicPart = getMagic(heroTarget);
                int healAmount = getAttack(heroTarget) + Hero.skillCost[skillId] + magicPart;
                int critChance = getCrit(heroTarget);
                if (Display.randomInt(0, 99) < critChance) {
                    healAmount <<= 1;
                }
                slotHp[idx] += healAmount;
                if (slotHp[idx] >= maxHpVal) {
                    slotHp[idx] = maxHpVal;
                }
                slotHpDelta[idx] = slotHp[idx] - hpBefore;
            }
        }

        slotMp[casterSlot] -= Hero.skillCost[skillId] / 2;
        clearSelection();
        setMode(16);
        startEffect(true);
    }

    private void drawHealNumbers(Graphics g) {
        if (hpAnimTimer > 0) {
            int idx = 0;
            do {
                if (idx >= 5) {
                    break;
                }
                if (slotHpDelta[idx] >= 0) {
                    drawOutlinedNumber(g, slotHpDelta[idx], 8 - hpAnimTimer, heroX[idx], heroY[idx] - 31, 65280, 16777215);
                }
                idx++;
            } while (true);
            hpAnimTimer--;
        } else if (mpAnimTimer > 0) {
            for (int idx = 0; idx < 5; idx++) {
                if (slotMpDelta[idx] >= 0) {
                    drawOutlinedNumber(g, slotMpDelta[idx], 8 - mpAnimTimer, heroX[idx], heroY[idx] - 31, 255, 16777215);
                }
            }

            mpAnimTimer--;
        } else {
            if (mode == 16 || mode == 12) {
                slotDone[casterSlot] = true;
            }
            if (nextActor()) {
                setMode(4);
            } else {
                setMode(3);
            }
        }
    }

    private void drawHealEffect(Graphics g) {
        if (hpAnimTimer > 0) {
            if (effectActive) {
                int i = 0;
                do {
                    if (i >= 5) {
                        break;
                    }
                    if (slotHpDelta[i] >= 0) {
                        drawSkillEffect(Display.graphics, heroX[casterSlot], heroY[casterSlot], heroX[i], heroY[i]);
                    }
                    i++;
                } while (true);
                if (hpAnimTimer % 2 == 0 && game.effects[0].isDone()) {
                    effectActive = false;
                }
            }
            hpAnimTimer--;
        }
        drawHealNumbers(g);
    }

    private void performAttack(int actor) {
        Display.play(GameScreen.heroHitSound);
        byte hid = slotRoster[actor];
        if (Hero.targetKinds[hid] == 0) {
            int dmg = calcDamage(actor, activeSlot);
            slotDamageShown[activeSlot] = dmg;
        } else {
            for (int idx = 0; idx < slotDamageShown.length; idx++) {
                if (slotUnit[idx] >= 0) {
                    slotDamageShown[idx] = calcDamage(actor, idx);
                }
            }
        }
        slotDone[actor] = true;
    }

    private void enemyTurn() {
        byte mid = slotUnit[enemySlot];
        byte bkind = 0;
        if (mid >= 0) {
            bkind = Hero.targetKinds[mid];
        }
        if (frameCount >= 4 && attackFrame == 0) {
            if (!effectActive) {
                skillId = Hero.skillOf[mid];
                startEffect(false);
                // last living slot, then each living slot may take over at random
                int target = 0;
                for (int s = 0; s < slotRoster.length; s++) {
                    if (isSlotAlive(s)) {
                        target = s;
                    }
                }
                for (int s = 0; s < slotRoster.length; s++) {
                    if (isSlotAlive(s) && Display.randomInt(0, 3) < 2) {
                        target = s;
                    }
                }
                enemyFocus = target;
            } else {
                int mh = game.unitImages.height(39 - Hero.spriteRows[slotUnit[enemySlot]]);
                if (bkind == 0) {
                    drawMagicEffect(Display.graphics, enemyX[enemySlot], enemyY[enemySlot] - mh / 2, heroX[enemyFocus], heroY[enemyFocus]);
                } else {
                    for (int s = 0; s < 5; s++) {
                        if (isSlotAlive(s)) {
                            drawMagicEffect(Display.graphics, enemyX[enemySlot], enemyY[enemySlot] - mh / 2, heroX[s], heroY[s]);
                        }
                    }

                }
                if (attackFrame % 2 == 0 && game.effects[0].isDone()) {
                    attackFrame = 1;
                    int actor = enemySlot;
                    Display.play(GameScreen.enemyHitSound);
                    if (Hero.targetKinds[slotUnit[actor]] == 0) {
                        int dmg = calcHitDamage(enemySlot, enemyFocus);
                        partyDamageShown[enemyFocus] = dmg;
                    } else {
                        for (int idx = 0; idx < partyDamageShown.length; idx++) {
                            if (isSlotAlive(idx)) {
                                partyDamageShown[idx] = calcHitDamage(enemySlot, idx);
                            }
                        }
                    }
                    slotActed[actor] = true;
                    slotState[enemySlot] = 0;
                }
            }
        }
        if (attackFrame > 0) {
            for (int idx = 0; idx < 5; idx++) {
                if (isSlotAlive(idx) && partyDamageShown[idx] >= 0) {
                    drawOutlinedNumber(Display.graphics, partyDamageShown[idx], attackFrame, heroX[idx], (heroY[idx] - 40) - (attackFrame << 1), 16711680, 16777215);
                }
            }

            attackFrame++;
            if (attackFrame == 8) {
                for (int idx = 0; idx < 5; idx++) {
                    if (slotRoster[idx] >= 0) {
                        if (slotAction[idx] == 5) {
                            slotAction[idx] = 0;
                        }
                        if (slotAction[idx] == 3 && slotIsHero[idx] == 1) {
                            game.heroes[slotRoster[idx]].setAction((byte) 3);
                        }
                        partyDamageShown[idx] = -1;
                    }
                }

                if (checkBattleEnd()) {
                    return;
                }
                if (nextActor()) {
                    setMode(3);
                } else {
                    setMode(4);
                }
            }
        }
    }

    private int calcDamage(int attActor, int defIdx) {
        int attStat = getAttack(attActor);
        int defStat = Hero.baseDefense(slotUnit[defIdx], slotLevel[defIdx]);
        int dmg = attStat <= defStat ? 1 : attStat - defStat;
        int critChance = getCrit(attActor);
        if (Display.randomInt(0, 99) < critChance) {
            dmg <<= 1;
            setMessage(new StringBuffer().append(game.game.infoText.get(29)).append(dmg).toString());
        } else {
            setMessage(new StringBuffer().append(game.game.infoText.get(28)).append(dmg).toString());
        }
        slotHealth[defIdx] -= dmg;
        if (slotHealth[defIdx] <= 0) {
            slotHealth[defIdx] = 0;
            slotState[defIdx] = 3;
        } else {
            slotState[defIdx] = 1;
        }
        return dmg;
    }

    private int calcSkillDamage(int attActor, int skill, int defIdx) {
        int magPart = getMagic(attActor);
        int atk = getAttack(attActor);
        int dmg = atk + Hero.skillCost[skill] + magPart;
        int critChance = getCrit(attActor);
        if (Display.randomInt(0, 99) < critChance) {
            dmg <<= 1;
            setMessage(new StringBuffer().append(game.game.infoText.get(31)).append(dmg).toString());
        } else {
            setMessage(new StringBuffer().append(game.game.infoText.get(30)).append(dmg).toString());
        }
        slotHealth[defIdx] -= dmg;
        if (slotHealth[defIdx] <= 0) {
            slotHealth[defIdx] = 0;
            slotState[defIdx] = 3;
        } else {
            slotState[defIdx] = 1;
        }
        return dmg;
    }

    private int getAttack(int slot) {
        byte hid = slotRoster[slot];
        int atk;
        if (slotIsHero[slot] == 1) {
            atk = game.heroes[hid].attack();
        } else {
            atk = Hero.baseAttack(hid, 1);
        }
        return atk;
    }

    private int getCrit(int slot) {
        byte hid = slotRoster[slot];
        int crit;
        if (slotIsHero[slot] == 1) {
            crit = game.heroes[hid].critRate();
        } else {
            crit = Hero.critTable[hid];
        }
        return crit;
    }

    private int getMagic(int slot) {
        byte hid = slotRoster[slot];
        int mag;
        if (slotIsHero[slot] == 1) {
            mag = game.heroes[hid].power();
        } else {
            mag = Hero.baseMagic(hid, 1);
        }
        return mag;
    }

    private int calcHitDamage(int attIdx, int defIdx) {
        int attStat = Hero.baseAttack(slotUnit[attIdx], slotLevel[attIdx]);
        byte hid = slotRoster[defIdx];
        int defStat;
        if (slotIsHero[defIdx] == 1) {
            defStat = game.heroes[hid].defense();
        } else {
            defStat = Hero.baseDefense(hid, 1);
        }
        int dmg = attStat <= defStat ? 1 : attStat - defStat;
        if (Display.randomInt(0, 99) < 5) {
            dmg <<= 1;
            setMessage(new StringBuffer().append(game.game.infoText.get(29)).append(dmg).toString());
        } else {
            setMessage(new StringBuffer().append(game.game.infoText.get(28)).append(dmg).toString());
        }
        slotHp[defIdx] -= dmg;
        if (slotHp[defIdx] <= 0) {
            slotHp[defIdx] = 0;
            slotAction[defIdx] = 3;
            if (slotIsHero[defIdx] == 1) {
                game.heroes[slotRoster[defIdx]].setAction((byte) 3);
            }
        } else {
            slotAction[defIdx] = 5;
        }
        return dmg;
    }

    private static void drawOutlinedNumber(Graphics g, int value,
            int step, int cx, int cy, int fillColor,
            int outlineColor) {
        g.setColor(outlineColor);
        g.drawString(new StringBuffer().append(value).append("").toString(), cx - 1, cy - (step << 2), 17);
        g.drawString(new StringBuffer().append(value).append("").toString(), cx + 1, cy - (step << 2), 17);
        g.drawString(new StringBuffer().append(value).append("").toString(), cx, cy - 1 - (step << 2), 17);
        g.drawString(new StringBuffer().append(value).append("").toString(), cx, cy + 1 - (step << 2), 17);
        g.setColor(fillColor);
        g.drawString(new StringBuffer().append(value).append("").toString(), cx, cy - (step << 2), 17);
    }

    private void drawBar(Graphics g, int x, int y, int w, int h,
            int maxVal, int curVal, int frameColor, int barColor) {
        if (maxVal <= 0) {
            return;
        }
        if (curVal < 0) {
            return;
        }
        int barW = scaledRatio(maxVal, curVal, 18);
        g.setColor(0);
        g.fillRect(x, y, 18, 4);
        g.setColor(barColor);
        g.fillRect(x, y, barW, 4);
        g.setColor(frameColor);
        g.drawRect(x, y, 18, 4);
    }

    public static int findNextSlot(int cur, byte[] slots, int minVal,
            int maxVal) {
        if (slots.length == 0) {
            return 0;
        }
        int start = cur;
        for (cur = (cur + 1) % slots.length; cur != start; cur = (cur + 1)
                % slots.length) {
            if (slots[cur] >= minVal && slots[cur] <= 127) {
                return cur;
            }
        }

        return 0;
    }

    public static int findPrevSlot(int cur, byte[] slots, int minVal,
            int maxVal) {
        if (slots.length == 0) {
            return 0;
        }
        int start = cur;
        if (--cur < 0) {
            cur += slots.length;
        }
        do {
            if (cur == start) {
                break;
            }
            if (slots[cur] >= minVal && slots[cur] <= 127) {
                return cur;
            }
            if (--cur < 0) {
                cur += slots.length;
            }
        } while (true);
        return 0;
    }

    private void drawSkillMenu(Graphics g) {
        byte hid = slotRoster[heroTarget];
        int n = game.heroes[hid].spellCount;
        if (frameCount > 2) {
            switch (Display.key) {
                case -1:
                case 50:
                    spellCursor = Display.prevIndex(spellCursor, n, true);
                    break;

                case -2:
                case 56:
                    spellCursor = Display.nextIndex(spellCursor, n, true);
                    break;

                case -5:
                case -6:
                case 53:
                    if (n > 0) {
                        skillId = game.heroes[hid].spells[spellCursor];
                        if (slotMp[heroTarget] >= Hero.skillCost[skillId] / 2) {
                            int skillKind;
                            if ((skillKind = Hero.skillKinds[skillId]) >= 2) {
                                if (skillKind == 3) {
                                    multiTarget = true;
                                } else if (skillKind == 2) {
                                    multiTarget = false;
                                }
                                casterSlot = heroTarget;
                                setMode(4);
                                return;
                            }
                            if (skillKind == 0) {
                                multiTarget = false;
                            } else {
                                multiTarget = true;
                            }
                            setMode(1);
                        } else {
                            game.showMessage("\u5185\u529b\u4e0d\u8db3", 3);
                        }
                    }
                    return;

                case -7:
                    setMode(0);
                    break;
            }
        }
        int panelH = n < 3 ? 20 + n * 18 : 92;
        if (n == 0) {
            panelH = 38;
        }
        int panelTop = 320 - panelH >> 1;
        game.drawPanel(g, 0, panelTop, 240, panelH);
        if (n == 0) {
            g.setColor(5113350);
            g.drawString("\u4E0D\u4F1A\u4EFB\u4F55\u62DB\u6570", 120, panelTop + 10, 17);
        } else {
            int scroll = 0;
            if (spellCursor >= 4) {
                scroll = spellCursor - 4 + 1;
            }
            int visible = n - scroll <= 4 ? n - scroll : 4;
            int i = 0;
            do {
                if (i >= visible) {
                    break;
                }
                byte sid = game.heroes[hid].spells[i + scroll];
                g.setColor(5113350);
                if (slotMp[heroTarget] < Hero.skillCost[sid] / 2) {
                    g.setColor(8947848);
                }
                if (i + scroll == spellCursor) {
                    g.setColor(255);
                }
                g.drawString(game.skillNames.get(sid), 20, panelTop + 10 + i * 18, 20);
                g.drawString(new StringBuffer().append("\u6D88\u8017").append(Hero.skillCost[sid] / 2).toString(), 220, panelTop + 10 + i * 18, 24);
                i++;
            } while (true);
            if (spellCursor > 0) {
                Display.drawFlipped(game.imageBank.getImage(0), 120, panelTop, 33);
            }
            if (spellCursor < n - 1) {
                Display.graphics.drawImage(game.imageBank.getImage(0), 120, panelTop + panelH, 17);
            }
        }
    }

    public final void fillItemList(int cat, int subType) {
        itemList.delete(0, itemList.length());
        switch (cat) {
            case 1:
                for (int i = 4; i < itemCounts.length; i++) {
                    itemList.append((char) i);
                }

                break;

            case 2:
                filterByMask(-1, 255);
                break;

            case 3:
                filterItems(subType, 0, 4);
                for (int i = 0; i < candidateBuffer.length(); i++) {
                    itemList.append(candidateBuffer.charAt(i));
                }

                break;

            case 4:
                filterItems(subType, 5, 7);
                for (int i = 0; i < candidateBuffer.length(); i++) {
                    itemList.append(candidateBuffer.charAt(i));
                }

                break;

            case 0:
                filterItems(subType, 0, 7);
                for (int i = 0; i < candidateBuffer.length(); i++) {
                    itemList.append(candidateBuffer.charAt(i));
                }

                break;
        }
    }

    public final void loadItemFlags(byte[] data) {
        itemList.delete(0, itemList.length());
        int idx = 0;
        do {
            if (idx >= data.length) {
                break;
            }
            if (data[idx] > 0) {
                itemList.append((char) idx);
            }
            idx++;
        } while (true);
    }

    public final void filterByMask(int maskIndex, int mask2) {
        itemList.delete(0, itemList.length());
        int mask;
        if (maskIndex >= 0) {
            mask = Hero.filterMasks[maskIndex];
        } else {
            mask = 65535;
        }
        if (mask2 >= 0) {
            mask &= mask2;
        }
        int idx = 0;
        do {
            if (idx >= itemData.length() / 4) {
                break;
            }
            char equipId = itemData.charAt(idx << 2);
            char equipType = itemData.charAt((idx << 2) + 1);
            if (equipId > 0 && (mask & 1 << equipType) > 0) {
                itemList.append((char) idx);
            }
            idx++;
        } while (true);
    }

    public final void drawItemMenu(int y, Graphics g, int cursor) {
        switch (Display.key) {
            case -5:
            case -6:
            case 53:
                if (game.itemTab != 1 || game.state != 10) {
                    break;
                }
                if (itemField(pickedItem = itemList.charAt(cursor), 3) == 4) {
                    game.showMessage("\u5DF2\u7ECF\u662F\u6700\u597D\u54C1\u8D28", 2);
                    break;
                }
                if (gold >= 500) {
                    game.dialogMode = 8;
                    game.setState(15);
                    break;
                }
                game.showMessage("\u6253\u9020\u9700\u8981\uff15\uff10\uff10\u4E24\u94F6\u5B50\uff0C\u60A8\u7684\u94B1\u4E0D\u591F", 2);
                break;
        }
        int count;
        if ((count = itemList.length()) == 0) {
            g.setColor(5113350);
            g.drawString("\u6CA1\u6709\u6B64\u7C7B\u578B\u88C5\u5907", 120, 142, 17);
        } else {
            int scroll = 0;
            if (cursor >= 11) {
                scroll = cursor - 11 + 1;
            }
            int visible = count - scroll <= 11 ? count - scroll : 11;
            g.setColor(15049564);
            g.fillRect(0, y + (cursor - scroll) * 18, 240, 18);
            g.setColor(8937785);
            g.drawRect(0, y + (cursor - scroll) * 18, 240, 18);
            int i = 0;
            do {
                if (i >= visible) {
                    break;
                }
                char entry = itemList.charAt(i + scroll);
                g.setColor(5113350);
                if (i + scroll == itemCursor) {
                    g.setColor(255);
                }
                short equipId = (short) itemField(entry, 0);
                short plus = (short) itemField(entry, 2);
                short grade = (short) itemField(entry, 3);
                game.drawEquipName(equipId, plus, grade, 20, y + i * 18, 20);
                if (game.state == 16) {
                    g.drawImage(game.imageBank.getImage(71), 230, y + i * 18 + 18, 40);
                    g.drawString(new StringBuffer().append(GameWorld.calcItemPrice(equipId, plus, grade) / 4).append("").toString(), 212, y + i * 18, 24);
                }
                i++;
            } while (true);
            if (cursor > 0) {
                Display.drawFlipped(game.imageBank.getImage(0), 120, y, 33);
            }
            if (cursor < count - 1) {
                Display.graphics.drawImage(game.imageBank.getImage(0), 120, y + 18 * visible, 17);
            }
            char infoItem = itemList.charAt(cursor);
            drawItemStats(g, y + (cursor - scroll) * 18 + 18, (short) itemField(infoItem, 0), (short) itemField(infoItem, 2), (short) itemField(infoItem, 3));
        }
        if (game.itemTab == 1 && count != 0 && game.state == 10) {
            GameScreen.drawLeftSoftKey("\u6253\u9020", 0);
        }
    }

    public final void drawInventory(Graphics g, int cursor) {
        frameCount++;
        int n = itemList.length();
        if (frameCount > 2) {
            switch (Display.key) {
                case -5:
                case -6:
                case 53:
                    if (n > 0) {
                        potionItem = itemList.charAt(potionCursor);
                        if (targetsAll[potionItem] == 1) {
                            multiTarget = true;
                        } else {
                            multiTarget = false;
                        }
                    }
                    break;
            }
        }
        if (n == 0) {
            g.setColor(5113350);
            g.drawString("\u6CA1\u6709\u4EFB\u4F55\u836F\u54C1", 120, 160, 17);
        } else {
            int scroll = 0;
            if (cursor >= 11) {
                scroll = cursor - 11 + 1;
            }
            int visible = n - scroll <= 11 ? n - scroll : 11;
            g.setColor(15049564);
            g.fillRect(0, 70 + (cursor - scroll) * 18, 240, 18);
            g.setColor(8937785);
            g.drawRect(0, 70 + (cursor - scroll) * 18, 240, 18);
            int i = 0;
            do {
                if (i >= visible) {
                    break;
                }
                char itemId = itemList.charAt(i + scroll);
                g.setColor(5113350);
                g.drawString(itemNameTable.get(itemId), 20, 70 + i * 18, 20);
                if (game.state != 16 && game.state != 15) {
                    g.drawString(new StringBuffer().append("\u6570\u91CF").append(itemCounts[itemId]).toString(), 220, 70 + i * 18, 24);
                } else {
                    g.drawImage(game.imageBank.getImage(71), 230, 70 + i * 18 + 18, 40);
                    g.drawString(new StringBuffer().append(GameWorld.calcBasePrice(itemId)).append("").toString(), 212, 70 + i * 18, 24);
                }
                i++;
            } while (true);
            if (cursor > 0) {
                Display.drawFlipped(game.imageBank.getImage(0), 120, 70, 33);
            }
            if (cursor < n - 1) {
                Display.graphics.drawImage(game.imageBank.getImage(0), 120, 70 + visible * 18, 17);
            }
            drawItemDetail(g, 70 + (cursor - scroll) * 18 + 18, itemList.charAt(cursor));
        }
    }

    private void drawInventoryPanel(Graphics g) {
        int panelY;
        int n = itemList.length();
        if (frameCount > 2) {
            switch (Display.key) {
                case -1:
                case 50:
                    if (n > 0) {
                        potionCursor = Display.prevIndex(potionCursor, n, false);
                    }
                    break;

                case -2:
                case 56:
                    if (n > 0) {
                        potionCursor = Display.nextIndex(potionCursor, n, false);
                    }
                    break;

                case -5:
                case -6:
                case 53:
                    if (n > 0) {
                        potionItem = itemList.charAt(potionCursor);
                        if (targetsAll[potionItem] == 1) {
                            multiTarget = true;
                        } else {
                            multiTarget = false;
                        }
                        casterSlot = heroTarget;
                        setMode(4);
                    }
                    return;

                case -7:
                    setMode(0);
                    return;
            }
        }
        int panelH = n < 3 ? 20 + n * 18 : 92;
        if (n == 0) {
            panelH = 38;
        }
        panelY = 320 - panelH >> 1;
        game.drawPanel(g, 0, panelY, 240, panelH);
        if (n == 0) {
            g.setColor(5113350);
            g.drawString("\u6CA1\u6709\u4EFB\u4F55\u836F\u54C1", 120, panelY + 10, 17);
            return;
        }
        int scroll = 0;
        if (potionCursor >= 4) {
            scroll = potionCursor - 4 + 1;
        }
        int visible = n - scroll <= 4 ? n - scroll : 4;
        int i = 0;
        do {
            if (i >= visible) {
                break;
            }
            char itemId = itemList.charAt(i + scroll);
            g.setColor(5113350);
            if (i + scroll == potionCursor) {
                g.setColor(255);
            }
            g.drawString(itemNameTable.get(itemId), 20, panelY + 10 + i * 18, 20);
            g.drawString(new StringBuffer().append("\u6570\u91CF").append(itemCounts[itemId]).toString(), 220, panelY + 10 + i * 18, 24);
            i++;
        } while (true);
        if (potionCursor > 0) {
            Display.drawFlipped(game.imageBank.getImage(0), 120, panelY, 33);
        }
        if (potionCursor < n - 1) {
            Display.graphics.drawImage(game.imageBank.getImage(0), 120, panelY + panelH, 17);
        }
        drawItemDetail(g, panelY + panelH + 20, itemList.charAt(potionCursor));
    }

    static int mainItemAttack(int id, int quality, int enchant) {
        if (id < 0) {
            return 0;
        }
        int atk = 0;
        if ((atk = attackBase[id]) > 0) {
            atk = atk + quality + (enchant << 1) + itemBonus[id];
        }
        return atk;
    }

    static int mainItemDef(int id, int quality, int enchant) {
        if (id < 0) {
            return 0;
        }
        int def = 0;
        if ((def = defenseBase[id]) > 0) {
            def = def + quality + (enchant << 1) + itemBonus[id];
        }
        return def;
    }

    static int mainItemCrit(int id, int enchant) {
        if (id < 0) {
            return 0;
        }
        int crit = 0;
        if ((crit = critRate[id]) > 0) {
            crit = crit + enchant + itemBonus[id] / 2;
            if (crit > 80) {
                crit = 80;
            }
        }
        return crit;
    }

    static int mainItemMagic(int id, int quality, int enchant) {
        if (id < 0) {
            return 0;
        }
        int mag = 0;
        if ((mag = magicBase[id]) > 0) {
            mag = mag + quality + (enchant << 1) + itemBonus[id];
        }
        return mag;
    }

    private void drawDelta(Graphics g, int delta, boolean decrease,
            int x, int y, int anchor) {
        if (game.state != 13) {
            return;
        }
        if (decrease) {
            GameScreen.drawOutlinedText(g, new StringBuffer().append("-").append(delta).toString(), x, y, 16711680, 5113350, 24);
        } else {
            GameScreen.drawOutlinedText(g, new StringBuffer().append("+").append(delta).toString(), x, y, 65280, 5113350, 24);
        }
    }

    // compares the item with the gear in the selected hero's selected slot
    public final void drawItemStats(Graphics g, int y, int id, int quality, int enchant) {
        if (id < 0) {
            return;
        }
        if (itemType[id] == 8) {
            return;
        }
        g.drawImage(game.imageBank.getImage(98), 120, y, 17);
        g.setColor(0);
        short wornId = game.heroes[game.equipHero].equipId[game.selectedSlot];
        short wornQuality = game.heroes[game.equipHero].equipPlus[game.selectedSlot];
        short wornEnchant = game.heroes[game.equipHero].equipGrade[game.selectedSlot];
        int newVal;
        int oldVal;
        if ((newVal = mainItemAttack(id, quality, enchant)) > 0) {
            GameScreen.drawOutlinedText(g, new StringBuffer().append("\u653B\u51FB+").append(newVal).toString(), 4, y + 5, 16645980, 5113350, 20);
            oldVal = mainItemAttack(wornId, wornQuality, wornEnchant);
            drawDelta(g, Math.abs(newVal - oldVal), oldVal >= newVal, 116, y + 5, 24);
        }
        if ((newVal = mainItemDef(id, quality, enchant)) > 0) {
            GameScreen.drawOutlinedText(g, new StringBuffer().append("\u9632\u5FA1+").append(newVal).toString(), 124, y + 5, 16645980, 5113350, 20);
            oldVal = mainItemDef(wornId, wornQuality, wornEnchant);
            drawDelta(g, Math.abs(newVal - oldVal), oldVal >= newVal, 235, y + 5, 24);
        }
        if ((newVal = mainItemMagic(id, quality, enchant)) > 0) {
            GameScreen.drawOutlinedText(g, new StringBuffer().append("\u529F\u529B+").append(newVal).toString(), 4, y + 5 + 18, 16645980, 5113350, 20);
            oldVal = mainItemMagic(wornId, wornQuality, wornEnchant);
            drawDelta(g, Math.abs(newVal - oldVal), oldVal >= newVal, 116, y + 5 + 18, 24);
        }
        if ((newVal = mainItemCrit(id, enchant)) > 0) {
            GameScreen.drawOutlinedText(g, new StringBuffer().append("\u66B4\u51FB+").append(newVal).toString(), 124, y + 5 + 18, 16645980, 5113350, 20);
            oldVal = mainItemCrit(wornId, wornEnchant);
            drawDelta(g, Math.abs(newVal - oldVal), oldVal >= newVal, 235, y + 5 + 18, 24);
        }
    }

    private void drawItemDetail(Graphics g, int y, int itemId) {
        g.drawImage(game.imageBank.getImage(98), 120, y, 17);
        g.setColor(0);
        short hp = healHp[itemId];
        short mp = healMp[itemId];
        byte kind = targetsAll[itemId];
        String info = "";
        String attrs = "";
        if (kind == 0) {
            info = new StringBuffer().append(info).append("\u5355\u4F53+").toString();
        } else {
            info = new StringBuffer().append(info).append("\u5168\u4F53+").toString();
        }
        if (hp > 0) {
            attrs = new StringBuffer().append(attrs).append(hp).append("\u751F\u547D").toString();
        }
        if (mp > 0) {
            attrs = new StringBuffer().append(attrs).append(mp).append("\u5185\u529B").toString();
        }
        GameScreen.drawOutlinedText(g, info, 120, y + 5, 16645980, 5113350, 17);
        GameScreen.drawOutlinedText(g, attrs, 120, y + 5 + 18, 16645980, 5113350, 17);
    }

    public final void drawParticles(Graphics g) {
        if (MapView.sceneEffects[MapView.mapId] == 0) {
            return;
        }
        switch (sceneMode) {
            default:
                break;

            case 2: {
                game.drawBackgroundTiles(g);
                int i = 0;
                do {
                    if (i >= particleCount) {
                        break;
                    }
                    particleY[i] += 5 + (particleKind[i] << 2);
                    particleX[i] += 5 + (particleKind[i] << 2);
                    if (particleX[i] > 240) {
                        particleX[i] -= 240;
                    }
                    particleY[i] %= 320;
                    g.drawImage(game.imageBank.getImage(92 + particleKind[i]), particleX[i], particleY[i], 3);
                    i++;
                } while (true);
                break;
            }

            case 3: {
                int i = 0;
                do {
                    if (i >= particleCount) {
                        break;
                    }
                    particleY[i] += 5 + (particleKind[i] << 2);
                    particleX[i] -= 5 + (particleKind[i] << 2) << 1;
                    if (particleX[i] < 0) {
                        particleX[i] += 240;
                    }
                    particleY[i] %= 320;
                    g.drawImage(game.imageBank.getImage(47 + particleKind[i]), particleX[i], particleY[i], 3);
                    i++;
                } while (true);
                break;
            }

            case 5: {
                int frame = (GameScreen.frameCount / 3) % 4;
                int pi = 0;
                do {
                    if (pi >= particleCount) {
                        break;
                    }
                    g.drawImage(game.imageBank.getImage(6 + particleTypes[pi]), particleXTable[frame * particleCount + pi], particleYTable[frame * particleCount + pi], 20);
                    pi++;
                } while (true);
                break;
            }

            case 4:
                game.drawBackgroundTiles(g);
                break;

            case 1: {
                int j = 0;
                do {
                    if (j >= particleCount) {
                        break;
                    }
                    particleY[j]++;
                    particleX[j] -= 5 + (particleKind[j] << 2) >> 1;
                    if (particleX[j] < 0) {
                        particleX[j] += 240;
                        particleY[j] %= 106;
                    }
                    g.drawImage(game.imageBank.getImage(1 + particleKind[j]), particleX[j], particleY[j], 3);
                    j++;
                } while (true);
                break;
            }
        }
    }

    public final void startParticles(int weather) {
        sceneMode = weather;
        switch (sceneMode) {
            case 1:
                particleCount = 1;
                particleX = new int[particleCount];
                particleY = new int[particleCount];
                particleKind = new int[particleCount];
                for (int i = 0; i < particleCount; i++) {
                    particleX[i] = 240;
                    particleY[i] = Display.randomInt(106, 213);
                    particleKind[i] = Display.randomInt(0, 1);
                }

                break;

            case 2:
            case 3:
                particleCount = 20;
                particleX = new int[particleCount];
                particleY = new int[particleCount];
                particleKind = new int[particleCount];
                for (int i = 0; i < particleCount; i++) {
                    particleX[i] = Display.randomInt(0, 160);
                    particleY[i] = Display.randomInt(0, 213);
                    particleKind[i] = Display.randomInt(0, 1);
                }

                break;

            case 5:
                particleCount = 8;
                break;
        }
    }

    public final void saveGame(int slot) {
        Display.writeInt(1, 1, slot);
        Display.writeInt(gold, 50, slot);
        Display.writeInt(MapView.mapId, 145, slot);
        Display.writeInt(game.heroIndex, 118481, slot);
        int i = 0;
        do {
            if (i >= 8) {
                break;
            }
            Display.writeInt(game.heroes[i].hp, 1634, i + (slot << 3));
            i++;
        } while (true);
        i = 0;
        do {
            if (i >= 8) {
                break;
            }
            Display.writeInt(heroLocked[i], 25153, i + (slot << 3));
            i++;
        } while (true);
        i = 0;
        do {
            if (i >= 8) {
                break;
            }
            Display.writeInt(heroInParty[i], 25537, i + (slot << 3));
            i++;
        } while (true);
        i = 0;
        do {
            if (i >= 8) {
                break;
            }
            Display.writeInt(game.heroes[i].spellCount, 32449, i + (slot << 3));
            i++;
        } while (true);
        i = 0;
        do {
            if (i >= 8) {
                break;
            }
            Display.writeInt(game.heroes[i].mp, 2402, i + (slot << 3));
            i++;
        } while (true);
        i = 0;
        do {
            if (i >= 8) {
                break;
            }
            Display.writeInt(game.heroes[i].level, 3169, i + (slot << 3));
            i++;
        } while (true);
        i = 0;
        do {
            if (i >= 30) {
                break;
            }
            Display.writeInt(game.heroes[i].status, 3553, i + slot * 30);
            i++;
        } while (true);
        i = 0;
        do {
            if (i >= 30) {
                break;
            }
            if (game.heroes[i].active) {
                Display.writeInt(1, 193, i + slot * 30);
            } else {
                Display.writeInt(0, 193, i + slot * 30);
            }
            i++;
        } while (true);
        i = 0;
        do {
            if (i >= 30) {
                break;
            }
            Display.writeInt(game.heroes[i].templateId, 4993, i + slot * 30);
            i++;
        } while (true);
        i = 0;
        do {
            if (i >= 30) {
                break;
            }
            Display.writeInt(game.heroes[i].getX(), 6434, i + slot * 30);
            i++;
        } while (true);
        i = 0;
        do {
            if (i >= 30) {
                break;
            }
            Display.writeInt(game.heroes[i].getY(), 9314, i + slot * 30);
            i++;
        } while (true);
        i = 0;
        do {
            if (i >= 30) {
                break;
            }
            Display.writeInt(game.heroes[i].getFrame(), 12193, i + slot * 30);
            i++;
        } while (true);
        int j = 0;
        do {
            if (j >= 8) {
                break;
            }
            int k = 0;
            do {
                if (k >= 30) {
                    break;
                }
                Display.writeInt(game.heroes[j].spells[k], 13633, (j * 30) + k + slot * 240);
                k++;
            } while (true);
            j++;
        } while (true);
        j = 0;
        do {
            if (j >= 8) {
                break;
            }
            for (int k = 0; k < 4; k++) {
                Display.writeInt(game.heroes[j].equipId[k], 25921, ((j << 2) << 2) + (k << 2) + (slot << 7));
                Display.writeInt(game.heroes[j].equipType[k], 25921, ((j << 2) << 2) + (k << 2) + 1 + (slot << 7));
                Display.writeInt(game.heroes[j].equipPlus[k], 25921, ((j << 2) << 2) + (k << 2) + 2 + (slot << 7));
                Display.writeInt(game.heroes[j].equipGrade[k], 25921, ((j << 2) << 2) + (k << 2) + 3 + (slot << 7));
            }

            j++;
        } while (true);
        j = 0;
        do {
            if (j >= 4) {
                break;
            }
            Display.writeInt(reserveUnits[j], 32065, j + (slot << 3));
            j++;
        } while (true);
        j = 0;
        do {
            if (j >= itemCounts.length) {
                break;
            }
            Display.writeInt(itemCounts[j], 32833, j + slot * 30);
            j++;
        } while (true);
        Display.writeInt(itemData.length() / 4, 34274, slot);
        j = 0;
        do {
            if (j >= itemData.length()) {
                break;
            }
            if (j < 1200) {
                Display.writeInt((byte) itemData.charAt(j), 34369, j + slot * 1200);
            }
            j++;
        } while (true);
        for (j = 0; j < game.script.variables.length; j++) {
            Display.writeInt(game.script.variables[j], 91969, j + slot * 100);
        }

        j = 0;
        do {
            if (j >= eventFlags.length) {
                break;
            }
            Display.writeInt(eventFlags[j], 96769, j + (slot << 8));
            j++;
        } while (true);
        j = 0;
        do {
            if (j >= MapView.tileIds.length) {
                break;
            }
            Display.writeInt(MapView.tileIds[j], 109058, j + slot * 65);
            j++;
        } while (true);
        i = 0;
        do {
            if (i >= MapView.tileFlags.length) {
                break;
            }
            Display.writeInt(MapView.tileFlags[i], 115297, i + slot * 65);
            i++;
        } while (true);
        Display.writeInt(sceneMode, 118417, slot);
        int lvl = 3;
        i = 0;
        do {
            if (i >= 3) {
                break;
            }
            lvl += game.heroes[i].level;
            i++;
        } while (true);
        if (lvl > 150) {
            lvl = 150;
        }
        int old = Display.readInt(120548, 0);
        int pct;
        if (old < lvl) {
            Display.writeInt(lvl, 120548, 0);
            if ((pct = (lvl * 100) / 150) > 100) {
                pct = 100;
            }
            Display.writeByte((byte) pct, 120529);
        }
        Display.flush();
        Display.play(GameScreen.levelMusic);
    }

    public final void loadGame(int slot) {
        if (Display.readInt(1, slot) == 0) {
            return;
        }
        game.initGameData();
        gold = Display.readInt(50, slot);
        sceneMode = Display.readInt(118417, slot);
        MapView.mapId = Display.readInt(145, slot);
        game.heroIndex = Display.readInt(118481, slot);
        int i = 0;
        do {
            if (i >= 8) {
                break;
            }
            game.heroes[i].hp = Display.readInt(1634, i + (slot << 3));
            i++;
        } while (true);
        i = 0;
        do {
            if (i >= 8) {
                break;
            }
            game.heroes[i].mp = Display.readInt(2402, i + (slot << 3));
            i++;
        } while (true);
        i = 0;
        do {
            if (i >= 8) {
                break;
            }
            game.heroes[i].level = Display.readInt(3169, i + (slot << 3));
            i++;
        } while (true);
        i = 0;
        do {
            if (i >= 30) {
                break;
            }
            game.heroes[i].status = Display.readInt(3553, i + slot * 30);
            i++;
        } while (true);
        i = 0;
        do {
            if (i >= 8) {
                break;
            }
            heroLocked[i] = (byte) Display.readInt(25153, i + (slot << 3));
            i++;
        } while (true);
        i = 0;
        do {
            if (i >= 8) {
                break;
            }
            heroInParty[i] = (byte) Display.readInt(25537, i + (slot << 3));
            i++;
        } while (true);
        i = 0;
        do {
            if (i >= 8) {
                break;
            }
            game.heroes[i].spellCount = Display.readInt(32449, i + (slot << 3));
            i++;
        } while (true);
        i = 0;
        do {
            if (i >= 30) {
                break;
            }
            if (Display.readInt(193, i + slot * 30) == 1) {
                game.heroes[i].active = true;
            } else {
                game.heroes[i].active = false;
            }
            i++;
        } while (true);
        i = 0;
        do {
            if (i >= 30) {
                break;
            }
            game.heroes[i].templateId = Display.readInt(4993, i + slot * 30);
            i++;
        } while (true);
        try {
            for (i = 8; i < 30; i++) {
                game.heroes[i].setLook(game.heroes[i].templateId);
            }

        } catch (Exception e) {
        }
        i = 0;
        do {
            if (i >= 30) {
                break;
            }
            game.heroes[i].setX(Display.readInt(6434, i + slot * 30));
            i++;
        } while (true);
        i = 0;
        do {
            if (i >= 30) {
                break;
            }
            game.heroes[i].setY(Display.readInt(9314, i + slot * 30));
            i++;
        } while (true);
        i = 0;
        do {
            if (i >= 30) {
                break;
            }
            game.heroes[i].setFrame(Display.readInt(12193, i + slot * 30));
            i++;
        } while (true);
        int j = 0;
        do {
            if (j >= 8) {
                break;
            }
            int k = 0;
            do {
                if (k >= 30) {
                    break;
                }
                game.heroes[j].spells[k] = (byte) Display.readInt(13633, (j * 30) + k + slot * 240);
                Display.writeInt(game.heroes[j].spells[k], 13633, (j * 30) + k + slot * 240);
                k++;
            } while (true);
            j++;
        } while (true);
        j = 0;
        do {
            if (j >= 8) {
                break;
            }
            for (int k = 0; k < 4; k++) {
                game.heroes[j].equipId[k] = (byte) Display.readInt(25921, ((j << 2) << 2) + (k << 2) + (slot << 7));
                game.heroes[j].equipType[k] = (byte) Display.readInt(25921, ((j << 2) << 2) + (k << 2) + 1 + (slot << 7));
                game.heroes[j].equipPlus[k] = (byte) Display.readInt(25921, ((j << 2) << 2) + (k << 2) + 2 + (slot << 7));
                game.heroes[j].equipGrade[k] = (byte) Display.readInt(25921, ((j << 2) << 2) + (k << 2) + 3 + (slot << 7));
            }

            j++;
        } while (true);
        j = 0;
        do {
            if (j >= 4) {
                break;
            }
            reserveUnits[j] = (byte) Display.readInt(32065, j + (slot << 3));
            j++;
        } while (true);
        j = 0;
        do {
            if (j >= itemCounts.length) {
                break;
            }
            itemCounts[j] = (byte) Display.readInt(32833, j + slot * 30);
            j++;
        } while (true);
        int entryCount = Display.readInt(34274, slot);
        j = 0;
        do {
            if (j >= entryCount << 2) {
                break;
            }
            itemData.append((char) Display.readInt(34369, j + slot * 1200));
            j++;
        } while (true);
        for (j = 0; j < game.script.variables.length; j++) {
            game.script.variables[j] = (byte) Display.readInt(91969, j + slot * 100);
        }

        j = 0;
        do {
            if (j >= eventFlags.length) {
                break;
            }
            eventFlags[j] = (byte) Display.readInt(96769, j + (slot << 8));
            j++;
        } while (true);
        j = 0;
        do {
            if (j >= MapView.tileIds.length) {
                break;
            }
            MapView.tileIds[j] = (short) Display.readInt(109058, j + slot * 65);
            j++;
        } while (true);
        j = 0;
        do {
            if (j >= MapView.tileFlags.length) {
                break;
            }
            MapView.tileFlags[j] = (byte) Display.readInt(115297, j + slot * 65);
            j++;
        } while (true);
        game.unloadResources();
        GameScreen.setPendingState(GameScreen.STATE_GAMEPLAY);
        game.loadMap(MapView.mapId - 1, game.heroes[game.heroIndex].getX() >> 4, game.heroes[game.heroIndex].getY() >> 4);
        game.setState(0);
        game.needsRedraw = false;
        game.heroes[game.heroIndex].refresh();
        Display.play(GameScreen.levelMusic);
        startParticles(sceneMode);
        game.script.reset();
    }
}
