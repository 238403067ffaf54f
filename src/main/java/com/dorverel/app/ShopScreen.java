/*
 * Shows a shop panel of item template IDs taken from the VndConfig for currentPage. Items sit in a
 * grid whose size layout() works out from the panel, with a details box below it. open() loads the
 * list, lays out the panel and caches the first item through loadCurrentItem(), which the key
 * handler calls again each time the selection moves. Confirm opens a quantity selector tagged 116,
 * and the matching type-3 event passes the chosen amount to commitBuy(). draw() then paints the
 * cached details and the scrolled grid.
 */
package com.dorverel.app;

import com.dorverel.engine.Display2;
import com.dorverel.engine.GameEngine;
import com.dorverel.engine.PooledArrays;

public final class ShopScreen extends MainMenuPanel {

   
	public ShopScreen()
	{
		
	}
    /**
     * 物品模板ID
     */
    private int[] m_itemIndexs = null;
  
    /**
     * 商铺的商品数量
     */
    private int m_itemCount;
    /**
     * Linear slot index (row * m_pageColCount + col) of the selection; key moves clamp it to grid
     * capacity, not item count, so it can point at an empty slot at or past m_itemCount.
     */
    private int m_itemIndex = 0;

    /**
     * Details box rectangle, set by layout() to the grid's width and placed 4 px below the grid.
     */
    private int m_itemInfoX;
    private int m_itemInfoY;
    private int m_itemInfoWidth;
    private int m_itemInfoHeight;

    /**
     * Grid origin and pixel size; each cell is 22 px square including spacing.
     */
    private int m_pageRowX;
    private int m_pageRowY;
    private int m_pageRowWidth;
    private int m_pageRowHeight;
    /**
     * Rows that fit on screen; m_pageColCount is the column count.
     */
    private int m_pageRowCount;
    private int m_pageColCount;
    /**
     * Rows needed to hold every item, i.e. m_itemCount divided by columns, rounded up.
     */
    private int m_pageMax;

    /**
     * 缓存所需等级，物品类型
     */
    private int m_wrapLevel, m_itemType;

    /**
     * Text cached by loadCurrentItem(), except m_itemTypeName, which draw() fills each frame from
     * m_itemType.
     */
    private String m_itemDes = "", m_itemName = "", m_itemTypeName = "", m_wrapJob = "";

    private String m_attributeType = "", m_starLevel = "";

    /**
     * 缓存要提升的属性的值
     */
    private int[] m_wrapAttributes = null;

    /**
     * 换行后的字符串信息
     */
    private short[] m_wrapContents = null;

    /**
     * 封装的字符串的高度，用于占位显示
     */
    private int m_itemDesH = 0;

    /* 判断是否满足使用条件 */
    private boolean m_levelMeet = false, m_jobMeet = false;

