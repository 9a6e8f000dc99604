// Stand-in for Minecraft's Entity (the game cannot be had here).
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.ShortTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.util.ExtraCodecs;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.entity.EntityInLevelCallback;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

/**
 * Something in a level that is not a block: a position, a rotation, a box, an identity, riders,
 * and data saved under vanilla keys.
 */
public abstract class Entity {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();

    private final EntityType<?> type;
    private Level level;
    private int id = ENTITY_COUNTER.incrementAndGet();
    private UUID uuid = UUID.randomUUID();
    private Vec3 position = Vec3.ZERO;
    private Vec3 deltaMovement = Vec3.ZERO;
    private float yRot;
    private float xRot;
    private AABB bb;
    private boolean onGround;
    private boolean invulnerable;
    private boolean silent;
    private boolean noGravity;
    private boolean glowing;
    private boolean invisible;
    private Component customName;
    private boolean customNameVisible;
    private final Set<String> tags = new LinkedHashSet<>();
    private Entity vehicle;
    private final List<Entity> passengers = new ArrayList<>();
    private RemovalReason removalReason;
    private EntityInLevelCallback levelCallback = EntityInLevelCallback.NULL;

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.bb = makeBoundingBox();
    }

    public EntityType<?> getType() {
        return type;
    }

    public Level level() {
        return level;
    }

    public RegistryAccess registryAccess() {
        return level.registryAccess();
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public UUID getUUID() {
        return uuid;
    }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    // == Position

    public Vec3 position() {
        return position;
    }

    public double getX() {
        return position.x;
    }

    public double getY() {
        return position.y;
    }

    public double getZ() {
        return position.z;
    }

    public BlockPos blockPosition() {
        return BlockPos.containing(position.x, position.y, position.z);
    }

    public ChunkPos chunkPosition() {
        return new ChunkPos(blockPosition());
    }

    public float getYRot() {
        return yRot;
    }

    public Vec2 getRotationVector() {
        return new Vec2(getXRot(), getYRot());
    }

    public float getXRot() {
        return xRot;
    }

    public void setYRot(float yRot) {
        // Minecraft's setYRot and setXRot store the value as given and only discard non-finite
        // ones; this stub wraps yaw with % 360 and clamps pitch to the range -90 to 90.
        this.yRot = yRot % 360.0F;
    }

    public void setXRot(float xRot) {
        this.xRot = Math.max(-90.0F, Math.min(90.0F, xRot % 360.0F));
    }

    public void setPos(double x, double y, double z) {
        position = new Vec3(x, y, z);
        bb = makeBoundingBox();
    }

    public void snapTo(double x, double y, double z, float yRot, float xRot) {
        setYRot(yRot);
        setXRot(xRot);
        setPos(x, y, z);
    }

    /** The box around the position, as wide and tall as the type says. */
    protected AABB makeBoundingBox() {
        double half = type.getWidth() / 2.0;
        return new AABB(position.x - half, position.y, position.z - half,
                position.x + half, position.y + type.getHeight(), position.z + half);
    }

    public AABB getBoundingBox() {
        return bb;
    }

    public float getBbHeight() {
        return type.getHeight();
    }

    public float getEyeHeight() {
        return type.getHeight() * 0.85F;
    }

    public Vec3 getEyePosition(float partialTick) {
        // partialTick is ignored in this stub, so this gives the current eye position, while
        // Minecraft interpolates between the previous and current tick's positions.
        return new Vec3(position.x, position.y + getEyeHeight(), position.z);
    }

    /** The unit vector the entity looks along. */
    public Vec3 getViewVector(float partialTick) {
        // The rotation is read as it stands now, while Minecraft interpolates it by partialTick.
        double pitch = Math.toRadians(xRot);
        double yaw = Math.toRadians(-yRot);
        double horizontal = Math.cos(pitch);
        return new Vec3(Math.sin(yaw) * horizontal, -Math.sin(pitch), Math.cos(yaw) * horizontal);
    }

    /** The horizontal direction the entity faces. */
    public Direction getDirection() {
        return Direction.from2DDataValue((int) Math.floor(yRot / 90.0 + 0.5) & 3);
    }

    /**
     * The first block whose outline the view meets, up to {@code distance} blocks away; liquids
     * count too when {@code fluids} is true.
     */
    public HitResult pick(double distance, float partialTick, boolean fluids) {
        Vec3 from = getEyePosition(partialTick);
        Vec3 view = getViewVector(partialTick);
        BlockPos previous = BlockPos.containing(from.x, from.y, from.z);
        // Minecraft traces the ray exactly with level.clip, but this stub samples it every 0.05
        // blocks, so a ray that only grazes a block's corner can miss it here.
        for (double travelled = 0; travelled <= distance; travelled += 0.05) {
            Vec3 at = from.add(view.scale(travelled));
            BlockPos pos = BlockPos.containing(at.x, at.y, at.z);
            if (pos.equals(previous) && travelled > 0) continue;
            BlockState state = level.getBlockState(pos);
            if (!state.getShape(level, pos, CollisionContext.empty()).isEmpty()
                    || fluids && !state.getFluidState().isEmpty()) {
                return new BlockHitResult(at, face(previous, pos), pos, false);
            }
            previous = pos;
        }
        Vec3 end = from.add(view.scale(distance));
        return BlockHitResult.miss(end, facing(view).getOpposite(), BlockPos.containing(end.x, end.y, end.z));
    }

    /** The face of {@code pos} that the step from {@code previous} entered through. */
    private static Direction face(BlockPos previous, BlockPos pos) {
        for (Direction direction : Direction.values()) {
            if (pos.relative(direction).equals(previous)) return direction;
        }
        return facing(new Vec3(previous.getX() - pos.getX(), previous.getY() - pos.getY(), previous.getZ() - pos.getZ()));
    }

    /** The direction nearest to {@code vector}. */
    private static Direction facing(Vec3 vector) {
        Direction best = Direction.UP;
        double most = Double.NEGATIVE_INFINITY;
        for (Direction direction : Direction.values()) {
            double dot = vector.x * direction.getStepX() + vector.y * direction.getStepY() + vector.z * direction.getStepZ();
            if (dot > most) {
                most = dot;
                best = direction;
            }
        }
        return best;
    }

    public double distanceToSqr(double x, double y, double z) {
        double dx = position.x - x;
        double dy = position.y - y;
        double dz = position.z - z;
        return dx * dx + dy * dy + dz * dz;
    }

    // == Life

    public void tick() {
    }

    public boolean isAlive() {
        return !isRemoved();
    }

    public boolean isRemoved() {
        return removalReason != null;
    }

    public void remove(RemovalReason reason) {
        setRemoved(reason);
    }

    public void discard() {
        remove(RemovalReason.DISCARDED);
    }

    /** Leaves the level: riders get off, the entity leaves its vehicle, the level forgets it. */
    protected void setRemoved(RemovalReason reason) {
        if (removalReason == null) removalReason = reason;
        ejectPassengers();
        // Minecraft only takes the entity off its vehicle when the reason destroys it, and not,
        // for example, when it is unloaded with a player; this stub always does.
        stopRiding();
        levelCallback.onRemove(reason);
        levelCallback = EntityInLevelCallback.NULL;
    }

    public void setLevelCallback(EntityInLevelCallback callback) {
        levelCallback = callback;
    }

    /** Tells the level of a game event at this entity; nothing listens here. */
    public void gameEvent(Holder<GameEvent> event, Entity entity) {
        level.gameEvent(entity, event, position);
    }

    // == Riding

    public boolean isPassenger() {
        return vehicle != null;
    }

    public Entity getVehicle() {
        return vehicle;
    }

    public List<Entity> getPassengers() {
        return List.copyOf(passengers);
    }

    public Stream<Entity> getSelfAndPassengers() {
        return Stream.concat(Stream.of(this), passengers.stream().flatMap(Entity::getSelfAndPassengers));
    }

    /** Gets on {@code vehicle}; refused when it would ride itself or one of its own riders. */
    public boolean startRiding(Entity vehicle, boolean force, boolean sendEventAndTriggers) {
        if (vehicle == this.vehicle) return false;
        for (Entity ridden = vehicle; ridden != null; ridden = ridden.vehicle) {
            if (ridden == this) return false;
        }
        if (!force && vehicle.passengers.size() >= 1) return false;
        stopRiding();
        this.vehicle = vehicle;
        vehicle.addPassenger(this);
        return true;
    }

    public void stopRiding() {
        if (vehicle == null) return;
        Entity old = vehicle;
        vehicle = null;
        old.removePassenger(this);
    }

    public void ejectPassengers() {
        for (Entity passenger : List.copyOf(passengers)) passenger.stopRiding();
    }

    protected void addPassenger(Entity passenger) {
        passengers.add(passenger);
        gameEvent(GameEvent.ENTITY_MOUNT, passenger);
    }

    protected void removePassenger(Entity passenger) {
        passengers.remove(passenger);
        gameEvent(GameEvent.ENTITY_DISMOUNT, passenger);
    }

    /** Puts a rider on top of this entity. */
    public void positionRider(Entity passenger) {
        // Minecraft places a rider at the vehicle's passenger attachment point, but this stub
        // simply sets it on top of the box.
        if (passengers.contains(passenger)) passenger.setPos(position.x, position.y + getBbHeight(), position.z);
    }

    // == Flags and names

    public boolean isNoGravity() {
        return noGravity;
    }

    public boolean isInvisible() {
        return invisible;
    }

    public void setInvisible(boolean invisible) {
        this.invisible = invisible;
    }

    public Component getCustomName() {
        return customName;
    }

    public boolean isCustomNameVisible() {
        return customNameVisible;
    }

    public Component getName() {
        return customName != null ? customName : type.getDescription();
    }

    public Component getDisplayName() {
        return getName();
    }

    // == Saved data

    /** Writes the type id and the data; false once removed and for types never saved, such as players. */
    public boolean saveAsPassenger(ValueOutput output) {
        if (isRemoved() || !type.canSerialize()) return false;
        output.putString("id", EntityType.getKey(type).toString());
        saveWithoutId(output);
        return true;
    }

    public void saveWithoutId(ValueOutput output) {
        putTag(output, "Pos", doubles(position.x, position.y, position.z));
        putTag(output, "Motion", doubles(deltaMovement.x, deltaMovement.y, deltaMovement.z));
        ListTag rotation = new ListTag();
        rotation.add(FloatTag.valueOf(yRot));
        rotation.add(FloatTag.valueOf(xRot));
        putTag(output, "Rotation", rotation);
        // This stub writes fixed values for fall distance, fire, air and portal cooldown, where
        // Minecraft saves the entity's own values.
        output.putDouble("fall_distance", 0.0);
        putTag(output, "Fire", ShortTag.valueOf((short) -1));
        putTag(output, "Air", ShortTag.valueOf((short) 300));
        output.putBoolean("OnGround", onGround);
        output.putBoolean("Invulnerable", invulnerable);
        output.putInt("PortalCooldown", 0);
        putTag(output, "UUID", new IntArrayTag(UUIDUtil.uuidToIntArray(uuid)));
        if (customName != null) output.store("CustomName", ComponentSerialization.CODEC, customName);
        if (customNameVisible) output.putBoolean("CustomNameVisible", true);
        if (silent) output.putBoolean("Silent", true);
        if (noGravity) output.putBoolean("NoGravity", true);
        if (glowing) output.putBoolean("Glowing", true);
        if (!tags.isEmpty()) {
            ListTag list = new ListTag();
            for (String tag : tags) list.add(StringTag.valueOf(tag));
            putTag(output, "Tags", list);
        }
        addAdditionalSaveData(output);
        if (!passengers.isEmpty()) {
            ListTag riders = new ListTag();
            for (Entity passenger : passengers) {
                TagValueOutput rider = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, registryAccess());
                if (passenger.saveAsPassenger(rider)) riders.add(rider.buildResult());
            }
            putTag(output, "Passengers", riders);
        }
    }

    /** Reads the data written by {@link #saveWithoutId}; riders are not read here. */
    public void load(ValueInput input) {
        readTag(input, "Pos").ifPresent(tag -> {
            ListTag pos = (ListTag) tag;
            setPos(pos.getDoubleOr(0, 0), pos.getDoubleOr(1, 0), pos.getDoubleOr(2, 0));
        });
        readTag(input, "Motion").ifPresent(tag -> {
            ListTag motion = (ListTag) tag;
            deltaMovement = new Vec3(motion.getDoubleOr(0, 0), motion.getDoubleOr(1, 0), motion.getDoubleOr(2, 0));
        });
        readTag(input, "Rotation").ifPresent(tag -> {
            ListTag rotation = (ListTag) tag;
            setYRot(rotation.getFloatOr(0, 0));
            setXRot(rotation.getFloatOr(1, 0));
        });
        // Unlike Minecraft's load, this stub does not read back Air, Fire, fall distance or portal
        // cooldown, and it does not check that the position values are finite.
        onGround = input.getBooleanOr("OnGround", false);
        invulnerable = input.getBooleanOr("Invulnerable", false);
        readTag(input, "UUID").ifPresent(tag -> uuid = UUIDUtil.uuidFromIntArray(((IntArrayTag) tag).getAsIntArray()));
        customName = input.read("CustomName", ComponentSerialization.CODEC).orElse(null);
        customNameVisible = input.getBooleanOr("CustomNameVisible", false);
        silent = input.getBooleanOr("Silent", false);
        noGravity = input.getBooleanOr("NoGravity", false);
        glowing = input.getBooleanOr("Glowing", false);
        tags.clear();
        readTag(input, "Tags").ifPresent(tag -> {
            for (Tag name : (ListTag) tag) {
                if (name instanceof StringTag string) tags.add(string.value());
            }
        });
        readAdditionalSaveData(input);
    }

    protected void addAdditionalSaveData(ValueOutput output) {
    }

    protected void readAdditionalSaveData(ValueInput input) {
    }

    protected static void putTag(ValueOutput output, String key, Tag tag) {
        output.store(key, ExtraCodecs.NBT, tag);
    }

    protected static Optional<Tag> readTag(ValueInput input, String key) {
        return input.read(key, ExtraCodecs.NBT);
    }

    protected static float readFloat(ValueInput input, String key, float fallback) {
        return readTag(input, key).map(tag -> tag instanceof NumericTag number ? number.floatValue() : fallback).orElse(fallback);
    }

    protected static ListTag doubles(double... values) {
        ListTag list = new ListTag();
        for (double value : values) list.add(DoubleTag.valueOf(value));
        return list;
    }

    /** Why an entity left its level. */
    public enum RemovalReason {
        /**
         * Minecraft's RemovalReason has more values, such as KILLED and CHANGED_DIMENSION, but
         * only these two exist in this stub.
         */
        DISCARDED,
        UNLOADED_WITH_PLAYER
    }
}
