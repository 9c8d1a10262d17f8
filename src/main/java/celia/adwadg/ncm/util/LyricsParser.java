/*
 * Turns lyric text into timed records and finds what to show at a playback position, with all
 * times in milliseconds. parseStandardLyrics returns LyricLine entries sorted by time, which
 * getCurrentLyric needs because it stops at the first later entry. parseWordLyrics returns
 * WordLyric entries in input order for getCurrentWords to scan. Null or empty input yields an
 * empty list or empty string rather than an error.
 */
package celia.adwadg.ncm.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 歌词解析工具
 * 解析标准LRC歌词与逐字(YRC)歌词，并按播放位置取出当前歌词
 */
public class LyricsParser {
    // [mm:ss.xx] 或 [mm:ss.xxx]
    private static final Pattern TIME_TAG = Pattern.compile("\\[(\\d+):(\\d{1,2})\\.(\\d{2,3})]");
    // [行开始毫秒,行持续毫秒]
    private static final Pattern LINE_TAG = Pattern.compile("^\\[(\\d+),(\\d+)]");
    // (字开始毫秒,字持续毫秒,0)字
    private static final Pattern WORD_TAG = Pattern.compile("\\((\\d+),(\\d+),\\d+\\)([^(]*)");

    /**
     * 一行标准歌词
     */
    public static class LyricLine {
        public final long time; // 毫秒
        public final String text;

        public LyricLine(long time, String text) {
            this.time = time;
            this.text = text;
        }
    }

    /**
     * 逐字歌词中的一个字
     */
    public static class Word {
        public final long start;
        public final long duration;
        public final String text;

        public Word(long start, long duration, String text) {
            this.start = start;
            this.duration = duration;
            this.text = text;
        }
    }

    /**
     * 一行逐字歌词
     */
    public static class WordLyric {
        public final long start;
        public final long duration;
        public final List<Word> words;

        public WordLyric(long start, long duration, List<Word> words) {
            this.start = start;
            this.duration = duration;
            this.words = words;
        }
    }

    /**
     * 解析标准LRC歌词，按时间排序；没有时间标签的行被跳过
     */
    public static List<LyricLine> parseStandardLyrics(String lrc) {
        List<LyricLine> lines = new ArrayList<>();
        if (lrc == null || lrc.isEmpty()) {
            return lines;
        }
        for (String raw : lrc.split("\\r?\\n")) {
            Matcher matcher = TIME_TAG.matcher(raw);
            List<Long> times = new ArrayList<>();
            int textStart = 0;
            // 一行可带多个时间标签，每个标签得到一条歌词
            while (matcher.find() && matcher.start() == textStart) {
                String fraction = matcher.group(3);
                // Two fraction digits are hundredths and three are milliseconds: [01:02.50] and
                // [01:02.500] both give 60000 + 2000 + 500 = 62500.
                long millis = fraction.length() == 2 ? Long.parseLong(fraction) * 10 : Long.parseLong(fraction);
                times.add(Long.parseLong(matcher.group(1)) * 60000 + Long.parseLong(matcher.group(2)) * 1000 + millis);
                // Only tags running back to back from the start of the line count; a tag later in
                // the text ends the loop and stays in the text, and a line with no leading tag
                // adds nothing.
                textStart = matcher.end();
            }
            // [00:10.00][00:20.00]Hello yields two entries, at 10000 and 20000, both with text
            // Hello.
            String text = raw.substring(textStart).trim();
            for (long time : times) {
                lines.add(new LyricLine(time, text));
            }
        }
        // The sort is stable, so equal times keep their input order.
        Collections.sort(lines, (a, b) -> Long.compare(a.time, b.time));
        return lines;
    }

    /**
     * 解析逐字歌词，格式不符的行被跳过
     */
    public static List<WordLyric> parseWordLyrics(String yrc) {
        List<WordLyric> lines = new ArrayList<>();
        if (yrc == null || yrc.isEmpty()) {
            return lines;
        }
        for (String raw : yrc.split("\\r?\\n")) {
            Matcher lineMatcher = LINE_TAG.matcher(raw);
            // Lines without a leading [start,duration] tag are dropped.
            if (!lineMatcher.find()) {
                continue;
            }
            List<Word> words = new ArrayList<>();
            // Words are matched after the line tag only: "(1000,500,0)Hi" becomes a Word at 1000
            // ms lasting 500 ms with text Hi, the text running to the next opening parenthesis.
            Matcher wordMatcher = WORD_TAG.matcher(raw.substring(lineMatcher.end()));
            while (wordMatcher.find()) {
                words.add(new Word(Long.parseLong(wordMatcher.group(1)), Long.parseLong(wordMatcher.group(2)),
                        wordMatcher.group(3)));
            }
            lines.add(new WordLyric(Long.parseLong(lineMatcher.group(1)), Long.parseLong(lineMatcher.group(2)), words));
        }
        return lines;
    }

    /**
     * 当前位置之前（含）最后一行的文字；第一行之前或没有歌词时为空串
     */
    public static String getCurrentLyric(List<LyricLine> lines, int positionMs) {
        String current = "";
        if (lines == null) {
            return current;
        }
        for (LyricLine line : lines) {
            // With lines at 0, 5000 and 9000, position 6000 returns the 5000 line, and position
            // 5000 returns it too because the bound is inclusive.
            if (line.time > positionMs) {
                break;
            }
            current = line.text;
        }
        return current;
    }

    /**
     * 覆盖当前位置的那一行中已经开始的字
     */
    public static List<String> getCurrentWords(List<WordLyric> wordLyrics, int positionMs) {
        List<String> words = new ArrayList<>();
        if (wordLyrics == null) {
            return words;
        }
        for (WordLyric line : wordLyrics) {
            // Half-open window: a line starting at 1000 lasting 3000 covers 1000 through 3999, and
            // only the first covering line is used.
            if (positionMs >= line.start && positionMs < line.start + line.duration) {
                for (Word word : line.words) {
                    // Word starts are compared with the absolute position, so at 2000 each word of
                    // that line starting at or before 2000 is returned, in order.
                    if (word.start <= positionMs) {
                        words.add(word.text);
                    }
                }
                break;
            }
        }
        return words;
    }
}
