/*
 * Builds its whole interface in code: a toolbar, a thin progress bar, and a WebView that fills the
 * rest of the screen. Page events from the WebViewClient set the loading flag and call showUrl and
 * update. Those two keep the address text and the button states in step with the WebView. Typed
 * addresses go through go. The mac button runs Open.ask on a background thread and handles the
 * answer back on the UI thread. The WebView's history is saved and restored with the activity and
 * destroyed in onDestroy.
 */
package com.elrodex.browser;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

/**
 * The web view itself: a toolbar, a progress bar, the page, and the system back key.
 * Any link that is not plain web goes to another app of its own accord.
 */
public class Web extends Activity {

    /**
     * Created in onCreate, and every other method relies on it afterwards; only update checks it
     * for null.
     */
    WebView view;
    EditText address;
    TextView back, forward, reload;
    ProgressBar progress;

    /** True while a page is loading, so the reload button can stop it instead. */
    boolean loading;

    /**
     * Theme colours are assigned in onCreate before any buttons are built, because button and
     * update read fg and fgDim.
     */
    int fg, fgDim, field, line;

    /**
     * Converts density-independent units to whole pixels, rounding to the nearest one; at density
     * 2.0, dp(17) gives 34 px.
     */
    int dp(float value) {
        return Math.round(TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics()));
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle save) {
        super.onCreate(save);
        // Must come before setContentView, or the window feature cannot be requested.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Colours follow the system night mode.
        boolean night = (getResources().getConfiguration().uiMode
            & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        int bar = night ? 0xFF1E1E1E : 0xFFF6F6F6;
        fg = night ? 0xFFE8E8E8 : 0xFF1D1D1F;
        fgDim = night ? 0x55E8E8E8 : 0x441D1D1F;
        field = night ? 0xFF2E2E2E : 0xFFFFFFFF;
        line = night ? 0xFF3A3A3A : 0xFFDADADA;
        getWindow().setStatusBarColor(bar);
        getWindow().setNavigationBarColor(bar);

        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setBackgroundColor(bar);

        // ---- toolbar: back, forward, reload, address, open-on-the-mac ----
        LinearLayout top = new LinearLayout(this);
        top.setOrientation(LinearLayout.HORIZONTAL);
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.setPadding(dp(6), dp(6), dp(8), dp(6));

        back = button("\u2039", getString(R.string.back), 26);
        forward = button("\u203A", getString(R.string.forward), 26);
        reload = button("\u21BB", getString(R.string.reload), 18);
        top.addView(back);
        top.addView(forward);
        top.addView(reload);

        address = new EditText(this);
        address.setSingleLine(true);
        address.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        address.setTextColor(fg);
        address.setHintTextColor(fgDim);
        address.setHint(getString(R.string.address));
        address.setSelectAllOnFocus(true);
        address.setEllipsize(TextUtils.TruncateAt.END);
        // A URI keyboard with a Go action; that action is what the editor listener below waits
        // for.
        address.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        address.setImeOptions(EditorInfo.IME_ACTION_GO);

        // A rounded field instead of the stock underline.
        GradientDrawable box = new GradientDrawable();
        box.setColor(field);
        box.setCornerRadius(dp(8));
        box.setStroke(dp(1), line);
        address.setBackground(box);
        address.setPadding(dp(12), 0, dp(12), 0);

        // Zero width with weight 1 gives the address field all the width left over after the
        // buttons.
        LinearLayout.LayoutParams addressLp = new LinearLayout.LayoutParams(
            0, dp(34), 1f);
        addressLp.leftMargin = dp(6);
        addressLp.rightMargin = dp(8);
        top.addView(address, addressLp);

        // A text button that sends the page to the mac.
        TextView mac = new TextView(this);
        mac.setText(getString(R.string.open_mac));
        mac.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        mac.setTextColor(fg);
        mac.setGravity(Gravity.CENTER);
        mac.setPadding(dp(12), 0, dp(12), 0);
        GradientDrawable pill = new GradientDrawable();
        pill.setColor(field);
        // A radius of 17 dp is half of the 34 dp height, which gives the button fully rounded
        // ends.
        pill.setCornerRadius(dp(17));
        pill.setStroke(dp(1), line);
        mac.setBackground(new RippleDrawable(ColorStateList.valueOf(fgDim), pill, null));
        mac.setOnClickListener(v -> toMac());
        top.addView(mac, new LinearLayout.LayoutParams(WRAP_CONTENT, dp(34)));

        page.addView(top, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        // ---- progress, thin and only while loading ----
        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progress.setMax(100);
        progress.setProgressTintList(ColorStateList.valueOf(0xFF0A84FF));
        progress.setProgressBackgroundTintList(ColorStateList.valueOf(line));
        // INVISIBLE rather than GONE keeps the 2 dp strip in place, so the page does not jump when
        // loading starts.
        progress.setVisibility(View.INVISIBLE);
        page.addView(progress, new LinearLayout.LayoutParams(MATCH_PARENT, dp(2)));

        // ---- the page itself ----
        view = new WebView(this);
        WebSettings set = view.getSettings();
        set.setJavaScriptEnabled(true);
        set.setDomStorageEnabled(true);
        set.setLoadWithOverviewMode(true);
        set.setUseWideViewPort(true);
        set.setBuiltInZoomControls(true);
        set.setDisplayZoomControls(false);

        view.setWebViewClient(new WebViewClient() {

            // A tel: or mailto: tap must reach another app, not be swallowed here.
            @Override
            public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest req) {
                Uri to = req.getUrl();
                String scheme = to.getScheme();
                // Returning false lets the WebView load http and https itself.
                if (scheme != null && (scheme.equalsIgnoreCase("http")
                        || scheme.equalsIgnoreCase("https"))) {
                    return false;
                }
                try {
                    // intent: URIs are parsed into an Intent; every other scheme becomes a plain
                    // VIEW intent.
                    Intent other = "intent".equalsIgnoreCase(scheme)
                        ? Intent.parseUri(to.toString(), Intent.URI_INTENT_SCHEME)
                        : new Intent(Intent.ACTION_VIEW, to);
                    other.addCategory(Intent.CATEGORY_BROWSABLE);
                    // Clearing the component and the selector, with BROWSABLE added, means the
                    // link can only reach an activity found by normal resolution, never one named
                    // in the link.
                    other.setComponent(null);
                    other.setSelector(null);
                    startActivity(other);
                } catch (Exception e) {
                    Log.i(Open.TAG, "no app for a " + scheme + " link");
                }
                // Returns true even when no app accepted the link, so the WebView never tries to
                // load a non-web scheme itself.
                return true;
            }

            @Override
            public void onPageStarted(WebView v, String url, Bitmap icon) {
                loading = true;
                showUrl(url);
                update();
            }

            @Override
            public void onPageFinished(WebView v, String url) {
                loading = false;
                showUrl(url);
                update();
            }

            // Also refreshes the address and buttons whenever the history list changes, which
            // keeps back and forward correct.
            @Override
            public void doUpdateVisitedHistory(WebView v, String url, boolean reloaded) {
                showUrl(url);
                update();
            }
        });
        view.setWebChromeClient(new WebChromeClient() {

            // The page title becomes the window and task title.
            @Override
            public void onReceivedTitle(WebView v, String title) {
                if (title != null && !title.isEmpty()) {
                    setTitle(title);
                    setTaskDescription(new ActivityManager.TaskDescription(title));
                }
            }

            @Override
            public void onProgressChanged(WebView v, int level) {
                progress.setProgress(level);
                // Shown only below 100, so a finished load hides the bar.
                progress.setVisibility(level < 100 ? View.VISIBLE : View.INVISIBLE);
            }
        });
        // Zero height with weight 1 gives the page all the height below the toolbar and progress
        // bar.
        page.addView(view, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f));
        setContentView(page);

        // ---- behaviour ----
        back.setOnClickListener(v -> { if (view.canGoBack()) view.goBack(); });
        forward.setOnClickListener(v -> { if (view.canGoForward()) view.goForward(); });
        reload.setOnClickListener(v -> {
            // The same button stops or reloads, depending on the loading flag that the page
            // callbacks keep.
            if (loading) view.stopLoading();
            else view.reload();
        });

        address.setOnEditorActionListener((v, id, event) -> {
            // Only the key-down of a hardware Enter counts, so releasing the key does not load the
            // page a second time.
            boolean enter = event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                && event.getAction() == KeyEvent.ACTION_DOWN;
            if (id == EditorInfo.IME_ACTION_GO || enter) {
                go(address.getText().toString());
                return true;
            }
            return false;
        });
        address.setOnFocusChangeListener((v, has) -> {
            if (!has) {
                // Losing focus discards any unfinished typing and puts back the address actually
                // shown.
                showUrl(view.getUrl());
            }
        });

        // Saved state takes precedence over the intent data, so recreating the activity does not
        // reload the original link over the restored history.
        if (save != null) {
            view.restoreState(save);
        } else if (getIntent().getData() != null) {
            view.loadUrl(getIntent().getData().toString());
        }
        // Sets the starting button states; with no history yet, back and forward appear dimmed and
        // disabled.
        update();
    }

    /**
     * Builds a round, borderless glyph button of 34 dp square. The ripple has no content drawable,
     * so nothing is visible until it is pressed. The white oval serves only as the mask shape for
     * the ripple.
     */
    TextView button(String glyph, String desc, int size) {
        TextView b = new TextView(this);
        b.setText(glyph);
        b.setContentDescription(desc);
        b.setTooltipText(desc);
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
        b.setTypeface(Typeface.DEFAULT);
        b.setGravity(Gravity.CENTER);
        b.setIncludeFontPadding(false);

        GradientDrawable round = new GradientDrawable();
        round.setShape(GradientDrawable.OVAL);
        round.setColor(0xFFFFFFFF);
        b.setBackground(new RippleDrawable(ColorStateList.valueOf(fgDim), null, round));
        b.setLayoutParams(new LinearLayout.LayoutParams(dp(34), dp(34)));
        return b;
    }

    void update() {
        boolean canBack = view != null && view.canGoBack();
        boolean canForward = view != null && view.canGoForward();
        back.setEnabled(canBack);
        back.setTextColor(canBack ? fg : fgDim);
        forward.setEnabled(canForward);
        forward.setTextColor(canForward ? fg : fgDim);
        // The reload button shows a cross and reads "stop" while a page loads, matching what its
        // click listener does.
        reload.setText(loading ? "\u2715" : "\u21BB");
        reload.setContentDescription(getString(loading ? R.string.stop : R.string.reload));
        reload.setTooltipText(reload.getContentDescription());
        reload.setTextColor(fg);
    }

    void showUrl(String url) {
        // Leaves the field alone while the user is typing in it.
        if (url != null && !address.hasFocus()) {
            address.setText(url);
        }
    }

    /**
     * What was typed: an address without a scheme, such as host:port, goes to https, a full one is
     * taken as written.
     */
    void go(String typed) {
        typed = typed.trim();
        if (typed.isEmpty()) {
            return;
        }
        String url = typed.matches("(?i)^[a-z][a-z0-9+.-]*:(?!\\d+([/?#]|$)).*")
            ? typed
            : "https://" + typed;
        view.loadUrl(url);
        // Focus is moved away first so later showUrl calls can replace the typed text; then the
        // keyboard is hidden.
        address.clearFocus();
        view.requestFocus();
        InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (im != null) {
            im.hideSoftInputFromWindow(address.getWindowToken(), 0);
        }
    }

    /**
     * Hands the page to the mac and leaves if the mac took it; otherwise says it failed.
     */
    void toMac() {
        String url = view.getUrl();
        // Null until anything has loaded, in which case the button does nothing.
        if (url == null) {
            return;
        }
        // The socket exchange, which can wait up to two seconds, runs off the UI thread. Only the
        // result comes back through runOnUiThread.
        new Thread(() -> {
            // Sends this app's package name in place of a referrer host, and sets the mac flag.
            String answer = Open.ask(url, getPackageName(), true);
            runOnUiThread(() -> {
                if ("mac".equals(answer)) {
                    finish();
                } else {
                    Toast.makeText(this, getString(R.string.open_mac_failed),
                        Toast.LENGTH_SHORT).show();
                }
            });
        }, "to-mac").start();
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        // The WebView's history goes into the same bundle that onCreate later passes to
        // restoreState.
        view.saveState(out);
    }

    @Override
    public void onBackPressed() {
        // The system back key steps back through page history first, and leaves the activity only
        // when none is left.
        if (view.canGoBack()) {
            view.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // The WebView is destroyed before super.onDestroy, since no other code releases it.
        view.destroy();
        super.onDestroy();
    }
}
