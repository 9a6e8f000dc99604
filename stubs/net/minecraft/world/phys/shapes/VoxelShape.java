// Stand-in for Minecraft's VoxelShape (the game cannot be had here).
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.AABB;

/** A shape inside a block as a list of boxes (block units, 0 to 1). */
public final class VoxelShape {
	private final List<AABB> boxes;

	VoxelShape(List<AABB> boxes) {
		this.boxes = List.copyOf(boxes);
	}

	public boolean isEmpty() {
		return boxes.isEmpty();
	}

	List<AABB> toAabbs() {
		return boxes;
	}

	/** The box around all boxes; the shape must not be empty. */
	public AABB bounds() {
		if (boxes.isEmpty()) throw new UnsupportedOperationException("No bounds for empty shape.");
		AABB bounds = boxes.get(0);
		for (AABB box : boxes) bounds = bounds.minmax(box);
		return bounds;
	}

	/** The same shape without the boxes that lie inside another box. */
	public VoxelShape optimize() {
		List<AABB> kept = new ArrayList<>();
		for (int i = 0; i < boxes.size(); i++) {
			AABB box = boxes.get(i);
			boolean covered = false;
			for (int j = 0; j < boxes.size() && !covered; j++) {
				AABB other = boxes.get(j);
				covered = j != i && other.minX <= box.minX && other.minY <= box.minY && other.minZ <= box.minZ
						&& other.maxX >= box.maxX && other.maxY >= box.maxY && other.maxZ >= box.maxZ
						&& (!other.equals(box) || j < i);
			}
			if (!covered) kept.add(box);
		}
		return new VoxelShape(kept);
	}

	@Override
	public boolean equals(Object other) {
		// Compares box lists, unlike the game, whose shapes are equal only as the same object.
		return other instanceof VoxelShape shape && boxes.equals(shape.boxes);
	}

	@Override
	public int hashCode() {
		return boxes.hashCode();
	}

	@Override
	public String toString() {
		return "VoxelShape" + boxes;
	}
}
