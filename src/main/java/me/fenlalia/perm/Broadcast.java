/*
 * Runs a Bukkit plugin with up to 100 broadcast slots, numbered 0 to 99, kept in its config. Each
 * slot gets its own repeating sync task. On each run the task sends the slot's message to online
 * players who hold permb.<slot>. An empty slot holds the marker %FILLME%. The /pb commands edit
 * these slots. Add and reload cancel all 100 tasks through the timers map and then rebuild them
 * from the saved config. When the show limit is on, per-player counts live in YAML files under
 * Temp in the data folder; these files are created on login, deleted on quit, and the folder is
 * cleared on disable.
 */
package me.fenlalia.perm;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;

public class Broadcast extends JavaPlugin implements Listener {
	
	/**
	 * Maps each slot number to the task ID the scheduler returned for it. stopAnnouncer unboxes
	 * these IDs, so each slot needs an entry before it is stopped.
	 */
	HashMap<Integer, Integer> timers = new HashMap<Integer, Integer>();
	
public void onEnable(){
	Bukkit.getPluginManager().registerEvents(this, this);
	// copyDefaults followed by saveConfig writes only the keys missing from the file, so values an
	// admin has already set survive.
	getConfig().addDefault("Broadcast Interval (Secondes)", 120);
	getConfig().addDefault("Allow Setting A Certain Amount Of Times A Message Is Shown", false);
	getConfig().options().copyDefaults(true);
	saveConfig();
	// The flag is read after the first save, so a value set in the file counts here. When it is
	// on, each slot also gets a Show default of 0.
	if(getConfig().getBoolean("Allow Setting A Certain Amount Of Times A Message Is Shown")){
		for(int i = 0; i<100; i++){
			getConfig().addDefault("Broadcast Message."+i+".Message", "%FILLME%");
			getConfig().addDefault("Broadcast Message."+i+".Timing", 0);
			getConfig().addDefault("Broadcast Message."+i+".Show", 0);
		}
	}
	for(int i = 0; i<100; i++){
		getConfig().addDefault("Broadcast Message."+i+".Message", "%FILLME%");
		getConfig().addDefault("Broadcast Message."+i+".Timing", 0);
	}
	// The second copy and save writes the per-slot keys into the file, so admins can edit them
	// there.
	getConfig().options().copyDefaults(true);
	saveConfig();
// A Timing of 0 makes a slot use the global interval.
for(int i = 0; i<100; i++){
	craftAnnouncer(getConfig().getInt("Broadcast Message."+i+".Timing"), getConfig().getString("Broadcast Message."+i+".Message"), i);
		}
	}

@Override
public void onDisable(){
	// The files are deleted first because File.delete only removes a folder once it is empty.
	// listFiles returns null when the folder does not exist.
	File file = new File(this.getDataFolder()+"/Temp");
	File[] playerFiles = file.listFiles();
	if(playerFiles != null){
		for(File playerFile : playerFiles){
			playerFile.delete();
		}
	}
	file.delete();
}
	
/**
 * Commands are chosen by the typed label, compared without case. Every path returns true, so
 * Bukkit never prints a usage message. This includes a reload without permission, which gets no
 * reply.
 */
public boolean onCommand(CommandSender sender, Command command, String label, String[] args){
	if(label.equalsIgnoreCase("pbreload")){
		if(sender.isOp() || sender.hasPermission("permb.reload")){
			this.reloadConfig();
			sender.sendMessage("§2Reloaded PM Config");
			for(int i = 0; i<100; i++){
				stopAnnouncer(i);
			}
			for(int i = 0; i<100; i++){
				craftAnnouncer(getConfig().getInt("Broadcast Message."+i+".Timing"), getConfig().getString("Broadcast Message."+i+".Message"), i);
			}
			return true; 
		}
	} else if(label.equalsIgnoreCase("pb")){
		if(args.length == 0){
			if(sender.hasPermission("permb.admin")){
			sender.sendMessage("§3Help index PermissionBroadcast Admin");
			sender.sendMessage("§51. §2/pb add {timing} {message} §3 Adds a broadcast message set timing to 0 for global timing, returns ID");
			sender.sendMessage("§52. §2/pb remove [containmes] {ID} §3 Removes a broadcast message, [containmes] is not required.");
			sender.sendMessage("§53. §2/pb list §3 Shows all Broadcast Messages");
		} else {
			sender.sendMessage("§3Help index PermissionBroadcast");
			sender.sendMessage("§51. §2/pb list §3 Shows all Broadcast Messages Available To You");
		}
		} else if(args[0].equalsIgnoreCase("add")){
			if(args.length > 1 && args[1] != null){
				if(!sender.hasPermission("permb.admin")){
					sender.sendMessage("§4You Do Not Have The Required Permission!");
					return true;
				}
				try{
					int timing = Integer.parseInt(args[1]);
					// A negative timing gets no reply. A timing that is not a number throws
					// NumberFormatException, which lands in the catch below.
					if(timing >= 0){
						// The lowest-numbered slot still holding %FILLME% gets the message. The
						// words after the timing are joined by single spaces, so "add 0 Hi all"
						// stores "Hi all". If every slot is taken, it returns without a reply.
						for(int i = 0; i<100; i++){
							if(getConfig().getString("Broadcast Message."+i+".Message").contains("%FILLME%")){
									String message = "";
									for(int s = 2; s < args.length; s++){
										message = message + (s == 2 ? "" : " ") + args[s];
									}
									// addMessage saves the config, reloads it and restarts every
									// task.
									addMessage(message, timing, i);
									sender.sendMessage("§2Added PB Message, ID: §5"+i);
									return true;
								}
							}
						return true;
						}
					} catch (Exception e){
						sender.sendMessage("§4Error Occured: Please make sure you added a timing, 0 for global timing");
					}
			}
		} else if(args[0].equalsIgnoreCase("remove")){
			if(args.length > 1 && args[1] != null){
				if(sender.hasPermission("permb.admin")){
				try{
					// An ID outside 0 to 99 has no Message, so getString returns null and contains
					// throws. That exception also falls into the search branch below. For example,
					// "remove 150" searches for "150".
					int id = Integer.parseInt(args[1]);
					if(!getConfig().getString("Broadcast Message."+id+".Message").contains("%FILLME%")){
						// The slot's task keeps running at its old interval. It goes quiet only
						// because of the marker check.
						removeMessage(id);
						sender.sendMessage("§2Removed PB Message, ID: §5"+id);
						return true;
					} else {
						sender.sendMessage("§4Message Already Removed.");
						return true;
					}
				} catch (Exception e){
					// A non-numeric ID lands here and is used as search text. The words are
					// joined by single spaces, so "remove hello world" looks for "hello world".
					sender.sendMessage("§3Possible Matches:");
					for(int i = 0; i<100; i++){
						if(!getConfig().getString("Broadcast Message."+i+".Message").contains("%FILLME%")){
							String mes;
							String search = "";
							for(int s = 1; s < args.length; s++){
								search = search.concat((s == 1 ? "" : " ") + args[s]);
									}
							if(getConfig().getString("Broadcast Message."+i+".Message").contains(search)){
								mes = getConfig().getString("Broadcast Message."+i+".Message");
								// Turns & color codes into the § section sign Minecraft uses for
								// colors; every later send does the same.
								mes = mes.replaceAll("&", "§");
								sender.sendMessage("§4ID: §2" +i+ " "+mes);
									} 
								}
							}
						return true;
						} 
				} else {
					sender.sendMessage("§4You Do Not Have The Required Permission!");
				}
			}
		} else if(args[0].equalsIgnoreCase("list")){
			// Admins see every filled slot with its ID. Other senders see only the text of slots
			// for which they hold permb.<i>, without IDs.
			if(sender.hasPermission("permb.admin")){
				sender.sendMessage("§3All Available Broadcast Messages:");
				for(int i = 0; i<100; i++){
					try{
						if(!getConfig().getString("Broadcast Message."+i+".Message").contains("%FILLME%")){
							String mes;
							mes = getConfig().getString("Broadcast Message."+i+".Message");
							mes = mes.replaceAll("&", "§");
							sender.sendMessage("§4ID: " +i+ "§f "+mes);
							}
						} catch (Exception e){
							// A slot whose Message is absent makes getString return null. The
							// exception is logged, and the loop moves on to the next slot.
							System.out.println("PermissionBroadcast: Error Occured: Try putting 'MESSAGE' in config.");
						}
					}
				return true;
				}
			sender.sendMessage("§3Here is the list of your broadcast messages:");
				for(int i = 0; i<100; i++){
					try{
						if(!getConfig().getString("Broadcast Message."+i+".Message").contains("%FILLME%")){
							if(sender.hasPermission("permb."+i)){
								String mes;
								mes = getConfig().getString("Broadcast Message."+i+".Message");
								mes = mes.replaceAll("&", "§");
								sender.sendMessage(mes);
								}
							}
						} catch (Exception e){
							System.out.println("PermissionBroadcast: Error Occured: Try putting 'MESSAGE' in config.");
						}
					}
			return true;
		} else if(args[0].equalsIgnoreCase("broadcast")){
			if(sender.hasPermission("permb.admin")){
				// The joined text goes to every online player, whatever permissions they hold.
				if(args.length > 1 && !args[1].isEmpty()){
					String message = "";
					for(int i = 1; i < args.length; i++){
						message = message.concat((i == 1 ? "" : " ") + args[i]);
					}
					message = message.replaceAll("&", "§");
					Bukkit.broadcastMessage(message);
					return true;
				}
				sender.sendMessage("§4Not Enough Arguments");
				return true;
			}
			sender.sendMessage("§4You Do Not Have Permission To Do this!");
			return true;
		}
	}
	return true;
}

@EventHandler
public void onLogin(PlayerLoginEvent event){
	// getPlayerF creates an empty count file for the player. The loaded config itself is
	// discarded.
	YamlConfiguration.loadConfiguration(getPlayerF(event.getPlayer().getName()));
}

@EventHandler
public void onLogOut(PlayerQuitEvent event){
	// Deleting the file on quit means show counts start again at zero on the next login.
	deletePlayerF(event.getPlayer().getName());
}

/**
 * Every slot 0 to 99 gets a repeating sync task, even an empty one. Each run rechecks the slot
 * for %FILLME%, so a slot that is emptied later goes quiet without being rescheduled. The interval
 * is in seconds and is multiplied by 20 ticks: 120 s gives 2400 ticks.
 */
private void craftAnnouncer(int interval, String message, int id){
	try{
		// A non-zero Timing is the slot's own interval in seconds. It is fixed at scheduling time.
		if(interval != 0){
		timers.put(id, Bukkit.getScheduler().scheduleSyncRepeatingTask(this, new BukkitRunnable(){

			@Override
			public void run() {
				for(Player pl : Bukkit.getOnlinePlayers()){
							if(!getConfig().getString("Broadcast Message."+id+".Message").contains("%FILLME%")){
								// Both branches reduce to one check of permb.<id>, for ops and
								// non-ops alike.
								if((pl.hasPermission("permb." + id) && pl.isOp()) || (!pl.isOp()&& pl.hasPermission("permb." + id))){
								if(getConfig().getBoolean("Allow Setting A Certain Amount Of Times A Message Is Shown")){
									// A Show of 0 or less means no cap.
									if(getConfig().getInt("Broadcast Message."+id+".Show") > 0){
								// per-player count of how often this message was shown
								FileConfiguration conf = YamlConfiguration.loadConfiguration(getPlayerF(pl.getName()));
										// The count rises once for each message sent. With Show 3,
										// the counts 0, 1 and 2 each send and then become 1, 2 and
										// 3. At 3 the player gets nothing more this session.
										if(conf.getInt(""+id+"") != getConfig().getInt("Broadcast Message."+id+".Show")){
											conf.set(""+id+"", conf.getInt(""+id+"") + 1);
											String mes = getConfig().getString("Broadcast Message."+id+".Message");
											mes = mes.replaceAll("&", "§");
												pl.sendMessage(mes);
										try {
											// The message has already gone out, so a failed save
											// loses only the increment.
											conf.save(getPlayerF(pl.getName()));
										} catch (IOException e) {}
										}
									} else {
											String mes = getConfig().getString("Broadcast Message."+id+".Message");
											mes = mes.replaceAll("&", "§");
											pl.sendMessage(mes);
										}
								} else {
									String mes = getConfig().getString("Broadcast Message."+id+".Message");
									mes = mes.replaceAll("&", "§");
									pl.sendMessage(mes);
								}
							}
						}
					}	
				}
			}, (interval*20), (interval*20)));
		} else{
		// The global interval is read once, here. A change to it takes effect only after the tasks
		// are recreated by reload or add.
		timers.put(id, Bukkit.getScheduler().scheduleSyncRepeatingTask(this, new BukkitRunnable() {

			@Override
			public void run() {
				for(Player pl : Bukkit.getOnlinePlayers()){
					if(!getConfig().getString("Broadcast Message."+id+".Message").contains("%FILLME%")){
						if((pl.hasPermission("permb." + id) && pl.isOp()) || (!pl.isOp()&& pl.hasPermission("permb." + id))){
								if(getConfig().getBoolean("Allow Setting A Certain Amount Of Times A Message Is Shown")){
									if(getConfig().getInt("Broadcast Message."+id+".Show") > 0){
								// per-player count of how often this message was shown
								FileConfiguration conf = YamlConfiguration.loadConfiguration(getPlayerF(pl.getName()));
										if(conf.getInt(""+id+"") != getConfig().getInt("Broadcast Message."+id+".Show")){
											conf.set(""+id+"", conf.getInt(""+id+"") + 1);
											String mes = getConfig().getString("Broadcast Message."+id+".Message");
											mes = mes.replaceAll("&", "§");
												pl.sendMessage(mes);
										try {
											conf.save(getPlayerF(pl.getName()));
										} catch (IOException e) {}
										}
									} else {
											String mes = getConfig().getString("Broadcast Message."+id+".Message");
											mes = mes.replaceAll("&", "§");
											pl.sendMessage(mes);
										}
								} else {
									String mes = getConfig().getString("Broadcast Message."+id+".Message");
									mes = mes.replaceAll("&", "§");
									pl.sendMessage(mes);
								}
							}
						}
					}
				}
			}, (getConfig().getInt("Broadcast Interval (Secondes)")*20), (getConfig().getInt("Broadcast Interval (Secondes)")*20)));
		}
		} catch (Exception e){
			// If scheduling fails, only the stack trace is printed, and this slot gets no entry in
			// timers.
			e.printStackTrace();
		}
	
}

/**
 * Saving and then reloading keeps the in-memory config matched to the file. Restarting all tasks
 * is what makes a new timing take effect.
 */
private void addMessage(String message, int timing, int id){
	getConfig().set("Broadcast Message."+id+".Message", message);
	getConfig().set("Broadcast Message."+id+".Timing", timing);
	this.saveConfig();
	this.reloadConfig();
	for(int i = 0; i<100; i++){
		stopAnnouncer(i);
	}
	for(int i = 0; i<100; i++){
		craftAnnouncer(getConfig().getInt("Broadcast Message."+i+".Timing"), getConfig().getString("Broadcast Message."+i+".Message"), i);
	}
}

/**
 * Only Message and Timing are reset. A Show value stays in the file for the next message put in
 * this slot.
 */
private void removeMessage(int id){
	getConfig().set("Broadcast Message."+id+".Message", "%FILLME%");
	getConfig().set("Broadcast Message."+id+".Timing", 0);
	this.saveConfig();
}

private void stopAnnouncer(int id){
	// Cancels the scheduler task stored for this slot in timers.
	Bukkit.getScheduler().cancelTask(timers.get(id));
		
}

/**
 * Loading a missing file gives an empty config. Saving it writes the file, and an existing file is
 * rewritten with its own contents. An IOException is ignored.
 */
public void createPlayerF(String name){
	   File file = new File(this.getDataFolder()+"/Temp/", name + ".yml");
	   FileConfiguration config = YamlConfiguration.loadConfiguration(file);
	   try {
		    config.save(file);
		   } catch (IOException e) {}
	  }

	  /**
	   * Each call goes through createPlayerF first, so the file exists, barring an ignored save
	   * error, before its path is returned.
	   */
	  public File getPlayerF(String name){
	   createPlayerF(name);
	   return new File(this.getDataFolder()+"/Temp/", name + ".yml");
	  }
	  
/**
 * A missing file just makes delete return false, and that result is ignored.
 */
public void deletePlayerF(String name){
	new File(this.getDataFolder()+"/Temp/", name + ".yml").delete();
}
}