    /**
     * Reads the template row for the selected ID and caches everything draw() shows, so drawing
     * does no lookups besides the price. Indices read from the row: 0 type, 4 required level, 5
     * job group, 12 and 13 name and description text ids, 14 grade, 16 attribute key.
     */
    private final void loadCurrentItem() {

            // Skips everything when the selection is on an empty slot or the list is empty,
            // leaving the previous item's cache in place.
            if (m_itemIndex<=m_itemCount-1) {
                int itemTemplateID = m_itemIndexs[m_itemIndex];
                if (itemTemplateID > 0) {
                int[] itemInfo = Item.getItemData(itemTemplateID);
                m_itemName = TextTable.getText(itemInfo[12]);

                m_itemDes = TextTable.getText(itemInfo[13]);
                
                m_itemType = itemInfo[0];
                // Wraps to the details box width, so layout() must have run before the first call.
                m_wrapContents = MainGame.textRenderer.paginate(m_itemDes, m_itemInfoWidth - 2);

                // 类型1~4的物品显示描述文本，其余显示属性
                if (m_itemType <= 4 && m_itemType > 0) {
                    // Height of the first wrapped block plus one line gap; draw() adds this to the
                    // text's top to place the price line. Other types use one 18 px row.
                    m_itemDesH = MainGame.textRenderer.getBlockHeight(m_wrapContents[0]) + MainGame.textRenderer.getLineSpacing();
                } else {
                    m_itemDesH = 18;
                }

                m_wrapLevel = itemInfo[4];
                // Compares against the raw level before the clamp below, so a level of 0 or less
                // counts as met for any hero level not below it.
                if (MainGame.hero.getLevel() >= m_wrapLevel) {
                    m_levelMeet = true;
                } else {
                    m_levelMeet = false;
                }

                // Grades 1 to 5 map to D, C, B, A, S; any other value leaves an empty string,
                // which draw() shows as the plain label.
                int star =itemInfo[14];
                switch (star) {
                case 1:
                    m_starLevel = "D";
                    break;

                case 2:
                    m_starLevel = "C";
                    break;

                case 3:
                    m_starLevel = "B";
                    break;

                case 4:
                    m_starLevel = "A";
                    break;

                case 5:
                    m_starLevel = "S";
                    break;

                default:
                    m_starLevel = "";
                    break;
                }
                
                // Affects only the shown level, not m_levelMeet, which was already set.
                if (m_wrapLevel <= 0)
                    m_wrapLevel = 1;

                // Fresh 24-slot array per load so values from the previous item never remain;
                // draw() names only slots 0 to 11.
                m_wrapAttributes = new int[24];

                String[] item_t2 = Item.getItemAttrs(itemInfo[16]);
                int advanceAttributeType = 0;
                if (item_t2 != null) {
                    //要提升的属性类型
                    ((QuestManager) MainGame.hero.getPlayerData()).applyBonusText(m_wrapAttributes, item_t2[0], null);
                    // The third field must be a decimal integer string or Integer.valueOf throws
                    // NumberFormatException; with no attribute entry the element type stays 0.
                    advanceAttributeType = Integer.valueOf(item_t2[2]);
                }
                //要提升的元素类型
                m_attributeType = Item.getElementName(advanceAttributeType);

                int cur_role_jobgroup, item_equip_jobgroup;
                item_equip_jobgroup = itemInfo[5];
                // Job groups match when any bit is shared, when equal, when the item allows -1, or
                // when the item is 0 and the hero group is positive. Example: item 5, hero 1 gives
                // 5&1=1, met; item 2, hero 1 gives 0 and unequal, not met.
                cur_role_jobgroup = MainGame.hero.getPlayerData().getFinalStats()[20];
                // 职业组按位匹配，-1表示任意职业，0表示初心者装备
                if (((cur_role_jobgroup&item_equip_jobgroup) != 0) || cur_role_jobgroup == item_equip_jobgroup || item_equip_jobgroup == -1
                        || ((item_equip_jobgroup == 0 && cur_role_jobgroup > item_equip_jobgroup))) {
                    m_jobMeet = true;
                } else {
                    m_jobMeet = false;
                }
                // Named from the item's raw group; values without a case, -1 included, show as any
                // job.
                switch (itemInfo[5]) {
                case 0:
                    m_wrapJob = "初心者";
                    break;
                case 1:
                    m_wrapJob = "战士";
                    break;
                case 2:
                    m_wrapJob = "法师";
                    break;
                case 5:
                    m_wrapJob = "怒战士";
                    break;
                case 9:
                    m_wrapJob = "狂战士";
                    break;
                case 17:
                    m_wrapJob = "冰魔剑士";
                    break;
                case 33:
                    m_wrapJob = "火魔勇士";
                    break;
                case 65:
                    m_wrapJob = "混沌骑士";
                    break;
                case 129:
                    m_wrapJob = "狂魔斗士";
                    break;
                case 257:
                    m_wrapJob = "狂战士";
                    break;
                case 513:
                    m_wrapJob = "魔战士";
                    break;
                case 1026:
                    m_wrapJob = "寒冰魔导";
                    break;
                case 2050:
                    m_wrapJob = "火焰魔导";
                    break;
                default:
                    m_wrapJob = "任意";
                    break;
                }
                } else {
                    // Only the description is cleared; the other cached fields keep the last
                    // item's values, which draw() ignores because it also skips IDs of 0 or less.
                    m_itemDes = "";
                }
            }
    }

