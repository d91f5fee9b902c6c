// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.ui.popup;

import java.awt.Color;
import java.awt.Insets;

public interface BalloonBuilder {
  BalloonBuilder setFadeoutTime(long fadeoutTime);

  BalloonBuilder setContentInsets(Insets insets);

  BalloonBuilder setFillColor(Color color);

  BalloonBuilder setHideOnClickOutside(boolean hide);

  Balloon createBalloon();
}
