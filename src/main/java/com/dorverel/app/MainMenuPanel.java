/*
 * Draws a full-screen in-game menu panel and supplies static drawing helpers that share one atlas
 * sprite. open() loads atlas sprite 4 into the static imageBank/fontPainter pair and loads a
 * background image. layout(tab) must come next, because it reads frame sizes from fontPainter to
 * place the panel, the top bar and the columns; draw() then paints the background, frame, gold,
 * side buttons and tab title. applyViewDef() undoes open() once. loadStats() fills the stat
 * fields, and applyServerData() compares them with a candidate item to fill currentStats and the
 * change directions in baseStats.
 */
package com.dorverel.app;

import java.io.IOException;

import javax.microedition.canvas.OffscreenBuffer;

import com.dorverel.engine.Animator;
import com.dorverel.engine.Display2;
import com.dorverel.engine.DrawUtil;
import com.dorverel.engine.GameEngine;
import com.dorverel.engine.PooledArrays;
import com.dorverel.engine.Sprite;

/**
 * 游戏内主菜单面板（主界面）。
 * 绘制背景、面板边框、顶栏金币以及选项卡标题（人物、背包、技能、队友、任务）。
 */
public class MainMenuPanel extends com.dorverel.app.Sprite {

	// ======== 静态资源 ========
	public static int currentPage = 0;                     // 当前页码
	/**
	 * Also written by layout(). draw() shows a title only for 0 to 4, the valid indexes of
	 * tabNames, so any other value hides it.
	 */
	private static int tabIndex = 0;                        // 选项卡索引，0~4 时显示对应标题

	public static Animator imageBank = null;               // UI 图集动画
	public static Sprite fontPainter = null;               // 图集精灵，用于绘制数字与图标帧
	public static Animator itemRenderer = null;            // 道具图标渲染器（用于弹窗道具详情）
	private static OffscreenBuffer backgroundImage = null;           // 背景图像，在打开面板时加载
	private static String backgroundPath = "/panelBG.png";      // 背景图路径
	public static boolean isOpen = false;                  // 面板是否打开

	// ======== 面板尺寸与布局 (layout() 计算) ========
	public int panelWidth;        // 面板宽度（像素）
	public int panelHeight;       // 面板高度（像素）
	public int panelX;            // 面板左上角屏幕 X 坐标
	public int panelY;            // 面板左上角屏幕 Y 坐标
	protected boolean needsRefresh;
	public int titleText;         // 图集帧 5 的宽度
	public int bodyText;          // 图集帧 3 的高度

	private int innerX, innerY;   // 顶栏左上角坐标
	private int innerWidth, rowHeight; // 顶栏宽度与高度
	private int iconWidth;        // 图集帧 15 的宽度
	private int lineHeight;       // 图集帧 16 的宽度
	private int lineSpacing;      // 图集帧 17 的宽度

	// ---- 属性区 ----
	private int statsX, statsY;   // 属性列起始坐标
	private int equipX, equipY;   // 装备列起始坐标

	// ======== 玩家属性数据（由 loadStats() 从技能最终属性换算） ========
	private int labelRowA;           // 图集帧 12 的宽度
	private int labelRowB;           // 图集帧 14 的宽度
	private int labelRowC;           // 图集帧 13 的宽度
	private int statHp;
	private int statMp;
	private int statAttack;
	private int statDefense;
	private int statLuck;
	private int statAgility;
	private int statIntellect;
	private int statWisdom;
	private int statSpirit;
	private int statStamina;
	private int statCharm;
	private int statVitality;
	private int statFortune;
	private int statMagicDefense;

	/** status flag bit，标识面板是否正在显示 */
	private static final int STATUS_OPEN = 16;

	private static int tickCounter = 0;        // 滴答计数器，用于选项卡图标闪烁动画
	private static int blinkFrameA = 0;         // 选项卡 0 图标帧索引
	private static int blinkFrameB = 0;         // 选项卡 1 图标帧索引
	private static int blinkFrameC = 0;         // 选项卡 2 图标帧索引
	private static int blinkFrameD = 0;         // 选项卡 3 图标帧索引

	private static String[] tabNames = {         // 选项卡名称（中文）
			"人物", "背包", "技能", "队友", "任务"
	};

