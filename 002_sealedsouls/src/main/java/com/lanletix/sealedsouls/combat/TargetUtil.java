package com.lanletix.sealedsouls.combat;

import java.util.function.Predicate;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Line-of-sight targeting shared by abilities, commands and the summon wheel:
 * the first living entity along the player's look, stopped by blocks.
 */
public class TargetUtil {

    /**
     * The living entity the player looks at within {@code range}, or null.
     */
    public static LivingEntity lookedAt(Player player, double range) {
        return lookedAt(player, range, e -> e.isAlive() && e != player);
    }

    /**
     * The living entity the player looks at within {@code range} that passes {@code filter}, or null.
     */
    public static LivingEntity lookedAt(Player player, double range, Predicate<LivingEntity> filter) {
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle();
        Vec3 end = eye.add(look.scale(range));
        BlockHitResult block = player.level().clip(new ClipContext(eye, end, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, player));
        if (block.getType() != HitResult.Type.MISS) {
            end = block.getLocation();
        }
        AABB box = player.getBoundingBox().expandTowards(look.scale(range)).inflate(1.0);
        EntityHitResult hit = ProjectileUtil.getEntityHitResult(player, eye, end, box,
                e -> e instanceof LivingEntity le && filter.test(le), range * range);
        return hit != null && hit.getEntity() instanceof LivingEntity le ? le : null;
    }
}
