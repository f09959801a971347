package com.lorrilio.gamedev.engine.network.packet;

/**
 * Stand-in for the game engine's packet of one primitive value, sent under a registered id.
 */
public class NetworkObject {
	private final short id;
	private final Object value;

	public NetworkObject(short id, Object value) {
		this.id = id;
		this.value = value;
	}

	public short getId() {
		return id;
	}

	public Object getValue() {
		return value;
	}

	public long getLong() {
		return ((Number) value).longValue();
	}
}
