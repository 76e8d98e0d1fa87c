// Stand-in for Minecraft 1.21.1: misc helpers.
package net.minecraft;

import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Supplier;

public final class Util {
    private Util() {}
    public static final UUID NIL_UUID = new UUID(0L, 0L);
    private static final long START_NANOS = System.nanoTime();

    public static <T> T make(T object, Consumer<? super T> init) { init.accept(object); return object; }
    public static <T> T make(Supplier<T> factory) { return factory.get(); }
    public static long getMillis() { return getNanos() / 1_000_000L; }
    /**
     * Counts from class load here; Minecraft returns raw System.nanoTime().
     */
    public static long getNanos() { return System.nanoTime() - START_NANOS; }
    public static long getEpochMillis() { return System.currentTimeMillis(); }
    public static String makeDescriptionId(String type, net.minecraft.resources.ResourceLocation id) {
        return id == null ? type + ".unregistered_sadface" : type + "." + id.getNamespace() + "." + id.getPath().replace('/', '.');
    }
    public static <T> T getRandom(List<T> list, net.minecraft.util.RandomSource r) { return list.get(r.nextInt(list.size())); }
    public static <T> T getRandom(T[] a, net.minecraft.util.RandomSource r) { return a[r.nextInt(a.length)]; }
}
