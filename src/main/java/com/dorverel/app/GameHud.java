/*
 * Draws the in-game heads-up display each frame while status flag 16 is set: a bottom panel with
 * the level number, three bars and a rage gauge, six hotkey slots with cooldown overlays and ready
 * flashes, a minimap with entity markers, a scrolling message strip, a timed tip with a progress
 * bar, and some debug and hint text. initLayout derives all geometry once from frames of the HUD
 * sprite sheet into static fields, which draw and setFrameImage then read. show turns the flag on
 * and runs initLayout, so it has to be called before draw paints anything beyond the minimap and
 * message strip. The static setters store values that draw picks up on later frames.
 */
package com.dorverel.app;

import com.dorverel.engine.Animator;
import com.dorverel.engine.Display2;
import com.dorverel.engine.GameEngine;
import com.dorverel.engine.DebugOverlay;
import com.dorverel.engine.Sprite;
import com.dorverel.engine.TextRenderer;

public final class GameHud extends com.dorverel.app.Sprite {
	/**
	 * Sprite sheet taken from the listener's renderer in initLayout; while it is null, draw skips
	 * the whole bottom panel including the hotkey slots.
	 */
	private Sprite hudSprite = null;
	/**
	 * Cycles 0..9 while the hint timer runs; the skill-point text is drawn only on values 0..4, so
	 * it blinks.
	 */
	private byte animFrame = 0;
	/**
	 * The *Width values are frame widths read in initLayout; the *DrawWidth values are the widths
	 * of the rectangles draw fills before painting each bar frame. initLayout sets only the left
	 * and middle draw widths, each to its full frame width.
	 */
	public static int midBarWidth = 0, rightBarWidth = 0, leftBarDrawWidth = 0, midBarDrawWidth = 0, rightBarDrawWidth = 0;
	/**
	 * When set, draw flashes a 3-pixel red border around the screen on 3 of every 8 frames.
	 */
	public static boolean debugBorder = false;
	public static boolean hintVisible = false;

	/**
	 * Static one-time guard, so the layout is computed once no matter how often show runs.
	 */
	private static boolean initialized = false;
	private static int panelWidth = 0, panelHeight = 0;
	private static int panelX = 0, panelY = 0;
	private static int leftBarHeight = 0, midBarHeight = 0, rightBarHeight = 0;
	private static int slotsWidth = 0, slotsRowHeight = 0;
	private static int slotsX = 0, slotsY = 0;
	/**
	 * The 2 here is replaced by 10 in initLayout before any slot position is computed.
	 */
	private static int slotWidth = 0, slotHeight = 0, slotGap = 2;
	private static int gaugeWidth = 0, gaugeHeight = 0, gaugeY = 0;
	public static int leftBarWidth = 0;
	private static int mapX = 0, mapY = 0, mapWidth = 0, mapHeight = 0;
	/**
	 * mapScrollY is subtracted from entity Y before scaling; worldHeight is reread from MainGame
	 * on every minimap draw.
	 */
	private static int mapScrollY = 0, worldHeight = 0;
	private static int mapEndX = 0, mapEndY = 0;
	public static int offsetX = 0, offsetY = 0;

	private static int mapOffsetRight = 0, mapOffsetBottom = 0;

	/**
	 * Tip text shown under the top edge; an empty string means there is no tip.
	 */
	private static String slotTipText = "";
	/**
	 * Filled part of the 88-pixel tip bar, set by showSlotTip.
	 */
	private static int tipWidth = 100;
	/**
	 * Remaining display time, restarted at 3000 when a pending tip is picked up and reduced by
	 * MainGame.frameDelta.
	 */
	private static int slotTipDuration = 0;
	/**
	 * Blink counter used only when tipWidth is 0 or less; each drawn blink decrements it.
	 */
	private static int slotTipFade = 0;
	/**
	 * draw restarts the tip duration only when this is true, then clears it.
	 */
	public static boolean slotTipPending = false;

	/**
	 * Counted down by GameEngine.frameDelta in draw while the hero is not paused; the skill-point
	 * hint shows only while it is positive.
	 */
	private static int hintTimer = 0;

	private static int scrollX = 0, scrollY = 0, scrollWidth = 0;
	/**
	 * 0 scrolls text leftwards from the right side of the strip, 1 scrolls it rightwards from the
	 * left.
	 */
	private static int scrollMode = 0;
	private static int scrollOffset = 0;
	private static String[] scrollMessages = null;
	/**
	 * Wraps to 0 at the end of the array or at the first null entry.
	 */
	private static int scrollIndex = 0;

