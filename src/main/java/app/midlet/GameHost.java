/*
 * Runs one play session of a tile-based action game. initLevel starts a new game and creates the
 * player, companion and helpers. enterStage loads a map through the host canvas, sizes its tiles,
 * places the player and companion, and turns packed map cells into enemy and ally units; update
 * and render are then called every frame. Control is a small state machine held in field 0 of
 * ticks[1] and reached through switchMode: state 4 is live play, states 6 to 15 and 17 drive
 * the single menu screen kept in screens, and state 18 steps the top ScriptRunner in runners.
 * findUnitAt and the coordinate helpers share header, tileSize and the viewState scratch array.
 * dirty passes repaint and sprite-rebuild requests from update to render.
 */
package app.midlet;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * GameHost - Main gameplay controller
 * 
 * Handles:
 * - Map loading (isometric and square), unit spawning and collision
 * - Player/enemy updates
 * - Dialog scripts
 * - Menu screens
 * - Minimap
 * - Achievements
 */
public final class GameHost
{
	/**
	 * Owning canvas; it supplies string tables, sprite frame tables and offsets, the definition
	 * vectors read by initLevel, sounds and drawing helpers.
	 */
	protected GameCanvas canvas;
	/**
	 * Draw list of units kept in ascending depth by insertActor; it is emptied and refilled from
	 * player, companion and allies whenever dirty bit 1 is set.
	 */
	protected Vector sprites;
	protected short[] cellFlags;
	protected short[] tileMeta;
	/**
	 * Map header bytes filled by the map load: [0] selects the tile-size rule and camera culling,
	 * [1] to [4] are shift amounts that, with bitMasks, pull fields out of each mapGrid cell, [6]
	 * to [9] are projection coefficients, and [10], [11] are tile width and height.
	 */
	protected byte[] header;
	/**
	 * Pixel width and height of one collision tile, as used by findUnitAt; enterStage derives it
	 * from the header.
	 */
	protected byte[] tileSize;
	/**
	 * Field masks paired with header[1] to header[4]: [0] the tile id, [1] and [2] the two sprite
	 * references, [3] a value passed on to Unit.setup.
	 */
	protected int[] bitMasks;
	/**
	 * Per-tile collision words indexed by doubled tile id minus one: the low 4 bits block the four
	 * quarters of a tile, and bits 4 to 9 and 10 to 15 hold push offsets biased by 31.
	 */
	protected short[] tileFlags;
	/**
	 * Two lists of indices into canvas.frameTable and canvas.frameOffsets; map cells refer to them
	 * 1-based, and spriteGroups[1][0] is the player's sprite.
	 */
	protected short[][] spriteGroups;
	/**
	 * Dialog lines addressed as [scriptIndex][dialogLine]; each entry is split on newlines into
	 * parts that script state 8 shows one at a time.
	 */
	protected String[][] dialogTable;
	/**
	 * Only its length is read here: each stage's visited array gets scripts.length + 1 entries.
	 */
	protected int[][] scripts;
	/**
	 * Map cells stored as [row][column] packed ints; its dimensions give the map size in tiles to
	 * the camera and the minimap.
	 */
	protected int[][] mapGrid;
	/**
	 * Shared scratch and view state: [0], [1] receive coordinate results, [2] to [5] the visible
	 * tile range, [6], [7] the camera pixel offset, [8], [9] the map size in pixels, [10], [11]
	 * the map size in tiles.
	 */
	protected short[] viewState;
	/**
	 * Bit 0 asks for a world repaint and bit 1 for a rebuild of sprites; all seven low bits start
	 * set so the first frame does both, and render resets the value to 0 after a full pass.
	 */
	protected byte dirty;
	/**
	 * Screen rectangle as left, top, right, bottom; used for camera centring, in-view tests and
	 * icon clipping.
	 */
	protected short[] viewBounds;
	protected short[] clipBounds;
	/**
	 * While true, update does nothing; initLevel clears it and a failed map load sets it again.
	 */
	public boolean idle;
	/**
	 * Per-stage flag arrays indexed by stage id, null until the stage is first entered; visitFlag
	 * reads and writes them.
	 */
	protected byte[][] visited;
	/**
	 * Rows of five bytes per slot, filled from stageDefs by initLevel; [4] holds a progress count
	 * that script state 13 recomputes.
	 */
	protected byte[][] slotStats;
	/**
	 * [0] counts update calls, [1] packs four byte fields (field 0 is the game state, field 2 the
	 * current stage), and [2] packs 16-bit fields, all reached through switchMode.
	 */
	protected int[] ticks;
	/**
	 * Stack of ScriptRunner objects; script state 18 always works on the last element, and
	 * sub-steps are pushed on top of it.
	 */
	protected Vector runners;
	/**
	 * Holds the open menu screen; only element 0 is ever driven or painted, and
	 * BaseScreen.screenIndex tells render which screen type it is.
	 */
	Vector screens;
	protected PlayerState player;
	protected Companion companion;
	protected Unit focusUnit;
	protected EffectLayer effects;
	protected ScriptRunner tasks;
	protected ScreenRenderer spawner;
	protected Camera pathfinder;
	/**
	 * Units built from spriteGroups[0] cells whose sprite kind (bits 4 to 9 of frameOffsets) is 50
	 * or 40.
	 */
	protected Vector enemies;
	/**
	 * Units built from cells without a spriteGroups[0] reference, including frameless trigger units
	 * that findUnitAt turns into scripts on contact.
	 */
	protected Vector allies;
	/**
	 * Seeded from the clock in the constructor and used for the weather rolls in enterStage.
	 */
	private Random random = new Random();
	/**
	 * While set, render draws nothing; the next update clears it and resets input.
	 */
	public boolean pauseFlag = false;
	/**
	 * Unit step vectors (dx, dy) for directions 0 to 3, used by stepPosition and handed to each new
	 * Camera.
	 */
	static short[][] directionOffsets;
	/**
	 * Target rectangle for scripted moves: script states 7 and 8 pass it to tasks.moveToward.
	 */
	public short targetX;
	public short targetY;
	public short targetW;
	public short targetH;
	public Unit focusActor;
	public boolean targetReached;
	public int pursueState;
	/**
	 * Script state 9 calls tasks.restoreScene once per tick until spawnCount reaches spawnLimit.
	 */
	public int spawnLimit;
	public int spawnCount;
	public boolean autoSpawn;
	/**
	 * Row of slotStats whose progress count script state 13 refreshes.
	 */
	public int slotIndex;
	/**
	 * Dialog cursor: dialogLine picks the entry in dialogTable, dialogPart the newline-separated
	 * part inside it, and dialogMode how that part is shown.
	 */
	public int dialogLine;
	public int dialogMode;
	public int dialogPart;
	public int dialogCount;
	public String[] texts;
	/**
	 * Current stage id, -1 before the first enterStage; it selects the weather kind in enterStage,
	 * update and render.
	 */
	protected byte stageId;
	protected byte lastStage;
	protected byte prevStage;
	protected long stageStart;
	protected boolean scriptBusy;
	protected boolean suspended;
	protected byte[] spawnTimers;
	/**
	 * Both hold -1 when nothing is pending; while one is not -1, script states 12 and 13 keep
	 * forwarding keys to the quest and world-map screens.
	 */
	protected byte pendingAttack;
	protected byte pendingItem;
	/**
	 * Makes dialog mode 1 advance one part per tick without waiting for a scripted move, and
	 * suppresses showing the part.
	 */
	protected boolean skipTyping;
	protected boolean dialogShown;
	protected boolean paintBlocked;
	/**
	 * Lets a mover in action state 11 or 12 still hit units and walls in findUnitAt.
	 */
	protected boolean forceAttack;
	protected boolean waitingMenu;
	/**
	 * Set when setFlag grants an achievement; lastAchievement records which one.
	 */
	protected boolean rewardPending;
	protected int lastRoll;
	protected int lastAchievement;
	protected short achievementPoints;
	/**
	 * One done flag per achievement id; set once by setFlag and cleared only by
	 * initLevel.
	 */
	protected byte[] achievementDone;
	/**
	 * This and the next two arrays run in parallel, indexed by achievement id with 40 entries
	 * each: names, descriptions and the reward points added to achievementPoints.
	 */
	protected String[] names;
	protected String[] achievementTexts;
	private short[] achievementRewards;
	/**
	 * One flag per stage id below 60, set when the stage is entered; achievement 12 needs all of
	 * them.
	 */
	protected byte[] stageVisited;
	/**
	 * Achievement 32 needs every entry non-zero.
	 */
	protected byte[] collected;
	protected short goldCount;
	protected short killCount;
	protected short comboCount;
	protected short questCount;
	protected short craftCount;
	protected short cardCount;
	protected short[] lastPosition;
	protected byte[] lastCell;
	/**
	 * Weather particles for the current stage, or null when no weather was rolled; update steps
	 * and render paints every element.
	 */
	private Effect[] effectPool;
	/**
	 * Percent limits for automatic potion use: [0] for hit points, [1] for attributes[4] measured
	 * against attributes[6].
	 */
	protected byte[] thresholds;
	protected byte[] unlocks;
	protected boolean sceneLocked;
	/**
	 * Counts down by one per live-play tick and stops at 0.
	 */
	protected int hitTimer;
	protected boolean pendingSave;
	/**
	 * While set, PlayerState.drawHud shows hitTimer as minutes and seconds; scripts set and clear
	 * it.
	 */
	protected boolean autoHealOn;
	/**
	 * Set by scripts: cameraLocked before a scene load, exitRequested by the exit command.
	 */
	protected boolean cameraLocked;
	protected boolean exitRequested;
	/**
	 * Set by PlayerState.finish: reviving while its revive dialogs run, gameOver when a revive
	 * is refused or fails.
	 */
	protected boolean gameOver;
	protected boolean reviving;
	/**
	 * Read by a script branch, which gives result 2 while coins is below its value.
	 */
	protected int coins;
	/**
	 * Option and value a script passes with game state 17 (the PetMenu screen).
	 */
	protected byte viewX;
	protected byte viewY;
	/**
	 * Pairs of (entry, int[] counter); update adds one to each counter on every tick that
	 * dirty is non-zero.
	 */
	protected Vector rankEntries;
	/**
	 * Pairs of (text, int[]{y, colour}); update scrolls them up and drops them, and render draws
	 * only the first pair as a banner.
	 */
	private Vector floatingTexts;
	protected boolean hudHidden;
	protected boolean menuOpen;
	/**
	 * Countdown and sequence position used by game state 19.
	 */
	private short countdown;
	private byte keyIndex;
	/**
	 * Minimap images built by buildMinimap, the small one at half scale and the large one at full
	 * scale; minimapMode 0 hides the map, 1 shows the small image, any other value the large one.
	 */
	public Image minimapImage;
	public Image minimapImageLarge;
	private Graphics minimapGraphics;
	private Graphics minimapGraphicsLarge;
	public int minimapMode;
	/**
	 * Pixel position of tile (0, 0) inside the minimap images, leaving room for the 1-pixel
	 * border.
	 */
	private int mapOriginX;
	private int mapOriginY;
	private int mapBufW;
	private int mapBufH;
	private int mapHalfW;
	private int mapHalfH;
	/**
	 * Pixels per tile in the large minimap (4, 2 or 1, chosen by map size); minimapZoom is 1 for
	 * the small image and 2 for the large one.
	 */
	private int minimapScale;
	private int minimapZoom;
	
	static {
		// Direction 0 steps +y, 1 steps +x, 2 steps -y and 3 steps -x in map coordinates.
		GameHost.directionOffsets = new short[4][];
		GameHost.directionOffsets[0] = new short[] { 0, 1 };
		GameHost.directionOffsets[1] = new short[] { 1, 0 };
		GameHost.directionOffsets[2] = new short[] { 0, -1 };
		GameHost.directionOffsets[3] = new short[] { -1, 0 };
	}
	
