/*
 * A two-hero selection screen whose behavior is keyed on the state number kept by the superclass
 * and read through getLastEvent. exit() enters state 0, in which draw runs one MainGame.loadStep
 * per frame to build heroes, sprites and texts. State 1 browses with a description box, states 3
 * and 4 are single-frame slide steps that end back in 1, and state 2 shows the chosen hero's
 * intro. handleEvent turns key bit masks into selection moves and state changes, setLastEvent does
 * each state's entry work, and applyViewDef frees it all; every per-hero array is indexed by
 * selectedIndex4.
 */
package com.dorverel.app;

import com.dorverel.engine.Animator;

import com.dorverel.engine.Display2;
import com.dorverel.engine.GameEngine;
import com.dorverel.engine.Sprite;
import com.dorverel.engine.TextRenderer;

public final class CharSelectScreen extends MainMenuPanel
{
    /**
     * Per-slot ids passed to HeroPlayer.setFrameImage; its length becomes heroCount, while the
     * load steps and the anchor code in setLastEvent address only slots 0 and 1.
     */
    private static int[] HERO_IDS = { 1, 2 };
    /**
     * Current slot, kept in 0..heroCount-1 by the modulo steps in handleEvent; it indexes heroes,
     * heroStats, heroSprites, descTexts and descGlyphs.
     */
    private int selectedIndex4;
    private int lastTick;
    private int[] scratch2;
    private HeroPlayer[] heroes;
    /**
     * Base stat arrays per hero: element 20 is the id given to SkillStats.getMcData and element 16
     * the action given to setAction.
     */
    private int[][] heroStats;
    private int heroCount;
    private Animator[] heroSprites;
    private Animator panelSprite;
    /**
     * Top-left of a 240x320 frame centered on the screen; a 240x320 screen gives 0 and 0, a
     * 176x208 screen gives -32 and -56, so layout can start off-screen.
     */
    private int offsetX;
    private int offsetY;
    /**
     * Description text per slot, built lazily in drawScreen and cleared per slot by resetDesc or
     * all at once by applyViewDef.
     */
    private String[] descTexts;
    private short[][] descGlyphs;
    /**
     * One y shared by all slots and updated only when a slot's text is built, so it holds the
     * value from the most recently built slot.
     */
    private int descY;
    private String introText;
    private short[] g_IntroLetters;
    private String professionLabel;
    private String bioText;
    private String[] heroNames;
    private String levelLabel;
    private String briefLabel;
    private String[] heroBriefs;
    private final int frameWidth = 240;
    private final int frameHeight = 320;

    private final int cardWidth = 176;

    private final int cardHeight = 200;

    private final int portraitWidth = 176;

    private final int portraitHeight = 180;

    private final int iconSize = 32;
    private final int g_top = 90;
    private final int g_side = 5;
    private final int g_MarginLeft = 60;
    private final int col2_offet = 60;
    private final int col1_offset = 80;
    private final int g_col2_offset = 160;
    private final int PORTRAIT_TOP = 50;
    private final int g_IntroRegion_YOFFSET = 85;
    private final int g_SpriteSize = 92;
    private final int g_TextSpace = 0;
    private final int panelWidth2 = 240;
    private final int panelInset = 40;
    private final int panelHeight2 = 200;

    /**
     * The labels carry the renderer's backslash markup around their captions; heroNames and
     * heroBriefs start null so load step 1 allocates them with heroCount entries.
     */
    public CharSelectScreen()
    {
        this.professionLabel = "\\2职业：\\0";
        this.heroNames = null;
        this.levelLabel = "\\2等级：\\0";
        this.briefLabel = "\\2简介：\\0";
        this.heroBriefs = null;

    
           this.scratch2 = new int[2];

        setData(new byte[]
        {
            2
        });
    }

