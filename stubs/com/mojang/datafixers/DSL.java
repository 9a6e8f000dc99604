// Stand-in for DataFixerUpper's DSL, here only the type references that name what a fix applies to (DataFixerUpper cannot be had here).
package com.mojang.datafixers;

public interface DSL {
	interface TypeReference {
		String typeName();
	}
}
