// Stand-in for the Bukkit API's Player: a named sender whose messages print as [NAME] text.
package org.bukkit.entity;

import java.util.Collection;

import org.bukkit.command.CommandSender;

public class Player extends CommandSender {
	private final String name;

	public Player(String name, boolean op, Collection<String> permissions) {
		super("[" + name + "] ", op, permissions);
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
