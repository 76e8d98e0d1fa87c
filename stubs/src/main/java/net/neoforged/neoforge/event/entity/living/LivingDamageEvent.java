// Stand-in for NeoForge 21.1: LivingDamageEvent.Pre/Post
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.common.damagesource.DamageContainer;

public abstract class LivingDamageEvent extends LivingEvent {
    public LivingDamageEvent(LivingEntity entity) { super(entity); }

    /** Before armor/absorption are applied to health; new damage changeable. */
    public static class Pre extends LivingDamageEvent {
        private final DamageContainer container;

        public Pre(LivingEntity entity, DamageContainer container) {
            super(entity);
            this.container = container;
        }

        public DamageContainer getContainer() { return container; }
        public DamageSource getSource() { return container.getSource(); }
        public float getOriginalDamage() { return container.getOriginalDamage(); }
        public float getNewDamage() { return container.getNewDamage(); }
        public void setNewDamage(float damage) { container.setNewDamage(damage); }
    }

    /** After health was lowered. */
    public static class Post extends LivingDamageEvent {
        private final float originalDamage;
        private final DamageSource source;
        private final float newDamage;
        private final float blockedDamage;
        private final float shieldDamage;
        private final int postAttackInvulnerabilityTicks;
        private final DamageContainer container;

        public Post(LivingEntity entity, DamageContainer container) {
            super(entity);
            this.container = container;
            this.originalDamage = container.getOriginalDamage();
            this.source = container.getSource();
            this.newDamage = container.getNewDamage();
            this.blockedDamage = container.getBlockedDamage();
            // Shield damage is always 0 in this stub, whereas NeoForge's event takes it from the
            // damage container.
            this.shieldDamage = 0.0F;
            this.postAttackInvulnerabilityTicks = container.getPostAttackInvulnerabilityTicks();
        }

        public float getOriginalDamage() { return originalDamage; }
        public DamageSource getSource() { return source; }
        public float getNewDamage() { return newDamage; }
        public float getBlockedDamage() { return blockedDamage; }
        public float getShieldDamage() { return shieldDamage; }
        public int getPostAttackInvulnerabilityTicks() { return postAttackInvulnerabilityTicks; }
        public float getReduction(DamageContainer.Reduction type) { return container.getReduction(type); }
    }
}
