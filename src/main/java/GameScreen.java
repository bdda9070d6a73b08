/*
 * Runs the startup sequence before the game proper: a background thread calls update() and then a
 * blocking repaint at most every 40 ms. Along the path the code takes, update() steps a state
 * machine from START to LOGO, where it preloads sprites and waits for the music answer, then to
 * PLAY, a scripted sprite animation over a backdrop, then to END, a loading notice, after which it
 * constructs a GameCanvas and stops the loop. update() writes state, stateFrame, scriptIndex and
 * the images array, and paint() only reads them. The key and pointer handlers run on the UI thread
 * and only set soundAnswered and the sound flags, which LOGO polls.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class GameScreen extends FullCanvas implements Runnable{
	/**
	 * Minimum milliseconds between updates, set to 40 in the constructor, so there are at most
	 * about 25 updates per second.
	 */
	private long frameDelay;
	private long lastFrameTime;// 上一帧的时间戳
	private long currentFrameTime;
	private boolean running; // 循环标志位
	/**
	 * 启动过场的状态机： <br>
	 *  0、初始化过场资源。<br>
	 *  2、显示游戏logo并询问是否开启音乐。<br>
	 *  3、显示游戏名称。<br>
	 *  4、按脚本播放人物动画。<br>
	 *  5、白色条过渡。<br>
	 *  6、主场景过渡。<br>
	 *  7、显示加载提示并跳转到游戏主场景。<br>
	 * */
	private int state;
	/**
	 * 使用一个单一的计数器{@code stateFrame}作为各状态内的帧计数，<br>
	 * 在不同的状态中进行复用
	 */
	private int stateFrame;
	/**
	 * 过渡状态持续的帧数
	 */
    private final int frameCount = 24;

	private int[] spriteSizes;// 切片提取，从图中提取各个人物精灵的起始坐标和切割大小，用于描述人物动画

	/**
	 * Pairs of (x, y) offsets from the screen centre, one pair per piece cut from images[5] in the
	 * WALK drawing; y is measured from 10 pixels above centre.
	 */
	private int[] spriteOffsets;

	/**
	 * Copied once from GameConstants; all layout below is computed from these two values.
	 */
	private int screenWidth = GameConstants.SCREEN_WIDTH;

	private int screenHeight = GameConstants.SCREEN_HEIGHT;
	private Image logoImage; // 游戏logo

	private Image[] images;//九组精灵，对应原图片
	/**
	 * 精灵绘制的横坐标，对应3个绘制列
	 */
	public int[] columnX;
	/** 角色出现的动画过程中的循环时间轴和其中播放帧切换 */
	public int[][] script;
	/**
	 * 用于在{@link #script}数据上反应当前的时间轴进行循环控制
	 */
	public int scriptIndex;

	/**
	 * Set by either key handler once the music question is answered; LOGO waits on it, and soundOn
	 * holds the answer.
	 */
	public boolean soundAnswered;
	/** 背景音乐播放器 */
	public Player player;

	/**
	 * Static, so isSoundOn() can still report the choice after this screen is released; keyPressed
	 * also mirrors it into GameUtil.musicOn.
	 */
	public static boolean soundOn;
	public static final int STATE_START = 0;

	public static final int STATE_LOAD = 1;

	public static final int STATE_LOGO = 2;

	public static final int STATE_INTRO = 3;

	public static final int STATE_PLAY = 4;

	public static final int STATE_FADE = 5;

	public static final int STATE_WALK = 6;

	public static final int STATE_END = 7;

	 /**
	  * noLabel and yesLabel are drawn in the bottom right and left corners in LOGO, together with
	  * soundPrompt; titleText is used by INTRO and loadingText by END.
	  */
	 public static String noLabel 	  = "\u5426"; //声音选项
	 public static String yesLabel 	  = "\u662f";
	 public static String titleText   = "\u624b\u673a\u6e38\u620f"; //主标题式样
	 public static String landscapeNotice = "\u672c\u6e38\u620f\u53ea\u652f\u6301\u6a2a\u7248"; //横版竖版提示
	 /**
	  * One small monospace font, set before every string is drawn and used to measure string
	  * widths for centring.
	  */
	 public static Font font 		  = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	 public static String soundPrompt = "\u662f\u5426\u6253\u5f00\u97f3\u4e50\uff1f"; //对话询问
	 public static String loadingText = "\u8f7d\u5165\u4e2d\uff0c\u8bf7\u7a0d\u5019\u2026\u2026"; //启动加载

	public GameScreen() {
		
		frameDelay = 40L;
		state = STATE_START;
		running = true;

		// state and running are set before the thread starts, because run() and update() read them
		// on that thread straight away.
		new Thread(this).start();

	}

	/** 每帧更新状态机 */
	private final void update() {

		switch (state) {

			// Runs once; the logo and sprite 3 are loaded here because the very next paint, in
			// LOGO, draws both before LOGO's own preload has run.
			case STATE_START:
				spriteSizes = (new int[] { 0, 0, 177, 63, 177, 14, 7, 10, 177,
						26, 5, 8, 177, 26, 5, 8 });
				spriteOffsets = (new int[] { -91, -63, -33, -59, -37, -58, -41,
						-58 });
				images = new Image[9];
				logoImage = loadImage("gameLogo");
				loadSprite(3);
				// Centres a 176-pixel-wide layout: on a 240-wide screen the margin is 32, giving
				// columns at 67, 120 and 172.
				columnX = (new int[] { (screenWidth - 176) / 2 + 35,
						(screenWidth - 176) / 2 + 88,
						(screenWidth - 176) / 2 + 140 });
				// 人物动画的脚本
				script = buildScript();

				scriptIndex = 0; // 循环从0开始
				stateFrame = 0;
				state = STATE_LOGO;
				break;

			case STATE_LOGO:
				if (stateFrame == 0) { // 首帧时预加载全部精灵
					// loadSprite skips slot 3, already filled, so this reads each of the other
					// eight files once.
					for (int i = 0; i <= 8; i++) { // 从0到8依次loadSprite()
						loadSprite(i);
					}
				}
				// stateFrame keeps counting while there is no answer; paint shows the prompt, and
				// keyPressed accepts input, only from frame 20, at least 800 ms in.
				if (soundAnswered) {
					if (soundOn) {
						startMusic();
					}
					// Reset so the first script row starts its timing from zero.
					stateFrame = 0;
					state = STATE_PLAY;
				} else {
					stateFrame++;
				}
				break;

			case STATE_INTRO:

				if (stateFrame == frameCount) { // 如果超时间
					stateFrame = 0;
					state = STATE_PLAY;
				} else
					stateFrame++;
				break;

			case STATE_PLAY: // 全是循环的计时

				if (stateFrame == script[scriptIndex][6]) { // 如果超过了一个循环计时节点，跳转到下一个计时
					// A row therefore lasts its duration plus one update: with the first row's 12,
					// stateFrame runs from 0 to 11, and the thirteenth update moves on.
					stateFrame = 0;
					scriptIndex++;
					if (scriptIndex >= script.length) { // 脚本播放完毕，释放资源
						columnX = null;
						script = null;
						logoImage = null;
						
						for (int i = 0; i < images.length; i++)
							images[i] = null;

						
						if (player != null) {
							try { // 尝试移除音乐
								// Stop, deallocate and close follow the MMAPI player life cycle in
								// order; a MediaException is only printed.
								player.stop();
								player.deallocate();
								player.close();
								player = null;
							} catch (MediaException localMediaException) {
								localMediaException.printStackTrace();
							}
						}
						// The state changes in this same update, before the repaint, so paint
						// never indexes script after it has been cleared.
						state = STATE_END;

					}
				} else
					stateFrame++;
				break;

			case STATE_FADE:
				if (stateFrame == frameCount) {
					// Slot 5 is drawn by WALK on the next frame, so it is ensured here; this is a
					// no-op if LOGO already loaded it.
					images[3] = null;
					images[4] = null; 
					loadSprite(5); 
					stateFrame = 0;
					state = STATE_WALK;
				} else
					stateFrame++;
				break;

			case STATE_WALK:
				if (stateFrame == frameCount) { // 循环控制，超过跳转
					images[5] = null;
					
					stateFrame = 0;
					state = STATE_END;
				} else
					stateFrame++;
				break;

			case STATE_END:
				// The first END update only counts, so the loading notice is painted at least once
				// before startGame() runs on the next one; running = false then ends run() after
				// that pass.
				if (stateFrame > 0)  {
					startGame(); // 启动最终游戏
					running = false;
				}
				stateFrame++;
				break;
		}
		

	}

	/** 按当前状态绘制场景 */
	protected void paint(Graphics g) {

		 switch (this.state) { 
		 	case STATE_LOGO:
	    	g.setColor(0x0);
	    	g.fillRect(0, 0, screenWidth, screenHeight);
	    	// Anchor 3 is HCENTER|VCENTER. The logo is centred half its height above mid-screen,
	    	// so its bottom edge meets the middle, and sprite 3 sits just below: with height 208
	    	// and a 40-high logo, the two centres are at y 84 and 124.
	    	g.drawImage(logoImage, screenWidth >> 1, screenHeight / 2 - logoImage.getHeight() / 2, 3);
	    	g.drawImage(images[3], screenWidth >> 1, screenHeight / 2 + logoImage.getHeight() / 2, 3);

	    	// Before frame 20 only the images show; the prompt and labels appear on the same frame
	    	// from which keyPressed accepts answers.
	    	if (stateFrame < 20) break;
	    	g.setColor(0xFFFFFF);
	    	g.setFont(font);

	    	g.drawString(soundPrompt
	    		, (screenWidth - font.stringWidth(soundPrompt)) / 2, 
	    		screenHeight - GameConstants.mapHeight * 3, 0);

			 // yesLabel is on the left and noLabel on the right, matching pointerPressed, which
			 // maps the left bottom zone to key 6 (sound on) and the right zone to key 7 (sound
			 // off).
			 g.drawString(yesLabel, 2, screenHeight - (GameConstants.mapHeight +  (GameConstants.mapHeight / 2)), 0);
			 g.drawString(noLabel, screenWidth - (GameConstants.mapWidth + 2), screenHeight - (GameConstants.mapHeight + (GameConstants.mapHeight / 2)), 0);
			 
	    	break; 
			case STATE_INTRO:
			
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, screenHeight);
			g.drawImage(images[0], screenWidth / 2, screenHeight / 3, 3);
			g.setColor(0xFFFFFF);
			g.setFont(font);

			g.drawString(titleText,
					(screenWidth - font.stringWidth(titleText)) / 2,
					screenHeight / 10 * 7, 0);

			break;
			
	
			case STATE_PLAY:
			
			g.setColor(0x1b1b1b);
			g.fillRect(0, 0, screenWidth, screenHeight);
			// images[0] is centred on screen; each sprite is centred at its column x and at
			// mid-height plus the row's offset.
			g.drawImage(images[0], screenWidth >> 1, screenHeight >> 1, 3);
				for (int i = 0; i < 3; i++) // 按脚本当前行绘制三列精灵
				{
				// Only the sprite slot is tested for -1; an offset of -1 is a real one-pixel lift,
				// as in rows pairing sprite 8 with -1. Sprites 7 and 8 in the second and third
				// columns are drawn one pixel further left.
				if(script[scriptIndex][(i * 2)] > -1) 
				g.drawImage(images[script[scriptIndex][(i * 2)]], columnX[i] + ((i > 0)&&((script[scriptIndex][(i * 2)] == 7) || (script[scriptIndex][(i * 2)] == 8)) ? -1 : 0),
						(screenHeight >> 1) + script[scriptIndex][((i * 2) + 1)], 3);
				}

			break;

			case STATE_FADE:
				
			g.setColor(0xFFFFFF);
			g.fillRect(0, 0, screenWidth, screenHeight);
			// Anchor 17 is HCENTER|TOP.
			g.drawImage(images[4], screenWidth / 2, screenHeight / 2 + 10, 17);
			g.drawImage(images[3], screenWidth / 2, screenHeight / 2 - 60, 17);

			// With r = frameCount - stateFrame, the bar height is r - 16 while r > 16 (8 at frame
			// 0 down to 1 at frame 7), 0 for r from 9 to 16, then 8 - r (0 at frame 16 up to 8 at
			// frame 24), so the eleven white bands 8 pixels apart thin away and then grow back to
			// cover 88 rows.
			for (int i2 = 0; i2 < 11; i2++)
				g.fillRect(0, screenHeight / 2 - 60 + i2 * 8, screenWidth,
						frameCount - stateFrame > 16 ? frameCount - stateFrame - 16
								: frameCount - stateFrame > 8 ? 0 : 8 - (frameCount - stateFrame));

			break;

			case STATE_WALK:
				
			g.setColor(0xFFFFFF);
			g.fillRect(0, 0, screenWidth, screenHeight);
			// The clip limits a drawImage of images[5] to one piece: the first piece is its
			// top-left area of spriteSizes[2] by spriteSizes[3], drawn at offset pair 0 with
			// anchor 20 (TOP|LEFT).
			g.setClip(screenWidth / 2 + spriteOffsets[0], screenHeight / 2 - 10
					+ spriteOffsets[1], spriteSizes[2], spriteSizes[3]);
			g.drawImage(images[5], screenWidth / 2 + spriteOffsets[0],
					screenHeight / 2 - 10 + spriteOffsets[1], 20);

			// Over each eight frames n runs 1,1,2,2,3,3,4,4, adding 0 to 3 pieces; for example,
			// stateFrame 5 gives 5/2 = 2, 2 & 3 = 2, n = 3, so pieces 1 and 2 are drawn.
			int n = (stateFrame / 2 & 0x3) + 1;
			for (int i3 = 1; i3 < n; i3++) {
				g.setClip(screenWidth / 2 + spriteOffsets[(2 * i3)], screenHeight
						/ 2 - 10 + spriteOffsets[(2 * i3 + 1)],
						spriteSizes[(4 * i3 + 3)], spriteSizes[(4 * i3 + 3)]);
				// The image is shifted back by the piece's source x and y, the first two values of
				// its group of four, so the piece falls inside the clip; anchor 0 is treated as
				// TOP|LEFT.
				g.drawImage(images[5], screenWidth / 2 + spriteOffsets[(2 * i3)]
						- spriteSizes[(4 * i3)], screenHeight / 2 - 10
						+ spriteOffsets[(2 * i3 + 1)] - spriteSizes[(4 * i3 + 1)],
						0);
			}

			break;
	

				
			case STATE_END: // 加载提示绘制
			
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, screenHeight);
			g.setColor(0xFFFFFF);
			g.setFont(font);
			// Centred horizontally, two map rows above the bottom edge.
			g.drawString(loadingText,
					(screenWidth - font.stringWidth(loadingText)) / 2,
					screenHeight - GameConstants.mapHeight * 2, 0);
			
			break;
		}
	}
	
	/** 主循环，按帧间隔更新并重绘 */
	public void run() {
		while (running) {
			currentFrameTime = System.currentTimeMillis(); // 获取当前时间
			// A frame also runs when the clock reads earlier than the last frame, so a clock that
			// is set back cannot stall the loop; lastFrameTime starts at 0, so the first pass runs
			// at once.
			if ((currentFrameTime >= lastFrameTime + frameDelay)
					|| (currentFrameTime < lastFrameTime)) {
				lastFrameTime = System.currentTimeMillis(); // 不管有没有超额，所有的时间都被都被更新

				// An exception from update or paint is dropped, and the loop goes on with the next
				// frame.
				try {
					update();
					repaint(); // 绘制部分 paint();
					// serviceRepaints blocks until paint has returned, so the next update cannot
					// change the fields while a frame is being drawn.
					serviceRepaints();
				

				} catch (Exception localException) {
				}
			}

			Thread.yield(); // 让出CPU
		}
	}
	/** 加载指定编号的精灵图片，已加载则跳过 */
	private final void loadSprite(int index) {

		// A slot is null both before loading and after being released, so a freed slot is read
		// again from /sp/sp<index>.png on the next call.
		if (images[index] != null) {
			return;
		}
		images[index] = loadImage("sp" + index);
	}
	/** 最终能够完成png 资源的载入 */
	private final Image loadImage(String fileName) {
		try {
			// Loaded from the thread the constructor starts, before startApp: read through this
			// class's own resources, as the rest of the game does, not the host's current MIDlet.
			return Image.createImage(getClass().getResourceAsStream("/sp/" + fileName + ".png"));
		} catch (IOException localIOException) {
			// On an IOException the trace is printed and null is returned; callers store the
			// result as it is.
			localIOException.printStackTrace();
		}
		return null;
	}
	/** 启动最终游戏 */
	private final void startGame() {
		// Constructs a GameCanvas and clears GMIDlet's static reference to this screen; the caller
		// then sets running to false.
		new GameCanvas();
		GMIDlet.gameScreen = null;
	}

	public static final boolean isSoundOn() {
		return soundOn;
	}

	/** 开启音乐 */
	public void startMusic() {
		try {
			// realize, prefetch and start move the player through the MMAPI states in order, and
			// the volume is set to 60 on VolumeControl's 0 to 100 scale once playback has started.
			// Any exception, including a missing control, is ignored, and startup continues.
			player = Manager.createPlayer(getClass().getResourceAsStream(
				    "/sp/sp_sound.mp3"), "audio/mpeg");
			
			
			player.realize();
			player.prefetch();
			player.start();

			((VolumeControl) player.getControl("VolumeControl")).setLevel(60);
		} catch (Exception localException) {
		}
	}

	protected void keyPressed(int key) {

		// Taking the absolute value lets key codes -6 and -7 match as 6 and 7; answers count only
		// once stateFrame reaches 20, the frame from which the prompt is drawn.
		key = Math.abs(key);

		if (stateFrame >= 20) {
			// Key 6 turns sound on and key 7 turns it off; other keys are ignored, and the choice
			// is mirrored into GameUtil.musicOn.
			if (key == 6) {
				soundAnswered = true;
				soundOn = true;
				GameUtil.musicOn = true;
			} else if (key == 7) {
				soundAnswered = true;
				soundOn = false;
				GameUtil.musicOn = false;
			}
		}
	}

	/** 
	 * 触屏点击屏幕底部左右两侧时，分别当作按键6和7处理
	 */
	protected void pointerPressed(int x, int y) {

		// Taps above a bottom band twice mapHeight tall are ignored; in that band the left 2 *
		// mapWidth pixels act as key 6, the right 2 * mapWidth pixels act as key 7, and the middle
		// does nothing.
		if (y < (screenHeight - GameConstants.mapHeight * 2))
			return;
		if (x <= GameConstants.mapWidth * 2)
			keyPressed(6);
		else if (x >= screenWidth - GameConstants.mapWidth * 2)
			keyPressed(7);
	}



	/**
	 * Built once in START; every sprite slot it names lies in 0..8, all preloaded in LOGO. The
	 * first row holds for 12 counts and the last for 24 before the release.
	 */
	public final int[][] buildScript() {
		return (new int[][] { 
			
			/**
			 * 每行依次为三列的(精灵编号, 纵向偏移)，-1表示该列不绘制，<br>
			 * 最后一位为该行持续的帧数
			 *  */
			{ 3, 0, 1, 0, 2, 0, 12 }, 
			{ 3, 2, 1, 2, 2, 2, 1 },
			{ 3, 8, 1, 8, 2, 8, 1 }, 
			{ 3, 14, 1, 14, 2, 14, 1 },
			 
			{ -1, -1, -1, -1, -1, -1, 1 }, 
			{ -1, -1, 6, 0, -1, -1, 1 },
			{ -1, -1, 7, 0, -1, -1, 1 }, 
			{ -1, -1, 8, -1, -1, -1, 1 }, 
			{ -1, -1, -1, -1, -1, -1, 1 },
			{ -1, -1, 6, 0, -1, -1, 1 }, 
			{ -1, -1, 7, 0, 6, 0, 1 }, 
			{ -1, -1, 8, -1, 7, 0, 1 },
			{ 6, 0, -1, -1, 8, -1, 1 }, 
			{ 7, 0, 6, 0, -1, -1, 1 }, 
			{ 8, -1, 7, 0, 6, 0, 1 },
			{ -1, -1, 8, -1, 7, 0, 1 }, 
			{ 6, 0, -1, -1, 8, -1, 1 }, 
			{ 7, 0, 6, 0, -1, -1, 1 }, 
			{ 8, -1, 3, 14, 6, 0, 1 }, 
			{ -1, -1, 3, 12, 7, 0, 1 }, 
			{ 6, 0, 3, 2,  8, -1, 1 }, 
			{ 7, 0,  3, -1,  -1, -1, 1 }, 
			{ 8, -1, 3, -5, 6, 0, 1 }, 
			{ -1, -1, 3, -4, 7, 0, 1 }, 
			{ 4, 14, 3, 0, 8, -1, 1 }, 
			{ 4, 12, 3, 0, -1, -1, 1 }, 
			{ 4, 2, 3, 0, 6, 0, 1 }, 
			{ 4, -1, 3, 0, 7, 0, 1 }, 
			{ 4, -5, 3, 0, 8, -1, 1 }, 
			{ 4, -4, 3, 0, -1, -1, 1 }, 
			{ 4, 14, 3, 0, 5, 0, 1 }, 
			{ 4, 12, 3, 0, 5, 0, 1 }, 
			{ 4, 4, 3, 0, 5, 0, 1 }, 
			{ 4, 0, 3, 0, 5, 0, 24 } });
	}

}
