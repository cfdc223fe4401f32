/*
 * Turns the byte array from Bitmap.getNinePatchChunk into stretch divisions, colours and paddings.
 * deserialize reads a fixed 32-byte header in native byte order: four one-byte fields, then seven
 * ints. It then reads the three int arrays whose lengths the header gave, in x, y, colour order.
 */
package pl.evrelia.mbook;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import android.graphics.Rect;

/**
 * Reads the serialized nine-patch chunk that a decoded nine-patch PNG carries
 * (Bitmap.getNinePatchChunk): stretch divisions, colours and the padding rectangle.
 */
public class NinePatchChunk {

	public final Rect mPaddings = new Rect();

	public int mDivX[];
	public int mDivY[];
	public int mColor[];

	/**
	 * Returns null when the data is not a serialized chunk.
	 */
	public static NinePatchChunk deserialize(byte[] data) {
		if (data == null || data.length < 32)
			return null;
		ByteBuffer byteBuffer = ByteBuffer.wrap(data).order(ByteOrder.nativeOrder());
		// A first byte of 0 is taken to mean the bytes are not a chunk.
		if (byteBuffer.get() == 0)
			return null;

		NinePatchChunk chunk = new NinePatchChunk();
		// Each count is a single byte, and every array is sized from its count before any of them
		// is filled.
		chunk.mDivX = new int[byteBuffer.get()];
		chunk.mDivY = new int[byteBuffer.get()];
		chunk.mColor = new int[byteBuffer.get()];

		// offsets of the x and y divisions, not needed when reading in order
		byteBuffer.getInt();
		byteBuffer.getInt();

		chunk.mPaddings.left = byteBuffer.getInt();
		chunk.mPaddings.right = byteBuffer.getInt();
		chunk.mPaddings.top = byteBuffer.getInt();
		chunk.mPaddings.bottom = byteBuffer.getInt();

		// offset of the colours
		byteBuffer.getInt();

		readIntArray(chunk.mDivX, byteBuffer);
		readIntArray(chunk.mDivY, byteBuffer);
		readIntArray(chunk.mColor, byteBuffer);

		return chunk;
	}

	private static void readIntArray(int[] data, ByteBuffer buffer) {
		for (int i = 0, n = data.length; i < n; ++i)
			data[i] = buffer.getInt();
	}
}
