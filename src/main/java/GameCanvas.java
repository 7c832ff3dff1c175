/*
 * Runs a complete side-scrolling shooter on one full-screen canvas. A thread started in the
 * constructor calls update roughly every 80 ms. update dispatches on the byte state (1 splash, 2
 * title, 3 menu, 4 play, 5 stage loader, 7 intro, 8 stage title, 9 scores, 10 help, 11 ending),
 * and most branches force a repaint. paint dispatches on the same codes to matching draw methods.
 * Key callbacks store the key code and game action in key and gameAction, which the update code reads
 * and clears. All game objects are int arrays held in Vectors, with slot meanings given where each
 * kind is created.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Date;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

// --- 主游戏画布：负责主循环、状态机、渲染与输入 ---
class GameCanvas extends FullCanvas implements Runnable {

	// --- 工具函数：休眠 ---
	private void sleepMs(long ms) {
		// An interrupted sleep just ends early, and the exception is dropped so callers never need
		// to handle it.
		try {
			Thread.sleep(ms);
		} catch (Exception e) {
			// ignore
		}
	}

	// --- 常量：三角函数表（放大1000倍）/资源 key ---
	static final short[] cosTable = new short[] { 1000, 981, 924, 831, 707, 556, 383, 195, 0, -195, -383, -556, -707,
			-831, -924, -981, -1000, -981, -924, -831, -707, -556, -383, -195, 0, 195, 383, 556, 707, 831, 924, 981 };

	/**
	 * Together with cosTable above, this holds the sine and cosine of 32 directions spaced 11.25
	 * degrees apart, scaled by 1000. Screen y grows downward, so index 0 points right, 8 down, 16
	 * left and 24 up. Index 4 holds 707 in both tables, which advanceMotion turns into 0.707 px
	 * per unit of speed on each axis.
	 */
	static final short[] sinTable = new short[] { 0, 195, 383, 556, 707, 831, 924, 981, 1000, 981, 924, 831, 707, 556,
			383, 195, 0, -195, -383, -556, -707, -831, -924, -981, -1000, -981, -924, -831, -707, -556, -383, -195 };

	static final String levelKey = "level";

	// =========================
	// Runtime State
	// =========================
	protected int fps = 0;

	/**
	 * Gates every background and backdrop scroll step; while it is false the layers stand still.
	 */
	private boolean scrolling = true;

	/**
	 * Incremented once per update tick in every state. Blinking, animation phases and fire periods
	 * all test it with a modulus.
	 */
	private int frameCount = 0;
	private int screenWidth;
	private int screenHeight;
	/**
	 * waitTicks counts ticks since the last enemy spawn, and waitUntil is the delay required
	 * before the next one. updateEvents spawns when the two are equal.
	 */
	private int waitTicks = 1;
	private int waitUntil = 0;
	/**
	 * Enemy entries of 17 ints parsed from the level file and consumed front first by
	 * updateEvents. Slot 0 of each entry is the wait before the following entry.
	 */
	private Vector pendingEvents = new Vector();
	/**
	 * Boss script entries of variable length parsed from the level file and consumed front first.
	 * Slot 0 is the wait before the next script starts.
	 */
	private Vector scriptEvents = new Vector();
	private int lives = 3;
	/**
	 * Live enemies and bosses, each an int array. Slot 4 picks the handler: 1 for scripted enemies
	 * (updateEnemy) and 5 for bosses (updateBossAction).
	 */
	private Vector actors = new Vector();
	/**
	 * Player shots. Slot 7 is the kind (1 main gun, 11 spread, 21–24 flame, 31 missile). Slots
	 * 2–5, 9 and 10 give the size, sprite sheet position and draw anchor.
	 */
	private Vector playerBullets = new Vector();
	/**
	 * Enemy shots built by spawnShot and the spawn*Shots helpers. Slot 4 is the kind, 5 the damage
	 * dealt to the player, 6 the speed and 7 the direction index.
	 */
	private Vector enemyShots = new Vector();
	private Vector items = new Vector();
	/**
	 * Explosion effects. addParticle entries hold a countdown in slot 2 and a drawing style in
	 * slot 3. Burst fragments (style 5) use fifteen slots instead.
	 */
	private Vector particles = new Vector();
	/**
	 * Dropped items. Slot 2 is the item kind and also the action set used to draw it.
	 */
	private Vector pickups = new Vector();
	private boolean exiting = false;
	private Sound sound = null;
	/**
	 * Current screen code as listed in update. The constructor starts it at 1, and every change of
	 * screen is a plain assignment to this field.
	 */
	private byte state = 0;
	/**
	 * The first paint stores its Graphics and a DirectGraphics wrapper in fields. Every helper
	 * draws through those fields rather than through the paint argument.
	 */
	private boolean firstPaint = true;
	private DirectGraphics directGraphics;
	private Graphics graphics;
	private String hintText = "按任意键";
	private Image menuImage = null;
	/**
	 * Set when a menu selection or screen changes, so the next tick repaints, reloads the high
	 * score or redraws a menu. Whichever code consumes it clears it.
	 */
	private boolean refreshStatus = false;
	private byte mainMenuIndex = 0;
	private Image uiImage = null;
	private Image arrowImage = null;
	private String mainMenuTexts[] = { "开始游戏", "最高分数", "游戏帮助", "退出游戏", };
	/**
	 * Top of the animated stripe behind the menus. Each paint moves it down 4 px and wraps it from
	 * past 127 back to -48, so a full pass takes 44 paints.
	 */
	private short stripeY = -48;
	private byte level = 0;
	/**
	 * Receives the value after a '#' marker in the level file. startStage copies it into
	 * scriptWaitUntil as the delay before the first boss script, then zeroes it.
	 */
	private int firstScriptDelay = 0;
	private int highScore = 0;
	private int finalScore = 0;
	/**
	 * False while the pause menu is open; drawGame then skips all world layers and draws only the
	 * menu.
	 */
	private boolean worldShown = true;
	/**
	 * Makes the game-over closing transition start only once after the three-second message. Reset
	 * when a new game is chosen from the menu.
	 */
	private boolean gameOverHandled = false;
	private String gameOverText = "游戏失败";
	/**
	 * Set to the clock time when the last life is lost. drawGame waits until 3000 ms have passed
	 * before starting the closing transition.
	 */
	private long gameOverTime = 0;
	/**
	 * Width in pixels of the yellow health bar, recomputed by updateBars; 51 means full health.
	 */
	private byte healthBar = 51;
	/**
	 * Pixel widths of the three power bar segments (at most 15, 13 and 13). They fill in order as
	 * the power value crosses 30 and 70.
	 */
	private byte powerBarLow = 0;
	private byte powerBarMiddle = 0;
	private byte powerBarHigh = 0;
	// 受击时血条上闪烁的扣血量与剩余帧数
	private byte hitDamage = 0;
	private byte hitFlashTicks = 0;
	/**
	 * Ticks since the player's death began. respawnPlayer explodes the ship at 0 and takes a life
	 * once this exceeds 6.
	 */
	private byte countToSpawn = 0;
	/**
	 * Which screen transition runs while pauseMode is 2: 1 slide, 2 shrinking squares, 3 sweeping
	 * arc, 4 striped wipe.
	 */
	private byte transitionType = 0;
	private boolean transitionDone = false;
	/**
	 * Used by the slide transition: slideBarHeight is the height of each black bar, and slideLowerTop is the
	 * top edge of the lower bar.
	 */
	private short slideBarHeight = 0;
	private short slideLowerTop = 0;
	/**
	 * Sweep angle in degrees of the arc transition, moved 5 degrees per tick between 0 and 360.
	 */
	private short arcSweep = 0;
	/**
	 * Side length of each black square in the shrink transition, from 0 to 32 px.
	 */
	private byte shrinkSize = 0;
	/**
	 * True when the running transition opens onto a stage, so the cover retreats. False when it
	 * closes one, so the cover advances and nextStage then runs.
	 */
	private boolean transitionOpens = true;
	/**
	 * Used by the wipe transition: wipeWidth is the stripe width, and wipeOddX is the x where
	 * the odd stripes start.
	 */
	private short wipeWidth = 0;
	private short wipeOddX = 0;
	private int savedSubWeapon = 0;
	private int savedPower = 0;
	private int savedGunLevel = 0;
	String stageTitle = null;
	private byte fadeDirection = 0;
	private byte pauseMenuIndex = 0;
	private String pauseTexts[] = new String[] { "继续游戏", "退出游戏" };
	/**
	 * Player record: 0 and 1 position, 2 health, 3 main gun level (1–3), 4 phase, 6 move speed, 7
	 * power value, 8 main gun fire period in ticks, 9 sub-weapon (0 none, 1 missile, 2 spread, 3
	 * flame).
	 */
	private int playerState[] = new int[10];
	/**
	 * Sprite data from action.bin, indexed [set][move][clip][bytes]. Each clip holds six bytes per
	 * sprite piece, followed by four bytes giving the hit box half sizes and the fire point
	 * offsets. The player, enemies and pickups all draw from it.
	 */
	private byte actionFrames[][][][];
	/**
	 * Sprite data from boss.bin, indexed [boss][action][clip][bytes], with thirteen bytes per boss
	 * part.
	 */
	private byte bossFrames[][][][];
	/**
	 * Built by prepareFrame as a copy of one action clip, with a flashOffsets row added to the
	 * last two bytes of each piece.
	 */
	private byte frameData[][];
	/**
	 * Offset pairs added by prepareFrame: row 1 for set 10, row 0 for set 11, row 2 for set 19,
	 * and row 0 otherwise.
	 */
	private byte flashOffsets[][] = new byte[][] { new byte[] { 0, 34 }, new byte[] { 0, 57 }, new byte[] { 0, 0 } };
	/**
	 * Full health value of the player; resetPlayer copies it into playerState[2]. nextStage
	 * carries it to the next stage, and it is the divisor in both health bar widths.
	 */
	private int playerHealthMax = 10;
	/**
	 * Action set used to draw the player: 1 during the opening animation and 0 afterwards.
	 */
	private byte playerActionSet = 1;
	private byte moveState = 1;// 0平飞，1上，2下，3受击
	private int score = 0;
	/**
	 * While false, the player's guns do not fire. Key 0 toggles it, and arrival and respawn turn
	 * it on.
	 */
	private boolean autoFire = true;
	/**
	 * Remaining shots in a sub-weapon burst when power is over 130. After the last one the
	 * interval grows to 15 ticks and the count refills to 2.
	 */
	private byte shotCount = 0;
	/**
	 * Tick countdown for the timed player phases 5 (invulnerable after respawn) and 7 (pause
	 * before leaving a cleared stage).
	 */
	private int phaseTimer = 0;
	/**
	 * Animation clip index of the player within actionFrames[playerActionSet][moveState].
	 */
	private byte currentFrame = 0;
	/**
	 * Number of paints the boss warning stays up. It is set to 30 when certain boss scripts start
	 * and reduced by each drawWarning call.
	 */
	int warningTime = 0;
	/**
	 * Per boss id and part id, the x and y offsets into the hit-flash image used by drawBossHitFlash.
	 * A negative x means that part never flashes.
	 */
	private byte bossPartOffsets[][][] = new byte[][][] {
			new byte[][] { { 34, 0 }, { -1, -1 }, { -1, -1 }, { 34, 23 }, { -1, -1 } },
			new byte[][] { { 41, 12 }, { -1, -1 }, { -1, -1 }, { -1, -1 }, { -1, -1 }, { -1, -1 }, { -1, -1 } },
			new byte[][] { { 0, 0 }, { -1, -1 }, { -1, -1 } }, new byte[][] { { 0, 0 } }, new byte[][] { { 0, 0 } },
			new byte[][] { { 0, 0 } }, new byte[][] { { 98, 1 }, { 45, 5 }, { -1, -1 }, { 0, 26 }, { 68, 0 },
					{ 0, 5 }, { -1, -1 }, { -1, -1 } }, };

	/**
	 * Offsets staged by prepareBossPart for the next hit flash, indexed by part id. drawBossHitFlash
	 * resets each used pair to -1, so one hit flashes once.
	 */
	private byte partOffsets[][] = new byte[][] { { -1, -1 }, { -1, -1 }, { -1, -1 }, { -1, -1 }, { -1, -1 },
			{ -1, -1 }, { -1, -1 }, { -1, -1 } };

	/**
	 * Horizontal scroll offsets of the background layers. Each decreases by its own step per paint
	 * and resets to 0 when it wraps; which layers they drive depends on the level.
	 */
	private short bgOffset1 = 0;
	private short bgOffset2 = 0;
	private short bgOffset3 = 0;
	private short bgOffset4 = 0;
	private short bgOffset5 = 0;
	private short bgOffset6 = 0;
	/**
	 * Toggled between 85 and 45 each time bgOffset6 wraps on level 4.
	 */
	private int blinkCtr = 85;
	/**
	 * scriptWaitUntil is the delay in ticks before the next boss script, and scriptWaitTicks counts ticks
	 * since the last one. updateEvents starts a script when they match.
	 */
	private int scriptWaitUntil = 0;
	private int scriptWaitTicks = 0;
	/**
	 * Set to 1 when a stage is cleared and to 0 on death or quitting. nextStage uses it to choose
	 * between the next stage or the ending and the score screen. startStage uses it to decide
	 * whether the player keeps their weapons.
	 */
	private byte continueStage = 0;

	private byte pauseMode = 0;// 暂停状态模式

	/**
	 * Raw key code of the last press. It stays set until the consuming code clears it, or until
	 * updateGame clears it after a release, so a held movement key acts on every tick.
	 */
	private int key = 0;
	/**
	 * Game action (UP, DOWN, FIRE and so on) of the last press, cleared together with key.
	 */
	private int gameAction = 0;
	/**
	 * Set by keyReleased and cleared by keyPressed. While it is true, updateGame clears key and
	 * gameAction.
	 */
	private boolean isKeyUp = false;
	// 爆炸碎片的方向表
	private byte[][] burstDirections = new byte[][] { { 14, 19, 28, 29, 7, 22, }, { 15, 18, 21, 25, 1, 6 },
			{ 2, 7, 17, 27, 12, 22 }, };
	// 爆炸碎片的移动速度
	private byte[][] burstSpeeds = new byte[][] { { 7, 6, 6, 7, 4, 5 }, { 6, 7, 6, 7, 3, 5 },
			{ 5, 4, 6, 6, 7, 6 }, };

	/**
	 * Count of bosses on screen, used to give each new boss a health bar slot. releaseBossSlot
	 * lowers it when a boss leaves.
	 */
	private int bossCounter = 0;
	/**
	 * These are direction indices, not item ids. dropPickups and respawnPlayer pick one at random
	 * as the flight direction of weapon pickups; for example, 7 is just short of straight down.
	 */
	private byte[] weaponDirections = new byte[] { 7, 11, 18, 27 };

	/**
	 * Direction indices for score pickups. All are close to 16 (straight left), so these items
	 * drift leftward off the screen.
	 */
	private byte[] scoreDirections = new byte[] { 15, 16, 17 };

	/**
	 * Ticks between sub-weapon volleys, used as a modulus of frameCount. spawnPowerShots rewrites
	 * it on each volley according to the weapon and power tier.
	 */
	private byte fireInterval = 7;
	/**
	 * Receives the byte after a '%' marker in the level file.
	 */
	private byte stageFlag = 0;

	private Image backImage = null;
	private Image planeImage = null;
	private Image explodeImage = null;
	private Image uiSprites = null;
	private Image fireImage = null;
	private Image bossImage = null;
	private Image bossHitImage = null;
	private Image powerShowImage = null;
	private Image yueImage = null;
	private String rankTitles[] = new String[] { "守护者", "亲王储", "大公爵", "候爵", "卓越勋爵", "伯爵", "上院准爵", "下院子爵", "男爵", "骑士",
			"莽撞者", };

	/**
	 * Rank title shown with the best score. loadHighScore overwrites it with the stored title.
	 */
	private String highName = rankTitles[10];

	/**
	 * Alpha, from 0 to 15, of the fading rectangle drawn by fadeAlpha; 15 is opaque black.
	 */
	private int alphaTimer = 0;
	/**
	 * Lines currently shown by drawIntro or drawEnding.
	 */
	private String[] textLines = null;
	private String openingPage1[] = new String[] { "皇家的荣誉和辉煌总", "是让人向往，然而在", "他们尽完自己的责任", "完成了国家的安定之",
			"后久远的和平却使人" };
	private String openingPage2[] = new String[] { "们认为他们只是贪婪", "享受的旧贵族。在一", "次“神的惩罚”来临之", "际，皇家空军挺身而",
			"出，再次向人民证实" };
	private String openingPage3[] = new String[] { "了他们的价值……" };
	/**
	 * y of the line being revealed in the intro and ending. It moves down one line height plus 3
	 * px each time a line is fully shown.
	 */
	private short textY = 17;
	/**
	 * Intro page count: openingPage2 follows page 0, and openingPage3 follows every later page.
	 */
	private byte textPage = 0;

	private String endingText[] = new String[] { "在皇家空军英勇的反", "击下，敌军损失惨重", "残余部队撤回到传送", "空间。皇宫的尊严重",
			"新得到了人民的肯定" };
	private int helpPage = 0;
	/**
	 * Help text from help.bin, as [page][line]. Loaded when help opens and dropped when it closes.
	 */
	private String[][] helpPagesText = null;
	/**
	 * Tone data passed unchanged to Sound in startSound.
	 */
	private byte[] soundData = new byte[] { // Sound 数组
			2, 74, 58, 64, 4,
			0, -39, 40, -126, -19, 33, 2, -84, 46, -46, 16, 43, 18, -19,
			33, 2, -24, 32, -126, 12, 43, 18, -19, 33, 2, -19, 33, 2,
			-84, 33, 66, -84, 33, 2, 20, 46, -46, 16, 49, 82, 16, 49, 82, 16, 49,
			82, 16, 49, 2, 16, 46, -62, 12, 46, -46, 16, 42, -62, -79, 46, -62,
			12, 46, -46, 4, 42, -62, 16, 33, 66, -19, 33, 2, -84, 46, -46,
			16, 42, -62, -20, 32, -62, -24, 48, 66, -20, 32, -62, -19,
			33, 2, -84, 46, -126, -84, 46, -46, 16, 46, -46, 4, 43, 18, -19,
			33, 2, -24, 43, 18, -24, 46, -46, 16, 46, -46, 16, 49, 2, 16,
			49, 82, 16, 49, 82, 16, 49, 2, 16, 46, -62, 12, 46, -126, -79,
			46, -126, -79, 46, -46, 16, 46, -46, 4, 42, -62, -19, 33, 2, -24,
			46, -126, -84, 33, 2, 20, 46, -126, 108, 38, -62, 108, 38, -64, 0
	};
	/**
	 * Splash page shown by drawSplash, from 0 to 2.
	 */
	private int splashStep = 0;
	private Image logoImage;
	private Image uisImage;

	// --- 初始化 ---
	public GameCanvas() {
		// The splash images load before the thread starts, so the first paint of state 1 already
		// has them.
		loadLogo();
		// The screen size is read once here; all layout and bounds checks use these cached values.
		screenWidth = getWidth();
		screenHeight = getHeight();
		state = 1;
		// The game loop runs on its own thread. Key callbacks still arrive on the UI thread and
		// share key and gameAction with it.
		new Thread(this).start();
	}

	// --- 主循环：每80毫秒更新一次逻辑，统计 FPS ---
	public void run() {
		// secondStart marks the start of the current FPS second, updates counts them within it, and
		// frameTime marks the last update.
		long secondStart = 0;
		int updates = 0;
		long frameTime = System.currentTimeMillis();
		while (!exiting) {
			long now = System.currentTimeMillis();
			long sinceSecond = now - secondStart;// 一秒一更
			long dtMs = now - frameTime;
			// Fixed step: run one update once 80 ms have passed, otherwise sleep for the
			// remainder. Logic therefore runs at most 12.5 times a second however fast the device
			// paints. A slow update only delays the next one; missed ticks are never made up.
			if (dtMs >= 80) {
				update();
				frameTime = now;
				updates++;
				// Once a second has passed since secondStart, the update count becomes fps. Because
				// secondStart starts at 0, the very first update already closes a "second" and fps reads
				// 1.
				if (sinceSecond >= 1000) {// 一秒
					secondStart = now;
					fps = updates;
					updates = 0;
				}
			} else {
				sleepMs(80 - dtMs);
			}
		}
		// The loop exits once exiting is set by the menu's exit entry; the music is stopped before
		// Royal.exit is called.
		stopSound();
		Royal.exit();
	}

	// --- 状态机更新入口 ---
	public void update() {
		// Counted on every tick in every state, before dispatching.
		frameCount++;
		switch (state) {
		case 1:
			updateSplash();
			break;
		case 2:
			updateTitle();
			break;
		case 3:
			updateMainMenu();
			break;
		case 4:
			updateGame();
			break;
		case 5:
			startStage();
			break;
		case 7:
			updateIntro();
			// The intro is the only state whose update does not repaint itself, so the repaint is
			// forced here.
			requestRepaint();
			break;
		case 8:
			updateStageTitle();
			break;
		case 9:
			updateScore();
			break;
		case 10:
			updateHelp();
			break;
		case 11:
			updateEnding();
			break;
		default:
			break;
		}
	}

	// --- 渲染：强制刷新 ---
	private void requestRepaint() {
		// serviceRepaints blocks until paint has run, so each update is drawn before the next one
		// changes the state.
		repaint();
		serviceRepaints();
	}

	// --- 绘制入口：按状态分发 ---
	public void paint(Graphics g) {
		if (firstPaint) {
			// The cached Graphics keeps this small system font for all later text. DirectGraphics
			// wraps it for flipped and per-pixel drawing.
			g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
			graphics = g;
			directGraphics = DirectUtils.getDirectGraphics(g);
			firstPaint = false;
		}
		switch (state) {
		case 1:
			drawSplash();
			break;
		case 2:
			drawTitle();
			break;
		case 3:
			drawMainMenu();
			break;
		case 4:
			drawGame();
			break;
		case 5:
			drawBlank();
			break;
		case 7:
			drawIntro();
			break;
		case 8:
			drawStageTitle();
			break;
		case 9:
			drawScore();
			break;
		case 10:
			drawHelp();
			break;
		case 11:
			drawEnding();
			break;
		default:
			break;
		}

	}

	private void updateTitle() {
		// Title screen: loads its picture lazily, then waits for any key.
		if (menuImage == null) {
			menuImage = loadImage("menu.png");
		}
		// Any press leaves key or gameAction non-zero. Both are cleared so the same press is not seen
		// again by the menu.
		if (key != 0 || gameAction != 0) {
			gameAction = 0;
			key = 0;
			state = 3;
			refreshStatus = true;
			menuImage = null;
			if (uiImage == null)
				uiImage = loadImage("mui.png");
			if (arrowImage == null) {
				arrowImage = loadImage("arrow.png");
			}
			// The sprite data of action.bin and boss.bin is read here, once, on the way to the
			// menu. All gameplay drawing and collision depend on it.
			loadData();
		}
		requestRepaint();
	}

	private void drawTitle() {
		// The band behind the title picture cycles through five shades of cyan, one per frame. The
		// hint text is skipped on every tenth frame, so it blinks.
		fillRectColor(0, 0, 0, screenWidth, screenHeight);
		switch (frameCount % 5) {
		case 0:
			fillRectColor(0x35827C, 2, 19, 123, 38);
			break;
		case 1:
			fillRectColor(0x307570, 2, 19, 123, 38);
			break;
		case 2:
			fillRectColor(0x42A39B, 2, 19, 123, 38);
			break;
		case 3:
			fillRectColor(0x52CCC2, 2, 19, 123, 38);
			break;
		case 4:
			fillRectColor(0x66FFF4, 2, 19, 123, 38);
			break;
		default:
			break;
		}
		if (menuImage != null) {
			// drawImageRegion clips to a screen-sized area at the centered x, so the whole picture
			// shows.
			drawImageRegion(menuImage, (screenWidth - menuImage.getWidth()) >> 1, 0, 0, 0, screenWidth, screenHeight, 0);
		}
		if (frameCount % 10 != 0) {
			int width = graphics.getFont().stringWidth(hintText);
			int startx = (screenWidth - width) >> 1;
			drawColoredText(0xFFFFFF, hintText, startx, 90);
		}
		drawColoredText(0xffffff, "2005 EXAMPLE.COP",
				(screenWidth - graphics.getFont().stringWidth("2005 EXAMPLE.COP")) >> 1,
				(screenHeight - graphics.getFont().getHeight()) - 2);

	}

	private void updateMainMenu() {
		// Menu input is handled in keyPressed through handleMenuKeys. This tick only makes sure
		// the images exist and repaints, and does nothing until both have loaded.
		if (uiImage == null) {
			uiImage = loadImage("mui.png");
		}
		if (arrowImage == null) {
			arrowImage = loadImage("arrow.png");
		}
		if (uiImage == null || arrowImage == null) {
			return;
		}
		requestRepaint();
	}

	private void drawMainMenu() {
		if (uiImage == null || arrowImage == null) {
			return;
		}
		fillRectColor(0x0E1043, 0, 0, screenWidth, screenHeight);
		// Six nested rectangles in brighter colours form the glowing stripe. Its position is
		// advanced after drawing, so its speed follows the paint rate.
		fillRectColor(0x286B, 6, stripeY, 117, 48);
		fillRectColor(0x3790, 8, stripeY + 6, 113, 36);
		fillRectColor(0x70B6, 11, stripeY + 16, 107, 18);
		fillRectColor(0xA6FB, 14, stripeY + 17, 103, 14);
		fillRectColor(0x43F2FF, 16, stripeY + 20, 99, 10);
		fillRectColor(0xFFFFFF, 17, stripeY + 21, 95, 6);

		stripeY += 4;

		if (stripeY > 127) {
			stripeY = -48;
		}
		if (uiImage != null) {
			// The frame picture is drawn twice: with flag 8192 (DirectGraphics horizontal flip)
			// for the left half, and unflipped from mid-screen for the right half, giving a
			// mirrored border.
			drawImageRegion(uiImage, 0, 0, 0, 0, (screenWidth / 2), screenHeight, 8192);

			drawImageRegion(uiImage, (screenWidth / 2), 0, 0, 0, (screenWidth / 2), screenHeight, 0);
		}
		int height = graphics.getFont().getHeight();
		// Entries are centered and spaced one font height plus 7 px apart; the selected one is
		// drawn in yellow.
		for (int i = 0; i < mainMenuTexts.length; i++) {
			int width = graphics.getFont().stringWidth(mainMenuTexts[i]);
			int startx = (screenWidth - width) >> 1;
			int color;
			if (i == mainMenuIndex) {
				color = 0xFFFC00;
			} else {
				color = 0xffffff;
			}
			drawColoredText(color, mainMenuTexts[i], startx, 26 + (height + 7) * i);
		}
		drawColoredText(0xffffff, "确定", 4, 109);
		if (arrowImage != null) {

			// The arrow shifts left by 2 px on every third frame, which makes it wobble.
			int dy = 1;
			if ((frameCount % 3) == 0) {
				dy = -dy;
			}

			drawImageRegion(arrowImage, 36 - arrowImage.getWidth() + dy, 27 + (height + 7) * mainMenuIndex, 0, 0,
					arrowImage.getWidth(), arrowImage.getHeight(), 0);
		}
	}

	private void startStage() {
		// Loader state 5 does everything in one tick: advances level, reads its script, loads
		// images, starts the opening transition and enters play.
		waitUntil = 100;
		level++;
		switch (level) {
		case 1:
			// Each level file fills pendingEvents and scriptEvents. The '#' value read into
			// firstScriptDelay becomes the delay before the first boss script.
			loadLevelData("level1.dat", 17);
			scriptWaitUntil = firstScriptDelay;
			firstScriptDelay = 0;
			break;
		case 2:
			loadLevelData("level2.dat", 17);
			scriptWaitUntil = firstScriptDelay;
			firstScriptDelay = 0;
			break;
		case 3:
			loadLevelData("level3.dat", 17);
			scriptWaitUntil = firstScriptDelay;
			firstScriptDelay = 0;
			break;
		default:
			break;

		}

		// Shared sprites stay cached, and the level's boss, hit-flash and background images load
		// only if null. releaseImages must therefore run before a different level starts.
		loadStageImages();

		// Each level gets its own opening transition: 1 slide, 2 arc, 3 squares, 4 wipe.
		if (level == 1) {
			startTransition((byte) 2, (byte) 1, true);
		} else if (level == 2) {
			startTransition((byte) 2, (byte) 3, true);
		} else if (level == 3) {
			startTransition((byte) 2, (byte) 2, true);
		} else if (level == 4) {
			startTransition((byte) 2, (byte) 4, true);
		}

		// A fresh game resets lives and starts with the level 1 main gun and nothing else. After a
		// cleared stage, the saved main gun (savedGunLevel), sub-weapon and power return. Health is
		// copied from playerHealthMax before it is set back to 10, so finishing with 6 health starts
		// the next stage at 6 of 10.
		if (continueStage == 0) {
			lives = 3;
			resetPlayer(0, 1, 0, 0);
		} else {
			resetPlayer(0, savedGunLevel, savedSubWeapon, savedPower);
			playerHealthMax = 10;
		}
		continueStage = 0;
		// resetPlayer left the player in phase 0, so the opening animation plays before the player
		// gets control.
		state = 4;
	}

	private void drawBlank() {

	}

	private void updateScore() {
		// Score screen: key code -7, labelled at the bottom right, returns to the menu.
		// refreshStatus makes the stored best score reload once.
		if (uiImage == null)
			uiImage = loadImage("mui.png");
		if (uiSprites == null)
			uiSprites = loadImage("ui.png");
		if (key == -7) {
			state = 3;
			key = 0;
			gameAction = 0;
		}
		if (refreshStatus) {
			highScore = loadHighScore();
			refreshStatus = false;
		}
		requestRepaint();
	}

	private void drawScore() {
		fillRectColor(0x0E1043, 0, 0, screenWidth, screenHeight);
		fillRectColor(0x286B, 6, stripeY, 117, 48);
		fillRectColor(0x3790, 8, stripeY + 6, 113, 36);
		fillRectColor(0x70B6, 11, stripeY + 16, 107, 18);
		fillRectColor(0xA6FB, 14, stripeY + 17, 103, 14);
		fillRectColor(0x43F2FF, 16, stripeY + 20, 99, 10);
		fillRectColor(0xFFFFFF, 17, stripeY + 21, 95, 6);

		stripeY += 4;

		if (stripeY > 127) {
			stripeY = -48;
		}

		if (uiImage != null) {

			drawImageRegion(uiImage, 0, 0, 0, 0, (screenWidth / 2), screenHeight, 8192);

			drawImageRegion(uiImage, (screenWidth / 2), 0, 0, 0, (screenWidth / 2), screenHeight, 0);

		}

		drawColoredText(0xffffff, "返回", screenWidth - 4 - graphics.getFont().stringWidth("返回"), 109);

		drawColoredText(0xffffff, "最高分数", 15, 30);

		drawColoredText(0xffffff, highName, 15 + graphics.getFont().stringWidth("最高分数") + 3, 30);

		drawColoredText(0xffffff, "当前分数", 15, 68);

		// The rank shown for the last game is recomputed from finalScore; the best score's rank is
		// the stored title.
		drawColoredText(0xffffff, rankTitle(finalScore), 15 + graphics.getFont().stringWidth("当前分数") + 3, 68);

		if (uiSprites != null) {

			// Numbers are right-aligned to x 108 using digit sprites from ui.png.
			drawNumber(highScore, 108, 45);

			drawNumber(finalScore, 108, 82);

		}

	}

	private void updateGame() {
		// The world advances while pauseMode is 0, or whenever the last transition was a closing
		// one (transitionOpens false). So the scene keeps moving under an outgoing transition but holds
		// still under the pause menu or an opening transition.
		if (pauseMode == 0 || !transitionOpens) {
			if (lives > 0) {
				updatePlayer();
				// Health below 1 starts the death sequence. respawnPlayer runs on every tick until
				// a new ship is placed or the lives run out, and firing stays off meanwhile.
				if (playerState[2] < 1) {
					respawnPlayer();
					autoFire = false;
				}
			}
			// Order matters. Shots and spawns move first, collisions then use the new positions,
			// and particles and pickups advance and the bars are recomputed before the repaint.
			updatePlayerBullets();
			updateEvents();
			updateActors();
			updateEnemyShots();
			updateCollisions();
			updateParticles();
			updatePickups();
			updateBars();
			requestRepaint();
		}
		if (pauseMode != 0) {
			switch (pauseMode) {
			case 2:
				updateTransition();
				break;
			case 1:
				updatePause();
				break;
			default:
				break;
			}
		}
		// Key callbacks only set key. Clearing it after a release means a held direction applies
		// on every tick while pressed and stops once let go.
		if (isKeyUp) {
			gameAction = 0;
			key = 0;
		}
	}

	private void drawGame() {
		// Drawn back to front: background, player with its side pods and shots, enemies, enemy
		// shots, pickups, explosions, foreground strip, then the HUD.
		if (worldShown) {
			drawBackgroundLayers();
			// A dead player (health below 1) is hidden while respawnPlayer counts down.
			if (playerState[2] > 0) {
				drawSidePods();
				drawPlayer();
				drawPlayerBullets();
			}
			drawActors();
			drawEnemyShots();
			drawPickups();
			drawParticles();
			drawStageBackdrop();
			drawHud();
			if (lives < 1) {
				drawColoredText(0xFF0000, gameOverText,
						(screenWidth / 2) - (graphics.getFont().stringWidth(gameOverText) / 2), screenHeight / 2);
				// Three seconds after the last life is lost, the level's closing transition
				// starts. With continueStage at 0 it ends in nextStage, which shows the score
				// screen.
				if (!gameOverHandled && (System.currentTimeMillis() - gameOverTime) > 3000) {
					gameOverTime = 0;

					if (level == 1) {
						startTransition((byte) 2, (byte) 1, false);
					} else if (level == 2) {
						startTransition((byte) 2, (byte) 3, false);
					} else if (level == 3) {
						startTransition((byte) 2, (byte) 2, false);
					} else if (level == 4) {
						startTransition((byte) 2, (byte) 4, false);
					}
					gameOverHandled = true;
				}
			}
		}

		if (pauseMode != 0) {
			switch (pauseMode) {
			case 2:
				drawTransition();
				break;
			case 1:
				drawPause();
				break;
			default:
				break;
			}
		}
	}

	private void updateBars() {
		// Health bar width is health times 51 divided by full health; for example, 7 of 10 gives
		// 35 px.
		healthBar = ((byte) ((playerState[2] * 51) / playerHealthMax));
		// Power fills one segment at a time. Below 30 the first grows to 15 px (20 gives 10). From
		// 30 to 69 the second gets (p-30)*13/40 (50 gives 6). From 70 to 129 the third gets
		// (p-70)*13/60 (100 gives 6).
		if (playerState[7] < 30) {
			powerBarLow = ((byte) ((playerState[7] * 15) / 30));
		} else if (playerState[7] < 70) {
			powerBarLow = 15;
			powerBarMiddle = ((byte) (((playerState[7] - 30) * 13) / 40));
		} else if (playerState[7] < 130) {
			powerBarLow = 15;
			powerBarMiddle = 13;
			powerBarHigh = ((byte) (((playerState[7] - 70) * 13) / 60));
		}
	}

	private void drawLives() {
		// One icon per remaining life, 12 px apart along the bottom edge.
		int controlheight = powerShowImage.getHeight();
		for (int i = 0; i < lives; i++) {
			drawImageRegion(powerShowImage, i * 12, screenHeight - controlheight, 0, 0, powerShowImage.getWidth(),
					controlheight, 0);
		}
	}

	private void drawWarning() {
		// The text is hidden whenever warningTime ends in 0 or 1, so it blinks off for two of
		// every ten paints.
		if ((warningTime % 10) != 0 && (warningTime % 10) != 1) {
			drawColoredText(0xff0000, "警报", (screenWidth - graphics.getFont().stringWidth("警报")) >> 1,
					(screenHeight - graphics.getFont().getHeight()) >> 1);
		}
		warningTime -= 1;
	}

	private void drawHud() {
		// The HUD frame comes from ui.png at (0,44); the bars, lives and the score at the top
		// right are drawn over it.
		drawImageRegion(uiSprites, 1, 1, 0, 44, 63, 15, 0);
		drawHealthBar();
		drawPowerBar();
		drawLives();
		drawNumber(score, screenWidth - 2, 2);
		if (warningTime > 0) {
			drawWarning();
		}
		// Every boss (kind 5) gets a health bar. Its width is remaining health times 80 over the
		// full value in the high half of slot 16, so 50 of 100 gives 40 px. The slot number in the
		// high half of slot 17 picks the row.
		for (int i = actors.size() - 1; i >= 0; i--) {
			int[] actor = (int[]) actors.elementAt(i);
			if (actor[4] == 5) {
				int fillWidth = actor[2] * 80 / (actor[16] >> 16 & 0xffff);
				drawBossBar(actor[17] >> 16 & 0xffff, fillWidth);
			}
		}
	}

	private void drawPowerBar() {

		// Segments already passed are drawn at their fixed widths, and the partial segment uses
		// the width computed in updateBars.
		if (playerState[7] < 30) {
			fillRectColor(0x009100, 9, 10, powerBarLow, 2);
			fillRectColor(0x009100, 8, 12, powerBarLow, 2);

		} else if (playerState[7] < 70) {

			fillRectColor(0x009100, 9, 10, 15, 2);
			fillRectColor(0x009100, 8, 12, 15, 2);

			fillRectColor(0x6CFF00, 24, 10, powerBarMiddle, 2);
			fillRectColor(0x6CFF00, 23, 12, powerBarMiddle, 1);

		} else {
			fillRectColor(0x009100, 9, 10, 15, 2);
			fillRectColor(0x009100, 8, 12, 15, 2);

			fillRectColor(0x6CFF00, 24, 10, 12, 2);
			fillRectColor(0x6CFF00, 23, 12, 12, 1);

			fillRectColor(0xE2FF9A, 36, 10, powerBarHigh, 2);
			fillRectColor(0xE2FF9A, 35, 12, powerBarHigh, 1);

		}
	}

	private void drawHealthBar() {
		// For hitFlashTicks paints, the health just lost is shown in red right after the yellow
		// bar, scaled the same way; 3 damage with full health 10 gives 15 px.
		if (hitFlashTicks > 0) {
			fillRectColor(0xFF0000, 7 + healthBar, 5, hitDamage * 51 / playerHealthMax, 1);
			fillRectColor(0xFF0000, 8 + healthBar, 6, hitDamage * 51 / playerHealthMax, 1);
			fillRectColor(0xFF0000, 9 + healthBar, 7, hitDamage * 51 / playerHealthMax, 1);
			hitFlashTicks--;
		}
		fillRectColor(0xFFFF00, 7, 5, healthBar, 1);
		fillRectColor(0xFFFF00, 8, 6, healthBar, 1);
		fillRectColor(0xFFFF00, 9, 7, healthBar, 1);
	}

	private void respawnPlayer() {
		// First tick of a death: an explosion appears at the ship and the ship moves off screen to
		// x -50. If a sub-weapon was held, a weapon pickup (kind 15) drops at the old spot in a
		// random direction.
		if (countToSpawn == 0) {
			addParticle(playerState[0], playerState[1], 10, 7);
			int x = playerState[0];
			playerState[0] = -50;
			countToSpawn++;
			if (playerState[9] > 0) {
				// Seeded from the clock, so the draw depends on the time of death.
				Random r = new Random((new Date()).getTime());
				byte powerId = weaponDirections[Math.abs(r.nextInt()) % weaponDirections.length];
				addPickup(x, playerState[1], 15, powerId);
			}
		}
		// After seven more ticks a life is taken. With lives left, a new ship enters in phase 4
		// with main gun level 1, no sub-weapon, and power dropped to the floor of its tier;
		// otherwise the game-over clock starts.
		if (countToSpawn > 6) {
			if (lives > 0) {
				countToSpawn = 0;
				lives--;
				if (lives < 1) {
					gameOverTime = System.currentTimeMillis();
				} else {
					resetPlayer(4, 1, 0, clampPower());
				}
			}
		} else {
			countToSpawn++;
		}
	}

	private boolean updateTransition() {
		// Advances the transition chosen by transitionType. Only the arc reports completion; the
		// others end by clearing pauseMode or calling nextStage themselves.
		switch (transitionType) {
		case 1:
			updateSlide();
			break;
		case 3:
			transitionDone = updateSwirl();
			break;
		case 2:
			updateShrink();
			break;
		case 4:
			updateWipe();
			break;
		default:
			break;
		}
		return transitionDone;
	}

	private void drawTransition() {
		switch (transitionType) {
		case 1:
			drawSlide();
			break;
		case 3:
			drawSwirl();
			break;
		case 2:
			drawShrink();
			break;
		case 4:
			drawWipe();
			break;
		default:
			break;
		}
	}

	private void updateSlide() {
		// Opening: the bars thin by 2 px per tick until slideBarHeight reaches 0. Closing: they grow until
		// the lower bar's top reaches 64, which is mid-screen on a 128-pixel display, and then
		// nextStage runs.
		requestRepaint();
		if (transitionOpens) {
			slideBarHeight -= 2;
			slideLowerTop += 2;
			if (slideBarHeight <= 0) {
				pauseMode = 0;
			}
		} else {
			slideBarHeight += 2;
			slideLowerTop -= 2;
			if (slideLowerTop <= 64) {
				nextStage();
			}
		}
	}

	private void drawSlide() {
		// The top bar spans y 0 to slideBarHeight, and the lower bar starts at slideLowerTop with the same
		// height.
		fillRectColor(0x000000, 0, 0, screenWidth, slideBarHeight);
		fillRectColor(0x000000, 0, slideLowerTop, screenWidth, slideBarHeight);
	}

	private boolean updateSwirl() {
		// Opening shrinks the black arc from 360 to 0 degrees in 5-degree steps, which takes 72
		// ticks. Closing grows it past 360 and then calls nextStage.
		requestRepaint();
		if (transitionOpens) {
			arcSweep -= 5;
			if (arcSweep <= 0) {
				pauseMode = 0;
				return true;
			}
		} else {
			arcSweep += 5;
			if (arcSweep > 360) {
				nextStage();
				return true;
			}
		}
		return false;
	}

	private void drawSwirl() {
		// A black pie centered on the screen, 180 px across, starting at 90 degrees (12 o'clock)
		// and sweeping arcSweep degrees.
		fillArcColor(0, screenWidth / 2, screenHeight / 2, 180, 180, 90, arcSweep);
	}

	private void startTransition(byte mode, byte type, boolean opens) {
		// Puts play into transition mode and sets the start values, so the chosen effect runs from
		// covered to clear when opening and from clear to covered when closing.
		pauseMode = mode;
		transitionType = type;
		transitionOpens = opens;
		switch (transitionType) {
		default:
			break;

		case 1:
			if (transitionOpens) {

				slideBarHeight = ((short) (screenHeight >> 1));
				slideLowerTop = ((short) (screenHeight >> 1));

			} else {

				slideBarHeight = 0;
				slideLowerTop = ((short) (screenHeight));

			}
			break;

		case 3:
			if (transitionOpens) {

				arcSweep = 360;

			} else {

				arcSweep = 0;

			}
			break;

		case 2:
			if (transitionOpens) {
				shrinkSize = 32;
			} else {
				shrinkSize = 0;
			}
			break;
		case 4:
			if (transitionOpens) {
				wipeWidth = 128;
				wipeOddX = 0;
			} else {
				wipeWidth = 0;
				wipeOddX = 128;
			}
			break;
		}
	}

	private void updateWipe() {
		// Stripes narrow or widen by 2 px per tick. Opening ends when wipeWidth drops below 0;
		// closing calls nextStage once it passes 128. Each run takes about 64 ticks.
		requestRepaint();
		if (transitionOpens) {
			wipeWidth -= 2;

			if (wipeWidth < 0) {
				pauseMode = 0;
			}
			wipeOddX += 2;

		} else {
			wipeWidth += 2;

			if (wipeWidth > 128) {
				nextStage();
			}
			wipeOddX -= 2;

		}

	}

	private void drawWipe() {
		// Eight 16-px stripes, each wipeWidth wide: even ones start at the left edge and odd ones
		// at x wipeOddX, so the two groups meet from both sides.
		for (int i = 0; i < 7; i += 2) {
			fillRectColor(0, 0, i * 16, wipeWidth, 16);

			fillRectColor(0, wipeOddX, (i + 1) * 16, wipeWidth, 16);
		}
	}

	private void updateShrink() {
		// The squares change by 1 px per tick, so both directions take 32 ticks.
		requestRepaint();
		if (transitionOpens) {
			shrinkSize--;
			if (shrinkSize <= 0) {
				pauseMode = 0;
			}
		} else {
			shrinkSize++;
			if (shrinkSize >= 32) {
				nextStage();
			}
		}
	}

	private void drawShrink() {
		// A 4 by 4 grid at 32-px spacing. Each cell fills its top-left corner with a shrinkSize
		// square, which covers a 128 by 128 screen at size 32.
		for (int i = 0; i < 4; i++) {
			for (int k = 0; k < 4; k++) {
				fillRectColor(0, i * 32, k * 32, shrinkSize, shrinkSize);
			}
		}
	}

	private void resetGame() {
		// Restores spawn timers, player animation and intro text state for a new stage. waitTicks
		// starts at 0 against a 100-tick wait, so the first enemy appears after 100 ticks (8 s).
		scriptWaitUntil = 100;
		waitUntil = 100;
		scriptWaitTicks = 0;
		waitTicks = 0;
		playerActionSet = 1;
		moveState = 1;
		currentFrame = 0;
		textY = 17;
		textPage = 0;
		bossCounter = 0;
	}

	private void clearLists() {
		// Drops every game object, including level entries not yet used, so a later loadLevelData
		// starts from empty lists.
		actors.removeAllElements();
		enemyShots.removeAllElements();
		playerBullets.removeAllElements();
		particles.removeAllElements();
		items.removeAllElements();
		pickups.removeAllElements();
		pendingEvents.removeAllElements();
		scriptEvents.removeAllElements();
	}

	private void releaseImages() {
		// Drops the level's images so loadStageImages reloads the right ones. The callers then run
		// System.gc to ask for that memory back.
		explodeImage = null;
		planeImage = null;
		uiSprites = null;
		fireImage = null;
		powerShowImage = null;
		backImage = null;
		bossImage = null;
		bossHitImage = null;
		yueImage = null;
	}

	private void nextStage() {
		// Ends a stage after a closing transition. Everything is released first, then
		// continueStage decides between the score screen (death or quit) and moving on.
		pauseMode = 0;
		resetGame();
		clearLists();
		releaseImages();
		System.gc();
		if (continueStage == 0) {
			// A lost game keeps its score for the score screen and records it if it beats the
			// stored best.
			finalScore = score;
			saveHighScore(score);
			state = 9;
			refreshStatus = true;
		} else {
			// After stages 1 and 2 comes the stage title, with a fade from black (alphaTimer 15).
			// The main gun, sub-weapon, power and remaining health are saved for startStage, which
			// increments level.
			if (level < 3) {
				fadeDirection = 1;
				alphaTimer = 15;
				savedSubWeapon = playerState[9];
				savedPower = playerState[7];
				savedGunLevel = playerState[3];
				playerHealthMax = playerState[2];
				state = 8;
			} else if (level >= 3) {
				saveHighScore(score);
				state = 11;
				level = 0;
				textLines = endingText;
				continueStage = 0;
			}

		}
	}

	private void updateStageTitle() {
		// level still holds the stage just finished, so 1 announces the second stage and 2 the
		// third.
		if (level == 1) {
			stageTitle = "第二关";
		} else if (level == 2) {
			stageTitle = "第三关";

		}
		requestRepaint();
	}

	private void drawStageTitle() {
		fillRectColor(0x0E1043, 0, 0, screenWidth, screenHeight);
		drawColoredText(0xffffff, stageTitle, (screenWidth / 2) - (graphics.getFont().stringWidth(stageTitle) / 2),
				(screenHeight / 2) - (graphics.getFont().getHeight() / 2));

		// With fadeDirection 1, the black cover lightens one step per paint from 15 to 0, then
		// fadeDirection flips to 0 and it darkens again. Once the alpha passes 14, the loader
		// state starts the next stage. Starting from 15, this takes about 30 paints.
		if (fadeDirection > 0 && fadeAlpha(fadeDirection, 0, 0, screenWidth, screenHeight) < 1) {

			fadeDirection = 0;

		} else if (fadeDirection < 1 && fadeAlpha(fadeDirection, 0, 0, screenWidth, screenHeight) > 14) {

			state = 5;

		}

	}

	private void updatePause() {
		// Pause menu with two entries. Up and down wrap around; for example, moving down from
		// entry 1 gives entry 0.
		if ((key == Canvas.KEY_NUM8) || (gameAction == Canvas.DOWN)) {
			pauseMenuIndex = (byte) (pauseMenuIndex + 1);
			if (pauseMenuIndex > 1) {
				pauseMenuIndex = (byte) (pauseMenuIndex - 2);
			}
			refreshStatus = true;
		}
		if ((key == Canvas.KEY_NUM2) || (gameAction == Canvas.UP)) {
			pauseMenuIndex = (byte) (pauseMenuIndex - 1);
			if (pauseMenuIndex < 0) {
				pauseMenuIndex = (byte) (pauseMenuIndex + 2);
			}
			refreshStatus = true;
		}
		// Key code -7 resumes play at once, the same as choosing the first entry.
		if (key == -7) {
			pauseMenuIndex = 0;
			pauseMode = 0;
			worldShown = true;
		}
		// Confirm is key 5, key code -6 or the FIRE action. Entry 1 abandons the game and goes to
		// the menu without saving the score.
		if (key == Canvas.KEY_NUM5 || key == -6 || gameAction == Canvas.FIRE) {
			switch (pauseMenuIndex) {
			case 0:
				pauseMode = 0;
				worldShown = true;
				break;
			case 1:
				worldShown = true;
				continueStage = 0;
				pauseMenuIndex = 0;
				resetGame();
				clearLists();
				releaseImages();
				System.gc();
				refreshStatus = true;
				score = 0;
				finalScore = 0;
				state = 3;
				if (uiImage == null) {
					uiImage = loadImage("mui.png");
				}
				if (arrowImage == null) {
					arrowImage = loadImage("arrow.png");
				}
				break;
			default:
				break;
			}
		}
		gameAction = 0;
		// keyPressed stored the press, so it is consumed here and acts only once per press.
		key = 0;
		if (refreshStatus) {
			refreshStatus = false;
			requestRepaint();
		}
	}

	private void drawPause() {
		// Entries are centered around the middle of the screen, one font height plus 5 px apart,
		// with the selected one in yellow.
		int h = graphics.getFont().getHeight();
		for (int i = 0; i < pauseTexts.length; i++) {
			int color;
			if (i == pauseMenuIndex) {
				color = 0xFFFC00;
			} else {
				color = 0xffffff;
			}
			drawColoredText(color, pauseTexts[i],
					(screenWidth - graphics.getFont().stringWidth(pauseTexts[i])) >> 1,
					(screenHeight >> 1) - h + (h + 5) * i);
		}
	}

	private void loadData() {
		// Both frame sets must exist before any game drawing, because the player, enemies, pickups
		// and collisions all index into them.
		actionFrames = loadFrameSet("action.bin", 0);
		bossFrames = loadFrameSet("boss.bin", 1);
	}

	// 每块13字节：0=部件id，1-6=裁剪与绘制偏移，7-10=碰撞框，11-12=发射点
	private byte[][][] loadBossFrames(int setindex) {
		// Reads one boss's frames. The file begins with a set count, followed by two-byte
		// little-endian offsets; each offset is counted from just past its own entry.
		byte[][][] frames = null;
		try {
			InputStream is = getClass().getResourceAsStream("/bin/boss.bin");
			// Skips the count byte and the earlier offset entries.
			is.skip(setindex * 2 + 1);
			int low = is.read();
			is.skip((is.read() << 8) + low);
			// One byte is ignored and a length-prefixed block is skipped before the action count.
			is.read();
			is.skip(is.read());
			frames = new byte[is.read()][][];
			for (int i = 0; i < frames.length; i++) {
				int clipCount = is.read();
				frames[i] = new byte[clipCount][];
				for (int j = 0; j < clipCount; j++) {
					// Each clip starts with one ignored byte, followed by its part count.
					is.skip(1);
					int size = is.read();
					frames[i][j] = new byte[size * 13];
					for (int m = 0; m < size; m++) {
						frames[i][j][(13 * m + 0)] = ((byte) is.read());// id
						frames[i][j][(13 * m + 1)] = ((byte) is.read());
						frames[i][j][(13 * m + 2)] = ((byte) is.read());
						frames[i][j][(13 * m + 3)] = ((byte) is.read());
						frames[i][j][(13 * m + 4)] = ((byte) is.read());
						frames[i][j][(13 * m + 5)] = ((byte) is.read());
						frames[i][j][(13 * m + 6)] = ((byte) is.read());
						frames[i][j][(13 * m + 7)] = ((byte) is.read());
						frames[i][j][(13 * m + 8)] = ((byte) is.read());
						frames[i][j][(13 * m + 9)] = ((byte) is.read());
						frames[i][j][(13 * m + 10)] = ((byte) is.read());
						frames[i][j][(13 * m + 11)] = ((byte) is.read());
						frames[i][j][(13 * m + 12)] = ((byte) is.read());
					}
				}
			}
			is.close();
		} catch (Exception e) {
			// Any read failure prints a message and returns what was built so far, possibly null.
			System.out.println(e.getMessage());
		}

		return frames;
	}

	private byte[][][][] loadFrameSet(String resourcePath, int kind) {
		// The first byte of the file gives the number of sets, and each set is then loaded by
		// reopening the file. If the file cannot be read, the count stays 0 and an empty array is
		// returned.
		int total = 0;
		try {
			InputStream setIs = getClass().getResourceAsStream("/bin/" + resourcePath);
			total = setIs.read();
			setIs.close();
		} catch (Exception e) {
		}
		byte[][][][] sets = new byte[total][][][];
		if (kind == 0) {
			for (int i = 0; i < total; i++) {
				sets[i] = loadActionFrames(i);
			}
		} else {
			for (int i = 0; i < total; i++) {
				sets[i] = loadBossFrames(i);
			}
		}
		return sets;
	}

	// 每块6字节的裁剪信息，末尾追加4字节：碰撞半宽、半高、发射点x、y
	private byte[][][] loadActionFrames(int setindex) {
		// Same layout as loadBossFrames but without the extra skipped block. Each clip holds a
		// piece count and four trailing bytes, which are read before the pieces and stored after
		// them.
		byte[][][] row = null;
		try {
			InputStream is = getClass().getResourceAsStream("/bin/action.bin");
			is.skip(setindex * 2 + 1);
			int low = is.read();
			is.skip(is.read() * 256 + low);
			is.read();
			row = new byte[is.read()][][];
			for (int i = 0; i < row.length; i++) {
				int clipCount = is.read();
				row[i] = new byte[clipCount][];
				for (int j = 0; j < clipCount; j++) {
					is.skip(1);
					int pieceCount = is.read();
					int halfWidth = is.read();
					int halfHeight = is.read();
					int fireX = is.read();
					int fireY = is.read();
					// Six bytes per piece plus the four trailing bytes. Drawing code therefore
					// finds the piece count as (length - 4) / 6, and the hit box at length-4 and
					// length-3.
					row[i][j] = new byte[(pieceCount * 6 + 4)];
					for (int m = 0; m < pieceCount; m++) {
						row[i][j][(6 * m + 0)] = ((byte) is.read());
						row[i][j][(6 * m + 1)] = ((byte) is.read());
						row[i][j][(6 * m + 2)] = ((byte) is.read());
						row[i][j][(6 * m + 3)] = ((byte) is.read());
						row[i][j][(6 * m + 4)] = ((byte) is.read());
						row[i][j][(6 * m + 5)] = ((byte) is.read());
					}
					row[i][j][(6 * pieceCount + 0)] = ((byte) halfWidth);
					row[i][j][(6 * pieceCount + 1)] = ((byte) halfHeight);
					row[i][j][(6 * pieceCount + 2)] = ((byte) fireX);
					row[i][j][(6 * pieceCount + 3)] = ((byte) fireY);
				}
			}
			is.close();
		} catch (Exception e) {
			System.out.println(e.getMessage());
		}
		return row;
	}

	private void prepareFrame(int actionSet, int move) {
		// Called when a player shot hits an enemy of set 10, 11 or 19. It copies the current clip
		// of that move and shifts the last two bytes of each piece by the set's flashOffsets row;
		// for example, set 10 adds 0 and 57.
		frameData = new byte[actionFrames[actionSet][move].length][];
		int i = 0;
		switch (actionSet) {

		case 10:
			i = 1;
			break;

		case 11:
			i = 0;
			break;

		case 19:
			i = 2;
			break;

		default:
			break;

		}
		for (int clip = 0; clip < frameData.length; clip++) {
			frameData[clip] = new byte[actionFrames[actionSet][move][clip].length - 4];
			for (int j = 0; j < (frameData[clip].length / 6); j++) {
				frameData[clip][(j * 6)] = actionFrames[actionSet][move][clip][(j * 6)];
				frameData[clip][(j * 6 + 1)] = actionFrames[actionSet][move][clip][(j * 6 + 1)];
				frameData[clip][(j * 6 + 2)] = actionFrames[actionSet][move][clip][(j * 6 + 2)];
				frameData[clip][(j * 6 + 3)] = actionFrames[actionSet][move][clip][(j * 6 + 3)];
				frameData[clip][(j * 6 + 4)] = ((byte) (flashOffsets[i][0] + actionFrames[actionSet][move][clip][(j * 6)]));
				frameData[clip][(j * 6 + 5)] = ((byte) (flashOffsets[i][1] + actionFrames[actionSet][move][clip][(j * 6 + 1)]));
			}
		}
	}

	private Image loadImage(String name) {
		// Image.createImage throws rather than returning null on a missing file, so the loop ends
		// on the first call, and a failure prints a message and returns null.
		Image img = null;
		try {
			do {
				img = Image.createImage("/img/" + name);
			} while (img == null);
		} catch (Exception e) {
			System.out.println("aaa");
		}
		return img;
	}

	private void resetPlayer(int phase, int gunLevel, int subWeapon, int power) {

		// Places a ship off the left edge at mid-height minus 30 with full health, a speed of 6 px
		// per tick, and a main gun that fires every 4 ticks. The phase and weapons come from the
		// arguments.
		playerState[0] = -30;
		playerState[1] = (screenHeight / 2 - 30);
		playerState[2] = playerHealthMax;
		playerState[6] = 6;
		playerState[4] = phase;
		playerState[3] = gunLevel;
		playerState[9] = subWeapon;
		playerState[7] = power;
		playerState[8] = 4;

	}

	private void handleInput() {
		// Moves by playerState[6] pixels per tick in each held direction, clamped to x 5 to
		// screenWidth-9 and y 24 to screenHeight-10. Up and down also pick the tilted animation
		// row.
		if (key == Canvas.KEY_NUM2 || gameAction == Canvas.UP) {
			playerState[1] -= playerState[6];
			moveState = 1;
			if (playerState[1] < 24) {
				playerState[1] = 24;
			}
		}
		if (key == Canvas.KEY_NUM8 || gameAction == Canvas.DOWN) {
			playerState[1] += playerState[6];
			moveState = 2;
			if (playerState[1] > screenHeight - 10) {
				playerState[1] = screenHeight - 10;
			}
		}

		if (key == Canvas.KEY_NUM4 || gameAction == Canvas.LEFT) {
			playerState[0] -= playerState[6];
			if (playerState[0] < 5) {
				playerState[0] = 5;
			}
		}

		if (key == Canvas.KEY_NUM6 || gameAction == Canvas.RIGHT) {
			playerState[0] += playerState[6];
			if (playerState[0] > screenWidth - 9) {
				playerState[0] = screenWidth - 9;
			}
		}
		// Toggles firing. key is cleared so the toggle happens once per press rather than on every
		// tick.
		if (key == Canvas.KEY_NUM0) {
			if (autoFire) {
				autoFire = false;
			} else {
				autoFire = true;
			}
			gameAction = 0;
			key = 0;
		}
		// Bomb on key 5, allowed only with more than 3 health and costing 3. It flashes the
		// screen, zeroes every normal enemy's health so they explode on their next update, takes
		// 10 from each boss and clears all enemy shots.
		if (key == Canvas.KEY_NUM5 && playerState[2] > 3) {
			addParticle(playerState[0], playerState[1], 4, 8);
			playerState[2] -= 3;
			flashPlayer((byte) 3, (byte) 2);
			gameAction = 0;
			key = 0;
			for (int i = 0; i < actors.size(); i++) {
				int[] actor = (int[]) actors.elementAt(i);
				switch (actor[4]) {
				case 1:
					actor[5] = 0;
					break;
				case 5:
					actor[2] -= 10;
					break;
				default:
					break;
				}
			}
			enemyShots.removeAllElements();
		}
		// With no key held, the ship returns to the level row.
		if (key == 0) {
			moveState = 0;
		}
	}

	private void updatePlayer() {
		// Player phases: 0 opening animation, 1 fly in from the right, 2 controlled, 3 leave to
		// the right, 4 respawn entry, 5 invulnerable, 6 stage cleared, 7 waiting to leave.
		switch (playerState[4]) {
		case 0:
			// The ship slides in to x 20, then the opening animation runs through all clips of its
			// move. Afterwards the ship switches to set 0 and jumps to 20 px past the right edge
			// at mid-height.
			if (playerState[0] >= 20) {
				currentFrame++;
			} else {
				playerState[0] += 2;
			}
			if (currentFrame > actionFrames[playerActionSet][moveState].length - 1) {
				playerState[4] = 1;
				currentFrame = 0;
				playerActionSet = 0;
				moveState = 0;
				playerState[0] = screenWidth + 20;
				playerState[1] = (screenHeight / 2);
			}
			break;
		case 1:
			// Flies left 3 px per tick; control and firing start once it passes x 20.
			playerState[0] -= 3;
			if (playerState[0] < 20) {
				playerState[4] = 2;
				gameAction = 0;
				key = 0;
				autoFire = true;
			}
			if (currentFrame < actionFrames[playerActionSet][moveState].length - 1) {
				currentFrame++;
				break;
			}
			currentFrame = 0;
			break;
		case 2:
		case 5:
		case 6:
		case 7:
			handleInput();
			// The main gun fires on ticks that are multiples of playerState[8], 4 by default,
			// which is about every 320 ms.
			if (frameCount % playerState[8] == 0 && autoFire) {
				spawnPlayerShots(playerState[3]);
			}
			// Above power 130 the sub-weapon fires in bursts: shots 2 ticks apart while shotCount
			// lasts, then a 15-tick gap. Because the interval is a modulus of frameCount, the gaps
			// are approximate.
			if (playerState[9] != 0 && autoFire && frameCount % fireInterval == 0) {
				if (playerState[7] > 130) {
					spawnPowerShots(playerState[0], playerState[1]);
					fireInterval = 2;
					shotCount--;
					if (shotCount < 1) {
						fireInterval = 15;
						shotCount = 2;
					}
				} else {
					spawnPowerShots(playerState[0], playerState[1]);
				}
			}
			if (currentFrame < actionFrames[playerActionSet][moveState].length - 1) {
				currentFrame++;
			} else {
				currentFrame = 0;
				// The hit pose (moveState 3) lasts one pass through its clips.
				if (moveState == 3) {
					moveState = 0;
				}
			}
			switch (playerState[4]) {
			// Phases 5 to 7 reuse the controlled behaviour and add a timer. Phase 5 ends
			// invulnerability after phaseTimer ticks. Phase 6 sets continueStage and starts a
			// 50-tick (4 s) wait as phase 7. Phase 7 then places the ship at x 15 and sends it off
			// in phase 3.
			case 5:
				phaseTimer--;
				if (phaseTimer < 1) {
					playerState[4] = 2;
				}
				return;
			case 6:
				phaseTimer = 50;
				playerState[4] = 7;
				playerActionSet = 0;
				moveState = 0;
				continueStage = 1;
				return;
			case 7:
				phaseTimer--;
				if (phaseTimer < 1) {
					playerState[0] = 15;
					playerState[1] = (screenHeight / 2);
					playerState[4] = 3;
				}
				return;
			default:
				return;
			}
		case 3:
			// Flies right at move speed. Once it is 20 px past the right edge, the level's closing
			// transition starts, and phase 10 keeps this code from starting it again.
			playerState[0] += playerState[6];
			if (currentFrame < actionFrames[playerActionSet][moveState].length - 1) {
				currentFrame++;
			} else {
				currentFrame = 0;
			}
			if (playerState[0] > screenWidth + 20) {
				if (level == 1) {
					startTransition((byte) 2, (byte) 1, false);
				} else if (level == 2) {
					startTransition((byte) 2, (byte) 3, false);
				} else if (level == 3) {
					startTransition((byte) 2, (byte) 2, false);
				} else if (level == 4) {
					startTransition((byte) 2, (byte) 4, false);
				}
				playerState[4] = 10;
			}
			break;
		case 4:
			// Respawn entry: flies right until past x 15, then becomes invulnerable for 40 ticks
			// with firing on.
			playerState[0] += playerState[6];
			if (currentFrame < actionFrames[playerActionSet][moveState].length - 1) {
				currentFrame++;
			} else {
				currentFrame = 0;
			}
			if (playerState[0] > 15) {
				playerState[4] = 5;
				phaseTimer = 40;
				autoFire = true;
			}
			break;
		default:
			break;
		}
	}

	private void drawPlayer() {
		// During respawn and invulnerability the ship is drawn only on even frames, so it blinks.
		if (playerState[4] != 4 && playerState[4] != 5) {
			drawActionFrame(playerState[0], playerState[1], actionFrames[playerActionSet], moveState, currentFrame,
					planeImage);
		} else if (frameCount % 2 == 0) {
			drawActionFrame(playerState[0], playerState[1], actionFrames[playerActionSet], moveState, currentFrame,
					planeImage);
		}
		// In the opening phase, a stage name is printed in red at the screen center.
		if (playerState[4] == 0) {
			switch (level) {
			case 1:
				drawColoredText(0xff0000, "出击", (screenWidth - graphics.getFont().stringWidth("出击")) >> 1,
						(screenHeight - graphics.getFont().getHeight()) >> 1);
				break;
			case 2:
				drawColoredText(0xff0000, "遭遇", (screenWidth - graphics.getFont().stringWidth("遭遇")) >> 1,
						(screenHeight - graphics.getFont().getHeight()) >> 1);
				break;
			case 3:
				drawColoredText(0xff0000, "决战", (screenWidth - graphics.getFont().stringWidth("决战")) >> 1,
						(screenHeight - graphics.getFont().getHeight()) >> 1);
				break;
			default:
				break;
			}
		}
	}

	private void drawSidePods() {
		// Side pods appear with any sub-weapon once the opening is over. The sprite pair is picked
		// by the range of playerState[9]: below 4, 4 to 6, or 7 and above.
		if (playerState[9] != 0 && playerState[4] != 0) {
			if (playerState[9] < 4) {
				drawImageRegion(planeImage, playerState[0], playerState[1] - 15, 79, 50, 10, 9, 0);
				drawImageRegion(planeImage, playerState[0], playerState[1] + 5, 79, 60, 10, 9, 0);

			} else if (playerState[9] < 7) {
				drawImageRegion(planeImage, playerState[0], playerState[1] - 15, 78, 69, 9, 9, 0);
				drawImageRegion(planeImage, playerState[0], playerState[1] + 5, 78, 79, 9, 9, 0);

			} else {
				drawImageRegion(planeImage, playerState[0], playerState[1] - 15, 20, 36, 9, 11, 0);

				drawImageRegion(planeImage, playerState[0], playerState[1] + 5, 20, 36, 9, 11, 0);

			}
		}
	}

	private void drawFrame(int x, int y, byte[][] clips, int move, int clipIndex, Image image) {
		// Draws one clip of pieces. Each piece is clipped to a rectangle around (x,y) from its
		// first four bytes, and the sheet is drawn shifted by its last two. Unlike the other frame
		// drawers, it leaves the clip set afterwards.
		int k = clips[clipIndex].length / 6;
		for (int i = 0; i < k; i++) {
			graphics.setClip(x - clips[clipIndex][(i * 6)], y - clips[clipIndex][(i * 6 + 1)],
					clips[clipIndex][(i * 6)] + clips[clipIndex][(i * 6 + 2)],
					clips[clipIndex][(i * 6 + 1)] + clips[clipIndex][(i * 6 + 3)]);
			graphics.drawImage(image, x - clips[clipIndex][(i * 6 + 4)],
					y - clips[clipIndex][(i * 6 + 5)], 0);
		}
	}

	private void drawActionFrame(int x, int y, byte[][][] frameSet, int move, int clip, Image image) {
		// Uses the action.bin piece format. Bytes 0 and 1 reach left and up from (x,y), bytes 2
		// and 3 reach right and down, and bytes 4 and 5 place the sprite sheet so the wanted
		// region falls inside that clip. The four trailing bytes are excluded from the piece
		// count.
		int k = (frameSet[move][clip].length - 4) / 6;
		for (int i = 0; i < k; i++) {
			graphics.setClip(x - frameSet[move][clip][(i * 6)], y - frameSet[move][clip][(1 + i * 6)],
					frameSet[move][clip][(i * 6)] + frameSet[move][clip][(2 + i * 6)],
					frameSet[move][clip][(1 + i * 6)] + frameSet[move][clip][(3 + i * 6)]);
			graphics.drawImage(image, x - frameSet[move][clip][(4 + i * 6)],
					y - frameSet[move][clip][(5 + i * 6)], 0);
		}
		// The clip is restored so later text and fills are not cut to the last piece.
		graphics.setClip(0, 0, screenWidth, screenHeight);
	}

	private void drawBossFrameSet(int x, int y, byte[][][] frameSet, int actionIndex, int clipIndex, Image img) {
		// Boss parts use bytes 1 to 4 for the clip and bytes 5 and 6 for the sheet offset. Byte 0
		// is the part id, and bytes 7 to 12 hold the hit box and fire point.
		int k = frameSet[actionIndex][clipIndex].length / 13;
		for (int i = 0; i < k; i++) {
			graphics.setClip(x - frameSet[actionIndex][clipIndex][(13 * i + 1)],
					y - frameSet[actionIndex][clipIndex][(2 + 13 * i)],
					frameSet[actionIndex][clipIndex][(13 * i + 1)] + frameSet[actionIndex][clipIndex][(3 + 13 * i)],
					frameSet[actionIndex][clipIndex][(2 + 13 * i)] + frameSet[actionIndex][clipIndex][(4 + 13 * i)]);
			graphics.drawImage(img, x - frameSet[actionIndex][clipIndex][(5 + 13 * i)],
					y - frameSet[actionIndex][clipIndex][(6 + 13 * i)], 0);
		}
		graphics.setClip(0, 0, screenWidth, screenHeight);
	}

	private void drawActors() {
		// Animation advances here, in paint, so its speed follows the paint rate. Slot 9 holds an
		// enemy's clip and slot 8 a boss's.
		for (int i = 0; i < actors.size(); i++) {
			int[] actor0 = (int[]) actors.elementAt(i);
			switch (actor0[4]) {
			case 1:
				if (actor0[9] < actionFrames[actor0[28]][actor0[27]].length - 1) {
					actor0[9]++;
				} else {
					actor0[9] = 0;
				}
				// These action sets take their sprites from the level's boss image; all others use
				// the plane image.
				switch (actor0[28]) {
				case 2:
				case 4:
				case 5:
				case 7:
				case 8:
				case 12:
				case 13:
				case 20:
					drawActionFrame(actor0[0], actor0[1], actionFrames[actor0[28]], actor0[27], actor0[9], bossImage);
					break;
				default:
					drawActionFrame(actor0[0], actor0[1], actionFrames[actor0[28]], actor0[27], actor0[9], planeImage);
					break;
				}
				// Hit counter of sets 9, 10, 11 and 19, counted down by one per paint; while it runs,
				// the hit flash built by prepareFrame is drawn over the enemy.
				if ((actor0[28] == 11 || actor0[28] == 10 || actor0[28] == 19 || actor0[28] == 9) && actor0[29] > 0) {
					drawFrame(actor0[0], actor0[1], frameData, actor0[27], actor0[9], planeImage);
					actor0[29]--;
				}
				// An enemy whose fire pattern is still pending shows a white flash at its fire
				// point on even frames. The fire point comes from the clip's last two bytes.
				if (actor0[8] > 0 && frameCount % 2 == 0) {
					int len = actionFrames[actor0[28]][actor0[27]][actor0[9]].length;
					byte w = actionFrames[actor0[28]][actor0[27]][actor0[9]][len - 2];
					byte h = actionFrames[actor0[28]][actor0[27]][actor0[9]][len - 1];
					fillArcColor(0xFFFFFF, actor0[0] - w, actor0[1] - h, 8, 4, 0, 360);
				}
				break;
			case 5:
				if (actor0[8] < bossFrames[actor0[3]][actor0[14]].length - 1) {
					actor0[8]++;
				} else {
					actor0[8] = 0;
				}
				drawBossFrameSet(actor0[0], actor0[1], bossFrames[actor0[3]], actor0[14], actor0[8], bossImage);
				// A boss hit during this tick has its flashing parts redrawn once from the hit
				// image, and the flag is then cleared.
				if (actor0[18] > 0) {
					actor0[18] = 0;
					drawBossHitFlash(actor0[0], actor0[1], actor0[3], actor0[14], actor0[8], bossHitImage);
				}
				break;
			default:
				break;
			}
		}
	}

	// 只绘制被击中的部件（受击闪白）
	private void drawBossHitFlash(int x, int y, int bossId, int actionIndex, int clipIndex, Image spriteImage) {
		// Only parts with a staged offset (x not negative) are drawn, shifted by that offset
		// within the hit image.
		int k = bossFrames[bossId][actionIndex][clipIndex].length / 13;
		for (int i = 0; i < k; i++) {
			byte j = bossFrames[bossId][actionIndex][clipIndex][(i * 13 + 0)];
			if (partOffsets[j][0] >= 0) {
				graphics.setClip(x - bossFrames[bossId][actionIndex][clipIndex][(i * 13 + 1)],
						y - bossFrames[bossId][actionIndex][clipIndex][(i * 13 + 2)],
						bossFrames[bossId][actionIndex][clipIndex][(i * 13 + 1)]
								+ bossFrames[bossId][actionIndex][clipIndex][(3 + i * 13)],
						bossFrames[bossId][actionIndex][clipIndex][(2 + i * 13)]
								+ bossFrames[bossId][actionIndex][clipIndex][(4 + i * 13)]);
				graphics.drawImage(spriteImage,
						(x - partOffsets[j][0]) - bossFrames[bossId][actionIndex][clipIndex][(i * 13 + 1)],
						(y - partOffsets[j][1]) - bossFrames[bossId][actionIndex][clipIndex][(i * 13 + 2)], 0);
				partOffsets[j][0] = -1;
				partOffsets[j][1] = -1;
			}
		}
		graphics.setClip(0, 0, screenWidth, screenHeight);
	}

	private int prepareBossPart(int bossId, int actionIndex, int clipIndex, int partIndex) {
		// Stages the hit-flash offset of the part that was struck. It returns 1 if that part can
		// flash and 0 otherwise, and the caller stores the result as the boss's flash flag.
		byte j = bossFrames[bossId][actionIndex][clipIndex][(partIndex * 13 + 0)];
		if (bossPartOffsets[bossId][j][0] < 0) {
			partOffsets[j][0] = -1;
			partOffsets[j][1] = -1;
			return 0;
		}
		partOffsets[j][0] = bossPartOffsets[bossId][j][0];
		partOffsets[j][1] = bossPartOffsets[bossId][j][1];
		return 1;

	}

	private void updateActors() {
		// A handler returns true when it has removed the actor, so the index steps back to avoid
		// skipping the next one.
		for (int a = 0; a < actors.size(); a++) {
			int[] actor = (int[]) actors.elementAt(a);
			switch (actor[4]) {
			case 1:
			case 2:
			case 3:
			case 4:
			case 6:
			case 7:
				if (updateEnemy(actor)) {
					a -= 1;
				}
				break;
			case 5:
				if (updateBossAction(actor)) {
					a -= 1;
				}
				break;
			default:
				break;
			}
		}
	}

	private void moveEnemyBullet(int[] bullet) {
		// A shot that moves straight left by its speed each tick and is removed past x -8.
		bullet[0] -= bullet[6];
		if (bullet[0] < -8) {
			enemyShots.removeElement(bullet);
		}
	}

	private void moveAngled(int[] bullet) {
		// Moves along its direction using the speed in slot 6, keeping thousandths of a pixel in
		// slots 8 and 9.
		advanceMotion(bullet, 0, 1, 8, 9, cosTable[bullet[7]] * bullet[6],
				sinTable[bullet[7]] * bullet[6]);
	}

	private void nudgeBullet(int[] bullet) {
		// Moves by fixed steps chosen by slot 7: 0 goes straight left 4 px, 1 goes up-left and 2
		// down-left with a 5 px vertical step.
		switch (bullet[7]) {
		case 0:
			bullet[0] -= 4;
			break;
		case 1:
			bullet[0] -= 4;
			bullet[1] -= 5;
			break;
		case 2:
			bullet[0] -= 4;
			bullet[1] += 5;
			break;
		default:
			break;
		}
	}

	private void moveShotA(int[] bullet) {
		// Same motion as moveAngled; updateEnemyShots picks the routine per kind.
		advanceMotion(bullet, 0, 1, 8, 9, cosTable[bullet[7]] * bullet[6],
				sinTable[bullet[7]] * bullet[6]);
	}

	private void moveShotB(int[] bullet) {
		advanceMotion(bullet, 0, 1, 8, 9, cosTable[bullet[7]] * bullet[6],
				sinTable[bullet[7]] * bullet[6]);
	}

	private void spawnShot(int x, int y, int speed, int kind) {
		// Aimed single shot, with the speed in slot 6 and the shot's
		// kind in slot 4. The damage to the player goes in slot 5 by kind: 9 gives 2, 14 gives 4,
		// and 21 and 26 give 3. The direction is aimed at the player's current position.
		int[] shot = new int[15];
		shot[0] = x;
		shot[1] = y;
		shot[4] = kind;

		if (kind == 9) {
			shot[5] = 2;
		} else if (kind == 14) {
			shot[5] = 4;
		} else if (kind == 21) {
			shot[5] = 3;
		} else if (kind == 26) {
			shot[5] = 3;
		}
		shot[6] = speed;
		shot[14] = 0;
		shot[7] = directionIndex(x, y, playerState[0], playerState[1]);
		enemyShots.addElement(shot);
	}

	private boolean updateRedShot(int[] bullet) {
		// Small red shot. Its sprite alternates each tick between two frames, then it moves along
		// its direction. updateEnemyShots applies its own 15-px bounds after calling it.
		if (bullet[14] == 0) {
			bullet[10] = 48;
			bullet[11] = 42;
			bullet[2] = 6;
			bullet[3] = 6;
			bullet[12] = 2;
			bullet[13] = 2;
		} else {
			bullet[10] = 48;
			bullet[11] = 49;
			bullet[2] = 6;
			bullet[3] = 6;
			bullet[12] = 2;
			bullet[13] = 2;
		}
		bullet[14] += 1;
		if (bullet[14] > 1) {
			bullet[14] = 0;
		}

		advanceMotion(bullet, 0, 1, 8, 9, cosTable[bullet[7]] * bullet[6],
				sinTable[bullet[7]] * bullet[6]);
		if (bullet[0] > screenWidth + 10 || bullet[0] < -10) {
			return true;
		} else {
			if (bullet[1] > screenHeight + 10 || bullet[1] < -10) {
				return true;
			}
			return false;
		}
	}

	private boolean updateLargeShot(int[] bullet) {
		// Large shot: a 12-px sprite alternating between two sheet positions, anchored 5 px from
		// its corner.
		if (bullet[14] == 0) {
			bullet[10] = 54;
			bullet[11] = 42;
			bullet[2] = 12;
			bullet[3] = 12;
			bullet[12] = 5;
			bullet[13] = 5;
		} else {
			bullet[10] = 67;
			bullet[11] = 42;
			bullet[2] = 12;
			bullet[3] = 12;
			bullet[12] = 5;
			bullet[13] = 5;
		}

		bullet[14] += 1;
		if (bullet[14] > 1) {
			bullet[14] = 0;
		}
		advanceMotion(bullet, 0, 1, 8, 9, cosTable[bullet[7]] * bullet[6],
				sinTable[bullet[7]] * bullet[6]);
		if (bullet[0] > screenWidth + 15 || bullet[0] < -15) {
			return true;
		} else {
			if (bullet[1] > screenHeight + 15 || bullet[1] < -15) {
				return true;
			}
			return false;
		}
	}

	private boolean updateMediumShot(int[] bullet) {
		// Medium shot: a single 8-px frame, anchored 3 px in.
		bullet[10] = 80;
		bullet[11] = 43;
		bullet[2] = 8;
		bullet[3] = 8;
		bullet[12] = 3;
		bullet[13] = 3;

		advanceMotion(bullet, 0, 1, 8, 9, cosTable[bullet[7]] * bullet[6],
				sinTable[bullet[7]] * bullet[6]);

		if (bullet[0] > screenWidth + 15 || bullet[0] < -15) {

			return true;

		} else {

			if (bullet[1] > screenHeight + 15 || bullet[1] < -15) {

				return true;

			}

			return false;

		}

	}

	private boolean updateAnimatedShot(int[] bullet) {

		// Four-frame spinning shot. Slot 14 cycles from 0 to 3, and each frame sets its own size
		// and anchor.
		switch (bullet[14]) {
		case 0:
			bullet[10] = 0;
			bullet[11] = 64;
			bullet[2] = 12;
			bullet[3] = 5;
			bullet[12] = 5;
			bullet[13] = 2;

			break;
		case 1:
			bullet[10] = 14;
			bullet[11] = 63;
			bullet[2] = 9;
			bullet[3] = 8;
			bullet[12] = 4;
			bullet[13] = 3;

			break;
		case 2:
			bullet[10] = 28;
			bullet[11] = 61;
			bullet[2] = 5;
			bullet[3] = 12;
			bullet[12] = 2;
			bullet[13] = 5;

			break;
		case 3:
			bullet[10] = 38;
			bullet[11] = 63;
			bullet[2] = 9;
			bullet[3] = 8;
			bullet[12] = 5;
			bullet[13] = 2;

			break;
		default:
			break;

		}

		bullet[14] += 1;

		if (bullet[14] > 3) {

			bullet[14] = 0;

		}

		advanceMotion(bullet, 0, 1, 8, 9, cosTable[bullet[7]] * bullet[6],
				sinTable[bullet[7]] * bullet[6]);

		if (bullet[0] > screenWidth + 15 || bullet[0] < -15) {

			return true;

		} else {

			if (bullet[1] > screenHeight + 15 || bullet[1] < -15) {

				return true;

			}

			return false;

		}

	}

	private void spawnPairShots(int x, int y, int speed, int kind) {
		// Two shots aimed one direction step (11.25 degrees) to either side of the player. Slot 4
		// takes the kind, and slot 6 the speed.
		int direction = directionIndex(x, y, playerState[0], playerState[1]);
		for (int i = 0; i < 2; i++) {
			int[] shot = new int[15];
			shot[0] = x;
			shot[1] = y;
			shot[4] = kind;
			if (kind == 10) {
				shot[5] = 2;
			} else if (kind == 15) {
				shot[5] = 4;
			} else if (kind == 22) {
				shot[5] = 3;
			} else if (kind == 27) {
				shot[5] = 3;
			}
			shot[6] = speed;
			shot[14] = 0;
			if (i == 0) {
				shot[7] = direction - 1;
			} else {
				shot[7] = direction + 1;
			}
			enemyShots.addElement(shot);
		}
	}

	private void spawnTripleShots(int x, int y, int speed, int kind) {
		// Three shots: one aimed at the player and one a step to either side.
		int direction = directionIndex(x, y, playerState[0], playerState[1]);
		for (int i = 0; i < 3; i++) {
			int[] shot = new int[15];
			shot[0] = x;
			shot[1] = y;
			shot[4] = kind;
			if (kind == 11) {
				shot[5] = 2;
			} else if (kind == 16) {
				shot[5] = 4;
			} else if (kind == 28) {
				shot[5] = 3;
			}
			shot[6] = speed;
			shot[14] = 0;
			if (i == 0) {
				shot[7] = direction - 1;
			} else if (i == 1) {
				shot[7] = direction;
			} else if (i == 2) {
				shot[7] = direction + 1;
			}

			enemyShots.addElement(shot);
		}

	}

	private void spawnQuadWide(int x, int y, int speed, int kind) {
		// Four shots at one and two steps to either side of the player, leaving the center line
		// free.
		int direction = directionIndex(x, y, playerState[0], playerState[1]);

		for (int i = 0; i < 4; i++) {
			int[] shot = new int[15];

			shot[0] = x;
			shot[1] = y;
			shot[4] = kind;
			if (kind == 12) {
				shot[5] = 2;
			} else if (kind == 17) {
				shot[5] = 4;
			}
			shot[6] = speed;
			shot[14] = 0;
			if (i == 0) {
				shot[7] = direction - 2;
			} else if (i == 1) {
				shot[7] = direction - 1;
			} else if (i == 2) {
				shot[7] = direction + 1;
			} else if (i == 3) {
				shot[7] = direction + 2;
			}
			enemyShots.addElement(shot);
		}

	}

	private void spawnQuintShots(int x, int y, int speed, int kind) {
		// An aimed spread from two steps left of the player's direction to one step right.
		int direction = directionIndex(x, y, playerState[0], playerState[1]);

		for (int i = 0; i < 4; i++) {
			int[] shot = new int[15];
			shot[0] = x;
			shot[1] = y;
			shot[4] = kind;
			if (kind == 13) {
				shot[5] = 2;
			} else if (kind == 18) {
				shot[5] = 4;
			}
			shot[6] = speed;
			shot[14] = 0;
			if (i == 0) {
				shot[7] = direction - 2;
			} else if (i == 1) {
				shot[7] = direction - 1;
			} else if (i == 2) {
				shot[7] = direction;
			} else if (i == 3) {
				shot[7] = direction + 1;
			} else if (i == 4) {
				shot[7] = direction + 2;
			}
			enemyShots.addElement(shot);
		}

	}

	private void updateEnemyShots() {
		// Each kind moves by its own routine. Shots more than 15 px outside the screen are
		// removed, and the index steps back.
		for (int i = 0; i < enemyShots.size(); i++) {
			int[] shot = (int[]) enemyShots.elementAt(i);
			// Spread helpers aim one or two steps beside the player's direction, which can pass
			// 0 or 31; the index wraps around the 32 directions.
			shot[7] &= 31;
			switch (shot[4]) {
			case 1:
				moveEnemyBullet(shot);
				break;

			case 2:
				moveAngled(shot);
				break;

			case 3:
				nudgeBullet(shot);
				break;

			case 4:
				moveShotA(shot);
				break;

			case 5:
			case 6:
			case 7:
			case 8:
				moveShotB(shot);
				break;

			case 9:
			case 10:
			case 11:
			case 12:
			case 13:
				updateRedShot(shot);
				break;

			case 14:
			case 15:
			case 16:
			case 17:
			case 18:
				updateLargeShot(shot);
				break;

			case 21:
			case 22:
				updateMediumShot(shot);
				break;

			case 26:
			case 27:
			case 28:
				updateAnimatedShot(shot);
				break;

			default:
				break;

			}
			if (shot[0] < -15 || shot[0] > screenWidth + 15 || shot[1] < -15 || shot[1] > screenHeight + 15) {
				enemyShots.removeElement(shot);
				i -= 1;
			}
		}
	}

	private void drawEnemyShots() {
		// The plain kinds share one 8-px sprite centered on the shot. The others draw the sprite
		// region and anchor that their update routine stored in slots 10 to 13.
		for (int i = 0; i < enemyShots.size(); i++) {
			int[] shot = (int[]) enemyShots.elementAt(i);
			switch (shot[4]) {
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 8:
				drawImageRegion(explodeImage, shot[0] - 3, shot[1] - 3, 80, 43, 8, 8, 0);
				break;

			case 9:
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
			case 15:
			case 16:
			case 17:
			case 18:
			case 21:
			case 22:
			case 26:
			case 27:
			case 28:
				drawImageRegion(explodeImage, shot[0] - shot[12], shot[1] - shot[13], shot[10],
						shot[11], shot[2], shot[3], 0);
				break;

			default:
				break;
			}
		}
	}

	private void drawStageBackdrop() {
		// Level 2 foreground strip along the bottom, drawn after the actors so it passes in front
		// of them. It moves 6 px per paint.
		switch (level) {
		case 2:
			drawImageRegion(backImage, screenWidth + bgOffset3, screenHeight - 16, 0, 33, 64, 16, 0);
			drawImageRegion(backImage, bgOffset3, screenHeight - 16, 0, 33, 64, 16, 0);

			drawImageRegion(backImage, screenWidth + bgOffset3 + 64, screenHeight - 16, 0, 33, 64, 16, 8192);

			drawImageRegion(backImage, bgOffset3 + 64, screenHeight - 16, 0, 33, 64, 16, 8192);

			if (scrolling) {
				bgOffset3 -= 6;
			}
			if (bgOffset3 <= -screenWidth) {
				bgOffset3 = 0;
			}
			break;

		default:
			break;
		}

	}

	private void drawBackgroundLayers() {
		// Parallax: each layer is a 64-px tile drawn with a flipped copy beside it to fill 128 px,
		// plus the same pair one screen width further right. The strip therefore wraps seamlessly
		// when its offset returns to 0 at -screenWidth.
		switch (level) {
		case 1:
			fillRectColor(0x6E8291, 0, 0, 128, 20);
			fillRectColor(0x7A8791, 0, 20, 128, 1);
			fillRectColor(0x6E8291, 0, 21, 128, 6);
			fillRectColor(0x7A8791, 0, 27, 128, 14);
			fillRectColor(0x8B8C91, 0, 41, 128, 18);
			fillRectColor(0x989191, 0, 59, 128, 4);
			fillRectColor(0x8B8C91, 0, 63, 128, 2);
			fillRectColor(0x989191, 0, 65, 128, 2);
			fillRectColor(0x8B8C91, 0, 67, 128, 1);
			fillRectColor(0x989191, 0, 68, 128, 22);
			fillRectColor(0xCC9C74, 0, 90, 128, 38);
			// The moon from yue.png stays fixed while the two layers below it scroll at 2 and 4 px
			// per paint.
			drawImageRegion(yueImage, 64, 31, 0, 0, 23, 23, 0);
			drawImageRegion(backImage, screenWidth + bgOffset1, screenHeight - 59, 0, 0, 64, 20, 0);
			drawImageRegion(backImage, bgOffset1, screenHeight - 59, 0, 0, 64, 20, 0);
			drawImageRegion(backImage, screenWidth + bgOffset1 + 64, screenHeight - 59, 0, 0, 64, 20, 8192);

			drawImageRegion(backImage, bgOffset1 + 64, screenHeight - 59, 0, 0, 64, 20, 8192);

			drawImageRegion(backImage, screenWidth + bgOffset2, screenHeight - 51, 0, 20, 64, 13, 0);
			drawImageRegion(backImage, bgOffset2, screenHeight - 51, 0, 20, 64, 13, 0);

			drawImageRegion(backImage, screenWidth + bgOffset2 + 64, screenHeight - 51, 0, 20, 64, 13, 8192);

			drawImageRegion(backImage, bgOffset2 + 64, screenHeight - 51, 0, 20, 64, 13, 8192);
			if (scrolling) {
				bgOffset1 -= 2;
				bgOffset2 -= 4;
			}
			if (bgOffset1 <= -screenWidth) {
				bgOffset1 = 0;
			}
			if (bgOffset2 <= -screenWidth) {
				bgOffset2 = 0;
			}
			break;

		case 2:
			fillRectColor(0x3068B0, 0, 0, screenWidth, 110);
			drawImageRegion(backImage, screenWidth + bgOffset1, screenHeight - 17 - 18, 0, 0, 64, 16, 0);
			drawImageRegion(backImage, bgOffset1, screenHeight - 17 - 18, 0, 0, 64, 16, 0);

			drawImageRegion(backImage, screenWidth + bgOffset1 + 64, screenHeight - 17 - 18, 0, 0, 64, 16, 8192);

			drawImageRegion(backImage, bgOffset1 + 64, screenHeight - 17 - 18, 0, 0, 64, 16, 8192);

			drawImageRegion(backImage, screenWidth + bgOffset2, screenHeight - 6 - 21, 0, 16, 64, 17, 0);
			drawImageRegion(backImage, bgOffset2, screenHeight - 6 - 21, 0, 16, 64, 17, 0);

			drawImageRegion(backImage, screenWidth + bgOffset2 + 64, screenHeight - 6 - 21, 0, 16, 64, 17, 8192);

			drawImageRegion(backImage, bgOffset2 + 64, screenHeight - 6 - 21, 0, 16, 64, 17, 8192);
			if (scrolling) {
				bgOffset1 -= 2;
				bgOffset2 -= 4;
			}

			if (bgOffset1 <= -screenWidth) {
				bgOffset1 = 0;

			}

			if (bgOffset2 <= -screenWidth) {
				bgOffset2 = 0;

			}
			break;
		case 3:
			// Level 3 scenery: five sprites from the boss image start off the right edge at
			// different distances and move 1 or 2 px per paint. Each resets once it is fully past
			// the left edge; for example, bgOffset3 resets after -(screenWidth + 26 + 31).
			fillRectColor(0x3068B0, 0, 0, screenWidth, screenHeight);
			drawImageRegion(bossImage, screenWidth + bgOffset1, 33, 68, 30, 24, 8, 0);

			drawImageRegion(bossImage, screenWidth + bgOffset2 + 12, 106, 68, 30, 24, 8, 0);

			drawImageRegion(bossImage, screenWidth + bgOffset3 + 26, 40, 53, 63, 31, 16, 0);

			drawImageRegion(bossImage, screenWidth + bgOffset4 + 79, 90, 0, 82, 36, 11, 0);

			drawImageRegion(bossImage, screenWidth + bgOffset5 + 99, 21, 68, 30, 24, 8, 0);

			if (scrolling) {
				bgOffset1 -= 1;
				bgOffset2 -= 1;
				bgOffset3 -= 2;
				bgOffset4 -= 2;
				bgOffset5 -= 1;
			}
			if (bgOffset1 < -screenWidth - 24) {
				bgOffset1 = 0;
			}
			if (bgOffset2 < (-screenWidth - 12) - 24) {
				bgOffset2 = 0;
			}
			if (bgOffset3 < (-screenWidth - 26) - 31) {
				bgOffset3 = 0;
			}
			if (bgOffset4 < (-screenWidth - 79) - 36) {
				bgOffset4 = 0;
			}
			if (bgOffset5 < (-screenWidth - 99) - 24) {
				bgOffset5 = 0;
			}
			break;
		case 4:
			fillRectColor(0x3068B0, 0, 0, screenWidth, screenHeight);
			// Level 4 scenery works like level 3, with five pieces from the background image.
			drawImageRegion(backImage, screenWidth + bgOffset1, 44, 48, 8, 26, 12, 0);

			drawImageRegion(backImage, screenWidth + bgOffset2 + 55, 95, 50, 0, 14, 6, 0);

			drawImageRegion(backImage, screenWidth + bgOffset3 + 123, 30, 48, 8, 26, 12, 0);

			drawImageRegion(backImage, screenWidth + bgOffset4 + 163, 25, 50, 0, 14, 6, 0);

			drawImageRegion(backImage, screenWidth + bgOffset5 + 183, 79, 48, 8, 26, 12, 0);

			if (scrolling) {
				bgOffset1 -= 2;
				bgOffset2 -= 3;
				bgOffset3 -= 2;
				bgOffset4 -= 3;
				bgOffset5 -= 2;
				bgOffset6 -= 5;
			}
			if (bgOffset1 < -screenWidth - 26) {
				bgOffset1 = 0;
			}
			if (bgOffset2 < (-screenWidth - 55) - 14) {
				bgOffset2 = 0;
			}
			if (bgOffset3 < (-screenWidth - 123) - 26) {
				bgOffset3 = 0;
			}
			if (bgOffset4 < (-screenWidth - 163) - 14) {
				bgOffset4 = 0;
			}
			if (bgOffset5 < (-screenWidth - 183) - 26) {
				bgOffset5 = 0;
			}
			// bgOffset6 only times a toggle of blinkCtr, each time it passes -(screenWidth + 547).
			if (bgOffset6 < (-screenWidth - 500) - 47) {
				bgOffset6 = 0;
				if (blinkCtr == 85) {
					blinkCtr = 45;
				} else {
					blinkCtr = 85;
				}
			}
			break;
		default:
			break;
		}
	}

	// 按关卡脚本的时间间隔放出敌机与 BOSS
	private void updateEvents() {
		// Enemy spawns: when waitTicks reaches waitUntil, the first pending entry of kind 1
		// spawns, and its slot 0 becomes the wait before the next one. A slot 0 of 25, for
		// example, puts 25 ticks (2 s) between two enemies.
		if (waitTicks - waitUntil == 0 && pendingEvents.size() > 0) {
			int[] event = (int[]) pendingEvents.firstElement();
			switch (event[1]) {
			case 1:
				spawnEvent(event);
				break;

			default:
				break;
			}
			waitUntil = event[0];
			waitTicks = 0;
			pendingEvents.removeElementAt(0);
		}
		waitTicks += 1;
		// Boss scripts follow the same scheme using scriptWaitTicks and scriptWaitUntil. Boss ids 2, 3, 5
		// and 6 also raise the 30-paint warning.
		if (scriptWaitTicks - scriptWaitUntil == 0 && scriptEvents.size() > 0) {
			int[] script = (int[]) scriptEvents.firstElement();
			scriptWaitUntil = script[0];
			scriptWaitTicks = 0;

			switch (script[1]) {
			case 5:
				spawnBoss(script);
				if (script[2] == 2 || script[2] == 3 || script[2] == 5 || script[2] == 6) {
					warningTime = 30;
				}
				break;

			default:
				break;

			}

			scriptEvents.removeElementAt(0);
		}
		scriptWaitTicks += 1;

		// Once every spawn list and the screen are empty, the stage is cleared. Phase 6 sets
		// continueStage, which stops this check from firing again.
		if (continueStage == 0 && pendingEvents.size() == 0 && actors.size() == 0 && scriptEvents.size() == 0
				&& playerState[4] != 7) {

			playerState[4] = 6;

		}

	}

	private void updateCollisions() {
		// Player shots are always checked against enemies; hits on the player are checked only
		// outside the respawn phases 4 and 5.
		collidePlayerShots();

		if (playerState[4] != 5 && playerState[4] != 4) {

			checkEnemyShotHits();
			checkRamming();
		}
		collectPickups();
	}

	// 增加分数
	private void addScore(int kind, int actionSet) {
		// Scripted enemies (kind 1) score by action set; for example, set 4 or 5 gives 300 and set
		// 12 or 13 gives 800. Bosses (kind 5) give 3000.
		switch (kind) {
		case 1:
			switch (actionSet) {
			case 2:
			case 3:
			case 6:
			case 9:
				score += 100;
				break;
			case 4:
			case 5:
				score += 300;
				break;
			case 7:
			case 8:
				score += 200;
				break;
			case 10:
			case 11:
			case 19:
			case 20:
				score += 500;
				break;
			case 12:
			case 13:
				score += 800;
				break;
			default:
				break;
			}
			break;
		case 5:
			score += 3000;
			break;
		default:
			break;
		}

	}

	private void collidePlayerShots() {
		// Scripted enemies use a box of plus or minus the clip's half sizes around their position,
		// and each player shot uses its own box from slots 2, 3, 9 and 10. Every hit subtracts the
		// shot's damage, leaves a spark and removes the shot.
		for (int i = 0; i < actors.size(); i++) {
			int[] actor = (int[]) actors.elementAt(i);
			switch (actor[4]) {
			case 1: {
				int len = actionFrames[actor[28]][actor[27]][actor[9]].length;
				byte w = actionFrames[actor[28]][actor[27]][actor[9]][len - 4];
				byte h = actionFrames[actor[28]][actor[27]][actor[9]][len - 3];
				for (int k = 0; k < playerBullets.size(); k++) {
					int[] shot = (int[]) playerBullets.elementAt(k);
					if (overlaps(actor[0] - w, actor[1] - h, shot[0] - shot[9], shot[1] - shot[10], w * 2, h * 2,
							shot[2], shot[3])) {
						actor[5] -= shot[6];
						switch (shot[7]) {
						// Missile hits (kind 31) give the spark a different drawing style.
						case 31:
							addParticle(shot[0], shot[1], 3, 6);
							break;

						default:
							addParticle(shot[0], shot[1], 3, 4);
							break;
						}
						// Sets 10, 11 and 19 start their hit counter and rebuild frameData.
						if (actor[28] == 11 || actor[28] == 10 || actor[28] == 19) {
							actor[29] = 1;
							prepareFrame(actor[28], actor[27]);
						}
						playerBullets.removeElementAt(k);
						k--;
					}
				}

				break;
			}
			case 5:
				// Bosses are hit per part. Bytes 7 to 10 of each part give its box relative to the
				// boss position, and a zero width means the part cannot be hit.
				for (int p = 0; p < bossFrames[actor[3]][actor[14]][actor[8]].length / 13; p++) {
					byte offsetX = bossFrames[actor[3]][actor[14]][actor[8]][13 * p + 7];
					byte offsetY = bossFrames[actor[3]][actor[14]][actor[8]][13 * p + 8];
					byte width = bossFrames[actor[3]][actor[14]][actor[8]][13 * p + 9];
					byte height = bossFrames[actor[3]][actor[14]][actor[8]][13 * p + 10];

					if (width != 0) {
						for (int j = 0; j < playerBullets.size(); j++) {
							int[] shot = (int[]) playerBullets.elementAt(j);
							if (overlaps(actor[0] - offsetX, actor[1] - offsetY, shot[0] - shot[9],
									shot[1] - shot[10], width, height, shot[2], shot[3])) {
								actor[2] -= shot[6];
								actor[18] = prepareBossPart(actor[3], actor[14], actor[8], p);
								addParticle(shot[0], shot[1], 3, 4);
								playerBullets.removeElementAt(j);
								j--;
							}
						}
					}
				}
				break;

			default:
				break;

			}

		}

	}

	private void flashPlayer(byte damage, byte ticks) {
		// Records how much of the health bar to flash red: the damage taken, less any overshoot
		// below zero. For example, 3 damage at health 1 leaves -2 and flashes 1.
		if (playerState[2] < 0) {
			hitDamage = (byte) (playerState[2] + damage);
		} else {
			hitDamage = damage;
		}
		hitFlashTicks = ticks;
	}

	private void checkEnemyShotHits() {

		// The player's box is plus or minus the current clip's half sizes. Shots use their
		// position as the box corner, with size from slots 2 and 3. A hit costs the shot's damage
		// and plays the hit pose.
		int len = actionFrames[playerActionSet][moveState][currentFrame].length;
		byte playerHalfWidth = actionFrames[playerActionSet][moveState][currentFrame][len - 4];
		byte playerHalfHeight = actionFrames[playerActionSet][moveState][currentFrame][len - 3];
		for (int k = 0; k < enemyShots.size(); k++) {
			int[] shot = (int[]) enemyShots.elementAt(k);
			if (overlaps(playerState[0] - playerHalfWidth, playerState[1] - playerHalfHeight, shot[0], shot[1],
					playerHalfWidth * 2, playerHalfHeight * 2, shot[2], shot[3])) {
				playerState[2] -= shot[5];
				moveState = 3;
				flashPlayer((byte) shot[5], (byte) 2);
				enemyShots.removeElement(shot);
				k--;
			}
		}
	}

	private void checkRamming() {

		// Ramming: touching a scripted enemy destroys it and costs 2 health. Touching a boss part
		// costs both sides 5 health on every tick of contact.
		int len = actionFrames[playerActionSet][moveState][currentFrame].length;
		byte playerHalfWidth = actionFrames[playerActionSet][moveState][currentFrame][len - 4];
		byte playerHalfHeight = actionFrames[playerActionSet][moveState][currentFrame][len - 3];
		for (int i = 0; i < actors.size(); i++) {
			int[] actor = (int[]) actors.elementAt(i);
			switch (actor[4]) {
			case 1: {
				int len0 = actionFrames[actor[28]][actor[27]][actor[9]].length;
				byte w = actionFrames[actor[28]][actor[27]][actor[9]][len0 - 4];
				byte h = actionFrames[actor[28]][actor[27]][actor[9]][len0 - 3];
				if (overlaps(playerState[0] - playerHalfWidth, playerState[1] - playerHalfHeight, actor[0] - w, actor[1] - h,
						playerHalfWidth * 2, playerHalfHeight * 2, w * 2, h * 2)) {
					actor[5] = 0;
					playerState[2] -= 2;
					flashPlayer((byte) 2, (byte) 2);
				}
				break;
			}
			case 5:
				for (int p = 0; p < bossFrames[actor[3]][actor[14]][actor[8]].length / 13; p++) {
					byte offsetX = bossFrames[actor[3]][actor[14]][actor[8]][13 * p + 7];
					byte offsetY = bossFrames[actor[3]][actor[14]][actor[8]][13 * p + 8];

					byte width = bossFrames[actor[3]][actor[14]][actor[8]][13 * p + 9];
					byte height = bossFrames[actor[3]][actor[14]][actor[8]][13 * p + 10];

					if (width != 0 && overlaps(playerState[0] - playerHalfWidth, playerState[1] - playerHalfHeight,
							actor[0] - offsetX, actor[1] - offsetY, playerHalfWidth * 2, playerHalfHeight * 2, width, height)) {
						actor[2] -= 5;
						playerState[2] -= 5;
						flashPlayer((byte) 5, (byte) 2);
					}
				}
				break;

			default:
				break;

			}

		}

	}

	private void handleMenuKeys() {
		// Runs inside keyPressed, so menu moves happen at once on the UI thread. Up and down wrap
		// around the four entries.
		if (key == Canvas.KEY_NUM2 || gameAction == Canvas.UP) {
			refreshStatus = true;
			mainMenuIndex--;
			if (mainMenuIndex < 0) {
				mainMenuIndex = (byte) (mainMenuTexts.length - 1);
			}
		}
		if (key == Canvas.KEY_NUM8 || gameAction == Canvas.DOWN) {
			refreshStatus = true;
			mainMenuIndex++;
			if (mainMenuIndex > mainMenuTexts.length - 1) {
				mainMenuIndex = 0;
			}
		}
		// Confirm: a new game resets full health to 10, the score and the level, then plays the
		// intro. The other entries show the best score, open help, or end the loop in run.
		if (key == -6 || key == Canvas.KEY_NUM5 || gameAction == Canvas.FIRE) {
			switch (mainMenuIndex) {
			case 0:
				playerHealthMax = 10;
				score = 0;
				key = 0;
				gameAction = 0;
				level = 0;
				gameOverHandled = false;
				textLines = openingPage1;
				state = 7;
				break;
			case 1:
				state = 9;
				refreshStatus = true;
				stripeY = -48;
				break;
			case 2:
				loadHelp();
				break;
			case 3:
				exiting = true;
				break;
			default:
				break;
			}
		}
		gameAction = 0;
		key = 0;
	}

	private void handlePauseKey() {
		// Key code -6 opens the pause menu during play, but only when no transition or menu is
		// already up.
		if (key == -6 && pauseMode == 0) {
			worldShown = false;
			pauseMode = 1;
			key = 0;
			gameAction = 0;
			refreshStatus = true;
		}
	}

	public void keyPressed(int keyCode) {
		// Stores the press for the game thread. The menu and the pause key are handled right here
		// because they must react once per press.
		isKeyUp = false;
		key = keyCode;
		gameAction = getGameAction(keyCode);
		switch (state) {
		case 3:
			handleMenuKeys();
			break;
		case 4:
			handlePauseKey();
			break;
		default:
			break;
		}
	}

	public void keyRepeated(int keyCode) {
	}

	public void keyReleased(int paramInt) {
		// Only marks the release; updateGame clears key and gameAction on its next tick.
		isKeyUp = true;
	}

	private void updateParticles() {
		// Burst fragments (style 5) run their own motion and end after ten ticks. All other
		// particles count slot 2 down and are removed at 0.
		for (int i = 0; i < particles.size(); i++) {

			int[] shot = (int[]) particles.elementAt(i);
			switch (shot[3]) {

			case 5:

				if (updateBurst(shot)) {

					particles.removeElement(shot);

					i -= 1;

				}

				break;

			default:

				shot[2] -= 1;

				if (shot[2] <= 0) {

					particles.removeElementAt(i);

					i -= 1;

				}

				break;
			}

		}

	}

	private void drawParticles() {
		// Slot 2 is the remaining countdown and picks the frame, so explosions play from high
		// numbers to low. For example, the bomb (style 8, countdown 5) shows a yellow disc, an
		// orange disc, a white screen and a red flash on four successive ticks.
		for (int i = 0; i < particles.size(); i++) {

			int[] shot = (int[]) particles.elementAt(i);

			switch (shot[3]) {

			// Style 1 shrinks: white and red discs for the first frames, then explosion sprites
			// from large to small.
			case 1:

				switch (shot[2]) {

				case 1:

				case 2:

					drawImageRegion(explodeImage, shot[0] - 13, shot[1] - 5, 12, 31, 26, 10, 0);

					break;

				case 3:

				case 4:

					drawImageRegion(explodeImage, shot[0] - 12, shot[1] - 8, 24, 42, 23, 17, 0);

					break;

				case 5:

				case 6:

					drawImageRegion(explodeImage, shot[0] - 12, shot[1] - 8, 0, 44, 23, 17, 0);

					break;

				case 7:

				case 8:

					drawImageRegion(explodeImage, shot[0] - 6, shot[1] - 5, 0, 32, 12, 11, 0);

					break;

				case 9:

					fillArcColor(0xFF0000, shot[0], shot[1], 30, 30, 0, 360);

					break;

				case 10:

					fillArcColor(0xFFFFFF, shot[0], shot[1], 30, 30, 0, 360);

					break;

				default:

					break;

				}

				break;

			case 4:

				switch (shot[2]) {

				case 1:

					drawImageRegion(explodeImage, shot[0], shot[1] - 1, 105, 68, 17, 3, 0);

					break;

				case 2:

					drawImageRegion(explodeImage, shot[0], shot[1] - 1, 105, 64, 17, 3, 0);

					break;

				case 3:

					drawImageRegion(explodeImage, shot[0], shot[1] - 1, 105, 61, 16, 2, 0);

					break;

				default:

					break;

				}

				break;

			case 5:

				drawImageRegion(explodeImage, shot[0] - shot[9], shot[1] - shot[8], shot[12], shot[13], shot[10],
						shot[11], 0);

				break;

			case 6:

				switch (shot[2]) {

				case 1:

					drawImageRegion(explodeImage, shot[0] - 2, shot[1] - 4, 105, 68, 17, 3, 0);

					break;

				case 2:

					drawImageRegion(explodeImage, shot[0] - 4, shot[1] - 4, 105, 64, 17, 3, 0);

					break;

				case 3:

					drawImageRegion(explodeImage, shot[0] - 4, shot[1] - 4, 105, 61, 16, 2, 0);

					break;

				default:

					break;

				}

				break;

			// Style 7 is the large explosion: discs first, then five sprite sizes shrinking to the
			// smallest at 1 and 2.
			case 7:

				switch (shot[2]) {

				case 1:

				case 2:

					drawImageRegion(explodeImage, shot[0] - 8, shot[1] - 12, 102, 0, 16, 25, 0);

					break;

				case 3:

				case 4:

					drawImageRegion(explodeImage, shot[0] - 11, shot[1] - 15, 81, 0, 21, 29, 0);

					break;

				case 5:

				case 6:

					drawImageRegion(explodeImage, shot[0] - 12, shot[1] - 12, 55, 0, 25, 25, 0);

					break;

				case 7:

				case 8:

					drawImageRegion(explodeImage, shot[0] - 12, shot[1] - 12, 31, 0, 23, 25, 0);

					break;

				case 9:

				case 10:

					drawImageRegion(explodeImage, shot[0] - 15, shot[1] - 16, 0, 0, 30, 32, 0);

					break;

				case 11:

					fillArcColor(0xFF0000, shot[0], shot[1], 30, 30, 0, 360);

					break;

				case 12:

					fillArcColor(0xFFFFFF, shot[0], shot[1], 30, 30, 0, 360);

					break;

				default:

					break;

				}

				break;

			case 8:

				switch (shot[2]) {

				case 1:

					fillArcColor(0xFF0000, shot[0], shot[1], screenWidth, screenHeight, 0, 360);

					break;

				case 2:

					fillRectColor(0xFFFFFF, 0, 0, screenWidth, screenHeight);

					break;

				case 3:

					fillArcColor(0xFF6D0E, shot[0], shot[1], 80, 80, 0, 360);

					break;

				case 4:

					fillArcColor(0xF9F400, shot[0], shot[1], 60, 60, 0, 360);

					break;

				default:

					break;

				}

				break;

			default:

				break;

			}

		}

	}

	private void spawnEvent(int[] act) {
		// Builds a scripted enemy from a 17-int level entry. Position comes from slots 6 and 7,
		// health from slot 2 and the action set from slot 3. The eight script words in slots 9 to
		// 16 are placed at actor slots 16 to 23, and slot 14 starts at 16, the first script word.
		int[] actor = new int[30];
		actor[0] = act[6];
		actor[1] = act[7];
		actor[4] = act[1];
		actor[5] = act[2];
		actor[12] = 0;
		actor[7] = 0;
		actor[6] = 0;
		actor[10] = 0;
		actor[11] = 0;
		actor[9] = 0;
		actor[28] = act[3];
		actor[13] = 0;
		actor[8] = 0;
		actor[14] = 16;
		actor[15] = 0;
		// Slot 24 stays 0, so a script that uses all eight words still ends: stepping onto that
		// slot removes the enemy.
		actor[24] = 0;
		actor[25] = 0;
		actor[26] = 0;
		actor[16] = act[9];
		actor[17] = act[10];
		actor[18] = act[11];
		actor[19] = act[12];
		actor[20] = act[13];
		actor[21] = act[14];
		actor[22] = act[15];
		actor[23] = act[16];
		actor[29] = 0;
		actors.addElement(actor);

	}

	private void spawnBoss(int data[]) {
		// Builds a boss from a script entry. Entry slots 1 to 5 give the kind, boss id, health and
		// position, slot 6 the loop segment and slot 7 the loop count. Words from slot 8 onward
		// are copied to slot 19 onward, since the array is 11 longer than the entry.
		int actor[] = new int[data.length - 8 + 19];

		actor[4] = 5;

		actor[0] = data[4];

		actor[1] = data[5];

		actor[4] = data[1];

		actor[3] = data[2];

		actor[2] = data[3];

		actor[13] = 0;

		actor[5] = 0;

		actor[6] = 0;

		actor[7] = 0;

		actor[8] = 0;

		actor[14] = 0;

		actor[17] |= data[6];

		bossCounter++;

		// 高16位：BOSS 序号（决定血条位置）；低16位：循环段
		actor[17] |= (bossCounter << 16) & 0xFFFF0000;

		actor[16] |= data[7];

		// 高16位：满血值；低16位：剩余循环次数
		actor[16] |= (actor[2] << 16) & 0xFFFF0000;

		// The script position starts at slot 19, the first pair of script words.
		actor[10] = 19;

		for (int j = actor[10]; j < actor.length; j++) {

			actor[j] = data[j - 11];

		}

		actors.addElement(actor);

	}

	private void spawnBurst(int centerX, int centerY) {
		// Six fragments in one of three preset patterns chosen at random. The first four are small
		// sprites and the last two large.
		Random rand = new Random((new Date()).getTime());
		int type = Math.abs(rand.nextInt()) % 3;
		for (int i = 0; i < 6; i++) {
			int[] shot = new int[15];
			shot[0] = centerX;
			shot[1] = centerY;
			shot[4] = burstDirections[type][i];
			shot[5] = burstSpeeds[type][i];
			shot[2] = 0;
			shot[3] = 5;
			if (i < 4) {
				shot[14] = 0;
			} else {
				shot[14] = 1;
			}
			particles.addElement(shot);
		}
	}

	private boolean updateBurst(int[] bullet) {
		// The sprite frame follows the tick modulo 5. Each frame sets the size (slots 10, 11),
		// anchor (9, 8) and sheet position (12, 13), with larger values for the two big fragments.
		switch (bullet[2] % 5) {
		case 0:
			if (bullet[14] == 1) {
				bullet[10] = 6;
				bullet[11] = 5;
				bullet[9] = 3;
				bullet[8] = 1;
				bullet[12] = 52;
				bullet[13] = 67;
			} else {
				bullet[10] = 4;
				bullet[11] = 3;
				bullet[9] = 2;
				bullet[8] = 1;
				bullet[12] = 52;
				bullet[13] = 61;
			}
			break;

		case 1:
			if (bullet[14] == 1) {
				bullet[10] = 4;
				bullet[11] = 5;
				bullet[9] = 1;
				bullet[8] = 2;
				bullet[12] = 59;
				bullet[13] = 67;
			} else {
				bullet[10] = 4;
				bullet[11] = 4;
				bullet[9] = 1;
				bullet[8] = 2;
				bullet[12] = 58;
				bullet[13] = 61;
			}
			break;

		case 2:
			if (bullet[14] == 1) {
				bullet[10] = 5;
				bullet[11] = 6;
				bullet[9] = 2;
				bullet[8] = 2;
				bullet[12] = 66;
				bullet[13] = 66;
			} else {
				bullet[10] = 3;
				bullet[11] = 5;
				bullet[9] = 1;
				bullet[8] = 2;
				bullet[12] = 65;
				bullet[13] = 61;
			}
			break;

		case 3:
			if (bullet[14] == 1) {
				bullet[10] = 6;
				bullet[11] = 5;
				bullet[9] = 2;
				bullet[8] = 2;
				bullet[12] = 73;
				bullet[13] = 67;
			} else {
				bullet[10] = 3;
				bullet[11] = 5;
				bullet[9] = 1;
				bullet[8] = 2;
				bullet[12] = 71;
				bullet[13] = 61;
			}
			break;

		case 4:
			if (bullet[14] == 1) {
				bullet[10] = 6;
				bullet[11] = 3;
				bullet[9] = 2;
				bullet[8] = 1;
				bullet[12] = 80;
				bullet[13] = 68;
			} else {
				bullet[10] = 5;
				bullet[11] = 4;
				bullet[9] = 2;
				bullet[8] = 2;
				bullet[12] = 76;
				bullet[13] = 61;
			}
			break;

		default:
			break;
		}

		// Fragments fly at full speed for six ticks, at half speed on tick 7, stop on tick 8, and
		// are removed after tick 9.
		bullet[2] += 1;
		if (bullet[2] == 7) {
			bullet[5] /= 2;
		}
		if (bullet[2] == 8) {
			bullet[5] = 0;
		}

		// Motion keeps thousandths of a pixel in slots 6 and 7, so speed 5 along direction 4 moves
		// about 3.5 px per axis per tick.
		advanceMotion(bullet, 0, 1, 6, 7, cosTable[bullet[4]] * bullet[5],
				sinTable[bullet[4]] * bullet[5]);
		if (bullet[2] > 9)
			return true;

		return false;
	}

	private void addParticle(int x, int y, int ticks, int style) {

		// The third argument plus 1 becomes the countdown in slot 2, and the fourth argument
		// becomes the drawing style in slot 3. For example, (x, y, 10, 7) is a style 7 explosion
		// that lasts 11 ticks.
		int particle[] = new int[4];

		particle[0] = x;

		particle[1] = y;

		particle[2] = ticks + 1;

		particle[3] = style;

		particles.addElement(particle);

	}

	private void fireEnemyPattern(int[] owner, int pattern, int x, int y, int speed) {
		// Maps a script pattern number to a spawn helper and shot kind. 1–5 fire single to
		// five-way red shots, 7–11 the same with large shots, 12 a medium pair, 13–15 spinning
		// shots, and 21 a single medium shot. Unknown numbers fire nothing.
		switch (pattern) {
		case 1:
			spawnShot(x, y, speed, 9);
			break;
		case 2:
			spawnPairShots(x, y, speed, 10);
			break;
		case 3:
			spawnTripleShots(x, y, speed, 11);
			break;
		case 4:
			spawnQuadWide(x, y, speed, 12);
			break;
		case 5:
			spawnQuintShots(x, y, speed, 13);
			break;
		case 7:
			spawnShot(x, y, speed, 14);
			break;
		case 8:
			spawnPairShots(x, y, speed, 15);
			break;
		case 9:
			spawnTripleShots(x, y, speed, 16);
			break;
		case 10:
			spawnQuadWide(x, y, speed, 17);
			break;
		case 11:
			spawnQuintShots(x, y, speed, 18);
			break;
		case 12:
			spawnPairShots(x, y, speed, 22);
			break;
		case 13:
			spawnShot(x, y, speed, 26);
			break;
		case 14:
			spawnPairShots(x, y, speed, 27);
			break;
		case 15:
			spawnTripleShots(x, y, speed, 28);
			break;
		case 21:
			spawnShot(x, y, speed, 21);
			break;
		default:
			break;
		}
	}

	// boss[9] 是开火部件的位掩码，boss[15] 打包了最多三组弹型与速度
	private int bossFire(int[] boss) {
		// Each 9-bit group holds a 5-bit pattern and a 4-bit speed. For example, 97 (1 + 3 << 5)
		// gives pattern 1 at speed 3 from the first firing part.
		int partMask = boss[9];
		int patterns = boss[15];
		int part = 0;
		int fired = 0;
		int pattern1 = patterns & 0x1f;
		int speed1 = patterns >>> 5 & 0xf;
		int pattern2 = patterns >>> 9 & 0x1f;
		int speed2 = patterns >>> 14 & 0xf;
		int pattern3 = patterns >>> 18 & 0x1f;
		int speed3 = patterns >>> 23 & 0xf;
		// Parts are walked in order: the first set bit fires group 1, the second group 2 and the
		// third group 3, each from that part's fire point in bytes 11 and 12. Returning 0 clears
		// the mask, so each step fires only once.
		do {
			if ((partMask >>> part & 1) != 0) {
				fired++;
				byte fireX = bossFrames[boss[3]][boss[14]][boss[8]][part * 13 + 11];
				byte fireY = bossFrames[boss[3]][boss[14]][boss[8]][part * 13 + 12];
				if (fired == 1) {
					fireEnemyPattern(boss, pattern1, boss[0] - fireX, boss[1] - fireY, speed1);
				} else if (fired == 2) {
					fireEnemyPattern(boss, pattern2, boss[0] - fireX, boss[1] - fireY, speed2);
				} else if (fired == 3) {
					fireEnemyPattern(boss, pattern3, boss[0] - fireX, boss[1] - fireY, speed3);
				}
			}
			part++;
		} while (part <= bossFrames[boss[3]][boss[14]][boss[8]].length / 13 - 1);
		return 0;
	}

	// BOSS 行动：0=读取脚本，1=执行脚本，2=爆炸
	private boolean updateBossAction(int[] boss) {
		// Step 0 unpacks the word at the script position: bits 0–6 are the duration in ticks, 7–12
		// the direction, 13–16 the speed, 17–19 the action and 20–27 the fire mask. The next word
		// packs the fire patterns.
		switch (boss[7]) {
		case 0:
			boss[13] = boss[boss[10]] & 0x7f;
			boss[6] = boss[boss[10]] >>> 7 & 0x3f;
			boss[5] = boss[boss[10]] >>> 13 & 0xf;
			boss[14] = boss[boss[10]] >>> 17 & 7;
			boss[8] = 0;
			boss[9] = boss[boss[10]] >>> 20 & 0xff;
			boss[15] = boss[boss[10] + 1];
			// Direction 32 means aim at the player from the current position.
			if (boss[6] == 32) {
				boss[6] = directionIndex(boss[0], boss[1], playerState[0], playerState[1]);
			}
			boss[7] = 1;
			break;
		case 1:
			switch (boss[12]) {
			case 32:
				break;
			default:
				// Moves along its direction, keeping thousandths of a pixel in slots 11 and 12.
				advanceMotion(boss, 0, 1, 11, 12, cosTable[boss[6]] * boss[5], sinTable[boss[6]] * boss[5]);
				break;
			}
			if (boss[9] != 0) {
				boss[9] = bossFire(boss);
			}
			// When the step's duration runs out, the script moves to the next pair of words.
			boss[13]--;
			if (boss[13] < 1) {
				boss[10] += 2;
				// On reaching the third slot from the end with loops left, the script jumps back
				// to segment s at slot 2s+17 (segment 1 is slot 19, segment 2 is slot 21), and one
				// loop is used up.
				if (boss[10] == boss.length - 3 && (boss[17] & 0xffff) > 0 && (boss[16] & 0xffff) > 0) {
					boss[10] = ((boss[17] & 0xffff) << 1) - 1 + 18;
					int loops = boss[16] & 0xffff;
					boss[16] &= ~0xffff;
					boss[16] |= loops - 1;
				}
				// A zero word ends the script: the boss leaves without exploding and frees its bar
				// slot.
				if (boss[boss[10]] == 0) {
					releaseBossSlot(boss);
					actors.removeElement(boss);
					return true;
				}
				boss[13] = boss[boss[10]] & 0x7f;
				boss[6] = boss[boss[10]] >>> 7 & 0x3f;
				boss[5] = boss[boss[10]] >>> 13 & 0xf;
				boss[14] = boss[boss[10]] >>> 17 & 7;
				boss[8] = 0;
				boss[9] = boss[boss[10]] >>> 20 & 0xff;
				boss[15] = boss[boss[10] + 1];
				if (boss[6] == 32) {
					boss[6] = directionIndex(boss[0], boss[1], playerState[0], playerState[1]);
				}
			}
			// Health below 1 switches the boss to exploding. Slot 9 is reused as the explosion
			// tick, and the score is added once.
			if (boss[2] < 1) {
				boss[7] = 2;
				boss[9] = 0;
				addScore(boss[4], boss[3]);
			}
			break;
		case 2:
			// The explosion lasts 43 ticks (about 3.4 s): a blast and fragments at tick 0, smaller
			// blasts every third tick at scattered offsets, pickups during the first 19 ticks, and
			// a final burst at tick 42.
			if (boss[9] == 0) {
				addParticle(boss[0], boss[1], 12, 7);
				spawnBurst(boss[0], boss[1]);
				dropPickups(boss[0], boss[1], 16, 1);
			} else if (boss[9] == 3) {
				addParticle(boss[0] - 15, boss[1] + 5, 10, 7);
				dropPickups(boss[0] - 15, boss[1] + 5, 16, 1);
			} else if (boss[9] == 6) {
				addParticle(boss[0] + 3, boss[1] + 3, 10, 1);
				dropPickups(boss[0] + 3, boss[1] + 3, 16, 1);
			} else if (boss[9] == 9) {
				addParticle(boss[0] - 10, boss[1] + 10, 10, 7);
				dropPickups(boss[0] - 10, boss[1] + 10, 16, 1);
			} else if (boss[9] == 12) {
				addParticle(boss[0] + 16, boss[1] - 16, 10, 7);
				dropPickups(boss[0] + 16, boss[1] - 16, 17, 1);
			} else if (boss[9] == 15) {
				addParticle(boss[0] - 7, boss[1] - 7, 10, 1);
				dropPickups(boss[0] - 7, boss[1] - 7, 17, 1);
			} else if (boss[9] == 18) {
				addParticle(boss[0] - 2, boss[1] - 5, 10, 7);
				dropPickups(boss[0] - 2, boss[1] - 5, 18, 1);
			} else if (boss[9] == 21) {
				addParticle(boss[0] - 9, boss[1] - 11, 10, 7);
			} else if (boss[9] == 24) {
				addParticle(boss[0] - 8, boss[1] + 6, 10, 7);
			} else if (boss[9] == 27) {
				addParticle(boss[0] + 6, boss[1] - 1, 10, 1);
			} else if (boss[9] == 30) {
				addParticle(boss[0] + 3, boss[1] + 3, 10, 7);
			} else if (boss[9] == 33) {
				addParticle(boss[0] - 4, boss[1] - 3, 10, 1);
			} else if (boss[9] == 36) {
				addParticle(boss[0] - 2, boss[1] + 7, 10, 1);
			} else if (boss[9] == 39) {
				addParticle(boss[0] - 2, boss[1] + 2, 10, 7);
			} else if (boss[9] == 42) {
				addParticle(boss[0] + 4, boss[1] - 4, 10, 7);
				spawnBurst(boss[0] + 4, boss[1] - 4);
			}
			boss[9]++;
			if (boss[9] == 43) {
				releaseBossSlot(boss);
				actors.removeElement(boss);
				return true;
			}
			break;
		default:
			break;
		}
		return false;
	}

	private void releaseBossSlot(int[] boss) {
		// Lowers the counter to this boss's slot minus one, so the next boss reuses the slot.
		bossCounter = (boss[17] >> 16 & 0xffff) - 1;
	}

	private void drawBossBar(int slot, int fillWidth) {
		// Row 1 sits at y 120, and each higher slot sits 7 px above it. The frame is a left cap,
		// four 20-px middle tiles and a flipped cap; the yellow fill uses the width from drawHud.
		int y = 120 + (1 - slot) * 7;
		drawImageRegion(uiSprites, 38, y, 0, 37, 5, 7, 0);
		for (int i = 0; i < 4; i++) {
			drawImageRegion(uiSprites, 43 + 20 * i, y, 6, 37, 20, 7, 0);
		}
		drawImageRegion(uiSprites, 123, y, uiSprites.getWidth() - 5, 37, 5, 7, 8192);
		fillRectColor(0xFFFF00, 40, y + 2, fillWidth, 3);
	}

	// 普通敌机：按脚本字段移动与开火，血量耗尽时爆炸并掉落道具
	private boolean updateEnemy(int[] enemy) {
		// Step 0 uses extractField to unpack the current script word into duration, shot speed,
		// animation move, direction, speed and fire pattern.
		switch (enemy[6]) {
		case 0:
			enemy[15] = extractField(enemy[enemy[14]], 0);
			enemy[27] = extractField(enemy[enemy[14]], 2);
			enemy[9] = 0;
			enemy[12] = extractField(enemy[enemy[14]], 3);
			// Direction 32 aims at the player once, when the step loads; direction 33 re-aims on
			// every tick.
			if (enemy[12] == 32) {
				enemy[12] = directionIndex(enemy[0], enemy[1], playerState[0], playerState[1]);
				enemy[7] = extractField(enemy[enemy[14]], 4);
			}
			enemy[8] = extractField(enemy[enemy[14]], 5);
			enemy[6] = 1;
			break;
		case 1:
			switch (enemy[12]) {
			case 32:
				enemy[7] = extractField(enemy[enemy[14]], 4);
				advanceMotion(enemy, 0, 1, 10, 11, cosTable[enemy[12]] * enemy[7], sinTable[enemy[12]] * enemy[7]);
				break;
			case 33:
				enemy[7] = extractField(enemy[enemy[14]], 4);
				enemy[12] = directionIndex(enemy[0], enemy[1], playerState[0], playerState[1]);
				advanceMotion(enemy, 0, 1, 10, 11, cosTable[enemy[12]] * enemy[7], sinTable[enemy[12]] * enemy[7]);
				break;
			default:
				enemy[7] = extractField(enemy[enemy[14]], 4);
				advanceMotion(enemy, 0, 1, 10, 11, cosTable[enemy[12]] * enemy[7], sinTable[enemy[12]] * enemy[7]);
				break;
			}
			// A pending pattern fires once from the clip's fire point (its last two bytes), using
			// the step's shot speed, and is then cleared.
			if (enemy[8] > 0) {
				int len = actionFrames[enemy[28]][enemy[27]][enemy[9]].length;
				byte fireX = actionFrames[enemy[28]][enemy[27]][enemy[9]][len - 2];
				byte fireY = actionFrames[enemy[28]][enemy[27]][enemy[9]][len - 1];
				enemy[13] = extractField(enemy[enemy[14]], 1);
				fireEnemyPattern(enemy, enemy[8], enemy[0] - fireX, enemy[1] - fireY, enemy[13]);
				enemy[8] = 0;
			}
			// When the step's duration ends, the next word loads. A zero word removes the enemy
			// without scoring.
			enemy[15]--;
			if (enemy[15] <= 0) {
				enemy[14]++;
				enemy[15] = extractField(enemy[enemy[14]], 0);
				enemy[13] = extractField(enemy[enemy[14]], 1);
				enemy[12] = extractField(enemy[enemy[14]], 3);
				enemy[27] = extractField(enemy[enemy[14]], 2);
				enemy[9] = 0;
				if (enemy[12] == 32) {
					enemy[12] = directionIndex(enemy[0], enemy[1], playerState[0], playerState[1]);
					enemy[7] = extractField(enemy[enemy[14]], 4);
				}
				enemy[8] = extractField(enemy[enemy[14]], 5);
				enemy[6] = 1;
				if (enemy[enemy[14]] == 0) {
					actors.removeElement(enemy);
					return true;
				}
			}
			break;
		default:
			break;
		}
		// When destroyed, the enemy gives score, an explosion, and fragments for sets above 9.
		// Drops depend on the set: sets 2–9 leave one small score item, 10 and 11 add a weapon
		// (15) or gun (14) pickup plus three score items, and 12, 13 and 19 leave three score
		// items.
		if (enemy[5] <= 0) {
			addScore(enemy[4], enemy[28]);
			addParticle(enemy[0], enemy[1], 10, 1);
			if (enemy[28] > 9) {
				spawnBurst(enemy[0], enemy[1]);
			}
			switch (enemy[28]) {
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
				dropPickups(enemy[0], enemy[1], 16, 1);
				break;
			case 10:
				dropPickups(enemy[0], enemy[1], 15, 1);
				dropPickups(enemy[0] + 5, enemy[1], 17, 1);
				dropPickups(enemy[0], enemy[1], 16, 2);
				break;
			case 11:
				dropPickups(enemy[0], enemy[1], 14, 1);
				dropPickups(enemy[0] + 5, enemy[1], 17, 1);
				dropPickups(enemy[0], enemy[1], 16, 2);
				break;
			case 12:
			case 13:
			case 19:
				dropPickups(enemy[0] + 5, enemy[1], 17, 1);
				dropPickups(enemy[0], enemy[1], 16, 2);
				break;
			default:
				break;
			}
			actors.removeElement(enemy);
			return true;
		}
		return false;
	}

	private void dropPickups(int x, int y, int type, int count) {
		// The kind selects the direction list: weapon and gun pickups (below 16) fly diagonally,
		// while score items drift left. Each item draws a new time-seeded random number, and the
		// 10 ms sleep makes the seeds differ.
		for (int i = 0; i < count; i++) {
			byte direction;
			if (type < 16) {
				direction = weaponDirections[Math.abs(new Random(new Date().getTime()).nextInt()) % weaponDirections.length];
			} else {
				direction = scoreDirections[Math.abs(new Random(new Date().getTime()).nextInt()) % scoreDirections.length];
			}
			sleepMs(10);
			addPickup(x, y, type, direction);
		}
	}

	private void addPickup(int x, int y, int type, int direction) {
		// Pickup slots: 0 and 1 position, 2 kind, 3 move, 4 animation clip, 5 speed (2), 6
		// direction, 7 bounces left (4), 8 and 9 motion thousandths.
		int[] pickup = new int[10];
		pickup[0] = x;
		pickup[1] = y;
		pickup[2] = type;
		pickup[3] = 0;
		pickup[4] = 0;
		pickup[5] = 2;
		pickup[6] = direction;
		pickup[7] = 4;
		pickup[8] = 0;
		pickup[9] = 0;
		pickups.addElement(pickup);
	}

	private void updatePickups() {
		for (int i = 0; i < pickups.size(); i++) {
			int[] pickup = (int[]) pickups.elementAt(i);
			// The clip cycles on every tick; for weapon pickups it decides which sub-weapon is
			// collected.
			if (pickup[4] < actionFrames[pickup[2]][pickup[3]].length - 1) {
				pickup[4]++;
			} else {
				pickup[4] = 0;
			}
			advanceMotion(pickup, 0, 1, 8, 9, cosTable[pickup[6]] * pickup[5], sinTable[pickup[6]] * pickup[5]);
			switch (pickup[2]) {
			case 16:
			case 17:
			case 18:
				break;
			default:
				// 碰到屏幕边缘时反弹，最多反弹 pickup[7] 次
				if (pickup[7] > 0) {
					// Leaving the top or bottom mirrors the direction vertically (7 becomes 25).
					// Leaving a side mirrors it horizontally (7 becomes 9, 27 becomes 21). After
					// four bounces the pickup can leave the screen.
					if (pickup[1] < 0 || pickup[1] > screenHeight) {
						pickup[6] = 32 - pickup[6];
						pickup[7]--;
					}
					if (pickup[0] < 0 || pickup[0] > screenWidth) {
						if (pickup[6] < 16) {
							pickup[6] = 16 - pickup[6];
						} else {
							pickup[6] = 48 - pickup[6];
						}
						pickup[7]--;
					}
				}
				break;
			}
			// Anything more than 10 px off screen is removed.
			if (pickup[0] < -10 || pickup[0] > screenWidth + 10 || pickup[1] < -10 || pickup[1] > screenHeight + 10) {
				pickups.removeElementAt(i);
				i--;
			}
		}
	}

	private boolean nearThreshold(int step) {
		// True when the power value lies just above a tier boundary, in (T, T+step] for T of 30,
		// 70 or 130. With step 2, for example, 131 and 132 count for 130.
		if (playerState[7] - step > 30 - step && playerState[7] < 30 + step + 1) {
			return true;
		}
		if (playerState[7] - step > 70 - step && playerState[7] < 70 + step + 1) {
			return true;
		}
		if (playerState[7] - step > 130 - step && playerState[7] < 130 + step + 1) {
			return true;
		}
		return false;
	}

	// 火力值回落到当前档位的下限
	private int clampPower() {
		// For example, 95 becomes 70, 131 becomes 130 and 25 becomes 0.
		if (playerState[7] > 130) {
			playerState[7] = 130;
		} else if (playerState[7] > 70) {
			playerState[7] = 70;
		} else if (playerState[7] > 30) {
			playerState[7] = 30;
		} else {
			playerState[7] = 0;
		}
		return playerState[7];
	}

	private void drawPickups() {
		for (int i = 0; i < pickups.size(); i++) {
			int[] pickup = (int[]) pickups.elementAt(i);
			drawActionFrame(pickup[0], pickup[1], actionFrames[pickup[2]], pickup[3], pickup[4], uiSprites);
		}
	}

	private void collectPickups() {
		// The player's box comes from the current clip, as in the other checks; each item uses its
		// own clip's half sizes.
		if (pickups.size() <= 0) {
			return;
		}
		int len = actionFrames[playerActionSet][moveState][currentFrame].length;
		byte playerHalfWidth = actionFrames[playerActionSet][moveState][currentFrame][len - 4];
		byte playerHalfHeight = actionFrames[playerActionSet][moveState][currentFrame][len - 3];
		for (int i = 0; i < pickups.size(); i++) {
			int[] pickup = (int[]) pickups.elementAt(i);
			int len1 = actionFrames[pickup[2]][pickup[3]][pickup[4]].length;
			byte w = actionFrames[pickup[2]][pickup[3]][pickup[4]][len1 - 4];
			byte h = actionFrames[pickup[2]][pickup[3]][pickup[4]][len1 - 3];
			if (overlaps(playerState[0] - playerHalfWidth, playerState[1] - playerHalfHeight, pickup[0] - w, pickup[1] - h,
					2 * playerHalfWidth, 2 * playerHalfHeight, 2 * w, 2 * h)) {
				switch (pickup[2]) {
				// A gun pickup raises the main gun up to level 3 and gives 500 points, or 1000
				// above power 130.
				case 14:
					if (playerState[3] < 3) {
						playerState[3]++;
					}
					if (playerState[7] > 130) {
						score += 1000;
					} else {
						score += 500;
					}
					break;
				case 15:
					// A weapon pickup gives the sub-weapon matching its animation clip at the
					// moment it is caught: clips 0–6 missile, 7–13 spread, 14–20 flame. Switching
					// to a different sub-weapon drops power to the floor of its tier.
					if (pickup[4] < 7) {
						if (playerState[9] != 1) {
							if (playerState[9] > 0) {
								clampPower();
							}
							playerState[9] = 1;
						}
					} else if (pickup[4] < 14) {
						if (playerState[9] != 2) {
							if (playerState[9] > 0) {
								clampPower();
							}
							playerState[9] = 2;
						}
					} else if (pickup[4] < 21 && playerState[9] != 3) {
						if (playerState[9] > 0) {
							clampPower();
						}
						playerState[9] = 3;
					}
					break;
				// Score items give points, doubled above power 130. With a sub-weapon they also
				// add 1, 2 or 4 power, and crossing 130 restarts the burst pattern.
				case 16:
					if (playerState[7] > 130) {
						score += 200;
					} else {
						score += 100;
					}
					if (playerState[9] != 0) {
						playerState[7]++;
						if (playerState[7] > 130 && nearThreshold(1)) {
							fireInterval = 15;
							shotCount = 2;
						}
					}
					break;
				case 17:
					if (playerState[7] > 130) {
						score += 400;
					} else {
						score += 200;
					}
					if (playerState[9] != 0) {
						playerState[7] += 2;
						if (playerState[7] > 130 && nearThreshold(2)) {
							fireInterval = 15;
							shotCount = 2;
						}
					}
					break;
				case 18:
					if (playerState[7] > 130) {
						score += 800;
					} else {
						score += 400;
					}
					if (playerState[9] != 0) {
						playerState[7] += 4;
						if (playerState[7] > 130 && nearThreshold(4)) {
							fireInterval = 15;
							shotCount = 2;
						}
					}
					break;
				default:
					break;
				}
				pickups.removeElementAt(i);
				i--;
			}
		}
	}

	private void spawnPlayerShots(int multiShot) {
		// Fires two parallel straight shots 10 px ahead of the ship, moving 12 px per tick. Higher
		// levels are wider apart and hit harder (damage 1, 2, 3).
		switch (multiShot) {
		case 1:
			for (int i = 0; i < 2; i++) {
				int[] shot = new int[11];
				shot[2] = 10;
				shot[3] = 2;
				shot[0] = playerState[0] + 10;
				if (i == 0) {
					shot[1] = playerState[1] - shot[3] / 2 - 2;
				} else {
					shot[1] = playerState[1] - shot[3] / 2 + 2;
				}
				shot[6] = 1;
				shot[4] = 79;
				shot[5] = 36;
				shot[7] = 1;
				shot[8] = 12;
				shot[9] = 0;
				shot[10] = 0;
				playerBullets.addElement(shot);
			}
			break;
		case 2:
			for (int i = 0; i < 2; i++) {
				int[] shot = new int[11];
				shot[2] = 11;
				shot[3] = 3;
				shot[0] = playerState[0] + 10;
				if (i == 0) {
					shot[1] = playerState[1] - shot[3] / 2 - 4;
				} else {
					shot[1] = playerState[1] - shot[3] / 2 + 4;
				}
				shot[6] = 2;
				shot[4] = 79;
				shot[5] = 32;
				shot[7] = 1;
				shot[8] = 12;
				playerBullets.addElement(shot);
			}
			break;
		case 3:
			for (int i = 0; i < 2; i++) {
				int[] shot = new int[11];
				shot[2] = 14;
				shot[3] = 4;
				shot[0] = playerState[0] + 10;
				if (i == 0) {
					shot[1] = playerState[1] - shot[3] / 2 - 4;
				} else {
					shot[1] = playerState[1] - shot[3] / 2 + 4;
				}
				shot[6] = 3;
				shot[4] = 91;
				shot[5] = 32;
				shot[7] = 1;
				shot[8] = 12;
				playerBullets.addElement(shot);
			}
			break;
		default:
			break;
		}
	}

	// 副武器：1=追踪导弹，2=散射弹，3=火焰弹；威力随火力值档位提升
	private void spawnPowerShots(int x, int y) {
		// Missiles (kind 31) leave in pairs above and below the ship. The interval shortens with
		// each tier: 15, 13 and 11 ticks, then 9 above 130.
		switch (playerState[9]) {
		case 1:
			if (playerState[7] < 131) {
				if (playerState[7] < 31) {
					fireInterval = 15;
				} else if (playerState[7] < 71) {
					fireInterval = 13;
				} else {
					fireInterval = 11;
				}
				for (int i = 0; i < 2; i++) {
					int[] shot = new int[15];
					shot[7] = 31;
					shot[0] = x + 5;
					if (i == 0) {
						shot[1] = y - 10;
						shot[11] = 20;
					} else {
						shot[1] = y + 10;
						shot[11] = 12;
					}
					shot[12] = 0;
					if (playerState[7] > 70) {
						shot[6] = 2;
					} else {
						shot[6] = 2;
					}
					playerBullets.addElement(shot);
				}
				break;
			}
			fireInterval = 9;
			for (int i = 0; i < 2; i++) {
				int[] shot = new int[15];
				shot[7] = 31;
				shot[0] = x + 5;
				if (i == 0) {
					shot[1] = y - 10;
					shot[11] = 20;
				} else {
					shot[1] = y + 10;
					shot[11] = 12;
				}
				shot[12] = 0;
				shot[6] = 2;
				shot[8] = 6;
				playerBullets.addElement(shot);
			}
			break;
		case 2:
			// Spread shots go out at directions 31 and 1, slightly up and down. From power 71 a
			// second pair at 30 and 2 is added, and above 130 all four use the larger sprite with
			// damage 2.
			if (playerState[7] < 71) {
				if (playerState[7] < 31) {
					fireInterval = 13;
				} else {
					fireInterval = 11;
				}
				for (int i = 0; i < 2; i++) {
					int[] shot = new int[15];
					shot[2] = 3;
					shot[3] = 11;
					shot[0] = x + 5;
					if (i == 0) {
						shot[1] = y - 10;
						shot[11] = 31;
					} else {
						shot[1] = y + 10;
						shot[11] = 1;
					}
					shot[7] = 11;
					shot[8] = 7;
					shot[6] = 1;
					shot[4] = 117;
					shot[5] = 29;
					shot[13] = 0;
					shot[14] = 0;
					shot[9] = 2;
					shot[10] = 5;
					playerBullets.addElement(shot);
				}
				break;
			}
			if (playerState[7] < 131) {
				fireInterval = 9;
				for (int i = 0; i < 4; i++) {
					int[] shot = new int[15];
					shot[2] = 3;
					shot[3] = 11;
					if (i == 0) {
						shot[0] = x + 5;
						shot[1] = y - 10;
						shot[11] = 31;
					} else if (i == 1) {
						shot[0] = x + 5;
						shot[1] = y + 10;
						shot[11] = 1;
					} else if (i == 2) {
						shot[0] = x;
						shot[1] = y - 15;
						shot[11] = 30;
					} else if (i == 3) {
						shot[0] = x;
						shot[1] = y + 15;
						shot[11] = 2;
					}
					shot[7] = 11;
					shot[8] = 7;
					shot[6] = 1;
					shot[4] = 117;
					shot[5] = 29;
					shot[13] = 0;
					shot[14] = 0;
					shot[9] = 2;
					shot[10] = 5;
					playerBullets.addElement(shot);
				}
				break;
			}
			fireInterval = 7;
			for (int i = 0; i < 4; i++) {
				int[] shot = new int[15];
				shot[2] = 7;
				shot[3] = 17;
				if (i == 0) {
					shot[0] = x + 5;
					shot[1] = y - 10;
					shot[11] = 31;
				} else if (i == 1) {
					shot[0] = x + 5;
					shot[1] = y + 10;
					shot[11] = 1;
				} else if (i == 2) {
					shot[0] = x;
					shot[1] = y - 15;
					shot[11] = 30;
				} else if (i == 3) {
					shot[0] = x;
					shot[1] = y + 15;
					shot[11] = 2;
				}
				shot[7] = 11;
				shot[8] = 6;
				shot[6] = 2;
				shot[4] = 106;
				shot[5] = 29;
				shot[13] = 0;
				shot[14] = 0;
				shot[9] = 6;
				shot[10] = 8;
				playerBullets.addElement(shot);
			}
			break;
		case 3:
			// Flame pair: kind 21 to 24 by tier, with damage 2, 3, 5 and 7 and intervals of 12,
			// 10, 9 and 8 ticks.
			for (int i = 0; i < 2; i++) {
				int[] shot = new int[15];
				shot[0] = x + 5;
				if (i == 0) {
					shot[1] = y - 15;
					shot[11] = 31;
				} else {
					shot[1] = y + 8;
					shot[11] = 1;
				}
				if (playerState[7] < 31) {
					shot[7] = 21;
					shot[6] = 2;
					fireInterval = 12;
				} else if (playerState[7] < 71) {
					shot[7] = 22;
					shot[6] = 3;
					fireInterval = 10;
				} else if (playerState[7] < 131) {
					shot[7] = 23;
					shot[6] = 5;
					fireInterval = 9;
				} else {
					shot[7] = 24;
					shot[6] = 7;
					fireInterval = 8;
				}
				shot[8] = 4;
				shot[12] = 0;
				shot[13] = 0;
				shot[14] = 0;
				playerBullets.addElement(shot);
			}
			break;
		default:
			break;
		}
	}

	private void updatePlayerBullets() {
		// Each kind moves and animates itself. When a shot is removed the index steps back so the
		// next one is not skipped.
		for (int i = 0; i < playerBullets.size(); i++) {
			int[] shot = (int[]) playerBullets.elementAt(i);
			switch (shot[7]) {
			case 1:
				shot[0] += shot[8];
				if (shot[0] > screenWidth) {
					playerBullets.removeElementAt(i);
					i--;
				}
				break;
			case 11:
				advanceMotion(shot, 0, 1, 13, 14, cosTable[shot[11]] * shot[8], sinTable[shot[11]] * shot[8]);
				if (shot[0] > screenWidth + 10) {
					playerBullets.removeElementAt(i);
					i--;
				}
				break;
			case 21:
			case 22:
			case 23:
				// Flame shots live 19 ticks: small puffs first, then larger frames alternating
				// every tick. Kind 23 uses a different row of the sheet.
				shot[12]++;
				if (shot[12] > 18) {
					playerBullets.removeElementAt(i);
					i--;
				}
				switch (shot[12]) {
				case 0:
				case 2:
				case 18:
					if (shot[7] < 23) {
						shot[4] = 30;
						shot[5] = 1;
					} else {
						shot[4] = 30;
						shot[5] = 35;
					}
					shot[2] = 6;
					shot[3] = 6;
					shot[9] = 3;
					shot[10] = 3;
					break;
				case 1:
				case 3:
				case 19:
					if (shot[7] < 23) {
						shot[4] = 37;
						shot[5] = 1;
					} else {
						shot[4] = 37;
						shot[5] = 35;
					}
					shot[2] = 6;
					shot[3] = 6;
					shot[9] = 3;
					shot[10] = 3;
					break;
				case 4:
				case 6:
				case 8:
				case 10:
				case 12:
				case 14:
				case 16:
					if (shot[7] < 23) {
						shot[4] = 0;
						shot[5] = 34;
					} else {
						shot[4] = 0;
						shot[5] = 0;
					}
					shot[2] = 15;
					shot[3] = 15;
					shot[9] = 7;
					shot[10] = 7;
					break;
				case 5:
				case 7:
				case 9:
				case 11:
				case 13:
				case 15:
				case 17:
					if (shot[7] < 23) {
						shot[4] = 15;
						shot[5] = 30;
					} else {
						shot[4] = 15;
						shot[5] = 0;
					}
					shot[2] = 15;
					shot[3] = 15;
					shot[9] = 7;
					shot[10] = 7;
					break;
				default:
					break;
				}
				advanceMotion(shot, 0, 1, 13, 14, cosTable[shot[11]] * shot[8], sinTable[shot[11]] * shot[8]);
				break;
			case 24:
				// The strongest flame lives one tick longer and grows through four sizes.
				shot[12]++;
				if (shot[12] > 19) {
					playerBullets.removeElementAt(i);
					i--;
				}
				switch (shot[12]) {
				case 0:
				case 2:
				case 18:
					shot[4] = 32;
					shot[5] = 15;
					shot[2] = 6;
					shot[3] = 6;
					shot[9] = 2;
					shot[10] = 2;
					break;
				case 1:
				case 3:
				case 19:
					shot[4] = 39;
					shot[5] = 15;
					shot[2] = 6;
					shot[3] = 6;
					shot[9] = 2;
					shot[10] = 2;
					break;
				case 4:
				case 6:
				case 16:
					shot[4] = 1;
					shot[5] = 15;
					shot[2] = 15;
					shot[3] = 15;
					shot[9] = 7;
					shot[10] = 7;
					break;
				case 5:
				case 7:
				case 17:
					shot[4] = 17;
					shot[5] = 15;
					shot[2] = 15;
					shot[3] = 15;
					shot[9] = 7;
					shot[10] = 7;
					break;
				case 8:
				case 14:
					shot[4] = 0;
					shot[5] = 49;
					shot[2] = 21;
					shot[3] = 21;
					shot[9] = 9;
					shot[10] = 10;
					break;
				case 9:
				case 15:
					shot[4] = 22;
					shot[5] = 45;
					shot[2] = 22;
					shot[3] = 25;
					shot[9] = 11;
					shot[10] = 13;
					break;
				case 10:
				case 12:
					shot[4] = 0;
					shot[5] = 70;
					shot[2] = 24;
					shot[3] = 25;
					shot[9] = 12;
					shot[10] = 13;
					break;
				case 11:
				case 13:
					shot[4] = 24;
					shot[5] = 74;
					shot[2] = 20;
					shot[3] = 21;
					shot[9] = 9;
					shot[10] = 10;
					break;
				default:
					break;
				}
				advanceMotion(shot, 0, 1, 13, 14, cosTable[shot[11]] * shot[8], sinTable[shot[11]] * shot[8]);
				break;
			case 31:
				// 导弹先向外展开三帧，再转向随机选中的敌人
				switch (shot[12]) {
				// Each of the first three steps turns the missile four directions (45 degrees)
				// further from its start, so the upper missile curls up and the lower one down
				// before the turn toward a target.
				case 0:
					shot[8] = 2;
					shot[12] = 1;
					if (shot[11] < 16) {
						shot[11] = 12;
					} else {
						shot[11] = 20;
					}
					break;
				case 1:
					shot[8] = 2;
					shot[12] = 2;
					if (shot[11] < 16) {
						shot[11] = 8;
					} else {
						shot[11] = 24;
					}
					break;
				case 2:
					shot[8] = 2;
					shot[12] = 3;
					if (shot[11] < 16) {
						shot[11] = 4;
					} else {
						shot[11] = 28;
					}
					break;
				case 3:
					shot[11] = pickTargetDirection(shot[0], shot[1]);
					shot[12] = 4;
					shot[8] = 6;
					break;
				default:
					break;
				}
				// The missile sprite cycles through three frames by frameCount.
				if (frameCount % 3 == 0) {
					shot[4] = 88;
					shot[5] = 57;
					shot[2] = 16;
					shot[3] = 5;
					shot[9] = 14;
					shot[10] = 2;
				} else if (frameCount % 3 == 1) {
					shot[4] = 90;
					shot[5] = 62;
					shot[2] = 14;
					shot[3] = 5;
					shot[9] = 11;
					shot[10] = 2;
				} else if (frameCount % 3 == 2) {
					shot[4] = 87;
					shot[5] = 67;
					shot[2] = 17;
					shot[3] = 5;
					shot[9] = 14;
					shot[10] = 2;
				}
				advanceMotion(shot, 0, 1, 13, 14, cosTable[shot[11]] * shot[8], sinTable[shot[11]] * shot[8]);
				// Missiles are removed once 20 px past the right edge or 10 px above or below the
				// screen.
				if (shot[0] > screenWidth + 20 || shot[1] > screenHeight + 10 || shot[1] < -10) {
					playerBullets.removeElementAt(i);
					i--;
				}
				break;
			default:
				break;
			}
		}
	}

	private void drawPlayerBullets() {
		// Missiles and spread shots are centered by their anchor, flames are drawn from fire.png,
		// and main gun shots are drawn from their corner.
		for (int i = 0; i < playerBullets.size(); i++) {
			int[] shot = (int[]) playerBullets.elementAt(i);
			switch (shot[7]) {
			case 11:
			case 31:
				drawImageRegion(explodeImage, shot[0] - shot[9], shot[1] - shot[10], shot[4], shot[5], shot[2], shot[3],
						0);
				break;
			case 21:
			case 22:
			case 23:
			case 24:
				drawImageRegion(fireImage, shot[0] - shot[9], shot[1] - shot[10], shot[4], shot[5], shot[2], shot[3], 0);
				break;
			default:
				drawImageRegion(explodeImage, shot[0], shot[1], shot[4], shot[5], shot[2], shot[3], 0);
				break;
			}
		}
	}

	private boolean overlaps(int x1, int y1, int x2, int y2, int w1, int h1, int w2, int h2) {
		// Touching edges count as overlap, since the tests use >=.
		if (x1 + w1 >= x2 && y1 + h1 >= y2 && x2 + w2 >= x1 && y2 + h2 >= y1) {
			return true;
		}
		return false;
	}

	// 以千分之一像素累积位移；实际坐标被外部改动过时重新同步
	private void advanceMotion(int[] actor, int xSlot, int ySlot, int xFineSlot, int yFineSlot, int dx, int dy) {
		// Slots xFineSlot and yFineSlot hold the position times 1000, and are resynced first if the integer
		// position has drifted more than one pixel from them (moved elsewhere or just created).
		// Example: x 10 with accumulator 10000 and step 707 gives 10707, so x stays 10; the next
		// tick gives 11414 and x becomes 11.
		int x = actor[xSlot];
		int y = actor[ySlot];

		int dvX = Math.abs(actor[xFineSlot] - x * 1000);
		int dvY = Math.abs(actor[yFineSlot] - y * 1000);

		if (dvX > 1000 || dvY > 1000) {
			actor[xFineSlot] = x * 1000;
			actor[yFineSlot] = y * 1000;
		}

		actor[xFineSlot] += dx;
		actor[yFineSlot] += dy;
		actor[xSlot] = actor[xFineSlot] / 1000;
		actor[ySlot] = actor[yFineSlot] / 1000;

	}

	private void drawImageRegion(Image img, int x, int y, int offsetX, int offsetY, int regionWidth,
			int regionHeight, int manipulation) {
		// Clips to the destination rectangle and draws the whole image offset so that its
		// (offsetX, offsetY) point lands there. The manipulation flag goes to DirectGraphics,
		// where 8192 flips horizontally.
		graphics.setClip(x, y, regionWidth, regionHeight);
		directGraphics.drawImage(img, x - offsetX, y - offsetY, 0, manipulation);
		graphics.setClip(0, 0, screenWidth, screenHeight);
	}

	// 关卡脚本：'#'=起始延时，'['…']]]'=敌机表，'%'=标志，'{'…'}}}'=BOSS 脚本
	private void loadLevelData(String resourceName, int tokenSize) {
		// Byte-driven parser: outside a section, a marker byte starts one. The '[' and '{'
		// sections read big-endian ints until one whose three low bytes are all the closing
		// character.
		int event = 0;
		int token = 0;
		int counter = 0;
		int betweenSections = 1;
		int[] tokens = new int[tokenSize];
		int[] scriptBuffer = new int[300];

		try {

			InputStream is = getClass().getResourceAsStream("dat/" + resourceName);

			DataInputStream dis = new DataInputStream(is);

			int readTmp;
			while ((readTmp = dis.read()) != -1) {

				// betweenSections is 1 only between sections, so marker bytes inside a section's data are
				// not mistaken for new sections.
				if (readTmp == 33 && betweenSections == 1) {
					betweenSections = 0;
					event = 1;
					readTmp = dis.read();
				} else if (readTmp == 64 && betweenSections == 1) {
					betweenSections = 0;
					event = 2;
					readTmp = dis.read();
				} else if (readTmp == 35 && betweenSections == 1) {
					betweenSections = 0;
					event = 3;
					readTmp = dis.readInt();
				} else if (readTmp == 91 && betweenSections == 1) {
					counter = 0;
					betweenSections = 0;
					event = 4;
					token = dis.readInt();
				} else if (readTmp == 37 && betweenSections == 1) {
					betweenSections = 0;
					event = 5;
					readTmp = dis.read();
				} else if (readTmp == 123 && betweenSections == 1) {
					counter = 0;
					betweenSections = 0;
					event = 6;
					token = dis.readInt();
				} else if (readTmp == 40 && betweenSections == 1) {
					counter = 0;
					betweenSections = 0;
					event = 7;
					token = dis.readShort();
				}
				switch (event) {
				case 3:
					firstScriptDelay = readTmp;
					event = 0;
					betweenSections = 1;
					break;

				// Each group of tokenSize ints becomes one enemy entry. The copy is fixed at 17
				// ints, so tokenSize must be 17.
				case 4:
					while (((0x00FF0000 & token) >> 16 != 93) || ((0xFF & token) != 93)
							|| ((0xFF00 & token) >> 8 != 93)) {
						if (counter < tokenSize) {
							tokens[counter] = token;
							counter++;
						}

						if (counter == tokenSize) {
							int[] entry = new int[17];
							for (int m = 0; m < 17; m++) {
								entry[m] = tokens[m];
							}
							pendingEvents.addElement(entry);
							counter = 0;
						}

						token = dis.readInt();
					}
					event = 0;
					betweenSections = 1;
					break;

				case 5:
					stageFlag = (byte) readTmp;
					event = 0;
					betweenSections = 1;
					break;

				case 6:
					while (((0x00FF0000 & token) >> 16 != 125) || ((0xFF & token) != 125)
							|| ((0xFF00 & token) >> 8 != 125)) {
						// -999 closes one boss script: the ints collected up to then become one
						// entry, limited by the 300-int buffer.
						if (token != -999) {
							scriptBuffer[counter] = token;
							counter++;
						} else {
							int[] entry = new int[counter];
							for (int m = 0; m < entry.length; m++) {
								entry[m] = scriptBuffer[m];
							}
							scriptEvents.addElement(entry);
							counter = 0;
						}
						token = dis.readInt();
					}
					event = 0;
					betweenSections = 1;
					break;

				default:
					break;
				}

			}

			dis.close();

			is.close();

		} catch (Exception e) {

		}

	}

	private void drawColoredText(int color, String text, int x, int y) {
		// Restores the previous colour so callers need not track it.
		int oldColor = graphics.getColor();
		graphics.setColor(color);
		graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
		graphics.setColor(oldColor);

	}

	private void loadStageImages() {
		// Shared sprite sheets load once and survive between stages until releaseImages; level
		// images are chosen by level.
		if (planeImage == null) {
			planeImage = loadImage("plane.png");
		}
		if (explodeImage == null) {
			explodeImage = loadImage("explode.png");
		}
		if (uiSprites == null) {
			uiSprites = loadImage("ui.png");
		}
		if (fireImage == null) {
			fireImage = loadImage("fire.png");
		}
		if (powerShowImage == null) {
			powerShowImage = loadImage("p_show.png");
		}

		switch (level) {
		case 1:
			if (bossImage == null) {
				bossImage = loadImage("boss01.png");
			}
			if (bossHitImage == null) {
				bossHitImage = loadImage("bossw01.png");
			}
			if (backImage == null) {
				backImage = loadImage("back01.png");
			}
			if (yueImage == null) {
				yueImage = loadImage("yue.png");
			}
			break;
		case 2:
			if (bossImage == null) {
				bossImage = loadImage("boss02.png");
			}
			if (bossHitImage == null) {
				bossHitImage = loadImage("bossw02.png");
			}
			if (backImage == null) {
				backImage = loadImage("back02.png");
			}
			break;
		case 3:
			if (bossImage == null) {
				bossImage = loadImage("boss04.png");
			}
			if (bossHitImage == null) {
				bossHitImage = loadImage("bossw04.png");
			}
			break;
		default:
			break;

		}
	}

	// 把从源点指向目标点的方向量化为32个方向之一
	private int directionIndex(int source_x, int source_y, int target_x, int target_y) {

		// Splits the plane into four quadrants around the source. Within the target's quadrant, it
		// compares target_y with the y where each ray of the 32-direction fan crosses target_x.
		// Example: from (0,0) to (10,10) the rays give y values 0, 1, 3, 6, 9, 14, so 10 falls
		// between rays 4 and 5 and the result is 4 (45 degrees down-right).
		int[] table = new int[8];
		if (target_y >= source_y && target_x >= source_x) {

			for (int m = 0; m < table.length; m++) {

				table[m] = source_y + angleOffset(target_x - source_x, m);

			}

			if (target_y >= table[0] && target_y < table[1]) {

				return 0;

			} else if (target_y >= table[1] && target_y < table[2]) {

				return 1;

			} else if (target_y >= table[2] && target_y < table[3]) {

				return 2;

			} else if (target_y >= table[3] && target_y < table[4]) {

				return 3;

			} else if (target_y >= table[4] && target_y < table[5]) {

				return 4;

			} else if (target_y >= table[5] && target_y < table[6]) {

				return 5;

			} else if (target_y >= table[6] && target_y < table[7]) {

				return 6;

			} else if (target_y >= table[7]) {

				return 7;

			}

		}

		// Rays 8 and 24, where cosine is 0, are never passed to angleOffset; in these two
		// quadrants table[0] takes target_y instead.
		if (target_y >= source_y && target_x <= source_x) {

			table[0] = target_y;

			for (int m = 1; m < table.length; m++) {

				table[m] = source_y + angleOffset(target_x - source_x, m + 8);

			}

			if (target_y < table[0] && target_y >= table[1]) {

				return 8;

			} else if (target_y < table[1] && target_y >= table[2]) {

				return 9;

			} else if (target_y < table[2] && target_y >= table[3]) {

				return 10;

			} else if (target_y < table[3] && target_y >= table[4]) {

				return 11;

			} else if (target_y < table[4] && target_y >= table[5]) {

				return 12;

			} else if (target_y < table[5] && target_y >= table[6]) {

				return 13;

			} else if (target_y < table[6] && target_y >= table[7]) {

				return 14;

			} else if (target_y < table[7]) {

				return 15;

			}

		}

		if (target_y <= source_y && target_x <= source_x) {

			for (int m = 0; m < table.length; m++) {

				table[m] = source_y + angleOffset(target_x - source_x, m + 16);

			}

			if (target_y <= table[0] && target_y > table[1]) {

				return 16;

			} else if (target_y <= table[1] && target_y > table[2]) {

				return 17;

			} else if (target_y <= table[2] && target_y > table[3]) {

				return 18;

			} else if (target_y <= table[3] && target_y > table[4]) {

				return 19;

			} else if (target_y <= table[4] && target_y > table[5]) {

				return 20;

			} else if (target_y <= table[5] && target_y > table[6]) {

				return 21;

			} else if (target_y <= table[6] && target_y > table[7]) {

				return 22;

			} else if (target_y <= table[7]) {

				return 23;

			}

		}

		if (target_y <= source_y && target_x >= source_x) {

			table[0] = target_y;

			for (int m = 1; m < table.length; m++) {

				table[m] = source_y + angleOffset(target_x - source_x, m + 24);

			}

			if (target_y >= table[0] && target_y < table[1]) {

				return 24;

			} else if (target_y >= table[1] && target_y < table[2]) {

				return 25;

			} else if (target_y >= table[2] && target_y < table[3]) {

				return 26;

			} else if (target_y >= table[3] && target_y < table[4]) {

				return 27;

			} else if (target_y >= table[4] && target_y < table[5]) {

				return 28;

			} else if (target_y >= table[5] && target_y < table[6]) {

				return 29;

			} else if (target_y >= table[6] && target_y < table[7]) {

				return 30;

			} else if (target_y >= table[7]) {

				return 31;

			}

		}

		// Falls back to 8, straight down, if no quadrant test matched.
		return 8;

	}

	private int angleOffset(int distance, int angleIndex) {
		// dx times the tangent of the angle, in integer steps. For example, dx 10 at index 3 gives
		// 10000/831 = 12, times 556 = 6672, divided by 1000 = 6.
		return (distance * 1000 / cosTable[angleIndex] * sinTable[angleIndex] / 1000);
	}

	// 从十进制打包的脚本数中取出字段
	private int extractField(int value, int idx) {
		// Fields are decimal digits of the script word: 0 the last two digits (step duration), 1
		// the hundreds (shot speed), 2 the thousands (animation move), 3 digits 5–6 (direction), 4
		// digits 7–8 (speed), 5 digits 9–10 (fire pattern). For example, 203081224 gives 24, 2, 1,
		// 8, 3, 2.
		int k = 0;
		switch (idx) {
		case 0:
			k = (value % 100);
			break;
		case 1:
			k = ((value / 100) % 10);
			break;
		case 2:
			k = ((value / 1000) % 10);
			break;
		case 3:
			k = ((value / 10000) % 100);
			break;
		case 4:
			k = ((value / 1000000) % 100);
			break;
		case 5:
			k = ((value / 100000000) % 100);
			break;
		default:
			break;
		}
		return k;
	}

	private String rankTitle(int score) {
		String name = null;
		// Ranks step every 10000 points, from the lowest below 20000 to the highest at 110000 or
		// more. For example, 45000 gives rankTitles[7].
		if (score < 20000) {
			name = rankTitles[10];
		} else if (score < 30000) {
			name = rankTitles[9];
		} else if (score < 40000) {
			name = rankTitles[8];
		} else if (score < 50000) {
			name = rankTitles[7];
		} else if (score < 60000) {
			name = rankTitles[6];
		} else if (score < 70000) {
			name = rankTitles[5];
		} else if (score < 80000) {
			name = rankTitles[4];
		} else if (score < 90000) {
			name = rankTitles[3];
		} else if (score < 100000) {
			name = rankTitles[2];
		} else if (score < 110000) {
			name = rankTitles[1];
		} else {
			name = rankTitles[0];
		}
		return name;

	}

	private final void saveHighScore(int score) {
		// Only a better score is written. The single record (id 1) holds the rank title as UTF,
		// followed by the score as an int.
		int best = loadHighScore();
		if (score > best) {
			try {
				RecordStore rs = RecordStore.openRecordStore("highmark", true);
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(baos);
				dos.writeUTF(rankTitle(score));
				dos.writeInt(score);
				byte[] outBytes = baos.toByteArray();
				if (rs.getNumRecords() == 0) {
					rs.addRecord(outBytes, 0, outBytes.length);
				} else {
					rs.setRecord(1, outBytes, 0, outBytes.length);
				}
				rs.closeRecordStore();
				dos.close();
				baos.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private final int loadHighScore() {
		// Also sets highName from the stored title as a side effect. With no record it returns 0
		// and leaves highName unchanged.
		int score = 0;
		try {
			RecordStore rs = RecordStore.openRecordStore("highmark", true);
			if (rs.getNumRecords() > 0) {
				byte[] inBytes = rs.getRecord(1);
				DataInputStream dis = new DataInputStream(new ByteArrayInputStream(inBytes));
				highName = dis.readUTF();
				score = dis.readInt();
			}
			rs.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return score;

	}

	private void fillRectColor(int color, int x, int y, int w, int h) {
		int oldColor = graphics.getColor();
		graphics.setColor(color);
		graphics.fillRect(x, y, w, h);
		graphics.setColor(oldColor);

	}

	private void fillArcColor(int color, int cx, int cy, int w, int h, int startAngle, int arcAngle) {
		// Takes the center and converts it to the top-left corner that Graphics.fillArc expects.
		int oldColor = graphics.getColor();
		graphics.setColor(color);
		graphics.fillArc(cx - w / 2, cy - h / 2, w, h, startAngle, arcAngle);
		graphics.setColor(oldColor);
	}

	private int pickTargetDirection(int x, int y) {
		// Picks a random actor to the right of the player and returns the direction from (x, y) to
		// it, or 0 (straight right) if there is none.
		Vector target = new Vector();
		for (int i = 0; i < actors.size(); i++) {
			int[] actor = (int[]) actors.elementAt(i);
			if (actor[0] > playerState[0]) {
				target.addElement(actor);
			}
		}
		int k = target.size();
		if (k == 0) {
			return 0;
		}
		int[] actor = (int[]) target.elementAt(Math.abs(new Random(new Date().getTime()).nextInt()) % k);
		return directionIndex(x, y, actor[0], actor[1]);
	}

	// direction 为0时渐暗，否则渐亮；返回当前透明度
	private int fadeAlpha(int direction, int x, int y, int w, int h) {
		// Moves alphaTimer one step per call, draws the black cover at that alpha and returns it;
		// callers stop it at their own limits.
		if (direction == 0) {
			alphaTimer++;
		} else {
			alphaTimer--;
		}
		drawTranslucentRect(x, y, w, h, 0xFF000000, alphaTimer);
		return alphaTimer;
	}

	// 用 ARGB4444 像素逐行绘制半透明矩形
	private void drawTranslucentRect(int x, int y, int w, int h, int color, int alpha) {
		// Builds one row of ARGB 4444 pixels, with alpha in the top four bits and the low 12 bits
		// of color below, then draws it h times. With the black color used here, alpha 15 is solid
		// and 0 is invisible.
		short pixelsToDraw[] = new short[w];
		for (int wi = 0; wi < w; wi++) {
			pixelsToDraw[wi] = (short) ((alpha << 12) + (color & 0x0FFF));
		}
		for (int hi = 0; hi < h; hi++) {
			DirectUtils.getDirectGraphics(graphics).drawPixels(pixelsToDraw, true, 0, w, x, hi + y, w, 1, 0, 4444);
		}

	}

	private void updateIntro() {

		// The intro ends on key 5, or once the single line of the third page has been revealed.
		if (key == Canvas.KEY_NUM5 || (textY >= 43 && textPage > 1)) {

			key = 0;
			gameAction = 0;
			textY = 17;
			uiImage = null;
			arrowImage = null;
			System.gc();
			state = 5;

		}

	}

	private void drawIntro() {
		// Lines below the one being revealed are hidden by a solid black box. The current line's
		// cover fades from 15 to 0 one step per paint, then textY moves down one line and the fade
		// restarts.
		fillRectColor(0x0E1043, 0, 0, screenWidth, screenHeight);
		if (uiImage != null) {
			drawImageRegion(uiImage, 0, 0, 0, 0, (screenWidth / 2), screenHeight, 8192);
			drawImageRegion(uiImage, (screenWidth / 2), 0, 0, 0, (screenWidth / 2), screenHeight, 0);
		}
		int height = graphics.getFont().getHeight();
		for (int i = 0; i < textLines.length; i++) {
			drawColoredText(0xffffff, textLines[i], 10, 17 + i * (height + 3));
		}
		if (frameCount % 6 != 0) {
			drawColoredText(0xF2F037, "按5键跳过", (screenWidth / 2) - (graphics.getFont().stringWidth("按5键跳过") / 2),
					90);
		}
		drawTranslucentRect(10, textY + height + 3, screenWidth - 20, (screenHeight - 39) - (textY + height + 3),
				-16777216, 15);
		if (fadeAlpha(1, 10, textY, screenWidth - 20, height + 3) < 1) {
			alphaTimer = 15;
			textY = (short) ((textY + height) + 3);
		}
		// After the fifth line (textY 82 or more), the next page starts from the top.
		if (textY >= 82 && textPage == 0) {
			textLines = openingPage2;
			textY = 17;
			textPage++;
		} else if (textY >= 82) {
			textLines = openingPage3;
			textY = 17;
			textPage++;
		}
	}

	private void updateEnding() {
		// Once the last ending line is revealed, the score screen follows with the current score.
		if (uiImage == null)
			uiImage = loadImage("mui.png");
		if (textY > 82) {
			textLines = null;
			textY = 17;
			finalScore = score;
			state = 9;
			refreshStatus = true;
		}
		requestRepaint();
	}

	private void drawEnding() {
		fillRectColor(0x0E1043, 0, 0, screenWidth, screenHeight);
		if (uiImage != null) {
			drawImageRegion(uiImage, 0, 0, 0, 0, (screenWidth / 2), screenHeight, 8192);
			drawImageRegion(uiImage, (screenWidth / 2), 0, 0, 0, (screenWidth / 2), screenHeight, 0);
		}
		int height = graphics.getFont().getHeight();
		for (int i = 0; i < textLines.length; i++) {
			drawColoredText(0xffffff, textLines[i], 10, 17 + i * (height + 3));
		}
		drawTranslucentRect(10, textY + height + 3, screenWidth - 20, (screenHeight - 39) - (textY + height + 3),
				-16777216, 15);
		if (fadeAlpha(1, 10, textY, screenWidth - 20, height + 3) < 1) {
			alphaTimer = 15;
			textY = (short) ((textY + height) + 3);
		}
	}

	// 右对齐绘制数字，不足两位时补零
	private void drawNumber(int num, int endx, int endy) {
		// Digits are 7 by 9 px from ui.png at y 59, with digit d at x d*7. The least significant
		// digit is drawn first at endx - 7; for example, 123 puts 3 at endx-7, 2 at endx-14 and 1
		// at endx-21.
		int digit = String.valueOf(num).length();

		int cpx = 0, cpy = 0;
		int padding = (2 - digit);
		for (int n = 0; n < padding; n++) {
			cpx = endx - ((n + 1) * 7);
			cpy = endy;
			int x1 = cpx - (n * 7);
			int y1 = cpy - 59;
			graphics.setClip(cpx, cpy, 7, 9);

			graphics.drawImage(uiSprites, x1, y1, 0);

		}

		for (int j = digit - 1; j >= 0; j--) {
			int i = num % 10;
			num = num / 10;
			cpx = endx - ((digit - j) * 7);
			cpy = endy;
			graphics.setClip(cpx, cpy, 7, 9);
			graphics.drawImage(uiSprites, cpx - (i * 7), cpy - 59, 0);

		}
		graphics.setClip(0, 0, screenWidth, screenHeight);

	}

	private void loadHelp() {
		// help.bin holds a page count byte, then for each page a line count byte followed by that
		// many UTF strings. The help screen is entered even if the read fails.
		try {
			DataInputStream dis = new DataInputStream(this.getClass().getResourceAsStream("/bin/help.bin"));
			int group = dis.read();
			this.helpPagesText = new String[group][];
			for (int j = 0; j < this.helpPagesText.length; j++) {
				int count = dis.read();
				this.helpPagesText[j] = new String[count];
				for (int m = 0; m < this.helpPagesText[j].length; m++) {
					this.helpPagesText[j][m] = dis.readUTF();
				}
			}
			dis.close();
		} catch (Exception e) {
			System.out.println(e.getMessage());
		}

		helpPage = 0;
		state = 10;
		refreshStatus = true;
	}

	private void updateHelp() {

		// Up and down flip pages with wraparound; key code -7 returns to the menu and frees the
		// text.
		if (gameAction == Canvas.UP || key == Canvas.KEY_NUM2) {

			helpPage = helpPage - 1;

			if (helpPage < 0) {

				helpPage = helpPagesText.length - 1;

			}

			refreshStatus = true;

		} else if (gameAction == Canvas.DOWN || key == Canvas.KEY_NUM8) {

			helpPage = helpPage + 1;

			if (helpPage > helpPagesText.length - 1) {

				helpPage = 0;

			}

			refreshStatus = true;

		} else if (key == -7) {

			helpPagesText = null;

			state = 3;

			refreshStatus = true;

		}

		if (refreshStatus) {

			requestRepaint();

			refreshStatus = false;

			key = 0;

			gameAction = 0;

		}

	}

	private void drawHelp() {
		// The bottom line shows the current page and the total.
		fillRectColor(0, 0, 0, screenWidth, screenHeight);
		drawColoredText(0xffffff, "返回", screenWidth - graphics.getFont().stringWidth("返回") - 2,
				(screenHeight - graphics.getFont().getHeight()) - 2);
		for (int i = 0; i < helpPagesText[helpPage].length; i++) {
			drawColoredText(0xffffff, helpPagesText[helpPage][i], 3, 5 + i * 14);
		}
		drawColoredText(0xFFFFFF, (helpPage + 1) + "/" + helpPagesText.length + "  按上下翻页", 2, 115);

	}

	private void playSound(byte[] data, int loop) {
		// Plays at full gain as format 1 (tone data), with a loop count of 1.
		sound.setGain(255);

		sound.init(data, 1);
		sound.play(loop);
	}

	private void startSound() {
		// Called once, when the splash ends.
		sound = new Sound(soundData, 1);
		if (sound != null) {
			playSound(soundData, 1);
		}
	}

	private void stopSound() {
		if (sound != null) {
			sound.stop();
		}
	}

	private void loadLogo() {
		if (logoImage == null) {
			logoImage = loadImage("movnet.png");
		}
		if (uisImage == null) {
			uisImage = loadImage("uis.png");
		}
	}

	// 启动画面分三页，每页停留1.5秒
	private void updateSplash() {
		// Each splash page is held by sleeping 1.5 s on the game thread and then repainting. After
		// the third page the images are dropped, the title starts and the music plays.
		if (logoImage == null) {
			logoImage = loadImage("movnet.png");
		}
		if (uisImage == null) {
			uisImage = loadImage("uis.png");
		}

		if (splashStep == 0) {
			sleepMs(1500);
			splashStep++;
			requestRepaint();
		} else if (splashStep == 1) {
			sleepMs(1500);
			splashStep++;
			requestRepaint();
		} else {
			sleepMs(1500);
			logoImage = null;
			uisImage = null;
			state = 2;
			gameAction = 0;
			key = 0;
			startSound();
		}
	}

	private void drawSplash() {
		// Page 0 shows one region of the logo sheet, page 1 shows two regions stacked, and page 2
		// shows the second image with a caption.
		fillRectColor(0xffffff, 0, 0, screenWidth, screenHeight);
		switch (splashStep) {
		case 0:
			drawImageRegion(logoImage, (screenWidth - logoImage.getWidth()) / 2, (screenHeight - 65) / 2, 0, 53, 112,
					65, 0);
			break;
		case 1:
			drawImageRegion(logoImage, ((screenWidth - 45) >> 1) - 5, 10, 1, 4, 45, 48, 0);

			drawImageRegion(logoImage, (screenWidth - 45) >> 1, 60, 60, 6, 49, 45, 0);
			break;
		case 2:
			graphics.drawImage(uisImage, (screenWidth - uisImage.getWidth()) / 2,
					(screenHeight - uisImage.getHeight()) / 2, 0);
			drawColoredText(0x000000, "示例工作室", (screenWidth - graphics.getFont().stringWidth("示例工作室")) >> 1,
					(((screenHeight - uisImage.getHeight()) / 2) + uisImage.getHeight()) + 10);
			break;
		default:
			break;
		}
	}

}
