package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import hello.PropPath;

import org.junit.Test;

public class ResourceTest {
  @Test
  public void definitionAndSpriteLoadWithTheirChildrenAndAreCached() throws Throwable {
    if (GameHarness.outside(this, "definitionAndSpriteLoadWithTheirChildrenAndAreCached")) {
      return;
    }
    ResourceManager2 rm = ResourceManager2.getInstance();
    Entity herb = (Entity) ResourceManager2.acquire(PropPath.propPath(2010, 1));
    assertEquals(2010, herb.typeId);
    assertEquals("草药", herb.name);
    assertEquals(5, herb.durationA);                       // price, prop 41
    assertTrue(herb.animations[0] instanceof SpriteSheet);  // /ani/6.xan, loaded as type 31
    assertSame(herb, ResourceManager2.acquire("/prop/goods/2010.xtm"));
    herb.unlock();
    herb.unlock();

    TileSprite panel = (TileSprite) ResourceManager2.acquire("/spt/79.xsp");
    assertEquals(228, panel.getFrameWidth(0));             // tile table
    assertEquals(12, panel.getHeight(1));
    Animation sheet = (Animation) rm.findCached("/spt/79.png");  // child 0, a wrapped PNG
    assertEquals(180, sheet.frames[0].getHeight());
    panel.unlock();
  }

  @Test
  public void wrongHeaderTypeAndMissingFileLeaveAnEmptyUncachedDefinition() throws Throwable {
    if (GameHarness.outside(this, "wrongHeaderTypeAndMissingFileLeaveAnEmptyUncachedDefinition")) {
      return;
    }
    String path = PropPath.propPath(2010, 1);
    Crop wrong = (Crop) ResourceFactory2.create(path, 73, 0);  // a goods file read as equipment
    wrong.load("/res" + path);
    assertEquals(0, wrong.typeId);                          // properties not read
    assertNull(wrong.name);

    Entity missing = (Entity) ResourceManager2.getInstance().loadResource("/prop/goods/2099.xtm", 78, 0);
    assertEquals(0, missing.typeId);
    assertNull(missing.animations);
    assertNull(ResourceManager2.getInstance().findCached("/prop/goods/2099.xtm"));
  }
}
