/*
 * A skill effect sprite run by a state machine kept in the base class's last-event value: 1 starts
 * (cast delay and cancel checks), 2 cancels, 3 flies and emits hit events, 4 plays the ending
 * animation, and 8 is idle, where draw and update do nothing. create fills the object from the
 * skill's short[] data row and leaves it in state 8; bind then attaches owner and target and
 * enters state 1. update advances the current state each frame. The setLastEvent override runs
 * each transition's side effects and then picks the animation for the new state. setupMovement and
 * moveTowardTarget turn the row's movement mode and speed into position changes through the
 * inherited counter, timer, stepX and stepY fields.
 */
package com.dorverel.app;

import com.dorverel.engine.Animator;
import com.dorverel.engine.GameEngine;
import java.util.Vector;

/**
 * 技能效果对象。
 */
public final class SkillObject extends Sprite {

	/**
	 * 未经初始化的技能对象内存池。
	 */
	private static Vector pool = new Vector();

	/**
	 * Recycle slots: setLastEvent(8) stores an auto-registered object here while pool_cnt is below
	 * 20. Past that, the object is not kept.
	 */
	private static SkillObject[] s_pool = new SkillObject[20];
	private static int pool_cnt = 0;

	/**
	 * 使用技能的拥有者。
	 */
	private BattleUnit owner;

	/**
	 * 技能攻击的目标对象。
	 */
	private BattleUnit target;

	/**
	 * 技能本身的特效，如果此技能没有特效则为空
	 */
	private Effect selfEffect;

	/**
	 * 技能击中目标的特效，如果此技能没有击中特效则为空
	 */
	private Effect targetEffect;

	/**
	 * 是否已经在游戏中可以正常使用。
	 */
	private boolean active;

	/**
	 * delayTimer counts the cast delay down by frame time in state 1; lifeTimer counts the flight
	 * lifetime down in state 3.
	 */
	private int  delayTimer;
	private int  lifeTimer;

	/**
	 * Loaded from data row index 24. Flight ends in state 3 once it is 0 or less.
	 */
	private int  hitPoints; // 命中次数；

	/**
	 * Fixed destination, taken from the target for movement mode 4 and refreshed at each setup for
	 * odd modes. Duration mode -3 ends flight when the position equals it exactly.
	 */
	private int  targetX;
	private int  targetY;

	private int  soundId;
	private boolean  looping;

	/**
	 * hitCount counts flight updates; realHitCount counts non-empty collision boxes. lastFrameX
	 * and lastFrameY hold the animation and frame that last produced a box, so each frame produces
	 * at most one box.
	 */
	private int hitCount;
	private int realHitCount;
	private int lastFrameX = -1;
	private int lastFrameY = -1;
	/**
	 * 技能数据
	 */
	private short[] data2;

	private SkillObject() {

	}

