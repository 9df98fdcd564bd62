package com.landetor.sdk;

/**
 * Callbacks from the SDK to the game.
 */
public interface LandeTorListener {
    /**
     * offer is null when the push names no held offer.
     */
    void onPushDelivered(SpecialOffer offer, String campaign, String title, String text);

    void onPurchaseVerified(String receiptId, String validationResult);

    void onConnected(boolean status);

    void onInitialized();

    void onSpecialOfferAppeared(SpecialOffer offer);

    void onSpecialOfferDisappeared(SpecialOffer offer);

    void onFutureSpecialOfferAppeared(SpecialOffer offer);

    void onAdLoaded();

    void onAdLoadFailed();

    void onAdClosed();

    /**
     * With a delayed answer set, the result is not used; the answer comes through
     * setDelayedExperimentStartAnswer.
     */
    boolean CanStartExperiment(Experiment experiment);

    /**
     * These names are called on every game's implementation, so renaming either one or changing
     * its capitals breaks existing games without any error from the SDK.
     */
    void OnExperimentEnded(Experiment experiment);
}
