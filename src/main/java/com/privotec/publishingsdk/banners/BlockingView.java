package com.privotec.publishingsdk.banners;

import android.app.Activity;
import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.privotec.publishingsdk.core.utils.Utils;

/**
 * A clear view under the banner that swallows the touches in the banner's strip, so that a tap
 * beside the ad does not reach the game. It is shown in landscape where the banners
 * configuration sets "showBlockingView".
 */
public class BlockingView extends View {
    private final ViewGroup mLayout;
    private final String mOrientation;
    private boolean mShowBlockingView;
    private boolean mAtTop;

    public BlockingView(Activity activity, ViewGroup layout, String orientation) {
        super(activity);
        mLayout = layout;
        mOrientation = orientation;
    }

    public void configureView(BannersConfiguration configuration) {
        // Off unless the orientation is landscape and the configuration turns it on.
        mShowBlockingView = "landscape".equalsIgnoreCase(mOrientation) && configuration.getBool("showBlockingView", false);
        // The banner sits at the bottom by default.
        mAtTop = configuration.getBool("showAdsAtTop", false);
    }

    public boolean showBlockingAdsView() {
        return mShowBlockingView;
    }

    /**
     * The strip's layout parameters for the banners' layout: the banner's height, across the whole
     * width or as wide as it needs, at the top or the bottom as the banner is.
     */
    public ViewGroup.MarginLayoutParams getLayoutParams(Context context, boolean fullWidth) {
        Utils.BannerSize size = Utils.calculateBannerSize(context, mOrientation);
        // 90, 60 or 50 dp by banner size. For example, 50 dp at density 2.0 comes to 100 px, and
        // the cast drops any fraction.
        int heightDp = size == Utils.BannerSize.BannerSizeLarge ? 90 : size == Utils.BannerSize.BannerSizeMedium ? 60 : 50;
        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, heightDp, context.getResources().getDisplayMetrics());
        int width = fullWidth ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT;
        // Position rules depend on the parent's kind. Any other layout gets no position, only the
        // size.
        if (mLayout instanceof RelativeLayout) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
            params.addRule(mAtTop ? RelativeLayout.ALIGN_PARENT_TOP : RelativeLayout.ALIGN_PARENT_BOTTOM);
            params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            return params;
        }
        if (mLayout instanceof FrameLayout) {
            return new FrameLayout.LayoutParams(width, height, (mAtTop ? Gravity.TOP : Gravity.BOTTOM) | Gravity.CENTER_HORIZONTAL);
        }
        return new ViewGroup.MarginLayoutParams(width, height);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every touch is consumed, so none passes to the views beneath.
        return true;
    }
}
