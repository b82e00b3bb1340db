/*
 * Runs the app's full-screen canvas: a splash view while state is 0, and a main view while state
 * is 4 with five image buttons, a text-entry row, a scrolling header label, a message overlay with
 * an animated progress bar, and a bottom Menu. The constructor picks screen size and fonts from
 * AppConfig.layout, and loadScreen(0) loads images, layout geometry and stored player settings. In
 * state 4, key presses only set gameAction and selectPending; a 200 ms Timer started in showNotify
 * calls tick, which repaints and applies moveSelection, repeating while a key is held. Menu codes
 * reach handleKey, which maps them to controller.showScreen calls, and confirmation dialogs answer
 * through handleByte. The static fields (state, images, fonts, inputText, geometry) are read
 * across the class and are public.
 */
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Implements three callbacks: handleKey for menu codes, commandAction for the TextBox, and
 * handleByte for byte replies from dialogs this screen opens with itself as handler.
 */
public class GameScreen extends GameCanvas implements KeyHandler, CommandListener, ByteHandler{
  /**
   * Compared with AppConfig.layout; the constructor's switch uses the same literal values 0 to 5.
   */
  public static byte LAYOUT_240X320=0;
  public static byte LAYOUT_176X220=1;
  public static byte LAYOUT_320X240=2;
  public static byte LAYOUT_128X160=3;
  public static byte LAYOUT_176X208=4;
  public static byte LAYOUT_176X204=5;
  /**
   * Reassigned in loadScreen(0): 8 for the 240x320 layout, otherwise 6. It is then passed to the
   * Menu constructor.
   */
  public static byte ITEM_HEIGHT=6;
  /**
   * Only 0 (splash) and 4 (main) have branches in paint, keyPressed and handleKey; any other value
   * draws just the overlay and menu.
   */
  public static byte state=0;
  public static boolean isActive=false;
  private AppController controller;
  private Image splashImage;
  public static int screenWidth=0;
  public static int screenHeight=0;
  private Menu menu;
  public static Font font;
  public static Font defaultFont;
  public static Font boldFont;
  public static Image[] images;
  public static int lineHeight=0;
  private String label="";
  /**
   * X position of the scrolling header label. paint moves it left by 2 on each frame, and
   * showNotify resets it to half the screen width.
   */
  private int scrollX=0;
  private long lastActionTime=0;
  /**
   * Last game action decoded in keyPressed; tick passes it to moveSelection, so a key press moves
   * the focus on the next tick, not at once.
   */
  private int gameAction=0;
  /**
   * Ticks counted since the last fresh key press; used to delay key repeat.
   */
  private int frameCount=0;
  /**
   * Top-left {x, y} of each of the five buttons. Index i pairs with images[29+i] as the normal
   * button and images[8+i] as its highlighted form and hit area.
   */
  private int[][] buttonPositions;
  /**
   * Set when the TextBox returns, so the next showNotify keeps the typed text instead of replacing
   * it with a random hint.
   */
  private boolean commandHandled=false;
  private boolean selectPending=false;
  private int selectedIndex=0;
  private boolean keyHeld=false;
  /**
   * Set to 0 or 1 before a confirmation dialog opens. handleByte sets quitRequested on code 3 only
   * when this is 2, and then resets it to -1.
   */
  public static byte pendingMenuAction=-1;
  public static Random random=null;
  /**
   * True when focus is on the text-entry row rather than on a button; selectedIndex keeps the
   * button from which the row was entered.
   */
  private boolean editRowActive=false;
  public static String inputText="";
  private TextBox inputBox=null;
  public static int maxLines=10;
  public static int arrowX=0;
  public static int contentTop=0;
  public static int arrowWidth=0;
  public static int bottomY=0;
  public static int marginX=0;
  /**
   * {x, y, width, height} of the text-entry row; it is filled per layout in loadScreen(0).
   */
  private int[] buttonBounds=null;
  /**
   * Baseline top for the scrolling header label; it is tuned per layout and per device model.
   */
  public static int textY=0;
  private boolean showProgress=false;
  private boolean firstPaint=true;
  private String[] messageLines=null;
  public static String[] hints=null;
  private String message=null;
  /**
   * While true and state is not 0, keyPressed ignores every key.
   */
  public boolean messageVisible=false;
  public int messageY=0;
  private int progressOffset=0;
  private int reserved=0;
  public int messageHeight=0;
  /**
   * Geometry of the progress bar drawn inside the message overlay.
   */
  private byte progressX=15;
  private int progressWidth=100;
  private int progressHeight=12;
  private Timer repaintTimer=null;
  /**
   * One field reused as the loop counter by loadScreen, paint and the overlay drawing.
   */
  private int loopIndex=0;
  /**
   * Tells paint to re-wrap the message text; showMessage sets it for each new text, so wrapping
   * happens once per message rather than on every frame.
   */
  private boolean messageDirty=true;

