/*
 * Reads Android system properties through reflection on android.os.SystemProperties. It resolves
 * the class and its methods once into static fields and falls back to the caller's default when
 * anything fails.
 */
package com.teltario.service.cloudstorage.dumgr;

import android.util.Log;

import java.lang.reflect.Method;

public class SystemPropertyHelper
{
  private static Class<?> propertiesClass = null;
  private static Method getMethod = null;
  private static Method getIntMethod = null;

  /**
   * Any failure is logged and def is returned, including a failed lookup that left getIntMethod
   * null.
   */
  public static int getSystemPropertyInt(String key, int def)
  {
    int value = def;
    initReflection();
    try
    {
      value = ((Integer)getIntMethod.invoke(propertiesClass, new Object[] { key, Integer.valueOf(def) })).intValue();
      Log.d("AsusSystemProperties.java", "value:" + value);
      return value;
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    return value;
  }

  public static boolean isDebuggable()
  {
    // True only when ro.debuggable reads exactly 1; an unreadable property counts as 0.
    return getSystemPropertyInt("ro.debuggable", 0) == 1;
  }

  // Looks up android.os.SystemProperties by reflection once.
  private static void initReflection()
  {
    try
    {
      if (propertiesClass == null)
      {
        propertiesClass = Class.forName("android.os.SystemProperties");
        getMethod = propertiesClass.getDeclaredMethod("get", new Class[] { String.class });
        getIntMethod = propertiesClass.getDeclaredMethod("getInt", new Class[] { String.class, Integer.TYPE });
      }
      return;
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }
}
