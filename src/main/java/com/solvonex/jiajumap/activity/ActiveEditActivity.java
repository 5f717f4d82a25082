/*
 * Lets a shop create or change a promotion and send it to the server. initView looks up the form
 * views and fills the type spinner from JApplication.activeTypeList. initData uses those views to
 * fill the form from the entity passed under ActivePreviewActivity.ACTIVE_FLAG. The selected type
 * decides which of the discount and price rows are visible, and save posts only the visible,
 * filled numbers. preview builds an unsaved entity from the form and opens ActivePreviewActivity
 * with it.
 */
package com.solvonex.jiajumap.activity;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.solvonex.jiajumap.R;
import com.solvonex.jiajumap.app.JApplication;
import com.solvonex.jiajumap.entity.ActiveEntity;
import com.solvonex.jiajumap.entity.ActiveTypeInfo;
import com.solvonex.jiajumap.entity.BaseEntity;
import com.solvonex.jiajumap.volley.FastJsonRequest;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 新增/编辑促销：没有ACTIVE_FLAG时新增，有时编辑列表传来的促销
 */
public class ActiveEditActivity extends BaseActivity {

	private Context mContext = this;
	private EditText mNameEdt;
	private EditText mDescEdt;
	private Spinner mTypeSp;
	private View mDiscountLevel;
	private View mPriceLevel;
	private View mCurrentPriceLevel;
	private EditText mDiscountEdt;
	private EditText mPriceEdt;
	private EditText mCurrentPriceEdt;
	private Button mStartDateBtn;
	private Button mEndDateBtn;
	/**
	 * Request queue, created in initData and stopped in onDestroy.
	 */
	private RequestQueue mQueue;

