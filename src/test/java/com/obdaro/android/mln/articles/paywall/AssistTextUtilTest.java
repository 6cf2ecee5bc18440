/*
 * Checks the paywall assist text that AssistTextUtil builds from a PaywallResources. It covers the
 * wording, which email and call links each login mode carries, and what clicking a link hands to
 * the listener. The listener is a TestApp recorder, so each click is stored in calls as the method
 * name followed by its arguments, and the assertions index into those lists. Mode 0 yields no
 * text, 1 yields email only, 2 yields call only and 3 yields both.
 */
package com.obdaro.android.mln.articles.paywall;

import static com.obdaro.android.mln.TestApp.recorder;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.res.Resources;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.obdaro.android.mln.articles.paywall.config.LoginResources;
import com.obdaro.android.mln.articles.paywall.config.PaywallResources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AssistTextUtilTest {
    private final Resources resources = RuntimeEnvironment.getApplication().getResources();
    private final List<List<Object>> calls = new ArrayList<>();
    /**
     * JUnit creates a new instance for each test method, so every test starts with an empty calls
     * list and its own recorder.
     */
    private final AssistTextUtil.PaywallAssistListener listener = recorder(AssistTextUtil.PaywallAssistListener.class, calls);

    @Test
    public void theEmailAndCallLinksHandTheirIntentsToTheListener() {
        // The README's example.
        final PaywallResources config = new PaywallResources(new LoginResources("Trouble signing in?", 3),
                "support@example.com", "Sign-in help", "555-0100");
        final TextView prompt = new TextView(RuntimeEnvironment.getApplication());
        // The clicks below call onClick on the spans directly, so no touch handling is exercised.
        prompt.setMovementMethod(LinkMovementMethod.getInstance());
        prompt.setText(AssistTextUtil.getAssistTextSpan(resources, config, listener).orNull());

        assertEquals("Trouble signing in?\nTap to email us or call us", prompt.getText().toString());
        // The test relies on getSpans returning the email span before the call span, matching
        // their order in the text.
        final ClickableSpan[] links = links((Spannable) prompt.getText());
        links[0].onClick(prompt);
        links[1].onClick(prompt);

        // sendEmail records address, subject and intent, so its intent is at index 3.
        // callPhoneNumber records number and intent, so its intent is at index 2.
        final Intent email = (Intent) calls.get(0).get(3);
        assertEquals(List.of("sendEmail", "support@example.com", "Sign-in help"), calls.get(0).subList(0, 3));
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertArrayEquals(new String[]{"support@example.com"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Sign-in help", email.getStringExtra(Intent.EXTRA_SUBJECT));
        final Intent dial = (Intent) calls.get(1).get(2);
        assertEquals(List.of("callPhoneNumber", "555-0100"), calls.get(1).subList(0, 2));
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:555-0100", dial.getDataString());
    }

    @Test
    public void eachModeCarriesOnlyItsLinks() {
        // Mode 0 produces an absent Optional even when both contacts are set.
        assertFalse(AssistTextUtil.getAssistTextSpan(resources, config(0, "a@example.com", "555-0100"), listener).isPresent());

        // The contact the mode does not use is null here, which shows that mode 1 needs no phone
        // number and mode 2 no address.
        final Spannable emailOnly = AssistTextUtil.getAssistTextSpan(resources, config(1, "a@example.com", null), listener).get();
        assertEquals("Help\nTap to email us", emailOnly.toString());
        assertEquals(1, links(emailOnly).length);

        final Spannable callOnly = AssistTextUtil.getAssistTextSpan(resources, config(2, null, "555-0100"), listener).get();
        assertEquals("Help\nTap to call us", callOnly.toString());
        // A null view is enough, since the recorded call does not depend on it.
        links(callOnly)[0].onClick(null);
        assertEquals("callPhoneNumber", calls.get(0).get(0));
    }

    @Test
    public void aMissingSubjectTakesTheFallbackAndAMissingAddressFailsOnlyWhenClicked() {
        links(AssistTextUtil.getAssistTextSpan(resources, config(1, "a@example.com", null), listener).get())[0].onClick(null);
        // config() always passes a null subject, so the email link falls back to a subject that
        // ends in " subscription support".
        assertTrue(((String) calls.get(0).get(2)).endsWith(" subscription support"));

        // Mode 3 with neither contact still builds both links. The missing values surface only as
        // a NullPointerException when a link is clicked.
        final ClickableSpan[] links = links(AssistTextUtil.getAssistTextSpan(resources, config(3, null, null), listener).get());
        assertThrows(NullPointerException.class, () -> links[0].onClick(null));
        assertThrows(NullPointerException.class, () -> links[1].onClick(null));
    }

    private static PaywallResources config(int mode, String email, String phone) {
        // Every helper config uses the title Help and a null subject, which is why the texts above
        // start with "Help\n".
        return new PaywallResources(new LoginResources("Help", mode), email, null, phone);
    }

    private static ClickableSpan[] links(Spannable text) {
        return text.getSpans(0, text.length(), ClickableSpan.class);
    }
}