    /**
     * The flag picks which layer the selected hero lands on: with true it is painted before the
     * full-screen tiled overlay and the others after it, with false the others go under the
     * overlay and the selected hero on top.
     */
    private void drawScreen(boolean drawSelectedFirst)
    {
        int i;
        int x;
        Sprite panelFrame;
        if (drawSelectedFirst)
        {
            this.heroSprites[this.selectedIndex4].paint();
        }
        else
        {
            for (i = this.heroCount - 1; i >= 0; --i)
            {
                if (this.selectedIndex4 == i)
                {
                    continue;
                }
                this.heroSprites[i].paint();
            }
        }
        GameEngine.fillTileImage(-1358954496);
        GameEngine.drawTiledRegion(GameEngine.graphics2, 0, 0, MainGame.getScreenWidth(), MainGame.getScreenHeight());

        if (drawSelectedFirst)
        {
            for (i = this.heroCount - 1; i >= 0; --i)
            {
                if (this.selectedIndex4 == i)
                {
                    continue;
                }
                this.heroSprites[i].paint();
            }
        }
        else
        {
            this.heroSprites[this.selectedIndex4].paint();
        }
        // Only the selected hero's animation advances; the others stay on their current frame.
        this.heroSprites[this.selectedIndex4].update(MainGame.frameDelta);

        int panelY = this.offsetY + 60;

        
             // panelFrame is fetched whether or not frame 0 is painted, because the description
             // branch below reuses it; frame 0 is skipped when offsetY + 60 is negative, e.g.
             // screen height 160 gives offsetY -80 and y -20.
             panelFrame = this.panelSprite.getData(); if (panelY >= 0) {
                panelFrame.paintFrameAt(0, MainGame.getScreenWidth() >> 1, this.offsetY + 60);
             }

        this.panelSprite.update(MainGame.frameDelta);
        this.panelSprite.paint();

        // Text is drawn only in browsing state 1, not in the slide frames of states 3 and 4.
        if (getLastEvent() == 1)
        {
            // The box goes on the side opposite the selected hero: on a 240-wide screen slot 0,
            // which sits left at offsetX + 80, gets x 190 and slot 1 gets x 50.
            x = MainGame.getScreenWidth() - 50;

            if (this.selectedIndex4 == 1)
            {
                x = 50;
            }

            panelFrame.paintFrameAt(1, x, this.offsetY + 85);

            if (this.descTexts == null)
            {
                this.descTexts = new String[this.heroCount];
                this.descGlyphs = new short[this.heroCount][];
            }

            MainGame.textRenderer.setLineSpacing(1);

            // Built once per slot until cleared. The level is the negation of values[21] + 7, so a
            // stored value of -8 shows level 1.
            if (this.descTexts[this.selectedIndex4] == null)
            {
                StringBuffer buf = new StringBuffer(this.professionLabel);

                int[] values = this.heroes[this.selectedIndex4].getPlayerData().getBaseStats();
                int heroId = values[20];
                int lvl = -(values[21] + 7);
                short[] mcData = SkillStats.getMcData(heroId);

                this.heroNames[this.selectedIndex4] = TextTable.getText(mcData[20]);

                buf.append(this.heroNames[this.selectedIndex4]).append('\n')
                .append(this.levelLabel).append(lvl).append('\n')
                .append(this.briefLabel).append(this.heroBriefs[this.selectedIndex4]);

                this.descTexts[this.selectedIndex4] = buf.toString();

                // Width 92 matches the column drawn from x - 46; descY is offsetY + 85 plus half
                // the height the renderer reports for the first entry.
                short[] pages = MainGame.textRenderer.paginate(this.descTexts[this.selectedIndex4], 92);

                int len = pages.length;
                short[] newGlyphs = new short[len];
                System.arraycopy(pages, 0, newGlyphs, 0, len);

                this.descGlyphs[this.selectedIndex4] = newGlyphs;
                this.descY = this.offsetY + 85 + (MainGame.textRenderer.getBlockHeight(pages[0]) >> 1);
            }

            // Pagination is repeated every frame and its array replaces the stored copy, so
            // drawPages receives the renderer's latest result.
            this.descGlyphs[this.selectedIndex4] = MainGame.textRenderer
            .paginate(this.descTexts[this.selectedIndex4], 92);

            MainGame.textRenderer.drawPages(GameEngine.graphics2, this.descTexts[this.selectedIndex4],
                                            this.descGlyphs[this.selectedIndex4], x - 46, this.descY, 0, -1, 6);
        }
    }

