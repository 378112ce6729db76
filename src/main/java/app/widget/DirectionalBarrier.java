package app.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import android.support.constraint.ConstraintHelper;
import android.support.constraint.solver.widgets.Barrier;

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
                } else if (attr == StyleableIds.booleanAttr) {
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
     * <p>The types 5 and 6 are resolved against the layout direction.</p>
     *
     * @param type the barrier type
     * @see #getType()
     */
    public void setType(int type) {
        this.type = type;
        effectiveType = type;
        // Configuration.getLayoutDirection needs API 17. Below that, 5 and 6 resolve as
        // left-to-right: 5 to 0 and 6 to 1.
        if (Build.VERSION.SDK_INT < 17) {
            if (type == 5) {
                effectiveType = 0;
            } else if (type == 6) {
                effectiveType = 1;
            }
        } else {
            // The direction is read once, here. A later change keeps the old resolution until
            // setType runs again.
            boolean isRtl
                    = (View.LAYOUT_DIRECTION_RTL == getResources().getConfiguration()
                    .getLayoutDirection());
            // Right-to-left swaps the mapping: 5 becomes 1 and 6 becomes 0. Other types pass
            // through unchanged.
            if (isRtl) {
                if (this.type == 5) {
                    effectiveType = 1;
                } else if (this.type == 6) {
                    effectiveType = 0;
                }
            } else {
                if (this.type == 5) {
                    effectiveType = 0;
                } else if (this.type == 6) {
                    effectiveType = 1;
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
