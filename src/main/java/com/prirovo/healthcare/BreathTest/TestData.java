/*
 * Collects the raw sensor readings of one breath test, finds the point where the test starts, and
 * turns the readings into H2 and CH4 ppm estimates and a 0 to 100 score. Readings arrive through
 * addReading; checkTrigger, setTriggerSecond or the device base readings fix the split between
 * base and rising readings that most feature getters depend on. calculateResults reads calibration
 * values from the default SharedPreferences, runs several spline methods, a weighted blend and an
 * evaluator pipeline, then picks one H2 and one CH4 value by a fixed priority and caches a
 * TestScore. buildTestResult runs that step once and packs the Test, Reading and MetaData rows.
 */
package com.prirovo.healthcare.BreathTest;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.Pair;

import com.prirovo.healthcare.AppUtils;
import com.prirovo.healthcare.DataTypes.Device;
import com.prirovo.healthcare.DataTypes.FeatureValue;
import com.prirovo.healthcare.DataTypes.JsonResponses.MultisplineJSON.H2A21Response.H2A21WeightResponse;
import com.prirovo.healthcare.DataTypes.MetaData;
import com.prirovo.healthcare.DataTypes.Reading;
import com.prirovo.healthcare.DataTypes.Test;
import com.prirovo.healthcare.DataTypes.TestTrigger;

import d4.CubicSpline;

import kotlin.Triple;

import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import l4.DataStore;
import l4.FeatureStore;

import org.apache.commons.math3.stat.regression.SimpleRegression;
import org.dmg.pmml.FieldName;
import org.jpmml.evaluator.FieldValue;

import kotlin.math.MathKt;

import kotlin.ranges.RangesKt;

import v4.FeatureKey;
import v4.ModelInputs;

import w4.EvaluatorPipeline;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

/*
Run a single test in A2 and the local calculations
 */
public final class TestData implements ModelInputs.FeatureSource {

    private final boolean fromHistory;
    /**
     * Holds the secs_elapsed of the newest reading, not its value, so it is the elapsed test time;
     * -1 until addReading is first called.
     */
    private float lastReading = -1;
    private final String firmwareVersion;

    private final Float ratioThreshold;
    private final boolean usesNewModel;
    /**
     * Starts true and is only changed through setValid; exported as 1 or 0 in the Test row.
     */
    private boolean valid = true;

