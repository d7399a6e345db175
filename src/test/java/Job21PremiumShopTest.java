import static org.junit.Assert.*;

import org.junit.Test;

/** Job 21: the premium shop: a "Cash" purchase answered unpaid, a refused code. */
public class Job21PremiumShopTest
{
   @Test
   public void cashUnpaidAndRefusedCode() throws Exception
   {
      GameHarness.toShop();
      // a first launch opens the premium shop on its Cash tab; the billing lists its products
      GameHarness.waitUntil(new GameHarness.Condition()
      {
         public boolean holds()
         {
            // Both are awaited: the state alone can come before the billing has listed the
            // products the tap hits.
            return GameController.currentState() == 34 && GameState.shopState == 6;
         }
      }, 25000);
      GameHarness.frames(10);
      assertEquals(34, GameController.currentState());
      assertTrue(GameState.premiumMode);
      GameHarness.tap(444, 92); // buy button of the first product (8/27)
      GameHarness.frames(5);
      assertEquals(3, GameState.shopState); // the billing answered: not paid
      assertEquals(-1, GameState.resultCode);
      // An unpaid answer leaves the gems at 50.
      assertEquals(50, GameState.getGems());
      // no element or key opens the code keypad on this path: its commands are sent as its
      // buttons would send them (the coin offers are bought in Job22OnlineTest, once signed in)
      for(int i = 0; i < 5; i++)
      {
         // Layer 8 sits above bit 16 and element 168 below: 8 << 16 | 168 = 524288 + 168 = 524456.
         GameRules.dispatchCommand(8 << 16 | 168); // digit 1
      }
      GameRules.dispatchCommand(8 << 16 | 188); // send the code
      assertEquals(11, GameState.resultCode); // refused
   }
}
