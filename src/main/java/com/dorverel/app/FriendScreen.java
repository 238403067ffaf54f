/*
 * Manages four companion slots in static fields, so the state outlives the screen. Each slot has a
 * state byte, where 1 means on, and a marked flag; friendCount counts the marked slots against the
 * capacity maxFriends. loadFriendData and saveFriendData move this state through a ten-byte
 * storage record. setFriendState and the select key in handleEvent change the marks and call
 * applyFriendChange, which rewrites the slot's skill entry, sets or clears the hero's target skill
 * and moves the hero by any shift in two stat entries. open and layout prepare the list and
 * description areas that draw paints, and setLastEvent decides whether a row starts selected.
 */
package com.dorverel.app;

import com.dorverel.engine.Display2;
import com.dorverel.engine.GameEngine;
import com.dorverel.engine.RmsStorage;
import java.util.Hashtable;

/**
 * A panel screen whose friend state is all static, so the load, save, reset and setFriendState
 * methods need no instance.
 */
public final class FriendScreen extends MainMenuPanel {

    /** The friend count. */	//当前可开启几个
    private static int friendCount;

    /** The friend states. */	//不同状态
    public static byte[] friendStates = new byte[4];

    /** The max friends. */	//最大值
    public static byte maxFriends = 1;

    /** The has friend. */			//是否已经有开启的好友
    private static boolean hasFriend = false;
    
    /** Whether a friend is enabled. */				//是否开启了一个
    public static boolean friendEnabled = false;

    /**
     * Tells whether each slot is counted in friendCount and applied to the hero. It is stored as 1
     * or 0 in record bytes 5 to 8.
     */
    public static boolean[] friendMarked = new boolean[4];
    
    /** The item X. */		//位置
    private int listX;

    /** The item Y. */
    private int listY;

    /** The item width. */
    private int listW;

    /** The item height. */
    private int listH;

    /**
     * Number of list rows that fit, computed by layout and capped at 4; draw scrolls the list
     * within this many rows.
     */
    private int visibleRows;

    /**
     * The description area below is placed by layout directly under the list, at the list's x and
     * width.
     */
    private int infoX;

    private int infoY;
    
    private int infoW;
    
    private int infoH;																						  
	
	/** The cursor. */			//当前选中光标
	private int cursor = -1;
	
	/** Instantiates a new friend screen. */
	public FriendScreen() {
	}
	
	/**
	 * Read the user's friend data.
	 */
    //[0~3]		4个朋友的状态 默认0,表示不开启
    //[4]			当前玩家有几个朋友位
    //[5~8]		对应朋友的标记
    //[9]			剩余可开启的个数
    public static void loadFriendData() {
        byte[] data = RmsStorage.readRecord("FRIEND_RMS");

        // A missing or short record leaves every static field untouched, so the defaults or
        // earlier values stay in effect.
        if ( data == null || data.length < 10 ) {
            return;
        }
		// read the friend states
        for(int i=0;i<4;i++){
        	byte staus = data[i];
        	friendStates[i] = staus;
        }
		
        // maxFriends must be read before the count, because friendCount is rebuilt as maxFriends
        // minus the stored remaining byte. For example, max 4 with remaining 1 gives 3 marked
        // slots, and a negative result is clamped to 0.
        FriendScreen.maxFriends = data[4];
        for(int i=5;i<9;i++){
        	// Only the exact byte 1 counts as marked. Any mark turns friendEnabled on, but nothing
        	// here turns it off, so a record with no marks keeps the earlier value.
        	friendMarked[i-5] = data[i] ==(byte)1;
        	if(friendMarked[i-5]&&!friendEnabled){
        		friendEnabled = true;
        	}        	
        }
		// read the current friend count
        if ( (FriendScreen.friendCount = FriendScreen.maxFriends - data[9]) < 0 ) {
			// clamp
			FriendScreen.friendCount = 0;
		}
	}
	
