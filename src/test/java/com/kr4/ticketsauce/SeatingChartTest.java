package com.kr4.ticketsauce;

import android.app.Activity;
import android.os.Looper;
import android.webkit.WebView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.kr4.ticketsauce.model.saleorder.TSASaleOrder;
import com.kr4.ticketsauce.store.TSASaleOrderStore;

import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.time.Duration;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.AppHost;

import static com.kr4.ticketsauce.SaleOrderTest.openOrder;
import static com.kr4.ticketsauce.SaleOrderTest.returnTo;
import static com.kr4.ticketsauce.SaleOrderTest.tap;
import static com.kr4.ticketsauce.SaleOrderTest.waitForText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Seats picked on the seating chart page come back to the order with the hold token. */
public class SeatingChartTest extends AppTest {

    private JsonObject page;

    /** Calls the bridge as the script injected into the page does for a seat and its ticket type. */
    private void bridge(Object androidCall, String method, String label) throws Exception {
        JsonObject seat = null;
        for (JsonElement e : page.get("seats").getAsJsonArray()) {
            if (e.getAsJsonObject().get("label").getAsString().equals(label)) {
                seat = e.getAsJsonObject();
            }
        }
        JsonObject category = seat.getAsJsonObject("category");
        JsonObject choice = seat.getAsJsonObject("choice");
        JsonObject sent = new JsonObject();
        for (String key : new String[]{"uuid", "labels", "label"}) {
            sent.add(key, seat.get(key));
        }
        sent.add("sectionLabel", category.get("label"));
        sent.add("ticketTypeId", page.get("ticketTypeCategories").getAsJsonObject()
                .getAsJsonObject(category.get("key").getAsString()).get("ticket_type_id"));
        for (JsonElement p : page.get("ticketTypePrices").getAsJsonArray()) {
            if (p.getAsJsonObject().get("name").equals(choice.get("ticketType"))) {
                sent.add("ticketTypePriceId", p.getAsJsonObject().get("id"));
            }
        }
        sent.add("ticketTypePriceLabel", choice.get("ticketType"));
        sent.add("ticketTypePriceValue", choice.get("price"));
        sent.add("category", category);
        JsonObject bundle = new JsonObject();
        bundle.add("reservationToken", page.get("chart").getAsJsonObject().get("reservationToken"));
        bundle.add("seat", sent);
        Method m = androidCall.getClass().getMethod(method, String.class);
        m.setAccessible(true);
        m.invoke(androidCall, bundle.toString());
    }

    @Test
    public void seatsPickedOnTheChartReturnWithTheTokenAndRecalculateTotals() throws Exception {
        Activity order = openOrder("102", "211", "2111", true);
        tap(order, "$35.00, $55.00");
        Activity chart = startNext(order);

        // The page the web view loads, fetched from the stand-in as the web view would.
        WebView web = chart.findViewById(R.id.seating_web_view);
        ShadowWebView shadow = shadowOf(web);
        String url = shadow.getLastLoadedUrl();
        assertEquals("http://127.0.0.1:" + AppHost.PORT + "/seats/mobile/102", url);
        String html;
        try (InputStream in = new URL(url).openStream()) {
            html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        page = new JsonObject();
        Matcher m = Pattern.compile("(?m)^var (\\w+)=(.*);$").matcher(html);
        while (m.find()) {
            page.add(m.group(1), new JsonParser().parse(m.group(2)));
        }
        shadow.getWebViewClient().onPageFinished(web, url);
        assertTrue(shadow.getLastLoadedUrl().startsWith("javascript:function seatSelected"));
        assertTrue(AppHost.screenText(chart).contains("No seats selected"));

        // are sold; the page offers in the orchestra.
        Object androidCall = shadow.getJavascriptInterface("AndroidCall");
        bridge(androidCall, "seatSelected", "A-3");
        bridge(androidCall, "seatSelected", "A-4");
        bridge(androidCall, "seatSelected", "B-1");
        bridge(androidCall, "seatDeselected", "A-4");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        String shown = AppHost.screenText(chart);
        assertTrue(shown, shown.contains("A-3 (Orchestra) ($55.00)") && shown.contains("B-1 (Balcony) ($35.00)")
                && !shown.contains("A-4"));

        chart.findViewById(R.id.headerBack).performClick();
        returnTo(order, chart);
        waitForText(order, "Pay With Card ($94.00)");
        waitForText(order, "Pay With Cash ($90.00)");
        TSASaleOrder saleOrder = TSASaleOrderStore.getInstance().getCurrentOrder();
        assertEquals(page.get("chart").getAsJsonObject().get("reservationToken").getAsString(), saleOrder.getReservationToken());
        String labels = saleOrder.getConcatenatedSelectSeatLabels();
        assertTrue(labels, labels.contains("A-3") && labels.contains("B-1") && labels.length() == 7);
    }
}
