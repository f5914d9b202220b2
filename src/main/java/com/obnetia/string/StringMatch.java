package com.obnetia.string;

/**
 * Approximate string matching, used to find similar file names for the legend.
 */
public final class StringMatch {

    /** Below this percentage two strings are not similar at all */
    private static final float kCutOffPercentage = 50f;

    /**
     * @return the length of the longest common contiguous substring of a and b
     */
    public static int lcsLength(String a, String b) {
        if (a == null || b == null)
            return 0;
        int best = 0;
        int[] prev = new int[b.length() + 1];
        for (int i = 1; i <= a.length(); i++) {
            int[] cur = new int[b.length() + 1];
            for (int j = 1; j <= b.length(); j++) {
                if (a.charAt(i - 1) == b.charAt(j - 1)) {
                    cur[j] = prev[j - 1] + 1;
                    best = Math.max(best, cur[j]);
                }
            }
            prev = cur;
        }
        return best;
    }

    /**
     * @return the similarity of a and b in percent, ignoring case; 0 below the cut-off
     */
    public static float approx(String a, String b) {
        if (a == null || b == null || a.length() == 0 || b.length() == 0)
            return 0;
        float percentage = 100f * lcsLength(a.toLowerCase(), b.toLowerCase())
                           / Math.max(a.length(), b.length());
        return percentage < kCutOffPercentage ? 0 : percentage;
    }
}