	/**
	 * Reset the user's friend data.
	 */
    public static void resetFriendData() {
		// delete the current record
        RmsStorage.deleteRecord("FRIEND_RMS");

        // Capacity falls back to 4 or 1 depending on MainGame.allTeammates; open can raise it to 4
        // again.
        if ( MainGame.allTeammates ) {	//默认有4个
            FriendScreen.maxFriends = 4;
		}else {
			//默认为1
			FriendScreen.maxFriends = 1;
		}
		
		// reset the current friend count
		FriendScreen.friendEnabled = false;
		// Counters and arrays are replaced, and the hero's target skill is cleared. The deleted
		// record is not rewritten here, so the reset reaches storage only through a later
		// saveFriendData.
		FriendScreen.friendCount = 0;
		FriendScreen.friendStates = new byte[4];
		FriendScreen.friendMarked = new boolean[4];
		
		// remove all friends
		MainGame.hero.setTargetSkillId(-1);
	}
	
	/**
	 * Set the state of a friend.
	 */
	public static void setFriendState(int index, byte state) {
		// An unchanged state returns without touching the count, the marks or the hero.
		if ( friendStates[index] != state ) {
			// State 0 turns a slot off. A marked slot gives its place back, and the hero's target
			// skill and friendEnabled are cleared whatever other slots hold.
			if(state==(byte)0){
				// friend no longer needed
				if ( friendMarked[index] && friendCount > 0 ) {
					friendCount--;
				}
				
				// remove the friend
				MainGame.hero.setTargetSkillId(-1);
				friendMarked[index] = false;
				friendEnabled = false;
			}else{
				// check if another friend may be opened
				if ( FriendScreen.friendCount < FriendScreen.maxFriends ) {
					// increment the friend count
					FriendScreen.friendCount++;
					// mark the friend
	                friendMarked[index] = true;
	                // Any nonzero state counts as opening. The slot is marked only while a free
	                // place remains; otherwise only its state byte changes.
	                friendEnabled = true;
				}
			}
			// The new state is stored before isFriendOn is consulted, so the test below sees the
			// updated value.
			friendStates[index] = state;
			// The change is applied when the slot is not on (state other than 1) or when it is
			// marked. A slot set to 1 with no free place is therefore not applied to the hero.
			if ( !isFriendOn(index) || friendMarked[index] ) {
				applyFriendChange(index,isFriendOn(index));
			}
		}
	}
	
	/**
	 * Stat entries 10 and 11 are read before the skill table changes, so the hero can be shifted
	 * by however much they differ afterwards.
	 */
	private static void applyFriendChange(int index,boolean isOpen){
		QuestManager qm = (QuestManager) MainGame.hero.getPlayerData();
		int[] heroPos = qm.getFinalStats();
		int oldX = heroPos[10];
		int oldY = heroPos[11];
		// Column 1 of the slot's pairIds row is the skill whose saved entry is toggled; column 0
		// becomes the hero's target skill when opening.
		final int skillId = SkillStats.pairIds[index][1];
        Hashtable saveTable = qm.getSkillStates();
        // The table must already hold a byte array of at least two entries for this id. The
        // replacement keeps byte 1 and sets byte 0 to byte 1 when opening, or to 0 when closing.
        byte[] saveData = (byte[]) saveTable.get(new Integer(skillId));
        final Integer key = new Integer(skillId);
        byte[] newSave = new byte[2];
        if ( isOpen ) {
            newSave[0] = saveData[1];
        } else {
            newSave[0] = 0;
        }
        newSave[1] = saveData[1];
        saveTable.put(key, newSave);

        short[] data = SkillStats.getSkillData(skillId);
        // Only skills whose data entry 0 equals 2 cause a skill refresh before the stats are read
        // again.
        if ( data[0] == 2 ) {
				qm.refreshSkills(true);
			}

		// heroPos is the same array read before, so these values differ only if something wrote
		// into it meanwhile. For example, an old 10 and a new 14 move the hero 4 pixels along x.
		int newX = heroPos[10];
		int newY = heroPos[11];
		// reposition hero
        if (oldX != newX) {
            int dx = newX - oldX;
            final int nx = dx + MainGame.hero.getX();
            MainGame.hero.setX(nx);
        }

        if (oldY != newY) {
            int dy = newY - oldY;
            final int ny = MainGame.hero.getY() + dy;
            MainGame.hero.setY(ny);
        }
        // Skill data entry 7 is the text id of the name shown in the one-second message.
        String skillName = TextTable.getText(SkillStats.getSkillData(skillId)[7]);
        if(isOpen){
        	MainGame.hero.setTargetSkillId(SkillStats.pairIds[index][0]);
        	MainGame.showMessage("开启队友："+skillName,1000);
        }else{
        	MainGame.hero.setTargetSkillId(-1);
        	MainGame.showMessage("关闭队友："+skillName,1000);
        }
        // friendEnabled ends up matching the last applied change, whichever slot it came from.
        friendEnabled = isOpen;
	}
	
