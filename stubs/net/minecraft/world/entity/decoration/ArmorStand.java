// Stand-in for Minecraft's ArmorStand (the game cannot be had here).
package net.minecraft.world.entity.decoration;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

/** An armor stand: flags, and a pose of six parts, each three angles in degrees (x, y, z). */
public class ArmorStand extends LivingEntity {
    private static final Vec3 DEFAULT_HEAD = Vec3.ZERO;
    private static final Vec3 DEFAULT_BODY = Vec3.ZERO;
    private static final Vec3 DEFAULT_LEFT_ARM = new Vec3(-10.0, 0.0, -10.0);
    private static final Vec3 DEFAULT_RIGHT_ARM = new Vec3(-15.0, 0.0, 10.0);
    private static final Vec3 DEFAULT_LEFT_LEG = new Vec3(-1.0, 0.0, -1.0);
    private static final Vec3 DEFAULT_RIGHT_LEG = new Vec3(1.0, 0.0, 1.0);

    private boolean small;
    private boolean showArms;
    private boolean noBasePlate;
    private boolean marker;
    private int disabledSlots;
    /**
     * Poses are held and returned as Vec3 in this stub; Minecraft's ArmorStand uses Rotations for
     * them.
     */
    private Vec3 headPose = DEFAULT_HEAD;
    private Vec3 bodyPose = DEFAULT_BODY;
    private Vec3 leftArmPose = DEFAULT_LEFT_ARM;
    private Vec3 rightArmPose = DEFAULT_RIGHT_ARM;
    private Vec3 leftLegPose = DEFAULT_LEFT_LEG;
    private Vec3 rightLegPose = DEFAULT_RIGHT_LEG;

    public ArmorStand(EntityType<? extends ArmorStand> type, Level level) {
        super(type, level);
    }

    public boolean isSmall() {
        return small;
    }

    public boolean showArms() {
        return showArms;
    }

    public boolean showBasePlate() {
        return !noBasePlate;
    }

    public boolean isMarker() {
        return marker;
    }

    public Vec3 getHeadPose() {
        return headPose;
    }

    public Vec3 getBodyPose() {
        return bodyPose;
    }

    public Vec3 getLeftArmPose() {
        return leftArmPose;
    }

    public Vec3 getRightArmPose() {
        return rightArmPose;
    }

    public Vec3 getLeftLegPose() {
        return leftLegPose;
    }

    public Vec3 getRightLegPose() {
        return rightLegPose;
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        output.putBoolean("Invisible", isInvisible());
        output.putBoolean("Small", small);
        output.putBoolean("ShowArms", showArms);
        output.putInt("DisabledSlots", disabledSlots);
        output.putBoolean("NoBasePlate", noBasePlate);
        if (marker) output.putBoolean("Marker", true);
        CompoundTag pose = new CompoundTag();
        putPose(pose, "Head", headPose, DEFAULT_HEAD);
        putPose(pose, "Body", bodyPose, DEFAULT_BODY);
        putPose(pose, "LeftArm", leftArmPose, DEFAULT_LEFT_ARM);
        putPose(pose, "RightArm", rightArmPose, DEFAULT_RIGHT_ARM);
        putPose(pose, "LeftLeg", leftLegPose, DEFAULT_LEFT_LEG);
        putPose(pose, "RightLeg", rightLegPose, DEFAULT_RIGHT_LEG);
        putTag(output, "Pose", pose);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        setInvisible(input.getBooleanOr("Invisible", false));
        small = input.getBooleanOr("Small", false);
        showArms = input.getBooleanOr("ShowArms", false);
        disabledSlots = input.getIntOr("DisabledSlots", 0);
        noBasePlate = input.getBooleanOr("NoBasePlate", false);
        marker = input.getBooleanOr("Marker", false);
        CompoundTag pose = readTag(input, "Pose").map(tag -> tag instanceof CompoundTag compound ? compound : null)
                .orElseGet(CompoundTag::new);
        headPose = readPose(pose, "Head", DEFAULT_HEAD);
        bodyPose = readPose(pose, "Body", DEFAULT_BODY);
        leftArmPose = readPose(pose, "LeftArm", DEFAULT_LEFT_ARM);
        rightArmPose = readPose(pose, "RightArm", DEFAULT_RIGHT_ARM);
        leftLegPose = readPose(pose, "LeftLeg", DEFAULT_LEFT_LEG);
        rightLegPose = readPose(pose, "RightLeg", DEFAULT_RIGHT_LEG);
    }

    /** Writes a part only when it differs from its default. */
    private static void putPose(CompoundTag pose, String part, Vec3 angles, Vec3 fallback) {
        if (angles.equals(fallback)) return;
        ListTag list = new ListTag();
        list.add(FloatTag.valueOf((float) angles.x));
        list.add(FloatTag.valueOf((float) angles.y));
        list.add(FloatTag.valueOf((float) angles.z));
        pose.put(part, list);
    }

    private static Vec3 readPose(CompoundTag pose, String part, Vec3 fallback) {
        ListTag list = pose.getListOrEmpty(part);
        if (list.size() != 3) return fallback;
        return new Vec3(list.getFloatOr(0, 0.0F), list.getFloatOr(1, 0.0F), list.getFloatOr(2, 0.0F));
    }
}
