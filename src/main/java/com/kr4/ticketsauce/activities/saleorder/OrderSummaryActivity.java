/*
 * Shows the current sale order's cash or credit totals as one scrolling list and reports whether
 * the user chose to continue. The caller starts it from getIntent with a payment type, and
 * onCreate uses that type to pick the matching total from the order store. onCreate then flattens
 * tickets, donations and line items into one list, with Separator headers, for
 * OrderSummaryAdapter. Both buttons go through dismiss, which sets one of two result codes before
 * closing, so a caller sees them only if it started the activity for a result.
 */
package com.kr4.ticketsauce.activities.saleorder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import com.kr4.ticketsauce.R;
import com.kr4.ticketsauce.model.saleorder.TSASaleOrder;
import com.kr4.ticketsauce.model.saleorder.TSASaleOrderTotalWrapper;
import com.kr4.ticketsauce.store.TSASaleOrderStore;
import com.kr4.ticketsauce.views.HeaderView;

import java.util.ArrayList;
import java.util.List;

public class OrderSummaryActivity extends Activity {
    public static final int ORDER_SUMMARY_REQUEST_CODE = 15000;
    /**
     * Derived from the request code: continue is 15001 and cancel is 15002.
     */
    public static final int ORDER_SUMMARY_RESULT_CONTINUE = ORDER_SUMMARY_REQUEST_CODE + 1;
    public static final int ORDER_SUMMARY_RESULT_CANCEL = ORDER_SUMMARY_REQUEST_CODE + 2;
    public static final String ORDER_SUMMARY_PAYMENT_TYPE_KEY = "paymentType";
    public static Intent getIntent(Context context, int totalType){
        Intent i = new Intent(context, OrderSummaryActivity.class);
        i.putExtra("totalType",totalType);
        return i;
    }

    private RecyclerView recyclerView;
    private List<Object> items = new ArrayList<>();
    private OrderSummaryAdapter orderSummaryAdapter;
    private HeaderView headerView;
    private TSASaleOrderTotalWrapper total;

    /**
     * onCreate always overwrites this from the launch extra, so this initial value is never used.
     */
    private int paymentType = TSASaleOrder.PAYMENT_TYPE_CARD; // credit, otherwise cash

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Stops a tap outside the window from finishing the activity without one of the two button
        // results being set.
        setFinishOnTouchOutside(false);
        setContentView(R.layout.activity_summary_view);
        headerView = findViewById(R.id.headerView);

        // An intent without the "totalType" extra falls back to the cash total, not the card
        // total.
        paymentType = getIntent().getIntExtra("totalType", TSASaleOrder.PAYMENT_TYPE_CASH);
        if (paymentType == TSASaleOrder.PAYMENT_TYPE_CARD){
            total = TSASaleOrderStore.getInstance().getCurrentOrder().getCreditTotal();
            headerView.setTitle("Order Summary (Credit)");
        }
        else{
            headerView.setTitle("Order Summary (Cash)");
            total = TSASaleOrderStore.getInstance().getCurrentOrder().getCashTotal();
        }

        // Sections are added in a fixed order (tickets, donations, line items). An empty section
        // is skipped entirely, so no header appears without rows beneath it.
        if (total.getTickets().size() > 0) {
            items.add(new Separator("Tickets"));
            items.addAll(total.getTickets());
        }

        if (total.getCharities().size() > 0) {
            items.add(new Separator("Donations"));
            items.addAll(total.getCharities());
        }

        // Add the line items
        if (total.getLineItems().size() > 0) {
            // The line items get a header with an empty title, which still gives a visual break
            // before subtotal, fees and total.
            items.add(new Separator(""));
            items.addAll(total.getLineItems());
        }
        recyclerView = findViewById(R.id.order_summary_rv);
        orderSummaryAdapter = new OrderSummaryAdapter(items);
        recyclerView.setAdapter(orderSummaryAdapter);

        Button btn = findViewById(R.id.summary_continue);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss(true);
            }
        });

        btn = findViewById(R.id.summary_cancel);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss(false);
            }
        });

    }

    private void dismiss(Boolean proceed){
        if (proceed){
            // Reuses the launch intent, so the caller gets back the original "totalType" extra
            // alongside the payment type under ORDER_SUMMARY_PAYMENT_TYPE_KEY.
            Intent i = getIntent();
            i.putExtra(ORDER_SUMMARY_PAYMENT_TYPE_KEY,paymentType);
            setResult(ORDER_SUMMARY_RESULT_CONTINUE, i);
        }
        else{
            // Cancel returns no data, only the result code.
            setResult(ORDER_SUMMARY_RESULT_CANCEL);
        }
        finish();
    }
}
