/*
 * Declares two per-player data attachments, each a CompoundTag with an empty default. They are
 * saved through CompoundTag.CODEC and copied to the new player entity on death, so they outlive
 * respawns. Both live in a DeferredRegister that is only filled once register is called with the
 * mod's event bus.
 */
package com.lanletix.sealedsouls;

import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/**
 * ╔═══════════════════════════════════════════════════════════════════╗
 * ║                     MOD DATA ATTACHMENTS                           ║
 * ║              Per-player data kept on the entity                    ║
 * ╚═══════════════════════════════════════════════════════════════════╝
 */
public class ModAttachments {

    /**
     * Entries registered into this deferred register resolve only after the register has been
     * attached to the mod event bus in register, so the suppliers must not be read before then.
     */
    public static final DeferredRegister<AttachmentType<?>> ATTACHMENT_TYPES =
            DeferredRegister.create(NeoForgeRegistries.ATTACHMENT_TYPES, SealedSouls.MOD_ID);

    // Cooldowns, effects and shields of the current session (PlayerSessionData)
    public static final Supplier<AttachmentType<CompoundTag>> SESSION_DATA = ATTACHMENT_TYPES.register(
            "session_data", () -> AttachmentType.builder(CompoundTag::new).serialize(CompoundTag.CODEC).copyOnDeath().build());

    // Companion roster (CompanionData)
    public static final Supplier<AttachmentType<CompoundTag>> COMPANIONS = ATTACHMENT_TYPES.register(
            "companions", () -> AttachmentType.builder(CompoundTag::new).serialize(CompoundTag.CODEC).copyOnDeath().build());

    /**
     * Has to be called with the mod event bus during mod construction; otherwise the attachment
     * types never reach NeoForge's registry.
     */
    public static void register(IEventBus eventBus) {
        ATTACHMENT_TYPES.register(eventBus);
    }
}
