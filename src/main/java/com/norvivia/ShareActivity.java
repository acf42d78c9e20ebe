/*
 * Lets the user share the ad cached for the intent's SPACE_ID through a form with recipient,
 * sender and signature fields. onCreate finishes at once if no ad is cached. Otherwise it loads
 * contacts into contactIds and contactsById, from the old Contacts provider on 1.x releases and
 * from the contacts provider otherwise, and shows an add button only when at least one contact was
 * found. The add button opens an AddressBookDialog given this activity. The ad's text is split at
 * blank lines into head, content and end in contentParts, and only the middle part is shown. The
 * send button checks the fields and recipient count, then schedules a ShareSendTask with this
 * activity and the ad's gateway URL on NorviViaAdView.scheduler and finishes.
 */
package com.norvivia;

import android.app.Activity;
import android.app.Dialog;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

public class ShareActivity extends Activity implements OnClickListener{
	EditText recipientEdit;
	EditText signatureEdit;
	EditText senderEdit;
	AdData adData;
	private TextView contentView;
	ImageView addButton;
	/**
	 * Holds the "head", "content" and "end" parts of the ad text; all three keys are always
	 * present after onCreate.
	 */
	HashMap<String, String> contentParts;
	private boolean showAddButton=true;
	private Dialog contactDialog;
	/**
	 * Contact ids in first-seen order; each has an entry in contactsById.
	 */
	ArrayList<String> contactIds=new ArrayList<String>();

	//key: 联系人ID, value: ContactEntry
	HashMap<String, ContactEntry> contactsById=new HashMap<String, ContactEntry>();

	private static Uri phonesUri=Uri.withAppendedPath(Uri.withAppendedPath(Uri.parse( "content://com.android.contacts" ), "data"), "phones");
	private String nameColumn="display_name";
	private String idColumn="_id";
	private String dataColumn="data1";
	private String contactIdColumn="contact_id";
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		String spaceId=this.getIntent().getStringExtra("SPACE_ID");
		// The ad must already be cached under this space id; a missing or unknown id closes the
		// screen.
		adData=NorviViaAdView.adCache.get(spaceId);   //找目标ID的广告
		if(adData==null){
			this.finish();
			return;
		}

