package com.norlavio.neoforge.client;

import com.norlavio.neoforge.schematic.SchematicBlockView;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_10286;
import net.minecraft.class_10599;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1508;
import net.minecraft.class_1657;
import net.minecraft.class_1845;
import net.minecraft.class_1937;
import net.minecraft.class_1944;
import net.minecraft.class_1959;
import net.minecraft.class_1972;
import net.minecraft.class_22;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2394;
import net.minecraft.class_243;
import net.minecraft.class_2586;
import net.minecraft.class_2680;
import net.minecraft.class_269;
import net.minecraft.class_2784;
import net.minecraft.class_2791;
import net.minecraft.class_2802;
import net.minecraft.class_310;
import net.minecraft.class_3414;
import net.minecraft.class_3419;
import net.minecraft.class_3568;
import net.minecraft.class_3610;
import net.minecraft.class_3611;
import net.minecraft.class_5362;
import net.minecraft.class_5570;
import net.minecraft.class_5573;
import net.minecraft.class_5577;
import net.minecraft.class_5578;
import net.minecraft.class_5584;
import net.minecraft.class_5712;
import net.minecraft.class_638;
import net.minecraft.class_6754;
import net.minecraft.class_6756;
import net.minecraft.class_6880;
import net.minecraft.class_7699;
import net.minecraft.class_7924;
import net.minecraft.class_8921;
import net.minecraft.class_9209;
import net.minecraft.class_9895;

import org.jetbrains.annotations.Nullable;

final class PreviewEntityLevel extends class_1937 {
    private final SchematicBlockView blocks;
    private final PreviewLightEngine lights;
    private final PreviewChunkSource chunks;
    private final class_8921 ticks = new class_8921();
    private final class_269 scoreboard = new class_269();
    private int nextEntityId = -1;
    private final class_5577<class_1297> entities = new class_5578<>(
            new class_5570(),
            new class_5573<>(class_1297.class, uuid -> class_5584.field_27289)
    );

    PreviewEntityLevel(SchematicBlockView blocks) {
        super(
                new class_638.class_5271(world().method_8407(), false, false),
                world().method_27983(),
                world().method_30349(),
                world().method_40134(),
                true,
                false,
                0L,
                0
        );
        this.blocks = blocks;
        this.lights = new PreviewLightEngine(blocks);
        this.chunks = new PreviewChunkSource(blocks, lights);
    }

    private static class_638 world() {
        return class_310.method_1551().field_1687;
    }

    @Override public int method_31607() { return blocks == null ? super.method_31607() : blocks.method_31607(); }
    @Override public int method_31605() { return blocks == null ? super.method_31605() : blocks.method_31605(); }

    @Override public class_2680 method_8320(class_2338 pos) { return blocks.method_8320(pos); }

    @Override public class_3610 method_8316(class_2338 pos) { return blocks.method_8316(pos); }

    @Override public @Nullable class_2586 method_8321(class_2338 pos) { return blocks.method_8321(pos); }

    @Override public void method_8524(class_2338 pos) {}

    @Override public void method_8408(class_2338 pos, class_2248 block) {}

    @Override public class_3568 method_22336() { return lights; }

    @Override public boolean method_30092(class_2338 pos, class_2680 state, int flags, int recursionLeft) {
        throw new UnsupportedOperationException("Read-only schematic preview");
    }

    @Override public void method_8413(class_2338 pos, class_2680 oldState, class_2680 newState, int flags) {}

    @Override public void method_8465(@Nullable class_1297 except, double x, double y, double z,
            class_6880<class_3414> sound, class_3419 category, float volume, float pitch, long seed) {}

    @Override public void method_8449(@Nullable class_1297 except, class_1297 entity, class_6880<class_3414> sound,
            class_3419 category, float volume, float pitch, long seed) {}

    @Override public void method_8454(@Nullable class_1297 source, class_1282 damageSource,
            class_5362 behavior, double x, double y, double z, float radius, boolean fire,
            class_1937.class_7867 mode, class_2394 smallParticle, class_2394 largeParticle,
            class_6880<class_3414> sound) {}

    @Override public String method_31419() { return "detached schematic"; }
    @Override public class_1297 method_8469(int id) { return null; }

    /** Hands out negative ids, counting down from -1. */
    public int getNextEntityId() { return nextEntityId--; }

    @Override public Collection<class_1508> method_65097() { return List.of(); }

    @Override protected class_5577<class_1297> method_31592() { return entities; }

    @Override public class_8921 method_54719() { return ticks; }

    @Override public @Nullable class_22 method_17891(class_9209 id) { return null; }
    @Override public void method_8517(int id, class_2338 pos, int stage) {}

    @Override public class_269 method_8428() { return scoreboard; }

    @Override public class_10286 method_8433() { return world().method_8433(); }

    @Override public class_1845 method_59547() { return world().method_59547(); }

    @Override public class_9895 method_61269() { return world().method_61269(); }

    @Override public List<? extends class_1657> method_18456() { return List.of(); }

    @Override public class_2802 method_8398() { return chunks; }

    @Override public class_6756<class_2248> method_8397() { return class_6754.method_39362(); }

    @Override public class_6756<class_3611> method_8405() { return class_6754.method_39362(); }

    @Override public class_7699 method_45162() { return world().method_45162(); }

    @Override public int method_8615() { return world().method_8615(); }

    @Override public class_2784 method_8621() { return world().method_8621(); }

    @Override public class_6880<class_1959> method_22387(int x, int y, int z) {
        return method_30349().method_30530(class_7924.field_41236).method_46747(class_1972.field_9451);
    }

    @Override public int method_8594() { return 0; }

    @Override public float method_24852(class_2350 direction, boolean shade) {
        return 1.0F;
    }

    @Override public int method_8314(class_1944 layer, class_2338 pos) { return 15; }

    @Override public int method_22335(class_2338 pos, int tint) { return 15; }

    @Override public void method_8444(@Nullable class_1297 except, int type, class_2338 pos, int data) {}

    @Override public void method_32888(class_6880<class_5712> event, class_243 pos, class_5712.@Nullable class_7397 context) {}

    @Override public class_2791 method_8392(int chunkX, int chunkZ) { return super.method_8497(chunkX, chunkZ); }

    @Override public @Nullable class_10599 method_66348(UUID uuid) { return super.method_66347(uuid); }
}
