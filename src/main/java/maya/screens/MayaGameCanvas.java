/*
 * Runs a tile-based side-scrolling platform game on a 176x208 full-screen canvas. The thread
 * started in the constructor loops in run(): it calls update() for game logic while gameState is
 * below 20, repaints, services queued music requests and sleeps out a 40 ms frame. loadLevelStep()
 * builds each level from a /mapN resource, one stage per painted frame, into parallel arrays for
 * platforms, lifts, falling blocks, doors, levers, objects and enemies; update() moves these and
 * paint() draws them over a 192x224 tile buffer kept current by redrawView() and scrollView().
 * gameState, nextState and returnState chain menus, fades, message boxes, cutscenes and loading,
 * while keyPressed() mostly just records a key code for update() or handleMenuInput(). Settings
 * and the reached level persist as text records in the "Maya" record store.
 */
package maya.screens;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

import maya.maya_2;

/**
 * Extends the Nokia FullCanvas so the game draws on the whole screen, and implements Runnable so
 * start() can drive run() on its own thread. Nearly all state lives in fields shared by update(),
 * paint() and the key handlers. Per-entity data is kept in parallel arrays that share one index,
 * sized once per level in loadLevelStep() step 8 and dropped again in freeLevel().
 */
public class MayaGameCanvas extends FullCanvas implements Runnable {
    /**
     * Number of consecutive map resources /map0, /map1, ... found by the constructor. When level++
     * reaches this count, the fade code frees the level and shows the closing text instead of
     * loading.
     */
    private byte mapCount;
    /**
     * Upper bound on velocityY: 16 px per frame in fixed point (65536). Whenever update() finds
     * velocityY above it, one GRAVITY step is taken back.
     */
    private static final int MAX_FALL_SPEED = toFixed(1, 16, 0);
    /**
     * The player sprite is 30 px tall and playerY holds its top edge, so snapping the feet onto a
     * surface at pixel y sets playerY to toFixed(1, y, 0) - PLAYER_HEIGHT.
     */
    private static final int PLAYER_HEIGHT = toFixed(1, 30, 0);
    /**
     * Each PX_n is n whole pixels in fixed point (n << 12): PX_2 is 8192 and PX_9 is 36864.
     */
    public static final int PX_1 = toFixed(1, 1, 0);
    public static final int PX_2 = toFixed(1, 2, 0);
    public static final int PX_3 = toFixed(1, 3, 0);
    public static final int PX_4 = toFixed(1, 4, 0);
    public static final int PX_5 = toFixed(1, 5, 0);
    public static final int PX_6 = toFixed(1, 6, 0);
    public static final int PX_7 = toFixed(1, 7, 0);
    public static final int PX_8 = toFixed(1, 8, 0);
    public static final int PX_9 = toFixed(1, 9, 0);
    public static final int PX_10 = toFixed(1, 10, 0);
    public static final int PX_20 = toFixed(1, 20, 0);
    public static final int PX_30 = toFixed(1, 30, 0);
    public static final int PX_40 = toFixed(1, 40, 0);
    /**
     * The per-frame gravity step: toFixed(1, 0, 7200) = 2948, about 0.72 px per frame added each
     * frame. Knockback and dropped items use the same step.
     */
    public static final int GRAVITY = toFixed(1, 0, 7200);
    /**
     * Map size in 16 px cells. The stored header row is excluded, and the five padding rows that
     * loadLevelStep adds to short maps are included.
     */
    private byte mapWidth;
    private byte mapHeight;
    /**
     * Map size in pixels (cells * 16). It is used for the camera clamps, the right wall clamp and
     * the falling-block removal.
     */
    private int mapPixelW;
    private int mapPixelH;
    /**
     * Tile image index for every map cell, in row-major order (row * mapWidth + col), drawn from
     * tileImages. Door opening and swapBlock rewrite it at run time, so the view buffer must be
     * redrawn afterwards.
     */
    private byte[] mapTiles;
    /**
     * Behaviour byte for every cell. The low 7 bits are the tile type read by tileType(), and bit
     * 7 mirrors the tile image horizontally. Clearing a cell with "&= 0x80" removes its type but
     * keeps its mirroring.
     */
    private byte[] mapTileData;
    /**
     * Zero-based number of the map being played. loadLevelStep stores it as record 1, and
     * hurtPlayer doubles damage when it equals 2.
     */
    private byte level;
    /**
     * Tile set number taken from the first header flag. It picks /tilesN.png, the TILE_SET_ENEMIES
     * row and OPEN_DOOR_TILE in door code.
     */
    private byte tileSetId;
    /**
     * Copy of tileSetId that selects torch placement (theme 1 only), WATER_TILE, the /wN.png water
     * strip and the door images used at load.
     */
    private byte tileTheme;
    /**
     * Twelve tile bytes with the mirror flag in bit 7. Entries 0-7 come from header cells 2-9 and
     * hold replacement tiles; swapBlock writes entries 0-3 into the map and saves the overwritten
     * cells in 8-11, which drawSwappedBlock shows during the lever cutscene.
     */
    private byte[] blockTiles;
    private byte cameraFlag;
    /**
     * Zero while the lever cutscene camera is still travelling. On arrival update() sets it to the
     * current time, performs the lever action once, and returns to play 3 s later; paint uses it
     * to delay the block slide by 500 ms.
     */
    private long cutsceneStart;
    /**
     * Camera goal for the lever cutscene in the same units as playerX (pixels) and playerY (fixed
     * point). interact() adds 22 px to x and subtracts 34 px from y so that the target sits where
     * the player's view would normally place it.
     */
    private int cutsceneTargetX;
    private int cutsceneTargetY;
    /**
     * Player position saved while the cutscene moves playerX/playerY as a camera. savedX is also
     * reused by the message box to hold the page number returned by drawWrappedText, which
     * keyPressed compares with the current page.
     */
    private int savedX;
    private int savedY;
    /**
     * Lever cutscene action: 1 swaps the 2x2 switch block, 2 toggles a platform between stopped
     * and moving, and -1 means none.
     */
    private byte cutsceneType;
    /**
     * Index from the lever's link digits, used either in switchTargets or in the platform arrays.
     */
    private byte cutsceneTarget;
    private int tileCount;
    private int halfTileCount;
    private Image[] tileImages;
    /**
     * Offscreen image of 12x14 tiles (192x224 px), one column and one row more than the 11x13
     * tiles on screen. paint draws it at minus the scroll offsets, so offsets from 0 to 15 always
     * have tiles under the whole screen.
     */
    private Image viewBuffer;
    private Image platformImage;
    private Graphics viewGraphics;
    private DirectGraphics viewDirectGraphics;
    /**
     * playerVisible false with invulnerable true makes paint blink the player 3 of every 6 frames
     * until 2 s after hurtTime.
     */
    private boolean playerVisible;
    private boolean invulnerable;
    /**
     * Set when the held-jump boost is used up, when the head hits something, or when up is pressed
     * again in the air. jump() adds no further lift while it is set, and landing clears it.
     */
    private boolean jumpBlocked;
    /**
     * Recomputed every frame: true while the player stands on or is pushed by a block or lift. In
     * that state a ceiling or wall contact kills instead of stopping the player.
     */
    private boolean onCrusher;
    /**
     * Left edge of the 26 px wide player sprite, in whole pixels.
     */
    private int playerX;
    /**
     * Top edge of the 30 px tall player sprite in 20.12 fixed point; fromFixed() gives pixels.
     */
    private int playerY;
    /**
     * Respawn point, updated each time the player lands flat on map ground that is not a falling
     * block, outside water and alive.
     */
    private int checkpointX;
    private int checkpointY;
    /**
     * Index of the platform the player stands on, or -1. While that platform moves, update()
     * carries the player with it.
     */
    private int ridingPlatform;
    /**
     * Map column of the view buffer's left tile; scrollOffsetX (0-15) is how far the screen starts
     * inside it.
     */
    private int scrollCol;
    /**
     * Map row of the view buffer's top tile; scrollOffsetY (0-15) is how far the screen starts
     * inside it.
     */
    private int scrollRow;
    private byte scrollOffsetX;
    private byte scrollOffsetY;
    /**
     * Extra downward view offset while looking down: 0 to 32 px in 8 px steps, eased back by 8 px
     * per frame.
     */
    private int lookDown;
    /**
     * Extra sideways view offset while looking left (negative) or right (positive), limited to
     * -32..32 px in 8 px steps.
     */
    private int lookSide;
    private byte lives;
    /**
     * Health from 0 to 100, drawn as a 51 px bar. Pickups add 20 up to the limit, and reaching 0
     * calls killPlayer.
     */
    private byte health;
    private byte keys;
    private byte gems;
    /**
     * Horizontal knockback in fixed point pixels per frame. update() adds its whole-pixel part to
     * playerX and moves it one GRAVITY step toward zero each frame.
     */
    private int pushVelocity;
    /**
     * Vertical speed in fixed point pixels per frame, negative upward. GRAVITY is added each frame
     * up to about PX_9, or about PX_2 while swimming.
     */
    private int velocityY;
    /**
     * 0 draws the player mirrored (moving left) and 10 draws the sheet as stored (moving right).
     */
    private int facing;
    /**
     * Current frame in the player sheet, ten frames per row. animStart..animEnd is the loop range
     * the paint animation cycles through.
     */
    private byte animFrame;
    private byte animStart;
    private byte animEnd;
    /**
     * Loop range used when the player returns to standing: 0..0 at rest, and 1..6 (walk) while a
     * walk key is held.
     */
    private byte idleAnimStart;
    private byte idleAnimEnd;
    /**
     * 0 standing or walking, 1 airborne, 2 firing, 6 swimming, 14 dead on land, 15 dead in water.
     * States 14 and above skip physics and object contact.
     */
    private byte playerState;
    /**
     * Health just lost, drawn as an orange bar segment for 250 ms after damageTime.
     */
    private byte damageShown;
    private long damageTime;
    /**
     * Time of the last hit, death or respawn. Invulnerability ends 2 s after it, and a death
     * respawns 2 s after it.
     */
    private long hurtTime;
    /**
     * Last time the player moved or landed. After 3 s of standing the animation resets to frame 0.
     */
    private long idleTime;
    /**
     * Player position at the start of update(), in pixels. The difference from the new position
     * gives the movement direction for wall probes and the scroll deltas.
     */
    private int prevX;
    private int prevY;
    /**
     * Set by a movement key while the swim animation rests at frame 0, so the next player
     * animation tick starts a stroke.
     */
    private boolean swimStroke;
    /**
     * Selected weapon 4, 5 or 6. The value doubles as the object type of its HUD icon and indexes
     * ammo with weapon - 4.
     */
    private byte weapon;
    private byte[] ammo;
    /**
     * Time the player entered water, or last surfaced. Drowning happens 25 s after it, and the
     * resume menu action shifts it by the pause length.
     */
    private long oxygenStart;
    private Image playerImage;
    private Image swimImage;
    private Image deathImage;
    /**
     * Overlays for the firing frame 9: index 1 for weapon 5 and index 2 for weapon 6; index 0 is
     * left empty.
     */
    private Image[] armImages;
    /**
     * Platform arrays: slots 0..platformCount-1 hold moving platforms at their link number, and
     * the lifts follow them. For lifts, platformVX holds the resting y and platformVY the far-end
     * y rather than speeds.
     */
    private int[] platformX;
    private int[] platformY;
    private int[] platformVX;
    private int[] platformVY;
    /**
     * 0 is a 32x16 platform, 1 a 32x32 moving block, 10 a lift that rises and 18 a lift that
     * descends.
     */
    private byte[] platformType;
    private boolean[] platformStopped;
    /**
     * State of each lift, indexed by p - platformCount: 0 resting, 1 moving to the far end at 3 px
     * per frame, 2 waiting there, 3 returning at 2 px per frame.
     */
    private byte[] liftState;
    private int platformCount;
    /**
     * Falling blocks, drawn with platformImage. fallBlockTime is 0 while idle, the time the player
     * stepped on it while shaking, and -1 once it has left the map.
     */
    private int[] fallBlockX;
    private int[] fallBlockY;
    /**
     * Vertical draw offset (+1 or -1) flipped every third frame while the block shakes; it is set
     * to 0 when the block starts to drop.
     */
    private int[] fallBlockShake;
    private long[] fallBlockTime;
    private Image altPlatformImage;
    private Image liftImage;
    /**
     * Map positions of doors, two slots per link number (slot link*2 and link*2+1); -1 marks an
     * empty slot. The last pair holds the single exit door twice.
     */
    private int[] doorLinks;
    /**
     * Door the player is using and its partner door; doorTo is -1 for the exit door, which ends
     * the level.
     */
    private int doorFrom;
    private int doorTo;
    /**
     * Map position of each switch block (tile type 3), indexed by the two digit tiles beside it.
     */
    private int[] switchTargets;
    /**
     * Number of live objects. The object arrays are sized for the map's objects plus 15 spare
     * slots for shots, splashes, explosions and enemy drops.
     */
    private int objectCount;
    private byte[] objType;
    /**
     * Per-type data: 0 idle, 1 player shot or 2 enemy shot for projectiles, the animation frame
     * for splashes and explosions, and the text number for signs.
     */
    private byte[] objState;
    private int[] objX;
    private int[] objY;
    /**
     * For projectiles, horizontal speed in pixels per frame with its sign as direction; for
     * dropped items, fixed-point vertical speed; for lift-like hazards, an end position.
     */
    private int[] objVelocity;
    /**
     * Spawn time, or for lift-like hazards the other end position.
     */
    private long[] objTime;
    /**
     * Time and object type of the last pickup. paint shows a line of text naming it for 3 s.
     */
    private long pickupTime;
    private byte pickupType;
    /**
     * Lever tiles (types 12 and 19) with their pixel positions; leverUsed switches the blinking
     * lights to a steady mark.
     */
    private int leverCount;
    private int[] leverX;
    private int[] leverY;
    private boolean[] leverUsed;
    /**
     * Enemy kind, which indexes ENEMY_W, ENEMY_H and the other ENEMY_* tables.
     */
    private byte[] enemyKind;
    /**
     * Index into enemyImages from enemySpriteIndex().
     */
    private byte[] enemySprite;
    private byte[] enemyHealth;
    /**
     * Object type spawned when the enemy dies, or -1 for none.
     */
    private byte[] enemyDrop;
    private int[] enemyX;
    private int[] enemyY;
    /**
     * Walking speed for most kinds; for the hanging kind 2, enemyVX is the top and enemyVY the
     * bottom of its thread.
     */
    private int[] enemyVX;
    private int[] enemyVY;
    /**
     * Time of the last shot for shooting kinds, or the 0-3 drop state for hanging kind 2.
     */
    private long[] enemyTime;
    /**
     * Animation column, or -12 once the enemy is gone; update() and paint skip frames below 0 or
     * -10.
     */
    private byte[] enemyFrame;
    private Image[] enemyImages;
    private Image[] objectImages;
    /**
     * Explosion strip of six 16 px frames, drawn centred on the object position.
     */
    private Image explosionImage;
    private Image waterImage;
    /**
     * Pixel positions of animated water cells. waterImage is a strip of four 16 px frames.
     */
    private int[] waterX;
    private int[] waterY;
    private int waterFrame;
    /**
     * Tile image index that marks animated water for each tile theme.
     */
    private static final int[] WATER_TILE = {44, 27};
    private Image torchImage1;
    private Image torchImage2;
    /**
     * Torch positions: x is the tile centre and y the tile top, used as the bottom-centre anchor
     * of the flame image.
     */
    private int[] torchX;
    private int[] torchY;
    private int torchFrame;
    /**
     * Glow pixel buffers in 4444 ARGB layout: 15x15 for the small glow and 18x18 for the large
     * glow.
     */
    private short[] smallGlow;
    private short[] largeGlow;
    /**
     * Visible map size in tiles on the 176x208 screen (11x13); the view buffer holds one more of
     * each.
     */
    private byte viewCols;
    private byte viewRows;
    /**
     * Strip of glyphs for drawText; charOffsets gives each glyph's x position in it.
     */
    private Image fontImage;
    private Image borderImage;
    /**
     * Open only between openStore() and closeStore().
     */
    private RecordStore recordStore = null;
    /**
     * MIDI player for the current track, or null when nothing plays.
     */
    private Player player;
    private byte musicSlot;
    private boolean hudDirty;
    private boolean effectsOn;
    private boolean musicOn;
    /**
     * Line height base for wrapped text and menus; loadTexts sets it to 8.
     */
    public byte fontSize;
    /**
     * Shared counter whose meaning depends on gameState: fade bar width, door darkness height,
     * current text page, block slide offset, and briefly the menu item count in openMenu.
     */
    private int fadeStep;
    /**
     * Counts game loop passes; used for blinking and for the 10-frame torch and water steps.
     */
    private int frameCounter;
    /**
     * Time a menu or logo opened; used for the 2.5 s logo display and to shift timers on resume.
     */
    private long menuTime;
    /**
     * Action code set by keyPressed (1 up, 2 left, 5 right, 6 down, 8 fire) or a raw key code for
     * the diagonal, look and soft keys.
     */
    private int key;
    private int lastKey;
    private long keyTime;
    /**
     * True while a key is down. keyPressed ignores new presses until keyReleased clears it, and
     * several actions clear it so they fire once per press.
     */
    private boolean keyHeld;
    public maya_2 owner = null;
    private boolean running;
    private Thread gameThread;
    /**
     * Screen and mode switch: 1 play, 2 dying, 10 lever cutscene, 11 game over, 13 door, 21 fade
     * in, 22/27 fade out, 23/24 loading, 28 message box, 101 and above menus and logos.
     */
    private byte gameState;
    /**
     * State entered when a fade, message box or menu step finishes; returnState becomes nextState
     * when a message box closes.
     */
    private byte nextState;
    private byte returnState;
    private Random random;
    /**
     * Paint counters: at 4 enemy, explosion and shot animations step, and at 2 the player and
     * splash animations step.
     */
    private byte animTick;
    private byte animCounter;
    private byte animTick2;
    /**
     * Selected menu line; during the lever cutscene it counts moving frames to ramp the camera
     * speed.
     */
    private byte menuIndex;
    private byte textIndex;
    private byte textPages;
    private int[] textOffsets;
    /**
     * Message box size measured by the first drawWrappedText pass; 0 means not measured yet.
     */
    private int boxWidth;
    private int boxHeight;
    /**
     * Lines of the current menu and the action number each one triggers in selectMenuItem().
     */
    private String[] menuItems;
    private byte[] menuActions;
    /**
     * When false, paint returns at once and the previous frame stays on screen; message boxes and
     * menus use this to draw once and wait.
     */
    private boolean menuActive;
    private boolean paused;
    private Image logoImage;
    private Image spareImage;
    private String[] texts;
    /**
     * Pending track and loop count; run() starts it on the game thread and resets musicRequest to
     * -1. Any stopRequest other than -1 stops playback.
     */
    private byte musicRequest;
    private byte stopRequest;
    private byte musicLoops;
    /**
     * True after landing on a slope tile; paint then lifts the sprite by 3 px and side collisions
     * are skipped.
     */
    private boolean onSlope;
    /**
     * Loading stage 0-10 for loadLevelStep. During the lever cutscene it is reused as the camera
     * speed in pixels per frame.
     */
    private int loadStep;
    /**
     * Header row of the map file: tile images and flags that describe platform, lift and block
     * graphics and the tile set. Released after step 7.
     */
    private byte[] headerTiles;
    private byte[] headerFlags;
    /**
     * True once a crush has killed the player, so further crush checks do not call killPlayer
     * again.
     */
    private boolean dying;
    /**
     * Enemy kinds available per tile set. A kind's position in its row is its sprite index, and
     * step 5 loads /eN.png images in this order.
     */
    private static final byte[][] TILE_SET_ENEMIES = {{0, 1, 2, 3, 4, 5}, {0, 1, 2, 3, 6, 7}};
    /**
     * Enemy sprite width, height and last walking frame per kind.
     */
    private static final byte[] ENEMY_W = {24, 16, 16, 15, 20, 20, 20, 20};
    private static final byte[] ENEMY_H = {19, 9, 14, 18, 29, 29, 31, 35};
    private static final byte[] ENEMY_LAST_WALK_FRAME = {1, 1, 0, 1, 2, 3, 3, 3};
    /**
     * Starting health per kind. Shooters (4-7) need several hits, while the other kinds need only
     * one.
     */
    private static final byte[] ENEMY_START_HEALTH = {1, 1, 1, 1, 4, 4, 4, 5, 1};
    /**
     * Frame where the death animation starts per kind; 100 means the enemy explodes at once with
     * no death frames.
     */
    private static final byte[] ENEMY_DEATH_FRAME = {100, 100, 100, 100, 6, 6, 6, 6};
    /**
     * Frames per row in each enemy sheet. Mirrored drawing counts columns from the row's end.
     */
    byte[] enemyFramesPerRow = {2, 2, 1, 2, 8, 8, 8, 8};
    /**
     * Width of each object type's image; types also index objectImages.
     */
    private static final byte[] OBJECT_W = {16, 16, 17, 13, 17, 16, 20, 16, 9, 8, 10, 16, 13, 11, 4, 28, 14, 12, 12, 12,
            12, 12, 31, 16, 32, 31, 31, 31};
    /**
     * Height of each object type's image, indexed like OBJECT_W.
     */
    private static final byte[] OBJECT_H = {16, 18, 14, 19, 7, 16, 12, 16, 9, 9, 10, 30, 3, 9, 2, 3, 14, 12, 31, 12, 12,
            31, 31, 16, 32, 31, 31, 31};
    /**
     * Size of the hazard objects (types 8 and 9), which are drawn with object image 19 or 20.
     */
    private static final byte HAZARD_W = OBJECT_W[19];
    private static final byte HAZARD_H = OBJECT_H[19];
    /**
     * Tile image of an open door's upper cells for each tile theme; the lower cells use the next
     * image.
     */
    private static final byte[] OPEN_DOOR_TILE = {50, 42};
    /**
     * Glyph widths in pixels: indexes 0-9 are digits, 10-35 letters A-Z, then comma, period, '!',
     * ':', '(', ')', '<', '>' at 36-43.
     */
    int[] charWidths = {6, 5, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 5, 4, 6, 6, 8, 6, 6, 6, 6, 6, 6, 5, 6, 6, 8,
            6, 6, 6, 5, 5, 5, 5, 5, 6, 6, 6};
    /**
     * X position of each glyph in fontImage, the running sum of charWidths: 'A' (10) starts at 59,
     * the total width of the ten digits.
     */
    int[] charOffsets = {0, 6, 11, 17, 23, 29, 35, 41, 47, 53, 59, 65, 71, 77, 83, 89, 95, 101, 107, 112, 116, 122, 128,
            136, 142, 148, 154, 160, 166, 172, 177, 183, 189, 197, 203, 209, 215, 220, 225, 230, 235, 240, 246, 252, 258};

    /**
     * Reads the music and effects settings from the record store, loads the font, arm overlays,
     * glow buffers and texts, then counts map resources. At the first missing /mapN it loads the
     * box border and object images 0-17, opens the logo sequence through state 113 and starts the
     * game thread. Image load failures are swallowed and leave null entries.
     */
    public MayaGameCanvas(maya_2 owner) {
        this.owner = owner;
        stopRequest = -1;
        musicRequest = -1;
        musicSlot = -1;
        textOffsets = null;
        ammo = new byte[3];
        openStore();
        // Record 2 holds the music switch and record 3 the effects switch, each stored as the text
        // "1" or "0".
        musicOn = readBoolSetting((byte) 2);
        effectsOn = readBoolSetting((byte) 3);
        closeStore();
        random = new Random();
        try {
            fontImage = Image.createImage("/font.png");
            armImages = new Image[3];
            armImages[1] = Image.createImage("/arm1.png");
            armImages[2] = Image.createImage("/arm2.png");
        } catch (Exception e) {}
        viewCols = 11;
        viewRows = 13;
        // 15x15 = 225 pixels; buildSmallGlow fills a rough disc and leaves the corners at 0.
        smallGlow = new short[225];
        for (int i = 0; i < 225; i++) {
            smallGlow[i] = 0;
        }
        buildSmallGlow();
        // 18x18 = 324 pixels for the larger glow frame.
        largeGlow = new short[324];
        for (int i = 0; i < 324; i++) {
            largeGlow[i] = 0;
        }
        buildLargeGlow();
        loadTexts(false);
        blockTiles = new byte[12];
        level = 0;
        lives = 3;
        mapCount = 0;
        // count the available map resources
        while (true) {
            InputStream stream = getClass().getResourceAsStream("/map" + mapCount);
            if (stream == null) {
                try {
                    borderImage = Image.createImage("/border.png");
                    // Object images 0-17; a missing file leaves its slot null while the others
                    // still load.
                    objectImages = new Image[18];
                    for (int i = 0; i < 18; i++) {
                        try {
                            objectImages[i] = Image.createImage("/o" + i + ".png");
                        } catch (Exception e) {}
                    }
                } catch (Exception e) {}
                menuActive = true;
                paused = false;
                menuIndex = 0;
                fadeStep = 0;
                // With paused false this builds the main menu items and enters state 113, which
                // drawMenu turns into the first logo screen.
                openMenu((byte) 113);
                start();
                return;
            }
            try {
                stream.close();
            } catch (Exception e) {}
            mapCount++;
        }
    }

