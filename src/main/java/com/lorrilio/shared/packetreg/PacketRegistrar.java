/*
 * Registers the packet ids used by AppVersionManager's install-time and news exchanges, each
 * paired with the class or value type it carries.
 */
package com.lorrilio.shared.packetreg;

import com.lorrilio.gamedev.engine.network.b_2;

public class PacketRegistrar {		
	
	public static void registerPackets() {
		b_2.a((short) -1000, PReqFirstInstall.class);
		b_2.a((short) -1001, long.class, "Response First Install");
		
		b_2.a((short) -1002, PReqNews.class);
		b_2.a((short) -1003, PResNews.class);
		b_2.a((short) -1004, boolean.class, "News Read");
	}
}
