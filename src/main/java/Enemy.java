/*
 * Runs one map foe per instance. The constructor fixes a spawn box, a hitbox size and an attack
 * reach by kind. update takes the player's position and advances one tick: it first fires one-shot
 * story triggers, then hands off to a per-kind AI routine. That routine scans the player's
 * attacks, picks a state and direction, moves through tryMove, and either strikes the player or
 * fills a free slot of world.bullets. Once hp runs out, update counts down a death burst and picks
 * a drop. Much state lives on world and on GameCanvas statics. The draw routines also end attacks
 * by resetting animTick and state, so render must run between updates for an attack to finish.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Coordinates are world pixels. Every draw turns them into screen pixels by subtracting
 * GameCanvas.mapPixelX and mapPixelY.
 */
public class Enemy implements GameDataTables {

    /**
     * Selects the AI routine in update, the drawing in render and the hitbox in applySize; only 1
     * to 8 are handled. Kind 8 has no AI routine, so it never calls scanPlayer and its hp never
     * changes.
     */
    public int kind;
    /**
     * Top-left corner of the hitbox in world pixels; tryMove keeps it inside the bound box.
     */
    public int posX, posY;
    public int homeX, homeY;  // initial spawn position
    public GameCanvas world;
    /**
     * Measured in pixels. The AI compares row and column gaps against attackRange / 16, so 32
     * allows a gap of at most 1 px and 64 at most 3 px. The same value is the last argument to
     * world.computeMove, and kind 6 raises it to 96 while it backs off.
     */
    public int attackRange;
    public int damage;
    /**
     * Clamp box for tryMove, fixed in the constructor from the spawn point and rangeTiles;
     * isNearHome rebuilds the same numbers from homeX and homeY.
     */
    public int boundMaxX, boundMinX,
            boundMaxY, boundMinY;
    public int rangeTilesX, rangeTilesY; // movement range offset in tiles
    public int frame;
    /**
     * Holds 0..3. The AI uses 0 when the player is below (larger y), 3 when above, 1 to the left
     * and 2 to the right, so 3 - direction gives the opposite way.
     */
    public int direction;
    public int leashX = 96;
    public int leashY = 96;
    /**
     * Ticks into the current melee attack. The AI routines increment it and hit on a fixed count;
     * the draw routines reset it to 0, which restarts the cycle.
     */
    public int animTick;
    /**
     * Set by applySize and used both as the collision box and as the cell size when drawFrame
     * slices a sprite sheet.
     */
    public int hitWidth, hitHeight;
    public boolean pendingTurn = false;
    public int hp;
    /**
     * Starting hp, copied at the end of the constructor. drawHealthBar divides by it, so hp 0 at
     * construction throws there.
     */
    public int maxHp;
    /**
     * Ticks spent in phase 3. The drop is chosen when it reaches 8, and render shows the burst up
     * to that count.
     */
    public int deathTimer = 0;
    public int xpValue;

    /**
     * Shared by all enemies. Callers use (nextInt() >>> 1) to clear the sign bit before taking %,
     * so the results are never negative.
     */
    public static final Random rng = new Random();

    /**
     * Column in the pickup sheet, chosen by pickDrop when the death countdown reaches 8.
     */
    public int dropItem;

    /**
     * Several enemies can share a group. scanPlayer stores it in world.targetId, and drawMarker
     * and the walker routines match against it.
     */
    public int groupId = 0; // group id for targeting
    /**
     * {srcX, srcY, width, height} rectangles in the attack effect images, indexed by attack
     * direction and read by drawFrameRect.
     */
    private static final int[][] hitBoxes = {{0, 0, 45, 39}, {45, 0, 47, 39}, {0, 48, 46, 40}, {52, 40, 40, 48}};
    private static final int[][] emptyLists = {new int[0], new int[0], new int[0], new int[0]};
    /**
     * killCount rises each time this enemy's hit moves the player out of playerAction 0. pickDrop
     * reads world.killCount, not this one.
     */
    public int killCount = 0, hitCount = 0, eventCount = 0;

    /**
     * Ticks spent backing off in kind 2's state 24; after 9 it turns into a charge.
     */
    public int dashTimer = 0;

    /**
     * Kind 7 timer. It counts steps while walking and ticks while attacking, and the triggers set
     * it to 10 when a chase begins. drawBoss also reads it to choose frames.
     */
    public int stateTimer = 0;
    public int idleCount = 0;
    public int cooldown = 0;
    /**
     * Kind 7 pattern: 0 fires a spread of three bullets at tick 29, and 1 fires five single
     * bullets five ticks apart.
     */
    public int variant = 0;
    /**
     * 0 while alive, 3 while dying or showing the drop; no other value is set.
     */
    public int phase = 0;

    /**
     * AI state. 1 walks, 2 is a melee attack, 4 a pause, 22 charges a shot (kinds 2 and 4) or
     * attacks (kind 5), 23 closes in (kind 2), 24 backs off (kinds 2 and 6), and 26 is kind 4's
     * melee attack.
     */
    public int state = 1;

    /**
     * Direction of the running attack. It is kept apart from direction so the attack frames stay
     * fixed even if movement turns.
     */
    public int attackDir = 0;

    public int lastState = 0;
    public boolean active = false;

    /**
     * Cycle counter shared by frame pacing in the draw routines and by the state 4 pause in kinds
     * 1, 3 and 6.
     */
    public int tickCounter = 0;
    public boolean attacking = false;
    public boolean visible = true;

    /**
     * Counts the 30-tick shot wind-up for kinds 2 and 4 and, for kind 4, the pause after an
     * attack.
     */
    private int waitTicks = 0;

    /**
     * Bounds form a box of rangeTilesX/Y tiles of 16 px around the spawn point, for example ±96 px
     * by default. Kind 7 shrinks it to ±64 and picks variant 0 only on levelIndex 1.
     */
    public Enemy(GameCanvas world, int kind, int x, int y, int initDirection,
                 int hp, int damage, int xpValue, int groupId) {
        this.world = world;
        this.kind = kind;
        this.posX = x;
        this.posY = y;
        this.homeX = x;
        this.homeY = y;
        this.direction = initDirection;

        this.rangeTilesX = 6;
        this.rangeTilesY = 6;
        boundMaxX = x + rangeTilesX * 16;
        boundMinX = x - rangeTilesX * 16;
        boundMaxY = y + rangeTilesY * 16;
        boundMinY = y - rangeTilesY * 16;

        this.hp = hp;
        this.damage = damage;
        this.xpValue = xpValue;
        this.groupId = groupId;

        // Only kinds 1 to 8 set attackRange and a hitbox. Any other kind keeps both at 0, and
        // drawFrame then divides by a hitWidth of 0.
        switch (kind) {
            case 1:
                this.attackRange = 32;
                applySize(kind);
                break;
            case 2:
                this.attackRange = 64;
                applySize(kind);
                break;
            case 3:
                this.attackRange = 32;
                applySize(kind);
                break;
            case 4:
                this.attackRange = 16;
                applySize(kind);
                break;
            case 5:
                this.attackRange = 32;
                // Kind 5 always starts facing 1. Its AI only sets 1 or 2, or flips with 3 -
                // direction, which keeps drawSitter's row (2 - direction) * 46 at 46 or 0.
                this.direction = 1;
                applySize(kind);
                break;
            case 6:
                this.attackRange = 32;
                applySize(kind);
                break;
            case 7:
                this.attackRange = 32;
                // Kind 7 starts facing 2 and, like kind 5, only ever holds 1 or 2. That keeps
                // drawBoss's column (2 - direction) * 96 at 0 or 96.
                this.direction = 2;
                this.rangeTilesX = 4;
                this.rangeTilesY = 4;
                boundMaxX = x + rangeTilesX * 16;
                boundMinX = x - rangeTilesX * 16;
                boundMaxY = y + rangeTilesY * 16;
                boundMinY = y - rangeTilesY * 16;
                if (world.levelIndex == 1) {
                    variant = 0;
                } else {
                    variant = 1;
                }
                applySize(kind);
                break;
            case 8:
                this.attackRange = 32;
                applySize(kind);
                break;
        }
        // Set after the switch so it matches the given hp; no case changes hp.
        maxHp = hp;
    }

    /**
     * Strict axis-aligned box test against this enemy's hitbox, where touching edges don't count.
     * Example: with posX 100, a box with ox 80 and w 20 gives 80 + 20 <= 100, so there is no
     * overlap.
     */
    public boolean overlaps(int ox, int oy, int w, int h) {
        if (ox + w <= posX || ox >= posX + hitWidth || oy + h <= posY || oy >= posY + hitHeight)
            return false;
        return true;
    }

