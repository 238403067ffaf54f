/*
 * A map NPC built from a binary record. fromStream reads position, view and a table of attributes,
 * then adjusts direction from stage progress on the intro stage or from task bindings elsewhere,
 * and registers the NPC for events. update() tests whether the hero is inside the NPC's trigger
 * rectangle, showing stage info on the intro stage or triggering on contact for mode 1 NPCs;
 * handleEvent triggers on a key event. trigger() dispatches on the NPC type to dialogs, purchases,
 * menus, scene screens or a scene change. draw() paints the frame, the name and a task marker
 * whose frame updateEffect and setTriggerState keep in step with task state.
 */
package com.dorverel.app;

import com.dorverel.engine.Animator;
import com.dorverel.engine.ByteStream;
import com.dorverel.engine.Display2;
import com.dorverel.engine.GameEngine;

public final class NpcSprite extends Sprite
{

  /**
   * special flag
   */
  private boolean special;

  /**
   * hero sprite used for collision checks
   */
  private Sprite layer;

  /**
   * 任务对话提示图标
   */
  private int effectFrame = 0;

  private int triggerState = -1;

  private boolean active = false;

  /**
   * 触发状态，大于0时不再根据任务更新提示图标
   */
  private int stageIndex = 0;

  /**
   * 是否正在显示地图信息
   */
  private boolean mapOpened;

  /**
   * 任务标记
   */
  private Animator effect;

  /**
   * name text
   */
  private String nameText;

  public NpcSprite()
  {
    // Twenty-two slots: fromStream fills 0 to 20 from the record, and draw() caches the name
    // height in slot 21 on first measure.
    bounds = new int [22];
  }