	/**
	 * One-entry fallback used whenever no message array has been given.
	 */
	private static String[] defaultMessages = {""};

	/**
	 * Per-slot ready flash: the counter advances each frame after a cooldown ends, and the done
	 * flag stops it.
	 */
	private static boolean[] slotFlashDone = new boolean[6];
	private static int[] slotFlashCounter = new int[6];

	/**
	 * A null or empty message, or a slotCount of zero or less, clears the pending flag and stops.
	 * Otherwise the bar width scales slotIndex into 88 pixels, e.g. slotIndex 3 of 4 gives 3 * 88
	 * / 4 = 66. This method never sets slotTipPending to true.
	 */
	public static void showSlotTip(String message, int slotIndex, int slotCount) {
		slotTipText = message;
		// The null check runs before equals, so a null message is stored but never dereferenced
		// here.
		if (message == null || slotTipText.equals("") || slotCount <= 0) {
			slotTipPending = false;
			return;
		}
		tipWidth = slotIndex < 0 ? 0 : slotIndex * 88 / slotCount;
	}

	/**
	 * Null maps to the fallback array so draw can always index it; scrollIndex is kept, and draw's
	 * bounds check covers a shorter array.
	 */
	public static final void setScrollMessages(String[] messages) {
		if ((scrollMessages = messages) == null) {
			scrollMessages = defaultMessages;
		}
	}

	/**
	 * Paints value in decimal with digit frames from the HUD sheet and returns the horizontal
	 * extent. maxDigits picks the number style, not a digit count; a style outside 0..5 uses
	 * offset 0. With alignMode 0 digits run rightwards from startX and the return is the positive
	 * width; any other mode draws from the last digit leftwards so the number ends at startX, and
	 * the return is negative. Example: two digits 5 pixels wide give 12, or -12 with the first
	 * digit at startX - 12.
	 */
	private int drawNumber(int startX, int startY, int value, int maxDigits, int alignMode) {
		String numStr = value + "";
		int digitCount = numStr.length();
		int fontOffset = 0;
		int xPos = 0;
		// first digit frame of each number style
		switch (maxDigits) {
			case 0:
				fontOffset = 20;
				break;
			case 1:
				fontOffset = 31;
				break;
			case 2:
				fontOffset = 42;
				break;
			case 3:
				fontOffset = 53;
				break;
			case 4:
				fontOffset = 64;
				break;
			case 5:
				fontOffset = 74;
				break;
		}
		if (digitCount == 0) {
			return 0;
		}
		if (alignMode == 0) {
			for (int i = 0; i < digitCount; i ++) {
				// Frame index is the digit value plus the style offset, e.g. '7' in style 3 gives
				// 7 + 53 = 60.
				int digit = numStr.charAt(i) + fontOffset - 48;
				hudSprite.paintFrame(GameEngine.graphics2, digit, startX + xPos, startY, 0);
				xPos += hudSprite.getFrameWidth(digit) + 1;
			}
		} else {
			xPos = 0;
			for (int i = digitCount - 1; i >= 0; i --) {
				int digit = numStr.charAt(i) + fontOffset - 48;
				xPos -= hudSprite.getFrameWidth(digit) + 1;
				hudSprite.paintFrame(GameEngine.graphics2, digit, startX + xPos, startY, 0);
			}
		}
		return xPos;
	}

	/**
	 * Starts the hint window: 60000 is drained by GameEngine.frameDelta in draw.
	 */
	public static void applyViewDef() {
		hintTimer = 60000;
	}

	/**
	 * The right and bottom edges use mapWidth and mapHeight from initLayout, so before layout they
	 * equal the offsets themselves (bottom plus 2).
	 */
	public static void setMapOffset(int offsetX, int offsetY, boolean visible) {
		GameHud.offsetX = offsetX;
		GameHud.offsetY = offsetY;
		mapOffsetRight = GameHud.offsetX + mapWidth;
		mapOffsetBottom = GameHud.offsetY + mapHeight + 2;
		hintVisible = visible;
	}

