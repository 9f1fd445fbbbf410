// Stand-in for the server internals (see README): called members only.
package net.minecraft.server.v1_4_5;

public class Item {
	public static final Item SLIME_BALL = new Item();
	private int maxStackSize = 64;
}
