/*
 * Click handler for the invite screen's three buttons. Each known button id starts one sharing
 * route through InviteSharer and then logs a matching "menu_item" analytics event through
 * GATracker. A click from any other view id matches no case and does nothing.
 */
package com.teltario.filemanager.activity;

import android.view.View;

import com.teltario.filemanager.R;
import com.teltario.filemanager.utility.GATracker;
import com.teltario.filemanager.utility.InviteSharer;

class InviteClickListener implements android.view.View.OnClickListener  {

    final FileManagerInviteActivity activity;

    InviteClickListener(FileManagerInviteActivity activity) {
        super();
        this.activity = activity;
    }

    public void onClick(View view) {
        switch (view.getId())
        {
        case R.id.activity_filemanager_invite_google: {
            InviteSharer.inviteWithGoogle(activity, 1000);
            GATracker.sendEvents(activity, "menu_item", "invite_google", null, null);
            return;
        }
        case R.id.activity_filemanager_invite_fb: {
            InviteSharer.inviteWithFacebook(activity);
            GATracker.sendEvents(activity, "menu_item", "invite_fb", null, null);
            return;
        }
        case R.id.activity_filemanager_invite_more: {
            InviteSharer.tellFriends(activity, "");
            GATracker.sendEvents(activity, "menu_item", "tell_friends", null, null);
            return;
        }
        }
    }
}
