/**
 * Resizes a w x h pixel array by a percentage through ImageScaler.
 */
public final class PixelArrays
{
   static final int[] resizePixels(int[] src, int w, int h, int percent)
   {
      return ImageScaler.scale(src, w, h, percent, null);
   }

}
