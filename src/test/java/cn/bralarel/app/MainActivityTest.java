/*
 * Robolectric tests that drive MainActivity through its lifecycle and layout passes, then check
 * the JavaScript it sends to the Capacitor WebView: the page load, a forced relayout on resume,
 * CSS safe-area variables taken from system bar insets, and keyboardHeightChange events. Each test
 * first registers a WebView package, and a shadow stands in for ServiceWorkerController. layOut
 * resizes the decor view and fires a global layout. setInsetsSource feeds inset sources through
 * the view root's InsetsController. Both end by idling the main looper, as lastScript does, so
 * posted work has run before the last evaluated script is read.
 */
package cn.bralarel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.graphics.Rect;
import android.os.Build;
import android.view.InsetsController;
import android.view.InsetsSource;
import android.view.InsetsState;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.getcapacitor.CapacitorWebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/**
 * The 420dpi qualifier gives a density of 2.625, which every pixel-to-dp figure in these tests
 * divides by.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "420dpi", shadows = MainActivityTest.ShadowServiceWorkerController.class)
public class MainActivityTest {

    // Robolectric has no WebView provider, so ServiceWorkerController.getInstance() would throw.
    @Implements(ServiceWorkerController.class)
    public static class ShadowServiceWorkerController {
        /**
         * Replaces the static factory with an anonymous controller that returns null settings and
         * ignores the client, so the activity's service-worker setup has something to call.
         */
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    return null;
                }

                @Override
                public void setServiceWorkerClient(ServiceWorkerClient client) {
                }
            };
        }
    }

    @Before
    public void installWebView() {
        // Runs before each test so that ShadowWebView reports a current WebView package when the
        // activity asks for one.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.6099.43";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
    }

    @Test
    public void startLoadsThePageAndLooksUpTheNavigationBar() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        WebView webView = controller.get().getBridge().getWebView();
        // Idling runs the tasks the activity posted during setup, so the page load and the
        // navigation bar log exist before they are checked.
        ShadowLooper.idleMainLooper();
        assertTrue(webView instanceof CapacitorWebView);
        assertEquals("https://localhost", shadowOf(webView).getLastLoadedUrl());
        assertTrue(ShadowLog.getLogsForTag("KeyboardHeight").stream()
            .anyMatch(log -> log.msg.startsWith("Navigation bar height detected: ")));
    }

    @Test
    public void resumeMakesThePageLayOutAgain() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The script hides the body, reads offsetHeight to force a reflow, then shows the body
        // again.
        controller.pause().resume();
        assertEquals("document.body.style.display='none'; document.body.offsetHeight; document.body.style.display='';",
            shadowOf(controller.get().getBridge().getWebView()).getLastEvaluatedJavascript());
    }

    @Test
    public void insetsBecomeSafeAreaVariablesOnlyWhileTheKeyboardIsHidden() {
        WebView webView = Robolectric.buildActivity(MainActivity.class).setup().get().getBridge().getWebView();
        // At 2.625, insets of 21, 63, 42 and 126 px for left, top, right and bottom become 8, 24,
        // 16 and 48 px in the CSS variables.
        WindowInsetsCompat insets = new WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(21, 63, 42, 126)).build();
        assertEquals(WindowInsetsCompat.CONSUMED, ViewCompat.dispatchApplyWindowInsets(webView, insets));
        String script = lastScript(webView);
        assertTrue(script.contains("'--android-safe-area-top', '24px'"));
        assertTrue(script.contains("'--android-safe-area-right', '16px'"));
        assertTrue(script.contains("'--android-safe-area-bottom', '48px'"));
        assertTrue(script.contains("'--android-safe-area-left', '8px'"));

        // Adds a visible 433 px keyboard inset. The empty insets dispatched next must still be
        // consumed but must leave the last script unchanged, so no safe-area update goes out while
        // the keyboard shows.
        setInsetsSource(webView, InsetsSource.ID_IME, WindowInsets.Type.ime(), new Rect(0, 800, 840, 1233));
        assertEquals(WindowInsetsCompat.CONSUMED,
            ViewCompat.dispatchApplyWindowInsets(webView, new WindowInsetsCompat.Builder().build()));
        assertEquals(script, lastScript(webView));
    }

    @Test
    public void keyboardChangesFireKeyboardHeightChange() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        int height = root.getHeight();
        // Growing the decor 840 px past its set-up height reads as a keyboard, and 840 / 2.625
        // gives keyboardHeight 320.
        assertEquals("{\"detail\":{\"navigationBarHeight\":0,\"keyboardHeight\":320,\"keyboardHeightDp\":840,"
            + "\"density\":2.625,\"isVisible\":true,\"changeType\":\"appeared\"}}", layOut(activity, height + 840));
        WebView webView = activity.getBridge().getWebView();
        String appeared = lastScript(webView);
        // Only 10 px more than the last pass, and the last script stays the same, so no new event
        // is fired.
        layOut(activity, height + 850);
        assertEquals(appeared, lastScript(webView));
        // 20 px past the 840 px pass does fire an event, typed layoutChanged.
        assertTrue(layOut(activity, height + 860).contains("\"keyboardHeightDp\":860,\"density\":2.625,"
            + "\"isVisible\":true,\"changeType\":\"layoutChanged\""));
        // Returning to the set-up height gives zero heights and a disappeared event.
        assertTrue(layOut(activity, height).contains("\"keyboardHeight\":0,\"keyboardHeightDp\":0,\"density\":2.625,"
            + "\"isVisible\":false,\"changeType\":\"disappeared\""));
    }

    @Test
    public void keyboardHeightLeavesOutTheNavigationBar() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
        Rect frame = new Rect();
        // The visible display frame gives the base. Laying out 126 + 840 px past its bottom yields
        // navigationBarHeight 48 (126 / 2.625) and keyboardHeight 320 (840 / 2.625).
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        // No insets before attach: the framework's navigation_bar_height, 126 px at 420dpi.
        assertTrue(layOut(activity, frame.bottom + 126 + 840).contains("\"navigationBarHeight\":48,\"keyboardHeight\":320,"));

        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        int height = root.getHeight();
        // A 105 px navigation bar inset gives navigationBarHeight 40. The remaining 735 px of the
        // 840 px growth gives keyboardHeight 280.
        setInsetsSource(root, InsetsSource.createId(null, 0, WindowInsets.Type.navigationBars()),
            WindowInsets.Type.navigationBars(), new Rect(0, height - 105, root.getWidth(), height));
        assertTrue(layOut(activity, height + 840).contains("\"navigationBarHeight\":40,\"keyboardHeight\":280,"));

        // Below API 30 the keyboard's own inset is no navigation bar.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        root = activity.getWindow().getDecorView();
        setInsetsSource(root, InsetsSource.ID_IME, WindowInsets.Type.ime(), new Rect(0, height - 840, root.getWidth(), height));
        // The keyboard inset is installed first, and SDK_INT is lowered after it, so only the next
        // layout pass runs as API 29. The payload then starts with keyboardHeight 320, the full
        // 840 px.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.Q);
        assertTrue(layOut(activity, height + 840).startsWith("{\"detail\":{\"keyboardHeight\":320,"));
    }

    @Test
    public void destroyStopsTheKeyboardEvents() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        View root = controller.get().getWindow().getDecorView();
        // The observer is held from before destroy, so the layout pass below reaches the same
        // observer the activity registered on.
        ViewTreeObserver observer = root.getViewTreeObserver();
        controller.pause().stop().destroy();
        root.layout(0, 0, root.getWidth(), root.getHeight() + 840);
        observer.dispatchOnGlobalLayout();
        // After destroy the layout pass must not produce a keyboardHeightChange script.
        assertFalse(lastScript(controller.get().getBridge().getWebView()).contains("keyboardHeightChange"));
    }

    private static String lastScript(WebView webView) {
        // Scripts are evaluated through posted tasks, so the looper is idled before the last one
        // is read.
        ShadowLooper.idleMainLooper();
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    // Lays the decor out at the given height, runs a layout pass and returns the event's data.
    private static String layOut(MainActivity activity, int height) {
        View root = activity.getWindow().getDecorView();
        root.layout(0, 0, root.getWidth(), height);
        root.getViewTreeObserver().dispatchOnGlobalLayout();
        String script = lastScript(activity.getBridge().getWebView());
        // Keeps the text from the first "{" up to the last ")", the object passed in the
        // dispatched call. This needs both characters to be present in the script.
        return script.substring(script.indexOf("{"), script.lastIndexOf(")"));
    }

    // Shows a system bar or the keyboard in the host's root insets, as the window manager would.
    private static void setInsetsSource(View view, int id, int type, Rect frame) {
        InsetsController insetsController = view.getViewRootImpl().getInsetsController();
        // Starts from a copy of the controller's current state, so the sources already there stay
        // alongside the new one.
        InsetsState state = new InsetsState(insetsController.getState(), true);
        InsetsSource source = new InsetsSource(id, type);
        source.setFrame(frame);
        source.setVisible(true);
        state.addSource(source);
        insetsController.onStateChanged(state);
        // Idles the looper so the inset dispatch that onStateChanged triggers has reached the
        // views before the caller lays out.
        ShadowLooper.idleMainLooper();
    }
}