	/**
	 * Save the user's friend data.
	 */
	 public static void saveFriendData() {
       	//record[10]:
        //[0~3]		4个朋友的状态 默认0,表示不开启
        //[4]			当前玩家有几个朋友位
        //[5~8]		对应朋友的标记
        //[9]			剩余可开启的个数
       	byte[] newRecord = new byte[10];    
        // Writes the same ten-byte layout that loadFriendData reads, with the state bytes copied
        // unchanged.
        for(int i=0;i<4;i++){
        	newRecord[i]=friendStates[i];
        }
        newRecord[4] = maxFriends;
        for(int i=5;i<9;i++){
        	newRecord[i] = (byte) (friendMarked[i-5]?1:0);
        }
        
        // The remaining count is clamped at 0 to fit the byte. For example, max 1 with 2 marked
        // stores 0, which a later load turns back into a count of 1.
        int value = maxFriends - friendCount;
        newRecord[9] = (byte)(value < 0?0:value);
       
        RmsStorage.writeRecord("FRIEND_RMS", newRecord);
	 }
	 /**
	  * Only state byte 1 counts as on; index must lie between 0 and 3.
	  */
	 private static boolean isFriendOn(int index){
		 return friendStates[index]==(byte)1;
	 }

	@Override
	public final void open() {
        super.open();

        // The list geometry is rebuilt on every open, after the base panel has opened.
        layout(3);
		
        // When the payment check for 11 passes and both MainGame flags are set, capacity is lifted
        // to 4; nothing here lowers it.
        if ( PayWrapper.isPayed(11) && MainGame.spareFlag  && MainGame.allTeammates ) {
            maxFriends = 4;
		}
		
		// check whether any friend is open
		hasFriend = false;
		// hasFriend records whether any slot is on; while none is, draw shows 0 available slots.
		for(int i=0;i<4;i++){
			if(friendStates[i]==(byte)1){
				hasFriend = true;
				break;
			}
		}
	}

    @Override
    public final void layout(int flags) {
        super.layout(flags);

        // init the item list
        final int effectY = 27;

        final int listTopMargin = 3;
        final int listBottomMargin = 3;
        final int itemH = 22;
        final int btnH = 30;
        final int extra = 18;	//固定
        
        // For example, panelHeight 200 gives useH 200-27-30-18 = 125, contentH 119, listH
        // 119*75/100 = 89 and infoH 30.
        int useH = panelHeight - effectY - btnH - extra;
        int contentH = useH - listTopMargin - listBottomMargin;
        //列表占75%,余下为描述区
        int listH = contentH * 75 / 100;
        int infoH = contentH - listH;

        // find the amount of items we can display at once
        int listvisibleRows = listH / itemH + listH % itemH / 18;
        // The row count is the whole 22-pixel rows plus one more when the leftover is at least 18,
        // capped at 4. With listH 89 that gives 89/22 = 4, plus 1/18 = 0, so 4 rows.
        if(listvisibleRows>4)
        	listvisibleRows = 4;
        // calculate the new height of the menu based upon the list window
        listH = itemH * listvisibleRows - 4;
        // The list height has just been shrunk to whole rows (4 rows give 84). The width is fixed
        // at 184 pixels whatever the panel width.
        listW = 184;

        // calculate the ideal window size
        final int infoContentY = effectY + panelY;
        // useH becomes half the leftover height and serves as the top offset that centres list and
        // description. Continuing the example, (125-84-6-30)>>1 = 2.
        useH = (useH - listH - listTopMargin - listBottomMargin - infoH) >> 1;

        // recalculate the list position and dimensions
        this.listX = panelX + ((panelWidth - listW) >> 1);
        this.listY = useH + infoContentY;
        this.listH = listH;
        this.visibleRows = listvisibleRows;

        // default info page dimensions
        this.infoX = listX;
        // The description sits below the list after both margins. infoH keeps its unshrunk value,
        // so the pixels taken off the list go into the centring offset.
        this.infoY = listY + listH + listTopMargin + listBottomMargin;
        this.infoW = listW;
        this.infoH = infoH;
    }

