// Plain stand-in server (see README): no Minecraft server is served here, so this loads the
// plug-in, runs its tasks and one flat world, and takes console commands; no more than that.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;
import java.util.logging.Logger;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.entity.AnimalTamer;
import org.bukkit.entity.CreatureType;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Pig;
import org.bukkit.entity.Player;
import org.bukkit.entity.Wolf;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerListener;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.util.Vector;

/** The server, its scheduler, its plug-in manager and its one world, flat ground at y = 0. */
public class StandInServer implements Server, World, PluginManager, BukkitScheduler {
	private final Logger log = Logger.getAnonymousLogger();
	private final List<Plugin> plugins = new ArrayList<Plugin>();
	private final List<Task> tasks = new ArrayList<Task>();
	private final List<Consumer<PlayerInteractEvent>> listeners = new ArrayList<Consumer<PlayerInteractEvent>>();
	public final List<Thing> entities = new ArrayList<Thing>();
	private long tick;
	private int lastId;

	private record Task(Plugin plugin, Runnable task, long first, long period) {
	}

	public StandInServer() {
		new File("plugins").mkdirs();
	}

	/** Creates and enables the plug-in that the plugin.yml of this class loader names. */
	public void load(ClassLoader loader) throws Exception {
		PluginDescriptionFile pdf = new PluginDescriptionFile(loader.getResourceAsStream("plugin.yml"));
		JavaPlugin plugin = (JavaPlugin) loader.loadClass(pdf.getMain()).getDeclaredConstructor().newInstance();
		plugin.init(this, pdf);
		plugins.add(plugin);
		plugin.onEnable();
	}

	public void stop() {
		for(Plugin plugin : plugins)
			plugin.onDisable();
	}

	/** Runs the tasks that are due, then ages every entity and moves the items. */
	public void tick() {
		tick++;
		for(Task t : new ArrayList<Task>(tasks))
			if(tick >= t.first && (tick - t.first) % t.period == 0)
				t.task.run();
		for(Thing t : new ArrayList<Thing>(entities))
			t.tick();
	}

	public void click(Player player, Action action) {
		PlayerInteractEvent event = new PlayerInteractEvent(player, action);
		for(Consumer<PlayerInteractEvent> listener : listeners)
			listener.accept(event);
	}

	public Human join(String name) {
		return add(new Human(name), 0, 0, 0);
	}

	public Mob spawn(String type, double x, double y, double z) {
		// Every type except WOLF spawns a pig, unlike Bukkit, which spawns the type asked for.
		return add(CreatureType.valueOf(type) == CreatureType.WOLF ? new WolfMob() : new PigMob(), x, y, z);
	}

	private <T extends Thing> T add(T thing, double x, double y, double z) {
		thing.x = x;
		thing.y = y;
		thing.z = z;
		entities.add(thing);
		return thing;
	}

	public Logger getLogger() {
		return log;
	}

	public BukkitScheduler getScheduler() {
		return this;
	}

	public PluginManager getPluginManager() {
		return this;
	}

	public OfflinePlayer getOfflinePlayer(String name) {
		return () -> name;
	}

	/**
	 * Returns the list size, not a unique id as Bukkit does, so after cancelTasks the same number
	 * can be handed out again.
	 */
	public int scheduleSyncRepeatingTask(Plugin plugin, Runnable task, long delay, long period) {
		tasks.add(new Task(plugin, task, tick + delay, period));
		return tasks.size();
	}

	public void cancelTasks(Plugin plugin) {
		tasks.removeIf(t -> t.plugin == plugin);
	}

	public void registerEvents(Listener listener, Plugin plugin) {
		for(Method m : listener.getClass().getDeclaredMethods())
			if(m.isAnnotationPresent(EventHandler.class)) {
				m.setAccessible(true);
				listeners.add(event -> {
					try {
						m.invoke(listener, event);
					} catch(ReflectiveOperationException e) {
						throw new RuntimeException(e);
					}
				});
			}
	}

	/**
	 * Type, priority and plugin are ignored, and the listener must be a PlayerListener, so every
	 * click reaches its onPlayerInteract.
	 */
	public void registerEvent(Event.Type type, Listener listener, Event.Priority priority, Plugin plugin) {
		listeners.add(((PlayerListener) listener)::onPlayerInteract);
	}

	public Item dropItem(Location location, ItemStack item) {
		return add(new Drop(item), location.x, location.y, location.z);
	}

	public Entity spawnEntity(Location location, EntityType type) {
		return spawn(type.name(), location.x, location.y, location.z);
	}

	public LivingEntity spawnCreature(Location location, CreatureType type) {
		return spawn(type.name(), location.x, location.y, location.z);
	}

	public class Thing implements Entity {
		public final int id = ++lastId;
		public double x, y, z;
		public Vector velocity = new Vector(0, 0, 0);
		private int lived;
		private boolean dead;

		public List<Entity> getNearbyEntities(double dx, double dy, double dz) {
			List<Entity> near = new ArrayList<Entity>();
			for(Thing t : entities)
				if(t != this && Math.abs(t.x - x) <= dx && Math.abs(t.y - y) <= dy && Math.abs(t.z - z) <= dz)
					near.add(t);
			return near;
		}

		public void remove() {
			dead = true;
			entities.remove(this);
		}

		public boolean isDead() {
			return dead;
		}

		public World getWorld() {
			return StandInServer.this;
		}

		public Location getLocation() {
			return new Location(x, y, z, null);
		}

		public void setVelocity(Vector velocity) {
			this.velocity = velocity;
		}

		public int getTicksLived() {
			return lived;
		}

