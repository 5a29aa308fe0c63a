package com.zennolia.xsrmservice.fft;

/**
 * In-place complex FFT (radix 2) over interleaved re/im values, unscaled.
 */
public class Fft {

    /**
     * Transforms a[0..n) holding n / 2 complex values: X[k] = sum of x[j] * e^(isign * 2 pi i j k
     * / (n / 2)). ip and w are the caller's work tables: ip[0] holds the size the cosine/sine
     * table in w was made for (0 = none), w needs n / 2 values.
     */
    public static void transform(int n, int isign, double[] a, int[] ip, double[] w) {
        int size = n / 2;
        int half = size / 2;
        if (ip[0] != size) {
            for (int k = 0; k < half; k++) {
                double angle = 2.0 * Math.PI * k / size;
                w[2 * k] = Math.cos(angle);
                w[2 * k + 1] = Math.sin(angle);
            }
            ip[0] = size;
        }
        // bit-reversal permutation
        for (int i = 1, j = 0; i < size; i++) {
            int bit = size >> 1;
            for (; (j & bit) != 0; bit >>= 1) {
                j ^= bit;
            }
            j ^= bit;
            if (i < j) {
                double re = a[2 * i], im = a[2 * i + 1];
                a[2 * i] = a[2 * j];
                a[2 * i + 1] = a[2 * j + 1];
                a[2 * j] = re;
                a[2 * j + 1] = im;
            }
        }
        for (int len = 2; len <= size; len <<= 1) {
            int step = size / len;
            for (int start = 0; start < size; start += len) {
                for (int k = 0; k < len / 2; k++) {
                    double wr = w[2 * k * step];
                    double wi = isign * w[2 * k * step + 1];
                    int p = 2 * (start + k), q = 2 * (start + k + len / 2);
                    double tr = a[q] * wr - a[q + 1] * wi;
                    double ti = a[q] * wi + a[q + 1] * wr;
                    a[q] = a[p] - tr;
                    a[q + 1] = a[p + 1] - ti;
                    a[p] += tr;
                    a[p + 1] += ti;
                }
            }
        }
    }
}
