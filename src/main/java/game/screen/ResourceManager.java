package game.screen;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

import zm.CC;

/**
 * Reads the resources, which are files at the class path root. A batch read by open stays in
 * memory until each file is released or close ends the batch.
 */
public final class ResourceManager {
	private static ResourceManager instance;

	/**
	 * Resource name to its bytes.
	 */
	private final Hashtable batch = new Hashtable();

	public static ResourceManager getInstance() {
		if (instance == null) instance = new ResourceManager();
		return instance;
	}

	public final void open(String[] names) {
		for (int i = 0; i < names.length; i++) {
			byte[] data = read(names[i]);
			// A missing file is left out of the batch, so loadData tries to read it again each
			// time.
			if (data != null) {
				batch.put(names[i], data);
			}
		}
	}

	/** The bytes of a resource, or null when there is no such file. */
	public final byte[] loadData(String name) {
		byte[] data = (byte[]) batch.get(name);
		// A name outside the batch is read from its stream on every call and is not kept.
		return data != null ? data : read(name);
	}

	public final Image loadImage(String name) {
		byte[] data = loadData(name);
		return Image.createImage(data, 0, data.length);
	}

	public final void release(String name) {
		// Frees only the cached bytes; a later loadData reads the file again.
		batch.remove(name);
	}

	public final void close() {
		batch.clear();
	}

	private static byte[] read(String name) {
		InputStream in = CC.openStream(name);
		if (in == null) {
			return null;
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			// Copies until read reports the end of the stream.
			for (int n; (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
			}
			in.close();
			return out.toByteArray();
		} catch (IOException e) {
			return null;
		}
	}
}
