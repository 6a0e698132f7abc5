/*
 * Hosts the app's web content in a Capacitor bridge activity and reports window geometry to the
 * page. While no soft keyboard is visible, the WebView's inset listener writes the system-bar and
 * cutout insets, in dp, into CSS custom properties on the root element. A global-layout listener
 * on the root view estimates keyboard height as the space below the visible frame minus the
 * navigation bar height. When that estimate changes by enough, it fires a "keyboardHeightChange"
 * window event. The navigation bar height and the last reported keyboard height are kept in fields
 * shared across layout callbacks. The layout listener is registered in onCreate and removed in
 * onDestroy.
 */
package cn.bralarel.app;

import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.webkit.WebView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.JSObject;

public class MainActivity extends BridgeActivity {
    /**
     * Held in a field so onDestroy can remove this exact listener instance from the view tree
     * observer.
     */
    private ViewTreeObserver.OnGlobalLayoutListener keyboardListener;
    /**
     * Last keyboard height sent to the page, in pixels. It is updated only when an event fires, so
     * several small changes are each measured against the last reported value, not the previous
     * layout pass.
     */
    private int lastKeyboardHeight = 0;
    /**
     * Zero means the height is not known yet; the layout listener tries again while it stays zero.
     */
    private int navigationBarHeight = 0;
    
    // 键盘高度变化阈值（像素）
    private static final int MIN_KEYBOARD_HEIGHT_DIFF = 50;
    // 布局变化阈值（像素）
    private static final int MIN_LAYOUT_CHANGE_DIFF = 10;

