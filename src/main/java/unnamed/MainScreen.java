/*
 * Runs the game's menu as one screen whose current sub-state is a short tag string held in
 * screenName: splash, main menu, sound panel, help pages, group and level lists, high scores, and
 * several yes/no prompts. setScreen takes the text of each incoming Message as the new tag. It
 * calls leaveState for the old tag and enterState for the new one, and these two reload the shared
 * DialogBox optionList and the soft keys. handleKey and handleCommand branch on the same tag. Each
 * either posts another menu tag back to the host, or posts a game-start, login or upload request
 * and finishes the screen. loadResources must run before any state that paints sprites, and
 * releaseResources nulls almost every field.
 */
package unnamed;

import com.al.tokiohotel.TokioHotelMIDlet;

import java.util.Random;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;

public final class MainScreen extends Screen
{
	/**
	 * Public and static so other code can name these two states; most of the other tags are
	 * instance fields, and releaseResources nulls them.
	 */
	public static String mainMenuTag = "mm";
	public static String highScoreTag = "hs";
	/**
	 * This is the only entry of screenNames, so it is the state used when the constructor gets a
	 * null tag, and the tag for which releaseResources frees the splash sprites.
	 */
	private String splashTag = "sp";
	private String aboutTag = "ab";
	private String infoTag = "in";
	private String helpTag = "hp";
	private String glossaryTag = "gl";
	private String howToPlayTag = "htp";
	private String fhTag = "fh";	
	private String soundTag = "st";
	private String arcadeTag = "ar";
	private String lsTag = "ls";
	private String playAgainTag = "ays";
	private String rayTag = "ray";
	private String snfTag = "snf";
	private String intTag = "int";
	/**
	 * Localized strings and wrapped line arrays, filled by loadResources from the -menu and -help
	 * bundles and nulled again in releaseResources.
	 */
	private String soundLabel;
	private String[] infoLines;
	private String[] aboutLines;
	private String[] intLines;
	private String[] helpLabels;
	private String[] helpCodes;
	private String playAgainText;
	private String rayText;
	private String[] gameNames;
	private String levelText;
	private String nameText;
	private String topScoreText;
	private String rankText;
	/**
	 * Per row, the order of main-menu option codes that handleKey's switch acts on, with navIndex
	 * as the position in the row chosen by mapRow. Row 0 (firstRun) has seven entries and leaves
	 * out code 0, so it offers no direct game start; row 1 has eight.
	 */
	private byte navMap[][] = {
			{
				1, 2, 3, 4, 5, 6, 7
			}, {
				0, 1, 2, 3, 4, 5, 6, 7
			}
		};
	/**
	 * Cursor frame for each navMap position, with the same shape as navMap. The frame depends only
	 * on the option code: code 1 shows frame 0, code 0 shows frame 1, and codes 2 to 7 show the
	 * frame of the same number.
	 */
	private byte navRows[][] = {
			{
				0, 2, 3, 4, 5, 6, 7
			}, {
				1, 0, 2, 3, 4, 5, 6, 7
			}
		};
	/**
	 * Sound screen entries. Code 1 toggles vibrationOn, and code 2 opens the reset-progress
	 * confirmation.
	 */
	private byte soundModes[] = {
			1, 2
	};	
	/**
	 * Base cursor frames for the sound panel; updateMenuValues reads only entries 1 and 2.
	 */
	private byte menuValues[] = {
		8, 10, 12, 13
	};
	/**
	 * Cursor frame per sound entry, sized to soundModes and indexed by soundIndex in paintSlider.
	 */
	private int menuOptionIndex[] = new int[soundModes.length];
	private String screenName;
	private String screenNames[];	
	/**
	 * 0 while the host reports firstRun, else 1; selects the row of navMap and navRows.
	 */
	private byte mapRow;
	private int navIndex;	
	private byte soundIndex;
	private int gameIndex;
	private int pickedIndex;
	/**
	 * The host's infoBar, not a private dialog: every text, list and table state loads its content
	 * into it, and leaveState and releaseResources reset it.
	 */
	private DialogBox optionList;
	private SoundManager musicControl;	
	private Sprite bgSprite;
	private Sprite frameSprite;
	private Sprite buttons[];	
	/**
	 * Counts 0 to 8 in updateState while the splash shows. renderScreen draws the third button
	 * only when blinkTick % 8 <= 4, so it is visible at counts 0 to 4 and 8, which is 6 of every 9
	 * ticks.
	 */
	private int blinkTick;
	private int topY = 30;
	private String pendingText = null;
	private Sprite spinner;
	private int spinIndex;
	private Sprite checkBox;
	private Sprite panelSprite;
	private Sprite cursorSprite;
	private Sprite titleSprite;	
	/**
	 * Pixel rows: panelY places the menu panel, and buttonY[i] places buttons[i].
	 */
	private int panelY = 175;
	private int buttonY[] = {
			145, 180, 165
		};	
	/**
	 * Frames of the two arrow boxes drawn by paintSlider. Key -3 lights index 0 and key -4 lights
	 * index 1, and handleKeyRelease clears both.
	 */
	private byte checkState[] = {
		0, 0
	};
	/**
	 * Horizontal shift of the menu panels: 0 shows the main menu and -width shows the sound panel.
	 * While transitioning is true, handleKey and handleCommand drop all input; updateState clears
	 * the flag when the slide reaches either end.
	 */
	private int slideOffset;
	private boolean transitioning;
	
	
	/**
	 * Starts in the given tag, or in the splash tag when tag is null, and picks the navMap row
	 * from the host's firstRun flag. The host is cast to GameCanvas here and throughout, so it
	 * must be one.
	 */
	public MainScreen(AppCanvas appcanvas, String tag)
	{
		super("cup", null, null, appcanvas);
		buttons = new Sprite[3];
		screenNames = (new String[] {
				splashTag
		});
		if(tag == null)
			tag = screenNames[0];
		screenName = tag;		
		mapRow = ((GameCanvas)appcanvas).firstRun ? (byte)0 : (byte)1;
		optionList = ((GameCanvas)appcanvas).infoBar;
		musicControl = new SoundManager();
	}

