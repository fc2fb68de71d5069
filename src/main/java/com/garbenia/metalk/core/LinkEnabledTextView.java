/*
 * Emoji-capable TextView that finds web links, e-mail addresses and phone numbers in a text, drops
 * overlapping matches, and makes the remaining ones clickable. gatherLinksForText fills three raw
 * lists by regex and then filters them in a fixed order: links against raw e-mails, e-mails
 * against the already filtered links, and phones against raw links and e-mails. The kept matches
 * become InternalURLSpans on a SpannableString that is set as the text. A tap passes the matched
 * string and its type to the registered TextLinkClickListener.
 */
package com.garbenia.metalk.core;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.util.Patterns;
import android.view.View;

import io.github.rockerhieu.emojicon.EmojiconTextView;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LinkEnabledTextView extends EmojiconTextView {


    /**
     * Raw regex matches from the last gatherLinksForText call, with start inclusive and end
     * exclusive as offsets into that text.
     */
    private final ArrayList<Hyperlink> listOfLinks = new ArrayList<Hyperlink>();
    private final ArrayList<Hyperlink> listOfPhones = new ArrayList<Hyperlink>();
    private final ArrayList<Hyperlink> listOfEmails = new ArrayList<Hyperlink>();

    /**
     * Matches kept after overlap filtering; only these get spans and are returned by the getters.
     */
    private final ArrayList<Hyperlink> trueListOfLinks = new ArrayList<Hyperlink>();
    private final ArrayList<Hyperlink> trueListOfPhones = new ArrayList<Hyperlink>();
    private final ArrayList<Hyperlink> trueListOfEmails = new ArrayList<Hyperlink>();

    public LinkEnabledTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Builds a new list on each call; it is empty until gatherLinksForText has run.
     */
    public List<String> getLinks() {
        List<String> links = new ArrayList<String>();
        for (int i = 0; i < trueListOfLinks.size(); i++) {
            links.add(trueListOfLinks.get(i).textSpan.toString());
        }
        return links;
    }

    public List<String> getPhones() {
        List<String> links = new ArrayList<String>();
        for (int i = 0; i < trueListOfPhones.size(); i++) {
            links.add(trueListOfPhones.get(i).textSpan.toString());
        }
        return links;
    }

    public List<String> getEmails() {
        List<String> links = new ArrayList<String>();
        for (int i = 0; i < trueListOfEmails.size(); i++) {
            links.add(trueListOfEmails.get(i).textSpan.toString());
        }
        return links;
    }

    // a link is rejected if it is the tail of a longer e-mail or overlaps an e-mail
    private boolean isCheckLinkByEmail(Hyperlink l) {
        for (int i = 0; i < listOfEmails.size(); i++) {
            Hyperlink em = listOfEmails.get(i);
            if(em.end - em.start > l.end - l.start && l.end == em.end) return false;
            // Comparisons use <= on end-exclusive offsets, so ranges that only touch also count:
            // an e-mail at 0..5 rejects a link at 5..9, because 5 >= 5.
            if (em.start <= l.start && em.end >= l.start) return false;
            if (em.start <= l.end && em.end>= l.end) return false;
        }
        return true;
    }

    /**
     * An e-mail is kept only if neither of its endpoints lies within a link kept by fillTrueLinks,
     * so that method must run first.
     */
    private boolean isCheckEmailByLink(Hyperlink l) {
        for (int i = 0; i < trueListOfLinks.size(); i++) {
            Hyperlink em = trueListOfLinks.get(i);
            if (em.start <= l.start && em.end >= l.start) return false;
            if (em.start <= l.end && em.end >= l.end) return false;
        }
        return true;
    }

    private void fillTrueLinks() {
        trueListOfLinks.clear();
        for (int i = 0; i < listOfLinks.size(); i++) {
            Hyperlink l = listOfLinks.get(i);
            if(isCheckLinkByEmail(l)) {
                trueListOfLinks.add(l);
            }
        }
    }

    private void fillTrueEmails() {
        trueListOfEmails.clear();
        for (int i = 0; i < listOfEmails.size(); i++) {
            Hyperlink l = listOfEmails.get(i);
            if(isCheckEmailByLink(l)) {
                trueListOfEmails.add(l);
            }
        }
    }

    /**
     * A phone needs 10 to 14 characters once dots, dashes, spaces, brackets and plus signs are
     * stripped. For example, "+1 (555) 123-4567" leaves "15551234567", 11 characters, and passes;
     * "123-4567" leaves 7 and is dropped.
     */
    private boolean isCheckPhoneByLinkEmail(Hyperlink l) {
        final String phone = l.textSpan.toString()
                .replace(".", "")
                .replace("-", "")
                .replace(" ", "")
                .replace("(", "")
                .replace(")", "")
                .replace("+", "");

        if(phone.length() < 10 || phone.length() > 14) return false;
        // Phones are checked against the raw link and e-mail lists, so a phone is dropped even
        // when the overlapping link or e-mail was itself rejected.
        for (int i = 0; i < listOfLinks.size(); i++) {
            Hyperlink em = listOfLinks.get(i);
            if (em.start <= l.start && em.end >= l.start) return false;
            if (em.start <= l.end && em.end >= l.end) return false;
        }
        for (int i = 0; i < listOfEmails.size(); i++) {
            Hyperlink em = listOfEmails.get(i);
            if (em.start <= l.start && em.end >= l.start) return false;
            if (em.start <= l.end && em.end >= l.end) return false;
        }
        return true;
    }

    private void fillTruePhones() {
        trueListOfPhones.clear();
        for (int i = 0; i < listOfPhones.size(); i++) {
            Hyperlink l = listOfPhones.get(i);
            if(isCheckPhoneByLinkEmail(l)) {
                trueListOfPhones.add(l);
            }
        }
    }


    /**
     * Every call clears all six lists, so the spans and the getters reflect only this text.
     */
    public void gatherLinksForText(String linkableText) {
        SpannableString spanable = new SpannableString(linkableText);
        listOfLinks.clear();
        // The three patterns each scan the whole text on their own, so one substring can land in
        // more than one raw list; the fill steps below settle those overlaps.
        gatherLinks(listOfLinks, spanable, Patterns.WEB_URL, "link");
        listOfEmails.clear();
        gatherLinks(listOfEmails, spanable, Patterns.EMAIL_ADDRESS, "email");
        listOfPhones.clear();
        gatherLinks(listOfPhones, spanable, Patterns.PHONE, "phone");

        // Order matters: fillTrueEmails reads trueListOfLinks, which fillTrueLinks fills.
        fillTrueLinks();
        fillTrueEmails();
        fillTruePhones();

        for (int i = 0; i < trueListOfLinks.size(); i++) {
            Hyperlink l = trueListOfLinks.get(i);
            try {
                // A setSpan failure is swallowed, so a bad range skips only that one span.
                // SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge outside the span.
                spanable.setSpan(l.span, l.start, l.end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } catch (Exception e) {
            }
        }
        for (int i = 0; i < trueListOfEmails.size(); i++) {
            Hyperlink l = trueListOfEmails.get(i);
            try {
                spanable.setSpan(l.span, l.start, l.end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } catch (Exception e) {
            }
        }
        for (int i = 0; i < trueListOfPhones.size(); i++) {
            Hyperlink l = trueListOfPhones.get(i);
            try {
                spanable.setSpan(l.span, l.start, l.end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } catch (Exception e) {
            }
        }
        // Taps reach the clickable spans only when the view has a movement method such as
        // LinkMovementMethod.
        setText(spanable);
    }

    /**
     * One regex match: the matched text, its prebuilt click span, and its start (inclusive) and
     * end (exclusive) offsets.
     */
    class Hyperlink {
        CharSequence textSpan;
        InternalURLSpan span;
        int start;
        int end;
    }

    /**
     * Appends one Hyperlink per match, scanning from left to right; the type string is carried
     * into the span and handed to the listener on click.
     */
    private final void gatherLinks(ArrayList<Hyperlink> links, Spannable s, Pattern pattern, String type) {
        // Matcher matching the pattern
        Matcher m = pattern.matcher(s);
        while (m.find()) {
            int start = m.start();
            int end = m.end();

            Hyperlink spec = new Hyperlink();
            spec.textSpan = s.subSequence(start, end);
            spec.span = new InternalURLSpan(spec.textSpan.toString(), type);
            spec.start = start;
            spec.end = end;
            links.add(spec);
        }
    }

    /**
     * onClick calls this directly, so it must be set before the user can tap a span.
     */
    TextLinkClickListener mListener;

    public void setOnTextLinkClickListener(TextLinkClickListener newListener) {
        mListener = newListener;
    }

    /**
     * Click span that keeps the matched string and its type ("link", "email" or "phone"), as set
     * by gatherLinksForText.
     */
    public class InternalURLSpan extends ClickableSpan {
        private final String clickedSpan;
        private final String type;

        private InternalURLSpan(String clickedString, String type) {
            clickedSpan = clickedString;
            this.type = type;
        }

        @Override
        public void onClick(View textView) {
            mListener.onTextLinkClick(textView, clickedSpan, type);
        }
    }
}