	/**
	 * Flag 16 is the one draw checks. initLayout returns at once after its first run, and the hero
	 * bars are refreshed only when a hero exists.
	 */
	public final void show() {
		setStatusFlag(16, true);
		initLayout();
		if (MainGame.hero != null) {
			MainGame.hero.onDefeated();
			MainGame.hero.updateHpBar();
			MainGame.hero.updateMpBar();
		}
	}

	public final void hide() {
		setStatusFlag(16, false);
	}

	/**
	 * Never consumes input events.
	 */
	@Override
	public final boolean handleEvent(Event inputEvent) {
		return false;
	}

	@Override
	public final void draw() {
		if (!hasStatus(16)) {
			return;
		}
		GameEngine.fillTileImage(-1358954496);
		DebugOverlay.startTimer("HUD_Bottom");
		if (hudSprite != null) {
			panelY = 22;
			// panelY is forced to 22 here, so the bottom panel is drawn near the top of the screen
			// regardless of the value from initLayout.
			int centerX = MainGame.getScreenWidth() >> 1;
			hudSprite.paintFrame(GameEngine.graphics2, 100, centerX, panelY, 0);
			drawNumber(centerX + 2, panelY + 4, MainGame.hero.getLevel(), 3, 0);
			// The left fill starts leftBarWidth + 14 pixels left of center, the middle one 14
			// pixels right of center, and the right one is centered on its own frame width.
			int barX = centerX - leftBarWidth - 14;
			int barY = panelY;
			int barW = leftBarDrawWidth;
			int barH = panelHeight;
			Display2.fillScreenRect(barX, barY, barW, barH);
			hudSprite.paintFrame(GameEngine.graphics2, 101, centerX, panelY, 0);
			barX = centerX + 14;
			barY = panelY;
			barW = midBarDrawWidth;
			barH = panelHeight;
			Display2.fillScreenRect(barX, barY, barW, barH);
			hudSprite.paintFrame(GameEngine.graphics2, 102, centerX, panelY, 0);
			barX = centerX - (rightBarWidth >> 1);
			barY = panelY;
			barW = rightBarDrawWidth;
			barH = panelHeight;
			Display2.fillScreenRect(barX, barY, barW, barH);
			hudSprite.paintFrame(GameEngine.graphics2, 103, centerX, panelY, 0);
			Display2.fillScreenRect(0, 0, Display2.getScreenWidth(), Display2.getScreenHeight());
			int rage = MainGame.hero.getRage();
			hudSprite.paintFrame(GameEngine.graphics2, 122, MainGame.getScreenWidth() >> 1, panelY + 42, 0);
			int rageX = (MainGame.getScreenWidth() >> 1) - 10;
			// Rage in 0..100 maps to 0..21 pixels, e.g. 50 gives 10; rageY puts the fill's bottom
			// at panelY + 42 so it rises upwards.
			int rageHeight = rage * 21 / 100;
			int rageY = panelY - rageHeight + 42;
			// a full gauge blinks with the larger frame
			if (rageHeight >= 21 && MainGame.frameCount % 10 < 3) {
				rageHeight += 10;
				MainGame.fillScreenRect(rageX - 5, rageY - 5, 31, rageHeight);
				hudSprite.paintFrameAt(124, MainGame.getScreenWidth() >> 1, panelY + 42);
			} else {
				MainGame.fillScreenRect(rageX, rageY, 21, rageHeight);
				hudSprite.paintFrame(GameEngine.graphics2, 123, MainGame.getScreenWidth() >> 1, panelY + 42, 0);
			}
			MainGame.fillScreenRect(0, 0, MainGame.getScreenWidth(), MainGame.getScreenHeight());
			// A latched tap is used up and the pointer cleared, which skips the center highlight
			// for that frame; otherwise frame 138 is drawn when the pointer is within 30 pixels of
			// center and strictly between y 20 and 60.
			if (DirectionPad.tapLatched) {
				DirectionPad.tapLatched = false;
				MainGame.clearPointer();
			} else {
				int touchX = MainGame.getPointerX();
				int touchY = MainGame.getPointerY();
				centerX = MainGame.getScreenWidth() >> 1;
				if (touchX > centerX - 30 && touchX < centerX + 30 && touchY > 20 && touchY < 60) {
					hudSprite.paintFrameAt(138, centerX, panelY + 30);
				}
			}
			if (!DirectionPad.isEnabled()) {
				DirectionPad.setEnabled(true);
			}
			// This shared item cooldown only counts down while the HUD draws.
			if (HeroPlayer.cooldownTicks > 0) {
				HeroPlayer.cooldownTicks -= Display2.frameDelta;
			}
			// Holds x,y pairs, slot n at [2n] and [2n+1], as stored by initLayout.
			int[] slotPositions = HotkeyScreen.getKeyBindings();
			int cooldownRemaining = 0;
			for (int slot = 0; slot < 6; slot++) {
				int slotX = slotPositions[slot << 1];
				int slotY = slotPositions[(slot << 1) + 1];
				hudSprite.paintFrame(GameEngine.graphics2, 136, slotX, slotY, 0);
				int[] slotInfo = MainGame.hotkeys.getSlot(slot);
				int itemX = slotX + 2;
				int itemY = slotY + 2;
				Animator slotEffect = MainGame.hotkeys.slotIcons[slot];
				// For type 2 the animation is switched to currentAnim + 24 anchored at the item
				// corner, others are anchored 9 pixels in; the previous animation is put back
				// after paint and tick unless it was -1.
				if (slotEffect != null && slotInfo[1] > 0) {
					slotEffect.setAnchor(itemX, itemY);
					int currentAnim = slotEffect.getAnimation();
					if (slotInfo[0] == 2) {
						slotEffect.setAnimation(currentAnim - 1 + 25);
					} else {
						slotEffect.setAnchor(itemX + 9, itemY + 9);
					}
					slotEffect.paint();
					slotEffect.tick();
					if (currentAnim != -1) {
						slotEffect.setAnimation(currentAnim);
					}
				}
				if (DirectionPad.touchLayoutOn) {
					int touchX = MainGame.getPointerX();
					int touchY = MainGame.getPointerY();
					// Highlights the 40x40 slot box under the pointer on the touch layout.
					if (touchX >= itemX - 2 && touchX <= (itemX - 2) + 40 && touchY >= itemY - 2 && touchY <= (itemY - 2) + 40) {
						hudSprite.paintFrameAt(138, (itemX - 2) - 1 + 20, (itemY - 2) - 2 + 20);
					}
				}
				if (slotInfo[0] == 1) {
					int itemId = slotInfo[1];
					if (itemId > 0) {
						cooldownRemaining = 0;
						// Only ids 2001..2014 share HeroPlayer.cooldownTicks; other items count as
						// ready.
						if (itemId >= 2001 && itemId <= 2014) {
							cooldownRemaining = HeroPlayer.cooldownTicks;
						}
						if (cooldownRemaining > 0) {
							// Overlay height scales a 10000-tick cooldown into 40 pixels, e.g.
							// 5000 gives 20.
							int overlayHeight = cooldownRemaining * 40 / 10000;
							MainGame.fillScreenRect(itemX - 2, itemY - 2, 40, overlayHeight);
							hudSprite.paintFrameAt(136, itemX - 2, itemY - 2);
							MainGame.fillScreenRect(0, 0, MainGame.getScreenWidth(), MainGame.getScreenHeight());
						} else if (!slotFlashDone[slot]) {
							// Trace: the counter goes 1..5 and then 6, which sets done and resets
							// it to 0; circles are drawn at 2, 4 and 0, so three flashes over six
							// frames.
							slotFlashCounter[slot]++;
							if (slotFlashCounter[slot] > 5) {
								slotFlashDone[slot] = true;
								slotFlashCounter[slot] = 0;
							}
							if (slotFlashCounter[slot] % 2 == 0) {
								GameEngine.setColor(0x00FFFFFF);
								GameEngine.graphics2.fillArc(itemX - 2, itemY - 2, 40, 40, 0, 360);
							}
						}
						// The quantity is right-aligned so it ends at itemX + 16, in style 5.
						int quantity = slotInfo[6];
						drawNumber(itemX + 16, (itemY + 16) - 7, quantity, 5, 1);
					}
				} else {
					if (slotInfo[1] > 0) {
						// Requires slotInfo[3] to be nonzero whenever slotInfo[2] is positive;
						// e.g. 1500 of 3000 gives a 20-pixel overlay.
						int maxDuration = slotInfo[3];
						cooldownRemaining = slotInfo[2];
						if (cooldownRemaining > 0) {
							int overlayHeight = cooldownRemaining * 40 / maxDuration;
							MainGame.fillScreenRect(itemX - 2, itemY - 2, 40, overlayHeight);
							hudSprite.paintFrameAt(136, itemX - 2, itemY - 2);
							MainGame.fillScreenRect(0, 0, MainGame.getScreenWidth(), MainGame.getScreenHeight());
							// A running cooldown re-arms the ready flash for when it ends.
							slotFlashDone[slot] = false;
						} else if (!slotFlashDone[slot]) {
							slotFlashCounter[slot]++;
							if (slotFlashCounter[slot] > 5) {
								slotFlashDone[slot] = true;
								slotFlashCounter[slot] = 0;
							}
							if (slotFlashCounter[slot] % 2 == 0) {
								GameEngine.setColor(16777215);
								GameEngine.graphics2.fillArc(itemX - 2, itemY - 2, 40, 40, 0, 360);
							}
						}
					}
				}
			}
		}
		DebugOverlay.stopTimer("HUD_Bottom", 1);
		DebugOverlay.startTimer("HUD_SM");
		// The minimap is drawn 5 pixels left of and 50 pixels below the corner initLayout
		// computed.
		int frameX = mapX - 5;
		int frameY = mapY + 50;
		setFrameImage(frameX, frameY);
		DebugOverlay.stopTimer("HUD_SM", 1);
		DebugOverlay.startTimer("HUD_SCROLLMSG");
		DebugOverlay.startTimer("SCROLLM_SETCOLOR");
		GameEngine.drawTiledRegion(GameEngine.graphics2, 0, scrollY, MainGame.getScreenWidth(), 20);
		DebugOverlay.stopTimer("SCROLLM_SETCOLOR", 1);
		Display2.fillScreenRect(scrollX + 2, scrollY + 1, scrollWidth - 3, 18);
		if (scrollMessages == null) {
			scrollMessages = defaultMessages;
		}
		DebugOverlay.startTimer("SCROLLM_DRAW");
		switch (scrollMode) {
			case 0:
				// The text starts at scrollWidth + offset and moves 2 pixels left per frame; once
				// it has travelled its width plus scrollWidth, the next message starts. Example:
				// scrollWidth 100 and width 60 reset after the offset passes -160, i.e. 81 frames.
				scrollOffset -= 2;
				if (scrollIndex < scrollMessages.length && scrollMessages[scrollIndex] != null) {
					MainGame.textRenderer.drawString(GameEngine.graphics2, scrollMessages[scrollIndex], scrollWidth + scrollOffset, scrollY + 1, 20);
				}
				int textWidth = TextRenderer.getTextWidth();
				if (scrollOffset < 0 && -scrollOffset > textWidth + scrollWidth) {
					scrollOffset = 0;
					scrollIndex++;
					if (scrollIndex >= scrollMessages.length || scrollMessages[scrollIndex] == null) {
						scrollIndex = 0;
					}
				}
				break;
			case 1:
				// Moving right, the message wraps once the offset passes scrollWidth; the next
				// message is measured and starts at minus its width, entering from the left edge.
				scrollOffset += 2;
				if (scrollIndex < scrollMessages.length && scrollMessages[scrollIndex] != null) {
					MainGame.textRenderer.drawString(GameEngine.graphics2, scrollMessages[scrollIndex], scrollX + scrollOffset + 2, scrollY + 1, 20);
				}
				if (scrollOffset > scrollWidth) {
					scrollIndex++;
					if (scrollIndex >= scrollMessages.length || scrollMessages[scrollIndex] == null) {
						scrollIndex = 0;
					}
					MainGame.textRenderer.measure(scrollMessages[scrollIndex]);
					textWidth = TextRenderer.getTextWidth();
					scrollOffset = -textWidth;
				}
				break;
		}
		DebugOverlay.stopTimer("SCROLLM_DRAW", 1);
		Display2.fillScreenRect(0, 0, Display2.getScreenWidth(), Display2.getScreenHeight());
		DebugOverlay.stopTimer("HUD_SCROLLMSG", 1);
		if (slotTipText != null && !slotTipText.equals("")) {
			// Right-aligns the tip just left of the minimap column, e.g. screen width minus 64 for
			// a 50-pixel map.
			int tipX = MainGame.getScreenWidth() - 3 - (mapWidth + 2 + 12);
			if (slotTipPending) {
				slotTipPending = false;
				slotTipDuration = 3000;
				// An empty bar gets 8 blink frames, but only if no blink run is already in
				// progress.
				if (tipWidth <= 0 && slotTipFade == 0) {
					slotTipFade = 8;
				}
			} else {
				slotTipDuration -= MainGame.frameDelta;
				if (slotTipDuration < 0) {
					slotTipDuration = 0;
				}
				// Once the duration has run out, the text is cleared, which hides the tip from the
				// next check on.
				if (slotTipDuration <= 0 && slotTipText != null && !slotTipText.equals("")) {
					slotTipText = "";
					slotTipFade = 0;
				}
			}
			if (slotTipText != null && !slotTipText.equals("")) {
				// an empty bar blinks until the fade counter runs out
				boolean shouldDraw = tipWidth > 0;
				if (!shouldDraw) {
					shouldDraw = MainGame.frameCount % 3 == 0;
				}
				if (shouldDraw) {
					// Each drawn blink of an empty bar uses one fade step; at zero the duration is
					// zeroed so the tip clears on the next frame without a pending tip.
					if (tipWidth <= 0) {
						slotTipFade--;
						if (slotTipFade <= 0) {
							slotTipFade = 0;
							slotTipDuration = 0;
						}
					}
					int fontHeight = MainGame.textRenderer.getFontHeight();
					MainGame.textRenderer.drawString(GameEngine.graphics2, slotTipText, tipX - 44, 40, 17);
					// The bar sits one pixel below the text: a black 88x3 track, a red fill of
					// tipWidth and a white outline.
					int barY = 40 + fontHeight + 1;
					MainGame.setColor(0);
					MainGame.drawClippedRect(tipX - 88, barY, 88, 3);
					MainGame.setColor(16711680);
					MainGame.drawClippedRect(tipX - 88, barY, tipWidth, 3);
					MainGame.setColor(16777215);
					MainGame.drawRectOutline(tipX - 88, barY, 88, 3);
				}
			}
		}
		if (debugBorder && MainGame.frameCount % 8 < 3) {
			MainGame.setColor(16711680);
			MainGame.drawClippedRect(0, 0, MainGame.getScreenWidth(), 3);
			MainGame.drawClippedRect(0, 0, 3, MainGame.getScreenHeight());
			MainGame.drawClippedRect(MainGame.getScreenWidth() - 3, 0, 3, MainGame.getScreenHeight());
			MainGame.drawClippedRect(0, MainGame.getScreenHeight() - 3, MainGame.getScreenWidth(), 3);
		}
		// A layout of -99 is replaced with 1 before the use button is drawn.
		if (DirectionPad.layout == -99) {
			DirectionPad.layout = 1;
		}
		DirectionPad.drawUseButton();
		if (hintTimer > 0 && (MainGame.hero == null || !MainGame.hero.isPaused2())) {
			hintTimer -= GameEngine.frameDelta;
			if (MainGame.hero != null && animFrame <= 4) {
				// The shown number is minus (stat 22 plus 7), drawn only when positive, e.g. a
				// stat of -10 gives 3.
				int skillPoints = -(MainGame.hero.getStats().getFinalStats()[22] + 7);
				if (skillPoints > 0) {
					MainGame.textRenderer.setPageIndex(16);
					MainGame.textRenderer.drawString(GameEngine.graphics2, "\u6280\u80fd\u70b9\uff1a" + skillPoints, 5, 150, 20);
				}
			}
			animFrame++;
			if (animFrame == 10) {
				animFrame = 0;
			}
		}
		if (FriendScreen.friendEnabled) {
			MainGame.textRenderer.setPageIndex(0);
			MainGame.textRenderer.drawString(GameEngine.graphics2, "\u5df2\u5f00\u542f\u961f\u53cb", 5, 170, 20);
		}
	}