    /**
     * Computed once and cached in h2Trigger, so preference changes after the first call have no
     * effect on this object. Ensemble example: s1_h2_50 = 400, stored lfab = 100 and fraction 0.1
     * give (400 - 100) * 0.1 = 30. Otherwise 2% of the 50 ppm span over zero gas is used: s1_h2_50
     * = 400 and s1_zero_gas = 100 give 6.
     */
    private float getH2Trigger() {
        if (h2Trigger == null) {
            if (ensemble) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppUtils.getAppContext());

                // The -1 default when the key is missing also fails the positive test, so the
                // zero-gas value and then the 10 ppm value are tried in turn.
                float lfab = prefs.getFloat("H2 A2.1 lfab_s1", -1f);
                if (lfab <= 0) lfab = device.s1_zero_gas;
                if (lfab <= 0) lfab = device.s1_h2_10; //fall back to 10 ppm reading if no values
                float s1_trigger_fraction = prefs.getFloat("H2 A2.1 trigger s1", 0.1f);
                h2Trigger = (device.s1_h2_50 - lfab) * s1_trigger_fraction;
            } else {
                h2Trigger = (device.s1_h2_50 - device.s1_zero_gas) * 0.02f;
            }
            Log.d("TestData", "Calculated A2 H2 Trigger: " + h2Trigger);
        }
        return h2Trigger;
    }
    private boolean saturated;

    /**
     * Cached like the H2 trigger: 5% of the span between the 50 ppm CH4 point and zero gas of the
     * second sensor, for example (600 - 100) * 0.05 = 25.
     */
    private float getCh4Trigger() {
        if (ch4Trigger == null) {
            ch4Trigger = (device.s2_ch4_50 - device.s2_zero_gas) * 0.05f;
            Log.d("TestData", "Calculated A2 CH4 Trigger: " + ch4Trigger);
        }
        return ch4Trigger;
    }

    public boolean isH2Unavailable() {
        return h2Unavailable;
    }

    /**
     * Set by calculateResults when no H2 estimate can be found, or on gen2 when no CH4 estimate
     * can be found either; exported as 1 or 0.
     */
    private boolean h2Unavailable;

    public boolean isSaturated() {
        return saturated;
    }

    public boolean isValid() {
        return valid;
    }

    public boolean usesNewModel() {
        return usesNewModel;
    }

    /**
     * Selects reading type 24 instead of type 1 as the H2 channel in metadata and
     * calculateResults, routes H2 through calculateH2A21, and makes detectSaturation report false.
     */
    private final boolean ensemble;
    /**
     * Switches reading type numbers (7, 8, 11, 6 instead of 2, 3, 4, 5), the rate-of-change and
     * recent-reading logic, saturation detection, and makes buildReadings keep readings from
     * before the trigger window.
     */
    private final boolean gen2;
    /**
     * Fraction of the 10 to 50 ppm span of the first sensor that a type-1 rise must exceed for
     * checkTrigger to fire.
     */
    private float triggerFraction;

    public void setCh4Skipped(boolean ch4Skipped) {
        this.ch4Skipped = ch4Skipped;
    }

    public boolean isCh4Skipped() {
        return ch4Skipped;
    }

    private boolean ch4Skipped;

    private final int sessionId;

    /**
     * Values stored here by reading type take precedence in getBaseReading over anything found in
     * the readings list.
     */
    public void setDeviceBaseReading(HashMap<Integer, Float> deviceBaseReading) {
        this.deviceBaseReading = deviceBaseReading;
    }

    public int getTriggerSecond() {
        return triggerSecond;
    }

    public float getLastReading() {
        return lastReading;
    }

    public long getTestCreatedOn() {
        return testCreatedOn;
    }

    /**
     * Empty by default, which makes getBaseReading search the readings and makes
     * isBaseReadingEmpty return true.
     */
    private HashMap<Integer, Float> deviceBaseReading = new HashMap<>();
    /*
    Const device data
     */
    private final Device device;

    /*
    History data
     */
    private Long testId;
    private final long testCreatedOn;
    /**
     * Subtracted from the stored test count in calculateResults (null counts as 0) and exported as
     * -1 when null.
     */
    private Integer startOffset;

    //Adjust
    private Float ch4Trigger;
    /**
     * Both triggers stay null until their getter first runs and are then reused for the rest of
     * the test.
     */
    private Float h2Trigger;
    /**
     * Null until calculateResults finishes; hasScore and buildTestResult use that to decide
     * whether to compute.
     */
    private TestScore score;

    //Calculate
    private float startReading = -1;
    /**
     * Holds a readingId, which is an index into readings, not a time in seconds. While it is -1 no
     * reading passes the "at or before trigger" filters, so base lookups fall back to the first
     * reading, and every reading passes the "after trigger" filters.
     */
    private int triggerSecond = -1;

    /**
     * Exported unchanged in metadata; -1 until setMaxReading is called.
     */
    private float maxReading = -1;

    /**
     * Set only through recordTimeRange and exported as -1 when never recorded.
     */
    private Integer minTime;
    private Integer maxTime;
    //Get
    private List<TestTrigger> triggers = new ArrayList<>();

    public Device getDevice() {
        return device;
    }

    public float getStartReading() {
        return startReading;
    }

    public void setStartReading(float startReading) {
        this.startReading = startReading;
    }

    public void setH2Unavailable(boolean h2Unavailable) {
        this.h2Unavailable = h2Unavailable;
    }

    public void setTriggerSecond(int triggerSecond) {
        this.triggerSecond = triggerSecond;
    }

    public void setMaxReading(float maxReading) {
        this.maxReading = maxReading;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public Float getRatioThreshold() {
        return ratioThreshold;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public Integer getStartOffset() {
        return startOffset;
    }

    //Build
    public TestData(int sessionId,
                    Device device,
                    long testCreatedOn,
                    Long testId,
                    Integer startOffset,
                    boolean fromHistory,
                    boolean gen2,
                    boolean ensemble,
                    String firmwareVersion,
                    EvaluatorPipeline evaluator,
                    float triggerFraction,
                    Float ratioThreshold,
                    boolean usesNewModel) {
        // The evaluator may be null here; runModel then tries to load one itself and keeps it in
        // the field for later calls.
        this.sessionId = sessionId;
        this.device = device;
        this.testCreatedOn = testCreatedOn;
        this.testId = testId;
        this.startOffset = startOffset;
        this.fromHistory = fromHistory;
        this.gen2 = gen2;
        this.ensemble = ensemble;
        this.firmwareVersion = firmwareVersion;
        this.evaluator = evaluator;
        this.triggerFraction = triggerFraction;
        this.ratioThreshold = ratioThreshold;
        this.usesNewModel = usesNewModel;
    }

    //Adjust during the test
    public boolean hasAnomaly() {
        return hasAnomaly;
    }

    /**
     * Only read by hasAnomaly and exported as 1 or 0 in the Test row.
     */
    private boolean hasAnomaly;

    //Calculate during the test
    public int getSessionId() {
        return sessionId;
    }

    public boolean isFromHistory() {
        return fromHistory;
    }
    public boolean isGen2() {
        return gen2;
    }
    public boolean isBaseReadingEmpty() {
        return deviceBaseReading.isEmpty();
    }

    /**
     * Immutable record of one sample. readingId is the position in the readings list at insertion,
     * so ids are dense and in arrival order, which the trigger comparisons in the getters rely on.
     */
    public static final class RawReading {
        public int getReadingId() {
            return readingId;
        }

        public int getReadingType() {
            return readingType;
        }

        public float getReadingValue() {
            return readingValue;
        }

        private final int readingId;
        private final int readingType;
        private final float readingValue;
        private final float secElapsed;
        public float getSecElapsed() {
            return secElapsed;
        }


        public RawReading(int readingId,
                   int readingType,
                   float readingValue,
                   float secElapsed) {
            this.readingId = readingId;
            this.readingType = readingType;
            this.readingValue = readingValue;
            this.secElapsed = secElapsed;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof RawReading)) return false;
            RawReading other = (RawReading) o;
            return readingId == other.readingId
                    && readingType == other.readingType
                    && Float.compare(readingValue, other.readingValue) == 0
                    && Float.compare(secElapsed, other.secElapsed) == 0;
        }

        @Override
        public int hashCode() {
            // Uses floatToIntBits so that hashing agrees with the Float.compare checks in equals,
            // including NaN and signed zero.
            return ((readingId * 31 + readingType) * 31 + Float.floatToIntBits(readingValue)) * 31 + Float.floatToIntBits(secElapsed);
        }

        @Override
        public String toString() {
            return "RawReading(readingId=" + readingId + ", readingType=" + readingType + ", readingValue=" + readingValue
                    + ", secElapsed=" + secElapsed + ")";
        }
    }

    /**
     * Immutable bundle of every estimate from calculateResults. The nullable Double fields are
     * null when that method did not run or lacked its calibration values; h2PPM is primitive and
     * carries -1 when no H2 estimate was found.
     */
    public static final class TestScore {
        public float getFScore() {
            return fScore;
        }

        public float getFScoreCH4() {
            return fScoreCH4;
        }

        public float getFScoreH2() {
            return fScoreH2;
        }

        private final float fScore;
        private final float fScoreH2;
        private final float fScoreCH4;
        private final double h2PPM;
        private final Double ch4PPM;
        private final Double h2PPMNoABC;
        private final Double h2PPMWithABC;
        private final Double ch4SplinePPM;
        private final Double h2PPMModel;
        private final Double ch4PPMModel;
        private final Double h2Multispline;
        private final Double h2MultisplineV2;
        private final Double h2SplineModel;
        private final Double h2MultisplineLog;
        private final Double h2ResistanceRatio;
        private final Double h2BAFRatio;
        private final Double h2MixedWeight;
        private final Double ch4Multispline;
        private final Double ch4MultisplineAdj;

        public Double getCh4Multispline() {
            return ch4Multispline;
        }

        public Double getCh4MultisplineAdj() {
            return ch4MultisplineAdj;
        }


        public Double getCh4PPM() {
            return ch4PPM;
        }

        public Double getCh4PPMModel() {
            return ch4PPMModel;
        }

        public Double getCh4SplinePPM() {
            return ch4SplinePPM;
        }

        public TestScore(float fScore, float fScoreH2, float fScoreCH4, double h2PPM, Double ch4PPM, Double h2PPMNoABC, Double h2PPMWithABC, Double ch4SplinePPM, Double h2PPMModel, Double ch4PPMModel,
                         Double h2Multispline, Double h2MultisplineV2, Double h2SplineModel, Double h2MultisplineLog, Double h2ResistanceRatio, Double h2BAFRatio, Double h2MixedWeight, Double ch4Multispline,
                         Double ch4MultisplineAdj) {
            this.fScore = fScore;
            this.fScoreH2 = fScoreH2;
            this.fScoreCH4 = fScoreCH4;
            this.h2PPM = h2PPM;
            this.ch4PPM = ch4PPM;
            this.h2PPMNoABC = h2PPMNoABC;
            this.h2PPMWithABC = h2PPMWithABC;
            this.ch4SplinePPM = ch4SplinePPM;
            this.h2PPMModel = h2PPMModel;
            this.ch4PPMModel = ch4PPMModel;
            this.h2Multispline = h2Multispline;
            this.h2MultisplineV2 = h2MultisplineV2;
            this.h2SplineModel = h2SplineModel;
            this.h2MultisplineLog = h2MultisplineLog;
            this.h2ResistanceRatio = h2ResistanceRatio;
            this.h2BAFRatio = h2BAFRatio;
            this.h2MixedWeight = h2MixedWeight;
            this.ch4Multispline = ch4Multispline;
            this.ch4MultisplineAdj = ch4MultisplineAdj;
        }

        public Double getH2BAFRatio() {
            return h2BAFRatio;
        }

        public Double getH2MixedWeight() {
            return h2MixedWeight;
        }

        public Double getH2Multispline() {
            return h2Multispline;
        }

        public Double getH2MultisplineLog() {
            return h2MultisplineLog;
        }

        public Double getH2MultisplineV2() {
            return h2MultisplineV2;
        }

        public double getH2PPM() {
            return h2PPM;
        }

        public Double getH2PPMModel() {
            return h2PPMModel;
        }

        public Double getH2PPMNoABC() {
            return h2PPMNoABC;
        }

        public Double getH2PPMWithABC() {
            return h2PPMWithABC;
        }

        public Double getH2ResistanceRatio() {
            return h2ResistanceRatio;
        }

        public Double getH2SplineModel() {
            return h2SplineModel;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof TestScore)) return false;
            TestScore other = (TestScore) o;
            return Float.compare(fScore, other.fScore) == 0
                    && Float.compare(fScoreH2, other.fScoreH2) == 0
                    && Float.compare(fScoreCH4, other.fScoreCH4) == 0
                    && Double.compare(h2PPM, other.h2PPM) == 0
                    && Objects.equals(ch4PPM, other.ch4PPM)
                    && Objects.equals(h2PPMNoABC, other.h2PPMNoABC)
                    && Objects.equals(h2PPMWithABC, other.h2PPMWithABC)
                    && Objects.equals(ch4SplinePPM, other.ch4SplinePPM)
                    && Objects.equals(h2PPMModel, other.h2PPMModel)
                    && Objects.equals(ch4PPMModel, other.ch4PPMModel)
                    && Objects.equals(h2Multispline, other.h2Multispline)
                    && Objects.equals(h2MultisplineV2, other.h2MultisplineV2)
                    && Objects.equals(h2SplineModel, other.h2SplineModel)
                    && Objects.equals(h2MultisplineLog, other.h2MultisplineLog)
                    && Objects.equals(h2ResistanceRatio, other.h2ResistanceRatio)
                    && Objects.equals(h2BAFRatio, other.h2BAFRatio)
                    && Objects.equals(h2MixedWeight, other.h2MixedWeight)
                    && Objects.equals(ch4Multispline, other.ch4Multispline)
                    && Objects.equals(ch4MultisplineAdj, other.ch4MultisplineAdj);
        }

        @Override
        public int hashCode() {
            int result = ((Float.floatToIntBits(fScore) * 31 + Float.floatToIntBits(fScoreH2)) * 31 + Float.floatToIntBits(fScoreCH4)) * 31
                    + Double.hashCode(h2PPM);
            result = result * 31 + Objects.hashCode(ch4PPM);
            result = result * 31 + Objects.hashCode(h2PPMNoABC);
            result = result * 31 + Objects.hashCode(h2PPMWithABC);
            result = result * 31 + Objects.hashCode(ch4SplinePPM);
            result = result * 31 + Objects.hashCode(h2PPMModel);
            result = result * 31 + Objects.hashCode(ch4PPMModel);
            result = result * 31 + Objects.hashCode(h2Multispline);
            result = result * 31 + Objects.hashCode(h2MultisplineV2);
            result = result * 31 + Objects.hashCode(h2SplineModel);
            result = result * 31 + Objects.hashCode(h2MultisplineLog);
            result = result * 31 + Objects.hashCode(h2ResistanceRatio);
            result = result * 31 + Objects.hashCode(h2BAFRatio);
            result = result * 31 + Objects.hashCode(h2MixedWeight);
            result = result * 31 + Objects.hashCode(ch4Multispline);
            return result * 31 + Objects.hashCode(ch4MultisplineAdj);
        }

        @Override
        public String toString() {
            return "TestScore(fScore=" + fScore + ", fScoreH2=" + fScoreH2 + ", fScoreCH4=" + fScoreCH4 + ", h2PPM=" + h2PPM + ", ch4PPM=" + ch4PPM
                    + ", h2PPMNoABC=" + h2PPMNoABC + ", h2PPMWithABC=" + h2PPMWithABC + ", ch4SplinePPM=" + ch4SplinePPM + ", h2PPMModel=" + h2PPMModel
                    + ", ch4PPMModel=" + ch4PPMModel + ", h2Multispline=" + h2Multispline + ", h2MultisplineV2=" + h2MultisplineV2 + ", h2SplineModel=" + h2SplineModel
                    + ", h2MultisplineLog=" + h2MultisplineLog + ", h2ResistanceRatio=" + h2ResistanceRatio + ", h2BAFRatio=" + h2BAFRatio + ", h2MixedWeight="
                    + h2MixedWeight + ", ch4Multispline=" + ch4Multispline + ", ch4MultisplineAdj=" + ch4MultisplineAdj + ")";
        }
    }

    /*
    Data extraction when pushing an individual reading
     */
    public void addReading(int reading_type, float reading_value, float secs_elapsed) {
        // The id is the list size before the add, so the first reading gets id 0, the next 1, and
        // so on. lastReading tracks elapsed seconds so the Test row can report the test length.
        readings.add(new RawReading(readings.size(), reading_type, reading_value, secs_elapsed));
        lastReading = secs_elapsed;
    }

    /*
    Extract test suitable data
     */
    public Triple<Test, List<Reading>, MetaData> buildTestResult() {
        // The score is computed only on the first call; later calls reuse it, so readings added
        // after that do not change the exported score.
        if (!hasScore()) calculateResults();
        TestScore score = this.score;
        if (score == null) return null;
        Log.d("TestData", "Test score calculated: " + score);
        // Every nullable estimate is exported as -1.0 and every flag as 1 or 0, so the Test row
        // never holds null for these columns.
        Test test = new Test(getSessionId(),
                getTestId() == null ? -1L : getTestId(),
                getTestCreatedOn(),
                getLastReading(),
                getStartOffset() == null ? -1 : getStartOffset(),
                getDevice().device_id,
                "Android",
                "v1.6.7",
                getFirmwareVersion(),
                "",
                "",
                score.getFScore(),
                score.getFScoreH2(),
                score.getFScoreCH4(),
                isFromHistory() ? 1 : 0,
                isH2Unavailable() ? 1 : 0,
                isSaturated() ? 1 : 0,
                isCh4Skipped() ? 1 : 0,
                score.getH2PPMNoABC() == null ? -1.0 : score.getH2PPMNoABC(),
                score.getH2PPMWithABC() == null ? -1.0 : score.getH2PPMWithABC(),
                score.getCh4SplinePPM() == null ? -1.0 : score.getCh4SplinePPM(),
                score.getH2PPMModel() == null ? -1.0 : score.getH2PPMModel(),
                score.getCh4PPMModel() == null ? -1.0 : score.getCh4PPMModel(),
                score.getH2Multispline() == null ? -1.0 : score.getH2Multispline(),
                score.getH2MultisplineV2() == null ? -1.0 : score.getH2MultisplineV2(),
                score.getH2SplineModel() == null ? -1.0 : score.getH2SplineModel(),
                score.getH2MultisplineLog() == null ? -1.0 : score.getH2MultisplineLog(),
                score.getH2ResistanceRatio() == null ? -1.0 : score.getH2ResistanceRatio(),
                score.getH2BAFRatio() == null ? -1.0 : score.getH2BAFRatio(),
                score.getH2MixedWeight() == null ? -1.0 : score.getH2MixedWeight(),
                score.getCh4Multispline() == null ? -1.0 : score.getCh4Multispline(),
                score.getCh4MultisplineAdj() == null ? -1.0 : score.getCh4MultisplineAdj(),
                3,
                getDevice().device_gen_id,
                score.getH2PPM(),
                score.getCh4PPM() == null ? -1.0 : score.getCh4PPM(),
                getRatioThreshold() == null ? -1f : getRatioThreshold(),
                usesNewModel() ? 1 : 0,
                hasAnomaly() ? 1 : 0,
                isValid() ? 1 : 0
        );
        // Readings and metadata are built after the score, so the triggerSecond and base readings
        // they use are the same ones the score used.
        List<Reading> readingList = buildReadings();
        MetaData metaData = buildMetaData();
        return new Triple<>(test, readingList, metaData);
    }

    /*
    Extract readings suitable for PUTTING in the DB
     */
    public List<Reading> buildReadings() {
        // Ids are renumbered by test_data.size(), so exported rows are contiguous even after
        // filtering; the timestamp is testCreatedOn plus elapsed seconds in milliseconds,
        // truncated, so 2.5 s adds 2500 ms.
        List<Reading> test_data = new ArrayList<>();
        for (RawReading r : readings) {
            // On gen1 only readings from 50 ids before the trigger onward are kept: triggerSecond
            // 120 keeps ids 71 and up, and triggerSecond -1 keeps every id because each is above
            // -51. Gen2 keeps all.
            if (gen2 || r.readingId > triggerSecond - 50) {
                // Types in excludedTypes (only 23) are never exported, though they still take part
                // in the calculations.
                if (!excludedTypes.contains(r.readingType)) {
                    test_data.add(new Reading(
                            sessionId,
                            testId == null ? -1L : testId,
                            testCreatedOn,
                            (long) (1000 * r.secElapsed) + testCreatedOn,
                            startOffset == null ? -1 : startOffset,
                            test_data.size(),
                            r.secElapsed,
                            r.readingType,
                            r.readingValue
                    ));
                }
            }
        }
        return test_data;
    }

    private MetaData buildMetaData() {
        // Picks the channel numbers by generation and H2 source, then replaces any missing value
        // by -1 in the MetaData row. Both branches for final3 give the same mapping as base3.
        Float base2 = getBaseReading(gen2 ? 7 : 2);
        Float base3 = getBaseReading(gen2 ? 8 : 3);
        Float base10 = getBaseReading(10);
        Float baseH2 = getBaseReading(ensemble ? 24 : 1);
        Float baseCh4 = getBaseReading(gen2 ? 11 : 4);
        Float base5 = getBaseReading(gen2 ? 6 : 5);
        Float final2 = getFinalReading(gen2 ? 7 : 2);
        Float final3 = getFinalReading(!gen2 ? 3 : 8);
        Float final10 = getFinalReading(10);
        Float finalH2 = getFinalReading(ensemble ? 24 : 1);
        Float finalCh4 = getFinalReading(gen2 ? 11 : 4);
        Float final5 = getFinalReading(gen2 ? 6 : 5);
        float start = startReading;
        float max = maxReading;
        // getRevaReading queries the DataStore, so building metadata also reads the stored
        // readings of the past week.
        Float revaH2 = getRevaReading(ensemble ? 24 : 1);
        Float base21 = getBaseReading(21);
        Float final21 = getFinalReading(21);
        Float base23 = getBaseReading(23);
        Float final23 = getFinalReading(23);
        Float recentH2 = getRecentReading(!ensemble ? 1 : 24);
        Float recentCh4 = getRecentReading(gen2 ? 11 : 4);

        return new MetaData(
                sessionId,
                testCreatedOn,
                device.device_id,
                base2 == null ? -1f : base2,
                base3 == null ? -1f : base3,
                base10 == null ? -1f : base10,
                baseH2 == null ? -1f : baseH2,
                baseCh4 == null ? -1f : baseCh4,
                base5 == null ? -1f : base5,
                final2 == null ? -1f : final2,
                final3 == null ? -1f : final3,
                final10 == null ? -1f : final10,
                finalH2 == null ? -1f : finalH2,
                finalCh4 == null ? -1f : finalCh4,
                final5 == null ? -1f : final5,
                start,
                max,
                revaH2 == null ? -1f : revaH2,
                -1f,
                base21 == null ? -1f : base21,
                final21 == null ? -1f : final21,
                base23 == null ? -1f : base23,
                final23 == null ? -1f : final23,
                recentH2 == null ? -1f : recentH2,
                recentCh4 == null ? -1f : recentCh4,
                minTime == null ? -1 : minTime,
                maxTime == null ? -1 : maxTime);
    }

    public List<TestTrigger> getTriggers() {
        return triggers;
    }

    public List<RawReading> getReadings() {
        return readings;
    }


    public boolean hasScore() {
        return score != null;
    }

    public Long getTestId() {
        return testId;
    }

    /*
    Detect the start of a test from the rise of H2 readings, or of reading type 2
     */
    public boolean checkTrigger() {
        // The threshold is rounded to a whole number: triggerFraction 0.1 with s1_h2_50 = 400 and
        // s1_h2_10 = 200 gives 20. The newest type-1 reading is compared with the one two places
        // earlier in time order.
        int h2TriggerDelta = MathKt.roundToInt(triggerFraction * (device.s1_h2_50 - device.s1_h2_10));
        List<RawReading> h2Readings = readings.stream()
                .filter(r -> r.readingType == 1)
                .sorted((a, b) -> Float.compare(a.secElapsed, b.secElapsed))
                .collect(Collectors.toList());
        if (h2Readings.size() >= 3) {
            float delta = h2Readings.get(h2Readings.size() - 1).readingValue - h2Readings.get(h2Readings.size() - 3).readingValue;
            float threshold = h2TriggerDelta;
            if (delta > threshold) {
                // The start is placed at the older of the two compared readings, so the base
                // reading is taken from before the rise.
                triggerSecond = h2Readings.get(h2Readings.size() - 3).readingId;
                triggers.add(new TestTrigger(testCreatedOn, delta, threshold, 1, true));
                return true;
            }
        }

        List<RawReading> type2Readings = readings.stream()
                .filter(r -> r.readingType == 2)
                .sorted((a, b) -> Float.compare(a.secElapsed, b.secElapsed))
                .collect(Collectors.toList());
        if (type2Readings.size() >= 3) {
            float latest = type2Readings.get(type2Readings.size() - 1).readingValue;
            float previous = type2Readings.get(type2Readings.size() - 2).readingValue;
            float earliest = type2Readings.get(type2Readings.size() - 3).readingValue;
            // Fallback on type 2: both of the last two steps must rise by more than 0.2. Values
            // 1.0, 1.3, 1.6 fire with a recorded delta of 0.6 against a threshold of 0.4; 1.0,
            // 1.1, 1.6 do not fire.
            if (latest - previous > 0.2f && previous - earliest > 0.2f) {
                triggerSecond = type2Readings.get(type2Readings.size() - 3).readingId;
                // Each firing call appends a new TestTrigger and moves triggerSecond, so callers
                // that keep calling after a hit add more entries.
                triggers.add(new TestTrigger(testCreatedOn, latest - earliest, 0.2f * 2, 2, true));
                return true;
            }
        }
        return false;
    }

    /*
    Extract a trigger that was already detected from BreathService
     */
    public void addTriggerIfCrossed(int reading_type) {
        //Do not add the same trigger more than once
        if (triggers.stream().anyMatch(t -> t.reading_type == reading_type)) return;

        //Get the latest reading of the same type
        List<RawReading> type_readings = this.readings
                .stream()
                .filter(r -> r.readingType == reading_type)
                .collect(Collectors.toList());
        // Compares the newest reading of the type with the newest one at least one second older;
        // the list keeps insertion order. It never sets triggerSecond and only records TestTrigger
        // entries, with the crossed flag for types 1, 24 and 11.
        RawReading latestReading = (RawReading) (CollectionsKt.lastOrNull(type_readings));
        if (latestReading == null) return;

        //Get the last reading that is at least 1 second earlier than the latest reading
        RawReading secElapsedReading = null;
        // Example: newest at 10.4 s, earlier ones at 9.6 s and 9.3 s; the cutoff is 9.4 s, so 9.6
        // s is skipped and 9.3 s is the reference. With no reading old enough nothing is recorded
        // and a later call can try again.
        for (int i = type_readings.size() - 1; i >= 0; i--) {
            RawReading r = type_readings.get(i);
            if (r.secElapsed <= (latestReading.secElapsed - 1)) {
                secElapsedReading = r;
                break;
            }
        }
        if (secElapsedReading == null) return;

        //Calculate the delta
        float delta = latestReading.readingValue - secElapsedReading.readingValue;

        // An entry is added whether or not the threshold was crossed, so the guard at the top
        // stops any later evaluation of that type after its first full comparison. Types other
        // than 1, 24 and 11 record nothing.
        switch (reading_type) {
            case 1:
                float h2_trigger = getH2Trigger();
                boolean is_h2_triggered = (delta > h2_trigger);
                triggers.add(new TestTrigger(
                        testCreatedOn,
                        delta,
                        h2_trigger,
                        1,
                        is_h2_triggered));
                if (is_h2_triggered)
                    Log.d("TestData", "A2 triggered by H2: " + delta + "/" + h2_trigger);
                break;
            // For type 24 the delta must be below the trigger value, the opposite direction from
            // types 1 and 11, while the trigger value comes from the same H2 calculation.
            case 24:
                float h2_ens_trigger = getH2Trigger();
                boolean is_h2_ens_triggered = (delta < h2_ens_trigger);
                triggers.add(new TestTrigger(
                        testCreatedOn,
                        delta,
                        h2_ens_trigger,
                        24,
                        is_h2_ens_triggered));
                if (is_h2_ens_triggered)
                    Log.d("TestData", "A2 triggered by H2(ENS): " + delta + "/" + h2_ens_trigger);
                break;
            case 11:
                float ch4_trigger = getCh4Trigger();
                boolean is_ch4_triggered = (delta > ch4_trigger);
                triggers.add(new TestTrigger(
                        testCreatedOn,
                        delta,
                        ch4_trigger,
                        11,
                        is_ch4_triggered));
                if (is_ch4_triggered)
                    Log.d("TestData", "A2 triggered by CH4: " + delta + "/" + ch4_trigger);
                break;
        }
    }

    /**
     * Kept in insertion order with ids equal to indices; getReadings returns this list itself, not
     * a copy.
     */
    private final List<RawReading> readings = new ArrayList<>();

    /*
    Reading types to exclude from sending
     */
    private final List<Integer> excludedTypes = CollectionsKt.listOf(23);

    /*
    Reading types whose final value is the minimum instead of the maximum
     */
    private final List<Integer> saturatingTypes = CollectionsKt.listOf(new Integer[]{5, 6, 24, 21, 23});

    /*
    GET CALCULATED VALUES
     */
    @Override
    public Float getFeature(FeatureKey key) {
        // Feature types 8, 22, 16 and 10 are answered before the reading type is checked, so they
        // work with a null readingType; stored keys come from the FeatureStore, all others are
        // computed from this test's readings.
        if (key == null) return null;
        Integer featureType = key.featureType;
        if (featureType == null) return null;
        if (featureType == 8) {
            return (float) new DataStore().getTestCount(sessionId, device.device_id);
        }
        if (featureType == 22) {
            // Integer division floors the count to a multiple of floorBase: floorBase 5 and 12
            // tests give 12 / 5 = 2, so 10.
            Integer floorBase = key.floorBase;
            float floor = floorBase;
            int testCount = new DataStore().getTestCount(sessionId, device.device_id);
            return floor * (testCount / floorBase);
        }
        if (featureType == 16) {
            float floor = key.floorBase;
            // Rounds instead of flooring: 12 / 5.0 = 2.4 rounds to 2, giving 10; 13 / 5.0 = 2.6
            // rounds to 3, giving 15.
            return floor * MathKt.roundToInt(new DataStore().getTestCount(sessionId, device.device_id) / floor);
        }
        if (featureType == 10) {
            return 0f;
        }
        Integer readingType = key.readingType;
        if (readingType == null) return null;
        if (key.isStored()) {
            FeatureValue value = new FeatureStore().getFeatureValue(device.device_id, key);
            return value != null ? Float.valueOf(value.val) : null;
        }
        // Rate-of-change types 9, 3 and 4 map to check windows of 2, 4 and 6; types 19, 20, 26 and
        // 27 divide by the stored features 2, 3, 4 and 5.
        switch (featureType) {
            case 1:
                return getFinalReading(readingType);
            case 11:
                return getBaseReading(readingType);
            case 2:
                return getDeltaReading(readingType);
            case 7:
                return getSaturationTime(readingType);
            case 5:
                return getRsR0(readingType);
            case 6:
                return getRsR0Baseline(readingType);
            case 9:
                return getRateOfChange(2, readingType);
            case 3:
                return getRateOfChange(4, readingType);
            case 4:
                return getRateOfChange(6, readingType);
            case 13:
                return getRevaReading(readingType);
            case 14:
                return getRevaDeltaReading(readingType);
            case 17:
                return getNormalizedReadingV2(readingType);
            case 21:
                return getNormalizedReading(readingType);
            case 18:
                return getReadingRatio(readingType);
            case 19:
                return getRatioToFeature(readingType, 2);
            case 20:
                return getRatioToFeature(readingType, 3);
            case 26:
                return getRatioToFeature(readingType, 4);
            case 27:
                return getRatioToFeature(readingType, 5);
            case 25:
                return getBaseRatio(readingType);
            default:
                return null;
        }
    }

    /**
     * Order of lookup: device base override, then the newest reading of the type with id at or
     * before the trigger, then the first reading of the type. Example: type-1 readings with ids 3,
     * 7 and 11 and triggerSecond 9 give the reading with id 7.
     */
    public Float getBaseReading(int reading_type) {
        if (deviceBaseReading.get(reading_type) != null) return deviceBaseReading.get(reading_type);
        RawReading baseReading = null;
        for (int i = readings.size() - 1; i >= 0; i--) {
            RawReading r = readings.get(i);
            if (r.readingType == reading_type && r.readingId <= getTriggerSecond()) {
                baseReading = r;
                break;
            }
        }
        if (baseReading == null) {
            baseReading = readings.stream()
                    .filter(r -> r.readingType == reading_type)
                    .findFirst()
                    .orElse(null);
        }
        if (baseReading != null) return baseReading.getReadingValue();
        Log.e("TestData", "Failed to get base reading of type: " + reading_type);
        return null;
    }

    /**
     * Types 5, 6, 24, 21 and 23 fall as the gas rises, so their final value is the minimum of all
     * readings; type 10 uses the last reading; every other type uses the maximum. Returns null
     * when the type has no reading.
     */
    public Float getFinalReading(int reading_type) {
        //For H2 and CH4 readings, the final or maximum value is taken

        List<RawReading> finalReadings = readings.stream()
                .filter(r -> r.readingType == reading_type)
                .collect(Collectors.toList());

        Float finalReading = null;
        if (saturatingTypes.contains(reading_type)) {
            finalReading = finalReadings.stream().map(r -> r.getReadingValue()).reduce((a,b) -> Math.min(a,b)).orElse(null);
        } else if (reading_type == 10) {
            RawReading lastReading = (RawReading) CollectionsKt.lastOrNull(finalReadings);
            if (lastReading != null) finalReading = lastReading.getReadingValue();
        } else {
            finalReading = finalReadings.stream().map(r -> r.getReadingValue()).reduce((a,b) -> Math.max(a,b)).orElse(null);

        }
        if (finalReading == null) Log.e("BreathActivity", "Failed to get final reading of type: " + reading_type);
        return finalReading;
    }

    /**
     * Averages this test's base reading with the stored readings of the past week, as (sum + base)
     * / (count + 1): count 4, sum 400 and base 110 give 510 / 5 = 102. The DataStore is queried on
     * every call.
     */
    public Float getRevaReading(int reading_type) {
        Float base_reading = getBaseReading(reading_type);
        if (base_reading != null) {
            long time_now = System.currentTimeMillis();
            DataStore ds = new DataStore();
            // readings of the last week
            Pair<Integer, Float> last_reading_pair = ds.getReadingSum(reading_type, device.device_id, time_now - 604800000L, time_now, 6);
            return (last_reading_pair.second + base_reading) / (last_reading_pair.first + 1);
        }
        Log.e("BreathActivity", "Failed to get reva of type: " + reading_type);
        return null;
    }

    /**
     * Final minus the averaged base; null if either part is missing.
     */
    public Float getRevaDeltaReading(int reading_type) {
        Float reva_reading = getRevaReading(reading_type);
        Float final_reading = getFinalReading(reading_type);
        if (reva_reading != null && final_reading != null) {
            return final_reading - reva_reading;
        }
        return null;
    }

    /**
     * Final minus this test's own base, where getRevaDeltaReading uses the averaged base instead.
     */
    public Float getDeltaReading(int reading_type) {
        Float base_reading = getBaseReading(reading_type);
        Float final_reading = getFinalReading(reading_type);
        if (base_reading != null && final_reading != null) {
            return (final_reading - base_reading);
        }
        Log.e("BreathActivity", "Failed to get delta reading of type: " + reading_type);
        return null;
    }

    /**
     * Final divided by the averaged base; a result of 1 means no change from the recent average.
     */
    public Float getReadingRatio(int reading_type) {
        Float final_reading = getFinalReading(reading_type);
        Float reva_reading = getRevaReading(reading_type);
        if (final_reading != null && reva_reading != null) {
            return final_reading / reva_reading;
        }
        return null;
    }

    /**
     * Averaged base divided by a stored feature value keyed on the reading type and the fixed
     * numbers shown; null when the store has no such value.
     */
    public Float getBaseRatio(int reading_type) {
        FeatureStore fs = new FeatureStore();
        FeatureValue mean_ratio_to_reva_fv = fs.getFeatureValue(device.device_id, new FeatureKey(reading_type, 12, 1));
        Float reva_reading = getRevaReading(reading_type);
        if (mean_ratio_to_reva_fv != null && reva_reading != null) {
            return reva_reading / mean_ratio_to_reva_fv.val;
        }
        return null;
    }

    /**
     * Final reading divided by a stored feature value; getFeature passes 2, 3, 4 or 5 as the last
     * key number.
     */
    public Float getRatioToFeature(int reading_type, int ratio_to_ft) {
        FeatureStore fs = new FeatureStore();
        FeatureValue ft_fv = fs.getFeatureValue(device.device_id, new FeatureKey(reading_type, 1, ratio_to_ft));
        Float final_reading = getFinalReading(reading_type);
        if (ft_fv != null && final_reading != null) {
            return final_reading / ft_fv.val;
        }
        return null;
    }

    /**
     * Places the final reading between two stored values keyed 4 and 5: final 150, stored 100 and
     * 300 give (150 - 100) / (300 - 100) = 0.25. Equal stored values divide by zero.
     */
    public Float getNormalizedReading(int reading_type) {
        Float final_reading = getFinalReading(reading_type);
        FeatureStore fs = new FeatureStore();
        FeatureValue th_fv = fs.getFeatureValue(device.device_id, new FeatureKey(reading_type, 1, 4));
        FeatureValue tl_fv = fs.getFeatureValue(device.device_id, new FeatureKey(reading_type, 1, 5));
        if (th_fv != null && tl_fv != null && final_reading != null) {
            return (final_reading - th_fv.val) / (tl_fv.val - th_fv.val);
        }
        return null;
    }

    /**
     * Same scaling as getNormalizedReading but with the stored values keyed 2 and 3.
     */
    public Float getNormalizedReadingV2(int reading_type) {
        Float final_reading = getFinalReading(reading_type);
        FeatureStore fs = new FeatureStore();
        FeatureValue th_fv = fs.getFeatureValue(device.device_id, new FeatureKey(reading_type, 1, 2));
        FeatureValue tl_fv = fs.getFeatureValue(device.device_id, new FeatureKey(reading_type, 1, 3));
        if (th_fv != null && tl_fv != null && final_reading != null) {
            return (final_reading - th_fv.val) / (tl_fv.val - th_fv.val);
        }
        return null;
    }

    /**
     * Seconds from the base reading to the first reading after the trigger that comes within 1% of
     * the final value. Returns 5.0 rather than null when no such reading exists, so the model
     * always gets a number.
     */
    public float getSaturationTime(int reading_type) {
        Float final_reading = getFinalReading(reading_type);

        RawReading base_reading = null;
        for (int i = readings.size() - 1; i >= 0; i--) {
            RawReading r = readings.get(i);
            if (r.readingType == reading_type && r.readingId <= getTriggerSecond()) {
                base_reading = r;
                break;
            }
        }

        //History tests can have no trigger - fall back to the first reading on the type
        if (base_reading == null) {
            base_reading = readings.stream()
                    .filter(r -> r.readingType == reading_type)
                    .findFirst()
                    .orElse(null);
        }
        if (final_reading != null && base_reading != null) {
            RawReading saturation_reading = null;
            if (saturatingTypes.contains(reading_type)) {
                // For falling types the final value is a minimum, so the band is up to 1% above
                // it: a minimum of 80 accepts readings at or below 80.8.
                float reading_value_threshold = (final_reading * 1.01f);
                saturation_reading = readings.stream()
                        .filter(r ->
                                (r.readingType == reading_type)
                                        && (r.readingValue <= reading_value_threshold)
                                        && (r.readingId > getTriggerSecond())
                        ).findFirst()
                        .orElse(null);
            } else {
                // Rising example: final 500 gives a threshold of 495; base at 3.0 s and the first
                // reading of at least 495 at 9.5 s give 6.5 s.
                float reading_threshold = (final_reading * 0.99f);
                saturation_reading = readings.stream()
                        .filter(r ->
                                (r.readingType == reading_type)
                                        && (r.readingValue >= reading_threshold)
                                        && (r.readingId > getTriggerSecond())
                        ).findFirst()
                        .orElse(null);
            }

            if (saturation_reading != null) return saturation_reading.secElapsed - base_reading.secElapsed;
        }

        Log.e("BreathActivity", "Failed to get saturation time of type: " + reading_type);
        return 5.0f;
    }


    /**
     * Uses readings from the trigger id onward, including the trigger reading, and needs at least
     * two of them; otherwise logs and returns null.
     */
    public Float getRateOfChange(int check_after_seconds, int reading_type) {
        List<RawReading> filteredValues = readings.stream()
                .filter(r -> r.readingType == reading_type && r.readingId >= getTriggerSecond()).collect(Collectors.toList());

        if (filteredValues.size() >= 2) {  //there should be at least 2
            RawReading firstValue = (RawReading) CollectionsKt.first(filteredValues);
            if (gen2) {
                float epsilon = 0.1f;
                // Gen2 example: check window 4 and first reading at 10.0 s give a target of 10.0 +
                // 2.0 + 0.1 = 12.1 s. The scan starts at the end of the list, so it picks the
                // latest reading past the target, not the nearest.
                float check_after_sec_elapsed = firstValue.getSecElapsed() + (check_after_seconds / 2.0f + epsilon);
                RawReading second_val = null;
                for (int i = filteredValues.size() - 1; i >= 0; i--) {
                    RawReading reading = filteredValues.get(i);
                    if (reading.getSecElapsed() >= check_after_sec_elapsed) {
                        second_val = reading;
                        break;
                    }
                }
                if (second_val == null) return null;
                return (second_val.getReadingValue() - firstValue.getReadingValue()) / (second_val.getSecElapsed() - firstValue.getSecElapsed());
            } else {
                // Gen1 counts readings instead of seconds: with window 2 and values 100, 104, 110,
                // 115 the slope is (110 - 100) / 2 = 5 per step; with too few readings the span
                // from first to last is used.
                if (filteredValues.size() > check_after_seconds + 1) {
                    return (filteredValues.get(check_after_seconds).getReadingValue() - firstValue.getReadingValue()) / check_after_seconds;
                } else {
                    return (((RawReading) CollectionsKt.last(filteredValues)).getReadingValue() - firstValue.getReadingValue()) / (filteredValues.size() - 1);
                }
            }
        }
        Log.e("BreathActivity", "Failed to get roc" + check_after_seconds + " of type: " + reading_type);
        return null;
    }


    public Float getRsR0(int reading_type) {
        Float base_reading = getBaseReading(reading_type);
        Float final_reading = getFinalReading(reading_type);
        if (base_reading != null && final_reading != null) {
            // Converts both readings with 1023 / value - 1 and divides: base 300 gives 2.41, final
            // 600 gives 0.705, so the ratio is about 0.29.
            return (1023f / final_reading - 1) / ((1023f / base_reading) - 1);
        }
        Log.e("BreathActivity", "Failed to get rsr0 of type: " + reading_type);
        return null;
    }

    /**
     * Same ratio as getRsR0 but with the averaged base from getRevaReading in place of this test's
     * base.
     */
    public Float getRsR0Baseline(int reading_type) {
        Float final_reading = getFinalReading(reading_type);
        Float reva_reading = getRevaReading(reading_type);
        if (final_reading != null && reva_reading != null) {
            return ((1023f / final_reading - 1) / ((1023f / reva_reading) - 1));
        }
        return null;
    }

    private EvaluatorPipeline evaluator;

    /**
     * Runs only when the stored device id matches and an lfab value is stored; otherwise returns
     * null and calculateResults falls back to other methods.
     */
    public H2A21Result calculateH2A21(double base_h2_reading, double final_h2_reading, int daysSince) {
        Context context = AppUtils.getAppContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        int device_id = prefs.getInt("H2 A2.1 did", -1);

        if (device_id != device.device_id) return null; //no data for this device

        float lfab_s1 = prefs.getFloat("H2 A2.1 lfab_s1", -1f);
        if (lfab_s1 == -1f) return null; //no data for this device

        Log.v("TestData A21 input", "s1_h2_10 " +  device.s1_h2_10);
        Log.v("TestData A21 input", "s1_h2_20 " +  device.s1_h2_20);
        Log.v("TestData A21 input", "s1_h2_50 " +  device.s1_h2_50);

        Log.v("TestData A21 input", "testCount " +  daysSince);
        Log.v("TestData A21 input", "baseH2Reading " +  base_h2_reading);
        Log.v("TestData A21 input", "finalH2Reading " +  final_h2_reading);

        //Automatically discovers the params for each individual model
        Double dcog_h2 = calculateDcLogH2(prefs, base_h2_reading, final_h2_reading);
        Double rr_h2 = calculateRrH2(prefs, base_h2_reading, final_h2_reading);
        Double baf_h2 = calculateBafH2(prefs, base_h2_reading, final_h2_reading);

        // Each of the three helpers returns null when its own stored parameters are missing, so
        // any mix of null and non-null results reaches the blend below.
        Double weightedH2 = null;

        if (rr_h2 != null) {
            String weightsJson = prefs.getString("H2 A2.1 weights", null);
            if (weightsJson != null) { // there are weights and rr_h2 exists
                // The stored weights are JSON text parsed with Gson into a list of weight
                // responses on every call.
                final int crossoverDuration = prefs.getInt("H2 A2.1 crossover duration", -1);
                Type type = new TypeToken<List<H2A21WeightResponse>>() {}.getType();
                List<H2A21WeightResponse> weights = (List<H2A21WeightResponse>) new Gson().fromJson(weightsJson, type);

                if (weights != null) {
                    H2A21WeightCalculator calculator = new H2A21WeightCalculator(weights, crossoverDuration);
                    // BAF values above 200 ppm are replaced with rr
                    Double bafInput = baf_h2 != null && !(baf_h2 <= 200.0) ? rr_h2 : baf_h2;
                    // The RR value is also passed as the ppm used to choose weights. BAF above 200
                    // is swapped for RR, so a BAF of 250 blends as the RR value while 150 stays
                    // 150.
                    Double calculated = calculator.calculateWeighted(dcog_h2, rr_h2, bafInput, rr_h2, daysSince);
                    if (calculated != null) {
                        // Negative blends are raised to 0.
                        weightedH2 = RangesKt.coerceAtLeast((double) calculated, 0.0);
                    }
                }
            }
        }

        // if there are no weights, use rr_h2
        if (weightedH2 == null) {
            // Reached when RR is null, no weights are stored, the JSON gives null or the blend
            // gives null; the weighted value then equals RR and may be null.
            Log.e("GSM A21", "weights missing");
            weightedH2 = rr_h2;
        }

        Log.d("GSM output", "DC-Log: " + dcog_h2 + ", RR: " + rr_h2 + ", BAF: " + baf_h2 + ", weighted: " + weightedH2);

        return new H2A21Result(dcog_h2, rr_h2, baf_h2, weightedH2);
    }

    // Records the min and max of the given values
    public void recordTimeRange(int testCount) {
        // Keeps the smallest and largest values seen across calls: 5, 3 and 8 leave 3 and 8.
        // buildMetaData exports them.
        if (minTime != null) {
            if (minTime > testCount) minTime = testCount;
        } else {
            minTime = testCount;
        }
        if (maxTime == null || maxTime < testCount) {
            maxTime = testCount;
        }
    }

    public H2CH4ModelResult runModel(Double base_h2_reading, int daysSince) {
        Context context = AppUtils.getAppContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        Double h2SplineModel = null;
        // A model counts as selected when its stored name differs from the default string; gen2
        // needs both the H2 and the CH4 names, gen1 only the H2 name.
        boolean hasSelectedModel = isGen2() ?
                !prefs.getString("h2_gas_sensing_selected_model_gen2", "Model gen2 h2 not set").equals("Model gen2 h2 not set") &&
                !prefs.getString("ch4_gas_sensing_selected_model_gen2", "Model gen2 ch4 not set").equals("Model gen2 ch4 not set") :
                !prefs.getString("h2_gas_sensing_selected_model", "Model h2 not set").equals("Model h2 not set");

        if (!hasSelectedModel) return null;

        float hybrid_multiplier;
        boolean allowHybrid = isGen2() && device.batch == 14;
        // Mixing only applies on gen2 batch 14 during the first 100 tests with a spline value.
        // Below 75 the multiplier is 1; from 75 it is (days - 74) / 25, so 75 gives 0.04 and 99
        // gives 1.0.
        if (allowHybrid && daysSince < 100 && base_h2_reading != null) {
            if (daysSince < 75) {
                hybrid_multiplier = 1f;
            } else {
                hybrid_multiplier = (daysSince - 75 + 1) / 25f;
            }
        } else {
            hybrid_multiplier = 0f;
        }
        Log.d("TestData", "Hybrid conv - ratio: " + hybrid_multiplier);
        // A loaded pipeline is kept in the field so later calls skip the load.
        if (evaluator == null) {
            Log.d("TestData", "Evaluator pipeline missing, attempt to load it locally");
            evaluator = new EvaluatorLoader().load();
        }
        EvaluatorPipeline pipeline = evaluator;
        if (pipeline != null) {
            ModelInputs modelInputs = new ModelInputs(this, pipeline);

            // Null inputs mean the features could not be built, and the method returns null like a
            // missing pipeline.
            Map<FieldName, FieldValue> inputValues = modelInputs.getInputValues(isGen2());
            if (inputValues != null) {
                Map<String, Double> pmmlResult = pipeline.evaluate(inputValues, base_h2_reading == null ? 0.0 : base_h2_reading, hybrid_multiplier);

                Double h2PPMModel = pmmlResult.get("h2_ppm");

                Double ch4PPMModel = pmmlResult.get("ch4_ppm");

                // Blends the spline value with the model output: multiplier 0.04, spline 20 and
                // model 30 give 0.8 + 28.8 = 29.6.
                if (hybrid_multiplier > 0 && base_h2_reading != null) {
                    h2SplineModel = (base_h2_reading * hybrid_multiplier) + (h2PPMModel * (1 - hybrid_multiplier));
                }
                return new H2CH4ModelResult(
                        h2PPMModel,
                        ch4PPMModel,
                        h2SplineModel,
                        modelInputs);
            }
        }
        Log.d("TestData", "Evaluator pipeline missing");
        return null;
    }

    // DC-Log

    public DCLogParams getDcLogParams(SharedPreferences prefs) {
        // -666 marks a missing value. The five required values must all be present; the 20 ppm
        // slope and intercept are kept only as a pair, and the 75 ppm knot factor is optional.
        float lfabS1 = prefs.getFloat("H2 A2.1 lfab_s1", -666f);
        float slope10 = prefs.getFloat("H2 A2.1 dc log slope 10", -666f);
        float slope50 = prefs.getFloat("H2 A2.1 dc log slope 50", -666f);
        float intercept10 = prefs.getFloat("H2 A2.1 dc log intercept 10", -666f);
        float intercept50 = prefs.getFloat("H2 A2.1 dc log intercept 50", -666f);

        if (lfabS1 != -666f && slope10 != -666f &&  slope50 != -666f && intercept10 != -666f && intercept50 != -666f) {
            Float slope20 = prefs.getFloat("H2 A2.1 dc log slope 20", -666f);
            Float intercept20 = prefs.getFloat("H2 A2.1 dc log intercept 20", -666f);

            if (slope20.equals(-666f) || intercept20.equals(-666f)) {
                slope20 = null;
                intercept20 = null;
            }

            Float s1H275KnotAdj = prefs.getFloat("multispline_s1_h2_75_knot_adj", -666f);
            if (s1H275KnotAdj.equals(-666f)) s1H275KnotAdj = null;

            return new DCLogParams(
                    lfabS1,
                    slope10,
                    intercept10,
                    slope20,
                    intercept20,
                    slope50,
                    intercept50,
                    s1H275KnotAdj
            );
        }
        return null;
    }

    /**
     * @return Double? ppm value for DC-Log H2 model, null if there are no params specified in SharedPrefs
     */
    public Double calculateDcLogH2(SharedPreferences prefs, double baseH2Reading, double finalH2Reading) {

        // Works in log space: each knot is the log of a stored device reading scaled by slope *
        // (log lfab / log base) + intercept, and the log of the final reading is mapped through a
        // spline to ppm.
        DCLogParams params = getDcLogParams(prefs);

        // if there are no params, don't run
        if (params == null) return null;

        float lfabS1 = params.getLfabS1();
        float slope10 = params.getSlope10();
        float intercept10 = params.getIntercept10();
        Float slope20 = params.getSlope20();
        Float intercept20 = params.getIntercept20();
        float slope50 = params.getSlope50();
        float intercept50 = params.getIntercept50();
        Float s1H275KnotAdj = params.getS1H275KnotAdj();

        float lfab_s1_log = (float)(Math.log(lfabS1));

        double base_s1_log = Math.log(baseH2Reading);
        double final_s1_log = Math.log(finalH2Reading);
        double lfab_base_s1_log = ((double)lfab_s1_log) / base_s1_log;

        float s1_h2_10_log = (float)(Math.log(getDevice().s1_h2_10));
        double log_ms_10_adj = (slope10 * lfab_base_s1_log) + intercept10;
        double s1_h2_10_log_adj = s1_h2_10_log * log_ms_10_adj;

        float s1_h2_50_log = (float)(Math.log(getDevice().s1_h2_50));
        double log_ms_50_adj = (slope50 * lfab_base_s1_log) + intercept50;
        double s1_h2_50_log_adj = s1_h2_50_log * log_ms_50_adj;

        // the zero knot is extrapolated from the 10 and 50 knots, but never below the base reading
        double s1_h2_0_log_adj = Math.max((s1_h2_10_log_adj - (((s1_h2_50_log_adj - s1_h2_10_log_adj) / 40) * 10)), base_s1_log);

        Log.v("TestData A21 DC-Log", "lfab_s1 " +  lfabS1);
        Log.v("TestData A21 DC-Log", "slope10 " +  slope10);
        Log.v("TestData A21 DC-Log", "intercept10 " +  intercept10);
        Log.v("TestData A21 DC-Log", "slope50 " +  slope50);
        Log.v("TestData A21 DC-Log", "intercept50 " +  intercept50);

        Log.v("TestData A21 DC-Log", "lfab_s1_log " +  lfab_s1_log);
        Log.v("TestData A21 DC-Log", "base_s1_log " +  base_s1_log);
        Log.v("TestData A21 DC-Log", "final_s1_log " +  final_s1_log);
        Log.v("TestData A21 DC-Log", "lfab_base_s1_log " +  lfab_base_s1_log);

        Log.v("TestData A21 DC-Log", "s1_h2_10_log " +  s1_h2_10_log);
        Log.v("TestData A21 DC-Log", "log_ms_10_adj " +  log_ms_10_adj);
        Log.v("TestData A21 DC-Log", "s1_h2_10_log_adj " +  s1_h2_10_log_adj);

        Log.v("TestData A21 DC-Log", "s1_h2_50_log " +  s1_h2_50_log);
        Log.v("TestData A21 DC-Log", "log_ms_50_adj " +  log_ms_50_adj);
        Log.v("TestData A21 DC-Log", "s1_h2_50_log_adj " +  s1_h2_50_log_adj);

        Log.v("TestData A21 DC-Log", "s1_h2_0_log_adj " +  s1_h2_0_log_adj);

        // Knots stay in ppm order 0, 10, (20), 50, (75), so the optional knots are inserted at
        // fixed positions.
        List<Double> final_adj_list = CollectionsKt.mutableListOf(new Double[]{s1_h2_0_log_adj, s1_h2_10_log_adj, s1_h2_50_log_adj});
        List<Double> final_real_list = CollectionsKt.mutableListOf(new Double[]{0.0, 10.0, 50.0}); //ppm

        // insert 20 ppm at correct index, if provided
        if (getDevice().s1_h2_20 > 0 && slope20 != null && intercept20 != null) {
            float s1_h2_20_log = (float)(Math.log(getDevice().s1_h2_20));
            double log_ms_20_adj = (slope20 * lfab_base_s1_log) + intercept20;
            double s1_h2_20_log_adj = s1_h2_20_log * log_ms_20_adj;

            Log.v("TestData A21 DC-Log", "slope20 " +  slope20);
            Log.v("TestData A21 DC-Log", "intercept20 " +  intercept20);
            Log.v("TestData A21 DC-Log", "s1_h2_20_log " +  s1_h2_20_log);
            Log.v("TestData A21 DC-Log", "log_ms_20_adj " +  log_ms_20_adj);
            Log.v("TestData A21 DC-Log", "s1_h2_20_log_adj " +  s1_h2_20_log_adj);

            final_adj_list.add(2, s1_h2_20_log_adj); //index is 2, because final_adj_list starts with ([0, 10, 20...) ppm
            final_real_list.add(2, 20.0); //ppm
        }

        // The 75 ppm knot scales the unadjusted 50 ppm log, not the adjusted one.
        if (s1H275KnotAdj != null) {
            double s1_h2_75_log_adj = s1_h2_50_log * s1H275KnotAdj;
            Log.v("TestData A21 DC-Log", "s1_h2_75_log_adj " +  s1_h2_75_log_adj);
            final_adj_list.add(s1_h2_75_log_adj);
            final_real_list.add(75.0); //ppm
        }

        final double result = interpolateSpline(
                CollectionsKt.toDoubleArray(final_adj_list),
                CollectionsKt.toDoubleArray(final_real_list),
                final_s1_log);

        Log.d("TestData A21 DC-Log", "h2 ppm " + result);

        return result;
    }

    // RR

    /**
     * @return Double ppm value for RR H2 model
     */
    public Double calculateRrH2(SharedPreferences prefs, double baseH2Reading, double finalH2Reading) {
        // Divides every knot by the stored lfab, so the 0 ppm knot is exactly 1.0. Example: lfab
        // 200, s1_h2_10 = 180 and s1_h2_50 = 140 give knots 1.0, 0.9 and 0.7; final 160 over base
        // 200 gives 0.8, between the 10 and 50 ppm knots.
        float lfabS1 = prefs.getFloat("H2 A2.1 lfab_s1", -1f);

        // resistance readings
        final double s1_h2_0_rs_r0 = 1.0;
        final double s1_h2_10_rs_r0 = getDevice().s1_h2_10 / lfabS1;
        final double s1_h2_50_rs_r0 = getDevice().s1_h2_50 / lfabS1;
        // The test ratio uses this test's base and final, while the knots use the stored lfab, so
        // a drifted base is factored out.
        final double rs_r0_test = finalH2Reading / baseH2Reading;

        Log.v("TestData A21 RR", "lfab_s1 " +  lfabS1);
        Log.v("TestData A21 RR", "s1_h2_0_rs_r0 " +  s1_h2_0_rs_r0);
        Log.v("TestData A21 RR", "s1_h2_10_rs_r0 " +  s1_h2_10_rs_r0);
        Log.v("TestData A21 RR", "s1_h2_50_rs_r0 " +  s1_h2_50_rs_r0);
        Log.v("TestData A21 RR", "rs_r0_test " +  rs_r0_test);

        List<Double> rs_knots_list = CollectionsKt.mutableListOf(
                new Double[]{s1_h2_0_rs_r0, s1_h2_10_rs_r0, s1_h2_50_rs_r0});
        List<Double> conc_knots_list = CollectionsKt.mutableListOf(
                new Double[]{0.0, 10.0, 50.0}); //ppm

        // insert 20 ppm at correct index, if provided
        if (getDevice().s1_h2_20 > 0) {
            final double s1_h2_20_rs_r0 = getDevice().s1_h2_20 / lfabS1;

            Log.v("TestData A21 RR", "s1_h2_20_rs_r0 " +  s1_h2_20_rs_r0);

            rs_knots_list.add(2, s1_h2_20_rs_r0); //index is 2, because knots list starts with ([0, 10, 20...) ppm
            conc_knots_list.add(2, 20.0); //ppm
        }

        // insert 75 ppm at correct index, if provided
        float s1_h2_75_knot_adj = prefs.getFloat("multispline_s1_h2_75_knot_adj", -1f);
        // -1 marks a missing factor; when present the 75 ppm knot is the 50 ppm device reading
        // times the factor, over lfab.
        boolean s1_h2_75_knot_adj_ready = s1_h2_75_knot_adj != -1f;
        if (s1_h2_75_knot_adj_ready) {
            final float s1_h2_75 = getDevice().s1_h2_50 * s1_h2_75_knot_adj;
            final float s1_h2_75_rs_r0 = s1_h2_75 / lfabS1;

            Log.v("TestData A21 RR", "s1_h2_75 " +  s1_h2_75);
            Log.v("TestData A21 RR", "s1_h2_75_rs_r0 " +  s1_h2_75_rs_r0);

            rs_knots_list.add((double)s1_h2_75_rs_r0);
            conc_knots_list.add(75.0); //ppm
        }

        double result = interpolateSpline(
                CollectionsKt.toDoubleArray(rs_knots_list),
                CollectionsKt.toDoubleArray(conc_knots_list),
                rs_r0_test);

        Log.d("TestData A21 RR", "h2 ppm " + result);

        return result;
    }

    /**
     * Three-knot spline from raw readings to 0, 10 and 50 ppm, shared by the basic spline, the ABC
     * path, multispline V1 and getCh4Ppm.
     */
    public double interpolateH2Spline(float s1_lfab, float s1_h2_10, float s1_h2_50, float x) {
        double[] x_knots = new double[]{(double)s1_lfab, (double)s1_h2_10, (double)s1_h2_50};
        double[] y_knots = new double[]{0.0, 10.0, 50.0};

        return interpolateSpline(x_knots, y_knots, x);
    }

    /**
     * Returns 0.0 when the arrays differ in length or hold fewer than two knots. Knots may
     * decrease; reverse flips the side checks so clamping and extrapolation still apply at the
     * right end.
     */
    public double interpolateSpline(double[] x_knots, double[] y_knots, double x) {
        if (x_knots.length == y_knots.length && x_knots.length >= 2) {
            double y;
            double x1 = x_knots[0];
            double x2 = x_knots[x_knots.length - 1];
            double y1 = y_knots[0];
            double y2 = y_knots[y_knots.length - 1];
            boolean reverse = x1 > x2;
            // Inputs beyond the first knot are clamped to its y value, so a reading below the zero
            // knot gives exactly the first y, usually 0 ppm.
            if ((reverse && x > x1) || (!reverse && x < x1)) {
                y = y1;
            } else if ((reverse && x < x2) || (!reverse && x > x2)) {
                // linear extrapolation beyond the last knot
                CubicSpline inverseSpline = new CubicSpline(y_knots, x_knots);
                // Beyond the last knot the curve becomes a straight line through the last knot and
                // a point just inside it, found by inverting the spline at 0.2% of the y range
                // back: with y from 0 to 50 that point is at 49.9.
                double y_approx = y2 - ((y2 - y1) * 0.002);
                double x_approx = inverseSpline.interpolate(y_approx);
                SimpleRegression simpleRegression = new SimpleRegression(true);
                simpleRegression.addData(x_approx, y_approx);
                simpleRegression.addData(x2, y2);

                y = simpleRegression.predict(x);
            } else {
                // Between the first and last knots, inclusive of the first, a plain cubic spline
                // is used.
                y = new CubicSpline(x_knots, y_knots).interpolate(x);
            }

            return y;
        }

        return 0.0;
    }

    // BAF

    public BAFParams getBafParams(SharedPreferences prefs) {
        // -1 marks a missing value; lfab and the 10 and 50 ppm factors are required, while the 20
        // ppm factor and the 75 ppm knot factor are optional.
        float lfabS1 = prefs.getFloat("H2 A2.1 lfab_s1", -1f);
        float baf10 = prefs.getFloat("H2 A2.1 BAF 10", -1f);
        float baf50 = prefs.getFloat("H2 A2.1 BAF 50", -1f);

        if (lfabS1 != -1f && baf10 != -1f && baf50 != -1f) {
            Float baf20 = prefs.getFloat("H2 A2.1 BAF 20", -1f);
            if (baf20.equals(-1f)) baf20 = null;

            Float knotAdj = prefs.getFloat("multispline_s1_h2_75_knot_adj", -1f);
            if (knotAdj.equals(-1f)) knotAdj = null;

            return new BAFParams(lfabS1, baf10, baf20, baf50, knotAdj);
        }
        return null;
    }

    /**
     * @return Double? ppm value for BAF H2 model, null if there are no params specified in SharedPrefs
     */
    public Double calculateBafH2(final SharedPreferences prefs, double baseH2Reading, double finalH2Reading) {

        // Each knot is a device reading times (base / lfab) / factor + 1: base 200 and lfab 100
        // give a ratio of 2, a factor of 4 gives 1.5, and s1_h2_10 = 300 becomes 450. The final
        // reading itself is the spline input.
        BAFParams params = getBafParams(prefs);

        // if there are no params, don't run
        if (params == null) return null;

        float lfabS1 = params.getLfabS1();
        float baf10 = params.getBaf10();
        Float baf20 = params.getBaf20();
        float baf50 = params.getBaf50();
        Float knotAdj = params.getKnotAdj();

        double baselineRatio = baseH2Reading / lfabS1;
        double baf10Adj = (baselineRatio / baf10) + 1;
        double baf50Adj = (baselineRatio / baf50) + 1;
        double s1_h2_10_baf_adj = getDevice().s1_h2_10 * baf10Adj;
        double s1_h2_50_baf_adj = getDevice().s1_h2_50 * baf50Adj;

        double s1_h2_0_baf_adj = baseH2Reading;
        // When the base is below the 10 ppm knot it is raised by the whole knot value: base 150
        // and knot 450 give 600.
        if (s1_h2_0_baf_adj < s1_h2_10_baf_adj) {
            s1_h2_0_baf_adj += s1_h2_10_baf_adj;
        }

        Log.v("TestData A21 BAF", "lfab_s1 " +  lfabS1);
        Log.v("TestData A21 BAF", "baselineRatio " +  baselineRatio);
        Log.v("TestData A21 BAF", "baf_10_adj " +  baf10Adj);
        Log.v("TestData A21 BAF", "baf_50_adj " +  baf50Adj);
        Log.v("TestData A21 BAF", "s1_h2_0_baf_adj " +  s1_h2_0_baf_adj);
        Log.v("TestData A21 BAF", "s1_h2_10_baf_adj " +  s1_h2_10_baf_adj);
        Log.v("TestData A21 BAF", "s1_h2_50_baf_adj " +  s1_h2_50_baf_adj);

        List<Double> baf_knots_list = CollectionsKt.mutableListOf(
                new Double[]{s1_h2_0_baf_adj, s1_h2_10_baf_adj, s1_h2_50_baf_adj});
        List<Double> conc_knots_list = CollectionsKt.mutableListOf(
                new Double[]{0.0, 10.0, 50.0}); //ppm

        // insert 20 ppm at correct index, if provided
        if (getDevice().s1_h2_20 > 0 && baf20 != null) {
            double baf20Adj = (baselineRatio / baf20) + 1;
            double s1_h2_20_baf_adj = getDevice().s1_h2_20 * baf20Adj;

            Log.v("TestData A21 BAF", "baf_20_adj " +  baf20Adj);
            Log.v("TestData A21 BAF", "s1_h2_20_baf_adj " +  s1_h2_20_baf_adj);

            baf_knots_list.add(2, s1_h2_20_baf_adj); //index is 2, because baf_knots_list starts with ([0, 10, 20...) ppm
            conc_knots_list.add(2, 20.0); //ppm
        }

        // insert 75 ppm at correct index, if provided
        if (knotAdj != null) {
            final double s1_h2_75_baf_adj = s1_h2_50_baf_adj * knotAdj;

            Log.v("TestData A21 BAF", "s1_h2_75_baf_adj " +  s1_h2_75_baf_adj);

            baf_knots_list.add(s1_h2_75_baf_adj);
            conc_knots_list.add(75.0); // ppm
        }

        double result = interpolateSpline(
                CollectionsKt.toDoubleArray(baf_knots_list),
                CollectionsKt.toDoubleArray(conc_knots_list),
                finalH2Reading);

        Log.d("TestData A21 BAF", "h2 ppm " + result);

        return Math.max(0.0, result);
    }

    // H2 Spline

    public H2SplineResult calculateH2Spline() {
        // The stored lfab replaces zero gas only when it, its date and a matching device id are
        // all stored.
        Context context = AppUtils.getAppContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        long calibrated_date = prefs.getLong("multispline_h2_added_on", -1);
        float lfab = prefs.getFloat("multispline_h2_lfab", -1);
        int calibrated_on = prefs.getInt("multispline_h2_did", -1);
        boolean is_lfab_ready = (lfab == -1f ? false : true) && (calibrated_date != -1) && (calibrated_on == device.device_id);
        Float lfabOverride = is_lfab_ready ? Float.valueOf(lfab) : null;

        // Unboxed directly, so callers must first check that a type-1 final reading exists, as
        // calculateResults does.
        float final_s1 = getFinalReading(1);
        float lfab_s1 = lfabOverride != null ? lfabOverride : device.s1_zero_gas;

        double h2PPMNoABC = interpolateH2Spline(lfab_s1, device.s1_h2_10, device.s1_h2_50, final_s1);

        // The ABC path needs the flag, a matching device id and strictly decreasing k1 > k2 > k3;
        // the -1 defaults fail that order, so missing values leave the ABC result null.
        boolean abcRequired = prefs.getBoolean("abc_required", false);
        int abcDeviceId = prefs.getInt("abc_did", -1);
        boolean abcEnabled = abcDeviceId == device.device_id;
        Double h2PPMWithABC = null;
        if (abcRequired && abcEnabled) {
            float abc_z = prefs.getFloat("abc_z", -1f);
            float abc_k1 = prefs.getFloat("abc_k1", -1f);
            float abc_k2 = prefs.getFloat("abc_k2", -1f);
            float abc_k3 = prefs.getFloat("abc_k3", -1f);

            // The final reading becomes a ratio against abc_z with the same 1023 form as getRsR0,
            // and that ratio is mapped through a spline with k1, k2 and k3 as the 0, 10 and 50 ppm
            // knots.
            if (abc_k1 > abc_k2 && abc_k2 > abc_k3) {
                //First, convert the final reading to a resistance ratio
                float final_r0 = (1023f / final_s1 - 1) / ((1023f / abc_z) - 1);
                //Then run the calibration curve on that value
                h2PPMWithABC = interpolateH2Spline(abc_k1, abc_k2, abc_k3, final_r0);
            }
        }

        return new H2SplineResult(
                h2PPMNoABC,
                h2PPMWithABC
        );

    }

    /**
     * Order matters: H2 is chosen first because the CH4 multispline needs it, the model runs next,
     * then fallbacks fill H2 and CH4, and only then are the score and features stored. Example: 40
     * stored tests with start offset 10 give daysSince 30.
     */
    public void calculateResults() {
        //Test count relative to the start offset
        int daysSince = new DataStore().getTestCount(sessionId, device.device_id) - (startOffset == null ? 0 : startOffset);

        //Calculate H2 models
        Double h2MultisplineLog = null;
        Double h2ResistanceRatio = null;
        Double h2BAFRatio = null;
        Double h2MixedWeight = null;
        Double h2SplinePPM = null;
        Double h2MultisplineV1 = null;
        Double h2MultisplineV2 = null;
        H2SplineResult spline = null;

        // The ensemble path uses type 24 and the weighted methods; the other path uses type 1 with
        // the basic spline and the multispline. Values of the path not taken stay null.
        if (ensemble) {
            Float bRed = getBaseReading(24);
            Float fRed = getFinalReading(24);
            if (bRed != null && fRed != null) {
                H2A21Result new_result = calculateH2A21(bRed, fRed, daysSince);

                h2MultisplineLog = new_result == null ? null : new_result.getH2MultisplineLog();
                h2ResistanceRatio = new_result == null ? null : new_result.getH2ResistanceRatio();
                h2BAFRatio = new_result == null ? null : new_result.getH2BAFRatio();
                h2MixedWeight = new_result == null ? null : new_result.getH2MixedWeight();

                Log.d("TestData", "Calculated h2 for ens - dclog:" + h2MultisplineLog +
                    ", RR: " + h2ResistanceRatio +
                        ", BAF: " + h2BAFRatio +
                        ", weighted: " + h2MixedWeight);
            }
        } else {
            // The spline needs a type-1 final reading; without one, the spline values stay null.
            if (getFinalReading(1) != null) {
                spline = calculateH2Spline();
                // The ABC value is tried first, then the plain spline. h2SplinePPM is never null
                // once the spline runs, because the plain value is a primitive.
                h2SplinePPM = spline.getH2PPMWithABC();
                if (h2SplinePPM == null)
                    h2SplinePPM = spline.getH2PPMNoABC();
                Log.d("TestData", "Calculated h2 with spline - NoABC:" + spline.getH2PPMNoABC() + ", ABC: " + spline.getH2PPMWithABC());
            }

            kotlin.Pair<Double, Double> multispline_pair = getMultisplineH2(device);
            h2MultisplineV1 = multispline_pair.getFirst();
            h2MultisplineV2 = multispline_pair.getSecond();
            Log.d("TestData", "Calculated h2 with multispline - V1:" + h2MultisplineV1 + ", V2: " + h2MultisplineV2);
        }

        // within 14 days of the device calibration
        boolean useBasicSpline = gen2 && ((System.currentTimeMillis() - getCalDate()) < 1209600000L);
        Log.d("TestData", "Should use basic spline " + useBasicSpline + ", " + System.currentTimeMillis() + ", " + getCalDate());

        // -1 means no H2 yet. On gen2 within 14 days of calibration the basic spline wins;
        // otherwise the weighted blend, RR, BAF, DC-Log, multispline V2 and V1 are tried in that
        // order.
        double h2PPM = -1;
        if (useBasicSpline && h2SplinePPM != null) {
            h2PPM = h2SplinePPM;
        } else if (h2MixedWeight != null) {
            h2PPM = h2MixedWeight;
        } else if (h2ResistanceRatio != null) {
            h2PPM = h2ResistanceRatio;
        } else if (h2BAFRatio != null) {
            h2PPM = h2BAFRatio;
        } else if (h2MultisplineLog != null) {
            h2PPM = h2MultisplineLog;
        } else if (h2MultisplineV2 != null) {
            h2PPM = h2MultisplineV2;
        } else if (h2MultisplineV1 != null) {
            h2PPM = h2MultisplineV1;
        }

        // ch4 multispline needs an h2 input
        Double ch4Multispline = null;
        Double ch4MultisplineAdj = null;
        double ch4PPM = -1;
        // Skipped when H2 is still -1, so the CH4 multispline values stay null and the CH4
        // fallbacks below are used.
        if (!(h2PPM == -1)) {
            ch4Multispline = calculateCh4Multispline(device, h2PPM);
            Log.d("TestData", "Calculated ch4 with multispline - " + ch4Multispline);
            ch4MultisplineAdj = calculateCh4Adjusted(device, h2PPM, ch4Multispline);
            Log.d("TestData", "Calculated ch4 with multispline adj - " + ch4MultisplineAdj);
        } else {
            Log.d("TestData", "No H2 input, skip calculating ch4 multispline");
        }

        // The spline value is passed as the mixing input, so in ensemble mode it is null and
        // runModel uses a multiplier of 0.
        H2CH4ModelResult modelResult = runModel(h2SplinePPM, daysSince);
        Double h2PPMModel = modelResult == null ? null : modelResult.getH2PPMModel();
        Double ch4PPMModel = modelResult == null ? null : modelResult.getCh4PPMModel();
        ModelInputs modelInputs = modelResult == null ? null : modelResult.getModelInputs();
        Double h2SplineModel = modelResult == null ? null : modelResult.getH2SplineModel();
        Log.d("TestData", "ModelResult: " + h2PPMModel + ", " + ch4PPMModel + ", " + h2SplineModel);

        // The model result fills in only when no spline-based H2 was found; the mixed value wins
        // over the raw model, and a -1 model result is ignored.
        if (h2PPM == -1) {
            if (h2SplineModel != null) {
                h2PPM = h2SplineModel;
            } else if (h2PPMModel != null && !h2PPMModel.equals(-1.0)) {
                double h2Model = RangesKt.coerceAtLeast((double) h2PPMModel, 0.0);
                h2PPM = h2Model;
            }
        }

        // Last resort: gen1 uses the spline value; gen2, or gen1 without a spline, marks H2
        // unavailable and keeps -1.
        if (h2PPM == -1) {
            Log.d("TestData", "h2PPMToUse still null: " + h2PPM);
            //Gen1 falls back to the spline calculation when all else fails
            if (gen2 || h2SplinePPM == null) {

                h2Unavailable = true;
            } else {
                h2PPM = h2SplinePPM;
            }
        }

        // When the basic spline is in use and reports under 3 ppm H2, the CH4 comes from the
        // simple CH4 spline ahead of the multispline values.
        boolean ch4ToIgnore = (useBasicSpline && h2SplinePPM != null && h2SplinePPM < 3);

        Double tempCH4 = getCh4Ppm();
        if (ch4ToIgnore && tempCH4 != null) {
            ch4PPM = tempCH4;
        } else if (ch4MultisplineAdj != null) {
            ch4PPM = ch4MultisplineAdj;
        } else if (ch4Multispline != null) {
            ch4PPM = ch4Multispline;
        } else if (ch4PPMModel != null && !ch4PPMModel.equals(-1.0)) {
            double ch4Model = RangesKt.coerceAtLeast((double) ch4PPMModel, 0.0);
            ch4PPM = ch4Model;
        } else if (gen2) {
            h2Unavailable = true;
        }

        // Scores use values clamped at 0, so -1 counts as 0 ppm; the TestScore still stores the
        // unclamped values.
        double ch4PPMForScore = RangesKt.coerceAtLeast(ch4PPM, 0.0);
        double h2PPMForScore = RangesKt.coerceAtLeast(h2PPM, 0.0);
        float fScore = scaleToScore(h2PPMForScore + ch4PPMForScore);

        float fScoreH2 = scaleToScore(h2PPMForScore); //0-100
        float fScoreCH4 = scaleToScore(ch4PPMForScore); //0-100

        // Computed features are saved and synced only once per test timestamp, so running the
        // calculation again for the same test does not store them twice.
        if (modelInputs != null) {
            List<FeatureValue> featureValues = modelInputs.extractCalculatedFeatures((float)h2PPMForScore, getTestCreatedOn());
            FeatureStore fs = new FeatureStore();
            boolean hasFeatures = fs.hasFeatures(getTestCreatedOn());
            if (!hasFeatures) {
                fs.saveFeatures(featureValues, false);
                fs.sync(null);
            }
        }

        // The simple CH4 spline value is stored in the CH4 spline slot whether or not it was
        // chosen.
        score = new TestScore(fScore, fScoreH2, fScoreCH4, h2PPM, ch4PPM,
                spline == null ? null : Double.valueOf(spline.getH2PPMNoABC()),
                spline == null ? null : spline.getH2PPMWithABC(),
                tempCH4, h2PPMModel, ch4PPMModel, h2MultisplineV1, h2MultisplineV2, h2SplineModel,
                h2MultisplineLog, h2ResistanceRatio, h2BAFRatio, h2MixedWeight, ch4Multispline, ch4MultisplineAdj);
        // Saturation is judged after scoring and does not change the score; it is only exported as
        // a flag.
        this.saturated = detectSaturation();
    }

    public boolean detectSaturation() {
        if (ensemble) return false;

        // The jump threshold is 2.5% of the larger of the 50 and 100 ppm points over zero gas: 50
        // ppm at 400, 100 ppm at 500 and zero gas 100 give 10.
        double min_h2_sat_jump_ppm = (Math.max(device.s1_h2_50, device.s1_h2_100) - device.s1_zero_gas) * 0.025;

        // Uses type-1 readings from the trigger on, in time order, so ensemble tests would have no
        // data here; they return false earlier.
        List<Float> h2Readings = readings.stream().filter(r -> r.readingType == 1 && r.readingId >= getTriggerSecond()).sorted((a, b) -> Float.compare(a.getSecElapsed(), b.getSecElapsed())).map(r -> r.readingValue).collect(Collectors.toList());

        if (gen2) {
            // Each window of five points is checked: a drop of more than the threshold over four
            // steps, or at least two falling steps. Values 100, 105, 103, 108, 106 have two falls
            // and count as saturated.
            for (int i = 4; i <= h2Readings.size() - 1; i++) {
                if ((h2Readings.get(i) < (h2Readings.get(i - 4) - min_h2_sat_jump_ppm))) {
                    return true;
                }
                int num_h2_points_decreases = 0;
                if (h2Readings.get(i) < h2Readings.get(i - 1)) num_h2_points_decreases++;
                if (h2Readings.get(i - 1) < h2Readings.get(i - 2)) num_h2_points_decreases++;
                if (h2Readings.get(i - 2) < h2Readings.get(i - 3)) num_h2_points_decreases++;
                if (h2Readings.get(i - 3) < h2Readings.get(i - 4)) num_h2_points_decreases++;
                if (num_h2_points_decreases >= 2)
                    return true;
            }
        } else if (h2Readings.size() > 2) {
            // Gen1 needs three points and flags two falls in a row, or a drop of more than the
            // threshold against the reading two places back.
            float prev2_h2 = h2Readings.get(0);
            float prev_h2 = h2Readings.get(1);

            for (int i = 2; i <= h2Readings.size() - 1; i++) {
                float current_h2 = h2Readings.get(i);
                if ((current_h2 < prev_h2) && (prev_h2 < prev2_h2)) {
                    return true;
                } else if (current_h2 < (prev2_h2 - min_h2_sat_jump_ppm)) {
                    return true;
                }

                prev2_h2 = prev_h2;
                prev_h2 = current_h2;
            }
        }
        return false;
    }

    /**
     * Maps total ppm through a spline on (0, 0), (50, 85), (100, 95), (200, 100); at 0 or below
     * the score is 0 and at 200 or above it is 100. Example: 50 ppm gives 85.
     */
    public float scaleToScore(double ppmTotal) {
        return (ppmTotal <= 0) ? 0f :
                ((ppmTotal >= 200) ? 100f :
                    ((float)(new CubicSpline(
                    new double[]{0, 50, 100, 200},
                    new double[]{0, 85, 95, 100}
                ).interpolate(ppmTotal))));
    }

    /*
    Reading shortly before the trigger
     */
    public Float getRecentReading(int reading_type) {
        // Only readings at or before the trigger are used; with triggerSecond -1 there are none
        // and the method returns null.
        List<RawReading> type_reading_values = readings.stream().filter(r -> r.readingType == reading_type && r.readingId <= getTriggerSecond()).collect(Collectors.toList());

        if (type_reading_values.isEmpty()) return null;

        if (gen2) {
            // Gen2 steps back four readings and gen1 three: ten pre-trigger readings give index 6
            // on gen2 and index 7 on gen1. Fewer readings use the first one.
            int startindex = Math.max(0, type_reading_values.size() - 4);
            return type_reading_values.get(startindex).getReadingValue();
        }

        int startindex = Math.max(0, type_reading_values.size() - 3);

        return type_reading_values.get(startindex).getReadingValue();
    }

    /*
    Multisplines
     */

    public long getCalDate() {
        // Returns -1 unless the stored calibration belongs to this device; calculateResults then
        // sees a large age and does not use the basic spline.
        Context context = AppUtils.getAppContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int calibrated_on = prefs.getInt("device_cal_date_did", -1);
        return calibrated_on == device.device_id ? prefs.getLong("device_cal_date", -1) : -1;
    }

    /**
     * @return ppm values for multispline_H2 v1 and v2, the one not calculated is 0. Both null if there are no params specified in SharedPrefs or readings are missing
     */
    public kotlin.Pair<Double, Double> getMultisplineH2(Device device) {
        // Returns null, null when calibration values or readings are missing; otherwise returns
        // (0.0, V2) when the V2 factors are stored, or (V1, 0.0). The averaged base is used
        // instead of this test's base.
        Context context = AppUtils.getAppContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        long calibrated_date = prefs.getLong("multispline_h2_added_on", -1);
        float lfab = prefs.getFloat("multispline_h2_lfab", -1);
        float slope10 = prefs.getFloat("multispline_h2_slope_10", -1);
        float slope50 = prefs.getFloat("multispline_h2_slope_50", -1);
        float intercept10 = prefs.getFloat("multispline_h2_intercept_10", -1);
        float intercept50 = prefs.getFloat("multispline_h2_intercept_50", -1);
        int calibrated_on = prefs.getInt("multispline_h2_did", -1);

        boolean isV1Ready = calibrated_date != -1
                && lfab != -1
                && slope10 != -1
                && slope50 != -1
                && intercept10 != -1
                && intercept50 != -1
                && calibrated_on == device.device_id;

        if (!isV1Ready) {
            return new kotlin.Pair<Double, Double>(null, null);
        }

        Float final_s1 = getFinalReading(1);
        Float rba_s1 = getRevaReading(1);
        if (final_s1 != null && rba_s1 != null && !final_s1.equals(-1f)) {

            // The adjustment factors scale with stored lfab over the averaged base: lfab 100,
            // average 125, slope 0.5 and intercept 0.6 give 0.8 * 0.5 + 0.6 = 1.0.
            float ratio_ref = lfab / rba_s1;
            float slope10New = slope10 * ratio_ref + intercept10;
            float slope50New = ratio_ref * slope50 + intercept50;
            float s1_h2_10 = device.s1_h2_10;
            float s1_h2_50 = device.s1_h2_50;

            float s1_h2_10_adj = prefs.getFloat("multispline_s1_h2_10_adj", -1f);
            float s1_h2_50_adj = prefs.getFloat("multispline_s1_h2_50_adj", -1f);
            // The optional 10 and 50 ppm multipliers are applied only when both are stored.
            if (s1_h2_10_adj != -1 && s1_h2_50_adj != -1) {
                s1_h2_10 *= s1_h2_10_adj;
                s1_h2_50 *= s1_h2_50_adj;
            }

            Log.d("H2 multispline", "s1_h2_10_adjusted:" + s1_h2_10);
            Log.d("H2 multispline", "s1_h2_50_adjusted:" + s1_h2_50);
            Log.d("H2 multispline", "slope10:" + slope10);
            Log.d("H2 multispline", "slope50:" + slope50);
            Log.d("H2 multispline", "intercept10:" + intercept10);
            Log.d("H2 multispline", "intercept50:" + intercept50);
            Log.d("H2 multispline", "adjFact10:" + slope10New);
            Log.d("H2 multispline", "adjFact50:" + slope50New);
            Log.d("H2 multispline", "final_s1:" + final_s1);
            Log.d("H2 multispline", "rba_s1:" + rba_s1);

            // for v2 of the algorithm
            float s1_h2_0_co2_adj = prefs.getFloat("multispline_s1_h2_0_co2_adj", -1f);
            // V2 runs only when both the CO2 factor and the 20 ppm factor are stored.
            float s1_h2_20_adj = prefs.getFloat("multispline_s1_h2_20_adj", -1f);
            boolean is_v2_ready = s1_h2_0_co2_adj != -1 && s1_h2_20_adj != -1;

            if (is_v2_ready) {
                float s1_h2_10_pp_adj = s1_h2_10 * slope10New;
                float s1_h2_50_pp_adj = s1_h2_50 * slope50New;

                // The zero knot is the lower of a straight-line extension below the 10 ppm knot
                // and the averaged base times the CO2 factor.
                float rba_s1_co2_adj = Math.min(
                        s1_h2_10_pp_adj - 10 * ((s1_h2_50_pp_adj - s1_h2_10_pp_adj) / 40f),
                        rba_s1 * s1_h2_0_co2_adj);

                double[] ppm_knots = {0.0, 10.0, 50.0};
                double[] s1_knots = {rba_s1_co2_adj, s1_h2_10_pp_adj, s1_h2_50_pp_adj};

                // The 20 ppm knot is read from a spline with ppm as x and readings as y, the
                // reverse of the final mapping, then scaled by the stored 20 ppm factor.
                double s1_h2_20 = interpolateSpline(ppm_knots, s1_knots, 20.0);
                double s1_h2_20_pp_adj = s1_h2_20_adj * s1_h2_20;

                double[] ppm_knots_v2 = {0.0, 10.0, 20.0, 50.0};
                double output = interpolateSpline(
                        new double[]{rba_s1_co2_adj, s1_h2_10_pp_adj, s1_h2_20_pp_adj, s1_h2_50_pp_adj},
                        ppm_knots_v2,
                        final_s1);

                Log.d("H2 multispline v2", "s1_h2_0_co2_adj:" + s1_h2_0_co2_adj);
                Log.d("H2 multispline v2", "s1_h2_20_adj:" + s1_h2_20_adj);
                Log.d("H2 multispline v2", "s1_h2_10_pp_adj:" + s1_h2_10_pp_adj);
                Log.d("H2 multispline v2", "s1_h2_50_pp_adj:" + s1_h2_50_pp_adj);
                Log.d("H2 multispline v2", "rba_s1_co2_adj:" + rba_s1_co2_adj);
                Log.d("H2 multispline v2", "s1_h2_20:" + s1_h2_20);
                Log.d("H2 multispline v2", "s1_h2_20_pp_adj:" + s1_h2_20_pp_adj);
                Log.d("H2 multispline v2", "output ppm:" + output);

                return new kotlin.Pair<Double, Double>(0.0, Math.max(0.0, output));
            }

            // V1 works on resistance ratios against lfab, so the 0 ppm knot is exactly 1 and the
            // test ratio compares the final reading with the averaged base.
            float lfab_rs_r0 = 1023f / lfab - 1;
            float rs_r0_10_lfab_s1 = (1023f / s1_h2_10 - 1) / lfab_rs_r0;
            float rs_r0_50_lfab_s1 = (1023f / s1_h2_50 - 1) / lfab_rs_r0;
            float rs_r0_10_lfab_s1_adj = slope10New * rs_r0_10_lfab_s1;
            float rs_r0_50_lfab_s1_adj = slope50New * rs_r0_50_lfab_s1;
            float rs_r0_rba_s1 = (1023f / final_s1 - 1) / (1023f / rba_s1 - 1);
            double output = interpolateH2Spline(1f, rs_r0_10_lfab_s1_adj, rs_r0_50_lfab_s1_adj, rs_r0_rba_s1);

            Log.d("H2 multispline", "rs_r0_10_lfab_s1:" + rs_r0_10_lfab_s1);
            Log.d("H2 multispline", "rs_r0_50_lfab_s1:" + rs_r0_50_lfab_s1);
            Log.d("H2 multispline", "rs_r0_10_lfab_s1_adj:" + rs_r0_10_lfab_s1_adj);
            Log.d("H2 multispline", "rs_r0_50_lfab_s1_adj:" + rs_r0_50_lfab_s1_adj);
            Log.d("H2 multispline", "rs_r0_rba_s1:" + rs_r0_rba_s1);
            Log.d("H2 multispline", "output ppm:" + output);

            return new kotlin.Pair<Double, Double>(Math.max(0.0, output), 0.0);
        }

        return new kotlin.Pair<Double, Double>(null, null);
    }

    /**
     * @return Double? ppm value for multisplineCH4 model, null if there are no params specified in SharedPrefs
     */
    public Double calculateCh4Multispline(Device device, double h2Ppm) {
        // Uses the final reading of the CH4 channel; calculateCh4Adjusted calls the three-argument
        // form with a replacement final reading.
        return calculateCh4Multispline(device, h2Ppm, null);
    }

    /**
     * Needs the date, lfab, drift slope, slopes, intercepts, matching device id and nonzero device
     * knots; each missing value keeps isReady false and the method returns null.
     */
    public Double calculateCh4Multispline(Device device, double h2Ppm, Float finalS1Override) {
        Context context = AppUtils.getAppContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // cal ch4 spline values
        long calibrated_date = prefs.getLong("multispline_ch4_added_on", -1);
        float lfab = prefs.getFloat("multispline_ch4_lfab", -1);
        float drift_slope = prefs.getFloat("multispline_ch4_drift_slope", -999);
        float slope_0 = prefs.getFloat("multispline_ch4_slope_0", -1);
        float slope_10 = prefs.getFloat("multispline_ch4_slope_10", -1);
        float slope_50 = prefs.getFloat("multispline_ch4_slope_50", -1);
        float intercept_0 = prefs.getFloat("multispline_ch4_intercept_0", -1);
        float intercept_10 = prefs.getFloat("multispline_ch4_intercept_10", -1);
        float intercept_50 = prefs.getFloat("multispline_ch4_intercept_50", -1);
        int calibrated_on = prefs.getInt("multispline_ch4_did", -1);

        long[] calibrated_dates = new long[]{
                calibrated_date
        };
        float[] lfabs = new float[]{
                lfab
        };
        float[] drift_slopes = new float[]{
                drift_slope
        };
        float[] s2_h2_10s = new float[]{
                device.s2_h2_10
        };
        float[] s2_h2_50s = new float[]{
                device.s2_h2_50
        };
        float[] s2_ch4_10s = new float[]{
                device.s2_ch4_10
        };
        float[] s2_ch4_50s = new float[]{
                device.s2_ch4_50
        };

        // Each check runs only while everything before it passed, so the first missing value
        // decides the result.
        boolean isReady = true;
        for (long calibrated_date_element : calibrated_dates) {
            if (calibrated_date_element == -1) {
                isReady = false;
                break;
            }
        }

        if (isReady) {
            for (float lfab_element : lfabs) {
                if (lfab_element == -1) {
                    isReady = false;
                    break;
                }
            }
        }

        if (isReady) {
            for (float drift_slope_element : drift_slopes) {
                if (drift_slope_element == -999) {
                    isReady = false;
                    break;
                }
            }
        }

        if (isReady) {
            if (slope_0 == -1 || slope_10 == -1 || slope_50 == -1) {
                isReady = false;
            }
        }

        if (isReady) {
            if (intercept_0 == -1 || intercept_10 == -1 || intercept_50 == -1) {
                isReady = false;
            }
        }

        if (isReady) {
            if (calibrated_on != device.device_id) {
                isReady = false;
            }
        }

        if (isReady) {
            for (float s2_h2_10_element : s2_h2_10s) {
                if (s2_h2_10_element == 0) {
                    isReady = false;
                    break;
                }
            }
        }

        if (isReady) {
            for (float s2_h2_50_element : s2_h2_50s) {
                if (s2_h2_50_element == 0) {
                    isReady = false;
                    break;
                }
            }
        }

        if (isReady) {
            for (float s2_ch4_10_element : s2_ch4_10s) {
                if (s2_ch4_10_element == 0) {
                    isReady = false;
                    break;
                }
            }
        }

        if (isReady) {
            for (float s2_ch4_50_element : s2_ch4_50s) {
                if (s2_ch4_50_element == 0) {
                    isReady = false;
                    break;
                }
            }
        }

        if (!isReady) {
            return null;
        }

        // The override replaces only the final reading; the base always comes from the CH4
        // channel, type 11 on gen2 and 4 otherwise.
        Float final_s2 = finalS1Override != null ? finalS1Override : getFinalReading(gen2 ? 11 : 4);
        Float base_s2 = getBaseReading(gen2 ? 11 : 4);

        if (final_s2 == null || base_s2 == null || final_s2.equals(-1f) || base_s2.equals(-1f)) {
            return null;
        }

        float s2_ch4_10_pp = device.s2_ch4_10;
        float s2_ch4_50_pp = device.s2_ch4_50;

        // cal ch4 spline adjustment value
        float s2_ch4_slope_adj = prefs.getFloat("multispline_s2_ch4_slope_adj", -1);

        boolean is_s2_ch4_slope_adj_ready = s2_ch4_slope_adj == -1 ? false : true;
        if (is_s2_ch4_slope_adj_ready) {
            // spread out the 10 and 50 ppm ch4 measurements using the slope of the 50 ppm measurement
            float ppm_step = (device.s2_ch4_50 - lfab) / (50f / s2_ch4_slope_adj);
            // Spreads the CH4 knots by a step from the 50 ppm span: s2_ch4_50 = 600, lfab 100 and
            // factor 2 give a step of 500 / 25 = 20, moving the 50 ppm knot to 1600 and the 10 ppm
            // knot up by 200.
            s2_ch4_50_pp = device.s2_ch4_50 + 50f * ppm_step;
            s2_ch4_10_pp = device.s2_ch4_10 + 10 * ppm_step;
        }

        double[] spline_h2_x = new double[]{
                0.0,
                10.0,
                50.0
        };
        double[] spline_h2_y = new double[]{
                lfab,
                device.s2_h2_10,
                device.s2_h2_50
        };

        // Expected second-sensor reading caused by the given H2 ppm alone, from a spline over the
        // sensor's 0, 10 and 50 ppm H2 points.
        double cal_xh2_s2 = interpolateSpline(spline_h2_x, spline_h2_y, h2Ppm);

        double final__cal_xh2_s2 = final_s2 / cal_xh2_s2;

        double lfab__base_s2 = lfab / base_s2;

        // Corrects the final reading for drift: the ratio of lfab to base, times the drift slope,
        // is added to the final-to-H2 ratio and scaled back by the H2 reading.
        double drift_adjusted_final = ((1 - lfab__base_s2) * drift_slope + final__cal_xh2_s2) * cal_xh2_s2;

        double s2_ch4_50_adjusted = s2_ch4_50_pp;
        double s2_ch4_10_adjusted = s2_ch4_10_pp;
        // Straight CH4 calibration line through the two knots: 300 and 700 give a slope of 10 per
        // ppm and an intercept of 200.
        double cal_slope = (s2_ch4_50_adjusted - s2_ch4_10_adjusted) / 40.0;
        double cal_intercept = s2_ch4_50_adjusted - (50.0 * cal_slope);

        double[] intercept_spline_h2_y = new double[]{
                intercept_0,
                intercept_10,
                intercept_50
        };
        double[] slope_spline_h2_y = new double[]{
                slope_0,
                slope_10,
                slope_50
        };

        // Both adjustments are read at the current H2 ppm and act as relative changes, so 0.1
        // raises the slope by 10%.
        double intercept_adjustment = interpolateSpline(spline_h2_x, intercept_spline_h2_y, h2Ppm);
        double slope_adjustment = interpolateSpline(spline_h2_x, slope_spline_h2_y, h2Ppm);

        double drift_adjusted_slope = cal_slope + (cal_slope * slope_adjustment);
        double drift_adjusted_intercept = cal_intercept + (cal_intercept * intercept_adjustment);

        // Inverts the adjusted line: a corrected final of 400, intercept 200 and slope 10 give 20
        // ppm; negative results are returned as 0.
        double output = (drift_adjusted_final - drift_adjusted_intercept) / drift_adjusted_slope;

        Log.d("CH4 multispline", "h2_ppm" + h2Ppm);
        Log.d("CH4 multispline", "base_s2" + base_s2);
        Log.d("CH4 multispline", "final_s2" + final_s2);
        Log.d("CH4 multispline", "lfab_s2" + lfab);
        Log.d("CH4 multispline", "drift_slope" + drift_slope);
        Log.d("CH4 multispline", "s2_h2_10" + device.s2_h2_10);
        Log.d("CH4 multispline", "s2_h2_50" + device.s2_h2_50);
        Log.d("CH4 multispline", "s2_ch4_10_adjusted" + s2_ch4_10_adjusted);
        Log.d("CH4 multispline", "s2_ch4_50_adjusted" + s2_ch4_50_adjusted);
        Log.d("CH4 multispline", "cal_final_xh2_s2" + cal_xh2_s2);
        Log.d("CH4 multispline", "final__cal_xh2_s2" + final__cal_xh2_s2);
        Log.d("CH4 multispline", "lfab__base_s2" + lfab__base_s2);
        Log.d("CH4 multispline", "drift_adjusted_final" + drift_adjusted_final);
        Log.d("CH4 multispline", "cal_slope" + cal_slope);
        Log.d("CH4 multispline", "cal_intercept" + cal_intercept);
        Log.d("CH4 multispline", "intercept0" + intercept_0);
        Log.d("CH4 multispline", "intercept10" + intercept_10);
        Log.d("CH4 multispline", "intercept50" + intercept_50);
        Log.d("CH4 multispline", "slope0" + slope_0);
        Log.d("CH4 multispline", "slope10" + slope_10);
        Log.d("CH4 multispline", "slope50" + slope_50);
        Log.d("CH4 multispline", "intercept_adjustment" + intercept_adjustment);
        Log.d("CH4 multispline", "slope_adjustment" + slope_adjustment);
        Log.d("CH4 multispline", "drift_adjusted_slope" + drift_adjusted_slope);
        Log.d("CH4 multispline", "drift_adjusted_intercept" + drift_adjusted_intercept);
        Log.d("CH4 multispline", "output" + output);

        return Math.max(0.0, output);
    }

    /**
     * Gen2 only. Corrects CH4 when the readings just before the trigger already rose by more than
     * 10% over a reference; otherwise returns null and the plain multispline value is used.
     */
    public Double calculateCh4Adjusted(Device device, double h2Ppm, Double noAdjCalc) {
        if (!gen2) {
            return null;
        }

        if (noAdjCalc == null) {
            return null;
        }

        Float baseCH4 = getBaseReading(11);
        Float finalCH4 = getFinalReading(11);
        Float recentCH4 = getRecentReading(11);
        if (baseCH4 == null || finalCH4 == null || recentCH4 == null) {
            return null;
        }

        Test previousTest = new DataStore().getLatestTest(device.device_id, true /*get most recent*/);
        // A test from the last 30 minutes supplies the reference reading; otherwise this test's
        // base is used.
        Float referenceCH4 = previousTest != null && previousTest.test_created_on > System.currentTimeMillis() - (1000 * 60 * 30) ? new DataStore().getReferenceCh4Reading(previousTest.test_created_on) : null;
        if (referenceCH4 == null) {
            referenceCH4 = baseCH4;
        }

        if (referenceCH4 == 0f) {
            return null;
        }

        // Example: reference 200 and recent 230 give a rise of 15%, so the adjustment runs; 215
        // gives 7.5% and returns null.
        if (((recentCH4 - referenceCH4) / referenceCH4) > 0.1) {
            float baseRise = recentCH4 - baseCH4;

            // The early rise is removed from the final reading: base 200, recent 230 and final 400
            // give 370 as the replacement final.
            float adjust_baseAt75 = finalCH4 - baseRise;
            Double adjustedReading = calculateCh4Multispline(device, h2Ppm, adjust_baseAt75);
            if (adjustedReading == null) {
                return null;
            }

            // The result is kept between 90% of the previous test's CH4 and the unadjusted value.
            if (previousTest != null && adjustedReading < (previousTest.ch4_ppm * 0.9)) {
                adjustedReading = previousTest.ch4_ppm * 0.9;
            }

            if (adjustedReading > noAdjCalc) {
                adjustedReading = noAdjCalc;
            }

            return adjustedReading;
        }

        return null;
    }

    /**
     * Maps the CH4 channel's final reading through the three-knot spline, using the stored lfab as
     * the zero knot and the device's 10 and 50 ppm CH4 points; requires a matching device id.
     */
    public Double getCh4Ppm() {

        Float final_s1 = getFinalReading(gen2 ? 11 : 4);
        Context context = AppUtils.getAppContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        long calibrated_date = prefs.getLong("multispline_ch4_added_on", -1);
        float lfab = prefs.getFloat("multispline_ch4_lfab", -1);
        int calibrated_on = prefs.getInt("multispline_ch4_did", -1);
        boolean lfab_ready = (lfab == -1f ? false : true) && (calibrated_date != -1);

        if (final_s1 != null && lfab_ready) {
            float lfab_s1 = lfab;

            if (device.s2_ch4_10 != 0 && device.s2_ch4_50 != 0 && calibrated_on == device.device_id) {
                return interpolateH2Spline(lfab_s1, device.s2_ch4_10, device.s2_ch4_50, final_s1);
            }

        }
        return null;
    }

    /**
     * Results of the three methods and their blend; any of them may be null.
     */
    public static final class H2A21Result {
        private final Double h2MultisplineLog;

        public Double getH2BAFRatio() {
            return h2BAFRatio;
        }

        public Double getH2MixedWeight() {
            return h2MixedWeight;
        }

        public Double getH2MultisplineLog() {
            return h2MultisplineLog;
        }

        public Double getH2ResistanceRatio() {
            return h2ResistanceRatio;
        }

        public H2A21Result(Double log, Double resistanceRatio, Double bafRatio, Double mixedWeight) {
            this.h2MultisplineLog = log;
            this.h2ResistanceRatio = resistanceRatio;
            this.h2BAFRatio = bafRatio;
            this.h2MixedWeight = mixedWeight;
        }

        private final Double h2ResistanceRatio;
        private final Double h2BAFRatio;
        private final Double h2MixedWeight;

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof H2A21Result)) return false;
            H2A21Result other = (H2A21Result) o;
            return Objects.equals(h2MultisplineLog, other.h2MultisplineLog)
                    && Objects.equals(h2ResistanceRatio, other.h2ResistanceRatio)
                    && Objects.equals(h2BAFRatio, other.h2BAFRatio)
                    && Objects.equals(h2MixedWeight, other.h2MixedWeight);
        }

        @Override
        public int hashCode() {
            int result = Objects.hashCode(h2MultisplineLog);
            result = result * 31 + Objects.hashCode(h2ResistanceRatio);
            result = result * 31 + Objects.hashCode(h2BAFRatio);
            return result * 31 + Objects.hashCode(h2MixedWeight);
        }

        @Override
        public String toString() {
            return "H2A21Result(h2MultisplineLog=" + h2MultisplineLog + ", h2ResistanceRatio=" + h2ResistanceRatio + ", h2BAFRatio=" + h2BAFRatio
                    + ", h2MixedWeight=" + h2MixedWeight + ")";
        }
    }

    /**
     * Model outputs plus the inputs used, kept so calculateResults can store the calculated
     * features.
     */
    public static final class H2CH4ModelResult {
        public H2CH4ModelResult(Double h2Ppm, Double ch4Ppm, Double splinePpm, ModelInputs modelInputs) {
            this.h2PPMModel = h2Ppm;
            this.ch4PPMModel = ch4Ppm;
            this.h2SplineModel = splinePpm;
            this.modelInputs = modelInputs;
        }

        public Double getCh4PPMModel() {
            return ch4PPMModel;
        }

        public Double getH2PPMModel() {
            return h2PPMModel;
        }

        public Double getH2SplineModel() {
            return h2SplineModel;
        }

        public ModelInputs getModelInputs() {
            return modelInputs;
        }

        private final Double h2PPMModel;
        private final Double ch4PPMModel;
        private final Double h2SplineModel;
        private final ModelInputs modelInputs;

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof H2CH4ModelResult)) return false;
            H2CH4ModelResult other = (H2CH4ModelResult) o;
            return Objects.equals(h2PPMModel, other.h2PPMModel)
                    && Objects.equals(ch4PPMModel, other.ch4PPMModel)
                    && Objects.equals(h2SplineModel, other.h2SplineModel)
                    && Objects.equals(modelInputs, other.modelInputs);
        }

        @Override
        public int hashCode() {
            int result = Objects.hashCode(h2PPMModel);
            result = result * 31 + Objects.hashCode(ch4PPMModel);
            result = result * 31 + Objects.hashCode(h2SplineModel);
            return result * 31 + Objects.hashCode(modelInputs);
        }

        @Override
        public String toString() {
            return "H2CH4ModelResult(h2PPMModel=" + h2PPMModel + ", ch4PPMModel=" + ch4PPMModel + ", h2SplineModel=" + h2SplineModel + ", modelInputs="
                    + modelInputs + ")";
        }
    }

    /**
     * The plain spline value is primitive and always present; the ABC value is null when ABC did
     * not run.
     */
    public static final class H2SplineResult {
        public H2SplineResult(double h2Ppm_noABC, Double h2Ppm_withABC) {
            this.h2PPMNoABC = h2Ppm_noABC;
            this.h2PPMWithABC = h2Ppm_withABC;
        }

        public double getH2PPMNoABC() {
            return h2PPMNoABC;
        }

        public Double getH2PPMWithABC() {
            return h2PPMWithABC;
        }

        private final double h2PPMNoABC;
        private final Double h2PPMWithABC;

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof H2SplineResult)) return false;
            H2SplineResult other = (H2SplineResult) o;
            return Double.compare(h2PPMNoABC, other.h2PPMNoABC) == 0
                    && Objects.equals(h2PPMWithABC, other.h2PPMWithABC);
        }

        @Override
        public int hashCode() {
            return Double.hashCode(h2PPMNoABC) * 31 + Objects.hashCode(h2PPMWithABC);
        }

        @Override
        public String toString() {
            return "H2SplineResult(h2PPMNoABC=" + h2PPMNoABC + ", h2PPMWithABC=" + h2PPMWithABC + ")";
        }
    }

    /**
     * Parameters read by getDcLogParams; the 20 ppm pair and the 75 ppm factor are null when not
     * stored.
     */
    public static final class DCLogParams {
        private final float lfab_s1;
        private final float slope_10;
        private final float intercept_10;
        private final Float slope_20;
        private final Float intercept_20;
        private final float slope_50;
        private final float intercept_50;
        private final Float s1_h2_75_log_knot_adj;

        public DCLogParams(float lfabS1,
                           float slope10,
                           float intercept10,
                           Float slope20,
                           Float intercept20,
                           float slope50,
                           float intercept50,
                           Float s1H275KnotAdj) {
            this.lfab_s1 = lfabS1;
            this.slope_10 = slope10;
            this.intercept_10 = intercept10;
            this.slope_20 = slope20;
            this.intercept_20 = intercept20;
            this.slope_50 = slope50;
            this.intercept_50 = intercept50;
            this.s1_h2_75_log_knot_adj = s1H275KnotAdj;
        }

        public float getLfabS1() {
            return lfab_s1;
        }

        public float getSlope10() {
            return slope_10;
        }

        public float getIntercept10() {
            return intercept_10;
        }

        public Float getSlope20() {
            return slope_20;
        }

        public Float getIntercept20() {
            return intercept_20;
        }

        public float getSlope50() {
            return slope_50;
        }

        public float getIntercept50() {
            return intercept_50;
        }

        public Float getS1H275KnotAdj() {
            return s1_h2_75_log_knot_adj;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof DCLogParams)) return false;
            DCLogParams other = (DCLogParams) o;
            return Float.compare(lfab_s1, other.lfab_s1) == 0
                    && Float.compare(slope_10, other.slope_10) == 0
                    && Float.compare(intercept_10, other.intercept_10) == 0
                    && Objects.equals(slope_20, other.slope_20)
                    && Objects.equals(intercept_20, other.intercept_20)
                    && Float.compare(slope_50, other.slope_50) == 0
                    && Float.compare(intercept_50, other.intercept_50) == 0
                    && Objects.equals(s1_h2_75_log_knot_adj, other.s1_h2_75_log_knot_adj);
        }

        @Override
        public int hashCode() {
            int result = ((Float.floatToIntBits(lfab_s1) * 31 + Float.floatToIntBits(slope_10)) * 31 + Float.floatToIntBits(intercept_10)) * 31;
            result = (result + Objects.hashCode(slope_20)) * 31;
            result = (((result + Objects.hashCode(intercept_20)) * 31 + Float.floatToIntBits(slope_50)) * 31
                    + Float.floatToIntBits(intercept_50)) * 31;
            return result + Objects.hashCode(s1_h2_75_log_knot_adj);
        }

        @Override
        public String toString() {
            return "DCLogParams(lfab_s1=" + lfab_s1 + ", slope_10=" + slope_10 + ", intercept_10=" + intercept_10 + ", slope_20=" + slope_20
                    + ", intercept_20=" + intercept_20 + ", slope_50=" + slope_50 + ", intercept_50=" + intercept_50 + ", s1_h2_75_log_knot_adj=" + s1_h2_75_log_knot_adj
                    + ")";
        }
    }

    /**
     * Parameters read by getBafParams; the 20 ppm factor and the 75 ppm factor are null when not
     * stored.
     */
    public static final class BAFParams {
        private final float lfab_s1;
        private final float baf10;
        private final Float baf20;
        private final float baf50;
        private final Float s1_h2_75_knot_adj;

        public BAFParams(float lfabS1, float baf10, Float baf20, float baf50, Float knotAdj) {
            this.lfab_s1 = lfabS1;
            this.baf10 = baf10;
            this.baf20 = baf20;
            this.baf50 = baf50;
            this.s1_h2_75_knot_adj = knotAdj;
        }

        public float getLfabS1() {
            return lfab_s1;
        }

        public float getBaf10() {
            return baf10;
        }

        public Float getBaf20() {
            return baf20;
        }

        public float getBaf50() {
            return baf50;
        }

        public Float getKnotAdj() {
            return s1_h2_75_knot_adj;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof BAFParams)) return false;
            BAFParams other = (BAFParams) o;
            return Float.compare(lfab_s1, other.lfab_s1) == 0
                    && Float.compare(baf10, other.baf10) == 0
                    && Objects.equals(baf20, other.baf20)
                    && Float.compare(baf50, other.baf50) == 0
                    && Objects.equals(s1_h2_75_knot_adj, other.s1_h2_75_knot_adj);
        }

        @Override
        public int hashCode() {
            int result = (Float.floatToIntBits(lfab_s1) * 31 + Float.floatToIntBits(baf10)) * 31;
            result = ((result + Objects.hashCode(baf20)) * 31 + Float.floatToIntBits(baf50)) * 31;
            return result + Objects.hashCode(s1_h2_75_knot_adj);
        }

        @Override
        public String toString() {
            return "BAFParams(lfab_s1=" + lfab_s1 + ", baf10=" + baf10 + ", baf20=" + baf20 + ", baf50=" + baf50 + ", s1_h2_75_knot_adj="
                    + s1_h2_75_knot_adj + ")";
        }
    }

    /**
     * Blends the DC-Log, RR and BAF values with stored weights. Weights are grouped by the test
     * number they start from, then by the H2 ppm they apply at; calculateWeighted picks the group
     * for the current test, interpolates weights for the ppm, and eases between groups over a
     * crossover period.
     */
    public static final class H2A21WeightCalculator {

        private final List<H2A21WeightResponse> weights;

        private final int crossoverDuration;
        private final int effectiveCrossover;

        public H2A21WeightCalculator(List<? extends H2A21WeightResponse> weights, int crossoverDuration) {
            this.weights = (List<H2A21WeightResponse>) weights;
            this.crossoverDuration = crossoverDuration;
            // A crossover of zero or less is replaced by 10 tests.
            this.effectiveCrossover = crossoverDuration <= 0 ? 10 : crossoverDuration;
            this.groupedWeights = new ArrayList<>();
        }

        private List<kotlin.Pair<Integer, List<H2A21WeightResponse>>> groupedWeights;

        /**
         * A single entry gets weight 1 regardless of ppm. Otherwise groups are sorted by ppm and
         * priorIndex counts those at or below the input. With groups 0, 20 and 50 and ppm 30, the
         * index is 2, so the 20 and 50 groups are mixed.
         */
        public Map<String, Float> getWeightsForPpm(List<? extends H2A21WeightResponse> w, double ppm) {
            if (w.size() == 1) {
                return MapsKt.mapOf(
                        new kotlin.Pair<>(((H2A21WeightResponse) CollectionsKt.first(w)).conv, 1f)
                );
            } else {
                // group by h2 ppm
                List<kotlin.Pair<Integer, List<H2A21WeightResponse>>> partialGroups = new ArrayList<>();
                // Groups are built in a new list on each call, keyed on h2_ppm in first-seen
                // order.
                for (H2A21WeightResponse r : w) {
                    int pos = -1;
                    for (int i = 0; i < partialGroups.size(); i++) { // check if ppm exists in pairs
                        if (partialGroups.get(i).getFirst() == r.h2_ppm) {
                            pos = i;
                            break;
                        }
                    }
                    if (pos == -1) { // if not, add a new group with ppm and weight
                        partialGroups.add(
                                new kotlin.Pair<>(
                                        r.h2_ppm,
                                        CollectionsKt.mutableListOf(
                                                new H2A21WeightResponse[]{r}
                                        ))
                        );
                    } else {    // if exists, add weight to group
                        partialGroups.get(pos).getSecond().add(r);
                    }
                }

                // ensure weights are in order by ppm
                if (partialGroups.size() > 1) {
                    CollectionsKt.sortWith(
                            partialGroups,
                            (a, b) -> Integer.compare(a.getFirst(), b.getFirst())
                    );
                }

                int priorIndex = 0;
                for (kotlin.Pair<Integer, List<H2A21WeightResponse>> partialGroup : partialGroups) {

                    int endPpm = partialGroup.getFirst();
                    if (endPpm > ppm) {
                        break;
                    } else {
                        priorIndex++;
                    }
                }

                // below the first group
                if (priorIndex == 0) {
                    return normalizeWeights(
                            ((kotlin.Pair<Integer, List<H2A21WeightResponse>>) CollectionsKt.first(partialGroups)).getSecond()
                    );
                }
                // above the last group
                else if (priorIndex >= partialGroups.size()) {
                    return normalizeWeights(
                            ((kotlin.Pair<Integer, List<H2A21WeightResponse>>) CollectionsKt.last(partialGroups)).getSecond()
                    );
                }
                // between two groups
                else {
                    kotlin.Pair<Integer, List<H2A21WeightResponse>> lowerGroup = partialGroups.get(priorIndex - 1);
                    kotlin.Pair<Integer, List<H2A21WeightResponse>> upperGroup = partialGroups.get(priorIndex);

                    int ppmDiff = upperGroup.getFirst() - lowerGroup.getFirst();
                    // Example: ppm 30 between 20 and 50 gives a ratio of 10 / 30 = 0.333, so the
                    // lower group gets 0.667 and the upper 0.333.
                    float intermediaryRatio = ((float) ppm - lowerGroup.getFirst()) / ppmDiff;
                    return mergeWeights(
                            lowerGroup.getSecond(),
                            1f - intermediaryRatio,
                            upperGroup.getSecond(),
                            intermediaryRatio
                    );
                }
            }
        }

        /**
         * Weighted mean over the known method names "RR", "DC-log" and "BAF"; other keys and null
         * methods are left out of both sums. RR 20 and BAF 30 at 0.5 each give 25; if BAF is null
         * the result is 20.
         */
        public Double blendWeighted(Double dcLog, Double rr, Double baf, Map<String, Float> weights) {
            double normalizationTerm = 0d;
            double runningSum = 0d;

            for (Map.Entry<String, Float> pair : weights.entrySet()) {
                switch (pair.getKey()) {
                    case "RR":
                        if (rr != null) {
                            normalizationTerm += pair.getValue();
                            runningSum += rr * pair.getValue();
                        }
                        break;
                    case "DC-log":
                        if (dcLog != null) {
                            normalizationTerm += pair.getValue();
                            runningSum += dcLog * pair.getValue();
                        }
                        break;
                    case "BAF":
                        if (baf != null) {
                            normalizationTerm += pair.getValue();
                            runningSum += baf * pair.getValue();
                        }
                        break;
                }
            }

            // When no weight applies the RR value is returned unchanged, and it may itself be
            // null.
            if (normalizationTerm == 0) {
                return rr;
            }

            return runningSum / normalizationTerm;
        }

        /**
         * Divides each weight by the total and adds up repeated method names; LinkedHashMap keeps
         * the order in which names first appear.
         */
        public Map<String, Float> normalizeWeights(List<H2A21WeightResponse> partialWeights) {
            float sum = 0;
            for (H2A21WeightResponse r : partialWeights) {
                sum += r.weight;
            }

            Map<String, Float> m = new LinkedHashMap<>();
            for (H2A21WeightResponse r : partialWeights) {
                if (m.containsKey(r.conv)) {
                    m.put(r.conv, m.get(r.conv) + (r.weight / sum));
                } else {
                    m.put(r.conv, r.weight / sum);
                }
            }

            return m;
        }

        public Map<String, Float> mergeWeights(
                List<? extends H2A21WeightResponse> partialWeights1,
                float weight1,
                List<? extends H2A21WeightResponse> partialWeights2,
                float weight2
        ) {
            List<H2A21WeightResponse> combined = new ArrayList<>();
            for (H2A21WeightResponse r : partialWeights1) {
                // Weights are scaled on the response objects themselves, so those objects keep the
                // scaled values after this call.
                r.weight *= weight1;
                combined.add(r);
            }
            for (H2A21WeightResponse r : partialWeights2) {
                r.weight *= weight2;
                combined.add(r);
            }

            return normalizeWeights(combined);
        }


        /**
         * Rebuilds the groups from scratch on each call, skipping entries without a method name,
         * keyed on test_from and sorted ascending.
         */
        public void groupByTestFrom() {
            groupedWeights = new ArrayList<>();

            for (H2A21WeightResponse weight : weights) {
                if (weight.conv == null) continue;

                int pos = -1;
                for (int i = 0; i < groupedWeights.size(); i++) { // check if test_from exists in pairs
                    if (groupedWeights.get(i).getFirst() == weight.test_from) {
                        pos = i;
                        break;
                    }
                }
                if (pos == -1) { // if not, add a new group with test_from and weight
                    groupedWeights.add(
                            new kotlin.Pair<>(
                                    weight.test_from,
                                    CollectionsKt.mutableListOf(
                                            new H2A21WeightResponse[]{weight}
                                    ))
                    );
                } else {    // if exists, add weight to group
                    groupedWeights.get(pos).getSecond().add(weight);
                }
            }

            // ensure weights are in order by test_from
            if (groupedWeights.size() > 1) {
                CollectionsKt.sortWith(
                        groupedWeights,
                        (a, b) -> Integer.compare(a.getFirst(), b.getFirst()));
            }
        }

        /**
         * @param dcLog    Double? value of dc-log calculation, null if none specified
         * @param rr       Double? value of rr calculation, null if none specified
         * @param baf      Double? value of baf calculation, null if none specified
         * @param ppmInput Double ppm, provided by one of the previous models
         * @param testNum  Int test number
         * @return Double? weighted ppm value, rr if no weights are available
         */
        public Double calculateWeighted(
                Double dcLog,
                Double rr,
                Double baf,
                double ppmInput,
                int testNum
        ) {
            // Grouping runs on every call, so the result always reflects the current weight
            // objects.
            groupByTestFrom();

            // situation 1: no weightings are available, use rr
            if (groupedWeights.size() == 0) {
                return rr;
            }
            // situation 2: only one weighting is available, use weighting regardless of test count
            else if (groupedWeights.size() == 1) {
                Map<String, Float> ratio = getWeightsForPpm(
                        ((kotlin.Pair<Integer, List<H2A21WeightResponse>>) CollectionsKt.first(groupedWeights)).getSecond(),
                        ppmInput
                );
                return blendWeighted(
                        dcLog,
                        rr,
                        baf,
                        ratio
                );
            }
            // situation 3: multiple weightings are available
            else {
                // use the last weighting whose testFrom is not after the current test number
                int partialWeightingsPosition = 0;
                // Keeps the last group whose start is not after the test number; if even the first
                // group starts later, position 0 is used.
                for (int j = 0; j < groupedWeights.size(); j++) {
                    if (groupedWeights.get(j).getFirst() > testNum) {
                        break;
                    } else {
                        partialWeightingsPosition = j;
                    }
                }

                kotlin.Pair<Integer, List<H2A21WeightResponse>> partWeightings = groupedWeights.get(partialWeightingsPosition);
                Log.v("TestData A21 crossover duration", String.valueOf(effectiveCrossover));
                // The first group, or a test more than the crossover past its group's start, uses
                // that group alone.
                if (partialWeightingsPosition == 0 || testNum > partWeightings.getFirst() + effectiveCrossover) {
                    Map<String, Float> ratio = getWeightsForPpm(
                            partWeightings.getSecond(),
                            ppmInput
                    );
                    Log.v("TestData A21 weight", String.valueOf(ratio));
                    return blendWeighted(
                            dcLog,
                            rr,
                            baf,
                            ratio
                    );
                } else {
                    // within the crossover period, blend with the preceding weighting
                    Map<String, Float> selectedRatio = getWeightsForPpm(
                            partWeightings.getSecond(),
                            ppmInput);
                    Double selectedH2Calc = blendWeighted(
                            dcLog,
                            rr,
                            baf,
                            selectedRatio
                    );

                    Map<String, Float> precedingRatio = getWeightsForPpm(
                            groupedWeights.get(partialWeightingsPosition - 1).getSecond(),
                            ppmInput
                    );
                    Double precedingH2Calc = blendWeighted(
                            dcLog,
                            rr,
                            baf,
                            precedingRatio
                    );

                    Log.v("TestData A21 selected weight", String.valueOf(selectedRatio));
                    Log.v("TestData A21 preceeding weight", String.valueOf(precedingRatio));

                    if (selectedH2Calc == null || precedingH2Calc == null) {
                        return rr;
                    } else {
                        // Example: group from test 30, crossover 10 and test 34 give 0.4 for the
                        // selected group and 0.6 for the one before; at test 40 the ratio reaches
                        // 1.0, and from test 41 the group is used alone.
                        double selectedWeighting = (double) (testNum - partWeightings.getFirst()) / effectiveCrossover;
                        Log.v("TestData A21 selected-preceeding ratio", String.valueOf(selectedWeighting));
                        return (selectedH2Calc * selectedWeighting)
                                + (precedingH2Calc
                                * (1 - selectedWeighting));
                    }
                }
            }
        }
    }
}
