/*
 * Shows the task journal as three stacked panels: main tasks (type 1), hidden tasks (type 3) and
 * branch tasks (every other type). open copies TaskManager's rows into three arrays of 8-int items
 * and presets each list's selection, and layout sizes the panels from panelHeight. handleEvent has
 * two modes. With editing false, up and down move tab between the three headers. With editing
 * true, they move the selection inside the tab's list, and confirm opens a popup. draw renders the
 * headers, rows, status labels, progress counts and a scrollbar from this shared state.
 * setLastEvent turns event 1 into leaving the list.
 */
package com.dorverel.app;

import com.dorverel.engine.Display2;
import com.dorverel.engine.GameEngine;

//任务界面
public final class TaskScreen extends MainMenuPanel {

  /**
   * 主线任务 x位置
   */
  private int mainPanelX;

  /**
   * 主线任务 y位置
   */
  private int mainPanelY;

  /**
   * 主线任务面板 宽度
   */
  private int mainPanelH;

  /**
   * 主线任务面板 高度
   */
  private int mainPanelW;

  /**
   * 主线任务总行数
   */
  private int mainRows;

  /**
   * 支线任务面板 x
   */
  private int subPanelX;

  /**
   * 支线任务面板 y
   */
  private int subPanelY;

  /**
   * 支线任务面板 宽度
   */
  private int subPanelH;

  /**
   * 支线任务面板 高度
   */
  private int subPanelW;

  /**
   * 支线任务总行数
   */
  private int subRows;

  /**
   * Right edge of the status column, 12 px inside the right side of panelX..panelX+panelWidth;
   * progress text is drawn 40 px further left.
   */
  private int textX;

  /**
   * 隐藏任务面板 x
   */
  private int hiddenPanelX;

  /**
   * Set to the bottom of the branch panel plus a 4 px gap.
   */
  private int hiddenPanelY;

  /**
   * 隐藏任务 宽度
   */
  private int hiddenPanelH;
  /**
   * Holds the panel's height despite its name: 1 * 16 + 15 = 31.
   */
  private int hiddenPanelW;
  /**
   * Fixed at 1 by layout, so the hidden list shows one row and scrolls once there are two hidden
   * tasks.
   */
  private int hiddenRows;
  private int hiddenCount;
  /**
   * Each selection indexes its own item array. open sets it to the last task in the list whose
   * status is 2 or 3, or leaves it where it was.
   */
  private int hiddenSel;
  private int mainCount;
  private int subCount;
  private int mainSel;
  private int subSel;
  /**
   * Copy of the current list's selection, handed to the scrollbar; draw refreshes it every frame.
   */
  private int scrollPos;
  /**
   * False: up and down step tab between the headers. True: they step the selection inside the list
   * chosen by tab.
   */
  private boolean editing;

  /**
   * 隐藏任务信息
   */
  private int[][] hiddenItems = null;

  /**
   * 主线任务信息
   */
  private int[][] mainItems = null;

  /**
   * 支线任务 信息
   */
  private int[][] subItems = null;

  /**
   * 当前tab
   */
  private int tab = -1;
  /**
   * Length of the list being browsed, refreshed whenever a list is entered; draw shows a scrollbar
   * only when it exceeds the visible rows.
   */
  private int scrollMax = 0;

