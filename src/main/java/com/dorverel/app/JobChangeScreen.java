/*
 * Runs a job change screen in phases held in the base class's last event. Phase 1 lets the player
 * browse candidate jobs, phase 3 fades the screen to white and then switches to phase 2, and phase
 * 2 shows the success text with the chosen job. open collects candidates from
 * SkillStats.mcDataCache whose requirement matches the hero's current job, building a HeroPlayer
 * view and an optional effect animator for each; with no match it shows a message and closes at
 * once. handleEvent moves the selection around a ring and, on confirm, opens a popup menu carrying
 * the job id. draw lays out one to three job views around drawJobPanel, and applyViewDef undoes
 * open.
 */
package com.dorverel.app;

import com.dorverel.engine.Animator;
import com.dorverel.engine.DrawUtil;
import com.dorverel.engine.Display2;
import com.dorverel.engine.GameEngine;
import com.dorverel.engine.TextRenderer;
import java.util.Enumeration;
import java.util.Hashtable;

//游戏里转职面板
public final class JobChangeScreen extends MainMenuPanel {
    /**
     * Length of the fade from transparent to full white; setLastEvent(3) divides the fixed-point
     * 255 by it to get the step per unit of frameDelta.
     */
    private static final int durationMs = 1000;		//职业转换画面中带过渡的影响的特效间隔时间
    /**
     * Time held at full white before phase 2 starts.
     */
    private static final int fadeTimeMs = 1500;	//职业转换画面中带过渡的影响最后暂停的时间
    private static final int colorWhite = 0x00ffffff;		//职业转换画面中带过渡的影响的白色
    private static final int alphaMax = 255;

	/**
	 * Reference layout size; offsetX and offsetY centre a 240x320 layout on the real screen.
	 */
	private static final int refWidth = 240;
    private static final int refHeight = 320;
    private static final int panelW = 176;
    private static final int panelH = 200;
    /**
     * Size of the main panel frame drawn by drawJobPanel.
     */
    private static final int listW = 185;
    private static final int listH = 100;
    private static final int titleH = 27;
    /**
     * centerX (160) is used below as a vertical coordinate, for the panel's top offset and the
     * views' default relY. centerY (120) serves as the hint box's horizontal centre and the effect
     * anchor's height.
     */
    private static final int centerX = 160;		//160
    private static final int rowH = 60;
    private static final int centerY = 120;

	/** The job data. */
	private short[][] jobData;

    /** The x pos. */	//居中的坐标x
    private int offsetX = (MainGame.getScreenWidth() - refWidth) / 2;

    /** The y pos. */	//居中的坐标y
    private int offsetY = (MainGame.getScreenHeight() - refHeight) / 2;

	/**
	 * Text id of the selected job's name, taken from data column 20 and used in the confirm title.
	 */
	private int targetJob;

	/**
	 * Per-job text from column 19 and its paginated glyphs, built lazily during phase 1 draws.
	 */
	private String[] jobNames;
    private short[][] jobNameGlyphs;

	private int selectedIndex;
	/**
	 * These arrays run parallel to itemIds: a view per job, its selected animation row (column 9)
	 * and an effect animator, which is null when column 21 is negative.
	 */
	private Sprite[] itemViews;
    private int[] itemRows;
    private Animator[] itemEffects;
	/**
	 * True from open until applyViewDef runs.
	 */
	private boolean active;
	private short[] itemIds;
    /**
     * When set, draw paints its frame at popupY in place of the job views for one or two
     * candidates.
     */
    private Animator popup;

    /**
     * Fade state: fadeTimer counts the hold time once alpha reaches 255, and fadeStep is the
     * fixed-point alpha gain per unit of frameDelta.
     */
    private int fadeTimer;	//确定后的特效持续时间
    private int alpha;		//透明度
    private int fadeStep;	//确定后的特效变化的步大小

