// Stand-in for Minecraft's Items, written for this project's callers: the few items they use.
package net.minecraft.world.item;

public final class Items {
    public static final Item AIR = new Item("air", 64);
    public static final Item OAK_PLANKS = new Item("oak_planks", 64);
    public static final Item STICK = new Item("stick", 64);
    public static final Item ENDER_PEARL = new Item("ender_pearl", 16);

    private Items() {
    }
}
