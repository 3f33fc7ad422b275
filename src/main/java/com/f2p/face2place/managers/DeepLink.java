package com.f2p.face2place.managers;

import com.f2p.face2place.classes.AutoUpdate;
import com.f2p.face2place.classes.DelegateControllers;
import com.f2p.face2place.classes.SocketConnection;

public class DeepLink {
  /**
   * At most one pending link. A newer one replaces a link that has not been sent.
   */
  public static String deepLink = null;

  /**
   * Сохраняет deep link и пытается сразу его отправить
   * */
  public static void getType(String type) {
    deepLink = type;
    // While AutoUpdate is paused, the link is only stored and a later check sends it.
    if (deepLink != null && !AutoUpdate.isPaused) check();
  }

  /**
   * Отправляет сохраненный deep link, если главное окно готово
   * */
  public static void check() {
    if (deepLink == null) return;
    // Sent only once AutoUpdate runs and the tab screen exists. Until then it stays pending.
    if (AutoUpdate.isStarted == false) return;
    if (DelegateControllers.tabController == null) return;
    // Отправляем deep link на сервер
    SocketConnection.getInstance().emit("deeplink", deepLink);
    // Cleared after sending, so each link goes out once.
    deepLink = null;
  }
}
