package net.milkbowl.vault.permission;

/**
 * Stand-in for Vault's Permission service, which Market only looks up and keeps.
 */
public interface Permission {
}
