package tooltip;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Shows tooltips on an activity: blue under an anchor at the top, black over one at the bottom. */
@RunWith(RobolectricTestRunner.class)
public class TooltipExample {
    @Test
    public void run() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout content = new FrameLayout(activity);
        Button top = new Button(activity);
        top.setText("Open");
        Button bottom = new Button(activity);
        bottom.setText("Share");
        content.addView(top, new FrameLayout.LayoutParams(300, 100, Gravity.TOP));
        content.addView(bottom, new FrameLayout.LayoutParams(300, 100, Gravity.BOTTOM));
        activity.setContentView(content);
        shadowOf(Looper.getMainLooper()).idle();

        TooltipPopup blue = new TooltipPopup("Tap to open the door", top);
        blue.show();
        PopupWindow window = shadowOf(activity.getApplication()).getLatestPopupWindow();
        describe("blue, anchor at the top", window);
        window.getContentView().performClick();
        System.out.println("  after a click: showing " + window.isShowing());

        TooltipPopup black = new TooltipPopup("Share your key", bottom);
        black.setStyle(TooltipPopup.TooltipStyle.BLACK);
        black.setDisplayDuration(2000);
        black.show();
        window = shadowOf(activity.getApplication()).getLatestPopupWindow();
        describe("black, anchor at the bottom", window);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        System.out.println("  after 2000 ms: showing " + window.isShowing());
    }

    private static void describe(String label, PopupWindow window) {
        View bubble = window.getContentView();
        System.out.println(label + ": showing " + window.isShowing() + ", above anchor " + window.isAboveAnchor()
            + ", text \"" + ((TextView) bubble.findViewById(R.id.com_facebook_tooltip_bubble_view_text_body)).getText()
            + "\", top pointer " + visible(bubble, R.id.com_facebook_tooltip_bubble_view_top_pointer)
            + ", bottom pointer " + visible(bubble, R.id.com_facebook_tooltip_bubble_view_bottom_pointer)
            + ", body colour " + colour(bubble.findViewById(R.id.com_facebook_body_frame).getBackground())
            + ", close colour " + colour(((ImageView) bubble.findViewById(R.id.com_facebook_button_xout)).getDrawable())
            + ", size " + window.getWidth() + "x" + window.getHeight());
    }

    private static boolean visible(View bubble, int id) {
        return bubble.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static String colour(android.graphics.drawable.Drawable drawable) {
        BitmapDrawable bitmap = (BitmapDrawable) drawable;
        return String.format("#%06X", bitmap.getBitmap().getPixel(bitmap.getBitmap().getWidth() / 2,
            bitmap.getBitmap().getHeight() / 2) & 0xFFFFFF);
    }
}
