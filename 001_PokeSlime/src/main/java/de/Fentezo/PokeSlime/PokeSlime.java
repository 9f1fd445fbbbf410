/*
 * Lets players capture a nearby non-player mob in a thrown slime ball and release it by throwing
 * the filled ball again. A right-click drops the held ball as an item and queues it for catching
 * when its durability is 0, or for ejecting otherwise, where the durability is the ball's id. A
 * task run every tick fills catching balls with the lowest free id, stores the mob's type, health,
 * age and effects under that id and removes the mob. Ejecting balls wait 40 ticks, then respawn
 * the stored mob and reset the durability to 0. The id-to-mob map is read from a save file on
 * enable and written every 36000 ticks and on disable.
 */
package de.Fentezo.PokeSlime;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Tameable;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.scheduler.BukkitScheduler;

public class PokeSlime extends JavaPlugin {
	/**
	 * Ball id to stored mob; null until onEnable has read the save file.
	 */
	private HashMap<Short, SlimedMob> slimedMobs;
	private final ArrayList<Item> catchingBalls = new ArrayList<Item>();
	/**
	 * Value counts the ticks since the ball was thrown.
	 */
	private final HashMap<Item, Integer> ejectingBalls = new HashMap<Item, Integer>();
	/**
	 * Ids held by a filled ball, so a new capture never reuses one.
	 */
	private final HashSet<Short> usedIDs = new HashSet<Short>();
	/**
	 * Name of the player who threw each filled ball, used as the tame owner on release.
	 */
	private final HashMap<Short, String> owner = new HashMap<Short, String>();
	
	public void onEnable() {
		// Limit slime balls to a stack size of 1 so each ball holds exactly one mob
		try {
			Field f = net.minecraft.server.v1_4_5.Item.class.getDeclaredField("maxStackSize");
			f.setAccessible(true);
			f.setInt(net.minecraft.server.v1_4_5.Item.SLIME_BALL, 1);
			f.setAccessible(false);
		} catch(Exception e) {
			e.printStackTrace();
			// Returning here leaves slimedMobs null and registers no tasks or listener.
			return;
		}
		
		Server s = getServer();
		Logger log = s.getLogger();
		PluginDescriptionFile pdf = getDescription();
		
		File cfg = new File("plugins/PokeSlime.sav");

		try {
			if(!cfg.exists()) {
				cfg.createNewFile();
				slimedMobs = new HashMap<Short, SlimedMob>();
			} else
			{
				try(FileInputStream fis = new FileInputStream(cfg); ObjectInputStream in = new ObjectInputStream(fis)) {
					slimedMobs = (HashMap<Short, SlimedMob>) in.readObject();
				}
			}
			// Ids of balls still filled from before the restart stay taken.
			usedIDs.addAll(slimedMobs.keySet());
		} catch (Exception e) {
			log.info("[" + pdf.getName() + "] can't read savefile!");
			e.printStackTrace();
			return;
		}
		
		BukkitScheduler bs = s.getScheduler();
		// A period of 1 makes the ejection counter in CheckBalls count ticks.
		bs.scheduleSyncRepeatingTask(this, new CheckBalls(), 1l, 1l);
		bs.scheduleSyncRepeatingTask(this, new SaveThread(), 36000l, 36000l);
		s.getPluginManager().registerEvents(new PSPL(), this);

		log.info("[" + pdf.getName() + "] v" + pdf.getVersion() + " enabled!");
	}
	
	public void onDisable() {
		// Balls still waiting to eject release their mob at once, and their ids leave slimedMobs
		// before it is saved.
		for(Item ball : ejectingBalls.keySet()) {
			if(ball.isDead())
				continue;
			ItemStack is = ball.getItemStack();
			short bd = is.getDurability();
			SlimedMob sm = slimedMobs.remove(bd);
			LivingEntity le = (LivingEntity) ball.getWorld().spawnEntity(ball.getLocation(), sm.mob);
			is.setDurability((short) 0);
			ball.setItemStack(is);
			usedIDs.remove(bd);
			le.setHealth(sm.health);
			le.setTicksLived(sm.lived);
		}
		
		Server s = getServer();
		s.getScheduler().cancelTasks(this);
		// Saves directly after the tasks are cancelled, so no scheduled save runs at the same
		// time; an enable that stopped before the save was read leaves the file as it is.
		if(slimedMobs != null)
			new SaveThread().run();
		s.getLogger().info("[" + getDescription().getName() + "] disabled!");
	}
	