		public void setTicksLived(int ticks) {
			lived = ticks;
		}

		void tick() {
			lived++;
		}

		public String toString() {
			return String.format("%d %s at %.2f %.2f %.2f lived %d", id, getClass().getInterfaces()[0].getSimpleName(), x, y, z, lived);
		}
	}

	public class Drop extends Thing implements Item {
		private ItemStack stack;

		Drop(ItemStack stack) {
			this.stack = stack;
		}

		public ItemStack getItemStack() {
			return stack;
		}

		public void setItemStack(ItemStack stack) {
			this.stack = stack;
		}

		void tick() {
			super.tick();
			// Only gravity applies here, with no drag as in Minecraft, and the drop stops dead on
			// the ground at y 0.
			velocity.y -= 0.04;
			x += velocity.x;
			y += velocity.y;
			z += velocity.z;
			if(y <= 0) {
				y = 0;
				velocity = new Vector(0, 0, 0);
			}
		}

		public String toString() {
			return super.toString() + " " + stack;
		}
	}

	public class Mob extends Thing implements LivingEntity {
		public int health;
		public final List<PotionEffect> effects = new ArrayList<PotionEffect>();
		private Vector look = new Vector(1, 0, 0);

		Mob(int health) {
			this.health = health;
		}

		public int getHealth() {
			return health;
		}

		public void setHealth(int health) {
			this.health = health;
		}

		public Location getEyeLocation() {
			return new Location(x, y + 1.62, z, new Vector(look.x, look.y, look.z));
		}

		/** Turns the eyes towards the point. */
		public void look(double tx, double ty, double tz) {
			double dx = tx - x, dy = ty - y - 1.62, dz = tz - z, n = Math.sqrt(dx * dx + dy * dy + dz * dz);
			look = new Vector(dx / n, dy / n, dz / n);
		}

		public Collection<PotionEffect> getActivePotionEffects() {
			return new ArrayList<PotionEffect>(effects);
		}

		public boolean addPotionEffect(PotionEffect effect) {
			return effects.add(effect);
		}

		public String toString() {
			return super.toString() + " health " + health + (effects.isEmpty() ? "" : " effects " + effects);
		}
	}

	public class WolfMob extends Mob implements Wolf {
		public boolean tamed;
		public AnimalTamer owner;

		WolfMob() {
			super(8);
		}

		public void setTamed(boolean tamed) {
			this.tamed = tamed;
		}

		public void setOwner(AnimalTamer owner) {
			this.owner = owner;
		}

		public String toString() {
			return super.toString() + (tamed ? " owner " + owner.getName() : "");
		}
	}

	public class PigMob extends Mob implements Pig {
		PigMob() {
			super(10);
		}
	}

	public class Human extends Mob implements Player {
		private final String name;
		private ItemStack hand = new ItemStack(Material.AIR);

		Human(String name) {
			super(20);
			this.name = name;
		}

		public String getName() {
			return name;
		}

		public ItemStack getItemInHand() {
			return hand;
		}

		public void setItemInHand(ItemStack item) {
			hand = item == null ? new ItemStack(Material.AIR) : item;
		}

		/** Takes the nearest item into an empty hand. */
		public void pickup() {
			Drop nearest = null;
			for(Thing t : entities)
				if(t instanceof Drop && (nearest == null || distance(t) < distance(nearest)))
					nearest = (Drop) t;
			if(nearest != null && hand.getType() == Material.AIR) {
				hand = nearest.stack;
				nearest.remove();
			}
		}

		private double distance(Thing t) {
			return Math.hypot(Math.hypot(t.x - x, t.y - y), t.z - z);
		}

		public String toString() {
			return super.toString() + " " + name + " hand " + hand;
		}
	}

	/** Run in a folder whose plugins/ holds the plug-in jar; reads one command a line. */
	public static void main(String[] args) throws Exception {
		StandInServer server = new StandInServer();
		for(File jar : new File("plugins").listFiles())
			if(jar.getName().endsWith(".jar"))
				server.load(new URLClassLoader(new URL[] { jar.toURI().toURL() }, StandInServer.class.getClassLoader()));
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		Human player = null;
		for(String line; (line = in.readLine()) != null && !line.trim().equals("stop");) {
			String[] w = line.trim().split("\\s+");
			try {
				switch(w[0]) {
				case "join" -> System.out.println(player = server.join(w[1]));
				case "spawn" -> {
					Mob mob = server.spawn(w[1].toUpperCase(), Double.parseDouble(w[2]), 0, Double.parseDouble(w[3]));
					if(w.length > 4)
						mob.health = Integer.parseInt(w[4]);
					System.out.println(mob);
				}
				case "look" -> player.look(Double.parseDouble(w[1]), Double.parseDouble(w[2]), Double.parseDouble(w[3]));
				case "give" -> player.hand = new ItemStack(Material.SLIME_BALL);
				case "click" -> server.click(player, Action.valueOf(w[1]));
				case "pickup" -> player.pickup();
				case "tick" -> {
					for(int i = Integer.parseInt(w[1]); i > 0; i--)
						server.tick();
				}
				case "effect" -> {
					for(Thing t : server.entities)
						if(t.id == Integer.parseInt(w[1]))
							((Mob) t).addPotionEffect(new PotionEffect(w[2], Integer.parseInt(w[3])));
				}
				case "list" -> server.entities.forEach(System.out::println);
				default -> {
					System.out.println("unknown command: " + line);
					continue;
				}
				}
				System.out.println("ok");
			} catch(Exception e) {
				System.out.println("failed: " + e);
			}
		}
		server.stop();
	}
}
