/*
 * Runs a complete turn-based strategy game on a 128-pixel-square full-screen canvas, from logos
 * and menus through a daily kingdom map to a 5 × 5 battle board. A game thread in run works one
 * frame at a time: handleInput acts on the single key code left by keyPressed, the playState
 * switch counts down timers and loads screens, and updateBattle steps the in-game screen named by
 * subState. paint and drawGame draw from the same two numbers. The methods share the canvas
 * fields, including the loopI and loopJ counters, so a method looping on one must not call another
 * that rewrites it. Game arrays and most images are created on the second pass of state -1, before
 * any other state reads them, and saveGame and loadGame move the game to and from one fixed
 * 200-byte record store record.
 */
import com.nokia.mid.ui.FullCanvas;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

/**
 * Extends FullCanvas so the game draws over the whole screen, soft-key area included, and
 * implements Runnable so showNotify can start run on its own thread.
 */
public class WarGameCanvas extends FullCanvas implements Runnable {

    // keys **************************************************************************************
    private static final byte KEY_SOFT_LEFT = -6;
    private static final byte KEY_SOFT_RIGHT = -7;
    /**
     * Keypad digits 2, 8, 4 and 6 stand in for the arrows. Their MIDP key codes are the
     * characters' codes 50, 56, 52 and 54, so they fit the byte constants; dedicated arrow keys
     * reach keyPressed through its getGameAction fallback instead.
     */
    private static final byte KEY_UP = Canvas.KEY_NUM2;
    private static final byte KEY_DOWN = Canvas.KEY_NUM8;
    private static final byte KEY_LEFT = Canvas.KEY_NUM4;
    private static final byte KEY_RIGHT = Canvas.KEY_NUM6;

    // Current key state: 1 up, 2 down, 3 left, 4 right, 5 fire, 6 left soft, 7 right soft, 9 key 9
    private byte key;
    private boolean inited;

    // The width of the displayable screen
    public static final int SCREEN_WIDTH = 128;
    /// The height of the displayable screen
    public static final int SCREEN_HEIGHT = 128;

    private static final int MAP_WIDTH = 128;
    private static final int MAP_HEIGHT = 128;

    /// Side-scrolling offset
    private int transX = 0;
    /**
     * Nothing assigns transX or transY after these initializers, so every offset below is 0. Most
     * drawing code adds transY to x coordinates and transX to y coordinates.
     */
    private int transY = 0;
    // The default system font type
    private static final Font FONT = Font.getFont(Font.FACE_SYSTEM,
            Font.STYLE_PLAIN, Font.SIZE_SMALL);

    /// Current Font
    private Font font;

    /// The font height of current font
    private int fontHeight;

    // Anchor constants
    private static final int ANCHOR_TOP_LEFT = 20;
    /**
     * Each anchor is a bitwise OR of Graphics flags: 20 is TOP (16) with LEFT (4), 17 is TOP with
     * HCENTER (1), 24 is TOP with RIGHT (8), 3 is HCENTER with VCENTER (2), and 65 is BOTTOM (64)
     * with HCENTER.
     */
    private static final int ANCHOR_TOP_CENTER = 17;
    private static final int ANCHOR_TOP_RIGHT = 24;
    private static final int ANCHOR_CENTER = 3;
    private static final int ANCHOR_BOTTOM_CENTER = 65;

    private static final int TITLE_COLOR = 0x1E033B;
    /// The text color.
    private static final int TEXT_COLOR = 0x8B0836;
    ///////////////////////////////////////
    /// Declare all images
    private Image logoImage;
    /**
     * Images are held only while some screen needs them. Screen changes set the images the next
     * screen does not use to null and call System.gc, and many reloads check for null first, so
     * any of these fields may be null while its screen is not showing.
     */
    private Image bgImage;
    private Image border2Image;
    private Image border3Image;
    /**
     * Six building icons for the main map: index 0 appears once buildingLevels[2] is at least 1,
     * and indexes 1 to 5 appear once territoryLevels[0] to [4] reach at least 1.
     */
    private Image[] buildImages = new Image[6];
    private Image abulletImage;
    private Image ebulletImage;
    private Image cursorImage;
    private Image headImage;
    private Image mapImage;
    private Image mapBorderImage;
    /**
     * A horizontal strip of 6-pixel glyphs. drawNumber shows digit d by clipping a 6 × 7 window
     * and drawing the strip 6 × d pixels to the left of it.
     */
    private Image numImage;
    /**
     * Unit sprites in 75-pixel columns, one column per board code 0 to 9. drawGame shows a
     * 25-pixel cell of the code's column at rest, shifts it a further 25 pixels on walking frames
     * and a further 70 on attack frames.
     */
    private Image peopleImage;
    private Image timeImage;
    private Image menuBgImage;
    private Image warMapImage;
    /**
     * Explosion frames 15 pixels wide, shown through a 15 × 15 clip over the unit that was hit.
     */
    private Image boomImage;
    /**
     * Result banners in 63-pixel segments shown behind a 63 × 15 clip: drawGame shows offset 63
     * after a defeat, and after a victory offset 126 when three bases are conquered or offset 0
     * otherwise.
     */
    private Image overImage;

    // Declare the MIDlet object
    private HeroMIDlet midlet;

    // Whether the game pauses
    private boolean paused;

    // The number of the current screen state
    private int playState = -1;

    // The state to switch to after the current one
    private int nextState = -2;

    // It is depend on playState, that is subState of playState.
    private int subState = 0;
    // The subState to restore when leaving a waiting state
    private int returnState;

    // Whether in game
    private boolean inGame;
    // Whether a building or skill command was given today
    private int purchaseFlag;
    // Whether an exploration, attack or recruit command was given today
    private int missionFlag;
    // The start time of the current frame
    private long frameStartTime;
    // The time consumed by the current frame
    private long frameElapsed;
    // Interval
    private int frameDelay;

    // For random numbers
    private Random random;
    // Store the multiline text
    private Vector messageLines;
    // Scrolling text offset during display state
    private int scrollOffset;
    // Record the position cursor position
    private int selectedIndex;
    // Number of items in the current menu
    private int itemCount;
    // Frames left in the current waiting state
    private int stateTimer;
    // Selected option in the main game screen
    private int menuRow;
    // Text dialog
    private String dialogText;
    // Difficulty
    private int difficulty;
    // Store the title of player
    private String titleText;
    // Gold
    private int gold;
    // The daily income
    private int income;
    // Days
    private int day;
    // Months
    private int month;
    // Building levels
    private int[] buildingLevels;
    // Skill upgrade flags, 1 when upgraded
    private int[] upgradeFlags;
    // Territory levels
    private int[] territoryLevels;
    // The 6*6 exploration map
    private int[][] grid;
    /// Soldiers waiting to be recruited
    private int[] waitingRecruits;
    /// the Player's soldiers
    private int[] armyCounts;
    /// the Enemy's soldiers
    private int[] enemyCounts;
    /// Player's attack
    private int[] playerAttack;
    /// Enemy's attack
    private int[] enemyAttack;

    /// Player's health per soldier
    private int[] playerMaxHp;
    /// Enemy's health per soldier
    private int[] enemyMaxHp;

    /**
     * Read only by updateBattle case 20. Choosing exploration sets it to true, and the attack
     * command and initMap set it to false.
     */
    private boolean fromExploration;
    /// The 5*5 grid of map in game
    private int[][] boardGrid;
    /// The player's army that is selected in battle
    private int playerUnitIndex;
    /// The enemy's army that acts in battle
    private int enemyUnitIndex;
    /// Player's soldiers at the start of the battle
    private int[] playerStartCounts;
    /// Enemy's soldiers at the start of the battle
    private int[] enemyStartCounts;
    /// Record the blood that player's soldiers got damaged
    private int[] playerDamage;
    /// Record the blood that enemy's soldiers got damaged
    private int[] enemyDamage;
    /// Enemy's coordinates
    private int enemyRow;
    ///Enemy's coordinates
    private int enemyCol;
    ///move to the point X
    private int targetRow;
    ///move to the point Y
    private int targetCol;
    /// Used as drawing temporary variables
    private int drawX;
    /// Used as drawing temporary variables
    private int drawY;
    /// Temporary variables
    private int loopI;
    /// Temporary variables
    private int loopJ;
    /// Used as temporary variables
    private int moveCounter;
    /// Used as temporary variables
    private int animFrame;
    /// Points selection cursor coordinates
    private int unitX;
    /// Points selection cursor coordinates
    private int unitY;
    /// Target cursor coordinates
    private int cursorX;
    /// Target cursor coordinates
    private int cursorY;

    // Main Menu
    private static final String[] MAIN_MENU_ITEMS = {
            "开始游戏", "载入进度", "游戏帮助",
            "客服信息", "退出游戏"
    };
    // Pause Menu
    private static final String[] PAUSE_MENU_ITEMS = {
            "返回游戏", "保存进度", "载入进度",
            "游戏帮助", "客服信息", "结束游戏"
    };

    // String for Difficulty names
    private static final String[] DIFFICULTY_NAMES = {
        "容易","中等","困难"
    };
    // game tips
    private static final String GAME_INTRO_TEXT = "游戏简介：几个月以来暴雨成灾，洪水冲毁了大片土地，把整个王国弄得四分五裂，这正是我们宣布独立并推翻这昏庸统治的好时机。\n游戏规则：相关条件满足后才建造或升级建筑物，游戏中打败地图中所有敌人才能取得最终的胜利。\n游戏操作：游戏主页面中方向键和数字2、4、6、8键控制光标移动，按5键呼出游戏选项菜单，游戏中按9键查看士兵人数，左软键确定操作，右软键取消操作。游戏主页面左软键弹出系统菜单，右软键结束回合；战斗中，方向键控制人物移动和选择敌人，按中间确认键进行攻击。士兵分为远程部队和近战部队，近战部队需要移动到敌人近前才能攻击到敌人，且每次只能移动两步,黄色方框为控制的部队,绿色方框为移动范围，红色方框选择攻击敌人。\n";
    // contact information
    private static final String CONTACT_INFO = "客服电话:\n(000)55501234\n客服信箱：\nservice@game.example\n";

    // Story
    private static final String STORY_TEXT = "这些王国统治者一直生存在几次战争失败的阴影下，他们已经不可能带领我们打败人类了，实现几千年的亡灵梦想。";
    // String Labels
    private static final String[] UI_LABELS = {
        "菜    单", "游戏帮助", "客服信息", "游戏难易程度",
        "开启", "关闭", "按任意键继续",
        "升级条件", "金钱： ",
        "其他： ", "无", "学院",
        "待招:  ", "招募:  ", "(完)", "按方向左右键增减人数",
        "招募士兵需要足够金钱"
    };

    // General Menu
    private static final String[] MISSION_MENU = {
        "地图探索", "攻打敌人", "招募士兵"
    };

    // String for Undead Skills
    private static final String[] SKILL_NAMES = {
        "狂暴", "诅咒", "暗火","天灾","嗜血"
    };

    // String for Undead Names
    private static final String[] UNDEAD_NAMES = {
        "骷髅", "幽灵", "尸巫", "暗骑士", "鬼龙"
    };

    // String for Building
    private static final String[][] BUILDING_NAMES = {
        {"内政厅", "议会", "国会"},
        {"村寨", "大本营", "堡垒"},
        {"酒吧", "兄弟会", ""}
    };
    // String for territories names
    private static final String[][] TERRITORY_NAMES = {
        {"邪庙", "杀戳邪庙"},
        {"幽宅", "深渊幽宅"},
        {"陵墓", "黑火陵墓"},
        {"暗黑殿", "天灾暗黑殿"},
        {"骨龙墓", "嗜血骨龙墓"}
    };
    // Building cost
    private static final int[][] BUILD_COSTS = {
        {0, 2000, 10000},
        {0, 3000, 10000},
        {500, 3000, 0}
    };
    // Territory cost
    private static final int[][] TERRITORY_COSTS = {
        {500, 1000},
        {1000, 2000},
        {1500, 3000},
        {3000, 6000},
        {8000, 20000}
    };
    // Upgrade cost
    private static final int[] UPGRADE_COSTS = {
        500, 1000, 2000, 5000, 10000
    };

    // Price of recruiting one soldier
    private static final int[][] RECRUIT_COSTS = {
        {10, 12},
        {20, 22},
        {100, 110},
        {200, 220},
        {700, 800}
    };

    // Exploration events
    private static final String[] EVENT_MESSAGES = {
        "报告，发现一处金矿，开采金矿增加了2000G。",
        "报告，发现一个村庄，征集赋税获得1000G。",
        "报告，发现一个宝箱。打开后得到1500G",
        "报告，发现一处墓地，在里面遇到了亡灵，损失1000G。",
        "报告，发现一处墓地，在里面与亡灵骑士战斗，损失2000G",
        "报告，发现一处金脉，开采金脉获得4000G",
        "报告，发现一支野外军队，他们惧怕我军实力逃跑了。",
        "报告，发现一支野外军队，他们仰慕我军实力，加入了我军。",
        "报告，发现一支野外军队，他们向我们发起来挑战。"
    };


    /**
     * Attack per soldier for army types 0 to 4. Column 1 applies to every enemy army and to a
     * player army only when that type's territoryLevels entry is 2; column 0 covers the other
     * player cases. updateBattle case 20 copies the chosen column into playerAttack and
     * enemyAttack.
     */
    private static final int[][] ATTACK_STATS = {
        {3, 4},
        {5, 6},
        {10, 13},
        {20, 25},
        {50, 60}
    };

    /**
     * Health per soldier, with the column chosen the same way as ATTACK_STATS. Battle damage is
     * divided by these values, so every entry must stay positive.
     */
    private static final int[][] HEALTH_STATS = {
        {10, 12},
        {20, 25},
        {60, 80},
        {110, 150},
        {500, 600}
    };

    // Initialize the game scene
    WarGameCanvas(HeroMIDlet mMidlet) {
        super();
        // Starting paused with the thread marked stopped means nothing runs or draws until
        // showNotify, which the platform calls once setCurrent below makes the canvas visible.
        paused = true;
        HeroMIDlet.threadStopped = true;
        this.midlet = mMidlet;
        font = FONT;
        // fontHeight sets the line pitch of every menu and text block drawn below.
        fontHeight = font.getHeight();
        inGame = false;
        logoImage = null;
        // Only the first logo loads here; run's state -1 builds the game arrays and loads the
        // other images once the thread is running.
        logoImage = ResLoad("logo1.png");
        HeroMIDlet.display.setCurrent(this);
    }


    /** Manipulate graphical interface and drawing. */
    public void paint(Graphics g) {
        // While paused nothing is drawn, which also covers the time before the first showNotify.
        // Otherwise the screen is chosen by playState, and the in-game states hand off to
        // drawGame.
        if (paused){
            return;
        }

        g.setFont(font);
        g.setColor(0);
        g.setStrokeStyle(0);
        // Each paint starts with black, a solid stroke and a full-screen clip, because the
        // branches below change the clip and color as they go.
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);

        // playState values: -1 loading, 0 first logo, 1 title, 2 main menu, 3 help, 4 contact
        // page, 5 difficulty, 6 story scroll, 10 pause menu, 20 game, 21 end-of-day question, 22
        // daily report, 23 text box over the game, 24 message box over the game and 25 message box
        // over a menu.
        switch (playState) {
        case -1:
        case 0:
            // The loading and first-logo states show the current logo on a white screen.
            g.setColor(255, 255, 255);
            g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);

            // The CENTER anchor puts the logo's middle on (64, 64), the screen's center.
            g.drawImage(logoImage, transY+64, transX + 64, ANCHOR_CENTER);
            break;
        case 1:
            g.drawImage(logoImage, transY+64, transX + 64, ANCHOR_CENTER);

            // Addition binds tighter than the shift, so transY + SCREEN_WIDTH >> 1 is (0 + 128) >>
            // 1 = 64, the horizontal center; the same form recurs throughout the drawing code.
            g.setColor(255, 255, 255);
            //Press any key to continue
            g.drawString(UI_LABELS[6], transY + SCREEN_WIDTH >> 1, transX + 110, ANCHOR_TOP_CENTER);
            break;
        // States 2, 10 and 25 share the menu background; state 25 adds a message box over
        // whichever menu animFrame names.
        case 2:
        case 10:
        case 25:
            clearBackground(g);
            g.drawImage(menuBgImage, transY, transX, ANCHOR_TOP_LEFT);
            g.setColor(TITLE_COLOR);
            //Main Menu Title
            g.drawString(UI_LABELS[0], transY + SCREEN_WIDTH >> 1, transX + 15, ANCHOR_TOP_CENTER);
            g.setColor(TEXT_COLOR);
            // run sets animFrame to 2 in the main menu and 10 in the pause menu, and state 25 does
            // not change it, so the box in state 25 sits over the menu it was opened from.
            if (animFrame == 2 && (playState == 2 || playState == 25)) {
                itemCount = MAIN_MENU_ITEMS.length;
                // loopJ starts at transX and grows by fontHeight + 2, so item i lands at y = 30 +
                // i × (fontHeight + 2) while transX is 0; the selection arrow below uses the same
                // formula.
                for (loopI = 0, loopJ = transX; loopI < itemCount; loopI++, loopJ += fontHeight + 2) {
                    g.drawString(MAIN_MENU_ITEMS[loopI], transY + SCREEN_WIDTH >> 1, transX + 30 + loopJ, ANCHOR_TOP_CENTER);
                }
            } else if (animFrame == 10 && (playState == 10 || playState == 25)) {
                itemCount = PAUSE_MENU_ITEMS.length;
                for (loopI = 0, loopJ = transX; loopI < itemCount; loopI++, loopJ += fontHeight + 2) {
                    g.drawString(PAUSE_MENU_ITEMS[loopI], transY + SCREEN_WIDTH >> 1, transX + 30 + loopJ, ANCHOR_TOP_CENTER);
                }
            }

            // cursorImage is a strip of 14-pixel icons, and a 14 × 14 clip with a shifted image
            // picks one. The copy at x 0 shows columns 0 to 13, and the copy drawn at x 100 under
            // a clip at x 114 shows columns 14 to 27.
            g.setClip(transY, SCREEN_HEIGHT - 14, 14, 14);
            g.drawImage(cursorImage, transY, SCREEN_HEIGHT - 14, ANCHOR_TOP_LEFT);
            if (playState == 10 || playState == 25) {
                g.setClip(SCREEN_WIDTH - 14, SCREEN_HEIGHT - 14, 14, 14);
                g.drawImage(cursorImage, 100, SCREEN_HEIGHT - 14, ANCHOR_TOP_LEFT);
            }
            // The arrow is drawn at x 20 - 28 = -8 under a clip starting at x 20, which exposes
            // image columns 28 to 41.
            g.setClip(transY + 20, transX + 30 + selectedIndex * (fontHeight + 2), 14, 14);
            g.drawImage(cursorImage, transY + 20 - 28, transX + 30 + selectedIndex * (fontHeight + 2), ANCHOR_TOP_LEFT);

            if (playState == 25) {
                // The box is centered from border3Image's own size, at ((128 - width) / 2, (128 -
                // height) / 2), and its text starts 13 pixels in and 5 down from that corner.
                g.setClip(transY, transX, SCREEN_WIDTH, SCREEN_HEIGHT);
                // Message box
                drawX = (transY + SCREEN_WIDTH - border3Image.getWidth()) / 2;
                drawY = (transX + SCREEN_HEIGHT - border3Image.getHeight()) / 2;
                g.drawImage(border3Image, drawX, drawY, ANCHOR_TOP_LEFT);
                drawX += 13;
                drawY += 5;
                g.setColor(0);
                g.drawString(dialogText, drawX, drawY, ANCHOR_TOP_LEFT);
            }
            break;
        case 3:
        case 4:
            clearBackground(g);
            g.drawImage(menuBgImage, transY, transX, ANCHOR_TOP_LEFT);
            g.setColor(TITLE_COLOR);
            //3-Game tips     4-Contact information
            g.drawString(playState == 3 ? UI_LABELS[1] : UI_LABELS[2], transY + 64, transX + 14, ANCHOR_TOP_CENTER);

            drawX = transY + 10;
            drawY = transX + 15 + fontHeight;

            g.setColor(TEXT_COLOR);
            // The clip is 108 pixels wide and 15 + 5 × fontHeight + 3 tall from the first text
            // line, so later lines are cut off until the page scrolls.
            g.setClip(drawX, drawY, 108, transX + 15 + fontHeight * 5 + 3);

            for(loopI = 0; loopI < messageLines.size() - scrollOffset; loopI++, drawY += fontHeight + 1) {
                g.drawString(messageLines.elementAt(scrollOffset + loopI).toString(), drawX, drawY, ANCHOR_TOP_LEFT);
            }

            // Only the right soft-key icon shows, as right soft is the only key that leaves these
            // pages.
            g.setClip(SCREEN_WIDTH - 14, SCREEN_HEIGHT - 14, 14, 14);
            g.drawImage(cursorImage, 100, SCREEN_HEIGHT - 14, ANCHOR_TOP_LEFT);
            break;
        // Difficulty rows are fontHeight + 8 apart starting at fontHeight + 30, and the arrow uses
        // the same spacing so selectedIndex 0 to 2 lines up with DIFFICULTY_NAMES.
        case 5:
            clearBackground(g);
            g.drawImage(menuBgImage, transY, transX, ANCHOR_TOP_LEFT);
            g.setColor(TITLE_COLOR);
            //Select a difficulty
            g.drawString(UI_LABELS[3], transY + 64, transX + 15, ANCHOR_TOP_CENTER);

            g.setColor(TEXT_COLOR);
            drawY = transX + fontHeight + 30;

            for (int index = 0; index < DIFFICULTY_NAMES.length; index++, drawY += fontHeight + 8){
                g.drawString(DIFFICULTY_NAMES[index], transY + SCREEN_WIDTH >> 1, drawY, ANCHOR_TOP_CENTER);
            }

            g.setClip(transY + 20, transX + fontHeight + 30 + selectedIndex * (fontHeight + 8), 14, 14);
            g.drawImage(cursorImage, transY + 20 - 28, transX + fontHeight + 30 + selectedIndex * (fontHeight + 8), ANCHOR_TOP_LEFT);

            // Both soft-key icons show here, since left soft or 5 confirms and right soft goes
            // back.
            g.setClip(transY, SCREEN_HEIGHT - 14, 14, 14);
            g.drawImage(cursorImage, transY, SCREEN_HEIGHT - 14, ANCHOR_TOP_LEFT);
            g.setClip(SCREEN_WIDTH - 14, SCREEN_HEIGHT - 14, 14, 14);
            g.drawImage(cursorImage, 100, SCREEN_HEIGHT - 14, ANCHOR_TOP_LEFT);
            break;
        // The story scrolls through a 50-pixel-high window at (17, 43). Here scrollOffset counts
        // pixels, not lines, and only the lines that can touch the window are drawn.
        case 6:
            clearBackground(g);
            g.drawImage(menuBgImage, transY, transX, ANCHOR_TOP_LEFT);

            g.setClip(SCREEN_WIDTH - 14, SCREEN_HEIGHT - 14, 14, 14);
            g.drawImage(cursorImage, 100, SCREEN_HEIGHT - 14, ANCHOR_TOP_LEFT);

            drawX = 17;
            drawY = 43;
            g.setClip(drawX, drawY, 118, 50);

            // firstLine skips lines that have scrolled above the window. Example with fontHeight
            // 12, a 13-pixel pitch: scrollOffset 80 gives firstLine (80 - 50) / 13 = 2 and
            // lastLine 80 / 13 = 6.
            int firstLine = (scrollOffset - 50) / (fontHeight + 1);
            if(firstLine < 0) {
                firstLine = 0;
            }

            int lastLine = scrollOffset / (fontHeight + 1);

            // lastLine is capped to the last stored line so the loop never reads past the end of
            // the Vector.
            if(lastLine >= messageLines.size() ) {
                lastLine = messageLines.size() - 1;
            }

            drawY = drawY + 50 - scrollOffset + firstLine * (fontHeight + 1);

            for(loopI = firstLine ; loopI <= lastLine; loopI++, drawY += fontHeight + 1) {
                g.drawString(messageLines.elementAt(loopI).toString(), 17, drawY,ANCHOR_TOP_LEFT);
            }
            break;

        // The in-game states draw the current subState screen first and then any overlay box on
        // top.
        case 20:
        case 21:
        case 22:
        case 23:
        case 24:
            drawGame(g);
            g.setColor(0);

