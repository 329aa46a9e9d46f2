/*
 * Holds one combat unit's stats, position and equipment. Its static state holds the roster of all
 * units, the shared storage list, the cursor and the lookup tables for weapons, jobs and growth.
 * placeAt, loadUnits and spawnMonster fill a unit's raw fields, call initUnit to derive hit
 * points, names, sprites and the skills and items lists, and then add the unit to allUnits;
 * generateUnit builds a unit the same way but only returns it. Lookups by id or by cell read
 * unitSlots, an array copy of allUnits, so rebuildUnitSlots must run after any change to allUnits
 * before findById or findUnitAt can see that change. Each equipment entry is a two-byte array {id,
 * remaining uses}: ids below 41 go to skills, where the equipped weapon is moved to index 0, and
 * ids 41 and up go to items.
 */
import java.io.DataInputStream;
import java.util.Vector;

// Every method returns early with a neutral value unless its integrity value matches CheckTable.
public final class Unit {
    /**
     * The unit's identity for findById, and the key for its name, visualType and boss checks.
     * placeAt hands out 74–89, generateUnit uses 101–104 and spawnMonster uses 19.
     */
    public byte typeId;
    public byte tier;
    public byte jobType;
    public byte level;
    public byte variant;
    public byte attack;
    public byte skillStat;
    public byte speedStat;
    public byte armor;
    public byte magicStat;
    /**
     * A byte: item 49 caps it at 60, and changeJob(true) and initUnit set it from jobParams or the
     * loaded record.
     */
    public byte maxHitPoints;
    public byte hitPoints;
    public byte luckStat;
    public byte movePoints;
    /**
     * Working copy of movePoints. initUnit, clearUnitBonus, item 50 and changeJob(true) all reset
     * it from movePoints.
     */
    public byte baseMove;
    /**
     * The constructor sets -1, and assignVisualType overwrites it only for typeIds 0, 19, 97, 98
     * and 100.
     */
    public byte mark;
    public byte visualType;
    /**
     * Eight flags addressed 1-based through hasFlag, setFlag and clearFlag, so flag n is bit n −
     * 1.
     */
    public byte flags;
    public byte statusCode;
    public Unit parent;
    public byte expPoints;
    public byte bonusA;
    /**
     * clearUnitBonus subtracts this from attack and then zeroes it, so while it is nonzero attack
     * includes it.
     */
    public byte bonusB;
    public byte aiBehavior;
    public byte bonusD;
    public byte bonusE;
    /**
     * Kept equal to gridX × 24 by every position helper here. The camera calls, getActiveX and
     * sortUnitSlots read it.
     */
    public int pixelX;
    public int pixelY;
    public boolean active;
    public byte accessoryId;
    /**
     * Price per item id, read by getPrice at id − 1. The values exceed byte range, so the table
     * uses shorts.
     */
    public static final short[] itemPrices = {
        1000, 1500, 3000, 3880, 3450, 8000, 8000, 12000, 7000, 1200,
        3200, 4500, 1500, 15000, 6400, 880, 1560, 2560, 5000, 18000,
        4500, 1200, 2000, 2800, 5500, 2300, 9000, 4800, 2400, 3000,
        3500, 4000, 2400, 8000, 8880, 2200, 4500, 10000, 10000, 10000,
        1200, 3000, 10000, 10000, 10000, 10000, 10000, 10000, 10000, 10000,
        10000, 10000, 10000, 10000, 10000, 10000
    };
    /**
     * Raised once per consumeSkill call. getExperienceBonus reads it for hit and crit. New units
     * from placeAt and loadUnits start at zero.
     */
    public short attackCount;
    /**
     * Master roster. unitSlots is only a copy of it, so code that adds or removes here must call
     * rebuildUnitSlots before id or cell lookups reflect the change.
     */
    public static Vector allUnits;
    public String name;
    public String jobName;
    public static int integrityCheck9;
    public byte[] sprite;
    public byte[] icon;
    /**
     * Union of weapon class bits taken from getJobWeaponClasses. canUseWeaponClass tests one
     * getWeaponMask bit against it, and a value of 0 accepts nothing.
     */
    public int weaponClassMask;
    /**
     * Marker unit created in the static block with unitKind 2. setSelectedUnit, setPlayerPosition
     * and moveSelectedTo move it, and the camera centers on it.
     */
    public static Unit player;
    /**
     * Cursor cell. -1 in either coordinate means no cursor (see hasCursor), and moveSelectedTo
     * sends units to this cell.
     */
    public static byte cursorX;
    public static byte cursorY;
    public static int integrityCheck10;
    public static byte emptySlot;
    public static final byte[][] jobWeaponSets;
    public static boolean paused;
    public static final byte[][] weaponStats;
    public static int turnCounter;
    public static final byte[] statCaps;
    public byte unitKind;
    public static int integrityCheck11;
    /**
     * Array snapshot of allUnits that findById, findUnitAt and the heap sort work on. It is null
     * before the first rebuild and after clearAll(true), and the lookups return null in that case.
     */
    public static Unit[] unitSlots;
    public static final byte[][] skillRoutes;
    public static int integrityCheck8;
    public byte auxWeaponId;
    public byte weaponId;
    public static byte lastSlot;
    /**
     * The acting unit. getActiveX and getActiveY fall back to the player marker when it is null,
     * and removeSkillEntry re-equips this unit, not this.
     */
    public static Unit selected;
    public static byte[][] cachedTable;
    public static final byte[][] growthRateTable;
    public static Unit lastGenerated;
    /**
     * Entries {id, uses} that addToStorage and insertStorageItem keep in ascending id order, at
     * most 40.
     */
    public static Vector storageItems;
    public static Unit speaker;
    public static Unit spare;
    public static int integrityCheck12;
    /**
     * Entries {id, uses} for ids 41 and above, at most three. Passives such as 54, 55 and 56 are
     * looked up here by id.
     */
    public Vector items;
    public static final byte[][] jobParams;
    public static Unit activeUnit;
    public static int integrityCheck13;
    /**
     * Weapon entries {id, uses}, at most three. After any equip call, index 0 is the equipped
     * weapon's entry.
     */
    public Vector skills;
    public byte gridX;
    /**
     * generateUnit sets this to 1700 plus the generated unit's getTotalScore.
     */
    public static int maxCost;
    public byte gridY;
    /**
     * Starts at 3000 in the static block, and clearAll(true) puts it back to 3000.
     */
    public static int budget;
    public static int minCost;
    public static boolean loaded;

    /**
     * Every unit starts active with empty skills and items and zero stats until a loader or
     * initUnit fills them. unitKind 0 is the kind that findUnitAt, placeAt and calcAreaScore treat
     * as a board unit.
     */
    public Unit(byte unitKind) {
        this.active = true;
mark = -1;
items = new Vector();
skills = new Vector();
        this.unitKind = unitKind;
    }

    /**
     * Linear scan of unitSlots, so units added since the last rebuildUnitSlots are not found. The
     * id is narrowed to a byte before comparing, so 275 matches typeId 19.
     */
    public static final Unit findById(int id) {
        if (integrityCheck9 != CheckTable.values[9]) return null;
        Unit la = null;
        int i2 = 0;
        if (unitSlots == null) {
            return null;
        }
        int length = unitSlots.length;
        while (i2 < length) {
            la = unitSlots[i2];
            if (la != null && la.typeId == ((byte) id)) {
                return la;
            }
            i2++;
        }
        return null;
    }

