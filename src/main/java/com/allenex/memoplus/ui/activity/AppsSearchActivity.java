/*
 * Lets the user pick installed non-system launcher apps from a list and returns the picks to the
 * caller. A worker thread started from onCreate queries launcher activities and splits them into
 * apps whose process is running and the rest. It builds parallel lists infos, names and isChecked,
 * with a null header entry before each section, then posts messages to myHandler, which attaches
 * the adapter, sets the confirm label and later enables the search box. dataIds maps each visible
 * row to an index into those parallel lists, so a search rewrites only dataIds. Apps passed in
 * under the "APPS" extra start checked, and confirm returns every checked entry under the same key
 * with result code 100.
 */
package com.allenex.memoplus.ui.activity;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.allenex.memoplus.R;
import com.allenex.memoplus.common.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class AppsSearchActivity extends SuperActivity {

    private boolean single;
    private EditText autoTextView;
    private ListView listView;
    /**
     * Launcher activities after initApps: a null header, then the running apps, a second null
     * header, then the rest; its indexes are shared with names and isChecked.
     */
    private List<ResolveInfo> infos;
    private PackageManager manager;
    /**
     * Lowercased labels parallel to infos, with null at each header index.
     */
    private ArrayList<String> names = new ArrayList<String>();
    /**
     * Indexes into infos for the rows now shown; an adapter position is a position in this list,
     * not in infos.
     */
    private ArrayList<Integer> dataIds = new ArrayList<Integer>();
    /**
     * Checked state parallel to infos, keyed by info index rather than row, so a selection
     * survives a new search.
     */
    private List<Boolean> isChecked;
    private Button confirmButton;
    private AppsSearchAdapter adapter;
    private boolean mShowing;
    private boolean mReady;
    private TextView mDialogText;
    /**
     * Number of checked apps shown on the confirm button; raised for each prechecked app and
     * changed on each toggle.
     */
    private int count;

    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        setContentView(R.layout.app_search);
        // The progress dialog stays up until message 101 or 200 cancels it.
        showProgressDialog("载入程序信息中，请稍候...");
        //获取PackageManager
        manager = this.getPackageManager();
        autoTextView = (EditText) findViewById(R.id.auto_textview);
        autoTextView.addTextChangedListener(new SearchTextWatcher());
        // Message 102 makes the search box clickable once loading is done.
        autoTextView.setClickable(false);
        listView = (ListView) findViewById(R.id.listview);
        // Returning false lets the list still scroll and deliver row clicks after the keyboard is
        // hidden.
        listView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                AppUtils.hideInputWindow(AppsSearchActivity.this, autoTextView);
                return false;
            }
        });
        // Returns at once; the lists are filled on a worker thread and the UI is updated through
        // myHandler.
        initApps();
        confirmButton = (Button) findViewById(R.id.confirm);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent();
                ArrayList<ResolveInfo> resultInfos = new ArrayList<ResolveInfo>();
                // Walks isChecked rather than dataIds, so checked apps hidden by the current
                // search are still returned; header indexes stay false because only app rows get a
                // click listener.
                int j = isChecked.size();
                for (int i = 0; i < j; i++) {
                    if (isChecked.get(i)) {
                        resultInfos.add(infos.get(i));
                    }
                }
                Bundle bundle = new Bundle();
                bundle.putParcelableArrayList("APPS", resultInfos);
                intent.putExtras(bundle);
                // back() removes the overlay view before finishing.
                setResult(100, intent);
                back();
            }
        });
    }

    /**
     * Reruns the search after each edit; the other two callbacks do nothing.
     */
    class SearchTextWatcher implements TextWatcher {
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {

        }

        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {

        }

        public void afterTextChanged(Editable s) {
            search(s.toString().toLowerCase());
        }
    }


    /**
     * query is already lowercased and names are stored lowercased, so matching ignores case.
     * Header rows have null names, so search results never include them, even for an empty query.
     */
    private void search(final String query) {
        if (dataIds != null) {
            dataIds.clear();
        } else {
            dataIds = new ArrayList<Integer>();
        }

        int j = names.size();
        for (int i = 0; i < j; i++) {
            // Example: names [null, "maps", "mail", null, "notes"] with query "ma" gives dataIds
            // [1, 2]; an empty query gives [1, 2, 4].
            if (names.get(i) != null && names.get(i).contains(query)) {
                dataIds.add(i);
            }
        }
        // The adapter reads dataIds directly, so message 200 only has to notify it of the change.
        myHandler.sendEmptyMessage(200);
    }

    private void initApps() {
        new Thread(new Runnable() {

            public void run() {
                //已选中应用的进程名
                ArrayList<String> existPackage = null;
                // Collects the process names of the apps the caller passed in, so matching apps
                // start checked; matching is by process name, so every launcher entry sharing that
                // process is prechecked.
                if (getIntent().getExtras() != null && getIntent().getExtras().getParcelableArrayList("APPS") != null) {
                    ArrayList<ResolveInfo> infos = getIntent().getExtras().getParcelableArrayList("APPS");
                    existPackage = new ArrayList<String>();
                    for (ResolveInfo i : infos) {
                        existPackage.add(i.activityInfo.processName);
                    }
                }
                Intent intent = new Intent(Intent.ACTION_MAIN, null);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                // Assigns the activity's infos field; the infos list above is a local that exists
                // only inside the preselection block.
                infos = manager.queryIntentActivities(intent, 0);
                ArrayList<ResolveInfo> infosTemp = new ArrayList<ResolveInfo>();
                for (ResolveInfo i : infos) {
                    // FLAG_SYSTEM is a single bit, so the masked value is 0 for non-system apps,
                    // which are kept, and system apps are dropped.
                    if ((i.activityInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) <= 0) {
                        infosTemp.add(i);
                    }
                }
                // The filtered entries are copied back into the same list object.
                infos.clear();
                infos.addAll(infosTemp);
                infosTemp.clear();


                ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
                List<ActivityManager.RunningAppProcessInfo> runningAppInfoLst = activityManager.getRunningAppProcesses();

                ArrayList<String> runInfo = new ArrayList<String>();
                for (ActivityManager.RunningAppProcessInfo runningAppProcessInfo : runningAppInfoLst) {
                    runInfo.add(runningAppProcessInfo.processName);
                }

                ArrayList<ResolveInfo> runResolveInfos = new ArrayList<ResolveInfo>();
                ArrayList<ResolveInfo> unRunResolveInfos = new ArrayList<ResolveInfo>();

                for (ResolveInfo info : infos) {
                    // An app counts as running when its activity's process name is among the
                    // running process names.
                    if (runInfo.contains(info.activityInfo.processName)) {
                        runResolveInfos.add(info);
                    } else {
                        //未运行的
                        unRunResolveInfos.add(info);
                    }
                }

                dataIds.clear();
                dataIds = new ArrayList<Integer>();
                // infos is emptied and rebuilt from the two sections below, so its indexes line up
                // with names and isChecked.
                infos.clear();
                isChecked = new ArrayList<Boolean>();
                isChecked.add(false);
                isChecked = new ArrayList<Boolean>();

                // The first header and section are added only when some app is running; the second
                // header is always added.
                if (runResolveInfos.size() > 0) {
                    // Each dataIds entry equals its own position, so the first view shows every
                    // row and both headers. Example: 2 running and 3 other apps give infos [null,
                    // R1, R2, null, U1, U2, U3] and dataIds [0..6].
                    dataIds.add(dataIds.size());
                    infos.add(null);
                    names.add(null);
                    isChecked.add(false);
                    infos.addAll(runResolveInfos);
                    //记录应用名称
                    for (ResolveInfo info : runResolveInfos) {
                        names.add(info.activityInfo.loadLabel(manager).toString().toLowerCase());
                        dataIds.add(dataIds.size());
                        // Prechecked apps raise count so the confirm label starts with the number
                        // already selected.
                        if (existPackage != null && existPackage.contains(info.activityInfo.processName)) {
                            isChecked.add(true);
                            count++;
                        } else {
                            isChecked.add(false);
                        }
                    }
                }

                infos.add(null);
                names.add(null);
                isChecked.add(false);
                dataIds.add(dataIds.size());
                infos.addAll(unRunResolveInfos);
                for (ResolveInfo info : unRunResolveInfos) {
                    names.add(info.activityInfo.loadLabel(manager).toString().toLowerCase());
                    dataIds.add(dataIds.size());
                    if (existPackage != null && existPackage.contains(info.activityInfo.processName)) {
                        isChecked.add(true);
                        count++;
                    } else {
                        isChecked.add(false);
                    }
                }
                // One Handler delivers these in sending order on the main thread: 100 attaches an
                // adapter, then 101 checks for rows, shows the count and schedules 102.
                myHandler.sendEmptyMessage(100);
                myHandler.sendEmptyMessage(101);
                runResolveInfos.clear();
                unRunResolveInfos.clear();
            }
        }).start();
    }


    /**
     * Holds the views of one app row so a reused row skips the findViewById lookups.
     */
    static class ViewHolder {
        public CheckBox checkBox;
        public TextView textView;
        public ImageView img;
    }

    class AppsSearchAdapter extends BaseAdapter {

        public int getCount() {
            return dataIds.size();
        }

        /**
         * Returns the info index, not the ResolveInfo.
         */
        public Object getItem(int arg0) {
            return dataIds.get(arg0);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(final int position, View convertView, ViewGroup parent) {
            // Translates the row position to an info index; a null entry marks a section header.
            final ResolveInfo info = infos.get(dataIds.get(position));
            if (info == null) {
                // Header rows are inflated on each bind and get no holder and no click listener.
                convertView = LayoutInflater.from(AppsSearchActivity.this).inflate(R.layout.phone_app_item_title, null);
                // Index 0 holds the first header and gets the running title (运行中); any other
                // header gets the not-running title (未运行).
                if (dataIds.get(position) == 0) {
                    ((TextView) convertView.findViewById(R.id.title)).setText("运行中");
                } else {
                    ((TextView) convertView.findViewById(R.id.title)).setText("未运行");
                }
            } else {
                final ViewHolder holder;
                // A new row and holder are built when there is no view to reuse or the reused view
                // carries no holder tag, as with a header view.
                if (convertView == null || convertView.getTag() == null) {
                    convertView = LayoutInflater.from(AppsSearchActivity.this).inflate(R.layout.phone_app_item, null);
                    holder = new ViewHolder();
                    holder.img = (ImageView) convertView.findViewById(R.id.item_img);
                    holder.textView = (TextView) convertView.findViewById(R.id.item_name);
                    holder.checkBox = (CheckBox) convertView.findViewById(R.id.check);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }
                // Icon and label are loaded from the PackageManager on each bind.
                holder.img.setImageDrawable(info.loadIcon(manager));//载入应用图标

                // The listener is replaced on each bind, so it toggles the app at this row's
                // current position; count and the button label change before the flag flips.
                convertView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        if (isChecked.get(dataIds.get(position))) {
                            count--;
                            confirmButton.setText("确定(" + count + ")");
                            holder.checkBox.setChecked(false);
                        } else {
                            count++;
                            confirmButton.setText("确定(" + count + ")");
                            holder.checkBox.setChecked(true);
                        }
                        // Flips the state at the info index, so the same app stays checked in any
                        // later search result.
                        isChecked.set(dataIds.get(position), !isChecked.get(dataIds.get(position)));
                    }
                });

                // Sets the checkbox from isChecked, since a reused row may still show another
                // app's state.
                if (!isChecked.get(dataIds.get(position))) {
                    holder.checkBox.setChecked(false);
                } else {
                    holder.checkBox.setChecked(true);
                }
                holder.textView.setText(info.loadLabel(manager));
            }
            return convertView;
        }

    }

    /**
     * Created with the activity on the main thread; the worker thread and search() post their
     * updates here.
     */
    Handler myHandler = new Handler() {
        public void handleMessage(Message msg) {
            // Drops messages that arrive after the activity has finished, so they do not touch its
            // views.
            if (isInterrupt()) {
                AppUtils.log(8, "MemoPlus", "Activity already finished, handler process interrupt!");
                return;
            }
            switch (msg.what) {
                // Sent from the worker thread once every section is built; the adapter has
                // to exist before message 200 refreshes it.
                case 100:
                    adapter = new AppsSearchAdapter();
                    listView.setAdapter(adapter);
                    break;
                case 101:
                    // The picker closes with a "no matching program" toast (未找到匹配的程序) only when no
                    // row was built.
                    if (dataIds == null || dataIds.size() < 1) {
                        showToast("未找到匹配的程序");
                        cancelProgressDialog();
                        finish();
                        break;
                    }
                    adapter = new AppsSearchAdapter();
                    listView.setAdapter(adapter);
                    confirmButton.setText("确定(" + count + ")");
                    // The search box and the overlay are set up 200 ms after the list is shown.
                    myHandler.sendEmptyMessageDelayed(102, 200);
                    cancelProgressDialog();
                    break;
                case 102:
                    autoTextView.setFocusable(true);
                    autoTextView.setClickable(true);
                    // The overlay is invisible and added to the window as non-focusable and
                    // non-touchable, so it takes no input; back() or onDestroy must remove it.
                    mDialogText = (TextView) getLayoutInflater().inflate(R.layout.list_position, null);
                    mDialogText.setVisibility(View.INVISIBLE);
                    mReady = true;
                    WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                            WindowManager.LayoutParams.TYPE_APPLICATION,
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                            PixelFormat.TRANSLUCENT);
                    WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                    wm.addView(mDialogText, lp);

                    break;
                // Refreshes the list after a search; it needs the adapter created by message 100
                // or 101.
                case 200:
                    cancelProgressDialog();
                    adapter.notifyDataSetChanged();
                    break;
                case 201:
                    adapter = new AppsSearchAdapter();
                    listView.setAdapter(adapter);
                    break;
                case 300:
                    confirmButton.setText("确定(" + count + ")");
                    break;
            }
        }

    };

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // back() runs first, then super.onKeyUp still handles the key.
            case KeyEvent.KEYCODE_BACK:
                back();
                break;
            default:
                break;
        }
        return super.onKeyUp(keyCode, event);
    }

    private void back() {
        // Nulling the field after removal keeps onDestroy from removing the same view again.
        if (mDialogText != null) {
            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            wm.removeView(mDialogText);
            mDialogText = null;
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        // The overlay was added to the WindowManager directly, not to the layout, so it is removed
        // here when back() has not already done so.
        if (mDialogText != null) {
            ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).removeView(mDialogText);
            mDialogText = null;
        }
        super.onDestroy();
    }


}
