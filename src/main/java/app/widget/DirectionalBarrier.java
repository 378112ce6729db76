package app.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import android.support.constraint.ConstraintHelper;
import android.support.constraint.solver.widgets.Barrier;

import static android.support.constraint.Barrier.END;
import static android.support.constraint.Barrier.START;

public class DirectionalBarrier extends ConstraintHelper {

    private Barrier helper;

    public DirectionalBarrier(Context context) {
        super(context);
        // Only this constructor hides the view.
        super.setVisibility(View.GONE);
    }

    /**
     * Reads the barrier attributes and hands the layout helper to the base class.
     */
    @Override
    protected void init(AttributeSet attrs) {
        super.init(attrs);
        // setType writes into helper, so the helper must exist before the attribute loop runs and
        // before any outside call to setType.
        helper = new Barrier();
        if (attrs != null) {
            TypedArray a = getContext()
                    .obtainStyledAttributes(attrs, StyleableIds.styleableAttrs);
            final int N = a.getIndexCount();
            for (int i = 0; i < N; i++) {
                int attr = a.getIndex(i);
                if (attr == StyleableIds.typeAttr) {
                    setType(a.getInt(attr, 0));
                } else if (attr == StyleableIds.allowsGoneWidgetAttr) {
                    helper.setAllowsGoneWidget(a
                            .getBoolean(attr, true));
                }
            }
        }
        // Assigned only after the type and flag have been applied to the helper.
        mHelperWidget = helper;
        validateParams();
    }

    /**
     * get the type of the Barrier
     *
     * @return the type
     * @see #setType(int)
     */
    public int getType() {
        return type;
    }

    /**
     * Set the type of this barrier
     * <p>
     * <p>The types START and END are resolved against the layout direction.</p>
     *
     * @param type the barrier type
     * @see #getType()
     */
    public void setType(int type) {
        this.type = type;
        effectiveType = type;
        // Configuration.getLayoutDirection needs API 17. Below that, START and END resolve as
        // left-to-right: START to LEFT and END to RIGHT.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if (type == START) {
                effectiveType = Barrier.LEFT;
            } else if (type == END) {
                effectiveType = Barrier.RIGHT;
            }
        } else {
            // The direction is read once, here. A later change keeps the old resolution until
            // setType runs again.
            boolean isRtl
                    = (View.LAYOUT_DIRECTION_RTL == getResources().getConfiguration()
                    .getLayoutDirection());
            // Right-to-left swaps the mapping: START becomes RIGHT and END becomes LEFT. Other
            // types pass through unchanged.
            if (isRtl) {
                if (this.type == START) {
                    effectiveType = Barrier.RIGHT;
                } else if (this.type == END) {
                    effectiveType = Barrier.LEFT;
                }
            } else {
                if (this.type == START) {
                    effectiveType = Barrier.LEFT;
                } else if (this.type == END) {
                    effectiveType = Barrier.RIGHT;
                }
            }
        }
        helper.setBarrierType(effectiveType);
    }

    /**
     * The requested type and the type resolved for the layout direction.
     */
    private int type = 0;
    private int effectiveType = 0;
}
