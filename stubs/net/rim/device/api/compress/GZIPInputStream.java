/*
 * Stand-in for the BlackBerry API class of this name, handing on to java.util.zip. The whole stream is
 * inflated at once (up to the given size), so available() tells the bytes left, as BaseCanvas expects.
 */
package net.rim.device.api.compress;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class GZIPInputStream extends ByteArrayInputStream
{
   public GZIPInputStream(InputStream input, int maxSize) throws IOException
   {
      super(inflate(input, maxSize));
   }

   private static byte[] inflate(InputStream input, int maxSize) throws IOException
   {
      java.util.zip.GZIPInputStream in = new java.util.zip.GZIPInputStream(input);
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[4096];
      int n;
      while(out.size() < maxSize && (n = in.read(buffer, 0, Math.min(buffer.length, maxSize - out.size()))) != -1)
      {
         out.write(buffer, 0, n);
      }
      return out.toByteArray();
   }
}