    /**
     * Makes the next state-1 frame rebuild this slot's description and reapplies the slot's frame
     * image; descTexts must already exist, which the first state-1 draw ensures.
     */
    public final void resetDesc()
    {
        this.descTexts[this.selectedIndex4] = null;

        this.heroes[this.selectedIndex4].setFrameImage(HERO_IDS[this.selectedIndex4], -1);
    }

    /**
     * Only events of type 2 whose first parameter is 1 are handled, with the second parameter read
     * as a key bit mask; every event is reported as consumed.
     */
    @Override
    public final boolean handleEvent(Event evt)
    {
        switch (evt.getType())
        {
            case 2:
                int[] params = evt.getParams();
                int keyCode = params[1];

                if (params[0] == 1)
                {
                    HeroPlayer[] heroes = this.heroes;
                    int[][] stats = this.heroStats;
                    int count = this.heroCount;
                    switch (getLastEvent())
                    {
                        case 1:
                            // The 0x80000 test comes first in both states, so that bit wins over
                            // any other bits pressed with it.
                            if ((keyCode & 0x80000) != 0)
                            {
                                applyViewDef();
                                Event.dispatch(Event.obtain(3, new int[]
                                {
                                    97
                                }, -1, -1));
                            }
                            else if ((keyCode & 0x408) != 0)
                            {
                                // Adding count before the modulo keeps the index non-negative:
                                // with two heroes, slot 0 moves to 1 and slot 1 to 0 in either
                                // direction. Both moves start the slide through states 3 and 4.
                                this.selectedIndex4 = (this.selectedIndex4 + count - 1) % count;
                                setLastEvent(3);
                            }
                            else if ((keyCode & 0x1010) != 0)
                            {
                                this.selectedIndex4 = (this.selectedIndex4 + count + 1) % count;
                                setLastEvent(3);
                            }
                            else if ((keyCode & 0x40820) != 0)
                            {
                                // Confirm stores the hero globally; a hero without saved state
                                // goes to intro state 2, one with saved state dispatches event 99
                                // at once.
                                MainGame.hero = heroes[this.selectedIndex4];

                                if (!heroes[this.selectedIndex4].hasSavedState())
                                {
                                    setLastEvent(2);
                                }
                                else
                                {
                                    Event.dispatch(Event.obtain(3, new int[]{99}, -1, -1));
                                }
                            }

                            break;

                        case 2:
                            if ((keyCode & 0x80000) != 0)
                            {
                                setLastEvent(1);
                                MainGame.clearOverlay();
                            }
                            else if ((keyCode & 0x40820) != 0)
                            {
                                MainGame.hero = heroes[this.selectedIndex4];

                                heroes[this.selectedIndex4].setAction(stats[this.selectedIndex4][16], -1);

                                Event.dispatch(Event.obtain(3, new int[]{59}, -1, -1));
                            }

                            break;
                    }
                }

                break;
        }

        return true;
    }

    @Override
    public final void applyViewDef()
    {
        // Teardown runs only from states above 0, so a call during loading, or a second call after
        // it has set -1, does nothing.
        if (getLastEvent() > 0)
        {
            super.applyViewDef();
            // The parent's setter is used so none of the entry work in this class's setLastEvent
            // runs.
            super.setLastEvent(-1);

            // Each hero is moved to x -100; the heroes, heroNames and heroBriefs arrays survive
            // teardown and are reused by the next load, while sprites, stats and texts are
            // dropped.
            for (int i = 0; i < this.heroCount; ++i)
            {
                this.heroes[i].setX(-100);

                SpriteCache.releaseSprite(this.heroSprites[i].getData());

                this.heroSprites[i] = null;
            }

            this.heroSprites = null;

            SpriteCache.releaseSprite(this.panelSprite.getData());

            this.panelSprite = null;
            this.introText = null;
            this.g_IntroLetters = null;
            this.heroStats = null;
            this.descTexts = null;

            setStatusFlag(16, false);
            Event.unregister(this);

            MainGame.releaseLoading();
        }
    }

