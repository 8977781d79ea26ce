package unnamed;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Logs usage events; BlueMath sets analytics when the app starts.
 */
public final class AnalyticsLogger {
    public static FirebaseAnalytics analytics;

    private AnalyticsLogger() {
    }

    public static void logEvent(String name, long value, long count) {
        Bundle params = new Bundle();
        params.putLong("value", value);
        params.putLong("count", count);
        analytics.logEvent(name, params);
    }
}