    /**
     * Builds a one-unit description of the selection and hands it to the base panel; uses the same
     * empty-slot guard as loadCurrentItem().
     */
    private void showSelectedItem() {
            if (m_itemIndex<=m_itemCount-1) {
                PooledArrays item_t;
                item_t= Item.createDescription(m_itemIndexs[m_itemIndex], 1,null);
                super.applyServerData(item_t);
            }
    }

    @Override
    public final void open() {
        super.open();
            super.setLastEvent(2);
        // Every open starts on the first slot.
        m_itemIndex = 0;

        needsRefresh = true;

       
        VndConfig vnd = VndConfig.forId(currentPage); 
        // The list is read only while null, so it survives later opens until applyViewDef() clears
        // it.
        if(m_itemIndexs==null){
            m_itemIndexs = vnd.getItemIds();
        }
        
        // With no list for this view, m_itemCount is 0.
        if (m_itemIndexs == null) {
            String s = "未定义商铺："+currentPage;
            m_itemCount = 0;
        } else {
            // m_itemCount must be set before layout(), which divides it into pages.
            m_itemCount = m_itemIndexs.length;
        }

        // Layout comes before loading because loadCurrentItem() wraps text to m_itemInfoWidth.
        layout(6);
        loadCurrentItem();
        showSelectedItem();

    }

    @Override
    public final void layout(int ref_p) {
        super.layout(ref_p);

        // Inner height after a 31 px title band and a 25 px bottom band; width loses 24 px of side
        // margin.
        int vh = panelHeight - 31 - 25 - 0;
        int vw = panelWidth - 24;
        
        int listH = vh - 4;//物品栏减去4的周边间隔
        
        //页面行数占页面总高度的比重总体为100%
        int pageItemPercent = 40;
        // Cells are 22 px apart and a leftover of at least 18 px adds one more. Example: itemAreaH
        // 100 gives 4 rows, since 100 % 22 = 12 is under 18; 106 gives 5 rows. m_pageMax is then a
        // ceiling, e.g. 10 items in 4 columns gives 3 rows. The panel must leave vw of at least 18
        // so m_pageColCount is nonzero before it is used as a divisor.
        int itemAreaH = listH * pageItemPercent / 100;
        //行数，无法铺满的部分不小于18像素时多算一行
        m_pageRowCount = itemAreaH % 22 / 18 + itemAreaH / 22;
        //列数
        m_pageColCount = vw % 22 / 18 + vw / 22;
        //总共的物品行数
        m_pageMax=m_itemCount/m_pageColCount+(m_itemCount%m_pageColCount!=0?1:0);
        
        //物品翻页条(显示行数)宽度和高度
        m_pageRowWidth = m_pageColCount * 22 - 4 + 4;
        // The -4 and +4 cancel, so the grid is exactly rows * 22 by columns * 22 pixels.
        m_pageRowHeight = m_pageRowCount * 22 - 4 + 4;
        
        // Centres the grid horizontally in the panel.
        m_pageRowX = panelX + ((panelWidth - m_pageRowWidth) >> 1);
        int infoH = listH - m_pageRowHeight;
        int top = panelY + 31 + 0;
        // Since listH = vh - 4 and infoH = listH - m_pageRowHeight, the bracket is always 0 and
        // the grid starts at top.
        m_pageRowY = ((vh - m_pageRowHeight - 4 - infoH) >> 1) + top;

        m_itemInfoWidth= m_pageRowWidth;
        m_itemInfoHeight= infoH;
        m_itemInfoX= m_pageRowX;
        // The details box takes all list height the grid leaves, starting 4 px below it.
        m_itemInfoY= m_pageRowY+m_pageRowHeight+4;
        
    }