	private class PSPL implements Listener {
		@EventHandler
		public void onPlayerInteract(PlayerInteractEvent event) {
			Action a = event.getAction();
			if(a != Action.RIGHT_CLICK_AIR && a != Action.RIGHT_CLICK_BLOCK)
				return;
			Player p = event.getPlayer();
			ItemStack is = p.getItemInHand();
			if(is.getType() != Material.SLIME_BALL)
				return;
			Location ploc = p.getEyeLocation();
			// The whole held stack is dropped, which is a single ball because of the stack size
			// set in onEnable.
			Item ball = p.getWorld().dropItem(ploc, is);
			// Emptying the hand keeps the thrown ball from staying in the inventory as well.
			p.setItemInHand(null);
			// The look direction has length 1, so the ball flies at one block per tick.
			ball.setVelocity(ploc.getDirection());
			short id = is.getDurability();
			if(id == 0)
				catchingBalls.add(ball);
			else {
				ejectingBalls.put(ball, 0);
				owner.put(id, p.getName());
			}
		}
	}
	
	/**
	 * Working fields shared by every CheckBalls run; run sets them before use and nulls the entity
	 * references at its end.
	 */
	Iterator<Item> iter;
	ItemStack is;
	Item ball;
	LivingEntity le;
	short bd;
	EntityType ct;
	Iterator<Map.Entry<Item, Integer>> ei;
	Map.Entry<Item, Integer> e;
	int c;
	SlimedMob sm;
	Tameable te;
	
	private class CheckBalls implements Runnable {
		@Override
		public void run() {
			iter = catchingBalls.iterator();
			while(iter.hasNext()) {
				ball = iter.next();
				if(ball.isDead()) {
					iter.remove();
					continue;
				}
				is = ball.getItemStack();
				// The first nearby living entity that is not a player is caught
				for(Entity e : ball.getNearbyEntities(1, 1, 1)) {
					if(!(e instanceof LivingEntity) || e instanceof Player)
						continue;
					le = (LivingEntity) e;
					// Picks the lowest free id from 1 up; with 1, 2 and 4 in use, bd ends at 3.
					bd = 1;
					while(usedIDs.contains(bd))
						bd++;
					usedIDs.add(bd);
					is.setDurability(bd);
					ball.setItemStack(is);
					ct = null;
					// The type comes from the simple name of the first interface of the entity's
					// class that extends LivingEntity; ct stays null if none does.
					for(Class<?> c : le.getClass().getInterfaces())
						if(LivingEntity.class.isAssignableFrom(c)) {
							ct = EntityType.fromName(c.getSimpleName());
							break;
						}
					slimedMobs.put(bd, new SlimedMob(ct, le.getHealth(), le.getTicksLived(), le.getActivePotionEffects()));
					le.remove();
					// A filled ball stays on the ground with its id, so a player can pick it up
					// and throw it to release the mob.
					iter.remove();
					break;
				}
			}
			ei = ejectingBalls.entrySet().iterator();
			while(ei.hasNext()) {
				e = ei.next();
				c = e.getValue();
				// Ticks to wait before the mob is released
				if(c < 40)
					ejectingBalls.put(e.getKey(), c + 1);
				else
				{
					ball = e.getKey();
					// A ball picked up before release is dropped from the queue but keeps its id
					// and stored mob.
					if(ball.isDead()) {
						ei.remove();
						continue;
					}
					is = ball.getItemStack();
					bd = is.getDurability();
					sm = slimedMobs.remove(bd);
					le = (LivingEntity) ball.getWorld().spawnEntity(ball.getLocation(), sm.mob);
					is.setDurability((short) 0);
					ball.setItemStack(is);
					if(le instanceof Tameable) {
						te = (Tameable) le;
						te.setTamed(true);
						// The owner is the player recorded under this id when the ball was thrown.
						te.setOwner(getServer().getOfflinePlayer(owner.get(bd)));
					}
					owner.remove(bd);
					le.setHealth(sm.health);
					le.setTicksLived(sm.lived);
					if(sm.effects != null)
						for(PotionEffect pe : sm.effects)
							le.addPotionEffect(pe);
					usedIDs.remove(bd);
					ei.remove();
				}
			}
			iter = null;
			is = null;
			ball = null;
			le = null;
			ei = null;
			e = null;
			te = null;
		}
	}
	
	private class SaveThread implements Runnable {
		@Override
		public void run() {
			// Each save overwrites the file with the whole map.
			try(FileOutputStream fos = new FileOutputStream("plugins/PokeSlime.sav"); ObjectOutputStream out = new ObjectOutputStream(fos)) {
				out.writeObject(slimedMobs);
			} catch (Exception e) {
				getServer().getLogger().info("[" + getDescription().getName() + "] can't write config!");
				e.printStackTrace();
			}
		}
		
	}
}