    /**
     * Moves one step by world.computeMove's result, then clamps into the bound box. The right and
     * bottom limits leave 16 and 32 px, so with spawn x 200 and 6 tiles, posX stays in 104..279.
     * Any clamp sets move[2] to 1, the flag also read from computeMove. The call then returns
     * false, and with canTurn it also picks a random direction 0..3, which may repeat the old one.
     */
    public boolean tryMove(int dir, boolean canTurn) {
        int[] move = world.computeMove(posX, posY, dir, attackRange / 16);
        int newX = move[0], newY = move[1];
        // The computed position is taken before clamping, so a step flagged as blocked still keeps
        // whatever position computeMove returned.
        posX = newX;
        posY = newY;
        if (posX < boundMinX) {
            posX = boundMinX;
            move[2] = 1;
        } else if (posX >= boundMaxX - 16) {
            posX = boundMaxX - 16 - 1;
            move[2] = 1;
        }
        if (posY < boundMinY) {
            posY = boundMinY;
            move[2] = 1;
        } else if (posY >= boundMaxY - 32) {
            posY = boundMaxY - 32 - 1;
            move[2] = 1;
        }
        if (canTurn && move[2] == 1) {
            direction = (rng.nextInt() >>> 1) % 4;
            return false;
        }
        if (move[2] == 1) return false;
        return true;
    }

    /**
     * Hitbox and sprite cell size per kind; kinds outside 1..8 are left unchanged.
     */
    public void applySize(int kind) {
        switch (kind) {
            case 1:
                hitWidth = 31;
                hitHeight = 33;
                break;
            case 2:
                hitWidth = 24;
                hitHeight = 27;
                break;
            case 3:
                hitWidth = 31;
                hitHeight = 33;
                break;
            case 4:
                hitWidth = 24;
                hitHeight = 32;
                break;
            case 5:
                hitWidth = 23;
                hitHeight = 46;
                break;
            case 6:
                hitWidth = 19;
                hitHeight = 27;
                break;
            case 7:
                hitWidth = 47;
                hitHeight = 51;
                break;
            case 8:
                hitWidth = 16;
                hitHeight = 32;
                break;
        }
    }

    /**
     * Treats img as a grid of hitWidth x hitHeight cells in row-major order. It clips to one cell
     * at the screen position and draws the whole image shifted so the wanted cell shows through.
     * Example: a 93 px wide sheet with hitWidth 31 has 3 columns, so frameIdx 4 is column 1, row
     * 1. Anchor 20 is Graphics.TOP | Graphics.LEFT. Each call also draws the health bar.
     */
    public void drawFrame(Graphics g, Image img, int px, int py, int frameIdx) {
        g.setClip(px - GameCanvas.mapPixelX, py - GameCanvas.mapPixelY, hitWidth, hitHeight);
        int cols = img.getWidth() / hitWidth;
        int rows = img.getHeight() / hitHeight;
        int col = frameIdx % cols;
        int row = frameIdx / cols;
        g.drawImage(img, px - col * hitWidth - GameCanvas.mapPixelX, py - row * hitHeight - GameCanvas.mapPixelY, 20);
        drawHealthBar(g, px, py);
    }

    public void drawHealthBar(Graphics g, int px, int py) {
        // Resets the clip to the full 176 x 208 area so the bar, which sits above the cell, isn't
        // cut off by drawFrame's clip.
        g.setClip(GameCanvas.clipOriginX, GameCanvas.clipOriginY, 176, 208);
        g.setColor(16777215);
        // The frame is 26 px wide, placed around 14/24 of the hitbox width and 9 px above it. With
        // hitWidth 24 it starts 1 px right of the sprite's left edge.
        int cx = px - GameCanvas.mapPixelX + 14 * hitWidth / 24 - 13;
        int cy = py - GameCanvas.mapPixelY - 5 - 4;
        g.fillRect(cx, cy, 26, 4);
        g.setColor(16711680);
        // Multiplication runs before division, so hp 50 of 100 gives 24 * 50 / 100 = 12 px;
        // integer division rounds down.
        int barLen = 24 * hp / maxHp;
        g.fillRect(cx + 1, cy + 1, barLen, 2);
        g.setColor(16777215);
    }

    /**
     * Draws a melee attack in three steps keyed on animTick, which the AI increments. Ticks 0..2
     * show the base frame for dir, ticks 3..7 show the effect image cropped by hitBoxes[dir] and
     * nudged per direction, and later ticks return to the base frame. viewDir 1 picks the
     * left-hand sheets (kind 1) and 3 the right-hand ones (kind 3).
     */
    public void drawAttackFx(Graphics g, int dir, int viewDir) {
        Image fxImg = null;
        if (viewDir == 1) fxImg = GameCanvas.attackFxLeft;
        else if (viewDir == 3) fxImg = GameCanvas.attackFxRight;
        if (animTick < 3) {
            if (viewDir == 1) drawFrame(g, GameCanvas.swipeLeft, posX, posY, dir * 3);
            else if (viewDir == 3) drawFrame(g, GameCanvas.swipeRight, posX, posY, dir * 3);
        } else if (animTick < 8) {
            if (dir == 0) drawFrameRect(g, fxImg, posX - 8 - GameCanvas.mapPixelX, posY - GameCanvas.mapPixelY, hitBoxes[0]);
            else if (dir == 3) drawFrameRect(g, fxImg, posX - 1 - GameCanvas.mapPixelX, posY - 11 - GameCanvas.mapPixelY, hitBoxes[3]);
            else if (dir == 1) drawFrameRect(g, fxImg, posX - 6 - GameCanvas.mapPixelX, posY - 6 - GameCanvas.mapPixelY, hitBoxes[1]);
            else if (dir == 2) drawFrameRect(g, fxImg, posX - 1 - GameCanvas.mapPixelX, posY - 5 - GameCanvas.mapPixelY, hitBoxes[2]);
        } else {
            if (viewDir == 1) drawFrame(g, GameCanvas.swipeLeft, posX, posY, dir * 3);
            else if (viewDir == 3) drawFrame(g, GameCanvas.swipeRight, posX, posY, dir * 3);
            // Resetting once animTick passes 8 restarts the cycle. The walker's hit at tick 6
            // therefore repeats every nine updates while state stays 2.
            if (animTick > 8) animTick = 0;
        }
    }

    /**
     * Checks whether the player's current action covers this enemy and takes world.attack off hp
     * directly. playerAction picks the shape, and (animFrame - 1) / 3 gives the player's facing:
     * frames 1..3 face 0 and frames 4..6 face 1, matching the enemy's direction codes. All boxes
     * are in world pixels around world.playerX and playerY.
     */
    private void scanPlayer() {
        boolean canHit = false;
        boolean inRange = false;
        if (world.playerAction == 5) {
            // A 16 x 33 box pushed 8 px toward the facing side. canHit alone does no damage.
            switch ((GameCanvas.animFrame - 1) / 3) {
                case 0:
                    if (overlaps(world.playerX, world.playerY + 8, 16, 33)) canHit = true;
                    break;
                case 1:
                    if (overlaps(world.playerX - 8, world.playerY, 16, 33)) canHit = true;
                    break;
                case 2:
                    if (overlaps(world.playerX + 8, world.playerY, 16, 33)) canHit = true;
                    break;
                case 3:
                    if (overlaps(world.playerX, world.playerY - 8, 16, 33)) canHit = true;
                    break;
            }
            // On playerAction 5, a hit counts only on the single tick where actionTimer is 3 and no
            // target is marked yet. This limits a swing to one enemy and one hp loss. Setting
            // targetId to this group also freezes the group's AI until drawMarker clears it.
            if (canHit && world.actionTimer == 3 && world.targetId == -1) {
                // The enemy must also lie on the facing side of the player, for example below it
                // (posY > playerY) when facing 0.
                boolean validHit = false;
                switch ((GameCanvas.animFrame - 1) / 3) {
                    case 0:
                        if (posY > world.playerY) validHit = true;
                        break;
                    case 1:
                        if (posX < world.playerX) validHit = true;
                        break;
                    case 2:
                        if (posX > world.playerX) validHit = true;
                        break;
                    case 3:
                        if (posY < world.playerY) validHit = true;
                        break;
                }
                if (validHit) {
                    world.pendingCount++;
                    world.targetId = groupId;
                    inRange = true;
                }
            }
        } else if (world.playerAction == 1) {
            // playerAction 1 uses a strip 20 px wide and 64 px long on the facing side. Facing 3
            // starts 80 px above the player, so that strip ends 16 px above it.
            switch ((GameCanvas.animFrame - 1) / 3) {
                case 0:
                    if (overlaps(world.playerX - 10, world.playerY + 16, 20, 64)) inRange = true;
                    break;
                case 1:
                    if (overlaps(world.playerX - 64, world.playerY - 10, 64, 20)) inRange = true;
                    break;
                case 2:
                    if (overlaps(world.playerX, world.playerY - 10, 64, 20)) inRange = true;
                    break;
                case 3:
                    if (overlaps(world.playerX - 10, world.playerY - 80, 20, 64)) inRange = true;
                    break;
            }
        } else if (world.playerAction == 3) {
            // playerAction 3 uses an 80 x 96 box starting 32 px left of and above the player.
            if (overlaps(world.playerX - 32, world.playerY - 32, 80, 96)) inRange = true;
        } else if (world.playerAction == 7) {
            // playerAction 7 uses a 144 x 160 box starting 64 px left of and above the player,
            // only while actionTimer is above 20.
            if (world.actionTimer > 20)
                if (overlaps(world.playerX - 64, world.playerY - 64, 144, 160)) inRange = true;
        } else if (world.playerAction == 9) {
            // On playerAction 9 the area is three side-by-side columns, each 50 px wide and 180 px tall.
            for (int i = 0; i < 3; i++) {
                // Columns start at offsets 20, 70 and 120 from playerX - playerScreenX, so
                // together they span 150 px.
                if (overlaps(world.playerX - world.playerScreenX + i * 50 + 20, world.playerY - world.playerScreenY + 10, 50, 180))
                    inRange = true;
            }
        }
        // Only action 5 is limited to one tick. The other actions remove world.attack on every
        // update the enemy stays inside the area.
        if (inRange) {
            if (kind == 7) {
                // The kind 7 enemy only takes damage while world.chasing. For other character
                // types, a hit lands only while hp is above 2 * attack, so hp never drops to
                // attack or below from hits. That leaves the hp <= 2 * attack trigger in
                // checkTriggers to end the fight.
                if (world.chasing && GameCanvas.mapIndex != 7 && hp > 2 * world.attack) {
                    hp -= world.attack;
                    if (hp < 0) hp = 100;
                } else if (world.chasing && GameCanvas.mapIndex == 7) {
                    hp -= world.attack;
                }
            } else {
                hp -= world.attack;
            }
        }
    }


