/*
 * Shows the hero's skills as a scrolling grid. The first open copies the id layout and the
 * connector-line layout from the player's QuestManager and builds a parallel state table; layout
 * then fits the visible rows and centres the grid on the widest row. handleEvent type 2 moves the
 * cursor, scrolling topRow, and opens popup menus; type 3 runs command keys for hotkeys, adding a
 * point, a details dialog and reset. draw renders the grid, cursor, skill points and scrollbar
 * from these tables, and applyViewDef resets the cursor and drops the ids so the next open
 * rebuilds them.
 */
package com.dorverel.app;

import com.dorverel.engine.Animator;
import com.dorverel.engine.Display2;
import com.dorverel.engine.GameEngine;
import com.dorverel.engine.Sprite;

public final class SkillTreeScreen extends MainMenuPanel {
    /**
     * First table row shown on screen; selRow and selCol index the whole table, so the cursor's
     * on-screen row is selRow - topRow.
     */
    private int topRow;
    private int selRow;
    private int selCol;
    /**
     * rowCount comes from the id layout; visibleRows is how many of those rows fit, never more
     * than rowCount; maxCols is the widest row seen and is only ever raised.
     */
    private int rowCount;
    private int visibleRows;
    private int maxCols;
    /**
     * gridX/gridY are the top-left of the first icon cell; panelX2/panelY2 are the top-left of the
     * title box.
     */
    private int gridX;
    private int gridY;
    private int panelX2;
    private int panelY2;
    /**
     * Ids by row and column; rows may differ in length or be null, and a negative id is a gap that
     * horizontal moves step over and draw leaves without an icon.
     */
    private int[][] skillIds = null;
    // per cell: 0 = not activated, 3 = level maxed
    private int[][] skillStates = null;
    /**
     * Connector per cell: 1 draws a line to the right, 2 a line down, 3 both, and any other value
     * none.
     */
    private int[][] skillKinds = null;

    /**
     * Static flag set by the reset key when a save is scheduled; the next draw recomputes the
     * states and clears it.
     */
    private static boolean openRequested;

    private void setState(int row, int col, int state) {
        skillStates[row][col] = state;
    }

    /**
     * Must map states exactly as the build loop in open does. canStart gives 2, or
     * 3 if resetSkillStat is true. canAccept or unlockAll gives 1. Anything else gives 0.
     */
    private void refreshStates() {
        int[][] ids = skillIds;
        QuestManager qm = (QuestManager) MainGame.hero.getPlayerData();
        int n = rowCount;

        for (int r = 0; r < n; ++r) {
            // A null row counts as zero columns, the same as in open.
            int cols = ids[r] == null ? 0 : ids[r].length;

            for (int c = 0; c < cols; ++c) {
                int id = ids[r][c];

                if (qm.canStart(id)) {
                    if (qm.resetSkillStat(id))
                        setState(r, c, 3);
                    else
                        setState(r, c, 2);
                } else if (qm.canAccept(id) || MainGame.spareToggle)
                    setState(r, c, 1);
                else
                    setState(r, c, 0);

            }
        }
    }

    @Override
    public final void open() {
        super.open();

        QuestManager qm = (QuestManager) MainGame.hero.getPlayerData();
        int[][] ids = skillIds;

        // Tables are built only while skillIds is null, so reopening reuses the old tables until
        // applyViewDef clears the ids; with no QuestManager nothing is built.
        if (ids == null && qm != null) {
            ids = skillIds = qm.getPanelLayout();
            skillKinds = qm.getPanelLineLayout();
            rowCount = ids.length;
            skillStates = new int[rowCount][];
            final int n = rowCount;

            for (int r = 0; r < n; ++r) {
                int cols = ids[r] == null ? 0 : ids[r].length;
                // Widest row so far; layout centres the grid on this width.
                maxCols = maxCols > cols ? maxCols : cols;
                skillStates[r] = new int[cols];

                for (int c = 0; c < cols; ++c) {
                    int id = ids[r][c];

                    if (qm.canStart(id)) {
                        if (qm.resetSkillStat(id))
                            setState(r, c, 3);
                        else
                            setState(r, c, 2);
                    } else if (qm.canAccept(id) || MainGame.spareToggle)
                        setState(r, c, 1);
                    else
                        setState(r, c, 0);

                }
            }
        }

        // Recomputes the visible rows and positions on every open, since rowCount and maxCols may
        // just have changed.
        layout(2);
    }

