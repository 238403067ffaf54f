/*
 * Shows a single dialog or caption box. open or openText stores the text and mode, then layoutBox
 * picks an optional portrait from talker.ini and calls placeBox, which paginates the text into
 * frmData and fills the bounds array with the box, text and name plate positions. draw renders the
 * frame, the text (revealed a character at a time or scrolled upward), the hint animation, the
 * portrait and the speaker name. update counts down modes with bit 2 and closes them, while other
 * modes register for input and handleEvent pages through or closes them. close releases the
 * portrait, unregisters and dispatches event 0, and the hint, border and talker table are static
 * and shared by every box.
 */
package com.dorverel.app;

import com.dorverel.engine.Animator;
import com.dorverel.engine.Display2;
import com.dorverel.engine.IniParser;
import com.dorverel.engine.GameEngine;
import com.dorverel.engine.TextRenderer;
import java.util.Hashtable;

public final class TalkBox extends Sprite {
	private static Animator hint;			//提示动画
	/**
	 * Loaded on the first layout; draw skips the border frames while it is null.
	 */
	private static com.dorverel.engine.Sprite border;
	/**
	 * Parsed from /talker.ini on first need; a null result is parsed again at the next layout.
	 */
	private static Hashtable talkerTable;
	public static boolean busy = false;
	/**
	 * True while the open box uses mode 21 or 69.
	 */
	public static boolean timed = false;
	/**
	 * Input gate shared by every box: when false, the 0x80000 key does not close mode 41 and keys
	 * in 0xc0000 are not consumed.
	 */
	private static boolean moveEnable = true;
	/**
	 * Static frame counter that makes the scroll advance on every second draw.
	 */
	private static int delay = 0;
	private String txt;
	private String roleName;
	/**
	 * First visible line and number of visible lines, kept inside frmData[0] by setFrameImage.
	 */
	private int viewInfo, viewAM;
	/**
	 * Talker id; above 0, a portrait is looked up in the talker table.
	 */
	private int talk;
	/**
	 * Horizontal extent of the portrait's first frame, used to pull the text clear of it; 0
	 * without a portrait.
	 */
	private int talkOffset;
	/* 角色 */
	private Animator role;
	private boolean group;
	/**
	 * life is the countdown for bit-2 modes (-1 never expires) and mode2 selects layout and
	 * behaviour.
	 */
	private int life, mode2;
	private boolean pending;
	private boolean hasFrame;
	/*帧内数据*/
	private short[] frmData;
	/**
	 * Time left after scrolling text has fully passed; set to 1000 in the scroll modes and reduced
	 * by frame time.
	 */
	private long tickEclipse;
	/**
	 * Height of the paginated text block plus line spacing, set by placeBox.
	 */
	private int textHave;
	private int spacing;
	private int offsetDir;
	/**
	 * Count of revealed characters; a value at or past the text length shows everything.
	 */
	private int caret;
	/**
	 * Frame counter and divisor: the caret advances once every tickMod draws.
	 */
	private int tickDiv, tickMod;
	/* 文本显示数据 */
	private int align = 3;
	private boolean cls = false;
	/**
	 * Set by placeBox in mode 41 when the last line leaves no room for the hint.
	 */
	private boolean wlineFlag = false;
	/* 滚动与停顿语音使用字段 */
	private int offsetStep = 1;
	private int scrollDir = -1;
	
	private final void initTypewriter() {
		// Restarts the reveal at one character per frame, or shows the whole text at once while a
		// QTE runs.
		if (QteEvent.running) {
			showAllChars();
			return;
		}
		caret = 0;
		tickDiv = 0;
		tickMod = 1;
	}

	private final void showAllChars() {
		if (txt != null) {
			caret = txt.length();
		}
	}

	private final void notifyEvent(int id) {
		// Type-3 event carrying 130 and id at this box's priority; close sends 0, and finishing a
		// mode 21 or 69 box sends 1.
		Event.dispatch(Event.obtain(3, new int[]{130, id}, getPriority(), -1));
	}

