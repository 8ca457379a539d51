package org.bukkit.command;

/**
 * Stand-in for Bukkit's Command, which Market only hands on.
 */
public class Command {
}
