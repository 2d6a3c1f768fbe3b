/*
 * Builds the SMS trigger form: one sender, picked from contacts or typed, plus an optional
 * keyword, saved into the trigger entity. initLayout restores earlier values and wires the button
 * that opens ContactsSearchActivity with request code 100. onActivityResult accepts the picked
 * contacts and hands them to myHandler, which replaces the editor's contents. check validates the
 * single sender and, only when it passes, prepares the entity with the sender and keyword.
 */
package com.allenex.memoplus.ui.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.allenex.memoplus.R;
import com.allenex.memoplus.common.AppUtils;
import com.allenex.memoplus.common.FrameUtil;
import com.allenex.memoplus.entity.data.ContactEntity;
import com.allenex.memoplus.ui.activity.ContactsSearchActivity;
import com.allenex.memoplus.ui.activity.SuperActivity;
import com.allenex.memoplus.ui.custom.ContactInputEditor;
import com.allenex.memoplus.ui.custom.SmsMiuiDialog;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 定义短信触发界面
 *
 */
public class PhoneSmsTriggerLayout extends TriggerLayout {

    private ContactInputEditor contactEdt;
    private EditText keywordEdt;

    private Button addContactBtn;

    /**
     * Created in a constructor, so it runs messages on the looper of the thread that built the
     * layout. Message 200 replaces the editor's contacts with the ENTITY list from the message
     * data, and message 100 shows an SmsMiuiDialog.
     */
    Handler myHandler;

    private Activity activity;

    public PhoneSmsTriggerLayout(Context context) {
        super(context);
        // The context must be an Activity or this cast throws; the handler below also casts it to
        // SuperActivity.
        this.activity = (Activity) context;
        myHandler = new Handler() {
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 200:
                        ArrayList<ContactEntity> entities = msg.getData().getParcelableArrayList("ENTITY");
                        contactEdt.removeAll();
                        contactEdt.add((SuperActivity) activity, entities);
                        break;
                    case 100:
                        new SmsMiuiDialog(getContext()).show();
                        break;
                }
            }
        };
    }

    public PhoneSmsTriggerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Same setup as the one-argument constructor, used when the layout is inflated with
        // attributes.
        this.activity = (Activity) context;
        myHandler = new Handler() {
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 200:
                        ArrayList<ContactEntity> entities = msg.getData().getParcelableArrayList("ENTITY");
                        contactEdt.removeAll();
                        contactEdt.add((SuperActivity) activity, entities);
                        break;
                    case 100:
                        new SmsMiuiDialog(getContext()).show();
                        break;
                }
            }
        };
    }

    @Override
    public void initLayout() {
        contactEdt = (ContactInputEditor) findViewById(R.id.contactEdt);
        // 设定参数
        contactEdt.setSingle(true);

        if (triggerEntity.getParams("RECEVIER") != null) {
            String receiver = (String) triggerEntity.getParams("RECEVIER");
            contactEdt.add(receiver);
        }

        keywordEdt = (EditText) findViewById(R.id.comm_trigger_keyword);
        if (triggerEntity.getParams("KEY_WORD") != null) {
            String keyword = (String) triggerEntity.getParams("KEY_WORD");
            keywordEdt.setText(keyword);
        }

        //选择联系人
        addContactBtn = (Button) findViewById(R.id.addContactBtn);
        addContactBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, ContactsSearchActivity.class);
                // The current contacts and IS_SINGLE are passed so the search screen starts from
                // them; request code 100 must match the one tested in onActivityResult.
                intent.putParcelableArrayListExtra("ENTITY", contactEdt.getContacts());
                intent.putExtra("IS_SINGLE", true);
                activity.startActivityForResult(intent, 100);
            }
        });
    }

    /**
     * 短信设置参数检测
     */
    @Override
    public boolean check() {
        boolean isPass = true;
        // 发信人
        ArrayList<String> senders = contactEdt.getResults();
        // A null or empty result list fails with a toast; otherwise only the first entry is used.
        if (senders != null && senders.size() >= 1) {
            String sender = senders.get(0);
            // Hyphens are stripped before validation, e.g. 123-456 becomes 123456.
            if (sender.contains("-")){
                sender = sender.replaceAll("-", "");
            }
            String sederInputResult = checkSenderFormat(sender);
            // A non-null result is the error text to show; the entity is left unprepared and check
            // returns false.
            if (sederInputResult != null) {
                // sender format has problem
                FrameUtil.ShowNotification(activity, sederInputResult);
                isPass = false;
            } else {
                // 准备参数
                HashMap<String, Object> values = new HashMap<String, Object>();
                values.put("who", sender);

                String keyword = ((EditText) findViewById(R.id.comm_trigger_keyword)).getText().toString();
                // An empty keyword is left out of the map, so only the sender is saved.
                if (keyword != null && !keyword.equals(""))
                    values.put("keyword", keyword);

                // 准备
                triggerEntity.prepare(values);
            }
        } else {
            Toast.makeText(getContext(), "请选择联系人", Toast.LENGTH_LONG).show();
            isPass = false;
        }
        return isPass;
    }

    /**
     * @param sender
     * @return null if the format is true, else return error info
     */
    private String checkSenderFormat(String sender) {
        if (sender.equals(""))
            return "发信人不能为空";
        else {
            // Accepts either a plain number or a name followed by a number in parentheses. For
            // name(12345), the text between the first ( and the first ) is checked, and the ) must
            // end the trimmed string.
            if (AppUtils.checkPhoneFormat(sender))
                return null;
            else if (sender.contains("(") && sender.trim().endsWith(")") && sender.indexOf("(") < sender.indexOf(")")){
                String number = sender.substring(sender.indexOf("(") + 1, sender.indexOf(")"));
                if (AppUtils.checkPhoneFormat(number)){
                    return null;
                } else {
                    return "发信人格式不正确";
                }
            } else {
                return "发信人格式不正确";
            }
        }
    }

    /* 接收联系人数据 */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both the request and result codes must be 100; the whole bundle is forwarded, and the
        // handler reads ENTITY from it after a 100 ms delay.
        if (requestCode == 100 && resultCode == 100) {
            Bundle bundle = data.getExtras();
            if (bundle != null) {
                ArrayList<ContactEntity> values = bundle.getParcelableArrayList("ENTITY");
                if (values != null) {
                    Message msg = new Message();
                    msg.what = 200;
                    msg.setData(bundle);
                    myHandler.sendMessageDelayed(msg, 100);
                }
            }
        }
    }
}
