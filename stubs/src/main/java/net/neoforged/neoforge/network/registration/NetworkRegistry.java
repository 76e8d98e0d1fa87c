// Stand-in for NeoForge 21.1: the registered payload types (per id: codec, server handler, client handler)
package net.neoforged.neoforge.network.registration;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public final class NetworkRegistry {
    private NetworkRegistry() {
    }

    /** One registered payload type. A null handler means the payload may not be sent that way. */
    public record Entry(ResourceLocation id, StreamCodec<? super RegistryFriendlyByteBuf, ?> codec,
            IPayloadHandler<?> serverHandler, IPayloadHandler<?> clientHandler) {
    }

    private static final Map<ResourceLocation, Entry> ENTRIES = new LinkedHashMap<>();

    static synchronized <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> serverHandler, IPayloadHandler<T> clientHandler) {
        if (ENTRIES.containsKey(type.id())) {
            throw new IllegalArgumentException("Payload type " + type.id() + " is already registered");
        }
        ENTRIES.put(type.id(), new Entry(type.id(), codec, serverHandler, clientHandler));
    }

    public static synchronized Entry get(ResourceLocation id) {
        return ENTRIES.get(id);
    }

    public static synchronized Map<ResourceLocation, Entry> all() {
        return Collections.unmodifiableMap(new LinkedHashMap<>(ENTRIES));
    }

    /** Stand-in: forget everything (for a fresh start in tests). */
    public static synchronized void clear() {
        ENTRIES.clear();
    }
}
