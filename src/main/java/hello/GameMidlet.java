/*
 * Acts as its own game object and, when the canvas is ready, installs the resource factories and
 * pushes the starting screens.
 */
package hello;

import unnamed.GameCanvas;
import unnamed.GameMidlet2;
import unnamed.GameScene;
import unnamed.GameScreen2;
import unnamed.CustomResourceFactory;
import unnamed.ResourceFactory;
import unnamed.ResourceFactory2;
import unnamed.ResourceManager;

public class GameMidlet
  extends GameMidlet2
{
  protected final GameMidlet2 createGame ()
  {
    return this;
  }
  
  protected final void initScreen (GameCanvas canvas)
  {
    // Both factories are installed before the first screen is constructed and pushed, so the
    // screens are created after resource setup.
    ResourceFactory2.getInstance ();
    ResourceFactory2.setCustomFactory (new CustomResourceFactory ());
    ResourceManager mgr = ResourceManager.getInstance ();
    mgr.setFactory (new ResourceFactory ());
    canvas.pushScreen (new GameScene ());
    canvas.pushScreen (new GameScreen2 (240, 320));
  }
  
}
