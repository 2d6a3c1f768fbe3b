/*
 * Edits an email reminder action: the body text shows emotion tags as image spans, and one address
 * field is filled in. FireLayout.init calls initLayout and then updateLayout. initView builds the
 * views and renders the template text, and initParams overwrites the body and address from the
 * entity's saved params when the task already has a fire entity at index 0. check validates the
 * input, stores EMAIL, DISPLAY, CONTENT and SUBJECT on fireEntity, adds it to the task and reports
 * through onCheckFinishedListener. Newlines are stored as "<br>" and turned back into "\n" on
 * load.
 */
package com.allenex.memoplus.ui.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.allenex.memoplus.R;
import com.allenex.memoplus.common.AppUtils;
import com.allenex.memoplus.entity.data.EmotionEntity;
import com.allenex.memoplus.service.EmotionManager;
import com.allenex.memoplus.ui.custom.EmailSearchView;
import com.allenex.memoplus.ui.custom.HideHintOnFocusChangeListener;
import com.allenex.memoplus.ui.custom.InsertTagDialog;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

public class EmailFireLayout extends FireLayout
{
	private InsertTagDialog dialog;
	/**
	 * Emotion tags found in the template text, keyed by tag string. It is set once in initView,
	 * and initParams reuses it, so saved content only gets images for tags that also occur in the
	 * template.
	 */
	private Map<String, Object> map;
	private EditText emailSelfEditText;
	/**
	 * Address field for the "FEM02" tag, which is filled by the search view. emailSelfEditText is
	 * used for every other tag.
	 */
	private EditText emailAtherEditText;
	private EditText contentEditText;
	private Button insertBtn;
	private EmotionManager manager;
	/**
	 * Body text whose spans carry the emotion images. It is rebuilt whole after each tag
	 * insertion.
	 */
	private SpannableString fireContent;
	private EmailSearchView emailSearchView;

	public EmailFireLayout(Context ac)
	{
		super(ac);
	}

	public EmailFireLayout(Context ac, AttributeSet attrs)
	{
		super(ac, attrs);
	}

	@Override
	void initLayout()
	{
		initView();
		// The stored params are read only when the task already holds a fire entity at index 0, so
		// a new action keeps the template text.
		if(null != taskEntity.getFireEntity(0))
		{
			initParams();
		}
	}

