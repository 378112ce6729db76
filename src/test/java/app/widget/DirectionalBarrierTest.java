/*
 * Checks where DirectionalBarrier puts itself by building a real ConstraintLayout under
 * Robolectric and reading back the result. Two reference views, 100 and 200 px wide, are pinned to
 * the parent's left edge. A follower view is anchored to the right of the barrier. After an exact
 * 1000x1000 measure and layout, the follower's left edge shows which side the barrier settled on:
 * 200 is past the wider view, 0 is the parent's edge.
 */
package app.widget;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.support.constraint.ConstraintLayout;
import android.view.View;
import android.view.View.MeasureSpec;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class DirectionalBarrierTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Every leftAfterBarrier call in a test adds to this one parent, so a second call must empty
     * it first or the old views would still be laid out.
     */
    private final ConstraintLayout parent = new ConstraintLayout(context);

    // Left edge of a view placed right of a barrier of the given type over views 100 and 200 px wide.
    private int leftAfterBarrier(int type) {
        View narrow = view(100, ConstraintLayout.LayoutParams.PARENT_ID, false);
        View wide = view(200, ConstraintLayout.LayoutParams.PARENT_ID, false);
        DirectionalBarrier barrier = new DirectionalBarrier(context);
        // The barrier needs an id because the follower's leftToRight constraint points at it.
        barrier.setId(View.generateViewId());
        barrier.setType(type);
        barrier.setReferencedIds(new int[] {narrow.getId(), wide.getId()});
        parent.addView(barrier);
        View after = view(10, barrier.getId(), true);
        int spec = MeasureSpec.makeMeasureSpec(1000, MeasureSpec.EXACTLY);
        parent.measure(spec, spec);
        parent.layout(0, 0, 1000, 1000);
        return after.getLeft();
    }

    private View view(int width, int leftTo, boolean toRight) {
        View v = new View(context);
        v.setId(View.generateViewId());
        ConstraintLayout.LayoutParams lp = new ConstraintLayout.LayoutParams(width, 50);
        // Every view is 50 px tall and pinned to the parent's top. Only its horizontal anchor
        // varies: the parent's left for reference views, or the right side of the given id for the
        // follower.
        if (toRight) lp.leftToRight = leftTo; else lp.leftToLeft = leftTo;
        lp.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
        parent.addView(v, lp);
        return v;
    }

    @Test
    public void endInLtrResolvesToRightButStartToLeft() {
        assertEquals(200, leftAfterBarrier(6));
        // Clears the first barrier and its views so the second call measures only its own set.
        parent.removeAllViews();
        assertEquals(0, leftAfterBarrier(5));
    }

    @Test
    @Config(qualifiers = "ar-ldrtl")
    public void startInRtlResolvesToRight() {
        // Makes sure the ar-ldrtl qualifier really switched the layout to RTL. Otherwise the 200
        // below would say nothing about right-to-left resolution.
        assertEquals(View.LAYOUT_DIRECTION_RTL, context.getResources().getConfiguration().getLayoutDirection());
        assertEquals(200, leftAfterBarrier(5));
    }
}
