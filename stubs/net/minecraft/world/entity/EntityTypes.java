// Stand-in for Minecraft's EntityTypes (the game cannot be had here).
package net.minecraft.world.entity;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.entity.decoration.painting.Painting;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.boat.Boat;
import net.minecraft.world.entity.vehicle.minecart.Minecart;
import net.minecraft.world.entity.vehicle.minecart.MinecartChest;
import net.minecraft.world.entity.vehicle.minecart.MinecartHopper;
import net.minecraft.world.entity.vehicle.minecart.MinecartSpawner;

/**
 * The entity types, registered in BuiltInRegistries.ENTITY_TYPE as this class loads: the
 * decorations and vehicles, items and orbs, players (never created from data), boats of each
 * wood, and a few common mobs.
 */
public final class EntityTypes {
    public static final EntityType<Player> PLAYER = register("player", (type, level) -> null, 0.6F, 1.8F, false, false);
    public static final EntityType<ItemEntity> ITEM = register("item", ItemEntity::new, 0.25F, 0.25F, true, false);
    public static final EntityType<ExperienceOrb> EXPERIENCE_ORB = register("experience_orb", ExperienceOrb::new, 0.5F, 0.5F, true, false);
    public static final EntityType<Painting> PAINTING = register("painting", Painting::new, 0.5F, 0.5F, true, false);
    public static final EntityType<ItemFrame> ITEM_FRAME = register("item_frame", ItemFrame::new, 0.5F, 0.5F, true, false);
    /**
     * Minecraft creates glow item frames as GlowItemFrame, but this stub uses plain ItemFrame.
     */
    public static final EntityType<ItemFrame> GLOW_ITEM_FRAME = register("glow_item_frame", ItemFrame::new, 0.5F, 0.5F, true, false);
    public static final EntityType<ArmorStand> ARMOR_STAND = register("armor_stand", ArmorStand::new, 0.5F, 1.975F, true, false);
    public static final EntityType<Minecart> MINECART = register("minecart", Minecart::new, 0.98F, 0.7F, true, false);
    public static final EntityType<MinecartChest> CHEST_MINECART = register("chest_minecart", MinecartChest::new, 0.98F, 0.7F, true, false);
    /**
     * Furnace and TNT minecarts are plain Minecart here, unlike Minecraft, which has a class for
     * each.
     */
    public static final EntityType<Minecart> FURNACE_MINECART = register("furnace_minecart", Minecart::new, 0.98F, 0.7F, true, false);
    public static final EntityType<Minecart> TNT_MINECART = register("tnt_minecart", Minecart::new, 0.98F, 0.7F, true, false);
    public static final EntityType<MinecartHopper> HOPPER_MINECART = register("hopper_minecart", MinecartHopper::new, 0.98F, 0.7F, true, false);
    public static final EntityType<MinecartSpawner> SPAWNER_MINECART = register("spawner_minecart", MinecartSpawner::new, 0.98F, 0.7F, true, true);

    static {
        for (String wood : new String[] {"oak", "spruce", "birch", "jungle", "acacia", "cherry", "dark_oak", "pale_oak", "mangrove"}) {
            register(wood + "_boat", Boat::new, 1.375F, 0.5625F, true, false);
        }
        register("bamboo_raft", Boat::new, 1.375F, 0.5625F, true, false);
        // These mobs are plain Mob here, without the behaviour of Minecraft's own animal and
        // villager classes.
        register("pig", Mob::new, 0.9F, 0.9F, true, false);
        register("cow", Mob::new, 0.9F, 1.4F, true, false);
        register("sheep", Mob::new, 0.9F, 1.3F, true, false);
        register("chicken", Mob::new, 0.4F, 0.7F, true, false);
        register("villager", Mob::new, 0.6F, 1.95F, true, false);
    }

    private EntityTypes() {
    }

    private static <T extends Entity> EntityType<T> register(String name, EntityType.EntityFactory<T> factory,
            float width, float height, boolean canSerialize, boolean onlyOpCanSetNbt) {
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, Identifier.withDefaultNamespace(name),
                new EntityType<>(factory, width, height, canSerialize, onlyOpCanSetNbt));
    }
}
