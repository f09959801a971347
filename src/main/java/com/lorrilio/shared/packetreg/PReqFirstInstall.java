package com.lorrilio.shared.packetreg;

import java.io.Serializable;

/**
 * Asks the app server for the account's first install time of the app (packet -1000); the server
 * answers with a long (packet -1001).
 */
public class PReqFirstInstall implements Serializable {
	public String emailAccount;
	public String appName;
	public String countryName;
	public long firstInstallTimeLocal;
	public String appVersion;
}