    @Override
    public final void layout(int flags) {
        super.layout(flags);
        // Height left for icon rows after the 31-pixel title offset, the 18-pixel title box, the
        // 6-pixel gap and the 30-pixel bottom area; gridY uses the same 31 + 18 + 6.
        int h = panelHeight - 31 - 6 - 18 - 30;
        panelX2 = (panelWidth - 53 >> 1) + panelX;
        panelY2 = 31 + panelY;
        // Counts whole 28-pixel rows, plus one more if the remainder still holds an 18-pixel icon
        // without its gap: h = 130 gives 4 rows with remainder 18, so 5.
        int n = (h / 28) + (h % 28) / 18;

        if (n > rowCount) {
            n = rowCount;
        }

        visibleRows = n;

        int skillBoxWidth = 28;
        // Centres a grid of maxCols cells, each 28 wide, less the final 10-pixel gap: maxCols 5 is
        // 130 wide, so in a 200-wide panel gridX = panelX + 35.
        gridX = panelX
                + (panelWidth - ((skillBoxWidth * maxCols) - 10) >> 1);
        gridY = panelY2 + 18/* titleHeight */+ (6/* vgap */);
    }

    @Override
    public final boolean handleEvent(Event ev) {
        // Type 3 carries a command key in params[0] and type 2 a key bitmask in params[1]; every
        // event is consumed by returning true.
        int[] params = ev.getParams();

        switch (ev.getType()) {
        case 3: {
            MainGame.needsRepaint = true;

            int key = params[0];
            // The selected cell's state and id drive every command below.
            int state = skillStates[selRow][selCol];
            int[][] sks = skillIds;
            int id = sks[selRow][selCol];

            // Assigns a hotkey: ignored on a state-0 cell, and refused when the skill data type is
            // 2 or when the learned level at getSkillState index 0 is not above zero.
            if (key == 113) {
                if (state != 0) {
                    QuestManager qm = (QuestManager) MainGame.hero
                            .getPlayerData();
                    short skillInfo[] = SkillStats.getSkillData(id);

                    if (skillInfo[0] == 2) {
                        MainGame.showMessage("被动技能无法设置热键！", 1000);
                        MainGame.showCenterHint(MainGame.getScreenWidth() >> 1,
                                MainGame.getScreenHeight() >> 1);
                    } else if (qm.getSkillState(id)[0] > 0) {
                        MainGame.hotkeys
                                .setFrameImage(sks[selRow][selCol], 2);
                    } else {
                        MainGame.showMessage("请先学习该技能！", 1000);
                        MainGame.showCenterHint(MainGame.getScreenWidth() >> 1,
                                MainGame.getScreenHeight() >> 1);
                    }
                }
            } else if (key == 114) {
                // Spends a skill point; cells in state 0 or 3 only get the matching message.
                String msg = "";
                boolean active = state == 0;

                if (!active && !(state == 3)) {
                    // With pay gate 8 on, a level at or above 5 + skillCapBonus blocks the point:
                    // without spareFlag a max-level message shows, and with it save 8 is
                    // scheduled; both return before the shared message below.
                    if (PayGate.isPayEnabled(8)
                            && ((QuestManager) MainGame.hero
                                    .getPlayerData()).getSkillState(id)[0] >= (5 + MainGame.skillCapBonus)) {

                        if (!MainGame.spareFlag) {
                            MainGame.showMessage("此技能等级已满，无法继续加点！", 1000);
                            MainGame.showCenterHint(MainGame.getScreenWidth() >> 1,
                                    MainGame.getScreenHeight() >> 1);
                            return true;
                        }

                        SaveData.scheduleSave(8);
                        return true;
                    } else if (MainGame.hero.consumeSkillPoint(id)) {
                        msg = "加点成功！";
                        // A successful spend recomputes the whole state table, not only this cell.
                        refreshStates();
                    } else {
                        msg = "技能点数不够！";
                        // A failed spend schedules save 6 only when pay gate 6 and spareFlag are
                        // both on.
                        if (PayGate.isPayEnabled(6) && MainGame.spareFlag) {
                            SaveData.scheduleSave(6);
                        }

                    }
                } else {
                    msg = active ? "此技能还未激活！" : "此技能等级已满，无法继续加点！";
                }

                MainGame.showMessage(msg, 1000);
                MainGame.showCenterHint(MainGame.getScreenWidth() >> 1,
                        MainGame.getScreenHeight() >> 1);
            } else if (key == 115) {
                // Builds the details dialog text; \1 and \0 wrap the parts flagged as unmet or
                // mismatched.
                StringBuffer desc = new StringBuffer();
                short[] skillInfo = SkillStats.getSkillData(id);
                String title = TextTable.getText(skillInfo[7]);
                String description = TextTable.getText(skillInfo[8]);
                int cost = skillInfo[10];
                short type = skillInfo[0];
                QuestManager qm = (QuestManager) MainGame.hero
                        .getPlayerData();
                byte skillLevels[] = qm.getSkillState(id);
                byte curLevel = skillLevels[0];
                int maxLevel = skillLevels[1];

                // With pay gate 8 on and the hero not paused, a cap above 5 becomes 5 +
                // skillCapBonus, clamped to 10: cap 8 with bonus 3 gives 8, and with bonus 7 gives
                // 10; caps up to 5 stay as they are.
                if (PayGate.isPayEnabled(8) && !MainGame.hero.isPaused2()) {
                    int rLevel = maxLevel;

                    if ((maxLevel = rLevel > 5 ? 5 + MainGame.skillCapBonus
                            : rLevel) > 10)
                        maxLevel = 10;
                }

                int nextLevel = curLevel + 1;

                // Cost grows by 20 per learned level, and only for a positive base: base 30 at
                // level 2 shows 70.
                if (cost > 0)
                    cost += curLevel * 20;

                // Skill tree row: index 0 is the rank, 1 the required level, then id/level pairs
                // at 3-4, 5-6 and 7-8 for up to three prerequisites.
                short[] skillRow = SkillTreeTable.getSkillRow(id);
                short rankId = skillRow[0];
                short reqLevel = skillRow[1];
                short preSkillId = skillRow[3];
                short preSkillLevel = skillRow[4];
                short pre2Id = skillRow[5];
                short pre2Level = skillRow[6];
                short pre3Id = skillRow[7];
                short pre3Level = skillRow[8];
                String attached = "";
                int jobRank = qm.getFinalStats()[20];

                // The rank name gets a \1 prefix when the skill rank is neither -1 nor 0 and
                // differs from the hero's rank (final stat 20), unless the hero's rank accepts it:
                // 5 accepts 1; 9 accepts 1 and 5; 17, 33 and 65 accept 1, 5 and 9; 0 and 1 accept
                // none; other hero ranks are never flagged. Hero rank 9 with skill rank 17 is
                // flagged; with skill rank 5 it is not.
                if (rankId != -1 && jobRank != rankId && rankId != 0) {
                    switch (jobRank) {
                    case 0:
                        attached = "\\1";
                        break;
                    case 1:
                        attached = "\\1";
                        break;
                    case 5:
                        if (rankId != 1) {
                            attached = "\\1";
                        }

                        break;
                    case 9:
                        if (rankId != 1 && rankId != 5) {
                            attached = "\\1";
                        }

                        break;
                    case 17:
                    case 33:
                    case 65:
                        if (rankId != 1 && rankId != 5 && rankId != 9) {
                            attached = "\\1";
                        }

                        break;
                    default:
                        break;
                    }
                }

                // Unlisted rank ids, -1 included, fall back to the last label.
                switch (rankId) {
                case 0:
                    attached += "初心者";
                    break;
                case 1:
                    attached += "战士";
                    break;
                case 2:
                    attached += "法师";
                    break;
                case 5:
                    attached += "怒战士";
                    break;
                case 9:
                    attached += "狂战士";
                    break;
                case 17:
                    attached += "冰魔剑士";
                    break;
                case 33:
                    attached += "火魔勇士";
                    break;
                case 65:
                    attached += "混沌骑士";
                    break;
                case 129:
                    attached += "狂魔斗士";
                    break;
                case 257:
                    attached += "狂战士";
                    break;
                case 513:
                    attached += "魔战士";
                    break;
                case 1026:
                    attached += "寒冰魔导";
                    break;
                case 2050:
                    attached += "火焰魔导";
                    break;
                default:
                    attached += "任意";
                    break;

                }

                String nextValue;
                String curValue;
                String bonus[] = SkillStats.getSkillBonus(id);
                curValue = nextValue = "";

                // bonus is indexed by level: the current text uses bonus[curLevel] and the next
                // uses bonus[curLevel + 1], each only when that level applies, so level 2 reads
                // entries 2 and 3.
                if (bonus != null) {
                    if (curLevel > 0)
                        curValue = qm.applyBonusText(new int[24],
                                bonus[nextLevel - 1], bonus);

                    if (curLevel < maxLevel)
                        nextValue = qm.applyBonusText(new int[24],
                                bonus[nextLevel], bonus);

                }

                desc.append(title);
                desc.append("\n");
                desc.append("Lv：" + curLevel + "/" + maxLevel);
                desc.append("\n");

                if (cost > 0) {
                    desc.append("耗蓝：" + cost);
                    desc.append("\n");
                }

                desc.append("类型：" + (type == 2 ? "被动" : "主动"));
                desc.append("\n");
                desc.append("职业：" + attached + "\\0");
                desc.append("\n");

                if (reqLevel > MainGame.hero.getLevel()) {
                    desc.append("需求等级：" + "\\1" + reqLevel + "\\0");
                } else {
                    desc.append("需求等级：" + reqLevel);
                }

                desc.append("\n");
                desc.append("前置技能：");
                short[] skillData = null;

                // Each prerequisite with a positive id adds a line, flagged when its required
                // level exceeds the learned one; skillData stays null only if none do, and then
                // the placeholder is added.
                if (preSkillId > 0) {
                    desc.append("\n");
                    skillData = SkillStats.getSkillData(preSkillId);
                    title = TextTable.getText(skillData[7]);

                    if (preSkillLevel > qm.getSkillState(preSkillId)[0])
                        desc.append(title + "(Lv:" + "\\1"
                                + preSkillLevel + "\\0" + ")");
                    else
                        desc.append(title + "(" + "Lv:" + preSkillLevel + ")");
                }

                if (pre2Id > 0) {
                    desc.append("\n");
                    skillData = SkillStats.getSkillData(pre2Id);
                    title = TextTable.getText(skillData[7]);

                    if (pre2Level > qm.getSkillState(pre2Id)[0])
                        desc.append(title + "(Lv:" + "\\1" + pre2Level
                                + "\\0" + ")");
                    else
                        desc.append(title + "(" + "Lv:" + pre2Level + ")");
                }

                if (pre3Id > 0) {
                    desc.append("\n");
                    skillData = SkillStats.getSkillData(pre3Id);
                    title = TextTable.getText(skillData[7]);

                    if (pre3Level > qm.getSkillState(pre3Id)[0])
                        desc.append(title + "(Lv:" + "\\1" + pre3Level
                                + "\\0" + ")");
                    else
                        desc.append(title + "(" + "Lv:" + pre3Level + ")");
                }

                if (skillData == null)
                    desc.append("无");

                desc.append("\n");
                desc.append("描述：" + description);
                desc.append("\n");

                if (curLevel > 0) {
                    desc.append(curValue);
                    desc.append("\n");
                }

                if (curLevel < maxLevel) {
                    desc.append("下一等级：" + nextLevel);
                    desc.append("\n");
                    desc.append(nextValue);
                }

                MainGame.openDialog(desc.toString());
                TalkBox.busy = true;
            } else if (key == 166) {

                // Reset: with pay gate 8 off, progress clears and the states refresh at once; with
                // it on, spareFlag is required, save 8 is scheduled and openRequested defers the
                // refresh to the next draw.
                if (!PayGate.isPayEnabled(8)) {
                    MainGame.hero.clearSkillProgress();
                    refreshStates();
                } else {
                    if (!MainGame.spareFlag) {
                        MainGame.showMessage("此功能尚未开放！", 1000);
                        MainGame.showCenterHint(MainGame.getScreenWidth() >> 1,
                                MainGame.getScreenHeight() >> 1);
                        return true;
                    }

                    SaveData.scheduleSave(8);
                    openRequested = true;
                }
            }

            break;
        }
        case 2: {
            int[] pd = params;
            int[][] sks = skillIds;
            int n = rowCount;
            // Length of the row the cursor starts on, used only by the rightward move.
            int rowLen = sks[selRow].length;
            int keycode = pd[1];
            MainGame.needsRepaint = true;

            // Bit groups pick the move: 0x0102 row back, 0x4004 row forward, 0x0408 column back,
            // 0x1010 column forward, 0x40820 confirm; only the first match acts.
            if ((keycode & 0x0102) != 0) {
                if (selRow > 0)
                    --selRow;

                // Scrolls up by one when the cursor leaves the top of the window, keeping the
                // cursor row on screen.
                if (selRow - topRow < 0)
                    --topRow;

                // After a row change the column is clamped to the new row's end, then a negative
                // cell jumps to the row's first positive id.
                if (selCol >= sks[selRow].length)
                    selCol = sks[selRow].length - 1;

                if (sks[selRow][selCol] < 0) {
                    for (int c = 0, cc = sks[selRow].length; c < cc; ++c) {
                        if (sks[selRow][c] > 0) {
                            selCol = c;
                            break;
                        }
                    }
                }
            } else if ((keycode & 0x4004) != 0) {
                if (selRow < n - 1)
                    ++selRow;

                // Scrolls down once the cursor row is visibleRows below topRow.
                if (selRow - topRow >= visibleRows)
                    ++topRow;

                if (selCol >= sks[selRow].length)
                    selCol = sks[selRow].length - 1;

                if (sks[selRow][selCol] < 0) {
                    for (int c = 0, cc = sks[selRow].length; c < cc; ++c) {
                        if (sks[selRow][c] > 0) {
                            selCol = c;
                            break;
                        }
                    }
                }
            } else if ((keycode & 0x0408) != 0) {
                // Steps one column back and keeps going over negative ids until column 0; the
                // cursor moves only if a positive id is reached, and a zero id stops the scan
                // without moving. Row [5,-1,-1,7] from column 3 lands on column 0.
                int c = selCol;

                if (c > 0)
                    --c;

                int id = sks[selRow][c];

                while (id < 0 && c > 0) {
                    --c;
                    id = sks[selRow][c];
                }

                if (id > 0)
                    selCol = c;
            } else if ((keycode & 0x1010) != 0) {
                // The same scan going forward, bounded by rowLen - 1.
                int c = selCol;

                if (c < rowLen - 1)
                    ++c;

                int id = sks[selRow][c];

                while (id < 0 && c < rowLen - 1) {
                    ++c;
                    id = sks[selRow][c];
                }

                if (id > 0)
                    selCol = c;
            } else if ((keycode & 0x40820) != 0) {
                int state = skillStates[selRow][selCol];
                int id = sks[selRow][selCol];

                // State 0 opens popup 56 and returns; states 1 to 3 fall through to popup 51; any
                // other state opens nothing.
                switch (state) {
                case 0: {
                    String mesg = "未激活技能:" + id;
                    MainGame.openPopupMenu(56, MainGame.screenSwitcher.getPriority());
                    return true;
                }
                case 1:
                case 3: {
                    String mesg = "已经达到最高等级技能:" + id;
                    break;
                }
                case 2:
                    break;
                default:
                    return true;
                }

                String mesg = "选中技能:" + id;
                MainGame.openPopupMenu(51, MainGame.screenSwitcher.getPriority());
            }

            break;
        }

        default:
            break;
        }

        return true;
    }

