/*
 * Builds reward ItemStacks from vanilla Bukkit materials, MMOItems items or MythicMobs items. The
 * three create methods take their material and id from a reward config. createFromPending rebuilds
 * an item from loose fields, trying MMOItems first, then a "mythicmobs:"-prefixed id, then a
 * vanilla material. Failures come back as null, mostly after a warning on the caller's logger, so
 * callers must null-check every result. Each stack that is returned carries the requested amount.
 */
package dev.evvimex.slBossSpawner.utils;

import dev.evvimex.slBossSpawner.boss.BossConfig;

import io.lumine.mythic.bukkit.MythicBukkit;
import io.lumine.mythic.core.items.ItemExecutor;
import io.lumine.mythic.core.items.MythicItem;

import java.util.Optional;
import java.util.logging.Logger;

import net.Indyuce.mmoitems.MMOItems;
import net.Indyuce.mmoitems.api.Type;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public final class ItemFactory {

    private ItemFactory() {
    }

    /**
     * Matches the material name case-insensitively by upper-casing it, so "diamond_sword" resolves
     * to DIAMOND_SWORD. A display name is applied only when it is non-empty, and is converted
     * through ColorUtils first.
     */
    public static ItemStack createVanillaItem(final BossConfig.ItemRewardConfig config, final int amount,
                                              final Logger logger) {
        final Material mat;
        try {
            mat = Material.valueOf(config.material().toUpperCase());
        } catch (IllegalArgumentException e) {
            logger.warning("Invalid material '" + config.material() + "' in reward config");
            return null;
        }

        final ItemStack stack = new ItemStack(mat, amount);
        if (config.displayName() != null && !config.displayName().isEmpty()) {
            final ItemMeta meta = stack.getItemMeta();
            // Bukkit gives no meta for some materials, such as AIR, so the name is skipped rather
            // than failing.
            if (meta != null) {
                meta.displayName(ColorUtils.toComponent(config.displayName()));
                stack.setItemMeta(meta);
            }
        }
        return stack;
    }

    /**
     * The config's material is read as the MMOItems type name and its id as the item id within
     * that type.
     */
    public static ItemStack createMMOItem(final BossConfig.ItemRewardConfig config, final int amount,
                                          final Logger logger) {
        if (!Bukkit.getPluginManager().isPluginEnabled("MMOItems")) {
            // Returns null with no warning when MMOItems is disabled.
            return null;
        }
        try {
            final MMOItems mmoItems = MMOItems.plugin;
            final Type type = mmoItems.getTypes().get(config.material());
            if (type == null) {
                logger.warning("MMOItems type '" + config.material() + "' not found");
                return null;
            }
            final ItemStack stack = mmoItems.getItem(type, config.id());
            if (stack == null) {
                logger.warning("MMOItems item '" + config.id() + "' not found");
                return null;
            }
            stack.setAmount(amount);
            return stack;
        } catch (Exception e) {
            logger.warning("Failed to create MMOItems reward: " + e.getMessage());
            return null;
        }
    }

    /**
     * The config's material is used directly as the MythicMobs item id, with no prefix stripped.
     */
    public static ItemStack createMythicMobsItem(final BossConfig.ItemRewardConfig config, final int amount,
                                                 final Logger logger) {
        try {
            final ItemExecutor itemManager = MythicBukkit.inst().getItemManager();
            final Optional<MythicItem> mythicItem = itemManager.getItem(config.material());
            // Checking existence first gives an unknown id its own warning, separate from the case
            // where a known item yields a null stack.
            if (mythicItem.isEmpty()) {
                logger.warning("MythicMobs item '" + config.material() + "' not found");
                return null;
            }
            final ItemStack stack = itemManager.getItemStack(config.material());
            if (stack == null) {
                logger.warning("MythicMobs item '" + config.material() + "' produced null ItemStack");
                return null;
            }
            stack.setAmount(amount);
            return stack;
        } catch (Exception e) {
            logger.warning("Failed to create MythicMobs reward: " + e.getMessage());
            return null;
        }
    }

    public static ItemStack createFromPending(final String material, final String displayName, final int amount,
                                               final String mmoitemsId, final Logger logger) {
        // The MMOItems path runs only when an id is given. If the type or item is not found, it
        // falls through to the later branches without a warning. For example, material "SWORD"
        // with an unmatched id reaches Material.valueOf("SWORD"), which fails and logs.
        if (mmoitemsId != null && Bukkit.getPluginManager().isPluginEnabled("MMOItems")) {
            try {
                final MMOItems mmoItems = MMOItems.plugin;
                final Type type = mmoItems.getTypes().get(material);
                if (type != null) {
                    final ItemStack stack = mmoItems.getItem(type, mmoitemsId);
                    if (stack != null) {
                        stack.setAmount(amount);
                        return stack;
                    }
                }
            } catch (Exception e) {
                logger.warning("Failed to create MMOItems pending reward: " + e.getMessage());
            }
        }

        // Materials prefixed with "mythicmobs:" refer to MythicMobs item ids
        if (material != null && material.startsWith("mythicmobs:")) {
            // "mythicmobs:FireBlade" yields the MythicMobs id "FireBlade"; the prefix match is
            // case-sensitive.
            String mythicId = material.substring("mythicmobs:".length());
            if (Bukkit.getPluginManager().isPluginEnabled("MythicMobs")) {
                try {
                    final ItemStack stack = MythicBukkit.inst().getItemManager().getItemStack(mythicId);
                    if (stack == null) {
                        logger.warning("MythicMobs item '" + mythicId + "' not found for pending reward");
                        return null;
                    }
                    stack.setAmount(amount);
                    return stack;
                } catch (Exception e) {
                    logger.warning("Failed to create MythicMobs pending reward: " + e.getMessage());
                    return null;
                }
            }
            // A prefixed material never falls back to vanilla, so it returns null silently when
            // MythicMobs is disabled.
            return null;
        }

        if (material != null) {
            try {
                // Same vanilla path as createVanillaItem, except that an unknown name logs the raw
                // pending material.
                final Material mat = Material.valueOf(material.toUpperCase());
                final ItemStack stack = new ItemStack(mat, amount);
                if (displayName != null && !displayName.isEmpty()) {
                    final ItemMeta meta = stack.getItemMeta();
                    if (meta != null) {
                        meta.displayName(ColorUtils.toComponent(displayName));
                        stack.setItemMeta(meta);
                    }
                }
                return stack;
            } catch (IllegalArgumentException e) {
                logger.warning("Invalid material in pending reward: " + material);
                return null;
            }
        }

        // Reached only when the material is null and no MMOItems item was built.
        return null;
    }
}
