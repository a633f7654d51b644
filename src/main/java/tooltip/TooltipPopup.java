/*
 * Shows a text tooltip in a popup window next to an anchor view, with a pointer toward the anchor.
 * show builds a fresh bubble, styles it, measures it against the activity window and opens the
 * popup below the anchor. It also sets up a scroll listener, an optional timed dismiss and
 * tap-to-dismiss. The scroll listener and updateArrowPosition read the shared popup and bubble to
 * flip the pointer when the window sits above the anchor. Each outer-class method except the
 * constructor returns early when the crash handler flags this object, and passes any throwable to
 * that handler instead of throwing it.
 */
package tooltip;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.facebook.internal.instrument.crashshield.CrashShieldHandler;
import com.facebook.login.R;

import java.lang.ref.WeakReference;

public class TooltipPopup {

    /**
     * Held weakly so the tooltip does not keep the view alive; each use checks get() for null and
     * skips the work once the view is gone.
     */
    private final WeakReference<View> anchorRef;

    private final String text;

    /**
     * Taken from the anchor at construction. show casts it to Activity, so an anchor from any
     * other context makes show fail into the crash handler.
     */
    private final Context context;

    /**
     * Null until show runs; each show replaces it with a new window.
     */
    private PopupWindow popupWindow;

    private BubbleLayout bubble;

    private TooltipStyle style = TooltipStyle.BLUE;

    /**
     * Milliseconds before the automatic dismiss; show schedules none when this is 0 or negative.
     */
    private long displayDuration = 6000;

    public TooltipPopup(String text, View anchor) {
        this.text = text;
        this.anchorRef = new WeakReference<>(anchor);
        this.context = anchor.getContext();
    }

    /**
     * Scrolling can move the popup to the other side of the anchor, so the pointer is re-chosen on
     * each scroll event; this does nothing once the anchor is collected or the popup is closed.
     */
    private final ViewTreeObserver.OnScrollChangedListener scrollListener =
            new ViewTreeObserver.OnScrollChangedListener() {
                public void onScrollChanged() {
                    if (TooltipPopup.this.anchorRef.get() != null && popupWindow != null && popupWindow.isShowing()) {
                        if (popupWindow.isAboveAnchor()) {
                            bubble.showBottomPointer();
                        } else {
                            bubble.showTopPointer();
                        }
                    }
                }
            };

    /**
     * Removing first means repeated show calls leave at most one registration of this listener on
     * the anchor's tree observer.
     */
    private void attachScrollListener() {
        if (CrashShieldHandler.isObjectCrashing(this)) {
            return;
        }
        try {
            detachScrollListener();
            if (this.anchorRef.get() != null) {
                this.anchorRef.get().getViewTreeObserver().addOnScrollChangedListener(this.scrollListener);
            }
        } catch (Throwable t) {
            CrashShieldHandler.handleThrowable(t, this);
        }
    }

    private void detachScrollListener() {
        if (CrashShieldHandler.isObjectCrashing(this)) {
            return;
        }
        try {
            if (this.anchorRef.get() != null) {
                this.anchorRef.get().getViewTreeObserver().removeOnScrollChangedListener(this.scrollListener);
            }
        } catch (Throwable t) {
            CrashShieldHandler.handleThrowable(t, this);
        }
    }

    /**
     * The pointer on the bubble's bottom edge points down at an anchor below a popup placed above
     * it; otherwise the top pointer is shown.
     */
    private void updateArrowPosition() {
        if (CrashShieldHandler.isObjectCrashing(this)) {
            return;
        }
        try {
            if (popupWindow != null && popupWindow.isShowing()) {
                if (popupWindow.isAboveAnchor()) {
                    bubble.showBottomPointer();
                } else {
                    bubble.showTopPointer();
                }
            }
        } catch (Throwable t) {
            CrashShieldHandler.handleThrowable(t, this);
        }
    }

    /**
     * Works before show as well: the listener removal is harmless and a null window is skipped.
     */
    public void dismiss() {
        if (CrashShieldHandler.isObjectCrashing(this)) {
            return;
        }
        try {
            detachScrollListener();
            if (this.popupWindow != null) {
                this.popupWindow.dismiss();
            }
        } catch (Throwable t) {
            CrashShieldHandler.handleThrowable(t, this);
        }
    }

    /**
     * Set the time until which the tooltip is dismissed.
     * @param displayDuration
     *          Length of time(in ms) the tooltip should exist on screen.The tooltip is dismissed after 6s by default
     */
    public void setDisplayDuration(long displayDuration) {
        if (CrashShieldHandler.isObjectCrashing(this)) {
            return;
        }
        try {
            this.displayDuration = displayDuration;
        } catch (Throwable t) {
            CrashShieldHandler.handleThrowable(t, this);
        }
    }

    /**
     * Only read by show, so a change takes effect on the next show. Any value other than BLUE,
     * null included, gives the black drawables.
     */
    public void setStyle(TooltipStyle style) {
        if (CrashShieldHandler.isObjectCrashing(this)) {
            return;
        }
        try {
            this.style = style;
        } catch (Throwable t) {
            CrashShieldHandler.handleThrowable(t, this);
        }
    }

