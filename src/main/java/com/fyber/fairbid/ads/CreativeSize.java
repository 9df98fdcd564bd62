/*
 * Holds a fixed width and height pair in dp; the private constructor means the only sizes that
 * exist are the constants declared here.
 */
package com.fyber.fairbid.ads;

/**
 * A banner creative size in dp.
 */
public final class CreativeSize {

  public static final CreativeSize BANNER_320_50 = new CreativeSize(320, 50);

  private final int width;
  private final int height;

  private CreativeSize(int width, int height) {
    this.width = width;
    this.height = height;
  }

  public final int getWidth() {
    return width;
  }

  public final int getHeight() {
    return height;
  }

  @Override
  public final boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    CreativeSize size = (CreativeSize) o;
    // Two sizes are equal only when both dimensions match, so 320x50 differs from 320x250.
    return width == size.width && height == size.height;
  }
}
