/*
 * WebView that notifies one listener each time a scroll leaves the view within 10 px of the bottom
 * of its rendered content. ClufActivity uses this to unlock its agree button.
 */
package com.bravoto.lynxed.modules.cluf;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.WebView;

public class ClufWebView extends WebView {

    private ClufWebViewScrollEndListener listener;

    public ClufWebView(Context context) {
        super(context);
    }

    public ClufWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ClufWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ClufWebView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public void setListener(ClufWebViewScrollEndListener listener) {
        this.listener = listener;
    }

    public interface ClufWebViewScrollEndListener {
        void onScrollEnded();
    }


    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // Content height times scale gives the rendered height in view pixels. For example, 2000 ×
        // 1.5 gives 3000. With a measured height of 1200, the listener fires once scrollY reaches
        // 1790.
        int webHeight = (int) Math.floor(this.getContentHeight() * this.getScale());
        int height = this.getMeasuredHeight();
        Log.d(ClufWebView.class.getName(), String.format("scrollY %d y webHeight %d y height %d", this.getScrollY(), height, webHeight));
        // Within 10px of the bottom counts as scrolled to the end
        if (this.getScrollY() + height >= (webHeight - 10)) {
            // This is not a one-shot event: every further scroll change near the bottom calls the
            // listener again.
            if (listener != null) {
                listener.onScrollEnded();
            }
        }
        // The superclass handler runs after the end check.
        super.onScrollChanged(l, t, oldl, oldt);
    }

}
