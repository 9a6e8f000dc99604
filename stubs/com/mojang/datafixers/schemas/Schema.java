// Stand-in for DataFixerUpper's Schema: here only the version it stands for (DataFixerUpper cannot be had here).
package com.mojang.datafixers.schemas;

import com.mojang.datafixers.DataFixUtils;

public class Schema {
	private final int versionKey;

	public Schema(int versionKey) {
		this.versionKey = versionKey;
	}

	public int getVersionKey() {
		return versionKey;
	}

	public int getVersion() {
		return DataFixUtils.getVersion(versionKey);
	}
}
