// Stand-in for the Bukkit API's CommandSender: prints what it is sent and keeps it to be read back.
package org.bukkit.command;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CommandSender {
	public final List<String> messages = new CopyOnWriteArrayList<>();
	private final String prefix;
	private final boolean op;
	private final Collection<String> permissions;

	public CommandSender(String prefix, boolean op, Collection<String> permissions) {
		this.prefix = prefix;
		this.op = op;
		this.permissions = permissions;
	}

	public void sendMessage(String message) {
		messages.add(message);
		System.out.println(prefix + message);
	}

	public boolean isOp() {
		return op;
	}

	/** An op holds every permission, as on a server where no plug-in registers its permissions. */
	public boolean hasPermission(String permission) {
		return op || permissions.contains(permission);
	}
}
