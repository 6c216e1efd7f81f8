/*
 * Declares an empty package-private class with no members.
 */
package com.teltario.service.cloudstorage.dataprovider.util;

class EmptyHolder {
}
