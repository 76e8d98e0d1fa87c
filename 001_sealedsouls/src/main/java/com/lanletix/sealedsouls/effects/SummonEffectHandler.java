package com.lanletix.sealedsouls.effects;

import com.lanletix.sealedsouls.entity.SummonedHusk;
import com.lanletix.sealedsouls.entity.SummonedSkeleton;
import com.lanletix.sealedsouls.entity.SummonedZombie;
import com.lanletix.sealedsouls.summon.SummonManager;

import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingHealEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;

/**
 * Обработчик воздействия эффектов на призванных существ
 * Отключает стандартные потионы и заменяет их на пользовательские действия
 */
@EventBusSubscriber(modid = "sealedsouls")
public class SummonEffectHandler {

    // Событие: запрещаем применение определённых эффектов к призванной нежити
    @SubscribeEvent
    public static void onEffectApplicable(MobEffectEvent.Applicable event) {
        // Only entities that are summons and also one of the three undead summon classes get past
        // the two checks below.
        LivingEntity entity = event.getEntity();

        // Проверяем, является ли сущность призванным монстром
        if (!SummonManager.isSummon(entity)) {
            return;
        }

        // Проверяем, является ли эта сущность нежитью
        if (!isUndeadSummon(entity)) {
            return;
        }

        // Получаем эффект
        MobEffectInstance effect = event.getEffectInstance();
        // With no effect instance there is nothing to judge, and the result is left unchanged.
        if (effect == null) {
            return;
        }

        // Проверяем, входит ли эффект в список запрещённых
        // Яд и регенерация допускаются: их заменяют другие обработчики
        if (effect.getEffect() == MobEffects.HEAL ||
            effect.getEffect() == MobEffects.DAMAGE_BOOST ||
            effect.getEffect() == MobEffects.WEAKNESS) {

            // Отменяем применение этого эффекта
            event.setResult(MobEffectEvent.Applicable.Result.DO_NOT_APPLY);
            return;
        }
    }

    // Событие: при входящем магическом уроне от яда (потионы считаются магическим уроном),
    // заменяем повреждение регенерацией
    @SubscribeEvent
    public static void onSummonIncomingDamage(LivingIncomingDamageEvent event) {
        LivingEntity entity = event.getEntity();

        // Проверяем, является ли сущность призванным монстром
        if (!SummonManager.isSummon(entity)) {
            return;
        }

        // Проверяем, является ли это нежитью
        if (!isUndeadSummon(entity)) {
            return;
        }

        // Проверяем, является ли это магическим/потионным уроном
        boolean isMagicDamage = event.getSource().is(DamageTypes.MAGIC);
        // This matches by message id as well as by type. A source whose id is poison or magic
        // counts even without the magic type.
        boolean isPoisonDamage = event.getSource().getMsgId().equals("poison") ||
                                 event.getSource().getMsgId().equals("magic");

        // Damage is cancelled only while poison is active; other magic damage goes through
        // unchanged. The damage dealt in onLivingHeal uses the magic source, so it also arrives
        // here.
        if (isMagicDamage || isPoisonDamage) {
            // Удаляем яд и отменяем урон
            if (entity.hasEffect(MobEffects.POISON)) {
                entity.removeEffect(MobEffects.POISON);
                // Кладём регенерацию вместо яда
                entity.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 100, 1, false, true));
                event.setCanceled(true);
            }
        }
    }

    // Событие: если нежить исцеляется, вместо исцеления
    // наносим ей урон в половину от исцеления
    @SubscribeEvent
    public static void onLivingHeal(LivingHealEvent event) {
        LivingEntity entity = event.getEntity();

        // Проверяем, является ли сущность призванным монстром
        if (!SummonManager.isSummon(entity)) {
            return;
        }

        // Проверяем, является ли это нежитью
        if (!isUndeadSummon(entity)) {
            return;
        }

        // Отменяем стандартное исцеление и применяем своё
        float healAmount = event.getAmount();
        // The heal still fires but restores nothing. Example: a heal of 4.0 becomes 0 healing and
        // 2.0 magic damage.
        event.setAmount(0); // Отменяем стандартное исцеление

        // Наносим магический урон (половина от исцеления)
        entity.hurt(entity.damageSources().magic(), healAmount / 2.0f);
    }

    // Событие: при истечении эффекта у нежити заменяем оставшиеся эффекты
    // согласно следующей логике (яд = регенерация, регенерация = иссушение)
    @SubscribeEvent
    public static void onEffectTick(MobEffectEvent.Expired event) {
        // Runs whenever any effect expires and inspects the effects still active, not the one that
        // ended.
        LivingEntity entity = event.getEntity();

        // Проверяем, является ли сущность призванным монстром
        if (!SummonManager.isSummon(entity)) {
            return;
        }

        // Проверяем, является ли это нежитью
        if (!isUndeadSummon(entity)) {
            return;
        }

        // Проверяем эффекты и заменяем согласно логике
        if (entity.hasEffect(MobEffects.POISON)) {
            // Яд = регенерация
            int duration = entity.getEffect(MobEffects.POISON).getDuration();
            // Duration and amplifier are read before removal, because removeEffect discards them.
            int amplifier = entity.getEffect(MobEffects.POISON).getAmplifier();
            entity.removeEffect(MobEffects.POISON);
            entity.addEffect(new MobEffectInstance(MobEffects.REGENERATION, duration, amplifier, false, true));
        }

        // This runs after the poison step, so regeneration just made from poison turns into wither
        // in the same call. Poison for 200 ticks at amplifier 0 ends as wither for 200 ticks at
        // amplifier 0.
        if (entity.hasEffect(MobEffects.REGENERATION)) {
            // Регенерация = иссушение
            int duration = entity.getEffect(MobEffects.REGENERATION).getDuration();
            int amplifier = entity.getEffect(MobEffects.REGENERATION).getAmplifier();
            entity.removeEffect(MobEffects.REGENERATION);
            entity.addEffect(new MobEffectInstance(MobEffects.WITHER, duration, amplifier, false, true));
        }
    }

    /**
     * Проверяет, является ли сущность призванной нежитью
     */
    private static boolean isUndeadSummon(LivingEntity entity) {
        // instanceof also accepts subclasses of these three types.
        return entity instanceof SummonedZombie ||
               entity instanceof SummonedSkeleton ||
               entity instanceof SummonedHusk;
    }
}
