// Stand-in for NeoForge 21.1: the damage of one hurt() call and its reductions (used by the damage events)
package net.neoforged.neoforge.common.damagesource;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import net.minecraft.world.damagesource.DamageSource;

public class DamageContainer {
    public enum Reduction {
        INVULNERABILITY, MOB_EFFECTS, ARMOR, ENCHANTMENTS, ABSORPTION
    }

    private final DamageSource source;
    private final float originalDamage;
    private float newDamage;
    private final Map<Reduction, Float> reductions = new EnumMap<>(Reduction.class);
    private final Map<Reduction, List<IReductionFunction>> reductionFunctions = new EnumMap<>(Reduction.class);
    private float blockedDamage;
    private int postAttackInvulnerabilityTicks = 20;

    public DamageContainer(DamageSource source, float originalDamage) {
        this.source = source;
        this.originalDamage = originalDamage;
        this.newDamage = originalDamage;
    }

    public DamageSource getSource() {
        return source;
    }

    public float getOriginalDamage() {
        return originalDamage;
    }

    public float getNewDamage() {
        return newDamage;
    }

    public void setNewDamage(float damage) {
        this.newDamage = damage;
    }

    public float getBlockedDamage() {
        return blockedDamage;
    }

    public void setBlockedDamage(float blockedDamage) {
        this.blockedDamage = blockedDamage;
    }

    public int getPostAttackInvulnerabilityTicks() {
        return postAttackInvulnerabilityTicks;
    }

    public void setPostAttackInvulnerabilityTicks(int ticks) {
        this.postAttackInvulnerabilityTicks = ticks;
    }

    public void addModifier(Reduction type, IReductionFunction reductionFunction) {
        reductionFunctions.computeIfAbsent(type, t -> new ArrayList<>()).add(reductionFunction);
    }

    public float getReduction(Reduction type) {
        return reductions.getOrDefault(type, 0f);
    }

    /** Stand-in: the entity calls this with the plain reduction; registered functions may change it. Returns the result. */
    public float setReduction(Reduction type, float reduction) {
        float r = reduction;
        for (IReductionFunction f : reductionFunctions.getOrDefault(type, List.of())) {
            r = f.modify(this, r);
        }
        reductions.put(type, r);
        return r;
    }
}
