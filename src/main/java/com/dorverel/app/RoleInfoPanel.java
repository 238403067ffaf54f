/*
 * Shows an item detail panel. loadInfo reads an item id and attribute string from a pooled record,
 * looks up name, description, rank, level and class requirements and stat bonuses, and sizes a
 * centered 200 px box. draw() paints the box, the header rows with unmet requirements in text page
 * 8, then either a two-column stat list with an extra-bonus line, or the wrapped description for
 * class ids 1 to 4. A type 2 event with bit 0x80000 closes the panel through applyViewDef.
 * hideTimer is static, so every instance shares it.
 */
package com.dorverel.app;

import com.dorverel.engine.Display2;
import com.dorverel.engine.GameEngine;
import com.dorverel.engine.PooledArrays;

public final class RoleInfoPanel extends MainMenuPanel
{
	/**
	 * 自动隐藏计时
	 */
	private static int hideTimer = -1;

	/**
	 * 物品特点
	 */
	private String nameText = "", descText = "", typeText = "", rankText = "",
			attrText = "", jobText = "";

	/**
	 * 道具的基础属性
	 */
	private int[] baseStats2 = null;

	/**
	 * 含附加值的属性
	 */
	private int[] maxStats = null;

	/**
	 * 当前道具的编号及等级
	 */
	private int recordId, level;

	/**
	 * Item category: ids 1 to 4 show the description, any other id shows the stat list.
	 */
	private int classId;

	/**
	 * 窗体位置与尺寸
	 */
	private int panelX3, panelY3, panelWidth3, panelHeight3;

	/**
	 * 文字起点坐标
	 */
	private int contentX, contentY;

	/**
	 * 描述文字高度
	 */
	private int fontHeight;

	/**
	 * 布局区域
	 */
	private int[] layoutBounds = new int[2];

	/**
	 * Break table for descText; loadInfo sets it and draw() rebuilds it before drawing the
	 * description.
	 */
	private short[] descChars = null;

	private PooledArrays dataSource;

	/**
	 * 是否满足等级要求
	 */
	private boolean hasLevel = false;
	/**
	 * 是否满足职业要求
	 */
	private boolean hasJob = false;

	public RoleInfoPanel()
	{
		setStatusFlag(32, true);
		setData(new byte[] { 2 });
	}

	@Override
	public final boolean handleEvent(Event ev)
	{
		// While hideTimer is 0 or more the panel returns false for every event; loadInfo sets it
		// to -1 to accept them.
		if (hideTimer >= 0)
			return false;

		int[] data = ev.getParams();

		switch (ev.getType())
		{
		case 2:
			int flag = data[1];

			if (data[0] == 1
					&& (flag & 0x80000) != 0)
			{
				applyViewDef();
			}
		}
		return true;
	}

	@Override
	public final void applyViewDef()
	{
		// Closing sets hideTimer to 0, which draw() treats as hidden, and recordId to -1.
		if (hasStatus(16))
		{
			setStatusFlag(16, false);
			Event.unregister(this);
			this.recordId = -1;
			hideTimer = 0;
		}
	}

