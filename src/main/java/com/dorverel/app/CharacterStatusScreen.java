/*
 * Shows the hero's status screen: a portrait animation, a level number and job name, four primary
 * stats, three bars with value and limit, and a three-column grid of combat values whose last cell
 * lists attack effects. open runs layout(0) to turn the parent panel's bounds into cached
 * coordinates, then decodes the hero's final stats into the fields and arrays that draw reads on
 * every frame. draw relies on both steps, so layout and open must run before it.
 */
package com.dorverel.app;

import com.dorverel.engine.Animator;
import com.dorverel.engine.Display2;
import com.dorverel.engine.GameEngine;


public final class CharacterStatusScreen extends MainMenuPanel {
	
	/**
	 * Top-left of the content area, set in layout as panelX + 10 and panelY + 31; most other
	 * coordinates are offsets from these.
	 */
	private int panelX4;

	private int panelY5;

	private int panelWidth6;

	/**
	 * Height of the top block with portrait, title and stat rows: 44 percent of the content
	 * height, or 60 when four rows would not fit.
	 */
	private int topHeight;

	/**
	 * Extra gap between stat rows on top of a fixed 15 pixels; rows are drawn rowHeight2 + 15
	 * apart.
	 */
	private int rowHeight2;

	private int leftX;

	/**
	 * Y of the first of the three bars, centered within the middle block's inner height.
	 */
	private int bottomRowY;

	private int contentWidth;

	private int fourthFrameX;

	private int fourthFrameY;

	private int fourthFrameWidth;

	private int fourthFrameHeight;

	/**
	 * Value and limit pairs for the three bars; the first two come from hero HP and MP, the third
	 * from HeroPlayer.expForLevel and base stat 18.
	 */
	private int firstStatValue;

	private int firstStatLimit;

	private int secondStatValue;

	private int secondStatLimit;

	private int thirdStatValue;

	private int thirdStatLimit;

	/**
	 * Decoded attrs[21]; drawn beside the title sprite and passed to HeroPlayer.expForLevel.
	 */
	private int expValue;

	/**
	 * Raw attrs[20]; draw matches it exactly against the job codes, and any other value gets the
	 * default label.
	 */
	private int jobCode;

	private int bottomHeight;

	private int bottomInnerHeight;

	private int gridX;

	private int gridY;
	/** 下部面板宽度 */
	private int lowerWidth;
	/** 下部面板高度 */
	private int lowerHeight;
	/** 单元格宽度 */
	private int cellWidth;
	/** 单元格高度 */
	private int cellHeight;
	/** 标题 X */
	private int titleX;
	/** 标题 Y */
	private int titleY;

	/**
	 * Holds panelWidth - 16 and is used as the width of the third and fourth frames.
	 */
	private int footerY;
	/** 值列 X */
	private int valueX;
	/** 第一行 Y */
	private int firstRowY;
	/** bar 宽度 */
	private int barWidth;
	/** frame X */
	private int frameX;
	/** frame Y */
	private int frameY;
	/** frame 宽度 */
	private int frameWidth;
	/** frame 高度 */
	private int frameHeight;
	/** 第二 frame X */
	private int secondFrameX;
	/** 第二 frame Y */
	private int secondFrameY;
	/** 第二 frame 宽度 */
	private int secondFrameWidth;
	/** 第二 frame 高度 */
	private int secondFrameHeight;
	/** 第三 frame X */
	private int thirdFrameX;
	/** 第三 frame Y */
	private int thirdFrameY;
	/** 第三 frame 宽度 */
	private int thirdFrameWidth;
	/** 第三 frame 高度 */
	private int thirdFrameHeight;
	
	/**
	 * Portrait animation, obtained in open only while null and advanced one tick per draw.
	 */
	private Animator animator = null;

	private int[] statValues = null;

	/**
	 * Seven grid cells; open fills indexes 0 to 5 only, and draw shows effectText in the last cell
	 * instead of a number.
	 */
	private int[] attrValues = null;

	/**
	 * Static, so shared by all instances; marks which of the four effects are already named so
	 * each appears at most once per open.
	 */
	private static boolean[] notifiedEffects = new boolean[4];

	private static String[] statLabels = null;

	private static String[] detailLabels = null;

