/*
 * Holds the loaded map's state in static fields: its tile layers, its objects and events, and a
 * wrap-around offscreen image for drawing tiles. loadMap, run at once or deferred by
 * requestMapLoad behind a wipe, picks a tile sheet and music, then reads one block of the shared
 * map file. It saves the outgoing map's object states before clearing it, then places the hero and
 * story sprites. activeObjects is the draw list: updateObjects, updateEffects, setupMapObjects and
 * updateScriptActor append to it, sortObjects orders it, and drawObjects renders it in that order.
 * Grid helpers convert between world pixels and staggered cells, and nearly all of them return
 * their result in the shared scratchPoint, which the next conversion overwrites. A breadth-first
 * path finder, plate and group activation helpers, and a timed frame fade with falling particles
 * complete the class.
 */
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameMap {
  /**
   * gridWidth by gridHeight is the pixel block of one staggered cell used by cellToWorld and
   * worldToCell mode 1, and also the size of tileTable; tileWidth by tileHeight is the size of one
   * tile in the sheet and in the draw buffer.
   */
  public static int gridWidth = 48;
  public static int gridHeight = 24;
  public static int tileWidth = 24;
  public static int tileHeight = 12;
  
  public static boolean mapReady = false;
  public static int mapCount;
	public static int currentMap = -1;
	/**
	 * Layer 0, one byte per ground cell, read unsigned; drawTiles subtracts 1, so a stored 0 draws
	 * a black cell.
	 */
	public static byte[] groundTiles;
	/**
	 * Bits 6-7 of each byte are read as layer 2 (2 blocks movement) and bits 0-5 as layer 3; sized
	 * by layer 1's dimensions.
	 */
	public static byte[] attrTiles;
	/**
	 * Layers 4-7 packed as one byte each per layer-1 cell; layer 4+variant holds the id of the
	 * object standing there, and layer 5 is what isBlocked and getCellState check.
	 */
	public static int[] extraTiles;
	public static int eventCount;
	public static int objectCount;
	public static int mapFlags;
	public static int[] eventCodes;
	public static int[] eventIds;
	/**
	 * Filled by loadTileInfo at indices 1-7; index 0 is not written here.
	 */
	public static int[] tileInfo = new int[8];
	public static boolean needsRebuild;
	/**
	 * Per-map arrays indexed [map][object index]; created on the first readMapData and kept by
	 * clearMap so object states outlive a map change.
	 */
	public static int[][] initialObjectFlags;
	public static int[][] objectStates;
	public static int[][] objectParams;
	public static Image tileSheet;
	public static int imageWidth;
	public static int imageHeight;
	public static int sheetColumns;
	public static int sheetRows;
	public static int maxWaitTicks = 55;
	/**
	 * Index 0 is the ground layer, index 1 the attribute, extra and path-finding layer; the two
	 * may differ in size.
	 */
	public static int[] layerWidths = new int[2];
	public static int[] layerHeights = new int[2];
	public static int[] layerSizes = new int[2];
	/**
	 * Parameters held by requestMapLoad while the wipe runs, with GameUtil.transitionAction set to
	 * 3.
	 */
	public static int pendingMapId;
	public static int pendingX;
	public static int pendingY;
	public static int pendingDir;
	public static Image[] torchImages;
	public static boolean torchLoaded;
	public static Image[] doorImages;
	public static boolean doorLoaded;
	public static Image[] flashImages;
	public static boolean flashLoaded;
	public static boolean flashAltLoaded;
	public static boolean viewDirty = true;
	/**
	 * Wrap-around tile cache: a tile column c always lives at pixel c*tileWidth mod bufferWidth,
	 * so scrolling only redraws the columns or rows that come into view.
	 */
	private static Image mapBuffer;
	private static Graphics mapGraphics;
	private static int bufferWidth;
	private static int bufferHeight;
	/**
	 * Column and row range currently painted in mapBuffer, compared by drawMap against the
	 * camera's new range.
	 */
	private static int bufferStartCol;
	private static int bufferEndCol;
	private static int bufferStartRow;
	private static int bufferEndRow;
	/**
	 * Draw list of Pieces; it is emptied only in clearMap and readMapData, so code that appends
	 * each frame has to empty it between frames.
	 */
	public static Vector activeObjects = new Vector();
	public static Piece[] objects;
	/**
	 * Pieces that drawMap does not own: updateEffects casts each to MapUnit or MobileUnit
	 * depending on its type and drops those whose mode is 31.
	 */
	public static Vector effects = new Vector();
	public static int effectCount = 0;
	public static int type61Count = 0;
	public static int type62Count = 0;
	/**
	 * Holds object ids, 0 meaning a free slot; slotsUsed counts the nonzero entries written
	 * through addToSlots and removeFromSlots.
	 */
	public static int slotCount = 9;
	public static int slotsUsed;
	public static int[] slots = new int[slotCount];
	static final int zoneKind0 = 0;
	static final int zoneKind1 = 1;
	static final int zoneKind2 = 2;
	static final int zoneKind3 = 3;
	static final int zoneKind4 = 4;
	static final int zoneKind5 = 5;
	static final int zoneKind6 = 6;
	static final int zoneKind7 = 7;
	public static int cellStepLength = 27;
	/**
	 * Both arrays are created per search by initPathArrays with one entry per layer-1 cell and
	 * dropped again by buildPath.
	 */
	private static short[] pathFlags;
	private static short[] pathQueue;
	private static int queueHead;
	private static int queueTail;
	private static int queueCapacity;
	private static int startX;
	private static int startY;
	private static int goalX;
	private static int goalY;
	/**
	 * The four odd stepDirection moves, each of which changes the row by one; findPath searches
	 * only along these.
	 */
	private static int[] diagonalDirs = { 1, 3, 5, 7 };
	public static final int phase0 = 0;
	public static final int phase1 = 1;
	public static final int phase2 = 2;
	public static final int phase3 = 3;
	public static final int phase4 = 4;
	public static final int phase5 = 5;
	public static final int phase6 = 6;
	public static final int phase7 = 7;
	public static final int cellKind0 = 0;
	public static final int cellKind1 = 1;
	public static final int cellKind2 = 2;
	public static final int cellKind3 = 3;
	public static final int cellKind4 = 4;
	public static final int cellKind5 = 5;
	public static final int cellKind6 = 6;
	public static final int cellKind7 = 7;
	public static final int cellKind8 = 8;
	public static final int sideLeft = 0;
	public static final int sideRight = 1;
	/**
	 * Outputs of splitCoordsInto: tileCoord is the whole block count, tileRemainder the pixel
	 * offset inside the block.
	 */
	public static Rect tileCoord = new Rect();
	public static Rect tileRemainder = new Rect();
	/**
	 * Shared result of cellToWorld, worldToCell, selectCellAt and related helpers; its value is
	 * only good until the next such call.
	 */
	public static Rect scratchPoint = new Rect();
	/**
	 * gridHeight rows of gridWidth bytes, indexed by a pixel remainder inside one block; values
	 * 0-3 choose the diagonal step in stepByTable.
	 */
	public static byte[][] tileTable = new byte[gridHeight][gridWidth];
	public static int scrollX;
	public static int scrollY;
	public static boolean inputLocked;
	/**
	 * Counters for the plate sequence: isOrderedSequenceDone needs orderedPresses to equal
	 * orderedPlateCount with pressOrderKept still true.
	 */
	public static int orderedPresses;
	public static int orderedPlateCount;
	public static boolean pressOrderKept;
	public static int strokePlateCount;
	public static int strokePresses;
	public static boolean strokeValid;
	public static int flagCapacity = 10;
	public static boolean[] usedFlags = new boolean[flagCapacity];
	public static Piece scriptActor;
	public static int scriptActorAnim;
	public static boolean locked = false;
	public static int lockIndex;
	public static Image[] spriteSet43;
	public static Image[] spriteSet44;
	public static Image[] spriteSet45;
	public static Image[] spriteSet47;
	public static Image[] spriteSet51;
	public static Image[] spriteSet69;
	/**
	 * fadeSteps is the tick count between level changes; fadeLevel runs 0..maxFadeLevel and
	 * indexes the five-frame spriteSet arrays.
	 */
	public static int fadeSteps = 48;
	public static int fadeCounter = fadeSteps;
	public static int fadeLevel = 0;
	public static int maxFadeLevel = 4;
	public static boolean snowEnabled = false;
	public static int particleCount = 200;
	/**
	 * Interleaved x,y world positions, so particle i sits at [2i] and [2i+1]; 200 particles use
	 * 400 ints.
	 */
	public static int[] particles = new int[particleCount * 2];
	public static boolean snowLoaded = false;

	/**
	 * tileTable must be loaded before worldToCell is used, and the buffer created before drawMap
	 * draws into mapGraphics.
	 */
	public static void initGame() {
		loadTileTable();
		createBuffer();
	}

	/**
	 * Drops everything belonging to the current visit but leaves initialObjectFlags, objectStates
	 * and objectParams, so revisiting a map restores saved states; the story sprites lose
	 * collidable so setupMapObjects can decide them afresh.
	 */
	public static void clearMap() {
		if (objects != null) {
			int length = objects.length;
			for (int i = 0; i < length; i++)
				objects[i] = null;
			objects = null;
		}
		GameUtil.canvas.bossSprite = null;
		activeObjects.removeAllElements();
		clearEffects();
		clearSlots();
		eventCodes = null;
		eventIds = null;
		type61Count = 0;
		effectCount = 0;
		mapFlags = 0;
		eventCount = 0;
		objectCount = 0;
		groundTiles = null;
		attrTiles = null;
		extraTiles = null;
		GameUtil.canvas.partnerSprite.collidable = false;
		GameUtil.canvas.altSprite.collidable = false;
		GameUtil.canvas.mainSprite.collidable = false;
		GameUtil.canvas.hero.collidable = false;
		mapReady = false;
		GameUtil.canvas.clearTriggers();
		orderedPlateCount = 0;
		strokePlateCount = 0;
		GameUtil.canvas.bossMode = false;
	}

	/**
	 * Besides clearing the map, drops the persistent per-map arrays; the next readMapData then
	 * recreates them from the file and any saved object states are gone.
	 */
	public static void unloadAll() {
		clearMap();
		if (mapCount > 0 && initialObjectFlags != null) {
			for (int i = 0; i < mapCount; i++) {
				initialObjectFlags[i] = null;
				objectStates[i] = null;
				objectParams[i] = null;
			}

			initialObjectFlags = null;
			objectStates = null;
			objectParams = null;
			mapCount = 0;
		}
	}

	/**
	 * After this createBuffer must run again before drawMap, since drawMap reads bufferWidth,
	 * bufferHeight and mapGraphics.
	 */
	public static void releaseBuffer() {
		bufferWidth = 0;
		bufferHeight = 0;
		mapBuffer = null;
		mapGraphics = null;
	}

	/**
	 * With isWait the load is postponed: the target is stored in the pending fields and a wipe is
	 * started; without it the map loads immediately.
	 */
	public static void requestMapLoad(int mapId, int x, int y, int dir, boolean isWait) {
		if (isWait) {
			pendingMapId = mapId;
			pendingX = x;
			pendingY = y;
			pendingDir = dir;
			GameUtil.transitionAction = 3;
			GameUtil.startWipe(2, false, 2, 0);
		} else {
			loadMap(mapId, x, y, dir);
		}
	}

	/**
	 * Order matters: the file load clears the old map and builds the new objects before the plate
	 * resets walk them, and the hero is placed before the camera is centred on its position.
	 * setupMapObjects may add the hero to activeObjects, so sortObjects runs after it. mapReady is
	 * raised only at the end, so drawMap skips frames until then, and Flow.tryResume runs last.
	 */
	public static void loadMap(int mapId, int x, int y, int dir) {
		loadMapFile(mapId);
		GameUtil.canvas.resetPlayState();
		resetOrderedPlates();
		resetStrokePlates();
		GameUtil.canvas.cameraTarget = null;
		placeObject(GameUtil.canvas.hero, x, y);
		GameUtil.canvas.hero.initState(dir, 0);
		GameUtil.canvas.centreCamera(GameUtil.canvas.hero.posX, GameUtil.canvas.hero.posY);
		GameUtil.canvas.setCamera(GameCanvas.CAMERA_FOLLOW, GameUtil.canvas.hero, 0, 0);
		setupMapObjects(mapId);
		sortObjects();
		viewDirty = true;
		mapReady = true;
		Flow.tryResume();
	}

	/**
	 * Any exception is printed and swallowed, so loadMap continues with whatever state had been
	 * reached.
	 */
	private static void loadMapFile(int mapId) {
		try {
			loadMapImages(mapId);
			DataInputStream stream = GameUtil.openResource("/res/date/m.dat");
			readMapData(stream, mapId);
			stream.close();
			stream = null;
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("Error! === LoadMap");
		}
	}

	/**
	 * Map id ranges select the tile sheet and music: 0-10 use image 69, 11-15 and 28-31 use image
	 * 69 at frame maxFadeLevel via loadFrameSet, 16-27 use image 70 and 32-43 use image 71. Within
	 * 0-10 the music depends on GameCanvas.chapter. The sheet's dimensions then give sheetColumns
	 * and sheetRows, e.g. a 240 by 120 sheet gives 10 by 10 tiles.
	 */
	private static void loadMapImages(int mapId) throws Exception {
		GameUtil.releaseImages();
		if (mapId <= 10) {
			// Maps 2-4 load all fade frames and show the current fadeLevel, except map 2 once
			// flags[3] is set, which falls back to the plain frame 0 of image 69.
			if (mapId >= 2 && mapId <= 4 && (mapId != 2 || !GameUtil.canvas.flags[3])) {
				loadFrameImages();
				setFrameIndex(fadeLevel);
			} else {
				if (GameUtil.images[69] == null)
					GameUtil.setImageFrame(69, 0);
				tileSheet = GameUtil.images[69];
			}
			switch (GameCanvas.chapter) {
			case 0:
				GameUtil.canvas.playMusic(4, -1, GameCanvas.volume);
				break;
			case 1:
			case 2:
				GameUtil.canvas.playMusic(0, -1, GameCanvas.volume);
				break;
			default:
				GameUtil.canvas.playMusic(1, -1, GameCanvas.volume);
				break;
			}
		} else if (mapId <= 15) {
			loadFrameSet();
			tileSheet = GameUtil.images[69];
			GameUtil.canvas.playMusic(2, -1, GameCanvas.volume);
		} else if (mapId <= 27) {
			if (GameUtil.images[70] == null)
				GameUtil.loadImages(70);
			tileSheet = GameUtil.images[70];
			GameUtil.canvas.playMusic(3, -1, GameCanvas.volume);
		} else if (mapId <= 31) {
			loadFrameSet();
			tileSheet = GameUtil.images[69];
			GameUtil.canvas.playMusic(2, -1, GameCanvas.volume);
		} else if (mapId <= 43) {
			if (GameUtil.images[71] == null)
				GameUtil.loadImages(71);
			tileSheet = GameUtil.images[71];
			GameUtil.canvas.playMusic(0, -1, GameCanvas.volume);
		}
		imageWidth = tileSheet.getWidth();
		imageHeight = tileSheet.getHeight();
		sheetColumns = imageWidth / tileWidth;
		sheetRows = imageHeight / tileHeight;
	}

	/**
	 * Kinds 6 and 7 fill slot 0 and 1 of the shared flashImages array, 10 fills the door pair and
	 * 11 the three torch frames; other kinds do nothing. Each has its own loaded flag, so repeat
	 * calls return early. Each frame is read from GameUtil.images right after the setImageFrame
	 * call that selected it.
	 */
	public static void loadAuxImages(int kind) {
		switch (kind) {
		case 6:
			if (flashLoaded)
				return;
			if (flashImages == null)
				flashImages = new Image[2];
			GameUtil.setImageFrame(28, 0);
			flashImages[0] = GameUtil.images[28];
			flashLoaded = true;
			break;
		case 7:
			if (flashAltLoaded)
				return;
			if (flashImages == null)
				flashImages = new Image[2];
			GameUtil.setImageFrame(28, 1);
			flashImages[1] = GameUtil.images[28];
			flashAltLoaded = true;
			break;
		case 10:
			if (doorLoaded)
				return;
			doorImages = new Image[2];
			GameUtil.setImageFrame(25, 1);
			doorImages[1] = GameUtil.images[25];
			GameUtil.setImageFrame(25, 0);
			doorImages[0] = GameUtil.images[25];
			doorLoaded = true;
			break;
		case 11:
			if (torchLoaded)
				return;
			torchImages = new Image[3];
			for (int i = 2; i >= 0; i--) {
				GameUtil.setImageFrame(26, i);
				torchImages[i] = GameUtil.images[26];
			}

			torchLoaded = true;
			break;
		}
	}

	/**
	 * The flash slots share one array, so it is released once when either of its two flags is set,
	 * and both flags are cleared together.
	 */
	public static void unloadAuxImages() {
		if (torchLoaded) {
			for (int i = 0; i < 3; i++)
				torchImages[i] = null;

			torchImages = null;
			torchLoaded = false;
		}
		if (doorLoaded) {
			doorImages[1] = null;
			doorImages[0] = null;
			doorImages = null;
			doorLoaded = false;
		}
		if (flashAltLoaded || flashLoaded) {
			flashImages[1] = null;
			flashImages[0] = null;
			flashImages = null;
			flashAltLoaded = false;
			flashLoaded = false;
		}
	}

	/**
	 * Reads the one shared map file. The header is a short count, then one int offset per map;
	 * each map block is located after the whole offset table. initialObjectFlags, objectStates and
	 * objectParams are sized only on the first read, from that first count, and outlive clearMap so
	 * each map's object states persist between visits.
	 */
	private static void readMapData(DataInputStream stream, int mapIndex) throws Exception {
		needsRebuild = false;
		// The count is read on every load, but the per-map arrays are sized from it only the first
		// time.
		mapCount = stream.readShort();
		if (initialObjectFlags == null) {
			initialObjectFlags = new int[mapCount][];
			objectStates = new int[mapCount][];
			objectParams = new int[mapCount][];
		}
		// An index past the count returns before clearMap, so the current map stays loaded.
		if (mapIndex >= mapCount)
			return;
		// The outgoing map's objects are saved before clearMap drops them. This is skipped while
		// Flow.waitTarget is nonzero or no map has been loaded yet.
		if (currentMap >= 0 && objects != null && Flow.waitTarget == 0)
			saveObjectStates(currentMap);
		clearMap();
		currentMap = mapIndex;
		// the header holds one offset per map; skip to this map's block
		stream.skipBytes(mapIndex * 4);
		int mapOffset = stream.readInt();
		stream.skipBytes((mapCount - mapIndex - 1) * 4 + mapOffset);
		// One int at the head of the block is read and not used here.
		stream.readInt();
		layerWidths[0] = stream.readShort();
		layerHeights[0] = stream.readShort();
		layerWidths[1] = stream.readShort();
		layerHeights[1] = stream.readShort();
		sheetColumns = imageWidth / tileWidth;
		sheetRows = imageHeight / tileHeight;
		int px = layerWidths[0] * tileWidth;
		int py = layerHeights[0] * tileHeight;
		// A map smaller than the view is centred: a 240-pixel view over 8 ground columns (192
		// pixels) gives an origin offset of (240-192)>>1 = 24; larger maps get 0.
		int offX = GameUtil.canvas.cameraView.width - px >> 1;
		int offY = GameUtil.canvas.cameraView.height - py >> 1;
		GameUtil.canvas.screenOrigin.setPosition(offX > 0 ? offX : 0, offY > 0 ? offY : 0);
		// Scrolling keeps one tile of margin on each side: 20 columns (480 pixels) with a
		// 240-pixel view allow x from 24 up to 480-48-240 = 192, and a negative result is clamped
		// to 0.
		int maxX = Math.max(0, px - (tileWidth << 1) - GameUtil.canvas.cameraView.width);
		int maxY = Math.max(0, py - (tileHeight << 1) - GameUtil.canvas.cameraView.height);
		GameUtil.canvas.cameraBounds.set(tileWidth, tileHeight, maxX, maxY);
		layerSizes[0] = layerWidths[0] * layerHeights[0];
		groundTiles = new byte[layerSizes[0]];
		for (int index = 0; index < layerSizes[0]; index++)
			groundTiles[index] = stream.readByte();

		layerSizes[1] = layerWidths[1] * layerHeights[1];
		attrTiles = new byte[layerSizes[1]];
		// extraTiles starts all zero on every load; object occupancy in layers 4-7 is not stored
		// in the file.
		extraTiles = new int[layerSizes[1]];
		for (int index = 0; index < layerSizes[1]; index++)
			attrTiles[index] = stream.readByte();

		activeObjects.removeAllElements();
		objectCount = stream.readShort();
		// Piece.create may return null; those entries stay null and every loop over objects skips
		// them.
		objects = objectCount > 0 ? new Piece[objectCount] : null;
		// First visit: records are read from the file and copied into the per-map arrays. Ids are
		// index+1 because id 0 means an empty cell in layer 5 and in objectById.
		if (objectStates[mapIndex] == null) {
			if (objectCount > 0) {
				initialObjectFlags[mapIndex] = new int[objectCount];
				objectStates[mapIndex] = new int[objectCount];
				objectParams[mapIndex] = new int[objectCount];
				for (int index = 0; index < objectCount; index++) {
					initialObjectFlags[mapIndex][index] = objectStates[mapIndex][index] = stream.readInt();
					objectParams[mapIndex][index] = stream.readInt();
					objects[index] = Piece.create(objectStates[mapIndex][index], initialObjectFlags[mapIndex][index],
							objectParams[mapIndex][index], index + 1);
					if (objects[index] != null)
						activeObjects.addElement(objects[index]);
				}

			}
		} else {
			// saved states take precedence over the file's data
			for (int index = 0; index < objectCount; index++) {
				// The file's record is still read and discarded so the stream stays aligned for
				// the event list that follows.
				stream.readInt();
				stream.readInt();
				objects[index] = Piece.create(objectStates[mapIndex][index], initialObjectFlags[mapIndex][index],
						objectParams[mapIndex][index], index + 1);
				if (objects[index] != null)
					activeObjects.addElement(objects[index]);
			}
		}
		eventCount = stream.readShort();
		eventCodes = new int[eventCount];
		for (int index = 0; index < eventCount; index++)
			eventCodes[index] = stream.readInt();
	}

	/**
	 * Per-map placement of story sprites. Map 0 depends on GameCanvas.chapter, map 2 turns summons
	 * non-collidable until flags[3] is set, and map 11 in chapter 5 adds partnerSprite as an
	 * effect. Any map not listed makes the hero collidable. The hero joins the draw list only when
	 * collidable, so map 1 and chapter 0 or 1 of map 0 show no hero.
	 */
	private static void setupMapObjects(int mapId) {
		switch (mapId) {
		case 0:
			switch (GameCanvas.chapter) {
			case 0:
				GameUtil.canvas.hero.collidable = false;
				placeObject(GameUtil.canvas.mainSprite, 6, 18);
				GameUtil.canvas.mainSprite.initState(0, 0);
				placeObject(GameUtil.canvas.altSprite, 3, 17);
				GameUtil.canvas.altSprite.initState(1, 0);
				placeObject(GameUtil.canvas.partnerSprite, 3, 20);
				GameUtil.canvas.partnerSprite.initState(1, 0);
				placeObject(GameUtil.canvas.bossSprite, 7, 15);
				GameUtil.canvas.bossSprite.targetAltitude = 120;
				GameUtil.canvas.bossSprite.altitude = 120;
				GameUtil.canvas.bossSprite.initState(2, 20);
				break;
			case 1:
				GameUtil.canvas.hero.collidable = false;
				GameUtil.canvas.bossSprite.collidable = false;
				GameUtil.canvas.altSprite.collidable = false;
				placeObject(GameUtil.canvas.partnerSprite, 11, 22);
				GameUtil.canvas.partnerSprite.initState(0, 0);
				placeObject(GameUtil.canvas.mainSprite, 10, 21);
				GameUtil.canvas.mainSprite.initState(0, 0);
				break;
			case 2:
				GameUtil.canvas.hero.collidable = true;
				GameUtil.canvas.bossSprite.collidable = false;
				GameUtil.canvas.altSprite.collidable = false;
				GameUtil.canvas.partnerSprite.collidable = false;
				GameUtil.canvas.mainSprite.collidable = false;
				break;
			case 12:
				GameUtil.canvas.hero.collidable = true;
				GameUtil.canvas.bossSprite.collidable = false;
				GameUtil.canvas.altSprite.collidable = false;
				GameUtil.canvas.partnerSprite.collidable = false;
				GameUtil.canvas.mainSprite.collidable = false;
				MapUnit event = new MapUnit(46, 12, 22, 1, 0, 2, 0, 0);
				effects.addElement(event);
				activeObjects.addElement(event);
				break;
			}
			break;
		case 1:
			GameUtil.canvas.hero.collidable = false;
			break;
		case 2:
			GameUtil.canvas.hero.collidable = true;
			if (!GameUtil.canvas.flags[3])
				disableInteractive();
			break;
		case 11:
			if (GameCanvas.chapter == 5) {
				GameUtil.canvas.partnerSprite.collidable = true;
				GameUtil.canvas.partnerSprite.setMode(false, false);
				placeObject(GameUtil.canvas.partnerSprite, 1, 21);
				GameUtil.canvas.partnerSprite.initState(0, 0);
				effects.addElement(GameUtil.canvas.partnerSprite);
				activeObjects.addElement(GameUtil.canvas.partnerSprite);
				disableInteractive();
			}
			GameUtil.canvas.hero.collidable = true;
			break;
		default:
			GameUtil.canvas.hero.collidable = true;
			break;
		}
		if (GameUtil.canvas.hero.collidable)
			activeObjects.addElement(GameUtil.canvas.hero);
	}

	/**
	 * Does nothing when the map never got state arrays, which happens when its first visit had no
	 * objects. A null object or an encodeState exception leaves that object's previous saved value
	 * in place.
	 */
	public static void saveObjectStates(int mapIndex) {
		if (objectStates[mapIndex] == null)
			return;
		for (int objIndex = 0; objIndex < objectCount; objIndex++) {
			// Type and state both start from the same first int of each record, so initialObjectFlags
			// keeps the file value and objectStates later holds what saveObjectStates encodes.
			int state = 0;
			if (objects[objIndex] != null)
				try {
					state = objects[objIndex].encodeState();
					// Objects with objectType 33 or 37 do not keep their run-time state: their saved
					// state is reset to the original value from the map file.
					if (objects[objIndex].objectType == 33 || objects[objIndex].objectType == 37)
						state = objectStates[mapIndex][objIndex] = initialObjectFlags[mapIndex][objIndex];
					else
						objectStates[mapIndex][objIndex] = state;
				} catch (Exception e) {
					e.printStackTrace();
				}
		}
	}

	public static void createBuffer() {
		// 12 tiles across (288 pixels) and 29 rows down (348 pixels); drawMap derives its column
		// and row span from these sizes.
		bufferWidth = tileWidth * 12;
		bufferHeight = tileHeight * 29;
		mapBuffer = Image.createImage(bufferWidth, bufferHeight);
		mapGraphics = mapBuffer.getGraphics();
	}

	/**
	 * x and y are the camera's world pixels. The visible span starts one tile left of and above
	 * the camera and covers as many tiles as the buffer holds. A full repaint happens only when
	 * viewDirty is set; otherwise only the newly exposed strips are redrawn before the buffer is
	 * copied to the screen.
	 */
	public static void drawMap(int x, int y) {
		if (!mapReady)
			return;
		int startCol = GameUtil.floorDiv(x, tileWidth) - 1;
		int endCol = startCol + bufferWidth / tileWidth - 1;
		int startRow = GameUtil.floorDiv(y, tileHeight) - 1;
		int endRow = startRow + bufferHeight / tileHeight - 1;
		if (viewDirty) {
			viewDirty = false;
			drawTiles(mapGraphics, startCol, startRow, endCol, endRow);
			bufferStartCol = startCol;
			bufferEndCol = endCol;
			bufferStartRow = startRow;
			bufferEndRow = endRow;
		}
		// the buffer wraps around; redraw only the columns and rows that scrolled in
		if (bufferStartCol != startCol) {
			int fromCol;
			int toCol;
			if (bufferStartCol < startCol) {
				fromCol = endCol - (startCol - bufferStartCol) + 1;
				toCol = endCol;
			} else {
				fromCol = startCol;
				toCol = bufferStartCol - 1;
			}

			drawTiles(mapGraphics, fromCol, startRow, toCol, endRow);
			bufferStartCol = startCol;
			bufferEndCol = endCol;
		}
		if (bufferStartRow != startRow) {
			int fromRow;
			int toRow;
			if (bufferStartRow < startRow) {
				fromRow = endRow - (startRow - bufferStartRow) + 1;
				toRow = endRow;
			} else {
				fromRow = startRow;
				toRow = bufferStartRow - 1;
			}
			drawTiles(mapGraphics, startCol, fromRow, endCol, toRow);
			bufferStartRow = startRow;
			bufferEndRow = endRow;
		}
		// pixX,pixY is where the camera's top-left lands inside the wrapped buffer; if the view's
		// far edge wraps past the buffer edge, the copy is split into two or four pieces.
		int pixX = GameUtil.positiveMod(x, bufferWidth);
		int pixY = GameUtil.positiveMod(y, bufferHeight);
		int viewRight = GameUtil.positiveMod(x + GameUtil.canvas.cameraView.width, bufferWidth);
		int viewBottom = GameUtil.positiveMod(y + GameUtil.canvas.cameraView.height, bufferHeight);
		if (viewRight > pixX) {
			if (viewBottom > pixY)
				copyBufferRegion(0, 0, GameUtil.canvas.cameraView.width, GameUtil.canvas.cameraView.height,
						pixX, pixY);
			else {
				// Example: buffer 288 wide, view 240, x = 100 gives pixX 100 and viewRight 340 mod
				// 288 = 52, so the horizontal case copies 188 pixels from buffer x 100 and the
				// remaining 52 from buffer x 0.
				copyBufferRegion(0, 0, GameUtil.canvas.cameraView.width,
						GameUtil.canvas.cameraView.height - viewBottom, pixX, pixY);
				copyBufferRegion(0, GameUtil.canvas.cameraView.height - viewBottom,
						GameUtil.canvas.cameraView.width, viewBottom, pixX, 0);
			}
		} else if (viewBottom > pixY) {
			copyBufferRegion(0, 0, GameUtil.canvas.cameraView.width - viewRight,
					GameUtil.canvas.cameraView.height, pixX, pixY);
			copyBufferRegion(GameUtil.canvas.cameraView.width - viewRight, 0, viewRight,
					GameUtil.canvas.cameraView.height, 0, pixY);
		} else {
			copyBufferRegion(0, 0, GameUtil.canvas.cameraView.width - viewRight,
					GameUtil.canvas.cameraView.height - viewBottom, pixX, pixY);
			copyBufferRegion(0, GameUtil.canvas.cameraView.height - viewBottom,
					GameUtil.canvas.cameraView.width - viewRight, viewBottom, pixX, 0);
			copyBufferRegion(GameUtil.canvas.cameraView.width - viewRight, 0, viewRight,
					GameUtil.canvas.cameraView.height - viewBottom, 0, pixY);
			copyBufferRegion(GameUtil.canvas.cameraView.width - viewRight,
					GameUtil.canvas.cameraView.height - viewBottom, viewRight, viewBottom, 0, 0);
		}
		// The screen clip is reset to the full screen because copyBufferRegion narrowed it.
		GameCanvas.gfx.setClip(0, 0, GameUtil.screenDims[4], GameUtil.screenDims[5]);
	}

	/**
	 * Paints an inclusive cell rectangle into the buffer, wrapping the draw position at the buffer
	 * edges. Cells outside the ground layer read as 0 and therefore draw black. The clip is reset
	 * before every tile because drawTile narrows it with clipRect.
	 */
	private static void drawTiles(Graphics graphics, int startCol, int startRow, int endCol, int endRow) {
		int tw = tileWidth;
		int th = tileHeight;
		int pixX = GameUtil.positiveMod(startCol * tw, bufferWidth);
		int pixY = GameUtil.positiveMod(startRow * th, bufferHeight);
		for (int row = startRow; row <= endRow; row++) {
			int drawX = pixX;
			for (int col = startCol; col <= endCol; col++) {
				graphics.setClip(0, 0, bufferWidth, bufferHeight);
				drawTile(graphics, getTileValue(col, row, 0) - 1, drawX, pixY, tw, th, 0, 0);
				drawX += tw;
				if (drawX >= bufferWidth)
					drawX -= bufferWidth;
			}
			pixY += th;
			if (pixY >= bufferHeight)
				pixY -= bufferHeight;
		}
	}

	/**
	 * Draws the whole sheet shifted so only the wanted tile falls inside the clip: with
	 * sheetColumns 10, index 13 is column 3, row 1, so the sheet is drawn at x-72, y-12. Anchor 20
	 * is TOP|LEFT.
	 */
	private static void drawTile(Graphics graphics, int tileIndex, int x, int y, int w, int h, int offX, int offY) {
		graphics.clipRect(x, y, w, h);
		if (tileIndex < 0) {
			graphics.setColor(0);
			graphics.fillRect(x, y, w, h);
		} else
			graphics.drawImage(tileSheet, x - tileIndex % sheetColumns * w - offX,
					y - tileIndex / sheetColumns * h - offY, 20);
	}

	/**
	 * Clips to the screen rectangle and draws the whole buffer so that buffer pixel srcX,srcY
	 * lands on clipX,clipY.
	 */
	private static void copyBufferRegion(int clipX, int clipY, int clipW, int clipH, int srcX, int srcY) {
		GameCanvas.gfx.setClip(clipX, clipY, clipW, clipH);
		GameCanvas.gfx.drawImage(mapBuffer, clipX - srcX, clipY - srcY, 20);
	}

	/**
	 * Before moving, a changed gridX is copied into speed and a changed gridY into decay; the
	 * pixel position becomes the staggered centre of the new cell.
	 */
	public static void placeObject(Piece piece, int x, int y) {
		if (piece.gridX != x)
			piece.speed = piece.gridX;
		if (piece.gridY != y)
			piece.decay = piece.gridY;
		piece.gridX = x;
		piece.gridY = y;
		cellToWorld(x, y, 1);
		piece.setPosition(scratchPoint.x, scratchPoint.y);
	}

	/**
	 * The reverse of placeObject: the pixel position is given and the cell is derived with
	 * worldToCell, with the same bookkeeping of the previous cell.
	 */
	public static void moveObjectTo(Piece piece, int x, int y) {
		piece.setPosition(x, y);
		worldToCell(x, y, 1);
		if (piece.gridX != scratchPoint.x)
			piece.speed = piece.gridX;
		if (piece.gridY != scratchPoint.y)
			piece.decay = piece.gridY;
		piece.gridX = scratchPoint.x;
		piece.gridY = scratchPoint.y;
	}

	/**
	 * Sets the destination both as a cell (pathX,pathY) and as that cell's centre pixel
	 * (destX,destY).
	 */
	public static void setObjectTarget(Piece piece, int targetX, int targetY) {
		piece.pathX = targetX;
		piece.pathY = targetY;
		cellToWorld(targetX, targetY, 1);
		piece.destX = scratchPoint.x;
		piece.destY = scratchPoint.y;
	}

	public static void setObjectDest(Piece piece, int destX, int destY) {
		piece.destX = destX;
		piece.destY = destY;
		worldToCell(destX, destY, 1);
		piece.pathX = scratchPoint.x;
		piece.pathY = scratchPoint.y;
	}

	/**
	 * Clears the object's id from its occupancy layer (variant+4) before setting animation 31.
	 */
	public static void eraseObject(Piece piece) {
		clearTile(piece.gridX, piece.gridY, piece.variant);
		piece.setAnim(31);
	}

	public static Piece objectAtCell(int x, int y, int layer) {
		return objectById(getTileValue(x, y, layer));
	}

	/**
	 * Ids are 1-based; 0, negative or above objectCount give null.
	 */
	public static Piece objectById(int id) {
		if (id > 0 && id <= objectCount)
			return objects[id - 1];
		return null;
	}

	/**
	 * Appends without emptying activeObjects. Objects in mode 31 are neither updated nor drawn,
	 * and others are drawn only within 80 pixels of the camera view. hero.locked is cleared first
	 * on every call.
	 */
	public static void updateObjects(boolean runUpdates) {
		GameUtil.canvas.hero.locked = false;
		for (int i = 0; i < objectCount; i++)
			if (objects[i] != null && objects[i].mode != 31) {
				if (runUpdates)
					objects[i].update();
				if (GameUtil.canvas.inCameraView(objects[i].posX, objects[i].posY, 80))
					activeObjects.addElement(objects[i]);
			}
		if (GameUtil.canvas.hero.collidable) {
			if (runUpdates)
				GameUtil.canvas.hero.update();
			activeObjects.addElement(GameUtil.canvas.hero);
		}
	}

	public static void drawObjects() {
		int size = activeObjects.size();
		for (int i = 0; i < size; i++)
			((Piece) activeObjects.elementAt(i)).render();
	}

	/**
	 * Exchange sort over the draw list: whenever a later piece should draw earlier it is swapped
	 * into slot i, and piece is re-read so later comparisons use the new occupant.
	 */
	public static void sortObjects() {
		int size = activeObjects.size();
		for (int i = 0; i < size; i++) {
			Piece piece = (Piece) activeObjects.elementAt(i);
			for (int j = i + 1; j < size; j++) {
				Piece other = (Piece) activeObjects.elementAt(j);
				if (isBefore(other, piece)) {
					swapObjects(i, j);
					piece = (Piece) activeObjects.elementAt(i);
				}
				other = null;
			}
			piece = null;
		}
	}

	/**
	 * Draw order: lower rank first, then lower gridY, then a type 57 goes after a barrier on the
	 * same row, then lower posY, then lower posX. Two rank-0 pieces on the same row at posY 100
	 * and 110 draw the first one first.
	 */
	private static boolean isBefore(Piece first, Piece second) {
		// objectType 29..32 always sort at rank 1, whatever their variant.
		int rankA = first.objectType >= 29 && first.objectType <= 32 ? 1 : first.variant;
		int rankB = second.objectType >= 29 && second.objectType <= 32 ? 1 : second.variant;
		if (rankA < rankB)
			return true;
		if (rankA > rankB)
			return false;
		if (first.gridY < second.gridY)
			return true;
		if (first.gridY > second.gridY)
			return false;
		if (first.objectType == 57 && Piece.isBarrier(second.objectType))
			return false;
		if (second.objectType == 57 && Piece.isBarrier(first.objectType))
			return true;
		if (first.posY < second.posY)
			return true;
		if (first.posY > second.posY)
			return false;
		return first.posX < second.posX;
	}

	private static void swapObjects(int i, int j) {
		Piece tmp = (Piece) activeObjects.elementAt(i);
		activeObjects.setElementAt(activeObjects.elementAt(j), i);
		activeObjects.setElementAt(tmp, j);
	}

	/**
	 * Removes finished entries (mode 31) in place. i is stepped back so the element that
	 * shifted into slot i is not skipped.
	 */
	public static void updateEffects() {
		effectCount = effects.size();
		for (int i = 0; i < effectCount; i++) {
			Piece entry = (Piece) effects.elementAt(i);
			if (entry.mode != 31) {
				// Fixtures and effects update as MapUnit, story actors and summons as MobileUnit;
				// any other type is drawn without an update.
				if (!Piece.isFixture(entry.objectType) && !Piece.isEffect(entry.objectType)) {
					if (Piece.isStoryActor(entry.objectType) || Piece.isSummon(entry.objectType))
						((MobileUnit) entry).update();
				} else
					((MapUnit) entry).update();
				activeObjects.addElement(entry);
			} else {
				// Counters never go below 0.
				if (entry.objectType == 61)
					type61Count = Math.max(0, type61Count - 1);
				else if (entry.objectType == 62)
					type62Count = Math.max(0, type62Count - 1);
				effects.removeElementAt(i);
				entry = null;
				i--;
				effectCount = effects.size();
				if (GameUtil.canvas.inMinigame)
					GameCanvas.minigameEffect = null;
			}
		}

	}

	public static void clearEffects() {
		effects.removeAllElements();
		GameCanvas.minigameEffect = null;
		type62Count = 0;
		type61Count = 0;
		effectCount = 0;
	}

	public static void clearSlots() {
		slotsUsed = 0;
		for (int i = 0; i < slotCount; i++)
			slots[i] = 0;
	}

	/**
	 * Ignored when all slots are used, for null and for finished units; otherwise the id goes into
	 * the first free slot.
	 */
	public static void addToSlots(MobileUnit unit) {
		if (slotsUsed >= slotCount || unit == null)
			return;
		if (unit.mode == 31)
			return;
		for (int i = 0; i < slotCount; i++) {
			if (slots[i] == 0) {
				slots[i] = unit.objectId;
				slotsUsed++;
				break;
			}
		}

	}

	/**
	 * Frees the first slot holding the unit's id; a unit not found leaves slotsUsed unchanged.
	 */
	public static void removeFromSlots(MobileUnit unit) {
		if (unit == null)
			return;
		for (int i = 0; i < slotCount; i++) {
			if (slots[i] == unit.objectId) {
				slots[i] = 0;
				slotsUsed--;
				break;
			}
		}
	}

	/**
	 * Layer 0 is bounds-checked against the ground size and every other layer against layer 1;
	 * layer 1 itself has no case and writes nothing. Out-of-bounds writes are ignored.
	 */
	public static void setTileValue(int x, int y, int layer, int value) {
		if (isInBounds(x, y, layer == 0 ? 0 : 1))
			switch (layer) {
			case 0:
				groundTiles[x + y * layerWidths[0]] = (byte) value;
				break;
			case 2:
				// bits 6-7 of the attribute byte
				attrTiles[x + y * layerWidths[1]] &= ~0xC0;
				attrTiles[x + y * layerWidths[1]] |= (value & 3) << 6;
				break;
			case 3:
				// bits 0-5 of the attribute byte
				attrTiles[x + y * layerWidths[1]] &= ~0x3F;
				attrTiles[x + y * layerWidths[1]] |= value & 0x3F;
				break;
			case 4:
			case 5:
			case 6:
			case 7:
				// one byte of the extra int per layer
				extraTiles[x + y * layerWidths[1]] &= ~(0xFF << (layer - 4 << 3));
				extraTiles[x + y * layerWidths[1]] |= (value & 0xFF) << (layer - 4 << 3);
				break;
			}
	}

	/**
	 * Outside the map, layer 1 reads -1 and layer 2 reads 2, the blocking value, so edges behave
	 * as walls; other layers read 0. Inside, layer 1 has no case and reads 0.
	 */
	public static int getTileValue(int x, int y, int layer) {
		int value = 0;
		if (isInBounds(x, y, layer == 0 ? 0 : 1)) {
			switch (layer) {
			case 0:
				value = groundTiles[x + y * layerWidths[0]] & 0xFF;
				break;
			case 2:
				// The byte is signed, so the mask after the shift keeps only bits 6-7.
				value = attrTiles[x + y * layerWidths[1]] >> 6 & 3;
				break;
			case 3:
				value = attrTiles[x + y * layerWidths[1]] & 0x3F;
				break;
			case 4:
			case 5:
			case 6:
			case 7:
				value = extraTiles[x + y * layerWidths[1]] >> (layer - 4 << 3) & 0xFF;
				break;
			}
		} else {
			switch (layer) {
			case 1:
				value = -1;
				break;
			case 2:
				value = 2;
				break;
			}
		}
		return value;
	}

	/**
	 * Snapshots layers 1-7 of one cell into tileInfo[1..7].
	 */
	public static void loadTileInfo(int x, int y) {
		tileInfo[1] = getTileValue(x, y, 1);
		tileInfo[2] = getTileValue(x, y, 2);
		tileInfo[3] = getTileValue(x, y, 3);
		for (int index = 0; index < 4; index++)
			tileInfo[4 + index] = getTileValue(x, y, 4 + index);

	}

	/**
	 * Looks at the neighbour of the world position in direction dir (0-3) and fills tileInfo from
	 * it; false when that neighbour is off the map.
	 */
	public static boolean selectTile(int x, int y, int dir) {
		if (!selectCell(x, y, dir))
			return false;
		loadTileInfo(scratchPoint.x, scratchPoint.y);
		return true;
	}

	public int getTileField(int x, int y, int dir, int layer) {
		if (!selectCell(x, y, dir))
			return -1;
		return getTileValue(scratchPoint.x, scratchPoint.y, layer);
	}

	public static boolean selectCell(int x, int y, int dir) {
		worldToCell(x, y, 1);
		return selectCellAt(scratchPoint.x, scratchPoint.y, dir);
	}

	/**
	 * dir 0-3 becomes diagonal step 1, 3, 5 or 7. The neighbour is left in scratchPoint, or -1,-1
	 * with false when it lies off layer 1.
	 */
	public static boolean selectCellAt(int x, int y, int dir) {
		scratchPoint.setPosition(x, y);
		stepPoint(scratchPoint, toOddDirection(dir), 1);
		if (!isInBounds(scratchPoint.x, scratchPoint.y, 1)) {
			scratchPoint.setPosition(-1, -1);
			return false;
		}
		return true;
	}

	/**
	 * A cell counts as its own neighbour; otherwise the four diagonal neighbours of x2,y2 are
	 * tried. scratchPoint is overwritten.
	 */
	public static boolean isNeighbor(int x1, int y1, int x2, int y2) {
		if (x1 == x2 && y1 == y2)
			return true;
		for (int dir = 0; dir < 4; dir++) {
			scratchPoint.setPosition(x2, y2);
			stepPoint(scratchPoint, toOddDirection(dir), 1);
			if (x1 == scratchPoint.x && y1 == scratchPoint.y)
				return true;
		}
		return false;
	}

	/**
	 * The path runs from x2,y2 to x1,y1 and includes both ends, so range+1 entries means range
	 * steps. findPath returns null both for equal cells and when no route exists, and either case
	 * returns true here.
	 */
	public static boolean canReach(int x1, int y1, int x2, int y2, int range) {
		short[] path = findPath(x2, y2, x1, y1);
		return path == null || path.length <= range + 1;
	}

	public static boolean isClearForPlayer(int x, int y, int range) {
		return isClearRange(GameUtil.canvas.hero.posX, GameUtil.canvas.hero.posY, x, y, range);
	}

	public static boolean isClearRange(int x, int y, int x2, int y2, int range) {
		return isClearArea(x, y, x2, y2, range, range);
	}

	public static boolean isClearArea(int x1, int y1, int x2, int y2, int r1, int r2) {
		return isInRange(x1, y1, x2, y2, 0, r1, r2) || isInRange(x1, y1, x2, y2, 1, r1, r2);
	}

	/**
	 * Mode 0 or 2 uses the backward crossing and any other mode the forward one. The crossing
	 * point left in GameUtil.resultX/resultY must lie within dist of the first point. Unless
	 * maxDist is negative, it must also lie within maxDist of the second point.
	 */
	public static boolean isInRange(int x1, int y1, int x2, int y2, int mode, int dist, int maxDist) {
		if (mode != 0 && mode != 2)
			GameUtil.computeAxisCrossingForward(x1, y1, x2, y2);
		else
			GameUtil.computeAxisCrossingBackward(x1, y1, x2, y2);
		return GameUtil.approxDistance(GameUtil.resultX - x1, GameUtil.resultY - y1) < dist
				&& (maxDist < 0 || GameUtil.approxDistance(GameUtil.resultX - x2, GameUtil.resultY - y2) < maxDist);
	}

	public static int getDirectionOfCell(int x1, int y1, int x2, int y2, int mode) {
		if (mode != 0 && mode != 2)
			GameUtil.computeAxisCrossingForward(x1, y1, x2, y2);
		else
			GameUtil.computeAxisCrossingBackward(x1, y1, x2, y2);
		return directionOf(x1, y1, GameUtil.resultX, GameUtil.resultY);
	}

	/**
	 * Returns true when the second and third cells are both 0,0. The middle point is shifted half
	 * a cell left and the end point half a cell right before the sight test.
	 */
	public static boolean isLineClear(int x1, int y1, int x2, int y2, int x3, int y3) {
		if (x2 == 0 && y2 == 0 && x3 == 0 && y3 == 0)
			return true;
		cellToWorld(x1, y1, 1);
		int sx = scratchPoint.x;
		int sy = scratchPoint.y;
		cellToWorld(x2, y2, 1);
		int mx = scratchPoint.x - (gridWidth >> 1);
		int my = scratchPoint.y;
		cellToWorld(x3, y3, 1);
		int ex = scratchPoint.x + (gridWidth >> 1);
		int ey = scratchPoint.y;
		return isSightClear(sx, sy, mx, my, ex, ey);
	}

	/**
	 * Sight is blocked when either of the two crossings toward the middle point falls in the
	 * forbidden quadrant for that mode, or either crossing toward the end point does.
	 */
	public static boolean isSightClear(int x1, int y1, int x2, int y2, int x3, int y3) {
		if (x2 == 0 && y2 == 0 && x3 == 0 && y3 == 0)
			return true;

		if (getDirectionOfCell(x1, y1, x2, y2, 0) == 3)
			return false;

		if (getDirectionOfCell(x1, y1, x2, y2, 1) == 2)
			return false;

		if (getDirectionOfCell(x1, y1, x3, y3, 0) == 1)
			return false;

		if (getDirectionOfCell(x1, y1, x3, y3, 1) == 0)
			return false;

		return true;
	}

	public static int getDirectionBetween(int x1, int y1, int x2, int y2) {
		cellToWorld(x1, y1, 1);
		int sx = scratchPoint.x;
		int sy = scratchPoint.y;
		cellToWorld(x2, y2, 1);
		return directionOf(sx, sy, scratchPoint.x, scratchPoint.y);
	}

	/**
	 * Compares point 1 against point 2 (dx = x1-x2): 0 for dx>=0 and dy<=0, 1 for dx>=0 and dy>0,
	 * 2 for dx<0 and dy>=0, 3 otherwise, and -1 for the same point. (10,0) against (0,5) gives 0.
	 */
	public static int directionOf(int x1, int y1, int x2, int y2) {
		int dx = x1 - x2;
		int dy = y1 - y2;
		if (dx == 0 && dy == 0)
			return -1;
		if (dx >= 0) {
			if (dy <= 0)
				return 0;
			return 1;
		}
		if (dy >= 0)
			return 2;
		return 3;
	}

	public static boolean isBlockedAt(int x, int y) {
		worldToCell(x, y, 1);
		return isBlocked(scratchPoint.x, scratchPoint.y);
	}

	/**
	 * Off-map cells, cells whose attribute is 2 and cells whose layer-5 occupant is a fixture all
	 * block.
	 */
	public static boolean isBlocked(int x, int y) {
		if (!isInBounds(x, y, 1))
			return true;
		if (getTileValue(x, y, 2) == 2)
			return true;
		Piece obj = objectById(getTileValue(x, y, 5));
		if (obj != null && Piece.isFixture(obj.objectType))
			return true;
		return false;
	}

	/**
	 * Returns 2 when the cell is a wall (attribute 2, which also covers off-map cells) or holds
	 * another object in layer 5. Returns 1 when the attribute is 1 and layer 4 is empty. Otherwise
	 * it returns 0, including a cell the piece itself occupies.
	 */
	public static int getCellState(Piece piece, int x, int y) {
		int attr = getTileValue(x, y, 2);
		switch (attr) {
		case 0:
		case 1:
			int occupant = getTileValue(x, y, 5);
			if (occupant != 0 && occupant != piece.objectId)
				return 2;
			if (attr == 1 && getTileValue(x, y, 4) == 0)
				return 1;
			break;
		case 2:
			return 2;
		}
		return 0;
	}

	public static void clearObjectTile(Piece piece) {
		clearTile(piece.gridX, piece.gridY, piece.variant);
	}

	public static void clearTile(int x, int y, int layer) {
		setTileValue(x, y, layer + 4, 0);
	}

	public static void markObjectTile(Piece piece) {
		setTile(piece.gridX, piece.gridY, piece.variant + 4, piece.objectId);
	}

	public static void setTile(int x, int y, int layer, int value) {
		setTileValue(x, y, layer, value);
	}

	/**
	 * The old layer is cleared before variant changes; otherwise the id would stay behind in the
	 * old layer.
	 */
	public static void setObjectLayer(Piece piece, int layer) {
		clearObjectTile(piece);
		piece.variant = layer;
		markObjectTile(piece);
	}

	/**
	 * Event indices are 1-based like object ids; 0 or past eventCount gives 0.
	 */
	public static int getEventCode(int index) {
		if (index > 0 && index <= eventCount)
			return eventCodes[index - 1];
		return 0;
	}

	/**
	 * Bit-field readers for packed ints. The shift is arithmetic but the mask drops the sign bits,
	 * so getBits28To31 of 0xF0000000 gives 15.
	 */
	public static int getBits0To3(int value) {
		return value & 0xF;
	}

	public static int getBits4To11(int value) {
		return value >> 4 & 0xFF;
	}

	public static int getBits12To19(int value) {
		return value >> 12 & 0xFF;
	}

	public static int getBits20To27(int value) {
		return value >> 20 & 0xFF;
	}

	public static int getBits28To31(int value) {
		return value >> 28 & 0xF;
	}

	public static int getBits4To15(int value) {
		return value >> 4 & 0xFFF;
	}

	public static int getBits16To31(int value) {
		return value >> 16 & 0xFFFF;
	}

	// breadth-first search over the staggered grid, stepping diagonally
	public static short[] findPath(int fromX, int fromY, int toX, int toY) {
		if (fromX == toX && fromY == toY)
			return null;
		// Fresh arrays on every search, one flag word and one queue entry per layer-1 cell.
		initPathArrays(layerSizes[1]);

		startX = fromX;
		startY = fromY;
		short startIndex = toNodeIndex(fromX, fromY);

		goalX = toX;
		goalY = toY;

		enqueueNode(startIndex);
		while (!isQueueEmpty()) {
			short current = dequeueNode();
			int cx = nodeX(current);
			int cy = nodeY(current);
			markClosed(cx, cy);
			for (int dir = 0; dir < 4; dir++) {
				scratchPoint.setPosition(cx, cy);
				stepPoint(scratchPoint, diagonalDirs[dir], 1);
				if (!isInBounds(scratchPoint.x, scratchPoint.y, 1))
					continue;
				// The goal is accepted before the open test, so a route can end on an occupied or
				// blocking cell, such as another unit's own cell.
				if (scratchPoint.x == goalX && scratchPoint.y == goalY) {
					toNodeIndex(scratchPoint.x, scratchPoint.y);
					setParent(scratchPoint.x, scratchPoint.y, cx, cy);
					return buildPath();
				}
				// Blocked neighbours are marked closed so they are not tested again.
				if (!isClosed(scratchPoint.x, scratchPoint.y) && !isVisited(scratchPoint.x, scratchPoint.y)) {
					if (isOpen(scratchPoint.x, scratchPoint.y)) {
						short nodeIndex = toNodeIndex(scratchPoint.x, scratchPoint.y);
						setParent(scratchPoint.x, scratchPoint.y, cx, cy);
						enqueueNode(nodeIndex);
					} else
						markClosed(scratchPoint.x, scratchPoint.y);
				}
			}
		}
		return null;
	}

	private static void initPathArrays(int size) {
		queueCapacity = size;
		pathQueue = new short[queueCapacity];
		queueTail = 0;
		queueHead = 0;
		pathFlags = new short[queueCapacity];
	}

	private static void releasePathArrays() {
		pathFlags = null;
		pathQueue = null;
	}

	/**
	 * One slot is kept empty to tell full from empty: with capacity 4, head 0 and tail 3 the queue
	 * is full with three entries. A full queue drops the node silently.
	 */
	private static boolean isQueueFull() {
		return (queueHead + queueCapacity - 1) % queueCapacity == queueTail;
	}

	private static boolean isQueueEmpty() {
		return queueHead == queueTail;
	}

	private static void enqueueNode(short node) {
		if (isQueueFull())
			return;
		markVisited(nodeX(node), nodeY(node));
		pathQueue[queueTail] = node;
		queueTail = (queueTail + 1) % queueCapacity;
	}

	private static short dequeueNode() {
		if (isQueueEmpty())
			return 0;
		short node = pathQueue[queueHead];
		queueHead = (queueHead + 1) % queueCapacity;
		return node;
	}

	// pathFlags bits: 15 visited, 14 closed, 7-13 parent x, 0-6 parent y
	private static void markVisited(int x, int y) {
		short index = toNodeIndex(x, y);
		pathFlags[index] = (short) (pathFlags[index] & -32769);
		pathFlags[index] = (short) (pathFlags[index] | 0x8000);
	}

	private static boolean isVisited(int x, int y) {
		return (pathFlags[toNodeIndex(x, y)] >> 15 & 1) == 1;
	}

	private static void markClosed(int x, int y) {
		short index = toNodeIndex(x, y);
		pathFlags[index] = (short) (pathFlags[index] & -16385);
		pathFlags[index] = (short) (pathFlags[index] | 0x4000);
	}

	private static boolean isClosed(int x, int y) {
		return (pathFlags[toNodeIndex(x, y)] >> 14 & 1) == 1;
	}

	private static void setParent(int x, int y, int parentX, int parentY) {
		short index = toNodeIndex(x, y);
		// -16257 is the complement of bits 7-13 and -128 the complement of bits 0-6, so each field
		// is cleared before it is set.
		pathFlags[index] = (short) (pathFlags[index] & -16257);
		pathFlags[index] = (short) (pathFlags[index] | (parentX & 0x7F) << 7);
		pathFlags[index] = (short) (pathFlags[index] & -128);
		pathFlags[index] = (short) (pathFlags[index] | parentY & 0x7F);
	}

	private static int getParentX(int x, int y) {
		return pathFlags[toNodeIndex(x, y)] >> 7 & 0x7F;
	}

	private static int getParentY(int x, int y) {
		return pathFlags[toNodeIndex(x, y)] & 0x7F;
	}

	/**
	 * Cast to short, but nodeX and nodeY read it back unsigned, so layers up to 65536 cells
	 * round-trip.
	 */
	private static short toNodeIndex(int x, int y) {
		return (short) (x + y * layerWidths[1]);
	}

	private static int nodeX(short node) {
		return (node & 0xFFFF) % layerWidths[1];
	}

	private static int nodeY(short node) {
		return (node & 0xFFFF) / layerWidths[1];
	}

	private static boolean isOpen(int x, int y) {
		return !isBlocked(x, y);
	}

	// walks the parent links back from the goal; each entry packs x in the high byte, y in the low byte
	private static short[] buildPath() {
		// The first pass counts the cells from the goal back to the start. The second fills the
		// array from the end, so entry 0 is the start cell and the last entry the goal. A cell
		// (3,5) is stored as 0x0305.
		int count = 0;
		int walkX;
		int nextX = walkX = goalX;
		int walkY;
		int nextY = walkY = goalY;
		count++;
		while (nextX != startX || nextY != startY) {
			nextX = getParentX(walkX, walkY);
			nextY = getParentY(walkX, walkY);
			walkX = nextX;
			walkY = nextY;
			count++;
		}
		short[] path = new short[count];
		int outX;
		int tmpX = outX = goalX;
		int outY;
		int tmpY = outY = goalY;
		for (int index = count - 1; index >= 0; index--) {
			path[index] = 0;
			path[index] = (short) (path[index] | (tmpX & 0xFF) << 8);
			path[index] = (short) (path[index] | tmpY & 0xFF);
			tmpX = getParentX(outX, outY);
			tmpY = getParentY(outX, outY);
			outX = tmpX;
			outY = tmpY;
		}

		releasePathArrays();
		return path;
	}

	/**
	 * Reads gridWidth*gridHeight bytes row by row; an exception is printed and swallowed.
	 */
	private static void loadTileTable() {
		try {
			DataInputStream stream = GameUtil.openResource("/res/date/table.bin");
			for (int y = 0; y < gridHeight; y++)
				for (int x = 0; x < gridWidth; x++)
					tileTable[y][x] = stream.readByte();
			stream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Four-way opposite: 0 and 2 swap, 1 and 3 swap, e.g. (3+2)&3 = 1.
	 */
	public static int oppositeDir(int dir) {
		return dir + 2 & 3;
	}

	/**
	 * Maps a four-way direction 0-3 to the diagonal step 1, 3, 5 or 7.
	 */
	public static int toOddDirection(int dir) {
		return dir * 2 + 1;
	}

	/**
	 * Rounds toward negative infinity: 5 gives 2, -3 gives -2.
	 */
	public static int halfRoundDown(int value) {
		if ((value & 1) != 0)
			return value - 1 >> 1;
		return value >> 1;
	}

	/**
	 * Angles above 360 are reduced first. 0-89 gives 0, 90-179 gives 3, 180-269 gives 2, and
	 * everything else, including exactly 360 and negatives, gives 1.
	 */
	public static int getQuadrant(int angle) {
		if (angle > 360)
			angle %= 360;
		if (angle >= 0 && angle < 90)
			return 0;
		if (angle >= 90 && angle < 180)
			return 3;
		if (angle >= 180 && angle < 270)
			return 2;
		return 1;
	}

	public static boolean isInBounds(int x, int y, int layer) {
		return x >= 0 && y >= 0 && x < layerWidths[layer] && y < layerHeights[layer];
	}

	private static int getTableValue(int x, int y) {
		return tileTable[y][x];
	}

	/**
	 * The point is changed in place and returned; mode 0 steps on the plain grid and mode 1 on the
	 * staggered grid.
	 */
	public static Rect stepPoint(Rect point, int dir, int mode) {
		switch (mode) {
		case 0:
			point = stepPlainDirection(point, dir);
			break;
		case 1:
			point = stepDirection(point, dir);
			break;
		}
		return point;
	}

	/**
	 * The returned object is scratchPoint itself, so callers copy x and y before the next
	 * conversion, as isLineClear does.
	 */
	public static Rect cellToWorld(int x, int y, int mode) {
		scratchPoint.reset();
		switch (mode) {
		case 0:
			scratchPoint = plainCellToWorld(x, y, tileWidth, tileHeight);
			break;
		case 1:
			scratchPoint = staggeredCellToWorld(x, y, gridWidth, gridHeight);
			break;
		}
		return scratchPoint;
	}

	/**
	 * Splits the pixel position into whole blocks and a remainder, walks the block count from the
	 * reset point, then lets tileTable add one diagonal step. For example (100,30) in mode 1 is
	 * block (2,1) with remainder (4,6): two rows down, two columns right, then the table step.
	 */
	public static Rect worldToCell(int x, int y, int mode) {
		scratchPoint.reset();
		switch (mode) {
		case 0:
			splitCoordsInto(x, y, tileWidth, tileHeight);
			break;
		case 1:
			splitCoordsInto(x, y, gridWidth, gridHeight);
		}

		scratchPoint = moveAlongAxes(scratchPoint, tileCoord, mode);
		scratchPoint = stepByTable(scratchPoint, tileRemainder, mode);
		return scratchPoint;
	}

	private static void splitCoordsInto(int x, int y, int w, int h) {
		tileCoord.x = GameUtil.floorDiv(x, w);
		tileCoord.y = GameUtil.floorDiv(y, h);
		tileRemainder.x = GameUtil.positiveMod(x, w);
		tileRemainder.y = GameUtil.positiveMod(y, h);
	}

	private static Rect moveAlongAxes(Rect point, Rect delta, int mode) {
		// delta is consumed to zero. A block down is dir 4, which in mode 1 moves two rows because
		// each staggered row covers half a block.
		while (delta.y < 0) {
			point = stepPoint(point, 0, mode);
			delta.y++;
		}
		while (delta.y > 0) {
			point = stepPoint(point, 4, mode);
			delta.y--;
		}
		while (delta.x < 0) {
			point = stepPoint(point, 6, mode);
			delta.x++;
		}
		while (delta.x > 0) {
			point = stepPoint(point, 2, mode);
			delta.x--;
		}
		return point;
	}

	/**
	 * Mode 0 needs no correction; table values other than 0-3 leave the point as it is, and any
	 * exception also returns it unchanged.
	 */
	private static Rect stepByTable(Rect point, Rect remainder, int mode) {
		if (mode == 0)
			return point;
		try {
			switch (getTableValue(remainder.x, remainder.y)) {
			case 0:
				point = stepPoint(point, 1, mode);
				break;
			case 1:
				point = stepPoint(point, 3, mode);
				break;
			case 2:
				point = stepPoint(point, 5, mode);
				break;
			case 3:
				point = stepPoint(point, 7, mode);
				break;
			}
			return point;
		} catch (Exception e) {
			return point;
		}
	}

	// odd rows are shifted by half a cell
	private static Rect staggeredCellToWorld(int cellX, int cellY, int w, int h) {
		// Returns the cell centre: cell (2,3) gives x = 96+24+24 = 144 and y = 36+12 = 48, the odd
		// row shifted half a cell right.
		scratchPoint.x = cellX * w + (cellY & 1) * (w >> 1);
		scratchPoint.y = cellY * (h >> 1);
		scratchPoint.x += w >> 1;
		scratchPoint.y += h >> 1;
		return scratchPoint;
	}

	/**
	 * Directions 0-7 run clockwise from up. 0 and 4 move two rows in the same column and 2 and 6
	 * move one column. Odd directions move one row with an x change that depends on the row's
	 * parity, so (3,4) step 1 gives (3,3) and (3,3) step 1 gives (4,2).
	 */
	private static Rect stepDirection(Rect point, int dir) {
		switch (dir) {
		case 0:
			point.y -= 2;
			break;
		case 1:
			point.x += point.y & 1;
			point.y--;
			break;
		case 2:
			point.x++;
			break;
		case 3:
			point.x += point.y & 1;
			point.y++;
			break;
		case 4:
			point.y += 2;
			break;
		case 5:
			point.x += (point.y & 1) - 1;
			point.y++;
			break;
		case 6:
			point.x--;
			break;
		case 7:
			point.x += (point.y & 1) - 1;
			point.y--;
			break;
		}
		return point;
	}

	private static Rect plainCellToWorld(int cellX, int cellY, int w, int h) {
		scratchPoint.x = cellX * w;
		scratchPoint.y = cellY * h;
		return scratchPoint;
	}

	private static Rect stepPlainDirection(Rect point, int dir) {
		switch (dir) {
		case 0:
			point.y--;
			break;
		case 1:
			point.x++;
			point.y--;
			break;
		case 2:
			point.x++;
			break;
		case 3:
			point.x++;
			point.y++;
			break;
		case 4:
			point.y++;
			break;
		case 5:
			point.x--;
			point.y++;
			break;
		case 6:
			point.x--;
			break;
		case 7:
			point.x--;
			point.y--;
			break;
		}
		return point;
	}

	/**
	 * Reads tileTable for a point relative to a block centred on originX,originY; -1 outside that
	 * block.
	 */
	public static int getTileAtWorld(int worldX, int worldY, int originX, int originY) {
		int dx = worldX - (originX - (gridWidth >> 1));
		int dy = worldY - (originY - (gridHeight >> 1));
		if (dx >= 0 && dy >= 0 && dx < gridWidth && dy < gridHeight)
			return getTableValue(dx, dy);
		return -1;
	}

	public static void resetOrderedPresses() {
		orderedPresses = 0;
		pressOrderKept = true;
	}

	/**
	 * With no ordered plates (orderedPlateCount 0) the sequence never completes.
	 */
	public static boolean isOrderedSequenceDone() {
		if (orderedPlateCount == 0)
			return false;
		if (orderedPresses == orderedPlateCount && pressOrderKept)
			return true;
		return false;
	}

	/**
	 * Plates of types 34-36 that are down (mode 1 or 2) get animation 3, then the press count
	 * restarts with order kept.
	 */
	public static void resetOrderedPlates() {
		for (int i = 0; i < objectCount; i++)
			if (objects[i] != null
					&& (objects[i].objectType == 34 || objects[i].objectType == 35 || objects[i].objectType == 36)
					&& (objects[i].mode == 1 || objects[i].mode == 2))
				objects[i].setAnim(3);

		resetOrderedPresses();
	}

	/**
	 * Needs plates counted and strokeValid still true; then every type 56 in the group must be in
	 * mode 1. A group with no such plates passes.
	 */
	public static boolean isStrokeGroupDone(int group) {
		if (strokePlateCount == 0 || !strokeValid)
			return false;
		for (int i = 0; i < objectCount; i++)
			if (objects[i] != null && objects[i].objectType == 56 && objects[i].groupId == group
					&& objects[i].mode != 1)
				return false;
		return true;
	}

	public static void resetStrokePlates() {
		for (int i = 0; i < objectCount; i++)
			if (objects[i] != null && objects[i].objectType == 56
					&& (objects[i].mode == 1 || objects[i].mode == 2))
				objects[i].setAnim(3);
		strokePresses = 0;
	}

	/**
	 * A negative group matches every type 25. Matches are made visible; opening starts animation 2
	 * only from mode 0, while closing sets animation 3 whatever the mode. The result tells whether
	 * anything matched.
	 */
	public static boolean activateType25Objects(int group, boolean open) {
		boolean found = false;
		for (int i = 0; i < objectCount; i++)
			if (objects[i] != null && objects[i].objectType == 25
					&& (objects[i].groupId == group || group < 0)) {
				if (!objects[i].visible)
					objects[i].visible = true;
				if (open) {
					if (objects[i].mode == 0)
						objects[i].setAnim(2);
				} else
					objects[i].setAnim(3);
				found = true;
			}
		return found;
	}

	public static void activateObject(Piece piece) {
		if (piece.mode == 1 || piece.mode == 2)
			return;
		piece.setAnim(2);
	}

	/**
	 * Already idle pieces are left alone; others go to animation 0 and their occupancy moves to
	 * layer 5.
	 */
	public static void deactivateObject(Piece piece) {
		if (piece.mode == 0)
			return;
		piece.setAnim(0);
		setObjectLayer(piece, 1);
	}

	/**
	 * Types 27-32 whose group, taken from MapUnit.getAltByte1 of params, matches, or all of them
	 * when group is negative.
	 */
	public static void updateObjectsByGroup(int group, boolean open) {
		for (int i = 0; i < objectCount; i++)
			if (objects[i] != null && objects[i].objectType >= 27 && objects[i].objectType <= 32
					&& (MapUnit.getAltByte1(objects[i].params) == group || group < 0))
				if (open)
					activateObject(objects[i]);
				else
					deactivateObject(objects[i]);
	}

	/**
	 * Only an idle piece moves, and only toward a neighbour whose getCellState is not 2; it then
	 * enters mode 4 with zero moveRange, facing dir.
	 */
	public static void tryTriggerObject(Piece piece, int dir) {
		if (piece.mode != 0)
			return;
		if (selectCellAt(piece.gridX, piece.gridY, dir))
			if (getCellState(piece, scratchPoint.x, scratchPoint.y) != 2) {
				piece.moveRange = 0;
				piece.state = dir;
				setObjectTarget(piece, scratchPoint.x, scratchPoint.y);
				piece.mode = 4;
			}
	}

	/**
	 * Repeating the same animation at the same cell while visible returns early, so a running
	 * actor is not restarted. Values 5 and 6 play animations 4 and 3 flipped; other values leave
	 * flipped as it was. variant 2 sets its draw rank.
	 */
	public static void showScriptActor(int anim, int x, int y, int altitude, int ticks) {
		if (scriptActorAnim == anim && scriptActor.gridX == x && scriptActor.gridY == y
				&& scriptActor.visible)
			return;
		scriptActorAnim = anim;
		switch (anim) {
		case 5:
			scriptActor.setAnimation(4);
			scriptActor.flipped = true;
			break;
		case 6:
			scriptActor.setAnimation(3);
			scriptActor.flipped = true;
			break;
		default:
			scriptActor.setAnimation(anim);
			break;
		}

		placeObject(scriptActor, x, y);
		scriptActor.visible = true;
		scriptActor.timer = ticks;
		scriptActor.altitude = altitude;
		scriptActor.variant = 2;
	}

	public static void hideScriptActor() {
		scriptActor.timer = 0;
		scriptActor.visible = false;
	}

	/**
	 * timer is a tick countdown: the unit is drawn while it stays above 0 and hidden when it
	 * reaches 0.
	 */
	public static void updateScriptActor() {
		if (scriptActor.visible && scriptActor.timer > 0) {
			scriptActor.timer = Math.max(0, scriptActor.timer - 1);
			scriptActor.restartIfLooping();
			if (scriptActor.timer == 0)
				hideScriptActor();
			else
				activeObjects.addElement(scriptActor);
		}
	}

	/**
	 * Returns true and records lockIndex when the flag is unset; refreshLockedObjects then uses
	 * lockIndex as the group to reset.
	 */
	public static boolean checkUnitLocked(int flagIndex) {
		if (GameUtil.canvas.flags[flagIndex])
			locked = false;
		else {
			locked = true;
			lockIndex = flagIndex;
		}
		return locked;
	}

	/**
	 * Two passes are needed: all group members leave their cells, and summons standing on their
	 * home cells are finished, before any member is re-marked. Otherwise clearing one member could
	 * erase another's freshly marked home.
	 */
	public static void refreshLockedObjects() {
		GameUtil.canvas.hero.clearTarget();
		for (int i = 0; i < objectCount; i++)
			if (objects[i] != null && objects[i].objectType != 17 && objects[i].objectType <= 56
					&& objects[i].groupId == lockIndex) {
				clearObjectTile(objects[i]);
				Piece piece = objectAtCell(objects[i].homeX, objects[i].homeY, 5);
				if (piece != null && Piece.isSummon(piece.objectType))
					piece.setAnim(31);
			}

		for (int i = 0; i < objectCount; i++)
			if (objects[i] != null && objects[i].objectType != 17 && objects[i].objectType <= 56
					&& objects[i].groupId == lockIndex) {
				placeObject(objects[i], objects[i].homeX, objects[i].homeY);
				objects[i].variant = objects[i].homeVariant;
				markObjectTile(objects[i]);
				objects[i].initState(objects[i].homeDir, objects[i].homeMode);
				objects[i].moveRange = 0;
			}

		GameUtil.canvas.clearTriggers();
	}

	/**
	 * Type 17 in the group gets animation 7; idle types 21-23 get animation 2 regardless of group.
	 */
	public static void wakeObjectGroup(int group) {
		for (int i = 0; i < objectCount; i++)
			if (objects[i] != null)
				if (objects[i].objectType == 17) {
					if (objects[i].groupId == group)
						objects[i].setAnim(7);
				} else if (objects[i].objectType >= 21 && objects[i].objectType <= 23
						&& objects[i].mode == 0)
					objects[i].setAnim(2);
	}

	/**
	 * These three helpers match the group against sideLength rather than groupId.
	 */
	public static void setObjectFlagByType(int type, int group, boolean value) {
		for (int i = 0; i < objectCount; i++)
			if (objects[i] != null && objects[i].objectType == type && objects[i].sideLength == group)
				objects[i].visible = value;
	}

	public static void setObjectCollidableByType(int type, int group, boolean value) {
		for (int i = 0; i < objectCount; i++)
			if (objects[i] != null && objects[i].objectType == type && objects[i].sideLength == group)
				objects[i].collidable = value;
	}

	public static void initObjectsByType(int type, int group, int state, int anim) {
		for (int i = 0; i < objectCount; i++)
			if (objects[i] != null && objects[i].objectType == type && objects[i].sideLength == group)
				objects[i].initState(state, anim);
	}

	public static void disableInteractive() {
		for (int i = 0; i < objectCount; i++)
			if (objects[i] != null && Piece.isSummon(objects[i].objectType))
				objects[i].collidable = false;

	}

	/**
	 * Captures all five frames of six images and reports progress after each step (1 + 5*2).
	 * Particles start across the screen width and up to 320 pixels above the view's top.
	 */
	public static void loadFrameImages() {
		spriteSet43 = new Image[5];
		spriteSet44 = new Image[5];
		spriteSet45 = new Image[5];
		spriteSet47 = new Image[5];
		spriteSet51 = new Image[5];
		spriteSet69 = new Image[5];
		GameCanvas.loadProgress++;
		GameUtil.canvas.repaintNow();
		for (int i = 4; i >= 0; i--) {
			GameUtil.setImageFrame(43, i);
			spriteSet43[i] = GameUtil.images[43];
			GameUtil.setImageFrame(44, i);
			spriteSet44[i] = GameUtil.images[44];
			GameUtil.setImageFrame(45, i);
			spriteSet45[i] = GameUtil.images[45];
			GameUtil.setImageFrame(47, i);
			spriteSet47[i] = GameUtil.images[47];
			GameUtil.setImageFrame(51, i);
			spriteSet51[i] = GameUtil.images[51];
			GameUtil.setImageFrame(69, i);
			spriteSet69[i] = GameUtil.images[69];
			GameCanvas.loadProgress += 2;
			GameUtil.canvas.repaintNow();
		}

		for (int i = 0; i < particleCount; i++) {
			particles[i * 2] = GameUtil.randomBetween(GameUtil.canvas.cameraView.x,
					GameUtil.canvas.cameraView.x + GameUtil.screenDims[4]);
			particles[i * 2 + 1] = GameUtil.randomBetween(GameUtil.canvas.cameraView.y - 320,
					GameUtil.canvas.cameraView.y);
		}

		snowLoaded = true;
	}

	/**
	 * Selects frame maxFadeLevel of all six images without keeping the frame arrays.
	 */
	public static void loadFrameSet() {
		GameUtil.setImageFrame(43, maxFadeLevel);
		GameUtil.setImageFrame(44, maxFadeLevel);
		GameUtil.setImageFrame(45, maxFadeLevel);
		GameUtil.setImageFrame(47, maxFadeLevel);
		GameUtil.setImageFrame(51, maxFadeLevel);
		GameUtil.setImageFrame(69, maxFadeLevel);
	}

	public static void unloadFrames() {
		if (!snowLoaded)
			return;
		for (int i = 4; i >= 0; i--) {
			spriteSet43[i] = null;
			spriteSet44[i] = null;
			spriteSet45[i] = null;
			spriteSet47[i] = null;
			spriteSet51[i] = null;
			spriteSet69[i] = null;
		}

		spriteSet43 = null;
		spriteSet44 = null;
		spriteSet45 = null;
		spriteSet47 = null;
		spriteSet51 = null;
		spriteSet69 = null;
		snowLoaded = false;
	}

	/**
	 * Resets the countdown, so the first level change comes after fadeSteps ticks.
	 */
	public static void enableSnow(boolean enabled) {
		if (!snowLoaded)
			loadFrameImages();
		snowEnabled = enabled;
		fadeCounter = fadeSteps;
	}

	/**
	 * Unlike enableSnow(false), which steps the levels down gradually, this drops straight to
	 * level 0.
	 */
	public static void disableSnow() {
		if (!snowLoaded)
			return;
		snowEnabled = false;
		fadeCounter = 0;
		fadeLevel = 0;
		setFrameIndex(fadeLevel);
	}

	/**
	 * Raising: enableSnow(true) sets the count to 48, each 48 ticks add a level, and level 4
	 * arrives after 192 ticks. Lowering: enableSnow(false) takes one level off every 48 ticks
	 * until 0. Particles move only while enabled.
	 */
	public static void updateSnow() {
		if (!snowLoaded)
			return;
		if (fadeCounter > 0)
			fadeCounter = Math.max(fadeCounter - 1, 0);
		if (snowEnabled) {
			if (fadeCounter == 0 && fadeLevel < maxFadeLevel) {
				fadeLevel = Math.min(fadeLevel + 1, maxFadeLevel);
				setFrameIndex(fadeLevel);
				fadeCounter = fadeSteps;
				if (fadeLevel == maxFadeLevel && GameCanvas.chapter == 3)
					GameUtil.canvas.showDialog(
							0,
							"\u5947\u602a\uff0c\u56db\u5b63\u5982\u6625\u7684\u8ff7\u5931\u68ee\u6797\u7adf\u7136\u4e0b\u8d77\u4e86\u5927\u96ea\uff01"
									+ "\u5373\u4fbf\u662f\u8fd9\u6837\uff0c\u4e5f\u65e0\u6cd5\u963b\u6321\u6211\u53bb\u5bfb\u627e\u54e5\u54e5\u7684\u51b3\u5fc3\uff01");
			}
			updateParticles();
		} else if (fadeCounter == 0 && fadeLevel > 0) {
			fadeLevel = Math.max(fadeLevel - 1, 0);
			setFrameIndex(fadeLevel);
			fadeCounter = fadeSteps;
		}
	}

	/**
	 * Swaps the six shared image slots and the tile sheet to the given frame (0-4), and sets
	 * viewDirty so drawMap repaints the whole buffer.
	 */
	public static void setFrameIndex(int index) {
		if (!snowLoaded)
			return;
		GameUtil.images[43] = spriteSet43[index];
		GameUtil.images[44] = spriteSet44[index];
		GameUtil.images[45] = spriteSet45[index];
		GameUtil.images[47] = spriteSet47[index];
		GameUtil.images[51] = spriteSet51[index];
		GameUtil.images[69] = spriteSet69[index];
		tileSheet = null;
		tileSheet = GameUtil.images[69];
		viewDirty = true;
	}

	/**
	 * A particle more than 320 pixels below the view's top respawns within 10 pixels of the top.
	 * Each tick it drifts up to 3 pixels sideways and falls 2-6, and its x wraps by 240 to stay
	 * inside the view's 240-pixel band.
	 */
	private static void updateParticles() {
		for (int i = 0; i < particleCount; i++) {
			if (particles[i * 2 + 1] > GameUtil.canvas.cameraView.y + 320) {
				particles[i * 2] = GameUtil.randomBetween(GameUtil.canvas.cameraView.x,
						GameUtil.canvas.cameraView.x + GameUtil.screenDims[4]);
				particles[i * 2 + 1] = GameUtil.randomBetween(GameUtil.canvas.cameraView.y - 10,
						GameUtil.canvas.cameraView.y + 10);
			}
			particles[i * 2] += GameUtil.randomBetween(-3, 3);
			particles[i * 2 + 1] += GameUtil.randomBetween(2, 6);
			particles[i * 2] += particles[i * 2] > GameUtil.canvas.cameraView.x + 240 ? -240
					: particles[i * 2] < GameUtil.canvas.cameraView.x ? 240 : 0;
		}
	}

	/**
	 * Each particle inside the view is drawn as a single white pixel at its screen position.
	 */
	public static void drawSnow(Graphics graphics) {
		if (!snowLoaded || !snowEnabled)
			return;
		graphics.setColor(0xFFFFFF);
		for (int i = 0; i < particleCount; i++)
			if (GameUtil.canvas.inCameraView(particles[i * 2], particles[i * 2 + 1], 0))
				graphics
						.fillRect(particles[i * 2] - GameUtil.canvas.cameraView.x, particles[i * 2 + 1]
								- GameUtil.canvas.cameraView.y, 1, 1);
	}
}
