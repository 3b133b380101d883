// Stand-in for the Paper API: only the members Lanridor calls.
package org.bukkit.event.entity;

import org.bukkit.entity.LivingEntity;

public class EntityBreedEvent extends EntityEvent {
    private final LivingEntity mother;
    private final LivingEntity father;

    /**
     * Paper's constructor also takes breeder, bredWith item and experience.
     */
    public EntityBreedEvent(LivingEntity child, LivingEntity mother, LivingEntity father) {
        super(child);
        this.mother = mother;
        this.father = father;
    }

    @Override public LivingEntity getEntity() { return (LivingEntity) entity; }
    public LivingEntity getMother() { return mother; }
    public LivingEntity getFather() { return father; }
}