	private static String[] statNames = { "\u529b\u91cf", "\u654f\u6377", "\u4f53\u8d28", "\u5e78\u8fd0" };

	private static String[] combatLabels = { "\u653b\u51fb", "\u547d\u4e2d", "\u66b4\u51fb", "\u9632\u5fa1", "\u95ea\u907f",
			"\u6389\u7387", "\u653b\u51fb\u6548\u679c" };

	private static String[] altStatNames = { "\u529b\u91cf", "\u654f\u6377", "\u4f53\u529b", "\u5e78\u8fd0" };

	private static String[] altCombatLabels = { "\u653b\u51fb", "\u547d\u4e2d", "\u66b4\u51fb", "\u9632\u5fa1", "\u95ea\u907f",
			"\u5e78\u8fd0", "\u653b\u51fb\u6548\u679c" };

	/**
	 * Effect names joined by appendEffectNames. open creates it only when null, so without
	 * applyViewDef in between it keeps text from an earlier open.
	 */
	private StringBuffer effectText = new StringBuffer();

	/**
	 * Reads two effect codes (entries 31 and 39) from skill i's data and appends the name of each
	 * known effect not yet named. The names are then joined onto effectText. Codes of 0 or below
	 * and unknown codes add nothing.
	 */
	private void appendEffectNames(int i) {
		short[] skillData = SkillStats.getSkillData(i);
		int[] attrValues = { skillData[31], skillData[39] };

		// Stays null until a positive code appears, so a skill without effects leaves effectText
		// untouched.
		StringBuffer effectText = null;
		for (int j = 0; j < attrValues.length; j++) {
			int effect = attrValues[j];
			if (effect > 0) {
				if (effectText == null)
					effectText = new StringBuffer();
				// mark is the length before the separator. If the switch adds no name, the length
				// is exactly mark + 1, so the check after the switch removes the lone separator.
				// Example: "X" has length 1; an already named effect appends a separator, giving
				// length 2, which is cut back to 1.
				int mark = effectText.length();
				if (mark > 0)
					effectText.append("\uff0c"); // ，

				switch (effect) {
				case 5: // 晕眩
					if (!notifiedEffects[0]) {

						effectText.append("\\4\u6655\u7729\\0");

						notifiedEffects[0] = true;
					}
					break;

				case 15: // 灼烧
					if (!notifiedEffects[1]) {

						effectText.append("\\1\u707c\u70e7\\0");

						notifiedEffects[1] = true;
					}
					break;

				case 16: // 中毒
					if (!notifiedEffects[2]) {

						effectText.append("\\2\u4e2d\u6bd2\\0");

						notifiedEffects[2] = true;
					}
					break;
				case 24: // 减速
					if (!notifiedEffects[3]) {

						effectText.append("\u51cf\u901f"); // 減速

						notifiedEffects[3] = true;
					}
					break;
				default:
					break;
				}
				if (effectText.length() == mark + 1)
					effectText.setLength(mark);
			}
		}

		// A separator goes between this skill's names and names from earlier skills.
		if (effectText != null && effectText.length() > 0) {
			if (this.effectText.length() > 0)
				this.effectText.append("\uff0c"); // ，

			this.effectText.append(effectText.toString());
		}
	}

