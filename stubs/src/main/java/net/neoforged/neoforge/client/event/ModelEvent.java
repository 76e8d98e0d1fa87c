// Stand-in for NeoForge 21.1: model events (mod bus)
package net.neoforged.neoforge.client.event;

import java.util.LinkedHashSet;
import java.util.Set;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public abstract class ModelEvent extends Event implements IModBusEvent {
    protected ModelEvent() {}

    public static class RegisterAdditional extends ModelEvent {
        /**
         * This set is static here, so every instance shares one set that is never cleared.
         */
        private static final Set<ModelResourceLocation> MODELS = new LinkedHashSet<>();

        public RegisterAdditional() {}

        public void register(ModelResourceLocation model) { MODELS.add(model); }

        /** Stand-in: the extra models registered so far. */
        public static Set<ModelResourceLocation> registered() { return MODELS; }
    }
}