	/**
	 * Builds the shared layout once; the guard is set before any work, so a second call returns
	 * even if the first did not finish.
	 */
	public final void initLayout() {
		if (!initialized) {
			initialized = true;
		} else {
			return;
		}
		if (renderer == null) {
			setListener(SpriteCache.loadSprite(4));
			hudSprite = renderer.getData();
		}
		panelWidth = hudSprite.getFrameWidth(100);
		int[] frameBounds = new int[4];
		hudSprite.getFrameRect(frameBounds, 100);
		// Clamping the frame's top to 0 measures the height only from y 0 down, e.g. top -6 and
		// bottom 30 give 30.
		if (frameBounds[1] < 0) {
			frameBounds[1] = 0;
		}
		panelHeight = frameBounds[3] - frameBounds[1];
		// Subtraction binds tighter than the shift, so this is (screen width - panelWidth) / 2.
		panelX = MainGame.getScreenWidth() - panelWidth >> 1;
		panelY = MainGame.getScreenHeight() - panelHeight - 0;
		gaugeWidth = hudSprite.getFrameWidth(105);
		gaugeHeight = hudSprite.getFrameHeight(105);
		// gaugeY and slotsY come from this bottom-aligned panelY, not from the 22 that draw uses.
		gaugeY = panelY - gaugeHeight - 1;
		slotWidth = hudSprite.getFrameWidth(136);
		slotHeight = hudSprite.getFrameHeight(136);
		slotGap = 10;
		// Six slots with a gap between them and at both ends, e.g. slot width 36 and gap 10 give
		// 46 * 6 + 10 = 286; the row is then centered and shifted 35 pixels right.
		slotsWidth = (slotWidth + slotGap) * 6 + slotGap;
		slotsRowHeight = slotHeight;
		slotsX = (MainGame.getScreenWidth() - slotsWidth >> 1) + 5 + 30;
		slotsY = panelY - slotsRowHeight - -2;
		for (int slot = 0; slot < 6; slot++) {
			// Each slot's top-left corner is stored in HotkeyScreen, and draw reads it back from
			// getKeyBindings.
			HotkeyScreen.setKeyBinding(slot, slotsX + (slotWidth + slotGap) * slot + 0, slotsY);
		}
		leftBarHeight = hudSprite.getFrameHeight(101);
		midBarHeight = hudSprite.getFrameHeight(102);
		rightBarHeight = hudSprite.getFrameHeight(103);
		leftBarDrawWidth = leftBarWidth = hudSprite.getFrameWidth(101);
		midBarDrawWidth = midBarWidth = hudSprite.getFrameWidth(102);
		rightBarWidth = hudSprite.getFrameWidth(103);
		mapWidth = 50;
		mapHeight = 50;
		mapScrollY = 0;
		worldHeight = MainGame.getMapHeight();
		// The minimap is 50x50 in the top-right corner, 2 pixels from the right edge.
		mapX = MainGame.getScreenWidth() - mapWidth - 2;
		mapY = 1;
		mapEndX = mapX + mapWidth;
		mapEndY = mapY + mapHeight + 2;
		// The message strip leaves 70 pixels on each side.
		scrollWidth = MainGame.getScreenWidth() - 140;
		scrollX = 70;
	}

