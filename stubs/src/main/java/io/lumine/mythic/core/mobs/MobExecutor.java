// Stand-in for MythicMobs' mob manager: spawns the mob types of mobs.yml (display name and health)
// as living entities of the stand-in world.
package io.lumine.mythic.core.mobs;

import io.lumine.mythic.api.adapters.AbstractEntity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.LivingEntity;

public class MobExecutor {
    private final ConfigurationSection mobs;

    public MobExecutor(ConfigurationSection mobs) {
        this.mobs = mobs;
    }

    /** Null for an unknown mob type. */
    public ActiveMob spawnMob(String type, Location location) {
        if (!mobs.getKeys(false).contains(type)) return null;
        LivingEntity entity = new LivingEntity(UUID.randomUUID(), mobs.getString(type + ".display", type),
                mobs.getDouble(type + ".health", 20));
        location.getWorld().getLivingEntities().add(entity);
        return new ActiveMob(new AbstractEntity(entity));
    }
}
