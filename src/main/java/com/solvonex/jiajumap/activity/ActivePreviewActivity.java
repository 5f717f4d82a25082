/*
 * Shows a read-only preview of one promotion passed as an ActiveEntity in the ACTIVE_FLAG extra:
 * title, description, time range, type and image. The type text prefers the entity's display
 * string and otherwise maps its type code through UtilTools.choiceActiveType. For the image, a
 * local file path is decoded directly and takes precedence over a URL, which is fetched through
 * ImageDownloader.
 */
package com.solvonex.jiajumap.activity;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvonex.jiajumap.R;
import com.solvonex.jiajumap.entity.ActiveEntity;
import com.solvonex.jiajumap.utils.ImageDownloader;
import com.solvonex.jiajumap.utils.UtilTools;

public class ActivePreviewActivity extends BaseActivity {
	public static final String ACTIVE_FLAG = "ACTIVE_FLAG";
	private TextView mActiveTitleTv;
	private TextView mDescTv;
	private TextView mTypeTv;
	private TextView mTimeTv;
	private ImageView mShowIv;
	private ImageDownloader mImageDownloader;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate, which inflates this layout.
		this.mViewId = R.layout.activity_active_preview;
		super.onCreate(savedInstanceState);
		initData();
		addActivity(this);
	}

	@Override
	protected void initView() {
		super.initView();
		mTitleTv.setText(R.string.active_preview);
		mActiveTitleTv = (TextView) findViewById(R.id.active_preview_title_tv);
		mDescTv = (TextView) findViewById(R.id.active_preview_desc_tv);
		mTypeTv = (TextView) findViewById(R.id.active_preview_time_tv);
		mTimeTv = (TextView) findViewById(R.id.active_preview_status_tv);
		mShowIv = (ImageView) findViewById(R.id.active_preview_show_iv);
	}

	@Override
	protected void initData() {
		mImageDownloader = ImageDownloader.getInstance(this);
		// The ACTIVE_FLAG extra must be present; a null entity fails at the first getter below.
		ActiveEntity entity = (ActiveEntity) getIntent().getSerializableExtra(
				ACTIVE_FLAG);
		mActiveTitleTv.setText(entity.getActiveName());
		mDescTv.setText(entity.getActiveDesc());
		String startTime = entity.getStartTimeString();
		String endTime = entity.getEndTimeString();
		// Builds the label, start, "to" text and end, with a null start or end shown as empty,
		// e.g. start "A" and no end gives the label, then "A", then the "to" text.
		mTimeTv.setText(new StringBuilder(
				getResources().getString(R.string.active_manager_active_time))
				.append(startTime == null ? "" : startTime)
				.append(getResources().getString(R.string.create_active_to))
				.append(endTime == null ? "" : endTime).toString());

		// When both the type string and the type code are null or empty, the view keeps whatever
		// the layout gives it.
		if (entity.getActiveTypeString() != null
				&& !("".equals(entity.getActiveTypeString()))) {
			mTypeTv.setText(new StringBuilder(
					getResources().getString(R.string.active_preview_type))
					.append(entity.getActiveTypeString()).toString());
		} else if (entity.getActiveType() != null
				&& !("".equals(entity.getActiveType()))) {
			mTypeTv.setText(new StringBuilder(
					getResources().getString(R.string.active_preview_type))
					.append(UtilTools.choiceActiveType(entity.getActiveType(),
							this)).toString());
		}

		// A local picture path wins over a URL, and with neither the image view is left unchanged.
		if (entity.getPicPath() != null && !("".equals(entity.getPicPath()))) {
			// 直接插入图片
			mShowIv.setImageBitmap(UtilTools.getimage(entity.getPicPath()));
		} else if (entity.getPicUrl() != null
				&& !("".equals(entity.getPicUrl()))) {
			mImageDownloader.download(entity.getPicUrl(), mShowIv);
		}
	}
}