    /**
     * Flag numbers are 1-based: hasFlag(7) tests 1 << 6 = 64.
     */
    public final boolean hasFlag(byte bit) {
        if (integrityCheck9 != CheckTable.values[9]) return false;
        if ((this.flags & (1 << (bit - 1))) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Flag 8 sets bit 7, the sign bit of the byte, so flags then reads as negative while
     * hasFlag(8) still works.
     */
    public final void setFlag(byte bit) {
        if (integrityCheck13 != CheckTable.values[13]) return;
        this.flags = (byte) (this.flags | (1 << (bit - 1)));
    }

    /**
     * Clears only the chosen bit. For example, flags 65 with clearFlag(7) leaves 1.
     */
    public final void clearFlag(byte bit) {
        if (integrityCheck12 != CheckTable.values[12]) return;
        this.flags = (byte) (this.flags & (~(1 << (bit - 1))));
    }

    /**
     * The meaning is inverted: set=true clears bit 7, and false sets it. Only active units of
     * unitKind 0 are touched.
     */
    public static final void setFlagForPlayerUnits(boolean set) {
        if (integrityCheck12 != CheckTable.values[12]) return;
        // Walks allUnits rather than unitSlots, so units not yet copied by rebuildUnitSlots are
        // included.
        int size = allUnits.size();
        for (int i1 = 0; i1 < size; i1++) {
            Unit la = (Unit) allUnits.elementAt(i1);
            if (la.unitKind == 0 && la.active) {
                if (set) {
                    la.clearFlag((byte) 7);
                } else {
                    la.setFlag((byte) 7);
                }
            }
        }
    }

    /**
     * weaponStats has 40 rows, so valid ids are 1–40. Zero or below gives 0.
     */
    public static final int getBaseAttack(byte equipmentId) {
        if (integrityCheck9 != CheckTable.values[9]) return 0;
        if (equipmentId <= 0) return 0;
        // Column 0 is might. For example, id 1 gives 6 and id 19 gives 17.
        return weaponStats[equipmentId - 1][0];
    }

    /**
     * Column 1 is hit. For example, id 4 gives 90, and getHitScore adds it to three times
     * skillStat.
     */
    public static final int getWeaponHit(byte equipmentId) {
        if (integrityCheck11 != CheckTable.values[11]) return 0;
        if (equipmentId <= 0) return 0;
        return weaponStats[equipmentId - 1][1];
    }

    /**
     * Column 2 is crit. For example, id 4 gives 20, which getCritRate adds to skillStat.
     */
    public static final int getWeaponCrit(byte equipmentId) {
        if (integrityCheck12 != CheckTable.values[12]) return 0;
        if (equipmentId <= 0) return 0;
        return weaponStats[equipmentId - 1][2];
    }

    /**
     * Column 3 is the minimum range. For example, id 22 gives 2 and id 35 gives 0.
     */
    public static final int getMinRange(byte equipmentId) {
        if (integrityCheck12 != CheckTable.values[12]) return 0;
        if (equipmentId <= 0) return 0;
        return weaponStats[equipmentId - 1][3];
    }

    /**
     * Column 4 is the maximum range. For example, id 35 gives 100 and id 5 gives 2.
     */
    public static final int getMaxRange(byte equipmentId) {
        if (integrityCheck8 != CheckTable.values[8]) return 0;
        if (equipmentId <= 0) return 0;
        return weaponStats[equipmentId - 1][4];
    }

    /**
     * Column 5 is weight, subtracted from speed by getSpeedValue. For example, id 19 gives 17.
     */
    public static final int getWeaponWeight(byte equipmentId) {
        if (integrityCheck10 != CheckTable.values[10]) return 0;
        if (equipmentId <= 0) return 0;
        return weaponStats[equipmentId - 1][5];
    }

    /**
     * Ids 41 and up take their use count from getItemUses. Lower ids read column 6 of
     * weaponStats, so id 1 gives 50.
     */
    public static final int getMaxUses(byte equipmentId) {
        if (integrityCheck10 != CheckTable.values[10]) return 0;
        // This branch comes before the zero guard because ids 41 and up lie past the 40 rows of
        // weaponStats.
        if (equipmentId >= 41) {
            return getItemUses(equipmentId, false);
        }
        if (equipmentId <= 0) return 0;
        return weaponStats[equipmentId - 1][6];
    }

    /**
     * Use counts for ids 41–56: 41 and 42 give 3, 43–53 give 1, and 54–56 and any other id give 0.
     * Items 54–56 are therefore stored with 0 uses.
     */
    private static final int getItemUses(byte skillId, boolean findOnly) {
        if (integrityCheck13 != CheckTable.values[13]) return 0;
        switch (skillId) {
            case 41:
            case 42:
                return 3;
            case 43:
            case 44:
            case 45:
            case 46:
            case 47:
            case 48:
            case 49:
            case 50:
                return 1;
            case 51:
            case 52:
            case 53:
                return 1;
            case 54:
            case 55:
            case 56:
                return 0;
            default:
                return 0;
        }
    }

    /**
     * itemPrices has 56 entries, so valid ids are 1–56. Zero or below gives 0.
     */
    public static final int getPrice(byte equipmentId) {
        if (integrityCheck8 != CheckTable.values[8]) return 0;
        if (equipmentId <= 0) return 0;
        return itemPrices[equipmentId - 1];
    }

    /**
     * A unit holds at most three skills. Each entry is {id, remaining uses}, with the uses taken
     * from getMaxUses.
     */
    public final boolean addSkill(byte skillId) {
        if (integrityCheck13 != CheckTable.values[13]) return false;
        if (skills.size() >= 3) {
            return false;
        }
        // Id 0 stands for an empty equipment slot, which initUnit passes when a unit has no
        // weapon, accessory or auxiliary id. Refusing it keeps empty entries out of skills.
        if (skillId == 0) return false;
        byte[] data = new byte[2];
        data[0] = skillId;
        // The entry starts full. For example, id 1 is stored as {1, 50}.
        data[1] = (byte) getMaxUses(skillId);
        skills.addElement(data);
        return true;
    }

    /**
     * Stores the caller's own array. Use counts later changed by consumeSkill or useItem therefore
     * show through any other reference to the same entry.
     */
    public final boolean addSkillEntry(byte[] entry) {
        if (integrityCheck12 != CheckTable.values[12]) return false;
        if (skills.size() >= 3) {
            return false;
        }
        if (entry == null) return false;
        skills.addElement(entry);
        return true;
    }

    /**
     * Counterpart of addSkill for the items list. For example, id 41 is stored as {41, 3} and id
     * 54 as {54, 0}.
     */
    public final boolean addPassive(byte passiveId) {
        if (integrityCheck12 != CheckTable.values[12]) return false;
        if (items.size() >= 3) {
        		return false; }
        if (passiveId == 0) {
        	return false; }
        byte[] data = new byte[2];
        data[0] = passiveId;
        data[1] = (byte) getMaxUses(passiveId);
        items.addElement(data);
        return true;
    }

    /**
     * Counterpart of addSkillEntry for items: it stores the given array as is, with no id or use
     * check.
     */
    public final boolean addPassiveEntry(byte[] entry) {
        if (integrityCheck12 != CheckTable.values[12]) return false;
        if (items.size() >= 3) {
            return false;
        }
        if (entry == null) return false;
        items.addElement(entry);
        return true;
    }

    /**
     * Same rule as equipFirstUsableWeapon, but for a single given entry. Returns false without changing
     * anything if the unit's weaponClassMask does not allow its class.
     */
    public static final boolean equipWeaponEntry(byte[] skillEntry, Unit unit) {
        if (integrityCheck11 != CheckTable.values[11]) return false;
        if (skillEntry == null) {
            return false; }
        // skillEntry should be the very array held in unit.skills. removeElement matches arrays by
        // identity, so an equal but separate array would be inserted as an extra entry instead of
        // moved.
        byte skillId = skillEntry[0];
        if (unit.canUseWeaponClass(getWeaponMask(skillId))) {
        unit.weaponId = skillId;
        updateSprites(unit);
        unit.skills.removeElement(skillEntry);
        unit.skills.insertElementAt(skillEntry, 0);
        return true; }
        return false;
    }

    /**
     * Equips the first skill, in list order, whose class weaponClassMask allows. The chosen entry moves
     * to index 0, so the front of skills is the equipped weapon. With skipSpecial set, ids 34 and
     * 35 are passed over. If nothing qualifies, weaponId becomes 0.
     */
    public static final boolean equipFirstUsableWeapon(Unit unit, boolean skipSpecial) {
        if (integrityCheck12 != CheckTable.values[12]) return false;
        if (unit.skills.size() <= 0) {
            unit.weaponId = 0;
            updateSprites(unit);
            return false;
        }
        // The loop returns right after moving an entry, so the list is never changed while
        // iteration continues.
        for (int i = 0; i < unit.skills.size(); i++) {
            byte[] entry = (byte[]) unit.skills.elementAt(i);
            byte skillId = entry[0];
            if (skipSpecial) {
                // Ids 35 and 34 are recognised through isStarfallId and isMeteorId.
                if ((unit.isStarfallId(skillId)) || (unit.isMeteorId(skillId))) continue;
            }
            if (!unit.canUseWeaponClass(getWeaponMask(skillId))) {
                continue;
            }
            unit.weaponId = skillId;
            // updateSprites runs after weaponId is set because it picks frames from the weapon's
            // class.
            updateSprites(unit);
            unit.skills.removeElement(entry);
            unit.skills.insertElementAt(entry, 0);
            return true;
        }
        unit.weaponId = 0;
        updateSprites(unit);
        return false;
    }

    /**
     * Maps a job to the weapon class bits it may use. Job 5 gives 5, which covers mask 1 (ids 1–9)
     * and mask 4 (ids 16–21), and jobs 1 and 4 give 32 (ids 36–40). An unlisted job gives 0, so
     * canUseWeaponClass then fails for every real weapon class.
     */
    public static final byte getJobWeaponClasses(byte jobKind) {
        if (integrityCheck10 != CheckTable.values[10]) return 0;
        int idx = 0;
        switch (jobKind) {
            case 0:
            case 3:
                idx = 1;
                break;
            case 5:
            case 9:
                idx = 5;
                break;
            case 1:
            case 4:
                idx = 32;
                break;
            case 6:
            case 10:
                idx = 16;
                break;
            case 7:
            case 11:
                idx = 8;
                break;
            case 8:
            case 12:
                idx = 2;
                break;
            case 2:
                idx = 1;
                break;
        }
        return (byte) idx;
    }

    /**
     * Any shared bit is enough. A job mask of 5 accepts both a mask 1 weapon and a mask 4 weapon.
     */
    public final boolean canUseWeaponClass(int mask) {
        if (integrityCheck12 != CheckTable.values[12]) return false;
        if ((this.weaponClassMask & mask) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Checks only the equipped weaponId. Ids 9, 15, 21 and 28 are one each from classes 1, 2, 4
     * and 8, and computeRawDamage scales them by 1.3.
     */
    public final boolean hasDoubleStrikeEquipped() {
        if (integrityCheck9 != CheckTable.values[9]) return false;
        if (this.weaponId == 9 || this.weaponId == 15 || this.weaponId == 21 || this.weaponId == 28) {
            return true;
        }
        return false;
    }

    /**
     * Id 34 is one of the two ids that equipFirstUsableWeapon passes over when skipSpecial is set.
     */
    public final boolean hasMeteorEquipped() {
        if (integrityCheck11 != CheckTable.values[11]) return false;
        if (this.weaponId == 34) {
            return true;
        }
        return false;
    }

    public final boolean isMeteorId(byte id) {
        if (integrityCheck13 != CheckTable.values[13]) return false;
        if (id == 34) {
            return true;
        }
        return false;
    }

    /**
     * Id 35 is the other id that equipFirstUsableWeapon passes over with skipSpecial.
     */
    public final boolean isStarfallId(byte id) {
        if (integrityCheck11 != CheckTable.values[11]) return false;
        if (id == 35) {
            return true;
        }
        return false;
    }

    public final boolean hasStarfallEquipped() {
        if (integrityCheck13 != CheckTable.values[13]) return false;
        if (this.weaponId == 35) {
            return true;
        }
        return false;
    }

    /**
     * True whenever GameScreen.turnNumber is a multiple of 3, turn 0 included.
     */
    public static final boolean isEveryThirdTurn() {
        if (integrityCheck9 != CheckTable.values[9]) return false;
        if ((GameScreen.turnNumber % 3) == 0) {
            return true;
        }
        return false;
    }

    /**
     * Id 7. getExpGain doubles the experience of a unit holding it, after the 100 cap, so the gain
     * can reach 200.
     */
    public final boolean hasSeekerBladeEquipped() {
        if (integrityCheck8 != CheckTable.values[8]) return false;
        if (this.weaponId == 7) {
            return true;
        }
        return false;
    }

    /**
     * Ids 8, 14, 20 and 27, one each from classes 1, 2, 4 and 8. isUsableItem accepts them,
     * useItem heals by their might, and computeRawDamage scales them by 1.5.
     */
    public final boolean isLegendaryWeaponId(byte id) {
        if (integrityCheck10 != CheckTable.values[10]) return false;
        if (id == 8 || id == 14 || id == 20 || id == 27) {
            return true;
        }
        return false;
    }

    /**
     * Job 2 qualifies only at level 1. Any other job needs a matching job item from
     * findCrestIndex and level 7 or more. When isCounter is set, the level must be exactly
     * 7.
     */
    public final boolean canChangeClass(boolean isCounter) {
        if (integrityCheck10 != CheckTable.values[10]) return false;
        boolean result = false;
        switch (this.jobType) {
            case 2:
                if (this.level == 1) {
                    result = true;
                }
                break;
            default:
                // findCrestIndex gives -1 when no matching item is held. The level test then
                // decides, so level 6 fails even with the item.
                if (findCrestIndex() != -1 && this.level >= 7) {
                    if (isCounter) {
                            if ( this.level == 7) { result = true; }
                    } else {
                        result = true;
                    }
                }
                break;
        }
        return result;
    }

    /**
     * Returns the index in items of the first entry that suits the unit's job, or -1. Only jobs 0,
     * 1, 5, 6, 7 and 8 have a case, so every other job gets -1.
     */
    public final int findCrestIndex() {
        if (integrityCheck11 != CheckTable.values[11]) return 0;
        for (int i = 0; i < this.items.size(); i++) {
            byte[] entry = (byte[]) this.items.elementAt(i);
            byte skillId = entry[0];
            switch (this.jobType) {
                case 0:
                case 5:
                case 7:
                    if (skillId == 52) return i;
                case 1:
                case 6:
                    if (skillId == 53) return i;
                case 8:
                    if (skillId == 51) return i;
                    break;
            }
        }
        return -1;
    }

    /**
     * Pairs each id with jobs: 52 with jobs 0, 5 and 7, 53 with jobs 1 and 6, and 51 with job 8.
     * Any other pairing gives false.
     */
    public final boolean canUseCrest(int crestId) {
        if (integrityCheck9 != CheckTable.values[9]) return false;
        boolean result = false;
        if (crestId == 52 && (this.jobType == 0 || this.jobType == 5 || this.jobType == 7)) {
            result = true;
        }
        if (crestId == 53 && (this.jobType == 1 || this.jobType == 6)) {
            result = true;
    }
        if (crestId == 51 && this.jobType == 8) {
            result = true;
        }
        return result;
    }

    /**
     * Below 41 only the four legendary ids qualify. 41–53 are usable, while 54–56 and 57 give
     * false, and anything above 57 is rejected first.
     */
    public final boolean isUsableItem(byte skillId) {
        if (integrityCheck13 != CheckTable.values[13]) return false;
        if (skillId < 41) {
            if (!isLegendaryWeaponId(skillId)) return false;
            return true;
        }
        if (skillId > 57) return false;
        boolean result = false;
        switch (skillId) {
            case 41:
            case 42:
                result = true;
                break;
            case 43:
            case 44:
            case 45:
            case 46:
            case 47:
            case 48:
            case 49:
            case 50:
                result = true;
                break;
            case 51:
            case 52:
            case 53:
                result = true;
                break;
            case 54:
            case 55:
            case 56:
                result = false;
                break;
        }
        return result;
    }

    /**
     * Applies the entry's effect to this unit, then spends one use. It returns false, spending
     * nothing, when a heal would find hitPoints already full, for ids below 41 that are not
     * legendary, and for ids above 57.
     */
    public final boolean useItem(byte[] skillEntry) {
        if (integrityCheck9 != CheckTable.values[9]) return false;
        byte skillId;
        skillId = skillEntry[0];
        if (skillId < 41) {
            if (!isLegendaryWeaponId(skillId)) {
                return false;
            }
            // A refill is refused, with a message, while hitPoints is already full, so no use is spent.
            if (this.hitPoints == this.maxHitPoints) {
                ActionEvent.queueMessage(6,
                    TextResources.getString(53),
                    2, 0, 16777215, -1);
                return false;
            }
            // The effect is queued one cell (24 pixels) below the unit's pixel position.
            ActionEvent.queueEffect4(11,
                this.pixelX,
                this.pixelY + 24,
                0);
            // The heal equals the weapon's might, so id 8 heals 15. Control then falls past the
            // switch, whose cases start at 41, to the use count step.
            ActionEvent.queueSelectedHpChange(getBaseAttack(skillId), 1);
        }
        if (skillId > 57) return false;
        int effectVal = 0;
        switch (skillId) {
            case 41:
                if (this.hitPoints == this.maxHitPoints) {
                    ActionEvent.queueMessage(6,
                        TextResources.getString(53),
                        2, 0, 16777215, -1);
                    return false;
                }
                ActionEvent.queueEffect4(11,
                    this.pixelX,
                    this.pixelY + 24,
                    0);
                // Id 41 heals a flat 10.
                ActionEvent.queueSelectedHpChange(10, 1);
                break;
            case 42:
                if (this.hitPoints == this.maxHitPoints) {
                    ActionEvent.queueMessage(6,
                        TextResources.getString(53),
                        2, 0, 16777215, -1);
                    return false;
                }
                // Id 42 heals exactly the missing amount. At 20 of 25, 5 is queued and the unit
                // ends full.
                int hpMissing = this.maxHitPoints - this.hitPoints;
                ActionEvent.queueEffect4(11,
                    this.pixelX,
                    this.pixelY + 24,
                    0);
                ActionEvent.queueSelectedHpChange(hpMissing, 1);
                break;
            case 43:
                // Each stat item adds 3 and clamps at 99. The sum is formed as an int before
                // narrowing, so 98 + 3 = 101 becomes 99.
                this.attack = (byte) (this.attack + (byte) 3);
                this.attack = this.attack >= 99
                     ? (byte) 99 : this.attack;
                ActionEvent.queueMessage(6,
                    new StringBuffer().append(this.name).append("\n").append(TextResources.getString(265)).toString(),
                    2, 0, 16777215, 16776960);
                break;
            case 44:
                this.skillStat = (byte) (this.skillStat + (byte) 3);
                this.skillStat = this.skillStat >= 99
                     ? (byte) 99 : this.skillStat;
                ActionEvent.queueMessage(6,
                    new StringBuffer().append(this.name).append("\n").append(TextResources.getString(266)).toString(),
                    2, 0, 16777215, 16776960);
                break;
            case 45:
                this.speedStat = (byte) (this.speedStat + (byte) 3);
                this.speedStat = this.speedStat >= 99
                     ? (byte) 99 : this.speedStat;
                ActionEvent.queueMessage(6,
                    new StringBuffer().append(this.name).append("\n").append(TextResources.getString(267)).toString(),
                    2, 0, 16777215, 16776960);
                break;
            case 46:
                this.luckStat = (byte) (this.luckStat + (byte) 3);
                this.luckStat = this.luckStat >= 99
                     ? (byte) 99 : this.luckStat;
                ActionEvent.queueMessage(6,
                    new StringBuffer().append(this.name).append("\n").append(TextResources.getString(268)).toString(),
                    2, 0, 16777215, 16776960);
                break;
            case 47:
                this.armor = (byte) (this.armor + (byte) 3);
                this.armor = this.armor >= 99
                     ? (byte) 99 : this.armor;
                ActionEvent.queueMessage(6,
                    new StringBuffer().append(this.name).append("\n").append(TextResources.getString(269)).toString(),
                    2, 0, 16777215, 16776960);
                break;
            case 48:
                this.magicStat = (byte) (this.magicStat + (byte) 3);
                this.magicStat = this.magicStat >= 99
                     ? (byte) 99 : this.magicStat;
                ActionEvent.queueMessage(6,
                    new StringBuffer().append(this.name).append("\n").append(TextResources.getString(270)).toString(),
                    2, 0, 16777215, 16776960);
                break;
            case 49:
                // maxHitPoints grows in steps of 5 up to 60. For example, 58 + 5 = 63 becomes 60.
                this.maxHitPoints = (byte) (this.maxHitPoints + (byte) 5);
                this.maxHitPoints = this.maxHitPoints >= 60
                     ? (byte) 60 : this.maxHitPoints;
                ActionEvent.queueMessage(6,
                    new StringBuffer().append(this.name).append("\n").append(TextResources.getString(271)).toString(),
                    2, 0, 16777215, 16776960);
                break;
            case 50:
                // movePoints is capped at 10. baseMove is synced because clearUnitBonus and initUnit
                // also reset it from movePoints.
                this.movePoints = (byte) (this.movePoints + (byte) 2);
                this.movePoints = this.movePoints >= 10
                     ? (byte) 10 : this.movePoints;
                this.baseMove = this.movePoints;
                ActionEvent.queueMessage(6,
                    new StringBuffer().append(this.name).append("\n").append(TextResources.getString(272)).toString(),
                    2, 0, 16777215, 16776960);
                break;
            case 51:
            case 52:
            case 53:
                // Ids 51–53 switch the unit to the first job offered by getPromotionJobs,
                // without touching stats.
                changeJob(false);
                break;
        }
        // Every path that gets this far spends one use. At exactly 0 removeSkillEntry drops the
        // entry, and it chooses skills or items by the id.
        skillEntry[1] = (byte) (skillEntry[1] - 1);
        if ((skillEntry[1]) == 0) {
            removeSkillEntry(skillEntry);
        }
        return true;
    }

    /**
     * With isSpecial set, the new job is the option at GameScreen.selectedIndex. All eight stats
     * are replaced from jobParams, level drops to 0 and hitPoints is trimmed to the new maxHitPoints.
     * Otherwise the first option is taken and stats are kept. Either way, weaponClassMask is recomputed
     * before the weapon is re-chosen, so an equipped weapon the new job cannot use is dropped.
     */
    public final void changeJob(boolean isSpecial) {
        if (integrityCheck9 != CheckTable.values[9]) return;
        // The options come from getPromotionJobs for the current job, before jobType is
        // overwritten.
        byte[] empty = getPromotionJobs(this.jobType);
        byte newJobId;
        if (isSpecial) {
            // selectedIndex must fall inside the option list. Job 2 offers four options, jobs 5 to
            // 8, so 0–3 are valid there.
            newJobId = empty[GameScreen.selectedIndex];
            this.jobType = newJobId;
            byte[] params = jobParams[newJobId];
            this.attack = params[0];
            this.skillStat = params[1];
            this.speedStat = params[2];
            this.armor = params[3];
            this.magicStat = params[4];
            this.luckStat = params[5];
            this.maxHitPoints = params[6];
            this.movePoints = params[7];
            this.baseMove = this.movePoints;
            // Jobs 5 to 8 each add one starting weapon, 16, 29, 22 or 10, which addSkill accepts
            // only while fewer than three skills are held.
            switch (this.jobType) {
                case 5:
                    addSkill((byte) 16);
                    break;
                case 6:
                    addSkill((byte) 29);
                    break;
                case 7:
                    addSkill((byte) 22);
                    break;
                case 8:
                    addSkill((byte) 10);
                    break;
            }
            this.level = (byte) 0;
            if (this.hitPoints > this.maxHitPoints) {
                this.hitPoints = this.maxHitPoints;
            }
            // The refresh equips the first usable skill, so the starting weapon just added can
            // become the equipped one.
            changeJob(newJobId);
        } else {
            // Without isSpecial the single next job is used: job 0 becomes 3, job 1 becomes 4, and
            // jobs 5–8 become 9–12.
            newJobId = empty[0];
            changeJob(newJobId);
            ActionEvent.queueMessage(6,
                new StringBuffer().append(this.name).append(TextResources.getString(54)).toString(),
                2, 0, 16777215, 16776960);
            ActionEvent.queueUnitStatus(2, this, true);
        }
    }

    /**
     * Sets the job and refreshes the unit as every job change does: the effect, jobName, weaponClassMask
     * and the weapon. Stats, level and skills are left as they are.
     */
    public final void changeJob(byte newJobId) {
        if (integrityCheck9 != CheckTable.values[9]) return;
        ActionEvent.actingUnit = this;
        ActionEvent.targetUnit = this;
        ActionEvent.queueEffect4(11,
            this.pixelX,
            this.pixelY + 24,
            0);
        this.jobType = newJobId;
        updateJobName(this.jobType);
        // The mask must be recomputed before equipFirstUsableWeapon, which filters skills by it.
        this.weaponClassMask = getJobWeaponClasses(this.jobType);
        equipFirstUsableWeapon(this, false);
    }

    /**
     * Ids below 41 live in skills and the rest in items. After a skill is removed, the weapon is
     * re-picked for selected, which every caller sets to this unit.
     */
    public final void removeSkillEntry(byte[] entry) {
        if (integrityCheck10 != CheckTable.values[10]) return;
        byte skillId = entry[0];
        if (skillId < 41) {
            this.skills.removeElement(entry);
            equipFirstUsableWeapon(selected, false);
            return;
        }
        this.items.removeElement(entry);
    }

    /**
     * Each use adds one to attackCount, which getExperienceBonus turns into +1 per ten uses. Item 56
     * stops the use count from falling. At zero the weapon is unequipped, but the entry stays in
     * skills.
     */
    public final void consumeSkill(int skillIndex) {
        if (integrityCheck8 != CheckTable.values[8]) return;
        // skillIndex must be a valid index into skills. After any equip call, index 0 is the
        // equipped weapon.
        byte[] entry = (byte[]) this.skills.elementAt(skillIndex);
        this.attackCount++;
        boolean hasMelee = false;
        for (int i = 0; i < this.items.size(); i++) {
            byte[] passive = (byte[]) this.items.elementAt(i);
            if (passive[0] == 56) {
                hasMelee = true;
                break;
            }
        }
        if (!hasMelee) {
            entry[1] = (byte) (entry[1] - 1);
        }
        // With item 56 held the count does not fall, so a weapon that starts above 0 is never
        // unequipped here.
        if ((entry[1]) == 0) {
            this.weaponId = 0;
        }
    }

    /**
     * Maps the equipped weapon to a slot number that getDamage, getNetDamage and computeRawDamage
     * switch on. Id 5 gives 7, mask 8 weapons (22–28) give 1, mask 32 weapons (36–40) give 2, ids
     * 29–35 give 3 to 9, and the rest give 0. Slots 0 and 1 deal physical damage, slot 2 gives the
     * positive result in getNetDamage, and the others deal magic damage.
     */
    public final int getWeaponSlot() {
        if (integrityCheck8 != CheckTable.values[8]) return 0;
        if ((this.weaponId) == 5) {
            return 7;
        }
        byte mask = getWeaponMask(this.weaponId);
        if (mask == 8) {
            return 1;
        }
        if (mask == 32) {
            return 2;
        }
        if (mask == 16) {
            switch (this.weaponId) {
                case 29: return 3;
                case 30: return 4;
                case 31: return 5;
                case 32: return 6;
                case 33: return 7;
                case 34: return 8;
                case 35: return 9;
            }
        }
        return 0;
    }

    public static final byte[] getJobRoute(int routeIdx) {
        if (integrityCheck13 != CheckTable.values[13]) return null;
        // routeIdx is offset by 3, so route 3 reads row 0. skillRoutes has ten rows, so 3–12 are
        // the valid routes.
        return skillRoutes[routeIdx - 3];
    }

    /**
     * Job 2 offers jobs 5 to 8, jobs 0 and 1 offer 3 and 4, and jobs 5–8 offer 9–12. Any other
     * job, including 3, 4 and 9–12, gets null.
     */
    public static final byte[] getPromotionJobs(int jobType) {
        if (integrityCheck10 != CheckTable.values[10]) return null;
        byte[] skills = null;
        switch (jobType) {
            case 0:
            case 1:
                skills = new byte[1];
                skills[0] = (byte) (jobType + 3);
                break;
            case 2:
                skills = new byte[4];
                skills[0] = (byte) (jobType + 3);
                skills[1] = (byte) (jobType + 4);
                skills[2] = (byte) (jobType + 5);
                skills[3] = (byte) (jobType + 6);
                break;
            case 5:
            case 6:
            case 7:
            case 8:
                skills = new byte[1];
                skills[0] = (byte) (jobType + 4);
                break;
        }
        return skills;
    }

    /**
     * Picks a row of growthRateTable. Type ids 0, 1, 6, 7 and 8 have their own row; otherwise the
     * job family decides, for example jobs 2, 5 and 9 share row 2. Each item 54 adds 10 to the
     * first four rates and each item 55 adds 10 to rates 4–6. A job outside 0–12 with no own row
     * returns null.
     */
    public static final byte[] getGrowthRates(Unit unit, int skillId, int jobType) {
        if (integrityCheck12 != CheckTable.values[12]) return null;
        byte[] bonusRates = null;
        if (skillId == 0) {
            bonusRates = growthRateTable[0];
        }
        else if (skillId == 1) {
            bonusRates = growthRateTable[1];
        }
        else if (skillId == 6) {
            bonusRates = growthRateTable[6];
        }
        else if (skillId == 7) {
            bonusRates = growthRateTable[7];
        }
        else if (skillId == 8) {
            bonusRates = growthRateTable[8];
        } else {
            switch (jobType) {
                case 0:
                case 3:
                    bonusRates = growthRateTable[0];
                    break;
                case 1:
                case 4:
                    bonusRates = growthRateTable[1];
                    break;
                case 2:
                case 5:
                case 9:
                    bonusRates = growthRateTable[2];
                    break;
                case 6:
                case 10:
                    bonusRates = growthRateTable[3];
                    break;
                case 7:
                case 11:
                    bonusRates = growthRateTable[4];
                    break;
                case 8:
                case 12:
                    bonusRates = growthRateTable[5];
                    break;
            }
        }
        for (int i = 0; i < unit.items.size(); i++) {
            byte[] skill = (byte[]) unit.items.elementAt(i);
            byte sid = skill[0];
            if (sid == 54) {
                bonusRates[0] = (byte) (bonusRates[0] + (byte) 10);
                bonusRates[1] = (byte) (bonusRates[1] + (byte) 10);
                bonusRates[2] = (byte) (bonusRates[2] + (byte) 10);
                bonusRates[3] = (byte) (bonusRates[3] + (byte) 10);
            }
            if (sid == 55) {
                bonusRates[4] = (byte) (bonusRates[4] + (byte) 10);
                bonusRates[5] = (byte) (bonusRates[5] + (byte) 10);
                bonusRates[6] = (byte) (bonusRates[6] + (byte) 10);
            }
        }
        return bonusRates;
    }

    /**
     * Keeps storageItems sorted by ascending id, with a new item placed before existing ones that
     * have the same id. The list is full at 40.
     */
    public static final boolean addToStorage(int itemId) {
        if (integrityCheck12 != CheckTable.values[12]) return false;
        int count = storageItems.size();
        if (count == 40) {
            return false;
        }
        byte insertAt = (byte) -1;
        for (int i = 0; i < count; i++) {
            byte[] existing = (byte[]) storageItems.elementAt(i);
            // The first stored id at least as large marks the spot. With 3, 5, 5 stored, a new 5
            // goes to index 1, ahead of both existing 5s.
            if (itemId <= existing[0]) {
                insertAt = (byte) i;
                break;
            }
        }
        // The stored uses are the full count for the id, for example 50 for id 1 and 3 for id 41.
        int cost = getMaxUses((byte) itemId);
        byte[] entry = new byte[] { (byte) itemId, (byte) cost };
        if (insertAt != -1) {
            storageItems.insertElementAt(entry, insertAt);
        } else {
            storageItems.addElement(entry);
        }
        return true;
    }

    /**
     * Same ordering as addToStorage, but it stores the given array itself and returns the index
     * where it landed. It returns -1 for a null item, a full list of 40 or an id of 0 or below. An
     * append returns the old size, which is the new last index.
     */
    public static final byte insertStorageItem(byte[] item) {
        if (integrityCheck10 != CheckTable.values[10]) return (byte) 0;
        if (item == null) {
            return (byte) -1;
        }
        int count = storageItems.size();
        if (count == 40) {
            return (byte) -1;
        }
        byte insertAt = (byte) -1;
        byte newId = item[0];
        if (newId <= 0) {
            return (byte) -1;
        }
        for (int i = 0; i < count; i++) {
            byte[] existing = (byte[]) storageItems.elementAt(i);
            if (newId <= existing[0]) {
                insertAt = (byte) i;
                break;
            }
        }
        if (insertAt != -1) {
            storageItems.insertElementAt(item, insertAt);
            return insertAt;
    }
        storageItems.addElement(item);
        return (byte) count;
    }

    /**
     * Only active units of unitKind 0 that are already in unitSlots count, so the player marker
     * and inactive spawns do not occupy a cell here.
     */
    public static final Unit findUnitAt(int x, int y) {
        if (integrityCheck10 != CheckTable.values[10]) return null;
        Unit la = null;
        int i3 = 0;
        if (unitSlots == null) {
            return null;
        }
        int length = unitSlots.length;
        while (i3 < length) {
            la = unitSlots[i3];
            if (la != null && la.gridX == x
                     && la.gridY == y && la.unitKind == 0 && la.active) {
                return la;
            }
            i3++;
        }
        return null;
    }

    /**
     * Returns 999 when no unit has the id or when the field number is not 1, 8, 13 or 14. Field 8
     * reports 0 for an active unit and 1 for an inactive one, the encoding setUnitField also uses.
     */
    public static final int getUnitField(int id, int fieldIdx) {
        if (integrityCheck11 != CheckTable.values[11]) return 0;
        Unit la = findById(id);
        if (la == null) {
            return 999;
        }
        switch (fieldIdx) {
            case 1:
                return la.hitPoints;
            case 8:
                if (la.active) {
                    return 0;
                }
                return 1;
            case 13:
                return la.gridX;
            case 14:
                return la.gridY;
            default:
                return 999;
        }
    }

    /**
     * Field 1 adds value to hitPoints rather than setting it, and the byte result can wrap. Position
     * fields also refresh pixels at 24 per cell; for example, gridX 5 gives pixelX 120.
     */
    public static final void setUnitField(int id, int fieldIdx, int value) {
        if (integrityCheck9 != CheckTable.values[9]) return;
        Unit la = findById(id);
        if (la == null) {
            return;
        }
        switch (fieldIdx) {
            case 1:
                la.hitPoints += (byte) value;
                return;
            case 8:
                // Matches getUnitField: 1 makes the unit inactive and any other value makes it
                // active.
                if (value == 1) {
                    la.active = false;
                } else {
                    la.active = true;
                }
                return;
            case 13:
                la.gridX = (byte) value;
                la.pixelX = la.gridX * 24;
                return;
            case 14:
                la.gridY = (byte) value;
                la.pixelY = la.gridY * 24;
                return;
        }
    }

    /**
     * The player marker moves onto the unit, and the camera centers on it. The acting unit
     * (selected) stays as it is: callers set selected themselves where they mean to change it.
     */
    public static final void setSelectedUnit(Unit target) {
        if (integrityCheck8 != CheckTable.values[8]) return;
        if (target == null) {
            return;
        }
        player.gridX = target.gridX;
        player.gridY = target.gridY;
        player.pixelX = player.gridX * 24;
        player.pixelY = player.gridY * 24;
        GameScreen.centerCamera(player.pixelX, player.pixelY);
    }

    /**
     * Unlike setSelectedUnit, this clears selected, so getActiveX and getActiveY follow the player
     * marker afterwards.
     */
    public static final void setPlayerPosition(int x, int y) {
        if (integrityCheck12 != CheckTable.values[12]) return;
        selected = null;
        player.gridX = (byte) x;
        player.gridY = (byte) y;
        player.pixelX = player.gridX * 24;
        player.pixelY = player.gridY * 24;
        GameScreen.centerCamera(player.pixelX, player.pixelY);
    }

    public static final void clearCursor() {
        if (integrityCheck9 != CheckTable.values[9]) return;
        // -1, -1 is the state that hasCursor reads as no cursor.
        setCursor(-1, -1);
    }

    public static final void setCursor(int x, int y) {
        if (integrityCheck10 != CheckTable.values[10]) return;
        cursorX = (byte) x;
        cursorY = (byte) y;
    }

    public static final boolean hasCursor() {
        if (integrityCheck8 != CheckTable.values[8]) return false;
        if (cursorX != -1 && cursorY != -1) {
            return true;
        }
        return false;
    }

    /**
     * A cursor must be set first, since the unit and the marker both move to cursorX and cursorY;
     * -1 would place them at pixel -24. unitSlots must exist, because the resort reads it to
     * restore pixelY order after the move.
     */
    public static final void moveSelectedTo(Unit target) {
        if (integrityCheck12 != CheckTable.values[12]) return;
        if (target == null) {
            return;
        }
        setGridPosition(target, cursorX, cursorY);
        setGridPosition(player, cursorX, cursorY);
        selected = target;
        GameScreen.centerCamera(player.pixelX, player.pixelY);
        sortUnitSlots();
    }

    /**
     * Keeps the 24-pixel cell size: grid 3, 2 gives pixels 72, 48.
     */
    public static final void setGridPosition(Unit unit, int x, int y) {
        if (integrityCheck13 != CheckTable.values[13]) return;
        unit.gridX = (byte) x;
        unit.gridY = (byte) y;
        unit.pixelX = unit.gridX * 24;
        unit.pixelY = unit.gridY * 24;
    }

    /**
     * Returns the selected unit's pixels when one is set, otherwise the player marker's.
     */
    public static final int getActiveX() {
        if (integrityCheck12 != CheckTable.values[12]) return 0;
        if (selected != null) {
            return selected.pixelX;
        }
        return player.pixelX;
    }

    public static final int getActiveY() {
        if (integrityCheck9 != CheckTable.values[9]) return 0;
        if (selected != null) {
            return selected.pixelY;
        }
        return player.pixelY;
    }

    /**
     * Hands out ids 74 to 89 in order. An id is free if no unit has it, or if its unit is inactive
     * with hitPoints at or below zero. In the second case the unit is removed from allUnits here, but
     * unitSlots keeps it until the caller rebuilds. Returns -1 when all sixteen ids are taken.
     */
    private static final int findFreeSlot() {
        if (integrityCheck13 != CheckTable.values[13]) return 0;
        for (int id = 74; id < 90; id++) {
            Unit la = findById(id);
            if (la == null) {
                return id;
            }
            if (!la.active && la.hitPoints <= 0) {
                allUnits.removeElement(la);
                return id;
            }
        }
        return -1;
    }

    /**
     * The cell check sees only active units of unitKind 0. Inactive ones do not block a spawn, and
     * the new unit itself starts inactive. Stats are copied from the template, while flags, aiBehavior
     * and attackCount start at zero.
     */
    public static final void placeAt(Unit template, int gridX, int gridY) {
        if (integrityCheck10 != CheckTable.values[10]) return;
        if (template == null) {
            return;
        }
        // findUnitAt reads unitSlots, which every placeAt rebuilds at its end, so a unit placed
        // earlier blocks this cell.
        Unit existing = findUnitAt(gridX, gridY);
        if (existing != null) {
            return;
        }
        int freeId = findFreeSlot();
        if (freeId == -1) {
            return;
        }
        // Fields are copied one by one. hitPoints and baseMove are left for initUnit, which also
        // rebuilds skills and items from the three equipment ids.
        Unit la = new Unit((byte) 0);
        la.typeId = (byte) freeId;
        la.gridX = (byte) gridX;
        la.gridY = (byte) gridY;
        la.active = false;
        la.tier = template.tier;
        la.jobType = template.jobType;
        la.level = template.level;
        la.variant = template.variant;
        la.attack = template.attack;
        la.speedStat = template.speedStat;
        la.armor = template.armor;
        la.magicStat = template.magicStat;
        la.maxHitPoints = template.maxHitPoints;
        la.luckStat = template.luckStat;
        la.movePoints = template.movePoints;
        la.weaponId = template.weaponId;
        la.auxWeaponId = template.auxWeaponId;
        la.accessoryId = template.accessoryId;
        la.weaponClassMask = template.weaponClassMask;
        la.flags = 0;
        la.aiBehavior = 0;
        la.skillStat = template.skillStat;
        la.bonusB = template.bonusB;
        la.bonusA = template.bonusA;
        la.bonusD = template.bonusD;
        la.bonusE = template.bonusE;
        // initUnit must run after the ids and stats are copied, because it derives hit points,
        // names, lists and sprites from them.
        initUnit(la);
        allUnits.addElement(la);
        ActionEvent.addSelectEvent(0, 6, la);
        // The rebuild makes the new id visible to findById, so the next findFreeSlot will not hand
        // it out again.
        rebuildUnitSlots();
    }

    /**
     * Reads a count byte and then one fixed 29-byte record per unit. The record is fifteen bytes,
     * one int (weaponClassMask), the flags byte, one boolean (active) and eight trailing bytes. The read
     * order must match whatever writes the stream field for field. The count is a signed byte, so
     * a value of 128 or more reads as negative and the loop never runs.
     */
    public static final void loadUnits(DataInputStream in) throws Exception {
        if (integrityCheck8 != CheckTable.values[8]) return;
        int count = in.readByte();
        Unit la = null;
        for (int i = 0; i < count; i++) {
            la = new Unit((byte) 0);
            la.typeId = in.readByte();
            la.tier = in.readByte();
            la.jobType = in.readByte();
            la.level = in.readByte();
            la.variant = in.readByte();
            la.attack = in.readByte();
            la.speedStat = in.readByte();
            la.armor = in.readByte();
            la.magicStat = in.readByte();
            la.maxHitPoints = in.readByte();
            la.luckStat = in.readByte();
            la.movePoints = in.readByte();
            la.weaponId = in.readByte();
            la.auxWeaponId = in.readByte();
            la.accessoryId = in.readByte();
            la.weaponClassMask = in.readInt();
            la.flags = in.readByte();
            la.active = in.readBoolean();
            la.gridX = in.readByte();
            la.gridY = in.readByte();
            la.aiBehavior = in.readByte();
            la.skillStat = in.readByte();
            la.bonusB = in.readByte();
            la.bonusA = in.readByte();
            la.bonusD = in.readByte();
            la.bonusE = in.readByte();
            // A unit whose typeId is already known is not replaced. Only its cell is taken from
            // the record, resetUnit heals and reactivates it, and the rest of the record is
            // dropped.
            Unit existing = findById(la.typeId);
            if (existing == null) {
                initUnit(la);
                allUnits.addElement(la);
            } else {
                existing.gridX = la.gridX;
                existing.gridY = la.gridY;
                updatePixelPosition(existing);
                resetUnit(existing);
            }
        }
        // Lookups inside the loop see only units present before the load, since unitSlots is
        // rebuilt once, here at the end.
        rebuildUnitSlots();
    }

    /**
     * The level is the reference level -1 to +2, floored at 0. Roll 101–104 picks the job family,
     * which is the advanced form from level 5 up, and the row of jobWeaponSets. The roll also
     * becomes typeId. Each stat is base + rate × level / 100 + variation, floored at 0; movePoints gets
     * no variation and no floor. For example, job 5 at level 4 takes its rates from growthRateTable[2]:
     * attack = 7 + 35×4/100 = 8, plus atkVar.
     */
    public static final Unit generateUnit(Unit reference) {
        if (integrityCheck10 != CheckTable.values[10]) return null;
        lastGenerated = null;
        Unit la = null;
        la = new Unit((byte) 0);
        // randomInRange floors at 0, so a reference at level 0 yields 0 to 2, with 0 covering both
        // -1 and 0.
        int level = randomInRange(reference.level - 1, reference.level + 2);
        if (level <= 0) {
            level = 0;
        }
        la.level = (byte) level;
        int jobType = 0;
        int typeId = 0;
        int weaponId = 0;
        // Each case pairs a job family with a row of jobWeaponSets: 101 uses row 0 with jobs 5 and
        // 9, 102 row 1 with 6 and 10, 103 row 2 with 8 and 12, and 104 row 3 with 7 and 11.
        int roll = (byte) (100 + GameScreen.randomRange(1, 4));
        switch (roll) {
            case 101:
                jobType = level < 5 ? 5 : 9;
                weaponId = jobWeaponSets[0][randomInRange(0, jobWeaponSets[0].length - 1)];
                break;
            case 102:
                jobType = level < 5 ? 6 : 10;
                weaponId = jobWeaponSets[1][randomInRange(0, jobWeaponSets[1].length - 1)];
                break;
            case 103:
                jobType = level < 5 ? 8 : 12;
                weaponId = jobWeaponSets[2][randomInRange(0, jobWeaponSets[2].length - 1)];
                break;
            case 104:
                jobType = level < 5 ? 7 : 11;
                weaponId = jobWeaponSets[3][randomInRange(0, jobWeaponSets[3].length - 1)];
                break;
        }
        typeId = roll;
        la.typeId = (byte) typeId;
        la.jobType = (byte) jobType;
        new StringBuffer().append("_job==").append(jobType).toString();
        la.weaponId = (byte) weaponId;
        new StringBuffer().append("weaponId==").append(weaponId).toString();
        // Each jobWeaponSets row holds only ids from classes this mask allows. Row 0 has ids from
        // 1–9 and 16–21 against job 5's mask 5, so the class check in initUnit keeps the weapon.
        la.weaponClassMask = getJobWeaponClasses((byte) jobType);
        // Type ids 101–104 have no row of their own in getGrowthRates, so the rates follow the job
        // family.
        byte[] bonusRates = getGrowthRates(la, typeId, jobType);
        byte[] base = jobParams[jobType];
        // Each variation is drawn from a range that ends at 0, and skill and hit points get none.
        int atkVar = GameScreen.randomRange(-3, 0);
        int skillVar = 0;
        int speedVar = GameScreen.randomRange(-2, 0);
        int armorVar = GameScreen.randomRange(-2, 0);
        int magicPowerVar = GameScreen.randomRange(-2, 0);
        int luckVar = GameScreen.randomRange(-5, 0);
        int maxHitPointsVar = 0;
        la.attack = (byte) (base[0] + bonusRates[0] * level / 100 + atkVar);
        la.attack = la.attack < 0 ? (byte) 0 : la.attack;
        la.skillStat = (byte) (base[1] + bonusRates[1] * level / 100 + skillVar);
        la.skillStat = la.skillStat < 0 ? (byte) 0 : la.skillStat;
        la.speedStat = (byte) (base[2] + bonusRates[2] * level / 100 + speedVar);
        la.speedStat = la.speedStat < 0 ? (byte) 0 : la.speedStat;
        la.armor = (byte) (base[3] + bonusRates[3] * level / 100 + armorVar);
        la.armor = la.armor < 0 ? (byte) 0 : la.armor;
        la.magicStat = (byte) (base[4] + bonusRates[4] * level / 100 + magicPowerVar);
        la.magicStat = la.magicStat < 0 ? (byte) 0 : la.magicStat;
        la.luckStat = (byte) (base[5] + bonusRates[5] * level / 100 + luckVar);
        la.luckStat = la.luckStat < 0 ? (byte) 0 : la.luckStat;
        la.maxHitPoints = (byte) (base[6] + bonusRates[6] * level / 100 + maxHitPointsVar);
        la.maxHitPoints = la.maxHitPoints < 0 ? (byte) 0 : la.maxHitPoints;
        la.movePoints = (byte) (base[7] + bonusRates[7] * level / 100);
        la.active = true;
        // Variant 2 selects the second frame of each pair in updateSprites, and it zeroes crit
        // rates of 10 or less in getCritRate.
        la.variant = (byte) 2;
        initUnit(la);
        // A generated unit that scores 300 sets maxCost to 2000.
        maxCost = 1700 + getTotalScore(la);
        return la;
    }

    /**
     * The result is narrowed to a byte, so the range must stay within -128 to 127. Anything at or
     * below 0 becomes 0.
     */
    public static final byte randomInRange(int min, int max) {
        if (integrityCheck10 != CheckTable.values[10]) return (byte) 0;
        byte value = (byte) GameScreen.randomRange(min, max);
        if (value <= 0) {
            value = 0;
        }
        return value;
    }

    /**
     * Only one unit with typeId 19 can exist, so a call while one is in unitSlots does nothing.
     * The spawn starts inactive with zero stats, and its name is overwritten after initUnit has
     * set one.
     */
    public static final void spawnMonster(int gridX, int gridY, byte variant) {
        if (integrityCheck9 != CheckTable.values[9]) return;
        Unit existing = findById(19);
        if (existing != null) {
            return;
        }
        Unit la = new Unit((byte) 0);
        la.typeId = (byte) 19;
        la.active = false;
        la.variant = variant;
        la.gridX = (byte) gridX;
        la.gridY = (byte) gridY;
        initUnit(la);
        la.name = "??";
        allUnits.addElement(la);
        rebuildUnitSlots();
    }

    /**
     * The copy follows allUnits order, so any pixelY order left by sortUnitSlots is lost until the
     * next sort.
     */
    public static final void rebuildUnitSlots() {
        if (integrityCheck10 != CheckTable.values[10]) return;
        unitSlots = null;
        unitSlots = new Unit[allUnits.size()];
        allUnits.copyInto(unitSlots);
    }

    /**
     * Heals to full, reactivates the unit and strips bonusB from attack.
     */
    public static final void resetUnit(Unit la) {
        if (integrityCheck8 != CheckTable.values[8]) return;
        la.hitPoints = la.maxHitPoints;
        la.active = true;
        clearUnitBonus(la);
    }

    /**
     * Zeroing bonusB after subtracting it means a second call changes nothing. For example, attack
     * 12 with bonusB 3 becomes 9 once.
     */
    public static final void clearUnitBonus(Unit la) {
        if (integrityCheck9 != CheckTable.values[9]) return;
        if (la.bonusB != 0) {
            la.attack = (byte) (la.attack - la.bonusB);
            la.bonusB = 0;
        }
        la.baseMove = la.movePoints;
    }

    /**
     * Order matters here. The name is set first, and may depend on weaponId. Weapon, accessory and
     * auxiliary ids then go to skills below 41 and to items at 41 or above; id 0 is rejected by
     * addSkill. Finally the equipped weapon is cleared if weaponClassMask does not allow its class, which
     * leaves its entry in the list. Sprites are chosen only after that check.
     */
    public static final void initUnit(Unit la) {
        if (integrityCheck12 != CheckTable.values[12]) return;
        // Full hit points and baseMove come from the stats the caller has already set.
        la.hitPoints = la.maxHitPoints;
        la.baseMove = la.movePoints;
        la.updateName();
        la.updateJobName(la.jobType);
        assignVisualType(la);
        la.addSkill(la.weaponId);
        if (la.accessoryId >= 41) {
            la.addPassive(la.accessoryId);
        } else {
            la.addSkill(la.accessoryId);
        }
        if (la.auxWeaponId >= 41) {
            la.addPassive(la.auxWeaponId);
        } else {
            la.addSkill(la.auxWeaponId);
        }
        if (!la.canUseWeaponClass(getWeaponMask(la.weaponId))) {
            la.weaponId = (byte) 0;
        }
        updateSprites(la);
        updatePixelPosition(la);
    }

    /**
     * Type ids 90–100 also count. getExpGain uses this to choose its defeat reward, which is kept
     * between 30 and 100.
     */
    public final boolean isBossType() {
        if (integrityCheck8 != CheckTable.values[8]) return false;
        if (this.typeId == 110 || this.typeId == 152) {
            return true;
        }
        if (this.typeId >= 90 && this.typeId <= 100) {
            return true;
        }
        return false;
    }

    /**
     * Chooses a text id by typeId band: 0–8 use 132 + typeId, 9–19 share 141, 70–89 use 144,
     * 90–100 use 145 + typeId − 96, 101–104 each have their own, and 105 and up use 143.
     */
    public final void updateName() {
        if (integrityCheck8 != CheckTable.values[8]) return;
        if (this.typeId < 9) {
            this.name = TextResources.getString((this.typeId + 132));
            return;
        }
        if (this.typeId < 20) {
            this.name = TextResources.getString(141);
            return;
        }
        // Type ids 20–69 depend on GameScreen.campStage: stage 0 uses 142, stage 7 names by weapon
        // as 166 + weaponId, and other stages use 144.
        if (this.typeId < 70) {
            if ((GameScreen.campStage == 0)) {
                this.name = TextResources.getString(142);
                return;
            } else if ((GameScreen.campStage == 7)) {
                this.name = TextResources.getString((this.weaponId + 166));
                return;
            } else {
                this.name = TextResources.getString(144);
                return;
            }
        }
        if (this.typeId < 90) {
            this.name = TextResources.getString(144);
            return;
        }
        if (this.typeId <= 100) {
            this.name = TextResources.getString(145 + (this.typeId - 96));
            return;
        }
        if ((this.typeId == 101)) {
            this.name = TextResources.getString(150);
            return;
        }
        if ((this.typeId == 102)) {
            this.name = TextResources.getString(151);
            return;
        }
        if ((this.typeId == 103)) {
            this.name = TextResources.getString(152);
            return;
        }
        if ((this.typeId == 104)) {
            this.name = TextResources.getString(153);
            return;
        }
        if (typeId < 140) {
        this.name = TextResources.getString(143);
        return;
        }
        if (typeId < 160) {
            this.name = TextResources.getString((this.weaponId + 166));
        }
    }

    /**
     * Job names start at text id 154, so job 5 reads text 159.
     */
    public final void updateJobName(int jobType) {
        if (integrityCheck10 != CheckTable.values[10]) return;
        this.jobName = TextResources.getString((jobType + 154));
    }

    /**
     * Fixed typeIds get a set visual, and some also get a mark. Ids 101–104 take 6 or 7 at random.
     * Other ids fall back by band, so typeId 75 gets 7 and 85 gets 6.
     */
    public static final void assignVisualType(Unit la) {
        if (integrityCheck8 != CheckTable.values[8]) return;
        switch (la.typeId) {
            case 0:
                la.mark = (byte) 0;
                la.visualType = (byte) 0;
                return;
            case 1:
                la.visualType = (byte) 3;
                return;
            case 2:
                la.visualType = (byte) 8;
                return;
            case 3:
                la.visualType = (byte) 1;
                return;
            case 4:
                la.visualType = (byte) 9;
                return;
            case 5:
                la.visualType = (byte) 2;
                return;
            case 6:
                la.visualType = (byte) 10;
                return;
            case 7:
                la.visualType = (byte) 11;
                return;
            case 8:
                la.visualType = (byte) 12;
                return;
            case 19:
                la.mark = (byte) 1;
                la.visualType = (byte) 1;
                return;
            case 97:
                la.mark = (byte) 4;
                la.visualType = (byte) 5;
                return;
            case 98:
                la.mark = (byte) 3;
                la.visualType = (byte) 5;
                return;
            case 100:
                la.mark = (byte) 5;
                la.visualType = (byte) 4;
                return;
            case 101:
            case 102:
            case 103:
            case 104:
                la.visualType = (byte) GameScreen.randomRange(6, 7);
                return;
        }
        if (la.typeId < 20) {
            la.visualType = (byte) 1;
        } else if (la.typeId < 50) {
            la.visualType = (byte) 7;
        } else if (la.typeId < 70) {
            la.visualType = (byte) 6;
        } else if (la.typeId < 80) {
            la.visualType = (byte) 7;
        } else if (la.typeId < 90) {
            la.visualType = (byte) 6;
        } else {
            la.visualType = (byte) 7;
        }
    }

    /**
     * Maps an id to a one-bit class mask: 1–9 give 1, 10–15 give 2, 16–21 give 4, 22–28 give 8,
     * 29–35 give 16, 36–40 give 32 and 41–56 give 64. An id of 0 or below, or above 56, gives -1.
     * As a byte, -1 has every bit set, so canUseWeaponClass(-1) is true whenever weaponClassMask is nonzero.
     */
    public static final byte getWeaponMask(byte weaponId) {
        if (integrityCheck8 != CheckTable.values[8]) return (byte) 0;
        if (weaponId <= 0) {
            return (byte) -1;
        }
        if (weaponId <= 0) {
            return (byte) -1;
        }
        if (weaponId <= 9) {
            return (byte) 1;
        }
        if (weaponId <= 15) {
            return (byte) 2;
        }
        if (weaponId <= 21) {
            return (byte) 4;
        }
        if (weaponId <= 28) {
            return (byte) 8;
        }
        if (weaponId <= 35) {
            return (byte) 16;
        }
        if (weaponId <= 40) {
            return (byte) 32;
        }
        if (weaponId <= 56) {
            return (byte) 64;
        }
        return (byte) -1;
    }

    /**
     * The sprite is cleared unless the job's class bits include the weapon's class. Only masks 1,
     * 2 and 4 have frames, and variant 2 takes frames 3, 5 and 1 instead of 2, 4 and 0. icon is
     * set for every mask 1 weapon but for masks 2 and 4 only with certain jobs; otherwise it keeps
     * its old value.
     */
    public static final void updateSprites(Unit la) {
        if (integrityCheck13 != CheckTable.values[13]) return;
        byte mask = getWeaponMask(la.weaponId);
        byte jobPower = getJobWeaponClasses(la.jobType);
        if ((jobPower & mask) == 0) {
            la.sprite = null;
            return;
        }
        switch (mask) {
            case 1:
                if (la.variant == 2) {
                    la.sprite = GameScreen.weaponFrameTable[3];
                } else {
                    la.sprite = GameScreen.weaponFrameTable[2];
                }
                if (la.jobType == 8 || la.jobType == 12) {
                    la.icon = GameScreen.weaponOffsetTable[1];
                    return;
                } else {
                    la.icon = GameScreen.weaponOffsetTable[0];
                    return;
                }
            case 2:
                if (la.variant == 2) {
                    la.sprite = GameScreen.weaponFrameTable[5];
                } else {
                    la.sprite = GameScreen.weaponFrameTable[4];
                }
                if (la.jobType == 8 || la.jobType == 12) {
                    la.icon = GameScreen.weaponOffsetTable[2];
                    return;
                }
                return;
            case 4:
                if (la.variant == 2) {
                    la.sprite = GameScreen.weaponFrameTable[1];
                } else {
                    la.sprite = GameScreen.weaponFrameTable[0];
                }
                if (la.jobType == 5 || la.jobType == 9) {
                    la.icon = GameScreen.weaponOffsetTable[3];
                    return;
                }
                return;
            default:
                la.sprite = null;
                return;
        }
    }

    /**
     * typeId 100 overrides the job with category 6. Otherwise jobs pair up by family, and a job
     * outside 0–12 gives -1.
     */
    public static final int getJobCategory(Unit la) {
        if (integrityCheck10 != CheckTable.values[10]) return 0;
        if (la.typeId == 100) {
            return 6;
        }
        switch (la.jobType) {
            case 0:
            case 2:
            case 3:
                return 0;
            case 1:
            case 4:
                return 1;
            case 5:
            case 9:
                return 2;
            case 6:
            case 10:
                return 3;
            case 7:
            case 11:
                return 4;
            case 8:
            case 12:
                return 5;
            default:
                return -1;
        }
    }

    public static final void updatePixelPosition(Unit la) {
        if (integrityCheck8 != CheckTable.values[8]) return;
        la.pixelX = la.gridX * 24;
        la.pixelY = la.gridY * 24;
    }

    /**
     * An unarmed unit gives 0. Attack 8 with id 2 (might 9) gives 17, or 34 doubled.
     */
    public static final int getAttackPower(Unit la, boolean doubled) {
        if (integrityCheck9 != CheckTable.values[9]) return 0;
        if (la.weaponId == 0) {
            return 0;
        }
        int power = la.attack + getBaseAttack(la.weaponId);
        if (doubled) {
            power *= 2;
        }
        return power;
    }

    public static final int getMagicAttackPower(Unit la, boolean doubled) {
        if (integrityCheck11 != CheckTable.values[11]) return 0;
        if (la.weaponId == 0) {
            return 0;
        }
        // Mask 32 weapons (ids 36–40) ignore might and use magicStat + 10. Every other weapon adds
        // its might to magicStat.
        if (getWeaponMask(la.weaponId) == 32) {
            int bonus = 10;
            int magicAttack = la.magicStat + bonus;
            if (doubled) {
                magicAttack *= 2;
            }
            return magicAttack;
        }
        int magicAttack = la.magicStat + getBaseAttack(la.weaponId) + getBaseBonus();
        if (doubled) {
            magicAttack *= 2;
        }
        return magicAttack;
    }

    /**
     * Picks the formula by slot: 0 and 1 use physical power and every other slot uses magic power.
     * Id 22 (slot 1) with attack 8 gives 14.
     */
    public static final int getDamage(Unit la, boolean doubled) {
        if (integrityCheck9 != CheckTable.values[9]) return 0;
        int slot = la.getWeaponSlot();
        int result = 0;
        switch (slot) {
            case 0:
            case 1:
                result = getAttackPower(la, false);
                break;
            case 2:
                result = getMagicAttackPower(la, false);
                break;
            default:
                result = getMagicAttackPower(la, false);
                break;
        }
        return result;
    }

    /**
     * Equipping id 19 adds 10 through getWeaponBonus.
     */
    public static final int getArmorValue(Unit la) {
        if (integrityCheck9 != CheckTable.values[9]) return 0;
        int value = la.armor + getWeaponBonus(la);
        return value;
    }

    /**
     * Half of magicStat, rounded down: 11 gives 5.
     */
    public static final int getResistance(Unit la) {
        if (integrityCheck11 != CheckTable.values[11]) return 0;
        int value = (la.magicStat >> 1) + getBaseBonus();
        return value;
    }

    /**
     * Capped at 99. For variant 2 any rate of 10 or less becomes 0. Skill 7 with id 4 (crit 20)
     * gives 27 plus the experience bonus.
     */
    public static final int getCritRate(Unit la) {
        if (integrityCheck10 != CheckTable.values[10]) return 0;
        int chance = la.skillStat + getWeaponCrit(la.weaponId) + getExperienceBonus(la) + getBaseBonus();
        if (chance >= 100) {
            chance = 99;
        }
        if (la.variant == 2 && chance <= 10) {
            chance = 0;
        }
        return chance;
    }

    /**
     * skillStat weighs triple here, and the total is capped at 200.
     */
    public static final int getHitScore(Unit la) {
        if (integrityCheck12 != CheckTable.values[12]) return 0;
        // Skill 7 with id 1 (hit 70) gives 91 before the experience bonus.
        int chance = la.skillStat * 3 + getWeaponHit(la.weaponId) + getExperienceBonus(la) + getBaseBonus();
        if (chance > 200) {
            chance = 200;
        }
        return chance;
    }

    /**
     * Column 5 of the weapon's stats is subtracted from speedStat, so it can go negative.
     */
    public static final int getSpeedValue(Unit la) {
        if (integrityCheck13 != CheckTable.values[13]) return 0;
        // Speed 9 with id 19 (weight 17) gives -8.
        int value = la.speedStat - getWeaponWeight(la.weaponId);
        return value;
    }

    /**
     * Twice the speed value plus luck plus the terrain's defense bonus, kept within 0 to 200.
     * Speed 6, luck 4 and a terrain bonus of 10 give 26.
     */
    public static final int getEvadeValue(Unit la) {
        if (integrityCheck10 != CheckTable.values[10]) return 0;
        int value = getSpeedValue(la) * 2 + la.luckStat
                + GameScreen.defenseBonus(GameScreen.terrainAt(la.gridX, la.gridY));
        if (value > 200) {
            value = 200;
        }
        if (value <= 0) {
            value = 0;
        }
        return value;
    }

    /**
     * A lead of 5 or more is needed: 12 against 7 is faster, 11 against 7 is not. A missing unit
     * on either side gives false.
     */
    public static final boolean isFasterThan(Unit attacker, Unit defender) {
        if (integrityCheck9 != CheckTable.values[9]) return false;
        if (attacker == null) {
            return false;
        }
        if (defender == null) {
            return false;
        }
        if (getSpeedValue(attacker) - getSpeedValue(defender) >= 5) {
            return true;
        }
        return false;
    }

    /**
     * Hit score minus evade, kept within 0 to 100, with -1 when either unit is missing. A hit
     * score of 91 against evade 26 gives 65.
     */
    public static final int getHitDifference(Unit attacker, Unit defender) {
        if (integrityCheck11 != CheckTable.values[11]) return 0;
        if (attacker == null) {
            return -1;
        }
        if (defender == null) {
            return -1;
        }
        int rate = getHitScore(attacker) - getEvadeValue(defender);
        if (rate >= 100) {
            rate = 100;
        }
        if (rate <= 0) {
            rate = 0;
        }
        return rate;
    }

    /**
     * Physical damage never drops below 1 once a hit is computed. Power 17 against armor 20 still
     * deals 1.
     */
    public static final int getDamageDealt(Unit attacker, Unit defender, boolean doubled) {
        if (integrityCheck13 != CheckTable.values[13]) return 0;
        if (attacker == null) {
            return -1;
        }
        if (defender == null) {
            return -1;
        }
        int calcAttack = getAttackPower(attacker, doubled);
        int defense = getArmorValue(defender);
        int damage = calcAttack - defense;
        if (damage <= 0) {
            damage = 1;
        }
        return damage;
    }

    /**
     * Unlike physical damage, the floor here is 0, and typeId 100 always takes 0. Magic 8 with id
     * 29 (might 8) gives 16, which is 11 against resistance 5.
     */
    public static final int getMagicDamage(Unit attacker, Unit defender, boolean doubled) {
        if (integrityCheck10 != CheckTable.values[10]) return 0;
        if (attacker == null) {
            return -1;
        }
        if (defender == null) {
            return -1;
        }
        int calcDefense = getMagicAttackPower(attacker, doubled);
        int evadePower = getResistance(defender);
        int damage = calcDefense - evadePower;
        if (damage <= 0) {
            damage = 0;
        }
        if (defender.typeId == 100) {
            damage = 0;
        }
        return damage;
    }

    /**
     * A negative result is damage to the defender. Slot 2 instead returns the positive value
     * magicStat + 10. Type 100 loses at most 10 per hit, and type 98 at most 20.
     */
    public static final int getNetDamage(Unit attacker, Unit defender, boolean doubled) {
        if (integrityCheck13 != CheckTable.values[13]) return 0;
        if (attacker == null) {
            return -1;
        }
        if (defender == null) {
            return -1;
        }
        int damage = 0;
        byte slot = (byte) attacker.getWeaponSlot();
        switch (slot) {
            case 2:
                damage = attacker.magicStat + 10;
                if (doubled) {
                    damage *= 2;
                }
                break;
            case 0:
            case 1:
                damage = -getDamageDealt(attacker, defender, doubled);
                break;
            default:
                damage = -getMagicDamage(attacker, defender, doubled);
                break;
        }
        // Physical damage of 25 against typeId 100 gives -25, which is raised to -10.
        if (defender.typeId == 100 &&
             damage < -10) {
            damage = -10;
        }
        if (defender.typeId == 98 &&
             damage < -20) {
            damage = -20;
        }
        return damage;
    }

    /**
     * Jobs 1 and 4 always get 15. A hit that does not defeat the target gives an amount by level,
     * from 15 at level 0 down to 0 at levels 16–19, and 1 beyond that. A defeated boss gives 50 +
     * 5 per level of difference, kept within 30–100. Any other defeat gives 30 + 5 per level the
     * defender is above, or 30 + 10 per level of difference when it is below, kept within 10–100.
     * Attacker 5 against defender 3 gives 30 − 20 = 10.
     */
    public static final int getExpGain(Unit attacker, Unit defender, boolean targetDefeated) {
        if (integrityCheck10 != CheckTable.values[10]) return 0;
        if (attacker.jobType == 1 || attacker.jobType == 4) {
            return 5 * 3;
        }
        int hitPercent = 0;
        int expAmount = 0;
        if (!targetDefeated) {
            switch (attacker.level + 1) {
                case 1:
                    expAmount = 15;
                    break;
                case 2:
                    expAmount = 13;
                    break;
                case 3:
                    expAmount = 11;
                    break;
                case 4:
                    expAmount = 10;
                    break;
                case 5: case 6:
                    expAmount = 8;
                    break;
                case 7:
                case 8:
                    expAmount = 7;
                    break;
                case 9:
                    expAmount = 6;
                    break;
                case 10:
                    expAmount = 5;
                    break;
                case 11:
                    expAmount = 4;
                    break;
                case 12:
                    expAmount = 3;
                    break;
                case 13: case 14: case 15:
                case 16:
                    expAmount = 1;
                    break;
                case 17: case 18: case 19:
                case 20:
                    expAmount = 0;
                    break;
                default:
                    expAmount = 1;
                    break;
            }
        } else if (defender.isBossType()) {
            expAmount = 50 + 5 * (defender.level - attacker.level);
            if (expAmount <= 30) expAmount = 30;
            if (expAmount > 100) expAmount = 100;
        } else {
            int levelDiff = defender.level - attacker.level;
            if (levelDiff >= 0) {
                expAmount = 30 + 5 * (defender.level - attacker.level);
                if (expAmount <= 10) expAmount = 10;
            } else {
                expAmount = 30 + 10 * (defender.level - attacker.level);
                if (expAmount <= 10) {
                    expAmount = 10;
                }
            }
            if (expAmount > 100) {
                expAmount = 100;
            }
        }
        if (attacker.hasSeekerBladeEquipped()) {
            expAmount *= 2;
        }
        return expAmount;
    }

    public static final int getBaseBonus() {
        if (integrityCheck13 != CheckTable.values[13]) return 0;
        int result = 0;
        return 0;
    }

    /**
     * attackCount divided by 10, capped at 99: 125 uses give 12.
     */
    public static final int getExperienceBonus(Unit unit) {
        if (integrityCheck13 != CheckTable.values[13]) return 0;
        int bonus = unit.attackCount / 10;
        if (bonus >= 99) {
            bonus = 99;
        }
        return bonus;
    }

    /**
     * Only id 19 adds armor, 10 points.
     */
    public static final int getWeaponBonus(Unit unit) {
        if (integrityCheck11 != CheckTable.values[11]) return 0;
        int bonus = 0;
        if (unit.weaponId == 19) {
            bonus = 10;
        }
        return bonus;
    }

    // Heap sort of the unit slots by vertical pixel position.
    public static final void sortUnitSlots() {
        if (integrityCheck10 != CheckTable.values[10]) return;
        // A max-heap on pixelY is built first. Each round then swaps the largest pixelY to the end
        // of the unsorted part, which leaves the array in ascending pixelY order.
        int len = unitSlots.length;
        for (int i = len / 2 - 1; i >= 0; i--) {
            siftDown(i, len - 1);
        }
        for (int j = len - 1; j > 0; j--) {
            Unit tmp = unitSlots[0];
            unitSlots[0] = unitSlots[j];
            unitSlots[j] = tmp;
            siftDown(0, j - 1);
        }
    }

    /**
     * Moves unitSlots[root] down within indices root to bottom, bottom included, promoting the
     * child with the larger pixelY. Every slot in that range must be non-null.
     */
    public static final void siftDown(int root, int bottom) {
        if (integrityCheck8 != CheckTable.values[8]) return;
        Unit target = unitSlots[root];
        for (int child = 2 * root + 1; child <= bottom; child = 2 * child + 1) {
            if (child < bottom) {
                if (unitSlots[child].pixelY < unitSlots[child + 1].pixelY) {
                    child++;
                }
            }
            if (target.pixelY >= unitSlots[child].pixelY) {
                break;
            }
            unitSlots[root] = unitSlots[child];
            root = child;
        }
        unitSlots[root] = target;
    }

    /**
     * advanced selects row 0, the four legendary ids plus items 43–53. Otherwise jobs 0–9 select
     * longer lists the higher the job, and jobs 10–12 get null. Each entry starts with full uses,
     * for example {41, 3}.
     */
    public static final Vector buildSkillVector(byte jobType, boolean advanced) {
        if (integrityCheck13 != CheckTable.values[13]) return null;
        byte[][] skillListTable = {
            {8, 14, 20, 27, 43, 44, 45, 46, 47, 48, 49, 50, 51, 52, 53},
            {41, 1, 10, 16, 22},
            {41, 1, 2, 10, 13, 16, 17, 22, 23, 29, 36},
            {41, 42, 1, 2, 3, 10, 11, 13, 16, 17, 18, 22, 23, 24, 29, 30, 36},
            {41, 42, 1, 2, 3, 4, 5, 10, 11, 12, 13, 16, 17, 18, 22, 23, 24, 26, 29, 30, 31, 32, 36, 37},
            {41, 42, 1, 2, 3, 4, 5, 9, 10, 11, 12, 13, 15, 16, 17, 18, 21, 22, 23, 24, 25, 26, 28, 29, 30, 31, 32, 36, 37},
            {41, 42, 1, 2, 3, 4, 5, 9, 10, 11, 12, 13, 15, 16, 17, 18, 21, 22, 23, 24, 25, 26, 28, 29, 30, 31, 32, 33, 36, 37},
            {41, 42, 1, 2, 3, 4, 5, 9, 10, 11, 12, 13, 15, 16, 17, 18, 21, 22, 23, 24, 25, 26, 28, 29, 30, 31, 32, 33, 34, 36, 37}
        };
        byte[] list = null;
        if (advanced) {
            list = skillListTable[0];
        } else {
            switch (jobType) {
                case 0:
                    list = skillListTable[1];
                    break;
                case 1:
                    list = skillListTable[2];
                    break;
                case 2:
                    list = skillListTable[3];
                    break;
                case 3:
                    list = skillListTable[4];
                    break;
                case 4:
                case 5:
                    list = skillListTable[5];
                    break;
                case 6:
                case 7:
                    list = skillListTable[6];
                    break;
                case 8:
                case 9:
                    list = skillListTable[7];
                    break;
            }
        }
        if (list == null) {
            return null;
        }
        Vector result = new Vector(list.length);
        for (int i = 0; i < list.length; i++) {
            byte[] skillEntry = new byte[2];
            skillEntry[0] = list[i];
            skillEntry[1] = (byte) getMaxUses(list[i]);
            result.addElement(skillEntry);
        }
        return result;
    }

    /**
     * fullClear also empties units and storage and resets budget. unitSlots then becomes null, so
     * findById and findUnitAt return null until the next rebuild. The four unit references are
     * cleared either way.
     */
    public static final void clearAll(boolean fullClear) {
        if (integrityCheck11 != CheckTable.values[11]) return;
        if (fullClear) {
            allUnits.removeAllElements();
            unitSlots = null;
            storageItems.removeAllElements();
            budget = 3000;
        }
        speaker = null;
        activeUnit = null;
        selected = null;
        spare = null;
        System.gc();
    }

    /**
     * Counts active unitKind 0 units within Manhattan distance 5 of the cell, including the center
     * unit itself. Allies add their score less 2 per step, and others subtract theirs plus 2 per
     * step. Terrain 6 adds 15 and terrain 7 adds 25.
     */
    public static final int calcAreaScore(Unit centerUnit, int gridX, int gridY) {
        if (integrityCheck11 != CheckTable.values[11]) return 0;
        if (centerUnit == null) {
            return 0;
        }
        int score = 0;
        int range = 0;
        int enemyRange = 0;
        int size = allUnits.size();
        for (int i = 0; i < size; i++) {
            Unit unit = (Unit) allUnits.elementAt(i);
            if (unit.unitKind == 0 && unit.active) {
                // A unit at 3, 4 seen from 5, 5 is 3 steps away. As an ally scoring 200 it adds
                // 200 − 6 = 194.
                int distance = Math.abs(unit.gridX - gridX) + Math.abs(unit.gridY - gridY);
                if (distance <= 5) {
                    int unitScore = getTotalScore(unit);
                    if (GameScreen.isAlly(centerUnit, unit)) {
                        score += unitScore;
                        score -= 2 * distance;
                    } else {
                        score -= unitScore;
                        score += 2 * distance;
                    }
                }
            }
        }
        if (GameScreen.terrainAt(gridX, gridY) == 6) {
            score += 15;
        }
        if (GameScreen.terrainAt(gridX, gridY) == 7) {
            score += 25;
        }
        return score;
    }

    /**
     * Sum of maxHitPoints, the three computed scores and movePoints. generateUnit and
     * calcAreaScore both use it.
     */
    public static final int getTotalScore(Unit unit) {
        if (integrityCheck12 != CheckTable.values[12]) return 0;
        int score = 0;
        score = unit.maxHitPoints + computeRawDamage(unit) + computeDefenseScore(unit) +
                computeResistanceScore(unit) + unit.movePoints;
        return score;
    }

    /**
     * Slot 2 scores 0. Otherwise damage × 3 is scaled by (hit / 2 + 50)% and by (100 + speed)%,
     * then by 1.2 for slots 3–9, by 1.5 for a legendary id, by 1.3 for double strike and by (100 +
     * crit)%, truncating at each step. Damage 17, hit 91, speed 3 and crit 0 give 17 × 3 × 95 /
     * 100 = 48, then 48 × 103 / 100 = 49.
     */
    private static final int computeRawDamage(Unit unit) {
        if (integrityCheck9 != CheckTable.values[9]) return 0;
        int damage = 0;
        damage = getDamage(unit, false);
        byte slot = (byte) unit.getWeaponSlot();
        if (slot == 2) {
            return 0;
        }
        damage = damage * 3 * (getHitScore(unit) / 2 + 50) / 100;
        damage = damage * (getSpeedValue(unit) + 100) / 100;
        if (slot >= 3 &&
             slot <= 9) {
            damage = damage * 12 / 10;
        }
        if (unit.isLegendaryWeaponId(unit.weaponId)) {
            damage = damage * 15 / 10;
        }
        if (unit.hasDoubleStrikeEquipped()) {
            damage = damage * 13 / 10;
        }
        damage = damage * (getCritRate(unit) + 100) / 100;
        return damage;
    }

    /**
     * Armor × 3, scaled by (evade / 2 + 100)% and by (speed + 100)%. Armor 5, evade 26 and speed 3
     * give 15, then 15 × 113 / 100 = 16, then 16 × 103 / 100 = 16.
     */
    private static final int computeDefenseScore(Unit unit) {
        if (integrityCheck8 != CheckTable.values[8]) return 0;
        int defScore = 0;
        defScore = getArmorValue(unit) * 3;
        defScore = defScore * (getEvadeValue(unit) / 2 + 100) / 100;
        defScore = defScore * (getSpeedValue(unit) + 100) / 100;
        return defScore;
    }

    /**
     * Same scaling as computeDefenseScore, applied to getResistance instead of armor.
     */
    private static final int computeResistanceScore(Unit unit) {
        if (integrityCheck12 != CheckTable.values[12]) return 0;
        int defBonus = 0;
        defBonus = getResistance(unit) * 3;
        defBonus = defBonus * (getEvadeValue(unit) / 2 + 100) / 100;
        defBonus = defBonus * (getSpeedValue(unit) + 100) / 100;
        return defBonus;
    }

    static {
        integrityCheck8 = 29588;
        integrityCheck9 = 28873;
        integrityCheck10 = 45819;
        integrityCheck11 = 47183;
        integrityCheck12 = 50066;
        integrityCheck13 = 57478;
        emptySlot = -1;
        statCaps = new byte[] {30, 30, 30, 30, 30, 30, 60, 10};
        // Columns as read by the getters: might, hit, crit, min range, max range, weight, and
        // uses.
        weaponStats = new byte[][] {
            {6, 70, 0, 1, 1, 4, 50}, {9, 60, 0, 1, 1, 6, 50}, {12, 80, 0, 1, 1, 4, 30},
            {7, 90, 20, 1, 1, 3, 24}, {8, 65, 0, 1, 2, 7, 23}, {14, 80, 0, 1, 1, 3, 30}, {12, 85, 0, 1, 1, 3, 30},
            {15, 100, 10, 1, 1, 3, 55}, {10, 75, 0, 1, 1, 5, 40}, {8, 85, 0, 1, 1, 7, 60},
            {14, 100, 0, 1, 1, 6, 32}, {10, 100, 20, 1, 1, 7, 32}, {10, 68, 0, 1, 2, 9, 30},
            {17, 100, 0, 1, 1, 13, 30}, {12, 80, 0, 1, 1, 8, 50}, {9, 60, 0, 1, 1, 9, 88},
            {14, 50, 0, 1, 1, 13, 52}, {10, 54, 0, 1, 2, 7, 32}, {17, 37, 0, 1, 1, 17, 28},
            {20, 78, 0, 1, 1, 15, 40}, {14, 70, 0, 1, 1, 11, 50}, {6, 70, 0, 2, 2, 5, 40}, {10, 65, 0, 2, 2, 8, 40},
            {13, 80, 0, 2, 2, 6, 28}, {6, 65, 0, 2, 3, 10, 40}, {7, 100, 20, 2, 2, 14, 23},
            {16, 80, 0, 2, 3, 10, 30}, {10, 70, 0, 2, 2, 8, 40}, {8, 70, 0, 1, 2, 6, 30}, {11, 54, 0, 1, 2, 10, 25},
            {7, 80, 20, 1, 2, 4, 30}, {10, 75, 0, 1, 2, 8, 30}, {6, 84, 0, 2, 3, 5, 30}, {7, 70, 0, 2, 3, 16, 14},
            {1, 55, 0, 0, 100, 20, 10}, {10, 100, 0, 1, 1, 4, 22}, {10, 100, 0, 1, 100, 4, 15},
            {5, 100, 0, 1, 1, 4, 18}, {6, 100, 0, 1, 1, 4, 4}, {6, 100, 0, 1, 1, 4, 15}
        };
        // allUnits and storageItems exist from class load, so the list methods can run before any
        // clearAll.
        allUnits = new Vector();
        // The marker has unitKind 2, so findUnitAt and calcAreaScore, which look only at kind 0,
        // pass over it.
        player = new Unit((byte) 2);
        storageItems = new Vector();
        cachedTable = null;
        budget = 3000;
        // Ten rows, read through getJobRoute with routes 3–12.
        skillRoutes = new byte[][] {
            {3, 4, 3, 3, 2, 2, 4, 1}, {0, 3, 4, 2, 3, 4, 3, 1}, {1, 1, 0, 1, 0, 1, 2, 0},
            {0, 0, 1, 0, 2, 3, 1, 0}, {0, 0, 0, 1, 1, 2, 2, 0}, {1, 0, 0, 1, 0, 1, 3, 2}, {2, 4, 3, 4, 2, 2, 4, 1},
            {0, 3, 3, 3, 3, 4, 4, 1}, {2, 3, 3, 4, 3, 2, 4, 1}, {3, 4, 5, 3, 2, 2, 4, 1}
        };
        // Eight columns in jobParams stat order. generateUnit adds rate × level / 100 to each base
        // stat.
        growthRateTable = new byte[][] {
            {35, 50, 40, 22, 5, 30, 65, 0}, {0, 40, 45, 10, 40, 35, 45, 0}, {35, 25, 30, 30, 5, 15, 90, 0},
            {0, 40, 35, 15, 25, 15, 45, 0}, {15, 35, 35, 15, 25, 55, 40, 0}, {35, 25, 20, 25, 15, 25, 60, 0},
            {30, 55, 35, 25, 20, 25, 55, 0}, {40, 30, 55, 18, 10, 35, 55, 10}, {0, 35, 45, 11, 30, 40, 35, 0}
        };
        // One row per job type 0–12. Columns: attack, skillStat, speedStat, armor, magicStat, luckStat,
        // maxHitPoints, movePoints.
        jobParams = new byte[][] {
            {6, 7, 9, 5, 0, 4, 25, 5},
            {0, 4, 7, 2, 6, 7, 20, 4},
            {5, 7, 7, 5, 2, 2, 25, 4},
            {11, 13, 13, 7, 2, 6, 29, 6},
            {0, 7, 12, 4, 11, 13, 23, 5},
            {7, 5, 3, 7, 0, 2, 28, 4},
            {0, 7, 6, 4, 8, 8, 20, 4},
            {5, 6, 10, 5, 4, 3, 22, 4},
            {8, 4, 5, 5, 0, 6, 22, 6},
            {12, 8, 5, 16, 0, 2, 33, 5},
            {0, 11, 11, 6, 14, 12, 23, 5},
            {8, 10, 16, 8, 7, 4, 26, 5},
            {14, 9, 8, 10, 2, 8, 28, 7}
        };
        minCost = 1100;
        // Same value as the base that generateUnit adds the generated unit's score to.
        maxCost = 1700;
        loaded = false;
        turnCounter = 0;
        // Row order matches generateUnit's roll: row 0 for 101, row 1 for 102, row 2 for 103 and
        // row 3 for 104.
        jobWeaponSets = new byte[][] {
            {1, 2, 3, 4, 5, 9, 16, 17, 18, 21}, {29, 30, 31, 32, 33}, {10, 11, 12, 13, 15},
            {22, 23, 24, 26, 28}
        };
    }
}
