/*
 * Hosts a locally served web app in a full-screen WebView and covers it with two native overlays:
 * a splash screen while pages load and a lock curtain that only device authentication removes.
 * Control runs from onCreate through setupWebView and load; onPageFinished then hides the splash,
 * onReceivedError shows the retry screen, and onStop/onStart decide when to lock. The page talks
 * back through the Bridge object, whose methods run off the UI thread and check trusted() against
 * mainUrl first. Shared text and notification intents set openSmsOnLoad or openSmsPending, which
 * the page reads through pushSms and takeOpenSms.
 */
package com.zalvarex.mahfazati;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.webkit.WebViewAssetLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/**
 * Single activity that owns the WebView, both overlays and all lock state; the fields below are
 * read and written by lifecycle callbacks, WebView callbacks and Bridge calls.
 */
public class MainActivity extends Activity {

    // الصفحة تُحمَّل محلياً من الأصول عبر WebViewAssetLoader على أصل https.
    private static final String APP_URL = "https://appassets.androidplatform.net/assets/index.html";

    /**
     * A login URL bypasses this settle delay but still honours MIN_SPLASH_MS.
     */
    private static final long SETTLE_MS = 500;       // مهلة قصيرة بعد اكتمال التحميل قبل إخفاء شاشة البداية
    private static final long MIN_SPLASH_MS = 1500;  // أقل مدة لعرض شاشة البداية منذ بدء التحميل
    /**
     * load() schedules hideRunnable at this delay, so the splash goes away even if onPageFinished
     * never fires; hideSplash still refuses while loadFailed is set.
     */
    private static final long MAX_SPLASH_MS = 15000; // أقصى مدة لشاشة البداية قبل إخفائها
    /**
     * Request code for the chooser started in onShowFileChooser and matched in onActivityResult.
     */
    private static final int PICK_FILE = 41;
    private static final int MAX_LOCK_DELAY = 3600;  // أقصى مهلة قفل بالثواني
    /**
     * The window.__mhf flag makes the script a no-op on repeat runs. fix() picks the largest
     * iframe by on-screen area and, once it exceeds 40000 square pixels (a 200x200 frame is
     * exactly at the limit and is skipped), pins it fixed over the whole viewport and adds the
     * style that hides page overflow and lifts dialogs and toasts above it. A MutationObserver
     * plus a 1500 ms interval re-run fix() so late-inserted frames are caught.
     */
    private static final String FULLSCREEN_JS =
        "(function(){if(window.__mhf)return;window.__mhf=1;" +
        "var st=document.createElement('style');st.textContent='html,body{overflow:hidden!important;background:#1E9E5A!important}" +
        "[role=dialog],[role=alertdialog],[data-radix-popper-content-wrapper],[data-sonner-toaster]{z-index:2147483647!important}';" +
        "function fix(){var best=null,area=0;document.querySelectorAll('iframe').forEach(function(f){" +
        "var r=f.getBoundingClientRect(),a=r.width*r.height;if(a>area){area=a;best=f}});" +
        "if(best&&area>40000&&!best.__mhf){best.__mhf=1;" +
        "best.style.cssText+=';position:fixed!important;top:0!important;left:0!important;right:0!important;bottom:0!important;" +
        "width:100vw!important;height:100vh!important;max-width:none!important;max-height:none!important;" +
        "z-index:2147483000!important;border:0!important;border-radius:0!important;margin:0!important;transform:none!important';" +
        "if(!st.parentNode)document.head.appendChild(st)}" +
        "}fix();new MutationObserver(fix).observe(document.documentElement,{childList:true,subtree:true});setInterval(fix,1500)})();";

    // لون العلامة ولون الحبر.
    private static final int BRAND = Color.parseColor("#1E9E5A");
    /**
     * Parsed once when the class loads.
     */
    private static final int INK = Color.parseColor("#10223A");

    /**
     * Set in onResume and cleared in onPause only if it still points at this instance, so a newer
     * activity that is already resumed is not overwritten with null.
     */
    static MainActivity current; // النشاط الظاهر حالياً؛ يُمسح عند الإيقاف المؤقت

    private WebView web;
    private View splash;
    private TextView status;
    private ProgressBar spinner;
    private Button retry;
    private WebViewAssetLoader assets;
    /**
     * At most one pending WebView file request; each callback must get exactly one onReceiveValue,
     * which is why it is released with null before being replaced.
     */
    private ValueCallback<Uri[]> fileCallback;
    /**
     * Content URI the camera writes to, only set when the chooser offered a camera option; cleared
     * after every result.
     */
    private Uri camUri;
    private View lockView;
    /**
     * Completion waiting for the authentication result; whichever path delivers the result first
     * takes it and nulls it, so it runs at most once.
     */
    private AppLock.Result pendingLock;
    /**
     * True while the authentication screen is up, so the onStop it causes does not lock the app
     * again.
     */
    private boolean authBusy = false;
    /**
     * One-shot flag that lets the onStop caused by the file chooser pass without locking; onStop
     * resets it.
     */
    private boolean skipLock = false;
    /**
     * SystemClock.elapsedRealtime() in milliseconds at the last locking onStop; 0 means nothing is
     * recorded.
     */
    private long stoppedAt = 0;
    /**
     * Stops hideSplash from starting a second fade.
     */
    private boolean splashGone = false;
    /**
     * Set by showOffline and cleared by load(); while set, every hide path leaves the retry screen
     * visible.
     */
    private boolean loadFailed = false;
    private long loadStartedAt = 0; // وقت بدء آخر تحميل، لحساب أقل مدة لشاشة البداية
    /**
     * Main-looper handler so the delayed splash hides run on the UI thread; onDestroy drops all
     * its pending messages.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One shared Runnable instance so removeCallbacks can cancel whichever hide is pending before
     * a new one is scheduled.
     */
    private final Runnable hideRunnable = this::hideSplash;

