// Stand-in for DataFixerUpper's RecordBuilder, which gathers the fields of a map value being encoded (DataFixerUpper cannot be had here).
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;

import java.util.ArrayList;
import java.util.List;

public interface RecordBuilder<T> {
	DynamicOps<T> ops();

	RecordBuilder<T> add(T key, T value);

	default RecordBuilder<T> add(String key, T value) {
		return add(ops().createString(key), value);
	}

	/** Merges the gathered fields into {@code prefix}. */
	DataResult<T> build(T prefix);

	final class MapBuilder<T> implements RecordBuilder<T> {
		private final DynamicOps<T> ops;
		private final List<Pair<T, T>> fields = new ArrayList<>();

		public MapBuilder(DynamicOps<T> ops) {
			this.ops = ops;
		}

		@Override
		public DynamicOps<T> ops() {
			return ops;
		}

		@Override
		public RecordBuilder<T> add(T key, T value) {
			fields.add(Pair.of(key, value));
			return this;
		}

		@Override
		public DataResult<T> build(T prefix) {
			if (prefix == null || prefix.equals(ops.empty())) {
				return DataResult.success(ops.createMap(fields.stream()));
			}
			DataResult<T> result = DataResult.success(prefix);
			for (Pair<T, T> field : fields) {
				result = result.flatMap(map -> ops.mergeToMap(map, field.getFirst(), field.getSecond()));
			}
			return result;
		}
	}
}