    /**
     * Hint box geometry, computed on the first phase 1 draw; -1 marks a value not yet computed.
     */
    private int boxX = -1;				// position x
    private int boxY = -1;				// position y
    private int boxW = -1;				// box width
    private int boxH = -1;				// box height
    private String hintText = "请选择要转的职业";
    private int hintWidth = -1;		// text width

    private HeroPlayer hero;	//hero引用
    private static final int popupY = 190;
    private static final int slotY = centerY;

    private final int slotMidX = centerX;
    private final int slotW = 155;		//155
    /**
     * 320 - 3*60 = 140.
     */
    private final int slotH = refHeight-rowH*3;			//140

    /**
     * x offsets added to offsetX for job positions: C is the default, E is used for one job, B and
     * C for two, and F, D and G for three.
     */
    private static final int slotOffA = 34;	//下面是相关的象征位置id偏移值
    private static final int slotOffB = 66;
    private static final int slotOffC = 174;
    private static final int slotOffD = slotY;
    private static final int slotOffE = slotY;
    private static final int slotOffF = 62;
    private static final int slotOffG = 178;
    
	/**
	 * Instantiates a new job change screen.
	 */
	public JobChangeScreen() {
        setData(new byte[]{2});
	}

	/**
	 * Draw the job change panel.
	 */
	private void drawJobPanel() {
        // The panel's top-left lies titleH right and centerX down from the centred origin; on a
        // 240x320 screen that is (27,160) with a 185x100 frame.
        int panelX = offsetX + titleH;
        int py = offsetY + centerX;
        DrawUtil.drawTileFrame(panelX, py, listW, listH, fontPainter, titleText, bodyText, -1358954496);
		int phase = getLastEvent();

		int midX = panelX + (listW >> 1);
		int midY = py + (listH >> 1);
		if ( phase == 1 ) {
			// The name arrays are sized to the candidate count on the first phase 1 draw. Each
			// job's text and glyphs are built the first time that job is shown, and the glyphs are
			// copied into an array owned by this screen.
			if ( jobNames == null ) {
				final int total = itemIds.length;
				jobNames = new String[total];
				jobNameGlyphs = new short[total][];
			}
			if ( jobNames[selectedIndex] == null ) {
				jobNames[selectedIndex] = TextTable.getText(jobData[selectedIndex][19]);
				short[] glyphs = MainGame.textRenderer.paginate(jobNames[selectedIndex], listW);
				jobNameGlyphs[selectedIndex] = new short[glyphs.length];
				System.arraycopy(glyphs, 0, jobNameGlyphs[selectedIndex], 0, glyphs.length);
			}
            MainGame.textRenderer.setPageIndex(0);
            MainGame.textRenderer.setLineSpacing(1);
            MainGame.textRenderer.drawPages(GameEngine.graphics2, jobNames[selectedIndex], jobNameGlyphs[selectedIndex], midX, midY, 0, 0xFFFFFFFF, 3);
            // Line spacing goes back to 0 so later text is unaffected.
            MainGame.textRenderer.setLineSpacing(0);
		} else if ( phase == 2 ) {
            MainGame.textRenderer.setPageIndex(0);
            MainGame.textRenderer.drawString(GameEngine.graphics2, "\\1恭喜\\0,\\4转职成功！\\0", midX, midY, 3);
		}
		
		if ( phase == 1 ) {	// draw the hint box ("please select job")
			// A hintWidth of -1 triggers a one-time measurement, and each box field is filled only
			// while it is still -1.
			if ( hintWidth == -1 ) {
                MainGame.textRenderer.measure(hintText);
                hintWidth = TextRenderer.getTextWidth();
                final int fontH = MainGame.textRenderer.getCharHeight();
				// initialize panel coordinates
                if ( boxH == -1 ) {
					// The box is two font heights tall and as wide as the text plus two font
					// heights; for example, font height 12 and a text width of 96 give 120x24.
					boxH = (fontH << 1);
				}
                if ( boxW == -1 ) {
                    boxW = hintWidth + (fontH << 1);
				}
				if ( boxX == -1 ) {
                    // The box is centred on x offsetX+120, and its top sits at offsetY+60-fontH.
                    boxX = offsetX + centerY - (boxW >> 1);
				}
				if ( boxY == -1 ) {
                    boxY = offsetY + centerY/2 - fontH;
				}
			}
			
			// draw panel
            DrawUtil.drawTileFrame(boxX, boxY, boxW, boxH, fontPainter, titleText, bodyText, -1358954496);
			
			// draw panel text
            MainGame.textRenderer.setPageIndex(6);
            MainGame.textRenderer.drawString(GameEngine.graphics2, hintText, offsetX + centerY, boxY + (boxH >> 1), 3);
		}		
	}
	