		ScrollView dialogStyleView=new ScrollView(this);
		LinearLayout linearLayout=new LinearLayout(this);
		linearLayout.setPadding(5, 5, 5, 5);
		LayoutParams params=new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT);
		linearLayout.setLayoutParams(params);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		dialogStyleView.addView(linearLayout);

		TableRow row1 = new TableRow(this);
		TableRow row2 = new TableRow(this);
		TableRow row3 = new TableRow(this);

		TableLayout formWindow=new TableLayout(this);
		// Column 1 holds the text fields, so it grows and shrinks while the label and marker
		// columns keep their natural width.
		formWindow.setColumnShrinkable(1, true);
		formWindow.setColumnStretchable(1, true);
		formWindow.addView(row1);
		formWindow.addView(row2);
		formWindow.addView(row3);
		linearLayout.addView(formWindow);
		row1.addView(createLabel("收件人：", Color.WHITE));
		recipientEdit=prepareEditText(recipientEdit);
		row1.addView(recipientEdit);
		if (Build.VERSION.RELEASE.startsWith("1.")) {
			loadPhoneContacts();
		} else {
			loadDataContacts();
		}
		// With no contacts there is nothing to pick, so the add button and its spacer cell are
		// left out.
		if(contactIds.size()==0){
			showAddButton=false;
		}

		if(showAddButton){
			Bitmap bmp;
			try {
				byte[] addIcon = AdFileManager.readBytes(AdFileManager.openAsset(this, "add.png"));
				bmp = BitmapFactory.decodeByteArray(addIcon, 0, addIcon.length);
				addButton = new ImageView(this);
				addButton.setImageBitmap(bmp);
				addButton.setOnClickListener(this);
				// onClick tells the add button from the send button by this id.
				addButton.setId(0xff);
				// Icon size follows screen area: 240x320 is 76800 pixels and gets 24, 320x480 is
				// 153600 and gets 36, 480x800 is 384000 and gets 50.
				long pixels=AdFileManager.getInstance().getScreenWidth(this)
				*AdFileManager.getInstance().getScreenHeight(this);
				double width;
				double height;
				if(pixels<112000){
					width=24;
					height=24;
				}else if(pixels<230400){
					width=36;
					height=36;
				}else if(pixels<344400){
					width=40;
					height=40;
				}else{
					width=50;
					height=50;
				}
				RelativeLayout.LayoutParams params2=new RelativeLayout.LayoutParams((int)width,(int)height);
				FrameLayout frame=new FrameLayout(this);

				frame.addView(addButton,params2);
				TableRow.LayoutParams params3=new TableRow.LayoutParams();
				params3.gravity=Gravity.CENTER_VERTICAL;
				row1.addView(frame,params3);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		row1.addView(createLabel("*", Color.RED));

		row2.addView(createLabel("发件人：", Color.WHITE));
		senderEdit=prepareEditText(senderEdit);
		senderEdit.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(50)});

		row2.addView(senderEdit);

		row3.addView(createLabel("签　名：", Color.WHITE));
		signatureEdit=prepareEditText(signatureEdit);
		signatureEdit.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(12)});

		row3.addView(signatureEdit);
		// An empty cell under the add button keeps the red marker in the same column as row 1's.
		if(showAddButton)	row3.addView(new TextView(this));
		row3.addView(createLabel("*", Color.RED));

		contentView=new TextView(this);

		String text;
		text=adData.adExtras.content;
		HashMap<String, String> dataMap=new HashMap<String, String>();
		// CRLF blank lines are turned into LF blank lines so both styles split; lone CRLF line
		// breaks are left as they are.
		text=text.replace("\r\n\r\n", "\n\n");
		int endPos=text.lastIndexOf("\n\n");
		int headPos=text.indexOf("\n\n");
		// Text before the first blank line is the head and text after the last is the end.
		// "A\n\nB\n\nC" gives head A, content B, end C. "A\n\nB" gives head A, content B, empty
		// end. "A\n\nB\n\nC\n\nD" gives content "B\n\nC". Text with no blank line is all content.
		if(headPos!=-1){
			dataMap.put("head",text.substring(0,headPos));
			if(endPos==-1){
				dataMap.put("end","");
				dataMap.put("content", text.substring(headPos+2));
			}else{
				if(headPos==endPos){//head+content
					dataMap.put("head",text.substring(0,headPos));
					dataMap.put("content", text.substring(headPos+2));
					dataMap.put("end","");
				}else{
					dataMap.put("end",text.substring(endPos+2));
					dataMap.put("content", text.substring(headPos+2,endPos));
				}
			}
		}else{
			//无头尾，全部是content
			dataMap.put("head","");
			dataMap.put("end","");
			dataMap.put("content", text);
		}
		contentParts=dataMap;
		contentView.setText(contentParts.get("content"));
		contentView.setPadding(0, 15, 0, 15);
		LinearLayout.LayoutParams contentViewParams=new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		contentViewParams.weight=1.0f;
		linearLayout.addView(contentView,contentViewParams);

		Button checkBtn=new Button(this);
		checkBtn.setText("发送分享");
		checkBtn.setOnClickListener(this);

		linearLayout.addView(checkBtn,new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT));
		this.setContentView(dialogStyleView,
				new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT));
	}

	/**
	 * A null field gets a new single-line EditText; a field that already exists is returned
	 * unchanged.
	 */
	private EditText prepareEditText(EditText editText){
		if(editText==null){
			editText=new EditText(this);
			editText.setSingleLine(true);
		}
		return editText;
	}
	private View createLabel(String text,int textColor){
		TextView label=new TextView(this);
		label.setText(text);
		// White labels keep the theme's default text color; any other color is applied.
		if(textColor!=Color.WHITE){
			label.setTextColor(textColor);
		}
		return label;
	}
	@Override
	public void onClick(View view) {
		if(view.getId()==0xff){
			//	打开通讯录对话框
			if(!hasFewerRecipientsThan(5)){
				Toast.makeText(getApplicationContext(),"仅限5人分享", Toast.LENGTH_SHORT).show();
				return;
			}
			if(contactDialog==null){
				contactDialog=new AddressBookDialog(this,this);
			}
			addButton.setClickable(false);
			contactDialog.show();
		}else{
			String recipient=this.recipientEdit.getText().toString().trim();
			String signature=this.signatureEdit.getText().toString().trim();
			String sender=this.senderEdit.getText().toString().trim();
			// Recipient and signature must be non-empty after trimming; the sender may be empty.
			if(recipient.length()==0){
				Toast.makeText(getApplicationContext(),"收件人不能为空", Toast.LENGTH_SHORT).show();
				return;
			}
			if(signature.length()<=0){
				Toast.makeText(getApplicationContext(),"签名不能为空", Toast.LENGTH_SHORT).show();
				return;
			}
			if(sender.length()>0&&sender.length()>50){
				Toast.makeText(getApplicationContext(),"发件人 长度不能超过50个字符", Toast.LENGTH_SHORT).show();
				return;
			}
			// Sending allows up to five recipients, so this check uses six.
			if(!hasFewerRecipientsThan(6)){
				Toast.makeText(getApplicationContext(),"仅限5人分享", Toast.LENGTH_SHORT).show();
				return;
			}
			// The task runs on the shared scheduler, so this activity finishes without waiting for
			// the send.
			NorviViaAdView.scheduler.schedule(new ShareSendTask(this,this,adData.gateway.url), 0, TimeUnit.SECONDS);
			this.finish();
		}
	}
	private void loadPhoneContacts(){
		Log.i("a", "getList");
		String type = "type";
		String personRef = "person";
		String name = "name";
		String number = "number";
		String[] projection = { name, number, personRef ,type};
		Cursor phones = null;
		try {
			phones = this.getContentResolver().query(
					android.provider.Contacts.Phones.CONTENT_URI, projection,
					null, null, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Each phone row adds one value pair to its person's entry; the name falls back to the
		// number when blank.
		while (phones.moveToNext()) {
			String pname = phones.getString(0);
			String pnumber = phones.getString(1);
			String pkey = phones.getString(2);
			String typeStr=phones.getString(3);
			ContactEntry contact=getOrCreateContact(pkey);
			if(pname==null||pname.length()<=0){//没有名称时用电话号码
				contact.displayName=pnumber;
			}else{
				contact.displayName=pname;
			}

			// Each value is a two-element list: a Chinese type label, then the number. A null type
			// gets the same label as type "2", and unknown types get the "other" label.
			ArrayList value=new ArrayList();
			if(typeStr==null){
				value.add("手机号码");
			}else if(typeStr.equals("1")){
				value.add("住宅电话");
			}else if(typeStr.equals("2")){
				value.add("手机号码");
			}else if(typeStr.equals("3")){
				value.add("单位电话");
			}else if(typeStr.equals("4")){
				value.add("单位传真");
			}else if(typeStr.equals("5")){
				value.add("住宅传真");
			}else if(typeStr.equals("6")){
				value.add("寻呼机号");
			}else{
				value.add("其他电话");
			}
			value.add(pnumber);
			contact.values.add(value);}
		//邮箱方面

		String kindStr = "kind";
		String data = "data";
		String emailRef = "person";
		String[] projection2={name,data,emailRef,kindStr,type};
		Cursor contactEmails = this.getContentResolver()
		.query(android.provider.Contacts.ContactMethods.CONTENT_URI,
				projection2, null, null, null);
		while (contactEmails.moveToNext()) {
			String ename = contactEmails.getString(0);  //获取 姓名
			String edata = contactEmails.getString(1);  //获取 邮箱地址
			String ekey = contactEmails.getString(2);   //获取 key值
			String ekind = contactEmails.getString(3);   //获取 kind值
			String typeStr=contactEmails.getString(4);
			// Only rows whose kind is "1" are added, with email labels; other contact-method rows
			// are skipped.
			if(ekind.equals("1")){
				ContactEntry contact=getOrCreateContact(ekey);

				if(ename==null||ename.length()<=0){
					contact.displayName=edata;
				}else{
					contact.displayName=ename;
				}
				ArrayList value=new ArrayList();
				if(typeStr==null){
					value.add("电子邮箱");
				}else if(typeStr.equals("1")){
					value.add("主要邮箱");
				}else if(typeStr.equals("2")){
					value.add("单位邮箱");
				}else{
					value.add("其他邮箱");
				}
				value.add(edata);
				contact.values.add(value);
			}
		}
		contactEmails.close();
		phones.close();
	}


	/**
	 * The first sight of a key appends it to contactIds, keeping first-seen order. Later rows
	 * with the same key reuse the same entry.
	 */
	private ContactEntry getOrCreateContact(String pkey){
		// 按联系人ID查找，找不到则新建
		ContactEntry contact=contactsById.get(pkey);
		if(contact==null){
			contact=new ContactEntry(this);
			contactIds.add(pkey);
			contactsById.put(pkey, contact);
		}
		return contact;
	}
	private void loadDataContacts() {
		Cursor cur = queryContacts();
		if (cur == null){
			return ;
		}

		// The first pass creates an entry for every contact in the contacts table, so contacts
		// with no phone or email still count towards showing the add button.
		while (cur.moveToNext()) {
			String name = cur.getString(cur.getColumnIndex(nameColumn));
			String contactId=cur.getString(cur.getColumnIndex(idColumn));
			ContactEntry entry= getOrCreateContact(contactId);
			entry.displayName=name;

		}
		// Phone rows add labeled numbers; a non-blank row name overwrites the display name, and a
		// blank one sets it to the number.
		Cursor cur1 = getContentResolver().query(
				Uri.withAppendedPath(Uri.withAppendedPath(Uri.parse( "content://com.android.contacts" ), "data"), "phones"),
				new String[] {dataColumn,contactIdColumn,"data2",nameColumn},
				null,
				null,
				null);
		while (cur1.moveToNext()) {
			String contactNumber = cur1.getString(0);
			String contactId1=cur1.getString(1);
			String typeStr=cur1.getString(2);
			String name=cur1.getString(3);
			ContactEntry entry=getOrCreateContact(contactId1);
			if(name==null||name.length()<=0){
				entry.displayName=contactNumber;
			}else{
				entry.displayName=name;
			}
			ArrayList value=new ArrayList();
			if(typeStr==null){
				value.add("手机号码");
			}else if(typeStr.equals("1")){
				value.add("住宅电话");
			}else if(typeStr.equals("2")){
				value.add("手机号码");
			}else if(typeStr.equals("3")){
				value.add("单位电话");
			}else if(typeStr.equals("4")){
				value.add("单位传真");
			}else if(typeStr.equals("5")){
				value.add("住宅传真");
			}else if(typeStr.equals("6")){
				value.add("寻呼机号");
			}else{
				value.add("其他电话");
			}
			value.add(contactNumber);
			entry.values.add(value);
		}
		cur1.close();
		// Email rows follow the same rules, with email labels and the address as the fallback
		// name.
		Cursor cur2 = getContentResolver().query(
				Uri.withAppendedPath(Uri.withAppendedPath(Uri.parse( "content://com.android.contacts" ), "data"), "emails"),
				new String[] {dataColumn,contactIdColumn,"data2",nameColumn},
				null, 
				null, 
				null);
		while(cur2.moveToNext()){
			String contactAddress=cur2.getString(0);
			String contactId2=cur2.getString(1);
			String typeStr=cur2.getString(2);
			String name=cur2.getString(3);
			ContactEntry entry=getOrCreateContact(contactId2);
			if(name==null||name.length()<=0){
				entry.displayName=contactAddress;
			}else{
				entry.displayName=name;
			}
			ArrayList value=new ArrayList();
			if(typeStr==null){
				value.add("电子邮箱");
			}else if(typeStr.equals("1")){
				value.add("主要邮箱");
			}else if(typeStr.equals("2")){
				value.add("单位邮箱");
			}else{
				value.add("其他邮箱");
			}
			value.add(contactAddress);
			entry.values.add(value);
		}
		cur2.close();
	}

	private Cursor queryContacts() {
		Uri contacts = Uri.withAppendedPath(Uri.parse( "content://com.android.contacts" ), "contacts");

		String[] cs = new String[] {
				this.idColumn,
				this.nameColumn
		};
		Cursor cur = null;
		try{
			// managedQuery leaves the cursor's lifecycle to the activity; if it throws, null is
			// returned and loadDataContacts stops early.
			cur = managedQuery(contacts, cs, null, null, null);
		}catch(Exception e){
			e.printStackTrace();
		}
		return cur;
	}
	/**
	 * Full-width commas count as separators, one trailing comma is dropped and blank pieces are
	 * ignored. For example "a，b,,c," gives a, b and c, so three recipients.
	 */
	private boolean hasFewerRecipientsThan(int num){
		String strText = recipientEdit.getText().toString().trim();
		strText = strText.replace('，', ',');
		if(strText.endsWith(",")) {
			//去除字符串末的逗号
			strText = strText.substring(0, strText.length() - 1);
		}
		String[] strNumbers = strText.split(",");
		ArrayList recipients = new ArrayList();
		for (int i = 0; i < strNumbers.length; i++) {
			if (strNumbers[i] != null && strNumbers[i].trim().length() > 0) {
				recipients.add(strNumbers[i]);
			}
		}
		return recipients.size()<num;
	}
}
