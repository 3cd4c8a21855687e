package com.dalralio.framework.unity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Does Unity's part: runs a script of KS calls under Robolectric, with a real Activity as
 * UnityPlayer.currentActivity, and prints each call, its result and every UnitySendMessage in order.
 * A line is a KS method name and its JSON parameter, as Unity sends them (several joined by " ; " run
 * in one go); "person click|close|watch" acts on the ad on screen; "wait N" lets N seconds pass; "#"
 * starts a comment. What the game logs through LogFromUnity is printed as "log tag: message".
 * Run: mvn -q test -Dtest=UnityExample -Dscript=example/all-jobs.txt
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {

    /**
     * The Android host around the SDK: a Unity activity, the activities the SDK starts, the passing
     * of time, and a person in front of the screen.
     */
    public static class Host {
        private Activity onScreen;

        public Host() {
            UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
            UnityPlayer.takeMessages();
        }

        /**
         * Runs one script line and returns what its last KS call returned, or null. Calls joined by
         * " ; " are made one after another before the SDK's work is let to run, as in one frame.
         */
        public Object run(String line) throws Exception {
            Object result = null;
            for (String command : line.trim().split(" ; ")) {
                String[] parts = command.trim().split("\\s+", 2);
                String argument = parts.length > 1 ? parts[1] : "";
                if (parts[0].isEmpty() || parts[0].startsWith("#")) {
                    return null;
                } else if (parts[0].equals("person")) {
                    Person.act(argument, onScreen);
                } else if (parts[0].equals("wait")) {
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(Long.parseLong(argument)));
                } else {
                    result = call(parts[0], argument);
                }
            }
            settle();
            return result;
        }

        private static Object call(String name, String argument) throws Exception {
            for (Method method : KS.class.getMethods()) {
                if (method.getName().equals(name) && method.isAnnotationPresent(UnityCallable.class)) {
                    return method.getParameterCount() == 0 ? method.invoke(null) : method.invoke(null, argument);
                }
            }
            throw new IllegalArgumentException("KS has no method " + name);
        }

        /**
         * Lets the SDK's posted and background work finish, and opens the activities it starts.
         */
        private void settle() throws InterruptedException, ClassNotFoundException {
            long quietSince = System.currentTimeMillis();
            while (System.currentTimeMillis() - quietSince < 150) {
                if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                    shadowOf(Looper.getMainLooper()).idle();
                    quietSince = System.currentTimeMillis();
                }
                Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                if (started == null && UnityPlayer.currentActivity != null) {
                    started = shadowOf(UnityPlayer.currentActivity).getNextStartedActivity();
                }
                if (started != null) {
                    onScreen = Robolectric.buildActivity(Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started)
                            .setup().get();
                    quietSince = System.currentTimeMillis();
                }
                Thread.sleep(10);
            }
        }
    }

    /**
     * A person in front of the screen: acts on the vendor's full-screen ad if one is up, else on the
     * SDK's full-screen activity, else on the ads in the game's activity.
     */
    static class Person {
        static void act(String action, Activity onScreen) {
            com.google.android.gms.ads.reward.RewardedVideoAd googleVideo = com.google.android.gms.ads.reward.RewardedVideoAd.shown();
            com.facebook.ads.RewardedVideoAd facebookVideo = com.facebook.ads.RewardedVideoAd.shown();
            com.google.android.gms.ads.InterstitialAd google = com.google.android.gms.ads.InterstitialAd.shown();
            com.facebook.ads.InterstitialAd facebook = com.facebook.ads.InterstitialAd.shown();
            if (action.equals("watch")) {
                if (googleVideo != null) {
                    googleVideo.watchToEnd();
                } else if (facebookVideo != null) {
                    facebookVideo.watchToEnd();
                }
            } else if (googleVideo != null || facebookVideo != null || google != null || facebook != null) {
                boolean click = action.equals("click");
                if (googleVideo != null) {
                    if (click) googleVideo.click(); else googleVideo.close();
                } else if (facebookVideo != null) {
                    if (click) facebookVideo.click(); else facebookVideo.close();
                } else if (google != null) {
                    if (click) google.click(); else google.close();
                } else {
                    if (click) facebook.click(); else facebook.close();
                }
            } else {
                Activity activity = onScreen != null && !onScreen.isFinishing() ? onScreen : UnityPlayer.currentActivity;
                View view = find(activity.getWindow().getDecorView(), action.equals("click"));
                if (view != null) {
                    view.performClick();
                } else if (action.equals("close")) {
                    activity.onBackPressed();
                }
            }
        }

        /**
         * The first view that reacts to a tap: the one labelled "Close" to close, any other to click.
         */
        private static View find(View view, boolean click) {
            boolean closeButton = view instanceof TextView && "Close".contentEquals(((TextView) view).getText());
            if (view.hasOnClickListeners() && view.isShown() && closeButton != click) {
                return view;
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    View found = find(((ViewGroup) view).getChildAt(i), click);
                    if (found != null) {
                        return found;
                    }
                }
            }
            return null;
        }
    }

    @Test
    public void runScript() throws IOException, Exception {
        Host host = new Host();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("script", "example/all-jobs.txt")), StandardCharsets.UTF_8)) {
            if (!line.trim().isEmpty() && !line.trim().startsWith("#")) {
                System.out.println("> " + line.trim());
            }
            int logged = ShadowLog.getLogs().size();
            Object result = host.run(line);
            if (result != null) {
                System.out.println("= " + result);
            }
            for (ShadowLog.LogItem item : ShadowLog.getLogs().subList(logged, ShadowLog.getLogs().size())) {
                if (line.startsWith("LogFromUnity") && line.contains("\"" + item.tag + "\"")) {
                    System.out.println("log " + item.tag + ": " + item.msg);
                }
            }
        }
    }
}
