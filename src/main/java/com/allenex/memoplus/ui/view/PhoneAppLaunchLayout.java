/*
 * Lets the user pick an installed app and saves that choice as a fire action on the current task.
 * The search button opens AppSearchActivity. A reply with request and result code 100 carries a
 * ResolveInfo under "APP", which is kept in info and shown by showInfo as an icon and label in a
 * panel that the close button hides. check refuses to proceed until info is set. It then fills
 * fireEntity from info, adds it to taskEntity and reports completion to onCheckFinishedListener.
 */
package com.allenex.memoplus.ui.view;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.allenex.memoplus.R;
import com.allenex.memoplus.ui.activity.AppSearchActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

/**
 * 手机app启动的Layout
 */
public class PhoneAppLaunchLayout extends FireLayout {

	private PackageManager manager;
	private Button searchButton;
	
	private View infoView;
	private ImageView imageView;
	private TextView textView;
	private Button btn;

	private ResolveInfo info;
	
	public PhoneAppLaunchLayout(Context context) {
		super(context);
	}
	
	public PhoneAppLaunchLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	void initLayout() {
		// Both check and showInfo load labels and icons through this PackageManager, so initLayout
		// must run before either of them.
		manager = getContext().getPackageManager();
		searchButton = (Button) findViewById(R.id.app_search);
		
		infoView = findViewById(R.id.info);
		imageView = (ImageView) findViewById(R.id.item_img);
		textView = (TextView) findViewById(R.id.item_name);
		btn = (Button) findViewById(R.id.close);
		
		searchButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Request code 100 must match the check in onActivityResult, which also requires
				// result code 100.
				fireActivity.startActivityForResult(new Intent(getContext(), AppSearchActivity.class), 100);
			}
		});
		
		btn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				infoView.setVisibility(View.GONE);
			}
		});
	}

	@Override
	public void check() {

		Map<String, Object> value = new HashMap<String, Object>();
		// With no app picked, the method returns before preparing the entity, so neither the task
		// nor the listener is touched.
		if(info == null) {
			fireActivity.showToast("请选择要关闭的程序");
			return;
		}
		// The package name is saved as "pkg" and the label as "nm".
		value.put("pkg", info.activityInfo.packageName);
		value.put("nm", info.activityInfo.loadLabel(manager));
		
		fireEntity.prepare(value);

		taskEntity.addFire(fireEntity);
		
		onCheckFinishedListener.onCheckFinished(null);

		try {
			fireEntity.buildFormattedContent().toString(1);
		} catch (JSONException e) {
			e.printStackTrace();
		}	
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 100 && resultCode == 100) {
			Bundle bundle = data.getExtras();
			if (bundle == null) {
				return;
			}
			// A missing "APP" parcel leaves any earlier selection in info unchanged.
			if (bundle.getParcelable("APP") != null) {
				this.info = bundle.getParcelable("APP");
				showInfo();
			}
		}
	}
	
	public void showInfo() {
		if(infoView.getVisibility() != View.VISIBLE) {
			infoView.setVisibility(View.VISIBLE);
		}
		
		// info is always non-null here, because showInfo is only reached after onActivityResult
		// assigns it.
		imageView.setImageDrawable(info.activityInfo.loadIcon(manager));
		textView.setText(info.activityInfo.loadLabel(manager));
	}

}