    /**
     * Loads only what the starting tag needs, moving loadProgress toward 100, and then enters that
     * state. There are four load sets: splash, WAP link, REQUEST_AI intro, and main menu or high
     * scores; any other tag loads nothing before enterState. Exceptions from bundle loading are
     * swallowed, which leaves text fields null. In the main-menu branch, a failure also skips
     * every sprite load after the failing call.
     */
    public final void loadResources()
    {
        Messages messages;
        messages = Messages.getInstance();
        if(screenName.equals(screenNames[0])) {
        	
	        frameSprite = ((GameCanvas)host).loadSpriteSimple("003", ".jpg");	    
	        bgSprite = ((GameCanvas)host).loadSpriteSimple("060", ".png");	        	      
	        super.loadProgress = 20;
	        
	        buttons[0] = ((GameCanvas)host).loadSpriteSimple("009", ".png");
	        // Centred horizontally: with a 240-pixel-wide host and a 100-pixel sprite, x = 70.
	        buttons[0].setPosition((host.getWidth() - buttons[0].width) / 2, buttonY[0]);
	        for(int i = 1; i < buttons.length; i++) {
				// Buttons 1 and 2 come from resources whose names are "0" followed by 52 + i, so
				// "053" and "054".
				buttons[i] = ((GameCanvas)host).loadSpriteSimple((new StringBuffer("0")).append(52 + i).toString(), ".png");
				buttons[i].setPosition((host.getWidth() - buttons[i].width) / 2, buttonY[i]);
	        }
	        super.loadProgress = 40;        
			try
			{
				messages.load(((GameCanvas)host).language, "-menu");
				soundLabel = messages.get("SOUND");
				messages.clear();
			}
			catch(Exception exception1)
			{
			}
        }
        else if(screenName.equals(GameCanvas.REQUEST_WAP_LINK)) {
        	// Picks one spinner frame at random for this visit; renderScreen sets that same frame
        	// on every paint.
        	Random random = new Random(System.currentTimeMillis());
			spinner = ((GameCanvas)host).loadSprite("310", ".png", 2, 2);
			spinIndex = Math.abs(random.nextInt()) % spinner.getFrameCount();
        	
        }
        else if(screenName.equals(GameCanvas.REQUEST_AI)) {
        	try{
        		titleSprite = ((GameCanvas)host).loadSprite("059", ".png", 1, 2);	   
        		messages.load(((GameCanvas)host).language, "-menu");  
	        	// The intro text is stored as lines wrapped to MENU_AREA[2], ready for
	        	// optionList.setLines.
	        	intLines = ((GameCanvas)host).imageFont.wrapText(messages.get("INT"), GameCanvas.MENU_AREA[2]);
	        	messages.clear();
        	}
			catch(Exception exception1)
			{
			}
        }
        else if(screenName.equals(mainMenuTag) || screenName.equals(highScoreTag)) {	        	

        	try
			{
				messages.load(((GameCanvas)host).language, "-menu");
				
				// The about text ends with the MIDlet-Version attribute of the application
				// descriptor, joined by a single space.
				aboutLines = ((GameCanvas)host).imageFont.wrapText((new StringBuffer()).append(messages.get("AC")).append(" ").append(host.midlet.getAppProperty("MIDlet-Version")).toString(), GameCanvas.MENU_AREA[2]);
				infoLines = ((GameCanvas)host).imageFont.wrapText(messages.get("IN"), GameCanvas.MENU_AREA[2]);
				intLines = ((GameCanvas)host).imageFont.wrapText(messages.get("INT"), GameCanvas.MENU_AREA[2]);
				playAgainText = messages.get("AYS");
				rayText = messages.get("RAYS");
				// One name per group in codeLengths, read from the keys GN1, GN2 and so on, so the
				// bundle needs as many GN keys as codeLengths has entries.
				gameNames = new String[GameCanvas.codeLengths.length];
				for(int j = 0; j < gameNames.length; j++)
					gameNames[j] = messages.get((new StringBuffer("GN")).append(String.valueOf(j + 1)).toString());
				levelText = messages.get("R");
				nameText = messages.get("PN");
				topScoreText = messages.get("TS");
				rankText = messages.get("RK");
				messages.clear();
				
				super.loadProgress = 20;
				
				//help and glossary labels and codes
				messages.load(((GameCanvas)host).language, "-help");
				helpLabels = new String[3];
				helpCodes = new String[3];
				helpLabels[0] = messages.get("G");
				helpLabels[1] = messages.get("HTP");
				helpLabels[2] = messages.get("FH");
				helpCodes[0] = messages.get("GC");
				helpCodes[1] = messages.get("HTPC");
				helpCodes[2] = messages.get("FHC");
				messages.clear();
				
				super.loadProgress = 40;
				
				frameSprite = ((GameCanvas)host).loadSpriteSimple("003", ".jpg");
				panelSprite = ((GameCanvas)host).loadSpriteSimple("005", ".png");
				checkBox = ((GameCanvas)host).loadSprite("006", ".png", 1, 2);
				cursorSprite = ((GameCanvas)host).loadSprite("055", ".png", 1, 14);
				
				buttons[0] = ((GameCanvas)host).loadSpriteSimple("009", ".png");
				buttons[0].setPosition((host.getWidth() - buttons[0].width) / 2, buttonY[0]);
				titleSprite = ((GameCanvas)host).loadSprite("059", ".png", 1, 2);
				((GameCanvas)host).infoBar.overlay = ((GameCanvas)host).loadSprite("056", ".png", 1, 9);
			}
			catch(Exception exception1)
			{
			}
			        
			
			super.loadProgress = 60;
			
			//load sound
			musicControl.loadSound(pendingText, null, true);
			musicControl.playSound(pendingText, -1);

			super.loadProgress = 80;
        }
    	
        // The starting state is entered only after its text and sprites exist, because enterState
        // hands them to optionList and titleSprite.
        enterState(screenName);
        updateMenuValues();
        super.loadProgress = 100;
    }

	
	
