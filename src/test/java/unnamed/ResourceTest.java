/*
 * Loads resources through ResourceManager2 and ResourceFactory2 inside the game harness. A
 * definition is read with its properties and child resources, and acquire hands back the cached
 * instance for an equivalent path. A wrong header type or a missing file leaves a default object
 * that is not cached. A hand-built stream checks the per-frame bounds that SpriteSheet computes.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import hello.PropPath;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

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
    assertEquals(5, herb.price);                       // price, prop 41
    assertTrue(herb.animations[0] instanceof SpriteSheet);  // /ani/6.xan, loaded as type 31
    // PropPath.propPath(2010, 1) and this literal path reach the same cached instance.
    assertSame(herb, ResourceManager2.acquire("/prop/goods/2010.xtm"));
    // Each acquire is matched by one unlock, so the two acquires above need two unlocks.
    herb.unlock();
    herb.unlock();

    TileSprite panel = (TileSprite) ResourceManager2.acquire("/spt/79.xsp");
    assertEquals(228, panel.getFrameWidth(0));             // tile table
    assertEquals(12, panel.getFrameHeight(1));
    // The PNG child was loaded and cached along with its parent sprite.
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
    // The second argument picks the class that is built, 73 giving a Crop, which does not match
    // the header type in this file.
    Crop wrong = (Crop) ResourceFactory2.create(path, 73, 0);  // a goods file read as equipment
    // load takes the path under /res, while create and the cache keys take it without that prefix.
    wrong.load("/res" + path);
    assertEquals(0, wrong.typeId);                          // properties not read
    assertNull(wrong.name);

    // A missing file still returns an object of the requested type's class, with default fields,
    // and nothing is cached.
    Entity missing = (Entity) ResourceManager2.getInstance().loadResource("/prop/goods/2099.xtm", 78, 0);
    assertEquals(0, missing.typeId);
    assertNull(missing.animations);
    assertNull(ResourceManager2.getInstance().findCached("/prop/goods/2099.xtm"));
  }

  @Test
  public void pathsWithoutChildrenOrExtensionLoad() throws Throwable {
    if (GameHarness.outside(this, "pathsWithoutChildrenOrExtensionLoad")) {
      return;
    }
    Resource png = ResourceFactory2.create("/spt/79.png", 1, 0);   // a wrapped PNG lists no children
    png.load("/res/spt/79.png");
    png.loadAllChildren();
    ResourceManager2 rm = ResourceManager2.getInstance();
    assertTrue(rm.loadResource("/ani/none", 31, 0) instanceof SpriteSheet);  // no file there
    assertNull(rm.findCached("/ani/none"));
  }

  @Test
  public void eachFrameHasTheBoundsOfItsOwnSprites() throws Throwable {
    if (GameHarness.outside(this, "eachFrameHasTheBoundsOfItsOwnSprites")) {
      return;
    }
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    // Layout: type byte 31 and a sprite count; per sprite a byte 1, a tile index short, and signed
    // x and y offsets; two false booleans and a frame count; per frame a byte 1 and a sprite
    // index; then eight zero bytes.
    out.writeByte(31);
    out.writeShort(2);                                     // sprites: tile 0 at (-10,-32), at (5,-8)
    out.writeByte(1); out.writeShort(0); out.writeByte(-10); out.writeByte(-32);
    out.writeByte(1); out.writeShort(0); out.writeByte(5); out.writeByte(-8);
    out.writeBoolean(false); out.writeBoolean(false);
    out.writeShort(2);                                     // frame 0 shows sprite 0, frame 1 sprite 1
    out.writeByte(1); out.writeShort(0);
    out.writeByte(1); out.writeShort(1);
    out.write(new byte[8]);
    SpriteSheet sheet = (SpriteSheet) ResourceFactory2.create("/ani/1.xan", 31, 0);
    // Loading first reads the child sprite, whose tile sizes parseData needs for the bounds.
    sheet.load("/res/ani/1.xan");                          // its child /spt/201.xsp has 20x32 tiles
    sheet.parseData(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
    int[] bounds = new int[4];
    sheet.getBounds(1, bounds);
    // Frame 1 shows sprite 1 at (5,-8) with a 20x32 tile: left 5, top -8, right 5+20=25, bottom
    // -8+32=24.
    assertArrayEquals(new int[] {5, -8, 25, 24}, bounds);
  }
}
