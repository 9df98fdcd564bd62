package com.fyber.fairbid.ads.rewarded;

import androidx.annotation.Nullable;

import com.fyber.fairbid.internal.Logger;

import java.util.Collections;
import java.util.Locale;
import java.util.Map;

/**
 * Options applied when showing a rewarded ad.
 */
public class RewardedOptions {

  private Map<String, String> customParameters;

  /**
   * Gets the custom parameters to show the ad with
   * @return the custom parameters to show the ad with
   * @see #setCustomParameters(Map)
   */
  public @Nullable Map<String, String> getCustomParameters() {
    // Null until setCustomParameters is called; afterwards an unmodifiable map, possibly empty.
    return customParameters;
  }

  /**
   * Sets the custom parameters to show the ad with.
   * If the map is null, an empty map is stored.
   * <p>
   * The number of characters allowed for the keys and values combined is 4096
   * <p>
   * If the count of characters is exceeded, all the custom parameters will be discarded
   * @param customParameters a map of string keys and string values to be sent to the impression
   */
  public void setCustomParameters(@Nullable Map<String, String> customParameters) {
    // Keys and values are counted together, and null keys or values count as zero.
    int charactersCount = 0;
    if (customParameters == null) {
      this.customParameters = Collections.emptyMap();
      return;
    }
    for (Map.Entry<String, String> parameter : customParameters.entrySet()) {
      charactersCount += (parameter.getKey() != null ? parameter.getKey().length() : 0);
      charactersCount += (parameter.getValue() != null ? parameter.getValue().length() : 0);
    }
    // The limit is inclusive: exactly 4096 characters is accepted, while 4097 discards every
    // parameter.
    if (charactersCount > 4096) {
      Logger.warn(String.format(Locale.US, "Custom parameters keys and values combined exceeded the limit of %d characters.",
        4096));
      this.customParameters = Collections.emptyMap();
      return;
    }
    // Wraps without copying, so later changes to the caller's map still show through and are not
    // checked against the limit.
    this.customParameters = Collections.unmodifiableMap(customParameters);
  }

}
