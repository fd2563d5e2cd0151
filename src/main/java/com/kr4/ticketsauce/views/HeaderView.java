/*
 * A header bar whose two-argument constructor reads its style, title, back-button visibility,
 * option text and drawable and colours from XML attributes, then setupView inflates the header
 * layout into the view itself, wires clicks and applies those values. When the style is 1, nothing
 * is inflated and the child view fields stay null, which the setters and onClick guard against.
 * Clicks on the back button or option views go to a listener held only by weak reference. Setters
 * change the child views when they exist.
 */
package com.kr4.ticketsauce.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.kr4.ticketsauce.R;

import java.lang.ref.WeakReference;

public class HeaderView extends LinearLayout implements View.OnClickListener {

    private int style;
    private String title;
    private boolean backButtonVisible;
    private String optionText;
    private Drawable optionDrawable;
    /**
     * The weak reference does not keep the listener alive; once it is collected, clicks are
     * ignored, so the caller must hold its own reference.
     */
    private WeakReference<HeaderClickListener> headerClickListener;

    private int titleColor;
    private boolean forceDarkBackground;
    private int tintColor;

    private View stripe;
    private TextView headerTitle;
    private TextView headerOption;
    private View headerOptionView;
    private ImageView headerOptionImage;
    private View backButton;

    public HeaderView(Context context) {
        this(context, null);
    }

    /**
     * Without attributes only style is set, so the other fields keep their defaults: false, null
     * and 0. This means the back button is hidden, and a colour of 0 is fully transparent.
     */
    public HeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (attrs != null) {
            // Each read supplies its own default.
            TypedArray a = context.getTheme().obtainStyledAttributes(
                    attrs, R.styleable.HeaderView, 0, 0);
            try {
                style = a.getInteger(R.styleable.HeaderView_headerStyle, 0);

                backButtonVisible = a.getBoolean(R.styleable.HeaderView_backButtonVisible, true);
                title = a.getString(R.styleable.HeaderView_headerTitle);
                optionDrawable = a.getDrawable(R.styleable.HeaderView_optionDrawable);
                optionText = a.getString(R.styleable.HeaderView_optionText);
                titleColor = a.getColor(R.styleable.HeaderView_titleColor, ContextCompat.getColor(getContext(), R.color.design_default_color_surface));
                forceDarkBackground = a.getBoolean(R.styleable.HeaderView_forceDarkBackground, false);
                tintColor = a.getColor(R.styleable.HeaderView_tintColor, ContextCompat.getColor(getContext(), R.color.brand_primary));

                // An absent title becomes empty, so getTitle returns "" rather than null for views
                // built from XML.
                if (title == null) {
                    title = "";
                }

            } finally {
                // Recycling in finally returns the TypedArray even if one of the reads throws.
                a.recycle();
            }
        } else {
            style = 0;
        }
        setupView(context);
    }

    private void setupView(Context context) {

        // If header style is invisible, don't show anything and leave
        if (style == 1) {
            // Returning here leaves every child reference null, so onClick never matches a view
            // and the guarded setters only store values.
            return;
        }

        View view = View.inflate(context, R.layout.view_header, this);

        backButton = view.findViewById(R.id.headerBack);
        headerOptionImage = view.findViewById(R.id.headerOptionImage);
        headerTitle = view.findViewById(R.id.headerTitle);
        headerOptionView = view.findViewById(R.id.headerOptionView);
        headerOption = view.findViewById(R.id.headerOption);
        stripe = view.findViewById(R.id.headerStripe);

        // The back button is hidden only when the flag is false; otherwise it keeps the visibility
        // set in the layout.
        if (!backButtonVisible) {
            backButton.setVisibility(GONE);
        }
        backButton.setOnClickListener(this);
        // findViewById gives null when the layout has no view with that id, so these listeners are
        // attached only when the views are present.
        if (headerOption != null) {
            headerOption.setOnClickListener(this);
        }
        if (headerOptionView != null) {
            headerOptionView.setOnClickListener(this);
        }
        if (title != null) {
            headerTitle.setText(title);
        }

        // These calls reuse the public setters, so the drawable and text follow the same
        // visibility rules at construction as when set later.
        setOptionDrawable(optionDrawable);
        setOptionText(optionText);
        int backgroundColor = ContextCompat.getColor(getContext(), R.color.background);
        // The background colour is applied only when forced; otherwise the layout's own background
        // stays.
        if (forceDarkBackground) {
            view.setBackgroundColor(backgroundColor);
        }
        headerTitle.setTextColor(titleColor);
        stripe.setBackgroundColor(tintColor);


    }

    @Override
    public void onClick(View v) {
        // Both checks are needed: the listener may never have been set, or it may have been
        // collected.
        if (headerClickListener != null && headerClickListener.get() != null) {
            if (v == backButton) {
                headerClickListener.get().backClicked();
            } else if ((headerOption != null && v == headerOption) ||
                    v == headerOptionView) {
                headerClickListener.get().optionClicked();
            }
        }
    }

    public void setHeaderClickListener(HeaderClickListener li) {
        // Each call replaces the reference; passing null makes get() return null, so clicks are
        // then ignored.
        headerClickListener = new WeakReference<>(li);
    }

    // Getters + Setters
    public boolean isBackButtonVisible() {
        return backButtonVisible;
    }

    public void setBackButtonVisible(boolean b) {
        backButtonVisible = b;
        if (backButton != null) {
            backButton.setVisibility(b ? VISIBLE : GONE);
        }
    }

    public void setOptionDrawable(Drawable d) {
        // Null when style 1 skipped inflation, so there is no option view to change.
        if (headerOptionView == null) {
            return;
        }
        if (d == null) {
            // INVISIBLE keeps the option area's space in the layout, unlike the GONE used when the
            // option text is empty.
            headerOptionView.setVisibility(INVISIBLE);
        } else {
            headerOptionView.setVisibility(VISIBLE);
            headerOptionImage.setImageDrawable(d);
        }
    }

    public void setOptionText(String s) {
        optionText = s;
        if (headerOption == null) {
            return;
        }
        // Whitespace-only text counts as empty, so "  " hides the option.
        if (optionText == null || optionText.trim().equals("")) {
            headerOption.setVisibility(GONE);
        } else {
            headerOption.setVisibility(VISIBLE);
            headerOption.setText(optionText);
        }
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String s) {
        title = s;
        // Null when style 1 skipped inflation, so only the title is stored.
        if (headerTitle != null) {
            headerTitle.setText(s);
        }
    }

    public interface HeaderClickListener {
        void backClicked();

        void optionClicked();
    }
}
