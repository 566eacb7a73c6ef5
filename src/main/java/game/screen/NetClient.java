package game.screen;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import zm.CC;

/**
 * One request to the score server: POSTs output to Score-URL?t=type&id=deviceId. The reply's
 * first byte is the status and the rest stays in input; status stays -1 when the server can't be
 * reached.
 */
public final class NetClient implements Runnable {
	public static int score, level;
	public static int versionMajor, versionMinor;
	public static long deviceId;
	public static String platform;

	/**
	 * Stays -1 until run ends, and is -1 again after a failure.
	 */
	public int status = -1;
	public InputStream input;
	public HttpConnection connection;
	public final ByteArrayOutputStream output;

	private final int type;

	public NetClient(int type, ByteArrayOutputStream out) {
		this.type = type;
		this.output = out;
	}

	public void run() {
		try {
			collectInfo();
			// deviceId goes into the query as a signed decimal and may be negative.
			connection = (HttpConnection) Connector.open(CC.midlet.getAppProperty("Score-URL") + "?t="
					+ type + "&id=" + deviceId);
			connection.setRequestMethod(HttpConnection.POST);
			OutputStream out = connection.openOutputStream();
			out.write(output.toByteArray());
			out.close();
			input = connection.openInputStream();
			// read also gives -1 for an empty reply, the same as a failure.
			status = input.read();
		} catch (IOException e) {
			status = -1;
		}
	}

	/** A length byte, then that many bytes. */
	public static String readString(InputStream in) throws IOException {
		// The length is one byte, so a string holds 0..255 bytes.
		byte[] bytes = new byte[in.read()];
		new DataInputStream(in).readFully(bytes);
		// Decoded with the platform's default encoding.
		return new String(bytes);
	}

	/** The version from MIDlet-Version, the platform, and the device id, made once and kept. */
	public static void collectInfo() {
		String[] version = StringSplitter.split(CC.midlet.getAppProperty("MIDlet-Version"), '.');
		versionMajor = Integer.parseInt(version[0]);
		// A version of "1" gives minor 0.
		versionMinor = version.length > 1 ? Integer.parseInt(version[1]) : 0;
		platform = System.getProperty("microedition.platform");
		if (platform == null) {
			platform = "";
		}
		// Version and platform are read again on every call; only the id is made once.
		if (deviceId != 0) {
			return;
		}
		// A null stream means no id has been stored yet. Storing it keeps the same id across
		// restarts.
		DataInputStream kept = CC.openRecord("Device");
		try {
			if (kept != null) {
				deviceId = kept.readLong();
				return;
			}
			deviceId = new Random().nextLong();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			new DataOutputStream(bytes).writeLong(deviceId);
			CC.writeRecord("Device", bytes.toByteArray());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