  public GameScreen(AppController c){
    // false keeps key events flowing to keyPressed and keyReleased instead of suppressing them.
    super(false);
    setFullScreenMode(true);
    // Any layout value not listed leaves screenWidth and screenHeight at their earlier values, 0
    // on the first construction.
    switch(AppConfig.layout){
      case 0:
        screenWidth=240;
        screenHeight=320;
      break;
      case 1:
        screenWidth=176;
        screenHeight=220;
      break;
      case 2:
        screenWidth=320;
        screenHeight=240;
      break;
      case 4:
        screenWidth=176;
        screenHeight=208;
      break;
      case 5:
        screenWidth=176;
        screenHeight=204;
      break;
      case 3:
        screenWidth=128;
        screenHeight=160;
      break;
    }
    controller=c;
    random=new Random();
    // Starts with a small plain font everywhere; lineHeight drives message wrapping and maxLines.
    font=Font.getFont(0, 0, Font.SIZE_SMALL);
    lineHeight=font.getHeight();
    defaultFont=Font.getFont(0, 0, Font.SIZE_MEDIUM);
    boldFont= Font.getFont(0, 1, Font.SIZE_MEDIUM);
    // The 240x320 layout, except on two listed model strings, switches to medium fonts. Otherwise
    // defaultFont is shrunk to small and boldFont to small bold, so all three fonts share one
    // size.
    if(AppConfig.layout==LAYOUT_240X320&&!AppConfig.deviceModel.equals("NokiaN71")&&!AppConfig.deviceModel.equals("NokiaN73")) {
      font=defaultFont;
      lineHeight=font.getHeight();
    } else {
      defaultFont=font;
      boldFont=Font.getFont(0, 1, Font.SIZE_SMALL);
    }
  }

  /**
   * Synchronized so that a load does not overlap with pointerPressed, which also locks on this
   * object. Any exception aborts the rest of the case, leaving later fields unset.
   */
  public synchronized void loadScreen(int screen){
    try {
      switch(screen){
        case 0:
          splashImage=Image.createImage("/slashfront1.png");
          // Loads /0.png to /36.png into slots 0 to 36. The index of each slot is the image number
          // used throughout paint.
          images=new Image[37];
          for(loopIndex=0;loopIndex<37;loopIndex++){
            images[loopIndex]=Image.createImage("/"+loopIndex+".png");
          }
          // Fills the per-layout geometry for the five buttons and the text row. A layout missing
          // from this chain leaves buttonPositions null.
          buttonBounds=new int[4];
          if(AppConfig.layout==LAYOUT_240X320) {
            buttonPositions=new int[][]{{0, 109},{0, 144},{0, 179},{0, 214},{0, 249}};
            buttonBounds[0]=7;
            buttonBounds[1]=251;
            buttonBounds[2]=110;
            buttonBounds[3]=22;
            textY=66;
            // For one model string the row moves up 3 px; any model starting with the checked
            // prefix also shifts the label up by 1 px.
            if(AppConfig.deviceModel.equals("MOT-Z6")){
              buttonBounds[1]=248;
              buttonBounds[3]=22;
            }
            if(AppConfig.deviceModel.startsWith("MOT")){
              textY=65;
            }
          } else if(AppConfig.layout==LAYOUT_128X160) {
            buttonPositions=new int[][]{{0, 53},{0, 71},{0, 89},{0, 107},{0, 125}};
            buttonBounds[0]=3;
            buttonBounds[1]=126;
            buttonBounds[2]=95;
            buttonBounds[3]=14;
            textY=37;
          } else if (AppConfig.layout==LAYOUT_176X220||AppConfig.layout==LAYOUT_176X208) {
            buttonPositions=new int[][]{{0, 72},{0, 98},{0, 124},{0, 150},{0, 176}};
            buttonBounds[0]=5;
            buttonBounds[1]=178;
            buttonBounds[2]=112;
            buttonBounds[3]=16;
            textY=49;
            if(AppConfig.deviceModel.equals("SonyEricssonW610")){
              textY=50;
            }
          } else if (AppConfig.layout==LAYOUT_320X240){
            buttonPositions=new int[][]{{0, 70},{0, 99},{0, 128},{0, 156},{0, 186}};
            buttonBounds[0]=10;
            buttonBounds[1]=188;
            buttonBounds[2]=182;
            buttonBounds[3]=21;
            textY=42;
          } else if (AppConfig.layout==LAYOUT_176X204) {
            buttonPositions=new int[][]{{0, 56},{0, 82},{0, 108},{0, 134},{0, 160}};
            buttonBounds[0]=5;
            buttonBounds[1]=162;
            buttonBounds[2]=112;
            buttonBounds[3]=16;
            textY=35;
          }
          if(AppConfig.layout==LAYOUT_240X320) {
            ITEM_HEIGHT=8;
          } else {
            ITEM_HEIGHT=6;
          }
          // One Menu slot per label in AppConfig.menuLabels; the item list is set later by
          // buildMenu.
          menu=new Menu(screenWidth, screenHeight, AppConfig.menuLabels.length,ITEM_HEIGHT);
          menu.setListener(this);
          for(loopIndex=0;loopIndex<AppConfig.menuLabels.length;loopIndex++){
            menu.setLabel(loopIndex, AppConfig.menuLabels[loopIndex]);
          }
          menu.setItems(null,new byte[]{5});
          marginX=0;
          BaseScreen.titleHeight=images[22].getHeight();
          arrowWidth=images[36].getWidth();
          // Space left between the title image, the two bar images and the menu. For example, with
          // a 320 px screen, a 30 px title, a 40 px menu and bars of 10 px each, it is 230.
          bottomY=screenHeight - BaseScreen.titleHeight - menu.getHeight() - images[34].getHeight() - images[35].getHeight();
          arrowX=screenWidth - arrowWidth - marginX;
          contentTop=BaseScreen.titleHeight + images[34].getHeight();
          // How many font lines fit under the title and above the menu. For example, with 320 − 30
          // − 40 = 250 and lineHeight 20, integer division gives 12.
          maxLines=(screenHeight - BaseScreen.titleHeight - menu.getHeight()) / lineHeight;
          AppConfig2 config=AppConfig2.getInstance();
          // Stored settings are strings. A value that does not parse throws into the catch below
          // and skips the assignments after it.
          PlayerCanvas.repeatMode=Byte.parseByte(config.repeatMode);
          PlayerCanvas.volume=Integer.parseInt(config.volume);
          PlayerCanvas.playlistType=Integer.parseInt(config.playlistType);
          PlayerCanvas.searchQuery=config.searchQuery;
          PlayerCanvas.backlightMode=Byte.parseByte(config.backlightMode);
          PlayerCanvas.volumeLevel=PlayerCanvas.volume;
        break;
        // Runs on the first state-4 paint: it frees the splash image and takes the header label
        // text.
        case 4:
          splashImage=null;
          label=AppConfig.headerText;
      }
    } catch(Exception e){
      e.printStackTrace();
    }
  }

