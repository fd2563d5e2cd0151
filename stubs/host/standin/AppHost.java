package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.kr4.ticketsauce.activities.MainActivity;
import com.kr4.ticketsauce.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.function.BooleanSupplier;

/**
 * Stand-in for a device: starts the app in its host, Robolectric, against the API stand-in on
 * this machine, and prints what its screens show. Run through the README's command; given
 * -Dapp.user and -Dapp.password it signs in and prints the event list.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
    /** The port settings.properties points the app at. */
    public static final int PORT = 18642;

    @Test
    public void run() throws Exception {
        AndroidKeyStoreProvider.install();
        ApiServer server = ApiServer.start(PORT);
        try {
            Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            System.out.println("== " + main.getClass().getSimpleName() + "\n" + screenText(main));
            String user = System.getProperty("app.user");
            if (user == null) {
                return;
            }
            ((EditText) main.findViewById(R.id.username)).setText(user);
            ((EditText) main.findViewById(R.id.password)).setText(System.getProperty("app.password", ""));
            main.findViewById(R.id.signInButton).performClick();
            Intent next = waitForStartedActivity(main);
            if (next == null) {
                System.out.println("== " + main.getClass().getSimpleName() + "\n" + screenText(main));
                return;
            }
            Activity shown = Robolectric.buildActivity(classOf(next), next).setup().get();
            System.out.println("== " + shown.getClass().getSimpleName() + "\n" + screenText(shown));
        } finally {
            server.stop();
        }
    }

    /** Runs the main looper until the condition holds or ten seconds pass; answers the condition. */
    public static boolean waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return true;
    }

    /**
     * Waits until the activity starts another one and answers its intent, or null once the
     * sign-in progress bar is gone without one.
     */
    public static Intent waitForStartedActivity(Activity activity) {
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null
                || activity.findViewById(R.id.progressBar) != null
                && activity.findViewById(R.id.progressBar).getVisibility() != View.VISIBLE);
        return started[0];
    }

    @SuppressWarnings("unchecked")
    public static Class<? extends Activity> classOf(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Every visible text on the screen, a line each, list rows included. */
    public static String screenText(Activity activity) {
        StringBuilder out = new StringBuilder();
        appendText(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void appendText(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                appendText(list.getAdapter().getView(i, null, list), out);
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                appendText(((ViewGroup) view).getChildAt(i), out);
            }
        } else if (view instanceof TextView) {
            TextView text = (TextView) view;
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (text.getText().length() > 0 && text.getTransformationMethod() instanceof PasswordTransformationMethod) {
                shown = "••••";
            }
            if (shown != null && shown.length() > 0) {
                out.append(shown).append('\n');
            }
        }
    }
}
