/*
 * Builds a piecewise cubic curve through at least three points and evaluates it at any x. The
 * constructor picks a slope at each point, turns each pair of neighbouring points with their
 * slopes into cubic coefficients in absolute x, and stores one cubic per interval; interpolate
 * finds the interval for x and evaluates that cubic. Knots may run ascending or descending, which
 * is judged from the first two x values only.
 */
package com.prirovo.healthcare;

/**
 * Piecewise cubic interpolation through the given points.
 */
public class SplineInterpolator {

    private SplineSegments spline;

    private boolean ascending = true;

    public SplineInterpolator(double[] xValues, double[] yValues) throws IllegalArgumentException {
        if (xValues.length != yValues.length) {
            throw new IllegalArgumentException("Spline array length mismatch!");
        }

        if (xValues.length < 3) {
            throw new IllegalArgumentException("Too few points!");
        }

        // Direction is taken from the first two x values; the segment search later compares using
        // this flag.
        this.ascending = xValues[0] < xValues[1];
        double[] h = new double[xValues.length - 1];
        double[] delta = new double[xValues.length - 1];
        double[] D = new double[xValues.length - 1 + 1];
        for (int i = 0; i < xValues.length - 1; i++) {
            h[i] = xValues[i + 1] - xValues[i];
            delta[i] = yValues[i + 1] - yValues[i];
        }

        // An interior slope is a harmonic mean of the neighbouring secant slopes when both have
        // the same sign, and 0 at a peak, trough or flat step, so the curve does not overshoot
        // there; e.g. h = 1 with rises 2 and 4 gives 2 / (0.5 + 0.25) ≈ 2.667.
        for (int i = 1; i < xValues.length - 1; i++) {

            double mul = delta[i - 1] * delta[i];

            if (mul > 0) {
                D[i] = 2 / (h[i - 1] / delta[i - 1] + h[i] / delta[i]);
            } else if (mul <= 0) {
                D[i] = 0.0;
            }
        }

        // Both end slopes are 1.5 times the end secant slope minus half the next slope in; e.g.
        // rise 2 over h = 1 with D[1] ≈ 2.667 gives 3 - 1.333 ≈ 1.667.
        D[0] = (3 * delta[0] / (2 * h[0])) - (D[1] / 2);

        D[D.length - 1] = 3 * delta[delta.length - 1] / (2 * h[h.length - 1]) - D[D.length - 2] / 2;

        double[] dA = new double[D.length];
        double[] dB = new double[D.length];
        double[] dC = new double[D.length];
        double[] dD = new double[D.length];

        for (int i = 1; i <= xValues.length - 1; i++) {

            // B1 and B2 are the second derivatives at the left and right ends of the interval from
            // x[i-1] to x[i], fixed by the end values and the two slopes; the cubic and quadratic
            // coefficients follow from them.
            double B1 = (D[i] + 2 * D[i - 1]) * -2 / h[i - 1] + 6 * delta[i - 1] / (h[i - 1] * h[i - 1]);
            double B2 = (2 * D[i] + D[i - 1]) * 2 / h[i - 1] - 6 * delta[i - 1] / (h[i - 1] * h[i - 1]);

            dD[i] = (B2 - B1) / (6 * h[i - 1]);
            dC[i] = (xValues[i] * B1 - xValues[i - 1] * B2) / (2 * h[i - 1]);
            dB[i] = (delta[i - 1] - dC[i] * (xValues[i] * xValues[i] - xValues[i - 1] * xValues[i - 1]) - dD[i] * (xValues[i] * xValues[i] * xValues[i] - xValues[i - 1] * xValues[i - 1] * xValues[i - 1])) / h[i - 1];
            dA[i] = yValues[i - 1] - dB[i] * xValues[i - 1] - dC[i] * xValues[i - 1] * xValues[i - 1] - dD[i] * xValues[i - 1] * xValues[i - 1] * xValues[i - 1];
        }

        CubicPolynomial[] splines = new CubicPolynomial[xValues.length - 1];

        // Arrays dA..dD are filled from index 1, so interval i-1 takes the coefficients at index
        // i.
        for (int i = 1; i <= splines.length; i++) {
            splines[i - 1] = new CubicPolynomial(dA[i], dB[i], dC[i], dD[i], xValues[i - 1]);
        }

        this.spline = new SplineSegments(xValues, splines);
    }

    public double interpolate(double x) {
        return this.spline.evaluateAt(x);
    }

    private class CubicPolynomial {

        double[] coefficients;
        double origin;

        CubicPolynomial(double a, double b, double c, double d, double x) {
            this.coefficients = new double[]{a, b, c, d};
            this.origin = x;
        }

        public double evaluate(double x) {
            // The caller passes x minus the segment's start knot, and adding origin back restores
            // absolute x, which the coefficients were built for; the sum is then evaluated by
            // Horner's rule.
            x = x + this.origin;

            double sum = this.coefficients[this.coefficients.length - 1];

            for (int i = this.coefficients.length - 2; i >= 0; i--) {
                sum = sum * x + this.coefficients[i];
            }

            return sum;
        }
    }

    private class SplineSegments {

        private CubicPolynomial[] polynomials;
        private double[] knots;

        SplineSegments(double[] knots, CubicPolynomial[] splines) {
            this.knots = knots;
            this.polynomials = splines;
        }

        private double evaluateAt(double input) {
            int n = 0;

            // n ends as the last interior knot that input lies strictly beyond, so with knots 0,
            // 1, 2, 3 an input of 1.5 uses segment 1 and exactly 1 uses segment 0; values outside
            // the range extend the first or last cubic.
            for (int k = 1; k < this.knots.length - 1; k++) {
                if ((ascending && input > this.knots[k]) || (!ascending && input < this.knots[k])) {
                    n = k;
                }
            }

            return this.polynomials[n].evaluate(input - this.knots[n]);
        }
    }
}