  /**
   * Codes 17 and 64 are the bytes that handleKey puts into the dialogs for menu codes 63 and 66,
   * so confirming those dialogs opens screen 40 or 41.
   */
  public void handleByte(byte action) {
    if (action == 3){
      // Quitting is only flagged here; tick sees quitRequested on its next run, cancels the timer
      // and quits.
      if(pendingMenuAction==2){
        AppController.quitRequested=true;
      }
      pendingMenuAction=-1;
      return;
    }
    if (action == 17){
      controller.showScreen(40);
    } else {
      if (action == 64){
        controller.showScreen(41);
      }
    }
  }

  /**
   * Codes come from the Menu, which has this object as its listener, and from handleCommand. -1
   * means no code and does nothing.
   */
  public void handleKey(int keyCode){
    try {
      if(keyCode!=-1){
      switch(state){
        case 0:
          if(keyCode==5&&AppConfig.deviceModel.startsWith("MOT")){
          }
          // On the splash, any code quits the app.
          AppController.quit();
        break;
        case 4:
          switch(keyCode){
            case 2:
              controller.showScreen(99);
            break;
            case 6:
              showMessage(true,AppConfig.extractingDataMessage);
              controller.showScreen(16);
            break;
            case 8:
              controller.showScreen(19);
            break;
            case 9:
              // The loading message is shown only when a cache key exists; the screen still opens
              // without it.
              if (!AppConfig.cacheKey.equals("")){
                showMessage(true,AppConfig.extractingDataMessage);
              }
              controller.showScreen(24);
            break;
            case 10:
              controller.showScreen(10);
            break;
            case 11:
              // Help text is fetched once on a worker thread so the UI thread is not blocked. If
              // the fetch fails, the loading message is hidden and no screen opens.
              if(AppConfig.helpText==null||AppConfig.helpText.equals("")) {
                showMessage(true,AppConfig.extractingDataMessage);
                new Thread(){
                  public void run(){
                    try{
                      ReplyData reply=ApiClient.fetch("help");
                      if(reply.text!=null){
                        AppConfig.helpText=reply.text;
                      }
                      // Eight-slot argument array for screen 68: title, body, a flag string, a
                      // byte array of button codes, three nulls and a final "0"; it matches the
                      // cached branch below.
                      Object[] data = new Object[]{
                        AppConfig.menuLabels[11],
                        AppConfig.helpText,
                        "1",
                        new byte[]{3},
                        null,
                        null,
                        null,
                        "0"
                      };
                      controller.showScreen(68, data);
                    } catch(Exception e) {
                      e.printStackTrace();
                      showMessage(false, null);
                    }
                  }
                }.start();
              } else {
                Object[] data = new Object[8];
                data[0] = AppConfig.menuLabels[11];
                data[1] = AppConfig.helpText;
                data[2] = "1";
                data[3] = new byte[] { 3 };
                data[4] = null;
                data[5] = null;
                data[6] = null;
                data[7] = "0";
                controller.showScreen(68, data);
              }
            break;
            case 15:
              controller.showScreen(26);
            break;
            case 20:
              showMessage(true,AppConfig.extractingDataMessage);
              controller.showScreen(8);
            break;
            case 21:
              controller.showScreen(15);
            break;
            case 22:
              controller.showScreen(9);
            break;
            case 24:
              controller.showScreen(14);
            break;
            case 55:
              showMessage(true,AppConfig.extractingDataMessage);
              controller.showScreen(29);
            break;
            case 56:
              showMessage(true,AppConfig.extractingDataMessage);
              controller.showScreen(38);
            break;
            // Slot 6 passes this screen as the handler, so the dialog answers through handleByte;
            // pendingMenuAction records which request is pending.
            case 63: {
              pendingMenuAction=0;
              Object[] data = new Object[7];
              data[0] = AppConfig.confirmTitle;
              data[1] = AppConfig.serviceInfo + "\nВы уверены, что хотите отказаться?";
              data[2] = "1";
              data[3] = new byte[] { 17 };
              data[4] = new byte[] { 5 };
              data[5] = new byte[] { 17 };
              data[6] = this;
              controller.showScreen(68, data);
            }
            break;
            case 66: {
              pendingMenuAction=1;
              Object[] data = new Object[7];
              data[0] = AppConfig.confirmTitle;
              data[1] = AppConfig.serviceInfo + "\nВы хотите заказать?";
              data[2] = "1";
              data[3] = new byte[] { 64 };
              data[4] = new byte[] { 5 };
              data[5] = new byte[] { 64 };
              data[6] = this;
              controller.showScreen(68, data);
            }
            break;
            case 71:
              controller.showScreen(6, null);
            break;
            case 89:
              controller.showScreen(98);
            break;
            case 111:
              // The background task runs on its own thread so key handling returns at once.
              new Thread(){
                public void run() {
                  controller.runBackgroundTask();
                }
              }.start();
            break;
            case 112:
              controller.showScreen(69);
            break;
            case 113:
              openUrl(AppConfig.pendingUpdate);
            break;
            default:
              // Any code not listed here is handed to the controller, with this screen as context.
              controller.handleCommand(keyCode, this);
            break;
          }
        break;
      }
      keyCode=-1;
    }
    } catch(Exception e){
      e.printStackTrace();
    }
  }

