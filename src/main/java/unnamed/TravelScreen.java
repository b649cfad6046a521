/*
 * Shows a city travel menu over the map and HUD and handles its keys across three steps. handleKey
 * stores each frame's key in keyCode and acts on the confirm and back keys at once. paint draws
 * the current step and then applies up, down and the other confirm key from keyCode.
 * confirmSelection moves between the steps: the first confirm checks whether the city is
 * different, open and affordable, and the second starts the destination stage and takes 200 gold.
 * Every handled key ends with resetState, so one press acts once.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Step 0 lists the cities, step 1 asks for confirmation, and step 2 reports a failed payment.
 */
public final class TravelScreen implements Screen {

   /**
    * Seven destinations; selectedIndex indexes this list, and the current map is found by
    * comparing stageNameFor(stageNumber) with each entry.
    */
   private static String[] cityNames = new String[]{"\u4e94\u5e84\u89c2", "\u72ee\u9a7c\u540e\u5c71", "\u706b\u7130\u5c71",
         "\u5e7f\u5bd2\u5bab", "\u51cc\u4e91\u6e21", "\u9e6b\u5cf0\u91d1\u9876", "\u83e9\u9640\u5c71"};
   /**
    * Last key stored by handleKey; paint reads 4 as up, 8 as down and 16 as confirm, and
    * resetState puts it back to 0.
    */
   private int keyCode;
   /**
    * Shared renderer whose screenType, keyState and transitionPending this screen writes.
    */
   private GameMenu2 view;
   /**
    * Changed only through setClosed.
    */
   private boolean closed;
   /**
    * Kept within 0..6 by the clamps in paint, and set back to 0 when the screen closes or when all
    * three travel checks pass.
    */
   private int selectedIndex = 0;
   // true when the chosen city is not the one the player is in
   private boolean otherCity;
   /**
    * Set on the first confirm by comparing the player's gold with the 200-gold fare.
    */
   private boolean enoughGold;
   /**
    * Set on the first confirm from the selected city's openedStages flag.
    */
   private boolean cityOpen;
   // index of the current city plus one, 0 if it is not in the list
   private int currentCityIndex;
   /**
    * Current step, 0 to 2; only confirmSelection and the back key change it.
    */
   private int step;

   /**
    * Keeps the renderer GameScene holds at construction, so a later reassignment of uiRenderer is
    * not seen here.
    */
   public TravelScreen() {
      this.view = GameScene.uiRenderer;
   }

