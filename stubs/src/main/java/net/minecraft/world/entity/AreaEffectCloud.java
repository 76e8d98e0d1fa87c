// Stand-in for Minecraft 1.21.1: AreaEffectCloud (applies its effects to living entities inside its radius)
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.level.Level;

/**
 * Only age, duration, wait time, radius and owner id are saved and loaded. The game also keeps the
 * reapplication delay, the on-use and per-tick changes, the particle and the potion contents.
 */
public class AreaEffectCloud extends Entity {
    private final List<MobEffectInstance> effects = new ArrayList<>();
    private final Map<Entity, Integer> victims = new HashMap<>();
    private int duration = 600;
    private int waitTime = 20;
    private int reapplicationDelay = 20;
    private int durationOnUse;
    private float radius = 3.0F;
    private float radiusOnUse;
    private float radiusPerTick;
    private ParticleOptions particle;
    private LivingEntity owner;
    private UUID ownerUUID;

    public AreaEffectCloud(EntityType<? extends AreaEffectCloud> type, Level level) {
        super(type, level);
        this.noPhysics = true;
    }

    public AreaEffectCloud(Level level, double x, double y, double z) {
        this(EntityType.AREA_EFFECT_CLOUD, level);
        setPos(x, y, z);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) { }

    public void setRadius(float radius) {
        this.radius = Math.max(0.0F, Math.min(32.0F, radius));
        setBoundingBox(makeBoundingBox());
    }

    public float getRadius() { return radius; }

    public void addEffect(MobEffectInstance effect) { effects.add(effect); }

    public List<MobEffectInstance> getEffects() { return effects; }

    public void setParticle(ParticleOptions particle) { this.particle = particle; }

    public ParticleOptions getParticle() { return particle; }

    public int getDuration() { return duration; }

    public void setDuration(int duration) { this.duration = duration; }

    public int getWaitTime() { return waitTime; }

    public void setWaitTime(int waitTime) { this.waitTime = waitTime; }

    public void setRadiusOnUse(float r) { radiusOnUse = r; }

    public float getRadiusOnUse() { return radiusOnUse; }

    public void setRadiusPerTick(float r) { radiusPerTick = r; }

    public float getRadiusPerTick() { return radiusPerTick; }

    public void setDurationOnUse(int d) { durationOnUse = d; }

    public int getDurationOnUse() { return durationOnUse; }

    public void setOwner(LivingEntity owner) {
        this.owner = owner;
        this.ownerUUID = owner == null ? null : owner.getUUID();
    }

    /**
     * After loading, the owner stays null here; the game looks it up by the saved id.
     */
    public LivingEntity getOwner() { return owner; }

    public boolean isWaiting() { return tickCount < waitTime; }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide()) return;
        if (tickCount >= waitTime + duration) {
            discard();
            return;
        }
        if (tickCount < waitTime) return;
        if (radiusPerTick != 0.0F) {
            // Radius changes here and on use skip setRadius, so the bounding box and the 32 limit
            // lag behind; the game calls setRadius.
            radius += radiusPerTick;
            if (radius < 0.5F) {
                discard();
                return;
            }
        }
        if (tickCount % 5 != 0) return;
        victims.entrySet().removeIf(e -> tickCount >= e.getValue());
        if (effects.isEmpty()) {
            victims.clear();
            return;
        }
        double r2 = (double) radius * radius;
        for (LivingEntity le : level().getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(radius, 0.5, radius), e -> true)) {
            if (victims.containsKey(le) || !le.isAffectedByPotions()) continue;
            double dx = le.getX() - getX(), dz = le.getZ() - getZ();
            if (dx * dx + dz * dz > r2) continue;
            victims.put(le, tickCount + reapplicationDelay);
            for (MobEffectInstance e : effects) {
                if (e.getEffect().value().isInstantenous()) {
                    e.getEffect().value().applyInstantenousEffect(this, owner, le, e.getAmplifier(), 0.5);
                } else {
                    // An infinite effect becomes one tick here, since -1 / 4 is 0; the game keeps
                    // infinite durations.
                    le.addEffect(new MobEffectInstance(e.getEffect(), Math.max(1, e.getDuration() / 4), e.getAmplifier(), e.isAmbient(), e.isVisible()), this);
                }
            }
            if (radiusOnUse != 0.0F) {
                radius += radiusOnUse;
                if (radius < 0.5F) {
                    discard();
                    return;
                }
            }
            if (durationOnUse != 0) {
                duration += durationOnUse;
                if (duration <= 0) {
                    discard();
                    return;
                }
            }
        }
    }

    @Override
    public net.minecraft.world.phys.AABB getBoundingBoxForCulling() { return getBoundingBox().inflate(radius); }

    @Override
    protected net.minecraft.world.phys.AABB makeBoundingBox() {
        return new net.minecraft.world.phys.AABB(getX() - radius, getY(), getZ() - radius, getX() + radius, getY() + 0.5, getZ() + radius);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        tickCount = tag.getInt("Age");
        duration = tag.getInt("Duration");
        waitTime = tag.getInt("WaitTime");
        radius = tag.getFloat("Radius");
        if (tag.hasUUID("Owner")) ownerUUID = tag.getUUID("Owner");
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putInt("Age", tickCount);
        tag.putInt("Duration", duration);
        tag.putInt("WaitTime", waitTime);
        tag.putFloat("Radius", radius);
        if (ownerUUID != null) tag.putUUID("Owner", ownerUUID);
    }
}
