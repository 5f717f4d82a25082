/*
 * Runs the screen for creating a shop or, when the createFlag extra is false, for viewing and
 * editing the session's current store (JApplication.storeID). In edit mode getShopInfo loads the
 * shop, updateInitData fills and locks the fields, and the right title button's btn_tag_type tag
 * moves between "update" and "save". Province and city spinners are filled from City, and their
 * listeners keep provinceIndex and city_id in step. PositionActivity supplies coordinates, and the
 * camera or ImgFileListActivity supplies pictures, which are kept in picUrlList and thumbUrlList
 * ahead of an empty trailing entry. upload checks the fields, sends each local picture to the
 * image upload endpoint through the shared Volley queue, joins those URLs with the already remote
 * ones using semicolons, and then calls submit to save the shop; in create mode send can first
 * request an SMS code for the phone number.
 */
package com.solvonex.jiajumap.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.solvonex.jiajumap.R;
import com.solvonex.jiajumap.adapter.NewSelectPicAdapter;
import com.solvonex.jiajumap.app.JApplication;
import com.solvonex.jiajumap.data.City;
import com.solvonex.jiajumap.entity.ImageInfo;
import com.solvonex.jiajumap.entity.NewShopOperation;
import com.solvonex.jiajumap.entity.NewStoreInfo;
import com.solvonex.jiajumap.entity.NewStoreInfoEntity;
import com.solvonex.jiajumap.entity.UploadImgEntity;
import com.solvonex.jiajumap.entity.VerificationCode;
import com.solvonex.jiajumap.utils.Constant;
import com.solvonex.jiajumap.utils.ImputMethodUtil;
import com.solvonex.jiajumap.utils.Logger;
import com.solvonex.jiajumap.utils.PicUtil;
import com.solvonex.jiajumap.utils.UtilTools;
import com.solvonex.jiajumap.view.MyGridView;
import com.solvonex.jiajumap.volley.FastJsonFileRequest;
import com.solvonex.jiajumap.volley.FastJsonRequest;
import com.solvonex.jiajumap.volley.MultipartRequestParams;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 执行创建店铺操作
 */
@SuppressLint("NewApi")
public class CreateShopActvity extends BaseActivity {
	//创建店铺编辑框
	private EditText nameEditText,// 店铺名称
			addressEditText,// 店铺地址
			planeEditText,// 座机
			classEditText,// 经营类别
			contactsEditText,// 重要联系人
			contactsPhoneEditText,// 重要联系人电话
			phoneNumber,// 手机号
			verificationCodeEditText;// 用户验证码
	//创建店铺textview
	private TextView locationBtn,// 定位
			getVerificationCodeBtn,// 获取验证码按钮
			imageHint;// 图片提示

	private Spinner provinceSpinner, citySpinner;
	private ArrayAdapter<String> provinceAdapter, cityAdapter;
	private LinearLayout verificationLayout;
	private MyGridView shopPhotoGridView;
	private NewSelectPicAdapter slctPicAdapter;// GridView 显示图片adapter
	/**
	 * Request codes for the picture list and the camera; onActivityResult uses them to tell the
	 * two results apart.
	 */
	public static final int PICTURE = 20000;
	public static final int CAMERA = 10000;
	private Context mContext = CreateShopActvity.this;
	/**
	 * picUrlList and thumbUrlList are parallel lists handed to NewSelectPicAdapter. initGridView
	 * ends each with an empty string, and every added picture is inserted at size()-1 so that
	 * empty entry stays last. upload reads only picUrlList.
	 */
	private LinkedList<String> picUrlList = new LinkedList<String>();
	private LinkedList<String> thumbUrlList = new LinkedList<String>();

	/**
	 * Number of image uploads answered so far in the current upload; reset to 0 before each batch
	 * and compared with the batch size to decide when to submit.
	 */
	private int uploadSucceedCount;
	/**
	 * Read from the intent in initData, defaulting to true; true means create mode, false means
	 * viewing and editing the current store.
	 */
	private boolean createFlag;
	private ProgressDialog proDialog;