    @Override
    public final boolean handleEvent(Event event) {
        final int[] data = event.getParams();

        // Only event type 2 is handled, and every event is reported as consumed by returning true.
        switch ( event.getType() ) {
			// key press	
			case 2: {
                // Any key marks the screen for repaint; draw clears the flag again.
                MainGame.needsRepaint = true;
                int which = data[1];
                // The cursor runs from -1 (nothing selected) to 3. Moving up stops at 0, and the
                // first move down from -1 lands on row 0.
                if ( (which & 0x102) != 0 ) {
                    if ( cursor > 0 ) cursor--;
                } else if ( (which & 0x4004) != 0 ) {
                    if ( cursor <3 ) cursor++;
                } else if ( (which & 0x408) != 0 ) {
                } else if ( (which & 0x1010) != 0 ) {
                } else if ( (which & 0x40820) != 0 ) { // select item
	               	// The first select with nothing selected only puts the cursor on row 0.
	               	if ( cursor < 0 ) cursor = 0;
	               	else{
	               		// Only slots that are on can be toggled; selecting a slot that is off
	               		// changes nothing.
	               		if(isFriendOn(cursor)){//开启了
	               			// With a free place, select toggles the mark. Unmarking returns a
	               			// place and applies the slot closed; marking takes a place and applies
	               			// it open.
	               			if ( friendCount<maxFriends){//能让多开
	               				if(friendMarked[cursor]){//已经有标记则取消
	               					if ( --friendCount < 0 ) {
	       								friendCount = 0;
	       							}
	               					// mark/unmark the friend
	               	                friendMarked[cursor] = false;
	               					applyFriendChange(cursor,false);
	               					String tip="取消标记队友 "+cursor;
	               				}else{//没有标记则加标记
	               					friendCount++;
	               					// mark/unmark the friend
	               	                friendMarked[cursor] = true;
	               					applyFriendChange(cursor,true);
	               					String tip="标记队友 "+cursor;
	               				}
	               			}else{//只能让少开
	               				// At full capacity a marked slot can still be unmarked, which
	               				// frees a place. An unmarked slot cannot be marked: without the
	               				// payment check for 11 a message shows the limit, and with it
	               				// nothing changes.
	               				if(friendMarked[cursor]){//已经有标记
	               					if ( --friendCount < 0 ) {
	       								friendCount = 0;
	       							}
	               					// mark/unmark the friend
	               	                friendMarked[cursor] = false;
	               					applyFriendChange(cursor,false);
	               					String tip="取消标记队友 "+cursor;
	               				}else{//没有标记
	               					//有其他激活的不能激活
	               					if ( PayWrapper.isPayed(11) ) {
                                        if ( MainGame.spareFlag ) {
	               							
	               						}
	               					}else{//不允许激活多个队友
	               						MainGame.showMessage("目前只能开启\\2"+(int)maxFriends+"\\0个队友！",1000);
	               					}
	               				}
	               			}
	               		}
	               	}
					
				}
                String tip = "m_itemIndex = " + cursor;
			    break;	    			
			}
		}
		
		return true;
	}
	
	@Override
	public final void applyViewDef() {
        // Clears the selection every time the view definition is applied.
        super.applyViewDef();
		
		cursor = -1;
	}
    