            // States 21 and 23 show wrapped messageLines inside border2, starting 10 pixels in and
            // 20 down, with a 3-pixel gap between lines.
            if (playState == 21 || playState == 23) {
                // Draw border2
                drawX = (transY + SCREEN_WIDTH - border2Image.getWidth()) / 2;
                drawY = (transX + SCREEN_HEIGHT - border2Image.getHeight()) / 2;
                g.drawImage(border2Image, drawX, drawY, ANCHOR_TOP_LEFT);

                // Draw dialog text
                drawX += 10;
                drawY += 20;
                for (loopI = 0; loopI < messageLines.size(); loopI++, drawY += fontHeight + 3) {
                    g.drawString(messageLines.elementAt(loopI).toString(), drawX, drawY, ANCHOR_TOP_LEFT);
                }
            } else if (playState == 22) {
                // Draw border2
                drawX = (transY + SCREEN_WIDTH - border2Image.getWidth()) / 2;
                // The daily report starts 20 pixels in and 12 down and spaces lines by fontHeight
                // alone, so its six lines fit the box.
                drawY = (transX + SCREEN_HEIGHT - border2Image.getHeight()) / 2;
                g.drawImage(border2Image, drawX, drawY, ANCHOR_TOP_LEFT);

                // Draw dialog text
                drawX += 20;
                drawY += 12;
                for (loopI = 0; loopI < messageLines.size(); loopI++, drawY += fontHeight) {
                    g.drawString(messageLines.elementAt(loopI).toString(), drawX, drawY, ANCHOR_TOP_LEFT);
                }
            }
            else if (playState == 24) {
                // Draw border3
                drawX = (transY + SCREEN_WIDTH - border3Image.getWidth()) / 2;
                // State 24 prints the single-line dialogText inside border3, 4 pixels in from its
                // corner.
                drawY = (transX + SCREEN_HEIGHT - border3Image.getHeight()) / 2;
                g.drawImage(border3Image, drawX, drawY, ANCHOR_TOP_LEFT);

                // Draw dialog text
                drawX += 4;
                drawY += 4;
                g.drawString(dialogText, drawX, drawY, ANCHOR_TOP_LEFT);
            }

