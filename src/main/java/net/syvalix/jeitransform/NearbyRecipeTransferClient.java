/*
 * Decides on the client whether a JEI recipe transfer should draw ingredients from containers near
 * the player, and otherwise hands the transfer back to JEI's default handling. tryTransfer
 * validates the menu and recipe, then builds per-slot ingredient alternatives. It skips the case
 * the player's own inventory already covers, then looks up a cache of server availability answers
 * keyed by menu, slots, ingredients, inventory, slot contents, position and radius. Answers arrive
 * later through handleAvailabilityResponse and are matched by request id, so the first check for a
 * new key reports unavailable until the server replies. All state is static and shared, and it is
 * reset when the level or open menu changes.
 */
package net.syvalix.jeitransform;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mezz.jei.api.gui.ingredient.IRecipeSlotView;
import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.transfer.IRecipeTransferError;
import mezz.jei.api.recipe.transfer.IRecipeTransferHandlerHelper;
import mezz.jei.api.recipe.transfer.IRecipeTransferInfo;
import mezz.jei.library.transfer.BasicRecipeTransferHandler;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.neoforge.network.PacketDistributor;

@OnlyIn(Dist.CLIENT)
public final class NearbyRecipeTransferClient {
    /**
     * Nearby-container lookups are reused for fewer than this many game ticks, as long as the
     * level, block position and radius stay the same.
     */
    private static final long NEARBY_CONTAINER_CACHE_TICKS = 10L;
    /**
     * Minimum gap in game ticks between two availability requests for the same key; no request is
     * sent while one for that entry is still pending.
     */
    private static final long AVAILABILITY_RECHECK_TICKS = 20L;
    /**
     * When a new key arrives and the cache has reached this size, the whole cache is cleared
     * rather than single entries being evicted.
     */
    private static final int MAX_AVAILABILITY_CACHE_ENTRIES = 64;

    /**
     * Snapshot that getNearbyContainers uses to decide whether cachedNearbyContainers is still
     * valid; on a miss all five fields are rewritten together.
     */
    private static Level cachedLevel;
    private static long cachedGameTime = Long.MIN_VALUE;
    private static BlockPos cachedPlayerPosition;
    private static int cachedRadius;
    private static List<NearbyContainerSearch.LocatedContainer> cachedNearbyContainers = List.of();

    /**
     * Level and menu that the availability cache belongs to, compared by identity; a different one
     * clears both maps below.
     */
    private static Level availabilityLevel;
    private static AbstractContainerMenu availabilityMenu;
    private static int nextAvailabilityRequestId = 1;
    /**
     * Maps each key to its last known answer, while pendingAvailabilityRequests maps an in-flight
     * request id back to its key so a reply can find the entry.
     */
    private static final Map<AvailabilityKey, AvailabilityEntry> availabilityCache = new HashMap<>();
    private static final Map<Integer, AvailabilityKey> pendingAvailabilityRequests = new HashMap<>();

    private NearbyRecipeTransferClient() {
    }

