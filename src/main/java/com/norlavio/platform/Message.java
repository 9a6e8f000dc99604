package com.norlavio.platform;

import net.minecraft.resources.Identifier;

/** Platform-visible packet payload identified by a typed id. */
public interface Message {
	Type<? extends Message> type();

	/**
	 * Pairs a payload kind with its Identifier; type() answers this for each message.
	 */
	record Type<T extends Message>(Identifier id) {
	}
}
