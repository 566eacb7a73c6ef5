/*
 * A plain stand-in for the game's online score server, for trying the game and for its tests.
 * It is not the real server: it keeps the aliases (by device id) and the scores in memory and
 * answers the game's four request types on this machine only.
 *
 * Start: java stubs/ScoreServer.java [port [minimum major version]]   (port 8765, version 1)
 *
 * A request is a POST to /score?t=TYPE&id=DEVICE. The reply's first byte is the status:
 * 0 done, 1 client too old, 2 bad alias, 3 alias taken (then a suggestion: a length byte and the
 * bytes), 7 score from a device with no alias. A table follows status 0 for types 0 and 1: a row
 * count byte, the sender's rank (int), then each row: alias (length byte and bytes), a 3-byte
 * code (the stage, as digits), score (int), stage (int). The rows are the top five, and the
 * sender's own row after them when it is not among them.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScoreServer {
	private final Map<Long, String> aliases = new HashMap<>();
	/** Each sent score: device id, score, stage. */
	private final List<long[]> scores = new ArrayList<>();
	private final int minimumMajor;

	ScoreServer(int minimumMajor) {
		this.minimumMajor = minimumMajor;
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
		ScoreServer scores = new ScoreServer(args.length > 1 ? Integer.parseInt(args[1]) : 1);
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", scores::handle);
		server.start();
		System.out.println("score server on port " + port);
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		Map<String, String> query = new HashMap<>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				query.put(pair.substring(0, eq), pair.substring(eq + 1));
			}
		}
		byte[] body = exchange.getRequestBody().readAllBytes();
		ByteArrayOutputStream reply = new ByteArrayOutputStream();
		try {
			answer(Integer.parseInt(query.get("t")), Long.parseLong(query.get("id")), body, new DataOutputStream(reply));
		} catch (RuntimeException e) {
			reply.reset();
			reply.write(6);
			reply.write(-1);
		}
		exchange.sendResponseHeaders(200, reply.size());
		try (OutputStream out = exchange.getResponseBody()) {
			reply.writeTo(out);
		}
	}

	void answer(int type, long id, byte[] body, DataOutputStream out) throws IOException {
		switch (type) {
		case 3: // may this device register an alias
			out.writeByte(0);
			break;
		case 2: // register an alias
			String alias = new String(body, "ISO-8859-1").toUpperCase();
			if (alias.isEmpty() || alias.length() > 255 || !alias.matches("[A-Z0-9]+")) {
				out.writeByte(2);
			} else if (aliases.containsValue(alias) && !alias.equals(aliases.get(id))) {
				String free = alias;
				for (int n = 2; aliases.containsValue(free); n++) {
					free = alias + n;
				}
				out.writeByte(3);
				writeString(out, free);
			} else {
				aliases.put(id, alias);
				out.writeByte(0);
			}
			break;
		case 0: // a score: type 1, version, id, platform, 0, score, stage, 5
			DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(body));
			in.readByte();
			int major = in.readByte();
			in.readByte();
			in.readLong();
			in.skipBytes(in.readUnsignedByte() + 1);
			long[] row = { id, in.readInt(), in.readInt() };
			if (major < minimumMajor) {
				out.writeByte(1);
			} else if (!aliases.containsKey(id)) {
				out.writeByte(7);
			} else {
				scores.add(row);
				out.writeByte(0);
				table(out, 1, row, id);
			}
			break;
		case 1: // a list: 2, mode, 5
			out.writeByte(0);
			table(out, body[1], null, id);
			break;
		default:
			throw new IllegalArgumentException("type " + type);
		}
	}

	/**
	 * Mode 1 ranks by score, mode 2 by stage then score. The sender's row is the one given, or
	 * else the sender's best.
	 */
	private void table(DataOutputStream out, int mode, long[] own, long id) throws IOException {
		List<long[]> ranked = new ArrayList<>();
		for (long[] row : scores) {
			if (aliases.containsKey(row[0])) {
				ranked.add(row);
			}
		}
		Comparator<long[]> byScore = Comparator.comparingLong(r -> -r[1]);
		ranked.sort(mode == 2 ? Comparator.<long[]>comparingLong(r -> -r[2]).thenComparing(byScore) : byScore);
		int rank = own != null ? ranked.indexOf(own) + 1 : 0;
		for (int i = 0; own == null && i < ranked.size(); i++) {
			if (ranked.get(i)[0] == id) {
				rank = i + 1;
				break;
			}
		}
		List<long[]> rows = new ArrayList<>(ranked.subList(0, Math.min(5, ranked.size())));
		if (rank > 5) {
			rows.add(ranked.get(rank - 1));
		}
		out.writeByte(rows.size());
		if (rows.isEmpty()) {
			return;
		}
		out.writeInt(rank);
		for (long[] row : rows) {
			writeString(out, aliases.get(row[0]));
			out.write(String.format("%03d", row[2] % 1000).getBytes("ISO-8859-1"));
			out.writeInt((int) row[1]);
			out.writeInt((int) row[2]);
		}
	}

	private static void writeString(DataOutputStream out, String s) throws IOException {
		byte[] bytes = s.getBytes("ISO-8859-1");
		out.writeByte(bytes.length);
		out.write(bytes);
	}
}
