// Stand-in for Minecraft's Direction (the game cannot be had here).
package net.minecraft.core;

public enum Direction {
	DOWN(0, -1, "down", Axis.Y, AxisDirection.NEGATIVE, 0, -1, 0),
	UP(1, -1, "up", Axis.Y, AxisDirection.POSITIVE, 0, 1, 0),
	NORTH(2, 2, "north", Axis.Z, AxisDirection.NEGATIVE, 0, 0, -1),
	SOUTH(3, 0, "south", Axis.Z, AxisDirection.POSITIVE, 0, 0, 1),
	WEST(4, 1, "west", Axis.X, AxisDirection.NEGATIVE, -1, 0, 0),
	EAST(5, 3, "east", Axis.X, AxisDirection.POSITIVE, 1, 0, 0);

	private static final Direction[] BY_2D = {SOUTH, WEST, NORTH, EAST};

	private final int data3d;
	private final int data2d;
	private final String name;
	private final Axis axis;
	private final AxisDirection axisDirection;
	private final int stepX;
	private final int stepY;
	private final int stepZ;

	Direction(int data3d, int data2d, String name, Axis axis, AxisDirection axisDirection, int stepX, int stepY, int stepZ) {
		this.data3d = data3d;
		this.data2d = data2d;
		this.name = name;
		this.axis = axis;
		this.axisDirection = axisDirection;
		this.stepX = stepX;
		this.stepY = stepY;
		this.stepZ = stepZ;
	}

	public static Direction byName(String name) {
		for (Direction direction : values()) {
			if (direction.name.equals(name)) return direction;
		}
		return null;
	}

	/**
	 * Negative values wrap with floorMod here, so -1 gives EAST, while Minecraft indexes by the
	 * absolute remainder, so -1 gives UP.
	 */
	public static Direction from3DDataValue(int value) {
		return values()[Math.floorMod(value, 6)];
	}

	/**
	 * The same wrapping difference applies: -1 gives EAST here but WEST in Minecraft.
	 */
	public static Direction from2DDataValue(int value) {
		return BY_2D[Math.floorMod(value, 4)];
	}

	public int get3DDataValue() {
		return data3d;
	}

	public int get2DDataValue() {
		return data2d;
	}

	public String getName() {
		return name;
	}

	public Axis getAxis() {
		return axis;
	}

	public AxisDirection getAxisDirection() {
		return axisDirection;
	}

	public int getStepX() {
		return stepX;
	}

	public int getStepY() {
		return stepY;
	}

	public int getStepZ() {
		return stepZ;
	}

	public Direction getOpposite() {
		return values()[data3d ^ 1];
	}

	/** The next horizontal direction turning clockwise seen from above; vertical ones stay. */
	public Direction getClockWise() {
		// Minecraft throws IllegalStateException for UP and DOWN in both turning methods instead
		// of returning them unchanged.
		return axis == Axis.Y ? this : from2DDataValue(data2d + 1);
	}

	/** The next horizontal direction turning counterclockwise seen from above; vertical ones stay. */
	public Direction getCounterClockWise() {
		return axis == Axis.Y ? this : from2DDataValue(data2d + 3);
	}

	@Override
	public String toString() {
		return name;
	}

	public enum Axis {
		X("x"),
		Y("y"),
		Z("z");

		private final String name;

		Axis(String name) {
			this.name = name;
		}

		public double choose(double x, double y, double z) {
			return switch (this) {
				case X -> x;
				case Y -> y;
				case Z -> z;
			};
		}

		@Override
		public String toString() {
			return name;
		}
	}

	public enum AxisDirection {
		POSITIVE,
		NEGATIVE
	}
}
