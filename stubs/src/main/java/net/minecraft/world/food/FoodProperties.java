// Stand-in for Minecraft 1.21.1: FoodProperties (the food item component)
package net.minecraft.world.food;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.item.ItemStack;

public record FoodProperties(int nutrition, float saturation, boolean canAlwaysEat, float eatSeconds,
                             Optional<ItemStack> usingConvertsTo, List<PossibleEffect> effects) {
    private static final float DEFAULT_EAT_SECONDS = 1.6F;

    public int eatDurationTicks() { return (int) (eatSeconds * 20.0F); }

    public record PossibleEffect(Supplier<MobEffectInstance> effectSupplier, float probability) {
        public MobEffectInstance effect() { return new MobEffectInstance(effectSupplier.get()); }
    }

    public static class Builder {
        private int nutrition;
        private float saturationModifier;
        private boolean canAlwaysEat;
        private float eatSeconds = DEFAULT_EAT_SECONDS;
        private Optional<ItemStack> usingConvertsTo = Optional.empty();
        private final List<PossibleEffect> effects = new ArrayList<>();

        public Builder nutrition(int nutrition) { this.nutrition = nutrition; return this; }

        public Builder saturationModifier(float saturationModifier) { this.saturationModifier = saturationModifier; return this; }

        public Builder alwaysEdible() { this.canAlwaysEat = true; return this; }

        public Builder fast() { this.eatSeconds = 0.8F; return this; }

        public Builder effect(Supplier<MobEffectInstance> effect, float probability) {
            effects.add(new PossibleEffect(effect, probability));
            return this;
        }

        public Builder usingConvertsTo(net.minecraft.world.level.ItemLike item) {
            this.usingConvertsTo = Optional.of(new ItemStack(item));
            return this;
        }

        public FoodProperties build() {
            float saturation = nutrition * saturationModifier * 2.0F;
            return new FoodProperties(nutrition, saturation, canAlwaysEat, eatSeconds, usingConvertsTo, List.copyOf(effects));
        }
    }
}