    /**
     * Sets up optionList content and soft keys for a tag, and each branch returns after its own
     * setup. The splash and snf tags need nothing, and the main menu only re-reads firstRun into
     * mapRow. Yes/no prompts and the link screen get CODE_Y and CODE_N. The help subpages and
     * level list add CODE_B as the second key. Every other page gets only CODE_M.
     */
    private void enterState(String s)
    {
    	updateMenuValues();
    	
    	if(s.equals(snfTag))
    		return;
    	
        if(s.equals(splashTag))
            return;

        if(s.equals(mainMenuTag)) {        	
        	mapRow = ((GameCanvas)host).firstRun ? (byte)0 : (byte)1;
        	return;
        }    
        
        if(s.equals(playAgainTag)) {
        	optionList.setText(playAgainText, GameCanvas.MENU_AREA, GameCanvas.SCROLL_BAR, false);
			setSoftKeys(GameCanvas.CODE_Y, GameCanvas.CODE_N);
			return;
        }
        
        if(s.equals(rayTag)) {
        	optionList.setText(rayText, GameCanvas.MENU_AREA, GameCanvas.SCROLL_BAR, false);
			setSoftKeys(GameCanvas.CODE_Y, GameCanvas.CODE_N);
			return;
        }        
        
        if(s.equals(infoTag)) {
			// titleSprite has two frames: frame 0 heads the info page and frame 1 heads the intro
			// pages; both are centred at topY.
			titleSprite.setPosition(host.getWidth() / 2 - titleSprite.width / 2, topY);
			titleSprite.setFrame(0);
			optionList.setLines(infoLines, GameCanvas.MENU_AREA, GameCanvas.SCROLL_BAR, false);
			setSoftKeys(GameCanvas.CODE_M, null);
			return;
        }
        
        // REQUEST_AI and intTag share the same intro page. They differ only in handleKey, where
        // the first logs in on any key and the second uploads the record on -5.
        if(s.equals(GameCanvas.REQUEST_AI) || s.equals(intTag)) {
			titleSprite.setPosition(host.getWidth() / 2 - titleSprite.width / 2, topY);
			titleSprite.setFrame(1);
			optionList.setLines(intLines, GameCanvas.MENU_AREA, GameCanvas.SCROLL_BAR, false);
			setSoftKeys(GameCanvas.CODE_M, null);
        	return;
        }
        
        if(s.equals(aboutTag)) {        	
            optionList.setLines(aboutLines, GameCanvas.MENU_AREA, GameCanvas.SCROLL_BAR, false);
            setSoftKeys(GameCanvas.CODE_M, null);
            return;
        }
        
        if(s.equals(helpTag)) {
        	optionList.setList(helpLabels, GameCanvas.MENU_AREA, GameCanvas.LIST_ROW, GameCanvas.SCROLL_BAR, true);
            setSoftKeys(GameCanvas.CODE_M, null);
            return;
        }
        
        if(s.equals(glossaryTag)) {
			optionList.setText(helpCodes[0], GameCanvas.MENU_AREA, GameCanvas.SCROLL_BAR, false);
			setSoftKeys(GameCanvas.CODE_M, GameCanvas.CODE_B);
			return;
        }
        
        if(s.equals(howToPlayTag)) {
        	optionList.setText(helpCodes[1], GameCanvas.MENU_AREA, GameCanvas.SCROLL_BAR, false);
			setSoftKeys(GameCanvas.CODE_M, GameCanvas.CODE_B);
			return;
        }

        if(s.equals(fhTag)) {
        	optionList.setText(helpCodes[2], GameCanvas.MENU_AREA, GameCanvas.SCROLL_BAR, false);
			setSoftKeys(GameCanvas.CODE_M, GameCanvas.CODE_B);
			return;
        }
               
        
        if(s.equals(soundTag)) {
        	soundIndex = 0;
        	setSoftKeys(GameCanvas.CODE_M, null);
        	return;
        }
        
        if(s.equals(arcadeTag)) {
        	optionList.setList(gameNames, GameCanvas.MENU_AREA, GameCanvas.LIST_ROW, GameCanvas.SCROLL_BAR, true);
        	setSoftKeys(GameCanvas.CODE_M, null);
        	return;
        }
        
        if(s.equals(lsTag)) {
        	// One row per level of the chosen group: for a group of length 3, the rows read
        	// levelText followed by 1, 2 and 3.
        	String labels[] = new String[GameCanvas.codeLengths[gameIndex]];
            for(int i = 0; i < labels.length; i++)
                labels[i] = (new StringBuffer()).append(levelText).append(" ").append(String.valueOf(i + 1)).toString();	                    
            optionList.setList(labels, GameCanvas.MENU_AREA, GameCanvas.LIST_ROW, GameCanvas.SCROLL_BAR, true);
            setSoftKeys(GameCanvas.CODE_M, GameCanvas.CODE_B);
            return;
        }
        
        if(s.equals(highScoreTag)) {
            optionList.setTable(GameCanvas.highScoreEntries, GameCanvas.TABLE_AREA, GameCanvas.SCROLL_BAR);
            setSoftKeys(GameCanvas.CODE_M, null);
            return;
        }
        if(s.equals(GameCanvas.REQUEST_WAP_LINK)) {
        	optionList.setLink(GameCanvas.wapLink);
        	setSoftKeys(GameCanvas.CODE_Y, GameCanvas.CODE_N);
        	return;
        }
    }

    /**
     * Advances the per-tick animation. On the splash it steps the blink counter. On the sound tag
     * the offset falls by 20 per call until it reaches -width, and on the main menu it rises by 20
     * until 0. Reaching either end clears transitioning. With width 240 a slide takes 12 calls;
     * with 176 the ninth step gives -180, which is pinned to -176.
     */
    public final void updateState()
    {
        if(screenName.equals(splashTag)) {
            blinkTick++;
            if(blinkTick > 8)
                blinkTick = 0;
            return;
        }
        if(screenName.equals(soundTag)) {
            if(slideOffset > -host.getWidth()) {
                slideOffset -= 20;
                if(slideOffset <= -host.getWidth()) {
                    slideOffset = -host.getWidth();
                    transitioning = false;
                }
            }
        } else
        if(screenName.equals(mainMenuTag) && slideOffset < 0) {
            slideOffset += 20;
            if(slideOffset >= 0) {
                slideOffset = 0;
                transitioning = false;
            }
        }
    }
    
