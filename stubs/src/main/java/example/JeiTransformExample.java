// The start: a short example that does the host's part. It loads the mod as NeoForge would,
// applies its mixin as Mixin would and calls JEI's transfer as JEI would, in a world made of the
// stand-ins.
package example;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import com.electronwill.nightconfig.core.UnmodifiableConfig;
import com.electronwill.nightconfig.json.JsonParser;
import com.electronwill.nightconfig.toml.TomlParser;
import mezz.jei.api.gui.ingredient.IRecipeSlotView;
import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.transfer.IRecipeTransferError;
import mezz.jei.library.transfer.BasicRecipeTransferHandler;
import mezz.jei.library.transfer.BasicRecipeTransferInfo;
import mezz.jei.library.transfer.RecipeTransferHandlerHelper;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.syvalix.jeitransform.JeiTransform;
import net.syvalix.jeitransform.mixin.BasicRecipeTransferHandlerMixin;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

public final class JeiTransformExample {
    /**
     * The mixin classes that the mod's mixin config lists and that target JEI's handler.
     */
    private static final Set<String> handlerMixins = new HashSet<>();

    private JeiTransformExample() {
    }

    /**
     * As NeoForge: reads the mod's neoforge.mods.toml and its mixin config, constructs the @Mod
     * class with the mod bus and container, loads its config and posts the payload registration.
     */
    public static void loadMod(Path configDirectory) throws IOException {
        UnmodifiableConfig modsToml = new TomlParser().parse(resource("META-INF/neoforge.mods.toml"));
        String modId = modsToml.<List<UnmodifiableConfig>>get("mods").get(0).get("modId");
        if (!modId.equals(JeiTransform.class.getAnnotation(Mod.class).value())) {
            throw new IllegalStateException("No @Mod class for " + modId);
        }
        String mixinConfigName = modsToml.<List<UnmodifiableConfig>>get("mixins").get(0).get("config");
        UnmodifiableConfig mixinConfig = new JsonParser().parse(resource(mixinConfigName));
        handlerMixins.clear();
        // Mixins listed under client are applied here on either side, and only the first mods and
        // mixins entries are read. NeoForge reads every entry and applies client mixins only on
        // the physical client.
        for (String name : mixinConfig.<List<String>>get("client")) {
            // @Mixin is not kept at run time: Mixin reads it from the class file.
            ClassNode mixin = new ClassNode();
            String className = mixinConfig.get("package") + "." + name;
            try (InputStream in = JeiTransformExample.class.getClassLoader().getResourceAsStream(className.replace('.', '/') + ".class")) {
                new ClassReader(in).accept(mixin, ClassReader.SKIP_CODE);
            }
            for (AnnotationNode annotation : mixin.invisibleAnnotations) {
                if (annotation.desc.equals(Type.getDescriptor(Mixin.class))
                        && ((List<?>) annotation.values.get(annotation.values.indexOf("value") + 1))
                        .contains(Type.getType(BasicRecipeTransferHandler.class))) {
                    handlerMixins.add(className);
                }
            }
        }

        IEventBus modBus = BusBuilder.builder().build();
        ModContainer container = new ModContainer(modId, modBus);
        new JeiTransform(modBus, container);
        container.loadConfigs(configDirectory);
        modBus.post(new RegisterPayloadHandlersEvent());
    }

    private static Reader resource(String name) {
        return new InputStreamReader(JeiTransformExample.class.getClassLoader().getResourceAsStream(name), StandardCharsets.UTF_8);
    }

