package app.utils.connman;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;

import t3.utils.gui.ColorCache;

/**
 * The colour the user gave a connection (or another resource of the tree), kept as its status
 * code: the RGB value, 0 for none.
 */
public final class ConnectionStatus {

	/**
	 * Code 0 always maps to this one shared instance.
	 */
	private static final ConnectionStatus NONE = new ConnectionStatus(0);

	private final int code;

	private ConnectionStatus(int code) {
		this.code = code;
	}

	public static ConnectionStatus of(int code) {
		return code == 0 ? NONE : new ConnectionStatus(code);
	}

	/** The colour; null when the resource has none. */
	public Color toColor() {
		// The code is read as 0xRRGGBB: 0x3366CC gives red 0x33, green 0x66 and blue 0xCC. Bits
		// above the lowest 24 are ignored.
		return code == 0 ? null : ColorCache.getColor(new RGB((code >> 16) & 0xff, (code >> 8) & 0xff, code & 0xff));
	}
}
