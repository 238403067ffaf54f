package com.dorverel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/**
 * The area and world map (tap on the HUD map = command 172), the portal to the field (21, 2) with
 * its stage check, the field's scene-start cutscene (freeze, dialog, QTE, unfreeze) and the portal
 * back to the town.
 */
@RunWith(GameTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-mdpi")
public class TravelTest {
    static boolean worldMapOpen() {
        try {
            return (Boolean) FieldFlow.get(null, WorldMapScreen.class, "worldMapOpen");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void mapsPortalsCutsceneAndQte() throws Exception {
        GameDriver game = FieldFlow.toTown();
        // The HUD map (top right) opens the area map (damap_1), the left soft key the world map
        // (damap_0), the right soft key goes back, then closes.
        game.tap(608, 76);
        assertTrue(FieldFlow.waitFor(game, () -> WorldMapScreen.running, 2000));
        FieldFlow.shot(game, "map-area");
        game.press(FieldFlow.LEFT_SOFT);
        assertTrue(FieldFlow.waitFor(game, () -> worldMapOpen(), 2000));
        FieldFlow.shot(game, "map-world");
        game.press(FieldFlow.RIGHT_SOFT);
        assertTrue(FieldFlow.waitFor(game, () -> !worldMapOpen(), 2000));
        assertTrue(WorldMapScreen.running);
        game.press(FieldFlow.RIGHT_SOFT);
        assertTrue(FieldFlow.waitFor(game, () -> !WorldMapScreen.running, 2000));
        // The record "stageset" holds the unlocked (map, zone) pairs: a new game starts with (1, 1).
        RecordStore store = RecordStore.openRecordStore("stageset", false);
        assertEquals(1, store.getNumRecords());
        byte[] pairs = store.getRecord(1);
        assertEquals(2, pairs[0]);
        assertEquals(1, pairs[1]);
        assertEquals(1, pairs[2]);
        // To the portal (912, 256), round the wall. While the field is locked it does not take him.
        FieldFlow.walkTo(game, FieldFlow.DOWN, 396, 10000);
        FieldFlow.walkTo(game, FieldFlow.RIGHT, 905, 10000);
        MainGame.lockStage(21, 2);
        FieldFlow.walkTo(game, FieldFlow.UP, 262, 10000);
        game.run(500);
        assertEquals(1, MainGame.getStageNo());
        assertEquals(4, MainGame.sceneState);
        // Open it again as it was (unlockStage would also count an achievement and show its note).
        byte[] states = (byte[]) FieldFlow.get(null, MainGame.class, "stageStates");
        short[] offsets = (short[]) FieldFlow.get(null, MainGame.class, "stageOffsets");
        states[offsets[21] + 1] = 2;
        if (!FieldFlow.waitFor(game, () -> MainGame.getStageNo() == 2, 3000)) {
            // Still on it and not taken: step off and on again, as a player would.
            FieldFlow.walkTo(game, FieldFlow.DOWN, 300, 5000);
            FieldFlow.walkTo(game, FieldFlow.UP, 262, 5000);
        }
        boolean entered = FieldFlow.waitFor(game, () -> MainGame.getStageNo() == 2 && MainGame.sceneState == 4, 15000);
        assertTrue(entered ? "" : "hero at " + MainGame.hero.getX() + "," + MainGame.hero.getY() + " stage " + MainGame.getStageNo()
            + " state " + MainGame.sceneState + " load " + MainGame.loadStep + " dialog " + MainGame.dialogActive, entered);
        assertEquals(120, MainGame.hero.getX());
        assertEquals(240, MainGame.hero.getY());
        // The scene-start cutscene: the hero is frozen, keys don't move him; the guard talks.
        assertTrue(MainGame.commandSequence.isRunning());
        assertTrue(MainGame.hero.hasStatus(64));
        game.press(FieldFlow.LEFT);
        assertEquals(120, MainGame.hero.getX());
        assertTrue(FieldFlow.waitFor(game, () -> MainGame.dialogActive, 4000));
        for (int i = 0; i < 3 && MainGame.dialogActive; i++) {
            game.press(FieldFlow.OK);
            FieldFlow.waitFor(game, () -> !MainGame.dialogActive, 1000);
        }
        // The QTE: OK then RIGHT. A wrong key does not advance it.
        boolean qte = FieldFlow.waitFor(game, () -> QteEvent.running, 4000);
        assertTrue("qte queue=" + FieldFlow.get(null, QteEvent.class, "eventQueue") + " finished=" + QteEvent.finished
            + " dialog=" + MainGame.dialogActive + " cs=" + MainGame.commandSequence.isRunning()
            + " hero64=" + MainGame.hero.hasStatus(64) + " stage=" + MainGame.getStageNo(), qte);
        game.press(FieldFlow.LEFT);
        assertEquals(0, FieldFlow.get(MainGame.qteEvent, QteEvent.class, "step"));
        assertFalse(QteEvent.finished);
        game.press(FieldFlow.OK);
        assertEquals(1, FieldFlow.get(MainGame.qteEvent, QteEvent.class, "step"));
        game.press(FieldFlow.RIGHT);
        assertTrue(QteEvent.finished || !QteEvent.running);
        game.press(FieldFlow.OK);
        assertTrue(FieldFlow.waitFor(game, () -> !QteEvent.running, 2000));
        // The cutscene ends: the hero is free again and walks back through the west portal.
        assertTrue(FieldFlow.waitFor(game, () -> !MainGame.commandSequence.isRunning(), 5000));
        assertFalse(MainGame.hero.hasStatus(64));
        FieldFlow.walkTo(game, FieldFlow.LEFT, 60, 10000);
        assertTrue(FieldFlow.waitFor(game, () -> MainGame.getStageNo() == 1 && MainGame.sceneState == 4, 15000));
        assertEquals(840, MainGame.hero.getX());
        assertEquals(256, MainGame.hero.getY());
    }
}
