/*
 * Checks five pieces of the app under Robolectric with native graphics, so drawing yields real
 * pixels. The scrim layout is drawn to a bitmap and its pixels are read. The scrolling text view's
 * focus reporting and the recycler view's detach behaviour are exercised directly. The animation
 * starter is run against a visible view, a gone view and a view already garbage-collected. The
 * Glide singleton's private state is read to show the app's configuration was applied.
 */
package com.mivorio.dev605259.app891864;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewsAndConfigTest {
    /**
     * The Robolectric application context, enough for views that need no window.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Renders a 100x200 layout with its insets, with or without the insetForeground colour, and
     * returns the pixels for the caller to probe.
     */
    private Bitmap drawScrimLayout(boolean withScrim) {
        Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet();
        if (withScrim) {
            attrs.addAttribute(R.attr.insetForeground, "#ffff0000");
        }
        ScrimInsetsFrameLayout layout = new ScrimInsetsFrameLayout(context, attrs.build());
        // As insets this means left 10, top 20, right 30 and bottom 40. That gives strips at rows
        // 0-19 and 160-199 and at columns 0-9 and 70-99 of the 100x200 layout.
        layout.fitSystemWindows(new Rect(10, 20, 30, 40));
        layout.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        layout.layout(0, 0, 100, 200);
        // A fresh ARGB_8888 bitmap is all zero, so any pixel the layout leaves undrawn reads back
        // as Color.TRANSPARENT.
        Bitmap bitmap = Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888);
        layout.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void scrimLayoutDrawsTheScrimOverTheFourInsetStrips() {
        Bitmap bitmap = drawScrimLayout(true);
        // Each probe sits in one strip: y=5 is in rows 0-19, y=190 in 160-199, x=5 in columns 0-9
        // and x=90 in 70-99.
        assertEquals(Color.RED, bitmap.getPixel(50, 5));    // top
        assertEquals(Color.RED, bitmap.getPixel(50, 190));  // bottom
        assertEquals(Color.RED, bitmap.getPixel(5, 100));   // left
        assertEquals(Color.RED, bitmap.getPixel(90, 100));  // right
        // The centre (50,100) lies in no strip, so the scrim must not cover the content area.
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(50, 100));

        // Without the attribute the same strips stay empty, so the scrim comes only from
        // insetForeground.
        Bitmap plain = drawScrimLayout(false);
        assertEquals(Color.TRANSPARENT, plain.getPixel(50, 5));
        assertEquals(Color.TRANSPARENT, plain.getPixel(5, 100));
    }

    @Test
    public void scrollingTextViewKeepsFocusAndDropsFocusLoss() {
        ScrollingTextView view = new ScrollingTextView(context);
        final List<Boolean> seen = new ArrayList<>();
        view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                seen.add(hasFocus);
            }
        });
        // The view is not attached and was never given focus, so a true result comes from the
        // view's own isFocused.
        assertTrue(view.isFocused());
        // Called directly rather than through real focus moves; the gain must reach the listener
        // and the loss must not, which leaves exactly one entry, true.
        view.onFocusChanged(true, View.FOCUS_DOWN, null);
        view.onFocusChanged(false, View.FOCUS_DOWN, null);
        assertEquals(1, seen.size());
        assertTrue(seen.get(0));
        assertTrue(view.isFocused());
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapterWhenDetached() {
        // An activity that has gone through setup gives a window. Adding the recycler to its
        // content attaches it, and removing it detaches it.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        DetachingRecyclerView recycler = new DetachingRecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        recycler.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                return new RecyclerView.ViewHolder(new View(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 3;
            }
        });
        root.addView(recycler);
        assertNotNull(recycler.getAdapter());
        root.removeView(recycler);
        // The adapter set before attaching must be gone once the view leaves the window.
        assertNull(recycler.getAdapter());
    }

    /** Records whether a view started it. */
    private static final class RecordingAnimation extends AlphaAnimation {
        /**
         * Set by setStartTime, which View.startAnimation calls. This lets the test see whether the
         * starter started the animation without running any frames.
         */
        boolean started;

        RecordingAnimation() {
            // The alpha range does not matter here; only whether the animation is started is
            // checked.
            super(0f, 1f);
        }

        @Override
        public void setStartTime(long startTimeMillis) {
            started = true;
            super.setStartTime(startTimeMillis);
        }
    }

    @Test
    public void animationStarterStartsOnlyOnALiveViewThatIsNotGone() {
        View visible = new View(context);
        RecordingAnimation shown = new RecordingAnimation();
        new AnimationStarter(visible, shown).run();
        assertTrue(shown.started);
        // The view must also hold this very animation, not just have had it started.
        assertEquals(shown, visible.getAnimation());

        // A view set to GONE must be skipped.
        View gone = new View(context);
        gone.setVisibility(View.GONE);
        RecordingAnimation skipped = new RecordingAnimation();
        new AnimationStarter(gone, skipped).run();
        assertFalse(skipped.started);

        RecordingAnimation orphan = new RecordingAnimation();
        View doomed = new View(context);
        // The view can be collected only if the starter keeps no strong reference to it; the weak
        // reference shows when that has happened.
        WeakReference<View> probe = new WeakReference<>(doomed);
        AnimationStarter starter = new AnimationStarter(doomed, orphan);
        doomed = null;
        // System.gc is only a request, so it is repeated, up to 50 times, until the referent
        // clears.
        for (int i = 0; i < 50 && probe.get() != null; i++) {
            System.gc();
        }
        assertNull(probe.get());
        // Running after the view was collected must not start the animation.
        starter.run();
        assertFalse(orphan.started);
    }

    @Test
    public void glideFindsGlideConfigurationThroughTheManifest() throws Exception {
        Glide glide = Glide.get(context);
        // decodeFormat is private, so it is read by reflection. PREFER_ARGB_8888 there shows the
        // configuration module was applied when Glide.get built the singleton.
        Field format = Glide.class.getDeclaredField("decodeFormat");
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.get(glide));
    }
}
