/*
 * Turns text containing '#' tags into printer control strings by substitution. tableEncode first
 * rewrites each '#tr:n,x:codes#' tag into an ESC D tab-position sequence. Then cmEncode or
 * receiptCmEncode replace fixed tags with constants from MC and Font; the receipt variant uses a
 * different tag set and stamps the current time. The Normal variants repeat the same two steps and
 * give the same output.
 */
package tw.com.pelvivo.domain.models;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 類描述 ： 把本應用定義的文字命令, 轉換成裝置可以辨識的命令
 */

public class CommandConvert {
    private final static String LOG_TAG = "CommandHandler";


    //處理表格的方法
    public static  String tableEncode(final String str) {
        String content = str;
        final Pattern pattern1 = Pattern.compile("#tr:([0-9]+),x:(.+?)#");
         Matcher matcher = pattern1.matcher(str);

        while (matcher.find()) {
            // The match without its closing '#'. For "#tr:1,x:8,20#ht" this is "#tr:1,x:8,20", the
            // codes are 8 and 20, and the replacement is ESC 'D', chars 8 and 20, then NUL. The
            // kept '#' then joins "ht" to form the next tag "#ht".
            String idStr = matcher.group().substring(0, matcher.group().length() - 1);
            String[] codes = matcher.group(2).split(",");
            String replacement = String.format("%c%c", 27, 'D');
            for (String s : codes) {
                // Each entry must be a decimal number; anything else throws NumberFormatException
                // out of the method, since this is outside the try below.
                int code = Integer.parseInt(s.trim());
                // Code 36 ('$') becomes 35 ('#'), so no '$' reaches replaceFirst's replacement,
                // where it would be read as a group reference.
                if (code == '$') {
                    code = '#';
                }
                // Char 92 is the backslash, which the replacement would read as an escape.
                if (code == '\\') replacement += '\\';
                replacement += new Character((char) code);
            }
            replacement += String.format("%c", 0);
            try {
                // replaceFirst takes idStr as a regex and hits its first remaining occurrence in
                // content, which is the tag just found because earlier ones are already replaced.
                // If the pattern or replacement is rejected, the error is printed and that tag
                // stays as written.
                content = content.replaceFirst(idStr, replacement);

            } catch (Exception e) {
                System.err.println(e.getMessage());
            }
        }

        return content;
    }

    public static String cmEncode(final String str) {
        String content = tableEncode(str);
        // String.replace is literal and replaces every occurrence. tableEncode runs first, so its
        // tags are already gone before these fixed tags are substituted.
        content = content.replace("#ini", MC.ini);
        content = content.replace("#cash", MC.cash);
        content = content.replace("#br", MC.br);
        content = content.replace("#eof", MC.eof);
        content = content.replace("#h1:default", Font.def);
        content = content.replace("#h1:ch", Font.h1CH);
        content = content.replace("#h1:en", Font.h1EN);
        content = content.replace("#line-height2:ch", Font.lineHightCH);
        content = content.replace("#line-height2:en", Font.lineHightEN);
        content = content.replace("#ht", MC.tab);
        content = content.replace("#text-align:center", MC.textAlignCenter);
        content = content.replace("#text-align:left", MC.textAlignLeft);
        content = content.replace("#text-align:right", MC.textAlignRight);
        content = content.replace("#bold", MC.boldsize);

        return content;
    }

    public static String receiptCmEncode(final String str) {
        String content = tableEncode(str);
        content = content.replace("#ini", MC.ini);
        content = content.replace("#multiple", MC.multiple);
        content = content.replace("#single", MC.single);
        content = content.replace("#br", MC.br);
        content = content.replace("#cr", MC.cr);
        content = content.replace("#nextpage", MC.nextpage);
        content = content.replace("#cut", MC.cut);
        content = content.replace("#ht", MC.tab);
        content = content.replace("#text-align:center", MC.textAlignCenter);
        content = content.replace("#text-align:left", MC.textAlignLeft);
        content = content.replace("#text-align:right", MC.textAlignRight);
        content = content.replace("#cash", MC.cash);
        // "#time" gets the date string of a Today built at the moment of this call.
        Today today = new Today();
        content = content.replace("#time", today.date);
        return content;
    }



    //處理表格的方法
    public static  String tableEncodeNormal(final String str) {
        String content = str;
        final Pattern pattern1 = Pattern.compile("#tr:([0-9]+),x:(.+?)#");
         Matcher matcher = pattern1.matcher(str);

        while (matcher.find()) {
            String idStr = matcher.group().substring(0, matcher.group().length() - 1);
            String[] codes = matcher.group(2).split(",");
            String replacement = String.format("%c%c", 27, 'D');
            for (String s : codes) {
                int code = Integer.parseInt(s.trim());
                if (code == '$') {
                    code = '#';
                }
                if (code == '\\') replacement += '\\';
                replacement += new Character((char) code);
            }
            replacement += String.format("%c", 0);
            try {
                content = content.replaceFirst(idStr, replacement);

            } catch (Exception e) {
                System.err.println(e.getMessage());
            }
        }

        return content;
    }

    public static String cmEncodeNormal(final String str) {
        String content = tableEncodeNormal(str);
        content = content.replace("#ini", MC.ini);
        content = content.replace("#cash", MC.cash);
        content = content.replace("#br", MC.br);
        content = content.replace("#eof", MC.eof);
        content = content.replace("#h1:default", Font.def);
        content = content.replace("#h1:ch", Font.h1CH);
        content = content.replace("#h1:en", Font.h1EN);
        content = content.replace("#line-height2:ch", Font.lineHightCH);
        content = content.replace("#line-height2:en", Font.lineHightEN);
        content = content.replace("#ht", MC.tab);
        content = content.replace("#text-align:center", MC.textAlignCenter);
        content = content.replace("#text-align:left", MC.textAlignLeft);
        content = content.replace("#text-align:right", MC.textAlignRight);
        content = content.replace("#bold", MC.boldsize);

        return content;
    }

}
