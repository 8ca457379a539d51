package net.milkbowl.vault.chat;

/**
 * Stand-in for Vault's Chat service, which Market only looks up and keeps.
 */
public interface Chat {
}
