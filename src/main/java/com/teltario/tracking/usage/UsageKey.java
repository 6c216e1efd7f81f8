/*
 * Identifies one counted file action for UsageTracker's per-session tally. Equality and hash use
 * only the action, so two keys with the same action share one counter. The name field stays
 * WebPage and detail stays null, since nothing shown sets them.
 */
package com.teltario.tracking.usage;

public class UsageKey {
    private String name = "WebPage";
    private String detail = null;
    private FileAction action;

    /**
     * action must be non-null before the key goes into a map, because hashCode calls a method on
     * it.
     */
    public UsageKey(FileAction action){
        this.action = action;
    }

    public String getName() {
        return name;
    }

    public FileAction getAction(){
        return action;
    }

    public String getDetail(){
        return detail;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof UsageKey)) return false;

        UsageKey usageKey = (UsageKey) o;
        // name and detail are left out of the comparison, so they cannot split counts.
        return action == usageKey.action;
    }

    @Override
    public int hashCode() {
        return action.hashCode();
    }
}
