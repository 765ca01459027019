/*
 * Sends usage events through a logger created for "mlkit:vision". Any call within 30 minutes of
 * the time held in lastLogTime is skipped.
 */
package app.barcode;

import android.content.Context;
import android.os.SystemClock;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public final class ThrottledEventLogger {

    /**
     * A value of -1 means no time has been recorded yet, which lets the first call through.
     */
    private final AtomicLong lastLogTime;
    private final q3.m_2 usageLogger;

    // The pipeline argument is not used; the logger is always created for "mlkit:vision".
    ThrottledEventLogger(Context context, String pipeline) {
        this.lastLogTime = new AtomicLong(-1L);
        usageLogger = q3.l_2.b(context,
                q3.n_2.a().b("mlkit:vision").a());
    }

    public static ThrottledEventLogger create(Context context) {
        return new ThrottledEventLogger(context, "mlkit:vision");
    }

    public final synchronized void logUsage(int cached, int first, long waitTimeMs,
                                      long runTimeMs) {
        long now = SystemClock.elapsedRealtime();
        long lastLog = lastLogTime.get();
        // For example, with lastLog at 1,000,000 ms, a call at 2,800,000 ms is exactly 30 minutes
        // later and is skipped, while one at 2,800,001 ms logs.
        if (lastLog != -1L && now - lastLog <= TimeUnit.MINUTES.toMillis(30L)) {
            return;
        }
        q3.f_2 usage =
                new q3.f_2(cached, first, 0, waitTimeMs, runTimeMs, null, null, 0);
        q3.k_2 logEvent =
                new q3.k_2(0, Arrays.asList(usage));
        j4.g_2<Void> task = usageLogger.a(logEvent);
        // lastLogTime is set only in the callback given to task.d, using the time of the call;
        // until that callback runs, further calls are not held back.
        task.d(e -> lastLogTime.set(now));
    }
}
