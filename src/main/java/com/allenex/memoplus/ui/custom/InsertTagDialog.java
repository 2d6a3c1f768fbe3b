/*
 * Dialog that lists the EmotionEntity values of a caller-supplied map and reports the tag of the
 * row the user taps. onCreate copies the map values into list in the map's own iteration order.
 * The same list backs both TagAdapter and the click handler, so the positions match. A tap sends
 * the entity's tag to the listener, if one is set, then dismisses the dialog.
 */
package com.allenex.memoplus.ui.custom;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.allenex.memoplus.R;
import com.allenex.memoplus.common.AppUtils;
import com.allenex.memoplus.entity.data.EmotionEntity;

import java.util.ArrayList;
import java.util.Map;

public class InsertTagDialog extends BaseDialog {

	private OnItemSelectedListener onItemSelectedListener;
	private ArrayList<EmotionEntity> list;
	private Map<String, Object> tagMap;
	private Context context;

	/**
	 * The context must be an Activity, because onCreate casts it for the adapter's layout
	 * inflater; every map value must be an EmotionEntity.
	 */
	public InsertTagDialog(Context context, Map<String, Object> map) {
		super(context);
		this.context = context;
		tagMap = map;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features have to be requested before setContentView adds content, so the order of
		// these two calls matters.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.insert_tag_dialog);

		list = new ArrayList<EmotionEntity>();
		for (Map.Entry<String, Object> itea : tagMap.entrySet()) {
			EmotionEntity emotionEntity = (EmotionEntity) itea.getValue();
			list.add(emotionEntity);
		}

		ListView tagListView = (ListView) findViewById(R.id.tagListview);
		tagListView.setAdapter(new TagAdapter((Activity) this.context, list));
		tagListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				EmotionEntity emotionEntity = list.get(position);
				String tag = emotionEntity.tag;
				if (onItemSelectedListener != null) {
					onItemSelectedListener.onSelected(tag);
				}
				dismiss();
			}
		});

	}

	public void setOnItemSelectedListener(
			OnItemSelectedListener onItemSelectedListener) {
		this.onItemSelectedListener = onItemSelectedListener;
	}

	public interface OnItemSelectedListener {
		void onSelected(String tag);
	}

	class TagAdapter extends BaseAdapter {

		private ArrayList<EmotionEntity> list;
		private Activity activity;

		public TagAdapter(Activity activity, ArrayList<EmotionEntity> list) {
			this.list = list;
			this.activity = activity;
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
			// The row id is simply the position.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows are reused as they are and only rebound below.
			if (convertView == null) {
				convertView = activity.getLayoutInflater().inflate(
						R.layout.insert_tag_list_item, null);
			}
			TextView nameTv = (TextView) convertView.findViewById(R.id.nameTv);
			ImageView tagImg = (ImageView) convertView
					.findViewById(R.id.tagImg);
			EmotionEntity emotionEntity = list.get(position);
			nameTv.setText(emotionEntity.name);
			// The icon is the drawable resource named by selectResName, looked up by name at
			// runtime through AppUtils.
			tagImg.setBackgroundResource(AppUtils.getDrawableIdByName(activity,
					emotionEntity.selectResName));
			return convertView;
		}

	}

}
