/*
 * Lets the user search phone contacts and tick one or many, then returns the ticked entries to the
 * caller. onCreate shows a progress dialog and starts a worker thread that reads every phone row
 * into phoneMap and a parallel array of search strings, then posts message 100. Handling message
 * 100 builds the adapter and, 200 ms later via message 102, adds a floating letter overlay. Typing
 * posts message 200 with the matching indexes, while row clicks and menu items change checked
 * flags in phoneMap and keep count in step, with message 300 refreshing the button label. Confirm
 * returns every checked entry under "ENTITY" with result code 100, whatever the current filter.
 */
package com.allenex.memoplus.ui.activity;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.allenex.memoplus.R;
import com.allenex.memoplus.common.AppUtils;
import com.allenex.memoplus.entity.data.ContactEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ContactsSearchActivity extends SuperActivity implements AbsListView.OnScrollListener
{
    /**
     * 搜索框
     */
    private EditText autoTextView;

    /**
     * 联系人列表
     */
    private ListView phoneListView;

    /**
     * 选中联系人
     */
    private ArrayList<ContactEntity> contactList;

    /**
     * Keys into phoneMap, and indexes into contacts, for the rows currently listed. search()
     * builds a new list, which replaces this one when message 200 is handled.
     */
    private ArrayList<Integer> indexs;

    /**
     * Number of checked entries shown on the confirm button. It is seeded from preselected
     * contacts during loading, recomputed by the menu items and adjusted by row clicks.
     */
    private int count;

    /**
     * 联系人列表
     */
    private String[] contacts;

    // -------------------字母分类
    private Map<Integer, ContactEntity> phoneMap;

    /**
     * Floating TextView added straight to the WindowManager in message 102. It shows the first
     * letter of the top visible row while scrolling.
     */
    private TextView mDialogText;

    /**
     * True while the overlay is visible. removeWindow clears it after the hide delay.
     */
    private boolean mShowing;

    /**
     * Set in message 102 once the overlay exists, so onScroll does nothing before then.
     */
    private boolean mReady;

    /**
     * Ensures removeView runs once: back() and onDestroy both check or clear it.
     */
    private boolean mOverlayAdded;

    /**
     * First letter from the previous onScroll call. The overlay is only reshown when the letter
     * changes.
     */
    private char mPrevLetter;

    /**
     * Posted with a delay on each scroll to hide the overlay. It is removed and reposted so that
     * only the latest scroll's timer fires.
     */
    private RemoveWindow mRemoveWindow = new RemoveWindow();

    private ContactsSearchAdapter adapter;

    private boolean isSingle = false;

    private Button confirmButton;

    /**
     * phoneMap key of the row checked in single mode. Integer.MAX_VALUE means none yet, so there
     * is nothing to uncheck.
     */
    private int lastCheckedPosition = Integer.MAX_VALUE;

    /**
     * Message codes: 100 means loading finished, 200 carries search results, 102 creates the
     * overlay, and 300 refreshes the count label.
     */
    Handler myHandler = new Handler()
    {
        public void handleMessage(android.os.Message msg)
        {
            // Messages that arrive once isInterrupt() is true are dropped, so nothing touches
            // views of a finished activity.
            if (isInterrupt())
            {
                AppUtils.log(8, "MemoPlus", "Activity already finished, handler process interrupt!");
                return;
            }
            switch (msg.what)
            {
                case 100 :
                    // indexs is null when the cursor was null or empty, because the worker only
                    // creates it for at least one row.
                    if (indexs == null || indexs.size() < 1)
                    {
                        showToast("未找到可用的联系人");
                        cancelProgressDialog();
                        finish();
                    }
                    else
                    {
                        adapter = new ContactsSearchAdapter(indexs);
                        phoneListView.setAdapter(adapter);
                        confirmButton.setText("确定(" + count + ")");

                        // The 200 ms delay lets the list be laid out before the overlay window and
                        // search box are enabled.
                        myHandler.sendEmptyMessageDelayed(102, 200);
                        cancelProgressDialog();
                    }
                    break;
                case 200 :
                {
                    // msg.obj is the ArrayList<Integer> built by search(). It replaces indexs, so
                    // the onScroll lookups and the next adapter use the filtered keys.
                    indexs = (ArrayList<Integer>) msg.obj;
                    adapter = new ContactsSearchAdapter(indexs);
                    phoneListView.setAdapter(adapter);
                }
                    break;
                case 102 :
                    // The search box only becomes usable here, after contacts and phoneMap exist.
                    autoTextView.setFocusable(true);
                    autoTextView.setClickable(true);
                    mDialogText = (TextView) getLayoutInflater().inflate(R.layout.list_position, null);
                    mDialogText.setVisibility(View.INVISIBLE);
                    mReady = true;
                    // The overlay is flagged not focusable and not touchable, so key and touch
                    // input pass to the activity underneath.
                    WindowManager.LayoutParams lp = new WindowManager.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                        PixelFormat.TRANSLUCENT);
                    WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
                    windowManager.addView(mDialogText, lp);
                    mOverlayAdded = true;
                    break;
                case 300 :
                    confirmButton.setText("确定(" + count + ")");
                    break;

            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contact_search);
        showProgressDialog("载入联系人中,请稍候...");
        // Contacts to preselect. Matching during loading uses ContactEntity.equals through
        // contains().
        contactList = this.getIntent().getParcelableArrayListExtra("ENTITY");
        if (contactList == null)
        {
            contactList = new ArrayList<ContactEntity>();
        }
        autoTextView = (EditText) this.findViewById(R.id.auto_textview);
        autoTextView.addTextChangedListener(new SearchTextWatcher());
        // Kept non-clickable until message 102 enables it after loading.
        autoTextView.setClickable(false);
        phoneListView = (ListView) this.findViewById(R.id.contacts_sms_listview);
        phoneListView.setOnScrollListener(this);
        // Returning false hides the keyboard but still lets the list handle the touch for
        // scrolling and row clicks.
        phoneListView.setOnTouchListener(new View.OnTouchListener()
        {

            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                AppUtils.hideInputWindow(ContactsSearchActivity.this, autoTextView);
                return false;
            }
        });
        isSingle = this.getIntent().getBooleanExtra("IS_SINGLE", false);
        initPhoneConstact();

        confirmButton = (Button) this.findViewById(R.id.contacts_comfirm);
        confirmButton.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent();
                ArrayList<ContactEntity> selecteds = new ArrayList<ContactEntity>();
                // Scans all of phoneMap, not just the filtered rows, so checked contacts hidden by
                // the search are returned too. The order follows HashMap iteration.
                for (int i : phoneMap.keySet())
                {
                    if (phoneMap.get(i).checked)
                    {
                        selecteds.add(phoneMap.get(i));
                    }
                }
                Bundle bundle = new Bundle();
                bundle.putParcelableArrayList("ENTITY", selecteds);
                intent.putExtras(bundle);
                // Custom result code 100, which the caller must match.
                ContactsSearchActivity.this.setResult(100, intent);
                ContactsSearchActivity.this.back();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // 创建菜单
        menu.add(Menu.FIRST, Menu.FIRST, Menu.FIRST, "全选").setIcon(R.drawable.menu_mark_all);
        menu.add(Menu.FIRST, Menu.FIRST + 1, Menu.FIRST + 1, "反选").setIcon(R.drawable.menu_unmark_all);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == Menu.FIRST)
        {
            // Checks every contact, including hidden ones. With 40 contacts, count becomes 40.
            this.count = 0;
            for (ContactEntity entity : phoneMap.values())
            {
                entity.setChecked(true);
                count++;
            }
            adapter.notifyDataSetChanged();
            myHandler.sendEmptyMessage(300);
            return true;
        }
        else if (item.getItemId() == Menu.FIRST + 1)
        {
            // Inverts every flag and recounts. With 40 contacts and 3 checked, count becomes 37.
            this.count = 0;
            for (ContactEntity entity : phoneMap.values())
            {
                entity.setChecked(!entity.checked);
                if (entity.checked)
                {
                    count++;
                }
            }
            adapter.notifyDataSetChanged();
            myHandler.sendEmptyMessage(300);
            return true;
        }

        return true;
    }

    /**
     * Runs on the UI thread from afterTextChanged. It does a case-insensitive substring test
     * against each contact's name, number and pinyin string. An empty query matches every row,
     * because contains("") is true.
     */
    private void search(String search)
    {
        ArrayList<Integer> result = new ArrayList<Integer>();
        for (int i = 0, len = contacts.length; i < len; i++)
        {
            if (contacts[i].toLowerCase().contains(search.toLowerCase()))
            {
                result.add(i);
            }
        }
        myHandler.obtainMessage(200, result).sendToTarget();
    }

    private void initPhoneConstact()
    {
        new Thread(new Runnable()
        {

            @Override
            public void run()
            {
                // Runs off the UI thread. The selection " 0==0" keeps all rows, sorted by display
                // name.
                Cursor cursor = ContactsSearchActivity.this.getContentResolver().query(
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    new String[] {ContactsContract.CommonDataKinds.Phone._ID,
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER,
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.Contacts.PHOTO_ID}, " 0==0",
                    null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " COLLATE LOCALIZED ASC ");

                if (cursor != null && cursor.moveToFirst())
                {
                    ContactEntity entity = null;
                    int i = 0;
                    StringBuilder sb;
                    // Sized to the row count. The counter i is the shared key: contacts[i],
                    // phoneMap key i and the value i in indexs all refer to the same row.
                    contacts = new String[cursor.getCount()];
                    phoneMap = new HashMap<Integer, ContactEntity>();
                    indexs = new ArrayList<Integer>();
                    do
                    {
                        entity = new ContactEntity();
                        sb = new StringBuilder();
                        String name = cursor.getString(1);
                        String phone = cursor.getString(2);
                        entity.name = name;
                        entity.number = phone;

                        // Depends on ContactEntity.equals comparing the name and number set just
                        // above.
                        if (contactList.contains(entity))
                        {
                            entity.setChecked(true);
                            // If several preselected rows match in single mode, the last one read
                            // becomes lastCheckedPosition. count still counts all of them.
                            if (isSingle)
                            {
                                lastCheckedPosition = i;
                            }
                            count++;
                        }
                        phoneMap.put(i, entity);
                        indexs.add(i);
                        // Builds "name number pinyin1 pinyin2 ". For example, name "Li", number
                        // "123" and no pinyin give "Li 123 ".
                        sb.append(name).append(" ").append(phone).append(" ");

                        ArrayList<String> pinyins = AppUtils.getChinesePinyinList(name);
                        if (pinyins != null && pinyins.size() > 0)
                        {
                            for (int index = 0, length = pinyins.size(); index < length; index++)
                            {
                                sb.append(pinyins.get(index)).append(" ");
                            }
                        }
                        contacts[i++] = sb.toString();
                    } while (cursor.moveToNext());
                }
                if (cursor != null)
                {
                    cursor.close();
                }
                // Sent even when no rows were read. Message 100 then reports the empty list and
                // closes the screen.
                myHandler.sendEmptyMessage(100);
            }
        }).start();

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
        // Removes the overlay and clears mOverlayAdded, so onDestroy does not try to remove it a
        // second time.
        if (mDialogText != null)
        {
            WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
            windowManager.removeView(mDialogText);
            mOverlayAdded = false;
        }
        this.finish();
    }

    @Override
    public void onDestroy()
    {
        // Covers exits that skip back(). The overlay was added to the WindowManager directly, so
        // it has to be removed by hand.
        if (mOverlayAdded)
        {
            WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
            windowManager.removeView(mDialogText);
            mOverlayAdded = false;
        }
        super.onDestroy();
    }

    static class ItemHolder
    {
        TextView nameTextView, numberTextView;

        CheckBox checkBox;
    }

    class ContactsSearchAdapter extends BaseAdapter
    {

        private ArrayList<Integer> indexs;

        private Map<Integer, ItemHolder> holders;

        public ContactsSearchAdapter(ArrayList<Integer> indexs)
        {
            this.indexs = indexs;
            holders = new HashMap<Integer, ContactsSearchActivity.ItemHolder>();
        }

        @Override
        public int getCount()
        {
            return indexs.size();
        }

        @Override
        public Object getItem(int position)
        {
            return indexs.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            final ItemHolder holder1;
            if (convertView == null)
            {
                convertView = getLayoutInflater().inflate(R.layout.contacts_listview_item, null);
                holder1 = new ItemHolder();
                holder1.checkBox = (CheckBox) convertView.findViewById(R.id.contacts_listview_item_check);
                holder1.nameTextView = (TextView) convertView.findViewById(R.id.contacts_listview_item_name);
                holder1.numberTextView = (TextView) convertView.findViewById(R.id.contacts_listview_item_number);
                convertView.setTag(holder1);
                holders.put(position, holder1);
            }
            else
            {
                holder1 = (ItemHolder) convertView.getTag();
            }
            // Maps the list position to a phoneMap key, because filtered lists skip keys. For
            // example, position 0 may be key 7.
            ContactEntity entity = phoneMap.get(indexs.get(position));
            holder1.checkBox.setChecked(entity.checked);
            holder1.nameTextView.setText(entity.name);
            holder1.numberTextView.setText(entity.number);

            // Rebound on every bind, so the listener captures this row's position and holder even
            // when the view is recycled.
            convertView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (!isSingle)
                    {
                        // Toggles the row and updates count before message 300 is handled, so the
                        // label shows the new total.
                        boolean checked = !holder1.checkBox.isChecked();
                        count += (checked ? 1 : -1);
                        myHandler.sendEmptyMessage(300);
                        holder1.checkBox.setChecked(checked);
                        phoneMap.get(indexs.get(position)).checked = checked;
                    }
                    else
                    {
                        // Single mode always checks the clicked row and sets count to 1. The
                        // earlier choice is unchecked just below.
                        ContactsSearchActivity.this.count = 1;
                        myHandler.sendEmptyMessage(300);
                        holder1.checkBox.setChecked(true);
                        phoneMap.get(indexs.get(position)).checked = true;
                        // For example, if key 5 was checked and key 9 is clicked, key 5 is
                        // unchecked. Clicking key 9 again leaves it checked.
                        if (Integer.MAX_VALUE != lastCheckedPosition && lastCheckedPosition != indexs.get(position))
                        {
                            AppUtils.log(Log.VERBOSE, "TEST", "Modify last checked!" + lastCheckedPosition);
                            phoneMap.get(lastCheckedPosition).checked = false;
                        }
                        lastCheckedPosition = indexs.get(position);
                        // Redraws the list so the earlier row's checkbox shows it is now
                        // unchecked.
                        ContactsSearchAdapter.this.notifyDataSetChanged();
                    }
                }
            });
            return convertView;
        }

    }

    /**
     * Posted on myHandler so the overlay is hidden on the UI thread after the scroll delay.
     */
    private final class RemoveWindow implements Runnable
    {
        public void run()
        {
            removeWindow();
        }
    }

    private void removeWindow()
    {
        if (mShowing)
        {
            mShowing = false;
            mDialogText.setVisibility(View.INVISIBLE);
        }
    }

    class SearchTextWatcher implements TextWatcher
    {

        /**
         * Every edit reruns the full search over contacts.
         */
        @Override
        public void afterTextChanged(Editable s)
        {
            search(s.toString());
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
        }

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
    {
        if (mReady && indexs != null && indexs.size() > 0)
        {
            // Takes the first character of the top visible row's name through the
            // indexs-to-phoneMap key mapping.
            char firstLetter = phoneMap.get(indexs.get(firstVisibleItem)).name.charAt(0);
            if (!mShowing && firstLetter != mPrevLetter)
            {
                mShowing = true;
                mDialogText.setVisibility(View.VISIBLE);
            }
            mDialogText.setText(((Character) firstLetter).toString());
            // Restarts the 3000 ms hide timer, so the overlay stays up during continuous scrolling
            // and disappears 3 s after the last scroll event.
            myHandler.removeCallbacks(mRemoveWindow);
            myHandler.postDelayed(mRemoveWindow, 3000);
            mPrevLetter = firstLetter;
        }
    }

    /**
     * Scroll state changes need no handling, because onScroll alone drives the overlay.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState)
    {

    }
}
