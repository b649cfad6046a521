/*
 * Defines a level-scaled enemy. Static tables loaded by loadTables feed per-instance stats
 * whenever applyLevelStats runs from spawn or resetState, and those stats drive the exp, damage,
 * gold, orb and item-drop formulas, several of which compare the monster's level with the player's
 * level + 1. A hit starts in startHitReaction, which reads one row of BattleScene's design table.
 * Each later updateState call then moves the reaction through state 0 (delay, then push) and state
 * 1 (settling or bounce) before handing off through enterAction. The collision sweeps work in
 * fixed-point units with 10 fractional bits, and the static tables, random sources, killCount and
 * pause flag are shared by every instance, so loadTables must finish before any monster spawns or
 * rolls a drop.
 */
package unnamed;

import hello.PropPath;
import java.io.DataInputStream;
import java.io.IOException;

public class Monster extends Mover implements Painter {
   /**
    * One row per monster level, read at index level - 1. Column 1 is the drop group, and columns 2
    * + 4 * tier through 5 + 4 * tier hold the four rates for player tiers 0 to 3, so tier 3 uses
    * columns 14 to 17 of the 18.
    */
   private static byte[][] dropRates;
   /**
    * Each row is slot, group and tier, followed by the item id that rollDropId returns when all
    * three match.
    */
   private static int[][] dropItems;
   /**
    * Rows are selected by template.offsetX. Columns 0 to 3 become expStat, healthStat, attackStat
    * and defenseStat in applyLevelStats.
    */
   private static int[][] levelStats;
   /**
    * Parallel to nameTexts: each id owns one row of eight strings read in the same loop.
    */
   protected static int[] nameIds;
   /**
    * Eight strings per row, index-aligned with nameIds.
    */
   protected static String[][] nameTexts;
   /**
    * Each of these four random sources is created on first use by the method that rolls it, and
    * every instance shares it.
    */
   private static RandomUtil actionRandom;
   private static RandomUtil dropRandom;
   private static RandomUtil jitterRandom;
   private static RandomUtil questDropRandom;
   /**
    * The same definition object cast to Switch. It supplies kind, maxHp, the levelStats row
    * (offsetX), the stagger chance (width), the task type id and the quest drop triples.
    */
   public Switch template;
   /**
    * baseHp and health come from the level formula in applyLevelStats, and death checks read
    * health.
    */
   public int baseHp;
   /**
    * health reaching 0 or below is what onDeathTick, shouldRetreat and updateState treat as a
    * kill. This is separate from hp.
    */
   public int health;
   public int level;
   public static int killCount;
   public int subStep;
   /**
    * hp and maxHp form a small counter seeded from template.group. isDead, justDied,
    * resistsStagger and hpLossPercent read it, not health.
    */
   public int hp = 3;
   protected int maxHp = 3;
   public int landingVelY;
   public int bounceVelY;
   /**
    * Set and cleared by pause and resume, and shared by all instances.
    */
   private static boolean frozen;
   /**
    * Counted down by onTick. Once it reaches 0, hp refills on every tick until resetCooldown puts
    * it back to 65.
    */
   private int cooldown = 65;
   private int expStat;
   private int healthStat;
   private int attackStat;
   private int defenseStat;
   private int deathCheckCount;
   protected int deathTicks;
   protected int deathTier;
   /**
    * speedDivisor and slowFactor scale the design-table push and lift values into accelerations
    * and set the friction threshold.
    */
   private int speedDivisor = 1;
   private int slowFactor = 2;
   /**
    * True from startHitReaction until isFinished holds, and the end-of-reaction hand-off in
    * updateState waits for it to be false.
    */
   private boolean active;
   public int pushTimer;
   /**
    * velX captured when the push ends, used to size stunTimer.
    */
   private int savedSpeed;
   /**
    * 0 while the reaction delay and push count down, 1 once the monster is settling.
    */
   protected int state;
   protected int stunTimer;
   protected boolean idle;
   private int speedJitter;
   private int rangeJitter;
   /**
    * The BattleScene design row chosen by startHitReaction and read again for the end-of-push
    * frames.
    */
   protected int reactionRow;
   private int reactionDelay;
   /**
    * True when the reaction row has a positive delay, so the push is applied by updateState rather
    * than at once.
    */
   private boolean delayPending;
   protected boolean facingLeft;
   /**
    * While set in state 1, waitTimer counts down before the bounce is launched with bounceVelY.
    */
   protected boolean pendingBounce;
   private int waitTimer;
   /**
    * restoreDrawOrder copies this back into drawOrder when a reaction ends.
    */
   protected int baseDrawOrder;

   /**
    * The definition must be a Switch, or the cast below throws. hp starts full at template.group.
    */
   public Monster(EntityDef def) {
      super(def);
      this.template = (Switch)this.definition;
      this.kind = this.template.type;
      this.maxHp = this.template.group;
      this.hp = this.maxHp;
   }

