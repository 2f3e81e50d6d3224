// Stand-in for a MythicMobs item definition: a material and a display name.
package io.lumine.mythic.core.items;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public record MythicItem(String material, String display) {

    public ItemStack generateItemStack(int amount) {
        ItemStack stack = new ItemStack(Material.valueOf(material.toUpperCase()), amount);
        if (display != null) {
            ItemMeta meta = stack.getItemMeta();
            meta.displayName(Component.text(display));
            stack.setItemMeta(meta);
        }
        return stack;
    }
}
