// Stand-in for Minecraft's Item, written for this project's callers: items are numbered in the
// order they are made, as the registry numbers them.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.List;

public class Item {
    private static final List<Item> BY_ID = new ArrayList<>();

    private final String name;
    private final int maxStackSize;

    public Item(String name, int maxStackSize) {
        this.name = name;
        this.maxStackSize = maxStackSize;
        BY_ID.add(this);
    }

    public static int getId(Item item) {
        return BY_ID.indexOf(item);
    }

    public static Item byId(int id) {
        return id >= 0 && id < BY_ID.size() ? BY_ID.get(id) : Items.AIR;
    }

    public int getDefaultMaxStackSize() {
        return maxStackSize;
    }

    @Override
    public String toString() {
        return name;
    }
}
