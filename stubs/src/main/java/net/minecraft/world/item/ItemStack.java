// Stand-in for Minecraft's ItemStack, written for this project's callers. It carries no data
// components, so stacks of one item always match.
package net.minecraft.world.item;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(Items.AIR, 0);

    /**
     * The count, then the item id; an empty stack is refused both ways.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> STREAM_CODEC = StreamCodec.of(
            (buffer, stack) -> {
                if (stack.isEmpty()) {
                    // Throws IllegalArgumentException where Minecraft throws netty's
                    // EncoderException, and DecoderException when reading.
                    throw new IllegalArgumentException("Empty ItemStack not allowed");
                }
                buffer.writeVarInt(stack.getCount());
                // Writes no data component patch after the id, unlike Minecraft's codec, which
                // follows the item with one.
                buffer.writeVarInt(Item.getId(stack.getItem()));
            },
            buffer -> {
                int count = buffer.readVarInt();
                ItemStack stack = new ItemStack(Item.byId(buffer.readVarInt()), count);
                if (stack.isEmpty()) {
                    throw new IllegalArgumentException("Empty ItemStack not allowed");
                }
                return stack;
            }
    );

    private final Item item;
    private int count;

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
    }

    public static boolean isSameItemSameComponents(ItemStack first, ItemStack second) {
        return first.getItem() == second.getItem();
    }

    public boolean isEmpty() {
        return item == Items.AIR || count <= 0;
    }

    public Item getItem() {
        return isEmpty() ? Items.AIR : item;
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void grow(int amount) {
        count += amount;
    }

    public void shrink(int amount) {
        count -= amount;
    }

    public int getMaxStackSize() {
        return item.getDefaultMaxStackSize();
    }

    public ItemStack copy() {
        return copyWithCount(count);
    }

    public ItemStack copyWithCount(int count) {
        return isEmpty() ? EMPTY : new ItemStack(item, count);
    }

    @Override
    public String toString() {
        return getCount() + " " + getItem();
    }
}