	/**
	 * 编辑的促销，新增时为null
	 */
	private ActiveEntity mEntity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		mViewId = R.layout.activity_create_active;
		super.onCreate(savedInstanceState);
		addActivity(this);
	}

	@Override
	protected void onDestroy() {
		mQueue.stop();
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_rigth_btn:
			save();
			break;
		case R.id.title_rigth_btn1:
			preview();
			break;
		case R.id.create_active_start_date_btn:
		case R.id.create_active_end_date_btn:
			showDatePicker((Button) v);
			break;
		default:
			break;
		}
		// The base onClick runs for every click, including the ones handled above.
		super.onClick(v);
	}

	@Override
	protected void initView() {
		super.initView();

		mNameEdt = (EditText) findViewById(R.id.create_active_name_edt);
		mDescEdt = (EditText) findViewById(R.id.create_active_desc_edt);
		mTypeSp = (Spinner) findViewById(R.id.create_active_type_sp);
		mDiscountLevel = findViewById(R.id.create_active_discount_level);
		mPriceLevel = findViewById(R.id.create_active_price_level);
		mCurrentPriceLevel = findViewById(R.id.create_active_current_price_level);
		mDiscountEdt = (EditText) findViewById(R.id.create_active_discount_edt);
		mPriceEdt = (EditText) findViewById(R.id.create_active_price_edt);
		mCurrentPriceEdt = (EditText) findViewById(R.id.create_active_current_price_edt);
		mStartDateBtn = (Button) findViewById(R.id.create_active_start_date_btn);
		mEndDateBtn = (Button) findViewById(R.id.create_active_end_date_btn);

		mRightBtn.setVisibility(View.VISIBLE);
		mRightBtn.setText("保存");
		mRightBtn1.setVisibility(View.VISIBLE);
		mRightBtn1.setText("预览");
		mStartDateBtn.setOnClickListener(this);
		mEndDateBtn.setOnClickListener(this);

		// The names come from getNameArray, while showLevels, save and preview index
		// activeTypeList.data by the same spinner position. Both must therefore list the types in
		// the same order.
		ArrayAdapter<String> typeAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item,
				JApplication.activeTypeList.getNameArray());
		typeAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mTypeSp.setAdapter(typeAdapter);
		mTypeSp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				showLevels(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	@Override
	protected void initData() {
		super.initData();
		mQueue = Volley.newRequestQueue(mContext);

		mEntity = (ActiveEntity) getIntent().getSerializableExtra(
				ActivePreviewActivity.ACTIVE_FLAG);
		if (mEntity == null) {
			mTitleTv.setText("新增促销");
		} else {
			mTitleTv.setText("编辑促销");
			mNameEdt.setText(mEntity.getActiveName());
			mDescEdt.setText(mEntity.getActiveDesc());
			mStartDateBtn.setText(mEntity.getStartTimeString());
			mEndDateBtn.setText(mEntity.getEndTimeString());
			mDiscountEdt.setText(mEntity.getDiscount());
			if (mEntity.activeInfo != null) {
				mPriceEdt.setText(mEntity.activeInfo.price);
				mCurrentPriceEdt.setText(mEntity.activeInfo.dest_price);
			}
			List<ActiveTypeInfo> types = JApplication.activeTypeList.data;
			for (int i = 0; i < types.size(); i++) {
				// There is no break, so if several types match, the last one wins. With no match
				// the spinner keeps its first item.
				if (types.get(i).type.equals(mEntity.getActiveType())) {
					mTypeSp.setSelection(i);
				}
			}
		}
		// Called directly because setSelection does not run onItemSelected at once. Without this
		// call the rows would keep their default visibility until the spinner reports a selection.
		showLevels(mTypeSp.getSelectedItemPosition());
	}

	/**
	 * 按促销类型显示输入项，与列表显示的一致：模板不是1的填折扣，特价（类型1）填原价和促销价
	 */
	private void showLevels(int position) {
		ActiveTypeInfo info = JApplication.activeTypeList.data.get(position);
		// For example, a type with type "1" and template "1" hides the discount row and shows both
		// price rows. A type whose type and template are both something else shows only the
		// discount row.
		mDiscountLevel.setVisibility("1".equals(info.template) ? View.GONE
				: View.VISIBLE);
		int priceVisibility = "1".equals(info.type) ? View.VISIBLE : View.GONE;
		mPriceLevel.setVisibility(priceVisibility);
		mCurrentPriceLevel.setVisibility(priceVisibility);
	}

	private void showDatePicker(final Button dateBtn) {
		// The dialog opens on today's date, not on the date already shown on the button.
		Calendar c = Calendar.getInstance();
		new DatePickerDialog(mContext, new DatePickerDialog.OnDateSetListener() {

			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear,
					int dayOfMonth) {
				// monthOfYear is zero-based, hence the +1. Month 0, day 7 is written as 01 and 07.
				dateBtn.setText(String.format("%d-%02d-%02d", year,
						monthOfYear + 1, dayOfMonth));
			}
		}, c.get(Calendar.YEAR), c.get(Calendar.MONTH),
				c.get(Calendar.DAY_OF_MONTH)).show();
	}

	private void preview() {
		ActiveTypeInfo type = JApplication.activeTypeList.data.get(mTypeSp
				.getSelectedItemPosition());
		ActiveEntity entity = new ActiveEntity();
		entity.setActiveName(mNameEdt.getText().toString());
		entity.setActiveDesc(mDescEdt.getText().toString());
		entity.setActiveType(type.type);
		entity.setActiveTypeString(type.name);
		// Each date is set as both the time and its display string, copied unchanged from the
		// button text.
		entity.setStartTime(mStartDateBtn.getText().toString());
		entity.setStartTimeString(mStartDateBtn.getText().toString());
		entity.setEndTime(mEndDateBtn.getText().toString());
		entity.setEndTimeString(mEndDateBtn.getText().toString());
		// Only the first stored image is carried over, and only when editing. The discount and
		// prices are not passed to the preview.
		if (mEntity != null && mEntity.activeInfo != null
				&& mEntity.activeInfo.images_url != null
				&& mEntity.activeInfo.images_url.size() > 0) {
			entity.setPicUrl(mEntity.activeInfo.images_url.get(0));
		}
		Intent intent = new Intent(mContext, ActivePreviewActivity.class);
		intent.putExtra(ActivePreviewActivity.ACTIVE_FLAG, entity);
		startActivity(intent);
	}

	/**
	 * 保存促销，成功后置刷新标志，回到列表时重新请求
	 */
	private void save() {
		String title = mNameEdt.getText().toString();
		if (TextUtils.isEmpty(title)) {
			Toast.makeText(mContext, "促销名称不能为空", Toast.LENGTH_SHORT).show();
			return;
		}
		ActiveTypeInfo type = JApplication.activeTypeList.data.get(mTypeSp
				.getSelectedItemPosition());

		Map<String, String> params = new HashMap<String, String>();
		params.put("shop_id", JApplication.storeID);
		// The id is sent only when editing an existing promotion.
		if (mEntity != null) {
			params.put("id", mEntity.getActiveId());
		}
		params.put("type", type.type);
		params.put("title", title);
		params.put("description", mDescEdt.getText().toString());
		// Dates are sent as the button text, as written by showDatePicker or loaded from the
		// entity.
		params.put("start_time", mStartDateBtn.getText().toString());
		params.put("end_time", mEndDateBtn.getText().toString());
		// A field hidden by showLevels is left out, even if it still holds text from a type picked
		// earlier.
		putNumber(params, "discount", mDiscountLevel, mDiscountEdt);
		putNumber(params, "price", mPriceLevel, mPriceEdt);
		putNumber(params, "dest_price", mCurrentPriceLevel, mCurrentPriceEdt);

		FastJsonRequest<BaseEntity> request = new FastJsonRequest<BaseEntity>(
				Request.Method.POST, "http://e.homeshop.example/api/activity/save",
				BaseEntity.class, params, new Response.Listener<BaseEntity>() {

					@Override
					public void onResponse(BaseEntity response) {
						// Any status other than "1" keeps the form open and shows the server's
						// message.
						if ("1".equals(response.getStatus())) {
							Toast.makeText(mContext, "保存成功",
									Toast.LENGTH_SHORT).show();
							JApplication.activeIsFrush = true;
							finish();
						} else {
							Toast.makeText(mContext, response.getMsg(),
									Toast.LENGTH_SHORT).show();
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						// On an error the form also stays open.
						error.printStackTrace();
						Toast.makeText(mContext, "保存失败", Toast.LENGTH_SHORT)
								.show();
					}
				});
		mQueue.add(request);
	}

	/**
	 * 只提交显示着且已填写的数值
	 */
	private void putNumber(Map<String, String> params, String key, View level,
			EditText edt) {
		// edt.length() counts characters, so text made only of spaces is still sent.
		if (level.getVisibility() == View.VISIBLE && edt.length() > 0) {
			params.put(key, edt.getText().toString());
		}
	}
}
