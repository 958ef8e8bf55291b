/*
 * Shows a full-screen dialog with a legal text and an info text, both read from raw UTF-8
 * resources and rendered as HTML with tappable links. The legal text is Finnish when the device
 * language is Finnish and English otherwise. The constructor stores the context in a static field,
 * and readRawResource reads through that field, so readRawResource works only after a dialog has
 * been constructed.
 */
package com.evbelor.util;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.widget.TextView;

import com.jorma.jahtikartta.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

/**
 * Full-screen dialog showing the legal and info texts.
 */
public class AboutDialog extends Dialog {
    private static Context context;

    public AboutDialog(Context context) {
        super(context, R.style.full_screen_dialog);
        this.context = context;
    }

    /**
     * Reads the whole resource line by line. readLine strips the line breaks and none are appended
     * back, so any layout must come from the HTML markup. Returns null if the decoding or the
     * reading fails.
     */
    public static String readRawResource(int res) {
        InputStream inputStream = context.getResources().openRawResource(res);

        InputStreamReader in = null;
        try {
            in = new InputStreamReader(inputStream, "UTF8");
        } catch (UnsupportedEncodingException e) {
            return null;
        }
        BufferedReader buf = new BufferedReader(in);
        String line;
        StringBuilder text = new StringBuilder();
        try (buf) {
            while ((line = buf.readLine()) != null) {
                text.append(line);
            }
        } catch (IOException e) {
            return null;
        }
        return text.toString();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.about_dialog);

        TextView legalText = findViewById(R.id.legal_text);

        // Only the language code "fi" selects the Finnish legal text; every other language gets
        // the English one.
        if (getContext().getResources().getConfiguration().locale.getLanguage().equals("fi")) {
            legalText.setText(Html.fromHtml(readRawResource(R.raw.legal)));
        } else {
            legalText.setText(Html.fromHtml(readRawResource(R.raw.legal_en)));
        }
        legalText.setMovementMethod(LinkMovementMethod.getInstance());

        TextView infoText = findViewById(R.id.info_text);
        infoText.setText(Html.fromHtml(readRawResource(R.raw.info)));
        // Opaque blue in ARGB. Linkify.ALL then turns plain web addresses, email addresses and
        // phone numbers in the info text into links.
        infoText.setLinkTextColor(0xff0000ff);
        Linkify.addLinks(infoText, Linkify.ALL);
    }
}
