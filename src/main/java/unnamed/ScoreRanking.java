/*
 * Keeps the best score for each level of four categories, indexed 0 forest, 1 desert, 2 winter and
 * 3 sea. Each list is persisted under a RANKING_ preference key as an int count followed by that
 * many ints, written by saveScores and read back by loadScores. submitScore grows a list as needed
 * and stores only improvements. It then saves every category, pushes category and total sums to
 * leaderboards and unlocks achievements by level reached.
 */
package unnamed;

import java.util.ArrayList;

public class ScoreRanking {

  /**
   * Achievement identifiers, one per category for reaching levels 5, 10 and 20.
   */
  public String forestFiveAchievementId = "CgkIsbCY9sMREAIQBg";
  public String forestTenAchievementId = "CgkIsbCY9sMREAIQBw";
  public String forestTwentyAchievementId = "CgkIsbCY9sMREAIQCA";

  public String desertFiveAchievementId = "CgkIsbCY9sMREAIQCQ";
  public String desertTenAchievementId = "CgkIsbCY9sMREAIQCg";
  public String desertTwentyAchievementId = "CgkIsbCY9sMREAIQCw";

  public String winterFiveAchievementId = "CgkIsbCY9sMREAIQDA";
  public String winterTenAchievementId = "CgkIsbCY9sMREAIQDQ";
  public String winterTwentyAchievementId = "CgkIsbCY9sMREAIQDg";

  public String seaFiveAchievementId = "CgkIsbCY9sMREAIQDw";
  public String seaTenAchievementId = "CgkIsbCY9sMREAIQEA";
  public String seaTwentyAchievementId = "CgkIsbCY9sMREAIQEQ";

  /**
   * Leaderboard identifiers for the total across categories and for each category's sum.
   */
  public String totalScoreKey = "CgkIsbCY9sMREAIQAQ";
  public String forestScoreKey = "CgkIsbCY9sMREAIQAg";
  public String desertScoreKey = "CgkIsbCY9sMREAIQAw";
  public String winterScoreKey = "CgkIsbCY9sMREAIQBA";
  public String seaScoreKey = "CgkIsbCY9sMREAIQBQ";

  public ArrayList<Integer> forestScores = new ArrayList<Integer>(), seaScores = new ArrayList<Integer>(),
      desertScores = new ArrayList<Integer>(), winterScores = new ArrayList<Integer>();

  /**
   * Unknown categories return null, which each caller in this class turns into 0 or a no-op.
   */
  public ArrayList<Integer> getScores(int category) {

    switch (category) {
      case 0:
        return forestScores;
      case 1:
        return desertScores;
      case 2:
        return winterScores;
      case 3:
        return seaScores;
      default:
        return null;
    }
  }

  public void loadAllScores() {
    // Load order does not matter because each category has its own key.
    loadScores("FOREST", forestScores);
    loadScores("SEA", seaScores);
    loadScores("DESERT", desertScores);
    loadScores("WINTER", winterScores);
  }

  public void loadScores(String key, ArrayList<Integer> scores) {

    // Clears first so reloading replaces rather than appends.
    scores.clear();

    // default: empty list when nothing is stored
    DataBuffer buffer = new DataBuffer();
    // A count of 0 is the fallback read when nothing is stored, giving an empty list.
    buffer.writeInt(0);

    buffer = EngineCore.instance.getPrefString("RANKING_" + key, buffer);

    int count = buffer.readInt();
    for (int i = 0; i < count; i++) {
      int value = buffer.readInt();
      scores.add(value);
    }

    logScores("loaded " + key, scores);
  }

  public String getTotalScoreKey() {

    return totalScoreKey;
  }

  /**
   * Joins values with commas, so scores 3, 0 and 5 log as "3, 0, 5".
   */
  public void logScores(String text, ArrayList<Integer> scores) {
    String scoresTxt = "";
    for (Integer s : scores) {
      if (scoresTxt.length() > 0)
        scoresTxt += ", ";
      scoresTxt += s;
    }

    EngineCore.logInfo("Ranking", text + " : " + scoresTxt);
  }

  public int getTotalScore() {

    return getCategoryScore(0) + getCategoryScore(1) + getCategoryScore(2) + getCategoryScore(3);
  }

