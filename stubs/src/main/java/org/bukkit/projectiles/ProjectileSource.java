// Stand-in for the Paper API's ProjectileSource.
package org.bukkit.projectiles;

public interface ProjectileSource {
}
