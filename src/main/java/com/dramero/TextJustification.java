/*
 * Fully justifies a TextView's text in place. The text is split into paragraphs at runs of
 * newlines, and each trimmed paragraph is broken greedily into lines that fit widthLimit, as
 * measured by the view's paint. Each finished line is then padded with spaces to fill that width.
 * The result is written back with setText, with a newline after every paragraph, the last one
 * included.
 */
package com.dramero;

import android.graphics.Paint;
import android.text.TextPaint;
import android.text.TextUtils;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class TextJustification {
    public static void justify(TextView textView , float widthLimit){
            String text = textView.getText().toString();
            TextPaint paint = textView.getPaint();

            List<String> paragraphs = new ArrayList<>();
            paragraphs = paraBreak(text, textView);

            String justifiedText = "";
            for (int i =0; i<paragraphs.size(); i++) {
                paragraphs.set(i, paragraphs.get(i).trim());

                List<String> lines = lineBreak(paragraphs.get(i), paint, widthLimit);
                // Lines are built as currentLine + " " + word, starting from an empty string, so
                // the first line begins with a space. replaceFirst strips that leading whitespace
                // from the joined paragraph.
                justifiedText += TextUtils.join(" ", lines).replaceFirst("\\s*", "").replaceFirst("\\s*", "");
                justifiedText +="\n";
            }

            textView.setText(justifiedText);
    }

        public static ArrayList<String> paraBreak(String text, TextView textView){
        ArrayList<String> result = new ArrayList<>();
        String [] tokens = text.split("\\n+");
        for(String str : tokens){
            result.add(str);
        }
        return result;
    }

    private static ArrayList<String> lineBreak(String text, Paint paint, float widthLimit){
        String[] tokens = text.split("\\s");
        ArrayList<String> temp = new ArrayList<>();
        String currentLine = "";

        for(String str : tokens){
            //real current line length is up to this word
            String newLine = currentLine + " " +str;
            if( paint.measureText(newLine) <=widthLimit){
                currentLine += " " + str;
            }else{
                //this word beyond the boundary, this word should stay in following line
                //current line is finished
                int extraSpaces= (int)((widthLimit - paint.measureText(currentLine)) / paint.measureText(" "));
                currentLine = justifyLine(currentLine, extraSpaces);
                temp.add(currentLine);
                currentLine = str;
            }
        }

        temp.add(currentLine);

        return temp;
    }

    /**
     * Each whole round of one space per gap widens the shared separator, and whatever remains adds
     * one space after each of the first tokens. With 3 tokens and 5 extra, the separator grows to
     * 3 spaces with 1 left over, so the first token is followed by 4. Every token, the last
     * included, is followed by the separator.
     */
    private static String justifyLine(String str, int extraSpaces){
        String[] tokens = str.split("\\s");
        String spaces = " ";

        // a single-word line has no gaps to widen
        while(tokens.length > 1 && extraSpaces >= tokens.length-1){
            spaces += " ";
            extraSpaces -= tokens.length-1;
        }
        int i = 0;
        String result = "";
        for(String token : tokens){
            if(i < extraSpaces){
                result += token + " " + spaces;
            }else{
                result += token + spaces;
            }
            i++;
        }
        return result;
    }
}
