// Stand-in for the Paper API's ThrownPotion: who threw it.
package org.bukkit.entity;

import org.bukkit.projectiles.ProjectileSource;

public class ThrownPotion {
    private final ProjectileSource shooter;

    public ThrownPotion(ProjectileSource shooter) {
        this.shooter = shooter;
    }

    public ProjectileSource getShooter() {
        return shooter;
    }
}
