/*
 * Holds one lecture sentence with its Korean text, optional extra text, a time value and male and
 * female lengths; the two string methods join the texts with blank lines between them.
 */
package com.cyberix.pattern500alite.utils;

public class Sentences {
    public int lectureNum;
    public int sentenceNum;
    public String sentence;
    public String korean;
    public String extra;
    public int time;
    public int mLength;
    public int fLength;

    public Sentences(int lectureNum, int sentenceNum, String sentence, String korean,
                     String extra, int time, int mLength, int fLength) {
        this.lectureNum = lectureNum;
        this.sentenceNum = sentenceNum;
        this.sentence = sentence;
        this.korean = korean;
        this.extra = extra;
        this.time = time;
        // Durations are clamped to at least 1200, e.g. 800 becomes 1200.
        this.mLength = Math.max(mLength,1200);
        this.fLength = Math.max(fLength,1200);
    }

    /**
     * With extra null or "", returns sentence, a blank line, then korean; otherwise appends
     * another blank line and extra, e.g. "A\r\n\r\nB\r\n\r\nC".
     */
    public String totalString() {
        String string;
        if (extra == null || extra.equals("")) {
            string = onlyContents();
        } else {
            string = onlyContents() + "\r\n\r\n" + extra;
        }
        return string;
    }

    public String onlyContents() {
        return sentence + "\r\n\r\n" + korean;
    }
}
