// Stand-in for Minecraft's BlockPos (the game cannot be had here).
package net.minecraft.core;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class BlockPos extends Vec3i {
	public static final BlockPos ZERO = new BlockPos(0, 0, 0);
	private static final int XZ_BITS = 26;
	private static final int Y_BITS = 12;
	private static final long XZ_MASK = (1L << XZ_BITS) - 1L;
	private static final long Y_MASK = (1L << Y_BITS) - 1L;

	public BlockPos(int x, int y, int z) {
		super(x, y, z);
	}

	public static BlockPos containing(double x, double y, double z) {
		return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
	}

	public static BlockPos containing(Position position) {
		return containing(position.x(), position.y(), position.z());
	}

	public static long asLong(int x, int y, int z) {
		return ((long) x & XZ_MASK) << (Y_BITS + XZ_BITS) | ((long) z & XZ_MASK) << Y_BITS | (long) y & Y_MASK;
	}

	public long asLong() {
		return asLong(getX(), getY(), getZ());
	}

	public BlockPos offset(int dx, int dy, int dz) {
		return dx == 0 && dy == 0 && dz == 0 ? immutable() : new BlockPos(getX() + dx, getY() + dy, getZ() + dz);
	}

	public BlockPos offset(Vec3i delta) {
		return offset(delta.getX(), delta.getY(), delta.getZ());
	}

	public BlockPos subtract(Vec3i delta) {
		return offset(-delta.getX(), -delta.getY(), -delta.getZ());
	}

	public BlockPos relative(Direction direction) {
		return relative(direction, 1);
	}

	public BlockPos relative(Direction direction, int distance) {
		return offset(direction.getStepX() * distance, direction.getStepY() * distance, direction.getStepZ() * distance);
	}

	public BlockPos above() {
		return relative(Direction.UP);
	}

	public BlockPos below() {
		return relative(Direction.DOWN);
	}

	public BlockPos immutable() {
		return this;
	}

	/** Every position of the box between the two corners, x fastest, then y, then z; the one position object is reused. */
	public static Iterable<BlockPos> betweenClosed(BlockPos first, BlockPos second) {
		return betweenClosed(Math.min(first.getX(), second.getX()), Math.min(first.getY(), second.getY()),
				Math.min(first.getZ(), second.getZ()), Math.max(first.getX(), second.getX()),
				Math.max(first.getY(), second.getY()), Math.max(first.getZ(), second.getZ()));
	}

	public static Iterable<BlockPos> betweenClosed(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
		long total = ((long) maxX - minX + 1) * ((long) maxY - minY + 1) * ((long) maxZ - minZ + 1);
		return () -> new Iterator<>() {
			private final MutableBlockPos cursor = new MutableBlockPos();
			private long index;

			@Override
			public boolean hasNext() {
				return index < total;
			}

			@Override
			public BlockPos next() {
				if (!hasNext()) throw new NoSuchElementException();
				long width = (long) maxX - minX + 1;
				long height = (long) maxY - minY + 1;
				int x = (int) (minX + index % width);
				int y = (int) (minY + index / width % height);
				int z = (int) (minZ + index / width / height);
				index++;
				return cursor.set(x, y, z);
			}
		};
	}

	public static class MutableBlockPos extends BlockPos {
		public MutableBlockPos() {
			this(0, 0, 0);
		}

		public MutableBlockPos(int x, int y, int z) {
			super(x, y, z);
		}

		public MutableBlockPos set(int x, int y, int z) {
			setX(x);
			setY(y);
			setZ(z);
			return this;
		}

		@Override
		public BlockPos offset(int dx, int dy, int dz) {
			return new BlockPos(getX() + dx, getY() + dy, getZ() + dz);
		}

		@Override
		public BlockPos immutable() {
			return new BlockPos(getX(), getY(), getZ());
		}
	}
}
