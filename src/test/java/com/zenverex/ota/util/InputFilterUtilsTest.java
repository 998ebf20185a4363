/*
 * Robolectric tests for the two InputFilter factories behind the name, password and description
 * fields. Each filter runs over a whole inserted text through apply, and the tests check which
 * characters survive and whether a short toast with the given message is shown when something is
 * dropped. The invalid-character filter keeps letters, digits, spaces, CJK text and punctuation
 * but removes surrogate-pair characters, including text still marked as composing by an input
 * method. The special-character filter is stricter and also removes symbols such as the
 * underscore.
 */
package com.zenverex.ota.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The filters of the name, password and description fields. */
@RunWith(RobolectricTestRunner.class)
public class InputFilterUtilsTest {

    private static String apply(InputFilter filter, CharSequence text) {
        // The text is inserted at position 0 of an empty destination; because toString is called,
        // each case here needs the filter to return a non-null result.
        return filter.filter(text, 0, text.length(), new SpannableString(""), 0, 0).toString();
    }

    @Test
    public void invalidCharFilterKeepsTextAndPunctuationButDropsEmoji() {
        InputFilter filter = InputFilterUtils.createInvalidCharFilter(RuntimeEnvironment.getApplication(), "no emoji");
        assertEquals("Ab_1 中文!", apply(filter, "Ab_1 中文!"));
        // Nothing was dropped, so no toast may have been shown.
        assertNull(ShadowToast.getLatestToast());

        // The surrogate pair between a and b is removed as a whole, and dropping it raises the
        // short toast.
        assertEquals("ab", apply(filter, "a\uD83D\uDE00b"));
        assertEquals("no emoji", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());

        // typed through an input method: the composing span covers the whole entry
        SpannableString composing = new SpannableString("a\uD83D\uDE00b");
        composing.setSpan(new UnderlineSpan(), 0, composing.length(), Spanned.SPAN_COMPOSING);
        assertEquals("ab", apply(filter, composing));
    }

    @Test
    public void specialCharFilterDropsSymbolsOutsideItsSet() {
        InputFilter filter = InputFilterUtils.createSpecialCharFilter(RuntimeEnvironment.getApplication(), "bad char");
        // The underscore kept by the invalid-character filter is removed here, while spaces,
        // digits and CJK text pass.
        assertEquals("ab 12中", apply(filter, "ab 12中"));
        assertEquals("ab", apply(filter, "a_b"));
        assertEquals("ab", apply(filter, "a\uD83D\uDE00b"));
        assertEquals("bad char", ShadowToast.getTextOfLatestToast());
    }
}