    /**
     * As Mixin would, when the mixin config lists the mixin and it targets JEI's handler: its
     * @Inject method runs first, with its @Shadow fields holding the handler's; a cancelled
     * callback's return value is the result. Otherwise the handler's own transferRecipe runs.
     */
    public static IRecipeTransferError transferRecipe(
            BasicRecipeTransferHandler<AbstractContainerMenu, Object> handler,
            AbstractContainerMenu menu,
            Object recipe,
            IRecipeSlotsView recipeSlotsView,
            Player player,
            boolean maxTransfer,
            boolean doTransfer
    ) throws ReflectiveOperationException {
        Class<?> mixinClass = BasicRecipeTransferHandlerMixin.class;
        if (handlerMixins.contains(mixinClass.getName())) {
            // The mixin runs as a separate object whose @Shadow fields get one-time copies of the
            // handler's values. Under Mixin its code is merged into the handler, so shadow fields
            // are the handler's own and writes to them reach it.
            BasicRecipeTransferHandlerMixin mixin = new BasicRecipeTransferHandlerMixin() {
            };
            for (Field shadow : mixinClass.getDeclaredFields()) {
                if (shadow.isAnnotationPresent(Shadow.class)) {
                    Field target = BasicRecipeTransferHandler.class.getDeclaredField(shadow.getName());
                    target.setAccessible(true);
                    shadow.setAccessible(true);
                    shadow.set(mixin, target.get(handler));
                }
            }
            CallbackInfoReturnable<IRecipeTransferError> callback = new CallbackInfoReturnable<>("transferRecipe", true);
            for (Method method : mixinClass.getDeclaredMethods()) {
                Inject inject = method.getAnnotation(Inject.class);
                // Any @Inject naming exactly transferRecipe runs before the handler body here,
                // whatever its injection point says. Mixin places the callback at the declared
                // point.
                if (inject != null && Arrays.asList(inject.method()).contains("transferRecipe")) {
                    method.setAccessible(true);
                    method.invoke(mixin, menu, recipe, recipeSlotsView, player, maxTransfer, doTransfer, callback);
                }
            }
            if (callback.isCancelled()) {
                return callback.getReturnValue();
            }
        }
        return handler.transferRecipe(menu, recipe, recipeSlotsView, player, maxTransfer, doTransfer);
    }

    /**
     * Argument: the planks in the near chest (8 when left out).
     */
    public static void main(String[] args) throws Exception {
        loadMod(Path.of("config"));
        Level level = new Level();
        ServerPlayer player = new ServerPlayer(level, new BlockPos(0, 64, 0));
        player.getInventory().setItem(0, new ItemStack(Items.OAK_PLANKS, 2));
        ChestBlockEntity nearChest = new ChestBlockEntity(new BlockPos(2, 64, 0));
        nearChest.setItem(0, new ItemStack(Items.OAK_PLANKS, args.length > 0 ? Integer.parseInt(args[0]) : 8));
        level.setBlockEntity(nearChest);
        ChestBlockEntity farChest = new ChestBlockEntity(new BlockPos(17, 64, 0));
        farChest.setItem(0, new ItemStack(Items.OAK_PLANKS, 16));
        level.setBlockEntity(farChest);
        PacketDistributor.connect(player);
        CraftingMenu menu = new CraftingMenu(1, player.getInventory());
        player.containerMenu = menu;

        BasicRecipeTransferHandler<AbstractContainerMenu, Object> handler = new BasicRecipeTransferHandler<>(
                new RecipeTransferHandlerHelper(),
                new BasicRecipeTransferInfo<>(CraftingMenu.class, 1, 9, 10, 36)
        );
        // A crafting table: planks in the top left two by two of the grid.
        List<IRecipeSlotView> inputs = new ArrayList<>();
        for (int i = 0; i < 9; i++) {
            boolean planks = i % 3 < 2 && i < 6;
            inputs.add(() -> planks ? Stream.of(new ItemStack(Items.OAK_PLANKS, 1)) : Stream.empty());
        }
        IRecipeSlotsView recipe = role -> role == RecipeIngredientRole.INPUT ? inputs : List.of();

        IRecipeTransferError check = transferRecipe(handler, menu, "crafting_table", recipe, player, false, false);
        if (check instanceof RecipeTransferHandlerHelper.MissingSlotsError missing) {
            System.out.println("check: " + missing.message().getString() + " on recipe inputs "
                    + missing.missingItemSlots().stream().map(inputs::indexOf).toList());
        } else {
            System.out.println("check: " + (check == null ? "transfer possible" : check.getType() + " error"));
        }
        transferRecipe(handler, menu, "crafting_table", recipe, player, false, true);
        System.out.println("grid: " + contents(menu.getSlot(1).container));
        System.out.println("near chest: " + contents(nearChest));
        System.out.println("far chest: " + contents(farChest));
        System.out.println("inventory: " + contents(player.getInventory()));
    }

    private static String contents(Container container) {
        List<String> stacks = new ArrayList<>();
        for (int slot = 0; slot < container.getContainerSize(); slot++) {
            if (!container.getItem(slot).isEmpty()) {
                stacks.add("slot " + slot + ": " + container.getItem(slot));
            }
        }
        return stacks.isEmpty() ? "empty" : String.join(", ", stacks);
    }
}
