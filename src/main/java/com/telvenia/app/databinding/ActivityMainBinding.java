/*
 * Wraps the activity_main layout in typed references to its twenty children: text labels, status
 * dots, the custom AuroraWallView and SplashRevealView, an ExoPlayer PlayerView and a WebView.
 * inflate builds the tree and hands its root to bind. bind looks up each child by id in a fixed
 * order, then either returns a binding holding all of them or throws, naming the first id it could
 * not find. Callers attach getRoot and then drive the public fields directly; the binding keeps no
 * other state.
 */
package com.telvenia.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.exoplayer2.ui.PlayerView;
import com.telvenia.app.R;
import com.telvenia.app.ui.AuroraWallView;
import com.telvenia.app.ui.SplashRevealView;

public final class ActivityMainBinding implements ViewBinding {
  /**
   * Root of the inflated tree, returned by getRoot; bind requires it to be a FrameLayout.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final AuroraWallView auroraWallView;

  @NonNull
  public final TextView connectionStatus;

  /**
   * Declared as plain View, so any view type with this id satisfies the binding; the same holds
   * for glowRing, signalDot and signalPing.
   */
  @NonNull
  public final View connectionStatusDot;

  @NonNull
  public final TextView copyrightText;

  @NonNull
  public final View glowRing;

  @NonNull
  public final ImageView imageView;

  @NonNull
  public final TextView ipAddressText;

  @NonNull
  public final ImageView logoIcon;

  @NonNull
  public final LinearLayout mainTitleContainer;

  @NonNull
  public final TextView playbackStatusText;

  @NonNull
  public final TextView serverClockText;

  @NonNull
  public final View signalDot;

  @NonNull
  public final View signalPing;

  @NonNull
  public final SplashRevealView splashRevealView;

  @NonNull
  public final LinearLayout statusOverlay;

  @NonNull
  public final TextView statusText;

  @NonNull
  public final FrameLayout trialWatermarkOverlay;

  @NonNull
  public final TextView versionText;

  /**
   * PlayerView from ExoPlayer's UI module; the layout must declare this class or a subclass, or
   * the cast in bind fails.
   */
  @NonNull
  public final PlayerView videoPlayerView;

  @NonNull
  public final WebView webView;