  /**
   * A null URL is ignored. If platformRequest throws, the user gets an alert instead of a crash.
   */
  private void openUrl(String url){
    if(url!=null){
      try{
        AppController.midlet.platformRequest(url);
      } catch(Exception e) {
        System.out.println("call brower faild");
        e.printStackTrace();
        AppController.showAlert("WAP-страницы не могут быть открыты.");
      }
    }
  }

  /**
   * Widens the byte to int and reuses the same code-to-screen mapping as handleKey.
   */
  public void handleCommand(byte keyCode){
    handleKey(keyCode);
  }

  /**
   * Picks one of twelve item lists from autoPlay, repeatMode (1, -1 or any other value) and
   * whether pendingUpdate exists. Code 113 appears only with a pending update, 63 only when
   * repeatMode is 1, 66 only when repeatMode is neither 1 nor -1, and 24 only with autoPlay. For
   * example, autoPlay false, repeatMode 1 and no update give {71,8,9,111,11,63,112,2}.
   */
  private void buildMenu(){
    byte[] menuItems=null;
    byte[] shortcuts=null;
    if(AppConfig.autoPlay){
      if(AppConfig.repeatMode==1){
        if(AppConfig.pendingUpdate!=null){
          shortcuts=new byte[]{71,113,24,8,9,111,11,63,112,2};
        } else {
          shortcuts=new byte[]{71,24,8,9,111,11,63,112,2};
        }
      } else {
        if(AppConfig.repeatMode==-1){
          if(AppConfig.pendingUpdate!=null){
            shortcuts=new byte[]{71,113,24,8,9,111,11,112,2};
          } else {
            shortcuts=new byte[]{71,24,8,9,111,11,112,2};
          }
        } else {
          if(AppConfig.pendingUpdate!=null){
            shortcuts=new byte[]{66,71,113,24,8,9,111,11,112,2};
          } else {
            shortcuts=new byte[]{66,71,24,8,9,111,11,112,2};
          }
        }
      }
    } else {
      if(AppConfig.repeatMode==1){
        if(AppConfig.pendingUpdate!=null){
          shortcuts=new byte[]{71,113,8,9,111,11,63,112,2};
        } else {
          shortcuts=new byte[]{71,8,9,111,11,63,112,2};
        }
      } else {
        if(AppConfig.repeatMode==-1){
          if(AppConfig.pendingUpdate!=null){
            shortcuts=new byte[]{71,113,8,9,111,11,112,2};
          } else {
            shortcuts=new byte[]{71,8,9,111,11,112,2};
          }
        } else {
          if(AppConfig.pendingUpdate!=null){
            shortcuts=new byte[]{66,71,113,8,9,111,11,112,2};
          } else {
            shortcuts=new byte[]{66,71,8,9,111,11,112,2};
          }
        }
      }
    }
    // With dirtyFlag 0 and pendingAction -1 or 0, code 89 is put first. For example, the 8-item
    // list above becomes 9 items starting with 89.
    if(AppConfig.dirtyFlag==0&&(AppConfig.pendingAction==-1
    ||AppConfig.pendingAction==0)){
      menuItems = new byte[shortcuts.length + 1];
      menuItems[0] = 89;
      System.arraycopy(shortcuts,0, menuItems,1, shortcuts.length);
    }
    if (menuItems != null) {
      menu.setItems(menuItems,new byte[]{2});
    } else {
      menu.setItems(shortcuts,new byte[]{2});
    }
    shortcuts=null;
    menuItems=null;
  }

