/*
 * Exercises AlertDialog.show for each button set. It checks which native buttons are visible and
 * with what text, what result a click or the back key reports, and that the callback arrives only
 * after the main looper idles. Every result lands in one list, in order.
 */
package org.galvivo.foundation.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.KeyEvent;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import ru.rendano.splash.GameHarness;

@RunWith(RobolectricTestRunner.class)
public class AlertDialogTest {
  private final List<Integer> results = new ArrayList<>();
  private final AlertDialogCallback callback = new AlertDialogCallback() {
    public void onComplete(int result) {
      results.add(result);
    }
  };

  @Before
  public void launch() {
    GameHarness.launch();
  }

  /**
   * The dialog is shown through the plugin's AlertDialog, then fetched as the latest native dialog
   * that Robolectric recorded.
   */
  private static android.app.AlertDialog show(int buttons, AlertDialogCallback callback) {
    AlertDialog.show("Quit?", "Progress is saved", buttons, callback);
    return (android.app.AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
  }

  private static String text(android.app.AlertDialog dialog, int which) {
    // A visibility of 0 is View.VISIBLE. Hidden buttons yield null, which lets the tests assert
    // that a button set leaves a button out.
    return dialog.getButton(which).getVisibility() == 0 ? dialog.getButton(which).getText().toString() : null;
  }

  private int click(int buttons, int which) {
    show(buttons, callback).getButton(which).performClick();
    // Clicking does not call back synchronously; the result appears only after idle.
    assertTrue(results.isEmpty());
    GameHarness.idle();
    // The result is removed, so results holds only values that no check has consumed yet.
    return results.remove(0);
  }

  @Test
  public void eachButtonSetShowsItsButtonsAndAnswersTheChosenOne() {
    android.app.AlertDialog ok = show(AlertDialog.BUTTONS_OK, callback);
    assertEquals("OK", text(ok, DialogInterface.BUTTON_POSITIVE));
    assertNull(text(ok, DialogInterface.BUTTON_NEGATIVE));
    assertEquals("Progress is saved", shadowOf(ok).getMessage().toString());
    assertEquals(AlertDialog.RESULT_OK, click(AlertDialog.BUTTONS_OK, DialogInterface.BUTTON_POSITIVE));

    android.app.AlertDialog okCancel = show(AlertDialog.BUTTONS_OK_CANCEL, callback);
    // The OK/Cancel set puts Cancel on the neutral button, not on the negative one.
    assertEquals("Cancel", text(okCancel, DialogInterface.BUTTON_NEUTRAL));
    assertEquals(AlertDialog.RESULT_CANCEL, click(AlertDialog.BUTTONS_OK_CANCEL, DialogInterface.BUTTON_NEUTRAL));

    android.app.AlertDialog yesNo = show(AlertDialog.BUTTONS_YES_NO, callback);
    assertEquals("Yes", text(yesNo, DialogInterface.BUTTON_POSITIVE));
    assertEquals("No", text(yesNo, DialogInterface.BUTTON_NEGATIVE));
    // The yes/no set cannot be cancelled, for example by a touch outside the dialog.
    assertFalse(shadowOf(yesNo).isCancelable());
    assertEquals(AlertDialog.RESULT_NO, click(AlertDialog.BUTTONS_YES_NO, DialogInterface.BUTTON_NEGATIVE));

    android.app.AlertDialog all = show(AlertDialog.BUTTONS_YES_NO_CANCEL, callback);
    assertEquals("Cancel", text(all, DialogInterface.BUTTON_NEUTRAL));
    assertEquals(AlertDialog.RESULT_YES, click(AlertDialog.BUTTONS_YES_NO_CANCEL, DialogInterface.BUTTON_POSITIVE));
  }

  @Test
  public void backAnswersTheBackResultAndClosesTheDialog() {
    android.app.AlertDialog ok = show(AlertDialog.BUTTONS_OK, callback);
    ok.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    ok.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    GameHarness.idle();
    // For the OK set, back answers RESULT_OK and dismisses the dialog.
    assertFalse(ok.isShowing());
    android.app.AlertDialog okCancel = show(AlertDialog.BUTTONS_OK_CANCEL, callback);
    // An ACTION_UP alone is enough here, and for the OK/Cancel set back answers RESULT_CANCEL.
    okCancel.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    GameHarness.idle();
    assertEquals(List.of(AlertDialog.RESULT_OK, AlertDialog.RESULT_CANCEL), results);

    show(AlertDialog.BUTTONS_OK, null).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    GameHarness.idle();
    // With a null callback the click reports nothing and does not throw, so the list keeps its two
    // entries.
    assertEquals(2, results.size());
  }
}
