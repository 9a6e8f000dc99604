// Stand-in for DataFixerUpper's Schema (DataFixerUpper cannot be had here).
package com.mojang.datafixers.schemas;

public class Schema {
	/**
	 * Keeps no key, parent or types, unlike DataFixerUpper's Schema.
	 */
	public Schema(int versionKey) {
	}
}