	@Override
	public final void open() {
		super.open();

		// Coordinates must exist before the animator anchor below reads panelX4 and panelY5.
		layout(0);

		if (animator == null) {
			animator = Animator.obtain();
			animator.setData(MainGame.hero.renderer.getData());
			animator.setAnimation(3);
			animator.setAnchor(panelX4 + 40 - 4, panelY5 + 50 - 16);
		}

		// attributes are stored encoded; -(raw + 7) gives the shown value
		int[] attrs = MainGame.hero.getStats().getFinalStats();

		statValues = new int[4];

		// By the -(raw + 7) rule, a stored -107 becomes 100 and a stored -8 becomes 1.
		statValues[0] = -(attrs[0] + 7);
		statValues[1] = -(attrs[1] + 7);
		statValues[2] = -(attrs[2] + 7);
		statValues[3] = -(attrs[3] + 7);

		int i1 = -(attrs[4] + 7);
		// A decoded attack above 50000 is never shown as is; MainGame.randomRange(10, 11) is shown
		// instead.
		if (i1 > 50000)
			i1 = MainGame.randomRange(10, 11);

		attrValues = new int[7];

		attrValues[0] = i1;
		// Cells 1 to 5 take attrs indexes 7, 8, 5, 6 and 12 in that order.
		attrValues[1] = -(attrs[7] + 7);
		attrValues[2] = -(attrs[8] + 7);
		attrValues[3] = -(attrs[5] + 7);
		attrValues[4] = -(attrs[6] + 7);
		attrValues[5] = -(attrs[12] + 7);

		statLabels = statNames;

		detailLabels = combatLabels;

		// attrs[23] is the first of four consecutive skill indexes whose effects are listed.
		int i2 = attrs[23];

		if (effectText == null)
			effectText = new StringBuffer();

		for (int j2 = 0; j2 < 4; j2++)
			appendEffectNames(i2 + j2);

		// Reset only after all four skills, so an effect shared by several of them is named once;
		// the next open starts with none marked.
		notifiedEffects = new boolean[4];

		firstStatValue = MainGame.hero.getHp();

		firstStatLimit = -(attrs[10] + 7);

		secondStatValue = MainGame.hero.getMp();

		secondStatLimit = -(attrs[11] + 7);

		// This limit comes from base stats rather than final stats.
		thirdStatLimit = -(MainGame.hero.getStats().getBaseStats()[18] + 7);

		expValue = -(attrs[21] + 7);

		thirdStatValue = HeroPlayer.expForLevel(expValue);

		jobCode = attrs[20];
	}

	@Override
	public final void layout(int layoutMode) {
		super.layout(layoutMode);

		// Removes 68 pixels of chrome. Example: panelHeight 300 gives 232, so topHeight is 102,
		// rowHeight2 is 10, bottomHeight is 46, bottomInnerHeight is 24, lowerHeight is 84 and
		// cellHeight is 13.
		int contentHeight = panelHeight - 31 - 7 - 0 - 30;

		panelX4 = panelX + 8 + 2;
		panelY5 = panelY + 31;

		panelWidth6 = panelWidth - 20;

		topHeight = contentHeight * 44 / 100;
		rowHeight2 = topHeight / 4 - 15;
		// Below a topHeight of 60 the rows no longer fit, so the gap drops to 0 and topHeight is
		// forced to 60 for the blocks below.
		if (rowHeight2 < 0) {
			rowHeight2 = 0;
			topHeight = 60;
		}

		valueX = panelX4 + panelWidth6;
		firstRowY = panelY5 + (rowHeight2 >> 1);

		// The stat rows take the right 55 percent of the content width, and the portrait frame
		// takes what is left.
		barWidth = panelWidth6 * 55 / 100;

		titleX = panelX4 + 0;
		titleY = panelY5 + topHeight - 6;

		contentWidth = panelWidth6;

		bottomHeight = contentHeight * 20 / 100;
		bottomInnerHeight = bottomHeight - 22;

		leftX = panelX4;
		bottomRowY = panelY5 + topHeight + 7 + (bottomInnerHeight >> 1);

		lowerWidth = panelWidth6;
		lowerHeight = contentHeight - topHeight - bottomHeight;

		// The remainder is added to every column: width 200 gives 66 + 2 = 68.
		cellWidth = lowerWidth / 3 + lowerWidth % 3;
		cellHeight = lowerHeight / 3 - 15;
		if (cellHeight < 0)
			cellHeight = 0;

		gridX = panelX4;

		gridY = panelY5 + topHeight + bottomHeight + 7 + 0 + (cellHeight >> 1);

		gridY = bottomRowY + bottomHeight + 0;

		footerY = panelWidth - 16;

		// Each frame sits 2 pixels outside its block, hence -2 on the position and +4 on the size.
		frameX = panelX4 - 2;
		frameY = panelY5 - 2;
		frameWidth = panelWidth6 - barWidth - 6 + 4;
		frameHeight = topHeight + 4;

		secondFrameX = panelX4 + panelWidth6 - barWidth - 2;
		secondFrameY = panelY5 - 2;
		secondFrameWidth = barWidth + 4;
		secondFrameHeight = topHeight + 4;

		thirdFrameX = leftX - 2;
		thirdFrameY = (panelY5 + topHeight + 7) - 2;
		thirdFrameWidth = footerY;
		thirdFrameHeight = (bottomHeight) + 4;

		fourthFrameX = gridX - 2;
		fourthFrameY = (panelY5 + topHeight + bottomHeight + 7 + 0) - 2;
		fourthFrameWidth = footerY;
		fourthFrameHeight = (lowerHeight) + 4;
	}

