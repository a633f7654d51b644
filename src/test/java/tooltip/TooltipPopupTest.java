/*
 * Robolectric tests for TooltipPopup. The setup builds an activity with one button pinned to the
 * top of the content and one to the bottom. Each test shows a popup against one of them and
 * inspects the PopupWindow that the shadow application last recorded. The checks cover the text,
 * the blue and black style colours read from the centre pixel of the drawables, which pointer each
 * anchor position shows, and dismissal by tap, by dismiss() and by the display timer, driven
 * through the main looper's clock.
 */
package tooltip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.facebook.login.R;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TooltipPopupTest {
    private Activity activity;
    private Button top;
    private Button bottom;

    @Before
    public void layOutTwoAnchors() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout content = new FrameLayout(activity);
        top = new Button(activity);
        bottom = new Button(activity);
        content.addView(top, new FrameLayout.LayoutParams(300, 100, Gravity.TOP));
        content.addView(bottom, new FrameLayout.LayoutParams(300, 100, Gravity.BOTTOM));
        activity.setContentView(content);
        // Runs the queued main-thread work so that layout has happened before any popup is placed
        // against the anchors.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private PopupWindow show(TooltipPopup popup) {
        popup.show();
        // Returns the most recent popup window the application recorded, which is the one that
        // show() just opened.
        return shadowOf(activity.getApplication()).getLatestPopupWindow();
    }

    private static int centre(Drawable drawable) {
        android.graphics.Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        // Masks off the alpha byte so the colour compares with a 24-bit RGB constant such as
        // 0x1565C0; the cast expects these drawables to be bitmaps.
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2) & 0xFFFFFF;
    }

    private static boolean visible(View bubble, int id) {
        return bubble.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void showsTheTextInTheBlueStyleUnderAnAnchorAndATapDismissesIt() {
        PopupWindow window = show(new TooltipPopup("Tap to open", top));
        View bubble = window.getContentView();

        assertTrue(window.isShowing());
        assertEquals("Tap to open", ((TextView) bubble.findViewById(R.id.com_facebook_tooltip_bubble_view_text_body)).getText());
        assertEquals(0x1565C0, centre(bubble.findViewById(R.id.com_facebook_body_frame).getBackground()));
        assertEquals(0x90CAF9, centre(((ImageView) bubble.findViewById(R.id.com_facebook_button_xout)).getDrawable()));
        // With the top anchor, the bubble shows its top pointer and hides the bottom one.
        assertTrue(visible(bubble, R.id.com_facebook_tooltip_bubble_view_top_pointer));
        assertFalse(visible(bubble, R.id.com_facebook_tooltip_bubble_view_bottom_pointer));
        bubble.performClick();
        assertFalse(window.isShowing());
    }

    @Test
    public void theBlackStyleOverABottomAnchorPointsDownAndGoesAfterItsDisplayTime() {
        TooltipPopup popup = new TooltipPopup("Share", bottom);
        popup.setStyle(TooltipPopup.TooltipStyle.BLACK);
        popup.setDisplayDuration(1000);
        PopupWindow window = show(popup);
        View bubble = window.getContentView();

        assertEquals(0x212121, centre(bubble.findViewById(R.id.com_facebook_body_frame).getBackground()));
        // The anchor sits at the bottom of the content, so the window is placed above it and the
        // bottom pointer shows instead.
        assertTrue(window.isAboveAnchor());
        assertTrue(visible(bubble, R.id.com_facebook_tooltip_bubble_view_bottom_pointer));
        assertFalse(visible(bubble, R.id.com_facebook_tooltip_bubble_view_top_pointer));
        // Advances the looper clock 999 ms, one short of the 1000 ms set above, so the window must
        // still be up; the next 1 ms reaches the deadline and closes it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999));
        assertTrue(window.isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertFalse(window.isShowing());
    }

    @Test
    public void noDisplayTimeKeepsItUntilDismissed() {
        TooltipPopup popup = new TooltipPopup("Stay", top);
        popup.setDisplayDuration(0);
        PopupWindow window = show(popup);

        // A full minute of looper time passes with the window still showing, so a duration of 0
        // schedules no timed dismissal.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertTrue(window.isShowing());
        popup.dismiss();
        assertFalse(window.isShowing());
    }
}