    /**
     * Builds the view tree in code: the WebView at the bottom, the splash above it and the lock
     * curtain last, so the curtain covers everything. The lock is shown before any page loads, and
     * the WebView is configured before saved state is restored and before load().
     */
    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(BRAND); // خلفية بلون العلامة قبل رسم WebView
        web = new WebView(this);
        root.addView(web, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        splash = buildSplash();
        root.addView(splash, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        lockView = buildLock();
        lockView.setVisibility(View.GONE);
        root.addView(lockView, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        setContentView(root);
        // An enabled lock is raised at once, so the page is never visible before authentication.
        if (AppLock.enabled(this)) showLock();
        hideFromRecents();

        // اقرأ نص جسر الرسائل من الموارد مرة واحدة.
        try (java.io.InputStream is = getResources().openRawResource(R.raw.sms_bridge)) {
            // Sizes the buffer from available() and decodes only the n bytes actually read; a
            // negative n from an empty stream gives an empty string, and any exception leaves
            // smsJs empty.
            byte[] b = new byte[is.available()];
            int n = is.read(b);
            smsJs = new String(b, 0, Math.max(n, 0), "UTF-8");
        } catch (Exception e) { smsJs = ""; }

        setupWebView();
        // Restoring after setupWebView lets the restored history load under the client and asset
        // loader configured above.
        if (state != null) web.restoreState(state);
        // A recreation brings back the send intent that was already taken.
        if (state == null) takeShared(getIntent());
        // A notification-style launch asks the page to open the messages screen once the first
        // page finishes.
        if (getIntent() != null && getIntent().getBooleanExtra("open_sms", false)) openSmsOnLoad = true;
        // إذن الإشعارات على Android 13 وما بعده
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !Notifier.allowed(this)) {
            // Only asked on API 33 and later when Notifier reports notifications are not allowed;
            // the result is not handled here and any exception is swallowed.
            try { requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 77); } catch (Exception ignored) {}
        }
        load();
    }

    /**
     * Reuses the running activity: the new intent replaces getIntent(), and shared text or the
     * open_sms extra pushes the messages screen open straight away instead of waiting for a page
     * load.
     */
    @Override
    protected void onNewIntent(Intent intent) { // نية جديدة والتطبيق مفتوح أصلاً
        super.onNewIntent(intent);
        setIntent(intent);
        if (takeShared(intent) || intent.getBooleanExtra("open_sms", false)) pushSms(true);
    }

    /**
     * Returns true only for ACTION_SEND with non-blank EXTRA_TEXT that is not relaunched from
     * Recents, after storing it in SmsInbox with the subject, which may be null; other intents
     * change nothing.
     */
    private boolean takeShared(Intent i) { // نص مُشارك إلى التطبيق يُضاف إلى صندوق الرسائل
        if (i == null || !Intent.ACTION_SEND.equals(i.getAction())) return false;
        if ((i.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) return false;
        String text = i.getStringExtra(Intent.EXTRA_TEXT);
        if (text == null || text.trim().isEmpty()) return false;
        SmsInbox.add(this, i.getStringExtra(Intent.EXTRA_SUBJECT), text);
        openSmsOnLoad = true;
        return true;
    }

    /**
     * The box is clickable so touches on the splash are consumed instead of reaching the WebView
     * under it.
     */
    private View buildSplash() {
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER);
        box.setBackgroundColor(BRAND);
        box.setClickable(true);

        ImageView icon = new ImageView(this);
        icon.setImageResource(R.drawable.splash_logo);
        int s = dp(132);
        box.addView(icon, new LinearLayout.LayoutParams(s, s));

        TextView title = new TextView(this);
        title.setText(R.string.app_name);
        title.setTextColor(Color.WHITE);
        title.setTextSize(30);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        tlp.topMargin = dp(18);
        box.addView(title, tlp);

        spinner = new ProgressBar(this);
        spinner.setIndeterminate(true);
        spinner.setIndeterminateTintList(ColorStateList.valueOf(Color.WHITE));
        LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(dp(30), dp(30));
        slp.topMargin = dp(36);
        box.addView(spinner, slp);

        status = new TextView(this);
        status.setTextColor(Color.WHITE);
        status.setTextSize(16);
        status.setGravity(Gravity.CENTER);
        status.setVisibility(View.GONE);
        LinearLayout.LayoutParams stlp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        stlp.topMargin = dp(28);
        stlp.leftMargin = dp(32);
        stlp.rightMargin = dp(32);
        box.addView(status, stlp);

        retry = new Button(this);
        retry.setText("إعادة المحاولة");
        retry.setAllCaps(false);
        retry.setVisibility(View.GONE);
        // Retry reruns load(), which resets loadFailed and shows the spinner again.
        retry.setOnClickListener(v -> load());
        LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        rlp.topMargin = dp(16);
        box.addView(retry, rlp);

        return box;
    }