	/**
	 * Moves the skill for one update. When data row index 17 is 2, it dashes the whole remaining
	 * distance at once in chunks, stops at the map margin or before a blocked point, and pulls the
	 * owner to the final spot. Otherwise it applies one step by the movement mode in index 26.
	 * Afterwards, unless mode bit 8 is set, index 28 is added to timer or counter as the key flags
	 * select.
	 */
	private void moveTowardTarget() {
		short[] p = this.data2;
		short skillViewDef = p[26];

		// Odd modes follow a moving target, so speeds and the target point are recomputed from its
		// current position before each step.
		if ((skillViewDef & 1) != 0) {
			this.setupMovement();
		}

		if (p[17] == 2) {
			int counterX = this.counter;
			int counterY = this.timer;

			// Example: a 32-pixel tile gives a 16-pixel margin and chunk size. With counter 40,
			// the x chunks are 16, 16 and 8, each multiplied by stepX.
			int threadhold = MainGame.getTileSize() >> 1;
			int po_y = 0;

			//移动路径只能在安全区域内
			int rightX=MainGame.getMapWidth()-threadhold;//右边边界
			int buttomY=MainGame.getMapHeight()-threadhold;//底部边界
			int speedX=this.stepX;
			int speedY=this.stepY;
			while(true){
				po_y=0;
				if(counterX<=0&&counterY<=0){
					break;
				}
				int dx=0;
				int dy=0;
				int tx,ty;
				int now_x=this.getX();
				int now_y=this.getY();
				// Each pass uses up to threadhold from both remaining counts; the loop ends once
				// both reach 0 or an edge or block stops it.
				dx=counterX>threadhold?threadhold:counterX;
				dy=counterY>threadhold?threadhold:counterY;
				tx=now_x+dx*speedX;
				ty=now_y+dy*speedY;
				//检测边界
				if(tx<threadhold){//左边界
					tx=threadhold;
					po_y=1;
				}else if(tx>rightX){//右边界
					tx=rightX;
					po_y=1;
				}
				if(ty<threadhold){//上边界
					ty=threadhold;
					po_y=1;
				}else if(ty>buttomY){//下边界
					ty=buttomY;
					po_y=1;
				}
				//到达边界则停在边界上
				if(po_y!=0){
					this.setScreenPos(tx, ty);
					break;
				}
				//检测是否碰撞到阻挡点,如果下一个点碰到阻挡则当前位置已是极限位置
				if(MainGame.isBlocked(tx, ty)){
					this.setScreenPos(now_x, now_y);
					break;
				}
				counterX -= dx;
				counterY -= dy;
				this.setScreenPos(tx, ty);//可移动
			}
			this.owner.setScreenPos(this.getX(),this.getY());//施法者跟随技能移动到新坐标
			"主角跟随技能移动到 x:".concat(String.valueOf(this.getX())).concat(" y:").concat(String.valueOf(this.getY()));

		} else {

			int x = this.getX();
			int y = this.getY();

			switch (skillViewDef) {
			case 2:
			case 8:
				 // Modes 2 and 8 scale counter and timer by the step signs. Modes 3 and 9 add
				 // counter and timer as they are. Mode 5 sits on the target.
				 x += this.counter * this.stepX;
				 y += this.timer * this.stepY;
				break;
			case 3:
			case 9:
				x += this.counter;
				y += this.timer;

				break;
			case 5:
				 x = this.target.getX();
				 y = this.target.getY();
				break;
			}

			//接近目标点时直接对齐到目标点
			if ((p[23] == -3 || (skillViewDef & 1) != 0) && skillViewDef != 3) {
				int dx = GameEngine.absValue(this.targetX - x);
				int dy = GameEngine.absValue(this.targetY - y);
				if (dx < 4 && dy < 4) {
					x = this.targetX;
					y = this.targetY;
				}
			}
			this.setScreenPos(x, y);
		}
		(new StringBuilder(String.valueOf(this.getPriority()))).append(" 跟新到新坐标,x:").append(this.getX()).append("　y：").append(this.getY());

		short acceLerate = p[28];
		String sAce="Skill Accelerate:" + acceLerate;
		// Mode bit 8, set in modes 8 and 9, switches acceleration off, so aimed flights keep a
		// constant speed.
		if ((skillViewDef & 8) == 0) {
			if ((this.keyFlags & 0x4106) != 0) {
				//更新加速度
				this.timer += acceLerate;
				// Clamping at 0 makes a negative acceleration slow the object to a stop rather
				// than reverse it.
				if (this.timer < 0) {
					this.timer = 0;
				}
			} else if ((this.keyFlags & 0x1418) != 0) {
				//更新加速度
				this.counter += acceLerate;
				if (this.counter < 0) {
					this.counter = 0;
				}
			}
		}
	}

