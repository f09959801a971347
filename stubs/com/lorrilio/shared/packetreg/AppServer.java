package com.lorrilio.shared.packetreg;

import com.lorrilio.gamedev.engine.network.b.c;
import com.lorrilio.gamedev.engine.network.packet.NetworkObject;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the app server that AppVersionManager talks to. It listens on loopback and keeps
 * the earliest install time it was sent for each account and app, answering PReqFirstInstall with
 * it; it answers PReqNews with the news items it was given and never grants a gift.
 * Start: java -cp target/classes com.lorrilio.shared.packetreg.AppServer [title message]...
 */
public class AppServer implements Runnable {
	public static final int PORT = 7676;

	private final ServerSocket server;
	private final String[] news;
	private final Map<String, Long> firstInstalls = new HashMap<String, Long>();

	private AppServer(ServerSocket server, String[] news) {
		this.server = server;
		this.news = news;
	}

	/** Starts serving on loopback; news holds title and message pairs. */
	public static AppServer start(int port, String... news) throws IOException {
		PacketRegistrar.registerPackets();
		AppServer appServer = new AppServer(new ServerSocket(port, 50, InetAddress.getLoopbackAddress()), news);
		Thread thread = new Thread(appServer, "app-server");
		thread.setDaemon(true);
		thread.start();
		return appServer;
	}

	public static void main(String[] args) throws Exception {
		start(PORT, args);
		System.out.println("App server stand-in on 127.0.0.1:" + PORT);
		Thread.currentThread().join();
	}

	public void stop() throws IOException {
		server.close();
	}

	@Override
	public void run() {
		while (!server.isClosed()) {
			try (Socket socket = server.accept()) {
				serve(new c(socket));
			} catch (Exception e) {
				// a dropped client or the closed socket: go on with the next one, or end
			}
		}
	}

	private void serve(c con) throws Exception {
		Object request = con.readNext().getValue();
		if (request instanceof PReqFirstInstall) {
			PReqFirstInstall req = (PReqFirstInstall) request;
			String key = req.emailAccount + "/" + req.appName;
			Long first = firstInstalls.get(key);
			if (first == null || req.firstInstallTimeLocal < first) {
				first = req.firstInstallTimeLocal;
				firstInstalls.put(key, first);
			}
			con.a(new NetworkObject((short) -1001, first));
		} else if (request instanceof PReqNews) {
			PResNews res = new PResNews();
			res.newsTitles = new String[news.length / 2];
			res.newsMessages = new String[news.length / 2];
			for (int i = 0; i < res.newsTitles.length; i++) {
				res.newsTitles[i] = news[2 * i];
				res.newsMessages[i] = news[2 * i + 1];
			}
			con.a(res);
			con.a(true, (short) -1004);
		}
	}
}
