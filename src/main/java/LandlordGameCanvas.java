/*
 * Runs a landlord card game on a fixed 240x320 canvas, with input, timing and drawing all driven
 * by one loop thread. `keyPressed` and `keyReleased` only record codes. The loop started in
 * `attach` handles at most one pending key per frame, chosen by `TileGame.scene` (or by the prompt
 * when `state.busy`). It then advances timers and the turn state machine and repaints, taking
 * about 100 ms per frame. `paint` copies the back buffer to the screen first and then redraws that
 * buffer for the current scene, so each frame shows what the previous paint built. Scene changes
 * go through `setScene`. `openScene` first shows loading scene 12 while a background thread loads
 * images and sets `ready`, and `updateTimers` then enters `pendingState`. `saveRecord` and
 * `loadRecord` keep score, level progress and item counts in one record-store record.
 */
import com.nokia.mid.ui.DirectGraphics;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

/**
 * 游戏画布类 - 负责游戏的主要渲染逻辑，实现Runnable接口的多线程
 */
public final class LandlordGameCanvas extends GameCanvas implements
		Runnable {

    /**
     * Created lazily by getInstance; every caller shares this one canvas.
     */
    private static LandlordGameCanvas instance = null;
    
	/**
	 * Game model shared with the loop; attach must set it before the loop thread runs, since
	 * almost every branch reads it.
	 */
	private TileGame state;
	/**
	 * Graphics of backBuffer; all scene drawing goes here, and paint copies the result to the
	 * screen on the next call.
	 */
	private Graphics backGraphics;
	private Image backBuffer;
	/**
	 * Written by keyPressed on the event thread and cleared by the loop after handling, so a
	 * second press before the loop reads it replaces the first.
	 */
	private int pendingKey;  // 按下的按键
	/**
	 * Only checked for being nonzero; any release during play stops the held-direction cursor
	 * repeat.
	 */
	private int pendingKeyRelease; // 松开的按键
    private Display display;
	private Image elseArrowImage;
	public Image[] roleImages;
	private Image gameBackImage;
	private Image tableBackImage;
	private Image cardBackImage;
	private Image leftNumImage;
	private Image wordImage;
	private Image lordIconImage;
	private Image numberImage;
	private Image anteImage;
	private Image multipleImage;
	private Image dialogImage;
	private int gameMenuIndex;
	public Image resultNumberImages;
	
	/**
	 * springEffect comes from sheet 71, bombEffect from sheet 69 or 73 and finalEffect from sheet
	 * 68, each built by buildAnims when first needed.
	 */
	public AnimState springEffect = null;
	public AnimState bombEffect = null;
	public AnimState finalEffect = null;
	public byte revealCount = -1; // 结算时已显示的玩家行数，-1表示未开始
	/**
	 * Set once springEffect has finished its first pass, which lets drawReveal start the second
	 * effect and the result rows.
	 */
	public boolean effectActive = false;
	/**
	 * Set once result rows are being drawn; it adds finalEffect, and in turn state 7 it lets
	 * left/right switch that effect's frame.
	 */
	public boolean bombActive = false;
	/**
	 * Counts paints while state.inputBlocked is set; the settlement reveal starts drawing from the
	 * tenth one, about one second in.
	 */
	public int delayCounter = 0; // 延迟计数器
	/**
	 * Bytes, so the shop caps a count at 127; indexed 0-8 alongside slotPositions, propPrices,
	 * propLocked and propNames.
	 */
	public byte[] propCounts = {  //9种道具的库存数
		0,0,0,0,0,0,0,0,0
	};
	/**
	 * Allocated with nine entries in loadButtons if still null.
	 */
	public byte[] ownedFlags;

	/**
	 * One x,y pair per item slot; item counts are drawn 8 px right and 7 px down from each, and
	 * the blinking selection frame 13 or 16 px right.
	 */
	public int[][] slotPositions = { // 道具格位置坐标
		{30, 180}, {59, 180}, {154, 180}, {183, 180},
		{45, 210}, {74, 210}, {103, 210}, {131, 210}, {161, 210}
	};

	public Image[] propImages = null; // 9个道具图
	public Image[] selectImages = null; // 选中效果图
	public Image[] propNameImages = null; // 9个道具名称图
	public Image propBuyImage = null; // 货架图
	public Image buyNumImage = null; // 数量面板
	public Image arrowUpImage = null; // 上箭头
	public Image arrowDownImage = null; // 下箭头
	public Image[] backButtons = null; // 返回按钮
	public Image[] buyButtons = null; // 购买按钮
	/**
	 * Bytes, but the purchase total is computed as an int, so 99 items at 100 each (9900) still
	 * compare correctly against score.
	 */
	public byte[] propPrices = { 10,10,50,20,20,30,  100,100,100	};// 道具标价
	/**
	 * Compared with maxLevel both when buying and when drawing the locked suffix in the shop.
	 */
	public byte[] propLocked= { 0,0,0,0,0,0,  0,0,0	};  // 解锁所需关卡
	public boolean buyConfirming  = false; // false=浏览, true=确认框
	public byte buyCount  = 1; // 购买数量
	public byte buyChoice  = 0; // 0=购买, 1=返回
	/**
	 * Replaced by the stored value when loadRecord finds a record; purchases subtract from it.
	 */
	public int score  = 90; // 当前积分
	
	public Image[] speakerImages;
	public Image[] yesImages;
	public Image[] noImages;
	public Image musicWordImage;
	public Image musicSelectImage;
	
	/**
	 * Wraps over the six menuItems; left from 0 goes to 5, right from 5 goes to 0.
	 */
	public byte  menuIndex  = 0;  // 主菜单选中项
	public byte  pageIndex  = 0;  // 当前页码 
	/**
	 * Wrapped by DrawUtil.wrapText at 170 px in smallFont and shown seven lines per page on both
	 * help screens.
	 */
	public String helpText  = "操作说明&移动光标：左右方向键，数字4，6键&选牌：上方向键，数字2键&出牌：数字5键，中间键&其他：右软键调出道具，左软键调出菜单&三人模式可用牌型&单只：张牌&对子：两张点数一样的牌&三连对：三对点数连续的对子&三只：三张点数一样的牌&三带一：三只带一个单只&三带二：三只带一个对子&双连三:两个点数连续的三只或者三带一、三带二&炸弹：四张同点的牌&顺子：5张以上点数连续的牌&火箭：大鬼加小鬼&特殊道具&游戏中有三种效果强大价格昂贵的高级道具。&它们可以通过赢得较高的积分来购买";  // 帮助页内容
	public String aboutText  = "喜羊羊精装斗地主(正版)&版本号:v1.0.0&示例工作室版权所有&客服:000-00000000&邮箱:service@support.example"; // 关于页内容
	
	public Image helpBgImage  = null;  // 帮助页背景
	public Image aboutBgImage  = null;  // 关于页背景
	public Image pageArrowImage;  // 页面左右箭头
	public Image confirmBtnImage;
	public Image exitBtnImage;
	public Image propBtnImage;
	public Image backBtnImage;
	public String[] menuItems  = {"开始游戏", "继续游戏", "游戏设置", "游戏帮助", "游戏关于", "退出游戏"};
	/**
	 * Frames 1-3 match menuCursor 0-2; the key handler and drawSecondMenu both set frame
	 * menuCursor + 1.
	 */
	public AnimState selectorAnim  = null; // 光标动画
	public AnimState quickSelectAnim  = null;
	public AnimState quickSelectBaseAnim  = null;
	public AnimState selectorBaseAnim  = null; // 菜单底图
	/**
	 * In scene 4, 0 starts a quick game, 1 enters level mode and 2 opens the item shop.
	 */
	public byte  menuCursor  = 0;   // 二级菜单选中项 0-2
	public AnimState numberAnim  = null;
	/**
	 * Wraps over 0-7; each move plays numberAnim frame selectedIndex * 3 + 1 going right or + 2
	 * going left, taken before the index changes.
	 */
	public byte  selectedIndex  = 0;  // 0-7
	public boolean selectBusy  = false;
	public Image[] seatRoleImages  = null;
	public Image tableFeltImage  = null;
	public Image[] setupBarImages  = null;  // 长条图
	public Image[][] setupOptionImages  = null;  // 选项图 [项 0-2][0=默认图, 1=选中图]
	public Image[] onImages  = null;  // 开关ON图
	public Image[] offImages  = null;  // 开关OFF图
	public byte  setupCursor  = 0;   // 当前光标项 0-2
	public boolean optionOneOn  = false;
	public boolean optionTwoOn  = false;
	public byte  currentSeat  = 0;
	/**
	 * Copied to currentSeat when a quick game or continue starts; if still -1 it is first set to 8
	 * with savedMode 1.
	 */
	public byte  savedLevel  = -1; // 上次的角色，-1表示未保存
	public byte savedMode  = -1; // 上次的模式
	public Image trayImage  = null;
	public Image[] iconImages  = null;
	public byte  iconIndex  = 0;
	public AnimState rollAnim  = null;
	public Image menuBgImage  = null;  // 菜单背景贴图
	public AnimState trumpAnim  = null;
	public boolean menuBlocked  = false; // 为true时主菜单不响应按键
	public boolean sendShown  = false; // 发送按钮显示标志
	public boolean passShown  = false; // pass按钮显示标志
	public Image sendBtnImage  = null; // 发送按钮贴图
	public Image passBtnImage  = null; // pass按钮贴图
	public AnimState resultAnim  = null;
	public AnimState loadingAnim  = null;
	
	/**
	 * Level cursor movement is capped at this value, and in drawLevelList levels below it get
	 * badge 1, this one badge 2 and higher ones badge 0.
	 */
	public byte  maxLevel  = -1;   // 已开放的最大关卡索引，-1表示尚未开始
	public byte  levelCursor  = 0;   // 关卡光标
	public byte  selectedLevel  = 0; // 当前进入的关卡索引
	public String[] levelNames  = {"羊蕉之战", "双叉把戏", "路遇白羊狼", "巫师技穷", "父子同战", "决战红狼"};
	/**
	 * Map anchor for each of the six levelNames; the level arrow is drawn 6 px right and 15 or 20
	 * px above the cursor's entry.
	 */
	public int[][] levelPositions  = {{116,55}, {214,90}, {140,112}, {35,171}, {51,257}, {190,254}};
	public byte[] levelFlags  = {1, 1, 1, 1, 1, 1};
	/**
	 * Indexed by selectedLevel in level mode to choose the resultAnim frame when a game starts.
	 */
	public byte[] roleIconIndex  = {0,0,1,1,2,2,2,0,3,3,3,1}; // 每关动画帧索引
	public int[][] levelOpponents  = {
		{0, 10, 6, 10},
		{1, 15, 6, 15},
		{2, 30, 6, 30},
		{3, 30, 6, 30},
		{4, 40, 6, 40},
		{5, 50, 6, 50}
	};
	public Image[] levelBadges  = null;
	public Image levelArrowImage  = null;
	public Image levelModeImage  = null;
	public Image levelNameFrame  = null;
	public Image[] dialogFrames  = null;  // 对话框帧0，帧1
	public Image skipDialogImage  = null;  // 跳过提示
	public Image dialogBtnImage  = null;
	public boolean dialogShowing  = false;
	/**
	 * One row per line of the level's dialog file: speaker, an unused field, side, name, then one
	 * or more text lines.
	 */
	public String[][] dialogLines  = null;
	public byte dialogIndex  = 0;
	public byte dialogLineIndex  = 0;
	/**
	 * Number of characters of the current line already typed out; drawLevelList adds one per paint
	 * until the line is complete.
	 */
	public int typedChars  = 0;
	public boolean typeDone  = false;
	public AnimState trickAnim  = null;
	public String storyText  = "羊历3151年&羊群生活无忧无虑&生活多元化&没事的时候就以斗地主娱乐&一天羊群中的明星曾羊羊全村演唱会在村门口开唱&不过绵羊音威力巨大&把年久失修的铁门给震坏了&不巧被埋伏在附近灰太狼发现了&当天夜里灰太狼把村里年老的村长给抓走了";
	public String endingText  = "在曾羊羊的监视下，灰太狼把村长交了出来，并且由喜羊羊安全的带回了村子。然而红太狼却整天继续毒打着灰太狼…&剧终"; // 结束剧情文字
	public byte selectedProp  = 0; // 当前选中道具 0-8
	/**
	 * While 0 or more, game keys in scene 3 are ignored and drawPropAnim plays that item's use
	 * animation.
	 */
	public byte pendingProp  = -1; // 待使用道具索引，-1=无
	public Image propNumberImage  = null; // 道具数字图
	public AnimState propAnimA  = null;
	public AnimState propCursorAnim  = null; // 道具选择光标动画
	public Image logoImage  = null;
	public Image spLogoImage  = null; 
	/**
	 * Descriptions for items 0-8, shown wrapped under the item grid on the shop and item screens.
	 */
	public static String[] propNames;
	
	public AnimState dialogAnim  = null;
	public byte seatCount  = 3;
    public static String[][] dialogTexts;
    /**
     * The key handlers and the draw methods for help pages both wrap with this font at 170 px, so
     * their page counts agree.
     */
    public static final Font smallFont;
    public boolean paused;
    /**
     * Frames a direction key has been held; the cursor starts repeating once it passes 4 and is
     * reset on release.
     */
    private byte stepCounter;
    /**
     * Cards left to deal in turn state 1; updateTimers deals one per frame until it reaches 0.
     */
    public int pendingDraws;
    /**
     * Seat that received the last dealt card; state.nextSeat turns it into the next recipient.
     */
    public int lastIndex;
    /**
     * Pixel offsets into the multiplier digit strip for the tens and units digit, 14 px per digit,
     * scrolled toward their targets.
     */
    public int[] counterDigits;
    public boolean firstCounterDraw = true;
    public AnimState infoAnim;
    public boolean ready = false;
    /**
     * Scene the loading screen (scene 12) enters once ready is set.
     */
    public byte pendingState = 0;
    /**
     * Sheet ids 64-80 requested from the next buildAnims call.
     */
    public int[] animIds;
    /**
     * Holds 0-63 when loadGameImages loads the card sheets, then the ids 0-80 not requested when
     * buildAnims runs.
     */
    public int[] sheetIds;
    public AnimState rocketAnim = null;
    public int[] releaseIds;
    /**
     * trickShown, propAnimLoaded, revealInit, bombInit and rollInit each make sure an effect's
     * sheet is built only once per use.
     */
    public boolean trickShown;
    public boolean propAnimLoaded;
    public boolean revealInit;
    public boolean bombInit;
    public boolean rollInit;
    /**
     * Paints spent in the splash scene; the first logo shows up to 19, the second until 40.
     */
    public int splashTimer = 0;  // 片头计时
	public int gameHelpPage;
	/**
	 * Kept at 90 + 30 * gameMenuIndex so the cursor image sits on the item drawn at that height.
	 */
	public int menuScrollY = 90;
	public String[] menuOptions = {"返回游戏", "游戏帮助", "回主菜单", "游戏设置"};
	/**
	 * 1 or 2, with soundY kept at 90 + 30 * soundOption (120 or 150) to match the rows drawn by
	 * drawSoundSettings.
	 */
	public int soundOption = 1;  // 声音设置项，初始在第1项
	public int soundY = 120;  // 光标Y坐标初始值
	public String[] soundItems = {"开启音乐", "关闭音乐"};

	/**
	 * 1 horizontal bars, 2 vertical bars, 3 staggered rows, 4 staggered columns, 5 grid; other
	 * values draw nothing.
	 */
	private byte canvasMode;  // 转场方式
	private boolean transitioning;
	/**
	 * True for the incoming half of a transition, when the black shapes shrink; false while they
	 * grow before the scene switch.
	 */
	private boolean transitionIn;
	/**
	 * Frames in a phase. transCellW/transCellH are the cell size, and transStepW/transStepI are
	 * the growth per frame in width and height.
	 */
	private int transFrames;
	private int transCellW;
	private int transCellH;
	private int transStepW;
	private int transStepI;
	private int transFrame;

	static {
		// Item display names; not stored anywhere once the block ends.
		String[] names = {"平底锅", "魔棒", "皇冠", "铃铛", "望远镜",
				"香蕉", "帽子", "墨镜", "拐杖"};
		propNames = new String[] {
			"开局前使用，优先叫分",
			"其他人每人随机给你一张牌",
			"局中使用，本次比赛算5倍分",
			"局中使用，摇摇铃铛，本次比赛算双倍分",
			"用最小的牌，交换其他人随即一张牌",
			"吃了一个香蕉，得到一张非花色牌",
			"局中使用，本次比赛算10倍分",
			"随即丢掉两张牌，手牌少于6不可用",
			"局中使用，本次比赛不算分"
		};
		dialogTexts = new String[][] {
			{
				"哥打的不是牌，是寂寞",
				"  不要迷恋哥，哥只是个传说",
				"要在江湖混，最好是光棍",
				"不要迷恋锅，锅也只是个杯具"
			},
			{
				" 要在江湖混，最好是光棍",
				"亲爱的小肥羊们，我来了~~",
				"我讨厌卖平底锅的",
				"名花虽有主，我来松松土"
			},
			{
				"做为一只禽兽，我深感压力很大",
				"狼也是有尊严的",
				"做羊不能太过分了",
				"画个圈圈诅咒你们",
				"帅有个P用，还不是被卒掉"
			},
			{
				"做羊不能太过分了",
				"今天你“杯具”了吗",
				"哈哈哈"
			},
			{
				"思想极度空虚,精神非常无聊",
				"一件不想被人脱下的衣服不是一件好衣服",
				"幸福就是每天吃饱了撑着睡觉"
			},
			{
				"不想变形的金不是好钢",
				"什么什么才是王道",
				"你要是水做的，我就做杯具",
				"无敌！"
			}
		};
		// A small plain system font, shared by the help text and the item descriptions.
		smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	}

    // 单例模式
    private LandlordGameCanvas() {
        // Passing false keeps key events flowing to keyPressed and keyReleased, which feed the
        // whole input path.
        super(false);
		String[] roleNames = {"蕉太狼", "双叉狼", "狼牙棒", "巫师狼",
				"黑太狼", "红太狼", "灰太狼", "羊村长", "喜羊羊"};
		byte[] steps = {1, 2, 3, 20, 40};

		// All drawing coordinates assume this full-screen 240x320 area; the back buffer has that
		// exact size.
		setFullScreenMode(true);
		backBuffer = Image.createImage(240, 320);
		backGraphics = backBuffer.getGraphics();
		backGraphics.setFont(DrawUtil.font);
		BgmPlayer.loadAll();
	}
	
	/**
	 * Stops music when the canvas is hidden. Inside a game (scene 3) it raises prompt 3, elsewhere
	 * prompt 4; drawDialog words stages 3 and 4 as the continue and exit questions.
	 */
	public final void hideNotify() {
		BgmPlayer.stop2();
		if (TileGame.scene == 3) {
			this.state.showPrompt((byte) 3);
		} else {
			this.state.showPrompt((byte) 4);
		}
	}

	public final void showNotify() {}

	/**
	 * Game loop: one key, then release handling, timers and a repaint each pass; it ends when
	 * GameMidlet.running turns false.
	 */
	public final void run() {
    
        while (GameMidlet.running) { 
            long currentTime = System.currentTimeMillis();
            
            // 处理按键
            if (!transitioning) {
				if (pendingKey != 0) {
					
					// While a prompt is up it takes every key; timed messages (stages 10 and 11)
					// close on any key.
					if (state.busy) {
						if (state.stage == 10 || state.stage == 11) {
							// 提示信息显示时按键直接关闭
							state.busy = false;
						} else {
							// 对话框按键处理
							switch (pendingKey) {
							case KEY_NUM5:
							case -5: // OK
							case -6: // 软键
								// Confirm keys let the game model act on the prompt's current
								// choice.
								state.processAction();
								break;
							case KEY_NUM4:
							case -3: // 左
								// Left and right move subPhase within 0..subState-1 and keep
								// dialogAnim's frame in step with it.
								if (state.subPhase > 0) {
									state.subPhase--;
									dialogAnim.setFrame(dialogAnim.frame - 1);
								}
								break;
							case KEY_NUM6:
							case -4: // 右
								if (state.subPhase < state.subState - 1) {
									state.subPhase++;
									dialogAnim.setFrame(dialogAnim.frame + 1);
								}
								break;
							}
						}
					} else {
						switch (TileGame.scene) {

						case 2: // 主菜单
							// While menuBlocked is set, the main menu ignores all keys.
							if (menuBlocked) break;
							switch (pendingKey) {
							case KEY_NUM4: case -3: // 左/4
								menuIndex--;
								if (menuIndex < 0) menuIndex = (byte)(menuItems.length - 1);
								break;
							case KEY_NUM6: case -4: // 右/6
								menuIndex++;
								if (menuIndex >= menuItems.length) menuIndex = 0;
								break;
							case KEY_NUM5: case -5: case -6: // OK/5/软键确认 
								if (menuIndex == 0) setScene((byte)4); // 开始游戏
								else if (menuIndex == 1) { // 继续游戏
									// Continue uses the same path as a quick game: mode 2, the
									// saved seat and mode (8 and 1 if none), then the loading
									// scene.
									state.startMode = 2;
									if (savedLevel == -1) {
										savedLevel = 8;
										savedMode = 1;
									}
									currentSeat = savedLevel;
									state.mode = savedMode;
									openScene((byte)3);
								} else if (menuIndex == 2) setScene((byte)18); // 游戏设置
								else if (menuIndex == 3) setScene((byte)16); // 游戏帮助
								else if (menuIndex == 4) setScene((byte)17); // 游戏关于
								else if (menuIndex == 5) state.showPrompt((byte)4); // 退出游戏
								break;
							}
							break;
						
						case 3: // 游戏中
							// Input is frozen while paused and while an item animation is pending.
							if (paused || pendingProp >= 0) break;
							switch (pendingKey) {
							case -7: // 道具使用界面
								setScene((byte)13);
								break;
							case -6: // 游戏内菜单
								setScene((byte)24);
								break;
							case KEY_NUM0: // 0键
								state.showHint();
								break;
							case KEY_NUM7: // 7键
								// Passing null is meant to clear the card marks; the cursor goes
								// back to the first card.
								state.markMatching(null);
								state.cursor = 0;
								break;
							case KEY_NUM9: // 9键
								state.toggleSortOrder();
								break;
							case KEY_NUM2: case -1: // 上键选牌
								if (state.busy) break;
								// Cards can be marked or unmarked only in turn state 5, the
								// human's card-play phase.
								if (state.turnState == 5) state.marked[state.cursor] = true;
								break;
							case KEY_NUM8: case -2: // 下键取消选牌
								if (state.busy) break;
								if (state.turnState == 5) state.marked[state.cursor] = false;
								break;
							case KEY_NUM5: case -5: // OK/5
								if (!state.busy) state.handleTurn();
								break;
							case KEY_NUM4: case -3: // 左键
								switch (state.turnState) {
								case 3:
									// In bidding (turn state 3) only 0, meaning pass, and bids
									// above bidLevel are choices. With bidLevel 1 and the cursor
									// on 3, left goes to 2; from 2 it skips 1 and lands on 0.
									for (int i = state.cursor - 1; i >= 0; i--) {
										if (i == 0 || i > state.bidLevel) {
											state.cursor = i;
											break;
										}
									}
									break;
								case 5:			
									// Recording the direction lets updateTimers repeat the move
									// while the key stays down.
									state.heldDirection = 3;
									moveCardCursor();
									break;
								case 7:
									if (bombActive) {
										finalEffect.setFrame(1);
									}
									break;
								}
								break;
							case KEY_NUM6: case -4: // 右键
								switch (state.turnState) {
								case 3:
									// Right looks for the next allowed bid up to 3; from 3 there
									// is none, so the cursor stays.
									for (int i = state.cursor + 1; i < 4; i++) {
										if (i == 0 || i > state.bidLevel) {
											state.cursor = i;
											break;
										}
									}
									break;
								case 5:		
									state.heldDirection = 4;
									moveCardCursor();
									break;
								case 7:
									if (bombActive) {
										finalEffect.setFrame(0);
									}
									break;
								}
								break;
							}
							break;
							
						case 4: // 二级菜单
							switch (pendingKey) {
							case KEY_NUM2: case -1:
								menuCursor--;
								if (menuCursor < 0) menuCursor = 2;
								// The animation frame tracks the cursor so the highlighted item
								// matches.
								selectorAnim.setFrame(menuCursor + 1);
								break;
							case KEY_NUM8: case -2:
								menuCursor++;
								if (menuCursor > 2) menuCursor = 0;
								selectorAnim.setFrame(menuCursor + 1);
								break;
							case KEY_NUM5: case -5: case -6: // OK/5/软键确认
								if (menuCursor == 2) {
									setScene((byte)14); // 道具商店
								} else if (menuCursor == 0) {
									state.startMode = 2;
									if (savedLevel == -1) {
										savedLevel = 8;
										savedMode = 1;
									}
									currentSeat = savedLevel;
									state.mode = savedMode;
									openScene((byte)3);
								} else if (menuCursor == 1) {
									// 关卡模式，首次进入先播放开场剧情
									if (maxLevel == -1) {
										maxLevel = 0;
										setScene((byte)22);
									} else {
										// Later entries go straight to level select with the
										// cursor on the newest open level and seat 8.
										state.startMode = 1;
										levelCursor = maxLevel;
										currentSeat = 8;
										setScene((byte)21);
									}
								}
								break;
							case -7: // 右软键返回
								setScene((byte)2);
								menuCursor = 0;
								break;
							}
							break;

						case 13: // 游戏中使用道具界面
							switch (pendingKey) {
							case KEY_NUM4: case -3:
								selectedProp--;
								if (selectedProp < 0) selectedProp = (byte)(propCounts.length - 1);
								// The cursor animation has one frame per item, indexed by the item
								// number.
								propCursorAnim.setFrame(selectedProp);
								break;
							case KEY_NUM6: case -4:
								selectedProp++;
								if (selectedProp > propCounts.length - 1) selectedProp = 0;
								propCursorAnim.setFrame(selectedProp);
								break;
							case KEY_NUM5: case -5: case -6: // 使用选中道具
								// Using an item lowers its count, never below 0. pendingProp
								// starts the use animation drawn by drawPropAnim on return to
								// scene 3, and the item takes effect only when that animation
								// ends.
								if (!state.canUseItem(selectedProp)) break;
								propCounts[selectedProp]--;
								if (propCounts[selectedProp] < 0) propCounts[selectedProp] = 0;
								pendingProp = selectedProp;
                            	if (propAnimA == null) propAnimA = new AnimState();
                            	propAnimA.setSheet(CardData.sheets[72], pendingProp);
								setScene((byte)3);
								break;
							case -7: // 退回游戏
								pendingProp = -1;
								selectedProp = 0;
								setScene((byte)3);
								break;
							}
							break;
						case 14: // 道具商店
							switch (pendingKey) {
							case KEY_NUM4: case -3: // 左方向键
								// While the quantity box is open, left and right pick Buy (0) or
								// Back (1) rather than moving between items.
								if (buyConfirming) { buyChoice = 0; break; }
								selectedProp--;
								if (selectedProp < 0) selectedProp = (byte)(propCounts.length - 1);
								propCursorAnim.setFrame(selectedProp);
							    break;
							case KEY_NUM6: case -4: // 右方向键
								if (buyConfirming) { buyChoice = 1; break; }
								selectedProp++;
								if (selectedProp > propCounts.length - 1) selectedProp = 0;
								propCursorAnim.setFrame(selectedProp);
							    break;
							case KEY_NUM2: case -1: // 上方向键
								// buyCount stays within 1..99 and within what the byte count can
								// still hold (127).
								if (buyConfirming && buyCount < 99 && propCounts[selectedProp] + buyCount < Byte.MAX_VALUE) buyCount++;
								break;
							case KEY_NUM8: case -2: // 下方向键
								// The quantity never drops below 1.
								if (buyConfirming && buyCount > 1) buyCount--;
								break;
							case KEY_NUM5: case -5: case -6: // 购买/确认
								if (!buyConfirming) {
									// An item is locked only while its propLocked value is nonzero
									// and above maxLevel. With every value 0, nothing is locked. An
									// item held 127 times, the most its byte count holds, is not sold.
									if (propLocked[selectedProp] != 0 && propLocked[selectedProp] > maxLevel || propCounts[selectedProp] >= Byte.MAX_VALUE) break;
										buyConfirming = true;
										buyChoice = 0;
								} else {
									if (buyChoice == 0) {
										// For example, 3 items at 50 each cost 150; with score 90
										// a message shows and the box stays open so the amount can
										// be lowered.
										int total = buyCount * propPrices[selectedProp];
										if (total > score) {
											state.showMessage("积分不足");
										} else {
											propCounts[selectedProp] += buyCount;
											score -= total;
										    buyConfirming = false;
											buyCount = 1;
										}
									} else { // 返回，取消
										buyConfirming = false;
										buyCount = 1;
									}
								}
								break;
							case -7: // 返回
								// Right soft key does nothing while the quantity box is open; only
								// choosing Back inside it closes the box.
								if (buyConfirming) break;
								pendingProp = -1;
								selectedProp = 0;
								setScene((byte)4);
								break;
							}
							break;
						case 15: // 进入游戏前的声音提示
							switch (pendingKey) {
							case -6: // 是
								// Yes turns on background music and starts it before showing the
								// main menu; No only turns it off.
								BgmPlayer.enabled = true;
								BgmPlayer.play(BgmPlayer.mode);
								setScene((byte)2);
								break;
							case -7: // 否
								BgmPlayer.enabled = false;
								setScene((byte)2);
								break;
							}
							break;
							
						case 16: // help
						case 17: // about
							switch (pendingKey) {
							case KEY_NUM4: case -3: // 上一页
								// pageIndex is shared by the help and about pages and cannot go
								// below 0.
								pageIndex--;
								if (pageIndex < 0) pageIndex = 0;
								break;
							case KEY_NUM6: case -4: // 下一页
								String text = TileGame.scene == 16 ? helpText : aboutText;
								String[] pages = DrawUtil.wrapText(text, smallFont, 170);
								// Seven lines per page, rounded up: 15 wrapped lines give (15 - 1)
								// / 7 + 1 = 3 pages, so the last index is 2.
								int totalPages = (pages.length - 1) / 7 + 1;
								pageIndex++;
								if (pageIndex >= totalPages) pageIndex = (byte)(totalPages - 1);
								break;
							case -7: // 右软键返回
								setScene((byte)2);
								break;
							}
							break;
							
						case 18: // option
							switch (pendingKey) {
							case KEY_NUM2: case -1: // 上
								setupCursor--;
								if(setupCursor < 0) setupCursor = 2;
								break;
							case KEY_NUM8: case -2: // 下
								setupCursor++;
								if(setupCursor >= 3) setupCursor = 0;
								break;
							case KEY_NUM5: case -5: case -6: // OK
								if (setupCursor == 0) {
									// The first setting toggles music and starts or stops it at
									// once; the other two only flip their flags.
									BgmPlayer.enabled = !BgmPlayer.enabled;
									if (BgmPlayer.enabled) {
										BgmPlayer.play(BgmPlayer.mode);
									} else {
										BgmPlayer.stop2();
									}
								} else if (setupCursor == 1) {
									optionOneOn = !optionOneOn;
								} else if (setupCursor == 2) {
									optionTwoOn = !optionTwoOn;
								}
								break;
							case -7: // 返回
								setScene((byte)2);
								break;
							}
							break;
							
						case 19:
							// While selectBusy is set, this screen ignores keys.
							if (selectBusy) break;
							switch (pendingKey) {
							case KEY_NUM6: case -4:
								selectBusy = true;
								numberAnim.setFrame(selectedIndex * 3 + 1);
								selectedIndex++;
								if (selectedIndex >= 8) selectedIndex = 0;
								break;
							case KEY_NUM4: case -3:
								selectBusy = true;
								numberAnim.setFrame(selectedIndex * 3 + 2);
								selectedIndex--;
								if (selectedIndex < 0) selectedIndex = 7;
								break;
							case KEY_NUM5: case -5: case -6: // 确认
								// The chosen index becomes the player's seat before moving to
								// scene 20.
								currentSeat = selectedIndex;
								setScene((byte)20);
								break;
							case -7: // 返回
								setScene((byte)4);
								selectedIndex = 0;
								break;
							}
							break;
							
						case 21: // 关卡选择及剧情对话
							switch (pendingKey) {
							case KEY_NUM5: case -5: case -6:
								if (!dialogShowing) { // 打开本关剧情
									// The first confirm loads the dialog for the level under the
									// cursor and starts typing its first line.
									selectedLevel = levelCursor;
									openLevelDialog(selectedLevel);
									dialogShowing = true;
									typeDone = false;
									typedChars = 0;
									break;
								}
								// A confirm while a line is still typing shows it in full; the
								// next confirm moves on.
								if (!typeDone) { typeDone = true; break; }
								if (dialogLineIndex < dialogLines[dialogIndex].length - 5) {
									dialogLineIndex++;
								} else if (dialogIndex < dialogLines.length - 1) {
									dialogIndex++;
									dialogLineIndex = 0;
								} else {
									// After the last line of the last row the game loads.
									openScene((byte)3);
								}
								typeDone = false;
								typedChars = 0;
								break;
							case -7: // 返回
								if (!dialogShowing) setScene((byte)4);
								break;
							case KEY_NUM4: case -3:
							case KEY_NUM2: case -1:
								if (!dialogShowing && levelCursor > 0) {
									levelCursor--;
									// Resetting stepCount shows the level-name popup again for the
									// new level, since drawLevelList shows it while stepCount is
									// 15 or less.
									state.stepCount = 0;
								}
								break;
							case KEY_NUM6: case -4:
							case KEY_NUM8: case -2:
								if (!dialogShowing && levelCursor < maxLevel) {
									levelCursor++;
									state.stepCount = 0;
								}
								break;
							case KEY_NUM0: // 跳过剧情
								if (dialogShowing) {
									// Key 0 skips the rest of the story and loads the game
									// straight away.
									openScene((byte)3);
								}
								break;
							}
							break;
							
						case 24: // 游戏内菜单
							switch (pendingKey) {
							case KEY_NUM2: case -1: // 上
								gameMenuIndex--;
								// menuScrollY follows 90 + 30 * index, so the cursor image lines
								// up with the items drawn in drawGameMenu.
								menuScrollY -= 30;
								if (gameMenuIndex < 0) {
									gameMenuIndex = 3;
									menuScrollY = 180;
								}
								break;
							case KEY_NUM8: case -2: // 下
								gameMenuIndex++;
								menuScrollY += 30;
								if (gameMenuIndex > 3) {
									gameMenuIndex = 0;
									menuScrollY = 90;
								}
								break;
							case KEY_NUM5: case -5: case -6: // 选择
								// 0 returns to the table, 1 opens in-game help (33), 2 goes to the
								// main menu and 3 opens sound settings (34).
								if (gameMenuIndex == 0) {
									setScene((byte)3);
								} else if (gameMenuIndex == 1) {
									setScene((byte)33);
								} else if (gameMenuIndex == 2) {
									setScene((byte)2);
								} else if (gameMenuIndex == 3) {
									setScene((byte)34);
								}
								break;
							}
							break;
						
						case 33: // 游戏内帮助
							switch (pendingKey) {
							case KEY_NUM4: case -3: // 上一页
								gameHelpPage--;
								if (gameHelpPage < 0) gameHelpPage = 0;
								break;
							case KEY_NUM6: case -4: // 下一页
								// Here the scene is always 33, so the page count always comes from
								// helpText, the same text drawGameHelp shows.
								String text = TileGame.scene == 33 ? helpText : aboutText;
								String[] pages = DrawUtil.wrapText(text, smallFont, 170);
								int totalPages = (pages.length - 1) / 7 + 1;
								gameHelpPage++;
								if (gameHelpPage >= totalPages) gameHelpPage = (byte)(totalPages - 1);
								break;
							case -7: // 返回
								setScene((byte)24);
								break;
							}
							break;
						case 34: // 声音设置界面
							switch (pendingKey) {
							case KEY_NUM2: case -1: // 上
								soundOption--;
								soundY -= 30;
								// soundOption wraps over 1-2, with soundY reset to its matching
								// row.
								if (soundOption < 1) {
									soundOption = 2;
									soundY = 150;
								}
								break;
							case KEY_NUM8: case -2: // 下
								soundOption++;
								soundY += 30;
								if (soundOption > 2) {
									soundOption = 1;
									soundY = 120;
								}
								break;
							case KEY_NUM5: case -5: case -6: // OK
								if (soundOption == 1) {
									// 开启音乐
									BgmPlayer.enabled = true;
									BgmPlayer.play(BgmPlayer.mode);
								} else if (soundOption == 2) {
									// 关闭音乐
									BgmPlayer.enabled = false;
									BgmPlayer.stop2();
								}
								break;
							case -7: // 返回
								setScene((byte)24);
								break;
							}
							break;
						}
					}

					// Clearing the key after handling makes each press act once.
					pendingKey = 0;
				}           
            } else {
            	pendingKey = 0;
			}
			
            // 处理按键释放 
            if (pendingKeyRelease != 0 && TileGame.scene == 3 && state.heldDirection != 0) {
            	state.heldDirection = 0;
            	stepCounter = 0;
            }
            // Releases are cleared every frame whether or not they were used.
            pendingKeyRelease = 0;
            updateTimers();
            repaint(0, 0, 240, 320);

            long frameTime = System.currentTimeMillis() - currentTime;
            // Pads each frame to 100 ms, about 10 frames a second; a frame that takes longer runs
            // the next one at once.
            if (frameTime < 100) {
                try {
                    Thread.sleep(100 - frameTime);
                } catch (Exception e) {
                }
            }
        }
    }

	/**
	 * Advances one frame of game time: a running transition takes the whole frame, otherwise the
	 * current scene's counters and game logic step.
	 */
	private void updateTimers() {
		if (transitioning) {
			// transFrame runs from 0 up to transFrames + 1 before a phase ends. When an outgoing
			// phase ends, the scene switches to nextScene and an incoming phase starts in the
			// same mode. When an incoming phase ends, all transition fields are cleared.
			if (transFrame <= transFrames) {
				transFrame++;
				return;
			}
			if (transitionIn) { // 入场完成
				transitioning = false;
				transFrame = 0;
				transFrames = 0;
				transCellW = 0;
				transCellH = 0;
				transStepW = 0;
				transStepI = 0;
				return;
			}
			// 出场完成，跳转
			if (TileGame.nextScene != -1) setScene(TileGame.nextScene);
			startTransition(canvasMode, true);
			return;
		}

		switch (TileGame.scene) {
		case 2: // 菜单	
		case 21: // 关卡选择
		case 14: // 道具商店
		case 13: // 道具使用界面
			// stepCount drives the 8-frame blink and bob effects on these screens.
			state.stepCount++;
			break;
			
		case 4: // 二级菜单
			state.stepCount++;
			break;	
				
		case 15: // 声音提示界面
			state.stepCount++;
			break;
			
		case 3: // 游戏中
			switch (state.turnState) {	
			case 0:
				// Turn state 0 only moves on to dealing.
				state.changeTurnState((byte)1);
				break;
			case 1:	// 发牌阶段
				// Deals one card per frame to the player chosen by nextSeat. That player's phase is
				// capped at bufferLength.
				if (pendingDraws > 0) {
					pendingDraws--;
					lastIndex = state.nextSeat(lastIndex);
					// Capping phase keeps the visible card count from passing the hand's real size
					// even when more deals are left.
					if (state.players[lastIndex].phase < state.players[lastIndex].bufferLength) state.players[lastIndex].phase++;
				} else {
					state.changeTurnState((byte)2);		
				}
				break;
			case 2:
			case 4:
			case 6:
				// Turn states 2, 4 and 6 let each player take one step in turn; after playerCount
				// steps they move to 3, 5 and 7 and the step count restarts.
				if (!state.busy) {
					state.advanceTurn();
					if (state.moveCount < state.playerCount - 1) {
						state.moveCount++;
					} else {
						if (state.turnState == 2) {
							state.changeTurnState((byte)3);
						} else if (state.turnState == 4) {
							state.changeTurnState((byte)5);
						} else if (state.turnState == 6) {
							state.changeTurnState((byte)7);
						}
						state.moveCount = 0;
					}
				}
				break;
			case 3:
			case 5:
			case 7:
				if (!state.busy) {  // 无提示框显示
					// In turn states 3, 5 and 7, AI turns, pending actions and waits advance only
					// while no prompt is showing.
					state.runAiTurn();
					state.tickPending();
					state.tickWait();	
				}
				break;					
			}

			// 按住方向键时连续移动光标
			if (state.heldDirection != 0) {
				// Once a direction has been held for more than 4 frames (about half a second) the
				// cursor moves every frame.
				if (stepCounter > 4) {
					moveCardCursor();
				} else {
					stepCounter++;
				}
			}
			
			// 每隔50帧随机让一个玩家说话
			if (state.chatTimer >= 0) {
				// A negative chatTimer disables chatter. Otherwise a random player speaks every
				// 50 frames (about 5 seconds).
				state.chatTimer++;
				if (state.chatTimer >= 50) {
					state.chatTimer = 0;
					int index = DrawUtil.randomInt(state.playerCount);
					state.players[index].speak(1);
				}
			}
			// Seat 0 is the human player, so only the other seats' speech timers tick.
			for (int i = 1; i < state.players.length; i++) {
				state.players[i].tickDialogue();
			}
			if (!paused) {
				// While paused the send and pass buttons are hidden; otherwise the model decides
				// which one shows.
				state.updatePlayOptions();
			} else {
				sendShown = false;
				passShown = false;
			}
			break;
			
		case 12: // 过渡界面
			// Once the background loader sets ready, entering a game also picks the result
			// animation frame (the level's icon in level mode, else a random 0-3) and starts a new
			// round.
			if (ready) {  
				if (pendingState == 3) {  // 进入游戏	
					if (resultAnim == null) resultAnim = new AnimState();
					resultAnim.assignSheet(CardData.sheets[80]);
					resultAnim.setFrame(state.startMode == 1 ? roleIconIndex[selectedLevel] : DrawUtil.randomInt(4));
					state.newRound();
				} 
				state.setAction(pendingState);
				BgmPlayer.play(BgmPlayer.mode);
			}
			state.stepCount++;
			break;
			
		case 22: // 开场剧情
			state.stepCount++;
			// The opening story runs 150 frames, about 15 seconds, then opens level select at the
			// newest level.
			if (state.stepCount > 150) {
				state.startMode = 1;
				levelCursor = maxLevel;
				setScene((byte)21); // 进关卡选择
			}
			break;
			
		case 23: // 结束剧情
			state.stepCount++;
			// The ending runs about 10 seconds before going back to the main menu through the
			// loading scene.
			if (state.stepCount > 100) {
				openScene((byte)2);
			}
			break;	
		}
	}
	
	/**
	 * Every scene change goes through here: memory is collected, ready is cleared for any loader,
	 * and the model gets the new scene.
	 */
	public final void setScene(byte newState) {
		System.gc();
		ready = false;
		switch (newState) {
		case 30: // 片头
			// The splash scene loads all images on a separate thread so the logos can animate
			// meanwhile.
			new Thread() {
				public final void run() {
					loadAll();
				}
			}.start();
			break;
		}
		state.setAction(newState);
	}
	
	
	/**
	 * Shows the loading scene at once and starts loading newState's images on a background thread;
	 * updateTimers switches to newState once that thread sets ready.
	 */
	public final void openScene(byte newState) {
		setScene((byte)12);
		// 分阶段加载
		switch (newState) {
		case 3:
			// Entering play drops the send and pass images and reloads the game images and sheets;
			// the reload rebuilds them, send and pass included.
			clearSendImages();
			runLoadGame();
			break;
		case 15:
			runLoadSend();
			break;
		default:
			// Leaving play frees the game images and card sheets 0-63 and reloads only the small
			// shared images.
			releaseGameImages();
			runLoadSend();
			break;
		}
		pendingState = newState;
	}
	
	// ==================================================
	
    public final void attach(TileGame tiles, Display display) {
		// Must run before the loop starts, since run and paint read state from the first frame.
		this.state = tiles;
		this.display = display;
        	this.display.setCurrent(this);
        	
        	logoImage = DrawUtil.loadImage("logo");
        	spLogoImage = DrawUtil.loadImage("sp_logo");
        	splashTimer = 0;
        	
        	// The loop thread starts last, after the logo images exist for the splash.
        	new Thread(this).start();
		}
    
    /**
     * Loads the saved record and every image group in turn; the final loadGameImages sets ready.
     */
    public final void loadAll() {
         	loadRecord();  // 积分和关卡
        	// Whatever mode loadRecord read, savedMode is 1 after this call.
        	savedMode = 1;
			loadButtons();
        	loadMenuImages();
        	loadPropImages();
        	loadSendImages();
        	loadMapImages();
        	loadGameImages();
    }
    
	/**
	 * Images used across many scenes: the number font, soft-key buttons and the nine role name
	 * images.
	 */
	private void loadButtons() {
		if (ownedFlags == null) ownedFlags = new byte[9];
		numberImage = DrawUtil.loadImage("number");  // 数字显示
		// 道具按钮
		propBtnImage = DrawUtil.loadImage("propbtn");
		// 退出按钮
		exitBtnImage = DrawUtil.loadImage("exitbtn");
		// 确认按钮
		confirmBtnImage = DrawUtil.loadImage("confirmbtn");
		// 返回按钮
		backBtnImage = DrawUtil.loadImage("backbtn");
        // 名字图片
		roleImages = new Image[9];
		for (int i = 0; i < 9; i++) {
			roleImages[i] = DrawUtil.loadImage("rolename" + i);
		}
	}
		    /**
		     * Loads only the effect sheets listed in animIds and creates an AnimState for each
		     * one. sheetIds receives the other ids in 0..80, so its length is 81 minus
		     * animIds.length. Ids 69 and 73 both fill bombEffect, so whichever comes later in the
		     * list wins. An id with no branch here only prints a message.
		     */
		    private void buildAnims() {
		        // 构建未请求的索引数组
		        Vector indices = new Vector(100);
		        for (int i = 0; i < 81; i++) indices.addElement(new Integer(i));
		        int offset = 0;
		        for (int i = 0; i < animIds.length; i++) {
		            // Each earlier removal shifts later elements left by one, hence the running
		            // offset. For ids 64 and 65, element 64 is removed, then element 65 - 1 = 64,
		            // which now holds 65.
		            indices.removeElementAt(animIds[i] - offset++);
		        }
		        sheetIds = new int[81 - animIds.length];
		        for (int i = 0; i < sheetIds.length; i++) {
		            sheetIds[i] = ((Integer) indices.elementAt(i)).intValue();
		        }
		        // 加载并构建
		        CardData.load("a", animIds);
		        CardUtil.build(CardData.key);
		        // 初始化动画状态
		        for (int i = 0; i < animIds.length; i++) {
		            if (animIds[i] == 73) {
		                bombEffect = new AnimState();
		                bombEffect.setSheet(CardData.sheets[73], 0);
		            } else if (animIds[i] == 71) {
		                springEffect = new AnimState();
		                springEffect.setSheet(CardData.sheets[71], 0);
		            } else if (animIds[i] == 69) {
		                bombEffect = new AnimState();
		                bombEffect.setSheet(CardData.sheets[69], 0);
		            } else if (animIds[i] == 68) {
		                finalEffect = new AnimState();
		                finalEffect.setSheet(CardData.sheets[68], 0);
		            } else if (animIds[i] == 77) {
		                rocketAnim = new AnimState();
		                rocketAnim.setSheet(CardData.sheets[77], 0);
		            } else if (animIds[i] == 76) {
		            	rollAnim = new AnimState();
		            	rollAnim.setSheet(CardData.sheets[76], 0);
		            } else if (animIds[i] == 74) {
		                trickAnim = new AnimState();
		                trickAnim.setSheet(CardData.sheets[74], 0);
		            } else if (animIds[i] == 72) {  // 道具使用动画
		                propAnimA = new AnimState();
		                // When drawPropAnim rebuilds this, selectedProp still equals pendingProp,
		                // so the frame matches the item being used.
		                propAnimA.setSheet(CardData.sheets[72], selectedProp);
		            } else if (animIds[i] == 67) {  // 道具选择光标
		                propCursorAnim = new AnimState();
		                propCursorAnim.setSheet(CardData.sheets[67], selectedProp);
		            } else if (animIds[i] == 66) {
		                quickSelectAnim = new AnimState();
		                quickSelectAnim.setSheet(CardData.sheets[66], menuCursor + 1);
		                quickSelectBaseAnim = new AnimState();
		                quickSelectBaseAnim.setSheet(CardData.sheets[66], 0);
		            } else if (animIds[i] == 65) {  // 二级菜单动画
		                selectorAnim = new AnimState();
		                selectorAnim.setSheet(CardData.sheets[65], menuCursor + 1);
		                selectorBaseAnim = new AnimState();
		                selectorBaseAnim.setSheet(CardData.sheets[65], 0);
		            } else if (animIds[i] == 64) {
		                trumpAnim = new AnimState();
		                // Each main menu item owns three frames of this sheet, starting at
		                // menuIndex * 3.
		                trumpAnim.setSheet(CardData.sheets[64], menuIndex * 3);
		            } else if (animIds[i] == 80) {
		                loadingAnim = new AnimState();
		                loadingAnim.setSheet(CardData.sheets[80], 0);
		            } else {
		            	System.out.println("加载出错!动画不存在!");
		            }
		        }
		    }
		    /**
		     * Loaded once; a set propBuyImage means the whole group is present.
		     */
		    private void loadPropImages() {
		    	if (propBuyImage != null) return;
		    	propBuyImage = DrawUtil.loadImage("propbuy");
		    	buyNumImage = DrawUtil.loadImage("buynum");
				backButtons = new Image[2];
				backButtons[0] = DrawUtil.loadImage("back0");
				backButtons[1] = DrawUtil.loadImage("back1");
				buyButtons = new Image[2];
				buyButtons[0] = DrawUtil.loadImage("buy0");
				buyButtons[1] = DrawUtil.loadImage("buy1");
		    	propImages  = new Image[9];
				propNameImages  = new Image[9];
		        for (int i = 0; i <propImages.length; i++) {
		        	propImages[i] = DrawUtil.loadImage("prop" + i);
		        	propNameImages[i] = DrawUtil.loadImage("propname" + i);
		        }
				
		        selectImages  = new Image[2];
				for (int i = 0; i <selectImages.length; i++) {
					selectImages[i] = DrawUtil.loadImage("propselected" + i);
				}
		        propNumberImage = DrawUtil.loadImage("propnumber");
		        arrowUpImage = DrawUtil.loadImage("arrowup");
		        arrowDownImage = DrawUtil.loadImage("arrowdown");
		    }
		    
			/**
			 * Small images shared by play and level select; setting ready tells the loading scene
			 * it may move on.
			 */
			public final void loadSendImages() {
		    	sendBtnImage = DrawUtil.loadImage("send");
		    	passBtnImage = DrawUtil.loadImage("pass");
				levelNameFrame = DrawUtil.loadImage("mapnameframe");
				ready = true;
			}
			private void runLoadSend() {
				new Thread() {
					public final void run() {
						loadSendImages();
					}
				}.start();
			}
			/**
			 * Entering play drops these two images; loadGameImages loads them again before setting
			 * ready.
			 */
			private void clearSendImages() {
		    	sendBtnImage = null;
		    	passBtnImage = null;
		    }
		    
		    /**
		     * Loaded on the first sound-prompt paint; a set speakerImages means the group is
		     * present.
		     */
		    private void loadMusicImages() {
				if (speakerImages != null) return;
				speakerImages = new Image[2];
				speakerImages[0] = DrawUtil.loadImage("speaker0");
				speakerImages[1] = DrawUtil.loadImage("speaker1");
				yesImages = new Image[2];
				yesImages[0] = DrawUtil.loadImage("yes0");
				yesImages[1] = DrawUtil.loadImage("yes1");
				noImages = new Image[2];
				noImages[0] = DrawUtil.loadImage("no0");
				noImages[1] = DrawUtil.loadImage("no1");
				musicWordImage = DrawUtil.loadImage("musicword");
		    }
		    
		    /**
		     * Loaded once, guarded by menuBgImage; setupOptionImages holds a normal and a selected
		     * image for each of the three settings.
		     */
		    private void loadMenuImages() {
				if (menuBgImage != null) return;
            	musicSelectImage = DrawUtil.loadImage("musicselect"); // 菜单光标贴图
            	menuBgImage = DrawUtil.loadImage("fengmian"); // 菜单背景贴图
            	helpBgImage = DrawUtil.loadImage("helpbg"); // 帮助页背景贴图
            	aboutBgImage = DrawUtil.loadImage("aboutbg"); // 关于页背景贴图
            	pageArrowImage = DrawUtil.loadImage("pagearrow"); // 页面左右箭头贴图
				setupBarImages = new Image[2];
				for (int i = 0; i < setupBarImages.length; i++) {
					setupBarImages[i] = DrawUtil.loadImage("setupbar" + i); // 0=不选中 1=选中
				}
				setupOptionImages = new Image[3][2];
				for (int s = 0; s < setupOptionImages.length; s++) {
					for (int i = 0; i < setupOptionImages[s].length; i++) {
						setupOptionImages[s][i] = DrawUtil.loadImage("setup" + s + "_" + i);
					}
				}
				onImages = new Image[2];
				offImages = new Image[2];
				for (int i = 0; i < 2; i++) {
					onImages[i] = DrawUtil.loadImage("on" + i); // 打开开关图
					offImages[i] = DrawUtil.loadImage("off" + i); // 关闭开关图
				}
		    }
		    
		    /**
		     * Level-map and story dialog images, loaded once and guarded by levelBadges.
		     */
		    private void loadMapImages() {
				if (levelBadges != null) return;
				numberImage = DrawUtil.loadImage("number");
				seatRoleImages = new Image[9];
				for (int i = 0; i < seatRoleImages.length; i++) {
					seatRoleImages[i] = DrawUtil.loadImage("role" + i); // role0 ~ role8
				}
				levelBadges = new Image[3];
				for (int i = 0; i < 3; i++) {
					levelBadges[i] = DrawUtil.loadImage("mapflag" + i);
				}
				levelArrowImage = DrawUtil.loadImage("maparrow"); // 关卡箭头图
				levelModeImage = DrawUtil.loadImage("mapmode0");
				dialogFrames = new Image[2]; // 剧情对话框2帧
				for (int i = 0; i < 2; i++) {
					dialogFrames[i] = DrawUtil.loadImage("dialogframe" + i);
				}
				skipDialogImage = DrawUtil.loadImage("skipdialog"); // 跳过提示图
				dialogBtnImage = DrawUtil.loadImage("dialogbtn"); // 对话框按钮图
		    }
		    
			private void runLoadGame() {
				new Thread() {
					public final void run() {
						loadGameImages();
					}
				}.start();
			}
			
			/**
			 * Runs on a loader thread; it must set ready last so the loading scene enters play
			 * only after every image and sheet exists.
			 */
			public final void loadGameImages() {
				leftNumImage = DrawUtil.loadImage("leftnum");
				wordImage = DrawUtil.loadImage("word");
				lordIconImage = DrawUtil.loadImage("ui_lord");
				elseArrowImage = DrawUtil.loadImage("else_arrow");
				cardBackImage = DrawUtil.loadImage("card_back");
				anteImage = DrawUtil.loadImage("ante");
				multipleImage = DrawUtil.loadImage("multiple");
				DrawUtil.loadImage("seat");
				dialogImage = DrawUtil.loadImage("dialog"); 
				resultNumberImages = DrawUtil.loadImage("resultnumber");
				DrawUtil.loadImage("topbar");
				gameBackImage = DrawUtil.loadImage("gameback");

            	// Sheets 0-63 are the card and stack images drawn by drawCardAt and
            	// drawOpponentCards.
            	sheetIds = new int[64];  // 前64个图集
            	for (int i = 0; i < 64; i++) sheetIds[i] = i;
        	CardData.load("a", sheetIds);
        	CardUtil.build(CardData.key);
            	// Requests all 17 effect ids. Ids 70, 75, 78 and 79 have no branch in buildAnims,
            	// and 73 is listed after 69, so bombEffect ends on sheet 73.
            	animIds = new int[]{  // 特效动画
                64, 65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 76, 77, 78, 79, 80 };
            	buildAnims();
            	
            	infoAnim = new AnimState();

				ready = true;            
			}
			
			/**
			 * Frees play images and card sheets 0-63; effect AnimStates stay, and the next
			 * loadGameImages rebuilds them.
			 */
			private void releaseGameImages() {
				 leftNumImage = null;
				 wordImage = null;
				 lordIconImage = null;
				 elseArrowImage = null;
				 cardBackImage = null;
				 anteImage = null;
				 multipleImage = null;
				 dialogImage = null;
				 resultNumberImages = null;
				 gameBackImage = null;
				releaseIds = new int[64];
				for (int i = 0; i < 64; i++) releaseIds[i] = i;
			CardData.release(releaseIds);
			 }

		/**
		 * Only records the code; the loop thread does the work on its next frame.
		 */
		public final void keyPressed(int keyCode) {
        	pendingKey = keyCode;
   	}
		
		
	public final void keyReleased(int keyCode) {
		pendingKeyRelease = keyCode; // 记录松开的按键
	}
    
   /**
    * Moves the hand cursor one card and wraps at both ends: with 17 cards, left from 0 goes to 16
    * and right from 16 goes to 0.
    */
   private void moveCardCursor() {
		if (this.state.turnState == 5) {
			switch (state.heldDirection) {
			case 3: // 左
				if (state.cursor > 0) {
					state.cursor--;
				} else {
					state.cursor = state.players[0].bufferLength - 1;
				}
				break;
			case 4: // 右
				if (state.cursor < state.players[0].bufferLength - 1) {
					state.cursor++;
				} else {
					state.cursor = 0;
				}
				break;
			}
		}
   }
	
	// 绘制 ============================================================
    
	public final void paint(Graphics g) {
		
		g.setColor(0x000000);
		g.fillRect(0, 0, 240, 320);
		// The screen gets the previous paint's buffer before the buffer is cleared and redrawn, so
		// what shows lags by one paint.
		g.drawImage(backBuffer, 0, 0, 0);
		backGraphics.setColor(0x000000);
		backGraphics.fillRect(0, 0, 240, 320);
		
		switch (TileGame.scene) {
				
        case 2: // 主菜单	
       		drawMainMenu(g);
			break;
			
        case 3: // 游戏中
			// Play layers go bottom to top: table, counters, bottom cards, opponent stacks,
			// characters, hand, bid options, landlord icon, last play, buttons, speech, then
			// effects.
			DrawUtil.drawImageAlpha(backGraphics, tableBackImage, 0, 320, 0x24);
			DrawUtil.drawImageAt(backGraphics, gameBackImage, 0, 0);
			// 退出按钮
			DrawUtil.drawImageAlpha(backGraphics, exitBtnImage, 250, 330, 0x28);
			// 道具按钮
			DrawUtil.drawImageAlpha(backGraphics, propBtnImage, 0, 320, 0x24);
			drawCounters();
			drawBottomCards();
			drawOpponentCards();
			// 各角色
			for (int i = 1; i < state.playerCount; i++) {
				state.players[i].render(backGraphics);
			}
			drawHandCards();
			// 叫分选项
			switch (state.turnState) {
			case 3: 
				if (!state.redraw && state.currentPlayer == 0) {
					drawBidOptions();
				}
				break;
			}
			drawLordIcon();
			drawLastPlayed();
			if (sendShown) {
				DrawUtil.drawImageAlpha(backGraphics, sendBtnImage, 120, 220, 0x03);
			} else if (passShown) {
				DrawUtil.drawImageAlpha(backGraphics, passBtnImage, 120, 220, 0x03);				
			}
			// 对话气泡
			for (int i = 1; i < state.players.length; i++) {
				if (state.players[i].dialogue != null) {
					drawSpeech(i, state.players[i].dialogue);
				}
			}
			if (state.bombPlayed) {
				// The bomb roll sheet is built on first need and released once the animation
				// finishes, which also clears bombPlayed.
				if (!rollInit) {
					animIds = new int[]{76};
        			buildAnims();
        			rollInit = true;
				}
				rollAnim.draw(backGraphics, 120, 160, false);
				if (rollAnim.advance()) {  // 动画结束后释放
					state.bombPlayed = false;
					releaseIds = new int[]{76};
					CardData.release(releaseIds);
					rollInit = false;
				}
			}
			// The item use animation covers the table until it finishes and applies the item.
			if (pendingProp >= 0) drawPropAnim();
			// 结算
			if (state.inputBlocked) {
				delayCounter++;
				if (delayCounter >= 10) {
					drawReveal();
				}
			}
			break;
			
        case 4: // 二级菜单
       		drawSecondMenu();
			break;
		case 12: // 过渡
			loadingAnim.draw(backGraphics, 120, 160, false);
			break;
		case 13: // 道具使用界面
			drawPropSelectStage();
			break;
		case 14: // 道具商店
			drawShop();
			break;
		case 15: // 进入游戏前声音设置提示
			drawSoundPrompt();
			break;
		case 16: // 游戏帮助
			drawHelp();
			break;
		case 17: // 游戏关于
			drawAbout();
			break;
		case 18: // 游戏设置
			drawSettings();
			break;
		case 20:
			drawSeatSelect();
			break;
		case 21: // 关卡
			drawLevelList();
			break;
		case 22: // 开场剧情
			drawOpeningStory();
			break;
		case 23: // 结束剧情
			drawEnding();
			break;
		case 24: // 游戏内菜单
			drawGameMenu();
			break;
		case 30: // 片头
			drawSplash();
			break;
		case 33: // 游戏内帮助
			drawGameHelp();
			break;
		case 34: // 声音设置
			drawSoundSettings();
			break;
		}
				
        // Prompts draw over any scene and the transition mask draws over everything, prompts
        // included.
        if (state.busy)	drawDialog();
		drawTransition();
	}
	
	/**
	 * Draws a card face through the shared infoAnim. In mode 2 two card values share one sheet:
	 * card 7 uses sheet (7 - 1) >> 1 = 3, not 6. frameIdx 0 is normal, 1 marked, 2 played.
	 */
	private void drawCardAt(int card, int x, int y, int frameIdx) {
		int sheetIndex = card - 1;
		if (state.mode == 2) {
			sheetIndex = card - 1 >> 1;
		}
		infoAnim.setSheet(CardData.sheets[sheetIndex], frameIdx);
		infoAnim.draw(backGraphics, x, y, false);
	}
	
	// 提示框
	private void drawDialog() {
		// Draws the prompt for state.stage. Stages 10 and 11 close by themselves after more than
		// 10 paints, by falling out of the switch to the reset below.
		dialogAnim.draw(backGraphics, 120, 180, false);
		switch (state.stage) {
		case 2:
			DrawUtil.drawShadowText(backGraphics, "使用平底锅？", 120, 190, 0xFFFFFF, 0, 17);
			return;
		case 3:
			DrawUtil.drawShadowText(backGraphics, "继续游戏？", 120, 190, 0xFFFFFF, 0, 17);
			return;
		case 4:
			DrawUtil.drawShadowText(backGraphics, "确认退出？", 120, 190, 0xFFFFFF, 0, 17);
			return;
		case 10:
			DrawUtil.drawShadowText(backGraphics, state.message, 120, 170, 0xFFFFFF, 0, 17);
			state.messageTimer++;
			if (state.messageTimer > 10) {
				break;
			}
			return;
		case 11: {
			// Stage 11 wraps its message at 90 px and shows the first two lines on the panel.
			String[] lines = DrawUtil.wrapText(state.message, DrawUtil.font, 90);
			DrawUtil.drawShadowText(backGraphics, lines[0], 75, 142, 0xFFFFFF, 0, 0);
			DrawUtil.drawShadowText(backGraphics, lines[1], 75, 162, 0xFFFFFF, 0, 0);
			state.messageTimer++;
			if (state.messageTimer > 10) {
				break;
			}
			return;
		}
		default:
			return;
		}
		// 提示显示超时后关闭
		state.messageTimer = 0;
		state.busy = false;
	}

	// 底分与倍数
	private void drawCounters() {	
		numberImage = DrawUtil.loadImage("number");
		DrawUtil.drawNumber(backGraphics, numberImage, state.bidLevel, 140, 15, 8, 0, 1, false);
		if(counterDigits == null){
			counterDigits = new int[2];
			counterDigits[0] = 0;
			counterDigits[1] = 11;
		}
		// 倍数拆成两位数字
		int[] multi = new int[2];
		if (state.multiplier < 10) {
			multi[0] = 0;
			multi[1] = (state.multiplier);
		} else {  		
			String str = Integer.toString(state.multiplier);
			multi[0] = str.charAt(0) - 48;
			multi[1] = str.charAt(1) - 48;
		}
		
		// 每位数字逐像素滚动到目标位置
		if(firstCounterDraw){
			counterDigits[0] = multi[0] * 14;  
			counterDigits[1] = multi[1] * 14;  
			firstCounterDraw = false;
		}else{
			for(int i = 0; i < 2; i++){
				if(counterDigits[i] != multi[i] * 14){  
					counterDigits[i]++;  
					if(counterDigits[i] > 140){  
						counterDigits[i] = 0;  
					}
				}
			}
		}
		// 第1位
		DrawUtil.drawImageClipped(backGraphics, multipleImage, 125, 27, 0, (counterDigits[0]), 13, 14);
		// 超出图片底部的部分
		if (counterDigits[0] > (multipleImage.getHeight()-14)) {  
			DrawUtil.drawImageClipped(backGraphics, multipleImage, 125, 27, 0, (counterDigits[0]-multipleImage.getHeight()), 13, 14);  
		}
		// 第2位
		DrawUtil.drawImageClipped(backGraphics, multipleImage, 135, 27, 0, (counterDigits[1]), 13, 14);
		if (counterDigits[1] > (multipleImage.getHeight()-14)) {  
			DrawUtil.drawImageClipped(backGraphics, multipleImage, 135, 27, 0, (counterDigits[1]-multipleImage.getHeight()), 13, 14);  
		}
		DrawUtil.drawNumber(backGraphics, numberImage, state.players[0].score, 122, 42, 8, 1, 0, false);
	}	

	// 底牌
	private void drawBottomCards() {
		// Bottom cards are 16 px apart, or 10 px in mode 2, starting at x 90.
		int gap = 16;  
		if (state.mode == 2) gap = 10;
		
        switch(state.turnState) {
        // Backs show until bidding ends (turn states 1-3); faces show from state 4 on.
        case 1:  // 底牌背面
        case 2:  
        case 3:
        	for(int i=0; i<state.bottomCards.length; i++){
        		DrawUtil.drawImageAt(backGraphics, cardBackImage, 90+ gap*i, 68);
        	}
        	break;
        	
        case 4:  // 底牌正面
        case 5:
        case 6: 
        case 7: 
	    	for(int i=0; i<state.bottomCards.length; i++){
	    		drawCardAt(state.bottomCards[i], 90+ gap*i, 68, 0); 
			} 
			break;
			
          	default:
              break;
          	}
	}
		
		
	// 对话气泡
  private void drawSpeech(int playerIndex, String text) {
        // Only seats 1 and 2 get bubbles; seat 1's bubble is flipped. Text over 7 characters goes
        // on two lines, the first 7 and then the rest.
        switch (playerIndex) {
            case 1:
                DrawUtil.drawImageClippedTransformed(backGraphics, dialogImage, 45, 100, 0, 0, 150, 89, DirectGraphics.FLIP_HORIZONTAL);
                if (text.length() > 7) {
                    DrawUtil.drawText(backGraphics, text.substring(0, 7), 54, 123, 0, 0x00FF6381);  // 文字上
                    DrawUtil.drawText(backGraphics, text.substring(7, text.length()), 54, (120) + 23, 0, 0x00FF6381);  // 文字下
                } else {
                    DrawUtil.drawText(backGraphics, text, 54, (120) + 20, 0, 0x00FF6381);
                }
                break;
            case 2:
                DrawUtil.drawImageClipped(backGraphics, dialogImage, 33, 100, 0, 0, 150, 89);
                if (text.length() > 7) {
                    DrawUtil.drawText(backGraphics, text.substring(0, 7), 40, 123, 0, 0x00FF6381);  // 文字上
                    DrawUtil.drawText(backGraphics, text.substring(7, text.length()), 40, (120) + 23, 0, 0x00FF6381);  // 文字下
                } else {
                    DrawUtil.drawText(backGraphics, text, 40, (120) + 20, 0, 0x00FF6381);
                }
                break;
        }
    }
		// 结算表
		private void drawPlayers(int count) {
			// Rows are 23 px apart. Row 0 is the human and always uses role image 8; the other
			// rows use each player's role. Score change is the only column drawn with the sign
			// flag set.
			for (int i = 0; i < count; i++) {
				DrawUtil.drawImageAlpha(backGraphics, i == 0 ? roleImages[8] : roleImages[state.players[i].role], 30, 153 + 23 * i, 20); 			
				DrawUtil.drawNumber(backGraphics, resultNumberImages, state.bidLevel, 85, 156 + 23 * i, 8, 0, 2, false);
				DrawUtil.drawNumber(backGraphics, resultNumberImages, state.multiplier, 120, 156 + 23 * i, 8, 0, 2, false);
				DrawUtil.drawNumber(backGraphics, resultNumberImages, state.players[i].scoreChange, 156, 156 + 23 * i, 8, 0, 2, true);
				DrawUtil.drawNumber(backGraphics, resultNumberImages, state.players[i].score, 193, 156 + 23 * i, 8, 0, 2, false);
			}

		}

	// 结算动画与结算表
	private void drawReveal() {
		// Loads the spring effect and a second effect picked by players[0].outcome: sheet 69 for
		// outcome 0, sheet 73 otherwise.
		if (!revealInit) {
			if (state.players[0].outcome == 0) {
				animIds = new int[]{71, 69};
			} else {
				animIds = new int[]{71, 73};
			}
			buildAnims();
			revealInit = true;
		}
		springEffect.draw(backGraphics, 120, 160, false);
		// When the first pass of springEffect ends it is held on frame 1, and the result rows
		// start.
		if (springEffect.advance() && springEffect.frame == 0) {
			springEffect.setFrame(1);
			revealCount = 0;
			effectActive = true;
		}
		if (effectActive) {
			bombEffect.draw(backGraphics, 120, 160, false);
			if (bombEffect.advance() && bombEffect.frame == 0) {
				bombEffect.setFrame(1);
			}
			if (revealCount >= 0) {
				// One more row appears each paint until all playerCount rows show.
				revealCount++;
				if (revealCount >= state.playerCount) {
					revealCount = (byte) state.playerCount;
				}
				drawPlayers(revealCount);
				bombActive = true;
			}
			// A cleared level adds the trick animation on top of the results.
			if (state.levelCleared) {
				if (!trickShown) {
					animIds = new int[]{74};
					buildAnims();
					trickShown = true;
				}
				trickAnim.draw(backGraphics, 120, 160, false);
				if (trickAnim.advance() && trickAnim.frame == 0) {
					trickAnim.setFrame(0);
				}
			}
		}
		// The final effect is built once; left/right in turn state 7 switch its frame.
		if (bombActive) {
			if (!bombInit) {
				animIds = new int[]{68};
				buildAnims();
				bombInit = true;
			}
			finalEffect.draw(backGraphics, 120, 160, false);
		}
	}

	// 道具使用动画
	private void drawPropAnim() {
		if (!propAnimLoaded) {
			animIds = new int[]{72};
			buildAnims();
			propAnimLoaded = true;
		}
		propAnimA.draw(backGraphics, 120, 160, false);
		// The item takes effect only when its animation ends; the sheet is then released and
		// pendingProp cleared, which unfreezes game keys.
		if (propAnimA.advance()) {
			state.useItem(pendingProp);
			releaseIds = new int[]{72};
			CardData.release(releaseIds);
			propAnimLoaded = false;
			pendingProp = -1;
			selectedProp = 0;
		}
	}

	// 道具使用界面
	private void drawPropSelectStage() {
		propCursorAnim.draw(backGraphics, 120, 160, false);
		DrawUtil.drawImageAlpha(backGraphics, backBtnImage, 245, 330, 40);
		DrawUtil.drawImageAlpha(backGraphics, confirmBtnImage, -2, 325, 36);
		DrawUtil.drawImageAlpha(backGraphics, propNameImages[selectedProp], 120, 168, 17);
		for (int i = 0; i < propCounts.length; i++) {
			if (selectedProp == i) {
				// The selection frame alternates between two images, the first for 2 of every 8
				// frames, giving a blink.
				if (state.stepCount % 8 < 2) {
					DrawUtil.drawImageAlpha(backGraphics, selectImages[0], slotPositions[i][0] + 13, slotPositions[i][1] + 3, 3);
				} else {
					DrawUtil.drawImageAlpha(backGraphics, selectImages[1], slotPositions[i][0] + 16, slotPositions[i][1] + 3, 3);
				}
			}
			DrawUtil.drawNumber(backGraphics, propNumberImage, propCounts[i], slotPositions[i][0] + 8, slotPositions[i][1] + 7, 7, 0, 0, false);
		}
		// Items the model refuses right now get a not-available suffix added to their description.
		String text = state.canUseItem(selectedProp) ? propNames[selectedProp]
				: propNames[selectedProp] + "（暂不可用）";
		String[] lines = DrawUtil.wrapText(text, smallFont, 160);
		for (int i = 0; i < lines.length; i++) {
			DrawUtil.drawShadowText(backGraphics, lines[i], 43, 235 + i * 18, 0xFFEDA1, 0, 0);
		}
	}

	// 道具商店
	private void drawShop() {
		propCursorAnim.draw(backGraphics, 120, 160, false);
		DrawUtil.drawImageAlpha(backGraphics, propBuyImage, 0, 0, 0);
		DrawUtil.drawImageAlpha(backGraphics, backBtnImage, 245, 330, 40);
		DrawUtil.drawImageAlpha(backGraphics, confirmBtnImage, -2, 325, 36);
		DrawUtil.drawImageAlpha(backGraphics, propNameImages[selectedProp], 120, 168, 17);
		for (int i = 0; i < propCounts.length; i++) {
			if (selectedProp == i) {
				if (state.stepCount % 8 < 2) {
					DrawUtil.drawImageAlpha(backGraphics, selectImages[0], slotPositions[i][0] + 13, slotPositions[i][1] + 3, 3);
				} else {
					DrawUtil.drawImageAlpha(backGraphics, selectImages[1], slotPositions[i][0] + 16, slotPositions[i][1] + 3, 3);
				}
			}
			DrawUtil.drawNumber(backGraphics, propNumberImage, propCounts[i], slotPositions[i][0] + 8, slotPositions[i][1] + 7, 7, 0, 0, false);
		}
		String text = propNames[selectedProp];
		// A lock suffix appears under the same maxLevel comparison used to block buying.
		if (propLocked[selectedProp] > 0 && propLocked[selectedProp] > maxLevel) {
			text = text + "（未启）";
		}
		String[] lines = DrawUtil.wrapText(text, smallFont, 160);
		for (int i = 0; i < lines.length; i++) {
			DrawUtil.drawShadowText(backGraphics, lines[i], 43, 235 + i * 18, 0xFFEDA1, 0, 0);
		}
		DrawUtil.drawNumber(backGraphics, numberImage, propPrices[selectedProp], 68, 9, 8, 1, 0, false);
		DrawUtil.drawNumber(backGraphics, numberImage, score, 44, 33, 8, 1, 0, false);
		// The quantity box dims the shop and swaps the Buy and Back images according to buyChoice.
		if (buyConfirming) { // 购买数量确认框
			DrawUtil.fillAlphaRect(backGraphics, 0, 0, 240, 320, 0x60000000);
			DrawUtil.drawImageAlpha(backGraphics, buyNumImage, 22, 110, 0);
			DrawUtil.drawImageAlpha(backGraphics, propImages[selectedProp], 61, 148, 3);
			DrawUtil.drawNumber(backGraphics, numberImage, buyCount, 185, 143, 8, 1, 2, false);
			DrawUtil.drawImageAlpha(backGraphics, arrowUpImage, 177, 120, 0);
			DrawUtil.drawImageAlpha(backGraphics, arrowDownImage, 177, 159, 0);
			if (buyChoice == 1) {
				DrawUtil.drawImageAlpha(backGraphics, buyButtons[0], 80, 183, 0);
				DrawUtil.drawImageAlpha(backGraphics, backButtons[1], 122, 181, 0);
			} else {
				DrawUtil.drawImageAlpha(backGraphics, buyButtons[1], 80, 181, 0);
				DrawUtil.drawImageAlpha(backGraphics, backButtons[0], 124, 183, 0);
			}
		}
	}

	private void drawHelp() {
		DrawUtil.drawImageAlpha(backGraphics, helpBgImage, 113, 160, 3);
		DrawUtil.drawImageClipped(backGraphics, pageArrowImage, 99, 260, 0, 0, 7, 7);
		DrawUtil.drawImageClipped(backGraphics, pageArrowImage, 146, 260, 7, 0, 7, 7);
		DrawUtil.drawImageAlpha(backGraphics, backBtnImage, 245, 325, 40);
		String[] lines = DrawUtil.wrapText(helpText, smallFont, 170);
		int totalPages = (lines.length - 1) / 7 + 1;
		String pageText = (pageIndex + 1) + "/" + totalPages;
		DrawUtil.drawText(backGraphics, pageText, 125, 255, 17, 0);
		for (int i = 0; i < 7; i++) {
			if (lines.length > pageIndex * 7 + i) {
				DrawUtil.drawText(backGraphics, lines[pageIndex * 7 + i], 36, 55 + 22 * i, 0, 0x8E5A2A);
			}
		}
	}

	private void drawAbout() {
		DrawUtil.drawImageAlpha(backGraphics, helpBgImage, 113, 160, 3);
		DrawUtil.drawImageAlpha(backGraphics, aboutBgImage, 6, 215, 0);
		DrawUtil.drawImageClipped(backGraphics, pageArrowImage, 99, 260, 0, 0, 7, 7);
		DrawUtil.drawImageClipped(backGraphics, pageArrowImage, 146, 260, 7, 0, 7, 7);
		DrawUtil.drawImageAlpha(backGraphics, backBtnImage, 245, 325, 40);
		// The about screen pages its text the same way as help, sharing pageIndex.
		String[] lines = DrawUtil.wrapText(aboutText, smallFont, 170);
		int totalPages = (lines.length - 1) / 7 + 1;
		String pageText = (pageIndex + 1) + "/" + totalPages;
		DrawUtil.drawText(backGraphics, pageText, 125, 255, 17, 0);
		for (int i = 0; i < 7; i++) {
			if (lines.length > pageIndex * 7 + i) {
				DrawUtil.drawText(backGraphics, lines[pageIndex * 7 + i], 36, 55 + 22 * i, 0, 0x8E5A2A);
			}
		}
	}

	// 游戏设置
	private void drawSettings() {
		DrawUtil.drawImageAlpha(backGraphics, tableFeltImage, 120, 160, 3);
		for (int i = 0; i < setupOptionImages.length; i++) {
			// Rows are 40 px apart from y 122. The selected row uses the highlighted images,
			// shifted 17 px right.
			int y = 122 + i * 40;
			boolean on = i == 0 && BgmPlayer.enabled || i == 1 && optionOneOn || i == 2 && optionTwoOn;
			if (i == setupCursor) {
				DrawUtil.drawImageAlpha(backGraphics, setupBarImages[1], 137, y, 3);
				DrawUtil.drawImageAlpha(backGraphics, setupOptionImages[i][1], 121, y, 3);
				DrawUtil.drawImageAlpha(backGraphics, on ? onImages[1] : offImages[1], 163, y, 3);
			} else {
				DrawUtil.drawImageAlpha(backGraphics, setupBarImages[0], 120, y, 3);
				DrawUtil.drawImageAlpha(backGraphics, setupOptionImages[i][0], 104, y, 3);
				DrawUtil.drawImageAlpha(backGraphics, on ? onImages[0] : offImages[0], 146, y, 3);
			}
		}
		DrawUtil.drawImageAlpha(backGraphics, backBtnImage, 245, 325, 40);
	}

	// 进入游戏前的声音提示
	private void drawSoundPrompt() {
		// The prompt's images are loaded on its first paint; the speaker image changes on 2 of
		// every 8 frames.
		loadMusicImages();
		backGraphics.setColor(0);
		backGraphics.fillRect(0, 0, 240, 320);
		if (state.stepCount % 8 != 0 && state.stepCount % 8 != 1) {
			DrawUtil.drawImageAlpha(backGraphics, speakerImages[1], 52, 80, 0);
		} else {
			DrawUtil.drawImageAlpha(backGraphics, speakerImages[0], 52, 80, 0);
		}
		DrawUtil.drawImageAlpha(backGraphics, musicWordImage, 90, 95, 0);
		DrawUtil.drawImageAlpha(backGraphics, yesImages[0], 5, 315, 36);
		DrawUtil.drawImageAlpha(backGraphics, noImages[0], 235, 315, 40);
	}

	private void drawSeatSelect() {
		DrawUtil.drawImageAlpha(backGraphics, trayImage, 0, 0, 0);
		DrawUtil.drawImageAlpha(backGraphics, seatRoleImages[currentSeat], 124, 174, 33);
		DrawUtil.drawImageAlpha(backGraphics, iconImages[iconIndex], 61, 158, 0);
		DrawUtil.drawImageAlpha(backGraphics, backBtnImage, 245, 330, 40);
		DrawUtil.drawImageAlpha(backGraphics, confirmBtnImage, -2, 325, 36);
	}

	private void drawSecondMenu() {
		selectorBaseAnim.draw(backGraphics, 120, 161, false);
		selectorAnim.draw(backGraphics, 120, 161, false);
		// When the highlight animation finishes, it restarts on the frame of the current
		// menuCursor.
		if (selectorAnim.advance()) {
			selectorAnim.setFrame(menuCursor + 1);
		}
		DrawUtil.drawImageAlpha(backGraphics, backBtnImage, 245, 330, 40);
		DrawUtil.drawImageAlpha(backGraphics, confirmBtnImage, -2, 325, 36);
	}

	private void drawMainMenu(Graphics g) {
		g.setColor(0);
		DrawUtil.drawImageAlpha(backGraphics, menuBgImage, 0, 0, 0);
		// Only the selected item's name is drawn over the background.
		DrawUtil.drawText(backGraphics, menuItems[menuIndex], 90, 265, 0, 0x00FF00);
	}

	// 片头：先显示logo，再显示sp_logo
	private void drawSplash() {
		splashTimer++;
		// After 40 paints (about 4 seconds) the splash opens the sound prompt through the loading
		// scene and drops both logos.
		if (splashTimer > 40) {
			openScene((byte) 15);
			logoImage = null;
			spLogoImage = null;
		}
		if (logoImage != null && splashTimer < 20) {
			DrawUtil.drawImageAlpha(backGraphics, logoImage, 0, 0, 0);
		} else if (spLogoImage != null) {
			DrawUtil.drawImageAlpha(backGraphics, spLogoImage, 0, 0, 0);
		}
	}

	// 关卡地图及剧情对话
	private void drawLevelList() {
		quickSelectAnim.draw(backGraphics, 120, 160, false);
		quickSelectBaseAnim.draw(backGraphics, 120, 160, false);
		for (int i = 0; i < levelNames.length; i++) {
			int badge;
			// Badge 1 marks levels already passed, 2 the newest open level, 0 the ones not yet
			// open.
			if (i < maxLevel) {
				badge = 1;
			} else if (i == maxLevel) {
				badge = 2;
			} else {
				badge = 0;
			}
			DrawUtil.drawImageAlpha(backGraphics, levelBadges[badge], levelPositions[i][0], levelPositions[i][1], 36);
		}
		int lift;
		// The arrow bobs: 20 px above the anchor on 2 of every 8 frames, 15 px otherwise.
		if (state.stepCount % 8 != 0 && state.stepCount % 8 != 1) {
			lift = 15;
		} else {
			lift = 20;
		}
		DrawUtil.drawImageAlpha(backGraphics, levelArrowImage, levelPositions[levelCursor][0] + 6, levelPositions[levelCursor][1] - lift, 33);
		// The level name popup shows for 15 frames after the cursor last moved.
		if (state.stepCount <= 15) {
			DrawUtil.drawImageAlpha(backGraphics, levelNameFrame, 120, 160, 3);
			DrawUtil.drawShadowText(backGraphics, levelNames[levelCursor], (240 - levelNameFrame.getWidth() >> 1) + 10, (320 - levelNameFrame.getHeight() >> 1) + 18, 0xFFFFFF, 0, 0);
			DrawUtil.drawImageAlpha(backGraphics, levelModeImage, 156, 160, 3);
		}
		if (dialogShowing) {
			DrawUtil.fillAlphaRect(backGraphics, 0, 0, 240, 320, 0x60000000);
			DrawUtil.drawImageAlpha(backGraphics, skipDialogImage, 120, 50, 3);
			try {
				// 每行格式：说话人, 未用, 朝向, 名字, 台词...
				byte speaker = Byte.parseByte(dialogLines[dialogIndex][0]);
				Byte.parseByte(dialogLines[dialogIndex][1]);
				byte side = Byte.parseByte(dialogLines[dialogIndex][2]);
				String name = dialogLines[dialogIndex][3];
				String line = dialogLines[dialogIndex][4 + dialogLineIndex];
				int nameX;
				if (side == 0) {
					if (speaker != 0) {
						DrawUtil.drawImageAlpha(backGraphics, seatRoleImages[speaker - 1], 56, 222, 33);
					}
					DrawUtil.drawImageAlpha(backGraphics, dialogFrames[0], 102, 195, 0);
					DrawUtil.drawImageAlpha(backGraphics, dialogFrames[1], 0, 222, 0);
					nameX = 162;
				} else {
					if (speaker != 0) {
						DrawUtil.drawImageAlpha(backGraphics, seatRoleImages[speaker - 1], 194, 222, 33);
					}
					DrawUtil.drawImageAlpha(backGraphics, dialogFrames[0], 18, 195, 0);
					DrawUtil.drawImageAlpha(backGraphics, dialogFrames[1], 6, 222, 0);
					nameX = 78;
				}
				DrawUtil.drawShadowText(backGraphics, name, nameX, 201, 0xFFFFFF, 0, 17);
				// 逐字显示
				String shown = line;
				// Typewriter effect: each paint shows one more character until the line is
				// complete.
				if (!typeDone) {
					shown = line.substring(0, typedChars + 1);
					typedChars++;
					if (typedChars >= line.length()) {
						typeDone = true;
					}
				}
				String[] lines = DrawUtil.wrapText(shown, DrawUtil.font, 200);
				for (int i = 0; i < lines.length; i++) {
					DrawUtil.drawShadowText(backGraphics, lines[i], 20, 236 + 20 * i, 0xFFFFFF, 0, 0);
				}
				if (state.stepCount % 8 == 0 || state.stepCount % 8 == 1) {
					DrawUtil.drawImageAlpha(backGraphics, dialogBtnImage, 220, 308, 3);
					return;
				}
				DrawUtil.drawImageAlpha(backGraphics, dialogBtnImage, 220, 311, 3);
			} catch (Exception e) {
			}
		}
	}

	// 开场剧情，逐步展开显示区域
	private void drawOpeningStory() {
		// The clip grows 2 px per frame from 50 px, uncovering the wrapped story from the top; it
		// reaches the full 320 px at stepCount 135.
		int visible = Math.min(50 + state.stepCount * 2, 320);
		backGraphics.setClip(0, 0, 240, visible);
		String[] lines = DrawUtil.wrapText(storyText, DrawUtil.font, 220);
		for (int i = 0; i < lines.length; i++) {
			DrawUtil.drawShadowText(backGraphics, lines[i], 120, 50 + i * 22, 0xFFFFFF, 0, 17);
		}
		backGraphics.setClip(0, 0, 240, 320);
	}

	// 结束剧情
	private void drawEnding() {
		// The ending is uncovered the same way, 2 px per frame.
		int visible = Math.min(50 + state.stepCount * 2, 320);
		backGraphics.setClip(0, 0, 240, visible);
		String[] lines = DrawUtil.wrapText(endingText, DrawUtil.font, 220);
		for (int i = 0; i < lines.length; i++) {
			DrawUtil.drawShadowText(backGraphics, lines[i], 120, 50 + i * 22, 0xFFFFFF, 0, 17);
		}
		backGraphics.setClip(0, 0, 240, 320);
	}

	// 叫分选项：不叫及高于当前分的分数
	private void drawBidOptions() {
		// Width of the option row: with 3 options, 3 * 32 - 2 + 6 = 100, so the row starts at (240
		// - 100) / 2 - 6 = 64 and the options sit 32 px apart.
		int totalW = state.bidRemaining * 32 + -(state.bidRemaining - 1) + 6;
		int drawn = 0;
		int startX = (240 - totalW >> 1) - 6;
		for (int i = 0; i < seatCount + 1; i++) {
			// Same rule as the left/right keys: pass (0) plus every bid above bidLevel, up to
			// seatCount.
			if (i == 0 || i > state.bidLevel) {
				int x = startX + drawn * 32;
				// The cursor option uses the left 43 px of the ante image and the others the right
				// half; pass uses its own word slice, and bids a number with a suffix slice.
				if (state.cursor == i) {
					DrawUtil.drawImageClipped(backGraphics, anteImage, x, 213, 0, 0, 43, 35);
				} else {
					DrawUtil.drawImageClipped(backGraphics, anteImage, x, 213, 43, 0, 43, 35);
				}
				if (i > 0) {
					DrawUtil.drawNumber(backGraphics, numberImage, i, x + 20, 226, 8, 0, 1, false);
					DrawUtil.drawImageClipped(backGraphics, wordImage, x + 20, 225, 26, 0, 12, 14);
				} else {
					DrawUtil.drawImageClipped(backGraphics, wordImage, x + 10, 225, 0, 0, 26, 14);
				}
				drawn++;
			}
		}
	}

	// 其他玩家剩余牌数
	private void drawSeatCounter(int seat, int count) {
		// Seat 1's counter sits on the right and seat 2's on the left; any other seat draws at
		// 0,0.
		int x = 0;
		int y = 0;
		switch (seat) {
		case 1:
			x = 180;
			y = 208;
			break;
		case 2:
			x = 7;
			y = 208;
			break;
		}
		DrawUtil.drawImageAlpha(backGraphics, leftNumImage, x, y, 0);
		DrawUtil.drawNumber(backGraphics, numberImage, count, x + 27, y + 16, 8, 0, 1, false);
		DrawUtil.drawImageClipped(backGraphics, wordImage, x + 28, y + 15, 41, 0, 11, 14);
	}
		
	private void drawLordIcon() {
		// 绘制地主icon
		switch (state.landlord) {
		case 0: // 自家
			DrawUtil.drawImageAlpha(backGraphics, lordIconImage, 120, 295, 0x03); 
			break;
		case 1: // 右方
			DrawUtil.drawImageAlpha(backGraphics, lordIconImage, 205, 135, 0x03); 
			break;
		case 2: // 左方
			DrawUtil.drawImageAlpha(backGraphics, lordIconImage, 35, 135, 0x03); 
			break;
		}
	}
		
	// 最近一手出的牌
	private void drawLastPlayed() {
	    if (state.lastPlayer == -1 || state.lastPlayed == null) return;
	    int itemW = 14;
	    int gap = 10;    // 间距
	    int count = state.lastPlayed.length;  // 牌数
	    // Cards overlap 10 px apart, plus 14 px for the last one: 5 cards give 64 px, so seat 0's
	    // play starts at (240 - 64) / 2 = 88 and seat 1's ends at x 200.
	    int totalW = count * gap + itemW;      // 总宽度
	    int startX = 0;  
	    int startY = 0;
	    // 根据出牌玩家调整位置
	    switch (state.lastPlayer) {
	    case 0: // 自家
	        startX = (240 - totalW) >> 1;  // 水平居中
	        startY = 200;
	        break;
	    case 1: // 右方
	        startX = 200 - totalW;
	        startY = 175;
	        break;
	    case 2: // 左方
	        startX = 40;
	        startY = 175;
	        break;
	    }
	    for (int i = 0; i < count; i++) {
	        drawCardAt(state.lastPlayed[i], (startX + i * gap), startY, 2);
	    }
	}
	
	// 其他玩家的手牌堆
	private void drawOpponentCards() {
        int r0 = 0;
        int r1 = 0;
        int r2 = 0;
        // While dealing, stacks grow with the dealt count; afterwards they show the real hand
        // size.
        if (state.turnState == 1) {  // 发牌中：用phase
            r0 = state.players[1].phase;
            r1 = state.players[2].phase;
            if (state.mode == 2) r2 = state.players[3].phase;
        } else {  // 发完后：用bufferLength
            r0 = state.players[1].bufferLength;
            r1 = state.players[2].bufferLength;
            if (state.mode == 2) r2 = state.players[3].bufferLength;
        }
        int handCount0 = r0;
        int handCount1 = r1;
        int handCount2 = r2;
        // 最多显示10张
        if (handCount0 > 10) handCount0 = 10;
        if (handCount1 > 10) handCount1 = 10;
        if (handCount2 > 10) handCount2 = 10;
        AnimState temp = new AnimState();
        if (handCount0 > 0) {
        	// The stack image for n cards is frame n - 1 of sheet 54; the top seat used in mode 2
        	// draws with a different frame.
        	temp.setSheet(CardData.sheets[54], 0);
            temp.drawAt(backGraphics, handCount0 - 1, 205, 220, false);  
        }
        if (handCount1 > 0) {
        	temp.setSheet(CardData.sheets[54], 0);
            temp.drawAt(backGraphics, handCount1 - 1, 33, 220, false);  
        }
        if (handCount2 > 0) {
        	temp.setSheet(CardData.sheets[54], 1);
            temp.drawAt(backGraphics, handCount2 - 1, 120, 160, false);  
        }
        drawSeatCounter(1, r0);
        drawSeatCounter(2, r1);
	}
	
	// 自家手牌，超过18张时分两排
    private void drawHandCards() {
        int count0 = 0;
        if (state.turnState == 1) {
            count0 = state.players[0].phase;
        } else {
            count0 =  state.players[0].bufferLength;
        }
       
        // Over 18 cards, cards 18 onward form an upper row ending at x 227 and the first 18 form a
        // lower row from x 14, 11 px apart. With 20 cards, totalW is 15 + 2 * 11 = 37, so the
        // upper row starts at x 190.
        if(count0>18){
        int totalW = 15 + (count0 - 18) * 11;  
		for (int i = 18; i < count0; i++) {
			// Marked cards are drawn 5 px higher using frame 1.
			if (state.marked != null && state.marked[i]) {
				drawCardAt(state.players[0].buffer[i], (227-totalW) + (i-18) * 11, 223, 1); 
			} else {
				drawCardAt(state.players[0].buffer[i], (227-totalW) + (i-18) * 11, 228, 0); 
			}
		}
		for (int i = 0; i < 18; i++) {
			if (state.marked != null && state.marked[i]) {
				drawCardAt(state.players[0].buffer[i], 14 + i * 11 , 243, 1); 
			} else {
				drawCardAt(state.players[0].buffer[i], 14 + i * 11 , 248, 0); 
			}
		}
		// The cursor arrow rises 5 px with a marked card, and another 20 px when the cursor is in
		// the upper row.
		int g = 0;
		if (state.marked != null && state.marked[state.cursor]) {
			g = -5;
		}
		// 选牌光标
		if (!state.waiting && state.currentPlayer == 0 && state.turnState == 5 && !state.inputBlocked) {
			if (state.cursor > 17) {
				DrawUtil.drawImageAt(backGraphics, elseArrowImage, (227-totalW) + (state.cursor-18) * 11 - 3, g+258 - 20 - 27);
			} else {
				DrawUtil.drawImageAt(backGraphics, elseArrowImage, 14 + state.cursor * 11 - 3, g+258 - 27);
			}
		}
       }else{
        
        // With 18 cards or fewer, the row is centred: 17 cards give totalW 202 and start at x 19.
        int totalW = 15 + count0 * 11;
		for (int i = 0; i < count0; i++) {
			if (state.marked != null && state.marked[i]) {
				drawCardAt(state.players[0].buffer[i], (240 - totalW>>1) + i * 11 , 243, 1); 
			} else {
				drawCardAt(state.players[0].buffer[i], (240 - totalW>>1) + i * 11 , 248, 0); 
			}
		}
		int g = 0;
		if (state.marked != null && state.marked[state.cursor]) {
			g = -5;
		}
		// 选牌光标
		if (!state.waiting && state.currentPlayer == 0 && state.turnState == 5 && !state.inputBlocked) {
			DrawUtil.drawImageAt(backGraphics, elseArrowImage, (240 - totalW>>1) + state.cursor * 11 - 3, g+258 -27);  
		}
		}
     }

    /**
     * Starts a phase of mode mode. closing true starts the incoming, shrinking phase, and false
     * the outgoing, growing one after which updateTimers switches scene. Sizes not set by the mode
     * keep their values, which updateTimers zeroes when a transition ends.
     */
    public final void startTransition(int mode, boolean closing) {
		
		canvasMode = (byte)mode;
		transitionIn = closing;
        transitioning = true;
        transFrame = 0;

        switch (mode) {
            case 1: // 横向条
                transFrames = 8;
                transCellH = 16;
                transStepI = 2;
                return;
            case 2: // 竖向条
                transFrames = 8;
                transCellW = 16;
                transStepW = 2;
                return;
            case 3: // 中间横
                transFrames = 13;
                transCellH = 32;
                transStepI = 8;
                return;
            case 4: // 中间竖
                transFrames = 12;
                transCellW = 30;
                transStepW = 6;
                return;	
            case 5: // 网格
                transFrames = 10;
                transCellW = 16;
                transStepW = 3;
                transCellH = 32;
                transStepI = 4;
                break;
        }
    }

	private void drawTransition() {

		if (transitioning) {
			int b = 0x000000;
			// 横向条
			if (canvasMode == 1) {
				int rows = 320 / transCellH;
				// Mode 1: 20 bars of 16 px grow 2 px per frame and close fully at frame 8;
				// incoming they shrink from 16 px.
				int size = transitionIn ? transCellH - transFrame * transStepI : transFrame * transStepI;
				for (int i = 0; i < rows; i++) DrawUtil.fillRect(backGraphics, 0, i * transCellH, 240, size, b);
				return;
			}
			// 竖向条
			if (canvasMode == 2) {
				// Mode 2: 15 columns of 16 px grow 2 px per frame.
				int cols = 240 / transCellW;
				int size = transitionIn ? transCellW - transFrame * transStepW : transFrame * transStepW;
				for (int i = 0; i < cols; i++) DrawUtil.fillRect(backGraphics, i * transCellW, 0, size, 320, b);
				return;
			}
			
			if (canvasMode == 3) {
				int rows = 320 / transCellH;
				if (transitionIn) {
					// Mode 3: each of 10 rows starts i frames later than row 0. Incoming rows
					// shrink around their centres from the top; outgoing rows grow upward from the
					// bottom.
					int offsetY = transCellH >> 1;
					for (int i = 0; i < rows; i++) {
						int size = transCellH - (transFrame - i) * transStepI;
						DrawUtil.fillRect(backGraphics, 0, offsetY + i * transCellH - (size >> 1), 240, size, b);
					}
					return;
				}
				int offsetY = 320 - (transCellH >> 1);
				for (int i = 0; i < rows; i++) {
					int size = (transFrame - i) * transStepI;
					DrawUtil.fillRect(backGraphics, 0, offsetY - i * transCellH - (size >> 1), 240, size, b);
				}
				return;
			}
			
	        if (canvasMode == 4) {
				int cols = 240 / transCellW;
				if (transitionIn) {
					// Mode 4: 8 columns of 30 px, each starting i frames later, growing 6 px per
					// frame; outgoing they run from the right edge leftward.
					int offsetX = transCellW >> 1;
					for (int i = 0; i < cols; i++) {
						int size = transCellW - (transFrame - i) * transStepW;
						DrawUtil.fillRect(backGraphics, offsetX + i * transCellW - (size >> 1), 0, size, 320, b);
					}
					return;
				}
				int offsetX = 240 - (transCellW >> 1);
				for (int i = 0; i < cols; i++) {
					int size = (transFrame - i) * transStepW;
					DrawUtil.fillRect(backGraphics, offsetX - i * transCellW - (size >> 1), 0, size, 320, b);
				}
				return;
			}
	        
		    if (canvasMode == 5) {
		        // 网格模式：每个格子线条同时变宽/变窄
		        int cols = 240 / transCellW;
		        int rows = 320 / transCellH;
		        
		        int curW = 0, curH = 0;
		        // Mode 5: grid lines every 16 px across and 32 px down thicken by 3 and 4 px per
		        // frame, closing the cells at frame 10.
		        if (transitionIn) {
		            curW = transCellW - transFrame * transStepW;
		            curH = transCellH - transFrame * transStepI;
		        } else {
		            curW = transFrame * transStepW;
		            curH = transFrame * transStepI;
		        }
		        
		        for (int i = 0; i < cols + 1; i++) {
		            int x = -1 + i * transCellW - (curW >> 1);  // 居中
		            DrawUtil.fillRect(backGraphics, x, 0, curW, 320, b);
		        }
		        for (int i = 0; i < rows + 1; i++) {
		            int y = -1 + i * transCellH - (curH >> 1);  // 居中
		            DrawUtil.fillRect(backGraphics, 0, y, 240, curH, b);
		        }
		    }
		}
	}

	/** 打开单机关卡时加载对应剧情文本 */
	private void openLevelDialog(int levelIndex) {
		// Reads /dialog/dialogN.txt one byte at a time and decodes each line as UTF-8 only once it
		// is complete, so multi-byte characters are never split. trim also removes a trailing
		// carriage return.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		baos.reset();
		Vector lines = new Vector();
		try {
			String path = new StringBuffer("/dialog/dialog")
			.append(levelIndex).append(".txt").toString();
			InputStream is = getClass().getResourceAsStream(path);
			DataInputStream dis = new DataInputStream(is);
			int b;
			while ((b = dis.read()) != -1) {
				if (b == '\n') {
					lines.addElement(new String(baos.toByteArray(), "UTF-8").trim());
					baos.reset();
				} else {
					baos.write(b);
				}
			}
			// The text after the last newline becomes a row too, even if it is empty.
			lines.addElement(new String(baos.toByteArray(), "UTF-8").trim());
			dis.close();
			baos.close();
			dialogLines = new String[lines.size()][5];
			for (int i = 0; i < dialogLines.length; i++) {
				try {
					// A line that fails to parse keeps its row of five nulls; drawLevelList then
					// draws nothing for that row.
					dialogLines[i] = splitDialogLines((String) lines.elementAt(i));
				} catch (Exception e) {
				}
			}
			// Every level's dialog starts from its first row and first line.
			dialogIndex = 0;
			dialogLineIndex = 0;
		} catch (Exception e) {
			e.printStackTrace();
		}
    		
	}
	
	/** 分割一行剧情：前面每个[..]为一个字段，最后一个[..]按&分段并每34字折行 */
	private static String[] splitDialogLines(String raw) {
		Vector buffer = new Vector();
		Vector result = new Vector();
		String remaining = raw;
		String content;
		while (true) {
			int end = remaining.indexOf("]");
			content = remaining.substring(1, end);
			if (end == remaining.length() - 1) break;
			result.addElement(content);
			remaining = remaining.substring(end + 1);
		}
		while (content.indexOf("&") != -1) {
			buffer.addElement(content.substring(0, content.indexOf("&")));
			content = content.substring(content.indexOf("&") + 1);
		}
		buffer.addElement(content);
		for (int i = 0; i < buffer.size(); i++) {
			String line = (String) buffer.elementAt(i);
			int maxW = 34;
			while (line.length() > maxW) {
				result.addElement(line.substring(0, maxW));
				line = line.substring(maxW);
			}
			result.addElement(line);
		}
		String[] arr = new String[result.size()];
		for (int i = 0; i < arr.length; i++)
			arr[i] = (String) result.elementAt(i);
		return arr;
	}
	
    /**
     * 保存积分、关卡与道具
     */
	public final void saveRecord() {
		// The record is 16 bytes: score as an int, maxLevel, savedLevel and savedMode as bytes,
		// then the nine item counts. Record 1 is added on the first save and overwritten later.
		try {
			RecordStore rs = RecordStore.openRecordStore("ddz", true);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			dos.writeInt(score);
			dos.writeByte(maxLevel);
			dos.writeByte(savedLevel);
			dos.writeByte(savedMode);
			dos.write(propCounts);
			byte[] data = bos.toByteArray();
			if (rs.getNumRecords() == 0) rs.addRecord(data, 0, data.length);
			else rs.setRecord(1, data, 0, data.length);
			rs.closeRecordStore();
			bos.close();
		} catch (Exception e) { e.printStackTrace(); }
	}
	
	
	/**
	 * 读取积分、关卡与道具
	 * @return 是否有存档
	 */
	private boolean loadRecord() {
		// Reads fields in the order saveRecord writes them. Returns false when there is no record
		// or any read fails; fields read before a failure keep their new values.
		try {
			RecordStore rs = RecordStore.openRecordStore("ddz", true);
			if (rs.getNumRecords() == 0) {
				rs.closeRecordStore();
				return false;
			}
			byte[] data = rs.getRecord(1);
			rs.closeRecordStore();
			ByteArrayInputStream bis = new ByteArrayInputStream(data);
			DataInputStream dis = new DataInputStream(bis);
			score = dis.readInt();
			maxLevel = dis.readByte();
			savedLevel = dis.readByte();
			savedMode = dis.readByte();
			dis.read(propCounts);
			return true;
		} catch (Exception e) { return false; }
	}
	
	public static LandlordGameCanvas getInstance() {
        if (instance == null) {
            instance = new LandlordGameCanvas();
        }
        return instance;
    }

	// 游戏内帮助
	private void drawGameHelp() {
		// Pages use gameHelpPage, separate from the main-menu help's pageIndex, with the same
		// 7-lines-per-page layout.
		DrawUtil.drawImageClipped(backGraphics, pageArrowImage, 99, 260, 0, 0, 7, 7);
		DrawUtil.drawImageClipped(backGraphics, pageArrowImage, 146, 260, 7, 0, 7, 7);
		DrawUtil.drawImageAlpha(backGraphics, backBtnImage, 245, 325, 40);
		String[] lines = DrawUtil.wrapText(helpText, smallFont, 170);
		int totalPages = (lines.length - 1) / 7 + 1;
		String pageText = (gameHelpPage + 1) + "/" + totalPages;
		DrawUtil.drawText(backGraphics, pageText, 125, 255, 17, 0x8E5A2A);
		for (int i = 0; i < 7; i++) {
			if (lines.length > gameHelpPage * 7 + i) {
				DrawUtil.drawText(backGraphics, lines[gameHelpPage * 7 + i], 36, 55 + 22 * i, 0, 0x8E5A2A);
			}
		}
	}

	// 游戏内菜单
	private void drawGameMenu() {
		// The cursor image follows menuScrollY, which the key handler keeps on one of the four
		// item rows at 90, 120, 150 and 180.
		DrawUtil.drawImageAlpha(backGraphics, musicSelectImage, 60, menuScrollY, 0);
		DrawUtil.drawText(backGraphics, menuOptions[0], 90, 90, 0, 0x8E5A2A);
		DrawUtil.drawText(backGraphics, menuOptions[1], 90, 120, 0, 0x8E5A2A);
		DrawUtil.drawText(backGraphics, menuOptions[2], 90, 150, 0, 0x8E5A2A);
		DrawUtil.drawText(backGraphics, menuOptions[3], 90, 180, 0, 0x8E5A2A);
		DrawUtil.drawImageAlpha(backGraphics, confirmBtnImage, -2, 325, 36);
	}

	// 声音设置
	private void drawSoundSettings() {
		DrawUtil.drawText(backGraphics, "游戏声音设置", 80, 80, 0, 0x8E5A2A);
		// soundY is 120 or 150, lining the cursor up with one of the two rows below.
		DrawUtil.drawImageAlpha(backGraphics, musicSelectImage, 60, soundY, 0);
		DrawUtil.drawText(backGraphics, soundItems[0], 90, 120, 0, 0x8E5A2A);
		DrawUtil.drawText(backGraphics, soundItems[1], 90, 150, 0, 0x8E5A2A);
		DrawUtil.drawImageAlpha(backGraphics, confirmBtnImage, -2, 325, 36);
		DrawUtil.drawImageAlpha(backGraphics, backBtnImage, 245, 325, 40);
	}
}
