package com.rentebex.sonyericsson.mail.ui.mail;

import android.content.Context;
import android.text.Html;

import java.util.regex.Pattern;

/**
 * Turns an HTML mail body into plain text, for quoting it in a reply or forward.
 */
public class HtmlConverter {

    /**
     * Elements whose content is not shown: head, title, style and script.
     */
    private static final Pattern HIDDEN_ELEMENTS = Pattern.compile(
            "<(head|title|style|script)\\b.*?</\\1\\s*>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /**
     * Line breaks stay line breaks, entities are decoded, tags and hidden elements are dropped,
     * images leave nothing and no-break spaces become blanks. Trailing blank lines are cut.
     */
    public static String htmlToText(Context context, String html) {
        String visible = HIDDEN_ELEMENTS.matcher(html).replaceAll("");
        String text = Html.fromHtml(visible, Html.FROM_HTML_MODE_LEGACY).toString();
        return text.replace("\uFFFC", "").replace('\u00A0', ' ').replaceAll("\\s+$", "");
    }
}
