package edu.belsavel.util;

import java.util.Vector;

/**
 * Text layout helpers for the listing and text exports.
 */
public class StringUtils {

    /**
     * Lays the texts out in columns of the given widths, one space between columns. A text longer
     * than its column wraps onto continuation lines. Every line ends with a newline.
     */
    public static StringBuffer getColumnatedStrings(String[] texts, int[] widths) {
        // One list of lines per column. The row count is that of the tallest column, and at least
        // one row is always produced.
        Vector[] wrapped = new Vector[texts.length];
        int lines = 1;
        for (int i = 0; i < texts.length; i++) {
            // A null text is treated as empty. widths needs at least as many entries as texts.
            wrapped[i] = breakLine(texts[i] == null ? "" : texts[i], widths[i]);
            lines = Math.max(lines, wrapped[i].size());
        }
        StringBuffer result = new StringBuffer();
        for (int line = 0; line < lines; line++) {
            StringBuffer row = new StringBuffer();
            for (int i = 0; i < texts.length; i++) {
                // A column that has run out of lines contributes an empty cell on the later rows.
                String part = line < wrapped[i].size() ? (String) wrapped[i].get(line) : "";
                if (i > 0) {
                    row.append(' ');
                }
                row.append(part);
                // The last column is not padded, so its text can run past its width.
                if (i < texts.length - 1) {
                    for (int pad = part.length(); pad < widths[i]; pad++) {
                        row.append(' ');
                    }
                }
            }
            // Trailing spaces are stripped, so a row whose later cells are empty has no trailing
            // padding. For example, {"ab","cdef"} with widths {3,2} gives "ab  cd" and "    ef".
            result.append(rtrim(row.toString())).append('\n');
        }
        return result;
    }

    /**
     * Word-wraps the text into lines of at most width characters; a word longer than the width is
     * cut. Line breaks in the text are kept. An empty text gives one empty line.
     */
    public static Vector breakLine(String text, int width) {
        Vector<String> lines = new Vector<String>();
        // A width of zero or less leaves the text as one unwrapped line.
        if (width <= 0) {
            lines.add(text == null ? "" : text);
            return lines;
        }
        // The limit -1 keeps trailing empty paragraphs, so "a\n" gives two lines, "a" and "".
        for (String paragraph : (text == null ? "" : text).split("\r?\n", -1)) {
            StringBuffer line = new StringBuffer();
            // An empty paragraph splits into one empty word, which adds nothing, so it still
            // yields a single empty line.
            for (String word : paragraph.trim().split("\\s+")) {
                // The current line is flushed before a long word is cut, so each cut piece gets a
                // line of its own. The remainder (1 to width characters) then goes through normal
                // wrapping.
                while (word.length() > width) {
                    if (line.length() > 0) {
                        lines.add(line.toString());
                        line.setLength(0);
                    }
                    lines.add(word.substring(0, width));
                    word = word.substring(width);
                }
                // The + 1 accounts for the joining space. A word of exactly width characters fits
                // only on an empty line.
                if (line.length() > 0 && line.length() + 1 + word.length() > width) {
                    lines.add(line.toString());
                    line.setLength(0);
                }
                if (word.length() > 0) {
                    if (line.length() > 0) {
                        line.append(' ');
                    }
                    line.append(word);
                }
            }
            // Every paragraph adds its final line, even when that line is empty.
            lines.add(line.toString());
        }
        return lines;
    }

    private static String rtrim(String s) {
        int end = s.length();
        while (end > 0 && s.charAt(end - 1) == ' ') {
            end--;
        }
        return s.substring(0, end);
    }
}
