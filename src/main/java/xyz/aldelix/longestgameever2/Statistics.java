/*
 * Computes the mean, sample variance, standard deviation and median of the array it wraps; the
 * array is held by reference, not copied.
 */
package xyz.aldelix.longestgameever2;

import java.util.Arrays;

public class Statistics {

    private int mSize;
    private double[] mData;

    public Statistics(double[] data) {
        this.mData = data;
        this.mSize = data.length;
    }

    public double getMean() {
        double sum = 0.0;
        for(double a : mData) {
            sum += a;
        }
        return sum/mSize;
    }

    public double getVariance() {
        double mean = getMean();
        double temp = 0;
        for(double a :mData) {
            temp += (a-mean)*(a-mean);
        }
        // Divides by n − 1, so a single value gives 0/0 = NaN.
        return temp/(mSize-1);
    }

    public double getStdDev() {
        return Math.sqrt(getVariance());
    }

    public double median() {
        // Sorts in place, which also reorders the caller's array; an empty array fails on index
        // -1.
        Arrays.sort(mData);

        if (mData.length % 2 == 0) {
            return (mData[(mData.length / 2) - 1] + mData[mData.length / 2]) / 2.0;
        } else {
            return mData[mData.length / 2];
        }
    }
}
