/*
 * Drives the QR scanner screen for event 101 by handing decoded Result objects to handleResult,
 * then checks which panels show. openScanner runs before each test, so each test gets the
 * selection and a new scanner. serverTicket asks the check-in API directly, so a redemption is
 * confirmed on the server and not only on screen. SearchTest and SessionTest use serverTicket too.
 */
package com.kr4.ticketsauce;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.kr4.simpleqrscanner.zbar.BarcodeFormat;
import com.kr4.simpleqrscanner.zbar.Result;
import com.kr4.ticketsauce.activities.QRScannerActivity;
import com.kr4.ticketsauce.activities.SearchActivity;
import com.kr4.ticketsauce.activities.TicketDetailActivity;
import com.kr4.ticketsauce.api.TSACheckinAPI;
import com.kr4.ticketsauce.model.checkin.TSATicket;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.AppHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Scanning a ticket with the ZBar scanner screen redeems it. */
public class ScanTest extends AppTest {
    private QRScannerActivity scanner;

    @Before
    public void openScanner() {
        // The selection is made before the screen starts, with the same three ids the intent
        // carries.
        select("101", "111", "1111");
        scanner = start(QRScannerActivity.class,
                QRScannerActivity.getIntent(RuntimeEnvironment.getApplication(), "101", "111", "1111"));
    }

    /** Hands the scanned text to the screen, as the scanner view does for a decoded QR code. */
    private void scan(String contents) {
        Result result = new Result();
        result.setContents(contents);
        result.setBarcodeFormat(BarcodeFormat.QRCODE);
        scanner.handleResult(result);
    }

    /** The scanner view's preview colour: the ZBar view stand-in is dark grey while its camera runs. */
    private int preview() {
        ViewGroup container = scanner.findViewById(R.id.scannerContainer);
        // Takes the container's last child as the scanner view. Any other layout, or a background
        // that is not a ColorDrawable, makes this throw.
        return ((ColorDrawable) container.getChildAt(container.getChildCount() - 1).getBackground()).getColor();
    }

    private boolean shown(int id) {
        return scanner.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The ticket as the server has it now. */
    static TSATicket serverTicket(String eventId, String ticketId) {
        // await turns the callback into a return value. ticketsFromTicketObject turns the answer
        // into a list, and the first ticket is taken.
        Object found = AppTest.<Object>await(cb -> TSACheckinAPI.getInstance().getOrderSearchAPI()
                .lookupExactTicket(eventId, ticketId, cb));
        return TSACheckinAPI.ticketsFromTicketObject(found).get(0);
    }

    @Test
    public void scanRedeemsThenTheSameTicketIsAlreadyRedeemedAndOpensItsDetail() {
        assertFalse(serverTicket("101", "1001-2").isRedeemed());
        scan("1001-2");
        waitFor(() -> shown(R.id.ticketInfoContainer));
        assertTrue(shown(R.id.redeemSuccess));
        assertFalse(shown(R.id.alreadyRedeemed));
        assertEquals("Tom Doe", ((TextView) scanner.findViewById(R.id.ticketName)).getText().toString());
        // The ticket showed as not redeemed before the scan, so this proves the scan changed it on
        // the server.
        assertTrue(serverTicket("101", "1001-2").isRedeemed());
        waitFor(() -> preview() == Color.DKGRAY); // the camera is started again for the next scan

        // Closing hides the panel, so the next waitFor waits for the second scan's result and not
        // the first one still showing.
        scanner.findViewById(R.id.redeemSuccessClose).performClick();
        assertFalse(shown(R.id.ticketInfoContainer));
        scan("1001-2");
        waitFor(() -> shown(R.id.ticketInfoContainer));
        // The same code a second time gives the already-redeemed panel in place of the success
        // panel.
        assertTrue(shown(R.id.alreadyRedeemed));
        assertFalse(shown(R.id.redeemSuccess));
        assertEquals("Tom Doe", ((TextView) scanner.findViewById(R.id.ticketName)).getText().toString());

        scanner.findViewById(R.id.ticketInfo).performClick();
        Activity detail = startNext(scanner);
        assertTrue(detail instanceof TicketDetailActivity);
        // The detail screen shows the id with a non-breaking hyphen (U+2011), not the "-" that was
        // scanned.
        assertTrue(AppHost.screenText(detail), AppHost.screenText(detail).contains("1001\u20112"));
    }

    @Test
    public void unknownCodeIsAnInvalidTicketAndTheHeaderOptionOpensSearch() {
        scan("9999-9");
        waitFor(() -> "Invalid Ticket".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(shown(R.id.ticketInfoContainer));
        // After a failed lookup the loading indicator is hidden again and no ticket panel shows.
        assertFalse(shown(R.id.loadingIndicator));

        scanner.findViewById(R.id.headerOptionView).performClick();
        // The header option finishes the scanner before the search screen is started.
        assertTrue(scanner.isFinishing());
        Activity search = startNext(scanner);
        assertTrue(search instanceof SearchActivity);
        assertFalse(search.isFinishing());
    }
}
