/*
 * Checks small rules of the plug-in one at a time: the period keys PeriodType computes for given
 * dates, how ItemFactory turns a pending reward into an item with and without MMOItems or
 * MythicMobs, when BossEntityHelper hands back the Bukkit entity of a mob, and which command texts
 * CommandValidator accepts. Only the item checks need a running TestServer, since the item lookups
 * read the MythicMobs and MMOItems files it writes.
 */
package dev.evvimex.slBossSpawner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.evvimex.slBossSpawner.boss.BossEntityHelper;
import dev.evvimex.slBossSpawner.statistics.CalendarQuarterSeasonResolver;
import dev.evvimex.slBossSpawner.statistics.PeriodType;
import dev.evvimex.slBossSpawner.utils.CommandValidator;
import dev.evvimex.slBossSpawner.utils.ItemFactory;

import io.lumine.mythic.api.adapters.AbstractEntity;
import io.lumine.mythic.core.mobs.ActiveMob;

import java.nio.file.Path;
import java.time.LocalDate;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.Material;
import org.bukkit.entity.LivingEntity;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

class RulesTest {

    /**
     * JUnit supplies a new empty folder for each test, which serves as the server root.
     */
    @TempDir
    Path dir;

    /**
     * Parses an ISO date and resolves seasons by calendar quarter, so 31 March falls in S1 and 15
     * November in S4, as the SEASONAL cases expect.
     */
    private static String key(PeriodType type, String date) {
        return type.computeKey(LocalDate.parse(date), new CalendarQuarterSeasonResolver());
    }

    @Test
    void periodKeys() {
        // Weekly keys use the ISO week-based year: 1 January 2021 is a Friday and still belongs to
        // week 53 of 2020, while Monday 30 December 2024 opens 2025-W01; week numbers are padded
        // to two digits.
        assertEquals("2020-W53", key(PeriodType.WEEKLY, "2021-01-01"));
        assertEquals("2025-W01", key(PeriodType.WEEKLY, "2024-12-30"));
        assertEquals("2026-W05", key(PeriodType.WEEKLY, "2026-01-26"));
        // Quarter and month keys take the calendar year with the quarter number or two-digit
        // month, and ALL_TIME gives "all" whatever the date.
        assertEquals("2026-Q3", key(PeriodType.QUARTERLY, "2026-09-30"));
        assertEquals("2026-S4", key(PeriodType.SEASONAL, "2026-11-15"));
        assertEquals("2026-S1", key(PeriodType.SEASONAL, "2026-03-31"));
        assertEquals("2026-02", key(PeriodType.MONTHLY, "2026-02-28"));
        assertEquals("all", key(PeriodType.ALL_TIME, "2026-02-28"));
    }

    @Test
    void pendingRewardsPreferMMOItemsAndNeverTurnMythicMobsIdsIntoVanilla() throws Exception {
        Logger logger = Logger.getLogger("RulesTest");
        // MMOItems only, no MythicMobs.
        try (TestServer t = TestServer.start(dir, false, true)) {
            // With an MMOItems id the first argument acts as the MMOItems type: SWORD with CUTLASS
            // finds the IRON_SWORD that TestServer wrote, at the requested amount of 3.
            ItemStack mmo = ItemFactory.createFromPending("SWORD", null, 3, "CUTLASS", logger);
            assertEquals(Material.IRON_SWORD, mmo.getType());
            assertEquals(3, mmo.getAmount());
            // An MMOItems id that is not found falls back to the vanilla material, matched here
            // from lower-case "diamond".
            assertEquals(Material.DIAMOND, ItemFactory.createFromPending("diamond", null, 1, "NO_SUCH_ITEM", logger).getType());
            // With MythicMobs off, a mythicmobs: id gives null instead of the vanilla DIAMOND.
            assertNull(ItemFactory.createFromPending("mythicmobs:DIAMOND", null, 1, null, logger));

            // The display name's plain text is Shiny, so the &b colour code is not kept as text.
            ItemStack named = ItemFactory.createFromPending("diamond", "&bShiny", 2, null, logger);
            assertEquals("Shiny", StandInServer.plain(named.getItemMeta().displayName()));
            // A name that is no vanilla material gives null.
            assertNull(ItemFactory.createFromPending("ruby", null, 1, null, logger));
        }
        // A new subfolder, so the plugins/MMOItems folder the first server left in dir is absent
        // and only MythicMobs is set up.
        try (TestServer t = TestServer.start(dir.resolve("mythic"), true, false)) {
            assertEquals(Material.GOLDEN_APPLE, ItemFactory.createFromPending("mythicmobs:KingCrown", null, 1, null, logger).getType());
            assertNull(ItemFactory.createFromPending("mythicmobs:Nothing", null, 1, null, logger));
        }
    }

    @Test
    void bukkitEntityOnlyForALiveMob() {
        LivingEntity alive = new LivingEntity(UUID.randomUUID(), "alive", 10);
        LivingEntity killed = new LivingEntity(UUID.randomUUID(), "killed", 10);
        // Takes its full 10 health, so this entity is the dead case.
        killed.damage(10);
        LivingEntity removed = new LivingEntity(UUID.randomUUID(), "removed", 10);
        removed.remove();
        // Only the live mob yields its entity; a null mob, adapter or Bukkit entity, a dead one
        // and a removed one all give null.
        assertSame(alive, BossEntityHelper.getBukkitEntity(new ActiveMob(new AbstractEntity(alive))));
        assertNull(BossEntityHelper.getBukkitEntity(null));
        assertNull(BossEntityHelper.getBukkitEntity(new ActiveMob(null)));
        assertNull(BossEntityHelper.getBukkitEntity(new ActiveMob(new AbstractEntity(null))));
        assertNull(BossEntityHelper.getBukkitEntity(new ActiveMob(new AbstractEntity(killed))));
        assertNull(BossEntityHelper.getBukkitEntity(new ActiveMob(new AbstractEntity(removed))));
    }

    @Test
    void commandValidatorRejectsChaining() {
        assertTrue(CommandValidator.isValid("give alice diamond 1"));
        // A semicolon chaining a second command or a $( ) substitution invalidates the whole text,
        // and null is invalid rather than throwing.
        assertFalse(CommandValidator.isValid("give alice diamond 1; op alice"));
        assertFalse(CommandValidator.isValid("say $(whoami)"));
        assertFalse(CommandValidator.isValid(null));
    }
}
