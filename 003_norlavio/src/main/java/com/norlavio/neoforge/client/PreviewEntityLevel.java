/*
 * Stands in for a world object over a SchematicBlockView: block, fluid and block-entity lookups
 * and the height bounds forward to the view, while most world-changing callbacks do nothing and a
 * few throw UnsupportedOperationException. The constructor copies several settings from the
 * field_1687 of class_310.method_1551(), so that field must be set when one is built, and
 * method_8433 and method_45162 read it again on every call. Lighting goes through one
 * PreviewLightEngine that the chunk source shares, and light and shade queries answer with fixed
 * full values. Entities live in an entity store of this class's own, the player list is always
 * empty and no entity id resolves.
 */
package com.norlavio.neoforge.client;

import com.norlavio.neoforge.schematic.SchematicBlockView;

import java.util.List;

import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_1863;
import net.minecraft.class_1937;
import net.minecraft.class_1944;
import net.minecraft.class_1959;
import net.minecraft.class_1972;
import net.minecraft.class_22;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_2586;
import net.minecraft.class_2680;
import net.minecraft.class_269;
import net.minecraft.class_2791;
import net.minecraft.class_2802;
import net.minecraft.class_310;
import net.minecraft.class_3414;
import net.minecraft.class_3419;
import net.minecraft.class_3568;
import net.minecraft.class_3610;
import net.minecraft.class_3611;
import net.minecraft.class_3694;
import net.minecraft.class_5570;
import net.minecraft.class_5573;
import net.minecraft.class_5577;
import net.minecraft.class_5578;
import net.minecraft.class_5584;
import net.minecraft.class_5712;
import net.minecraft.class_638;
import net.minecraft.class_6539;
import net.minecraft.class_6754;
import net.minecraft.class_6756;
import net.minecraft.class_6880;
import net.minecraft.class_7699;
import net.minecraft.class_7924;

/**
 * A detached, read-only client level backed directly by a schematic block view.
 */
final class PreviewEntityLevel extends class_1937 {
	/**
	 * The schematic that answers every block, fluid and block-entity query; the light engine and
	 * chunk source are built over it too.
	 */
	private final SchematicBlockView blocks;
	/**
	 * Handed to the chunk source as well, so the level and its chunks report the same engine.
	 */
	private final PreviewLightEngine lights;
	private final PreviewChunkSource chunks;
	private final class_269 scoreboard = new class_269();
	/**
	 * Each entity is mapped to the same class_5584.field_27289 value whatever its type or state;
	 * method_31592 hands this store out.
	 */
	private final class_5577<class_1297> entities = new class_5578(new class_5570(),
			new class_5573(class_1297.class, entity -> class_5584.field_27289));

	PreviewEntityLevel(SchematicBlockView blocks) {
		// Every argument taken from the running client reads class_310.method_1551().field_1687
		// directly, so building this while that field is null throws a NullPointerException.
		super(new class_638.class_5271(class_310.method_1551().field_1687.method_8407(), false, false),
				class_310.method_1551().field_1687.method_27983(), class_310.method_1551().field_1687.method_30349(),
				class_310.method_1551().field_1687.method_40134(), () -> class_3694.field_16280, true, false, 0L, 0);
		// Assigned only after super returns; until then blocks is null.
		this.blocks = blocks;
		// lights is created before chunks because the chunk source takes it as an argument.
		this.lights = new PreviewLightEngine(blocks);
		this.chunks = new PreviewChunkSource(blocks, lights);
	}

