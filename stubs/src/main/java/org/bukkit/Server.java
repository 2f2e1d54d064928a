// Stand-in for a Bukkit server: loads the plug-in named by plugin.yml, fires its events, runs its
// tasks and reads console lines, all on one server thread. It is not a game server.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class Server {
	public final CommandSender console = new CommandSender("", true, List.of());
	final List<Player> players = new CopyOnWriteArrayList<>();
	private final List<Map.Entry<Listener, Method>> handlers = new ArrayList<>();
	private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(task -> {
		Thread thread = new Thread(task);
		thread.setDaemon(true);
		return thread;
	});
	private final Map<Integer, Future<?>> tasks = new HashMap<>();
	private int lastTask;
	private final Map<String, Object> description;
	private final JavaPlugin plugin;

	/** Loads the plug-in with the data folder pluginsFolder/NAME and enables it. */
	public Server(File pluginsFolder) throws ReflectiveOperationException {
		Bukkit.server = this;
		description = new Yaml().load(getClass().getResourceAsStream("/plugin.yml"));
		plugin = (JavaPlugin) Class.forName((String) description.get("main")).getConstructor().newInstance();
		onServerThread(() -> plugin.enable(new File(pluginsFolder, (String) description.get("name"))));
	}

	/** Runs work on the server thread, between the ticks of the sync tasks, and waits for it. */
	private void onServerThread(Runnable work) {
		try {
			scheduler.submit(work).get();
		} catch (InterruptedException | ExecutionException e) {
			throw e.getCause() instanceof RuntimeException cause ? cause : new IllegalStateException(e);
		}
	}

	public static void main(String[] args) throws Exception {
		Server server = new Server(new File("plugins"));
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null && !line.trim().equals("stop");) {
			try {
				server.dispatch(line);
			} catch (RuntimeException e) {
				System.out.println(e);
			}
		}
		server.stop();
	}

	/** join NAME [op] [PERMISSION...], quit NAME, as NAME COMMAND..., or a console command. */
	public void dispatch(String line) {
		onServerThread(() -> dispatchNow(line));
	}

	private void dispatchNow(String line) {
		String[] words = line.trim().split("\\s+");
		if (words[0].equals("join")) {
			boolean op = words.length > 2 && words[2].equals("op");
			Player player = new Player(words[1], op, Arrays.asList(words).subList(op ? 3 : 2, words.length));
			players.add(player);
			fire(new PlayerLoginEvent(player));
		} else if (words[0].equals("quit")) {
			Player player = player(words[1]);
			fire(new PlayerQuitEvent(player));
			players.remove(player);
		} else if (words[0].equals("as")) {
			command(player(words[1]), Arrays.copyOfRange(words, 2, words.length));
		} else if (!words[0].isEmpty()) {
			command(console, words);
		}
	}

	public Player player(String name) {
		return players.stream().filter(p -> p.getName().equals(name)).findFirst()
				.orElseThrow(() -> new IllegalArgumentException("No player " + name + " is online"));
	}

	/** Disables the plug-in while the players are still online, then ends the scheduler, once. */
	public void stop() {
		if (!scheduler.isShutdown()) {
			onServerThread(plugin::onDisable);
			scheduler.shutdownNow();
		}
	}

	private void command(CommandSender sender, String[] words) {
		String label = words[0].toLowerCase();
		if (((Map<?, ?>) description.get("commands")).containsKey(label)) {
			plugin.onCommand(sender, new Command(), label, Arrays.copyOfRange(words, 1, words.length));
		} else {
			sender.sendMessage("Unknown command");
		}
	}

	private void fire(Object event) {
		for (Map.Entry<Listener, Method> handler : handlers) {
			if (handler.getValue().getParameterTypes()[0].isInstance(event)) {
				try {
					handler.getValue().invoke(handler.getKey(), event);
				} catch (ReflectiveOperationException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public void registerEvents(Listener listener, JavaPlugin plugin) {
		for (Method method : listener.getClass().getMethods()) {
			if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1) {
				handlers.add(Map.entry(listener, method));
			}
		}
	}

	/** Runs task on the server thread after delay and then every period ticks, 20 ticks a second. */
	public int scheduleSyncRepeatingTask(JavaPlugin plugin, Runnable task, long delay, long period) {
		tasks.put(++lastTask, scheduler.scheduleAtFixedRate(() -> {
			try {
				task.run();
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}, delay * 50, period * 50, TimeUnit.MILLISECONDS));
		return lastTask;
	}

	public void cancelTask(int id) {
		Future<?> task = tasks.remove(id);
		if (task != null) {
			task.cancel(false);
		}
	}
}