  /**
   * Sprite attributes from stream
   * @param is ByteStream
   * @return the NPC
   */
  public static NpcSprite fromStream(ByteStream is)
  {
    NpcSprite s = new NpcSprite();

    // layerID
    s.setLayer(is.readUnsignedShort());
    // world coordinates
    s.setScreenPos(is.readShort(), is.readShort());
    // anim id
    short animID = is.readShort();
    // attached animId
    short attach_animId = is.readShort();
    // direction
    int direction = is.readByte();

    // This flag is what isSpecial() returns.
    if(attach_animId == 22 && direction == 4){
      s.special = true;
    }

    // set animation or sprite
    if (animID >= 0)
    {
      // A non-negative anim id sets the view directly with the read direction; otherwise the
      // attached anim id is stored and ensureView builds the view from it.
      s.setView(animID, null, direction);
    }
    else
    {
      s.setAnimId(attach_animId);
      s.ensureView();
    }

    // Reads must follow the record layout, since each read advances the stream and reordering
    // shifts every later slot. Slots 0 to 3 are the trigger rectangle offset and size that
    // collidesWith uses, slot 4 the trigger mode, slot 5 the type trigger() switches on, slot 6
    // the index passed to screenSwitcher.
    int[] bs = s.bounds;

    bs[0] = is.readShort();
    bs[1] = is.readShort();
    bs[2] = is.readShort();
    bs[3] = is.readShort();
    bs[4] = is.readByte();
    bs[5] = is.readByte(); //NPC type
    bs[6] = is.readByte();
    bs[7] = is.readByte(); // link map chapter
    bs[8] = is.readByte(); // link map stage
    bs[9] = is.readShort(); // x  of link map in world
    bs[10] = is.readShort(); // y
    bs[11] = is.readByte();

    bs[12] = is.readShort();// npc text in dialogue

    bs[13] = is.readShort(); // npc id

    bs[14] = is.readShort(); // linked task id
    bs[15] = is.readByte(); // linked task type
    bs[16] = is.readByte(); //status flag
    bs[17] = is.readShort(); // charge point id
    bs[18] = is.readShort(); // charge point id
    bs[19] = is.readShort(); // name text id

    bs[20] = is.readByte();

    // The hero is captured here; update() retries on each frame while it is still null.
    s.layer = MainGame.hero;
    s.nameText = TextTable.getText(bs[19]);


    // The status byte from the record is used directly as the flag mask to set.
    s.setStatusFlag(bs[16], true);

    if (MainGame.isIntroStage())
    {
      int chapter = bs[7];
      int stage = bs[8];

      String debugLogMessage = "npc :"
                        + s.layerId
                        + " chapter:"
                        + chapter
                        + " stage:"
                        + stage;

      // On the intro stage the direction is shifted by stage progress before setAction uses it:
      // direction 0 becomes 1 when the linked stage is open and 2 when it is also new.
      if (MainGame.isStageOpen(chapter, stage))
      {
        direction += 1;
        if (MainGame.isStageNew(chapter, stage))
        {
          direction += 1;
        }
      }
    }
    else
    {
      // Actor states are loaded on first need, before getBinding is consulted.
      if (!TaskManager.actorStatesLoaded)
        TaskManager.loadActorStates(0);

      // 根据读取到的静态npc数据，更新已经出现过有绑定的npc
      int map_id1 = MainGame.getChapterNo();
      int map_id2 = MainGame.getStageNo();
      // 静态数据中自带的npcId
      int npc_id = bs[13];
      // 加载随任务状态绑定的npc资源信息
      int[] binding = TaskManager.getBinding(map_id1, map_id2,
                                             npc_id);

      // A binding applies only when its slot 4 is zero or less: it moves the NPC to binding[0],
      // binding[1], replaces the direction with binding[2] and sets status 64 when binding[3] is
      // 0, which makes trigger() return false at once.
      if (binding != null)
        if (binding[4] <= 0)
        {
          // 刷新npc的坐标、方向与阻挡
          s.setScreenPos(binding[0], binding[1]);
          direction = binding[2];
          s.setStatusFlag(64, binding[3] == 0);
        }

      // 特定地图的npc根据角色状态设置提示图标
      if (map_id1 == 1 && map_id2 == 1 && npc_id == 126)
      {
        if (MainGame.hero != null)
        {
          int[] heroBounds = MainGame.hero.getStats().getBaseStats();
          // With heroBounds[21] = -20 the value is -(-20 + 7) = 13, at least 10, so with a zero
          // flag the marker state becomes 3.
          int _y = -(heroBounds[21] + 7);
          int _runtoDoorFlag = heroBounds[20];
          if (_y >= 10 && _runtoDoorFlag == 0)
            s.setTriggerState(3);
          else
            s.setTriggerState(-1);
        }
      }
    }

    // A new NPC never has an effect yet, so each NPC gets its own Animator holding sprite 117.
    if (s.effect == null)
    {
      s.effect = Animator.obtain();
      com.dorverel.engine.Sprite reserv = SpriteCache.loadSprite(117);
      s.effect.setData(reserv);
    }

    // Runs after every direction adjustment above, so the action reflects the final direction.
    s.setAction(direction, -1);

    // Trigger modes 0 and 1 get different data bytes; any other mode calls no setData here.
    switch (bs[4])
    {
      case 0:
        s.setData(new byte[] {5, 2}
                  );
        break;
      case 1:
        s.setData(new byte[] {5}
                  );
        break;
    }

    // The matching unregister is in reset().
    Event.register(s);

    return s;
  }

  /**
   * 判断角色是否位于npc的触发区域内
   *
   * @param sprite 角色sprite，仅限角色使用
   * @return 是否在区域内
   */
  private boolean collidesWith(Sprite sprite)
  {
    boolean canTrigger = false;

    if (sprite == null)
      return false;

    int[] bs = bounds;

    // npc' bounds is invalidate,ignored this
    if (bs[2] < 0 || bs[3] < 0)
    {
      String error = "zNPC with LayerID " + sprite.layerId
                     +
                     " W,H error";
      return false;
    }

    int spriteX = sprite.getX();
    int spriteY = sprite.getY();

    int boundX = getX() + bs[0];
    int boundY = getY() + bs[1];

    // The hero is treated as a point, passed as both corners of a zero-size rectangle. Example: an
    // NPC at (100, 200) with offsets -16, -32 and size 32 by 32 has its area from (84, 168) to
    // (116, 200).
    canTrigger = GameEngine.rectsOverlap(spriteX, spriteY,
                                   spriteX, spriteY,
                                   boundX, boundY,
                                   boundX + bs[2],
                                   boundY + bs[3]);

    return canTrigger;
  }

