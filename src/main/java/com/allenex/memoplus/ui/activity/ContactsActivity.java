/*
 * Lists the device's phone numbers or email addresses for the user to pick from and returns the
 * picks to the caller. onCreate reads the "type" and "single" extras, then initPhoneConstact
 * queries the contacts provider into a cursor that ContactsAdapter shows, together with an empty
 * list and the single flag. The confirm button returns that same list instance under RETENT_PARAM
 * with result code 10. Cancel and the back key finish without setting a result. The cursor stays
 * open for the adapter's lifetime and is closed in onDestroy.
 */
package com.allenex.memoplus.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import com.allenex.memoplus.R;
import com.allenex.memoplus.entity.data.ContactEntity;
import com.allenex.memoplus.ui.adapter.ContactsAdapter;
import com.mobclick.android.MobclickAgent;

import java.util.ArrayList;

public class ContactsActivity extends Activity
{
    private ListView listView;

    private Cursor cursor;

    private ContactsAdapter adapter;

    /**
     * 0 or 2 selects phone numbers and 1 selects emails. Any other value leaves cursor null, and
     * the adapter gets null.
     */
    private int type = 0;

    /**
     * Not read here; it is only handed to ContactsAdapter.
     */
    private boolean single;

    /**
     * Bundle key for the returned list. Callers read the result with this same key.
     */
    public static String RETENT_PARAM = "CONTACTS";

    /**
     * The same instance is given to the adapter and later put in the result, so whatever the
     * adapter adds to it is what the caller receives.
     */
    private ArrayList<ContactEntity> list;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contacts_list);

        type = this.getIntent().getIntExtra("type", 0);
        single = this.getIntent().getBooleanExtra("single", false);
        initView();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Paired with MobclickAgent.onPause in onPause, so each visible period is reported as a
        // session.
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy()
    {
        // Null when type matched no branch or the provider returned no cursor.
        if (cursor != null)
        {
            cursor.close();
        }
        super.onDestroy();
    }

    private void initView()
    {
        initPhoneConstact();

        this.findViewById(R.id.contacts_comfirm).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putParcelableArrayList(RETENT_PARAM, list);
                intent.putExtras(bundle);
                // Custom result code 10, not RESULT_OK, so the caller must test for 10.
                ContactsActivity.this.setResult(10, intent);
                ContactsActivity.this.back();
            }
        });

        this.findViewById(R.id.contacts_cancel).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ContactsActivity.this.back();
            }
        });
    }

    private void initPhoneConstact()
    {
        // Build.VERSION.SDK is a string. If parsing fails, 6 is kept, which selects the
        // ContactsContract branch below.
        int sdkVersion = 6;
        try
        {
            sdkVersion = Integer.parseInt(Build.VERSION.SDK);
        }
        catch (Exception e)
        {
        }

        if (type == 0 || type == 2)
        {
            // 选择电话或者短信联系人
            if (sdkVersion > 4)
            {
                // API 5 and above. The selection is written so that, once the provider wraps it in
                // parentheses, it reads WHERE (0==0) GROUP BY (number), so a number stored twice
                // shows once. Rows are sorted by display name with localized collation.
                cursor = this.getContentResolver().query(Uri.parse("content://com.android.contacts/data/phones"),
                    new String[] {ContactsContract.CommonDataKinds.Phone._ID,
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER},
                    " 0==0) GROUP BY  ( " + ContactsContract.CommonDataKinds.Phone.NUMBER, null,
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
            }
            else
            {
                // API 4 and below use the older Contacts.Phones table with the same grouping trick
                // and sort.
                cursor = this.getContentResolver().query(android.provider.Contacts.Phones.CONTENT_URI, new String[] {
                    android.provider.Contacts.Phones._ID, android.provider.Contacts.Phones.DISPLAY_NAME,
                    android.provider.Contacts.Phones.NUMBER}, " 0==0) GROUP BY  ( "
                    + android.provider.Contacts.Phones.NUMBER, null, android.provider.Contacts.Phones.DISPLAY_NAME
                    + " COLLATE LOCALIZED ASC");
            }
        }
        else if (type == 1)
        {
            // 选择邮件联系人
            if (sdkVersion > 4)
            {
                // Email variant: groups by DATA1, the address column, so an address shared by
                // several rows appears once.
                cursor = this.getContentResolver().query(Uri.parse("content://com.android.contacts/data/emails"),
                    new String[] {ContactsContract.CommonDataKinds.Email._ID,
                    ContactsContract.CommonDataKinds.Email.DISPLAY_NAME, ContactsContract.CommonDataKinds.Email.DATA1},
                    " 0==0) GROUP BY  ( " + ContactsContract.CommonDataKinds.Email.DATA1, null,
                    ContactsContract.CommonDataKinds.Email.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
            }
            else
            {
                // Legacy email path through Contacts.ContactMethods, grouped by its DATA column.
                cursor = this.getContentResolver().query(android.provider.Contacts.ContactMethods.CONTENT_URI,
                    new String[] {android.provider.BaseColumns._ID,
                    android.provider.Contacts.ContactMethods.DISPLAY_NAME,
                    android.provider.Contacts.ContactMethods.DATA}, " 0==0) GROUP BY  ( "
                    + android.provider.Contacts.ContactMethods.DATA, null,
                    android.provider.Contacts.ContactMethods.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
            }

        }

        listView = (ListView) this.findViewById(R.id.contacts_sms_listview);

        list = new ArrayList<ContactEntity>();
        // The adapter owns the cursor rows and fills list, and single is passed through to it.
        adapter = new ContactsAdapter(this, cursor, list, single);

        listView.setAdapter(adapter);
    }

    /**
     * 按键处理
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {

        switch (keyCode)
        {
            case KeyEvent.KEYCODE_BACK :
                // finish() runs here, and the key still goes to super afterwards.
                back();
                break;
        }

        return super.onKeyUp(keyCode, event);
    }

    /**
     * 返回
     */
    private void back()
    {
        this.finish();
    }

}
