/*
 * Shows an event's seating chart in a WebView and collects the seats the user picks there. The
 * page URL is built from the settings base URL, the eventId extra and an optional holdToken extra.
 * Once the page finishes loading, a script is injected that redefines the page's seatSelected and
 * seatDeselected functions so they send JSON to the "AndroidCall" bridge. The bridge parses each
 * message into a SeatingChartBundle and, on the UI thread, updates both the activity's seat map
 * and the adapter's ordered copy, then switches between the list and the "no seats" text. Pressing
 * back returns the reservation token and the seat map with SEAT_RESULT_SEATS_SELECTED, or
 * SEAT_RESULT_NO_SELECTION.
 */
package com.kr4.ticketsauce.activities.saleorder;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.kr4.ticketsauce.R;
import com.kr4.ticketsauce.activities.TSAActivity;
import com.kr4.ticketsauce.model.saleorder.SeatingChartBundle;
import com.kr4.ticketsauce.store.TSASettings;
import com.kr4.ticketsauce.views.HeaderView;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class SeatingChartActivity extends TSAActivity {
    public final static String TAG = "SeatingChartActivity";

    /**
     * SeatingChartActivity.getIntent() is used to launch SeatingChartActivity and property names can be used
     * to pass in parameters from the Intent. When seats were selected, an Intent with the following parameters
     * will be returned in onActivityResult():
     *     reservationToken (string)
     *     selectedSeats (Map<String, SeatingChartBundle.Seat>, keyed by seat uuid)
     */
    public final static int REQUEST_SEATING_CHART = 12000;
    public final static int SEAT_RESULT_NO_SELECTION = 12001;
    public final static int SEAT_RESULT_SEATS_SELECTED = 120002;

    /**
     * The "eventId" and "holdToken" extras are read back in onCreate; a null eventId makes the
     * activity show a toast and finish without loading a chart.
     */
    public static Intent getIntent(Context context, String eventId, String holdToken) {
        Intent newIntent = new Intent(context, SeatingChartActivity.class);
        newIntent.putExtra("eventId", eventId);
        newIntent.putExtra("holdToken", holdToken);
        return newIntent;
    }

    private String urlString;
    /**
     * Keyed by seat uuid, and kept in step with the adapter's own map; this is the map that
     * backClicked returns.
     */
    private Map<String, SeatingChartBundle.Seat> selectedSeats = new HashMap<>();
    /**
     * Only seatSelected sets this, taking the last token the page sent; seatDeselected never
     * changes it.
     */
    private String reservationToken;

    /**
     * The script reads the page globals chart, ticketTypePrices and ticketTypeCategories, and
     * reports through AndroidCall. When the second argument is null, the price id, label and value
     * stay undefined, so JSON.stringify leaves them out. Errors are caught and sent to
     * console.table, which TSChromeClient forwards to logcat.
     */
    private final String jsSource =
        "javascript:function seatSelected(e,t){console.log(\"injected seatSelected method\");"
            + "try{var c,a,i;null!=t&&(c=ticketTypePrices.filter(e=>e.name==t.ticketType)[0].id,a=t.ticketType,i=t.price);"
            + "const l={reservationToken:chart.reservationToken,seat:{uuid:e.uuid,labels:e.labels,label:e.label,"
            + "sectionLabel:e.category.label,ticketTypeId:ticketTypeCategories[e.category.key].ticket_type_id,"
            + "ticketTypePriceId:c,ticketTypePriceLabel:a,ticketTypePriceValue:i,category:e.category}};"
            + "AndroidCall.seatSelected(JSON.stringify(l))}catch(e){console.table(e)}}"
            + "function seatDeselected(e,t){console.log(\"injected seatDeselected\");"
            + "try{const t={reservationToken:chart.reservationToken,seat:{uuid:e.uuid,labels:e.labels,label:e.label,"
            + "ticketTypeId:ticketTypeCategories[e.category.key].ticket_type_id,category:e.category}};"
            + "AndroidCall.seatDeselected(JSON.stringify(t))}catch(e){console.table(e)}}";

    private WebView webView;
    private ProgressBar preloadIndicator;

    private HeaderView headerView;

    private TextView noSeatsSelectedText;
    private RecyclerView selectedSeatsRecyclerView;
    private SelectedSeatsAdapter selectedSeatsAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_seating_chart);

        headerView = findViewById(R.id.headerView);
        preloadIndicator = findViewById(R.id.chart_preload_indicator);
        webView = findViewById(R.id.seating_web_view);
        selectedSeatsRecyclerView = findViewById(R.id.selected_tickets_rv);
        selectedSeatsAdapter = new SelectedSeatsAdapter();
        selectedSeatsRecyclerView.setAdapter(selectedSeatsAdapter);
        noSeatsSelectedText = findViewById(R.id.no_seats_selected_text);
        headerView.setHeaderClickListener(this);

        noSeatsSelectedText.setText(R.string.loading_message_loading);
        // The WebView stays hidden behind the preload indicator until onPageFinished shows it.
        webView.setVisibility(View.INVISIBLE);

        String baseUrl = TSASettings.getInstance().getBaseUrl() + "/seats/mobile/";

        // Example: with eventId "42" and holdToken "abc", the URL is the base URL plus
        // "/seats/mobile/42/abc"; without a hold token it ends in "/seats/mobile/42". A hold token
        // is ignored when eventId is missing, because urlString is then still null.
        String eventId = getIntent().getStringExtra("eventId");
        if (eventId != null) {
            urlString = baseUrl + eventId;
        }

        String holdToken = getIntent().getStringExtra("holdToken");
        if (holdToken != null && urlString != null) {
            urlString += "/" + holdToken;
        }

        android.util.Log.i(TAG, "Using url: " + urlString);

        webView.setWebViewClient(new TSWebViewClient());
        webView.setWebChromeClient(new TSChromeClient());
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        // The name "AndroidCall" must match the object that the injected script calls.
        webView.addJavascriptInterface(new SeatsIoAndroidJsInterface(), "AndroidCall");
        if (urlString != null) {
            webView.loadUrl(urlString);
        } else {
            Toast.makeText(this, "Invalid URL. Cannot load seating chart.", Toast.LENGTH_LONG).show();
            // finish runs without setResult, so the caller gets the default cancelled result
            // rather than either SEAT_RESULT code.
            finish();
        }
        // With the map still empty, this hides the list and shows the loading text set above.
        updateSelectedSeatsContainer();
    }

    @Override
    public void backClicked() {
        // The launching intent is reused as the result, so the eventId and holdToken extras go
        // back to the caller along with the seat data.
        Intent result = getIntent();

        // Seats count as selected only when there is at least one seat and the page has sent a
        // reservation token.
        if (selectedSeats.isEmpty() || reservationToken == null) {
            setResult(SEAT_RESULT_NO_SELECTION);
        } else {
            result.putExtra("reservationToken", reservationToken);
            result.putExtra("selectedSeats", (Serializable)selectedSeats);
            setResult(SEAT_RESULT_SEATS_SELECTED, result);
        }
        finish();
    }

    private class TSWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            // The chart is revealed and the text changes from loading to "no seats selected"
            // before the seat callbacks are replaced.
            webView.setVisibility(View.VISIBLE);
            preloadIndicator.setVisibility(View.INVISIBLE);
            noSeatsSelectedText.setText(R.string.no_seats_selected);
            // Replace the page's seat callbacks with ones that forward to AndroidCall
            webView.loadUrl(jsSource);
        }
    }

    private class TSChromeClient extends WebChromeClient {
        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            // Page console output appears in logcat under the tag
            // "SeatingChartActivity-JSConsole".
            android.util.Log.d(TAG + "-JSConsole", consoleMessage.message());
            return super.onConsoleMessage(consoleMessage);
        }
    }

    /**
     * The WebView calls these methods off the main thread, so the seat maps and the views are
     * changed in what they post with runOnUiThread.
     */
    private class SeatsIoAndroidJsInterface {
        @JavascriptInterface
        public void seatSelected(String jsonBundle) {
            Gson gson = new Gson();
            final SeatingChartBundle bundle = gson.fromJson(jsonBundle, SeatingChartBundle.class);
            if (bundle != null) {
                // The token is stored on the bridge thread as soon as the JSON is parsed, before
                // the seat itself is posted to the UI thread.
                reservationToken = bundle.reservationToken;
                if (bundle.seat != null && bundle.seat.uuid != null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Both maps are keyed by uuid, so selecting the same seat again
                            // replaces the entry instead of adding a second row.
                            selectedSeats.put(bundle.seat.uuid, bundle.seat);
                            selectedSeatsAdapter.addSeat(bundle.seat.uuid, bundle.seat);
                            selectedSeatsAdapter.notifyDataSetChanged();
                            updateSelectedSeatsContainer();
                        }
                    });
                }
            }
        }

        @JavascriptInterface
        public void seatDeselected(String jsonBundle) {
            Gson gson = new Gson();
            final SeatingChartBundle bundle = gson.fromJson(jsonBundle, SeatingChartBundle.class);
            // Messages that do not parse into a bundle with a seat uuid are ignored.
            if (bundle != null && bundle.seat != null && bundle.seat.uuid != null) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        selectedSeats.remove(bundle.seat.uuid);
                        selectedSeatsAdapter.removeSeat(bundle.seat.uuid);
                        selectedSeatsAdapter.notifyDataSetChanged();
                        updateSelectedSeatsContainer();
                    }
                });
            }
        }
    }

    private void updateSelectedSeatsContainer() {
        // Exactly one of the list and the "no seats" text is visible at any time.
        selectedSeatsRecyclerView.setVisibility(selectedSeats.isEmpty() ? View.GONE : View.VISIBLE);
        noSeatsSelectedText.setVisibility(selectedSeats.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * Holds its own LinkedHashMap so rows appear in the order the seats were selected, which the
     * activity's HashMap does not keep.
     */
    private static class SelectedSeatsAdapter extends RecyclerView.Adapter {
        private LinkedHashMap<String, SeatingChartBundle.Seat> selectedSeats;

        public SelectedSeatsAdapter() {
            selectedSeats = new LinkedHashMap<>();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.listrow_selected_seat, parent, false);
            return new SelectedSeatViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The position maps to the entry at that index in insertion order. For example, after
            // selecting A, then B, then C, position 1 is B. Re-putting an existing uuid keeps its
            // original place.
            SeatingChartBundle.Seat seat = (SeatingChartBundle.Seat)((Map.Entry)selectedSeats.entrySet().toArray()[position]).getValue();

            if (seat != null) {
                StringBuilder seatText = new StringBuilder();
                // Builds the row text as the label, then the section label or, if that is absent,
                // the category label, then a price part. Example: label "A-5", section "Floor" and
                // formatted price "20.00" give "A-5 (Floor) (20.00)". With no formatted price but
                // ticket type "Adult" at 20, the result is "A-5 (Floor) (Adult) (20)".
                seatText.append(seat.label);
                if (seat.sectionLabel != null) {
                    seatText.append(" (");
                    seatText.append(seat.sectionLabel);
                    seatText.append(")");
                } else if (seat.category.label != null) {
                    seatText.append(" (");
                    seatText.append(seat.category.label);
                    seatText.append(")");
                }
                if (seat.category.pricing.formattedPrice != null) {
                    seatText.append(" (");
                    seatText.append(seat.category.pricing.formattedPrice);
                    seatText.append(")");
                } else if (seat.ticketTypePriceLabel != null && seat.ticketTypePriceValue != null) {
                    seatText.append(" (");
                    seatText.append(seat.ticketTypePriceLabel);
                    seatText.append(") (");
                    seatText.append(seat.ticketTypePriceValue);
                    seatText.append(")");
                }

                ((SelectedSeatViewHolder)holder).selectedSeat.setText(seatText.toString());

            }
        }

        @Override
        public int getItemCount() {
            // Counts the adapter's own map, which the bridge callbacks update together with the
            // activity's map.
            return selectedSeats.size();
        }

        public void removeSeat(String seatId) {
            selectedSeats.remove(seatId);
        }

        public void addSeat(String seatId, SeatingChartBundle.Seat seat) {
            selectedSeats.put(seatId, seat);
        }
    }

    private static class SelectedSeatViewHolder extends RecyclerView.ViewHolder {
        TextView selectedSeat;

        public SelectedSeatViewHolder(View itemView) {
            super(itemView);
            // The TextView is looked up once per holder and reused each time the holder is bound.
            selectedSeat = itemView.findViewById(R.id.selected_seat_text);
        }
    }
}