    /**
     * Sets the WebView up for the bundled page: JavaScript, DOM storage, popup windows and cookies
     * on, file access off, the asset loader for /assets/, and the MahfazatiBridge object. Its
     * clients keep mainUrl current, route links by host, drive the splash and provide the file
     * chooser and popup handling.
     */
    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    private void setupWebView() {
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setLoadWithOverviewMode(true);
        s.setUseWideViewPort(true);
        s.setSupportZoom(false);
        s.setMediaPlaybackRequiresUserGesture(false);
        // Multiple windows must be on for onCreateWindow below to be called; popups are then
        // redirected into this WebView.
        s.setSupportMultipleWindows(true);
        s.setJavaScriptCanOpenWindowsAutomatically(true);
        CookieManager cm = CookieManager.getInstance();
        cm.setAcceptCookie(true);
        cm.setAcceptThirdPartyCookies(web, true);

        s.setAllowFileAccess(false);
        assets = new WebViewAssetLoader.Builder()
            .addPathHandler("/assets/", new WebViewAssetLoader.AssetsPathHandler(this))
            .build();
        // Every Bridge method checks trusted(), which reads mainUrl, so the navigation callbacks
        // below must keep mainUrl up to date.
        web.addJavascriptInterface(new Bridge(), "MahfazatiBridge");
        // خلفية WebView حسب الوضع الليلي قبل رسم الصفحة.
        web.setBackgroundColor(isNight() ? Color.parseColor("#1F1E1D") : Color.WHITE);

        web.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
                // Returning true cancels the navigation in this WebView; openOutsideIfForeign has
                // already sent such URLs to another app.
                return openOutsideIfForeign(req.getUrl());
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest req) {
                return assets.shouldInterceptRequest(req.getUrl()); // يخدم /assets/* ويرجّع null لغيره
            }

            @Override
            public void onPageStarted(WebView v, String url, android.graphics.Bitmap fav) {
                // mainUrl is updated at page start, on history changes and at finish, so
                // same-document navigations and redirects are also reflected for trusted().
                mainUrl = url == null ? "" : url;
            }

