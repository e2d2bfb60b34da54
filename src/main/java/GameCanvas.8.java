import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable, GameConstants
{

    static byte mode;
    static final byte EMPTY_MARK = 127;
    ImageBank images;
    FarmerController player;
    SoundPlayer menu;
    PetManager farm;
    NpcManager battle;
    Overlay menu2;
    int state;
    int frame2;
    int dialogX;
    int dialogY;
    int itemX;
    int itemY;
    int frameCount;
    int pendingAction;
    int counter;
    boolean hasResult;
    boolean hudDrawn;
    boolean cutscene;
    boolean barDrawn;
    boolean active2;
    boolean bannerShown;
    boolean inSlotMenu;
    boolean seedPanelReady;
    int actionResult;
    Image backBuffer2;
    Image cover;
    Graphics gSprites;
    Image imgBuffer;
    Graphics gBuffer;
    Image backBuffer3;
    Graphics dialogGraphics;
    /**
     * Scratch state for whichever mini-game is open. Its layout differs per game (see the draw
     * methods), and exitToMenu sets it to null, so nothing may read it after that call.
     */
    byte[] buffer3;
    Font font2;
    Font font;
    int fontHeight2;
    int[] coins;
    int lastHour;
    String[] cardNames;
    int frame;
    byte[] flags3;
    byte[] cursorState;
    byte[] flags;
    int count;
    int counter2;
    int[] animOffsets;
    int cursor;
    String[] choices;
    String[] labels;
    String[] itemNames;

    // Reaction mini-game: cues are shown and the player answers with keys 1/3/7/9.
    public void drawBetScreen(Graphics graphics)
    {
        graphics.drawImage(backBuffer3, dialogX, dialogY, 0x14);
        graphics.setColor(0);
        graphics.drawString((new StringBuffer()).append("").append(buffer3[1] + 1).toString(), dialogX + 85, dialogY + 55 + fontHeight2, 0x18);
        switch(buffer3[0])
        {
        case 0: // '\0'
            // Phase flow: 0 (intro) then 5 (50 frames showing both cards) then 6 (30 frames) then
            // 1 (random wait) then 2 (a round).
            buffer3[4]--;
            if(buffer3[4] <= 0)
            {
                buffer3[0] = 5;
                buffer3[4] = 50;
            }
            graphics.setColor(0xffffff);
            graphics.drawString("\u52A0\u6CB9\u5427~", dialogX + 8, dialogY + 150 + fontHeight2, 0x14);
            break;

        case 1: // '\001'
            buffer3[4]--;
            if(buffer3[4] <= 0)
                startRound();
            break;

        case 2: // '\002'
            graphics.setColor(0xaaaaff);
            graphics.drawString(cardNames[buffer3[2 + buffer3[5]]], dialogX + 8, dialogY + 150 + fontHeight2, 0x14);
            graphics.setColor(0xffffff);
            graphics.drawString(choices[buffer3[6]], dialogX + 8 + font2.stringWidth(cardNames[buffer3[2 + buffer3[5]]]), dialogY + 150 + fontHeight2, 0x14);
            if(buffer3[7] >= 0)
            {
                graphics.setColor(0xaaffaa);
                graphics.drawString(cardNames[buffer3[2 + buffer3[7]]], dialogX + 8, dialogY + 164 + fontHeight2, 0x14);
                graphics.setColor(0xffffff);
                graphics.drawString(choices[buffer3[8]], dialogX + 8 + font2.stringWidth(cardNames[buffer3[2 + buffer3[7]]]), dialogY + 164 + fontHeight2, 0x14);
            }
            switch(pendingAction)
            {
            // Each slot takes only its first answer per round, because the value is only written
            // while it is still 0.
            case 49: // '1'
                if(buffer3[9] == 0)
                {
                    buffer3[9] = -1;
                    menu2.playSound(7, false);
                }
                break;

            case 51: // '3'
                if(buffer3[10] == 0)
                {
                    buffer3[10] = -1;
                    menu2.playSound(7, false);
                }
                break;

            case 55: // '7'
                if(buffer3[9] == 0)
                {
                    buffer3[9] = 1;
                    menu2.playSound(7, false);
                }
                break;

            case 57: // '9'
                if(buffer3[10] == 0)
                {
                    buffer3[10] = 1;
                    menu2.playSound(7, false);
                }
                break;
            }
            buffer3[4]--;
            if(buffer3[4] <= 0)
            {
                // buffer3[9] and [10] are the answers for the two slots: -1 from keys 1/3, +1 from
                // keys 7/9, 0 if unanswered. Codes 0 and 1 need the cued slot at -1 or +1 and the
                // other slot untouched. Codes 2 and 3 need both untouched.
                if(buffer3[6] == 0 && buffer3[9 + buffer3[5]] == -1 && buffer3[9 + (buffer3[5] + 1) % 2] == 0)
                    buffer3[0] = 4;
                else
                if(buffer3[6] == 1 && buffer3[9 + buffer3[5]] == 1 && buffer3[9 + (buffer3[5] + 1) % 2] == 0)
                    buffer3[0] = 4;
                else
                if((buffer3[6] == 2 || buffer3[6] == 3) && buffer3[9] == 0 && buffer3[10] == 0)
                    buffer3[0] = 4;
                else
                if((buffer3[6] == 4 && buffer3[9 + buffer3[5]] == -1) || (buffer3[6] == 5 && buffer3[9 + buffer3[5]] == 1) || ((buffer3[6] == 6 || buffer3[6] == 7 || buffer3[6] == 8) && buffer3[9 + buffer3[5]] == 0))
                    if(buffer3[8] == 0 && buffer3[9 + buffer3[7]] == -1)
                        buffer3[0] = 4;
                    else
                    if(buffer3[8] == 1 && buffer3[9 + buffer3[7]] == 1)
                        buffer3[0] = 4;
                    else
                    if((buffer3[8] == 2 || buffer3[8] == 3) && buffer3[9 + buffer3[7]] == 0)
                        buffer3[0] = 4;
                // Success shows the praise phase for 20 frames. Any other outcome falls through to
                // phase 3 for 30 frames.
                buffer3[4] = 20;
                if(buffer3[0] == 4)
                    menu2.playSound(9, false);
                else
                {
                    buffer3[0] = 3;
                    menu2.playSound(0xa, false);
                    buffer3[4] = 30;
                }
            }
            break;

        case 3: // '\003'
            graphics.setColor(0xffffff);
            graphics.drawString("\u597D\u50CF\u9519\u4E86~", dialogX + 8, dialogY + 150 + fontHeight2, 0x14);
            buffer3[4]--;
            if(buffer3[4] <= 0)
            {
                buffer3[0] = 1;
                // Payout on a miss is 50 per round won, e.g. 7 wins gives 350 coins. The phase and
                // timer set just before are discarded, since exitToMenu clears buffer3.
                buffer3[4] = (byte)(15 + randomInt(15));
                showNotice((new StringBuffer()).append(buffer3[1] * 50).append("\u5F97\u5230\u91D1\u5E01").toString(), 0);
                coins[0] += buffer3[1] * 50;
                exitToMenu();
            }
            break;

        case 4: // '\004'
            graphics.setColor(0xffffff);
            graphics.drawString("\u505A\u7684\u4E0D\u9519~", dialogX + 8, dialogY + 150 + fontHeight2, 0x14);
            buffer3[4]--;
            if(buffer3[4] <= 0)
            {
                buffer3[1]++;
                buffer3[0] = 1;
                buffer3[4] = (byte)(15 + randomInt(15));
                // Reaching 20 wins ends the game with the fixed 1200 bonus and one more coins[4].
                if(buffer3[1] >= 20)
                {
                    coins[4]++;
                    showNotice("\u83B7\u5F971200\u91D1", 0);
                    coins[0] += 1200;
                    exitToMenu();
                }
            }
            break;

        case 5: // '\005'
            buffer3[4]--;
            if(buffer3[4] <= 0)
            {
                buffer3[0] = 6;
                buffer3[4] = 30;
            }
            graphics.setColor(0xaaaaff);
            graphics.drawString(cardNames[buffer3[2]], dialogX + 8, dialogY + 150 + fontHeight2, 0x14);
            graphics.setColor(0xffffff);
            graphics.drawString("\u548C ", dialogX + 8 + font2.stringWidth(cardNames[buffer3[2]]), dialogY + 150 + fontHeight2, 0x14);
            if(buffer3[7] >= 0)
            {
                graphics.setColor(0xaaffaa);
                graphics.drawString(cardNames[buffer3[3]], dialogX + 8, dialogY + 164 + fontHeight2, 0x14);
                graphics.setColor(0xffffff);
                graphics.drawString("\u5440~", dialogX + 8 + font2.stringWidth(cardNames[buffer3[3]]), dialogY + 164 + fontHeight2, 0x14);
            }
            break;

        case 6: // '\006'
            buffer3[4]--;
            if(buffer3[4] <= 0)
            {
                buffer3[0] = 1;
                buffer3[4] = (byte)(15 + randomInt(15));
            }
            graphics.setColor(0xffffff);
            graphics.drawString("\u597D~\u73B0\u5728\u5F00\u59CB~", dialogX + 8, dialogY + 150 + fontHeight2, 0x14);
            break;
        }
        // exitToMenu may have run above and set buffer3 to null. It also sets state to 5, so this
        // check is what keeps the slot sprites from being drawn from a null array.
        if(state != 5)
        {
            // Answer value times 16 shifts the sprite: -1 draws it 16 px higher, +1 draws it 16 px
            // lower.
            drawTileFrame(graphics, 0, buffer3[2], dialogX + 52, dialogY + 101 + buffer3[9] * 16, 0x14);
            drawTileFrame(graphics, 0, buffer3[3], dialogX + 108, dialogY + 101 + buffer3[10] * 16, 0x14);
        }
    }

    // Pet race: the player picks one of three pets and wins if it finishes first.
    public void drawRaceScreen(Graphics graphics)
    {
        graphics.drawImage(backBuffer3, dialogX, dialogY, 0x14);
        // Race layout: [1..3] distance per racer, [4..6] walk frame 0..3, [7..9] idle ticks, [10]
        // chosen racer, [11] phase timer, [12..14] pet index per lane. Racers are right-anchored
        // at 165 minus distance, so they move left. Each racer has 4 frames starting at
        // miniFrames[7 + 4*i].
        for(int i = 0; i < 3; i++)
            graphics.drawImage(images.miniFrames[7 + (i << 2) + buffer3[4 + i]], dialogX + 165 - buffer3[1 + i], dialogY + 90 + i * 21, 0x28);

        graphics.setColor(0xffffff);
        if(buffer3[0] <= 1)
        {
            for(int j = 0; j < 3; j++)
            {
                buffer3[7 + j]++;
                // Before the start, every 4 ticks each racer toggles between frames 0 and 3.
                if(buffer3[7 + j] >= 4)
                {
                    buffer3[7 + j] = 0;
                    if(buffer3[4 + j] == 0)
                        buffer3[4 + j] = 3;
                    else
                        buffer3[4 + j] = 0;
                }
            }

        }
        // The marker goes into the back buffer, so it persists after the row is painted over on
        // selection.
        dialogGraphics.drawImage(images.miniFrames[3 + buffer3[10]], 29, 78 + buffer3[10] * 21, 0x11);
        switch(buffer3[0])
        {
        case 0: // '\0'
            graphics.drawImage(images.miniFrames[0], dialogX + 12, dialogY + 78 + buffer3[10] * 21, 0x14);
            graphics.drawString("\u8BF7\u9009\u62E9\u5BA0\u7269.", dialogX + 12, dialogY + 168 + fontHeight2, 0x14);
            if(isActionKey(10))
            {
                buffer3[10]--;
                if(buffer3[10] < 0)
                    buffer3[10] = 2;
            } else
            if(isActionKey(11))
                buffer3[10] = (byte)((buffer3[10] + 1) % 3);
            else
            if(isActionKey(14))
            {
                dialogGraphics.setColor(0x94b900);
                dialogGraphics.fillRect(22, 73 + buffer3[10] * 21, 14, 19);
                dialogGraphics.fillRect(40, 73 + buffer3[10] * 21, 124, 19);
                buffer3[0] = 1;
                buffer3[11] = 0;
            }
            // Keys are consumed every frame in this phase, so a press never reaches update().
            pendingAction = -999;
            break;

        case 1: // '\001'
            buffer3[11]++;
            if(buffer3[11] <= 30)
                graphics.drawString("\u597D~\u6BD4\u8D5B\u5F00\u59CB!!", dialogX + 12, dialogY + 168 + fontHeight2, 0x14);
            else
            if(6 - (buffer3[11] - 20) / 10 == 0)
                graphics.drawString("\u51FA\u53D1!", dialogX + 12, dialogY + 168 + fontHeight2, 0x14);
            else
                graphics.drawString((new StringBuffer()).append(6 - (buffer3[11] - 20) / 10).append("!").toString(), dialogX + 12, dialogY + 168 + fontHeight2, 0x14);
            if(buffer3[11] >= 89)
                buffer3[0] = 2;
            break;

        case 2: // '\002'
            for(int k = 0; k < 3; k++)
                if(randomInt(100) <= 60)
                {
                    // Distance grows by 1 at frame 2 and again when the frame wraps to 0, so 2 per
                    // 4-frame cycle.
                    buffer3[4 + k]++;
                    if(buffer3[4 + k] >= 4)
                    {
                        buffer3[4 + k] = 0;
                        buffer3[1 + k]++;
                    } else
                    if(buffer3[4 + k] == 2)
                        buffer3[1 + k]++;
                    // Distances are bytes and stop at 127, so this finish value must stay at or
                    // below 127.
                    if(buffer3[1 + k] >= 165 - images.miniFrames[7 + (k << 2)].getWidth() - 34)
                    {
                        buffer3[0] = 3;
                        // Setting k to 3 ends the loop, so only the first racer to cross counts
                        // and later lanes do not move that frame.
                        k = 3;
                        buffer3[11] = 0;
                        computeLeader();
                    }
                }

            // player.rewards[0] counts 0..3 so the leader is recomputed every 4 frames.
            player.rewards[0] = (player.rewards[0] + 1) % 4;
            if(player.rewards[0] == 0)
                computeLeader();
            graphics.drawString((new StringBuffer()).append("\u9886\u5148\u7684\u662F").append(farm.petNames[buffer3[12 + player.rewards[1]]]).append("!").toString(), dialogX + 12, dialogY + 168 + fontHeight2, 0x14);
            break;

        case 3: // '\003'
            buffer3[11]++;
            graphics.drawString("\u6BD4\u8D5B\u7ED3\u675F~~!!!!!\u7B2C\u4E00\u540D\u662F~", dialogX + 12, dialogY + 168 + fontHeight2, 0x14);
            if(buffer3[11] >= 20)
            {
                buffer3[0] = 4;
                buffer3[11] = 0;
            }
            break;

        case 4: // '\004'
            buffer3[11]++;
            graphics.drawString((new StringBuffer()).append(farm.petNames[buffer3[12 + player.rewards[1]]]).append("!").toString(), dialogX + 12, dialogY + 168 + fontHeight2, 0x14);
            if(buffer3[11] >= 20)
            {
                buffer3[0] = 5;
                buffer3[11] = 0;
            }
            break;

        case 5: // '\005'
            buffer3[11]++;
            // A win needs the leader from computeLeader to equal the chosen lane.
            if(player.rewards[1] == buffer3[10])
                graphics.drawString("\u795D\u8D3A~!~!", dialogX + 12, dialogY + 168 + fontHeight2, 0x14);
            else
                graphics.drawString("\u5F88\u53EF\u60DC~!", dialogX + 12, dialogY + 168 + fontHeight2, 0x14);
            if(buffer3[11] >= 20)
            {
                if(player.rewards[1] == buffer3[10])
                {
                    coins[4]++;
                    showNotice("\u83B7\u5F972000\u91D1", 0);
                    coins[0] += 2000;
                }
                exitToMenu();
            }
            break;
        }
    }

    // Stores the index of the racer with the least distance left in player.rewards[1].
    public void computeLeader()
    {
        // Compares distance left (165 - width - run). A tie for the lead fails both strict tests
        // and falls to racer 2.
        if(165 - images.miniFrames[7].getWidth() - buffer3[1] < 165 - images.miniFrames[11].getWidth() - buffer3[2] && 165 - images.miniFrames[7].getWidth() - buffer3[1] < 165 - images.miniFrames[15].getWidth() - buffer3[3])
        {
            player.rewards[1] = 0;
            return;
        }
        if(165 - images.miniFrames[11].getWidth() - buffer3[2] < 165 - images.miniFrames[7].getWidth() - buffer3[1] && 165 - images.miniFrames[11].getWidth() - buffer3[2] < 165 - images.miniFrames[15].getWidth() - buffer3[3])
        {
            player.rewards[1] = 1;
            return;
        } else
        {
            player.rewards[1] = 2;
            return;
        }
    }

    /**
     * After 10 wins, instruction codes move to the two-part set (4 and up). Those codes also pick
     * the second slot in [7] and its instruction in [8]. Simple rounds set [7] to -1, which hides
     * the second line.
     */
    public void startRound()
    {
        buffer3[0] = 2;
        buffer3[4] = 30;
        buffer3[5] = (byte)randomInt(1);
        if(buffer3[1] >= 10)
            buffer3[6] = (byte)(4 + randomInt(4));
        else
            buffer3[6] = (byte)randomInt(3);
        if(buffer3[6] >= 4)
        {
            buffer3[7] = (byte)((buffer3[5] + 1) % 2);
            buffer3[8] = (byte)randomInt(3);
        } else
        {
            buffer3[7] = -1;
        }
        // Both answers reset to 0 so keys are accepted again in the new round.
        buffer3[9] = 0;
        buffer3[10] = 0;
    }

    public void exitToMenu()
    {
        // Frees the mini-game images and buffers. The true flags make the main view and HUD
        // repaint.
        images.miniFrames = null;
        backBuffer3 = null;
        dialogGraphics = null;
        buffer3 = null;
        cutscene = true;
        hudDrawn = true;
        state = 5;
        barDrawn = true;
    }

    public void openIntroScreen(int i)
    {
        // Centres the 176x202 dialog, e.g. a 240x320 screen gives 32, 59. Smaller screens give
        // negative offsets.
        dialogX = (getWidth() - 176) / 2;
        dialogY = (getHeight() - 202) / 2;
        state = 10;
        images.chFrames = null;
        player.lastState = -1;
        backBuffer3 = Image.createImage(176, 202);
        dialogGraphics = backBuffer3.getGraphics();
        dialogGraphics.setFont(font);
        cursorState[0] = 8;
        cursorState[2] = 0;
        cursorState[4] = (byte)i;
        images.loadSkill();
        images.loadMoney();
        paintListRows(dialogGraphics);
        menu2.playSound(8, false);
    }

    public void openResultScreen()
    {
        dialogX = (getWidth() - 176) / 2;
        dialogY = (getHeight() - 202) / 2;
        state = 10;
        images.chFrames = null;
        player.lastState = -1;
        images.processImage = null;
        images.completeImage = null;
        // Unloads process and complete images for this screen. closeScreen reloads crop images
        // when cursorState[0] is 9.
        images.loadPet(farm.questProgress);
        cursorState[0] = 9;
        cursorState[3] = 0;
        cursorState[2] = 0;
        backBuffer3 = Image.createImage(176, 202);
        dialogGraphics = backBuffer3.getGraphics();
        dialogGraphics.setFont(font);
        paintTitleFrame(dialogGraphics);
        menu2.playSound(8, false);
    }

    public void openMenuScreen(int i)
    {
        dialogX = (getWidth() - 176) / 2;
        dialogY = (getHeight() - 202) / 2;
        state = 10;
        images.chFrames = null;
        player.lastState = -1;
        backBuffer3 = Image.createImage(176, 202);
        dialogGraphics = backBuffer3.getGraphics();
        dialogGraphics.setFont(font);
        images.loadShop();
        switch(i)
        {
        // Unlisted values leave cursorState as it was and paint no panel, but still create the
        // buffer and play the sound.
        default:
            break;

        case 0: // '\0'
        case 1: // '\001'
        case 2: // '\002'
        case 3: // '\003'
        case 7: // '\007'
        case 8: // '\b'
            cursorState[0] = 5;
            cursorState[4] = (byte)i;
            cursorState[1] = 0;
            cursorState[3] = 0;
            // Pages 7 and 8 open with cursorState[1] at 1 instead of 0.
            if(cursorState[4] == 7 || cursorState[4] == 8)
            {
                cursorState[1] = 1;
                cursorState[2] = 0;
            }
            paintPanel(dialogGraphics, 0);
            break;

        case 4: // '\004'
            cursorState[0] = 7;
            cursorState[1] = 1;
            cursorState[3] = 0;
            cursorState[2] = 0;
            paintPanel(dialogGraphics, 1);
            break;

        case 5: // '\005'
            cursorState[0] = 11;
            cursorState[1] = 1;
            cursorState[3] = 0;
            cursorState[2] = 0;
            paintPanel(dialogGraphics, 1);
            break;

        case 6: // '\006'
            cursorState[0] = 12;
            cursorState[1] = 1;
            cursorState[3] = 0;
            cursorState[2] = 0;
            paintPanel(dialogGraphics, 1);
            break;
        }
        menu2.playSound(8, false);
    }

    public void paintFrame(Graphics graphics)
    {
        // Only one modal handler runs per frame. The dialog is drawn only when none of them is
        // active.
        if(active2)
            handleKeys();
        else
        if(bannerShown)
        {
            handleLoadDialog();
        } else
        {
            if(inSlotMenu)
            {
                handleSlotMenu();
                animOffsets[8] = (animOffsets[8] + 1) % 4;
                pendingAction = -999;
                // The slot menu may have closed to the main view, so nothing else runs this frame.
                if(state == 5)
                    return;
            }
        }
        if(!active2 && !bannerShown && !inSlotMenu)
        {
            graphics.drawImage(backBuffer3, dialogX, dialogY, 0x14);
            if(cursorState[0] == 10)
                graphics.drawImage(backBuffer2, itemX, itemY, 0x14);
            if(state == 10)
                paintPage(graphics);
            if(seedPanelReady)
                graphics.drawImage(backBuffer2, getWidth() / 2, dialogY + 101, 3);
        }
        if(!active2)
        {
            // The script only advances when the player is at rest and flags[0] is -1.
            if((actionResult == 0 || actionResult == 3) && player.offsetY == 0 && player.offsetX == 0 && flags[0] == -1)
                battle.updateScript();
            // -999 means no pending key. State 9 never forwards keys to update().
            if(state != 9 && pendingAction != -999)
            {
                // While the seed panel is shown, any key only closes it and is consumed.
                if(seedPanelReady)
                {
                    seedPanelReady = false;
                    backBuffer2 = null;
                    gSprites = null;
                    pendingAction = -999;
                    return;
                }
                update();
            }
        }
    }

    public void openScreen(int i)
    {
        dialogX = (getWidth() - 176) / 2;
        dialogY = (getHeight() - 202) / 2;
        state = 10;
        cursorState[0] = (byte)i;
        // Screen 4 keeps its previous cursorState[1].
        if(i != 4)
            cursorState[1] = 0;
        images.chFrames = null;
        player.lastState = -1;
        // Reuses an existing back buffer, so reopening keeps its contents until paintMainScreen
        // redraws them.
        if(backBuffer3 == null)
        {
            backBuffer3 = Image.createImage(176, 202);
            dialogGraphics = backBuffer3.getGraphics();
            dialogGraphics.setFont(font);
        }
        images.loadMainUi();
        if(player.questProgress[1] == 0)
            menu.load(player.questProgress[0]);
        paintMainScreen(dialogGraphics);
    }

    public void buildPetCard(int i)
    {
        imgBuffer = Image.createImage(134, 132);
        gBuffer = imgBuffer.getGraphics();
        gBuffer.setFont(font);
        gBuffer.setColor(0x5d1014);
        // drawRect covers width+1 by height+1 pixels, so 133x131 outlines the whole 134x132 image.
        gBuffer.drawRect(0, 0, 133, 131);
        gBuffer.setColor(0xd3c08e);
        gBuffer.drawRect(3, 3, 127, 125);
        gBuffer.setColor(0xbb924b);
        gBuffer.fillRect(5, 5, 124, 55);
        gBuffer.setColor(0xead190);
        gBuffer.fillRect(5, 61, 124, 66);
        gBuffer.setColor(0x6d4900);
        gBuffer.drawRect(1, 1, 131, 129);
        gBuffer.drawRect(4, 4, 125, 123);
        gBuffer.drawLine(5, 60, 128, 60);
        gBuffer.drawRect(7, 34, 119, 21);
        gBuffer.drawRect(56, 9, 21, 21);
        gBuffer.setColor(0xfdf9e1);
        gBuffer.fillRect(8, 35, 118, 20);
        gBuffer.fillRect(57, 10, 20, 20);
        gBuffer.setColor(0xefe2c1);
        gBuffer.drawRect(2, 2, 129, 127);
        gBuffer.fillRect(7, 63, 120, 62);
        gBuffer.drawImage(farm.sprites[i][4], 67, 28, 0x21);
        gBuffer.setColor(0x5d1014);
        gBuffer.drawString(farm.petNames[farm.units[i][5]], 67, 34 + fontHeight2 / 2, 0x11);
        farm.drawWrappedText(gBuffer, 10, 66, farm.petStats[farm.units[i][5]][2], 110);
        count = 1;
    }

    public void closeScreen()
    {
        // Screen 9 unloaded the crop images on open, so they are reloaded here.
        if(cursorState[0] == 9)
            images.loadCropImages();
        state = 5;
        backBuffer3 = null;
        dialogGraphics = null;
        images.moneyFrames = null;
        images.menuFrames = null;
        images.loadChFrames(0, 0);
        hasResult = true;
        cutscene = true;
        hudDrawn = true;
        images.skillImage = null;
        menu.cachedItems = null;
        menu.cachedData = null;
        barDrawn = true;
        menu2.playSound(8, false);
        backBuffer2 = null;
        gSprites = null;
        flags3[44] = 0;
    }

    // Maps the pending key code to a logical action: 10 up, 11 down, 12 left, 13 right, 14 fire, 15 soft key.
    public boolean isActionKey(int i)
    {
        // Digits 2, 8, 4, 6 and 5 map to up, down, left, right and fire. Only up, down and the
        // soft key also accept negative codes.
        switch(i)
        {
        case 10: // '\n'
            if(pendingAction == 1 || pendingAction == 50 || pendingAction == -1)
                return true;
            break;

        case 11: // '\013'
            if(pendingAction == 6 || pendingAction == 56 || pendingAction == -2)
                return true;
            break;

        case 12: // '\f'
            if(pendingAction == 2 || pendingAction == 52)
                return true;
            break;

        case 13: // '\r'
            if(pendingAction == 5 || pendingAction == 54)
                return true;
            break;

        case 14: // '\016'
            if(pendingAction == 8 || pendingAction == 53)
                return true;
            break;

        case 15: // '\017'
            if(pendingAction == -6)
                return true;
            break;
        }
        return false;
    }
}