   // Loads the drop, stat and name tables from the bundled design files.
   public static boolean loadTables() throws IOException {
      // "".getClass() is String.class, so the absolute resource path resolves from the classpath
      // root. A truncated file makes a read throw EOFException.
      DataInputStream stream = new DataInputStream(
         "".getClass().getResourceAsStream("/res/data/_DESIGN4.xdb")
      );
      // The row count is read unsigned, so a file can hold up to 255 rows.
      dropRates = new byte[stream.readByte() & 255][18];

      int row;
      int col;
      for(row = 0; row < dropRates.length; row++) {
         for(col = 0; col < dropRates[row].length; col++) {
            dropRates[row][col] = stream.readByte();
         }
      }

      stream.close();
      stream = new DataInputStream(
         "".getClass().getResourceAsStream("/res/data/_DESIGN5.xdb")
      );
      dropItems = new int[stream.readByte() & 255][4];

      for(row = 0; row < dropItems.length; row++) {
         // The first three columns are single signed bytes.
         for(col = 0; col < 3; col++) {
            dropItems[row][col] = stream.readByte();
         }

         // The inner loop leaves col at 3, so the int item id lands in the last column.
         dropItems[row][col] = stream.readInt();
      }

      stream.close();
      stream = new DataInputStream(
         "".getClass().getResourceAsStream("/res/data/_DESIGN2.xdb")
      );
      levelStats = new int[stream.readByte() & 255][5];

      for(row = 0; row < levelStats.length; row++) {
         // Each record starts with a byte that is read and discarded to stay aligned.
         stream.readByte();
         levelStats[row][0] = stream.readShort();
         levelStats[row][1] = stream.readInt();
         levelStats[row][2] = stream.readShort();
         levelStats[row][3] = stream.readShort();
         levelStats[row][4] = stream.readShort();
      }

      stream.close();
      stream = new DataInputStream(
         "".getClass().getResourceAsStream("/res/data/_DESIGN6.xdb")
      );
      nameIds = new int[stream.readByte() & 255];
      nameTexts = new String[nameIds.length][8];

      for(row = 0; row < nameIds.length; row++) {
         nameIds[row] = stream.readInt();

         for(col = 0; col < 8; col++) {
            // readUTF expects modified UTF-8 with a two-byte length prefix, so each string is
            // self-delimiting.
            nameTexts[row][col] = stream.readUTF();
         }
      }

      stream.close();
      // Either every table is filled and true is returned, or an IOException propagates.
      return true;
   }

   public final void load(DataInputStream stream, GameWorld world) throws IOException {
      super.load(stream, world);
      // The count is a signed byte, so a value of 128 or more reads as negative and no records are
      // read. Each record occupies 11 bytes.
      byte count = stream.readByte();
      if (count > 0) {
         for(int index = 0; index < count; index++) {
            byte type = stream.readByte();
            short left = stream.readShort();
            short top = stream.readShort();
            short width = stream.readShort();
            short height = stream.readShort();
            short scriptId = stream.readShort();
            // The read order is type, four params, then scriptId, while loadScript takes scriptId first.
            this.stage.loadScript(scriptId, type, left, top, width, height);
         }

      }
   }

   public static void recordKill(Mover mover) {
      // Kills count only when the given mover is the object returned by getPlayer().
      if (mover == getPlayer()) {
         // The player's streak and the shared killCount rise together, and only for the player.
         getPlayer().incrementStreak();
         killCount++;
      }

   }

   public static void resetKillCount() {
      killCount = 0;
   }

   private void resetHp() {
      this.hp = this.maxHp;
   }

   public final void resetCooldown() {
      this.cooldown = 65;
   }

   public static void pause() {
      frozen = true;
   }

   public static void resume() {
      frozen = false;
   }

   public static boolean isPaused() {
      return frozen;
   }

   public final int calcExp() {
      // For a level of 0 or more, scaled always ends in 1, so roundUp is 1 and factor is level /
      // 10 + 1. Level 3 against p 5 with expStat 3 gives exp 23, the middle branch, and 23 - 2 *
      // 23 / 5 = 14.
      int scaled = this.level * 10 + 1;
      int roundUp = scaled % 10 == 0 ? 0 : 1;
      int factor = scaled / 100 + roundUp;
      int exp = 5 * this.level + 5 + this.expStat * factor;
      // p = the player's level + 1. A monster more than 4 levels below p pays a fifth of the exp, and one
      // below p loses a fifth per level of difference. Otherwise the excess over 5p + 5 is divided
      // by (level - p + 1). With level 5, expStat 3 and p 5, exp is 33, and the result is 30 +
      // 3 / 1 = 33.
      return this.level - (getPlayer().level + 1) + 4 < 0
         ? exp / 5
         : (
            getPlayer().level + 1 > this.level
               ? exp
                  - (
                     (getPlayer().level + 1 - this.level)
                        * exp
                        / 5
                  )
               : (
                  5 * (getPlayer().level + 1)
                     + 5
                     + (exp - 5 * (getPlayer().level + 1) - 5)
                        / (this.level - (getPlayer().level + 1) + 1)
               )
         );
   }

   /**
    * factor here is level / 10 + 1, as in calcExp. Level 5 with attackStat 4 gives 3 + 10 + 0 + 25
    * + 4 + 5 = 47.
    */
   public final int calcAttackDamage() {
      int scaled = 10 * this.level + 1;
      int roundUp = scaled % 10 == 0 ? 0 : 1;
      return this.level * this.level / 7
         + 2 * this.level
         + this.level / 10 * 20
         + 25
         + (scaled / 100 + roundUp) * this.attackStat
         + 5;
   }

   public final int hpLossPercent() {
      // maxHp 3 and hp 1 give 200 / 3 = 66. A zero maxHp reports 0.
      return this.maxHp == 0 ? 0 : (this.maxHp - this.hp) * 100 / this.maxHp;
   }