	/**
	 * While the superclass constructor runs, blocks is still null, so if either bound is asked for
	 * then the superclass value is used; afterwards both come from the schematic.
	 */
	@Override public int method_31607() { return blocks == null ? super.method_31607() : blocks.method_31607(); }
	@Override public int method_31605() { return blocks == null ? super.method_31605() : blocks.method_31605(); }
	@Override public class_2680 method_8320(class_2338 pos) { return blocks.method_8320(pos); }
	@Override public class_3610 method_8316(class_2338 pos) { return blocks.method_8316(pos); }
	@Override public class_2586 method_8321(class_2338 pos) { return blocks.method_8321(pos); }
	@Override public void method_8524(class_2338 pos) {}
	@Override public void method_8452(class_2338 pos, class_2248 block) {}
	@Override public class_3568 method_22336() { return lights; }
	/**
	 * Writes are refused with an exception rather than ignored, so a caller learns at once that
	 * nothing changes; the update and sound callbacks around it are plain no-ops instead.
	 */
	@Override public boolean method_30092(class_2338 pos, class_2680 state, int flags, int maxUpdateDepth) { throw new UnsupportedOperationException("Read-only schematic preview"); }
	@Override public void method_8413(class_2338 pos, class_2680 oldState, class_2680 newState, int flags) {}
	@Override public void method_8465(class_1657 player, double x, double y, double z, class_6880<class_3414> sound, class_3419 category, float volume, float pitch, long seed) {}
	@Override public void method_8449(class_1657 player, class_1297 entity, class_6880<class_3414> sound, class_3419 category, float volume, float pitch, long seed) {}
	@Override public String method_31419() { return "detached schematic"; }
	/**
	 * No entity id resolves here and method_18456 reports no players, whatever the entity store
	 * holds.
	 */
	@Override public class_1297 method_8469(int id) { return null; }
	@Override protected class_5577<class_1297> method_31592() { return entities; }
	@Override public class_22 method_17891(String id) { return null; }
	@Override public void method_17890(String id, class_22 data) { throw new UnsupportedOperationException("Read-only schematic preview"); }
	@Override public int method_17889() { throw new UnsupportedOperationException("Read-only schematic preview"); }
	@Override public void method_8517(int id, class_2338 pos, int stage) {}
	@Override public class_269 method_8428() { return scoreboard; }
	/**
	 * Read from class_310.method_1551().field_1687 on each call rather than cached, so it follows
	 * whatever that field holds at the time.
	 */
	@Override public class_1863 method_8433() { return class_310.method_1551().field_1687.method_8433(); }
	@Override public List<? extends class_1657> method_18456() { return List.of(); }
	@Override public class_2802 method_8398() { return chunks; }
	@Override public class_6756<class_2248> method_8397() { return class_6754.method_39362(); }
	@Override public class_6756<class_3611> method_8405() { return class_6754.method_39362(); }
	@Override public class_7699 method_45162() { return class_310.method_1551().field_1687.method_45162(); }
	/**
	 * Every coordinate gets the same entry, class_1972.field_9451 looked up in the
	 * class_7924.field_41236 registry of this object's registry access.
	 */
	@Override public class_6880<class_1959> method_22387(int x, int y, int z) { return method_30349().method_30530(class_7924.field_41236).method_40290(class_1972.field_9451); }
	@Override public int method_8594() { return 0; }
	/**
	 * Both light queries answer 15 for every position and type, and method_24852 answers 1.0F for
	 * every face, so nothing in the preview is darkened.
	 */
	@Override public int method_8314(class_1944 type, class_2338 pos) { return 15; }
	@Override public int method_22335(class_2338 pos, int oldLight) { return 15; }
	@Override public float method_24852(class_2350 direction, boolean shadeEnabled) { return 1.0F; }
	/**
	 * The biome is the fixed one from method_22387, so only the x and z of pos vary the colour the
	 * resolver returns.
	 */
	@Override public int method_23752(class_2338 pos, class_6539 resolver) {
		return resolver.getColor(method_22387(0, 0, 0).comp_349(), pos.method_10263(), pos.method_10260());
	}
	@Override public void method_8444(class_1657 except, int type, class_2338 pos, int data) {}
	@Override public void method_32888(class_5712 event, class_243 pos, class_5712.class_7397 emitter) {}
	/**
	 * Routed to the superclass method_8497 with the same coordinates, so chunk lookups take the
	 * superclass path rather than the schematic view.
	 */
	@Override public class_2791 method_8392(int chunkX, int chunkZ) { return super.method_8497(chunkX, chunkZ); }
}
