/*
 * Shows a modal box for choosing how many of an item to take, with the total price. create() or
 * setItem() sets the name, description, unit price and maximum; setItemId() and setSourceId() must
 * be called separately, because confirming sends both. show() raises status flag 16 and registers
 * with Event, and draw() and applyViewDef() act only while that flag is set. handleEvent() steps
 * the count between 1 and maxCount with wraparound. On confirm it dispatches a type-3 event
 * carrying {itemId, count}, with sourceId as its last argument, then closes.
 */
package com.dorverel.app;

import com.dorverel.engine.GameEngine;

/**
 * 数量选择器 — 弹窗式数量选择 UI。
 * 显示物品名称、描述、数量调节及总金币。
 * 按键循环调节数量，确认时发送选择的数量，取消时关闭。
 */
public final class QuantitySelector extends Sprite {
	private int itemId;                // 物品ID
	private String itemName;           // 物品名称
	private String itemDescription;    // 物品描述
	private int goldPerCount;          // 每个物品的金币价格
	private int count = 1;             // 当前选择数量
	private int maxCount;              // 最大选择数量
	private int sourceId = 0;          // 来源UID

	// 面板及内容坐标
	private static final int panelX = ((MainGame.getScreenWidth() - 120) >> 1); // 面板X坐标
	private static final int panelY = ((MainGame.getScreenHeight() - 80) >> 1); // 面板Y坐标

	private static final int countCenterX = (MainGame.getScreenWidth() >> 1); // 数量显示中心X
	private static final int countY = (panelY + 48); // 数量显示Y坐标

	private static final int nameCenterX = (MainGame.getScreenWidth() >> 1); // 名称居中X
	private static final int nameY = (panelY + 10); // 名称显示Y坐标

	private static final int descCenterX = (MainGame.getScreenWidth() >> 1); // 描述居中X
	private static final int descY = (panelY + 28); // 描述显示Y坐标

	private static final int goldCenterX = (MainGame.getScreenWidth() >> 1); // 金币居中X
	private static final int goldY = (panelY + 70); // 金币显示Y坐标

	/**
	 * 构造函数，设置初始数据 {2, 3}
	 */
	public QuantitySelector() {
		byte[] def = new byte[2];
		def[0] = 2;
		def[1] = 3;
		setData(def);
	}

	/**
	 * 创建并初始化数量选择器
	 * @param itemName         物品名称
	 * @param itemDescription  物品描述
	 * @param goldPerCount     每个物品的金币价格
	 * @param maxCount         最大可选数量
	 * @return 创建的 QuantitySelector 实例
	 */
	public static QuantitySelector create(String itemName, String itemDescription,
			int goldPerCount, int maxCount) {
		QuantitySelector qs = new QuantitySelector();
		qs.setItem(itemName, itemDescription, goldPerCount, maxCount);
		return qs;
	}

	/**
	 * 关闭选择器：清除状态标志、从事件分发器注销并重置数据。
	 */
	private void applyViewDef() {
		// Only a shown selector is closed, so a second call does nothing. count returns to 1 for
		// the next show(), while itemId and sourceId are kept.
		if (hasStatus(16)) {
			setStatusFlag(16, false);
			Event.unregister(this);
			itemName = null;
			itemDescription = null;
			goldPerCount = 0;
			count = 1;
			maxCount = 0;
		}
	}

	/**
	 * 显示选择器：添加状态标志并注册到事件分发器。
	 */
	public final void show() {
		setStatusFlag(16, true);
		Event.register(this);
	}

	/**
	 * 设置来源UID
	 * @param uid 来源UID
	 */
	public final void setSourceId(int uid) {
		this.sourceId = uid;
	}

