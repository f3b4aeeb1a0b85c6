/*
 * A LinearLayout that fades out before it disappears. Hiding a panel that is on screen starts the
 * fade instead of hiding it at once. The animation listener then calls setVisibility(GONE) again,
 * and because animating is now true, that second call takes the plain path and really hides the
 * view. Any other visibility change during the fade cancels the fade first. The visibility is
 * saved and restored with the instance state without replaying the fade.
 */
package com.melnolin.hasansadik;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {
    /**
     * Fade length in milliseconds; the constructor replaces it with the duration attribute, which
     * itself falls back to 300.
     */
    private int duration = 300;
    /**
     * True from the start of a fade until the next setVisibility call ends it, so a second hide
     * request during the fade cannot restart the animation.
     */
    private boolean animating = false;
    private Animation fadeAnimation = null;

    public SlidingPanel(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        TypedArray typedArray = context.obtainStyledAttributes(attributeSet, R.styleable.SlidingPanel, 0, 0);
        this.duration = typedArray.getInt(R.styleable.SlidingPanel_duration, 300);
        typedArray.recycle();
        this.fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        public final void onAnimationStart(Animation animation) {
        }

        public final void onAnimationEnd(Animation animation) {
            // Hide the panel once the animation is over
            SlidingPanel.this.setVisibility(GONE);
        }

        public final void onAnimationRepeat(Animation animation) {
        }
    };

    @Override
    public void setVisibility(int visibility) {
        // isShown also needs every ancestor to be visible, so a panel that is already off screen
        // is hidden at once with no fade.
        if (visibility == GONE && isShown() && !this.animating) {
            this.animating = true;
            this.fadeAnimation.setDuration(this.duration);
            this.fadeAnimation.setAnimationListener(this.animationListener);
            startAnimation(this.fadeAnimation);
            return;
        }
        if (this.animating) {
            // Detach the listener before clearing, so a cancelled fade cannot later force the
            // panel to GONE, for example after setVisibility(VISIBLE) arrives mid-fade.
            this.fadeAnimation.setAnimationListener(null);
            clearAnimation();
        }
        this.animating = false;
        super.setVisibility(visibility);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        SavedState savedState = new SavedState(super.onSaveInstanceState());
        savedState.visibility = getVisibility();
        return savedState;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());
        // Goes to the superclass directly so that restoring GONE never starts a fade.
        super.setVisibility(savedState.visibility);
    }

    static class SavedState extends BaseSavedState {
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            public SavedState createFromParcel(Parcel parcel) {
                return new SavedState(parcel);
            }

            public SavedState[] newArray(int i) {
                return new SavedState[i];
            }
        };
        int visibility;

        SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel parcel) {
            super(parcel);
            this.visibility = parcel.readInt();
        }

        public void writeToParcel(Parcel parcel, int i) {
            // The visibility is written after the superclass state, in the same order the parcel
            // constructor reads it back.
            super.writeToParcel(parcel, i);
            parcel.writeInt(this.visibility);
        }
    }
}
