// Stand-in for Minecraft's VertexFormat (the game cannot be had here).
package com.mojang.blaze3d.vertex;

import java.util.List;

/** The attributes of a vertex, laid out one after another. */
public class VertexFormat {
    private final String name;
    private final List<VertexFormatElement> elements;
    private final int[] offsets;
    private final int vertexSize;

    public VertexFormat(String name, List<VertexFormatElement> elements) {
        this.name = name;
        this.elements = List.copyOf(elements);
        this.offsets = new int[elements.size()];
        int offset = 0;
        for (int i = 0; i < elements.size(); i++) {
            offsets[i] = offset;
            offset += elements.get(i).byteSize();
        }
        this.vertexSize = offset;
    }

    /** The element's byte offset in a vertex, or -1 when the format lacks it. */
    public int getOffset(VertexFormatElement element) {
        int index = elements.indexOf(element);
        return index < 0 ? -1 : offsets[index];
    }

    public int getVertexSize() {
        return vertexSize;
    }

    @Override
    public String toString() {
        return name;
    }

    public enum Mode {
        LINES(2),
        TRIANGLE_STRIP(1),
        QUADS(4);

        public final int primitiveLength;

        Mode(int primitiveLength) {
            this.primitiveLength = primitiveLength;
        }

        /** Indices needed to draw the vertices: quads are drawn as two triangles. */
        public int indexCount(int vertices) {
            return this == QUADS ? vertices / 4 * 6 : vertices;
        }
    }

    public enum IndexType {
        SHORT(2),
        INT(4);

        public final int bytes;

        IndexType(int bytes) {
            this.bytes = bytes;
        }

        /** The smallest index type that can address the vertices. */
        public static IndexType least(int vertices) {
            return (vertices & 0xFFFF0000) != 0 ? INT : SHORT;
        }
    }
}