	/** 设置显示的起始行与行数 */
	private final void setFrameImage(final int id, final int count) {
		viewInfo = id;
		viewAM = count;
		// With 5 lines, a start of 3 and a count of 4, the count becomes 2.
		if (frmData != null) {
			int len = frmData[0];
			if (viewInfo + viewAM > len)
				viewAM = len - viewInfo;
			if (viewInfo > len)
				viewInfo = len;
		}
	}
	
	public static void applyViewDef() {
		moveEnable = true;
	}
	
	public static void disableInput() {
		moveEnable = false;
	}
	
	/* -- -- */
	private final void layoutBox() {
		// Must run after txt and mode2 are set, because placeBox paginates txt.
		int textWidth, x, y, x1;
		if (bounds == null)
			bounds = new int[10];
		// Modes 21, 41, 69, 129 and 257 share a bit with 0x55 and get spacing 0; mode 42 gets 2.
		// Spacing is reset to 0 at the end, so it only changes the height measured in placeBox.
		if ((mode2 & 0x55) != 0)
			MainGame.textRenderer.setLineSpacing(0);
		else
			MainGame.textRenderer.setLineSpacing(2);

		if (hint == null) {
			hint = Animator.obtain();
			hint.setData(SpriteCache.loadSprite(117));
			hint.setAnimation(25);
		}
		if (border == null)
			border = SpriteCache.loadSprite(4);
		
		Animator role;
		// The old portrait's sprite is released before it is replaced or removed, so a box holds
		// at most one.
		if (talk > 0) {
			final int id = talk;
			if (talkerTable == null) {
				talkerTable = IniParser.parseFile("/talker.ini", 0, 1, "TALK", "UTF-8");
			}
			short[] roleData;
			if (talkerTable == null) {
				roleData = null;
			} else {
				roleData = (short[]) talkerTable.get(new Integer(id));
			}

			com.dorverel.engine.Sprite s = roleData == null ? null : SpriteCache.loadSprite(roleData[0]);
			if (s == null) {
				if (this.role != null)
					SpriteCache.releaseSprite(this.role.getData());
				this.role = null;
				talkOffset = 0;
				String t = "有头像定义，没有sprite支持！" + talk;
			} else {
				if (this.role != null)
					SpriteCache.releaseSprite(this.role.getData());
				// Entry slot 0 is the sprite, slot 1 the action for mode 21 and slot 2 the action
				// otherwise; talkOffset is rect[2] minus rect[0] of that action's first frame.
				final short actId = mode2 == 21 ? roleData[1] : roleData[2];
				this.role = role = Animator.obtain();
				role.setData(s);
				role.play(actId, -1);
				final int[] rect = role.getFrameRect(actId, 0);
				talkOffset = rect[2] - rect[0];
			}
		} else {
			if (this.role != null)
				SpriteCache.releaseSprite(this.role.getData());
			this.role = null;
			talkOffset = 0;
		}
		role = this.role;

		switch (mode2) {
		case 21:
			// Mode 21 draws a full-width box 74 high whose top is 71 above the portrait baseline
			// (screen height minus 25), with the wrap width reduced by talkOffset plus 6; without
			// a portrait the box top is derived from half the screen height minus 108.
			x = (MainGame.getScreenHeight() >> 1) - 40;
			y = -68;

			if (role != null) {
				x1 = MainGame.getScreenHeight() - 25;
				role.setAnchor(MainGame.getScreenWidth(), x1);
				x1 -= 68;
			} else
				x1 = x + y;
			placeBox(MainGame.getScreenWidth(), 74, 0,
					x1 - 3, 0, -talkOffset - 6,
					20, 20, 36, true);
			if (hint != null)
				if (role != null)
					hint.setAnchor(MainGame.getScreenWidth() - talkOffset,
							bounds[1] + bounds[3]);
				else
					hint.setAnchor(bounds[0] + bounds[2] - 10, bounds[1]
							+ bounds[3]);
			break;

		case 41:
			// Mode 41 centers a box at most 200 wide (160 on screens under 320), or with a
			// portrait a near full-screen box with tickMod 3; the text is shown whole, and the
			// hint drops one character height when wlineFlag is set.
			textWidth = (MainGame.getScreenWidth() >> 1);
			if (MainGame.getScreenWidth() < 320) {
				textWidth = 160;
			}
			if (role != null) {
				placeBox(
						MainGame.getScreenWidth() - 20,
						MainGame.getScreenHeight() >> 1,
						10,
						MainGame.getScreenHeight() >> 1, 0, 0,
						20, 20, 20, false);

				// 重新设定头像中心位置
				role.setAnchor(MainGame.getScreenWidth() >> 1,
						MainGame.getScreenHeight() >> 1);
				role.setLoopCount(1);
				tickMod = 3;
			} else
				placeBox(textWidth > 200 ? 200 : textWidth, -1,
						MainGame.getScreenWidth() >> 1,
						MainGame.getScreenHeight() >> 1, 0, 0, 3,
						3, 33, true);

			showAllChars();

			y = 0;
			if (wlineFlag)
				y = MainGame.textRenderer.getCharHeight();

			if (hint != null)
				hint.setAnchor(bounds[0] + bounds[2] - 10, bounds[1] + bounds[3]
						+ y);
			break;

		case 42:
			// Mode 42 places the box about a third of the way down the screen with no name plate,
			// and moves the caret to the end of the visible lines.
			textWidth = MainGame.getScreenWidth();
			textWidth = (textWidth < 320 ? 160 : (textWidth >> 1));
			placeBox(textWidth, -1,
					MainGame.getScreenWidth() >> 1,
					(MainGame.getScreenHeight() / 3) - 3, 0, 0, 3, 3,
					-1, true);

			setCharIndex(viewInfo + viewAM);
			break;

		case 69:
			// Mode 69 puts the portrait at the left edge, shifts the text right by talkOffset plus
			// 20 and anchors the hint 10 left of the text origin.
			y = MainGame.getScreenHeight() - 25;
			x1 = y - 68;
			placeBox(MainGame.getScreenWidth(), 74, 0, x1 - 3,
					talkOffset + 20, -talkOffset - 20,
					20, 20, 40, true);
			if (role != null) {
				role.setAnchor(0, y);
			}

			if (hint != null)
				hint.setAnchor(bounds[4] - 10, bounds[1] + bounds[3]);
			break;

		case 129:
			// Scroll modes: step 1 upward with a 1000 linger, and viewAM covers every line so
			// nothing is paged; frmData is set by placeBox just before.
			textWidth = MainGame.getScreenWidth();
			if (textWidth < 320)
				textWidth = 160;
			else
				textWidth = (textWidth >> 1);
			offsetStep = 1;
			scrollDir = -1;
			tickEclipse = 1000L;
			x1 = MainGame.getScreenHeight() >> 1;
			x = MainGame.getScreenWidth() >> 1;
			if (role != null) {
				placeBox(MainGame.getScreenWidth()
						- 250, x1 - 30 - 80, 125, x1 + 80,
						0, 0, 20, 17, 33, false);
				role.setAnchor(x, x1);
				role.setLoopCount(1);
			} else
				placeBox(textWidth, x1 - 30, x, x1, 0, 0,
						3, 17, 33, false);

			showAllChars();
			viewAM = frmData[0];

			if (hint != null)
				hint.setAnchor(x,
						MainGame.getScreenHeight() - 10);
			break;

		case 257:
			// Differs from 129 in the portrait box's height and position and, without a portrait,
			// centers the text in a drawn frame.
			textWidth = MainGame.getScreenWidth();
			textWidth = textWidth < 320 ? 160
					: (textWidth >> 1);
			offsetStep = 1;
			scrollDir = -1;
			tickEclipse = 1000L;
			x1 = MainGame.getScreenHeight() >> 1;
			x = MainGame.getScreenWidth() >> 1;
			if (role != null) {
				placeBox(MainGame.getScreenWidth()
						- 250, x1 - 30,
						125, x1, 0, 0,
						20, 17, 33, false);
				role.setAnchor(x, x1);
				role.setLoopCount(1);
			} else
				placeBox(textWidth, x1, x, x1, 0, 0, 3,
						3, 33, true);

			showAllChars();
			viewAM = frmData[0];

			if (hint != null)
				hint.setAnchor(x,
						MainGame.getScreenHeight() - 10);
			break;

		default:
			break;
		}
		MainGame.textRenderer.setLineSpacing(0);
	}