    /**
     * One-shot story triggers for the given stage. Each triggered[stage][i] flag is set the first
     * time its condition fires, which stores pendingEvent and clears canTrigger. The branches form
     * an else-if chain, so an earlier entry whose flag is still unset blocks later ones, even when
     * canTrigger stops it from firing. Contact checks use a 32 x 48 box at the player and mostly
     * ignore kind, so touching any enemy can fire them. Every enemy calls this, and the first one
     * to match wins.
     */
    public void checkTriggers(int stage) {
        if (stage == 0) {
            if (!world.triggered[0][0] && overlaps(world.playerX, world.playerY, 32, 48)) {
                // While world.state is 36 the flag stays unset, so a later touch can still fire
                // event 0.
                if (world.state != 36) {
                    world.triggered[0][0] = true;
                    world.pendingEvent = 0;
                    world.canTrigger = false;
                }
            } else if (!world.triggered[0][1] && kind == 8 && overlaps(world.playerX, world.playerY, 32, 48)) {
                world.triggered[0][1] = true;
                world.pendingEvent = 1;
                world.canTrigger = false;
                world.stageUnlocked[0] = false;
                world.levelUnlocked[0] = true;
            }
        } else if (stage == 1) {
            // Depends only on the player, so every enemy instance tests the same exit condition.
            if (!world.triggered[1][0] && world.touchesExit(world.playerX, world.playerY, GameCanvas.mapIndex)) {
                if (world.canTrigger) {
                    world.triggered[1][0] = true;
                    world.pendingEvent = 2;
                    world.canTrigger = false;
                    world.stageUnlocked[1] = false;
                }
            } else if (!world.triggered[1][1] && overlaps(world.playerX, world.playerY, 32, 48)) {
                if (world.canTrigger) {
                    world.triggered[1][1] = true;
                    world.pendingEvent = 3;
                    world.canTrigger = false;
                }
            } else if (!world.triggered[1][2] && kind == 7 && inViewArea(posX, posY) && state == 1) {
                world.triggered[1][2] = true;
                world.pendingEvent = 4;
                world.canTrigger = false;
                world.chasing = true;
                stateTimer = 10;
            } else if (!world.triggered[1][3] && kind == 7 && inViewArea(posX, posY)
                    && hp <= 2 * world.attack && state == 1) {
                world.triggered[1][3] = true;
                world.pendingEvent = 5;
                world.canTrigger = false;
                world.stageHasBoss[1] = false;
                world.levelUnlocked[1] = true;
                world.bossRemoved = true;
                world.chasing = false;
            }
        } else if (stage == 2) {
            if (!world.triggered[2][0] && world.touchesExit(world.playerX, world.playerY, GameCanvas.mapIndex)) {
                if (world.canTrigger) {
                    world.triggered[2][0] = true;
                    world.pendingEvent = 6;
                    world.canTrigger = false;
                }
            } else if (!world.triggered[2][1] && overlaps(world.playerX, world.playerY, 32, 48)) {
                if (world.canTrigger) {
                    world.triggered[2][1] = true;
                    world.pendingEvent = 7;
                    world.canTrigger = false;
                }
            }
        } else if (stage == 3) {
            if (!world.triggered[3][0] && world.touchesExit(world.playerX, world.playerY, GameCanvas.mapIndex)) {
                if (world.canTrigger) {
                    world.triggered[3][0] = true;
                    world.pendingEvent = 8;
                    world.canTrigger = false;
                }
            } else if (!world.triggered[3][1] && overlaps(world.playerX, world.playerY, 32, 48)) {
                if (world.canTrigger) {
                    world.triggered[3][1] = true;
                    world.pendingEvent = 9;
                    world.canTrigger = false;
                }
            }
        } else if (stage == 4) {
            if (!world.triggered[4][0] && world.touchesExit(world.playerX, world.playerY, GameCanvas.mapIndex)) {
                if (world.canTrigger) {
                    world.triggered[4][0] = true;
                    world.pendingEvent = 11;
                    world.canTrigger = false;
                }
            } else if (!world.triggered[4][1] && overlaps(world.playerX, world.playerY, 32, 48)) {
                if (world.canTrigger) {
                    world.triggered[4][1] = true;
                    world.pendingEvent = 12;
                    world.canTrigger = false;
                    world.stageHasBoss[4] = false;
                    world.bossRemoved = true;
                    world.chasing = false;
                }
            }
        } else if (stage == 5) {
            // Stages 5 to 7 fire their exit events without waiting for canTrigger.
            if (!world.triggered[5][0] && world.touchesExit(world.playerX, world.playerY, GameCanvas.mapIndex)) {
                world.triggered[5][0] = true;
                world.pendingEvent = 14;
                world.canTrigger = false;
            } else if (!world.triggered[5][1] && kind == 7 && overlaps(world.playerX, world.playerY, 32, 48) && state == 1) {
                world.triggered[5][1] = true;
                world.pendingEvent = 15;
                world.canTrigger = false;
                world.chasing = true;
                stateTimer = 10;
            } else if (!world.triggered[5][2] && kind == 7 && overlaps(world.playerX, world.playerY, 32, 48)
                    && hp <= 2 * world.attack && state == 1) {
                world.triggered[5][2] = true;
                world.pendingEvent = 16;
                world.canTrigger = false;
                world.stageHasBoss[5] = false;
                world.bossRemoved = true;
                world.chasing = false;
            }
        } else if (stage == 6) {
            if (!world.triggered[6][0] && world.touchesExit(world.playerX, world.playerY, GameCanvas.mapIndex)) {
                world.triggered[6][0] = true;
                world.pendingEvent = 18;
                world.canTrigger = false;
            }
        } else if (stage == 7) {
            if (!world.triggered[7][0] && world.touchesExit(world.playerX, world.playerY, GameCanvas.mapIndex)) {
                world.triggered[7][0] = true;
                world.pendingEvent = 19;
                world.canTrigger = false;
            } else if (!world.triggered[7][1] && kind == 7 && overlaps(world.playerX, world.playerY, 32, 48) && state == 1) {
                world.triggered[7][1] = true;
                world.pendingEvent = 20;
                world.canTrigger = false;
                world.chasing = true;
                stateTimer = 10;
            } else if (!world.triggered[7][2] && kind == 7 && hp < 0) {
                world.triggered[7][2] = true;
                world.pendingEvent = 21;
                world.canTrigger = false;
            }
        }
    }

