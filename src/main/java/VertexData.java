/**
 * Reads component k (1 to 3) of entry i from a short array at index i*3+k, with the stride taken
 * from getStride.
 */
public final class VertexData
{
   static final int getComponentOne(short[] values, int index)
   {
      return values[index * getStride() + 1];
   }

   static final int getStride()
   {
      return 3;
   }

   static final int getComponentThree(short[] values, int index)
   {
      return values[index * getStride() + 3];
   }

   static final int getComponentTwo(short[] values, int index)
   {
      return values[index * getStride() + 2];
   }

}
