/*
 * Orders enchantments by comparing their getName() strings, giving case-sensitive alphabetical
 * order.
 */
package com.talvavex.market;

import java.util.Comparator;

import org.bukkit.enchantments.Enchantment;

class AscendingEnchants implements Comparator<Enchantment> {
    public int compare(Enchantment e1, Enchantment e2) {
        return e1.getName().compareTo(e2.getName());
    }
}