  /**
   * Passing null hides the overlay and drops the wrapped lines. Non-null text marks the message
   * dirty so the next paint re-wraps it and resets the progress animation.
   */
  public void showMessage(boolean withProgress, String text){
    if(text!=null){
      messageDirty=true;
      showProgress=withProgress;
      message=text;
      messageVisible=true;
    } else {
      message=null;
      messageLines=null;
      messageVisible=false;
    }
  }

  /**
   * Only OK copies the typed text; either command returns the display to this canvas and discards
   * the TextBox.
   */
  public void commandAction(Command command, Displayable displayable) {
    commandHandled=true;
    if(command.getCommandType()==Command.OK){
      inputText=inputBox.getString();
    }
    AppController.display.setCurrent(this);
    inputBox=null;
  }

  /**
   * Taps above the menu bar while the menu state is 0 are handled here; every other tap goes to
   * the menu. Taps on the splash are ignored.
   */
  public synchronized void pointerPressed(int x, int y) {
    if(menu==null) return;
    if(menu.getState()==0&&y<screenHeight-menu.getHeight()){
      if(state==0) return;
      // A tap on the text row opens the TextBox directly, without the 500 ms check that
      // activateItem applies.
      if(StringUtil.inRect(x, y
        ,buttonBounds[0],buttonBounds[1],buttonBounds[2],buttonBounds[3])){
        inputBox=new TextBox("Пожалуйста, введите данные:", "", 60, 0);
        inputBox.addCommand(new Command("Выбор", Command.OK, 1));
        inputBox.addCommand(new Command("Отмена", Command.CANCEL, 2));
        inputBox.setString(inputText);
        inputBox.setCommandListener(this);
        AppController.display.setCurrent(inputBox);
        editRowActive=true;
        return;
      }
      editRowActive=false;
      // Buttons are hit-tested with the highlighted images' sizes; the first match selects that
      // button and activates it.
      for(int i=0;i<buttonPositions.length;i++){
        if(StringUtil.inRect(x, y,buttonPositions[i][0], buttonPositions[i][1], images[i+8].getWidth(), images[i+8].getHeight())){
          selectedIndex=i;
          activateItem();
          return;
        }
      }
      return;
    }
    menu.pointerPressed(x,y);
  }

  public void pointerReleased(int x,int y) {
  }

  /**
   * With five buttons, the text row sits between buttons 3 and 4. DOWN from 3 or UP from 4 enters
   * the row, and the next vertical move leaves it on the far side; UP from 0 wraps to 4 and DOWN
   * from 4 wraps to 0. LEFT from 4 enters the row and RIGHT from the row lands on 4.
   */
  private void moveSelection(){
    switch(gameAction) {
      case GameCanvas.UP:
        if(selectedIndex==buttonPositions.length-1&&!editRowActive){
          editRowActive=true;
        } else if(selectedIndex==buttonPositions.length-1&&editRowActive){
          editRowActive=false;
          selectedIndex=selectedIndex-1<0?buttonPositions.length-1:selectedIndex-1;
        } else if(selectedIndex==buttonPositions.length-2&&editRowActive){
          editRowActive=false;
        } else{
          selectedIndex=selectedIndex-1<0?buttonPositions.length-1:selectedIndex-1;
        }
      break;
      case GameCanvas.DOWN:
        if(selectedIndex==buttonPositions.length-2&&!editRowActive){
          editRowActive=true;
        } else if(selectedIndex==buttonPositions.length-2&&editRowActive){
          editRowActive=false;
          selectedIndex=selectedIndex+1==buttonPositions.length?0:selectedIndex+1;
        } else if(selectedIndex==buttonPositions.length-1&&editRowActive){
          editRowActive=false;
        } else{
          selectedIndex=selectedIndex+1==buttonPositions.length?0:selectedIndex+1;
        }
      break;
      case GameCanvas.LEFT:
        if(selectedIndex==buttonPositions.length-1&&!editRowActive){
          editRowActive=true;
        }
      break;
      case GameCanvas.RIGHT:
        // Leaving the row to the right always ends on the last button. From the row entered at
        // index 3, for example, RIGHT clears the flag and sets index 4.
        if(selectedIndex==buttonPositions.length-1&&editRowActive){
          editRowActive=false;
        }
        if(editRowActive){
          editRowActive=false;
          selectedIndex=buttonPositions.length-1;
        }
      break;
      case GameCanvas.FIRE:
        activateItem();
      break;
    }
  }

