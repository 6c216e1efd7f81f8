/*
 * Orders maps by their "simpleName" entry with String.compareTo, which compares by character code,
 * so "Zed" sorts before "apple". Both maps must hold the key.
 */
package com.teltario.filemanager.utility;

import java.util.Comparator;
import java.util.HashMap;

final class SimpleNameComparator implements Comparator<HashMap<String, String>> {

    public int compare(HashMap<String, String> object1, HashMap<String, String> object2) {
          return compareBySimpleName(object1, object2);
    }

    public int compareBySimpleName(HashMap<String, String> object1, HashMap<String, String> object2) {
        String simplenameA = object1.get("simpleName");
        String simplenameB = object2.get("simpleName");
        return simplenameA.compareTo(simplenameB);
    }
}
