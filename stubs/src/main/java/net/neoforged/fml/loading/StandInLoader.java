// Stand-in for NeoForge 21.1 (FML): the loader. Finds the mod on the class path, constructs it, registers its
// @EventBusSubscriber classes and posts the registration / setup events, as the game does at start-up.
// Use: StandInLoader.load() once (later calls do nothing), before starting the server and the client.
package net.neoforged.fml.loading;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.CreativeModeTab;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.EventBus;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLLoadCompleteEvent;
import net.neoforged.fml.event.lifecycle.ParallelDispatchEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.loot.LootModifierManager;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeModificationEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

public final class StandInLoader {
    private StandInLoader() {
    }

    /** Vanilla classes whose constants register themselves; initialised before the mod's registrations. */
    private static final String[] VANILLA_BOOTSTRAP = {
            "net.minecraft.sounds.SoundEvents",
            "net.minecraft.core.particles.ParticleTypes",
            "net.minecraft.world.entity.ai.attributes.Attributes",
            "net.minecraft.world.effect.MobEffects",
            "net.minecraft.core.component.DataComponents",
            "net.minecraft.world.item.ArmorMaterials",
            "net.minecraft.world.level.block.Blocks",
            "net.minecraft.world.entity.EntityType",
            "net.minecraft.world.item.Items",
            "net.minecraft.world.inventory.MenuType",
            "net.minecraft.world.item.CreativeModeTabs",
            "net.minecraft.world.item.enchantment.Enchantments",
    };

    private static boolean loaded;
    private static String modId;
    private static Class<?> modClass;
    private static Object modInstance;
    private static IEventBus modBus;
    private static ModContainer container;
    private static final List<Class<?>> subscribers = new ArrayList<>();

    /**
     * Loads the mod found on the class path (the root holding META-INF/neoforge.mods.toml): constructs the @Mod class,
     * registers the @EventBusSubscriber classes (both sides), fills the registries, posts entity attributes, payload
     * handlers, loads the configs with defaults, posts common setup, the client registration events and client setup,
     * and reads the global loot modifiers. Runs once; later calls return at once.
     */
    public static synchronized void load() {
        if (loaded) {
            return;
        }
        loaded = true;
        // The side is always the client here; FML takes it from the launch target, so a dedicated
        // server is never imitated.
        FMLEnvironment.dist = Dist.CLIENT;
        ClassLoader cl = classLoader();
        List<String> classNames = scanModClasses(cl);
        findAndConstruct(cl, classNames);
        registerSubscribers();
        bootstrapVanilla(cl);
        postRegistries();
        postEntityAttributes();
        modBus.post(new RegisterPayloadHandlersEvent());
        loadConfigs();
        postParallel(new FMLCommonSetupEvent(container));
        // Tab contents events are posted once at start-up here; NeoForge posts them whenever a
        // tab's contents are built.
        postCreativeTabs();
        postClientEvents();
        postParallel(new FMLClientSetupEvent(container));
        postParallel(new FMLLoadCompleteEvent(container));
        // Global loot modifiers are loaded once here, whereas NeoForge loads them as a data pack
        // reload listener.
        LootModifierManager.load(cl);
    }

    public static synchronized boolean isLoaded() {
        return loaded;
    }

    public static String getModId() {
        return modId;
    }

    public static Object getModInstance() {
        return modInstance;
    }

    public static IEventBus getModBus() {
        return modBus;
    }

    public static ModContainer getModContainer() {
        return container;
    }

    public static List<Class<?>> getSubscribers() {
        return Collections.unmodifiableList(subscribers);
    }

    // ---- 1. find the mod's classes ----

    private static ClassLoader classLoader() {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        return cl != null ? cl : StandInLoader.class.getClassLoader();
    }

