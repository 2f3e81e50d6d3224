// Stand-in for the Paper API's Entity.
package org.bukkit.entity;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * An interface in Paper; here a class without any world or location.
 */
public class Entity {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    private final int entityId = NEXT_ID.getAndIncrement();
    private final UUID uniqueId;
    private final String name;
    private boolean dead;

    public Entity(UUID uniqueId, String name) {
        this.uniqueId = uniqueId;
        this.name = name;
    }

    public int getEntityId() {
        return entityId;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public String getName() {
        return name;
    }

    public boolean isDead() {
        return dead;
    }

    public boolean isValid() {
        return !dead;
    }

    /** Marks the entity dead and removed from its world. */
    public void remove() {
        dead = true;
    }
}