    public void show() {
        if (CrashShieldHandler.isObjectCrashing(this)) {
            return;
        }
        try {
            if (anchorRef.get() != null) {
                // A new bubble is inflated on each show, so the text and style in use at that
                // moment are applied.
                bubble = new BubbleLayout(context);

                TextView body = bubble.findViewById(R.id.com_facebook_tooltip_bubble_view_text_body);
                body.setText(text);
                if (style == TooltipStyle.BLUE) {
                    this.bubble.bodyFrame.setBackgroundResource(R.drawable.com_facebook_tooltip_blue_background);
                    this.bubble.bottomPointer.setImageResource(R.drawable.com_facebook_tooltip_blue_bottomnub);
                    this.bubble.topPointer.setImageResource(R.drawable.com_facebook_tooltip_blue_topnub);
                    this.bubble.closeButton.setImageResource(R.drawable.com_facebook_tooltip_blue_xout);
                } else {
                    this.bubble.bodyFrame.setBackgroundResource(R.drawable.com_facebook_tooltip_black_background);
                    this.bubble.bottomPointer.setImageResource(R.drawable.com_facebook_tooltip_black_bottomnub);
                    this.bubble.topPointer.setImageResource(R.drawable.com_facebook_tooltip_black_topnub);
                    this.bubble.closeButton.setImageResource(R.drawable.com_facebook_tooltip_black_xout);
                }

                // AT_MOST caps the bubble at the window's size while letting it stay smaller. If
                // the decor view has not been laid out yet, both sizes are 0 and the bubble is
                // measured to zero.
                View root = ((Activity) context).getWindow().getDecorView();
                int widthSpec = View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.AT_MOST);
                int heightSpec = View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.AT_MOST);

                this.attachScrollListener();

                // The popup takes its width and height from the measured bubble, so measuring must
                // come before the window is created.
                this.bubble.measure(widthSpec, heightSpec);
                popupWindow = new PopupWindow(
                        this.bubble,
                        this.bubble.getMeasuredWidth(),
                        this.bubble.getMeasuredHeight());
                // The platform may place the popup above the anchor when there is no room below,
                // which is why the pointer is chosen only after this call.
                popupWindow.showAsDropDown(anchorRef.get());
                this.updateArrowPosition();

                if (this.displayDuration > 0) {
                    // Posted on the bubble, so the callback runs on that view's UI thread after
                    // the delay. For example, the default 6000 closes the tooltip six seconds
                    // after show.
                    this.bubble.postDelayed(
                            new Runnable() {
                                public void run() {
                                    if (CrashShieldHandler.isObjectCrashing(this)) {
                                        return;
                                    }
                                    try {
                                        TooltipPopup.this.dismiss();
                                    } catch (Throwable t) {
                                        CrashShieldHandler.handleThrowable(t, this);
                                    }
                                }
                            },
                            this.displayDuration);
                }

                popupWindow.setTouchable(true);
                // A tap anywhere on the bubble, not only on the close image, dismisses the
                // tooltip.
                this.bubble.setOnClickListener(
                        new View.OnClickListener() {
                            public void onClick(View v) {
                                if (CrashShieldHandler.isObjectCrashing(this)) {
                                    return;
                                }
                                try {
                                    TooltipPopup.this.dismiss();
                                } catch (Throwable t) {
                                    CrashShieldHandler.handleThrowable(t, this);
                                }
                            }
                        });
            }
        } catch (Throwable t) {
            CrashShieldHandler.handleThrowable(t, this);
        }
    }

    /**
     * BLUE is the default style; show treats every other value as black.
     */
    public enum TooltipStyle {
        BLUE,
        BLACK
    }

    /**
     * Inflates the tooltip layout into itself and keeps references to the body, both pointers and
     * the close image so show can restyle them.
     */
    private class BubbleLayout extends FrameLayout {

        private View bodyFrame;

        private ImageView topPointer;

        private ImageView bottomPointer;

        private ImageView closeButton;

        public BubbleLayout(Context context) {
            super(context);

            this.bindViews();
        }

        private void bindViews() {
            LayoutInflater.from(this.getContext()).inflate(R.layout.com_facebook_tooltip_bubble, this);
            topPointer = findViewById(R.id.com_facebook_tooltip_bubble_view_top_pointer);
            bottomPointer = findViewById(R.id.com_facebook_tooltip_bubble_view_bottom_pointer);
            bodyFrame = findViewById(R.id.com_facebook_body_frame);
            closeButton = findViewById(R.id.com_facebook_button_xout);
        }

        /**
         * INVISIBLE rather than GONE keeps the hidden pointer's space, so switching pointers does
         * not change the measured size of the popup.
         */
        public void showBottomPointer() {
            topPointer.setVisibility(View.INVISIBLE);
            bottomPointer.setVisibility(View.VISIBLE);
        }

        public void showTopPointer() {
            topPointer.setVisibility(View.VISIBLE);
            bottomPointer.setVisibility(View.INVISIBLE);
        }
    }
}
