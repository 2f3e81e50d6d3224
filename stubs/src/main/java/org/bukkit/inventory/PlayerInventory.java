// Stand-in for the Paper API's PlayerInventory: the stacks given to the player, in order.
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PlayerInventory {
    private final List<ItemStack> contents = new ArrayList<>();

    /** Always has room, so the map of stacks that did not fit is empty. */
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        contents.addAll(List.of(items));
        return new HashMap<>();
    }

    public List<ItemStack> getContents() {
        return contents;
    }
}
