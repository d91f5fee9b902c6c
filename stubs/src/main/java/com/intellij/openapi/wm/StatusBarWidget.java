// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.wm;

import com.intellij.openapi.Disposable;
import com.intellij.util.Consumer;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.Icon;
import javax.swing.border.EmptyBorder;
import java.awt.event.MouseEvent;

/** A part of the status bar, shown by its presentation or (a custom widget) by its own component. */
public interface StatusBarWidget extends Disposable {
  enum PlatformType { DEFAULT, MAC }

  @NotNull
  String ID();

  @Nullable
  WidgetPresentation getPresentation(@NotNull PlatformType type);

  void install(@NotNull StatusBar statusBar);

  interface WidgetPresentation {
    @Nullable
    String getTooltipText();

    @Nullable
    Consumer<MouseEvent> getClickConsumer();
  }

  interface TextPresentation extends WidgetPresentation {
    @NotNull
    String getText();

    @NotNull
    String getMaxPossibleText();

    float getAlignment();
  }

  interface IconPresentation extends WidgetPresentation {
    @Nullable
    Icon getIcon();
  }

  class WidgetBorder extends EmptyBorder {
    public static final WidgetBorder INSTANCE = new WidgetBorder();

    public WidgetBorder() {
      super(0, 4, 0, 4);
    }
  }
}