  public int getCategoryScore(int category) {

    ArrayList<Integer> scores = getScores(category);
    if (scores == null)
      return 0;

    int total = 0;
    for (Integer s : scores)
      total += s;

    return total;
  }

  public int getScoreAt(int category, int level) {

    ArrayList<Integer> scores = getScores(category);
    if (scores == null)
      return 0;

    if (level < 0 || level >= scores.size())
      return 0;

    return scores.get(level);
  }

  /**
   * Returns the index of the last score in the unbroken leading run of positive scores, not a
   * count: scores 5, 3, 0, 7 give 1, and an empty list or a leading zero gives -1.
   */
  public int getFilledCount(int category) {

    ArrayList<Integer> scores = getScores(category);
    if (scores == null)
      return 0;
    int i = -1;
    for (Integer s : scores) {
      if (s > 0)
        i++;
      else
        break;
    }
    return i;
  }

  public void saveAllScores() {
    saveScores("FOREST", forestScores);
    saveScores("SEA", seaScores);
    saveScores("DESERT", desertScores);
    saveScores("WINTER", winterScores);
  }

  public void saveScores(String key, ArrayList<Integer> scores) {

    DataBuffer buffer = new DataBuffer();
    // The size goes first because loadScores reads it to know how many values follow.
    buffer.writeInt(scores.size());
    for (Integer s : scores) {
      buffer.writeInt(s);
    }
    EngineCore.instance.putPrefString("RANKING_" + key, buffer);

    logScores("saved " + key, scores);
  }

  public void submitScore(int category, int level, int score) {
    ArrayList<Integer> scores = getScores(category);
    if (scores == null)
      return;

    // Pads with zeros up to the level: a list of size 2 and level 4 gains three zeros to reach
    // size 5.
    while (scores.size() <= level)
      scores.add(0);
    // Equal or lower scores change nothing and trigger no save or submission.
    if (scores.get(level) < score) {
      scores.set(level, score);
      saveAllScores();
      updateAchievements(category, level);
    }
  }

  public void updateAchievements(int category, int levelIndex) {
    EngineCore.logInfo("Ranking", "update scores");

    int value = getCategoryScore(category);
    // Leaderboards receive only positive sums.
    if (value > 0)
      switch (category) {
        case 0:
          EngineCore.instance.submitLeaderboardScore(forestScoreKey, value);
          break;
        case 1:
          EngineCore.instance.submitLeaderboardScore(desertScoreKey, value);
          break;
        case 2:
          EngineCore.instance.submitLeaderboardScore(winterScoreKey, value);
          break;
        case 3:
          EngineCore.instance.submitLeaderboardScore(seaScoreKey, value);
          break;
      }
    int total = getTotalScore();
    if (total > 0)
      EngineCore.instance.submitLeaderboardScore(totalScoreKey, total);
    // Converts the zero-based index to a level number; the thresholds are cumulative, so index 11
    // gives level 12 and unlocks both the five and ten achievements.
    int level = levelIndex + 1;
    if (level >= 5)
      switch (category) {
        case 0:
          EngineCore.instance.unlockAchievement(forestFiveAchievementId);
          break;
        case 1:
          EngineCore.instance.unlockAchievement(desertFiveAchievementId);
          break;
        case 2:
          EngineCore.instance.unlockAchievement(winterFiveAchievementId);
          break;
        case 3:
          EngineCore.instance.unlockAchievement(seaFiveAchievementId);
          break;
      }
    if (level >= 10)
      switch (category) {
        case 0:
          EngineCore.instance.unlockAchievement(forestTenAchievementId);
          break;
        case 1:
          EngineCore.instance.unlockAchievement(desertTenAchievementId);
          break;
        case 2:
          EngineCore.instance.unlockAchievement(winterTenAchievementId);
          break;
        case 3:
          EngineCore.instance.unlockAchievement(seaTenAchievementId);
          break;
      }

    if (level >= 20)
      switch (category) {
        case 0:
          EngineCore.instance.unlockAchievement(forestTwentyAchievementId);
          break;
        case 1:
          EngineCore.instance.unlockAchievement(desertTwentyAchievementId);
          break;
        case 2:
          EngineCore.instance.unlockAchievement(winterTwentyAchievementId);
          break;
        case 3:
          EngineCore.instance.unlockAchievement(seaTwentyAchievementId);
          break;
      }
  }
}
