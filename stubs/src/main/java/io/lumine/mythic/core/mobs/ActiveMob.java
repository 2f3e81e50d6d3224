// Stand-in for a MythicMobs mob alive in the world.
package io.lumine.mythic.core.mobs;

import io.lumine.mythic.api.adapters.AbstractEntity;

public class ActiveMob {
    private final AbstractEntity entity;

    public ActiveMob(AbstractEntity entity) {
        this.entity = entity;
    }

    public AbstractEntity getEntity() {
        return entity;
    }
}
