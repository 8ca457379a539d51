/*
 * A fixed enum here; Bukkit's Enchantment is an abstract class whose instances the server
 * registers.
 */
package org.bukkit.enchantments;

/**
 * Stand-in for Bukkit's Enchantment: the enchantments of that API with their start and maximum
 * levels. getByName takes the exact name.
 */
public enum Enchantment {
	PROTECTION_ENVIRONMENTAL(4), PROTECTION_FIRE(4), PROTECTION_FALL(4), PROTECTION_EXPLOSIONS(4),
	PROTECTION_PROJECTILE(4), OXYGEN(3), WATER_WORKER(1), THORNS(3), DEPTH_STRIDER(3), FROST_WALKER(2),
	BINDING_CURSE(1), DAMAGE_ALL(5), DAMAGE_UNDEAD(5), DAMAGE_ARTHROPODS(5), KNOCKBACK(2), FIRE_ASPECT(2),
	LOOT_BONUS_MOBS(3), SWEEPING_EDGE(3), DIG_SPEED(5), SILK_TOUCH(1), DURABILITY(3), LOOT_BONUS_BLOCKS(3),
	ARROW_DAMAGE(5), ARROW_KNOCKBACK(2), ARROW_FIRE(1), ARROW_INFINITE(1), LUCK(3), LURE(3), MENDING(1),
	VANISHING_CURSE(1);

	private final int maxLevel;

	Enchantment(int maxLevel) {
		this.maxLevel = maxLevel;
	}

	public String getName() {
		return name();
	}

	public int getStartLevel() {
		return 1;
	}

	public int getMaxLevel() {
		return maxLevel;
	}

	public static Enchantment getByName(String name) {
		for (Enchantment enchantment : values()) {
			if (enchantment.name().equals(name)) {
				return enchantment;
			}
		}
		return null;
	}
}
