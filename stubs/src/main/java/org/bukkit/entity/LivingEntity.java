// Stand-in for the Paper API's LivingEntity: health that damage lowers, and the player who killed it.
package org.bukkit.entity;

import java.util.UUID;

public class LivingEntity extends Entity {
    private double health;
    private Player killer;

    public LivingEntity(UUID uniqueId, String name, double health) {
        super(uniqueId, name);
        this.health = health;
    }

    public double getHealth() {
        return health;
    }

    public void damage(double amount) {
        health = Math.max(0, health - amount);
    }

    @Override
    public boolean isDead() {
        return super.isDead() || health <= 0;
    }

    public Player getKiller() {
        return killer;
    }

    public void setKiller(Player killer) {
        this.killer = killer;
    }
}
