/*
 * Sends one "ai_summary" event through EventTracker, with the file's extension and the chosen
 * model's value as its two parameters.
 */
package b3;

import android.content.Context;

import com.teltario.filemanager.analytics.EventTracker;
import com.teltario.filemanager.service.TextExtractService;

import org.apache.commons.io.FilenameUtils;

import java.util.HashMap;
import java.util.Map;

/** Reports each summary that is started: the file's type and the model chosen. */
public final class Reporter {
    private Reporter() {
    }

    public static void report(Context context, String filePath, TextExtractService.ModelPreference modelPreference) {
        Map<String, String> params = new HashMap<String, String>();
        // getExtension gives the text after the last dot of the file name, or an empty string when
        // the name has none.
        params.put("file_type", FilenameUtils.getExtension(filePath));
        params.put("model", modelPreference.getValue());
        new EventTracker().trackEvent(context, "ai_summary", params);
    }
}