	public String infoText = "";                // 信息文本
	public boolean showPreview = true;          // 是否绘制顶栏与金币

	// ---- 人物属性 ----
	/** 当前属性值 */
	public int[] currentStats = null;
	/** 属性变化方向（1=上升, -1=下降, 0=无） */
	public int[] baseStats = null;
	/** 当前选中槽位（-1=无选择） */
	public int selectedIndex = -1;

	// ======== 构造函数与方法 ========

	public MainMenuPanel() {
	}

	/**
	 * Draws number in digit style charType and returns the pixel width used; each digit is one
	 * atlas frame plus a 1-pixel gap. Mode 0 starts at x and returns a positive width. Any other
	 * mode right-aligns the digits to end at x and returns a negative width, which callers add to
	 * x to find the left edge. Needs fontPainter set.
	 */
	public static int drawNumber(int x, int y, int number, int charType, int mode) {
		int width = 0;
		String numstr = "" + number;
		int numLength = numstr.length();
		int frameNo;

		// 各字体样式中数字 0 所在的起始帧
		switch (charType) {
			case 0:
				frameNo = 20;
				break;
			case 1:
				frameNo = 31;
				break;
			case 2:
				frameNo = 42;
				break;
			case 3:
				frameNo = 53;
				break;
			case 4:
				frameNo = 64;
				break;
			case 5:
				frameNo = 74;
				break;
			default:
				frameNo = 0;
				break;
		}

		if (numLength != 0) {
			if (mode == 0) { // 左至右
				for (int ii = 0; ii < numLength; ii++) {
					char ch = numstr.charAt(ii);
					// Offsets from the style's first frame by the digit value; e.g. style 1 and
					// digit '7' give frame 31 + 7 = 38.
					int frame = frameNo + (int) ch - (int) '0';
					fontPainter.paintFrame(
							GameEngine.graphics2, frame, x + width, y, 0);
					width += fontPainter.getFrameWidth(frame) + 1;
				}
			} else { // 右至左
				for (int ii = numLength - 1; ii >= 0; ii--) {
					char ch = numstr.charAt(ii);
					int frame = frameNo + (int) ch - (int) '0';
					// Moves left before painting, so each digit's left edge lands at x + width.
					// E.g. for 25, with '2' 6 pixels wide and '5' 8 wide, '5' goes at x - 9, '2'
					// at x - 16, and -16 is returned.
					width -= fontPainter.getFrameWidth(frame) + 1;
					fontPainter.paintFrame(
							GameEngine.graphics2, frame, x + width, y, 0);
				}
			}
		}
		return width;
	}

	public static void setFrameImage(int frame, int yIndex) {
		if (fontPainter != null) {
			fontPainter.paintFrameAt(0, frame, yIndex);
		}
	}

	/**
	 * Draws a 3-pixel-wide white vertical track of the given height and a red 2x2 marker for
	 * position frameNo among frameSum evenly spaced positions. Nothing is drawn unless frameSum
	 * exceeds currentIndex.
	 */
	public static void drawProgressBar(int x, int y, int height, int frameNo, int currentIndex, int frameSum) {
		if (frameSum > currentIndex) {
			Display2.setColor(0xFFFFFF);
			Display2.drawClippedRect(x, y, 3, height);

			// The travel, height - 3, is split into frameSum - 1 steps. Math.max keeps the divisor
			// at least 1, so a single position does not divide by zero.
			int length = (height - 3) / Math.max(frameSum - 1, 1);
			int remainder = (height - 3) % Math.max(frameSum - 1, 1);
			int longStep;
			int markY;

			// 余数分摊到前面的各段，每段多 1 像素
			if (frameNo <= remainder) {
				longStep = length + 1;
				markY = longStep * frameNo + y;
			} else {
				markY = (frameNo - remainder) * length + y;
				longStep = length + 1;
				markY += longStep * remainder;
			}

			// A frameNo equal to frameSum, one past the last position, is pinned to the bottom of
			// the track.
			if (frameNo == frameSum) {
				markY = y + height - 3;
			}

			Display2.setColor(0xFF0000);
			Display2.drawRectOutline(x + 1, markY + 1, 2, 2);
		}
	}