	public final void loadInfo(PooledArrays dataSource)
	{
		setStatusFlag(16, true);
		Event.register(this);
		this.dataSource = dataSource;
		hideTimer = -1;

		// Slot 1 of the record is the item id; slot 0 is read later as the attribute string.
		recordId = this.dataSource.getInt(1);

		// An id of 0 or less skips every lookup: only descText is emptied, other fields keep
		// earlier values, and draw() paints nothing for it.
		if (recordId > 0)
		{
			resetSelection();

			applyServerData(dataSource);

			// name
			int[] attributes = Item.getItemData(recordId);
			nameText = TextTable.getText(attributes[12]);

			descText = TextTable.getText(attributes[13]);
			// Descriptions wrap at 192 px, the content width; fontHeight is the first block's
			// height plus line spacing.
			descChars = MainGame.textRenderer.paginate(descText, 192);
			fontHeight = MainGame.textRenderer.getBlockHeight(descChars[0])
					+ MainGame.textRenderer.getLineSpacing();

			// 等级
			level = attributes[4];
			// hasLevel is decided on the raw level, before a level of 0 or less is shown as 1.
			if (MainGame.hero.getLevel() >= this.level)
				hasLevel = true;
			else
				hasLevel = false;

			// type
			// 0=一般,1=D,2=C,3=B,4=A,5=S
			switch (attributes[14])
			{
			case 0:
			default:
				rankText = "";
				break;
			case 1:
				rankText = "D";
				break;
			case 2:
				rankText = "C";
				break;
			case 3:
				rankText = "B";
				break;
			case 4:
				rankText = "A";
				break;
			case 5:
				rankText = "S";
				break;
			}

			if (level <= 0)
				level = 1;

			// New 24-slot arrays on each load; both stay all zero when either the item's attribute
			// set or the record string is missing.
			baseStats2 = new int[24];
			maxStats = new int[24];

			String[] posAttrs = Item.getItemAttrs(attributes[16]);

			String attrStr = dataSource.getString(0);

			int el = 0;

			// 其中包含的属性
			if (posAttrs != null && attrStr != null)
			{
				QuestManager actor = MainGame.hero.getPlayerData();

				// baseStats2 takes the item's base bonus text and maxStats the record's full text,
				// so draw() shows their difference as the extra bonus.
				actor.applyBonusText(baseStats2, posAttrs[0], null);
				actor.applyBonusText(maxStats, attrStr, null);

				// posAttrs[2] is parsed as the element index; a non-numeric value makes
				// Integer.valueOf throw NumberFormatException.
				el = Integer.valueOf(posAttrs[2]);
			}

			attrText = Item.getElementName(el);

			// class
			classId = attributes[0];
			typeText = Item.getCategoryName(classId);

			// 职业判断
			int classid = MainGame.hero.getPlayerData().getFinalStats()[20];
			int classbit = attributes[5];
			// The class requirement is a bit mask: the hero passes when any bit is shared, e.g.
			// hero 5 and item 1 share bit 1. A mask of 0 shares no bit, so hasJob is false for it.
			if ((classid & classbit) != 0)
				this.hasJob = true;
			else
				this.hasJob = false;
			switch (classbit)
			{
			case 0:
				jobText = "初心者";
				break;
			case 1:
				jobText = "战士";
				break;
			case 2:
				jobText = "法师";
				break;
			case 5:
				jobText = "怒战士";
				break;
			case 9:
				jobText = "狂战士";
				break;
			case 17:
				jobText = "冰魔剑士";
				break;
			case 33:
				jobText = "火魔勇士";
				break;
			case 65:
				jobText = "混沌骑士";
				break;
			case 129:
				jobText = "狂魔斗士";
				break;
			case 257:
				jobText = "狂战士";
				break;
			case 513:
				jobText = "魔战士";
				break;
			case 1026:
				jobText = "寒冰魔导";
				break;
			case 2050:
				jobText = "火焰魔导";
				break;
			default:
				jobText = "任意";
				break;
			}
		}
		else
		{
			descText = "";
		}

		// Counts positive stats, only for stat-list categories. Example: 5 positive stats give 5 /
		// 2 + 3 = 5 rows, and layoutBounds2 adds one more for the odd count.
		int attr_size = baseStats2 == null ? 0 : baseStats2.length;
		int pair = 0;
		if (classId > 4 || classId <= 0)
		{
			for (int i = 0; i < attr_size; i++)
			{
				if (baseStats2[i] > 0)
					pair++;
			}
		}

		layoutBounds2(pair / 2 + 3, pair);
	}

