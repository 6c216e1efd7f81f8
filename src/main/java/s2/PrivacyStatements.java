/*
 * Keeps the consent page's privacy statement as a string resource id, and build reads its text
 * from the Context it is given on each call.
 */
package s2;

import android.content.Context;

import com.teltario.filemanager.R;

/** The privacy statements that the AI summary's consent page shows. */
public final class PrivacyStatements {
    public static final Statement main = new Statement(R.string.ai_summary_privacy_statement);

    private PrivacyStatements() {
    }

    public static final class Statement {
        private final int textResId;

        Statement(int textResId) {
            this.textResId = textResId;
        }

        public CharSequence build(Context context) {
            // getText keeps any styling in the resource, which a plain String would lose.
            return context.getText(textResId);
        }
    }
}