	/**
	 * Counter for drawIcon's two-frame alternation, shared by all callers.
	 */
	private static int iconFlipIndex = 0;
	public static void drawIcon(int x, int y) {
		if (fontPainter != null) {
			// Frame 147 is drawn while the counter is 0 to 3 and frame 148 while it is 4 to 7. The
			// reset at 7 happens before the increment, so after the first pass each cycle is three
			// calls of 147 then four of 148.
			int frame = 147;
			if (iconFlipIndex > 3) {
				frame = 148;
			}
			if (iconFlipIndex > 6) {
				iconFlipIndex = 0;
			}
			fontPainter.paintFrameAt(frame, x, y);
			iconFlipIndex++;
		}
	}

	/**
	 * 带闪烁动画的选项卡图标。
	 * 每 3 个 tick 切换一次对应选项卡的闪烁帧（在 0 与 1 之间）。
	 *
	 * @param tab   标签页编号（0-3）
	 * @param x     X 坐标
	 * @param y     Y 坐标
	 */
	public static void drawTabIcon(int tab, int x, int y) {
		// blinkFrame takes the tab's value before it is toggled, so the painted frame lags the
		// stored one by a call. A tab outside 0 to 3 paints icon frame 0 with blink frame 0.
		int blinkFrame = 0;
		int iconFrame = 0;

		switch (tab) {
			case 0:
				blinkFrame = blinkFrameA;
				if (tickCounter % 3 == 0) {
					blinkFrameA++;
				}
				blinkFrameA %= 2;
				iconFrame = 6;
				break;
			case 1:
				blinkFrame = blinkFrameB;
				if (tickCounter % 3 == 0) {
					blinkFrameB++;
				}
				blinkFrameB %= 2;
				iconFrame = 7;
				break;
			case 2:
				blinkFrame = blinkFrameC;
				if (tickCounter % 3 == 0) {
					blinkFrameC++;
				}
				blinkFrameC %= 2;
				iconFrame = 11;
				break;
			case 3:
				blinkFrame = blinkFrameD;
				if (tickCounter % 3 == 0) {
					blinkFrameD++;
				}
				blinkFrameD %= 2;
				iconFrame = 10;
				break;
		}

		if (fontPainter != null) {
			fontPainter.paintAnimFrameAt(iconFrame, blinkFrame, x, y);
		}
		// One counter serves all four tabs and advances on every call. Drawing tabs 0 to 3 each
		// frame gives counters 0 to 3 first, toggling tabs 0 and 3; counters 4 to 7 then toggle
		// tab 2.
		tickCounter++;
	}


	/**
	 * Draws current right-aligned to end at x, then paints frame 52 and draws total right-aligned
	 * to end 4 pixels left of current's left edge, so total appears left of current. Needs
	 * fontPainter set.
	 */
	public static void drawLabeledValue(int x, int y, int total, int current, int charType) {
		int width = drawNumber(x, y, current, charType, 1);
		fontPainter.paintFrame(GameEngine.graphics2, 52, x + width - 4, y, 0);
		drawNumber(x + width - 4, y, total, charType, 1);
	}

	/**
	 * Paints an item's animation at (x, y). Item data supplies the sprite resource at index 1 and
	 * the animation at index 2. The shared itemRenderer is created once and reused, and the sprite
	 * is loaded and released around each paint. Any exception, such as a bad item id, is
	 * swallowed, so a failed lookup draws nothing.
	 */
	public static void openItemInfo(int itemId, int x, int y) {
		try {
			int[] itemData = Item.getItemData(itemId);
			int resId = itemData[1];
			int animId = itemData[2];
			Sprite res = SpriteCache.loadSprite(resId);
			if (itemRenderer == null) {
				itemRenderer = Animator.obtain();
			}
			if (itemRenderer != null) {
				itemRenderer.setData(res);
				itemRenderer.setAnchor(x, y);
				itemRenderer.setAnimation(animId);
				itemRenderer.tick();
				itemRenderer.paint();
			}
			SpriteCache.releaseSprite(res);
		} catch (Exception ex) {
			String debug = "配置错误，itemID = " + itemId;
		}
	}