	@Override
	public final void open() {
        // After the base open, the screen marks itself active, sets status 16 (which draw and
        // applyViewDef check), registers for events and enters phase 1, all before the candidates
        // are built.
        super.open();
		hero = MainGame.hero;
		active = true;
		
		// enable display
		setStatusFlag(16, true);
		
		// enable event handling
		Event.register(this);
		
		// enter the selection phase
		setLastEvent(1);
		
		// set display mode
        MainGame.setButtons(1, 2, true);
		
        imageBank.setAnimation(0);

        readTexts(fontPainter);

        // center the panel on the screen
        offsetX = (MainGame.getScreenWidth() - refWidth) / 2;
        offsetY = (MainGame.getScreenHeight() - refHeight) / 2;
		
		//根据hero转职准备可以转职的相关职业信息
        final int currentJob = hero.getPlayerData().getFinalStats()[20]; // read current job
        Hashtable ht = SkillStats.mcDataCache;
        // The arrays are sized to the whole cache, but only the first indexCount entries end up
        // filled.
        final int space = ht.size();	//储存选项信息:职业id,职业数据
        short[] possibleJobs = new short[space];
        byte[] jobPositions = new byte[space];
		jobData = new short[space][];

        Enumeration e = ht.keys();
        int indexCount = 0;
        Integer id;
        while ( e.hasMoreElements() ) {
            id = (Integer) e.nextElement();
            // A rejected job's data is overwritten by the next key because indexCount does not
            // advance. After the loop, entries 0 to indexCount-1 match possibleJobs and
            // jobPositions.
            jobData[indexCount] = (short[]) ht.get(id);
			
			// check if the job requirement matches the current job
            if ( jobData[indexCount][12] == currentJob || (currentJob == 0x11 || currentJob == 0x21 || currentJob == 0x41) && id.intValue() == 0x81 ) {
				possibleJobs[indexCount] = (short) id.intValue();
				jobPositions[indexCount] = (byte) (jobData[indexCount][13]);
                indexCount++;
			}
		}
		
		// read the possible jobs into an array
        final int totalJobs = indexCount;
		if ( totalJobs > 0 ) {
			// allocate memory for jobs
			itemIds = new short[totalJobs];
            System.arraycopy(possibleJobs, 0, itemIds, 0, totalJobs);

            itemViews = new HeroPlayer[totalJobs];
            itemRows = new int[totalJobs];
            itemEffects = new Animator[totalJobs];
            final int total = totalJobs;
            selectedIndex = 0;
			// setup job display
            for ( int i = 0; i < total; i++ ) {
                // The candidate whose column 13 is 0 becomes the first selection. If several have
                // it the last one wins, and if none has it index 0 stays.
                if ( jobPositions[i] == 0 ) {	//位置比较重要,第0个为中心对象
					selectedIndex = i;
				}

                itemViews[i] = new HeroPlayer();
                // Each view is set up from column 4 and placed at the screen's horizontal centre,
                // 160 down.
                itemViews[i].setView(jobData[i][4], null, 3);
                itemRows[i] = jobData[i][9];
                //设置默认位置
                itemViews[i].relX = MainGame.getScreenWidth() >> 1;
                itemViews[i].relY = centerX;
                //设置转职提示
                if ( jobData[i][21] >= 0 ) {
                    // An effect is created only when column 21 is non-negative; it plays column
                    // 22's animation, anchored at the same default spot.
                    itemEffects[i] = Animator.obtain();
                    itemEffects[i].setData(SpriteCache.loadSprite(jobData[i][21]));
                    itemEffects[i].play(jobData[i][22], -1);
                    itemEffects[i].setAnchor(MainGame.getScreenWidth() >> 1, centerX);
                }
            }
            // Only the selected view gets its own row now; the others keep what setView gave them
            // until the first navigation sets them to row 3.
            itemViews[selectedIndex].renderer.setAnimation(itemRows[selectedIndex]);
			targetJob = jobData[selectedIndex][20];

		} else {	// display a notification and quit
            MainGame.showMessage("暂时没有新的职业可供转职！", 1000);
            // With no candidates, applyViewDef closes the screen at once and undoes the
            // registration made above.
            applyViewDef();
		}
	}
	
