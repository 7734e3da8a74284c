/*
 * Takes a link from an incoming intent, keeps it only if it is http or https, and asks a local
 * display server whether it will take the link. If the server does not answer "mac", the link
 * opens in the in-app Web activity. The activity finishes straight away on every path, so it never
 * shows a screen of its own. Web also calls ask, with mac set, to send the current page across.
 */
package com.elrodex.browser;

import android.app.Activity;
import android.content.Intent;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class Open extends Activity {

    static final String TAG = "ElrodexBrowser";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Uri uri = getIntent().getData();
        // A missing data URI and a non-web scheme both end up here, logged and finished without
        // contacting the server.
        String scheme = uri != null ? uri.getScheme() : null;
        if (scheme == null
                || (!scheme.equalsIgnoreCase("http") && !scheme.equalsIgnoreCase("https"))) {
            Log.w(TAG, "not a web link: " + ((scheme == null) ? "none" : scheme));
            finish();
            return;
        }

        // Only the host of the referrer is sent; it stays null when no referrer is known.
        String referrer = getReferrer() != null ? getReferrer().getHost() : null;

        // The display server answers "mac" when it takes the link over; otherwise it is shown here.
        String answer = ask(uri.toString(), referrer, false);
        Log.i(TAG, uri.getHost() + " from " + referrer + ": " + answer);

        // Every other answer falls back to showing the link locally, including the "no answer" and
        // "no display" strings that ask returns.
        if (!"mac".equals(answer)) {
            Intent web = new Intent(this, Web.class).setData(uri);
            try {
                startActivity(web);
            } catch (RuntimeException e) {
                Log.w(TAG, "could not show it here", e);
            }
        }
        // Runs on both paths, whether or not the local start succeeded.
        finish();
    }

    /**
     * Sends a request to the display server and reads the one-line answer.
     * Returns whatever came back, or why nothing came back.
     */
    static String ask(String uri, String referrer, boolean mac) {
        LocalSocket socket = new LocalSocket();
        try {
            socket.connect(new LocalSocketAddress("elrodex-display",
                LocalSocketAddress.Namespace.ABSTRACT));
            // A server that accepts the connection but stays silent makes the read time out after
            // two seconds, which surfaces as an IOException and becomes "no display".
            socket.setSoTimeout(2000);

            String request = "url " + b64(uri) + " "
                + ((referrer == null || referrer.isEmpty()) ? "-" : b64(referrer))
                + (mac ? " mac" : "")
                + "\n";
            socket.getOutputStream().write(request.getBytes(StandardCharsets.US_ASCII));

            InputStream in = socket.getInputStream();
            StringBuilder line = new StringBuilder();
            int c;
            // Reads one byte at a time and stops at end of stream, at a newline or at 100
            // characters. Each byte is cast straight to a char.
            while ((c = in.read()) >= 0 && c != '\n' && line.length() < 100) {
                line.append((char) c);
            }
            String answer = line.toString().trim();
            // A reply of "url mac" yields "mac". Anything else is wrapped as "no answer (...)", so
            // it can never equal "mac".
            return answer.startsWith("url ") ? answer.substring(4) : "no answer (" + answer + ")";
        } catch (IOException e) {
            return "no display (" + e.getMessage() + ")";
        } finally {
            try { socket.close(); } catch (IOException ignored) {}
        }
    }

    /**
     * NO_WRAP keeps the output on one line, so the encoding cannot put a newline inside the
     * request.
     */
    static String b64(String s) {
        return Base64.encodeToString(s.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }
}
