package unnamed;

import com.lorderix.se.BlueMath;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

/**
 * Writes a recent key history to its data file. The JSON is taken when the task is made, on the
 * caller's thread; the write runs later and is tried up to attempts times.
 */
public class SaveTask implements Runnable {
    private final int attempts;
    private final File file;
    private final String json;

    public SaveTask(int attempts, RecentHistory history) {
        this.attempts = attempts;
        this.file = history.dataFile;
        this.json = BlueMath.gson.toJson(history.data);
    }

    @Override
    public void run() {
        for (int i = 0; i < attempts; i++) {
            try (Writer writer = new FileWriter(file)) {
                writer.write(json);
                return;
            } catch (IOException e) {
                // tried again below, up to attempts
            }
        }
    }
}