	@Override
	public final boolean handleEvent(Event event) {
	    switch ( event.getType() ) {
			// key press	
			case 2: {
				final int[] data = event.getParams();
				final int which = data[1];
	    		// Only parameters whose first entry is 1 are handled, and only in phases 1 and 2;
	    		// phase 3 ignores keys.
	    		if ( data[0] == 1 ) {
	    			switch ( getLastEvent() ) {
						case 1: {
                            if ( (which & 0x80000) != 0 ) { // quit screen
								applyViewDef();
                            } else if ( (which & 0x408) != 0 ) { // navigate left
                                final int prev = selectedIndex;
                                // Adding the length before subtracting keeps the modulo
                                // non-negative; for example, 3 jobs at index 0 move to (0+3-1)%3 =
                                // 2.
                                selectedIndex = (prev + itemIds.length - 1) % itemIds.length;

	    			            // The selected view plays its own row and every other view plays
	    			            // row 3; with a single job nothing changes.
	    			            if ( itemIds.length > 1 ) {
                                    Sprite[] arr = itemViews;
                                    for ( int i = itemIds.length -1; i >= 0; i-- ) {
                                        int row = (i == selectedIndex) ? itemRows[i] : 3;
                                        arr[i].renderer.setAnimation(row);
                                    }
                                }
                                targetJob = jobData[selectedIndex][20];
                            } else if ( (which & 0x1010) != 0 ) { // navigate right
                                final int prev = selectedIndex;
                                // Moving right wraps too: index 2 of 3 gives (2+3+1)%3 = 0.
                                selectedIndex = (prev + itemIds.length + 1) % itemIds.length;

                                if ( itemIds.length > 1 ) {
                                    Sprite[] arr = itemViews;
                                    for ( int i = itemIds.length -1; i >= 0; i-- ) {
                                        int row = (i == selectedIndex) ? itemRows[i] : 3;
                                        arr[i].renderer.setAnimation(row);
                                    }
                                }
                                targetJob = jobData[selectedIndex][20];
                            } else if ( (which & 0x40820) != 0 ) { // select job
                                // confirm updating the job
                                MainGame.openPopupMenu(68, -1);

								MenuScreen uiData = MainGame.popupMenu;
								uiData.setFirstItemValue(itemIds[selectedIndex]);

								StringBuffer sb = new StringBuffer();
								sb.append("转职").append(TextTable.getText(targetJob)).append("?");
								uiData.setTitle(sb.toString());
							}
							break;
						}
						case 2: {
                            // In phase 2 only this key closes the screen.
                            if ( (which & 0x40000) != 0 ) { // quit the screen
								applyViewDef();
							}
							break;
						}
					}
				}
				break;
			}
		}
		
		return true;
	}
	