	/**
	 * Sets up the step state for the mode in index 26, with speed taken from index 27. Modes 2 and
	 * 3 move along one axis, chosen by the first key flag group that matches. Modes 8 and 9 aim at
	 * the target's current position.
	 */
	private void setupMovement() {
		short[] p = this.data2;
		if ((p[26] & 1) != 0) {
			//以对方的信息为准
			this.targetX = this.target.getX();
			this.targetY = this.target.getY();
		}
		short speed = p[27];
		switch (p[26]) {
		case 2:
		case 3:

			int key_2 = this.keyFlags;
			resetSpeed();

			if((key_2 & 0x102) != 0){
				this.stepY = -1;
				this.timer = speed;
			}else if((key_2 & 0x4004)!=0){
				this.stepY = 1;
				this.timer = speed;
			}else if((key_2 & 0x408)!=0){
				this.stepX = -1;
				this.counter = speed;
			}else if((key_2 & 0x1010)!=0){
				this.stepX = 1;
				this.counter = speed;
			}
			(new StringBuilder("正方向速度，speedx：")).append(this.counter).append(" y:").append(this.timer).append(" speed:").append(speed);
			break;
		
		case 8:

		case 9:

			int target_x = this.target.getX();
			int target_y = this.target.getY();
			int offset_x = target_x - this.getX();
			int offset_y = target_y - this.getY();
			// lookupScale receives the squared offset. Counter and timer then split speed in
			// proportion to the offsets. For example, if it returns 50 for offsets 30 and 40,
			// speed 10 gives 6 and 8.
			int distance = GameEngine.lookupScale(offset_x * offset_x + offset_y * offset_y);
			// When the target sits on the object, distance is 0 and counter and timer keep their
			// previous values, so there is no division by zero.
			if (distance != 0) {
				this.counter = speed * offset_x / distance;
				this.timer = speed * offset_y / distance;
			}
			// Mode 9 keeps signed velocities with zero steps. Mode 8 moves the signs into stepX
			// and stepY and keeps only the magnitudes.
			if (this.data2[26] != 8) {
				this.stepX = 0;
				this.stepY = 0;
			} else {
				if (target_x > this.getX()) {
					this.stepX = 1;
				} else if (target_x < this.getX()) {
					this.stepX = -1;
				}

				if (target_y > this.getY()) {
					this.stepY = 1;
				} else if (target_y < this.getY()) {
					this.stepY = -1;
				}
				this.counter = GameEngine.absValue(this.counter);
				this.timer = GameEngine.absValue(this.timer);
			}
			break;
		}
	}

	private void resetSpeed() {
		this.stepY = 0;
		this.stepX = 0;
		this.counter = 0;
		this.timer = 0;
	}
	/**
	 * Returns index 47 of the skill's data row. Ids of 0 or below return -1 without a lookup.
	 */
	public static int getSoundId(int skillId)
	{
		if( skillId > 0 )
		{
			short[] p = SkillStats.getSkillData(skillId);
			int soundId = p[47];
			return soundId;
		}
		return -1;
		
	}
	/**
	 * 创建一个技能的效果，并读取它的动画数据。
	 * 
	 * @param s_id
	 *            对应的角色技能ID
	 * @param owner
	 *            使用这个技能的角色。
	 * @param target
	 *            技能的目标。
	 * @param scratch
	 *            这次伤害的数值。
	 */
	public static final SkillObject create(int s_id, BattleUnit owner, BattleUnit target, int scratch) {
		SkillObject re = new SkillObject();
		String j = "skill guid:".concat(String.valueOf(re.getPriority()));

		re.owner = owner;
		re.target = target;
		re.scratch = scratch;
		// With autoRegister false, both effects are spawned here as owned objects, and
		// setLastEvent later switches them instead of spawning new ones.
		re.autoRegister = false;
		re.state = s_id;
		re.counter = 0;
		re.timer = 0;
		re.hitCount = 0;

		re.data2 = SkillStats.getSkillData(s_id);

		re.hitPoints = re.data2[24];

		re.delayTimer = re.data2[16];

		//如果技能指定固定的目标
		if (re.data2[26] == 4 && re.target != null) {
			re.targetX = re.target.getX();
			re.targetY = re.target.getY();
		}
		re.soundId = re.data2[47];
		re.looping = re.data2[48] == 1 ? true : false;
		// The owner's attributes seed the key flags, which choose the axis and direction in
		// setupMovement.
		re.keyFlags = re.owner.attributes;
		re.setAttributes(re.owner.attributes);

		if (re.autoRegister) {
			re.setData(new byte[] { 0x05 });
			Event.register(re);
		} else {
			short effect_id = re.data2[19];
			if (effect_id > 0) {
				re.selfEffect = Effect.spawn(effect_id, re.owner, false);
			}
			effect_id = re.data2[30];
			if (effect_id > 0) {
				re.targetEffect = Effect.spawn(effect_id, re.target, false);
			}
		}

		short resource_id = re.data2[1];
		// The sprite is loaded only when the resource id changes or no renderer exists yet.
		if (resource_id != re.animId || re.renderer == null) {
			re.animId = resource_id;
			re.setListener(SpriteCache.loadSprite(re.animId));
		}
		// Enters idle state 8 through the base class, so the end-of-skill cleanup in the
		// setLastEvent override does not run on a fresh object.
		re.superSetLastEvent(8);
		return re;
	}

