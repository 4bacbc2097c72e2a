/*
 * Creates all children in the constructor and stacks them in the FrameLayout by gravity: the left
 * text at the start, the title centred over the full width, a horizontal LinearLayout for actions
 * at the end, and the divider at the bottom. The colour fields remember each colour, so the
 * setters can recolour existing views and addAction can colour views added later. Callers describe
 * buttons through Action; TextAction fixes the text and leaves performAction to a subclass.
 */
package com.brilano.sphereviewapp;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Title bar built in code: a left text with an icon, a centred title, text actions on the right
 * and a one-pixel divider along the bottom.
 */
public class TitleBar extends FrameLayout {

    /**
     * getDrawable returns a drawable resource id for the action's left icon; 0 shows none.
     */
    public interface Action {
        String getText();

        int getDrawable();

        void performAction(View view);
    }

    public abstract static class TextAction implements Action {
        private final String mText;

        public TextAction(String text) {
            mText = text;
        }

        @Override
        public String getText() {
            return mText;
        }

        @Override
        public int getDrawable() {
            return 0;
        }
    }

    private final TextView mLeftText;
    private final TextView mTitleText;
    private final LinearLayout mRightLayout;
    private final View mDivider;
    /**
     * These defaults are applied in the constructor; the action colour reaches each action view
     * when it is added.
     */
    private int mLeftTextColor = Color.BLACK;
    private int mTitleColor = Color.BLACK;
    private int mActionTextColor = Color.BLACK;
    private int mDividerColor = Color.GRAY;

    public TitleBar(Context context) {
        this(context, null);
    }

    public TitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // dp(12) on a density-2 screen gives 24 pixels.
        int padding = dp(12);
        setMinimumHeight(dp(48));

        mLeftText = new TextView(context);
        mLeftText.setTextSize(15);
        mLeftText.setGravity(Gravity.CENTER_VERTICAL);
        mLeftText.setPadding(padding, 0, padding, 0);
        mLeftText.setCompoundDrawablePadding(dp(4));
        addView(mLeftText, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT,
                Gravity.START | Gravity.CENTER_VERTICAL));

        mTitleText = new TextView(context);
        mTitleText.setTextSize(17);
        mTitleText.setSingleLine(true);
        mTitleText.setGravity(Gravity.CENTER);
        // The title is centred against the whole bar, not against the space between the left text
        // and the actions.
        addView(mTitleText, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT,
                Gravity.CENTER));

        mRightLayout = new LinearLayout(context);
        mRightLayout.setPadding(0, 0, padding, 0);
        addView(mRightLayout, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT,
                Gravity.END | Gravity.CENTER_VERTICAL));

        mDivider = new View(context);
        mDivider.setBackgroundColor(mDividerColor);
        // The height 1 is in pixels, not dp, so the line stays one pixel thick at any density.
        addView(mDivider, new LayoutParams(LayoutParams.MATCH_PARENT, 1, Gravity.BOTTOM));

        mLeftText.setTextColor(mLeftTextColor);
        mTitleText.setTextColor(mTitleColor);
    }

    private int dp(int value) {
        // Adding 0.5 before truncation rounds to the nearest pixel: 4 dp at density 2.625 is 10.5,
        // which becomes 11.
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }

    public CharSequence getLeftText() {
        return mLeftText.getText();
    }

    public void setLeftText(CharSequence text) {
        mLeftText.setText(text);
    }

    public int getLeftTextColor() {
        return mLeftTextColor;
    }

    public void setLeftTextColor(int color) {
        mLeftTextColor = color;
        mLeftText.setTextColor(color);
    }

    public void setLeftImageResource(int resId) {
        // Places the icon left of the text at its intrinsic size; a resId of 0 removes it.
        mLeftText.setCompoundDrawablesWithIntrinsicBounds(resId, 0, 0, 0);
    }

    public void setLeftClickListener(View.OnClickListener listener) {
        mLeftText.setOnClickListener(listener);
    }

    public boolean getLeftVisible() {
        return mLeftText.getVisibility() == View.VISIBLE;
    }

    public void setLeftVisible(boolean visible) {
        // Unlike INVISIBLE, GONE also frees the space the left text took.
        mLeftText.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public CharSequence getTitle() {
        return mTitleText.getText();
    }

    public void setTitle(CharSequence title) {
        mTitleText.setText(title);
    }

    public int getTitleColor() {
        return mTitleColor;
    }

    public void setTitleColor(int color) {
        mTitleColor = color;
        mTitleText.setTextColor(color);
    }

    public int getDividerColor() {
        return mDividerColor;
    }

    public void setDividerColor(int color) {
        mDividerColor = color;
        mDivider.setBackgroundColor(color);
    }

    public int getActionTextColor() {
        return mActionTextColor;
    }

    public void setActionTextColor(int color) {
        mActionTextColor = color;
        // Every child comes from addAction, which adds TextViews, so this cast holds.
        for (int i = 0; i < mRightLayout.getChildCount(); i++) {
            ((TextView) mRightLayout.getChildAt(i)).setTextColor(color);
        }
    }

    /** Adds a text view for the action at the right end and returns it. */
    public View addAction(final Action action) {
        // Each call appends to the row, so the first action added ends up leftmost; adding the
        // same action twice gives two views.
        TextView view = new TextView(getContext());
        view.setText(action.getText());
        view.setTextSize(15);
        view.setTextColor(mActionTextColor);
        view.setGravity(Gravity.CENTER);
        view.setPadding(dp(8), 0, dp(8), 0);
        view.setCompoundDrawablesWithIntrinsicBounds(action.getDrawable(), 0, 0, 0);
        // performAction receives the clicked TextView, which is the same view this method returns.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                action.performAction(v);
            }
        });
        mRightLayout.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        return view;
    }
}
