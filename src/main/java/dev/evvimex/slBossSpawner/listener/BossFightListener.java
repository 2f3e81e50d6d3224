/*
 * Tracks each live boss fight from Bukkit events and settles it when the boss dies. onDamage
 * credits a player who hits a tracked boss with damage dealt, and a player hit by one with damage
 * taken. onPotionSplash credits the thrower with support for other players already in a fight.
 * onDeath removes the fight and clears the boss's active mob. When statistics run, it passes the
 * sums to the statistics manager as ranked results, then gives every online participant each
 * reward that can be made. All state is the fights map, keyed by boss id.
 */
package dev.evvimex.slBossSpawner.listener;

import dev.evvimex.slBossSpawner.SLBossSpawner;
import dev.evvimex.slBossSpawner.boss.BossConfig;
import dev.evvimex.slBossSpawner.boss.BossScheduler;
import dev.evvimex.slBossSpawner.utils.ItemFactory;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.PotionSplashEvent;
import org.bukkit.inventory.ItemStack;

/**
 * Sums damage, damage taken and support per player in each live boss's fight, and on the boss's
 * death records the statistics and hands out the boss's item rewards.
 */
public class BossFightListener implements Listener {

    /**
     * Lets Fight.entries build any of the three result record types from a constructor reference.
     */
    private interface EntryFactory<E> {
        E create(UUID playerUuid, String playerName, double value);
    }

    /** The per-player sums of one boss fight; every player in names took part. */
    private static final class Fight {
        /**
         * Every credit adds the player here, so someone only hurt by the boss, or only splashing
         * others, still counts as a participant and gets rewards. Insertion order is the reward
         * order.
         */
        private final Map<UUID, String> names = new LinkedHashMap<>();
        private final Map<UUID, Double> damage = new HashMap<>();
        private final Map<UUID, Double> tank = new HashMap<>();
        private final Map<UUID, Double> support = new HashMap<>();

        private void add(Map<UUID, Double> sums, Player player, double amount) {
            names.putIfAbsent(player.getUniqueId(), player.getName());
            // Credits add up per player: alice hitting for 50 and then 10 ends at 60.
            sums.merge(player.getUniqueId(), amount, Double::sum);
        }

        /**
         * The name lookup never misses, because add fills names and the sum map together.
         */
        private <E> List<E> entries(Map<UUID, Double> sums, EntryFactory<E> factory) {
            return sums.entrySet().stream()
                    .map(e -> factory.create(e.getKey(), names.get(e.getKey()), e.getValue()))
                    .toList();
        }
    }

    private final SLBossSpawner plugin;
    /** Boss id to its running fight. */
    private final Map<String, Fight> fights = new HashMap<>();

    public BossFightListener(SLBossSpawner plugin) {
        this.plugin = plugin;
    }

    private Fight fight(BossScheduler.BossInstance boss) {
        // Created on the first credited event, so a boss that dies without touching a player has
        // no fight.
        return fights.computeIfAbsent(boss.getConfig().getId(), id -> new Fight());
    }

    @EventHandler
    public void onDamage(EntityDamageByEntityEvent event) {
        BossScheduler scheduler = plugin.getBossScheduler();
        BossScheduler.BossInstance boss = scheduler.getBossInstance(event.getEntity());
        // Only a Player as direct damager counts; a projectile is its own damager entity and is
        // not credited. The event's final damage is the amount that lands after the server's
        // reductions.
        if (boss != null && event.getDamager() instanceof Player player) {
            Fight fight = fight(boss);
            fight.add(fight.damage, player, event.getFinalDamage());
            // Returning here keeps one hit from counting both as damage and as damage taken.
            return;
        }
        boss = scheduler.getBossInstance(event.getDamager());
        if (boss != null && event.getEntity() instanceof Player player) {
            Fight fight = fight(boss);
            fight.add(fight.tank, player, event.getFinalDamage());
        }
    }

    /** The thrower gains the potion's intensity on each other player of a fight that it hits. */
    @EventHandler
    public void onPotionSplash(PotionSplashEvent event) {
        // Splashes not thrown by a player, such as from a dispenser, give no support.
        if (!(event.getPotion().getShooter() instanceof Player thrower)) {
            return;
        }
        // Each fight a target belongs to is credited, and each target counts separately. Example:
        // carol splashes with intensity 0.75 on alice, bob and herself; alice and bob give 0.75
        // each, so carol gains 1.5, and she earns nothing for hitting herself.
        for (Fight fight : fights.values()) {
            for (LivingEntity target : event.getAffectedEntities()) {
                if (target instanceof Player && !target.equals(thrower) && fight.names.containsKey(target.getUniqueId())) {
                    fight.add(fight.support, thrower, event.getIntensity(target));
                }
            }
        }
    }

    @EventHandler
    public void onDeath(EntityDeathEvent event) {
        BossScheduler.BossInstance boss = plugin.getBossScheduler().getBossInstance(event.getEntity());
        if (boss == null) {
            return;
        }
        BossConfig config = boss.getConfig();
        // Removed so the boss's next spawn starts a fresh fight.
        Fight fight = fights.remove(config.getId());
        // The next cycle spawns the boss again.
        boss.setActiveMob(null);
        // No fight means no player was credited, so there is nothing to record or reward.
        if (fight == null) {
            return;
        }

        if (plugin.getStatisticsManager() != null) {
            // The killer is null when no player gets the kill, and is passed on as null.
            Player killer = event.getEntity().getKiller();
            plugin.getStatisticsManager().recordBossDeath(config.getId(),
                    new DamageResult(fight.entries(fight.damage, DamageResult.PlayerDamageEntry::new)),
                    new TankResult(fight.entries(fight.tank, TankResult.PlayerTankEntry::new)),
                    new SupportResult(fight.entries(fight.support, SupportResult.PlayerSupportEntry::new)),
                    killer == null ? null : killer.getUniqueId());
        }

        // Participants who are offline at the boss's death are skipped and receive nothing.
        for (UUID uuid : fight.names.keySet()) {
            Player player = Bukkit.getPlayer(uuid);
            if (player == null) {
                continue;
            }
            for (BossConfig.ItemRewardConfig reward : config.getItemRewards()) {
                // The type is matched without regard to case; any type other than the two named
                // ones is built as a vanilla item.
                ItemStack stack = switch (reward.type().toLowerCase()) {
                    case "mmoitems" -> ItemFactory.createMMOItem(reward, reward.amount(), plugin.getLogger());
                    case "mythicmobs" -> ItemFactory.createMythicMobsItem(reward, reward.amount(), plugin.getLogger());
                    default -> ItemFactory.createVanillaItem(reward, reward.amount(), plugin.getLogger());
                };
                // A null stack is a reward that could not be made, such as an invalid material,
                // and is skipped without affecting the other rewards.
                if (stack != null) {
                    player.getInventory().addItem(stack);
                }
            }
        }
    }
}