   public final int calcRatio() {
      // This yields 100 when level equals the player's level + 1. Level 10 against 5 gives 1000 / 15 = 66.
      return 2
         * (getPlayer().level + 1)
         * 100
         / (this.level + getPlayer().level + 1);
   }

   // Bit 30 of the input marks a boosted hit; the sign bit of the result marks a critical one.
   public final int calcDamage(int value) {
      boolean critical = false;
      boolean boosted = false;
      // Bit 30 is cleared before any arithmetic, so it never reaches the damage sum.
      if ((value & 1073741824) != 0) {
         value &= -1073741825;
         boosted = true;
      }

      // The player's chanceFor value is a percentage compared against a roll.
      if (RandomUtil.sharedNextInt(100) < getPlayer().chanceFor(0, this)) {
         critical = true;
      }

      value += RandomUtil.sharedNextTrit(3);
      int scaled = 10 * this.level + 1;
      int roundUp = scaled % 10 == 0 ? 0 : 1;
      // Defense uses the same level / 10 + 1 factor. Level 5 with defenseStat 4 subtracts 4.
      int defense = 0 + (scaled / 100 + roundUp) * this.defenseStat;
      value -= defense;
      // The clamp runs before boosting, so even a fully blocked boosted hit deals at least 1.
      if (value <= 0) {
         value = 1;
      }

      if (boosted) {
         value = value * 3 / 2;
      }

      // Example: 16 boosted becomes 24, and a critical doubles it to 48 before the sign bit is
      // set, so callers must mask the sign bit to read the amount.
      if (critical) {
         value <<= 1;
         value |= Integer.MIN_VALUE;
      }

      return value;
   }

   /**
    * With p the player's level + 1: more than 4 levels below gives 1, below gives 5 minus the gap
    * (level 3 against 5 gives 3), and otherwise 5 plus the excess (level 8 against 5 gives 8).
    */
   public final int calcDropCount() {
      return this.level - (getPlayer().level + 1) + 4 < 0
         ? 1
         : (
            getPlayer().level + 1 > this.level
               ? 5 - Math.abs(getPlayer().level + 1 - this.level)
               : 5 + this.level - (getPlayer().level + 1)
         );
   }

   public void resetState() {
      super.resetState();
      this.applyLevelStats();
      // This must run after super.resetState(), which may reset mirrorX and leftward.
      super.leftward = !this.mirrorX;
   }

   public void spawn(int flags, int x, int y) {
      super.spawn(flags, x, y);
      // Reapplying stats on spawn means a pooled monster picks up the current stage level and a
      // fresh death check.
      this.applyLevelStats();
   }

   private void applyLevelStats() {
      // The level comes from the stage, so every monster spawned on a stage shares it.
      this.level = this.stage.sceneLevel;
      // levelStats must already be loaded, and offsetX must be a valid row.
      this.healthStat = levelStats[this.template.offsetX][1];
      this.expStat = levelStats[this.template.offsetX][0];
      this.attackStat = levelStats[this.template.offsetX][2];
      this.defenseStat = levelStats[this.template.offsetX][3];
      // Unlike the other formulas, this uses level + 1. Level 9 gives 101, so the factor is 2,
      // while calcExp at level 9 uses 1.
      int scaled = 10 * (this.level + 1) + 1;
      int roundUp = scaled % 10 == 0 ? 0 : 1;
      int base = this.level * this.level / 10
         + 5 * this.level
         + this.level / 10 * 12;
      // Multiplication binds tighter than the shift, so this is base * 30. For level 5, base is 2
      // + 25 + 0 = 27 and scaled is 61, giving 810 + 1 * healthStat.
      this.baseHp = (base * 15 << 1) + (scaled / 100 + roundUp) * this.healthStat;
      this.health = this.baseHp;
      // Resetting deathCheckCount lets justDied fire again for this life.
      this.deathCheckCount = 0;
      // Refilling hp here means each spawn or reset starts undamaged on both counters.
      this.hp = this.maxHp;
   }

   public final void takeDamage(int amount) {
      this.hp -= amount;
      // Clamping to exactly 0 is what lets isDead and justDied compare hp with 0. A negative
      // amount raises hp with no cap at maxHp.
      if (this.hp < 0) {
         this.hp = 0;
      }

   }

   public final boolean resistsStagger() {
      // Kind 6 always escapes. Otherwise a monster escapes only while it has lost under 33% of
      // maxHp and the roll is below template.width.
      return this.kind != 6 && this.kind != 6
         ? ((this.maxHp - this.hp) * 100 / this.maxHp) < 33 && RandomUtil.sharedNextInt(100) < this.template.width
         : true;
   }

   /**
    * This returns true only on the first call after hp reaches 0. deathCheckCount is reset in
    * applyLevelStats, which re-arms it.
    */
   public final boolean justDied() {
      if (this.hp == 0) {
         ++this.deathCheckCount;
         if (this.deathCheckCount == 1) {
            return true;
         }
      }

      return false;
   }

   private boolean isDead() {
      // Only an exact 0 counts, which takeDamage guarantees after overkill.
      return this.hp == 0 ? true : false;
   }

