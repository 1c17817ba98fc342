package it.telvevia.user.ui.widget;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.TextView;

import it.telvevia.user.R;

/**
 * Subclass of Fragment that can be attached to any layout, and displays a simple like switch button
 * switching text between two values.
 * Use the {@link SwitchFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class SwitchFragment extends Fragment
{
    // external variables
    private int mRightText = -1;
    /**
     * -1 marks a text or color resource as not yet set.
     */
    private int mLeftText = -1;
    private int mOffTextColor = -1;
    private int mOnTextColor = -1;
    private TextView mRightTextView = null;
    private TextView mLeftTextView = null;
    private ImageButton mToggleButton = null;
    private ImageButton mToggleKnob = null;
    /**
     * Holds the requested state even while no view exists.
     */
    private boolean mIsOn = false;

    private View.OnClickListener mToggleButtonOnClickListener = null;
    private Animation toggleOnAnimation = null;
    private Animation toggleOffAnimation = null;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment SwitchFragment.
     */
    public static SwitchFragment newInstance(String param1, String param2)
    {
        // Both parameters are ignored and no arguments bundle is set.
        SwitchFragment fragment = new SwitchFragment();
        return fragment;
    }

    public SwitchFragment()
    {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (getArguments() != null)
        {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_switch, container, false);

        mLeftTextView = (TextView) view.findViewById(R.id.toggle_left_text);
        mRightTextView = (TextView) view.findViewById(R.id.toggle_right_text);

        mToggleButton = (ImageButton)view.findViewById(R.id.toggle_button);
        mToggleKnob = (ImageButton)view.findViewById(R.id.toggle_knob);

        // The initial state is drawn only when all four resources have been set; valid resource
        // IDs are positive, so the -1 defaults fail this check.
        if(mLeftText > 0 && mRightText > 0 && mOnTextColor > 0 && mOffTextColor > 0)
            updateOnToggleNoAnimation( mIsOn ); // make sure the color/text for the inital state is taken care of

        // Here only the button and knob get the listener, which may still be null; the text views
        // get it only through setToggleButtonOnClickListener once the fragment is added.
        mToggleButton.setOnClickListener(mToggleButtonOnClickListener);
        mToggleKnob.setOnClickListener(mToggleButtonOnClickListener);

        // setup our animations
        toggleOnAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.left_slide);
        toggleOffAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.right_slide);

        // the no-animation path runs the animation with a duration of 0; once an animation ends,
        // restore the proper duration
        Animation.AnimationListener listener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}
            @Override
            public void onAnimationEnd(Animation animation) { animation.setDuration( getResources().getInteger(R.integer.slider_animation_time) ); }
            @Override
            public void onAnimationRepeat(Animation animation) {}
        };

        toggleOnAnimation.setAnimationListener(listener);
        toggleOffAnimation.setAnimationListener(listener);
        return view;
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
    }

    // getters and setters
    public int getRightText() {
        return mRightText;
    }

    /**
     * Takes a string resource ID; the view is updated only when the fragment is added, otherwise
     * the value is applied when the view is created.
     */
    public SwitchFragment setRightText(int mRightText) {
        this.mRightText = mRightText;
        if(isAdded()) {
            mRightTextView.setText(this.mRightText);
        }

        return this;
    }

    public int getLeftText() {
        return mLeftText;
    }

    public SwitchFragment setLeftText(int mLeftText) {
        this.mLeftText = mLeftText;
        if(isAdded()) {
            mLeftTextView.setText(this.mLeftText);
        }

        return this;
    }

    public int getOffTextColor() {
        return mOffTextColor;
    }

    /**
     * Applies the value directly to the left text only; the right text is recolored on the next
     * toggle.
     */
    public SwitchFragment setOffTextColor(int offTextColor) {
        this.mOffTextColor = offTextColor;
        if(isAdded()) {
            mLeftTextView.setTextColor(mOffTextColor);
        }

        return this;
    }

    public int getOnTextColor() {
        return mOnTextColor;
    }

    /**
     * Only stored; it takes effect on the next toggle update.
     */
    public SwitchFragment setOnTextColor(int onTextColor) {
        this.mOnTextColor = onTextColor;
        return this;
    }

    public boolean isOn()  {
        return mIsOn;
    }

    /**
     * Animated version; use setIsOnNoAnimation for an immediate change.
     */
    public SwitchFragment setIsOn(boolean on) {
        updateOnToggle(on);
        return this;
    }

    /**
     * Same as {@link #setIsOn(boolean) setIsOn} but immediately sets the state and its display
     * without using animations.
     * @param on the new state
     * @return the fragment itself
     */
    public SwitchFragment setIsOnNoAnimation(boolean on) {
        updateOnToggleNoAnimation(on);
        return this;
    }

    // end getters and setters

    public void setToggleButtonOnClickListener(View.OnClickListener toggleButtonOnClickListener)
    {
        mToggleButtonOnClickListener = toggleButtonOnClickListener;

        if(isAdded()) {
            mToggleButton.setOnClickListener(mToggleButtonOnClickListener);
            mToggleKnob.setOnClickListener(mToggleButtonOnClickListener);

            mRightTextView.setOnClickListener(mToggleButtonOnClickListener);
            mLeftTextView.setOnClickListener(mToggleButtonOnClickListener);
        }
    }

    /**
     * Chainable method to setup the left and right text color of the various states.
     * @param onTextColor the color ID for the "on" states of either the left or right text (this
     *                    usually applies to the right text when only two text strings are involved
     * @param offTextColor the color ID for the "off" states of either the left or right text (this
     *                     usually applies to the left text when only two text strings are involved
     * @return the fragment itself
     */
    public SwitchFragment setup(int onTextColor, int offTextColor)
    {
        // The on color is stored first, and the off color is then applied at once if the fragment
        // is added.
        setOnTextColor(onTextColor).setOffTextColor(offTextColor);
        return this;
    }

    /**
     * Chainable method to setup the left and right text string and color of the various states.
     * @param onTextColor the color ID for the "on" states of either the left or right text (this
     *                    usually applies to the right text when only two text strings are involved
     * @param offTextColor the color ID for the "off" states of either the left or right text (this
     *                     usually applies to the left text when only two text strings are involved
     * @param leftText the string ID for the left text (which is used in "off" states when only
     *                 two text strings are involved
     * @param rightText the string ID for the right text (which is used in the "on" states when
     *                  only two text strings are involved
     * @return the fragment itself
     */
    public SwitchFragment setup(int onTextColor, int offTextColor, int leftText, int rightText)
    {
        // Texts are set before colors, so an added fragment shows the new strings before any
        // recoloring.
        setLeftText(leftText).setRightText(rightText).setOnTextColor(onTextColor).setOffTextColor(offTextColor);
        return this;
    }

    public void toggle()
    {
        // Always animates; setIsOnNoAnimation is the path without animation.
        updateOnToggle( !mIsOn );
    }

    /**
     * On: left text gets the off color, right text the on color, and the knob plays left_slide;
     * off reverses the colors and plays right_slide.
     */
    protected void updateOnToggle(boolean on)
    {
        // The state is stored before the isAdded check, so isOn() reflects the call even without a
        // view.
        mIsOn = on;

        if(isAdded()) {
            // The color fields hold resource IDs and are resolved here, so both must be set before
            // a toggle reaches this point.
            int onColor = getResources().getColor(mOnTextColor);
            int offColor = getResources().getColor(mOffTextColor);

            if (mToggleKnob.getAnimation() != null) // if we're already animating, stop the animation so we can change animations
                mToggleKnob.getAnimation().cancel();

            if (mIsOn) {
                // A text still at -1 leaves the view's current text unchanged.
                if (mLeftText != -1)
                    mLeftTextView.setText(mLeftText);

                mLeftTextView.setTextColor(offColor);

                if (mRightText != -1)
                    mRightTextView.setText(mRightText);

                mRightTextView.setTextColor(onColor);
                mToggleKnob.startAnimation(toggleOnAnimation);
            } else {
                if (mLeftText != -1)
                    mLeftTextView.setText(mLeftText);

                mLeftTextView.setTextColor(onColor);

                if (mRightText != -1)
                    mRightTextView.setText(mRightText);

                mRightTextView.setTextColor(offColor);
                mToggleKnob.startAnimation(toggleOffAnimation);
            }
        }
    }

    /**
     * Same as {@link #updateOnToggle(boolean) updateOnToggle} but immediately sets the state and its display
     * without using animations.
     * @param on the new state
     */
    protected void updateOnToggleNoAnimation(boolean on)
    {
        // Same color and text rules as updateOnToggle; only the animation duration differs.
        mIsOn = on;

        if(isAdded()) {
            int onColor = getResources().getColor(mOnTextColor);
            int offColor = getResources().getColor(mOffTextColor);

            if (mToggleKnob.getAnimation() != null) // if we're already animating, stop the animation so we can change animations
                mToggleKnob.getAnimation().cancel();

            if (mIsOn) {
                if (mLeftText != -1)
                    mLeftTextView.setText(mLeftText);

                mLeftTextView.setTextColor(offColor);

                if (mRightText != -1)
                    mRightTextView.setText(mRightText);

                mRightTextView.setTextColor(onColor);

                // The listener added in onCreateView restores the normal duration when this
                // zero-length run ends.
                toggleOnAnimation.setDuration(0); // animate at 0 ms so the click state is updated correctly
                mToggleKnob.startAnimation(toggleOnAnimation);
            } else {
                if (mLeftText != -1)
                    mLeftTextView.setText(mLeftText);

                mLeftTextView.setTextColor(onColor);

                if (mRightText != -1)
                    mRightTextView.setText(mRightText);

                mRightTextView.setTextColor(offColor);

                toggleOffAnimation.setDuration(0); // animate at 0 ms so the click state is updated correctly
                mToggleKnob.startAnimation(toggleOffAnimation);
            }
        }
    }

    /**
     * Callback interface for communicating an interaction in this fragment.
     */
    public interface OnFragmentInteractionListener
    {
        public void onFragmentInteraction(Uri uri);
    }
}
