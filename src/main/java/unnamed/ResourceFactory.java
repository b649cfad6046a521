/*
 * Maps an EntityDef to a new Mover by its path in two steps: a chain of suffix tests picks a
 * numeric type, then a switch constructs the matching class. Specific monster paths are tested
 * before the generic .xmt rule, and the self 7000.xut path before .xut, so those paths take
 * precedence; .xeq is tested first of all.
 */
package unnamed;

public class ResourceFactory {
   public Mover createMover(EntityDef def) {
      String path = def.path;
      // extension runs from the first dot to the end of the path. A path without a dot makes
      // substring(-1) throw StringIndexOutOfBoundsException.
      String extension = path.substring(path.indexOf("."));
      byte type;
      if(extension.endsWith(".xeq")) {
         type = 5;
      } else if(path.endsWith("/prop/monster/3020.xmt")) {
         type = 10;
      } else if(!path.endsWith("/prop/monster/3013.xmt") && !path.endsWith("/prop/monster/3014.xmt") && !path.endsWith("/prop/monster/3007.xmt") && !path.endsWith("/prop/monster/3008.xmt")) {
         if(!path.endsWith("/prop/monster/3017.xmt") && !path.endsWith("/prop/monster/3018.xmt") && !path.endsWith("/prop/monster/3019.xmt") && !path.endsWith("/prop/monster/3021.xmt") && !path.endsWith("/prop/monster/3023.xmt")) {
            if(extension.endsWith(".xtm")) {
               type = 4;
            } else if(extension.endsWith(".xsk")) {
               type = 3;
            } else if(path.endsWith("/prop/self/7000.xut")) {
               type = 0;
            } else if(extension.endsWith(".xmt")) {
               type = 1;
            } else if(extension.endsWith(".xut")) {
               type = 2;
            } else if(extension.endsWith(".xoa")) {
               type = 7;
            } else if(extension.endsWith(".xtp")) {
               type = 6;
            } else {
               // An unmatched extension gets type -1, which the switch sends to default, so the
               // method returns null.
               System.out.println(new StringBuffer().append("can not find the resource type :").append(extension).toString());
               type = -1;
            }
         } else {
            type = 12;
         }
      } else {
         type = 11;
      }

      switch(type) {
      case 0:
         return new BattleScene(def);
      case 1:
         return new Monster2(def);
      case 2:
         return new Guardian(def);
      case 3:
         return new Projectile(def);
      case 4:
         return new RoamingItem(def);
      case 5:
         return new PartCollector(def);
      case 6:
         return new PortalTrigger(def);
      case 7:
         return new RetryScreen(def);
      // Types 8 and 9 are never chosen above and return null like the default.
      case 8:
      case 9:
      default:
         return null;
      case 10:
         return new Monster3(def);
      case 11:
         return new ChaseEnemy(def);
      case 12:
         return new BossEnemy(def);
      }
   }
}
