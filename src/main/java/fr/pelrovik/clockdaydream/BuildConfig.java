package fr.pelrovik.clockdaydream;

public final class BuildConfig {
  public static final boolean DEBUG = true;
}