	/**
	 * Names shown in the two spinners; spinner positions index into them and the names are passed
	 * back to City to look up ids.
	 */
	private List<String> provinceKey = null;
	private List<String> cityKey = null;
	private int provinceIndex = 0;
	private int cityIndex = 0;

	private String shopName = null;
	private String category = null;
	private String address = null;
	private String plane = null;
	private String contacts = null;
	private String contactsPhone = null;
	private String verificationCode = null;
	private String longitude = "";
	private String latitude = "";
	/**
	 * Set from the loaded shop in edit mode and again on every city selection; upload refuses to
	 * continue while it is empty.
	 */
	private String city_id = null;
	/**
	 * The location button's view id, reused as the request code for PositionActivity.
	 */
	private int POSITION = R.id.new_map_location_btn;

	RequestQueue mQueue;
	/**
	 * Holds the camera output file path between createPicDialog and the CAMERA result.
	 */
	protected String uri;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		mViewId = R.layout.new_create_shop;
		super.onCreate(savedInstanceState);

		// slctPicAdapter is created only in initGridView, so this line needs initData to have run
		// by the time super.onCreate returns.
		slctPicAdapter.setEditable(true);
		addActivity(this);
	}

	@Override
	protected void onDestroy() {
		// Stops the Volley queue created in initData.
		mQueue.stop();
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.shop_photo_image:// 拍照或是选择图片
			createPicDialog();
			break;
		case R.id.new_map_location_btn: // 定位
			Intent intent = new Intent(mContext, PositionActivity.class);
			startActivityForResult(intent, POSITION);
			break;
		case R.id.gets_the_verification_code_btn:// 获取验证码
			send();
			break;
		case R.id.title_rigth_btn:
			btnOnClick(v);
			break;

		}
		// Every click, including the ids handled above, is also passed on to the base class.
		super.onClick(v);
	}

	private void btnOnClick(View v) {
		// The btn_tag_type tag works as a state: "create" submits a new shop; "update" unlocks the
		// fields and becomes "save"; "save" submits the edit, and a successful edit in submit sets
		// it back to "update".
		if ("create".equals(mRightBtn.getTag(R.id.btn_tag_type))) { // 创建
			upload();
		} else if ("update".equals(mRightBtn.getTag(R.id.btn_tag_type))) { // 点击修改
			mRightBtn.setTag(R.id.btn_tag_type, "save");
			mRightBtn.setText("保存");
			nameEditText.setFocusable(true);
			nameEditText.setFocusableInTouchMode(true);
			classEditText.setFocusable(true);
			classEditText.setFocusableInTouchMode(true);
			addressEditText.setFocusable(true);
			addressEditText.setFocusableInTouchMode(true);
			planeEditText.setFocusable(true);
			planeEditText.setFocusableInTouchMode(true);
			contactsEditText.setFocusable(true);
			contactsEditText.setFocusableInTouchMode(true);
			contactsPhoneEditText.setFocusable(true);
			contactsPhoneEditText.setFocusableInTouchMode(true);
			provinceSpinner.setEnabled(true);
			citySpinner.setEnabled(true);
			// Locating is re-enabled here because noBianji cleared this listener.
			locationBtn.setOnClickListener(this);
			slctPicAdapter.setEditable(true);
			slctPicAdapter.notifyDataSetChanged();
		} else if ("save".equals(mRightBtn.getTag(R.id.btn_tag_type))) { // 提交修改后的数据
			upload();
			ImputMethodUtil.hide(nameEditText);
		}
	}

	class ProvinceSelectedListener implements AdapterView.OnItemSelectedListener {
		@Override
		public void onItemSelected(AdapterView<?> adapter, View view,
				int position, long id) {
			provinceIndex = position;
			// Each province change rebuilds the city adapter and preselects the index City gives
			// for city_id in that province, so a loaded shop's city appears once initCity selects
			// its province.
			cityKey = City.getInstance().getCityValue(
					provinceKey.get(position));
			cityIndex = City.getInstance().getCityIndex(provinceKey.get(position), city_id);
			cityAdapter = new ArrayAdapter<String>(CreateShopActvity.this,
					android.R.layout.simple_spinner_item, cityKey);
			cityAdapter
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			citySpinner.setAdapter(cityAdapter);
			citySpinner.setSelection(cityIndex);
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {
		}
	}

	class CitySelectedListener implements AdapterView.OnItemSelectedListener {
		@Override
		public void onItemSelected(AdapterView<?> adapter, View view,
				int position, long id) {
			// The id is looked up from the current province name and the chosen city name, so
			// provinceIndex must already match the province spinner, which
			// ProvinceSelectedListener keeps true.
			city_id = City.getInstance().getCityId(provinceKey.get(provinceIndex),
					cityKey.get(position));
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {
		}
	}

	@Override
	protected void initView() {
		super.initView();
		nameEditText = (EditText) findViewById(R.id.new_shop_name_edit);
		classEditText = (EditText) findViewById(R.id.new_experience_class_edit);
		provinceSpinner = (Spinner) findViewById(R.id.spinner01);
		citySpinner = (Spinner) findViewById(R.id.spinner02);
		addressEditText = (EditText) findViewById(R.id.new_shop_address_edit);
		locationBtn = (TextView) findViewById(R.id.new_map_location_btn);
		planeEditText = (EditText) findViewById(R.id.new_plane_edit);
		imageHint = (TextView) findViewById(R.id.new_shop_image_hint);
		shopPhotoGridView = (MyGridView) findViewById(R.id.new_create_shop_image);
		contactsEditText = (EditText) findViewById(R.id.new_important_contacts_edit);
		contactsPhoneEditText = (EditText) findViewById(R.id.new_contacts_phone_edit);
		phoneNumber = (EditText) findViewById(R.id.new_mobile_phone_number);
		getVerificationCodeBtn = (TextView) findViewById(R.id.gets_the_verification_code_btn);
		verificationCodeEditText = (EditText) findViewById(R.id.new_verification_code_edit);
		verificationLayout = (LinearLayout) findViewById(R.id.mobile_phone_verification_layout);

		mRightBtn.setTag(R.id.btn_tag_title, "确认返回");
		mRightBtn.setTag(R.id.btn_tag_content, "店铺内容已修改，是否直接退出？");
	}

	@SuppressLint("NewApi")
	@Override
	protected void initData() {
		super.initData();

		picUrlList.clear();
		thumbUrlList.clear();
		// One queue serves every request on this screen and is stopped in onDestroy.
		mQueue = Volley.newRequestQueue(getApplicationContext());

		createFlag = this.getIntent().getBooleanExtra("createFlag", true);

		mRightBtn.setVisibility(View.VISIBLE);

		// Create mode shows the verification row, prefills the phone with JApplication.MOBILE and
		// enables locating and code requests straight away.
		if (createFlag) {
			initCity();
			mTitleTv.setText("创建店铺");
			mRightBtn.setText("创建");
			mRightBtn.setTag(R.id.btn_tag_type, "create");
			phoneNumber.setText(JApplication.MOBILE);
			verificationLayout.setVisibility(View.VISIBLE);
			imageHint.setVisibility(View.VISIBLE);
			locationBtn.setOnClickListener(this);
			getVerificationCodeBtn.setOnClickListener(this);
			
		} else {
			//商户编辑
			mRightBtn.setText("修改");
			// Edit mode starts as "update"; the fields are locked by updateInitData once the shop
			// has loaded.
			mRightBtn.setTag(R.id.btn_tag_type, "update");
			imageHint.setVisibility(View.GONE);
			mTitleTv.setText(JApplication.storeName);
			verificationLayout.setVisibility(View.GONE);
			// The shop info arrives asynchronously after initData returns, so initGridView below
			// has already added the empty entry that updateInitData inserts photos in front of.
			getShopInfo();
		}

		initGridView();

	}

	public void getShopInfo() {
		// The dialog cannot be cancelled; it is dismissed in both callbacks below.
		final ProgressDialog progressDialog = ProgressDialog.show(mContext,
				"提示", "正在加载，请稍等...", true, false);

		Map<String, String> params = new HashMap<String, String>();
		params.put("shop_id", JApplication.storeID);
		params.put("own_uid", JApplication.UID);

		FastJsonRequest<NewStoreInfo> request = new FastJsonRequest<NewStoreInfo>(
				Request.Method.POST, "https://merchant.example/city/shop/get",
				NewStoreInfo.class, params,
				new Response.Listener<NewStoreInfo>() {
					@Override
					public void onResponse(NewStoreInfo response) {
						progressDialog.dismiss();
						// errno 0 means success. Any other errno, or a network error, closes the
						// screen.
						if (response.getErrno() == 0) {
							updateInitData(response.getData());
						} else {
							finish();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						progressDialog.dismiss();
						error.printStackTrace();
						finish();
					}
				});

		mQueue.add(request);
	}

	public void initGridView() {

		// The empty entry marks the end of both lists; upload skips it but it still counts toward
		// size, so a size of 1 means no pictures.
		picUrlList.add("");
		thumbUrlList.add("");

		slctPicAdapter = new NewSelectPicAdapter(mContext, picUrlList,
				thumbUrlList, null, shopPhotoGridView,
				createFlag);

		shopPhotoGridView.setAdapter(slctPicAdapter);

		// The grid height is recomputed one second after setup, from the children laid out by
		// then.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				PicUtil.setGridViewHeightBasedOnChildren(shopPhotoGridView);
			}
		}, 1000);

		slctPicAdapter.setOnCLickSlctPicListener(selectPicListener);
	}

	public void updateInitData(NewStoreInfoEntity data) {

		if (data != null) {

			nameEditText.setText(data.getName());
			classEditText.setText(data.getCategory());
			city_id = data.getCity_id();
			// provinceIndex is derived from city_id here because initCity keeps it in edit mode
			// and selects that province.
			provinceIndex = City.getInstance().getProvinceId(city_id);
			addressEditText.setText(data.getAddress());
			planeEditText.setText(data.getTel());
			contactsEditText.setText(data.getMain_contacter());
			contactsPhoneEditText.setText(data.getMain_contact_phone());

			noBianji();

			longitude = data.getLongitude();
			latitude = data.getLatitude();
			// The button only reads located when both coordinates are non-null; upload still
			// requires them to be non-empty.
			if (latitude != null && longitude != null) {
				locationBtn.setText("已定位");
			}
			initCity();
			if (data.getPhoto_url() != null) {
				for(ImageInfo ii : data.getPhoto_url()){
					// Each photo is inserted before the empty entry, and its big and thumbnail
					// URLs share one index in the two lists.
					picUrlList.add(picUrlList.size()-1, ii.big_url);
					thumbUrlList.add(thumbUrlList.size()-1, ii.thumb_url);
				}
				
			}

			slctPicAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * noBianji makes the text fields unfocusable, disables both spinners and the location button,
	 * and makes the picture adapter non-editable; the "update" branch of btnOnClick undoes each
	 * step.
	 */
	private void noBianji() {
		nameEditText.setFocusable(false);
		nameEditText.setFocusableInTouchMode(false);
		classEditText.setFocusable(false);
		classEditText.setFocusableInTouchMode(false);
		addressEditText.setFocusable(false);
		addressEditText.setFocusableInTouchMode(false);
		planeEditText.setFocusable(false);
		planeEditText.setFocusableInTouchMode(false);
		contactsEditText.setFocusable(false);
		contactsEditText.setFocusableInTouchMode(false);
		contactsPhoneEditText.setFocusable(false);
		contactsPhoneEditText.setFocusableInTouchMode(false);
		provinceSpinner.setEnabled(false);
		citySpinner.setEnabled(false);
		locationBtn.setOnClickListener(null);

		slctPicAdapter.setEditable(false);

		slctPicAdapter.notifyDataSetChanged();
	}

	private void initCity() {
		provinceKey = City.getInstance().getProvinceKey();

		provinceAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, provinceKey);
		provinceAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		provinceSpinner.setAdapter(provinceAdapter);
		// The listeners are attached before the selection below, so that selection is what fills
		// the city spinner.
		provinceSpinner.setOnItemSelectedListener(new ProvinceSelectedListener());
		citySpinner.setOnItemSelectedListener(new CitySelectedListener());
		// In create mode the default province comes from City; in edit mode the index set by
		// updateInitData is kept.
		if (createFlag) {
			provinceIndex = City.getInstance().getProvinceId();
		}
		provinceSpinner.setSelection(provinceIndex, true);
	}

	/**
	 * submit posts the fields captured by upload, with imageUrl being the semicolon-joined picture
	 * URLs, and is only called by upload.
	 */
	private void submit(String imageUrl) {

		Map<String, String> params = new HashMap<String, String>();
		// A new shop is tied to the verified mobile number, while an edit names the existing
		// shop_id.
		if (createFlag) {
			params.put("mobile", JApplication.MOBILE);
		} else {
			params.put("shop_id", JApplication.storeID);
		}
		params.put("own_uid", JApplication.UID);
		params.put("name", shopName);
		params.put("address", address);
		params.put("category", category);
		params.put("main_contact_phone", contactsPhone);
		params.put("main_contacter", contacts);
		params.put("city_id", city_id);
		params.put("tel", plane);
		params.put("longitude", longitude);
		params.put("latitude", latitude);
		params.put("photo", imageUrl);
		// pin is sent in both modes; in edit mode its row is hidden.
		params.put("pin", verificationCode);

		FastJsonRequest<NewShopOperation> request = new FastJsonRequest<NewShopOperation>(
				Request.Method.POST, "https://merchant.example/city/shop/save",
				NewShopOperation.class, params,
				new Response.Listener<NewShopOperation>() {
					@Override
					public void onResponse(NewShopOperation response) {
						proDialog.dismiss();
						if (response.getErrno() == 0) {
							// After a create, the new shop's id, URL and name become the session's
							// current store. The mobile number is saved as USER_NAME, and the
							// screen is replaced by HomeActivity.
							if(createFlag){
								JApplication.storeID = response.getData().getShop_id();
								JApplication.storeUrl = response.getData().getShop_url();
								JApplication.storeName = shopName;

								UtilTools.saveInfo2Prefence(CreateShopActvity.this, "USER_INFO",	"USER_NAME",	JApplication.MOBILE);
								
								startActivity(new Intent(CreateShopActvity.this,HomeActivity.class));
								CreateShopActvity.this.finish();
							} else {
								// A successful edit renames the title, returns the button to
								// "update" and locks the fields again.
								JApplication.storeName = shopName;
								mTitleTv.setText(JApplication.storeName);;
								mRightBtn.setText("修改");
								mRightBtn.setTag(R.id.btn_tag_type, "update");
								noBianji();
							}
							
							showToast("成功！");
						} else {
							// On failure the fields stay editable so the user can retry; showToast
							// also closes proDialog.
							showToast("失败！");
						}

					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// A network error only closes the dialog; the button state is unchanged,
						// so the user can submit again.
						proDialog.dismiss();
						error.printStackTrace();
					}
				});

		mQueue.add(request);
	}

	private void createPicDialog(){
		final AlertDialog.Builder builder= new  AlertDialog.Builder(this);
		 
		// which 0 starts the camera and which 1 opens ImgFileListActivity; any other index does
		// nothing.
		builder.setItems(getResources().getStringArray(R.array.active_choice_pic_type),new  DialogInterface.OnClickListener(){   
			@Override
		     public  void  onClick(DialogInterface dialog, int which)  {   
		         switch  (which){
				case  0:
					Toast.makeText(getApplicationContext(), "请横向拍照",Toast.LENGTH_LONG).show();
					// The file name is the current time in milliseconds; uri is then replaced by
					// the full path the camera is told to write to.
					uri = System.currentTimeMillis() + ".jpg";
					new File(Constant.CREATE_ACTIVE_PIC_URL).mkdirs();
					Intent camera = new  Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					Uri imageUri = Uri.fromFile(new File(Constant.CREATE_ACTIVE_PIC_URL, uri));
					uri = imageUri.getPath();
					camera.putExtra(MediaStore.EXTRA_OUTPUT,imageUri);
					startActivityForResult(camera,CAMERA);
					builder.create().dismiss();
					break;   
				case  1:
					Intent intent = new  Intent();
					intent.setClass(mContext,ImgFileListActivity.class);
					startActivityForResult(intent, PICTURE);
					break;   
		         }   
		     }   
		   });   
		 
		builder.create().show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			
		// POSITION, the location button's view id, is the request code PositionActivity was
		// started with. The coordinates only replace the old ones when present.
		if (requestCode == POSITION && data != null) {
			// With no extras, execution falls through to the checks below and then to
			// super.onActivityResult.
			Bundle bundle = data.getExtras();
			if (bundle != null) {
				if (bundle.getString("latitude") != null) {
					latitude = bundle.getString("latitude");
				}
				if (bundle.getString("longitude") != null) {
					longitude = bundle.getString("longitude");
				}
				// The button is marked located even when neither key was present, keeping whatever
				// coordinates were there before.
				locationBtn.setText("已定位");
				return;
			}

		}
		// A cancelled capture adds nothing.
		if (requestCode == CAMERA && resultCode == Activity.RESULT_OK) {
			String filename = uri;
			// With no result Intent, or one without a thumbnail, the camera wrote the full image to
			// the EXTRA_OUTPUT path in uri. It is rotated and rewritten in place as JPEG at quality 80.
			if (data == null || !data.hasExtra("data")) {
				Logger.d(mContext, filename);
				Bitmap btmp = PicUtil.rotateBitmap(filename);
				try {
					FileOutputStream fout = new FileOutputStream(filename);
					btmp.compress(Bitmap.CompressFormat.JPEG, 80, fout);
					btmp.recycle();
					fout.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			} else {
				// 判断SD卡是否已挂载
				String storage = Environment.getExternalStorageState();
				// With storage not mounted, the method returns before adding a picture.
				if (storage.equals(Environment.MEDIA_MOUNTED)) {
					// 存入SD卡
					String name = DateFormat.format("yyyyMMdd_hhmmss",
							Calendar.getInstance(Locale.CHINA))
							+ ".jpg";
					// Here the camera returned only a thumbnail Bitmap, which is saved as JPEG at
					// quality 80 to a file named by the current date and time.
					Bundle bundle = data.getExtras();
					Bitmap bitmap = (Bitmap) bundle.get("data");
					FileOutputStream fout = null;
					File file = new File(Constant.CREATE_ACTIVE_PIC_URL);
					if (!file.isDirectory()) {
						file.mkdirs();
					}
					filename = file.getPath() + File.separator + name;
					try {
						fout = new FileOutputStream(filename);
						bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fout);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} finally {
						try {
							bitmap.recycle();
							if (fout != null) {
								fout.flush();
								fout.close();
							}
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				} else {
					return;
				}
			}
			// The saved path is inserted before the empty entry in both lists, then the grid
			// height is recomputed for the new row count.
			picUrlList.add(picUrlList.size() - 1, filename);
			thumbUrlList.add(thumbUrlList.size() - 1, filename);
			slctPicAdapter.notifyDataSetChanged();
			PicUtil.setGridViewHeightBasedOnChildren(shopPhotoGridView);
		} else if (requestCode == PICTURE && data != null) {

			Bundle bundle = data.getExtras();
			// ImgFileListActivity returns the chosen paths under "files".
			if (bundle != null && bundle.getStringArrayList("files") != null) {
				ArrayList<String> listfile = bundle.getStringArrayList("files");
				new File(Constant.CREATE_ACTIVE_PIC_URL).mkdirs();

				for (String fileUrl : listfile) {
					// Each chosen file is scaled by getSmallBitmap and saved as a JPEG at quality
					// 80 under a new name made of the current milliseconds and the original
					// extension (the text after the last dot); that copy, not the original, is
					// what gets listed and uploaded.
					Bitmap btmp = PicUtil.getSmallBitmap(fileUrl);
					try {
						String[] exts = fileUrl.split("\\.");
						Uri imageUri = Uri.fromFile(new File(
								Constant.CREATE_ACTIVE_PIC_URL, System
										.currentTimeMillis()
										+ "."
										+ exts[exts.length - 1]));
						String smallPic = imageUri.getPath();
						FileOutputStream fout = new FileOutputStream(smallPic);
						btmp.compress(Bitmap.CompressFormat.JPEG, 80, fout);
						btmp.recycle();
						fout.close();
						picUrlList.add(picUrlList.size() - 1, smallPic);
						thumbUrlList.add(thumbUrlList.size() - 1, smallPic);

					} catch (IOException e) {
						// A file that fails to write is skipped and the remaining files are still
						// processed.
						e.printStackTrace();
					}

				}
				slctPicAdapter.notifyDataSetChanged();
				PicUtil.setGridViewHeightBasedOnChildren(shopPhotoGridView);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void upload() {
		// The dialog is shown before the checks because each failing check calls showToast, which
		// also dismisses it.
		proDialog = ProgressDialog.show(mContext, "提示",
				"正在提交数据，请稍等...", true, false);

		shopName = nameEditText.getText().toString();
		category = classEditText.getText().toString();
		address = addressEditText.getText().toString();
		plane = planeEditText.getText().toString();
		contacts = contactsEditText.getText().toString();
		contactsPhone = contactsPhoneEditText.getText().toString();
		verificationCode = verificationCodeEditText.getText().toString();

		// Checks run in order and only the first empty field is reported; the verification code
		// and phone number are required only in create mode.
		if (TextUtils.isEmpty(shopName)) {
			showToast("店铺名称不可为空！");

		} else if (TextUtils.isEmpty(category)) {
			showToast("类别不可为空！");

		} else if (TextUtils.isEmpty(address)) {
			showToast("地址不可为空！");

		} else if (TextUtils.isEmpty(city_id)) {
			showToast("请选择城市不可为空！");

		} else if (TextUtils.isEmpty(longitude) || TextUtils.isEmpty(latitude)) {
			showToast("请定位！");

		} else if (TextUtils.isEmpty(plane)) {
			showToast("座机不可为空！");

		} else if (TextUtils.isEmpty(contacts)) {
			showToast("重要联系人不可为空！");

		} else if (TextUtils.isEmpty(contactsPhone)) {
			showToast("重要联系人电话不可为空！");

		} else if (TextUtils.isEmpty(verificationCode) && createFlag) {
			showToast("请输入验证码！");

		} else if (TextUtils.isEmpty(phoneNumber.getText()) && createFlag) {
			showToast("验证手机号不可为空！");

		} else {

			uploadSucceedCount = 0;

			final StringBuilder imageUrls = new StringBuilder();
			final ArrayList<String> uploadUrlList = new ArrayList<String>();

			// 已上传的网络图片直接拼接，本地图片待上传
			for (String fileUrl : picUrlList) {
				// Entries that are empty or start with "http" are joined directly; the rest are
				// local paths to upload. For example, remote R, local L and the empty entry give
				// imageUrls "R" and uploadUrlList [L].
				if (fileUrl.isEmpty() || fileUrl.substring(0, 4).equals("http")) {
					if (imageUrls.length() == 0) {
						imageUrls.append(fileUrl);
					} else if (!TextUtils.isEmpty(fileUrl) && fileUrl.length() > 4) {
						imageUrls.append(";" + fileUrl);
					}
				} else {
					uploadUrlList.add(fileUrl);
				}
			}

			// A size of 1 means only the empty entry, so nothing is submitted.
			if (picUrlList.size() == 1) {
				showToast(R.string.add_picture_plz);
				proDialog.dismiss();
			} else if (uploadUrlList.size() == 0) {
				// With no local pictures, the joined remote URLs are submitted at once.
				submit(imageUrls.toString());
			}
			// Each local file is queued as its own multipart request.
			for (String fileUrl : uploadUrlList) {
				if (!fileUrl.isEmpty()) {
					MultipartRequestParams mrp = new MultipartRequestParams();
					mrp.put("file", new File(fileUrl));

					FastJsonFileRequest<UploadImgEntity> request = new FastJsonFileRequest<UploadImgEntity>(
							Request.Method.POST,
							"https://merchant.example/api/image/upload",
							UploadImgEntity.class, mrp,
							new Response.Listener<UploadImgEntity>() {
								@Override
								public void onResponse(UploadImgEntity response) {
									Logger.d(mContext,
											response.data.image_url);

									// URLs are appended in the order responses arrive. Continuing
									// the example: L returns U, imageUrls becomes "R;U", the count
									// reaches 1, which equals uploadUrlList.size(), and submit
									// runs.
									uploadSucceedCount++;
									if (imageUrls.length() == 0) {
										imageUrls.append(response.data.image_url);
									} else {
										imageUrls.append(";"
												+ response.data.image_url);
									}
									Logger.d(mContext, "uploadSucceedCount:"
											+ uploadSucceedCount
											+ "__uploadUrlList.size:"
											+ uploadUrlList.size());
									if (uploadSucceedCount == uploadUrlList.size()) {
										submit(imageUrls.toString());
									}
								}
							}, new Response.ErrorListener() {
								@Override
								public void onErrorResponse(VolleyError arg0) {
									// After any failed upload the count can no longer reach the
									// batch size, so this batch never submits; the user can press
									// the button again.
									proDialog.dismiss();
									arg0.printStackTrace();
								}
							});

					mQueue.add(request);

				}
			}
		}
	}

	/**
	 * send requests an SMS code for the entered number; it stops early with a message when the
	 * field is empty.
	 */
	private void send() {
		if (TextUtils.isEmpty(phoneNumber.getText())) {
			Toast.makeText(getApplicationContext(), "手机号不可为空", Toast.LENGTH_SHORT)
					.show();
			return;
		}

		final ProgressDialog progressDialog = ProgressDialog.show(mContext,
				"提示", "正在加载，请稍等...", true, false);

		Map<String, String> params = new HashMap<String, String>();
		params.put("mobile", phoneNumber.getText().toString());
		FastJsonRequest<VerificationCode> request = new FastJsonRequest<VerificationCode>(
				Request.Method.POST, "https://merchant.example/city/sms/send",
				VerificationCode.class, params,
				new Response.Listener<VerificationCode>() {
					@Override
					public void onResponse(VerificationCode response) {
						progressDialog.dismiss();
						if (response.getErrno() == 0) {
							Toast.makeText(getApplicationContext(), "成功！",
									Toast.LENGTH_SHORT).show();
							// Only after a successful send does the number become
							// JApplication.MOBILE, which submit sends as "mobile" in create mode.
							JApplication.MOBILE = phoneNumber.getText().toString();
						} else {
							Toast.makeText(getApplicationContext(), "失败！",
									Toast.LENGTH_SHORT).show();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						progressDialog.dismiss();
						error.printStackTrace();
					}
				});

		mQueue.add(request);
	}

	/**
	 * Both showToast overloads also dismiss proDialog when it exists, so they end any upload in
	 * progress.
	 */
	public void showToast(String text){
		Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT).show();
		if(proDialog != null){
			proDialog.dismiss();
		}
	}
	public void showToast(int rid){
		Toast.makeText(getApplicationContext(), getResources().getString(rid), Toast.LENGTH_SHORT).show();
		if(proDialog != null){
			proDialog.dismiss();
		}
	}
	
	//监听选择图片的点击事件，弹出拍照或选图对话框
   private NewSelectPicAdapter.OnClickSelectPicListener selectPicListener = new NewSelectPicAdapter.OnClickSelectPicListener() {
 	@Override
 	public void onClick() {
 		createPicDialog();
 	}
 	};
}
