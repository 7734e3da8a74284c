/*
 * Tests Web under Robolectric, with Phone.Engine standing in for the web engine. With that shadow,
 * each load fires the page-load client callbacks and adds a history entry, and each history step
 * or restore reports the visit back to Web's clients. Each test builds a screen with start, then
 * acts on it through the address field, the buttons, key events, Phone.tap or direct client
 * callbacks. It then checks the view's URL, the button states, the title, logs and any started
 * intents.
 */
package com.elrodex.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/** Web, with the web engine's part played as the start plays it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Phone.Engine.class)
public class WebTest {

    /**
     * Builds Web on a VIEW intent for the link and returns the controller, so a test can also
     * recreate the screen.
     */
    static ActivityController<Web> start(String link) {
        ActivityController<Web> screen = Robolectric.buildActivity(Web.class,
            new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup();
        // Drains the main looper so that the first load's queued work has run before any
        // assertion.
        idle();
        return screen;
    }

    /**
     * Focus comes first, as when the user edits; a focused field keeps its text when a page loads.
     */
    static void type(Web web, String text) {
        web.address.requestFocus();
        web.address.setText(text);
    }

    /**
     * Runs every task queued on the main looper, so callbacks posted by loads or clicks are
     * delivered.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aPageShowsItsAddressButNotOverTyping() {
        Web web = start("https://example.org/").get();
        assertEquals("https://example.org/", web.address.getText().toString());
        assertFalse(web.back.isEnabled());
        assertFalse(web.forward.isEnabled());
        // With no history to go back to, the back button is disabled and drawn in fgDim; once
        // enabled it switches to fg.
        assertEquals(web.fgDim, web.back.getCurrentTextColor());

        type(web, "exam");
        // The load while typing adds a second history entry, which enables back, but the address
        // field keeps "exam".
        web.view.loadUrl("https://example.org/next");
        idle();
        assertEquals("exam", web.address.getText().toString());
        assertTrue(web.back.isEnabled());
        assertEquals(web.fg, web.back.getCurrentTextColor());
    }

    @Test
    @Config(qualifiers = "night")
    public void coloursFollowNightMode() {
        assertEquals(0xFFE8E8E8, start("https://example.org/").get().fg);
        // The first start reads the night qualifier from @Config; a Web built after the switch
        // must pick its colour anew.
        RuntimeEnvironment.setQualifiers("notnight");
        assertEquals(0xFF1D1D1F, start("https://example.org/").get().fg);
    }

    @Test
    public void aTypedAddressGoesThereAndLeavesTheField() {
        Web web = start("https://example.org/").get();
        type(web, "  example.com ");
        web.address.onEditorAction(EditorInfo.IME_ACTION_GO);
        idle();
        assertEquals("https://example.com", web.view.getUrl());
        assertFalse(web.address.hasFocus());
        assertEquals("https://example.com", web.address.getText().toString());

        // A hardware Enter loads once, on its key-down.
        type(web, "http://example.net/a");
        // After the key-down and key-up, history holds three entries: example.org/, example.com
        // and example.net/a. A second load on key-up would make it four.
        web.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        web.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        assertEquals("http://example.net/a", web.view.getUrl());
        assertEquals(3, web.view.copyBackForwardList().getSize());

        // Blank input after trimming loads nothing and leaves the field focused.
        type(web, "   ");
        web.address.onEditorAction(EditorInfo.IME_ACTION_GO);
        assertEquals("http://example.net/a", web.view.getUrl());
        assertTrue(web.address.hasFocus());
    }

    @Test
    public void historyStepsBackAndForthAndTheBackKeyLeavesLast() {
        Web web = start("https://example.org/1").get();
        // go adds https to a bare address, as the forward check below shows.
        web.go("example.org/2");
        idle();
        web.back.performClick();
        assertEquals("https://example.org/1", web.view.getUrl());
        assertEquals("https://example.org/1", web.address.getText().toString());
        assertFalse(web.back.isEnabled());
        assertTrue(web.forward.isEnabled());

        web.forward.performClick();
        assertEquals("https://example.org/2", web.view.getUrl());
        assertFalse(web.forward.isEnabled());

        // While the view can go back, the back key steps through history; on the first page it
        // finishes the screen.
        web.onBackPressed();
        assertEquals("https://example.org/1", web.view.getUrl());
        assertFalse(web.isFinishing());
        web.onBackPressed();
        assertTrue(web.isFinishing());
    }

    @Test
    public void theReloadButtonStopsWhileLoadingAndReloadsOtherwise() {
        Web web = start("https://example.org/").get();
        web.reload.performClick();
        assertEquals(1, shadowOf(web.view).getReloadInvocations());

        // Page started plus progress 40 puts Web in its loading state, so the next click stops the
        // load instead of reloading, and the count stays at 1.
        shadowOf(web.view).getWebViewClient().onPageStarted(web.view, "https://example.org/", null);
        shadowOf(web.view).getWebChromeClient().onProgressChanged(web.view, 40);
        assertEquals("Stop", web.reload.getContentDescription());
        assertEquals("\u2715", web.reload.getText().toString());
        assertEquals(View.VISIBLE, web.progress.getVisibility());
        web.reload.performClick();
        assertEquals(1, shadowOf(web.view).getReloadInvocations());

        // Loading ends only after both progress 100 and page-finished.
        shadowOf(web.view).getWebChromeClient().onProgressChanged(web.view, 100);
        shadowOf(web.view).getWebViewClient().onPageFinished(web.view, "https://example.org/");
        assertEquals("Reload", web.reload.getContentDescription());
        assertEquals(View.INVISIBLE, web.progress.getVisibility());
    }

    @Test
    public void aPageTitleBecomesTheScreensTitle() {
        Web web = start("https://example.org/").get();
        shadowOf(web.view).getWebChromeClient().onReceivedTitle(web.view, "Example");
        assertEquals("Example", web.getTitle().toString());
        // An empty title is ignored, so the previous title stays.
        shadowOf(web.view).getWebChromeClient().onReceivedTitle(web.view, "");
        assertEquals("Example", web.getTitle().toString());
    }

    @Test
    public void linksThatAreNotWebGoToOtherAppsOnlyThroughNormalResolution() {
        Web web = start("https://example.org/").get();
        // The scheme is matched without regard to case, so this stays in the view and starts no
        // intent.
        Phone.tap(web, "HTTPS://example.org/b");
        assertEquals("HTTPS://example.org/b", web.view.getUrl());
        assertNull(shadowOf(web).getNextStartedActivity());

        Phone.tap(web, "tel:123");
        Intent tel = shadowOf(web).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tel.getAction());
        assertEquals("tel:123", tel.getDataString());
        assertTrue(tel.hasCategory(Intent.CATEGORY_BROWSABLE));

        // The intent link is parsed, but its component and selector are dropped and BROWSABLE is
        // added.
        Phone.tap(web, "intent://x#Intent;scheme=app;component=com.other/.Secret;SEL;action=X;end");
        Intent parsed = shadowOf(web).getNextStartedActivity();
        assertEquals("app://x", parsed.getDataString());
        assertTrue(parsed.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertNull(parsed.getComponent());
        assertNull(parsed.getSelector());

        ShadowLog.clear();
        // Clearing the log makes get(0) this tap's message; checkActivities makes an unresolvable
        // start fail, so the mailto tap is logged and the page stays put.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Phone.tap(web, "mailto:someone@example.org");
        assertNull(shadowOf(web).getNextStartedActivity());
        assertEquals("no app for a mailto link", ShadowLog.getLogsForTag(Open.TAG).get(0).msg);
        assertEquals("HTTPS://example.org/b", web.view.getUrl());
    }

    @Test
    public void recreationRestoresTheHistoryInsteadOfTheIntentsLink() {
        ActivityController<Web> screen = start("https://example.org/1");
        screen.get().go("example.org/2");
        idle();
        // Recreation restores the saved history, so the view stays on /2 with back available, and
        // the last loaded URL is not the intent's /1.
        WebView view = screen.recreate().get().view;
        assertEquals("https://example.org/2", view.getUrl());
        assertTrue(view.canGoBack());
        assertEquals("https://example.org/2", shadowOf(view).getLastLoadedUrl());
    }
}