  /**
   * 加载任务列表并按类型分组
   */
  @Override
  public final void open() {
    super.open();
    // Each row starts with task id, type and status; the order of the rows is the order the lists
    // show.
    int[][] taskRows = TaskManager.sortedTaskRows();
    final int totalTaskCount = taskRows.length;

    // The three counts must equal the number of rows of type 1, of type 3 and of the remaining
    // types. With fewer, the copy loop runs past an array's end; with more, null items are left
    // for draw to read.
    mainCount = TaskManager.getMainTaskCount();
    subCount = TaskManager.getBranchTaskCount();
    hiddenCount = TaskManager.getHiddenTaskCount();

    //每个任务 8个元素：任务编号 任务类型 任务状态 名称文本 描述文本 进度类型 进度最大值 当前进度
    mainItems = new int[mainCount][];
    subItems = new int[subCount][];
    hiddenItems = new int[hiddenCount][];

    int mainIdx = 0;
    int subIdx = 0;
    int hiddenIdx = 0;
    for (int i = 0; i < totalTaskCount; i++) {
      final int taskId = taskRows[i][0];
      final int taskType = taskRows[i][1];
      final int taskStatus = taskRows[i][2];
      final short[] taskAttrs = TaskManager.getTask(taskId);
      //只取任务属性中的 8 项
      final int[] item = {taskId, taskType, taskStatus, taskAttrs[1], taskAttrs[2], taskAttrs[9], taskAttrs[10], taskAttrs[16]};
      // Any type other than 1 and 3 goes into the branch list, type 2 included.
      switch (taskType) {
        case 1:
          // Later rows overwrite earlier ones, so the last accepted or ready task becomes the
          // preset selection.
          if (taskStatus == 2 || taskStatus == 3) {
            mainSel = mainIdx;
          }
          mainItems[mainIdx++] = item;
          break;
        case 3:
          if (taskStatus == 2 || taskStatus == 3) {
            hiddenSel = hiddenIdx;
          }
          hiddenItems[hiddenIdx++] = item;
          break;
        default:
          if (taskStatus == 2 || taskStatus == 3) {
            subSel = subIdx;
          }
          subItems[subIdx++] = item;
          break;
      }
    }
    //默认选中主线任务
    tab = 0;
    // The main list is the starting tab; the other lists set scrollMax when the user enters them.
    scrollMax = mainCount;
    layout(4);
  }

  @Override
  public final void layout(int i) {
    super.layout(i);
    int topPadding = 28;
    int bottomPadding = 27;
    int rowHeight = 16;

    // Worked example, with panelHeight 300: availableHeight = 245, and maxRows = (245 - 53) / 16 =
    // 12.
    final int availableHeight = panelHeight - topPadding - bottomPadding;
    int innerWidth = panelWidth - 18;
    int maxRows = (availableHeight - 53) / rowHeight;
    // maxRows must be at least 2, which means panelHeight of at least 140. Otherwise this half is
    // 0 and the modulo below divides by zero.
    int mainSectionRows = maxRows >> 1;

    //计算具体数值
    mainRows = (maxRows - mainSectionRows) % mainSectionRows + mainSectionRows;
    mainPanelX = panelX + 7 + 2;
    // Spare height, counted as if there were 2 * mainSectionRows rows. Half of it moves the whole
    // stack down; for 12 rows it is 245 - 192 - 53 = 0.
    int heightDiff = availableHeight - mainSectionRows * 2 * rowHeight - 53;
    mainPanelY = (heightDiff >> 1) + (panelY + topPadding);
    mainPanelH = innerWidth;
    // Holds the height, and mainPanelH the width, despite their names. The 15 px above the rows is
    // where the header is drawn.
    mainPanelW = mainRows * rowHeight + 15;

    // The hidden panel's single row is taken out of maxRows here. With 12 rows this gives 6, 5 and
    // 1, and panel heights 111 + 4 + 95 + 4 + 31 = 245, which fills availableHeight.
    subRows = maxRows - mainRows - 1;
    subPanelX = mainPanelX;
    subPanelY = mainPanelY + mainPanelW + 4;
    subPanelH = mainPanelH;
    subPanelW = subRows * rowHeight + 15;

    hiddenRows = 1;
    hiddenPanelX = mainPanelX;
    hiddenPanelY = subPanelY + subPanelW + 4;
    hiddenPanelH = mainPanelH;
    hiddenPanelW = hiddenRows * rowHeight + 15;

    textX = panelX + panelWidth - 7 - 2 - 3;
  }