	/**
	 * 进度条：先画底框帧 99，再按 当前值/最大值 填充宽度，最后画图标帧。
	 *
	 * @param x          X 坐标
	 * @param y          Y 坐标
	 * @param current    当前值
	 * @param max        最大值（不大于 0 时等于当前值）
	 * @param iconFrame  图标帧索引
	 */
	public static void drawStack(int x, int y, int current, int max, int iconFrame) {
		int value = 1;
		int frameWidth = fontPainter.getFrameWidth(iconFrame);
		int frameHeight = fontPainter.getFrameHeight(iconFrame);
		// Fill width is frameWidth * value / max; e.g. a 40-pixel frame with current 30 and max
		// 120 fills 10 pixels.
		if (max <= 0) max = current;
		// When current equals max and is zero or below, max becomes 1 and value stays 1, so the
		// division cannot be by zero and 0 of 0 fills the whole width. In every other case value
		// is current.
		if (current == max && current <= 0) max = 1;
		else value = current;
		int fillWidth = frameWidth * value / max;
		fontPainter.paintFrame(GameEngine.graphics2, 99, x, y, 0);
		GameEngine.fillScreenRect(x, y, fillWidth, frameHeight);
		fontPainter.paintFrame(GameEngine.graphics2, iconFrame, x, y, 0);

		Display2.fillScreenRect(0, 0, MainGame.getScreenWidth(), MainGame.getScreenHeight());
	}

	public static void drawMenuIcon11(int x, int y) {
		if (fontPainter != null) {
			fontPainter.paintFrameAt(11, x, y);
		}
	}

	public static void drawMenuIcon119(int x, int y) {
		if (fontPainter != null) {
			fontPainter.paintFrameAt(119, x, y);
		}
	}

	public static void drawMenuIcon109(int x, int y) {
		if (fontPainter != null) {
			fontPainter.paintFrameAt(109, x, y);
		}
	}

	/**
	 * Unlike the three helpers above, this one does not check fontPainter, so open() must have
	 * run.
	 */
	public static void drawSprite92(int x, int y) {
		fontPainter.paintFrame(GameEngine.graphics2, 92, x, y, 0);
	}

	public static void setTabIndex(int index) {
		tabIndex = index;
	}

	public static void setPage(int page) {
		currentPage = page;
	}

	/**
	 * 重新加载属性并清除选中项。
	 */
	public final void resetSelection() {
		// loadStats() also replaces currentStats and zeroes the baseStats directions, which drops
		// any comparison made by applyServerData().
		loadStats();
		selectedIndex = -1;
	}

	// ======== 数据更新与指令处理 ========

