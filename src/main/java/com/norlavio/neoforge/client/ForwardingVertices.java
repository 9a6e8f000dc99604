package com.norlavio.neoforge.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

/**
 * Hands every vertex attribute on to {@code delegate} and returns itself, so a subclass changes only what it
 * overrides. The interface's default methods (overlay, light and the one-call vertex) are left to the interface:
 * they end in the methods below, so an overridden {@link #addVertex(float, float, float)} sees those vertices too.
 */
abstract class ForwardingVertices implements VertexConsumer {
    /**
     * Returning this, not the delegate's result, keeps chained calls going through the subclass's
     * overrides.
     */
    protected final VertexConsumer delegate;

    protected ForwardingVertices(VertexConsumer delegate) {
        this.delegate = delegate;
    }

    @Override
    public VertexConsumer setColor(int red, int green, int blue, int alpha) {
        delegate.setColor(red, green, blue, alpha);
        return this;
    }

    @Override
    public VertexConsumer setColor(int argb) {
        delegate.setColor(argb);
        return this;
    }

    @Override
    public VertexConsumer setUv(float u, float v) {
        delegate.setUv(u, v);
        return this;
    }

    @Override
    public VertexConsumer setUv1(int u, int v) {
        delegate.setUv1(u, v);
        return this;
    }

    @Override
    public VertexConsumer setUv2(int u, int v) {
        delegate.setUv2(u, v);
        return this;
    }

    @Override
    public VertexConsumer setNormal(float x, float y, float z) {
        delegate.setNormal(x, y, z);
        return this;
    }
}
