package com.lorrilio.shared.packetreg;

import java.io.Serializable;

/**
 * The app server's answer to PReqNews (packet -1003): a gift code (-128 grants pro, -126 takes a
 * gift back, anything else changes nothing) and news items as title and message pairs.
 */
public class PResNews implements Serializable {
	public byte gift;
	public String[] newsTitles = new String[0];
	public String[] newsMessages = new String[0];
}
