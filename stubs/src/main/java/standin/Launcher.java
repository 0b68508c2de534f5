// Stand-in for NeoForge's and JEI's start-up: finds the mod's classes by their annotations, constructs the @Mod class, registers the @EventBusSubscriber classes, posts RegisterKeyMappingsEvent and starts each @JeiPlugin.
package standin;

import java.net.JarURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.transfer.IRecipeTransferHandler;
import mezz.jei.api.recipe.transfer.IRecipeTransferHandlerHelper;
import mezz.jei.api.registration.IRecipeTransferRegistration;
import mezz.jei.api.runtime.IJeiRuntime;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.common.NeoForge;
import org.lwjgl.glfw.GLFW;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;

public final class Launcher {
    public static final Map<String, ModContainer> MODS = new LinkedHashMap<>();
    public static final Map<RecipeType<?>, IRecipeTransferHandler<?, ?>> RECIPE_TRANSFER_HANDLERS = new HashMap<>();
    private static boolean started;
    private static Map<String, List<String>> annotatedClassNames;

    /** Starts the game once per JVM, as the real client does, and hands back the running client. */
    public static synchronized Minecraft launch() throws Exception {
        Minecraft client = Minecraft.getInstance();
        if (started) {
            return client;
        }
        started = true;
        List<Class<?>> modClasses = annotatedClasses(Mod.class);
        for (Class<?> modClass : modClasses) {
            ModContainer container = new ModContainer(modClass.getAnnotation(Mod.class).value());
            MODS.put(container.getModId(), container);
            // Only a constructor taking a ModContainer is tried here; FML also accepts @Mod
            // constructors taking the mod bus, the container and the Dist, in any mix.
            modClass.getConstructor(ModContainer.class).newInstance(container);
        }
        for (Class<?> subscriber : annotatedClasses(EventBusSubscriber.class)) {
            EventBusSubscriber annotation = subscriber.getAnnotation(EventBusSubscriber.class);
            // An empty modid is looked up as it stands here; NeoForge uses the id of the mod whose
            // file holds the class.
            if (Arrays.asList(annotation.value()).contains(Dist.CLIENT)) {
                (annotation.bus() == EventBusSubscriber.Bus.MOD ? MODS.get(annotation.modid()).getEventBus() : NeoForge.EVENT_BUS).register(subscriber);
            }
        }
        for (ModContainer container : MODS.values()) {
            container.getEventBus().post(new RegisterKeyMappingsEvent(client.options));
        }
        IRecipeTransferRegistration registration = new IRecipeTransferRegistration() {
            private final IRecipeTransferHandlerHelper helper = new PlainRecipeTransfer();

            @Override
            public IRecipeTransferHandlerHelper getTransferHelper() { return helper; }

            @Override
            public <C extends AbstractContainerMenu, R> void addRecipeTransferHandler(IRecipeTransferHandler<C, R> handler, RecipeType<R> recipeType) {
                // Handlers are kept by recipe type alone, so a later one for the same type
                // replaces the earlier one; JEI keeps them per menu class and recipe type.
                RECIPE_TRANSFER_HANDLERS.put(recipeType, handler);
            }
        };
        // Each plugin gets only the transfer-handler step and an empty runtime here; JEI also
        // calls its other registration steps, such as registerCategories, before the runtime
        // exists.
        for (Class<?> pluginClass : annotatedClasses(JeiPlugin.class)) {
            IModPlugin plugin = (IModPlugin) pluginClass.getConstructor().newInstance();
            plugin.registerRecipeTransferHandlers(registration);
            plugin.onRuntimeAvailable(new IJeiRuntime() { });
        }
        return client;
    }

    /** The classes of every mod file (a class path entry with META-INF/neoforge.mods.toml) that carry the annotation. */
    private static List<Class<?>> annotatedClasses(Class<?> annotation) throws Exception {
        if (annotatedClassNames == null) {
            annotatedClassNames = scanModFiles();
        }
        List<Class<?>> found = new ArrayList<>();
        for (String name : annotatedClassNames.getOrDefault("L" + annotation.getName().replace('.', '/') + ";", List.of())) {
            found.add(Class.forName(name));
        }
        return found;
    }

    /** Reads the mod files' classes once, without loading them, and lists their names by each annotation they carry. */
    private static Map<String, List<String>> scanModFiles() throws Exception {
        Map<String, List<String>> names = new HashMap<>();
        for (URL modsToml : Collections.list(ClassLoader.getSystemClassLoader().getResources("META-INF/neoforge.mods.toml"))) {
            Path root = modsToml.getProtocol().equals("jar")
                    ? java.nio.file.FileSystems.newFileSystem(Path.of(((JarURLConnection) modsToml.openConnection()).getJarFileURL().toURI())).getPath("/")
                    : Path.of(modsToml.toURI()).getParent().getParent();
            try (Stream<Path> files = Files.walk(root)) {
                for (Path file : files.filter(path -> path.toString().endsWith(".class")).sorted().toList()) {
                    ClassNode node = new ClassNode();
                    new ClassReader(Files.readAllBytes(file)).accept(node, ClassReader.SKIP_CODE);
                    for (AnnotationNode annotation : node.visibleAnnotations == null ? List.<AnnotationNode>of() : node.visibleAnnotations) {
                        names.computeIfAbsent(annotation.desc, ignored -> new ArrayList<>()).add(node.name.replace('/', '.'));
                    }
                }
            }
        }
        return names;
    }

    /** The start command: boots the mod, remembers a chest in a small world, and prints what B then shows. */
    public static void main(String[] args) throws Exception {
        Minecraft client = launch();
        System.out.println("Key mappings:");
        for (KeyMapping mapping : client.options.keyMappings) {
            System.out.println("  " + Component.translatable(mapping.getName()).getString() + " [" + Component.translatable(mapping.getCategory()).getString()
                    + "] key " + (mapping.getKey() < 0 ? "not bound" : Character.toString(mapping.getKey())));
        }
        client.joinWorld("New World", null);
        client.player.setPos(0.5, 64.0, 0.5);
        BlockPos chest = new BlockPos(2, 64, 0);
        client.level.setBlock(chest, Blocks.CHEST);
        client.level.getContainer(chest).setItem(0, new ItemStack(Items.STONE, 40));
        client.level.getContainer(chest).setItem(1, new ItemStack(Items.DIAMOND, 3));
        client.gameMode.useItemOn(client.player, InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atCenterOf(chest), Direction.UP, chest, false));
        client.tick();
        client.player.closeContainer();
        client.pressKey(GLFW.GLFW_KEY_B);
        client.tick();
        System.out.println("The helper screen (B) shows:");
        client.frame().texts("text").stream().filter(text -> !text.isBlank()).forEach(text -> System.out.println("  " + text));
    }
}
