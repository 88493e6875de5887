/*
 * The host's part under Robolectric, for the example start and the tests: the SDK's network
 * replies arrive on the main looper, and the activities it starts are opened here as the system
 * would open them.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

public final class Host {

    private static final List<Intent> pending = new ArrayList<>();
    private static Object pendingIn;

    private Host() {
    }

    /** Runs the main looper, its clock moving on, until the condition holds; 10 s of real time at most. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The view of that id name in the activity's window. */
    @SuppressWarnings("unchecked")
    public static <T extends View> T view(Activity activity, String id) {
        return (T) activity.findViewById(activity.getResources().getIdentifier(id, "id", activity.getPackageName()));
    }

    /** Opens the first activity of that type the SDK started and no one opened yet. */
    public static <T extends Activity> ActivityController<T> open(Class<T> type) {
        Intent[] found = new Intent[1];
        waitFor(() -> {
            for (Intent intent : started()) {
                if (is(intent, type)) {
                    pending.remove(intent);
                    found[0] = intent;
                    return true;
                }
            }
            return false;
        });
        return Robolectric.buildActivity(type, found[0]).setup();
    }

    /** How many activities of that type the SDK started that no one opened yet. */
    public static int started(Class<? extends Activity> type) {
        int count = 0;
        for (Intent intent : started()) {
            count += is(intent, type) ? 1 : 0;
        }
        return count;
    }

    private static boolean is(Intent intent, Class<?> type) {
        return intent.getComponent() != null && type.getName().equals(intent.getComponent().getClassName());
    }

    /** The activities started in this application and not opened, oldest first. */
    private static List<Intent> started() {
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        if (pendingIn != RuntimeEnvironment.getApplication()) {
            pendingIn = RuntimeEnvironment.getApplication();
            pending.clear();
        }
        List<Intent> newest = new ArrayList<>();
        for (Intent intent = application.getNextStartedActivity(); intent != null; intent = application.getNextStartedActivity()) {
            newest.add(0, intent);
        }
        pending.addAll(newest);
        return new ArrayList<>(pending);
    }
}