    private static List<String> scanModClasses(ClassLoader cl) {
        Set<String> names = new LinkedHashSet<>();
        try {
            Enumeration<URL> tomls = cl.getResources("META-INF/neoforge.mods.toml");
            while (tomls.hasMoreElements()) {
                URL url = tomls.nextElement();
                if ("file".equals(url.getProtocol())) {
                    Path root = Paths.get(url.toURI()).getParent().getParent();
                    scanDirectory(root, names);
                } else if ("jar".equals(url.getProtocol())) {
                    JarURLConnection conn = (JarURLConnection) url.openConnection();
                    conn.setUseCaches(false);
                    scanJar(new File(conn.getJarFileURL().toURI()), names);
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException("Could not scan the mod's classes", e);
        }
        if (names.isEmpty()) {
            // Resources and classes may sit in different roots (IDE / test runs): scan every class-path directory.
            for (String entry : System.getProperty("java.class.path", "").split(File.pathSeparator)) {
                Path p = Paths.get(entry);
                if (Files.isDirectory(p)) {
                    scanDirectory(p, names);
                }
            }
        }
        return new ArrayList<>(names);
    }

    private static void scanDirectory(Path root, Set<String> out) {
        try (Stream<Path> files = Files.walk(root)) {
            files.filter(f -> f.toString().endsWith(".class")).forEach(f -> {
                try {
                    byte[] bytes = Files.readAllBytes(f);
                    if (mentionsOurAnnotations(bytes)) {
                        String rel = root.relativize(f).toString().replace(File.separatorChar, '/');
                        out.add(rel.substring(0, rel.length() - ".class".length()).replace('/', '.'));
                    }
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            });
        } catch (IOException e) {
            throw new IllegalStateException("Could not scan " + root, e);
        }
    }

    private static void scanJar(File jar, Set<String> out) throws IOException {
        try (JarFile jf = new JarFile(jar)) {
            Enumeration<JarEntry> entries = jf.entries();
            while (entries.hasMoreElements()) {
                JarEntry e = entries.nextElement();
                if (!e.getName().endsWith(".class")) {
                    continue;
                }
                try (InputStream in = jf.getInputStream(e)) {
                    if (mentionsOurAnnotations(in.readAllBytes())) {
                        String n = e.getName();
                        out.add(n.substring(0, n.length() - ".class".length()).replace('/', '.'));
                    }
                }
            }
        }
    }

    /** Cheap pre-filter on the class file bytes before the class is loaded. */
    private static boolean mentionsOurAnnotations(byte[] bytes) {
        String s = new String(bytes, StandardCharsets.ISO_8859_1);
        // A plain text match, so a class that only refers to either descriptor is listed too and
        // findAndConstruct checks the annotation itself; FML reads annotations from its own scan
        // data instead.
        return s.contains("Lnet/neoforged/fml/common/Mod;") || s.contains("Lnet/neoforged/fml/common/EventBusSubscriber;");
    }

    // ---- 2. construct the mod ----

    private static void findAndConstruct(ClassLoader cl, List<String> classNames) {
        for (String name : classNames) {
            Class<?> c;
            try {
                c = Class.forName(name, false, cl);
            } catch (ClassNotFoundException | LinkageError e) {
                throw new IllegalStateException("Could not load mod class " + name, e);
            }
            if (c.isAnnotationPresent(Mod.class)) {
                if (modClass != null) {
                    throw new IllegalStateException("More than one @Mod class: " + modClass.getName() + ", " + c.getName());
                }
                modClass = c;
            }
            EventBusSubscriber sub = c.getAnnotation(EventBusSubscriber.class);
            if (sub != null) {
                subscribers.add(c);
            }
        }
        if (modClass == null) {
            throw new IllegalStateException("No @Mod class found on the class path (looked next to META-INF/neoforge.mods.toml)");
        }
        modId = modClass.getAnnotation(Mod.class).value();
        modBus = new EventBus("mod:" + modId, true);
        container = new ModContainer(modId, modBus);
        Constructor<?> ctor = pickConstructor(modClass);
        Object[] args = new Object[ctor.getParameterCount()];
        Class<?>[] types = ctor.getParameterTypes();
        for (int i = 0; i < types.length; i++) {
            if (types[i] == IEventBus.class) {
                args[i] = modBus;
            } else if (types[i] == ModContainer.class) {
                args[i] = container;
            } else if (types[i] == Dist.class) {
                args[i] = FMLEnvironment.dist;
            }
        }
        try {
            ctor.setAccessible(true);
            modInstance = ctor.newInstance(args);
        } catch (InvocationTargetException e) {
            throw rethrow("constructing " + modClass.getName(), e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Could not construct " + modClass.getName(), e);
        }
    }

    private static Constructor<?> pickConstructor(Class<?> c) {
        Constructor<?> best = null;
        for (Constructor<?> k : c.getDeclaredConstructors()) {
            boolean ok = true;
            for (Class<?> t : k.getParameterTypes()) {
                ok &= t == IEventBus.class || t == ModContainer.class || t == Dist.class;
            }
            if (ok && (best == null || k.getParameterCount() > best.getParameterCount())) {
                best = k;
            }
        }
        if (best == null) {
            throw new IllegalStateException(c.getName() + " has no constructor taking (IEventBus, ModContainer, Dist) arguments");
        }
        return best;
    }

    private static RuntimeException rethrow(String what, Throwable cause) {
        if (cause instanceof RuntimeException re) {
            return re;
        }
        if (cause instanceof Error err) {
            throw err;
        }
        return new IllegalStateException("Failed " + what, cause);
    }

    // ---- 3. @EventBusSubscriber classes ----

    /**
     * Static @SubscribeEvent methods go to the mod bus when their event is an IModBusEvent, else to the game bus
     * (both sides: one process is client and server). A class the mod registered on a bus itself is not registered
     * there again (NeoForge ignores a second register() of the same class).
     */
    private static void registerSubscribers() {
        for (Class<?> c : subscribers) {
            EventBusSubscriber ann = c.getAnnotation(EventBusSubscriber.class);
            if (!ann.modid().isEmpty() && !ann.modid().equals(modId)) {
                continue;
            }
            // The annotation's bus and side settings are not read; FML registers the class only on
            // its annotated bus and skips classes meant for the other side.
            boolean forMod = false;
            boolean forGame = false;
            for (Method m : c.getDeclaredMethods()) {
                if (!m.isAnnotationPresent(SubscribeEvent.class)) {
                    continue;
                }
                if (!Modifier.isStatic(m.getModifiers())) {
                    throw new IllegalArgumentException("Expected @SubscribeEvent method " + m
                            + " to be static because its class is an @EventBusSubscriber");
                }
                Class<?>[] params = m.getParameterTypes();
                if (params.length != 1 || !Event.class.isAssignableFrom(params[0])) {
                    throw new IllegalArgumentException("Method " + m + " has @SubscribeEvent annotation but needs one Event parameter");
                }
                if (isModBusMethod(m)) {
                    forMod = true;
                } else {
                    forGame = true;
                }
            }
            if (!forMod && !forGame) {
                throw new IllegalArgumentException(c + " has no @SubscribeEvent methods, but is an @EventBusSubscriber");
            }
            if (forMod) {
                ((EventBus) modBus).registerStaticMethods(c, StandInLoader::isModBusMethod);
            }
            if (forGame) {
                ((EventBus) NeoForge.EVENT_BUS).registerStaticMethods(c, m -> !isModBusMethod(m));
            }
        }
    }

    private static boolean isModBusMethod(Method m) {
        return IModBusEvent.class.isAssignableFrom(m.getParameterTypes()[0]);
    }

    // ---- 4. registration and setup events ----

    private static void bootstrapVanilla(ClassLoader cl) {
        for (String name : VANILLA_BOOTSTRAP) {
            try {
                Class.forName(name, true, cl);
            } catch (ClassNotFoundException e) {
                // not part of the stand-in: nothing to register
            }
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void postRegistries() {
        for (Registry<?> registry : BuiltInRegistries.all()) {
            modBus.post(new RegisterEvent((ResourceKey) registry.key(), registry));
        }
    }

    /** EntityAttributeCreationEvent.put stores into DefaultAttributes (H3), where LivingEntity reads it. */
    private static void postEntityAttributes() {
        modBus.post(new EntityAttributeCreationEvent());
        modBus.post(new EntityAttributeModificationEvent());
    }

    private static void loadConfigs() {
        for (ModConfig config : container.getConfigs()) {
            // Only the spec defaults are applied; no config file is read or written, unlike FML,
            // which loads each config from its file.
            config.getSpec().loadDefaults();
        }
    }

    private static void postParallel(ParallelDispatchEvent event) {
        // Listeners run one after another on this thread and the enqueued work runs right after;
        // FML dispatches these events across mods in parallel.
        modBus.post(event);
        event.runEnqueuedWork();
    }

    private static void postCreativeTabs() {
        Registry<CreativeModeTab> tabs = BuiltInRegistries.CREATIVE_MODE_TAB;
        for (CreativeModeTab tab : tabs) {
            ResourceKey<CreativeModeTab> key = ResourceKey.create(Registries.CREATIVE_MODE_TAB, tabs.getKey(tab));
            modBus.post(new BuildCreativeModeTabContentsEvent(tab, key));
        }
    }

    private static void postClientEvents() {
        modBus.post(new RegisterClientExtensionsEvent());
        modBus.post(new RegisterKeyMappingsEvent());
        modBus.post(new RegisterMenuScreensEvent());
        modBus.post(new ModelEvent.RegisterAdditional());
        modBus.post(new RegisterParticleProvidersEvent());
        modBus.post(new EntityRenderersEvent.RegisterLayerDefinitions());
        modBus.post(new EntityRenderersEvent.RegisterRenderers());
        modBus.post(new EntityRenderersEvent.AddLayers());
    }
}
