package com.lorrilio.shared.packetreg;

import java.io.Serializable;

/**
 * Asks the app server for news and gifts (packet -1002); the server answers with PResNews.
 */
public class PReqNews implements Serializable {
	public String emailAccount;
	public String appName;
	public boolean is_pro;
}
