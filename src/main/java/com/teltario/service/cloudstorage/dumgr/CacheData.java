/*
 * Holds a cached file's path and the digest text expected for it, which Md5VerifyTask checks.
 */
package com.teltario.service.cloudstorage.dumgr;

public class CacheData {
    protected String cachePath;
    protected String cacheMd5;
}
