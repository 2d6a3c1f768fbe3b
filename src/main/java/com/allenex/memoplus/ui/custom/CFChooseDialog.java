/*
 * Shows a dialog with two tabbed single-choice lists and reports one pick to an OnClosedListener;
 * the lists hold nine traditional festivals and twenty-four solar terms. The constructor sets the
 * checked index of the list named by type. onCreate then builds both lists and their CFListAdapter
 * instances, and the tab buttons switch which list is shown and update type. Each list keeps its
 * own checked index and a parallel list of row buttons that the adapter's getView fills in, and a
 * pick in one list clears the other's index. Confirm, cancel, back and dialog cancellation all end
 * by calling the listener, so setOnClosedListener should be called before any of them can run.
 */
package com.allenex.memoplus.ui.custom;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.allenex.memoplus.R;

import java.util.ArrayList;

/**
 * 选择时节、节气的Diaog
 * <p/>
 */
public class CFChooseDialog extends BaseDialog {

    /**
     * Receives the outcome of the dialog. Set through setOnClosedListener, which returns this so
     * the call can be chained after the constructor.
     */
    private CFChooseDialog.OnClosedListener onClosedListener;

    //当前选择的传统节日
    private int fCheckedIndex = -1;
    //当前选择的二十四节气
    private int sCheckedIndex = -1;

    //传统节日
    private ArrayList<String> fItems;
    // 二十四节气
    private ArrayList<String> sItems;

    /**
     * Row buttons parallel to fItems, one slot per item. Each slot starts as null in onCreate and
     * is replaced by CFListAdapter.getView when its row is built, so a slot stays null until its
     * row is first drawn.
     */
    private ArrayList<Button> fCheckBoxs = new ArrayList<Button>();
    /**
     * Same role as fCheckBoxs, for sItems.
     */
    private ArrayList<Button> sCheckBoxs = new ArrayList<Button>();

    private ListView fListView;
    private ListView sListView;

    private View tabView;

    private CFListAdapter fListAdapter;
    private CFListAdapter sListAdapter;

    /**
     * Tab buttons: cfButtton shows the festival list and csButtton shows the solar-term list.
     */
    private Button cfButtton;
    private Button csButtton;

    // 当前tab所在位置，0代表传统节日，1代表二十四节气
    private int type;

