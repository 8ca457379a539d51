package org.bukkit;

/**
 * Stand-in for Bukkit's Material: the numeric id and the maximum stack size of each item that
 * items.csv names, and of the items Market refuses or treats as an empty hand.
 */
public enum Material {
	AIR(0, 0), STONE(1), GRASS(2), DIRT(3), COBBLESTONE(4), WOOD(5), SAND(12), GRAVEL(13), GOLD_ORE(14),
	IRON_ORE(15), COAL_ORE(16), LOG(17), GLASS(20), WOOL(35), OBSIDIAN(49), TORCH(50), DIAMOND_ORE(56),
	IRON_PICKAXE(257, 1), BOW(261, 1), ARROW(262), COAL(263), DIAMOND(264), IRON_INGOT(265),
	GOLD_INGOT(266), IRON_SWORD(267, 1), DIAMOND_SWORD(276, 1), DIAMOND_SPADE(277, 1),
	DIAMOND_PICKAXE(278, 1), DIAMOND_AXE(279, 1), STICK(280), BREAD(297), DIAMOND_HELMET(310, 1),
	DIAMOND_CHESTPLATE(311, 1), BUCKET(325, 16), ENDER_PEARL(368, 16), POTION(373, 1), EMERALD(388),
	ENCHANTED_BOOK(403, 1), SPLASH_POTION(438, 1);

	private final int id;
	private final int maxStack;

	Material(int id) {
		this(id, 64);
	}

	Material(int id, int maxStack) {
		this.id = id;
		this.maxStack = maxStack;
	}

	public int getId() {
		return id;
	}

	public int getMaxStackSize() {
		return maxStack;
	}

	/**
	 * Ids not listed here give null; Bukkit's Material knows every item id.
	 */
	public static Material getMaterial(int id) {
		for (Material material : values()) {
			if (material.id == id) {
				return material;
			}
		}
		return null;
	}
}