    /**
     * Tests only the given point against a 128 x 160 window from the map scroll. A boss whose
     * corner is just off screen doesn't count even if most of it shows. Example: with mapPixelX 0,
     * cx 0..127 passes.
     */
    public boolean inViewArea(int cx, int cy) {
        return cx >= GameCanvas.mapPixelX && cy >= GameCanvas.mapPixelY &&
                cx < GameCanvas.mapPixelX + 128 && cy < GameCanvas.mapPixelY + 160;
    }

    public void update(int playerX, int playerY) {
        // The trigger table is indexed by world.levelIndex, not world.playerAction. Triggers run before
        // the phase switch, so they still fire while the enemy is dying.
        checkTriggers(world.levelIndex);
        switch (phase) {
            case 0:
                // Kind 8 stays in phase 0 whatever its hp, and it has no branch below, so it
                // neither moves nor scans.
                if (hp <= 0 && kind != 8) {
                    phase = 3;
                    break;
                }
                // Kinds 1 and 3 share updateWalker and differ only in drawing.
                if (kind == 1) updateWalker(playerX, playerY);
                else if (kind == 2) updateDasher(playerX, playerY);
                else if (kind == 5) updateSitter(playerX, playerY);
                else if (kind == 4) updateChase(playerX, playerY);
                else if (kind == 3) updateWalker(playerX, playerY);
                else if (kind == 6) updateApproach(playerX, playerY);
                else if (kind == 7) updateBoss(playerX, playerY);
                break;
            case 3:
                deathTimer++;
                // The drop is picked once: bumping deathTimer to 9 means later ticks never equal 8
                // again. Clearing targetId releases any group freeze left from a pending hit.
                if (deathTimer == 8) {
                    world.effectFrame = 0;
                    world.targetId = -1;
                    world.killTally++;
                    pickDrop();
                    deathTimer++;
                }
                break;
        }
    }

    /**
     * Kind 4. While the player is near home and no pause (state 4) runs, three cases are tried in
     * order: overlap with a 24 x 32 box at the player, a shared row, then a shared column. With
     * attackRange 16, the alignment test abs(...) < 1 needs an exact match. On overlap the enemy
     * faces the player and starts attack 26 when aligned, or sidesteps otherwise. On a shared
     * line, a gap of 41..72 px starts a 30-tick shot wind-up (state 22), a larger gap walks
     * closer, and 40 px or less leaves the state alone.
     */
    private void updateChase(int tx, int ty) {
        scanPlayer();
        boolean active = false;
        if (overlaps(tx, ty, 24, 32) && isNearHome(tx, ty) && state != 4) {
            if (posY < ty - 16) {
                if (abs(posX - tx) < attackRange / 16) {
                    if (state != 26) {
                        direction = 0;
                        state = 26;
                        attackDir = 0;
                    }
                } else {
                    // When the player is within homeX - 96 to homeX + 80, the enemy steps sideways
                    // toward it; otherwise it keeps to the vertical axis.
                    if (tx >= homeX - 96 && tx <= homeX + 96 - 16) {
                        if (posX < tx) direction = 2;
                        else direction = 1;
                    } else {
                        direction = 0;
                    }
                    state = 1;
                }
                // Clears the GameCanvas flag for the player's side; nothing in this class sets
                // these flags.
                GameCanvas.blockUp = false;
            } else if (ty < posY - 16) {
                if (abs(posX - tx) < attackRange / 16) {
                    if (state != 26) {
                        direction = 3;
                        attackDir = 3;
                        state = 26;
                    }
                } else {
                    if (tx >= homeX - 96 && tx <= homeX + 96 - 16) {
                        if (posX < tx) direction = 2;
                        else direction = 1;
                    } else {
                        direction = 3;
                    }
                    state = 1;
                }
                GameCanvas.blockDown = false;
            } else if (posX < tx) {
                if (abs(posY - ty) < attackRange / 16) {
                    if (state != 26) {
                        direction = 2;
                        attackDir = 2;
                        state = 26;
                    }
                } else {
                    if (posY < ty) direction = 0;
                    else direction = 3;
                    state = 1;
                }
                GameCanvas.blockRight = false;
            } else if (tx < posX) {
                if (abs(posY - ty) < attackRange / 16) {
                    if (state != 26) {
                        direction = 1;
                        attackDir = 1;
                        state = 26;
                    }
                } else {
                    if (posY < ty) direction = 0;
                    else direction = 3;
                    state = 1;
                }
                GameCanvas.blockLeft = false;
            }
            active = true;
        } else if (abs(posY - ty) < attackRange / 16 && isNearHome(tx, ty) && state != 4) {
            int dist = abs(tx - posX);
            if (dist > 72) {
                if (posX <= tx) direction = 2;
                else direction = 1;
                state = 1;
            } else if (dist > 40) {
                frame = 0;
                if (posX <= tx) direction = 2;
                else direction = 1;
                state = 22;
            }
            active = true;
        } else if (abs(posX - tx) < attackRange / 16 && isNearHome(tx, ty) && state != 4) {
            int dist = abs(ty - posY);
            if (dist > 72) {
                if (posY <= ty) direction = 0;
                else direction = 3;
                state = 1;
            } else if (dist > 40) {
                frame = 0;
                if (posY <= ty) direction = 0;
                else direction = 3;
                state = 22;
            }
            active = true;
        }
        // active here is a local variable that shadows the field of the same name.
        if (active) {
            if (state == 1) {
                tryMove(direction, true);
            } else if (state == 22) {
                waitTicks++;
                if (waitTicks >= 30) {
                    waitTicks = 0;
                    state = 1;
                    // Takes the first free slot of 50, filled with x, y, direction, 0 and shooter
                    // type 1. If every slot is taken the shot is lost. Either way the routine
                    // returns with state 1 and waitTicks 0.
                    for (int i = 0; i < 50; i++) {
                        if (world.bullets[i] == null) {
                            world.bullets[i] = new int[5];
                            world.bullets[i][2] = direction;
                            world.bullets[i][4] = 1;
                            switch (direction) {
                                case 0:
                                    world.bullets[i][0] = posX + 8;
                                    world.bullets[i][1] = posY + 4;
                                    break;
                                case 1:
                                    world.bullets[i][0] = posX - 4;
                                    world.bullets[i][1] = posY + 8;
                                    break;
                                case 2:
                                    world.bullets[i][0] = posX + 4;
                                    world.bullets[i][1] = posY + 8;
                                    break;
                                case 3:
                                    world.bullets[i][0] = posX + 8;
                                    world.bullets[i][1] = posY - 8;
                                    break;
                            }
                            world.bullets[i][3] = 0;
                            return;
                        }
                    }
                    return;
                }
                state = 22;
            } else if (state == 26) {
                // Only reached while a player case holds; if the player steps away, the else
                // branch below turns the enemy back to walking.
                animTick++;
                // Damage lands once, at tick 20 of the attack. drawCharger ends the attack at tick
                // 21 and starts the pause in state 4.
                if (animTick == 20) {
                    world.hp -= damage;
                    if (world.playerAction == 0) {
                        world.playerAction = 6;
                        world.hitType = 42;
                        world.hitDir = direction;
                        killCount++;
                    }
                }
            }
        } else if (state == 4) {
            // The pause lasts 9 updates. It uses waitTicks, the same counter as the shot wind-up.
            waitTicks++;
            if (waitTicks > 8) {
                waitTicks = 0;
                state = 1;
            }
        } else {
            state = 1;
            tryMove(direction, true);
        }
    }

    /**
     * Kind 4's drawing, which also finishes attack 26 by switching to the state 4 pause after tick
     * 20. Frames are direction * 3 + 1 + frame, so frame must stay 0 or 1 here.
     */
    private void drawCharger(Graphics g) {
        if (state == 22) {
            // The wind-up sets frame to 0, so the first 10 ticks show column 1 of the row and
            // later ticks show column 0.
            if (waitTicks < 10) {
                drawFrame(g, GameCanvas.chargeSprite, posX, posY, direction * 3 + 1 + frame);
            } else {
                drawFrame(g, GameCanvas.chargeSprite, posX, posY, direction * 3);
            }
        } else if (state == 26) {
            if (animTick < 16) {
                drawFrame(g, GameCanvas.chargeSprite, posX, posY, direction * 3 + 1 + frame);
            } else if (animTick < 20) {
                // Ticks 16..19 show the strike cell at srcX 48, row attackDir * 32, moved 16 px
                // toward attackDir.
                switch (attackDir) {
                    case 0:
                        drawClipped(g, GameCanvas.chargeSprite, posX - GameCanvas.mapPixelX, posY - GameCanvas.mapPixelY + 16, 48, attackDir * 32, 24, 32, 20);
                        break;
                    case 1:
                        drawClipped(g, GameCanvas.chargeSprite, posX - GameCanvas.mapPixelX - 16, posY - GameCanvas.mapPixelY, 48, attackDir * 32, 24, 32, 20);
                        break;
                    case 2:
                        drawClipped(g, GameCanvas.chargeSprite, posX - GameCanvas.mapPixelX + 16, posY - GameCanvas.mapPixelY, 48, attackDir * 32, 24, 32, 20);
                        break;
                    case 3:
                        drawClipped(g, GameCanvas.chargeSprite, posX - GameCanvas.mapPixelX, posY - GameCanvas.mapPixelY - 16, 48, attackDir * 32, 24, 32, 20);
                        break;
                }
            } else {
                drawFrame(g, GameCanvas.chargeSprite, posX, posY, direction * 3 + 1 + frame);
                if (animTick > 20) {
                    animTick = 0;
                    state = 4;
                }
            }
        } else {
            // The walking frame flips between 0 and 1 every second draw.
            tickCounter = (tickCounter + 1) % 2;
            if (tickCounter == 0) frame = (frame + 1) % 2;
            drawFrame(g, GameCanvas.chargeSprite, posX, posY, direction * 3 + 1 + frame);
        }
    }

