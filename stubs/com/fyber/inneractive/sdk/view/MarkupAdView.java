// Stand-in for the ad SDK's banner ad view (com.fyber.inneractive.sdk), which renders an exchange
// ad's markup. This one shows the markup as text, reports the impression once it is first on
// screen, and reports clicks.
package com.fyber.inneractive.sdk.view;

import android.content.Context;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

public final class MarkupAdView extends TextView {

  /**
   * Told when the ad is first seen and when it is clicked.
   */
  public interface Listener {
    void onAdImpression();

    void onAdClicked();
  }

  private Listener listener;
  private boolean impressed;

  public MarkupAdView(Context context, String markup, Listener listener) {
    super(context);
    this.listener = listener;
    setText(Html.fromHtml(markup, Html.FROM_HTML_MODE_LEGACY));
    setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (MarkupAdView.this.listener != null) {
          MarkupAdView.this.listener.onAdClicked();
        }
      }
    });
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    if (!impressed) {
      impressed = true;
      // Reported once the view has had its first layout pass.
      post(new Runnable() {
        @Override
        public void run() {
          if (listener != null) {
            listener.onAdImpression();
          }
        }
      });
    }
  }

  /**
   * No callback comes after this.
   */
  public void destroy() {
    listener = null;
  }
}