  /**
   * @return special flag
   */
  public final boolean isSpecial()
  {
    return special;
  }

  /**
   * 触发对象
   *
   * @param dialogMode 是否为对话模式
   * @return 注销？
   */
  private boolean trigger(boolean dialogMode)
  {
    int type = bounds[5];

    int taskId;

    boolean unregister = true;

    // Status 64, which a task binding can set, blocks every trigger and returns false.
    if(hasStatus(64))
    {
      return false;
    }

    // Mode 0 NPCs stop the hero's current target before anything else happens.
    if(bounds[4] == 0)
      MainGame.hero.resetTarget(); // 终止自动任务

    taskId = bounds[12];
    int linkTaskId = bounds[14];

    // A positive dialog text id in slot 12 takes priority over the type switch: the dialog is
    // queued when there is no linked task, or when the linked task's slot 14 equals the value
    // stored in slot 15, and that test's result is returned.
    if(taskId > 0)
    {
      // 类型6或对话模式下，触发后清除对话
      boolean isRemove = type == 6 || dialogMode;
      boolean activeTask = false;
      if(linkTaskId <= 0)
      {
        // 无关联任务直接触发
        activeTask = true;
      }
      else
      {
        // 只有关联任务类型匹配才触发
        if(bounds[15] == TaskManager.getTask(linkTaskId)[14])
        {
          activeTask = true;
        }
      }

      if(activeTask)
      {
        // Clearing slot 12 makes later triggers skip the dialog and fall through to the type
        // switch.
        if(isRemove)
          bounds[12] = 0;
        MainGame.queueDialog(new int[]{41, taskId, -1, -1, 1});
      }
      return activeTask;
    }

    // A task status of 1 for this NPC id returns true without running any type action.
    if(TaskManager.getNpcTaskStatus(bounds[13]) == 1)
    {
      return unregister;
    }

    switch (type)
    {
      case 0:
        {
          // 打开计费点进行购买
          if(bounds[17] == -1 && bounds[18] == -1)
          {
            // 没有指定计费点
            unregister = false;
            break;
          }

          // 随机选取计费点
          int[] points = {bounds[17], bounds[18]};
          // One of the two charge point slots is picked through randomRange over the array length.
          int[] chargePack = {21, points[GameEngine.randomRange(0, points.length)],
                             bounds[
                             20], bounds[19], 0};
          // {type 21, text id, talker, name text id, delay}: the queued-dialog layout
          MainGame.queueDialog(chargePack);
        }
        break;
      case 1:
        {
          MainGame.openPopupMenu(80, getPriority());
        }
        break;
      case 2:
        {
          MainGame.screenSwitcher.openAt(LevelScriptHandler.itemScenes,
                                                bounds[6]);

        }
        break;
      case 3:
        {
          int chapter = bounds[7];
          int stage = bounds[8];
          // 选择地图进行跳转
          if(MainGame.isStageOpen(chapter, stage))
          {
            // 需要10级才可以进入的区域
            if(MainGame.isSpecialStage(chapter,
                stage) && !MainGame.heroReachedLevel10())
            {
              MainGame.showMessage("请先到达10级！", 1500);
            }
            else
            {
              MainGame.enterScene(chapter, stage, bounds[9], bounds[10],
                         bounds[11]);
            }
          }
          else
            MainGame.showMessage("尚未开启！", 1500);
        }
        break;
      case 5:
        break;
      // A positive dialog id has already returned above, so taskId is never positive here and type
      // 6 returns false; types 5 and any unlisted type return true.
      case 6:
        {
          unregister = taskId > 0;
        }
    }

    return unregister;
  }