    /**
     * With vibration on, the first sound entry shows frame menuValues[1] = 10, and with it off
     * frame 11; the second entry always shows 12.
     */
    private void updateMenuValues() {
    	menuOptionIndex[0] = ((GameCanvas)host).vibrationOn ? menuValues[1] : menuValues[1]+1;
        menuOptionIndex[1] = menuValues[2];
    }

    /**
     * Dispatches a key by the current tag, and within this method only keys[0] is examined. All
     * keys are dropped while a slide runs, so the panel reaches its end before new input counts.
     */
    public final void handleKey(int keys[])
    {
        if(transitioning)
            return;
        // Any key on the splash requests the main menu as a new screen and finishes this one.
        if(screenName.equals(splashTag)) {
        	//main screen
			host.post(Message.create(GameCanvas.REQUEST_CUP, new byte[][] { mainMenuTag.getBytes() }));
			host.finish(name);
        }
        else
        if(screenName.equals(mainMenuTag)) {
            // Key -3 steps back through navMap[mapRow], wrapping from 0 to the last entry (6 in
            // row 0, 7 in row 1), and lights the left arrow box.
            if(keys[0] == -3) {
                if(navIndex > 0)
                    navIndex--;
                else
                    navIndex = navMap[mapRow].length - 1;
                checkState[0] = 1;
                checkState[1] = 0;
                return;
            }
            if(keys[0] == -4) {
                if(navIndex < navMap[mapRow].length - 1)
                    navIndex++;
                else
                    navIndex = 0;
                checkState[0] = 0;
                checkState[1] = 1;
                return;
            }
            if(keys[0] == -5) {
            	// Acts on the option code at the cursor rather than on its position, so each case
            	// behaves the same in either row.
            	switch(navMap[mapRow][navIndex]) {
            		case 0: {
            			// Starts the game at the host's current codeSteps row with the flag false
            			// and the host's credits. The four byte arrays are packed into one
            			// REQUEST_MG message, and the menu finishes.
            			byte data[][] = new byte[4][0];
            			data[0] = String.valueOf(GameCanvas.codeSteps[GameCanvas.stepIndex][0]).getBytes();
            			data[1] = String.valueOf(GameCanvas.codeSteps[GameCanvas.stepIndex][1]).getBytes();
            			data[2] = Message.flagBytes(false);
            			data[3] = String.valueOf(((GameCanvas)host).credits).getBytes();	//credits
                        host.post(new Message(2, GameCanvas.REQUEST_MG, Message.pack(data), null));
                        host.finish(name);
                        break;
            		}
            		// On first run the info page opens directly; otherwise the play-again prompt
            		// comes first.
            		case 1: {
            			if(!((GameCanvas)host).firstRun)
                            host.post(new Message(2, GameCanvas.REQUEST_CUP, playAgainTag.getBytes(), new String[] { name }));
                        else
                            host.post(new Message(2, GameCanvas.REQUEST_CUP, infoTag.getBytes(), new String[] { name }));
            			break;
            		}
	            	case 2: {
	            		// With a single group, the group list is skipped and the level list opens
	            		// for group 0.
	            		if(GameCanvas.codeLengths.length == 1) {
	            			gameIndex = 0;
                            host.post(new Message(2, GameCanvas.REQUEST_CUP, lsTag.getBytes(),
	                                    new String[] {
	                                        name
	                                    }));
	            			break;
	            		}
	                    host.post(new Message(2, GameCanvas.REQUEST_CUP, arcadeTag.getBytes(), new String[] { name }));
	            		break;
	            	}
	            	case 3: {
	            		// The first choice sets the host's dirty flag and shows the intro page.
	            		// Once dirty is set, choosing again uploads straight away through
	            		// sendRecord, which also finishes the screen.
	            		if(!((GameCanvas)host).dirty) {
                            ((GameCanvas)host).dirty = true;
                            host.post(new Message(2, GameCanvas.REQUEST_CUP, intTag.getBytes(), new String[] { name }));
		            	}
	            		else {
	            			sendRecord();
	            			break;
	            		}
	            		break;
	            	}
	            	case 4: {
            			// Set before posting, so input stays blocked until updateState() finishes the
            			// slide.
            			transitioning = true;
                        host.post(new Message(2, GameCanvas.REQUEST_CUP, soundTag.getBytes(), new String[] { name }));
	            		break;
                    }
                    case 5: {
                    	host.post(new Message(2, GameCanvas.REQUEST_CUP, helpTag.getBytes(), new String[] { name }));
	            		break;
                    }
                    case 6: {
                        host.post(new Message(2, GameCanvas.REQUEST_CUP, aboutTag.getBytes(), new String[] { name }));
	            		break;
                    }
                    // Asks the MIDlet to exit the application.
                    case 7: {
                    	((TokioHotelMIDlet)host.midlet).exitApp();
                    	break;
                    }
                       
            	}
                
                return;
            }
        } else 
        	if(screenName.equals(soundTag)) {
            	if(keys[0] == -3) {
                // Cycles soundIndex over the sound entries with wrap-around: with two entries, 0
                // goes back to 1 and 1 goes forward to 0.
                soundIndex = soundIndex != 0 ? (byte)(soundIndex - 1) : (byte)(soundModes.length - 1);
                return;
            }
            if(keys[0] == -4) {
                soundIndex = soundIndex != soundModes.length - 1 ? (byte)(soundIndex + 1) : 0;
                return;
            }
            if(keys[0] == -5) {
                // Code 2 only opens the reset prompt and leaves the settings alone. Any other code
                // flips its setting, then writes both the sound and vibration flags and commits
                // them, so the stored pair matches memory after each toggle.
                if(soundModes[soundIndex] == 2) {
                	host.post(new Message(2, GameCanvas.REQUEST_CUP, rayTag.getBytes(), new String[] {name}));
                }
                else {
                    if(soundModes[soundIndex] == 0) {
                        // Code 0 flips the global sound flag, then starts or stops the music to
                        // match the new value.
                        SoundManager.setSoundEnabled(!musicControl.isSoundEnabled());
                        if(musicControl.isSoundEnabled())
                            musicControl.playSound(pendingText, -1);
                        else
                            musicControl.stopAll(true);
                    } else
                    if(soundModes[soundIndex] == 1)
                        ((GameCanvas)host).vibrationOn = !((GameCanvas)host).vibrationOn;
                    ((GameCanvas)host).putSettingInt(GameCanvas.KEY_SO, musicControl.isSoundEnabled() ? 1 : 0);
                    ((GameCanvas)host).putSettingInt(GameCanvas.KEY_VO, ((GameCanvas)host).vibrationOn ? 1 : 0);
                    ((GameCanvas)host).commitSettings();
                }
                // Refreshes the cursor frames so the sound panel shows the new vibration state on
                // the next paint.
                updateMenuValues();
                return;
            }
        } else
        if(screenName.equals(aboutTag) || screenName.equals(glossaryTag) || screenName.equals(howToPlayTag) || screenName.equals(fhTag)  || screenName.equals(highScoreTag)) {
            optionList.handleKeys(keys);
            return;
        }  else 
        if(screenName.equals(helpTag)) {
            optionList.handleKeys(keys);
            // optionList takes the key first, so selectedIndex is current before the -5 check;
            // indices 0 to 2 follow the order of helpLabels and helpCodes.
            if(keys[0] == -5)
            	if(optionList.selectedIndex == 0)
                    host.post(new Message(2, GameCanvas.REQUEST_CUP, glossaryTag.getBytes(), new String[] { name }));
            	else if(optionList.selectedIndex == 1)
                    host.post(new Message(2, GameCanvas.REQUEST_CUP, howToPlayTag.getBytes(), new String[] { name }));
            	else if(optionList.selectedIndex == 2)
                    host.post(new Message(2, GameCanvas.REQUEST_CUP, fhTag.getBytes(), new String[] { name }));
            
        } else
        if(screenName.equals(arcadeTag)) {
            optionList.handleKeys(keys);
            if(keys[0] == -5) {
                // Remembers the group, which enterState reads to size the level list.
                gameIndex = optionList.selectedIndex;
                host.post(new Message(2, GameCanvas.REQUEST_CUP, lsTag.getBytes(), new String[] { name }));
                return;
            }
        } else
        if(screenName.equals(lsTag)) {
        	optionList.handleKeys(keys);
            if(keys[0] == -5) {
                pickedIndex = optionList.selectedIndex;
                // Unless isCellMarked reports the cell for this group's type and the picked level,
                // -5 does nothing.
                if(!((GameCanvas)host).isCellMarked(GameCanvas.codeTypes[gameIndex], pickedIndex))
                    return;
                // Converts (group, level) into a flat codeSteps row. It sums codeLengths of every
                // group before the first one with the same id, then adds the pick. With
                // codeLengths {5,4}, gameIndex 1 and pick 2, index = 5 + 2 = 7.
                int index = 0;
                for(int typeIndex = 0; typeIndex < GameCanvas.codeTypes.length && GameCanvas.codeTypes[gameIndex] != GameCanvas.codeTypes[typeIndex]; typeIndex++)
                    index += GameCanvas.codeLengths[typeIndex];

                index += pickedIndex;
                byte data[][] = new byte[4][0];
                // Unlike the main-menu start, data[0] is the group's type id and not a codeSteps
                // value, the flag is true, and data[3] is 0 instead of the credits.
                data[0] = String.valueOf(GameCanvas.codeTypes[gameIndex]).getBytes();
                data[1] = String.valueOf(GameCanvas.codeSteps[index][1]).getBytes();
                data[2] = Message.flagBytes(true);
                data[3] = String.valueOf(0).getBytes();
                host.post(new Message(2, GameCanvas.REQUEST_MG, Message.pack(data), null));
                host.finish(name);
            }
        } else
        if(screenName.equals(infoTag)) {
            optionList.handleKeys(keys);
            if(keys[0] == -5) {
                byte data[][] = new byte[4][0];
                data[0] = String.valueOf(GameCanvas.codeSteps[0][0]).getBytes();
                data[1] = String.valueOf(GameCanvas.codeSteps[0][1]).getBytes();
                data[2] = Message.flagBytes(false);
                data[3] = String.valueOf(((GameCanvas)host).credits).getBytes();
                Message message = new Message(2, GameCanvas.REQUEST_MG, Message.pack(data), null);
                if(((GameCanvas)host).userId == Integer.MIN_VALUE) {
                    ((GameCanvas)host).pendingMessage = message;
                    host.post(Message.create(GameCanvas.REQUEST_NN, new byte[][] { String.valueOf(0).getBytes() }));
                    host.finish(name);
                } else {
                    // A registered player's new game is in progress from here, as after a login.
                    ((GameCanvas)host).resetGame(false);
                    host.post(message);
                    host.finish(name);
                }
            }
        } else
        if(screenName.equals(GameCanvas.REQUEST_AI)) {
        	// Any key here logs in. The player name is encoded as UTF-8; if the runtime rejects
        	// that encoding name, the alias UTF8 is tried, and then the platform default. The
        	// bytes are sent packed in a REQUEST_LOGIN message.
        	byte nameBytes[][] = new byte[1][];
            try
            {
                nameBytes[0] = ((GameCanvas)host).playerName.getBytes("UTF-8");
            }
            catch(Exception ex)
            {
                try
                {
                    nameBytes[0] = ((GameCanvas)host).playerName.getBytes("UTF8");
                }
                catch(Exception exception)
                {
                    nameBytes[0] = ((GameCanvas)host).playerName.getBytes();
                }
            }
            host.post(new Message(1, GameCanvas.REQUEST_LOGIN, Message.pack(nameBytes), null));
            host.finish(name);
            return;
        } 
        else if(screenName.equals(intTag)) {
          	optionList.handleKeys(keys);
          	if(keys[0] == -5) {
          		sendRecord();
          	}
        }

    }

