/*
 * An EditText whose input connection passes every key event to an optional listener before the
 * normal handling. It also turns a one-character backward delete, which arrives as a text deletion
 * rather than a key press, into a DEL key press and release. Those synthetic events go through the
 * same sendKeyEvent path, so the listener sees them too.
 */
package com.obrevo.shop.view.verifyEditText;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;

public class HelperEditText extends AppCompatEditText {

	private View.OnKeyListener keyListener;

	public HelperEditText(Context context) {
		super(context);
	}


	public HelperEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public HelperEditText(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
		// The wrapper is rebuilt around each new connection the superclass creates, so key
		// interception holds for every input session.
		return new MyInputConnection(super.onCreateInputConnection(outAttrs),true);
	}

	public void setDeleteEventListener(View.OnKeyListener keyListener){
		this.keyListener = keyListener;
	}

	private class MyInputConnection extends InputConnectionWrapper {
		public MyInputConnection(InputConnection target, boolean mutable) {
			super(target, mutable);
		}

		@Override
		public boolean sendKeyEvent(KeyEvent event) {
			if (keyListener != null){
				// The listener's return value is ignored: the event is always passed on to the
				// wrapped connection afterwards, so the listener cannot consume it.
				keyListener.onKey(HelperEditText.this,event.getKeyCode(),event);
			}
			return super.sendKeyEvent(event);
		}

		@Override
		public boolean deleteSurroundingText(int beforeLength, int afterLength) {
			// Only a backward delete of zero or one character with nothing after the cursor is
			// converted, e.g. deleteSurroundingText(1, 0). Because of the short-circuit &&, the
			// key-up is sent only if the key-down returned true.
			if ((beforeLength == 1 || beforeLength == 0) && afterLength == 0) {
				return sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL)) &&
						sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
			}
			// Larger or forward deletions go straight through, and the listener is not notified of
			// them.
			return super.deleteSurroundingText(beforeLength, afterLength);
		}
	}

}
