package com.teltario.service.cloudstorage.dumgr;

import android.content.Context;

/**
 * Task group for the Yandex service. It keeps its own key, returned by getKey, apart from the
 * string handed to TaskGroup.
 */
final class YandexTaskGroup extends TaskGroup {
  private String groupKey = null;
  final Yandex owner;

  public YandexTaskGroup(Yandex paramYandex, Context paramContext, String paramString1, String paramString2) {
    super(paramContext, paramYandex.getTypeId(), paramString1);
    this.owner = paramYandex;
    this.groupKey = paramString2;
  }

  public String getKey() {
    return this.groupKey;
  }
}
