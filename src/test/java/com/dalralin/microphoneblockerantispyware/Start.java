/*
 * Boots the app in Robolectric and prints its first real screen. main runs the one test and sets
 * the exit code. start resolves and launches the package's launcher activity, follows it to the
 * next activity when it hands off, and print walks the resulting view tree depth first.
 */
package com.dalralin.microphoneblockerantispyware;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start, not a test: Robolectric, the app's host here, creates the Application named in the
 * manifest and starts the activity of the manifest's launcher intent, which hands a first-time
 * user on to the next screen. Prints what the screen shows. Run with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /**
     * The exit code is 1 if the test failed, after printing each failure's stack trace, and 0
     * otherwise.
     */
    public static void main(String[] args) {
        Result result = new JUnitCore().run(Start.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(application.getPackageName());
        // This is null when the package declares no launcher activity, and the print two lines
        // below would then throw NullPointerException.
        ResolveInfo resolved = application.getPackageManager().resolveActivity(launcher, 0);
        System.out.println("Application: " + application.getClass().getName());
        System.out.println("Launcher: " + resolved.activityInfo.name);
        // The launcher intent names no component, so the resolved class is set on a copy, because
        // launch needs a component.
        Activity screen = launch(new Intent(launcher).setClassName(application, resolved.activityInfo.name));
        Intent next = shadowOf(screen).getNextStartedActivity();
        // Follows one hop only, and only if the first activity started another and is finishing.
        if (next != null && screen.isFinishing()) {
            screen = launch(next);
        }
        System.out.println("Screen: " + screen.getClass().getName());
        print(screen.getWindow().getDecorView());
    }

    @SuppressWarnings("unchecked")
    private static Activity launch(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup runs create, start, postCreate, resume and visible, so the window holds the
        // inflated layout when it is printed.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void print(View view) {
        // Hidden or gone views are skipped along with all their children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Button extends TextView, so it is checked first and printed as, for example, "[OK]
        // enabled"; empty texts are skipped.
        if (view instanceof Button) {
            System.out.println("[" + ((Button) view).getText() + "] " + (view.isEnabled() ? "enabled" : "disabled"));
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