    @Override
    public final boolean handleEvent(Event event) {
        // For key events buffer[1] holds the key bits; for type 3, buffer[0] is the request tag
        // and buffer[1] the amount.
        int[] buffer = event.getParams();
        switch (event.getType()) {
        case 2:
        {
            MainGame.needsRepaint = true;
            int keyCode = buffer[1];
            int rightParam = m_pageColCount;//页面中，列数
            // Moves may reach the larger of visible rows and needed rows, so the cursor can roam
            // every visible cell even with few items.
            int packPageRowMax = m_pageRowCount > m_pageMax ? m_pageRowCount : m_pageMax;//页面中，行数
            if ((keyCode & 0x102) != 0) {
                // 上
                if (m_itemIndex >= 0) {
                    // Moving up from row 0 is undone, leaving the index unchanged.
                    m_itemIndex -= rightParam;
                    if (m_itemIndex < 0) {
                        m_itemIndex += rightParam;
                    }
                }
                // Empty slots skip the reload, so the previous details stay cached.
                if (m_itemIndex<m_itemCount){
                    loadCurrentItem();
                    showSelectedItem();
                }

            } else if ((keyCode & 0x4004) != 0) {
                // 下
                if (m_itemIndex >= 0) {
                    m_itemIndex += rightParam;

                    // Example with 4 columns and 3 rows: index 9 becomes 13, which exceeds 11, so
                    // it returns to 9.
                    if (m_itemIndex > packPageRowMax * rightParam - 1) {
                        m_itemIndex -= rightParam;
                    }
                }
                if (m_itemIndex<m_itemCount){
                    loadCurrentItem();
                    showSelectedItem();
                }

            } else if ((keyCode & 0x408) != 0) {
                // 左
                if (m_itemIndex >= 0) {
                    // Left wraps to the previous row's last column and stops at slot 0.
                    m_itemIndex--;
                    if (m_itemIndex < 0) {
                        m_itemIndex = 0;
                    }
                }
                if (m_itemIndex<m_itemCount){
                    loadCurrentItem();
                    showSelectedItem();
                }
            } else if ((keyCode & 0x1010) != 0) {
                // 右
                if (m_itemIndex >= 0) {
                    m_itemIndex++;
                    // Right likewise wraps to the next row and stops at the final cell of the
                    // grid.
                    if (m_itemIndex >rightParam*packPageRowMax-1) {
                        m_itemIndex = rightParam*packPageRowMax-1;
                    }
                }
                if (m_itemIndex<m_itemCount){
                    loadCurrentItem();
                    showSelectedItem();
                }
            } else if ((keyCode & 0x40820) != 0) {
            	// 确认，弹出购买数量输入框
            	if(m_itemIndex<m_itemCount){
            		// Only a real item opens the selector; the unit price is field 11.
            		int[] item= Item.getItemData(m_itemIndexs[m_itemIndex]);
            		int itemName=item[12];
            		int needMoneyPerUnit=item[11];
            	    // 116 tags the request so case 3 can tell this selector's result apart.
            	    MainGame.openQuantitySelector("-买入-", TextTable.getText(itemName), needMoneyPerUnit, -1, 116, MainGame.screenSwitcher.getPriority());
            	}
            }
            String s = "m_itemIndex = " + m_itemIndex;
            return true;
        }
        // Result of the quantity selector; only tag 116 triggers a purchase.
        case 3: {
        	//购买
            MainGame.needsRepaint = true;
            if(buffer[0]==116){
            	int buyItemCount=buffer[1]; 
            	commitBuy(buyItemCount);
            }
            return true;
        }
        default:
            break;
        }
        // Every event is reported as handled, whatever its type.
        return true;
    }

    @Override
    public final void applyViewDef() {
        // Dropping the list makes the next open() reload it for the current view.
        super.applyViewDef();
       
        
        //应用视窗数据，选项内容重置
        m_itemIndexs=null;
    }

