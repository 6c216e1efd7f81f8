/*
 * A Vector whose add(Object) returns false for an element already present by equals.
 */
package com.teltario.filemanager.samba.c;

import java.util.Vector;

public class UniqueVector extends Vector
{
  @Override
  public boolean add(Object object)
  {
    if (indexOf(object) >= 0)
      return false;
    return super.add(object);
  }
}
