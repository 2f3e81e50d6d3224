// Stand-in for MMOItems' plug-in entry point. The server creates it when plugins/MMOItems exists;
// items.yml there maps type, then item id, to a material and a display name.
package net.Indyuce.mmoitems;

import java.io.File;

import net.Indyuce.mmoitems.api.Type;
import net.Indyuce.mmoitems.manager.TypeManager;
import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class MMOItems {
    /** Null while MMOItems is not enabled. */
    public static MMOItems plugin;

    private final ConfigurationSection items;
    private final TypeManager types;

    public MMOItems(File folder) {
        this.items = YamlConfiguration.loadConfiguration(new File(folder, "items.yml"));
        this.types = new TypeManager(items.getKeys(false));
    }

    public TypeManager getTypes() {
        return types;
    }

    /** A new stack of one, or null when the type has no such item. */
    public ItemStack getItem(Type type, String id) {
        ConfigurationSection item = items.getConfigurationSection(type.getId() + "." + id);
        if (item == null) return null;
        ItemStack stack = new ItemStack(Material.valueOf(item.getString("material", "STONE").toUpperCase()), 1);
        ItemMeta meta = stack.getItemMeta();
        meta.displayName(Component.text(item.getString("display", id)));
        stack.setItemMeta(meta);
        return stack;
    }
}
