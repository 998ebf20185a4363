/*
 * Supplies Android InputFilters that strip unwanted characters from text as it is typed, showing a
 * toast and logging whenever one is dropped. Each filter walks the inserted range one char at a
 * time. Characters in a fixed class of ASCII and full-width punctuation are kept at once, and any
 * other character is judged by isInvalidXmlChar or by isUnsupportedCharType. A dropped high
 * surrogate also skips its low half, so an emoji is removed whole.
 */
package com.zenverex.ota.util;

import android.content.Context;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.widget.Toast;

import com.zenverex.ota.sdk.Logger;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class InputFilterUtils {
    private static final String LOG_TAG = "InputFilterUtils";
    public static InputFilter createInvalidCharFilter(final Context context, final String toastInfo) {
        return new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                StringBuffer buffer = new StringBuffer();
                // Characters in this class, which includes the space and the underscore, are kept
                // without further checks.
                Pattern p = Pattern.compile("[ _\"`~!@#$%^&*()+=|{}':;',\\[\\].<>/?~！@#￥%……&*（）——+|{}【】‘；：”“’。，、？]");
                //将所有的合法字符添加进入
                Logger.log(LOG_TAG, "source is " + source);
                for (int i = start; i < end; i++) {
                    char codePoint = source.charAt(i);
                    Matcher matcher = p.matcher("" + codePoint);
                    if (matcher.find()) {
                        Logger.log(LOG_TAG, toastInfo +" matcher.find()");
                        buffer.append(codePoint);
                    } else if (!isInvalidXmlChar(codePoint)) {
                        buffer.append(codePoint);
                    } else {
                        // Reached for control chars such as 0x01 and for surrogate halves, for
                        // example the high surrogate that starts an emoji.
                        ToastUtils.showToast(context, toastInfo, Toast.LENGTH_SHORT);
                        //非法字符，不能输入
                        Logger.log(LOG_TAG, toastInfo +" codePoint " + source);
                        // Skips the rest of the code point (the low half of a surrogate pair).
                        i += (Character.charCount(Character.codePointAt(source, i)) - 1);
                    }
                }
                // Spans are copied only when nothing was dropped, so offsets in source and buffer
                // line up; otherwise a plain buffer is returned and the inserted text loses its
                // styling.
                if (source instanceof Spanned && buffer.length() == end - start) {
                    SpannableString sp = new SpannableString(buffer);
                    TextUtils.copySpansFrom((Spanned) source, start, end, null, sp, 0);
                    return sp;
                } else {
                    return buffer;
                }
            }
        };
    }

    /**
     * NUL, tab, newline and carriage return are accepted while other controls below 0x20 are not;
     * surrogates 0xD800 to 0xDFFF and the values 0xFFFE and 0xFFFF also count as invalid.
     */
    public static boolean isInvalidXmlChar(char codePoint){
        if (codePoint == 0x0 ||
                codePoint == 0x9 ||
                codePoint == 0xA ||
                codePoint == 0xD ||
                (codePoint >= 0x20 && codePoint <= 0xD7FF) ||
                (codePoint >= 0xE000 && codePoint <= 0xFFFD) ||
                (codePoint >= 0x10000 && codePoint <= 0x10FFFF)) {
            return false;
        }
        return true;
    }

    public static InputFilter createSpecialCharFilter(final Context context, final String SP) {
        return new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                StringBuffer buffer = new StringBuffer();
                // Unlike the class in createInvalidCharFilter, this one has no underscore, so '_'
                // (connector punctuation) falls through to isUnsupportedCharType and is rejected.
                Pattern p = Pattern.compile("[ \"`~!@#$%^&*()+=|{}':;',\\[\\].<>/?~！@#￥%……&*（）——+|{}【】‘；：”“’。，、？]");
                for (int i = start; i < end; i++) {
                    char codePoint = source.charAt(i);
                    Matcher m = p.matcher("" + codePoint);
                    if (m.find()) {
                        //将所有的合法字符添加进入
                        buffer.append(codePoint);
                    } else if (!isUnsupportedCharType(codePoint)) {
                        buffer.append(codePoint);
                    } else {
                        ToastUtils.showToast(context, SP, Toast.LENGTH_SHORT);
                        //非法字符，不能输入
                        Logger.log(LOG_TAG, SP +" sp codePoint " + source);
                        i += (Character.charCount(Character.codePointAt(source, i)) - 1);
                    }
                }
                if (source instanceof Spanned) {
                    SpannableString sp = new SpannableString(buffer);
                    TextUtils.copySpansFrom((Spanned) source, start, end, null, sp, 0);
                    return sp;
                } else {
                    return buffer;
                }
            }
        };
    }

    /**
     * Character.getType values 0 to 10 cover unassigned code points, letters, marks and digit or
     * letter numbers. Everything above, such as separators, controls, surrogates, punctuation and
     * symbols, is reported as unsupported. For example '5' has type 9 and passes, while '€' has
     * type 26 and is rejected.
     */
    public static boolean isUnsupportedCharType(char codePoint) {
        int type = Character.getType(codePoint);

        if (type > 10) {
            return true;
        }

        return false;
    }
}
