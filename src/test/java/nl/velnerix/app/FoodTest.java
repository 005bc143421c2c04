package nl.velnerix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import nl.velnerix.stubs.FoodFactsStub;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 3 and 4: food by barcode and food search, against the Open Food Facts stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FoodTest {
  /**
   * Started before the first test and stopped after the last, for all tests of the class.
   */
  private static FoodFactsStub food;

  @BeforeClass
  public static void startFoodFacts() throws Exception {
    food = FoodFactsStub.start();
  }

  @AfterClass
  public static void stopFoodFacts() {
    food.stop();
  }

  @Test
  public void looksUpFoodByBarcode() throws Exception {
    try (WebApp app = WebApp.launch()) {
      JSONObject milk = app.viva("lookupFood", "{\"code\":\"8712345000011\"}").getJSONObject("data").getJSONObject("product");
      assertEquals("Halfvolle melk", milk.getString("product_name_nl"));
      assertEquals(46, milk.getJSONObject("nutriments").getInt("energy-kcal_100g"));
      // The 8-digit code is accepted too, and the product comes back with its English name.
      JSONObject bread = app.viva("lookupFood", "{\"code\":\"87123456\"}").getJSONObject("data").getJSONObject("product");
      assertEquals("Wholemeal bread", bread.getString("product_name_en"));
      // Differs from the milk code only in its check digit and answers an error.
      JSONObject invalid = app.viva("lookupFood", "{\"code\":\"8712345000012\"}");
      assertEquals("Product niet opgehaald.", invalid.getJSONObject("error").getString("message"));
      assertEquals("{\"status\":0}", app.viva("lookupFood", "{\"code\":\"8712345999995\"}").getJSONObject("data").toString());
    }
  }

  @Test
  public void searchesFoodsPageByPage() throws Exception {
    try (WebApp app = WebApp.launch()) {
      JSONObject first = app.viva("searchFoods", "{\"query\":\"hoeve\",\"page\":1}").getJSONObject("data");
      JSONArray products = first.getJSONArray("products");
      // Page 1 is full at 10 and hasMore is true; page 2 holds the remaining 2.
      assertEquals(10, products.length());
      assertTrue(first.getBoolean("hasMore"));
      assertEquals("Hollandse Hoeve, Olympia", products.getJSONObject(2).getString("brands"));
      JSONObject second = app.viva("searchFoods", "{\"query\":\"Hollandse hoeve\",\"page\":2}").getJSONObject("data");
      assertEquals(2, second.getJSONArray("products").length());
      assertFalse(second.getBoolean("hasMore"));
      // A one-letter query fails as UNAVAILABLE.
      assertEquals("UNAVAILABLE", app.viva("searchFoods", "{\"query\":\"h\"}").getJSONObject("error").getString("message"));
    }
  }

  @Test
  public void gtinCheckDigits() {
    // The standard GTIN rule: weight body digits 3,1,3… from the right, so 5·3+4+3·3+2+1·3+7+8·3 =
    // 64 and the check is (10−4)%10 = 6.
    assertTrue(FoodLookup.validCode("87123456"));
    assertTrue(FoodLookup.validCode("036000291452"));
    assertTrue(FoodLookup.validCode("8712345000011"));
    assertTrue(FoodLookup.validCode("18712345000131"));
    // Same body with check 7 instead of 6.
    assertFalse(FoodLookup.validCode("87123457"));
    assertFalse(FoodLookup.validCode("8712345000012"));
    // All zeros is rejected even though its digit sum passes the check.
    assertFalse(FoodLookup.validCode("0000000000000"));
    assertFalse(FoodLookup.validCode("871234500001"));
    // Eleven digits, a length no GTIN uses, unlike the 8, 12, 13 and 14 accepted above.
    assertFalse(FoodLookup.validCode("12345678901"));
  }
}
