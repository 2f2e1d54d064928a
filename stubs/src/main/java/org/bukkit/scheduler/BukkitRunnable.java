// Stand-in for the Bukkit API's BukkitRunnable: a task for the scheduler.
package org.bukkit.scheduler;

public abstract class BukkitRunnable implements Runnable {
}