	/* -- -- */
	/** 按行号设置当前显示到的字符位置 */
	private final void setCharIndex(final int lindex) {
		caret = frmData[ (lindex - 1) * 2 + 1];
	}

	/* -- -- -- -- -- -- */
	public final void close() {
		/* 释放角色 */
		if (role != null) {
			// Releases the portrait, clears the status flags so draw and update stop, resets the
			// shared flags, unregisters input and sends event 0.
			SpriteCache.releaseSprite(role.getData());
			role.reset();
			role = null;
		}

		clearStatusFlags();

		group = false;
		pending = false;
		life = 0;
		mode2 = 0;

		busy = false;
		offsetDir = 0;
		timed = false;
		MainGame.textRenderer.setLineSpacing(0);
		
		Event.unregister(this);
		notifyEvent(0);
		return;
	}

	/** 打开一个TalkID Dialog显示 */
	public final void open(final int mode, final int textId, final int talk,
			final int talkName, final int delay) {
		// delay is the countdown for modes with bit 2 set (only 42 among the laid-out modes);
		// otherwise a delay of 1 sets group.
		this.txt = TextTable.getText(textId);
		String s = mode + " " + txt + " talk:" + talk
				+ " talkName:" + talkName;
		initTypewriter();

		this.roleName = TextTable.getText(talkName);
		this.talk = talk;
		this.mode2 = mode;
		if (mode2 == 21 || mode2 == 69)
			timed = true;
		else
			timed = false;

		if ((mode2 & 2) != 0)//是计时情况
		{
			this.life = delay;
			group = false;
		} else {//使用触屏或点击消除事件
			// Input modes register with data {2} and keep life at 0, so no countdown runs.
			setData(new byte[]{2});
			Event.unregister(this); // opened again while open: one registration, so its close frees the keys
			Event.register(this);
			this.life = 0;
			group = delay == 1?true:false;
		}

		// Flag 2 lets draw render; flag 16 enables the update countdown and selects page 0 in
		// draw.
		setStatusFlag(16, true);
		setStatusFlag(2, true);
		
		/* 分页（换行）显示 */
		layoutBox();
		return;
	}

