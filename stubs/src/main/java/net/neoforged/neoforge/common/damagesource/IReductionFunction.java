// Stand-in for NeoForge 21.1: changes one kind of damage reduction
package net.neoforged.neoforge.common.damagesource;

@FunctionalInterface
public interface IReductionFunction {
    float modify(DamageContainer container, float reductionIn);
}