    /**
     * 提交自动添加到背包，购买
     */
    private final boolean commitBuy(int buyItemCount) {
        // Buys buyItemCount units of the selected template and reports the outcome; it relies on
        // m_itemIndex still pointing inside the list, as confirm ensured.
        int needMoneyTotal=0;
            //购买当前选中的物品
            int packIndex = m_itemIndexs[m_itemIndex];//物品模板索引
                int[] item_t = Item.getItemData(packIndex);
                int coin = item_t[11];
                // Cost is quantity times unit price, e.g. 3 units at 50 cost 150.
                needMoneyTotal=buyItemCount*coin;
                 String bugInfot_t="buy item:"+packIndex+" conut :"+buyItemCount+", need cost :"+needMoneyTotal;
                if (MainGame.hero.canAfford(needMoneyTotal)) {
                    String  promptInfo="";
                    // Coins are spent only after the bag accepts the items, so a full bag costs
                    // nothing.
                    if (InventoryBag.addItem(Item.createDescription(packIndex, buyItemCount,null))) {
                        //加入背包成功后，在扣除金钱
                        MainGame.hero.spendCoins(needMoneyTotal);

                        // 进行是否完成购买物品的任务检查
                        TaskManager.advanceTask(packIndex, buyItemCount, 3);
                        promptInfo= "购买成功！";
                    } else {
                    	promptInfo="请确认背包空间足够！";
                    }
                    
                    // Shows the message for 1000 and a hint at screen centre.
                    MainGame.showMessage(promptInfo, 1000);
                    MainGame.showCenterHint(MainGame.getScreenWidth() >> 1,  MainGame.getScreenHeight() >> 1);
                    return true;
                }
                    // Reached only when the hero cannot afford the total.
                    String txt1;
                    if (PayGate.isPayEnabled(2)) {
                        // With payment channel 2 enabled and spareFlag set, a save is scheduled
                        // and no shortage message appears.
                        if (MainGame.spareFlag) {
                            SaveData.scheduleSave(2);
                            return true;
                        }
                        txt1 = "金钱不够！";
                    } else {
                        txt1 = "金币不足！";
                    }
                    MainGame.showMessage(txt1, 1000);
                    MainGame.showCenterHint(MainGame.getScreenWidth() >> 1,  MainGame.getScreenHeight() >> 1);
        // Returns true on every path, so the result does not signal success.
        return true;
    }
	