    /**
     * Returns handled with no error when the nearby transfer can go ahead. It returns handled with
     * a missing-slots error when the server reported specific missing inputs, and fallback in
     * every other case, including any RuntimeException thrown along the way. With doTransfer false
     * it never sends a transfer, though it may still send an availability request.
     */
    public static TransferAttempt tryTransfer(
            AbstractContainerMenu menu,
            Object recipe,
            IRecipeSlotsView recipeSlotsView,
            Player player,
            boolean maxTransfer,
            boolean doTransfer,
            IRecipeTransferInfo<AbstractContainerMenu, Object> transferInfo,
            IRecipeTransferHandlerHelper transferHelper
    ) {
        // Only the menu the player currently has open is handled; any other menu takes the
        // fallback path.
        if (player == null || player.containerMenu != menu) {
            return TransferAttempt.fallback();
        }

        try {
            if (!transferInfo.canHandle(menu, recipe)) {
                return TransferAttempt.fallback();
            }

            List<Slot> recipeSlots = List.copyOf(transferInfo.getRecipeSlots(menu, recipe));
            List<Slot> inventorySlots = List.copyOf(transferInfo.getInventorySlots(menu, recipe));
            List<IRecipeSlotView> inputSlots = recipeSlotsView.getSlotViews(RecipeIngredientRole.INPUT);
            // Besides JEI's own checks, at least one recipe slot is required, and slot indices
            // must be non-negative and distinct because they are sent to the server as ids.
            if (!BasicRecipeTransferHandler.validateTransferInfo(transferInfo, menu, recipeSlots, inventorySlots)
                    || !BasicRecipeTransferHandler.validateRecipeView(transferInfo, menu, recipeSlots, inputSlots)
                    || recipeSlots.isEmpty()
                    || !hasUniqueSlotIds(recipeSlots)) {
                return TransferAttempt.fallback();
            }

            // Null means more input views than recipe slots, or no input with any item; both cases
            // fall back.
            List<List<ItemStack>> ingredients = getIngredients(recipeSlots.size(), inputSlots);
            if (ingredients == null) {
                return TransferAttempt.fallback();
            }
            // canCreatePlan with an empty container list tests the player's inventory alone; when
            // that is enough, nearby containers are not involved and fallback is returned.
            if (NearbyRecipeTransfer.canCreatePlan(player, recipeSlots, ingredients, List.of(), maxTransfer)) {
                return TransferAttempt.fallback();
            }

            // No containers within the configured radius means there is nothing extra to draw
            // from.
            List<NearbyContainerSearch.LocatedContainer> nearbyContainers = getNearbyContainers(player);
            if (nearbyContainers.isEmpty()) {
                return TransferAttempt.fallback();
            }

            // The key captures what the server's answer depends on as seen from here. A change in
            // inventory, slot contents, position or radius therefore yields a new key and a fresh
            // request instead of reusing an old answer.
            AvailabilityKey availabilityKey = AvailabilityKey.create(menu.containerId, recipeSlots, ingredients, player);
            AvailabilityEntry availability = getNearbyTransferAvailability(player, menu, availabilityKey);
            // An entry that is new or still waiting reads as unavailable with no missing indices,
            // which createMissingIngredientsAttempt turns into a fallback.
            if (!availability.available) {
                return createMissingIngredientsAttempt(availability, inputSlots, transferHelper);
            }

            if (doTransfer) {
                // Dropping the entry before sending means the next check after the transfer asks
                // the server again instead of using an answer from before items moved.
                invalidateAvailability(availabilityKey);
                List<Integer> recipeSlotIds = recipeSlots.stream().map(slot -> slot.index).toList();
                PacketDistributor.sendToServer(new RecipeTransferMessage(
                        menu.containerId,
                        recipeSlotIds,
                        ingredients,
                        maxTransfer
                ));
            }
            // A null error resolves to the shared SUCCESS instance.
            return TransferAttempt.handled(null);
        } catch (RuntimeException ignored) {
            return TransferAttempt.fallback();
        }
    }

    /**
     * Builds one alternatives list per recipe slot, in order, pairing input view i with recipe
     * slot i. For example, 9 recipe slots and 5 input views give 9 lists, the last 4 empty. Each
     * list keeps only non-empty stacks, at most MAX_ALTERNATIVES_PER_SLOT of them, stored as
     * copies with count 1 so the stacks JEI shows are not altered.
     */
    private static List<List<ItemStack>> getIngredients(int recipeSlotCount, List<IRecipeSlotView> inputSlots) {
        if (inputSlots.size() > recipeSlotCount) {
            return null;
        }

        List<List<ItemStack>> ingredients = new ArrayList<>(recipeSlotCount);
        boolean hasIngredient = false;
        for (int i = 0; i < recipeSlotCount; i++) {
            List<ItemStack> alternatives = i < inputSlots.size()
                    ? inputSlots.get(i).getItemStacks()
                    .filter(stack -> !stack.isEmpty())
                    .limit(RecipeTransferMessage.MAX_ALTERNATIVES_PER_SLOT)
                    .map(stack -> {
                        ItemStack copy = stack.copy();
                        copy.setCount(1);
                        return copy;
                    })
                    .toList()
                    : List.of();
            hasIngredient |= !alternatives.isEmpty();
            ingredients.add(alternatives);
        }
        // If every list is empty, the recipe has nothing to move.
        return hasIngredient ? ingredients : null;
    }

