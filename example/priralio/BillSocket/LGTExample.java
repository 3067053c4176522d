/*
 * Runs LGTActivity under Robolectric against in-process services and a local billing server.
 * start() builds the activity, registers the bill-socket and ARM binders so that binding by action
 * reaches them, and sets the phone's line number. purchase() and checkLicence() call into the
 * activity and then drive the main looper through await() until the shadow host has recorded a
 * callback. Each then takes the oldest recorded result, so calls must be made one after another.
 * The two shadows and the static helpers are shared with LGTPurchaseTest and LGTDRMCheckTest
 * through their @Config.
 */
package priralio.BillSocket;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.telephony.TelephonyManager;

import billserver.BillServer;
import com.lgt.arm.ArmInterface;
import com.lgt.arm.ArmService;
import com.priralio.common.bill.BillSocketService;
import com.priralio.common.bill.IBillSocket;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContextImpl;

// The game's host: builds LGTActivity, buys each product given, then checks the licence.
// mvn -q test -Dtest=LGTExample -Dproducts=A001,A002 [-Dprice= -Dline= -Dcarrier= -Dgame= -Dport= -Darmid= -Dpid=]
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {LGTExample.ShadowLGTActivity.class, LGTExample.ShadowBindByAction.class})
public class LGTExample {

    // The Marmalade native side: prints each callback and keeps it.
    @Implements(value = LGTActivity.class, isInAndroidSdk = false)
    public static class ShadowLGTActivity extends ShadowActivity {
        /**
         * Callbacks are appended in the order they arrive. purchase and checkLicence take index 0
         * of mResults and mDRMResults, while mMessages is only ever appended to, so tests check it
         * with contains.
         */
        final List<String> mMessages = new CopyOnWriteArrayList<>();
        final List<Integer> mResults = new CopyOnWriteArrayList<>();
        final List<String> mDRMResults = new CopyOnWriteArrayList<>();

        @Implementation
        public void CBPurchaseRetMsg(String msg) {
            System.out.println("CBPurchaseRetMsg:" + msg);
            mMessages.add(msg);
        }

        @Implementation
        public void CBPurchaseResult(int result) {
            System.out.println("CBPurchaseResult:" + result);
            mResults.add(result);
        }

        /**
         * The message and the code are joined by one space, for example a message followed by "
         * -1", which is the exact form LGTDRMCheckTest compares against.
         */
        @Implementation
        public void CBDRMResult(String msg, int result) {
            System.out.println("CBDRMResult:" + msg + " " + result);
            mDRMResults.add(msg + " " + result);
        }
    }

    // Binding by action alone, as Android did before 5.0.
    @Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
    public static class ShadowBindByAction extends ShadowContextImpl {
        /**
         * The empty body skips Robolectric's check that service intents are explicit, which would
         * otherwise reject the action-only intents that install registers.
         */
        @Implementation
        @Override
        protected void validateServiceIntent(Intent service) {
        }
    }

    // Builds LGTActivity on a device where the bill-socket and ARM apps are installed.
    static LGTActivity start(String lineNumber) {
        LGTActivity activity = Robolectric.buildActivity(LGTActivity.class).setup().get();
        // Each binder is the one the Robolectric-built service returns from onBind(null), so a
        // bind for that action gets the stub's own binder object.
        install(IBillSocket.class.getName(), BillSocketService.class,
                Robolectric.setupService(BillSocketService.class).onBind(null));
        install(ArmInterface.class.getName(), ArmService.class,
                Robolectric.setupService(ArmService.class).onBind(null));
        // The activity reads the line number from the shadow TelephonyManager; LGTPurchaseTest
        // shows "01098765432" reaching the server as "010098765432".
        shadowOf(activity.getSystemService(TelephonyManager.class)).setLine1Number(lineNumber);
        return activity;
    }

    static void install(String action, Class<?> service, IBinder binder) {
        // The component is built from the service class's package and class name. Robolectric
        // returns it, with the binder, for an intent equal to new Intent(action). A later install
        // for the same action replaces the earlier binder, which LGTDRMCheckTest relies on.
        ComponentName name = new ComponentName(service.getPackage().getName(), service.getName());
        shadowOf(RuntimeEnvironment.getApplication())
                .setComponentNameAndServiceForBindServiceForIntent(new Intent(action), name, binder);
    }

    // Runs the main looper until done, for ten seconds at most.
    static void await(BooleanSupplier done) throws InterruptedException {
        // 500 rounds of 20 ms give the ten seconds of sleep, not counting idle time. Each round
        // first runs the tasks queued on the main looper, so callbacks posted there are delivered.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // The condition is checked again after the loop, so a result that arrived in the last
        // round passes instead of failing.
        if (!done.getAsBoolean()) {
            throw new AssertionError("no answer in ten seconds");
        }
    }

    // The purchase's result, once the bill-socket app is let go.
    static int purchase(LGTActivity activity, String productId, int price) throws InterruptedException {
        // Shadow.extract returns the ShadowLGTActivity bound to this activity, whose lists the
        // callbacks fill.
        ShadowLGTActivity host = Shadow.extract(activity);
        activity.LGTPurchase(productId, price);
        // The wait ends only when there is a result and every service connection has been unbound.
        // This way the next purchase starts after the activity has released the bill-socket
        // service.
        await(() -> !host.mResults.isEmpty()
                && shadowOf(activity.getApplication()).getBoundServiceConnections().isEmpty());
        // Taking the head leaves the list empty again. A result left behind would end the next
        // await at once with a stale value.
        return host.mResults.remove(0);
    }

    static String checkLicence(LGTActivity activity, String armId, String pid) throws InterruptedException {
        ShadowLGTActivity host = Shadow.extract(activity);
        activity.LGTDRMCheck(armId, pid);
        // Only the DRM callback is awaited here; no unbinding is required before returning.
        await(() -> !host.mDRMResults.isEmpty());
        return host.mDRMResults.remove(0);
    }

    @Test
    public void run() throws Exception {
        // Every setting comes from a system property with a default. The port defaults to the
        // server's own, which was opened on port 0 so the system picked a free one.
        LGTActivity activity = start(System.getProperty("line", "01012345678"));
        BillServer server = new BillServer(0);
        server.start();
        // Integer.getInteger falls back to the default when the property is missing or is not a
        // number.
        activity.LGTInitLib("127.0.0.1", Integer.getInteger("port", server.getPort()),
                Integer.getInteger("carrier", 1), Integer.getInteger("game", 1));
        // The list is split on commas, so "A001,A002" buys two products in order at the same
        // price. An empty property gives one empty product id.
        for (String productId : System.getProperty("products", "A001").split(",")) {
            purchase(activity, productId, Integer.getInteger("price", 1000));
        }
        // No result is asserted. run fails only when a callback takes longer than ten seconds, and
        // the outcomes show in the printed callbacks.
        checkLicence(activity, System.getProperty("armid", "ARM00001"), System.getProperty("pid", "PID00001"));
    }
}
