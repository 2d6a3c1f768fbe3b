package com.allenex.memoplus.ui.custom;

import android.content.Context;

/**
 * The download progress window; its content (progress_dialog) is set by the caller after show().
 */
public class VersionDownloadDialog extends BaseDialog {

	public VersionDownloadDialog(Context context) {
		super(context, false);
	}
}