   public void rollKillDrop() {
      if (actionRandom == null) {
         actionRandom = new RandomUtil();
      }

      // A single roll picks one outcome, so a kill gives gold, an item attempt, or nothing, never
      // two of them.
      int roll = actionRandom.nextInt(100);
      // Rolls 0 to 30 (31%) spawn a gold drop whose amount comes from calcGoldDrop, and rolls
      // 31 to 50 (20%) try an NPC drop.
      if (roll <= 30) {
         this.spawnGoldDrop(this.calcGoldDrop());
      } else if (roll <= 50) {
         PartCollector drop;
         // A null from spawnEquipmentDrop, for example when rollDropId found no row, leaves the
         // kill with nothing.
         if ((drop = this.stage.spawnEquipmentDrop(this.rollDropId())) != null) {
            drop.setFrame(drop.item.iconIndex);
            drop.posX = this.posX;
            drop.posY = this.posY;
            return;
         }
      } else {
         // Rolls 51 to 99 only print a console message.
         System.out.println("什么都不掉！");
      }

   }

   protected boolean onDeathTick() {
      // Every call while health is 0 or below advances deathTicks, but the rewards run only on the
      // first such tick.
      if (this.health <= 0) {
         this.deathTicks++;
         if (this.deathTicks == 1) {
            this.spawnChargeOrbs(this.calcDropCount());
            // The player's tier at the moment of death is stored so shouldRetreat can later detect
            // a tier change.
            this.deathTier = levelTier(getPlayer().level);
            this.rollQuestDrops();
            TaskManager.getInstance()
               .addProgress(this.template.typeId, 1);
         }
      }

      // Callers see true on exactly the tick that granted the rewards.
      return this.deathTicks == 1 ? true : false;
   }

   // Entries of template.frameIndices are triples: task type, chance, item id.
   public final void rollQuestDrops() {
      if (questDropRandom == null) {
         questDropRandom = new RandomUtil();
      }

      // One roll is shared by every triple in this call, so entries with higher chances pass
      // whenever a lower one does.
      int roll = questDropRandom.nextInt(100);

      // Integer division ignores a trailing partial triple.
      for(int index = 0; index < this.template.frameIndices.length / 3; index++) {
         short chance = this.template.frameIndices[index * 3 + 1];
         short taskType = this.template.frameIndices[index * 3];
         short itemId = this.template.frameIndices[index * 3 + 2];
         TaskManager manager = TaskManager.getInstance();
         int size = manager.tasks.size();
         boolean hasTask = false;
         TaskEntry matched = null;

         // Only the first task whose typeId matches is used, even if more match.
         for(int taskIndex = 0; taskIndex < size; taskIndex++) {
            TaskEntry entry = (TaskEntry)manager.tasks.elementAt(taskIndex);
            if (entry.task.typeId == taskType) {
               hasTask = true;
               matched = entry;
               break;
            }
         }

         // The roll is compared with <=, so a chance of 0 still passes when the roll is 0.
         if (hasTask && chance >= roll) {
            // The threshold comes from the task that matched the entry's task type.
            short required = matched.progress[0];
            // The drop is granted only while the total required for itemId exceeds the matched
            // task's first progress value.
            if (TaskManager.getInstance().requiredTotal(itemId) > required) {
               try {
                  EntityDef item = (Entity)ResourceManager2.getInstance()
                     .acquire(PropPath.propPath(itemId, 1));
                  TaskManager.getInstance().addProgress(item.typeId, 1);
                  this.stage
                     .showText(
                        GameScene.textTable[29] + item.name,
                        20,
                        0,
                        16777215
                     );
               } catch (Exception e) {
                  // A failed item load is reported and the loop moves on to the next triple.
                  e.printStackTrace();
               }
            }
         }
      }

   }

   public boolean shouldRetreat() {
      // True only for a dead monster after the player has moved into a higher levelTier than the
      // one stored in onDeathTick.
      return this.health <= 0 && levelTier(getPlayer().level) > this.deathTier
         ? true
         : false;
   }

   public final int calcGoldDrop() {
      // steps rounds 20 * level / 100 up. Level 5 gives 1 and 20 + 5 + 10 = 35 plus the random
      // term, while level 6 gives 2 and 40 + 6 + 10 = 56 plus it.
      int steps = 20 * this.level / 100 + (20 * this.level % 100 == 0 ? 0 : 1);
      return steps * 20 + this.level + 10 + RandomUtil.sharedNextInt(5);
   }

   public static int levelTier(int value) {
      // Levels up to 9 are tier 0, 10 to 24 tier 1, 25 to 39 tier 2, and everything above tier 3.
      // Negative input counts as tier 0.
      if (value <= 9) {
         return 0;
      } else if (value <= 24) {
         return 1;
      } else if (value <= 39) {
         return 2;
      } else {
         return value >= 40 ? 3 : 3;
      }
   }

   public void dropLoot() {
      PartCollector drop;
      // dropLoot yields an item only when shouldRetreat holds, which ties this drop to a tier
      // change after death.
      if (this.shouldRetreat() && (drop = this.stage.spawnEquipmentDrop(this.rollDropId())) != null) {
         drop.setFrame(drop.item.iconIndex);
         drop.posX = this.posX;
         drop.posY = this.posY;
         return;
      }

   }