    @Override
    public final void draw() {

        // Nothing is drawn unless status 16 is set.
        if (hasStatus(16)) {
            super.draw();
			
			// Row and column of the selection, used for scrolling and the cursor.
			int m_pageTopRowVisible=m_itemIndex/m_pageColCount;
	        int m_pageLeftColVisible=m_itemIndex%m_pageColCount;

            Display2.setColor(0x727272);
            // 画标题
            MainGame.textRenderer.setPageIndex(0);
             
            drawMenuIcon11(panelX + (panelWidth >> 1), panelY );
            MainGame.textRenderer.drawString(GameEngine.graphics2, "买", panelX + (panelWidth >> 1), panelY + 13, 3);
            //画物品信息板
            Display2.setColor(0);
            // The box is filled then outlined 2 px up and left of its stored origin.
            GameEngine.drawClippedRect(m_itemInfoX-2, m_itemInfoY-2, m_itemInfoWidth, m_itemInfoHeight); 
            Display2.setColor(0x727272);//线框
            GameEngine.drawRectOutline(m_itemInfoX-2, m_itemInfoY-2, m_itemInfoWidth, m_itemInfoHeight);

            // ////////////////////////画物品信息/////////////////////////
            if (m_itemCount>0 && m_itemIndex<m_itemCount && m_itemIndex>=0){
                // Details draw only for a real template on an occupied slot, matching the cache
                // guards.
                int itemTemplateID = m_itemIndexs[m_itemIndex];
                if(itemTemplateID>0){
	            	
	                // Right column of labels starts 100 px from the box's right edge.
	                int x_of_item = m_itemInfoX + m_itemInfoWidth - 100;
	                MainGame.textRenderer.drawString(GameEngine.graphics2, m_itemName, m_itemInfoX + (m_itemInfoWidth >> 1),m_itemInfoY , 17);
	                
	                if (m_starLevel.equals("")) {
	                    MainGame.textRenderer.drawString(GameEngine.graphics2, "普通", m_itemInfoX + m_itemInfoWidth - 4, m_itemInfoY , 24);
	                } else {
	                    MainGame.textRenderer.drawString(GameEngine.graphics2, m_starLevel + "级", m_itemInfoX + m_itemInfoWidth - 4, m_itemInfoY , 24);
	                }
	
	                // //////////////////////等级，职业，类型，属性//////////////////////
	                MainGame.textRenderer.setPageIndex(6);
	                MainGame.textRenderer.drawString(GameEngine.graphics2, "等级：", m_itemInfoX, m_itemInfoY + 18, 20);
	                MainGame.textRenderer.drawString(GameEngine.graphics2, "职业：", x_of_item, m_itemInfoY + 18, 20);
	                m_itemTypeName = Item.getCategoryName(m_itemType);
	                MainGame.textRenderer.drawString(GameEngine.graphics2, "类型：", m_itemInfoX, m_itemInfoY + 36, 20);
	                MainGame.textRenderer.drawString(GameEngine.graphics2, "属性：", x_of_item, m_itemInfoY + 36, 20);
	                // An unmet level or job is drawn with page index 8 instead of 0 to set it
	                // apart.
	                if (!m_levelMeet) {
	                    MainGame.textRenderer.setPageIndex(8);
	                } else {
	                    MainGame.textRenderer.setPageIndex(0);
	                }
	                MainGame.textRenderer.drawString(GameEngine.graphics2, "" + m_wrapLevel, m_itemInfoX + 45, m_itemInfoY + 18, 20);
	
	                if (!m_jobMeet) {
	                    MainGame.textRenderer.setPageIndex(8);
	                } else {
	                    MainGame.textRenderer.setPageIndex(0);
	                }
	                MainGame.textRenderer.drawString(GameEngine.graphics2, m_wrapJob, x_of_item + 45, m_itemInfoY + 18, 20);
	                MainGame.textRenderer.setPageIndex(0);
	
	                MainGame.textRenderer.drawString(GameEngine.graphics2, m_itemTypeName, m_itemInfoX + 45, m_itemInfoY + 36, 20);
	                // /////////属性元素类型///////////
	                MainGame.textRenderer.drawString(GameEngine.graphics2, m_attributeType, x_of_item + 45, m_itemInfoY + 36, 20);
	
	                // /////////水平分割线///////////
	                Display2.setColor(0xffffff);
	                // White 1 px rule below the two label rows.
	                GameEngine.drawClippedRect(m_itemInfoX-2, m_itemInfoY + 54, m_itemInfoWidth, 1);
	                int art_count=m_wrapAttributes.length;
	                String str2 ="";
	                int currentY;
	                // Same type split as loadCurrentItem(): types 1 to 4 show text, others show
	                // attributes.
	                if(m_itemType>4 || m_itemType<=0){
	                	// 显示属性，每行两个
	                	int shownCount = 0;
	                	// Stays the y of the text base if no attribute is shown, so the price line
	                	// still lands below the labels.
	                	currentY = m_itemInfoY + 2 * 18 + 1;
		                for (int j = 0; j < art_count; j++) {
		                    int attrValue = m_wrapAttributes[j];
		                    if (attrValue <= 0) {
		                        continue;
		                    }
		                    int attrX = m_itemInfoX;
		                    // Shown attributes alternate left then right; only named, positive
		                    // slots count.
		                    if (shownCount % 2 != 0) {
		                        attrX = x_of_item + 14;
		                    }
		                    // Example: the third shown one (count 2) sits on row 2/2+3 = 4, at y =
		                    // m_itemInfoY + 73, left column.
		                    currentY = m_itemInfoY + (shownCount / 2 + 3) * 18 + 1;
		                    
		                    switch (j) {
		                    case 0:
		                        str2 = "力量";
		                        break;
		
		                    case 1:
		                        str2 = "敏捷";
		                        break;
		
		                    case 2:
		                        str2 = "体力";
		                        break;
		
		                    case 3:
		                        str2 = "幸运";
		                        break;
		
		                    case 4:
		                        str2 = "攻击";
		                        break;
		
		                    case 5:
		                        str2 = "防御";
		                        break;
		
		                    case 6:
		                        str2 = "闪避";
		                        break;
		
		                    case 7:
		                        str2 = "命中";
		                        break;
		
		                    case 8:
		                        str2 = "暴击";
		                        break;
		
		                    case 9:
		                        str2 = "韧性";
		                        break;
		
		                    case 10:
		                        str2 = "血量";
		                        break;
		
		                    case 11:
		                        str2 = "蓝量";
		                        break;
		
		                    default:
		                        str2 = "";
		                        break;
		                    }
		                    MainGame.textRenderer.setPageIndex(0);
		                    // Positive values in unnamed slots 12 to 23 are skipped and do not
		                    // take a cell.
		                    if(!str2.equals("")){
		                        shownCount++;
		                        //属性名字
		                        MainGame.textRenderer.drawString(GameEngine.graphics2, str2+"：", attrX, currentY, 20);
		                        attrX += 43;
            	                // Comparison markers apply only to indices that baseStats
            	                // covers; others keep colour 0.
            	                if(j<baseStats.length){
            	                    // The page index chosen here stays set for the value drawn
            	                    // just after.
            	                    switch (baseStats[j]) {
            	                        case -1: {
            	                            MainGame.textRenderer.setPageIndex(1);
            	                            fontPainter.paintFrame(GameEngine.graphics2, 91, attrX+32, currentY+2,0);//属性值变小
            	                        }break;
            	                        case 0: {
            	                            MainGame.textRenderer.setPageIndex(0);//属性值不变
            	                        }break;
            	                        case 1: {
            	                            MainGame.textRenderer.setPageIndex(2);
            	                            fontPainter.paintFrame(GameEngine.graphics2, 90, attrX+32, currentY+2,0);//属性值增大
            	                        }break;
            	                        default:
            	                            break;
            	                    }
            	                }
		                        //属性值
		                        MainGame.textRenderer.drawString(GameEngine.graphics2, "" + attrValue, attrX, currentY,20);
		                    }
		                }
	                }
	                else{
	                	// 显示描述文本
	                    currentY = m_itemInfoY + 54 + 1;
	                    
	             		MainGame.textRenderer.setPageIndex(0);
	                    // Text is wrapped again each frame at the box width before drawing.
	                    if (m_itemDes != "" && m_wrapContents != null) {
	                        m_wrapContents=MainGame.textRenderer.paginate(m_itemDes,  m_itemInfoWidth-2);
	                        MainGame.textRenderer.drawPages(GameEngine.graphics2, m_itemDes, m_wrapContents, m_itemInfoX , currentY, 0, -1, 20);
	                    }
	                }
	
	                // ////////画价格////////////////
	                int[] item_t = Item.getItemData(itemTemplateID);
					int coin =item_t[11];
	                // Price goes one m_itemDesH below the last attribute row or the description
	                // top.
	                MainGame.textRenderer.drawString(GameEngine.graphics2, "\\0价格：\\2" + coin, m_itemInfoX, currentY + m_itemDesH, 20);
    	        }
            }

            // ////////////////////////画物品栏/////////////////////////
            int rows = m_pageRowCount;
            // Visible grid: each cell draws its frame, then its item if one exists.
            for (int row = 0; row < rows; row++) {
                for (int col = 0; col < m_pageColCount; col++) {
                    int slotX = col * 22 + m_pageRowX;
                    int slotY = row * 22 + m_pageRowY;
                    setFrameImage(slotX, slotY);
                    MainGame.textRenderer.setPageIndex(0);
                    // 选中行超出可见行数时向下滚动
                    int firstRow = m_pageTopRowVisible - rows + 1;
                    if (firstRow < 0) {
                        firstRow = 0;
                    }
                    // Scrolls so the selected row is the last visible one. Example: 3 visible rows
                    // with row 5 selected gives firstRow 3, showing rows 3 to 5.
                    int index = (firstRow + row) * m_pageColCount + col;
                    if (index < m_itemCount) {
                        int itemId = m_itemIndexs[index];
                        slotX += 2;
                        slotY += 2;
                        // Icons sit 2 px inside their frame.
                        openItemInfo(itemId, slotX, slotY);
                    }
                }
            }
            if (m_itemIndex >= 0) {
                Display2.setColor(0xff0000);
                // Cursor sits on the selection's row, or on the last visible row once scrolling
                // starts, matching firstRow above.
                drawIcon(m_pageRowX + m_pageLeftColVisible * 22,
                        m_pageTopRowVisible >= rows ? (rows - 1) * 22 + m_pageRowY : m_pageTopRowVisible * 22 + m_pageRowY);
            }
            if (m_pageMax > rows) {
                // A scrollbar appears only when rows needed exceed visible rows.
                drawProgressBar(panelX + panelWidth - 7 - 3, m_pageRowY, rows * 22 - 4, m_pageTopRowVisible, rows, m_pageMax);
            }
            // Clears the repaint request that key and purchase events set.
            MainGame.needsRepaint = false;
        }
    }

}