    /**
     * A negative index, or one already seen in the list, rejects the whole list; an empty list
     * passes.
     */
    private static boolean hasUniqueSlotIds(List<Slot> slots) {
        Set<Integer> ids = new HashSet<>();
        for (Slot slot : slots) {
            if (slot.index < 0 || !ids.add(slot.index)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Applies the server's reply to the waiting entry. Replies whose id is no longer pending,
     * because the cache was cleared or the key invalidated, are dropped.
     */
    public static void handleAvailabilityResponse(
            int requestId,
            boolean available,
            List<Integer> missingIngredientIndices
    ) {
        AvailabilityKey key = pendingAvailabilityRequests.remove(requestId);
        if (key == null) {
            return;
        }
        AvailabilityEntry entry = availabilityCache.get(key);
        // After a clear, the same key may map to a newer entry; only the entry still waiting on
        // this id takes the answer.
        if (entry == null || entry.pendingRequestId != requestId) {
            return;
        }
        // Zero marks no pending request, which lets getNearbyTransferAvailability schedule the
        // next recheck.
        entry.pendingRequestId = 0;
        entry.available = available;
        entry.missingIngredientIndices = List.copyOf(missingIngredientIndices);
    }

    /**
     * Returns the entry for the key, creating it if needed, and fires a new request when none is
     * pending and at least AVAILABILITY_RECHECK_TICKS have passed. A fresh entry has
     * lastRequestTime -20, so at game time 0 or later the gap is at least 20 and it is requested
     * at once. After a request at tick 100, the next one can go out from tick 120 once the reply
     * has arrived.
     */
    private static AvailabilityEntry getNearbyTransferAvailability(
            Player player,
            AbstractContainerMenu menu,
            AvailabilityKey key
    ) {
        resetAvailabilityCacheIfContextChanged(player, menu);
        AvailabilityEntry entry = availabilityCache.get(key);
        if (entry == null) {
            // Clearing also drops pending ids, so replies to requests made before the clear are
            // ignored.
            if (availabilityCache.size() >= MAX_AVAILABILITY_CACHE_ENTRIES) {
                clearAvailabilityCache();
            }
            entry = new AvailabilityEntry();
            availabilityCache.put(key, entry);
        }

        long gameTime = player.level().getGameTime();
        if (entry.pendingRequestId == 0 && gameTime - entry.lastRequestTime >= AVAILABILITY_RECHECK_TICKS) {
            requestAvailability(key, entry, gameTime);
        }
        return entry;
    }

    /**
     * Maps the server's missing indices, which are positions in inputSlots, to slot views for
     * JEI's missing-ingredient error. An index out of range, an empty list or a null helper gives
     * fallback instead of a partial error.
     */
    private static TransferAttempt createMissingIngredientsAttempt(
            AvailabilityEntry availability,
            List<IRecipeSlotView> inputSlots,
            IRecipeTransferHandlerHelper transferHelper
    ) {
        if (transferHelper == null || availability.missingIngredientIndices.isEmpty()) {
            return TransferAttempt.fallback();
        }
        List<IRecipeSlotView> missingSlots = new ArrayList<>(availability.missingIngredientIndices.size());
        for (int ingredientIndex : availability.missingIngredientIndices) {
            if (ingredientIndex < 0 || ingredientIndex >= inputSlots.size()) {
                return TransferAttempt.fallback();
            }
            missingSlots.add(inputSlots.get(ingredientIndex));
        }
        if (missingSlots.isEmpty()) {
            return TransferAttempt.fallback();
        }
        return TransferAttempt.handled(transferHelper.createUserErrorForMissingSlots(
                Component.translatable("jei.tooltip.error.recipe.transfer.missing"),
                missingSlots
        ));
    }

    /**
     * Identity comparison means a different menu object or level starts a new context, wiping all
     * answers and pending ids.
     */
    private static void resetAvailabilityCacheIfContextChanged(Player player, AbstractContainerMenu menu) {
        if (availabilityLevel == player.level() && availabilityMenu == menu) {
            return;
        }
        availabilityLevel = player.level();
        availabilityMenu = menu;
        clearAvailabilityCache();
    }

    /**
     * Records the id in both the entry and the pending map before sending. If sending throws, the
     * id is unregistered and the entry marked not pending, but lastRequestTime keeps the new time,
     * so the next attempt waits a full recheck interval.
     */
    private static void requestAvailability(AvailabilityKey key, AvailabilityEntry entry, long gameTime) {
        int requestId = nextAvailabilityRequestId();
        entry.pendingRequestId = requestId;
        entry.lastRequestTime = gameTime;
        pendingAvailabilityRequests.put(requestId, key);
        try {
            PacketDistributor.sendToServer(new RecipeAvailabilityRequestMessage(
                    requestId,
                    key.menuId(),
                    key.recipeSlotIds(),
                    key.ingredientsForRequest(),
                    false
            ));
        } catch (RuntimeException ignored) {
            pendingAvailabilityRequests.remove(requestId);
            entry.pendingRequestId = 0;
        }
    }

    /**
     * Hands out ids from 1 upward. When the counter steps past Integer.MAX_VALUE it wraps to a
     * negative value and is reset to 1, so ids stay positive as both message constructors require,
     * and 0 stays free to mean no pending request.
     */
    private static int nextAvailabilityRequestId() {
        int requestId = nextAvailabilityRequestId++;
        if (nextAvailabilityRequestId <= 0) {
            nextAvailabilityRequestId = 1;
        }
        return requestId;
    }

    /**
     * Removes the entry and its in-flight id, so a late reply for it is dropped by
     * handleAvailabilityResponse.
     */
    private static void invalidateAvailability(AvailabilityKey key) {
        AvailabilityEntry entry = availabilityCache.remove(key);
        if (entry != null && entry.pendingRequestId != 0) {
            pendingAvailabilityRequests.remove(entry.pendingRequestId);
        }
    }

    private static void clearAvailabilityCache() {
        availabilityCache.clear();
        pendingAvailabilityRequests.clear();
    }

    /**
     * Copies only the first PLAYER_INVENTORY_SLOT_COUNT slots, or fewer if the inventory is
     * smaller; the copies keep the key fixed when the live stacks change.
     */
    private static List<ItemStack> copyPlayerInventory(Player player) {
        int inventorySize = Math.min(NearbyRecipeTransfer.PLAYER_INVENTORY_SLOT_COUNT, player.getInventory().getContainerSize());
        List<ItemStack> inventory = new ArrayList<>(inventorySize);
        for (int i = 0; i < inventorySize; i++) {
            inventory.add(player.getInventory().getItem(i).copy());
        }
        return List.copyOf(inventory);
    }

    /**
     * Returns the cached list when the level is the same object, fewer than
     * NEARBY_CONTAINER_CACHE_TICKS ticks have passed, the radius setting is unchanged and the
     * player is on the same block; otherwise it searches again and stores a new snapshot. For
     * example, after a search at tick 200, a call at tick 209 from the same block reuses the list,
     * and a call at tick 210 searches again.
     */
    private static List<NearbyContainerSearch.LocatedContainer> getNearbyContainers(Player player) {
        Level level = player.level();
        BlockPos playerPosition = player.blockPosition();
        long gameTime = level.getGameTime();
        int radius = Config.containerSearchRadius;
        if (cachedLevel == level
                && gameTime - cachedGameTime < NEARBY_CONTAINER_CACHE_TICKS
                && cachedRadius == radius
                && playerPosition.equals(cachedPlayerPosition)) {
            return cachedNearbyContainers;
        }

        cachedLevel = level;
        cachedGameTime = gameTime;
        cachedRadius = radius;
        cachedPlayerPosition = playerPosition;
        cachedNearbyContainers = List.copyOf(NearbyContainerSearch.find(level, player));
        return cachedNearbyContainers;
    }

    /**
     * Record equality over all components; ItemStackListKey supplies item-aware equality for the
     * stack fields.
     */
    private record AvailabilityKey(
            int menuId,
            List<Integer> recipeSlotIds,
            List<ItemStackListKey> ingredients,
            ItemStackListKey playerInventory,
            ItemStackListKey recipeSlotContents,
            BlockPos playerPosition,
            int radius
    ) {
        private static AvailabilityKey create(int menuId, List<Slot> recipeSlots, List<List<ItemStack>> ingredients, Player player) {
            return new AvailabilityKey(
                    menuId,
                    recipeSlots.stream().map(slot -> slot.index).toList(),
                    ingredients.stream().map(ItemStackListKey::new).toList(),
                    new ItemStackListKey(copyPlayerInventory(player)),
                    new ItemStackListKey(recipeSlots.stream().map(slot -> slot.getItem().copy()).toList()),
                    player.blockPosition().immutable(),
                    Config.containerSearchRadius
            );
        }

        /**
         * Fresh copies go to the message so the key's own stacks are never shared with it.
         */
        private List<List<ItemStack>> ingredientsForRequest() {
            return ingredients.stream().map(ItemStackListKey::copyStacks).toList();
        }
    }

    /**
     * Gives a list of stacks value equality: two keys are equal when their sizes match and each
     * position has the same count, item and components.
     */
    private static final class ItemStackListKey {
        private final List<ItemStack> stacks;
        private final int hashCode;

        /**
         * Stacks are copied on entry so the key cannot change later. The hash is computed once
         * from item id and count only; equal keys always share these, so it stays consistent with
         * equals, while stacks differing only in components share a hash.
         */
        private ItemStackListKey(List<ItemStack> stacks) {
            this.stacks = stacks.stream().map(ItemStack::copy).toList();
            int hash = 1;
            for (ItemStack stack : this.stacks) {
                hash = 31 * hash + Item.getId(stack.getItem()) + stack.getCount();
            }
            this.hashCode = hash;
        }

        private List<ItemStack> copyStacks() {
            return stacks.stream().map(ItemStack::copy).toList();
        }

        @Override
        public boolean equals(Object object) {
            if (this == object) {
                return true;
            }
            if (!(object instanceof ItemStackListKey other) || stacks.size() != other.stacks.size()) {
                return false;
            }
            for (int i = 0; i < stacks.size(); i++) {
                ItemStack left = stacks.get(i);
                ItemStack right = other.stacks.get(i);
                if (left.getCount() != right.getCount() || !ItemStack.isSameItemSameComponents(left, right)) {
                    return false;
                }
            }
            return true;
        }

        @Override
        public int hashCode() {
            return hashCode;
        }
    }

    /**
     * Mutable per-key state: available and missingIngredientIndices hold the last reply, and
     * pendingRequestId is 0 when no request is in flight.
     */
    private static final class AvailabilityEntry {
        private boolean available;
        private List<Integer> missingIngredientIndices = List.of();
        /**
         * Starts one recheck interval in the past so the first lookup sends a request immediately.
         */
        private long lastRequestTime = -AVAILABILITY_RECHECK_TICKS;
        private int pendingRequestId;
    }

    /**
     * fallback returns handled false with no error; handled true with a null error means the
     * transfer is taken with nothing to report.
     */
    public record TransferAttempt(boolean handled, IRecipeTransferError error) {
        private static final TransferAttempt FALLBACK = new TransferAttempt(false, null);
        private static final TransferAttempt SUCCESS = new TransferAttempt(true, null);

        public static TransferAttempt fallback() {
            return FALLBACK;
        }

        public static TransferAttempt handled(IRecipeTransferError error) {
            return error == null ? SUCCESS : new TransferAttempt(true, error);
        }
    }
}
