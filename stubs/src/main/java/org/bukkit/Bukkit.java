// Stand-in for the Bukkit API's static access to the running server, so the plug-in runs here.
// The stand-in Server is its own plugin manager and scheduler.
package org.bukkit;

import java.util.Collection;

import org.bukkit.entity.Player;

public final class Bukkit {
	static Server server;

	public static Server getPluginManager() {
		return server;
	}

	public static Server getScheduler() {
		return server;
	}

	public static Collection<Player> getOnlinePlayers() {
		return server.players;
	}

	public static void broadcastMessage(String message) {
		for (Player player : server.players) {
			player.sendMessage(message);
		}
		server.console.sendMessage(message);
	}
}
