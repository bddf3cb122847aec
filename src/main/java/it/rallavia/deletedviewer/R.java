package it.rallavia.deletedviewer;

/** Application-specific resources referenced by code or XML. */
public final class R {
  private R() {}

  /** Drawable resource IDs. */
  public static final class drawable {
    public static int whatsguru_icon = 2130771968;

    private drawable() {}
  }
}
