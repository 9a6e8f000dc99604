// Stand-in for Minecraft's DefaultVertexFormat (the game cannot be had here).
package com.mojang.blaze3d.vertex;

import java.util.List;

import static com.mojang.blaze3d.vertex.VertexFormatElement.COLOR;
import static com.mojang.blaze3d.vertex.VertexFormatElement.LINE_WIDTH;
import static com.mojang.blaze3d.vertex.VertexFormatElement.NORMAL;
import static com.mojang.blaze3d.vertex.VertexFormatElement.POSITION;
import static com.mojang.blaze3d.vertex.VertexFormatElement.UV0;
import static com.mojang.blaze3d.vertex.VertexFormatElement.UV1;
import static com.mojang.blaze3d.vertex.VertexFormatElement.UV2;

/**
 * Only five formats, fewer than Minecraft's DefaultVertexFormat, which also defines others such as
 * POSITION and POSITION_TEX.
 */
public final class DefaultVertexFormat {
    public static final VertexFormat POSITION_COLOR = new VertexFormat("position_color", List.of(POSITION, COLOR));
    public static final VertexFormat POSITION_TEX_COLOR = new VertexFormat("position_tex_color", List.of(POSITION, UV0, COLOR));
    public static final VertexFormat POSITION_COLOR_NORMAL_LINE_WIDTH = new VertexFormat("position_color_normal_line_width",
            List.of(POSITION, COLOR, NORMAL, LINE_WIDTH));
    public static final VertexFormat BLOCK = new VertexFormat("block", List.of(POSITION, COLOR, UV0, UV2, NORMAL));
    public static final VertexFormat NEW_ENTITY = new VertexFormat("new_entity", List.of(POSITION, COLOR, UV0, UV1, UV2, NORMAL));

    private DefaultVertexFormat() {
    }
}