	/**
	 * 打开主面板：设置状态、加载图集与背景图。
	 */
	public void open() {

		super.setLastEvent(1);
		// applyViewDef() tests this flag, so it closes only a panel opened here.
		setStatusFlag(STATUS_OPEN, true);

		// The atlas is static and loaded once; later instances and the static helpers reuse it.
		// setListener() wraps sprite 4 in the shared Animator, and fontPainter is read back from
		// it.
		if (imageBank == null) {
			setListener(SpriteCache.loadSprite(4));
			fontPainter = imageBank.getData();
		}

		MainMenuPanel.isOpen = true;
		MainGame.hideButtons();

		GameEngine.fillTileImage(0xAF000000);
		try {
			// A failed load is printed and leaves backgroundImage unchanged: null on first open or
			// after a close. In that case draw() skips the image.
			backgroundImage = OffscreenBuffer.loadBuffer(backgroundPath);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 尺寸与布局计算：面板 200x240，水平居中，垂直居中后下移 30 像素。
	 */
	public void layout(int tab) {
		tabIndex = tab;
		this.panelWidth = 200;
		this.panelHeight = 240;

		// Subtraction binds tighter than >>, so this centres the panel; on a 240x320 screen,
		// panelX is (240 - 200) >> 1 = 20 and panelY is (80 >> 1) + 30 = 70.
		this.panelX = MainGame.getScreenWidth() - panelWidth >> 1;
		this.panelY = (MainGame.getScreenHeight() - panelHeight >> 1) + 30;

		// readTexts() and the frame reads below dereference fontPainter, so open() must run before
		// layout().
		readTexts(fontPainter);
		Sprite f = fontPainter;
		this.iconWidth   = f.getFrameWidth(15);
		this.lineHeight  = f.getFrameWidth(16);
		this.lineSpacing = f.getFrameWidth(17);

		// The top bar is inset 8 pixels on each side (184 wide, innerX = panelX + 8). Its top sits
		// rowHeight + 7 pixels above the panel's bottom edge, where rowHeight is the width of
		// frame 16.
		this.innerWidth = panelWidth - 16;
		this.rowHeight  = lineHeight;
		this.innerX = panelX + (panelWidth - innerWidth >> 1);
		this.innerY = panelY + panelHeight - rowHeight - 7;

		// Must stay after panelX, panelY and panelWidth are set, because readLayout() derives the
		// column positions from them.
		readLayout(fontPainter);
	}

	@Override
	public final void setListener(Sprite data) {
		if (data != null) {
			if (imageBank == null) {
				imageBank = Animator.obtain();
			}
			imageBank.setData(data);
		}
	}

	/**
	 * Compares a candidate item with the equipped one; the id comes from int 1 and the bonus text
	 * from string 0. An id of 0 or below resets the comparison, and only category-0 items are
	 * processed; other categories change nothing. The candidate's bonuses replace those of the
	 * item equipped in the same slot.
	 */
	public final void applyServerData(PooledArrays data) {
		int slotId = data.getInt(1);
		if (slotId <= 0) {
			resetSelection();
		} else if (Item.getCategory(slotId) == 0) {
			int[] charStats = new int[24];
			int[] itemStats = new int[24];
			QuestManager manager = (QuestManager) MainGame.hero.getStats();
			String charStatsStr = data.getString(0);
			if (charStatsStr != null && charStatsStr.length() > 0) {
				// applyBonusText fills a 24-entry array. A null or empty text leaves every bonus
				// at zero.
				manager.applyBonusText(charStats, charStatsStr, null);
			}
			int[] rawSelectedStats = charStats;
			// Reduces the array to the twelve shown stats in currentStats order: entries 0 to 8 as
			// they are, entry 12 into slot 9, then 10 and 11, matching statCharm's place in
			// loadStats().
			charStats = new int[12];
			charStats[0] = rawSelectedStats[0];
			charStats[1] = rawSelectedStats[1];
			charStats[2] = rawSelectedStats[2];
			charStats[3] = rawSelectedStats[3];
			charStats[4] = rawSelectedStats[4];
			charStats[5] = rawSelectedStats[5];
			charStats[6] = rawSelectedStats[6];
			charStats[7] = rawSelectedStats[7];
			charStats[8] = rawSelectedStats[8];
			charStats[9] = rawSelectedStats[12];
			charStats[10] = rawSelectedStats[10];
			charStats[11] = rawSelectedStats[11];
			int slotIndex;
			int curSlotIndex = slotIndex = Item.getSlotIndex(data.getInt(1));
			// selectedIndex records the candidate's equipment slot. A negative equipIds entry
			// skips the lookup, so itemStats stays all zero.
			selectedIndex = curSlotIndex;
			int equippedId = manager.equipIds[slotIndex];
			if (equippedId >= 0) {
				String itemStatsStr = InventoryBag.getSlot(0, equippedId).getString(0);
				if (itemStatsStr != null && itemStatsStr.length() > 0) {
					manager.applyBonusText(itemStats, itemStatsStr, null);
				}
			}
			int[] rawSelectedStats2 = itemStats;
			itemStats = new int[12];
			itemStats[0] = rawSelectedStats2[0];
			itemStats[1] = rawSelectedStats2[1];
			itemStats[2] = rawSelectedStats2[2];
			itemStats[3] = rawSelectedStats2[3];
			itemStats[4] = rawSelectedStats2[4];
			itemStats[5] = rawSelectedStats2[5];
			itemStats[6] = rawSelectedStats2[6];
			itemStats[7] = rawSelectedStats2[7];
			itemStats[8] = rawSelectedStats2[8];
			itemStats[9] = rawSelectedStats2[12];
			itemStats[10] = rawSelectedStats2[10];
			itemStats[11] = rawSelectedStats2[11];
			// Starts from the values last set by loadStats(), so loadStats() must have run first;
			// otherwise every field is zero.
			int[] nStats = new int[]{statHp, statMp, statAttack, statDefense, statLuck, statAgility, statIntellect, statWisdom, statSpirit, statCharm, statVitality, statFortune};
			this.currentStats = nStats;
			// Allocated only when missing; the loop below overwrites every entry.
			if (this.baseStats == null) {
				this.baseStats = new int[this.currentStats.length];
			}
			int[] nBase = new int[this.currentStats.length];
			// The four primary stats swap bonuses: current, minus the equipped item's bonus, plus
			// the candidate's. E.g. current 20, equipped +2 and candidate +5 give 23.
			for (int j = 3; j >= 0; j--) {
				nBase[j] = currentStats[j] - itemStats[j] + charStats[j];
			}
			// Derived stats add the change in a primary stat times a fixed factor, plus the
			// swapped direct bonus. Continuing the example, stat 4 gains 23 * 5 - 20 * 5 = 15.
			// These lines need nBase[0..3] filled first.
			nBase[4] = nBase[0] * 5 - currentStats[0] * 5 + charStats[4] + currentStats[4] - itemStats[4];
			nBase[5] = nBase[1] / 2 - currentStats[1] / 2 + charStats[5] + currentStats[5] - itemStats[5];
			nBase[6] = nBase[1] / 3 - currentStats[1] / 3 + charStats[6] + currentStats[6] - itemStats[6];
			nBase[7] = nBase[3] * 2 / 3 - currentStats[3] * 2 / 3 + charStats[7] + currentStats[7] - itemStats[7];
			nBase[8] = nBase[3] / 2 - currentStats[3] / 2 + charStats[8] + currentStats[8] - itemStats[8];
			// Stats 10 and 11 scale with stat 2 and also add the hero's level times 7 and times 3.
			nBase[10] = nBase[2] * 30 - currentStats[2] * 30 + MainGame.hero.getLevel() * 7 + charStats[10] + currentStats[10] - itemStats[10];
			nBase[11] = nBase[2] * 20 - currentStats[2] * 20 + MainGame.hero.getLevel() * 3 + charStats[11] + currentStats[11] - itemStats[11];
			nBase[9] = nBase[3] / 7 - currentStats[3] / 7 + charStats[9] + currentStats[9] - itemStats[9];
			// Adding nBase[i] - currentStats[i] sets each stat to its predicted value, and the
			// sign of that difference becomes the direction; 20 becoming 23 stores 23 and 1.
			for (int i = this.currentStats.length - 1; i >= 0; i--) {
				int a0 = nBase[i];
				int b0 = a0 - currentStats[i];
				this.currentStats[i] += b0;

				if (b0 > 0) {
					this.baseStats[i] = 1;
				} else if (b0 < 0) {
					this.baseStats[i] = -1;
				} else {
					this.baseStats[i] = 0;
				}
			}
		}
	}

	public final void setInfoText(String infoText) {
		this.infoText = infoText;
	}

	@Override
	public boolean handleEvent(Event event) {
		return false;
	}

	public void applyViewDef() {
		// Acts only while STATUS_OPEN is set, so repeated calls do nothing.
		if (hasStatus(STATUS_OPEN)) {
			setStatusFlag(STATUS_OPEN, false);
			MainMenuPanel.isOpen = false;
			// Buttons 11 and 12 are restored only when no command sequence is running.
			if(!MainGame.commandSequence.isRunning())
				MainGame.setButtons(11,12, true);
			// With the image dropped, the next open() reloads it from backgroundPath.
			if (backgroundImage != null) {
				backgroundImage = null;
			}
		}
	}

	/**
	 * 读取面板边框所需的图集帧尺寸。
	 */
	public final void readTexts(Sprite fmt) {
		// draw() passes both sizes to DrawUtil.drawTileFrame() for the panel border.
		this.titleText = fmt.getFrameWidth(5);
		this.bodyText  = fmt.getFrameHeight(3);
	}

	/**
	 * 主渲染方法。顺序：
	 * 1. 全屏平铺背景与背景图
	 * 2. 面板边框
	 * 3. 顶栏与金币（showPreview 时）
	 * 4. 两侧按钮
	 * 5. 选项卡标题
	 */
	@Override
	public void draw() {
		GameEngine.drawTiledRegion(GameEngine.graphics2, 0, 0, MainGame.getScreenWidth(), MainGame.getScreenHeight());

		if (backgroundImage != null) {
			GameEngine.graphics2.drawImage(backgroundImage, MainGame.getScreenWidth() >> 1, 0, 17);
		}

		// The frame starts 22 pixels below panelY, and the strip above it holds the tab title
		// drawn at panelY + 8.
		DrawUtil.drawTileFrame(panelX, panelY + 22, panelWidth, panelHeight - 22, fontPainter, titleText, bodyText, -1);


		if (showPreview) {
			DrawUtil.drawTopBar(innerX, innerY + 0, innerWidth, fontPainter, iconWidth, lineHeight, lineSpacing);

			int gold = MainGame.hero.getCoins();
			MainGame.textRenderer.setPageIndex(6);
			// Gold is drawn on text page 6 near the panel's right edge, at panelX + panelWidth -
			// 14, one pixel above innerY.
			MainGame.textRenderer.drawString(GameEngine.graphics2, gold + "", panelX + panelWidth - 14, innerY + 1 - 2, 24);
		}

		// Restores page 0 after the gold text, so later text, including the title, uses page 0
		// even when showPreview is false.
		MainGame.textRenderer.setPageIndex(0);
		DirectionPad.drawSideButton(0, 3);
		DirectionPad.drawSideButton(1, 2);

		// 选项卡 0~4 时绘制标题
		boolean showTitle = tabIndex >= 0 && tabIndex <= 4;
		{
			if (showTitle) {
				if (fontPainter != null) {
					fontPainter.paintFrameAt(145, panelX + (panelWidth >> 1), panelY + 2 + 6);
				}
				MainGame.textRenderer.drawString(GameEngine.graphics2, "\\7" + tabNames[tabIndex] + "\\0",
						panelX + (panelWidth >> 1), panelY - 2 + 6 - 3, 17);
			}
		}
	}

	/**
	 * 计算各列坐标（标签行取自图集帧 12、14、13 的宽度）。
	 */
	public final void readLayout(Sprite fmt) {
		// Must run after the panel position is set; equipX and equipY are offsets from the panel's
		// top-left corner.
		labelRowA = fmt.getFrameWidth(12);
		labelRowB = fmt.getFrameWidth(14);
		labelRowC = fmt.getFrameWidth(13);

		statsX   = panelWidth + 20;
		statsY   = labelRowB;
		equipX   = panelX - 10;
		equipY   = panelY;
	}

	/**
	 * 从玩家技能最终属性换算各属性值，并重置当前属性与变化方向数组。
	 * 幸运值超过 50000 时取 10~11 之间的随机值。
	 */
	public final void loadStats() {
		// This local holds the raw final stats and shadows the direction-array field, so the field
		// is reached through this. below.
		int[] baseStats = MainGame.hero.getStats().getFinalStats();
		// Each shown stat is -(raw + 7); e.g. raw -30 gives 23 and raw 13 gives -20.
		this.statHp = -(baseStats[0] + 7);
		this.statMp = -(baseStats[1] + 7);
		this.statAttack = -(baseStats[2] + 7);
		// Magic defense and defense both come from raw index 3. Stamina (index 9) is stored but
		// left out of currentStats, and index 12 feeds charm.
		this.statMagicDefense = -(baseStats[3] + 7);
		this.statDefense = -(baseStats[3] + 7);
		int i = -(baseStats[4] + 7);
		if (i > 50000) {
			i = MainGame.randomRange(10, 11);
		}
		this.statLuck = i;
		this.statAgility = -(baseStats[5] + 7);
		this.statIntellect = -(baseStats[6] + 7);
		this.statWisdom = -(baseStats[7] + 7);
		this.statSpirit = -(baseStats[8] + 7);
		this.statStamina = -(baseStats[9] + 7);
		this.statCharm = -(baseStats[12] + 7);
		this.statVitality = -(baseStats[10] + 7);
		this.statFortune = -(baseStats[11] + 7);

		// Same order as nStats in applyServerData(). baseStats is replaced with zeros, so no
		// direction is shown.
		this.currentStats = new int[]{
				statHp, statMp, statAttack, statDefense, statLuck, statAgility, statIntellect, statWisdom, statSpirit, statCharm, statVitality, statFortune
		};
		// 变化方向（1=上升, -1=下降, 0=无）
		this.baseStats = new int[this.currentStats.length];

	}
}
