/*
 * Records which mover kinds may use each of 30 skill ids and keeps eight shared cooldown counters.
 * register stores a (kind, hitMode) pair for BattleScene or Monster movers. useSkill checks that
 * pair, spawns a pooled Projectile whose prop id depends on the skill, charges the cooldown and,
 * for a BattleScene, MP, then configures the projectile. Cooldowns are static and reached through
 * getSlotForSkill, and tickCooldowns counts them down. cooldowns stays null until reset runs,
 * which the lazily created singleton's constructor does, so getInstance must be called before the
 * static cooldown methods.
 */
package unnamed;

import hello.PropPath;

public final class SkillRegistry {

    /**
     * One six-cell row per skill id 0 to 29; a cell holds -1 when empty.
     */
    public int[][] registeredSkills = new int[30][];
    private static SkillRegistry instance;
    private static int[] cooldowns;

    private SkillRegistry() {
        reset();
    }

    public static SkillRegistry getInstance() {
        if (instance == null) {
            instance = new SkillRegistry();
        }
        return instance;
    }

    public final void reset() {
        for (int i = 0; i < this.registeredSkills.length; i++) {
            this.registeredSkills[i] = new int[] { -1, -1, -1, -1, -1, -1 };
        }
        // Slots 2, 5, 6 and 7 start at 0 and the others at -1; tickCooldowns only decrements
        // positive values, so -1 persists until setCooldown changes it.
        cooldowns = new int[] { -1, -1, 0, -1, -1, 0, 0, 0 };
    }

    /**
     * reset fills every row, so the null check only fails if a row is cleared elsewhere, and skill
     * must be below 30. The method returns true even for an unsupported mover type, a duplicate or
     * a full row.
     */
    public final boolean register(Mover mover, int skill, int hitMode, boolean showMessage) {
        if(registeredSkills[skill] != null) {
            if(mover instanceof BattleScene) {
                addRegistration(skill, mover.kind, hitMode, mover, showMessage);
                return true;
            } else if(mover instanceof Monster) {
                addRegistration(skill, mover.kind, hitMode, mover, showMessage);
                return true;
            } else {
                System.out.println("注册错误");
                return true;
            }
        }
        System.out.println("Regist fail：" + skill);
        return false;
    }

    public final Projectile useSkill(Mover mover, int skill, boolean noCooldown) {
        int level = 0;
        // Only BattleScene movers get a level from getSkillLevel; every other mover uses level 0.
        if(mover instanceof BattleScene) {
            level = BattleScene.getSkillLevel(skill);
        }
        if(isRegistered(skill, mover.kind)) {
            short propId = 0;
            // The listed skills spawn prop 8003 and all others 8001; PropPath.propPath(propId, 6)
            // turns the id into the pool path.
            switch(skill) {
                case 6:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                case 17:
                case 18:
                case 19:
                case 21:
                case 22:
                case 23:
                case 24:
                case 25:
                case 27:
                    propId = 8003;
                    break;
                default:
                    propId = 8001;
                    break;
            }
            Projectile action = (Projectile)mover.stage.spawnFromPool(PropPath.propPath(propId, 6));
            // When the pool returns null, no cooldown or MP is charged and null is returned.
            if(action != null) {
                if (!noCooldown) {
                    // The cooldown is getMpCost of the stat row, i.e. stat 3 times 10; e.g. stat 3
                    // = 4 gives 40 ticks.
                    setCooldown(skill, getMpCost(Projectile.getStatRow(skill, level)));
                    // Skill 12 still sets its cooldown but costs no MP.
                    if (skill != 12 && mover instanceof BattleScene) {
                        ((BattleScene) mover).mp -= getMpDrain(Projectile.getStatRow(skill, level));
                    }
                }
                action.setSkill(skill, mover, level);
                // Pooled skill projectiles use the lookup, while getDefaultSkill turns it off.
                action.useLookup = true;
            }
            return action;
        } else {
            System.out.println("不属于这个对象的技能：" + skill);
            return null;
        }
    }

