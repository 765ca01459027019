package ui;

/**
 * One scored breath: the F-score (-2 when the calibration is wrong, -1 when not scored), the H2 ppm
 * without and with the ABC correction (-1 when not computed) and the sensor conversion id.
 */
public class BreathScore {
    private final float fScore;
    private final double h2PpmNoAbc;
    private final double h2PpmWithAbc;
    private final int convId;

    public BreathScore(float fScore, double h2PpmNoAbc, double h2PpmWithAbc, int convId) {
        this.fScore = fScore;
        this.h2PpmNoAbc = h2PpmNoAbc;
        this.h2PpmWithAbc = h2PpmWithAbc;
        this.convId = convId;
    }

    public float getFScore() {
        return fScore;
    }

    public double getH2PpmNoAbc() {
        return h2PpmNoAbc;
    }

    public double getH2PpmWithAbc() {
        return h2PpmWithAbc;
    }

    public int getConvId() {
        return convId;
    }
}