	/**
	 * 事件处理（类型 2，子类型 1 的按键事件）：
	 * 减少/增加数量(循环)，确认时发送数量事件并关闭，取消时关闭。
	 */
	@Override
	public final boolean handleEvent(Event event) {
		int[] params = event.getParams();
		switch (event.getType()) {
			case 2:
				MainGame.needsRepaint = true;
				// Only subtype 1 changes anything, and params[1] is its key mask.
				int subtype = event.getParams()[0];
				if (subtype == 1) {
					int mask = params[1];

					// 同时按下 0x102 或 0x4004 中的键时不处理
					if ((mask & 0x102) == 0 && (mask & 0x4004) == 0) {
						// The checks run in this order and the first matching mask wins. Decrease
						// wraps from 1 to maxCount, and increase wraps from maxCount to 1; e.g.
						// with maxCount 5, going down runs 2, 1, 5, 4.
						if ((mask & 0x408) != 0) {
							// 减少数量(循环)
							if (count > 1)
								count--;
							else
								count = maxCount;
						} else if ((mask & 0x1010) != 0) {
							// 增加数量(循环)
							if (count < maxCount) {
								count++;
							} else {
								count = 1;
							}
						} else if ((mask & 0x40820) != 0) {
							// 确认: 发送选择的数量
							String debugText = "count = " + count;

							if (count > 0) {
								// The selection goes out as a new type-3 event before the selector
								// closes itself.
								Event.dispatch(Event.obtain(
										3, new int[] { itemId, count },
										0, sourceId));
							}
							applyViewDef();

						} else if ((mask & 0x80000) != 0) {
							// 取消: 关闭
							applyViewDef();
						}
					}
				}
				break;
			default:
				break;
		}
		// Returns true for every event type, not only the key events handled above.
		return true;
	}

	/**
	 * 设置物品信息
	 *
	 * @param name        物品名称
	 * @param description 物品描述
	 * @param goldPerCount 每个物品的金币价格
	 * @param max         最大可选数量（不大于 0 时为 99）
	 */
	public final void setItem(String name, String description, int goldPerCount, int max) {
		itemName = name;
		itemDescription = description;
		this.goldPerCount = goldPerCount;
		// count is not clamped to the new maximum here; only applyViewDef() resets it to 1.
		maxCount = max > 0 ? max : 99;
	}

	/**
	 * 绘制：
	 * - 背景面板与边框
	 * - 物品名称 + 描述
	 * - 数量调节：< [数量] >
	 * - 金币花费：金币：花费（根据玩家拥有量颜色变化）
	 */
	@Override
	public final void draw() {
		if (hasStatus(16)) {
			int px = panelX;
			int py = panelY;

			// 绘制背景面板
			GameEngine.fillTileImage(0xAF000000);
			GameEngine.drawTiledRegion(GameEngine.graphics2, px, py, 120, 80);
			GameEngine.setColor(0xFFFFFF);
			// The bottom and right border lines start at py + 80 and px + 120, just past the
			// 120x80 tiled area.
			GameEngine.drawClippedRect(px, py, 120, 2);
			GameEngine.drawClippedRect(px, py + 80, 120, 2);
			GameEngine.drawClippedRect(px, py, 2, 80);
			GameEngine.drawClippedRect(px + 120, py, 2, 80);

			// 物品名称
			MainGame.textRenderer.setPageIndex(0);
			MainGame.textRenderer.drawString(GameEngine.graphics2, itemName, nameCenterX, nameY, 3);

			// 物品描述
			MainGame.textRenderer.drawString(GameEngine.graphics2, itemDescription, descCenterX, descY, 3);

			// 数量调节: < [数量] >
			MainGame.textRenderer.setPageIndex(0);
			MainGame.textRenderer.drawString(GameEngine.graphics2, "< [  ", countCenterX - 15, countY, 3);
			MainGame.textRenderer.setPageIndex(2);
			MainGame.textRenderer.drawString(GameEngine.graphics2, "" + count, countCenterX, countY, 3);
			MainGame.textRenderer.setPageIndex(0);
			MainGame.textRenderer.drawString(GameEngine.graphics2, "  ] >", countCenterX + 15, countY, 3);

			// 金币花费
			if (goldPerCount > 0) {
				MainGame.textRenderer.setPageIndex(6);

				int totalGold = goldPerCount * count;
				// The total is unit price times count; e.g. 15 per item and count 4 give 60, and
				// with 50 coins the marker is \\1 because the coins are below the total; otherwise
				// it is \\2.
				String symbol = MainGame.hero.getCoins() < totalGold ? "\\1" : "\\2";
				MainGame.textRenderer.drawString(GameEngine.graphics2, "金币：" + symbol + totalGold + "\\0", goldCenterX, goldY, 3);
			}
			// handleEvent() sets needsRepaint on every key event. Clearing it here keeps the flag
			// up only until the box has drawn.
			MainGame.needsRepaint = false;
		}
	}

	/**
	 * 设置物品ID
	 *
	 * @param id 物品ID
	 */
	public final void setItemId(int id) {
		itemId = id;
	}
}