	  /**
	   * Queues the high-score screen in pendingMessage so it can follow the record upload.
	   * highScoreSent is cleared first.
	   */
	  public final void sendRecord()
	    {
	        ((GameCanvas)host).highScoreSent = false;
	        ((GameCanvas)host).pendingMessage =  Message.create(highScoreTag, null);
	        // The upload request carries only ENTRY_ROWS as packed text, and the screen finishes
	        // right after posting it.
	        host.post(new Message(1, GameCanvas.REQUEST_HIGHSCORE, Message.pack(new byte[][] {
	            String.valueOf(GameCanvas.ENTRY_ROWS).getBytes()
	        }), null));
	        host.finish(name);	    	
	    }
    
    /**
     * Held keys add nothing, so the main-menu cursor moves one step per press.
     */
    public final void handleKeyRepeat(int keys[])
    {
    }

    /**
     * Releasing -3 or -4 on the main menu turns both arrow boxes off again, so an arrow box stays
     * lit only while its key is held.
     */
    public final void handleKeyRelease(int keys[])
    {
        if(screenName.equals(mainMenuTag) && (keys[0] == -3 || keys[0] == -4)) {
            checkState[0] = 0;
            checkState[1] = 0;
        }
    }

    /**
     * Handles soft-key commands -6 and -7 by tag. The snf prompt and the sound panel have their
     * own branches. The tags not named in the long negative test are the prompts and link screen.
     * For the named list and text pages, -6 always returns to the main menu.
     */
    public final void handleCommand(int command, String label)
    {
        if(transitioning)
            return;
        // Any command leaves for the splash: -6 first turns sound on, -7 turns it off, and any
        // other command leaves it unchanged.
        if(screenName.equals(snfTag)) {
            if(command == -6)
                SoundManager.setSoundEnabled(true);
            else
            if(command == -7)
                SoundManager.setSoundEnabled(false);
            host.post(new Message(2, GameCanvas.REQUEST_CUP, splashTag.getBytes(), new String[] { name }));
            return;
        }
        // -6 starts the slide back to the main menu and blocks input until updateState brings the
        // offset to 0; other commands do nothing here.
        if(screenName.equals(soundTag)) {
            if(command == -6) {
                transitioning = true;
                host.post(new Message(2, GameCanvas.REQUEST_CUP, mainMenuTag.getBytes(), new String[] { name }));
                return;
            }
        } else
        if(!screenName.equals(aboutTag) && !screenName.equals(helpTag) && !screenName.equals(glossaryTag) && !screenName.equals(howToPlayTag) && !screenName.equals(fhTag)  && !screenName.equals(highScoreTag) && !screenName.equals(arcadeTag) && !screenName.equals(lsTag) && !screenName.equals(infoTag) && !screenName.equals(intTag)) {
        	if(screenName.equals(rayTag)) {
        		// Every answer returns to the sound panel. -6 first erases the saved slots, the
        		// user id and the top score in memory and in settings, then resets the game.
        		if(command == -6) {
        			((GameCanvas)host).clearSlots();
        			((GameCanvas)host).userId = Integer.MIN_VALUE;
        			((GameCanvas)host).topScore = 0;

        			((GameCanvas)host).putSetting(GameCanvas.KEY_TS, String.valueOf(0));
		        	((GameCanvas)host).putSetting(GameCanvas.KEY_ID, String.valueOf(((GameCanvas)host).userId));
		        	
		        	((GameCanvas)host).resetGame(true);
        		}
        		host.post(new Message(2, GameCanvas.REQUEST_CUP, soundTag.getBytes(), new String[] { name }));
        		return;
        	}
        	if(screenName.equals(playAgainTag)) {
            	// -6 resets the game and clears the slots, then opens the info page so the next
            	// start is fresh; any other command returns to the main menu.
            	if(command == -6) {            		
                    ((GameCanvas)host).resetGame(true);
                    ((GameCanvas)host).clearSlots();
                    host.post(new Message(2, GameCanvas.REQUEST_CUP, infoTag.getBytes(), new String[] { name }));
            		return;
 	            }
                host.post(new Message(2, GameCanvas.REQUEST_CUP, mainMenuTag.getBytes(), new String[] { name }));
        		return;
        	}
        	if(screenName.equals(GameCanvas.REQUEST_WAP_LINK)) {
        		// -6 asks the platform to open wapLink and then exits the application. If the
        		// request throws ConnectionNotFoundException, the trace is printed, the exit is
        		// skipped and the screen stays.
        		if(command == -6) {            	            
                	try {
		                host.midlet.platformRequest(GameCanvas.wapLink);
		                ((TokioHotelMIDlet)host.midlet).exitApp();
	                } catch (ConnectionNotFoundException e) {
	                	e.printStackTrace();
					}
        			return;
 	            }
        		// Declining continues: with stepIndex 0 the high-score screen is posted. Otherwise
        		// the game resumes at codeSteps[stepIndex] with the current credits, as the
        		// main-menu start does. The screen finishes either way.
        		if(GameCanvas.stepIndex == 0) {
        			host.post(Message.create(highScoreTag, null));
        		}
        		else {
        			byte data[][] = new byte[4][0];
        			data[0] = String.valueOf(GameCanvas.codeSteps[GameCanvas.stepIndex][0]).getBytes();
        			data[1] = String.valueOf(GameCanvas.codeSteps[GameCanvas.stepIndex][1]).getBytes();
        			data[2] = Message.flagBytes(false);
        			data[3] = String.valueOf(((GameCanvas)host).credits).getBytes();	//credits
                    host.post(new Message(2, GameCanvas.REQUEST_MG, Message.pack(data), null));
        		}
                host.finish(name);
        		return;
        	} 
        } else {
            if(command == -6) {
                host.post(new Message(2, GameCanvas.REQUEST_CUP, mainMenuTag.getBytes(), new String[] { name }));
                return;
            }
            // On the help subpages, -7 goes back to the help list. On the level list it goes back
            // to the group list, or to the main menu when there is only one group, matching how
            // the level list was reached.
            if(!screenName.equals(glossaryTag)  && !screenName.equals(howToPlayTag) && !screenName.equals(fhTag)) { 
	            if(screenName.equals(lsTag) && command == -7) {
	            	if(GameCanvas.codeLengths.length == 1) {
	            		host.post(new Message(2, GameCanvas.REQUEST_CUP, mainMenuTag.getBytes(), new String[] { name }));
	            		return;
	            	}
	                host.post(new Message(2, GameCanvas.REQUEST_CUP, arcadeTag.getBytes(), new String[] { name }));
	            }
            }
            else if(command == -7) {
                host.post(new Message(2, GameCanvas.REQUEST_CUP, helpTag.getBytes(), new String[] { name }));
            }
        }
    }

