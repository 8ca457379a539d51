package net.milkbowl.vault.economy;

/**
 * Stand-in for Vault's Economy: the members Market calls, by player name.
 */
public interface Economy {
	double getBalance(String playerName);

	EconomyResponse depositPlayer(String playerName, double amount);

	EconomyResponse withdrawPlayer(String playerName, double amount);

	String format(double amount);
}
