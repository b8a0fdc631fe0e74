/*
 * Holds a player's health, energy, score and upgrade levels, with arithmetic that clamps health
 * and energy to their ranges. The upgrade and reset methods look up each maximum by level and
 * refill the matching value to it.
 */
package com.gardelin.scene;

import com.gardelin.engine.Actor;

public class PlayerStats {
    public int health;
    public int energy;
    public int maxHealth;
    public int maxEnergy;
    public int score;
    public int lives;
    public int coins;
    public int bombs;
    public int stage;
    public int speedLevel;
    public int count;
    public Actor owner;

    /**
     * Starts at 50 health and 50 energy with one life; the level-based maximums apply only after
     * an upgrade or reset call.
     */
    public PlayerStats(final Actor owner) {
        this.stage = 1;
        this.speedLevel = 1;
        this.owner = owner;
        this.maxHealth = 50;
        this.health = 50;
        this.maxEnergy = 50;
        this.energy = 50;
        this.lives = 1;
    }

    /**
     * Damage is amount times scale minus reduce, floored at 0, and health never drops below 0. For
     * example, 3 × 10 − 5 = 25 taken from 20 health leaves 0, and a reduce above the product
     * changes nothing.
     */
    public final void applyDamage(final int amount, final int scale, final int reduce) {
        int total = amount * scale - reduce;
        if (total < 0) {
            total = 0;
        }
        this.health -= total;
        if (this.health < 0) {
            this.health = 0;
        }
    }

    /**
     * The float sum is truncated toward zero: 10 health plus 2.7 gives 12, and the result is
     * capped at maxHealth.
     */
    public final void heal(final float amount) {
        this.health = (int) (this.health + amount);
        if (this.health > this.maxHealth) {
            this.health = this.maxHealth;
        }
    }

    public final void addScore(final int amount) {
        this.score += amount;
    }

    /**
     * Pays a price out of the score, which doubles as money.
     */
    public final void charge(final int price) {
        // Not bounded, so a price larger than the score makes it negative.
        this.score -= price;
    }

    public final void recharge(final float amount) {
        this.energy = (int) (this.energy + amount);
        if (this.energy > this.maxEnergy) {
            this.energy = this.maxEnergy;
        }
    }

    /**
     * The level is incremented before the lookup, so going from level 1 gives 600. Past level 5
     * the maximum stays as it was, but energy is still refilled.
     */
    public final void upgradeEnergy() {
        ++this.speedLevel;
        switch (this.speedLevel) {
            case 1: {
                this.maxEnergy = 500;
                break;
            }
            case 2: {
                this.maxEnergy = 600;
                break;
            }
            case 3: {
                this.maxEnergy = 700;
                break;
            }
            case 4: {
                this.maxEnergy = 800;
                break;
            }
            case 5: {
                this.maxEnergy = 1000;
                break;
            }
        }
        this.energy = this.maxEnergy;
    }

    /**
     * Recomputes the maximum for the current level without changing it, then refills energy.
     */
    public final void resetEnergy() {
        switch (this.speedLevel) {
            case 1: {
                this.maxEnergy = 500;
                break;
            }
            case 2: {
                this.maxEnergy = 600;
                break;
            }
            case 3: {
                this.maxEnergy = 700;
                break;
            }
            case 4: {
                this.maxEnergy = 800;
                break;
            }
            case 5: {
                this.maxEnergy = 1000;
                break;
            }
        }
        this.energy = this.maxEnergy;
    }

    /**
     * Like upgradeEnergy, the stage is incremented first; a stage above 5 keeps the previous
     * maximum, and health is still refilled.
     */
    public final void upgradeHealth() {
        ++this.stage;
        switch (this.stage) {
            case 1: {
                this.maxHealth = 800;
                break;
            }
            case 2: {
                this.maxHealth = 1000;
                break;
            }
            case 3: {
                this.maxHealth = 700;
                break;
            }
            case 4: {
                this.maxHealth = 800;
                break;
            }
            case 5: {
                this.maxHealth = 1000;
                break;
            }
        }
        this.health = this.maxHealth;
    }

    /**
     * Same table as upgradeHealth, applied to the current stage without advancing it.
     */
    public final void resetHealth() {
        switch (this.stage) {
            case 1: {
                this.maxHealth = 800;
                break;
            }
            case 2: {
                this.maxHealth = 1000;
                break;
            }
            case 3: {
                this.maxHealth = 700;
                break;
            }
            case 4: {
                this.maxHealth = 800;
                break;
            }
            case 5: {
                this.maxHealth = 1000;
                break;
            }
        }
        this.health = this.maxHealth;
    }
}