  /**
   * 根据任务更新特效状态
   */
  private void updateEffect()
  {
    // A positive trigger state freezes the marker. Otherwise the loop walks task ids from last to
    // first, so the first id's task state decides: 1 gives frame 19, 2 gives 21, 3 gives 20, any
    // other 0; no task ids give 0.
    if(stageIndex > 0)
      return;
    int[] succesor = TaskManager.getTaskIdsForNpc(bounds[13]);
    if(succesor == null || succesor.length == 0)
    {
      effectFrame = 0;
      return;
    }
    else
    {
      for(int i = succesor.length-1; i >= 0; --i)
      {
        switch(TaskManager.getTask(succesor[i])[14])
        {
          case 1:
            effectFrame = 19;
            break;
          case 2:
            effectFrame = 21;
            break;
          case 3:
            effectFrame = 20;
            break;
          default:
            effectFrame = 0;
            break;
        }
      }

    }

  }

  /**
   * 暴露接口给任务系统，允许任务系统设置npc的触发状态
   *
   * @param value 新状态值
   */
  public final void setTriggerState(int value)
  {
    // Same state-to-frame mapping as updateEffect; storing 0 or -1 clears the marker and lets
    // updateEffect drive it again.
    this.stageIndex = value;
    // 根据新值，修改特效id
    switch(value)
    {
      case 1:
        effectFrame = 19;
        break;
      case 2:
        effectFrame = 21;
        break;
      case 3:
        effectFrame = 20;
        break;
      default:
        effectFrame = 0;
        break;
    }

  }

  /**
   * 获取当前NPC的触发器状态，0为正常
   *
   * @return 当前状态
   */
  public final int getTriggerState()
  {
    return stageIndex;
  }

  @Override
  public final boolean handleEvent(Event event)
  {
    // Status 4 makes handleEvent, draw and update all return early.
    if(hasStatus(4))
    {
      return false;
    }

    int[] data = null;
    int entryType = 0;
    switch(event.getType())
    {
      case 2:

        // Type 2 events count only while the hero is inside the area and no dialog is active.
        if(!collidesWith(layer) || MainGame.dialogActive)
          break;

        data = event.getParams();

        // Only a payload with data[0] == 1 is examined; a set bit from 0x820 in data[1] triggers
        // outside dialog mode and its result is returned, any other payload returns false.
        if(data != null && data[0] == 1)
        {
          entryType = data[1];
          if((entryType & 0x820) != 0)
          {
            return trigger(false);
          }
        }
        else
        {
          return false;
        }

        break;
      case 3:
        // Type 3 events carry a command id: 101 opens boss scenes and 102 monster scenes, both at
        // slot 6, and every path returns false.
        entryType = event.getParams()[0];
        if(entryType == 101)
        {
          MainGame.screenSwitcher.openAt(LevelScriptHandler.bossScenes,
                                               bounds[6]);
          return false;
        }
        else if(entryType == 102)
        {
        	MainGame.screenSwitcher.openAt(LevelScriptHandler.monsterScenes,
                    bounds[6]);
        }

        break;
      case 4:
        return false;
    }

    return false;
  }

  @Override
  public final void draw()
  {
    if (hasStatus(4))
    {
      return;
    }

    updateRelPos();

    // Types 3 and 5 skip the shared loading animation; other types paint it at the sprite anchor
    // while the action id is positive and the current animation is not 0.
    if(bounds[5] != 3
      && bounds[5] != 5)
    {
      if(this.renderer!=null &&this.renderer.getData()!=null)
      {
        if (actionId > 0)
        {
          Animator eff = MainGame.loadingAnim;
          boolean flag = (renderer.getAnimation() != 0
                      && eff != null);
          if (flag)
          {
            eff.setAnchor(relX, relY);
            eff.paint();
          }
        }
      }
    }

    drawFrame();

    if(nameText != null)
    {
      // 更新npc名字高度
      if(bounds[21] <= 0 && renderer != null)
      {
        // 第一次测量
        int[] frames = renderer.getFrameRect(renderer.getAnimation(),
                                               renderer.getFrame());
        bounds[21] = frames[3] - frames[1];
      }

      MainGame.textRenderer.setPageIndex(0);
      MainGame.textRenderer.drawString(GameEngine.graphics2, nameText, relX, relY - bounds[21], 33);
    }

    // The marker sits 33 px above the name line and a positive trigger state lowers it 50 px: relY
    // 300 with height 48 places it at 219, or 269 when the state is positive.
    if(effectFrame > 0)
    {
      Animator eff = this.effect;
      if(eff == null)
      {
        eff = this.effect = Animator.obtain();
        eff.setData(SpriteCache.loadSprite(117));
      }

      int y_offset = 0;
      if(stageIndex > 0)
        y_offset = 50;

      eff.setAnimation(effectFrame);
      eff.setAnchor(relX, relY - bounds[21] - 33 + y_offset);
      eff.paint();
    }

  }

