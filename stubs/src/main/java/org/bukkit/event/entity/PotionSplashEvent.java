// Stand-in for the Paper API's PotionSplashEvent: a thrown potion and its intensity on each entity hit.
package org.bukkit.event.entity;

import java.util.Collection;
import java.util.Map;

import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.ThrownPotion;
import org.bukkit.event.Event;

/**
 * Not cancellable and lacks setIntensity, unlike Paper's.
 */
public class PotionSplashEvent extends Event {
    private final ThrownPotion potion;
    private final Map<LivingEntity, Double> intensities;

    public PotionSplashEvent(ThrownPotion potion, Map<LivingEntity, Double> intensities) {
        this.potion = potion;
        this.intensities = intensities;
    }

    public ThrownPotion getPotion() {
        return potion;
    }

    public Collection<LivingEntity> getAffectedEntities() {
        return intensities.keySet();
    }

    public double getIntensity(LivingEntity entity) {
        return intensities.getOrDefault(entity, 0.0);
    }
}