  /**
   * Exceptions from getGameAction fall back to 0, which matches none of the cases in
   * moveSelection.
   */
  public void keyPressed(int keyCode){
    if(messageVisible&&state!=0) return;
    keyHeld=true;
    gameAction=0;
    try{
      gameAction=getGameAction(keyCode);
    }catch(Exception e){
      gameAction=0;
    }
    try{
      switch(state){
        case 0:
          if(keyCode==AppConfig.softKeyRight){
            AppController.quit();
            return;
          }
        break;
        case 4:
          // While the menu is open, direction and fire keys drive it. The break leaves the state
          // switch, so the soft-key checks below still run.
          if(menu.getState()!=0){
            switch(gameAction){
              case GameCanvas.UP:
                menu.pressKey(2);
              break;
              case GameCanvas.DOWN:
                menu.pressKey(3);
              break;
              case GameCanvas.LEFT:
                menu.pressKey(4);
              break;
              case GameCanvas.RIGHT:
                menu.pressKey(5);
              break;
              case GameCanvas.FIRE:
                menu.pressKey(0);
              break;
            }
            break;
          }else{
            // With the menu closed, the move is deferred to the next tick.
            selectPending=true;
          }
          break;
      }
      // Soft keys reach the menu in any state, sending 0 for left and 1 for right or key code -11.
      if(keyCode==AppConfig.softKeyLeft){
        menu.pressKey(0);
      } else if(keyCode==AppConfig.softKeyRight||keyCode==-11){
        menu.pressKey(1);
      }
    } catch(Exception e){
      e.printStackTrace();
    }
  }

  public void keyReleased(int keyCode){
    // Clearing keyHeld stops the repeat in tick.
    keyHeld=false;
    menu.keyReleased();
  }


  /**
   * Runs every 200 ms from the Timer set up in showNotify; it repaints first, then applies any
   * pending move. Exceptions are printed so the timer thread keeps going.
   */
  private void tick(){
    try {
      repaint();
      // Wraps to 0 past 1,000,000 so the counter cannot overflow.
      frameCount=frameCount+1> 1000000?0:frameCount+1;
      if(selectPending){
        // Resetting the count makes repeat wait: after a press, the ticks count 1, 2, 3, and only
        // the third tick, about 600 ms later, moves again.
        frameCount=0;
        moveSelection();
        selectPending=false;
      }
      // repeat the move while a direction key is held
      if (gameAction!=GameCanvas.FIRE&&keyHeld&&frameCount>2&&menu.getState()==0){
        moveSelection();
      }
      if (AppController.quitRequested) {
        if (repaintTimer != null) {
          repaintTimer.cancel();
          Runtime.getRuntime().gc();
        }
        AppController.quit();
      }
    } catch(Exception e) {
      System.out.println(e.getMessage());
    }
  }


  /**
   * Reloads the button and background images in slots 8–12, 20 and 23–33 that unloadImages frees.
   * paint calls this when slot 29 is empty. A failing image stops the loop and leaves the later
   * slots null.
   */
  public static void loadImages(){
    try {
      for(int i=8;i<=12;i++){
        images[i]=Image.createImage("/"+i+".png");
      }
      images[20]=Image.createImage("/20.png");
      for(int i=23;i<=33;i++){
        images[i]=Image.createImage("/"+i+".png");
      }
    } catch(Exception e) {
      e.printStackTrace();
    }
  }


  /**
   * Frees only those slots. Slots such as 6, 7, 22 and 34–36, which the progress bar, background
   * and geometry use, stay loaded.
   */
  public static void unloadImages(){
    for(int i=8;i<=12;i++){
      images[i]=null;
    }
    images[20]=null;
    for(int i=23;i<=33;i++){
      images[i]=null;
    }
    System.gc();
  }