            break;
        default:
            break;
        }
        g.setClip(0,0,SCREEN_WIDTH ,SCREEN_HEIGHT);

    }
    /** Thread for playing game */
    public void run() {

        // Each pass is one frame; the loop ends at the first check after paused becomes true.
        while (!paused){
            frameStartTime = System.currentTimeMillis(); // Get current time
            try {
                // Input is handled before the state update, so a key pressed during the last sleep
                // takes effect in this frame.
                handleInput();// handle input operation

                switch (playState) {
                case -1:
                    // State -1 takes two passes. On the first, nextState is still -2, so only a
                    // 500 ms delay is set, which lets the first logo be painted before the slow
                    // work of the second pass.
                    if (nextState == -2) {
                        frameDelay = 500;
                        nextState = -1;
                        break;
                    }

                    // random is made here, before any menu can start a game, because randomInt
                    // reads it.
                    random = new Random();

                    // Every array has the size the other methods index by: 3 buildings, 5 army
                    // types, 5 skills, the 6 × 6 map and the 5 × 5 board. loadGame and resetGame
                    // fill them in place, so neither may run before this pass.
                    buildingLevels = new int[3];
                    territoryLevels = new int[5];
                    upgradeFlags = new int[5];
                    grid = new int[6][6];

                    waitingRecruits = new int[5];
                    armyCounts = new int[5];
                    enemyCounts = new int[5];
                    playerAttack = new int[5];
                    enemyAttack = new int[5];
                    playerMaxHp = new int[5];
                    enemyMaxHp = new int[5];

                    boardGrid = new int[5][5];
                    playerStartCounts = new int[5];
                    enemyStartCounts = new int[5];
                    playerDamage = new int[5];
                    enemyDamage = new int[5];

                    // loadImages brings in the map, dialog and icon images, while the battle
                    // images stay null until a battle is set up.
                    loadImages();
                    System.gc();
                    playState = 0;
                    // A 1 ms delay makes the next frame start almost at once.
                    frameDelay = 1;
                    break;
                case 0:
                    // State 0 also takes two passes: the first swaps in the second logo, the
                    // second moves to state 1 with a 1000 ms delay. That delay keeps the second
                    // logo on screen, because state 1 swaps in the title only on its next frame.
                    if (nextState == -1) {
                        logoImage = null;
                        logoImage = ResLoad("logo2.png");
                        nextState = 0;
                        frameDelay = 1;
                        break;
                    }
                    frameDelay = 1000;
                    playState = 1;
                    break;
                case 1:
                    // nextState goes from 0 to 1 once the title image is loaded; keyPressed treats
                    // any key as leaving the title only after that.
                    if (nextState == 0) {
                        logoImage = null;
                        logoImage = ResLoad("title.png");
                        selectedIndex = 0;
                        itemCount = MAIN_MENU_ITEMS.length;
                        nextState = 1;
                    }
                    // inGame false makes the help and contact pages return to the main menu rather
                    // than the pause menu.
                    inGame = false;
                    frameDelay = 100;
                    break;
                case 2:
                    // Release the title image when entering the main menu
                    if(nextState == 1){
                        logoImage = null;
                        System.gc();
                    }

                    frameDelay = 50;
                    // animFrame records that the main menu is showing, for paint's state 2 and 25
                    // branches.
                    animFrame = 2;
                    break;
                case 3:
                case 4:
                    frameDelay = 50;
                    break;
                case 6:
                    frameDelay = 100;
                    // The story rises one pixel per 100 ms frame and ends 62 pixels after its
                    // whole text height has passed. Example: 10 lines at a 13-pixel pitch are 130
                    // pixels, so the game opens when scrollOffset reaches 192.
                    scrollOffset++;
                    if (scrollOffset - 62 >= (messageLines.size() * (fontHeight + 1))) {
                        playState = 20;
                        inGame = true;
                        subState = 0;
                        if(bgImage == null){
                            bgImage = ResLoad("bg.png");
                        }
                        frameDelay = 1;
                        scrollOffset = 0;
                    }
                    break;
                case 10:
                    frameDelay = 50;
                    // animFrame 10 marks the pause menu for paint's state 10 and 25 branches.
                    animFrame = 10;
                    break;
                case 20:
                    // updateBattle may set its own frameDelay, which replaces this 100 ms for the
                    // frame.
                    frameDelay = 100;

                    updateBattle();

                    break;
                case 21:
                case 22:
                    frameDelay = 100;
                    // stateTimer counts 100 ms frames down and the message closes at 0. A
                    // stateTimer of -1 matches neither branch, so such a message waits until
                    // handleInput sees a key.
                    if (stateTimer > 0) {
                        stateTimer--;
                    } else if (stateTimer == 0) {
                        playState = nextState;
                    }
                    break;
                case 23:
                case 24:
                case 25:
                    frameDelay = 100;
                    if (stateTimer > 0) {
                        stateTimer--;
                    } else if (stateTimer == 0) {
                        playState = nextState;
                        // Unlike states 21 and 22, these states also restore the in-game screen
                        // saved in returnState.
                        subState = returnState;

                        // Back on the main map, the exploration and recruit images are released
                        // and the map background is reloaded.
                        if (playState == 20 && subState == 0) {
                            mapImage = null;
                            mapBorderImage = null;
                            peopleImage = null;

                            System.gc();

                            if (bgImage == null) {
                                bgImage = ResLoad("bg.png");
                            }
                        }
                    }
                    break;
                default:
                    break;
                }

            } catch (Exception e) {
                System.out.println("run error:" + e.toString());
            }
            // When a frame takes at least frameDelay, this pass neither repaints nor sleeps.
            // Example: a 100 ms delay with 30 ms of work repaints and then sleeps 70 ms.
            frameElapsed = System.currentTimeMillis() - frameStartTime;
            if (frameElapsed <frameDelay){
                try {
                    repaint();
                    serviceRepaints();
                    Thread.sleep(frameDelay - frameElapsed);
                } catch (Exception e) {
                }
            }
        }
        // Marking the thread stopped lets the next showNotify start a new one.
        HeroMIDlet.threadStopped = true;
    }

    public void keyPressed(int keyCode) {
        // key holds one small code that handleInput reads once per frame. While the title waits
        // (state 1 with nextState 1), any key opens the main menu instead of setting a code.
        if (playState == 1 && nextState == 1) {
            // Any key leaves the title screen
            playState = 2;
            // key is cleared so the press that left the title does not also act in the main menu.
            key = 0;
            logoImage = null;
            // The title and background images are both dropped before the menu background loads.
            bgImage = null;
            System.gc();
            if (menuBgImage == null) {
                menuBgImage = ResLoad("menuBg.png");
            }
        } else {
            // Fixed key codes are checked first; anything else falls back to getGameAction, so a
            // device's navigation keys give the same codes as 2, 4, 6, 8 and 5.
            switch (keyCode) {
            case KEY_SOFT_RIGHT:
                key = 7;
                break;
            case KEY_SOFT_LEFT:
                key = 6;
                break;
            case KEY_UP:
                key = 1;
                break;
            case KEY_LEFT:
                key = 3;
                break;
            case Canvas.KEY_NUM5:
                key = 5;
                break;
            case KEY_RIGHT:
                key = 4;
                break;
            case KEY_DOWN:
                key = 2;
                break;
            case Canvas.KEY_NUM9:
                key = 9;
                break;
            default:
                switch (getGameAction(keyCode)) {
                case Canvas.UP:
                    key = 1;
                    break;
                case Canvas.LEFT:
                    key = 3;
                    break;
                case Canvas.RIGHT:
                    key = 4;
                    break;
                case Canvas.DOWN:
                    key = 2;
                    break;
                case Canvas.FIRE:
                    key = 5;
                    break;
                default:
                    break;
                }
                break;
            }
        }
    }

    /**
     * Release clears key only for the keys keyPressed maps. Handlers that do not clear key
     * themselves therefore repeat every frame while a key is held, as the map cursor and the
     * battle cursor do.
     */
    public void keyReleased(int keyCode) {
        switch (keyCode) {
        case KEY_SOFT_RIGHT:
        case KEY_SOFT_LEFT:
        case KEY_UP:
        case KEY_LEFT:
        case Canvas.KEY_NUM5:
        case KEY_RIGHT:
        case KEY_DOWN:
        case Canvas.KEY_NUM9:
            key = 0;
            break;
        default:
            switch (getGameAction(keyCode)) {
            case Canvas.UP:
            case Canvas.LEFT:
            case Canvas.RIGHT:
            case Canvas.DOWN:
            case Canvas.FIRE:
                key = 0;
                break;
            default:
                break;
            }
            break;
        }
    }

    /**
     * Starts the game thread only while HeroMIDlet.threadStopped is true, clearing it; run sets it again
     * when its loop ends.
     */
    public void showNotify() {
        // Only a paused canvas restarts, so a second showNotify while running does nothing. A new
        // thread starts only after the old run loop has ended and set threadStopped.
        if (paused) {
            paused = false;
            if (HeroMIDlet.threadStopped) {
                System.gc();
                HeroMIDlet.threadStopped = false;
                new Thread(this).start();
            }
        }
    }

    public void hideNotify() {
        // run leaves its loop at the next check, and paint draws nothing until the canvas is shown
        // again.
        paused = true;
        System.gc();
    }

    /** Handle input operation*/
    private void handleInput(){
        // Each case handles one playState; case 20 passes the key on to handleBattleInput.
        switch (playState) {
        case 2:
        case 10:
            // In both menus, 2 and 8 move the selection with wrap-around over itemCount rows.
            if (key == 1) {
                selectedIndex--;
                if (selectedIndex < 0) {
                    // Wrap to the last item
                    selectedIndex = itemCount - 1;
                }
            } else if (key == 2) {
                selectedIndex++;
                if (selectedIndex > itemCount - 1) {
                    // Wrap to the first item
                    selectedIndex = 0;
                }
            } else if (key != 6 && key != 5) {
                // Keys other than 5 and left soft land here, including key 0 on idle frames. Only
                // right soft in the pause menu acts, returning to the game map.
                if (key == 7 && playState == 10) {
                    playState = 20;
                    subState = 0;

                    if (bgImage == null) {
                        bgImage = ResLoad("bg.png");
                    }
                }
            } else if (playState == 2) {
                // Confirming on the main menu acts on the selected row of MAIN_MENU_ITEMS.
                switch (selectedIndex) {
                case 0: //new game
                    // nextState 2 is where the difficulty screen's right soft key returns to.
                    nextState = 2;
                    playState = 5;
                    itemCount = DIFFICULTY_NAMES.length;
                    key = 0;
                    break;
                case 1: //load game
                    // A loaded game gets a cleared battle board from initMap and a recomputed
                    // income from advanceTurn(0), since income is not part of the record.
                    if (loadGame()) {
                        initMap();
                        playState = 20;
                        subState = 0;
                        if(bgImage == null){
                            bgImage = ResLoad("bg.png");
                        }
                        inGame = true;
                        advanceTurn(0);
                    } else {
                        playState = 25;
                        // The message stays 30 frames, about 3 s, and state 25 then returns to the
                        // main menu with subState 0.
                        showMessage("没有进度！", 3000, 2, 0);
                    }
                    break;
                case 2: // help
                    nextState = 2;
                    playState = 3;

                    // Help text is wrapped to 108 pixels, the width of the page's clip.
                    wrapText(GAME_INTRO_TEXT, transY + SCREEN_WIDTH - 20);
                    break;
                case 3: // contact information
                    nextState = 2;
                    playState = 4;

                    wrapText(CONTACT_INFO, transY + SCREEN_WIDTH - 20);
                    break;
                case 4:
                    exitGame();
                    break;
                default:
                    break;
                }
            } else if (playState == 10) {
                switch (selectedIndex) {
                case 0: // resume
                    playState = 20;
                    subState = 0;

                    if (bgImage == null) {
                        bgImage = ResLoad("bg.png");
                    }
                    break;
                case 1: // save game
                    // playState is set to 25 before the message so paint draws the box over the
                    // pause menu; the box then returns to state 10.
                    playState = 25;
                    if (saveGame()) {
                        showMessage("保存成功！", 3000, 10, 0);
                    } else {
                        showMessage("保存失败！", 3000, 10, 0);
                    }
                    break;
                case 2: // load game
                    if (loadGame()) {
                        initMap();
                        playState = 20;
                        subState = 0;

                        if (bgImage == null) {
                            bgImage = ResLoad("bg.png");
                        }
                        inGame = true;
                        advanceTurn(0);
                    } else {
                        playState = 25;
                        showMessage("没有进度！", 3000, 10, 0);
                    }
                    break;
                case 3: // help
                    nextState = 20;
                    playState = 3;

                    scrollOffset = 0;

                    wrapText(GAME_INTRO_TEXT, transY + SCREEN_WIDTH - 20);

                    itemCount = PAUSE_MENU_ITEMS.length;
                    selectedIndex = 0;
                    break;
                case 4: // contact information
                    nextState = 20;
                    playState = 4;
                    scrollOffset = 0;

                    wrapText(CONTACT_INFO, transY + SCREEN_WIDTH - 20);

                    itemCount = PAUSE_MENU_ITEMS.length;
                    selectedIndex = 0;
                    break;
                case 5: // end game
                    // Ending the game drops the map background and returns to the title screen.
                    // nextState 1 makes the next key open the main menu, and run's state 1 clears
                    // inGame.
                    bgImage = null;

                    System.gc();

                    if(logoImage == null){
                        logoImage = ResLoad("title.png");
                    }

                    playState = 1;
                    subState = 0;
                    itemCount = MAIN_MENU_ITEMS.length;
                    selectedIndex = 0;
                    nextState = 1;
                    break;
                default:
                    break;
                }
            }
            // The key is used once, so a held key does not repeat menu actions.
            key = 0;
            break;
        case 3:
        case 4:
            // Right soft leaves the page for the pause menu during a game and for the main menu
            // otherwise.
            if (key == 7) {
                playState = (inGame ? 10 : 2);
                key = 0;
                scrollOffset = 0;

                itemCount = (inGame ? PAUSE_MENU_ITEMS.length : MAIN_MENU_ITEMS.length);

                selectedIndex = 0;
                break;
            }
            if (key == 1) {
                if(playState == 3){
                    scrollOffset --;
                    if (scrollOffset <= 0) {
                        scrollOffset = 0;
                    }
                }
                break;
            }
            if (key == 2 && scrollOffset + 1 >= 0 && playState == 3) {
                scrollOffset++;
                if (scrollOffset >= 35) {
                    scrollOffset = 35;
                }
            }
            break;
        case 5:
            // On the difficulty screen, right soft goes back, 2 and 8 move with wrap-around, and 5
            // or left soft confirms below.
            if (key != 6 && key != 5) {
                if (key == 7){
                    playState = nextState;
                    selectedIndex = 0;
                    itemCount = MAIN_MENU_ITEMS.length;
                    scrollOffset = 0;
                    key = 0;
                    break;
                }
                if (key == 1) {
                    selectedIndex --;
                    if (selectedIndex < 0) {
                        selectedIndex = itemCount - 1;
                    }
                    break;
                }
                if (key == 2) {
                    selectedIndex ++;
                    if (selectedIndex > itemCount - 1) {
                        selectedIndex = 0;
                    }
                }
                break;
            }
            // Confirming starts a new game on the row under the cursor, with the opening story; the
            // game state is reset now, before the scroll.
            difficulty = selectedIndex;
            playState = 6;
            nextState = 5;
            // The story is wrapped to 100 pixels to sit inside the story window, which starts at x
            // 17.
            wrapText(STORY_TEXT, 100);
            scrollOffset = 0;
            // resetGame must run before initMap, and both need the arrays made in state -1.
            // difficulty is set above first because resetGame reads it for the starting gold.
            resetGame();
            initMap();
            key = 0;
            break;
        case 6:
            // Right soft skips the rest of the story and opens the game map.
            if(key == 7){
                key = 0;
                inGame = true;
                playState = 20;
                subState = 0;
                if(bgImage == null){
                    bgImage = ResLoad("bg.png");
                }
                break;
            }
            if(key == 2){
                // Holding 8 adds 3 pixels per frame on top of run's own 1-pixel step.
                scrollOffset += 3;
                if (scrollOffset - 75 >= (messageLines.size() * (fontHeight + 1))) {
                    playState = 20;
                    inGame = true;
                    subState = 0;
                    if(bgImage == null){
                        bgImage = ResLoad("bg.png");
                    }
                    frameDelay = 1;
                    scrollOffset = 0;
                }
            }
            break;
        case 20:
            handleBattleInput();
            break;
        case 21:
            // End-of-day question: right soft cancels, other keys except 5 and left soft are
            // ignored, and 5 or left soft ends the day.
            if (key != 6 && key != 5) {
                if (key == 7) {
                    stateTimer = -1;
                    playState = nextState;
                    key = 0;
                }
                break;
            }
            // advanceTurn(1) advances the date, pays the day's income, adds recruits on every
            // seventh day and clears both daily command flags.
            advanceTurn(1);
            playState = 22;

            // The report lists the income and the waiting recruits of all five types for 30
            // frames, then returns to state 20 with subState unchanged.
            showTextScreen("当天增加" + income + "G\n" +
                    UI_LABELS[12] + UNDEAD_NAMES[0] + waitingRecruits[0] + "\n" +
                    UI_LABELS[12] + UNDEAD_NAMES[1] + waitingRecruits[1] + "\n" +
                    UI_LABELS[12] + UNDEAD_NAMES[2] + waitingRecruits[2] + "\n" +
                    UI_LABELS[12] + UNDEAD_NAMES[3] + waitingRecruits[3] + "\n" +
                    UI_LABELS[12] + UNDEAD_NAMES[4] + waitingRecruits[4] + "\n", 3000, 20);

            key = 0;
            break;
        case 22:
            // Any of the three action keys closes the report early.
            if (key == 6 || key == 5 || key == 7) {
                stateTimer = -1;
                playState = nextState;

                key = 0;
            }
            break;
        case 23:
        case 24:
        case 25:
            // Closing a message early restores the saved screen exactly as run's countdown does,
            // including the image swap for the main map.
            if (key == 6 || key == 5 || key == 7) {
                stateTimer = -1;
                playState = nextState;
                subState = returnState;

                key = 0;

                if (playState == 20 && subState == 0) {
                    mapImage = null;
                    mapBorderImage = null;
                    peopleImage = null;

                    System.gc();

                    if (bgImage == null) {
                        bgImage = ResLoad("bg.png");
                    }
                }
            }
            break;
        default:
            break;
        }
    }


    /**
     * Reads key for the in-game screen in subState: 0 main map, 1 mission menu, 2 buildings, 3
     * skills, 4 exploring map, 5 skill detail, 6 building detail, 7 recruit list, 8 recruit count,
     * 9 attack map, 15 army counts, 21 move cursor and 23 attack cursor. The other battle
     * subStates take no input.
     */
    private void handleBattleInput(){

        switch (subState) {
        case 0:
            // On the main map the arrows move menuRow between 0 and 2 without wrapping; up and
            // left both decrease it.
            if (key == 1 || key == 3) {
                menuRow--;
                if (menuRow <= 0) {
                    menuRow = 0;
                }
            } else if (key == 2 || key == 4) {
                menuRow++;
                if (menuRow >= 2) {
                    menuRow = 2;
                }
            } else if (key == 5) {
                // menuRow 0 opens the mission menu, 1 the skills and 2 the buildings.
                switch (menuRow) {
                case 0:
                    // One mission command per day (exploring, attacking or recruiting) goes
                    // through missionFlag. One purchase per day goes through purchaseFlag, shared
                    // by skills and buildings. advanceTurn(1) clears both.
                    if (missionFlag == 1) {
                        // playState 23 with nextState 20 and returnState 0 shows the refusal for
                        // 20 frames and then returns to the main map.
                        playState = 23;
                        showScrollText("今天已不能下达命令了，请明天再来！", 2000, 20, 0);
                    } else {
                        subState = 1;
                        selectedIndex = 0;

                        itemCount = MISSION_MENU.length;
                    }
                    break;
                case 1:
                    if (purchaseFlag == 1) {
                        playState = 23;
                        showScrollText("今天已不能下达命令了，请明天再来！", 2000, 20, 0);
                    } else {
                        subState = 3;
                        selectedIndex = 0;

                        itemCount = SKILL_NAMES.length;
                    }
                    break;
                case 2:
                    if (purchaseFlag == 1) {
                        playState = 23;
                        showScrollText("今天已不能下达命令了，请明天再来！", 2000, 20, 0);
                    } else {
                        subState = 2;
                        selectedIndex = 0;

                        // The building list has 3 building rows followed by 5 territory rows, 8 in
                        // all.
                        itemCount = buildingLevels.length + territoryLevels.length;
                    }
                    break;
                default:
                    break;
                }
                key = 0;
            } else if (key == 6) {
                // Left soft opens the pause menu, swapping the map background for the menu
                // background.
                bgImage = null;
                System.gc();

                if (menuBgImage == null) {
                    menuBgImage = ResLoad("menuBg.png");
                }
                playState = 10;
                itemCount = PAUSE_MENU_ITEMS.length;
                selectedIndex = 0;
                key = 0;
            } else if (key == 7) {
                playState = 21;
                // The question lasts 30 frames; if unanswered, run returns to state 20 without
                // ending the day.
                showScrollText("是否结束回合？", 3000, 20, subState);
                key = 0;
            } else if (key == 9) {
                // Key 9 opens the army-count screen, which right soft closes again.
                subState = 15;

                frameDelay = 50;
                key = 0;
            }
            break;
        case 1://mission menu
        case 2://buildings and territories
        case 3://skills
        case 7://recruit soldiers
            // The four list screens share navigation: 2 and 8 wrap over itemCount rows, and the
            // key is cleared so each press moves one row.
            if (key == 1) {
                selectedIndex--;
                if (selectedIndex < 0) {
                    // Wrap to the last item
                    selectedIndex = itemCount - 1;
                }
                key = 0;
                break;
            }
            if (key == 2) {
                selectedIndex++;
                if (selectedIndex > itemCount - 1) {
                    // Wrap to the first item
                    selectedIndex = 0;
                }
                key = 0;
                break;
            }
            if (key != 6 && key != 5) {
                if (key == 7) {
                    // Right soft from any of these lists returns to the main map and reloads its
                    // background.
                    subState = 0;

                    mapImage = null;
                    mapBorderImage = null;
                    peopleImage = null;

                    System.gc();

                    if (bgImage == null) {
                        bgImage = ResLoad("bg.png");
                    }

                    selectedIndex = 0;
                    key = 0;
                }
                break;
            }
            if(subState == 1){
                // Row 0 explores and row 1 attacks, both on the 6 × 6 map with the cursor starting
                // at the top-left cell; row 2 opens the recruit list.
                if(selectedIndex == 0)
                {
                    //the position of selection cursor
                    unitX= 0;
                    unitY = 0;

                    // Exploring uses the 6 × 6 map. fromExploration set to true means a battle
                    // started from here keeps the encounter's enemy counts.
                    subState = 4;
                    bgImage = null;

                    System.gc();

                    if (mapImage == null) {
                        mapImage = ResLoad("map.png");
                    }

                    if (mapBorderImage == null) {
                        mapBorderImage = ResLoad("mapBorder.png");
                    }

                    fromExploration = true;

                } else if (selectedIndex == 1) {
                    unitX= 0;
                    unitY = 0;

                    subState = 9;
                    bgImage = null;

                    System.gc();

                    if (mapImage == null) {
                        mapImage = ResLoad("map.png");
                    }

                    if (mapBorderImage == null) {
                        mapBorderImage = ResLoad("mapBorder.png");
                    }

                    // Attacking uses the same map. fromExploration set to false makes the battle
                    // roll enemies by month.
                    fromExploration = false;

                } else if (selectedIndex == 2) {
                    subState = 7;
                    selectedIndex = 0;

                    itemCount = UNDEAD_NAMES.length;
                }
            } else if(subState == 2){

                // dialogText becomes the name of the level the selected row would reach next, and
                // drawGame case 6 uses that name to pick the cost and requirement shown. Example:
                // buildingLevels[0] of 1 gives BUILDING_NAMES[0][1]; territory rows use
                // TERRITORY_NAMES[row - 3][level], with level 2 shown as index 1.
                if(selectedIndex >= 0 && selectedIndex <= 2){
                    if (selectedIndex == 2 && buildingLevels[selectedIndex] == 2) {
                        dialogText = BUILDING_NAMES[2][2];
                    } else{
                        dialogText = BUILDING_NAMES[selectedIndex][buildingLevels[selectedIndex] == 3 ? 2 : buildingLevels[selectedIndex]];
                    }
                }
                else {
                    dialogText = TERRITORY_NAMES[selectedIndex - 3][territoryLevels[selectedIndex - 3] < 2 ? territoryLevels[selectedIndex - 3] : 1];
                }

                // The detail screen opens only for rows still below their top level: 3 for rows 0
                // and 1, 2 for row 2 and for the territories. A full row stays selected with no
                // effect.
                if (((selectedIndex == 0 || selectedIndex == 1) && buildingLevels[selectedIndex] != 3) || (selectedIndex == 2 && buildingLevels[selectedIndex] != 2) || (selectedIndex > 2 && territoryLevels[selectedIndex - 3] != 2)) {
                    subState = 6;

                    moveCounter = 0;
                }
            } else if (subState == 3) {
                // A skill's detail screen opens only while its flag is not 1.
                if(upgradeFlags[selectedIndex] != 1){
                    subState = 5;

                    itemCount = upgradeFlags.length;
                }
            } else if (subState == 7) {
                // Recruiting type t needs territoryLevels[t] of at least 1, because that level
                // picks the price column in subState 8.
                if(territoryLevels[selectedIndex] == 0){
                    playState = 23;

                    showScrollText("级别不够，请先升级！", 2000, 20, 0);
                    key = 0;
                } else {
                    subState = 8;
                    bgImage = null;

                    System.gc();

                    if (peopleImage == null) {
                        peopleImage = ResLoad("people.png");
                    }

                    // moveCounter counts the soldiers chosen on the recruit screen and starts at
                    // 0.
                    moveCounter = 0;
                }
            }
            key = 0;
            break;

        case 4:
        case 9:
            // The map cursor wraps on all four sides of the 6 × 6 grid. The arrow cases do not
            // clear key, so a held arrow moves one cell per frame.
            if (key == 1) {
                unitY--;
                if (unitY < 0) {
                    unitY = 5;
                }
                break;
            }
            if (key == 2) {
                unitY++;
                if (unitY > 5) {
                    unitY = 0;
                }
                break;
            }
            if (key == 3) {
                unitX--;
                if (unitX < 0) {
                    unitX = 5;
                }
                break;
            }
            if (key == 4) {
                unitX++;
                if (unitX > 5) {
                    unitX = 0;
                }
                break;
            }
            if (key != 6 && key != 5) {
                if (key == 7) {
                    // Right soft goes back to the mission menu rather than to the main map.
                    subState = 1;

                    key = 0;

                    mapImage = null;
                    mapBorderImage = null;
                    peopleImage = null;

                    System.gc();

                    if (bgImage == null) {
                        bgImage = ResLoad("bg.png");
                    }
                }
                break;
            }
            // grid cells hold 0 unexplored, -1 hidden enemy base, 1 explored, 2 found base and 20
            // attacked base.
            if(subState == 4){
                playState = 23;

                if(grid[unitX][unitY] == 0){
                    // Exploring a new cell uses up the day's mission command; re-exploring a cell
                    // does not.
                    missionFlag = 1;

                    grid[unitX][unitY] = 1;

                    // The roll is 0 to 8: indexes 0 to 5 are the gold events applied in the
                    // switch, and 6 to 8 all lead to the field-army roll below.
                    moveCounter = randomInt(EVENT_MESSAGES.length);
                    if(moveCounter <= 5){
                        showScrollText(EVENT_MESSAGES[moveCounter], 3000, 20, 0);
                        switch (moveCounter) {
                        case 0:
                            gold += 2000;
                            break;
                        case 1:
                            gold += 1000;
                            break;
                        case 2:
                            gold += 1500;
                            break;
                        case 3:
                            gold -= 1000;
                            break;
                        case 4:
                            gold -= 2000;
                            break;
                        case 5:
                            gold += 4000;
                            break;
                        default:
                            break;
                        }

                        // Gold is kept between 0 and 99999, the largest number drawNumber can
                        // show.
                        if(gold <= 0){
                            gold = 0;
                        } else if (gold > 99999) {
                            gold = 99999;
                        }
                    } else {
                        // Field army strength follows the month field in tiers 1, 2, 3, then 4 and
                        // above; type 4 never appears.
                        if(month == 1){
                            // Example for month 1: 6 to 10 soldiers of type 0 and 2 to 4 of type
                            // 1.
                            enemyCounts[0] = randomInt(5) + 6;
                            enemyCounts[1] = randomInt(3) + 2;
                            enemyCounts[2] = 0;
                            enemyCounts[3] = 0;
                        } else if(month == 2){
                            enemyCounts[0] = randomInt(5) + 12;
                            enemyCounts[1] = randomInt(5) + 6;
                            enemyCounts[2] = randomInt(3) + 2;
                            enemyCounts[3] = 0;
                        } else if(month == 3){
                            enemyCounts[0] = randomInt(5) + 24;
                            enemyCounts[1] = randomInt(5) + 12;
                            enemyCounts[2] = randomInt(5) + 6;
                            enemyCounts[3] = randomInt(3) + 2;
                        } else if(month >= 4){
                            enemyCounts[0] = randomInt(5) + 48;
                            enemyCounts[1] = randomInt(5) + 24;
                            enemyCounts[2] = randomInt(5) + 12;
                            enemyCounts[3] = randomInt(5) + 6;
                        }

                        enemyCounts[4] = 0;

                        // Which field-army message appears depends on the totals, not on the
                        // rolled index. A new game's 2 + 2 = 4 soldiers against a month-1 army of
                        // at least 8 is below 2 × 8, so the first encounter of a new game always
                        // fights.
                        final int playerArmyCount = armyCounts[0] + armyCounts[1] + armyCounts[2] + armyCounts[3] + armyCounts[4];
                        final int enemyArmyCount = enemyCounts[0] + enemyCounts[1] + enemyCounts[2] + enemyCounts[3] + enemyCounts[4];
                        if (playerArmyCount < enemyArmyCount * 2) {
                            // The challenge message waits for a key (stateTimer -1) and then
                            // returns with subState 20, so the battle starts on the next frame and
                            // keeps these rolled counts.
                            showScrollText(EVENT_MESSAGES[8], -1, 20, 20);
                        } else if (playerArmyCount > enemyArmyCount * 3) {
                            showScrollText(EVENT_MESSAGES[7], 3000, 20, 0);
                            // A joining army adds every rolled type to the player's counts.
                            for (loopI = 0; loopI < armyCounts.length; loopI++) {
                                armyCounts[loopI] += enemyCounts[loopI];
                            }
                        } else {
                            showScrollText(EVENT_MESSAGES[6], 3000, 20, 0);
                        }
                    }

                } else if(grid[unitX][unitY] == -1) {
                    // Finding a hidden base also uses the day's mission command.
                    missionFlag = 1;

                    // The found base is marked 2, the value the attack map accepts.
                    grid[unitX][unitY] = 2;
                    showScrollText("发现敌人基地！", 3000, 20, 0);
                } else{
                    // An already explored cell leaves the flag unchanged and returns to the
                    // exploring map through returnState.
                    showScrollText("此地已被探索过了！", 3000, 20, subState);
                }
            }
            else{
                // Attack mode: only cells marked 2 start a battle; every other value gives its own
                // message and returns to the attack map.
                if (grid[unitX][unitY] <= 0) {
                    playState = 23;
                    showScrollText("此处还没有被探索！", 3000, 20, subState);
                }
                else if(grid[unitX][unitY] == 2){
                    // With no soldiers of any type the attack is refused and the day's command is
                    // kept.
                    if (armyCounts[0] <= 0 && armyCounts[1] <= 0 && armyCounts[2] <= 0 && armyCounts[3] <= 0 && armyCounts[4] <= 0) {
                        playState = 23;
                        showScrollText("无兵攻打！", 3000, 20, 0);
                    } else {
                        subState = 20;

                        // The base is marked 20 as the battle starts; defeat ends the game, and
                        // victory counts the cells marked 20 toward the three needed to win.
                        grid[unitX][unitY] = 20;

                        missionFlag = 1;
                    }
                }
                else if(grid[unitX][unitY] == 20){
                    playState = 23;
                    showScrollText("此处已经攻打完毕！", 3000, 20, subState);
                }
                else {
                    playState = 23;
                    showScrollText("此处没有发现敌人！", 3000, 20, subState);
                }
            }

            key = 0;
            break;

        case 5:
            // Skill detail: right soft goes back to the skill list, and 5 or left soft buys.
            if (key != 6 && key != 5) {
                if (key == 7) {
                    subState = 3;
                    selectedIndex = 0;
                    key = 0;
                }
                break;
            }
            // Every outcome below shows a 20-frame message and returns to the main map through
            // returnState 0.
            playState = 23;

            if(upgradeFlags[selectedIndex] != 1){
                if (gold >= UPGRADE_COSTS[selectedIndex]) {
                    // Skills 0 and 1 need nothing else, skill 2 needs skill 0, and skills 3 and 4
                    // each need the skill before them; drawGame case 5 shows the same
                    // prerequisites.
                    if (selectedIndex == 0 || selectedIndex == 1) {
                        upgradeFlags[selectedIndex] = 1;
                        gold -= UPGRADE_COSTS[selectedIndex];

                        showScrollText("升级成功！", 2000, 20, 0);
                        // advanceTurn(0) only recomputes the displayed income, and purchaseFlag
                        // blocks any further purchase today.
                        advanceTurn(0);

                        purchaseFlag = 1;
                    } else if (selectedIndex == 2 && upgradeFlags[0] == 1 ) {
                        upgradeFlags[selectedIndex] = 1;
                        gold -= UPGRADE_COSTS[selectedIndex];

                        showScrollText("升级成功！", 2000, 20, 0);
                        advanceTurn(0);

                        purchaseFlag = 1;
                    } else if ((selectedIndex == 3 || selectedIndex == 4) && upgradeFlags[selectedIndex - 1] == 1) {
                        upgradeFlags[selectedIndex] = 1;
                        gold -= UPGRADE_COSTS[selectedIndex];

                        showScrollText("升级成功！", 2000, 20, 0);
                        advanceTurn(0);

                        purchaseFlag = 1;
                    } else {
                        showScrollText("您的条件不足！", 2000, 20, 0);
                    }
                } else {
                    showScrollText("您的条件不足！", 2000, 20, 0);
                }

            } else {
                showScrollText("此项已升级完毕！", 2000, 20, 0);
            }
            key = 0;
            break;

        case 6:
            if (key != 6 && key != 5) {
                if (key == 7) {
                    subState = 2;
                    selectedIndex = 0;
                    key = 0;
                }
                break;
            }
            // As with skills, each result is a 20-frame message that returns to the main map.
            playState = 23;

            // && binds tighter than ||, so the first line reads "(not 0 and not 1) or level below
            // 3", and buildingLevels is indexed only for rows 0 and 1. Rows at their top level
            // report completion.
            if ((selectedIndex != 0 && selectedIndex != 1 || buildingLevels[selectedIndex] < 3)
                    && (selectedIndex != 2 || buildingLevels[2] < 2)
                    && (selectedIndex < 3 || selectedIndex > itemCount - 1 || territoryLevels[selectedIndex - 3] < 2)) {
                // Costs are indexed by the row's current level. Example: building 0 at level 1
                // costs BUILD_COSTS[0][1] = 2000, building 2 at level 0 costs BUILD_COSTS[2][0] =
                // 500, and territory 1 at level 1 costs TERRITORY_COSTS[1][1] = 2000.
                if (selectedIndex >= 0 && selectedIndex <= 2 && gold < BUILD_COSTS[selectedIndex][buildingLevels[selectedIndex]] || selectedIndex >= 3 && selectedIndex <= 7 && gold < TERRITORY_COSTS[selectedIndex - 3][territoryLevels[selectedIndex - 3]]) {
                    showScrollText("您的条件不足！", 2000, 20, 0);
                } else if (selectedIndex == 0) {
                    // Building 0 reaches level 2 when building 2 has level 1, and level 3 when
                    // building 1 has level 2.
                    if (buildingLevels[selectedIndex] == 1 && buildingLevels[2] >= 1 ){
                        buildingLevels[selectedIndex] = 2;
                        gold -= BUILD_COSTS[selectedIndex][1];

                        showScrollText("升级成功！", 2000, 20, 0);
                        advanceTurn(0);
                        purchaseFlag = 1;
                    } else if (buildingLevels[selectedIndex] == 2 && buildingLevels[1] >= 2){
                        buildingLevels[selectedIndex] = 3;
                        gold -= BUILD_COSTS[selectedIndex][2];

                        showScrollText("升级成功！", 2000, 20, 0);
                        advanceTurn(0);
                        purchaseFlag = 1;
                    } else {
                        showScrollText("您的条件不足！", 2000, 20, 0);
                    }
                } else if (selectedIndex == 1) {
                    // Building 1 reaches level 2 once building 0 is at level 2; level 3 needs only
                    // the gold.
                    if (buildingLevels[selectedIndex] == 1 && buildingLevels[0] >= 2 ){
                        buildingLevels[selectedIndex] = 2;
                        gold -= BUILD_COSTS[selectedIndex][1];

                        showScrollText("升级成功！", 2000, 20, 0);
                        advanceTurn(0);
                        purchaseFlag = 1;
                    } else if(buildingLevels[selectedIndex] == 2){
                        buildingLevels[selectedIndex] = 3;

                        gold -= BUILD_COSTS[selectedIndex][2];

                        showScrollText("升级成功！", 2000, 20, 0);
                        advanceTurn(0);
                        purchaseFlag = 1;
                    } else {
                        showScrollText("您的条件不足！", 2000, 20, 0);
                    }
                } else if (selectedIndex == 2) {
                    // Building 2 needs nothing for level 1, and for level 2 both other buildings
                    // at level 3.
                    if (buildingLevels[selectedIndex] == 0 ){
                        buildingLevels[selectedIndex] = 1;
                        gold -= BUILD_COSTS[selectedIndex][0];

                        showScrollText("升级成功！", 2000, 20, 0);
                        advanceTurn(0);
                        purchaseFlag = 1;
                    } else if (buildingLevels[selectedIndex] == 1 && buildingLevels[0] >= 3 && buildingLevels[1] >= 3) {
                        buildingLevels[selectedIndex] = 2;
                        gold -= BUILD_COSTS[selectedIndex][1];

                        showScrollText("升级成功！", 2000, 20, 0);
                        advanceTurn(0);

                        purchaseFlag = 1;
                    } else {
                        showScrollText("您的条件不足！", 2000, 20, 0);
                    }
                }
                else if ((selectedIndex == 3 || selectedIndex == 4)) {
                    // Territories 0 and 1 open freely; their level 2 needs the skill with the same
                    // index.
                    if (territoryLevels[selectedIndex - 3] == 0 ){
                        territoryLevels[selectedIndex - 3] = 1;
                        gold -= TERRITORY_COSTS[selectedIndex - 3][0];

                        showScrollText("升级成功！", 2000, 20, 0);
                        advanceTurn(0);
                        purchaseFlag = 1;
                    } else if (territoryLevels[selectedIndex - 3] == 1 && upgradeFlags[selectedIndex-3]>=1) {
                        territoryLevels[selectedIndex - 3] = 2;
                        gold -= TERRITORY_COSTS[selectedIndex - 3][1];

                        showScrollText("升级成功！", 2000, 20, 0);
                        advanceTurn(0);
                        purchaseFlag = 1;
                    } else {
                        showScrollText("您的条件不足！", 2000, 20, 0);
                    }
                } else if ( selectedIndex == 5) {
                    // Territory 2 opens after territories 0 and 1; its level 2 needs territory 1
                    // at level 2 and skill 2.
                    if (territoryLevels[selectedIndex-3] == 0  && territoryLevels[0]>=1 && territoryLevels[1]>=1 ){
                        territoryLevels[selectedIndex - 3] = 1;
                        gold -= TERRITORY_COSTS[selectedIndex - 3][0];

                        showScrollText("升级成功！", 2000, 20, 0);
                        advanceTurn(0);
                        purchaseFlag = 1;
                    } else if (territoryLevels[selectedIndex - 3] == 1 && territoryLevels[1]>=2 && upgradeFlags[selectedIndex-3]>=1) {
                        territoryLevels[selectedIndex - 3] = 2;
                        gold -= TERRITORY_COSTS[selectedIndex - 3][1];

                        showScrollText("升级成功！", 2000, 20, 0);
                        advanceTurn(0);
                        purchaseFlag = 1;
                    } else {
                        showScrollText("您的条件不足！", 2000, 20, 0);
                    }
                } else if ( selectedIndex == 6) {
                    // Territory 3 opens after territory 2; its level 2 needs skill 3.
                    if (territoryLevels[selectedIndex-3] == 0  && territoryLevels[2]>=1){
                        territoryLevels[selectedIndex - 3] = 1;
                        gold -= TERRITORY_COSTS[selectedIndex - 3][0];

                        showScrollText("升级成功！", 2000, 20, 0);
                        advanceTurn(0);
                        purchaseFlag = 1;
                    } else if (territoryLevels[selectedIndex - 3] == 1 && upgradeFlags[selectedIndex-3]>=1) {
                        territoryLevels[selectedIndex - 3] = 2;
                        gold -= TERRITORY_COSTS[selectedIndex - 3][1];

                        showScrollText("升级成功！", 2000, 20, 0);
                        advanceTurn(0);
                        purchaseFlag = 1;
                    } else{
                        showScrollText("您的条件不足！", 2000, 20, 0);
                    }
                } else {
                    // The last row, territory 4, opens after territory 3 and reaches level 2 with
                    // territory 3 at level 2 and skill 4.
                    if (territoryLevels[selectedIndex - 3] == 0  && territoryLevels[3]>=1){
                        territoryLevels[selectedIndex - 3] = 1;
                        gold -= TERRITORY_COSTS[selectedIndex - 3][0];

                        showScrollText("升级成功！", 2000, 20, 0);
                        advanceTurn(0);
                        purchaseFlag = 1;
                    } else if (territoryLevels[selectedIndex - 3] == 1 && territoryLevels[3]==2 && upgradeFlags[selectedIndex-3]>=1) {
                        territoryLevels[selectedIndex - 3] = 2;
                        gold -= TERRITORY_COSTS[selectedIndex - 3][1];

                        showScrollText("升级成功！", 2000, 20, 0);
                        advanceTurn(0);
                        purchaseFlag = 1;
                    }  else {
                        showScrollText("您的条件不足！", 2000, 20, 0);
                    }
                }
            } else {
                showScrollText("此项已升级完毕！", 2000, 20, 0);
            }

            key = 0;
            break;
        case 8:
            // Left removes one chosen soldier and refunds its price. The arrows do not clear key,
            // so a held key repeats every frame.
            if (key == 3 && moveCounter > 0) {
                moveCounter--;

                // The price per soldier is RECRUIT_COSTS[type][territory level - 1]: 10 for type 0
                // at level 1, so three steps right cost 30.
                gold += RECRUIT_COSTS[selectedIndex][territoryLevels[selectedIndex] - 1];
                break;
            }
            // Right adds a soldier only while gold covers one more and the chosen count stays
            // below the waiting count. Gold is taken at once, so the shown gold follows the
            // choice.
            if (key == 4 && gold >= RECRUIT_COSTS[selectedIndex][territoryLevels[selectedIndex] - 1] && waitingRecruits[selectedIndex] - moveCounter > 0){
                moveCounter++;

                gold -= RECRUIT_COSTS[selectedIndex][territoryLevels[selectedIndex] - 1];
                break;
            }
            if (key != 5 && key != 6) {
                // Cancelling refunds the soldiers paid for but not recruited.
                if (key == 7){
                    gold += moveCounter * RECRUIT_COSTS[selectedIndex][territoryLevels[selectedIndex] - 1];
                    subState = 7;
                    key = 0;
                }
                break;
            }
            // Confirming with none chosen returns to the recruit list; otherwise the chosen
            // soldiers move from waiting to the army and the day's mission command is used.
            if(moveCounter == 0){
                subState = 7;
            }
            else
            {
                subState = 0;

                peopleImage = null;

                System.gc();

                if (bgImage == null) {
                    bgImage = ResLoad("bg.png");
                }
                itemCount = UNDEAD_NAMES.length;

                armyCounts[selectedIndex] += moveCounter;
                waitingRecruits[selectedIndex] -= moveCounter;
                missionFlag = 1;
            }
            key = 0;
            break;
        case 15:
            // Army-count screen: only right soft leaves it.
            if (key == 7) {
                subState = 0;

                key = 0;
            }
            break;
        case 21:
        case 23:
            // The battle cursor wraps on the 5 × 5 board and repeats every frame while a key is
            // held.
            if (key == 1) {
                cursorY--;
                if (cursorY < 0) {
                    cursorY = 4;
                }
                break;
            }
            if (key == 2) {
                cursorY++;
                if (cursorY > 4) {
                    cursorY = 0;
                }
                break;
            }
            if (key == 3) {
                cursorX--;
                if (cursorX < 0) {
                    cursorX = 4;
                }
                break;
            }
            if (key == 4) {
                cursorX++;
                if (cursorX > 4) {
                    cursorX = 0;
                }
                break;
            }
            if (key == 5) {
                // Pressing 5 with the cursor on the acting unit does nothing.
                if(cursorX == unitX && cursorY == unitY){
                    return;
                }
                // moveCounter and animFrame restart so the move or attack animation begins at its
                // first frame.
                moveCounter = 0;
                animFrame = 0;

                if(subState == 21){
                    if(cursorX == unitX && cursorY == unitY){
                        if(unitX > 0 && boardGrid[unitX - 1][unitY] >= 5 || unitX < 4 && boardGrid[unitX + 1][unitY] >= 5 ||
                                unitY > 0 && boardGrid[unitX][unitY - 1] >= 5 || unitY < 4 && boardGrid[unitX][unitY + 1] >= 5 ||
                                boardGrid[enemyRow][enemyCol] == 6 || boardGrid[enemyRow][enemyCol] == 7){
                            subState = 26;
                        }else{
                            subState = 25;
                        }
                    } else {
                        // Moves need an empty target cell; type 0 moves one step and types 3 and 4
                        // up to two. Types 1 and 2 have no move branch, since the code that hands
                        // them a turn sends them to the attack cursor instead.
                        if(boardGrid[cursorX][cursorY] < 0){

                            if(boardGrid[unitX][unitY] == 0){
                                if(Math.abs(cursorX - unitX) + Math.abs(cursorY - unitY) <= 1){
                                    subState = 22;
                                }
                            } else if(boardGrid[unitX][unitY] == 3 || boardGrid[unitX][unitY] == 4){
                                if(Math.abs(cursorX - unitX) + Math.abs(cursorY - unitY) <= 2){
                                    if(Math.abs(cursorX - unitX) + Math.abs(cursorY - unitY) == 1){
                                        subState = 22;
                                    }else if(Math.abs(cursorX - unitX) + Math.abs(cursorY - unitY) == 2){
                                        // A straight two-step move needs the cell between free.
                                        // Example: from (1, 2) to (3, 2) needs (2, 2) empty.
                                        if((cursorX == unitX && (cursorY > unitY && boardGrid[unitX][unitY + 1] < 0 || cursorY < unitY && boardGrid[unitX][unitY - 1] < 0) ||
                                                cursorY == unitY && (cursorX > unitX && boardGrid[unitX + 1][unitY] < 0 || cursorX < unitX && boardGrid[unitX - 1][unitY] < 0))) {
                                            subState = 22;
                                        } else {
                                            // A diagonal move needs either corner cell free: from
                                            // (1, 2) to (2, 3) that is (2, 2) or (1, 3), and
                                            // drawGame animates through (2, 2) when it is free.
                                            if((boardGrid[cursorX][unitY] < 0 || boardGrid[unitX][cursorY] < 0) && (
                                                    cursorX == unitX - 1 && cursorY == unitY - 1 || cursorX == unitX - 1 && cursorY == unitY + 1 ||
                                                    cursorX == unitX + 1 && cursorY == unitY - 1 || cursorX == unitX + 1 && cursorY == unitY + 1)){
                                                subState = 22;
                                            }
                                        }
                                    }
                                }
                            }

                        }
                    }
                }
                else if(subState == 23){
                    // Attack cursor: types 1 and 2 may target any cell, other types only the four
                    // cells beside them; pressing 5 anywhere else does nothing.
                    if(boardGrid[unitX][unitY] == 1 || boardGrid[unitX][unitY] == 2){
                        // Ranged units can attack any enemy
                        if(boardGrid[cursorX][cursorY] < 5){
                            // A target without an enemy (code below 5) shows a 20-frame message
                            // and returns to the attack cursor through returnState.
                            playState = 24;
                            showMessage("没有敌人！", 2000, 20, subState);
                        } else {
                            subState = 24;
                        }
                    } else {
                        // Melee units only attack adjacent enemies
                        if(cursorX == unitX + 1 && cursorY == unitY || cursorX == unitX - 1 && cursorY == unitY || cursorY == unitY + 1 && cursorX == unitX || cursorY == unitY - 1 && cursorX == unitX){
                            if(boardGrid[cursorX][cursorY] < 5){
                                playState = 24;
                                showMessage("没有敌人！", 2000, 20, subState);
                            } else {
                                subState = 24;
                            }
                        }
                    }
                }
            }
            break;
        default:
            break;
        }
    }

    /**
     * Draws the in-game screen for subState after clearing to black. Most screens reuse
     * menuBgImage and the 14-pixel cursor strip, and the battle screens draw the 5 × 5 board at 25
     * pixels per cell.
     */
    private void drawGame(Graphics g)   {
        clearBackground(g);

        switch (subState) {

        case 0:
            // Main map: background, the title box in border3, the date, gold, income, the building
            // icons and the menu cursor.
            g.drawImage(bgImage,transY, transX , ANCHOR_TOP_LEFT);

            g.drawImage(border3Image, transY + SCREEN_WIDTH - border3Image.getWidth(), transX , ANCHOR_TOP_LEFT);

            g.setColor(TEXT_COLOR);

            // titleText is refreshed each frame by updateBattle case 0 from menuRow.
            g.drawString(titleText, transY + SCREEN_WIDTH - 36, transX + 16, ANCHOR_BOTTOM_CENTER);
            g.setClip(transY + 40, transX + 1, 8, 9);
            g.drawImage(timeImage, transY + 40 - 8,transX + 1, ANCHOR_TOP_LEFT);
            g.setClip(transY + 16, transX + 1, 8, 9);
            g.drawImage(timeImage, transY + 16,transX + 1, ANCHOR_TOP_LEFT);
            g.setClip(transY + 84, SCREEN_HEIGHT + transX - 8 , 6, 7);
            g.drawImage(numImage, transY + 84 - 60, SCREEN_HEIGHT + transX - 8 , ANCHOR_TOP_LEFT);

            // Day and month sit at the top left, gold and income along the row 8 pixels above the
            // bottom edge.
            drawNumber(g, day, transY + 26, transX + 1);
            drawNumber(g, month, transY + 2, transX + 1);

            drawNumber(g, gold, transY + 38,SCREEN_HEIGHT + transX - 8);
            drawNumber(g, income, transY + 90,SCREEN_HEIGHT + transX - 8);

            // Each icon appears at a fixed spot once its building or territory reaches level 1.
            if(buildingLevels[2] >= 1){
                g.drawImage(buildImages[0], transY + 24, transX + 94,ANCHOR_TOP_LEFT);
            }

            if(territoryLevels[0] >= 1){
                g.drawImage(buildImages[1], transY + 2, transX + 66, ANCHOR_TOP_LEFT);
            }

            if(territoryLevels[1] >= 1){
                g.drawImage(buildImages[2], transY + 80, transX + 89, ANCHOR_TOP_LEFT);
            }

            if(territoryLevels[2] >= 1){
                g.drawImage(buildImages[3], transY + 79, transX + 65, ANCHOR_TOP_LEFT);
            }

            if(territoryLevels[3] >= 1){
                g.drawImage(buildImages[4], transY + 50, transX + 74,ANCHOR_TOP_LEFT);
            }

            if(territoryLevels[4] >= 1){
                g.drawImage(buildImages[5], transY +105, transX + 24, ANCHOR_TOP_LEFT);
            }

            // The soft-key icons sit 26 pixels above the bottom, clear of the gold and income row.
            g.setClip(transY, SCREEN_HEIGHT - 26, 14, 14);
            g.drawImage(cursorImage, transY, SCREEN_HEIGHT - 26, ANCHOR_TOP_LEFT);

            g.setClip(transY + SCREEN_WIDTH - 14, SCREEN_HEIGHT - 26, 14, 14);
            g.drawImage(cursorImage, transY + SCREEN_WIDTH - 14 - 14, SCREEN_HEIGHT - 26, ANCHOR_TOP_LEFT);

            // Each menuRow has a fixed cursor position on the map: (20, 30), (60, 40) and (85,
            // 45).
            if (menuRow == 0) {
                drawX = transY + 20;
                drawY = transX + 30;
            } else if (menuRow == 1) {
                drawX = transY + 60;
                drawY = transX + 40;
            } else if (menuRow == 2) {
                drawX = transY + 85;
                drawY = transX + 45;
            }

            g.setClip(drawX, drawY, 14, 14);
            // The arrow icon is columns 28 to 41 of the strip, hence the 28-pixel shift.
            g.drawImage(cursorImage, drawX - 28, drawY, ANCHOR_TOP_LEFT);
            break;
        case 1:
            g.drawImage(menuBgImage, transY,transX, ANCHOR_TOP_LEFT);
            // Mission menu
            g.setColor(TEXT_COLOR);

            // Mission rows are fontHeight + 10 apart from y 32, and the arrow below uses the same
            // spacing.
            drawY = transX + 32;

            for (loopI = 0; loopI < MISSION_MENU.length; loopI++, drawY += fontHeight + 10) {
                g.drawString(MISSION_MENU[loopI], transY + SCREEN_WIDTH >> 1, drawY, ANCHOR_TOP_CENTER);
            }

            drawY = transX + 32;

            // Draw selection cursor
            g.setClip(transY + 20, drawY + selectedIndex * (fontHeight + 10), 14, 14);
            g.drawImage(cursorImage, transY + 20 - 28, drawY + selectedIndex * (fontHeight + 10), ANCHOR_TOP_LEFT);
            g.setClip(transY, SCREEN_HEIGHT - 14, 14, 14);
            g.drawImage(cursorImage, transY, SCREEN_HEIGHT - 14, ANCHOR_TOP_LEFT);
            g.setClip(SCREEN_WIDTH - 14, SCREEN_HEIGHT - 14, 14, 14);
            g.drawImage(cursorImage, 100, SCREEN_HEIGHT - 14, ANCHOR_TOP_LEFT);
            break;
        case 2:
            g.drawImage(menuBgImage, transY,transX, ANCHOR_TOP_LEFT);
            // Buildings and territories with their levels
            g.setColor(TEXT_COLOR);

            // The 8 rows start at y 13 with a pitch of fontHeight + 1; the arrow uses y 11, so it
            // sits 2 pixels higher than its row.
            drawY = transX + 18 - 5;

            for (loopI = 0; loopI < BUILDING_NAMES.length; loopI++) {
                // Rows 0 and 1 show the name at their level, with level 3 shown as index 2, and
                // row 2 clamps its level to index 1; a row at its top level adds UI_LABELS[14].
                // Example: buildingLevels[0] of 1 shows BUILDING_NAMES[0][1].
                if(loopI != BUILDING_NAMES.length - 1){
                    if ((loopI == 0 && buildingLevels[0] == 3) || (loopI == 1 && buildingLevels[1] == 3) || (loopI == 2 && buildingLevels[2] == 2)) {
                        dialogText = BUILDING_NAMES[loopI][(buildingLevels[loopI]==3) ? 2 : buildingLevels[loopI]] + UI_LABELS[14];
                    } else {
                        dialogText = BUILDING_NAMES[loopI][(buildingLevels[loopI]==3) ? 2 : buildingLevels[loopI]];
                    }
                } else {
                    if ((loopI == 0 && buildingLevels[0] == 3) || (loopI == 1 && buildingLevels[1] == 3) || (loopI == 2 && buildingLevels[2] == 2)) {
                        dialogText = BUILDING_NAMES[loopI][buildingLevels[loopI] < 2 ? buildingLevels[loopI] : 1] + UI_LABELS[14];
                    } else {
                        dialogText = BUILDING_NAMES[loopI][buildingLevels[loopI]<2?buildingLevels[loopI]:1];
                    }
                }

                g.drawString(dialogText, transY + 30, drawY, ANCHOR_TOP_LEFT);

                drawY += fontHeight + 1;
            }

            for (loopI = 0; loopI < TERRITORY_NAMES.length; loopI++) {
                // Territory rows follow the same rule with two names each, adding UI_LABELS[14] at
                // level 2.
                if(territoryLevels[loopI] == 2){
                    g.drawString(TERRITORY_NAMES[loopI][territoryLevels[loopI]<2?territoryLevels[loopI]:1] + UI_LABELS[14], transY + 30, drawY, ANCHOR_TOP_LEFT);
                } else {
                    g.drawString(TERRITORY_NAMES[loopI][territoryLevels[loopI]<2?territoryLevels[loopI]:1], transY + 30, drawY, ANCHOR_TOP_LEFT);
                }
                drawY += fontHeight + 1;
            }

            drawY = transX + 16 - 5;
            //draw selection cursor
            g.setClip(transY + 10, drawY + selectedIndex * (fontHeight + 1), 14, 14);
            g.drawImage(cursorImage, transY + 10 - 28, drawY + selectedIndex * (fontHeight + 1), ANCHOR_TOP_LEFT);
            g.setClip(transY, SCREEN_HEIGHT - 14, 14, 14);
            g.drawImage(cursorImage, transY, SCREEN_HEIGHT - 14, ANCHOR_TOP_LEFT);
            g.setClip(SCREEN_WIDTH - 14, SCREEN_HEIGHT - 14, 14, 14);
            g.drawImage(cursorImage, 100, SCREEN_HEIGHT - 14, ANCHOR_TOP_LEFT);
            break;
        case 3:
        case 7:
            g.drawImage(menuBgImage, transY,transX, ANCHOR_TOP_LEFT);
            // Skill menu or recruit menu
            if(subState == 7){
                g.setColor(TITLE_COLOR);

                g.drawString(MISSION_MENU[2], transY + SCREEN_WIDTH >> 1, transX + 20, ANCHOR_BOTTOM_CENTER);
            }

            g.setColor(TEXT_COLOR);

            // Both lists have 5 rows, so they start 128 / 4 = 32 pixels down.
            drawY = transX + (SCREEN_HEIGHT / (subState == 3 ? (SKILL_NAMES.length - 1) : (UNDEAD_NAMES.length - 1)));

            for (loopI = 0; loopI < (subState == 3 ? SKILL_NAMES.length : UNDEAD_NAMES.length); loopI++) {
                // Bought skills get UI_LABELS[14] appended.
                if(subState == 3 && upgradeFlags[loopI] == 1){
                    g.drawString(SKILL_NAMES[loopI] + UI_LABELS[14], transY + 30, drawY, ANCHOR_TOP_LEFT);
                }
                else {
                    g.drawString(subState == 3 ? SKILL_NAMES[loopI] : UNDEAD_NAMES[loopI], transY + 30, drawY, ANCHOR_TOP_LEFT);
                }
                drawY += fontHeight + 5;
            }

            drawY = transX + (SCREEN_HEIGHT / (subState == 3 ? (SKILL_NAMES.length - 1) : (UNDEAD_NAMES.length - 1)));

            g.setClip(transY + 10, drawY + selectedIndex * (fontHeight + 5), 14, 14);
            g.drawImage(cursorImage, transY + 10 - 28, drawY + selectedIndex * (fontHeight + 5), ANCHOR_TOP_LEFT);
            g.setClip(transY, SCREEN_HEIGHT - 14, 14, 14);
            g.drawImage(cursorImage, transY, SCREEN_HEIGHT - 14, ANCHOR_TOP_LEFT);
            g.setClip(SCREEN_WIDTH - 14, SCREEN_HEIGHT - 14, 14, 14);
            g.drawImage(cursorImage, 100, SCREEN_HEIGHT - 14, ANCHOR_TOP_LEFT);
            break;
        case 4:
        case 9:
            // Each map cell is 21 pixels. An explored or base cell reveals the matching 21 × 21
            // part of mapImage, and unexplored cells stay black.
            for (loopI = 0; loopI < 6; loopI++) {
                for (loopJ = 0; loopJ< 6; loopJ++) {
                    if(grid[loopI][loopJ] == 1 || grid[loopI][loopJ] == 2 || grid[loopI][loopJ] == 20){
                        g.setClip(transY + loopI * 21, transX + loopJ * 21, 21, 21);
                        g.drawImage(mapImage, transY, transX, ANCHOR_TOP_LEFT);
                        //draw enemy base
                        if(grid[loopI][loopJ] == 2 || grid[loopI][loopJ] == 20){
                            // Found and attacked bases get a 5 × 5 red square 8 pixels into the
                            // cell, drawn under a full-screen clip.
                            g.setClip(transY, transX, SCREEN_WIDTH, SCREEN_HEIGHT);

                            g.setColor(0xFF0000);
                            g.fillRect(loopI * 21 + 8, loopJ * 21 + 8, 5, 5);
                        }
                    }
                }
            }

            g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);

            // mapBorderImage frames the cell under the cursor.
            g.drawImage(mapBorderImage, transY + unitX * 21, transX + unitY * 21, ANCHOR_TOP_LEFT);
            break;
        case 5:
            g.drawImage(menuBgImage, transY,transX, ANCHOR_TOP_LEFT);
            // Title
            g.setColor(TITLE_COLOR);

            // Skill detail: the title names the skill, then come its price from UPGRADE_COSTS and
            // its prerequisite, matching the rules in handleBattleInput case 5.
            g.drawString(SKILL_NAMES[selectedIndex] + UI_LABELS[7],transY + SCREEN_WIDTH >> 1, transX + 15, ANCHOR_TOP_CENTER);

            g.setColor(TEXT_COLOR);

            drawX = transY + 10;
            drawY = transX + 40;

            //upgrade cost
            g.drawString(UI_LABELS[8] + UPGRADE_COSTS[selectedIndex], drawX, drawY, ANCHOR_TOP_LEFT);

            drawY = transX + 60;
            //condition
            if (selectedIndex == 0 || selectedIndex == 1) {
                g.drawString(UI_LABELS[9] + UI_LABELS[10], drawX, drawY, ANCHOR_TOP_LEFT);
            } else if (selectedIndex == 2) {
                g.drawString(UI_LABELS[9] + SKILL_NAMES[0], drawX, drawY, ANCHOR_TOP_LEFT);
            } else if (selectedIndex == 3|| selectedIndex == 4) {
                g.drawString(UI_LABELS[9] + SKILL_NAMES[selectedIndex - 1], drawX, drawY, ANCHOR_TOP_LEFT);
            }

            g.setClip(transY, SCREEN_HEIGHT - 14, 14, 14);
            g.drawImage(cursorImage, transY, SCREEN_HEIGHT - 14, ANCHOR_TOP_LEFT);
            g.setClip(SCREEN_WIDTH - 14, SCREEN_HEIGHT - 14, 14, 14);
            g.drawImage(cursorImage, 100, SCREEN_HEIGHT - 14, ANCHOR_TOP_LEFT);
            break;
        case 6:
            g.drawImage(menuBgImage, transY,transX, ANCHOR_TOP_LEFT);
            //Title
            g.setColor(TITLE_COLOR);

            // Building detail: dialogText, the name of the level to be reached, selects the price
            // and prerequisites shown. Example: BUILDING_NAMES[0][1] shows BUILD_COSTS[0][1] =
            // 2000 and requires BUILDING_NAMES[2][0], which is building 2 at level 1.
            g.drawString(dialogText + UI_LABELS[7],transY + SCREEN_WIDTH >> 1, transX + 15, ANCHOR_TOP_CENTER);

            g.setColor(TEXT_COLOR);

            drawX = transY + 10;
            drawY = transX + 40;
            //upgrade costs
            if(dialogText.equals(BUILDING_NAMES[0][1]))
            {
                g.drawString(UI_LABELS[8] + BUILD_COSTS[0][1], drawX, drawY, ANCHOR_TOP_LEFT);

                drawY = transX + 60;

                g.drawString(UI_LABELS[9] + BUILDING_NAMES[2][0], drawX, drawY, ANCHOR_TOP_LEFT);
            } else if (dialogText.equals(BUILDING_NAMES[0][2])){
                g.drawString(UI_LABELS[8] + BUILD_COSTS[0][2], drawX, drawY, ANCHOR_TOP_LEFT);

                drawY = transX + 60;

                g.drawString(UI_LABELS[9] + BUILDING_NAMES[1][1], drawX, drawY, ANCHOR_TOP_LEFT);
            } else if (dialogText.equals(BUILDING_NAMES[1][1])){
                g.drawString(UI_LABELS[8] + BUILD_COSTS[1][1], drawX, drawY, ANCHOR_TOP_LEFT);

                drawY = transX + 60;

                g.drawString(UI_LABELS[9] + BUILDING_NAMES[0][1], drawX, drawY, ANCHOR_TOP_LEFT);
            } else if (dialogText.equals(BUILDING_NAMES[1][2])){
                g.drawString(UI_LABELS[8] + BUILD_COSTS[1][2], drawX, drawY, ANCHOR_TOP_LEFT);

                drawY = transX + 60;

                g.drawString(UI_LABELS[9] + BUILDING_NAMES[1][1], drawX, drawY, ANCHOR_TOP_LEFT);
            } else if (dialogText.equals(BUILDING_NAMES[2][0])){
                g.drawString(UI_LABELS[8] + BUILD_COSTS[2][0], drawX, drawY, ANCHOR_TOP_LEFT);

                drawY = transX + 60;

                g.drawString(UI_LABELS[9] + UI_LABELS[10], drawX, drawY, ANCHOR_TOP_LEFT);
            } else if (dialogText.equals(BUILDING_NAMES[2][1])){
                g.drawString(UI_LABELS[8] + BUILD_COSTS[2][1], drawX, drawY, ANCHOR_TOP_LEFT);

                drawY = transX + 60;

                g.drawString(UI_LABELS[9] + BUILDING_NAMES[0][(buildingLevels[0] - 1) == 1?1:buildingLevels[0] - 1], drawX, drawY, ANCHOR_TOP_LEFT);
                // The second prerequisite line starts at the width of UI_LABELS[9] in the default
                // font, lining it up under the first name.
                drawX = Font.getDefaultFont().stringWidth(UI_LABELS[9]) - 2;
                drawY += fontHeight + 3;

                g.drawString(BUILDING_NAMES[1][(buildingLevels[1] - 1) == 1?1:buildingLevels[1] - 1], drawX, drawY, ANCHOR_TOP_LEFT);
            } else if (dialogText.equals(TERRITORY_NAMES[0][0]) || dialogText.equals(TERRITORY_NAMES[1][0])){
                g.drawString(UI_LABELS[8] + TERRITORY_COSTS[dialogText.equals(TERRITORY_NAMES[0][0])?0:1][0], drawX, drawY, ANCHOR_TOP_LEFT);

                drawY = transX + 60;

                g.drawString(UI_LABELS[9] + UI_LABELS[10], drawX, drawY, ANCHOR_TOP_LEFT);
            } else if (dialogText.equals(TERRITORY_NAMES[0][1])){
                g.drawString(UI_LABELS[8] + TERRITORY_COSTS[0][1], drawX, drawY, ANCHOR_TOP_LEFT);

                drawY = transX + 60;

                g.drawString(UI_LABELS[9] + SKILL_NAMES[0], drawX, drawY, ANCHOR_TOP_LEFT);
            }
            else if (dialogText.equals(TERRITORY_NAMES[1][1])){
                g.drawString(UI_LABELS[8] + TERRITORY_COSTS[1][1], drawX, drawY, ANCHOR_TOP_LEFT);

                drawY = transX + 60;

                g.drawString(UI_LABELS[9] + SKILL_NAMES[1], drawX, drawY, ANCHOR_TOP_LEFT);
            } else if (dialogText.equals(TERRITORY_NAMES[2][0])){
                g.drawString(UI_LABELS[8] + TERRITORY_COSTS[2][0], drawX, drawY, ANCHOR_TOP_LEFT);

                drawY = transX + 60;

                g.drawString(UI_LABELS[9] + TERRITORY_NAMES[0][0], drawX, drawY, ANCHOR_TOP_LEFT);
                drawX = Font.getDefaultFont().stringWidth(UI_LABELS[9]);
                drawY += fontHeight + 3;

                g.drawString(TERRITORY_NAMES[1][0], drawX, drawY, ANCHOR_TOP_LEFT);
            } else if (dialogText.equals(TERRITORY_NAMES[2][1])){
                g.drawString(UI_LABELS[8] + TERRITORY_COSTS[2][1], drawX, drawY, ANCHOR_TOP_LEFT);

                drawY = transX + 60;

                g.drawString(UI_LABELS[9] + TERRITORY_NAMES[1][1], drawX, drawY, ANCHOR_TOP_LEFT);
                drawX = Font.getDefaultFont().stringWidth(UI_LABELS[9]);
                drawY += fontHeight + 3;

                g.drawString(SKILL_NAMES[2], drawX, drawY, ANCHOR_TOP_LEFT);
            } else if (dialogText.equals(TERRITORY_NAMES[3][0])){
                g.drawString(UI_LABELS[8] + TERRITORY_COSTS[3][0], drawX, drawY, ANCHOR_TOP_LEFT);

                drawY = transX + 60;

                g.drawString(UI_LABELS[9] + TERRITORY_NAMES[2][0], drawX, drawY, ANCHOR_TOP_LEFT);
            } else if (dialogText.equals(TERRITORY_NAMES[3][1])){
                g.drawString(UI_LABELS[8] + TERRITORY_COSTS[3][1], drawX, drawY, ANCHOR_TOP_LEFT);

                drawY = transX + 60;

                g.drawString(UI_LABELS[9] + SKILL_NAMES[3], drawX, drawY, ANCHOR_TOP_LEFT);
            } else if (dialogText.equals(TERRITORY_NAMES[4][0])){
                g.drawString(UI_LABELS[8] + TERRITORY_COSTS[4][0], drawX, drawY, ANCHOR_TOP_LEFT);

                drawY = transX + 60;

                g.drawString(UI_LABELS[9] + TERRITORY_NAMES[3][0], drawX, drawY, ANCHOR_TOP_LEFT);
            } else if (dialogText.equals(TERRITORY_NAMES[4][1])){
                g.drawString(UI_LABELS[8] + TERRITORY_COSTS[4][1], drawX, drawY, ANCHOR_TOP_LEFT);

                drawY = transX + 60;

                g.drawString(UI_LABELS[9] + TERRITORY_NAMES[3][1], drawX, drawY, ANCHOR_TOP_LEFT);
                drawX = Font.getDefaultFont().stringWidth(UI_LABELS[9]);
                drawY += fontHeight + 3;

                g.drawString(SKILL_NAMES[4], drawX, drawY, ANCHOR_TOP_LEFT);
            }

            g.setClip(transY, SCREEN_HEIGHT - 14, 14, 14);
            g.drawImage(cursorImage, transY, SCREEN_HEIGHT - 14, ANCHOR_TOP_LEFT);
            g.setClip(SCREEN_WIDTH - 14, SCREEN_HEIGHT - 14, 14, 14);
            g.drawImage(cursorImage, 100, SCREEN_HEIGHT - 14, ANCHOR_TOP_LEFT);
            break;
        case 8:

            // Recruit screen: the type's name, a preview of its counts, two help lines and the
            // type's sprite.
            g.drawImage(menuBgImage, transY,transX, ANCHOR_TOP_LEFT);

            drawX = transY + 10;
            drawY = transX + 20;

            g.setColor(TITLE_COLOR);

            g.drawString(UNDEAD_NAMES[selectedIndex], transY + 50, drawY, ANCHOR_TOP_LEFT);

            g.setColor(TEXT_COLOR);

            // Both counts include moveCounter, so they show the result before it is committed.
            // Example: 20 waiting, 5 in the army and 3 chosen show 17 and 8.
            g.drawString(UI_LABELS[12] + (waitingRecruits[selectedIndex] - moveCounter), drawX + 20, drawY + 20, ANCHOR_TOP_LEFT);
            g.drawString(UI_LABELS[13] + (armyCounts[selectedIndex] + moveCounter), drawX + 20, drawY + 40, ANCHOR_TOP_LEFT);
            g.drawString(UI_LABELS[15], transY + SCREEN_WIDTH >> 1, drawY + 70, ANCHOR_BOTTOM_CENTER);
            g.drawString(UI_LABELS[16], transY + SCREEN_WIDTH >> 1, drawY + 85, ANCHOR_BOTTOM_CENTER);

            g.setClip(drawX, drawY, 25, 25);
            // The sprite is the first 25 pixels of the type's 75-pixel column.
            g.drawImage(peopleImage, drawX - 75 * selectedIndex, drawY, ANCHOR_TOP_LEFT);

            g.setClip(transY, SCREEN_HEIGHT - 14, 14, 14);
            g.drawImage(cursorImage, transY, SCREEN_HEIGHT - 14, ANCHOR_TOP_LEFT);
            g.setClip(SCREEN_WIDTH - 14, SCREEN_HEIGHT - 14, 14, 14);
            g.drawImage(cursorImage, 100, SCREEN_HEIGHT - 14, ANCHOR_TOP_LEFT);
            break;
        case 15:
            g.drawImage(menuBgImage, transY,transX, ANCHOR_TOP_LEFT);

            g.setColor(TEXT_COLOR);

            // One row per type, 20 pixels apart: a 17-pixel head taken from column 17 × type of
            // headImage, then the army count.
            for (loopI = 0; loopI < 5; loopI++) {
                g.setClip(transY + 30, transX + 16 + 20 * loopI, 17, 17);
                g.drawImage(headImage, transY + 30 - 17 * loopI, transX + 16 + 20 * loopI, ANCHOR_TOP_LEFT);

                drawNumber(g, armyCounts[loopI], transY +60, transX + 20 + 20 * loopI);
            }

            g.setClip(SCREEN_WIDTH - 14, SCREEN_HEIGHT - 14, 14, 14);
            g.drawImage(cursorImage, 100, SCREEN_HEIGHT - 14, ANCHOR_TOP_LEFT);
            break;
        case 20:
        case 21:
        case 22:
        case 23:
        case 24:
        case 25:
        case 26:
        case 30:
        case 40:
        case 41:
            // Battle screens draw the board image first, then the units by subState. Board codes
            // are -1 for empty, 0 to 4 for player types and 5 to 9 for enemy types plus 5; each
            // code appears in at most one cell.
            g.drawImage(warMapImage, transY, transX, ANCHOR_TOP_LEFT);

            // In these subStates no unit moves, so every unit is drawn at its cell.
            if(subState == 20 || subState == 21 || subState == 23 || subState == 30 || subState == 40 || subState == 41){
                for (loopI = 0; loopI< 5; loopI++) {
                    for (loopJ = 0; loopJ < 5; loopJ++) {
                        if(boardGrid[loopI][loopJ] >= 0){

                            drawX = transY + loopI * 25;
                            drawY = transX + loopJ * 25;

                            g.setClip(drawX, drawY, 25, 25);

                            // Each code has its own 75-pixel sprite column, and the number under a
                            // unit is its side's soldier count for that type.
                            g.drawImage(peopleImage, drawX - 75 * boardGrid[loopI][loopJ], drawY, ANCHOR_TOP_LEFT);
                            //Draw your soldiers
                            if(boardGrid[loopI][loopJ] <= 4 && armyCounts[boardGrid[loopI][loopJ]] > 0){
                                drawNumber(g, armyCounts[boardGrid[loopI][loopJ]], drawX + 13, drawY + 18);
                            }
                            //Draw enemy soldiers
                            if(boardGrid[loopI][loopJ] > 4 && enemyCounts[boardGrid[loopI][loopJ] - 5] > 0){
                                drawNumber(g, enemyCounts[boardGrid[loopI][loopJ] - 5], drawX + 13, drawY + 18);
                            }
                        }
                    }
                }

                if(subState == 30){
                    // Explosion on the attacked unit
                    if(returnState == 24){
                        // returnState says which side attacked: 24 puts the explosion on the
                        // cursor cell the player hit, 26 on the enemy's target cell. The strip
                        // offset stays 0 until moveCounter reaches 3.
                        g.setClip(cursorX * 25 + 2, cursorY * 25 + 8, 15, 15);
                        g.drawImage(boomImage, (cursorX * 25) + 2 - (moveCounter >= 3?(moveCounter * 15):0), (cursorY * 25) + 8, ANCHOR_TOP_LEFT);
                    } else if(returnState == 26){
                        g.setClip(targetRow * 25 + 2, targetCol * 25 + 8, 15, 15);
                        g.drawImage(boomImage, (targetRow * 25) + 2 - (moveCounter >= 3?(moveCounter * 15):0), (targetCol * 25) + 8, ANCHOR_TOP_LEFT);
                    }
                } else if(subState == 40 || subState == 41){
                    // A 63 × 15 banner at (32, 56); subState 40 shows the segment at offset 63.
                    g.setClip(transY + 32, transX + 56, 63, 15);
                    if(subState == 41){
                        // Victory shows the segment at 126 only when three cells are marked 20,
                        // the same count that ends the game in updateBattle case 41.
                        int conquered = 0;
                        for (loopI = 0; loopI < 6; loopI++) {
                            for (loopJ = 0; loopJ< 6; loopJ++) {
                                if (grid[loopI][loopJ] == 20) {
                                    conquered++;
                                }
                            }
                        }
                        g.drawImage(overImage, transY + 32 - (conquered == 3 ? 126 : 0), transX + 56, ANCHOR_TOP_LEFT);
                    } else {
                        g.drawImage(overImage, transY + 32 - 63, transX + 56, ANCHOR_TOP_LEFT);
                    }
                }
            } else if(subState == 22){
                // While the player's unit walks, the other units are drawn in place and the mover
                // is drawn between cells.
                for (loopI = 0; loopI< 5; loopI++) {
                    for (loopJ = 0; loopJ < 5; loopJ++) {
                        if(boardGrid[loopI][loopJ] >= 0){
                            // Units other than the moving one
                            if(boardGrid[loopI][loopJ] != boardGrid[unitX][unitY]){
                                drawX = transY + loopI * 25;
                                drawY = transX + loopJ * 25;

                                g.setClip(drawX, drawY, 25, 25);

                                g.drawImage(peopleImage, drawX - 75 * boardGrid[loopI][loopJ], drawY, ANCHOR_TOP_LEFT);
                                //draw your own soldiers
                                if(boardGrid[loopI][loopJ] <= 4 && armyCounts[boardGrid[loopI][loopJ]] > 0){
                                    drawNumber(g, armyCounts[boardGrid[loopI][loopJ]], drawX + 13, drawY + 18);
                                }
                                //draw enemy soldiers
                                if(boardGrid[loopI][loopJ] > 4 && enemyCounts[boardGrid[loopI][loopJ] - 5] > 0){
                                    drawNumber(g, enemyCounts[boardGrid[loopI][loopJ] - 5], drawX + 13, drawY + 18);
                                }
                            }
                            else {
                                // One-step moves run moveCounter 0 to 2, for offsets 0, 13 and 25
                                // pixels toward the target. Odd counts use the walking sprite 25
                                // pixels further into the column.
                                if(Math.abs(cursorX - unitX) + Math.abs(cursorY - unitY) == 1){
                                    if(cursorX > unitX){
                                        if(moveCounter == 0 || moveCounter == 1){
                                            drawX = (transY + loopI * 25) + (moveCounter * 13);
                                        } else if(moveCounter == 2){
                                            drawX = transY + loopI * 25 + 25;
                                        }

                                        drawY = transX + loopJ * 25;
                                    } else if(cursorX < unitX){
                                        if(moveCounter == 0 || moveCounter == 1){
                                            drawX = (transY + loopI * 25) - (moveCounter * 13);
                                        } else if(moveCounter == 2){
                                            drawX = transY + loopI * 25 - 25;
                                        }

                                        drawY = transX + loopJ * 25;
                                    } else if(cursorY > unitY){
                                        drawX = transY + loopI * 25;

                                        if(moveCounter == 0 || moveCounter == 1){
                                            drawY = transX + loopJ * 25 + (moveCounter * 13);
                                        }
                                        else if(moveCounter == 2){
                                            drawY = transX + loopJ * 25 + 25;
                                        }
                                    } else if(cursorY < unitY){
                                        drawX = transY + loopI * 25;

                                        if(moveCounter == 0 || moveCounter == 1){
                                            drawY = transX + loopJ * 25 - (moveCounter * 13);
                                        }
                                        else if(moveCounter == 2){
                                            drawY = transX + loopJ * 25 - 25;
                                        }
                                    }

                                    g.setClip(drawX, drawY, 25, 25);

                                    g.drawImage(peopleImage, drawX - 75 * boardGrid[loopI][loopJ] - ((moveCounter == 2 || moveCounter == 0) ? 0 : 25), drawY, ANCHOR_TOP_LEFT);
                                } else if(Math.abs(cursorX - unitX) + Math.abs(cursorY - unitY) == 2){
                                    // Two-step moves run moveCounter 0 to 4, landing on 25 and 50
                                    // pixels. A diagonal move goes along x first when the cell
                                    // beside the unit in x is empty, otherwise along y first.
                                    if(cursorX == unitX + 2){
                                        if(moveCounter == 0 || moveCounter == 1 || moveCounter == 3){
                                            drawX = (transY + loopI * 25) + (moveCounter * 13);
                                        } else if(moveCounter == 2 || moveCounter == 4){
                                            drawX = transY + loopI * 25 + (25 * (moveCounter == 4?2:1));
                                        }

                                        drawY = transX + loopJ * 25;
                                    } else if(cursorX == unitX - 2){
                                        if(moveCounter == 0 || moveCounter == 1 || moveCounter == 3){
                                            drawX = (transY + loopI * 25) - (moveCounter * 13);
                                        } else if(moveCounter == 2 || moveCounter == 4){
                                            drawX = transY + loopI * 25 - (25 * (moveCounter == 4?2:1));
                                        }

                                        drawY = transX + loopJ * 25;
                                    } else if(cursorY == unitY + 2){
                                        drawX = transY + loopI * 25;

                                        if(moveCounter == 0 || moveCounter == 1 || moveCounter == 3){
                                            drawY = transX + loopJ * 25 + (moveCounter * 13);
                                        }
                                        else if(moveCounter == 2){
                                            drawY = transX + loopJ * 25 + (25 * (moveCounter == 4?2:1));
                                        }
                                    } else if(cursorY == unitY - 2){
                                        drawX = transY + loopI * 25;

                                        if(moveCounter == 0 || moveCounter == 1 || moveCounter == 3){
                                            drawY = transX + loopJ * 25 - (moveCounter * 13);
                                        }
                                        else if(moveCounter == 2 || moveCounter == 4){
                                            drawY = transX + loopJ * 25 - (25 * (moveCounter == 4?2:1));
                                        }
                                    } else if(cursorX == unitX - 1 && cursorY == unitY - 1){
                                        if(boardGrid[unitX - 1][unitY] < 0){
                                            if(moveCounter == 0 || moveCounter == 1){
                                                drawX = (transY + loopI * 25) - (moveCounter * 13);
                                                drawY = transX + loopJ * 25;
                                            } else if(moveCounter == 2){
                                                drawX = (transY + loopI * 25) - 25;
                                                drawY = transX + loopJ * 25;
                                            } else if(moveCounter == 3){
                                                drawX = (transY + loopI * 25) - 25;
                                                drawY = transX + loopJ * 25 - 13;
                                            } else if(moveCounter == 4){
                                                drawX = (transY + loopI * 25) - 25;
                                                drawY = transX + loopJ * 25 - 25;
                                            }
                                        } else if(boardGrid[unitX][unitY - 1] < 0){
                                            if(moveCounter == 0 || moveCounter == 1){
                                                drawY = (transX + loopJ * 25) - (moveCounter * 13);
                                                drawX = transY + loopI * 25;
                                            } else if(moveCounter == 2){
                                                drawY = (transX + loopJ * 25) - 25;
                                                drawX = transY + loopI * 25;
                                            } else if(moveCounter == 3){
                                                drawY = (transX + loopJ * 25) - 25;
                                                drawX = transY + loopI * 25 - 13;
                                            } else if(moveCounter == 4){
                                                drawY = (transX + loopJ * 25) - 25;
                                                drawX = transY + loopI * 25 - 25;
                                            }
                                        }

                                    } else if(cursorX == unitX - 1 && cursorY == unitY + 1){
                                        if(boardGrid[unitX - 1][unitY] < 0){
                                            if(moveCounter == 0 || moveCounter == 1){
                                                drawX = (transY + loopI * 25) - (moveCounter * 13);
                                                drawY = transX + loopJ * 25;
                                            } else if(moveCounter == 2){
                                                drawX = (transY + loopI * 25) - 25;
                                                drawY = transX + loopJ * 25;
                                            } else if(moveCounter == 3){
                                                drawX = (transY + loopI * 25) - 25;
                                                drawY = transX + loopJ * 25 + 13;
                                            } else if(moveCounter == 4){
                                                drawX = (transY + loopI * 25) - 25;
                                                drawY = transX + loopJ * 25 + 25;
                                            }
                                        } else if(boardGrid[unitX][unitY + 1] < 0){
                                            if(moveCounter == 0 || moveCounter == 1){
                                                drawY = (transX + loopJ * 25) + (moveCounter * 13);
                                                drawX = transY + loopI * 25;
                                            } else if(moveCounter == 2){
                                                drawY = (transX + loopJ * 25) + 25;
                                                drawX = transY + loopI * 25;
                                            } else if(moveCounter == 3){
                                                drawY = (transX + loopJ * 25) + 25;
                                                drawX = transY + loopI * 25 - 13;
                                            } else if(moveCounter == 4){
                                                drawY = (transX + loopJ * 25) + 25;
                                                drawX = transY + loopI * 25 - 25;
                                            }
                                        }
                                    } else if(cursorX == unitX + 1 && cursorY == unitY - 1){
                                        if(boardGrid[unitX + 1][unitY] < 0){
                                            if(moveCounter == 0 || moveCounter == 1){
                                                drawX = (transY + loopI * 25) + (moveCounter * 13);
                                                drawY = transX + loopJ * 25;
                                            } else if(moveCounter == 2){
                                                drawX = (transY + loopI * 25) + 25;
                                                drawY = transX + loopJ * 25;
                                            } else if(moveCounter == 3){
                                                drawX = (transY + loopI * 25) + 25;
                                                drawY = transX + loopJ * 25 - 13;
                                            } else if(moveCounter == 4){
                                                drawX = (transY + loopI * 25) + 25;
                                                drawY = transX + loopJ * 25 - 25;
                                            }
                                        } else if(boardGrid[unitX][unitY - 1] < 0){
                                            if(moveCounter == 0 || moveCounter == 1){
                                                drawY = (transX + loopJ * 25) - (moveCounter * 13);
                                                drawX = transY + loopI * 25;
                                            } else if(moveCounter == 2){
                                                drawY = (transX + loopJ * 25) - 25;
                                                drawX = transY + loopI * 25;
                                            } else if(moveCounter == 3){
                                                drawY = (transX + loopJ * 25) - 25;
                                                drawX = transY + loopI * 25 + 13;
                                            } else if(moveCounter == 4){
                                                drawY = (transX + loopJ * 25) - 25;
                                                drawX = transY + loopI * 25 + 25;
                                            }
                                        }
                                    } else if(cursorX == unitX + 1 && cursorY == unitY + 1){
                                        if(boardGrid[unitX + 1][unitY] < 0){
                                            if(moveCounter == 0 || moveCounter == 1){
                                                drawX = (transY + loopI * 25) + (moveCounter * 13);
                                                drawY = transX + loopJ * 25;
                                            } else if(moveCounter == 2){
                                                drawX = (transY + loopI * 25) + 25;
                                                drawY = transX + loopJ * 25;
                                            } else if(moveCounter == 3){
                                                drawX = (transY + loopI * 25) + 25;
                                                drawY = transX + loopJ * 25 + 13;
                                            } else if(moveCounter == 4){
                                                drawX = (transY + loopI * 25) + 25;
                                                drawY = transX + loopJ * 25 + 25;
                                            }
                                        } else if(boardGrid[unitX][unitY + 1] < 0){
                                            if(moveCounter == 0 || moveCounter == 1){
                                                drawY = (transX + loopJ * 25) + (moveCounter * 13);
                                                drawX = transY + loopI * 25;
                                            } else if(moveCounter == 2){
                                                drawY = (transX + loopJ * 25) + 25;
                                                drawX = transY + loopI * 25;
                                            } else if(moveCounter == 3){
                                                drawY = (transX + loopJ * 25) + 25;
                                                drawX = transY + loopI * 25 + 13;
                                            } else if(moveCounter == 4){
                                                drawY = (transX + loopJ * 25) + 25;
                                                drawX = transY + loopI * 25 + 25;
                                            }
                                        }
                                    }

                                    g.setClip(drawX, drawY, 25, 25);
                                    // The walking sprite is used on counts 1 and 3.
                                    g.drawImage(peopleImage, drawX - 75 * boardGrid[loopI][loopJ] - ((moveCounter == 2 || moveCounter == 0 || moveCounter == 4) ? 0 : 25), drawY, ANCHOR_TOP_LEFT);

                                    if(boardGrid[loopI][loopJ] <= 4 && armyCounts[boardGrid[loopI][loopJ]] > 0){
                                        drawNumber(g, armyCounts[boardGrid[loopI][loopJ]], drawX + 13, drawY + 18);
                                    }

                                    if(boardGrid[loopI][loopJ] > 4 && enemyCounts[boardGrid[loopI][loopJ] - 5] > 0){
                                        drawNumber(g, enemyCounts[boardGrid[loopI][loopJ] - 5], drawX + 13, drawY + 18);
                                    }
                                }
                            }
                        }
                    }
                }
            }else if(subState == 25){
                // The enemy walk mirrors the player's, using enemyRow, enemyCol and the target
                // cell set by computeMove or the battle setup.
                for (loopI = 0; loopI< 5; loopI++) {
                    for (loopJ = 0; loopJ < 5; loopJ++) {
                        if(boardGrid[loopI][loopJ] >= 0){
                            // Units other than the moving enemy
                            if(boardGrid[loopI][loopJ] != boardGrid[enemyRow][enemyCol]){
                                drawX = transY + loopI * 25;
                                drawY = transX + loopJ * 25;
                                g.setClip(drawX, drawY, 25, 25);
                                g.drawImage(peopleImage, drawX - 75 * boardGrid[loopI][loopJ], drawY, ANCHOR_TOP_LEFT);
                                //Draw your soldiers
                                if(boardGrid[loopI][loopJ] <= 4 && armyCounts[boardGrid[loopI][loopJ]] > 0){
                                    drawNumber(g, armyCounts[boardGrid[loopI][loopJ]], drawX + 13, drawY + 18);
                                }
                                //Draw enemy soldiers
                                if(boardGrid[loopI][loopJ] > 4 && enemyCounts[boardGrid[loopI][loopJ] - 5] > 0){
                                    drawNumber(g, enemyCounts[boardGrid[loopI][loopJ] - 5], drawX + 13, drawY + 18);
                                }
                            }
                            else {
                                if(Math.abs(targetRow - enemyRow) + Math.abs(targetCol - enemyCol) == 1){
                                    if(targetRow > enemyRow){
                                        if(moveCounter == 0 || moveCounter == 1){
                                            drawX = (transY + loopI * 25) + (moveCounter * 13);
                                        } else if(moveCounter == 2){
                                            drawX = transY + loopI * 25 + 25;
                                        }

                                        drawY = transX + loopJ * 25;
                                    } else if(targetRow < enemyRow){
                                        if(moveCounter == 0 || moveCounter == 1){
                                            drawX = (transY + loopI * 25) - (moveCounter * 13);
                                        } else if(moveCounter == 2){
                                            drawX = transY + loopI * 25 - 25;
                                        }

                                        drawY = transX + loopJ * 25;
                                    } else if(targetCol > enemyCol){
                                        drawX = transY + loopI * 25;

                                        if(moveCounter == 0 || moveCounter == 1){
                                            drawY = transX + loopJ * 25 + (moveCounter * 13);
                                        }
                                        else if(moveCounter == 2){
                                            drawY = transX + loopJ * 25 + 25;
                                        }
                                    } else if(targetCol < enemyCol){
                                        drawX = transY + loopI * 25;

                                        if(moveCounter == 0 || moveCounter == 1){
                                            drawY = transX + loopJ * 25 - (moveCounter * 13);
                                        }
                                        else if(moveCounter == 2){
                                            drawY = transX + loopJ * 25 - 25;
                                        }
                                    }

                                    g.setClip(drawX, drawY, 25, 25);

                                    g.drawImage(peopleImage, drawX - 75 * boardGrid[loopI][loopJ] - ((moveCounter == 2 || moveCounter == 0) ? 0 : 25), drawY, ANCHOR_TOP_LEFT);
                                } else if(Math.abs(targetRow - enemyRow) + Math.abs(targetCol - enemyCol) == 2){
                                    if(targetRow == enemyRow + 2){
                                        if(moveCounter == 0 || moveCounter == 1 || moveCounter == 3){
                                            drawX = (transY + loopI * 25) + (moveCounter * 13);
                                        } else if(moveCounter == 2 || moveCounter == 4){
                                            drawX = transY + loopI * 25 + (25 * (moveCounter == 4?2:1));
                                        }

                                        drawY = transX + loopJ * 25;
                                    } else if(targetRow == enemyRow - 2){
                                        if(moveCounter == 0 || moveCounter == 1 || moveCounter == 3){
                                            drawX = (transY + loopI * 25) - (moveCounter * 13);
                                        } else if(moveCounter == 2 || moveCounter == 4){
                                            drawX = transY + loopI * 25 - (25 * (moveCounter == 4?2:1));
                                        }

                                        drawY = transX + loopJ * 25;
                                    } else if(targetCol == enemyCol + 2){
                                        drawX = transY + loopI * 25;

                                        if(moveCounter == 0 || moveCounter == 1 || moveCounter == 3){
                                            drawY = transX + loopJ * 25 + (moveCounter * 13);
                                        }
                                        else if(moveCounter == 2){
                                            drawY = transX + loopJ * 25 + (25 * (moveCounter == 4?2:1));
                                        }
                                    } else if(targetCol == enemyCol - 2){
                                        drawX = transY + loopI * 25;

                                        if(moveCounter == 0 || moveCounter == 1 || moveCounter == 3){
                                            drawY = transX + loopJ * 25 - (moveCounter * 13);
                                        }
                                        else if(moveCounter == 2 || moveCounter == 4){
                                            drawY = transX + loopJ * 25 - (25 * (moveCounter == 4?2:1));
                                        }
                                    } else if(targetRow == enemyRow - 1 && targetCol == enemyCol - 1){
                                        if(boardGrid[enemyRow - 1][enemyCol] < 0){
                                            if(moveCounter == 0 || moveCounter == 1){
                                                drawX = (transY + loopI * 25) - (moveCounter * 13);
                                                drawY = transX + loopJ * 25;
                                            } else if(moveCounter == 2){
                                                drawX = (transY + loopI * 25) - 25;
                                                drawY = transX + loopJ * 25;
                                            } else if(moveCounter == 3){
                                                drawX = (transY + loopI * 25) - 25;
                                                drawY = transX + loopJ * 25 - 13;
                                            } else if(moveCounter == 4){
                                                drawX = (transY + loopI * 25) - 25;
                                                drawY = transX + loopJ * 25 - 25;
                                            }
                                        } else if(boardGrid[enemyRow][enemyCol - 1] < 0){
                                            if(moveCounter == 0 || moveCounter == 1){
                                                drawY = (transX + loopJ * 25) - (moveCounter * 13);
                                                drawX = transY + loopI * 25;
                                            } else if(moveCounter == 2){
                                                drawY = (transX + loopJ * 25) - 25;
                                                drawX = transY + loopI * 25;
                                            } else if(moveCounter == 3){
                                                drawY = (transX + loopJ * 25) - 25;
                                                drawX = transY + loopI * 25 - 13;
                                            } else if(moveCounter == 4){
                                                drawY = (transX + loopJ * 25) - 25;
                                                drawX = transY + loopI * 25 - 25;
                                            }
                                        }

                                    } else if(targetRow == enemyRow - 1 && targetCol == enemyCol + 1){
                                        if(boardGrid[enemyRow - 1][enemyCol] < 0){
                                            if(moveCounter == 0 || moveCounter == 1){
                                                drawX = (transY + loopI * 25) - (moveCounter * 13);
                                                drawY = transX + loopJ * 25;
                                            } else if(moveCounter == 2){
                                                drawX = (transY + loopI * 25) - 25;
                                                drawY = transX + loopJ * 25;
                                            } else if(moveCounter == 3){
                                                drawX = (transY + loopI * 25) - 25;
                                                drawY = transX + loopJ * 25 + 13;
                                            } else if(moveCounter == 4){
                                                drawX = (transY + loopI * 25) - 25;
                                                drawY = transX + loopJ * 25 + 25;
                                            }
                                        } else if(boardGrid[enemyRow][enemyCol + 1] < 0){
                                            if(moveCounter == 0 || moveCounter == 1){
                                                drawY = (transX + loopJ * 25) + (moveCounter * 13);
                                                drawX = transY + loopI * 25;
                                            } else if(moveCounter == 2){
                                                drawY = (transX + loopJ * 25) + 25;
                                                drawX = transY + loopI * 25;
                                            } else if(moveCounter == 3){
                                                drawY = (transX + loopJ * 25) + 25;
                                                drawX = transY + loopI * 25 - 13;
                                            } else if(moveCounter == 4){
                                                drawY = (transX + loopJ * 25) + 25;
                                                drawX = transY + loopI * 25 - 25;
                                            }
                                        }
                                    } else if(targetRow == enemyRow + 1 && targetCol == enemyCol - 1){
                                        if(boardGrid[enemyRow + 1][enemyCol] < 0){
                                            if(moveCounter == 0 || moveCounter == 1){
                                                drawX = (transY + loopI * 25) + (moveCounter * 13);
                                                drawY = transX + loopJ * 25;
                                            } else if(moveCounter == 2){
                                                drawX = (transY + loopI * 25) + 25;
                                                drawY = transX + loopJ * 25;
                                            } else if(moveCounter == 3){
                                                drawX = (transY + loopI * 25) + 25;
                                                drawY = transX + loopJ * 25 - 13;
                                            } else if(moveCounter == 4){
                                                drawX = (transY + loopI * 25) + 25;
                                                drawY = transX + loopJ * 25 - 25;
                                            }
                                        } else if(boardGrid[enemyRow][enemyCol - 1] < 0){
                                            if(moveCounter == 0 || moveCounter == 1){
                                                drawY = (transX + loopJ * 25) - (moveCounter * 13);
                                                drawX = transY + loopI * 25;
                                            } else if(moveCounter == 2){
                                                drawY = (transX + loopJ * 25) - 25;
                                                drawX = transY + loopI * 25;
                                            } else if(moveCounter == 3){
                                                drawY = (transX + loopJ * 25) - 25;
                                                drawX = transY + loopI * 25 + 13;
                                            } else if(moveCounter == 4){
                                                drawY = (transX + loopJ * 25) - 25;
                                                drawX = transY + loopI * 25 + 25;
                                            }
                                        }
                                    } else if(targetRow == enemyRow + 1 && targetCol == enemyCol + 1){
                                        if(boardGrid[enemyRow + 1][enemyCol] < 0){
                                            if(moveCounter == 0 || moveCounter == 1){
                                                drawX = (transY + loopI * 25) + (moveCounter * 13);
                                                drawY = transX + loopJ * 25;
                                            } else if(moveCounter == 2){
                                                drawX = (transY + loopI * 25) + 25;
                                                drawY = transX + loopJ * 25;
                                            } else if(moveCounter == 3){
                                                drawX = (transY + loopI * 25) + 25;
                                                drawY = transX + loopJ * 25 + 13;
                                            } else if(moveCounter == 4){
                                                drawX = (transY + loopI * 25) + 25;
                                                drawY = transX + loopJ * 25 + 25;
                                            }
                                        } else if(boardGrid[enemyRow][enemyCol + 1] < 0){
                                            if(moveCounter == 0 || moveCounter == 1){
                                                drawY = (transX + loopJ * 25) + (moveCounter * 13);
                                                drawX = transY + loopI * 25;
                                            } else if(moveCounter == 2){
                                                drawY = (transX + loopJ * 25) + 25;
                                                drawX = transY + loopI * 25;
                                            } else if(moveCounter == 3){
                                                drawY = (transX + loopJ * 25) + 25;
                                                drawX = transY + loopI * 25 + 13;
                                            } else if(moveCounter == 4){
                                                drawY = (transX + loopJ * 25) + 25;
                                                drawX = transY + loopI * 25 + 25;
                                            }
                                        }
                                    }

                                    g.setClip(drawX, drawY, 25, 25);
                                    g.drawImage(peopleImage, drawX - 75 * boardGrid[loopI][loopJ] - ((moveCounter == 2 || moveCounter == 0 || moveCounter == 4) ? 0 : 25), drawY, ANCHOR_TOP_LEFT);

                                    if(boardGrid[loopI][loopJ] <= 4 && armyCounts[boardGrid[loopI][loopJ]] > 0){
                                        drawNumber(g, armyCounts[boardGrid[loopI][loopJ]], drawX + 13, drawY + 18);
                                    }

                                    if(boardGrid[loopI][loopJ] > 4 && enemyCounts[boardGrid[loopI][loopJ] - 5] > 0){
                                        drawNumber(g, enemyCounts[boardGrid[loopI][loopJ] - 5], drawX + 13, drawY + 18);
                                    }
                                }
                            }
                        }
                    }
                }
            }else if(subState == 24 || subState == 26){
                // During an attack (24 for the player, 26 for the enemy) the attacker stays in its
                // cell and its sprite shifts 70 pixels on counts 1 and 3.
                for (loopI = 0; loopI< 5; loopI++) {
                    for (loopJ = 0; loopJ < 5; loopJ++) {
                        if(boardGrid[loopI][loopJ] >= 0){
                            if((subState == 24) && (boardGrid[loopI][loopJ] != boardGrid[unitX][unitY]) || (subState == 26) && (boardGrid[loopI][loopJ] != boardGrid[enemyRow][enemyCol])){
                                drawX = transY + loopI * 25;
                                drawY = transX + loopJ * 25;

                                g.setClip(drawX, drawY, 25, 25);

                                g.drawImage(peopleImage, drawX - 75 * boardGrid[loopI][loopJ], drawY, ANCHOR_TOP_LEFT);
                                //Draw your soldiers
                                if(boardGrid[loopI][loopJ] <= 4 && armyCounts[boardGrid[loopI][loopJ]] > 0){
                                    drawNumber(g, armyCounts[boardGrid[loopI][loopJ]], drawX + 13, drawY + 18);
                                }
                                //Draw enemy soldiers
                                if(boardGrid[loopI][loopJ] > 4 && enemyCounts[boardGrid[loopI][loopJ] - 5] > 0){
                                    drawNumber(g, enemyCounts[boardGrid[loopI][loopJ] - 5], drawX + 13, drawY + 18);
                                }
                            } else{
                                drawX = transY + loopI * 25;
                                drawY = transX + loopJ * 25;

                                g.setClip(drawX, drawY, 25, 25);

                                g.drawImage(peopleImage, drawX - 75 * boardGrid[loopI][loopJ] - ((moveCounter == 1 || moveCounter == 3) ? 70 : 0), drawY, ANCHOR_TOP_LEFT);

                                //Draw your soldiers
                                if(boardGrid[loopI][loopJ] <= 4 && armyCounts[boardGrid[loopI][loopJ]] > 0){
                                    drawNumber(g, armyCounts[boardGrid[loopI][loopJ]], drawX + 13, drawY + 18);
                                }

                                //Draw enemy soldiers
                                if(boardGrid[loopI][loopJ] > 4 && enemyCounts[boardGrid[loopI][loopJ] - 5] > 0){
                                    drawNumber(g, enemyCounts[boardGrid[loopI][loopJ] - 5], drawX + 13, drawY + 18);
                                }
                            }
                        }
                    }
                }

                // Draw the flying bullet of ranged units
                if(subState == 24 && (boardGrid[unitX][unitY] == 1 || boardGrid[unitX][unitY] == 2)){
                    // A ranged player shot (types 1 and 2) moves 25 pixels per animFrame along a
                    // row or column. Example: from x 0 to x 3 it flies three frames, the distance
                    // case 24 waits for. A diagonal shot moves 50 pixels per frame in x, with y
                    // scaled by the slope.
                    if(cursorY == unitY){
                        drawX = transY + unitX * 25 + animFrame * 25 + 12;
                        drawY = transX + 19 + unitY * 25 + 4;
                    } else if(cursorX == unitX){
                        drawX = transY + unitX * 25 + 12;

                        if(cursorY > unitY){
                            drawY = transX + 19 + unitY * 25 + 4 + animFrame * 25;
                        }else{
                            drawY = transX + 19 + unitY * 25 + 4 - animFrame * 25;
                        }
                    } else {
                        drawX = transY + unitX * 25 + animFrame * 50 + 12;

                        drawY = transX + unitY * 25 + animFrame * 50 * (cursorY - unitY) / (cursorX - unitX) + 4;
                    }
                    g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                    g.drawImage(abulletImage, drawX, drawY - 15, ANCHOR_TOP_LEFT);

                } else if(subState == 26 && (boardGrid[enemyRow][enemyCol] == 6 || boardGrid[enemyRow][enemyCol] == 7)){
                    // Enemy ranged codes 6 and 7 shoot the same way, with x decreasing toward the
                    // player's side.
                    if(targetCol == enemyCol){
                        drawX = transY + enemyRow * 25 - animFrame * 25 + 12;
                        drawY = transX + 19 + enemyCol * 25 + 4;
                    } else if(targetRow == enemyRow){
                        drawX = transY + enemyRow * 25 + 12;

                        if(targetCol > enemyCol){
                            drawY = transX + 19 + enemyCol * 25 + 4 + animFrame * 25;
                        }else{
                            drawY = transX + 19 + enemyCol * 25 + 4 - animFrame * 25;
                        }
                    } else {
                        drawX = transY + enemyRow * 25 - animFrame * 50 + 12;

                        drawY = transX + enemyCol * 25 - animFrame * 50 * (targetCol - enemyCol) / (targetRow - enemyRow) + 4;
                    }
                    g.setClip(transY, transX, SCREEN_WIDTH, SCREEN_HEIGHT);
                    g.drawImage(ebulletImage, drawX, drawY - 15, ANCHOR_TOP_LEFT);
                }
            }

            g.setClip(transY, transX, SCREEN_WIDTH, SCREEN_HEIGHT);

            // Except on the result screens, the acting unit gets a yellow frame, hidden while it
            // walks, and the cursor a frame that is red over an enemy and green otherwise.
            if(subState < 40){
                if(subState != 22){
                    drawX = transY + unitX * 25;
                    drawY = transX + unitY * 25;

                    g.setColor(0xF8F50E);
                    g.fillRect(drawX, drawY, 3, 25);
                    g.fillRect(drawX + 25 - 3, drawY, 3, 25);
                    g.fillRect(drawX, drawY, 25, 3);
                    g.fillRect(drawX, drawY + 25 - 3, 25, 3);
                }

                if(boardGrid[cursorX][cursorY] < 5){
                    g.setColor(0x00FF00);
                }
                else {
                    g.setColor(0xFF0000);
                }

                drawX = transY + cursorX * 25;
                drawY = transX + cursorY * 25;

                g.fillRect(drawX, drawY, 3, 25);
                g.fillRect(drawX + 25 - 3, drawY, 3, 25);
                g.fillRect(drawX, drawY, 25, 3);
                g.fillRect(drawX, drawY + 25 - 3, 25, 3);
            }

            break;
        default:
            break;
        }

        g.setClip(transY, transX,SCREEN_WIDTH, SCREEN_HEIGHT);
    }

    /**
     * Advances the in-game screen one frame. Case 0 refreshes the map title, 20 sets up a battle,
     * 22 to 26 animate moves and attacks, 30 applies damage and hands over the turn, and 40 and 41
     * end the battle.
     */
    private void updateBattle(){
        switch(subState){
        case 0:
            if (menuRow == 0) {
                // BUILDING_NAMES is indexed by level - 1 here, so levels 1 to 3 give columns 0 to 2.
                titleText = BUILDING_NAMES[1][buildingLevels[1] - 1];
            } else if (menuRow == 1) {
                titleText = UI_LABELS[11];
            } else {
                titleText = BUILDING_NAMES[0][buildingLevels[0] - 1];
            }

            break;
        case 20:
            // Battle setup runs for one frame: images are swapped, enemies rolled when needed, and
            // the board and stats filled.
            frameDelay = 100;
            //Release memory
            border2Image = null;

            // The map, menu and icon images are released first, then the battle images load.
            for (loopI = 0; loopI < buildImages.length; loopI++){
                buildImages[loopI] = null;
            }

            cursorImage = null;
            timeImage = null;
            headImage = null;
            menuBgImage = null;
            mapImage = null;
            mapBorderImage = null;
            System.gc();

            if(peopleImage == null){
                peopleImage = ResLoad("people.png");
            }

            if(abulletImage == null){
                abulletImage = ResLoad("abullet.png");
            }

            if(ebulletImage == null){
                ebulletImage = ResLoad("ebullet.png");
            }

            if(warMapImage == null){
                warMapImage = ResLoad("warMap.png");
            }

            if(boomImage == null){
                boomImage = ResLoad("boom.png");
            }

            if(overImage == null){
                overImage = ResLoad("over.png");
            }

            // fromExploration is true when the battle came from an exploration encounter, and that
            // encounter's rolled counts are kept. Attacks on a base roll new counts by month tier;
            // month 1 gives 4 to 8, 2 to 4, 1, 0 and 0.
            if(!fromExploration){
                if(month == 1){
                    enemyCounts[0] = randomInt(5) + 4;
                    enemyCounts[1] = randomInt(3) + 2;
                    enemyCounts[2] = 1;
                    enemyCounts[3] = 0;
                    enemyCounts[4] = 0;
                } else if(month == 2){
                    enemyCounts[0] =randomInt(9) + 16;
                    enemyCounts[1] = randomInt(5) + 8;
                    enemyCounts[2] = randomInt(5) + 4;
                    enemyCounts[3] = randomInt(3) + 2;
                    enemyCounts[4] = 0;
                } else if(month == 3){
                    enemyCounts[0] = randomInt(17) + 32;
                    enemyCounts[1] = randomInt(5) + 28;
                    enemyCounts[2] = randomInt(5) + 20;
                    enemyCounts[3] = randomInt(5) + 12;
                    enemyCounts[4] = randomInt(3) + 2;
                } else if(month >= 4){
                    enemyCounts[0] = randomInt(9) + 88;
                    enemyCounts[1] = randomInt(17) + 32;
                    enemyCounts[2] = randomInt(5) + 28;
                    enemyCounts[3] = randomInt(5) + 20;
                    enemyCounts[4] = randomInt(5) + 12;
                }
            }

            moveCounter = 0;

            animFrame = 0;

            // Each player type with soldiers stands at x 0 with y equal to its type, and each
            // enemy type at x 4; the middle columns are cleared. The loop leaves unitY at the
            // highest player type and enemyCol at the highest enemy type, and those armies act
            // first.
            for (loopI = 0; loopI < 5; loopI++){
                if (armyCounts[loopI] > 0) {
                    boardGrid[0][loopI] = loopI;
                    unitX = 0;
                    cursorX = 0;
                    unitY = boardGrid[0][loopI];
                    cursorY = boardGrid[0][loopI];
                    // playerUnitIndex and enemyUnitIndex end on those same top types, matching the
                    // codes at (unitX, unitY) and (enemyRow, enemyCol).
                    playerUnitIndex = loopI;
                } else {
                    boardGrid[0][loopI] = -1;
                }

                if (enemyCounts[loopI] > 0) {
                    boardGrid[4][loopI] = loopI + 5;
                    enemyRow = 4;
                    enemyCol = loopI;
                    enemyUnitIndex = loopI;
                } else {
                    boardGrid[4][loopI] = -1;
                }
                boardGrid[3][loopI] = -1;
                boardGrid[2][loopI] = -1;
                boardGrid[1][loopI] = -1;

                // A player type uses the stronger stat column only with its territory at level 2;
                // enemies always use it.
                playerMaxHp[loopI] = HEALTH_STATS[loopI][territoryLevels[loopI] == 2 ? 1 : 0];
                playerAttack[loopI] = ATTACK_STATS[loopI][territoryLevels[loopI] == 2 ? 1 : 0];
                // These are the counts at battle start, with no damage yet; case 30 recomputes
                // survivors from them and the damage accumulated in this battle.
                playerStartCounts[loopI] = armyCounts[loopI];
                playerDamage[loopI] = 0;

                enemyMaxHp[loopI] = HEALTH_STATS[loopI][1];
                enemyAttack[loopI] = ATTACK_STATS[loopI][1];
                enemyStartCounts[loopI] = enemyCounts[loopI];
                enemyDamage[loopI] = 0;
            }

            // The side with the higher top type moves first, the player on a tie. Example: player
            // types 0 and 1 against enemy types 0 to 2 give 1 < 2, and enemy type 2 is ranged, so
            // subState 26 has it shoot the player's unit at (0, 1).
            if (unitY >= enemyCol){
                // A player type 1 or 2 starts at the attack cursor; the others start at the move
                // cursor.
                if (unitY != 1 && unitY != 2) {
                    subState = 21;
                } else {
                    subState = 23;
                }
            } else {
                // An enemy melee type starts by walking toward the player: type 0 one cell, types
                // 3 and 4 two cells.
                if (enemyCol != 1 && enemyCol != 2) {
                    if (enemyCol == 0) {
                        targetRow = enemyRow - 1;
                    }
                    else {
                        targetRow = enemyRow - 2;
                    }

                    targetCol = enemyCol;
                    subState = 25;
                } else {
                    subState = 26;
                    targetRow = unitX;
                    targetCol = unitY;
                }
            }

            break;
        case 22:
            // Each walking frame lasts 200 ms; one step takes 2 frames and two steps 4.
            frameDelay = 200;

            moveCounter++;

            if((Math.abs(cursorX - unitX) + Math.abs(cursorY - unitY) == 1 && moveCounter >= 2) || (Math.abs(cursorX - unitX) + Math.abs(cursorY - unitY) == 2 && moveCounter >= 4)){
                // Ending next to an enemy keeps the turn: the move is committed and the unit goes
                // to the attack cursor.
                if(cursorX > 0 && boardGrid[cursorX - 1][cursorY] >= 5 || cursorX < 4 && boardGrid[cursorX + 1][cursorY] >= 5 ||
                        cursorY > 0 && boardGrid[cursorX][cursorY - 1] >= 5 || cursorY < 4 && boardGrid[cursorX][cursorY + 1] >= 5){
                    boardGrid[cursorX][cursorY] = boardGrid[unitX][unitY];
                    boardGrid[unitX][unitY] = -1;
                    unitX = cursorX;
                    unitY = cursorY;

                    subState = 23;
                } else{
                    // The enemy that acted is still at (enemyRow, enemyCol), which
                    // chooseNextArmy(false) reads to pick the next one; the scan below then finds
                    // where that next enemy stands.
                    chooseNextArmy(false);// choose the acting enemy army

                    for (loopI = 0; loopI < 5; loopI++) {
                        for (loopJ = 0; loopJ < 5; loopJ++) {
                            if(boardGrid[loopI][loopJ] == (5 + enemyUnitIndex)){
                                enemyRow = loopI;
                                enemyCol = loopJ;
                            }
                        }
                    }

                    // chooseNextArmy(true) picks the next army from the code at (unitX, unitY). It
                    // has to run before the two lines below move that code away and leave -1
                    // there.
                    chooseNextArmy(true);// choose the player's next army

                    boardGrid[cursorX][cursorY] = boardGrid[unitX][unitY];
                    boardGrid[unitX][unitY] = -1;

                    // The scan finds the cell holding the newly chosen player army and puts both
                    // the unit and the cursor there.
                    for (loopI = 0; loopI < 5; loopI++) {
                        for (loopJ = 0; loopJ < 5; loopJ++) {
                            if(boardGrid[loopI][loopJ] == playerUnitIndex){
                                unitX = loopI;
                                unitY = loopJ;
                                cursorX = loopI;
                                cursorY = loopJ;
                            }
                        }
                    }

                    // computeMove then gives the enemy its turn by setting subState 25 or 26.
                    computeMove();
                }
                moveCounter = 0;
            }

            break;
        case 24:
            frameDelay = 100;

            // Attack animation: a ranged shot lasts one frame per cell of distance, a melee attack
            // two frames.
            moveCounter++;

            animFrame++;

            if(boardGrid[unitX][unitY] == 1 || boardGrid[unitX][unitY] == 2){
                if(moveCounter >= Math.abs(cursorX - unitX) + Math.abs(cursorY - unitY)){
                    moveCounter = 0;

                    // returnState 24 tells case 30 and the explosion drawing that the player
                    // attacked.
                    returnState = 24;
                    subState = 30;

                    animFrame = 0;
                }
            } else {
                if(moveCounter >= 2){
                    moveCounter = 0;

                    returnState = 24;
                    subState = 30;

                    animFrame = 0;
                }
            }
            break;
        case 25:
            // Enemy walking frames use the same 200 ms timing as the player's.
            frameDelay = 200;

            moveCounter++;

            if((Math.abs(targetRow - enemyRow) + Math.abs(targetCol - enemyCol) == 1 && moveCounter >= 2) || (Math.abs(targetRow - enemyRow) + Math.abs(targetCol - enemyCol) == 2 && moveCounter >= 4)){
                // On arrival the enemy checks its four neighbors in the order x - 1, x + 1, y - 1,
                // y + 1 for a player unit. The first one found becomes the target, attacked in
                // subState 26 from the new cell.
                if(targetRow > 0 && boardGrid[targetRow - 1][targetCol] >= 0 && boardGrid[targetRow - 1][targetCol] <= 4){
                    boardGrid[targetRow][targetCol] = boardGrid[enemyRow][enemyCol];
                    boardGrid[enemyRow][enemyCol] = -1;
                    enemyRow = targetRow;
                    enemyCol = targetCol;

                    // targetRow or targetCol now points at the adjacent player unit, which case 26
                    // and the explosion use as the hit cell.
                    targetRow--;

                    subState = 26;
                } else if(targetRow < 4 && boardGrid[targetRow + 1][targetCol] >= 0 && boardGrid[targetRow + 1][targetCol] <= 4){
                    boardGrid[targetRow][targetCol] = boardGrid[enemyRow][enemyCol];
                    boardGrid[enemyRow][enemyCol] = -1;
                    enemyRow = targetRow;
                    enemyCol = targetCol;

                    targetRow++;

                    subState = 26;
                } else if(targetCol > 0 && boardGrid[targetRow][targetCol - 1] >= 0 && boardGrid[targetRow][targetCol - 1] <= 4){
                    boardGrid[targetRow][targetCol] = boardGrid[enemyRow][enemyCol];
                    boardGrid[enemyRow][enemyCol] = -1;
                    enemyRow = targetRow;
                    enemyCol = targetCol;

                    targetCol--;

                    subState = 26;
                } else if(targetCol < 4 && boardGrid[targetRow][targetCol + 1] >= 0 && boardGrid[targetRow][targetCol + 1] <= 4){
                    boardGrid[targetRow][targetCol] = boardGrid[enemyRow][enemyCol];
                    boardGrid[enemyRow][enemyCol] = -1;
                    enemyRow = targetRow;
                    enemyCol = targetCol;

                    targetCol++;

                    subState = 26;
                } else{
                    // This runs before the move is committed, because chooseNextArmy(false) reads
                    // boardGrid[enemyRow][enemyCol] and the next two lines set that cell to -1.
                    chooseNextArmy(false);// choose the acting enemy army

                    boardGrid[targetRow][targetCol] = boardGrid[enemyRow][enemyCol];
                    boardGrid[enemyRow][enemyCol] = -1;

                    // The scan finds where the next enemy to act stands.
                    for (loopI = 0; loopI < 5; loopI++) {
                        for (loopJ = 0; loopJ < 5; loopJ++) {
                            if(boardGrid[loopI][loopJ] == (5 + enemyUnitIndex)){
                                enemyRow = loopI;
                                enemyCol = loopJ;
                            }
                        }
                    }

                    // The player acts next: a ranged unit, or a melee unit beside an enemy, goes
                    // to the attack cursor, and any other to the move cursor.
                    if(boardGrid[unitX][unitY] == 1 || boardGrid[unitX][unitY] == 2){
                        subState = 23;
                    } else{
                        if((unitX > 0 && boardGrid[unitX - 1][unitY] >= 5) || (unitX < 4 && boardGrid[unitX + 1][unitY] >= 5) ||
                                (unitY > 0 && boardGrid[unitX][unitY - 1] >= 5) || (unitY < 4 && boardGrid[unitX][unitY + 1] >= 5)){
                            subState = 23;
                        } else{
                            subState = 21;
                        }
                    }
                }
                moveCounter = 0;
            }

            break;
        case 26:
            // Enemy attack animation: ranged codes 6 and 7 last one frame per cell of distance,
            // melee codes four frames.
            frameDelay = 100;

            moveCounter++;

            animFrame++;

            if(boardGrid[enemyRow][enemyCol] == 6 || boardGrid[enemyRow][enemyCol] == 7){
                if(moveCounter >= Math.abs(targetRow - enemyRow) + Math.abs(targetCol - enemyCol)){
                    moveCounter = 0;

                    returnState = 26;
                    subState = 30;

                    animFrame = 0;
                }
            } else {
                if(moveCounter >= 4){
                    moveCounter = 0;

                    returnState = 26;
                    subState = 30;

                    animFrame = 0;
                }
            }
            break;
        case 30:
            frameDelay = 100;

            moveCounter++;

            // The hit lands on the fourth 100 ms frame, after three frames of explosion.
            if(moveCounter == 4){
                if(returnState == 26){
                    // Damage piles up in playerDamage for the whole battle, and survivors are
                    // recomputed from playerStartCounts, the count at battle start. Damage short of a full
                    // soldier therefore carries into later hits. Example: two hits of 30 against
                    // 12 health per soldier first remove 30 / 12 = 2 soldiers, then 60 / 12 = 5 in
                    // total rather than 4.
                    playerDamage[boardGrid[targetRow][targetCol]] += (enemyCounts[boardGrid[enemyRow][enemyCol] - 5] * enemyAttack[boardGrid[enemyRow][enemyCol] - 5]);

                    armyCounts[boardGrid[targetRow][targetCol]] = (playerStartCounts[boardGrid[targetRow][targetCol]] - (playerDamage[boardGrid[targetRow][targetCol]] / playerMaxHp[boardGrid[targetRow][targetCol]]));

                    if(armyCounts[boardGrid[targetRow][targetCol]] <= 0){
                        armyCounts[boardGrid[targetRow][targetCol]] = 0;
                    }

                    // When all five player counts reach 0 the battle is lost.
                    if(armyCounts[0] == 0 && armyCounts[1] == 0 && armyCounts[2] == 0 && armyCounts[3] == 0 && armyCounts[4] == 0){
                        boardGrid[targetRow][targetCol] = -1;
                        subState = 40;
                    } else {
                        // A wiped-out army leaves the board; if it was the acting unit, the turn
                        // first moves on to the next player army.
                        if(armyCounts[boardGrid[targetRow][targetCol]] <= 0){
                            if(boardGrid[targetRow][targetCol] == playerUnitIndex){
                                // The dead army is the one whose turn it is. The next one is
                                // picked while its code is still on the board, because
                                // chooseNextArmy reads (unitX, unitY) and that cell is cleared right
                                // after.
                                chooseNextArmy(true);// choose the player's next army

                                boardGrid[targetRow][targetCol] = -1;

                                for (loopI = 0; loopI < 5; loopI++) {
                                    for (loopJ = 0; loopJ < 5; loopJ++) {
                                        if(boardGrid[loopI][loopJ] == playerUnitIndex){
                                            unitX = loopI;
                                            unitY = loopJ;
                                            cursorX = loopI;
                                            cursorY = loopJ;
                                        }
                                    }
                                }
                            } else {
                                boardGrid[targetRow][targetCol] = -1;
                            }
                        }

                        // The player acts next, by the same rule as after an enemy walk.
                        if(boardGrid[unitX][unitY] == 1 || boardGrid[unitX][unitY] == 2){
                            subState = 23;
                        } else{
                            if((unitX > 0 && boardGrid[unitX - 1][unitY] >= 5) || (unitX < 4 && boardGrid[unitX + 1][unitY] >= 5) ||
                                    (unitY > 0 && boardGrid[unitX][unitY - 1] >= 5) || (unitY < 4 && boardGrid[unitX][unitY + 1] >= 5)){
                                subState = 23;
                            } else{
                                subState = 21;
                            }
                        }

                        // The enemy that just attacked still stands at (enemyRow, enemyCol), so
                        // the rotation continues from it and the scan below finds the next one.
                        chooseNextArmy(false);// choose the acting enemy army

                        for (loopI = 0; loopI < 5; loopI++) {
                            for (loopJ = 0; loopJ < 5; loopJ++) {
                                if(boardGrid[loopI][loopJ] == (5 + enemyUnitIndex)){
                                    enemyRow = loopI;
                                    enemyCol = loopJ;
                                }
                            }
                        }
                    }
                } else if(returnState == 24){
                    // The player's hit follows the same rule. Damage is current soldiers times
                    // attack per soldier; 10 soldiers of type 1 at base attack 5 add 50. The enemy
                    // army keeps enemyStartCounts minus total damage divided by health per soldier.
                    enemyDamage[boardGrid[cursorX][cursorY] - 5] += (armyCounts[boardGrid[unitX][unitY]] * playerAttack[boardGrid[unitX][unitY]]);

                    enemyCounts[boardGrid[cursorX][cursorY] - 5] = (enemyStartCounts[boardGrid[cursorX][cursorY] - 5] - (enemyDamage[boardGrid[cursorX][cursorY] - 5] / enemyMaxHp[boardGrid[cursorX][cursorY] - 5]));

                    if(enemyCounts[boardGrid[cursorX][cursorY] - 5] <= 0){
                        enemyCounts[boardGrid[cursorX][cursorY] - 5] = 0;
                    }

                    // All five enemy counts at 0 wins the battle.
                    if(enemyCounts[0] == 0 && enemyCounts[1] == 0 && enemyCounts[2] == 0 && enemyCounts[3] == 0 && enemyCounts[4] == 0){
                        boardGrid[cursorX][cursorY] = -1;
                        subState = 41;
                    } else {
                        try {
                            if(enemyCounts[boardGrid[cursorX][cursorY] - 5] <= 0){
                                if(boardGrid[cursorX][cursorY] == (5 + enemyUnitIndex)){
                                    // As on the player side, the next enemy is picked while the
                                    // dead army's code still sits in its cell, since
                                    // chooseNextArmy(false) reads it.
                                    chooseNextArmy(false);// choose the acting enemy army

                                    boardGrid[cursorX][cursorY] = -1;

                                    for (loopI = 0; loopI < 5; loopI++) {
                                        for (loopJ = 0; loopJ < 5; loopJ++) {
                                            if(boardGrid[loopI][loopJ] == (5 + enemyUnitIndex)){
                                                enemyRow = loopI;
                                                enemyCol = loopJ;
                                            }
                                        }
                                    }
                                } else {
                                    boardGrid[cursorX][cursorY] = -1;
                                }
                            }
                        } catch( Exception e){
                            System.out.println("error =============================: " + e.toString());
                        }

                        // After the player's hit, the next player army is picked from the
                        // attacker's cell and computeMove gives the enemy its turn.
                        chooseNextArmy(true);// choose the player's next army

                        for (loopI = 0; loopI < 5; loopI++) {
                            for (loopJ = 0; loopJ < 5; loopJ++) {
                                if(boardGrid[loopI][loopJ] == playerUnitIndex){
                                    unitX = loopI;
                                    unitY = loopJ;
                                    cursorX = loopI;
                                    cursorY = loopJ;
                                }
                            }
                        }

                        computeMove();
                    }
                }

                moveCounter = 0;

                animFrame = 0;
            }

            break;
        case 40:
        case 41:
            // The result banner stays for three 1500 ms frames, about 4.5 s.
            frameDelay = 1500;

            animFrame++;

            if(animFrame >= 3){
                // A defeat ends the game: battle images go, map and icon images reload, and the
                // title returns. nextState 0 sends state 1 through its setup again, resetting the
                // menu selection.
                if(subState == 40){
                    subState = 0;
                    playState = 1;
                    nextState = 0;
                    peopleImage = null;

                    abulletImage = null;
                    ebulletImage = null;
                    warMapImage = null;
                    boomImage = null;
                    overImage = null;
                    System.gc();

                    border2Image = ResLoad("border2.png");
                    for (loopI = 0; loopI < buildImages.length; loopI++){
                        buildImages[loopI] = ResLoad("build" + loopI + ".png");
                    }

                    cursorImage = ResLoad("cursor.png");
                    timeImage = ResLoad("time.png");
                    headImage = ResLoad("head.png");

                    logoImage = ResLoad("title.png");
                } else {
                    // A victory counts the cells marked 20; three ends the game with the same
                    // return to the title, and fewer go back to the main map with its images
                    // reloaded.
                    moveCounter = 0;
                    for (loopI = 0; loopI < 6; loopI++) {
                        for (loopJ = 0; loopJ < 6; loopJ++) {
                            if (grid[loopI][loopJ] == 20) {
                                moveCounter++;
                            }
                        }
                    }

                    if (moveCounter >= 3) {
                        nextState = 0;
                        subState = 0;
                        playState = 1;
                        peopleImage = null;

                        abulletImage = null;
                        ebulletImage = null;
                        warMapImage = null;
                        boomImage = null;
                        overImage = null;
                        System.gc();

                        border2Image = ResLoad("border2.png");
                        for (loopI = 0; loopI < buildImages.length; loopI++){
                            buildImages[loopI] = ResLoad("build" + loopI + ".png");
                        }

                        cursorImage = ResLoad("cursor.png");
                        timeImage = ResLoad("time.png");
                        headImage = ResLoad("head.png");

                        logoImage = ResLoad("title.png");
                    } else {
                        // The surviving counts stay in armyCounts for the rest of the game.
                        subState = 0;
                        playState = 20;
                        peopleImage = null;

                        abulletImage = null;
                        ebulletImage = null;
                        warMapImage = null;
                        boomImage = null;
                        overImage = null;
                        System.gc();

                        border2Image = ResLoad("border2.png");
                        for (loopI = 0; loopI < buildImages.length; loopI++){
                            buildImages[loopI] = ResLoad("build" + loopI + ".png");
                        }

                        cursorImage = ResLoad("cursor.png");
                        timeImage = ResLoad("time.png");
                        headImage = ResLoad("head.png");
                        bgImage = ResLoad("bg.png");
                        menuBgImage = ResLoad("menuBg.png");
                    }
                }
            }
            break;
        default:
            break;
        }
    }


    /** Save game */
    private boolean saveGame() {
        int arrayIndex;
        // Fixed 200-byte record. gold is at 0. armyCounts sit at 10, 15, 20, 25, 30 and waitingRecruits
        // at 40 to 60, four bytes each in a five-byte slot. Single bytes from 70 hold menuRow,
        // month, day, returnState, purchaseFlag, missionFlag, drawX, drawY, unitX, unitY, loopI,
        // loopJ and moveCounter (70 to 82). Then come territoryLevels 83 to 87, upgradeFlags 88 to 92,
        // buildingLevels 93 to 95, grid 96 to 131 and boardGrid 132 to 156. loadGame reads the same
        // offsets, so both must change together.
        final byte[] data = new byte[200];

        writeInt(data, 0, gold);

        for (loopI = 0, loopJ = 10; loopI < armyCounts.length; loopI++, loopJ += 5) {
            writeInt(data, loopJ, armyCounts[loopI]);
        }

        for (loopI = 0, loopJ = 40; loopI < waitingRecruits.length; loopI++, loopJ += 5) {
            writeInt(data, loopJ, waitingRecruits[loopI]);
        }

        arrayIndex = 70;

        // Single-byte fields keep only the low 8 bits and loadGame reads them back as signed
        // bytes, so values from -128 to 127 round-trip, which covers the grid's -1 and 20.
        data[arrayIndex++] = (byte) menuRow;
        data[arrayIndex++] = (byte) month;
        data[arrayIndex++] = (byte) day;
        data[arrayIndex++] = (byte) returnState;
        data[arrayIndex++] = (byte) purchaseFlag;
        data[arrayIndex++] = (byte) missionFlag;

        data[arrayIndex++] = (byte) drawX;
        data[arrayIndex++] = (byte) drawY;
        data[arrayIndex++] = (byte) unitX;
        data[arrayIndex++] = (byte) unitY;
        // loopI and loopJ hold 5 and 65 here, left over from the waitingRecruits loop.
        data[arrayIndex++] = (byte) loopI;
        data[arrayIndex++] = (byte) loopJ;
        data[arrayIndex++] = (byte) moveCounter;

        for (loopI = 0; loopI < territoryLevels.length; loopI++) {
            data[arrayIndex++] = (byte) territoryLevels[loopI];
        }

        for (loopI = 0; loopI < upgradeFlags.length; loopI++) {
            data[arrayIndex++] = (byte) upgradeFlags[loopI];
        }

        for (loopI = 0; loopI < buildingLevels.length; loopI++) {
            data[arrayIndex++] = (byte) buildingLevels[loopI];
        }

        for (loopI = 0; loopI < 6; loopI++) {
            for (loopJ = 0; loopJ < 6; loopJ++) {
                data[arrayIndex++] = (byte) grid[loopI][loopJ];
            }
        }

        for (loopI = 0; loopI < 5; loopI++) {
            for (loopJ = 0; loopJ < 5; loopJ++) {
                data[arrayIndex++] = (byte) boardGrid[loopI][loopJ];
            }
        }

        try {
            // The store is created on first use. setRecord replaces record 1; when no record 1
            // exists, addRecord writes the data instead, and the first record in a store gets id
            // 1, which loadGame reads.
            RecordStore rs = RecordStore.openRecordStore("game2", true);
            boolean saved = true;
            try
            {
                rs.setRecord(1, data, 0, data.length);
            }
            catch (InvalidRecordIDException e)
            {
                try
                {
                    rs.addRecord(data, 0, data.length);
                }
                catch (Exception ex1)
                {
                    saved = false;
                }
            }
            catch (Exception ex)
            {
                saved = false;
            }

            // A failure to write, open or close the store returns false; the store is closed
            // either way.
            rs.closeRecordStore();

            return saved;
        } catch (Exception e) {
            return false;
        }
    }

    /** Read a little-endian int from the record data */
    private int readInt(byte[] data, int startPos) {
        // Java bytes are signed, so each is lifted into 0 to 255 before the four are combined low
        // byte first. Example: bytes 16, 39, 0, 0 give 16 + 39 × 256 = 10000.
        int buf1 = data[startPos];
        if (buf1 < 0) {
            buf1 = 256 + buf1;
        }

        int buf2 = data[startPos + 1];
        if (buf2 < 0) {
            buf2 = 256 + buf2;
        }

        int buf3 = data[startPos + 2];
        if (buf3 < 0) {
            buf3 = 256 + buf3;
        }

        int buf4 = data[startPos + 3];
        if (buf4 < 0) {
            buf4 = 256 + buf4;
        }
        return buf1 + (buf2 << 8) + (buf3 << 16) + (buf4 << 24);
    }

    /** Load the saved game from the record store */
    private boolean loadGame() {
        int arrayIndex;
        byte[] data;
        try {
            // Opening with true creates an empty store when none exists; getRecord(1) then throws
            // and the catch returns false, which the menus report as no saved game.
            RecordStore rs = RecordStore.openRecordStore("game2", true);

            try {
                data = rs.getRecord(1);
            } finally {
                // The store is closed even when the read throws.
                rs.closeRecordStore();
            }

            // A record of any other length is refused before any field is changed.
            if (data.length != 200) {
                return false;
            }

            // Fields are read from the offsets saveGame wrote, into the arrays made in state -1.
            gold = readInt(data, 0);

            for (loopI = 0, loopJ = 10; loopI < armyCounts.length; loopI++, loopJ += 5) {
                armyCounts[loopI] = readInt(data, loopJ);
            }

            for (loopI = 0, loopJ = 40; loopI < waitingRecruits.length; loopI++, loopJ += 5) {
                waitingRecruits[loopI] = readInt(data, loopJ);
            }

            arrayIndex = 70;

            // Single bytes come back sign-extended, matching the casts in saveGame.
            menuRow = data[arrayIndex++];

            month = data[arrayIndex++];
            day = data[arrayIndex++];
            returnState = data[arrayIndex++];
            purchaseFlag = data[arrayIndex++];
            missionFlag = data[arrayIndex++];

            drawX = data[arrayIndex++];
            drawY = data[arrayIndex++];
            unitX = data[arrayIndex++];
            unitY = data[arrayIndex++];
            loopI = data[arrayIndex++];
            loopJ = data[arrayIndex++];
            moveCounter = data[arrayIndex++];

            for (loopI = 0; loopI < territoryLevels.length; loopI++) {
                territoryLevels[loopI] = data[arrayIndex++];
            }

            for (loopI = 0; loopI < upgradeFlags.length; loopI++) {
                upgradeFlags[loopI] = data[arrayIndex++];
            }

            for (loopI = 0; loopI < buildingLevels.length; loopI++) {
                buildingLevels[loopI] = data[arrayIndex++];
            }

            for (loopI = 0; loopI < 6; loopI++) {
                for (loopJ = 0; loopJ < 6; loopJ++) {
                    grid[loopI][loopJ] = data[arrayIndex++];
                }
            }

            for (loopI = 0; loopI < 5; loopI++) {
                for (loopJ = 0; loopJ < 5; loopJ++) {
                    boardGrid[loopI][loopJ] = data[arrayIndex++];
                }
            }

            return true;
        } catch (Exception e) {
            System.out.println("loadGame error: " + e.toString());
            return false;
        }
    }

    /** Exit the game */
    private void exitGame(){
        // Setting paused ends run's loop at its next check.
        paused = true;

        HeroMIDlet.exitRequested = true;
    }

    /** Initialize variables for a new game */
    private void resetGame() {
        // Sets up a new game. The arrays from state -1 must already exist, and difficulty must be
        // set first because it picks the starting gold.
        scrollOffset = 0;

        // The calendar starts on day 1 of month 1, with 1000 income and the map cursor on the
        // skills row (menuRow 1).
        month = 1;
        day = 1;
        income = 1000;
        menuRow = 1;

        subState = 0;
        returnState = 0;

        purchaseFlag= 0;
        missionFlag = 0;
        // inGame stays false until the story ends or is skipped.
        inGame = false;

        drawX = 0;
        drawY = 0;
        unitX = 0;
        unitY = 0;
        loopI = 0;
        loopJ = 0;

        moveCounter = 0;

        // buildingLevels[0] and [1] run from 1 to 3 and start at 1; buildingLevels[2] runs from 0 to 2
        // and starts at 0.
        buildingLevels[0] = 1;
        buildingLevels[1] = 1;
        buildingLevels[2] = 0;

        for (loopI = 0; loopI < territoryLevels.length; ++loopI) {
            territoryLevels[loopI] = 0;

            playerMaxHp[loopI] = 0;
            enemyMaxHp[loopI] = 0;

            playerAttack[loopI] = 0;
            enemyAttack[loopI] = 0;
        }

        for (loopI = 0; loopI < upgradeFlags.length; ++loopI) {
            upgradeFlags[loopI] = 0;
        }

        for (loopI = 0; loopI < 6; ++loopI) {
            for (loopJ = 0; loopJ < 6; ++loopJ) {
                grid[loopI][loopJ] = 0;
            }
        }

        // Place three enemy bases at distinct random cells
        for (loopJ = 3, loopI = 0; loopI < loopJ; ++loopI) {
            unitX = randomInt(6);
            unitY = randomInt(6);

            // Each roll that lands on a cell already holding a base raises the loop bound by one.
            // Example: rolls (2, 3), (2, 3), (4, 1), (0, 5) take four passes and leave three
            // bases.
            if (grid[unitX][unitY] == -1) {
                ++loopJ;
            }

            grid[unitX][unitY] = -1;
        }

        for (loopI = 0; loopI < waitingRecruits.length; ++loopI) {
            waitingRecruits[loopI] = 0;
        }

        for (loopI = 0; loopI < armyCounts.length; ++loopI) {
            // A new game starts with 2 soldiers each of types 0 and 1 and no enemies.
            if (loopI < 2) {
                armyCounts[loopI] = 2;
            } else {
                armyCounts[loopI] = 0;
            }

            enemyCounts[loopI] = 0;
        }

        // Starting gold by difficulty: 20000, 10000 or 7000.
        switch (difficulty) {
        case 0://容易
            gold = 20000;
            break;
        case 1:
            gold = 10000;
            break;
        case 2:
            gold = 7000;
            break;
        default:
            break;
        }
    }

    /** Initialize the battle map variables */
    private void initMap() {
        // Clears the battle board. fromExploration starts false, so a battle rolls its own enemies
        // unless exploration sets the flag.
        fromExploration = false;

        // Both texts get a placeholder name; updateBattle case 0 replaces titleText on the first
        // map frame.
        titleText = BUILDING_NAMES[0][0];
        dialogText = BUILDING_NAMES[0][0];

        animFrame = 0;

        for (loopI = 0; loopI < 5; loopI++){
            for (loopJ = 0; loopJ < 5; loopJ++){
                boardGrid[loopI][loopJ] = -1;
            }
        }

        // Start counts and damage totals are cleared; battle setup fills them again.
        for (loopI = 0; loopI < playerStartCounts.length; loopI++) {
            playerStartCounts[loopI] = 0;
            enemyStartCounts[loopI] = 0;

            playerDamage[loopI] = 0;
            enemyDamage[loopI] = 0;
        }
    }

    /** Choose the next player (true) or enemy (false) army to act */
    private void chooseNextArmy(boolean player){
        // From the acting army's code, the search tries the next lower type and wraps from 0 to 4,
        // taking the first type with soldiers; if none has any, the index stays on the current
        // type. Example: from type 2 with only types 0 and 4 alive, it tries 1, then 0, and picks
        // 0.
        if(player){
            if(boardGrid[unitX][unitY] == 4){
                if (armyCounts[3] > 0) {
                    playerUnitIndex = 3;
                } else if (armyCounts[2] > 0) {
                    playerUnitIndex = 2;
                } else if (armyCounts[1] > 0) {
                    playerUnitIndex = 1;
                } else if (armyCounts[0] > 0) {
                    playerUnitIndex = 0;
                } else {
                    playerUnitIndex = 4;
                }
            } else if (boardGrid[unitX][unitY] == 3) {
                if (armyCounts[2] > 0) {
                    playerUnitIndex = 2;
                } else if (armyCounts[1] > 0) {
                    playerUnitIndex = 1;
                } else if (armyCounts[0] > 0) {
                    playerUnitIndex = 0;
                } else if (armyCounts[4] > 0) {
                    playerUnitIndex = 4;
                } else {
                    playerUnitIndex = 3;
                }
            } else if (boardGrid[unitX][unitY] == 2) {
                if (armyCounts[1] > 0) {
                    playerUnitIndex = 1;
                } else if (armyCounts[0] > 0) {
                    playerUnitIndex = 0;
                } else if (armyCounts[4] > 0) {
                    playerUnitIndex = 4;
                } else if (armyCounts[3] > 0) {
                    playerUnitIndex = 3;
                } else {
                    playerUnitIndex = 2;
                }
            } else if (boardGrid[unitX][unitY] == 1) {
                if (armyCounts[0] > 0) {
                    playerUnitIndex = 0;
                } else if (armyCounts[4] > 0) {
                    playerUnitIndex = 4;
                } else if (armyCounts[3] > 0) {
                    playerUnitIndex = 3;
                } else if (armyCounts[2] > 0) {
                    playerUnitIndex = 2;
                } else {
                    playerUnitIndex = 1;
                }
            } else if (boardGrid[unitX][unitY] == 0) {
                if (armyCounts[4] > 0) {
                    playerUnitIndex = 4;
                } else if (armyCounts[3] > 0) {
                    playerUnitIndex = 3;
                } else if (armyCounts[2] > 0) {
                    playerUnitIndex = 2;
                } else if (armyCounts[1] > 0) {
                    playerUnitIndex = 1;
                } else {
                    playerUnitIndex = 0;
                }
            } else {
                System.out.println("chooseNextArmy(true) error!");
            }

        } else{
            // Enemy codes 5 to 9 follow the same order over enemyCounts.
            if (boardGrid[enemyRow][enemyCol] == 9) {
                if (enemyCounts[3] > 0) {
                    enemyUnitIndex = 3;
                } else if (enemyCounts[2] > 0) {
                    enemyUnitIndex = 2;
                } else if (enemyCounts[1] > 0) {
                    enemyUnitIndex = 1;
                } else if (enemyCounts[0] > 0) {
                    enemyUnitIndex = 0;
                } else {
                    enemyUnitIndex = 4;
                }
            } else if (boardGrid[enemyRow][enemyCol] == 8) {
                if (enemyCounts[2] > 0) {
                    enemyUnitIndex = 2;
                } else if (enemyCounts[1] > 0) {
                    enemyUnitIndex = 1;
                } else if (enemyCounts[0] > 0) {
                    enemyUnitIndex = 0;
                } else if (enemyCounts[4] > 0) {
                    enemyUnitIndex = 4;
                } else {
                    enemyUnitIndex = 3;
                }
            } else if (boardGrid[enemyRow][enemyCol] == 7) {
                if (enemyCounts[1] > 0) {
                    enemyUnitIndex = 1;
                } else if (enemyCounts[0] > 0) {
                    enemyUnitIndex = 0;
                } else if (enemyCounts[4] > 0) {
                    enemyUnitIndex = 4;
                } else if (enemyCounts[3] > 0) {
                    enemyUnitIndex = 3;
                } else {
                    enemyUnitIndex = 2;
                }
            } else if (boardGrid[enemyRow][enemyCol] == 6) {
                if (enemyCounts[0] > 0) {
                    enemyUnitIndex = 0;
                } else if (enemyCounts[4] > 0) {
                    enemyUnitIndex = 4;
                } else if (enemyCounts[3] > 0) {
                    enemyUnitIndex = 3;
                } else if (enemyCounts[2] > 0) {
                    enemyUnitIndex = 2;
                } else {
                    enemyUnitIndex = 1;
                }
            } else if (boardGrid[enemyRow][enemyCol] == 5) {
                if (enemyCounts[4] > 0) {
                    enemyUnitIndex = 4;
                } else if (enemyCounts[3] > 0) {
                    enemyUnitIndex = 3;
                } else if (enemyCounts[2] > 0) {
                    enemyUnitIndex = 2;
                } else if (enemyCounts[1] > 0) {
                    enemyUnitIndex = 1;
                } else {
                    enemyUnitIndex = 0;
                }
            } else {
                // A cell without an enemy code prints a message and leaves enemyUnitIndex
                // unchanged.
                System.out.println("chooseNextArmy(false) error!");
            }
        }

    }

    /** Decide the move or attack of the acting enemy army */
    private void computeMove(){
        // Sets the acting enemy's target cell and the subState that carries out its move or
        // attack.
        try{
            // The loop keeps the last type with soldiers, so the target is the player's highest
            // surviving type.
            int strongestArmy = 0;

            for (loopI = 0; loopI < armyCounts.length; loopI++) {
                if(armyCounts[loopI] > 0){
                    strongestArmy = loopI;
                }
            }

            // Ranged enemies (codes 6 and 7) shoot that army directly from where they stand.
            if(boardGrid[enemyRow][enemyCol] == 6 || boardGrid[enemyRow][enemyCol] == 7){
                for (loopI = 0; loopI < 5; loopI++) {
                    for (loopJ = 0; loopJ < 5; loopJ++){
                        if(boardGrid[loopI][loopJ] == strongestArmy){
                            targetRow = loopI;
                            targetCol = loopJ;

                            subState = 26;
                        }
                    }
                }
            }else if(boardGrid[enemyRow][enemyCol] == 5 || boardGrid[enemyRow][enemyCol] == 8 || boardGrid[enemyRow][enemyCol] == 9){
                // A melee enemy with a player unit beside it attacks that unit, checking x - 1, x
                // + 1, y - 1 and y + 1 in order.
                if(enemyRow > 0 && boardGrid[enemyRow - 1][enemyCol] >= 0 && boardGrid[enemyRow - 1][enemyCol] < 5){
                    targetRow = enemyRow - 1;
                    targetCol = enemyCol;

                    subState = 26;
                } else if(enemyRow < 4 && boardGrid[enemyRow + 1][enemyCol] >= 0 && boardGrid[enemyRow + 1][enemyCol] < 5){
                    targetRow = enemyRow + 1;
                    targetCol = enemyCol;

                    subState = 26;
                } else if(enemyCol > 0 && boardGrid[enemyRow][enemyCol - 1] >= 0 && boardGrid[enemyRow][enemyCol - 1] < 5){
                    targetRow = enemyRow;
                    targetCol = enemyCol - 1;

                    subState = 26;
                } else if(enemyCol < 4 && boardGrid[enemyRow][enemyCol + 1] >= 0 && boardGrid[enemyRow][enemyCol + 1] < 5){
                    targetRow = enemyRow;
                    targetCol = enemyCol + 1;

                    subState = 26;
                } else{
                    // Otherwise it walks toward the cell of the player's highest type.
                    for (loopI = 0; loopI < 5; loopI++) {
                        for (loopJ = 0; loopJ < 5; loopJ++){
                            if(boardGrid[loopI][loopJ] == strongestArmy){
                                if(boardGrid[enemyRow][enemyCol] == 5){
                                    // Code 5 moves one cell toward the target, trying y before x,
                                    // and failing that any free neighbor in the same order.
                                    if(enemyCol > 0 && enemyCol > loopJ && boardGrid[enemyRow][enemyCol - 1] < 0){
                                        targetRow = enemyRow;
                                        targetCol = enemyCol - 1;
                                    } else if(enemyCol < 4 && enemyCol < loopJ && boardGrid[enemyRow][enemyCol + 1] < 0){
                                        targetRow = enemyRow;
                                        targetCol = enemyCol + 1;
                                    } else if(enemyRow > 0 && enemyRow > loopI && boardGrid[enemyRow - 1][enemyCol] < 0){
                                        targetRow = enemyRow - 1;
                                        targetCol = enemyCol;
                                    } else if(enemyRow < 4 && enemyRow < loopI && boardGrid[enemyRow + 1][enemyCol] < 0){
                                        targetRow = enemyRow + 1;
                                        targetCol = enemyCol;
                                    } else if(enemyCol > 0 && boardGrid[enemyRow][enemyCol - 1] < 0){
                                        targetRow = enemyRow;
                                        targetCol = enemyCol - 1;
                                    } else if(enemyCol < 4 && boardGrid[enemyRow][enemyCol + 1] < 0){
                                        targetRow = enemyRow;
                                        targetCol = enemyCol + 1;
                                    } else if(enemyRow > 0 && boardGrid[enemyRow - 1][enemyCol] < 0){
                                        targetRow = enemyRow - 1;
                                        targetCol = enemyCol;
                                    } else if(enemyRow < 4 && boardGrid[enemyRow + 1][enemyCol] < 0){
                                        targetRow = enemyRow + 1;
                                        targetCol = enemyCol;
                                    }
                                } else{
                                    // Codes 8 and 9 first try a two-cell move along y, then along
                                    // x, when both cells are free and the target is more than one
                                    // cell away; otherwise they use the one-cell rules.
                                    if(enemyCol > loopJ + 1 && enemyCol > 1 && boardGrid[enemyRow][enemyCol - 1] < 0 && boardGrid[enemyRow][enemyCol - 2] < 0){
                                        targetRow = enemyRow;
                                        targetCol = enemyCol - 2;
                                    } else if(enemyCol < loopJ - 1 && enemyCol < 3 && boardGrid[enemyRow][enemyCol + 1] < 0 && boardGrid[enemyRow][enemyCol + 2] < 0){
                                        targetRow = enemyRow;
                                        targetCol = enemyCol + 2;
                                    } else if(enemyRow > loopI + 1 && enemyRow > 1 && boardGrid[enemyRow - 1][enemyCol] < 0 && boardGrid[enemyRow - 2][enemyCol] < 0){
                                        targetRow = enemyRow - 2;
                                        targetCol = enemyCol;
                                    } else if(enemyRow < loopI - 1 && enemyRow < 3 && boardGrid[enemyRow + 1][enemyCol] < 0 && boardGrid[enemyRow + 2][enemyCol] < 0){
                                        targetRow = enemyRow + 2;
                                        targetCol = enemyCol;
                                    } else if(enemyCol > 0 && enemyCol > loopJ && boardGrid[enemyRow][enemyCol - 1] < 0){
                                        targetRow = enemyRow;
                                        targetCol = enemyCol - 1;
                                    } else if(enemyCol < 4 && enemyCol < loopJ && boardGrid[enemyRow][enemyCol + 1] < 0){
                                        targetRow = enemyRow;
                                        targetCol = enemyCol + 1;
                                    } else if(enemyRow > 0 && enemyRow > loopI && boardGrid[enemyRow - 1][enemyCol] < 0){
                                        targetRow = enemyRow - 1;
                                        targetCol = enemyCol;
                                    } else if(enemyRow < 4 && enemyRow < loopI && boardGrid[enemyRow + 1][enemyCol] < 0){
                                        targetRow = enemyRow + 1;
                                        targetCol = enemyCol;
                                    } else if(enemyCol > 0 && boardGrid[enemyRow][enemyCol - 1] < 0){
                                        targetRow = enemyRow;
                                        targetCol = enemyCol - 1;
                                    } else if(enemyCol < 4 && boardGrid[enemyRow][enemyCol + 1] < 0){
                                        targetRow = enemyRow;
                                        targetCol = enemyCol + 1;
                                    } else if(enemyRow > 0 && boardGrid[enemyRow - 1][enemyCol] < 0){
                                        targetRow = enemyRow - 1;
                                        targetCol = enemyCol;
                                    } else if(enemyRow < 4 && boardGrid[enemyRow + 1][enemyCol] < 0){
                                        targetRow = enemyRow + 1;
                                        targetCol = enemyCol;
                                    }
                                }

                                // subState 25 starts the walk animation.
                                subState = 25;

                            }
                        }
                    }
                }
            }
            else{
                System.out.println("computeMove error!");
            }

        } catch(Exception e){
            System.out.println("computeMove() error!");
        }

    }

    /** Write a little-endian int into the record data */
    private void writeInt(byte[] data, int startPos, int value) {
        // Writes the low byte first, the order readInt expects. Example: 10000 becomes 16, 39, 0,
        // 0.
        data[startPos] = (byte) (value & 0xFF);
        data[startPos + 1] = (byte) ((value >> 8) & 0xFF);
        data[startPos + 2] = (byte) ((value >> 16) & 0xFF);
        data[startPos + 3] = (byte) (value >> 24);
    }

    /** Update player's money and other things*/
    private void advanceTurn(int endDay) {
        // Daily income: buildingLevels[0] gives 1000, 2000 or 4000 at levels 1 to 3, and
        // buildingLevels[2] adds 100 or 500 at levels 1 and 2. Levels 2 and 1 give 2100.
        int dailyIncome = 0;

        if (buildingLevels[0] == 1) {
            dailyIncome += 1000;
        }
        else if (buildingLevels[0] == 2) {
            dailyIncome += 2000;
        }
        else if (buildingLevels[0] == 3) {
            dailyIncome += 4000;
        }

        if (buildingLevels[2] == 1) {
            dailyIncome += 100;
        }
        else if (buildingLevels[2] == 2) {
            dailyIncome += 500;
        }

        // endDay 0 only refreshes income; any other value ends the day.
        if (endDay == 0) {
            // Called with 0 after loading and after each purchase, so the map shows the income of
            // the current levels.
            income = dailyIncome;
        } else {
            // A month has 28 days. month wraps from 12 back to 1, which also restarts the
            // month-based enemy tiers.
            ++day;

            // Day 29 starts the next month at day 1.
            if (day > 28) {
                if (day%7 == 0) {
                    waitingRecruits[0] += 10 * territoryLevels[0];
                    waitingRecruits[1] += 8 * territoryLevels[1];
                    waitingRecruits[2] += 4 * territoryLevels[2];
                    waitingRecruits[3] += 2 * territoryLevels[3];
                    waitingRecruits[4] += 1 * territoryLevels[4];
                }

                day = 1;
                ++month;

                if (month >= 12) {
                    month = 1;
                }
            }

            // On days 7, 14, 21 and 28 each type gains 10, 8, 4, 2 or 1 recruits per territory
            // level. Example: territory 0 at level 2 adds 20 type-0 recruits.
            if (day%7 == 0) {
                waitingRecruits[0] += 10 * territoryLevels[0];
                waitingRecruits[1] += 8 * territoryLevels[1];
                waitingRecruits[2] += 4 * territoryLevels[2];
                waitingRecruits[3] += 2 * territoryLevels[3];
                waitingRecruits[4] += 1 * territoryLevels[4];
            }

            // Gold is capped at 99999, as elsewhere.
            gold += dailyIncome;

            if (gold > 99999){
                gold = 99999;
            }

            // Clearing both flags allows one mission and one purchase on the new day.
            purchaseFlag = 0;
            missionFlag = 0;
        }
    }

    /** clear the background */
    private void clearBackground(final Graphics g ) {
        // Fills the screen black and leaves a full-screen clip for the drawing that follows.
        g.setClip(0,0,SCREEN_WIDTH,SCREEN_HEIGHT);
        g.setColor(0);
        g.fillRect(transX, transY, SCREEN_WIDTH, SCREEN_HEIGHT);
        g.setClip(transX,transY,SCREEN_WIDTH, SCREEN_HEIGHT);
    }

    /** Wrap text */
    private void wrapText(final String text, final int wrapWidth) {
        // Splits text into messageLines with findLineBreak; a newline ends a line and is dropped,
        // and the text after the last break becomes the final line. Example: "ab\ncd" within the
        // width gives the lines "ab" and "cd".
        String rest = text;
        // The previous Vector is replaced, so earlier screens' lines are gone.
        messageLines = null;
        messageLines = new Vector();
        while (true) {
            int position = findLineBreak(rest, wrapWidth);
            if (position == 0) {
                messageLines.addElement(rest);
                break;
            } else {
                String line;
                if(rest.charAt(position - 1) == '\n') {
                    line = rest.substring(0, position - 1);
                } else {
                    line = rest.substring(0, position);
                }

                messageLines.addElement(line);
                // The rest starts at the returned index, which is past the dropped newline when
                // there was one.
                rest = rest.substring(position, rest.length() );
            }
        }
    }

    /** Find a line break point in the text.
     ** @return The char index of the line break, or 0 if the whole text fits.
     */
    private int findLineBreak(final String text, final int wrapWidth) {
        // Returns the length of the next line, plus one when a newline ends it, or 0 when the rest
        // fits. It writes the shared loopI, so a caller must not be looping on loopI.
        int result = 0;
        int sum = 0;
        for(loopI = 0; loopI < text.length(); loopI++) {
            if(text.charAt(loopI) == '\n') {//If you encounter a newline
                // A newline at index 0 returns 1, which gives an empty line.
                if(loopI == 0) {
                    return result + 1; // Remove newline
                } else {
                    // result is i - 1 here, so i + 1 is returned and wrapText drops the newline at
                    // index i.
                    return result + 2;
                }
            }

            sum += font.charWidth(text.charAt(loopI));
            // When character i overflows, i is returned, so the line holds the first i characters.
            // Example: with 6-pixel characters and a width of 20, the fourth character overflows
            // and three fit. If the first character alone overflows, 1 is returned.
            if (sum > wrapWidth) {
                return result + 1;
            }
            result = loopI;
        }

        return 0;
    }

    /** Draw a multi digit number  */
    private void drawNumber(Graphics graphics, int number, int x, int y) {
        // Draws up to five digits from the numImage strip, one 6 × 7 clip per digit; numbers above
        // 99999 draw nothing.
        if(number <= 9){
            graphics.setClip(x, y, 6, 7);
            graphics.drawImage(numImage, x - 6 * (number), y, ANCHOR_TOP_LEFT);
        } else if (number >= 10 && number <= 99) {
            graphics.setClip(x, y, 6, 7);
            graphics.drawImage(numImage, x - 6 * (number / 10), y, ANCHOR_TOP_LEFT);

            graphics.setClip(x + 6, y, 6, 7);
            graphics.drawImage(numImage, x + 6 - 6 * (number - (number / 10) * 10), y, ANCHOR_TOP_LEFT);
        } else if (number >= 100 && number <= (999)) {
            graphics.setClip(x, y, 6, 7);
            graphics.drawImage(numImage, x - 6 * (number / 100), y, ANCHOR_TOP_LEFT);

            // Each later digit is (number mod divisor) / (divisor / 10). Example: 472 gives 4,
            // then 72 / 10 = 7, then 2 / 1 = 2.
            for(int digit = 1, divisor = 100; digit <= 2; digit++, divisor /= 10) {
                graphics.setClip(x + 6 * digit, y, 6, 7);
                graphics.drawImage(numImage, x + 6 * digit - 6 * ((number - (number / divisor) * divisor) / (divisor / 10)), y, ANCHOR_TOP_LEFT);
            }
        } else if (number >= 1000 && number <= 9999) {
            graphics.setClip(x, y, 6, 7);
            graphics.drawImage(numImage, x - 6 * (number / 1000), y, ANCHOR_TOP_LEFT);

            for(int digit = 1, divisor = 1000; digit <= 3; digit++, divisor /= 10) {
                graphics.setClip(x + 6 * digit, y, 6, 7);
                graphics.drawImage(numImage, x + 6 * digit - 6 * ((number - (number / divisor) * divisor) / (divisor / 10)), y, ANCHOR_TOP_LEFT);
            }
        } else if (number >= 10000 && number <= (99999)) {
            graphics.setClip(x, y, 6, 7);
            graphics.drawImage(numImage, x - 6 * (number / 10000), y, ANCHOR_TOP_LEFT);

            for(int digit = 1, divisor = 10000; digit <= 4; digit++, divisor /= 10) {
                graphics.setClip(x + 6 * digit, y, 6, 7);
                graphics.drawImage(numImage, x + 6 * digit - 6 * ((number - (number / divisor) * divisor) / (divisor / 10)), y, ANCHOR_TOP_LEFT);
            }
        }

        // Restores the full-screen clip for the caller.
        graphics.setClip(transY, transX, SCREEN_WIDTH, SCREEN_HEIGHT);
    }

    /** Set latency state time to show up and return to the previous state before */
    private void setFrame(final int milliSecond, int nextGameState, final int nextSubState) {
        // Times are in ms and become 100 ms frames, the frame length of the waiting states; a
        // negative time gives -1, which waits for a key. Example: 3000 ms is 30 frames.
        if (milliSecond >= 0) {
            stateTimer = milliSecond/100;//The conversion frame
        } else {
            stateTimer = -1;
        }

        nextState = nextGameState;

        returnState = nextSubState;
    }

    /** Display pop-up dialog */
    private void showMessage(String text, final int milliSecond, int nextGameState, final int nextSubState) {
        // Sets up the one-line box drawn in states 24 and 25; callers set playState themselves.
        // With a null text it switches straight to nextGameState.
        if (text == null || text == "") {
            playState = nextGameState;

            return;
        }

        dialogText = text;

        if (milliSecond >= 0) {
            stateTimer = milliSecond/100;//The conversion frame
        } else {
            stateTimer = -1;
        }

        nextState = nextGameState;

        returnState = nextSubState;
    }

    /** Display text. */
    private void showTextScreen(String text, final int milliSecond, int nextGameState) {
        // Wraps text to 117 pixels for the daily report and sets its timer; returnState is left as
        // it was.
        if (text == null || text == "") {
            playState = nextGameState;

            return;
        }

        wrapText(text, SCREEN_WIDTH - 11);

        scrollOffset = 0;

        if (milliSecond >= 0) {
            stateTimer = milliSecond/100;
        } else {
            stateTimer = -1;
        }

        nextState = nextGameState;
    }

    /** Display the rolling text. */
    private void showScrollText(String text, final int milliSecond, int nextGameState, final int nextSubState) {
        // Wraps text to 110 pixels for the box in states 21 and 23 and records where to return:
        // nextGameState for playState and nextSubState for subState.
        if (text == null || text == "") {
            playState = nextGameState;

            return;
        }

        wrapText(text, SCREEN_WIDTH - 18);

        scrollOffset = 0;

        if (milliSecond >= 0) {
            stateTimer = milliSecond/100;
        } else {
            stateTimer = -1;
        }

        nextState = nextGameState;

        returnState = nextSubState;
    }

    /**
     * Get a random number between 0 (inclusive) and bound (exclusive)
     */
    private int randomInt(int bound) {
        // The unsigned shift clears the sign bit, so the remainder is never negative. The result
        // lies in 0 to bound - 1, and bound must be positive.
        return ((random.nextInt() >>> 1) % bound);
    }

    /** Load image */
    private Image ResLoad(final String imgName) {
        // Loads from /res/ among the application's resources; a failure prints the error and
        // returns null.
        try {
            return Image.createImage("/res/" + imgName );
        } catch (Exception e) {
            System.out.println("img error: "+e.toString());
            return null;
        }
    }

    /**
     * Loads the map, dialog and icon images used before any battle and drops the battle images,
     * which updateBattle case 20 loads later.
     */
    private void loadImages() {
        try {
            bgImage = ResLoad("bg.png");

            border2Image = ResLoad("border2.png");
            border3Image = ResLoad("border3.png");

            for (loopI = 0; loopI < buildImages.length; loopI ++) {
                buildImages[loopI] = ResLoad("build" + loopI + ".png");
            }

            cursorImage = ResLoad("cursor.png");

            numImage = ResLoad("num.png");

            timeImage = ResLoad("time.png");

            headImage = ResLoad("head.png");

            mapImage = null;
            mapBorderImage = null;
            peopleImage = null;
            abulletImage = null;
            ebulletImage = null;
            warMapImage = null;
            boomImage = null;
            overImage = null;
            System.gc();

        } catch (Exception e) {
            System.out.println("loadImages() error: " + e.toString());
        }
    }

}