	/**
	 * Returns true for every event and changes no state.
	 */
	@Override
	public final boolean handleEvent(Event event) {
		return true;
	}

	@Override
	public final void applyViewDef() {
		super.applyViewDef();
		// Clearing these makes the next open obtain a fresh animator and start an
		// empty effect list.
		animator = null;
		effectText = null;
	}

	@Override
	public final void draw() {
		super.draw();

		// All four frames are filled first and then outlined; only the portrait frame gets an
		// extra inner outline.
		Display2.setColor(0);
		GameEngine.drawClippedRect(frameX, frameY, frameWidth, frameHeight);
		GameEngine.drawClippedRect(secondFrameX, secondFrameY, secondFrameWidth, secondFrameHeight);
		GameEngine.drawClippedRect(thirdFrameX, thirdFrameY, thirdFrameWidth, thirdFrameHeight);
		GameEngine.drawClippedRect(fourthFrameX, fourthFrameY, fourthFrameWidth, fourthFrameHeight);

		Display2.setColor(7500402);
		GameEngine.drawRectOutline(frameX, frameY, frameWidth, frameHeight);
		GameEngine.drawRectOutline(secondFrameX, secondFrameY, secondFrameWidth, secondFrameHeight);
		GameEngine.drawRectOutline(thirdFrameX, thirdFrameY, thirdFrameWidth, thirdFrameHeight);
		GameEngine.drawRectOutline(fourthFrameX, fourthFrameY, fourthFrameWidth, fourthFrameHeight);

		Display2.setColor(16777215);
		GameEngine.drawRectOutline(frameX + 1, frameY + 1, frameWidth - 2, frameHeight - 2);

		if (fontPainter != null)
			fontPainter.paintFrameAt(146, frameX + 3 + 1, frameY + 2 + 1);

		if (MainGame.loadingAnim != null) {
			MainGame.loadingAnim.setAnchor((panelX4 + 40 - 4), (panelY5 + 50 - 14));
			MainGame.loadingAnim.paint();
		}

		// tick runs before paint, so the portrait moves one step per drawn frame.
		if (animator != null) {
			animator.tick();
			animator.paint();
		}
		drawSprite92(titleX, titleY);

		drawNumber(titleX + 18, titleY + 1, expValue, 3, 0);

		String str = null;

		switch (jobCode) {
		case 0: // 初心者
			str = "\u521d\u5fc3\u8005";
			break;

		case 1: // 战士
			str = "\u6218\u58eb";
			break;

		case 2: // 法师
			str = "\u6cd5\u5e08";
			break;

		case 5: // 怒战士
			str = "\u6012\u6218\u58eb";
			break;

		case 9: // 狂战士
			str = "\u72c2\u6218\u58eb";
			break;

		case 33: // 火魔勇士
			str = "\u706b\u9b54\u52c7\u58eb";
			break;

		case 65: // 混沌骑士
			str = "\u6df7\u6c8c\u9a91\u58eb";
			break;

		case 129: // 狂魔斗士
			str = "\u72c2\u9b54\u6597\u58eb";
			break;

		case 257: // 狂战士
			str = "\u72c2\u6218\u58eb";
			break;

		case 513: // 魔战士
			str = "\u9b54\u6218\u58eb";
			break;

		case 1026: // 寒冰魔导
			str = "\u5bd2\u51b0\u9b54\u5bfc";
			break;

		case 2050: // 火焰魔导
			str = "\u706b\u7130\u9b54\u5bfc";
			break;

		case 17: // 冰魔剑士
			str = "\u51b0\u9b54\u5251\u58eb";
			break;

		default: // 无职业
			str = "\u65e0\u804c\u4e1a";
			break;
		}

		MainGame.textRenderer.setPageIndex(6);
		MainGame.textRenderer.drawString(GameEngine.graphics2, str, titleX + (frameWidth >> 1), titleY, 33);

		// Rows are drawn bottom-up, and row r sits at firstRowY + r * (rowHeight2 + 15); with
		// rowHeight2 10, row 3 is 75 pixels below row 0. Icon frames 152 to 155 give one icon per
		// row.
		for (int row = statValues.length - 1; row >= 0; row--) {
			MainGame.textRenderer.setPageIndex(3);
			MainGame.textRenderer.drawString(GameEngine.graphics2, statLabels[row], secondFrameX + 2 + 15, firstRowY + (rowHeight2 + 15) * row, 20);
			if (fontPainter != null) {
				fontPainter.paintFrameAt(152 + row, secondFrameX + 2 + 2, firstRowY + 2 + (rowHeight2 + 15) * row);
				fontPainter.paintFrameAt(156, valueX - 40, firstRowY + 1 + 3 + (rowHeight2 + 15) * row);
			}
			MainGame.textRenderer.setPageIndex(0);
			MainGame.textRenderer.drawString(GameEngine.graphics2, "" + statValues[row], valueX, firstRowY + 1 + (rowHeight2 + 15) * row, 24);
		}

		// The three bars are 8 pixels (6 + 2) apart, starting at bottomRowY.
		int firstBarY = bottomRowY;

		int secondBarY = bottomRowY + 6 + 2;
		int thirdBarY = bottomRowY + 6 + 2 + 6 + 2;

		fontPainter.paintFrame(GameEngine.graphics2, 93, leftX + 2, firstBarY, 0);
		fontPainter.paintFrame(GameEngine.graphics2, 94, leftX + 2, secondBarY, 0);
		fontPainter.paintFrame(GameEngine.graphics2, 95, leftX + 2, thirdBarY, 0);

		drawStack(leftX + 20, firstBarY, firstStatValue, firstStatLimit, 96);

		drawStack(leftX + 20, secondBarY, secondStatValue, secondStatLimit, 97);

		drawStack(leftX + 20, thirdBarY, thirdStatLimit, thirdStatValue, 98);

		int valueColumnX = leftX + contentWidth;

		drawLabeledValue(valueColumnX, firstBarY, firstStatValue, firstStatLimit, 0);
		drawLabeledValue(valueColumnX, secondBarY, secondStatValue, secondStatLimit, 1);
		drawLabeledValue(valueColumnX, thirdBarY, thirdStatLimit, thirdStatValue, 2);

		GameEngine.fillScreenRect(0, 0, MainGame.getScreenWidth(), MainGame.getScreenHeight());

		int cellCount = attrValues.length;

		for (int cell = cellCount - 1; cell >= 0; cell--) {
			MainGame.textRenderer.setPageIndex(6);

			// A cell sits in column cell % 3 and row cell / 3. Rows are cellHeight plus 15 pixels
			// apart.
			int cellLabelX = gridX + cell % 3 * cellWidth;
			int cellLabelY = gridY + cell / 3 * (cellHeight + 15);

			// A value sits cellWidth - 5 right of its column start; with cellWidth 68, cell 4 is
			// in column 1, so its value is at gridX + 131.
			int cellValueX = gridX + cell % 3 * cellWidth + cellWidth - 5;
			int cellValueY = gridY + cell / 3 * (cellHeight + 15);

			MainGame.textRenderer.drawString(GameEngine.graphics2, detailLabels[cell], cellLabelX + 0, cellLabelY, 20);

			// the last cell lists the attack effects instead of a number
			if (cell == cellCount - 1) {
				MainGame.textRenderer.setPageIndex(0);

				if (effectText != null && effectText.length() > 0)
					MainGame.textRenderer.drawString(GameEngine.graphics2, effectText.toString(), cellValueX + 15, cellValueY, 20);
			} else
				drawNumber(cellValueX + 0, cellValueY + 7, attrValues[cell], 3, 1);
		}

		// Cleared once the whole frame is drawn.
		MainGame.needsRepaint = false;
	}

	/**
	 * Ignores the id; this screen keeps no event state.
	 */
	@Override
	public final void setLastEvent(int eventId) {
	}
}
