// Stand-in for DataFixerUpper's DataFixer (DataFixerUpper cannot be had here).
package com.mojang.datafixers;

import com.mojang.datafixers.schemas.Schema;
import com.mojang.serialization.Dynamic;

public interface DataFixer {
	<T> Dynamic<T> update(DSL.TypeReference type, Dynamic<T> input, int version, int newVersion);

	Schema getSchema(int key);
}
