package com.dorverel.app;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import com.dorverel.engine.DebugOverlay;
import com.dorverel.engine.GameEngine;
import com.dorverel.engine.IntHashMap;

import javax.microedition.midlet.MIDlet;

public class zGlobal extends MIDlet {

    private static int idCounter = 1;
    
    private static IntHashMap objectMap = new IntHashMap((byte) 0);
    private static IntHashMap layerMap = new IntHashMap((byte) 0);
    public static MainGame game;
    public static int counter = 0;
    private static boolean paused = false;
    private static boolean started = false;
    public static zGlobal instance;
    /** Offer-wall coin balance, kept up to date by CoinCallback. */
    public static int coins;

    /** Whether a network connection is up (PayWrapper asks before a pay SMS). */
    public boolean isConnectInternet() {
        android.net.NetworkInfo info = ((android.net.ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
 
    /**
     * The scheduler time is set before its init, and the record and event pools are filled before
     * startApp() creates the game.
     */
    public zGlobal() {
        instance = this;
        EventScheduler.setTime(System.currentTimeMillis());
        DebugOverlay.init();
        EventScheduler.init();
        EventRecord.fillPool();
        Event.initPool();
    	}
        

    public static final int registerObject(DialogListener listener) 
    {
        int id;

        // Ids start at 1 and only grow, so an id is not reused after removeObject.
        id = idCounter++;

        /* Hand the listener its serial id and store it under that id */
        listener.setAlpha(id);
        objectMap.put(id, listener);
        return id;
    	}
    public static final IntHashMap getObjectMap() {

        return objectMap;
    	}
    public static final Sprite getObject(int i) {
        return (Sprite) objectMap.get(i);
    	}
    public static final void putLayerObject(Sprite sprite) {
        int index;

        if (sprite != null) {
            index = sprite.layerId;
            // Layer ids of 0 or below are not stored. A later sprite with the same layer id
            // replaces the earlier one.
            if (index > 0) {

                /* Store in layerMap keyed by layer id */
                layerMap.put(index, sprite);
            	}
        	}
    	}
    public static final void clearLayerObjects() {
        layerMap.clear();
    	}
    public static final void removeObject(int i) {

        objectMap.remove(i);
    	}
    public static final Sprite getLayerObject(int i) {
        return (Sprite) layerMap.get(i);
    	}
    public static int getKeyMask(int i) {
        int maskVal = GameEngine.getKeyMask(i);

        return maskVal;
    }
    public static void initKeyMaps() {
        GameEngine.initKeyMaps();
    }

    @Override
    protected void destroyApp(boolean flag) {
        try {

            /* Clear the global paused flag */
            paused = false;
        	} catch (Exception exception) {
        	}
        paused = false;
        // After shutdown objectMap is null, so registerObject, getObject and removeObject must not
        // run again.
        objectMap = null;

        /* Release the game instance reference */
        game = null;

        /* Clear the global started flag */
        started = false;
    	}
    @Override
    protected void pauseApp() {
        // game is created in startApp(), so this relies on startApp() having run first.
        game.pauseGame();
    	}
    @Override
    protected void startApp() {
        // The game is created and started only on the first call; later calls only resume it.
        paused = true;

        /* First launch */
        if (!started) {
            paused = true;
            started = true;
        }

        /* Create the main game if not yet created */
        if (game == null) {

            /* Create the game; its constructor queues the game loop */
            game = new MainGame(this, javax.microedition.canvas.Display2.getInstance(this));
        }

        /* Resume the game loop */
        game.resumeGame();
    	}
    @Override
    public void onCreate(Bundle savedInstanceState) 
    	{
        super.onCreate(savedInstanceState);
        // getDeviceId needs the READ_PHONE_STATE permission.
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        MainGame.packToken = tm.getDeviceId();
        System.out.println("IMEI:" + MainGame.packToken);

        // WiYun Initialize
        try {
            com.wiyun.game.i.a(this,
                    "YOUR_WIYUN_APP_KEY",
                    "YOUR_WIYUN_SECRET_KEY",
                    "1.0", true);
            com.wiyun.offer.ax.a(this,
                    "YOUR_WIYUN_APP_KEY",
                    "YOUR_WIYUN_SECRET_KEY");
        	} catch (Exception e) {
            e.printStackTrace();
        	}

        // These run even when the initialization above threw.
        com.wiyun.offer.ax.a(new CoinCallback(this));
        com.wiyun.offer.ax.e();
        com.wiyun.game.i.a(new PurchaseCallback(this));
    	}

    @Override
    public boolean onKeyDown(final int keyCode, KeyEvent event) 
    	{

        boolean ret = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) 
        	{
            new AlertDialog.Builder(this).setTitle("退出游戏").setMessage("您确定要退出游戏吗？")
                    .setNegativeButton("取消", new DismissClickListener(this))
                    .setPositiveButton("确定", new ConfirmClickListener(this)).show();
            // The back key is consumed so the dialog decides what happens; other keys get the
            // default handling.
            ret = true;
        	} 
        else 
        	{
            ret = super.onKeyDown(keyCode, event);
        	}
        return ret;
    	}
    	
	}
