/**
 * Holds one shared static flag, swapScreenSize, which starts false.
 */
final class Config 
{  

   public static boolean swapScreenSize = false;
      
}
