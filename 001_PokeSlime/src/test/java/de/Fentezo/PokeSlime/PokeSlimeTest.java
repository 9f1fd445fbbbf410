/*
 * Tests the PokeSlime plug-in by loading it into a StandInServer, then driving a player's clicks,
 * server ticks and pickups and checking the entities, ball durability, log messages and save file.
 * Each test calls start() itself, after clean() has deleted the save, so a test begins without a
 * save unless it writes one first. The helpers build on each other: throwBall returns the newest
 * entity as the thrown ball, catchWolf waits for it to reach a wolf, and rethrow throws the same
 * ItemStack again. A ball's durability carries the caught mob's id, and 0 marks an empty ball.
 */
package de.Fentezo.PokeSlime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.LogRecord;
import java.util.logging.StreamHandler;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.event.block.Action;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

import standin.StandInServer;
import standin.StandInServer.Drop;
import standin.StandInServer.Human;
import standin.StandInServer.Mob;
import standin.StandInServer.WolfMob;

/** Runs in both parts: the stand-in server loads the part's plugin.yml and main class. */
class PokeSlimeTest {
	/**
	 * Relative to the working directory, inside the plugins folder that the StandInServer
	 * constructor creates.
	 */
	final File save = new File("plugins/PokeSlime.sav");
	final List<String> log = new ArrayList<String>();
	StandInServer server;
	Human player;

	@BeforeEach
	void clean() {
		save.delete();
	}

	void start() throws Exception {
		server = new StandInServer();
		// Added before load so the enable message is captured; only the message text is kept, so
		// log entries compare as plain strings.
		server.getLogger().addHandler(new StreamHandler() {
			public void publish(LogRecord record) {
				log.add(record.getMessage());
			}
		});
		server.load(getClass().getClassLoader());
		player = server.join("Steve");
	}

	/**
	 * The player stands at the origin with eyes at y 1.62, so looking at (3, 0.5, 0) aims ahead
	 * and slightly down, and x -3 aims behind.
	 */
	Drop throwBall(ItemStack ball, double x) {
		player.setItemInHand(ball);
		player.look(x, 0.5, 0);
		server.click(player, Action.RIGHT_CLICK_AIR);
		// Assumes the thrown ball is the last entity added to the list.
		return (Drop) server.entities.get(server.entities.size() - 1);
	}

	/** Throws an empty ball at a wolf three blocks ahead and waits for the catch. */
	Drop catchWolf(Mob wolf) {
		Drop ball = throwBall(new ItemStack(Material.SLIME_BALL), 3);
		// The ball starts faster than 0.9 blocks a tick, so 5 ticks cover the 3 blocks to the
		// wolf.
		tick(5);
		assertTrue(wolf.isDead());
		return ball;
	}

	/** Picks the ball up and throws it again. */
	Drop rethrow(Drop ball) {
		// Taking the Drop out of the world first leaves its ItemStack, with the stored id, for the
		// new throw.
		ball.remove();
		return throwBall(ball.getItemStack(), 3);
	}

	void tick(int ticks) {
		for(int i = 0; i < ticks; i++)
			server.tick();
	}

	List<WolfMob> wolves() {
		return server.entities.stream().filter(e -> e instanceof WolfMob).map(e -> (WolfMob) e).toList();
	}

	@Test
	void enableCapsTheStackAndCreatesTheSave() throws Exception {
		Class<?> items = Class.forName(System.getProperty("internals"));
		Field max = items.getDeclaredField("maxStackSize");
		max.setAccessible(true);
		Object slimeBall = items.getField("SLIME_BALL").get(null);
		// Raising the value to 64 first means the later check of 1 can only pass if enabling
		// lowered it.
		max.setInt(slimeBall, 64);
		start();
		assertEquals(1, max.getInt(slimeBall));
		assertTrue(save.exists());
		assertEquals(List.of("[PokeSlime] v1.0 enabled!"), log);
	}

	@Test
	void unreadableSaveEnablesNothing() throws Exception {
		Files.writeString(save.toPath(), "not a save");
		start();
		assertEquals(List.of("[PokeSlime] can't read savefile!"), log);
		player.setItemInHand(new ItemStack(Material.SLIME_BALL));
		server.click(player, Action.RIGHT_CLICK_AIR);
		// Only the player is left, so no ball was thrown.
		assertEquals(List.of(player), server.entities);
		server.stop();
		// Unchanged contents show that stopping did not overwrite the unreadable save.
		assertEquals("not a save", Files.readString(save.toPath()));
	}

	@Test
	void rightClickThrowsTheHeldBall() throws Exception {
		start();
		Drop ball = throwBall(new ItemStack(Material.SLIME_BALL), 3);
		assertEquals(Material.AIR, player.getItemInHand().getType());
		assertEquals(1.62, ball.y);
		assertTrue(ball.velocity.x > 0.9);
	}

	@Test
	void leftClickOrEmptyHandThrowsNothing() throws Exception {
		start();
		player.setItemInHand(new ItemStack(Material.SLIME_BALL));
		server.click(player, Action.LEFT_CLICK_AIR);
		// Human turns null into an AIR stack, so the right click holds nothing.
		player.setItemInHand(null);
		server.click(player, Action.RIGHT_CLICK_BLOCK);
		assertEquals(List.of(player), server.entities);
	}