   private int rollDropId() {
      if (dropRandom == null) {
         dropRandom = new RandomUtil();
      }

      int tier = levelTier(getPlayer().level);
      // The monster's level must be at least 1 and within dropRates, because the row index is
      // level - 1.
      byte rate3 = dropRates[this.level - 1][2 + (tier << 2)];
      byte rate4 = dropRates[this.level - 1][3 + (tier << 2)];
      byte rate2 = dropRates[this.level - 1][4 + (tier << 2)];
      byte rate1 = dropRates[this.level - 1][5 + (tier << 2)];
      int roll = dropRandom.nextInt(100);
      // slot is nextInt(4) + 1, matching the slot column of dropItems.
      int slot = dropRandom.nextInt(4) + 1;
      // Rates stack cumulatively from tier 4 down. With rate4 5, rate3 10, rate2 20 and rate1 30,
      // roll 3 gives 4, roll 12 gives 3, roll 30 gives 2 and roll 60 gives 1, while roll 80 leaves
      // tier at the player's levelTier.
      if (roll < rate4) {
         tier = 4;
      } else if (roll < rate3 + rate4) {
         tier = 3;
      } else if (roll < rate3 + rate4 + rate2) {
         tier = 2;
      } else if (roll < rate3 + rate4 + rate2 + rate1) {
         tier = 1;
      }

      byte group = dropRates[this.level - 1][1];
      int count = dropItems.length;

      // The first row matching slot, group and tier wins.
      for(int index = 0; index < count; index++) {
         if (slot == dropItems[index][0]
            && group == dropItems[index][1]
            && tier == dropItems[index][2]) {
            return dropItems[index][3];
         }
      }

      // If no dropItems row matches slot, group and tier, -1 is returned and passed on to spawnEquipmentDrop.
      return -1;
   }

   public final void spawnChargeOrbs(int count) {
      for(int index = 0; index < count; index++) {
         RoamingItem orb;
         // A null from the pool is skipped, so fewer orbs than count may appear.
         if ((orb = (RoamingItem)this.stage.spawnFromPool(PropPath.propPath(2016, 1))) != null) {
            // Bosses get orb variant 1 launched with 3, and others get variant 0 launched with 1,
            // since isBoss is false unless overridden.
            if (this.isBoss()) {
               orb.variant = 1;
               orb.launch(3);
            } else {
               orb.variant = 0;
               orb.launch(1);
            }

            orb.posX = this.posX;
            orb.posY = this.posY;
         }
      }

   }

   // Sweeps the left edge across the tiles crossed this frame and stops at the first wall.
   protected final boolean resolveLeftCollision() {
      // Only leftward motion can hit a left wall.
      if (this.stepX >= 0) {
         return false;
      } else {
         int tileWidth = this.stage.getTileMap().tileWidth;
         int tileHeight = this.stage.getTileMap().tileHeight;
         // Positions are fixed-point, and shifting by 10 gives pixels. Both ends are snapped down
         // to tile boundaries so scanLine steps tile by tile.
         int fromX = ((this.posX >> 10) + this.offsetX1) / tileWidth * tileWidth;
         int toX = ((this.posX + this.stepX >> 10) + this.offsetX1) / tileWidth * tileWidth;
         // The vertical span is inset 2 pixels at each end so floor and ceiling tiles touching the
         // edge are not taken for walls.
         int topY = ((this.posY + this.stepY >> 10) + this.offsetY1 + 2) / tileHeight * tileHeight;
         int bottomY = ((this.posY + this.stepY >> 10) + this.offsetY2 - 2) / tileHeight * tileHeight;
         int[] hit = new int[]{0, 0};

         for(int rowY = topY; rowY <= bottomY; rowY += tileHeight) {
            // A negative step walks from the current tile toward the destination tile, which is
            // further left.
            if (this.scanLine(fromX, rowY, toX, rowY, -tileWidth, 0, hit)) {
               // A type 2 hit ends the sweep at once with no correction, and lower rows are not
               // checked.
               if (this.tileType == 2) {
                  return false;
               }

               // This places the left edge at hit[0] + tileWidth, the right side of the blocking
               // tile. With tileWidth 16 and hit[0] 32, the edge stops at pixel 48.
               this.stepX = (hit[0] + tileWidth << 10) - (this.posX + (this.offsetX1 << 10));
               return true;
            }
         }

         return false;
      }
   }

   // Sweeps the right edge across the tiles crossed this frame and stops at the first wall.
   protected final boolean resolveRightCollision() {
      if (this.stepX <= 0) {
         return false;
      } else {
         int tileWidth = this.stage.getTileMap().tileWidth;
         int tileHeight = this.stage.getTileMap().tileHeight;
         int fromX = ((this.posX >> 10) + this.offsetX2) / tileWidth * tileWidth;
         int toX = ((this.posX + this.stepX >> 10) + this.offsetX2) / tileWidth * tileWidth;
         int topY = ((this.posY + this.stepY >> 10) + this.offsetY1 + 2) / tileHeight * tileHeight;
         int bottomY = ((this.posY + this.stepY >> 10) + this.offsetY2 - 2) / tileHeight * tileHeight;
         int[] hit = new int[]{0, 0};

         for(int rowY = topY; rowY <= bottomY; rowY += tileHeight) {
            if (this.scanLine(fromX, rowY, toX, rowY, tileWidth, 0, hit)) {
               if (this.tileType == 2) {
                  return false;
               }

               // This places the right edge at hit[0] - 1, one pixel short of the blocking tile.
               this.stepX = (hit[0] - 1 << 10) - (this.posX + (this.offsetX2 << 10));
               return true;
            }
         }

         return false;
      }
   }

