/*
 * Bundles account maps, a session and a token manager. The constructor sets only tokenManager, so
 * the public maps and the session start null.
 */
package com.teltario.remote.utility;

import java.util.Map;

public class AccountRegistry {
    
    public Map<String, AccountInfo> accountsByName;
    public Map<String, Integer> loginCounts;
    public AuthClient session;
    final ConnectionHelper tokenManager;
    
    public AccountRegistry(ConnectionHelper tokenManager){
        this.tokenManager = tokenManager;
    }
    
}
