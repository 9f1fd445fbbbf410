/*
 * Turns slime balls into capture balls for a Bukkit server. A right-click throws the held ball. An
 * empty ball (durability 0) is checked every tick until it touches a living non-player entity. It
 * then stores that creature's type, health and age under a free short id written into the ball's
 * durability, and removes the creature. A thrown filled ball respawns its creature where it lies
 * about 40 ticks later. The id-to-creature map is read from a file on enable and written back
 * periodically and on disable.
 */
package de.Fentezo.PokeSlime;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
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
import org.bukkit.entity.CreatureType;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Tameable;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerListener;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

public class PokeSlime extends JavaPlugin
{
	/**
	 * Maps each ball id (its durability) to the creature it holds. This is the only state written
	 * to disk, and it stays null until onEnable has read the save file.
	 */
	private HashMap<Short,SlimedMob> slimedMobs;
	/**
	 * Empty balls in flight, each waiting to touch a creature.
	 */
	private final ArrayList<Item> catchingBalls = new ArrayList<Item>();
	/**
	 * Filled balls in flight, each mapped to the number of ticks it has waited so far.
	 */
	private final HashMap<Item,Integer> ejectingBalls = new HashMap<Item, Integer>();
	/**
	 * Ids currently in use. Id 0 is never added, because durability 0 marks an empty ball.
	 */
	private final HashSet<Short> usedIDs = new HashSet<Short>();
	/*
	 * The owner of the returning pokes if that's an tameable
	 */
	private final HashMap<Short,String> owner = new HashMap<Short, String>();

	public void onEnable()
	{
		/*
		 * This IS a bit crazy.
		 * Set the max stack for slime balls to 1 so I can use the itemstack-durability as identis
		 */
		
		try
		{
			// If this reflection fails, onEnable returns before loading the save file, so
			// slimedMobs stays null and neither the tasks nor the listener get registered.
			Field field = net.minecraft.server.Item.class.getDeclaredField("maxStackSize");
			field.setAccessible(true);
			field.setInt(net.minecraft.server.Item.SLIME_BALL, 1);
		}
		catch (NoSuchFieldException e)
		{
			e.printStackTrace();
			return;
		}
		catch (SecurityException e)
		{
			e.printStackTrace();
			return;
		}
		catch (IllegalAccessException e)
		{
			e.printStackTrace();
			return;
		}
		
		Server server = getServer();
		Logger log = server.getLogger();
		PluginDescriptionFile pdf = this.getDescription();
		
		/*
		 * Load the savefile
		 */
		
		File cfg = new File("plugins/PokeSlime.sav");
		try
		{
			// A missing save file is created empty and starts a fresh map.
			if(!cfg.exists()) {			
				cfg.createNewFile();
				slimedMobs = new HashMap<Short, SlimedMob>();
			}
			else {
				try(FileInputStream fis = new FileInputStream(cfg); ObjectInputStream in = new ObjectInputStream(fis)) {
					// This unchecked cast relies on the file holding exactly what SaveThread
					// writes.
					slimedMobs = (HashMap<Short, SlimedMob>) in.readObject();
				}
			}
			// Ids of balls still filled from before the restart stay taken.
			usedIDs.addAll(slimedMobs.keySet());
		}
		catch (FileNotFoundException e)
		{
			log.info("["+pdf.getName()+"] can't read savefile!");
			e.printStackTrace();
			return;
		}
		catch (IOException e)
		{
			log.info("["+pdf.getName()+"] can't read savefile!");
			e.printStackTrace();
			return;
		}
		catch (ClassNotFoundException e)
		{
			log.info("["+pdf.getName()+"] can't read savefile!");
			e.printStackTrace();
			return;
		}
		
		// CheckBalls runs every tick. The save runs every 36000 ticks, which is 30 minutes at 20
		// ticks per second.
		BukkitScheduler bs = server.getScheduler();
		
		/*
		 * Let's register our tasks
		 */
		
		bs.scheduleSyncRepeatingTask(this, new CheckBalls(), 1L, 1L);
		bs.scheduleSyncRepeatingTask(this, new SaveThread(), 36000L, 36000L);
		
		/*
		 * Register the event
		 */
		
	    server.getPluginManager().registerEvent(Event.Type.PLAYER_INTERACT, new PSPL(), Event.Priority.Normal, this);
	    log.info("["+pdf.getName()+"] v"+pdf.getVersion()+" enabled!");
	}

	public void onDisable()
	{
		/*
		 * Ensure all the balls that still exist get released with the catched mobs.
		 */
		for(Item ball : ejectingBalls.keySet())
		{
			// Skipped balls keep their entries in slimedMobs, so the final save keeps those
			// creatures.
			if(ball.isDead())continue;
			ItemStack is = ball.getItemStack();
			short bd = is.getDurability();
			// The entry is removed so that the save below does not keep a creature that has just
			// been respawned.
			SlimedMob sm = slimedMobs.remove(bd);
			LivingEntity le = ball.getWorld().spawnCreature(ball.getLocation(), sm.mob);
			is.setDurability((short) 0);
			ball.setItemStack(is);
			usedIDs.remove(bd);
			le.setHealth(sm.health);
			le.setTicksLived(sm.lived);
		}
		Server server = getServer();
		// Tasks are cancelled first so no tick changes the map after the final save. An enable that
		// stopped before the save was read leaves the file as it is.
		server.getScheduler().cancelTasks(this);
		if(slimedMobs != null)new SaveThread().run();
		server.getLogger().info("["+this.getDescription().getName()+"] disabled!");
	}
	
