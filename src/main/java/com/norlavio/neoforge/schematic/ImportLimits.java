/*
 * Byte budgets for imports: 512 MiB decoded, 256 MiB per section, 64 MiB per file.
 */
package com.norlavio.neoforge.schematic;

/** Import size budgets. */
public final class ImportLimits {
    public static final long DECODED_BYTES = 4 * 134_217_728L;
    public static final long SECTION_BYTES = 2 * 134_217_728L;
    public static final int FILE_BYTES = 67_108_864;

    private ImportLimits() {}
}