  /**
   * Private and reached only from bind. Parameters follow the alphabetical order of their ids, and
   * the call in bind must match them position for position. Several parameters share a type, so a
   * swapped pair would still compile.
   */
  private ActivityMainBinding(@NonNull FrameLayout rootView, @NonNull AuroraWallView auroraWallView,
      @NonNull TextView connectionStatus, @NonNull View connectionStatusDot,
      @NonNull TextView copyrightText, @NonNull View glowRing, @NonNull ImageView imageView,
      @NonNull TextView ipAddressText, @NonNull ImageView logoIcon,
      @NonNull LinearLayout mainTitleContainer, @NonNull TextView playbackStatusText,
      @NonNull TextView serverClockText, @NonNull View signalDot, @NonNull View signalPing,
      @NonNull SplashRevealView splashRevealView, @NonNull LinearLayout statusOverlay,
      @NonNull TextView statusText, @NonNull FrameLayout trialWatermarkOverlay,
      @NonNull TextView versionText, @NonNull PlayerView videoPlayerView, @NonNull WebView webView) {
    this.rootView = rootView;
    this.auroraWallView = auroraWallView;
    this.connectionStatus = connectionStatus;
    this.connectionStatusDot = connectionStatusDot;
    this.copyrightText = copyrightText;
    this.glowRing = glowRing;
    this.imageView = imageView;
    this.ipAddressText = ipAddressText;
    this.logoIcon = logoIcon;
    this.mainTitleContainer = mainTitleContainer;
    this.playbackStatusText = playbackStatusText;
    this.serverClockText = serverClockText;
    this.signalDot = signalDot;
    this.signalPing = signalPing;
    this.splashRevealView = splashRevealView;
    this.statusOverlay = statusOverlay;
    this.statusText = statusText;
    this.trialWatermarkOverlay = trialWatermarkOverlay;
    this.versionText = versionText;
    this.videoPlayerView = videoPlayerView;
    this.webView = webView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflated unattached, with parent used only for layout parameters. When requested,
    // addView attaches the root once, which requires a non-null parent.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    int id;
    // Labeled block: every lookup first stores its id in id. A break therefore leaves id pointing
    // at the first missing child, and the remaining lookups are skipped.
    missingId: {
      id = R.id.auroraWallView;
      // The cast assumes the view with this id has the expected class; a different type in the
      // layout throws ClassCastException here instead of the missing-view error below.
      AuroraWallView auroraWallView = (AuroraWallView) ViewBindings.findChildViewById(rootView, id);
      if (auroraWallView == null) {
        break missingId;
      }

      id = R.id.connectionStatus;
      TextView connectionStatus = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (connectionStatus == null) {
        break missingId;
      }

      id = R.id.connectionStatusDot;
      // No cast for the plain View fields, so only absence can fail at this step.
      View connectionStatusDot = ViewBindings.findChildViewById(rootView, id);
      if (connectionStatusDot == null) {
        break missingId;
      }

      id = R.id.copyrightText;
      TextView copyrightText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (copyrightText == null) {
        break missingId;
      }

      id = R.id.glowRing;
      View glowRing = ViewBindings.findChildViewById(rootView, id);
      if (glowRing == null) {
        break missingId;
      }

      id = R.id.imageView;
      ImageView imageView = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (imageView == null) {
        break missingId;
      }

      id = R.id.ipAddressText;
      TextView ipAddressText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (ipAddressText == null) {
        break missingId;
      }

      id = R.id.logoIcon;
      ImageView logoIcon = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (logoIcon == null) {
        break missingId;
      }

      id = R.id.mainTitleContainer;
      LinearLayout mainTitleContainer = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (mainTitleContainer == null) {
        break missingId;
      }

      id = R.id.playbackStatusText;
      TextView playbackStatusText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (playbackStatusText == null) {
        break missingId;
      }

      id = R.id.serverClockText;
      TextView serverClockText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (serverClockText == null) {
        break missingId;
      }

      id = R.id.signalDot;
      View signalDot = ViewBindings.findChildViewById(rootView, id);
      if (signalDot == null) {
        break missingId;
      }

      id = R.id.signalPing;
      View signalPing = ViewBindings.findChildViewById(rootView, id);
      if (signalPing == null) {
        break missingId;
      }

      id = R.id.splashRevealView;
      SplashRevealView splashRevealView = (SplashRevealView) ViewBindings.findChildViewById(rootView, id);
      if (splashRevealView == null) {
        break missingId;
      }

      id = R.id.statusOverlay;
      LinearLayout statusOverlay = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (statusOverlay == null) {
        break missingId;
      }

      id = R.id.statusText;
      TextView statusText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (statusText == null) {
        break missingId;
      }

      id = R.id.trialWatermarkOverlay;
      FrameLayout trialWatermarkOverlay = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
      if (trialWatermarkOverlay == null) {
        break missingId;
      }

      id = R.id.versionText;
      TextView versionText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (versionText == null) {
        break missingId;
      }

      id = R.id.videoPlayerView;
      PlayerView videoPlayerView = (PlayerView) ViewBindings.findChildViewById(rootView, id);
      if (videoPlayerView == null) {
        break missingId;
      }

      id = R.id.webView;
      // webView is checked last, so a layout missing several children reports whichever comes
      // first in this order.
      WebView webView = (WebView) ViewBindings.findChildViewById(rootView, id);
      if (webView == null) {
        break missingId;
      }

      // Reached only after all twenty lookups return non-null; the arguments follow the
      // constructor's parameter order exactly.
      return new ActivityMainBinding((FrameLayout) rootView, auroraWallView, connectionStatus,
          connectionStatusDot, copyrightText, glowRing, imageView, ipAddressText, logoIcon,
          mainTitleContainer, playbackStatusText, serverClockText, signalDot, signalPing,
          splashRevealView, statusOverlay, statusText, trialWatermarkOverlay, versionText,
          videoPlayerView, webView);
    }
    // Turns the remembered integer id into its resource name, so a missing statusText is reported
    // by name instead of as a bare number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
