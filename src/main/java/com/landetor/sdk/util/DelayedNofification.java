/*
 * Plain mutable holder with public fields: empty strings by default, null offer.
 */
package com.landetor.sdk.util;

import com.landetor.sdk.SpecialOffer;

public class DelayedNofification {
    public String camp = "";
    public String messasge = "";
    public String title = "";
    public SpecialOffer offer = null;

    public DelayedNofification(){

    }
}