    /**
     * selectedIndex goes to the checked index of the list chosen by type, so the dialog opens with
     * that row marked. Any type other than 0 or 1 leaves both indexes at -1, and onCreate still
     * opens such a dialog on the solar-term tab.
     */
    public CFChooseDialog(Context context, int selectedIndex, int type) {
        super(context);
        this.type = type;

        //当参数＝0表示传统节日
        if (type == 0) {
            fCheckedIndex = selectedIndex;
        } else
            //当参数＝1表示二十四节气
            if (type == 1) {
                sCheckedIndex = selectedIndex;
            }

        // Runs whenever the dialog is cancelled, including the cancel() calls in the button
        // handlers and in onBackPressed. It reports no selection: index -1, type -1, null text and
        // sure false.
        setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                onClosedListener.onClickedListener(-1, -1, null, false);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The no-title feature is requested before setContentView, as Android requires for window
        // features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.cf_dialog_layout);

        findViewById(R.id.year_check_dialog_confirm).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Rejects confirm when the shown tab's list has nothing checked or when either
                // index is past the end of its list. For example, type 1 with sCheckedIndex -1
                // shows the prompt and keeps the dialog open.
                if ((type == 0 && fCheckedIndex < 0)
                        || fCheckedIndex >= fItems.size()
                        || (type == 1 && sCheckedIndex < 0)
                        || sCheckedIndex >= sItems.size()
                        ) {
                    Toast.makeText(getContext(), "请选择", Toast.LENGTH_SHORT).show();
                } else {
                    if (onClosedListener != null) {
                        // Index and text come from the list of the tab now shown, and type is
                        // passed as the category.
                        onClosedListener.onClickedListener(type == 0 ? fCheckedIndex : sCheckedIndex,
                                type, type == 0 ? fItems.get(fCheckedIndex) : sItems.get(sCheckedIndex),
                                true);
                    }
                    cancel();
                }
            }
        });
        findViewById(R.id.year_check_dialog_cancel).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Cancel reports no selection and then closes.
                onClosedListener.onClickedListener(-1, -1, null, false);
                cancel();
            }
        });

        tabView = findViewById(R.id.tab_layout);
        fListView = (ListView) findViewById(R.id.cf_listview_f);

        // 传统节日
        fItems = new ArrayList<String>();
        fItems.add("春节");
        fItems.add("元宵");
        fItems.add("端午");
        fItems.add("七夕");
        fItems.add("中秋");
        fItems.add("重阳");
        fItems.add("腊八");
        fItems.add("小年");
        fItems.add("除夕");
        // One null slot per festival, so getView can store each row's button by position and the
        // click handler can look it up by position.
        for (int i = 0, j = fItems.size(); i < j; i++) {
            fCheckBoxs.add(null);
        }
        fListAdapter = new CFListAdapter(fItems, fCheckBoxs, 0/* 0代表传统节日 */);
        fListView.setAdapter(fListAdapter);

        fListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A click on a different row marks it and unmarks the previous one. A click on the
                // checked row unmarks it and leaves nothing chosen. For example, with row 2
                // checked, clicking row 5 marks 5 and clears 2; clicking row 5 again sets
                // fCheckedIndex to -1.
                if (fCheckedIndex != position) {
                    //根据确定键获取当前位置 并 将该位置的单选按钮置为选中
                    fCheckBoxs.get(position).setBackgroundResource(R.drawable.chk_checkbox_select);

                    // 将上个位置的单选按钮置为未选中
                    if (fCheckedIndex != -1
                            && fCheckBoxs.get(fCheckedIndex) != null) {
                        fCheckBoxs.get(fCheckedIndex).setBackgroundResource(R.drawable.chk_checkbox_null);
                    }
                    fCheckedIndex = position;

                    //如果二十四节气上的选择按钮存在选中 则二十四节气上的选中变成默认不选中
                    if (sCheckedIndex != -1) {
                        // getView reads sCheckedIndex when the rows are rebuilt, so after this
                        // reset they come out unmarked. This keeps at most one selection across
                        // both lists.
                        sListAdapter.notifyDataSetChanged();
                        sCheckedIndex = -1;
                    }
                } else {
                    fCheckBoxs.get(position).setBackgroundResource(R.drawable.chk_checkbox_null);
                    fCheckedIndex = -1;
                }
            }
        });

        sListView = (ListView) findViewById(R.id.cf_listview_s);

        // 二十四节气
        sItems = new ArrayList<String>();
        // The solar-term list holds the twelve principal terms first and then the twelve sectional
        // terms. Indexes 0 to 11 and 12 to 23 therefore name the two groups, and listener indexes
        // follow this order.
        String[] principleTerms = new String[]{"大寒", "雨水", "春分", "谷雨", "小满",
                "夏至", "大暑", "处暑", "秋分", "霜降", "小雪", "冬至"};
        String[] sectionalTerms = new String[]{"小寒", "立春", "惊蛰", "清明", "立夏",
                "芒种", "小暑", "立秋", "白露", "寒露", "立冬", "大雪"};

        for (int i = 0, j = principleTerms.length; i < j; i++) {
            sItems.add(principleTerms[i]);
        }
        for (int i = 0, j = sectionalTerms.length; i < j; i++) {
            sItems.add(sectionalTerms[i]);
        }
        for (int i = 0, j = sItems.size(); i < j; i++) {
            sCheckBoxs.add(null);
        }
        sListAdapter = new CFListAdapter(sItems, sCheckBoxs, 1/* 1代表二十四节气 */);
        sListView.setAdapter(sListAdapter);

        sListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Same toggle rules as the festival list, applied to sCheckedIndex. A pick here
                // clears any festival pick.
                if (sCheckedIndex != position) {
                    sCheckBoxs.get(position).setBackgroundResource(R.drawable.chk_checkbox_select);
                    if (sCheckedIndex != -1
                            && sCheckBoxs.get(sCheckedIndex) != null) {
                        sCheckBoxs.get(sCheckedIndex).setBackgroundResource(R.drawable.chk_checkbox_null);
                    }
                    sCheckedIndex = position;

                    //如果传统节日中有选中 则 传统节日中的选中状态还原为未选中
                    if (fCheckedIndex != -1) {
                        fListAdapter.notifyDataSetChanged();
                        fCheckedIndex = -1;
                    }
                } else {
                    sCheckBoxs.get(position).setBackgroundResource(R.drawable.chk_checkbox_null);
                    sCheckedIndex = -1;
                }
            }
        });
        cfButtton = (Button) findViewById(R.id.cf_f);
        // Switching tabs changes only visibility, type and tab styling. Both checked indexes are
        // kept, and confirm then checks the list that is now shown.
        cfButtton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                fListView.setVisibility(View.VISIBLE);
                sListView.setVisibility(View.GONE);
                // 当前tab所在位置，0代表传统节日，1代表二十四节气
                type = 0;
                //重置文字颜色和背景
                csButtton.setTextColor(getContext().getResources().getColor(R.color.btn_text));
                csButtton.setBackgroundResource(R.drawable.trigger_tab_right);
                //设置当前显示为传统节日时的文字颜色和背景
                cfButtton.setTextColor(getContext().getResources().getColor(R.drawable.white));
                cfButtton.setBackgroundResource(R.drawable.trigger_tab_left_click);

            }
        });

        csButtton = (Button) findViewById(R.id.cf_s);
        csButtton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                sListView.setVisibility(View.VISIBLE);
                fListView.setVisibility(View.GONE);
                // 当前tab所在位置，0代表传统节日，1代表二十四节气
                type = 1;
                //重置文字颜色和背景
                cfButtton.setTextColor(getContext().getResources().getColor(R.color.btn_text));
                cfButtton.setBackgroundResource(R.drawable.trigger_tab_left);
                //设置当前显示为二十四节气时的文字颜色和背景
                csButtton.setTextColor(getContext().getResources().getColor(R.drawable.white));
                csButtton.setBackgroundResource(R.drawable.trigger_tab_right_click);
            }
        });
        // The first tab shown follows the constructor's type, with the same styling the tab
        // buttons apply.
        if (type == 0) {
            fListView.setVisibility(View.VISIBLE);
            sListView.setVisibility(View.GONE);

            csButtton.setTextColor(getContext().getResources().getColor(R.color.btn_text));
            csButtton.setBackgroundResource(R.drawable.trigger_tab_right);

            cfButtton.setTextColor(getContext().getResources().getColor(R.drawable.white));
            cfButtton.setBackgroundResource(R.drawable.trigger_tab_left_click);
        } else {
            sListView.setVisibility(View.VISIBLE);
            fListView.setVisibility(View.GONE);

            cfButtton.setTextColor(getContext().getResources().getColor(R.color.btn_text));
            cfButtton.setBackgroundResource(R.drawable.trigger_tab_left);
            csButtton.setTextColor(getContext().getResources().getColor(R.drawable.white));
            csButtton.setBackgroundResource(R.drawable.trigger_tab_right_click);
        }
    }

    public CFChooseDialog setOnClosedListener(CFChooseDialog.OnClosedListener onClosedListener) {
        this.onClosedListener = onClosedListener;
        return this;
    }

    @Override
    public void onBackPressed() {
        // Back reports no selection before cancelling.
        onClosedListener.onClickedListener(-1, -1, null, false);

        cancel();
    }

    /**
     * Adapter over one of the two lists. type chooses whether fCheckedIndex or sCheckedIndex marks
     * a row, and checkBoxs is the outer class's parallel button list, which getView updates.
     */
    class CFListAdapter extends BaseAdapter {

        private ArrayList<String> list;
        private ArrayList<Button> checkBoxs;
        int type;

        public CFListAdapter(ArrayList<String> list, ArrayList<Button> checkBoxs, int type) {
            super();
            this.type = type;
            this.list = list;
            this.checkBoxs = checkBoxs;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Each call inflates a new row without reusing convertView. It then stores that row's
            // button into checkBoxs at the same position, so the click handlers can restyle it
            // directly.
            View view = LayoutInflater.from(getContext()).inflate(
                    R.layout.weekday_list_item, null);

            String content = list.get(position);
            ((TextView) view.findViewById(R.id.week_list_item_textview)).setText(content);
            checkBoxs.set(position, (Button) view.findViewById(R.id.week_list_item_checkbox));
            // A row is marked only when its position equals the checked index of this adapter's
            // list.
            checkBoxs.get(position).setBackgroundResource(
                    !(type == 0 ? fCheckedIndex == position : sCheckedIndex == position) ? R.drawable.chk_checkbox_null : R.drawable.chk_checkbox_select);
            return view;
        }

    }

    /**
     * Called with the index, category 0 or 1, the item text and whether the pick was confirmed.
     * Every close that is not a confirm sends -1, -1, null and false.
     */
    public interface OnClosedListener {
        /* index 时节的选择，
         * cfType 时节的类别：0，传统节日。1，二十四节气
         * 0，“春节”；1，“元宵”；2，“端午”；3，“七夕”；4，“中秋”；5，“重阳”；6，“腊八”；7，“小年” ；8，“除夕”
         * */
        public void onClickedListener(int index, int cfType, String cfStr, boolean sure);
    }
}
