/*
 * Pairs a MsgObj with an integer type and treats two records as equal when their MsgObj keys and
 * types match.
 */
package com.teltario.remote.utility;

import com.teltario.service.cloudstorage.common.MsgObj;

public class MsgRecord {

    private MsgObj msgObj;

    private int type;

    public MsgRecord(MsgObj msgObj, int type) {
        this.msgObj = msgObj;
        this.type = type;
    }

    public MsgObj getMsgObj() {
        return this.msgObj;
    }

    public int getType() {
        return this.type;
    }

    @Override
    public boolean equals(Object obj) {

        if (this == obj) {
            return true;
        } else if (obj == null) {
            return false;
        } else if (getClass() != obj.getClass()) {
            return false;
        } else {
            MsgRecord other = (MsgRecord) obj;
            // A null key on either side makes the records unequal, so a record with a null key
            // equals only itself through the identity check.
            if (other.getMsgObj().getKey() == null || getMsgObj().getKey() == null) {
                return false;
            } else if (!other.getMsgObj().getKey().equals(getMsgObj().getKey())) {
                return false;
            } else if (type != other.type)
                return false;
            return true;
        }
    }

    @Override
    public int hashCode() {
        // Hashes on type alone, which stays consistent with equals because equal records share a
        // type; type 2 gives 33 whatever the key.
        return type + 31;
    }

}