	@Test
	void catchTakesTheLowestFreeId() throws Exception {
		start();
		Drop first = catchWolf(server.spawn("WOLF", 3, 0, 0));
		assertEquals(1, first.getItemStack().getDurability());
		assertEquals(2, catchWolf(server.spawn("WOLF", 3, 0, 0)).getItemStack().getDurability());
		rethrow(first);
		// 41 ticks release the first wolf and free id 1, so the next catch reuses 1 rather than
		// taking 3.
		tick(41);
		assertEquals(1, catchWolf(wolves().get(0)).getItemStack().getDurability());
	}

	@Test
	void releaseBringsTheMobBackTamed() throws Exception {
		start();
		Mob wolf = server.spawn("WOLF", 3, 0, 0);
		wolf.setHealth(5);
		Drop ball = rethrow(catchWolf(wolf));
		// After 40 ticks nothing has come back; the release happens on the 41st.
		tick(40);
		assertEquals(List.of(), wolves());
		tick(1);
		WolfMob back = wolves().get(0);
		assertEquals(5, back.health);
		// stored ticks lived, aged by the tick it came back in
		assertEquals(wolf.getTicksLived() + 1, back.getTicksLived());
		assertTrue(back.tamed);
		assertEquals("Steve", back.owner.getName());
		assertEquals(0, ball.getItemStack().getDurability());
	}

	@Test
	@Tag("001")
	void potionEffectsComeBackToo() throws Exception {
		start();
		Mob wolf = server.spawn("WOLF", 3, 0, 0);
		wolf.addPotionEffect(new PotionEffect("SPEED", 600));
		rethrow(catchWolf(wolf));
		tick(41);
		assertEquals("[SPEED:600]", wolves().get(0).effects.toString());
	}

	@Test
	void pickedUpBallReleasesNothing() throws Exception {
		start();
		rethrow(catchWolf(server.spawn("WOLF", 3, 0, 0)));
		tick(10);
		// Picked up 10 ticks after the throw, well before the 41 ticks a release takes.
		player.pickup();
		tick(41);
		assertEquals(List.of(), wolves());
		assertEquals(1, player.getItemInHand().getDurability());
	}

	@Test
	void itemsBesideACatchingBallAreSkipped() throws Exception {
		start();
		// A loose slime ball lies between the player and the wolf; the test expects only the
		// single caught wolf to come back.
		server.dropItem(new Location(2.5, 0, 0, null), new ItemStack(Material.SLIME_BALL));
		Drop ball = catchWolf(server.spawn("WOLF", 3, 0, 0));
		// two empty balls lying side by side
		throwBall(new ItemStack(Material.SLIME_BALL), -3);
		throwBall(new ItemStack(Material.SLIME_BALL), -3);
		tick(10);
		rethrow(ball);
		tick(41);
		assertEquals(1, wolves().size());
	}

	@Test
	void autosaveWritesTheMobsOrLogsAFailure() throws Exception {
		start();
		catchWolf(server.spawn("WOLF", 3, 0, 0));
		// catchWolf already ran 5 ticks, so this reaches 35999 ticks and the next tick is the
		// 36000th; the file is still empty before it.
		tick(36000 - 6);
		assertEquals(0, save.length());
		tick(1);
		try(ObjectInputStream in = new ObjectInputStream(new FileInputStream(save))) {
			// The save holds a map keyed by the caught mob's short id, 1 here.
			assertEquals(Set.of((short) 1), ((Map<?, ?>) in.readObject()).keySet());
		}
		save.delete();
		// A directory in place of the file makes the next write fail.
		save.mkdir();
		tick(36000);
		// Index 0 holds the enable message.
		assertEquals("[PokeSlime] can't write config!", log.get(1));
	}

	@Test
	void disableReleasesCountingBallsAndSaves() throws Exception {
		start();
		Mob wolf = server.spawn("WOLF", 3, 0, 0);
		wolf.setHealth(5);
		rethrow(catchWolf(wolf));
		tick(10);
		// Stopping while the ball is still in flight brings the wolf back at once, with its stored
		// ticks lived not yet aged.
		server.stop();
		assertEquals(5, wolves().get(0).health);
		assertEquals(wolf.getTicksLived(), wolves().get(0).getTicksLived());
		assertTrue(save.length() > 0);
		assertEquals("[PokeSlime] disabled!", log.get(1));
		tick(41);
		// Ticking on after the stop brings back no second wolf.
		assertEquals(1, wolves().size());
	}

	@Test
	void filledBallReleasesAfterARestart() throws Exception {
		start();
		Mob wolf = server.spawn("WOLF", 3, 0, 0);
		wolf.setHealth(5);
		Drop ball = catchWolf(wolf);
		server.stop();
		start();
		// Id 1 was read back from the save, so the new catch takes 2.
		assertEquals(2, catchWolf(server.spawn("WOLF", 3, 0, 0)).getItemStack().getDurability());
		throwBall(ball.getItemStack(), 3);
		tick(41);
		assertEquals(5, wolves().get(0).health);
	}
}
