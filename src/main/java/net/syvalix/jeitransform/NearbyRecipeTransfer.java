/*
 * Handles server-side recipe transfer requests, filling a menu's recipe slots with items from the
 * first 36 player inventory slots, from nearby containers and from the recipe slots themselves. A
 * request is checked against the player's open menu, and every source slot is snapshotted once.
 * From that snapshot a plan is built: each ingredient is matched to a source stack, the number of
 * sets is worked out, and each source is assigned an exact amount. Executing the plan first
 * rechecks the live inventories, then extracts, places and returns leftovers. Availability queries
 * share a per-player, per-tick budget kept in a static map.
 */
package net.syvalix.jeitransform;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public final class NearbyRecipeTransfer {
    /**
     * Only player inventory slots below this index are scanned as sources, so any slot past it is
     * never drawn from.
     */
    public static final int PLAYER_INVENTORY_SLOT_COUNT = 36;
    /**
     * Once a player has made this many availability checks in one game tick, later checks in that
     * tick return not-available with no missing indices. No plan is computed for them.
     */
    private static final int MAX_AVAILABILITY_CHECKS_PER_TICK = 4;

    /**
     * Keys are held weakly, so a player's budget entry can be collected once the player object is
     * no longer referenced elsewhere. The map is a plain WeakHashMap with no locking.
     */
    private static final Map<ServerPlayer, AvailabilityCheckBudget> availabilityCheckBudgets = new WeakHashMap<>();

    private NearbyRecipeTransfer() {
    }

    /**
     * Builds a full plan and keeps only the yes/no answer. It is false on mismatched list sizes,
     * on unmatched ingredients, or when slot limits rule out the set count.
     */
    static boolean canCreatePlan(
            Player player,
            List<Slot> recipeSlots,
            List<List<ItemStack>> ingredients,
            List<NearbyContainerSearch.LocatedContainer> nearbyContainers,
            boolean maxTransfer
    ) {
        return createPlan(player, recipeSlots, ingredients, nearbyContainers, maxTransfer) != null;
    }

    /**
     * Every failure is silent: a stale menu id, bad slot ids or no possible plan all end without
     * touching any inventory.
     */
    public static void handleServer(RecipeTransferMessage message, ServerPlayer player) {
        ServerTransferContext context = createServerTransferContext(message, player);
        if (context == null || context.plan() == null) {
            return;
        }

        executePlan(player, context.menu(), context.plan());
    }

    /**
     * The budget is spent before any validation, so even invalid requests count toward the
     * per-tick limit. The missing list can be empty while available is false: every ingredient may
     * be matchable and yet the plan can still fail, for example on a slot's stack limit.
     */
    static ServerAvailability getServerAvailability(RecipeTransferMessage message, ServerPlayer player) {
        if (!tryConsumeAvailabilityCheck(player)) {
            return new ServerAvailability(false, List.of());
        }

        ServerTransferContext context = createServerTransferContext(message, player);
        if (context == null) {
            return new ServerAvailability(false, List.of());
        }
        if (context.plan() != null) {
            return new ServerAvailability(true, List.of());
        }

        return new ServerAvailability(false, findMissingIngredientIndices(context.sources(), context.ingredients()));
    }

    /**
     * Returns null when the menu id is not the player's open menu. It also returns null when a
     * slot id is out of range or repeated, when the slot and ingredient counts differ, or when
     * there are no slots. Otherwise the context carries a plan that may itself be null.
     */
    private static ServerTransferContext createServerTransferContext(RecipeTransferMessage message, ServerPlayer player) {
        AbstractContainerMenu menu = player.containerMenu;
        if (menu == null || menu.containerId != message.menuId()) {
            return null;
        }

        List<Slot> recipeSlots = new ArrayList<>(message.recipeSlotIds().size());
        Set<Integer> seenSlotIds = new HashSet<>();
        for (int slotId : message.recipeSlotIds()) {
            // A repeated id would aim two ingredients at one slot, so the whole request is
            // rejected rather than deduplicated.
            if (slotId < 0 || slotId >= menu.slots.size() || !seenSlotIds.add(slotId)) {
                return null;
            }
            recipeSlots.add(menu.getSlot(slotId));
        }
        if (recipeSlots.size() != message.ingredients().size() || recipeSlots.isEmpty()) {
            return null;
        }
        if (!areValidRecipeSlots(player, recipeSlots, message.ingredients())) {
            return null;
        }

        List<NearbyContainerSearch.LocatedContainer> nearbyContainers = NearbyContainerSearch.find(player.level(), player);
        // One snapshot feeds both the plan and, when the plan fails, the missing-ingredient
        // search, so both see the same item counts.
        List<AvailableSource> sources = snapshotSources(player, recipeSlots, nearbyContainers);
        TransferPlan plan = createPlanWithSources(player, recipeSlots, message.ingredients(), sources, message.maxTransfer());
        return new ServerTransferContext(menu, message.ingredients(), sources, plan);
    }

    /**
     * The counter resets whenever the stored tick differs from the current game time. Example:
     * four calls in tick 100 succeed, a fifth in tick 100 fails, and the first call in tick 101
     * resets the count to 0 and succeeds.
     */
    private static boolean tryConsumeAvailabilityCheck(ServerPlayer player) {
        long gameTime = player.level().getGameTime();
        AvailabilityCheckBudget budget = availabilityCheckBudgets.computeIfAbsent(player, ignored -> new AvailabilityCheckBudget());
        if (budget.gameTime != gameTime) {
            budget.gameTime = gameTime;
            budget.checkCount = 0;
        }
        if (budget.checkCount >= MAX_AVAILABILITY_CHECKS_PER_TICK) {
            return false;
        }
        budget.checkCount++;
        return true;
    }

    /**
     * Recipe slots must not be in the player inventory, which is also a source. They must allow
     * pickup and accept at least one alternative; with no alternatives the slot must accept its
     * own item, which keeps out output slots such as the crafting result.
     */
    private static boolean areValidRecipeSlots(Player player, List<Slot> recipeSlots, List<List<ItemStack>> ingredients) {
        Container playerInventory = player.getInventory();
        for (int i = 0; i < recipeSlots.size(); i++) {
            Slot slot = recipeSlots.get(i);
            if (slot.container == playerInventory || !slot.mayPickup(player)) {
                return false;
            }

            List<ItemStack> alternatives = ingredients.get(i);
            // An ingredient with no alternatives means the slot should end up empty, so only its
            // current item is tested against mayPlace.
            if (alternatives.isEmpty() ? !slot.mayPlace(slot.getItem()) : alternatives.stream().noneMatch(slot::mayPlace)) {
                return false;
            }
        }

        return true;
    }

    private static TransferPlan createPlan(
            Player player,
            List<Slot> recipeSlots,
            List<List<ItemStack>> ingredients,
            List<NearbyContainerSearch.LocatedContainer> nearbyContainers,
            boolean maxTransfer
    ) {
        // The server path checks sizes earlier, but this path is also reached from canCreatePlan
        // with lists it has not checked.
        if (recipeSlots.size() != ingredients.size()) {
            return null;
        }

        List<AvailableSource> sources = snapshotSources(player, recipeSlots, nearbyContainers);
        return createPlanWithSources(player, recipeSlots, ingredients, sources, maxTransfer);
    }

    private static TransferPlan createPlanWithSources(
            Player player,
            List<Slot> recipeSlots,
            List<List<ItemStack>> ingredients,
            List<AvailableSource> sources,
            boolean maxTransfer
    ) {
        if (recipeSlots.size() != ingredients.size()) {
            return null;
        }

        // Holds one count-1 stack per ingredient, or EMPTY where the ingredient has no
        // alternatives. It is null when any ingredient cannot be matched to a source.
        ItemStack[] selectedStacks = selectIngredientStacks(sources, ingredients);
        if (selectedStacks == null) {
            return null;
        }

        int setCount = 1;
        if (maxTransfer) {
            // Without max transfer exactly one set is placed. With it, the count is the largest
            // that the available items and every target slot allow.
            setCount = calculateMaxSetCount(sources, selectedStacks, recipeSlots);
            if (setCount < 1) {
                return null;
            }
        }

        List<ItemStack> targetStacks = new ArrayList<>(selectedStacks.length);
        for (int i = 0; i < selectedStacks.length; i++) {
            ItemStack selected = selectedStacks[i];
            if (selected.isEmpty()) {
                targetStacks.add(ItemStack.EMPTY);
                continue;
            }

            Slot targetSlot = recipeSlots.get(i);
            // The slot's general limit and its item-specific limit both apply. The item's own max
            // stack size is checked too. Example: a set count of 32 for an item whose max stack
            // size is 16 rejects the plan.
            int slotLimit = Math.min(targetSlot.getMaxStackSize(), targetSlot.getMaxStackSize(selected));
            if (!targetSlot.mayPickup(player) || !targetSlot.mayPlace(selected) || setCount > slotLimit
                    || setCount > selected.getMaxStackSize()) {
                return null;
            }

            ItemStack targetStack = selected.copy();
            targetStack.setCount(setCount);
            targetStacks.add(targetStack);
        }

        // Matching only showed that each ingredient has a source. This step fixes how many items
        // to take from which source for setCount sets.
        List<SourceUse> sourceUses = allocateSources(sources, selectedStacks, setCount, ingredients);
        if (sourceUses == null) {
            return null;
        }

        return new TransferPlan(recipeSlots, targetStacks, sourceUses);
    }

    /**
     * Sources are listed as player inventory first, then nearby containers in search order, then
     * the recipe slots' own containers. Matching and allocation both scan this list from the
     * front, so player items are used first and items already in the recipe slots are used last.
     */
    private static List<AvailableSource> snapshotSources(
            Player player,
            List<Slot> recipeSlots,
            List<NearbyContainerSearch.LocatedContainer> nearbyContainers
    ) {
        List<AvailableSource> sources = new ArrayList<>();
        // Keyed by each inventory's identityKey with reference equality. The same slot reached
        // through two wrappers, such as a container that is both nearby and the recipe container,
        // therefore becomes one source.
        Map<Object, Set<Integer>> seenSources = new IdentityHashMap<>();

        NearbyContainerSearch.LocatedInventory playerInventory =
                new NearbyContainerSearch.ContainerInventory(player.getInventory());
        int playerInventorySize = Math.min(PLAYER_INVENTORY_SLOT_COUNT, playerInventory.getSlots());
        for (int slot = 0; slot < playerInventorySize; slot++) {
            addSource(sources, seenSources, playerInventory, slot);
        }

        for (NearbyContainerSearch.LocatedContainer locatedContainer : nearbyContainers) {
            NearbyContainerSearch.LocatedInventory inventory = locatedContainer.inventory();
            for (int slot = 0; slot < inventory.getSlots(); slot++) {
                addSource(sources, seenSources, inventory, slot);
            }
        }

        // Recipe slots that share a container share one wrapper. getContainerSlot gives the index
        // inside that container, not the menu slot id.
        Map<Container, NearbyContainerSearch.LocatedInventory> recipeContainers = new IdentityHashMap<>();
        for (Slot recipeSlot : recipeSlots) {
            NearbyContainerSearch.LocatedInventory inventory =
                    recipeContainers.computeIfAbsent(
                            recipeSlot.container,
                            NearbyContainerSearch.ContainerInventory::new
                    );
            addSource(sources, seenSources, inventory, recipeSlot.getContainerSlot());
        }

        return sources;
    }

    private static void addSource(
            List<AvailableSource> sources,
            Map<Object, Set<Integer>> seenSources,
            NearbyContainerSearch.LocatedInventory inventory,
            int slot
    ) {
        if (inventory == null || slot < 0 || slot >= inventory.getSlots()) {
            return;
        }

        Set<Integer> seenSlots = seenSources.computeIfAbsent(inventory.identityKey(), ignored -> new HashSet<>());
        if (!seenSlots.add(slot)) {
            return;
        }

        ItemStack stack = inventory.getStackInSlot(slot);
        if (!stack.isEmpty()) {
            // The snapshot is a copy, so the plan compares against the contents at scan time.
            // executePlan later checks the live stack against it. Empty slots never become
            // sources.
            sources.add(new AvailableSource(new Source(inventory, slot, stack.copy())));
        }
    }

    /**
     * This is a bipartite matching in which a source with count n can serve up to n ingredients,
     * one item each. It returns null if no ingredient has alternatives or if any ingredient stays
     * unassigned.
     */
    private static ItemStack[] selectIngredientStacks(List<AvailableSource> sources, List<List<ItemStack>> ingredients) {
        ItemStack[] selectedStacks = new ItemStack[ingredients.size()];
        for (int i = 0; i < selectedStacks.length; i++) {
            selectedStacks[i] = ItemStack.EMPTY;
        }

        List<Integer> ingredientOrder = getIngredientOrder(sources, ingredients);
        if (ingredientOrder.isEmpty()) {
            return null;
        }

        Map<AvailableSource, List<Integer>> assignments = new IdentityHashMap<>();
        for (int ingredientIndex : ingredientOrder) {
            // Each ingredient starts its augmenting search with a fresh visited set. A failed
            // search leaves the earlier assignments as they were.
            if (!assignIngredient(ingredientIndex, ingredients, sources, assignments, Collections.newSetFromMap(new IdentityHashMap<>()))) {
                return null;
            }
        }

        for (Map.Entry<AvailableSource, List<Integer>> entry : assignments.entrySet()) {
            for (int ingredientIndex : entry.getValue()) {
                // The selected stack copies the source's snapshot rather than the listed
                // alternative, so it carries the source's exact item and components.
                ItemStack selected = entry.getKey().snapshot.copy();
                selected.setCount(1);
                selectedStacks[ingredientIndex] = selected;
            }
        }

        return selectedStacks;
    }

    private static List<Integer> getIngredientOrder(List<AvailableSource> sources, List<List<ItemStack>> ingredients) {
        List<Integer> ingredientOrder = new ArrayList<>();
        for (int i = 0; i < ingredients.size(); i++) {
            if (!ingredients.get(i).isEmpty()) {
                ingredientOrder.add(i);
            }
        }

        // Ingredients with the fewest matching sources go first, so scarce sources are claimed by
        // the most constrained ingredients. List.sort is stable, so ties keep index order.
        ingredientOrder.sort((left, right) -> Integer.compare(
                matchingSourceCount(sources, ingredients.get(left)),
                matchingSourceCount(sources, ingredients.get(right))
        ));
        return ingredientOrder;
    }

    /**
     * Runs the same matching as plan selection but keeps going past failures. It collects each
     * ingredient that cannot be placed, in assignment order rather than index order.
     */
    private static List<Integer> findMissingIngredientIndices(List<AvailableSource> sources, List<List<ItemStack>> ingredients) {
        List<Integer> ingredientOrder = getIngredientOrder(sources, ingredients);
        if (ingredientOrder.isEmpty()) {
            return List.of();
        }

        Map<AvailableSource, List<Integer>> assignments = new IdentityHashMap<>();
        List<Integer> missingIngredientIndices = new ArrayList<>();
        for (int ingredientIndex : ingredientOrder) {
            if (!assignIngredient(ingredientIndex, ingredients, sources, assignments, Collections.newSetFromMap(new IdentityHashMap<>()))) {
                missingIngredientIndices.add(ingredientIndex);
            }
        }

        return List.copyOf(missingIngredientIndices);
    }

    private static int matchingSourceCount(List<AvailableSource> sources, List<ItemStack> alternatives) {
        int count = 0;
        for (AvailableSource source : sources) {
            if (matches(source.snapshot, alternatives)) {
                count++;
            }
        }
        return count;
    }

    /**
     * It first tries a matching source with spare capacity, meaning fewer assignees than its
     * count. If the source is full, it moves each current assignee to another source and takes its
     * place, undoing the move if that fails. Example: source A has one item matching ingredients 0
     * and 1, and B matches only 0. Ingredient 0 takes A, then 1 displaces it and 0 moves to B.
     */
    private static boolean assignIngredient(
            int ingredientIndex,
            List<List<ItemStack>> ingredients,
            List<AvailableSource> sources,
            Map<AvailableSource, List<Integer>> assignments,
            Set<AvailableSource> visitedSources
    ) {
        for (AvailableSource source : sources) {
            // The visited set is shared through the recursion, so no source is tried twice in one
            // search. This keeps the depth bounded by the number of sources.
            if (!matches(source.snapshot, ingredients.get(ingredientIndex)) || !visitedSources.add(source)) {
                continue;
            }

            List<Integer> assignedIngredients = assignments.computeIfAbsent(source, ignored -> new ArrayList<>());
            if (assignedIngredients.size() < source.snapshot.getCount()) {
                assignedIngredients.add(ingredientIndex);
                return true;
            }

            for (int i = 0; i < assignedIngredients.size(); i++) {
                int displacedIngredient = assignedIngredients.get(i);
                assignedIngredients.set(i, ingredientIndex);
                if (assignIngredient(displacedIngredient, ingredients, sources, assignments, visitedSources)) {
                    return true;
                }
                assignedIngredients.set(i, displacedIngredient);
            }
        }

        return false;
    }

    /**
     * Selected stacks are grouped by item and components, and the amount each set needs is counted
     * per group. Sets are limited by floor(total of that item in all sources / per-set need), then
     * by slot and stack limits. Example: three planks per set and sources of 5 and 4 give 9 / 3 =
     * 3 sets.
     */
    private static int calculateMaxSetCount(
            List<AvailableSource> sources,
            ItemStack[] selectedStacks,
            List<Slot> recipeSlots
    ) {
        List<ItemStack> uniqueStacks = new ArrayList<>();
        List<Integer> requiredPerSet = new ArrayList<>();
        for (ItemStack selected : selectedStacks) {
            if (selected.isEmpty()) {
                continue;
            }

            int existing = -1;
            for (int i = 0; i < uniqueStacks.size(); i++) {
                if (ItemStack.isSameItemSameComponents(uniqueStacks.get(i), selected)) {
                    existing = i;
                    break;
                }
            }
            if (existing < 0) {
                uniqueStacks.add(selected);
                requiredPerSet.add(1);
            } else {
                requiredPerSet.set(existing, requiredPerSet.get(existing) + 1);
            }
        }

        int setCount = Integer.MAX_VALUE;
        for (int i = 0; i < uniqueStacks.size(); i++) {
            int available = 0;
            for (AvailableSource source : sources) {
                if (ItemStack.isSameItemSameComponents(source.snapshot, uniqueStacks.get(i))) {
                    available += source.snapshot.getCount();
                }
            }
            setCount = Math.min(setCount, available / requiredPerSet.get(i));
        }

        for (int i = 0; i < selectedStacks.length; i++) {
            if (selectedStacks[i].isEmpty()) {
                continue;
            }

            Slot slot = recipeSlots.get(i);
            setCount = Math.min(setCount, Math.min(slot.getMaxStackSize(), slot.getMaxStackSize(selectedStacks[i])));
            setCount = Math.min(setCount, selectedStacks[i].getMaxStackSize());
        }

        // MAX_VALUE remains only if nothing was selected. Returning 0 makes the caller reject the
        // plan.
        return setCount == Integer.MAX_VALUE ? 0 : setCount;
    }

    /**
     * Ingredients are processed in index order. Each takes setCount items from the first sources
     * with the same item and components and enough left over, possibly spanning several sources.
     * Example: a set count of 3 with sources holding 2 and 5 takes 2, then 1. A shortfall yields
     * null.
     */
    private static List<SourceUse> allocateSources(
            List<AvailableSource> sources,
            ItemStack[] selectedStacks,
            int setCount,
            List<List<ItemStack>> ingredients
    ) {
        List<SourceUse> uses = new ArrayList<>();
        // Keyed by reference, because Source is a record with value equality and two slots holding
        // equal stacks must be counted separately.
        Map<Source, Integer> remaining = new IdentityHashMap<>();
        for (AvailableSource source : sources) {
            remaining.put(source.source, source.snapshot.getCount());
        }

        for (int i = 0; i < selectedStacks.length; i++) {
            ItemStack selected = selectedStacks[i];
            if (selected.isEmpty()) {
                continue;
            }

            int amount = setCount;
            for (AvailableSource availableSource : sources) {
                int sourceRemaining = remaining.get(availableSource.source);
                if (sourceRemaining <= 0 || !ItemStack.isSameItemSameComponents(availableSource.snapshot, selected)) {
                    continue;
                }

                int taken = Math.min(amount, sourceRemaining);
                addSourceUse(uses, availableSource.source, taken);
                remaining.put(availableSource.source, sourceRemaining - taken);
                amount -= taken;
                if (amount == 0) {
                    break;
                }
            }

            if (amount != 0 || !matches(selected, ingredients.get(i))) {
                return null;
            }
        }

        return uses;
    }

    /**
     * Merges amounts for the same source by reference, so each source appears at most once.
     * executePlan then extracts once per source.
     */
    private static void addSourceUse(List<SourceUse> uses, Source source, int amount) {
        for (int i = 0; i < uses.size(); i++) {
            SourceUse existing = uses.get(i);
            if (existing.source == source) {
                uses.set(i, new SourceUse(source, existing.amount + amount));
                return;
            }
        }
        uses.add(new SourceUse(source, amount));
    }

    private static boolean matches(ItemStack stack, List<ItemStack> alternatives) {
        for (ItemStack alternative : alternatives) {
            if (ItemStack.isSameItemSameComponents(stack, alternative)) {
                return true;
            }
        }
        return false;
    }

    /**
     * No inventory changes until every source still holds its snapshot item and every recipe slot
     * still allows pickup and accepts its target. After that it extracts everything, refills each
     * slot, returns leftovers, and finally syncs the menu.
     */
    private static void executePlan(ServerPlayer player, AbstractContainerMenu menu, TransferPlan plan) {
        for (SourceUse sourceUse : plan.sourceUses) {
            ItemStack current = sourceUse.source.inventory.getStackInSlot(sourceUse.source.slot);
            if (current.isEmpty() || !ItemStack.isSameItemSameComponents(current, sourceUse.source.snapshot)) {
                return;
            }
        }
        for (int i = 0; i < plan.recipeSlots.size(); i++) {
            Slot slot = plan.recipeSlots.get(i);
            ItemStack targetStack = plan.targetStacks.get(i);
            if (!slot.mayPickup(player) || (!targetStack.isEmpty() && !slot.mayPlace(targetStack))) {
                return;
            }
        }

        // Kept index-aligned with plan.sourceUses so leftovers go back to the slot they came from
        List<ItemStack> extractedStacks = new ArrayList<>(plan.sourceUses.size());
        for (SourceUse sourceUse : plan.sourceUses) {
            // Simulate is false, so items really leave the source. The returned stack may hold
            // fewer than requested if the source changed since the snapshot.
            extractedStacks.add(sourceUse.source.inventory.extractItem(
                    sourceUse.source.slot,
                    sourceUse.amount,
                    false
            ));
        }

        for (int i = 0; i < plan.recipeSlots.size(); i++) {
            Slot slot = plan.recipeSlots.get(i);
            ItemStack targetStack = plan.targetStacks.get(i);
            // The slot's item is copied and cleared before filling. Whatever remains there after
            // extraction goes to the player inventory, or is dropped when it does not fit.
            ItemStack oldStack = slot.getItem().copy();

            slot.set(ItemStack.EMPTY);
            if (!oldStack.isEmpty()) {
                stowItem(player, oldStack);
            }

            if (!targetStack.isEmpty()) {
                int needed = targetStack.getCount();
                ItemStack toPlace = targetStack.copy();
                // The new stack starts at count 0 and grows from the extracted stacks of the same
                // item. If too few were extracted, the slot gets a smaller stack, and it stays
                // empty if none match.
                toPlace.setCount(0);

                for (int j = 0; j < extractedStacks.size() && needed > 0; j++) {
                    ItemStack candidate = extractedStacks.get(j);
                    if (candidate.isEmpty() || !ItemStack.isSameItemSameComponents(candidate, targetStack)) {
                        continue;
                    }

                    int taken = Math.min(needed, candidate.getCount());
                    candidate.shrink(taken);
                    toPlace.grow(taken);
                    needed -= taken;
                }

                if (!toPlace.isEmpty()) {
                    slot.set(toPlace);
                }
            }
        }

        // Anything not placed goes back into the same slot it was extracted from, using the index
        // alignment with sourceUses.
        for (int i = extractedStacks.size() - 1; i >= 0; i--) {
            ItemStack leftover = extractedStacks.get(i);
            if (!leftover.isEmpty()) {
                SourceUse sourceUse = plan.sourceUses.get(i);
                sourceUse.source.inventory.insertItem(sourceUse.source.slot, leftover, false);
            }
        }

        // Sends the changed slots to the client watching this menu.
        menu.broadcastChanges();
    }

    private static void stowItem(ServerPlayer player, ItemStack stack) {
        // Inventory.add shrinks the stack by whatever it stores. Any remainder is dropped into the
        // world as the player's item.
        if (!player.getInventory().add(stack) && !stack.isEmpty()) {
            player.drop(stack, false);
        }
    }

    /**
     * Used as an identity key in the assignment map and the visited sets, so two sources with
     * equal contents stay distinct.
     */
    private static final class AvailableSource {
        private final Source source;
        private final ItemStack snapshot;

        private AvailableSource(Source source) {
            this.source = source;
            this.snapshot = source.snapshot;
        }
    }

    /**
     * The slot is an index inside the given inventory. The snapshot is the copy taken during
     * scanning.
     */
    private record Source(NearbyContainerSearch.LocatedInventory inventory, int slot, ItemStack snapshot) {
    }

    /**
     * Total count to extract from one source across all recipe slots.
     */
    private record SourceUse(Source source, int amount) {
    }

    /**
     * targetStacks is index-aligned with recipeSlots, and an EMPTY entry means the slot is cleared
     * and left empty.
     */
    private record TransferPlan(List<Slot> recipeSlots, List<ItemStack> targetStacks, List<SourceUse> sourceUses) {
    }

    /**
     * The plan is null when no transfer is possible. The sources are then reused to find which
     * ingredients are missing.
     */
    private record ServerTransferContext(
            AbstractContainerMenu menu,
            List<List<ItemStack>> ingredients,
            List<AvailableSource> sources,
            TransferPlan plan
    ) {
    }

    /**
     * missingIngredientIndices is empty when available is true, when the budget ran out, or when
     * the request was invalid.
     */
    record ServerAvailability(boolean available, List<Integer> missingIngredientIndices) {
    }

    private static final class AvailabilityCheckBudget {
        /**
         * Starting at Long.MIN_VALUE makes the first check differ from any real game time, so the
         * counter is reset on first use.
         */
        private long gameTime = Long.MIN_VALUE;
        private int checkCount;
    }
}
