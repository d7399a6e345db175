public final class PixelArrays
{
   /**
    * Forwards to ImageScaler.scale with a null last argument.
    */
   static final int[] resizePixels(int[] src, int samples, int totalPaths, int imageType)
   {
      return ImageScaler.scale(src, samples, totalPaths, imageType, null);
   }

}
