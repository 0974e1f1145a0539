// Stand-in for the pattern lock library (com.andrognito.patternlockview, not served): turns a
// pattern into text.
package com.andrognito.patternlockview.utils;

import com.andrognito.patternlockview.PatternLockView;

import java.util.List;

public class PatternLockUtils {

    /**
     * The dot ids (row * 3 + column) as digits, in drawing order. Example: the top row drawn
     * left to right gives "012".
     */
    public static String patternToString(PatternLockView patternLockView, List<PatternLockView.Dot> pattern) {
        StringBuilder builder = new StringBuilder();
        if (pattern != null) {
            for (PatternLockView.Dot dot : pattern) {
                builder.append(dot.getId());
            }
        }
        return builder.toString();
    }
}
