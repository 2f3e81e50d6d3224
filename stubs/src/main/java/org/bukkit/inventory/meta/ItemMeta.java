// Stand-in for the Paper API's ItemMeta: only the display name.
package org.bukkit.inventory.meta;

import net.kyori.adventure.text.Component;

public class ItemMeta {
    private Component displayName;

    public Component displayName() {
        return displayName;
    }

    public void displayName(Component displayName) {
        this.displayName = displayName;
    }

    public ItemMeta copy() {
        ItemMeta copy = new ItemMeta();
        copy.displayName = displayName;
        return copy;
    }
}