	private void initView()
	{
		contentEditText = (EditText) findViewById(R.id.gmail_edit);
		// The hint is stored as the tag, and HideHintOnFocusChangeListener uses it.
		contentEditText.setTag(contentEditText.getHint().toString());
		contentEditText.setOnFocusChangeListener(new HideHintOnFocusChangeListener());

		if(templateContent != null)
			fireContent = new SpannableString(templateContent.replaceAll("<br>", "\n"));
		else
			fireContent = new SpannableString("");

		insertBtn = (Button) findViewById(R.id.insertBtn);
		manager = EmotionManager.getEmotionManager(fireActivity);
		// With no emotion tags in the text, the insert button is hidden and dialog stays null.
		map = manager.getAllEmotions(fireContent.toString());
		if ((null == map) || (0 == map.size()))
		{
			insertBtn.setVisibility(View.GONE);
			contentEditText.setText(fireContent);
		} else
		{
			Iterator iterator = map.entrySet().iterator();
			while (iterator.hasNext())
			{
				@SuppressWarnings("unchecked")
				Entry<String, EmotionEntity> entry = (Entry<String, EmotionEntity>) iterator.next();
				String key = entry.getKey();
				EmotionEntity value = entry.getValue();
				String currentEmotionEntityStr = fireContent.toString();
				// 为表情字符在字符串中的每一处出现设置图片
				for (int j = 0; -1 != j; j += key.length())
				{
					j = currentEmotionEntityStr.indexOf(key, j);
					if (-1 == j)
					{
						break;
					}
					fireContent.setSpan(value.getImg(fireActivity), j, j + key.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			}
			contentEditText.setText(fireContent);
			dialog = new InsertTagDialog(fireActivity, map);
			dialog.setOnItemSelectedListener(new InsertTagDialog.OnItemSelectedListener()
			{
				@Override
				public void onSelected(String tag)
				{
					int index = contentEditText.getSelectionStart();
					Editable editable = contentEditText.getEditableText();
					// With no cursor, or the cursor at the end, the tag is appended. Otherwise it
					// is inserted at the cursor.
					if (index < 0 || index >= editable.length())
					{
						editable.append(tag);
					} else
					{
						editable.insert(index, tag);
					}
					fireContent = new SpannableString(contentEditText.getText());
					int inTemp = 0;
					while (-1 != inTemp)
					{
						// Every occurrence of the inserted tag is spanned again, not just the new
						// one, because the SpannableString is rebuilt from the current text.
						inTemp = fireContent.toString().indexOf(tag, inTemp);
						if (-1 == inTemp)
						{
							break;
						}
						fireContent.setSpan(manager.getEmotionEntity(tag).getImg(fireActivity), inTemp, inTemp + tag.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						inTemp += tag.length();
					}
					// setText resets the cursor, so the end position is saved first and restored
					// afterwards. If there is no selection, the cursor goes to the end.
					int cursor = contentEditText.getSelectionEnd();
					contentEditText.setText(fireContent);
					contentEditText.setSelection(cursor < 0 ? contentEditText.length() : cursor);
				}
			});
		}

		insertBtn.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dialog.show();
			}
		});

		emailSelfEditText = (EditText) findViewById(R.id.gmail_email_edit);
		emailAtherEditText = (EditText) findViewById(R.id.email_fire_edit);

		if ("FEM02".equals(fireEntity.tag))
		{
			emailSelfEditText.setVisibility(View.GONE);
			emailAtherEditText.setVisibility(View.VISIBLE);

			initSearchView();
		} else
		{
			emailSelfEditText.setVisibility(View.VISIBLE);
			emailAtherEditText.setVisibility(View.GONE);

			emailSelfEditText.setTag(emailSelfEditText.getHint().toString());
			emailSelfEditText.setOnFocusChangeListener(new HideHintOnFocusChangeListener());
			emailSelfEditText.setVisibility(View.VISIBLE);

			// 如果自己的邮箱地址有更新的话,就要更新了
			SharedPreferences setting = fireActivity.getSharedPreferences("memoplus", Context.MODE_PRIVATE);
			String email = setting.getString("user_name", "");
			// 更新
			emailSelfEditText.setText(email);
		}
	}

