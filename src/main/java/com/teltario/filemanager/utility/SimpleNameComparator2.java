/*
 * Same ordering as SimpleNameComparator: maps compare by their "simpleName" values, so "b"
 * precedes "c" and uppercase precedes lowercase. A missing entry throws NullPointerException.
 */
package com.teltario.filemanager.utility;

import java.util.Comparator;
import java.util.HashMap;

final class SimpleNameComparator2 implements Comparator<HashMap<String, String>> {

    public int compare(HashMap<String, String> object1, HashMap<String, String> object2) {
          return compareBySimpleName(object1, object2);
    }

    public int compareBySimpleName(HashMap<String, String> object1, HashMap<String, String> object2) {
        String simplenameA = object1.get("simpleName");
        String simplenameB = object2.get("simpleName");
        return simplenameA.compareTo(simplenameB);
    }
}
