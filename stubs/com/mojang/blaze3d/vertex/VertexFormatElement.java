// Stand-in for Minecraft's VertexFormatElement (the game cannot be had here).
package com.mojang.blaze3d.vertex;

/** One attribute of a vertex and its size in bytes. */
public record VertexFormatElement(String name, int byteSize) {
    public static final VertexFormatElement POSITION = new VertexFormatElement("Position", 12);
    public static final VertexFormatElement COLOR = new VertexFormatElement("Color", 4);
    public static final VertexFormatElement UV0 = new VertexFormatElement("UV0", 8);
    public static final VertexFormatElement UV1 = new VertexFormatElement("UV1", 4);
    public static final VertexFormatElement UV2 = new VertexFormatElement("UV2", 4);
    /**
     * This is four bytes here, whereas Minecraft's Normal element is three.
     */
    public static final VertexFormatElement NORMAL = new VertexFormatElement("Normal", 4);
    public static final VertexFormatElement LINE_WIDTH = new VertexFormatElement("LineWidth", 4);
}
