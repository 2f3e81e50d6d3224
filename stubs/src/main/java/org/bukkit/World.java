// Stand-in for the Paper API's World: a name and the living entities in it.
package org.bukkit;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.entity.LivingEntity;

public class World {
    private final String name;
    private final List<LivingEntity> entities = new CopyOnWriteArrayList<>();

    public World(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public List<LivingEntity> getLivingEntities() {
        return entities;
    }
}