	/**
	 * Paints by tag. The snf, intro and link screens draw without the frame background. Every
	 * other tag draws frameSprite and buttons[0] first, then its own content. Soft keys are drawn
	 * last, over everything.
	 */
	public final void renderScreen(Graphics g)
	{
		ImageFont imagefont = ((GameCanvas)host).imageFont;
		if(screenName.equals(snfTag)) {
			imagefont.drawText(g, soundLabel, host.getWidth() / 2 - imagefont.textWidth(soundLabel) / 2, host.getHeight() / 2);
		} else if(screenName.equals(GameCanvas.REQUEST_AI) || (screenName.equals(intTag))) {
			optionList.paint(g, true);
	        titleSprite.paint(g);
		} else
			if(screenName.equals(GameCanvas.REQUEST_WAP_LINK)) {
				spinner.setFrame(spinIndex);               
				((GameCanvas)host).infoBar.paintSprite(g, spinner);
			} else {
			frameSprite.paint(g);
			buttons[0].paint(g);	            
			if(screenName.equals(splashTag)) {				
                // Buttons 0 and 1 always show, button 2 follows blinkTick, and bgSprite is drawn
                // after them, on top.
                for(int k = 0; k < buttons.length; k++)
	                     if(k < 2 || k == 2 && blinkTick % 8 <= 4)
	                         buttons[k].paint(g);
                bgSprite.paint(g);
			} else
			if(screenName.equals(mainMenuTag) || screenName.equals(soundTag)) {
				// Draws two panels side by side: the main menu at slideOffset and the sound panel
				// one width to its right. As slideOffset goes from 0 to -width, the sound panel
				// slides in from the right, and the main panel is skipped once it is fully off
				// screen.
				if(slideOffset > -host.getWidth())
					paintSlider(g, slideOffset);
				paintSlider(g, slideOffset + host.getWidth());
			} else
			if(screenName.equals(infoTag)) {
				optionList.paint(g, true);
                titleSprite.paint(g);
			} else
			if(screenName.equals(aboutTag)) {
				optionList.paintTitled(g, true, GameCanvas.TITLE_ABOUT);
			} else
			if(screenName.equals(helpTag)) {
				optionList.paintTitled(g, true, GameCanvas.TITLE_HELP);
			} else
			if(screenName.equals(glossaryTag)) {
				optionList.paintTitled(g, true, GameCanvas.TITLE_GLOSSARY);
			} else
			if(screenName.equals(howToPlayTag)) {
				optionList.paintTitled(g, true, GameCanvas.TITLE_HOW_TO_PLAY);
			} else
			if(screenName.equals(fhTag)) {
				optionList.paintTitled(g, true, GameCanvas.TITLE_FH);
			} else
			if(screenName.equals(arcadeTag) || screenName.equals(lsTag)) 
				optionList.paintTitled(g, true, GameCanvas.TITLE_ARCADE);
			else 
				if(screenName.equals(highScoreTag)) {					
					// The name, top score and rank lines are stacked one text height apart from
					// the top-left of MENU_AREA.
					optionList.paintTitled(g, true, GameCanvas.TITLE_HIGH_SCORES);	            
		            //high scores
		            imagefont.drawText(g, (new StringBuffer()).append(nameText).append(": ").append(((GameCanvas)host).playerName).toString(), GameCanvas.MENU_AREA[0], GameCanvas.MENU_AREA[1]);
		            imagefont.drawText(g, (new StringBuffer()).append(topScoreText).append(": ").append(((GameCanvas)host).topScore).toString(), GameCanvas.MENU_AREA[0], GameCanvas.MENU_AREA[1] + imagefont.textHeight());
		            imagefont.drawText(g, (new StringBuffer()).append(rankText).append(": ").append(((GameCanvas)host).playerRank).toString(), GameCanvas.MENU_AREA[0], GameCanvas.MENU_AREA[1] + imagefont.textHeight() * 2);
				} else
		if(screenName.equals(rayTag) || screenName.equals(playAgainTag)) {
				optionList.paint(g, true);
			}
		}
		((GameCanvas)host).drawSoftKeys(g, super.leftLabel, super.rightLabel);
	}

