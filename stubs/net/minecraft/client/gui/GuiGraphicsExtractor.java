// Stand-in for Minecraft's GuiGraphicsExtractor (the game cannot be had here): nothing is drawn; the text put on
// screen is recorded, at its position after the pose.
package net.minecraft.client.gui;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTextureView;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix3x2fStack;
import org.joml.Vector2f;

/**
 * Records the text passed to the text methods, at its position after the pose, and nothing else:
 * fill, outline, item, both blit and both blitSprite overloads, and nextStratum have empty bodies,
 * whereas Minecraft's class submits each of these to be drawn. Scissors are only kept on a stack
 * for the point test.
 */
public class GuiGraphicsExtractor {
    /** One piece of text put on screen. */
    public record Text(String text, int x, int y, int color) {
    }

    private final Minecraft minecraft;
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
    private final Deque<int[]> scissors = new ArrayDeque<>();
    private final List<Text> texts = new ArrayList<>();

    public GuiGraphicsExtractor(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public Matrix3x2fStack pose() {
        return pose;
    }

    /** Starts a layer above what was drawn so far. */
    public void nextStratum() {
    }

    public void enableScissor(int x0, int y0, int x1, int y1) {
        Vector2f low = pose.transformPosition(x0, y0, new Vector2f());
        Vector2f high = pose.transformPosition(x1, y1, new Vector2f());
        scissors.push(new int[] {(int) low.x, (int) low.y, (int) high.x, (int) high.y});
    }

    public void disableScissor() {
        scissors.pop();
    }

    public boolean containsPointInScissor(int x, int y) {
        int[] box = scissors.peek();
        return box == null || x >= box[0] && x < box[2] && y >= box[1] && y < box[3];
    }

    public void fill(int x0, int y0, int x1, int y1, int color) {
    }

    public void outline(int x, int y, int width, int height, int color) {
    }

    public void item(ItemStack stack, int x, int y) {
    }

    public void blitSprite(RenderPipeline pipeline, Identifier sprite, int x, int y, int width, int height, int color) {
    }

    public void blitSprite(RenderPipeline pipeline, TextureAtlasSprite sprite, int x, int y, int width, int height) {
    }

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height,
                     int uWidth, int vHeight, int textureWidth, int textureHeight) {
    }

    public void blit(GpuTextureView texture, GpuSampler sampler, int x0, int y0, int x1, int y1,
                     float u0, float u1, float v0, float v1) {
    }

    private void record(String text, int x, int y, int color) {
        if (text.isEmpty() || (color >>> 24) == 0) {
            return;
        }
        Vector2f at = pose.transformPosition(x, y, new Vector2f());
        texts.add(new Text(text, Math.round(at.x), Math.round(at.y), color));
    }

    public void text(Font font, String text, int x, int y, int color) {
        if (text != null) {
            record(text, x, y, color);
        }
    }

    public void text(Font font, Component text, int x, int y, int color) {
        record(text.getString(), x, y, color);
    }

    public void text(Font font, FormattedCharSequence text, int x, int y, int color) {
        record(Font.string(text), x, y, color);
    }

    public void centeredText(Font font, Component text, int x, int y, int color) {
        record(text.getString(), x - font.width(text) / 2, y, color);
    }

    public void centeredText(Font font, FormattedCharSequence text, int x, int y, int color) {
        record(Font.string(text), x - font.width(text) / 2, y, color);
    }

    public void textWithWordWrap(Font font, FormattedText text, int x, int y, int width, int color) {
        for (FormattedCharSequence line : font.split(text, width)) {
            record(Font.string(line), x, y, color);
            y += font.lineHeight;
        }
    }

    /**
     * Tooltips are dropped in this stub, whereas Minecraft keeps the lines and draws them above
     * the next frame.
     */
    public void setTooltipForNextFrame(Font font, List<FormattedCharSequence> lines, int x, int y) {
    }

    public void setTooltipForNextFrame(Font font, Component text, int x, int y) {
        setTooltipForNextFrame(font, List.of(text.getVisualOrderText()), x, y);
    }

    /** The text put on screen so far, in order. */
    public List<Text> texts() {
        return texts;
    }
}
