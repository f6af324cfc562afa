package com.torletra.maqamat;

// Pure rules for the adhan screen, kept free of Android so they can be tested.
final class AdhanFocus {

  // Bounds for how long the screen stays open.
  static final long MIN = 20_000;
  static final long MAX = 360_000;
  // How long the escape must be pressed in held().
  static final long HOLD = 2_000;

  static long closeAfter(long soundMs) {
    // A zero or unknown duration keeps the screen up for the full MAX.
    if (soundMs <= 0) return MAX;
    // The sound length plus 3 s, clamped: 60 s gives 63 s, 10 s gives 20 s, 10 min gives 6 min.
    return Math.max(MIN, Math.min(MAX, soundMs + 3_000));
  }

  private static final String[] NAMES = {
    "الفجر", "الظهر", "العصر", "المغرب", "العشاء"
  };

  // The prayer name the title ends with, or null.
  static String prayer(String title) {
    String t = title == null ? "" : title.trim();
    // Trimmed suffix match, so extra words may come before the name; a null title never matches.
    for (String name : NAMES) if (t.endsWith(name)) return name;
    return null;
  }

  static String headline(String title) {
    String name = prayer(title);
    // Titles without a prayer name are shown unchanged, and null becomes empty.
    if (name == null) return title == null ? "" : title;
    return "حان الآن وقت صلاة " + name;
  }

  // With noScreen set, prayers get no full screen; other reminders still do.
  static boolean showScreen(boolean noScreen, String title) {
    return !noScreen || prayer(title) == null;
  }

  // Maps channels adhan_a1..adhan_a9 to raw sound names, else null.
  static String rawOf(String channel) {
    if (channel != null && channel.matches("adhan_a[1-9]")) {
      return "adhan" + channel.substring("adhan_a".length());
    }
    return null;
  }

  static boolean callActive(int state) {
    return state == 1 || state == 2 || state == 3;
  }

  // The screen comes back only when wanted, not finishing and still playing.
  static boolean comeBack(boolean wanted, boolean finishing, boolean playing) {
    return wanted && !finishing && playing;
  }

  static boolean faceDown(float gravityZ) {
    return gravityZ < -8; // -9.8 = screen down; the margin is for tilt
  }

  static boolean held(long since, long now) {
    return now - since >= HOLD;
  }

  static boolean inService(int foreground, boolean ringing) {
    return ringing && foreground > 0;
  }
}
