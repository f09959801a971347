package com.lorrilio.gamedev.engine.network;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the game engine's packet registry: maps each packet id to the class, or the
 * primitive type, that travels under it.
 */
public class b_2 {
	private static final Map<Short, Class<?>> types = new HashMap<Short, Class<?>>();

	public static synchronized void a(short id, Class<?> type) {
		types.put(id, type);
	}

	/** A packet that carries one value of a primitive type; the name only describes it. */
	public static void a(short id, Class<?> type, String name) {
		a(id, type);
	}

	public static synchronized short idOf(Class<?> type) {
		for (Map.Entry<Short, Class<?>> e : types.entrySet()) {
			if (e.getValue() == type) return e.getKey();
		}
		throw new IllegalArgumentException("Packet not registered: " + type.getName());
	}

	public static synchronized boolean isPrimitive(short id) {
		Class<?> type = types.get(id);
		return type != null && type.isPrimitive();
	}
}
