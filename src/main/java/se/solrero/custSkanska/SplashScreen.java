/*
 * Shows the splash layout for about two seconds, then starts the App activity and finishes itself.
 * The delay runs on a background thread that waits on its own monitor.
 */
package se.solrero.custSkanska;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class SplashScreen extends Activity {

	private final SplashScreen splashScreen = this;
	private Thread splashThread;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash_screen);

		splashThread = new Thread() {
			@Override
			public void run() {
				try {
					synchronized (this) {
						// wait needs the thread's own lock; an interrupt ends it early and still
						// launches App.
						wait(2000);
					}
				} catch (InterruptedException ex) {
					ex.printStackTrace();
				}

				Intent i = new Intent(splashScreen, App.class);
				startActivity(i);
				finish();
			}
		};

		splashThread.start();
	}

    @Override
	protected void onStop() {
		super.onStop();
		splashThread = null;
	}

}
