/*
 * Lists the prices of one non-seating sale item in the current order and lets the user set a
 * quantity for each. The screen is launched from getIntent with an event id and an item index.
 * onCreate uses these to look up the event, the current order and the item, and closes at once if
 * the checks fail. Tapping a row opens NumberPickerActivity with that price's limits.
 * onActivityResult writes the chosen count back into the price and rebuilds the rows. onResume
 * closes the screen whenever authentication has been lost.
 */
package com.kr4.ticketsauce.activities.saleorder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.kr4.kr4lib.adapters.ListRowAdapter;
import com.kr4.kr4lib.listrows.ListRow;
import com.kr4.ticketsauce.R;
import com.kr4.ticketsauce.activities.NumberPickerActivity;
import com.kr4.ticketsauce.activities.TSAActivity;
import com.kr4.ticketsauce.api.TSAAuthenticateAPI;
import com.kr4.ticketsauce.listrows.SaleItemPriceListRow;
import com.kr4.ticketsauce.model.checkin.TSAEvent;
import com.kr4.ticketsauce.model.saleorder.TSASaleItem;
import com.kr4.ticketsauce.model.saleorder.TSASaleOrder;
import com.kr4.ticketsauce.store.TSAEventStore;
import com.kr4.ticketsauce.store.TSASaleItemPrice;
import com.kr4.ticketsauce.store.TSASaleOrderStore;

import java.util.ArrayList;
import java.util.List;

public class SaleItemPriceListActivity extends TSAActivity implements AdapterView.OnItemClickListener {
    /**
     * Must match the check in onActivityResult, which ignores results sent back under any other
     * request code.
     */
    public static final int REQUEST_CODE_NUMBER_PICKER = 9001;
    public static final String SALE_ITEM_INDEX = "SALE_ITEM_INDEX";

    public static Intent getIntent(Context context, String eventId, int saleItemIndex) {
        Intent intent = new Intent(context, SaleItemPriceListActivity.class);
        intent.putExtra(EVENT_ID, eventId);
        intent.putExtra(SALE_ITEM_INDEX, saleItemIndex);
        return intent;
    }

    private TSAEvent event;
    private TSASaleOrder saleOrder;
    private ListView listView;
    private ListRowAdapter listAdapter;
    private TSASaleItem item;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String eventID = getIntent().getExtras().getString(EVENT_ID);
        event = TSAEventStore.getInstance(this).getEventByID(eventID);
        saleOrder = TSASaleOrderStore.getInstance().getCurrentOrder();

        // -1 marks a missing index, which the check below treats as a reason to close.
        int indexOfItem = getIntent().getExtras().getInt(SALE_ITEM_INDEX, -1);

        // With no order or a negative index there is no item to look up; the check below then
        // closes the screen.
        item = saleOrder == null || indexOfItem < 0 ? null : saleOrder.getAllNonSeatingSaleItems().get(indexOfItem);


        // Closes when the event or order is missing, when the order belongs to a different event,
        // when the index is -1, or when the user is no longer authenticated. The layout is set
        // only in the else branch.
        if (event == null || saleOrder == null || !event.getId().equals(saleOrder.getEventId()) || indexOfItem == -1 || !TSAAuthenticateAPI.getInstance().isAuthenticated()) {
            finish();
        } else {
            setContentView(R.layout.activity_sale_order_price_list);
            headerView = findViewById(R.id.headerView);
            headerView.setHeaderClickListener(this);
            headerView.setTitle(item.getName());
            listView = findViewById(R.id.listView);
            listAdapter = new ListRowAdapter(this);
            listView.setAdapter(listAdapter);
            listView.setOnItemClickListener(this);

            setupListRows();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!TSAAuthenticateAPI.getInstance().isAuthenticated()) {
            finish();
        }
    }

    private void setupListRows() {
        List<ListRow> rows = new ArrayList<>();
        // Builds a fresh list of rows on every call, one per price and in the item's price order.
        // The adapter's rows are replaced, not merged.
        List<TSASaleItemPrice> prices = item.getPrices();

        for (TSASaleItemPrice price : prices) {
            rows.add(new SaleItemPriceListRow(price));
        }

        listAdapter.setRows(rows);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The row position is used directly as the price index. This holds because setupListRows
        // creates exactly one row per price, in the same order.
        TSASaleItemPrice price = item.getPrices().get(position);
        int maxItems = item.getMaxItemsForPriceIndex(position);
        int currentValue = price.getCount();

        // The position is sent as the picker's string tag so the result can be matched back to the
        // price; position 2 goes out as "2".
        Intent intent = NumberPickerActivity.getIntent(this, item.getMinimumQuantity(), maxItems, currentValue,String.valueOf(position));
        startActivityForResult(intent, REQUEST_CODE_NUMBER_PICKER);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent i) {
        super.onActivityResult(requestCode, resultCode, i);

        if (requestCode == REQUEST_CODE_NUMBER_PICKER && resultCode == Activity.RESULT_OK) {

            // The tag is parsed back to the same price index that onItemClick sent.
            String tag = i.getExtras().getString(NumberPickerActivity.TAG);
            int index = Integer.parseInt(tag);
            // A result without a value sets the count to 0.
            int value = i.getExtras().getInt(NumberPickerActivity.VALUE, 0);

            if (item != null) {
                TSASaleItemPrice price = item.getPrices().get(index);
                price.setCount(value);
                // The rows are rebuilt so the list shows the new count.
                setupListRows();
            }
        }
    }
}
