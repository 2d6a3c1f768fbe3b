/*
 * Renders folder-browser rows from a map of entries keyed by name, with nameList giving the order
 * by position. Each row shows the name, an optional count, an icon and a checkbox, which is
 * visible only for writeable entries. Row clicks pass the position to OnItemClickedListener.
 * checkIfCanWrite probes every entry on a background thread, marks the writeable ones and sends
 * the handler one message per entry so the owner can refresh. updateCheckedEntity writes the
 * chosen path straight into the activity's fields.
 */
package com.allenex.memoplus.ui.adapter;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.allenex.memoplus.R;
import com.allenex.memoplus.entity.data.FileBrowserEntity;
import com.allenex.memoplus.ui.activity.FolderBrowserActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class FileBrowserAdapter extends BaseAdapter {

	private FolderBrowserActivity activity;
	/**
	 * getCount uses the map's size but lookups go through nameList, so nameList must hold exactly
	 * the map's keys, in display order.
	 */
	private HashMap<String, FileBrowserEntity> fileEntityMap;
	private OnItemClickedListener listener;
	private ArrayList<String> nameList;

	public FileBrowserAdapter(FolderBrowserActivity activity,
			HashMap<String, FileBrowserEntity> fileEntityMap,ArrayList<String> nameList,OnItemClickedListener listener) {
		this.fileEntityMap = fileEntityMap;
		this.activity = activity;
		this.nameList = nameList;
		this.listener = listener;
	}

	@Override
	public int getCount() {
		return fileEntityMap.size();
	}

	@Override
	public Object getItem(int position) {
		return fileEntityMap.get(nameList.get(position));
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final FileBrowserEntity entity = fileEntityMap.get(nameList.get(position));
		View view = activity.getLayoutInflater().inflate(
				R.layout.file_browser_row, null);
		TextView fileName = (TextView) view
				.findViewById(R.id.file_browser_name);
		// A count of -1 means no suffix; for example, "Music" with a count of 12 shows as
		// "Music(12)".
		fileName.setText(entity.getDirName()
				+ (entity.getCount() == -1 ? ""
						: ("(" + entity.getCount() + ")")));
		ImageView icon = (ImageView) view.findViewById(R.id.file_browser_icon);
		icon.setImageResource(entity.getImgID());

		CheckBox c = (CheckBox) view.findViewById(R.id.file_browser_checkbox);

		if (!entity.isWriteable()) {
			// The view is inflated fresh on each call, so a hidden checkbox carries no state or
			// listener from another entry.
			c.setVisibility(View.INVISIBLE);
		} else {
			c.setChecked(entity.isChecked());
			c.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					// The tick is stored in the entity itself, so it survives rebinding and is
					// cleared by setAllCheckBoxUnChecked.
					entity.setChecked(isChecked);
				}
			});
		}
		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (entity.getFormat() != 4) {// 点击文件不进行操作
					listener.onitemClicked(position);// 点击事件在activity里面重写
				}

			}
		});
		return view;
	}

	public void setAllCheckBoxUnChecked() {
		for (FileBrowserEntity entity : fileEntityMap.values()) {
			entity.setChecked(false);
		}

		// Redraws the rows so the cleared flags show as unchecked boxes.
		notifyDataSetChanged();
	}

	public interface OnItemClickedListener {
		public void onitemClicked(int position);
	}

	public void updateEntityMap(String tag, FileBrowserEntity entity) {
		// Only the map changes; nameList is not updated and no refresh happens, so the caller
		// keeps the keys in step and calls notifyDataSetChanged.
		fileEntityMap.put(tag, entity);
	}


	public void updateCheckedEntity(String path) {
		// Sets a view's text, so this must be called on the UI thread.
		activity.checkedFilePath = path;
		activity.checkedTextView.setText(path);
	}

	// Probes each directory by creating and deleting a temporary file
	public void checkIfCanWrite(final Handler myHandler){
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				
				// The size is read once, so entries added after the probe starts are not checked.
				int len=fileEntityMap.size();
				for(int i=0;i<len;i++){
					boolean can=false;
					
					// Only a file created by this probe is deleted afterwards.
					String path = fileEntityMap.get(nameList.get(i)).getDirPath()+"/LeqiTextFile";
					File f= new File(path);
					
					try {
						// createNewFile returns false when the file already exists, so a folder
						// that already holds that file is not marked writeable, and the file is
						// left in place.
						can =f.createNewFile();
					} catch (IOException e) {
					} catch (SecurityException e){
					} finally{
						if(can){
							// The flag is only ever set to true here; a failed probe leaves the
							// earlier value.
							fileEntityMap.get(nameList.get(i)).setWriteable(true);
						}
						if(can && f.exists()){
							f.delete();
						}
						
						// Sent from finally, so the handler gets one what=0 message for every
						// entry, whether the probe succeeded or failed.
						Message msg=new Message();
						msg.what=0;
						myHandler.sendMessage(msg);
					}
					
				}
				
			}
		}).start();
		
	}

}
