/*
 * A TaskGroup built with the Yandex owner's type id and a file path, which also keeps the group
 * key that YandexIOTask.getGroupKey returns.
 */
package com.teltario.service.cloudstorage.dumgr;

import android.content.Context;

final class YandexTaskGroup extends TaskGroup {
  private String groupKey = null;
  final Yandex owner;

  public YandexTaskGroup(Yandex owner, Context context, String filePath, String groupKey) {
    super(context, owner.getTypeId(), filePath);
    this.owner = owner;
    this.groupKey = groupKey;
  }

  public String getKey() {
    return this.groupKey;
  }
}