	/** 布局 */
	public final void placeBox(int wd, int ht, int tx, int ty, int hx, int hy,
			int an1, int an2, int an3, boolean visible) {
		// bounds: 0 to 3 are box x, y, width, height; 4 and 5 the text origin; 6 the wrap width; 7
		// to 9 the name plate x, y and anchor. an1 places the box at (tx, ty) and an2 the text
		// origin, with bits 0x10, 0x20 and 2 for top, bottom and middle and 4, 8 and 1 for left,
		// right and center; an axis with no matching bit keeps its old value. E.g. an1 3 with tx
		// 160 and width 160 gives x 80.
		int[] bd = this.bounds;

		/* 背景框位置 */
		bd[2] = mode2 != 41 && mode2 != 42 || wd == MainGame.getScreenWidth() || wd <= 200 ? wd : 200;
		bd[6] = bd[2] + hy;

		// 根据宽度得到信息展示数据
		short[] f = MainGame.textRenderer.paginate(txt, bd[6]);

		int bh = MainGame.textRenderer.getBlockHeight(f[0]) + 
				MainGame.textRenderer.getLineSpacing();
		textHave = bh;
		wlineFlag = false;

		// 末行过宽时需要额外一行显示提示动画
		if (mode2 == 41) {
			short lw = f[f[0] * 2];
			if (lw + 20 + ((bd[6] - lw) >> 1) >= bd[6])
				wlineFlag = true;
		}

		// 根据高设置定位
		if (ht < 0) {
			// Automatic height is the text block plus 6: a block of 40 gives 46.
			bd[3] = bh + 6;//加上背景边界
		} else {
			bd[3] = ht;
		}

		// 上下定位处理
		if ((an1 & 0x10) != 0) {
			bd[1] = ty;
		} else if ((an1 & 0x20) != 0) {
			bd[1] = ty - bd[3];
		} else if ((an1 & 2) != 0) {
			bd[1] = ty - (bd[3] >> 1);
		}

		// 左右定位处理
		if ((an1 & 4) != 0) {
			bd[0] = tx;
		} else if ((an1 & 8) != 0) {
			bd[0] = tx - bd[2];
		} else if ((an1 & 1) != 0) {
			bd[0] = tx - (bd[2] >> 1);
		}

		/* 内部文本偏移配置 */
		if ((an2 & 0x10) != 0) //上端
			bd[5] = bd[1] + 3;
		else if ((an2 & 0x20) != 0)
			bd[5] = bd[1] + bd[3] - 3;		
		else if ((an2 & 2) != 0) //居中对称
			bd[5] = bd[1];

		//左右
		if ((an2 & 4) != 0)
			bd[4] = bd[0] + 3;
		else if ((an2 & 8) != 0)
			bd[4] = bd[0] + bd[2] - 3;
		else if ((an2 & 1) != 0)//水平居中
			bd[4] = bd[0];

		/* 角色名称框位置 */
		if (an3 > 0) {
			// Reached only for an3 above 0; mode 42 passes -1 and keeps the previous name plate
			// position.
			bd[9] = an3;
			bd[8] = bd[1] - 3;
			bd[7] = MainGame.getScreenWidth() >> 1;
			if ((an3 & 4) != 0)
				bd[7] = bd[0] + 20;
			else if ((an3 & 8) != 0)
				bd[7] = bd[0] + bd[2] - 20;
			else if ((an3 & 1) != 0)
				bd[7] = bd[0] + (bd[2] >> 1);
		}

		// hx shifts only the text origin, e.g. by talkOffset plus 20 in mode 69.
		bd[4] += hx;
		this.align = an2;

		this.hasFrame = visible;

		frmData = new short[f.length];
		System.arraycopy(f, 0, frmData, 0, f.length);
		/* 默认属性 */
		int have = MainGame.textRenderer.linesForHeight(bd[3]);
		setFrameImage(0, have);
	}

