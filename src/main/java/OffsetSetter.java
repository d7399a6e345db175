/**
 * Sets the drawing offset of ImageScaler.
 */
public final class OffsetSetter {

	/**
	 * Both values are set with no validation.
	 */
	static final void setOffset(int ox, int oy) {
		ImageScaler.offsetX = ox;
		ImageScaler.offsetY = oy;
	}
}