  public void paint(Graphics g) {
    try{
      switch(state){
        case 0:
          g.setColor(0xFFFFFF);
          g.fillRect(0,0, screenWidth,screenHeight);
          // Anchor 20 is TOP|LEFT, so the offsets centre the splash image. Anchor 40 below is
          // BOTTOM|RIGHT, which pins the version text to the bottom-right corner.
          g.drawImage(splashImage, (screenWidth-splashImage.getWidth())/2, (screenHeight-splashImage.getHeight())/2, 20);
          if(!AppConfig.deviceModel.startsWith("MOT")){
            g.setColor(0);
            g.drawString("Версия: v"+AppConfig.platformVersion, screenWidth, screenHeight, 40);
          }
        break;
        case 4:
          // On the first main-view frame, the flag is cleared before buildMenu runs. If
          // pendingAction is 0, the display switches to a SubscribeScreen.
          if(firstPaint){
            loadScreen(4);
            firstPaint=false;
            buildMenu();
            if(AppConfig.pendingAction==0){
              AppController.display.setCurrent(new SubscribeScreen(controller));
            }
          }
          if(images[29]==null){
            loadImages();
          }
          // The 320x240 layout draws a single prebuilt image. The others compose the background,
          // title and bar, then the five normal buttons.
          if(AppConfig.layout==LAYOUT_320X240) {
            g.drawImage(images[29], 0, 0, 20);
          } else {
            g.drawImage(images[7], 0, 0, 20);
            g.drawImage(images[23], 0, 0, 20);
            g.drawImage(images[20], 0, images[23].getHeight(), 20);
            for(loopIndex=0;loopIndex<5;loopIndex++){
              g.drawImage(images[29+loopIndex],buttonPositions[loopIndex][0],buttonPositions[loopIndex][1], 20);
            }
          }
          g.setColor(0);
          g.setFont(font);
          if(label!=null&&!label.equals("")){
            // The label is clipped to the side margins. It moves 2 px left each frame and restarts
            // at the right edge once fully off screen. With a 100 px label, for example, -98
            // becomes -100, and then 0 is not > 0, so it resets to screenWidth.
            g.setClip(marginX,0,screenWidth-2*marginX,screenHeight);
            g.drawString(label, scrollX, textY,20);
            g.setClip(0,0,screenWidth,screenHeight);
            scrollX=scrollX+font.stringWidth(label)>0?scrollX-2:screenWidth;
          }
          // Focus on the text row is shown as a rectangle in the highlight colour; otherwise the
          // selected button's highlighted image is drawn over its normal image.
          if(editRowActive){
            g.setColor(BaseScreen.highlightColor[0],BaseScreen.highlightColor[1],BaseScreen.highlightColor[2]);
            g.drawRect(buttonBounds[0],buttonBounds[1],buttonBounds[2],buttonBounds[3]);
          } else {
            g.drawImage(images[selectedIndex+8],buttonPositions[selectedIndex][0],buttonPositions[selectedIndex][1],20);
            g.setColor(BaseScreen.normalColor[0],BaseScreen.normalColor[1],BaseScreen.normalColor[2]);
          }
          g.setColor(0);
          // The clip reaches 2 px above the row so that text nudged upward on some models is not
          // cut off.
          g.setClip(buttonBounds[0],buttonBounds[1]-2,buttonBounds[2],buttonBounds[3]+2);
          if(AppConfig.layout==LAYOUT_240X320) {
            if (AppConfig.deviceModel.equals("SonyEricssonK790")||AppConfig.deviceModel.equals("SonyEricssonW830")){
              g.drawString(inputText,buttonBounds[0]+3, buttonBounds[1]+2, 20);
            } else {
              if (AppConfig.deviceModel.equals("SonyEricssonW580")){
                g.drawString(inputText, buttonBounds[0]+3, buttonBounds[1], 20);
              } else {
                // Centres the text vertically: a 22 px row with a 16 px font gives a 3 px offset.
                g.drawString(inputText,buttonBounds[0]+3,buttonBounds[1]+(buttonBounds[3]-font.getHeight())/2, 20);
              }
            }
          } else if(AppConfig.deviceModel.equals("SonyEricssonW610")){
            g.drawString(inputText,buttonBounds[0]+3, buttonBounds[1]+1, 20);
          } else {
            g.drawString(inputText, buttonBounds[0]+3,buttonBounds[1]+(buttonBounds[3]-font.getHeight())/2, 20);
          }
          g.setClip(0,0,screenWidth,screenHeight);
        break;
      }
      if(messageVisible&&message!=null){
        if (!message.equals("")){
          // Wrapping width leaves the text margins plus 5 px. Height is lines × lineHeight + 8,
          // plus 16 for the progress bar: 3 lines at 16 px give 56, or 72 with the bar.
          if(messageDirty){
            messageLines=StringUtil.wrapText(message,screenWidth-2*BaseScreen.textMargin-5,font);
            messageHeight=(messageLines.length*lineHeight)+8;
            if(showProgress){
              messageHeight+=16;
            }
            progressOffset=0;
            messageDirty=false;
          }
          // The box sits right above the menu bar, and content starts 5 px below the box top.
          messageY=(screenHeight-messageHeight)-menu.getHeight()+5;
          g.setColor(Menu.backgroundColor[0],Menu.backgroundColor[1],Menu.backgroundColor[2]);
          g.fillRect(0,(screenHeight-messageHeight)-menu.getHeight(),screenWidth,messageHeight);
          g.setColor(Menu.borderColor[0],Menu.borderColor[1],Menu.borderColor[2]);
          g.drawRect(2,(screenHeight-messageHeight)-menu.getHeight()+2,screenWidth-4,messageHeight-4);
          if(showProgress){
            g.setColor(0xFFFFFF);
            g.fillRect(progressX,messageY,progressWidth,progressHeight);
            g.setClip(progressX,messageY,progressWidth,progressHeight);
            // Moves 1 px per frame. After passing progressWidth, the offset jumps to -(6 + 3w),
            // which puts all three w-wide dots, spaced 2 px apart, just left of the bar so they
            // slide back in.
            progressOffset=progressOffset+1>progressWidth?-(6+3*images[6].getWidth()):progressOffset+1;
            for(loopIndex=0;loopIndex<3;loopIndex++){
              g.drawImage(images[6],progressX+1+progressOffset+(2+images[6].getWidth())*loopIndex,messageY+1,20);
            }
            g.setClip(0,0,screenWidth,screenHeight);
            g.setColor(Menu.borderColor[0],Menu.borderColor[1],Menu.borderColor[2]);
            g.drawRect(progressX,messageY,progressWidth,progressHeight);
            messageY+=16;
          }
          g.setFont(font);
          g.setColor(Menu.textColor[0],Menu.textColor[1],Menu.textColor[2]);
          for(loopIndex=0;loopIndex<messageLines.length;loopIndex++){
            g.drawString(messageLines[loopIndex],BaseScreen.textX,messageY+(loopIndex*lineHeight),20);
          }
        }
      }
      // On the splash, the menu is drawn only for model names with the checked prefix.
      if(menu!=null&&(state!=0||AppConfig.deviceModel.startsWith("MOT"))){
        menu.paint(g);
      }
    }catch(Exception e){
      e.printStackTrace();
    }
  }