	/**
	 * Draws the minimap with its top-left at x,y. The 1-pixel frame around it is registered as the
	 * direction pad's action rectangle, and its outline is red (0xFF1111) while the touch pointer
	 * is in hot rectangle 2, otherwise white.
	 */
	public static void setFrameImage(int x, int y) {
		int startX = x - 1;
		int startY = y - 1;
		int width = mapWidth + 2;
		int height = mapHeight + 2;
		DirectionPad.setActionRect(startX, startY, width, height);
		GameEngine.drawTiledRegion(GameEngine.graphics2, startX, startY, width, height);
		if (DirectionPad.touchLayoutOn && DirectionPad.hotRects[2] != null
				&& MainGame.pointInRect(MainGame.getPointerX(), MainGame.getPointerY(), DirectionPad.hotRects[2])) {
			GameEngine.setColor(16716049);
		} else {
			GameEngine.setColor(16777215);
		}
		GameEngine.drawRectOutline(startX, startY, width, height);
		int triggerParam = MainGame.getChapterNo();
		int triggerId = MainGame.getStageNo();
		int textId = MainGame.getChapterNameId(triggerParam);
		MainGame.textRenderer.setPageIndex(0);
		// MainGame.mapName wins unless triggerParam (the chapter) is 21 together with stage 2.
		if (MainGame.mapName != null && (triggerParam != 21 || triggerId != 2)) {
			MainGame.textRenderer.drawString(GameEngine.graphics2, MainGame.mapName, mapWidth + x, mapHeight + y + 2, 24);
		} else {
			MainGame.textRenderer.drawString(GameEngine.graphics2, TextTable.getText(textId), mapWidth + x, mapHeight + y + 2, 24);
		}
		// Entity positions scale linearly into the map, e.g. world width 1000 and x 400 give 400 *
		// 50 / 1000 = 20 pixels right of x.
		int worldWidth = MainGame.getMapWidth();
		com.dorverel.app.Sprite[] sprites = MainGame.solidEntities;
		int spriteCount = sprites.length;
		worldHeight = MainGame.getMapHeight();
		Sprite spriteRef = null;
		for (int i = 0; i < spriteCount; i++) {
			if (sprites[i] != null) {
				int px = sprites[i].getX() * mapWidth / worldWidth + x;
				int py = (sprites[i].getY() - mapScrollY) * mapHeight / worldHeight + y;
				// Points outside the map box are skipped, as are sprites with status 4.
				if (py <= mapHeight + y && px >= x && py >= y && px <= mapWidth + x) {
					int[] flags = sprites[i].getBounds();
					int spriteType = flags[5];
					if (!sprites[i].hasStatus(4)) {
						// Type 3 sprites get a 3x3 dot, cyan (0x00FFFF) when special and yellow
						// otherwise, plus a marker frame for states 1..3; sprite sheet 117 is
						// loaded at most once per call.
						if (spriteType == 3) {
							if (((NpcSprite) sprites[i]).isSpecial()) {
								GameEngine.setColor(65535);
							} else {
								GameEngine.setColor(16776960);
							}
							GameEngine.drawClippedRect(px, py, 3, 3);
							int questState = ((NpcSprite) sprites[i]).getTriggerState();
							if (spriteRef == null) {
								spriteRef = SpriteCache.loadSprite(117);
							}
							switch (questState) {
								case 1:
									spriteRef.paintFrame(GameEngine.graphics2, 20, px - 0, py - 3, 0);
									break;
								case 2:
									spriteRef.paintFrame(GameEngine.graphics2, 18, px - 0, py - 3, 0);
									break;
								case 3:
									spriteRef.paintFrame(GameEngine.graphics2, 19, px - 0, py - 3, 0);
									break;
							}
						} else {
							// Other sprites get no dot, only task markers; tasks are drawn from
							// the last id to the first, so the first id's marker ends on top.
							int[] taskIds = TaskManager.getTaskIdsForNpc(flags[13]);
							if (taskIds != null && taskIds.length != 0) {
								for (int ti = taskIds.length - 1; ti >= 0; ti--) {
									short[] taskData = TaskManager.getTask(taskIds[ti]);
									short taskState = taskData[14];
									if (spriteRef == null) {
										spriteRef = SpriteCache.loadSprite(117);
									}
									switch (taskState) {
										case 1:
											spriteRef.paintFrame(GameEngine.graphics2, 20, px - 0, py - 3, 0);
											break;
										case 2:
											spriteRef.paintFrame(GameEngine.graphics2, 18, px - 0, py - 3, 0);
											break;
										case 3:
											spriteRef.paintFrame(GameEngine.graphics2, 19, px - 0, py - 3, 0);
											break;
									}
								}
							}
						}
					}
				}
			}
		}
		GameEngine.setColor(16777215);
		// The hero's dot is not range-checked, so it can land outside the map box.
		int heroPx = MainGame.hero.getX() * mapWidth / worldWidth + x;
		int heroPy = (MainGame.hero.getY() - mapScrollY) * mapHeight / worldHeight + y;
		GameEngine.drawClippedRect(heroPx, heroPy, 3, 3);
		GameEngine.setColor(16711680);
		com.dorverel.app.Sprite[] enemies = MainGame.enemyEntities;
		int enemyCount = enemies.length;
		// Unlike the loop above, this one stops at the first null enemy instead of skipping it.
		for (int i = 0; i < enemyCount && enemies[i] != null; ++i) {
			if (enemies[i].getLastEvent() != 11) {
				int ex = enemies[i].getX() * mapWidth / worldWidth + x;
				int ey = (enemies[i].getY() - mapScrollY) * mapHeight / worldHeight + y;
				GameEngine.drawClippedRect(ex, ey, 3, 3);
				// Marked enemies get a white 4x4 outline, then red is restored for the next dot.
				if (((Enemy) enemies[i]).isMarked()) {
					GameEngine.setColor(16777215);
					GameEngine.drawRectOutline(ex - 1, ey - 1, 4, 4);
					GameEngine.setColor(16711680);
				}
			}
		}
	}
}
