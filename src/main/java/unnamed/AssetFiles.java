/*
 * Reads a whole text asset as UTF-8 into a StringBuilder through one static method that holds no
 * state.
 */
package unnamed;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public final class AssetFiles {
    private AssetFiles() {
    }

    /** The asset's text, or null when it can't be read. */
    public static StringBuilder read(Context context, String path) {
        StringBuilder text = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                context.getAssets().open(path), StandardCharsets.UTF_8))) {
            char[] buffer = new char[4096];
            // read returns -1 at end of stream, so the loop stops there; each chunk is appended
            // only up to the count actually read.
            for (int n; (n = reader.read(buffer)) > 0; ) {
                text.append(buffer, 0, n);
            }
            return text;
        } catch (IOException e) {
            // A failure when opening or partway through reading drops any text already gathered.
            return null;
        }
    }
}