  private void activateItem() {
    // Too-quick activations are also recorded, so steady rapid presses keep being rejected until
    // the user pauses for 500 ms.
    long currentTime = System.currentTimeMillis();
    // ignore activations that follow each other too quickly
    if (currentTime - lastActionTime < 500) {
      lastActionTime = currentTime;
      return;
    }
    lastActionTime = currentTime;
    // With focus on the text row, activation opens the TextBox. For one model string the Cancel
    // and OK priorities are swapped.
    if(editRowActive){
      inputBox = new TextBox("Пожалуйста, введите данные:", "", 60, 0);
      if(AppConfig.deviceModel.toUpperCase().equals("MOT-U9")){
        inputBox.addCommand(new Command("Отмена", Command.CANCEL, 1));
        inputBox.addCommand(new Command("Выбор", Command.OK, 2));
      } else {
        inputBox.addCommand(new Command("Выбор", Command.OK, 1));
        inputBox.addCommand(new Command("Отмена", Command.CANCEL, 2));
      }
      inputBox.setString(inputText);
      inputBox.setCommandListener(this);
      AppController.display.setCurrent(inputBox);
      return;
    }
    switch(selectedIndex){
      case 0:
        showMessage(true,AppConfig.extractingDataMessage);
        controller.showScreen(46);
      break;
      case 1:
        showMessage(true,AppConfig.extractingDataMessage);
        controller.showScreen(38);
      break;
      case 2:
        showMessage(true,AppConfig.extractingDataMessage);
        controller.showScreen(29);
      break;
      case 3:
        showMessage(true,AppConfig.extractingDataMessage);
        controller.showScreen(8);
      break;
      case 4:
        // Empty text opens the TextBox instead of searching.
        if (!inputText.equals("")){
          try{
            showMessage(true,AppConfig.extractingDataMessage);
            String url="";
            String searchType="1";
            String searchScope="0";
            // The field itself is cut to 20 characters, so the shorter text also stays in the row.
            if(inputText.length()>20){
              inputText=inputText.substring(0, 20);
            }
            // The UTF-8 bytes are Base64-encoded into the title parameter. The four-slot array
            // gives screen 5 the URL, a results title, "1" and null.
            String encoded = Base64Encoder.encode(inputText.getBytes("UTF-8"));
            url = "http://203.0.113.29/rdp/v5.0/searchcontent.aspx"
            + "?title=" + encoded
            + "&searchtype=" + searchType
            + "&searchscope=" + searchScope;
            Object[] data = new Object[]{url, "Результаты поиска", "1", null};
            controller.showScreen(5, data);
          }catch(Exception e){
            e.printStackTrace();
          }
        }else{
          inputBox = new TextBox("Пожалуйста, введите данные:", "", 60, 0);
          inputBox.addCommand(new Command("Выбор", Command.OK, 1));
          inputBox.addCommand(new Command("Отмена", Command.CANCEL, 2));
          inputBox.setString(inputText);
          inputBox.setCommandListener(this);
          AppController.display.setCurrent(inputBox);
        }
      break;
    }
  }

  /**
   * Does nothing while hints is null. random is created in the constructor, so this needs a
   * GameScreen to exist first.
   */
  public static void pickRandomHint(){
    if(hints!=null){
      inputText=hints[Math.abs(random.nextInt())%hints.length];
    }
  }

  /**
   * Runs each time the canvas becomes visible. It rebuilds the menu for the current settings,
   * replaces any running timer so only one ticks, and seeds the text row with a hint unless the
   * return came from the TextBox. The new timer starts ticking at once, every 200 ms.
   */
  public void showNotify() {
    scrollX=screenWidth/2;
    keyHeld=false;
    if(state==4){
      buildMenu();
    }
    if(repaintTimer!=null){
      repaintTimer.cancel();
      repaintTimer=null;
    }
    if(!commandHandled){
      pickRandomHint();
    }
    commandHandled=false;
    showMessage(false, null);
    repaintTimer=new Timer();
    repaintTimer.schedule(new TimerTask(){
      public final void run(){
        tick();
      }
    },0,200);
  }


  /**
   * Stops the timer so tick and repaint do not run while the canvas is hidden, and closes any open
   * menu.
   */
  public void hideNotify(){
    showMessage(false, null);
    if(menu!=null)
      menu.close();
    repaintTimer.cancel();
  }
  
  
  
}