   // Sweeps the bottom edge downwards and lands on the first floor tile found.
   public final boolean resolveFloor() {
      // Moving up never lands, and recording wasGrounded here keeps the two-frame snapY check
      // consistent.
      if (this.stepY < 0) {
         this.wasGrounded = this.grounded;
         this.grounded = false;
         return false;
      } else {
         int tileWidth = this.stage.getTileMap().tileWidth;
         int tileHeight = this.stage.getTileMap().tileHeight;
         // Columns are inset 2 pixels from each side so wall tiles beside the monster are not
         // taken for floor.
         int leftX = ((this.posX + this.stepX >> 10) + this.offsetX1 + 2) / tileWidth * tileWidth;
         int rightX = ((this.posX + this.stepX >> 10) + this.offsetX2 - 2) / tileWidth * tileWidth;
         int fromY = ((this.posY >> 10) + this.offsetY2) / tileHeight * tileHeight;
         int toY = ((this.posY + this.stepY >> 10) + this.offsetY2) / tileHeight * tileHeight;
         this.wasGrounded = this.grounded;
         int[] hit = new int[]{0, 0};
         int columnX = leftX;

         while(columnX <= rightX) {
            if (this.scanLine(columnX, fromY, columnX, toY, 0, tileHeight, hit)) {
               // The landing speed is kept in landingVelY before vertical motion is zeroed.
               this.landingVelY = this.velY;
               this.accelY = 0;
               this.velY = 0;
               // This puts the bottom edge at pixel hit[0] + 1 after the step.
               this.stepY = (hit[0] + 1 << 10) - (this.posY + (this.offsetY2 << 10));
               this.grounded = true;
               // snapY follows the monster only while it stays on the ground across consecutive
               // frames.
               if (this.wasGrounded && this.grounded) {
                  this.snapY = this.posY;
               }

               return true;
            }

            columnX += tileWidth;
         }

         // With no floor under the sweep, gravity takes over as the vertical acceleration.
         this.accelY = this.gravity;
         this.grounded = false;
         return false;
      }
   }

   protected final boolean isNearPlayer() {
      // The shift binds tighter than the comparison, so this tests a vertical gap under 20 pixels,
      // and 19 pixels apart is near.
      return Math.abs(getPlayer().posY - this.posY) >> 10
            < 20
         ? true
         : false;
   }

   /**
    * index is the BattleScene design row. Every call restarts the reaction from state 0 with
    * motion cleared.
    */
   public void startHitReaction(int index) {
      this.idle = false;
      this.reactionRow = index;
      this.action = 10;
      this.state = 0;
      this.reactionDelay = BattleScene.getDesignByte(index, BattleScene.COLUMN_DELAY);
      if (jitterRandom == null) {
         jitterRandom = new RandomUtil();
      }

      this.accelY = 0;
      this.velY = 0;
      this.accelX = 0;
      this.velX = 0;
      // Each jitter comes from nextInt(2) and is added to the lift and push values respectively.
      this.speedJitter = jitterRandom.nextInt(2);
      this.rangeJitter = jitterRandom.nextInt(2);
      // With a positive delay the push waits for updateState to count reactionDelay down to 0,
      // otherwise it is applied at once.
      if (this.reactionDelay > 0) {
         this.delayPending = true;
      } else {
         this.delayPending = false;
         this.updateSpeed(index);
      }

      this.active = true;
      if (this.grounded) {
         // Only a monster with hp 0 takes the design row's frame, while living ones show animation
         // 2.
         if (this.isDead()) {
            this.setAnimation(BattleScene.getDesignByte(index, BattleScene.COLUMN_GROUND_FRAME), true);
         } else {
            this.setAnimation(2, true);
         }
      } else if (this.isDead()) {
         this.setAnimation(BattleScene.getDesignByte(index, BattleScene.COLUMN_AIR_FRAME), true);
      } else {
         this.setAnimation(2, true);
      }

      this.playEffect(index, this.facingLeft);
   }

   /**
    * Indices 0 to 3 place the effect with frame 4 and index 4 with frame 5, and other indices
    * place nothing. The sign bit mirrors it, and 20480 lifts it 20 pixels.
    */
   public final void playEffect(int index, boolean flipped) {
      Mover effect = SkillRegistry.getInstance().getDefaultSkill(this);
      switch(index) {
         case 0:
            if (effect != null) {
               effect.placeAt(0, 4 | (flipped ? Integer.MIN_VALUE : 0), this.posX, this.posY - 20480);
               effect.drawOrder = 2;
            }
            break;
         case 1:
            if (effect != null) {
               effect.placeAt(0, 4 | (flipped ? Integer.MIN_VALUE : 0), this.posX, this.posY - 20480);
               effect.drawOrder = 2;
            }
            break;
         case 2:
            if (effect != null) {
               effect.placeAt(0, 4 | (flipped ? Integer.MIN_VALUE : 0), this.posX, this.posY - 20480);
               effect.drawOrder = 2;
            }
            break;
         case 3:
            if (effect != null) {
               effect.placeAt(0, 4 | (flipped ? Integer.MIN_VALUE : 0), this.posX, this.posY - 20480);
               effect.drawOrder = 2;
            }
            break;
         case 4:
            if (effect != null) {
               effect.placeAt(0, 5 | (flipped ? Integer.MIN_VALUE : 0), this.posX, this.posY - 20480);
               effect.drawOrder = 2;
            }
      }

   }