    /**
     * Kind 3 uses the right-hand sheets; render does the same for kind 1 with the left-hand ones.
     */
    private void drawSwipeRight(Graphics g) {
        switch (state) {
            case 1:
            case 4:
                drawFrame(g, GameCanvas.swipeRight, posX, posY, direction * 3 + frame);
                break;
            case 2:
                drawAttackFx(g, attackDir, 3);
                break;
        }
    }

    /**
     * Kind 6: the walker logic plus backing off. While this group is the marked target with hits
     * pending, the routine skips all AI. Otherwise the cases are overlap with a 16 x 32 box, a
     * shared row and a shared column, all ignored while it backs off (state 24).
     */
    private void updateApproach(int tx, int ty) {
        scanPlayer();
        boolean moved = false;
        if (world.pendingCount == 0 || world.targetId != groupId) {
            if (overlaps(tx, ty, 16, 32) && isNearHome(tx, ty) && state != 24) {
                if (posY < ty - 16) {
                    if (abs(posX - tx) < attackRange / 16) {
                        direction = 0;
                        attackDir = 0;
                        state = 2;
                    } else {
                        if (tx >= homeX - 96 && tx <= homeX + 96 - 16) {
                            if (posX < tx) direction = 2;
                            else direction = 1;
                        } else {
                            direction = 0;
                        }
                        state = 1;
                    }
                    GameCanvas.blockUp = false;
                    moved = true;
                } else if (ty < posY - 16) {
                    if (abs(posX - tx) < attackRange / 16) {
                        direction = 3;
                        attackDir = 3;
                        state = 2;
                    } else {
                        if (tx >= homeX - 96 && tx <= homeX + 96 - 16) {
                            if (posX < tx) direction = 2;
                            else direction = 1;
                        } else {
                            direction = 3;
                        }
                        state = 1;
                    }
                    GameCanvas.blockDown = false;
                    moved = true;
                } else if (posX < tx) {
                    if (abs(posY - ty) < attackRange / 16) {
                        direction = 2;
                        attackDir = 2;
                        state = 2;
                    } else {
                        if (posY < ty) direction = 0;
                        else direction = 3;
                        state = 1;
                    }
                    GameCanvas.blockRight = false;
                    moved = true;
                } else if (tx < posX) {
                    if (abs(posY - ty) < attackRange / 16) {
                        direction = 1;
                        attackDir = 1;
                        state = 2;
                    } else {
                        if (posY < ty) direction = 0;
                        else direction = 3;
                        state = 1;
                    }
                    GameCanvas.blockLeft = false;
                    moved = true;
                }
            } else if (abs(posY - ty) < attackRange / 16 && isNearHome(tx, ty) && state != 24) {
                // Tile test: walk while more than one tile short, otherwise attack. Example: posX
                // 100 and tx 140 give 6 < 8 - 1, so it walks; posX 120 gives 7 < 7, false, so it
                // attacks.
                if (posX <= tx) {
                    if (posX / 16 < tx / 16 - 1) {
                        direction = 2;
                        pendingTurn = true;
                        state = 1;
                    } else {
                        state = 2;
                        attackDir = 2;
                        GameCanvas.blockRight = false;
                    }
                } else if (posX / 16 > tx / 16) {
                    direction = 1;
                    pendingTurn = true;
                    state = 1;
                } else {
                    state = 2;
                    attackDir = 1;
                    GameCanvas.blockLeft = false;
                }
                moved = true;
            } else if (abs(posX - tx) < attackRange / 16 && isNearHome(tx, ty) && state != 24) {
                // Below the player it walks while more than one tile row away; above it, while
                // more than two. Example: posY 100 and ty 140 give 6 < 8 - 2, false, so it
                // attacks.
                if (posY > ty) {
                    if (posY / 16 > ty / 16 + 1) {
                        direction = 3;
                        pendingTurn = true;
                        state = 1;
                    } else {
                        state = 2;
                        attackDir = 3;
                        GameCanvas.blockDown = false;
                    }
                } else {
                    if (posY / 16 < ty / 16 - 2) {
                        direction = 0;
                        pendingTurn = true;
                        state = 1;
                    } else {
                        state = 2;
                        attackDir = 0;
                        GameCanvas.blockUp = false;
                    }
                }
                moved = true;
            }
            if (moved) {
                if (state == 1) {
                    // Movement falls back in three steps: the wanted direction, then a
                    // perpendicular turn (either side at random here), then the opposite way with
                    // a random turn allowed inside tryMove.
                    frame = frame == 2 ? 0 : frame + 1;
                    boolean moved0 = tryMove(direction, false);
                    if (!moved0) {
                        direction = turnDirection(direction, true);
                        moved0 = tryMove(direction, false);
                        if (!moved0) {
                            direction = 3 - direction;
                            tryMove(direction, true);
                        }
                    }
                } else if (state == 2) {
                    // Damage lands at tick 6. drawApproach ends the strike after tick 8 and starts
                    // backing off.
                    animTick++;
                    if (animTick == 6) {
                        world.hp -= damage;
                        if (world.playerAction == 0) {
                            world.playerAction = 6;
                            world.hitType = 0;
                            world.hitDir = direction;
                            killCount++;
                        }
                    }
                }
            } else if (state == 4) {
                // The pause lasts 11 updates.
                tickCounter++;
                if (tickCounter > 10) {
                    tickCounter = 0;
                    state = 1;
                }
            } else {
                tickCounter = (tickCounter + 1) % 2;
                frame = frame == 2 ? 0 : frame + 1;
                // Backing off ends only after a blocked step while the enemy is more than 48 px
                // away by x plus y distance, for example 30 + 20 = 50. drawMarker also ends it
                // when the enemy is hit.
                if (state == 24) {
                    boolean moved0 = tryMove(direction, false);
                    if (!moved0) {
                        direction = turnDirection(direction, true);
                        moved0 = tryMove(direction, false);
                        if (!moved0) {
                            direction = 3 - direction;
                            tryMove(direction, true);
                        }
                        if (abs(posX - tx) + abs(posY - ty) > 48) {
                            state = 1;
                            attackRange = 32;
                        }
                    }
                } else {
                    // Wandering: a blocked step starts the state 4 pause.
                    state = 1;
                    boolean moved0 = tryMove(direction, true);
                    if (!moved0) {
                        state = 4;
                    }
                }
            }
        }
    }

