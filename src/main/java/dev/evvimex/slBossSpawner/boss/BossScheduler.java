package dev.evvimex.slBossSpawner.boss;

import dev.evvimex.slBossSpawner.SLBossSpawner;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holds one instance per configured boss, in config order.
 */
public class BossScheduler {

    /** One configured boss. */
    public static final class BossInstance {
        private final BossConfig config;

        private BossInstance(BossConfig config) {
            this.config = config;
        }

        public BossConfig getConfig() {
            return config;
        }
    }

    private final SLBossSpawner plugin;
    private final Map<String, BossInstance> instances = new LinkedHashMap<>();

    public BossScheduler(SLBossSpawner plugin) {
        this.plugin = plugin;
        for (BossConfig config : plugin.getConfigManager().getBosses()) {
            instances.put(config.getId(), new BossInstance(config));
        }
    }

    /** Boss id to its instance, in config order. */
    public Map<String, BossInstance> getAllBossInstances() {
        return Collections.unmodifiableMap(instances);
    }
}