	/**
	 * 取得技能视频未播放完是否循环
	 * 
	 * @param stateId
	 *            技能ID
	 * @return 如果循环返回true
	 */
	public static boolean isLooping(int stateId) {
		// Uses the same index 48 test that create stores in looping; ids of 0 or below give false.
		if (stateId > 0) {
			short[] data = SkillStats.getSkillData(stateId);
			return data[48] == 1 ? true : false;
		}
		return false;
	}

	/**
	 * 重写这个函数 更新主角的按键输入 这个技能的按键输入跟随主角
	 * 
	 * @param curKeys
	 *            当前按键
	 * @param cls
	 *            未使用
	 */
	@Override
	public final void setKeyState(int curKeys, boolean cls) {
		this.keyFlags = curKeys;
		return;
	}

	/**
	 * Starts a created object, which stays idle until this runs. It attaches owner and target,
	 * clears speeds, and copies key flags from the owner. It then enters state 1, which switches
	 * in the self effect and the start animation. Last, it plays the sound and starts the zoom
	 * when configured.
	 */
	public final void bind(BattleUnit owner, BattleUnit target) {
		this.owner = owner;
		this.target = target;
		if (this.data2[26] == 4) {
			this.targetX = this.target.getX();
			this.targetY = this.target.getY();
		}
		this.resetSpeed();
		this.keyFlags = this.owner.attributes;
		this.setAttributes(this.owner.attributes);
		this.setLastEvent(1);

		if (MainGame.soundOn) {
			SoundPlayer.playSound(this.soundId, 1);
		}

		if (this.looping) {
			MainGame.startZoom();
		}
	}

	/**
	 * 技能对象不处理事件。
	 */
	@Override
	public final boolean handleEvent(Event event) {
		return false;
	}

	public final short[] getSkillData() {
		return this.data2;
	}


	/**
	 * 一次性技能命中目标后减少剩余命中次数。
	 */
	public final void applyViewDef() {
		// Only duration mode -1 loses a hit point per contact; timed and animation-bound modes
		// ignore contacts here.
		if ((this.data2[23] == -1)) {
			(new StringBuilder(String.valueOf(this.getPriority()))).append(" 碰撞到目标，减血一次，死亡！").toString();
			//技能是一次性的
			this.hitPoints--;
		}
	}

	@Override
	public final void draw() {
		// Nothing is drawn during a QTE, in idle state 8, or when index 29 is 1. A state with a
		// negative animation index hides the sprite but still draws the effect.
		if (QteEvent.running) return;
		int s0 = this.getLastEvent();
		if (s0 == 8 || this.data2[29] == 1) return;
		boolean visible = true;

		if (s0 == 1 && this.data2[2] < 0) {
			visible = false;
		} else if (s0 == 4 && this.data2[4] < 0) {
			visible = false;
		} else if (s0 == 3 && this.data2[3] < 0) {
			visible = false;
		}
		this.updateRelPos();
		if (visible) {
			if (this.renderer != null) {
				this.renderer.setAnchor(this.relX, this.relY);
				this.renderer.paint();
			}
		}
		// Only one effect is drawn; the target effect is drawn only when there is no self effect.
		if (this.selfEffect != null) {
			this.selfEffect.draw();
		} else if (this.targetEffect != null) {
			this.targetEffect.draw();
		}
	}