   public final void paint(Graphics g) {
      switch(this.step) {
      case 0:
         // The game view is redrawn under the list each frame, before the shade and the panel are
         // painted over it.
         GameMenu2.gameScene.gameScreen.tileMap.draw(g);
         GameMenu2.gameScene.gameScreen.drawActors(g);
         GameWorld.drawHud(g);
         GameMenu2.gameScene.gameScreen.drawFloatingNumbers(g);
         GameScreen.hudSprite.drawFrame(g, 0, 268, 40, 0);
         GameMenu2.gameScene.gameScreen.drawStatusHud(g);
         GameMenu2.gameScene.gameScreen.drawItemSlots(g);
         GameScene.drawShade(g, 0, 320);
         String[] cities = cityNames;
         // The height is one row of fontHeight per city, 2 px between rows, and 18 px of padding.
         // With 7 cities and a fontHeight of 16: 112+12+18 = 142, so panelY = 89.
         int panelHeight = cities.length * GameScene.fontHeight + 10 + 8 + 2 * (cities.length - 1);
         int panelY = (320 - panelHeight) / 2;
         GameMenu2.drawPanel(g, 60, panelY, 120, panelHeight, GameMenu2.highlightColors, 9791024, true, false, false);
         // currentCityIndex is recomputed on every step-0 frame from the current map name.
         // confirmSelection uses the last value computed.
         this.currentCityIndex = 0;

         // Row i sits at y panelY+9+i*(fontHeight+2); with panelY 89 and fontHeight 16, row 2 is
         // at 134. The selected row gets the cursor frame at x 68 and its text at x 88. The
         // current city keeps its own colour whether or not it is selected, and other rows are
         // drawn at x 85.
         for(int i = 0; i < cities.length; ++i) {
            if(i == this.selectedIndex) {
               if(GameScene.stageNameFor(GameScene.stageNumber).equals(cities[i])) {
                  this.currentCityIndex = i + 1;
                  DrawUtil.drawOutlinedString(g, cities[i], 88, panelY + 4 + 5 + i * (2 + GameScene.fontHeight), 20, 1314051, 6710886);
               } else {
                  DrawUtil.drawOutlinedString(g, cities[i], 88, panelY + 4 + 5 + i * (2 + GameScene.fontHeight), 20, 1314051, 16775472);
               }

               GameScreen.hudSprite.drawFrame(g, 68, panelY + 4 + 5 + i * (2 + GameScene.fontHeight) - 2, 74, 0);
            } else if(GameScene.stageNameFor(GameScene.stageNumber).equals(cities[i])) {
               this.currentCityIndex = i + 1;
               DrawUtil.drawOutlinedString(g, cities[i], 88, panelY + 4 + 5 + i * (2 + GameScene.fontHeight), 20, 1314051, 6710886);
            } else {
               DrawUtil.drawOutlinedString(g, cities[i], 85, panelY + 4 + 5 + i * (2 + GameScene.fontHeight), 20, 9391104, 0);
            }
         }
         break;
      case 1:
         // Three messages: a different open city asks for confirmation with its name, a different
         // closed city shows textTable[149], and the current city shows textTable[37] with its
         // name.
         if(this.otherCity) {
            if(this.cityOpen) {
               GameMenu2.drawPanel(g, 20, 110, 200, 100, GameMenu2.highlightColors, 9791024, true, false, false);
               DrawUtil.drawOutlinedString(g, GameScene.textTable[32], 126, 130, 17, 1314051, 16775472);
               DrawUtil.drawOutlinedString(g, GameScene.textTable[33] + cityNames[this.selectedIndex] + GameScene.textTable[34], 126, 130 + GameScene.fontHeight, 17, 1314051, 16775472);
               DrawUtil.drawOutlinedString(g, GameScene.textTable[35], 214 - 2 * GameBootstrap.charWidth, 210 - GameScene.fontHeight, 20, 1314051, 16775472);
               DrawUtil.drawOutlinedString(g, GameScene.textTable[36], 26, 210 - GameScene.fontHeight, 20, 1314051, 16775472);
               break;
            }
            GameMenu2.drawPanel(g, 20, 110, 200, 100, GameMenu2.highlightColors, 9791024, true, false, false);
            DrawUtil.drawOutlinedString(g, GameScene.textTable[149], 126, 130, 17, 1314051, 16775472);
            DrawUtil.drawOutlinedString(g, GameScene.textTable[35], 214 - 2 * GameBootstrap.charWidth, 210 - GameScene.fontHeight, 20, 1314051, 16775472);
            DrawUtil.drawOutlinedString(g, GameScene.textTable[36], 26, 210 - GameScene.fontHeight, 20, 1314051, 16775472);
            break;
         }
         GameMenu2.drawPanel(g, 20, 110, 200, 100, GameMenu2.highlightColors, 9791024, true, false, false);
         DrawUtil.drawOutlinedString(g, GameScene.textTable[37] + cityNames[this.selectedIndex] + "\uff01", 126, 130 + GameScene.fontHeight, 17, 1314051, 16775472);
         DrawUtil.drawOutlinedString(g, GameScene.textTable[35], 214 - 2 * GameBootstrap.charWidth, 210 - GameScene.fontHeight, 20, 1314051, 16775472);
         DrawUtil.drawOutlinedString(g, GameScene.textTable[36], 26, 210 - GameScene.fontHeight, 20, 1314051, 16775472);
         break;
      case 2:
         // Step 2 is reached only for lack of gold and draws no texts 35 and 36 at the bottom; any
         // confirm or back key returns to step 0.
         GameMenu2.drawPanel(g, 20, 110, 216, 100, GameMenu2.highlightColors, 9791024, true, false, false);
         DrawUtil.drawOutlinedString(g, GameScene.textTable[38], 126, 130, 17, 1314051, 16775472);
         DrawUtil.drawOutlinedString(g, GameScene.textTable[39] + cityNames[this.selectedIndex] + "!", 126, 130 + GameScene.fontHeight, 17, 1314051, 16775472);
         break;
      default:
         break;
      }

      // Keys from keyCode are applied after drawing, in any step. Up and down clamp the index:
      // pressing down at 6 gives 7, which is clamped back to 6. Unlisted keys return without
      // resetState, so keyCode stays until handleKey replaces it.
      switch(this.keyCode) {
      case 4:
         --this.selectedIndex;
         if(this.selectedIndex <= 0) {
            this.selectedIndex = 0;
         }

         this.resetState();
         return;
      case 8:
         ++this.selectedIndex;
         if(this.selectedIndex >= cityNames.length) {
            this.selectedIndex = cityNames.length - 1;
         }
         break;
      case 16:
         this.confirmSelection();
         break;
      default:
         return;
      }

      this.resetState();
   }

