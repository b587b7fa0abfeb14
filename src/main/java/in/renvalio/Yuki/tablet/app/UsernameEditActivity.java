/*
 * Lets the user type a new nickname and submits it as a UserSaveApi request started on NetworkMgr.
 * The result listener is added in onCreate and removed in onDestroy, so results only arrive while
 * the screen exists. On success the response data is cached under DataMgr.CACHE_KEY_USER with the
 * current time, the result is set to RESULT_OK and the screen closes. On failure a toast shows the
 * error description and the user can try again.
 */
package in.renvalio.Yuki.tablet.app;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import in.renvalio.Yuki.tablet.R;
import in.renvalio.Yuki.tablet.api.UserSaveApi;
import in.renvalio.Yuki.tablet.data.ApiErrorMessage;
import in.renvalio.Yuki.tablet.data.CachedData;
import in.renvalio.Yuki.tablet.data.DataMgr;
import in.renvalio.Yuki.tablet.misc.FontUtil;
import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.network.NetworkMgr;

public class UsernameEditActivity extends BaseActivity implements View.OnClickListener {

	private EditText nameEditText;

	private UserSaveApi userSaveApi;

	private NetworkMgr.OnApiCallFinishedListener userSaveListener = new NetworkMgr.OnApiCallFinishedListener() {

		@Override
		public void onApiCallFinished(ApiCallResponse<?> response) {
			// Reference comparison with the newest request, so results of any other call reaching
			// this listener are ignored, including an earlier save that a later tap replaced.
			if (response.getApi() == userSaveApi) {
				if (response.isSucceeded()) {
					showToast("保存成功");
					setResult(RESULT_OK);
					// Overwrites the cached user entry that DataReader.getCurrentUser reads; when
					// the response has no data the entry is still saved, with null data.
					CachedData userData = new CachedData();
					if (response.getData() != null) {
						userData.setData(response.getData());
					}
					userData.setUpdatedAt(System.currentTimeMillis());
					userData.save(DataMgr.getInstance(), DataMgr.CACHE_KEY_USER);
					finish();
				} else {
					ApiErrorMessage message = (ApiErrorMessage) response.getErrorMessage();
					showToast("保存失败：" + message.getDescription());
				}
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_username_edit);
		NetworkMgr.getInstance().addOnApiCallFinishedListener(userSaveListener);
		initView();
	}

	private void initView() {
		TextView titleText = (TextView) findViewById(R.id.naviTextView);
		titleText.setTypeface(FontUtil.getLTHTypeface());
		titleText.setText("修改昵称");

		TextView saveBtn = (TextView) findViewById(R.id.naviRightBtn);
		saveBtn.setTypeface(FontUtil.getLTHTypeface());
		saveBtn.setText("保存");
		saveBtn.setOnClickListener(this);
		saveBtn.setVisibility(View.VISIBLE);

		nameEditText = (EditText) findViewById(R.id.nameEdit);
		findViewById(R.id.naviBackBtn).setOnClickListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		NetworkMgr.getInstance().removeOnApiCallFinishedListener(userSaveListener);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.naviBackBtn:
			finish();
			break;
		case R.id.naviRightBtn:
			saveNickname();
			break;
		default:
			break;
		}
	}

	private void saveNickname() {
		// Trimming first means input of only spaces counts as empty and is rejected below.
		String name = nameEditText.getText().toString().trim();
		if (TextUtils.isEmpty(name)) {
			Toast.makeText(this, "昵称不能为空", Toast.LENGTH_SHORT).show();
			return;
		}

		// A new request is built per tap and the field keeps only the newest, which the reference
		// check in the listener relies on.
		userSaveApi = new UserSaveApi();
		userSaveApi.setNickname(name);
		NetworkMgr.getInstance().startSync(userSaveApi);
	}

	private void showToast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

}
