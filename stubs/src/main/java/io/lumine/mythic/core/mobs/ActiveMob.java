// Stand-in for a MythicMobs mob alive in the world.
package io.lumine.mythic.core.mobs;

import io.lumine.mythic.api.adapters.AbstractEntity;

public class ActiveMob {
    private final String type;
    private final AbstractEntity entity;

    public ActiveMob(String type, AbstractEntity entity) {
        this.type = type;
        this.entity = entity;
    }

    public String getMobType() {
        return type;
    }

    public AbstractEntity getEntity() {
        return entity;
    }
}
