package com.norlavio.platform;

import net.minecraft.class_2960;

/** Platform-visible packet payload identified by a typed id. */
public interface Message {
	Type<? extends Message> type();

	record Type<T extends Message>(class_2960 id) {
	}
}
