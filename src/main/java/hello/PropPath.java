/*
 * Maps an id and a kind from 0 to 8 to a resource path, where kind picks both the folder and the
 * extension: id 12 with kind 1 gives /prop/goods/12.xtm.
 */
package hello;

public final class PropPath {
   private static String[] propDirs = new String[]{"/prop/equip/", "/prop/goods/", "/prop/monster/", "/prop/npc/", "/prop/ornament/", "/prop/self/", "/prop/skill/", "/prop/task/", "/prop/transport/"};
   private static String[] propExts = new String[]{".xeq", ".xtm", ".xmt", ".xut", ".xoa", ".xut", ".xsk", ".xtk", ".xtp"};

   public static String propPath(int id, int kind) {
      return propDirs[kind] + "" + id + propExts[kind];
   }
}