  @Override
  public final boolean handleEvent(Event event) {
    // For type 2 events, params[1] holds the key bitmask. For type 3 events, params[0] is checked
    // for 115.
    int[] arr = event.getParams();
    switch (event.getType()) {
      case 2: {
        MainGame.needsRepaint = true;
        int keyCode = arr[1];
        /**
         * 向上按下
         */
        if ((keyCode & 0x102) != 0) {
          // Header mode stops at the first header; list mode stops at the first row of the list.
          if (!editing) {
            if (tab > 0) {
              --tab;
            }
          } else {
            switch (tab) {
              case 0:
                if (mainSel > 0) {
                  --mainSel;
                }
                break;
              case 1:
                if (subSel > 0) {
                  --subSel;
                }
                break;
              case 2:
                if (hiddenSel > 0) {
                  --hiddenSel;
                }
                break;
              default:
                break;
            }
          }
        } /**
         * 向下按下
         */
        else if ((keyCode & 0x4004) != 0) {
          if (!editing) {
            if (tab < 2) {
              ++tab;
            }
          } else {
            switch (tab) {
              case 0:
                // With an empty list, count - 1 is -1, so the selection stays at 0.
                if (mainSel < mainCount - 1) {
                  ++mainSel;
                }
                break;
              case 1:
                if (subSel < subCount - 1) {
                  ++subSel;
                }
                break;
              case 2:
                if (hiddenSel < hiddenCount - 1) {
                  ++hiddenSel;
                }
                break;
              default:
                break;
            }
          }
        } else if ((keyCode & 0x408) == 0 && (keyCode & 0x1010) == 0 && (keyCode & 0x40820) != 0) {
          int selectionStatus = 0;
          if (!editing) {
            int count = 0;
            switch (tab) {
              case 0:
                count = mainCount;
                break;
              case 1:
                count = subCount;
                break;
              case 2:
                count = hiddenCount;
                break;
              default:
                break;
            }
            //根据数量切换模式
            if (count > 0) {
              // An empty list cannot be entered, so editing true always means the list for tab has
              // at least one item.
              editing = true;
              switch (tab) {
                case 0:
                  scrollMax = mainCount;
                  scrollPos = mainSel;
                  break;
                case 1:
                  scrollMax = subCount;
                  scrollPos = subSel;
                  break;
                case 2:
                  scrollMax = hiddenCount;
                  scrollPos = hiddenSel;
                  break;
                default:
                  break;
              }
            }
          } else {
            // Confirm on a row reads that row's status.
            switch (tab) {
              case 0:
                selectionStatus = mainItems[mainSel][2];
                break;
              case 1:
                selectionStatus = subItems[subSel][2];
                break;
              case 2:
                selectionStatus = hiddenItems[hiddenSel][2];
                break;
              default:
                break;
            }
            // Rows with status 0 or 1, which draw shows as unknown, open nothing.
            if (selectionStatus != 0 && selectionStatus != 1) {
              int ev_Id = 56;
              MainGame.openPopupMenu(ev_Id, MainGame.screenSwitcher.getPriority());
            }
          }
        }
        break;
      }
      case 3: {
        MainGame.needsRepaint = true;
        // Shows the selected row's description text (item index 4) as a dialog in all three lists,
        // whatever the mode.
        if (arr[0] == 115) {
          int littleId = 0;
          switch (tab) {
            case 0:
              littleId = mainItems[mainSel][4];
              break;
            case 1:
              littleId = subItems[subSel][4];
              break;
            case 2:
              littleId = hiddenItems[hiddenSel][4];
              break;
            default:
              break;
          }
          String textText = TextTable.getText(littleId);
          MainGame.openDialog(textText);
          TalkBox.busy = true;
        }
        break;
      }
      default:
        break;
    }
    // Every event is reported as handled.
    return true;
  }

  @Override
  public final void applyViewDef() {
    super.applyViewDef();
    // With tab at -1, no header or row is highlighted until open reloads the
    // lists.
    mainItems = subItems = null;
    tab = -1;
    // open recomputes all three selections, so clearing them here only matters for draws before
    // the next open.
    mainSel = subSel = hiddenSel = 0;
    // The next open starts in header mode.
    editing = false;
  }

