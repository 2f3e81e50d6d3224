/*
 * Resolves a MythicMobs active mob to its live Bukkit entity, turning each missing or unusable
 * stage into null so callers need only one null check.
 */
package dev.evvimex.slBossSpawner.boss;

import io.lumine.mythic.api.adapters.AbstractEntity;
import io.lumine.mythic.core.mobs.ActiveMob;

import javax.annotation.Nullable;

import org.bukkit.entity.Entity;

public final class BossEntityHelper {
    private BossEntityHelper() {
    }

    @Nullable
    public static Entity getBukkitEntity(@Nullable ActiveMob mob) {
        if (mob == null) {
            return null;
        }
        AbstractEntity mobEntity = mob.getEntity();
        if (mobEntity == null) {
            return null;
        }
        Entity entity = mobEntity.getBukkitEntity();
        // A removed or dead entity is treated the same as no entity.
        if (entity == null || !entity.isValid() || entity.isDead()) {
            return null;
        }
        return entity;
    }
}
