package com.pelreno.game.slot;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.provider.Settings;

import com.pelreno.game.slot.aes.UUIDUtilsNew;
import com.android.vending.billing.BillingServiceStandIn;
import com.pelreno.game.slot.billing.BillingManager;
import com.pelreno.game.slot.billing.PlayStoreHost;
import com.pelreno.game.slot.utils.CustomUnityPlayerActivity;
import com.pelreno.game.slot.utils.UUIDPlugin;
import com.pelreno.game.slot.utils.UnityPlugin;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start example, not a test: it plays Unity's part under Robolectric. It starts
 * CustomUnityPlayerActivity, then reads the calls file named by -Dcalls, one call a line as
 * Class.method|arg|arg (a String[] argument comma-separated, a Context parameter filled in by the
 * host, # starts a comment), makes each call as Unity does, lets the main looper run, and prints
 * the return value and each UnitySendMessage. The Play Store's billing service is the stand-in, with a
 * small catalogue; a purchase screen a call starts is answered unpaid.
 * Run: mvn -q test -Dtest=UnityHost -Dcalls=examples/calls.txt
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHost {
    private int seen;

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.setupActivity(CustomUnityPlayerActivity.class);
        // A device has an ANDROID_ID; Robolectric leaves it unset.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "5f3a1c2b9d8e7a60");
        BillingServiceStandIn store = new BillingServiceStandIn(activity)
                .addProduct("coins_100", "100 coins", 990000, "USD").addProduct("coins_500", "500 coins", 4490000, "USD");
        PlayStoreHost.install(store);
        BillingManager.instance().setGoogleKey(store.getPublicKey());
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            if (line.trim().isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            String[] parts = line.split("\\|", -1);
            String[] name = parts[0].split("\\.");
            Object target = "UnityPlugin".equals(name[0]) ? UnityPlugin.instance()
                    : "UUIDPlugin".equals(name[0]) ? UUIDPlugin.Instance()
                    : "BillingManager".equals(name[0]) ? BillingManager.instance() : null;
            Class<?> type = target != null ? target.getClass() : UUIDUtilsNew.class;
            try {
                Object result = call(type, target, name[1], Arrays.copyOfRange(parts, 1, parts.length), activity);
                if (result != null) {
                    System.out.println("  = " + result);
                }
            } catch (Exception e) {
                Throwable cause = e.getCause() != null ? e.getCause() : e;
                System.out.println("  ! " + cause);
            }
            printMessages(activity, store);
        }
    }

    private static Object call(Class<?> type, Object target, String method, String[] args, Context context) throws Exception {
        for (Method m : type.getMethods()) {
            Class<?>[] params = m.getParameterTypes();
            int wanted = (int) Arrays.stream(params).filter(p -> p != Context.class).count();
            if (!m.getName().equals(method) || wanted != args.length) {
                continue;
            }
            Object[] values = new Object[params.length];
            for (int i = 0, a = 0; i < params.length; i++) {
                values[i] = params[i] == Context.class ? context : convert(params[i], args[a++]);
            }
            return m.invoke(target, values);
        }
        throw new NoSuchMethodException(type.getSimpleName() + "." + method + " with " + args.length + " arguments");
    }

    private static Object convert(Class<?> type, String arg) {
        if (type == String[].class) return arg.split(",", -1);
        if (type == int.class) return Integer.parseInt(arg);
        if (type == long.class) return Long.parseLong(arg);
        if (type == double.class) return Double.parseDouble(arg);
        if (type == boolean.class) return Boolean.parseBoolean(arg);
        return arg;
    }

    /**
     * Lets the main looper and the libraries' threads run for a second, answering a purchase screen
     * that opens meanwhile, then prints new messages.
     */
    private void printMessages(Activity activity, BillingServiceStandIn store) throws Exception {
        for (int i = 0; i < 25; i++) {
            PlayStoreHost.playPurchaseScreen(activity, store);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(40);
        }
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(UnityPlayer.TAG);
        for (; seen < logs.size(); seen++) {
            System.out.println("  UnitySendMessage " + logs.get(seen).msg);
        }
    }
}