    // loads the current level in several steps, one per frame
    private void loadLevelStep() {
        // Each call runs the stage named by loadStep and advances it, so paint in state 23 spreads
        // loading over ten frames and draws one progress icon per finished stage. Step 0 reads the
        // map, 1 the tiles, 2 water and torches, 3-4 builds composite images, 5-7 load sprites and
        // the view buffer, 8 scans entities and 9 places the player and sets gameState 1. An
        // exception inside a stage is swallowed and loading moves on.
        switch (loadStep) {
            case 0:
                freeMenu();
                tileImages = null;
                platformImage = null;
                if (enemyImages != null) {
                    for (int i = 0; i < enemyImages.length; i++) {
                        enemyImages[i] = null;
                    }
                }
                enemyImages = null;
                System.gc();
                openStore();
                // Saves the level being entered as record 1, so the Continue item reloads it. The
                // record starts as "99", which openMenu reads as no saved game.
                writeByteSetting((byte) 1, level);
                closeStore();
                try {
                    byte[] buffer = new byte[1];
                    InputStream stream = buffer.getClass().getResourceAsStream("/map" + level);
                    if (stream == null) {
                        return;
                    }
                    // Repeats the one-byte read until it returns exactly one byte; the first byte
                    // is the width and the second the height.
                    for (int i = 0; i < 1; i = stream.read(buffer, 0, 1)) {}
                    mapWidth = buffer[0];
                    for (int i = 0; i < 1; i = stream.read(buffer, 0, 1)) {}
                    // The stored height counts the header row, which is read separately into
                    // headerTiles and headerFlags, so the playfield has one row fewer.
                    mapHeight = (byte) (buffer[0] - 1);
                    mapPixelW = mapWidth * 16;
                    mapPixelH = mapHeight * 16;
                    mapTiles = null;
                    mapTileData = null;
                    System.gc();
                    headerTiles = new byte[mapWidth];
                    headerFlags = new byte[mapWidth];
                    System.out.println("h=" + mapHeight + " /13");
                    // Maps under 15 rows get five extra rows of type and image 0 below. With
                    // mapHeight raised by 5 there are at least 15 rows, so the bottom clamp row
                    // mapHeight - 14 used by the camera is at least 1. A height byte of 13 gives
                    // 12 rows, arrays of 17 rows and mapHeight 17.
                    if (mapHeight < 15) {
                        mapTiles = new byte[mapWidth * (mapHeight + 5)];
                    } else {
                        mapTiles = new byte[mapWidth * mapHeight];
                    }
                    for (int i = 0; i < mapWidth; i += stream.read(headerTiles, i, mapWidth - i)) {}
                    // read() may deliver fewer bytes than asked, so the loop adds up the counts
                    // until the whole layer is filled.
                    for (int i = 0; i < mapWidth * mapHeight; i += stream.read(mapTiles, i,
                            mapWidth * mapHeight - i)) {}
                    if (mapHeight < 15) {
                        mapTileData = new byte[mapWidth * (mapHeight + 5)];
                    } else {
                        mapTileData = new byte[mapWidth * mapHeight];
                    }
                    for (int i = 0; i < mapWidth; i += stream.read(headerFlags, i, mapWidth - i)) {}
                    for (int i = 0; i < mapWidth * mapHeight; i += stream.read(mapTileData, i,
                            mapWidth * mapHeight - i)) {}
                    if (mapHeight < 15) {
                        System.out.println("dd");
                        int cleared = 0;
                        // Zeroes every cell past the stored rows, marking the padding as type 0
                        // with image 0.
                        for (int i = mapTiles.length - 1; i >= mapWidth * mapHeight; i--) {
                            cleared++;
                            mapTiles[i] = 0;
                            mapTileData[i] = 0;
                        }
                        System.out.println("i=" + cleared);
                        mapHeight += 5;
                    }
                    stream.close();
                    System.gc();
                } catch (Exception e) {}
                loadStep = 1;
                break;
            case 1:
                try {
                    // The first header flag is a digit tile (types 30-39). Its digit is the tile
                    // set number, which selects /tilesN.png and the rows of TILE_SET_ENEMIES and
                    // WATER_TILE, so it must be 0 or 1.
                    tileSetId = (byte) ((headerFlags[0] & 0x7f) - 30);
                    // Cuts the tile sheet into 16x16 images in row-major order; mapTiles and
                    // headerTiles values index this array.
                    tileImages = splitImage("/tiles" + tileSetId + ".png", (byte) 16, (byte) 16);
                    tileTheme = tileSetId;
                    tileCount = tileImages.length;
                    halfTileCount = tileCount / 2;
                    System.gc();
                } catch (Exception e) {}
                loadStep = 2;
                break;
            case 2:
                try {
                    int torchCount = 0;
                    // Torch cells (tile image 41) exist only in theme 1. They are counted first so
                    // the position arrays fit exactly, then filled in a second pass.
                    if (tileTheme == 1) {
                        for (int i = 0; i < mapWidth * mapHeight; i++) {
                            if (mapTiles[i] == 41) {
                                torchCount++;
                            }
                        }
                    }
                    torchX = new int[torchCount];
                    torchY = new int[torchCount];
                    torchFrame = 0;
                    int torchIndex = 0;
                    if (tileTheme == 1) {
                        for (int i = 0; i < mapWidth * mapHeight; i++) {
                            if (mapTiles[i] == 41) {
                                torchX[torchIndex] = i % mapWidth * 16 + 8;
                                torchY[torchIndex] = i / mapWidth * 16;
                                torchIndex++;
                            }
                        }
                    }
                    // Water cells are found by tile image index, not by type, and counted before
                    // filling as with torches.
                    int waterCount = 0;
                    for (int i = 0; i < mapWidth * mapHeight; i++) {
                        if (mapTiles[i] == WATER_TILE[tileTheme]) {
                            waterCount++;
                        }
                    }
                    waterX = new int[waterCount];
                    waterY = new int[waterCount];
                    waterFrame = 0;
                    int waterIndex = 0;
                    for (int i = 0; i < mapWidth * mapHeight; i++) {
                        if (mapTiles[i] == WATER_TILE[tileTheme]) {
                            waterX[waterIndex] = i % mapWidth * 16;
                            waterY[waterIndex] = i / mapWidth * 16;
                            waterIndex++;
                        }
                    }
                    waterImage = null;
                    System.gc();
                    waterImage = Image.createImage("/w" + tileTheme + ".png");
                    explosionImage = Image.createImage("/el.png");
                } catch (Exception e) {}
                loadStep = 3;
                break;
            case 3:
                try {
                    // Builds the 32x16 platform image from header cells 0 and 1 side by side. A
                    // negative header flag (bit 7 set) draws that half mirrored.
                    platformImage = Image.createImage(32, 16);
                    Graphics graphics = platformImage.getGraphics();
                    DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
                    for (int i = 0; i < 2; i++) {
                        if (headerFlags[i] >= 0) {
                            graphics.drawImage(tileImages[headerTiles[i]], i * 16, 0, 0);
                        } else {
                            directGraphics.drawImage(tileImages[headerTiles[i]], i * 16, 0, 0,
                                    DirectGraphics.FLIP_HORIZONTAL);
                        }
                    }
                } catch (Exception e) {}
                loadStep = 4;
                break;
            case 4:
                try {
                    altPlatformImage = Image.createImage(32, 16);
                    Graphics graphics = altPlatformImage.getGraphics();
                    DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
                    for (int i = 0; i < 2; i++) {
                        if (headerFlags[i] >= 0) {
                            // Uses the tile image one index below each platform half to build the
                            // alternate platform image.
                            graphics.drawImage(tileImages[headerTiles[i] - 1], i * 16, 0, 0);
                        } else {
                            directGraphics.drawImage(tileImages[headerTiles[i] - 1], i * 16, 0, 0,
                                    DirectGraphics.FLIP_HORIZONTAL);
                        }
                    }
                    liftImage = Image.createImage(32, 32);
                    Graphics liftGraphics = liftImage.getGraphics();
                    DirectGraphics liftDirectGraphics = DirectUtils.getDirectGraphics(liftGraphics);
                    // Header cells 10-13 form the 32x32 lift image: part 0 top-left, 1 top-right,
                    // 2 bottom-left, 3 bottom-right.
                    for (int i = 10; i < 14; i++) {
                        int part = i - 10;
                        if (headerFlags[i] >= 0) {
                            liftGraphics.drawImage(tileImages[headerTiles[i]], part % 2 * 16, part / 2 * 16, 0);
                        } else {
                            liftDirectGraphics.drawImage(tileImages[headerTiles[i]], part % 2 * 16, part / 2 * 16, 0,
                                    DirectGraphics.FLIP_HORIZONTAL);
                        }
                    }
                    // Copies header cells 2-9 into blockTiles 0-7, storing each header's mirror
                    // flag in bit 7 of the tile byte.
                    for (int i = 0; i < 8; i++) {
                        blockTiles[i] = headerTiles[i + 2];
                        if (headerFlags[i + 2] < 0) {
                            blockTiles[i] |= 0x80;
                        }
                    }
                } catch (Exception e) {}
                loadStep = 5;
                break;
            case 5:
                try {
                    // One sprite sheet per kind listed for this tile set, loaded in list order so
                    // enemySpriteIndex() results index enemyImages.
                    int length = TILE_SET_ENEMIES[tileSetId].length;
                    enemyImages = new Image[length];
                    for (int i = 0; i < length; i++) {
                        byte sprite = TILE_SET_ENEMIES[tileSetId][i];
                        enemyImages[i] = Image.createImage("/e" + sprite + ".png");
                    }
                } catch (Exception e) {}
                loadStep = 6;
                break;
            case 6:
                try {
                    playerImage = Image.createImage("/player.png");
                    swimImage = Image.createImage("/player2.png");
                    deathImage = Image.createImage("/player3.png");
                    System.gc();
                } catch (Exception e) {}
                loadStep = 7;
                break;
            case 7:
                headerTiles = null;
                headerFlags = null;
                System.gc();
                try {
                    torchImage1 = Image.createImage("/torch1.png");
                    torchImage2 = Image.createImage("/torch2.png");
                    // Offscreen view buffer of 12x14 tiles; viewDirectGraphics draws mirrored
                    // tiles into it.
                    viewBuffer = Image.createImage(192, 224);
                    viewGraphics = viewBuffer.getGraphics();
                    viewDirectGraphics = DirectUtils.getDirectGraphics(viewGraphics);
                } catch (Exception e) {}
                loadStep = 8;
                break;
            case 8:
                {
                    // Two passes over the type layer: the first counts markers to size the arrays,
                    // the second fills them, so both passes must accept the same tiles. doorCount
                    // starts at 1 to give room for the exit door's duplicate slot.
                    int fallCount = 0;
                    int doorCount = 1;
                    int enemyCount = 0;
                    int switchCount = 0;
                    int liftCount = 0;
                    objectCount = 0;
                    leverCount = 0;
                    platformCount = 0;
                    int offset = 0;
                    for (int row = 0; row < mapHeight; row++) {
                        for (int col = 0; col < mapWidth; col++) {
                            // Only the type bits matter here; bit 7 is the mirror flag.
                            switch (mapTileData[offset + col] & 0x7f) {
                                case 3:
                                    switchCount++;
                                    break;
                                case 7:
                                case 18:
                                    platformCount++;
                                    break;
                                case 12:
                                case 19:
                                    leverCount++;
                                    // A tile right of a lever marks the lever's target and is no
                                    // real entity, so a counted platform or door is taken back.
                                    switch (tileType(offset + col + 1)) {
                                        case 7:
                                        case 18:
                                            platformCount--;
                                            continue;
                                        case 13:
                                            doorCount--;
                                            continue;
                                        default:
                                            continue;
                                    }
                                case 13:
                                    doorCount++;
                                    break;
                                case 15:
                                case 26:
                                case 28:
                                    objectCount++;
                                    break;
                                case 21:
                                    fallCount++;
                                    break;
                                case 24:
                                    enemyCount++;
                                    break;
                                case 27:
                                    liftCount++;
                                    break;
                                case 40:
                                case 41:
                                case 42:
                                case 43:
                                case 44:
                                case 45:
                                case 46:
                                    // An item tile right of an enemy is that enemy's drop marker,
                                    // not a placed object.
                                    if ((mapTileData[offset + col - 1] & 0x7f) != 24) {
                                        objectCount++;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        offset += mapWidth;
                    }
                    // Lifts share the platform arrays after the platforms, at indexes
                    // platformCount + liftIndex.
                    platformX = new int[platformCount + liftCount];
                    platformY = new int[platformCount + liftCount];
                    platformVX = new int[platformCount + liftCount];
                    platformVY = new int[platformCount + liftCount];
                    platformStopped = new boolean[platformCount + liftCount];
                    platformType = new byte[platformCount + liftCount];
                    liftState = new byte[liftCount];
                    int liftIndex = 0;
                    fallBlockX = new int[fallCount];
                    fallBlockY = new int[fallCount];
                    fallBlockShake = new int[fallCount];
                    fallBlockTime = new long[fallCount];
                    int fallIndex = 0;
                    // -1 marks an empty door slot, which the fill pass checks to pair two doors
                    // with the same link number.
                    doorLinks = new int[doorCount];
                    for (int i = 0; i < doorCount; i++) {
                        doorLinks[i] = -1;
                    }
                    switchTargets = new int[switchCount];
                    for (int i = 0; i < switchCount; i++) {
                        switchTargets[i] = -1;
                    }
                    // Fifteen spare slots hold objects created during play; addObject ignores
                    // requests once the arrays are full.
                    objType = new byte[objectCount + 15];
                    objState = new byte[objectCount + 15];
                    objX = new int[objectCount + 15];
                    objY = new int[objectCount + 15];
                    objVelocity = new int[objectCount + 15];
                    objTime = new long[objectCount + 15];
                    // The counts are reset to serve as fill cursors for the second pass.
                    objectCount = 0;
                    leverX = new int[leverCount];
                    leverY = new int[leverCount];
                    leverUsed = new boolean[leverCount];
                    leverCount = 0;
                    enemyKind = new byte[enemyCount];
                    enemySprite = new byte[enemyCount];
                    enemyHealth = new byte[enemyCount];
                    enemyFrame = new byte[enemyCount];
                    enemyDrop = new byte[enemyCount];
                    enemyX = new int[enemyCount];
                    enemyY = new int[enemyCount];
                    enemyVX = new int[enemyCount];
                    enemyVY = new int[enemyCount];
                    enemyTime = new long[enemyCount];
                    int enemyIndex = 0;
                    try {
                        int rowStart = 0;
                        for (int row = 0; row < mapHeight; row++) {
                            for (int col = 0; col < mapWidth; col++) {
                                switch (tileType(rowStart + col)) {
                                    case 3:
                                        {
                                            // Switch number from digit tiles (types 30-39) left of
                                            // the switch and one row below that. Tiles 31 and 32
                                            // give (1 * 10) + 2 = 12.
                                            int index = (tileType(rowStart + col - 1) - 30) * 10
                                                    + (tileType(rowStart + col - 1 + mapWidth) - 30);
                                            switchTargets[index] = rowStart + col;
                                            break;
                                        }
                                    case 7:
                                    case 18:
                                        // A platform marker right of a lever is that lever's
                                        // target marker and is skipped.
                                        if (tileType(rowStart + col - 1) != 12 && tileType(rowStart + col - 1) != 19) {
                                            // Platforms are stored at their link number from the
                                            // two digit tiles above, so link numbers must run from
                                            // 0 to platformCount - 1.
                                            int index = readLinkIndex(rowStart + col);
                                            platformX[index] = col * 16;
                                            platformY[index] = row * 16;
                                            platformVY[index] = 0;
                                            platformVX[index] = 0;
                                            // A type-25 tile on the row above, two columns right
                                            // (just past the digit pair), makes the platform start
                                            // stopped.
                                            if (tileType(rowStart + col + 2 - mapWidth) == 25) {
                                                platformStopped[index] = true;
                                            } else {
                                                platformStopped[index] = false;
                                            }
                                            if (tileType(rowStart + col) == 7) {
                                                platformType[index] = 0;
                                                break;
                                            }
                                            platformType[index] = 1;
                                            // A 32x32 block is placed one row higher, so its
                                            // bottom lines up with the bottom of the marker row.
                                            platformY[index] -= 16;
                                        }
                                        break;
                                    case 12:
                                    case 19:
                                        leverX[leverCount] = col * 16;
                                        leverY[leverCount] = row * 16;
                                        leverUsed[leverCount] = false;
                                        leverCount++;
                                        break;
                                    case 13:
                                        if (tileType(rowStart + col - 1) != 12 && tileType(rowStart + col - 1) != 19) {
                                            // Door slots are link * 2 and, if that slot is taken,
                                            // link * 2 + 1. With two linked doors (link 0) and one
                                            // exit (link 1), doorCount is 4 and the exit lands in
                                            // slot 2.
                                            int index = readLinkIndex(rowStart + col) << 1;
                                            if (doorLinks[index] != -1) {
                                                index++;
                                            }
                                            doorLinks[index] = rowStart + col;
                                            // The exit door is alone, so its position fills both
                                            // slots of the last pair; interact() recognises that
                                            // pair and sets doorTo -1.
                                            if (index >= doorCount - 2) {
                                                doorLinks[index + 1] = rowStart + col;
                                            }
                                            // An unlocked door (no type 25 on its right) gets its
                                            // open images now: the door row takes OPEN_DOOR_TILE +
                                            // 1 and the row above OPEN_DOOR_TILE. Locked doors
                                            // keep their closed tiles until state 13 opens them.
                                            if (tileType(rowStart + col + 1) != 25) {
                                                byte doorTile = (byte) (OPEN_DOOR_TILE[tileTheme] + 1);
                                                mapTiles[rowStart + col + 1] = doorTile;
                                                mapTiles[rowStart + col] = doorTile;
                                                mapTiles[rowStart + col - mapWidth] = mapTiles[rowStart + col + 1
                                                        - mapWidth] = OPEN_DOOR_TILE[tileTheme];
                                            }
                                        }
                                        break;
                                    case 15:
                                        // A sign becomes object type 7 whose state is its link
                                        // number; touching it shows text 34 plus that number. The
                                        // object's bottom sits on the bottom of the sign's row.
                                        objType[objectCount] = 7;
                                        objState[objectCount] = (byte) readLinkIndex(rowStart + col);
                                        objX[objectCount] = col * 16;
                                        objY[objectCount] = (row + 1) * 16 - OBJECT_H[7];
                                        objVelocity[objectCount] = 0;
                                        objectCount++;
                                        break;
                                    case 21:
                                        fallBlockX[fallIndex] = col * 16;
                                        // The block's image and its collision cells sit one row
                                        // above the marker.
                                        fallBlockY[fallIndex] = (row - 1) * 16;
                                        fallBlockShake[fallIndex] = 1;
                                        fallBlockTime[fallIndex] = 0L;
                                        fallIndex++;
                                        break;
                                    case 24:
                                        {
                                            // Kind from two digit tiles one row below, at columns
                                            // +1 and +2. Tiles 30 and 33 give kind 3.
                                            int kind = (tileType(rowStart + mapWidth + col + 1) - 30) * 10
                                                    + tileType(rowStart + mapWidth + col + 2) - 30;
                                            enemyKind[enemyIndex] = (byte) kind;
                                            enemySprite[enemyIndex] = enemySpriteIndex(kind, tileSetId);
                                            // The tile right of the enemy marker names the drop: 0
                                            // for none, otherwise an object type plus 40.
                                            byte drop = tileType(rowStart + col + 1);
                                            if (drop == 0) {
                                                enemyDrop[enemyIndex] = -1;
                                            } else {
                                                enemyDrop[enemyIndex] = (byte) (drop - 40);
                                            }
                                            enemyHealth[enemyIndex] = ENEMY_START_HEALTH[kind];
                                            enemyFrame[enemyIndex] = 0;
                                            enemyX[enemyIndex] = col * 16;
                                            // The sprite's bottom is aligned with the bottom of
                                            // the row below the marker.
                                            enemyY[enemyIndex] = (row + 2) * 16 - ENEMY_H[kind];
                                            enemyVY[enemyIndex] = 0;
                                            enemyVX[enemyIndex] = 0;
                                            enemyTime[enemyIndex] = 0;
                                            if (enemyKind[enemyIndex] == 2) {
                                                // hanging enemy: VX holds the top and VY the bottom of its thread
                                                enemyY[enemyIndex] = row * 16 - ENEMY_H[kind] + 8;
                                                enemyVX[enemyIndex] = enemyY[enemyIndex];
                                                int depth;
                                                // Searches down the column for the first type-1
                                                // cell; the thread ends one sprite size above it,
                                                // and the search needs such a cell below.
                                                for (depth = 1; tileType(rowStart + col + depth * mapWidth) != 1;
                                                        depth++) {}
                                                enemyVY[enemyIndex] = (row + depth) * 16 - ENEMY_W[2];
                                            }
                                            enemyIndex++;
                                            break;
                                        }
                                    case 27:
                                        // An up arrow (8) above makes a rising lift that rests at
                                        // row - 1 and climbs to just below the first wall above. A
                                        // down arrow (9) below makes a descending lift that stops
                                        // 32 px above the first wall below.
                                        if (tileType(rowStart + col - mapWidth) == 8) {
                                            platformType[platformCount + liftIndex] = 10;
                                            platformVX[platformCount + liftIndex] = platformY[platformCount
                                                    + liftIndex] = (row - 1) * 16;
                                            int step;
                                            for (step = -1; tileType(rowStart + col + step * mapWidth) != 1;
                                                    step--) {}
                                            platformVY[platformCount + liftIndex] = (row + step + 1) * 16;
                                        } else if (tileType(rowStart + col + mapWidth) == 9) {
                                            platformType[platformCount + liftIndex] = 18;
                                            platformVX[platformCount + liftIndex] = platformY[platformCount
                                                    + liftIndex] = row * 16;
                                            int step;
                                            for (step = 1; tileType(rowStart + col + step * mapWidth) != 1;
                                                    step++) {}
                                            platformVY[platformCount + liftIndex] = (row + step) * 16 - 32;
                                        }
                                        platformStopped[platformCount + liftIndex] = true;
                                        platformX[platformCount + liftIndex] = col * 16;
                                        liftState[liftIndex] = 0;
                                        liftIndex++;
                                        break;
                                    case 29:
                                        // The player's feet are placed on the bottom of the start
                                        // marker's row; playerY is stored in fixed point.
                                        playerX = col * 16;
                                        playerY = toFixed(1, (row + 1) * 16 - 30, 0);
                                        break;
                                    case 40:
                                    case 41:
                                    case 42:
                                    case 43:
                                    case 44:
                                    case 45:
                                    case 46:
                                        if (tileType(rowStart + col - 1) != 24) {
                                            objType[objectCount] = (byte) (tileType(rowStart + col) - 40);
                                            objState[objectCount] = 0;
                                            objX[objectCount] = col * 16;
                                            objY[objectCount] = (row + 1) * 16 - OBJECT_H[objType[objectCount]];
                                            objVelocity[objectCount] = 0;
                                            objectCount++;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                            rowStart += mapWidth;
                        }
                    } catch (Exception e) {}
                    loadStep = 9;
                    break;
                }
            case 9:
                // Clears the collected keys and gems, then places the player, which redraws the
                // view and sets gameState 1 so update() runs again.
                ridingPlatform = -1;
                keys = 0;
                gems = 0;
                scrollOffsetY = 0;
                scrollOffsetX = 0;
                placePlayer(playerX, playerY);
                gameState = 1;
                loadStep = 10;
                break;
            default:
                break;
        }
    }

    /**
     * Rebuilds the whole view buffer around the player. Horizontally the player stays 64 px (four
     * tiles) from the left edge and vertically 80 px (five tiles) below the top, with clamps at
     * the map edges. Call it after any change to mapTiles or mapTileData mirroring, since the
     * buffer caches drawn tiles. Example: playerX 100 gives scrollCol 2 and offset 4, so the view
     * starts at x 36 and the player is drawn at x 64.
     */
    private void redrawView() {
        int top = fromFixed(playerY);
        if (playerX <= 64) {
            scrollCol = 0;
            scrollOffsetX = 0;
        } else if (playerX >= mapPixelW - 112) {
            // Near the right edge the buffer starts at column mapWidth - 12 with offset 15, which
            // shows the last 11 columns fully. The threshold mapPixelW - 112 is 7 tiles from the
            // end.
            scrollCol = mapWidth - viewCols - 1;
            scrollOffsetX = 15;
        } else {
            scrollCol = playerX / 16 - 4;
            scrollOffsetX = (byte) (playerX % 16);
        }
        if (top <= 80) {
            scrollRow = 0;
            scrollOffsetY = 0;
        } else if (top >= mapPixelH - 128) {
            scrollRow = mapHeight - 13 - 1;
            scrollOffsetY = 15;
        } else {
            scrollRow = top / 16 - 5;
            scrollOffsetY = (byte) (top % 16);
        }
        try {
            int index = scrollRow * mapWidth + scrollCol;
            int drawY = 0;
            // Fills 14 rows of 12 tiles from the top-left buffer cell, skipping cells outside the
            // map. A negative data byte (bit 7) draws the tile mirrored.
            for (int row = 0; row < 14; row++) {
                if (scrollRow + row < mapHeight) {
                    int drawX = 0;
                    for (int col = 0; col < 12; col++) {
                        if (scrollCol + col < mapWidth) {
                            // A negative tile data byte has bit 7 set, and the tile is drawn
                            // mirrored with DirectGraphics.FLIP_HORIZONTAL.
                            if (mapTileData[index + col] >= 0) {
                                viewGraphics.drawImage(tileImages[mapTiles[index + col]], drawX, drawY, 0);
                            } else {
                                viewDirectGraphics.drawImage(tileImages[mapTiles[index + col]], drawX, drawY, 0,
                                        DirectGraphics.FLIP_HORIZONTAL);
                            }
                            drawX += 16;
                        }
                    }
                    index += mapWidth;
                    drawY += 16;
                }
            }
        } catch (Exception e) {}
    }

    /**
     * Moves the view by dx, dy pixels without redrawing the whole buffer. Only when an offset
     * leaves the range 0-15 does the buffer shift by a tile and draw the newly exposed column
     * (buffer column 0 or 11) or row (0 or 13). The final scroll values are recomputed from the
     * player exactly as in redrawView, so dx and dy only choose the shift direction; update()
     * moves playerX/playerY around the call to look around.
     */
    private void scrollView(int dx, int dy) {
        int shiftX = 0;
        int shiftY = 0;
        int newCol = 0;
        int newRow = 0;
        int top = fromFixed(playerY);
        scrollOffsetX += dx;
        scrollOffsetY += dy;
        if (scrollOffsetX < 0) {
            shiftX = 16;
            newCol = 0;
        } else if (scrollOffsetX >= 16) {
            shiftX = -16;
            newCol = 11;
        }
        if (scrollOffsetY < 0) {
            shiftY = 16;
            newRow = 0;
        } else if (scrollOffsetY >= 16) {
            shiftY = -16;
            newRow = 13;
        }
        // At a clamped edge the shift is cancelled if the view already sat there, so a player
        // walking near the edge does not smear the buffer.
        if (playerX <= 64) {
            if (scrollCol == 0) {
                shiftX = 0;
            }
            scrollCol = 0;
            scrollOffsetX = 0;
        } else if (playerX >= mapPixelW - 112) {
            if (scrollCol == mapWidth - viewCols - 1) {
                shiftX = 0;
            }
            scrollCol = mapWidth - viewCols - 1;
            scrollOffsetX = 15;
        } else {
            scrollCol = playerX / 16 - 4;
            scrollOffsetX = (byte) (playerX % 16);
        }
        if (top <= 80) {
            if (scrollRow == 0) {
                shiftY = 0;
            }
            scrollRow = 0;
            scrollOffsetY = 0;
        } else if (top >= mapPixelH - 128) {
            if (scrollRow == mapHeight - 13 - 1) {
                shiftY = 0;
            }
            scrollRow = mapHeight - 13 - 1;
            scrollOffsetY = 15;
        } else {
            scrollRow = top / 16 - 5;
            scrollOffsetY = (byte) (top % 16);
        }
        if (shiftX == 0 && shiftY == 0) {
            return;
        }
        // Copying the buffer onto itself shifted right or down could read pixels that this same
        // copy has already overwritten. Mode 1 (right) and mode 2 (down) therefore clip to one 16
        // px strip at a time, starting from the far edge, so each strip's source is still
        // untouched. Mode 0 handles the other combinations in one draw.
        int mode = 0;
        if (shiftX > 0) {
            if (shiftY >= 0) {
                mode = 1;
            }
        } else if (shiftY > 0) {
            mode = 2;
        }
        // shift the buffer onto itself; positive shifts are copied strip by strip
        switch (mode) {
            case 0:
                viewGraphics.setClip(0, 0, 192, 224);
                viewGraphics.drawImage(viewBuffer, shiftX, shiftY, 0);
                break;
            case 1:
                for (int x = 176; x >= 0; x -= 16) {
                    viewGraphics.setClip(x, 0, 16, 224);
                    viewGraphics.drawImage(viewBuffer, 16, shiftY, 0);
                }
                break;
            case 2:
                for (int y = 208; y >= 0; y -= 16) {
                    viewGraphics.setClip(0, y, 192, 16);
                    viewGraphics.drawImage(viewBuffer, shiftX, 16, 0);
                }
                break;
            default:
                break;
        }
        viewGraphics.setClip(0, 0, 192, 224);
        try {
            if (shiftX != 0) {
                // Draws the 14 cells of the new map column into buffer column newCol, using the
                // updated scrollCol.
                int index = scrollRow * mapWidth + scrollCol + newCol;
                int drawX = newCol * 16;
                int count = 0;
                int drawY = 0;
                while (count < 14) {
                    if (mapTileData[index] >= 0) {
                        viewGraphics.drawImage(tileImages[mapTiles[index]], drawX, drawY, 0);
                    } else {
                        viewDirectGraphics.drawImage(tileImages[mapTiles[index]], drawX, drawY, 0,
                                DirectGraphics.FLIP_HORIZONTAL);
                    }
                    count++;
                    index += mapWidth;
                    drawY += 16;
                }
            }
            if (shiftY != 0) {
                // Draws the 12 cells of the new map row into buffer row newRow.
                int index = (scrollRow + newRow) * mapWidth + scrollCol;
                int drawY = newRow * 16;
                int count = 0;
                int drawX = 0;
                while (count < 12) {
                    if (mapTileData[index] >= 0) {
                        viewGraphics.drawImage(tileImages[mapTiles[index]], drawX, drawY, 0);
                    } else {
                        viewDirectGraphics.drawImage(tileImages[mapTiles[index]], drawX, drawY, 0,
                                DirectGraphics.FLIP_HORIZONTAL);
                    }
                    count++;
                    index++;
                    drawX += 16;
                }
                return;
            }
        } catch (Exception e) {}
    }

    /**
     * Puts the player at x (pixels) and y (fixed point) with full health, frame 0, facing 0, no
     * velocity or knockback, then rebuilds the view and queues track 3 with loop count -1. Used at
     * level start, on respawn and after falling out of the map. Respawn callers then set
     * playerVisible false and invulnerable true themselves.
     */
    private void placePlayer(int x, int y) {
        this.playerX = x;
        this.playerY = y;
        animStart = 0;
        animFrame = 0;
        animEnd = 0;
        keyHeld = false;
        playerState = 0;
        damageShown = 0;
        health = 100;
        facing = 0;
        velocityY = 0;
        pushVelocity = 0;
        lookSide = 0;
        lookDown = 0;
        playerVisible = true;
        jumpBlocked = false;
        invulnerable = false;
        hudDirty = true;
        onSlope = false;
        idleTime = System.currentTimeMillis();
        gameState = 1;
        redrawView();
        animCounter = 0;
        swimStroke = false;
        pickupTime = 0L;
        ridingPlatform = -1;
        requestMusic((byte) 3, (byte) -1);
    }

    /**
     * Draws one frame and also advances several animations, so animation speed follows the paint
     * rate. Menu states (101 and above) are handled first. States 11, 22, 27, 107, 116, 23, 24 and
     * the first pass of 28 draw full-screen and return. Otherwise the game scene is layered: tile
     * buffer, lever lights, torches, water, platforms, falling blocks, enemies, player, objects,
     * death sprite and HUD, then overlays for the cutscene, door, fade-in and message box, the
     * menu, and the pickup text.
     */
    public void paint(Graphics graphics) {
        graphics.setClip(0, 0, 176, 208);
        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
        try {
            // Menu input is consumed here, during paint, through handleMenuInput(); state 108
            // draws nothing while the game thread stops.
            if (gameState >= 101) {
                if (gameState == 108) {
                    return;
                }
                handleMenuInput();
                animTick = 0;
                animTick2 = 0;
                if (!menuActive) {
                    return;
                }
                if (!paused) {
                    drawMenu(graphics);
                    // States 107 and 116 go on to the fade code below to draw bars over the screen
                    // drawMenu just drew.
                    if (gameState != 107 && gameState != 116) {
                        return;
                    }
                }
                hudDirty = true;
            } else if (!menuActive) {
                return;
            }
        } catch (Exception e) {}
        screens: {
            try {
                switch (gameState) {
                    case 11:
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 176, 208);
                        graphics.setColor(0xFFFFFF);
                        graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
                        drawText(graphics, texts[7], 88, 104, 1);
                        drawArrow(graphics, 86, 199, true);
                        return;
                    case 22:
                    case 27:
                    case 107:
                        graphics.setColor(0);
                        if (gameState == 22) {
                            // Ten black bars 20 px apart widen by 4 px per frame; widths 0, 4,
                            // ..., 20 are drawn and on the sixth frame, with fadeStep at 24, the
                            // screen is filled.
                            for (int i = 0; i <= 9; i++) {
                                graphics.fillRect(i * 20, 0, fadeStep, 208);
                            }
                        } else {
                            for (int i = 0; i <= 9; i++) {
                                graphics.fillRect(i * 20, 0, fadeStep, 208);
                            }
                        }
                        fadeStep += 4;
                        if (fadeStep > 20) {
                            graphics.fillRect(0, 0, 176, 208);
                            // A nextState of 23 (load) or 24 (next level) continues to loading.
                            // Otherwise the game either ends, if no lives are left, or fades back
                            // in.
                            if (nextState != 24 && nextState != 23) {
                                if (lives == 0) {
                                    gameState = 11;
                                    requestMusic((byte) 2, (byte) 1);
                                    return;
                                }
                                if (gameState == 107) {
                                    // State 116 fades in the screen of nextState drawn by
                                    // drawMenu, while state 21 fades in the game scene; both start
                                    // from full bars at fadeStep 20.
                                    gameState = 116;
                                } else {
                                    gameState = 21;
                                }
                                fadeStep = 20;
                                return;
                            }
                            // After the last map, nextState 105 and text 8 are shown as pages in
                            // state 117, which return to the main menu.
                            if (nextState == 24) {
                                level++;
                                if (level == mapCount) {
                                    freeLevel();
                                    nextState = 105;
                                    paused = false;
                                    textIndex = 8;
                                    openMenu((byte) 117);
                                    menuIndex = 0;
                                    fadeStep = 0;
                                    return;
                                }
                            }
                            graphics.setColor(0);
                            graphics.fillRect(162, 199, 20, 20);
                            graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
                            graphics.setColor(0xFFFFFF);
                            // Level title with the one-based level number between texts 19 and 20;
                            // gameState then becomes 23 or 24 to start loading.
                            drawText(graphics, texts[19] + (level + 1) + texts[20], 88, 104, 1);
                            gameState = nextState;
                            menuActive = true;
                        }
                        return;
                    case 23:
                        break;
                    case 24:
                        // Frees the previous level's data and restarts the loading stages, then
                        // falls through to the load step below in this same paint.
                        freeLevel();
                        loadStep = 0;
                        gameState = 23;
                        break;
                    case 28:
                        {
                            // The first paint after showMessage has boxWidth 0: drawBox returns at
                            // once, and drawWrappedText only measures the box and sets menuActive.
                            // "break screens" then draws the game scene, and the second case 28
                            // below draws the sized box over it.
                            menuActive = false;
                            drawBox(graphics, 10, 10, 156, 188);
                            int sized;
                            if (boxWidth == 0) {
                                sized = 0;
                            } else {
                                sized = 1;
                            }
                            savedX = drawWrappedText(graphics, texts[textIndex], 15, 15, 146, 178, fadeStep, 17);
                            if (sized == 1) {
                                return;
                            }
                            break screens;
                        }
                    case 116:
                        // Bars shrink by 4 px per frame over the screen drawMenu drew beneath
                        // them. At zero the target state takes over.
                        graphics.setColor(0, 0, 0);
                        for (int i = 0; i < 9; i++) {
                            graphics.fillRect(i * 20, 0, fadeStep, 208);
                        }
                        fadeStep -= 4;
                        if (fadeStep <= 0) {
                            fadeStep = 0;
                            gameState = nextState;
                        }
                        menuActive = true;
                        return;
                    default:
                        break screens;
                }
                // Loading runs one stage per paint, and collected keys and gems are reset on every
                // loading frame.
                gems = 0;
                keys = 0;
                loadLevelStep();
                // loading progress
                for (int i = 0; i < loadStep; i++) {
                    // One icon per finished stage, centred: with icon width 10 the first is at x
                    // 33 and the next ones follow every 11 px.
                    graphics.drawImage(objectImages[10], 83 - 5 * OBJECT_W[10] + i * (OBJECT_W[10] + 1),
                            202 - OBJECT_H[10], 0);
                }
                return;
            } catch (Exception e) {}
        }
        // No player image means the level is not loaded yet, so there is no scene to draw.
        if (playerImage == null) {
            return;
        }
        try {
            graphics.setClip(0, 0, 176, 208);
            graphics.drawImage(viewBuffer, -scrollOffsetX, -scrollOffsetY, 0);
        } catch (Exception e) {}
        // World coordinates of the screen's top-left corner. Sprites use a view 3 px higher
        // (spriteViewY), so they are drawn 3 px lower than the tiles.
        int viewX = scrollCol * 16 + scrollOffsetX;
        int viewY = scrollRow * 16 + scrollOffsetY;
        int spriteViewY = viewY - 3;
        int drawX = playerX - viewX;
        int drawY = fromFixed(playerY) - spriteViewY;
        // On a slope the landing code puts the feet on the slope surface, and the sprite is drawn
        // 3 px higher.
        if (onSlope) {
            drawY -= 3;
        }
        animTick++;
        animTick2++;
        try {
            for (int i = 0; i < leverCount; i++) {
                int x = leverX[i] - viewX - 1;
                int y = leverY[i] - viewY - 1;
                if (!leverUsed[i]) {
                    // Unused levers blink small marks on both sides, 7 frames on and 7 off; a used
                    // lever shows a steady mark above it.
                    if (frameCounter % 14 < 7) {
                        graphics.setColor(0, 255, 12);
                        graphics.fillRect(x + 8, y, 3, 2);
                        graphics.drawLine(x + 7, y, x + 7, y);
                        graphics.fillRect(x + 22, y, 3, 2);
                        graphics.drawLine(x + 25, y, x + 25, y);
                    }
                } else {
                    graphics.setColor(0, 255, 12);
                    graphics.fillRect(x + 15, y - 16 + 10, 4, 3);
                }
            }
        } catch (Exception e) {}
        // Torches are culled with a 9 px half width and 18 px height. The glow is drawn before the
        // flame so the flame stays on top.
        for (int i = torchX.length - 1; i >= 0; i--) {
            int x = torchX[i] - viewX;
            int y = torchY[i] - viewY;
            if (x + 9 > 0 && x - 9 < 176 && y > 0 && y - 18 < 208) {
                try {
                    if (torchFrame == 1) {
                        // The glow arrays are 15x15 and 18x18, and entries left at 0 have zero
                        // alpha.
                        directGraphics.drawPixels(smallGlow, true, 0, 15, x - 7, y - 15 + 5, 15, 15, 0,
                                DirectGraphics.TYPE_USHORT_4444_ARGB);
                    } else {
                        directGraphics.drawPixels(largeGlow, true, 0, 18, x - 9, y - 18 + 5, 18, 18, 0,
                                DirectGraphics.TYPE_USHORT_4444_ARGB);
                    }
                } catch (Exception e) {}
                if (torchFrame == 0) {
                    graphics.drawImage(torchImage1, x, y, 33);
                } else {
                    graphics.drawImage(torchImage2, x, y, 33);
                }
            }
        }
        // Every 10 frames (about 0.4 s at the 40 ms frame) the torch switches between the small
        // glow with flame 2 and the large glow with flame 1.
        if (frameCounter % 10 == 0) {
            if (torchFrame == 0) {
                torchFrame = 1;
            } else {
                torchFrame = 0;
            }
        }
        try {
            // Each visible water cell takes the next of the four strip frames, so neighbouring
            // cells ripple out of step. The shared frame is restored afterwards and advanced every
            // 10 frames.
            int savedFrame = this.waterFrame;
            for (int i = waterX.length - 1; i >= 0; i--) {
                int x;
                int clipX = x = waterX[i] - viewX;
                int y;
                int clipY = y = waterY[i] - viewY;
                int clipH = 16;
                int clipW = 16;
                if (x + 16 > 0 && x < 176 && y + 16 > 0 && y < 208) {
                    // Clips to the part of the 16x16 cell on screen, so only one strip frame
                    // shows.
                    if (clipY + 16 > 208) {
                        clipH = 208 - clipY;
                    } else if (clipY < 0) {
                        clipY = 0;
                        clipH = y + 16;
                    }
                    if (clipX + 16 > 176) {
                        clipW = 176 - clipX;
                    } else if (clipX < 0) {
                        clipX = 0;
                        clipW = x + 16;
                    }
                    graphics.setClip(clipX, clipY, clipW, clipH);
                    this.waterFrame = (this.waterFrame + 1) % 4;
                    graphics.drawImage(waterImage, x - this.waterFrame * 16, y, 0);
                }
            }
            this.waterFrame = savedFrame;
        } catch (Exception e) {}
        if (frameCounter % 10 == 0) {
            this.waterFrame = (this.waterFrame + 1) % 4;
        }
        try {
            graphics.setClip(0, 0, 176, 208);
            // Type 0 platforms use the 32x16 platformImage, while blocks and lifts use the 32x32
            // liftImage.
            int length = platformX.length;
            for (int i = 0; i < length; i++) {
                int x = platformX[i] - viewX;
                int y = platformY[i] - viewY;
                if (platformType[i] == 0) {
                    if (x + 32 > 0 && x < 176 && y + 16 > 0 && y < 208) {
                        graphics.drawImage(platformImage, x, y, 0);
                    }
                } else if (x + 32 > 0 && x < 176 && y + 32 > 0 && y < 208) {
                    graphics.drawImage(liftImage, x, y, 0);
                }
            }
        } catch (Exception e) {}
        try {
            for (int i = fallBlockX.length - 1; i >= 0; i--) {
                // A block with time -1 has fallen off the map. A triggered block toggles its 1 px
                // shake every third frame.
                if (fallBlockTime[i] >= 0L) {
                    int x = fallBlockX[i] - viewX;
                    int y = fallBlockY[i] - viewY;
                    if (x + 32 > 0 && x < 176 && y + 16 > 0 && y < 208) {
                        if (fallBlockTime[i] > 0L && frameCounter % 3 == 0) {
                            fallBlockShake[i] = -fallBlockShake[i];
                        }
                        graphics.drawImage(platformImage, x, y + fallBlockShake[i], 0);
                    }
                }
            }
        } catch (Exception e) {}
        int enemyTotal = enemyX.length;
        try {
            graphics.setClip(0, 0, 176, 208);
            for (int i = 0; i < enemyTotal; i++) {
                byte frame = enemyFrame[i];
                // Negative frames mark removed enemies, which are not drawn.
                if (frame >= 0) {
                    int x = enemyX[i] - viewX;
                    int y = enemyY[i] - spriteViewY;
                    byte sprite = enemySprite[i];
                    byte kind = enemyKind[i];
                    byte width = ENEMY_W[kind];
                    byte height = ENEMY_H[kind];
                    if (x + width > 0 && x < 176 && y + height > 0 && y < 208) {
                        // A negative horizontal speed draws the sheet mirrored, so frame f is
                        // taken from column enemyFramesPerRow - 1 - f.
                        if (enemyVX[i] >= 0) {
                            // Clips to one frame, trimmed at the top or bottom screen edge, since
                            // the sheet holds frames side by side.
                            if (y + height > 208) {
                                graphics.setClip(x, y, width, 208 - y);
                            } else if (y < 0) {
                                graphics.setClip(x, 0, width, y + height);
                            } else {
                                graphics.setClip(x, y, width, height);
                            }
                            // Frame f of an unmirrored sheet sits at column f, so the sheet is
                            // drawn shifted left by f widths.
                            graphics.drawImage(enemyImages[sprite], x - frame * width, y, 0);
                        } else {
                            if (y + height > 208) {
                                graphics.setClip(x, y, width, 208 - y);
                            } else if (y < 0) {
                                graphics.setClip(x, 0, width, y + height);
                            } else {
                                graphics.setClip(x, y, width, height);
                            }
                            if (enemyTime[i] < 0L && System.currentTimeMillis() + enemyTime[i] < 500L
                                    && ENEMY_DEATH_FRAME[i] != 100) {
                                frame = ENEMY_DEATH_FRAME[i];
                            }
                            directGraphics.drawImage(enemyImages[sprite],
                                    x - (enemyFramesPerRow[kind] - 1 - frame) * width, y, 0,
                                    DirectGraphics.FLIP_HORIZONTAL);
                        }
                    }
                    // The hanging kind 2 draws its white thread from the top of its travel
                    // (enemyVX) down to the sprite.
                    if (kind == 2) {
                        graphics.setClip(0, 0, 176, 208);
                        graphics.setColor(255, 255, 255);
                        graphics.drawLine(x + width / 2, enemyVX[i] - spriteViewY, x + width / 2, y + 3);
                    }
                }
            }
        } catch (Exception e) {}
        graphics.setClip(0, 0, 176, 208);
        try {
            // Every fourth paint each live enemy steps its frame, wrapping after its last walking
            // frame. For shooters, frame 4 starts a shot: the step to 5 spawns a projectile and
            // the step to 6 returns to frame 0. Kind 4's walk cycle is frames 0-2.
            if (animTick >= 4) {
                for (int i = 0; i < enemyTotal; i++) {
                    if (enemyFrame[i] >= 0) {
                        byte kind = enemyKind[i];
                        if (enemyFrame[i] == ENEMY_LAST_WALK_FRAME[kind]) {
                            enemyFrame[i] = 0;
                        } else {
                            enemyFrame[i]++;
                            switch (enemyKind[i]) {
                                case 4:
                                    switch (enemyFrame[i]) {
                                        case 5:
                                            if (enemyVX[i] < 0) {
                                                // Enemy shots spawn ahead of the facing side with
                                                // state 2 and a speed of 4 px per frame; the
                                                // projectile object type differs by kind.
                                                addObject((byte) 13, (byte) 2, enemyX[i] - 4, enemyY[i] + 9, -4);
                                                break;
                                            }
                                            addObject((byte) 13, (byte) 2, enemyX[i] + 14, enemyY[i] + 9, 4);
                                            break;
                                        case 6:
                                            enemyFrame[i] = 0;
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                case 5:
                                    switch (enemyFrame[i]) {
                                        case 5:
                                            if (enemyVX[i] < 0) {
                                                addObject((byte) 4, (byte) 2, enemyX[i] - 4, enemyY[i] + 9, -4);
                                                break;
                                            }
                                            addObject((byte) 4, (byte) 2, enemyX[i] + 14, enemyY[i] + 9, 4);
                                            break;
                                        case 6:
                                            enemyFrame[i] = 0;
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                case 6:
                                    switch (enemyFrame[i]) {
                                        case 5:
                                            if (enemyVX[i] < 0) {
                                                addObject((byte) 15, (byte) 2, enemyX[i] - 4, enemyY[i] + 9, -4);
                                                break;
                                            }
                                            addObject((byte) 15, (byte) 2, enemyX[i] + 14, enemyY[i] + 9, 4);
                                            break;
                                        case 6:
                                            enemyFrame[i] = 0;
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                case 7:
                                    switch (enemyFrame[i]) {
                                        case 5:
                                            if (enemyVX[i] < 0) {
                                                addObject((byte) 16, (byte) 2, enemyX[i] - 4, enemyY[i] + 9, -4);
                                                break;
                                            }
                                            addObject((byte) 16, (byte) 2, enemyX[i] + 14, enemyY[i] + 9, 4);
                                            break;
                                        case 6:
                                            enemyFrame[i] = 0;
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            // Past the sheet's row length the frame wraps to 0. For a death
                            // animation that has passed ENEMY_DEATH_FRAME, the frame becomes -12
                            // instead, which removes the enemy from drawing and updates. A shooter
                            // killed at frame 6 shows frames 6 and 7, and the step to 8 sets -12.
                            if (enemyFrame[i] >= enemyFramesPerRow[kind]) {
                                if (enemyFrame[i] > ENEMY_DEATH_FRAME[kind]) {
                                    enemyFrame[i] = -12;
                                } else {
                                    enemyFrame[i] = 0;
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {}
        try {
            // While invulnerable the player blinks, drawn on 3 of every 6 frames; the dead states
            // draw the death sprite further below.
            if ((playerVisible || invulnerable && frameCounter % 6 < 3) && playerState != 14) {
                // Invulnerability ends 2 s after hurtTime, which also clears dying so crushes
                // count again.
                if (invulnerable && System.currentTimeMillis() - hurtTime > 2000L) {
                    playerVisible = true;
                    invulnerable = false;
                    dying = false;
                }
                // During the lever cutscene playerX/playerY steer the camera, so the player is
                // drawn at the saved position.
                if (gameState == 10) {
                    drawX = savedX - viewX;
                    drawY = fromFixed(savedY) - spriteViewY;
                }
                if (facing != 0) {
                    // Land frames are 26x30 and swim frames 32x19. Swim frames are drawn 7 px
                    // lower.
                    if (playerState != 6 && playerState != 15) {
                        if (drawY + 30 > 208) {
                            graphics.setClip(drawX, drawY, 26, 208 - drawY);
                        } else if (drawY < 0) {
                            graphics.setClip(drawX, 0, 26, 30 + drawY);
                        } else {
                            graphics.setClip(drawX, drawY, 26, 30);
                        }
                        // Frame f is at column f % 10 and row f / 10 of the sheet.
                        graphics.drawImage(playerImage, drawX - animFrame % 10 * 26, drawY - animFrame / 10 * 30, 0);
                    } else {
                        drawY += 7;
                        if (drawY + 19 > 208) {
                            graphics.setClip(drawX, drawY, 32, 208 - drawY);
                        } else if (drawY < 0) {
                            graphics.setClip(drawX, 0, 32, 19 + drawY);
                        } else {
                            graphics.setClip(drawX, drawY, 32, 19);
                        }
                        graphics.drawImage(swimImage, drawX - animFrame % 10 * 32, drawY - animFrame / 10 * 19, 0);
                    }
                    // Frame 9 is the firing pose; weapons 5 and 6 add an arm overlay at the front
                    // of the sprite.
                    if (animFrame == 9) {
                        switch (weapon) {
                            case 5:
                                graphics.setClip(drawX + 20, drawY + 8, 11, 5);
                                graphics.drawImage(armImages[1], drawX + 20, drawY + 8, 0);
                                break;
                            case 6:
                                graphics.setClip(drawX + 20, drawY + 8, 11, 7);
                                graphics.drawImage(armImages[2], drawX + 20, drawY + 8, 0);
                                break;
                            default:
                                break;
                        }
                    }
                } else {
                    if (playerState != 6 && playerState != 15) {
                        if (drawY + 30 > 208) {
                            graphics.setClip(drawX, drawY, 26, 208 - drawY);
                        } else if (drawY < 0) {
                            graphics.setClip(drawX, 0, 26, 30 + drawY);
                        } else {
                            graphics.setClip(drawX, drawY, 26, 30);
                        }
                        // Mirrored sheets reverse the column order: land frame f is at column 9 -
                        // f % 10 and swim frame f at 3 - f % 10, since the swim sheet has four
                        // columns.
                        directGraphics.drawImage(playerImage, drawX - (9 - animFrame % 10) * 26,
                                drawY - animFrame / 10 * 30, 0, DirectGraphics.FLIP_HORIZONTAL);
                    } else {
                        drawY += 7;
                        if (drawY + 19 > 208) {
                            graphics.setClip(drawX, drawY, 32, 208 - drawY);
                        } else if (drawY < 0) {
                            graphics.setClip(drawX, 0, 32, 19 + drawY);
                        } else {
                            graphics.setClip(drawX, drawY, 32, 19);
                        }
                        directGraphics.drawImage(swimImage, drawX - (3 - animFrame % 10) * 32,
                                drawY - animFrame / 10 * 19, 0, DirectGraphics.FLIP_HORIZONTAL);
                    }
                    if (animFrame == 9) {
                        switch (weapon) {
                            case 5:
                                graphics.setClip(drawX - 4, drawY + 8, 11, 5);
                                graphics.drawImage(armImages[1], drawX - 4 - 11, drawY + 8, 0);
                                break;
                            case 6:
                                graphics.setClip(drawX - 4, drawY + 8, 11, 7);
                                graphics.drawImage(armImages[2], drawX - 4 - 11, drawY + 8, 0);
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        } catch (Exception e) {}
        graphics.setClip(0, 0, 176, 208);
        try {
            // Objects are drawn after the player so shots and pickups appear in front of the
            // sprite.
            for (int i = 0; i < objectCount; i++) {
                byte type = objType[i];
                int x = objX[i] - viewX;
                int y = objY[i] - spriteViewY;
                switch (type) {
                    case 8:
                    case 22:
                        // Types 8 and 22 use image 19 and type 9 image 20; drawing fails quietly
                        // inside the try when those images are absent.
                        if (x + HAZARD_W > 0 && x < 176 && y + HAZARD_H > 0 && y < 208) {
                            graphics.drawImage(objectImages[19], x, y, 0);
                        }
                        break;
                    case 9:
                        if (x + HAZARD_W > 0 && x < 176 && y + HAZARD_H > 0 && y < 208) {
                            graphics.drawImage(objectImages[20], x, y, 0);
                        }
                        break;
                    case 10:
                    case 18:
                        if (x + 32 > 0 && x < 176 && y + 32 > 0 && y < 208) {
                            graphics.drawImage(liftImage, x, y, 0);
                        }
                        break;
                    case 11:
                        if (x + OBJECT_W[11] > 0 && x < 176 && y + OBJECT_H[11] > 0 && y < 208) {
                            graphics.setClip(x, y, OBJECT_W[11], OBJECT_H[11]);
                            graphics.drawImage(objectImages[11], x - objState[i] * OBJECT_W[11], y, 0);
                            graphics.setClip(0, 0, 176, 208);
                        }
                        // The splash steps through four frames every second paint and is removed
                        // on its last frame.
                        if (animTick2 >= 2) {
                            if (objState[i] == 3) {
                                removeObject(i);
                                break;
                            }
                            objState[i]++;
                        }
                        break;
                    case 21:
                        if (x + 8 > 0 && x - 8 < 176 && y + 8 > 0 && y - 8 < 208) {
                            graphics.setClip(x - 8, y - 8, 16, 16);
                            graphics.drawImage(explosionImage, x - objState[i] * 16 - 8, y - 8, 0);
                            graphics.setClip(0, 0, 176, 208);
                        }
                        // The explosion steps every fourth paint and is removed after six frames.
                        // i-- revisits the slot, because removeObject moved the last object into
                        // it.
                        if (animTick >= 4) {
                            objState[i]++;
                            if (objState[i] == 6) {
                                removeObject(i);
                                i--;
                            }
                        }
                        break;
                    default:
                        if (x + OBJECT_W[type] > 0 && x < 176 && y + OBJECT_H[type] > 0 && y < 208) {
                            graphics.setClip(x, y, OBJECT_W[type], OBJECT_H[type]);
                            // A negative speed draws the second frame of the image, W px further
                            // right in the sheet, for objects moving left.
                            if (objVelocity[i] >= 0) {
                                graphics.drawImage(objectImages[type], x, y, 0);
                            } else {
                                graphics.drawImage(objectImages[type], x - OBJECT_W[type], y, 0);
                            }
                            graphics.setClip(0, 0, 176, 208);
                        }
                        break;
                }
            }
        } catch (Exception e) {}
        try {
            // Death frames are 34x27, two per row; mirrored frames count from column 1 - f % 10.
            if (playerState == 14) {
                playerVisible = true;
                invulnerable = false;
                byte frame = this.animFrame;
                drawY += 5;
                if (facing != 0) {
                    if (drawY + 27 > 208) {
                        graphics.setClip(drawX, drawY, 34, 208 - drawY);
                    } else if (drawY < 0) {
                        graphics.setClip(drawX, 0, 34, 27 + drawY);
                    } else {
                        graphics.setClip(drawX, drawY, 34, 27);
                    }
                    graphics.drawImage(deathImage, drawX - frame % 10 * 34, drawY - frame / 10 * 27, 0);
                } else {
                    if (drawY + 27 > 208) {
                        graphics.setClip(drawX, drawY, 34, 208 - drawY);
                    } else if (drawY < 0) {
                        graphics.setClip(drawX, 0, 34, 27 + drawY);
                    } else {
                        graphics.setClip(drawX, drawY, 34, 27);
                    }
                    directGraphics.drawImage(deathImage, drawX - (1 - frame % 10) * 34, drawY - frame / 10 * 27, 0,
                            DirectGraphics.FLIP_HORIZONTAL);
                }
            }
        } catch (Exception e) {}
        graphics.setClip(0, 0, 176, 208);
        try {
            // The player animation steps every second paint; the firing, swimming and death states
            // hold each frame for four steps using animCounter.
            if (animTick2 >= 2) {
                animTick2 = 0;
                animCounter++;
                switch (playerState) {
                    case 2:
                        // The firing pose holds for four steps and then returns to the standing or
                        // walking range.
                        if (animCounter < 4 && animCounter >= 0) {
                            break;
                        }
                        animCounter = 0;
                        if (this.animFrame == animEnd) {
                            this.animFrame = animStart;
                            switch (playerState) {
                                case 2:
                                    this.animFrame = animStart = idleAnimStart;
                                    animEnd = idleAnimEnd;
                                    playerState = 0;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }
                        this.animFrame++;
                        break;
                    case 6:
                        // While swimming, frame 0 rests until a movement key sets swimStroke; the
                        // stroke frames then cycle.
                        if (this.animFrame == 0) {
                            if (swimStroke) {
                                this.animFrame++;
                                swimStroke = false;
                            }
                            break;
                        }
                        if (animCounter < 4 && animCounter >= 0) {
                            break;
                        }
                        if (this.animFrame == animEnd) {
                            this.animFrame = animStart;
                        } else {
                            this.animFrame++;
                        }
                        animCounter = 0;
                        break;
                    case 14:
                        if (animCounter < 4 && animCounter >= 0) {
                            break;
                        }
                        animCounter = 0;
                        // After the last death frame and 2 s, the game either fades to game over
                        // (27 to 11) when lives are 0, or respawns at the checkpoint with
                        // blinking.
                        if (this.animFrame == animEnd) {
                            if (System.currentTimeMillis() - hurtTime > 2000L) {
                                if (lives == 0) {
                                    gameState = 27;
                                    nextState = 11;
                                    fadeStep = 0;
                                    break;
                                }
                                hudDirty = true;
                                placePlayer(checkpointX, checkpointY);
                                playerVisible = false;
                                invulnerable = true;
                                hurtTime = System.currentTimeMillis();
                            }
                            break;
                        }
                        this.animFrame++;
                        break;
                    case 15:
                        break;
                    default:
                        if (this.animFrame == animEnd) {
                            this.animFrame = animStart;
                            break;
                        }
                        this.animFrame++;
                        break;
                }
            }
        } catch (Exception e) {}
        try {
            graphics.setClip(0, 0, 176, 208);
            // Lives icon: object image 17, or a crop of the player sheet when that image is
            // missing.
            if (objectImages[17] != null) {
                graphics.drawImage(objectImages[17], 3, 3, 0);
            } else {
                graphics.setClip(3, 3, OBJECT_W[17], OBJECT_H[17]);
                graphics.drawImage(playerImage, -4, 3, 0);
                graphics.setClip(0, 0, 176, 208);
            }
            graphics.setColor(0);
            graphics.drawRect(24, 4, 52, 4);
            graphics.setColor(0, 81, 2);
            graphics.fillRect(25, 5, 51, 3);
            graphics.setColor(0, 196, 5);
            // Green length is 51 * health / 100 and the orange damage part follows it. With health
            // 60 and damage 20, green is 30 px wide and orange 10 px from x 55.
            graphics.fillRect(25, 5, 51 * health / 100, 3);
            graphics.setColor(255, 76, 0);
            graphics.fillRect(25 + 51 * health / 100, 5, 51 * damageShown / 100, 3);
            if (playerState == 6) {
                // While swimming, a second bar shows air left out of 25000 ms; 10 s under water
                // leaves 15000 ms and a 30 px bar.
                int airLeft = (int) (25000L - System.currentTimeMillis() + oxygenStart);
                graphics.setColor(0);
                graphics.drawRect(24, 8, 52, 4);
                graphics.setColor(0, 0, 128);
                graphics.fillRect(25, 9, 51, 3);
                graphics.setColor(0, 0, 255);
                graphics.fillRect(25, 9, 51 * airLeft / 25000, 3);
            }
            drawArrow(graphics, 162, 199, true);
            // The key and gem icons are bottom-aligned (anchor 36) on the taller icon's line, with
            // their counts to the right.
            byte iconHeight = OBJECT_H[9];
            if (OBJECT_H[10] > iconHeight) {
                iconHeight = OBJECT_H[10];
            }
            graphics.drawImage(objectImages[9], 131, 3 + iconHeight, 36);
            graphics.drawImage(objectImages[10], 151, 3 + iconHeight, 36);
            if (fontSize == 12) {
                drawText(graphics, "" + lives, 3 + OBJECT_W[17] + 1, 3 + iconHeight - 8 + 3, 0);
                drawText(graphics, "" + keys, 131 + OBJECT_W[9] + 1, 3 + iconHeight - 8 + 3, 0);
                drawText(graphics, "" + gems, 151 + OBJECT_W[10] + 1, 3 + iconHeight - 8 + 3, 0);
            } else {
                drawText(graphics, "" + lives, 3 + OBJECT_W[17] + 1, 3 + iconHeight - 8, 0);
                drawText(graphics, "" + keys, 131 + OBJECT_W[9] + 1, 3 + iconHeight - 8, 0);
                drawText(graphics, "" + gems, 151 + OBJECT_W[10] + 1, 3 + iconHeight - 8, 0);
            }
            // Weapon icon at the bottom-left with the ammo count of the selected weapon beside it.
            graphics.setClip(3, 205 - OBJECT_H[weapon], OBJECT_W[weapon], OBJECT_H[weapon]);
            graphics.drawImage(objectImages[weapon], 3, 205 - OBJECT_H[weapon], 0);
            graphics.setClip(0, 0, 176, 208);
            drawText(graphics, "" + ammo[weapon - 4], 3 + OBJECT_W[weapon] + 1, 197, 0);
            // After 250 ms the orange damage segment disappears.
            if (damageShown > 0 && System.currentTimeMillis() - damageTime > 250L) {
                damageShown = 0;
                hudDirty = true;
            }
        } catch (Exception e) {}
        try {
            graphics.setClip(0, 0, 176, 208);
            switch (gameState) {
                case 10:
                    if (cutsceneStart != 0L) {
                        switch (cutsceneType) {
                            case 1:
                                {
                                    // Undoes the +22 and -34 offsets interact() applied, which
                                    // puts the block at the switch cell. The saved old tiles slide
                                    // up 2 px per frame after 500 ms, clipped to the 32x32 cell
                                    // area.
                                    int blockX = playerX - 22 - viewX;
                                    int blockY = fromFixed(playerY) + 34 - viewY;
                                    if (blockX < 0) {
                                        blockX = 0;
                                    }
                                    if (blockY < 0) {
                                        blockY = 0;
                                    }
                                    graphics.setClip(blockX, blockY, 32, 32);
                                    drawSwappedBlock(graphics, directGraphics, blockX, blockY - fadeStep);
                                    if (System.currentTimeMillis() - cutsceneStart > 500L && fadeStep < 32) {
                                        fadeStep += 2;
                                    }
                                    break;
                                }
                            default:
                                break;
                        }
                    }
                    break;
                case 13:
                    {
                        // The door's top cell is one row above doorFrom; darkness rises 2 px per
                        // frame inside it, and the player is redrawn in front.
                        int doorX = doorFrom % mapWidth * 16 - viewX;
                        int doorY = (doorFrom / mapWidth - 1) * 16 - viewY;
                        graphics.setColor(0);
                        graphics.fillRect(doorX + 8, doorY + 32 - fadeStep, 16, fadeStep - 2);
                        if (facing != 0) {
                            graphics.setClip(drawX, drawY, 26, 30);
                            graphics.drawImage(playerImage, drawX - this.animFrame % 10 * 26,
                                    drawY - this.animFrame / 10 * 30, 0);
                        } else {
                            graphics.setClip(drawX, drawY, 26, 30);
                            directGraphics.drawImage(playerImage, drawX - (9 - this.animFrame % 10) * 26,
                                    drawY - this.animFrame / 10 * 30, 0, DirectGraphics.FLIP_HORIZONTAL);
                        }
                        // At 32 px both doors get open images. The exit door shows text 22, whose
                        // box leads to state 22 and then 24, the next level.
                        if (fadeStep == 32) {
                            mapTiles[doorFrom] = mapTiles[doorFrom + 1] = (byte) (OPEN_DOOR_TILE[tileSetId] + 1);
                            mapTiles[doorFrom - mapWidth] = mapTiles[doorFrom - mapWidth
                                    + 1] = OPEN_DOOR_TILE[tileSetId];
                            if (doorTo == -1) {
                                redrawView();
                                showMessage((byte) 22, (byte) 22, (byte) 24);
                                requestMusic((byte) 1, (byte) 1);
                                return;
                            }
                            mapTiles[doorTo] = mapTiles[doorTo + 1] = (byte) (OPEN_DOOR_TILE[tileSetId] + 1);
                            mapTiles[doorTo - mapWidth] = mapTiles[doorTo - mapWidth + 1] = OPEN_DOOR_TILE[tileSetId];
                            nextState = 1;
                            playerX = doorTo % mapWidth * 16;
                            // The player appears standing in the partner door, with feet on the
                            // bottom of its row, and the screen fades out and in again.
                            playerY = toFixed(1, (doorTo / mapWidth + 1) * 16 - 30, 0);
                            redrawView();
                            gameState = 22;
                            fadeStep = 0;
                            break;
                        }
                        fadeStep += 2;
                        break;
                    }
                case 21:
                    // Fade-in of the game scene: bars shrink by 4 px per frame, then play resumes
                    // in nextState.
                    graphics.setColor(0, 0, 0);
                    for (int i = 0; i < 9; i++) {
                        graphics.fillRect(i * 20, 0, fadeStep, 208);
                    }
                    fadeStep -= 4;
                    if (fadeStep <= 0) {
                        fadeStep = 0;
                        gameState = nextState;
                    }
                    break;
                case 28:
                    drawBox(graphics, 10, 10, 156, 188);
                    savedX = drawWrappedText(graphics, texts[textIndex], 15, 15, 146, 178, fadeStep, 17);
                    // Except for text 22, a small prompt box with text 33 appears at the bottom
                    // right. gameState is set to 99 around drawBox because in state 28 drawBox
                    // would replace the coordinates with the centred message box.
                    if (textIndex != 22) {
                        gameState = 99;
                        int boxX = 171 - texts[33].length() * 6 - 4;
                        int boxY = 187;
                        drawBox(graphics, boxX, boxY, 176 - boxX, 208 - boxY);
                        gameState = 28;
                        drawText(graphics, texts[33], 171, 201, 40);
                    }
                    menuActive = false;
                    return;
                default:
                    break;
            }
        } catch (Exception e) {}
        try {
            if (gameState >= 101) {
                graphics.setClip(0, 0, 176, 208);
                drawMenu(graphics);
            }
        } catch (Exception e) {}
        if (animTick >= 4) {
            animTick = 0;
        }
        // Pickup line for 3 s, placed above the weapon icon at the bottom-left.
        if (System.currentTimeMillis() - pickupTime < 3000L) {
            int offset = OBJECT_H[weapon] + 8 + 4;
            if (8 > OBJECT_H[weapon]) {
                offset = 20;
            }
            offset += 4;
            drawText(graphics, texts[25 + pickupType] + " " + texts[24], 3, 208 - offset, 0);
        }
    }

    /**
     * Advances one frame of game logic; states 11, 13, 21, 22 and 27 freeze it. Order: input
     * (state 1 only), platform and lift motion, falling blocks, the cutscene camera (state 10
     * returns there), riding, death handling, gravity with landing and ceilings, side collisions,
     * crushing, objects, enemies, and last the camera, which needs prevX and prevY captured at the
     * top.
     */
    private void update() {
        prevX = this.playerX;
        prevY = fromFixed(this.playerY);
        switch (gameState) {
            case 11:
            case 13:
            case 21:
            case 22:
            case 27:
                return;
            default:
                {
                    onCrusher = false;
                    try {
                        // Input acts only in play state 1 with health left; both the action codes
                        // from keyPressed and raw key codes are accepted.
                        if (keyHeld && health > 0 && gameState == 1) {
                            switch (key) {
                                case 1:
                                case KEY_NUM2:
                                    idleTime = System.currentTimeMillis();
                                    if (playerState == 6) {
                                        if (animFrame == 0) {
                                            animCounter = 100;
                                            swimStroke = true;
                                        }
                                        // Each swim-up press gives one stroke of -PX_5, since
                                        // keyHeld is cleared.
                                        velocityY = -PX_5;
                                        keyHeld = false;
                                        break;
                                    }
                                    jump();
                                    break;
                                case 2:
                                case KEY_NUM4:
                                    idleTime = System.currentTimeMillis();
                                    if (playerState != 2) {
                                        // Pressing against the current facing only turns the
                                        // player on that frame; later frames walk 3 px each.
                                        if (facing == 10) {
                                            facing = 0;
                                            break;
                                        }
                                        if (playerState == 6 && animFrame == 0) {
                                            animCounter = 100;
                                            swimStroke = true;
                                        }
                                        this.playerX -= 3;
                                        // On a slope, walking sets a downward speed of six gravity
                                        // steps, which keeps the feet on a descending slope
                                        // instead of stepping off into the air.
                                        if (onSlope) {
                                            velocityY = 6 * GRAVITY;
                                        }
                                    }
                                    break;
                                case 5:
                                case KEY_NUM6:
                                    idleTime = System.currentTimeMillis();
                                    if (playerState != 2) {
                                        if (facing == 0) {
                                            facing = 10;
                                            break;
                                        }
                                        if (playerState == 6 && animFrame == 0) {
                                            animCounter = 100;
                                            swimStroke = true;
                                        }
                                        this.playerX += 3;
                                        if (onSlope) {
                                            velocityY = 6 * GRAVITY;
                                        }
                                    }
                                    break;
                                case 6:
                                case KEY_NUM8:
                                    idleTime = System.currentTimeMillis();
                                    if (playerState == 6) {
                                        if (animFrame == 0) {
                                            animCounter = 100;
                                            swimStroke = true;
                                        }
                                        velocityY = PX_4;
                                        keyHeld = false;
                                    }
                                    break;
                                case 8:
                                    if (playerState == 0) {
                                        // Firing uses one ammo of the selected weapon and spawns
                                        // its shot 8 px below the player's top at 6 px per frame.
                                        // Weapon 4 fires type 4, 5 fires type 12 and 6 fires type
                                        // 14. The firing pose shows even without ammo.
                                        if (ammo[weapon - 4] > 0) {
                                            ammo[weapon - 4]--;
                                            int projectile = 0;
                                            switch (weapon) {
                                                case 4:
                                                    projectile = 4;
                                                    break;
                                                case 5:
                                                    projectile = 12;
                                                    break;
                                                case 6:
                                                    projectile = 14;
                                                    break;
                                                default:
                                                    break;
                                            }
                                            if (facing != 0) {
                                                addObject((byte) projectile, (byte) 1, this.playerX + 26 - 10,
                                                        fromFixed(this.playerY) + 8, 6);
                                            } else {
                                                addObject((byte) projectile, (byte) 1,
                                                        this.playerX - OBJECT_W[projectile] + 10,
                                                        fromFixed(this.playerY) + 8, -6);
                                            }
                                        }
                                        playerState = 2;
                                        animStart = 9;
                                        animFrame = 9;
                                        animEnd = 9;
                                        animCounter = 0;
                                    }
                                    keyHeld = false;
                                    break;
                                // Diagonal keys step 3 px and jump; while swimming they do
                                // nothing.
                                case KEY_NUM1:
                                    idleTime = System.currentTimeMillis();
                                    if (playerState == 6) {
                                        break;
                                    }
                                    if (playerState != 2) {
                                        if (facing == 10) {
                                            facing = 0;
                                        }
                                        this.playerX -= 3;
                                    }
                                    jump();
                                    break;
                                case KEY_NUM3:
                                    idleTime = System.currentTimeMillis();
                                    if (playerState == 6) {
                                        break;
                                    }
                                    if (playerState != 2) {
                                        if (facing == 0) {
                                            facing = 10;
                                        }
                                        this.playerX += 3;
                                    }
                                    jump();
                                    break;
                                default:
                                    break;
                            }
                        }
                    } catch (Exception e) {}
                    onSlope = false;
                    try {
                        // Feet height at the previous position, used by the lift triggers below.
                        int checkY = prevY + 30;
                        int liftBase = this.platformCount;
                        // Lifts occupy the highest indexes, so this downward loop reaches them
                        // before any platform branch reuses checkY as a row number.
                        for (int p = platformX.length - 1; p >= 0; p--) {
                            switch (platformType[p]) {
                                case 0:
                                case 1:
                                    if (platformStopped[p]) {
                                        break;
                                    }
                                    platformX[p] += platformVX[p];
                                    platformY[p] += platformVY[p];
                                    // Platforms move 2 px per frame, so they are tile-aligned
                                    // every 8 frames; only then is the tile under their right cell
                                    // read for a new direction. A flat platform at (64, 96) reads
                                    // row 6, column 5.
                                    if (platformX[p] % 16 == 0 && platformY[p] % 16 == 0) {
                                        int col = (platformX[p] + 16) / 16;
                                        if (platformType[p] == 0) {
                                            checkY = platformY[p] / 16;
                                        } else {
                                            // A 32x32 block reads the row of its lower half.
                                            checkY = (platformY[p] + 16) / 16;
                                        }
                                        switch (tileType(checkY * mapWidth + col)) {
                                            case 8:
                                                platformVX[p] = 0;
                                                platformVY[p] = -2;
                                                break;
                                            case 9:
                                                platformVX[p] = 0;
                                                platformVY[p] = 2;
                                                break;
                                            case 10:
                                                platformVX[p] = -2;
                                                platformVY[p] = 0;
                                                break;
                                            case 11:
                                                platformVX[p] = 2;
                                                platformVY[p] = 0;
                                                break;
                                            case 25:
                                                platformVX[p] = 0;
                                                platformVY[p] = 0;
                                                platformStopped[p] = true;
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                    break;
                                case 10:
                                    // A rising lift starts when the player's centre is within 20
                                    // px of the lift's centre and the player is vertically inside
                                    // its travel column. It goes back down once the player leaves
                                    // while it waits at the top.
                                    if (Math.abs(this.playerX + 13 - platformX[p] - 16) < 20 && checkY > platformVY[p]
                                            && checkY - 30 <= platformVX[p] + 32) {
                                        if (liftState[p - liftBase] == 0) {
                                            liftState[p - liftBase] = 1;
                                        }
                                    } else if (liftState[p - liftBase] == 2) {
                                        liftState[p - liftBase] = 3;
                                    }
                                    if (liftState[p - liftBase] == 1) {
                                        platformY[p] -= 3;
                                        if (platformY[p] <= platformVY[p]) {
                                            liftState[p - liftBase] = 2;
                                            platformY[p] = platformVY[p];
                                        }
                                        break;
                                    }
                                    if (liftState[p - liftBase] == 3) {
                                        platformY[p] += 2;
                                        if (platformY[p] >= platformVX[p]) {
                                            liftState[p - liftBase] = 0;
                                            platformY[p] = platformVX[p];
                                        }
                                    }
                                    break;
                                case 18:
                                    // A descending lift is triggered by the same 20 px test,
                                    // mirrored for downward travel.
                                    if (Math.abs(this.playerX + 13 - platformX[p] - 16) < 20
                                            && checkY <= platformVY[p] + 32 && checkY - 30 > platformVX[p]) {
                                        if (liftState[p - liftBase] == 0) {
                                            liftState[p - liftBase] = 1;
                                        }
                                    } else if (liftState[p - liftBase] == 2) {
                                        liftState[p - liftBase] = 3;
                                    }
                                    if (liftState[p - liftBase] == 1) {
                                        platformY[p] += 3;
                                        if (platformY[p] > platformVY[p]) {
                                            liftState[p - liftBase] = 2;
                                            platformY[p] = platformVY[p];
                                        }
                                        break;
                                    }
                                    if (liftState[p - liftBase] == 3) {
                                        platformY[p] -= 2;
                                        if (platformY[p] <= platformVX[p]) {
                                            liftState[p - liftBase] = 0;
                                            platformY[p] = platformVX[p];
                                        }
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                    } catch (Exception e) {}
                    for (int i = this.fallBlockX.length - 1; i >= 0; i--) {
                        // 800 ms after the player steps on it, the block clears its two map cells'
                        // types (keeping mirroring) and falls 9 px per frame; once below the map
                        // it is marked -1.
                        if (fallBlockTime[i] > 0L && System.currentTimeMillis() - fallBlockTime[i] > 800L) {
                            if (fallBlockShake[i] != 0) {
                                mapTileData[fallBlockY[i] / 16 * mapWidth + this.fallBlockX[i] / 16] &= 0x80;
                                mapTileData[fallBlockY[i] / 16 * mapWidth + this.fallBlockX[i] / 16 + 1] &= 0x80;
                                fallBlockShake[i] = 0;
                            }
                            fallBlockY[i] += 9;
                            if (fallBlockY[i] >= mapPixelH) {
                                fallBlockTime[i] = -1L;
                            }
                        }
                    }
                    if (gameState == 10) {
                        int dy = 0;
                        int dx = 0;
                        // The cutscene moves playerX/playerY toward the target as a camera,
                        // loadStep pixels per frame without overshooting; dx and dy feed
                        // scrollView.
                        if (cutsceneTargetX != this.playerX) {
                            int oldX = this.playerX;
                            if (cutsceneTargetX < this.playerX) {
                                this.playerX -= loadStep;
                                if (cutsceneTargetX > this.playerX) {
                                    this.playerX = cutsceneTargetX;
                                }
                                dx = this.playerX - oldX;
                            } else {
                                this.playerX += loadStep;
                                if (cutsceneTargetX < this.playerX) {
                                    this.playerX = cutsceneTargetX;
                                }
                                dx = this.playerX - oldX;
                            }
                        }
                        if (cutsceneTargetY != this.playerY) {
                            int oldY = this.playerY;
                            if (cutsceneTargetY < this.playerY) {
                                this.playerY -= toFixed(1, loadStep, 0);
                                if (cutsceneTargetY > this.playerY) {
                                    this.playerY = cutsceneTargetY;
                                }
                                dy = fromFixed(this.playerY - oldY);
                            } else {
                                this.playerY += toFixed(1, loadStep, 0);
                                if (cutsceneTargetY < this.playerY) {
                                    this.playerY = cutsceneTargetY;
                                }
                                dy = fromFixed(this.playerY - oldY);
                            }
                        }
                        // On arrival the lever action runs once: a block swap redraws the buffer,
                        // or a platform toggles between stopped and moving.
                        if (dx == 0 && dy == 0) {
                            if (cutsceneStart == 0L) {
                                cutsceneStart = System.currentTimeMillis();
                                switch (cutsceneType) {
                                    case 1:
                                        swapBlock(switchTargets[cutsceneTarget], 0);
                                        redrawView();
                                        fadeStep = 0;
                                        break;
                                    case 2:
                                        platformStopped[cutsceneTarget] = !platformStopped[cutsceneTarget];
                                        break;
                                    default:
                                        break;
                                }
                            }
                            // After 3 s the player returns to the saved position and the screen
                            // fades out (22) and back in (21) to play.
                            if (System.currentTimeMillis() - cutsceneStart > 3000L) {
                                this.playerX = savedX;
                                this.playerY = savedY;
                                playerVisible = true;
                                redrawView();
                                fadeStep = 0;
                                idleTime = System.currentTimeMillis();
                                gameState = 22;
                                nextState = 1;
                            }
                        } else {
                            scrollView(dx, dy);
                            menuIndex++;
                            // Camera speed ramps by 1 px every four moving frames, from 1 up to 7.
                            if (menuIndex >= 4 && loadStep < 7) {
                                menuIndex = 0;
                                loadStep++;
                            }
                        }
                        return;
                    }
                    // A rider moves with the platform's horizontal speed and is kept standing on
                    // its top.
                    if (ridingPlatform != -1 && !platformStopped[ridingPlatform]) {
                        this.playerX += platformVX[ridingPlatform];
                        this.playerY = toFixed(1, platformY[ridingPlatform], 0) - PLAYER_HEIGHT;
                    }
                    // A drowned body floats up 2 px per frame. After 2 s it respawns at the
                    // checkpoint, or the game fades to game over when no lives remain.
                    if (playerState == 15) {
                        int centerX = this.playerX + 13;
                        int col = centerX / 16;
                        int row = (fromFixed(this.playerY) + 8) / 16 + 1;
                        if (tileType(row * mapWidth + col) != 16) {
                            byte above = tileType((row - 1) * mapWidth + col);
                            if (above == 0 || above >= 7) {
                                this.playerY -= PX_2;
                            }
                        }
                        if (System.currentTimeMillis() - hurtTime > 2000L) {
                            if (lives != 0) {
                                hudDirty = true;
                                placePlayer(checkpointX, checkpointY);
                                playerVisible = false;
                                invulnerable = true;
                                hurtTime = System.currentTimeMillis();
                                return;
                            }
                            gameState = 27;
                            nextState = 11;
                            fadeStep = 0;
                        }
                    }
                    // 25 s under water without surfacing drowns the player.
                    if (playerState == 6 && System.currentTimeMillis() - oxygenStart > 25000L) {
                        health = 0;
                        killPlayer();
                    }
                    // A dead body falls 4 px per frame until its feet reach a ground cell (types
                    // 1-6) and then rests on its top.
                    if (playerState == 14) {
                        int col = (this.playerX + 13) / 16;
                        int row = (fromFixed(this.playerY) + 30) / 16;
                        byte tile = tileType(row * mapWidth + col);
                        if (tile > 0 && tile < 7) {
                            this.playerY = toFixed(1, row * 16 - 30, 0);
                        } else {
                            this.playerY += PX_4;
                        }
                    }
                    try {
                        if (playerState < 14) {
                            {
                                // Knockback decays by one gravity step per frame. 20636 moves the
                                // player 5, 4, 3, 2, 2, 1 and 0 px over seven frames.
                                this.playerX += fromFixed(pushVelocity);
                                if (pushVelocity > 0) {
                                    pushVelocity -= GRAVITY;
                                } else if (pushVelocity < 0) {
                                    pushVelocity += GRAVITY;
                                }
                                if (pushVelocity < GRAVITY && pushVelocity > -GRAVITY) {
                                    pushVelocity = 0;
                                }
                                // Vertical speed grows by GRAVITY each frame up to about PX_2 in
                                // water or PX_9 on land.
                                if (playerState == 6) {
                                    if (velocityY < PX_2) {
                                        velocityY += GRAVITY;
                                    }
                                } else if (velocityY < PX_9) {
                                    velocityY += GRAVITY;
                                }
                                if (velocityY > MAX_FALL_SPEED) {
                                    velocityY -= GRAVITY;
                                }
                                this.playerY += velocityY;
                                int footX;
                                // The ground probe is one point: the sprite's horizontal centre (x
                                // + 13), or x + 20 for the wider swim frame.
                                if (playerState == 6) {
                                    footX = this.playerX + 20;
                                } else {
                                    footX = this.playerX + 13;
                                }
                                int footCol = footX / 16;
                                byte footOffset = (byte) (footX % 16);
                                if (playerState == 6) {
                                    // While swimming, a water cell at this row and an upward speed
                                    // of at least about 0.05 px per frame make the player leap out
                                    // with a splash. A slower rise is held at the previous height.
                                    int row = (fromFixed(this.playerY) + 12) / 16 + 1;
                                    if (tileType(row * mapWidth + footCol) == 16) {
                                        if (velocityY <= toFixed(-1, 0, 500)) {
                                            // leaving the water
                                            oxygenStart = System.currentTimeMillis();
                                            addObject((byte) 11, (byte) 0, this.playerX + 13 - OBJECT_W[11] / 2,
                                                    (row - 2) * 16, 0);
                                            animTick2 = 0;
                                            animStart = 7;
                                            animFrame = 7;
                                            animEnd = 7;
                                            playerState = 1;
                                            velocityY = -PX_8;
                                        } else if (velocityY < 0) {
                                            this.playerY = toFixed(1, prevY, 0);
                                        }
                                    }
                                }
                                int feetY = fromFixed(this.playerY) + 30;
                                int feetRow = feetY / 16;
                                byte feetOffset = (byte) (feetY % 16);
                                // Feet more than two rows below the map cost a life and respawn at
                                // the checkpoint, with a fade or game over. hurtTime in the future
                                // makes the blink last 4 s.
                                if (feetRow - 2 - 1 >= mapHeight) {
                                    // fell out of the map
                                    placePlayer(checkpointX, checkpointY);
                                    lives--;
                                    if (lives == 0) {
                                        gameState = 27;
                                        nextState = 11;
                                        fadeStep = 0;
                                    } else {
                                        gameState = 22;
                                        nextState = 1;
                                    }
                                    playerVisible = false;
                                    invulnerable = true;
                                    hurtTime = System.currentTimeMillis() + 2000L;
                                    return;
                                }
                                if (feetRow >= mapHeight) {
                                    feetRow = mapHeight - 1;
                                }
                                if (velocityY > 0) {
                                    byte ground = tileType(feetRow * mapWidth + footCol);
                                    // Entering water: feet more than 8 px into a water cell, or a
                                    // water cell at body height while not already swimming. This
                                    // starts swimming, a splash and the air timer.
                                    if (ground == 16 && feetOffset > 8
                                            || tileType((feetRow - 1) * mapWidth + footCol) == 16 && playerState != 6) {
                                        // entering the water
                                        if (ground == 16) {
                                            addObject((byte) 11, (byte) 0, this.playerX + 13 - OBJECT_W[11] / 2,
                                                    (feetRow - 2) * 16, 0);
                                        } else {
                                            addObject((byte) 11, (byte) 0, this.playerX + 13 - OBJECT_W[11] / 2,
                                                    (feetRow - 3) * 16, 0);
                                        }
                                        animStart = 0;
                                        animFrame = 0;
                                        animEnd = 2;
                                        playerState = 6;
                                        oxygenStart = System.currentTimeMillis();
                                    } else if (ground > 0 && ground < 7) {
                                        ridingPlatform = -1;
                                        int landFlat = 1;
                                        // On a type-5 slope the surface lies footOffset px below
                                        // the cell top. With footOffset 10, the player lands once
                                        // the feet reach 10 px into the cell and is placed exactly
                                        // there.
                                        if (ground == 5) {
                                            onSlope = true;
                                            if (feetOffset < footOffset) {
                                                landFlat = 0;
                                            } else {
                                                velocityY = 0;
                                                this.playerY = toFixed(1, feetRow * 16 + footOffset, 0)
                                                        - PLAYER_HEIGHT;
                                                jumpBlocked = false;
                                                landFlat = 0;
                                            }
                                        } else if (ground == 4) {
                                            // A type-4 slope rises the other way, so its surface
                                            // lies 15 - footOffset px below the cell top.
                                            onSlope = true;
                                            if (feetOffset < 15 - footOffset) {
                                                landFlat = 0;
                                            } else {
                                                velocityY = 0;
                                                this.playerY = toFixed(1, feetRow * 16 + 16 - 1 - footOffset, 0)
                                                        - PLAYER_HEIGHT;
                                                jumpBlocked = false;
                                                landFlat = 0;
                                            }
                                        }
                                        if (landFlat != 0) {
                                            // When the feet cell is plain ground, a slope in the
                                            // cell above can still catch the feet; the feet depth
                                            // is then measured from that upper cell (16 +
                                            // feetOffset).
                                            byte above = tileType((feetRow - 1) * mapWidth + footCol);
                                            if (above == 5) {
                                                onSlope = true;
                                                if (16 + feetOffset < footOffset) {
                                                    landFlat = 0;
                                                } else {
                                                    velocityY = 0;
                                                    this.playerY = toFixed(1, (feetRow - 1) * 16 + footOffset, 0)
                                                            - PLAYER_HEIGHT;
                                                    jumpBlocked = false;
                                                    landFlat = 0;
                                                }
                                            } else if (above == 4) {
                                                onSlope = true;
                                                if (16 + feetOffset < 15 - footOffset) {
                                                    landFlat = 0;
                                                } else {
                                                    velocityY = 0;
                                                    this.playerY = toFixed(1, (feetRow - 1) * 16 + 16 - 1 - footOffset,
                                                            0) - PLAYER_HEIGHT;
                                                    jumpBlocked = false;
                                                    landFlat = 0;
                                                }
                                            }
                                        }
                                        // A flat landing snaps the feet to the cell top. If the
                                        // feet are inside a falling block, the player stands on
                                        // the block and starts its timer; otherwise the spot
                                        // becomes the checkpoint.
                                        if (landFlat != 0) {
                                            velocityY = 0;
                                            this.playerY = toFixed(1, feetRow * 16, 0) - PLAYER_HEIGHT;
                                            jumpBlocked = false;
                                            fromFixed(this.playerY);
                                            int block = this.fallBlockX.length - 1;
                                            while (block >= 0) {
                                                if (fallBlockTime[block] < 0L || footX < this.fallBlockX[block]
                                                        || footX > this.fallBlockX[block] + 32
                                                        || feetY < fallBlockY[block]
                                                        || feetY >= fallBlockY[block] + 16) {
                                                    block--;
                                                    continue;
                                                }
                                                velocityY = 0;
                                                this.playerY = toFixed(1, fallBlockY[block], 0) - PLAYER_HEIGHT;
                                                if (fallBlockTime[block] == 0L) {
                                                    fallBlockTime[block] = System.currentTimeMillis();
                                                }
                                                break;
                                            }
                                            if (block < 0 && playerState != 6 && playerState != 15) {
                                                checkpointX = this.playerX;
                                                checkpointY = this.playerY;
                                            }
                                        }
                                    } else {
                                        int falling = 1;
                                        // In the air, a platform catches the feet when they are
                                        // inside its box, either while falling or, when rising, in
                                        // its upper half. Blocks and lifts set onCrusher.
                                        if (velocityY != 0) {
                                            ridingPlatform = -1;
                                            onCrusher = false;
                                            for (int p = platformX.length - 1; p >= 0; p--) {
                                                int width;
                                                int height;
                                                if (platformType[p] == 0) {
                                                    width = 32;
                                                    height = 16;
                                                } else {
                                                    width = 32;
                                                    height = 32;
                                                }
                                                if (footX >= platformX[p] && footX <= platformX[p] + width
                                                        && feetY >= platformY[p] && feetY < platformY[p] + height
                                                        && (velocityY >= 0 || feetY <= platformY[p] + height / 2)) {
                                                    if (platformType[p] != 0) {
                                                        if (dying) {
                                                            break;
                                                        }
                                                        onCrusher = true;
                                                    }
                                                    falling = 0;
                                                    if (key == 1) {
                                                        keyHeld = false;
                                                    }
                                                    jumpBlocked = false;
                                                    ridingPlatform = p;
                                                    velocityY = 0;
                                                    this.playerY = toFixed(1, platformY[p], 0) - PLAYER_HEIGHT;
                                                    break;
                                                }
                                            }
                                        }
                                        if (falling != 0) {
                                            jumpBlocked = false;
                                            if (playerState != 1 && playerState != 2 && playerState != 6) {
                                                animStart = 7;
                                                animFrame = 7;
                                                animEnd = 7;
                                                playerState = 1;
                                            }
                                        }
                                    }
                                    // Landing returns an airborne player to the standing range. An
                                    // idle player whose 3 s have passed is reset to frame 0.
                                    if (velocityY == 0) {
                                        if (playerState == 1) {
                                            idleTime = System.currentTimeMillis();
                                            animFrame = animStart = idleAnimStart;
                                            animEnd = idleAnimEnd;
                                            playerState = 0;
                                        } else if (playerState == 0 && System.currentTimeMillis() - idleTime > 3000L) {
                                            idleTime = System.currentTimeMillis();
                                            animStart = 0;
                                            animFrame = 0;
                                            animEnd = 0;
                                            playerState = 0;
                                        }
                                        // Diagonal jump keys are consumed on landing, so each
                                        // press gives one jump.
                                        if (key == KEY_NUM1 || key == KEY_NUM3) {
                                            keyHeld = false;
                                        }
                                    } else if (animFrame == 7) {
                                        animStart = 8;
                                        animFrame = 8;
                                        animEnd = 8;
                                    }
                                }
                                // When moving up, the head cell is checked for ground types. A hit
                                // stops the rise, or kills the player if it is carried by a block
                                // or lift into the ceiling.
                                int headY = fromFixed(this.playerY);
                                if (headY < prevY) {
                                    if (playerState == 6) {
                                        headY += 8;
                                    }
                                    int headRow = headY / 16;
                                    byte ceiling = tileType(headRow * mapWidth + footCol);
                                    if (ceiling > 0 && ceiling < 7) {
                                        if (onCrusher && !dying) {
                                            killPlayer();
                                            dying = true;
                                        } else {
                                            if (playerState == 6) {
                                                this.playerY = toFixed(1, headRow * 16 + 8, 0);
                                            } else {
                                                this.playerY -= velocityY;
                                            }
                                            velocityY = 0;
                                            jumpBlocked = true;
                                        }
                                    } else if (velocityY < 0) {
                                        // Rising into the underside of a block or lift also stops
                                        // the player below it.
                                        for (int p = platformX.length - 1; p >= 0; p--) {
                                            if (platformType[p] != 0 && footX >= platformX[p]
                                                    && footX <= platformX[p] + 32 && headY > platformY[p]
                                                    && headY < platformY[p] + 32) {
                                                velocityY = 0;
                                                this.playerY = toFixed(1, platformY[p] + 32, 0);
                                                jumpBlocked = true;
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                            // The probe row is clamped so the two or three rows checked below stay
                            // inside the map.
                            int top = fromFixed(this.playerY);
                            int row = top / 16;
                            if (row + 2 >= mapHeight) {
                                row = mapHeight - 1 - 2;
                            }
                            int free = 1;
                            for (int p = platformX.length - 1; p >= 0; p--) {
                                // A block moving sideways whose leading edge is inside the
                                // player's width pushes the player along and sets onCrusher; while
                                // dying it only keeps hurtTime fresh.
                                if (platformType[p] == 1 && platformVX[p] != 0) {
                                    if (platformVX[p] > 0) {
                                        if (platformX[p] + 32 > this.playerX && platformX[p] + 32 < this.playerX + 26
                                                && top >= platformY[p] && top < platformY[p] + 32) {
                                            if (dying) {
                                                hurtTime = System.currentTimeMillis();
                                            } else {
                                                this.playerX = platformX[p] + 32;
                                                onCrusher = true;
                                            }
                                        }
                                    } else if (platformX[p] < this.playerX + 26 && platformX[p] > this.playerX
                                            && top >= platformY[p] && top < platformY[p] + 32) {
                                        if (dying) {
                                            hurtTime = System.currentTimeMillis();
                                        } else {
                                            this.playerX = platformX[p] - 26;
                                            onCrusher = true;
                                        }
                                    }
                                }
                            }
                            int leftEdge;
                            int rightEdge;
                            // Side probe edges within the sprite: x + 5 and x + 21 on land, x + 3
                            // and x + 29 when swimming.
                            if (playerState == 6) {
                                leftEdge = 3;
                                rightEdge = 29;
                            } else {
                                rightEdge = 21;
                                leftEdge = 5;
                            }
                            // The leading edge is picked from the movement direction, or from
                            // facing when the player did not move.
                            int frontX;
                            if (this.playerX > prevX) {
                                frontX = this.playerX + rightEdge;
                            } else if (this.playerX < prevX) {
                                frontX = this.playerX + leftEdge;
                            } else if (facing == 0) {
                                frontX = this.playerX + rightEdge;
                            } else {
                                frontX = this.playerX + leftEdge;
                            }
                            int frontCol = frontX / 16;
                            if (!onSlope) {
                                if (this.playerX < 0) {
                                    free = 0;
                                    pushVelocity = 0;
                                    this.playerX = 0;
                                } else if (this.playerX + 26 < mapPixelW) {
                                    // The 30 px body spans two rows, or three when its top is more
                                    // than 2 px into a row (top % 16 above 2). Swimming starts one
                                    // row lower and checks one row fewer.
                                    int rows = 2;
                                    if (14 - (16 - top % 16) > 0) {
                                        rows++;
                                    }
                                    if (playerState == 6) {
                                        row++;
                                        rows--;
                                    }
                                    int remaining = rows;
                                    while (remaining > 0) {
                                        byte tile = tileType(row * mapWidth + frontCol);
                                        // Types 1-3 block sideways movement; ground types 4-6 do
                                        // not. Unless the player stands on a platform, a block
                                        // pushing the player into a wall kills.
                                        if (tile > 0 && tile < 4) {
                                            if (!onCrusher || ridingPlatform != -1) {
                                                free = 0;
                                                pushVelocity = 0;
                                                if (this.playerX > prevX) {
                                                    // The leading edge is snapped to the cell border.
                                                    // Moving right into column 5 puts playerX at 80 - 21
                                                    // = 59.
                                                    this.playerX = frontCol * 16 - rightEdge;
                                                    break;
                                                }
                                                if (this.playerX < prevX) {
                                                    this.playerX = (frontCol + 1) * 16 - leftEdge;
                                                    break;
                                                }
                                                if (facing == 0) {
                                                    this.playerX = frontCol * 16 - rightEdge;
                                                    break;
                                                }
                                                this.playerX = (frontCol + 1) * 16 - leftEdge;
                                                break;
                                            }
                                            if (!dying) {
                                                killPlayer();
                                                dying = true;
                                            }
                                        }
                                        remaining--;
                                        row++;
                                    }
                                } else {
                                    free = 0;
                                    pushVelocity = 0;
                                    this.playerX = mapPixelW - 26;
                                }
                            }
                            // If no wall stopped the player, the sides of blocks and lifts are
                            // tested next, except the one being ridden, and the player is stopped
                            // at the block's edge.
                            if (free != 0) {
                                top += 15;
                                if (free != 0) {
                                    cameraFlag = 0;
                                }
                                if (free != 0) {
                                    int bottomReach;
                                    int topReach;
                                    if (playerState == 6) {
                                        bottomReach = 19;
                                        topReach = 10;
                                        top = top - 30 + 19;
                                    } else {
                                        top -= 15;
                                        bottomReach = 30;
                                        topReach = 3;
                                    }
                                    for (int p = platformX.length - 1; p >= 0; p--) {
                                        if (platformType[p] != 0 && ridingPlatform != p && frontX >= platformX[p]
                                                && frontX <= platformX[p] + 32 && top + bottomReach >= platformY[p]
                                                && top + topReach < platformY[p] + 32) {
                                            if (playerState == 6) {
                                                if (this.playerX + 16 <= platformX[p]
                                                        || this.playerX + 16 >= platformX[p] + 32) {
                                                    if (!dying) {
                                                        pushVelocity = 0;
                                                        if (this.playerX > prevX) {
                                                            this.playerX = platformX[p] - rightEdge;
                                                            break;
                                                        }
                                                        if (this.playerX < prevX) {
                                                            this.playerX = platformX[p] + 32 - leftEdge;
                                                            break;
                                                        }
                                                        if (facing == 0) {
                                                            this.playerX = platformX[p] - rightEdge;
                                                            break;
                                                        }
                                                        this.playerX = platformX[p] + 32 - leftEdge;
                                                        break;
                                                    }
                                                    hurtTime = System.currentTimeMillis();
                                                }
                                            } else if (this.playerX + 13 <= platformX[p]
                                                    || this.playerX + 13 >= platformX[p] + 32) {
                                                if (!dying) {
                                                    pushVelocity = 0;
                                                    if (this.playerX > prevX) {
                                                        this.playerX = platformX[p] - 21;
                                                        break;
                                                    }
                                                    if (this.playerX < prevX) {
                                                        this.playerX = platformX[p] + 32 - 5;
                                                        break;
                                                    }
                                                    if (facing == 0) {
                                                        this.playerX = platformX[p] - 21;
                                                        break;
                                                    }
                                                    this.playerX = platformX[p] + 32 - 5;
                                                    break;
                                                }
                                                hurtTime = System.currentTimeMillis();
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {}
                    // A block or lift moving down whose bottom is between the standing player's
                    // top and feet, over the player's centre, crushes the player.
                    if (velocityY == 0) {
                        int top = fromFixed(this.playerY);
                        for (int p = platformX.length - 1; p >= 0; p--) {
                            if (platformType[p] != 0 && this.playerX + 13 < platformX[p] + 32
                                    && platformX[p] < this.playerX + 13 && platformY[p] + 32 > top
                                    && platformY[p] + 32 < top + 30 && platformVY[p] > 0 && !dying) {
                                dying = true;
                                killPlayer();
                            }
                        }
                    }
                    // Objects are visited from the last down, which is what the swap-with-last
                    // removal below relies on.
                    int playerBottom = fromFixed(this.playerY) + 30;
                    for (int o = objectCount - 1; o >= 0; o--) {
                        byte type = objType[o];
                        switch (type) {
                            case 4:
                            case 12:
                            case 13:
                            case 14:
                            case 15:
                            case 16:
                                // Flying shots advance by their speed. Hitting a wall cell (type
                                // 1) at mid-height on the leading edge spawns an explosion and
                                // moves the local x far away so the range test removes the shot.
                                if (objState[o] > 0) {
                                    int x = objX[o] += objVelocity[o];
                                    int y = objY[o];
                                    byte front;
                                    if (objVelocity[o] > 0) {
                                        front = OBJECT_W[type];
                                    } else {
                                        front = 0;
                                    }
                                    if (x + OBJECT_W[type] >= 0 && x + OBJECT_W[type] < mapPixelW
                                            && tileType((y + OBJECT_H[type] / 2) / 16 * mapWidth
                                                    + (x + front) / 16) == 1) {
                                        addObject((byte) 21, (byte) 0, x + front / 2, y + OBJECT_H[type] / 2, -1);
                                        x = -176;
                                    }
                                    // Shots more than 88 px left or right of the player are
                                    // removed.
                                    if (x <= this.playerX + 88 && x >= this.playerX - 88) {
                                        // Only player shots (state 1) of types 4, 12 and 14 damage
                                        // enemies, dealing 1, 2 or 3. The hit box is 16 px square
                                        // against the enemy box narrowed by 5 px on each side.
                                        if (objState[o] == 1 && (type == 4 || type == 12 || type == 14)) {
                                            int hit = 0;
                                            for (int en = enemyX.length - 1; en >= 0; en--) {
                                                if (enemyHealth[en] > 0) {
                                                    byte kind = enemyKind[en];
                                                    if (x <= enemyX[en] + ENEMY_W[kind] - 5
                                                            && x + 16 >= enemyX[en] + 5
                                                            && y <= enemyY[en] + ENEMY_H[kind]
                                                            && y + 16 >= enemyY[en]) {
                                                        int damage;
                                                        if (type == 12) {
                                                            damage = 2;
                                                        } else if (type == 14) {
                                                            damage = 3;
                                                        } else {
                                                            damage = 1;
                                                        }
                                                        damageEnemy(en, kind, damage);
                                                        addObject((byte) 21, (byte) 0, x + front / 2,
                                                                y + OBJECT_H[type] / 2, -1);
                                                        en = -1;
                                                        hit = 1;
                                                        removeObject(o);
                                                        // When the removed slot was not the last, o++
                                                        // cancels the loop's decrement, so slot o, which now
                                                        // holds the former last entry, is visited again.
                                                        if (o != objectCount) {
                                                            o++;
                                                        }
                                                    }
                                                }
                                            }
                                            if (hit != 0) {
                                                continue;
                                            }
                                        }
                                        break;
                                    }
                                    removeObject(o);
                                    if (o != objectCount) {
                                        o++;
                                    }
                                    continue;
                                }
                            case 0:
                            case 1:
                            case 2:
                            case 3:
                            case 5:
                            case 6:
                                // Dropped items and resting shots fall with gravity; the fall
                                // stops on a wall cell (type 1) under their centre.
                                if (objVelocity[o] != 0) {
                                    objVelocity[o] += GRAVITY;
                                    objY[o] += fromFixed(objVelocity[o]);
                                    int bottom = objY[o] + OBJECT_H[type];
                                    int row = bottom / 16;
                                    int col = (objX[o] + (OBJECT_W[type] >> 1)) / 16;
                                    if (objVelocity[o] > 0 && tileType(row * mapWidth + col) == 1) {
                                        objVelocity[o] = 0;
                                        objY[o] = row * 16 - OBJECT_H[type];
                                    }
                                }
                                break;
                            case 8:
                                {
                                    byte width;
                                    byte height;
                                    if (type == 10) {
                                        width = 32;
                                        height = 32;
                                    } else {
                                        width = HAZARD_W;
                                        height = HAZARD_H;
                                    }
                                    if (Math.abs(this.playerX + 13 - objX[o] - width / 2) < 20
                                            && playerBottom > objVelocity[o]
                                            && playerBottom - 30 <= objTime[o] + height) {
                                        if (objState[o] == 0) {
                                            objState[o] = 1;
                                        }
                                    } else if (objState[o] == 2) {
                                        objState[o] = 3;
                                    }
                                    // This lift-like hazard moves 3 px per frame toward
                                    // objVelocity while the player is near and 2 px per frame back
                                    // to objTime afterwards, like the lift states.
                                    if (objState[o] == 1) {
                                        objY[o] -= 3;
                                        if (objY[o] <= objVelocity[o]) {
                                            objState[o] = 2;
                                            objY[o] = objVelocity[o];
                                        }
                                        break;
                                    }
                                    if (objState[o] == 3) {
                                        objY[o] += 2;
                                        if (objY[o] >= objTime[o]) {
                                            objState[o] = 0;
                                            objY[o] = (int) objTime[o];
                                        }
                                    }
                                    break;
                                }
                            case 9:
                                {
                                    byte width;
                                    byte height;
                                    if (type == 18) {
                                        width = 32;
                                        height = 32;
                                    } else {
                                        width = HAZARD_W;
                                        height = HAZARD_H;
                                    }
                                    if (Math.abs(this.playerX + 13 - objX[o] - width / 2) < 20
                                            && playerBottom <= objVelocity[o] + height
                                            && playerBottom - 30 > objTime[o]) {
                                        if (objState[o] == 0) {
                                            objState[o] = 1;
                                        }
                                    } else if (objState[o] == 2) {
                                        objState[o] = 3;
                                    }
                                    // The mirrored hazard travels down to objVelocity and back up
                                    // to objTime.
                                    if (objState[o] == 1) {
                                        objY[o] += 3;
                                        if (objY[o] > objVelocity[o]) {
                                            objState[o] = 2;
                                            objY[o] = objVelocity[o];
                                        }
                                        break;
                                    }
                                    if (objState[o] == 3) {
                                        objY[o] -= 2;
                                        if (objY[o] <= objTime[o]) {
                                            objState[o] = 0;
                                            objY[o] = (int) objTime[o];
                                        }
                                    }
                                    break;
                                }
                            // Splashes and explosions skip movement and player contact.
                            case 11:
                            case 20:
                            case 21:
                                continue;
                            // Moves right 1 px per frame and jumps back to objTime once past
                            // objVelocity.
                            case 22:
                                if (objX[o] >= objVelocity[o]) {
                                    objX[o] = (int) objTime[o];
                                    break;
                                }
                                objX[o]++;
                                break;
                            case 60:
                                // Patrols between objTime and objVelocity, using the sign of
                                // objState as direction.
                                if (objState[o] > 0) {
                                    objX[o]++;
                                } else {
                                    objX[o]--;
                                }
                                if (objX[o] > objVelocity[o]) {
                                    objState[o] = (byte) -objState[o];
                                    break;
                                }
                                if (objX[o] < objTime[o]) {
                                    objState[o] = (byte) -objState[o];
                                }
                                break;
                            default:
                                break;
                        }
                        if (playerState < 14) {
                            int x = objX[o];
                            int y = objY[o];
                            // Contact uses the player's box from x + 5 to x + 21 and the full 30
                            // px height.
                            if (x <= this.playerX + 21 && this.playerX + 5 <= x + OBJECT_W[type] && y <= playerBottom
                                    && playerBottom - 30 <= y + OBJECT_H[type]) {
                                int remove = 1;
                                switch (objType[o]) {
                                    case 0:
                                        pickupTime = System.currentTimeMillis();
                                        pickupType = objType[o];
                                        gems++;
                                        hudDirty = true;
                                        break;
                                    case 1:
                                        pickupTime = System.currentTimeMillis();
                                        pickupType = objType[o];
                                        keys++;
                                        hudDirty = true;
                                        break;
                                    case 2:
                                        pickupTime = System.currentTimeMillis();
                                        pickupType = objType[o];
                                        health += 20;
                                        if (health > 100) {
                                            health = 100;
                                        }
                                        hudDirty = true;
                                        break;
                                    case 3:
                                        // Type 3 adds a life, except on the last map, where
                                        // touching it ends the game with text 22.
                                        if (level == mapCount - 1) {
                                            showMessage((byte) 22, (byte) 22, (byte) 24);
                                            requestMusic((byte) 1, (byte) 1);
                                            return;
                                        }
                                        pickupTime = System.currentTimeMillis();
                                        pickupType = objType[o];
                                        lives++;
                                        hudDirty = true;
                                        break;
                                    case 4:
                                    case 5:
                                    case 6:
                                        pickupTime = System.currentTimeMillis();
                                        pickupType = objType[o];
                                        // Resting items of types 4-6 (state 0) add 5 ammo to the
                                        // matching weapon; enemy shots (state 2) hurt with half
                                        // their speed as push direction.
                                        if (objState[o] == 0) {
                                            ammo[objType[o] - 4] += 5;
                                            hudDirty = true;
                                            break;
                                        }
                                        if (objState[o] == 2) {
                                            hurtPlayer(10, objVelocity[o] / 2);
                                        }
                                        break;
                                    case 7:
                                        // A sign shows text 34 plus its number and, like pickups,
                                        // is removed after being touched.
                                        showMessage((byte) (34 + objState[o]), gameState, gameState);
                                        break;
                                    case 8:
                                    case 9:
                                    case 22:
                                    case 23:
                                    case 60:
                                        // Hazards hurt but stay; invulnerability after a hit stops
                                        // repeated damage for 2 s.
                                        hurtPlayer(10, 2);
                                        remove = 0;
                                        break;
                                    case 10:
                                    case 18:
                                        // Lift objects hold the player on their top instead of
                                        // hurting.
                                        if (this.playerX + 13 >= x && this.playerX + 13 <= x + 32 && playerBottom >= y
                                                && playerBottom < y + 32) {
                                            this.playerY = toFixed(1, y - 30, 0);
                                        }
                                        remove = 0;
                                        break;
                                    case 12:
                                        remove = 0;
                                        break;
                                    case 13:
                                    case 15:
                                    case 16:
                                        hurtPlayer(10, objVelocity[o] / 2);
                                        break;
                                    default:
                                        break;
                                }
                                if (remove != 0) {
                                    removeObject(o);
                                    if (o != objectCount) {
                                        o++;
                                    }
                                }
                            }
                        }
                    }
                    int middle;
                    int playerTop = middle = fromFixed(this.playerY);
                    middle += 15;
                    for (int en = enemyX.length - 1; en >= 0; en--) {
                        if (enemyTime[en] >= 0L || System.currentTimeMillis() + enemyTime[en] >= 500L) {
                            byte kind = enemyKind[en];
                            // Frames below -10 are removed enemies; -12 is the value used for
                            // removal.
                            if (enemyFrame[en] >= -10) {
                                byte width = ENEMY_W[kind];
                                byte height = ENEMY_H[kind];
                                switch (kind) {
                                    case 0:
                                    case 1:
                                    case 3:
                                        {
                                            // Walking kinds move by their speed and react to the
                                            // cell at their front bottom. Touching the player's
                                            // box with their centre costs 20 health and pushes the
                                            // player in their walking direction.
                                            int x = enemyX[en] += enemyVX[en];
                                            int y = enemyY[en] += enemyVY[en];
                                            enemyHitTile(en, x, y);
                                            int centerX = x + (ENEMY_W[kind] >> 1);
                                            int centerY = y + (ENEMY_H[kind] >> 1);
                                            int top = fromFixed(this.playerY);
                                            if (centerX > this.playerX && centerX < this.playerX + 26 && centerY > top
                                                    && centerY < top + 30) {
                                                hurtPlayer(20, enemyVX[en]);
                                            }
                                            break;
                                        }
                                    case 2:
                                        {
                                            // The hanging kind drops 3 px per frame toward enemyVY
                                            // while the player is below it within 20 px
                                            // horizontally, and climbs back 2 px per frame to
                                            // enemyVX afterwards. Its contact costs 20 health with
                                            // no push.
                                            if (Math.abs(this.playerX + 13 - enemyX[en] - width / 2) < 20
                                                    && playerTop <= enemyVY[en] + height
                                                    && playerTop - 30 > enemyVX[en]) {
                                                if (enemyTime[en] == 0L) {
                                                    enemyTime[en] = 1L;
                                                }
                                            } else if (enemyTime[en] == 2L) {
                                                enemyTime[en] = 3L;
                                            }
                                            if (enemyTime[en] == 1L) {
                                                enemyY[en] += 3;
                                                if (enemyY[en] > enemyVY[en]) {
                                                    enemyTime[en] = 2L;
                                                    enemyY[en] = enemyVY[en];
                                                }
                                            } else if (enemyTime[en] == 3L) {
                                                enemyY[en] -= 2;
                                                if (enemyY[en] <= enemyVX[en]) {
                                                    enemyTime[en] = 0L;
                                                    enemyY[en] = enemyVX[en];
                                                }
                                            }
                                            int x = enemyX[en];
                                            int y = enemyY[en];
                                            int centerX = x + (ENEMY_W[kind] >> 1);
                                            int centerY = y + (ENEMY_H[kind] >> 1);
                                            int top = fromFixed(this.playerY);
                                            if (centerX > this.playerX && centerX < this.playerX + 26 && centerY > top
                                                    && centerY < top + 30) {
                                                hurtPlayer(20, 0);
                                            }
                                            break;
                                        }
                                    case 4:
                                    case 5:
                                    case 6:
                                    case 7:
                                        {
                                            // A shooter fires when the player is visible, roughly
                                            // level with it, 40 to 70 px away horizontally and at
                                            // least 2.5 s after its last shot. It turns toward the
                                            // player and starts frame 4; paint spawns the shot at
                                            // frame 5. Otherwise it walks while in its walking
                                            // frames.
                                            int dx = enemyX[en] + (width >> 1) - (this.playerX + 13);
                                            if (Math.abs(enemyY[en] + (ENEMY_H[kind] >> 1) - middle) < 3 * ENEMY_H[kind]
                                                    && Math.abs(dx) < 70 && Math.abs(dx) > 40 && playerVisible
                                                    && System.currentTimeMillis() - enemyTime[en] > 2500L
                                                    && enemyFrame[en] < 4) {
                                                if (dx < 0) {
                                                    enemyVX[en] = 1;
                                                } else {
                                                    enemyVX[en] = -1;
                                                }
                                                enemyFrame[en] = 4;
                                                enemyTime[en] = System.currentTimeMillis();
                                                break;
                                            }
                                            if (enemyFrame[en] < 4) {
                                                enemyHitTile(en, enemyX[en] += enemyVX[en], enemyY[en] += enemyVY[en]);
                                            }
                                            break;
                                        }
                                    default:
                                        break;
                                }
                            }
                        }
                    }
                    if (playerState != 14) {
                        // Holding down for over 500 ms while standing shifts the view down 8 px
                        // per frame up to 32 px. The player is moved only around the scrollView
                        // call, because scrollView derives the view from the player position.
                        if (keyHeld && key == 6 && System.currentTimeMillis() - keyTime > 500L && velocityY == 0) {
                            int oldY = this.playerY;
                            int dy = fromFixed(this.playerY) - prevY;
                            if (lookDown < 32) {
                                lookDown += 8;
                                this.playerY += toFixed(1, lookDown, 0);
                                scrollView(this.playerX - prevX, 8 + dy);
                            } else {
                                this.playerY += toFixed(1, lookDown, 0);
                                scrollView(this.playerX - prevX, dy);
                            }
                            this.playerY = oldY;
                        } else if (keyHeld && key == KEY_NUM9 && System.currentTimeMillis() - keyTime > 500L
                                && velocityY == 0) {
                            int oldX = this.playerX;
                            int dx = this.playerX - prevX;
                            if (lookSide < 32) {
                                lookSide += 8;
                                this.playerX += lookSide;
                                scrollView(8 + dx, fromFixed(this.playerY) - prevY);
                            } else {
                                this.playerX += lookSide;
                                scrollView(dx, fromFixed(this.playerY) - prevY);
                            }
                            this.playerX = oldX;
                        } else if (keyHeld && key == KEY_NUM7 && System.currentTimeMillis() - keyTime > 500L
                                && velocityY == 0) {
                            int oldX = this.playerX;
                            int dx = this.playerX - prevX;
                            if (lookSide > -32) {
                                lookSide -= 8;
                                this.playerX += lookSide;
                                scrollView(-8 + dx, fromFixed(this.playerY) - prevY);
                            } else {
                                this.playerX += lookSide;
                                scrollView(dx, fromFixed(this.playerY) - prevY);
                            }
                            this.playerX = oldX;
                        } else if (lookDown == 0 && lookSide == 0) {
                            scrollView(this.playerX - prevX, fromFixed(this.playerY) - prevY);
                        } else {
                            // ease the view back after looking around
                            int dx = this.playerX - prevX;
                            int dy = fromFixed(this.playerY) - prevY;
                            if (lookDown != 0) {
                                dy -= 8;
                                lookDown -= 8;
                            }
                            if (lookSide > 0) {
                                dx -= 8;
                                lookSide -= 8;
                            }
                            if (lookSide < 0) {
                                dx += 8;
                                lookSide += 8;
                            }
                            int oldY = this.playerY;
                            int oldX = this.playerX;
                            this.playerY += toFixed(1, lookDown, 0);
                            this.playerX += lookSide;
                            scrollView(dx, dy);
                            this.playerY = oldY;
                            this.playerX = oldX;
                        }
                    }
                    return;
                }
        }
    }

    /**
     * The first press sets -9200 (about 2.2 px per frame up). While airborne and still rising,
     * each held frame adds -9500 until the speed passes -28500: with GRAVITY applied after, the
     * speeds run -6252, -12804, -19356, -25908 and -32460, and then jumpBlocked stops the boost.
     */
    public void jump() {
        if (playerState != 1) {
            velocityY = -9200;
            ridingPlatform = -1;
            animStart = 7;
            animFrame = 7;
            animEnd = 7;
            playerState = 1;
        } else if (velocityY > -28500 && velocityY <= 0 && !jumpBlocked) {
            velocityY -= 9500;
        } else {
            jumpBlocked = true;
        }
    }

    /**
     * Probes the cell at the enemy's leading edge, 1 px inside, on its bottom row. A wall (1)
     * reverses it, and arrows 8-11 set 2 px per frame up, down, left or right. An enemy at x 32 of
     * width 24 moving right probes column (32 - 1 + 24) / 16 = 3.
     */
    public void enemyHitTile(int enemy, int x, int y) {
        int col;
        if (enemyVX[enemy] > 0) {
            col = (x - 1 + ENEMY_W[enemyKind[enemy]]) / 16;
        } else {
            col = (x + 1) / 16;
        }
        switch (tileType((y + ENEMY_H[enemyKind[enemy]] - 1) / 16 * mapWidth + col)) {
            case 1:
                enemyVX[enemy] = -enemyVX[enemy];
                break;
            case 8:
                enemyVX[enemy] = 0;
                enemyVY[enemy] = -2;
                break;
            case 9:
                enemyVX[enemy] = 0;
                enemyVY[enemy] = 2;
                break;
            case 10:
                enemyVX[enemy] = -2;
                enemyVY[enemy] = 0;
                break;
            case 11:
                enemyVX[enemy] = 2;
                enemyVY[enemy] = 0;
                break;
            default:
                break;
        }
    }

    // uses a door or a lever next to the player
    private void interact() {
        // Works only while standing still vertically. It scans a 2x2 cell area: columns col - 1
        // and col around the player's centre, and rows row and row - 1, where row is the cell
        // below the player's middle. The first door or lever found is used.
        if (velocityY != 0) {
            return;
        }
        int col = (playerX + 13) / 16;
        int row = (fromFixed(playerY) + 15) / 16 + 1;
        // Keeps the scanned column col - 1 at 1 or more.
        if (col <= 1) {
            col = 2;
        }
        cutsceneType = -1;
        for (int r = row; r >= row - 1; r--) {
            int rowStart = r * mapWidth;
            for (int c = col - 1; c < col + 1; c++) {
                byte tile = tileType(rowStart + c);
                if (tile == 13) {
                    int pos = rowStart + c;
                    // The door's link number picks its slot pair; whichever slot holds this door
                    // becomes doorFrom and the other doorTo.
                    int link = readLinkIndex(pos) << 1;
                    if (doorLinks[link] == pos) {
                        doorTo = doorLinks[link + 1];
                        doorFrom = doorLinks[link];
                    } else {
                        doorTo = doorLinks[link];
                        doorFrom = doorLinks[link + 1];
                    }
                    // A locked door (type 25 on its right) needs a key. Opening it clears the lock
                    // type at both ends and starts the darkness animation from 0; an unlocked door
                    // starts fully dark at 32.
                    if (tileType(pos + 1) == 25) {
                        if (keys == 0) {
                            showMessage((byte) 18, gameState, gameState);
                            return;
                        }
                        keys--;
                        mapTileData[pos + 1] &= 0x80;
                        mapTileData[doorTo + 1] &= 0x80;
                        fadeStep = 0;
                        hudDirty = true;
                    } else {
                        fadeStep = 32;
                    }
                    // The last slot pair is the exit, which ends the level instead of teleporting.
                    if (link >= doorLinks.length - 2) {
                        doorTo = -1;
                    }
                    velocityY = 0;
                    pushVelocity = 0;
                    gameState = 13;
                    return;
                }
                if (tile == 12) {
                    // A lever needs a gem. Using it marks it used, clears its type so it cannot be
                    // used again, and starts a camera cutscene toward its target.
                    if (gems == 0) {
                        showMessage((byte) 23, gameState, gameState);
                        return;
                    }
                    for (int lever = 0; lever < leverCount; lever++) {
                        if (c == leverX[lever] / 16 && r == leverY[lever] / 16) {
                            leverUsed[lever] = true;
                            break;
                        }
                    }
                    mapTileData[rowStart + c] &= 0x80;
                    gems--;
                    hudDirty = true;
                    rowStart += c;
                    int target = readLinkIndex(rowStart);
                    savedX = playerX;
                    savedY = playerY;
                    switch (tileType(rowStart + 1)) {
                        case 7:
                            cutsceneTarget = (byte) target;
                            // The camera target is the platform's centre plus 22 px, and 34 px
                            // above its middle row.
                            cutsceneTargetX = platformX[target] + 16 + 22;
                            if (platformType[target] == 0) {
                                cutsceneTargetY = toFixed(1, platformY[target] + 8 - 34, 0);
                            } else {
                                cutsceneTargetY = toFixed(1, platformY[target] + 16 - 34, 0);
                            }
                            cutsceneType = 2;
                            break;
                        case 23:
                            cutsceneType = 1;
                            cutsceneTarget = (byte) target;
                            // A switch target frames the 2x2 block at switchTargets[target] the
                            // same way.
                            cutsceneTargetX = switchTargets[target] % mapWidth * 16 + 22;
                            cutsceneTargetY = toFixed(1, switchTargets[target] / mapWidth * 16 - 34, 0);
                            mapTileData[rowStart] &= 0x80;
                            break;
                        default:
                            break;
                    }
                    if (cutsceneTargetX < 0) {
                        cutsceneTargetX = 0;
                    }
                    if (cutsceneTargetY < 0) {
                        cutsceneTargetY = 0;
                    }
                    cutsceneStart = 0L;
                    gameState = 10;
                    fadeStep = 0;
                    // loadStep becomes the camera speed, starting at 1 px per frame.
                    loadStep = 1;
                    menuIndex = 0;
                }
            }
        }
    }

    /**
     * Push speed is (direction >> 1) * GRAVITY * 7, so a direction of 2 gives 20636 (about 5 px
     * per frame) and -2 gives -20636. Direction 1 gives 0 and -1 gives -20636. Damage doubles on
     * level 2. A surviving player blinks invulnerable for 2 s; at 0 health killPlayer runs.
     */
    private void hurtPlayer(int damage, int direction) {
        if (health > 0 && !invulnerable && playerState < 14) {
            int oldFacing = this.facing;
            pushVelocity = (direction >> 1) * GRAVITY * 7;
            if (level == 2) {
                damage *= 2;
            }
            damageShown = (byte) damage;
            health -= damage;
            damageTime = System.currentTimeMillis();
            hudDirty = true;
            // Outside water and in frame 0, the player turns to face the push's origin and shows
            // frame 0.
            if (playerState != 6 && animFrame == 0) {
                if (pushVelocity <= 0) {
                    this.facing = 10;
                } else {
                    this.facing = 0;
                }
                animStart = 0;
                animFrame = 0;
                animEnd = 0;
            }
            if (health <= 0) {
                this.facing = oldFacing;
                health = 0;
            } else {
                playerVisible = false;
                invulnerable = true;
                hurtTime = System.currentTimeMillis();
            }
            if (health <= 0) {
                killPlayer();
            }
        }
    }

    /**
     * Ignored once already dead. It takes a life and sets gameState 2, which keeps update()
     * running but input off. A swimmer switches to state 15 with frame 3; otherwise state 14 plays
     * death frames 0-1. hurtTime starts the 2 s respawn timer.
     */
    private void killPlayer() {
        if (playerState >= 14) {
            return;
        }
        hudDirty = false;
        fadeStep = 0;
        lives--;
        gameState = 2;
        if (playerState == 6) {
            playerState = 15;
            animStart = 3;
            animFrame = 3;
            animEnd = 3;
        } else {
            playerState = 14;
            animStart = 0;
            animFrame = 0;
            animEnd = 1;
        }
        animCounter = 0;
        keyHeld = false;
        hurtTime = System.currentTimeMillis();
    }

    /**
     * An enemy at 0 health or less ignores further hits. A kill either explodes at once
     * (ENEMY_DEATH_FRAME 100) or plays the death frames. The drop spawns at the enemy's centre,
     * tossed up at -25000 (about 6 px per frame), and falls with gravity.
     */
    private void damageEnemy(int enemy, int kind, int damage) {
        if (enemyHealth[enemy] <= 0) {
            return;
        }
        enemyHealth[enemy] -= damage;
        if (enemyHealth[enemy] <= 0) {
            int x = enemyX[enemy];
            int y = enemyY[enemy];
            hudDirty = true;
            if (ENEMY_DEATH_FRAME[kind] == 100) {
                // Kinds without death frames vanish at once, replaced by an explosion at their
                // centre.
                enemyFrame[enemy] = -12;
                addObject((byte) 21, (byte) 0, enemyX[enemy] + ENEMY_W[kind] / 2, y + ENEMY_H[kind] / 2, -1);
            } else {
                enemyFrame[enemy] = ENEMY_DEATH_FRAME[kind];
            }
            enemyTime[enemy] = System.currentTimeMillis();
            // The drop uses a free object slot; when the arrays are full the drop is kept for a
            // later kill.
            if (enemyDrop[enemy] >= 0 && objectCount < objType.length) {
                objType[objectCount] = enemyDrop[enemy];
                objX[objectCount] = x + (ENEMY_W[kind] >> 1) - (OBJECT_W[enemyDrop[enemy]] >> 1);
                objY[objectCount] = y + (ENEMY_H[kind] >> 1);
                objVelocity[objectCount] = -25000;
                objState[objectCount] = 0;
                objTime[objectCount] = System.currentTimeMillis();
                enemyDrop[enemy] = -1;
                objectCount++;
            }
        }
    }

    // swaps a 2x2 block of tiles with the stored replacement tiles
    private void swapBlock(int pos, int source) {
        // Offsets of the 2x2 block: the cell, its right neighbour, and the two cells below them.
        byte[] offsets = {0, 1, mapWidth, (byte) (mapWidth + 1)};
        for (int i = 0; i < 4; i++) {
            blockTiles[8 + i] = mapTiles[pos + offsets[i]];
            if (mapTileData[pos + offsets[i]] < 0) {
                blockTiles[8 + i] |= 0x80;
            }
            // A negative replacement byte carries the mirror flag, which is moved into bit 7 of
            // the data byte. The tile type becomes 0, so swapped cells stop colliding.
            if (blockTiles[source + i] >= 0) {
                mapTiles[pos + offsets[i]] = blockTiles[source + i];
                mapTileData[pos + offsets[i]] = 0;
            } else {
                mapTiles[pos + offsets[i]] = (byte) (blockTiles[source + i] & 0x7f);
                mapTileData[pos + offsets[i]] = -128;
            }
        }
        System.gc();
        redrawView();
    }

    /**
     * Draws the four saved cells from blockTiles 8-11 as a 2x2 block at (x, y), mirroring those
     * whose bit 7 is set.
     */
    private void drawSwappedBlock(Graphics graphics, DirectGraphics directGraphics, int x, int y) {
        for (int i = 0; i < 4; i++) {
            int tileX = x + i % 2 * 16;
            int tileY = y + i / 2 * 16;
            if (blockTiles[8 + i] >= 0) {
                graphics.drawImage(tileImages[blockTiles[8 + i]], tileX, tileY, 0);
            } else {
                directGraphics.drawImage(tileImages[blockTiles[8 + i] & 0x7f], tileX, tileY, 0,
                        DirectGraphics.FLIP_HORIZONTAL);
            }
        }
    }

    /**
     * Fills the slot with the last object, so order is not kept; callers iterating must revisit
     * the slot.
     */
    private void removeObject(int index) {
        objectCount--;
        objType[index] = objType[objectCount];
        objX[index] = objX[objectCount];
        objY[index] = objY[objectCount];
        objVelocity[index] = objVelocity[objectCount];
        objState[index] = objState[objectCount];
        objTime[index] = objTime[objectCount];
    }

    /**
     * Appends an object stamped with the current time; the request is dropped when every slot is
     * in use.
     */
    private void addObject(byte type, byte state, int x, int y, int velocity) {
        if (objectCount == objType.length) {
            return;
        }
        objType[objectCount] = type;
        objX[objectCount] = x;
        objY[objectCount] = y;
        objVelocity[objectCount] = velocity;
        objState[objectCount] = state;
        objTime[objectCount] = System.currentTimeMillis();
        objectCount++;
    }

    // two-digit link number stored in the two tiles above the given position
    private int readLinkIndex(int pos) {
        // Link number from the two digit tiles (types 30-39) directly above pos and above its
        // right neighbour: tiles 31 and 34 give 14.
        int above = pos - mapWidth;
        return (tileType(above) - 30) * 10 + tileType(above + 1) - 30;
    }

    /**
     * Tile type of a cell, without the mirror bit; pos must be inside the map.
     */
    private byte tileType(int pos) {
        return (byte) (mapTileData[pos] & 0x7f);
    }

    /**
     * Returns the position of kind in the tile set's TILE_SET_ENEMIES row, which is its enemyImages
     * index. Returns 100 when the set has no sprite for that kind.
     */
    private static final byte enemySpriteIndex(int kind, int tileSet) {
        byte index;
        for (index = 0; index < TILE_SET_ENEMIES[tileSet].length && TILE_SET_ENEMIES[tileSet][index] != kind;
                index++) {}
        if (index == TILE_SET_ENEMIES[tileSet].length) {
            return 100;
        }
        return index;
    }

    /**
     * Drops images and map data so the heap can be reclaimed before the game exits.
     */
    private void freeResources() {
        ammo = null;
        blockTiles = null;
        tileImages = null;
        mapTileData = null;
        mapTiles = null;
        borderImage = null;
        if (objectImages != null) {
            for (int i = 0; i < objectImages.length; i++) {
                if (objectImages[i] != null) {
                    objectImages[i] = null;
                }
            }
            objectImages = null;
        }
        if (armImages != null) {
            for (int i = 0; i < armImages.length; i++) {
                if (armImages[i] != null) {
                    armImages[i] = null;
                }
            }
            armImages = null;
        }
        fontImage = null;
        System.gc();
    }

    /**
     * Releases all level arrays and images, with collections in between to free memory before the
     * next level loads.
     */
    private void freeLevel() {
        mapTiles = null;
        mapTileData = null;
        platformX = null;
        platformY = null;
        platformVX = null;
        platformVY = null;
        platformStopped = null;
        platformType = null;
        liftState = null;
        fallBlockX = null;
        fallBlockY = null;
        fallBlockShake = null;
        fallBlockTime = null;
        doorLinks = null;
        switchTargets = null;
        objType = null;
        objState = null;
        objX = null;
        objY = null;
        objVelocity = null;
        objTime = null;
        enemyKind = null;
        enemySprite = null;
        enemyHealth = null;
        enemyDrop = null;
        enemyX = null;
        enemyY = null;
        enemyVX = null;
        enemyVY = null;
        enemyTime = null;
        enemyFrame = null;
        leverY = null;
        leverX = null;
        leverUsed = null;
        System.gc();
        torchX = null;
        torchY = null;
        viewGraphics = null;
        viewBuffer = null;
        viewDirectGraphics = null;
        torchImage2 = null;
        torchImage1 = null;
        waterImage = null;
        playerImage = null;
        swimImage = null;
        deathImage = null;
        if (enemyImages != null) {
            for (int i = 0; i < enemyImages.length; i++) {
                enemyImages[i] = null;
            }
        }
        enemyImages = null;
        System.gc();
        if (tileImages != null) {
            for (int i = 0; i < tileImages.length; i++) {
                tileImages[i] = null;
            }
            tileImages = null;
        }
        platformImage = null;
        altPlatformImage = null;
        liftImage = null;
        System.gc();
    }

    /**
     * Records input rather than acting on it. In game over (11) any key goes to the title menu.
     * Otherwise a held key blocks new presses. Key -7 in play opens the pause menu, and outside
     * play the soft keys are passed on to menus. In play and menus, keys map to action codes read
     * by update() and handleMenuInput().
     */
    public void keyPressed(int keyCode) {
        int gameAction = getGameAction(keyCode);
        switch (gameState) {
            case 11:
                paused = false;
                openMenu((byte) 115);
                menuIndex = 0;
                freeLevel();
                requestMusic((byte) 0, (byte) 1);
                return;
            case 25:
                showMessage((byte) 18, gameState, gameState);
                return;
            case 26:
                gameState = 22;
                nextState = 24;
                return;
            default:
                if (keyHeld) {
                    return;
                }
                lastKey = this.key;
                this.key = 0;
                keyTime = System.currentTimeMillis();
                if (keyCode == -7 || keyCode == -6) {
                    if (gameState == 1) {
                        if (keyCode == -7) {
                            nextState = gameState;
                            paused = true;
                            openMenu((byte) 105);
                            return;
                        }
                    } else if (gameState != 28) {
                        this.key = keyCode;
                        keyHeld = true;
                        return;
                    }
                }
                // Outside play and menus, only the message box (28) reacts to keys.
                if (gameState != 1 && gameState < 101) {
                    if (gameState == 28) {
                        if (keyCode == -7) {
                            fadeStep = 0;
                            gameState = nextState;
                            nextState = returnState;
                            textOffsets = null;
                            System.gc();
                        }
                        // savedX is the next page, or 0 on the last, so fadeStep >= savedX means
                        // the last page is shown. Key -7 closes the box at any page. On the last
                        // page other keys close only text 22, and earlier pages advance on any
                        // key. Resetting boxWidth makes the next paint measure and draw again.
                        if (fadeStep >= savedX) {
                            if (textIndex != 22) {
                                if (keyCode != -7) {
                                    return;
                                }
                            } else {
                                fadeStep = 0;
                                gameState = nextState;
                                nextState = returnState;
                                textOffsets = null;
                                System.gc();
                            }
                        } else {
                            fadeStep++;
                        }
                        boxHeight = 0;
                        boxWidth = 0;
                        menuActive = true;
                        keyHeld = false;
                    }
                } else {
                    keyHeld = true;
                    this.key = keyCode;
                    switch (keyCode) {
                        case -7:
                            this.key = -7;
                            keyHeld = true;
                            break;
                        case -6:
                            // Key -6 cycles the weapon 4, 5, 6 and back to 4.
                            if (weapon == 6) {
                                weapon = 4;
                            } else {
                                weapon++;
                            }
                            this.key = -6;
                            keyHeld = false;
                            break;
                        case KEY_STAR:
                            if (gameState < 101) {
                                interact();
                            }
                            keyHeld = false;
                            break;
                        case KEY_NUM1:
                        case KEY_NUM3:
                            // Pressing a diagonal key in the air only stops further jump boost.
                            if (velocityY != 0) {
                                jumpBlocked = true;
                            }
                            break;
                        case KEY_NUM2:
                            if (velocityY != 0 && playerState != 6) {
                                jumpBlocked = true;
                                keyHeld = false;
                                break;
                            }
                            this.key = 1;
                            keyHeld = true;
                            break;
                        case KEY_NUM4:
                            // Starting to walk switches the standing animation to the walk frames
                            // 1-6.
                            if (gameState < 101) {
                                if (playerState == 0) {
                                    animStart = 1;
                                    animFrame = 1;
                                    animEnd = 6;
                                }
                                idleAnimStart = 1;
                                idleAnimEnd = 6;
                            }
                            this.key = 2;
                            keyHeld = true;
                            break;
                        case KEY_NUM5:
                            this.key = 8;
                            keyHeld = true;
                            break;
                        case KEY_NUM6:
                            if (gameState < 101) {
                                if (playerState == 0) {
                                    animStart = 1;
                                    animFrame = 1;
                                    animEnd = 6;
                                }
                                idleAnimStart = 1;
                                idleAnimEnd = 6;
                            }
                            this.key = 5;
                            keyHeld = true;
                            break;
                        case KEY_NUM7:
                            break;
                        case KEY_NUM8:
                            this.key = 6;
                            keyHeld = true;
                            break;
                        default:
                            switch (gameAction) {
                                case UP:
                                    if (velocityY != 0 && playerState != 6) {
                                        jumpBlocked = true;
                                        keyHeld = false;
                                        break;
                                    }
                                    this.key = 1;
                                    keyHeld = true;
                                    break;
                                case LEFT:
                                    if (gameState < 101) {
                                        if (playerState == 0) {
                                            animStart = 1;
                                            animFrame = 1;
                                            animEnd = 6;
                                        }
                                        idleAnimStart = 1;
                                        idleAnimEnd = 6;
                                    }
                                    this.key = 2;
                                    keyHeld = true;
                                    break;
                                case RIGHT:
                                    if (gameState < 101) {
                                        if (playerState == 0) {
                                            animStart = 1;
                                            animFrame = 1;
                                            animEnd = 6;
                                        }
                                        idleAnimStart = 1;
                                        idleAnimEnd = 6;
                                    }
                                    this.key = 5;
                                    keyHeld = true;
                                    break;
                                case DOWN:
                                    this.key = 6;
                                    keyHeld = true;
                                    break;
                                case FIRE:
                                    this.key = 8;
                                    keyHeld = true;
                                    break;
                                case GAME_A:
                                    this.key = 1;
                                    keyHeld = true;
                                    break;
                                default:
                                    break;
                            }
                            break;
                    }
                }
                return;
        }
    }

    /**
     * Releasing any key clears keyHeld. In play, releasing a walk key returns to the standing
     * frame, and releasing a diagonal jump key stops the rise.
     */
    public void keyReleased(int keyCode) {
        keyHeld = false;
        if (gameState != 1) {
            return;
        }
        switch (key) {
            case 2:
            case 5:
            case KEY_NUM4:
            case KEY_NUM6:
                if (playerState == 0 || playerState == 4) {
                    animStart = 0;
                    animFrame = 0;
                    animEnd = 0;
                    playerState = 0;
                }
                idleAnimStart = 0;
                idleAnimEnd = 0;
                break;
            case KEY_NUM1:
            case KEY_NUM3:
                if (velocityY < 0) {
                    velocityY = 0;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Only queues the track; run() starts it on the game thread after the next paint.
     */
    public void requestMusic(byte track, byte loops) {
        this.musicRequest = track;
        this.musicLoops = loops;
    }

    /**
     * Tracks up to 7 follow the music setting and higher ones the effects setting. The current
     * player is closed before /<track>.mid is opened, looped "loops" times (-1 loops without end)
     * and played at volume 50.
     */
    public void playMusic(boolean stopOnly) {
        byte track = this.musicRequest;
        byte loops = this.musicLoops;
        if (stopOnly) {
            stopMusic();
            return;
        }
        if (track <= 7) {
            if (!musicOn) {
                return;
            }
        } else if (!effectsOn) {
            return;
        }
        if (player != null) {
            stopMusic();
        }
        try {
            player = Manager.createPlayer(getClass().getResourceAsStream("/" + track + ".mid"), "audio/midi");
            player.realize();
            player.setLoopCount(loops);
            ((VolumeControl) player.getControl("VolumeControl")).setLevel(50);
            player.start();
        } catch (Exception e) {}
    }

    /**
     * Stops, releases and closes the player, then forgets it.
     */
    public void stopMusic() {
        if (player == null) {
            return;
        }
        try {
            player.stop();
            player.deallocate();
            player.close();
            player = null;
        } catch (Exception e) {}
    }

    /**
     * /t.txt: the first line is skipped, the second gives the text count and the third must parse
     * as a byte; fontSize is then set to 8. The remaining lines fill texts in order. On a failure
     * texts stays as far as it was filled.
     */
    public void loadTexts(boolean skip) {
        if (skip) {
            return;
        }
        try {
            InputStream stream = getClass().getResourceAsStream("/t.txt");
            readLine(stream);
            int count = Integer.parseInt(readLine(stream));
            fontSize = Byte.parseByte(readLine(stream));
            fontSize = 8;
            texts = new String[count];
            for (int i = 0; i < count; i++) {
                texts[i] = readLine(stream);
            }
            stream.close();
        } catch (Exception e) {}
    }

    /**
     * Reads bytes up to a line feed or end of stream, dropping carriage returns, and decodes them
     * as UTF-8. Returns "" for an empty line, null at end of stream with nothing read, and "x" if
     * reading fails.
     */
    public String readLine(InputStream stream) throws IOException {
        String line;
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            int read;
            while ((read = stream.read()) != -1 && read != 10) {
                if (read != 13) {
                    buffer.write(read);
                }
            }
            buffer.close();
            byte[] bytes = buffer.toByteArray();
            if (bytes.length > 0) {
                line = decodeUtf(bytes);
            } else if (read != -1) {
                line = "";
            } else {
                line = null;
            }
        } catch (Exception e) {
            return "x";
        }
        return line;
    }

    /**
     * Prefixes the bytes with their length as two big-endian bytes so DataInputStream.readUTF can
     * decode them; 3 bytes get the prefix 0, 3. Returns null if decoding fails.
     */
    public static String decodeUtf(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        try {
            int length = bytes.length;
            byte[] data = new byte[length + 2];
            data[0] = (byte) (length >>> 8);
            data[1] = (byte) length;
            System.arraycopy(bytes, 0, data, 2, length);
            ByteArrayInputStream stream = new ByteArrayInputStream(data);
            return new DataInputStream(stream).readUTF();
        } catch (Exception e) {
            return null;
        }
    }

    protected void showNotify() {}

    /**
     * Hiding the canvas during play opens the pause menu.
     */
    protected void hideNotify() {
        if (gameState == 1) {
            nextState = gameState;
            paused = true;
            openMenu((byte) 105);
        }
    }

    public void start() {
        gameThread = new Thread(this);
        gameThread.start();
    }

    /**
     * Game loop: logic only in states below 20, then a synchronous repaint, queued music changes
     * and a sleep that fills the 40 ms frame. When running turns false it frees resources and
     * calls owner.exitGame().
     */
    public void run() {
        this.running = true;
        int frameDelay = 40;
        frameCounter = 0;
        while (this.running) {
            long frameStart = System.currentTimeMillis();
            try {
                if (gameState < 20) {
                    update();
                }
            } catch (Exception e) {}
            try {
                repaint();
                serviceRepaints();
            } catch (Exception e) {}
            if (musicRequest != -1) {
                playMusic(true);
                // The first call stops the current track, the second starts musicRequest.
                playMusic(false);
                musicRequest = -1;
            }
            if (stopRequest != -1) {
                stopMusic();
                stopRequest = -1;
            }
            long elapsed = System.currentTimeMillis() - frameStart;
            frameCounter++;
            if (elapsed < frameDelay && this.running) {
                try {
                    Thread.sleep(frameDelay - elapsed);
                } catch (Exception e) {}
            }
        }
        gameThread = null;
        freeResources();
        freeMenu();
        System.gc();
        owner.exitGame();
    }

    /**
     * Acts once per key press by clearing keyHeld. In menu 105, select (-7, -6 or fire) runs the
     * item; up and down move with wrap-around and skip items whose action is 3. In the title (115)
     * any key opens the menu. In text pages (117), up and down turn pages and -7 leaves.
     */
    public void handleMenuInput() {
        if (keyHeld) {
            keyHeld = false;
            switch (gameState) {
                case 105:
                    menuActive = true;
                    switch (key) {
                        case -7:
                        case -6:
                        case 8:
                            menuActive = true;
                            selectMenuItem();
                            break;
                        case 1:
                            if (menuIndex == 0) {
                                menuIndex = (byte) (menuItems.length - 1);
                            } else {
                                menuIndex--;
                                if (menuActions[menuIndex] == 3) {
                                    menuIndex--;
                                }
                            }
                            menuActive = true;
                            break;
                        case 6:
                            if (menuIndex == menuItems.length - 1) {
                                menuIndex = 0;
                            } else {
                                menuIndex++;
                                if (menuActions[menuIndex] == 3) {
                                    menuIndex++;
                                }
                            }
                            menuActive = true;
                            break;
                        default:
                            break;
                    }
                    break;
                case 109:
                    logoImage = null;
                    System.gc();
                    menuActive = true;
                    gameState = 115;
                    break;
                case 115:
                    gameState = 105;
                    break;
                case 117:
                    switch (key) {
                        case -7:
                            textOffsets = null;
                            logoImage = null;
                            System.gc();
                            gameState = nextState;
                            break;
                        case 1:
                            if (fadeStep > 0) {
                                fadeStep--;
                            }
                            break;
                        case 6:
                            if (fadeStep < textPages) {
                                fadeStep++;
                            }
                            break;
                        default:
                            break;
                    }
                    menuActive = true;
                    break;
                default:
                    break;
            }
        }
        if (gameState == 107) {
            menuActive = true;
        }
    }

    /**
     * Draws the current menu screen. Fading states draw their target: 116 draws nextState and 107
     * draws nothing. Logo states 113 and 114 load and time the two logos. Menus and text pages
     * clear menuActive so paint keeps the drawn screen until input arrives.
     */
    public void drawMenu(Graphics graphics) {
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        if (!menuActive) {
            return;
        }
        graphics.setClip(0, 0, 176, 208);
        byte shown = this.gameState;
        if (this.gameState == 116) {
            shown = nextState;
        } else if (this.gameState == 107) {
            return;
        }
        switch (shown) {
            case 105:
            case 115:
            case 117:
                if (logoImage == null && !paused) {
                    try {
                        logoImage = Image.createImage("/title.png");
                    } catch (Exception e) {}
                }
                if (!paused) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 176, 208);
                }
                if (logoImage != null) {
                    graphics.drawImage(logoImage, 88, 0, 17);
                }
                if (this.gameState == 115) {
                    if (fontSize == 6) {
                        drawText(graphics, "( c) STUDIO", 88, 205, 33);
                        break;
                    }
                    if (fontSize == 8) {
                        drawText(graphics, "(c) STUDIO", 88, 205, 33);
                        break;
                    }
                    drawText(graphics, "(c) STUDIO", 88, 205, 33);
                }
                break;
            // Loads the first or second logo by menuIndex, then fades out to state 114 to show it.
            case 113:
                if (logoImage == null) {
                    try {
                        if (menuIndex == 0) {
                            logoImage = Image.createImage("/gamgo.png");
                        } else {
                            logoImage = Image.createImage("/inphiny.png");
                        }
                        this.gameState = 107;
                        nextState = 114;
                        fadeStep = 0;
                        menuTime = System.currentTimeMillis();
                    } catch (Exception e) {}
                }
                return;
            case 114:
                if (menuIndex == 0) {
                    graphics.setColor(0);
                } else {
                    graphics.setColor(255, 255, 255);
                }
                graphics.fillRect(0, 0, 176, 208);
                graphics.drawImage(logoImage, 88, 104, 3);
                break;
            default:
                break;
        }
        switch (shown) {
            case 114:
                // Each logo stays 2.5 s. The first leads to the second, and the second fades to
                // the title (115) with track 0.
                if (System.currentTimeMillis() - menuTime > 2500L) {
                    logoImage = null;
                    System.gc();
                    if (menuIndex == 0) {
                        menuIndex = 1;
                        fadeStep = 0;
                        this.gameState = 113;
                    } else {
                        this.gameState = 107;
                        nextState = 115;
                        fadeStep = 0;
                        menuIndex = 0;
                        requestMusic((byte) 0, (byte) 1);
                    }
                }
                return;
            case 115:
                drawText(graphics, texts[32], 88, 156, 1);
                break;
            default:
                break;
        }
        graphics.setFont(font);
        switch (shown) {
            case 105:
            case 107:
                {
                    menuActive = false;
                    int longest = 0;
                    for (int i = 0; i < menuItems.length; i++) {
                        if (menuItems[i].length() > longest) {
                            longest = menuItems[i].length();
                        }
                    }
                    // Box width is 9 px per character of the longest item plus the cursor icon
                    // width; the box is centred around y 104 with 13 px lines (fontSize + 5).
                    int boxW = longest * 6 + longest * 3 + OBJECT_W[10];
                    int boxX = (176 - boxW) / 2;
                    int boxY = 104 - menuItems.length / 2 * (fontSize + 5);
                    drawBox(graphics, boxX, boxY, boxW, menuItems.length * (fontSize + 5) + 10);
                    boxY += 15;
                    int line = 0;
                    int item = 0;
                    while (item < menuItems.length) {
                        // Items with action 3 are skipped here, so they take no line and the
                        // cursor never lands on them.
                        if (menuActions[item] == 3) {
                            item++;
                        }
                        if (item == menuIndex) {
                            graphics.drawImage(objectImages[10], boxX + 5,
                                    boxY + line * (fontSize + 5) + fontSize / 2 - OBJECT_W[10] / 2, 0);
                        }
                        if (menuActions[item] == 2) {
                            if (musicOn) {
                                drawText(graphics, menuItems[item] + texts[10], 88, boxY + line * (fontSize + 5), 1);
                            } else {
                                drawText(graphics, menuItems[item] + texts[11], 88, boxY + line * (fontSize + 5), 1);
                            }
                        } else if (menuActions[item] == 3) {
                            if (effectsOn) {
                                drawText(graphics, menuItems[item] + texts[10], 88, boxY + line * (fontSize + 5), 1);
                            } else {
                                drawText(graphics, menuItems[item] + texts[11], 88, boxY + line * (fontSize + 5), 1);
                            }
                        } else {
                            drawText(graphics, menuItems[item], 88, boxY + line * (fontSize + 5), 1);
                        }
                        item++;
                        line++;
                    }
                }
                menuActive = false;
                break;
            case 117:
                {
                    if (textOffsets == null) {
                        // Thirty page start slots for the text pages, -1 marking pages not reached
                        // yet.
                        textOffsets = new int[30];
                        for (int i = 0; i < 30; i++) {
                            textOffsets[i] = -1;
                        }
                    }
                    if (fadeStep > 29) {
                        fadeStep = 0;
                    }
                    drawBox(graphics, 10, 10, 156, 208 - fontSize - 15);
                    // drawWrappedText returns the next page number, or 0 on the last page; the
                    // arrows show when another page exists above or below.
                    textPages = (byte) drawWrappedText(graphics, texts[textIndex], 22, 15, 146, 208 - fontSize - 25,
                            fadeStep, 17);
                    int arrowY = 199;
                    int labelY = 208 - fontSize - 2;
                    graphics.setColor(0xFFFFFF);
                    if (fadeStep != 0) {
                        drawArrow(graphics, 86, 2, false);
                    }
                    if (fadeStep < textPages) {
                        drawArrow(graphics, 86, arrowY, true);
                    }
                    drawText(graphics, texts[33], 173, labelY, 8);
                    menuActive = false;
                    return;
                }
            default:
                break;
        }
    }

    /**
     * Runs the action of the selected item. 0 and 1 start a new game at level 0 or the saved level
     * with 3 lives, weapon 4 and 5 ammo each, fading to loading. 2 and 3 toggle sound. 4 and 5
     * open text pages. 6 saves the settings and stops the game loop. 8 resumes play and 9 quits to
     * game over.
     */
    private void selectMenuItem() {
        System.gc();
        menuActive = true;
        fadeStep = 0;
        switch (menuActions[menuIndex]) {
            case 0:
                {
                    level = 0;
                    lives = 3;
                    loadStep = 0;
                    gameState = 107;
                    nextState = 23;
                    fadeStep = 0;
                    dying = false;
                    weapon = 4;
                    ammo[0] = ammo[1] = ammo[2] = 5;
                    break;
                }
            case 1:
                {
                    openStore();
                    level = readByteSetting((byte) 1);
                    closeStore();
                    lives = 3;
                    loadStep = 0;
                    gameState = 107;
                    nextState = 23;
                    fadeStep = 0;
                    dying = false;
                    weapon = 4;
                    ammo[0] = ammo[1] = ammo[2] = 5;
                    break;
                }
            case 2:
                musicOn = !musicOn;
                if (musicOn) {
                    if (paused) {
                        requestMusic((byte) 3, (byte) -1);
                        break;
                    }
                    requestMusic((byte) 0, (byte) 1);
                    break;
                }
                // Turning music off queues a stop for run() to carry out.
                stopRequest = 1;
                break;
            case 3:
                this.effectsOn = !this.effectsOn;
                break;
            case 4:
                gameState = 117;
                nextState = 105;
                textIndex = 14;
                break;
            case 5:
                gameState = 117;
                nextState = 105;
                textIndex = 9;
                break;
            case 6:
                openStore();
                writeBoolSetting((byte) 2, musicOn);
                writeBoolSetting((byte) 3, this.effectsOn);
                closeStore();
                gameState = 108;
                this.running = false;
                break;
            case 8:
                {
                    // resume: shift timers by the time spent in the menu
                    int length = enemyX.length;
                    for (int i = 0; i < length; i++) {
                        // Kind 2 uses enemyTime as a state, not a time, so it is not shifted.
                        if (enemyKind[i] != 2) {
                            enemyTime[i] += System.currentTimeMillis() - menuTime;
                        }
                    }
                    oxygenStart += System.currentTimeMillis() - menuTime;
                    freeMenu();
                    hudDirty = true;
                    gameState = 1;
                    break;
                }
            case 9:
                freeMenu();
                lives = 0;
                fadeStep = 0;
                gameState = 107;
                break;
            default:
                break;
        }
    }

    /**
     * Builds the main menu, or the pause menu when paused. The main menu has 7 items, or 6 without
     * Continue when record 1 still holds 99; item texts and actions after Continue both count up
     * from 2. fadeStep holds the item count while building and ends at 255.
     */
    private void openMenu(byte menuState) {
        this.gameState = menuState;
        spareImage = null;
        logoImage = null;
        System.gc();
        if (!paused) {
            fadeStep = 7;
            openStore();
            if (readByteSetting((byte) 1) == 99) {
                fadeStep = 6;
            }
            closeStore();
            menuItems = new String[fadeStep];
            menuActions = new byte[fadeStep];
            menuItems[0] = texts[0];
            menuActions[0] = 0;
            int textId;
            int item;
            if (fadeStep == 7) {
                menuItems[1] = texts[1];
                menuActions[1] = 1;
                textId = 2;
                item = 2;
            } else {
                item = 1;
                textId = 2;
            }
            while (item < fadeStep) {
                menuItems[item] = texts[textId];
                menuActions[item] = (byte) textId;
                item++;
                textId++;
            }
        } else {
            menuItems = new String[5];
            menuActions = new byte[5];
            menuItems[0] = texts[12];
            menuActions[0] = 8;
            menuItems[1] = texts[2];
            menuActions[1] = 2;
            menuItems[2] = texts[3];
            menuActions[2] = 3;
            menuItems[3] = texts[4];
            menuActions[3] = 4;
            menuItems[4] = texts[13];
            menuActions[4] = 9;
        }
        menuTime = System.currentTimeMillis();
        menuIndex = 0;
        fadeStep = 255;
        menuActive = true;
    }

    /**
     * Draws a 7x5 arrow pointing down, or up, with its top-left at (x, y).
     */
    private void drawArrow(Graphics graphics, int x, int y, boolean down) {
        if (down) {
            graphics.setColor(255, 255, 255);
            graphics.drawLine(x, y, x + 6, y);
            graphics.drawLine(x, y + 1, x + 3, y + 4);
            graphics.drawLine(x + 3, y + 4, x + 6, y + 1);
            graphics.setColor(50, 50, 50);
            graphics.drawLine(x + 1, y + 1, x + 5, y + 1);
            graphics.drawLine(x + 2, y + 2, x + 4, y + 2);
            graphics.drawLine(x + 3, y + 3, x + 3, y + 3);
        } else {
            graphics.setColor(255, 255, 255);
            graphics.drawLine(x, y + 6, x + 6, y + 6);
            graphics.drawLine(x, y + 5, x + 3, y + 2);
            graphics.drawLine(x + 3, y + 2, x + 6, y + 5);
            graphics.setColor(50, 50, 50);
            graphics.drawLine(x + 1, y + 5, x + 5, y + 5);
            graphics.drawLine(x + 2, y + 4, x + 4, y + 4);
            graphics.drawLine(x + 3, y + 3, x + 3, y + 3);
        }
    }

    private void freeMenu() {
        spareImage = null;
        logoImage = null;
        menuItems = null;
        menuActions = null;
        System.gc();
    }

    /**
     * Fills a 15-row disc centred on column 7: the row widths 5 to 15 repeat by the counts in
     * repeats, giving 1+1+1+2+5+2+1+1+1 = 15 rows.
     */
    private void buildSmallGlow() {
        int[] repeats = {1, 1, 1, 2, 5, 2, 1, 1, 1};
        int[] widths = {5, 9, 11, 13, 15, 13, 11, 9, 5};
        int offset = 0;
        for (int i = 0; i < repeats.length; i++) {
            for (int r = 0; r < repeats[i]; r++) {
                for (int x = 0; x < widths[i]; x++) {
                    smallGlow[offset + x - widths[i] / 2 + 7] = 0x5FE0;
                }
                offset += 15;
            }
        }
    }

    /**
     * Same shape at 18x18, centred on column 9, with 18 rows in total.
     */
    private void buildLargeGlow() {
        int[] repeats = {1, 1, 1, 3, 6, 3, 1, 1, 1};
        int[] widths = {7, 10, 13, 15, 18, 15, 13, 10, 7};
        int offset = 0;
        for (int i = 0; i < repeats.length; i++) {
            for (int r = 0; r < repeats[i]; r++) {
                for (int x = 0; x < widths[i]; x++) {
                    largeGlow[offset + x - widths[i] / 2 + 9] = 0x5FE0;
                }
                offset += 18;
            }
        }
    }

    /**
     * Draws a framed box with 13 px corner pieces cut from the four quadrants of borderImage. In
     * state 28 it instead uses the measured message box size centred on screen, and draws nothing
     * before measuring.
     */
    public void drawBox(Graphics graphics, int x, int y, int width, int height) {
        if (gameState == 28) {
            if (boxWidth == 0) {
                return;
            }
            width = boxWidth;
            height = boxHeight;
            x = (176 - width) / 2;
            y = (208 - height) / 2;
        }
        graphics.setColor(85, 68, 34);
        graphics.fillRect(x + 1, y + 1, width - 2, height - 2);
        graphics.setColor(51, 34, 0);
        graphics.drawLine(x + 13, y, x + width, y);
        graphics.drawLine(x + 13, y + 2, x + width, y + 2);
        graphics.drawLine(x + 13, y + height - 1, x + width, y + height - 1);
        graphics.drawLine(x + 13, y + height - 3, x + width, y + height - 3);
        graphics.drawLine(x, y + 13, x, y + height);
        graphics.drawLine(x + 2, y + 13, x + 2, y + height);
        graphics.drawLine(x + width - 1, y + 13, x + width - 1, y + height);
        graphics.drawLine(x + width - 3, y + 13, x + width - 3, y + height);
        graphics.setColor(187, 187, 102);
        graphics.drawLine(x + 13, y + 1, x + width, y + 1);
        graphics.drawLine(x + 13, y + height - 2, x + width, y + height - 2);
        graphics.drawLine(x + 1, y + 13, x + 1, y + height);
        graphics.drawLine(x + width - 2, y + 13, x + width - 2, y + height);
        graphics.setClip(x, y, 13, 13);
        graphics.drawImage(borderImage, x, y, 0);
        graphics.setClip(x + width - 13, y, 13, 13);
        graphics.drawImage(borderImage, x + width - 13 - 13, y, 0);
        graphics.setClip(x, y + height - 13, 13, 13);
        graphics.drawImage(borderImage, x, y + height - 13 - 13, 0);
        graphics.setClip(x + width - 13, y + height - 13, 13, 13);
        graphics.drawImage(borderImage, x + width - 13 - 13, y + height - 13 - 13, 0);
        graphics.setClip(0, 0, 176, 208);
    }

    /**
     * Opens message box text textIndex in state 28. Closing it enters nextState and makes
     * returnState the following one. A standing player is reset to frame 0 so the frozen scene is
     * tidy.
     */
    public void showMessage(byte textIndex, byte nextState, byte returnState) {
        boxHeight = 0;
        boxWidth = 0;
        this.nextState = nextState;
        this.returnState = returnState;
        gameState = 28;
        fadeStep = 0;
        this.textIndex = textIndex;
        keyHeld = false;
        if (textOffsets == null) {
            textOffsets = new int[5];
            for (int i = 0; i < 5; i++) {
                textOffsets[i] = -1;
            }
        }
        if (velocityY == 0) {
            idleAnimStart = 0;
            animStart = 0;
            animFrame = 0;
            idleAnimEnd = 0;
            animEnd = 0;
            playerState = 0;
        } else {
            idleAnimStart = 0;
            idleAnimEnd = 0;
        }
    }

    // draws one page of wrapped text and returns the next page number, or 0 when the text ends
    public int drawWrappedText(Graphics graphics, String text, int x, int y, int width, int height, int page,
            int anchor) {
        // Draws one page of text at page, wrapping at spaces when the line exceeds width - 10, and
        // returns page + 1 when the next line would pass height, storing that page's start in
        // textOffsets. "#C1"/"#C2" switch colour, "#n" breaks the line and "#h" breaks it with a
        // shorter line gap. A negative stored start means the page begins in the grey colour. In
        // state 28 before measuring, it only computes boxWidth and boxHeight.
        int lineStart = 0;
        int lineY = 5;
        int lineHeight = fontSize + 5;
        int breakLine = 0;
        int skipExtra = 0;
        int fullLine = 1;
        int textX = x;
        if ((anchor & 1) == 1) {
            textX = 88;
        }
        if ((anchor & 8) == 8) {
            textX += width;
        }
        int drawing = 1;
        if (gameState == 28) {
            if (boxWidth == 0) {
                boxHeight = 10;
                menuActive = true;
                drawing = 0;
            } else {
                menuActive = false;
                y = (208 - boxHeight) / 2 + 3;
            }
        }
        try {
            int pos = textOffsets[page];
            int color;
            if (pos == -1) {
                pos = 0;
                color = 0xAAAAAA;
            } else if (pos < 0) {
                pos = -pos;
                color = 0xAAAAAA;
            } else {
                color = 0xFFFFFF;
            }
            graphics.setColor(color);
            int breakPos = pos;
            lineStart = pos;
            int length = text.length();
            for (; pos < length; pos++) {
                char ch = text.charAt(pos);
                if (ch == '#') {
                    pos++;
                    switch (text.charAt(pos)) {
                        case 'C':
                            pos++;
                            if (text.charAt(pos) == '2') {
                                color = 0xAAAAAA;
                            } else {
                                color = 0xFFFFFF;
                            }
                            graphics.setColor(color);
                            pos++;
                            lineStart += 3;
                            break;
                        case 'h':
                            breakPos = pos - 1;
                            skipExtra = 1;
                            breakLine = 1;
                            fullLine = 0;
                            break;
                        case 'n':
                            breakPos = pos - 1;
                            skipExtra = 1;
                            breakLine = 1;
                            fullLine = 1;
                            break;
                        default:
                            break;
                    }
                } else {
                    if (ch == ' ') {
                        breakPos = pos;
                    }
                    if (textWidth(text.substring(lineStart, pos)) > width - 10) {
                        fullLine = 0;
                        breakLine = 1;
                    } else if (pos == length - 1 && lineY + lineHeight - 5 >= height) {
                        fullLine = 0;
                        breakLine = 1;
                        breakPos--;
                    }
                }
                if (breakLine != 0) {
                    int currentY = lineY;
                    if (fullLine != 0) {
                        lineY += lineHeight;
                    } else {
                        lineY += lineHeight - 4;
                    }
                    if (drawing == 0) {
                        if (fullLine != 0) {
                            boxHeight += lineHeight;
                        } else {
                            boxHeight += lineHeight - 4;
                        }
                    }
                    if (currentY + lineHeight - 5 >= height) {
                        if (color == 0xAAAAAA) {
                            lineStart = -lineStart;
                        }
                        textOffsets[page + 1] = lineStart;
                        return page + 1;
                    }
                    if (drawing != 0) {
                        // Draws the line up to the last break point; the next line starts after
                        // it, skipping one more character after a "#" break.
                        drawText(graphics, text.substring(lineStart, breakPos), textX, y + currentY, anchor);
                    } else {
                        int lineWidth = text.substring(lineStart, breakPos).length() * 6 + 12;
                        if (fontSize == 12) {
                            lineWidth -= 8;
                        }
                        if (lineWidth > boxWidth) {
                            boxWidth = lineWidth;
                        }
                    }
                    lineStart = breakPos + 1;
                    if (skipExtra != 0) {
                        lineStart++;
                    }
                    breakPos = pos + 1;
                    skipExtra = 0;
                    breakLine = 0;
                }
            }
        } catch (Exception e) {}
        // Draws or measures the text left after the last break.
        if (lineStart != text.length()) {
            if (drawing != 0) {
                drawText(graphics, text.substring(lineStart, text.length()), textX, y + lineY, anchor);
            } else {
                int lineWidth = text.substring(lineStart, text.length()).length() * 6 + 12;
                if (fontSize == 12) {
                    lineWidth -= 8;
                }
                if (lineWidth > boxWidth) {
                    boxWidth = lineWidth;
                }
                boxHeight += lineHeight;
            }
        }
        return 0;
    }

    /**
     * Draws text with the bitmap font by clipping one glyph at a time out of fontImage. Letters
     * are upper-cased and a space advances 3 px. Anchor bit 1 centres on x, 8 right-aligns and
     * 0x20 moves up 8 px to align the bottom.
     */
    public void drawText(Graphics graphics, String text, int x, int y, int anchor) {
        try {
            int glyph = 0;
            if ((anchor & 1) == 1) {
                x -= textWidth(text) / 2;
            } else if ((anchor & 8) == 8) {
                x -= textWidth(text);
            }
            if ((anchor & 0x20) == 32) {
                y -= 8;
            }
            int length = text.length();
            for (int i = 0; i < length; i++) {
                char ch = Character.toUpperCase(text.charAt(i));
                if (ch >= '0' && ch <= '9') {
                    glyph = ch - '0';
                } else if (ch >= 'A' && ch <= 'Z') {
                    glyph = 10 + ch - 'A';
                } else {
                    switch (ch) {
                        case ' ':
                            x += 3;
                            continue;
                        case '!':
                            glyph = 38;
                            break;
                        case '(':
                            glyph = 40;
                            break;
                        case ')':
                            glyph = 41;
                            break;
                        case ',':
                            glyph = 36;
                            break;
                        case '.':
                            glyph = 37;
                            break;
                        case ':':
                            glyph = 39;
                            break;
                        case '<':
                            glyph = 42;
                            break;
                        case '>':
                            glyph = 43;
                            break;
                        default:
                            break;
                    }
                }
                graphics.setClip(x, y, charWidths[glyph], 8);
                graphics.drawImage(fontImage, x - charOffsets[glyph], y, 0);
                x += charWidths[glyph];
            }
            graphics.setClip(0, 0, 176, 208);
        } catch (Exception e) {}
    }

    /**
     * Sums glyph widths the same way drawText advances: "A B" is 6 + 3 + 6 = 15 px.
     */
    public int textWidth(String text) {
        int glyph = 0;
        int width = 0;
        int length = text.length();
        for (int i = 0; i < length; i++) {
            char ch = Character.toUpperCase(text.charAt(i));
            if (ch >= '0' && ch <= '9') {
                glyph = ch - '0';
            } else if (ch >= 'A' && ch <= 'Z') {
                glyph = 10 + ch - 'A';
            } else {
                switch (ch) {
                    case ' ':
                        width += 3;
                        continue;
                    case '!':
                        glyph = 38;
                        break;
                    case '(':
                        glyph = 40;
                        break;
                    case ')':
                        glyph = 41;
                        break;
                    case ',':
                        glyph = 36;
                        break;
                    case '.':
                        glyph = 37;
                        break;
                    case ':':
                        glyph = 39;
                        break;
                    case '<':
                        glyph = 42;
                        break;
                    case '>':
                        glyph = 43;
                        break;
                    default:
                        break;
                }
            }
            width += charWidths[glyph];
        }
        return width;
    }

    /**
     * Opens or creates the "Maya" store; a new store gets records 1 ("99", no saved level), 2
     * ("1", music on) and 3 ("1", effects on).
     */
    public void openStore() {
        try {
            recordStore = RecordStore.openRecordStore("Maya", true);
            if (recordStore.getNumRecords() == 0) {
                addRecord("99");
                addRecord("1");
                addRecord("1");
            }
        } catch (Exception e) {
            System.out.println(e.toString());
        }
    }

    private void addRecord(String value) {
        byte[] bytes = value.getBytes();
        try {
            recordStore.addRecord(bytes, 0, bytes.length);
        } catch (Exception e) {
            System.err.println(e.toString());
        }
        System.gc();
    }

    public void setRecord(int id, String value) {
        byte[] bytes = value.getBytes();
        try {
            recordStore.setRecord(id, bytes, 0, bytes.length);
        } catch (Exception e) {
            System.err.println(e.toString());
        }
        System.gc();
    }

    /**
     * Reads a record of up to 30 bytes as text; returns an empty string when the read fails.
     */
    public String readRecord(int id) {
        byte[] buffer = new byte[30];
        int length = 0;
        try {
            length = recordStore.getRecord(id, buffer, 0);
        } catch (Exception e) {
            System.err.println("read record " + id + " " + e.toString());
        }
        return new String(buffer, 0, length);
    }

    public void closeStore() {
        try {
            recordStore.closeRecordStore();
        } catch (Exception e) {
            System.err.println(e.toString());
        }
        recordStore = null;
        System.gc();
    }

    public byte readByteSetting(byte id) {
        // Settings are stored as decimal text, so "3" reads as 3.
        return Integer.valueOf(readRecord(id)).byteValue();
    }

    public void writeByteSetting(byte id, byte value) {
        setRecord(id, String.valueOf(value));
    }

    public boolean readBoolSetting(byte id) {
        if (Integer.valueOf(readRecord(id)).intValue() == 1) {
            return true;
        }
        return false;
    }

    public void writeBoolSetting(byte id, boolean value) {
        if (value) {
            setRecord(id, "1");
        } else {
            setRecord(id, "0");
        }
    }

    // 20.12 fixed point; the fraction is given in ten-thousandths
    public static int toFixed(int sign, int whole, int fraction) {
        // The fraction is scaled by 4095/10000: toFixed(1, 0, 7200) is 2948 and toFixed(-1, 0,
        // 500) is -204.
        return ((whole << 12) + fraction * 4095 / 10000) * sign;
    }

    /**
     * An arithmetic shift rounds toward negative infinity: -9200 gives -3 and 9200 gives 2.
     */
    public static int fromFixed(long value) {
        return (int) (value >> 12);
    }

    /**
     * Cuts the sheet into width x height images in row-major order, so a 128x64 sheet of 16x16
     * tiles gives 32 images, with index row * 8 + col. Returns null if the sheet cannot be loaded.
     */
    public Image[] splitImage(String path, byte width, byte height) {
        Image image;
        try {
            image = Image.createImage(path);
        } catch (Exception e) {
            return null;
        }
        int cols = image.getWidth() / width;
        int rows = image.getHeight() / height;
        int index = 0;
        Image[] images = new Image[cols * rows];
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                images[index] = Image.createImage(width, height);
                images[index].getGraphics().drawImage(image, -(col * width), -(row * height), 20);
                index++;
            }
        }
        System.gc();
        return images;
    }
}
