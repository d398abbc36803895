/*
 * Shows a status bar text widget whose label, tooltip and click action all come from the shared
 * Ghost object. The widget is its own presentation, and every value is recomputed on each call, so
 * nothing is cached here.
 */
package com.talrator.ui

import com.intellij.openapi.wm.StatusBar
import com.intellij.openapi.wm.StatusBarWidget
import com.intellij.util.Consumer
import java.awt.event.MouseEvent

/** Durum çubuğunda hayalet göstergesi: açık/kapalı + istatistik; tıklayınca aç/kapat. */
class GhostWidget : StatusBarWidget, StatusBarWidget.TextPresentation {
  override fun ID(): String = "MkizilAI.Ghost"
  override fun getPresentation(): StatusBarWidget.WidgetPresentation = this
  override fun install(statusBar: StatusBar) {}
  override fun dispose() {}
  /**
   * The disabled check comes first, so a disabled ghost that has a status shows " (kapalı)" and no
   * warning mark.
   */
  override fun getText(): String = "✨ Apex" + if (!Ghost.enabled()) " (kapalı)" else if (Ghost.status.isNotEmpty()) " ⚠" else ""
  override fun getAlignment(): Float = 0.5f
  override fun getTooltipText(): String =
      "Apex AI Code — Hayalet mod ${if (Ghost.enabled()) "AÇIK (Tab = kabul, Esc = vazgeç)" else "kapalı (tıkla, aç)"}" +
      (if (Ghost.enabled() && Ghost.status.isNotEmpty()) "\n⚠ ${Ghost.status}" else "") +
      "\n${Ghost.stats()}\nDeniz Kaya · Apache-2.0"

  override fun getClickConsumer(): Consumer<MouseEvent> = Consumer { Ghost.toggle() }
}
