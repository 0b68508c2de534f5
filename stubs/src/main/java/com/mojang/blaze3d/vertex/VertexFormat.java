// Stand-in for Minecraft's VertexFormat: a named vertex layout and its draw modes.
package com.mojang.blaze3d.vertex;

public final class VertexFormat {
    public enum Mode { LINES, QUADS, TRIANGLE_STRIP }

    private final String name;

    public VertexFormat(String name) { this.name = name; }

    @Override
    public String toString() { return name; }
}
