/*
 * Controls the farmer on a MIDP tile map. It turns direction keys into tile-by-tile walking with
 * collision tests and sidesteps, and it finds the context action for the tile ahead or underfoot:
 * villagers, pens, signs, water, beds, field work and fishing. A state machine in state joins the
 * parts. moveDirection, interact and performAction start a state, update advances it once per
 * tick, and draw paints it. finishAction, updateMovement or a scripted sequence ends at state 0
 * and refreshes actionHint. World data lives on the shared GameCanvas: cell layers, crops, tile
 * marks, inventory, seeds and eventFlags. This class reads and writes that data directly, next to
 * its own position, vitals, skills and quest progress. It also runs villager delivery requests
 * kept in eventFlags 31..43, the fishing minigame in fishingData, and the sleep, collapse and
 * wake-up cycle that ends in wakeUp.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class FarmerController {
    /**
     * Shared canvas holding the map, crops, marks, inventory, flags and helpers; nearly every
     * method reads or writes world state through it.
     */
    GameCanvas game;
    static byte sharedFlag;
    static final byte ACTION_HOE = 1;
    static final byte ACTION_WATER = 2;
    static final byte ACTION_PLANT = 3;
    static final byte ACTION_HARVEST = 4;
    static final byte ACTION_FEED = 5;
    static final byte ACTION_MILK = 6;
    static final byte ACTION_SHEAR = 7;
    static final byte ACTION_SELL = 8;
    static final byte ACTION_SLEEP = 9;
    static final byte ACTION_TALK = 10;
    static final byte ACTION_GIVE = 11;
    static final byte ACTION_SHOP = 12;
    static final byte ACTION_CARRY = 13;
    static final byte ACTION_ROD = 14;
    static final byte ACTION_SPECIAL = 72;
    static final int MAX_ENERGY = 4;
    static final int MIN_PAUSE = 3;
    /**
     * State machine value read by update and draw. 0 is idle, 1 walking, 2 a short pause after
     * turning, 3 a timed action, 4 fishing, 5 collapsed, 9 asleep and 10 carried home after a
     * collapse. 6, 7, 8 and 11 to 14 run scripted animations.
     */
    int state;
    /**
     * Copy of game.currentMap, refreshed after each loadMap in enterDoor, wakeUp and update state
     * 10. Some checks read this copy and others read currentMap directly.
     */
    int mapId;
    /**
     * Grid cell of the farmer, used as cellIds[tileRow][tileCol]. It changes only when a step
     * completes, a door is taken or a scripted reset places him.
     */
    int tileRow;
    int tileCol;
    /**
     * Direction 0..3. 0 steps to tileCol-1, 1 to tileCol+1, 2 to tileRow+1 and 3 to tileRow-1. The
     * same coding is used for doors, neighbour lookups and sprite rows (facing*3).
     */
    int facing;
    /**
     * Pixel offsets inside the step in progress. draw adds them to the screen position, and
     * updateMovement zeroes both when the step completes.
     */
    int rowOffset;
    int colOffset;
    /**
     * Pixels moved per walking tick, recomputed on every updateMovement call.
     */
    int stepSize;
    /**
     * Direction of the sidestep currently used to get round an obstacle, or -1. A free step clears
     * it.
     */
    int detourDir;
    /**
     * Ticks left in state 2, counted down by update.
     */
    int waitTimer;
    /**
     * Two counters whose meaning depends on state. Walking uses [0] as a 0..3 cycle and [1] as the
     * leg frame. Fishing, sleep and collapse use [0] as the phase and [1] as a tick counter.
     */
    byte[] animFrame = new byte[2];
    /**
     * Last type passed to loadActionFrames. It starts at -1 so the first load always happens.
     */
    int lastAnimation;
    /**
     * Timed action record: [0] action type from performAction, [1] animation frame, [2] tick
     * counter, and [3] an extra value. The extra value is the harvested crop id, the can-fill
     * toggle, or the item-use reward kind.
     */
    byte[] currentTask;
    /**
     * [0] is the icon drawn over the head (-1 for none) and [1] is reset to 0 whenever [0] is set.
     * [2] and [3] keep the slot and icon of a non-head setIcon call.
     */
    byte[] emoteIcons;
    /**
     * Ticks before the following pet begins its own step, counted down in updateMovement.
     */
    byte petStepDelay;
    /**
     * Cached result of findActionHint, used as the code of what the action key would do. -1 means
     * nothing.
     */
    byte actionHint = -1;
    /**
     * Label for the current hint, or empty. findActionHint clears it first, then the hint helpers
     * fill it in.
     */
    String hintText = "";
    /**
     * True when the hint refers to the tile under the farmer rather than something in front of
     * him.
     */
    boolean hintOnOwnTile = false;
    /**
     * Set by addVitals on every call except mode 3; update state 5 waits for it before carrying a
     * collapsed farmer home.
     */
    boolean moved;
    /**
     * Skill levels by index. 0 to 3 set action speed, 1 also clearing speed, 3 can capacity, 4, 5
     * and 6 the range of weeding, plowing and watering, and 7 the repayment hint. 8 adds inventory
     * slots, 9 allows fishing, and 11 lowers the walking cost.
     */
    byte[] skillLevels;
    /**
     * [0] is the story step. [1] marks the story dialog flow: -3 at start, -1 when a letter
     * appears, 0 after readLetter, -5 after completeTask and -7 after a forced sleep event.
     */
    byte[] questProgress = new byte[2];
    String playerName = "洛伊";
    /**
     * [0] is the value that collapses the farmer at 0, [1] is stamina; addVitals keeps both at
     * most 5000.
     */
    int[] vitals = new int[2];
    /**
     * Cycles 0..3 in finishAction to rotate tutorial tips 24..27.
     */
    byte tutorialTipIndex;
    byte tickCount = 0;
    /**
     * [0] records how the current sleep began and [1] the wake hour. startSleep sets 0 with hour
     * 5, a collapse sets 1, and 2 and 3 give faster recovery.
     */
    byte[] sleepPlan = new byte[2];
    /**
     * Herd bubble: [0] is the number of draw calls it still shows, [1] picks the gather or
     * disperse text.
     */
    byte[] bubbleState = new byte[2];
    /**
     * Fishing data. [0] and [1] are the float offsets, [2] lowers and [3] raises drift chances,
     * and [4] and [5] are the fishing area origin. [6] is a phase timer or bob toggle, [7] the
     * fight countdown, and [8] the divisor for the tension bar.
     */
    int[] fishingData;
    /**
     * Scratch for item-use rewards: [0] is the roll and then the reward value, [1] the seed slot.
     * draw reads [2] only when the array is long enough.
     */
    int[] rewards;
    /**
     * Pen slot 0..3 chosen in interactFacing and read by performAction, update and finishAction.
     */
    int penSlot;
    /**
     * Actor slot recorded when a villager opens popup 80 instead of talking.
     */
    int lastNpcIndex;
    int pendingAction;
    int walkFrame;
    /**
     * Nine villager ids in three bands of three. advanceRequests draws from the band that matches
     * story progress, and showRequestDialog has a greeting and thanks line for each id.
     */
    byte[] requestNpcIds = {6, 7, 10, 25, 27, 28, 40, 43, 45};
    int[][] weightTable = {{1, -29, 18, -29, 17, -26}, {0, -27, 7, -35, 3, -32}, {22, -22, 9, -32, 10, -29},
        {-1, -22, 11, -32, 11, -30}};

    /**
     * Keeps the canvas only; init must run before currentTask, emoteIcons or skillLevels are
     * touched.
     */
    public FarmerController(GameCanvas game) {
        this.game = game;
    }

    /**
     * Sets the starting position, facing and empty task, icon and skill arrays. vitals starts
     * full at 5000 and 5000.
     */
    public void init() {
        this.detourDir = -1;
        this.lastAnimation = -1;
        // Start cell (8,10) facing 1. The other position fields stay at their default 0.
        this.tileRow = 8;
        this.tileCol = 10;
        this.facing = 1;
        // Four action bytes, four icon bytes (head icon and slot marked empty with -1) and fifteen
        // skill levels, all at level 0.
        this.currentTask = new byte[4];
        this.emoteIcons = new byte[4];
        this.emoteIcons[2] = this.emoteIcons[0] = -1;
        this.skillLevels = new byte[15];
        this.emoteIcons[0] = -1;
        this.vitals[0] = 5000;
        this.vitals[1] = 5000;
        this.questProgress[0] = 0;
        // The marker starts at -3, so the letter check in wakeUp (which needs -2) stays off until
        // other code changes it.
        this.questProgress[1] = -3;
    }

    /**
     * Starts a new day in the house at (12,11) on map 60. It applies the hour's NPC schedule,
     * loads the map, and places or removes NPC 37. It shows any dialog owed from the night,
     * restores NPC 10 when eventFlags[5] is 3, and may trigger the quest check or a letter. It
     * then resets state to 0 and places the day's visitor.
     */
    public void wakeUp() {
        if (GameCanvas.hashMismatch7()) {
            return;
        }
        // The schedule is applied before the map loads; eventFlags[11], which addVitals and the
        // collapse check compare, restarts at 0.
        this.game.npcManager.applyHourSchedule(this.game.hour);
        this.game.eventFlags[11] = 0;
        this.facing = 3;
        this.tileRow = 12;
        this.tileCol = 11;
        // The view is centred on the new cell before the map is swapped, and mapId is copied from
        // currentMap after loadMap.
        this.game.centerView(this.tileRow, this.tileCol);
        this.game.gameMap.loadMap(60);
        this.mapId = this.game.currentMap;
        // modes[2] % 5 == 1 holds on days 1, 6, 11 and so on. On those days NPC 37 is placed on
        // map 50 at (12,16) unless npcData[37][0] already reads 50, and on other days it is
        // removed if it still reads 50.
        if (this.game.modes[2] % 5 == 1 && this.game.npcManager.npcData[37][0] != 50) {
            this.game.npcManager.placeNpc(37, 50, 12, 16);
        } else if (this.game.modes[2] % 5 != 1 && this.game.npcManager.npcData[37][0] == 50) {
            this.game.npcManager.removeNpc(37);
        }
        // eventFlags[0] is set by a collapse or by a forced new day. The morning after, the farmer
        // faces 0 and gets dialog 34 or 37 depending on eventFlags[10], and the flag is cleared.
        if (this.game.eventFlags[0] == 1) {
            this.game.eventFlags[0] = 0;
            this.facing = 0;
            if (this.game.eventFlags[10] == 0) {
                this.game.showDialog(7, 34, "");
            } else {
                this.game.showDialog(7, 37, "");
            }
        }
        // NPC 10 is placed back at the map, row and col saved in npcData[10][16..18], the schedule
        // is reapplied and its default line becomes 25.
        if (this.game.eventFlags[5] == 3) {
            this.game.npcManager.placeNpc(10, this.game.npcManager.npcData[10][16], this.game.npcManager.npcData[10][17], this.game.npcManager.npcData[10][18]);
            this.game.npcManager.npcData[10][19] = 0;
            this.game.npcManager.applyHourSchedule(this.game.hour);
            this.game.eventFlags[5] = 0;
            this.game.npcManager.npcData[10][5] = 25;
        }
        // The quest check is skipped while game.state is 6; the flag then stays set, so it runs on
        // a later morning.
        if (this.game.eventFlags[21] == 1) {
            if (this.game.state != 6) {
                checkQuest();
            }
        } else if (this.sleepPlan[0] < 3 && this.game.eventFlags[9] == 0 && this.questProgress[1] == -2 && this.game.modes[2] > 1
                && this.questProgress[0] <= 48) {
            // A letter appears when sleepPlan[0] is below 3, eventFlags[9] is 0, the marker is -2,
            // the day is past 1 and the step is at most 48. The marker moves to -1 and cell (7,11)
            // is redrawn before the notice dialog.
            this.questProgress[1] = -1;
            this.game.drawCell(this.game.worldGraphics, 7, 11, 7 * this.game.tileSize - this.game.scrollX, 11 * this.game.tileSize - this.game.scrollY);
            this.game.showDialog(0, 34, "");
        }
        // Whatever happened above, the farmer ends idle, and the clock and top bar are marked for
        // refresh.
        this.state = 0;
        this.game.updateClockTiming();
        this.game.topBarDirty = true;
        this.game.redrawRequested = true;
        // Visitors are rebuilt daily: NPCs 62 and 63 are removed first, then at most one is placed
        // by today's schedule entry.
        this.game.eventFlags[14] = 0;
        this.game.npcManager.removeNpc(62);
        this.game.npcManager.removeNpc(63);
        // modes[2] is the 1-based day, so visitorSchedule is read at day-1.
        if (this.game.visitorSchedule[this.game.modes[2] - 1] == 1) {
            // Code 1 places NPC 62 on map 10 at (3,6). Codes 2, 3 and 4 place NPC 63 on maps 0, 1
            // and 2. Any other code leaves no visitor.
            this.game.npcManager.placeNpc(62, 10, 3, 6);
        } else if (this.game.visitorSchedule[this.game.modes[2] - 1] == 2) {
            this.game.npcManager.placeNpc(63, 0, 18, 9);
        } else if (this.game.visitorSchedule[this.game.modes[2] - 1] == 3) {
            this.game.npcManager.placeNpc(63, 1, 9, 2);
        } else if (this.game.visitorSchedule[this.game.modes[2] - 1] == 4) {
            this.game.npcManager.placeNpc(63, 2, 2, 4);
        }
    }

    /**
     * Quest check shown when eventFlags[21] is set: modes[0] at 5 or more picks an ending line,
     * otherwise event 50 or the final step at questProgress 49.
     */
    public void checkQuest() {
        // From modes[0] 5 onward the line depends only on the step: below 49, exactly 49 (which
        // advances to 50), or beyond. eventFlags[21] is not cleared on this path, so the check
        // repeats every morning.
        if (this.game.modes[0] >= 5) {
            if (this.questProgress[0] < 49) {
                this.game.showDialog(0, 718, "");
            } else if (this.questProgress[0] == 49) {
                this.game.showDialog(0, 534, "");
                this.questProgress[0] = 50;
            } else {
                this.game.showDialog(0, 722, "");
            }
        } else if (this.questProgress[0] < 50 && this.game.eventFlags[9] == 0) {
            // This branch runs only below step 50 and while eventFlags[9] is 0. Step 49 finishes
            // the chain with dialog 534, earlier steps run event 50, and then eventFlags[21] is
            // cleared.
            if (this.questProgress[0] >= 49) {
                this.game.showDialog(0, 534, "");
                this.questProgress[0] = 50;
            } else {
                this.game.npcManager.runEvent(50);
            }
            this.game.eventFlags[21] = 0;
        }
    }

    /**
     * Starts normal sleep: state 9, phase 0, waking at hour 5 (sleepPlan[1]).
     */
    public void startSleep() {
        this.animFrame[0] = 0;
        this.animFrame[1] = 0;
        this.state = 9;
        this.tickCount = 0;
        // Clears the counter that addVitals (16 and up) and the collapse check (15 and up) compare
        // against.
        this.game.eventFlags[11] = 0;
        this.game.soundPlayer.play(0, false);
        // sleepPlan[0] 0 means an ordinary bed sleep; update wakes it when game.hour equals
        // sleepPlan[1].
        this.sleepPlan[0] = 0;
        this.sleepPlan[1] = 5;
    }

    /**
     * Opens the letter for the current step: it sets the marker to 0, redraws cell (7,11) and
     * shows dialog table 98 at index questProgress[0] under a fixed title. It then clears
     * gameMap.itemId.
     */
    public void readLetter() {
        if (GameCanvas.hashMismatch17()) {
            return;
        }
        this.questProgress[1] = 0;
        this.game.drawCell(this.game.worldGraphics, 7, 11, 7 * this.game.tileSize - this.game.scrollX, 11 * this.game.tileSize - this.game.scrollY);
        this.game.showDialog(98, this.questProgress[0], "信");
        this.game.gameMap.itemId = -1;
    }

    /**
     * Advances the quest step. Step 12 enables NPC 11, reaching 17 sets eventFlags[12] and reaching 34
     * sets eventFlags[16].
     */
    public void completeTask() {
        this.game.showNotice("任务完成", 2);
        this.game.gameMap.itemId = -1;
        // NPC 11 is loaded while step 12 is being completed, before the counter moves on to 13.
        if (this.questProgress[0] == 12) {
            this.game.npcManager.loadNpc(11);
        }
        this.questProgress[0]++;
        if (this.questProgress[0] == 17) {
            this.game.eventFlags[12] = 1;
        } else if (this.questProgress[0] == 34) {
            this.game.eventFlags[16] = 1;
        }
        this.game.coins[5] = -1;
        // The marker -5 differs from every value the letter check in wakeUp accepts.
        this.questProgress[1] = -5;
    }

    /**
     * Handles one directional key press, and only while the farmer stands still (state 0) and
     * eventFlags[15] is not 3. If the step is blocked it tries to slide around the obstacle before
     * giving up. Any turn that fails to start a step still refreshes the action hint.
     */
    public void moveDirection(int move) {
        // Remembers the facing before this press. A press in a new direction against a blocked
        // tile then only turns, while a repeated press tries a sidestep.
        int lastDir = this.facing;
        if ((this.state == 0) && (this.game.eventFlags[15] != 3)) {
            // Facing changes even when no step can start, so the sprite and the hint follow the
            // key.
            this.facing = move;
            // Mode 0 tests walls, solid objects, actors, herd animals on map 50 and occupied pen
            // slots.
            if (canStep(move, this.tileRow, this.tileCol, 0)) {
                this.state = 1;
                // A free step ends any sidestep, so the next blocked press starts a fresh search.
                this.detourDir = -1;
                if (this.game.petManager.selected >= 0 && this.game.petManager.mode != 1) { //pet following
                    // The pet waits a random few ticks before following, counted down in
                    // updateMovement.
                    this.petStepDelay = (byte) this.game.randomInt(3);
                }
            } else {
                // detourDir is -1 when no detour is under way. When it is 0..3, the farmer keeps
                // using the direction chosen for the last detour, so holding the key keeps sliding
                // the same way.
                if (this.detourDir == -1) {
                    // Cell directly in front, using the same facing-to-offset mapping as canStep.
                    int checkRow = this.tileRow;
                    int checkCol = this.tileCol;
                    switch (this.facing) {
                    case 0:
                        checkCol--;
                        break;
                    case 1:
                        checkCol++;
                        break;
                    case 2:
                        checkRow++;
                        break;
                    case 3:
                        checkRow--;
                        break;
                    }
                    // An NPC, the fixed cell or a WA object in front counts as solid for
                    // isFreeTile. No sidestep is tried, and only a door on the farmer's own tile
                    // that matches the facing can move him.
                    if (!isFreeTile(checkRow, checkCol)) {
                        enterDoor();
                    } else if (lastDir == this.facing) {
                        // Same direction pressed again into a wall or object: chooseDetour returns
                        // the sideways direction toward the nearest gap, or -1.
                        move = chooseDetour();
                    } else { //change direction
                        // A new direction into a wall only turns: state 2 holds for 6 ticks. move
                        // still names the blocked direction, so the step test below fails.
                        this.state = 2;
                        this.waitTimer = 6;
                        enterDoor();
                    }
                } else if (this.detourDir >= 0) {
                    // While a sidestep is under way, the same sideways direction is reused without
                    // searching again.
                    move = this.detourDir;
                }
                // move may be -1 when chooseDetour found no gap within 5 tiles; the state then
                // stays unchanged.
                if ((move >= 0) && canStep(move, this.tileRow, this.tileCol, 0)) {
                    // The sidestep becomes the facing so the walk animation and updateMovement
                    // move sideways, and detourDir remembers it for the next press.
                    this.facing = move;
                    this.state = 1;
                    this.detourDir = move;
                    if (this.game.petManager.selected >= 0 && this.game.petManager.mode != 1) {
                        this.petStepDelay = (byte) this.game.randomInt(3);
                    }
                }
                // Whether or not a step started, the hint is recomputed for the new facing.
                this.actionHint = findActionHint();
            }
        }
    }

    /**
     * Turns a facing into its neighbour offset and asks canMoveTo. Mode passes through: 0 runs
     * every test, 1 only walls and objects, 2 only actors. A dir outside 0..3 returns false.
     */
    boolean canStep(int dir, int row, int col, int mode) {
        return ((dir == 0) && canMoveTo(row, col, 0, -1, dir, mode))
                || (dir == 1) && canMoveTo(row, col, 0, 1, dir, mode)
                || (dir == 2) && canMoveTo(row, col, 1, 0, dir, mode)
                || (dir == 3) && canMoveTo(row, col, -1, 0, dir, mode);
    }

    /**
     * Chooses a sidestep when the way ahead is blocked. For facing 0 or 1 it scans up to five rows
     * up and down, and for 2 or 3 up to five columns either side. It looks for the first cell from
     * which a step in the facing direction is open, and only if the first sideways move itself is
     * open. Cells between are not tested. The nearer side wins, a tie goes by tileRow against half
     * of mapWidth, and -1 means neither side has a gap.
     */
    int chooseDetour() {
        byte[] distances = new byte[2];
        // Sentinels -100 and 100 mean no gap on that side; any real hit lies in -5..-1 or 1..5.
        distances[0] = -100;
        distances[1] = 100;
        int dir = -1;

        if ((this.facing == 0) || (this.facing == 1)) {
            // Column step of the facing: facing 0 gives -1 and facing 1 gives +1.
            int sign = this.facing * 2 - 1;
            if (canMoveTo(this.tileRow, this.tileCol, -1, 0, 3, 0)) {
                for (byte i = -1; i >= -5; i--) { //check up section
                    if (canMoveTo(this.tileRow + i, this.tileCol, 0, sign, this.facing, 0)) {
                        distances[0] = i;
                        // Writing -100 ends the scan at the first hit, so distances[0] keeps the
                        // nearest gap.
                        i = -100;
                    }
                }
            }
            if (canMoveTo(this.tileRow, this.tileCol, 1, 0, 2, 0)) {
                for (byte i = 1; i <= 5; i++) { //check down section
                    if (canMoveTo(this.tileRow + i, this.tileCol, 0, sign, this.facing, 0)) {
                        distances[1] = i;
                        i = 100;
                    }
                }
            }

            // Example: a gap two rows up and none down gives distances -2 and 100. 2 is not
            // greater than 100, so dir becomes 3 (up). With no gap up and one three rows down, 100
            // > 3 picks dir 2.
            if ((distances[0] > -100) || (distances[1] < 100)) {
                if (-distances[0] > distances[1]) { //down is closer
                    dir = 2;
                } else if (-distances[0] == distances[1]) { //both sides has same distance
                    if (this.tileRow <= this.game.mapWidth / 2) {
                        dir = 2; //down
                    } else {
                        dir = 3; //up
                    }
                } else { //up is closer
                    dir = 3;
                }
            }
        } else if ((this.facing == 2) || (this.facing == 3)) {
            // Row step of the facing: facing 2 gives (3%2)*2-1 = +1 and facing 3 gives (4%2)*2-1 =
            // -1.
            int sign = (this.facing + 1) % 2 * 2 - 1;
            if (canMoveTo(this.tileRow, this.tileCol, 0, -1, 0, 0)) {
                for (byte i = -1; i >= -5; i--) { //check left section
                    if (canMoveTo(this.tileRow, this.tileCol + i, sign, 0, this.facing, 0)) {
                        distances[0] = i;
                        i = -100;
                    }
                }
            }
            if (canMoveTo(this.tileRow, this.tileCol, 0, 1, 1, 0)) {
                for (byte i = 1; i <= 5; i++) { //check right section
                    if (canMoveTo(this.tileRow, this.tileCol + i, sign, 0, this.facing, 0)) {
                        distances[1] = i;
                        i = 100;
                    }
                }
            }

            // Example: gaps one column left and one column right give -(-1) == 1. That tie is then
            // decided by tileRow, not by the column.
            if ((distances[0] > -100) || (distances[1] < 100)) {
                if (-distances[0] > distances[1]) { //right is closer
                    dir = 1;
                } else if (-distances[0] == distances[1]) { //both sides has same distance
                    // Ties here are also broken by tileRow against half of mapWidth, not by the
                    // column.
                    if (this.tileRow <= this.game.mapWidth / 2) {
                        dir = 1; //right
                    } else {
                        dir = 0; //left
                    }
                } else { //left is closer
                    dir = 0;
                }
            }
        }
        return dir;
    }

    /**
     * An NPC, the fixed cell (13,11) on map 60, or a "WA" object counts as solid. The farmer does
     * not detour around these. The bounds check hardcodes a 20x20 grid whatever mapWidth and
     * mapHeight are.
     */
    public boolean isFreeTile(int row, int col) {
        if (GameCanvas.hashMismatch17()) {
            return false;
        }
        for (int i = 0; i < this.game.npcManager.activeCount; i++) {
            // activeNpcs[i][0] < 0 marks an empty actor slot. Fields 4 and 5 are that actor's row and
            // col.
            if ((this.game.npcManager.activeNpcs[i][0] >= 0) && (row == this.game.npcManager.activeNpcs[i][4]) && (col == this.game.npcManager.activeNpcs[i][5])) {
                return false;
            }
        }
        if (this.game.currentMap == 60) {
            if ((row == 13) && (col == 11)) {
                return false;
            }
        }
        // Layer 2 holds an index into gameMap.eventTexts. The first two letters of that text give
        // the object kind, and only WA makes the cell solid here.
        if ((row >= 0) && (row <= 19) && (col >= 0) && (col <= 19)) {
            if ((this.game.cellLayers[row][col][2] >= 0)
                    && (this.game.gameMap.eventTexts[this.game.cellLayers[row][col][2]].substring(0, 2).equals("WA"))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Tests one move from (row,col) by (dRow,dCol) in direction dir. dir must match the offsets:
     * the wall and object tests look at the neighbour named by dir, and the actor and animal tests
     * at row+dRow, col+dCol. Mode 0 or 1 adds wall bits and solid objects, mode 0 or 2 adds
     * actors, and mode 0 alone adds resting herd animals on map 50 and occupied pen slots on maps
     * 0 to 2.
     */
    public boolean canMoveTo(int row, int col, int dRow, int dCol, int dir, int mode) {
        // The target row is bounded by mapWidth and the column by mapHeight, the same pairing used
        // by inView and updateMovement.
        if ((row + dRow >= 0) && (row + dRow < this.game.mapWidth) && (col + dCol >= 0) && (col + dCol < this.game.mapHeight)) {
            if ((mode == 0) || (mode == 1)) {
                // tileFlags[1] holds wall bits per tile kind: bit 0 blocks the west edge
                // (col-1), bit 1 the east edge, bit 2 the south edge (row+1) and bit 3 the north
                // edge. A move is refused if the current tile walls that edge or the target tile
                // walls the opposite one.
                switch (dir) {
                case 0:
                    if (((this.game.tileFlags[1][this.game.cellIds[row][col]]) & 1) == 1) {
                        return false;
                    }
                    // The neighbour's wall bit is read only when that neighbour exists, so the map
                    // edge needs no extra case here; the outer bounds test already refused targets
                    // off the map.
                    if ((col > 0) && (((this.game.tileFlags[1][this.game.cellIds[row][col - 1]]) >> 1 & 1) == 1)) {
                        return false;
                    }
                    // Only the first two object layers of the target tile block movement. Bit 0 of
                    // tileData marks a solid object. Layer 2 holds door, sign and water
                    // ids and is not checked.
                    for (int k = 0; k < 2; k++) { //check blocked object
                        if (this.game.cellLayers[row][col - 1][k] >= 0) {
                            if (((this.game.tileData[this.game.cellLayers[row][col - 1][k]]) & 1) == 1) {
                                return false;
                            }
                        }
                    }
                    break;
                case 1:
                    if (((this.game.tileFlags[1][this.game.cellIds[row][col]]) >> 1 & 1) == 1) {
                        return false;
                    }
                    // The east neighbour is guarded with mapHeight-1, matching the column bound
                    // above.
                    if ((col < this.game.mapHeight - 1) && (((this.game.tileFlags[1][this.game.cellIds[row][col + 1]]) & 1) == 1)) {
                        return false;
                    }
                    for (int k = 0; k < 2; k++) {
                        if (this.game.cellLayers[row][col + 1][k] >= 0) {
                            if (((this.game.tileData[this.game.cellLayers[row][col + 1][k]]) & 1) == 1) {
                                return false;
                            }
                        }
                    }
                    break;
                case 2:
                    if (((this.game.tileFlags[1][this.game.cellIds[row][col]]) >> 2 & 1) == 1) {
                        return false;
                    }
                    if ((row < this.game.mapWidth - 1) && (((this.game.tileFlags[1][this.game.cellIds[row + 1][col]]) >> 3 & 1) == 1)) {
                        return false;
                    }
                    for (int k = 0; k < 2; k++) {
                        if (this.game.cellLayers[row + 1][col][k] >= 0) {
                            if (((this.game.tileData[this.game.cellLayers[row + 1][col][k]]) & 1) == 1) {
                                return false;
                            }
                        }
                    }
                    break;
                case 3:
                    if (((this.game.tileFlags[1][this.game.cellIds[row][col]]) >> 3 & 1) == 1) {
                        return false;
                    }
                    if ((row > 0) && (((this.game.tileFlags[1][this.game.cellIds[row - 1][col]]) >> 2 & 1) == 1)) {
                        return false;
                    }
                    for (int k = 0; k < 2; k++) {
                        if (this.game.cellLayers[row - 1][col][k] >= 0) {
                            if (((this.game.tileData[this.game.cellLayers[row - 1][col][k]]) & 1) == 1) {
                                return false;
                            }
                        }
                    }
                    break;
                }
            }
            // An actor slot blocks when it is live ([0] >= 0) and its row and col fields 4 and 5
            // equal the target.
            if ((mode == 0) || (mode == 2)) {
                for (int k = 0; k < this.game.npcManager.activeCount; k++) {
                    if ((this.game.npcManager.activeNpcs[k][0] >= 0) && (row + dRow == this.game.npcManager.activeNpcs[k][4])
                            && (col + dCol == this.game.npcManager.activeNpcs[k][5])) {
                        return false;
                    }
                }
                if (mode == 0) {
                    if (this.game.currentMap == 50) {
                        // On map 50 an animal unit only blocks while gatherMode is 1 and it is
                        // resting, meaning its current cell (1,2) equals its target cell (10,11).
                        // A unit still in transit does not block.
                        if ((this.game.petManager.unitCount > 0) && (this.game.petManager.gatherMode == 1)) {
                            for (int k = 0; k < this.game.petManager.unitCount; k++) {
                                if ((this.game.petManager.units[k][0] >= 0) && (this.game.petManager.units[k][1] == this.game.petManager.units[k][10])
                                        && (this.game.petManager.units[k][2] == this.game.petManager.units[k][11])
                                        && (row + dRow == this.game.petManager.units[k][1])
                                        && (col + dCol == this.game.petManager.units[k][2])) {
                                    return false;
                                }
                            }
                        }
                    } else if ((this.game.currentMap != 0) && (this.game.currentMap != 2)) {
                        if (this.game.currentMap == 1) {
                            // Map 1 has a single row of four pen slots, starting at penPositions[1].
                            // An occupied slot (livestock[..][0] >= 1) blocks that one tile.
                            if ((row + dRow == this.game.petManager.penPositions[1][0]) && (col + dCol - this.game.petManager.penPositions[1][1] >= 0)
                                    && (col + dCol - this.game.petManager.penPositions[1][1] <= 3)
                                    && (this.game.petManager.livestock[1][col + dCol - this.game.petManager.penPositions[1][1]][0] >= 1)) {
                                return false;
                            }
                        }
                    } else if (((row + dRow == this.game.petManager.penPositions[this.game.currentMap][0] + 1)
                            || (row + dRow == this.game.petManager.penPositions[this.game.currentMap][0]))
                            && (col + dCol - this.game.petManager.penPositions[this.game.currentMap][1] >= 0)
                            && (col + dCol - this.game.petManager.penPositions[this.game.currentMap][1] <= 3)
                            && (this.game.petManager.livestock[this.game.currentMap][col + dCol - this.game.petManager.penPositions[this.game.currentMap][1]][0] >= 1)) {
                        // Maps 0 and 2 have pens two rows deep, at penPositions[map][0] and the
                        // row below, each four columns wide from penPositions[map][1]. An occupied
                        // slot blocks both rows of its column. Other maps add no pen test.
                        return false;
                    }
                }
            }
            return true;
        }
        // A target off the map is always refused, whatever the mode.
        return false;
    }

    /**
     * Advances a walk by stepSize pixels along facing and scrolls the view while the farmer is
     * past the middle of the visible span. It also cycles the leg frame and lets the pet start its
     * step. When the offset reaches a whole tile, it commits the new cell, charges vitals,
     * recentres, tries a door and refreshes the hint.
     */
    public void updateMovement() {
        boolean moveComplete = false;
        // eventFlags[46] == 2 slows walking to 2 pixels per tick; the normal speed is 5.
        if (this.game.eventFlags[46] == 2) {
            this.stepSize = 2;
        } else {
            this.stepSize = 5;
        }
        switch (this.facing) {
        case 0:
            // At normal speed the second tick finds an offset of exactly 5 and moves 6 instead. A
            // 16-pixel tile would then take three ticks (5, 11, 16) rather than four. At speed 2
            // the offsets stay even and never hit 5.
            if (this.colOffset == -5) {
                this.stepSize = 6;
            }
            this.colOffset -= this.stepSize;
            // Scrolling stops when the first visible line is already 0; scrollMap gets the same
            // pixel step so the map moves with the farmer.
            if ((this.game.firstVisibleRow > 0) && (this.tileCol - this.game.firstVisibleRow <= this.game.visibleRows / 2)) { //scroll left
                this.game.scrollMap(0, 0, this.stepSize);
            }
            // A horizontal facing moves colOffset and tileCol, but draw adds colOffset to screen Y.
            // tileCol is therefore the vertical screen axis, and tileRow the horizontal one.
            if (this.colOffset <= -this.game.tileSize) {
                // Reaching or passing the tile size ends the step; any overshoot is dropped when
                // the offsets are zeroed below.
                moveComplete = true;
            }
            break;
        case 1:
            if (this.colOffset == 5) {
                this.stepSize = 6;
            }
            this.colOffset += this.stepSize;
            if ((this.game.lastVisibleRow < this.game.mapHeight - 1) && (this.tileCol - this.game.firstVisibleRow >= this.game.visibleRows / 2)) { //scroll right
                this.game.scrollMap(1, 0, -this.stepSize);
            }
            if (this.colOffset >= this.game.tileSize) {
                moveComplete = true;
            }
            break;
        case 2:
            if (this.rowOffset == 5) {
                this.stepSize = 6;
            }
            this.rowOffset += this.stepSize;
            if ((this.game.lastVisibleColumn < this.game.mapWidth - 1) && (this.tileRow - this.game.firstVisibleColumn >= this.game.columns / 2)) { //scroll down
                this.game.scrollMap(2, -this.stepSize, 0);
            }
            if (this.rowOffset >= this.game.tileSize) {
                moveComplete = true;
            }
            break;
        case 3:
            if (this.rowOffset == -5) {
                this.stepSize = 6;
            }
            this.rowOffset -= this.stepSize;
            if ((this.game.firstVisibleColumn > 0) && (this.tileRow - this.game.firstVisibleColumn <= this.game.columns / 2)) { //scroll up
                this.game.scrollMap(3, this.stepSize, 0);
            }
            if (this.rowOffset <= -this.game.tileSize) {
                moveComplete = true;
            }
            break;
        }
        // The walk cycle 0..3 maps to leg frames 1, 0, 2, 0 through the switch below.
        this.animFrame[0] = (byte) ((this.animFrame[0] + 1) % 4);
        if ((this.game.petManager.selected >= 0) && (this.game.petManager.mode != 1)) {
            this.petStepDelay--;
            // When the delay runs out the pet begins its step, which is how it trails a little
            // behind.
            if (this.petStepDelay <= 0) {
                this.game.petManager.beginStep();
            }
        }
        switch (this.animFrame[0]) { //step motion
        case 0:
            this.animFrame[1] = 1;
            break;
        case 1:
            this.animFrame[1] = 0;
            break;
        case 2:
            this.animFrame[1] = 2;
            break;
        case 3:
            this.animFrame[1] = 0;
            break;
        }
        if (moveComplete) {
            // The state drops to 0 before vitals are charged, so a collapse inside addVitals can
            // still set state 5.
            this.state = 0;
            // Each finished step costs vitals[0] -8 plus the skillLevels[11] level, for example
            // -5 at level 3. Stamina is also reduced by 2. Map 60 and pet skill 32 are free.
            if ((this.mapId != 60) && (this.game.petManager.skillId != 32)) {
                // Mode 0 applies the night and eventFlags[11] surcharges that addVitals adds.
                addVitals(-8 + this.skillLevels[11], -2, 0);
            }
            // Offsets reset before the cell changes so draw never adds a full tile twice.
            this.colOffset = 0;
            this.rowOffset = 0;
            switch (this.facing) {
            case 0:
                this.tileCol--;
                break;
            case 1:
                this.tileCol++;
                break;
            case 2:
                this.tileRow++;
                break;
            case 3:
                this.tileRow--;
                break;
            }
            // The view is centred on the new cell and stripOffset reset before any door loads a
            // new map.
            this.game.centerView(this.tileRow, this.tileCol);
            this.game.stripOffset = 0;
            // Doors fire on arrival; enterDoor needs the door's digit to equal the facing, so
            // walking onto a door sideways does nothing.
            enterDoor();
            // On map 60, a state of 5 set during this step (collapse from exhaustion in
            // addVitals) is cancelled.
            if ((this.mapId == 60) && (this.state == 5)) {
                this.state = 0;
            }
            // The new tile and the tile ahead decide what the action key will offer next.
            this.actionHint = findActionHint();
        }
    }

    /**
     * Advances the two NPC request slots. Slot i uses eventFlags[31+i*5] as its state, and eventFlags 32..35
     * (or 37..40) as npc, request type, item and count. The second slot only runs while the first
     * is accepted (state -1). A state of -1 or lower is frozen until clearRequestSlot resets it.
     */
    public void advanceRequests() {
        for (int i = 0; i < 2; i++) {
            if ((i == 0) || (this.game.eventFlags[31] == -1)) {
                if (this.game.eventFlags[31 + i * 5] >= 0) {
                    // Each call moves the state byte through 0..4 and rolls a new request on
                    // reaching 4. A slot left at 4 wraps to 0 on the next call and drops the offer
                    // unless it was set to -1 first.
                    this.game.eventFlags[31 + i * 5] = (byte) ((this.game.eventFlags[31 + i * 5] + 1) % 5);
                    if (this.game.eventFlags[31 + i * 5] == 4) {
                        int tableId;
                        // Story progress picks the candidate band: questProgress up to 17 uses
                        // requestNpcIds 0..2, up to 34 uses 3..5, and beyond that 6..8.
                        if (this.questProgress[0] <= 17) {
                            tableId = 0;
                        } else if (this.questProgress[0] <= 34) {
                            tableId = 1;
                        } else {
                            tableId = 2;
                        }
                        // If slot 1 picks the same villager as slot 0, j-- repeats the pick until
                        // they differ.
                        for (int j = 0; j < 1; j++) {
                            this.game.eventFlags[32 + i * 5] = this.requestNpcIds[tableId * 3 + this.game.randomInt(2)];
                            if ((i == 1) && (this.game.eventFlags[32] == this.game.eventFlags[37])) { //both requests picked the same npc, pick again
                                j--;
                            }
                        }
                        // A rolled type of 2 or more is replaced by the current band's product
                        // when a further roll of 100 comes up 50 or less. That product is 2 up to
                        // questProgress 17, 3 up to 34 and 4 beyond. Otherwise the rolled value
                        // stays.
                        this.game.eventFlags[33 + i * 5] = (byte) this.game.randomInt(4);
                        if (this.game.eventFlags[33 + i * 5] >= 2) {
                            if ((this.questProgress[0] <= 17) && (this.game.randomInt(100) <= 50)) {
                                this.game.eventFlags[33 + i * 5] = 2;
                            } else if ((this.questProgress[0] > 17) && (this.questProgress[0] <= 34)
                                    && (this.game.randomInt(100) <= 50)) {
                                this.game.eventFlags[33 + i * 5] = 3;
                            } else if ((this.questProgress[0] > 34) && (this.game.randomInt(100) <= 50)) {
                                this.game.eventFlags[33 + i * 5] = 4;
                            }
                        }
                        // Type 0 stores a crop id and type 1 a fish index; the product types 2..4
                        // need no item id.
                        if (this.game.eventFlags[33 + i * 5] == 0) {
                            this.game.eventFlags[34 + i * 5] = (byte) this.game.randomInt(53);
                        } else if (this.game.eventFlags[33 + i * 5] == 1) {
                            this.game.eventFlags[34 + i * 5] = (byte) this.game.randomInt(14);
                        }
                        // At least one item is always asked for.
                        this.game.eventFlags[35 + i * 5] = (byte) (1 + this.game.randomInt(4)); //count
                    }
                }
            }
        }
        // Picks one random villager request every three calls. eventFlags[41] counts 0,1,2 and
        // approachNpc only answers at 2. Villager 11 before questProgress 13, and villager 47
        // while eventFlags[20] is 0, are swapped for fixed indices.
        if (this.game.eventFlags[46] <= 1) {
            if (this.game.eventFlags[41] == 0) {
                this.game.eventFlags[42] = (byte) this.game.randomInt(7);
                if ((this.game.npcManager.candidateIds[this.game.eventFlags[42]] == 11) && (this.questProgress[0] < 13)) {
                    // Index 1 or 5 replaces the rolled pick, so those two villagers are never
                    // chosen while their conditions hold.
                    this.game.eventFlags[42] = 1;
                } else if ((this.game.npcManager.candidateIds[this.game.eventFlags[42]] == 47) && (this.game.eventFlags[20] == 0)) {
                    this.game.eventFlags[42] = 5;
                }
                this.game.eventFlags[43] = (byte) this.game.randomInt(9);
            }
            this.game.eventFlags[41]++;
            if (this.game.eventFlags[41] >= 3) {
                this.game.eventFlags[41] = 0;
            }
        }
    }

    /**
     * Builds a villager request dialog for slot table. dialogState 0 presents the request: a
     * greeting for the NPC, then the count and item name with the inline markup codes showInfo
     * reads. It also stores the slot in petManager.nextIndex. dialogState 1 pays for a delivery
     * with a seed, a petal or gold, removes the delivered items, counts the delivery, clears the
     * slot and saves.
     */
    public void showRequestDialog(int table, int npcId, int dialogState) {
        String dialog = "";
        if (dialogState == 0) {
            // The greeting is keyed by the villager id held in eventFlags[32+table*5]; an id not
            // listed leaves it empty.
            switch (this.game.eventFlags[32 + table * 5]) { //greeting of the requesting npc
            case 6:
                dialog = "来了。 ";
                break;
            case 7:
                dialog = "哥哥 来了啊~~ 我 ";
                break;
            case 10:
                dialog = "刚想去找你呢，太巧了！ ";
                break;
            case 25:
                dialog = "想求你帮个忙.. ";
                break;
            case 27:
                dialog = "哈哈哈，来得正好! ";
                break;
            case 28:
                dialog = "一万零一.. 一万零二十一..!你好啊";
                break;
            case 40:
                dialog = "嘿哟嘿哟!啊! 你好~! 我 ";
                break;
            case 43:
                dialog = "啊! 来得正好! ";
                break;
            case 45:
                dialog = "来得正好! 正好 ";
                break;
            }
            // Crops and fish name the item through cropNames or fishNames at the stored id, while
            // types 2..4 use fixed product names.
            switch (this.game.eventFlags[33 + table * 5]) { //request type
            case 0:
                dialog = dialog + "需要/C1" + this.game.eventFlags[35 + table * 5] + "/C0个" + "/C1"
                        + this.game.cropNames[this.game.eventFlags[34 + table * 5]] + "/C0";
                break;
            case 1:
                dialog = dialog + "需要/C1" + this.game.eventFlags[35 + table * 5] + "/C0条" + "/C1"
                        + this.game.fishNames[this.game.eventFlags[34 + table * 5]] + "/C0";
                break;
            case 2:
                dialog = dialog + "需要" + this.game.eventFlags[35 + table * 5] + "/C0瓶" + "/C1牛奶/C0";
                break;
            case 3:
                dialog = dialog + "需要" + this.game.eventFlags[35 + table * 5] + "/C0个" + "/C1鸡蛋/C0";
                break;
            case 4:
                dialog = dialog + "需要" + this.game.eventFlags[35 + table * 5] + "/C0个" + "/C1羊毛/C0";
                break;
            }
            dialog = dialog + "~";
            dialog = dialog + "/P67";
            this.game.petManager.nextIndex = table;
            // Speaker ids are the NPC id plus 1, as in showNpcLine.
            this.game.showInfo(npcId + 1, dialog, null);
        } else if (dialogState == 1) {
            // One roll of 100 picks the reward. At most 10 with a free seed slot gives a seed, at
            // most 40 gives a petal, and anything else gives gold. Example: roll 7 with all seed
            // slots full falls to the petal branch.
            int random = this.game.randomInt(100);
            int emptyAt = findEmptySeedSlot();
            switch (this.game.eventFlags[32 + table * 5]) {
            case 6:
                dialog = "哦~~辛苦了!作为答谢";
                break;
            case 7:
                dialog = "哥哥，你太棒了!!我把";
                break;
            case 10:
                dialog = "哎呀!拿来了阿~ 谢谢你，我把";
                break;
            case 25:
                dialog = "谢谢!!我把瞒着妈妈攒下来的";
                break;
            case 27:
                dialog = "哈哈哈，谢谢你!!奖励你";
                break;
            case 28:
                dialog = "一百万零二十二!带来了!这里是";
                break;
            case 40:
                dialog = "嘿哟!啊!拿来了!为了报答你";
                break;
            case 43:
                dialog = "哇!谢谢你!!作为报答";
                break;
            case 45:
                dialog = "呼~幸亏没有拿来晚!我把";
                break;
            }
            if ((random <= 10) && (emptyAt >= 0)) {
                // Seed ids start at 54; the new seed gets a quality of 1 plus a roll of 98.
                int seedId = 54 + this.game.randomInt(3);
                dialog = dialog + "/C1" + this.game.cropNames[seedId] + "种子/C0";
                this.game.showNotice("获得" + this.game.cropNames[seedId] + "种子", 0);
                this.game.seeds[emptyAt][0] = (byte) seedId;
                this.game.seeds[emptyAt][1] = (byte) (1 + this.game.randomInt(98));
            } else if (random <= 40) {
                byte flowerId = this.game.npcManager.candidateIds[this.game.randomInt(7)];
                dialog = dialog + "/C2<" + this.game.npcManager.npcNames[flowerId] + "> /C1花瓣/C0 ";
                this.game.showNotice("获得<" + this.game.npcManager.npcNames[flowerId] + ">花瓣", 0);
                // npcData[id][20] is the petal count that interactNpc compares with 50.
                this.game.npcManager.npcData[flowerId][20]++;
            } else {
                switch (this.game.eventFlags[33 + table * 5]) { //gold reward
                case 0:
                    // Crops pay cropStats[id][7] plus 150% of it per item. Example: a value of 100
                    // and a count of 3 pay (100 + 150) * 3 = 750.
                    random = (this.game.cropStats[
                                  this.game.eventFlags[34 + table * 5]][7]
                              + this.game.cropStats[this.game.eventFlags[34 + table * 5]][7] * 150 / 100)
                             * this.game.eventFlags[35 + table * 5];
                    break;
                case 1:
                    // Fish index f pays (f%5+1)*300 + (f/5)*200, plus 40%, times the count.
                    // Example: f 7 and count 2 give (900 + 200) * 140 / 100 = 1540, times 2 =
                    // 3080.
                    random = ((this.game.eventFlags[34 + table * 5] % 5 + 1) * 300
                              + this.game.eventFlags[34 + table * 5] / 5 * 200) * 140 / 100
                             * this.game.eventFlags[35 + table * 5];
                    break;
                case 2:
                case 3:
                case 4:
                    // Animal products pay their listed price plus 20%. Type 2..4 maps to
                    // prices index 0..2.
                    random = this.game.prices[this.game.eventFlags[33 + table * 5] - 2] * 120 / 100
                             * this.game.eventFlags[35 + table * 5];
                    break;
                }
                dialog = dialog + "/C1" + random + "金/C0 ";
                this.game.showNotice("获得" + random + "金币", 0);
                // coins[0] holds the gold total.
                this.game.coins[0] += random;
            }
            // Delivered items are removed after the reward is paid. Crops use their id, fish are
            // offset by 60 and products by 100, matching the ids that countItems is asked for in
            // approachNpc.
            switch (this.game.eventFlags[33 + table * 5]) {
            case 0:
                removeItems(this.game.eventFlags[34 + table * 5], this.game.eventFlags[35 + table * 5]);
                break;
            case 1:
                removeItems(60 + this.game.eventFlags[34 + table * 5], this.game.eventFlags[35 + table * 5]);
                break;
            case 2:
            case 3:
            case 4:
                removeItems(100 + this.game.eventFlags[33 + table * 5] - 2, this.game.eventFlags[35 + table * 5]);
                break;
            }
            switch (this.game.eventFlags[32 + table * 5]) {
            case 6:
                dialog = dialog + "送给你~";
                break;
            case 7:
                dialog = dialog + "送给你~";
                break;
            case 10:
                dialog = dialog + "送给你~";
                break;
            case 25:
                dialog = dialog + "送给你~太感谢你了~";
                break;
            case 27:
                dialog = dialog + "送给你~哈哈哈!";
                break;
            case 28:
                dialog = dialog + "送给你~";
                break;
            case 40:
                dialog = dialog + "送给你~";
                break;
            case 43:
                dialog = dialog + "送给你~";
                break;
            case 45:
                dialog = dialog + "送给你~!";
                break;
            }
            // coins[3] is raised once for each delivery paid here.
            this.game.coins[3]++;
            this.game.showInfo(npcId + 1, dialog, null);
            // The slot is cleared before saving so the stored game does not keep a finished
            // request.
            clearRequestSlot(table);
            this.game.saveToRecordStore(false);
        }
    }

    /**
     * Resets a request slot after delivery. Clearing slot 0 while slot 1 is accepted (-1) copies
     * slot 1's five bytes into slot 0 and resets slot 1. The remaining request then sits in slot
     * 0, which advanceRequests needs at -1 before it runs slot 1. Otherwise only the state byte of
     * the given slot goes back to 0.
     */
    public void clearRequestSlot(int table) {
        if (table == 0) {
            if (this.game.eventFlags[36] == -1) {
                for (int i = 0; i < 5; i++) {
                    this.game.eventFlags[31 + i] = this.game.eventFlags[36 + i];
                }
                this.game.eventFlags[36] = 0;
            } else {
                this.game.eventFlags[31] = 0;
            }
        } else {
            this.game.eventFlags[36] = 0;
        }
    }

    /**
     * Returns the hint for the action key without doing anything, and sets hintText for the
     * label. The codes are: -1 none, 0 talk or handle, 1 weed, 2 plow, clear or bed, 3 sow, 4
     * water, 5 harvest, 6 water source, 7 bed, 8 fish, 9 item use or repayment check.
     */
    public byte findActionHint() {
        if (GameCanvas.hashMismatch7()) {
            return 0;
        }
        this.hintText = "";
        this.hintOnOwnTile = false;
        // While fishing (state 4) the label is handled by update, so no hint is computed here.
        if (this.state == 4) {
            return -1;
        }
        // Priority: an NPC in front, then an object in front, then the pen rule, the herd on map
        // 50, and finally the farmer's own tile.
        if (interactNpc(0)) {
            return 0;
        }
        switch (interactFacing(0)) {
        case 0:
            return 0;
        case 1:
            return 6;
        case 2:
            return 7;
        case 9:
            // Code 9 from interactFacing counts only when it came with the repayment board's
            // label.
            if (this.hintText.equals("确认金额")) {
                return 9;
            }
            break;
        }
        // Pen tiles offer no own-tile action, matching the isPenArea guard in interact.
        if (isPenArea(this.tileRow, this.tileCol)) {
            return -1;
        }
        if (this.game.currentMap == 50) {
            if ((this.game.petManager.unitCount > 0) && (interactAnimal(0))) {
                return 0;
            }
        }
        this.hintOnOwnTile = true;
        // tileFlags[2] holds ground bits: bit 0 workable ground, bit 3 weeds. decodeFlags
        // splits the low five bits.
        boolean[] groundBits = decodeFlags(this.game.tileFlags[2][this.game.cellIds[this.tileRow][this.tileCol]]);
        // Bit 4 of the layer 0 object's tileData marks a fishing spot on the farmer's own tile.
        if (this.game.cellLayers[this.tileRow][this.tileCol][0] >= 0) {
            if (((this.game.tileData[this.game.cellLayers[this.tileRow][this.tileCol][0]]) >> 4 & 1) == 1) {
                this.hintText = "钓鱼";
                return 8;
            }
        }
        // Field actions apply only on maps 0..2 while gameMap.variant is below 4. The order of checks
        // mirrors interact so the hint matches what the key will do.
        if (this.mapId < 3) { //actions on farm
            if (this.game.gameMap.variant < 4) {
                if (groundBits[0]) {
                    if ((this.game.cellLayers[this.tileRow][this.tileCol][0] == -1)
                            && (this.game.cellLayers[this.tileRow][this.tileCol][1] == -1)) {
                        if (groundBits[3]) {
                            this.hintText = "除草";
                            return 1;
                        }
                        // Tile values below 100 are unplowed, 100 is plowed dry soil and 101 is
                        // watered (see finishAction).
                        if (this.game.cellIds[this.tileRow][this.tileCol] < 100) {
                            this.hintText = "犁地";
                            return 2;
                        }
                        // A negative cropGrid entry means the plowed tile has no crop.
                        if (this.game.cropGrid[this.mapId][this.tileRow][this.tileCol] <= -1) {
                            this.hintText = "播种";
                            return 3;
                        }
                        // crops[..][2] is the growth stage: -1 allows only clearing, and 5 or more
                        // allows harvest.
                        if ((this.game.crops[this.game.cropGrid[this.mapId][this.tileRow][this.tileCol]][2] == -1)) {
                            this.hintText = "清除";
                            return 2;
                        }
                        if ((this.game.crops[this.game.cropGrid[this.mapId][this.tileRow][this.tileCol]][2] >= 5)) {
                            this.hintText = "收获";
                            return 5;
                        }
                        if ((this.game.cellIds[this.tileRow][this.tileCol]) == 100) {
                            this.hintText = "浇水";
                            return 4;
                        }
                        // A watered tile with a growing crop offers nothing unless skillLevels[7]
                        // is above 0.
                        if (this.skillLevels[7] > 0) {
                            return 9;
                        }
                    }
                }
            }
        }
        this.hintOnOwnTile = false;
        return -1;
    }

    public void enterDoor() {
        if (this.game.cellLayers[this.tileRow][this.tileCol][2] >= 0) {
            // Door texts follow the pattern MO, then a facing digit, a two-digit scene id, a
            // two-digit arrival row and a two-digit arrival col. For example, MO3601205 would need
            // facing 3 and lead to scene 60 at (12,5).
            String doorId = this.game.gameMap.eventTexts[this.game.cellLayers[this.tileRow][this.tileCol][2]];
            // This one door stays closed until eventFlags[12] is set, which completeTask does at
            // questProgress 17.
            if (doorId.equals("MO2520007") && (this.game.eventFlags[12] == 0)) {
                return;
            }
            if (doorId.substring(0, 2).equals("MO")) {
                if (Integer.parseInt(doorId.substring(2, 3)) == this.facing) {
                    // While gameStarted is true, a matching door shows dialog 726 instead of
                    // loading a map.
                    if (this.game.gameStarted) {
                        this.game.showDialog(0, 726, "???");
                        return;
                    }
                    int sceneId = Integer.parseInt(doorId.substring(3, 5));
                    // isExitRefused may show a message and walk the farmer back; in that case
                    // no transition happens.
                    if (!isExitRefused(sceneId)) {
                        this.tileRow = Integer.parseInt(doorId.substring(5, 7));
                        this.tileCol = Integer.parseInt(doorId.substring(7, 9));
                        // A selected pet is synced to the farmer's position and its step animation
                        // and offsets are cleared before the map changes.
                        if (this.game.petManager.selected >= 0) {
                            this.game.petManager.syncPosition();
                            this.game.petManager.mode = 0;
                            this.game.petManager.animState[0] = this.game.petManager.pixelOffset[0] = this.game.petManager.pixelOffset[1] = 0;
                        }
                        this.game.centerView(this.tileRow, this.tileCol);
                        // The view is centred on the arrival cell before loadMap, and mapId is
                        // copied afterwards.
                        this.game.gameMap.loadMap(sceneId);
                        this.mapId = this.game.currentMap;
                    }
                }
            }
        }
    }

    /**
     * Returns bits 0..4 of value as booleans (index i is bit i). Returns null while the game
     * is busy, so callers must not index it then.
     */
    public boolean[] decodeFlags(int value) {
        if (GameCanvas.hashMismatch7()) {
            return null;
        }
        boolean[] result = new boolean[5];
        for (int i = 0; i < 5; i++) { //separating binary
            if (((value >> i) & 1) == 1) {
                result[i] = true;
            } else {
                result[i] = false;
            }
        }
        return result;
    }

    /**
     * Runs the action key. First comes talking to an NPC in front. Everything else is refused
     * while gameStarted is true or eventFlags 7, 13 or 18 is 1. Next comes the object in front,
     * and then, on a non-pen tile while idle, fishing, field work on maps below 10, or toggling
     * the herd on map 50.
     */
    public void interact() {
        // The ground bits are decoded up front, but only the field branch uses them.
        boolean[] groundBits = decodeFlags(this.game.tileFlags[2][this.game.cellIds[this.tileRow][this.tileCol]]);
        if (!interactNpc(1)) {
            if (this.game.gameStarted) {
                this.game.showDialog(0, 726, "???");
                return;
            }
            if ((this.game.eventFlags[7] == 1) || (this.game.eventFlags[13] == 1) || (this.game.eventFlags[18] == 1)) {
                this.game.showDialog(0, 725, "");
                return;
            }
            // A value of 0 or more means interactFacing already handled a pen animal, sign, board,
            // water or bed.
            if (interactFacing(1) < 0) {
                if (!isPenArea(this.tileRow, this.tileCol)) {
                    if (this.state == 0) {
                        if (this.game.cellLayers[this.tileRow][this.tileCol][0] >= 0) {
                            if (((this.game.tileData[this.game.cellLayers[this.tileRow][this.tileCol][0]]) >> 4 & 1) == 1) {
                                // With eventFlags[15] at 3, the fishing spot hands over to
                                // game.startAction(0) instead of the normal checks.
                                if (this.game.eventFlags[15] == 3) {
                                    this.game.startAction(0);
                                    return;
                                }
                                // On map 10 fishing stays closed until eventFlags[14] is set. The
                                // refusal line depends on whether npcData[38][0] reads 10.
                                if ((this.mapId == 10) && (this.game.eventFlags[14] == 0)) {
                                    if (this.game.npcManager.npcData[38][0] == 10) {
                                        this.game.showDialog(39, 4, "");
                                    } else {
                                        this.game.showDialog(0, 360, "");
                                    }
                                    return;
                                }
                                // Without skillLevels[9] fishing is refused; otherwise menu screen
                                // 4 opens.
                                if (this.skillLevels[9] <= 0) {
                                    this.game.showDialog(0, 346, "");
                                    return;
                                }
                                this.game.openMenuScreen(4);
                                return;
                            }
                        }
                        if (this.game.currentMap < 10) {
                            // Field work needs workable ground and nothing on object layers 0 and
                            // 1, the same tests findActionHint uses.
                            if ((groundBits[0]) && (this.game.cellLayers[this.tileRow][this.tileCol][0] == -1)
                                    && (this.game.cellLayers[this.tileRow][this.tileCol][1] == -1)) {
                                // With stamina (vitals[1]) at 500 or less, field work is
                                // refused. The first refusal shows a one-time tutorial dialog,
                                // guarded by eventFlags[25].
                                if (this.vitals[1] <= 500) {
                                    if (this.game.eventFlags[25] == 0) {
                                        this.game.eventFlags[25] = 1;
                                        this.game.showDialog(0, 565, "");
                                    } else {
                                        this.game.showDialog(0, 355, "");
                                    }
                                } else {
                                    if (groundBits[3]) {
                                        // Action codes chosen here: 0 weed, 1 plow, 2 sow, 6
                                        // clear, 4 harvest and 3 water. A watered tile (101) with
                                        // a growing crop matches none of them and nothing happens.
                                        performAction(0);
                                    } else if (this.game.cellIds[this.tileRow][this.tileCol] < 100) {
                                        performAction(1);
                                    } else if (this.game.cropGrid[this.game.currentMap][this.tileRow][this.tileCol] <= -1) {
                                        performAction(2);
                                    } else if (this.game.crops[this.game.cropGrid[this.game.currentMap][this.tileRow][this.tileCol]][2] == -1) {
                                        performAction(6);
                                    } else if (this.game.crops[this.game.cropGrid[this.game.currentMap][this.tileRow][this.tileCol]][2] >= 5) {
                                        performAction(4);
                                    } else if (this.game.cellIds[this.tileRow][this.tileCol] == 100) {
                                        // modes[4] is water in the can. One unit is used for
                                        // the centre tile here; extra tiles watered by skill are
                                        // charged in finishAction.
                                        if (this.game.modes[4] > 0) {
                                            this.game.modes[4]--;
                                            performAction(3);
                                        } else {
                                            this.game.showDialog(0, 19, "");
                                        }
                                    }
                                }
                            }
                        } else if ((this.game.currentMap == 50) && (this.game.petManager.unitCount > 0)) {
                            // On map 50, pressing the key with no pet in front toggles the herd:
                            // it gathers the animals if gatherMode is 0, else it disperses them
                            // and releases any selected pet at the farmer's grid position.
                            if ((this.game.petManager.unitCount <= 0) || !interactAnimal(1)) {
                                // Units are refreshed first so gatherMode reflects their current
                                // state before it is toggled.
                                this.game.petManager.updateUnits();
                                if (this.game.petManager.gatherMode == 0) {
                                    // The bubble shows for 10 draw calls; bubbleState[1] picks the
                                    // gather text (0) or the disperse text (1).
                                    this.bubbleState[0] = 10;
                                    this.bubbleState[1] = 0;
                                    this.game.petManager.gatherUnits();
                                    this.game.petManager.moving = true;
                                } else {
                                    this.game.petManager.gatherMode = 0;
                                    this.bubbleState[0] = 10;
                                    this.bubbleState[1] = 1;
                                    if (this.game.petManager.selected >= 0) {
                                        this.game.petManager.units[this.game.petManager.selected][0] = 0;
                                        this.game.petManager.units[this.game.petManager.selected][1] = this.game.petManager.tileRow;
                                        this.game.petManager.units[this.game.petManager.selected][2] = this.game.petManager.tileCol;
                                        this.game.petManager.selected = -1;
                                    }
                                    // Dispersing also clears the pet skill, which removes its cost
                                    // reductions in update and updateMovement.
                                    this.game.petManager.skillId = -1;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns true when the cell lies in a pen rectangle of farm map 0, 1 or 2, judged by mapId.
     * Each rectangle has one more row than the animal rows interactFacing uses: rows 1..3 against
     * 1..2 on map 0, 1..2 against 1 on map 1, and 14..16 against 15..16 on map 2.
     */
    public boolean isPenArea(int destRow, int destCol) {
        if (this.mapId == 0) {
            if ((destRow >= 1) && (destRow <= 3) && (destCol >= 7) && (destCol <= 10)) {
                return true;
            }
        } else if (this.mapId == 1) {
            if ((destRow >= 1) && (destRow <= 2) && (destCol >= 2) && (destCol <= 5)) {
                return true;
            }
        } else if (this.mapId == 2) {
            if ((destRow >= 14) && (destRow <= 16) && (destCol >= 11) && (destCol <= 14)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Handles the tile in front of the farmer. commit 1 acts and commit 0 only sets hintText.
     * Returns 0 for a pen animal or sign, 1 for water, 2 for a bed, 9 for the repayment board, and
     * -1 otherwise.
     */
    public int interactFacing(int commit) {
        int destRow = this.tileRow;
        int destCol = this.tileCol;
        switch (this.facing) {
        case 0:
            destCol--;
            break;
        case 1:
            destCol++;
            break;
        case 2:
            destRow++;
            break;
        case 3:
            destRow--;
            break;
        }
        // Targets outside a 20 by 20 grid return -1 with no action.
        if ((destRow >= 0) && (destRow <= 19) && (destCol >= 0) && (destCol <= 19)) {
            if (this.mapId == 0) {
                for (int i = 0; i < 4; i++) {
                    // livestock[map][slot][0] is 0 for empty, 1 for present and 2 for ready. A ready
                    // animal is milked, collected or sheared; a present one with livestock[..][1] ==
                    // -1 can be fed. Slot i sits at column base+i.
                    if ((this.game.petManager.livestock[0][i][0] > 0) && ((destRow == 1) || (destRow == 2)) && (destCol == 7 + i)) {
                        if (commit == 1) {
                            // penSlot equals i, the slot under the target column, for
                            // performAction and finishAction to use.
                            this.penSlot = destCol - 7;
                            if (this.game.petManager.livestock[0][i][0] == 2) {
                                // A ready animal (2) starts milking. A present one with no feed
                                // ([1] == -1) opens feed menu 6. Otherwise nothing happens, yet 0
                                // is still returned, so interact goes no further.
                                performAction(8);
                            } else if (this.game.petManager.livestock[0][i][1] == -1) {
                                this.game.openMenuScreen(6);
                            }
                        } else {
                            if (this.game.petManager.livestock[0][i][0] == 2) {
                                this.hintText = "挤奶";
                            } else if (this.game.petManager.livestock[0][i][1] == -1) {
                                this.hintText = "喂食";
                            } else {
                                // In hint mode an animal with nothing to do returns -1, so
                                // findActionHint moves on to its other checks.
                                return -1;
                            }
                        }
                        return 0;
                    }
                }
            } else if (this.mapId == 1) {
                for (int i = 0; i < 4; i++) {
                    if ((this.game.petManager.livestock[1][i][0] > 0) && (destRow == 1) && (destCol == 2 + i)) {
                        if (commit == 1) {
                            this.penSlot = destCol - 2;
                            if (this.game.petManager.livestock[1][i][0] == 2) {
                                performAction(9);
                            } else if (this.game.petManager.livestock[1][i][1] == -1) {
                                this.game.openMenuScreen(6);
                            }
                        } else {
                            if (this.game.petManager.livestock[1][i][0] == 2) {
                                this.hintText = "捡鸡蛋";
                            } else if (this.game.petManager.livestock[1][i][1] == -1) {
                                this.hintText = "喂食";
                            } else {
                                return -1;
                            }
                        }
                        return 0;
                    }
                }
            } else if (this.mapId == 2) {
                for (int i = 0; i < 4; i++) {
                    if ((this.game.petManager.livestock[2][i][0] > 0) && ((destRow == 15) || (destRow == 16)) && (destCol == 11 + i)) {
                        if (commit == 1) {
                            this.penSlot = destCol - 11;
                            if (this.game.petManager.livestock[2][i][0] == 2) {
                                performAction(10);
                            } else if (this.game.petManager.livestock[2][i][1] == -1) {
                                this.game.openMenuScreen(6);
                            }
                        } else {
                            if (this.game.petManager.livestock[2][i][0] == 2) {
                                this.hintText = "剪羊毛";
                            } else if (this.game.petManager.livestock[2][i][1] == -1) {
                                this.hintText = "喂食";
                            } else {
                                return -1;
                            }
                        }
                        return 0;
                    }
                }
            }
            if (this.game.cellLayers[destRow][destCol][2] >= 0) {
                String objectId = this.game.gameMap.eventTexts[this.game.cellLayers[destRow][destCol][2]];
                if ((objectId.substring(0, 2).equals("PE"))) { //check signboard
                    // PE texts carry a two-digit speaker and a three-digit dialog id. For example,
                    // PE05123 would show dialog 123 with speaker 5.
                    int speaker = Integer.parseInt(objectId.substring(2, 4));
                    int id = Integer.parseInt(objectId.substring(4, 7));
                    if (commit == 1) {
                        this.game.showDialog(speaker, id, "告示板");
                    } else {
                        this.hintText = "告示板";
                    }
                    return 0;
                }
                if ((objectId.substring(0, 2).equals("BO"))) { //check repayment
                    if (commit == 1) {
                        // The amount due is 5000 plus 1000 for each step of modes[0]*4 +
                        // modes[1]. For example, modes 1 and 2 give 5000 + 6*1000 = 11000.
                        this.game.showInfo(0, "这次要还/C1" + (5000 + ((this.game.modes[0] << 2) + this.game.modes[1]) * 1000) + "金/C0..",
                                null);
                    } else {
                        // This exact label is what findActionHint requires before it reports code
                        // 9.
                        this.hintText = "确认金额";
                    }
                    return 9;
                }
                if ((objectId.substring(0, 2).equals("WA"))) { //check water source
                    if (commit == 1) {
                        // performAction(5) starts filling the can in state 3; update adds the
                        // water.
                        performAction(5);
                        this.game.soundPlayer.play(6, false);
                    } else {
                        this.hintText = "装水";
                    }
                    return 1;
                }
                if ((objectId.substring(0, 2).equals("SL"))) { //check bed
                    if (commit == 1) {
                        // When the farmer stands on (13,12), event 88 runs instead of sleep.
                        if ((this.tileRow == 13) && (this.tileCol == 12)) {
                            this.game.npcManager.runEvent(88);
                        } else {
                            startSleep();
                        }
                    } else {
                        this.hintText = "睡觉";
                    }
                    return 2;
                }
            }
            return -1;
        }
        return -1;
    }

    /**
     * Handles the NPC adjacent in the facing direction: commit 1 talks to it, commit 0 puts its
     * name in hintText. Returns true whenever an NPC is there.
     */
    public boolean interactNpc(int commit) {
        int index = -1;
        switch (this.facing) {
        case 0:
            index = findNpcAt(this.tileRow, this.tileCol - 1);
            break;
        case 1:
            index = findNpcAt(this.tileRow, this.tileCol + 1);
            break;
        case 2:
            index = findNpcAt(this.tileRow + 1, this.tileCol);
            break;
        case 3:
            index = findNpcAt(this.tileRow - 1, this.tileCol);
            break;
        }
        if (index >= 0) {
            if (commit == 1) {
                // With eventFlags[46] at 1 and 50 or more petals, a villager opens scene 80 instead of
                // talking. NPC 55 additionally needs questProgress 50.
                if ((this.game.eventFlags[46] == 1) && (this.game.npcManager.npcData[this.game.npcManager.activeNpcs[index][0]][20] >= 50)) {
                    if ((this.game.npcManager.activeNpcs[index][0] != 55) || (this.questProgress[0] >= 50)) {
                        // The villager's index among the eight candidateIds is stored in
                        // petManager.nextIndex, and i = 10 ends the scan. If no candidate matches,
                        // nextIndex keeps its old value.
                        for (int i = 0; i < 8; i++) {
                            if (this.game.npcManager.activeNpcs[index][0] == this.game.npcManager.candidateIds[i]) {
                                this.game.petManager.nextIndex = i;
                                i = 10;
                            }
                        }
                        this.lastNpcIndex = index;
                        // The actor slot is kept in lastNpcIndex before popup 80 opens.
                        this.game.gameMap.showPopup(80, 0, 1);
                    } else {
                        approachNpc(index);
                    }
                } else {
                    approachNpc(index);
                }
            } else {
                this.hintText = this.game.npcManager.npcNames[this.game.npcManager.activeNpcs[index][0]];
            }
            return true;
        }
        return false;
    }

    /**
     * Returns the actor slot at the cell, or -1. Empty slots (activeNpcs[i][0] < 0) are skipped.
     */
    public int findNpcAt(int destRow, int destCol) {
        for (int i = 0; i < this.game.npcManager.activeCount; i++) {
            if ((this.game.npcManager.activeNpcs[i][0] >= 0) && (this.game.npcManager.activeNpcs[i][4] == destRow) && (this.game.npcManager.activeNpcs[i][5] == destCol)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Chooses the line when talking to the actor in slot npcIndex; the first match wins. The order
     * is the random villager event, four day-specific dialogs, NPC 37's stock check, an offered
     * request, a request ready to deliver, and the NPC's normal line.
     */
    public void approachNpc(int npcIndex) {
        if ((this.game.eventFlags[46] <= 1) && (this.game.npcManager.activeNpcs[npcIndex][0] == this.game.npcManager.candidateIds[this.game.eventFlags[42]])
                && (this.game.eventFlags[41] == 2)) {
            // Triggers only on the third tick of eventFlags[41], the tick after advanceRequests rolled
            // eventFlags[42].
            this.game.showDialog(this.game.npcManager.candidateIds[this.game.eventFlags[42]] + 1, this.game.npcManager.candidateTalkOffsets[this.game.eventFlags[42]], "");
        } else if ((this.game.npcManager.npcData[12][0] == 51) && (!(this.questProgress[0] == 16) || !(this.questProgress[1] == 0))
                   && (this.game.npcManager.activeNpcs[npcIndex][0] == 12) && (this.skillLevels[9] > 0)
                   && (this.game.modes[2] == 15) && (this.game.eventFlags[15] == 0) && (this.game.hour < 12)) {
            // Shown for NPC 12 on day 15 before noon when npcData[12][0] is 51, skillLevels[9] is
            // above 0 and eventFlags[15] is 0. It is skipped at step 16 with marker 0. The three
            // branches below follow the same pattern for NPCs 28, 45 and 55 on days 20, 10 and 25.
            this.game.showDialog(13, 16, "");
        } else if ((this.game.npcManager.npcData[28][0] == 52) && (!(this.questProgress[0] == 31) || !(this.questProgress[1] == 0))
                   && (this.game.npcManager.activeNpcs[npcIndex][0] == 28) && (this.game.modes[2] == 20) && (this.game.eventFlags[26] == 0)
                   && (this.game.hour < 12)) {
            this.game.showDialog(29, 36, "");
        } else if ((this.game.npcManager.npcData[45][0] == 53) && (this.game.npcManager.activeNpcs[npcIndex][0] == 45) && (this.game.modes[2] == 10)
                   && (this.game.eventFlags[28] == 0) && (this.game.hour < 12)) {
            this.game.showDialog(46, 14, "");
        } else if ((this.game.npcManager.npcData[55][0] == 54) && (this.game.npcManager.activeNpcs[npcIndex][0] == 55) && (this.game.modes[2] == 25)
                   && (this.game.hour < 12) && (this.game.eventFlags[29] == 0)) {
            this.game.showDialog(56, 6, "");
        } else if (this.game.npcManager.activeNpcs[npcIndex][0] == 37) {
            int count = 0;
            for (int i = 0; i < 40; i++) {
                if (this.game.shopStock[3][i][0] >= 0) {
                    count++;
                }
            }
            if (count == 0) {
                this.game.showDialog(38, 6, "");
            } else {
                this.game.showDialog(38, this.game.npcManager.npcData[this.game.npcManager.activeNpcs[npcIndex][0]][5], "");
            }
        } else if ((this.game.eventFlags[32] == this.game.npcManager.activeNpcs[npcIndex][0]) && (this.game.eventFlags[31] == 4)) {
            // State 4 means the request is on offer, so the request text is shown.
            showRequestDialog(0, this.game.npcManager.activeNpcs[npcIndex][0], 0);
        } else if ((this.game.eventFlags[37] == this.game.npcManager.activeNpcs[npcIndex][0]) && (this.game.eventFlags[36] == 4)) {
            showRequestDialog(1, this.game.npcManager.activeNpcs[npcIndex][0], 0);
        } else if ((this.game.eventFlags[32] == this.game.npcManager.activeNpcs[npcIndex][0]) && (this.game.eventFlags[31] == -1)) {
            // An accepted request (-1) pays out only when the inventory holds enough items. Crops
            // are counted by id, fish as 60 plus index, and products as 100 plus type minus 2.
            // Otherwise the normal line plays.
            switch (this.game.eventFlags[33]) {
            case 0:
                // Example: a fish request for index 7 and count 3 needs three inventory slots
                // holding id 67.
                if (countItems(this.game.eventFlags[34]) >= this.game.eventFlags[35]) {
                    showRequestDialog(0, this.game.npcManager.activeNpcs[npcIndex][0], 1);
                } else {
                    showNpcLine(npcIndex);
                }
                break;
            case 1:
                if (countItems(60 + this.game.eventFlags[34]) >= this.game.eventFlags[35]) {
                    showRequestDialog(0, this.game.npcManager.activeNpcs[npcIndex][0], 1);
                } else {
                    showNpcLine(npcIndex);
                }
                break;
            case 2:
            case 3:
            case 4:
                if (countItems(100 + this.game.eventFlags[33] - 2) >= this.game.eventFlags[35]) {
                    showRequestDialog(0, this.game.npcManager.activeNpcs[npcIndex][0], 1);
                } else {
                    showNpcLine(npcIndex);
                }
                break;
            }
        } else if ((this.game.eventFlags[37] == this.game.npcManager.activeNpcs[npcIndex][0]) && (this.game.eventFlags[36] == -1)) {
            // Slot 1 repeats the same checks with eventFlags 38, 39 and 40.
            switch (this.game.eventFlags[38]) {
            case 0:
                if (countItems(this.game.eventFlags[39]) >= this.game.eventFlags[40]) {
                    showRequestDialog(1, this.game.npcManager.activeNpcs[npcIndex][0], 1);
                } else {
                    showNpcLine(npcIndex);
                }
                break;
            case 1:
                if (countItems(60 + this.game.eventFlags[39]) >= this.game.eventFlags[40]) {
                    showRequestDialog(1, this.game.npcManager.activeNpcs[npcIndex][0], 1);
                } else {
                    showNpcLine(npcIndex);
                }
                break;
            case 2:
            case 3:
            case 4:
                if (countItems(100 + this.game.eventFlags[38] - 2) >= this.game.eventFlags[40]) {
                    showRequestDialog(1, this.game.npcManager.activeNpcs[npcIndex][0], 1);
                } else {
                    showNpcLine(npcIndex);
                }
                break;
            }
        } else {
            showNpcLine(npcIndex);
        }
    }

    /**
     * npcData[id][6] overrides the default line in npcData[id][5] when it is 0 or more. Speaker ids are
     * the NPC id plus 1.
     */
    public void showNpcLine(int npcIndex) {
        if (this.game.npcManager.npcData[this.game.npcManager.activeNpcs[npcIndex][0]][6] >= 0) {
            this.game.showDialog(this.game.npcManager.activeNpcs[npcIndex][0] + 1, this.game.npcManager.npcData[this.game.npcManager.activeNpcs[npcIndex][0]][6], "");
        } else {
            this.game.showDialog(this.game.npcManager.activeNpcs[npcIndex][0] + 1, this.game.npcManager.npcData[this.game.npcManager.activeNpcs[npcIndex][0]][5], "");
        }
    }

    /**
     * Handles the herd animal in front on map 50. commit 1 stores its unit index in
     * petManager.nextIndex and opens popup 7, and commit 0 puts its name from
     * petNames[units[i][5]] in hintText. The result is true whenever a resting animal is there.
     */
    public boolean interactAnimal(int commit) {
        int index = -1;
        switch (this.facing) {
        case 0:
            index = findAnimalAt(this.tileRow, this.tileCol - 1);
            break;
        case 1:
            index = findAnimalAt(this.tileRow, this.tileCol + 1);
            break;
        case 2:
            index = findAnimalAt(this.tileRow + 1, this.tileCol);
            break;
        case 3:
            index = findAnimalAt(this.tileRow - 1, this.tileCol);
            break;
        }
        if (index >= 0) {
            if (commit == 1) {
                this.game.petManager.nextIndex = index;
                this.game.gameMap.showPopup(7, 0, 0);
            } else {
                this.hintText = this.game.petManager.petNames[this.game.petManager.units[index][5]];
            }
            return true;
        }
        return false;
    }

    /**
     * Returns the first unit at the cell that is live (units[i][0] >= 0) and resting, meaning its
     * position [1],[2] equals its target [10],[11]. Returns -1 otherwise. canMoveTo uses the same
     * rule to decide blocking.
     */
    public int findAnimalAt(int destRow, int destCol) {
        for (int i = 0; i < this.game.petManager.unitCount; i++) {
            if ((this.game.petManager.units[i][0] >= 0) && (this.game.petManager.units[i][1] == this.game.petManager.units[i][10])
                    && (this.game.petManager.units[i][2] == this.game.petManager.units[i][11])
                    && (this.game.petManager.units[i][1] == destRow) && (this.game.petManager.units[i][2] == destCol)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Clamps to 0..mapWidth-1, the row count, even though the parameter is a column.
     */
    public int clampColumn(int col) {
        if (col < 0) {
            return 0;
        }
        if (col >= this.game.mapWidth) {
            return this.game.mapWidth - 1;
        }
        return col;
    }

    /**
     * Starts a timed action of the given type in state 3; update advances it and calls
     * finishAction. Types: 0 weed, 1 plow, 2 sow, 3 water, 6 clear, 4 harvest, 5 fill the can, 7 a
     * catch notice, 8 milk, 9 eggs, 10 shear and 11 item use. An early return leaves the state
     * unchanged or puts it back to 0.
     */
    public void performAction(int actionType) {
        this.currentTask[0] = (byte) actionType;
        // Frame, tick counter and extra byte restart at 0 for every action.
        this.currentTask[1] = this.currentTask[2] = this.currentTask[3] = 0;
        switch (actionType) {
        case 0: //weeding
        case 1: //plowing
        case 2: //sowing
        case 3: //watering
        case 6: //clearing
            // Sowing always takes seed slot 0; an empty first slot shows dialog 86, turns the
            // farmer to facing 1 and returns in the current state.
            if ((actionType == 2) && (this.game.seeds[0][0] < 0)) {
                this.facing = 1;
                this.game.showDialog(0, 86, "");
                return;
            }
            loadActionFrames(0);
            this.state = 3;
            break;
        case 4: //harvest
            loadActionFrames(0);
            this.state = 3;
            // The harvest is applied at once: the item is in the inventory before the lift
            // animation plays. A full inventory makes harvestTile reset the state to 0.
            harvestTile(true, this.tileRow, this.tileCol);
            break;
        case 5: //filling the watering can
            // Filling the can loads no frames; draw uses the standard frames 25 and 26.
            if (this.game.eventFlags[26] != 4) {
                this.facing = 1;
            }
            this.state = 3;
            break;
        case 7:
            loadActionFrames(0);
            this.state = 3;
            break;
        case 8:
        case 10:
            // Milking and shearing only check for a free slot here; finishAction writes the
            // product into that slot at the end.
            int emptyAt = findFreeSlot(0);
            this.state = 3;
            if (emptyAt == -1) {
                this.state = 0;
                this.game.showDialog(0, 66, ""); //inventory is full
                return;
            }
            break;
        case 9:
            int count = countItems(-1);
            this.state = 3;
            // Eggs need one free-looking slot per egg still in livestock[1][penSlot][4]. countItems(-1)
            // counts slots whose item id is -1.
            if (count < this.game.petManager.livestock[1][this.penSlot][4]) {
                this.state = 0;
                this.game.showDialog(0, 66, ""); //inventory is full
                return;
            }
            // One egg is taken from the count now and the rest during update, each in its own
            // 20-tick cycle.
            this.game.petManager.livestock[1][this.penSlot][4]--;
            loadActionFrames(0);
            break;
        case 11:
            this.state = 3;
            // Item use plays animation type 2 (id 3 in loadActionFrames).
            loadActionFrames(2);
            break;
        }
        // Most actions turn the farmer to face 1 for the animation. Milking and shearing keep
        // facing the animal, and eventFlags[26] == 4 suppresses the turn entirely.
        if ((this.game.eventFlags[26] != 4) && (this.currentTask[0] != 8) && (this.currentTask[0] != 10)) {
            this.facing = 1;
        }
    }

    /**
     * Moves one crop unit from cell (row,col) into the first free inventory slot. harvest true is
     * the player action: the crop id goes to currentTask[3] for the animation, and a full
     * inventory cancels with dialog 66. harvest false adds silently and does nothing on a full
     * inventory. The slot's [1] gets the crop quality crops[..][8].
     */
    public void harvestTile(boolean harvest, int row, int col) {
        byte id = -1;
        if (harvest) {
            this.currentTask[3] = (byte) this.game.crops[this.game.cropGrid[this.game.currentMap][row][col]][1];
        } else {
            id = (byte) this.game.crops[this.game.cropGrid[this.game.currentMap][row][col]][1];
        }
        int emptyAt;
        if ((emptyAt = findFreeSlot(0)) == -1) {
            if (harvest) {
                this.state = 0;
                this.facing = 1;
                this.game.showDialog(0, 66, ""); //inventory is full
            }
            return;
        }
        // Each harvested unit restores 30 and 40 in mode 1, which skips the night rules.
        addVitals(30, 40, 1);
        if (harvest) {
            this.game.inventory[emptyAt][0] = this.currentTask[3];
        } else {
            this.game.inventory[emptyAt][0] = id;
        }
        this.game.inventory[emptyAt][1] = (byte) this.game.crops[this.game.cropGrid[this.game.currentMap][row][col]][8];
        // The count in crops[..][9] is tested before it is lowered. Example: a crop with 2 is
        // harvested three times: 2 becomes 1, 1 becomes 0, and the third harvest removes it.
        if (this.game.crops[this.game.cropGrid[this.game.currentMap][row][col]][9] <= 0) {
            removeCrop(this.game.cropGrid[this.game.currentMap][row][col], this.game.currentMap);
            // A removed crop leaves plowed dry soil (100) and a mark with value 0 and timer 96.
            setTile(row, col, 100);
            markTile(row, col, 0, 96);
        } else {
            // A crop that stays has its stage lowered by one and field [3] reset, and the cell is
            // redrawn with its overlay.
            this.game.crops[this.game.cropGrid[this.game.currentMap][row][col]][3] = 0;
            this.game.crops[this.game.cropGrid[this.game.currentMap][row][col]][2]--;
            this.game.drawCell(this.game.worldGraphics, row, col, row * this.game.tileSize - this.game.scrollX, col * this.game.tileSize - this.game.scrollY);
            this.game.renderOverlay(this.game.worldGraphics, row * this.game.tileSize - this.game.scrollX, col * this.game.tileSize - this.game.scrollY,
                         this.game.tileSize, this.game.tileSize);
            this.game.crops[this.game.cropGrid[this.game.currentMap][row][col]][9]--;
        }
        // coins[1] is raised once per harvested unit.
        this.game.coins[1]++;
    }

    /**
     * Applies the effect of the finished action in currentTask[0], returns to state 0, advances
     * tutorial text and refreshes the hint. Weeding, plowing and watering also treat neighbours by
     * skill level. Level 1 adds the two cells at tileCol±1, level 2 the two at tileRow±1, and
     * level 3 the four diagonals. Neighbour checks use 19 as the last index, fitting a 20 by 20
     * grid.
     */
    public void finishAction() {
        if (GameCanvas.hashMismatch17()) {
            return;
        }
        switch (this.currentTask[0]) {
        case 0: //weeding
            // A weeded cell becomes id 0 with a mark of value 1 and timer 288.
            setTile(this.tileRow, this.tileCol, 0);
            markTile(this.tileRow, this.tileCol, 1, 288);
            if (this.skillLevels[4] >= 1) {
                // A neighbour is weeded only when its ground bits are workable and weedy and
                // object layers 0 and 1 are empty; draw repeats the same test for its tool
                // sprites.
                if ((this.tileCol > 0)
                        && (((this.game.tileFlags[2][this.game.cellIds[this.tileRow][this.tileCol - 1]]) & 1) == 1)
                        && (((this.game.tileFlags[2][this.game.cellIds[this.tileRow][this.tileCol - 1]]) >> 3 & 1) == 1)) {
                    if ((this.game.cellLayers[this.tileRow][this.tileCol - 1][0] == -1)
                            && (this.game.cellLayers[this.tileRow][this.tileCol - 1][1] == -1)) {
                        setTile(this.tileRow, this.tileCol - 1, 0);
                        markTile(this.tileRow, this.tileCol - 1, 1, 288);
                    }
                }
                if ((this.tileCol < 19)
                        && (((this.game.tileFlags[2][this.game.cellIds[this.tileRow][this.tileCol + 1]]) & 1) == 1)
                        && (((this.game.tileFlags[2][this.game.cellIds[this.tileRow][this.tileCol + 1]]) >> 3 & 1) == 1)) {
                    if ((this.game.cellLayers[this.tileRow][this.tileCol + 1][0] == -1)
                            && (this.game.cellLayers[this.tileRow][this.tileCol + 1][1] == -1)) {
                        setTile(this.tileRow, this.tileCol + 1, 0);
                        markTile(this.tileRow, this.tileCol + 1, 1, 288);
                    }
                }
                if (this.skillLevels[4] >= 2) {
                    if ((this.tileRow > 0)
                            && (((this.game.tileFlags[2][this.game.cellIds[this.tileRow - 1][this.tileCol]]) & 1) == 1)
                            && (((this.game.tileFlags[2][this.game.cellIds[this.tileRow - 1][this.tileCol]]) >> 3 & 1) == 1)) {
                        if ((this.game.cellLayers[this.tileRow - 1][this.tileCol][0] == -1)
                                && (this.game.cellLayers[this.tileRow - 1][this.tileCol][1] == -1)) {
                            setTile(this.tileRow - 1, this.tileCol, 0);
                            markTile(this.tileRow - 1, this.tileCol, 1, 288);
                        }
                    }
                    if ((this.tileRow < 19)
                            && (((this.game.tileFlags[2][this.game.cellIds[this.tileRow + 1][this.tileCol]]) & 1) == 1)
                            && (((this.game.tileFlags[2][this.game.cellIds[this.tileRow + 1][this.tileCol]]) >> 3 & 1) == 1)) {
                        if ((this.game.cellLayers[this.tileRow + 1][this.tileCol][0] == -1)
                                && (this.game.cellLayers[this.tileRow + 1][this.tileCol][1] == -1)) {
                            setTile(this.tileRow + 1, this.tileCol, 0);
                            markTile(this.tileRow + 1, this.tileCol, 1, 288);
                        }
                    }
                    if (this.skillLevels[4] >= 3) {
                        if ((this.tileCol > 0) && (this.tileRow > 0)
                                && (((this.game.tileFlags[2][this.game.cellIds[this.tileRow - 1][this.tileCol - 1]]) & 1) == 1)
                                && (((this.game.tileFlags[2][this.game.cellIds[this.tileRow - 1][this.tileCol - 1]]) >> 3 & 1) == 1)) {
                            if ((this.game.cellLayers[this.tileRow - 1][this.tileCol - 1][0] == -1)
                                    && (this.game.cellLayers[this.tileRow - 1][this.tileCol - 1][1] == -1)) {
                                setTile(this.tileRow - 1, this.tileCol - 1, 0);
                                markTile(this.tileRow - 1, this.tileCol - 1, 1, 288);
                            }
                        }
                        if ((this.tileCol > 0) && (this.tileRow < 19)
                                && (((this.game.tileFlags[2][this.game.cellIds[this.tileRow + 1][this.tileCol - 1]]) & 1) == 1)
                                && (((this.game.tileFlags[2][this.game.cellIds[this.tileRow + 1][this.tileCol - 1]]) >> 3 & 1) == 1)) {
                            if ((this.game.cellLayers[this.tileRow + 1][this.tileCol - 1][0] == -1)
                                    && (this.game.cellLayers[this.tileRow + 1][this.tileCol - 1][1] == -1)) {
                                setTile(this.tileRow + 1, this.tileCol - 1, 0);
                                markTile(this.tileRow + 1, this.tileCol - 1, 1, 288);
                            }
                        }
                        if ((this.tileCol < 19) && (this.tileRow > 0)
                                && (((this.game.tileFlags[2][this.game.cellIds[this.tileRow - 1][this.tileCol + 1]]) & 1) == 1)
                                && (((this.game.tileFlags[2][this.game.cellIds[this.tileRow - 1][this.tileCol + 1]]) >> 3 & 1) == 1)) {
                            if ((this.game.cellLayers[this.tileRow - 1][this.tileCol + 1][0] == -1)
                                    && (this.game.cellLayers[this.tileRow - 1][this.tileCol + 1][1] == -1)) {
                                setTile(this.tileRow - 1, this.tileCol + 1, 0);
                                markTile(this.tileRow - 1, this.tileCol + 1, 1, 288);
                            }
                        }
                        if ((this.tileCol < 19) && (this.tileRow < 19)
                                && (((this.game.tileFlags[2][this.game.cellIds[this.tileRow + 1][this.tileCol + 1]]) & 1) == 1)
                                && (((this.game.tileFlags[2][this.game.cellIds[this.tileRow + 1][this.tileCol + 1]]) >> 3 & 1) == 1)) {
                            if ((this.game.cellLayers[this.tileRow + 1][this.tileCol + 1][0] == -1)
                                    && (this.game.cellLayers[this.tileRow + 1][this.tileCol + 1][1] == -1)) {
                                setTile(this.tileRow + 1, this.tileCol + 1, 0);
                                markTile(this.tileRow + 1, this.tileCol + 1, 1, 288);
                            }
                        }
                    }
                }
            }
            break;
        case 1: //plowing
            // A plowed cell becomes 100 with a mark of value 0 and timer 288.
            setTile(this.tileRow, this.tileCol, 100);
            markTile(this.tileRow, this.tileCol, 0, 288);
            if (this.skillLevels[5] >= 1) {
                // A neighbour is plowed only when it is workable, still unplowed (below 100),
                // weed-free and clear of objects.
                if ((this.tileCol > 0)
                        && (((this.game.tileFlags[2][this.game.cellIds[this.tileRow][this.tileCol - 1]]) & 1) == 1)
                        && (this.game.cellIds[this.tileRow][this.tileCol - 1] < 100)
                        && ((((this.game.tileFlags[2][this.game.cellIds[this.tileRow][this.tileCol - 1]]) >> 3 & 1) == 0))) {
                    if ((this.game.cellLayers[this.tileRow][this.tileCol - 1][0] == -1)
                            && (this.game.cellLayers[this.tileRow][this.tileCol - 1][1] == -1)) {
                        setTile(this.tileRow, this.tileCol - 1, 100);
                        markTile(this.tileRow, this.tileCol - 1, 0, 288);
                    }
                }
                if ((this.tileCol < 19)
                        && (((this.game.tileFlags[2][this.game.cellIds[this.tileRow][this.tileCol + 1]]) & 1) == 1)
                        && (this.game.cellIds[this.tileRow][this.tileCol + 1] < 100)
                        && ((((this.game.tileFlags[2][this.game.cellIds[this.tileRow][this.tileCol + 1]]) >> 3 & 1) == 0))) {
                    if ((this.game.cellLayers[this.tileRow][this.tileCol + 1][0] == -1)
                            && (this.game.cellLayers[this.tileRow][this.tileCol + 1][1] == -1)) {
                        setTile(this.tileRow, this.tileCol + 1, 100);
                        markTile(this.tileRow, this.tileCol + 1, 0, 288);
                    }
                }
                if (this.skillLevels[5] >= 2) {
                    if ((this.tileRow > 0)
                            && (((this.game.tileFlags[2][this.game.cellIds[this.tileRow - 1][this.tileCol]]) & 1) == 1)
                            && (this.game.cellIds[this.tileRow - 1][this.tileCol] < 100)
                            && ((((this.game.tileFlags[2][this.game.cellIds[this.tileRow - 1][this.tileCol]]) >> 3 & 1) == 0))) {
                        if ((this.game.cellLayers[this.tileRow - 1][this.tileCol][0] == -1)
                                && (this.game.cellLayers[this.tileRow - 1][this.tileCol][1] == -1)) {
                            setTile(this.tileRow - 1, this.tileCol, 100);
                            markTile(this.tileRow - 1, this.tileCol, 0, 288);
                        }
                    }
                    if ((this.tileRow < 19)
                            && (((this.game.tileFlags[2][this.game.cellIds[this.tileRow + 1][this.tileCol]]) & 1) == 1)
                            && (this.game.cellIds[this.tileRow + 1][this.tileCol] < 100)
                            && ((((this.game.tileFlags[2][this.game.cellIds[this.tileRow + 1][this.tileCol]]) >> 3 & 1) == 0))) {
                        if ((this.game.cellLayers[this.tileRow + 1][this.tileCol][0] == -1)
                                && (this.game.cellLayers[this.tileRow + 1][this.tileCol][1] == -1)) {
                            setTile(this.tileRow + 1, this.tileCol, 100);
                            markTile(this.tileRow + 1, this.tileCol, 0, 288);
                        }
                    }
                    if (this.skillLevels[5] >= 3) {
                        if ((this.tileCol > 0) && (this.tileRow > 0)
                                && (((this.game.tileFlags[2][this.game.cellIds[this.tileRow - 1][this.tileCol - 1]]) & 1) == 1)
                                && (this.game.cellIds[this.tileRow - 1][this.tileCol - 1] < 100)
                                && ((((this.game.tileFlags[2][this.game.cellIds[this.tileRow - 1][this.tileCol - 1]]) >> 3
                                        & 1) == 0))) {
                            if ((this.game.cellLayers[this.tileRow - 1][this.tileCol - 1][0] == -1)
                                    && (this.game.cellLayers[this.tileRow - 1][this.tileCol - 1][1] == -1)) {
                                setTile(this.tileRow - 1, this.tileCol - 1, 100);
                                markTile(this.tileRow - 1, this.tileCol - 1, 0, 288);
                            }
                        }
                        if ((this.tileCol > 0) && (this.tileRow < 19)
                                && (((this.game.tileFlags[2][this.game.cellIds[this.tileRow + 1][this.tileCol - 1]]) & 1) == 1)
                                && (this.game.cellIds[this.tileRow + 1][this.tileCol - 1] < 100)
                                && ((((this.game.tileFlags[2][this.game.cellIds[this.tileRow + 1][this.tileCol - 1]]) >> 3
                                        & 1) == 0))) {
                            if ((this.game.cellLayers[this.tileRow + 1][this.tileCol - 1][0] == -1)
                                    && (this.game.cellLayers[this.tileRow + 1][this.tileCol - 1][1] == -1)) {
                                setTile(this.tileRow + 1, this.tileCol - 1, 100);
                                markTile(this.tileRow + 1, this.tileCol - 1, 0, 288);
                            }
                        }
                        if ((this.tileCol < 19) && (this.tileRow > 0)
                                && (((this.game.tileFlags[2][this.game.cellIds[this.tileRow - 1][this.tileCol + 1]]) & 1) == 1)
                                && (this.game.cellIds[this.tileRow - 1][this.tileCol + 1] < 100)
                                && ((((this.game.tileFlags[2][this.game.cellIds[this.tileRow - 1][this.tileCol + 1]]) >> 3
                                        & 1) == 0))) {
                            if ((this.game.cellLayers[this.tileRow - 1][this.tileCol + 1][0] == -1)
                                    && (this.game.cellLayers[this.tileRow - 1][this.tileCol + 1][1] == -1)) {
                                setTile(this.tileRow - 1, this.tileCol + 1, 100);
                                markTile(this.tileRow - 1, this.tileCol + 1, 0, 288);
                            }
                        }
                        if ((this.tileCol < 19) && (this.tileRow < 19)
                                && (((this.game.tileFlags[2][this.game.cellIds[this.tileRow + 1][this.tileCol + 1]]) & 1) == 1)
                                && (this.game.cellIds[this.tileRow + 1][this.tileCol + 1] < 100)
                                && ((((this.game.tileFlags[2][this.game.cellIds[this.tileRow + 1][this.tileCol + 1]]) >> 3
                                        & 1) == 0))) {
                            if ((this.game.cellLayers[this.tileRow + 1][this.tileCol + 1][0] == -1)
                                    && (this.game.cellLayers[this.tileRow + 1][this.tileCol + 1][1] == -1)) {
                                setTile(this.tileRow + 1, this.tileCol + 1, 100);
                                markTile(this.tileRow + 1, this.tileCol + 1, 0, 288);
                            }
                        }
                    }
                }
            }
            break;
        case 2: //sowing
            // The crop's index is its position at the end of the crops list, written to cropGrid
            // before addCrop raises cropCount.
            this.game.cropGrid[this.game.currentMap][this.tileRow][this.tileCol] = (byte) this.game.cropCount;
            addCrop(0);
            // Setting the same id again redraws the cell and its neighbours so the new crop shows.
            setTile(this.tileRow, this.tileCol, this.game.cellIds[this.tileRow][this.tileCol]);
            break;
        case 3: //watering
            // Watering turns the cell to 101 and sets crops[..][5] to 9000.
            this.game.cellIds[this.tileRow][this.tileCol] = 101;
            this.game.crops[this.game.cropGrid[this.game.currentMap][this.tileRow][this.tileCol]][5] = 9000;
            setTile(this.tileRow, this.tileCol, this.game.cellIds[this.tileRow][this.tileCol]);
            if (this.skillLevels[6] >= 1) {
                // A neighbour is watered only when it is workable, dry plowed soil (100) and holds
                // a crop; each costs one more unit of modes[4].
                if ((this.tileCol > 0)
                        && (((this.game.tileFlags[2][this.game.cellIds[this.tileRow][this.tileCol - 1]]) & 1) == 1)
                        && (this.game.cellIds[this.tileRow][this.tileCol - 1] == 100)
                        && (this.game.cropGrid[this.mapId][this.tileRow][this.tileCol - 1] >= 0)) {
                    this.game.cellIds[this.tileRow][this.tileCol - 1] = 101;
                    this.game.crops[this.game.cropGrid[this.game.currentMap][this.tileRow][this.tileCol - 1]][5] = 9000;
                    setTile(this.tileRow, this.tileCol - 1, this.game.cellIds[this.tileRow][this.tileCol - 1]);
                    this.game.modes[4]--;
                }
                if ((this.tileCol < 19)
                        && (((this.game.tileFlags[2][this.game.cellIds[this.tileRow][this.tileCol + 1]]) & 1) == 1)
                        && (this.game.cellIds[this.tileRow][this.tileCol + 1] == 100)
                        && (this.game.cropGrid[this.mapId][this.tileRow][this.tileCol + 1] >= 0)) {
                    this.game.cellIds[this.tileRow][this.tileCol + 1] = 101;
                    this.game.crops[this.game.cropGrid[this.game.currentMap][this.tileRow][this.tileCol + 1]][5] = 9000;
                    setTile(this.tileRow, this.tileCol + 1, this.game.cellIds[this.tileRow][this.tileCol + 1]);
                    this.game.modes[4]--;
                }
                if (this.skillLevels[6] >= 2) {
                    if ((this.tileRow > 0)
                            && (((this.game.tileFlags[2][this.game.cellIds[this.tileRow - 1][this.tileCol]]) & 1) == 1)
                            && (this.game.cellIds[this.tileRow - 1][this.tileCol] == 100)
                            && (this.game.cropGrid[this.mapId][this.tileRow - 1][this.tileCol] >= 0)) {
                        this.game.cellIds[this.tileRow - 1][this.tileCol] = 101;
                        this.game.crops[this.game.cropGrid[this.game.currentMap][this.tileRow - 1][this.tileCol]][5] = 9000;
                        setTile(this.tileRow - 1, this.tileCol, this.game.cellIds[this.tileRow - 1][this.tileCol]);
                        this.game.modes[4]--;
                    }
                    if ((this.tileRow < 19)
                            && (((this.game.tileFlags[2][this.game.cellIds[this.tileRow + 1][this.tileCol]]) & 1) == 1)
                            && (this.game.cellIds[this.tileRow + 1][this.tileCol] == 100)
                            && (this.game.cropGrid[this.mapId][this.tileRow + 1][this.tileCol] >= 0)) {
                        this.game.cellIds[this.tileRow + 1][this.tileCol] = 101;
                        this.game.crops[this.game.cropGrid[this.game.currentMap][this.tileRow + 1][this.tileCol]][5] = 9000;
                        setTile(this.tileRow + 1, this.tileCol, this.game.cellIds[this.tileRow + 1][this.tileCol]);
                        this.game.modes[4]--;
                    }
                    if (this.skillLevels[6] >= 3) {
                        if ((this.tileCol > 0) && (this.tileRow > 0)
                                && (((this.game.tileFlags[2][this.game.cellIds[this.tileRow - 1][this.tileCol - 1]]) & 1) == 1)
                                && (this.game.cellIds[this.tileRow - 1][this.tileCol - 1] == 100)
                                && (this.game.cropGrid[this.mapId][this.tileRow - 1][this.tileCol - 1] >= 0)) {
                            this.game.cellIds[this.tileRow - 1][this.tileCol - 1] = 101;
                            this.game.crops[this.game.cropGrid[this.game.currentMap][this.tileRow - 1][this.tileCol - 1]][5] = 9000;
                            setTile(this.tileRow - 1, this.tileCol - 1,
                                    this.game.cellIds[this.tileRow - 1][this.tileCol - 1]);
                            this.game.modes[4]--;
                        }
                        if ((this.tileCol > 0) && (this.tileRow < 19)
                                && (((this.game.tileFlags[2][this.game.cellIds[this.tileRow + 1][this.tileCol - 1]]) & 1) == 1)
                                && (this.game.cellIds[this.tileRow + 1][this.tileCol - 1] == 100)
                                && (this.game.cropGrid[this.mapId][this.tileRow + 1][this.tileCol - 1] >= 0)) {
                            this.game.cellIds[this.tileRow + 1][this.tileCol - 1] = 101;
                            this.game.crops[this.game.cropGrid[this.game.currentMap][this.tileRow + 1][this.tileCol - 1]][5] = 9000;
                            setTile(this.tileRow + 1, this.tileCol - 1,
                                    this.game.cellIds[this.tileRow + 1][this.tileCol - 1]);
                            this.game.modes[4]--;
                        }
                        if ((this.tileCol < 19) && (this.tileRow > 0)
                                && (((this.game.tileFlags[2][this.game.cellIds[this.tileRow - 1][this.tileCol + 1]]) & 1) == 1)
                                && (this.game.cellIds[this.tileRow - 1][this.tileCol + 1] == 100)
                                && (this.game.cropGrid[this.mapId][this.tileRow - 1][this.tileCol + 1] >= 0)) {
                            this.game.cellIds[this.tileRow - 1][this.tileCol + 1] = 101;
                            this.game.crops[this.game.cropGrid[this.game.currentMap][this.tileRow - 1][this.tileCol + 1]][5] = 9000;
                            setTile(this.tileRow - 1, this.tileCol + 1,
                                    this.game.cellIds[this.tileRow - 1][this.tileCol + 1]);
                            this.game.modes[4]--;
                        }
                        if ((this.tileCol < 19) && (this.tileRow < 19)
                                && (((this.game.tileFlags[2][this.game.cellIds[this.tileRow + 1][this.tileCol + 1]]) & 1) == 1)
                                && (this.game.cellIds[this.tileRow + 1][this.tileCol + 1] == 100)
                                && (this.game.cropGrid[this.mapId][this.tileRow + 1][this.tileCol + 1] >= 0)) {
                            this.game.cellIds[this.tileRow + 1][this.tileCol + 1] = 101;
                            this.game.crops[this.game.cropGrid[this.game.currentMap][this.tileRow + 1][this.tileCol + 1]][5] = 9000;
                            setTile(this.tileRow + 1, this.tileCol + 1,
                                    this.game.cellIds[this.tileRow + 1][this.tileCol + 1]);
                            this.game.modes[4]--;
                        }
                    }
                }
            }
            // Water can go negative when more neighbours qualify than units remain. Example: 1
            // unit left after the centre and four neighbours watered gives -3, which is raised to
            // 0 here.
            if (this.game.modes[4] < 0) {
                this.game.modes[4] = 0;
            }
            break;
        case 6: //clear crops
            // Clearing removes the crop, leaves a mark with value 0 and timer 100, and sets the
            // cell to plowed 100.
            removeCrop(this.game.cropGrid[this.game.currentMap][this.tileRow][this.tileCol], this.game.currentMap);
            markTile(this.tileRow, this.tileCol, 0, 100);
            setTile(this.tileRow, this.tileCol, 100);
            break;
        case 7:
            // eventFlags[17] on map 1 replaces the catch notice with a one-time notice, sets
            // coins[5] to 113 and saves.
            if ((this.game.eventFlags[17] == 1) && (this.game.currentMap == 1)) {
                this.game.showNotice("获得癞蛤蟆", 0);
                this.game.eventFlags[17] = 0;
                this.game.coins[5] = 113;
                this.game.saveToRecordStore(false);
            } else {
                this.game.showNotice("获得" + this.game.fishNames[this.currentTask[3]], 0);
            }
            break;
        case 8: //milking
        case 10: //shearing
            int emptyAt = findFreeSlot(0);
            // The product id is 100 plus the map, so map 0 gives 100 and map 2 gives 102. Eggs
            // (101) are written in update. The animal goes back to present (1).
            this.game.inventory[emptyAt][0] = (byte) (100 + this.game.currentMap);
            this.game.petManager.livestock[this.game.currentMap][this.penSlot][0] = 1;
            break;
        case 9: //pick up eggs
            this.game.petManager.livestock[1][this.penSlot][0] = 1;
            break;
        }
        this.state = 0;
        // eventFlags[3] 1..3 drive the tutorial text after an action. State 1 cycles four tips
        // (24..27), and 2 and 3 show one line each, then the tutorial ends at 0.
        if (this.game.eventFlags[3] == 1) {
            this.tutorialTipIndex = (byte) ((this.tutorialTipIndex + 1) % 4);
            this.game.showDialog(0, 24 + this.tutorialTipIndex, "");
        } else if (this.game.eventFlags[3] == 2) {
            this.game.showDialog(0, 30, "");
            this.game.eventFlags[3] = 3;
        } else if (this.game.eventFlags[3] == 3) {
            this.game.showDialog(0, 32, "");
            this.game.eventFlags[3] = 0;
        }
        this.actionHint = findActionHint();
        // During fishing with a live tutorialLesson the HUD is left alone so it does not redraw over
        // the fishing bar.
        if ((this.currentTask[0] == 7) && (this.game.tutorialLesson >= 0)) {
            // Otherwise a full redraw is requested after every action.
            this.game.redrawRequested = false;
        } else {
            this.game.redrawRequested = true;
        }
    }

    /**
     * Places NPC itemId on the first open side of the farmer, in the order row+1, row-1, col-1,
     * col+1. It tests with mode 0, and nothing happens when all four sides are blocked.
     */
    public void placeNpcBeside(int itemId) {
        if (canStep(2, this.tileRow, this.tileCol, 0)) {
            this.game.npcManager.placeNpc(itemId, this.mapId, this.tileRow + 1, this.tileCol);
        } else if (canStep(3, this.tileRow, this.tileCol, 0)) {
            this.game.npcManager.placeNpc(itemId, this.mapId, this.tileRow - 1, this.tileCol);
        } else if (canStep(0, this.tileRow, this.tileCol, 0)) {
            this.game.npcManager.placeNpc(itemId, this.mapId, this.tileRow, this.tileCol - 1);
        } else if (canStep(1, this.tileRow, this.tileCol, 0)) {
            this.game.npcManager.placeNpc(itemId, this.mapId, this.tileRow, this.tileCol + 1);
        }
    }

    /**
     * Adds a timed tile mark at the end of game.tileMarks and records its index in markGrid. Any
     * existing mark on that cell is removed first, so each cell holds at most one. markGrid stores
     * the index as a byte, so indices above 127 would not fit.
     */
    public void markTile(int row, int col, int value, int timer) {
        if (this.game.markGrid[this.mapId][row][col] >= 0) {
            removeMark(this.game.markGrid[this.mapId][row][col], this.mapId);
        }
        // Fields of a mark: [0] map, [1] value, [2] timer, [3] row, [4] col and [5] a counter that
        // starts at 0 and is read by addCrop.
        this.game.tileMarks[this.game.markCount][0] = (short) this.mapId;
        this.game.tileMarks[this.game.markCount][1] = (short) value;
        this.game.tileMarks[this.game.markCount][2] = (short) timer;
        this.game.tileMarks[this.game.markCount][3] = (short) row;
        this.game.tileMarks[this.game.markCount][4] = (short) col;
        this.game.tileMarks[this.game.markCount][5] = 0;
        this.game.markGrid[this.mapId][row][col] = (byte) (this.game.markCount);
        this.game.markCount++;
    }

    /**
     * Same as markTile, but for the given map instead of mapId.
     */
    public void markMapTile(int map, int row, int col, int value, int timer) {
        if (this.game.markGrid[map][row][col] >= 0) {
            removeMark(this.game.markGrid[map][row][col], map);
        }
        this.game.tileMarks[this.game.markCount][0] = (short) map;
        this.game.tileMarks[this.game.markCount][1] = (short) value;
        this.game.tileMarks[this.game.markCount][2] = (short) timer;
        this.game.tileMarks[this.game.markCount][3] = (short) row;
        this.game.tileMarks[this.game.markCount][4] = (short) col;
        this.game.tileMarks[this.game.markCount][5] = 0;
        this.game.markGrid[map][row][col] = (byte) (this.game.markCount);
        this.game.markCount++;
    }

    /**
     * Deletes the mark at index by shifting later marks down one place. Each shifted mark's
     * markGrid entry drops by one, so grid indices keep pointing at their marks. Example: with
     * marks 0..4, removing 2 moves 3 to 2 and 4 to 3, and their grid entries drop from 3 to 2 and
     * from 4 to 3. The map argument is used only to clear the removed cell.
     */
    public void removeMark(int index, int map) {
        int length = this.game.tileMarks[0].length;
        this.game.markGrid[map][this.game.tileMarks[index][3]][this.game.tileMarks[index][4]] = -1;
        for (int i = index; i < this.game.markCount - 1; i++) {
            for (int j = 0; j < length; j++) {
                this.game.tileMarks[i][j] = this.game.tileMarks[i + 1][j];
            }
            // Each shifted mark updates the grid of its own map, stored in tileMarks[i][0].
            this.game.markGrid[this.game.tileMarks[i][0]][this.game.tileMarks[i][3]][this.game.tileMarks[i][4]]--;
        }
        if (this.game.markCount > 0) {
            this.game.markCount--;
        }
    }

    /**
     * Deletes crop index by shifting later crops down one place and lowering each shifted crop's
     * cropGrid entry. It uses the same scheme as removeMark, with crops[i][0] as map and [6] and
     * [7] as row and col.
     */
    public void removeCrop(int index, int map) {
        int length = this.game.crops[0].length;
        this.game.cropGrid[map][this.game.crops[index][6]][this.game.crops[index][7]] = -1;
        for (int i = index; i < this.game.cropCount - 1; i++) {
            for (int j = 0; j < length; j++) {
                this.game.crops[i][j] = this.game.crops[i + 1][j];
            }
            this.game.cropGrid[this.game.crops[i][0]][this.game.crops[i][6]][this.game.crops[i][7]]--;
        }
        if (this.game.cropCount > 0) {
            this.game.cropCount--;
        }
    }

    /**
     * Appends a crop on the farmer's tile from seed slot index, then shifts the seed list down
     * from slot 0. The caller must write cropGrid first, since this method does not. A mark on the
     * tile is consumed: its [5] counter times 100 becomes the crop's [5], so a counter of 3 starts
     * the crop at 300.
     */
    public void addCrop(int index) {
        int id = this.game.cropCount;
        short timer = 0;
        if (this.game.markGrid[this.mapId][this.tileRow][this.tileCol] >= 0) {
            timer = this.game.tileMarks[this.game.markGrid[this.mapId][this.tileRow][this.tileCol]][5];
            removeMark(this.game.markGrid[this.mapId][this.tileRow][this.tileCol], this.mapId);
        }
        // Stage, field [3] and field [4] start at 0; row and col are stored so removeCrop can find
        // the grid cell.
        this.game.crops[id][0] = (short) (this.game.currentMap);
        this.game.crops[id][1] = this.game.seeds[index][0];
        this.game.crops[id][2] = 0;
        this.game.crops[id][3] = 0;
        this.game.crops[id][4] = 0;
        this.game.crops[id][5] = (short) (timer * 100);
        this.game.crops[id][6] = (short) (this.tileRow);
        this.game.crops[id][7] = (short) (this.tileCol);
        this.game.crops[id][8] = this.game.seeds[index][1];
        // Field [9] takes the seed's harvest count from cropInfo column 3.
        this.game.crops[id][9] = this.game.cropInfo[this.game.seeds[index][0]][3];
        this.game.cropCount++;
        // Each seed moves down one slot until the first empty slot is reached, which is copied as
        // -1 and ends the loop with i = 40.
        for (int i = 0; i < 40; i++) {
            if (this.game.seeds[i + 1][0] >= 0) {
                this.game.seeds[i][0] = this.game.seeds[i + 1][0];
                this.game.seeds[i][1] = this.game.seeds[i + 1][1];
            } else {
                this.game.seeds[i][0] = -1;
                i = 40;
            }
        }
    }

    /**
     * Stores the cell id and repaints that cell and its four direct neighbours, each only when
     * inView. Each repaint runs drawCell and then renderOverlay on worldGraphics at the cell's
     * position minus the scroll.
     */
    public void setTile(int row, int col, int value) {
        this.game.cellIds[row][col] = (byte) value;
        if (inView(row, col)) {
            this.game.drawCell(this.game.worldGraphics, row, col, row * this.game.tileSize - this.game.scrollX,
                            col * this.game.tileSize - this.game.scrollY);
            this.game.renderOverlay(this.game.worldGraphics, row * this.game.tileSize - this.game.scrollX, col * this.game.tileSize - this.game.scrollY,
                         this.game.tileSize, this.game.tileSize);
        }
        if (inView(row, col - 1)) {
            this.game.drawCell(this.game.worldGraphics, row, col - 1, row * this.game.tileSize - this.game.scrollX,
                            (col - 1) * this.game.tileSize - this.game.scrollY);
            this.game.renderOverlay(this.game.worldGraphics, row * this.game.tileSize - this.game.scrollX, (col - 1) * this.game.tileSize - this.game.scrollY,
                         this.game.tileSize, this.game.tileSize);
        }
        if (inView(row, col + 1)) {
            this.game.drawCell(this.game.worldGraphics, row, col + 1, row * this.game.tileSize - this.game.scrollX,
                            (col + 1) * this.game.tileSize - this.game.scrollY);
            this.game.renderOverlay(this.game.worldGraphics, row * this.game.tileSize - this.game.scrollX, (col + 1) * this.game.tileSize - this.game.scrollY,
                         this.game.tileSize, this.game.tileSize);
        }
        if (inView(row + 1, col)) {
            this.game.drawCell(this.game.worldGraphics, row + 1, col, (row + 1) * this.game.tileSize - this.game.scrollX,
                            col * this.game.tileSize - this.game.scrollY);
            this.game.renderOverlay(this.game.worldGraphics, (row + 1) * this.game.tileSize - this.game.scrollX, col * this.game.tileSize - this.game.scrollY,
                         this.game.tileSize, this.game.tileSize);
        }
        if (inView(row - 1, col)) {
            this.game.drawCell(this.game.worldGraphics, row - 1, col, (row - 1) * this.game.tileSize - this.game.scrollX,
                            col * this.game.tileSize - this.game.scrollY);
            this.game.renderOverlay(this.game.worldGraphics, (row - 1) * this.game.tileSize - this.game.scrollX, col * this.game.tileSize - this.game.scrollY,
                         this.game.tileSize, this.game.tileSize);
        }
    }

    /**
     * True when the cell is on the map and inside the visible window. Rows are compared with the
     * column bounds and columns with the row bounds, the same swapped pairing as in
     * updateMovement.
     */
    public boolean inView(int row, int col) {
        if ((row >= 0) && (row < this.game.mapWidth) && (col >= 0) && (col < this.game.mapHeight)) {
            if ((row >= this.game.firstVisibleColumn) && (row <= this.game.lastVisibleColumn) && (col >= this.game.firstVisibleRow) && (col <= this.game.lastVisibleRow)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Restarts the action animation only when the animation type changes. Type 1 always restarts.
     * The animation id is type+1.
     */
    public void loadActionFrames(int type) {
        if ((this.lastAnimation != type) || (type == 1)) {
            this.game.images.loadChFrames(type + 1, this.facing);
        }
        this.lastAnimation = type;
    }

    /**
     * Draws the farmer at screen x from tileRow and rowOffset, and screen y from tileCol and
     * colOffset. The anchor value 36 is BOTTOM|LEFT, so screenY is the farmer's feet. 3 centres an
     * image and 33 is BOTTOM|HCENTER.
     */
    public void draw(Graphics g, ImageBank images) {
        int rodTipY = 0;
        int rodTipX = 0;
        // Each screen coordinate adds the origin, the cell times tileSize, the step offset and a
        // small fixed nudge, and subtracts the scroll.
        int screenX = this.game.originX + this.tileRow * this.game.tileSize - this.game.scrollX + this.rowOffset - 3;
        int screenY = this.game.originY + (this.tileCol + 1) * this.game.tileSize - this.game.scrollY + this.colOffset - 4;
        // Nothing is drawn from eventFlags[28] 3 upward. eventFlags[2] != 0 selects the alternate sprite set
        // in the else branch.
        if (this.game.eventFlags[28] < 3) {
            if (this.game.eventFlags[2] == 0) {
                // States 0, 2 and 14 draw the standing frame of the facing.
                switch (this.state) {
                case 0:
                case 2:
                case 14:
                    // eventFlags[46] == 2, or a locked game, uses the chFrames set with a companion
                    // sprite; the companion is hidden while locked.
                    if ((this.game.eventFlags[46] == 2) || (this.game.gameStarted)) {
                        g.drawImage(images.chFrames[this.facing * 3], screenX + 2, screenY, Graphics.BOTTOM | Graphics.LEFT);
                        if (!this.game.gameStarted) {
                            if (this.game.eventFlags[8] == 1) {
                                g.drawImage(images.chFrames[7 + this.game.petManager.nextIndex], screenX + 18,
                                            this.game.originY + 11 * this.game.tileSize - this.game.scrollY - 4, Graphics.BOTTOM | Graphics.LEFT);
                            } else {
                                g.drawImage(images.chFrames[7 + this.game.petManager.nextIndex], screenX + 18, screenY, Graphics.BOTTOM | Graphics.LEFT);
                            }
                        }
                    } else {
                        g.drawImage(images.chStandardFrames[this.facing * 3], screenX, screenY, Graphics.BOTTOM | Graphics.LEFT);
                        // With eventFlags[30] set on map 58, a reward tile from rewards[2] is
                        // drawn beside the farmer, but only when rewards has a third entry.
                        if ((this.game.eventFlags[30] == 1) && (this.mapId == 58)) {
                            if (this.rewards != null && this.rewards.length > 2 && this.rewards[2] >= 0) {
                                this.game.drawTileFrame(g, 0, this.rewards[2], screenX + 22, screenY, Graphics.BOTTOM | Graphics.LEFT);
                            }
                        }
                    }
                    break;
                case 1:
                    if ((this.game.eventFlags[46] == 2) || (this.game.gameStarted)) {
                        // Walking adds the leg frame from animFrame[1] to the facing's frame row.
                        g.drawImage(images.chFrames[this.facing * 3 + this.animFrame[1]], screenX + 2, screenY, Graphics.BOTTOM | Graphics.LEFT);
                        if (!this.game.gameStarted) {
                            if (this.game.eventFlags[8] == 1) {
                                g.drawImage(images.chFrames[7 + this.game.petManager.nextIndex], screenX + 18,
                                            this.game.originY + 11 * this.game.tileSize - this.game.scrollY - 4, Graphics.BOTTOM | Graphics.LEFT);
                            } else {
                                // The companion bobs one pixel with colOffset/4 % 2 while walking.
                                g.drawImage(images.chFrames[7 + this.game.petManager.nextIndex], screenX + 18,
                                            screenY + this.colOffset / 4 % 2, Graphics.BOTTOM | Graphics.LEFT);
                            }
                        }
                    } else {
                        g.drawImage(images.chStandardFrames[this.facing * 3 + this.animFrame[1]], screenX, screenY, Graphics.BOTTOM | Graphics.LEFT);
                    }
                    break;
                case 3:
                    // Extra tool sprites on neighbouring tiles repeat the skill-range tests of
                    // finishAction. The col-1 tiles are drawn before the farmer and the col+1
                    // tiles after, so tiles lower on screen overlap him.
                    switch (this.currentTask[0]) { //operational animation
                    case 0: //weeding
                        if (this.skillLevels[4] >= 1) {
                            if ((this.tileCol > 0)
                                    && (((this.game.tileFlags[2][this.game.cellIds[this.tileRow][this.tileCol - 1]]) & 1) == 1)
                                    && (((this.game.tileFlags[2][this.game.cellIds[this.tileRow][this.tileCol - 1]]) >> 3 & 1) == 1)) {
                                if ((this.game.cellLayers[this.tileRow][this.tileCol - 1][0] == -1)
                                        && (this.game.cellLayers[this.tileRow][this.tileCol - 1][1] == -1)) {
                                    // Neighbour tool sprites use frame 10 plus the current frame,
                                    // centred 8 pixels right and 2 down from the cell corner.
                                    g.drawImage(images.chFrames[10 + this.currentTask[1]],
                                                this.game.originX + this.game.tileSize * this.tileRow - this.game.scrollX + 8,
                                                this.game.originY + this.game.tileSize * (this.tileCol - 1) - this.game.scrollY + 2,
                                                Graphics.HCENTER | Graphics.VCENTER);
                                }
                            }
                            if (this.skillLevels[4] >= 3) {
                                if ((this.tileCol > 0) && (this.tileRow > 0)
                                        && (((this.game.tileFlags[2][this.game.cellIds[this.tileRow - 1][this.tileCol - 1]])
                                             & 1) == 1)
                                        && (((this.game.tileFlags[2][this.game.cellIds[this.tileRow - 1][this.tileCol - 1]]) >> 3
                                             & 1) == 1)) {
                                    if ((this.game.cellLayers[this.tileRow - 1][this.tileCol - 1][0] == -1)
                                            && (this.game.cellLayers[this.tileRow - 1][this.tileCol - 1][1] == -1)) {
                                        g.drawImage(images.chFrames[10 + this.currentTask[1]],
                                                    this.game.originX + this.game.tileSize * (this.tileRow - 1) - this.game.scrollX
                                                    + 8,
                                                    this.game.originY + this.game.tileSize * (this.tileCol - 1) - this.game.scrollY + 2,
                                                    Graphics.HCENTER | Graphics.VCENTER);
                                    }
                                }
                                if ((this.tileCol > 0) && (this.tileRow < 19)
                                        && (((this.game.tileFlags[2][this.game.cellIds[this.tileRow + 1][this.tileCol - 1]])
                                             & 1) == 1)
                                        && (((this.game.tileFlags[2][this.game.cellIds[this.tileRow + 1][this.tileCol - 1]]) >> 3
                                             & 1) == 1)) {
                                    if ((this.game.cellLayers[this.tileRow + 1][this.tileCol - 1][0] == -1)
                                            && (this.game.cellLayers[this.tileRow + 1][this.tileCol - 1][1] == -1)) {
                                        g.drawImage(images.chFrames[10 + this.currentTask[1]],
                                                    this.game.originX + this.game.tileSize * (this.tileRow + 1) - this.game.scrollX
                                                    + 8,
                                                    this.game.originY + this.game.tileSize * (this.tileCol - 1) - this.game.scrollY + 2,
                                                    Graphics.HCENTER | Graphics.VCENTER);
                                    }
                                }
                            }
                        }
                        // The farmer's weeding frame is currentTask[1], toggled every three ticks
                        // by update.
                        g.drawImage(images.chFrames[this.currentTask[1]], screenX, screenY, Graphics.BOTTOM | Graphics.LEFT);
                        if (this.skillLevels[4] >= 1) {
                            if ((this.tileCol < 19)
                                    && (((this.game.tileFlags[2][this.game.cellIds[this.tileRow][this.tileCol + 1]]) & 1) == 1)
                                    && (((this.game.tileFlags[2][this.game.cellIds[this.tileRow][this.tileCol + 1]]) >> 3 & 1) == 1)
                                    && ((this.game.cellLayers[this.tileRow][this.tileCol + 1][0] == -1)
                                        && (this.game.cellLayers[this.tileRow][this.tileCol + 1][1] == -1))) {
                                g.drawImage(images.chFrames[10 + this.currentTask[1]],
                                            this.game.originX + this.game.tileSize * this.tileRow - this.game.scrollX + 8,
                                            this.game.originY + this.game.tileSize * (this.tileCol + 1) - this.game.scrollY + 2,
                                            Graphics.HCENTER | Graphics.VCENTER);
                            }
                            if (this.skillLevels[4] >= 2) {
                                if ((this.tileRow > 0)
                                        && (((this.game.tileFlags[2][this.game.cellIds[this.tileRow - 1][this.tileCol]]) & 1) == 1)
                                        && (((this.game.tileFlags[2][this.game.cellIds[this.tileRow - 1][this.tileCol]]) >> 3 & 1) == 1)) {
                                    if ((this.game.cellLayers[this.tileRow - 1][this.tileCol][0] == -1)
                                            && (this.game.cellLayers[this.tileRow - 1][this.tileCol][1] == -1)) {
                                        g.drawImage(images.chFrames[10 + this.currentTask[1]],
                                                    this.game.originX + this.game.tileSize * (this.tileRow - 1) - this.game.scrollX + 8,
                                                    this.game.originY + this.game.tileSize * this.tileCol - this.game.scrollY + 2,
                                                    Graphics.HCENTER | Graphics.VCENTER);
                                    }
                                }
                                if ((this.tileRow < 19)
                                        && (((this.game.tileFlags[2][this.game.cellIds[this.tileRow + 1][this.tileCol]]) & 1) == 1)
                                        && (((this.game.tileFlags[2][this.game.cellIds[this.tileRow + 1][this.tileCol]]) >> 3 & 1) == 1)) {
                                    if ((this.game.cellLayers[this.tileRow + 1][this.tileCol][0] == -1)
                                            && (this.game.cellLayers[this.tileRow + 1][this.tileCol][1] == -1)) {
                                        g.drawImage(images.chFrames[10 + this.currentTask[1]],
                                                    this.game.originX + this.game.tileSize * (this.tileRow + 1) - this.game.scrollX + 8,
                                                    this.game.originY + this.game.tileSize * this.tileCol - this.game.scrollY + 2,
                                                    Graphics.HCENTER | Graphics.VCENTER);
                                    }
                                }
                                if (this.skillLevels[4] >= 3) {
                                    if ((this.tileCol < 19) && (this.tileRow > 0)
                                            && (((this.game.tileFlags[2][this.game.cellIds[this.tileRow - 1][this.tileCol + 1]])
                                                 & 1) == 1)
                                            && (((this.game.tileFlags[2][this.game.cellIds[this.tileRow - 1][this.tileCol + 1]])
                                                 >> 3 & 1) == 1)) {
                                        if ((this.game.cellLayers[this.tileRow - 1][this.tileCol + 1][0] == -1)
                                                && (this.game.cellLayers[this.tileRow - 1][this.tileCol + 1][1] == -1)) {
                                            g.drawImage(images.chFrames[10 + this.currentTask[1]],
                                                        this.game.originX + this.game.tileSize * (this.tileRow - 1) - this.game.scrollX
                                                        + 8,
                                                        this.game.originY + this.game.tileSize * (this.tileCol + 1) - this.game.scrollY
                                                        + 2, Graphics.HCENTER | Graphics.VCENTER);
                                        }
                                    }
                                    if ((this.tileCol < 19) && (this.tileRow < 19)
                                            && (((this.game.tileFlags[2][this.game.cellIds[this.tileRow + 1][this.tileCol + 1]])
                                                 & 1) == 1)
                                            && (((this.game.tileFlags[2][this.game.cellIds[this.tileRow + 1][this.tileCol + 1]])
                                                 >> 3 & 1) == 1)) {
                                        if ((this.game.cellLayers[this.tileRow + 1][this.tileCol + 1][0] == -1)
                                                && (this.game.cellLayers[this.tileRow + 1][this.tileCol + 1][1] == -1)) {
                                            g.drawImage(images.chFrames[10 + this.currentTask[1]],
                                                        this.game.originX + this.game.tileSize * (this.tileRow + 1) - this.game.scrollX
                                                        + 8,
                                                        this.game.originY + this.game.tileSize * (this.tileCol + 1) - this.game.scrollY
                                                        + 2, Graphics.HCENTER | Graphics.VCENTER);
                                        }
                                    }
                                }
                            }
                        }
                        break;
                    case 1: //plowing
                        if (this.skillLevels[5] >= 1) {
                            if ((this.tileCol > 0)
                                    && (((this.game.tileFlags[2][this.game.cellIds[this.tileRow][this.tileCol - 1]]) & 1) == 1)
                                    && (this.game.cellIds[this.tileRow][this.tileCol - 1] < 100)
                                    && ((((this.game.tileFlags[2][this.game.cellIds[this.tileRow][this.tileCol - 1]]) >> 3
                                            & 1) == 0))) {
                                if ((this.game.cellLayers[this.tileRow][this.tileCol - 1][0] == -1)
                                        && (this.game.cellLayers[this.tileRow][this.tileCol - 1][1] == -1)) {
                                    g.drawImage(images.chFrames[12 + this.currentTask[1]],
                                                this.game.originX + this.game.tileSize * this.tileRow - this.game.scrollX + 8,
                                                this.game.originY + this.game.tileSize * (this.tileCol - 1) - this.game.scrollY + 2,
                                                Graphics.HCENTER | Graphics.VCENTER);
                                }
                            }
                            if (this.skillLevels[5] >= 3) {
                                if ((this.tileCol > 0) && (this.tileRow > 0)
                                        && (((this.game.tileFlags[2][this.game.cellIds[this.tileRow - 1][this.tileCol - 1]])
                                             & 1) == 1)
                                        && (this.game.cellIds[this.tileRow - 1][this.tileCol - 1] < 100)
                                        && ((((this.game.tileFlags[2][this.game.cellIds[this.tileRow - 1][this.tileCol - 1]])
                                                >> 3 & 1) == 0))) {
                                    if ((this.game.cellLayers[this.tileRow - 1][this.tileCol - 1][0] == -1)
                                            && (this.game.cellLayers[this.tileRow - 1][this.tileCol - 1][1] == -1)) {
                                        g.drawImage(images.chFrames[12 + this.currentTask[1]],
                                                    this.game.originX + this.game.tileSize * (this.tileRow - 1) - this.game.scrollX + 8,
                                                    this.game.originY + this.game.tileSize * (this.tileCol - 1) - this.game.scrollY + 2,
                                                    Graphics.HCENTER | Graphics.VCENTER);
                                    }
                                }
                                if ((this.tileCol > 0) && (this.tileRow < 19)
                                        && (((this.game.tileFlags[2][this.game.cellIds[this.tileRow + 1][this.tileCol - 1]])
                                             & 1) == 1)
                                        && (this.game.cellIds[this.tileRow + 1][this.tileCol - 1] < 100)
                                        && ((((this.game.tileFlags[2][this.game.cellIds[this.tileRow + 1][this.tileCol - 1]])
                                                >> 3 & 1) == 0))) {
                                    if ((this.game.cellLayers[this.tileRow + 1][this.tileCol - 1][0] == -1)
                                            && (this.game.cellLayers[this.tileRow + 1][this.tileCol - 1][1] == -1)) {
                                        g.drawImage(images.chFrames[12 + this.currentTask[1]],
                                                    this.game.originX + this.game.tileSize * (this.tileRow + 1) - this.game.scrollX + 8,
                                                    this.game.originY + this.game.tileSize * (this.tileCol - 1) - this.game.scrollY + 2,
                                                    Graphics.HCENTER | Graphics.VCENTER);
                                    }
                                }
                            }
                        }
                        // Plowing and clearing use frames 2 and 3, and the neighbour plow sprites
                        // use frames 12 and 13.
                        g.drawImage(images.chFrames[this.currentTask[1] + 2], screenX, screenY, Graphics.BOTTOM | Graphics.LEFT);
                        if (this.skillLevels[5] >= 1) {
                            if ((this.tileCol < 19)
                                    && (((this.game.tileFlags[2][this.game.cellIds[this.tileRow][this.tileCol + 1]]) & 1) == 1)
                                    && (this.game.cellIds[this.tileRow][this.tileCol + 1] < 100)
                                    && ((((this.game.tileFlags[2][this.game.cellIds[this.tileRow][this.tileCol + 1]]) >> 3
                                            & 1) == 0))) {
                                if ((this.game.cellLayers[this.tileRow][this.tileCol + 1][0] == -1)
                                        && (this.game.cellLayers[this.tileRow][this.tileCol + 1][1] == -1)) {
                                    g.drawImage(images.chFrames[12 + this.currentTask[1]],
                                                this.game.originX + this.game.tileSize * this.tileRow - this.game.scrollX + 8,
                                                this.game.originY + this.game.tileSize * (this.tileCol + 1) - this.game.scrollY + 2,
                                                Graphics.HCENTER | Graphics.VCENTER);
                                }
                            }
                            if (this.skillLevels[5] >= 2) {
                                if ((this.tileRow > 0)
                                        && (((this.game.tileFlags[2][this.game.cellIds[this.tileRow - 1][this.tileCol]]) & 1) == 1)
                                        && (this.game.cellIds[this.tileRow - 1][this.tileCol] < 100)
                                        && ((((this.game.tileFlags[2][this.game.cellIds[this.tileRow - 1][this.tileCol]]) >> 3
                                                & 1) == 0))) {
                                    if ((this.game.cellLayers[this.tileRow - 1][this.tileCol][0] == -1)
                                            && (this.game.cellLayers[this.tileRow - 1][this.tileCol][1] == -1)) {
                                        g.drawImage(images.chFrames[12 + this.currentTask[1]],
                                                    this.game.originX + this.game.tileSize * (this.tileRow - 1) - this.game.scrollX + 8,
                                                    this.game.originY + this.game.tileSize * this.tileCol - this.game.scrollY + 2,
                                                    Graphics.HCENTER | Graphics.VCENTER);
                                    }
                                }
                                if ((this.tileRow < 19)
                                        && (((this.game.tileFlags[2][this.game.cellIds[this.tileRow + 1][this.tileCol]]) & 1) == 1)
                                        && (this.game.cellIds[this.tileRow + 1][this.tileCol] < 100)
                                        && ((((this.game.tileFlags[2][this.game.cellIds[this.tileRow + 1][this.tileCol]]) >> 3
                                                & 1) == 0))) {
                                    if ((this.game.cellLayers[this.tileRow + 1][this.tileCol][0] == -1)
                                            && (this.game.cellLayers[this.tileRow + 1][this.tileCol][1] == -1)) {
                                        g.drawImage(images.chFrames[12 + this.currentTask[1]],
                                                    this.game.originX + this.game.tileSize * (this.tileRow + 1) - this.game.scrollX + 8,
                                                    this.game.originY + this.game.tileSize * this.tileCol - this.game.scrollY + 2,
                                                    Graphics.HCENTER | Graphics.VCENTER);
                                    }
                                }
                                if (this.skillLevels[5] >= 3) {
                                    if ((this.tileCol < 19) && (this.tileRow > 0)
                                            && (((this.game.tileFlags[2][this.game.cellIds[this.tileRow - 1][this.tileCol + 1]])
                                                 & 1) == 1)
                                            && (this.game.cellIds[this.tileRow - 1][this.tileCol + 1] < 100)
                                            && ((((this.game.tileFlags[2][this.game.cellIds[this.tileRow - 1][this.tileCol + 1]])
                                                    >> 3 & 1) == 0))) {
                                        if ((this.game.cellLayers[this.tileRow - 1][this.tileCol + 1][0] == -1)
                                                && (this.game.cellLayers[this.tileRow - 1][this.tileCol + 1][1] == -1)) {
                                            g.drawImage(images.chFrames[12 + this.currentTask[1]],
                                                        this.game.originX + this.game.tileSize * (this.tileRow - 1) - this.game.scrollX
                                                        + 8,
                                                        this.game.originY + this.game.tileSize * (this.tileCol + 1) - this.game.scrollY
                                                        + 2, Graphics.HCENTER | Graphics.VCENTER);
                                        }
                                    }
                                    if ((this.tileCol < 19) && (this.tileRow < 19)
                                            && (((this.game.tileFlags[2][this.game.cellIds[this.tileRow + 1][this.tileCol + 1]])
                                                 & 1) == 1)
                                            && (this.game.cellIds[this.tileRow + 1][this.tileCol + 1] < 100)
                                            && ((((this.game.tileFlags[2][this.game.cellIds[this.tileRow + 1][this.tileCol + 1]])
                                                    >> 3 & 1) == 0))) {
                                        if ((this.game.cellLayers[this.tileRow + 1][this.tileCol + 1][0] == -1)
                                                && (this.game.cellLayers[this.tileRow + 1][this.tileCol + 1][1] == -1)) {
                                            g.drawImage(images.chFrames[12 + this.currentTask[1]],
                                                        this.game.originX + this.game.tileSize * (this.tileRow + 1) - this.game.scrollX
                                                        + 8,
                                                        this.game.originY + this.game.tileSize * (this.tileCol + 1) - this.game.scrollY
                                                        + 2, Graphics.HCENTER | Graphics.VCENTER);
                                        }
                                    }
                                }
                            }
                        }
                        break;
                    case 2: //sowing
                        // Sowing has no neighbour effect and uses frames 4 and 5.
                        g.drawImage(images.chFrames[this.currentTask[1] + 4], screenX, screenY, Graphics.BOTTOM | Graphics.LEFT);
                        break;
                    case 3: //watering
                        if (this.skillLevels[6] >= 1) {
                            if ((this.tileCol > 0)
                                    && (((this.game.tileFlags[2][this.game.cellIds[this.tileRow][this.tileCol - 1]]) & 1) == 1)
                                    && (this.game.cellIds[this.tileRow][this.tileCol - 1] == 100)
                                    && (this.game.cropGrid[this.mapId][this.tileRow][this.tileCol - 1] >= 0)
                                    && ((this.game.cellLayers[this.tileRow][this.tileCol - 1][0] == -1)
                                        && (this.game.cellLayers[this.tileRow][this.tileCol - 1][1] == -1))) {
                                g.drawImage(images.chFrames[14 + this.currentTask[1]],
                                            this.game.originX + this.game.tileSize * this.tileRow - this.game.scrollX + 8,
                                            this.game.originY + this.game.tileSize * (this.tileCol - 1) - this.game.scrollY + 2,
                                            Graphics.HCENTER | Graphics.VCENTER);
                            }
                            if (this.skillLevels[6] >= 3) {
                                if ((this.tileCol > 0) && (this.tileRow > 0)
                                        && (((this.game.tileFlags[2][this.game.cellIds[this.tileRow - 1][this.tileCol - 1]])
                                             & 1) == 1)
                                        && (this.game.cellIds[this.tileRow - 1][this.tileCol - 1] == 100)
                                        && (this.game.cropGrid[this.mapId][this.tileRow - 1][this.tileCol - 1] >= 0)
                                        && ((this.game.cellLayers[this.tileRow - 1][this.tileCol - 1][0] == -1)
                                            && (this.game.cellLayers[this.tileRow - 1][this.tileCol - 1][1] == -1))) {
                                    g.drawImage(images.chFrames[14 + this.currentTask[1]],
                                                this.game.originX + this.game.tileSize * (this.tileRow - 1) - this.game.scrollX + 8,
                                                this.game.originY + this.game.tileSize * (this.tileCol - 1) - this.game.scrollY + 2,
                                                Graphics.HCENTER | Graphics.VCENTER);
                                }
                                if ((this.tileCol > 0) && (this.tileRow < 19)
                                        && (((this.game.tileFlags[2][this.game.cellIds[this.tileRow + 1][this.tileCol - 1]])
                                             & 1) == 1)
                                        && (this.game.cellIds[this.tileRow + 1][this.tileCol - 1] == 100)
                                        && (this.game.cropGrid[this.mapId][this.tileRow + 1][this.tileCol - 1] >= 0)
                                        && ((this.game.cellLayers[this.tileRow + 1][this.tileCol - 1][0] == -1)
                                            && (this.game.cellLayers[this.tileRow + 1][this.tileCol - 1][1] == -1))) {
                                    g.drawImage(images.chFrames[14 + this.currentTask[1]],
                                                this.game.originX + this.game.tileSize * (this.tileRow + 1) - this.game.scrollX + 8,
                                                this.game.originY + this.game.tileSize * (this.tileCol - 1) - this.game.scrollY + 2,
                                                Graphics.HCENTER | Graphics.VCENTER);
                                }
                            }
                        }
                        // Watering frames 6 and 7 are shifted one pixel left and down; the
                        // neighbour splash sprites use 14 and 15.
                        g.drawImage(images.chFrames[this.currentTask[1] + 6], screenX - 1, screenY + 1, Graphics.BOTTOM | Graphics.LEFT);
                        if (this.skillLevels[6] >= 1) {
                            if ((this.tileCol < 19)
                                    && (((this.game.tileFlags[2][this.game.cellIds[this.tileRow][this.tileCol + 1]]) & 1) == 1)
                                    && (this.game.cellIds[this.tileRow][this.tileCol + 1] == 100)
                                    && (this.game.cropGrid[this.mapId][this.tileRow][this.tileCol + 1] >= 0)
                                    && ((this.game.cellLayers[this.tileRow][this.tileCol + 1][0] == -1)
                                        && (this.game.cellLayers[this.tileRow][this.tileCol + 1][1] == -1))) {
                                g.drawImage(images.chFrames[14 + this.currentTask[1]],
                                            this.game.originX + this.game.tileSize * this.tileRow - this.game.scrollX + 8,
                                            this.game.originY + this.game.tileSize * (this.tileCol + 1) - this.game.scrollY + 2,
                                            Graphics.HCENTER | Graphics.VCENTER);
                            }
                            if (this.skillLevels[6] >= 2) {
                                if ((this.tileRow > 0)
                                        && (((this.game.tileFlags[2][this.game.cellIds[this.tileRow - 1][this.tileCol]]) & 1) == 1)
                                        && (this.game.cellIds[this.tileRow - 1][this.tileCol] == 100)
                                        && (this.game.cropGrid[this.mapId][this.tileRow - 1][this.tileCol] >= 0)
                                        && ((this.game.cellLayers[this.tileRow - 1][this.tileCol][0] == -1)
                                            && (this.game.cellLayers[this.tileRow - 1][this.tileCol][1] == -1))) {
                                    g.drawImage(images.chFrames[14 + this.currentTask[1]],
                                                this.game.originX + this.game.tileSize * (this.tileRow - 1) - this.game.scrollX + 8,
                                                this.game.originY + this.game.tileSize * this.tileCol - this.game.scrollY + 2,
                                                Graphics.HCENTER | Graphics.VCENTER);
                                }
                                if ((this.tileRow < 19)
                                        && (((this.game.tileFlags[2][this.game.cellIds[this.tileRow + 1][this.tileCol]]) & 1) == 1)
                                        && (this.game.cellIds[this.tileRow + 1][this.tileCol] == 100)
                                        && (this.game.cropGrid[this.mapId][this.tileRow + 1][this.tileCol] >= 0)
                                        && ((this.game.cellLayers[this.tileRow + 1][this.tileCol][0] == -1)
                                            && (this.game.cellLayers[this.tileRow + 1][this.tileCol][1] == -1))) {
                                    g.drawImage(images.chFrames[14 + this.currentTask[1]],
                                                this.game.originX + this.game.tileSize * (this.tileRow + 1) - this.game.scrollX + 8,
                                                this.game.originY + this.game.tileSize * this.tileCol - this.game.scrollY + 2,
                                                Graphics.HCENTER | Graphics.VCENTER);
                                }
                                if (this.skillLevels[6] >= 3) {
                                    if ((this.tileCol < 19) && (this.tileRow > 0)
                                            && (((this.game.tileFlags[2][this.game.cellIds[this.tileRow - 1][this.tileCol + 1]])
                                                 & 1) == 1)
                                            && (this.game.cellIds[this.tileRow - 1][this.tileCol + 1] == 100)
                                            && (this.game.cropGrid[this.mapId][this.tileRow - 1][this.tileCol + 1] >= 0)
                                            && ((this.game.cellLayers[this.tileRow - 1][this.tileCol + 1][0] == -1)
                                                && (this.game.cellLayers[this.tileRow - 1][this.tileCol + 1][1] == -1))) {
                                        g.drawImage(images.chFrames[14 + this.currentTask[1]],
                                                    this.game.originX + this.game.tileSize * (this.tileRow - 1) - this.game.scrollX + 8,
                                                    this.game.originY + this.game.tileSize * (this.tileCol + 1) - this.game.scrollY + 2,
                                                    Graphics.HCENTER | Graphics.VCENTER);
                                    }
                                    if ((this.tileCol < 19) && (this.tileRow < 19)
                                            && (((this.game.tileFlags[2][this.game.cellIds[this.tileRow + 1][this.tileCol + 1]])
                                                 & 1) == 1)
                                            && (this.game.cellIds[this.tileRow + 1][this.tileCol + 1] == 100)
                                            && (this.game.cropGrid[this.mapId][this.tileRow + 1][this.tileCol + 1] >= 0)
                                            && ((this.game.cellLayers[this.tileRow + 1][this.tileCol + 1][0] == -1)
                                                && (this.game.cellLayers[this.tileRow + 1][this.tileCol + 1][1] == -1))) {
                                        g.drawImage(images.chFrames[14 + this.currentTask[1]],
                                                    this.game.originX + this.game.tileSize * (this.tileRow + 1) - this.game.scrollX + 8,
                                                    this.game.originY + this.game.tileSize * (this.tileCol + 1) - this.game.scrollY + 2,
                                                    Graphics.HCENTER | Graphics.VCENTER);
                                    }
                                }
                            }
                        }
                        break;
                    case 4: //harvesting
                        g.drawImage(images.chFrames[this.currentTask[1] + 8], screenX, screenY, Graphics.BOTTOM | Graphics.LEFT);
                        // The crop tile is drawn at the feet in the first 10 ticks and one tile
                        // higher in the next 10, following currentTask[1].
                        this.game.drawTileFrame(g, 0, this.currentTask[3], screenX + 2, screenY - this.currentTask[1] * this.game.tileSize,
                                                Graphics.BOTTOM | Graphics.LEFT);
                        break;
                    case 5: //filling the watering can
                        // The can frame alternates between 25 and 26 with each unit of water
                        // added.
                        g.drawImage(images.chStandardFrames[25 + this.currentTask[3]], screenX, screenY, Graphics.BOTTOM | Graphics.LEFT);
                        break;
                    case 6: //clear crops
                        g.drawImage(images.chFrames[this.currentTask[1] + 2], screenX, screenY, Graphics.BOTTOM | Graphics.LEFT);
                        break;
                    case 7:
                        g.drawImage(images.chFrames[this.currentTask[1] + 8], screenX, screenY, Graphics.BOTTOM | Graphics.LEFT);
                        if ((this.game.eventFlags[17] == 1) && (this.game.currentMap == 1)) {
                            g.drawImage(images.itemFrames[15], screenX + 2, screenY - this.currentTask[1] * this.game.tileSize,
                                        Graphics.BOTTOM | Graphics.LEFT);
                        } else {
                            // The item frame is the catch id divided by 5; for example, id 7 shows
                            // frame 1.
                            g.drawImage(images.itemFrames[this.currentTask[3] / 5], screenX + 2, screenY - this.currentTask[1] * this.game.tileSize,
                                        Graphics.BOTTOM | Graphics.LEFT);
                        }
                        break;
                    case 8: //milking
                        g.drawImage(images.chStandardFrames[this.facing * 3], screenX, screenY, Graphics.BOTTOM | Graphics.LEFT);
                        g.setColor(0);
                        // A black 5 by 32 frame is drawn beside the farmer, with a white bar
                        // inside that grows by currentTask[2] pixels.
                        g.fillRect(screenX + 25, screenY - 32, 5, 32);
                        g.setColor(16777215);
                        // The bar fills upward by one pixel per tick of currentTask[2], up to 30
                        // of its 32 pixels before finishAction ends it.
                        g.fillRect(screenX + 26, screenY - this.currentTask[2] - 1, 3, this.currentTask[2]);
                        break;
                    case 9: //picking up eggs
                        // Ticks 0..9 show frame 8 with the egg at the feet, and ticks 10..19 show
                        // frame 9 with the egg one tile higher; the counter restarts for each egg.
                        g.drawImage(images.chFrames[this.currentTask[2] / 10 + 8], screenX, screenY, Graphics.BOTTOM | Graphics.LEFT);
                        g.drawImage(images.itemFrames[20], screenX + 5, screenY - this.currentTask[2] / 10 * this.game.tileSize,
                                    Graphics.BOTTOM | Graphics.LEFT);
                        break;
                    case 10: //shearing
                        g.drawImage(images.chStandardFrames[this.facing * 3], screenX, screenY, Graphics.BOTTOM | Graphics.LEFT);
                        g.setColor(0);
                        // The shearing bar sits on the left of the farmer instead of the right.
                        g.fillRect(screenX - 10, screenY - 32, 5, 32);
                        g.setColor(16777215);
                        g.fillRect(screenX - 9, screenY - this.currentTask[2] - 1, 3, this.currentTask[2]);
                        break;
                    case 11:
                        g.drawImage(images.chStandardFrames[this.facing * 3], screenX, screenY, Graphics.BOTTOM | Graphics.LEFT);
                        // Until tick 10 the closed frame shows; afterwards frame 1 plus the reward
                        // kind chosen in update.
                        if (this.currentTask[2] <= 10) {
                            g.drawImage(images.chFrames[0], screenX + 3, screenY, Graphics.BOTTOM | Graphics.LEFT);
                        } else {
                            g.drawImage(images.chFrames[1 + this.currentTask[3]], screenX + 3, screenY, Graphics.BOTTOM | Graphics.LEFT);
                        }
                        break;
                    }
                    break;
                case 4: //fishing
                    g.setColor(16777215);
                    switch (this.animFrame[0]) {
                    case 0:
                        g.drawImage(images.chFrames[0], screenX - 2, screenY, Graphics.BOTTOM | Graphics.LEFT);
                        // fishingData[4] and [5] are the fishing area origin and fishingData[0] and [1] the
                        // float offset within it; the line runs from the rod tip to the float.
                        g.drawLine(screenX, screenY - 28, this.game.originX + this.fishingData[4] + this.fishingData[0],
                                   this.game.originY + this.fishingData[5] + this.fishingData[1]);
                        break;
                    case 1:
                        g.drawImage(images.chFrames[0], screenX - 2, screenY, Graphics.BOTTOM | Graphics.LEFT);
                        // During the bite window the float and line shift by fishingData[6] % 2,
                        // which alternates as the timer counts down.
                        g.drawLine(screenX, screenY - 28, this.game.originX + this.fishingData[4] + this.fishingData[0] + this.fishingData[6] % 2,
                                   this.game.originY + this.fishingData[5] + this.fishingData[1]);
                        g.drawImage(images.chFrames[7 + this.fishingData[6] % 2],
                                    this.game.originX + this.fishingData[4] + this.fishingData[0] + this.fishingData[6] % 2,
                                    this.game.originY + this.fishingData[5] + this.fishingData[1], Graphics.HCENTER | Graphics.VCENTER);
                        if (this.game.tutorialLesson == 1) {
                            // Lesson 1 adds a hint sprite over the farmer's head.
                            g.drawImage(images.miniFrames[this.fishingData[6] % 2], screenX + 11, screenY - 35, Graphics.BOTTOM | Graphics.HCENTER);
                        }
                        break;
                    case 2:
                        // In the fight the frame is picked by facing and the leg toggle, and the
                        // rod tip offset by the table below. A facing of 3 leaves the tip at
                        // (0,0), and handleFishingKey only sets 0, 1 or 2.
                        g.drawImage(images.chFrames[1 + (this.facing << 1) + this.animFrame[1]], screenX - 2, screenY,
                                    Graphics.BOTTOM | Graphics.LEFT);
                        switch (this.facing) {
                        case 0:
                            if (this.animFrame[1] == 0) {
                                rodTipX = 12;
                                rodTipY = -36;
                            } else {
                                rodTipX = 8;
                                rodTipY = -30;
                            }
                            break;
                        case 1:
                            if (this.animFrame[1] == 0) {
                                rodTipX = 15;
                                rodTipY = -36;
                            } else {
                                rodTipX = 14;
                                rodTipY = -33;
                            }
                            break;
                        case 2:
                            if (this.animFrame[1] == 0) {
                                rodTipX = 7;
                                rodTipY = -35;
                            } else {
                                rodTipX = 7;
                                rodTipY = -33;
                            }
                            break;
                        }
                        g.drawLine(screenX + rodTipX, screenY + rodTipY, this.game.originX + this.fishingData[4] + this.fishingData[0],
                                   this.game.originY + this.fishingData[5] + this.fishingData[1]);
                        g.drawImage(images.chFrames[7 + this.fishingData[6]], this.game.originX + this.fishingData[4] + this.fishingData[0],
                                    this.game.originY + this.fishingData[5] + this.fishingData[1], Graphics.HCENTER | Graphics.VCENTER);
                        g.setColor(16670705);
                        // The tension bar's width is fishingData[7] divided by fishingData[8].
                        g.fillRect(this.game.originX + this.fishingData[4] + 1, this.game.originY + this.fishingData[5] - 60, this.fishingData[7]
                                   / this.fishingData[8], 3);
                        if (this.game.tutorialLesson == 1) {
                            // Arrows on each side appear once the float drifts past 30 on an axis;
                            // below 18 on fishingData[0] the arrow is shown on the opposite side.
                            if (this.fishingData[1] > 30) {
                                g.drawImage(images.miniFrames[this.fishingData[6]], screenX + 11, screenY - 35, Graphics.BOTTOM | Graphics.HCENTER);
                            }
                            if (this.fishingData[0] > 30) {
                                g.drawImage(images.miniFrames[2 + this.fishingData[6]], screenX - 5, screenY - 20, Graphics.TOP | Graphics.RIGHT);
                            } else if (this.fishingData[0] < 18) {
                                g.drawImage(images.miniFrames[4 + this.fishingData[6]], screenX + 27, screenY - 20, Graphics.TOP | Graphics.LEFT);
                            }
                        }
                        break;
                    }
                    break;
                case 5:
                    switch (this.animFrame[0]) {
                    case 0:
                        // Collapse frames: phase 0 falls, phase 1 lies still, and phase 2
                        // alternates 19 and 20 as animFrame[1] counts.
                        g.drawImage(images.chStandardFrames[17], screenX - 10, screenY, Graphics.BOTTOM | Graphics.LEFT);
                        break;
                    case 1:
                        g.drawImage(images.chStandardFrames[18], screenX - 25, screenY, Graphics.BOTTOM | Graphics.LEFT);
                        break;
                    case 2:
                        g.drawImage(images.chStandardFrames[19 + this.animFrame[1] / 2 % 2], screenX - 10, screenY, Graphics.BOTTOM | Graphics.LEFT);
                        break;
                    }
                    break;
                case 9: //sleep
                    switch (this.animFrame[0]) {
                    case 0:
                    case 2:
                        // Asleep, frame 21 shows while falling asleep or waking, and frames 22 to
                        // 24 cycle with animFrame[1]/4 in deep sleep.
                        g.drawImage(images.chStandardFrames[21], screenX + 14, screenY - 10, Graphics.BOTTOM | Graphics.LEFT);
                        break;
                    case 1:
                        g.drawImage(images.chStandardFrames[22 + this.animFrame[1] / 4], screenX + 26, screenY - 10, Graphics.BOTTOM | Graphics.LEFT);
                        break;
                    }
                    break;
                case 11:
                    g.drawImage(images.chStandardFrames[19 + this.animFrame[0] % 2], screenX - 10, screenY, Graphics.BOTTOM | Graphics.LEFT);
                    break;
                case 12:
                    switch (this.animFrame[0]) {
                    case 0:
                        g.drawImage(images.chStandardFrames[18], screenX - 25, screenY, Graphics.BOTTOM | Graphics.LEFT);
                        break;
                    case 1:
                        g.drawImage(images.chStandardFrames[19 + this.animFrame[1] / 2 % 2], screenX - 10, screenY, Graphics.BOTTOM | Graphics.LEFT);
                        break;
                    }
                    break;
                case 13:
                    g.drawImage(images.chFrames[this.currentTask[1]], screenX, screenY, Graphics.BOTTOM | Graphics.LEFT);
                    break;

                }
                // With eventFlags[46] at 2, fixed sprites are drawn at set cells, and map 94 adds
                // more plus snow when snowFlakes exists.
                if (this.game.eventFlags[46] == 2) {
                    g.drawImage(images.chFrames[16], this.game.originX + 8 * this.game.tileSize - this.game.scrollX - 8, this.game.originY
                                + 15 * this.game.tileSize - this.game.scrollY, Graphics.BOTTOM | Graphics.LEFT);
                    if (this.game.currentMap == 94) {
                        g.drawImage(images.chFrames[16], this.game.originX + 8 * this.game.tileSize - this.game.scrollX - 8,
                                    this.game.originY + 7 * this.game.tileSize - this.game.scrollY - 10, Graphics.BOTTOM | Graphics.LEFT);
                        g.drawImage(images.chFrames[15], this.game.originX + 7 * this.game.tileSize - this.game.scrollX, this.game.originY
                                    + 13 * this.game.tileSize - this.game.scrollY, Graphics.BOTTOM | Graphics.LEFT);
                        g.drawImage(images.chFrames[15], this.game.originX + 12 * this.game.tileSize - this.game.scrollX, this.game.originY
                                    + 13 * this.game.tileSize - this.game.scrollY, Graphics.BOTTOM | Graphics.LEFT);
                        g.drawImage(images.chFrames[15], this.game.originX + 7 * this.game.tileSize - this.game.scrollX, this.game.originY + 8
                                    * this.game.tileSize - this.game.scrollY, Graphics.BOTTOM | Graphics.LEFT);
                        g.drawImage(images.chFrames[15], this.game.originX + 12 * this.game.tileSize - this.game.scrollX, this.game.originY
                                    + 8 * this.game.tileSize - this.game.scrollY, Graphics.BOTTOM | Graphics.LEFT);
                        if (this.game.weatherEffects.snowFlakes != null) {
                            this.game.weatherEffects.drawSnow(g);
                        }
                    }
                }
                if (this.bubbleState[0] > 0) {
                    // draw counts the bubble down itself, so it lasts for that many painted
                    // frames, not update ticks.
                    this.bubbleState[0]--;
                    g.setColor(5601231);
                    g.fillRoundRect(screenX - 20, screenY - 56, 60, 30, 10, 10);
                    g.setColor(0xFFFFFF);
                    switch (this.bubbleState[1]) {
                    case 0:
                        g.drawString("集合!", screenX + 11, screenY - 50 + this.game.fontHeight / 2, Graphics.TOP | Graphics.HCENTER);
                        break;
                    case 1:
                        g.drawString("解散~", screenX + 11, screenY - 50 + this.game.fontHeight / 2, Graphics.TOP | Graphics.HCENTER);
                        break;
                    }
                }
            } else {
                switch (this.state) {
                case 0:
                case 2:
                    g.drawImage(images.chFrames[4 + this.facing * 3], screenX, screenY, Graphics.BOTTOM | Graphics.LEFT);
                    break;
                case 1:
                    g.drawImage(images.chFrames[4 + this.facing * 3 + this.animFrame[1]], screenX, screenY, Graphics.BOTTOM | Graphics.LEFT);
                    break;
                case 6:
                    // State 6 also advances the clock and redraws the health bars on every fourth
                    // frame up to 57.
                    g.drawImage(images.chFrames[this.animFrame[1]], screenX, screenY + 4, Graphics.BOTTOM | Graphics.LEFT);
                    if ((this.animFrame[0] <= 57) && (this.animFrame[0] % 4 == 0)) {
                        this.game.advanceClock(g);
                        this.game.drawHealthBars(g);
                    }
                    break;
                case 7:
                    g.drawImage(images.chFrames[2], screenX, screenY, Graphics.BOTTOM | Graphics.LEFT);
                    break;
                case 8:
                    // State 8 cycles frames 4, 10, 7 and 13. It uses chFrames for the first 12
                    // ticks and chStandardFrames (id minus 4) after that, and adds an overlay
                    // sprite between ticks 10 and 17.
                    int frameId = 0;
                    switch (this.animFrame[0] % 4) {
                    case 0:
                        frameId = 4;
                        break;
                    case 1:
                        frameId = 10;
                        break;
                    case 2:
                        frameId = 7;
                        break;
                    case 3:
                        frameId = 13;
                        break;
                    }
                    if (this.animFrame[0] <= 12) {
                        g.drawImage(images.chFrames[frameId], screenX, screenY, Graphics.BOTTOM | Graphics.LEFT);
                    } else {
                        g.drawImage(images.chStandardFrames[frameId - 4], screenX, screenY, Graphics.BOTTOM | Graphics.LEFT);
                    }

                    if ((this.animFrame[0] >= 10) && (this.animFrame[0] < 14)) {
                        g.drawImage(images.chFrames[16], screenX - 6 + this.animFrame[0] % 2, screenY + 8, Graphics.BOTTOM | Graphics.LEFT);
                    } else if ((this.animFrame[0] >= 14) && (this.animFrame[0] < 18)) {
                        g.drawImage(images.chFrames[17], screenX - 7 + this.animFrame[0] % 2, screenY + 8, Graphics.BOTTOM | Graphics.LEFT);
                    }
                    break;
                }
            }

            // The head icon is drawn over whatever the state drew, as long as emoteIcons[0] is
            // set.
            if (this.emoteIcons[0] >= 0) {
                g.drawImage(images.imoFrames[this.emoteIcons[0]], screenX + 3, screenY - 30, Graphics.BOTTOM | Graphics.LEFT);
            }
        }
    }

    /**
     * Advances the farmer by one tick according to state. Walking and timed actions hand over to
     * updateMovement and finishAction, fishing to driftFloat, and sleep to wakeUp. The other
     * states step fixed scripts by counting animFrame or currentTask[2].
     */
    public void update() {
        switch (this.state) {
        case 1:
            updateMovement();
            break;
        case 2:
            this.waitTimer--;
            // After the 6-tick turn pause the farmer is idle again and can step.
            if (this.waitTimer == 0) {
                this.state = 0;
            }
            break;
        case 3:
            this.currentTask[2]++;
            if ((this.currentTask[0] == 4) || (this.currentTask[0] == 7)) {
                // Harvest and catch actions show frame 0 for ticks 1..10 and frame 1 for ticks
                // 11..20, and finish on tick 21; the harvest sound plays on tick 10.
                if (this.currentTask[2] <= 10) {
                    this.currentTask[1] = 0;
                } else if (this.currentTask[2] <= 20) {
                    this.currentTask[1] = 1;
                } else {
                    finishAction();
                }
                if ((this.currentTask[0] == 4) && (this.currentTask[2] == 10)) {
                    this.game.soundPlayer.play(7, false);
                }
            } else if (this.currentTask[0] == 5) {
                // The can fills one unit every 3 ticks up to (skillLevels[3]+1)*5, for example 15
                // units at level 2. Under eventFlags[26] == 4 it completes after the first fill.
                this.currentTask[1]++;
                if (this.currentTask[1] >= 3) {
                    if (this.game.modes[4] < (this.skillLevels[3] + 1) * 5) {
                        this.game.modes[4]++;
                    }
                    if ((this.game.modes[4] >= (this.skillLevels[3] + 1) * 5) || (this.game.eventFlags[26] == 4)) {
                        finishAction();
                        if (this.game.eventFlags[26] != 4) {
                            // After a normal fill, the water is set exactly to the capacity.
                            this.game.modes[4] = (byte) ((this.skillLevels[3] + 1) * 5);
                        }
                    }
                    this.currentTask[1] = 0;
                    // The can frame toggles once per unit, driving frames 25 and 26 in draw.
                    this.currentTask[3] = (byte) ((this.currentTask[3] + 1) % 2);
                }
            } else if ((this.currentTask[0] == 8) || (this.currentTask[0] == 10)) {
                // Milking and shearing finish on tick 30, and their sound plays every 10 ticks,
                // including tick 30.
                if (this.currentTask[2] >= 30) {
                    finishAction();
                }
                if (this.currentTask[2] % 10 == 0) {
                    if (this.currentTask[0] == 8) {
                        this.game.soundPlayer.play(2, false);
                    } else {
                        this.game.soundPlayer.play(4, false);
                    }
                }
            } else if (this.currentTask[0] == 9) {
                if (this.currentTask[2] >= 20) {
                    // Each egg takes 20 ticks; the counter restarts until livestock[1][penSlot][4]
                    // reaches 0. The item is written at tick 10 into the first free slot, which
                    // performAction checked in advance.
                    if (this.game.petManager.livestock[1][this.penSlot][4] <= 0) {
                        finishAction();
                    } else {
                        // The next egg is taken from the count and the cycle restarts at tick 0.
                        this.game.petManager.livestock[1][this.penSlot][4]--;
                        this.currentTask[2] = 0;
                    }
                }
                if (this.currentTask[2] == 10) {
                    this.game.soundPlayer.play(7, false);
                    // Each egg is written as item 101 into the first free slot at its tick 10.
                    this.game.inventory[findFreeSlot(0)][0] = 101;
                }
            } else if (this.currentTask[0] == 11) {
                if (this.currentTask[2] == 10) {
                    this.game.soundPlayer.play(11, false);
                    // eventFlags[19] == 2 makes this item use a fixed reward: five petals for every
                    // villager. Otherwise one roll at tick 10 picks gold (roll 50 or below), a
                    // petal (roll up to 80) or a seed; the action then ends at tick 40.
                    if (this.game.eventFlags[19] == 2) {
                        this.game.eventFlags[19] = 0;
                        removeItems(83, 1);
                        for (int i = 0; i < 8; i++) {
                            this.game.npcManager.npcData[this.game.npcManager.candidateIds[i]][20] += 5;
                        }
                        this.game.showNotice("获得5个花瓣!", 0);
                        this.currentTask[3] = 1;
                        this.game.saveToRecordStore(false);
                    } else {
                        // A new two-entry array is made for each roll, which the later draw check
                        // for a third entry relies on.
                        this.rewards = new int[2];
                        this.rewards[0] = this.game.randomInt(100);
                        if (this.rewards[0] <= 50) {
                            this.currentTask[3] = 2;
                        } else if (this.rewards[0] <= 80) {
                            this.currentTask[3] = 1;
                        } else {
                            this.currentTask[3] = 0;
                        }
                        switch (this.currentTask[3]) {
                        case 0:
                            this.rewards[0] = 54 + this.game.randomInt(3);
                            this.rewards[1] = findEmptySeedSlot();
                            if (this.rewards[1] == -1) {
                                this.game.showNotice("不能获得种子.", 1);
                            } else {
                                this.game.showNotice("获得" + this.game.cropNames[this.rewards[0]] + "种子!", 0);
                                this.game.seeds[this.rewards[1]][0] = (byte) this.rewards[0];
                                this.game.seeds[this.rewards[1]][1] = (byte) (1 + this.game.randomInt(98));
                            }
                            break;
                        case 1:
                            this.rewards[0] = this.game.npcManager.candidateIds[this.game.randomInt(7)];
                            this.game.showNotice("获得 <" + this.game.npcManager.npcNames[this.rewards[0]] + "> 花瓣!", 0);
                            this.game.npcManager.npcData[this.rewards[0]][20]++;
                            break;
                        case 2:
                            // Gold rewards are 1 plus a roll of 10000 and are added to coins[0].
                            this.rewards[0] = 1 + this.game.randomInt(10000);
                            this.game.showNotice("获得" + this.rewards[0] + "金币!", 0);
                            this.game.coins[0] += this.rewards[0];
                            break;
                        }
                    }
                } else if (this.currentTask[2] == 40) {
                    finishAction();
                }
            } else {
                // Field work (types 0, 1, 2, 3 and 6) toggles the frame and charges vitals every
                // third tick. Pet skills 0..2 lower the first cost to -11, -8 or -5, and skills
                // 3..5 lower the stamina cost to -8, -6 or -4.
                if ((this.currentTask[2] % 3) == 0) {
                    this.currentTask[1] = (byte) ((this.currentTask[1] + 1) % 2);
                    if ((this.game.petManager.skillId >= 0) && (this.game.petManager.skillId <= 2)) {
                        addVitals(-14 + (this.game.petManager.skillId + 1) * 3, -10, 0);
                    } else if ((this.game.petManager.skillId >= 3) && (this.game.petManager.skillId <= 5)) {
                        addVitals(-14, -10 + ((this.game.petManager.skillId - 2) << 1), 0);
                    } else {
                        addVitals(-14, -10, 0);
                    }
                }
                if ((this.currentTask[2] % 6) == 1) {
                    // The sound plays on ticks 1, 7, 13 and so on; its id is 3 plus the type
                    // modulo 5.
                    this.game.soundPlayer.play(3 + (this.currentTask[0]) % 5, false);
                }
                int threshold;
                if (this.currentTask[0] > 3) {
                    // Clearing (type 6) uses skillLevels[1]; types 0..3 use their own skill index.
                    threshold = this.skillLevels[1] * 6;
                } else {
                    threshold = this.skillLevels[this.currentTask[0]] * 6;
                }
                // The action lasts 30 minus 6 ticks per level. Example: level 2 finishes at tick
                // 18, after six charges on ticks 3 to 18; level 0 takes 30 ticks and ten charges.
                if (this.currentTask[2] >= (30 - threshold)) {
                    finishAction();
                }
            }
            break;
        case 4: //fishing
            // Fishing phases in animFrame[0]: 0 waits for a bite, 1 gives a window to hook before
            // the fish escapes, 2 is the fight, where fishingData[7] counts down to a catch.
            switch (this.animFrame[0]) {
            case 0:
                this.fishingData[6]--;
                if (this.fishingData[6] <= 0) {
                    // The bite window lasts 25 plus a roll of 30 ticks.
                    this.animFrame[0] = 1;
                    this.fishingData[6] = (25 + this.game.randomInt(30));
                }
                break;
            case 1:
                this.fishingData[6]--;
                if (this.fishingData[6] <= 0) {
                    // If the window runs out without a hook, the area is redrawn and dialog 127
                    // ends the attempt.
                    this.game.redrawAroundPlayer();
                    this.game.showDialog(0, 127, "");
                }
                this.hintText = "拉吧";
                // During the window the label switches to the hook prompt with code 8.
                this.actionHint = 8;
                break;
            case 2:
                this.fishingData[6] = (this.fishingData[6] + 1) % 2;
                this.fishingData[7]--;
                // When the fight countdown reaches 0, updateGameLogic takes over.
                if (this.fishingData[7] <= 0) {
                    this.game.updateGameLogic();
                }
                // fishingData may have been cleared by updateGameLogic, so the drift step is skipped then.
                if (this.fishingData != null) {
                    driftFloat();
                }
                break;
            }
            break;
        case 5:
            switch (this.animFrame[0]) {
            case 0:
                // Phase 0 of the collapse lasts three ticks before the waiting phase.
                this.animFrame[1]++;
                if (this.animFrame[1] >= 3) {
                    this.animFrame[0] = 1;
                    this.animFrame[1] = 0;
                }
                break;
            case 1:
                // A collapse waits until vitals has changed since the last mode-3 update, and
                // until late night (hour below 6) or eventFlags[11] is at least 15. It then moves to
                // state 10, which carries the farmer home.
                if (this.moved && ((this.game.hour < 6) || (this.game.eventFlags[11] >= 15))) {
                    this.game.transition[3] = 1;
                    this.game.eventFlags[0] = 1;
                    this.state = 10;
                }
                break;
            case 2:
                this.animFrame[1]++;
                // Phase 2 gets the farmer up after 12 ticks, facing 1, with dialog 724.
                if (this.animFrame[1] >= 12) {
                    this.state = 0;
                    this.animFrame[0] = this.animFrame[1] = 0;
                    this.facing = 1;
                    this.game.showDialog(0, 724, "");
                }
                break;
            }
            break;
        case 6:
            this.animFrame[0]++;
            // State 6 runs for 57 ticks, then event 6 starts and the farmer faces 1.
            if (this.animFrame[0] >= 57) {
                this.animFrame[0] = 0;
                this.game.npcManager.runEvent(6);
                this.animFrame[1] = 1;
                this.facing = 1;
            }
            break;
        case 8:
            this.animFrame[0]++;
            // State 8 plays sounds at ticks 1 and 12, and at tick 48 clears eventFlags[2], returns
            // to idle and shows dialog 124.
            if (this.animFrame[0] == 1) {
                this.game.soundPlayer.play(14, false);
            } else if (this.animFrame[0] == 12) {
                this.game.soundPlayer.play(7, false);
            }
            if (this.animFrame[0] >= 48) {
                this.game.eventFlags[2] = 0;
                this.facing = 1;
                this.animFrame[0] = 0;
                this.state = 0;
                this.game.showDialog(0, 124, "");
            }
            break;
        case 9: //sleep
            // Sleep phases: 0 falls asleep, 1 sleeps and regains stamina each tick, 2 wakes up and
            // calls wakeUp after four ticks.
            switch (this.animFrame[0]) {
            case 0:
            case 2:
                this.animFrame[1]++;
                // Each of phases 0 and 2 lasts four ticks before moving on.
                if (this.animFrame[1] >= 4) {
                    this.animFrame[1] = 0;
                    if (this.animFrame[0] == 0) {
                        this.animFrame[0] = 1;
                        // Falling asleep refreshes the clock timing before phase 1.
                        this.game.updateClockTiming();
                    } else {
                        this.animFrame[0] = 0;
                        wakeUp();
                    }
                }
                break;
            case 1:
                // Deep sleep cycles animFrame[1] through 0..11; draw divides it by 4 for the
                // frame.
                this.animFrame[1] = (byte) ((this.animFrame[1] + 1) % 12);
                if (this.sleepPlan[0] == 2) {
                    // Recovery per tick depends on how sleep began: sleepPlan 2 gives 200, 3 gives
                    // 300, otherwise 100, plus 25 stamina.
                    addVitals(200, 25, 1);
                } else if (this.sleepPlan[0] == 3) {
                    addVitals(300, 25, 1);
                } else {
                    addVitals(100, 25, 1);
                }
                // Each sleep tick requests a redraw so the bars show the recovery.
                this.game.redrawRequested = true;
                // These story flags can replace a normal wake-up with a forced new day (eventFlags[12])
                // or event 55 (eventFlags[16]); questProgress[1] -7 marks that.
                if (((((this.game.eventFlags[12] != 0) && (this.game.eventFlags[12] != 3))
                        && ((this.game.modes[2] != 1) || (this.game.hour > 6)))
                        || ((this.game.eventFlags[16] != 0) && (this.game.eventFlags[16] != 4)))
                        && (((this.game.eventFlags[16] != 1) && (this.game.eventFlags[12] != 1)) || (this.game.eventFlags[9] != 1))) {
                    if ((this.game.eventFlags[12] == 1) && (this.game.eventFlags[9] == 0)) {
                        if ((this.game.modes[2] != 30) && ((this.game.modes[2] != 1) || (this.game.hour > 6))) {
                            this.game.eventFlags[0] = this.game.eventFlags[1] = 1;
                            this.game.topBarDirty = true;
                            // The clock jumps to 6:00, event 24 runs, any pet is released, and the
                            // day advances with eventFlags[12] moved on to 2.
                            this.game.hour = 6;
                            this.game.minute = 0;
                            this.game.updateDarkness(this.game.hour, false);
                            this.game.npcManager.runEvent(24);
                            if (this.game.petManager.selected >= 0) {
                                this.game.petManager.units[this.game.petManager.selected][0] = 0;
                            }
                            this.game.petManager.selected = -1;
                            this.game.petManager.skillId = -1;
                            this.game.eventFlags[12] = 2;
                            this.game.advanceDay();
                            this.questProgress[1] = -7;
                        }
                    } else if ((this.game.eventFlags[16] == 1) && (this.game.eventFlags[9] == 0)) {
                        // Event 55 runs and both vitals are filled. The clock is not changed and
                        // no day is advanced here.
                        this.game.eventFlags[0] = this.game.eventFlags[1] = 1;
                        this.game.topBarDirty = true;
                        this.game.npcManager.runEvent(55);
                        this.game.eventFlags[16] = 2;
                        this.facing = 3;
                        this.vitals[1] = 5000;
                        this.vitals[0] = 5000;
                        this.questProgress[1] = -7;
                    }
                } else if (((this.sleepPlan[0] == 0) || (this.sleepPlan[0] == 2) || (this.sleepPlan[0] == 3))
                           && (this.game.hour == this.sleepPlan[1])) { //检测是否到预定睡醒时间
                    this.animFrame[0] = 2;
                    this.animFrame[1] = 0;
                } else if ((this.sleepPlan[0] == 1) && (this.vitals[0] >= 5000)) {
                    this.animFrame[0] = 2;
                    this.animFrame[1] = 0;
                }
                break;
            }
            break;
        case 10:
            // Carries a collapsed farmer home for one tick: the transition ends, he moves to
            // (12,11) with 4000 in vitals[0], and eventFlags[9] is set.
            this.game.transition[3] = 0;
            this.tileRow = 12;
            this.tileCol = 11;
            this.vitals[0] = 4000;
            this.game.centerView(this.tileRow, this.tileCol);
            this.game.eventFlags[9] = 1;
            // Example: a collapse at 22:00 advances the day, while one at 2:30 does not, because
            // that morning already belongs to the new day.
            if ((this.game.hour > 6) || ((this.game.hour == 6) && (this.game.minute > 0))) {
                this.game.advanceDay();
            }
            if (this.game.modes[2] % 5 == 1) {
                this.game.npcManager.placeNpc(37, 50, 12, 16);
            }
            this.game.gameMap.loadMap(60);
            this.mapId = this.game.currentMap;
            if (this.game.petManager.selected >= 0) {
                // A selected pet is put one row above the farmer.
                this.game.petManager.tileRow = this.tileRow - 1;
                this.game.petManager.tileCol = this.tileCol;
            }
            // Sleep then continues in phase 1 with sleepPlan 1, so waking waits for a full
            // vitals[0] rather than an hour.
            this.state = 9;
            this.sleepPlan[0] = 1;
            this.animFrame[0] = 1;
            this.animFrame[1] = 0;
            // NPC 6 is placed on map 60 at (12,10) beside the bed.
            this.game.npcManager.placeNpc(6, 60, 12, 10);
            this.game.lastHour = this.game.hour;
            // A pending value of 99 in eventFlags[24] is consumed; otherwise pendingDialog is
            // cleared.
            if (this.game.eventFlags[24] == 99) {
                this.game.eventFlags[24] = 0;
            } else {
                this.game.pendingDialog = -1;
            }
            break;
        case 11:
            this.animFrame[1]++;
            // Every second tick animFrame[0] rises toward 20; dialog 134 appears when it reaches
            // 18.
            if (this.animFrame[1] >= 2) {
                this.animFrame[1] = 0;
                if (this.animFrame[0] < 20) {
                    this.animFrame[0]++;
                }
                if (this.animFrame[0] == 18) {
                    this.game.showDialog(0, 134, "");
                }
            }
            if (this.game.state == 6) {
                // While game.state is 6, the counter is held at 19 so the sequence resumes after
                // the dialog.
                this.animFrame[0] = 19;
            }
            break;
        case 12:
            this.animFrame[1]++;
            switch (this.animFrame[0]) {
            case 0:
                // Phase 0 waits 30 ticks.
                if (this.animFrame[1] >= 30) {
                    this.animFrame[0] = 1;
                    this.animFrame[1] = 0;
                }
                break;
            case 1:
                // Phase 1 raises animFrame[1] a second time each tick, so its 12 counts take six
                // ticks before the farmer faces 0 with dialog 154.
                this.animFrame[1]++;
                if (this.animFrame[1] >= 12) {
                    this.state = 0;
                    this.animFrame[0] = this.animFrame[1] = 0;
                    this.facing = 0;
                    this.game.showDialog(0, 154, "");
                }
                break;
            }
            break;
        case 13:
            this.currentTask[2]++;
            // State 13 toggles the frame every three ticks and ends on tick 31, facing 2 with
            // dialog 306.
            if ((this.currentTask[2] % 3) == 0) {
                this.currentTask[1] = (byte) ((this.currentTask[1] + 1) % 2);
            }
            if (this.currentTask[2] >= 31) {
                this.state = 0;
                this.facing = 2;
                this.game.showDialog(0, 306, "");
            }
            break;
        case 14:
            this.animFrame[1]++;
            // A fixed script on animFrame[1] sets animation field 6 of actor slots 0 and 1 at set
            // ticks and shows dialogs 60, 61 and 62.
            switch (this.animFrame[1]) {
            case 3:
            case 8:
                this.game.npcManager.activeNpcs[0][6] = 1;
                break;
            case 5:
            case 10:
                this.game.npcManager.activeNpcs[0][6] = 0;
                break;
            case 12:
                this.game.showDialog(60, 0, "");
                break;
            case 14:
                if (this.game.state == 6) {
                    // At ticks 14, 31 and 35 the counter is set back by one while game.state is 6,
                    // so the script waits there until the dialog closes.
                    this.animFrame[1] = 13;
                }
                break;
            case 20:
            case 25:
                this.game.npcManager.activeNpcs[1][6] = 1;
                break;
            case 22:
            case 27:
                this.game.npcManager.activeNpcs[1][6] = 0;
                break;
            case 29:
                this.game.showDialog(61, 0, "");
                break;
            case 31:
                if (this.game.state == 6) {
                    this.animFrame[1] = 30;
                }
                break;
            case 33:
                this.game.showDialog(62, 0, "");
                break;
            case 35:
                if (this.game.state == 6) {
                    this.animFrame[1] = 34;
                }
                break;
            case 37:
                // At tick 37 all three actors get field 6 set to 2, the farmer goes idle and event
                // 97 starts.
                this.game.npcManager.activeNpcs[0][6] = this.game.npcManager.activeNpcs[1][6] = this.game.npcManager.activeNpcs[2][6] = 2;
                this.state = 0;
                this.animFrame[1] = 0;
                this.game.npcManager.runEvent(97);
                break;
            }
            break;
        }
    }

    /**
     * Hooking after the bite phase resets the bar, then each tick pulls the float back toward the
     * safe box (fishingData[1] at most 36, fishingData[0] within 12..36) at a cost of 5 units.
     */
    public void autoFish() {
        if (GameCanvas.hashMismatch17()) {
            return;
        }
        // Hooking is accepted in the bite phase once the timer is at 10 or less. The white bar and
        // its black frame are painted straight onto worldGraphics.
        if ((this.fishingData[6] <= 10) && (this.animFrame[0] == 1)) {
            this.animFrame[0] = 2;
            this.fishingData[6] = 0;
            this.game.worldGraphics.setColor(16777215);
            this.game.worldGraphics.fillRect(this.fishingData[4] + 1, this.fishingData[5] - 60, 46, 3);
            this.game.worldGraphics.setColor(0);
            this.game.worldGraphics.drawRect(this.fishingData[4], this.fishingData[5] - 61, 47, 4);
            this.game.soundPlayer.play(14, false);
        } else if (this.animFrame[0] == 2) {
            // One correction per call, checked in order: too deep, too far left, then too far
            // right. Each costs 5 from vitals[0], gives 5 stamina and plays the pull sound.
            if (this.fishingData[1] > 36) {
                this.fishingData[1] -= 5;
                this.animFrame[1] = (byte) ((this.animFrame[1] + 1) % 2);
                addVitals(-5, 5, 0);
                this.game.soundPlayer.play(14, false);
            } else if (this.fishingData[0] < 12) {
                this.fishingData[0] += 5;
                this.animFrame[1] = (byte) ((this.animFrame[1] + 1) % 2);
                addVitals(-5, 5, 0);
                this.game.soundPlayer.play(14, false);
            } else if (this.fishingData[0] > 36) {
                this.fishingData[0] -= 5;
                this.animFrame[1] = (byte) ((this.animFrame[1] + 1) % 2);
                addVitals(-5, 5, 0);
                this.game.soundPlayer.play(14, false);
            }
        }
    }

    /**
     * Fishing input. Cancel in the wait phase aborts. In the bite phase the key hooks the fish. In
     * the fight the direction keys move the float by 3, or by 2 when fishingData[2] is above 3.
     */
    public void handleFishingKey(int keyCode) {
        if ((this.animFrame[0] == 0) && (this.game.isActionKey(14) || this.game.isActionKey(10))) {
            this.game.soundPlayer.play(14, false);
            this.game.showDialog(0, 128, "");
            this.game.redrawAroundPlayer();
        } else {
            // Any key other than the two accepted action keys does nothing in phases 0 and 1.
            switch (this.animFrame[0]) {
            case 1:
                if (this.game.isActionKey(14) || this.game.isActionKey(10)) {
                    // The same hook as autoFish: the phase moves to 2 and the tension bar is
                    // painted fresh.
                    this.animFrame[0] = 2;
                    this.fishingData[6] = 0;
                    this.game.worldGraphics.setColor(16777215);
                    this.game.worldGraphics.fillRect(this.fishingData[4] + 1, this.fishingData[5] - 60, 46, 3);
                    this.game.worldGraphics.setColor(0);
                    this.game.worldGraphics.drawRect(this.fishingData[4], this.fishingData[5] - 61, 47, 4);
                    this.game.soundPlayer.play(14, false);
                }
                break;
            case 2:
                switch (keyCode) {
                case Canvas.UP:
                case Canvas.KEY_NUM2:
                    // Up moves only while fishingData[1] is above 0. Example: 20 becomes 17, or 18
                    // when fishingData[2] is above 3. No key moves the float down.
                    if (this.fishingData[1] > 0) {
                        this.fishingData[1] -= 3;
                    }
                    if (this.fishingData[2] > 3) {
                        this.fishingData[1]++;
                    }
                    // The facing set here picks the rod-tip offsets in draw: up uses 0, left 2 and
                    // right 1.
                    this.facing = 0;
                    this.animFrame[1] = (byte) ((this.animFrame[1] + 1) % 2);
                    addVitals(-5, 5, 0);
                    this.game.soundPlayer.play(14, false);
                    break;

                case Canvas.LEFT:
                case Canvas.KEY_NUM4:
                    // Left and right have no bound here; driftFloat ends the fight once
                    // fishingData[0] leaves 0..48.
                    this.fishingData[0] -= 3;
                    if (this.fishingData[2] > 3) {
                        this.fishingData[0]++;
                    }
                    this.facing = 2;
                    this.animFrame[1] = (byte) ((this.animFrame[1] + 1) % 2);
                    addVitals(-5, 5, 0);
                    this.game.soundPlayer.play(14, false);
                    break;
                case Canvas.RIGHT:
                case Canvas.KEY_NUM6:
                    this.fishingData[0] += 3;
                    if (this.fishingData[2] > 3) {
                        this.fishingData[0]--;
                    }
                    this.facing = 1;
                    this.animFrame[1] = (byte) ((this.animFrame[1] + 1) % 2);
                    addVitals(-5, 5, 0);
                    this.game.soundPlayer.play(14, false);
                    break;

                default:
                    break;
                }

                break;
            }
        }
    }

    /**
     * Fight drift each tick. fishingData[1] rises with chance 40 + 8*fishingData[3] - 8*fishingData[2], or 30 + ...
     * once at 40. fishingData[0] tends to move away from 24. The fish escapes if fishingData[0] leaves 0..48
     * or fishingData[1] exceeds 48.
     */
    public void driftFloat() {
        if ((this.fishingData[0] < 0) || (this.fishingData[0] > 48) || (this.fishingData[1] > 48)) {
            this.game.redrawAroundPlayer();
            this.game.showDialog(0, 129, "");
        } else {
            if (this.fishingData[1] < 40) {
                // Example: with fishingData[3] at 2 and fishingData[2] at 1, the chance is 40 + 16
                // - 8 = 48, so a roll of 48 or less sinks the float by one.
                if (this.game.randomInt(100) <= (40 + (this.fishingData[3] << 3) - (this.fishingData[2] << 3))) {
                    this.fishingData[1]++;
                }
            } else {
                if (this.game.randomInt(100) <= (30 + (this.fishingData[3] << 3) - (this.fishingData[2] << 3))) {
                    this.fishingData[1]++;
                }
            }
            // Example with fishingData[3] at 2: a roll of 50 or less moves the float, and then a
            // roll of 78 or less moves it away from 24 rather than toward it.
            if (this.fishingData[0] > 24) {
                if (this.game.randomInt(100) <= (34 + (this.fishingData[3] << 3))) {
                    if (this.game.randomInt(100) <= (70 + (this.fishingData[3] << 2))) {
                        this.fishingData[0]++;
                    } else {
                        this.fishingData[0]--;
                    }
                }
            } else {
                if (this.game.randomInt(100) <= (34 + (this.fishingData[3] << 3))) {
                    if (this.game.randomInt(100) <= (70 + (this.fishingData[3] << 2))) {
                        this.fishingData[0]--;
                    } else {
                        this.fishingData[0]++;
                    }
                }
            }
        }
    }

    /**
     * Sets a head icon or records a slot icon. slot -1 targets the head icon, which changes only
     * when empty or when the call clears it. Any other slot stores slot and icon in emoteIcons[2]
     * and [3] without touching the head icon.
     */
    public void setIcon(int slot, int icon) {
        if (slot == -1) {
            //replace the icon only when none is shown or it is being cleared
            if ((this.emoteIcons[0] == -1) || (icon == -1)) {
                this.emoteIcons[0] = (byte) (icon);
                this.emoteIcons[1] = 0;
            }
        } else {
            this.emoteIcons[2] = (byte) (slot);
            this.emoteIcons[3] = (byte) (icon);
        }
    }

    /**
     * Applies deltas to vitals[0] and [1], and does nothing while eventFlags[1] is set. Both are
     * capped at 5000 and [1] never goes below 0. When [0] reaches 0 with eventFlags[30] clear, the
     * farmer collapses into state 5. Mode 100 sets the values, mode 3 does not count as moving,
     * and the other modes add.
     */
    public void addVitals(int delta1, int delta2, int mode) {
        if (this.game.eventFlags[1] == 0) {
            switch (mode) {
            case 0:
                // Mode 0 applies deltas as they are from 6:00 to 17:59. At night only costs count
                // (delta1 < 0): 1.5 times on vitals[0] and twice on stamina, and gains are
                // dropped. Example: a night step of -5 and -2 takes 5 + 2 = 7 and 4.
                if ((this.game.hour < 18) && (this.game.hour >= 6)) {
                    if ((this.game.hour >= 6) && (this.game.hour < 24)) {
                        this.vitals[0] += delta1;
                        this.vitals[1] += delta2;
                    }
                } else if (delta1 < 0) {
                    this.vitals[0] += delta1 + delta1 / 2;
                    this.vitals[1] += delta2 << 1;
                }
                // From eventFlags[11] 16 upward, costs on vitals[0] are charged 1.5x extra on top.
                if (this.game.eventFlags[11] >= 16) {
                    // Example: the same -5 step at night with eventFlags[11] at 16 takes another
                    // 7, 14 in all.
                    this.vitals[0] += delta1 + delta1 / 2;
                }
                break;
            case 1:
            case 3:
                this.vitals[0] += delta1;
                this.vitals[1] += delta2;
                break;
            case 100:
                this.vitals[0] = delta1;
                this.vitals[1] = delta2;
                break;
            default:
                this.vitals[0] += delta1;
                this.vitals[1] += delta2;
                break;
            }
            // vitals[0] has no lower clamp here; it is set to 0 only by the collapse below, which
            // needs eventFlags[30] to be 0.
            if (this.vitals[0] > 5000) {
                this.vitals[0] = 5000;
            }
            if (this.vitals[1] > 5000) {
                this.vitals[1] = 5000;
            }
            if (this.vitals[1] < 0) {
                this.vitals[1] = 0;
            }
            // Every mode except 3 sets moved, which update state 5 waits for.
            if (mode == 3) {
                this.moved = false;
            } else {
                this.moved = true;
            }
            if ((this.game.eventFlags[30] == 0) && (this.vitals[0] <= 0)) {
                // A collapse while fishing first redraws the area around the farmer.
                if (this.state == 4) {
                    this.game.redrawAroundPlayer();
                }
                this.vitals[0] = 0;
                // The collapse starts at phase 0 with both counters reset, and the clock timing is
                // refreshed.
                this.state = 5;
                this.animFrame[1] = this.animFrame[0] = 0;
                this.game.updateClockTiming();
            }
            this.game.redrawRequested = true;
        }
    }

    /**
     * Returns true when the transition to sceneId must be refused. On map 50 the tutorial eventFlags[3]
     * fences off certain exits. Elsewhere, listed doors are shut before 6:00 and the farmer is
     * turned back via moveDirection(1).
     */
    public boolean isExitRefused(int sceneId) {
        if (this.game.currentMap == 50) {
            if (this.game.eventFlags[3] == 1) {
                // Tutorial stage 1 blocks exits at row 0, cols 8 and 9, and at col 19, rows 10 and
                // 11. Stage 2 blocks row 19, cols 13 and 14, and the same col 19 cells.
                if ((this.tileRow == 0) && ((this.tileCol == 8) || (this.tileCol == 9))
                        || ((this.tileCol == 19) && ((this.tileRow == 10) || (this.tileRow == 11)))) {
                    this.game.showDialog(0, 13, "");
                    return true;
                }
            } else if (this.game.eventFlags[3] == 2) {
                if (((this.tileRow == 19) && (this.tileCol == 13 || this.tileCol == 14))
                        || ((this.tileCol == 19) && ((this.tileRow == 10) || (this.tileRow == 11)))) {
                    this.game.showDialog(0, 17, "");
                    return true;
                }
            }
        } else {
            // Scenes 61, 62 and 80 are locked before 6:00 unless the farmer is on map 64 or 65.
            // Scenes 66, 68, 81, 69, 71 and 82 are locked before 6:00 from any map.
            if ((this.game.currentMap != 64) && (this.game.currentMap != 65)) {
                if (((sceneId == 61) || (sceneId == 62) || (sceneId == 80)) && (this.game.hour < 6)) {
                    this.game.showNotice("门被锁住了", 1);
                    // updateMovement sets state 0 before enterDoor, so this call can turn the
                    // farmer to facing 1 and start a step away from the door.
                    moveDirection(1);
                    return true;
                }
            }
            if (((sceneId == 66) || (sceneId == 68) || (sceneId == 81)) && (this.game.hour < 6)) {
                this.game.showNotice("门被锁住了", 1);
                moveDirection(1);
                return true;
            } else if (((sceneId == 69) || (sceneId == 71) || (sceneId == 82)) && (this.game.hour < 6)) {
                this.game.showNotice("门被锁住了", 1);
                moveDirection(1);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first slot holding itemId whose quality ([1]) is at least requiredQuality,
     * clearing both bytes when consume is set; returns -1 if none. The search covers 40 slots plus
     * 8 per skillLevels[8] level, for example 56 at level 2, the same size as the other inventory
     * helpers.
     */
    public int findItem(int itemId, int requiredQuality, boolean consume) {
        for (int i = 0; i < (40 + (this.skillLevels[8] << 3)); i++) {
            if ((this.game.inventory[i][0] == itemId) && (this.game.inventory[i][1] >= requiredQuality)) {
                if (consume) {
                    this.game.inventory[i][0] = this.game.inventory[i][1] = -1; //delete slot
                }
                return i;
            }
        }
        return -1;
    }

    /**
     * Only maxFreeSlots 0 searches; it returns the first slot whose id is -1. Any other argument,
     * or a full inventory, gives -1.
     */
    public int findFreeSlot(int maxFreeSlots) {
        if (maxFreeSlots == 0) {
            for (int i = 0; i < (40 + (this.skillLevels[8] << 3)); i++) {
                if (this.game.inventory[i][0] == -1) {
                    return i;
                }
            }
            return -1;
        }
        return -1;
    }

    public int countItems(int itemId) {
        if (GameCanvas.hashMismatch17()) {
            return 0;
        }
        // Counting id -1 gives the number of empty slots, which performAction uses for eggs.
        int result = 0;
        for (int i = 0; i < (40 + (this.skillLevels[8] << 3)); i++) {
            if (this.game.inventory[i][0] == itemId) {
                result++;
            }
        }
        return result;
    }

    /**
     * Clears matching slots in order until remaining reaches 0, or clears them all when there are
     * fewer. A call with remaining 0 or less still clears the first match, because the test comes
     * after the decrement.
     */
    public void removeItems(int itemId, int remaining) {
        for (int i = 0; i < (40 + (this.skillLevels[8] << 3)); i++) {
            if (this.game.inventory[i][0] == itemId) {
                this.game.inventory[i][0] = this.game.inventory[i][1] = -1;
                remaining--;
                if (remaining <= 0) {
                    // Setting i to 100 ends the scan at once.
                    i = 100;
                }
            }
        }
    }

    /**
     * Returns the first of the 40 seed slots whose id is -1 or less, or -1 when all hold seeds.
     */
    public int findEmptySeedSlot() {
        for (int i = 0; i < 40; i++) {
            if (this.game.seeds[i][0] <= -1) {
                return i;
            }
        }
        return -1;
    }
}
