package com.fyber.fairbid.internal;

/**
 * The framework the app is built with; a plugin sets it, e.g. "unity3d" for Unity.
 */
public final class Framework {

  /**
   * Public and mutable so a plugin can overwrite it; "native" otherwise.
   */
  public static String name = "native";

  private Framework() {
  }
}
