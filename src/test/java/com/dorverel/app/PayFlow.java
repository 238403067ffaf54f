package com.dorverel.app;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import org.robolectric.shadows.ShadowToast;

/** Steps and looks shared by the pay tests: the field's 功能 menu, the hint, static fields. */
final class PayFlow {
    /** Title menu, 新游戏, the first field; then a tap on the HUD's use button opens the 功能 menu 299. */
    static GameDriver toFunctionMenu() {
        GameDriver game = TitleFlow.toTitleMenu(false);
        TitleFlow.newGame(game);
        return openFunctionMenu(game);
    }

    static GameDriver openFunctionMenu(GameDriver game) {
        game.tap(35, 80).run(300);
        assertTrue(MenuScreen.active);
        return game;
    }

    /** Moves the cursor down n rows of the open menu and presses OK. */
    static GameDriver pick(GameDriver game, int down) {
        for (int i = 0; i < down; i++) {
            game.press(TitleFlow.DOWN);
        }
        return game.press(TitleFlow.OK).run(300);
    }

    /** The menu id of the open popup menu's top level. */
    static int popupMenuId() throws Exception {
        int row = (Integer) get(MainGame.popupMenu, MenuScreen.class, "currentId");
        return ((int[][]) get(null, MenuScreen.class, "menuTable"))[row][0];
    }

    /** The text of the game's centred hint box (MainGame.showMessage). */
    static String hint() throws Exception {
        Object box = ((Object[]) get(null, MainGame.class, "dialogBoxes"))[3];
        return box == null ? null : (String) get(box, TalkBox.class, "txt");
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static int skillPoints() {
        return -(MainGame.hero.getStats().getBaseStats()[22] + 7);
    }

    static Object get(Object owner, Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    static void set(Object owner, Class<?> type, String name, Object value) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        f.set(owner, value);
    }
}