   /**
    * Runs on key 16 from paint or key 262144 from handleKey, and acts according to the current
    * step.
    */
   private void confirmSelection() {
      switch(this.step) {
      case 0:
         this.step = 1;
         // currentCityIndex is one-based, so this matches when the selection is the current city,
         // and then cityOpen and enoughGold keep their earlier values. If the current map is not
         // in the list, currentCityIndex is 0 and every city counts as another city.
         if(this.selectedIndex == this.currentCityIndex - 1) {
            this.otherCity = false;
            return;
         }

         this.otherCity = true;
         int flagIndex = 0;
         // Each city maps to a DialogScreen.openedStages entry, and a nonzero entry means the city
         // is open. An index outside 0..6 falls back to openedStages[0].
         switch(this.selectedIndex) {
         case 0:
            flagIndex = 3;
            break;
         case 1:
            flagIndex = 6;
            break;
         case 2:
            flagIndex = 10;
            break;
         case 3:
            flagIndex = 13;
            break;
         case 4:
            flagIndex = 16;
            break;
         case 5:
            flagIndex = 20;
            break;
         case 6:
            flagIndex = 23;
            break;
         default:
            break;
         }

         // Example: selecting index 2 reads openedStages[10].
         if(DialogScreen.openedStages[flagIndex] != 0) {
            this.cityOpen = true;
         } else {
            this.cityOpen = false;
         }

         // The fare is 200 gold. It is checked here but only charged in step 1.
         if(GameMenu2.getPlayer().gold < 200) {
            this.enoughGold = false;
            return;
         }
         this.enoughGold = true;
         return;
      case 1:
         // The step goes back to 0 first, so after a trip or a refusal the list shows again unless
         // step 2 is set below.
         this.step = 0;
         // Travel needs a different city, enough gold and an open destination. While gameScreen is
         // blocked, only textTable[40] is shown and no gold is taken.
         if(this.otherCity && this.enoughGold && this.cityOpen) {
            // Each destination passes its own stage number to startStage, with the same remaining
            // arguments.
            switch(this.selectedIndex) {
            case 0:
               if(GameMenu2.gameScreen.taskOnOffer) {
                  GameMenu2.gameScreen.showText(GameScene.textTable[40], 2, 9791024, 16775472);
               } else {
                  GameMenu2.gameScene.startStage(4, 57, 300, 0);
                  GameMenu2.getPlayer().gold -= 200;
               }
               break;
            case 1:
               if(GameMenu2.gameScreen.taskOnOffer) {
                  GameMenu2.gameScreen.showText(GameScene.textTable[40], 2, 9791024, 16775472);
               } else {
                  GameMenu2.getPlayer().gold -= 200;
                  GameMenu2.gameScene.startStage(7, 57, 300, 0);
               }
               break;
            case 2:
               if(GameMenu2.gameScreen.taskOnOffer) {
                  GameMenu2.gameScreen.showText(GameScene.textTable[40], 2, 9791024, 16775472);
               } else {
                  GameMenu2.getPlayer().gold -= 200;
                  GameMenu2.gameScene.startStage(11, 57, 300, 0);
               }
               break;
            case 3:
               if(GameMenu2.gameScreen.taskOnOffer) {
                  GameMenu2.gameScreen.showText(GameScene.textTable[40], 2, 9791024, 16775472);
               } else {
                  GameMenu2.gameScene.startStage(20, 57, 300, 0);
                  GameMenu2.getPlayer().gold -= 200;
               }
               break;
            case 4:
               if(GameMenu2.gameScreen.taskOnOffer) {
                  GameMenu2.gameScreen.showText(GameScene.textTable[40], 2, 9791024, 16775472);
               } else {
                  GameMenu2.getPlayer().gold -= 200;
                  GameMenu2.gameScene.startStage(23, 57, 300, 0);
               }
               break;
            case 5:
               if(GameMenu2.gameScreen.taskOnOffer) {
                  GameMenu2.gameScreen.showText(GameScene.textTable[40], 2, 9791024, 16775472);
               } else {
                  GameMenu2.getPlayer().gold -= 200;
                  GameMenu2.gameScene.startStage(28, 57, 300, 0);
               }
               break;
            case 6:
               if(GameMenu2.gameScreen.taskOnOffer) {
                  GameMenu2.gameScreen.showText(GameScene.textTable[40], 2, 9791024, 16775472);
               } else {
                  GameMenu2.getPlayer().gold -= 200;
                  GameMenu2.gameScene.startStage(32, 57, 300, 0);
               }
               break;
            default:
               break;
            }

            // This reset runs once all three checks pass, even when taskOnOffer blocked the trip.
            // The selection returns to 0, a current screen other than GameScreen is closed, the
            // screen is unfrozen and screenType goes to 0.
            this.selectedIndex = 0;
            if(!(GameCanvas.getInstance().currentScreen instanceof GameScreen)) {
               GameCanvas.getInstance().currentScreen.setClosed(true);
            }

            GameMenu2.setScreenFrozen(false);
            this.view.screenType = 0;
         }

         // Only a shortfall in gold leads to step 2. A closed city or the same city goes straight
         // back to the list.
         if(this.otherCity && !this.enoughGold && this.cityOpen) {
            this.step = 2;
            return;
         }
         break;
      // Any confirm leaves the failure message and returns to the list.
      case 2:
         this.step = 0;
         break;
      default:
         break;
      }

   }