    @Override
    public final void applyViewDef() {
        super.applyViewDef();
        // Clearing the tables makes the next open reload them from the quest
        // manager.
        topRow = selRow = selCol = 0;

        // Only skillIds is dropped, since open tests it alone and rebuilds the state and line
        // tables with it; rowCount keeps its old value until then.
        if (skillIds != null)
            skillIds = null;
    }

    @Override
    public final void draw() {
        super.draw();

        // The deferred refresh from the reset key runs before painting, so this frame already
        // shows the new states.
        if (openRequested) {
            refreshStates();
            openRequested = false;
        }

        int skillBoxHeight;
        Display2.setColor(0x727272);
        GameEngine.drawRectOutline(panelX2 - 2, panelY2 - 1, 53, 18);
        MainGame.textRenderer.drawString(GameEngine.graphics2, "技能树",
                panelX2, panelY2, 20);
        skillBoxHeight = 28;
        int n = visibleRows;
        int[][] sks = skillIds;

        for (int r = 0; r < n; ++r) {
            int x = gridX;
            int y = gridY;

            // Draws visibleRows rows starting at topRow, each cell on a 28-pixel pitch; null rows
            // draw nothing.
            int cols = sks[topRow + r] == null ? 0 : sks[topRow + r].length;

            for (int c = 0; c < cols; ++c) {
                int xx = x + (c * skillBoxHeight);
                int yy = y + (r * skillBoxHeight);
                int id = sks[topRow + r][c];
                short skillInfo[] = SkillStats.getSkillData(id);
                int state = skillStates[topRow + r][c];
                // Connectors start 9 pixels into the cell and run 28 pixels, one full pitch, so
                // they meet the same point of the right or lower neighbour.
                int lineLen = 28;
                int px = xx + 9;
                int py = yy + 9;
                Display2.setColor(0xFFFFFF);

                switch (skillKinds[topRow + r][c]) {
                case 1:
                    GameEngine.drawClippedRect(px, py, lineLen, 2);
                    break;
                case 2:
                    GameEngine.drawClippedRect(px, py, 2, lineLen);
                    break;
                case 3:
                    GameEngine.drawClippedRect(px, py, lineLen, 2);
                    GameEngine.drawClippedRect(px, py, 2, lineLen);
                    break;
                case 0:
                default:
                    break;
                }

                // Only positive ids get a frame, an animated icon and the learned level; in state
                // 0 the 18-pixel box also gets a tiled overlay.
                if (id > 0) {
                    setFrameImage(xx, yy);
                    MainGame.textRenderer.setPageIndex(0);
                    Sprite sprite = SpriteCache.loadSprite(skillInfo[5]);
                    short anim = skillInfo[6];

                    // One itemRenderer is obtained lazily and reused for every icon.
                    if (itemRenderer == null) {
                        itemRenderer = Animator.obtain();
                    }

                    // The sprite is attached, advanced one tick and painted, then released after
                    // each cell.
                    if (itemRenderer != null) {
                        itemRenderer.setData(sprite);
                        itemRenderer.setAnchor(xx + 2, py - 7);
                        itemRenderer.setAnimation(anim);
                        itemRenderer.tick();
                        itemRenderer.paint();
                    }
                    SpriteCache.releaseSprite(sprite);

                    drawNumber(xx + 19, yy + 11, MainGame.hero
                            .getPlayerData().getSkillState(id)[0],
                            5, 1);

                    if (state == 0)
                        GameEngine.drawTiledRegion(GameEngine.graphics2, xx + 1, yy + 1,
                                18, 18);
                }
            }
        }

        short skillInfo[] = SkillStats.getSkillData(skillIds[selRow][selCol]);
        final int skillInfoHeight = 18;
        Display2.setColor(0x000000);
        // Info bar, 18 pixels high, with its top 44 pixels above the panel bottom and spanning the
        // panel width less 8 on each side.
        GameEngine.drawClippedRect(panelX + 8, panelY + panelHeight - 30
                - 14, panelWidth - 16, skillInfoHeight);
        Display2.setColor(0x727272);
        GameEngine.drawRectOutline(panelX + 8, panelY + panelHeight - 30
                - 14, panelWidth - 16, skillInfoHeight);
        MainGame.textRenderer.setPageIndex(3);
        // Points shown are the negated base stat 22 plus 7: a stat of -10 shows 3, and a paused
        // hero shows 0.
        int skillPoints = -(MainGame.hero.getPlayerData().getBaseStats()[22] + 7);

        if (MainGame.hero.isPaused2())
            skillPoints = 0;

        MainGame.textRenderer.drawString(GameEngine.graphics2, "技能点：" + skillPoints,
                panelX + 10, panelY + panelHeight - 30 - 14 + 1,
                20);
        MainGame.textRenderer.setPageIndex(0);
        MainGame.textRenderer.drawString(GameEngine.graphics2,
                TextTable.getText(skillInfo == null ? -1 : skillInfo[7]),
                panelX + panelWidth - 10, panelY + panelHeight - 30
                        - 14 + 1, 24);

        // Draws a placeholder over the name when the skill has no data or a negative name index.
        if (skillInfo != null ? skillInfo[7] < 0 : true)
            MainGame.textRenderer.drawString(GameEngine.graphics2, "pls set name",
                    panelX + panelWidth - 10, panelY + panelHeight - 30
                            - 14 + 1, 24);

        int skillBoxWidth = 28;
        // The cursor box shows only when the last event was a navigation event (type 2), and is
        // drawn at the cursor's on-screen row.
        final boolean selectMode = getLastEvent() == 2;

        if (selectMode && selRow >= 0 && selCol >= 0) {
            Display2.setColor(0xFF0000);
            drawIcon(gridX + (selCol * skillBoxWidth),
                    gridY + ((selRow - topRow) * skillBoxHeight));
        }

        int rc = rowCount;
        int vc = visibleRows;

        // Scrollbar only when the rows overflow; its height vc * 28 - 10 matches the visible grid,
        // which is 102 for 4 rows.
        if (rc > vc) {
            drawProgressBar(panelX + panelWidth - 7 - 3, gridY, vc * 18 + (vc - 1)
                    * 10, selRow, vc, rc);
        }

        // Clears the repaint request that handleEvent sets.
        MainGame.needsRepaint = false;
    }
};