	private void layoutBounds2(int rowCount, int specialRow)
	{
		// 窗体高
		int barHeight = 8;
		// With 6 rows the height is fontHeight + 8 + 108.
		panelHeight3 = fontHeight + barHeight + (((specialRow % 2) + rowCount) * 18);

		// 窗体顶端坐标
		panelY3 = (Display2.getScreenHeight() - panelHeight3) >> 1;

		// 窗体左边缘
		panelX3 = (Display2.getScreenWidth() - 200) >> 1;
		panelWidth3 = 192;

		// 文字坐标
		contentX = panelX3 + 4;
		contentY = panelY3 + 4;

		// 文字布局的限制区域
		layoutBounds = MainGame.getButtonIcons();
	}

	@Override
	public final void draw()
	{
		// hideTimer 0 means hidden; a positive timer counts down by frameDelta each draw and stops
		// at 0; -1 keeps the panel open.
		if (!hasStatus(16) || hideTimer == 0)
			return;

		if (hideTimer > 0 && (hideTimer -= GameEngine.frameDelta) <= 0)
			hideTimer = 0;

		if (recordId > 0)
		{
			GameEngine.fillTileImage(0xAF000000);
			GameEngine.drawTiledRegion(GameEngine.graphics2, panelX3, panelY3, 200, panelHeight3);

			Display2.setColor(0xFFFFFF);
			// Four 2 px white lines frame the box on its top, left, right and bottom edges.
			GameEngine.drawClippedRect(panelX3, panelY3, 200, 2);
			GameEngine.drawClippedRect(panelX3, panelY3, 2, panelHeight3);
			GameEngine.drawClippedRect(panelX3 + 200, panelY3, 2, panelHeight3);
			GameEngine.drawClippedRect(panelX3, panelY3 + panelHeight3, 200, 2);

			MainGame.textRenderer.setPageIndex(0);

			// Right column starts at contentX + 92, i.e. 192 - 100.
			int taskAlignPoint = contentX + panelWidth3 - 100;
			// name
			MainGame.textRenderer.drawString(GameEngine.graphics2, nameText, contentX
					+ (this.panelWidth3 >> 1), contentY,
					17);
			if (this.rankText.equals(""))
			{
				// 没有品阶则显示"普通"
				MainGame.textRenderer.drawString(GameEngine.graphics2, "普通", contentX + this.panelWidth3
						- 4, contentY,
						24);
			}
			else
			{
				// 有品阶则显示品阶
				MainGame.textRenderer.drawString(GameEngine.graphics2, this.rankText + "级",
						contentX + this.panelWidth3, contentY, 24);
			}
			MainGame.textRenderer.setPageIndex(6);

			MainGame.textRenderer.drawString(GameEngine.graphics2, "等级：", contentX,
					contentY + 18, 20);
			MainGame.textRenderer.drawString(GameEngine.graphics2, "职业：", taskAlignPoint,
					contentY + 18, 20);
			MainGame.textRenderer.drawString(GameEngine.graphics2, "类型：", contentX,
					contentY + 18 + 18, 20);
			MainGame.textRenderer.drawString(GameEngine.graphics2, "属性：", taskAlignPoint,
					contentY + 18 + 18,
					20);

			// 等级是否满足
			if (!this.hasLevel)
			{
				MainGame.textRenderer.setPageIndex(8);
			}
			else
			{
				MainGame.textRenderer.setPageIndex(0);
			}
			// Values sit 45 px (18 + 18 + 9) right of their labels.
			MainGame.textRenderer.drawString(GameEngine.graphics2, "" + this.level, contentX
					+ (18 + 18 + 9), contentY
					+ (18), 20);
			// 职业是否满足
			if (!this.hasJob)
			{
				MainGame.textRenderer.setPageIndex(8);
			}
			else
			{
				MainGame.textRenderer.setPageIndex(0);
			}
			MainGame.textRenderer.drawString(GameEngine.graphics2, this.jobText, taskAlignPoint
					+ (18 + 18 + 9), contentY
					+ (18), 20);
			MainGame.textRenderer.setPageIndex(0);
			MainGame.textRenderer.drawString(GameEngine.graphics2, this.typeText, contentX + 45,
					contentY + 18 + 18, 20);
			MainGame.textRenderer.drawString(GameEngine.graphics2, this.attrText, taskAlignPoint
					+ (18 + 18 + 9),
					contentY + 18 + 18, 20);

			Display2.setColor(0xffffff);
			GameEngine.drawClippedRect(panelX3, contentY + 54, 200, 1);

			int attr_size = baseStats2.length;
			int offsetX = 0;
			String statName = "";
			int offsetY = contentY + 1;
			String rewardText = null;

			if (classId > 4 || classId <= 0)
			{
				// Only indices 0 to 11 have names: higher positive stats still add to the bonus
				// line with an empty name but are not drawn and do not advance offsetX.
				for (int i = 0; i < attr_size; i++)
				{
					switch (i)
					{
					case 0:
						statName = "力量";
						break;
					case 1:
						statName = "敏捷";
						break;
					case 2:
						statName = "体质";
						break;
					case 3:
						statName = "幸运";
						break;
					case 4:
						statName = "攻击";
						break;
					case 5:
						statName = "防御";
						break;
					case 6:
						statName = "闪避";
						break;
					case 7:
						statName = "命中";
						break;
					case 8:
						statName = "暴击";
						break;
					case 9:
						statName = "韧性";
						break;
					case 10:
						statName = "血量";
						break;
					case 11:
						statName = "蓝量";
						break;
					default:
						statName = "";
						break;
					}

					int val = this.baseStats2[i];

					int delta = this.maxStats[i] - val;
					if (delta > 0)
					{
						// Builds one extra-bonus string from each stat where maxStats exceeds
						// baseStats2, entries joined with a separator.
						if (rewardText == null)
							rewardText = "\\3附加：";
						else
							rewardText += "\\0，";

						rewardText += "\\3" + statName + "\\4+"
								+ delta + "\\0";
					}

					if (val > 0)
					{
						int indentX = contentX;
						// 判断左右
						if (offsetX % 2 != 0)
							indentX = taskAlignPoint + 20;

						offsetY = contentY + ((offsetX / 2) + 3) * 18
								+ 1;

						MainGame.textRenderer.setPageIndex(0);
						if (!statName.equals(""))
						{
							offsetX++;

							MainGame.textRenderer.drawString(GameEngine.graphics2, statName + "："
									, indentX, offsetY, 20);
							// 数值位置
							indentX += 43;

							// Stats past the end of baseStats keep colour 0. -1 and 1 also draw
							// icon 91 or 90 32 pixels right of the value.
							if (i < baseStats.length)
							{
								switch (baseStats[i])
								{
								case -1:
									MainGame.textRenderer.setPageIndex(1);
									fontPainter.paintFrame(GameEngine.graphics2, 91,
											indentX + 32, offsetY + 2, 0);
									break;
								case 0:
									MainGame.textRenderer.setPageIndex(0);
									break;
								case 1:
									MainGame.textRenderer.setPageIndex(2);
									fontPainter.paintFrame(GameEngine.graphics2, 90,
											indentX + 32, offsetY + 2, 0);
									break;
								}
							}

							MainGame.textRenderer.drawString(GameEngine.graphics2, val + "", indentX
									, offsetY, 20);
						}
					}
				}

				// The bonus line goes one row below the last drawn stat; with none drawn offsetY
				// is still contentY + 1.
				if (rewardText != null)
				{
					MainGame.textRenderer.setPageIndex(0);
					MainGame.textRenderer.drawString(GameEngine.graphics2, rewardText, contentX
							, offsetY + 18, 20);
				}
			}
			else
			{
				// The description starts just below the divider drawn at contentY + 54.
				offsetY = contentY + 55;

				if (descText != null && !descText.equals(""))
				{
					MainGame.textRenderer.setPageIndex(0);
					descChars = MainGame.textRenderer.paginate(descText, 192);
					MainGame.textRenderer.drawPages(GameEngine.graphics2, descText, descChars
							, contentX, offsetY, 0, -1, 20);
				}

			}

		}

	}

}