   public final void handleKey(KeyQueue keyQueue) {
      // The key is read once and kept in key, because resetState may clear keyCode and the queue
      // before the view gets it.
      int key = keyQueue.getKeyState();
      this.keyCode = key;
      // Key 262144 confirms as key 16 does. Key 524288 closes the screen from step 0 and goes
      // back to the list from steps 1 and 2.
      if(this.keyCode == 262144) {
         this.confirmSelection();
         // Resetting here also sets keyCode to 0, so paint does not handle the same press again.
         this.resetState();
      } else if(this.keyCode == 524288) {
         switch(this.step) {
         case 0:
            this.view.screenType = 0;
            GameMenu2.setScreenFrozen(false);
            // transitionPending is only ever set to true here; this class never clears it.
            if(!this.view.transitionPending) {
               this.view.transitionPending = true;
            }

            this.selectedIndex = 0;
            if(!(GameCanvas.getInstance().currentScreen instanceof GameScreen)) {
               GameCanvas.getInstance().currentScreen.setClosed(true);
            }
            break;
         case 1:
            this.step = 0;
            break;
         case 2:
            this.step = 0;
            break;
         default:
            break;
         }

         this.resetState();
      }

      // The raw key is always forwarded to the view, even after the queue has been reset.
      this.view.setKeyState(key);
   }

   /**
    * Clears the queue, keyCode and view.state so a single press acts only once.
    */
   public final void resetState() {
      KeyQueue.getInstance().reset();
      KeyQueue.getInstance();
      this.keyCode = 0;
      KeyQueue.getInstance();
      this.view.keyState = 0;
   }

   public final void refresh() {
      // Refreshing this screen shows the pause screen.
      GameMenu2.showPauseScreen();
   }

   public final boolean isClosed() {
      return this.closed;
   }

   public final void setClosed(boolean closed) {
      this.closed = closed;
   }

}
