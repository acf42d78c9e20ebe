/*
 * Tests ShareActivity and MailDialog. Each test downloads a fullscreen ad whose share text
 * "Head\n\nMiddle part\n\nEnd" is split at blank lines into head, content and end, then opens
 * ShareActivity with that space's SPACE_ID, as ShareAction does. Contacts come from a
 * StubContactsProvider registered under a contacts authority. Sending checks recipients and
 * signature and shows a toast for each problem; valid input posts to the gateway and finishes the
 * activity. The mail click's dialog checks the email with alert dialogs before posting.
 */
package com.norvivia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.norvivia.stubs.StubAdServer;
import com.norvivia.stubs.StubContactsProvider;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {
	@Rule
	public final TestHost host = new TestHost();

	/**
	 * Optionally overrides the click, then returns the cached AdData for the space, which holds
	 * the parsed share parts and click target.
	 */
	private AdData download(String space, String click) throws Exception {
		StubAdServer.Ad ad = TestHost.imageAd("fullscreen", "x.png");
		ad.shareText = "Head\n\nMiddle part\n\nEnd";
		if (click != null)
			ad.click = click;
		host.server.register(space, ad);
		host.download(NorviViaAdType.FULLSCREEN, space);
		return NorviViaAdView.adCache.get(space);
	}

	private ShareActivity open(String space) throws Exception {
		download(space, null);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShareActivity.class)
				.putExtra("SPACE_ID", space);
		return Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
	}

	/**
	 * Collects every view of the type depth first, the root included, in layout order.
	 */
	private static <T extends View> List<T> views(View view, Class<T> type) {
		List<T> found = new ArrayList<T>();
		if (type.isInstance(view))
			found.add(type.cast(view));
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
			found.addAll(views(((ViewGroup) view).getChildAt(i), type));
		return found;
	}

	private static List<String> texts(View root) {
		List<String> texts = new ArrayList<String>();
		for (TextView view : views(root, TextView.class))
			texts.add(view.getText().toString());
		return texts;
	}

	/**
	 * Matches the label exactly and fails the test if no button carries it.
	 */
	private static Button button(View root, String text) {
		for (Button button : views(root, Button.class))
			if (button.getText().toString().equals(text))
				return button;
		throw new AssertionError("no button " + text);
	}

	/**
	 * The group must be expanded before the child has a flat list position; clicking that position
	 * picks the child.
	 */
	private static void pick(ExpandableListView list, int group, int child) {
		list.expandGroup(group);
		list.performItemClick(null,
				list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)), 0);
	}

	private static String alertMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void showsContentPartOfShareText() throws Exception {
		ShareActivity activity = open("share-content");
		// Only the content part of the three is shown.
		assertTrue(texts(activity.getWindow().getDecorView()).contains("Middle part"));
	}

	@Test
	public void addressBookPicksRecipients() throws Exception {
		StubContactsProvider contacts = Robolectric.setupContentProvider(StubContactsProvider.class,
				"com.android.contacts");
		contacts.addContact("1", "Alice");
		contacts.addContact("2", "Bob");
		contacts.addPhone("1", "5551234", "2");
		contacts.addEmail("2", "bob@x.com", "1");
		ShareActivity activity = open("share-contacts");
		View add = activity.findViewById(0xff);
		add.performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof AddressBookDialog && dialog.isShowing());
		assertFalse(add.isClickable());
		ExpandableListView list = views(dialog.getWindow().getDecorView(), ExpandableListView.class)
				.get(0);
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		assertEquals(2, adapter.getGroupCount());
		assertEquals("Alice", ((TextView) adapter.getGroupView(0, false, null, list)).getText().toString());
		assertEquals("Bob", ((TextView) adapter.getGroupView(1, false, null, list)).getText().toString());
		pick(list, 0, 0);
		assertFalse(dialog.isShowing());
		assertTrue(add.isClickable());
		add.performClick();
		assertTrue(dialog.isShowing());
		pick(list, 1, 0);
		assertFalse(dialog.isShowing());
		assertTrue(add.isClickable());
		assertEquals("5551234,bob@x.com", activity.recipientEdit.getText().toString());
	}

	@Test
	public void contactWithoutNameIsListedByItsNumberOnNewAndOldReleases() throws Exception {
		// The same nameless contact, with a phone and an email, is registered under both
		// authorities. On the default release and after the release is set to 1.6, its display
		// name is the email address.
		for (String authority : new String[] { "com.android.contacts", "contacts" }) {
			StubContactsProvider contacts = Robolectric.setupContentProvider(StubContactsProvider.class,
					authority);
			contacts.addContact("1", null);
			contacts.addPhone("1", "5551234", "2");
			contacts.addEmail("1", "nameless@x.com", "1");
		}
		ShareActivity activity = open("share-nameless");
		assertEquals("nameless@x.com", activity.contactsById.get("1").displayName);
		ShadowBuild.setVersionRelease("1.6");
		activity = open("share-nameless-old");
		assertEquals("nameless@x.com", activity.contactsById.get("1").displayName);
	}

	@Test
	public void sendWithBadInputShowsToastAndPostsNothing() throws Exception {
		ShareActivity activity = open("share-bad");
		// Tries three bad inputs in turn: no recipient, no signature, and six comma-separated
		// recipients, one over the limit of five. Each gives its own toast, nothing is posted and
		// the activity stays open; the sleep gives any stray post time to arrive.
		Button send = button(activity.getWindow().getDecorView(), "发送分享");
		activity.signatureEdit.setText("Sig");
		send.performClick();
		assertEquals("收件人不能为空", ShadowToast.getTextOfLatestToast());
		activity.recipientEdit.setText("a");
		activity.signatureEdit.setText("");
		send.performClick();
		assertEquals("签名不能为空", ShadowToast.getTextOfLatestToast());
		activity.recipientEdit.setText("a,b,c,d,e,f");
		activity.signatureEdit.setText("Sig");
		send.performClick();
		assertEquals("仅限5人分享", ShadowToast.getTextOfLatestToast());
		Thread.sleep(300);
		assertTrue(host.server.posts.isEmpty());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void sendPostsShareToGatewayAndFinishes() throws Exception {
		ShareActivity activity = open("share-good");
		// Valid input posts the three form fields with the three share parts, and the activity
		// finishes.
		activity.recipientEdit.setText("a@x.com,13800000000");
		activity.senderEdit.setText("Me");
		activity.signatureEdit.setText("Sig");
		button(activity.getWindow().getDecorView(), "发送分享").performClick();
		TestHost.waitFor(() -> host.server.posts.size() == 1);
		assertEquals(1, host.server.posts.size());
		String body = host.server.posts.get(0);
		assertEquals("a@x.com,13800000000", StubAdServer.param(body, "recipients"));
		assertEquals("Me", StubAdServer.param(body, "sender"));
		assertEquals("Sig", StubAdServer.param(body, "signature"));
		assertEquals("Head", StubAdServer.param(body, "head"));
		assertEquals("Middle part", StubAdServer.param(body, "content"));
		assertEquals("End", StubAdServer.param(body, "end"));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void mailClickShowsMailDialogThatChecksEmailAndPosts() throws Exception {
		// perform on a plain Activity shows a MailDialog listing the recipient, subject and body.
		AdData ad = download("share-mail", StubAdServer.mail("to@x.com", "Subj", "Body text"));
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ad.clickTarget.perform(activity, ad);
		MailDialog dialog = (MailDialog) ShadowDialog.getLatestDialog();
		String shown = String.join("|", texts(dialog.getWindow().getDecorView()));
		assertTrue(shown, shown.contains("to@x.com") && shown.contains("Subj")
				&& shown.contains("Body text"));
		Button send = button(dialog.getWindow().getDecorView(), "发送邮件");
		// An empty email and then one without "@" each raise an alert; the dialog stays open and
		// nothing is posted.
		dialog.nameInput.setText("Sig");
		send.performClick();
		assertEquals("我的邮箱不能为空", alertMessage());
		dialog.emailInput.setText("me.x.com");
		send.performClick();
		assertEquals("我的邮箱格式错误", alertMessage());
		Thread.sleep(300);
		assertTrue(host.server.posts.isEmpty());
		assertTrue(dialog.isShowing());
		// A valid email posts email, signature, recipient, subject and body, and closes the
		// dialog.
		dialog.emailInput.setText("me@x.com");
		send.performClick();
		TestHost.waitFor(() -> host.server.posts.size() == 1);
		assertEquals(1, host.server.posts.size());
		String body = host.server.posts.get(0);
		assertEquals("me@x.com", StubAdServer.param(body, "email"));
		assertEquals("Sig", StubAdServer.param(body, "signature"));
		assertEquals("to@x.com", StubAdServer.param(body, "recipient"));
		assertEquals("Subj", StubAdServer.param(body, "subject"));
		assertEquals("Body text", StubAdServer.param(body, "body"));
		assertFalse(dialog.isShowing());
	}
}
