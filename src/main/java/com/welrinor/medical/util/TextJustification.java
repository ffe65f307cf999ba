/*
 * Justifies the text of a TextView by padding it with spaces. justText splits the text into
 * paragraphs, lineBreak packs words greedily into lines no wider than maxWidth as measured by the
 * view's paint, and justifyLine widens the gaps of each full line. Within a paragraph the padded
 * lines are joined by single spaces, not newlines, so the view's own wrapping has to break them at
 * the same points. Each paragraph ends with a newline.
 */
package com.welrinor.medical.util;

import android.graphics.Paint;
import android.text.TextPaint;
import android.text.TextUtils;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

public class TextJustification {
    public static void justText(TextView textView, float maxWidth) {
        String text = textView.getText().toString();
        StringBuilder stringBuilder = new StringBuilder();
        // Widths are measured with the view's own paint, so text size and typeface must be set
        // before this call.
        TextPaint paint = textView.getPaint();
        ArrayList<String> paras = paraBreak(text);

        for (int i = 0; i < paras.size(); i++) {
            String line = paras.get(i).trim();
            ArrayList<String> strings = lineBreak(line, paint, maxWidth);
            String justifiedText = TextUtils.join(" ", strings);
            //去除首部空格
            justifiedText = justifiedText.replaceFirst("\\s*", "");
            justifiedText = justifiedText.replaceFirst("\\s*", "");
            stringBuilder.append(justifiedText);
            stringBuilder.append("\n");
        }
        textView.setText(stringBuilder.toString());

    }

    private static ArrayList<String> paraBreak(String text) {
        ArrayList<String> paras = new ArrayList<String>();
        // Runs of newlines collapse, so blank lines are lost; "a\n\n\nb" gives ["a", "b"].
        paras.addAll(Arrays.asList(text.split("\\n+")));
        return paras;
    }

    private static ArrayList<String> lineBreak(String para, Paint paint, float maxWidth) {
        String[] words = para.split("\\s");
        ArrayList<String> lines = new ArrayList<String>();
        String currentLine = "";

        for (String word : words) {
            // When currentLine is empty the measured string starts with a space, so a first word
            // must fit with one space to spare.
            if (paint.measureText(currentLine + " " + word) <= maxWidth) {
                currentLine = currentLine.isEmpty() ? word : currentLine + " " + word;
            } else {
                // Spare width counted in whole space widths and truncated; for example, maxWidth
                // 100, a line of width 82 and a space of width 5 give 3.
                int gapCount = (int) ((maxWidth - paint.measureText(currentLine)) / paint.measureText(" "));
                currentLine = justifyLine(currentLine, gapCount);
                lines.add(currentLine);
                currentLine = word;
            }
        }
        // The last line of each paragraph is added without padding.
        lines.add(currentLine);
        return lines;
    }

    private static String justifyLine(String line, int gapCount) {
        String[] words = line.split("\\s");
        StringBuilder gapBuilder = new StringBuilder(" ");
        String s;
        // 单个词的行没有可分配的间隙
        while (words.length > 1 && gapCount >= (words.length - 1)) {
            // Each pass widens every gap by one space and uses up words.length - 1 from gapCount;
            // for example, 3 words and gapCount 5 end with a three-space gap and gapCount 1.
            s = gapBuilder.append(" ").toString();
            gapBuilder = new StringBuilder(s);
            gapCount -= words.length - 1;
        }
        int i = 0;
        StringBuilder lineBuilder = new StringBuilder();
        for (String word : words) {
            // The leftover gapCount adds one extra space after each of the first words; in the
            // example above the line becomes "a    b   c   ", and the gap also follows the last
            // word.
            if (i < gapCount) {
                lineBuilder.append(word);
                lineBuilder.append(" ");
                lineBuilder.append(gapBuilder);
            } else {
                lineBuilder.append(word);
                lineBuilder.append(gapBuilder);
            }
            i++;
        }
        return lineBuilder.toString();
    }
}