    @Override
    public void onResume() {
        super.onResume();
        WebView webView = bridge.getWebView();
        if (webView != null) {
            webView.requestFocus();
            // Reading offsetHeight while the body is hidden forces a synchronous layout. Restoring
            // display then makes the page lay out and paint again on resume.
            webView.evaluateJavascript("document.body.style.display='none'; document.body.offsetHeight; document.body.style.display='';", null);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both run after super.onCreate, because bridge.getWebView() is only used once the base
        // activity has set up the bridge.
        edgeToEdgeHandler();
        listenLayoutChange();
    }

    private void edgeToEdgeHandler() {
        ViewCompat.setOnApplyWindowInsetsListener(bridge.getWebView(), (v, windowInsets) -> {
            // 检查是否存在键盘
            if (!ViewCompat.getRootWindowInsets(v).isVisible(WindowInsetsCompat.Type.ime())) {
                // Runs only while the IME is hidden. This keeps the safe-area values from being
                // overwritten with keyboard-inflated insets.
                final Insets insets = windowInsets.getInsets(
                    WindowInsetsCompat.Type.systemBars()
                    | WindowInsetsCompat.Type.displayCutout()
                    | WindowInsetsCompat.Type.ime()
                );

                // Converts physical pixels to CSS pixels. For example, a 63px status bar at
                // density 2.625 becomes 24px.
                final float density = getApplicationContext().getResources().getDisplayMetrics().density;
                final int top    = Math.round(insets.top / density);
                final int bottom = Math.round(insets.bottom / density);
                final int right  = Math.round(insets.right / density);
                final int left   = Math.round(insets.left / density);

                String script = "javascript:" +
                    "document.querySelector(':root')?.style.setProperty('--android-safe-area-top', '" + top + "px');" +
                    "document.querySelector(':root')?.style.setProperty('--android-safe-area-right', '" + right + "px');" +
                    "document.querySelector(':root')?.style.setProperty('--android-safe-area-bottom', '" + bottom + "px');" +
                    "document.querySelector(':root')?.style.setProperty('--android-safe-area-left', '" + left + "px');" +
                    "void(0);";

                v.requestFocus();
                ((WebView)v).evaluateJavascript(script, null);
            }
            // Consumes the insets even when the keyboard is visible, so the WebView's children
            // receive none. The page must rely on the CSS variables for spacing.
            return WindowInsetsCompat.CONSUMED;
        });
    }

    private void listenLayoutChange() {
        // 获取根视图
        final View rootView = getWindow().getDecorView().getRootView();

        // 初始化获取导航栏高度
        rootView.post(new Runnable() {
            @Override
            public void run() {
                // Posted to the root view so it runs after the view is attached, when
                // getRootWindowInsets is more likely to be non-null.
                navigationBarHeight = getNavigationBarHeight();
                Log.d("KeyboardHeight", "Navigation bar height detected: " + navigationBarHeight + "px");
            }
        });

        // 创建键盘监听器
        keyboardListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // 如果初始化时未能获取到，再次尝试获取导航栏高度
                if (navigationBarHeight == 0) {
                    navigationBarHeight = getNavigationBarHeight();
                }
                
                // 获取窗口可见区域
                Rect r = new Rect();
                // Fills r with the part of the window not covered by system windows such as the
                // keyboard.
                rootView.getWindowVisibleDisplayFrame(r);
                
                // 计算可见区域底部与屏幕底部的距离
                int totalBottomSpace = rootView.getHeight() - r.bottom;
                
                // 从底部空间中减去导航栏高度，得到键盘高度
                int keypadHeight = totalBottomSpace - navigationBarHeight;
                
                // 处理键盘高度为负数的情况（说明没有键盘，只有导航栏）
                keypadHeight = Math.max(0, keypadHeight);
                
                // 输出键盘高度
                Log.d("KeyboardHeight", "totalBottomSpace: " + totalBottomSpace + "px, navigationBarHeight: " + navigationBarHeight + "px, keypadHeight: " + keypadHeight + "px");
                
                // 判断状态变化
                boolean wasKeyboardVisible = lastKeyboardHeight > 0;
                // Worked example: with root height 2400, r.bottom 1500 and a navigation bar of
                // 126, the bottom space is 900 and keypadHeight is 774.
                boolean isKeyboardVisible = keypadHeight > 0;
                
                // 检查高度是否发生显著变化
                boolean heightChanged = Math.abs(keypadHeight - lastKeyboardHeight) > MIN_KEYBOARD_HEIGHT_DIFF;
                
                // 检查布局是否发生显著变化（即使键盘状态没有改变）
                boolean layoutChanged = wasKeyboardVisible && isKeyboardVisible && 
                    Math.abs(keypadHeight - lastKeyboardHeight) > MIN_LAYOUT_CHANGE_DIFF;
                
                // 检查键盘状态是否发生变化（出现或消失）
                boolean keyboardAppeared = !wasKeyboardVisible && isKeyboardVisible;
                // Change tests, traced from a last height of 774. A new height of 800 differs by
                // 26. That is not above the threshold of 50, but both heights are visible and the
                // difference is above 10, so only layoutChanged is true.
                boolean keyboardDisappeared = wasKeyboardVisible && !isKeyboardVisible;
                
                // 只有在键盘状态变化、高度变化或布局变化时才触发更新
                if (heightChanged || layoutChanged || keyboardAppeared || keyboardDisappeared) {
                    // 转换为DP单位
                    float density = getResources().getDisplayMetrics().density;
                    // For example, 774px at density 2.625 gives 294.86, which rounds to 295.
                    int keyboardHeightDp = Math.round(keypadHeight / density);
                    
                    // 准备发送给JavaScript的数据
                    JSObject keyboardInfo = new JSObject();
                    // The navigation bar height, in dp, is sent only on API 35 and above.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                        // API 35+ 额外下发导航栏高度（DP）
                        keyboardInfo.put("navigationBarHeight", Math.round(navigationBarHeight / density));
                    }
                    keyboardInfo.put("keyboardHeight", keyboardHeightDp);
                    keyboardInfo.put("keyboardHeightDp", keypadHeight);
                    keyboardInfo.put("density", density);
                    keyboardInfo.put("isVisible", isKeyboardVisible);
                    
                    // 添加变化类型信息
                    String changeType = "heightChanged";
                    // Priority when several conditions hold: appeared first, then disappeared,
                    // then layoutChanged. Otherwise the default is heightChanged.
                    if (keyboardAppeared) {
                        changeType = "appeared";
                    } else if (keyboardDisappeared) {
                        changeType = "disappeared";
                    } else if (layoutChanged) {
                        changeType = "layoutChanged";
                    }
                    keyboardInfo.put("changeType", changeType);
                    
                    // 创建完整的检测结果对象
                    JSObject eventDetail = new JSObject();
                    // The whole keyboardInfo object is nested under a "detail" key in the event
                    // data.
                    eventDetail.put("detail", keyboardInfo);
                    
                    // 发送自定义事件
                    bridge.triggerWindowJSEvent("keyboardHeightChange", eventDetail.toString());
                    
                    // 更新上一次高度
                    lastKeyboardHeight = keypadHeight;
                }
            }
        };

        // 添加全局布局监听器
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(keyboardListener);
    }

    /**
     * 获取导航栏高度
     * @return 导航栏高度（像素）
     */
    private int getNavigationBarHeight() {
        // Returns null until the decor view is attached to a window. In that case the resource
        // fallback below is used.
        WindowInsets insets = getWindow().getDecorView().getRootWindowInsets();
        if (insets != null) {
            // 尝试从窗口insets获取
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // API 30+ 使用 WindowInsets
                android.graphics.Insets navInsets = insets.getInsets(WindowInsets.Type.navigationBars());
                // Reads only the bottom edge. A navigation bar placed at the left or right side
                // therefore counts as 0.
                return navInsets.bottom;
            } else {
                // API < 30 使用旧方法
                return insets.getStableInsetBottom();
            }
        }
        
        // 如果 insets 不可用，从 resources 获取
        return getNavigationBarHeightFromResources();
    }

    /**
     * 从系统资源获取导航栏高度
     * @return 导航栏高度（像素）
     */
    private int getNavigationBarHeightFromResources() {
        int height = 0;
        // getIdentifier returns 0 when the system has no such dimension. The method then returns
        // 0.
        int resourceId = getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId > 0) {
            height = getResources().getDimensionPixelSize(resourceId);
        }
        return height;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        
        // 移除键盘监听器
        if (keyboardListener != null && getWindow() != null && getWindow().getDecorView() != null) {
            View rootView = getWindow().getDecorView().getRootView();
            if (rootView != null) {
                // Unregisters the listener so layout passes after destruction no longer call into
                // this activity.
                rootView.getViewTreeObserver().removeOnGlobalLayoutListener(keyboardListener);
            }
        }
    }
}