	@Override
	public final void draw() {
        super.draw();
		
        Display2.setColor(0x00ffffff);
		
		// get item data
		final int visibleRows = this.visibleRows;
        final int size = 22;
        final int posX = listX;
        final int posY = listY;
		// The first visible row scrolls so the cursor becomes the last visible row once it passes
		// the window. For example, cursor 3 with 2 visible rows starts at row 2.
		final int startIndex = (cursor - visibleRows + 1 > 0) ? cursor - visibleRows + 1 : 0; //左边列表中当前可游览范围的开头

		String infoText = "";
		// draw item list
		for ( int i = 0; i < visibleRows; i++ ) {
            int row = i + startIndex;
            final int iconX = posX - 1;
            final int iconY = i * size + posY - 1;
            String tempStr;
            // A slot that is on shows icon frame 112 plus its row and its skill name; a slot that
            // is off shows frame 116 and a placeholder.
            if(isFriendOn(row)){
            	short[] data = SkillStats.getSkillData(SkillStats.pairIds[row][1]);
            	fontPainter.paintFrameAt(row + 112, iconX + 11, iconY + 11);
        		tempStr = TextTable.getText(data[7]);
                
				// the full version uses another description text
				int colorSet = 0;
                // The description text id is skill entry 8, moved on by 4 when
                // MainGame.allTeammates is set. It is captured only for the cursor row, and only
                // while that row is on.
                if ( MainGame.allTeammates ) {
					colorSet = 4;
				}
				
				if ( cursor == row ) {
					// set info text
	        		infoText = TextTable.getText(data[8] + colorSet);
				}
            }else{
				tempStr="???";
            	fontPainter.paintFrameAt(116, iconX + 11, iconY + 11);
            }
            
            // A slot that is on but unmarked gets a 20x20 tiled overlay over its icon.
            if(!friendMarked[row]&&isFriendOn(row)){
            	//添加红叉
            	GameEngine.drawTiledRegion(GameEngine.graphics2, iconX, iconY, 20, 20);
            }
			
			// draw selection window
            Display2.drawScreenRect(iconX, i*size + posY - 1, 20, 20);	//tempStr的标识框
            Display2.setColor(0);
            // The text box starts 22 pixels right of the icon and is listW-20 wide; it is filled
            // black, then outlined white.
            Display2.fillScreenRect(iconX+20+2, i*size + posY - 1, listW+2-20-2, 20);
            Display2.setColor(0x00ffffff);
            Display2.drawScreenRect(iconX+20+2, i*size + posY - 1, listW+2-20-2, 20);	//tempStr可游览范围的框
			
			// draw item text
            MainGame.textRenderer.drawString(GameEngine.graphics2, tempStr, posX+20+2, i*size+posY+9, 6);
		}

        // draw description frame
        Display2.setColor(0);
        Display2.fillScreenRect(infoX-1, infoY-1, infoW+2, infoH+2);
        Display2.setColor(0x00ffffff);
        Display2.drawScreenRect(infoX-1, infoY-1, infoW+2, infoH+2);	//描述区域固定框

        // draw the counter frame
        Display2.setColor(0);
        // The counter bar sits 44 pixels above the panel's bottom edge.
        Display2.fillScreenRect(panelX + 8, panelY + panelHeight - 30 - 14, panelWidth - 16, 18);
        Display2.setColor(0x00ffffff);
        Display2.drawScreenRect(panelX + 8, panelY + panelHeight - 30 - 14, panelWidth - 16, 18);
        
        // draw the helper text
        MainGame.textRenderer.setPageIndex(3);

        // The shown count is capacity minus marked slots, forced to 0 when no slot is on or when
        // the difference is negative.
        int num = maxFriends - friendCount;
        if(!hasFriend||num<0){
        	num = 0;
        }
        MainGame.textRenderer.drawString(GameEngine.graphics2, "可开启队友数："+num, panelX + 10, panelY + panelHeight - 30 - 14 + 1, 20);
        // Text page 3 is used only for the counter, then page 0 is restored.
        MainGame.textRenderer.setPageIndex(0);
		
		// The description and the red highlight appear only while a row is selected.
		if(cursor>=0){
			String tempStr=infoText;
    		if(!isFriendOn(cursor)){
    			tempStr="???";
    		}
    		MainGame.textRenderer.drawString(GameEngine.graphics2, tempStr, infoX, infoY, 20);
			
			// draw selection window
            Display2.setColor(0xff0000);
            final int cursorY = cursor*size + posY - 1;
            // The highlight goes on the cursor row, or on the last visible row once the cursor
            // passes the window, matching the scroll from startIndex.
            Display2.drawScreenRect(posX-1+20+2, cursor > visibleRows-1 ? (visibleRows-1)*size + posY - 1 : cursorY, listW+2-20-2, 20);
            
	        // draw a progress bar in case the list does not fit
			if ( visibleRows < 4 ) {
                // A scroll bar for 4 items is drawn only when fewer than 4 rows fit.
                drawProgressBar(listW + posX + 2 + 3, posY, visibleRows*size-4, cursor, visibleRows, 4);
			}
		}

	    // Clears the flag that handleEvent sets on each key press.
	    MainGame.needsRepaint =false;
	}
	
	/**
	 * Enters the given phase.
	 * 
	 * @param data
	 */
	@Override
	public final void setLastEvent(int data) {
        // Phase 2 opens with row 0 selected; any other phase opens with no selection.
        super.setLastEvent(data);

        if (data == 2) {
            cursor = 0;
        } else {
            cursor = -1;
        }
    }
}
