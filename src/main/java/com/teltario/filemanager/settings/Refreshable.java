/*
 * Declares a single no-argument refresh() callback for implementers.
 */
package com.teltario.filemanager.settings;

public interface Refreshable
{
  public void refresh();
}
