/*
 * Throttles telemetry events by launch source and hands them to an executor. logLatency sends one
 * event. recordAndReport gathers timings and, when allowed, sends one statistics event per key.
 * Both check shouldReport and update the shared lastReportTimes map, so a report by either holds
 * back the other for that launch source. logDefaultEvent and dispatchEvent skip that check.
 * logEvent fills the client info and passes the event to transport.
 */
package app.barcode;

import android.content.Context;
import android.content.res.Resources;
import android.os.SystemClock;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public final class LatencyReporter {

  private static com.google.android.gms.internal.mlkit_vision_barcode.t0_2<String> cachedLocaleTags;
  private final EventSender transport;
  private final String packageName;
  private final String appId;
  private final f6.n_2 versionProvider;
  /**
   * Holds the time of each launch source's last report, in elapsedRealtime milliseconds; a missing
   * entry lets the next report through.
   */
  private final Map<com.google.android.gms.internal.mlkit_vision_barcode.e5_2, Long> lastReportTimes = new HashMap();
  private final j4.g_2<String> modelNameTask;
  private final j4.g_2<String> languageTask;
  /**
   * Holds the timings gathered for each launch source since its last report. The entry stays while
   * throttled and is removed after a report.
   */
  private final Map<com.google.android.gms.internal.mlkit_vision_barcode.e5_2, com.google.android.gms.internal.mlkit_vision_barcode.v0_2<Object, Long>> pendingTimings = new HashMap();
  private final String modelName;

  public LatencyReporter(Context context, f6.n_2 versionProvider, EventSender transport, String modelName) {
    this.packageName = context.getPackageName();
    this.appId = f6.c_2.a(context);
    this.versionProvider = versionProvider;
    this.transport = transport;
    this.modelName = modelName;
    // Both tasks start here. resolveModelName and logEvent use a task's value only when its o() is
    // true, and otherwise compute it directly from modelName or versionProvider.
    modelNameTask = f6.g_2.a().b(new ModelNameSupplier(modelName));
    languageTask = f6.g_2.a().b(versionProvider::a);
  }

  public final void logLatency(LatencyEvent event, com.google.android.gms.internal.mlkit_vision_barcode.e5_2 launchSource) {
    long now = SystemClock.elapsedRealtime();
    // A throttled call returns without updating lastReportTimes, so the window always counts from
    // the last report that was actually dispatched.
    if (!shouldReport(launchSource, now, 30)) {
      return;
    }
    lastReportTimes.put(launchSource, now);
    dispatchEvent(event.toEvent(), launchSource, resolveModelName());
  }

  public final <K> void recordAndReport(K key, long elapsedTime, com.google.android.gms.internal.mlkit_vision_barcode.e5_2 launchSource, i6.c_2 configSupplier) {
    if (!pendingTimings.containsKey(launchSource)) {
      pendingTimings.put(launchSource, com.google.android.gms.internal.mlkit_vision_barcode.z_2.r());
    }
    com.google.android.gms.internal.mlkit_vision_barcode.v0_2<Object, Long> timings = pendingTimings.get(launchSource);
    // The value goes to timings before the throttle check, and the pendingTimings entry survives a
    // failed check for the next report.
    timings.b(key, elapsedTime);

    long now = SystemClock.elapsedRealtime();
    if (!shouldReport(launchSource, now, 30)) {
      return;
    }
    lastReportTimes.put(launchSource, now);

    for (Object k : timings.g()) {
      List<Long> values = timings.a(k);
      // Sorting comes first because percentile picks by index. The average uses long division, so
      // values 3, 4 and 4 give 11 / 3 = 3.
      Collections.sort(values);
      StatsBuilder statsBuilder = new StatsBuilder();
      long total = 0L;
      for (Long value : values) {
        total += value;
      }
      statsBuilder.setAverage(total / values.size());
      statsBuilder.setMax(percentile(values, 100));
      statsBuilder.setP75(percentile(values, 75));
      statsBuilder.setMedian(percentile(values, 50));
      statsBuilder.setP25(percentile(values, 25));
      statsBuilder.setMin(percentile(values, 0));
      DetectionMode stats = statsBuilder.build();
      EventEncoder event = configSupplier.a.k((LatencyKey) k, timings.a(k).size(), stats);
      dispatchEvent(event, launchSource, resolveModelName());
    }
    pendingTimings.remove(launchSource);
  }

  /**
   * Computes a nearest-rank percentile on an ascending list, with index = max(ceil(p/100 × n) − 1,
   * 0). For n = 4, p 75 gives index 2, p 50 gives 1, p 0 clamps −1 to 0, and p 100 gives 3. For n
   * = 5, p 50 gives ceil(2.5) − 1 = 2.
   */
  static long percentile(List<Long> sortedValues, double percentile) {
    double fraction = percentile / 100.0;
    double listLength = sortedValues.size();
    Double.isNaN(listLength);
    return sortedValues.get(Math.max((int) Math.ceil(fraction * listLength) - 1, 0)).longValue();
  }

  /**
   * Synchronized so concurrent first calls build one list; afterwards the cached list is returned
   * for the life of the process.
   */
  private static synchronized com.google.android.gms.internal.mlkit_vision_barcode.t0_2<String> getLocaleTags() {
    if (cachedLocaleTags != null) {
      return cachedLocaleTags;
    }
    z.b_2 localeList = z.a_2.a(Resources.getSystem().getConfiguration());
    com.google.android.gms.internal.mlkit_vision_barcode.q0_2<String> builder = new com.google.android.gms.internal.mlkit_vision_barcode.q0_2<>();
    for (int i = 0; i < localeList.d(); i++) {
      builder.e(f6.c_2.b(localeList.c(i)));
    }
    cachedLocaleTags = builder.g();
    return cachedLocaleTags;
  }

  // The interval argument is not used; reports are throttled to one every 30 seconds.
  private final boolean shouldReport(com.google.android.gms.internal.mlkit_vision_barcode.e5_2 launchSource, long currentTime, long interval) {
    if (lastReportTimes.get(launchSource) == null) {
      return true;
    }
    // For example, a last report at 10,000 ms allows a new one only from 40,001 ms, since a gap of
    // exactly 30,000 ms is not greater than the limit.
    return currentTime - lastReportTimes.get(launchSource) > TimeUnit.SECONDS.toMillis(30L);
  }

  private final String resolveModelName() {
    return modelNameTask.o() ? modelNameTask.l() : q3.e_2.a().b(modelName);
  }

  public final void logEvent(EventEncoder event, com.google.android.gms.internal.mlkit_vision_barcode.e5_2 launchSource, String language) {
    event.addExtension(launchSource);
    String category = event.getRegion();
    RequestBuilder clientInfoBuilder = new RequestBuilder();
    clientInfoBuilder.setName(packageName);
    clientInfoBuilder.setModel(appId);
    clientInfoBuilder.setLabels(getLocaleTags());
    clientInfoBuilder.setCacheable(Boolean.TRUE);
    clientInfoBuilder.setRegion(category);
    clientInfoBuilder.setLanguage(language);
    clientInfoBuilder.setSource(languageTask.o() ? languageTask.l() : versionProvider.a());
    clientInfoBuilder.setTimeoutMs(10);
    event.setClientInfo(clientInfoBuilder);
    transport.send(event);
  }

  public final void logDefaultEvent(EventEncoder event, com.google.android.gms.internal.mlkit_vision_barcode.e5_2 launchSource) {
    dispatchEvent(event, launchSource, resolveModelName());
  }

  public final void dispatchEvent(EventEncoder event, com.google.android.gms.internal.mlkit_vision_barcode.e5_2 launchSource, String language) {
    f6.g_2.d().execute(new ReportTask(this, event, launchSource, language, null));
  }
}
