package com.norlavio.core;

/** A block position on the integer grid. */
public record GridPos(int x, int y, int z) {
}
