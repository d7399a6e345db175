/**
 * Hands out the two shared int buffers of ImageScaler: the first one, or the
 * second one when the first is passed in.
 */
public final class BufferPool {

	static int[] getBuffer(int[] cur) {
		// Passing the first buffer returns the second; anything else, null included, returns the
		// first. Each buffer is created on first use.
		if (cur != null && cur == ImageScaler.firstBuffer) {
			return (cur == null || cur != ImageScaler.secondBuffer)
					? (ImageScaler.secondBuffer == null ? (ImageScaler.secondBuffer = new int[27832]) : ImageScaler.secondBuffer) : null;
		}

		return ImageScaler.firstBuffer == null ? (ImageScaler.firstBuffer = new int[27832]) : ImageScaler.firstBuffer;

	}
}