	@Override
	public final void applyViewDef() {
		// Status 16 guards the teardown, so a second call does nothing.
		if ( hasStatus(16) ) {	// disable the panel
			setStatusFlag(16, false);
			isOpen = false;

			// reset display mode
            MainGame.setButtons(11, 12, true);
			
			// disable event handling
			Event.unregister(this);
			
			// reset pointers and flags
			itemEffects = null;

			// free unused image data
            if ( itemIds != null ) {
				// itemViews is walked with itemIds' length, since open allocates both with the
				// same count.
				for ( int i = itemIds.length - 1; i >= 0; i-- ) {
					itemViews[i].reset();
					itemViews[i] = null;
				}
			}
			
			itemViews = null;
			itemRows = null;
			itemIds = null;

			// free the job data
			if ( jobData != null ) {
				for ( int i = jobData.length - 1; i >= 0; i-- ) {
					jobData[i] = null;
				}
				
				jobData = null;
			}
			
			// finish
			active = false;
			
			// free
			if ( jobNames != null ) {
				for ( int i = jobNames.length - 1; i >= 0; i-- ) {
					jobNames[i] = null;
				}
				
				jobNames = null;
			}

			if ( jobNameGlyphs != null ) {
				for ( int i = jobNameGlyphs.length - 1; i >= 0; i-- ) {
					jobNameGlyphs[i] = null;
				}

				jobNameGlyphs = null;
			}
		}
	}	
	