	@Override
	protected final void update() {
		int currStatus = this.getLastEvent();
		if (currStatus == 8) {
			return;
		}
		this.updateView();

		if (this.selfEffect != null) {
			this.selfEffect.update();
		} else if (this.targetEffect != null) {
			this.targetEffect.update();
		}

		boolean extraCondition = false;

		switch (currStatus) {
		case 1: //启动状态
			//判断发招的条件是否满足
			extraCondition = false;

			// A negative index 16 means the delay never expires, so the skill leaves state 1 only
			// through cancellation.
			if (this.data2[16] >= 0) {
				if (this.delayTimer <= 0) {
					extraCondition = true;
				} else {
					this.delayTimer -= GameEngine.frameDelta;
				}
			}

			// Cancellation is checked before launch. It happens when the owner is missing or has
			// status 12, or, unless index 15 is 3, when the target is missing or dead.
			if (this.owner == null || this.owner.hasStatus(12)) {//强制取消技能
				this.setLastEvent(2);
			} else if (this.data2[15] != 3 &&
					(this.target == null || this.target.isDead())) { // 目标无法被施放技能，直接撤销。
				this.setLastEvent(2);
			} else if (extraCondition) {
				this.setLastEvent(3);
				if (this.owner != null) {
					this.owner.onEvent(new int[] {1, this.data2[29] });
				}
			}
			break;
		case 2: //取消状态，它是一个可选的状态。
			(new StringBuilder(String.valueOf(this.getPriority()))).append(" 取消，给施法者发送一个消息。").toString();
			this.setLastEvent(8);
			break;
		case 3: //飞行状态
			int ds = this.data2[23];
			// Duration mode in index 23: a positive value counts lifeTimer down, -3 ends on
			// reaching the target point, -2 ends when the animation completes, and -1 counts
			// lifeTimer down and also loses points per hit.
			if ( this.hitPoints > 0) {
				if (ds > 0) {
					if (this.lifeTimer > 0) {
						this.lifeTimer -= GameEngine.frameDelta;
					} else {
						(new StringBuilder(String.valueOf(this.getPriority()))).append(" 时间到，死亡！").toString();
						this.hitPoints = 0;
					}
				} else {
					switch (ds) {
					case -3:
						int x = this.getX();
						int y = this.getY();

						if (x == this.targetX && y == this.targetY) {
							(new StringBuilder(String.valueOf(this.getPriority()))).append(" 到达地点，死亡！").toString();
							this.hitPoints = 0;
						}
						break;
					case -2:
						if (this.renderer.isComplete()) {
							(new StringBuilder(String.valueOf(this.getPriority()))).append(" 动画完，死亡！").toString();
							this.hitPoints = 0;
						}
						break;
					case -1:
						if (this.lifeTimer > 0) {
							this.lifeTimer -= GameEngine.frameDelta;
						} else {
							(new StringBuilder(String.valueOf(this.getPriority()))).append(" 时间到，死亡！").toString();
							this.hitPoints = 0;
						}
						break;
					}
				}
			}
			if (this.hitPoints <= 0) {
				(new StringBuilder(String.valueOf(this.getPriority()))).append(" 死亡，转到死亡状态！！").toString();
				this.hitPoints = 0;
				// When hit points run out, the owner's onStart is called and the object moves to
				// ending state 4.
				if (this.owner != null) {
					BattleUnit caster = this.owner;
					(new int[1])[0] = this.state;
					caster.onStart();
				}
				this.setLastEvent(4);
				break;
			} else {
				Event e = null;

				Animator r = this.renderer;
				
				// 播放各帧时候攻击的情况
				String h = "技能:".concat(String.valueOf(this.state)).concat(" 动画出现碰撞次数：").concat(String.valueOf(++this.hitCount));

				//技能碰撞节点消息
				if (r != null && r.getData() != null && r.getAnimation() >= 0)
				{	modifyFrame_extended:
					{
						//同一帧只产生一次碰撞框
						int f_x = r.getAnimation();
						// The box comes from the current animation and frame. A frame held over
						// several updates yields one hit.
						int f_y = r.getFrame();
						if(	lastFrameX==f_x && lastFrameY==f_y )
						{
							(new StringBuilder(String.valueOf(this.getPriority()))).append(" 已经产生过frame的不再产生伤害框了！！！").toString();
						    break modifyFrame_extended;
						}
						lastFrameX=f_x;
						lastFrameY=f_y;

						int frameBound[] = this.getBoundsAt(lastFrameX, lastFrameY, 0);

						// A zero-sized box means the frame carries no hit area.
						if (frameBound[2] != 0 || frameBound[3] != 0) {
							(new StringBuilder(String.valueOf(this.getPriority()))).append(" 碰撞框 x:")
							.append((relX + frameBound[0])).append(" y:").append((relY + frameBound[1]))
							.append(" w:").append(frameBound[2]).append(" h:").append(frameBound[3])
							.append(" 实际产生次数:").append(++this.realHitCount).toString();
							
							int defDir = this.data2[23] == -1 ? 1
									: 0;
							// Event 6 carries the damage, whether defDir applies, the box in world
							// coordinates, the owner's priority and the skill id. It is sent from
							// this object's priority.
							e = Event.obtain(6, new int[] { 1, this.scratch, defDir,
									this.getX() + frameBound[0], this.getY() + frameBound[1], frameBound[2],
									frameBound[3], this.owner.getPriority(), this.state }, this.getPriority(), -1);
						} else {
							(new StringBuilder(String.valueOf(this.getPriority()))).append(" 空的碰撞框").toString();
						}
					}
				} else {
					(new StringBuilder(String.valueOf(this.getPriority()))).append(" 空的碰撞框").toString();
				}

				if (e != null) {
					Event.post(e);
				}
				// Movement comes after the hit event, so the box uses the position from before
				// this step.
				this.moveTowardTarget(); //相对于目标的坐标计算，已考虑跟踪目标的情况。
			}
			break;
		case 4: //死亡状态
			// State 4 waits for the end animation, which plays once, to finish before going idle.
			if (this.renderer.isComplete()) {
				this.setLastEvent(8);
			}
			break;
		}
	}