    /**
     * Scans all six cells, so hitMode values at odd indices are compared against kind as well.
     */
    public final boolean isRegistered(int skill, int kind) {
        if(skill >= this.registeredSkills.length) {
            return false;
        } else {
            for(int i = 0; i < this.registeredSkills[skill].length; ++i) {
                if(kind == this.registeredSkills[skill][i]) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Each row holds up to three (kind, hitMode) pairs at indices (0,1), (2,3) and (4,5). Pairs fill
     * from the front, so a duplicate kind is always met before the first free cell.
     */
    private void addRegistration(int skill, int kind, int hitMode, Mover mover, boolean showMessage) {
        // Steps by 2 so that only the kind cells of each pair are checked.
        for(int i = 0; i < this.registeredSkills[skill].length; i += 2) {
            if(kind == this.registeredSkills[skill][i]) {
                System.out.println("已经注册过了！！");
                return;
            }
            if(this.registeredSkills[skill][i] == -1) {
                this.registeredSkills[skill][i] = kind;
                this.registeredSkills[skill][i + 1] = hitMode;
                // A new registration clears the skill's cooldown to 0.
                SkillRegistry.setCooldown(skill, 0);
                int offset = 0;
                // The message is added only when the skill has an offset and showMessage is true.
                if((offset = Projectile.getStatRow(skill, 0)) >= 0 && showMessage) {
                    mover.stage.showText(GameScene.textTable[182] + Projectile.getName(offset), 40, 9791024, 16775472);
                }
                return;
            }
        }
        // Reached only when all three pairs hold other kinds; nothing is stored.
        System.out.println("注册失败！！");
    }

    /**
     * Loads the default skill from a fixed path and marks it busy, with no registration check or
     * cooldown.
     */
    public static Projectile getDefaultSkill(Mover mover) {
        Projectile behavior = (Projectile)mover.stage.spawnFromPool("/prop/skill/8002.xsk");
        if(behavior != null) {
            behavior.busy = true;
            behavior.useLookup = false;
        }
        return behavior;
    }

    public static int getCooldown(int slot) {
        // A negative slot yields 0, so the result of getSlotForSkill can be passed in directly.
        if(slot >= 0) {
            return cooldowns[slot];
        } else {
            return 0;
        }
    }

    public static int getMpCost(int offset) {
        // -2 is a special case costing 10; other negative offsets cost 0, and otherwise stat 3 is
        // scaled by 10.
        if (offset == -2) {
            return 10;
        }
        
        if(offset < 0) {
            return 0;
        } else {
            return Projectile.getStat(offset, 3) * 10;
        }
    }

    public static void setCooldown(int skill, int ticks) {
        int slot;
        // Skills without a slot are ignored. Shared slots link cooldowns: skills 9, 10 and 13
        // share slot 2, and skills 11 and 12 share slot 1.
        if((slot = getSlotForSkill(skill)) >= 0) {
            cooldowns[slot] = ticks;
        }
    }

    public static void tickCooldowns() {
        // Each call lowers every positive counter by one, so a counter stops at 0.
        for(int i = 0; i < 8; ++i) {
            if(cooldowns[i] > 0) {
                cooldowns[i]--;
            }
        }
    }

    /**
     * Reverses getSlotForSkill for slots 0 to 6, and shared slots return their first skill (slot 2
     * gives 9, slot 1 gives 11). Slot 7 and any other value give -1.
     */
    public static int getSkillIdForSlot(int slot) {
        int skill = -1;
        switch(slot) {
            case 0:
                skill = 8;
                break;
            case 1:
                skill = 11;
                break;
            case 2:
                skill = 9;
                break;
            case 3:
                skill = 7;
                break;
            case 4:
                skill = 6;
                break;
            case 5:
                skill = 28;
                break;
            case 6:
                skill = 29;
        }
        return skill;
    }

    // Maps a skill id to its cooldown slot, -1 if it has none
    public static int getSlotForSkill(int skillId) {
        int slot = -1;
        switch(skillId) {
            case 5:
                slot = 7;
                break;
            case 6:
                slot = 4;
                break;
            case 7:
                slot = 3;
                break;
            case 8:
                slot = 0;
                break;
            case 9:
            case 10:
                slot = 2;
                break;
            case 11:
            case 12:
                slot = 1;
                break;
            case 13:
                slot = 2;
                break;
            case 28:
                slot = 5;
                break;
            case 29:
                slot = 6;
        }
        return slot;
    }

    /**
     * Unlike getMpCost, the drain is stat 2 used unscaled; negative offsets drain nothing.
     */
    public static int getMpDrain(int offset) {
        if(offset < 0) {
            return 0;
        } else {
            return Projectile.getStat(offset, 2);
        }
    }
}
