/*
 * Receives result callbacks from the superclass bi. Every String callback shows a toast with the
 * reason. The int callbacks keep the static zGlobal.coins balance in step: b(int) overwrites it,
 * c(int) adds to it, and d(int) subtracts a price and then grants an item or gold chosen by that
 * same price.
 */
package com.dorverel.app;

import android.widget.Toast;
import com.dorverel.engine.PooledArrays;
import com.wiyun.offer.ax;
import com.wiyun.offer.bi;

final class CoinCallback extends bi {

	private zGlobal context;

	CoinCallback(zGlobal context) {
		super();
		this.context = context;
	}

	@Override
	public final void a(int amount) {
		ax.e();
		ax.c(amount);
		return;
	}

	@Override
	public final void a(String reason) {
		Toast.makeText(this.context, "获取游戏币数量失败！" + reason, 0).show();
		return;
	}

	@Override
	public final void b(int amount) {
		zGlobal.coins = amount;
		return;
	}

	@Override
	public final void b(String reason) {
		Toast.makeText(this.context, "获取游戏币失败！ " + reason, 0).show();
		return;
	}

	@Override
	public final void c(int amount) {
		zGlobal.coins += amount;
		Toast.makeText(this.context, "成功获取游戏币 ：" + amount, 0).show();
		return;
	}

	@Override
	public final void c(String reason) {
		Toast.makeText(this.context, "购买失败: " + reason, 0).show();
		return;
	}

	@Override
	public final void d(int price) {
		// The price is also the product selector. For example, 100 deducts 100 coins and adds
		// 100000 gold to the hero. A price that matches no case is still deducted, but no toast is
		// shown.
		int aType = price;
		zGlobal.coins -= aType;
		String msg = null;
		switch (aType) {
		case 2:
			PooledArrays i = Item.createDescription(2015, 1, null);
			// When addItem returns false, msg stays null and the toast below is skipped, while the
			// deduction above stands.
			if (InventoryBag.addItem(i)) {
				TaskManager.advanceTask(2015, aType, 3);
				msg = "成功购买回城卷轴！";
				break;
			}
			break;
		case 100:
			MainGame.hero.addCoins(100000);
			msg = "成功购买10万金币！";
			break;
		case 420:
			MainGame.hero.addCoins(500000);
			msg = "成功购买50万金币！";
			break;
		case 10:
			MainGame.hero.addCoins(10000);
			msg = "成功购买1万金币！";
			break;
		}

		if (msg != null) {
			Toast.makeText(this.context, msg, 0).show();
		}
		return;
	}
}
