import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Job 22: the online panel of the premium shop registers and logs in at the sign-in service, all
 * typed; signed in, the shop's offline tab sells coin offers for gems (job 21), its six offers
 * reached by keys and drag, and too few gems send to the Cash products; leaving while
 * online asks first (the message popup, state 42).
 */
public class Job22OnlineTest
{
   /** Types as MicroEmulator delivers a typed key: the display's keyPressed/keyReleased with the character's code. */
   private static void type(String text) throws Exception
   {
      // Printable characters go as their positive codes, while the keys used elsewhere are
      // negative (-5 fire, -7 back).
      for(int i = 0; i < text.length(); i++)
      {
         GameHarness.key(text.charAt(i));
      }
   }

   private static void waitForAnswer() throws Exception
   {
      GameHarness.waitUntil(new GameHarness.Condition()
      {
         public boolean holds()
         {
            // Both must hold: the request object is cleared as well, so the flags read next belong
            // to the finished request.
            return GameState.requestDone && GameState.signIn == null;
         }
      }, 10000);
   }

   @Test
   public void registerThenLogIn() throws Exception
   {
      // The port must match the game's configured server; stop() in finally frees it for later
      // tests even when an assertion fails.
      SignInServer service = new SignInServer(8765); // the JAD's Online-Server
      try
      {
         GameHarness.toShop();
         // a first launch opens the premium shop; its online panel asks to log in
         GameHarness.waitUntil(new GameHarness.Condition()
         {
            public boolean holds()
            {
               return GameController.currentState() == 34 && GameState.onlineState == 2;
            }
         }, 25000);
         GameHarness.frames(10);
         assertEquals(34, GameController.currentState());
         assertEquals(4, GameState.connectionPhase);
         GameHarness.key(-2); // to the register form
         assertEquals(3, GameState.connectionPhase);
         type("an5n");
         assertEquals("an5n", GameState.elementTexts[8][213]); // the name as typed
         GameHarness.key(-5);
         type("seed42");
         assertEquals("******", GameState.elementTexts[8][213]); // the password as stars
         GameHarness.key(-5);
         waitForAnswer();
         assertFalse(GameState.requestFailed);
         assertEquals(4, GameState.connectionPhase); // registered: the log-in form
         type("an5n");
         GameHarness.key(-5);
         type("wrong");
         GameHarness.key(-5);
         waitForAnswer();
         assertTrue(GameState.requestFailed);
         assertFalse(GameState.loggedIn);
         GameHarness.frames(3);
         // The refusal replaces the field's text with text 45; three frames let it take effect
         // first.
         assertEquals(GameController.getText(45), GameState.elementTexts[8][213]); // refused
         type("an5n");
         GameHarness.key(-5);
         type("seed42");
         GameHarness.key(-5);
         waitForAnswer();
         assertTrue(GameState.loggedIn);
         assertEquals("an5n", GameState.playerName);
         assertEquals(6, GameState.connectionPhase); // signed in: OK shown
         GameHarness.key(-5); // OK (8/214): online, signed in
         assertEquals(3, GameState.onlineState);
         // signed in, the shop has its offline tab (8/14): the coin offers, bought with gems
         GameHarness.tap(86, 38);
         assertTrue(GameState.offerListVisible && !GameState.cashTabSelected);
         final int gems = GameState.getGems();
         final int coins = GameState.getCoins();
         GameHarness.tap(178, 86); // offer 0 (8/120): 100 coins for 1 gem
         assertEquals(gems - 1, GameState.getGems());
         assertEquals(coins + 100, GameState.getCoins());
         assertTrue(GameState.marqueeOffsets[0] != 0); // the narrow price labels scroll
         GameHarness.tap(18, 38); // back online (8/11), to the Cash products
         assertTrue(GameState.cashTabSelected);
         assertEquals(3, GameState.onlineState);
         // too few gems: a notice of the gems still missing, then the Cash products that sell them
         GameHarness.tap(86, 38);
         // Four buys at 10 gems plus the 1 gem of offer 0 make 41 gems in all.
         for(int i = 0; i < 4; i++)
         {
            GameHarness.tapElement(8, 138); // offer 3: 1300 coins for 10 gems
         }
         assertEquals(gems - 41, GameState.getGems());
         // The fifth buy is refused with "1" missing, so 10 − (gems − 41) = 1, meaning gems
         // started at 50 and 9 are left.
         GameHarness.tapElement(8, 138);
         GameHarness.waitForState(19, 3000);
         assertEquals(MathUtil.replaceToken(GameController.getText(381), "%d", "1"), GameState.dialogText);
         assertEquals(gems - 41, GameState.getGems());
         // 100 + 4 × 1300 = 5300 coins gained; the refused buy adds none.
         assertEquals(coins + 100 + 4 * 1300, GameState.getCoins());
         GameHarness.key(-5);
         GameHarness.waitForState(34, 3000);
         assertTrue(GameState.cashTabSelected);
         // six offers in a grid of two a row, four on show: down past the last row turns the list
         // a row, right moves a cell, and fire asks for the offer under the cursor (offer 5, 50
         // gems: refused, the gems missing told)
         final String missing = MathUtil.replaceToken(GameController.getText(381), "%d", "" + (GameState.offerPrices[5] - GameState.getGems()));
         GameHarness.tap(86, 38);
         // The second down passes the last shown row, so the list turns one row (two offers) and
         // scrollIndex becomes 2.
         GameHarness.key(-2);
         GameHarness.key(-2);
         GameHarness.key(-4);
         assertEquals(2, GameState.scrollIndex);
         assertEquals(3, GameState.cursorRow);
         GameHarness.key(-5);
         GameHarness.waitForState(19, 3000);
         assertEquals(missing, GameState.dialogText);
         GameHarness.key(-5);
         GameHarness.waitForState(34, 3000);
         // a drag up turns the list too; a tap on a row asks for the offer it shows
         GameHarness.tap(86, 38);
         // Opening the tab puts the list back at its top.
         assertEquals(0, GameState.scrollIndex);
         // A 50-pixel drag up turns one row, the same as the keys did.
         Job11ShopTest.drag(100, 250, 0, -50);
         assertEquals(2, GameState.scrollIndex);
         GameHarness.tapElement(8, 150); // offer 5's button, on the last row
         GameHarness.waitForState(19, 3000);
         assertEquals(missing, GameState.dialogText);
         GameHarness.key(-5);
         GameHarness.waitForState(34, 3000);
         assertTrue(GameState.cashTabSelected);
         // back while online asks first (message 11, state 42); back closes the message
         GameHarness.key(-7);
         GameHarness.waitForState(42, 3000);
         // Error code 11 marks the ask-before-leaving message.
         assertEquals(11, GameState.errorCode);
         GameHarness.key(-7);
         GameHarness.waitForState(34, 3000);
         // offline (the coin offers' tab), back leaves at once: the tutorial intro, skipped
         GameHarness.tap(86, 38);
         // On the offline tab the back button leaves without asking; state 35 is the tutorial
         // intro, skipped next.
         GameHarness.tap(420, 265); // the shop's back button
         GameHarness.waitForState(35, 3000);
         GameHarness.tapElement(1, 74, 24, 16);
         GameHarness.waitForState(17, 5000);
         GameHarness.frames(10);
         // signed in, the options list has a fifth row, 64 (15/10): it signs out, and the row goes
         GameHarness.tap(444, 20);
         GameHarness.waitForState(14, 5000);
         GameHarness.frames(5);
         assertEquals(5, GameState.visibleMenuOptionCount);
         GameHarness.tapElement(15, 10);
         assertFalse(GameState.loggedIn);
         // Signing out stores the user id as "0".
         assertEquals("0", MathUtil.readUserId());
         assertEquals(4, GameState.visibleMenuOptionCount);
         assertEquals(14, GameController.currentState());
      }
      finally
      {
         service.stop();
      }
   }
}
