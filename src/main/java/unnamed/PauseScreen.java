package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * isClosed reports whether the back key has been pressed.
 */
public final class PauseScreen implements Screen {
   private boolean backPressed;

   public final void paint(Graphics g) {
      DrawUtil.clearScreen(g, 0, 0, 240, 320, 0);
      DrawUtil.drawOutlinedString(g, "游戏暂停中", 120, 160, 65, 7949, 6246231);
      // Anchor 40 is BOTTOM|RIGHT, which pins the label to the bottom-right corner.
      DrawUtil.drawOutlinedString(g, "返回", 237, 317, 40, 16724655, 16773566);
      // Key 524288 closes the pause, resumes the music, and clears the queue so the
      // press is handled only once.
      if(KeyQueue.getInstance().getKeyState() == 524288) {
         this.backPressed = true;
         GameMenu2.resumeMusic();
         KeyQueue.getInstance().reset();
      }
   }

   public final void refresh() {
   }

   public final boolean isClosed() {
      return this.backPressed;
   }

   public final void setClosed(boolean closed) {
      this.backPressed = closed;
   }

   public final void handleKey(KeyQueue keys) {
   }
}