	@Override
	public final void draw() {
		// Nothing is drawn unless status 16 is set.
		if ( hasStatus(16) ) {
			// clear the screen
			MainGame.setColor(0);
            MainGame.fillScreenRect(0, 0, MainGame.getScreenWidth(), MainGame.getScreenHeight());

			// draw animator
			final int phase = getLastEvent();
			switch ( phase ) {
				// Phases 1 and 3 share the browsing layout; phase 3 adds the fade on top of it.
				case 1:
				case 3: {
					// draw panel
					drawJobPanel();
					
					// draw the jobs
                    int midX = offsetX + slotOffC;	//默认
                    // Every job view is placed at the vertical position slotW (155).
                    int y = slotW;					//默认
                    // Layouts exist only for 1, 2 or 3 candidates. With more, no job views are
                    // drawn and midX stays at the default slot.
                    switch ( itemIds.length ) {
	                    case 1: {		//只有一个
                            midX = offsetX + slotOffE;
                            if ( popup != null ) {
                                popup.getData().paintFrameAt(-1, midX, popupY);
                            } else {
		                        itemViews[selectedIndex].relX = midX;
	                            itemViews[selectedIndex].relY = y;
	                            itemViews[selectedIndex].updateView();
	                            itemViews[selectedIndex].drawFrame();
	                        }
	                        break;
	                    }	
	                    case 2: {		//有两个选项
                            final int leftX = offsetX + slotOffB;
                            final int rightX = offsetX + slotOffC;
                            // With two jobs, index 0 goes to the left slot and index 1 to the
                            // right one.
                            midX = (selectedIndex == 0) ? leftX : rightX;
                            if ( popup != null ) {
                                popup.getData().paintFrameAt(-1, midX, popupY);
							} else {
	                            // set the positions of the other jobs
	                            for ( int i = itemIds.length - 1; i >= 0; i-- ) {
		                            // Walking down from the last index draws the unselected views
		                            // first, so the selected one is painted last and on top. The
		                            // break at a selected index 0 falls on the loop's final step
		                            // anyway.
		                            if ( selectedIndex != i ) {
		                                final int tempX = (i == 1) ? rightX : leftX;
	            		                itemViews[i].relX = tempX;
		    		                    itemViews[i].relY = y;
	            		                itemViews[i].updateView();
	            		                itemViews[i].drawFrame();
								    } else if ( i == 0 ) {
		    			                break;
									}
								}

	            		        // draw the current job
		                        itemViews[selectedIndex].relX = midX;
	            		        itemViews[selectedIndex].relY = y;
	            		        itemViews[selectedIndex].updateView();
	            		        itemViews[selectedIndex].drawFrame();
	                        }
	                        break;
	                    }
	                    case 3: {	//有三个选项			
                            final int leftX = offsetX + slotOffF;
                            final int midXX = offsetX + slotOffD;
                            final int rightX = offsetX + slotOffG;
                            // With three jobs, indices 0, 1 and 2 map to the left, middle and
                            // right slots.
                            midX = (selectedIndex == 0) ? leftX : (selectedIndex == 1) ? midXX : rightX;
                            for ( int i = itemIds.length - 1; i >= 0; i-- ) {
		                        if ( selectedIndex != i ) {
	            		            int tempX;
								    if ( i == 1 ) {
	            		                tempX = midXX;
	            		            } else if ( i == 2 ) {
	            		                tempX = rightX;
	            		            } else {
		            		            tempX = leftX;
	            		            }

	            		            itemViews[i].relX = tempX;
		    		                itemViews[i].relY = y;
	            		            itemViews[i].updateView();
	            		            itemViews[i].drawFrame();
								} else if ( i == 0 ) {
		    			            break;
								}
	                        }

	    			        // draw the current job
	            		    itemViews[selectedIndex].relX = midX;
	            		    itemViews[selectedIndex].relY = y;
	            		    itemViews[selectedIndex].updateView();
	            		    itemViews[selectedIndex].drawFrame();
	            		    break;
	            		}
                    }
                    
                    // With more than one candidate, imageBank is advanced by the frame time and
                    // drawn anchored at the selected job's x and at height centerY.
                    if ( itemIds.length > 1 ) {
                        imageBank.update(Display2.frameDelta);
                        imageBank.setAnchor(midX, centerY);
                        imageBank.paint();
                    }

    				// update transition effect
					if ( phase == 3 ) {
						// set display mode
            			MainGame.setButtons(-1, -1, false);
						
						// set the fade colour
                        MainGame.fillTileImage((alpha << 24) | colorWhite);
						
						// cover the screen with it
                        MainGame.drawTiledRegion(GameEngine.graphics2, 0, 0, MainGame.getScreenWidth(), MainGame.getScreenHeight());

						// increment alpha
                        if ( alpha < alphaMax ) {
							// increment fade
                            alpha += MainGame.fixedRound(fadeStep * MainGame.frameDelta);

							// clamp alpha
                            if ( alpha > alphaMax ) {
                                // Each frame, alpha rises by fadeStep times frameDelta, rounded
                                // from fixed point, and is capped at 255. It forms the top byte of
                                // the white fill, so 128 gives 0x80FFFFFF.
                                alpha = alphaMax;
							}
						}

                        // Once the hold timer is running, it counts down by frameDelta; reaching 0
                        // switches to phase 2.
                        if ( fadeTimer > 0 ) {
							// decrement timer
                            fadeTimer -= MainGame.frameDelta;
							
							// check if timer has expired
                            if ( fadeTimer <= 0 ) {
								fadeTimer = 0;
								
								// switch to the result phase
								setLastEvent(2);
								// Leaves the phase case straight after the switch, skipping the
								// restart check below.
								break;
							}
						}
						
						// The hold of 1500 starts only once alpha is at full white and no timer is
						// running.
						if ( fadeTimer == 0 && alpha == alphaMax ) {
                            fadeTimer = fadeTimeMs;
						}
					}
					break;
				}
				// Phase 2 draws the panel with its success text and the chosen view at its last
				// position.
				case 2: {
					// draw panel
					drawJobPanel();
					
					// draw the chosen job
					itemViews[selectedIndex].updateView();
					itemViews[selectedIndex].drawFrame();
					break;
				}
			}
		}
	}

	public final boolean isActive() {
		return active;
	}

	/**
	 * Sets up the given phase.
	 */
	@Override
	public final void setLastEvent(int scene) {
		// Phase 2 sets the result buttons, and phase 3 resets the fade state; the base class
		// records the phase afterwards.
		switch ( scene ) {
			case 2: {
				MainGame.setButtons(3, -1, true);
				break;
			}
			case 3: {
				alpha = 0;
                // fadeStep is 255 in fixed point divided by 1000, so alpha gains about 255 over
                // 1000 units of frameDelta.
                fadeStep = MainGame.intToFixed(alphaMax) / durationMs;
				fadeTimer = 0;
				break;
			}
			default: {
				break;
			}
		}
		
		super.setLastEvent(scene);
	}
}
