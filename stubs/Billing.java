/*
 * Stand-in for the phone's billing service (the premium shop's "Cash" purchases and redeem codes),
 * which cannot be had here. It lists its products in the record store "Cash" that the game reads
 * (record i + 1 holds (long key, long value) pairs: key 100 the price, key 200 the premium amount),
 * answers every purchase unpaid and refuses every redeem code. Only a test calls setPaid(true), to
 * have purchases answered paid; nothing in the game calls it.
 */
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class Billing
{
   // result codes as the premium screen shows them
   public static final int UNPAID = -1;
   public static final int PAID = 0;
   public static final int REFUSED = 11;
   public static final int NONE = 12;

   // the products: price and premium amount of each
   private static final long[] PRICES = { 99, 199, 499 };
   private static final long[] AMOUNTS = { 10, 25, 70 };

   private static boolean paid;
   private static int result = NONE;

   /** Number of products; the "Cash" store is written when it has none. */
   public static int getProductCount()
   {
      RecordStore rs = null;
      try
      {
         rs = RecordStore.openRecordStore("Cash", true);
         if (rs.getNumRecords() == 0)
         {
            for (int i = 0; i < PRICES.length; i++)
            {
               byte[] rec = new byte[32];
               putLong(rec, 0, 100L);
               putLong(rec, 8, PRICES[i]);
               putLong(rec, 16, 200L);
               putLong(rec, 24, AMOUNTS[i]);
               rs.addRecord(rec, 0, rec.length);
            }
         }
         return rs.getNumRecords();
      }
      catch (RecordStoreException ex)
      {
         return 0;
      }
      finally
      {
         if (rs != null)
         {
            try
            {
               rs.closeRecordStore();
            }
            catch (RecordStoreException ex)
            {
               // closed already
            }
         }
      }
   }

   /** Asks to buy product item: the answer is UNPAID (PAID only after a test's setPaid(true)). */
   public static int purchase(int item)
   {
      result = paid ? PAID : UNPAID;
      return result;
   }

   /** Checks a redeem code: every code is refused. */
   public static boolean redeem(int code)
   {
      result = REFUSED;
      return false;
   }

   /** Result of the last request, NONE before any. */
   public static int getResultCode()
   {
      return result;
   }

   /** For tests only: purchases are answered paid (true) or unpaid (false, the default). */
   public static void setPaid(boolean answerPaid)
   {
      paid = answerPaid;
   }

   // big-endian, as MathUtil.readLong reads it
   private static void putLong(byte[] b, int off, long v)
   {
      for (int i = 7; i >= 0; i--)
      {
         b[off + i] = (byte)v;
         v >>= 8;
      }
   }
}
