// Stand-in for Minecraft's CollisionContext (the game cannot be had here).
package net.minecraft.world.phys.shapes;

/** Who asks for a shape; shapes here do not depend on it. */
public interface CollisionContext {
	static CollisionContext empty() {
		return Empty.INSTANCE;
	}

	enum Empty implements CollisionContext {
		INSTANCE
	}
}