	private class PSPL extends PlayerListener
	{
		public void onPlayerInteract(PlayerInteractEvent event)
		{
			Action action = event.getAction();
			// Only right-clicks, in the air or on a block, throw a ball.
			if((action!=Action.RIGHT_CLICK_AIR) && (action!=Action.RIGHT_CLICK_BLOCK))return;
			
			Player p = event.getPlayer();
			ItemStack is = p.getItemInHand();
			if(is.getType()!=Material.SLIME_BALL)return;
			
			/*
			 * Eject that pokeball
			 */
			
			Location ploc = p.getEyeLocation();
			// The whole held stack is dropped at eye level and the hand is emptied, then the ball
			// is pushed along the look direction.
			Item ball = p.getWorld().dropItem(ploc, is);
			p.setItemInHand(null);
			ball.setVelocity(ploc.getDirection());
			short id = is.getDurability();
			if(id == 0)
				catchingBalls.add(ball);
			else {
				ejectingBalls.put(ball, 0);
				// The thrower's name is kept under the ball id so a tameable creature can be given
				// to them on release.
				owner.put(id, p.getName());
			}
		}
	}
	
	private class CheckBalls implements Runnable
	{
		public void run()
		{
			//Check collision of slimeballs and we've caught a monster :D
			Iterator<Item> iter = catchingBalls.iterator();
			while(iter.hasNext())
			{
				Item ball = iter.next();
				if(ball.isDead())
				{
					iter.remove();
					continue;
				}
				ItemStack is = ball.getItemStack();
				// This scans entities within one block on each axis. The break below ensures each
				// ball catches at most one creature per tick.
				for(Entity e : ball.getNearbyEntities(1, 1, 1))
				{
					if(!(e instanceof LivingEntity))continue;
					if(e instanceof Player)continue;
					LivingEntity le = (LivingEntity) e;
					short bd = 1;
					while(usedIDs.contains(bd))bd++;
					usedIDs.add(bd);
					is.setDurability(bd);
					ball.setItemStack(is);
					CreatureType ct = null;
					// The creature type is taken from the simple name of the first interface of
					// the entity's class that extends LivingEntity.
					for(Class<?> c : le.getClass().getInterfaces())
						if(LivingEntity.class.isAssignableFrom(c))
						{
							ct = CreatureType.fromName(c.getSimpleName());
							break;
						}
					slimedMobs.put(bd, new SlimedMob(ct, le.getHealth(), le.getTicksLived()));
					le.remove();
					iter.remove();
					break;
				}
			}
			//Check ejected balls for existance
			Iterator<Map.Entry<Item,Integer>> ei = ejectingBalls.entrySet().iterator();
			while(ei.hasNext())
			{
				Map.Entry<Item,Integer> e = ei.next();
				int c = e.getValue();
				// A ball's counter goes 0 to 40 on its first 40 checks, and the ball releases on
				// the 41st.
				if(c<40)
				{
					// Replacing the value of an existing key changes no structure, so the iterator
					// stays valid.
					ejectingBalls.put(e.getKey(), c+1);
					continue;
				}
				Item ball = e.getKey();
				// A ball that vanished is dropped from tracking, but its stored creature and id
				// remain taken.
				if(ball.isDead())
				{
					ei.remove();
					continue;
				}
				ItemStack is = ball.getItemStack();
				short bd = is.getDurability();
				SlimedMob sm = slimedMobs.remove(bd);
				LivingEntity le = ball.getWorld().spawnCreature(ball.getLocation(), sm.mob);
				// Resetting durability to 0 makes the ball empty and reusable.
				is.setDurability((short) 0);
				ball.setItemStack(is);
				if(le instanceof Tameable)
				{
					Tameable te = (Tameable) le;
					te.setTamed(true);
					// Taming uses the name recorded when the ball was thrown.
					te.setOwner(getServer().getOfflinePlayer(owner.get(bd)));
				}
				owner.remove(bd);
				le.setHealth(sm.health);
				le.setTicksLived(sm.lived);
				usedIDs.remove(bd);
				ei.remove();
			}
		}
	}
	private class SaveThread implements Runnable
	{
		public void run()
		{
			// Each run overwrites the whole save file with the current map.
			try(FileOutputStream fos = new FileOutputStream("plugins/PokeSlime.sav"); ObjectOutputStream out = new ObjectOutputStream(fos))
			{
				out.writeObject(slimedMobs);
			}
			catch (FileNotFoundException e)
			{
				getServer().getLogger().info("["+getDescription().getName()+"] can't write config!");
				e.printStackTrace();
			}
			catch (IOException e)
			{
				getServer().getLogger().info("["+getDescription().getName()+"] can't write config!");
				e.printStackTrace();
			}
		}
	}
}
