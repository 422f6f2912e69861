/* Stand-in for the Paper server API: a command that a sender can run. */
package org.bukkit.command;

public abstract class Command {
}