  @Override
  public final void draw() {
    // Until flag 16 is set, nothing is drawn and MainGame.needsRepaint is left as it is.
    if (!hasStatus(16)) {
      return;
    }
    super.draw();
    MainGame.textRenderer.setPageIndex(0x000000);
    Display2.setColor(0);
    // Dark outlines one pixel outside each panel come first; the white or red frames are drawn
    // over them below.
    GameEngine.drawRectOutline(mainPanelX - 1, mainPanelY - 1, mainPanelH + 2, mainPanelW + 2);
    GameEngine.drawRectOutline(subPanelX - 1, subPanelY - 1, subPanelH + 2, subPanelW + 2);
    GameEngine.drawRectOutline(hiddenPanelX - 1, hiddenPanelY - 1, hiddenPanelH + 2, hiddenPanelW + 2);
    // A last event of 2, which setLastEvent stores on leaving a list, frames the current tab's
    // panel in red; every other panel is framed in white.
    int focusedPannel = getLastEvent();
    int color = 0xffffff;
    Display2.setColor(color);
    if (focusedPannel == 2 && tab == 0) {
      color = 0xff0000;
      Display2.setColor(color);
    }
    GameEngine.drawClippedRect(mainPanelX - 1, mainPanelY - 1, mainPanelH + 2, mainPanelW + 2);
    color = 0xffffff;
    Display2.setColor(color);
    if (focusedPannel == 2 && tab == 1) {
      color = 0xff0000;
      Display2.setColor(color);
    }
    GameEngine.drawClippedRect(subPanelX - 1, subPanelY - 1, subPanelH + 2, subPanelW + 2);
    color = 0xffffff;
    Display2.setColor(color);
    if (focusedPannel == 2 && tab == 2) {
      color = 0xff0000;
      Display2.setColor(color);
    }
    GameEngine.drawClippedRect(hiddenPanelX - 1, hiddenPanelY - 1, hiddenPanelH + 2, hiddenPanelW + 2);
    // These hold y coordinates despite the X in their names: each list's first row is 15 px below
    // its panel top, under the header.
    int stringX = mainPanelY + 15;
    int subRowX = subPanelY + 15;
    int hoverRowX = hiddenPanelY + 15;
    // The header of the list being browsed uses page index 0; the other headers and their rows use
    // 0xe.
    if (editing && tab == 0) {
      MainGame.textRenderer.setPageIndex(0);
    } else {
      MainGame.textRenderer.setPageIndex(0xe);
    }
    //绘制主线任务
    MainGame.textRenderer.drawString(GameEngine.graphics2, "\u4e3b\u7ebf\u4efb\u52a1", panelX + (panelWidth >> 1), mainPanelY, 17);
    if (mainItems != null) {
      int subSelIdx = mainSel;
      // With an empty list, the selection 0 is not below the count, so no rows are drawn.
      if (subSelIdx < mainCount) {
        // Draws only as many rows as fit, and fewer when the list is shorter.
        int count = mainRows > mainCount ? mainCount : mainRows;
        //选中项超出可见行数时向下滚动
        int startIdx = subSelIdx > mainRows - 1 ? subSelIdx - mainRows + 1 : 0;
        // startIdx + count never passes the list's end. startIdx is above 0 only when the
        // selection is at least mainRows, and then count is mainRows, so the last index is the
        // selection itself. For example, with 6 rows and selection 8, rows 3 to 8 are drawn and
        // the selected row is last.
        for (int i = 0; i < count; i++) {
          int index = i + startIdx;
          int nameId = mainItems[index][3];
          int status = mainItems[index][2];
          int type = mainItems[index][5];
          // While a different list is being browsed, the page index set for this header is kept
          // for its rows.
          if (editing) {
            if (tab == 0) {
              if (index == mainSel) {
                MainGame.textRenderer.setPageIndex(2);
              } else {
                MainGame.textRenderer.setPageIndex(0);
              }
            }
          } else {
            MainGame.textRenderer.setPageIndex(0xe);
          }
          // A progress count such as "3/5" (current, then maximum) is drawn only for rows whose
          // progress type is above 0 and whose status is 2 or 3.
          if (type > 0 && (status == 2 || status == 3)) {
            int maxProgress = mainItems[index][6];
            int progress = mainItems[index][7];
            String msg = new StringBuilder(String.valueOf(progress)).append("/").append(maxProgress).toString();
            MainGame.textRenderer.drawString(GameEngine.graphics2, msg, textX - 40, stringX + i * 16, 24);
          }
          String msg = TextTable.getText(nameId);
          String statusInfoText;
          // Statuses 0 and 1 hide both the name and the status behind question marks; statuses 2,
          // 3 and 4 each get their own label.
          switch (status) {
            case 0:
            case 1:
              statusInfoText = "??";
              msg = "???";
              break;
            case 2:
              statusInfoText = "\u5df2\u63a5";
              break;
            case 3:
              statusInfoText = "\u53ef\u4ea4";
              break;
            case 4:
              statusInfoText = "\u5b8c\u6210";
              break;
            default:
              statusInfoText = "???";
              break;
          }
          MainGame.textRenderer.drawString(GameEngine.graphics2, msg, mainPanelX, i * 16 + stringX, 20);
          MainGame.textRenderer.drawString(GameEngine.graphics2, statusInfoText, textX, stringX + i * 16, 24);
        }
      }
    }
    // Same drawing steps as the main list, using the branch panel's position, rows and selection.
    if (editing && tab == 1) {
      MainGame.textRenderer.setPageIndex(0);
    } else {
      MainGame.textRenderer.setPageIndex(0xe);
    }
    //绘制支线任务
    MainGame.textRenderer.drawString(GameEngine.graphics2, "\u652f\u7ebf\u4efb\u52a1", panelX + (panelWidth >> 1), subPanelY, 17);
    if (subItems != null) {
      int subSelIdx = subSel;
      if (subSelIdx < subCount) {
        int target = subRows > subCount ? subCount : subRows;
        int startIdx = subSelIdx > subRows - 1 ? subSelIdx - subRows + 1 : 0;
        for (int i = 0; i < target; i++) {
          int idx = i + startIdx;
          int msgId = subItems[idx][3];
          int stats = subItems[idx][2];
          int typ = subItems[idx][5];
          if (editing) {
            if (tab == 1) {
              if (idx == subSel) {
                MainGame.textRenderer.setPageIndex(2);
              } else {
                MainGame.textRenderer.setPageIndex(0);
              }
            }
          } else {
            MainGame.textRenderer.setPageIndex(14);
          }
          if (typ > 0 && (stats == 2 || stats == 3)) {
            int maxDat = subItems[idx][6];
            int d = subItems[idx][7];
            String strDat = new StringBuilder(String.valueOf(d)).append("/").append(maxDat).toString();
            MainGame.textRenderer.drawString(GameEngine.graphics2, strDat, textX - 40, subRowX + i * 16, 24);
          }

          String text = TextTable.getText(msgId);
          String strStat;
          switch (stats) {
            case 0:
            case 1:
              strStat = "??";
              text = "???";
              break;
            case 2:
              strStat = "\u5df2\u63a5";
              break;
            case 3:
              strStat = "\u53ef\u4ea4";
              break;
            case 4:
              strStat = "\u5b8c\u6210";
              break;
            default:
              strStat = "???";
              break;
          }
          MainGame.textRenderer.drawString(GameEngine.graphics2, text, subPanelX, subRowX + i * 16, 20);
          MainGame.textRenderer.drawString(GameEngine.graphics2, strStat, textX, subRowX + i * 16, 24);
        }
      }
    }

    //绘制隐藏任务
    if (editing && tab == 2) {
      MainGame.textRenderer.setPageIndex(0);
    } else {
      MainGame.textRenderer.setPageIndex(14);
    }

    MainGame.textRenderer.drawString(GameEngine.graphics2, "\u9690\u85cf\u4efb\u52a1", panelX + (panelWidth >> 1), hiddenPanelY, 17);
    if (hiddenItems != null) {
      int subSelIdx = hiddenSel;
      if (subSelIdx < hiddenCount) {
        // Here the visible rows are 1, so startIdx is the selection itself and only that row is
        // drawn.
        int target = hiddenRows > hiddenCount ? hiddenCount : hiddenRows;
        int startIdx = subSelIdx > hiddenRows - 1 ? subSelIdx - hiddenRows + 1 : 0;
        for (int i = 0; i < target; i++) {
          int idx = i + startIdx;
          int msgId = hiddenItems[idx][3];
          int stats = hiddenItems[idx][2];
          int typ = hiddenItems[idx][5];
          if (editing) {
            if (tab == 2) {
              if (idx == hiddenSel) {
                MainGame.textRenderer.setPageIndex(2);
              } else {
                MainGame.textRenderer.setPageIndex(0);
              }
            }
          } else {
            MainGame.textRenderer.setPageIndex(14);
          }
          if (typ > 0 && (stats == 2 || stats == 3)) {
            int maxDat = hiddenItems[idx][6];
            int d = hiddenItems[idx][7];
            String strDat = new StringBuilder(String.valueOf(d)).append("/").append(maxDat).toString();
            MainGame.textRenderer.drawString(GameEngine.graphics2, strDat, textX - 40, hoverRowX + i * 16, 24);
          }

          String text = TextTable.getText(msgId);
          String strStat;
          switch (stats) {
            case 0:
            case 1:
              strStat = "??";
              text = "???";
              break;
            case 2:
              strStat = "\u5df2\u63a5";
              break;
            case 3:
              strStat = "\u53ef\u4ea4";
              break;
            case 4:
              strStat = "\u5b8c\u6210";
              break;
            default:
              strStat = "???";
              break;
          }
          MainGame.textRenderer.drawString(GameEngine.graphics2, text, hiddenPanelX, hoverRowX + i * 16, 20);
          MainGame.textRenderer.drawString(GameEngine.graphics2, strStat, textX, hoverRowX + i * 16, 24);
        }
      }
    }

    // The scrollbar is drawn only while a list is being browsed.
    if (editing) {
      int maxScrollPos = scrollMax;
      int visibleRows;
      // stringX is reused as the y of the active list's first row, so the bar lines up with that
      // panel's rows.
      switch (tab) {
        case 0:
          visibleRows = mainRows;
          scrollPos = mainSel;
          break;
        case 1:
          visibleRows = subRows;
          scrollPos = subSel;
          stringX = subRowX;
          break;
        case 2:
          visibleRows = hiddenRows;
          scrollPos = hiddenSel;
          stringX = hoverRowX;
          break;
        default:
          visibleRows = 0;
          stringX = 0;
          break;
      }
      //绘制滚动条
      if (maxScrollPos > visibleRows) {
        // The bar sits 7 px inside the right edge of the screen panel. Its length covers the
        // visible rows (16 px each), and it is placed by the selection within scrollMax items.
        drawProgressBar(panelX + panelWidth - 4 - 3, stringX, visibleRows * 16, scrollPos, visibleRows, maxScrollPos);
      }
    }
    // Cleared only after a full draw; handleEvent sets the flag again on every key event.
    MainGame.needsRepaint = false;
  }

  @Override
  public final void setLastEvent(int lastEvent) {
    // When event 1 arrives while a list is being browsed, the parent receives 2 instead and the
    // screen returns to header mode. The list's panel then keeps its red frame.
    if (lastEvent == 1 && editing) {
      lastEvent = 2;
      editing = false;
    }
    super.setLastEvent(lastEvent);
  }
}
