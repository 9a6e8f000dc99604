// Stand-in for Minecraft's PaintingVariants (the game cannot be had here).
package net.minecraft.world.entity.decoration.painting;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;

/**
 * The vanilla painting variants, a small table of ids and sizes (the game reads them from its
 * data pack, which cannot be had here).
 */
public final class PaintingVariants {
    public static final Registry<PaintingVariant> REGISTRY = new Registry<>(null, null);

    static {
        for (String name : new String[] {"kebab", "aztec", "alban", "aztec2", "bomb", "plant", "wasteland", "meditative"}) {
            register(name, 1, 1);
        }
        for (String name : new String[] {"pool", "courbet", "sea", "sunset", "creebet"}) {
            register(name, 2, 1);
        }
        for (String name : new String[] {"wanderer", "graham", "prairie_ride"}) {
            register(name, 1, 2);
        }
        for (String name : new String[] {"match", "bust", "stage", "void", "skull_and_roses", "wither", "earth", "wind",
                "water", "fire", "baroque", "humble"}) {
            register(name, 2, 2);
        }
        for (String name : new String[] {"fighters", "changing", "finding", "lowmist", "passage"}) {
            register(name, 4, 2);
        }
        for (String name : new String[] {"bouquet", "cavebird", "cotan", "endboss", "fern", "owlemons", "sunflowers",
                "tides", "dennis"}) {
            register(name, 3, 3);
        }
        for (String name : new String[] {"backyard", "pond"}) {
            register(name, 3, 4);
        }
        for (String name : new String[] {"skeleton", "donkey_kong"}) {
            register(name, 4, 3);
        }
        for (String name : new String[] {"pointer", "pigscene", "burning_skull", "orb", "unpacked"}) {
            register(name, 4, 4);
        }
    }

    private PaintingVariants() {
    }

    private static void register(String name, int width, int height) {
        Identifier id = Identifier.withDefaultNamespace(name);
        Registry.register(REGISTRY, id, new PaintingVariant(width, height, id));
    }
}
