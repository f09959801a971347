package com.lorrilio.gamedev.engine.network.b;

import com.lorrilio.gamedev.engine.network.b_2;
import com.lorrilio.gamedev.engine.network.packet.NetworkObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;

/**
 * Stand-in for the game engine's network connection: a TCP client that writes and reads whole
 * packets, each as its registered id, the length of its body and the body (the serialized
 * packet, or the boxed value of a NetworkObject).
 */
public class c {
	private final Socket socket;
	private final DataInputStream in;
	private final DataOutputStream out;

	public c(String host, int port) throws IOException {
		this(new Socket(host, port));
	}

	public c(Socket socket) throws IOException {
		this.socket = socket;
		socket.setSoTimeout(10000);
		in = new DataInputStream(socket.getInputStream());
		out = new DataOutputStream(socket.getOutputStream());
	}

	/** Sends a packet under its registered id. */
	public void a(Object packet) throws IOException {
		short id;
		Object body = packet;
		if (packet instanceof NetworkObject) {
			id = ((NetworkObject) packet).getId();
			body = ((NetworkObject) packet).getValue();
		} else {
			id = b_2.idOf(packet.getClass());
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream objects = new ObjectOutputStream(bytes);
		objects.writeObject(body);
		objects.close();
		out.writeShort(id);
		out.writeInt(bytes.size());
		bytes.writeTo(out);
		out.flush();
	}

	/**
	 * Reads packets until one with this id comes and returns it, as a NetworkObject for an id
	 * registered with a primitive type. Without wait, null when nothing has come yet.
	 */
	public Object a(boolean wait, short id) throws IOException, ClassNotFoundException {
		while (wait || in.available() > 0) {
			NetworkObject packet = readNext();
			if (packet.getId() == id) {
				return b_2.isPrimitive(id) ? packet : packet.getValue();
			}
		}
		return null;
	}

	/** The next packet whatever its id, its body as the value. */
	public NetworkObject readNext() throws IOException, ClassNotFoundException {
		short id = in.readShort();
		byte[] body = new byte[in.readInt()];
		in.readFully(body);
		ObjectInputStream objects = new ObjectInputStream(new ByteArrayInputStream(body));
		return new NetworkObject(id, objects.readObject());
	}

	public void d() throws IOException {
		socket.close();
	}
}
