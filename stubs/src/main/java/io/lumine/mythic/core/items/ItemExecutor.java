// Stand-in for MythicMobs' item manager, over the items of items.yml.
package io.lumine.mythic.core.items;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.inventory.ItemStack;

public class ItemExecutor {
    private final Map<String, MythicItem> items = new HashMap<>();

    public ItemExecutor(ConfigurationSection file) {
        for (String id : file.getKeys(false)) {
            items.put(id, new MythicItem(file.getString(id + ".material", "STONE"), file.getString(id + ".display")));
        }
    }

    public Optional<MythicItem> getItem(String id) {
        return Optional.ofNullable(items.get(id));
    }

    /** A new stack of one for a known item, null for an unknown one. */
    public ItemStack getItemStack(String id) {
        MythicItem item = items.get(id);
        return item == null ? null : item.generateItemStack(1);
    }
}