	/**
	 * n is the number of stages and sizes visited; the player, companion and helpers are not
	 * created here but by initLevel.
	 */
	public GameHost(final GameCanvas host, final int n) {
		this.dirty = 127;
		this.idle = true;
		// 60 slots of five bytes, matching the slot ids that initLevel looks up in stageDefs.
		this.slotStats = new byte[60][5];
		this.ticks = new int[3];
		this.runners = new Vector();
		this.screens = new Vector();
		this.skipTyping = false;
		this.dialogShown = false;
		this.paintBlocked = false;
		this.forceAttack = false;
		this.names = new String[] { "Thân Thủ", "Thợ Săn", "???", "Lôi Thần", "Ác Ma", "Tử Thần", "Tưởng Niệm", "Chó Con", "Tưởng Nhớ", "???", "Du Hành", "Siêu Cấp", "Phá Hủy", "Khảo Cổ", "Băng Tinh", "Khi Dễ", "Tay Mơ", "Mạo Hiểm", "Đấu Sĩ", "Dũng Giả", "Thằng Điên", "God", "Kiếp Trước", "Anh Hùng", "Thần Tượng", "Cao Thủ", "Elder Elf", "???", "???", "Ma Lực", "Sấm Sét", "Ánh Mặt Trời", "Kế Nghiệp Cha", "Phần Thưởng", "Thợ Rèn", "Gặp Mặt", "Heo Rừng", "???", "Người Bạn", "Siêu Nhân" };
		this.achievementTexts = new String[] { "Tiêu diệt 50 quái vật", "Tiêu diệt 500 quái vật", "Tích trữ 10000 Gold", "Tích trữ 50000 Gold", "Trong vòng 2 phút đánh bại Ác Ma ở With Village", "Trong vòng 3 phút tiêu diệt Shadow Lucifer", "Hoàn thành nhiệm vụ ở băng phượng thôn", "???", "Đánh bại Nova", "Trùng Phùng", "Cứu người bị chôn vùi trong băng", "Hoàn thành nhiệm vụ ở Sky Tower", "Thăm dò tất cả bản đồ", "Tiêu diệt cốt long ở Tomb Of Dragon", "Tiêu diệt tên Boss trốn ở Băng Tuyết Thần Điện", "Đánh bại Bá tước Bartoli", "Yêu cầu Lv 10", "Yêu cầu Lv 30 ", "Yêu cầu Lv 50 ", "Yêu cầu Lv 100", "Yêu cầu Lv 175", "Yêu cầu Lv 255", "Nhận danh vọng tưởng thưởng của Long Tộc", "Hồi Tưởng", "Rèn được thanh Lion Heart", "Thắng 10 lần khiêu chiến", "Hoàn thành khiêu chiến cuối cùng", "Cứu cô gái Lijia của Outset Village", "Sử dụng 99 bình Poition", "Sử dụng 99 bình Ether", "Tinh luyện Lion Heart +9", "Lấy được Doombringer", "Lấy được toàn bộ Reatheon Suit", "Yêu cầu 100 Combo", "Rèn 50 trang bị", "Phá hủy phong ấn kết giới", "Hoàn thành nhiệm vụ tìm lương thực ở Outset Village", "Hoàn thành nhiệm vụ khiêu chiến ở Băng Tuyết Thần Điện", "Hoàn thành nhiệm vụ Maraget", "Thuận lợi lẽn vào Băng Phượng Thành" };
		this.achievementRewards = new short[] { 100, 100, 100, 100, 100, 100, 100, 100, 200, 100, 200, 2500, 200, 500, 100, 500, 100, 100, 100, 200, 500, 2000, 200, 1000, 1000, 100, 500, 100, 100, 100, 500, 300, 1000, 200, 500, 100, 100, 200, 200, 200 };
		this.lastPosition = new short[] { -1, -1 };
		this.lastCell = new byte[] { -1, -1 };
		this.thresholds = new byte[] { 50, 50 };
		this.unlocks = new byte[31];
		this.sceneLocked = false;
		this.hitTimer = 0;
		this.pendingSave = false;
		this.rankEntries = new Vector();
		this.floatingTexts = new Vector();
		this.hudHidden = false;
		this.menuOpen = false;
		this.minimapMode = 0;
		this.minimapScale = 2;
		this.minimapZoom = 1;
		this.tileSize = new byte[] { 16, 16 };
		this.spawnTimers = new byte[] { 40, 15, 20 };
		this.pendingAttack=-1;
		this.pendingItem=-1;
		this.stageId = -1;
		this.canvas = host;
		this.viewState = new short[12];
		this.spriteGroups = new short[2][];
		// Both rectangles start as the full screen.
		this.viewBounds = new short[4]; this.viewBounds[0]=(0); this.viewBounds[1]= 0; this.viewBounds[2]=(GameCanvas.screenW); this.viewBounds[3]=(GameCanvas.screenH);
		this.clipBounds = new short[4]; this.clipBounds[0]=(0); this.clipBounds[1]= 0; this.clipBounds[2]=(GameCanvas.screenW); this.clipBounds[3]=(GameCanvas.screenH);
		this.visited = new byte[n][];
		this.enemies = new Vector();
		this.allies = new Vector();
		this.sprites = new Vector();
		// Dialog texts are split from host string 8, which is then dropped from the host, so canvas
		// must be assigned first and a second GameHost built on the same host would find that
		// string slot null.
		this.texts = GameCanvas.splitString(this.canvas.texts[8], '\n');
		this.canvas.texts[8] = null;
		this.random.setSeed(System.currentTimeMillis());
		this.stageVisited = new byte[60];
		this.collected = new byte[8];
		this.achievementDone = new byte[50];
	}
	
	/**
	 * enterStage - Load a stage/map
	 */
	public final boolean enterStage(final int n, final int n2, final int n3, final int n4, final boolean b) {
		// A reset requested earlier is applied before anything reads the player's state for the
		// new stage.
		if (this.player.pendingReset) {
			this.player.pendingReset = false;
			this.player.reset();
		}
		this.canvas.animTick = 0;
		// On every entry, state[31] is copied into state[75] and state[32] into state[22].
		this.player.state[75] = this.player.state[31];
		this.player.state[22] = this.player.state[32];
		this.player.mode = 0;
		// A unit left dying on the last stage never ends its defeat, which clears this flag.
		Unit.gameOver = false;
		// Messages, banners and queued entries from the last stage are dropped; because of this,
		// the banner check further down always sees an empty list.
		this.player.messages.removeAllElements();
		this.floatingTexts.removeAllElements();
		this.rankEntries.removeAllElements();
		this.stageId = (byte)n;
		// Entering one of these stages clears ScreenRenderer.sceneFlag, and other stages leave it
		// as it was; below, it decides whether the player spawns with action 0 or 12.
		if (this.stageId == 0 || this.stageId == 8 || this.stageId == 15 || this.stageId == 18 || this.stageId == 19 || this.stageId == 24 || this.stageId == 31 || this.stageId == 32 || this.stageId == 40 || this.stageId == 42 || this.stageId == 43 || this.stageId == 44 || this.stageId == 48 || this.stageId == 51 || this.stageId == 54 || this.stageId == 55 || this.stageId == 56 || this.stageId == 57 || this.stageId == 58 || this.stageId == 59) {
			ScreenRenderer.sceneFlag = false;
		}
		// Weather kind: 0 for none, set to 2 or 1 by the rolls below. The two stage sets do not
		// overlap, so at most one roll happens.
		int n5 = 0;
		this.effectPool = null;
		// Weather effect kind 2: 30% chance on these stages
		if ((this.stageId < 2 || this.stageId > 3) && (this.stageId < 13 || this.stageId > 15) && this.stageId != 18) {}
		else if (this.random(100) < 30) {
			n5 = 2;
		}
		// Weather effect kind 1: 50% chance on these stages
		if ((this.stageId < 20 || this.stageId > 22) && (this.stageId < 26 || this.stageId > 28)) {}
		else if (this.random(100) < 50) {
			n5 = 1;
		}
		// Pool size depends on the kind; kinds 1 to 3 get 100 particles.
		switch (n5) {
			case 4: {
				this.effectPool = new Effect[5];
				break;
			}
			case 5: {
				this.effectPool = new Effect[1];
				break;
			}
			case 1:
			case 2:
			case 3: {
				this.effectPool = new Effect[100];
				break;
			}
		}
		// Each particle is built with the kind that update and render later recompute from
		// stageId.
		if (n5 > 0) {
			for (int i = 0; i < this.effectPool.length; ++i) {
				this.effectPool[i] = new Effect(16, 2, this, n5);
			}
		}
		// Everything below reads header, mapGrid, spriteGroups and tileFlags, so it must follow a
		// successful load. On failure the session goes idle, while stageId keeps the new value.
		if (!this.canvas.loadMap(n, this, true)) {
			// Map could not be loaded - show an error message
			final String[] array = { new StringBuffer().append(n).toString() };
			Dialog.of(this).show(GameCanvas.formatString(this.canvas.texts[10], array), null, 0);
			this.idle = true;
			return false;
		}
		System.gc();
		// Tile size setup
		switch (this.header[0]) {
			case 2: {
				final byte b2 = this.header[10];
				final byte[] tileSize = this.tileSize;
				final byte b3=(byte)(b2 * 24 / 44);
				this.tileSize[1] = b3;
				tileSize[0] = b3;
				break;
			}
			case 3: {
				final byte b4 = this.header[10];
				final byte[] tileSize2 = this.tileSize;
				final byte b5=(byte)(b4 * 24 / 42);
				this.tileSize[1] = b5;
				tileSize2[0] = b5;
				break;
			}
			case 4: {
				final byte b6 = this.header[10];
				final byte[] tileSize3 = this.tileSize;
				final byte b7=(byte)(b6 * 24 / 33);
				this.tileSize[1] = b7;
				tileSize3[0] = b7;
				break;
			}
			case 5: {
				final byte b8 = this.header[10];
				this.tileSize[0] = (this.tileSize[1] = b8);
				break;
			}
			default: {
				this.tileSize[0] = this.header[10];
				this.tileSize[1] = this.header[11];
				break;
			}
		}
		// Stores the stage id in field 2 of ticks[1], where visitFlag reads it when called with
		// a negative stage; ids must fit in 0 to 255.
		this.switchMode(2, n, true);
		// Clears all 16-bit fields held in ticks[2].
		this.ticks[2] = 0;
		// Set player spawn position
		if (this.spriteGroups[1].length > 0) {
			final short n6 = this.spriteGroups[1][0];
			// A non-negative x means spawn at (n2, n3) facing n4; a negative x leaves the player
			// where it is and swaps only its frames.
			if (n2 >= 0) {
				this.player.setup(n2, n3, this.canvas.frameTable[n6], this.canvas.frameOffsets[n6], 0, n6);
				if (!ScreenRenderer.sceneFlag) {
					this.player.setAction(n4, n4, 0);
				}
				else {
					this.player.setAction(n4, n4, 12);
				}
			}
			else {
				// Negative position - only assign the frames
				this.player.frames = this.canvas.frameTable[n6];
				this.player.packedState = this.canvas.frameOffsets[n6];
			}
		}
		// Set companion spawn position
		if (this.player.iconIndex > 0) {
			this.companion.state[40] = 0;
			int n8 = 0;
			for (int j = 0; j < this.spriteGroups[1].length; ++j) {
				final short n9 = this.spriteGroups[1][j];
				if ((this.canvas.frameOffsets[n9] >> 4 & 0x3F) == this.player.iconIndex) {
					n8 = j;
					break;
				}
			}
			final short n11 = this.spriteGroups[1][n8];
			final int n12 = this.canvas.frameOffsets[n11];
			final short[][] array2 = this.canvas.frameTable[n11];
			if (n2 >= 0) {
				this.companion.setup(n2, n3, array2, n12, 0, n11);
				this.companion.setAction(n4, n4, 0);
			}
			else {
				// Negative position - only assign the frames
				this.companion.frames = this.canvas.frameTable[n11];
				this.companion.packedState = this.canvas.frameOffsets[n11];
			}
		}
		// Spawn units from tile data
		if (!b) {
			this.enemies.removeAllElements();
			this.allies.removeAllElements();
			// A first visit creates the stage's flag array with every flag set to 1 and sets game
			// state 2, so the next update runs script 0 before the usual entry steps; later visits
			// set state 1.
			if (this.visited[n] == null) {
				this.visited[n] = new byte[this.scripts.length + 1];
				for (int n13 = 0; n13 < this.visited[n].length; ++n13) {
					this.visited[n][n13] = 1;
				}
				this.switchMode(0, 2, true);
			}
			else {
				this.switchMode(0, 1, true);
			}
			for (int k = 0; k < this.mapGrid.length; ++k) {
				for (int l = 0; l < this.mapGrid[k].length; ++l) {
					// Each cell has three fields: n14 is a 1-based spriteGroups[0] index, n15 a
					// 1-based spriteGroups[1] index, and n16 a value passed to setup. Cells where
					// all three are zero or less hold no unit.
					int n14 = this.mapGrid[k][l] >> this.header[2] & this.bitMasks[1];
					int n15 = this.mapGrid[k][l] >> this.header[3] & this.bitMasks[2];
					final int n16 = this.mapGrid[k][l] >> this.header[4] & this.bitMasks[3];
					if (n15 <= 0 && n16 <= 0) {
						if (n14 <= 0) {
							continue;
						}
					}
					int n17 = 0;
					short[][] array3 = null;
					boolean b2 = true;
					if (n15 > 0) {
						n15 = this.spriteGroups[1][n15 - 1];
						n17 = this.canvas.frameOffsets[n15];
						array3 = this.canvas.frameTable[n15];
					}
					// When both references are set, the spriteGroups[0] frames win, while n15 still
					// carries the spriteGroups[1] sprite index into setup.
					if (n14 > 0) {
						n14 = this.spriteGroups[0][n14 - 1];
						n17 = this.canvas.frameOffsets[n14];
						array3 = this.canvas.frameTable[n14];
					}
					// allocate gets false for units without frames and for sprite kinds 50 and 40,
					// and true otherwise.
					if (array3 == null) {
						b2 = false;
					}
					else if ((n17 >> 4 & 0x3F) == 50 || (n17 >> 4 & 0x3F) == 40) {
						b2 = false;
					}
					final Unit unit = new Unit(this);
					unit.allocate(b2);
					unit.setup(l, k, array3, n17, n16, n15);
					// A unit with a spriteGroups[0] reference joins enemies only for kinds 50 and
					// 40, with state[7] cleared; a unit without such a reference always joins
					// allies.
					if (n14 > 0) {
						if ((n17 >> 4 & 0x3F) == 50 || (n17 >> 4 & 0x3F) == 40) {
							unit.state[7] = 0;
							this.enemies.addElement(unit);
						}
					}
					else {
						this.allies.addElement(unit);
					}
				}
			}
		}
		// Built after the unit scan because it marks kind-40 enemies on the minimap.
		this.buildMinimap();
		if (this.stageId != 136) {
			if (this.effects == null) {
				this.effects = new EffectLayer(this);
			}
			this.effects.reset();
			// Closes any menu: screens is emptied, and screenIndex -1 tells render that no menu is
			// open.
			this.screens.removeAllElements();
			BaseScreen.screenIndex = -1;
			this.player.stageCounter = 0;
			this.player.charged = false;
			this.suspended = false;
			this.scriptBusy = false;
			this.player.selectHero(n);
			// Pending pickups are cleared, and a fresh pool of 10 idle projectiles is created for
			// the stage.
			this.spawner.markers.removeAllElements();
			this.spawner.projectiles = new Vector(20);
			for (int i = 0; i < 10; ++i) {
				final Item obj = new Item(this);
				this.spawner.projectiles.addElement(obj);
			}
			this.hudHidden = false;
			// Queues the stage name from host string 7 as a banner pair of text and {y, colour}. y
			// starts at screenH - 30 plus one line height per pair already queued, e.g. 290 on a
			// 320-pixel screen with an empty list; 16777215 is white.
			final String line = GameCanvas.getLine(this.canvas.texts[7], this.stageId);
			if (this.floatingTexts.size() <= 1 || !this.texts[39].equals(this.floatingTexts.elementAt(this.floatingTexts.size() - 2).toString())) {
				final int[] array4 = new int[2];
				array4[0] = GameCanvas.screenH - 30 + this.floatingTexts.size() / 2 * this.canvas.lineHeight;
				array4[1] = 16777215;
				this.floatingTexts.addElement(line);
				this.floatingTexts.addElement(array4);
			}
			// Only ids below 60 are recorded, and achievement 12, checked next, needs all 60 of
			// them.
			if (this.stageId < this.stageVisited.length) {
				this.stageVisited[this.stageId] = 1;
			}
			this.setFlag(12, true);
			// A new Camera is built on every entry, sized by the map's column and row counts and
			// loaded with the cell grid.
			this.pathfinder = new Camera(this, (short)0, (short)0, (short)0, (short)0, GameHost.directionOffsets, this.mapGrid[0].length, this.mapGrid.length);
			this.pathfinder.load(this.mapGrid);
			return true;
		}
		return true;
	}
	