	private void initParams()
	{
		String content = (String) fireEntity.getParams("CONTENT");
		if ((null != content) && (!content.equals("")))
		{
			fireContent = new SpannableString(content.replaceAll("<br>", "\n"));
			if ((null != map) && (0 != map.size()))
			{
				Iterator iterator = map.entrySet().iterator();
				while (iterator.hasNext())
				{
					@SuppressWarnings("unchecked")
					Entry<String, EmotionEntity> entry = (Entry<String, EmotionEntity>) iterator.next();
					String key = entry.getKey();
					EmotionEntity value = entry.getValue();
					String currentEmotionEntityStr = fireContent.toString();
					// 为表情字符在字符串中的每一处出现设置图片
					for (int j = 0; -1 != j; j += key.length())
					{
						j = currentEmotionEntityStr.indexOf(key, j);
						if (-1 == j)
						{
							break;
						}
						fireContent.setSpan(value.getImg(fireActivity), j, j + key.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
				}
			}
			contentEditText.setText(fireContent);
		}

		// When editing, the saved EMAIL goes into the field that matches the tag. For a new action
		// only the "FEM02" field takes a saved address.
		if (taskEntity.isEdit)
		{
			String email = (String) fireEntity.getParams("EMAIL");
			if ("FEM02".equals(fireEntity.tag))
			{
				// 更新
				emailAtherEditText.setText(email);

				emailSelfEditText.setVisibility(View.GONE);
				emailAtherEditText.setVisibility(View.VISIBLE);
			} else
			{
				// 更新
				emailSelfEditText.setText(email);

				emailSelfEditText.setVisibility(View.VISIBLE);
				emailAtherEditText.setVisibility(View.GONE);
			}
		} else
		{
			if ("FEM02".equals(fireEntity.tag))
			{
				if (null != fireEntity.getParams("EMAIL"))
					emailAtherEditText.setText((String) fireEntity.getParams("EMAIL"));
			}
		}
	}

	@Override
	public void updateLayout()
	{
		// This runs after initLayout. For "FEM01" it replaces any address restored by initParams
		// with the stored "user_name", or with the prompt text when none is stored.
		String tag = fireEntity.tag;
		if ("FEM01".equals(tag))
		{
			String address = fireActivity.getSharedPreferences("memoplus", Context.MODE_PRIVATE).getString("user_name", "输入自己的邮箱");

			// 更新
			emailSelfEditText.setText(address);

			emailSelfEditText.setVisibility(View.VISIBLE);
			emailAtherEditText.setVisibility(View.GONE);
		} else if ("FEM02".equals(tag))
		{
			emailSelfEditText.setVisibility(View.GONE);
			emailAtherEditText.setVisibility(View.VISIBLE);
		}
	}

	public void initSearchView()
	{
		// The search view lives in the host activity's task_fire_layout, not inside this view.
		// Picking an address fills the other-address field, and focusing that field opens the
		// search view.
		emailSearchView = (EmailSearchView) (fireActivity.findViewById(R.id.task_fire_layout)).findViewById(R.id.email_searchview);
		emailSearchView.setCallBackListener(new EmailSearchView.CallBackListener()
		{

			@Override
			public void callBack(String email)
			{
				emailAtherEditText.setText(email);
			}
		});

		emailAtherEditText.setOnFocusChangeListener(new OnFocusChangeListener()
		{

			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				if (hasFocus)
					emailSearchView.show();
			}
		});
	}

	/**
	 * Returns null when the address is acceptable, otherwise a warning text. An empty string is
	 * rejected. A plain address is accepted, and so is "name(addr)" when the trimmed string ends
	 * with ")" and the text between the first "(" and the first ")" is a valid address.
	 */
	private String checkEmailFormat(String address)
	{
		String warningContent = null;
		if (address.equals(""))
		{
			warningContent = "邮件地址不能为空";
		} else if (AppUtils.checkEmailFormat(address))
		{

		} else if (address.contains("(") && address.trim().endsWith(")") && address.indexOf("(") < address.indexOf(")") && AppUtils.checkEmailFormat(address.substring(address.indexOf("(") + 1, address.indexOf(")"))))
		{

		} else
		{
			warningContent = "邮件地址格式不正确";
		}

		return warningContent;
	}

	@Override
	public void check()
	{
		Map<String, Object> params = new HashMap<String, Object>();
		String content = contentEditText.getText().toString();

		String email = null;

		// Empty content is reported through the listener. A bad address only shows a Toast and
		// returns without calling the listener.
		if (null != content && (!content.equals("")))
		{
			if ("FEM01".equals(fireEntity.tag))
			{
				email = emailSelfEditText.getText().toString().trim();
				String check = checkEmailFormat(email);
				if (null == check)
				{

				} else
				{
					Toast.makeText(getContext(), check, Toast.LENGTH_LONG).show();
					return;
				}
			} else if ("FEM02".equals(fireEntity.tag))
			{
				email = emailAtherEditText.getText().toString().trim();
				String check = checkEmailFormat(email);
				if (null == check)
				{

				} else
				{
					Toast.makeText(getContext(), check, Toast.LENGTH_LONG).show();
					return;
				}
			}

			// For a tag other than "FEM01" or "FEM02", email stays null and is stored as null.
			params.put("EMAIL", email);
			params.put("DISPLAY", content.replaceAll("\n", "<br>"));
			params.put("CONTENT", content.replaceAll("\n", "<br>"));
			// The subject is stored as a literal tag in the same (>name<) form that the
			// instruction dialog describes.
			params.put("SUBJECT", "(>subject<)");
			fireEntity.prepare(params);
			taskEntity.addFire(fireEntity);
			onCheckFinishedListener.onCheckFinished(null);
		} else
		{
			onCheckFinishedListener.onCheckFinished("内容不能为空");
		}
	}
}
