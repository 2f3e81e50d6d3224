// Stand-in for MythicMobs' plug-in entry point. The server creates it when plugins/MythicMobs exists;
// mob types come from mobs.yml and items from items.yml in that folder.
package io.lumine.mythic.bukkit;

import io.lumine.mythic.core.items.ItemExecutor;
import io.lumine.mythic.core.mobs.MobExecutor;

import java.io.File;

import org.bukkit.configuration.file.YamlConfiguration;

public class MythicBukkit {
    private static MythicBukkit instance;

    private final ItemExecutor itemManager;
    private final MobExecutor mobManager;

    public MythicBukkit(File folder) {
        this.itemManager = new ItemExecutor(YamlConfiguration.loadConfiguration(new File(folder, "items.yml")));
        this.mobManager = new MobExecutor(YamlConfiguration.loadConfiguration(new File(folder, "mobs.yml")));
    }

    /** Null while MythicMobs is not enabled. */
    public static MythicBukkit inst() {
        return instance;
    }

    public static void setInstance(MythicBukkit mythic) {
        instance = mythic;
    }

    public ItemExecutor getItemManager() {
        return itemManager;
    }

    public MobExecutor getMobManager() {
        return mobManager;
    }
}
