/*
 * End-to-end tests that run the mod through JEI's basic transfer handler. Each test builds a world
 * with a player at 0,64,0, an open crafting menu with id 1, and chests set along the x axis only.
 * It then either calls transferRecipe through the example host or sends payloads to the server
 * directly. The counter jeiBodyRuns shows whether the mod answered the call itself (count
 * unchanged) or let JEI's own body run. Grid, chest and inventory counts read back afterwards pin
 * down the order items are taken in, the limits on messages and the search radius taken from the
 * config file.
 */
package net.syvalix.jeitransform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Stream;

import example.JeiTransformExample;
import mezz.jei.api.gui.ingredient.IRecipeSlotView;
import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.transfer.IRecipeTransferError;
import mezz.jei.library.transfer.BasicRecipeTransferHandler;
import mezz.jei.library.transfer.BasicRecipeTransferInfo;
import mezz.jei.library.transfer.RecipeTransferHandlerHelper;
import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JeiTransformTest {
    /**
     * A single plank as the only alternative for one ingredient, used to build raw transfer
     * messages.
     */
    private static final List<ItemStack> PLANKS = List.of(new ItemStack(Items.OAK_PLANKS, 1));

    @TempDir
    Path configDirectory;

    /**
     * JUnit makes a new instance for each test method, so every test starts with a fresh level,
     * player, menu and jeiBodyRuns of 0.
     */
    private final Level level = new Level();
    private final ServerPlayer player = new ServerPlayer(level, new BlockPos(0, 64, 0));
    /**
     * Menu id 1 matches the id sent in the messages below. Its slot layout fits the transfer info
     * used in transfer(): 9 recipe slots from index 1 and 36 inventory slots from index 10.
     */
    private final CraftingMenu menu = new CraftingMenu(1, player.getInventory());
    /**
     * Four inputs that each need one oak plank, so a full set is 4 planks.
     */
    private final IRecipeSlotsView fourPlanks = recipe(view(Items.OAK_PLANKS), view(Items.OAK_PLANKS),
            view(Items.OAK_PLANKS), view(Items.OAK_PLANKS));
    /**
     * Incremented only when JEI's own transferRecipe body runs. It stays at 0 when the mod's
     * injected code cancels the call and returns its own result.
     */
    private int jeiBodyRuns;

    /**
     * Runs before every test. Loading the mod writes the config file into the temporary folder and
     * sets Config.containerSearchRadius. Connecting the player lets payloads reach the server
     * side, and setting containerMenu makes the crafting menu the open one.
     */
    @BeforeEach
    void startGame() throws Exception {
        JeiTransformExample.loadMod(configDirectory);
        PacketDistributor.connect(player);
        player.containerMenu = menu;
    }

    @Test
    void loadRegistersPayloadsConfigAndMixin() throws Exception {
        // The default of 5 must be written to the file on first load, and the same 5 must be
        // copied into the static field.
        assertTrue(Files.readString(configDirectory.resolve("jei_transform-common.toml"))
                .contains("containerSearchRadius = 5"));
        assertEquals(5, Config.containerSearchRadius);
        // Two payload types go from client to server and the availability response goes the other
        // way.
        PayloadRegistrar.registration(RecipeTransferMessage.TYPE, PacketFlow.SERVERBOUND);
        PayloadRegistrar.registration(RecipeAvailabilityRequestMessage.TYPE, PacketFlow.SERVERBOUND);
        PayloadRegistrar.registration(RecipeAvailabilityResponseMessage.TYPE, PacketFlow.CLIENTBOUND);
        player.getInventory().setItem(0, planks(2));
        chest(2, planks(8));
        // 2 planks in the inventory plus 8 in the chest at x=2, inside radius 5, cover the 4
        // needed, so the check reports no error.
        assertNull(transfer(fourPlanks, false, false));
        // A null result with no JEI run shows that the injected code was applied and returned the
        // answer itself.
        assertEquals(0, jeiBodyRuns);
    }

    @Test
    void transferTakesInventoryThenContainersThenGridAndStowsDisplacedItems() throws Exception {
        player.getInventory().setItem(0, planks(2));
        ChestBlockEntity chest = chest(2, planks(8));
        grid().setItem(8, planks(1));
        // The check runs first, as JEI does, then the call with doTransfer true moves the items.
        assertNull(transfer(fourPlanks, false, false));
        assertNull(transfer(fourPlanks, false, true));
        // Trace: the 4 planks come from the inventory (2) and then the chest (2). The grid plank
        // in slot 8 is never used, so it is moved out and the other grid slots empty.
        assertEquals(List.of(1, 1, 1, 1, 0, 0, 0, 0, 0), counts(grid()));
        assertEquals(6, chest.getItem(0).getCount());
        // That 1 is the displaced grid plank, stowed into the inventory after the inventory's own
        // 2 planks were used up.
        assertEquals(1, count(player.getInventory(), Items.OAK_PLANKS));
        assertEquals(0, jeiBodyRuns);
    }

    @Test
    void maxTransferMovesEveryFullSet() throws Exception {
        player.getInventory().setItem(0, planks(2));
        ChestBlockEntity chest = chest(2, planks(9));
        // 2 + 9 = 11 planks make two full sets of 4. The inventory gives 2 and the chest gives 6,
        // so each grid slot gets 2 and the chest keeps 3.
        assertNull(transfer(fourPlanks, true, true));
        assertEquals(List.of(2, 2, 2, 2, 0, 0, 0, 0, 0), counts(grid()));
        assertEquals(3, chest.getItem(0).getCount());
    }

    @Test
    void maxTransferIsCappedByTheItemsStackLimit() throws Exception {
        ChestBlockEntity chest = chest(2, new ItemStack(Items.ENDER_PEARL, 16), new ItemStack(Items.ENDER_PEARL, 16));
        // 32 pearls are available for a one-pearl recipe, but a pearl stack holds at most 16, so a
        // max transfer puts 16 in grid slot 0 and leaves 16 in the chest.
        assertNull(transfer(recipe(view(Items.ENDER_PEARL)), true, true));
        assertEquals(16, grid().getItem(0).getCount());
        assertEquals(16, count(chest, Items.ENDER_PEARL));
    }

    @Test
    void checkIsHandledAndMovesNothing() throws Exception {
        player.getInventory().setItem(0, planks(2));
        ChestBlockEntity chest = chest(2, planks(8));
        // doTransfer false is only a check: it must be answered without JEI's body and without
        // moving anything.
        assertNull(transfer(fourPlanks, false, false));
        assertEquals(0, jeiBodyRuns);
        assertEquals(List.of(0, 0, 0, 0, 0, 0, 0, 0, 0), counts(grid()));
        assertEquals(8, chest.getItem(0).getCount());
        assertEquals(2, player.getInventory().getItem(0).getCount());
    }

    @Test
    void missingIngredientsAreMarkedOnTheirInputSlots() throws Exception {
        player.getInventory().setItem(0, planks(2));
        chest(2, planks(1));
        RecipeTransferHandlerHelper.MissingSlotsError error = assertInstanceOf(
                RecipeTransferHandlerHelper.MissingSlotsError.class, transfer(fourPlanks, false, false));
        assertEquals("jei.tooltip.error.recipe.transfer.missing", error.message().getString());
        // 2 + 1 = 3 planks fill inputs 0 to 2 in order, so only the fourth input (index 3) is
        // reported missing. The error still comes from the mod, since jeiBodyRuns stays 0.
        assertEquals(List.of(fourPlanks.getSlotViews(RecipeIngredientRole.INPUT).get(3)), error.missingItemSlots());
        assertEquals(0, jeiBodyRuns);
    }

    @Test
    void jeiTransfersWhenNearbyContainersCannotHelp() throws Exception {
        player.getInventory().setItem(0, planks(2));
        // A chest at radius + 1 lies outside the search cube, so the mod leaves the call to JEI.
        chest(Config.containerSearchRadius + 1, planks(8));
        transfer(fourPlanks, false, false);
        assertEquals(1, jeiBodyRuns, "no container near");

        chest(2, planks(8));
        level.setGameTime(10);
        // The open menu now differs from the menu passed in, so the mod again leaves the call to
        // JEI.
        player.containerMenu = new TestMenu();
        transfer(fourPlanks, false, false);
        assertEquals(2, jeiBodyRuns, "menu not the open one");

        player.containerMenu = menu;
        // This transfer info is for TestMenu, not the crafting menu passed in, so the mod does not
        // handle it.
        JeiTransformExample.transferRecipe(handler(new BasicRecipeTransferInfo<>(TestMenu.class, 1, 9, 10, 36)),
                menu, "recipe", fourPlanks, player, false, false);
        assertEquals(3, jeiBodyRuns, "transfer info can't handle the recipe");

        // With 4 planks in the inventory no container is needed, so JEI's own body does the
        // transfer and fills the first four grid slots.
        player.getInventory().setItem(0, planks(4));
        assertNull(transfer(fourPlanks, false, true));
        assertEquals(4, jeiBodyRuns, "inventory alone covers the recipe");
        assertEquals(List.of(1, 1, 1, 1, 0, 0, 0, 0, 0), counts(grid()));
    }

    @Test
    void searchRadiusComesFromTheConfigFile() throws Exception {
        // Overwrites the file written by startGame; reloading must pick up radius 2.
        Files.writeString(configDirectory.resolve("jei_transform-common.toml"), "containerSearchRadius = 2\n");
        JeiTransformExample.loadMod(configDirectory);
        chest(2, planks(8));
        chest(-3, planks(8));
        // The bound is inclusive: x=2 is exactly on the radius and found, while x=-3 is one block
        // beyond and left out.
        assertEquals(List.of(new BlockPos(2, 64, 0)),
                NearbyContainerSearch.find(level, player).stream().map(NearbyContainerSearch.LocatedContainer::pos).toList());
    }

    @Test
    void serverIgnoresStaleOrForgedRequests() {
        player.getInventory().setItem(0, planks(2));
        ChestBlockEntity chest = chest(2, planks(8));
        List<List<ItemStack>> ingredients = List.of(PLANKS, PLANKS, PLANKS, PLANKS);
        // Each slot list must be rejected. 46 is past the last slot (1 result + 9 grid + 36
        // inventory = 46 slots, 0 to 45), 1 appears twice, 10 is an inventory slot, and 0 is the
        // result slot.
        for (List<Integer> slotIds : List.of(List.of(1, 2, 3, 46), List.of(1, 1, 2, 3), List.of(1, 2, 3, 10), List.of(0, 1, 2, 3))) {
            PacketDistributor.sendToServer(new RecipeTransferMessage(1, slotIds, ingredients, false));
        }
        // Menu id 2 does not match the open crafting menu, which has id 1.
        PacketDistributor.sendToServer(new RecipeTransferMessage(2, List.of(1, 2, 3, 4), ingredients, false));
        // Sticks in the result slot show whether a request naming slot 0 with an empty ingredient
        // list would touch it.
        menu.getSlot(0).set(new ItemStack(Items.STICK, 4));
        PacketDistributor.sendToServer(new RecipeTransferMessage(1, List.of(0, 1, 2, 3, 4),
                List.of(List.of(), PLANKS, PLANKS, PLANKS, PLANKS), false));
        assertEquals(4, menu.getSlot(0).getItem().getCount(), "the result slot is no recipe slot");
        assertEquals(List.of(0, 0, 0, 0, 0, 0, 0, 0, 0), counts(grid()));
        assertEquals(8, chest.getItem(0).getCount());

        RecipeTransferMessage request = new RecipeTransferMessage(1, List.of(1, 2, 3, 4), ingredients, false);
        for (int check = 0; check < 4; check++) {
            // Four availability checks in one game tick are answered, the fifth is refused, and
            // moving the game time to a new tick allows checks again.
            assertTrue(NearbyRecipeTransfer.getServerAvailability(request, player).available());
        }
        assertFalse(NearbyRecipeTransfer.getServerAvailability(request, player).available(), "fifth check in a tick");
        level.setGameTime(1);
        assertTrue(NearbyRecipeTransfer.getServerAvailability(request, player).available());
    }

    @Test
    void sourceChangedAfterPlanningAbortsWithNothingMoved() {
        player.getInventory().setItem(0, planks(1));
        ChestBlockEntity chest = chest(2, planks(1));
        SimpleContainer grid = new SimpleContainer(2);
        // Slot 1's override empties the chest in the middle of the request. The server must notice
        // that the chest no longer holds what was planned and move nothing.
        player.containerMenu = new TestMenu(new Slot(grid, 0), new Slot(grid, 1) {
            @Override
            public int getMaxStackSize() {
                // Read only while planning: the chest is emptied between planning and moving.
                chest.setItem(0, ItemStack.EMPTY);
                return super.getMaxStackSize();
            }
        });
        PacketDistributor.sendToServer(new RecipeTransferMessage(2, List.of(0, 1), List.of(PLANKS, PLANKS), false));
        // Nothing was moved, not even the inventory plank that was still present, so the transfer
        // is aborted whole rather than partly done.
        assertEquals(List.of(0, 0), counts(grid));
        assertEquals(1, player.getInventory().getItem(0).getCount());
    }

    @Test
    void competingIngredientsLeaveTheSharedSourceToTheOneThatNeedsIt() throws Exception {
        player.getInventory().setItem(0, planks(1));
        chest(2, new ItemStack(Items.STICK, 1), new ItemStack(Items.ENDER_PEARL, 1));
        // The pearl goes first; then the plank, taken by the first input, must pass to the second.
        assertNull(transfer(recipe(view(Items.OAK_PLANKS, Items.STICK), view(Items.OAK_PLANKS, Items.ENDER_PEARL),
                view(Items.ENDER_PEARL)), false, true));
        assertEquals(List.of(Items.STICK, Items.OAK_PLANKS, Items.ENDER_PEARL),
                List.of(grid().getItem(0).getItem(), grid().getItem(1).getItem(), grid().getItem(2).getItem()));
    }

    @Test
    void displacedGridItemsAreDroppedWhenTheInventoryIsFull() throws Exception {
        // 36 stacks of 16 pearls fill every main inventory slot to the pearl limit, leaving no
        // room for a displaced item.
        for (int slot = 0; slot < 36; slot++) {
            player.getInventory().setItem(slot, new ItemStack(Items.ENDER_PEARL, 16));
        }
        chest(2, planks(4));
        grid().setItem(8, new ItemStack(Items.STICK, 1));
        assertNull(transfer(fourPlanks, false, true));
        assertEquals(List.of(1, 1, 1, 1, 0, 0, 0, 0, 0), counts(grid()));
        // With no room in the inventory, the stick moved out of grid slot 8 is dropped by the
        // player instead.
        assertEquals(Items.STICK, player.droppedItems.get(0).getItem());
    }

    @Test
    void clientDropsStaleAnswersAndAsksAgainOnlyAfterTwentyTicks() throws Exception {
        player.getInventory().setItem(0, planks(2));
        ChestBlockEntity chest = chest(2, planks(8));
        // This check stores a positive answer. The chest is then emptied so that a fresh answer
        // would differ.
        assertNull(transfer(fourPlanks, false, false));
        chest.setItem(0, ItemStack.EMPTY);
        // None of these 999 unrequested negative answers may replace the stored one.
        for (int requestId = 1; requestId < 1000; requestId++) {
            PacketDistributor.sendToPlayer(player, new RecipeAvailabilityResponseMessage(requestId, false, List.of(0)));
        }
        // The stored answer is still used at tick 19 and asked for again from tick 20, when the
        // emptied chest leaves only 2 of 4 planks.
        level.setGameTime(19);
        assertNull(transfer(fourPlanks, false, false), "answer kept until twenty ticks pass");
        level.setGameTime(20);
        assertInstanceOf(RecipeTransferHandlerHelper.MissingSlotsError.class, transfer(fourPlanks, false, false));
    }

    @Test
    void payloadsCrossTheWireAndForgedValuesAreRefused() {
        // The second ingredient has no alternatives, and decoding must keep it as an empty list.
        RecipeTransferMessage transfer = new RecipeTransferMessage(3, List.of(1, 2), List.of(PLANKS, List.of()), true);
        RecipeTransferMessage decoded = RecipeTransferMessage.STREAM_CODEC.decode(encode(buffer ->
                RecipeTransferMessage.STREAM_CODEC.encode(buffer, transfer)));
        assertEquals(List.of(3, List.of(1, 2), 1, 0, true), List.of(decoded.menuId(), decoded.recipeSlotIds(),
                decoded.ingredients().get(0).get(0).getCount(), decoded.ingredients().get(1).size(), decoded.maxTransfer()));
        RecipeAvailabilityRequestMessage request = RecipeAvailabilityRequestMessage.STREAM_CODEC.decode(encode(buffer ->
                RecipeAvailabilityRequestMessage.STREAM_CODEC.encode(buffer, new RecipeAvailabilityRequestMessage(7, 3, List.of(1), List.of(PLANKS), false))));
        assertEquals(List.of(7, 3, Items.OAK_PLANKS), List.of(request.requestId(), request.transferRequest().menuId(),
                request.transferRequest().ingredients().get(0).get(0).getItem()));
        RecipeAvailabilityResponseMessage response = RecipeAvailabilityResponseMessage.STREAM_CODEC.decode(encode(buffer ->
                RecipeAvailabilityResponseMessage.STREAM_CODEC.encode(buffer, new RecipeAvailabilityResponseMessage(7, false, List.of(0, 63)))));
        assertEquals(List.of(7, false, List.of(0, 63)), List.of(response.requestId(), response.available(), response.missingIngredientIndices()));

        // Slot counts of 65 and -1 must make decoding throw.
        for (int forgedSlotCount : new int[] {65, -1}) {
            assertThrows(IllegalArgumentException.class, () -> RecipeTransferMessage.STREAM_CODEC.decode(encode(buffer -> {
                buffer.writeVarInt(1).writeVarInt(0).writeVarInt(forgedSlotCount);
            })));
        }
        // 257 alternatives for one ingredient must be refused.
        assertThrows(IllegalArgumentException.class, () -> RecipeTransferMessage.STREAM_CODEC.decode(encode(buffer -> {
            buffer.writeVarInt(1).writeVarInt(1).writeVarInt(1).writeVarInt(1).writeVarInt(257);
        })), "too many alternatives");
        // Two slot ids with a single ingredient list must be refused.
        assertThrows(IllegalArgumentException.class, () -> RecipeTransferMessage.STREAM_CODEC.decode(encode(buffer -> {
            buffer.writeVarInt(1).writeVarInt(2).writeVarInt(1).writeVarInt(2).writeVarInt(1).writeVarInt(0).writeBoolean(false);
        })), "slot and ingredient counts differ");
        // Request id 0 must be refused.
        assertThrows(IllegalArgumentException.class, () -> RecipeAvailabilityRequestMessage.STREAM_CODEC.decode(encode(buffer -> {
            buffer.writeVarInt(0);
            RecipeTransferMessage.STREAM_CODEC.encode(buffer, transfer);
        })), "request id 0");
        // Missing index 64 is refused while 63 passed above, so indices stop at 63.
        assertThrows(IllegalArgumentException.class, () -> RecipeAvailabilityResponseMessage.STREAM_CODEC.decode(encode(buffer -> {
            buffer.writeVarInt(1).writeBoolean(false);
            buffer.writeVarInt(1).writeVarInt(64);
        })), "missing index 64");
    }

    /**
     * The buffer is returned as written, so decode reads it back from the first byte.
     */
    private RegistryFriendlyByteBuf encode(Consumer<RegistryFriendlyByteBuf> writer) {
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf();
        writer.accept(buffer);
        return buffer;
    }

    /**
     * Always passes the crafting menu field and crafting transfer info. Tests change
     * player.containerMenu, not this argument.
     */
    private IRecipeTransferError transfer(IRecipeSlotsView recipe, boolean maxTransfer, boolean doTransfer) throws Exception {
        return JeiTransformExample.transferRecipe(handler(new BasicRecipeTransferInfo<>(CraftingMenu.class, 1, 9, 10, 36)),
                menu, "recipe", recipe, player, maxTransfer, doTransfer);
    }

    /**
     * JEI's handler, counting the runs of its own transferRecipe body.
     */
    private BasicRecipeTransferHandler<AbstractContainerMenu, Object> handler(BasicRecipeTransferInfo<AbstractContainerMenu, Object> info) {
        // Counts each call, then runs JEI's unchanged body.
        return new BasicRecipeTransferHandler<>(new RecipeTransferHandlerHelper(), info) {
            @Override
            public IRecipeTransferError transferRecipe(AbstractContainerMenu container, Object recipe, IRecipeSlotsView view,
                                                       Player player, boolean maxTransfer, boolean doTransfer) {
                jeiBodyRuns++;
                return super.transferRecipe(container, recipe, view, player, maxTransfer, doTransfer);
            }
        };
    }

    private static IRecipeSlotView view(Item... alternatives) {
        // Builds a new stream on each call, since one Java stream can be read only once. Each
        // alternative is a one-item stack.
        return () -> Stream.of(alternatives).map(item -> new ItemStack(item, 1));
    }

    private static IRecipeSlotsView recipe(IRecipeSlotView... inputs) {
        List<IRecipeSlotView> views = List.of(inputs);
        // Every input view is returned for the INPUT role and an empty list for any other role.
        return role -> role == RecipeIngredientRole.INPUT ? views : List.of();
    }

    private static ItemStack planks(int count) {
        return new ItemStack(Items.OAK_PLANKS, count);
    }

    /**
     * Places a chest at (x, 64, 0), level with the player, so x alone is its distance on the only
     * axis that differs. Stacks fill slots from 0.
     */
    private ChestBlockEntity chest(int x, ItemStack... stacks) {
        ChestBlockEntity chest = new ChestBlockEntity(new BlockPos(x, 64, 0));
        for (int slot = 0; slot < stacks.length; slot++) {
            chest.setItem(slot, stacks[slot]);
        }
        level.setBlockEntity(chest);
        return chest;
    }

    private Container grid() {
        // Menu slot 1 is the first grid slot. Its container is the whole 3 by 3 grid, so counts()
        // lists its 9 slots in order.
        return menu.getSlot(1).container;
    }

    private static List<Integer> counts(Container container) {
        // One count per slot, with 0 for an empty slot.
        return Stream.iterate(0, slot -> slot < container.getContainerSize(), slot -> slot + 1)
                .map(slot -> container.getItem(slot).getCount()).toList();
    }

    private static int count(Container container, Item item) {
        return Stream.iterate(0, slot -> slot < container.getContainerSize(), slot -> slot + 1)
                .map(container::getItem).filter(stack -> stack.getItem() == item).mapToInt(ItemStack::getCount).sum();
    }

    /**
     * A menu other than the crafting one, with menu id 2.
     */
    private static final class TestMenu extends AbstractContainerMenu {
        /**
         * Id 2 makes this menu differ from the crafting menu, which has id 1.
         */
        private TestMenu(Slot... slots) {
            super(2);
            for (Slot slot : slots) {
                addSlot(slot);
            }
        }
    }
}
