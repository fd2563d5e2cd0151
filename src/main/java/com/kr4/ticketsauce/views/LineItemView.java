/*
 * A row that shows two strings, master and detail, in TextViews with ids masterText and detailText
 * inside an inflated layout. Callers may pass another layout resource, which must contain views
 * with both ids.
 */
package com.kr4.ticketsauce.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.kr4.ticketsauce.R;

public class LineItemView extends LinearLayout {

    private String master;
    private String detail;
    /**
     * This is the default layout for the XML constructors; the four-argument constructor replaces
     * it before inflation.
     */
    private int layoutID = R.layout.view_lineitem;

    private TextView masterText;
    private TextView detailText;

    public LineItemView(Context context) {
        this(context, null);
    }

    public LineItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Rows built this way have null master and detail, so both texts start empty.
        setupView(context);
    }

    public LineItemView(Context context, String master, String detail) {
        this(context, master, detail, R.layout.view_lineitem);
    }

    public LineItemView(Context context, String master, String detail, int layout) {
        super(context, null);

        this.master = master;
        this.detail = detail;
        // layoutID must be set before setupView, because inflation reads it.
        layoutID = layout;

        setupView(context);
    }

    private void setupView(Context context) {
        View view = View.inflate(context, layoutID, this);

        masterText = view.findViewById(R.id.masterText);
        detailText = view.findViewById(R.id.detailText);

        masterText.setText(master);
        detailText.setText(detail);
    }
}