	public final Sprite getOwner() {
		return this.owner;
	}

	/**
	 * Drops both effects without resetting them, then resets the base.
	 */
	public final void detach() {
		selfEffect = null;
		targetEffect = null;
		super.reset();
	}

	@Override
	public final void reset() {
		// Effects are reset together with the base only for auto-registered objects; the
		// references are cleared either way.
		if (autoRegister) {
			super.reset();

			if (selfEffect != null) {
				selfEffect.reset();
			}

			if (targetEffect != null) {
				targetEffect.reset();
			}
		}
		selfEffect = null;
		targetEffect = null;
	}

	@Override
	public final void setLastEvent(int prevEventId) {
		// Runs the side effects of entering a state, stores the state, then selects its animation.
		switch (prevEventId) {
		case 1:
			short effectID = this.data2[19];
			if (effectID > 0) {
				if (this.autoRegister) {
					Effect.spawn(effectID, this.owner);
				} else {
					// selfEffect exists here because create spawned it from the same positive
					// index 19.
					this.selfEffect.switchTo(effectID, this.owner);
				}
			}
			break;
		case 2:
			if (this.owner != null) {
				this.owner.onEnd();
			}
			break;
		case 3: //开始飞行
			
			String debug=    "zSkillObject.Start():".concat(String.valueOf(this.state)).concat(" guid:").concat(String.valueOf(this.getPriority())).concat(" parent:").concat(String.valueOf(this.owner));
			if (debug!=null)
			{
				new StringBuilder(String.valueOf(this.owner.getPriority())).toString();
			}
			
			// Launch proceeds only from state 1. Otherwise it breaks out, but the base state still
			// changes below.
			if (this.getLastEvent() != 1) {
				String msg = "zSkillObject.Start() at , try to Double Start!!  m_state:".concat(String.valueOf(this.getLastEvent()));
				break;
			}

			short[] p = this.data2;
			// Mode bit 4 starts the flight at the target: its live position for odd modes, the
			// stored point otherwise. Other modes start at the owner.
			if ((p[26] & 4)!=0) {
				if ((p[26] & 1) != 0) {
					this.setScreenX(this.target.getX());
					this.setScreenY(this.target.getY());
				} else {
					this.setScreenX(this.targetX);
					this.setScreenY(this.targetY);
				}
			} else {
				this.setScreenX(this.owner.getX());
				this.setScreenY(this.owner.getY());
			}
			this.setZ(p[9]);
			//设置飞行参数
			this.setupMovement();

			// A positive index 23 is itself the lifetime, mode -1 takes index 25, and other modes
			// leave lifeTimer unchanged.
			short dir = this.data2[23];
			if (dir > 0) {
				this.lifeTimer = this.data2[23];
			} else if (dir == -1) {
				this.lifeTimer = this.data2[25];
			}
			break;
		case 8:
			//先生成目标的技能效果
		
			if (this.getLastEvent() == 4) {
				effectID = this.data2[30];

				if (effectID > 0) {
					if (this.autoRegister) {
						Effect.spawn(effectID, this.target);
					} else {
						this.targetEffect.switchTo(effectID, this.target);
					}
				}
			}
			this.owner = null;
			this.target = null;
			this.targetX = 0;
			this.targetY = 0;
			this.resetSpeed();
			this.lifeTimer = 0;
			this.lastFrameX=-1;
			this.lastFrameY=-1;
			this.hitCount=0;
			// Auto-registered objects give up their effects, unregister and go into the pool.
			// Owned objects instead reload delay and hit points from the data row, so bind can
			// start them again.
			if (this.autoRegister) {

				if (this.targetEffect != null) {
					this.targetEffect.recycle();
					this.targetEffect = null;
				}

				if (this.selfEffect != null) {
					this.selfEffect.recycle();
					this.selfEffect = null;
				}
				this.delayTimer = 0;
				this.state = 0;
				this.scratch = 0;
				this.hitPoints = 0;
				(new StringBuilder(String.valueOf(this.getPriority()))).append(" 销毁，从 globle里面删除！").append(" skillID:")
						.append(this.state).toString();
				Event.unregister(this);
				this.reset();
				this.active = false;
				
				if (MainGame.soundOn) {
					SoundPlayer.stop(this.soundId);
				}

				if (pool_cnt < 20) {
					s_pool[pool_cnt] = this;
					pool_cnt++;
				}
			} else {
				this.delayTimer = this.data2[16];
				this.hitPoints = this.data2[24];
				this.keyFlags = this.attributes;
			}
			break;

		default: //只负责更新动画数据
			break;
		}
		super.setLastEvent(prevEventId);

		// Start uses index 2 with loop -1. Flight uses index 3 with loop 1 for mode -2, whose end
		// is detected by renderer.isComplete, and -1 otherwise. The end state uses index 4 with
		// loop 1. Other states keep the current animation, and non-negative indices are offset by
		// getAttributeType.
		if (this.data2[1] >= 0) {
			int index = -1;
			int loop = -1;
			switch (prevEventId) {
			case 1:
				index = this.data2[2];
				loop = -1;
				break;
			case 3:
				index = this.data2[3];
				// 冲击状态动画循环方式
				if (this.data2[23] == -2) {
					loop = 1;
				} else {
					loop = -1;
				}
				break;
			case 4:
				index = this.data2[4];
				loop = 1;
				break;

			default:
				return;
			}
			index = index >= 0 ? index + this.getAttributeType() : index;
			this.setAction(index, loop);
		}
	}

