/*
 * Lists one page of location search results, each row marked with a letter image, and reports the
 * user's choice by broadcasting a "LOCATION_SELECTED" intent before finishing. Picking a row sends
 * ACTION MSG_POI_INFO with that PoiEntity. The footer buttons send ACTION MSG_POI_PAGE with the
 * neighbouring page index. Page count, current page, search key and results all come from the
 * starting intent's extras.
 */
package com.allenex.memoplus.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.allenex.memoplus.R;
import com.allenex.memoplus.common.AppUtils;
import com.allenex.memoplus.common.FrameUtil;
import com.allenex.memoplus.entity.data.PoiEntity;

import java.util.ArrayList;
import java.util.List;

public class LocationSearchResultActivity extends SuperActivity {
    private Button mapBtn;
    private ArrayList<Object> searchList;
    private TextView searchTitleTv;
    private ListView searchListView;
    private SearchResultListAdapter adapter;

    private Button pagePreBtn;
    private Button pageNextBtn;
    /**
     * Total number of result pages, from the PAGE_MAX extra.
     */
    private int maxPageNum;
    /**
     * Zero-based index of the shown page: the first page is 0 and the last is maxPageNum - 1.
     */
    private int curPageIndex;

    private View searchListFooterView;
    /**
     * Mark images indexed by row position, ten entries from a to j; row 0 shows mark a.
     */
    private int[] markId = {R.drawable.trigger_img_mark_a, R.drawable.trigger_img_mark_b,
            R.drawable.trigger_img_mark_c, R.drawable.trigger_img_mark_d,
            R.drawable.trigger_img_mark_e, R.drawable.trigger_img_mark_f,
            R.drawable.trigger_img_mark_g, R.drawable.trigger_img_mark_h,
            R.drawable.trigger_img_mark_i, R.drawable.trigger_img_mark_j};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.search_result);

        Bundle searchResultBundle = getIntent().getExtras();
        maxPageNum = searchResultBundle.getInt("PAGE_MAX");
        curPageIndex = searchResultBundle.getInt("PAGE_CUR");
        AppUtils.log(Log.VERBOSE,"Map","Max page:" + maxPageNum + " Current page:" + curPageIndex);
        mapBtn = (Button) findViewById(R.id.mapBtn);
        mapBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                finish();
            }
        });

        searchTitleTv = (TextView) findViewById(R.id.searchTitleTv);
        searchListView = (ListView) findViewById(R.id.searchListView);
        // Footer holding the previous and next page buttons; it is attached to the list only when
        // there is more than one page.
        searchListFooterView = getLayoutInflater().inflate(R.layout.search_list_footer, null);
        pagePreBtn = (Button) searchListFooterView.findViewById(R.id.pagePreBtn);
        pagePreBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent updatePageIntent = new Intent("com.allenex.memoplus.intent.action.LOCATION_SELECTED");
                updatePageIntent.putExtra("ACTION",LocationChooseActivity.MSG_POI_PAGE);
                // On page 0 only a notice is shown. From page 2, for example, PAGE 1 is broadcast
                // and this screen closes.
                if (curPageIndex == 0) {
                    FrameUtil.ShowNotification(LocationSearchResultActivity.this, "当前已是第一页!");
                } else {
                    updatePageIntent.putExtra("PAGE",curPageIndex - 1);
                    sendBroadcast(updatePageIntent);
                    finish();
                }
            }
        });
        pageNextBtn = (Button) searchListFooterView.findViewById(R.id.pageNextBtn);
        pageNextBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent updatePageIntent = new Intent("com.allenex.memoplus.intent.action.LOCATION_SELECTED");
                updatePageIntent.putExtra("ACTION",LocationChooseActivity.MSG_POI_PAGE);
                // With maxPageNum 3, page 2 is the last one and gets a notice; page 1 would
                // broadcast PAGE 2.
                if (maxPageNum - 1 == curPageIndex) {
                    FrameUtil.ShowNotification(LocationSearchResultActivity.this, "当前已是最后一页!");
                } else {
                    updatePageIntent.putExtra("PAGE",curPageIndex + 1);
                    sendBroadcast(updatePageIntent);
                    finish();
                }
            }
        });

        if (1 != maxPageNum) {
            searchListView.addFooterView(searchListFooterView);
        }

        String key = searchResultBundle.getString("KEY");
        searchTitleTv.setText("\"" + key + "\" 的搜索结果:");

        // The elements are treated as PoiEntity both in getView and on click, so the extra must
        // hold only PoiEntity objects.
        searchList = (ArrayList<Object>) searchResultBundle.getSerializable("POI");

        adapter = new SearchResultListAdapter(LocationSearchResultActivity.this, searchList);

        searchListView.setAdapter(adapter);

        searchListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                Intent updatePageIntent = new Intent("com.allenex.memoplus.intent.action.LOCATION_SELECTED");
                // The clicked position indexes searchList directly and is sent as the selected
                // PoiEntity.
                updatePageIntent.putExtra("POI",(PoiEntity) searchList.get(arg2));
                updatePageIntent.putExtra("ACTION",LocationChooseActivity.MSG_POI_INFO);
                sendBroadcast(updatePageIntent);
                finish();
            }
        });
    }

    /**
     * Adapts the result list to rows showing the mark, the name and the address.
     */
    class SearchResultListAdapter extends BaseAdapter {

        private List<Object> list;
        private LayoutInflater inflater;

        public SearchResultListAdapter(Activity act, List<Object> list) {
            super();
            this.list = list;
            inflater = act.getLayoutInflater();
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
            // The row position is used as its id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Each call inflates a new search_list_item row and fills it for that position.
            View searchListItemView = inflater.inflate(R.layout.search_list_item, null);
            TextView locationNameTv = (TextView) searchListItemView.findViewById(R.id.locationNameTv);
            TextView locationAddressTv = (TextView) searchListItemView.findViewById(R.id.locationAddressTv);
            ImageView markImg = (ImageView) searchListItemView.findViewById(R.id.markImg);
            // The mark comes from markId by position, so rows 0 to 9 show marks a to j.
            markImg.setBackgroundResource(markId[position]);
            PoiEntity poiEntity = (PoiEntity) list.get(position);
            locationNameTv.setText(poiEntity.name);
            locationAddressTv.setText(poiEntity.address);
            return searchListItemView;
        }
    }
}
