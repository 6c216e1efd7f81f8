// Stand-in for the Live SDK's choice for an upload whose name is taken (the SDK is served by no
// registry): Rename has the server give the new file a free name.
package com.microsoft.live;

public enum OverwriteOption {
    Rename("ChooseNewName");

    final String query;

    OverwriteOption(String query) {
        this.query = query;
    }
}