    /**
     * Besides drawing, this ends kind 6's strike. Once animTick passes 8, the enemy faces away and
     * backs off with attackRange 96, which widens the alignment tolerance to 5 px and changes the
     * value passed to computeMove.
     */
    private void drawApproach(Graphics g) {
        switch (state) {
            case 1:
            case 4:
            case 24:
                drawFrame(g, GameCanvas.approachSprite, posX, posY, direction * 3 + frame);
                break;
            case 2:
                if (animTick < 3) {
                    // Cells are 19 x 27 in row attackDir * 27. Column srcX 0 is the rest pose and
                    // 38 the lunge, drawn 8 px toward attackDir.
                    drawClipped(g, GameCanvas.approachSprite, posX - GameCanvas.mapPixelX, posY - GameCanvas.mapPixelY, 0, attackDir * 27, 19, 27, 20);
                    break;
                }
                if (animTick < 8) {
                    switch (attackDir) {
                        case 0:
                            drawClipped(g, GameCanvas.approachSprite, posX - GameCanvas.mapPixelX, posY - GameCanvas.mapPixelY + 8, 38, attackDir * 27, 19, 27, 20);
                            break;
                        case 1:
                            drawClipped(g, GameCanvas.approachSprite, posX - GameCanvas.mapPixelX - 8, posY - GameCanvas.mapPixelY, 38, attackDir * 27, 19, 27, 20);
                            break;
                        case 2:
                            drawClipped(g, GameCanvas.approachSprite, posX - GameCanvas.mapPixelX + 8, posY - GameCanvas.mapPixelY, 38, attackDir * 27, 19, 27, 20);
                            break;
                        case 3:
                            drawClipped(g, GameCanvas.approachSprite, posX - GameCanvas.mapPixelX, posY - GameCanvas.mapPixelY - 8, 38, attackDir * 27, 19, 27, 20);
                            break;
                    }
                    break;
                }
                drawClipped(g, GameCanvas.approachSprite, posX - GameCanvas.mapPixelX, posY - GameCanvas.mapPixelY, 0, attackDir * 27, 19, 27, 20);
                if (animTick > 8) {
                    // attack finished: turn away and retreat at a faster pace
                    animTick = 0;
                    state = 2;
                    direction = 3 - direction;
                    state = 24;
                    attackRange = 96;
                }
                break;
        }
    }

    /**
     * Kind 7. It reacts to the player only while world.chasing, which the stage triggers switch on
     * and off; otherwise it keeps running its current state. An attack (state 2) starts on
     * overlap, on a horizontal gap under 2 px, or after 15 walking steps while chasing.
     */
    private void updateBoss(int tx, int ty) {
        scanPlayer();
        if (world.chasing) {
            if (overlaps(tx, ty, 16, 32)) {
                if (posY < ty - 16) {
                    GameCanvas.blockUp = false;
                    state = 2;
                } else if (posX < tx) {
                    GameCanvas.blockRight = false;
                    state = 2;
                } else if (tx < posX) {
                    GameCanvas.blockLeft = false;
                    state = 2;
                }
            } else if (abs(posX - tx) < attackRange / 16) {
                state = 2;
            } else if (state != 2) {
                if (isNearHome(tx, ty)) {
                    if (posX < tx) direction = 2;
                    else direction = 1;
                }
                // stateTimer restarts only when walking begins, so the 15-step count runs from
                // that moment.
                if (state != 1) stateTimer = 0;
                state = 1;
            }
        }
        if (state == 1) {
            // frame cycles 0, 1, 2, and a step is taken only when it returns to 0, so the boss
            // moves every third update. Fifteen steps take 45 updates before it attacks.
            frame = frame == 2 ? 0 : frame + 1;
            if (frame == 0) {
                stateTimer++;
                if (!tryMove(direction, false)) {
                    direction = 3 - direction;
                }
                if (stateTimer == 15 && world.chasing) {
                    state = 2;
                    stateTimer = 0;
                }
            }
        } else if (state == 2) {
            // An attack lasts 80 updates: bullets at tick 29 (through 49 for variant 1), the
            // strike at 30, then back to walking.
            stateTimer++;
            if (stateTimer == 30) {
                world.hp -= damage;
                if (world.playerAction == 0) {
                    world.playerAction = 6;
                    // Within 32 px vertically it is hit type 71 with hitDir 2 when the player is
                    // right of posX, else 1. Within 2 * hitHeight vertically, with the player's x
                    // within hitWidth of the boss centre, it is type 71 with hitDir 0. Otherwise
                    // it is type 0 along the boss's facing.
                    if (abs(posY - ty) < 32) {
                        world.hitType = 71;
                        if (posX < tx) {
                            world.hitDir = 2;
                        } else {
                            world.hitDir = 1;
                        }
                    } else if (abs(posY - ty) < 2 * hitHeight && abs(posX + hitWidth / 2 - tx) < hitWidth) {
                        world.hitType = 71;
                        world.hitDir = 0;
                    } else {
                        world.hitType = 0;
                        world.hitDir = direction;
                    }
                    killCount++;
                }
            }
            if (variant == 0) {
                if (stateTimer == 29) {
                    // spawn up to three projectiles side by side
                    int spawned = 0;
                    for (int i = 0; i < 50; i++) {
                        if (world.bullets[i] == null) {
                            world.bullets[i] = new int[6];
                            world.bullets[i][2] = 0;
                            world.bullets[i][4] = 2;
                            // spawned 0, 1 and 2 give x offsets 0, 32 and 64 and y offsets 4 * (2
                            // - |spawned - 1|) = 4, 8 and 4, so the middle bullet sits 4 px lower.
                            // Fewer than three spawn if free slots run out.
                            world.bullets[i][0] = posX + 32 * spawned;
                            world.bullets[i][1] = posY + 4 * (2 - abs(spawned - 1));
                            world.bullets[i][3] = 0;
                            world.bullets[i][5] = 0;
                            if (++spawned > 2) {
                                break;
                            }
                        }
                    }
                }
                if (stateTimer == 80) {
                    state = 1;
                    stateTimer = 0;
                }
            } else {
                // Five single bullets, one every 5 ticks from 29 to 49, each 60 px left of posX
                // with type 3.
                if (stateTimer == 29 || stateTimer == 34 || stateTimer == 39 || stateTimer == 44 || stateTimer == 49) {
                    for (int i = 0; i < 50; i++) {
                        if (world.bullets[i] == null) {
                            world.bullets[i] = new int[6];
                            world.bullets[i][2] = 0;
                            world.bullets[i][4] = 3;
                            world.bullets[i][0] = posX - 60;
                            world.bullets[i][1] = posY + 8;
                            world.bullets[i][3] = 0;
                            world.bullets[i][5] = 0;
                            break;
                        }
                    }
                }
                if (stateTimer == 80) {
                    stateTimer = 0;
                    state = 1;
                }
            }
        }
    }

    private void drawBoss(Graphics g) {
        // Row 60 holds attack frames. During the wind-up srcX is 48 + stateTimer / 15 * 48, so
        // ticks 0..14 use 48 and 15..29 use 96; from tick 30 it shows srcX 0. Otherwise row 0
        // holds walking frames: direction 2 uses columns 0 and 48, direction 1 uses 96 and 144,
        // alternating with stateTimer parity.
        if (state == 2) {
            if (stateTimer < 30) {
                drawClipped(g, GameCanvas.bossSprite, posX - GameCanvas.mapPixelX, posY - GameCanvas.mapPixelY,
                        48 + stateTimer / 15 * 48, 60, 48, 55, 20);
            } else if (variant == 0) {
                drawClipped(g, GameCanvas.bossSprite, posX - GameCanvas.mapPixelX, posY - GameCanvas.mapPixelY,
                        0, 60, 48, 55, 20);
            } else {
                drawClipped(g, GameCanvas.bossSprite, posX - GameCanvas.mapPixelX, posY - GameCanvas.mapPixelY,
                        0, 60, 48, 55, 20);
            }
        } else {
            drawClipped(g, GameCanvas.bossSprite, posX - GameCanvas.mapPixelX, posY - GameCanvas.mapPixelY,
                    (2 - direction) * 96 + 48 * (stateTimer % 2), 0, 48, 55, 20);
        }
    }

    private void pickDrop() {
        // A guaranteed drop happens once killCount passes 3 * (learnedSkills + 1), for example more
        // than 6 at learnedSkills 1. The first such drop is item 3, and every later one is item 5.
        if (world.learnedSkills < 4 && world.killCount > 3 * (world.learnedSkills + 1)) {
            if (!world.pickupPending) {
                dropItem = 3;
                world.pickupPending = true;
            } else {
                dropItem = 5;
            }
        } else {
            // This gives a random 0..799, then / 100 gives 0..7. Values 0..2 (3 in 8) keep a
            // pickup index. The rest, and every roll while a bonus (bonusType) is on, fall back below.
            dropItem = (rng.nextInt() >>> 1) % 800 / 100;
            // Reached by rolls 3..7 and by any roll while bonusType is nonzero.
            if (dropItem > 2 || world.bonusType != 0) {
                // With maxHp 100, hp under 10 gets item 2 instead of item 5. Integer
                // division means a maxHp under 10 never gives item 2.
                if (world.hp < world.maxHp / 10) {
                    dropItem = 2;
                } else {
                    dropItem = 5;
                }
            }
        }
    }