   public boolean isFinished() {
      return this.stunTimer <= 0 && this.idle ? true : false;
   }

   public final void resetStun() {
      this.stunTimer = 0;
      this.idle = false;
   }

   public final void updateSpeed(int index) {
      // Only a monster with hp 0 receives vertical lift, and a living one returns after the
      // horizontal push and push time are set.
      if (this.grounded) {
         this.calcSpeed(index, true);
         this.pushTimer = BattleScene.getDesignByte(index, BattleScene.COLUMN_PUSH_TIME);
         if (!this.isDead()) {
            return;
         }

         // Example: lift 5, jitter 0, speedDivisor 1 gives -5120.
         this.accelY = -(BattleScene.getDesignByte(index, BattleScene.COLUMN_GROUND_LIFT) + this.speedJitter << 10)
            / this.speedDivisor;
         if (!this.delayPending) {
            this.velY = 0;
         }

         // A negative design lift produces a positive accelY, which returns without adding it to
         // velY.
         if (this.accelY > 0) {
            return;
         }
      } else {
         this.calcSpeed(index, true);
         this.pushTimer = BattleScene.getDesignByte(index, BattleScene.COLUMN_PUSH_TIME);
         if (!this.isDead()) {
            return;
         }

         // Division binds tighter than the shift, so this shifts by 10 / speedDivisor, which with
         // speedDivisor 1 matches the grounded branch.
         this.accelY = -(BattleScene.getDesignByte(index, BattleScene.COLUMN_AIR_LIFT) + this.speedJitter)
            << 10 / this.speedDivisor;
         // Arithmetic shift on a negative value trims about a thirtysecond: -5120 becomes -4960.
         this.accelY -= this.accelY >> 5;
         if (!this.delayPending) {
            this.velY = 0;
         }
      }

      // After the zeroing above, velY starts the push equal to accelY.
      this.velY += this.accelY;
   }

   protected final void calcSpeed(int index, boolean moving) {
      int amount;
      if (this.grounded) {
         if (moving) {
            // The ground push loses slowFactor * speedDivisor, 2 by default, and is floored at 0.
            // Push 6 with jitter 1 gives 5, so accelX is 5120 when facingLeft and -5120 otherwise.
            if ((amount = BattleScene.getDesignByte(index, BattleScene.COLUMN_GROUND_PUSH) + this.rangeJitter)
               <= this.slowFactor * this.speedDivisor) {
               amount = 0;
            } else {
               amount -= this.slowFactor * this.speedDivisor;
            }

            // The push runs opposite to the facing flag, so a monster facing left is driven right.
            if (!this.facingLeft) {
               amount = -amount;
            }

            this.accelX = (amount << 10) / this.speedDivisor;
            return;
         }

         // This is friction opposing velX. A velX of 0 gets the positive sign.
         amount = this.slowFactor * this.speedDivisor;
         if (this.velX > 0) {
            amount = -amount;
         }

         this.accelX = (amount << 10) / this.speedDivisor;
      } else {
         if (moving) {
            if (!this.facingLeft) {
               // In the air the push is not reduced by friction, and the same sign rule applies.
               this.accelX = -BattleScene.getDesignByte(index, BattleScene.COLUMN_AIR_PUSH) - this.rangeJitter << 10;
            } else {
               this.accelX = BattleScene.getDesignByte(index, BattleScene.COLUMN_AIR_PUSH) + this.rangeJitter << 10;
            }

            return;
         }

         this.accelX = 0;
      }

   }