	public final void openText(final int mode, final String text, final int delay) {
		this.txt = text;
		String s = mode + " " + txt + " talk:" + -1
				+ " talkName:" + -1;
		initTypewriter();

		this.roleName = TextTable.getText(-1);
		this.talk = -1;
		this.mode2 = mode;
		if (mode2 == 21 || mode2 == 69)
			timed = true;
		else
			timed = false;

		if ((mode2 & 2) != 0)//是计时情况
		{
			this.life = delay;
			group = false;
		} else {//使用触屏或点击消除事件
			setData(new byte[]{2});
			Event.unregister(this); // opened again while open: one registration, so its close frees the keys
			Event.register(this);
			this.life = 0;
			group = delay == 1 ?true:false;
		}

		setStatusFlag(16, true);
		setStatusFlag(2, true);

		/* 分页（换行）显示 */
		layoutBox();
	}

	/* -- Event -- */
	@Override
	public final boolean handleEvent(final Event e) {
		// Only type 2 events act: p[1] is the key bit mask and p[0] chooses between the 1 and 0
		// branches; every path that reaches the end returns true.
		switch (e.getType()) {
		case 2: {
			final int[] p = e.getParams();
			final int key = p[1];

			if (moveEnable && ((0x80000 & key) != 0) ) 
				switch (mode2) {
				case 41:
					close();
					break;
				default:
					break;
				}

			// Keys in 0xc0000 stop here and are consumed only while moveEnable is set.
			if ((0xc0000 & key) != 0) {
				return moveEnable;
			}

			// While a command sequence runs with cls set and no QTE, keys are swallowed.
			if (MainGame.commandSequence.isRunning() && cls
					&& QteEvent.running == false)
				return true;

			if (p[0] == 1) {
				if ((key & 0x820) != 0)
					switch (mode2) {
					case 21:
					case 69:
						// 如有分页，字符过多，进行分页显示，否则单页文本显示
						if ((viewInfo + viewAM < frmData[0])) {
							boolean t = (caret < frmData[ (viewInfo + viewAM - 1)
									* 2 + 1]) ? false : true;
							if (t)//当前页已显示完
								setFrameImage(viewInfo + viewAM, viewAM);
							else
								setCharIndex(viewInfo + viewAM);
						} else {//尝试全部显示该分页的文字，若有，尝试立即分页显示
							// On the last page, a press first reveals any remaining text and the
							// next press closes the box.
							final int len = txt != null ? txt.length() : 0;
							boolean t = caret >= len;
							if (t)//是否已经显示全部字符
							{
								close();
								if (mode2 == 21
										|| mode2 == 69) {
									setStatusFlag(16, false);
									setStatusFlag(2, true);
									notifyEvent(1);
								}
							} else
								showAllChars();
						}
						break;
					case 41:
						close();
						break;
					case 129:
					case 257:
						// Holding the key triples the scroll step; the 0 branch sets it back to 1.
						offsetStep = 3;
						break;
					default:
						break;
					}
			} else if (p[0] == 0) {
				if ((key & 0x820) != 0)
					switch (mode2) {
					case 129:
					case 257:
						offsetStep = 1;
						break;
					default:
						break;
					}
			}
		}
			break;
		default:
			break;
		}

		// Checked after every event, so a finished QTE is ended and a repaint is requested.
		if (QteEvent.running && QteEvent.finished) {
			MainGame.qteEvent.finish();
			MainGame.needsRepaint = true;
		}
		return true;
	}

