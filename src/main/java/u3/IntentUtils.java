package u3;

import android.content.Intent;

/** Intents to other apps. */
public final class IntentUtils {
    /** The chat bot app's model service. */
    public static final String CHAT_BOT_PACKAGE = "com.teltario.chatbot";
    public static final String CHAT_BOT_ACTION = "com.teltario.chatbot.action.BIND_CHAT_BOT_SERVICE";

    private IntentUtils() {
    }

    public static Intent createChatBotIntent() {
        return new Intent(CHAT_BOT_ACTION).setPackage(CHAT_BOT_PACKAGE);
    }
}
