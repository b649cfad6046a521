/*
 * Plays the startup sequence, one step per render call. The first frame loads the images, then the
 * logo shows and the player is asked whether to turn sound on. After that three logos appear and
 * the layout table is stepped through row by row before the sequence ends. frameCount drives the
 * timing and state picks what drawState paints, and some states reset frameCount so the next
 * threshold is a fixed number of frames away. isFinished turns true at the end, when all image
 * references are dropped.
 */
package unnamed;

import hello.GameMidlet;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashScreen {

   /**
    * Runs from -1 to 5; render moves it to 1 on frame 1 and to 2 on frame 30, and drawState moves
    * it on from there.
    */
   private int state;//当前状态
   private InputState input;
   private int mode;

   private int screenWidth;
   private int screenHeight;
   //图片资源
   private Image logoImage;
   private Image logoAltImage;
   private Image soundAskImage;
   private Image logo51Image = null;
   private Image logo52Image = null;
   private Image backgroundImage = null;
   private Image[] logoImages;

   private SoundPlayer loader;

   private boolean finished = false;
   /**
    * Counts frames. render adds one per call and state 5 adds a second one. States 2 and 4 jump it
    * to 60 and 100, so the next threshold is a fixed number of frames away.
    */
   private int frameCount = 0;
   private static int rowHeight = 40;
   /**
    * Incremented before each row is drawn, so the first row drawn is layout[1] and layout[0] is
    * never shown.
    */
   private int rowIndex = 0;
   /**
    * X of each column relative to baseX; images 3 and 4 always use the first and third entries,
    * whatever column they sit in.
    */
   private int[] columnX = new int[]{35, 88, 140};
   private int[] offsets = new int[]{16, 14, 5, 1, -3, -2, 2};
   private int[] yOffsets = new int[]{18, 15, -2, 0};
   // each row: three (image index, y offset) pairs, -1 meaning no image, followed by a row delay
   private int[][] layout = new int[][]{{2, offsets[2], 0, offsets[2], 1, offsets[2], rowHeight}
      , {2, offsets[1], 0, offsets[1], 1, offsets[1], rowHeight}
      , {2, offsets[0], 0, offsets[0], 1, offsets[0], rowHeight}
      , {-1, yOffsets[0], -1, yOffsets[0], -1, yOffsets[0], rowHeight}
      , {-1, yOffsets[0], 5, yOffsets[0], -1, yOffsets[0], rowHeight}
      , {-1, yOffsets[0], 5, yOffsets[1], -1, yOffsets[0], rowHeight}
      , {-1, yOffsets[0], 5, yOffsets[2], -1, yOffsets[0], rowHeight}
      , {-1, yOffsets[0], 5, yOffsets[3], -1, yOffsets[0], rowHeight}
      , {-1, yOffsets[0], 5, yOffsets[0], -1, yOffsets[0], rowHeight}
      , {-1, yOffsets[0], 5, yOffsets[1], 5, yOffsets[0], rowHeight}
      , {-1, yOffsets[0], 5, yOffsets[2], 5, yOffsets[1], rowHeight}
      , {5, yOffsets[0], 5, yOffsets[3], 5, yOffsets[2], rowHeight}
      , {5, yOffsets[1], 5, yOffsets[0], 5, yOffsets[3], rowHeight}
      , {5, yOffsets[2], 5, yOffsets[1], 5, yOffsets[0], rowHeight}
      , {5, yOffsets[3], 5, yOffsets[2], 5, yOffsets[1], rowHeight}
      , {5, yOffsets[0], 5, yOffsets[3], 5, yOffsets[2], rowHeight}
      , {5, yOffsets[1], 5, yOffsets[0], 5, yOffsets[3], rowHeight}
      , {5, yOffsets[2], 2, offsets[0], 5, yOffsets[0], rowHeight}
      , {5, yOffsets[3], 2, offsets[1], 5, yOffsets[1], rowHeight}
      , {5, yOffsets[0], 2, offsets[2], 5, yOffsets[2], rowHeight}
      , {5, yOffsets[1], 2, offsets[3], 5, yOffsets[3], rowHeight}
      , {5, yOffsets[2], 2, offsets[4], 5, yOffsets[0], rowHeight}
      , {5, yOffsets[3], 2, offsets[5], 5, yOffsets[1], rowHeight}
      , {3, offsets[0], 2, offsets[6], 5, yOffsets[2], rowHeight}
      , {3, offsets[1], 2, offsets[6], 5, yOffsets[3], rowHeight}
      , {3, offsets[2], 2, offsets[6], 5, yOffsets[0], rowHeight}
      , {3, offsets[3], 2, offsets[6], 5, yOffsets[1], rowHeight}
      , {3, offsets[4], 2, offsets[6], 5, yOffsets[2], rowHeight}
      , {3, offsets[5], 2, offsets[6], 5, yOffsets[3], rowHeight}
      , {4, offsets[0], 2, offsets[6], 3, offsets[6], rowHeight}
      , {4, offsets[1], 2, offsets[6], 3, offsets[6], rowHeight}
      , {4, offsets[2], 2, offsets[6], 3, offsets[6], rowHeight}
      , {4, offsets[6], 2, offsets[6], 3, offsets[6], 1000}};

   /**
    * mode, soundSupported and midlet are not used; every instance is built with mode 3, so
    * drawLogo always draws the second logo image.
    */
   public static SplashScreen create(int mode, InputState input, int soundSupported, int screenWidth, int screenHeight, GameMidlet midlet) {
      return new SplashScreen(3, input, 1, screenWidth, screenHeight, midlet);
   }

   private SplashScreen(int mode, InputState input, int soundSupported, int screenWidth, int screenHeight, GameMidlet midlet) {
      this.mode = mode;
      this.input = input;
      this.state = 0;
      this.screenWidth = screenWidth;
      this.screenHeight = screenHeight;
   }

   private void drawState(Graphics g) {
      switch(this.state) {
      case -1:
         g.setColor(0);
         g.fillRect(0, 0, 240, 320);
         g.fillRect(0, 0, 240, 320);
         g.setColor(16776960);
         g.drawString("此版本只支持竖屏！", 120, 145, 17);
         if (this.frameCount == 15) {
            this.state = 0;
         }
         break;
      case 0:
         this.drawLogo(g);
         break;
      case 1:
         this.drawLogo(g);
         break;
      // Waits for one of two keys. 262144 calls music.play and turns sound on, and 524288 turns
      // sound off. Either way state 3 follows with frameCount at 60, and the queue is cleared so
      // the press is not seen again. Any other key leaves the prompt up.
      case 2:
         this.drawLogo(g);
         g.drawImage(this.soundAskImage, 0, this.screenHeight, 36);
         int key = this.input.getKeyState();
         switch(key) {
         case 262144:
            GameBootstrap.music.play(2, 1);
            this.state = 3;
            GameScene.soundOn = true;
            this.frameCount = 60;
            KeyQueue.getInstance().reset();
            break;
         case 524288:
            this.state = 3;
            GameScene.soundOn = false;
            this.frameCount = 60;
            KeyQueue.getInstance().reset();
         }
         break;
      // Three logos centred on the screen centre; on 240x320 they sit at x 68, 120 and 170, y 160.
      // From frameCount 60, five render calls reach 65 and start the row animation.
      case 3:
         this.drawBackdrop(g);
         g.drawImage(this.logoImages[2], this.screenWidth / 2 - 52, this.screenHeight / 2, 3);
         g.drawImage(this.logoImages[0], this.screenWidth / 2, this.screenHeight / 2, 3);
         g.drawImage(this.logoImages[1], this.screenWidth / 2 + 50, this.screenHeight / 2, 3);
         if (this.frameCount == 65) {
            this.state = 4;
         }
         break;
      case 4:
         // Each call shows one row; once the index passes the last row, state 5 starts and nothing
         // is drawn this frame.
         ++this.rowIndex;
         if (this.rowIndex >= this.layout.length) {
            this.state = 5;
            this.frameCount = 100;
            return;
         }

         this.drawBackdrop(g);
         // baseX centres a 176-px-wide layout. For a 240 px screen, (240-176)>>1 gives 32.
         int baseX = this.screenWidth - 176 >> 1;
         int baseY = 0;
         if (this.screenWidth == 240) {
            baseY = 52;
         } else if (this.screenWidth == 320) {
            baseY = 12;
         }

         // Column col reads its image from layout[row][2*col] and its offset from
         // layout[row][2*col+1]. For layout[1] on a 240-wide screen, column 0 draws logoImages[2]
         // centred at x 32+35=67, y 52+14+100=166.
         for(int col = 0; col < 3; ++col) {
            if (this.layout[this.rowIndex][col << 1] != -1) {
               int px = this.columnX[col];
               if (this.layout[this.rowIndex][col << 1] == 3) {
                  px = this.columnX[0];
               } else if (this.layout[this.rowIndex][col << 1] == 4) {
                  px = this.columnX[2];
               }

               // For image 5, the offset picks the frame. yOffsets[0] draws logo51 at y 73,
               // yOffsets[1] draws logoImages[5] centred at y 100, yOffsets[2] draws logo52 at y
               // 72, and yOffsets[3] draws nothing. xShift moves columns 1 and 2 one pixel left.
               if (this.layout[this.rowIndex][col << 1] == 5) {
                  int[] xShift = new int[]{0, -1, -1};
                  if (this.layout[this.rowIndex][(col << 1) + 1] == this.yOffsets[0]) {
                     g.drawImage(this.logo51Image, baseX + px + xShift[col], baseY + 73, 17);
                  } else if (this.layout[this.rowIndex][(col << 1) + 1] == this.yOffsets[1]) {
                     g.drawImage(this.logoImages[this.layout[this.rowIndex][col << 1]], baseX + px, baseY + 100, 3);
                  } else if (this.layout[this.rowIndex][(col << 1) + 1] == this.yOffsets[2]) {
                     g.drawImage(this.logo52Image, baseX + px + xShift[col], baseY + 72, 17);
                  }
               } else {
                  // Every other image is centred at y = baseY + offset + 100.
                  g.drawImage(this.logoImages[this.layout[this.rowIndex][col << 1]], baseX + px, baseY + this.layout[this.rowIndex][(col << 1) + 1] + 100, 3);
               }
            }
         }
         break;
      case 5:
         // With this increment plus the one in render, frameCount goes 102, 104 and so on from
         // 100, reaching 110 after five frames.
         ++this.frameCount;
         if (this.frameCount == 110) {
            // Once finished, loader and every image field are set to null and isFinished returns
            // true.
            this.finished = true;
            this.loader = null;
            this.logoImage = null;
            this.logoAltImage = null;
            this.soundAskImage = null;
            this.logo51Image = null;
            this.logo52Image = null;
            this.backgroundImage = null;
            this.logoImages = null;
         }
         break;
      default:
         break;
      }

   }

   public final boolean isFinished() {
      return this.finished;
   }

   /**
    * Fills the screen with the dark background and centres logoImage at a third of the height,
    * which is (120, 106) on 240x320. With mode above 0 the second logo is top-centred at y 167,
    * 122 or 108, depending on screen width.
    */
   private void drawLogo(Graphics g) {
      g.setColor(14, 18, 11);
      g.fillRect(0, 0, this.screenWidth, this.screenHeight);
      int logoX = this.screenWidth >> 1;
      int logoY = this.screenHeight / 3;
      if (this.screenWidth == 320) {
         logoY -= 10;
      }

      g.drawImage(this.logoImage, logoX, logoY, 3);
      if (this.mode > 0) {
         this.logoAltImage.getWidth();
         this.logoAltImage.getHeight();
         int altY;
         if (this.screenWidth == 240) {
            altY = 167;
         } else if (this.screenWidth == 320) {
            altY = 122;
         } else {
            altY = 108;
         }

         g.drawImage(this.logoAltImage, this.screenWidth / 2, altY, 17);
      }

   }

   /**
    * Resets the clip to the whole screen before filling, so an earlier clip cannot cut off the
    * backdrop; bg.png is top-centred at y 55 for width 240, 15 for 320, 0 otherwise.
    */
   private void drawBackdrop(Graphics g) {
      int maskY = 0;
      if (this.screenWidth == 240) {
         maskY = 55;
      } else if (this.screenWidth == 320) {
         maskY = 15;
      }

      g.setClip(0, 0, this.screenWidth, this.screenHeight);
      g.setColor(14, 18, 11);
      g.fillRect(0, 0, this.screenWidth, this.screenHeight);
      g.drawImage(this.backgroundImage, this.screenWidth >> 1, maskY, 17);
   }

   public final void render(Graphics g) {
      ++this.frameCount;
      if (this.frameCount == 1) {
         // If an image fails to load, the exception is ignored and that image and every later one
         // stay null; state 1 is still entered.
         try {
            this.logoImage = Image.createImage("/res/other/gameLogo.png");
            this.logoAltImage = Image.createImage("/res/other/gameLogo1.png");
            this.soundAskImage = Image.createImage("/res/other/soundAsk.png");
            this.backgroundImage = Image.createImage("/res/other/bg.png");
            this.logoImages = new Image[6];

            for(int i = 0; i < 6; ++i) {
               this.logoImages[i] = Image.createImage("/res/other/logo" + i + ".png");
            }

            this.logo51Image = Image.createImage("/res/other/logo51.png");
            this.logo52Image = Image.createImage("/res/other/logo52.png");
         } catch (IOException ignored) {
         }

         this.state = 1;
      } else if (this.frameCount == 30) {
         this.state = 2;
         GameBootstrap.loadMusic();
      }

      this.drawState(g);
   }
}
