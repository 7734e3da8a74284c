/*
 * The start (README): does here what a phone does for the app, and no more. It hands Open a VIEW
 * intent with -Dlink and -Dreferrer, starts Web when Open asks for it, plays the web engine's part,
 * performs -Dsteps and prints what the screen shows after each. Left out of the normal test run.
 */
package com.elrodex.browser;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebBackForwardList;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import java.lang.reflect.Proxy;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Phone.Engine.class)
public class Phone {

    /**
     * The web engine's part: every load posts the page events and enters the history, and a step
     * through the history or a restore reports the visit, as a WebView does.
     */
    @Implements(WebView.class)
    public static class Engine extends ShadowWebView {
        @Override
        @Implementation
        protected void loadUrl(String url) {
            performSuccessfulPageLoadClientCallbacks();
            super.loadUrl(url);
            pushEntryToHistory(url);
        }

        @Override
        @Implementation
        protected void goBack() {
            super.goBack();
            visited();
        }

        @Override
        @Implementation
        protected void goForward() {
            super.goForward();
            visited();
        }

        @Override
        @Implementation
        protected WebBackForwardList restoreState(Bundle in) {
            WebBackForwardList list = super.restoreState(in);
            visited();
            return list;
        }

        void visited() {
            getWebViewClient().doUpdateVisitedHistory((WebView) realView, getUrl(), false);
            getWebChromeClient().onReceivedTitle((WebView) realView, getUrl());
        }
    }

    /** A tap on a link in the page: offered to the WebViewClient, and loaded when it is not overridden. */
    static void tap(Web web, String link) {
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(
            WebResourceRequest.class.getClassLoader(), new Class<?>[] {WebResourceRequest.class},
            (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(link) : null);
        if (!shadowOf(web.view).getWebViewClient().shouldOverrideUrlLoading(web.view, request)) {
            web.view.loadUrl(link);
        }
    }

    /** The Mac button, the last in the toolbar. */
    static void mac(Web web) {
        ((ViewGroup) web.address.getParent()).getChildAt(4).performClick();
    }

    /** Waits for the Mac button's exchange with the display server, then runs what it posted. */
    static void settle() throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("to-mac")) {
                thread.join();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void run() throws InterruptedException {
        ShadowLog.stream = System.out;
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(System.getProperty("link", "")));
        if (System.getProperty("referrer") != null) {
            link.putExtra(Intent.EXTRA_REFERRER, Uri.parse("android-app://" + System.getProperty("referrer")));
        }
        Open open = Robolectric.buildActivity(Open.class, link).create().get();
        Intent started = shadowOf(open).getNextStartedActivity();
        System.out.println("Open finished: " + open.isFinishing() + "; started: " + started);
        if (started == null) {
            return;
        }
        ActivityController<Web> screen = Robolectric.buildActivity(Web.class, started).setup();
        settle();
        show("start", screen.get());
        for (String step : System.getProperty("steps", "").trim().split("\\s+")) {
            Web web = screen.get();
            if (step.startsWith("go:")) {
                web.address.requestFocus();
                web.address.setText(step.substring(3));
                web.address.onEditorAction(EditorInfo.IME_ACTION_GO);
            } else if (step.startsWith("tap:")) {
                tap(web, step.substring(4));
            } else if (step.equals("back")) {
                web.back.performClick();
            } else if (step.equals("forward")) {
                web.forward.performClick();
            } else if (step.equals("reload")) {
                web.reload.performClick();
            } else if (step.equals("mac")) {
                mac(web);
            } else if (step.equals("key-back")) {
                web.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                web.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            } else if (step.equals("recreate")) {
                screen.recreate();
            } else if (!step.isEmpty()) {
                System.out.println("unknown step: " + step);
                continue;
            }
            settle();
            show(step, screen.get());
        }
    }

    static void show(String step, Web web) {
        System.out.println("[" + step + "] address: " + web.address.getText()
            + " | page: " + web.view.getUrl()
            + " | back " + (web.back.isEnabled() ? "on" : "off")
            + ", forward " + (web.forward.isEnabled() ? "on" : "off")
            + " | reload button: " + web.reload.getContentDescription()
            + " | title: " + web.getTitle()
            + (ShadowToast.shownToastCount() > 0 ? " | toast: " + ShadowToast.getTextOfLatestToast() : "")
            + (shadowOf(web).peekNextStartedActivity() != null
                ? " | started: " + shadowOf(web).getNextStartedActivity() : "")
            + (web.isFinishing() ? " | finished" : ""));
        ShadowToast.reset();
    }
}
