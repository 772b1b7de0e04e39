/*
 * Runs a whole MIDP game on one full-screen canvas. The constructor starts a thread whose loop
 * repaints at most once per 80 ms, and paint dispatches on the static screen number to the splash,
 * menus, text pages, world map or gameplay. All state is static and shared by these screens.
 * stateTick counts frames within a screen, so its first frame loads images and later frames draw
 * and read keys, and most screens reset stateTick when they hand over. Key events become bit
 * masks, and each frame newKeys holds only the bits pressed since the previous frame. Gameplay
 * loads a tile map per stage, fills the entity vectors from the spawn tables, updates and draws
 * them each frame, and saves progress to a record store, while the text screens show sections read
 * from a UTF-16 resource and split into lines and pages.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable
{
	/**
	 * Game loop condition. The quit entry of the main menu clears it, after which run ends by
	 * calling destroyApp.
	 */
	private static boolean running = true;
	private static boolean needDisplayRestore;
	/**
	 * Starts true, so paint draws nothing until run clears it. It stays set for the whole of each
	 * paint, so a nested or overlapping paint returns at once, and quitting sets it again to stop
	 * drawing.
	 */
	private static boolean painting = true;	
	public static boolean paused;
	/**
	 * Mask of the last key pressed. keyPressed assigns rather than ORs, so at most one key is held
	 * at a time, and a code that maps to no mask sets it to 0.
	 */
	private static int keyDown = 0;
	/**
	 * Keys released before any paint saw them as held.
	 */
	private static int keyUp = 0;
	public static int lastKeys = 0;
	/**
	 * Keys that went down since the previous frame, derived in paint. The screens read this rather
	 * than keyDown, so holding a key acts only once.
	 */
	public static int newKeys = 0;
	/**
	 * Frames left during which keyPressed ignores keys. The run loop counts it down once per pass.
	 */
	private static long inputDelay = 0;
	/**
	 * Selects what paint draws: 0 splash, 1 press-a-key, 2 main menu, 3 help menu, 4 text pages, 5
	 * scrolling intro, 6 world map, 8 wait after the canvas was hidden, 9 same as 5, 11 gameplay.
	 * Other values draw nothing.
	 */
	public static int screen = 0;
	public static int previousScreen;
	public static int returnScreen;
	public static Graphics graphics;
	private static Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	/**
	 * Shared animation counter. Arrows use frame % 3, so they shift 0, 1 and 2 pixels and back,
	 * and the splash counts it up to 53 and then resets it to 0.
	 */
	private static int frame = 0;
	private static int menuIndex = 1;
	/**
	 * One-based page number passed to drawTextPage. The text screens keep it between 1 and
	 * getPageCount().
	 */
	private static int selectIndex = 1;
	private static Image[] loadingImages;
	public static Image[] images;
	/**
	 * Hash of each spriteNames entry at the same index, filled by loadResources. loadSpriteSheet
	 * maps the hashes stored in a sheet back to these indices, which then index images.
	 */
	private static int[] nameHashes;
	/**
	 * loadResources loads the first six names into images and hashes all ten, so a sheet can refer
	 * to the last four by index without their images being loaded there.
	 */
	public static final String[] spriteNames = {"zhujue", "diren", "effe", "touxiang", "sz", "yanwu", "boss3", "boss1", "boss2", "boss4"};
	private static Image mapImage;
	private static Image itemImage;
	private static Image winImage;
	/**
	 * Frame countdown shared by the game-over prompt and the boss dialog. 20 means idle, and each
	 * user sets it back to 20 when done.
	 */
	private static int dialogTimer = 20;
	private static Graphics mapGraphics;
	public static Player2 hero;
	public static Boss boss;
	public static Vector monsters = new Vector();
	public static Vector monsterShots = new Vector();
	public static Vector heroShots = new Vector();
	public static Vector effects = new Vector();
	public static Vector props = new Vector();
	public static Sprite heroSprite;
	public static Sprite enemySprite;
	public static Sprite effectSheet;
	public static Sprite hitEffect;
	public static Sprite timerEffect;
	public static Sprite stageIcon2;
	public static Sprite stageIcon3;
	public static Sprite stageIcon0;
	public static Sprite stageIcon1;
	public static Sprite stageIcon4;
	public static int effectY;
	public static boolean dialogOpen = false;
	public static int currentStage = 0;
	public static int worldIndex = 0;
	/**
	 * Map pixel position where the hero is drawn for each of the four worlds on the world map.
	 */
	public static final int[][] mapNodePositions = {{85, 130}, {130, 103}, {40, 103}, {85, 80}};
	/**
	 * Per world: [0] is nonzero once the world is unlocked, [1] is the number of stages in the
	 * world (8), and [2] is how many of its stages can be chosen on the map. A new game starts
	 * with world 0 unlocked and one stage open.
	 */
	public static int[][] stageProgress = {{1, 8, 1}, {0, 8, 1}, {0, 8, 1}, {0, 8, 1}};
	/**
	 * Per world, five flags set to 1 when an item is collected. They are shown as icons on the
	 * world map and saved with progress, and all twenty at 1 trigger the message in updateGameplay
	 * that sets unlockedShots[4].
	 */
	public static int[][] collectedItems = {new int[5], new int[5], new int[5], new int[5]};
	/**
	 * World map step: 0 is choosing a world, 1 is showing the enter prompt, 2 is choosing a stage
	 * from the list.
	 */
	public static byte guideState;
	public static TileMap tileMap;
	public static int mapCols;
	public static int mapRows;
	public static int tileWidth;
	public static int tileHeight;
	public static int layerCount;
	/**
	 * 32 stage files, eight per world, so a stage number is world * 8 + stage within the world.
	 * Entries 7, 15, 23 and 31 are the stages that get a Boss instead of monsters.
	 */
	public static String[] levelFiles = {"feng_1.m10", "feng_2.m10", "feng_3.m10", "feng_4.m10", "feng_5.m10", "feng_6.m10", "feng_7.m10", "feng_boss.m10", "hai_1.m10", "hai_2.m10", "hai_3.m10", "hai_4.m10", "hai_5.m10", "hai_6.m10", "hai_7.m10", "hai_boss.m10", "huo_1.m10", "huo_2.m10", "huo_3.m10", "huo_4.m10", "huo_5.m10", "huo_6.m10", "huo_7.m10", "huo_boss.m10", "emo_1.m10", "emo_2.m10", "emo_3.m10", "emo_4.m10", "emo_5.m10", "emo_6.m10", "emo_7.m10", "emo_boss.m10"};
	/**
	 * Per stage: [0] is how many counted monsters may be alive at once, and [1] is the row of
	 * propSpawnData placed on the stage, or -1 for none.
	 */
	public static byte[][] levelSpawnInfo = {{4, -1}, {5, -1}, {5, 0}, {5, 1}, {5, 2}, {5, 3}, {8, -1}, {0, -1}, {5, 4}, {5, 5}, {6, -1}, {6, 6}, {6, -1}, {6, 7}, {6, 8}, {0, -1}, {5, -1}, {6, 9}, {5, 10}, {6, 11}, {6, -1}, {6, 12}, {6, 13}, {0, -1}, {5, -1}, {5, 14}, {5, 15}, {5, 16}, {5, -1}, {6, 17}, {6, 18}, {0, -1}};
	/**
	 * Per stage, the ordered monster list. [0] is the tile row and [1] the tile column of the
	 * spawn point, and [2] and [3] are passed on to the Monster constructor. Boss stages have
	 * empty lists, and every other list needs at least levelSpawnInfo[stage][0] entries for the
	 * first spawn.
	 */
	public static byte[][][] spawnData = {
		{{8, 5, 6, 2}, {5, 2, 6, 3}, {5, 8, 6, 2}, {1, 5, 6, 3}},
		{{8, 2, 6, 2}, {8, 8, 6, 3}, {5, 6, 6, 2}, {1, 5, 6, 2}, {2, 8, 7, 2}},
		{{11, 9, 7, 2}, {8, 4, 6, 3}, {8, 1, 6, 2}, {5, 7, 6, 2}, {1, 6, 7, 2}},
		{{9, 3, 7, 2}, {9, 7, 7, 3}, {6, 4, 6, 2}, {6, 7, 6, 3}, {2, 8, 2, 2}},
		{{8, 8, 6, 2}, {5, 3, 2, 3}, {6, 7, 2, 2}, {2, 2, 7, 2}, {3, 6, 7, 3}},
		{{16, 10, 7, 2}, {12, 8, 2, 2}, {12, 2, 2, 3}, {10, 8, 6, 2}, {8, 5, 6, 2}, {5, 2, 7, 3}, {3, 8, 7, 2}, {1, 4, 7, 3}},
		{{21, 3, 6, 2}, {18, 2, 6, 3}, {18, 8, 6, 2}, {12, 3, 6, 2}, {12, 7, 6, 3}, {6, 5, 7, 2}, {1, 2, 6, 3}, {1, 8, 6, 2}},
		{},
		{{8, 1, 0, 3}, {8, 9, 2, 2}, {5, 4, 0, 3}, {2, 8, 7, 2}, {1, 2, 0, 3}},
		{{8, 2, 0, 3}, {8, 9, 0, 2}, {5, 8, 7, 3}, {6, 4, 2, 2}, {2, 8, 0, 3}},
		{{8, 2, 0, 3}, {7, 5, 2, 2}, {8, 8, 0, 2}, {3, 4, 7, 2}, {1, 1, 0, 3}, {1, 9, 0, 3}},
		{{21, 3, 0, 2}, {19, 8, 0, 3}, {16, 8, 7, 2}, {13, 8, 0, 3}, {15, 2, 2, 3}, {11, 4, 2, 2}, {11, 4, 2, 2}, {5, 3, 0, 3}, {5, 8, 0, 2}, {2, 4, 7, 2}},
		{{21, 4, 0, 2}, {21, 9, 7, 3}, {18, 2, 7, 2}, {18, 6, 7, 3}, {15, 3, 2, 3}, {15, 6, 7, 2}, {12, 2, 7, 2}, {10, 8, 2, 3}, {7, 7, 0, 2}, {4, 3, 7, 3}, {4, 7, 7, 2}, {1, 5, 0, 2}},
		{{24, 1, 0, 2}, {24, 9, 0, 3}, {21, 6, 0, 2}, {18, 2, 0, 3}, {18, 8, 0, 3}, {14, 5, 2, 3}, {12, 8, 0, 2}, {9, 3, 7, 3}, {7, 7, 0, 2}, {1, 8, 0, 2}},
		{{21, 2, 0, 2}, {19, 3, 2, 3}, {19, 7, 0, 2}, {15, 2, 7, 3}, {12, 8, 7, 3}, {10, 3, 2, 3}, {10, 8, 0, 2}, {6, 3, 7, 3}, {3, 4, 0, 2}, {3, 9, 0, 2}},
		{},
		{{8, 2, 3, 2}, {6, 6, 3, 2}, {6, 9, 3, 3}, {2, 2, 3, 3}, {2, 8, 3, 2}},
		{{9, 3, 3, 2}, {9, 6, 3, 3}, {6, 3, 3, 3}, {3, 3, 3, 3}, {1, 3, 3, 3}, {1, 8, 3, 2}, {4, 7, 4, 2}},
		{{7, 5, 3, 2}, {3, 2, 3, 2}, {3, 9, 3, 3}, {1, 1, 4, 3}, {9, 10, 4, 2}, {3, 2, 3, 2}, {3, 9, 3, 3}},
		{{22, 8, 3, 2}, {20, 1, 3, 2}, {19, 8, 4, 3}, {16, 8, 3, 3}, {13, 7, 4, 2}, {12, 2, 3, 2}, {8, 1, 3, 2}, {4, 2, 3, 2}},
		{{21, 3, 4, 2}, {18, 7, 3, 2}, {16, 5, 4, 2}, {15, 8, 3, 3}, {13, 4, 3, 2}, {11, 9, 3, 2}, {9, 1, 3, 2}, {8, 8, 3, 2}, {6, 4, 3, 2}, {3, 3, 4, 2}, {2, 8, 3, 2}},
		{{22, 1, 3, 2}, {20, 6, 3, 2}, {19, 3, 4, 2}, {19, 8, 4, 3}, {17, 2, 3, 2}, {9, 8, 3, 2}, {2, 3, 5, 2}, {5, 8, 3, 2}, {2, 3, 4, 2}},
		{{22, 3, 3, 3}, {20, 5, 3, 2}, {18, 5, 4, 2}, {17, 3, 3, 3}, {11, 1, 4, 2}, {8, 5, 3, 2}, {6, 5, 3, 2}, {4, 5, 3, 2}, {5, 8, 5, 3}, {1, 2, 5, 2}},
		{},
		{{8, 2, 9, 2}, {8, 8, 8, 3}, {5, 3, 8, 3}, {5, 9, 9, 2}, {1, 4, 3, 2}},
		{{20, 4, 8, 2}, {17, 2, 9, 3}, {18, 7, 5, 2}, {14, 7, 9, 2}, {12, 2, 5, 2}, {10, 8, 9, 2}, {7, 2, 8, 2}, {5, 6, 4, 2}},
		{{21, 2, 8, 2}, {21, 8, 9, 3}, {20, 5, 8, 2}, {19, 1, 5, 2}, {19, 9, 5, 3}, {14, 5, 9, 2}, {13, 1, 5, 2}, {12, 8, 5, 3}, {10, 4, 9, 2}, {10, 6, 8, 3}, {6, 3, 8, 2}, {6, 6, 9, 3}, {3, 5, 5, 3}},
		{{21, 3, 8, 2}, {18, 8, 9, 3}, {19, 1, 5, 2}, {17, 7, 5, 3}, {14, 5, 9, 3}, {11, 1, 8, 2}, {8, 5, 9, 2}, {6, 9, 9, 3}, {4, 6, 9, 2}, {2, 1, 8, 3}, {1, 5, 5, 2}, {7, 1, 5, 3}, {9, 9, 5, 2}},
		{{22, 3, 8, 2}, {22, 8, 9, 3}, {20, 4, 9, 2}, {20, 9, 8, 3}, {18, 1, 9, 3}, {18, 8, 8, 2}, {18, 5, 5, 2}, {16, 3, 9, 3}, {16, 6, 9, 2}, {12, 2, 8, 3}, {9, 2, 9, 2}, {3, 1, 8, 3}, {18, 8, 5, 2}},
		{{22, 3, 8, 3}, {22, 9, 9, 3}, {20, 4, 9, 2}, {20, 7, 8, 3}, {18, 8, 5, 3}, {18, 1, 5, 3}, {17, 3, 8, 2}, {17, 7, 8, 3}, {11, 3, 9, 2}, {11, 8, 9, 3}, {9, 2, 9, 2}, {9, 8, 9, 3}, {6, 2, 8, 3}, {4, 1, 5, 3}, {4, 8, 5, 2}, {14, 2, 5, 2}, {14, 8, 5, 3}},
		{{22, 4, 8, 2}, {22, 6, 9, 3}, {18, 4, 9, 2}, {19, 1, 8, 3}, {19, 9, 9, 2}, {16, 1, 5, 2}, {16, 9, 5, 3}, {13, 2, 9, 3}, {13, 8, 9, 2}, {10, 3, 8, 3}, {9, 8, 9, 2}, {7, 1, 8, 3}, {6, 7, 8, 2}, {3, 8, 9, 2}, {4, 1, 5, 2}, {0, 7, 5, 3}}
	};
	/**
	 * Prop sets referenced by levelSpawnInfo[stage][1]. Each entry's three values are passed to
	 * the PickupItem constructor.
	 */
	public static byte[][][] propSpawnData = {{{11, 0, 4}}, {{11, 5, 5}}, {{10, 5, 6}, {11, 6, 7}}, {{10, 10, 8}}, {{5, 10, 5}}, {{5, 0, 6}}, {{8, 1, 7}}, {{13, 1, 4}}, {{8, 0, 8}}, {{5, 10, 7}}, {{9, 0, 4}}, {{4, 10, 6}}, {{15, 10, 8}}, {{6, 0, 5}}, {{4, 10, 7}}, {{12, 5, 8}}, {{13, 10, 4}}, {{11, 5, 5}}, {{3, 10, 6}}};
	/**
	 * Source rectangles {x, y, width, height} in particleImage for the three frames of a kind 0
	 * particle.
	 */
	public static byte[][] frameRects = {{18, 27, 4, 4}, {16, 16, 9, 9}, {0x01, 16, 12, 12}};
	public static byte[][] spawnPoints = {{0, 0, 16, 16}, {16, 0, 16, 16}, {32, 0, 16, 16}, {48, 0, 16, 16}};	
	public static Vector particles = new Vector();
	public static Image particleImage;
	/**
	 * Index of the next entry to spawn from spawnData for the current stage. spawnStageMonsters,
	 * restartStage and clearStageState reset it.
	 */
	public static byte spawnCounter;
	public static int groundLayer;
	public static int solidLayer;
	public static int cameraX;
	public static int cameraY;
	public static int viewWidth;
	public static int viewHeight;
	public static boolean keyHeld;
	public static boolean musicOn = true;
	public static Random random = new Random(System.currentTimeMillis());
	public static Image logoImage;
	/**
	 * Ticks the press-a-key screen waits before it accepts a key. The splash sets it to 12.
	 */
	public static int waitFrames = 15;
	/**
	 * Frames since the current screen was entered. Tick 1 usually loads images and returns without
	 * drawing.
	 */
	public static int stateTick = 0;
	private static Image dialogImage;
	private static Image arrowImage;
	private static Image titleImage;
	private static Image anyKeyImage;
	private static Image mapBackground;
	private static Image mapIconSheet;
	private static Image pauseImage;
	private static boolean inSubMenu;
	/**
	 * Suffixes of the text sections shown after the bosses of stages 7, 15 and 23, read with tag
	 * 'D'.
	 */
	private static String[] bossTextSections = {"3", "4", "5"};
	private static Image helpImage;
	private static Image settingsImage;
	private static Image optionBoxImage;
	/**
	 * Top-left of the first row of the stage list on the world map. Rows are rowSpacing pixels
	 * apart.
	 */
	private static int MAP_SELECT_X = 66;
	private static int MAP_SELECT_Y = 60;
	private static int rowSpacing = 15;
	private static int selectedItem;
	private static int cursorRow;	
	private static int firstVisibleRow = 0;
	/**
	 * Stage list rows shown at once. firstVisibleRow is the stage drawn in the top row, and
	 * cursorRow is the row holding the arrows.
	 */
	private static int visibleRows = 8;
	private static int maxWorld;
	private static Image groundImage;
	private static boolean visible = true;
	/**
	 * Closing-tag names passed by index to loadTextSection. Index 5 ('D') is followed by a section
	 * number.
	 */
	public static final char[][] sectionTags = {{'H'}, {'A'}, {'S'}, {'P'}, {'E'}, {'D'}, {'I'}, {'G'}, {'C'}};
	/**
	 * After a backslash in the text, 'n' forces a new line and 'p' a new page.
	 */
	public static final char[] escapeChars = {'n', 'p'};
	private static char[] textBuffer;
	private static int textLength;
	private static int pageCount;
	private static int lineCount;
	private static int textHeight;
	private static int textAreaWidth;
	private static int textAreaHeight;
	/**
	 * Character index where each laid-out line starts and ends, end exclusive, filled by
	 * layoutText.
	 */
	private static int[] lineStarts;
	private static int[] lineEnds;
	/**
	 * For each page, the one-based number of its first line.
	 */
	private static int[] pageStarts;
	private static int[] pageBreaks;
	private static int lineHeight;
	private static int textStyle;
	/**
	 * Pixels the scrolling text has moved up. It is -1 after clearText, so the next scroll starts
	 * over.
	 */
	private static int scrollOffset;
	private static int wrapMode;


	/**
	 * Adds up to 5 - size particles, so no more than five are alive at once. For example, with
	 * four alive, randomRange(0, 1) adds zero or one.
	 */
	private static void spawnParticles(short param) {
		if (particles.size() < 5) {
			int count = randomRange(0, 5 - particles.size());
			for (int i = 0; i < count; i++) {
				// Particle layout: [0] kind, [1] start delay in frames, [2] x and [3] y on screen,
				// [4] step limit (18 to 36 for kind 0, else 4), [5] current step, [6] frames per
				// step (1 for kind 0, else 2), [7] frame counter.
				particles.addElement(new short[]{param, (short) randomRange(0, 5), (short) randomRange(0, 176), (short) randomRange(0, 204), (param == 0) ? (short) randomRange(18, 36) : 4, 0, (param == 0) ? (short) 1 : (short) 2, 0});
			}
		}
	}

	/**
	 * Draws and ages the kind 0 particles in screen coordinates, loading particleImage on first
	 * use.
	 */
	private static void drawParticles() {
		short[] particle;
		if (particleImage == null) {
			particleImage = loadImage("dituxiaoguo");
		}
		graphics.setClip(0, 0, 176, 204);
		for (int i = 0; i < particles.size(); i++) {
			// A particle waits out its start delay before it is drawn.
			if ((particle = (short[]) particles.elementAt(i))[1] == 0) {
				int frame = 0;
				switch (particle[0]) {
				case 0:
					// Steps 0 to 12 show frame 0, 13 to 24 frame 1, and later steps frame 2.
					if (particle[5] <= 12) {
						frame = 0;
					} else if (particle[5] > 12 && particle[5] <= 24) {
						frame = 1;
					} else if (particle[5] > 24) {
						frame = 2;
					}
					drawImageRegion(particleImage, frameRects[frame][0], frameRects[frame][1], frameRects[frame][2], frameRects[frame][3], particle[2], particle[3], 0);
					particle[7]++;
					// Each step moves the particle up 2 pixels. With [4] = 20 it climbs 21 steps,
					// 42 pixels, and is removed on the next step.
					if (particle[7] >= particle[6]) {
						particle[7] = 0;
						if (particle[5] > particle[4]) {
							// Steps i back so the element that moved into slot i is not skipped.
							particles.removeElementAt(i--);
						} else {
							particle[5]++;
							particle[3] -= 2;
						}
					}
					break;
				}
			} else {
				particle[1]--;
			}
		}
	}

	/**
	 * Runs one frame: it derives newKeys, draws and updates the current screen, then clears key
	 * state. graphics is only valid during this call, which is why the static helpers read it from
	 * a field.
	 */
	public final void paint(Graphics g)
	{
		if (painting) {
			return;
		}
		painting = true;
		// A key bit counts as new only if it is down now and was not down last frame. With keyDown
		// 0x20 on two frames in a row, newKeys is 0x20 and then 0.
		newKeys = ~lastKeys & keyDown;
		lastKeys = keyDown;
		graphics = g;
		switch (screen) {
		case 0:
			drawSplash();
			break;
		case 1:
			drawPressAnyKey();
			break;
		case 2:
			drawMainMenu();
			break;
		case 3:
			drawHelpMenu();
			break;
		case 4:
			drawTextPages();
			break;
		case 5:
			drawStageIntro();
			break;
		case 6:
			drawWorldMap();
			break;
		default:
			break;
		case 8:
			drawKeyHelp();
			break;
		case 9:
			drawBlackScreen();
			break;
		case 11:
			updateGameplay();
			break;
		}
		// Paired with keyReleased: a key released before any frame saw it is cleared only now,
		// after this frame has acted on it once.
		if (keyUp != 0) {
			keyDown = 0;
		}
		keyUp = 0;
		graphics = null;
		painting = false;
	}

	private static void clearScreen() {
		graphics.setColor(0x00FFFFFF);
		graphics.setClip(0, 0, 176, 204);
		graphics.fillRect(0, 0, 176, 204);
	}

	private static void clearFrame() {
		clearScreen();
	}

	/**
	 * Shows three loading screens over 54 frames, 18 frames each, loading each image on the frame
	 * its phase begins. It then switches to the press-a-key screen with the logo.
	 */
	private static void drawSplash() {
		clearFrame();
		try {
			// Allocates the array only on the first call, since it is nulled at the end.
			if (frame % 18 == 0 && loadingImages == null) {
				loadingImages = new Image[3];
			}
			if (frame == 0) {
				loadingImages[0] = loadImage("a");
			} else if (frame == 18) {
				loadingImages[0] = loadImage("b");
				loadingImages[1] = loadImage("c");
			} else if (frame == 36) {
				loadingImages[0] = loadImage("d");
				logoImage = loadImage("logo_176x208");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// Frames 18 to 35 draw the "b" image at the top-left and "c" centred over it.
		if (frame < 18) {
			drawCenteredImage(loadingImages[0]);
		} else if (frame < 36) {
			graphics.drawImage(loadingImages[0], 0, 0, 20);
			drawCenteredImage(loadingImages[1]);
		} else if (frame < 54) {
			drawCenteredImage(loadingImages[0]);
		}
		// On frame 53 the images are dropped, frame is reset for later screens, and screen 1
		// starts with the logo already drawn.
		if (frame++ == 53) {
			waitFrames = 12;
			loadingImages = null;
			System.gc();
			frame = 0;
			screen = 1;
			drawCenteredImage(logoImage);
		}
	}

	/**
	 * Shows the logo with a blinking prompt and waits for a newly pressed key after waitFrames
	 * ticks, then opens the main menu.
	 */
	private static void drawPressAnyKey() {
		stateTick++;
		if (stateTick == 1) {
			anyKeyImage = loadImage("anykey");
		} else {
			drawCenteredImage(logoImage);
			// The prompt is drawn on one tick in three, which gives the blink.
			if (stateTick % 3 == 0) {
				graphics.setClip(44, 160, 89, 13);
				// Anchor 17 is HCENTER | TOP, so the image is centred on x 88 inside a clip 89
				// pixels wide that starts at 44.
				graphics.drawImage(anyKeyImage, 88, 160, 17);
			}
		}
		// Keys are ignored until waitFrames ticks have passed.
		if (stateTick >= waitFrames) {
			if (newKeys != 0) {
				stateTick = 0;
				anyKeyImage = null;
				screen = 2;
			}
		}
	}

	/**
	 * Loads section D2 with layout mode 2 in a 164 by 50 area and starts at page 1.
	 */
	public static void showIntroText() {
		selectIndex = 1;
		loadTextSection("/sprite.txt", 5, "2");
		layoutText(font, 2, 164, 50);
	}

	/**
	 * Main menu with seven entries chosen with left and right, plus a settings sub menu that
	 * toggles music. Confirming an entry starts the matching screen.
	 */
	private static final void drawMainMenu() {
		stateTick++;
		if (stateTick == 1) {
			if (logoImage == null) {
				logoImage = loadImage("logo_176x208");
			}
			arrowImage = loadImage("jiantou");
			titleImage = loadImage("biaoti");
			// Every visit reallocates images and nameHashes empty, so loadResources must run again
			// before gameplay, as it does for both new game and continue.
			images = new Image[spriteNames.length];
			nameHashes = new int[spriteNames.length];
			inSubMenu = false;
			// Text lines are spaced font height + 5 apart, with character wrapping (mode 0).
			setTextStyle(font.getHeight() + 2, 0);
			return;
		}
		graphics.setClip(0, 0, 176, 204);
		drawCenteredImage(logoImage);
		if (!inSubMenu) {
			// Transform 3 is TRANS_ROT180, so the same arrow image points the other way on the
			// left.
			drawImageRegion(arrowImage, 0, 0, 5, 6, 43 - frame % 3, 162, 3);
			drawImageRegion(arrowImage, 0, 0, 5, 6, 123 + frame % 3 + 6, 162, 0);
			frame++;
			graphics.setClip(58, 158, 61, 14);
			// The title image is a vertical strip of 14-pixel entries. Drawing it 14 * menuIndex
			// higher inside the 14-pixel clip at y 158 shows entry menuIndex, so entry 1 shows
			// image rows 14 to 27.
			graphics.drawImage(titleImage, 88, 158 - menuIndex * 14, 17);
		} else {
			if (settingsImage == null) {
				settingsImage = loadImage("sheding");
			}
			drawImageRegion(settingsImage, 0, 0, 28, 13, 48, 160, 0);
			if (musicOn) {
				drawImageRegion(settingsImage, 0, 14, 14, 14, 98, 160, 0);
			} else {
				drawImageRegion(settingsImage, 14, 14, 14, 14, 98, 160, 0);
			}
			drawImageRegion(arrowImage, 0, 0, 5, 6, 88 - frame % 3 - 6, 164, 3);
			drawImageRegion(arrowImage, 0, 0, 5, 6, 113 + frame % 3 + 6, 164, 0);
			frame++;
		}
		// In the sub menu, left and right both just toggle music. Turning it on only sets the
		// flag, and playback starts later wherever startMusic and resumeMusic run.
		if ((newKeys & 0x10) != 0) {
			if (!inSubMenu) {
				// Wraps within 1 to 7: from 1, left gives 7.
				menuIndex = --menuIndex <= 0 ? 7 : menuIndex;
				return;
			} else {
				musicOn = !musicOn;
				if (!musicOn) {
					stopMusic();
				}
			}
		} else if ((newKeys & 0x40) != 0) {
			if (!inSubMenu) {
				menuIndex = ++menuIndex > 7 ? 1 : menuIndex;
				return;
			} else {
				musicOn = !musicOn;
				if (!musicOn) {
					stopMusic();
				}
			}
		} else if ((newKeys & 0x20) != 0 || (newKeys & 0x1000) != 0) {
			if (!inSubMenu) {
				// New game loads section D1 for the scrolling intro and clears items and progress.
				// It also drops the hero, so startStage creates a new one.
				if (menuIndex == 1) {
					selectIndex = 1;
					loadTextSection("/sprite.txt", 5, "1");
					layoutText(font, 4, 164, 204);
					for (int i = 0; i < collectedItems.length; i++) {
						for (int j = 0; j < collectedItems[i].length; j++) {
							collectedItems[i][j] = 0;
						}
					}
					currentStage = 0;
					stageProgress = new int[][]{{1, 8, 1}, {0, 8, 1}, {0, 8, 1}, {0, 8, 1}};
					hero = null;
					screen = 5;
					setInputDelay(2);
					menuIndex = 1;
				} else if (menuIndex == 2) {
					// Continue only leaves the menu when a save exists, and loadProgress has by
					// then already built the saved stage.
					if (loadProgress()) {
						if (musicOn) {
							startMusic();
							resumeMusic();
						}
						screen = 11;
					}

					setInputDelay(2);
				} else if (menuIndex == 3) {
					// Opens the music setting in place. The menu images are kept because the
					// release below is skipped.
					inSubMenu = true;
					setInputDelay(2);
				} else if (menuIndex == 4) {
					screen = 3;
					setInputDelay(2);
				} else if (menuIndex == 5) {
					selectIndex = 1;
					// Section 'A' is shown as pages in a 116 by 180 area and returns here on back.
					loadText("/sprite.txt", 1);
					layoutText(font, 2, 116, 180);
					returnScreen = screen;
					screen = 4;
					stateTick = 0;
				} else if (menuIndex == 6) {
					visible = false;
					// visible is cleared first so hideNotify does not treat the high score screen
					// as an interruption.
					HighScoreCanvas scoreCanvas = new HighScoreCanvas(Display.getDisplay(GTSMIDlet.instance), GTSMIDlet.game);
					scoreCanvas.showScores(110);
				} else if (menuIndex == 7) {
					// painting is set so no further frame is drawn, and the run loop exits after
					// this pass.
					painting = true;
					running = false;
				}

				// Release the menu images once an entry other than the settings was chosen
				if (!inSubMenu) {
					arrowImage = null;
					titleImage = null;
					logoImage = null;
					menuIndex = 1;
					stateTick = 0;
				}
			} else {
				inSubMenu = false;
				menuIndex = 1;
			}
		}
	}

	/**
	 * Help menu of four entries chosen with up and down. Each entry opens a text section in the
	 * pager, and back returns to the main menu.
	 */
	private static void drawHelpMenu() {
		stateTick++;
		if (stateTick == 1) {
			arrowImage = loadImage("jiantou");
			helpImage = loadImage("bangzhu");
			settingsImage = loadImage("sheding");
			optionBoxImage = loadImage("xuanxiangkuang");
			menuIndex = 1;
			return;
		}
		graphics.setClip(0, 0, 176, 204);
		int rowOffset = 0;
		// Tiles the option box image down the screen at 32-pixel steps as the background.
		while (rowOffset < 7) {
			graphics.drawImage(optionBoxImage, 0, rowOffset * 32, 0);
			rowOffset++;
		}
		drawCenteredImage(helpImage);
		// Entry 1 puts the arrows at y 78, and each further entry is 14 pixels lower.
		int arrowY = 64 + menuIndex * 14;
		drawImageRegion(arrowImage, 0, 0, 5, 6, 43 - frame % 3, arrowY, 3);
		drawImageRegion(arrowImage, 0, 0, 5, 6, 123 + frame % 3 + 6, arrowY, 0);
		frame++;
		drawImageRegion(settingsImage, 0, 28, 28, 13, 0, 190, 0);
		if ((newKeys & 4) != 0) {
			menuIndex = --menuIndex <= 0 ? 4 : menuIndex;
			return;
		} else if ((newKeys & 0x100) != 0) {
			menuIndex = ++menuIndex > 4 ? 1 : menuIndex;
			return;
		} else if ((newKeys & 0x20) != 0 || (newKeys & 0x1000) != 0) {
			// Entries 1 to 4 open sections 'I', 'G', 'C' and 'S'.
			if (menuIndex == 1) {
				selectIndex = 1;
				loadText("/sprite.txt", 6);
				layoutText(font, 2, 116, 180);
				setInputDelay(2);
				menuIndex = 1;
			} else if (menuIndex == 2) {
				selectIndex = 1;
				loadText("/sprite.txt", 7);
				layoutText(font, 2, 116, 180);
				setInputDelay(2);
			} else if (menuIndex == 3) {
				selectIndex = 1;
				loadText("/sprite.txt", 8);
				layoutText(font, 2, 116, 180);
				setInputDelay(2);
			} else if (menuIndex == 4) {
				selectIndex = 1;
				loadText("/sprite.txt", 2);
				layoutText(font, 2, 116, 180);
				setInputDelay(2);
			}
			// The pager returns to this screen. stateTick 0 makes the pager load its images now,
			// and this menu reload its own when it comes back.
			returnScreen = screen;
			screen = 4;
			arrowImage = null;
			helpImage = null;
			settingsImage = null;
			optionBoxImage = null;
			stateTick = 0;
		} else if ((newKeys & 0x2000) != 0) {
			// Back (0x2000) returns to the main menu, which reloads its images on its first tick.
			stateTick = 0;
			screen = 2;
			arrowImage = null;
			helpImage = null;
			settingsImage = null;
			optionBoxImage = null;
		}
	}

	/**
	 * Generic pager for the loaded text. Up and down turn pages within 1 to getPageCount(), and
	 * back clears the text and returns to returnScreen.
	 */
	private static void drawTextPages() {
		stateTick++;
		if (stateTick == 1) {
			optionBoxImage = loadImage("xuanxiangkuang");
			settingsImage = loadImage("sheding");
			return;
		}
		graphics.setClip(0, 0, 176, 204);
		for (int rowOffset = 0; rowOffset < 7; rowOffset++) {
			graphics.drawImage(optionBoxImage, 0, rowOffset * 32, 0);
		}
		graphics.setColor(0x00FFFFFF);
		// Pages are drawn from x 30, y 12.
		drawTextPage(graphics, selectIndex, 30, 12);
		drawImageRegion(settingsImage, 0, 28, 28, 13, 0, 190, 0);
		if ((newKeys & 4) != 0) {
			if (selectIndex > 1) {
				selectIndex--;
				return;
			}
		} else if ((newKeys & 0x100) != 0) {
			if (selectIndex < getPageCount()) {
				selectIndex++;
				return;
			}
		} else if ((newKeys & 0x2000) != 0) {
			clearText();
			screen = returnScreen;
			optionBoxImage = null;
			settingsImage = null;
			stateTick = 0;
		}
	}

	/**
	 * Draws the current text on black (mode 4 scrolls it) until the scroll ends or any key is
	 * newly pressed. It then loads game resources and opens the world map.
	 */
	private static void drawStageIntro() {
		graphics.setColor(0);
		graphics.fillRect(0, 0, 176, 204);
		graphics.setClip(0, 0, 176, 204);
		graphics.setColor(0x00FFFFFF);
		drawTextPage(graphics, selectIndex, 8, 12);
		if (isTextScrollDone() || newKeys != 0) {
			clearText();
			loadResources();
			stateTick = 0;
			screen = 6;
		}
	}

	/**
	 * Loads the first six sprite images, hashes all ten names, then loads the hero, enemy and
	 * effect sheets. images and nameHashes must already be allocated by the main menu's first
	 * tick.
	 */
	private static void loadResources() {
		System.out.println("init");
		int i = 0;
		while (i < spriteNames.length) {
			if (i < 6) {
				images[i] = loadImage(spriteNames[i]);
			}
			setNameHash(hashName(spriteNames[i]), i);
			i++;
		}
		itemImage = loadImage("daoju");
		// These sheet loads must follow the hashing loop, because loadSpriteSheet resolves image
		// references through nameHashes.
		heroSprite = loadSpriteSheet("hero");
		enemySprite = loadSpriteSheet("diren");
		effectSheet = loadSpriteSheet("eff");
		// Both are taken from effectSheet with copy(). hitEffect draws the cleared marker, and
		// timerEffect draws the effect that falls after a boss.
		hitEffect = effectSheet.copy();
		timerEffect = effectSheet.copy();
		System.out.println("init end");
	}

	/**
	 * Adds a one-shot effect animation at (x, y - 3). updateEntities removes it once its sequence
	 * ends.
	 */
	public static void spawnEffect(int x, int y, boolean flag) {
		Sprite sprite = effectSheet.copy();
		sprite.setPosition(x, y - 3);
		if (flag) {
			// nextInt() % 2 is 0 only for even values, and negative odd values give -1, so 43 and
			// 44 are each picked about half the time.
			sprite.setSequence(random.nextInt() % 2 == 0 ? 43 : 44);
		} else {
			sprite.setSequence(51);
		}
		effects.addElement(sprite);
	}

	/**
	 * True only when all twenty flags are 1. It stops at the first flag that is not.
	 */
	private static boolean allItemsCollected() {
		boolean flag = true;
		for (int i = 0; i < collectedItems.length; i++) {
			for (int j = 0; j < collectedItems[i].length; j++) {
				if (collectedItems[i][j] != 1) {
					flag = false;
					break;
				}
			}
			if (!flag) {
				break;
			}
		}
		return flag;
	}

	/**
	 * Counts worlds whose unlocked flag is nonzero. The world map cycles through indices 0 to this
	 * count minus one.
	 */
	private static int countUnlockedWorlds() {
		int count = 0;
		for (int i = 0; i < stageProgress.length; i++) {
			if (stageProgress[i][0] != 0) {
				count++;
			}
		}
		return count;
	}

	/**
	 * World map. The first tick loads images and makes the icon copies. Each later frame draws the
	 * map, collected items and hero, and handles the three guideState steps, ending with
	 * startStage for the chosen stage.
	 */
	private static void drawWorldMap() {
		stateTick++;
		if (stateTick == 1) {
			System.out.println("paintGuide");
			mapBackground = loadImage("daditu");
			mapIconSheet = loadImage("dituzi");
			dialogImage = loadImage("duihuakuang");
			groundImage = loadImage("ditudi");
			arrowImage = loadImage("jiantou");
			stageIcon2 = effectSheet.copy();
			stageIcon3 = effectSheet.copy();
			stageIcon0 = effectSheet.copy();
			stageIcon1 = effectSheet.copy();
			stageIcon4 = effectSheet.copy();
			// World of the last played stage: stage 19 gives world 2.
			worldIndex = currentStage / 8;
			heroSprite.drawSequenceAt(mapNodePositions[worldIndex][0], mapNodePositions[worldIndex][1], 4, true);
			guideState = 0;
			maxWorld = countUnlockedWorlds() - 1;
			selectedItem = 0;
			cursorRow = 0;
			firstVisibleRow = 0;
			// Creates the player so resumeMusic can start it when a stage begins.
			startMusic();
			return;
		}
		graphics.setColor(129, 132, 255);
		graphics.fillRect(0, 0, 176, 204);
		drawCenteredImage(mapBackground);
		int collectedCount = 0;
		// Collected items are packed from the left at x 44 + 20 * n on y 200. With items 0 and 3
		// collected, they appear at x 44 and 64.
		for (int i = 0; i < collectedItems[worldIndex].length; i++) {
			if (collectedItems[worldIndex][i] == 1) {
				switch (i) {
				case 0:
					stageIcon0.renderParts(0, 0);
					stageIcon0.drawSequenceAt(44 + collectedCount * 20, 200, 7, true);
					break;
				case 1:
					stageIcon1.renderParts(0, 0);
					stageIcon1.drawSequenceAt(44 + collectedCount * 20, 200, 14, true);
					break;
				case 2:
					stageIcon2.renderParts(0, 0);
					stageIcon2.drawSequenceAt(44 + collectedCount * 20, 200, 21, true);
					break;
				case 3:
					stageIcon3.renderParts(0, 0);
					stageIcon3.drawSequenceAt(44 + collectedCount * 20, 200, 28, true);
					break;
				case 4:
					stageIcon4.renderParts(0, 0);
					stageIcon4.drawSequenceAt(44 + collectedCount * 20, 200, 35, true);
					break;
				}
				++collectedCount;
			}
		}
		heroSprite.renderParts(0, 0);
		heroSprite.drawSequenceAt(mapNodePositions[worldIndex][0], mapNodePositions[worldIndex][1], 4, true);
		// Step 1 tiles the dialog box along the bottom and shows a prompt. Step 2 draws the stage
		// list over the ground image.
		switch (guideState) {
		case 1:
			graphics.setClip(0, 204 - dialogImage.getHeight(), 176, dialogImage.getHeight());
			for (int c = 0; c < 11; c++) {
				graphics.drawImage(dialogImage, c * 16, 204 - dialogImage.getHeight(), 20);
			}
			graphics.drawString("\u8fdb\u5165", 88, 204 - dialogImage.getHeight() / 2, 17);
			break;
		case 2:
			graphics.setClip(0, 0, 176, 204);
			drawCenteredImage(groundImage);
			int row = firstVisibleRow;
			while (row < visibleRows + firstVisibleRow) {
				// Drawing stops when the visible window would run past the world's stage count in
				// [1].
				if (visibleRows + firstVisibleRow > stageProgress[worldIndex][1]) {
					break;
				}
				// Stages below the opened count in [2] use the lit tiles at source rows 0 and 15,
				// and the rest use rows 30 and 45.
				if (row < stageProgress[worldIndex][2]) {
					drawImageRegion(mapIconSheet, 102, 0, 14, 15, MAP_SELECT_X, MAP_SELECT_Y + (row - firstVisibleRow) * rowSpacing, 0);
					drawImageRegion(mapIconSheet, 102, 15, 14, 15, MAP_SELECT_X + 29, MAP_SELECT_Y + (row - firstVisibleRow) * rowSpacing, 0);
					// Stage numbers come from two digit strips. Row 0 shows number 1 from x 69 and
					// row 3 shows number 4 from x 93, while row 4 shows number 5 from the second
					// strip at x 61.
					if (row + 1 <= 4) {
						drawImageRegion(mapIconSheet, 61 + (row + 1) * 8, 0, 8, 15, MAP_SELECT_X + 15 + 3, MAP_SELECT_Y - 1 + (row - firstVisibleRow) * rowSpacing, 0);
					} else {
						drawImageRegion(mapIconSheet, 53 + (row + 1 - 4) * 8, 15, 8, 15, MAP_SELECT_X + 15 + 3, MAP_SELECT_Y - 1 + (row - firstVisibleRow) * rowSpacing, 0);
					}
				} else {
					drawImageRegion(mapIconSheet, 102, 30, 14, 15, MAP_SELECT_X, MAP_SELECT_Y + (row - firstVisibleRow) * rowSpacing, 0);
					drawImageRegion(mapIconSheet, 102, 45, 14, 15, MAP_SELECT_X + 29, MAP_SELECT_Y + (row - firstVisibleRow) * rowSpacing, 0);
					if (row + 1 <= 4) {
						drawImageRegion(mapIconSheet, 61 + (row + 1) * 8, 30, 8, 15, MAP_SELECT_X + 15 + 3, MAP_SELECT_Y - 1 + (row - firstVisibleRow) * rowSpacing, 0);
					} else {
						drawImageRegion(mapIconSheet, 53 + (row + 1 - 4) * 8, 45, 8, 15, MAP_SELECT_X + 15 + 3, MAP_SELECT_Y - 1 + (row - firstVisibleRow) * rowSpacing, 0);
					}
				}
				++row;
			}
			// Two arrows sit beside the cursor row, 3 pixels below its top, bouncing with frame %
			// 3.
			graphics.setClip(MAP_SELECT_X - 6 - frame % 3, MAP_SELECT_Y + 4 + cursorRow * rowSpacing - 1, 6, 6);
			graphics.drawImage(arrowImage, MAP_SELECT_X - 6 - frame % 3, MAP_SELECT_Y + 4 + cursorRow * rowSpacing - 1, 17);
			graphics.setClip(MAP_SELECT_X + 44 + frame % 3, MAP_SELECT_Y + 4 + cursorRow * rowSpacing - 1, 6, 6);
			graphics.drawImage(arrowImage, MAP_SELECT_X + 44 + frame % 3 + 6, MAP_SELECT_Y + 4 + cursorRow * rowSpacing - 1, 17);
			frame++;
			break;
		}
		// World name strip: 60 by 15 pixels taken from row worldIndex * 15 of mapIconSheet.
		drawImageRegion(mapIconSheet, 0, worldIndex * 15, 60, 15, 58, 10, 0);
		if ((newKeys & 4) != 0 || (newKeys & 0x40) != 0) {
			switch (guideState) {
			case 0:
				// Moves to the next world, wrapping after maxWorld, only if that world is
				// unlocked.
				if (stageProgress[worldIndex + 1 > maxWorld ? 0 : worldIndex + 1][0] != 0) {
					worldIndex = worldIndex + 1 > maxWorld ? 0 : worldIndex + 1;
				}
				break;
			case 2:
				// Keys 4 and 0x40 move the selection back, wrapping from the first to the last
				// opened stage.
				selectedItem = selectedItem - 1 < 0 ? stageProgress[worldIndex][2] - 1 : selectedItem - 1;
				// Keeps the cursor inside the eight visible rows. With selection 9 as the last
				// opened stage, the cursor sits on row 7 and the list starts at stage 2. With
				// selection 9 not last, it sits on row 6 and the list starts at 3, leaving the
				// next stage visible below.
				if (selectedItem == stageProgress[worldIndex][2] - 1) {
					cursorRow = selectedItem >= visibleRows - 1 ? visibleRows - 1 : selectedItem;
					firstVisibleRow = selectedItem >= visibleRows - 1 ? selectedItem - visibleRows + 1 : 0;
					System.out.println("down=" + selectedItem + " firstSelect==" + firstVisibleRow);
				} else {
					cursorRow = selectedItem >= visibleRows - 1 ? visibleRows - 2 : selectedItem;
					firstVisibleRow = selectedItem >= visibleRows - 1 ? selectedItem - visibleRows + 2 : 0;
					System.out.println("down=" + selectedItem + " firstSelect==" + firstVisibleRow);
				}
				break;
			}
			return;
		}
		if ((newKeys & 0x100) != 0 || (newKeys & 0x10) != 0) {
			switch (guideState) {
			case 0:
				if (stageProgress[worldIndex - 1 < 0 ? maxWorld : worldIndex - 1][0] != 0) {
					worldIndex = worldIndex - 1 < 0 ? maxWorld : worldIndex - 1;
				}
				break;
			case 2:
				selectedItem = selectedItem + 1 > stageProgress[worldIndex][2] - 1 ? 0 : selectedItem + 1;
				if (selectedItem == stageProgress[worldIndex][2] - 1) {
					cursorRow = selectedItem >= visibleRows - 1 ? visibleRows - 1 : selectedItem;
					firstVisibleRow = selectedItem >= visibleRows - 1 ? selectedItem - visibleRows + 1 : 0;
					System.out.println("down=" + selectedItem + " firstSelect==" + firstVisibleRow);
				} else {
					cursorRow = selectedItem >= visibleRows - 1 ? visibleRows - 2 : selectedItem;
					firstVisibleRow = selectedItem >= visibleRows - 1 ? selectedItem - visibleRows + 2 : 0;
					System.out.println("down=" + selectedItem + " firstSelect==" + firstVisibleRow);
				}
				break;
			}
			return;
		}
		// Confirm moves from world choice to the prompt to the stage list. In the list it frees
		// the map images and starts the chosen stage.
		if ((newKeys & 0x20) != 0 || (newKeys & 0x1000) != 0) {
			switch (guideState) {
			case 0:
			case 1:
				++guideState;
				break;
			case 2:
				mapBackground = null;
				mapIconSheet = null;
				dialogImage = null;
				stateTick = 0;
				// World 0 uses the selection as is. Otherwise the stage is world * 8 + selection,
				// so world 1, selection 2 gives stage 10.
				currentStage = worldIndex == 0 ? selectedItem : worldIndex * stageProgress[worldIndex - 1][1] + selectedItem;
				if (musicOn) {
					resumeMusic();
				}
				startStage(currentStage);
				screen = 11;
				cursorRow = 0;
				firstVisibleRow = 0;
				selectedItem = 0;
				break;
			}
			return;
		}
		// Back leaves the map from step 0. From the other steps it returns to step 0 with the list
		// reset.
		if ((newKeys & 0x2000) != 0) {
			switch (guideState) {
			case 0:
				stateTick = 0;
				screen = 2;
				break;
			case 1:
			case 2:
				guideState = 0;
				cursorRow = 0;
				firstVisibleRow = 0;
				selectedItem = 0;
				break;
			}
		}
	}

	/**
	 * Shown after the canvas was hidden. Confirm or back returns to previousScreen and restarts
	 * music when that screen is gameplay, where paused is still set, so the pause menu shows.
	 */
	private static void drawKeyHelp() {
		graphics.setColor(0);
		graphics.fillRect(0, 0, 176, 204);
		graphics.setColor(0xFFFFFF);
		graphics.drawString("\u63095\u952e\u8fd4\u56de", 88, 102, 33);
		if ((newKeys & 0x20) != 0 || (newKeys & 0x1000) != 0 || (newKeys & 0x2000) != 0) {
			screen = previousScreen;
			if (screen == 11) {
				if (musicOn) {
					startMusic();
					resumeMusic();
				}
			}
		}
	}

	/**
	 * Same as the scrolling intro screen.
	 */
	private static void drawBlackScreen() {
		drawStageIntro();
	}

	/**
	 * Draws the absolute value with 12-pixel-wide digit glyphs from images[4]; digit d is taken
	 * from x d * 12.
	 */
	private static void drawNumber(int value, int x, int y) {
		int[] digits;
		int i = 0;
		digits = splitDigits(Math.abs(value));
		while (i < digits.length) {
			drawImageRegion(images[4], digits[i] * 12, 0, 12, 17, x + i * 12, y, 0);
			i++;
		}
	}

	/**
	 * Returns the decimal digits, most significant first. 305 gives reversed {5, 0, 3} and then
	 * {3, 0, 5}, and 0 gives {0}. The scratch array holds eight digits, so values must stay below
	 * 100000000.
	 */
	private static int[] splitDigits(int value) {
		int count = 0;
		int i = 0;
		int j = value;
		int[] reversed = new int[8];
		if (j == 0) {
			return new int[1];
		}
		while (j != 0) {
			reversed[count] = j % 10;
			j /= 10;
			count++;
		}
		int[] result = new int[count];
		count--;
		while (count >= 0) {
			result[i] = reversed[count];
			count--;
			i++;
		}
		return result;
	}

	/**
	 * Updates the camera and blits the pre-rendered lower layers. It then draws props, particles,
	 * and the top two map layers over them.
	 */
	private static void drawGame() {
		updateCamera();
		graphics.drawImage(mapImage, -cameraX, -cameraY, 0);
		for (int i = 0; i < props.size(); i++) {
			if (!((PickupItem) props.elementAt(i)).finished) {
				((PickupItem) props.elementAt(i)).draw(graphics);
			}
		}
		// World 1 adds particles, and worlds 1 and 2 draw them. Particles are in screen space, so
		// they do not move with the camera.
		if (worldIndex == 1 || worldIndex == 2) {
			if (worldIndex == 1) {
				spawnParticles((short) 0);
			}
			drawParticles();
		}
		// The two top layers are drawn live each frame, over props and particles. buildMapImage
		// bakes only the layers below them.
		tileMap.draw(graphics, (layerCount - 1) - 1, false, 0, 0, cameraX, cameraY, viewWidth, viewHeight);
		tileMap.draw(graphics, layerCount - 1, false, 0, 0, cameraX, cameraY, viewWidth, viewHeight);
	}

	/**
	 * HUD: panels from images[3], the lives count at (42, 15) after glyph 10 of the digit strip,
	 * the score at the bottom-left, and the current shot type icon at (159, 31).
	 */
	private static void drawHud() {
		drawImageRegion(images[3], 0, 0, 30, 24, 0, 8, 0);
		drawImageRegion(images[3], 0, 24, 32, 7, 30, 25, 0);
		drawImageRegion(images[3], 32, 0, 25, 30, 146, 8, 0);
		drawImageRegion(images[4], 10 * 12, 0, 8, 17, 30 + 5, 7 + 8, 0);
		drawNumber(hero.lives, 42, 15);
		drawNumber(hero.score, 0, 187);
		effectSheet.shown = true;
		effectSheet.renderParts(0, 0);
		// shotType 28, 7 and 14 show sequences 48, 49 and 50. Any other value is used as the
		// sequence number itself.
		effectSheet.drawSequenceAt(159, 31, hero.shotType == 28 ? 48 : hero.shotType == 7 ? 49 : hero.shotType == 14 ? 50 : hero.shotType, true);
	}

	/**
	 * True when no unfinished monster and no unfinished boss is in state 0, and there is a boss or
	 * at least one monster. With neither, it returns false.
	 */
	public static boolean allSpawned() {
		boolean flag = true;
		int i = 0;
		while (i < monsters.size()) {
			if (!((Monster) monsters.elementAt(i)).finished) {
				if (((Monster) monsters.elementAt(i)).state == 0) {
					flag = false;
				}
			}
			i++;
		}
		if (boss != null) {
			if (!boss.finished) {
				if (boss.state == 0) {
					flag = false;
				}
			}
		} else if (monsters.size() == 0) {
			flag = false;
		}
		return flag;
	}

	/**
	 * Draw order sets the layering: hero, monsters, hero shots, monster shots, effects, then the
	 * HUD on top.
	 */
	private static void drawEntities() {
		int i;
		hero.render(graphics);
		i = 0;
		while (i < monsters.size()) {
			if (!((Monster) monsters.elementAt(i)).finished) {
				((Monster) monsters.elementAt(i)).render(graphics);
			}
			i++;
		}
		i = 0;
		while (i < heroShots.size()) {
			if (!((Projectile) heroShots.elementAt(i)).finished) {
				((Projectile) heroShots.elementAt(i)).render(graphics);
			}
			i++;
		}
		i = 0;
		while (i < monsterShots.size()) {
			if (!((Projectile) monsterShots.elementAt(i)).finished) {
				((Projectile) monsterShots.elementAt(i)).render(graphics);
			}
			i++;
		}

		i = 0;
		// Effects are positioned in map coordinates, so they are drawn with the camera offset.
		while (i < effects.size()) {
			((Sprite) effects.elementAt(i)).renderParts(cameraX, cameraY);
			i++;
		}
		drawHud();
	}

	/**
	 * Updates the hero and every remaining entity once per frame. Effects are dropped once their
	 * sequence has ended and otherwise advance a frame.
	 */
	private static void updateEntities()
	{
		hero.update();
		for (int i = 0; i < monsters.size(); i++) {
			// In these lists a true finished flag marks an entity as done. It is removed here,
			// and the index steps back so the next element is not skipped. Draw code skips
			// entities with the flag set.
			if (((Monster) monsters.elementAt(i)).finished) {
				monsters.removeElementAt(i);
				i--;
			} else {
				((Monster) monsters.elementAt(i)).update();
			}
		}
		for (int i = 0; i < heroShots.size(); i++) {
			if (((Projectile) heroShots.elementAt(i)).finished) {
				heroShots.removeElementAt(i);
				i--;
			} else {
				((Projectile) heroShots.elementAt(i)).update();
			}
		}
		for (int i = 0; i < monsterShots.size(); i++) {
			if (((Projectile) monsterShots.elementAt(i)).finished) {
				monsterShots.removeElementAt(i);
				i--;
			} else {
				((Projectile) monsterShots.elementAt(i)).update();
			}
		}
		for (int i = 0; i < props.size(); i++) {
			if (((PickupItem) props.elementAt(i)).finished) {
				props.removeElementAt(i);
				i--;
			} else {
				((PickupItem) props.elementAt(i)).update();
			}
		}
		for (int i = 0; i < effects.size(); i++) {
			if (((Sprite) effects.elementAt(i)).isSequenceEnd()) {
				effects.removeElementAt(i);
				i--;
			} else {
				((Sprite) effects.elementAt(i)).drawFrame(true);
			}
		}
	}

	/**
	 * Builds the progress bytes in memory first, then stores them as record 1 of the "Crystal"
	 * store.
	 */
	private static void saveProgress()
	{
		int i = 0;
		int j = 0;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		try {
			// Byte order here must match loadProgress exactly: stage, world, lives as bytes, score
			// as int, unlockedShots, the 4x5 collectedItems, then the 4x3 stageProgress. writeByte
			// keeps only the low 8 bits, so every byte field must stay within -128..127.
			dos.writeByte(currentStage);
			dos.writeByte(worldIndex);
			dos.writeByte(hero.lives);
			dos.writeInt(hero.score);
			i = 0;
			while (i < hero.unlockedShots.length) {
				dos.writeByte(hero.unlockedShots[i]);
				i++;
			}
			i = 0;
			while (i < collectedItems.length) {
				j = 0;
				while (j < collectedItems[i].length) {
					dos.writeByte(collectedItems[i][j]);
					j++;
				}
				i++;
			}
			i = 0;
			while (i < stageProgress.length) {
				j = 0;
				while (j < stageProgress[i].length) {
					dos.writeByte(stageProgress[i][j]);
					j++;
				}
				i++;
			}
			dos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			RecordStore recordStore = RecordStore.openRecordStore("Crystal", true);
			byte[] data = baos.toByteArray();
			// The first save adds the record, which gets id 1 in a fresh store. Later saves
			// overwrite record 1.
			if (recordStore.getNumRecords() < 1) {
				recordStore.addRecord(data, 0, data.length);
			} else {
				recordStore.setRecord(1, data, 0, data.length);
			}
			recordStore.closeRecordStore();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Loads the saved record into the globals and rebuilds the saved stage. Returns false when the
	 * store holds no record.
	 */
	private static boolean loadProgress() {
		RecordStore recordStore;
		// Resources load first because startStage below needs heroSprite, enemySprite and
		// effectSheet.
		loadResources();
		byte[] data = null;
		int i = 0;
		int j = 0;
		try {
			// The store is opened with create set, so when none exists an empty one is made and
			// reported as no save.
			if ((recordStore = RecordStore.openRecordStore("Crystal", true)).getNumRecords() < 1) {
				recordStore.closeRecordStore();
				return false;
			}
			data = recordStore.getRecord(1);
			recordStore.closeRecordStore();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		ByteArrayInputStream bais = new ByteArrayInputStream(data);
		DataInputStream dis = new DataInputStream(bais);
		try {
			currentStage = dis.readByte();
			worldIndex = dis.readByte();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// The stage is built after the stage number is read and before the hero fields, since
		// startStage may create the hero that the remaining bytes are read into.
		startStage(currentStage);
		try {
			hero.lives = dis.readByte();
			hero.score = dis.readInt();
			i = 0;
			while (i < hero.unlockedShots.length) {
				hero.unlockedShots[i] = dis.readByte();
				i++;
			}
			i = 0;
			while (i < collectedItems.length) {
				j = 0;
				while (j < collectedItems[i].length) {
					collectedItems[i][j] = dis.readByte();
					j++;
				}
				i++;
			}
			i = 0;
			while (i < stageProgress.length) {
				j = 0;
				while (j < stageProgress[i].length) {
					stageProgress[i][j] = dis.readByte();
					j++;
				}
				i++;
			}
			dis.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return true;
	}

	/**
	 * Runs one gameplay frame, and the first matching case wins: the all-items message, game over,
	 * a boss stage, reaching the exit, or normal play. The first two and the exit return at once;
	 * the others then draw the text dialog and the pause menu over the scene.
	 */
	private static void updateGameplay()
	{
		drawGame();
		int i;
		// Shown only while unlockedShots[4] is 0. Confirming sets it to 1, so the message appears
		// once per hero.
		if (hero.unlockedShots[4] == 0 && allItemsCollected()) {
			if (dialogImage == null) {
				dialogImage = loadImage("duihuakuang");
			}
			graphics.setClip(0, 204 - dialogImage.getHeight(), 176, dialogImage.getHeight());
			for (i = 0; i < 11; i++) {
				graphics.drawImage(dialogImage, i * 16, 204 - dialogImage.getHeight(), 20);
			}
			graphics.setColor(0x00FFFFFF);
			graphics.drawString("\u795d\u8d3a\u60a8\u83b7\u5f97\u5723\u6c34\u6676\u80fd\u529b", 88, 204 - dialogImage.getHeight() / 2, 17);
			if ((newKeys & 0x20) != 0 || (newKeys & 0x1000) != 0) {
				hero.unlockedShots[4] = 1;
			}
			return;
		} else if (hero.lives <= 0) {
			if (winImage == null) {
				winImage = loadImage("winlo");
			}
			if (dialogImage == null) {
				dialogImage = loadImage("duihuakuang");
			}
			// winImage holds two 25-pixel bands at source rows 0 and 26. Row 0 is drawn on game
			// over, and row 26 after a boss dialog.
			drawImageRegion(winImage, 0, 0, 99, 25, (176 - winImage.getWidth()) / 2, (204 - (winImage.getHeight() - 1) / 2) / 2, 0);
			// Gives 20 frames before the continue prompt accepts keys. 0x1000 continues the same
			// stage with lives reset to 3, and 0x2000 gives up and passes hero.score to submitScore.
			if (dialogTimer == 0) {
				graphics.setClip(0, 204 - dialogImage.getHeight(), 176, dialogImage.getHeight());
				for (i = 0; i < 11; i++) {
					graphics.drawImage(dialogImage, i * 16, 204 - dialogImage.getHeight(), 20);
				}
				graphics.setColor(0x00FFFFFF);
				graphics.drawString("\u662f\u5426\u7ee7\u7eed\u6e38\u620f\uff1f", 88, 204 - dialogImage.getHeight() / 2, 17);
				graphics.drawString("\u5426", 15, 204 - font.getHeight(), 17);
				graphics.drawString("\u662f", 176 - font.getHeight() - 5, 204 - font.getHeight(), 17);
				// Continuing also puts the score back to 0, and restartStage clears every entity
				// before the stage is built again.
				if ((newKeys & 0x1000) != 0) {
					dialogTimer = 20;
					winImage = null;
					dialogImage = null;
					hero.lives = 3;
					hero.score = 0;
					Player2.state = 4;
					restartStage(currentStage);
				} else if ((newKeys & 0x2000) != 0) {
					// Giving up returns to the main menu after handing the score to the high score
					// screen. visible is cleared first so hideNotify does not pause for it.
					dialogTimer = 20;
					winImage = null;
					dialogImage = null;
					stateTick = 0;
					screen = 2;
					visible = false;
					new HighScoreCanvas(Display.getDisplay(GTSMIDlet.instance), GTSMIDlet.game).submitScore(110, hero.score);
					hero = null;
					clearStageState();
				}
			} else {
				dialogTimer--;
			}
			return;
		} else if (currentStage == 7 || currentStage == 15 || currentStage == 23 || currentStage == 31) {
			drawEntities();
			if (!boss.finished) {
				// The boss is painted after drawEntities, so it covers the HUD.
				boss.paint(graphics);
				boss.update();
				updateEntities();
			} else if (currentStage != 31) {
				timerEffect.renderParts(cameraX, cameraY);
				// Sequences 14, 21 and 28 are also the map icons of items 1, 2 and 3.
				timerEffect.drawSequenceAt(88, effectY, currentStage == 7 ? 14 : currentStage == 15 ? 21 : 28, true);
				// The effect falls 8 pixels a frame and stops at tileHeight * 6, where the boss
				// text opens once.
				if (effectY + 8 > tileHeight * 6) {
					effectY = tileHeight * 6;
					if (dialogTimer == 20) {
						dialogOpen = true;
						selectIndex = 1;
						loadTextSection("/sprite.txt", 5, bossTextSections[currentStage == 7 ? 0 : currentStage == 15 ? 1 : 2]);
						layoutText(font, 2, 176, 45);
						// Dropping dialogTimer to 19 stops this branch from reloading the text,
						// and the dialog code counts it on down to 0.
						dialogTimer--;
					}
				} else {
					effectY += 8;
				}
			} else if (dialogTimer == 20) {
				dialogOpen = true;
				selectIndex = 1;
				loadTextSection("/sprite.txt", 5, "7");
				layoutText(font, 2, 176, 45);
				dialogTimer--;
				System.out.println("aaaaaaaaa");
			}
		} else if (reachedExit()) {
			// stageProgress[w][2] is how many stages of world w can be chosen on the map. Only
			// clearing the last opened stage opens one more, capped at the world's stage count in
			// [1], so clearing the last normal stage cannot open past 8.
			if (currentStage % 8 + 1 >= stageProgress[worldIndex][2]) stageProgress[worldIndex][2]++;
			if (stageProgress[worldIndex][2] > stageProgress[worldIndex][1]) {
				stageProgress[worldIndex][2] = stageProgress[worldIndex][1];
			}
			// Saves after the next stage number is set, so continue resumes at the new stage.
			currentStage++;
			saveProgress();
			restartStage(currentStage);
			return;
		} else {
			// Tops monsters up to the cap first, then shows the cleared marker at the top of the
			// view once no counted monster remains.
			respawnMonsters();
			if (countLiveMonsters() == 0) {
				hitEffect.renderParts(cameraX, cameraY);
				hitEffect.drawSequenceAt(cameraX + viewWidth / 2, cameraY + 10, 47, true);
			}
			drawEntities();
			updateEntities();
		}
		// The dialog box is tiled along the bottom of the screen, and the page is drawn inside it.
		if (dialogOpen) {
			if (dialogImage == null) {
				dialogImage = loadImage("duihuakuang");
			}
			graphics.setClip(0, 204 - dialogImage.getHeight(), 176, dialogImage.getHeight());
			for (i = 0; i < 11; i++) {
				graphics.drawImage(dialogImage, i * 16, 204 - dialogImage.getHeight(), 20);
			}
			graphics.setColor(0x00FFFFFF);
			graphics.setClip(0, 0, 176, 204);
			// Page text starts 15 pixels below the top of the dialog box.
			drawTextPage(graphics, selectIndex, 5, 204 - dialogImage.getHeight() + 15);
			System.out.println("bbbbbbbbbbbbbbbb===" + dialogTimer);
			// On boss stages the dialog counts dialogTimer from 19 down to 0, then shows the
			// second winImage band. Closing is only accepted after that.
			if (currentStage == 7 || currentStage == 15 || currentStage == 23 || currentStage == 31) {
				if (dialogTimer == 0) {
					if (winImage == null) {
						winImage = loadImage("winlo");
					}
					drawImageRegion(winImage, 0, 26, 99, 25, (176 - winImage.getWidth()) / 2, (204 - (winImage.getHeight() - 1) / 2) / 2, 0);
				} else {
					dialogTimer--;
				}
			}
			// Up and down page through the dialog, and confirm also turns pages until the last
			// one.
			if ((newKeys & 4) != 0) {
				if (selectIndex > 1) {
					selectIndex--;
				}
			} else if ((newKeys & 0x100) != 0) {
				if (selectIndex < getPageCount()) {
					selectIndex++;
				}
			} else if ((newKeys & 0x1000) != 0 || (newKeys & 0x20) != 0) {
				// isPastLastPage is true when the given page lies past the last one. Here that means the
				// dialog is already on its last page, so confirm closes it instead of turning the
				// page.
				if (isPastLastPage(selectIndex + 1)) {
					if (currentStage == 7 || currentStage == 15 || currentStage == 23 || currentStage == 31) {
						if (dialogTimer == 0) {
							clearText();
							dialogOpen = false;
							dialogImage = null;
							dialogTimer = 20;
							winImage = null;
							// Sets one flag per boss in the hero's unlockedShots: stage 7 sets 1, 15
							// sets 2, 23 sets 3, 31 sets 0. Index 4, the fifth shot type, comes with the
							// all-items message.
							hero.unlockedShots[currentStage == 7 ? 1 : currentStage == 15 ? 2 : currentStage == 23 ? 3 : 0] = 1;
							boss = null;
							System.out.println("aaaaaaaaa" + currentStage);
							if (currentStage != 31) {
								screen = 6;
								++currentStage;
								// Opens the next world: after stage 7 the stage becomes 8, and 8 %
								// 8 == 0 gives world 1.
								stageProgress[currentStage % 8 == 0 ? currentStage / 8 : currentStage / 8 + 1][0] = 1;
								return;
							}
							// After the last boss the run ends: the score goes to the high score
							// screen and currentStage returns to 0.
							screen = 2;
							visible = false;
							new HighScoreCanvas(Display.getDisplay(GTSMIDlet.instance), GTSMIDlet.game).submitScore(110, hero.score);
							currentStage = 0;
							clearStageState();
						}
						return;
					}
					clearText();
					dialogOpen = false;
					dialogImage = null;
				} else if (selectIndex < getPageCount()) {
					selectIndex++;
				}
			}
		}
		// Pause menu drawn over the frame, with four rows: resume, music, back to the world map,
		// back to the main menu.
		if (paused) {
			if (settingsImage == null) {
				settingsImage = loadImage("sheding");
			}
			if (optionBoxImage == null) {
				optionBoxImage = loadImage("xuanxiangkuang");
			}
			if (pauseImage == null) {
				pauseImage = loadImage("zantingjiemian");
			}
			if (arrowImage == null) {
				arrowImage = loadImage("jiantou");
			}
			graphics.setClip(0, 0, 176, 204);
			// The option box image is drawn three times around the screen centre, at offsets -16,
			// +16 and +26, as the menu background.
			graphics.drawImage(optionBoxImage, (176 - optionBoxImage.getWidth()) / 2, (204 - optionBoxImage.getHeight()) / 2 - 16, 20);
			graphics.drawImage(optionBoxImage, (176 - optionBoxImage.getWidth()) / 2, (204 - optionBoxImage.getHeight()) / 2 + 16, 20);
			graphics.drawImage(optionBoxImage, (176 - optionBoxImage.getWidth()) / 2, (204 - optionBoxImage.getHeight()) / 2 + 10 + 16, 20);
			drawImageRegion(pauseImage, 0, 0, 58, 14, 58, 77, 0);
			drawImageRegion(settingsImage, 0, 0, 28, 13, 58, 93, 0);
			if (musicOn) {
				drawImageRegion(settingsImage, 0, 14, 14, 14, 103, 93, 0);
			} else {
				drawImageRegion(settingsImage, 14, 14, 14, 14, 103, 93, 0);
			}
			drawImageRegion(pauseImage, 0, 28, 58, 14, 58, 109, 0);
			drawImageRegion(pauseImage, 0, 14, 58, 14, 58, 125, 0);
			// Row 1 puts the arrows at y 82, five pixels below its row image at 77, and each row
			// is 16 pixels lower.
			graphics.setClip(48 - frame % 3, 66 + menuIndex * 16, 6, 6);
			graphics.drawImage(arrowImage, 48 - frame % 3, 66 + menuIndex * 16, 17);
			graphics.setClip(117 + frame % 3, 66 + menuIndex * 16, 6, 6);
			graphics.drawImage(arrowImage, 117 + frame % 3 + 6, 66 + menuIndex * 16, 17);
			frame++;
			if ((newKeys & 4) != 0) {
				menuIndex = --menuIndex <= 0 ? 4 : menuIndex;
				return;
			} else if ((newKeys & 0x100) != 0) {
				menuIndex = ++menuIndex > 4 ? 1 : menuIndex;
				return;
			} else if ((newKeys & 0x20) != 0 || (newKeys & 0x1000) != 0) {
				// Rows 3 and 4 call clearStageState, which frees the tile map, and row 4 also
				// drops the hero.
				if (menuIndex == 1) {
					paused = false;
					setInputDelay(2);
					menuIndex = 1;
					settingsImage = null;
					optionBoxImage = null;
					pauseImage = null;
					arrowImage = null;
				} else if (menuIndex == 2) {
					musicOn = !musicOn;
					if (!musicOn) {
						stopMusic();
					} else {
						startMusic();
						resumeMusic();
					}
					setInputDelay(2);
				} else if (menuIndex == 3) {
					paused = false;
					menuIndex = 1;
					stateTick = 0;
					screen = 6;
					clearStageState();
					setInputDelay(2);
				} else if (menuIndex == 4) {
					stateTick = 0;
					menuIndex = 1;
					settingsImage = null;
					optionBoxImage = null;
					pauseImage = null;
					arrowImage = null;
					paused = false;
					screen = 2;
					clearStageState();
					hero = null;
					setInputDelay(2);
				}
			} else if ((newKeys & 0x2000) != 0) {
				// Back resumes play with a longer input delay of five frames.
				paused = false;
				menuIndex = 1;
				setInputDelay(5);
			}
		}
	}

	/**
	 * Scrolls the camera so the hero stays inside a margin: 60 to 116 pixels from the left on a
	 * 176-wide view, and 92 to 102 from the top on a 204-high view. The camera is clamped to the
	 * map bounds.
	 */
	private static void updateCamera()
	{
		if (hero.posX - cameraX < 60) {
			if ((cameraX = hero.posX - 60) < 0) {
				cameraX = 0;
			}
		}
		if (hero.posX - cameraX > viewWidth - 60) {
			// For example, the hero at x 150 with the camera at 0 gives 150 > 116, so the camera
			// moves to 150 - 176 + 60 = 34, unless that passes the right edge of the map.
			if ((cameraX = hero.posX - viewWidth + 60) + viewWidth > mapCols * tileWidth) {
				cameraX = mapCols * tileWidth - viewWidth;
			}
		}
		if (hero.posY - cameraY < viewHeight / 2 - 10) {
			if ((cameraY = hero.posY - (viewHeight / 2 - 10)) < 0) {
				cameraY = 0;
			}
		}
		if (hero.posY - cameraY > viewHeight - viewHeight / 2) {
			if ((cameraY = hero.posY - viewHeight + viewHeight / 2) + viewHeight > mapRows * tileHeight) {
				cameraY = mapRows * tileHeight - viewHeight;
			}
		}
	}

	/**
	 * Builds the stage and places the hero, creating it only when none exists. Unlike
	 * restartStage, it leaves the entity vectors as they are.
	 */
	private static void startStage(int stage) {
		loadStage(stage);
		if (hero == null) {
			hero = new Player2(heroSprite);
		}
		hero.frames = 3;
		hero.inputLocked = true;
		hero.flashing = true;
		hero.disabled = false;
		// The start point is one column left of centre: with 11 columns of 16 pixels, x is (5 - 1)
		// * 16 = 64. y is (mapRows - 1) * tileHeight - 1, the last pixel row above the bottom tile
		// row.
		hero.setPosition((mapCols / 2 - 1) * tileWidth, (mapRows - 1) * tileHeight - 1);
	}

	/**
	 * Rebuilds a stage from scratch. It clears all entity vectors and the spawn counter first,
	 * since loadStage only adds to them, then resets the hero for the new start.
	 */
	private static void restartStage(int stage) {
		spawnCounter = 0;
		monsterShots.removeAllElements();
		heroShots.removeAllElements();
		monsters.removeAllElements();
		props.removeAllElements();
		effects.removeAllElements();
		loadStage(stage);
		hero.frames = 3;
		hero.offsetY = 0;
		hero.flashing = true;
		hero.inputLocked = true;
		hero.disabled = false;
		hero.setPosition((mapCols / 2 - 1) * tileWidth, (mapRows - 1) * tileHeight - 1);
	}

	/**
	 * Leaves gameplay by freeing and dropping the tile map and emptying every entity vector.
	 * loadStage must run before the gameplay screen draws again.
	 */
	private static void clearStageState() {
		spawnCounter = 0;
		tileMap.release();
		tileMap = null;
		monsterShots.removeAllElements();
		heroShots.removeAllElements();
		monsters.removeAllElements();
		props.removeAllElements();
		effects.removeAllElements();
		if (musicOn) {
			stopMusic();
		}
	}

	/**
	 * Loads the stage's tile map, takes map and cell sizes from layer 0, puts the camera at the
	 * bottom of the map, and adds monsters and props or a boss. buildMapImage comes last because
	 * it needs the sizes set above.
	 */
	private static final void loadStage(int stage) {
		System.out.println("curStage==" + stage);
		tileMap = new TileMap((byte) 0);
		tileMap.load(levelFiles[stage], 4, 4, 0);
		// These layer indices are the same for every stage.
		solidLayer = 2;
		groundLayer = 3;
		mapCols = tileMap.getCols(0);
		mapRows = tileMap.getRows(0);
		tileWidth = tileMap.getCellWidth(0);
		tileHeight = tileMap.getCellHeight(0);
		layerCount = tileMap.layerCount;
		cameraY = mapRows * tileHeight - 204;
		viewWidth = 176;
		viewHeight = 204;
		if (stage != 7 && stage != 15 && stage != 23 && stage != 31) {
			spawnStageMonsters(stage);
		} else {
			boss = new Boss(stage, effectSheet);
		}
		buildMapImage();
	}

	/**
	 * Adds the first levelSpawnInfo[stage][0] monsters of the stage's list and its prop set.
	 * respawnMonsters continues from spawnCounter later.
	 */
	private static void spawnStageMonsters(int stage) {
		spawnCounter = 0;
		for (int i = 0; i < levelSpawnInfo[stage][0]; i++) {
			// Spawn point from tiles: x is column * tileWidth, and y is the bottom pixel of the
			// tile row, (row + 1) * tileHeight - 1.
			monsters.addElement(new Monster(spawnCounter, spawnData[stage][spawnCounter][3], spawnData[stage][spawnCounter][1] * tileWidth, spawnData[stage][spawnCounter][0] * tileHeight + tileHeight - 1, spawnData[stage][spawnCounter][2], randomRange(10, 30), enemySprite, effectSheet));
			spawnCounter++;
		}
		if (levelSpawnInfo[stage][1] != -1) {
			for (int i = 0; i < propSpawnData[levelSpawnInfo[stage][1]].length; i++) {
				props.addElement(new PickupItem(propSpawnData[levelSpawnInfo[stage][1]][i][0], propSpawnData[levelSpawnInfo[stage][1]][i][1], propSpawnData[levelSpawnInfo[stage][1]][i][2], itemImage, effectSheet));
			}
		}
	}

	// Tops the stage up with further monsters from its spawn list while it has fewer alive than allowed
	private static void respawnMonsters() {
		// Stage 7, and any stage whose list is used up, adds nothing.
		if (currentStage == 7) {
			return;
		}
		if (spawnCounter >= spawnData[currentStage].length) {
			return;
		}
		int liveCount;
		// For example, stage 5 allows 5 and lists 8. After the first 5, removing two adds entries
		// 5 and 6, and one more removal adds entry 7, which ends the list.
		if ((liveCount = countLiveMonsters()) < levelSpawnInfo[currentStage][0]) {
			for (int i = 0; i < levelSpawnInfo[currentStage][0] - liveCount; i++) {
				monsters.addElement(new Monster(spawnCounter, spawnData[currentStage][spawnCounter][3], spawnData[currentStage][spawnCounter][1] * tileWidth, spawnData[currentStage][spawnCounter][0] * tileHeight + tileHeight - 1, spawnData[currentStage][spawnCounter][2], randomRange(10, 30), enemySprite, effectSheet));
				spawnCounter++;
				if (spawnCounter >= spawnData[currentStage].length) {
					return;
				}
			}
		}
	}

	/**
	 * Counts every monster still in the vector, finished or not, since finished ones are removed
	 * only in updateEntities.
	 */
	public static int countLiveMonsters() {
		int count = 0;
		for (int i = 0; i < monsters.size(); i++) {
			// Monsters whose type is 10 are not counted toward the cap, the exit check or the
			// cleared marker.
			if (((Monster)monsters.elementAt(i)).type != 10) {
				count++;
			}
		}
		return count;
	}

	/**
	 * The stage is cleared when no counted monster remains and the hero has moved above the top of
	 * the map (y below 0).
	 */
	private static boolean reachedExit() {
		boolean flag = false;
		if (countLiveMonsters() == 0 && hero.posY < 0) {
			flag = true;
		}
		return flag;
	}

	/**
	 * Renders every layer below the top two into one image the size of the whole map, which
	 * drawGame blits with the camera offset. With four layers, layers 0 and 1 are baked.
	 */
	public static final void buildMapImage() {
		int i = 0;
		mapImage = null;
		mapImage = Image.createImage(mapCols * tileWidth, mapRows * tileHeight);
		mapGraphics = mapImage.getGraphics();
		while (i < layerCount - 1 - 1) {
			tileMap.draw(mapGraphics, i, false, 0, 0, 0, 0, mapCols * tileWidth, mapRows * tileHeight);
			i++;
		}
		mapGraphics = null;
	}

	/**
	 * Game loop: one synchronous repaint per pass and at least 80 ms per pass, about 12 frames a
	 * second, with inputDelay counted down here. When running goes false, the MIDlet is destroyed.
	 */
	public final void run()
	{
		long startTime;
		Thread.yield();
		// Painting is enabled only now, after the thread has started.
		resetPaintFlag();
		while (running) {
			startTime = System.currentTimeMillis();
			if (inputDelay > 0) {
				inputDelay--;
			}
			flushFrame();
			// Yields for the rest of the 80 ms. A frame that took longer is followed at once by
			// the next.
			while (System.currentTimeMillis() - startTime < 80L) {
				Thread.yield();
			}
		}
		GTSMIDlet.instance.destroyApp(true);
	}


	private static void resetPaintFlag() {
		painting = false;
	}

	/**
	 * Making the canvas current and starting the loop thread both happen here, so constructing the
	 * canvas starts the game.
	 */
	public GameCanvas()
	{
		setFullScreenMode(true);
		Display.getDisplay(GTSMIDlet.instance).setCurrent(this);
		new Thread(this).start();
	}

	/**
	 * Makes the canvas current again first if markDisplayLost was called, then asks for a repaint.
	 */
	public final void requestRepaint() {
		if (needDisplayRestore) {
			needDisplayRestore = false;
			Display.getDisplay(GTSMIDlet.instance).setCurrent(this);
		}
		repaint();
	}

	/**
	 * Clears the current displayable.
	 */
	public static void hideCanvas() {
		Display.getDisplay(GTSMIDlet.instance).setCurrent(null);
	}

	/**
	 * Flags that requestRepaint must make the canvas current again.
	 */
	public static void markDisplayLost() {
		needDisplayRestore = true;
	}

	/**
	 * Called when the canvas is hidden. It clears key state, and unless visible was cleared for
	 * the high score screen, it remembers the screen, switches to screen 8, pauses gameplay and
	 * stops music.
	 */
	public final void hideNotify() {
		lastKeys = 0;
		keyDown = 0;
		newKeys = 0;
		if (visible && screen != 8) {
			if (screen == 11) {
				paused = true;
			}
			previousScreen = screen;
			screen = 8;
			if (musicOn) {
				stopMusic();
			}
		}
	}

	/**
	 * The canvas is shown again, so a later hide counts as an interruption.
	 */
	public final void showNotify() {
		visible = true;
	}

	/**
	 * repaint followed by serviceRepaints runs paint before returning, giving one frame per loop
	 * pass.
	 */
	private void flushFrame() {
		repaint();
		serviceRepaints();
	}

	/**
	 * Maps key codes to the bit masks the screens test. Digits 0 to 9 give 1 to 0x200, '*' gives
	 * 0x400 and '#' 0x800. The other listed codes share the bits of 2, 4, 5, 6 and 8 or give
	 * 0x1000 and 0x2000, and any other code gives 0.
	 */
	private static final int keyCodeToMask(int keyCode) {
		int mask = 0;
		switch (keyCode) {
		case 48: // '0'
			mask = 1;
			break;
		case 49: // '1'
			mask = 2;
			break;
		case 50: // '2'
		case -1:
		case 1:
			mask = 4;
			break;
		case 51: // '3'
			mask = 8;
			break;
		case -2:
		case 2:
		case 52: // '4'
			mask = 16;
			break;
		case 53: // '5'
		case -20:
		case 20:
			mask = 32;
			break;
		case -5:
		case 5:
		case 54: // '6'
			mask = 64;
			break;
		case 55: // '7'
			mask = 128;
			break;
		case 56: // '8'
		case -6:
		case 6:
			mask = 0x100;
			break;
		case 57: // '9'
			mask = 0x200;
			break;
		case 42: // '*'
			mask = 0x400;
			break;
		case 35: // '#'
			mask = 0x800;
			break;
		case -21:
		case 21:
			mask = 0x2000;
			break;
		case -22:
		case 22:
			mask = 0x1000;
			break;
		default:
			break;
		}
		return mask;
	}

	/**
	 * While an input delay runs the press is ignored, but keyHeld is still set.
	 */
	public final void keyPressed(int keyCode) {
		keyHeld = true;
		if (inputDelay > 0L) {
			return;
		}
		keyDown = keyCodeToMask(keyCode);
	}

	/**
	 * If a paint already saw the key it is cleared now; otherwise it goes to keyUp so the next
	 * frame still acts on it.
	 */
	public final void keyReleased(int keyCode) {
		int mask;
		keyHeld = false;
		mask = keyCodeToMask(keyCode);
		if ((lastKeys & mask) != 0) {
			keyDown &= ~mask;
		} else {
			keyUp |= mask;
		}
	}

	/**
	 * Starts a delay of the given number of frames and clears all key state, so a key pressed
	 * before a screen change does not act on the next screen.
	 */
	public static final void setInputDelay(long delay) {
		inputDelay = delay;
		newKeys = keyDown = lastKeys = 0;
	}

	/**
	 * Resets the clip to the full screen before every draw, so a clip set earlier does not carry
	 * into this call. Anchor 20 is TOP | LEFT.
	 */
	public static final void drawImageRegion(Image image, int srcX, int srcY, int srcW, int srcH, int destX, int destY, int transform) {
		graphics.setClip(0, 0, 176, 204);
		graphics.drawRegion(image, srcX, srcY, srcW, srcH, transform, destX, destY, 20);
	}

	/**
	 * Loads "/name.png", and prints the error and returns null when the image cannot be created.
	 */
	public static final Image loadImage(String name) {
		try {
			return Image.createImage("/" + name + ".png");
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	/**
	 * Centres the image on the 176 by 204 screen with a TOP | LEFT anchor.
	 */
	private static void drawCenteredImage(Image image) {
		graphics.drawImage(image, (176 - image.getWidth()) / 2, (204 - image.getHeight()) / 2, 20);
	}

	private static void setNameHash(int nameHash, int index) {
		nameHashes[index] = nameHash;
	}

	/**
	 * Returns the first index whose hash matches, and throws IndexOutOfBoundsException when none
	 * does.
	 */
	private static final int indexOfNameHash(int nameHash) {
		int i = 0;
		while (i < nameHashes.length) {
			if (nameHashes[i] == nameHash) {
				return i;
			}
			i++;
		}
		throw new IndexOutOfBoundsException();
	}

	/**
	 * hash = hash * 33 + char for each character, in int arithmetic that wraps: "a" gives 97, and
	 * "ab" gives 97 * 33 + 98 = 3299.
	 */
	private static int hashName(String name) {
		int hash = 0;
		int i = 0;
		while (i != name.length()) {
			hash = (hash << 5) + hash + (name.charAt(i) & 0xFFFF);
			i++;
		}
		return hash;
	}

	/**
	 * Parses an .sfb resource into arrays handed to Sprite.setData. On any error it prints it and
	 * returns the Sprite without setData having been called.
	 */
	public static Sprite loadSpriteSheet(String name) {
		Sprite loadedSprite = new Sprite();
		DataInputStream dis = null;
		try {
			dis = new DataInputStream("a".getClass().getResourceAsStream("/" + name + ".sfb"));
			// Nine header bytes are skipped, and the two shorts after the origin are read and
			// ignored.
			dis.skip(9L);
			short originX = readShort(dis);
			short originY = readShort(dis);
			readShort(dis);
			readShort(dis);
			// Each module row is an id byte and the hash of an image name. The id is later turned
			// into an index into images through nameHashes.
			short moduleCount = readShort(dis);
			int[][] moduleTypeTable = new int[moduleCount][2];
			for (int i = 0; i < moduleCount; i++) {
				moduleTypeTable[i][0] = dis.readByte();
				moduleTypeTable[i][1] = readInt(dis);
			}
			short regionCount = readShort(dis);
			byte[][] regions = new byte[regionCount][4];
			for (int i = 0; i < regionCount; i++) {
				for (int j = 0; j < 4; j++) {
					// Each of the four region values is read as a short but kept as a byte, so
					// values outside -128..127 wrap.
					regions[i][j] = (byte) readShort(dis);
				}
			}
			// frameToModules blocks: three shorts go to frameInfo, then 6 bytes per entry. [0] is
			// a raw byte, [1] the image index of its module id, [2], [4] and [5] are shorts
			// narrowed to bytes, and [3] is a short masked to its low two bits.
			short frameCount = readShort(dis);
			byte[][] frameToModules = new byte[frameCount][];
			short[][] frameInfo = new short[frameCount][3];
			for (int i = 0; i < frameCount; i++) {
				short moduleTotal = readShort(dis);
				short boundsInfo = readShort(dis);
				short framePartCount = readShort(dis);
				byte[] frameEntry = new byte[moduleTotal * 6];
				for (int j = 0; j < moduleTotal; j++) {
					frameEntry[j * 6 + 0] = dis.readByte();
					byte moduleType = dis.readByte();
					for (int k = 0; k < moduleCount; k++) {
						if (moduleTypeTable[k][0] == moduleType) {
							// When no module id matches, the entry keeps image index 0; when
							// several match, the last one wins.
							frameEntry[j * 6 + 1] = (byte) indexOfNameHash(moduleTypeTable[k][1]);
						}
					}
					frameEntry[j * 6 + 2] = (byte) readShort(dis);
					frameEntry[j * 6 + 3] = (byte) (readShort(dis) & 3);
					frameEntry[j * 6 + 4] = (byte) readShort(dis);
					frameEntry[j * 6 + 5] = (byte) readShort(dis);
				}
				frameToModules[i] = frameEntry;
				frameInfo[i][0] = moduleTotal;
				frameInfo[i][1] = boundsInfo;
				frameInfo[i][2] = framePartCount;
			}
			// sequenceFrames blocks: two shorts go to sequenceInfo, then 5 shorts per entry. The
			// first two are made relative to the origin read at the start, and the fourth is
			// masked to two bits.
			short sequenceCount = readShort(dis);
			short[][] sequenceFrames = new short[sequenceCount][];
			short[][] sequenceInfo = new short[sequenceCount][2];
			for (int i = 0; i < sequenceCount; i++) {
				short moduleTotal = readShort(dis);
				short sequenceFlip = (short) (readShort(dis) & 3);
				short[] moduleEntry = new short[moduleTotal * 5];
				for (int j = 0; j < moduleTotal; j++) {
					int offset = j * 5;
					moduleEntry[offset + 0] = (short) (readShort(dis) - originX);
					moduleEntry[offset + 1] = (short) (readShort(dis) - originY);
					moduleEntry[offset + 2] = readShort(dis);
					moduleEntry[offset + 3] = (short) (readShort(dis) & 3);
					moduleEntry[offset + 4] = readShort(dis);
				}
				sequenceFrames[i] = moduleEntry;
				sequenceInfo[i][0] = moduleTotal;
				sequenceInfo[i][1] = sequenceFlip;
			}
			loadedSprite.setData(sequenceFrames, sequenceInfo, frameToModules, frameInfo, regions);
			System.gc();
			return loadedSprite;
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			try {
				dis.close();
			} catch (Exception ex) {
			}
		}
		return loadedSprite;
	}


	/**
	 * lineHeight is the base height plus 3. Mode 0 wraps at any character, and other values wrap
	 * at spaces.
	 */
	private static void setTextStyle(int baseHeight, int mode) {
		lineHeight = baseHeight + 3;
		wrapMode = mode;
	}

	/**
	 * A scrollOffset of -1 makes the next scrolling draw start again from the bottom.
	 */
	private static void clearText() {
		textLength = 0;
		textBuffer = null;
		lineStarts = null;
		pageStarts = null;
		scrollOffset = -1;
	}

	private static int getPageCount() {
		return pageCount;
	}

	/**
	 * For example, 10 lines of 17 pixels give textHeight 180, so in a 204-pixel area the scroll
	 * ends once scrollOffset passes 374. That is about 179 frames after it starts at 17.
	 */
	private static boolean isTextScrollDone() {
		if (scrollOffset > textHeight + textAreaHeight - 10) {
			return true;
		}
		return false;
	}

	private static boolean isPastLastPage(int pageNumber) {
		if (pageNumber > pageCount) {
			return true;
		}
		return false;
	}

	/**
	 * Draws page pageNumber (one-based) at (x, y). Mode 3 centres its lines and other modes
	 * left-align them, while mode 4 ignores the page and scrolls all lines.
	 */
	private static void drawTextPage(Graphics g, int pageNumber, int x, int y) {
		int xPos = x;
		int yPos = y;
		char[] text = textBuffer;
		int startLine = pageStarts[pageNumber - 1];
		int endLine = pageNumber < pageCount ? pageStarts[pageNumber] - 1 : lineCount;
		Font currentFont = g.getFont();
		switch (textStyle) {
		case 3:
			// lines centred in the text area
			do {
				int textStart = lineStarts[startLine - 1];
				int textEnd = lineEnds[startLine - 1];
				int length = textEnd - textStart;
				if (length != 0) {
					int lineWidth = currentFont.charsWidth(text, textStart, length);
					int centerX = xPos + (textAreaWidth - lineWidth) / 2;
					g.drawChars(text, textStart, length, centerX, yPos, 20);
				}
				yPos += lineHeight;
			} while (startLine++ < endLine);
			return;
		case 4: {
			// whole text scrolls upwards, lines fade out towards the top and bottom edges
			int startChar = pageStarts[0];
			int endChar = lineCount;
			int bottomY = y + textAreaHeight;
			// Each call moves the text up 2 pixels. A negative or too large offset restarts it at
			// lineHeight, with the first line one line height above the bottom.
			scrollOffset = scrollOffset >= 0 && scrollOffset <= textHeight + textAreaHeight ? scrollOffset + 2 : lineHeight;
			int drawY = bottomY - scrollOffset;
			g.setClip(x, y, textAreaWidth, textAreaHeight);
			int originalColor = g.getColor();
			do {
				int lineStart = lineStarts[startChar - 1];
				int lineEnd = lineEnds[startChar - 1];
				int length = lineEnd - lineStart;
				int part1Y = y - lineHeight + lineHeight;
				int part2Y = y - lineHeight + lineHeight * 2;
				int part3Y = y - lineHeight + lineHeight * 3;
				int part3BottomY = bottomY - lineHeight * 3;
				int part2BottomY = bottomY - lineHeight * 2;
				int part1BottomY = bottomY - lineHeight;
				if (length != 0 && drawY > y - lineHeight && drawY < bottomY) {
					int lineWidth = currentFont.charsWidth(text, lineStart, length);
					int centerX = x + (textAreaWidth - lineWidth) / 2;
					// Four grey levels. A line is brightest when it is at least two line heights
					// below the top and three above the bottom, and darkest within the outermost
					// line height at either edge.
					if (drawY >= part1Y && drawY <= part1BottomY) {
						if (drawY >= part2Y && drawY <= part2BottomY) {
							if (drawY >= part3Y && drawY <= part3BottomY) {
								g.setColor(16316664);
							} else {
								g.setColor(12105912);
							}
						} else {
							g.setColor(10000536);
						}
					} else {
						g.setColor(4210752);
					}
					g.drawChars(text, lineStart, length, centerX, drawY, 20);
				}
				drawY += lineHeight;
			} while (startChar++ < endChar);
			// Restores the caller's colour. The clip stays set to the text area.
			g.setColor(originalColor);
			return;
		}
		default:
			do {
				int textStart = lineStarts[startLine - 1];
				int textEnd = lineEnds[startLine - 1];
				int length = textEnd - textStart;
				if (length != 0) {
					g.drawChars(text, textStart, length, xPos, yPos, 20);
				}
				yPos += lineHeight;
			} while (startLine++ < endLine);
			return;
		}
	}

	/**
	 * True for the listed ASCII and full-width punctuation. Mode 0 layout keeps these marks off
	 * the start of a line.
	 */
	private static boolean isPunctuation(int ch) {
		boolean flag = false;
		if (",./?;\':!\uff0c\u3002/\uff1f\uff1b\uff1a\uff01\u201d\u3001".indexOf(ch) >= 0) {
			flag = true;
		}
		return flag;
	}

	// Splits the loaded text into lines and pages; "\n" forces a line break, "\p" a page break
	private static void layoutText(Font targetFont, int layoutMode, int areaWidth, int areaHeight) {
		// Requires text loaded by loadText or loadTextSection. The results go to the line and page
		// arrays read by drawTextPage.
		if (textBuffer == null) {
			throw new NullPointerException();
		}
		textAreaWidth = areaWidth;
		textAreaHeight = areaHeight;
		char[] textChars = textBuffer;
		textStyle = layoutMode;
		// Working limits: at most 100 lines, 30 pages and 100 page breaks per text.
		int[] tempLineStart = new int[100];
		int[] tempLineEnd = new int[100];
		int[] tempPageStart = new int[30];
		int[] tempPageBreak = new int[100];
		int lines = 0;
		int pages = 0;
		int pos = 0;
		int breaks = 0;
		int lineWidth = 0;
		int usedHeight = textAreaHeight;
		int length = textLength;
		boolean manualBreak = false;
		boolean newPage = true;
		boolean atLineStart = true;
		if (wrapMode == 0) {
			// wraps at any character; punctuation is kept off the start of a line
			while (pos < length) {
				tempLineStart[lines++] = pos;
				if (lines == 1) {
					atLineStart = true;
				}
				int width = targetFont.charWidth(textChars[pos]);
				if (!isPunctuation(textChars[pos])) {
					if (usedHeight >= textAreaHeight) {
						tempPageStart[pages++] = lines;
						atLineStart = true;
						// A backslash as the second-to-last character does not open a page of its
						// own.
						if (pos == length - 2 && textChars[pos] == '\\') {
							atLineStart = false;
							pages--;
						}
						usedHeight = lineHeight - 3;
					}
					// Takes characters while the summed width stays below the area width, stopping
					// early at "\n" or "\p".
					while (width < textAreaWidth && pos < length) {
						if (textChars[pos++] == '\\') {
							char next;
							if ((next = textChars[pos]) == escapeChars[0]) {
								pos++;
								manualBreak = true;
								break;
							}
							if (next == escapeChars[1]) {
								tempPageBreak[breaks++] = pages;
								// A "\p" at the start of a line, other than at the very start of
								// the text, is skipped: the line start moves past both characters
								// and the line goes on.
								if (atLineStart && pos != 1) {
									tempLineStart[lines - 1] += 2;
								}
								if (atLineStart && pos != 1) {
									pos++;
									atLineStart = false;
									continue;
								}
								pos++;
								manualBreak = true;
								// Otherwise "\p" ends the line, and setting usedHeight to full
								// forces the next line onto a new page.
								usedHeight = textAreaHeight;
								tempPageBreak[breaks - 1] = pages + 1;
								break;
							}
						}
						atLineStart = false;
						width += targetFont.charWidth(textChars[pos < length ? pos : length - 1]);
					}
					// A manual break leaves its two escape characters out of the line.
					tempLineEnd[lines - 1] = manualBreak ? pos - 2 : pos;
					usedHeight += lineHeight;
				} else {
					pos++;
					// A punctuation mark where a new line would start is added to the end of the
					// previous line instead.
					if (lines > 1) {
						lines--;
						tempLineEnd[lines - 1] = pos;
					}
				}
				manualBreak = false;
			}
		} else {
			// wraps at spaces only
			int nextLineStart = 0;
			int lineEnd = 0;
			int wordWidth = 0;
			while (pos < length) {
				// Word wrapping: nextLineStart is the position after the last space that fitted,
				// and a line ends before that space.
				tempLineStart[lines++] = nextLineStart;
				if (usedHeight >= textAreaHeight) {
					tempPageStart[pages++] = lines;
					usedHeight = lineHeight - 3;
					if (newPage) {
						tempPageBreak[breaks++] = pages;
						newPage = false;
					}
				}
				while (pos < length) {
					char ch;
					if ((ch = textChars[pos++]) == '\\') {
						char next;
						if ((next = textChars[pos]) == escapeChars[0]) {
							pos++;
							manualBreak = true;
							nextLineStart = pos;
							lineEnd = pos - 2;
							lineWidth = wordWidth;
							wordWidth = 0;
							break;
						}
						if (next == escapeChars[1]) {
							pos++;
							usedHeight = textAreaHeight;
							manualBreak = true;
							newPage = true;
							nextLineStart = pos;
							lineEnd = pos - 2;
							lineWidth = wordWidth;
							wordWidth = 0;
							break;
						}
					} else if (ch == ' ' || pos >= length) {
						// When the word just read no longer fits, the line ends at the previous
						// space. The word's width carries over as the next line's starting width.
						if (lineWidth + wordWidth > textAreaWidth) {
							lineWidth = wordWidth;
							wordWidth = 0;
							pos--;
							break;
						}
						lineWidth += wordWidth;
						wordWidth = 0;
						nextLineStart = pos;
						lineEnd = pos - 1;
					}
					wordWidth += targetFont.charWidth(textChars[pos < length ? pos : length - 1]);
				}
				// The last line runs to the end of the text unless an escape ended it.
				if (pos >= length && !manualBreak) {
					lineEnd = length;
				}
				manualBreak = false;
				tempLineEnd[lines - 1] = lineEnd;
				usedHeight += lineHeight;
			}
		}
		// Copies the working arrays into arrays sized to the actual counts.
		lineStarts = new int[lines];
		System.arraycopy(tempLineStart, 0, lineStarts, 0, lines);
		lineEnds = new int[lines];
		System.arraycopy(tempLineEnd, 0, lineEnds, 0, lines);
		pageStarts = new int[pages];
		System.arraycopy(tempPageStart, 0, pageStarts, 0, pages);
		pageBreaks = new int[breaks];
		System.arraycopy(tempPageBreak, 0, pageBreaks, 0, breaks);
		lineCount = lines;
		pageCount = pages;
		// Total height used for scrolling: ten pixels more than all the lines.
		textHeight = lineHeight * lines + 10;
	}

	/**
	 * Reads the section for sectionTags[sectionType] with no suffix.
	 */
	private static void loadText(String path, int sectionType) {
		loadTextSection(path, sectionType, null);
	}

	// Reads the text between two closing tags "</tag>" of the UTF-16LE resource; section 5 appends a suffix to its tag
	private static void loadTextSection(String path, int sectionType, String sectionNumber) {
		try {
			DataInputStream inputStream = new DataInputStream("a".getClass().getResourceAsStream(path));
			// Builds the closing tag to look for. Section 5 appends the suffix, so ("D", "2")
			// looks for "</D2>".
			int targetTagLength = sectionTags[sectionType].length;
			char[] sectionEnd;
			if (sectionType == 5) {
				int originalLength = targetTagLength;
				sectionEnd = new char[targetTagLength += sectionNumber.length()];
				System.arraycopy(sectionTags[sectionType], 0, sectionEnd, 0, originalLength);
				char[] suffixChars = sectionNumber.toCharArray();
				System.arraycopy(suffixChars, 0, sectionEnd, originalLength, suffixChars.length);
			} else {
				sectionEnd = new char[targetTagLength];
				System.arraycopy(sectionTags[sectionType], 0, sectionEnd, 0, targetTagLength);
			}
			// Tag names of up to 9 characters fit tempBuffer along with the '>', and a section can
			// hold up to 1024 characters.
			char[] tempBuffer = new char[10];
			char[] outputBuffer = new char[1024];
			int tempOffset = 0;
			int outputOffset = 0;
			boolean inSection = false;
			boolean sectionDone = false;
			boolean readingText = false;
			// skip the byte order mark
			readChar(inputStream);
			try {
				while (true) {
					char ch;
					// Line feeds and carriage returns are dropped, so line breaks in the text come
					// only from "\n" escapes.
					if ((ch = readChar(inputStream)) != '\n' && ch != '\r') {
						if (ch == '<') {
							if ((ch = readChar(inputStream)) == '/') {
								do {
									tempBuffer[tempOffset++] = readChar(inputStream);
								} while (tempBuffer[tempOffset - 1] != '>');
								// The count includes the '>', hence the decrement before the
								// lengths are compared.
								if (--tempOffset == targetTagLength) {
									for (int i = 0; i < tempOffset; i++) {
										if (tempBuffer[i] != sectionEnd[i]) {
											tempOffset = 0;
											break;
										}
									}
									// The first matching tag starts the section and the second
									// ends it. Only the text between them is kept.
									if (tempOffset != 0) {
										if (inSection) {
											sectionDone = true;
										} else {
											inSection = true;
										}
									}
								}
								tempOffset = 0;
							}
						} else if (inSection) {
							readingText = true;
						}
						if (inSection && readingText) {
							if (sectionDone) {
								break;
							}
							outputBuffer[outputOffset++] = ch;
						}
					}
				}
			} catch (EOFException eof) {
			}
			// Reaching the end of the resource ends reading with whatever was collected. If the
			// tag never appears the text is empty, and if it appears once the text runs to the
			// end.
			inputStream.close();
			textBuffer = null;
			textLength = outputOffset;
			textBuffer = new char[textLength];
			System.arraycopy(outputBuffer, 0, textBuffer, 0, textLength);
			System.gc();
			return;
		} catch (IOException ex) {
			// Read failures other than end of stream are reported as IllegalArgumentException.
			throw new IllegalArgumentException();
		}
	}

	// little-endian 16-bit value
	private static short readShort(DataInputStream dataInputStream) throws IOException {
		// Bytes 0x34 then 0x12 give 0x1234. At end of stream read returns -1, so the OR goes
		// negative and EOFException is thrown.
		int leastSignificantByte = dataInputStream.read();
		int mostSignificantByte = dataInputStream.read();
		if ((leastSignificantByte | mostSignificantByte) < 0) {
			throw new EOFException();
		}
		return (short) ((mostSignificantByte << 8) + (leastSignificantByte << 0));
	}

	// little-endian 32-bit value
	private static int readInt(DataInputStream dataInputStream) throws IOException {
		int leastSignificantByte = dataInputStream.read();
		int ch2 = dataInputStream.read();
		int ch3 = dataInputStream.read();
		int ch4 = dataInputStream.read();
		if ((leastSignificantByte | ch2 | ch3 | ch4) < 0) {
			throw new EOFException();
		}
		// Least significant byte first: bytes 1, 0, 0, 0 give 1.
		return (ch4 << 24) + (ch3 << 16) + (ch2 << 8) + (leastSignificantByte << 0);
	}

	// little-endian UTF-16 character
	private static char readChar(DataInputStream dataInputStream) throws IOException {
		int leastSignificantByte = dataInputStream.read();
		int ch2 = dataInputStream.read();
		if ((leastSignificantByte | ch2) < 0) {
			throw new EOFException();
		}
		return (char) ((ch2 << 8) + (leastSignificantByte << 0));
	}

	/**
	 * Sine values for multiples of 3 degrees from 0 to 90, scaled by 100000 (30 gives 50000),
	 * keyed by the angle as a string.
	 */
	public static Hashtable sineTable = new Hashtable();

	/**
	 * Angles above 90 are mirrored, so 150 reads the entry for 30 and gives 50000. The angle must
	 * be a multiple of 3 from 0 to 180; other values find no entry and throw a
	 * NullPointerException.
	 */
	public static int sinScaled(int angle) {
		int normalizedAngle = (angle > 90) ? 180 - angle : angle;
		return ((Integer)sineTable.get(String.valueOf(normalizedAngle))).intValue();
	}

	static {
		sineTable.put(String.valueOf(0), new Integer(0));
		sineTable.put(String.valueOf(3), new Integer(5236));
		sineTable.put(String.valueOf(6), new Integer(10453));
		sineTable.put(String.valueOf(9), new Integer(15643));
		sineTable.put(String.valueOf(12), new Integer(20791));
		sineTable.put(String.valueOf(15), new Integer(25882));
		sineTable.put(String.valueOf(18), new Integer(30902));
		sineTable.put(String.valueOf(21), new Integer(35837));
		sineTable.put(String.valueOf(24), new Integer(40674));
		sineTable.put(String.valueOf(27), new Integer(45400));
		sineTable.put(String.valueOf(30), new Integer(50000));
		sineTable.put(String.valueOf(33), new Integer(54464));
		sineTable.put(String.valueOf(36), new Integer(58779));
		sineTable.put(String.valueOf(39), new Integer(62932));
		sineTable.put(String.valueOf(42), new Integer(66913));
		sineTable.put(String.valueOf(45), new Integer(70711));
		sineTable.put(String.valueOf(48), new Integer(74314));
		sineTable.put(String.valueOf(51), new Integer(77715));
		sineTable.put(String.valueOf(54), new Integer(80902));
		sineTable.put(String.valueOf(57), new Integer(83867));
		sineTable.put(String.valueOf(60), new Integer(86603));
		sineTable.put(String.valueOf(63), new Integer(89101));
		sineTable.put(String.valueOf(66), new Integer(91355));
		sineTable.put(String.valueOf(69), new Integer(93358));
		sineTable.put(String.valueOf(72), new Integer(95106));
		sineTable.put(String.valueOf(75), new Integer(96593));
		sineTable.put(String.valueOf(78), new Integer(97815));
		sineTable.put(String.valueOf(81), new Integer(98769));
		sineTable.put(String.valueOf(84), new Integer(99452));
		sineTable.put(String.valueOf(87), new Integer(99863));
		sineTable.put(String.valueOf(90), new Integer(100000));
	}

	/**
	 * Cosine from the same table: 60 reads entry 30 and gives 50000, 120 reads entry 30 and gives
	 * -50000, and 180 gives -100000. The same range rule as sinScaled applies.
	 */
	public static int cosScaled(int angle) {
		int i = (angle > 90) ? angle - 90 : 90 - angle;
		int value = ((Integer)sineTable.get(String.valueOf(i))).intValue();
		return (angle > 90) ? -value : value;
	}

	/**
	 * Returns a value from min to max inclusive: nextInt() % 21 is -20 to 20, so randomRange(10,
	 * 30) gives 10 to 30. When max is not above min, it returns -1.
	 */
	public static int randomRange(int min, int max) {
		int result = 0;
		try {
			if (max - min <= 0) {
				result = -1;
			} else {
				result = Math.abs(random.nextInt() % (max - min + 1));
				result += min;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			result = -1;
		}
		return result;
	}

	/**
	 * True for rolls 1 to 20 out of 1 to 100, so one time in five.
	 */
	public static boolean rollChance()
	{
		int roll = 0;
		if ((roll = randomRange(1, 100)) >= 1 && roll <= 20) {
			return true;
		}
		return false;
	}





	/**
	 * The single music player, null while music is stopped.
	 */
	public static Player midiPlayer;

	/**
	 * Prepares the looping MIDI player at volume 50 without starting it; resumeMusic starts
	 * playback. Any failure turns musicOn off, so the game carries on without sound.
	 */
	private static void startMusic()
	{
		try {
			if (midiPlayer != null) midiPlayer.close();
			InputStream stream = "a".getClass().getResourceAsStream("/midi.mid");
			midiPlayer = Manager.createPlayer(stream, "audio/midi");
			midiPlayer.realize();
			midiPlayer.prefetch();
			VolumeControl vc = (VolumeControl) midiPlayer.getControl("VolumeControl");
			vc.setLevel(50);
			midiPlayer.setLoopCount(-1);
		} catch (Exception ex) {
			GameCanvas.musicOn = false;
		}
	}

	/**
	 * Needs a player made by startMusic. A failure here also turns musicOn off.
	 */
	private static void resumeMusic()
	{
		if (GameCanvas.musicOn) {
			try {
				midiPlayer.start();
			} catch (Exception ex) {
				GameCanvas.musicOn = false;
			}
		}
	}

	/**
	 * Stops and closes the player, so startMusic must run again before music can resume.
	 */
	private static void stopMusic() {
		if (midiPlayer == null) return;
		try {
			midiPlayer.stop();
			midiPlayer.close();
			midiPlayer = null;
		} catch (Exception ex) {
			GameCanvas.musicOn = false;
			midiPlayer = null;
		}
	}
}