            @Override
            public void doUpdateVisitedHistory(WebView v, String url, boolean isReload) {
                mainUrl = url == null ? "" : url;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                mainUrl = url == null ? "" : url;
                if (!smsJs.isEmpty()) view.evaluateJavascript(smsJs, null);
                view.evaluateJavascript(FULLSCREEN_JS, null);
                // The push is delayed 600 ms so the page's handler can register first; pushSms
                // clears openSmsOnLoad.
                if (openSmsOnLoad) {
                    handler.postDelayed(() -> pushSms(true), 600);
                }
                // After a failed main-frame load, onPageFinished still fires, but the offline
                // screen must stay.
                if (loadFailed) return;
                if (url != null && url.contains("/login"))
                    hideSplashSoon(0); // صفحة الدخول: إخفاء دون مهلة ثبات
                else
                    hideSplashSoon(SETTLE_MS);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError e) {
                // Only main-frame failures show the retry screen; failed images or scripts inside
                // a page are ignored.
                if (req.isForMainFrame()) showOffline();
            }
        });

        web.setWebChromeClient(new WebChromeClient() {
            // file picker لرفع صورة الفاتورة
            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> cb, FileChooserParams params) {
                // Answers any earlier unfinished request with null before storing the new
                // callback.
                if (fileCallback != null) fileCallback.onReceiveValue(null);
                fileCallback = cb;
                String[] types = params.getAcceptTypes();
                boolean imageOnly = types.length > 0;
                for (String t : types) if (t == null || !t.startsWith("image")) imageOnly = false;
                Intent getContent = new Intent(Intent.ACTION_GET_CONTENT);
                getContent.addCategory(Intent.CATEGORY_OPENABLE);
                getContent.setType(imageOnly ? "image/*" : "*/*");
                Intent chooser = Intent.createChooser(getContent,
                    imageOnly ? "صورة الفاتورة" : "اختر ملفًا");
                camUri = null; // خيار الكاميرا للصور فقط
                if (imageOnly) try {
                    Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    File dir = new File(getCacheDir(), "cam");
                    dir.mkdirs();
                    // The timestamp in the name gives each capture its own file under
                    // cacheDir/cam; the FileProvider authority is the package name plus ".files".
                    File photo = new File(dir, "receipt_" + System.currentTimeMillis() + ".jpg");
                    camUri = FileProvider.getUriForFile(MainActivity.this,
                        getPackageName() + ".files", photo);
                    capture.putExtra(MediaStore.EXTRA_OUTPUT, camUri);
                    capture.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // الكاميرا كخيار إضافي داخل منتقي الملفات.
                    chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{capture});
                } catch (Exception e) { camUri = null; }
                try {
                    // Set before launching so the onStop caused by leaving for the picker does not
                    // lock the app.
                    skipLock = true;
                    startActivityForResult(chooser, PICK_FILE);
                    return true;
                } catch (ActivityNotFoundException e) {
                    // With no app to handle the chooser, the callback is dropped and false tells
                    // WebView no chooser is showing.
                    fileCallback = null;
                    return false;
                }
            }

            // A popup gets a throwaway WebView whose only job is to catch its first navigation.
            // That URL is then loaded in the main WebView, or handed to another app if its host is
            // outside the allowed list, and the temporary view is destroyed.
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean userGesture, Message resultMsg) {
                // رابط يفتح نافذة جديدة: يُحمَّل في WebView الرئيسي أو يُفتح خارجياً
                WebView temp = new WebView(MainActivity.this);
                temp.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView v2, WebResourceRequest req2) {
                        Uri u = req2.getUrl();
                        if (!openOutsideIfForeign(u)) web.loadUrl(u.toString());
                        v2.destroy();
                        return true;
                    }
                });
                // Handing the temporary WebView back through the transport and sending the message
                // is how WebView completes window creation; the popup's first request then reaches
                // shouldOverrideUrlLoading above.
                WebView.WebViewTransport t = (WebView.WebViewTransport) resultMsg.obj;
                t.setWebView(temp);
                resultMsg.sendToTarget();
                return true;
            }

            @Override
            public void onProgressChanged(WebView view, int progress) {
            }
        });
    }

    // الروابط خارج النطاقات المسموحة أو غير https تُفتح في تطبيق خارجي. النطاقات تُربط
    // بقطعة حدّ (host == domain أو تنتهي بـ ".domain") لا وصف suffix خام، فلا ينجح
    // fakeclaude.ai ولا anthropic.com.attacker.example بمجرد أنه "ينتهي بنص يشبهها".
    private boolean openOutsideIfForeign(Uri u) {
        // The host is lower-cased first so the comparisons below ignore case; a URI without a host
        // compares as the empty string and matches nothing.
        String scheme = u.getScheme();
        String host = u.getHost() == null ? "" : u.getHost().toLowerCase();
        boolean allowed = isHost(host, "claude.ai") || isHost(host, "claude.com")
            || isHost(host, "anthropic.com") || isHost(host, "claudeusercontent.com")
            // الأصل المحلي: https://appassets.androidplatform.net/assets/index.html
            || host.equals("appassets.androidplatform.net");
        // Both conditions are required: an http link to an allowed host is also sent to another
        // app, and so is any non-https scheme such as mailto or intent.
        if ("https".equals(scheme) && allowed) return false; // اتركه داخل WebView
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, u));
        } catch (ActivityNotFoundException e) { /* لا تطبيق يفتحه */ }
        // Always returns true after trying to open the URI elsewhere, even when no app could take
        // it, so the WebView never loads it.
        return true;
    }

    // مطابقة نطاق بدقّة حدّ: host == d أو host ينتهي بـ "." + d. لا suffix خام.
    static boolean isHost(String host, String d) {
        // For example, with d "b.example" the host "a.b.example" matches through the dot suffix,
        // while "ab.example" fails both tests.
        return host.equals(d) || host.endsWith("." + d);
    }

    // الجسر يعمل فقط حين تكون الصفحة الحالية https على مضيف الأصول المحلي
    // ومسارها تحت /assets/.
    private volatile String mainUrl = ""; // يُحدَّث عند بدء التحميل وانتهائه وعند تغيّر السجلّ

    /**
     * Requires an https scheme, a host equal to the host of APP_URL, and a path starting with
     * /assets/. An unparsable or empty mainUrl yields false, and so does any exception.
     */
    boolean trusted() {
        try {
            Uri u = Uri.parse(mainUrl);
            Uri own = Uri.parse(APP_URL);
            if (!"https".equals(u.getScheme())) return false;
            if (u.getHost() == null || !u.getHost().equals(own.getHost())) return false;
            String p = u.getPath() == null ? "" : u.getPath();
            return p.startsWith("/assets/");
        } catch (Exception e) { return false; }
    }

    /**
     * Entry point for both the first load and Retry: clears the failure flag, records the start
     * time for MIN_SPLASH_MS, shows the splash and replaces any pending hide with the
     * MAX_SPLASH_MS fallback. When the WebView has no URL yet, APP_URL is loaded; otherwise the
     * current page is reloaded.
     */
    private void load() {
        loadFailed = false;
        loadStartedAt = System.currentTimeMillis();
        showSplash();
        handler.removeCallbacks(hideRunnable);
        handler.postDelayed(hideRunnable, MAX_SPLASH_MS);
        if (web.getUrl() == null) web.loadUrl(APP_URL);
        else web.reload();
    }

    // تُخفى شاشة البداية بعد مهلة الثبات، مع ضمان عرضها MIN_SPLASH_MS على الأقل منذ بدء التحميل.
    private void hideSplashSoon(long settleMs) {
        // Delays the hide until both the settle time and the minimum splash time have passed. For
        // example, with the load started at t=0 and onPageFinished at 800 ms with SETTLE_MS,
        // dueFromLoad is 1500-800=700, so the delay is max(500,700)=700 ms. A login page finishing
        // at 2000 ms gets dueFromLoad -500, clamped to 0, so it hides at once.
        long dueFromLoad = (loadStartedAt + MIN_SPLASH_MS) - System.currentTimeMillis();
        long delay = Math.max(settleMs, Math.max(dueFromLoad, 0));
        // Replaces the pending MAX_SPLASH_MS fallback, or an earlier settle hide, so only one hide
        // is ever queued.
        handler.removeCallbacks(hideRunnable);
        handler.postDelayed(hideRunnable, Math.max(0, delay));
    }

    private void showSplash() {
        splashGone = false;
        // Cancelling the running fade first keeps its end action from setting the splash to GONE
        // after it has been made visible again.
        splash.animate().cancel();
        splash.setAlpha(1f);
        splash.setVisibility(View.VISIBLE);
        paintBars(true); // ألوان شاشة البداية
        spinner.setVisibility(View.VISIBLE);
        status.setVisibility(View.GONE);
        retry.setVisibility(View.GONE);
    }

    private boolean isNight() {
        return (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
            == Configuration.UI_MODE_NIGHT_YES;
    }

    // ألوان شريطي الحالة والتنقّل: لون العلامة خلف شاشة البداية، وألوان الصفحة (فاتح/داكن) بعدها.
    private void paintBars(boolean splashVisible) {
        // While the splash shows, both bars use BRAND; afterwards the colours follow the
        // night-mode setting.
        int statusColor = splashVisible ? BRAND : Color.parseColor(isNight() ? "#0F5A37" : "#1E9E5A");
        int navColor = splashVisible ? BRAND : Color.parseColor(isNight() ? "#0A1510" : "#F4F8F5");
        getWindow().setStatusBarColor(statusColor);
        getWindow().setNavigationBarColor(navColor);
        View decor = getWindow().getDecorView();
        int flags = decor.getSystemUiVisibility();
        // Dark icons are only used on light page colours; the splash and night mode keep light
        // icons. The light navigation-bar flag needs API 26, hence the version check.
        boolean lightBars = !splashVisible && !isNight();
        flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (lightBars)
                flags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            else
                flags &= ~(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        }
        decor.setSystemUiVisibility(flags);
    }

    /**
     * Returns early when already hidden or when the retry screen is up, so the MAX_SPLASH_MS
     * fallback cannot remove the offline message. After the 350 ms fade the splash is set to GONE,
     * so its clickable box stops taking touches.
     */
    private void hideSplash() {
        if (splashGone || loadFailed) return;
        splashGone = true;
        paintBars(false); // ألوان الصفحة بعد إخفاء شاشة البداية
        splash.animate().alpha(0f).setDuration(350).withEndAction(() -> splash.setVisibility(View.GONE)).start();
    }

    /**
     * Reuses the splash layer as the error screen: the pending hide is cancelled, any fade is
     * stopped, and the spinner is swapped for the message and the Retry button.
     */
    private void showOffline() {
        loadFailed = true;
        handler.removeCallbacks(hideRunnable);
        splash.animate().cancel();
        splash.setAlpha(1f);
        splash.setVisibility(View.VISIBLE);
        paintBars(true); // ألوان شاشة البداية؛ وإلا تبقى لوحة الصفحة خلف رسالة الإعادة
        spinner.setVisibility(View.GONE);
        status.setText("لا يوجد اتصال بالإنترنت.\nتأكد من الاتصال ثم أعد المحاولة.");
        status.setVisibility(View.VISIBLE);
        retry.setVisibility(View.VISIBLE);
    }

    private boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        // With no ConnectivityManager the device is assumed to be online.
        if (cm == null) return true;
        NetworkInfo ni = cm.getActiveNetworkInfo();
        return ni != null && ni.isConnected();
    }

    /**
     * Converts dp to pixels using the display density, rounded to the nearest pixel; at density
     * 2.75, dp(30) is 82.5, rounded to 83.
     */
    private int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }

    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // Result of the authentication screen: the pending completion is taken and cleared before
        // it runs, so a second delivery finds null and does nothing.
        if (req == AppLock.REQ) { // نتيجة شاشة المصادقة الأصلية
            AppLock.Result r = pendingLock;
            pendingLock = null;
            if (r != null) r.done(res == RESULT_OK);
            return;
        }
        // A picked document (data.getData()) wins over a camera capture. The callback is always
        // answered, with null on cancel, and then cleared.
        if (req == PICK_FILE && fileCallback != null) {
            Uri[] result = null;
            if (res == RESULT_OK && data != null && data.getData() != null)
                result = new Uri[]{data.getData()};
            else if (res == RESULT_OK && camUri != null) {
                // لا ترفع صورة بسعة 0 بايت.
                File photo = new File(new File(getCacheDir(), "cam"),
                    camUri.getLastPathSegment() == null ? "" : camUri.getLastPathSegment());
                // A capture is returned when its file exists with at least one byte, or when the
                // file cannot be found at the expected cache path.
                if (!photo.exists() || photo.length() > 0) result = new Uri[]{camUri};
            }
            camUri = null;
            fileCallback.onReceiveValue(result);
            fileCallback = null;
        }
    }

    /**
     * Set by shared-text or open_sms intents and read in onPageFinished; pushSms(true) moves it
     * into openSmsPending.
     */
    private boolean openSmsOnLoad = false;

    private String smsJs = ""; // نص جسر الرسائل من R.raw.sms_bridge

    private boolean smsAsked = false;

    /**
     * open=true turns the load-time request into openSmsPending, which the page takes once through
     * takeOpenSms. The script calls __mhfSmsPush only if the page defines it, so pushing before
     * the page is ready does nothing. runOnUiThread allows calls from any thread.
     */
    void pushSms(boolean open) {
        if (open) { openSmsOnLoad = false; openSmsPending = true; }
        runOnUiThread(() -> web.evaluateJavascript("window.__mhfSmsPush&&window.__mhfSmsPush(" + open + ")", null));
    }

    // نتائج طلبات httpGet المكتملة بانتظار أن تستلمها الصفحة، ومنفّذ تلك الطلبات.
    private final java.util.concurrent.ConcurrentHashMap<String, String> httpDone =
        new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Static pool of two threads shared by every instance, so at most two httpGet requests run at
     * once and the rest queue.
     */
    private static final java.util.concurrent.ExecutorService HTTP =
        java.util.concurrent.Executors.newFixedThreadPool(2);

    // علم فتح شاشة الرسائل بانتظار أن تستهلكه الصفحة.
    private volatile boolean openSmsPending = false;

    // نوع MIME من امتداد الاسم
    private static String mimeFor(String name) {
        // Matches by suffix only and is case-sensitive: "report.CSV" gets
        // application/octet-stream.
        if (name.endsWith(".xlsx")) return "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
        if (name.endsWith(".csv")) return "text/csv";
        return "application/octet-stream";
    }

    private void toast(String text) {
        // Posted to the UI thread because Bridge methods call it from the WebView's background
        // thread.
        runOnUiThread(() -> Toast.makeText(this, text, Toast.LENGTH_LONG).show());
    }

    @Override
    public void onBackPressed() {
        // Back is swallowed while the splash covers a loading page, but still works on the retry
        // screen.
        if (splash.getVisibility() == View.VISIBLE && !loadFailed) return; // لا رجوع أثناء شاشة البداية
        if (web.canGoBack()) web.goBack(); else super.onBackPressed();
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // Saves the WebView's back/forward history into the activity state; onCreate restores it.
        web.saveState(state);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The picker and the authentication screen both stop this activity; either flag makes this
        // stop leave the lock alone. skipLock is cleared here after one use.
        if (skipLock || authBusy) { skipLock = false; return; }
        if (!AppLock.enabled(this)) return;
        stoppedAt = SystemClock.elapsedRealtime();
        // With a zero delay the curtain goes up during the stop itself; otherwise onStart compares
        // the elapsed time.
        if (AppLock.delaySec(this) == 0) showLock();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Locks when the time away reached the delay. For example, with a 30 s delay and a stop at
        // 100000 ms elapsed, a start at 125000 ms gives 25000 < 30000, so there is no lock; at
        // 130000 ms it locks. stoppedAt is reset after each check.
        if (stoppedAt > 0 && !locked && AppLock.enabled(this)
                && SystemClock.elapsedRealtime() - stoppedAt >= AppLock.delaySec(this) * 1000L)
            showLock();
        stoppedAt = 0;
    }

    // ── القفل الأصلي: ستارة تمنع رسم الصفحة كلما أُقفل التطبيق، ويُرفع بالمصادقة ──
    private volatile boolean locked = false;

    /**
     * Only raises the curtain; the authentication prompt is started from onResume or the Unlock
     * button.
     */
    private void showLock() {
        locked = true;
        if (lockView != null) lockView.setVisibility(View.VISIBLE);
    }

    /**
     * Removes the curtain only after a successful authentication; on failure it stays, and the
     * button or the next onResume tries again.
     */
    private void unlock() {
        authBusy = true;
        auth(ok -> {
            authBusy = false; // يُمسح دائماً بعد النتيجة
            if (ok) { locked = false; lockView.setVisibility(View.GONE); }
        });
    }

    // مدخل وحيد للمصادقة الأصلية؛ يفتح شاشة Android ثم يعيد التطبيق إلينا.
    private void auth(AppLock.Result finish) {
        // Wraps the caller's completion in pendingLock. AppLock.prompt's callback and
        // onActivityResult both take and null pendingLock before running it, so the completion and
        // the authBusy reset happen at most once.
        authBusy = true; // يمنع قفل التطبيق أثناء خروجه لشاشة Android
        pendingLock = ok -> { authBusy = false; finish.done(ok); };
        // The prompt's result may arrive off the UI thread, so it is moved onto the UI thread
        // before touching views.
        AppLock.prompt(this, ok -> runOnUiThread(() -> {
            AppLock.Result r = pendingLock;
            pendingLock = null;
            if (r != null) r.done(ok);
        }));
    }

    // يخفي محتوى التطبيق من شاشة التطبيقات الحديثة ما دام القفل مفعّلاً.
    private void hideFromRecents() {
        // On API 33 and later, only the Recents thumbnail is turned off; older versions use
        // FLAG_SECURE, which also blocks screenshots of the window. Called at start-up and after
        // every lock toggle, so the setting tracks AppLock.enabled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            setRecentsScreenshotEnabled(!AppLock.enabled(this));
        else if (AppLock.enabled(this))
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        else
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
    }

    // يُبلّغ الصفحة بحالة القفل ومهلته
    private void pushBio() {
        // Reads the lock state and delay on the calling thread, then calls __mhfBio on the UI
        // thread, if the page defines it.
        final String s = AppLock.state(this);
        final int delay = AppLock.delaySec(this);
        runOnUiThread(() -> web.evaluateJavascript(
            "window.__mhfBio&&window.__mhfBio('" + s + "'," + delay + ")", null));
    }

    /**
     * Same clickable full-screen box as the splash, so nothing under the curtain can be touched.
     * The button does nothing while an authentication is already running.
     */
    private View buildLock() {
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER);
        box.setBackgroundColor(BRAND);
        box.setClickable(true);
        ImageView icon = new ImageView(this);
        icon.setImageResource(R.drawable.splash_logo);
        box.addView(icon, new LinearLayout.LayoutParams(dp(110), dp(110)));
        TextView t = new TextView(this);
        t.setText("محفظتي مقفلة");
        t.setTextColor(Color.WHITE);
        t.setTextSize(22);
        t.setTypeface(Typeface.DEFAULT_BOLD);
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        tp.topMargin = dp(18);
        box.addView(t, tp);
        Button b = new Button(this);
        b.setText("فتح القفل");
        b.setAllCaps(false);
        b.setOnClickListener(v -> { if (!authBusy) unlock(); });
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        bp.topMargin = dp(24);
        box.addView(b, bp);
        return box;
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (current == this) current = null;
        // Flushes cookies to storage before the app can be killed in the background.
        CookieManager.getInstance().flush();
        web.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        current = this;
        web.onResume();
        // Refreshes the page's message view without opening it, every time the activity comes to
        // the front.
        pushSms(false);
        // A lock set in onStop or onStart shows the prompt as soon as the activity is visible;
        // authBusy keeps the return from the authentication screen itself from prompting again.
        if (locked && !authBusy) unlock(); // قفل اتُّخذ أثناء الغياب يُطلب فتحه عند العودة
    }

    @Override
    protected void onDestroy() {
        // Pending splash hides and delayed SMS pushes are dropped before the WebView is destroyed,
        // so none of them touch it afterwards.
        handler.removeCallbacksAndMessages(null);
        web.destroy();
        super.onDestroy();
    }

    /** جسر JavaScript؛ كل دالة تتحقق أولاً أن الصفحة الحالية موثوقة. */
    private class Bridge {
        /**
         * Bridge methods run on a WebView background thread, so anything that touches views or the
         * WebView goes through runOnUiThread. Each method checks trusted() and falls back to a
         * neutral value when it fails.
         */
        @android.webkit.JavascriptInterface
        public String smsStatus() {
            return trusted() ? "granted" : "denied";
        }

        @android.webkit.JavascriptInterface
        public String bioState() {
            return trusted() ? AppLock.state(MainActivity.this) : "unavailable";
        }

        @android.webkit.JavascriptInterface
        public void requestSms() {}

        @android.webkit.JavascriptInterface
        public void httpGet(String id, String url) {
            // طلب GET مقيّد بمضيفي Yahoo Finance؛ النتيجة تُحفظ وتُدفع للصفحة.
            if (!trusted()) return;
            // The request runs on the shared HTTP pool; the id the page passes identifies the
            // result both in httpDone and in the __mhfHttp push.
            HTTP.execute(() -> {
                int code = 0; String body = "";
                try {
                    Uri uri = Uri.parse(url);
                    String host = uri.getHost() == null ? "" : uri.getHost();
                    // https فقط ومضيفا query1/query2 فقط
                    if (!"https".equals(uri.getScheme())
                            || !(host.equals("query1.finance.yahoo.com") || host.equals("query2.finance.yahoo.com")))
                        throw new Exception("host");
                    HttpURLConnection c = (HttpURLConnection) new java.net.URL(url).openConnection();
                    c.setConnectTimeout(10000); c.setReadTimeout(10000);
                    c.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 Chrome/124 Mobile Safari/537.36");
                    c.setRequestProperty("Accept", "application/json");
                    code = c.getResponseCode();
                    // Bodies of error codes (400 and above) are read from the error stream; a null
                    // stream leaves the body empty.
                    try (java.io.InputStream is = code < 400 ? c.getInputStream() : c.getErrorStream()) {
                        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
                        byte[] buf = new byte[8192]; int n;
                        while (is != null && (n = is.read(buf)) > 0 && out.size() < 600_000) out.write(buf, 0, n);
                        body = out.toString("UTF-8");
                    }
                } catch (Exception e) { code = 0; body = ""; }
                // الفشل: كود صفر وجسم فارغ. يُحفظ ليُستلم لاحقاً عبر httpTake،
                // ويُدفع أيضاً للصفحة الحيّة.
                if (httpDone.size() > 60) httpDone.clear();
                // JSONObject.quote escapes the body and the id, so both can be embedded in the
                // stored JSON and the script string.
                httpDone.put(id, "{\"code\":" + code + ",\"body\":" + org.json.JSONObject.quote(body) + "}");
                final String cb = "window.__mhfHttp&&window.__mhfHttp("
                    + org.json.JSONObject.quote(id) + "," + code + ","
                    + org.json.JSONObject.quote(body) + ")";
                runOnUiThread(() -> web.evaluateJavascript(cb, null));
            });
        }

        // مفتاح SmsInbox؛ للصفحة الموثوقة فقط وما دام التطبيق غير مقفل.
        @android.webkit.JavascriptInterface
        public String macroKey() {
            // Returns an empty string instead of the key while the curtain is up or the page fails
            // the check.
            if (!trusted() || locked) return "";
            return SmsInbox.macroKey(MainActivity.this);
        }

        // ينشئ مفتاحاً جديداً عبر SmsInbox بالشروط نفسها.
        @android.webkit.JavascriptInterface
        public String newMacroKey() {
            if (!trusted() || locked) return "";
            return SmsInbox.newMacroKey(MainActivity.this);
        }

        // مسح المفتاح عبر SmsInbox.
        @android.webkit.JavascriptInterface
        public void clearMacroKey() {
            if (!trusted() || locked) return;
            SmsInbox.clearMacroKey(MainActivity.this);
        }

        // عدد الرسائل المرفوضة من SmsInbox
        @android.webkit.JavascriptInterface
        public int macroRejected() {
            if (!trusted()) return 0;
            return SmsInbox.rejected(MainActivity.this);
        }

        // استلام نتيجة طلب مكتمل وإزالتها من المخزن
        @android.webkit.JavascriptInterface
        public String httpTake(String id) {
            if (!trusted() || id == null) return "";
            // remove makes each stored result readable once; a second httpTake for the same id
            // returns an empty string.
            String out = httpDone.remove(id);
            return out == null ? "" : out;
        }

        // يعيد علم فتح الرسائل ويستهلكه.
        @android.webkit.JavascriptInterface
        public boolean takeOpenSms() {
            if (!trusted()) return false;
            // Read and clear happen in two steps; the flag is true only after pushSms(true).
            boolean p = openSmsPending; openSmsPending = false; return p;
        }

        // بيانات ودجت المصروف
        @android.webkit.JavascriptInterface
        public void setWidget(String json) {
            if (!trusted()) return;
            SpendWidget.save(MainActivity.this, json);
        }

        @android.webkit.JavascriptInterface
        public int bioDelay() {
            return trusted() ? AppLock.delaySec(MainActivity.this) : 0;
        }

        @android.webkit.JavascriptInterface
        public void setBioDelay(int sec) {
            if (!trusted() || locked) return;
            // Clamps the request to 0..MAX_LOCK_DELAY; for example, -5 becomes 0 and 7200 becomes
            // 3600.
            final int s = Math.max(0, Math.min(sec, MAX_LOCK_DELAY));
            runOnUiThread(() -> {
                // زيادة المهلة تُضعف الحماية، فتتطلب المصادقة إن كان القفل مفعّلاً.
                if (s > AppLock.delaySec(MainActivity.this) && AppLock.enabled(MainActivity.this)) {
                    auth(ok -> {
                        if (ok) AppLock.setDelay(MainActivity.this, s);
                        pushBio();
                    });
                    return;
                }
                AppLock.setDelay(MainActivity.this, s);
                pushBio();
            });
        }

        @android.webkit.JavascriptInterface
        public void setBio(final boolean on) {
            if (!trusted() || locked) return;
            runOnUiThread(() -> {
                // Turning the lock off needs authentication when it is on; when it is already off,
                // only the state is reported.
                if (!on) {
                    if (!AppLock.enabled(MainActivity.this)) { pushBio(); return; }
                    auth(ok -> {
                        if (ok) AppLock.set(MainActivity.this, false);
                        hideFromRecents();
                        pushBio();
                        SpendWidget.refresh(MainActivity.this);
                    });
                    return;
                }
                // When AppLock.available reports no authentication, the lock cannot be enabled and
                // only the current state is sent back.
                if (!AppLock.available(MainActivity.this)) { pushBio(); return; }
                // تفعيل القفل يتطلب مصادقة ناجحة أولاً.
                auth(ok -> {
                    // After a success or a failure alike, the Recents setting, the page's lock
                    // state and the widget are refreshed.
                    if (ok) AppLock.set(MainActivity.this, true);
                    hideFromRecents();
                    pushBio();
                    SpendWidget.refresh(MainActivity.this);
                });
            });
        }

        @android.webkit.JavascriptInterface
        public String getSms(double sinceMs) {
            if (!trusted()) return "[]";
            // SmsInbox.since receives the page's timestamp in milliseconds as a double, since
            // JavaScript numbers arrive as doubles.
            return SmsInbox.since(MainActivity.this, sinceMs);
        }

        @android.webkit.JavascriptInterface
        public int appVersion() { return BuildConfig.VERSION_CODE; }

        // يحفظ ملفاً في التنزيلات: MediaStore على Android 10+، ومجلد التطبيق الخارجي على الأقدم.
        @android.webkit.JavascriptInterface
        public void saveFile(String filename, String base64) {
            if (!trusted() || locked) return;
            // Every character outside ASCII letters, digits, dot, underscore and hyphen becomes
            // "_", which also strips path separators; for example, "تقرير 1.csv" becomes
            // "______1.csv" and still gets the text/csv MIME type.
            String name = filename.replaceAll("[^A-Za-z0-9._-]", "_");
            try {
                // Invalid Base64, a failed insert or a write error all end in the catch and the
                // failure toast.
                byte[] data = Base64.decode(base64, Base64.DEFAULT);
                // On Android 10 and later the file goes into the shared Downloads collection
                // through MediaStore; older versions write to the app-specific external Downloads
                // folder, which needs no storage permission.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Downloads.DISPLAY_NAME, name);
                    values.put(MediaStore.Downloads.MIME_TYPE, mimeFor(name));
                    values.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
                    Uri uri = getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
                    try (OutputStream os = getContentResolver().openOutputStream(uri)) { os.write(data); }
                    toast("حُفظ الملف في التنزيلات: " + name);
                } else {
                    File dir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                    File f = new File(dir, name);
                    try (FileOutputStream os = new FileOutputStream(f)) { os.write(data); }
                    toast("حُفظ الملف في: " + f.getAbsolutePath());
                }
            } catch (Exception e) {
                toast("تعذّر حفظ الملف");
            }
        }

        // إشعار من الصفحة على قناة "limits".
        @android.webkit.JavascriptInterface
        public void notify(String title, String body) {
            if (!trusted()) return;
            // The id is the current time modulo 100000 plus 2000, so it falls in 2000..101999; for
            // example, a time ending in 123456 gives 23456+2000=25456. Two notifications in the
            // same millisecond share an id.
            Notifier.show(MainActivity.this, Notifier.CH_ALERT,
                (int)(System.currentTimeMillis() % 100000) + 2000, title, body, false);
        }

    }
}
