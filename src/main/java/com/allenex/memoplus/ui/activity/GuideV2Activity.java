/*
 * Shows a swipeable tutorial of seven lesson images followed by a closing page, with LayerHudView
 * kept in step with the selected page. Leaving by tapping the closing page's image or pressing
 * back behaves the same: unless the JUSTFINISH extra is true it starts MainActivity when HASLOGIN
 * is true or StartActivity otherwise, then finishes.
 */
package com.allenex.memoplus.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.allenex.memoplus.R;
import com.allenex.memoplus.ui.custom.LayerHudView;

import java.util.ArrayList;

public class GuideV2Activity extends SuperActivity {

	private Gallery gallery;
	private LayerHudView layerHudView;
	private boolean hasLogin;
	private boolean justFinish;

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.guide_v2);
		gallery = (Gallery) findViewById(R.id.guide_gallery);
		ArrayList<Integer> list = new ArrayList<Integer>();
		list.add(R.drawable.lesson_img_001);
		list.add(R.drawable.lesson_img_002);
		list.add(R.drawable.lesson_img_003);
		list.add(R.drawable.lesson_img_004);
		list.add(R.drawable.lesson_img_005);
		list.add(R.drawable.lesson_img_006);
		list.add(R.drawable.lesson_img_007);
		// The last entry is a layout id rather than a drawable; getView inflates it as the closing
		// page.
		list.add(R.layout.guide_v2_gallery_end);

		layerHudView = (LayerHudView) findViewById(R.id.layerhudview);
		// Sized to the eight pages with page 0 selected, using the two navigation drawables.
		layerHudView.init(list.size(), 0, new int[] {
				R.drawable.lesson_img_navigation_selected,
				R.drawable.lesson_img_navigation });

		GridViewAdatper adapter = new GridViewAdatper(list);
		gallery.setAdapter(adapter);

		gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				// arg2 is the selected gallery position, from 0 to 7.
				layerHudView.setLayerHud(arg2);
			}

			public void onNothingSelected(AdapterView<?> arg0) {

			}
		});
		
		hasLogin = getIntent().getBooleanExtra("HASLOGIN", false);
		justFinish = getIntent().getBooleanExtra("JUSTFINISH", false);//直接回到上一个activiy
	}

	/**
	 * Backs the gallery with the resource ids from onCreate, using each position as its item id.
	 */
	class GridViewAdatper extends BaseAdapter {

		private ArrayList<Integer> list;

		public GridViewAdatper(ArrayList<Integer> list) {
			this.list = list;
		}

		public int getCount() {
			return list.size();
		}

		public Object getItem(int position) {
			return list.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView,
				ViewGroup parent) {
			View view = null;
			// Only the final position is inflated from its stored id and wired to leave the guide;
			// all others use the shared item layout with the stored image.
			if (position == list.size() - 1) {
				view = getLayoutInflater().inflate(list.get(position), null);
				view.findViewById(R.id.guide_gallery_img).setOnClickListener(
						new View.OnClickListener() {

							public void onClick(View v) {
								if (!justFinish) {
									Intent intent = new Intent(GuideV2Activity.this, (hasLogin ? MainActivity.class
											: StartActivity.class));
									startActivity(intent);
								}
								finish();
							}
						});
			} else {
				view = getLayoutInflater()
						.inflate(R.layout.guide_v2_gallery_item, null);
				ImageView imageView = (ImageView) view
						.findViewById(R.id.guide_gallery_img);
				imageView.setImageResource(list.get(position));
			}
			return view;
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back leaves the guide the same way as the closing page, then the default key handling
		// still runs.
		switch(event.getKeyCode()){
		case KeyEvent.KEYCODE_BACK:
			if(!justFinish){
				Intent intent = new Intent(GuideV2Activity.this, (hasLogin ? MainActivity.class
						: StartActivity.class));
				startActivity(intent);
			}
			finish();
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onResume() {
		super.onResume();
	}
}
