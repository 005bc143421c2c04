/*
 * Totals one day's calories, protein and water from a tracker payload, checks every number against
 * a range, and derives percentages and a colour tone against the goals. fromPayload builds a
 * summary from server data, json writes it out, and cached reads that same shape back, so the key
 * names in json and cached must stay in step.
 */
package nl.velnerix.app;

import java.time.LocalDate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DaySummary {
  public boolean available;
  public final String day;
  public double kcal;
  public double protein;
  public double water;
  /**
   * Null means no calorie goal; caloriePercent then returns 0 and tone returns neutral.
   */
  public Double kcalGoal;
  public double waterGoal = 2000;
  public int count;
  public boolean missingProtein;
  public boolean diaryEnabled = true;
  public boolean waterEnabled = true;

  public DaySummary(String day) { this.day = day; }

  public static DaySummary fromPayload(JSONObject root, String day) throws JSONException {
    // Called only to reject a malformed day: LocalDate.parse throws DateTimeParseException, which
    // is unchecked and is not a JSONException.
    LocalDate.parse(day);
    DaySummary summary = new DaySummary(day);
    // Returning here skips the module preferences, so available stays false, the water goal stays
    // 2000 and both modules stay enabled.
    if (root == null || root.isNull("tracker")) return summary;
    JSONObject preferences = root.optJSONObject("modulePreferences");
    if (preferences != null) {
      // When preferences are present, diary and water start off, and listing either one turns both
      // on.
      summary.diaryEnabled = false;
      summary.waterEnabled = false;
      JSONArray modules = preferences.optJSONArray("enabled");
      if (modules != null) for (int i = 0; i < modules.length(); i++) {
        String module = modules.optString(i);
        if ("diary".equals(module) || "water".equals(module)) {
          summary.diaryEnabled = true;
          summary.waterEnabled = true;
        }
      }
    }
    JSONObject tracker = root.getJSONObject("tracker");
    if (tracker.getInt("version") != 1) throw new JSONException("Unknown tracker version");
    summary.available = true;
    JSONObject goals = tracker.getJSONObject("goals");
    if (!goals.isNull("kcal")) summary.kcalGoal = number(goals, "kcal", 500, 6000);
    summary.waterGoal = number(goals, "water", 250, 6000);
    JSONArray entries = tracker.getJSONArray("entries");
    for (int i = 0; i < entries.length(); i++) {
      JSONObject entry = entries.getJSONObject(i);
      // Dates are compared as exact strings, so an entry must use the same text form as day.
      if (!day.equals(entry.getString("date"))) continue;
      // Each entry adds the per-unit value times quantity; for example, quantity 1.5 with 200 kcal
      // per unit adds 300 kcal. A null or absent protein value sets missingProtein instead of
      // adding anything.
      double quantity = number(entry, "quantity", 0.01, 10000);
      JSONObject per = entry.getJSONObject("perUnit");
      summary.kcal += number(per, "kcal", 0, 100000) * quantity;
      if (per.isNull("protein")) summary.missingProtein = true;
      else summary.protein += quantity * number(per, "protein", 0, 100000);
      summary.count++;
    }
    JSONArray water = tracker.getJSONArray("water");
    for (int i = 0; i < water.length(); i++) {
      JSONObject entry = water.getJSONObject(i);
      if (day.equals(entry.getString("date"))) summary.water += number(entry, "ml", 1, 3000);
    }
    if (!Double.isFinite(summary.kcal) || !Double.isFinite(summary.water) || !Double.isFinite(summary.protein)) {
      throw new JSONException("Invalid total");
    }
    return summary;
  }

  /**
   * Rejects non-numeric values, including numeric strings, as well as NaN, infinities and anything
   * outside min..max inclusive; get throws JSONException for a missing key.
   */
  private static double number(JSONObject object, String key, double min, double max) throws JSONException {
    Object value = object.get(key);
    if (!(value instanceof Number)) throw new JSONException("Not a number");
    double n = ((Number) value).doubleValue();
    if (!Double.isFinite(n) || n < min || n > max) throw new JSONException("Out of range");
    return n;
  }

  public int caloriePercent() {
    // Rounded and capped at 100: 1800 of 2000 kcal gives 90, and 2500 gives 100.
    return kcalGoal == null ? 0 : (int) Math.min(100, Math.round(kcal / kcalGoal * 100));
  }

  public int waterPercent() {
    return (int) Math.min(100, Math.round(water / waterGoal * 100));
  }

  /**
   * Compares the kcal/goal ratio: above 1.1 is amber, 0.9 to 1.1 is sage, and below that is
   * purple; 2300 of 2000 (1.15) is amber.
   */
  public String tone() {
    if (kcalGoal == null) return "neutral";
    if (kcal / kcalGoal > 1.1) return "amber";
    if (kcal / kcalGoal >= .9) return "sage";
    return "purple";
  }

  public JSONObject json() throws JSONException {
    return new JSONObject()
      .put("day", day).put("kcal", kcal).put("protein", protein).put("water", water)
      .put("kcalGoal", kcalGoal == null ? JSONObject.NULL : kcalGoal).put("waterGoal", waterGoal)
      .put("count", count).put("missingProtein", missingProtein).put("available", available)
      .put("diaryEnabled", diaryEnabled).put("waterEnabled", waterEnabled);
  }

  /**
   * Reads the object written by json; missing required keys throw, while absent module flags
   * default to enabled.
   */
  public static DaySummary cached(JSONObject data) throws JSONException {
    DaySummary summary = new DaySummary(data.getString("day"));
    summary.kcal = data.getDouble("kcal");
    summary.protein = data.getDouble("protein");
    summary.water = data.getDouble("water");
    summary.kcalGoal = data.isNull("kcalGoal") ? null : data.getDouble("kcalGoal");
    summary.waterGoal = data.getDouble("waterGoal");
    summary.count = data.getInt("count");
    summary.missingProtein = data.getBoolean("missingProtein");
    summary.available = data.getBoolean("available");
    // Diary and water are toggled together; either flag enables both.
    boolean enabled = data.optBoolean("diaryEnabled", true) || data.optBoolean("waterEnabled", true);
    summary.diaryEnabled = enabled;
    summary.waterEnabled = enabled;
    return summary;
  }
}
