package com.teltario.filemanager.activity

/**
 * Holds no state, so one instance can serve any number of calls.
 */
class FlagOrCollector {
    // True when either of the two flags is set
    suspend fun combine(f1: Boolean, f2: Boolean): Boolean = f1 || f2
}
