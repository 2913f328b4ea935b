/*
 * Checks that HtmlConverter.htmlToText keeps only the visible text: title, style, script and image
 * are dropped, entities are decoded, and block tags become line breaks.
 */
package com.rentebex.sonyericsson.mail.ui.mail;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HtmlConverterTest {

    @Test
    public void keepsTheShownTextAndItsLineBreaksOnly() {
        String html = "<html><head><title>T</title><style>p {color: red}</style></head><body>"
                + "<p>Hello&nbsp;&amp; welcome</p>Line1<br>Line2<img src=\"cid:logo\">"
                + "<script>alert(1)</script><div>&lt;tag&gt;</div><p></p></body></html>";

        // Trace: the paragraph gives "Hello & welcome" with the nbsp as a plain space, then a
        // blank line; br gives one newline; the div's &lt;tag&gt; becomes a literal <tag> after a
        // blank line; the empty closing paragraph adds nothing.
        assertEquals("Hello & welcome\n\nLine1\nLine2\n\n<tag>",
                HtmlConverter.htmlToText(RuntimeEnvironment.getApplication(), html));
    }
}
