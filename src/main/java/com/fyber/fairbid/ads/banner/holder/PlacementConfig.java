package com.fyber.fairbid.ads.banner.holder;

import android.view.Gravity;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.fyber.fairbid.ads.CreativeSize;
import com.fyber.fairbid.mediation.Network;

import java.util.EnumMap;

/**
 * Placement configuration for banner ads
 */
public final class PlacementConfig {
  /**
   * The size associated to a certain network. If one is not found in {@link #sizesByNetwork},
   * the network will fill using {@link #defaultSize}.
   */
  public EnumMap<Network, CreativeSize> sizesByNetwork;
  /**
   * Default size to use if the network doesn't have a custom one in {@link #sizesByNetwork}.
   */
  public CreativeSize defaultSize;
  /**
   * Bottom by default
   */
  int gravity;
  /**
   * Parent container
   */
  public ViewGroup container;

  /**
   * Size that replaces the banner's own size when set.
   */
  @Nullable
  CreativeSize customSize;

  /**
   * Defaults: bottom gravity, 320x50 size, no per-network overrides.
   */
  public PlacementConfig() {
    gravity = Gravity.BOTTOM;
    defaultSize = CreativeSize.BANNER_320_50;
    sizesByNetwork = new EnumMap<>(Network.class);
  }

  /**
   * Sets the gravity for the banner and clears {@link #container}
   *
   * @param gravity a {@link Gravity} constant
   */
  public final void setGravity(int gravity) {
    // A gravity set by the caller means the banner is positioned in the window, so any container
    // is dropped.
    this.container = null;
    this.gravity = gravity;
  }

  /**
   * Returns the resolved creative size for a certain network
   * <p>
   * If there is a {@link CreativeSize} in {@link #sizesByNetwork} for
   * the provided network then that size will be returned, otherwise
   * {@link #defaultSize} will be
   *
   * @param network the network associated to create the banner instance
   * @return either a size from the map or {@link #defaultSize} if not found in the map
   */
  public final CreativeSize getSize(Network network) {
    CreativeSize size = sizesByNetwork.get(network);
    // A network with no entry falls back to the default size, e.g. a missing entry gives 320x50.
    return size == null ? defaultSize : size;
  }

  @Override
  public final boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    PlacementConfig config = (PlacementConfig) o;
    // Containers are compared with equals, and two null containers match.
    if (container != null ?
        !container.equals(config.container) : config.container != null) return false;
    // customSize is not part of equality, so configs differing only in it compare equal.
    return gravity == config.gravity &&
        defaultSize.equals(config.defaultSize) && sizesByNetwork.equals(config.sizesByNetwork);
  }
}
