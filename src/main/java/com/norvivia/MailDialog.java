/*
 * Builds a scrolling form from the MailInfo held in the ad's clickTarget. Recipient, subject and
 * body are shown read-only, and the sender's email (at most 50 chars) and signature (at most 20)
 * are editable. On send, the email is checked; a bad value shows an alert and the dialog stays
 * open. A valid value schedules a MailSendTask with this dialog and ad.gateway on
 * NorviViaAdView.scheduler, then cancels the dialog.
 */
package com.norvivia;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

final class MailDialog extends Dialog implements View.OnClickListener {
    EditText nameInput;
    EditText emailInput;
    MailInfo mailInfo;
    private MailInfo draftInfo;
    private AdData ad = null;

    MailDialog(MailInfo draftInfo, Context context, AdData ad) {
        super(context);
        this.draftInfo = draftInfo;
        this.ad = ad;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView, which comes at the end of this
        // method.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // ad must be non-null and its clickTarget must be a MailInfo, or this throws.
        this.mailInfo = (MailInfo) ad.clickTarget;// 获得mail

        ScrollView scrollView = new ScrollView(getContext());// 滚动条
        LinearLayout content = new LinearLayout(getContext());// 内容
        content.setLayoutParams(new RelativeLayout.LayoutParams(
                LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(5, 3, 5, 0);
        scrollView.addView(content);

        LinearLayout t = null;// 临时

        t = new LinearLayout(getContext());
        TextView tv = new TextView(getContext());
        tv.setText("收件人：" + mailInfo.recipient);
        t.addView(tv);
        content.addView(t);

        t = new LinearLayout(getContext());
        TextView tv2 = new TextView(getContext());
        tv2.setText("*");
        tv2.setTextColor(Color.RED);
        t.addView(tv2);
        TextView tv3 = new TextView(getContext());
        tv3.setText("我的邮箱：");
        t.addView(tv3);
        emailInput = new EditText(getContext());
        t.addView(emailInput, new RelativeLayout.LayoutParams(
                LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
        content.addView(t);
        // The filter caps typed input at 50 chars, the same limit onClick checks.
        emailInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(
                50)});

        t = new LinearLayout(getContext());
        TextView tv4 = new TextView(getContext());
        tv4.setText("签　名：");
        t.addView(tv4);
        nameInput = new EditText(getContext());
        t.addView(nameInput, new RelativeLayout.LayoutParams(
                LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
        content.addView(t);
        nameInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(20)});

        // 不可编辑内容
        // 主题
        t = new LinearLayout(getContext());
        TextView tv5 = new TextView(getContext());
        tv5.setText("主　题：" + mailInfo.subject);
        t.addView(tv5);
        content.addView(t);

        t = new LinearLayout(getContext());
        TextView tv6 = new TextView(getContext());
        tv6.setText(this.mailInfo.body);
        t.addView(tv6);
        content.addView(t);

        t = new LinearLayout(getContext());
        Button sendMailBtn = new Button(getContext());
        sendMailBtn.setText("发送邮件");
        sendMailBtn.setOnClickListener(this);
        t.addView(sendMailBtn, new RelativeLayout.LayoutParams(
                LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
        content.addView(t);

        content.setBackgroundColor(Color.BLACK); // set background

        setContentView(scrollView);
        // Window attributes are set after setContentView so the dialog spans the full width and
        // its height wraps the form.
        WindowManager.LayoutParams params = this.getWindow().getAttributes();
        params.height = LayoutParams.WRAP_CONTENT;
        params.width = LayoutParams.FILL_PARENT;
        this.getWindow().setAttributes(params);

    }

    @Override
    public void onClick(View v) {
        // Trimming makes whitespace-only input count as empty; for example, "   " becomes length 0
        // and shows the empty alert.
        String email = emailInput.getText().toString().trim();
        if (email.length() == 0) {
            createAlert("我的邮箱不能为空").show();
            return;

        }
        if (email.length() > 50) {
            createAlert("我的邮箱长度不能超过50个字符").show();
            return;
        }
        // Either the ASCII @ or the full-width ＠ passes, so "a＠b" is accepted; no other format
        // check is made.
        if (email.indexOf("@") == -1 && email.indexOf("＠") == -1) {
            createAlert("我的邮箱格式错误").show();
            return;
        }
        // A delay of 0 queues the send on the shared scheduler instead of running it inside the
        // click handler.
        NorviViaAdView.scheduler.schedule(new MailSendTask(this, this,
                this.ad.gateway), 0, TimeUnit.SECONDS);
        // The dialog is cancelled only after a send is scheduled; each failed check returns
        // earlier and leaves it open.
        this.cancel();
    }

    /**
     * 创建提示对话框
     */
    private Dialog createAlert(String message) {
        // The OK button has a null listener, so clicking it only dismisses the alert.
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(message);
        builder.setPositiveButton("确定", null);
        return builder.create();
    }

}