   public void updateState() {
      switch(this.state) {
         case 0:
            // reactionDelay counts the delay down first, then pushTimer counts the push down, and
            // only then does the state switch to 1.
            --this.reactionDelay;
            // Example: a delay of 2 holds vertical motion on the first tick, applies the push on
            // the second, and starts counting pushTimer on the third.
            if (this.reactionDelay < 0) {
               --this.pushTimer;
               if (this.pushTimer < 0) {
                  this.state = 1;
                  // An airborne monster whose row has 0 in column 0 gets a fixed downward pull as
                  // the push ends.
                  if (!this.grounded && BattleScene.getDesignByte(this.reactionRow, 0) == 0) {
                     this.accelY = 12288;
                  }

                  this.savedSpeed = this.velX;
                  // Example: velX 10240 with slowFactor 2 divides by 2048, giving a stunTimer of
                  // 5.
                  this.stunTimer = Math.abs(this.savedSpeed / (this.slowFactor << 10));
                  this.accelX = 0;
                  if (this.grounded) {
                     // Kinds 5 and 6 always fall back to animation 2 here.
                     if (this.kind != 5 && this.kind != 6) {
                        if (this.isDead()) {
                           this.setAnimation(BattleScene.getDesignByte(this.reactionRow, BattleScene.COLUMN_GROUND_END_FRAME), true);
                        } else {
                           this.setAnimation(3, true);
                        }
                     } else {
                        this.setAnimation(2, true);
                     }
                  } else if (this.kind != 5 && this.kind != 6) {
                     if (this.isDead()) {
                        this.setAnimation(BattleScene.getDesignByte(this.reactionRow, BattleScene.COLUMN_AIR_END_FRAME), true);
                     } else {
                        this.setAnimation(3, true);
                     }
                  } else {
                     this.setAnimation(2, true);
                  }
               }
               break;
            }

            if (this.reactionDelay == 0) {
               this.updateSpeed(this.reactionRow);
            } else {
               this.accelY = 0;
               this.velY = 0;
            }
            break;
         case 1:
            if (this.pendingBounce) {
               --this.waitTimer;
               if (this.waitTimer <= 0) {
                  this.setAnimation(5, true);
                  this.pendingBounce = false;
                  // The bounce launches upward at bounceVelY. If that is 15 pixels per tick or
                  // less, the monster stops instead and turns idle.
                  this.velY = -this.bounceVelY;
                  this.accelY = 10240;
                  if (Math.abs(this.velY) <= 15360) {
                     this.velY = 0;
                     this.velX = 0;
                     this.accelX = 0;
                     this.landingVelY = 0;
                     this.bounceVelY = 0;
                     if (this.kind != 5 && this.kind != 6) {
                        this.setAnimation(6, true);
                     } else {
                        this.setAnimation(2, true);
                     }

                     this.stunTimer = 0;
                     this.idle = true;
                     // Setting a timer and idle lets the end-of-reaction hand-off below wait for
                     // the timer to expire.
                     this.setTimer(3);
                  }
               }
            }
            break;
         default:
            break;
      }

      if (this.isFinished()) {
         this.active = false;
      }

      // For other kinds the hand-off happens once, after the reaction is inactive, the timer has
      // expired and the animation is done.
      if (this.kind != 5 && this.kind != 6) {
         if (!this.active
            && this.isTimerExpired()
            && this.isAnimDone()) {
            if (this.grounded) {
               this.prevX = this.posX;
            }

            this.restoreDrawOrder();
            this.dropLoot();
            if (this.isBoss()) {
               this.resetHp();
            }

            // The order matters: a dead monster goes to action 15 before the boss check can send
            // it to 6.
            if (this.health <= 0) {
               this.enterAction(15, false);
               return;
            }

            if (this.isBoss()) {
               this.enterAction(6, false);
               return;
            }

            this.enterAction(1, false);
         }
      } else if (this.kind == 6) {
         this.enterAction(15, false);
      } else {
         this.setTimer(0);
         // Kind 5 moves 3 pixels per tick away from the player's x position.
         if (getPlayer().posX > this.posX) {
            this.velX = -3072;
         } else {
            this.velX = 3072;
         }

         this.enterAction(8, false);
      }

   }

   protected void setAnimation(int animation, boolean facePlayer) {
      if (facePlayer) {
         // leftward doubles as the facing flag. It is true when the player is left of the monster, and
         // it selects the sign-bit frame.
         this.leftward = getPlayer().posX < this.posX;
      }

      if (this.leftward) {
         this.facing = 1;
      } else {
         this.facing = 0;
      }

      // The sign bit on the frame selects the mirrored image.
      if (!this.leftward) {
         this.setFrame(animation);
      } else {
         this.setFrame(animation | Integer.MIN_VALUE);
      }

   }

   public void takeHit(Mover attacker, int damage, int x, int y, int dir) {
   }

   public boolean stepToward(int mode, int x, int y) {
      return false;
   }

   public boolean hits(Mover other) {
      return false;
   }

   public final void restoreDrawOrder() {
      this.drawOrder = this.baseDrawOrder;
   }

   /**
    * The body is empty here, so updateState's hand-offs have no effect unless a subclass overrides
    * this.
    */
   public void enterAction(int action, boolean facePlayer) {
   }

   public boolean isBoss() {
      // False here, so the boss branches in updateState and spawnChargeOrbs need an override to
      // run.
      return false;
   }

   public final void spawnGoldDrop(int gold) {
      RoamingItem drop = (RoamingItem)this.stage
         .spawnFromPool(PropPath.propPath(2015, 1));
      // An exhausted pool gives null, and then nothing is dropped.
      if (drop == null) {
         return;
      }

      drop.goldAmount = gold;
      drop.posX = this.posX;
      drop.posY = this.posY;
      drop.setFrame(drop.item.iconIndex);
   }

   public void onTick() {
      // Starting from 65, the 65th call brings the counter to 0 and refills hp.
      if (--this.cooldown <= 0) {
         this.resetHp();
      }

   }

   public final void attackPlayer() {
      // The chance is 10% plus 4% per level above the player's level + 1. It reaches 0 or less at 3 or more
      // levels below. The sign bit flags the hit.
      if (RandomUtil.sharedNextInt(100)
         < 10
            + 4 * (this.level - (getPlayer().level + 1))) {
         getPlayer()
            .takeHit(this, this.calcAttackDamage() | Integer.MIN_VALUE, 10, 0, this.facing);
      } else {
         // Both branches pass the same damage, and only the sign-bit flag differs.
         getPlayer().takeHit(this, this.calcAttackDamage(), 10, 0, this.facing);
      }

   }

   public final void onScroll(int offset) {
      // The position is clamped before the camera edges are tested, and both edge callbacks can
      // fire on the same call.
      this.clampToBounds();
      if (offset + this.offsetX1 < this.stage.camera.minX) {
         this.onLeftHit();
      }

      if (offset + this.offsetX2 > this.stage.camera.maxX) {
         this.onRightHit();
      }

   }
}
