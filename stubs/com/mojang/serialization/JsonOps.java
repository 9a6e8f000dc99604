// Stand-in for DataFixerUpper's JsonOps, the DynamicOps of Gson's JSON elements (DataFixerUpper cannot be had here).
package com.mojang.serialization;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.mojang.datafixers.util.Pair;

import java.util.Map;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

public final class JsonOps implements DynamicOps<JsonElement> {
	/**
	 * This stub has only the plain instance; DataFixerUpper also has a compressed JsonOps that
	 * reads numeric strings as numbers and accepts non-string map keys.
	 */
	public static final JsonOps INSTANCE = new JsonOps();

	private JsonOps() {
	}

	@Override
	public JsonElement empty() {
		return JsonNull.INSTANCE;
	}

	@Override
	public JsonElement createNumeric(Number value) {
		return new JsonPrimitive(value);
	}

	@Override
	public JsonElement createBoolean(boolean value) {
		return new JsonPrimitive(value);
	}

	@Override
	public JsonElement createString(String value) {
		return new JsonPrimitive(value);
	}

	@Override
	public JsonElement createList(Stream<JsonElement> input) {
		JsonArray array = new JsonArray();
		input.forEach(array::add);
		return array;
	}

	@Override
	public JsonElement createMap(Stream<Pair<JsonElement, JsonElement>> map) {
		JsonObject object = new JsonObject();
		map.forEach(entry -> object.add(entry.getFirst().getAsString(), entry.getSecond()));
		return object;
	}

	@Override
	public DataResult<Number> getNumberValue(JsonElement input) {
		if (input instanceof JsonPrimitive primitive) {
			if (primitive.isNumber()) {
				return DataResult.success(primitive.getAsNumber());
			}
			if (primitive.isBoolean()) {
				return DataResult.success(primitive.getAsBoolean() ? 1 : 0);
			}
		}
		return DataResult.error(() -> "Not a number: " + input);
	}

	@Override
	public DataResult<Boolean> getBooleanValue(JsonElement input) {
		if (input instanceof JsonPrimitive primitive) {
			if (primitive.isBoolean()) {
				return DataResult.success(primitive.getAsBoolean());
			}
			if (primitive.isNumber()) {
				return DataResult.success(primitive.getAsNumber().byteValue() != 0);
			}
		}
		return DataResult.error(() -> "Not a boolean: " + input);
	}

	@Override
	public DataResult<String> getStringValue(JsonElement input) {
		if (input instanceof JsonPrimitive primitive && (primitive.isString() || primitive.isNumber())) {
			return DataResult.success(primitive.getAsString());
		}
		return DataResult.error(() -> "Not a string: " + input);
	}

	@Override
	public DataResult<Stream<JsonElement>> getStream(JsonElement input) {
		if (input instanceof JsonArray array) {
			// Elements are streamed as they stand; DataFixerUpper's JsonOps turns each JSON null
			// element into null here.
			return DataResult.success(StreamSupport.stream(array.spliterator(), false));
		}
		return DataResult.error(() -> "Not a json array: " + input);
	}

	@Override
	public DataResult<Stream<Pair<JsonElement, JsonElement>>> getMapValues(JsonElement input) {
		if (input instanceof JsonObject object) {
			return DataResult.success(object.entrySet().stream()
					.map(entry -> Pair.of((JsonElement) new JsonPrimitive(entry.getKey()), entry.getValue())));
		}
		return DataResult.error(() -> "Not a JSON object: " + input);
	}

	@Override
	public DataResult<JsonElement> mergeToMap(JsonElement map, JsonElement key, JsonElement value) {
		if (!(map instanceof JsonObject) && map != empty()) {
			return DataResult.error(() -> "mergeToMap called with not a map: " + map, map);
		}
		if (!(key instanceof JsonPrimitive primitive) || !primitive.isString()) {
			return DataResult.error(() -> "key is not a string: " + key, map);
		}
		JsonObject merged = new JsonObject();
		if (map instanceof JsonObject existing) {
			for (Map.Entry<String, JsonElement> entry : existing.entrySet()) {
				merged.add(entry.getKey(), entry.getValue());
			}
		}
		merged.add(primitive.getAsString(), value);
		return DataResult.success(merged);
	}

	@Override
	public <U> U convertTo(DynamicOps<U> outOps, JsonElement input) {
		if (outOps == this) {
			@SuppressWarnings("unchecked")
			U same = (U) input;
			return same;
		}
		if (input instanceof JsonObject) {
			return convertMap(outOps, input);
		}
		if (input instanceof JsonArray) {
			return convertList(outOps, input);
		}
		if (input instanceof JsonPrimitive primitive) {
			if (primitive.isString()) {
				return outOps.createString(primitive.getAsString());
			}
			if (primitive.isBoolean()) {
				return outOps.createBoolean(primitive.getAsBoolean());
			}
			// This stub picks only int, long or double, while DataFixerUpper's JsonOps picks the
			// narrowest of byte, short, int, long, float and double: JSON 7 gives createInt(7)
			// here but a byte there, 0.5 a double here but a float there.
			Number number = primitive.getAsNumber();
			double value = number.doubleValue();
			if (value == Math.rint(value) && value >= Integer.MIN_VALUE && value <= Integer.MAX_VALUE) {
				return outOps.createInt((int) value);
			}
			if (value == Math.rint(value) && Math.abs(value) < 0x1p53) {
				return outOps.createLong((long) value);
			}
			return outOps.createDouble(value);
		}
		return outOps.empty();
	}

	@Override
	public String toString() {
		return "JSON";
	}
}