    private boolean isNearHome(int cx, int cy) {
        // Point test against the home area, with R = rangeTiles * 16. x must lie strictly between
        // homeX - R - 16 and homeX + R, and y between homeY - R - 32 and homeY + R. With home x
        // 200 and R 96, x passes for 89..295.
        if (cx > homeX - rangeTilesX * 16 - 16 && cx < homeX + rangeTilesX * 16
                && cy > homeY - rangeTilesY * 16 - 32 && cy < homeY + rangeTilesY * 16) {
            // the four corners of the area are excluded
            if (cx < homeX - rangeTilesX * 16 && cy < homeY - rangeTilesY * 16) {
                return false;
            }
            if (cx < homeX - rangeTilesX * 16 && cy > homeY + rangeTilesY * 16 - 32) {
                return false;
            }
            if (cx > homeX + rangeTilesX * 16 - 16 && cy < homeY - rangeTilesY * 16) {
                return false;
            }
            if (cx > homeX + rangeTilesX * 16 - 16 && cy > homeY + rangeTilesY * 16 - 32) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Kinds 1 and 3. Same decision tree as updateApproach without backing off: melee state 2 with
     * damage at tick 6, walking in state 1, and an 11-update pause after a blocked wander step.
     */
    private void updateWalker(int tx, int ty) {
        scanPlayer();
        boolean moved = false;
        if (world.pendingCount == 0 || world.targetId != groupId) {
            if (overlaps(tx, ty, 16, 32) && isNearHome(tx, ty)) {
                if (posY < ty - 16) {
                    if (abs(posX - tx) < attackRange / 16) {
                        direction = 0;
                        attackDir = 0;
                        state = 2;
                    } else {
                        if (tx >= homeX - 96 && tx <= homeX + 96 - 16) {
                            if (posX < tx) direction = 2;
                            else direction = 1;
                        } else {
                            direction = 0;
                        }
                        state = 1;
                    }
                    GameCanvas.blockUp = false;
                    moved = true;
                } else if (ty < posY - 16) {
                    if (abs(posX - tx) < attackRange / 16) {
                        direction = 3;
                        attackDir = 3;
                        state = 2;
                    } else {
                        if (tx >= homeX - 96 && tx <= homeX + 96 - 16) {
                            if (posX < tx) direction = 2;
                            else direction = 1;
                        } else {
                            direction = 3;
                        }
                        state = 1;
                    }
                    GameCanvas.blockDown = false;
                    moved = true;
                } else if (posX < tx) {
                    if (abs(posY - ty) < attackRange / 16) {
                        direction = 2;
                        attackDir = 2;
                        state = 2;
                    } else {
                        if (posY < ty) direction = 0;
                        else direction = 3;
                        state = 1;
                    }
                    GameCanvas.blockRight = false;
                    moved = true;
                } else if (tx < posX) {
                    if (abs(posY - ty) < attackRange / 16) {
                        direction = 1;
                        attackDir = 1;
                        state = 2;
                    } else {
                        if (posY < ty) direction = 0;
                        else direction = 3;
                        state = 1;
                    }
                    GameCanvas.blockLeft = false;
                    moved = true;
                }
            } else if (abs(posY - ty) < attackRange / 16 && isNearHome(tx, ty)) {
                if (posX <= tx) {
                    if (posX / 16 < tx / 16 - 1) {
                        direction = 2;
                        pendingTurn = true;
                        state = 1;
                    } else {
                        state = 2;
                        attackDir = 2;
                        GameCanvas.blockRight = false;
                    }
                } else if (posX / 16 > tx / 16) {
                    direction = 1;
                    pendingTurn = true;
                    state = 1;
                } else {
                    state = 2;
                    attackDir = 1;
                    GameCanvas.blockLeft = false;
                }
                moved = true;
            } else if (abs(posX - tx) < attackRange / 16 && isNearHome(tx, ty)) {
                if (posY > ty) {
                    if (posY / 16 > ty / 16 + 1) {
                        direction = 3;
                        pendingTurn = true;
                        state = 1;
                    } else {
                        state = 2;
                        attackDir = 3;
                        GameCanvas.blockDown = false;
                    }
                } else {
                    if (posY / 16 < ty / 16 - 2) {
                        direction = 0;
                        pendingTurn = true;
                        state = 1;
                    } else {
                        state = 2;
                        attackDir = 0;
                        GameCanvas.blockUp = false;
                    }
                }
                moved = true;
            }
            if (moved) {
                if (state == 1) {
                    frame = frame == 2 ? 0 : frame + 1;
                    boolean moved0 = tryMove(direction, false);
                    if (!moved0) {
                        // Without randomizing, turnDirection always picks the same perpendicular
                        // side for a given direction.
                        direction = turnDirection(direction, false);
                        moved0 = tryMove(direction, false);
                        if (!moved0) {
                            direction = 3 - direction;
                            tryMove(direction, true);
                        }
                    }
                } else if (state == 2) {
                    animTick++;
                    if (animTick == 6) {
                        world.hp -= damage;
                        if (world.playerAction == 0) {
                            world.playerAction = 6;
                            world.hitType = 0;
                            world.hitDir = direction;
                            killCount++;
                        }
                    }
                }
            } else if (state == 4) {
                tickCounter++;
                if (tickCounter > 10) {
                    tickCounter = 0;
                    state = 1;
                }
            } else {
                state = 1;
                tickCounter = (tickCounter + 1) % 2;
                frame = frame == 2 ? 0 : frame + 1;
                boolean moved0 = tryMove(direction, true);
                if (!moved0) {
                    state = 4;
                }
            }
        }
    }

    /**
     * Returns a direction perpendicular to dir: 0 gives 1, 1 gives 3, 2 gives 0 and 3 gives 2.
     * With randomize, half the time it takes the other perpendicular through 3 - turned. A dir
     * outside 0..3 gives 0, or 3 when randomized.
     */
    public int turnDirection(int dir, boolean randomize) {
        int turned = 0;
        switch (dir) {
            case 0:
                turned = 1;
                break;
            case 1:
                turned = 3;
                break;
            case 2:
                turned = 0;
                break;
            case 3:
                turned = 2;
                break;
        }
        if (randomize && (rng.nextInt() >>> 1) % 2 == 1) {
            turned = 3 - turned;
        }
        return turned;
    }

    /**
     * Kind 5 has no home check. While the player overlaps a 16 x 32 box it stays in state 22 and
     * strikes at animTick 6, and drawSitter resets animTick after 8 to repeat. Otherwise it walks
     * and reverses when blocked. With the player below it, it keeps its current facing.
     */
    public void updateSitter(int tx, int ty) {
        scanPlayer();
        if (overlaps(tx, ty, 16, 32)) {
            if (posY < ty - 16) {
                GameCanvas.blockUp = false;
                if (state != 22) {
                    state = 22;
                }
            } else if (posX < tx) {
                GameCanvas.blockRight = false;
                if (state != 22) {
                    direction = 2;
                    state = 22;
                }
            } else if (tx < posX) {
                GameCanvas.blockLeft = false;
                if (state != 22) {
                    direction = 1;
                    state = 22;
                }
            }
        } else {
            // Leaving the overlap cancels the attack at once. animTick keeps its count, so the
            // next strike can land sooner.
            state = 1;
            if (!tryMove(direction, false)) {
                direction = 3 - direction;
            }
        }
        if (state == 22) {
            animTick++;
            if (animTick == 6) {
                world.hp -= damage;
                if (world.playerAction == 0) {
                    world.playerAction = 6;
                    world.hitType = 0;
                    world.hitDir = direction;
                    killCount++;
                }
            }
        }
    }

    /**
     * Kind 2 acts only while the player is near home; otherwise it wanders in state 1. With
     * attackRange 64, sharing a row or column means a gap under 4 px. On a shared line it closes
     * in (state 23) beyond 72 px, charges a shot (state 22) at 41..72 px and backs off (state 24)
     * at 40 px or less. Once charging, those line cases no longer change the state.
     */
    public void updateDasher(int tx, int ty) {
        scanPlayer();
        if (isNearHome(tx, ty)) {
            if (overlaps(tx, ty, 16, 32)) {
                if (posY < ty - 16) {
                    GameCanvas.blockUp = false;
                    if (state != 22) {
                        direction = 0;
                        state = 22;
                    }
                } else if (ty < posY - 16) {
                    GameCanvas.blockDown = false;
                    if (state != 22) {
                        direction = 3;
                        state = 22;
                    }
                } else if (posX < tx) {
                    GameCanvas.blockRight = false;
                    if (state != 22) {
                        direction = 2;
                        state = 22;
                    }
                } else if (tx < posX) {
                    GameCanvas.blockLeft = false;
                    if (state != 22) {
                        direction = 1;
                        state = 22;
                    }
                }
            } else if (abs(posY - ty) < attackRange / 16 && state != 22) {
                int dist = abs(tx - posX);
                if (dist > 72) {
                    if (posX <= tx) direction = 2;
                    else direction = 1;
                    state = 23;
                } else if (dist > 40) {
                    frame = 0;
                    if (posX <= tx) direction = 2;
                    else direction = 1;
                    state = 22;
                } else {
                    state = 24;
                    if (posX <= tx) direction = 1;
                    else direction = 2;
                }
            } else if (abs(posX - tx) < attackRange / 16 && state != 22) {
                int dist = abs(ty - posY);
                if (dist > 72) {
                    if (posY <= ty) direction = 0;
                    else direction = 3;
                    state = 23;
                } else if (dist > 40) {
                    frame = 0;
                    if (posY <= ty) direction = 0;
                    else direction = 3;
                    state = 22;
                } else {
                    state = 24;
                    if (posY <= ty) direction = 3;
                    else direction = 0;
                }
            }
            // States 23 and 1 just move; 22 counts to 30 and then fires, and 24 backs away.
            if (state != 23 && state != 1) {
                if (state == 22) {
                    waitTicks++;
                    if (waitTicks >= 30) {
                        waitTicks = 0;
                        state = 1;
                        // Same slot search as the kind 4 shot, with shooter type 0.
                        for (int i = 0; i < 50; i++) {
                            if (world.bullets[i] == null) {
                                world.bullets[i] = new int[5];
                                world.bullets[i][2] = direction;
                                world.bullets[i][4] = 0;
                                switch (direction) {
                                    case 0:
                                        world.bullets[i][0] = posX + 8;
                                        world.bullets[i][1] = posY + 4;
                                        break;
                                    case 1:
                                        world.bullets[i][0] = posX - 4;
                                        world.bullets[i][1] = posY + 8;
                                        break;
                                    case 2:
                                        world.bullets[i][0] = posX + 4;
                                        world.bullets[i][1] = posY + 8;
                                        break;
                                    case 3:
                                        world.bullets[i][0] = posX + 8;
                                        world.bullets[i][1] = posY - 8;
                                        break;
                                }
                                world.bullets[i][3] = 0;
                                return;
                            }
                        }
                        return;
                    }
                    state = 22;
                } else if (state == 24) {
                    dashTimer++;
                    // After 9 updates of backing off it turns around and starts a charge.
                    if (dashTimer > 8) {
                        dashTimer = 0;
                        state = 22;
                        direction = 3 - direction;
                    }
                    frame = frame == 2 ? 0 : frame + 1;
                    tryMove(direction, true);
                }
            } else {
                frame = frame == 2 ? 0 : frame + 1;
                tryMove(direction, true);
            }
        } else {
            frame = frame == 2 ? 0 : frame + 1;
            tryMove(direction, true);
            state = 1;
        }
    }

    private void drawMarker(Graphics g) {
        // Shows a three-frame burst (srcX 0, 30, 60) over every enemy of the marked group, centred
        // for a 32 px width. effectFrame lives on world, so every such enemy drawn in a frame
        // advances it. After frame 2 the freeze is released: pendingCount drops by one, and
        // targetId and comboCount reset. Kind 6 also stops backing off and takes 3 minus the
        // player's facing, turning back toward the player.
        if (world.pendingCount != 0 && world.targetId == groupId) {
            drawClipped(g, GameCanvas.burstSprite, posX - GameCanvas.mapPixelX - (32 - hitWidth) / 2, posY - GameCanvas.mapPixelY,
                    30 * world.effectFrame, 0, 30, 33, 20);
            world.effectFrame++;
            if (world.effectFrame > 2) {
                world.effectFrame = 0;
                world.pendingCount--;
                world.targetId = -1;
                world.comboCount = 0;
                if (kind == 6) {
                    if (state == 24) state = 1;
                    direction = 3 - (GameCanvas.animFrame - 1) / 3;
                }
            }
        }
    }

    public void render(Graphics g) {
        // Chooses the drawing by phase and kind. Only drawFrame adds a health bar, so kinds drawn
        // solely through drawClipped or drawImage show none. drawMarker runs last so its burst
        // covers the sprite.
        switch (phase) {
            case 0:
                switch (kind) {
                    case 1:
                        switch (state) {
                            case 1:
                            case 4:
                                drawFrame(g, GameCanvas.swipeLeft, posX, posY, direction * 3 + frame);
                                break;
                            case 2:
                                drawAttackFx(g, attackDir, 1);
                                break;
                        }
                        break;
                    case 2:
                        // Kind 2 uses a separate sheet of 21 x 25 cells while charging a shot.
                        if (state == 22) {
                            drawClipped(g, GameCanvas.dashSprite, posX - GameCanvas.mapPixelX, posY - GameCanvas.mapPixelY, 0, direction * 25, 21, 25, 20);
                        } else {
                            drawFrame(g, GameCanvas.idleSprite, posX, posY, direction * 3 + frame);
                        }
                        break;
                    case 3:
                        drawSwipeRight(g);
                        break;
                    case 4:
                        drawCharger(g);
                        break;
                    case 5:
                        drawSitter(g);
                        break;
                    case 6:
                        drawApproach(g);
                        break;
                    case 7:
                        drawBoss(g);
                        break;
                    case 8:
                        // Kind 8 is a single image with no health bar.
                        g.drawImage(GameCanvas.markerSprite, posX - GameCanvas.mapPixelX, posY - GameCanvas.mapPixelY, 20);
                        break;
                }
                drawMarker(g);
                break;
            case 3:
                // Frames 0..8 of deathTimer play the burst sheet at 30 px per two ticks (srcX
                // 0..120). After that the drop is drawn one sheet column of 24 px per dropItem.
                if (deathTimer <= 8) {
                    int px = posX - GameCanvas.mapPixelX;
                    int py = posY - GameCanvas.mapPixelY;
                    drawClipped(g, GameCanvas.burstSprite, px, py, deathTimer / 2 * 30, 0, 30, 33, 20);
                } else {
                    int px = posX - GameCanvas.mapPixelX + 8;
                    int py = posY - GameCanvas.mapPixelY + 16;
                    // The kind 7 enemy shows a fixed frame instead of a drop when mapIndex is
                    // 7.
                    if (kind == 7 && GameCanvas.mapIndex == 7) {
                        drawClipped(g, GameCanvas.bossSprite, px, py, 143, 80, 45, 26, 20);
                    } else if (dropItem < 3) {
                        drawClipped(g, GameCanvas.pickupSprite, px, py, dropItem * 24, 0, 24, 18, 20);
                    } else if (world.playerAction == 0) {
                        drawClipped(g, GameCanvas.pickupSprite, px, py, dropItem * 24, 0, 24, 18, 20);
                    }
                }
                break;
        }
    }

    private int abs(int v) {
        // Integer.MIN_VALUE has no positive counterpart and comes back unchanged.
        return v >= 0 ? v : -v;
    }

    private void drawSitter(Graphics g) {
        if (state == 22) {
            if (animTick < 3) {
                drawClipped(g, GameCanvas.crawlerSprite, posX - GameCanvas.mapPixelX, posY - GameCanvas.mapPixelY,
                        0, (2 - direction) * 46, 34, 46, 20);
            } else if (animTick < 8) {
                drawClipped(g, GameCanvas.crawlerSprite, posX - GameCanvas.mapPixelX, posY - GameCanvas.mapPixelY,
                        68, (2 - direction) * 46, 34, 46, 20);
            } else {
                drawClipped(g, GameCanvas.crawlerSprite, posX - GameCanvas.mapPixelX, posY - GameCanvas.mapPixelY,
                        0, (2 - direction) * 46, 34, 46, 20);
                if (animTick > 8) animTick = 0;
            }
        } else {
            tickCounter = (tickCounter + 1) % 3;
            if (tickCounter == 0) frame = (frame + 1) % 2;
            drawClipped(g, GameCanvas.crawlerSprite, posX - GameCanvas.mapPixelX, posY - GameCanvas.mapPixelY,
                    34 * frame, (2 - direction) * 46, 34, 46, 20);
        }
    }

    /**
     * Clips to the destination rectangle and draws the whole image offset by (srcX, srcY), so only
     * that w x h cell shows. The clip then resets to 0, 0, 176, 208, unlike drawHealthBar, which
     * uses clipOriginX and clipOriginY.
     */
    public void drawClipped(Graphics g, Image img, int destX, int destY, int srcX, int srcY, int w, int h, int anchor) {
        g.setClip(destX, destY, w, h);
        g.drawImage(img, destX - srcX, destY - srcY, anchor);
        g.setClip(0, 0, 176, 208);
    }

    public void drawFrameRect(Graphics g, Image img, int destX, int destY, int[] rect) {
        // rect is {srcX, srcY, width, height}, the same layout as hitBoxes.
        drawClipped(g, img, destX, destY, rect[0], rect[1], rect[2], rect[3], 20);
    }
}
