/*
 * Runs a tile-map action game on an MIDP Canvas. In run, a loop calls handleInputForState and then
 * updateState about every 50 ms while the canvas is shown, then repaints, and paint draws whatever
 * the integer state selects. keyPressed records held keys as bits in the static keyMask, and the
 * handlers clear bits as they use them. Images come from packed .bin resources that lack the PNG
 * signature; several loaders read one image per frame, and images are released by nulling the
 * statics. During play the map cells live in mapSeeds, the visible tiles in a ring-buffered
 * off-screen image, enemies in sprites and projectiles in bullets, while a dialog mode halts play
 * until its pages are read, and progress goes to a RecordStore record.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Runnable supplies run, the frame loop. GameDataTables supplies the stage names, dialogue lines,
 * map layouts, growth tables, stage flags, key help and contact tables read below.
 */
public class GameCanvas extends Canvas
  implements Runnable, GameDataTables {
  /**
   * Its quit is called once, after run leaves its loop.
   */
  private GameMidlet midlet;
  public static Random random;
  public static boolean loaded;
  /**
   * Frame counter shared by many states. The menu states wrap it at 20, and the menu painters use
   * frameTimer / 10 * 2 to shift the arrow icons by 0 or 2 px, so the arrows bob every 10 frames.
   */
  public static int frameTimer;
  public static short screenWidth;
  public static short screenHeight;
  /**
   * Mode selector. paint, handleInputForState and updateState each switch on it, so a new mode
   * needs a case in each place that should act. It starts at 1, the splash that loads the menu
   * images.
   */
  public int state = 1;
  /**
   * Holds 46 or 47: the menu that the help (48) and sound (53) screens go back to.
   */
  private int menuReturnState = 1;
  /**
   * One bit per held key, set in keyPressed. Bits 1 to 512 are the digit keys 0 to 9, and 1024 to
   * 65536 are the negative key codes. keyReleased clears every bit in all states except 46, so
   * outside the main menu a held key stays set until any key is released.
   */
  public static int keyMask;
  public static Image splashImage;
  public static Image splashOverlay;
  /**
   * advanceLevel compares its getCount with levelIndex + 1 before it lets the player move forward,
   * and startPaymentThread sets that count after a status check.
   */
  private PaymentManager progress = new PaymentManager();
  public static byte fxVolume;
  public static final Font smallFont = Font.getFont(0, 0, 8);
  /**
   * 144 x 176 holds 9 columns and 11 rows of 16 px tiles, one tile more each way than the 128 x
   * 160 view, so a partly scrolled tile row or column still has pixels. It is used as a ring
   * buffer whose origin is bufferColumn, bufferRow.
   */
  public static Image bufferImage = null;
  public static Graphics bufferGraphics = null;
  /**
   * Fifty slots, where null means free. From updateBullets: [0] and [1] are map x and y, [2] the
   * direction (0 +y, 1 -x, 2 +x, 3 -y), [3] the step per frame, [4] the type 0 to 3, and [5] an
   * age counter that types 2 and 3 use.
   */
  public int[][] bullets = null;
  /**
   * One lifetime counter shared by all type 1 bullets rather than one per bullet. Each type 1
   * bullet that is not touching the player advances it.
   */
  public int bulletTimer = 0;
  public static Image logoImage;
  public static Image menuTitleBg;
  public static Image menuButtons;
  public static Image menuBackground;
  public static Image menuOptionA;
  public static Image menuCursor;
  public static Image menuOptionB;
  public static Image menuOptionC;
  public static Image arrowIcon;
  public static Image hudIcons;
  public static Image dialogPanel;
  public static Image portraitA;
  public static Image portraitB;
  public static Image portraitC;
  public static Image playerSprite;
  public static Image playerAttackSprite;
  public static Image playerHitSprite;
  public static Image swipeLeft;
  public static Image attackFxLeft;
  public static Image idleSprite;
  public static Image dashSprite;
  public static Image swipeRight;
  public static Image attackFxRight;
  public static Image chargeSprite;
  public static Image crawlerSprite;
  public static Image approachSprite;
  public static Image bossSprite;
  public static Image markerSprite;
  public static Image shotSprite;
  public static Image bandShotSprite;
  public static Image arrowSprite;
  public static Image burstSprite;
  public static Image pickupSprite;
  public static Image digitSprites;
  public static Image hudLabel;
  public static Image skillSlotIcons;
  public static Image tileSet;
  public static Image swingSprite;
  public static Image whirlSprite;
  public static Image castSprite;
  public static Image pillarSprite;
  public static Image skillBurstSprite;
  public static Image boltSprite;
  /**
   * drawFrame resets the clip to this origin with a 176 x 208 size. drawClipped uses 0, 0 instead.
   */
  public static int clipOriginX;
  public static int clipOriginY;
  /**
   * Camera top-left in map pixels. Screen position = map position minus these values.
   */
  public static int mapPixelX;
  public static int mapPixelY;
  /**
   * Level whose cells are in mapSeeds. loadMap sets it, and it picks bossStats, tileSetType and
   * the special collision rule for map 7.
   */
  public static int mapIndex;
  public int menuIndex;
  public int playerScreenX;
  public int playerScreenY;
  /**
   * 1-based frame in the player sheet, in groups of three per facing. (animFrame - 1) / 3 gives
   * facing 0 down, 1 left, 2 right, 3 up, the same codes computeMove and the bullets use. Example:
   * frame 8 gives (8 - 1) / 3 = 2, right.
   */
  public static int animFrame = 1;
  public boolean swingActive;
  /**
   * Map sizes in tiles per level, filled in the constructor. The arrays below use the same index.
   */
  public static int[] mapWidths;
  public static int[] mapHeights;
  /**
   * One int per cell: ground tile + overlay tile * 100 + enemy kind * 10000. It has (columns + 1)
   * * (rows + 1) entries. buildSpriteList removes the kind part from each cell it spawns from.
   */
  public static int[] mapSeeds;
  public int playerX;
  public int playerY;
  /**
   * Eighty enemy slots, indexed the same as the index handed to each Enemy. A null entry is empty
   * or dead.
   */
  public Enemy[] sprites = new Enemy[80];
  public int spriteCount;
  /**
   * buildSpriteList uses these to give each new enemy a starting direction.
   */
  public int spawnCounter;
  public int spawnDirection;
  public int skillCounter;
  /**
   * True during free play. checkTriggers clears it to open a dialog, and nextDialogPage sets it
   * again after the last line.
   */
  public boolean canTrigger = true;
  public static int maxSpriteIndex = 79;
  /**
   * Frames since the current player action began. Each update method ends its action by resetting
   * this counter to 0.
   */
  public int actionTimer;
  public static boolean skillOneActive;
  public static boolean skillThreeActive;
  public boolean dialogDone;
  /**
   * loadMap adds one for each cell with an enemy kind and updateSprites subtracts one per death.
   * Nothing shown sets it back to zero when a new map loads.
   */
  public int enemiesLeft;
  private boolean quit = false;
  private long frameStart;
  private long frameEnd;
  /**
   * Step counter for the stepwise loaders and the transitions that use them. Several states share
   * it, and each sets it back to 0 when it finishes so the next loader starts at step 0.
   */
  public int loadStep = 0;
  /**
   * Frame counter for the intro walk (58), the win and loss screens (35, 36) and their bars.
   */
  public int transitionTimer = 0;
  public int soundMenuIndex = 0;
  public boolean musicOn = true;
  // resources are stored without the 8-byte PNG signature
  public int[] pngSignature = { 137, 80, 78, 71, 13, 10, 26, 10 };
  public InputStream resourceStream = null;
  /**
   * Width of the fade bars. In state 7 it rises from 0 and in state 8 it falls from 20. paint
   * changes it, so the fade speed follows the repaint rate.
   */
  public int fadeStep = 0;
  public int stageTimer = 0;
  /**
   * First of the five story lines shown in state 10.
   */
  public int scrollLine = 0;
  /**
   * Lines produced by splitText. The story scroll and the help lists use it, and they null it when
   * they close.
   */
  public String[] pageLines = null;
  public int maxHp = 500;
  public int hp = 500;
  public int playerLevel = 1;
  /**
   * Cumulative level-up threshold. xp is never reduced, so each threshold is added to the last
   * one.
   */
  public int nextLevelXp = 1000;
  public int xp = 0;
  /**
   * One entry per skill slot. A charging slot counts frames in pressTimers. When pressTimers / 50
   * reaches 16 (frame 800, about 40 s at 50 ms a frame) the slot becomes ready and its timer
   * returns to 0.
   */
  public long[] pressTimers = { 0L, 0L, 0L, 0L };
  public boolean[] ready = { false, false, false, false };
  public boolean[] charging = { false, false, false, false };
  /**
   * Cycles 0 to 19. It is advanced once per frame for each ready slot, and drawMidHud picks the
   * icon row from comboCount / 10, so ready icons alternate between two rows.
   */
  public int comboCount = 0;
  /**
   * Attack for each level, read at index playerLevel - 1 by updateTimers, resetGameState and
   * loadRecord.
   */
  public int[] attackTable = { 100, 105, 110, 115, 120, 130, 140, 150, 160, 170, 185, 200, 215, 230, 245, 265, 285, 305, 325,
      345, 370, 395, 420, 445, 470, 500, 530, 560, 590, 620 };
  public int attackBonus = 50;
  public int defaultStep = 2;
  /**
   * moveCharacter moves by moveSpeed. The bonus timer and the end of a hit reaction set it back to
   * normalSpeed.
   */
  public int normalSpeed = 4;
  public int boostedSpeed = 6;
  public int moveSpeed = 4;
  public int bonusDuration = 0;
  public int attack = 100;
  /**
   * maxHp gained when leaving a level, read at the old playerLevel. Example: going from level 1 to
   * 2 adds xpTable[1] = 25.
   */
  public int[] xpTable = { 0, 25, 25, 25, 25, 40, 40, 40, 40, 40, 55, 55, 55, 55, 55, 70, 70, 70, 70, 70, 85, 85, 85, 85, 85,
      90, 90, 90, 90, 90 };
  /**
   * Screen position and per-frame step of the effect that the current playerAction draws: the icon
   * flight (2) or the heal pickup (4).
   */
  public int effectX;
  public int effectY;
  public int effectStepX;
  public int effectStepY;
  public int effectTimer = 0;
  public int effectSlot = 0;
  /**
   * Current player action: 0 idle or walking, 5 basic attack, 6 hit reaction, 1, 3, 7 and 9 the
   * four skills, 2 the icon flight and 4 the heal pickup. runStateAction, drawPlayer and drawMap
   * each switch on it.
   */
  public int playerAction = 0;
  public int pickupValue = 20;
  /**
   * 0 none, 1 speed bonus, 2 attack bonus, counted by bonusTimer against bonusDuration in
   * updateTimers.
   */
  public int bonusType = 0;
  public long bonusTimer = 0L;
  /**
   * {srcY, height} of the six main menu labels inside menuButtons, indexed by menuIndex.
   */
  public int[][] menuLabelRects = { { 0, 11 }, { 12, 14 }, { 26, 13 }, { 39, 16 }, { 55, 13 }, { 68, 15 } };
  /**
   * The list screens show five lines from listOffset out of listLength.
   */
  public int listOffset = 0;
  public int listLength = 0;
  /**
   * 128 x 44 off-screen panel that holds the dialog text as it is typed. paint copies it to the
   * screen each frame.
   */
  public Image dialogImage = null;
  public Graphics dialogGraphics = null;
  /**
   * Picks the portrait in drawDialogBox: 0, 1, or 2 for any other name.
   */
  public int speakerIndex = 0;
  /**
   * Each name ends with the full-width colon, because findColon keeps the colon in speakerName and
   * findSpeaker compares whole strings.
   */
  public String[] speakerNames = { "夏镜平：", "三公主：", "金轮国士兵头领：", "欧阳峰：" };
  public int promptBlink = 0;
  public int charIndex = 0;
  /**
   * Text cursor inside dialogImage, in character cells. Rows are 16 px apart and start 8 px down.
   */
  public int textColumn = 0;
  public int textRow = 0;
  /**
   * Index into GameDataTables.dialogueLines that resumeDialog opens. It is saved in the record.
   */
  public int pendingEvent = 0;
  public boolean typing = true;
  /**
   * Dialog layout values, set by initDialogLayout and beginDialogLine.
   */
  public int charsPerLine = 0;
  public int textLeft = 0;
  public int dialogTextWidth = 0;
  public int textRight = 0;
  public int charWidth = 12;
  public int charsPerPage = 0;
  public boolean chasing = false;
  public boolean bossRemoved = false;
  /**
   * Value handed to each kind 7 enemy, indexed by mapIndex.
   */
  public int[] bossStats = { 0, 1500, 0, 0, 1500, 2625, 0, 3000 };
  /**
   * hitDir is the direction the player is pushed during a heavy hit, taken from the bullet, and -1
   * when no push is active. hitTimer counts frames of contact with a lingering bullet.
   */
  public int hitDir = -1;
  public int hitTimer = 0;
  /**
   * {srcX, srcY, width, height} in arrowSprite for each bullet direction 0 to 3.
   */
  private static final int[][] bulletFrames = { { 0, 0, 6, 21 }, { 6, 0, 22, 8 }, { 6, 12, 22, 9 }, { 27, 0, 8, 21 } };
  /**
   * Per level {x, y, width, height} in map pixels. Touching it moves forward, and checkTriggers
   * also uses it on levels 3 to 5. Level 7's rectangle has zero size, so inRect never reports a
   * touch there.
   */
  public int[][] zoneRects = { { 384, 336, 16, 16 }, { 336, 16, 16, 16 }, { 384, 32, 16, 16 }, { 464, 112, 16, 16 },
      { 464, 384, 16, 16 }, { 192, 64, 16, 16 }, { 256, 464, 16, 16 }, { 0, 0, 0, 0 } };
  /**
   * Per level rectangle that moves back one level. Level 0's has zero size, so the first level has
   * no way back.
   */
  public int[][] exitRects = { { 0, 352, 0, 0 }, { 0, 288, 16, 16 }, { 48, 16, 16, 16 }, { 64, 48, 16, 16 }, { 0, 80, 16, 16 },
      { 384, 416, 16, 16 }, { 16, 80, 16, 16 }, { 400, 496, 16, 16 } };
  /**
   * Frame set in animFrame on arrival, read after levelIndex changes. 7, 4 and 1 are the first
   * frames of the right, left and down facings.
   */
  public int[] levelNext = { 7, 7, 1, 1, 7, 4, 7, 4 };
  public int[] levelPrev = { 4, 1, 4, 4, 4, 1, 4, 0 };
  /**
   * Direction of the last level change. loadLevel uses it to choose where the player appears.
   */
  public boolean enteredForward = true;
  /**
   * Current level, 0 to 7. Used to index the level tables and the stage names.
   */
  public int levelIndex = 0;
  /**
   * Edge guards. A zone acts only when it is touched after the player has stepped off it, so
   * arriving on a zone does not send the player straight back.
   */
  public boolean onNextZone = true;
  public boolean onPrevZone = true;
  public int killTally = 0;
  /**
   * stageUnlocked allows kind 8 spawns and stageHasBoss allows kind 7 spawns. levelUnlocked allows
   * leaving through the forward zone.
   */
  public boolean[] stageUnlocked = { true, true, true, true, true, true, true, true };
  public boolean[] stageHasBoss = { true, true, true, true, true, true, true, true };
  public boolean[] levelUnlocked = new boolean[8];
  public int tick = 0;
  public boolean blocked = false;
  public int[] stepPattern = { 5, 4, 3, 2, 1, 1 };
  public int comboTimer = 0;
  public int comboStage = 0;
  public int hitType = 0;
  public static boolean blockLeft = true;
  public static boolean blockRight = true;
  public static boolean blockUp = true;
  public static boolean blockDown = true;
  public boolean itemsEnabled = true;
  public int killCount = 0;
  public int killTarget = 0;
  public int[] skillLevels = { 1, 4, 7, 10 };
  /**
   * Number of skills granted by kind 3 drops so far. It chooses which skill the next drop grants.
   */
  public int learnedSkills = 0;
  public int pendingCount = 0;
  public int eventCounter = 0;
  public int targetId = -1;
  public int effectFrame = 0;
  public boolean pickupPending = false;
  /**
   * Origin of the ring buffer, in tiles: the buffer cell that holds the tile at the camera's
   * top-left.
   */
  public int bufferColumn;
  public int bufferRow;
  /**
   * Camera position at the last buffer update. Comparing lastMapX / 16 with mapPixelX / 16 shows
   * whether a tile boundary was crossed.
   */
  public int lastMapX = 0;
  public int lastMapY = 0;
  /**
   * Four-step walk cycles per facing: middle, first, middle, last frame of that facing's three.
   */
  public int[] walkUpFrames = { 10, 11, 10, 12 };
  public int[] walkDownFrames = { 1, 2, 1, 3 };
  public int[] walkLeftFrames = { 4, 5, 4, 6 };
  public int[] walkRightFrames = { 7, 8, 7, 9 };
  public int walkStep = 0;
  public int storyLineCount;
  public int startMode = 0;
  public int dialogCounter = 0;
  public String[] dialogLines = null;
  public String currentLine = null;
  public String pageText = null;
  public String speakerName = null;
  public int lineIndex = 0;
  public int pageIndex = 0;
  public int nameLength = 0;
  public int pageCount = 0;
  public int pageStart = 0;
  public boolean skillCheat = false;
  public boolean invincibleCheat = false;
  public int selectedItem = -1;
  /**
   * {srcX, srcY, width, height} source rectangles for each effect sheet, used through drawRegion.
   */
  public int[][] swingFrames = { { 0, 0, 16, 34 }, { 16, 0, 16, 34 }, { 32, 0, 34, 16 }, { 32, 16, 34, 17 } };
  public int[][] pillarFrames = { { 0, 0, 22, 175 }, { 22, 0, 26, 175 }, { 48, 0, 28, 175 }, { 78, 0, 25, 175 } };
  public int[][] burstFrames = { { 0, 0, 52, 43 }, { 54, 0, 45, 43 }, { 0, 46, 53, 43 }, { 54, 46, 43, 43 } };
  public int[][] whirlFrames = { { 0, 0, 54, 55 }, { 54, 0, 56, 55 }, { 0, 55, 54, 55 }, { 54, 55, 55, 55 } };
  public int[][] castFrames = { { 0, 0, 17, 41 }, { 18, 0, 19, 41 }, { 37, 0, 20, 41 } };
  public int[][] boltFrames = { { 0, 0, 19, 30 }, { 25, 0, 21, 38 }, { 49, 0, 20, 39 }, { 0, 34, 22, 41 }, { 22, 39, 23, 33 },
      { 45, 38, 24, 34 }, { 0, 47, 22, 33 }, { 23, 77, 23, 30 } };
  /**
   * One entry per bolt frame for the first 16 frames: {rise in px above the player, part passed to
   * drawBoltPart}. It rises to 112 px and falls back to 0.
   */
  public int[][] boltRise = { { 0, 0 }, { 8, 1 }, { 32, 2 }, { 48, 2 }, { 64, 2 }, { 80, 2 }, { 96, 2 }, { 112, 3 }, { 112, 3 }, { 96, 3 },
      { 80, 3 }, { 64, 3 }, { 48, 3 }, { 32, 3 }, { 8, 4 }, { 0, 5 } };
  /**
   * One-shot story flags per level. The row lengths 2, 4, 2, 3, 3, 4, 1 and 3 fix the record size,
   * because saveRecord and loadRecord walk every entry.
   */
  public boolean[][] triggered = { { false, false }, { false, false, false, false }, { false, false }, { false, false, false },
      { false, false, false }, { false, false, false, false }, { false }, { false, false, false } };
  /**
   * Which type table each map uses. In each table, 1 marks a tile that hasSolid blocks on and 2
   * one that isOverlayTile draws over the sprites.
   */
  public int[] tileSetType = { 0, 0, 0, 1, 2, 1, 2, 2 };
  public int[] tileTypesA = { 0, 0, 0, 0, 0, 2, 2, 2, 0, 0, 0, 0, 2, 2, 2, 0, 0, 0, 1, 2, 2, 2, 0, 0, 0, 0, 0, 1, 0, 1, 1, 1,
      1, 0, 2, 2, 1, 1, 1, 0, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 1, 1, 1, 0, 0, 0, 0 };
  public int[] tileTypesB = { 0, 1, 1, 1, 1, 1, 1, 1, 0, 1, 1, 1, 1, 2, 2, 2, 1, 1, 1, 1, 1, 1, 0, 0, 0, 1, 1, 1, 0, 0, 1, 1,
      1, 1, 0, 1, 1, 1, 1, 1, 1, 1, 1 };
  public int[] tileTypesC = { 0, 1, 1, 0, 1, 1, 1, 2, 2, 2, 2, 2, 1, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 2, 2, 1, 1, 1, 1, 0, 0, 1,
      1, 1, 1, 1, 1, 0, 0, 1, 1, 0, 0, 0, 2, 2, 2, 1, 2, 0, 0, 0, 1, 1, 1, 2, 1, 0, 0, 0, 1, 1, 1, 1, 1, 0, 0, 0,
      1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 1, 1 };
  public int mapColumns;
  public int mapRows;
  /**
   * Ten {x, y, delay group} screen points built by buildBoltPath. updateBolt nulls them when the
   * bolt ends.
   */
  public int[][] burstPoints = null;
  /**
   * showNotify and hideNotify set this. While it is false, run still repaints but skips input and
   * updates.
   */
  public boolean active = true;
  public int idleTimer = 0;
  public Player musicPlayer;

  public GameCanvas(GameMidlet paramMIDlet)
  {
    this.midlet = paramMIDlet;
    setFullScreenMode(true);
    screenWidth = (short)getWidth();
    screenHeight = (short)getHeight();
    keyMask = 0;
    random = new Random();
    loaded = false;

    // The buffer is sized 144 x 176 for 9 x 11 tiles of 16 px. The ring buffer arithmetic in the
    // scroll and draw methods assumes those counts.
    bufferImage = Image.createImage(144, 176);
    bufferGraphics = bufferImage.getGraphics();

    this.state = 1;
    // Map sizes in tiles. Example: level 0 is 25 x 25 tiles, 400 x 400 px.
    mapWidths = new int[] { 25, 30, 25, 30, 30, 25, 30, 32 };
    mapHeights = new int[] { 25, 25, 25, 30, 30, 30, 30, 32 };
    initDialogLayout();
    mapPixelX = 0;
    mapPixelY = 0;
    // The group table in loadTileImages sends index 8 to group 0, which reads the splash, arrow
    // and HUD icon images that the menus need before any map is loaded.
    loadTileImages(8);

    fxVolume = 1;

    frameTimer = 0;
    // Fifty bullet slots, matching the fixed loops in updateBullets and drawBullets.
    this.bullets = new int[50][];
  }

  /**
   * Runs the status check on its own thread so the frame loop keeps painting state 61 meanwhile.
   * Status 2 shows the failure screen (59). Status 0 stores levelIndex + 1 as the count and calls
   * advanceLevel, which repeats its count check. Any other status returns to play.
   */
  public void startPaymentThread() {
    new Thread(new Runnable() {
      public void run() {
        byte status = GameCanvas.this.progress.getStatus();
        if (status == 2) {
          GameCanvas.this.state = 59;
        }
        else {
          if (status == 0) {
            GameCanvas.this.progress.setCount(GameCanvas.this.levelIndex + 1);
            GameCanvas.this.advanceLevel();
          }
          else
            GameCanvas.this.state = 34;
        }
        GameCanvas.this.repaint();
      }
    }).start();
  }

  /**
   * The thread that runs this owns the game: input, updates and repainting all happen here. The
   * loop ends when quit is set, by the main menu, the options menu or painting state 39, and then
   * it quits the midlet.
   */
  public void run()
  {
    // The logo is loaded before the loop because state 11 draws it. That state nulls it after use.
    logoImage = loadImage(logoImage, "cp");
    while (!this.quit)
    {
      this.frameStart = System.currentTimeMillis();

      if (this.active) {
        handleInputForState();
        updateState();
      }

      repaint();
      serviceRepaints();

      this.frameEnd = System.currentTimeMillis();

      // Pads each frame to 50 ms, and a frame that took longer does not sleep. Example: 30 ms of
      // work gives a 20 ms sleep.
      if (this.frameEnd - this.frameStart >= 50L) continue;
      try {
        Thread.sleep(50L - (this.frameEnd - this.frameStart));
      }
      catch (InterruptedException localInterruptedException)
      {
        localInterruptedException.printStackTrace();
      }
    }
    this.midlet.quit();
  }

  /**
   * Advances timers and loaders for the current state once per frame. It runs after
   * handleInputForState, so a state change made by input is updated in the same frame.
   */
  public void updateState()
  {
    switch (this.state) {
    case 46:
      frameTimer += 1;
      frameTimer %= 20;
      break;
    // Story scroll: scrollLine advances every 21 frames. It ends when the five-line window would
    // pass the text. Example: with 12 lines, windows 0-4 to 7-11 are shown, and scrollLine 8 gives
    // 13 > 12, so the scroll moves on to loading.
    case 10:
      frameTimer += 1;
      if (frameTimer > 20) {
        frameTimer = 0;
        this.scrollLine += 1;
      }
      if (this.scrollLine + 5 <= this.storyLineCount) break;
      unloadImages(46);
      this.scrollLine = 0;
      this.pageLines = null;
      this.state = 56;
      break;
    // Intro walk: setting the left and down bits every frame keeps the walk going even though any
    // key release clears keyMask. handleScrollKeys moves 2 px per bit. After 196 frames play
    // starts facing right (frame 7).
    case 58:
      keyMask |= 4096;
      keyMask |= 32768;

      this.transitionTimer += 1;

      handleScrollKeys();
      if (this.transitionTimer <= 195) break;
      this.state = 34;
      stopMidi();
      playMidi("/images/run.mid", true);
      this.transitionTimer = 0;
      keyMask &= -4097;
      keyMask &= -32769;
      animFrame = 7;
      break;
    // Splash: after 10 frames, one menu image loads per frame for steps 0 to 8. frameTimer also
    // gets a second increment each frame. Then the splash images are freed and the logo shows
    // (11).
    case 1:
      frameTimer += 1;
      if (frameTimer <= 10) break;
      frameTimer += 1;
      runPhaseAction(46);

      this.loadStep += 1;
      if (this.loadStep <= 8) break;
      frameTimer = 0;
      this.loadStep = 0;
      unloadImages(1);
      this.state = 11;
      break;
    // The logo shows for 41 frames, then the main menu.
    case 11:
      frameTimer += 1;
      if (frameTimer <= 40) break;
      frameTimer = 0;
      logoImage = null;
      this.state = 46;
      break;
    case 34:
      // Gameplay updates run only while no dialog is open. The check comes first so that a hp loss
      // ends the run before sprites and bullets update.
      if (this.canTrigger) {
        tryStartLevel();
        updateSprites();
        updateTimers();
        // This runs after tryStartLevel in the same frame, so a trigger that cleared canTrigger loads
        // its dialog at once. Later frames take the typing branch.
        resumeDialog();
      }
      else {
        typeDialogChar();
      }
      break;
    // Win (35) and loss (36): the bars close for 60 frames. Then frameTimer counts, the gameplay
    // images are freed at 10, and after 10 the menu images load one per frame. Step 8 opens the
    // main menu with item 0 after a win or item 1 after a loss.
    case 35:
    case 36:
      this.transitionTimer += 1;
      if (this.transitionTimer > 60) {
        frameTimer += 1;
        if (frameTimer == 10) {
          unloadImages(34);
        }
        if (frameTimer > 10) {
          frameTimer += 1;
          runPhaseAction(46);

          this.loadStep += 1;
          if (this.loadStep > 8) {
            frameTimer = 0;
            this.loadStep = 0;
            int finishedState = this.state;
            this.state = 46;
            if (finishedState == 35)
              this.menuIndex = 0;
            else {
              this.menuIndex = 1;
            }
            this.transitionTimer = 0;
          }
        }
      }
      break;
    // From play back to the menus: 16 steps of loadMenuImages. Steps 9 to 15 do nothing, which
    // gives the "<<<<<" animation time to cross. Then the options menu (47).
    case 57:
      runPhaseAction(46);
      this.loadStep += 1;
      if (this.loadStep > 15) {
        this.loadStep = 0;
        this.state = 47;
      } break;
    // These menu states only cycle frameTimer for the arrow bob.
    case 47:
      frameTimer += 1;
      frameTimer %= 20;
      break;
    case 48:
      frameTimer += 1;
      frameTimer %= 20;
      break;
    case 53:
      frameTimer += 1;
      frameTimer %= 20;
      break;
    // Loads the gameplay images over 25 steps (22 closes the stream, 23 and 24 are idle). A new
    // game (mode 0) resets state, builds level 0 and starts the intro. A load (1) and a resume (2)
    // go to the state 8 fade, where the level is loaded for mode 1 but not for mode 2.
    case 56:
      runPhaseAction(34);
      this.loadStep += 1;
      if (this.loadStep > 24) {
        if (this.startMode == 0) {
          resetGameState();
          loadStartLevel();

          this.state = 58;
          // false plays the start music once instead of looping.
          playMidi("/images/start.mid", false);
        } else if (this.startMode == 1) {
          this.state = 8;
          this.fadeStep = 20;
        } else if (this.startMode == 2) {
          this.state = 8;
          this.fadeStep = 20;
        }
        this.loadStep = 0;
      }
    }
  }

  /**
   * Routes to one step of a stepwise loader. An exception is printed and swallowed, so loadStep
   * still advances after a failed step and that image stays null.
   */
  private void runPhaseAction(int paramInt)
  {
    try
    {
      switch (paramInt) {
      case 34:
        loadRunImages();
        break;
      case 46:
        loadMenuImages();
      }
    } catch (Exception localException) {
      localException.printStackTrace();
    }
  }

  /**
   * Asks again until the stream is not null, so it returns only with an open stream.
   */
  public InputStream openResource(String paramString) {
    InputStream localInputStream = getClass().getResourceAsStream(paramString);
    while (localInputStream == null) {
      localInputStream = getClass().getResourceAsStream(paramString);
    }
    return localInputStream;
  }

  /**
   * Each entry in a packed file is a 4-byte big-endian length followed by the PNG body without its
   * 8-byte signature. The signature is written back in front before decoding, and the stream is
   * left at the next entry.
   */
  public Image readImage(InputStream paramInputStream) throws IOException {
    byte[] arrayOfByte = new byte[readInt32(paramInputStream) + 8];
    for (int i = 0; i < 8; i++) {
      arrayOfByte[i] = (byte)this.pngSignature[i];
    }
    paramInputStream.read(arrayOfByte, 8, arrayOfByte.length - 8);
    return Image.createImage(arrayOfByte, 0, arrayOfByte.length);
  }

  /**
   * Same rebuild as readImage, but the length comes from the file's header table, not from the
   * stream.
   */
  public Image readImageOfSize(InputStream paramInputStream, int paramInt) throws IOException {
    byte[] arrayOfByte = new byte[paramInt + 8];
    for (int i = 0; i < 8; i++) {
      arrayOfByte[i] = (byte)this.pngSignature[i];
    }
    paramInputStream.read(arrayOfByte, 8, arrayOfByte.length - 8);
    return Image.createImage(arrayOfByte, 0, arrayOfByte.length);
  }

  /**
   * Reads four bytes as a big-endian int. Example: bytes 00 00 01 2C give 300.
   */
  public int readInt32(InputStream paramInputStream) throws IOException {
    return (paramInputStream.read() & 0xFF) << 24 | (paramInputStream.read() & 0xFF) << 16 | (paramInputStream.read() & 0xFF) << 8 | paramInputStream.read() & 0xFF;
  }

  /**
   * Loops because InputStream.skip may skip fewer bytes than asked.
   */
  public void skipBytes(InputStream paramInputStream, int paramInt) throws IOException
  {
    while (paramInt != 0)
      paramInt = (int)(paramInt - paramInputStream.skip(paramInt));
  }

  /**
   * Reads only the images one skill needs from skill.bin. The header is laid out like tile.bin's.
   * Attack 0 reads image 0, attack 1 images 1 and 2, attack 2 images 2 and 3, and attack 3 images
   * 4 and 5. Image 2 is the casting pose, so attacks 1 and 2 both load it.
   */
  public void loadSkillImages(int attack)
  {
    try
    {
      InputStream localInputStream = openResource("/images/skill.bin");

      int i = localInputStream.read();
      int[] sizes = new int[i];
      int[] ends = new int[i];
      int j = 0;
      for (int k = 0; k < sizes.length; k++) {
        sizes[k] = readInt32(localInputStream);
        j += sizes[k];
        ends[k] = j;
      }
      switch (attack) {
      case 0:
        swingSprite = readImageOfSize(localInputStream, sizes[0]);
        break;
      case 1:
        skipBytes(localInputStream, ends[1] - sizes[1]);
        whirlSprite = readImageOfSize(localInputStream, sizes[1]);
        castSprite = readImageOfSize(localInputStream, sizes[2]);
        break;
      case 2:
        skipBytes(localInputStream, ends[2] - sizes[2]);
        castSprite = readImageOfSize(localInputStream, sizes[2]);
        pillarSprite = readImageOfSize(localInputStream, sizes[3]);
        break;
      case 3:
        skipBytes(localInputStream, ends[4] - sizes[4]);
        skillBurstSprite = readImageOfSize(localInputStream, sizes[4]);
        boltSprite = readImageOfSize(localInputStream, sizes[5]);
      }localInputStream.close();
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
    }
  }

  /**
   * map is a level index 0 to 7, or 8 for the menu images.
   */
  public void loadTileImages(int map)
  {
    try
    {
      InputStream localInputStream = openResource("/images/tile.bin");

      // The header is one count byte, then that many big-endian sizes. ends holds running
      // totals, so ends[k] - sizes[k] is where image k starts after the header.
      // Example: sizes 100, 200, 300 put image 2 at 600 - 300 = 300.
      int i = localInputStream.read();
      int[] sizes = new int[i];
      int[] ends = new int[i];
      int j = 0;
      for (int k = 0; k < sizes.length; k++) {
        sizes[k] = readInt32(localInputStream);
        j += sizes[k];
        ends[k] = j;
      }
      // Level to image group. Levels 0 to 2 use group 1, levels 3 and 5 group 2, levels 4, 6 and 7
      // group 3, and 8 group 0. This matches tileSetType + 1, so a map's tile set agrees with the
      // type table used for its collisions.
      switch (new int[] { 1, 1, 1, 2, 3, 2, 3, 3, 0 }[map]) {
      case 0:
        splashImage = readImageOfSize(localInputStream, sizes[0]);
        arrowIcon = readImageOfSize(localInputStream, sizes[1]);
        hudIcons = readImageOfSize(localInputStream, sizes[2]);
        break;
      case 1:
        skipBytes(localInputStream, ends[3] - sizes[3]);
        tileSet = readImageOfSize(localInputStream, sizes[3]);
        break;
      case 2:
        skipBytes(localInputStream, ends[4] - sizes[4]);
        tileSet = readImageOfSize(localInputStream, sizes[4]);
        break;
      case 3:
        skipBytes(localInputStream, ends[5] - sizes[5]);
        tileSet = readImageOfSize(localInputStream, sizes[5]);
      }
      localInputStream.close();
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
    }
  }

  /**
   * Nulls images per index in the same grouping as loadSkillImages. finishAttack passes its slot
   * number here.
   */
  public void unloadSkillImages(int paramInt) {
    switch (paramInt) {
    case 0:
      swingSprite = null;
      break;
    case 1:
      whirlSprite = null;
      castSprite = null;
      break;
    case 2:
      castSprite = null;
      pillarSprite = null;
      break;
    case 3:
      skillBurstSprite = null;
      boltSprite = null;
    }
  }

  /**
   * One step per call, driven by loadStep from state 56. Steps 1 to 21 read run.bin in file order,
   * and step 13 reads two images. The cases must stay in the same order as the file because each
   * read consumes the next entry.
   */
  private void loadRunImages() throws IOException {
    switch (this.loadStep) {
    case 0:
      this.resourceStream = openResource("/images/run.bin");
      break;
    case 1:
      playerSprite = readImage(this.resourceStream);
      break;
    case 2:
      playerAttackSprite = readImage(this.resourceStream);
      break;
    case 3:
      playerHitSprite = readImage(this.resourceStream);
      break;
    case 4:
      swipeLeft = readImage(this.resourceStream);
      break;
    case 5:
      attackFxLeft = readImage(this.resourceStream);
      break;
    case 6:
      idleSprite = readImage(this.resourceStream);
      break;
    case 7:
      dashSprite = readImage(this.resourceStream);
      break;
    case 8:
      swipeRight = readImage(this.resourceStream);
      break;
    case 9:
      attackFxRight = readImage(this.resourceStream);
      break;
    case 10:
      chargeSprite = readImage(this.resourceStream);
      break;
    case 11:
      crawlerSprite = readImage(this.resourceStream);
      break;
    case 12:
      approachSprite = readImage(this.resourceStream);
      break;
    case 13:
      bossSprite = readImage(this.resourceStream);
      markerSprite = readImage(this.resourceStream);
      break;
    case 14:
      shotSprite = readImage(this.resourceStream);
      break;
    case 15:
      bandShotSprite = readImage(this.resourceStream);
      break;
    case 16:
      arrowSprite = readImage(this.resourceStream);
      break;
    case 17:
      burstSprite = readImage(this.resourceStream);
      break;
    case 18:
      pickupSprite = readImage(this.resourceStream);
      break;
    case 19:
      digitSprites = readImage(this.resourceStream);
      break;
    case 20:
      hudLabel = readImage(this.resourceStream);
      break;
    case 21:
      skillSlotIcons = readImage(this.resourceStream);
      break;
    case 22:
      this.resourceStream.close();
      this.resourceStream = null;
    }
  }

  public void loadMenuImages()
    throws IOException
  {
    // This uses the same stepwise scheme. Step 0 opens menu.bin, steps 1 to 7 read in file order,
    // step 8 closes the stream.
    switch (this.loadStep) {
    case 0:
      this.resourceStream = openResource("/images/menu.bin");
      break;
    case 1:
      menuTitleBg = readImage(this.resourceStream);
      break;
    case 2:
      menuButtons = readImage(this.resourceStream);
      break;
    case 3:
      menuBackground = readImage(this.resourceStream);
      break;
    case 4:
      menuOptionA = readImage(this.resourceStream);
      break;
    case 5:
      menuCursor = readImage(this.resourceStream);
      break;
    case 6:
      menuOptionB = readImage(this.resourceStream);
      break;
    case 7:
      menuOptionC = readImage(this.resourceStream);
      break;
    case 8:
      this.resourceStream.close();
      this.resourceStream = null;
    }
  }

  /**
   * 1 frees the splash images, 46 the menu images and 34 the gameplay sprites. It then asks for a
   * garbage collection so the memory can be reused before the next loader runs.
   */
  private void unloadImages(int paramInt)
  {
    switch (paramInt) {
    case 1:
      splashImage = null;
      splashOverlay = null;
      break;
    case 46:
      menuTitleBg = null;
      menuButtons = null;
      menuBackground = null;
      menuOptionA = null;
      menuCursor = null;
      menuOptionB = null;
      menuOptionC = null;
      break;
    case 34:
      playerSprite = null;
      playerAttackSprite = null;
      playerHitSprite = null;
      swipeLeft = null;
      attackFxLeft = null;
      idleSprite = null;
      dashSprite = null;
      swipeRight = null;
      attackFxRight = null;
      chargeSprite = null;
      crawlerSprite = null;
      approachSprite = null;
      bossSprite = null;
      shotSprite = null;
      bandShotSprite = null;
      arrowSprite = null;
      burstSprite = null;
      pickupSprite = null;
      digitSprites = null;

      hudLabel = null;
      skillSlotIcons = null;
    }

    System.gc();
  }

  /**
   * Draws the current state. States 7 and 8 also change fadeStep, state, levelIndex loading and
   * saving here, and state 39 sets quit, so those transitions follow the repaint rate.
   */
  public void paint(Graphics paramGraphics) {
    switch (this.state) {
    case 1:
      drawSplash(paramGraphics);
      break;
    case 10:
      drawScrollingText(paramGraphics);
      break;
    case 53:
      drawSettingsCursor(paramGraphics);
      break;
    case 46:
      drawMainMenu(paramGraphics);
      break;
    case 47:
      drawOptionsMenu(paramGraphics);
      break;
    case 48:
      drawHelpMenu(paramGraphics);
      break;
    case 49:
      drawOptionList(paramGraphics);
      break;
    case 50:
      drawLoadList(paramGraphics);
      break;
    case 51:
      drawKeyHelp(paramGraphics);
      break;
    case 52:
      drawStageList(paramGraphics);
      break;
    case 54:
      drawCreditsList(paramGraphics);
      break;
    // Intro letterbox. For the first 17 frames the bars open 2 px a frame (top height 80 - 2t). Up
    // to frame 180 they stay 30 px high. Then they shrink 2 px a frame. Example: at t = 190 each
    // bar is 30 - 20 = 10 px.
    case 58:
      drawMapTiles(paramGraphics);
      drawSprites(paramGraphics);
      drawMap(paramGraphics);
      if (this.transitionTimer < 17) {
        paramGraphics.setColor(0);
        paramGraphics.fillRect(0, 0, 128, 80 - (this.transitionTimer << 1));
        paramGraphics.fillRect(0, 80 + (this.transitionTimer << 1), 128, 80 - this.transitionTimer);
      }
      else if (this.transitionTimer < 180) {
        paramGraphics.setColor(0);
        paramGraphics.fillRect(0, 0, 128, 30);
        paramGraphics.fillRect(0, 130, 128, 30);
      }
      else {
        paramGraphics.setColor(0);

        paramGraphics.fillRect(0, 0, 128, 30 - ((this.transitionTimer << 1) - 360));
        paramGraphics.fillRect(0, 130 + ((this.transitionTimer << 1) - 360), 128, 30 - ((this.transitionTimer << 1) - 360));
      }

      drawSoftKeys(paramGraphics, 5);
      break;
    // The bars grow 4 px a frame from the top and the bottom, so by t = 26 each is 104 px and
    // together they cover the 208 px height. From frame 30 the result text shows.
    case 35:
      if (this.transitionTimer < 30) {
        paramGraphics.setColor(0);
        paramGraphics.fillRect(0, 0, 176, this.transitionTimer << 2);
        paramGraphics.fillRect(0, 208 - (this.transitionTimer << 2), 176, this.transitionTimer << 2);
      }
      else {
        paramGraphics.setFont(smallFont);
        paramGraphics.setColor(65280);
        paramGraphics.drawString("游戏胜利！", 34, 70, 20);
      } break;
    case 36:
      if (this.transitionTimer < 30) {
        paramGraphics.setColor(0);
        paramGraphics.fillRect(0, 0, 176, this.transitionTimer << 2);
        paramGraphics.fillRect(0, 208 - (this.transitionTimer << 2), 176, this.transitionTimer << 2);
      }
      else {
        paramGraphics.setFont(smallFont);
        paramGraphics.setColor(65280);
        paramGraphics.drawString("游戏失败！", 34, 70, 20);
      } break;
    // The same layers in both cases: the buffered map, player, enemies and bullets, the overlay
    // tiles that cover sprites, and the HUD. A dialog replaces the soft key icons with the dialog
    // box.
    case 34:
      drawMapTiles(paramGraphics);

      if (this.canTrigger) {
        drawPlayer(paramGraphics);
        drawSprites(paramGraphics);

        drawMap(paramGraphics);

        drawHud(paramGraphics);

        drawSoftKeys(paramGraphics, 2);
      }
      else {
        drawPlayer(paramGraphics);
        drawSprites(paramGraphics);

        drawMap(paramGraphics);

        drawHud(paramGraphics);

        drawDialogBox(paramGraphics);
      }
      break;
    case 55:
      drawMapTiles(paramGraphics);
      drawPlayer(paramGraphics);
      drawSprites(paramGraphics);
      drawMap(paramGraphics);
      drawHud(paramGraphics);
      drawSoftKeys(paramGraphics, 2);

      paramGraphics.setFont(smallFont);
      paramGraphics.setColor(65280);
      paramGraphics.drawString("暂停", 54, 70, 20);
      break;
    // Loading bar: ">>>>" moves 4 px per step. From step 15 a new game shows the stage name,
    // centred roughly as 64 - length / 2 * 10. Example: a 4-character name starts at x = 44.
    case 56:
      if (this.loadStep < 2) {
        paramGraphics.setColor(0);
        paramGraphics.fillRect(0, 0, 128, 160);
      }
      if (this.loadStep < 15) {
        paramGraphics.setColor(255);
        paramGraphics.drawString(">>>>", 4 + this.loadStep * 4, 132, 20);
      }
      else if (this.startMode == 0)
      {
        paramGraphics.setColor(0);
        paramGraphics.fillRect(0, 0, 128, 160);

        paramGraphics.setColor(65280);
        paramGraphics.setFont(smallFont);
        paramGraphics.drawString(GameDataTables.stageNames[this.levelIndex], 64 - GameDataTables.stageNames[this.levelIndex].length() / 2 * (this.charWidth - 2), 70, 20);
      }

      break;
    case 57:
      if (this.loadStep < 2) {
        paramGraphics.setColor(0);
        paramGraphics.fillRect(0, 0, 128, 160);
      }
      paramGraphics.setColor(255);
      paramGraphics.drawString("<<<<<", 140 - this.loadStep * 5, 132, 20);
      break;
    // Fade-in: bars widen 1 px a frame from the 0 that the last fade-out left. At 16 the screen is
    // covered, frames 17 to 20 hold, and then state 8 takes over from 20.
    case 7:
      this.fadeStep += 1;
      if (this.fadeStep < 17) {
        drawFadeIn(paramGraphics, this.fadeStep);
      }
      else if (this.fadeStep > 20) {
        this.state = 8;
        this.fadeStep = 20;
      }
      break;
    // Fade-out: frames 19 to 16 show the stage name on black. At 18 the level is saved and loaded
    // unless the mode is resume (2). From 15 to 0 the bars narrow over the map. Below 0 play
    // resumes with its counters cleared.
    case 8:
      this.fadeStep -= 1;
      if (this.fadeStep >= 16) {
        paramGraphics.setColor(0);
        paramGraphics.fillRect(0, 0, 176, 208);
        paramGraphics.setFont(smallFont);
        paramGraphics.setColor(65280);
        paramGraphics.drawString(GameDataTables.stageNames[this.levelIndex], 64 - GameDataTables.stageNames[this.levelIndex].length() / 2 * (this.charWidth - 2), 70, 20);

        if (this.fadeStep == 18) {
          if (this.startMode != 2) {
            saveRecord();

            loadLevel(this.levelIndex);
          }
          this.startMode = 0;
        }
      }

      if ((this.fadeStep < 16) && (this.fadeStep >= 0)) {
        drawFadeOut(paramGraphics, this.fadeStep);
      }
      else if (this.fadeStep < 0) {
        this.fadeStep = 0;
        this.stageTimer = 0;
        this.effectFrame = 0; this.playerAction = 0; this.pendingCount = 0; this.targetId = -1;

        this.state = 34;

        if (this.musicOn)
          playMidi("/images/run.mid", true);
      }
      break;
    case 11:
      paramGraphics.drawImage(logoImage, 0, 20, 20);
      break;
    case 39:
      this.quit = true;
      break;
    // Failure screen after status 2. The confirm key (1024) returns to play.
    case 59:
      paramGraphics.setColor(0, 0, 0);
      paramGraphics.fillRect(0, 0, 128, 160);
      paramGraphics.setColor(255, 255, 255);
      paramGraphics.drawString("发送失败", 50, 0, 16 | 1);
      paramGraphics.drawString("原因:", 0, 20, 0);
      paramGraphics.drawString("1.非移动用户", 0, 40, 0);
      paramGraphics.drawString("2.手机卡过期", 0, 60, 0);
      paramGraphics.drawString("3....", 0, 80, 0);

      drawSoftKeys(paramGraphics, 0);
      break;
    // Confirmation screen before the status check. Confirm (1024) starts it, and the key with bit
    // 2048 returns to play.
    case 60:
      paramGraphics.setColor(0, 0, 0);
      paramGraphics.fillRect(0, 0, 128, 160);
      paramGraphics.setColor(255, 255, 255);
      paramGraphics.drawString("进入下一关", 20, 64, 0);
      paramGraphics.drawString("将收取话费1元", 20, 84, 0);

      drawSoftKeys(paramGraphics, 2);
      break;
    case 61:
      paramGraphics.setColor(0, 0, 0);
      paramGraphics.fillRect(0, 0, 128, 160);
      paramGraphics.setColor(255, 255, 255);
      paramGraphics.drawString("发送中...", 50, 64, 16 | 1);
    }
  }

  /**
   * Turns each key code into one bit. From handleMovement: -1 up, -2 down, -3 left, -4 right, -5
   * fire. The digit codes 48 to 57 become bits 1 to 512 in order.
   */
  public void keyPressed(int paramInt) {
    switch (paramInt) {
    case -2:
      keyMask |= 32768;
      break;
    case -6:
      keyMask |= 1024;
      break;
    case -1:
      keyMask |= 8192;
      break;
    case -3:
      keyMask |= 4096;
      break;
    case -4:
      keyMask |= 16384;
      break;
    case -5:
      keyMask |= 65536;
      break;
    case -7:
      keyMask |= 2048;
      break;
    case 48:
      keyMask |= 1;
      break;
    case 49:
      keyMask |= 2;
      break;
    case 50:
      keyMask |= 4;
      break;
    case 51:
      keyMask |= 8;
      break;
    case 52:
      keyMask |= 16;
      break;
    case 53:
      keyMask |= 32;
      break;
    case 54:
      keyMask |= 64;
      break;
    case 55:
      keyMask |= 128;
      break;
    case 56:
      keyMask |= 256;
      break;
    case 57:
      keyMask |= 512;
    }
  }

  /**
   * Releasing any key clears every held bit, except on the main menu (46), where digit bits keep
   * adding up until checkCheatCodes reads them.
   */
  public void keyReleased(int paramInt) {
    if (this.state != 46) {
      keyMask = 0;
    }
  }

  public void drawSplash(Graphics paramGraphics)
  {
    paramGraphics.setColor(16777215);
    paramGraphics.fillRect(0, 0, 128, 160);

    paramGraphics.drawImage(splashImage, screenWidth - splashImage.getWidth() >> 1, screenHeight - splashImage.getHeight() >> 1, 20);
  }

  public void drawScrollingText(Graphics paramGraphics)
  {
    paramGraphics.drawImage(menuBackground, 0, 0, 20);

    // The clip keeps the five text rows inside the 96 px band from y 32 to 128. The full 128 x 160
    // clip is set back afterwards.
    paramGraphics.setClip(0, 32, 128, 96);

    for (int i = 0; i < 5; i++) {
      paramGraphics.setFont(smallFont);
      paramGraphics.drawString(this.pageLines[(this.scrollLine + i)], 10, 32 + i * 20, 20);
    }

    paramGraphics.setClip(0, 0, 128, 160);

    drawSoftKeys(paramGraphics, 5);
  }

  /**
   * Runs once per gameplay frame after the sprites update. It handles level-ups, the invincibility
   * clamp, skill slot charging and the bonus countdown.
   */
  private void updateTimers()
  {
    // At most one level per frame, and only when xp is strictly above the threshold. Example from
    // level 1: nextLevelXp 1000 becomes 2100, maxHp 500 becomes 525, the level becomes 2 and
    // attack becomes attackTable[1] = 105.
    if (this.xp > this.nextLevelXp) {
      this.nextLevelXp += 1000 + 100 * this.playerLevel;
      this.maxHp += this.xpTable[this.playerLevel];
      this.playerLevel += 1;
      this.attack = this.attackTable[(this.playerLevel - 1)];
    }

    if ((this.hp < 0) && (this.invincibleCheat)) {
      this.hp = 0;
    }

    // A ready slot only advances the blink counter. A charging slot counts up until the ready
    // check described at the fields.
    for (int i = 0; i < 4; i++)
      if (this.ready[i]) {
        this.comboCount = ((this.comboCount > 18) ? 0 : this.comboCount + 1);
      }
      else if (this.charging[i]) {
        this.pressTimers[i] += 1L;
        if (this.pressTimers[i] / 50L != 16L) continue;
        this.pressTimers[i] = 0L;
        this.ready[i] = true;
        this.charging[i] = false;
      }

    if (this.bonusType != 0) {
      this.bonusTimer += 1L;
      if (this.bonusTimer > this.bonusDuration) {
        this.bonusTimer = 0L;
        this.bonusDuration = 0;
        if (this.bonusType == 1) {
          this.moveSpeed = this.normalSpeed;
          this.bonusType = 0;
        } else if (this.bonusType == 2) {
          // This takes back the attackBonus that handleEnemyDeath added.
          this.attack -= this.attackBonus;
          this.bonusType = 0;
        }
      }
    }
  }

  private void drawHud(Graphics paramGraphics)
  {
    drawTopHud(paramGraphics);
    drawMidHud(paramGraphics);
    drawBottomHud(paramGraphics);
    drawBonus(paramGraphics);
  }

  /**
   * Draws maxHp, a separator glyph and hp. drawNumber returns the digit count so the next item can
   * follow it. Example: maxHp 500 has 3 digits, so the separator is at x 39 and hp starts at x 43.
   */
  private void drawTopHud(Graphics paramGraphics)
  {
    drawClipped(paramGraphics, hudLabel, 0, 1, 22, 0, 21, 11, 20);
    int i = drawNumber(paramGraphics, 18, 2, this.maxHp);
    drawClipped(paramGraphics, digitSprites, 18 + i * 7, 2, 70, 0, 7, 7, 20);

    drawNumber(paramGraphics, 19 + i * 8, 2, this.hp);
  }

  /**
   * Draws the strip of four slot icons from row 32 first. A ready slot is drawn over it from the
   * blinking row, and a charging slot from row 16 with a width of pressTimers / 50, a bar that
   * grows 1 px every 50 frames up to 15.
   */
  private void drawMidHud(Graphics paramGraphics) {
    drawClipped(paramGraphics, skillSlotIcons, 64, 0, 0, 32, 64, 16, 20);
    for (int i = 0; i < 4; i++)
      if (this.ready[i]) {
        drawClipped(paramGraphics, skillSlotIcons, i * 16 + 64, 0, i * 16, this.comboCount / 10 * 16, 16, 16, 20);
      }
      else if (this.charging[i])
        drawClipped(paramGraphics, skillSlotIcons, i * 16 + 64, 0, i * 16, 16, (int)(this.pressTimers[i] / 50L), 16, 20);
  }

  /**
   * Steps are chosen so the icon reaches its HUD slot at (64 + slot * 16, 0) in 10 frames.
   * Example: effectX 40 for slot 1 gives a step of (80 - 40) / 10 = 4. Integer division can leave
   * it a few pixels short.
   */
  private void startIconFlight(int slot)
  {
    this.effectStepX = ((64 + slot * 16 - this.effectX) / 10);
    this.effectStepY = ((0 - this.effectY) / 10);
    this.effectSlot = slot;
    this.playerAction = 2;
  }

  /**
   * After 10 frames the slot becomes ready and every effect field is cleared, so the next effect
   * starts from zero.
   */
  private void updateIconFlight()
  {
    this.effectX += this.effectStepX;
    this.effectY += this.effectStepY;

    this.effectTimer += 1;
    if (this.effectTimer == 10) {
      this.playerAction = 0;
      this.ready[this.effectSlot] = true;

      this.effectSlot = 0;
      this.effectTimer = 0;

      this.effectX = 0; this.effectY = 0;
      this.effectStepX = 0; this.effectStepY = 0;
    }
  }

  /**
   * Only effectY moves. effectX stays where handleEnemyDeath put it.
   */
  private void updateHeal() {
    this.effectY -= 4;

    this.effectTimer += 1;
    if (this.effectTimer == 15) {
      this.effectX = 0; this.effectY = 0;
      this.effectTimer = 0;
      this.playerAction = 0;
      this.hp += this.maxHp * 3 / 10;
      if (this.hp > this.maxHp)
        this.hp = this.maxHp;
    }
  }

  public void drawFlyingIcon(Graphics paramGraphics) {
    drawClipped(paramGraphics, skillSlotIcons, this.effectX, this.effectY, this.effectSlot * 16, 0, 16, 16, 20);
  }

  /**
   * The label, a glyph from digit cell 12 and pickupValue, drawn at the rising effect position.
   */
  public void drawPickupValue(Graphics paramGraphics) {
    drawClipped(paramGraphics, hudLabel, this.effectX, this.effectY, 21, 0, 21, 11, 20);
    drawClipped(paramGraphics, digitSprites, this.effectX + 22, this.effectY, 84, 0, 7, 7, 20);

    drawNumber(paramGraphics, this.effectX + 30, this.effectY, this.pickupValue);
  }

  /**
   * Draws the level, then nextLevelXp, a glyph and xp, placed by the returned digit count as in
   * drawTopHud.
   */
  private void drawBottomHud(Graphics paramGraphics)
  {
    drawClipped(paramGraphics, hudLabel, 2, 126, 0, 0, 21, 11, 20);
    drawNumber(paramGraphics, 28, 129, this.playerLevel);
    int i = drawNumber(paramGraphics, 3, 140, this.nextLevelXp);
    drawClipped(paramGraphics, digitSprites, 4 + i * 7, 140, 77, 0, 7, 7, 20);

    drawNumber(paramGraphics, 6 + i * 8, 140, this.xp);
  }

  /**
   * The icon comes from column 64 of the slot icon sheet, with row (bonusType - 1) * 16.
   */
  private void drawBonus(Graphics paramGraphics) {
    if (this.bonusType != 0)
      drawClipped(paramGraphics, skillSlotIcons, 108, 130, 64, (this.bonusType - 1) * 16, 16, 16, 20);
  }

  /**
   * Digit d is the 7 px cell at srcX d * 7 of digitSprites. It returns the number of characters
   * drawn, which callers use to place what follows.
   */
  private int drawNumber(Graphics paramGraphics, int x, int y, int value)
  {
    String str = String.valueOf(value);
    for (int i = 0; i < str.length(); i++) {
      int j = str.charAt(i) - '0';
      drawClipped(paramGraphics, digitSprites, x + i * 7, y, j * 7, 0, 7, 7, 20);
    }
    return str.length();
  }

  /**
   * Returns the argument unchanged when loading fails, so a failed load leaves the caller's old
   * value.
   */
  private Image loadImage(Image paramImage, String paramString) {
    try {
      paramImage = Image.createImage(new StringBuffer().append("/images/").append(paramString).append(".png").toString());
    }
    catch (Exception localException) {
      System.err.println(new StringBuffer().append("load image error,image::").append(paramString).append(".png").toString());
      localException.printStackTrace();
    }
    return paramImage;
  }

  public void drawMainMenu(Graphics paramGraphics)
  {
    paramGraphics.drawImage(menuTitleBg, 0, 0, 20);

    // menuIndex picks one of six label rectangles from menuButtons.
    drawClipped(paramGraphics, menuButtons, 56, 141, 0, this.menuLabelRects[this.menuIndex][0], 52, this.menuLabelRects[this.menuIndex][1], 20);

    drawClipped(paramGraphics, arrowIcon, 40 - frameTimer / 10 * 2, 142, 0, 0, 13, 14, 20);
    drawClipped(paramGraphics, arrowIcon, 110 + frameTimer / 10 * 2, 142, 14, 0, 15, 14, 20);
  }

  public void drawOptionsMenu(Graphics paramGraphics)
  {
    paramGraphics.drawImage(menuBackground, 0, 0, 20);
    paramGraphics.drawImage(menuCursor, 20, 38 + this.menuIndex * 15, 20);

    paramGraphics.drawImage(menuOptionA, 40, 45, 20);

    drawClipped(paramGraphics, arrowIcon, 20 - frameTimer / 10 * 2, 45 + this.menuIndex * 15, 0, 0, 13, 14, 20);
    drawClipped(paramGraphics, arrowIcon, 100 + frameTimer / 10 * 2, 45 + this.menuIndex * 15, 14, 0, 15, 14, 20);

    drawSoftKeys(paramGraphics, 0);
  }

  public void drawHelpMenu(Graphics paramGraphics)
  {
    paramGraphics.drawImage(menuBackground, 0, 0, 20);
    paramGraphics.drawImage(menuCursor, 20, 50 + this.menuIndex * 16, 20);

    paramGraphics.drawImage(menuOptionB, 40, 55, 20);

    drawClipped(paramGraphics, arrowIcon, 20 - frameTimer / 10 * 2, 55 + this.menuIndex * 16, 0, 0, 13, 14, 20);
    drawClipped(paramGraphics, arrowIcon, 100 + frameTimer / 10 * 2, 55 + this.menuIndex * 16, 14, 0, 15, 14, 20);

    drawSoftKeys(paramGraphics, 3);
  }

  /**
   * Five rows from 9 px wide down to a single pixel at row y + 4.
   */
  public void drawUpArrow(Graphics paramGraphics, int x, int y, int color) {
    paramGraphics.setColor(color);
    paramGraphics.drawLine(x, y, x + 8, y);
    paramGraphics.drawLine(x + 1, y + 1, x + 7, y + 1);
    paramGraphics.drawLine(x + 2, y + 2, x + 6, y + 2);
    paramGraphics.drawLine(x + 3, y + 3, x + 5, y + 3);
    paramGraphics.drawLine(x + 4, y + 4, x + 4, y + 4);
  }

  /**
   * Five rows from a single pixel at row y up to 9 px wide at row y + 4.
   */
  public void drawDownArrow(Graphics paramGraphics, int x, int y, int color) {
    paramGraphics.setColor(color);
    paramGraphics.drawLine(x + 4, y, x + 4, y);
    paramGraphics.drawLine(x + 3, y + 1, x + 5, y + 1);
    paramGraphics.drawLine(x + 2, y + 2, x + 6, y + 2);
    paramGraphics.drawLine(x + 1, y + 3, x + 7, y + 3);
    paramGraphics.drawLine(x, y + 4, x + 8, y + 4);
  }

  /**
   * Shows up to five lines from listOffset, or all of them when fewer than five exist. An
   * indicator appears on each side that still has hidden lines.
   */
  public void drawOptionList(Graphics paramGraphics)
  {
    paramGraphics.drawImage(menuBackground, 0, 0, 20);

    int i;
    if (this.listLength >= 5) {
      for (i = 0; i < 5; i++) {
        paramGraphics.setFont(smallFont);
        paramGraphics.drawString(this.pageLines[(i + this.listOffset)], 10, 40 + i * 20, 20);
      }

    }
    else
    {
      for (i = 0; i < this.listLength; i++) {
        paramGraphics.setFont(smallFont);
        paramGraphics.drawString(this.pageLines[(i + this.listOffset)], 10, 40 + i * 20, 20);
      }

    }

    if (this.listOffset < this.listLength - 5) {
      drawUpArrow(paramGraphics, 50, 145, 65280);
    }

    if (this.listOffset > 0) {
      drawDownArrow(paramGraphics, 70, 145, 65280);
    }

    drawSoftKeys(paramGraphics, 1);
  }

  public void drawLoadList(Graphics paramGraphics)
  {
    paramGraphics.drawImage(menuBackground, 0, 0, 20);

    int i;
    if (this.listLength >= 5) {
      for (i = 0; i < 5; i++) {
        paramGraphics.setFont(smallFont);
        paramGraphics.drawString(this.pageLines[(i + this.listOffset)], 10, 40 + i * 20, 20);
      }

    }
    else
    {
      for (i = 0; i < this.listLength; i++) {
        paramGraphics.setFont(smallFont);
        paramGraphics.drawString(this.pageLines[(i + this.listOffset)], 10, 40 + i * 20, 20);
      }

    }

    if (this.listOffset < this.listLength - 5) {
      drawUpArrow(paramGraphics, 50, 145, 65280);
    }

    if (this.listOffset > 0) {
      drawDownArrow(paramGraphics, 70, 145, 65280);
    }

    drawSoftKeys(paramGraphics, 1);
  }

  /**
   * Always draws five lines. handleStageMenu sets listLength to 11, so offsets 0 to 6 stay inside
   * keyHelpLabels.
   */
  public void drawKeyHelp(Graphics paramGraphics) {
    paramGraphics.drawImage(menuBackground, 0, 0, 20);

    for (int i = 0; i < 5; i++) {
      paramGraphics.setFont(smallFont);
      paramGraphics.drawString(GameDataTables.keyHelpLabels[(i + this.listOffset)], 20, 40 + i * 20, 20);
    }

    if (this.listOffset < this.listLength - 5) {
      drawUpArrow(paramGraphics, 50, 145, 65280);
    }

    if (this.listOffset > 0) {
      drawDownArrow(paramGraphics, 70, 145, 65280);
    }

    drawSoftKeys(paramGraphics, 1);
  }

  public void drawStageList(Graphics paramGraphics) {
    paramGraphics.drawImage(menuBackground, 0, 0, 20);

    int i;
    if (this.listLength >= 5) {
      for (i = 0; i < 5; i++) {
        paramGraphics.setFont(smallFont);
        paramGraphics.drawString(this.pageLines[(i + this.listOffset)], 10, 40 + i * 18, 20);
      }

    }
    else
    {
      for (i = 0; i < this.listLength; i++) {
        paramGraphics.setFont(smallFont);
        paramGraphics.drawString(this.pageLines[(i + this.listOffset)], 10, 40 + i * 18, 20);
      }

    }

    if (this.listOffset < this.listLength - 5) {
      drawUpArrow(paramGraphics, 50, 145, 65280);
    }

    if (this.listOffset > 0) {
      drawDownArrow(paramGraphics, 70, 145, 65280);
    }

    drawSoftKeys(paramGraphics, 1);
  }

  public void drawSettingsCursor(Graphics paramGraphics)
  {
    paramGraphics.drawImage(menuBackground, 0, 0, 20);
    paramGraphics.drawImage(menuCursor, 15, 55 + this.soundMenuIndex * 18, 20);

    paramGraphics.drawImage(menuOptionC, 35, 60, 20);

    drawClipped(paramGraphics, arrowIcon, 15 - frameTimer / 10 * 2, 60 + this.soundMenuIndex * 18, 0, 0, 13, 14, 20);
    drawClipped(paramGraphics, arrowIcon, 95 + frameTimer / 10 * 2, 60 + this.soundMenuIndex * 18, 14, 0, 15, 14, 20);

    drawSoftKeys(paramGraphics, 0);
  }

  /**
   * Always draws five lines. handleMainMenu sets listLength to 6, so listOffset can be 0 or 1.
   */
  public void drawCreditsList(Graphics paramGraphics)
  {
    paramGraphics.drawImage(menuBackground, 0, 0, 20);

    for (int i = 0; i < 5; i++) {
      paramGraphics.setFont(smallFont);
      paramGraphics.drawString(GameDataTables.contactInfo[(i + this.listOffset)], 15, 40 + 18 * i, 20);
    }

    if (this.listOffset < this.listLength - 5) {
      drawUpArrow(paramGraphics, 50, 145, 65280);
    }

    if (this.listOffset > 0) {
      drawDownArrow(paramGraphics, 70, 145, 65280);
    }

    drawSoftKeys(paramGraphics, 1);
  }

  /**
   * Called each time a dialog opens, and releaseDialogImages drops it all when the dialog ends.
   * dialog.bin is read in file order: the panel, then three portraits.
   */
  public void loadDialogImages() {
    try {
      this.dialogImage = Image.createImage(128, 44);
      this.dialogGraphics = this.dialogImage.getGraphics();

      InputStream localInputStream = openResource("/images/dialog.bin");
      dialogPanel = readImage(localInputStream);
      portraitA = readImage(localInputStream);
      portraitB = readImage(localInputStream);
      portraitC = readImage(localInputStream);
      localInputStream.close();
    } catch (Exception localException) {
      localException.printStackTrace();
    }
  }

  public void releaseDialogImages() {
    this.dialogImage = null;
    this.dialogGraphics = null;
    dialogPanel = null;
    portraitA = null;
    portraitB = null;
    portraitC = null;
  }

  public void drawDialogBox(Graphics paramGraphics)
  {
    // The speaker is looked up once per dialog line, when its first page is shown (pageIndex is 1
    // after nextDialogLine).
    if (this.pageIndex == 1) {
      this.speakerIndex = findSpeaker(this.speakerName);
    }
    if (this.speakerIndex == 0)
      paramGraphics.drawImage(portraitA, 0, 57, 20);
    else if (this.speakerIndex == 1) {
      paramGraphics.drawImage(portraitB, 0, 57, 20);
    }
    else {
      paramGraphics.drawImage(portraitC, 65, 57, 20);
    }

    paramGraphics.drawImage(this.dialogImage, 0, 115, 20);

    // The prompt arrow shows only after a page is fully typed. It moves 4 px every 10 frames.
    if (!this.typing) {
      drawClipped(paramGraphics, arrowIcon, 102, 132 + this.promptBlink / 10 * 4, 28, 0, 14, 14, 20);

      this.promptBlink = ((this.promptBlink + 1) % 20);
    }
  }

  /**
   * Returns the index of the matching name. A name not in the table stops the loop at 4, so it is
   * clamped to 2 like index 3, and those speakers use the third portrait.
   */
  private int findSpeaker(String paramString)
  {
    int i = 0;
    for (; (i < this.speakerNames.length) && (!paramString.equals(this.speakerNames[i])); i++);
    if (i > 2)
      i = 2;
    return i;
  }

  /**
   * The order matters: beginDialogLine sets the page arithmetic, nextDialogLine takes the first
   * page's text, and drawDialogLine clears the panel and draws the name before typing starts.
   */
  private void loadDialog(int paramInt)
  {
    this.dialogLines = GameDataTables.dialogueLines[paramInt];
    beginDialogLine();
    nextDialogLine();

    drawDialogLine();

    this.typing = true;
  }

  /**
   * Splits text into lines of width / charWidth characters, with the remainder on the last line,
   * and returns the count. Example: width 108 gives 9 per line, so 20 characters become 3 lines of
   * 9, 9 and 2. A length that divides exactly leaves an empty last line.
   */
  public int splitText(String paramString, int paramInt) {
    int i = paramInt / this.charWidth;
    int j = paramString.length() / i + 1;
    int k = 0;
    this.pageLines = new String[j];
    for (int m = 0; m < j; m++) {
      if (m == j - 1) {
        this.pageLines[m] = paramString.substring(k);
        break;
      }
      this.pageLines[m] = paramString.substring(k, k + i);

      k += i;
    }
    return j;
  }

  /**
   * Clears the panel and draws the speaker name one character per cell. textColumn moves past the
   * name so the page text is typed on the same row after it.
   */
  public void drawDialogLine()
  {
    this.dialogGraphics.drawImage(dialogPanel, 0, 0, 20);
    this.dialogGraphics.setFont(smallFont);

    for (int i = 0; i < this.nameLength; i++) {
      this.dialogGraphics.setColor(107, 23, 1);
      this.dialogGraphics.drawString(String.valueOf(this.speakerName.charAt(i)), this.textLeft + this.charWidth * i, 8, 20);
      this.textColumn += 1;
    }
  }

  /**
   * Types one character per frame. With textLeft 15, charWidth 12 and textRight 92, the check
   * after the 7th character gives 15 + 84 = 99 > 92, so rows hold 7 cells. The page stops after
   * two rows or at the end of the text.
   */
  public void typeDialogChar()
  {
    if (this.typing) {
      this.dialogGraphics.setColor(107, 23, 1);
      this.dialogGraphics.setFont(smallFont);
      this.dialogGraphics.drawString(String.valueOf(this.pageText.charAt(this.charIndex)), this.textLeft + this.charWidth * this.textColumn, this.textRow * 16 + 8, 20);

      this.charIndex += 1;
      this.textColumn += 1;
      if (this.textLeft + this.charWidth * this.textColumn > this.textRight) {
        this.textRow += 1; this.textColumn = 0;
        if (this.textRow == 2)
        {
          this.typing = false;
          this.textRow = 0; this.textColumn = 0; this.charIndex = 0;
        }
      }

      if (this.charIndex == this.pageText.length())
      {
        this.typing = false;
        this.textRow = 0; this.textColumn = 0; this.charIndex = 0;
      }
    }
  }

  /**
   * Rebuilds every enemy from the enemy digits of mapSeeds and clears the chase, boss and kill
   * state. Call it after loadMap so the cells belong to the current level.
   */
  public void buildSpriteList() {
    for (int i = 0; i < 80; i++) {
      this.sprites[i] = null;
    }
    this.chasing = false;
    this.bossRemoved = false;
    this.spriteCount = 0;
    this.killCount = 0;

    for (int i = 0; i < this.mapRows; i++) {
      for (int j = 0; j < this.mapColumns; j++) {
        int k = j + i * this.mapColumns;
        int m = mapSeeds[k] / 10000;
        int n = 1;
        if ((m != 0) && (m < 10)) {
          // The direction cycles 0, 1, 2, 3, then the counter resets without assigning, so the 5th
          // enemy repeats 3: 0, 1, 2, 3, 3, 0, 1, ...
          if (this.spawnCounter < 4) {
            this.spawnDirection = (this.spawnCounter++ % 4);
          }
          else
          {
            this.spawnCounter = 0;
          }

          int i1 = 0;
          // Kinds 1 to 6 read a growth column from mapLayout for this map. The value is 1-based
          // there, and a 0 entry is clamped to column 0.
          if (m < 7)
          {
            i1 = GameDataTables.mapLayout[mapIndex][(m - 1)] - 1;
            if (i1 < 0) {
              i1 = 0;
            }
          }
          int i2 = 0;
          int i3 = 0;
          int i4 = 0;
          // Kind 1 uses table A, 2 uses B, 3 and 4 use C, 5 and 6 use D, and 7 uses the boss
          // values. The first two rows are divided by 10 and the third is used as stored. Kinds 8
          // and 9 get zeros.
          if (m == 1) {
            i2 = GameDataTables.growthTableA[0][i1] / 10;
            i3 = GameDataTables.growthTableA[1][i1] / 10;
            i4 = GameDataTables.growthTableA[2][i1];
          }
          else if (m == 2) {
            i2 = GameDataTables.growthTableB[0][i1] / 10;
            i3 = GameDataTables.growthTableB[1][i1] / 10;
            i4 = GameDataTables.growthTableB[2][i1];
          }
          else if (m < 5) {
            i2 = GameDataTables.growthTableC[0][i1] / 10;
            i3 = GameDataTables.growthTableC[1][i1] / 10;
            i4 = GameDataTables.growthTableC[2][i1];
          }
          else if (m < 7) {
            i2 = GameDataTables.growthTableD[0][i1] / 10;
            i3 = GameDataTables.growthTableD[1][i1] / 10;
            i4 = GameDataTables.growthTableD[2][i1];
          }
          else if (m == 7) {
            i2 = this.bossStats[mapIndex];
            i3 = 100;
            i4 = 300;
            // The boss on maps 1 and 7 stays gone once the listed story flag is set.
            if (((mapIndex == 1) && (this.triggered[1][3])) || ((mapIndex == 7) && (this.triggered[7][2])))
            {
              n = 0;
            }
          }
          if (m == 8) {
            if (!this.stageUnlocked[mapIndex])
              n = 0;
          }
          else if ((m == 7) && (!this.stageHasBoss[mapIndex])) {
            n = 0;
          }
          // A spawned enemy's kind digit is subtracted from its cell, so building the list again
          // from the same array does not spawn it twice. Skipped cells keep their digit. Ground
          // and overlay digits are unchanged.
          if (n != 0)
          {
            this.sprites[this.spriteCount] = new Enemy(this, m, j * 16, i * 16, this.spawnDirection, i2, i3, i4, this.spriteCount);

            this.spriteCount += 1;
            mapSeeds[k] -= m * 10000;
          }
        }
      }
    }
  }

  /**
   * Paints all 9 x 11 buffer cells from the tile at the camera. It assumes the ring origin is 0,
   * 0, which setCameraTarget sets just before. The ground tile goes first and a non-zero overlay
   * tile is drawn on top.
   */
  public void drawTiles(Graphics paramGraphics)
  {
    for (int i = 0; i < 11; i++)
      for (int j = 0; j < 9; j++) {
        int k = mapPixelX / 16 + j + (mapPixelY / 16 + i) * this.mapColumns;

        drawFrame(paramGraphics, tileSet, j * 16, i * 16, mapSeeds[k] % 100, 16, 16);

        int m = mapSeeds[k] / 100 % 100;
        if (m != 0)
          drawFrame(paramGraphics, tileSet, j * 16, i * 16, m, 16, 16);
      }
  }

  /**
   * Moves, ages and removes bullets, and damages the player on contact. A hit counts only while
   * the player is idle (0) or in a basic attack (5).
   */
  public void updateBullets()
  {
    for (int i = 0; i < 50; i++) {
      if (this.bullets[i] == null)
        continue;
      // Types 0 to 2 use the small hit box. Type 3 uses the wide band test.
      if ((this.bullets[i][4] != 3) && (bulletHitsPlayer(this.bullets[i][0], this.bullets[i][1])))
      {
        // hitTimer must be 0 for damage, so a bullet that stays in contact damages once while it
        // lingers.
        if (((this.playerAction == 0) || (this.playerAction == 5)) && (this.hitTimer == 0)) {
          this.playerAction = 6;
          this.hp -= 6;
          this.hitDir = this.bullets[i][2];
          this.actionTimer = 0;
          this.bulletTimer = 0;
          this.hitType = 0;
        }

        // An arrow (type 0) is removed on its first hit, and the method returns, so later slots
        // are not updated this frame.
        if (this.bullets[i][4] == 0) {
          this.bullets[i] = null;
          return;
        }
        // Other types stay during contact and are removed after 7 frames of it.
        this.hitTimer += 1;
        if (this.hitTimer <= 6) continue;
        this.hitTimer = 0;
        this.bullets[i] = null;
      }
      else if ((this.bullets[i][4] == 3) && (bulletNearPlayer(this.bullets[i][0], this.bullets[i][1])))
      {
        if (((this.playerAction == 0) || (this.playerAction == 5)) && (this.playerAction != 6)) {
          this.playerAction = 6;
          this.hp -= 12;
          this.hitDir = this.bullets[i][2];
          this.hitType = 71;
        }
        this.actionTimer = 0;
        this.bulletTimer = 0; } else {
        // Arrows speed up by 2 px each frame and are removed once the step passes 20. Example:
        // starting from 0 that is steps 2, 4, ..., 20, 110 px in all.
        if (this.bullets[i][4] == 0) {
          this.bullets[i][3] += 2;
          if (this.bullets[i][3] > 20) {
            this.bullets[i] = null;
          }
        }
        else if (this.bullets[i][4] == 1) {
          this.bullets[i][3] = 3;

          this.bulletTimer += 1;
          if (this.bulletTimer > 30) {
            this.bullets[i] = null;

            this.bulletTimer = 0;
          }
        }
        else if (this.bullets[i][4] == 2) {
          this.bullets[i][3] = 3;
          this.bullets[i][5] += 1;
          if (this.bullets[i][5] > 40) {
            this.bullets[i] = null;
          }
        }
        else if (this.bullets[i][4] == 3) {
          this.bullets[i][3] = 3;
          this.bullets[i][5] += 1;
          if (this.bullets[i][5] > 40) {
            this.bullets[i] = null;
          }
        }
        // Types 0 and 1 always move. Types 2 and 3 move only while their age is below 30, then
        // stand still until they are removed after age 40.
        if ((this.bullets[i] == null) || ((this.bullets[i][4] > 1) && ((this.bullets[i][4] != 2) || (this.bullets[i][5] >= 30)) && ((this.bullets[i][4] != 3) || (this.bullets[i][5] >= 30))))
        {
          continue;
        }

        switch (this.bullets[i][2]) {
        case 0:
          this.bullets[i][1] += this.bullets[i][3];
          break;
        case 1:
          this.bullets[i][0] -= this.bullets[i][3];
          break;
        case 2:
          this.bullets[i][0] += this.bullets[i][3];
          break;
        case 3:
          this.bullets[i][1] -= this.bullets[i][3];
        }
      }
    }
  }

  /**
   * Overlap test with inclusive edges between an 8 x 32 bullet box and the player's box from x to
   * x + 8 and y to y + 32.
   */
  public boolean bulletHitsPlayer(int x, int y) {
    return (this.playerX <= x + 8) && (this.playerX + 8 >= x) && (this.playerY <= y + 32) && (this.playerY + 32 >= y);
  }

  public boolean bulletNearPlayer(int x, int y) {
    // This is the same test with the bullet 144 wide and 20 tall, the size of the type 3 band
    // drawn from bandShotSprite.
    return (this.playerX <= x + 144) && (this.playerX + 8 >= x) && (this.playerY <= y + 20) && (this.playerY + 32 >= y);
  }

  /**
   * Bullets are drawn at map position minus the camera. Types 1 and 2 are drawn 20 px higher and
   * animate over three 16 px frames. Type 3 changes its band row every 10 frames of age.
   */
  public void drawBullets(Graphics paramGraphics)
  {
    for (int i = 0; i < 50; i++)
      if (this.bullets[i] != null) {
        if (this.bullets[i][4] == 0)
          drawRegion(paramGraphics, arrowSprite, this.bullets[i][0] - mapPixelX, this.bullets[i][1] - mapPixelY, bulletFrames[this.bullets[i][2]]);

        else if (this.bullets[i][4] == 1)
          drawClipped(paramGraphics, shotSprite, this.bullets[i][0] - mapPixelX, this.bullets[i][1] - mapPixelY - 20, (this.bulletTimer + this.hitTimer) % 3 * 16, 0, 16, 33, 20);

        else if (this.bullets[i][4] == 2)
          drawClipped(paramGraphics, shotSprite, this.bullets[i][0] - mapPixelX, this.bullets[i][1] - mapPixelY - 20, (this.bullets[i][5] + this.hitTimer) % 3 * 16, 0, 16, 33, 20);

        else if (this.bullets[i][4] == 3)
          drawClipped(paramGraphics, bandShotSprite, this.bullets[i][0] - mapPixelX, this.bullets[i][1] - mapPixelY, 0, this.bullets[i][5] / 10 * 20, 144, 20, 20);
      }
  }

  /**
   * Places the player and centres the camera on the player's middle (x + 8, y + 8) at screen (64,
   * 80), clamped to the map edges. Example: a 400 px wide map with playerX 380 gives 400 - 388 =
   * 12 < 64, so mapPixelX = 272. The ring origin and lastMap values are reset to match a full
   * repaint.
   */
  private void setCameraTarget(int x, int y)
  {
    this.bufferColumn = 0;
    this.bufferRow = 0;

    this.playerX = x; this.playerY = y;

    if (this.playerX + 8 < 64)
      mapPixelX = 0;
    else if (this.mapColumns * 16 - (this.playerX + 8) < 64)
      mapPixelX = (this.mapColumns * 16 - 128);
    else {
      mapPixelX = (this.playerX + 8 - 64);
    }
    if (this.playerY + 8 < 80)
      mapPixelY = 0;
    else if (this.mapRows * 16 - (this.playerY + 8) < 80)
      mapPixelY = (this.mapRows * 16 - 160);
    else
      mapPixelY = (this.playerY + 8 - 80);
    this.playerScreenX = (this.playerX - mapPixelX); this.playerScreenY = (this.playerY - mapPixelY);

    this.lastMapX = mapPixelX; this.lastMapY = mapPixelY;
  }

  /**
   * A level change loads the map and its tile set, places the player, spawns enemies and repaints
   * the buffer, in that order. buildSpriteList needs the new mapSeeds, and drawTiles needs the
   * reset origin.
   */
  private void loadLevel(int level)
  {
    loadMap(level);
    loadTileImages(mapIndex);

    // Arriving forward puts the player 16 px above this level's back exit. The touch point (x + 8,
    // y + 24) then lands 8 px inside it, so onPrevZone is set to stop an immediate return.
    // Arriving backward does the same on the forward zone.
    if (this.enteredForward) {
      setCameraTarget(this.exitRects[level][0], this.exitRects[level][1] - 16);
      this.onPrevZone = true;
    } else {
      setCameraTarget(this.zoneRects[level][0], this.zoneRects[level][1] - 16);
      this.onNextZone = true;
    }

    buildSpriteList();
    drawTiles(bufferGraphics);
  }

  /**
   * New-game start on level 0. The player's x is mapColumns * 16 - 3, 397 px on the 25-column
   * first map, and the intro walk then moves left and down.
   */
  private void loadStartLevel()
  {
    loadMap(0);
    loadTileImages(mapIndex);
    setCameraTarget(this.mapColumns * 16 - 64 + 61, 20);

    buildSpriteList();

    drawTiles(bufferGraphics);
  }

  /**
   * Reads one level from map.bin into a new mapSeeds array. Each cell is 3 bytes: ground, overlay
   * and enemy kind. Example: bytes 5, 2, 3 give 5 + 200 + 30000 = 30205. Cells fill row by row,
   * with j wrapping at mapColumns.
   */
  public void loadMap(int level)
  {
    int i = 0;
    mapIndex = level;
    this.mapColumns = mapWidths[level];
    this.mapRows = mapHeights[level];
    try
    {
      InputStream localInputStream = getClass().getResourceAsStream("/images/map.bin");
      int[] mapSizes = new int[8];
      // The header is eight big-endian sizes, one per map. Skipping the sum of the sizes before
      // level lands on this map's cell data.
      for (int m = 0; m < 8; m++) {
        mapSizes[m] = readInt32(localInputStream);
        if (m < level)
          i += mapSizes[m];
      }
      skipBytes(localInputStream, i);

      int j = 0; int k = 0;
      mapSeeds = new int[(this.mapColumns + 1) * (this.mapRows + 1)];
      int n = 0;
      while (n < mapSizes[level]) {
        n += 3;

        int i1 = localInputStream.read() + localInputStream.read() * 100;

        int i2;
        if ((i2 = localInputStream.read()) != 0) {
          this.enemiesLeft += 1;
        }
        // cell = ground tile + overlay tile * 100 + enemy type * 10000
        mapSeeds[(k * this.mapColumns + j++)] = (i1 + i2 * 10000);
        if (j != this.mapColumns) continue;
        j = 0;
        k++;
      }
      localInputStream.close();
    }
    catch (IOException localIOException) {
      localIOException.printStackTrace();
    }
  }

  /**
   * Frames are 1-based and laid out left to right, then top to bottom. Example: a 64 px wide sheet
   * of 16 px frames has 4 per row, so frame 6 is column 1, row 1, and the sheet is drawn at x -
   * 16, y - 16 under a 16 x 16 clip.
   */
  public void drawFrame(Graphics paramGraphics, Image paramImage, int x, int y, int frame, int width, int height)
  {
    paramGraphics.setClip(x, y, width, height);
    int i = paramImage.getWidth() / width;
    int j = paramImage.getHeight() / height;

    paramGraphics.drawImage(paramImage, x - (frame - 1) % i * width, y - (frame - 1) / i * height, 20);

    paramGraphics.setClip(clipOriginX, clipOriginY, 176, 208);
  }

  /**
   * Half-open rectangle test, so a zero-width or zero-height rectangle never contains a point.
   */
  public boolean inRect(int x, int y, int rectX, int rectY, int rectWidth, int rectHeight)
  {
    if ((x >= rectX) && (y >= rectY)) {
      return (x < rectX + rectWidth) && (y < rectY + rectHeight);
    }
    return false;
  }

  public void tryStartLevel()
  {
    // Only hp below zero ends the run. Exactly zero does not, nor anything with the invincibility
    // cheat, whose clamp in updateTimers comes later in the frame.
    if ((this.hp < 0) && (!this.invincibleCheat))
    {
      this.state = 36;
      if (this.musicOn) {
        stopMidi();
      }
      return;
    }

    checkDoorTransitions();
    checkTriggers(this.levelIndex);

    // The four direction flags return to true at each gameplay update. handleMovement moves only
    // in a direction whose flag is true, and it runs earlier in the next frame, so any flag
    // cleared after this point blocks that frame's movement.
    this.blocked = false;
    blockLeft = true;
    blockRight = true;
    blockUp = true;
    blockDown = true;
  }

  /**
   * Recreates the dialog panel and portraits, then starts the dialogueLines entry named by
   * pendingEvent.
   */
  private void resumeDialog() {
    if (!this.canTrigger) {
      loadDialogImages();

      loadDialog(this.pendingEvent);
    }
  }

  /**
   * New-game values. levelUnlocked comes from GameDataTables.stageFlags, while the boss and kind 8
   * flags all start true and every story flag starts false.
   */
  public void resetGameState() {
    for (int i = 0; i < 8; i++) {
      this.levelUnlocked[i] = GameDataTables.stageFlags[i];
      this.stageHasBoss[i] = true; this.stageUnlocked[i] = true;
    }
    for (int i = 0; i < 8; i++) {
      for (int j = 0; j < this.triggered[i].length; j++)
        this.triggered[i][j] = false;
    }
    this.playerLevel = 1; this.maxHp = 500; this.hp = 500; this.nextLevelXp = 1000; this.xp = 0;
    this.pendingEvent = 0;
    this.levelIndex = 0;

    for (int i = 0; i < 4; i++) {
      this.pressTimers[i] = 0L;
      this.ready[i] = false; this.charging[i] = false;
    }
    this.attack = this.attackTable[(this.playerLevel - 1)];
  }

  /**
   * Tests the point 8 px right of and 24 px below the player's top-left, the middle of the lower
   * half of the 16 x 32 player box.
   */
  public boolean touchesCheckpoint(int x, int y, int level)
  {
    if (inRect(x + 8, y + 16 + 8, this.zoneRects[level][0], this.zoneRects[level][1], this.zoneRects[level][2], this.zoneRects[level][3]))
    {
      return true; }
    return false;
  }

  public boolean touchesExit(int x, int y, int level) {
    if (inRect(x + 8, y + 16 + 8, this.exitRects[level][0], this.exitRects[level][1], this.exitRects[level][2], this.exitRects[level][3]))
    {
      return true; }
    return false;
  }

  /**
   * Moving forward needs a count of at least levelIndex + 1. Example: leaving level 2 needs 3.
   * Otherwise the confirmation screen (60) shows and the level stays the same.
   */
  public void advanceLevel() {
    if (this.progress.getCount() >= this.levelIndex + 1) {
      this.levelIndex += 1;
      animFrame = this.levelNext[this.levelIndex];
      this.enteredForward = true;
      this.playerAction = 0;
      if (this.musicOn) {
        stopMidi();
      }
      System.gc();

      this.state = 7;
    }
    else {
      this.state = 60;
    }
  }

  /**
   * Forward needs the zone, levelIndex below 7 and the level unlocked. Backward needs the exit and
   * levelIndex above 0. Each fires only when the player steps on again after being off, which the
   * on*Zone flags track.
   */
  public void checkDoorTransitions()
  {
    if (touchesCheckpoint(this.playerX, this.playerY, this.levelIndex)) {
      if ((!this.onNextZone) && (this.levelIndex < 7) &&
        (this.levelUnlocked[this.levelIndex]))
      {
        this.onNextZone = true;

        advanceLevel();
      }
    }
    else
    {
      this.onNextZone = false;
    }

    if (touchesExit(this.playerX, this.playerY, this.levelIndex)) {
      if ((!this.onPrevZone) && (this.levelIndex > 0)) {
        this.levelIndex -= 1;
        animFrame = this.levelPrev[this.levelIndex];
        this.enteredForward = false;
        this.playerAction = 0;
        System.gc();

        this.state = 7;
      }
    }
    else
      this.onPrevZone = false;
  }

  /**
   * Levels 3, 4 and 5 open a dialog the first time their forward zone is touched, and unlock that
   * level. The door check runs earlier in the frame. If the level was locked it does not fire, and
   * after the dialog it fires on the next frame if the player is still on the zone, because
   * onNextZone stayed false.
   */
  public void checkTriggers(int level)
  {
    if (level == 3) {
      if ((!this.triggered[3][2]) && (touchesCheckpoint(this.playerX, this.playerY, 3))) {
        this.triggered[3][2] = true;
        this.pendingEvent = 10;
        this.canTrigger = false;
        this.levelUnlocked[3] = true;
      }
    }
    else if (level == 4) {
      if ((!this.triggered[4][2]) && (touchesCheckpoint(this.playerX, this.playerY, 4))) {
        this.triggered[4][2] = true;
        this.pendingEvent = 13;
        this.canTrigger = false;
        this.levelUnlocked[4] = true;
      }
    }
    else if ((level == 5) && (!this.triggered[5][3]) && (touchesCheckpoint(this.playerX, this.playerY, 5))) {
      this.triggered[5][3] = true;
      this.pendingEvent = 17;
      this.canTrigger = false;
      this.levelUnlocked[5] = true;
    }
  }

  public void drawFadeIn(Graphics paramGraphics, int width)
  {
    if (width <= 1) {
      drawMapTiles(paramGraphics);
    }
    // There is one bar per 16-px column, width px wide. At 16 the screen is covered.
    for (int i = 0; i < 11; i++)
      paramGraphics.fillRect(i * 16, 0, width, 208);
  }

  /**
   * The map is drawn first and the bars are drawn over it. As the width falls from 15 to 0 more of
   * the map shows.
   */
  public void drawFadeOut(Graphics paramGraphics, int width)
  {
    drawMapTiles(paramGraphics);
    for (int i = 0; i < 11; i++)
      paramGraphics.fillRect(i * 16, 0, width, 208);
  }

  public void drawHitReaction(Graphics paramGraphics)
  {
    // The row is picked by facing, 32 px per facing.
    drawClipped(paramGraphics, playerHitSprite, this.playerScreenX, this.playerScreenY, 0, (animFrame - 1) / 3 * 32, 27, 32, 20);
  }

  /**
   * Actions 3, 7 and 9 draw no player sprite here. drawMap draws their casting pose in its place.
   */
  public void drawPlayer(Graphics paramGraphics)
  {
    if (this.playerAction == 0) {
      drawFrame(paramGraphics, playerSprite, this.playerScreenX, this.playerScreenY, animFrame, 21, 32);
    }
    else if (this.playerAction == 1) {
      // During a swing the attack pose flickers on 2 of every 4 frames for the first 12 frames.
      // Its frame is the facing + 1.
      if ((this.actionTimer < 12) && (this.actionTimer % 4 < 2))
        drawFrame(paramGraphics, playerAttackSprite, this.playerScreenX, this.playerScreenY, (animFrame - 1) / 3 + 1, 30, 32);
      else {
        drawFrame(paramGraphics, playerSprite, this.playerScreenX, this.playerScreenY, animFrame, 21, 32);
      }

      drawSwing(paramGraphics, (animFrame - 1) / 3);
    }
    else if (this.playerAction == 2) {
      drawFrame(paramGraphics, playerSprite, this.playerScreenX, this.playerScreenY, animFrame, 21, 32);
    }
    else if (this.playerAction == 4) {
      drawFrame(paramGraphics, playerSprite, this.playerScreenX, this.playerScreenY, animFrame, 21, 32);
    }
    else if (this.playerAction == 6)
      drawHitReaction(paramGraphics);
    else if (this.playerAction == 5)
      drawAttackPose(paramGraphics, (animFrame - 1) / 3 + 1);
  }

  /**
   * Advances the current non-idle action by one frame. handleInputForState calls it instead of
   * handleMovement, so movement and new attacks wait until the action ends.
   */
  private void runStateAction(int action)
  {
    switch (action) {
    case 1:
      updateSwing();
      break;
    case 5:
      updateBasicAttack();
      break;
    case 6:
      updateHitReaction();
      break;
    case 9:
      updatePillars();
      break;
    case 2:
      updateIconFlight();
      break;
    case 3:
      updateWhirl();
      break;
    case 4:
      updateHeal();
      break;
    case 7:
      updateBolt();
    }
  }

  /**
   * The basic attack lasts 4 frames and changes no slot.
   */
  private void updateBasicAttack() {
    this.actionTimer += 1;
    if (this.actionTimer >= 4) {
      this.actionTimer = 0;
      this.swingActive = false;

      this.playerAction = 0;
    }
  }

  /**
   * The swing lasts 20 frames and then settles slot 0.
   */
  private void updateSwing() {
    this.actionTimer += 1;
    if (this.actionTimer == 20) {
      this.actionTimer = 0;
      this.swingActive = false;

      finishAttack(0);
    }
  }

  /**
   * The whirl lasts 13 frames and then settles slot 1.
   */
  private void updateWhirl() {
    this.actionTimer += 1;
    if (this.actionTimer > 12) {
      this.actionTimer = 0;
      this.skillCounter -= 1;
      skillOneActive = false;

      finishAttack(1);
    }
  }

  /**
   * Light hits last 4 frames, and type 42 and 71 hits last 6. During a heavy hit the player is
   * pushed along hitDir each frame, 2 px faster each time: 6, 8, 10, 12, 14 from normalSpeed 4, 50
   * px unless blocked. The push ends with 8 more damage.
   */
  private void updateHitReaction() {
    this.actionTimer += 1;
    if (((this.hitType != 42) && (this.hitType != 71) && (this.actionTimer > 3)) || (((this.hitType == 42) || (this.hitType == 71)) && (this.actionTimer > 5))) {
      this.actionTimer = 0;
      this.playerAction = 0;
      this.moveSpeed = this.normalSpeed;
      this.hitDir = -1;
      if (this.hitType == 42)
        this.hp -= 8;
      else if (this.hitType == 71)
        this.hp -= 8;
      return;
    }
    if ((this.hitType == 42) || (this.hitType == 71)) {
      this.moveSpeed += 2; moveCharacter(this.hitDir);
    }
  }

  /**
   * The pillars last 25 frames and then settle slot 3.
   */
  private void updatePillars()
  {
    this.actionTimer += 1;
    if (this.actionTimer > 24) {
      this.actionTimer = 0;
      this.skillCounter -= 1;
      skillThreeActive = false;

      finishAttack(3);
    }
  }

  /**
   * The bolt lasts 31 frames, long enough for every burst group in drawBolt to finish, and then
   * settles slot 2.
   */
  private void updateBolt() {
    this.actionTimer += 1;
    if (this.actionTimer > 30) {
      this.actionTimer = 0;
      this.burstPoints = null;
      finishAttack(2);
    }
  }

  /**
   * Frame 4 is nudged 2 px left and 1 px up. Other frames are drawn at the player's position.
   */
  public void drawAttackPose(Graphics paramGraphics, int paramInt) {
    int i = this.playerScreenX;
    int j = this.playerScreenY;
    if (paramInt == 4) {
      j--;
      i = this.playerScreenX - 2;
    }

    drawFrame(paramGraphics, playerAttackSprite, i, j, paramInt, 30, 32);
  }

  /**
   * Updates each live enemy with the player's position and counts deaths. A death of the kind 7
   * enemy on map 7 ends the game as won, and it returns before the later slots and the bullets
   * update.
   */
  public void updateSprites()
  {
    for (int i = 0; i < this.sprites.length; i++) {
      if ((this.sprites[i] != null) && (this.sprites[i].deathTimer != 15)) {
        if ((this.sprites[i].kind == 7) && (this.bossRemoved)) {
          this.sprites[i] = null;
        }
        else {
          this.sprites[i].update(this.playerX, this.playerY);
          if (isOnScreen(this.sprites[i].posX, this.sprites[i].posY)) {
            // Only the lower-indexed enemy of an on-screen overlapping pair is set to state 4.
            for (int j = i + 1; j < this.sprites.length; j++) {
              if ((j < this.sprites.length) && (this.sprites[j] != null) && (isOnScreen(this.sprites[j].posX, this.sprites[j].posY))
                  && (this.sprites[i].overlaps(this.sprites[j].posX, this.sprites[j].posY, 16, 32))) {
                this.sprites[i].state = 4;
              }
            }
          }
        }
      }

      // deathTimer 15 marks a finished death. The enemy is counted, and handleEnemyDeath applies
      // its drop and frees the slot.
      if ((this.sprites[i] != null) && (this.sprites[i].deathTimer == 15)) {
        this.enemiesLeft -= 1;
        this.killCount += 1;
        if ((this.sprites[i].kind == 7) && (mapIndex == 7)) {
          this.state = 35;
          if (this.musicOn) {
            stopMidi();
          }
          return;
        }

        handleEnemyDeath(i);
      }
      else if ((this.sprites[i] != null) && (this.sprites[i].kind == 8) && (!this.itemsEnabled)) {
        this.sprites[i] = null;
      }
    }
    updateBullets();
  }

  /**
   * Applies the dead enemy's drop, adds its xp and nulls the slot. Drops 0 to 2 are ignored while
   * a skill runs, and a bonus drop also waits for any active bonus to end.
   */
  private void handleEnemyDeath(int index) {
    if (this.sprites[index].dropItem < 2) {
      if ((this.playerAction != 1) && (this.playerAction != 3) && (this.playerAction != 7) && (this.playerAction != 9) && (this.bonusType == 0)) {
        // dropItem 0 gives bonus 2: attack + attackBonus for 1000 frames. dropItem 1 gives bonus
        // 1: boostedSpeed for 100 frames. The drop is ignored while a skill runs or another bonus
        // is active.
        this.bonusType = (2 - this.sprites[index].dropItem);
        if (this.bonusType == 1) {
          this.moveSpeed = this.boostedSpeed;
          this.bonusDuration = 100;
        } else if (this.bonusType == 2) {
          this.attack += this.attackBonus;
          this.bonusDuration = 1000;
        }
      }
    }
    else if (this.sprites[index].dropItem == 2) {
      if ((this.playerAction != 1) && (this.playerAction != 3) && (this.playerAction != 7) && (this.playerAction != 9)) {
        // This starts action 4. updateHeal lifts the pickup icon 4 px a frame for 15 frames,
        // then restores 30% of maxHp, capped at maxHp. Example: maxHp 500 restores 150.
        this.effectX = (this.playerX - mapPixelX - 8); this.effectY = (this.playerY - mapPixelY);
        this.playerAction = 4;
      }
    }
    else if (this.sprites[index].dropItem == 3) {
      // Drop 3 grants the next skill only when the player is idle. learnedSkills 0, 1, 2 and 3
      // start attacks 0, 1, 3 and 2, which settle slots 0, 1, 2 and 3. The slot is not ready yet,
      // so finishAttack flies the icon to the HUD and the flight marks it ready.
      this.pickupPending = false;
      if (this.playerAction == 0) {
        this.effectX = (this.sprites[index].posX - mapPixelX + 8); this.effectY = (this.sprites[index].posY - mapPixelY + 16);

        if (this.learnedSkills > 1)
          startAttack(5 - this.learnedSkills);
        else {
          startAttack(this.learnedSkills);
        }
        this.learnedSkills += 1;
      }
    }

    this.xp += this.sprites[index].xpValue;
    this.sprites[index] = null;
  }

  /**
   * The test allows a 32 px margin to the left and top, so sprites whose origin is just off screen
   * still draw. The right and bottom edges have no margin.
   */
  public boolean isOnScreen(int x, int y) {
    if ((x >= mapPixelX - 32) && (y >= mapPixelY - 32)) {
      return (x < mapPixelX + 128) && (y < mapPixelY + 160);
    }
    return false;
  }

  /**
   * Bullets are drawn after every enemy, so they appear on top.
   */
  public void drawSprites(Graphics paramGraphics)
  {
    for (int i = 0; i < this.sprites.length; i++) {
      if ((this.sprites[i] != null) && (isOnScreen(this.sprites[i].posX, this.sprites[i].posY))) {
        this.sprites[i].render(paramGraphics);
      }
    }
    drawBullets(paramGraphics);
  }

  /**
   * Overlay tiles of type 2 are drawn again over the player and enemies, shifted by the sub-tile
   * scroll offset, so those tiles hide what walks under them. The current action's effect is drawn
   * last.
   */
  public void drawMap(Graphics paramGraphics)
  {
    int i = mapPixelX % 16;
    int j = mapPixelY % 16;
    for (int k = 0; k < 11; k++)
      for (int m = 0; m < 9; m++) {
        int n = mapPixelX / 16 + m + (mapPixelY / 16 + k) * this.mapColumns;

        int i2 = mapSeeds[n] / 100 % 100;
        if (isOverlayTile(mapIndex, i2))
          drawFrame(paramGraphics, tileSet, -i + m * 16, -j + k * 16, i2, 16, 16);
      }
    if (this.playerAction == 2) {
      drawFlyingIcon(paramGraphics);
    }
    else if (this.playerAction == 3) {
      drawWhirl(paramGraphics, (animFrame - 1) / 3);
    }
    else if (this.playerAction == 4)
      drawPickupValue(paramGraphics);
    else if (this.playerAction == 7)
      drawBolt(paramGraphics);
    else if (this.playerAction == 9)
      drawPillars(paramGraphics, (animFrame - 1) / 3);
  }

  /**
   * Moves the ring origin up one row, then paints that slot with the new top map row. The row is
   * painted in two runs because it wraps around the buffer's column origin. Example: with
   * bufferColumn 3, map columns i..i+5 go to buffer columns 3 to 8 and i+6..i+8 to 0 to 2.
   */
  public void scrollMapUp()
  {
    this.bufferRow = ((this.bufferRow + 11 - 1) % 11);

    int i = mapPixelX / 16; int j = mapPixelY / 16;
    for (int k = 0; k < 9 - this.bufferColumn; k++) {
      int m = i + k + j * this.mapColumns;
      drawFrame(bufferGraphics, tileSet, (this.bufferColumn + k) * 16, this.bufferRow * 16, mapSeeds[m] % 100, 16, 16);

      int n = mapSeeds[m] / 100 % 100;
      if (n != 0)
        drawFrame(bufferGraphics, tileSet, (this.bufferColumn + k) * 16, this.bufferRow * 16, n, 16, 16);
    }
    for (int k = 9 - this.bufferColumn; k < 9; k++) {
      int m = i + k + j * this.mapColumns;
      drawFrame(bufferGraphics, tileSet, (k - (9 - this.bufferColumn)) * 16, this.bufferRow * 16, mapSeeds[m] % 100, 16, 16);

      int n = mapSeeds[m] / 100 % 100;
      if (n != 0)
        drawFrame(bufferGraphics, tileSet, (k - (9 - this.bufferColumn)) * 16, this.bufferRow * 16, n, 16, 16);
    }
  }

  /**
   * Paints the new bottom map row (j + 10) into the slot that held the old top row, then moves the
   * origin down. It paints before advancing, while scrollMapUp advances first.
   */
  public void scrollMapDown()
  {
    int i = mapPixelX / 16; int j = mapPixelY / 16;
    for (int k = 0; k < 9 - this.bufferColumn; k++) {
      int m = i + k + (j + 11 - 1) * this.mapColumns;
      drawFrame(bufferGraphics, tileSet, (this.bufferColumn + k) * 16, this.bufferRow * 16, mapSeeds[m] % 100, 16, 16);

      int n = mapSeeds[m] / 100 % 100;
      if (n != 0)
        drawFrame(bufferGraphics, tileSet, (this.bufferColumn + k) * 16, this.bufferRow * 16, n, 16, 16);
    }
    for (int k = 9 - this.bufferColumn; k < 9; k++) {
      int m = i + k + (j + 11 - 1) * this.mapColumns;
      drawFrame(bufferGraphics, tileSet, (k - (9 - this.bufferColumn)) * 16, this.bufferRow * 16, mapSeeds[m] % 100, 16, 16);

      int n = mapSeeds[m] / 100 % 100;
      if (n != 0)
        drawFrame(bufferGraphics, tileSet, (k - (9 - this.bufferColumn)) * 16, this.bufferRow * 16, n, 16, 16);
    }
    this.bufferRow = ((this.bufferRow + 1) % 11);
  }

  /**
   * Moves the origin left one column, then paints the new left map column, wrapping at the row
   * origin the same way.
   */
  public void scrollMapLeft()
  {
    this.bufferColumn = ((this.bufferColumn + 9 - 1) % 9);

    int i = mapPixelX / 16; int j = mapPixelY / 16;
    for (int k = 0; k < 11 - this.bufferRow; k++) {
      int m = i + (j + k) * this.mapColumns;
      drawFrame(bufferGraphics, tileSet, this.bufferColumn * 16, (k + this.bufferRow) * 16, mapSeeds[m] % 100, 16, 16);

      int n = mapSeeds[m] / 100 % 100;
      if (n != 0)
        drawFrame(bufferGraphics, tileSet, this.bufferColumn * 16, (k + this.bufferRow) * 16, n, 16, 16);
    }
    for (int k = 11 - this.bufferRow; k < 11; k++) {
      int m = i + (j + k) * this.mapColumns;
      drawFrame(bufferGraphics, tileSet, this.bufferColumn * 16, (k - (11 - this.bufferRow)) * 16, mapSeeds[m] % 100, 16, 16);

      int n = mapSeeds[m] / 100 % 100;
      if (n != 0)
        drawFrame(bufferGraphics, tileSet, this.bufferColumn * 16, (k - (11 - this.bufferRow)) * 16, n, 16, 16);
    }
  }

  /**
   * Paints the new right map column (i + 8) into the origin slot, then advances the origin.
   */
  public void scrollMapRight()
  {
    int i = mapPixelX / 16; int j = mapPixelY / 16;
    for (int k = 0; k < 11 - this.bufferRow; k++) {
      int m = i + 9 - 1 + (j + k) * this.mapColumns;
      drawFrame(bufferGraphics, tileSet, this.bufferColumn * 16, (k + this.bufferRow) * 16, mapSeeds[m] % 100, 16, 16);

      int n = mapSeeds[m] / 100 % 100;
      if (n != 0)
        drawFrame(bufferGraphics, tileSet, this.bufferColumn * 16, (k + this.bufferRow) * 16, n, 16, 16);
    }
    for (int k = 11 - this.bufferRow; k < 11; k++) {
      int m = i + 9 - 1 + (j + k) * this.mapColumns;
      drawFrame(bufferGraphics, tileSet, this.bufferColumn * 16, (k - (11 - this.bufferRow)) * 16, mapSeeds[m] % 100, 16, 16);

      int n = mapSeeds[m] / 100 % 100;
      if (n != 0)
        drawFrame(bufferGraphics, tileSet, this.bufferColumn * 16, (k - (11 - this.bufferRow)) * 16, n, 16, 16);
    }
    this.bufferColumn = ((this.bufferColumn + 1) % 9);
  }

  /**
   * Draws the part of an image at srcX, srcY with that part's top-left at x, y, by clipping to the
   * target rectangle and offsetting the whole image. Anchor 20 is TOP | LEFT. The clip is then set
   * back to the full 176 x 208 screen.
   */
  public void drawClipped(Graphics paramGraphics, Image paramImage, int x, int y, int srcX, int srcY, int width, int height, int anchor)
  {
    paramGraphics.setClip(x, y, width, height);
    paramGraphics.drawImage(paramImage, x - srcX, y - srcY, anchor);
    paramGraphics.setClip(0, 0, 176, 208);
  }

  public void drawRegion(Graphics paramGraphics, Image paramImage, int x, int y, int[] rect) {
    drawClipped(paramGraphics, paramImage, x, y, rect[0], rect[1], rect[2], rect[3], 20);
  }

  // the map buffer is a ring buffer; draw its four quadrants so the origin lands at the top left
  public void drawMapTiles(Graphics paramGraphics)
  {
    // Example: with bufferColumn 3, buffer columns 3 to 8 go to screen x 0 to 95 and columns 0 to
    // 2 to x 96 to 143. Subtracting the sub-tile offset i, j scrolls the result smoothly between
    // tile steps.
    int i = mapPixelX % 16;
    int j = mapPixelY % 16;

    drawClipped(paramGraphics, bufferImage, 0 - i, 0 - j, this.bufferColumn * 16, this.bufferRow * 16, (9 - this.bufferColumn) * 16, (11 - this.bufferRow) * 16, 20);

    drawClipped(paramGraphics, bufferImage, (9 - this.bufferColumn) * 16 - i, 0 - j, 0, this.bufferRow * 16, this.bufferColumn * 16, (11 - this.bufferRow) * 16, 20);

    drawClipped(paramGraphics, bufferImage, 0 - i, (11 - this.bufferRow) * 16 - j, this.bufferColumn * 16, 0, (9 - this.bufferColumn) * 16, this.bufferRow * 16, 20);

    drawClipped(paramGraphics, bufferImage, (9 - this.bufferColumn) * 16 - i, (11 - this.bufferRow) * 16 - j, 0, 0, this.bufferColumn * 16, this.bufferRow * 16, 20);
  }

  /**
   * True only for a type 2 entry in the map's table. Tile numbers past the end of the table count
   * as not overlay.
   */
  public boolean isOverlayTile(int map, int tile)
  {
    int i = this.tileSetType[map];

    if (i == 0) {
      if ((tile < this.tileTypesA.length) && (this.tileTypesA[tile] == 2)) {
        return true;
      }

    }
    else if (i == 1) {
      if ((tile < this.tileTypesB.length) && (this.tileTypesB[tile] == 2)) {
        return true;
      }

    }
    else if (i == 2)
      if ((tile < this.tileTypesC.length) && (this.tileTypesC[tile] == 2))
        return true;
    return false;
  }

  /**
   * Per-state input. The story scroll and intro skip with the key in bit 2048. Pause resumes with
   * the same key. The confirmation and failure screens answer with bits 1024 and 2048.
   */
  public void handleInputForState()
  {
    switch (this.state) {
    case 46:
      handleMainMenu();
      break;
    case 49:
    case 50:
    case 51:
    case 52:
      handleListMenu();
      break;
    case 53:
      handleMenuBack();
      break;
    case 47:
      handleOptionsMenu();
      break;
    case 48:
      handleStageMenu();
      break;
    case 54:
      handleCreditsMenu();
      break;
    case 10:
      if ((keyMask & 0x800) != 0) {
        unloadImages(46);

        this.pageLines = null;
        this.scrollLine = 0;
        this.state = 56;
        keyMask &= -2049;
      }
      break;
    case 59:
      if ((keyMask & 0x400) != 0) {
        this.state = 34;
        keyMask &= -1025;
      }
      break;
    case 60:
      if ((keyMask & 0x400) != 0) {
        this.state = 61;
        startPaymentThread();
        keyMask &= -1025;
      }
      else if ((keyMask & 0x800) != 0) {
        this.state = 34;
        keyMask &= -2049;
      }
      break;
    // Skipping the intro loads level 0 again, placing the player by its exit rectangle, and starts
    // play at once.
    case 58:
      if ((keyMask & 0x800) != 0) {
        loadLevel(this.levelIndex);
        this.state = 34;
        stopMidi();
        playMidi("/images/run.mid", true);
        this.transitionTimer = 0;
        animFrame = 7;
        keyMask = 0;
      }
      break;
    case 55:
      if ((keyMask & 0x800) != 0) {
        this.state = 34;
        keyMask &= -2049;
        if (this.musicOn)
          playMidi("/images/run.mid", true);
      }
      break;
    // During play, bit 1024 leaves for the menus (gameplay images freed, options menu loaded in
    // 57), and bit 2048 pauses. Otherwise an idle player moves and a busy one advances its action.
    // During a dialog every key goes to paging.
    case 34:
      if (this.canTrigger) {
        if ((keyMask & 0x400) != 0) {
          unloadImages(34);
          this.state = 57;
          keyMask &= -1025;
          if (this.musicOn)
            stopMidi();
        }
        else if ((keyMask & 0x800) != 0) {
          this.state = 55;
          keyMask &= -2049;
          if (this.musicOn)
            stopMidi();
        }
        else if (this.playerAction == 0) {
          handleMovement();
        }
        else runStateAction(this.playerAction);

      }
      else
      {
        handleDialogInput();
      }
      break;
    }
  }

  /**
   * Left and right cycle six items with wrap-around. Fire or digit 5 selects: 0 new game with
   * story, 1 load, 2 sound, 3 help, 4 contacts, 5 quit.
   */
  private void handleMainMenu()
  {
    if ((keyMask & 0x1000) != 0) {
      this.menuIndex = (this.menuIndex == 0 ? 5 : this.menuIndex - 1);
      keyMask &= -4097;
    }
    else if ((keyMask & 0x4000) != 0) {
      this.menuIndex = (this.menuIndex == 5 ? 0 : this.menuIndex + 1);
      keyMask &= -16385;
    }
    else if (((keyMask & 0x10000) != 0) || ((keyMask & 0x20) != 0)) {
      switch (this.menuIndex)
      {
      case 0:
        this.state = 10;
        checkCheatCodes();
        this.storyLineCount = splitText("　　南宋末年，时局动荡，朝廷内部宦官当道，国舅爷欧阳峰与皇后篡谋发动政变，夺取政权。在这个乱世英雄辈出的年代，江湖中出现了黄药师、欧阳峰、段皇爷、洪七公、王重阳五位鼎鼎大名的人物，他们分别被称为东邪、西毒、南帝、北丐、中神通，代表了江湖中最强大的五位高手，为了阻止这场兵变五位高手联合三公主讨伐叛军。这时候江湖又出现了另一个武工高强的少侠，此人名叫夏镜平本是孤儿，父母不祥，自幼被四处游历的无名道士带回天山收养。从小学习剑术，如今剑术已有小成，也对外边的江湖世界充满了好奇。在他十八岁生日时，无名道士准许他下山历练，一场意外让他从此卷入了这江湖纷争之中。", 108);
        this.startMode = 0;
        break;
      case 1:
        if (loadRecord()) {
          checkCheatCodes();
          this.state = 56;
          this.menuIndex = 0;
          this.startMode = 1;
        }
        break;
      case 2:
        this.menuReturnState = 46;
        this.state = 53;
        break;
      case 3:
        this.menuReturnState = 46;
        this.menuIndex = 0;
        this.state = 48; break;
      case 4:
        this.menuIndex = 0;
        this.listOffset = 0;
        this.listLength = 6;
        this.state = 54;
        break;
      case 5:
        this.quit = true;
      }

      keyMask &= -65537;
      keyMask &= -33;
    }
  }

  /**
   * Reads the held digit bits. Holding 2, 4, 6 and 8 but none of 1, 3, 7 and 9 sets the skill
   * flag, and the reverse set sets the invincibility flag. keyMask is then cleared.
   */
  private void checkCheatCodes()
  {
    if (((keyMask & 0x4) != 0) && ((keyMask & 0x10) != 0) && ((keyMask & 0x40) != 0) && ((keyMask & 0x100) != 0) && ((keyMask & 0x2) == 0) && ((keyMask & 0x8) == 0) && ((keyMask & 0x80) == 0) && ((keyMask & 0x200) == 0))
    {
      this.skillCheat = true;
    }

    if (((keyMask & 0x2) != 0) && ((keyMask & 0x8) != 0) && ((keyMask & 0x80) != 0) && ((keyMask & 0x200) != 0) && ((keyMask & 0x4) == 0) && ((keyMask & 0x10) == 0) && ((keyMask & 0x40) == 0) && ((keyMask & 0x100) == 0))
    {
      this.invincibleCheat = true;
    }

    keyMask = 0;
  }

  /**
   * Options menu reached from play. Up and down cycle six items. Item 0 resumes the current level
   * (mode 2), item 1 loads the save, items 2 and 3 open sound and help, item 4 goes to the main
   * menu and item 5 quits.
   */
  private void handleOptionsMenu() {
    if ((keyMask & 0x2000) != 0) {
      this.menuIndex = (this.menuIndex == 0 ? 5 : this.menuIndex - 1);
      keyMask &= -8193;
    }
    else if ((keyMask & 0x8000) != 0) {
      this.menuIndex = (this.menuIndex == 5 ? 0 : this.menuIndex + 1);
      keyMask &= -32769;
    }
    else if (((keyMask & 0x10000) != 0) || ((keyMask & 0x400) != 0) || ((keyMask & 0x20) != 0)) {
      switch (this.menuIndex)
      {
      case 0:
        unloadImages(46);
        checkCheatCodes();
        this.state = 56;
        this.startMode = 2;
        break;
      case 1:
        if (loadRecord()) {
          unloadImages(46);
          checkCheatCodes();
          this.state = 56;
          this.menuIndex = 0;
          this.startMode = 1;
        }

        break;
      case 2:
        this.menuReturnState = 47;
        this.state = 53;
        break;
      case 3:
        this.menuIndex = 0;
        this.menuReturnState = 47;
        this.state = 48;
        break;
      case 4:
        this.menuIndex = 0;
        this.state = 46;
        break;
      case 5:
        this.quit = true;
      }

      keyMask &= -65537;
      keyMask &= -1025;
      keyMask &= -33;
    }
  }

  /**
   * Help menu with four items: story, rules text, key list (11 lines) and skills text. The back
   * key returns to menuReturnState.
   */
  private void handleStageMenu() {
    if ((keyMask & 0x2000) != 0) {
      this.menuIndex = (this.menuIndex == 0 ? 3 : this.menuIndex - 1);
      keyMask &= -8193;
    }
    else if ((keyMask & 0x8000) != 0) {
      this.menuIndex = (this.menuIndex == 3 ? 0 : this.menuIndex + 1);
      keyMask &= -32769;
    }
    else if (((keyMask & 0x10000) == 0) && ((keyMask & 0x400) == 0))
    {
      if ((keyMask & 0x800) != 0) {
        if (this.menuReturnState == 46)
        {
          this.menuIndex = 0;
          this.state = 46;
        }
        else
        {
          this.menuIndex = 0;
          this.state = 47;
        }
      }
    }
    else {
      switch (this.menuIndex)
      {
      case 0:
        this.state = 49;
        this.listLength = splitText("　　南宋末年，时局动荡，朝廷内部宦官当道，国舅爷欧阳峰与皇后篡谋发动政变，夺取政权。在这个乱世英雄辈出的年代，江湖中出现了黄药师、欧阳峰、段皇爷、洪七公、王重阳五位鼎鼎大名的人物，他们分别被称为东邪、西毒、南帝、北丐、中神通，代表了江湖中最强大的五位高手，为了阻止这场兵变五位高手联合三公主讨伐叛军。这时候江湖又出现了另一个武工高强的少侠，此人名叫夏镜平本是孤儿，父母不祥，自幼被四处游历的无名道士带回天山收养。从小学习剑术，如今剑术已有小成，也对外边的江湖世界充满了好奇。在他十八岁生日时，无名道士准许他下山历练，一场意外让他从此卷入了这江湖纷争之中。", 108);
        break;
      case 1:
        this.listLength = splitText("本游戏是一款过关动作ARPG游戏，玩家控制主角四处移动，遭遇敌人并进行战斗。战斗中玩家血量变为零则游戏失败，游戏中各种敌方角色都具备不同的属性和攻击力，若完成当关任务或战胜当关Boss则获得游戏胜利，部分关卡具有等级限制，只有达到一定的等级才能通过。", 108);

        this.state = 50;
        break;
      case 2:
        this.listLength = 11;
        this.state = 51;
        break;
      case 3:
        this.listLength = splitText("游戏中玩家具备四种魔法学习技能，分别是单体攻击、群体攻击、近身攻击、全屏攻击。魔法技能只有在主角消灭一定数量的敌人后才能学到，被击败的敌人身上会有一定机会掉落补血物品和道具。", 108);

        this.state = 52;
      }

      keyMask &= -65537;
      keyMask &= -1025;
    }
  }

  /**
   * Two choices: index 0 turns music on and index 1 turns it off. Confirming returns to
   * menuReturnState.
   */
  public void handleMenuBack() {
    if ((keyMask & 0x2000) != 0) {
      this.soundMenuIndex = (this.soundMenuIndex == 0 ? 1 : this.soundMenuIndex - 1);
      keyMask &= -8193;
    }
    else if ((keyMask & 0x8000) != 0) {
      this.soundMenuIndex = (this.soundMenuIndex == 1 ? 0 : this.soundMenuIndex + 1);
      keyMask &= -32769;
    } else {
      if (((keyMask & 0x10000) == 0) && ((keyMask & 0x400) == 0)) return;

      this.musicOn = (this.soundMenuIndex == 0);

      if (this.menuReturnState == 46) {
        this.menuIndex = 0;
        this.state = 46;
      } else {
        this.menuIndex = 0;
        this.state = 47;
      }

      keyMask &= -65537;
      keyMask &= -1025;
    }
  }

  /**
   * Up (bit 8192 or digit 2) and down (bit 32768 or digit 8) move one line and clear all of
   * keyMask, so a held key scrolls one line per press.
   */
  public void handleCreditsMenu() {
    if ((keyMask & 0x800) != 0) {
      this.listOffset = 0;
      this.listLength = 0;
      this.state = 46;
      keyMask &= -2049;
    }

    if (((keyMask & 0x2000) != 0) || ((keyMask & 0x4) != 0)) {
      if (this.listOffset > 0) {
        this.listOffset -= 1;
      }
      keyMask = 0;
    }
    if (((keyMask & 0x8000) != 0) || ((keyMask & 0x100) != 0)) {
      if (this.listOffset < this.listLength - 5) {
        this.listOffset += 1;
      }
      keyMask = 0;
    }
  }

  /**
   * Same scrolling as the contacts list. Going back drops pageLines and returns to the help menu.
   */
  public void handleListMenu() {
    if ((keyMask & 0x800) != 0) {
      this.pageLines = ((String[])null);
      this.listOffset = 0;
      this.listLength = 0;
      this.state = 48;
      keyMask &= -2049;
    }

    if (((keyMask & 0x2000) != 0) || ((keyMask & 0x4) != 0)) {
      if (this.listOffset > 0) {
        this.listOffset -= 1;
      }
      keyMask = 0;
    }
    if (((keyMask & 0x8000) != 0) || ((keyMask & 0x100) != 0)) {
      if (this.listOffset < this.listLength - 5) {
        this.listOffset += 1;
      }
      keyMask = 0;
    }
  }

  /**
   * Any key pages the dialog. The whole mask is cleared, so one press acts once.
   */
  public void handleDialogInput() {
    if (keyMask != 0) {
      nextDialogPage();

      keyMask = 0;
    }
  }

  /**
   * charsPerLine = (92 - 15) / 12 + 1 = 7, matching where typeDialogChar wraps.
   */
  private void initDialogLayout() {
    this.textLeft = 15;
    this.dialogTextWidth = 90;
    this.textRight = 92;
    this.charsPerLine = ((this.textRight - this.textLeft) / this.charWidth + 1);
  }

  /**
   * nameLength counts the name and its colon. Two rows hold 14 cells, so charsPerPage = 14 -
   * nameLength. Example: a 3-character name gives nameLength 4 and charsPerPage 10, and a
   * 30-character line gives (30 - 4 - 1) / 10 + 1 = 3 pages.
   */
  private void beginDialogLine()
  {
    this.dialogCounter += 1;

    this.currentLine = this.dialogLines[this.lineIndex];
    this.nameLength = (findColon(this.currentLine) + 1);
    this.charsPerPage = (this.charsPerLine * 2 - this.nameLength);

    this.pageCount = ((this.currentLine.length() - this.nameLength - 1) / this.charsPerPage + 1);
    this.pageStart = this.nameLength; this.pageIndex = 0;
  }

  /**
   * A middle page takes charsPerPage + 1 characters and the start moves on by charsPerPage. The
   * last page takes the rest. Continuing the example, pages start at 4, 14 and 24.
   */
  private void nextDialogLine()
  {
    if (this.pageIndex == this.pageCount - 1) {
      this.pageText = this.currentLine.substring(this.pageStart);
    }
    else {
      this.pageText = this.currentLine.substring(this.pageStart, this.pageStart + this.charsPerPage + 1);

      this.pageStart += this.charsPerPage;
    }
    this.pageIndex += 1;
  }

  /**
   * Ignored while a page is still typing. After the last page of the last line the dialog closes:
   * play resumes, dialogDone is set and the dialog images are released.
   */
  private void nextDialogPage()
  {
    if (!this.typing)
      if (this.pageIndex == this.pageCount)
      {
        this.lineIndex += 1;
        if (this.lineIndex == this.dialogLines.length)
        {
          this.canTrigger = true;
          this.typing = false;
          this.dialogDone = true;
          this.dialogLines = ((String[])null);
          this.currentLine = null;
          this.lineIndex = 0; this.pageIndex = 0; this.pageStart = 0;
          releaseDialogImages();
          return;
        }

        this.pageIndex = 0;
        beginDialogLine();
        nextDialogLine();

        drawDialogLine();

        this.typing = true;
      }
      else
      {
        nextDialogLine();

        drawDialogLine();

        this.typing = true;
      }
  }

  /**
   * Scans for the full-width colon and stores the name with the colon in speakerName, as a side
   * effect that drawDialogLine and findSpeaker depend on.
   */
  private int findColon(String paramString) {
    int i = 0;
    for (; paramString.charAt(i) != '：'; i++);
    this.speakerName = paramString.substring(0, i + 1);
    return i;
  }

  /**
   * Used by the intro walk. Each set direction bit moves 2 px. The camera scrolls with the player
   * while the player is more than 80 px (vertical) or 64 px (horizontal) from the map edges.
   * Otherwise only the player's screen position moves.
   */
  public void handleScrollKeys() {
    if ((keyMask & 0x2000) != 0) {
      if ((this.playerY > 80) && (this.playerY <= this.mapRows * 16 - 80) && (mapPixelY > 0)) {
        mapPixelY -= 2;
        this.playerY -= 2;
        // Repaints one buffer row when the camera crosses a 16 px boundary. Example: mapPixelY
        // going from 32 to 30 changes 32 / 16 = 2 to 1.
        if (this.lastMapY / 16 != mapPixelY / 16) {
          scrollMapUp();
        }

        this.lastMapY = mapPixelY;
      }
      else if (this.playerY > 0) {
        this.playerY -= 2; this.playerScreenY -= 2;
      }
    }

    if ((keyMask & 0x8000) != 0) {
      if ((this.playerY > 80) && (this.playerY <= this.mapRows * 16 - 80) && (160 + mapPixelY < this.mapRows * 16)) {
        mapPixelY += 2;
        this.playerY += 2;
        if (this.lastMapY / 16 != mapPixelY / 16) {
          scrollMapDown();
        }

        this.lastMapY = mapPixelY;
      }
      else if (this.playerY < this.mapRows * 16 - 32) {
        this.playerY += 2; this.playerScreenY += 2;
      }
    }

    if ((keyMask & 0x1000) != 0) {
      if ((this.playerX > 64) && (this.playerX <= this.mapColumns * 16 - 64) && (mapPixelX > 0)) {
        mapPixelX -= 2;
        this.playerX -= 2;
        if (this.lastMapX / 16 != mapPixelX / 16) {
          scrollMapLeft();
        }

        this.lastMapX = mapPixelX;
      }
      else if (this.playerX > 0) {
        this.playerX -= 2; this.playerScreenX -= 2;
      }
    }
    if ((keyMask & 0x4000) != 0)
      if ((this.playerX >= 64) && (this.playerX <= this.mapColumns * 16 - 64) && (128 + mapPixelX < this.mapColumns * 16)) {
        mapPixelX += 2;
        this.playerX += 2;
        if (this.lastMapX / 16 != mapPixelX / 16) {
          scrollMapRight();
        }

        this.lastMapX = mapPixelX;
      }
      else if (this.playerX < this.mapColumns * 16 - 16) {
        this.playerX += 2; this.playerScreenX += 2;
      }
  }

  /**
   * Moves the camera after a player move, with the same centring and clamping as setCameraTarget.
   * When the tile under the camera changes it repaints one buffer row or column in the direction
   * of travel, so it relies on the camera moving less than a tile per call.
   */
  private void updateCamera()
  {
    if (this.playerX + 8 < 64)
      mapPixelX = 0;
    else if (this.mapColumns * 16 - (this.playerX + 8) < 64) {
      mapPixelX = (this.mapColumns * 16 - 128);
      if (this.lastMapX / 16 != mapPixelX / 16)
        this.bufferColumn = ((this.bufferColumn + 1) % 9);
      this.lastMapX = mapPixelX;
    }
    else
    {
      mapPixelX = (this.playerX + 8 - 64);
      if (this.lastMapX / 16 != mapPixelX / 16)
        if (this.lastMapX / 16 > mapPixelX / 16)
          scrollMapLeft();
        else
          scrollMapRight();
      this.lastMapX = mapPixelX;
    }

    if (this.playerY + 8 < 80)
      mapPixelY = 0;
    else if (this.mapRows * 16 - (this.playerY + 8) < 80) {
      mapPixelY = (this.mapRows * 16 - 160);
      if (this.lastMapY / 16 != mapPixelY / 16)
        this.bufferRow = ((this.bufferRow + 1) % 11);
      this.lastMapY = mapPixelY;
    }
    else
    {
      mapPixelY = (this.playerY + 8 - 80);
      if (this.lastMapY / 16 != mapPixelY / 16)
        if (this.lastMapY / 16 > mapPixelY / 16)
          scrollMapUp();
        else
          scrollMapDown();
      this.lastMapY = mapPixelY;
    }
  }

  /**
   * Returns {x, y, flag}. The move is clamped to the map (x up to width - 16, y up to height -
   * 32). Then a 14 x 14 box 1 px inside the lower 16 x 16 of the player is tested for solid tiles.
   * flag is 1 after a clamp or a collision.
   */
  public int[] computeMove(int x, int y, int direction, int step)
  {
    int m = 0;
    int j = x; int k = y;

    switch (direction) {
    case 0:
      k += step;
      break;
    case 1:
      j -= step;
      break;
    case 2:
      j += step;
      break;
    case 3:
      k -= step;
    }

    if (k < 0) {
      k = 0;
      m = 1;
    } else if (k > this.mapRows * 16 - 32) {
      k = this.mapRows * 16 - 32;
      m = 1;
    }

    if (j < 0) {
      j = 0;
      m = 1;
    } else if (j > this.mapColumns * 16 - 16) {
      j = this.mapColumns * 16 - 16;
      m = 1;
    }

    int i2 = j / 16; int i3 = k / 16;

    // On collision the position snaps to the tile edge in the direction of travel. Example: moving
    // right from x 30 by 4 gives 34, and 34 / 16 = 2 snaps it back to 32.
    if (hasSolid(j + 1, k + 16 + 1, 14, 14, this.tileSetType[mapIndex])) {
      switch (direction) {
      case 0:
        k = i3 * 16;
        break;
      case 1:
        j = (i2 + 1) * 16;
        break;
      case 2:
        j = i2 * 16;
        break;
      case 3:
        k = (i3 + 1) * 16;
      }

      m = 1;
    }

    int[] result = new int[3];
    result[0] = j;
    result[1] = k; result[2] = m;
    return result;
  }

  /**
   * The player moves first, then the camera, then the screen position is recomputed from both.
   */
  public void moveCharacter(int direction)
  {
    int[] result = computeMove(this.playerX, this.playerY, direction, this.moveSpeed);

    this.playerX = result[0]; this.playerY = result[1];
    updateCamera();
    this.playerScreenX = (this.playerX - mapPixelX);
    this.playerScreenY = (this.playerY - mapPixelY);
  }

  /**
   * Directions are checked in the order up, down, left, right, each from its direction key or
   * digit 2, 8, 4, 6, and only the first one held acts. With none held, animFrame drops to the
   * first frame of its facing. Example: 8 - (7 % 3) = 7.
   */
  public void handleMovement()
  {
    if (((keyMask & 0x2000) != 0) || ((keyMask & 0x4) != 0)) {
      if ((blockUp) && (this.playerAction == 0))
        moveCharacter(3);
      if (this.playerAction == 0) {
        this.walkStep = ((this.walkStep + 1) % 4);
        animFrame = this.walkUpFrames[this.walkStep];
      }
    }
    else if (((keyMask & 0x8000) != 0) || ((keyMask & 0x100) != 0)) {
      if ((blockDown) && (this.playerAction == 0))
        moveCharacter(0);
      if (this.playerAction == 0) {
        this.walkStep = ((this.walkStep + 1) % 4);
        animFrame = this.walkDownFrames[this.walkStep];
      }
    }
    else if (((keyMask & 0x1000) != 0) || ((keyMask & 0x10) != 0)) {
      if ((blockLeft) && (this.playerAction == 0))
        moveCharacter(1);
      if (this.playerAction == 0) {
        this.walkStep = ((this.walkStep + 1) % 4);
        animFrame = this.walkLeftFrames[this.walkStep];
      }
    }
    else if (((keyMask & 0x4000) != 0) || ((keyMask & 0x40) != 0)) {
      if ((blockRight) && (this.playerAction == 0))
        moveCharacter(2);
      if (this.playerAction == 0) {
        this.walkStep = ((this.walkStep + 1) % 4);
        animFrame = this.walkRightFrames[this.walkStep]; }
    }
    else {
      animFrame -= (animFrame - 1) % 3;
    }

    // Fire or digit 5 starts a basic attack. Digits 1, 3, 7 and 9 use slots 0 to 3, whose attacks
    // are 0, 1, 3 and 2. A skill bit is cleared even when its slot is not ready.
    if (((keyMask & 0x10000) != 0) || ((keyMask & 0x20) != 0)) {
      if (this.playerAction == 0) {
        this.playerAction = 5;
        keyMask &= -65537;
        keyMask &= -33;
      }
    }
    else if ((keyMask & 0x2) != 0) {
      if ((this.ready[0]) || (this.skillCheat)) {
        startAttack(0);
      }

      keyMask &= -3;
    }
    else if ((keyMask & 0x8) != 0) {
      if ((this.ready[1]) || (this.skillCheat)) {
        startAttack(1);
      }

      keyMask &= -9;
    }
    else if ((keyMask & 0x80) != 0) {
      if ((this.ready[2]) || (this.skillCheat)) {
        startAttack(3);
      }

      keyMask &= -129;
    }
    else if ((keyMask & 0x200) != 0) {
      if ((this.ready[3]) || (this.skillCheat)) {
        startAttack(2);
      }

      keyMask &= -513;
    }
  }

  /**
   * Reads the skill's images from skill.bin on the frame it starts. It maps attack 0 to action 1,
   * 1 to 3, 2 to 9 and 3 to 7.
   */
  private void startAttack(int attack) {
    loadSkillImages(attack);
    this.actionTimer = 0;
    switch (attack) {
    case 0:
      this.playerAction = 1;
      break;
    case 1:
      this.playerAction = 3;
      break;
    case 2:
      this.playerAction = 9;
      break;
    case 3:
      this.playerAction = 7;
      buildBoltPath();
    }
  }

  /**
   * slot is the ready slot, not the attack number. Attacks 0 and 1 finish slots 0 and 1.
   * Attack 3 (action 7) finishes slot 2 and attack 2 (action 9) finishes slot 3. A ready slot is
   * spent and starts recharging. A slot that was not ready (the cheat, or a newly learned skill)
   * gets the flight to the HUD instead, and that flight marks it ready.
   */
  private void finishAttack(int slot)
  {
    if (this.ready[slot]) {
      this.ready[slot] = false;
      this.charging[slot] = true;

      unloadSkillImages(slot);
      this.playerAction = 0;
    } else {
      startIconFlight(slot);
    }
  }

  /**
   * Ten burst points round the player in screen space, based on its position less 20 px. The delay
   * groups go round the ring: group 0 on the right, group 1 upper right, group 2 across the top
   * and upper left, group 3 lower left to the bottom. drawBolt uses the groups to sweep the bursts
   * in that order.
   */
  public void buildBoltPath() {
    this.burstPoints = new int[10][3];
    int i = 50; int j = this.playerScreenX - 20; int k = this.playerScreenY - 20; int m = 10;

    this.burstPoints[0][0] = (j + i - 10);
    this.burstPoints[0][1] = (k + i - m);
    this.burstPoints[0][2] = 0;

    this.burstPoints[8][0] = (j + i + m + 10);
    this.burstPoints[8][1] = (k + 15);
    this.burstPoints[8][2] = 0;

    this.burstPoints[1][0] = (j + i + m + 10);
    this.burstPoints[1][1] = (k - 15);
    this.burstPoints[1][2] = 1;

    this.burstPoints[3][0] = (j + i - 10);
    this.burstPoints[3][1] = (k - i + m);
    this.burstPoints[3][2] = 1;

    this.burstPoints[6][0] = j;
    this.burstPoints[6][1] = (k - i);
    this.burstPoints[6][2] = 2;

    this.burstPoints[7][0] = (j - i + 10);
    this.burstPoints[7][1] = (k - i + m);
    this.burstPoints[7][2] = 2;

    this.burstPoints[5][0] = (j - i - m - 10);
    this.burstPoints[5][1] = (k - 15);
    this.burstPoints[5][2] = 2;

    this.burstPoints[9][0] = (j - i - m - 10);
    this.burstPoints[9][1] = (k + 15);
    this.burstPoints[9][2] = 3;

    this.burstPoints[4][0] = (j - i + 10);
    this.burstPoints[4][1] = (k + i - m);
    this.burstPoints[4][2] = 3;

    this.burstPoints[2][0] = j;
    this.burstPoints[2][1] = (k + i);
    this.burstPoints[2][2] = 3;
  }

  /**
   * The casting pose alternates frames 1 and 2. The whirl cycles its four frames centred 16 px up
   * and left of the player.
   */
  public void drawWhirl(Graphics paramGraphics, int paramInt) {
    int i = this.actionTimer % 2 + 1;
    drawRegion(paramGraphics, castSprite, this.playerScreenX, this.playerScreenY - 8, this.castFrames[i]);

    drawRegion(paramGraphics, whirlSprite, this.playerScreenX - 16, this.playerScreenY - 16, this.whirlFrames[(this.actionTimer % 4)]);
  }

  /**
   * Three pillars at x 20, 80 and 140, shifted by playerScreenX % 20 - 10. Each plays four frames,
   * staggered by 2 in an 8-frame cycle: the first during 0 to 3, the second during 2 to 5, the
   * third during 4 to 7.
   */
  public void drawPillars(Graphics paramGraphics, int paramInt)
  {
    int i = this.actionTimer % 2 + 1;
    drawRegion(paramGraphics, castSprite, this.playerScreenX, this.playerScreenY, this.castFrames[i]);

    int j = this.playerScreenX % 20 - 10;
    if (this.actionTimer % 8 < 4) {
      drawRegion(paramGraphics, pillarSprite, 20 + j, 0, this.pillarFrames[(this.actionTimer % 8)]);
    }
    if ((this.actionTimer % 8 > 1) && (this.actionTimer % 8 < 6)) {
      drawRegion(paramGraphics, pillarSprite, 80 + j, 0, this.pillarFrames[(this.actionTimer % 8 - 2)]);
    }
    if (this.actionTimer % 8 > 3)
      drawRegion(paramGraphics, pillarSprite, 140 + j, 0, this.pillarFrames[(this.actionTimer % 8 - 4)]);
  }

  /**
   * Parts 2 and 3 stack three segments 4 px apart. The other parts draw one segment.
   */
  public void drawBoltPart(Graphics paramGraphics, int part, int x, int y)
  {
    switch (part) {
    case 0:
      drawBoltSegment(paramGraphics, x, y, 0);
      break;
    case 1:
      drawBoltSegment(paramGraphics, x, y, 1);
      break;
    case 2:
      drawBoltSegment(paramGraphics, x, y + 8, 3);

      drawBoltSegment(paramGraphics, x, y + 4, 2);

      drawBoltSegment(paramGraphics, x, y, 1);
      break;
    case 3:
      drawBoltSegment(paramGraphics, x, y - 8, 6);

      drawBoltSegment(paramGraphics, x, y - 4, 5);

      drawBoltSegment(paramGraphics, x, y, 4);
      break;
    case 4:
      drawBoltSegment(paramGraphics, x, y, 4);
      break;
    case 5:
      drawBoltSegment(paramGraphics, x, y, 7); }
  }

  public void drawBoltSegment(Graphics paramGraphics, int x, int y, int frame) {
    drawClipped(paramGraphics, boltSprite, x, y, this.boltFrames[frame][0], this.boltFrames[frame][1], this.boltFrames[frame][2], this.boltFrames[frame][3], 20);
  }

  /**
   * For the first 16 frames the bolt rises and falls by boltRise. After that each burst point
   * shows frame (t - 16) / 2 - delay while that value is 0 to 3. Example: a delay 2 point shows
   * frame 0 at t 20 and 21 and frame 3 at t 26 and 27.
   */
  public void drawBolt(Graphics paramGraphics)
  {
    if (this.actionTimer < 16) {
      drawBoltPart(paramGraphics, this.boltRise[this.actionTimer][1], this.playerScreenX, this.playerScreenY - this.boltRise[this.actionTimer][0]);
    }
    else {
      drawBoltPart(paramGraphics, this.boltRise[15][1], this.playerScreenX, this.playerScreenY);
      for (int i = 0; i < this.burstPoints.length; i++) {
        int j = (this.actionTimer - 16) / 2;
        int k = this.burstPoints[i][2]; int m = k + 4; int n = j - k;
        if ((j >= k) && (j < m)) {
          drawRegion(paramGraphics, skillBurstSprite, this.burstPoints[i][0], this.burstPoints[i][1], this.burstFrames[n]);
        }
      }
    }
  }

  public void drawSwing(Graphics paramGraphics, int direction)
  {
    // Three blades are staggered by 4 frames. Each lives 12 frames and moves 8 px a frame in a
    // 4-frame cycle, starting 16, 48 and 80 px out. updateSwing ends the attack at frame 20.
    if (direction == 0) {
      if (this.actionTimer < 12)
        drawRegion(paramGraphics, swingSprite, this.playerScreenX, this.playerScreenY + 16 + 8 * (this.actionTimer % 4), this.swingFrames[1]);

      if ((this.actionTimer > 4) && (this.actionTimer < 16)) {
        drawRegion(paramGraphics, swingSprite, this.playerScreenX, this.playerScreenY + 48 + 8 * (this.actionTimer % 4), this.swingFrames[1]);
      }

      if ((this.actionTimer > 8) && (this.actionTimer < 20))
        drawRegion(paramGraphics, swingSprite, this.playerScreenX, this.playerScreenY + 80 + 8 * (this.actionTimer % 4), this.swingFrames[1]);
    }
    else if (direction == 3) {
      if (this.actionTimer < 12)
        drawRegion(paramGraphics, swingSprite, this.playerScreenX, this.playerScreenY - 16 - 8 * (this.actionTimer % 4), this.swingFrames[0]);

      if ((this.actionTimer > 4) && (this.actionTimer < 16)) {
        drawRegion(paramGraphics, swingSprite, this.playerScreenX, this.playerScreenY - 48 - 8 * (this.actionTimer % 4), this.swingFrames[0]);
      }

      if ((this.actionTimer > 8) && (this.actionTimer < 20))
        drawRegion(paramGraphics, swingSprite, this.playerScreenX, this.playerScreenY - 80 - 8 * (this.actionTimer % 4), this.swingFrames[0]);
    }
    else if (direction == 1) {
      if (this.actionTimer < 12)
        drawRegion(paramGraphics, swingSprite, this.playerScreenX - 16 - 8 * (this.actionTimer % 4), this.playerScreenY + 8, this.swingFrames[2]);

      if ((this.actionTimer > 4) && (this.actionTimer < 16)) {
        drawRegion(paramGraphics, swingSprite, this.playerScreenX - 48 - 8 * (this.actionTimer % 4), this.playerScreenY + 8, this.swingFrames[2]);
      }

      if ((this.actionTimer > 8) && (this.actionTimer < 20))
        drawRegion(paramGraphics, swingSprite, this.playerScreenX - 80 - 8 * (this.actionTimer % 4), this.playerScreenY + 8, this.swingFrames[2]);
    }
    else if (direction == 2) {
      if (this.actionTimer < 12)
        drawRegion(paramGraphics, swingSprite, this.playerScreenX + 16 + 8 * (this.actionTimer % 4), this.playerScreenY + 8, this.swingFrames[3]);

      if ((this.actionTimer > 4) && (this.actionTimer < 16)) {
        drawRegion(paramGraphics, swingSprite, this.playerScreenX + 48 + 8 * (this.actionTimer % 4), this.playerScreenY + 8, this.swingFrames[3]);
      }

      if ((this.actionTimer > 8) && (this.actionTimer < 20))
        drawRegion(paramGraphics, swingSprite, this.playerScreenX + 80 + 8 * (this.actionTimer % 4), this.playerScreenY + 8, this.swingFrames[3]);
    }
  }

  /**
   * Checks every tile cell the box touches, taking the far edge as x + width inclusive. An overlay
   * of type 1 blocks. On map 7 a type 1 ground tile also blocks. Cells past the end of mapSeeds
   * are skipped.
   */
  private boolean hasSolid(int x, int y, int width, int height, int tileTable)
  {
    int i = x / 16; int j = y / 16;
    int k = (x + width) / 16; int m = (y + height) / 16;
    for (int n = i; n <= k; n++)
      for (int i1 = j; i1 <= m; i1++) {
        int i2 = n + i1 * this.mapColumns;
        if (i2 >= mapSeeds.length) continue;
        if (tileTable == 0) {
          if ((mapSeeds[i2] / 100 % 100 < this.tileTypesA.length) && (this.tileTypesA[(mapSeeds[i2] / 100 % 100)] == 1)) {
            return true;
          }
        }
        else if (tileTable == 1) {
          if ((mapSeeds[i2] / 100 % 100 < this.tileTypesB.length) && (this.tileTypesB[(mapSeeds[i2] / 100 % 100)] == 1)) {
            return true;
          }
        }
        else if (tileTable == 2) {
          if ((mapSeeds[i2] / 100 % 100 < this.tileTypesC.length) && (this.tileTypesC[(mapSeeds[i2] / 100 % 100)] == 1)) {
            return true;
          }

          if ((mapIndex == 7) && (mapSeeds[i2] % 100 < this.tileTypesC.length) && (this.tileTypesC[(mapSeeds[i2] % 100)] == 1))
          {
            return true;
          }
        }
      }
    return false;
  }

  /**
   * Mode 0 draws the left icon, modes 1 and 5 the right icon, and modes 2 to 4 both.
   */
  private void drawSoftKeys(Graphics paramGraphics, int paramInt)
  {
    switch (paramInt) {
    case 0:
      drawClipped(paramGraphics, hudIcons, 0, 148, 0, 0, 12, 12, 20);

      break;
    case 1:
      drawClipped(paramGraphics, hudIcons, 116, 148, 12, 0, 12, 12, 20);

      break;
    case 5:
      drawClipped(paramGraphics, hudIcons, 116, 148, 12, 0, 12, 12, 20);

      break;
    case 2:
    case 3:
    case 4:
      drawClipped(paramGraphics, hudIcons, 0, 148, 0, 0, 12, 12, 20);
      drawClipped(paramGraphics, hudIcons, 116, 148, 12, 0, 12, 12, 20);
    }
  }

  public void showNotify()
  {
    this.active = true;
  }

  /**
   * Hiding during play pauses the game and stops the music. The loop keeps repainting but skips
   * input and updates until showNotify.
   */
  public void hideNotify() {
    this.active = false;
    if (this.state == 34) {
      if (this.musicOn) {
        stopMidi();
      }
      this.state = 55;
    }
  }

  public void saveRecord() {
    ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
    DataOutputStream localDataOutputStream = new DataOutputStream(localByteArrayOutputStream);
    try
    {
      // Record layout: 8 x 3 stage flags, every triggered entry (22 in all), 4 charging flags,
      // six ints, then chasing. loadRecord reads the same order, so both must change
      // together.
      for (int i = 0; i < 8; i++) {
        localDataOutputStream.writeBoolean(this.levelUnlocked[i]);
        localDataOutputStream.writeBoolean(this.stageHasBoss[i]);
        localDataOutputStream.writeBoolean(this.stageUnlocked[i]);
      }

      for (int i = 0; i < 8; i++) {
        for (int j = 0; j < this.triggered[i].length; j++)
          localDataOutputStream.writeBoolean(this.triggered[i][j]);
      }
      for (int i = 0; i < 4; i++) {
        localDataOutputStream.writeBoolean(this.charging[i]);
      }
      localDataOutputStream.writeInt(this.playerLevel);
      localDataOutputStream.writeInt(this.hp);
      localDataOutputStream.writeInt(this.xp);
      localDataOutputStream.writeInt(this.pendingEvent);
      localDataOutputStream.writeInt(this.levelIndex);
      localDataOutputStream.writeInt(this.learnedSkills);
      localDataOutputStream.writeBoolean(this.chasing);

      byte[] arrayOfByte = localByteArrayOutputStream.toByteArray();

      RecordStore localRecordStore = RecordStore.openRecordStore("dbname", true);

      // A new store's first record gets ID 1, so later saves overwrite record 1. Any failure is
      // ignored and the save is simply not written.
      if (localRecordStore.getNumRecords() == 0)
        localRecordStore.addRecord(arrayOfByte, 0, arrayOfByte.length);
      else
        localRecordStore.setRecord(1, arrayOfByte, 0, arrayOfByte.length);
      localRecordStore.closeRecordStore();
    }
    catch (Exception localException) {
    }
  }

  /**
   * Returns false when the store is missing or the record cannot be read. Fields read before the
   * failure keep their new values.
   */
  public boolean loadRecord() {
    boolean bool = true;
    RecordStore localRecordStore;
    try
    {
      localRecordStore = RecordStore.openRecordStore("dbname", false);

      ByteArrayInputStream localByteArrayInputStream = new ByteArrayInputStream(localRecordStore.getRecord(1));
      localRecordStore.closeRecordStore();
      DataInputStream localDataInputStream = new DataInputStream(localByteArrayInputStream);

      for (int i = 0; i < 8; i++) {
        this.levelUnlocked[i] = localDataInputStream.readBoolean();
        this.stageHasBoss[i] = localDataInputStream.readBoolean();
        this.stageUnlocked[i] = localDataInputStream.readBoolean();
      }
      for (int i = 0; i < 8; i++) {
        for (int j = 0; j < this.triggered[i].length; j++) {
          this.triggered[i][j] = localDataInputStream.readBoolean();
        }
      }
      for (int i = 0; i < 4; i++) {
        this.charging[i] = localDataInputStream.readBoolean();
      }
      this.playerLevel = localDataInputStream.readInt();
      this.hp = localDataInputStream.readInt();
      this.xp = localDataInputStream.readInt();
      this.pendingEvent = localDataInputStream.readInt();
      this.levelIndex = localDataInputStream.readInt();
      this.learnedSkills = localDataInputStream.readInt();
      this.chasing = localDataInputStream.readBoolean();

      // maxHp and nextLevelXp are not saved. They are rebuilt by replaying each level-up on top of
      // the new-game values, and maxHp is held to 999 here.
      this.maxHp = 500; this.nextLevelXp = 1000;
      for (int i = 1; i < this.playerLevel; i++) {
        this.maxHp += this.xpTable[i];
        if (this.maxHp >= 1000)
          this.maxHp = 999;
        this.nextLevelXp += 1000 + 100 * i;
      }
      // ready is not saved. Every slot comes back not ready, and a slot saved as charging restarts
      // its timer from 0.
      for (int i = 0; i < 4; i++) {
        this.pressTimers[i] = 0L;
        this.ready[i] = false;
      }
      this.attack = this.attackTable[(this.playerLevel - 1)];
      this.enteredForward = true;
      this.effectFrame = 0; this.pendingCount = 0; this.targetId = -1;
    }
    catch (Exception localException) {
      bool = false;
      localRecordStore = null;
    }
    if (localRecordStore == null) bool = false;

    return bool;
  }

  /**
   * Does nothing while music is off. Any running player is stopped first. true loops without end
   * and false plays once. Failures are ignored, leaving no music.
   */
  public void playMidi(String paramString, boolean paramBoolean)
  {
    if (this.musicOn)
      try {
        InputStream localInputStream = new String("").getClass().getResourceAsStream(paramString);

        if (this.musicPlayer != null) {
          stopMidi();
        }
        this.musicPlayer = Manager.createPlayer(localInputStream, "audio/midi");

        if (paramBoolean)
          this.musicPlayer.setLoopCount(-1);
        else {
          this.musicPlayer.setLoopCount(1);
        }
        this.musicPlayer.realize();
        this.musicPlayer.prefetch();
        this.musicPlayer.start();
        localInputStream.close();
      }
      catch (Exception localException)
      {
      }
  }

  /**
   * Stops and closes the player and drops it, so the next playMidi creates a new one.
   */
  public void stopMidi()
  {
    if (this.musicPlayer != null)
      try {
        this.musicPlayer.stop();
        this.musicPlayer.close();
        this.musicPlayer = null;
      } catch (MediaException localMediaException) {
      }
  }
}
