/*
 * Holds the raw IV bytes that one grain's decrypting cipher is initialised with.
 */
package pl.evrelia.mbook.cipher;

public class IV {
	byte[] data;

	public IV() {}

	public IV(byte[] d) {
		data = d;
	}
}
