/*
 * Robolectric tests of the activation screen. Before each test, AsyncTasks are made to run inline,
 * and the activity is built through setupActivity. A click followed by idle() then runs the
 * request and delivers its result. The cases cover a code refused by a local server over
 * stubs/backend, an empty code, no server at all, the back key, and a positive response handed
 * straight to onSuccess. The checks look at the latest toast and at what is saved.
 */
package com.ellenor.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.ellenor.security.activities.ActivationActivity;
import com.ellenor.security.activities.MyBeaconsActivity;
import com.ellenor.security.model.ActivationResponse;
import com.ellenor.security.service.user.UserInfoService;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Job 2: the activation screen, against the backend stand-in. */
public class ActivationActivityTest extends AppTestCase {

    private ActivationActivity activity;

    @Before
    public void openScreen() {
        // This must come before any click, so that the request runs on the test thread and its
        // onPostExecute on the next idle().
        runTasksInline();
        activity = Robolectric.setupActivity(ActivationActivity.class);
    }

    private void send(String code) {
        ((EditText) activity.findViewById(R.id.codeText)).setText(code);
        activity.findViewById(R.id.sendButton).performClick();
        // Delivers the task's result and the toast it shows.
        idle();
    }

    @Test
    public void codeIsRefusedByTheServer() throws Exception {
        // Python's static file server runs on the status URL's port, so the answer comes from the
        // files in stubs/backend.
        Process backend = serveBackend(backendFolder());
        try {
            EditText codeText = (EditText) activity.findViewById(R.id.codeText);
            codeText.setText("ABC-123");
            // Sends through the keyboard's send action instead of the button, which covers the
            // editor action path.
            codeText.onEditorAction(EditorInfo.IME_ACTION_SEND);
            idle();
        } finally {
            // The server is stopped even when the request throws. Its answer is already handled,
            // because idle() ran before this.
            backend.destroy();
        }
        assertEquals(activity.getString(R.string.activation_unsucessfull), ShadowToast.getTextOfLatestToast());
        assertFalse(app().isUserActivated());
    }

    @Test
    public void emptyCodeIsNotSent() {
        send("");
        assertEquals(activity.getString(R.string.activation_code_required), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void serverDownIsAnError() {
        // No server is started here, so the request cannot connect and the error toast is
        // expected.
        send("ABC-123");
        assertEquals(activity.getString(R.string.activation_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backIsRefused() {
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertEquals(activity.getString(R.string.activation_required), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void acceptedCodeIsSavedAndOpensMyBeacons() {
        ((EditText) activity.findViewById(R.id.codeText)).setText("ABC-123");
        // onSuccess is called with a parsed response, skipping the network. Gson sets the private
        // activation field.
        activity.onSuccess(new Gson().fromJson("{\"activation\": true}", ActivationResponse.class));

        // Reads through a new UserInfoService instead of the app object.
        assertTrue(new UserInfoService(app()).isUserActivated());
        assertEquals("ABC-123", new UserInfoService(app()).getUserInfo().getActivationCode());
        assertEquals(MyBeaconsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