    @Override
    public final void draw()
    {
        // Nothing is drawn unless status flag 16 is set, and applyViewDef clears that flag.
        if (hasStatus(16))
        {
            GameEngine.setColor(0);
            GameEngine.fillScreenRect(0, 0, Display2.getScreenWidth(), Display2.getScreenHeight());

            switch (getLastEvent())
            {
                // Steps of MainGame.loadStep: 1 allocates arrays and the panel, 2-4 build hero
                // 0, 5-7 build hero 1, 8 picks the selection, and 10 enters browsing.
                case 0:
                    // loading runs one step per frame
                    MainGame.paintLoading(10);
                    short[] panelFrame;
                    switch (MainGame.loadStep)
                    {
                        case 1:
                            this.heroCount = HERO_IDS.length;
                            this.offsetX = (MainGame.getScreenWidth() - 240) / 2;
                            this.offsetY = (MainGame.getScreenHeight() - 320) / 2;
                        {
                            int count = this.heroCount;

                            // Each array is allocated only when null, so arrays that applyViewDef
                            // keeps are reused on re-entry.
                            if (this.heroes == null)
                            {
                                this.heroes = new HeroPlayer[count];
                            }

                            if (this.heroStats == null)
                            {
                                this.heroStats = new int[count][];
                            }

                            if (this.heroNames == null)
                            {
                                this.heroNames = new String[count];
                            }

                            if (this.heroBriefs == null)
                            {
                                this.heroBriefs = new String[count];
                            }
                        }

                        if (this.heroSprites == null)
                        {
                            this.heroSprites = new Animator[this.heroCount];
                        }

                        if (this.panelSprite == null)
                        {
                            this.panelSprite = Animator.obtain();
                            this.panelSprite.setData(SpriteCache.loadSprite(20));
                            this.panelSprite.setAnimation(-1);
                            this.panelSprite.setAnchor(MainGame.getScreenWidth() >> 1, MainGame.getScreenHeight());
                        }

                        break;
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                            int heroCount = this.heroCount;
                        {
                            HeroPlayer[] heroes = this.heroes;
                            int[][] stats = this.heroStats;
                            String[] names = this.heroNames;
                            String[] briefs = this.heroBriefs;

                            // The step and slot conditions make each step touch at most one hero,
                            // keeping each frame's work small; step 8 matches none of them.
                            for (int i = 0; i < heroCount; ++i)
                            {
                                if ((MainGame.loadStep == 2 && i == 0) || (MainGame.loadStep == 5 && i == 1))
                                {
                                    if (heroes[i] == null)
                                    {
                                        heroes[i] = new HeroPlayer();

                                        heroes[i].setFrameImage(HERO_IDS[i], -1);
                                    }
                                }
                                else if ((MainGame.loadStep == 3 && i == 0) || (MainGame.loadStep == 6 && i == 1))
                                {
                                    // The mcData row is looked up by stat 20: entry 20 gives the
                                    // name text and 18 the brief, and names or briefs kept from an
                                    // earlier load are not replaced.
                                    stats[i] = heroes[i].getPlayerData().getBaseStats();

                                    panelFrame = SkillStats.getMcData(stats[i][20]);

                                    heroes[i].setX(MainGame.getScreenWidth() >> 1);
                                    heroes[i].setAction(stats[i][16], -1);

                                    if (names[i] == null)
                                    {
                                        names[i] = TextTable.getText(panelFrame[20]);
                                    }

                                    if (briefs[i] == null)
                                    {
                                        briefs[i] = TextTable.getText(panelFrame[18]);
                                    }

                                    if (this.heroSprites[i] == null)
                                    {
                                        this.heroSprites[i] = Animator.obtain();
                                    }
                                }
                                else if ((MainGame.loadStep == 4 && i == 0) || (MainGame.loadStep == 7 && i == 1))
                                {
                                    // Stats are read again rather than reused from step 3; the
                                    // sprite comes from mcData entry 10, its animation from entry
                                    // 11, and it is anchored at offsetX + 80 or + 160 on the
                                    // vertical center.
                                    stats[i] = heroes[i].getPlayerData().getBaseStats();

                                    panelFrame = SkillStats.getMcData(stats[i][20]);

                                    this.heroSprites[i].setData(SpriteCache.loadSprite(panelFrame[10]));
                                    this.heroSprites[i].play(panelFrame[11], -1);
                                    this.heroSprites[i].setAnchor(this.offsetX + ((i == 0) ? 80 : 160),
                                                                  MainGame.getScreenHeight() >> 1);
                                }
                            }

                            if (MainGame.loadStep == 8)
                            {
                                // The loop runs downward and overwrites on every match, so the
                                // lowest slot with saved state wins; with none, selectedIndex4
                                // keeps its prior value. heroCount is reused as the counter.
                                for (heroCount = this.heroCount - 1; heroCount >= 0; --heroCount)
                                {
                                    if (!heroes[heroCount].hasSavedState())
                                    {
                                        continue;
                                    }

                                    this.selectedIndex4 = heroCount;
                                }

                                // The selection shows once step 10 enters browsing. The call
                                // that followed here, showScreen(nextScreen), names a method and
                                // a field that no class holds.
                            }

                            break;
                        }
                        case 10:
                            // The parent setter skips the entry work of setLastEvent(1); steps 4
                            // and 7 have already anchored the sprites.
                            super.setLastEvent(1);

                            MainGame.setButtons(1, 2, true);

                            break;
                    }

                    // Step 9 has no case and only advances here.
                    MainGame.loadStep++;

                    break;
                case 1:
                    drawScreen(false);

                    break;
                case 2:
                    // For a 240x320 screen the box sits at (32, 90) sized 176x180, and the inner
                    // area starts at (37, 165), 166 wide and 90 + 180 - 165 - 5 = 100 high.
                    int baseX = this.offsetX + 32;
                    int baseY = this.offsetY + 90;

                    Display2.setColor(8355711);
                    Display2.fillScreenRect(baseX, baseY, 176, 180);
                    Display2.setColor(16777215);
                    Display2.drawScreenRect(baseX, baseY, 176, 180);

                    int contentX = baseX + 5;
                    int contentY = (MainGame.getScreenHeight() >> 1) + 5;
                    int contentHeight = baseY + 180 - contentY - 5;

                    Display2.setColor(3092271);
                    Display2.fillScreenRect(contentX, contentY, 166, contentHeight);
                    MainGame.textRenderer.setPageIndex(0);
                    MainGame.textRenderer.setLineSpacing(1);
                    // The intro is paginated again every frame at the inner width 166 and centered
                    // at contentX + 83, half of that width.
                    this.g_IntroLetters = MainGame.textRenderer.paginate(this.introText, 166);
                    MainGame.textRenderer.drawPages(GameEngine.graphics2, this.introText, this.g_IntroLetters,
                                                    contentX + 83, contentY + (contentHeight >> 1), 0, -1, 3);

                    // Sprite 4 is released in the same frame it is loaded, after painting frame
                    // 106.
                    Sprite silhouette = SpriteCache.loadSprite(4);
                    int silhouetteY = this.offsetY + 60;

                    if (silhouette != null)
                    {
                        silhouette.paintFrameAt(106, MainGame.getScreenWidth() >> 1, silhouetteY);
                        SpriteCache.releaseSprite(silhouette);
                    }

                    MainGame.textRenderer.drawString(GameEngine.graphics2, this.bioText, MainGame.getScreenWidth() >> 1,
                                                     silhouetteY + 3, 17);

                    this.panelSprite.getData().paintFrameAt(2, this.offsetX + 80, MainGame.getScreenHeight() >> 1);

                    this.panelSprite.getData().paintFrameAt(2, this.offsetX + 160, MainGame.getScreenHeight() >> 1);

                    HeroPlayer selected = this.heroes[this.selectedIndex4];

                    selected.setY(MainGame.getScreenHeight() >> 1);

                    selected.relX = selected.getX();
                    selected.relY = selected.getY();

                    selected.draw();
                    selected.update();

                    break;
                // Choosing a new slot runs three frames: setLastEvent(3) puts the sprites at
                // offsetX + 0 and + 240, this frame switches to 4 at + 40 and + 200, and the next
                // switches to 1, which restores + 80 and + 160 and restarts both animations.
                case 3:
                    drawScreen(true);

                    setLastEvent(4);

                    break;
                case 4:
                    drawScreen(false);

                    setLastEvent(1);

                    break;
            }
        }
    }

