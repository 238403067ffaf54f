/*
 * Purchase result callbacks from aq. On success it shows a toast and passes the item to
 * MainGame.onPurchase. On failure it shows a toast and clears MainGame.purchasing.
 */
package com.dorverel.app;

import android.widget.Toast;

final class PurchaseCallback extends com.wiyun.game.aq {

	private zGlobal context;

	PurchaseCallback(zGlobal context) {
		super();
		this.context = context;
	}

	@Override
	public final void a(String item) {
		Toast.makeText(this.context, String.format("购买成功！", new Object[] { item }), 0).show();
		MainGame.onPurchase(item);
		return;
	}

	@Override
	public final void b(String item) {
		Toast.makeText(this.context, String.format("购买失败！", new Object[] { item }), 0).show();
		MainGame.purchasing = false;
		return;
	}
}
