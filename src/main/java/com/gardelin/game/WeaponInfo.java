package com.gardelin.game;

/**
 * One entry of the WeaponTable: an item or weapon with its price, stock and per-level tables.
 */
public final class WeaponInfo {
    public int flags;
    public int ranged;
    public int cost;
    public int amount;
    public int level;
    public int[] damages;
    public int[] ranges;
    public int[] thresholds;
    public int damage;
    public int range;
    public String model;
    public int slot;
    public int charges;
    public int cooldown;
    public int owned;

    /**
     * Sets the level and takes amount, damage and range from the level tables, as WeaponTable
     * does for upgradable weapons.
     */
    public final void setLevel(int level) {
        // level must be a valid index into thresholds, damages and ranges; with thresholds null
        // only the level changes.
        this.level = level;
        if (this.thresholds != null) {
            this.amount = this.thresholds[level];
            this.damage = this.damages[level];
            this.range = this.ranges[level];
        }
    }

    public final void add(int count) {
        // No upper bound; a negative count lowers the charges.
        this.charges += count;
    }
}