	/**
	 * 计算伤害值.
	 * 
	 * @param defenceValue
	 *            被攻击方的防御力
	 * @return 伤害值，不小于0
	 */
	public final int calcDamage(int defenceValue) {

		// Base damage is the negated final stat at index 4 minus 7, minus the defence. Values
		// above 50000 are replaced by randomRange(10, 11). When bonus data exists, the entry
		// chosen by the skill's state level replaces the damage; when bonusData[0] is 0, that
		// entry is a percentage of it. For example, entry 150 on base 40 gives 60. The result is
		// clamped at 0.
		SkillStats skillStats = owner.getStats();

		//攻击者的攻击力 - 被攻击方的防御力
		String[] bonusData = SkillStats.getSkillBonus(this.state);

		int baseAttackPower = skillStats.getFinalStats()[4];
		int dmg = -(baseAttackPower + 7);
		if (dmg > 50000) {
			dmg = MainGame.randomRange(10, 11);
		}
		int basicDamage = dmg - defenceValue;

		int delta = 0;
		if (bonusData != null) {
			int j = 0;
			byte[] i = skillStats.getSkillState(this.state);
			if (i != null) {
				j = i[0];
			}

			delta = Integer.parseInt(bonusData[j + 1 - 1]);
			if (Integer.parseInt(bonusData[0]) == 0) {
				delta = (delta * basicDamage) / 100;
			}
			basicDamage = delta;
		}
		return basicDamage < 0 ? 0 : basicDamage;
	}

	// 不经过本类的状态处理，直接设置基类的状态
	private void superSetLastEvent(int eventId) {
		super.setLastEvent(eventId);
	}
}
