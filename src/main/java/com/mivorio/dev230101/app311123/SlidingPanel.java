/*
 * A LinearLayout that reads a fade duration from its XML attributes, defaulting to 300 ms, and
 * loads a fade animation when it is built from a layout. It also keeps a collapsed flag, a
 * SavedState parcel that carries one int after the base view state, and an animation listener that
 * hides the panel when an animation ends.
 */
package com.mivorio.dev230101.app311123;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {
    private boolean collapsed = false;
    private Animation fadeAnimation = null;
    private int fadeDuration = 300;

    /**
     * The parcel holds the base view state followed by one int, and the constructor must read them
     * in the same order that writeToParcel writes them.
     */
    static class SavedState extends View.BaseSavedState {
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
        int savedValue;

        private SavedState(Parcel in) {
            super(in);
            // This reads after super(in) because writeToParcel writes the base state before the
            // int.
            this.savedValue = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(this.savedValue);
        }
    }

    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        // If the fade duration is absent, it falls back to 300 ms.
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
        this.fadeDuration = array.getInt(R.styleable.SlidingPanel_fadeDuration, 300);
        // A TypedArray must be recycled once its values have been read.
        array.recycle();
        this.fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    /**
     * When an animation ends, the panel is set to GONE, so it stops taking layout space rather
     * than only turning transparent; start and repeat events are ignored.
     */
    Animation.AnimationListener fadeListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    };
}
