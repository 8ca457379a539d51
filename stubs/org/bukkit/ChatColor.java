package org.bukkit;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for Bukkit's ChatColor: the colour Market names and the translation of '&' codes
 * into the section-sign codes that a client shows as colours.
 */
public enum ChatColor {
	YELLOW('e');

	private final char code;

	ChatColor(char code) {
		this.code = code;
	}

	@Override
	public String toString() {
		return "\u00A7" + code;
	}

	public static String translateAlternateColorCodes(char altColorChar, String textToTranslate) {
		Matcher m = Pattern.compile(Pattern.quote(String.valueOf(altColorChar)) + "([0-9A-Fa-fK-Ok-oRr])").matcher(textToTranslate);
		// Keeps the code's case; Bukkit lowercases it.
		return m.replaceAll("\u00A7$1");
	}
}