    /**
     * Draws one panel with its two arrow boxes and the cursor, shifted by offset. Both panels get
     * the same cursor frame, chosen by the current tag.
     */
    private void paintSlider(Graphics g, int offset)
    {
		panelSprite.setPosition((host.getWidth() - panelSprite.width) / 2 + offset, panelY);
		panelSprite.paint(g);
		for (int k = 0; k < 2; k++) {
			checkBox.setFrame(checkState[k]);
			checkBox.setMirrored(k == 0);
			// Each box sits one box width in from its panel edge: the left at x + w, drawn
			// mirrored, and the right at x + width - 2w. With a 200-pixel panel and 20-pixel
			// boxes, they land 20 and 160 pixels from the panel's left.
			checkBox.setPosition(panelSprite.x + checkBox.width + k * (panelSprite.width - checkBox.width * 3), panelSprite.y + (panelSprite.height - checkBox.height) / 2);
			checkBox.paint(g);
		}
		// The sound panel shows the cursor frame for the selected sound entry, and the main menu
		// shows the frame of the option code under navIndex.
		if (screenName.equals(soundTag))
			cursorSprite.setFrame(menuOptionIndex[soundIndex]);
		else
			cursorSprite.setFrame(navRows[mapRow][navIndex]);
		cursorSprite.setPosition(panelSprite.x + (panelSprite.width - cursorSprite.width) / 2,
				panelSprite.y + (panelSprite.height - cursorSprite.height) / 2);
		cursorSprite.paint(g);
    }