	/**
	 * Collision detection - find target at position
	 */
	final Unit findUnitAt(final int n, final int n2, int j, int n3, final Unit unit, final boolean b, final Item projectile, final int n4) {
		byte b2;
		byte b3;
		byte b4;
		byte b5;
		// The box offsets (left, top, right, bottom relative to the position) come from the
		// projectile, are zero for the companion, or come from unit.bounds.
		if (projectile != null) {
			b2 = projectile.extra[0];
			b3 = projectile.extra[1];
			b4 = projectile.extra[2];
			b5 = projectile.extra[3];
		}
		else if (unit == this.companion) {
			b2=(b3=(b4 = (b5 = 0)));
		}
		else {
			b2 = unit.bounds[0];
			b3 = unit.bounds[1];
			b4 = unit.bounds[2];
			b5 = unit.bounds[3];
		}
		final short[] array2;
		final short[] array = array2 = new short[4];
		array[0] = (short)(n + b2);
		array2[1] = (short)(n2 + b3);
		array2[2] = (short)(n + b4);
		array2[3] = (short)(n2 + b5);
		// Tile that holds the position itself, not the box.
		final int n5 = n / this.tileSize[0];
		final int n6 = n2 / this.tileSize[1];
		if (projectile != null) {
			// Bounds checking
			if (array2[0] < 0 || array2[1] < 0 || array2[2] >= this.viewState[10] * this.tileSize[0] || array2[3] >= this.viewState[11] * this.tileSize[1]) {
				return unit;
			}
			// A projectile whose state[12] is not 1 can hit only the player; one with state[12]
			// equal to 1 hits the first in-view, framed sprite other than the player and units of
			// his kinds 0-1 (the village's people), in draw order.
			if (projectile.state[12] != 1) {
				if (this.player.hitTest(array2)) {
					return this.player;
				}
			}
			else {
				for (int i = 0; i < this.sprites.size(); ++i) {
					final Unit unit2 = (Unit)this.sprites.elementAt(i);
					if (unit2.inView && unit2 != this.player && unit2.hitTest(array2) && unit2.frames != null && (unit2.packedState >> 4 & 0x3F) > 1) {
						return unit2;
					}
				}
			}
		}
		else {
			// Bounds checking
			if (array2[0] < 0 || array2[1] < 0 || array2[2] >= this.viewState[10] * this.tileSize[0] || array2[3] >= this.viewState[11] * this.tileSize[1]) {
				return unit;
			}
			// For movers other than the player, the player, allies of kind 49 and any enemy all
			// block, and each is reported as the player rather than as the unit touched.
			if ((n4 & 0x1) != 0x0) {
				if (unit != this.player) {
					if (this.player.hitTest(array2)) {
						return this.player;
					}
					for (int j2 = 0; j2 < this.allies.size(); ++j2) {
						final Unit unit3 = (Unit)this.allies.elementAt(j2);
						if ((unit3.packedState >> 4 & 0x3F) != 49 || !unit3.hitTest(array2)) {
							continue;
						}
						return this.player;
					}
					for (int k = 0; k < this.enemies.size(); ++k) {
						if (((Unit)this.enemies.elementAt(k)).hitTest(array2)) {
							return this.player;
						}
					}
				}
				// The player collides with in-view allies. A framed ally is returned, unless the
				// player's action state[10] is 11 or 12 without forceAttack, in which case the
				// search ends with null.
				if (unit == this.player) {
					for (int l = 0; l < this.allies.size(); ++l) {
						final Unit unit4 = (Unit)this.allies.elementAt(l);
						if (unit4.inView) {
							if (unit4 != this.player) {
								if (unit4.hitTest(array2)) {
									if (unit4.frames != null) {
										return (unit.state[10] == 11 || unit.state[10] == 12) && !this.forceAttack ? null : unit4;
									}
									// A frameless ally acts as a trigger. Action states of 2 or
									// more, other than 11, 12 and 18, return it directly.
									// Otherwise state[42] is cleared and, if the ally has an item
									// for event 4, a type-4 script is pushed and the game moves to
									// script state 18, returning to state 4 afterwards.
									if (unit.state[10] >= 2 && unit.state[10] != 11 && unit.state[10] != 12 && unit.state[10] != 18) {
										return unit4;
									}
									unit.state[42] = 0;
									if (unit4.hasItemFor(4)) {
										final ScriptRunner obj = new ScriptRunner(unit4.state[8], 4, this.visitFlag(-1, unit4.state[8], 0, false), unit4);
										this.runners.addElement(obj);
										this.canvas.returnState=(4);
										this.switchMode(0, 18, true);
										return unit4;
									}
								}
							}
						}
					}
					// Enemies follow the same rules, except that a framed kind-50 enemy is
					// returned even in action states 11 and 12, and state 18 does not exempt a
					// trigger.
					for (int l = 0; l < this.enemies.size(); ++l) {
						final Unit unit4 = (Unit)this.enemies.elementAt(l);
						if (unit4.hitTest(array2)) {
							if (unit4.frames != null) {
								return ((unit.state[10] != 11 && unit.state[10] != 12) || this.forceAttack || (unit4.packedState >> 4 & 0x3F) == 50) ? unit4 : null;
							}
							if (unit.state[10] >= 2 && unit.state[10] != 11 && unit.state[10] != 12) {
								return unit4;
							}
							unit.state[42] = 0;
							if (unit4.hasItemFor(4)) {
								final ScriptRunner obj2 = new ScriptRunner(unit4.state[8], 4, this.visitFlag(-1, unit4.state[8], 0, false), unit4);
								this.runners.addElement(obj2);
								this.canvas.returnState=(4);
								this.switchMode(0, 18, true);
								return unit4;
							}
						}
					}
					// Touching a pickup marker, a 15 by 15 box around its centre, hands it to
					// giveReward and removes it on success; removing at m makes the loop skip the
					// following marker until the next call.
					for (int m = 0; m < this.spawner.markers.size(); ++m) {
						final short[] array3 = (short[])this.spawner.markers.elementAt(m);
						final short[] array4;
						final short[] array5 = array4 = new short[4];
						array5[0] = (short)(array3[1] - 7);
						array4[1] = (short)(array3[2] - 7);
						array4[2] = (short)(array3[1] + 7);
						array4[3] = (short)(array3[2] + 7);
						if (this.player.hitTest(array5) && unit.state[10] != 11 && unit.state[10] != 12 && this.player.giveReward(array3[0], array3[3], array3[4], true)) {
							this.spawner.markers.removeElementAt(m);
						}
					}
				}
			}
		}
		if ((n4 & 0x2) != 0x0) {
			// Without forceAttack, movers in action state 11 or 12 ignore walls, and sprite kind
			// 47 always ignores them.
			if (unit.state[10] == 11 || unit.state[10] == 12) {
				if (!this.forceAttack) {
					return null;
				}
			}
			if ((unit.packedState >> 4 & 0x3F) == 47) {
				return null;
			}
			// Picks the 2 by 2 block of tiles around the position, starting one tile left or up
			// unless the position lies past the centre of its own tile. With 16-pixel tiles, x =
			// 40 is the exact centre of tile 2, so tiles 1 and 2 are checked from x = 16; x = 41
			// checks tiles 2 and 3 from x = 32.
			final byte b6 = (byte)(this.tileSize[0] >> 1);
			final byte b7 = (byte)(this.tileSize[1] >> 1);
			final int n7 = n - (n5 * this.tileSize[0] + b6);
			final int n8 = n2 - (n6 * this.tileSize[1] + b7);
			int n9 = -1;
			int n10 = -1;
			int n11 = (n5 - 1) * this.tileSize[0];
			int n12 = (n6 - 1) * this.tileSize[1];
			if (n7 > 0) {
				++n9;
				n11 += this.tileSize[0];
			}
			if (n8 > 0) {
				++n10;
				n12 += this.tileSize[1];
			}
			// Corner offsets of the four quarter cells
			final byte[][] array7 = new byte[4][];
			// Quarter 0 sits at the tile origin, quarter 1 is shifted in x, quarter 2 in both axes
			// and quarter 3 in y, matching tileFlags bits 0 to 3.
			array7[0] = new byte[] { 0, 0 };
			array7[1] = new byte[] { b6, 0 };
			array7[2] = new byte[] { b6, b7 };
			array7[3] = new byte[] { 0, b7 };
			final byte[][] array6 = array7;
			for (int n13 = 0; n13 < 2; ++n13) {
				for (int n14 = 0; n14 < 2; ++n14) {
					// Neighbouring tiles outside the map are skipped; the earlier bounds test has
					// already rejected boxes that leave the map.
					final int n15 = n5 + n9 + n14;
					if (n15 >= 0) {
						if (n15 < this.viewState[10]) {
							final int n16 = n6 + n10 + n13;
							if (n16 >= 0) {
								if (n16 < this.viewState[11]) {
									final short[] array8;
									final short[] array9 = array8 = new short[4];
									array9[0] = (short)(n11 + n14 * this.tileSize[0]);
									array8[1] = (short)n12;
									array8[2] = (short)(array8[0] + this.tileSize[0]);
									array8[3] = (short)(array8[1] + this.tileSize[1]);
									if (GameCanvas.intersectRects(array2, array8)) {
										int int1;
										// Tile id 0 is solid: doubled, it stays below 2 and the
										// mover is returned.
										if ((int1 = ((this.mapGrid[n16][n15] >> this.header[1] & this.bitMasks[0]) << 1)) < 2) {
											return unit;
										}
										// All four quarter bits set blocks the whole tile, and no
										// bits set leaves it open.
										if ((this.tileFlags[int1 - 1] & 0xF) == 0xF) {
											return unit;
										}
										if ((this.tileFlags[int1 - 1] & 0xF) != 0x0) {
											for (int n17 = 0; n17 < 4; ++n17) {
												if ((this.tileFlags[int1 - 1] >> n17 & 0x1) != 0x0) {
													final short[] array10;
													final short[] array11 = array10 = new short[4];
													// Each blocked quarter is tested as a box inset by 2
													// pixels on every side, 4 by 4 pixels for 16-pixel
													// tiles, so grazing contact does not block.
													array11[0] = (short)(n11 + n14 * this.tileSize[0] + array6[n17][0] + 2);
													array10[1] = (short)(n12 + array6[n17][1] + 2);
													array10[2] = (short)(array10[0] + b6 - 4);
													array10[3] = (short)(array10[1] + b7 - 4);
													if (GameCanvas.intersectRects(array2, array10)) {
														// When the mover has state[13] == 1 and is not a
														// projectile, the player's push direction becomes
														// its facing state[9] plus the tile's offset, modulo
														// 4. The offset comes from bits 4 to 9 for even
														// facings and bits 10 to 15 for odd ones, minus 31.
														// Facing 1 with offset +1 gives 2; facing 0 with
														// offset -1 gives -1 in Java, which is mapped to 3.
														if (unit.state[13] == 1 && projectile == null) {
															int n18 = (this.tileFlags[int1 - 1] >> 4 & 0x3F) - 31;
															int n19 = (this.tileFlags[int1 - 1] >> 10 & 0x3F) - 31;
															if (n18 != 0 || n19 != 0) {
																if (unit.state[9] % 2 == 0) {
																	this.player.activeSlot = (byte)((unit.state[9] + n18) % 4);
																}
																else {
																	this.player.activeSlot = (byte)((unit.state[9] + n19) % 4);
																}
																if (this.player.activeSlot < 0) {
																	this.player.activeSlot = 3;
																}
															}
														}
														return unit;
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
				// Next row of the 2 by 2 block.
				n12 += this.tileSize[1];
			}
			// No blocking quarter was found in the block, so the move is clear.
			return null;
		}
		return null;
	}
	
	/**
	 * Isometric coordinate conversion
	 */
	final short[] stepPosition(final int n, final int n2, final int n3, final int n4) {
		// Moves (n, n2) by n3 steps in direction n4 through the projection in header[6] to
		// header[9], dividing each term by header[11] on its own. Two steps in direction 1, for
		// example, add 2 * header[6] / header[11] to x and subtract 2 * header[7] / header[11]
		// from y. The result goes into the shared viewState, so copy it before the next
		// conversion.
		final int n5 = n3 * GameHost.directionOffsets[n4][0];
		final int n6 = n3 * GameHost.directionOffsets[n4][1];
		final int n7 = n5 * this.header[6] / this.header[11] + n6 * this.header[9] / this.header[11];
		final int n8 = n6 * this.header[8] / this.header[11] + -n5 * this.header[7] / this.header[11];
		this.viewState[0] = (short)(n + n7);
		this.viewState[1] = (short)(n2 + n8);
		return this.viewState;
	}
	
	final short[] mapToScreen(final int n, final int n2, short[] array) {
		// Converts tile (column n, row n2) to pixels: x = header[6] * col + header[9] * row and y
		// = header[8] * row + header[7] * (columns - col - 1), so higher columns get smaller y.
		// Half a tile is then added to both, and kind 5 maps add a further half-width to x. A null
		// array writes into viewState.
		if (array == null) {
			array = this.viewState;
		}
		array[0] = (short)(this.header[6] * n + this.header[9] * n2);
		array[1] = (short)(this.header[8] * n2 + this.header[7] * (this.viewState[10] - n - 1));
		if (this.header[0] == 5) {
			final short[] array2 = array;
			final int n3 = 0;
			array2[n3] += (short)(this.header[10] >> 1);
		}
		final short[] array3 = array;
		final int n4 = 0;
		array3[n4] += (short)(this.header[10] >> 1);
		final short[] array4 = array;
		final int n5 = 1;
		array4[n5] += (short)(this.header[11] >> 1);
		return array;
	}
	
	final short[] convertPosition(final int n, final int n2, final short[] array, final boolean b) {
		final short[] viewState = this.viewState;
		// Undoes the linear part of mapToScreen by dividing by its determinant, header[7] *
		// header[9] + header[6] * header[8]; the row goes into viewState[1] first, then the column
		// into viewState[0].
		int n3 = this.header[7] * n + this.header[6] * n2 - this.viewState[10] * this.header[7] * this.header[6];
		// With b false, the numerator is first scaled by the tile size. With b true, a negative
		// numerator marks the point as off the map with -1, instead of letting integer division
		// round it toward zero.
		if (!b) {
			n3 *= this.tileSize[1];
		}
		if (n3 < 0 && b) {
			viewState[1] = -1;
		}
		else {
			viewState[1] = (short)(n3 / (this.header[7] * this.header[9] + this.header[6] * this.header[8]));
		}
		int n4 = n;
		// Kind 5 maps carry an extra half-width shift in mapToScreen, removed here before solving
		// for the column.
		if (this.header[0] == 5) {
			n4 -= (this.header[10] >> 1);
		}
		n3 = (this.header[8] * n4 - this.header[9] * n2 + this.header[9] * this.header[7] * this.viewState[10]);
		if (!b) {
			n3 *= this.tileSize[0];
		}
		if (n3 < 0 && b) {
			viewState[0] = -1;
		}
		else {
			viewState[0] = (short)(n3 / (this.header[6] * this.header[8] + this.header[9] * this.header[7]));
		}
		return viewState;
	}
	
	final boolean scrollTo(final int n, final int n2, final boolean b, final boolean b2) {
		// The old offset is kept to detect whether the camera moved.
		final short n3 = this.viewState[6];
		final short n4 = this.viewState[7];
		// Centres the view on (n, n2) and clamps it so a map edge is never pulled into the view.
		// With viewBounds 0 to 240 and a 480-pixel-wide map, n = 100 gives 20, clamped to 0, and n
		// = 400 gives -280, clamped to -240.
		this.viewState[6] = (short)((this.viewBounds[2] + this.viewBounds[0] >> 1) - n);
		if (this.viewState[6] > this.viewBounds[0]) {
			this.viewState[6] = this.viewBounds[0];
		}
		if (this.viewBounds[2] - this.viewState[6] > this.viewState[8]) {
			this.viewState[6] = (short)(this.viewBounds[2] - this.viewState[8]);
		}
		this.viewState[7] = (short)((this.viewBounds[3] + this.viewBounds[1] >> 1) - n2);
		if (this.viewState[7] > this.viewBounds[1]) {
			this.viewState[7] = this.viewBounds[1];
		}
		if (this.viewBounds[3] - this.viewState[7] > this.viewState[9]) {
			this.viewState[7] = (short)(this.viewBounds[3] - this.viewState[9]);
		}
		// Without b2, an unchanged offset returns false and leaves the tile range and the dirty
		// bits alone.
		if (!b2) {
			if (n3 == this.viewState[6]) {
				if (n4 == this.viewState[7]) {
					return false;
				}
			}
		}
		// Square maps (kind below 2) cull to the tiles under the view and round the far edge up:
		// an offset of -240 with 16-pixel tiles gives columns 15 up to, but not including, 30.
		// Other kinds always cover the whole map.
		if (this.header[0] < 2) {
			this.viewState[2] = (short)((this.viewBounds[0] - this.viewState[6]) / this.header[10]);
			this.viewState[4] = (short)((this.viewBounds[2] - this.viewState[6] + this.header[10] - 1) / this.header[10]);
			this.viewState[3] = (short)((this.viewBounds[1] - this.viewState[7]) / this.header[11]);
			this.viewState[5] = (short)((this.viewBounds[3] - this.viewState[7] + this.header[11] - 1) / this.header[11]);
			if (this.viewState[2] < 0) {
				this.viewState[2] = 0;
			}
			if (this.viewState[3] < 0) {
				this.viewState[3] = 0;
			}
			if (this.viewState[5] > this.viewState[11]) {
				this.viewState[5] = this.viewState[11];
			}
			if (this.viewState[4] > this.viewState[10]) {
				this.viewState[4] = this.viewState[10];
			}
		}
		else {
			this.viewState[3] = 0;
			this.viewState[2] = 0;
			this.viewState[4] = this.viewState[10];
			this.viewState[5] = this.viewState[11];
		}
		this.dirty |= 0x1;
		return true;
	}
	
	public final boolean insertActor(final Unit unit) {
		// Units outside the view or without frames are left out of the draw list.
		if (!unit.checkInView(this.viewBounds) || unit.frames == null) {
			return false;
		}
		if (this.sprites.size() == 0) {
			this.sprites.addElement(unit);
		}
		else {
			// Binary insertion keeps sprites in ascending depth, so later elements draw on top. A
			// depth not above the first goes to the front, one not below the last goes to the end,
			// and an equal depth found in the middle goes right after the match.
			final int depth = unit.getDepth(this.header[0]);
			int i = 0;
			int n = this.sprites.size() - 1;
			int n2 = (n + i) / 2;
			if (depth <= ((Unit)this.sprites.elementAt(i)).getDepth(this.header[0])) {
				this.sprites.insertElementAt(unit, 0);
			}
			else if (depth < ((Unit)this.sprites.elementAt(n)).getDepth(this.header[0])) {
				while (n - i > 1) {
					final int depth2 = ((Unit)this.sprites.elementAt(n2)).getDepth(this.header[0]);
					if (depth == depth2) {
						i = n2;
						break;
					}
					if (depth > depth2) {
						i = n2;
					}
					else {
						n = n2;
					}
					n2 = (i + n) / 2;
				}
				this.sprites.insertElementAt(unit, i + 1);
			}
			else {
				this.sprites.insertElementAt(unit, n + 1);
			}
		}
		return true;
	}
	
	public final void notifyActors(final int n) {
		// Ticks framed allies in list order. The first one whose update returns true ends the
		// pass, so the allies after it wait for the next tick.
		for (int i = 0; i < this.allies.size(); ++i) {
			if (((Unit)this.allies.elementAt(i)).frames != null && ((Unit)this.allies.elementAt(i)).update(n)) {
				break;
			}
		}
	}
	
	public final void updateSpawns() {
		// Only projectiles whose state[3] is not -1 are active; the rest of the pool is skipped.
		for (int i = 0; i < this.spawner.projectiles.size(); ++i) {
			if (((Item)this.spawner.projectiles.elementAt(i)).state[3] != -1) {
				((Item)this.spawner.projectiles.elementAt(i)).update();
			}
		}
	}
	
	private void updateSpawnTimers() {
		// Pulls each pickup marker ([0] id, [1], [2] position, [3] type, [4] passed to giveReward)
		// 8 pixels per axis toward the player while it is more than 7 pixels away, then collects
		// it on contact the way findUnitAt does.
		for (int i = 0; i < this.spawner.markers.size(); ++i) {
			final short[] handmade = (short[])this.spawner.markers.elementAt(i);
			final short n = this.player.attributes[0];
			final short n2 = this.player.attributes[1];
			if (handmade[1] + 7 < n) {
				handmade[1] += 8;
			}
			else if (handmade[1] - 7 > n) {
				handmade[1] -= 8;
			}
			if (handmade[2] + 7 < n2) {
				handmade[2] += 8;
			}
			else if (handmade[2] - 7 > n2) {
				handmade[2] -= 8;
			}
			final short[] handmade2;
			final short[] array = handmade2 = new short[4];
			array[0] = (short)(handmade[1] - 7);
			handmade2[1] = (short)(handmade[2] - 7);
			handmade2[2] = (short)(handmade[1] + 7);
			handmade2[3] = (short)(handmade[2] + 7);
			if (this.player.hitTest(handmade2) && this.player.giveReward(handmade[0], handmade[3], handmade[4], true)) {
				// Removing at i skips the following marker until the next tick.
				this.spawner.markers.removeElementAt(i);
			}
		}
	}
	
	/**
	 * update - Main game update loop
	 */
	final boolean update(final int countdown) {
		// Returns true only while idle; every other path returns false.
		if (this.idle) {
			return true;
		}
		final int[] counters = this.ticks;
		final int n = 0;
		++counters[n];
		// The game state lives in field 0 of ticks[1].
		final int state = this.switchMode(0, 0, false);
		if (this.pauseFlag) {
			this.pauseFlag = false;
			this.canvas.resetInput();
		}
		switch (state) {
			// States 2, 1 and 3 fall through on purpose. A first visit runs script 0, every entry
			// runs script 1 and lets framed allies try item 1, and all three paths end in state
			// 16.
			case 2: {
				this.tasks.startScript(0, true);
				this.tasks.startScript(0, false);
			}
			case 1: {
				this.tasks.startScript(1, true);
				for (int i = 0; i < this.allies.size(); ++i) {
					if (((Unit)this.allies.elementAt(i)).frames != null) {
						((Unit)this.allies.elementAt(i)).tryUseItem(1);
					}
				}
				this.dirty |= 0x3;
			}
			case 3: {
				this.switchMode(0, 16, true);
				break;
			}
			// Live play: cooldowns, mode, tier and the hit timer count down and stop at 0.
			case 4: {
				// An achievement setFlag granted shows its name once, as a banner like the stage name.
				if (this.rewardPending) {
					this.rewardPending = false;
					this.floatingTexts.addElement(this.names[this.lastAchievement]);
					this.floatingTexts.addElement(new int[] { GameCanvas.screenH - 30 + this.floatingTexts.size() / 2 * this.canvas.lineHeight, 16777215 });
				}
				for (int n2 = 0; n2 < 6; ++n2) {
					if (this.player.cooldowns[n2] > 0) {
						--this.player.cooldowns[n2];
						if (this.player.cooldowns[n2] <= 0) {
							this.player.cooldowns[n2] = 0;
						}
					}
				}
				if (this.player.mode > 0) {
					--this.player.mode;
					if (this.player.mode <= 0) {
						this.player.mode = 0;
					}
				}
				// tier running out also clears pendingMails.
				if (this.player.tier > 0) {
					--this.player.tier;
					if (this.player.tier <= 0) {
						this.player.tier = 0;
						final PlayerState player = this.player;
						player.pendingMails = 0;
					}
				}
				if (this.player.cooldown > 0) {
					--this.player.cooldown;
					if (this.player.cooldown <= 0) {
						this.player.cooldown = 0;
					}
				}
				if (this.hitTimer > 0) {
					--this.hitTimer;
					if (this.hitTimer <= 0) {
						this.hitTimer = 0;
					}
				}
				this.updateSpawnTimers();
				// Automatic potions: below thresholds[0] percent of maximum hit points (under 100
				// of 200 with the default 50), the highest stocked slot among 3 to 0 is used and
				// its count reduced. At 0 hit points or less, the game-over action starts instead,
				// once.
				if (this.player.hitPoints[0] < this.player.hitPoints[1] * this.thresholds[0] / 100) {
					if (this.player.hitPoints[0] <= 0 && !Unit.gameOver) {
						this.player.state[46] = 7;
						Unit.gameOver = true;
						this.player.setAction(this.player.state[9], this.player.state[11], 5);
					}
					else if (!Unit.gameOver) {
						if (this.player.stock[3][2] > 0) {
							this.player.useItem(3);
							this.spawner.spawnMarker(3, 8, -1, false);
							final short[][] stock = this.player.stock;
							final int n3 = 3;
							--stock[n3][2];
						}
						else if (this.player.stock[2][2] > 0) {
							this.player.useItem(2);
							this.spawner.spawnMarker(2, 8, -1, false);
							final short[][] stock2 = this.player.stock;
							final int n4 = 2;
							--stock2[n4][2];
						}
						else if (this.player.stock[1][2] > 0) {
							this.player.useItem(1);
							this.spawner.spawnMarker(1, 8, -1, false);
							final short[][] stock3 = this.player.stock;
							final int n5 = 1;
							--stock3[n5][2];
						}
						else if (this.player.stock[0][2] > 0) {
							this.player.useItem(0);
							this.spawner.spawnMarker(0, 8, -1, false);
							final short[][] stock4 = this.player.stock;
							final int n6 = 0;
							--stock4[n6][2];
						}
					}
				}
				// The same rule applies to attributes[4] against attributes[6], using slots 7 down
				// to 4.
				if (this.player.attributes[4] < this.player.attributes[6] * this.thresholds[1] / 100) {
					if (this.player.stock[7][2] > 0) {
						this.player.useItem(7);
						this.spawner.spawnMarker(7, 8, -1, false);
						final short[][] stock5 = this.player.stock;
						final int n7 = 7;
						--stock5[n7][2];
					}
					else if (this.player.stock[6][2] > 0) {
						this.player.useItem(6);
						this.spawner.spawnMarker(6, 8, -1, false);
						final short[][] stock6 = this.player.stock;
						final int n8 = 6;
						--stock6[n8][2];
					}
					else if (this.player.stock[5][2] > 0) {
						this.player.useItem(5);
						this.spawner.spawnMarker(5, 8, -1, false);
						final short[][] stock7 = this.player.stock;
						final int n9 = 5;
						--stock7[n9][2];
					}
					else if (this.player.stock[4][2] > 0) {
						this.player.useItem(4);
						this.spawner.spawnMarker(4, 8, -1, false);
						final short[][] stock8 = this.player.stock;
						final int n10 = 4;
						--stock8[n10][2];
					}
				}
				// If player.update returns true, the tick ends here: the companion, allies,
				// projectiles, weather and effect following are skipped, and update returns false
				// at once.
				if (!this.player.update(countdown)) {
					if (this.player.companionVisible && !this.player.locked) {
						this.companion.update(countdown);
					}
					this.notifyActors(countdown);
					this.updateSpawns();
					if (this.effectPool != null) {
						int n11 = 0;
						// Recomputes the weather kind from stageId with the same stage sets that
						// enterStage rolled against.
						if ((this.stageId < 2 || this.stageId > 3) && (this.stageId < 13 || this.stageId > 15) && this.stageId != 18) {}
						else {
							n11 = 2;
						}
						if ((this.stageId < 20 || this.stageId > 22) && (this.stageId < 26 || this.stageId > 28)) {}
						else {
							n11 = 1;
						}
						for (int n12 = 0; n12 < this.effectPool.length; ++n12) {
							this.effectPool[n12].update(n11);
						}
					}
					// While suspended, the effect layer stops following the player.
					if (!this.suspended) {
						this.effects.follow(this.player);
					}
					break;
				}
				return false;
			}
			case 5: {
				return false;
			}
			// Menu states create their screen as screens[0] on first entry and set screenIndex so
			// render paints it, then forward the key code every tick; states 6 to 15 use indexes 0
			// to 9, and state 17 uses 10.
			case 6: {
				if (this.screens.size() == 0) {
					BaseScreen.screenIndex = 0;
					final StatsCanvas statsCanvas = new StatsCanvas(this);
					this.screens.addElement(statsCanvas);
				}
				((StatsCanvas)this.screens.elementAt(0)).handleKey(countdown);
				break;
			}
			case 7: {
				if (this.screens.size() == 0) {
					BaseScreen.screenIndex = 1;
					final ForgePanel forgePanel = new ForgePanel(this);
					this.screens.addElement(forgePanel);
				}
				((ForgePanel)this.screens.elementAt(0)).handleKey(countdown);
				break;
			}
			case 8: {
				if (this.screens.size() == 0) {
					BaseScreen.screenIndex = 2;
					final SkillScreen skillScreen = new SkillScreen(this);
					this.screens.addElement(skillScreen);
				}
				((SkillScreen)this.screens.elementAt(0)).handleKey(countdown);
				break;
			}
			case 9: {
				if (this.screens.size() == 0) {
					BaseScreen.screenIndex = 3;
					final EnhanceScreen enhanceScreen = new EnhanceScreen(this);
					this.screens.addElement(enhanceScreen);
				}
				((EnhanceScreen)this.screens.elementAt(0)).handleKey(countdown);
				break;
			}
			case 10: {
				if (this.screens.size() == 0) {
					BaseScreen.screenIndex = 4;
					final WorldMapScreen worldMapScreen = new WorldMapScreen(this);
					this.screens.addElement(worldMapScreen);
				}
				((WorldMapScreen)this.screens.elementAt(0)).handleKey(countdown);
				break;
			}
			case 11: {
				if (this.screens.size() == 0) {
					BaseScreen.screenIndex = 5;
					final QuestScreen questScreen = new QuestScreen(this);
					this.screens.addElement(questScreen);
				}
				((QuestScreen)this.screens.elementAt(0)).handleKey(countdown);
				break;
			}
			case 12: {
				if (this.screens.size() == 0) {
					BaseScreen.screenIndex = 6;
					final StatAllocScreen statAllocScreen = new StatAllocScreen(this);
					this.screens.addElement(statAllocScreen);
				}
				((StatAllocScreen)this.screens.elementAt(0)).handleKey(countdown);
				break;
			}
			case 13: {
				if (this.screens.size() == 0) {
					BaseScreen.screenIndex = 7;
					final ReputationScreen reputationScreen = new ReputationScreen(this);
					this.screens.addElement(reputationScreen);
				}
				((ReputationScreen)this.screens.elementAt(0)).handleKey(countdown);
				break;
			}
			case 14: {
				if (this.screens.size() == 0) {
					BaseScreen.screenIndex = 8;
					final OptionListScreen optionListScreen = new OptionListScreen(this);
					this.screens.addElement(optionListScreen);
				}
				((OptionListScreen)this.screens.elementAt(0)).handleKey(countdown);
				break;
			}
			case 15: {
				if (this.screens.size() == 0) {
					BaseScreen.screenIndex = 9;
					final AchievementScreen achievementScreen = new AchievementScreen(this);
					this.screens.addElement(achievementScreen);
				}
				((AchievementScreen)this.screens.elementAt(0)).handleKey(countdown);
				break;
			}
			case 16: {
				// Pushes script 1 as a type-12 runner and moves to script state 18, which returns
				// to live play once the stack is empty.
				final ScriptRunner startRunner = new ScriptRunner(1, 12, this.visitFlag(-1, 1, 0, false), null);
				this.runners.addElement(startRunner);
				this.canvas.returnState=(4);
				this.switchMode(0, 18, true);
				break;
			}
			case 17: {
				if (this.screens.size() == 0) {
					BaseScreen.screenIndex = 10;
					final PetMenu petMenu = new PetMenu(this);
					this.screens.addElement(petMenu);
				}
				((PetMenu)this.screens.elementAt(0)).handleKey(countdown);
				break;
			}
			case 18: {
				// Script state works on the top runner; with none left, the game returns to
				// canvas.returnState.
				ScriptRunner scriptRunner = null;
				if (this.runners.size() > 0) {
					scriptRunner = (ScriptRunner)this.runners.elementAt(this.runners.size() - 1);
				}
				if (scriptRunner == null) {
					this.switchMode(0, this.canvas.returnState, true);
					break;
				}
				// resultCode 0 executes the runner. Codes 1 to 5 push a sub-runner of type 9, 10,
				// 13, 14 or 11 and step the parent's pc past the instruction, so the parent
				// resumes after that point. Codes 6 to 13 wait on a condition and step pc once it
				// holds.
				switch (scriptRunner.resultCode) {
					case 0: {
						this.tasks.runScript(scriptRunner);
						break;
					}
					case 1: {
						final ScriptRunner scriptRunner2 = new ScriptRunner(scriptRunner.scriptIndex, 9, scriptRunner.state, scriptRunner.actor);
						this.runners.addElement(scriptRunner2);
						scriptRunner.resultCode=(0);
						final ScriptRunner scriptRunner3 = scriptRunner;
						scriptRunner3.pc=(short)(scriptRunner3.pc+1);
						break;
					}
					case 2: {
						final ScriptRunner scriptRunner4 = new ScriptRunner(scriptRunner.scriptIndex, 10, scriptRunner.state, scriptRunner.actor);
						this.runners.addElement(scriptRunner4);
						scriptRunner.resultCode=(0);
						final ScriptRunner scriptRunner5 = scriptRunner;
						scriptRunner5.pc=(short)(scriptRunner5.pc+1);
						break;
					}
					case 3: {
						final ScriptRunner scriptRunner6 = new ScriptRunner(scriptRunner.scriptIndex, 13, scriptRunner.state, scriptRunner.actor);
						this.runners.addElement(scriptRunner6);
						scriptRunner.resultCode=(0);
						final ScriptRunner scriptRunner7 = scriptRunner;
						scriptRunner7.pc=(short)(scriptRunner7.pc+1);
						break;
					}
					case 4: {
						final ScriptRunner scriptRunner8 = new ScriptRunner(scriptRunner.scriptIndex, 14, scriptRunner.state, scriptRunner.actor);
						this.runners.addElement(scriptRunner8);
						scriptRunner.resultCode=(0);
						final ScriptRunner scriptRunner9 = scriptRunner;
						scriptRunner9.pc=(short)(scriptRunner9.pc+1);
						break;
					}
					case 5: {
						final ScriptRunner scriptRunner10 = new ScriptRunner(scriptRunner.scriptIndex, 11, scriptRunner.state, scriptRunner.actor);
						this.runners.addElement(scriptRunner10);
						scriptRunner.resultCode=(0);
						final ScriptRunner scriptRunner11 = scriptRunner;
						scriptRunner11.pc=(short)(scriptRunner11.pc+1);
						break;
					}
					case 6: {
						// Waits on the effect layer: timed effects need timer to reach 40 without
						// interruption, and untimed ones need timer back at 0. The frame is kept
						// dirty while waiting.
						this.dirty |= 0x1;
						if (this.effects.timed) {
							if (this.effects.timer >= 40) {
								if (!this.effects.interrupted) {
									scriptRunner.resultCode=(0);
									final ScriptRunner scriptRunner12 = scriptRunner;
									scriptRunner12.pc=(short)(scriptRunner12.pc+1);
								}
							}
						}
						else if (this.effects.timer == 0) {
							scriptRunner.resultCode=(0);
							final ScriptRunner scriptRunner13 = scriptRunner;
							scriptRunner13.pc=(short)(scriptRunner13.pc+1);
						}
						break;
					}
					case 7: {
						// Waits until moveToward, called with step value 8, reports that the
						// target rectangle has been reached.
						if (this.tasks.moveToward(this.targetX, this.targetY, this.targetW, this.targetH, 8)) {
							this.scriptBusy = false;
							scriptRunner.resultCode=(0);
							final ScriptRunner scriptRunner14 = scriptRunner;
							scriptRunner14.pc=(short)(scriptRunner14.pc+1);
						}
						break;
					}
					case 8: {
						// Dialog: the current line is split afresh every tick, so the prefix
						// stripping below changes only this tick's copy, and the same part is
						// parsed again next tick. n12 becomes 1 when a scripted move finishes.
						int n12 = 0;
						final String[] split;
						final String[] array = split = GameCanvas.splitString(this.dialogTable[scriptRunner.scriptIndex][this.dialogLine], '\n');
						final int length = array.length;
						switch (this.dialogMode) {
							case 1:
							case 2: {
								// Modes 1 and 2 show only parts that start with '@' or '^'. In
								// mode 1, skipTyping suppresses showing altogether.
								if (this.skipTyping && this.dialogMode == 1) {
									break;
								}
								short[] frameTable = null;
								final char char1;
								if ((char1 = split[this.dialogPart].charAt(0)) != '@') {
									if (char1 != '^') {
										break;
									}
								}
								split[this.dialogPart] = split[this.dialogPart].substring(1);
								int parseInt = 0;
								// '@' is followed by a 1-digit effect index, a 1-digit dialog type
								// and a 2-digit portrait number. A portrait above 0 selects that
								// 1-based frame of the first spriteGroups[1] sprite of kind 51, or
								// of entry 0 if none has that kind.
								if (char1 == '@') {
									parseInt = Integer.parseInt(split[this.dialogPart].substring(0, 1));
									split[this.dialogPart] = split[this.dialogPart].substring(1);
									final int parseInt2 = Integer.parseInt(split[this.dialogPart].substring(0, 1));
									split[this.dialogPart] = split[this.dialogPart].substring(1);
									final int parseInt3 = Integer.parseInt(split[this.dialogPart].substring(0, 2));
									Dialog.of(this).dialogType=((byte)parseInt2);
									split[this.dialogPart] = split[this.dialogPart].substring(2);
									if (parseInt3 > 0) {
										int n16 = 0;
										for (int n17 = 0; n17 < this.spriteGroups[1].length; ++n17) {
											final short n18 = this.spriteGroups[1][n17];
											if ((this.canvas.frameOffsets[n18] >> 4 & 0x3F) == 51) {
												n16 = n17;
												break;
											}
										}
										frameTable = this.canvas.frameTable[this.spriteGroups[1][n16]][parseInt3 - 1];
									}
								}
								// '$' names who walks to the target: two digits if they parse,
								// else one, so '3x' gives 3. Group 1 is the player, 0 is nobody,
								// and any other value selects the allies whose state[13] equals
								// it; each mover gets a positive effect index.
								if (split[this.dialogPart].charAt(0) == '$') {
									split[this.dialogPart] = split[this.dialogPart].substring(1);
									final String substring = split[this.dialogPart].substring(0, 2);
									byte b4;
									try {
										b4 = (byte)Integer.parseInt(substring);
										split[this.dialogPart] = split[this.dialogPart].substring(2);
									}
									catch (Exception ex) {
										b4 = (byte)Integer.parseInt(split[this.dialogPart].substring(0, 1));
										split[this.dialogPart] = split[this.dialogPart].substring(1);
									}
									if (b4 != 1) {
										for (int n20 = 0; n20 < this.allies.size(); ++n20) {
											final Unit unit = (Unit)this.allies.elementAt(n20);
											if (b4 == 0 || unit.state[13] != b4) {
												continue;
											}
											if (this.tasks.moveToward(this.targetX, this.targetY, unit.attributes[0], unit.attributes[1], 8)) {
												n12 = 1;
											}
											if (parseInt <= 0) {
												continue;
											}
											unit.effectIndex=((byte)parseInt);
										}
									}
									else {
										if (this.tasks.moveToward(this.targetX, this.targetY, this.player.attributes[0], this.player.attributes[1], 8)) {
											n12 = 1;
										}
										if (parseInt > 0) {
											this.player.effectIndex=((byte)parseInt);
										}
									}
								}
								// Text before ':' names the speaker
								for (int n21 = 0; n21 < split[this.dialogPart].length(); ++n21) {
									if (split[this.dialogPart].charAt(n21) == ':') {
										Dialog.of(this);
										Dialog.speaker = split[this.dialogPart].substring(0, n21);
										split[this.dialogPart] = split[this.dialogPart].substring(n21 + 1);
										break;
									}
								}
								this.dialogShown = true;
								// In mode 1 the part is shown only once the move has finished;
								// other modes show it every tick.
								if (n12 != 0 || this.dialogMode != 1) {
									Dialog.of(this).show(split[this.dialogPart], frameTable, this.dialogMode);
									break;
								}
								break;
							}
							// Modes 3 to 5 show the part as it stands, with dialog styles 4 to 6.
							case 3: {
								Dialog.of(this).show(split[this.dialogPart], null, 4);
								break;
							}
							case 4: {
								Dialog.of(this).show(split[this.dialogPart], null, 5);
								break;
							}
							case 5: {
								Dialog.of(this).show(split[this.dialogPart], null, 6);
								break;
							}
						}
						// The part advances when the move has finished, in any mode other than 1,
						// or when skipTyping is set. After the last part, skipTyping is cleared
						// and the runner moves on.
						if (n12 != 0 || this.dialogMode != 1 || this.skipTyping) {
							++this.dialogPart;
						}
						if (this.dialogPart < length) {
							break;
						}
						this.skipTyping = false;
						scriptRunner.resultCode=(0);
						final ScriptRunner scriptRunner15 = scriptRunner;
						scriptRunner15.pc=(short)(scriptRunner15.pc+1);
						break;
					}
					case 9: {
						// Calls restoreScene once per tick until spawnCount reaches spawnLimit,
						// also stepping projectiles when autoSpawn is set and pulling pickups;
						// spawnCount is not reset here.
						if (this.spawnCount < this.spawnLimit) {
							++this.spawnCount;
							this.tasks.restoreScene(true, true);
							if (this.autoSpawn) {
								this.updateSpawns();
							}
							this.updateSpawnTimers();
							break;
						}
						scriptRunner.resultCode=(0);
						final ScriptRunner scriptRunner16 = scriptRunner;
						scriptRunner16.pc=(short)(scriptRunner16.pc+1);
						break;
					}
					case 10: {
						// Once tasks are idle, allies and player lose interactable, the sprite
						// list is marked for rebuilding, and suspension and blocking end.
						if (this.tasks.isIdle()) {
							for (int n22 = 0; n22 < this.allies.size(); ++n22) {
								final Unit unit2 = (Unit)this.allies.elementAt(n22);
								if (unit2.frames != null) {
									unit2.interactable = false;
								}
							}
							this.player.interactable = false;
							this.player.retreating = false;
							this.dirty |= 0x2;
							this.suspended = false;
							this.scriptBusy = false;
							scriptRunner.resultCode=(0);
							final ScriptRunner scriptRunner17 = scriptRunner;
							scriptRunner17.pc=(short)(scriptRunner17.pc+1);
						}
						break;
					}
					case 11: {
						// focusActor must be set before this step; its turnDone is cleared once
						// the target check passes.
						if (this.tasks.checkTarget()) {
							this.waitingMenu = false;
							this.scriptBusy = false;
							this.focusActor.turnDone = false;
							scriptRunner.resultCode=(0);
							final ScriptRunner scriptRunner18 = scriptRunner;
							scriptRunner18.pc=(short)(scriptRunner18.pc+1);
						}
						break;
					}
					case 12: {
						// While an attack is pending, keys go to screens[0] as a QuestScreen with
						// a 100 ms pause per tick. Afterwards the step switches to code 13 without
						// moving pc.
						if(pendingAttack!=-1){
							final int[] counters2 = this.ticks;
							final int n23 = 0;
							++counters2[n23];
							((QuestScreen)this.screens.elementAt(0)).handleKey(countdown);
							GameCanvas.sleepMs(100);
							break;
						}
						scriptRunner.resultCode=(13);
						break;
					}
					case 13: {
						// Same wait for a pending item, on the world-map screen. Afterwards the
						// slot's progress count is refreshed: type 1 counts stock of the item
						// offset by rank, type 3 counts owned items plus an equipped
						// copy, and other types give 0.
						if(pendingItem!=-1){
							final int[] counters3 = this.ticks;
							final int n24 = 0;
							++counters3[n24];
							BaseScreen.screenIndex = 4;
							((WorldMapScreen)this.screens.elementAt(0)).handleKey(countdown);
							GameCanvas.sleepMs(100);
							break;
						}
						if (this.slotStats[this.slotIndex][0] == 1) {
							if (this.slotStats[this.slotIndex][1] == 1) {
								this.slotStats[this.slotIndex][4] = this.skillValue(this.slotStats[this.slotIndex][2] + this.player.rank, false, false);
							}
							else if (this.slotStats[this.slotIndex][1] == 3) {
								this.slotStats[this.slotIndex][4] = this.skillValue(this.slotStats[this.slotIndex][2], true, true);
							}
							else {
								this.slotStats[this.slotIndex][4] = 0;
							}
						}
						// Live play is recorded as the state to return to once the runner stack
						// empties.
						this.canvas.returnState=(4);
						scriptRunner.resultCode=(0);
						final ScriptRunner scriptRunner19 = scriptRunner;
						scriptRunner19.pc=(short)(scriptRunner19.pc+1);
						break;
					}
				}
				
				break;
			}
			case 19: {
				this.updateSpawns();
				int n25;
				// The key sequence array indexed by keyIndex is null here
				keyCheck: {
					if (countdown != 0) {
						if (countdown == ((byte[]) null)[this.keyIndex]) {
							if (this.keyIndex >= -1) {
								n25 = 1;
								break keyCheck;
							}
							++this.keyIndex;
							this.countdown = 60;
						}
						this.canvas.resetInput();
					}
					// When the countdown runs out, result 2 returns the game to live play below.
					--this.countdown;
					if (this.countdown <= 0) {
						this.countdown = 0;
						n25 = 2;
					}
					else {
						this.dirty |= 0x1;
						n25 = 0;
					}
				}
				if (n25 > 0) {
					this.switchMode(0, 4, true);
					this.canvas.resetInput();
				}
				break;
			}
		}
		// Post-tick work runs only while something is dirty.
		if (this.dirty != 0) {
			// Rebuilds the draw list in depth order from the player, companion and allies; enemies
			// are not inserted.
			if ((this.dirty & 0x2) != 0x0) {
				this.sprites.removeAllElements();
				this.insertActor(this.player);
				this.insertActor(this.companion);
				for (int k2 = 0; k2 < this.allies.size(); ++k2) {
					this.insertActor((Unit)this.allies.elementAt(k2));
				}
			}
			// Message pairs (text, int[]{y, colour}) rise 2 pixels per tick until y reaches
			// screenH - 80, then are removed. Below screenH - 60 the colour value fades with
			// height: on a 320-pixel screen, y = 250 gives 255 * 10 / 30 + 140 = 225. Removing a
			// pair at its own index skips the next pair for this tick.
			final int screenH = GameCanvas.screenH - 30 - 50;
			for (int n27 = 0; n27 < this.player.messages.size() / 2; ++n27) {
				this.dirty |= 0x1;
				// (n27 << 1) + 1 is the int[] half of pair n27.
				final int[] array3 = (int[])this.player.messages.elementAt((n27 << 1) + 1);
				if (array3[0] > screenH) {
					array3[0] -= 2;
					if (array3[0] < GameCanvas.screenH - 60) {
						array3[1] = 255 * (array3[0] - screenH) / 30 + 140;
					}
				}
				else {
					this.player.messages.removeElementAt(n27 << 1);
					this.player.messages.removeElementAt(n27 << 1);
				}
			}
			// Banners scroll and expire by the same rule.
			final int screenH2 = GameCanvas.screenH - 30 - 50;
			for (int n30 = 0; n30 < this.floatingTexts.size() / 2; ++n30) {
				this.dirty |= 0x1;
				final int[] array4 = (int[])this.floatingTexts.elementAt((n30 << 1) + 1);
				if (array4[0] > screenH2) {
					array4[0] -= 2;
					if (array4[0] < GameCanvas.screenH - 60) {
						array4[1] = 255 * (array4[0] - screenH2) / 30 + 140;
					}
				}
				else {
					this.floatingTexts.removeElementAt(n30 << 1);
					this.floatingTexts.removeElementAt(n30 << 1);
				}
			}
			// Each queued entry's counter grows by one per dirty tick.
			for (int n33 = 0; n33 < this.rankEntries.size() / 2; ++n33) {
				this.dirty |= 0x1;
				final int[] array5 = (int[])this.rankEntries.elementAt((n33 << 1) + 1);
				++array5[0];
			}
			return false;
		}
		return false;
	}
	
	protected final boolean canContinue() {
		// False only during live play (state 4).
		return this.switchMode(0, 0, false) != 4;
	}
	
	final boolean initLevel() {
		// Starts a new game: all stage visits and counters are forgotten, and state 16 makes the
		// first update launch script 1.
		for (int i = 0; i < this.visited.length; ++i) {
			this.visited[i] = null;
		}

		for (int j = 0; j < this.ticks.length; ++j) {
			this.ticks[j] = 0;
		}
		this.idle = false;
		this.switchMode(0, 16, true);
		// createHelpers must come before startScript, which goes through tasks.
		this.createHelpers();
		this.player = new PlayerState(this);
		this.companion = new Companion(this);
		this.tasks.startScript(0, false);
		// Record counts are taken as size / 2 - 1 for each definition vector. stock holds item
		// rows followed by monster rows, and rank marks where the monster rows start.
		this.player.equipment=(new short[this.canvas.materialData.size() / 2 - 1][5]);
		this.player.stock=(new short[this.canvas.consumableData.size() / 2 - 1 + this.canvas.stoneData.size() / 2 - 1][5]);
		this.player.rank=((short)(this.canvas.consumableData.size() / 2 - 1));
		this.player.npcTypeCount=((short)(this.canvas.equipData.size() / 2 - 1));
		this.player.shopStock = new short[this.canvas.eventDefs.size() / 2 - 1][5];
		this.player.side();
		// The pet's base stats: unit record 5, once a game; food and points add to them.
		this.companion.loadStats(1, 5, false);
		this.companion.reset();
		BaseScreen.subMode = 0;
		// Each of the 60 slots takes columns 1 to 3 from the stageDefs rows whose column 0 equals
		// the slot id. A later matching row overwrites an earlier one, and slots with no matching
		// row keep their old values apart from [0].
		for (int k = 0; k < this.slotStats.length; ++k) {
			this.slotStats[k][0] = 0;
			for (int n = 0; n <= this.canvas.stageDefs.size() / 2 - 2; ++n) {
				if (GameCanvas.readPackedValue(this.canvas.stageDefs, n, 0, 0, null, false) == k) {
					this.slotStats[k][0] = 0;
					this.slotStats[k][1] = (byte)GameCanvas.readPackedValue(this.canvas.stageDefs, n, 1, 0, null, false);
					this.slotStats[k][2] = (byte)GameCanvas.readPackedValue(this.canvas.stageDefs, n, 2, 0, null, false);
					this.slotStats[k][3] = (byte)GameCanvas.readPackedValue(this.canvas.stageDefs, n, 3, 0, null, false);
					this.slotStats[k][4] = 0;
				}
			}
		}
		this.canvas.loadSound(21);
		this.canvas.loadSound(22);
		this.canvas.loadSound(23);
		this.canvas.loadSound(24);
		this.canvas.loadSound(25);
		for (int l = 0; l < this.canvas.stateTable.length; ++l) {
			this.canvas.stateTable[l] = 0;
		}
		this.killCount = 0;
		this.goldCount = 0;
		this.questCount = 0;
		this.craftCount = 0;
		this.cardCount = 0;
		for (int n2 = 0; n2 < this.stageVisited.length; ++n2) {
			this.stageVisited[n2] = 0;
		}
		for (int n3 = 0; n3 < this.collected.length; ++n3) {
			this.collected[n3] = 0;
		}
		for (int n4 = 0; n4 < this.achievementDone.length; ++n4) {
			this.achievementDone[n4] = 0;
		}
		this.achievementPoints = 0;
		// Shop rows come from eventDefs: column 0 is the kind (0 means empty), column 1 an id read
		// as an unsigned byte (-56 becomes 200), and column 2 is copied as it is. Kinds 1, 2 and 3
		// then copy two columns from the npc, monster or item record with that id.
		for (int n5 = 0; n5 < this.player.shopStock.length; ++n5) {
			final byte b = (byte)GameCanvas.readPackedValue(this.canvas.eventDefs, n5, 0, 0, null, false);
			short n6 = (byte)GameCanvas.readPackedValue(this.canvas.eventDefs, n5, 1, 0, null, false);
			if (n6 < 0) {
				n6 += 256;
			}
			final byte b2 = (byte)GameCanvas.readPackedValue(this.canvas.eventDefs, n5, 2, 0, null, false);
			this.player.shopStock[n5][0] = b;
			if (this.player.shopStock[n5][0] != 0) {
				this.player.shopStock[n5][1] = n6;
				this.player.shopStock[n5][2] = b2;
				if (this.player.shopStock[n5][0] == 1) {
					this.player.shopStock[n5][3] = (short)GameCanvas.readPackedValue(this.canvas.equipData, this.player.shopStock[n5][1], 1, 0, null, false);
					this.player.shopStock[n5][4] = (short)GameCanvas.readPackedValue(this.canvas.equipData, this.player.shopStock[n5][1], 14, 0, null, false);
				}
				else if (this.player.shopStock[n5][0] == 2) {
					this.player.shopStock[n5][3] = (short)GameCanvas.readPackedValue(this.canvas.stoneData, this.player.shopStock[n5][1], 2, 0, null, false);
					this.player.shopStock[n5][4] = (short)GameCanvas.readPackedValue(this.canvas.stoneData, this.player.shopStock[n5][1], 6, 0, null, false);
				}
				else if (this.player.shopStock[n5][0] == 3) {
					this.player.shopStock[n5][3] = (short)GameCanvas.readPackedValue(this.canvas.consumableData, this.player.shopStock[n5][1], 1, 0, null, false);
					this.player.shopStock[n5][4] = (short)GameCanvas.readPackedValue(this.canvas.consumableData, this.player.shopStock[n5][1], 14, 0, null, false);
				}
			}
		}
		this.canvas.sessionFlag=(false);
		this.player.skillLevel=(0);
		this.player.eventFlag=(false);
		for (int n7 = 0; n7 < this.unlocks.length; ++n7) {
			this.unlocks[n7] = 0;
		}
		// The player starts hidden, which also keeps the minimap and banners from drawing.
		this.player.hidden=(true);
		this.rewardPending=(false);
		this.canvas.preloadMaps(true);
		return true;
	}
	
	final void createHelpers() {
		// Rebuilt for every new game; SceneBinder.bind runs only after tasks and spawner exist.
		this.tasks = new ScriptRunner(this);
		this.spawner = new ScreenRenderer(this);
		SceneBinder.bind(this.canvas, this);
	}
	
	final boolean leaveStage() {
		// Asks for confirmation with host string 6; if the player declines, nothing changes.
		if (Dialog.of(this).confirm(this.canvas.getString(6, -1), 0)) {
			this.canvas.releaseSession(this);
			// Drops the effects, minimap images, dialog and player. player is null afterwards, so
			// initLevel must run again before anything reads it.
			if (this.effects != null) {
				this.effects = null;
			}
			if (this.minimapImage != null) {
				this.minimapImage = null;
			}
			if (this.minimapImageLarge != null) {
				this.minimapImageLarge = null;
			}
			Dialog.of(this);
			Dialog.close();
			this.player = null;
			this.canvas.clearLists();
			System.gc();
			return true;
		}
		return false;
	}
	
	protected final int random(final int n) {
		// Remainder of the absolute value of a draw, with n of 0 or less giving 0; random(100)
		// < 30 serves as a 30 percent roll.
		final int abs = Math.abs(this.random.nextInt());
		if (n > 0) {
			return abs % n;
		}
		return 0;
	}
	
	final void render(final Graphics graphics) {
		// While paused nothing is drawn, and dirty stays set for the next frame.
		if (pauseFlag){
			return;
		}
		// The world is repainted only when bit 0 or bit 1 is set; otherwise only the menu and
		// overlays below are drawn.
		if ((this.dirty & 0x3) != 0x0) {
			if (!this.paintBlocked && this.effects != null) {
				graphics.setColor(0);
				graphics.fillRect(0, 0, GameCanvas.screenW, GameCanvas.screenH);
				this.effects.paintBack(graphics);
				// paintMid returning true skips the front and sky layers, and paintFront returning
				// true skips only the sky.
				if (!this.effects.paintMid(graphics)) {
					if (!this.effects.paintFront(graphics)) {
						this.effects.paintSky(graphics);
					}
				}
				// Each pickup marker draws an icon chosen by type [3]: 4 uses frame 21, 5 a
				// monster record column, 6 an item column, 7 a prop column, and others an npc
				// column. The icon is offset by -8 in each axis from the marker position plus the
				// camera offset.
				for (int i = 0; i < this.spawner.markers.size(); ++i) {
					final short[] array = (short[])this.spawner.markers.elementAt(i);
					byte n2;
					if (array[3] == 4) {
						n2 = 21;
					}
					else if (array[3] == 5) {
						n2 = (byte)GameCanvas.readPackedValue(this.canvas.stoneData, array[0], 6, 0, null, false);
					}
					else if(array[3] == 6){
						n2 = (byte)GameCanvas.readPackedValue(this.canvas.consumableData, array[0], 14, 0, null, false);
					}					
					else if(array[3] == 7){
						n2 = (byte)GameCanvas.readPackedValue(this.canvas.materialData, array[0], 10, 0, null, false);
					}
					else {
						n2 = (byte)GameCanvas.readPackedValue(this.canvas.equipData, array[0], 14, 0, null, false);
					}
					this.canvas.drawSprite(graphics, this.canvas.icons, array[1] + this.viewState[6] - 8, array[2] + this.viewState[7] - 8, 9, n2, this.viewBounds);
				}
				this.effects.paintOver(graphics);
				// The shake timer counts down once per repainted frame, and a positive shake power
				// shifts the graphics origin for the rest of this frame.
				if (this.effects.shakeTimer > 0) {
					final EffectLayer effects = this.effects;
					--effects.shakeTimer;
				}
				if (this.effects.shakePower > 0) {
					graphics.translate(-this.effects.shakeX, -this.effects.shakeY);
				}
				final Graphics g = graphics;
				// Weather is drawn only when not fading out, with the kind recomputed from
				// stageId.
				if (this.effectPool != null && !this.effects.fadeOut) {
					int n3 = 0;
					if ((this.stageId < 2 || this.stageId > 3) && (this.stageId < 13 || this.stageId > 15) && this.stageId != 18) {}
					else {
						n3 = 2;
					}
					if ((this.stageId < 20 || this.stageId > 22) && (this.stageId < 26 || this.stageId > 28)) {}
					else {
						n3 = 1;
					}
					for (int j = 0; j < this.effectPool.length; ++j) {
						this.effectPool[j].paint(g, n3);
					}
				}
				final Graphics g2 = graphics;
				// When shown and the player is visible, the minimap draws over the world with
				// kind-50 enemies in red and the player in blue, at origin + tile * zoom * scale /
				// 2. With scale 4 and zoom 2, tile (10, 5) lands at (41, 21) as a 4-pixel dot;
				// other settings use 2-pixel dots.
				if (!this.player.hidden && this.minimapMode != 0) {
					if (this.minimapMode == 1) {
						g2.drawImage(this.minimapImage, 0, 0, 0);
					}
					else {
						g2.drawImage(this.minimapImageLarge, 0, 0, 0);
					}
					g2.setColor(16711680);
					for (int k = 0; k < this.enemies.size(); ++k) {
						final Unit unit;
						if (((unit = (Unit)this.enemies.elementAt(k)).packedState >> 4 & 0x3F) == 50) {
							g2.fillRect(this.mapOriginX + unit.state[0] * this.minimapZoom * this.minimapScale / 2, this.mapOriginY + unit.state[1] * this.minimapZoom * this.minimapScale / 2, (this.minimapScale > 2 && this.minimapZoom == 2) ? 4 : 2, (this.minimapScale > 2 && this.minimapZoom == 2) ? 4 : 2);
						}
					}
					g2.setColor(255);
					g2.fillRect(this.mapOriginX + this.player.state[0] * this.minimapZoom * this.minimapScale / 2, this.mapOriginY + this.player.state[1] * this.minimapZoom * this.minimapScale / 2, (this.minimapScale > 2 && this.minimapZoom == 2) ? 4 : 2, (this.minimapScale > 2 && this.minimapZoom == 2) ? 4 : 2);
				}
				this.player.drawHud(graphics);
				final Graphics g3 = graphics;
				if (!this.player.hidden && !this.hudHidden) {
					// Only the first banner pair is drawn, in a frame box at y 75; its text shows
					// once its y is at or above screenH - 30.
					for (int l = 0; l < this.floatingTexts.size() / 2; ++l) {
						if (l == 0) {
							this.canvas.drawBox(g3, -20, 75, GameCanvas.screenW + 40, 30, 1248525, 12, 12, 1, 8, 0);
						}
						if (l > 0) {
							break;
						}
						final int[] array2;
						if ((array2 = (int[])this.floatingTexts.elementAt(1))[0] <= GameCanvas.screenH - 30) {
							GameCanvas.drawOutlineText(this.floatingTexts.elementAt(0).toString(), GameCanvas.screenW / 2, 75 + (30 - this.canvas.font.getHeight()) / 2, g3, 16777215, 0, 17);
						}
					}
				}
				// Progress bar width scales counters[1] over counters[0]: 3 of 10 on a 240-pixel
				// screen fills 228 * 3 / 10 = 68 pixels. counters[0] must be non-zero.
				if (this.player.charged) {
					graphics.setColor(0);
					graphics.drawRect(5, GameCanvas.screenH - 85, GameCanvas.screenW - 11, 10);
					graphics.setColor(16711680);
					graphics.fillRect(6, GameCanvas.screenH - 84, (GameCanvas.screenW - 12) * this.player.counters[1] / this.player.counters[0], 9);
					graphics.setFont(this.canvas.font);
					GameCanvas.drawTwoToneText(this.player.title, GameCanvas.screenW / 2 - this.canvas.font.stringWidth(this.player.title) / 2, GameCanvas.screenH - 86, graphics, 16777215, 0, 36);
				}
				this.player.getClass();
				this.effects.paintFade(graphics);
			}
		}
		// An open menu is painted over the world, and render returns before clearing dirty,
		// so the world is redrawn under the menu every frame.
		if (BaseScreen.screenIndex != -1) {
			if (this.screens == null || this.screens.size() == 0) {
				return;
			}
			this.paintBlocked=(false);
			switch (BaseScreen.screenIndex) {
				case 0: {
					((StatsCanvas)this.screens.elementAt(0)).paint(graphics);
					break;
				}
				case 1: {
					((ForgePanel)this.screens.elementAt(0)).paint(graphics);
					break;
				}
				case 2: {
					((SkillScreen)this.screens.elementAt(0)).paint(graphics);
					break;
				}
				case 3: {
					((EnhanceScreen)this.screens.elementAt(0)).paint(graphics);
					break;
				}
				case 4: {
					((WorldMapScreen)this.screens.elementAt(0)).paint(graphics);
					break;
				}
				case 5: {
					((QuestScreen)this.screens.elementAt(0)).paint(graphics);
					break;
				}
				case 6: {
					((StatAllocScreen)this.screens.elementAt(0)).paint(graphics);
					break;
				}
				case 7: {
					((ReputationScreen)this.screens.elementAt(0)).paint(graphics);
					break;
				}
				case 8: {
					((OptionListScreen)this.screens.elementAt(0)).paint(graphics);
					break;
				}
				case 9: {
					((AchievementScreen)this.screens.elementAt(0)).paint(graphics);
					break;
				}
				case 10: {
					((PetMenu)this.screens.elementAt(0)).paint(graphics);
					break;
				}
			}
			return;
		}
		if (this.switchMode(0, 0, false) == 19) {
			this.canvas.drawSprite(graphics, this.canvas.icons, GameCanvas.screenW / 2, GameCanvas.screenH / 2 - 80, 7, ((byte[]) null)[this.keyIndex] - 48, null);
			graphics.setColor(16777215);
			graphics.drawRect(GameCanvas.screenW / 2 - 40, GameCanvas.screenH / 2 - 60, 80, 5);
			graphics.setColor(65280);
			graphics.fillRect(GameCanvas.screenW / 2 - 39, GameCanvas.screenH / 2 + 1 - 60, 79 * this.countdown / 60, 4);
		}
		// A fade-out covers everything in black.
		if (this.effects.fadeOut) {
			graphics.setColor(0);
			graphics.fillRect(0, 0, GameCanvas.screenW, GameCanvas.screenH);
		}
		// Only a pass with no menu open reaches here and clears the dirty bits.
		this.dirty=(0);
	}
	
	/**
	 * Reads or writes one entry of a stage's visit flags; 7 when out of range
	 */
	final byte visitFlag(int n, final int n2, final int n3, final boolean b) {
		// A negative stage means the current one, stored by enterStage in field 2 of ticks[1].
		if (n < 0) {
			n = this.switchMode(2, 0, false);
		}
		final byte[] flags;
		// 7 is returned for a stage never entered and for an index outside its flag array.
		if ((flags = this.visited[n]) == null) {
			return 7;
		}
		if (n2 >= 0 && n2 < flags.length) {
			if (flags == null) {
				return 0;
			}
			// A write stores n3 as a byte and returns 0; a read returns the stored flag.
			if (b) {
				flags[n2] = (byte)n3;
				return 0;
			}
			return flags[n2];
		}
		return 7;
	}
	
	final int switchMode(final int index, final int value, final boolean write) {
		// Fields 0 to 3 are bytes of ticks[1] at bit index * 8; writing 4 to field 0 clears
		// bits 0 to 7 and ORs in 4, and field 2 occupies bits 16 to 23. The value is not masked,
		// so callers must pass 0 to 255 or higher fields are overwritten. Higher indexes use
		// 16-bit slots of ticks[2] shifted by index * 16. Reads return the field, and writes
		// return 0.
		int n = 0;
		if (write) {
			if (index < 4) {
				final int n2 = index << 3;
				final int[] counters = this.ticks;
				final int n3 = 1;
				counters[n3] &= ~(255 << n2);
				final int[] counters2 = this.ticks;
				final int n4 = 1;
				counters2[n4] |= value << n2;
			}
			else {
				final int n5 = index << 4;
				final int[] counters3 = this.ticks;
				final int n6 = 2;
				counters3[n6] &= ~(65535 << n5);
				final int[] counters4 = this.ticks;
				final int n7 = 2;
				counters4[n7] |= value << n5;
			}
		}
		else if (index < 4) {
			n = (this.ticks[1] >> (index << 3) & 0xFF);
		}
		else {
			n = (this.ticks[2] >> (index << 4) & 0xFFFF);
		}
		return n;
	}
	
	final byte skillValue(final int n, final boolean b, final boolean b2) {
		// With b, counts the player's item entries whose id is n, and with b2 adds one if any of
		// the six slots attributes[15] to [20] holds n + 1. Without b, returns the stock count of
		// row n. The result is a byte, so counts above 127 wrap.
		byte b3 = 0;
		if (b) {
			for (int i = 0; i < this.player.items.size(); ++i) {
				if (n == ((short[])this.player.items.elementAt(i))[0]) {
					++b3;
				}
			}
			if (b2) {
				for (int j = 0; j < 6; ++j) {
					if (n == this.player.attributes[j + 15] - 1) {
						return (byte)(b3 + 1);
					}
				}
			}
		}
		else {
			b3 = (byte)this.player.stock[n][2];
		}
		return b3;
	}
	
	static int refineBonus(final int n) {
		// Sum 1 + 2 + ... + n, so 4 gives 10; n of 0 or less gives 0.
		int n2 = 0;
		if (n > 0) {
			n2 = 0;
			for (int i = 0; i < n; ++i) {
				n2 += i + 1;
			}
			return n2;
		}
		return n2;
	}
	
	protected final void updateMinimapScale() {
		// Mode 0 keeps the previous zoom; mode 1 uses zoom 1 for the small image, and any other
		// mode uses zoom 2 for the large one.
		if (this.minimapMode == 0) {
			return;
		}
		if (this.minimapMode == 1) {
			this.minimapZoom = 1;
		}
		else {
			this.minimapZoom = 2;
		}
	}
	
	private void buildMinimap() {
		// Scale is 4 pixels per tile for maps up to 40 by 40, 2 for maps up to 80 by 80, and 1
		// otherwise. The small image uses half that per tile and the large image the full scale,
		// each with a 1-pixel border, so a 30 by 20 map at scale 4 gives 62 by 42 and 122 by 82.
		if (this.mapGrid[0].length <= 80 && this.mapGrid.length <= 80) {
			if (this.mapGrid[0].length <= 40 && this.mapGrid.length <= 40) {
				this.minimapScale = 4;
			}
			else {
				this.minimapScale = 2;
			}
		}
		else {
			this.minimapScale = 1;
		}
		this.mapHalfW = (this.mapGrid[0].length * this.minimapScale + 1) / 2;
		this.mapHalfH = (this.mapGrid.length * this.minimapScale + 1) / 2;
		this.mapOriginX = 1;
		this.mapOriginY = 1;
		this.mapBufW = this.mapHalfW;
		this.mapBufH = this.mapHalfH;
		this.minimapImage = Image.createImage(this.mapBufW + 2, this.mapBufH + 2);
		this.minimapGraphics = this.minimapImage.getGraphics();
		this.mapBufW = this.mapHalfW << 1;
		this.mapBufH = this.mapHalfH << 1;
		this.minimapImageLarge = Image.createImage(this.mapBufW + 2, this.mapBufH + 2);
		this.minimapGraphicsLarge = this.minimapImageLarge.getGraphics();
		this.minimapGraphics.setColor(0);
		this.minimapGraphicsLarge.setColor(0);
		// Each blocked tile quarter becomes a dot at the matching corner, with quarters in the
		// same order as findUnitAt's offsets. In the large image the coordinates are doubled, and
		// dots grow to 3 by 3 pixels when scale is above 2.
		for (int i = 0; i < this.mapGrid.length; ++i) {
			for (int j = 0; j < this.mapGrid[0].length; ++j) {
				final int int1;
				if ((int1 = ((this.mapGrid[i][j] >> this.header[1] & this.bitMasks[0]) << 1)) < 2 || (this.tileFlags[int1 - 1] & 0xF) != 0x0) {
					for (int k = 0; k < 4; ++k) {
						if (((int1 < 2 ? 15 : this.tileFlags[int1 - 1]) >> k & 0x1) == 0x1) {
							switch (k) {
								case 0: {
									this.minimapGraphics.drawRect(this.mapOriginX + j * this.minimapScale / 2, this.mapOriginY + i * this.minimapScale / 2, 0, 0);
									this.minimapGraphicsLarge.drawRect(this.mapOriginX + (j << 1) * this.minimapScale / 2, this.mapOriginY + (i << 1) * this.minimapScale / 2, (this.minimapScale > 2) ? 2 : 0, (this.minimapScale > 2) ? 2 : 0);
									break;
								}
								case 1: {
									this.minimapGraphics.drawRect(this.mapOriginX + j * this.minimapScale / 2 + 1, this.mapOriginY + i * this.minimapScale / 2, 0, 0);
									this.minimapGraphicsLarge.drawRect(this.mapOriginX + (j << 1) * this.minimapScale / 2 + 1, this.mapOriginY + (i << 1) * this.minimapScale / 2, (this.minimapScale > 2) ? 2 : 0, (this.minimapScale > 2) ? 2 : 0);
									break;
								}
								case 2: {
									this.minimapGraphics.drawRect(this.mapOriginX + j * this.minimapScale / 2 + 1, this.mapOriginY + i * this.minimapScale / 2 + 1, 0, 0);
									this.minimapGraphicsLarge.drawRect(this.mapOriginX + (j << 1) * this.minimapScale / 2 + 1, this.mapOriginY + (i << 1) * this.minimapScale / 2 + 1, (this.minimapScale > 2) ? 2 : 0, (this.minimapScale > 2) ? 2 : 0);
									break;
								}
								case 3: {
									this.minimapGraphics.drawRect(this.mapOriginX + j * this.minimapScale / 2, this.mapOriginY + i * this.minimapScale / 2 + 1, 0, 0);
									this.minimapGraphicsLarge.drawRect(this.mapOriginX + (j << 1) * this.minimapScale / 2, this.mapOriginY + (i << 1) * this.minimapScale / 2 + 1, (this.minimapScale > 2) ? 2 : 0, (this.minimapScale > 2) ? 2 : 0);
									break;
								}
							}
						}
					}
				}
			}
		}
		// Kind-40 enemies are drawn into the same quarter positions, chosen by the signs of their
		// bounds.
		for (int l = 0; l < this.enemies.size(); ++l) {
			final Unit unit;
			if (((unit = (Unit)this.enemies.elementAt(l)).packedState >> 4 & 0x3F) == 40) {
				if (unit.bounds[0] < 0 && unit.bounds[1] < 0) {
					this.minimapGraphics.drawRect(this.mapOriginX + unit.state[0] * this.minimapScale / 2, this.mapOriginY + unit.state[1] * this.minimapScale / 2, 0, 0);
					this.minimapGraphicsLarge.drawRect(this.mapOriginX + (unit.state[0] << 1) * this.minimapScale / 2, this.mapOriginY + (unit.state[1] << 1) * this.minimapScale / 2, (this.minimapScale > 2) ? 2 : 0, (this.minimapScale > 2) ? 2 : 0);
				}
				if (unit.bounds[2] > 0 && unit.bounds[1] < 0) {
					this.minimapGraphics.drawRect(this.mapOriginX + unit.state[0] * this.minimapScale / 2 + 1, this.mapOriginY + unit.state[1] * this.minimapScale / 2, 0, 0);
					this.minimapGraphicsLarge.drawRect(this.mapOriginX + (unit.state[0] << 1) * this.minimapScale / 2 + 1, this.mapOriginY + (unit.state[1] << 1) * this.minimapScale / 2, (this.minimapScale > 2) ? 2 : 0, (this.minimapScale > 2) ? 2 : 0);
				}
				if (unit.bounds[2] > 0 && unit.bounds[3] > 0) {
					this.minimapGraphics.drawRect(this.mapOriginX + unit.state[0] * this.minimapScale / 2 + 1, this.mapOriginY + unit.state[1] * this.minimapScale / 2 + 1, 0, 0);
					this.minimapGraphicsLarge.drawRect(this.mapOriginX + (unit.state[0] << 1) * this.minimapScale / 2 + 1, this.mapOriginY + (unit.state[1] << 1) * this.minimapScale / 2 + 1, (this.minimapScale > 2) ? 2 : 0, (this.minimapScale > 2) ? 2 : 0);
				}
				if (unit.bounds[0] < 0 && unit.bounds[3] > 0) {
					this.minimapGraphics.drawRect(this.mapOriginX + unit.state[0] * this.minimapScale / 2, this.mapOriginY + unit.state[1] * this.minimapScale / 2 + 1, 0, 0);
					this.minimapGraphicsLarge.drawRect(this.mapOriginX + (unit.state[0] << 1) * this.minimapScale / 2, this.mapOriginY + (unit.state[1] << 1) * this.minimapScale / 2 + 1, (this.minimapScale > 2) ? 2 : 0, (this.minimapScale > 2) ? 2 : 0);
				}
			}
		}
		this.minimapGraphics.drawRect(0, 0, this.mapHalfW + 1, this.mapHalfH + 1);
		this.minimapGraphicsLarge.drawRect(0, 0, this.mapBufW + 1, this.mapBufH + 1);
		// Both images are passed through tintImage with canvas.colorMask.
		this.minimapImage = tintImage(this.minimapImage, 100, this.canvas.colorMask);
		this.minimapImageLarge = tintImage(this.minimapImageLarge, 100, this.canvas.colorMask);
		this.updateMinimapScale();
	}
	
	/**
	 * Makes pixels of the given color transparent and gives all others a fixed alpha
	 */
	private static Image tintImage(final Image image, final int n, final int n2) {
		// Pixels equal to n2 become fully transparent, and every other pixel keeps its RGB with
		// alpha 100 of 255; the result is a new image built with alpha processing.
		final int width = image.getWidth();
		final int height = image.getHeight();
		final int[] array;
		image.getRGB(array = new int[width * height], 0, width, 0, 0, width, height);
		for (int i = 0; i < array.length; ++i) {
			if (array[i] != n2) {
				array[i] &= 16777215;
				array[i] |= 100 << 24;
			}
			else {
				array[i]=(0);
			}
		}
		return Image.createRGBImage(array, width, height, true);
	}
	
	final void setFlag(final int lastAchievement, final boolean b) {
		// Grants achievement lastAchievement once if its condition holds: it is marked done and
		// recorded, rewardPending is set, and its reward is added to achievementPoints. A second
		// call for an id already granted changes nothing. Ids must be 0 to 39, the length of the
		// reward table.
		switch (lastAchievement) {
			case 0: {
				// Achievements 0 and 1 need killCount of 50 and 500.
				if (this.killCount >= 50 && this.achievementDone[lastAchievement] == 0) {
					this.achievementDone[lastAchievement]=(1);
					this.lastAchievement=(lastAchievement);
					this.rewardPending=(true);
					this.achievementPoints+=this.achievementRewards[lastAchievement];
					break;
				}
				break;
			}
			case 1: {
				if (this.killCount >= 500 && this.achievementDone[lastAchievement] == 0) {
					this.achievementDone[lastAchievement]=(1);
					this.lastAchievement=(lastAchievement);
					this.rewardPending=(true);
					this.achievementPoints+=this.achievementRewards[lastAchievement];
					break;
				}
				break;
			}
			case 2: {
				// Achievements 2 and 3 need player.gold of 10000 and 50000.
				if (this.player.gold >= 10000 && this.achievementDone[lastAchievement] == 0) {
					this.achievementDone[lastAchievement]=(1);
					this.lastAchievement=(lastAchievement);
					this.rewardPending=(true);
					this.achievementPoints+=this.achievementRewards[lastAchievement];
					break;
				}
				break;
			}
			case 3: {
				if (this.player.gold >= 50000 && this.achievementDone[lastAchievement] == 0) {
					this.achievementDone[lastAchievement]=(1);
					this.lastAchievement=(lastAchievement);
					this.rewardPending=(true);
					this.achievementPoints+=this.achievementRewards[lastAchievement];
					break;
				}
				break;
			}
			case 12: {
				// Achievement 12 needs every stageVisited flag, all 60 stage ids.
				boolean b2 = true;
				for (int i = 0; i < this.stageVisited.length; ++i) {
					if (this.stageVisited[i] == 0) {
						b2=(false);
					}
				}
				if (b2 && this.achievementDone[lastAchievement] == 0) {
					this.achievementDone[lastAchievement]=(1);
					this.lastAchievement=(lastAchievement);
					this.rewardPending=(true);
					this.achievementPoints+=this.achievementRewards[lastAchievement];
					break;
				}
				break;
			}
			case 16: {
				// Achievements 16 to 21 need attributes[25] of at least 10, 30, 50, 100, 175 and
				// 255.
				if (this.player.attributes[25] >= 10 && this.achievementDone[lastAchievement] == 0) {
					this.achievementDone[lastAchievement]=(1);
					this.lastAchievement=(lastAchievement);
					this.rewardPending=(true);
					this.achievementPoints+=this.achievementRewards[lastAchievement];
					break;
				}
				break;
			}
			case 17: {
				if (this.player.attributes[25] >= 30 && this.achievementDone[lastAchievement] == 0) {
					this.achievementDone[lastAchievement]=(1);
					this.lastAchievement=(lastAchievement);
					this.rewardPending=(true);
					this.achievementPoints+=this.achievementRewards[lastAchievement];
					break;
				}
				break;
			}
			case 18: {
				if (this.player.attributes[25] >= 50 && this.achievementDone[lastAchievement] == 0) {
					this.achievementDone[lastAchievement]=(1);
					this.lastAchievement=(lastAchievement);
					this.rewardPending=(true);
					this.achievementPoints+=this.achievementRewards[lastAchievement];
					break;
				}
				break;
			}
			case 19: {
				if (this.player.attributes[25] >= 100 && this.achievementDone[lastAchievement] == 0) {
					this.achievementDone[lastAchievement]=(1);
					this.lastAchievement=(lastAchievement);
					this.rewardPending=(true);
					this.achievementPoints+=this.achievementRewards[lastAchievement];
					break;
				}
				break;
			}
			case 20: {
				if (this.player.attributes[25] >= 175 && this.achievementDone[lastAchievement] == 0) {
					this.achievementDone[lastAchievement]=(1);
					this.lastAchievement=(lastAchievement);
					this.rewardPending=(true);
					this.achievementPoints+=this.achievementRewards[lastAchievement];
					break;
				}
				break;
			}
			case 21: {
				if (this.player.attributes[25] >= 255 && this.achievementDone[lastAchievement] == 0) {
					this.achievementDone[lastAchievement]=(1);
					this.lastAchievement=(lastAchievement);
					this.rewardPending=(true);
					this.achievementPoints+=this.achievementRewards[lastAchievement];
					break;
				}
				break;
			}
			case 25: {
				// Achievement 25 needs questCount of 10.
				if (this.questCount >= 10 && this.achievementDone[lastAchievement] == 0) {
					this.achievementDone[lastAchievement]=(1);
					this.lastAchievement=(lastAchievement);
					this.rewardPending=(true);
					this.achievementPoints+=this.achievementRewards[lastAchievement];
					break;
				}
				break;
			}
			case 23:
			case 24:
			case 26:
			case 30:
			case 31:
			case 33: {
				// These ids, and any id not listed, are granted on the first call.
				if (this.achievementDone[lastAchievement] == 0) {
					this.achievementDone[lastAchievement]=(1);
					this.lastAchievement=(lastAchievement);
					this.rewardPending=(true);
					this.achievementPoints+=this.achievementRewards[lastAchievement];
					break;
				}
				break;
			}
			case 28: {
				// Achievements 28 and 29 need craftCount and cardCount of 99.
				if (this.craftCount >= 99 && this.achievementDone[lastAchievement] == 0) {
					this.achievementDone[lastAchievement]=(1);
					this.lastAchievement=(lastAchievement);
					this.rewardPending=(true);
					this.achievementPoints+=this.achievementRewards[lastAchievement];
					break;
				}
				break;
			}
			case 29: {
				if (this.cardCount >= 99 && this.achievementDone[lastAchievement] == 0) {
					this.achievementDone[lastAchievement]=(1);
					this.lastAchievement=(lastAchievement);
					this.rewardPending=(true);
					this.achievementPoints+=this.achievementRewards[lastAchievement];
					break;
				}
				break;
			}
			case 32: {
				// Achievement 32 needs every collected flag.
				boolean b3 = true;
				for (int j = 0; j < this.collected.length; ++j) {
					if (this.collected[j] == 0) {
						b3=(false);
					}
				}
				if (b3 && this.achievementDone[lastAchievement] == 0) {
					this.achievementDone[lastAchievement]=(1);
					this.lastAchievement=(lastAchievement);
					this.rewardPending=(true);
					this.achievementPoints+=this.achievementRewards[lastAchievement];
					break;
				}
				break;
			}
			case 34: {
				// Achievement 34 needs goldCount of 50, a counter separate from player.gold.
				if (this.goldCount >= 50 && this.achievementDone[lastAchievement] == 0) {
					this.achievementDone[lastAchievement]=(1);
					this.lastAchievement=(lastAchievement);
					this.rewardPending=(true);
					this.achievementPoints+=this.achievementRewards[lastAchievement];
					break;
				}
				break;
			}
			default: {
				if (this.achievementDone[lastAchievement] == 0) {
					this.achievementDone[lastAchievement]=(1);
					this.lastAchievement=(lastAchievement);
					this.rewardPending=(true);
					this.achievementPoints+=this.achievementRewards[lastAchievement];
					break;
				}
				break;
			}
		}
	}
}