    /**
     * Enters loading: opens through the parent, registers for events, sets the buttons to -1, -1
     * and starts state 0 through the parent setter.
     */
    public final void exit()
    {
        super.open();

        Event.register(this);

        MainGame.setButtons(-1, -1, true);

        super.setLastEvent(0);
    }

    /**
     * Entry work for state v runs before super.setLastEvent(v), so getLastEvent() here still reports
     * the state being left.
     */
    @Override
    public final void setLastEvent(int v)
    {
        switch (v)
        {
            // From state 2 the panel sprite is set back up as at load; from any other state the
            // sprites return to their browsing x and restart the animation given by mcData entry
            // 11.
            case 1:
                if (getLastEvent() == 2)
                {
                    SpriteCache.releaseSprite(this.panelSprite.getData());

                    this.panelSprite.setData(SpriteCache.loadSprite(20));
                    this.panelSprite.setAnimation(-1);
                    this.panelSprite.setAnchor(MainGame.getScreenWidth() >> 1, MainGame.getScreenHeight());
                }
                else
                {
                    this.heroSprites[0].setAnchor(this.offsetX + 80, this.heroSprites[0].getAnchorY());
                    this.heroSprites[1].setAnchor(this.offsetX + 160, this.heroSprites[1].getAnchorY());

                    for (int i = this.heroCount - 1; i >= 0; --i)
                    {
                        this.heroSprites[i].play(SkillStats.getMcData(this.heroStats[i][20])[11], -1);
                    }
                }

                break;

            case 2:
                // Releasing and then reloading the same id hands back the cached panel sprite,
                // since releaseSprite only lowers its count; reset runs on the animator before its
                // data is set again.
                SpriteCache.releaseSprite(this.panelSprite.getData());

                this.panelSprite.reset();
                this.panelSprite.setData(SpriteCache.loadSprite(20));
                short[] skillData = SkillStats.getMcData(this.heroStats[this.selectedIndex4][20]);

                // Intro text comes from mcData entry 19 and the title from entry 20; the title is
                // measured once here and its width kept in lastTick.
                this.introText = TextTable.getText(skillData[19]);
                this.g_IntroLetters = MainGame.textRenderer.paginate(this.introText, 166);
                this.bioText = TextTable.getText(skillData[20]);

                MainGame.textRenderer.measure(this.bioText);

                this.lastTick = TextRenderer.getTextWidth();

                break;

            case 3:
                this.heroSprites[0].setAnchor(this.offsetX + 0, this.heroSprites[0].getAnchorY());
                this.heroSprites[1].setAnchor(this.offsetX + 240, this.heroSprites[1].getAnchorY());

                break;
            case 4:
                this.heroSprites[0].setAnchor(this.offsetX + 40, this.heroSprites[0].getAnchorY());
                this.heroSprites[1].setAnchor(this.offsetX + 200, this.heroSprites[1].getAnchorY());
        }

        super.setLastEvent(v);
    }
}