  @Override
  public final void update()
  {
    if(hasStatus(4))
    {
      return;
    }

    updateView();


    // Retried each frame in case the hero did not exist when the NPC was read.
    if(layer == null)
      layer = MainGame.hero;

    if(MainGame.isIntroStage())
    {
      if(collidesWith(layer))
      {
        // mapOpened shows stage info only on entering the area and hides the hint once on leaving.
        if(!mapOpened)
        {
          int chapter = bounds[7];
          int stage = bounds[8];
          StringBuffer sb =  new StringBuffer();
          if(MainGame.isStageOpen(chapter, stage))
          {
            sb.append(TextTable.getText(MainGame.getChapterNameId(chapter)));
            sb.append("\n");
            sb.append(TextTable.getText(MainGame.getChapterType(chapter)));
          }
          else
          {
            sb.append("地图未解锁！\n有关联任务未接或任务尚未进行到此程度！");
          }

          MainGame.hideHint();
          MainGame.showMessage(sb.toString(), -1);

          MainGame.showCenterHint(MainGame.getScreenWidth() >> 1,
                                           MainGame.getScreenHeight() - 90);
        }
        mapOpened = true;
      }
      else
      {
        if(mapOpened)
          MainGame.hideHint();

        mapOpened = false;
      }
    }
    else
    {
      // Mode 1 NPCs trigger by contact without a key press, in dialog mode, so a positive dialog
      // id is cleared after one use.
      if(bounds[4] == 1)
      {
        // 触发动作检测
        if(!MainGame.dialogActive)
        {
          if(collidesWith(layer))
          {
            trigger(true);
          }
        }
      }
    }

    // 根据任务更新特效状态
    updateEffect();

    // 更新npc当前触发特效标示

    if (bounds[5] == 3)
    {
      int map_id1 = MainGame.getChapterNo();
      int map_id2 = MainGame.getStageNo();
      int npc_id = bounds[13];

      if(!TaskManager.npcBindingsLoaded)
        TaskManager.loadBindings();

      int[] el = TaskManager.getActorState(
        map_id1,
        map_id2, npc_id);

      if (el != null)
      {
        int task_id = el[0];
        short[] task = TaskManager.getTask(task_id);
        setTriggerState(
          task[14]);
      }


    }

    // Repeats the check from fromStream every frame so the marker follows the hero's current
    // stats, but here only for type 3 NPCs.
    if(bounds[5] == 3)
    {
      int map_id1 = MainGame.getChapterNo();
      int map_id2 = MainGame.getStageNo();
      int one = bounds[13];
      // 特定地图的npc根据角色状态设置提示图标
      if(map_id1 == 1 && map_id2 == 1 && one == 126)
      {
        if(MainGame.hero != null)
        {
          int[] heroBounds = MainGame.hero.getStats().getBaseStats();
          int _y = -(heroBounds[21] + 7);
          int _runtoDoorFlag = heroBounds[20];
          if(_y >= 10 && _runtoDoorFlag == 0)
            setTriggerState(3);
          else
            setTriggerState(-1);
        }
      }

    }

    if(effect != null)
    {
      effect.tick();
    }

  }

  @Override
  public final void reset()
  {
    // Unregisters before the base reset so the NPC stops receiving events.
    Event.unregister(this);
    super.reset();
  }

}
