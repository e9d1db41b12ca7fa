/*
 * Runs one play session of a tile-based action game. initLevel starts a new game and creates the
 * player, companion and helpers. enterStage loads a map through the host canvas, sizes its tiles,
 * places the player and companion, and turns packed map cells into enemy and ally units; update
 * and render are then called every frame. Control is a small state machine held in field 0 of
 * ticks[1] and reached through stateField: state 4 is live play, states 6 to 15 and 17 drive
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
	 * Rows of five bytes per slot, filled from questData by initLevel; [4] holds a progress count
	 * that script state 13 recomputes.
	 */
	protected byte[][] slotStats;
	/**
	 * [0] counts update calls, [1] packs four byte fields (field 0 is the game state, field 2 the
	 * current stage), and [2] packs 16-bit fields, all reached through stateField.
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
	 * Scroll centre and goal for scripted moves: targetX/Y is the current scroll centre, which
	 * script states 7 and 8 pass to tasks.moveToward as its start and which it steps;
	 * scrollGoalX/Y is the goal point that state 7 moves it to.
	 */
	public short targetX;
	public short targetY;
	public short scrollGoalX;
	public short scrollGoalY;
	public Unit focusActor;
	public boolean targetReached;
	public int pursueState;
	/**
	 * Script state 9 calls tasks.redrawFrame once per tick until spawnCount reaches spawnLimit.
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
	protected byte[] statusDurations;
	/**
	 * Both hold -1 when nothing is pending; while one is not -1, script states 12 and 13 keep
	 * forwarding keys to the quest and world-map screens.
	 */
	protected byte offeredQuest;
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
	protected boolean awaitingActionEnd;
	/**
	 * Set when checkAchievement grants an achievement; lastAchievement records which one.
	 */
	protected boolean rewardPending;
	protected int lastRoll;
	protected int lastAchievement;
	protected short achievementPoints;
	/**
	 * One done flag per achievement id; set once by checkAchievement and cleared only by
	 * initLevel.
	 */
	protected byte[] achievementDone;
	/**
	 * This and the next two arrays run in parallel, indexed by achievement id with 40 entries
	 * each: names, descriptions and the reward points added to achievementPoints.
	 */
	protected String[] achievementNames;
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
	protected short forgeCount;
	protected short killCount;
	protected short comboCount;
	protected short arenaWins;
	protected short hpPotionsUsed;
	protected short mpPotionsUsed;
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
	protected byte[] scriptSwitches;
	protected boolean sceneLocked;
	/**
	 * Counts down by one per live-play tick and stops at 0.
	 */
	protected int scriptTimer;
	protected boolean pendingSave;
	/**
	 * While set, PlayerState.drawHud shows scriptTimer as minutes and seconds; scripts set and
	 * clear it.
	 */
	protected boolean scriptTimerShown;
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
	protected byte petMenuMode;
	protected byte petMenuValue;
	/**
	 * Pairs of (entry, int[] counter); update adds one to each counter on every tick that
	 * dirty is non-zero.
	 */
	protected Vector battleLog;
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
	 * stageCount is the number of stages and sizes visited; the player, companion and helpers are
	 * not created here but by initLevel.
	 */
	public GameHost(final GameCanvas host, final int stageCount) {
		this.dirty = 127;
		this.idle = true;
		// 60 slots of five bytes, matching the slot ids that initLevel looks up in questData.
		this.slotStats = new byte[60][5];
		this.ticks = new int[3];
		this.runners = new Vector();
		this.screens = new Vector();
		this.skipTyping = false;
		this.dialogShown = false;
		this.paintBlocked = false;
		this.forceAttack = false;
		this.achievementNames = new String[] { "Thân Thủ", "Thợ Săn", "???", "Lôi Thần", "Ác Ma", "Tử Thần", "Tưởng Niệm", "Chó Con", "Tưởng Nhớ", "???", "Du Hành", "Siêu Cấp", "Phá Hủy", "Khảo Cổ", "Băng Tinh", "Khi Dễ", "Tay Mơ", "Mạo Hiểm", "Đấu Sĩ", "Dũng Giả", "Thằng Điên", "God", "Kiếp Trước", "Anh Hùng", "Thần Tượng", "Cao Thủ", "Elder Elf", "???", "???", "Ma Lực", "Sấm Sét", "Ánh Mặt Trời", "Kế Nghiệp Cha", "Phần Thưởng", "Thợ Rèn", "Gặp Mặt", "Heo Rừng", "???", "Người Bạn", "Siêu Nhân" };
		this.achievementTexts = new String[] { "Tiêu diệt 50 quái vật", "Tiêu diệt 500 quái vật", "Tích trữ 10000 Gold", "Tích trữ 50000 Gold", "Trong vòng 2 phút đánh bại Ác Ma ở With Village", "Trong vòng 3 phút tiêu diệt Shadow Lucifer", "Hoàn thành nhiệm vụ ở băng phượng thôn", "???", "Đánh bại Nova", "Trùng Phùng", "Cứu người bị chôn vùi trong băng", "Hoàn thành nhiệm vụ ở Sky Tower", "Thăm dò tất cả bản đồ", "Tiêu diệt cốt long ở Tomb Of Dragon", "Tiêu diệt tên Boss trốn ở Băng Tuyết Thần Điện", "Đánh bại Bá tước Bartoli", "Yêu cầu Lv 10", "Yêu cầu Lv 30 ", "Yêu cầu Lv 50 ", "Yêu cầu Lv 100", "Yêu cầu Lv 175", "Yêu cầu Lv 255", "Nhận danh vọng tưởng thưởng của Long Tộc", "Hồi Tưởng", "Rèn được thanh Lion Heart", "Thắng 10 lần khiêu chiến", "Hoàn thành khiêu chiến cuối cùng", "Cứu cô gái Lijia của Outset Village", "Sử dụng 99 bình Poition", "Sử dụng 99 bình Ether", "Tinh luyện Lion Heart +9", "Lấy được Doombringer", "Lấy được toàn bộ Reatheon Suit", "Yêu cầu 100 Combo", "Rèn 50 trang bị", "Phá hủy phong ấn kết giới", "Hoàn thành nhiệm vụ tìm lương thực ở Outset Village", "Hoàn thành nhiệm vụ khiêu chiến ở Băng Tuyết Thần Điện", "Hoàn thành nhiệm vụ Maraget", "Thuận lợi lẽn vào Băng Phượng Thành" };
		this.achievementRewards = new short[] { 100, 100, 100, 100, 100, 100, 100, 100, 200, 100, 200, 2500, 200, 500, 100, 500, 100, 100, 100, 200, 500, 2000, 200, 1000, 1000, 100, 500, 100, 100, 100, 500, 300, 1000, 200, 500, 100, 100, 200, 200, 200 };
		this.lastPosition = new short[] { -1, -1 };
		this.lastCell = new byte[] { -1, -1 };
		this.thresholds = new byte[] { 50, 50 };
		this.scriptSwitches = new byte[31];
		this.sceneLocked = false;
		this.scriptTimer = 0;
		this.pendingSave = false;
		this.battleLog = new Vector();
		this.floatingTexts = new Vector();
		this.hudHidden = false;
		this.menuOpen = false;
		this.minimapMode = 0;
		this.minimapScale = 2;
		this.minimapZoom = 1;
		this.tileSize = new byte[] { 16, 16 };
		this.statusDurations = new byte[] { 40, 15, 20 };
		this.offeredQuest=-1;
		this.pendingItem=-1;
		this.stageId = -1;
		this.canvas = host;
		this.viewState = new short[12];
		this.spriteGroups = new short[2][];
		// Both rectangles start as the full screen.
		this.viewBounds = new short[4]; this.viewBounds[0]=(0); this.viewBounds[1]= 0; this.viewBounds[2]=(GameCanvas.screenW); this.viewBounds[3]=(GameCanvas.screenH);
		this.clipBounds = new short[4]; this.clipBounds[0]=(0); this.clipBounds[1]= 0; this.clipBounds[2]=(GameCanvas.screenW); this.clipBounds[3]=(GameCanvas.screenH);
		this.visited = new byte[stageCount][];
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
	public final boolean enterStage(final int stage, final int col, final int row, final int direction, final boolean keepUnits) {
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
		Unit.defeatPlaying = false;
		// Messages, banners and queued entries from the last stage are dropped; because of this,
		// the banner check further down always sees an empty list.
		this.player.messages.removeAllElements();
		this.floatingTexts.removeAllElements();
		this.battleLog.removeAllElements();
		this.stageId = (byte)stage;
		// Entering one of these stages clears ScreenRenderer.flying, and other stages leave it
		// as it was; below, it decides whether the player spawns with action 0 or 12.
		if (this.stageId == 0 || this.stageId == 8 || this.stageId == 15 || this.stageId == 18 || this.stageId == 19 || this.stageId == 24 || this.stageId == 31 || this.stageId == 32 || this.stageId == 40 || this.stageId == 42 || this.stageId == 43 || this.stageId == 44 || this.stageId == 48 || this.stageId == 51 || this.stageId == 54 || this.stageId == 55 || this.stageId == 56 || this.stageId == 57 || this.stageId == 58 || this.stageId == 59) {
			ScreenRenderer.flying = false;
		}
		// Weather kind: 0 for none, set to 2 or 1 by the rolls below. The two stage sets do not
		// overlap, so at most one roll happens.
		int weatherKind = 0;
		this.effectPool = null;
		// Weather effect kind 2: 30% chance on these stages
		if ((this.stageId < 2 || this.stageId > 3) && (this.stageId < 13 || this.stageId > 15) && this.stageId != 18) {}
		else if (this.random(100) < 30) {
			weatherKind = 2;
		}
		// Weather effect kind 1: 50% chance on these stages
		if ((this.stageId < 20 || this.stageId > 22) && (this.stageId < 26 || this.stageId > 28)) {}
		else if (this.random(100) < 50) {
			weatherKind = 1;
		}
		// Pool size depends on the kind; kinds 1 to 3 get 100 particles.
		switch (weatherKind) {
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
		if (weatherKind > 0) {
			for (int i = 0; i < this.effectPool.length; ++i) {
				this.effectPool[i] = new Effect(16, 2, this, weatherKind);
			}
		}
		// Everything below reads header, mapGrid, spriteGroups and tileFlags, so it must follow a
		// successful load. On failure the session goes idle, while stageId keeps the new value.
		if (!this.canvas.loadMap(stage, this, true)) {
			// Map could not be loaded - show an error message
			final String[] args = { new StringBuffer().append(stage).toString() };
			Dialog.of(this).show(GameCanvas.formatString(this.canvas.texts[10], args), null, 0);
			this.idle = true;
			return false;
		}
		System.gc();
		// Tile size setup
		switch (this.header[0]) {
			case 2: {
				final byte size=(byte)(this.header[10] * 24 / 44);
				this.tileSize[1] = size;
				this.tileSize[0] = size;
				break;
			}
			case 3: {
				final byte size=(byte)(this.header[10] * 24 / 42);
				this.tileSize[1] = size;
				this.tileSize[0] = size;
				break;
			}
			case 4: {
				final byte size=(byte)(this.header[10] * 24 / 33);
				this.tileSize[1] = size;
				this.tileSize[0] = size;
				break;
			}
			case 5: {
				this.tileSize[0] = (this.tileSize[1] = this.header[10]);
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
		this.stateField(2, stage, true);
		// Clears all 16-bit fields held in ticks[2].
		this.ticks[2] = 0;
		// Set player spawn position
		if (this.spriteGroups[1].length > 0) {
			final short playerSprite = this.spriteGroups[1][0];
			// A non-negative col means spawn at (col, row) facing direction; a negative col leaves
			// the player where it is and swaps only its frames.
			if (col >= 0) {
				this.player.setup(col, row, this.canvas.frameTable[playerSprite], this.canvas.frameOffsets[playerSprite], 0, playerSprite);
				if (!ScreenRenderer.flying) {
					this.player.setAction(direction, direction, 0);
				}
				else {
					this.player.setAction(direction, direction, 12);
				}
			}
			else {
				// Negative position - only assign the frames
				this.player.frames = this.canvas.frameTable[playerSprite];
				this.player.packedState = this.canvas.frameOffsets[playerSprite];
			}
		}
		// Set companion spawn position
		if (this.player.iconIndex > 0) {
			this.companion.state[40] = 0;
			int companionIndex = 0;
			for (int j = 0; j < this.spriteGroups[1].length; ++j) {
				final short sprite = this.spriteGroups[1][j];
				if ((this.canvas.frameOffsets[sprite] >> 4 & 0x3F) == this.player.iconIndex) {
					companionIndex = j;
					break;
				}
			}
			final short companionSprite = this.spriteGroups[1][companionIndex];
			final int companionOffset = this.canvas.frameOffsets[companionSprite];
			final short[][] companionFrames = this.canvas.frameTable[companionSprite];
			if (col >= 0) {
				this.companion.setup(col, row, companionFrames, companionOffset, 0, companionSprite);
				this.companion.setAction(direction, direction, 0);
			}
			else {
				// Negative position - only assign the frames
				this.companion.frames = this.canvas.frameTable[companionSprite];
				this.companion.packedState = this.canvas.frameOffsets[companionSprite];
			}
		}
		// Spawn units from tile data
		if (!keepUnits) {
			this.enemies.removeAllElements();
			this.allies.removeAllElements();
			// A first visit creates the stage's flag array with every flag set to 1 and sets game
			// state 2, so the next update runs script 0 before the usual entry steps; later visits
			// set state 1.
			if (this.visited[stage] == null) {
				this.visited[stage] = new byte[this.scripts.length + 1];
				for (int i = 0; i < this.visited[stage].length; ++i) {
					this.visited[stage][i] = 1;
				}
				this.stateField(0, 2, true);
			}
			else {
				this.stateField(0, 1, true);
			}
			for (int k = 0; k < this.mapGrid.length; ++k) {
				for (int l = 0; l < this.mapGrid[k].length; ++l) {
					// Each cell has three fields: group0Sprite is a 1-based spriteGroups[0] index,
					// group1Sprite a 1-based spriteGroups[1] index, and scriptId a value passed to
					// setup. Cells where all three are zero or less hold no unit.
					int group0Sprite = this.mapGrid[k][l] >> this.header[2] & this.bitMasks[1];
					int group1Sprite = this.mapGrid[k][l] >> this.header[3] & this.bitMasks[2];
					final int scriptId = this.mapGrid[k][l] >> this.header[4] & this.bitMasks[3];
					if (group1Sprite <= 0 && scriptId <= 0) {
						if (group0Sprite <= 0) {
							continue;
						}
					}
					int frameOffset = 0;
					short[][] frames = null;
					boolean fullUnit = true;
					if (group1Sprite > 0) {
						group1Sprite = this.spriteGroups[1][group1Sprite - 1];
						frameOffset = this.canvas.frameOffsets[group1Sprite];
						frames = this.canvas.frameTable[group1Sprite];
					}
					// When both references are set, the spriteGroups[0] frames win, while
					// group1Sprite still carries the spriteGroups[1] sprite index into setup.
					if (group0Sprite > 0) {
						group0Sprite = this.spriteGroups[0][group0Sprite - 1];
						frameOffset = this.canvas.frameOffsets[group0Sprite];
						frames = this.canvas.frameTable[group0Sprite];
					}
					// allocate gets false for units without frames and for sprite kinds 50 and 40,
					// and true otherwise.
					if (frames == null) {
						fullUnit = false;
					}
					else if ((frameOffset >> 4 & 0x3F) == 50 || (frameOffset >> 4 & 0x3F) == 40) {
						fullUnit = false;
					}
					final Unit unit = new Unit(this);
					unit.allocate(fullUnit);
					unit.setup(l, k, frames, frameOffset, scriptId, group1Sprite);
					// A unit with a spriteGroups[0] reference joins enemies only for kinds 50 and
					// 40, with state[7] cleared; a unit without such a reference always joins
					// allies.
					if (group0Sprite > 0) {
						if ((frameOffset >> 4 & 0x3F) == 50 || (frameOffset >> 4 & 0x3F) == 40) {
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
			this.player.bossBarShown = false;
			this.suspended = false;
			this.scriptBusy = false;
			this.player.selectHero(stage);
			// Pending pickups are cleared, and a fresh pool of 10 idle projectiles is created for
			// the stage.
			this.spawner.markers.removeAllElements();
			this.spawner.projectiles = new Vector(20);
			for (int i = 0; i < 10; ++i) {
				this.spawner.projectiles.addElement(new Item(this));
			}
			this.hudHidden = false;
			// Queues the stage name from host string 7 as a banner pair of text and {y, colour}. y
			// starts at screenH - 30 plus one line height per pair already queued, e.g. 290 on a
			// 320-pixel screen with an empty list; 16777215 is white.
			final String line = GameCanvas.getLine(this.canvas.texts[7], this.stageId);
			if (this.floatingTexts.size() <= 1 || !this.texts[39].equals(this.floatingTexts.elementAt(this.floatingTexts.size() - 2).toString())) {
				final int[] yColour = new int[2];
				yColour[0] = GameCanvas.screenH - 30 + this.floatingTexts.size() / 2 * this.canvas.lineHeight;
				yColour[1] = 16777215;
				this.floatingTexts.addElement(line);
				this.floatingTexts.addElement(yColour);
			}
			// Only ids below 60 are recorded, and achievement 12, checked next, needs all 60 of
			// them.
			if (this.stageId < this.stageVisited.length) {
				this.stageVisited[this.stageId] = 1;
			}
			this.checkAchievement(12, true);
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
	final Unit findUnitAt(final int x, final int y, int j, int n3, final Unit unit, final boolean b, final Item projectile, final int checkMask) {
		byte left;
		byte top;
		byte right;
		byte bottom;
		// The box offsets (left, top, right, bottom relative to the position) come from the
		// projectile, are zero for the companion, or come from unit.bounds.
		if (projectile != null) {
			left = projectile.extra[0];
			top = projectile.extra[1];
			right = projectile.extra[2];
			bottom = projectile.extra[3];
		}
		else if (unit == this.companion) {
			left=(top=(right = (bottom = 0)));
		}
		else {
			left = unit.bounds[0];
			top = unit.bounds[1];
			right = unit.bounds[2];
			bottom = unit.bounds[3];
		}
		final short[] box = new short[4];
		box[0] = (short)(x + left);
		box[1] = (short)(y + top);
		box[2] = (short)(x + right);
		box[3] = (short)(y + bottom);
		// Tile that holds the position itself, not the box.
		final int tileCol = x / this.tileSize[0];
		final int tileRow = y / this.tileSize[1];
		if (projectile != null) {
			// Bounds checking
			if (box[0] < 0 || box[1] < 0 || box[2] >= this.viewState[10] * this.tileSize[0] || box[3] >= this.viewState[11] * this.tileSize[1]) {
				return unit;
			}
			// A projectile whose state[12] is not 1 can hit only the player; one with state[12]
			// equal to 1 hits the first in-view, framed sprite other than the player and units of
			// his kinds 0-1 (the village's people), in draw order.
			if (projectile.state[12] != 1) {
				if (this.player.hitTest(box)) {
					return this.player;
				}
			}
			else {
				for (int i = 0; i < this.sprites.size(); ++i) {
					final Unit other = (Unit)this.sprites.elementAt(i);
					if (other.inView && other != this.player && other.hitTest(box) && other.frames != null && (other.packedState >> 4 & 0x3F) > 1) {
						return other;
					}
				}
			}
		}
		else {
			// Bounds checking
			if (box[0] < 0 || box[1] < 0 || box[2] >= this.viewState[10] * this.tileSize[0] || box[3] >= this.viewState[11] * this.tileSize[1]) {
				return unit;
			}
			// For movers other than the player, the player, allies of kind 49 and any enemy all
			// block, and each is reported as the player rather than as the unit touched.
			if ((checkMask & 0x1) != 0x0) {
				if (unit != this.player) {
					if (this.player.hitTest(box)) {
						return this.player;
					}
					for (int i = 0; i < this.allies.size(); ++i) {
						final Unit ally = (Unit)this.allies.elementAt(i);
						if ((ally.packedState >> 4 & 0x3F) != 49 || !ally.hitTest(box)) {
							continue;
						}
						return this.player;
					}
					for (int k = 0; k < this.enemies.size(); ++k) {
						if (((Unit)this.enemies.elementAt(k)).hitTest(box)) {
							return this.player;
						}
					}
				}
				// The player collides with in-view allies. A framed ally is returned, unless the
				// player's action state[10] is 11 or 12 without forceAttack, in which case the
				// search ends with null.
				if (unit == this.player) {
					for (int l = 0; l < this.allies.size(); ++l) {
						final Unit ally = (Unit)this.allies.elementAt(l);
						if (ally.inView) {
							if (ally != this.player) {
								if (ally.hitTest(box)) {
									if (ally.frames != null) {
										return (unit.state[10] == 11 || unit.state[10] == 12) && !this.forceAttack ? null : ally;
									}
									// A frameless ally acts as a trigger. Action states of 2 or
									// more, other than 11, 12 and 18, return it directly.
									// Otherwise state[42] is cleared and, if the ally has an item
									// for event 4, a type-4 script is pushed and the game moves to
									// script state 18, returning to state 4 afterwards.
									if (unit.state[10] >= 2 && unit.state[10] != 11 && unit.state[10] != 12 && unit.state[10] != 18) {
										return ally;
									}
									unit.state[42] = 0;
									if (ally.hasScriptEvent(4)) {
										this.runners.addElement(new ScriptRunner(ally.state[8], 4, this.visitFlag(-1, ally.state[8], 0, false), ally));
										this.canvas.returnState=(4);
										this.stateField(0, 18, true);
										return ally;
									}
								}
							}
						}
					}
					// Enemies follow the same rules, except that a framed kind-50 enemy is
					// returned even in action states 11 and 12, and state 18 does not exempt a
					// trigger.
					for (int l = 0; l < this.enemies.size(); ++l) {
						final Unit enemy = (Unit)this.enemies.elementAt(l);
						if (enemy.hitTest(box)) {
							if (enemy.frames != null) {
								return ((unit.state[10] != 11 && unit.state[10] != 12) || this.forceAttack || (enemy.packedState >> 4 & 0x3F) == 50) ? enemy : null;
							}
							if (unit.state[10] >= 2 && unit.state[10] != 11 && unit.state[10] != 12) {
								return enemy;
							}
							unit.state[42] = 0;
							if (enemy.hasScriptEvent(4)) {
								this.runners.addElement(new ScriptRunner(enemy.state[8], 4, this.visitFlag(-1, enemy.state[8], 0, false), enemy));
								this.canvas.returnState=(4);
								this.stateField(0, 18, true);
								return enemy;
							}
						}
					}
					// Touching a pickup marker, a 15 by 15 box around its centre, hands it to
					// giveReward and removes it on success; removing at m makes the loop skip the
					// following marker until the next call.
					for (int m = 0; m < this.spawner.markers.size(); ++m) {
						final short[] marker = (short[])this.spawner.markers.elementAt(m);
						final short[] markerBox = new short[4];
						markerBox[0] = (short)(marker[1] - 7);
						markerBox[1] = (short)(marker[2] - 7);
						markerBox[2] = (short)(marker[1] + 7);
						markerBox[3] = (short)(marker[2] + 7);
						if (this.player.hitTest(markerBox) && unit.state[10] != 11 && unit.state[10] != 12 && this.player.giveReward(marker[0], marker[3], marker[4], true)) {
							this.spawner.markers.removeElementAt(m);
						}
					}
				}
			}
		}
		if ((checkMask & 0x2) != 0x0) {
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
			final byte halfW = (byte)(this.tileSize[0] >> 1);
			final byte halfH = (byte)(this.tileSize[1] >> 1);
			final int offsetX = x - (tileCol * this.tileSize[0] + halfW);
			final int offsetY = y - (tileRow * this.tileSize[1] + halfH);
			int colShift = -1;
			int rowShift = -1;
			int blockX = (tileCol - 1) * this.tileSize[0];
			int blockY = (tileRow - 1) * this.tileSize[1];
			if (offsetX > 0) {
				++colShift;
				blockX += this.tileSize[0];
			}
			if (offsetY > 0) {
				++rowShift;
				blockY += this.tileSize[1];
			}
			// Corner offsets of the four quarter cells
			final byte[][] quarterOffsets = new byte[4][];
			// Quarter 0 sits at the tile origin, quarter 1 is shifted in x, quarter 2 in both axes
			// and quarter 3 in y, matching tileFlags bits 0 to 3.
			quarterOffsets[0] = new byte[] { 0, 0 };
			quarterOffsets[1] = new byte[] { halfW, 0 };
			quarterOffsets[2] = new byte[] { halfW, halfH };
			quarterOffsets[3] = new byte[] { 0, halfH };
			for (int dy = 0; dy < 2; ++dy) {
				for (int dx = 0; dx < 2; ++dx) {
					// Neighbouring tiles outside the map are skipped; the earlier bounds test has
					// already rejected boxes that leave the map.
					final int col = tileCol + colShift + dx;
					if (col >= 0) {
						if (col < this.viewState[10]) {
							final int row = tileRow + rowShift + dy;
							if (row >= 0) {
								if (row < this.viewState[11]) {
									final short[] tileBox = new short[4];
									tileBox[0] = (short)(blockX + dx * this.tileSize[0]);
									tileBox[1] = (short)blockY;
									tileBox[2] = (short)(tileBox[0] + this.tileSize[0]);
									tileBox[3] = (short)(tileBox[1] + this.tileSize[1]);
									if (GameCanvas.intersectRects(box, tileBox)) {
										int tileIndex;
										// Tile id 0 is solid: doubled, it stays below 2 and the
										// mover is returned.
										if ((tileIndex = ((this.mapGrid[row][col] >> this.header[1] & this.bitMasks[0]) << 1)) < 2) {
											return unit;
										}
										// All four quarter bits set blocks the whole tile, and no
										// bits set leaves it open.
										if ((this.tileFlags[tileIndex - 1] & 0xF) == 0xF) {
											return unit;
										}
										if ((this.tileFlags[tileIndex - 1] & 0xF) != 0x0) {
											for (int quarter = 0; quarter < 4; ++quarter) {
												if ((this.tileFlags[tileIndex - 1] >> quarter & 0x1) != 0x0) {
													final short[] quarterBox = new short[4];
													// Each blocked quarter is tested as a box inset by 2
													// pixels on every side, 4 by 4 pixels for 16-pixel
													// tiles, so grazing contact does not block.
													quarterBox[0] = (short)(blockX + dx * this.tileSize[0] + quarterOffsets[quarter][0] + 2);
													quarterBox[1] = (short)(blockY + quarterOffsets[quarter][1] + 2);
													quarterBox[2] = (short)(quarterBox[0] + halfW - 4);
													quarterBox[3] = (short)(quarterBox[1] + halfH - 4);
													if (GameCanvas.intersectRects(box, quarterBox)) {
														// When the mover has state[13] == 1 and is not a
														// projectile, the player's push direction becomes
														// its facing state[9] plus the tile's offset, modulo
														// 4. The offset comes from bits 4 to 9 for even
														// facings and bits 10 to 15 for odd ones, minus 31.
														// Facing 1 with offset +1 gives 2; facing 0 with
														// offset -1 gives -1 in Java, which is mapped to 3.
														if (unit.state[13] == 1 && projectile == null) {
															int pushEven = (this.tileFlags[tileIndex - 1] >> 4 & 0x3F) - 31;
															int pushOdd = (this.tileFlags[tileIndex - 1] >> 10 & 0x3F) - 31;
															if (pushEven != 0 || pushOdd != 0) {
																if (unit.state[9] % 2 == 0) {
																	this.player.activeSlot = (byte)((unit.state[9] + pushEven) % 4);
																}
																else {
																	this.player.activeSlot = (byte)((unit.state[9] + pushOdd) % 4);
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
				blockY += this.tileSize[1];
			}
			// No blocking quarter was found in the block, so the move is clear.
			return null;
		}
		return null;
	}
	
	/**
	 * Isometric coordinate conversion
	 */
	final short[] stepPosition(final int x, final int y, final int stepCount, final int dir) {
		// Moves (x, y) by stepCount steps in direction dir through the projection in header[6] to
		// header[9], dividing each term by header[11] on its own. Two steps in direction 1, for
		// example, add 2 * header[6] / header[11] to x and subtract 2 * header[7] / header[11]
		// from y. The result goes into the shared viewState, so copy it before the next
		// conversion.
		final int dx = stepCount * GameHost.directionOffsets[dir][0];
		final int dy = stepCount * GameHost.directionOffsets[dir][1];
		final int moveX = dx * this.header[6] / this.header[11] + dy * this.header[9] / this.header[11];
		final int moveY = dy * this.header[8] / this.header[11] + -dx * this.header[7] / this.header[11];
		this.viewState[0] = (short)(x + moveX);
		this.viewState[1] = (short)(y + moveY);
		return this.viewState;
	}
	
	final short[] mapToScreen(final int col, final int row, short[] array) {
		// Converts tile (column col, row row) to pixels: x = header[6] * col + header[9] * row and
		// y = header[8] * row + header[7] * (columns - col - 1), so higher columns get smaller y.
		// Half a tile is then added to both, and kind 5 maps add a further half-width to x. A null
		// array writes into viewState.
		if (array == null) {
			array = this.viewState;
		}
		array[0] = (short)(this.header[6] * col + this.header[9] * row);
		array[1] = (short)(this.header[8] * row + this.header[7] * (this.viewState[10] - col - 1));
		if (this.header[0] == 5) {
			array[0] += (short)(this.header[10] >> 1);
		}
		array[0] += (short)(this.header[10] >> 1);
		array[1] += (short)(this.header[11] >> 1);
		return array;
	}
	
	final short[] convertPosition(final int x, final int y, final short[] array, final boolean toTile) {
		final short[] viewState = this.viewState;
		// Undoes the linear part of mapToScreen by dividing by its determinant, header[7] *
		// header[9] + header[6] * header[8]; the row goes into viewState[1] first, then the column
		// into viewState[0].
		int numerator = this.header[7] * x + this.header[6] * y - this.viewState[10] * this.header[7] * this.header[6];
		// With toTile false, the numerator is first scaled by the tile size. With toTile true, a
		// negative numerator marks the point as off the map with -1, instead of letting integer
		// division round it toward zero.
		if (!toTile) {
			numerator *= this.tileSize[1];
		}
		if (numerator < 0 && toTile) {
			viewState[1] = -1;
		}
		else {
			viewState[1] = (short)(numerator / (this.header[7] * this.header[9] + this.header[6] * this.header[8]));
		}
		int adjustedX = x;
		// Kind 5 maps carry an extra half-width shift in mapToScreen, removed here before solving
		// for the column.
		if (this.header[0] == 5) {
			adjustedX -= (this.header[10] >> 1);
		}
		numerator = (this.header[8] * adjustedX - this.header[9] * y + this.header[9] * this.header[7] * this.viewState[10]);
		if (!toTile) {
			numerator *= this.tileSize[0];
		}
		if (numerator < 0 && toTile) {
			viewState[0] = -1;
		}
		else {
			viewState[0] = (short)(numerator / (this.header[6] * this.header[8] + this.header[9] * this.header[7]));
		}
		return viewState;
	}
	
	final boolean scrollTo(final int x, final int y, final boolean b, final boolean force) {
		// The old offset is kept to detect whether the camera moved.
		final short oldOffsetX = this.viewState[6];
		final short oldOffsetY = this.viewState[7];
		// Centres the view on (x, y) and clamps it so a map edge is never pulled into the view.
		// With viewBounds 0 to 240 and a 480-pixel-wide map, x = 100 gives 20, clamped to 0, and x
		// = 400 gives -280, clamped to -240.
		this.viewState[6] = (short)((this.viewBounds[2] + this.viewBounds[0] >> 1) - x);
		if (this.viewState[6] > this.viewBounds[0]) {
			this.viewState[6] = this.viewBounds[0];
		}
		if (this.viewBounds[2] - this.viewState[6] > this.viewState[8]) {
			this.viewState[6] = (short)(this.viewBounds[2] - this.viewState[8]);
		}
		this.viewState[7] = (short)((this.viewBounds[3] + this.viewBounds[1] >> 1) - y);
		if (this.viewState[7] > this.viewBounds[1]) {
			this.viewState[7] = this.viewBounds[1];
		}
		if (this.viewBounds[3] - this.viewState[7] > this.viewState[9]) {
			this.viewState[7] = (short)(this.viewBounds[3] - this.viewState[9]);
		}
		// Without force, an unchanged offset returns false and leaves the tile range and the dirty
		// bits alone.
		if (!force) {
			if (oldOffsetX == this.viewState[6]) {
				if (oldOffsetY == this.viewState[7]) {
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
			int low = 0;
			int high = this.sprites.size() - 1;
			int mid = (high + low) / 2;
			if (depth <= ((Unit)this.sprites.elementAt(low)).getDepth(this.header[0])) {
				this.sprites.insertElementAt(unit, 0);
			}
			else if (depth < ((Unit)this.sprites.elementAt(high)).getDepth(this.header[0])) {
				while (high - low > 1) {
					final int midDepth = ((Unit)this.sprites.elementAt(mid)).getDepth(this.header[0]);
					if (depth == midDepth) {
						low = mid;
						break;
					}
					if (depth > midDepth) {
						low = mid;
					}
					else {
						high = mid;
					}
					mid = (low + high) / 2;
				}
				this.sprites.insertElementAt(unit, low + 1);
			}
			else {
				this.sprites.insertElementAt(unit, high + 1);
			}
		}
		return true;
	}
	
	public final void updateAllies(final int keyCode) {
		// Ticks framed allies in list order. The first one whose update returns true ends the
		// pass, so the allies after it wait for the next tick.
		for (int i = 0; i < this.allies.size(); ++i) {
			if (((Unit)this.allies.elementAt(i)).frames != null && ((Unit)this.allies.elementAt(i)).update(keyCode)) {
				break;
			}
		}
	}
	
	public final void updateProjectiles() {
		// Only projectiles whose state[3] is not -1 are active; the rest of the pool is skipped.
		for (int i = 0; i < this.spawner.projectiles.size(); ++i) {
			if (((Item)this.spawner.projectiles.elementAt(i)).state[3] != -1) {
				((Item)this.spawner.projectiles.elementAt(i)).update();
			}
		}
	}
	
	private void pullMarkers() {
		// Pulls each pickup marker ([0] id, [1], [2] position, [3] type, [4] passed to giveReward)
		// 8 pixels per axis toward the player while it is more than 7 pixels away, then collects
		// it on contact the way findUnitAt does.
		for (int i = 0; i < this.spawner.markers.size(); ++i) {
			final short[] marker = (short[])this.spawner.markers.elementAt(i);
			final short playerX = this.player.attributes[0];
			final short playerY = this.player.attributes[1];
			if (marker[1] + 7 < playerX) {
				marker[1] += 8;
			}
			else if (marker[1] - 7 > playerX) {
				marker[1] -= 8;
			}
			if (marker[2] + 7 < playerY) {
				marker[2] += 8;
			}
			else if (marker[2] - 7 > playerY) {
				marker[2] -= 8;
			}
			final short[] box = new short[4];
			box[0] = (short)(marker[1] - 7);
			box[1] = (short)(marker[2] - 7);
			box[2] = (short)(marker[1] + 7);
			box[3] = (short)(marker[2] + 7);
			if (this.player.hitTest(box) && this.player.giveReward(marker[0], marker[3], marker[4], true)) {
				// Removing at i skips the following marker until the next tick.
				this.spawner.markers.removeElementAt(i);
			}
		}
	}
	
	/**
	 * update - Main game update loop
	 */
	final boolean update(final int keyCode) {
		// Returns true only while idle; every other path returns false.
		if (this.idle) {
			return true;
		}
		++this.ticks[0];
		// The game state lives in field 0 of ticks[1].
		final int state = this.stateField(0, 0, false);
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
						((Unit)this.allies.elementAt(i)).runScriptEvent(1);
					}
				}
				this.dirty |= 0x3;
			}
			case 3: {
				this.stateField(0, 16, true);
				break;
			}
			// Live play: cooldowns, mode, comboTimer and the script timer count down and stop at 0.
			case 4: {
				// An achievement that checkAchievement granted shows its name once, as a banner
				// like the stage name.
				if (this.rewardPending) {
					this.rewardPending = false;
					this.floatingTexts.addElement(this.achievementNames[this.lastAchievement]);
					this.floatingTexts.addElement(new int[] { GameCanvas.screenH - 30 + this.floatingTexts.size() / 2 * this.canvas.lineHeight, 16777215 });
				}
				for (int i = 0; i < 6; ++i) {
					if (this.player.cooldowns[i] > 0) {
						--this.player.cooldowns[i];
						if (this.player.cooldowns[i] <= 0) {
							this.player.cooldowns[i] = 0;
						}
					}
				}
				if (this.player.mode > 0) {
					--this.player.mode;
					if (this.player.mode <= 0) {
						this.player.mode = 0;
					}
				}
				// comboTimer running out also clears comboHits.
				if (this.player.comboTimer > 0) {
					--this.player.comboTimer;
					if (this.player.comboTimer <= 0) {
						this.player.comboTimer = 0;
						this.player.comboHits = 0;
					}
				}
				if (this.player.cooldown > 0) {
					--this.player.cooldown;
					if (this.player.cooldown <= 0) {
						this.player.cooldown = 0;
					}
				}
				if (this.scriptTimer > 0) {
					--this.scriptTimer;
					if (this.scriptTimer <= 0) {
						this.scriptTimer = 0;
					}
				}
				this.pullMarkers();
				// Automatic potions: below thresholds[0] percent of maximum hit points (under 100
				// of 200 with the default 50), the highest stocked slot among 3 to 0 is used and
				// its count reduced. At 0 hit points or less, the game-over action starts instead,
				// once.
				if (this.player.hitPoints[0] < this.player.hitPoints[1] * this.thresholds[0] / 100) {
					if (this.player.hitPoints[0] <= 0 && !Unit.defeatPlaying) {
						this.player.state[46] = 7;
						Unit.defeatPlaying = true;
						this.player.setAction(this.player.state[9], this.player.state[11], 5);
					}
					else if (!Unit.defeatPlaying) {
						if (this.player.stock[3][2] > 0) {
							this.player.useItem(3);
							this.spawner.showPotionEffect(3, 8, -1, false);
							--this.player.stock[3][2];
						}
						else if (this.player.stock[2][2] > 0) {
							this.player.useItem(2);
							this.spawner.showPotionEffect(2, 8, -1, false);
							--this.player.stock[2][2];
						}
						else if (this.player.stock[1][2] > 0) {
							this.player.useItem(1);
							this.spawner.showPotionEffect(1, 8, -1, false);
							--this.player.stock[1][2];
						}
						else if (this.player.stock[0][2] > 0) {
							this.player.useItem(0);
							this.spawner.showPotionEffect(0, 8, -1, false);
							--this.player.stock[0][2];
						}
					}
				}
				// The same rule applies to attributes[4] against attributes[6], using slots 7 down
				// to 4.
				if (this.player.attributes[4] < this.player.attributes[6] * this.thresholds[1] / 100) {
					if (this.player.stock[7][2] > 0) {
						this.player.useItem(7);
						this.spawner.showPotionEffect(7, 8, -1, false);
						--this.player.stock[7][2];
					}
					else if (this.player.stock[6][2] > 0) {
						this.player.useItem(6);
						this.spawner.showPotionEffect(6, 8, -1, false);
						--this.player.stock[6][2];
					}
					else if (this.player.stock[5][2] > 0) {
						this.player.useItem(5);
						this.spawner.showPotionEffect(5, 8, -1, false);
						--this.player.stock[5][2];
					}
					else if (this.player.stock[4][2] > 0) {
						this.player.useItem(4);
						this.spawner.showPotionEffect(4, 8, -1, false);
						--this.player.stock[4][2];
					}
				}
				// If player.update returns true, the tick ends here: the companion, allies,
				// projectiles, weather and effect following are skipped, and update returns false
				// at once.
				if (!this.player.update(keyCode)) {
					if (this.player.companionVisible && !this.player.locked) {
						this.companion.update(keyCode);
					}
					this.updateAllies(keyCode);
					this.updateProjectiles();
					if (this.effectPool != null) {
						int weatherKind = 0;
						// Recomputes the weather kind from stageId with the same stage sets that
						// enterStage rolled against.
						if ((this.stageId < 2 || this.stageId > 3) && (this.stageId < 13 || this.stageId > 15) && this.stageId != 18) {}
						else {
							weatherKind = 2;
						}
						if ((this.stageId < 20 || this.stageId > 22) && (this.stageId < 26 || this.stageId > 28)) {}
						else {
							weatherKind = 1;
						}
						for (int i = 0; i < this.effectPool.length; ++i) {
							this.effectPool[i].update(weatherKind);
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
					this.screens.addElement(new StatsCanvas(this));
				}
				((StatsCanvas)this.screens.elementAt(0)).handleKey(keyCode);
				break;
			}
			case 7: {
				if (this.screens.size() == 0) {
					BaseScreen.screenIndex = 1;
					this.screens.addElement(new ForgePanel(this));
				}
				((ForgePanel)this.screens.elementAt(0)).handleKey(keyCode);
				break;
			}
			case 8: {
				if (this.screens.size() == 0) {
					BaseScreen.screenIndex = 2;
					this.screens.addElement(new SkillScreen(this));
				}
				((SkillScreen)this.screens.elementAt(0)).handleKey(keyCode);
				break;
			}
			case 9: {
				if (this.screens.size() == 0) {
					BaseScreen.screenIndex = 3;
					this.screens.addElement(new EnhanceScreen(this));
				}
				((EnhanceScreen)this.screens.elementAt(0)).handleKey(keyCode);
				break;
			}
			case 10: {
				if (this.screens.size() == 0) {
					BaseScreen.screenIndex = 4;
					this.screens.addElement(new WorldMapScreen(this));
				}
				((WorldMapScreen)this.screens.elementAt(0)).handleKey(keyCode);
				break;
			}
			case 11: {
				if (this.screens.size() == 0) {
					BaseScreen.screenIndex = 5;
					this.screens.addElement(new QuestScreen(this));
				}
				((QuestScreen)this.screens.elementAt(0)).handleKey(keyCode);
				break;
			}
			case 12: {
				if (this.screens.size() == 0) {
					BaseScreen.screenIndex = 6;
					this.screens.addElement(new StatAllocScreen(this));
				}
				((StatAllocScreen)this.screens.elementAt(0)).handleKey(keyCode);
				break;
			}
			case 13: {
				if (this.screens.size() == 0) {
					BaseScreen.screenIndex = 7;
					this.screens.addElement(new ReputationScreen(this));
				}
				((ReputationScreen)this.screens.elementAt(0)).handleKey(keyCode);
				break;
			}
			case 14: {
				if (this.screens.size() == 0) {
					BaseScreen.screenIndex = 8;
					this.screens.addElement(new OptionListScreen(this));
				}
				((OptionListScreen)this.screens.elementAt(0)).handleKey(keyCode);
				break;
			}
			case 15: {
				if (this.screens.size() == 0) {
					BaseScreen.screenIndex = 9;
					this.screens.addElement(new AchievementScreen(this));
				}
				((AchievementScreen)this.screens.elementAt(0)).handleKey(keyCode);
				break;
			}
			case 16: {
				// Pushes script 1 as a type-12 runner and moves to script state 18, which returns
				// to live play once the stack is empty.
				this.runners.addElement(new ScriptRunner(1, 12, this.visitFlag(-1, 1, 0, false), null));
				this.canvas.returnState=(4);
				this.stateField(0, 18, true);
				break;
			}
			case 17: {
				if (this.screens.size() == 0) {
					BaseScreen.screenIndex = 10;
					this.screens.addElement(new PetMenu(this));
				}
				((PetMenu)this.screens.elementAt(0)).handleKey(keyCode);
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
					this.stateField(0, this.canvas.returnState, true);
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
						this.runners.addElement(new ScriptRunner(scriptRunner.scriptIndex, 9, scriptRunner.state, scriptRunner.actor));
						scriptRunner.resultCode=(0);
						scriptRunner.pc=(short)(scriptRunner.pc+1);
						break;
					}
					case 2: {
						this.runners.addElement(new ScriptRunner(scriptRunner.scriptIndex, 10, scriptRunner.state, scriptRunner.actor));
						scriptRunner.resultCode=(0);
						scriptRunner.pc=(short)(scriptRunner.pc+1);
						break;
					}
					case 3: {
						this.runners.addElement(new ScriptRunner(scriptRunner.scriptIndex, 13, scriptRunner.state, scriptRunner.actor));
						scriptRunner.resultCode=(0);
						scriptRunner.pc=(short)(scriptRunner.pc+1);
						break;
					}
					case 4: {
						this.runners.addElement(new ScriptRunner(scriptRunner.scriptIndex, 14, scriptRunner.state, scriptRunner.actor));
						scriptRunner.resultCode=(0);
						scriptRunner.pc=(short)(scriptRunner.pc+1);
						break;
					}
					case 5: {
						this.runners.addElement(new ScriptRunner(scriptRunner.scriptIndex, 11, scriptRunner.state, scriptRunner.actor));
						scriptRunner.resultCode=(0);
						scriptRunner.pc=(short)(scriptRunner.pc+1);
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
									scriptRunner.pc=(short)(scriptRunner.pc+1);
								}
							}
						}
						else if (this.effects.timer == 0) {
							scriptRunner.resultCode=(0);
							scriptRunner.pc=(short)(scriptRunner.pc+1);
						}
						break;
					}
					case 7: {
						// Waits until moveToward, called with step value 8, reports that the
						// scroll centre has reached the goal point.
						if (this.tasks.moveToward(this.targetX, this.targetY, this.scrollGoalX, this.scrollGoalY, 8)) {
							this.scriptBusy = false;
							scriptRunner.resultCode=(0);
							scriptRunner.pc=(short)(scriptRunner.pc+1);
						}
						break;
					}
					case 8: {
						// Dialog: the current line is split afresh every tick, so the prefix
						// stripping below changes only this tick's copy, and the same part is
						// parsed again next tick. moveDone becomes 1 when a scripted move finishes.
						int moveDone = 0;
						final String[] parts = GameCanvas.splitString(this.dialogTable[scriptRunner.scriptIndex][this.dialogLine], '\n');
						final int partCount = parts.length;
						switch (this.dialogMode) {
							case 1:
							case 2: {
								// Modes 1 and 2 show only parts that start with '@' or '^'. In
								// mode 1, skipTyping suppresses showing altogether.
								if (this.skipTyping && this.dialogMode == 1) {
									break;
								}
								short[] portrait = null;
								final char prefix;
								if ((prefix = parts[this.dialogPart].charAt(0)) != '@') {
									if (prefix != '^') {
										break;
									}
								}
								parts[this.dialogPart] = parts[this.dialogPart].substring(1);
								int effectIndex = 0;
								// '@' is followed by a 1-digit effect index, a 1-digit dialog type
								// and a 2-digit portrait number. A portrait above 0 selects that
								// 1-based frame of the first spriteGroups[1] sprite of kind 51, or
								// of entry 0 if none has that kind.
								if (prefix == '@') {
									effectIndex = Integer.parseInt(parts[this.dialogPart].substring(0, 1));
									parts[this.dialogPart] = parts[this.dialogPart].substring(1);
									final int dialogType = Integer.parseInt(parts[this.dialogPart].substring(0, 1));
									parts[this.dialogPart] = parts[this.dialogPart].substring(1);
									final int portraitNumber = Integer.parseInt(parts[this.dialogPart].substring(0, 2));
									Dialog.of(this).dialogType=((byte)dialogType);
									parts[this.dialogPart] = parts[this.dialogPart].substring(2);
									if (portraitNumber > 0) {
										int portraitIndex = 0;
										for (int i = 0; i < this.spriteGroups[1].length; ++i) {
											final short sprite = this.spriteGroups[1][i];
											if ((this.canvas.frameOffsets[sprite] >> 4 & 0x3F) == 51) {
												portraitIndex = i;
												break;
											}
										}
										portrait = this.canvas.frameTable[this.spriteGroups[1][portraitIndex]][portraitNumber - 1];
									}
								}
								// '$' names who walks to the target: two digits if they parse,
								// else one, so '3x' gives 3. Group 1 is the player, 0 is nobody,
								// and any other value selects the allies whose state[13] equals
								// it; each mover gets a positive effect index.
								if (parts[this.dialogPart].charAt(0) == '$') {
									parts[this.dialogPart] = parts[this.dialogPart].substring(1);
									final String twoDigits = parts[this.dialogPart].substring(0, 2);
									byte moverGroup;
									try {
										moverGroup = (byte)Integer.parseInt(twoDigits);
										parts[this.dialogPart] = parts[this.dialogPart].substring(2);
									}
									catch (Exception ex) {
										moverGroup = (byte)Integer.parseInt(parts[this.dialogPart].substring(0, 1));
										parts[this.dialogPart] = parts[this.dialogPart].substring(1);
									}
									if (moverGroup != 1) {
										for (int i = 0; i < this.allies.size(); ++i) {
											final Unit ally = (Unit)this.allies.elementAt(i);
											if (moverGroup == 0 || ally.state[13] != moverGroup) {
												continue;
											}
											if (this.tasks.moveToward(this.targetX, this.targetY, ally.attributes[0], ally.attributes[1], 8)) {
												moveDone = 1;
											}
											if (effectIndex <= 0) {
												continue;
											}
											ally.effectIndex=((byte)effectIndex);
										}
									}
									else {
										if (this.tasks.moveToward(this.targetX, this.targetY, this.player.attributes[0], this.player.attributes[1], 8)) {
											moveDone = 1;
										}
										if (effectIndex > 0) {
											this.player.effectIndex=((byte)effectIndex);
										}
									}
								}
								// Text before ':' names the speaker
								for (int i = 0; i < parts[this.dialogPart].length(); ++i) {
									if (parts[this.dialogPart].charAt(i) == ':') {
										Dialog.of(this);
										Dialog.speaker = parts[this.dialogPart].substring(0, i);
										parts[this.dialogPart] = parts[this.dialogPart].substring(i + 1);
										break;
									}
								}
								this.dialogShown = true;
								// In mode 1 the part is shown only once the move has finished;
								// other modes show it every tick.
								if (moveDone != 0 || this.dialogMode != 1) {
									Dialog.of(this).show(parts[this.dialogPart], portrait, this.dialogMode);
									break;
								}
								break;
							}
							// Modes 3 to 5 show the part as it stands, with dialog styles 4 to 6.
							case 3: {
								Dialog.of(this).show(parts[this.dialogPart], null, 4);
								break;
							}
							case 4: {
								Dialog.of(this).show(parts[this.dialogPart], null, 5);
								break;
							}
							case 5: {
								Dialog.of(this).show(parts[this.dialogPart], null, 6);
								break;
							}
						}
						// The part advances when the move has finished, in any mode other than 1,
						// or when skipTyping is set. After the last part, skipTyping is cleared
						// and the runner moves on.
						if (moveDone != 0 || this.dialogMode != 1 || this.skipTyping) {
							++this.dialogPart;
						}
						if (this.dialogPart < partCount) {
							break;
						}
						this.skipTyping = false;
						scriptRunner.resultCode=(0);
						scriptRunner.pc=(short)(scriptRunner.pc+1);
						break;
					}
					case 9: {
						// Calls redrawFrame once per tick until spawnCount reaches spawnLimit,
						// also stepping projectiles when autoSpawn is set and pulling pickups;
						// spawnCount is not reset here.
						if (this.spawnCount < this.spawnLimit) {
							++this.spawnCount;
							this.tasks.redrawFrame(true, true);
							if (this.autoSpawn) {
								this.updateProjectiles();
							}
							this.pullMarkers();
							break;
						}
						scriptRunner.resultCode=(0);
						scriptRunner.pc=(short)(scriptRunner.pc+1);
						break;
					}
					case 10: {
						// Once tasks are idle, allies and player lose interactable, the sprite
						// list is marked for rebuilding, and suspension and blocking end.
						if (this.tasks.isIdle()) {
							for (int i = 0; i < this.allies.size(); ++i) {
								final Unit ally = (Unit)this.allies.elementAt(i);
								if (ally.frames != null) {
									ally.interactable = false;
								}
							}
							this.player.interactable = false;
							this.player.retreating = false;
							this.dirty |= 0x2;
							this.suspended = false;
							this.scriptBusy = false;
							scriptRunner.resultCode=(0);
							scriptRunner.pc=(short)(scriptRunner.pc+1);
						}
						break;
					}
					case 11: {
						// focusActor must be set before this step; its turnDone is cleared once
						// the target check passes.
						if (this.tasks.checkTarget()) {
							this.awaitingActionEnd = false;
							this.scriptBusy = false;
							this.focusActor.turnDone = false;
							scriptRunner.resultCode=(0);
							scriptRunner.pc=(short)(scriptRunner.pc+1);
						}
						break;
					}
					case 12: {
						// While a quest offer is open (offeredQuest != -1), keys go to screens[0]
						// as a QuestScreen with a 100 ms pause per tick. Afterwards the step
						// switches to code 13 without moving pc.
						if(offeredQuest!=-1){
							++this.ticks[0];
							((QuestScreen)this.screens.elementAt(0)).handleKey(keyCode);
							GameCanvas.sleepMs(100);
							break;
						}
						scriptRunner.resultCode=(13);
						break;
					}
					case 13: {
						// Same wait for a pending item, on the world-map screen. Afterwards the
						// slot's progress count is refreshed: type 1 counts stock of the item
						// offset by stoneOffset, type 3 counts owned items plus an equipped
						// copy, and other types give 0.
						if(pendingItem!=-1){
							++this.ticks[0];
							BaseScreen.screenIndex = 4;
							((WorldMapScreen)this.screens.elementAt(0)).handleKey(keyCode);
							GameCanvas.sleepMs(100);
							break;
						}
						if (this.slotStats[this.slotIndex][0] == 1) {
							if (this.slotStats[this.slotIndex][1] == 1) {
								this.slotStats[this.slotIndex][4] = this.countItem(this.slotStats[this.slotIndex][2] + this.player.stoneOffset, false, false);
							}
							else if (this.slotStats[this.slotIndex][1] == 3) {
								this.slotStats[this.slotIndex][4] = this.countItem(this.slotStats[this.slotIndex][2], true, true);
							}
							else {
								this.slotStats[this.slotIndex][4] = 0;
							}
						}
						// Live play is recorded as the state to return to once the runner stack
						// empties.
						this.canvas.returnState=(4);
						scriptRunner.resultCode=(0);
						scriptRunner.pc=(short)(scriptRunner.pc+1);
						break;
					}
				}
				
				break;
			}
			case 19: {
				this.updateProjectiles();
				int keyResult;
				// The key sequence array indexed by keyIndex is null here
				keyCheck: {
					if (keyCode != 0) {
						if (keyCode == ((byte[]) null)[this.keyIndex]) {
							if (this.keyIndex >= -1) {
								keyResult = 1;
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
						keyResult = 2;
					}
					else {
						this.dirty |= 0x1;
						keyResult = 0;
					}
				}
				if (keyResult > 0) {
					this.stateField(0, 4, true);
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
				for (int i = 0; i < this.allies.size(); ++i) {
					this.insertActor((Unit)this.allies.elementAt(i));
				}
			}
			// Message pairs (text, int[]{y, colour}) rise 2 pixels per tick until y reaches
			// screenH - 80, then are removed. Below screenH - 60 the colour value fades with
			// height: on a 320-pixel screen, y = 250 gives 255 * 10 / 30 + 140 = 225. Removing a
			// pair at its own index skips the next pair for this tick.
			final int messageEndY = GameCanvas.screenH - 30 - 50;
			for (int i = 0; i < this.player.messages.size() / 2; ++i) {
				this.dirty |= 0x1;
				// (i << 1) + 1 is the int[] half of pair i.
				final int[] yColour = (int[])this.player.messages.elementAt((i << 1) + 1);
				if (yColour[0] > messageEndY) {
					yColour[0] -= 2;
					if (yColour[0] < GameCanvas.screenH - 60) {
						yColour[1] = 255 * (yColour[0] - messageEndY) / 30 + 140;
					}
				}
				else {
					this.player.messages.removeElementAt(i << 1);
					this.player.messages.removeElementAt(i << 1);
				}
			}
			// Banners scroll and expire by the same rule.
			final int bannerEndY = GameCanvas.screenH - 30 - 50;
			for (int i = 0; i < this.floatingTexts.size() / 2; ++i) {
				this.dirty |= 0x1;
				final int[] yColour = (int[])this.floatingTexts.elementAt((i << 1) + 1);
				if (yColour[0] > bannerEndY) {
					yColour[0] -= 2;
					if (yColour[0] < GameCanvas.screenH - 60) {
						yColour[1] = 255 * (yColour[0] - bannerEndY) / 30 + 140;
					}
				}
				else {
					this.floatingTexts.removeElementAt(i << 1);
					this.floatingTexts.removeElementAt(i << 1);
				}
			}
			// Each queued entry's counter grows by one per dirty tick.
			for (int i = 0; i < this.battleLog.size() / 2; ++i) {
				this.dirty |= 0x1;
				final int[] counter = (int[])this.battleLog.elementAt((i << 1) + 1);
				++counter[0];
			}
			return false;
		}
		return false;
	}
	
	protected final boolean canContinue() {
		// False only during live play (state 4).
		return this.stateField(0, 0, false) != 4;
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
		this.stateField(0, 16, true);
		// createHelpers must come before startScript, which goes through tasks.
		this.createHelpers();
		this.player = new PlayerState(this);
		this.companion = new Companion(this);
		this.tasks.startScript(0, false);
		// Record counts are taken as size / 2 - 1 for each definition vector. stock holds
		// consumable rows followed by stone rows, and stoneOffset marks where the stone rows start.
		this.player.equipment=(new short[this.canvas.materialData.size() / 2 - 1][5]);
		this.player.stock=(new short[this.canvas.consumableData.size() / 2 - 1 + this.canvas.stoneData.size() / 2 - 1][5]);
		this.player.stoneOffset=((short)(this.canvas.consumableData.size() / 2 - 1));
		this.player.npcTypeCount=((short)(this.canvas.equipData.size() / 2 - 1));
		this.player.shopStock = new short[this.canvas.shopData.size() / 2 - 1][5];
		this.player.applyStartBuild();
		// The pet's base stats: unit record 5, once a game; food and points add to them.
		this.companion.loadStats(1, 5, false);
		this.companion.reset();
		BaseScreen.subMode = 0;
		// Each of the 60 slots takes columns 1 to 3 from the questData rows whose column 0 equals
		// the slot id. A later matching row overwrites an earlier one, and slots with no matching
		// row keep their old values apart from [0].
		for (int k = 0; k < this.slotStats.length; ++k) {
			this.slotStats[k][0] = 0;
			for (int row = 0; row <= this.canvas.questData.size() / 2 - 2; ++row) {
				if (GameCanvas.readPackedValue(this.canvas.questData, row, 0, 0, null, false) == k) {
					this.slotStats[k][0] = 0;
					this.slotStats[k][1] = (byte)GameCanvas.readPackedValue(this.canvas.questData, row, 1, 0, null, false);
					this.slotStats[k][2] = (byte)GameCanvas.readPackedValue(this.canvas.questData, row, 2, 0, null, false);
					this.slotStats[k][3] = (byte)GameCanvas.readPackedValue(this.canvas.questData, row, 3, 0, null, false);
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
		this.forgeCount = 0;
		this.arenaWins = 0;
		this.hpPotionsUsed = 0;
		this.mpPotionsUsed = 0;
		for (int i = 0; i < this.stageVisited.length; ++i) {
			this.stageVisited[i] = 0;
		}
		for (int i = 0; i < this.collected.length; ++i) {
			this.collected[i] = 0;
		}
		for (int i = 0; i < this.achievementDone.length; ++i) {
			this.achievementDone[i] = 0;
		}
		this.achievementPoints = 0;
		// Shop rows come from shopData: column 0 is the kind (0 means empty), column 1 an id read
		// as an unsigned byte (-56 becomes 200), and column 2 is copied as it is. Kinds 1, 2 and 3
		// then copy two columns from the npc, monster or item record with that id.
		for (int i = 0; i < this.player.shopStock.length; ++i) {
			final byte kind = (byte)GameCanvas.readPackedValue(this.canvas.shopData, i, 0, 0, null, false);
			short id = (byte)GameCanvas.readPackedValue(this.canvas.shopData, i, 1, 0, null, false);
			if (id < 0) {
				id += 256;
			}
			final byte quantity = (byte)GameCanvas.readPackedValue(this.canvas.shopData, i, 2, 0, null, false);
			this.player.shopStock[i][0] = kind;
			if (this.player.shopStock[i][0] != 0) {
				this.player.shopStock[i][1] = id;
				this.player.shopStock[i][2] = quantity;
				if (this.player.shopStock[i][0] == 1) {
					this.player.shopStock[i][3] = (short)GameCanvas.readPackedValue(this.canvas.equipData, this.player.shopStock[i][1], 1, 0, null, false);
					this.player.shopStock[i][4] = (short)GameCanvas.readPackedValue(this.canvas.equipData, this.player.shopStock[i][1], 14, 0, null, false);
				}
				else if (this.player.shopStock[i][0] == 2) {
					this.player.shopStock[i][3] = (short)GameCanvas.readPackedValue(this.canvas.stoneData, this.player.shopStock[i][1], 2, 0, null, false);
					this.player.shopStock[i][4] = (short)GameCanvas.readPackedValue(this.canvas.stoneData, this.player.shopStock[i][1], 6, 0, null, false);
				}
				else if (this.player.shopStock[i][0] == 3) {
					this.player.shopStock[i][3] = (short)GameCanvas.readPackedValue(this.canvas.consumableData, this.player.shopStock[i][1], 1, 0, null, false);
					this.player.shopStock[i][4] = (short)GameCanvas.readPackedValue(this.canvas.consumableData, this.player.shopStock[i][1], 14, 0, null, false);
				}
			}
		}
		this.canvas.sessionFlag=(false);
		this.player.skillLevel=(0);
		this.player.eventFlag=(false);
		for (int i = 0; i < this.scriptSwitches.length; ++i) {
			this.scriptSwitches[i] = 0;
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
	
	protected final int random(final int bound) {
		// Remainder of the absolute value of a draw, with bound of 0 or less giving 0; random(100)
		// < 30 serves as a 30 percent roll.
		final int abs = Math.abs(this.random.nextInt());
		if (bound > 0) {
			return abs % bound;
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
					final short[] marker = (short[])this.spawner.markers.elementAt(i);
					byte iconFrame;
					if (marker[3] == 4) {
						iconFrame = 21;
					}
					else if (marker[3] == 5) {
						iconFrame = (byte)GameCanvas.readPackedValue(this.canvas.stoneData, marker[0], 6, 0, null, false);
					}
					else if(marker[3] == 6){
						iconFrame = (byte)GameCanvas.readPackedValue(this.canvas.consumableData, marker[0], 14, 0, null, false);
					}					
					else if(marker[3] == 7){
						iconFrame = (byte)GameCanvas.readPackedValue(this.canvas.materialData, marker[0], 10, 0, null, false);
					}
					else {
						iconFrame = (byte)GameCanvas.readPackedValue(this.canvas.equipData, marker[0], 14, 0, null, false);
					}
					this.canvas.drawSprite(graphics, this.canvas.icons, marker[1] + this.viewState[6] - 8, marker[2] + this.viewState[7] - 8, 9, iconFrame, this.viewBounds);
				}
				this.effects.paintOver(graphics);
				// The shake timer counts down once per repainted frame, and a positive shake power
				// shifts the graphics origin for the rest of this frame.
				if (this.effects.shakeTimer > 0) {
					--this.effects.shakeTimer;
				}
				if (this.effects.shakePower > 0) {
					graphics.translate(-this.effects.shakeX, -this.effects.shakeY);
				}
				// Weather is drawn only when not fading out, with the kind recomputed from
				// stageId.
				if (this.effectPool != null && !this.effects.fadeOut) {
					int weatherKind = 0;
					if ((this.stageId < 2 || this.stageId > 3) && (this.stageId < 13 || this.stageId > 15) && this.stageId != 18) {}
					else {
						weatherKind = 2;
					}
					if ((this.stageId < 20 || this.stageId > 22) && (this.stageId < 26 || this.stageId > 28)) {}
					else {
						weatherKind = 1;
					}
					for (int j = 0; j < this.effectPool.length; ++j) {
						this.effectPool[j].paint(graphics, weatherKind);
					}
				}
				// When shown and the player is visible, the minimap draws over the world with
				// kind-50 enemies in red and the player in blue, at origin + tile * zoom * scale /
				// 2. With scale 4 and zoom 2, tile (10, 5) lands at (41, 21) as a 4-pixel dot;
				// other settings use 2-pixel dots.
				if (!this.player.hidden && this.minimapMode != 0) {
					if (this.minimapMode == 1) {
						graphics.drawImage(this.minimapImage, 0, 0, 0);
					}
					else {
						graphics.drawImage(this.minimapImageLarge, 0, 0, 0);
					}
					graphics.setColor(16711680);
					for (int k = 0; k < this.enemies.size(); ++k) {
						final Unit unit;
						if (((unit = (Unit)this.enemies.elementAt(k)).packedState >> 4 & 0x3F) == 50) {
							graphics.fillRect(this.mapOriginX + unit.state[0] * this.minimapZoom * this.minimapScale / 2, this.mapOriginY + unit.state[1] * this.minimapZoom * this.minimapScale / 2, (this.minimapScale > 2 && this.minimapZoom == 2) ? 4 : 2, (this.minimapScale > 2 && this.minimapZoom == 2) ? 4 : 2);
						}
					}
					graphics.setColor(255);
					graphics.fillRect(this.mapOriginX + this.player.state[0] * this.minimapZoom * this.minimapScale / 2, this.mapOriginY + this.player.state[1] * this.minimapZoom * this.minimapScale / 2, (this.minimapScale > 2 && this.minimapZoom == 2) ? 4 : 2, (this.minimapScale > 2 && this.minimapZoom == 2) ? 4 : 2);
				}
				this.player.drawHud(graphics);
				if (!this.player.hidden && !this.hudHidden) {
					// Only the first banner pair is drawn, in a frame box at y 75; its text shows
					// once its y is at or above screenH - 30.
					for (int l = 0; l < this.floatingTexts.size() / 2; ++l) {
						if (l == 0) {
							this.canvas.drawBox(graphics, -20, 75, GameCanvas.screenW + 40, 30, 1248525, 12, 12, 1, 8, 0);
						}
						if (l > 0) {
							break;
						}
						if (((int[])this.floatingTexts.elementAt(1))[0] <= GameCanvas.screenH - 30) {
							GameCanvas.drawOutlineText(this.floatingTexts.elementAt(0).toString(), GameCanvas.screenW / 2, 75 + (30 - this.canvas.font.getHeight()) / 2, graphics, 16777215, 0, Graphics.TOP | Graphics.HCENTER);
						}
					}
				}
				// Progress bar width scales bossBar[1] over bossBar[0]: 3 of 10 on a 240-pixel
				// screen fills 228 * 3 / 10 = 68 pixels. bossBar[0] must be non-zero.
				if (this.player.bossBarShown) {
					graphics.setColor(0);
					graphics.drawRect(5, GameCanvas.screenH - 85, GameCanvas.screenW - 11, 10);
					graphics.setColor(16711680);
					graphics.fillRect(6, GameCanvas.screenH - 84, (GameCanvas.screenW - 12) * this.player.bossBar[1] / this.player.bossBar[0], 9);
					graphics.setFont(this.canvas.font);
					GameCanvas.drawTwoToneText(this.player.title, GameCanvas.screenW / 2 - this.canvas.font.stringWidth(this.player.title) / 2, GameCanvas.screenH - 86, graphics, 16777215, 0, Graphics.BOTTOM | Graphics.LEFT);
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
		if (this.stateField(0, 0, false) == 19) {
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
	final byte visitFlag(int stage, final int index, final int value, final boolean write) {
		// A negative stage means the current one, stored by enterStage in field 2 of ticks[1].
		if (stage < 0) {
			stage = this.stateField(2, 0, false);
		}
		final byte[] flags;
		// 7 is returned for a stage never entered and for an index outside its flag array.
		if ((flags = this.visited[stage]) == null) {
			return 7;
		}
		if (index >= 0 && index < flags.length) {
			if (flags == null) {
				return 0;
			}
			// A write stores value as a byte and returns 0; a read returns the stored flag.
			if (write) {
				flags[index] = (byte)value;
				return 0;
			}
			return flags[index];
		}
		return 7;
	}
	
	final int stateField(final int index, final int value, final boolean write) {
		// Fields 0 to 3 are bytes of ticks[1] at bit index * 8; writing 4 to field 0 clears
		// bits 0 to 7 and ORs in 4, and field 2 occupies bits 16 to 23. The value is not masked,
		// so callers must pass 0 to 255 or higher fields are overwritten. Higher indexes use
		// 16-bit slots of ticks[2] shifted by index * 16. Reads return the field, and writes
		// return 0.
		int result = 0;
		if (write) {
			if (index < 4) {
				final int shift = index << 3;
				this.ticks[1] &= ~(255 << shift);
				this.ticks[1] |= value << shift;
			}
			else {
				final int shift = index << 4;
				this.ticks[2] &= ~(65535 << shift);
				this.ticks[2] |= value << shift;
			}
		}
		else if (index < 4) {
			result = (this.ticks[1] >> (index << 3) & 0xFF);
		}
		else {
			result = (this.ticks[2] >> (index << 4) & 0xFFFF);
		}
		return result;
	}
	
	final byte countItem(final int itemId, final boolean countItems, final boolean withEquipped) {
		// With countItems, counts the player's item entries whose id is itemId, and with
		// withEquipped adds one if any of the six slots attributes[15] to [20] holds itemId + 1.
		// Without countItems, returns the stock count of row itemId. The result is a byte, so
		// counts above 127 wrap.
		byte count = 0;
		if (countItems) {
			for (int i = 0; i < this.player.items.size(); ++i) {
				if (itemId == ((short[])this.player.items.elementAt(i))[0]) {
					++count;
				}
			}
			if (withEquipped) {
				for (int j = 0; j < 6; ++j) {
					if (itemId == this.player.attributes[j + 15] - 1) {
						return (byte)(count + 1);
					}
				}
			}
		}
		else {
			count = (byte)this.player.stock[itemId][2];
		}
		return count;
	}
	
	static int refineBonus(final int level) {
		// Sum 1 + 2 + ... + level, so 4 gives 10; level of 0 or less gives 0.
		int sum = 0;
		if (level > 0) {
			sum = 0;
			for (int i = 0; i < level; ++i) {
				sum += i + 1;
			}
			return sum;
		}
		return sum;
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
				final int tileIndex;
				if ((tileIndex = ((this.mapGrid[i][j] >> this.header[1] & this.bitMasks[0]) << 1)) < 2 || (this.tileFlags[tileIndex - 1] & 0xF) != 0x0) {
					for (int k = 0; k < 4; ++k) {
						if (((tileIndex < 2 ? 15 : this.tileFlags[tileIndex - 1]) >> k & 0x1) == 0x1) {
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
	private static Image tintImage(final Image image, final int alpha, final int transparentColor) {
		// Pixels equal to transparentColor become fully transparent, and every other pixel keeps
		// its RGB with alpha 100 of 255; the result is a new image built with alpha processing.
		final int width = image.getWidth();
		final int height = image.getHeight();
		final int[] pixels;
		image.getRGB(pixels = new int[width * height], 0, width, 0, 0, width, height);
		for (int i = 0; i < pixels.length; ++i) {
			if (pixels[i] != transparentColor) {
				pixels[i] &= 16777215;
				pixels[i] |= 100 << 24;
			}
			else {
				pixels[i]=(0);
			}
		}
		return Image.createRGBImage(pixels, width, height, true);
	}
	
	final void checkAchievement(final int id, final boolean b) {
		// Grants achievement id once if its condition holds: it is marked done and
		// recorded, rewardPending is set, and its reward is added to achievementPoints. A second
		// call for an id already granted changes nothing. Ids must be 0 to 39, the length of the
		// reward table.
		switch (id) {
			case 0: {
				// Achievements 0 and 1 need killCount of 50 and 500.
				if (this.killCount >= 50 && this.achievementDone[id] == 0) {
					this.achievementDone[id]=(1);
					this.lastAchievement=(id);
					this.rewardPending=(true);
					this.achievementPoints+=this.achievementRewards[id];
					break;
				}
				break;
			}
			case 1: {
				if (this.killCount >= 500 && this.achievementDone[id] == 0) {
					this.achievementDone[id]=(1);
					this.lastAchievement=(id);
					this.rewardPending=(true);
					this.achievementPoints+=this.achievementRewards[id];
					break;
				}
				break;
			}
			case 2: {
				// Achievements 2 and 3 need player.gold of 10000 and 50000.
				if (this.player.gold >= 10000 && this.achievementDone[id] == 0) {
					this.achievementDone[id]=(1);
					this.lastAchievement=(id);
					this.rewardPending=(true);
					this.achievementPoints+=this.achievementRewards[id];
					break;
				}
				break;
			}
			case 3: {
				if (this.player.gold >= 50000 && this.achievementDone[id] == 0) {
					this.achievementDone[id]=(1);
					this.lastAchievement=(id);
					this.rewardPending=(true);
					this.achievementPoints+=this.achievementRewards[id];
					break;
				}
				break;
			}
			case 12: {
				// Achievement 12 needs every stageVisited flag, all 60 stage ids.
				boolean allVisited = true;
				for (int i = 0; i < this.stageVisited.length; ++i) {
					if (this.stageVisited[i] == 0) {
						allVisited=(false);
					}
				}
				if (allVisited && this.achievementDone[id] == 0) {
					this.achievementDone[id]=(1);
					this.lastAchievement=(id);
					this.rewardPending=(true);
					this.achievementPoints+=this.achievementRewards[id];
					break;
				}
				break;
			}
			case 16: {
				// Achievements 16 to 21 need attributes[25] of at least 10, 30, 50, 100, 175 and
				// 255.
				if (this.player.attributes[25] >= 10 && this.achievementDone[id] == 0) {
					this.achievementDone[id]=(1);
					this.lastAchievement=(id);
					this.rewardPending=(true);
					this.achievementPoints+=this.achievementRewards[id];
					break;
				}
				break;
			}
			case 17: {
				if (this.player.attributes[25] >= 30 && this.achievementDone[id] == 0) {
					this.achievementDone[id]=(1);
					this.lastAchievement=(id);
					this.rewardPending=(true);
					this.achievementPoints+=this.achievementRewards[id];
					break;
				}
				break;
			}
			case 18: {
				if (this.player.attributes[25] >= 50 && this.achievementDone[id] == 0) {
					this.achievementDone[id]=(1);
					this.lastAchievement=(id);
					this.rewardPending=(true);
					this.achievementPoints+=this.achievementRewards[id];
					break;
				}
				break;
			}
			case 19: {
				if (this.player.attributes[25] >= 100 && this.achievementDone[id] == 0) {
					this.achievementDone[id]=(1);
					this.lastAchievement=(id);
					this.rewardPending=(true);
					this.achievementPoints+=this.achievementRewards[id];
					break;
				}
				break;
			}
			case 20: {
				if (this.player.attributes[25] >= 175 && this.achievementDone[id] == 0) {
					this.achievementDone[id]=(1);
					this.lastAchievement=(id);
					this.rewardPending=(true);
					this.achievementPoints+=this.achievementRewards[id];
					break;
				}
				break;
			}
			case 21: {
				if (this.player.attributes[25] >= 255 && this.achievementDone[id] == 0) {
					this.achievementDone[id]=(1);
					this.lastAchievement=(id);
					this.rewardPending=(true);
					this.achievementPoints+=this.achievementRewards[id];
					break;
				}
				break;
			}
			case 25: {
				// Achievement 25 needs arenaWins of 10.
				if (this.arenaWins >= 10 && this.achievementDone[id] == 0) {
					this.achievementDone[id]=(1);
					this.lastAchievement=(id);
					this.rewardPending=(true);
					this.achievementPoints+=this.achievementRewards[id];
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
				if (this.achievementDone[id] == 0) {
					this.achievementDone[id]=(1);
					this.lastAchievement=(id);
					this.rewardPending=(true);
					this.achievementPoints+=this.achievementRewards[id];
					break;
				}
				break;
			}
			case 28: {
				// Achievements 28 and 29 need hpPotionsUsed and mpPotionsUsed of 99.
				if (this.hpPotionsUsed >= 99 && this.achievementDone[id] == 0) {
					this.achievementDone[id]=(1);
					this.lastAchievement=(id);
					this.rewardPending=(true);
					this.achievementPoints+=this.achievementRewards[id];
					break;
				}
				break;
			}
			case 29: {
				if (this.mpPotionsUsed >= 99 && this.achievementDone[id] == 0) {
					this.achievementDone[id]=(1);
					this.lastAchievement=(id);
					this.rewardPending=(true);
					this.achievementPoints+=this.achievementRewards[id];
					break;
				}
				break;
			}
			case 32: {
				// Achievement 32 needs every collected flag.
				boolean allCollected = true;
				for (int j = 0; j < this.collected.length; ++j) {
					if (this.collected[j] == 0) {
						allCollected=(false);
					}
				}
				if (allCollected && this.achievementDone[id] == 0) {
					this.achievementDone[id]=(1);
					this.lastAchievement=(id);
					this.rewardPending=(true);
					this.achievementPoints+=this.achievementRewards[id];
					break;
				}
				break;
			}
			case 34: {
				// Achievement 34 needs forgeCount of 50.
				if (this.forgeCount >= 50 && this.achievementDone[id] == 0) {
					this.achievementDone[id]=(1);
					this.lastAchievement=(id);
					this.rewardPending=(true);
					this.achievementPoints+=this.achievementRewards[id];
					break;
				}
				break;
			}
			default: {
				if (this.achievementDone[id] == 0) {
					this.achievementDone[id]=(1);
					this.lastAchievement=(id);
					this.rewardPending=(true);
					this.achievementPoints+=this.achievementRewards[id];
					break;
				}
				break;
			}
		}
	}
}
