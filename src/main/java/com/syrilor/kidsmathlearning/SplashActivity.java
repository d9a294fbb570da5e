package com.syrilor.kidsmathlearning;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

/**
 * SplashActivity serves as the initial loading screen for the application.
 * It runs a brief countdown and then hands over to the application before
 * moving on to the main menu.
 */
@SuppressLint("CustomSplashScreen") // Inform lint that this is an intended splash screen implementation
public final class SplashActivity extends AppCompatActivity {

    private long secondsLeft; // Tracks the remaining time in seconds of the countdown
    private CountDownTimer countdown; // Cancelled when the splash screen is destroyed

    /**
     * Initializes the SplashActivity, setting the content view and starting
     * the countdown timer for the splash screen.
     * @param savedInstanceState If the activity is being re-initialized after
     * previously being shut down then this Bundle contains the data it most
     * recently supplied in onSaveInstanceState(Bundle). Otherwise it is null.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set the layout for the splash screen
        setContentView(R.layout.splash);

        startCountdown(); // Start the 5-second countdown timer
    }

    /**
     * Initiates a 5-second countdown timer. During the countdown, the
     * `secondsLeft` variable is updated.
     *
     * After the countdown finishes, the application is asked to continue
     * from the splash screen and then the main menu is opened.
     */
    private void startCountdown() {
        countdown = new CountDownTimer(5000, 1000) { // 5 seconds duration, 1 second interval
            /**
             * Called when the timer finishes. Sets secondsLeft to 0,
             * retrieves the MainTTSApplication instance and lets it continue
             * from the splash screen; once its callback fires, the main menu opens.
             * If the application cannot be cast, the main menu opens directly.
             */
            @Override
            public void onFinish() {
                // onTick does not run at zero, so the count is cleared here.
                secondsLeft = 0;
                Application application = getApplication();
                MainTTSApplication myApplication =
                        (application instanceof MainTTSApplication) ? (MainTTSApplication) application : null;

                // Without the expected application class there is nothing to continue, so the menu
                // opens at once rather than leaving the splash screen stuck.
                if (myApplication == null) {
                    Log.e("SplashActivity", "Failed to cast application to MyApplication.");
                    openMainMenu();
                    return;
                }

                // The main menu opens only when the callback fires; if it never fires, the splash
                // screen stays on screen.
                myApplication.continueFromSplash(SplashActivity.this, new MainTTSApplication.TtsCallback() {
                    /**
                     * Called by the application when it is done. Proceeds to open the main menu.
                     */
                    @Override
                    public void onTtsFinished() {
                        openMainMenu();
                    }
                });
            }

            /**
             * Called on each tick of the countdown timer. Updates the
             * secondsLeft variable with the remaining seconds.
             * @param millisUntilFinished The amount of time, in milliseconds, remaining until the timer expires.
             */
            @Override
            public void onTick(long millisUntilFinished) {
                // Integer division truncates, so one is added to round up to whole seconds: 4995
                // ms gives 4 + 1 = 5, and 300 ms gives 0 + 1 = 1.
                secondsLeft = millisUntilFinished / 1000 + 1; // Calculate seconds remaining
            }
        }.start(); // Start the CountDownTimer
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops a pending countdown so onFinish cannot run after this activity is gone and open
        // the main menu from a destroyed screen.
        countdown.cancel();
    }

    /**
     * Launches the MainMenu activity and finishes the SplashActivity,
     * removing it from the back stack.
     */
    public final void openMainMenu() {
        Intent gameIntent = new Intent(this, MainMenu.class);
        startActivity(gameIntent);
        finish(); // Finish the splash screen so the user cannot navigate back to it.
    }
}