	/* -- Sprite -- */
	@Override
	protected final void draw() {
		//展示阶段
		if (hasStatus(2)) {
			/* 背景占有动态尺寸 */
			int yd = 0;
			int x, y;
			// Nothing is drawn until status 2 is set; the frame grows by one character height when
			// wlineFlag reserves a row.
			if (wlineFlag) {
				yd = MainGame.textRenderer.getCharHeight();
			}

			int[] bounds = this.bounds;
			// 背景显示
			if (hasFrame) {
				x = bounds[0];
				y = bounds[1];
				final int w = bounds[2];
				final int h = yd + bounds[3];

				// The translucent tile fill is skipped in simple render mode; the one-pixel white
				// border sits just outside the box.
				if (!MainGame.simpleRender) {
					GameEngine.fillTileImage(0xAF000000);
					GameEngine.drawTiledRegion(GameEngine.graphics2, x, y, w, h);
				}
				GameEngine.setColor(0xFFFFFF);
				Display2.drawClippedRect(x, y - 1, w, 1);
				Display2.drawClippedRect(x, y + h, w, 1);
				Display2.drawClippedRect(x - 1, y, 1, h);
				Display2.drawClippedRect(x + w, y, 1, h);
			}

			if (txt != null) {
				x = bounds[4];
				y = bounds[5];

				// align holds the an2 mask, and its center bits move the origin to the middle of
				// the box.
				if ((align & 1) != 0) {//判断是否为水平居中
					x += bounds[2] >> 1;
				}
				if ((align & 2) != 0) {
					y += bounds[3] >> 1;
				}

				// Scrolling starts spacing (box height minus 20) below the text origin and moves
				// up by offsetDir; once offsetDir minus spacing reaches textHave the text has
				// passed, and tickEclipse drains by frame time until close.
				if (mode2 == 129 || mode2 == 257) {
					spacing = bounds[3] - 20;
					y = bounds[5] + spacing;
					/* 每两帧滚动一次 */
					if (delay % 2 == 0) {
						delay = 0;
						offsetDir += offsetStep;
					}
					// delay cycles 0, 1, 2, back to 0, so offsetDir grows on draws 1, 3, 5 and so
					// on.
					delay++;

					y += scrollDir * offsetDir;

					if ((offsetDir - spacing) >= textHave) {
						tickEclipse -= (long) GameEngine.frameDelta;
						if (tickEclipse <= 0L)
							close();
					}
					Display2.fillScreenRect(bounds[4], bounds[5], bounds[2], bounds[3]);
				}

				// Status 16 uses page 0; otherwise page 14 with markup off, which is turned back
				// on after drawing.
				if (hasStatus(16))
					MainGame.textRenderer.setPageIndex(0);
				else {
					MainGame.textRenderer.setPageIndex(14);
					TextRenderer.setMarkupEnabled(false);
				}

				String t;

				// A negative caret, or one at or past the end, draws the whole text.
				if (caret < 0 || caret >= txt.length()) {
					t = txt;
				} else {
					StringBuffer buffer = new StringBuffer(txt.substring(0, caret));
					buffer.setLength(txt.length());

					tickDiv++;
					// The caret stops at the end of the last visible line, and only handleEvent
					// moves it further.
					if ((caret < frmData[ ( (viewInfo + viewAM - 1) * 2 + 1)])
							&& (tickDiv % tickMod) == 0)
						caret++;

					t = buffer.toString();
				}

				MainGame.textRenderer.drawPages(GameEngine.graphics2, t, frmData, x, y, viewInfo,
						viewAM, align);
				
				TextRenderer.setMarkupEnabled(true);

				if (mode2 == 129 || mode2 == 257)
					Display2.fillScreenRect(0, 0, Display2.getScreenWidth(), Display2.getScreenHeight());
			}

			if (border != null)
				if (mode2 == 21 || mode2 == 69) {
					// Border frame 149 is drawn centered on the box at name plate height, then
					// frame 150 at the right edge if the name plate is right of screen center, or
					// else 151 at the left edge.
					border.paintFrameAt(149, bounds[0]
							+ (bounds[2] >> 1), bounds[8]);

					x = bounds[0];
					y = bounds[8] + bounds[3];
					int w = MainGame.getScreenWidth() >> 1;

					if (bounds[7] > w) {//角色框在右边
						x += bounds[2];
						y = 150;
					} else
						y = 151;
					border.paintFrameAt(y, x, bounds[8]
							+ bounds[3]);
				}

			// Only odd modes draw the hint, so mode 42 has none.
			if (hint != null && (mode2 & 1) != 0) {
				hint.paint();
				hint.tick();
			}

			if (talk > 0 && role != null) {
				role.paint();
				role.tick();
			}

			// The backing is 2 wider than the name on each side and spans the text height plus 2;
			// anchor 33 centers it, 40 right-aligns it and 36 leaves it left-aligned.
			if (roleName != null && !roleName.equals("")) {
				MainGame.textRenderer.measure(roleName);

				int w = TextRenderer.getTextWidth();
				int h = TextRenderer.getTextHeight();
				x = bounds[7];
				y = bounds[8];

				int p = bounds[9];
				int tx = x - 2;
				int ty = y - h - 1;
				int tw = w + 4;
				int th = h + 2;

				/* 底板 */
				switch (p) {
				case 33:
					tx -= w >> 1;
					break;

				case 36:
					break;

				case 40:
					tx -= w;
					break;

				default:
					break;
				}
				GameEngine.fillTileImage(0xAF000000);
				GameEngine.drawTiledRegion(GameEngine.graphics2, tx,
						ty, tw, th);

				GameEngine.setColor(0xFFFFFF);
				GameEngine.drawRectOutline(tx, ty, tw, th);

				MainGame.textRenderer.setPageIndex(2);
				MainGame.textRenderer.drawString(GameEngine.graphics2, roleName, x, y, p);
			}
		}
	}

	@Override
	protected final void update() {

		// Only bit-2 modes count down: life drops by frame time and is clamped to 0, and the frame
		// after it reaches 0 closes the box. E.g. 100 with 60 per frame goes 40, 0, then closes;
		// -1 never expires.
		if (hasStatus(16)) {
			int t = life;
			if (t == -1)
				return;
			if ((mode2 & 2) != 0) {

				if ( (t > 0))
				{
					t -= Display2.frameDelta;
					life = (t < 0) ? 0 : t;
				} else {
					life = 0;
					close();
				}
				MainGame.needsRepaint = true;
			}

		}
	}
}
