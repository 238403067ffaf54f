/*
 * Hosts a set of MainMenuPanel screens and routes input to the one the static currentIndex
 * selects. open or openAt installs the array, resets the index to 0, sets status flag 16,
 * registers for events and opens the first panel; close clears the flag and registration and calls
 * applyViewDef on the active panel. While flag 16 is set, draw delegates to the active panel, and
 * handleEvent uses the key bits and the panel's last event value to close, cycle panels or forward
 * the event.
 */
package com.dorverel.app;

import com.dorverel.engine.Display2;

public final class ScreenSwitcher extends Sprite
{
    private MainMenuPanel[] screens;
    /**
     * Static, so every instance shares it; open and openAt reset it to 0 before opening a panel.
     */
    private static int currentIndex;
    public ScreenSwitcher() {
        this.setData(new byte[] { 2, 3 });
    }

    /**
     * Acts only while flag 16 is set, so a second call, such as handleEvent can make right after
     * the first, does nothing.
     */
    public final void close() {
        if (this.hasStatus(16)) {
            this.setStatusFlag(16, false);
            Event.unregister(this);
            this.screens[ScreenSwitcher.currentIndex].applyViewDef();
        }
    }

    @Override
    protected final void draw() {
        if (this.hasStatus(16)) {
            this.screens[ScreenSwitcher.currentIndex].draw();
            Display2.fillScreenRect(0, 0, MainGame.getScreenWidth(), MainGame.getScreenHeight());
            MainGame.needsRepaint = false;
        }
    }

    @Override
    public final boolean handleEvent(final Event event) {
        // While a command sequence runs without a QTE, every event is swallowed, including the QTE
        // finish check at the end.
        if (MainGame.commandSequence.isRunning() && !QteEvent.running) {
            return true;
        }
        final MainMenuPanel[] screens = this.screens;
        // Index from before any switch; the cycling branches call applyViewDef on this old panel
        // and open on the new one.
        final int currentIndex = ScreenSwitcher.currentIndex;
        switch (event.getType()) {
            case 2: {
                if (event.getParams() != null) {
                    MainGame.needsRepaint = true;
                    final int msgId = event.getParams()[0];
                    if (msgId == 1) {
                        final int keyState = event.getParams()[1];
                        final int state = screens[currentIndex].getLastEvent();
                        // A panel whose last event is 1 closes; otherwise it is set to 1, and if
                        // that left needsRefresh set, as SynthesisScreen does when leaving last
                        // event 2, the switcher closes too.
                        if ((keyState & 0x80000) != 0x0) {
                            if (state == 1) {
                                this.close();
                            }
                            else {
                                screens[currentIndex].setLastEvent(1);
                            }
                            if (screens[currentIndex].needsRefresh) {
                                this.close();
                            }
                        }
                        else if ((keyState & 0x40820) != 0x0) {
                            if (state == 1) {
                                screens[currentIndex].setLastEvent(2);
                            }
                            else {
                                screens[currentIndex].handleEvent(event);
                            }
                        }
                        else if ((keyState & 0x551E) != 0x0) {
                            if (state == 1) {
                                final int screensCnt = screens.length;
                                if (screensCnt > 1) {
                                    if ((keyState & 0x408) != 0x0) {
                                        screens[currentIndex].applyViewDef();
                                        // Adding screensCnt keeps the operand non-negative, since
                                        // Java's % keeps the sign: with 3 screens, index 0 becomes
                                        // (0 - 1 + 3) % 3 = 2.
                                        ScreenSwitcher.currentIndex = (currentIndex - 1 + screensCnt) % screensCnt;
                                        screens[ScreenSwitcher.currentIndex].open();
                                    }
                                    else if ((keyState & 0x1010) != 0x0) {
                                        screens[currentIndex].applyViewDef();
                                        // With 3 screens, index 2 wraps to (2 + 1 + 3) % 3 = 0.
                                        ScreenSwitcher.currentIndex = (currentIndex + 1 + screensCnt) % screensCnt;
                                        screens[ScreenSwitcher.currentIndex].open();
                                    }
                                }
                            }
                            else {
                                screens[currentIndex].handleEvent(event);
                            }
                        }
                    }
                }
                break;
            }
            case 3: {
                MainGame.needsRepaint = true;
                screens[currentIndex].handleEvent(event);
                break;
            }
        }
        if (QteEvent.running && QteEvent.finished) {
            MainGame.needsRepaint = true;
            MainGame.qteEvent.finish();
        }
        return true;
    }

    public final void open(final MainMenuPanel[] newScreens) {
        // Returns without touching the index, flag or registration when the hero's last event is 5
        // and no command sequence runs.
        if (MainGame.hero.getLastEvent() == 5 && !MainGame.commandSequence.isRunning()) {
            return;
        }
        ScreenSwitcher.currentIndex = 0;
        this.screens = newScreens;
        this.setStatusFlag(16, true);
        Event.register(this);
        this.screens[ScreenSwitcher.currentIndex].open();
    }

    /**
     * Unlike open, skips the hero check and passes activeTab to MainMenuPanel.setPage before the
     * first panel's open runs.
     */
    public final void openAt(final MainMenuPanel[] newScreens, final int activeTab) {
        ScreenSwitcher.currentIndex = 0;
        this.screens = newScreens;
        MainMenuPanel.setPage(activeTab);
        this.setStatusFlag(16, true);
        Event.register(this);
        newScreens[ScreenSwitcher.currentIndex].open();
    }
}
