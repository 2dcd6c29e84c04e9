/*
 * Measures and fits role names into the fixed pixel widths of two book layouts and splits label
 * lists into pages of indexes. A name is first collapsed to one line by singleLine, then fit
 * measures it with widthHalfPixels, which sums advanceHalfPixels per code point. If it is too
 * wide, fit drops a leading "The " and finally truncates it behind "...". All widths are counted
 * in half-pixels so the bold metric of 11 per character stays exact; the public width methods
 * halve the result, with scriptWidth rounding up and setupWidth rounding down.
 */
package com.example.clocktowerlevels.script;

import java.util.ArrayList;
import java.util.List;

public final class RoleBookLayout {
    public static final int SCRIPT_ROLES_PER_PAGE = 10;
    public static final int SETUP_ROLES_PER_PAGE = 14;
    public static final int PAGE_WIDTH = 114;
    public static final int SETUP_LABEL_WIDTH = 102;
    public static final int SCRIPT_LABEL_WIDTH = 112;
    public static final int SETUP_CHECKBOX_WIDTH = 10;

    /**
     * Regular advances indexed by code point minus 32, covering code points 32 to 126 (95
     * entries); advanceHalfPixels doubles each entry.
     */
    private static final int[] DEFAULT_ASCII_ADVANCE = {
        4, 2, 4, 6, 6, 6, 6, 2, 4, 4, 4, 6, 2, 6, 2, 6,
        6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 2, 2, 5, 6, 5, 6,
        7, 6, 6, 6, 6, 6, 6, 6, 6, 4, 6, 6, 6, 6, 6, 6,
        6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 4, 6, 4, 6, 6,
        3, 6, 6, 6, 6, 6, 5, 6, 6, 2, 6, 5, 3, 6, 6, 6,
        6, 6, 6, 6, 4, 6, 6, 6, 6, 6, 6, 4, 2, 4, 7
    };

    private RoleBookLayout() {
    }

    public static String setupLabel(String name) {
        return fit(name, SETUP_LABEL_WIDTH, false);
    }

    public static String scriptLabel(String name) {
        return fit(name, SCRIPT_LABEL_WIDTH, true);
    }

    /**
     * Always a single line: long names are truncated by fit, not wrapped.
     */
    public static List<String> lines(String name) {
        return List.of(scriptLabel(name));
    }

    public static int setupWidth(String label) {
        return widthHalfPixels(label, false) / 2;
    }

    /**
     * Rounds half-pixels up, e.g. "ab" measures 22 half-pixels, giving (22 + 1) / 2 = 11.
     */
    public static int scriptWidth(String label) {
        return (widthHalfPixels(label, true) + 1) / 2;
    }

    /**
     * Tries the whole label, then the label without a case-insensitive leading "The ", then
     * truncates. For the script width the budget is 224 half-pixels minus 33 for the bold "...",
     * leaving 191; plain ASCII letters cost 11 each, so 17 of them fit (187) and the 18th (198)
     * stops the loop. Trailing spaces left by the cut are stripped before the suffix is appended.
     */
    private static String fit(String name, int pixels, boolean bold) {
        String label = singleLine(name);
        if (widthHalfPixels(label, bold) <= pixels * 2) {
            return label;
        }
        if (label.regionMatches(true, 0, "The ", 0, 4)) {
            label = label.substring(4).strip();
        }
        if (widthHalfPixels(label, bold) <= pixels * 2) {
            return label;
        }

        String suffix = "...";
        int budget = pixels * 2 - widthHalfPixels(suffix, bold);
        int used = 0;
        int end = 0;
        while (end < label.length()) {
            // Steps by code point so a surrogate pair is measured and kept or dropped as one unit.
            int cp = label.codePointAt(end);
            int advance = advanceHalfPixels(cp, bold);
            if (used + advance > budget) {
                break;
            }
            used += advance;
            end += Character.charCount(cp);
        }
        return label.substring(0, end).stripTrailing() + suffix;
    }

    private static String singleLine(String name) {
        if (name == null || name.isBlank()) {
            return "Unknown";
        }

        StringBuilder out = new StringBuilder();
        boolean pendingSpace = false;
        for (int cp : name.codePoints().toArray()) {
            if (Character.isWhitespace(cp) || Character.isSpaceChar(cp) || Character.isISOControl(cp)) {
                pendingSpace = out.length() > 0;
            } else if (Character.getType(cp) == Character.FORMAT) {
                continue;
            } else {
                if (pendingSpace) {
                    out.append(' ');
                }
                out.appendCodePoint(cp);
                pendingSpace = false;
            }
        }
        return out.length() == 0 ? "Unknown" : out.toString();
    }

    private static int widthHalfPixels(String label, boolean bold) {
        int width = 0;
        for (int cp : label.codePoints().toArray()) {
            width += advanceHalfPixels(cp, bold);
        }
        return width;
    }

    /**
     * Any code point outside 32 to 126 costs 36 half-pixels in both metrics.
     */
    private static int advanceHalfPixels(int cp, boolean bold) {
        if (bold) {
            if (cp == ' ') {
                return 10;
            }
            if (cp >= 33 && cp <= 126) {
                return 11;
            }
            return 36;
        }
        if (cp >= 32 && cp <= 126) {
            return DEFAULT_ASCII_ADVANCE[cp - 32] * 2;
        }
        return 36;
    }

    public static List<List<Integer>> pages(List<String> labels) {
        return pages(labels, SCRIPT_ROLES_PER_PAGE);
    }

    public static List<List<Integer>> setupPages(List<String> labels) {
        return pages(labels, SETUP_ROLES_PER_PAGE);
    }

    /**
     * Only the label count is used. For example, 23 labels at 10 per page give [0..9], [10..19]
     * and [20..22], and an empty list gives no pages. Both the pages and the outer list are
     * unmodifiable copies.
     */
    private static List<List<Integer>> pages(List<String> labels, int rolesPerPage) {
        List<List<Integer>> pages = new ArrayList<>();
        for (int start = 0; start < labels.size(); start += rolesPerPage) {
            List<Integer> page = new ArrayList<>();
            for (int i = start; i < Math.min(labels.size(), start + rolesPerPage); i++) {
                page.add(i);
            }
            pages.add(List.copyOf(page));
        }
        return List.copyOf(pages);
    }
}
