/*
 * Reads one entry's bytes out of a file stored as fixed-size AES/CBC grains, where each grain has
 * its own key from KeyGenerator and its own IV from ivList. The constructor finds the grain that
 * holds entry.start, opens it, and skips forward to the entry's first byte. Every read is capped
 * by grainLeft, the plaintext left in the current grain, and by rawSize, the bytes left in the
 * entry. Once grainLeft reaches zero, nextGrain opens the next grain with a fresh stream and
 * cipher, so grains are only read forwards.
 */
package pl.evrelia.mbook.cipher;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import pl.evrelia.mbook.CustomInputStream;
import pl.evrelia.mbook.Entry;

public class CipherBinInputStream extends InputStream {

	private CustomInputStream customInputStream;
	private RandomAccessFile is;

	private CipherInputStream cis;

	private Vector<IV> ivList;

	private int encodedGrainSize;
	private int currentGrainIndex;

	private int rawGrainSize;
	private int rawSize;
	private int grainLeft;

	public CipherBinInputStream(RandomAccessFile is, Entry entry,
			Vector<IV> ivList, int encodedGrainSize, int rawGrainSize)
			throws IOException {

		this.is = is;

		// Example: with rawGrainSize 4096 and entry.start 10000, the entry begins in grain 2
		// (10000 / 4096), 1808 bytes into it.
		int encodedGrainIndex = entry.start / rawGrainSize;

		this.encodedGrainSize = encodedGrainSize;
		// This is one less than the target because nextGrain increments before it opens the grain.
		currentGrainIndex = encodedGrainIndex - 1;

		this.ivList = ivList;
		this.rawGrainSize = rawGrainSize;
		int rawStartOffset = encodedGrainIndex * rawGrainSize;
		// This includes the lead-in that is skipped: in the example it is entry.size + 1808, so
		// after the skip it equals entry.size.
		rawSize = (entry.size + (entry.start - rawStartOffset));

		nextGrain();
		// This equals entry.start % rawGrainSize, which is 1808 in the example.
		int toSkip = entry.start - entry.start / rawGrainSize * rawGrainSize;
		skip(toSkip);
	}

	private Cipher getCipherFor(int grainIndex) {
		Cipher instance;
		try {
			instance = Cipher.getInstance("AES/CBC/PKCS5Padding");
			SecretKeySpec k = KeyGenerator.getKeyFor(grainIndex);
			instance.init(Cipher.DECRYPT_MODE, k,
					new IvParameterSpec(ivList.elementAt(grainIndex).data));
		} catch (Exception e) {
			e.printStackTrace();
			instance = null;
		}
		return instance;
	}

	@Override
	public int read() throws IOException {
		if (grainLeft == 0) {
			nextGrain();
		}
		grainLeft--;
		return rawSize-- > 0 ? cis.read() : -1;
	}

	private void nextGrain() throws IOException {
		grainLeft = rawGrainSize;
		++currentGrainIndex;
		// Plaintext positions step by rawGrainSize, but file positions step by encodedGrainSize.
		int encodedStartOffset = currentGrainIndex * encodedGrainSize;
		customInputStream = new CustomInputStream(is, encodedStartOffset);
		cis = new CipherInputStream(customInputStream,
				getCipherFor(currentGrainIndex));
	}

	@Override
	public long skip(long n) throws IOException {
		int red;
		int skipped = 0;
		byte[] buffer = new byte[1024];
		while (n > 0
				&& (red = (read(buffer, 0, n >= buffer.length ? buffer.length
						: (int) n))) > 0) {
			n -= red;
			skipped += red;
		}
		return skipped;
	}

	@Override
	public int read(byte[] buffer, int offset, int length) throws IOException {
		int read;
		if (rawSize > 0) {
			if (grainLeft == 0) {
				nextGrain();
			}

			// A read never crosses a grain boundary or passes the end of the entry, and a -1 from
			// the cipher stream ends the entry by zeroing rawSize.
			read = cis.read(buffer, offset,
					Math.min(rawSize, Math.min(grainLeft, length)));
			if (read >= 0) {
				grainLeft -= read;
				rawSize -= read;
			} else {
				rawSize = 0;
			}
		} else {
			read = -1;
		}
		return read;
	}

	@Override
	public int read(byte[] buffer) throws IOException {
		return read(buffer, 0, buffer.length);
	}

	@Override
	public void close() throws IOException {
		super.close();
		cis.close();
		customInputStream.close();
	}
}
