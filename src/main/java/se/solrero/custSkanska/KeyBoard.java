/*
 * Shows or hides the soft keyboard on App.globalView's view. Both public methods call onView,
 * which gets the view and the input method manager on the caller's thread, then posts the show or
 * hide to App.mGap's UI thread.
 */
package se.solrero.custSkanska;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Shows and hides the soft keyboard for the page's WebView.
 */
public class KeyBoard {

	/**
	 * @return "OK" / "NOK"
	 */
	public String showKeyBoard() {
		return onView(true);
	}

	/**
	 * @return "OK" / "NOK"
	 */
	public String hideKeyBoard() {
		return onView(false);
	}

	private String onView(final boolean show) {
		try {
			final View view = App.globalView.getView();
			final InputMethodManager imm = (InputMethodManager) App.mGap.getSystemService(Context.INPUT_METHOD_SERVICE);
			App.mGap.runOnUiThread(new Runnable() {
				public void run() {
					if (show) {
						view.requestFocus();
						imm.showSoftInput(view, InputMethodManager.SHOW_FORCED);
					} else {
						imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
					}
				}
			});
			// OK only means the step was posted to the UI thread, not that it ran.
			return "OK";
		} catch (Exception e) {
			return "NOK";
		}
	}
}