    /**
     * leaveState runs before screenName changes, so it sees the old tag and enterState sees the
     * new one.
     */
    public final void setScreen(String s)
    {
        // Compares by reference, so only the very same String object is skipped; an equal tag held
        // in a different String object runs leave and enter again.
        if(screenName == s)
            return;
        leaveState(screenName);
        screenName = s;
        enterState(s);
    }

    /**
     * Calls the base pause first, then stops the music; onResume only resumes the music.
     */
    public final void onPause()
    {
        super.onPause();
        musicControl.stopSound();
    }

    public final void onResume()
    {
        musicControl.resumeSound();
    }

    /**
     * The message text is taken as the next tag.
     */
    public final void onMessage(Message message)
    {
        setScreen(message.getText());
    }
    
    /**
     * Frees what loadResources took for the current tag, then drops shared parts. The splash tag
     * frees the splash sprites, and the WAP link and intro tags free their own. The main menu,
     * level list, info and intro tags free all text and the menu sprites. After that, titleSprite,
     * optionList's content, the music, most tags and the lookup tables are released or nulled.
     */
    public final void releaseResources()
    {
        setSoftKeys(null, null);
        // screenNames holds only the splash tag, so its last entry is that tag.
        if(screenName.equals(screenNames[screenNames.length-1])) {
            leaveState(screenName);
            if(frameSprite != null) {
                frameSprite.release();
                frameSprite = null;
            }
            if(bgSprite != null) {
                bgSprite.release();
                bgSprite = null;
            }
            for(int k = 0; k < buttons.length; k++) {
                buttons[k].release();
                buttons[k] = null;
            }            

            buttons = null;
        } else
        	if(screenName.equals(GameCanvas.REQUEST_WAP_LINK)) {               
                if(spinner != null) {       
	                spinner.release();
	                spinner = null;
                }
	        } else
        	if(screenName.equals(GameCanvas.REQUEST_AI)) {               
                if(intLines != null) {       
	                for(int k = 0; k < intLines.length; k++)
	                    intLines[k] = null;
	                intLines = null;
                }
	        } 
        	else if(screenName.equals(mainMenuTag) || screenName.equals(lsTag) || screenName.equals(infoTag) || screenName.equals(intTag)) {
        		leaveState(screenName);
                soundLabel = null;
                if(aboutLines != null) {
	                for(int k = 0; k < aboutLines.length; k++)
	                    aboutLines[k] = null;	
	                aboutLines = null;
                }
                if(infoLines != null) {
	                for(int k = 0; k < infoLines.length; k++)
	                    infoLines[k] = null;	
	                infoLines = null;
                }
                if(intLines != null) {
	                for(int k = 0; k < intLines.length; k++)
	                    intLines[k] = null;	
	                intLines = null;
                }
                playAgainText = null;
                levelText = null;
                rayText = null;
                nameText = null;
                topScoreText = null;
                rankText = null;
                if(helpLabels != null && helpCodes != null) {
	                for(int k = 0; k < 3; k++) {
	                	helpLabels[k] = null;
	                	helpCodes[k] = null;
	                }
	                helpLabels = null;
	                helpCodes = null;
                }
                if(gameNames != null) {
	                for(int k = 0; k < gameNames.length; k++)
	                	gameNames[k] = null;
	                gameNames = null;
                }
	            
	            frameSprite.release();
	            frameSprite = null;
	            checkBox.release();
	            checkBox = null;
	            panelSprite.release();
	            panelSprite = null;
	            cursorSprite.release();
	            cursorSprite = null;
	            buttons[0].release();
	            buttons[0] = null;	            
	            ((GameCanvas)host).infoBar.releaseImages();
            }
        // titleSprite is freed whichever tag is current, because both the intro and the main-menu
        // loads create it.
        if(titleSprite != null) {
            titleSprite.release();
            titleSprite = null;
        } 


            // The music manager is released and dropped, so no sound call can follow on this
            // object.
            optionList.reset();
            musicControl.releaseAll();
            musicControl = null;

            splashTag = null;
            aboutTag = null;
            helpTag = null;
            glossaryTag = null;
            howToPlayTag = null;
            fhTag = null;
            soundTag = null;
            arcadeTag = null;
            lsTag = null;
            playAgainTag = null;
            rayTag = null;
            snfTag = null;
            for(int k = 0; k < screenNames.length; k++)
                screenNames[k] = null;
            screenNames = null;
            pendingText = null;
            for(int k = 0; k < navMap.length; k++)
                navMap[k] = null;
            navMap = null;
            for(int k = 0; k < navRows.length; k++)
                navRows[k] = null;
            navRows = null;
            soundModes = null;
            menuValues = null;
            menuOptionIndex = null;
            buttonY = null;
            checkState = null;
            screenName = null;
        }

    /**
     * Clears the soft keys for every tag and drops soundLabel when leaving the snf prompt. It
     * resets optionList for the list and text pages and the play-again prompt. Leaving the splash,
     * main menu, sound panel, reset prompt or link screen keeps optionList as it is.
     */
    private void leaveState(String s)
    {
        setSoftKeys(null, null);
        if(s.equals(snfTag)) {
        	soundLabel = null;
            return;
        }
        if(s.equals(splashTag))
            return;
        if(s.equals(mainMenuTag))
            return;
        if(s.equals(aboutTag) || s.equals(helpTag) || s.equals(glossaryTag) || s.equals(howToPlayTag) || s.equals(fhTag) || s.equals(arcadeTag) || s.equals(lsTag) || s.equals(playAgainTag) || s.equals(infoTag) || s.equals(intTag))
            optionList.reset();
        else
        if(s.equals(soundTag))
            ;
    }
}
