/*
 * Lets a user write a text post for a group, attach images from the gallery or the camera, and
 * optionally mirror the text to Sina Weibo and QZone through ShareSDK. Picked or photographed
 * images come back through onActivityResult. They are decoded, shown as thumbnails and kept as
 * URIs in selectedImages. On send, the text is first shared to the selected platforms. It is then
 * saved through GroupTopicSaveApi, either at once or, when images exist, after each image has been
 * uploaded with Qiniu and all URLs are in. The save result arrives through NetworkMgr's listener,
 * registered only between onStart and onStop, and platform authorization results are routed back
 * as Handler messages.
 */
package in.renvalio.Yuki.tablet.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.framework.utils.UIHandler;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qzone.QZone;

import com.qiniu.auth.JSONObjectRet;
import com.qiniu.conf.Conf;
import com.qiniu.io.IO;
import com.qiniu.io.PutExtra;

import in.renvalio.Yuki.tablet.R;
import in.renvalio.Yuki.tablet.api.GroupTopicSaveApi;
import in.renvalio.Yuki.tablet.constant.IntentKeyConstants;
import in.renvalio.Yuki.tablet.misc.FontUtil;
import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.misc.DensityUtil;
import in.renvalio.peterson.network.NetworkMgr;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Receives four kinds of callbacks on this one instance: NetworkMgr call results, view clicks,
 * ShareSDK platform actions and Handler messages.
 */
public class TopicPostActivity extends BaseActivity implements NetworkMgr.OnApiCallFinishedListener,
        View.OnClickListener, PlatformActionListener, Handler.Callback {

    /**
     * Message codes posted by the ShareSDK callbacks and read back in handleMessage; they only
     * need to differ from each other.
     */
    private final static int MSG_AUTH_CANCEL = 3;
    private final static int MSG_AUTH_ERROR = 4;
    private final static int MSG_AUTH_COMPLETE = 5;
    /**
     * Camera photos are written into this directory, which is resolved once when the class loads
     * from the external storage root.
     */
    private static final File PHOTO_DIR = new File(Environment.getExternalStorageDirectory() + "/DCIM/Camera");

    private Bitmap bitmap;
    private EditText contentEditText;
    private List<Uri> selectedImages;
    private GroupTopicSaveApi saveApi;
    /**
     * One slot per selected image, filled by index as uploads succeed; a null slot marks an upload
     * that has not succeeded.
     */
    private String[] imageUrls;
    private LinearLayout imagePicker;
    /**
     * Soft keyboard height in pixels, 0 until the layout listener measures a difference above 100.
     */
    private int keyBoardHeight;
    /**
     * Validity flags say whether a platform already holds an authorization, in which case
     * selecting it starts no login.
     */
    private boolean qzoneValid = false;
    private ImageView qzoneImage;
    private ImageView sinaImage;
    private LinearLayout imageContainer;
    private String groupId;
    private String groupName;
    private boolean sinaValid = false;
    /**
     * Selection flags say whether the post is mirrored to that platform; initSNSView sets them
     * equal to the validity flags.
     */
    private boolean qzoneSelected = false;
    private boolean sinaSelected = false;
    /**
     * The file handed to the camera, read back when the camera result arrives, so it must still be
     * set then.
     */
    private File mCurrentPhotoFile;
    /**
     * One dialog reference shared by authorization, upload and save progress;
     * dismissProgressDialog closes whichever one it holds.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_topic_post);
        selectedImages = new ArrayList<Uri>();
        // groupId goes to the save request and groupName into the shared text; both are null if
        // the intent lacks these extras.
        groupId = getIntent().getStringExtra("groupId");
        groupName = getIntent().getStringExtra("groupName");
        // ShareSDK is initialized before initSNSView asks it for platforms.
        ShareSDK.initSDK(this);
        initView();
    }

    private void initView() {
        // Resize mode makes the window shrink around the keyboard, which is what lets the layout
        // listener measure it.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        findViewById(R.id.naviBackBtn).setOnClickListener(this);

        TextView titleTextView = (TextView) findViewById(R.id.naviTextView);
        titleTextView.setTypeface(FontUtil.getLTHTypeface());
        titleTextView.setText("发帖");

        TextView sendBtn = (TextView) findViewById(R.id.naviRightBtn);
        sendBtn.setTypeface(FontUtil.getLTHTypeface());
        sendBtn.setText("发送");
        sendBtn.setVisibility(View.VISIBLE);
        sendBtn.setOnClickListener(this);

        imagePicker = (LinearLayout) findViewById(R.id.imagePicker);
        contentEditText = (EditText) findViewById(R.id.content);
        findViewById(R.id.cameraBtn).setOnClickListener(this);
        findViewById(R.id.selectImageBtn).setOnClickListener(this);
        imageContainer = (LinearLayout) findViewById(R.id.imageContainer);
        sinaImage = (ImageView) findViewById(R.id.sinaImage);
        qzoneImage = (ImageView) findViewById(R.id.qzoneImage);
        sinaImage.setOnClickListener(this);
        qzoneImage.setOnClickListener(this);
        initSNSView();
        final LinearLayout root = (LinearLayout) findViewById(R.id.root);
        // Measure the soft keyboard height once so the image picker can take its place
        root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                // Once a height above 100 is stored, later layout passes skip the measurement
                // entirely.
                if (keyBoardHeight <= 100) {
                    Rect r = new Rect();
                    root.getWindowVisibleDisplayFrame(r);

                    int screenHeight = root.getRootView().getHeight();
                    // The visible frame excludes the keyboard, so the gap is the keyboard plus the
                    // status bar. For example, a 1280 px root with a visible frame from 50 to 700
                    // gives 1280 - 650 = 630, and a 50 px status bar leaves 580.
                    int heightDifference = screenHeight - (r.bottom - r.top);
                    int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
                    if (resourceId > 0) {
                        heightDifference -= getResources().getDimensionPixelSize(resourceId);
                    }
                    // A difference of 100 px or less is taken as no keyboard on screen, and the
                    // height stays unmeasured.
                    if (heightDifference > 100) {
                        keyBoardHeight = heightDifference;
                        imagePicker.getLayoutParams().height = keyBoardHeight;
                        // With the picker now sized to the keyboard, later keyboard appearances
                        // pan the window instead of resizing it.
                        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                    }
                }
            }
        });
    }

    private void initSNSView() {
        // Preselects each platform that already holds an authorization, so posts are shared there
        // by default. handleMessage runs this again after an authorization completes, which
        // refreshes both icons and both selections.
        Platform qzone = ShareSDK.getPlatform(TopicPostActivity.this, QZone.NAME);
        Platform sina = ShareSDK.getPlatform(TopicPostActivity.this, SinaWeibo.NAME);
        qzoneValid = qzone.isValid();
        sinaValid = sina.isValid();
        qzoneSelected = qzoneValid;
        sinaSelected = sinaValid;
        if (sinaSelected) {
            sinaImage.setImageResource(R.drawable.logo_sinaweibo);
        } else {
            sinaImage.setImageResource(R.drawable.logo_sinaweibo_disbale);
        }
        if (qzoneSelected) {
            qzoneImage.setImageResource(R.drawable.logo_qzone);
        } else {
            qzoneImage.setImageResource(R.drawable.logo_qzone_disable);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The save result is handled only while this listener is registered, that is, between
        // onStart and onStop.
        NetworkMgr.getInstance().addOnApiCallFinishedListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        NetworkMgr.getInstance().removeOnApiCallFinishedListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes any dialog still showing so that it does not outlive the activity's window.
        dismissProgressDialog();
    }

    @Override
    public void onApiCallFinished(ApiCallResponse<?> response) {
        // Responses for other calls are ignored; the check compares identity with the saveApi of
        // the latest send.
        if (response != null && response.getApi() == saveApi) {
            dismissProgressDialog();
            if (response.isSucceeded()) {
                Toast.makeText(TopicPostActivity.this, "帖子发表成功^_^", Toast.LENGTH_SHORT).show();
                // Finishing after three seconds leaves time for the success toast to be read.
                contentEditText.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        TopicPostActivity.this.finish();
                    }
                }, 3 * 1000);
            } else {
                Toast.makeText(TopicPostActivity.this, "帖子发布错误", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.naviBackBtn:
                finish();
                break;
            case R.id.naviRightBtn:
                send();
                break;
            case R.id.cameraBtn:
                showImagePicker();
                break;
            case R.id.selectImageBtn:
                selectImageDialog();
                break;
            case R.id.sinaImage:
                // 101 selects the Sina Weibo branch and 102 the QZone branch in handleThirdParty.
                handleThirdParty(101);
                break;
            case R.id.qzoneImage:
                handleThirdParty(102);
                break;
            default:
                break;
        }
    }

    /**
     * Toggles a platform's selection and icon; selecting a platform without a valid authorization
     * also starts a login. The new Platform instance is used only for that login, while
     * shareContent fetches the platform from ShareSDK again.
     */
    private void handleThirdParty(int platformType) {
        if (platformType == 102) {
            Platform qzone = new QZone(this);
            qzoneSelected = !qzoneSelected;
            if (qzoneSelected) {
                qzoneImage.setImageResource(R.drawable.logo_qzone);
                if (!qzoneValid) {
                    authorize(qzone);
                }
            } else {
                qzoneImage.setImageResource(R.drawable.logo_qzone_disable);
            }
        } else if (platformType == 101) {
            Platform sina = new SinaWeibo(this);
            sinaSelected = !sinaSelected;
            if (sinaSelected) {
                sinaImage.setImageResource(R.drawable.logo_sinaweibo);
                if (!sinaValid) {
                    authorize(sina);
                }
            } else {
                sinaImage.setImageResource(R.drawable.logo_sinaweibo_disbale);
            }
        }
    }

    private void authorize(Platform platform) {
        // Asking for the user's profile leads ShareSDK into its login. Success, error or cancel
        // comes back through onComplete, onError and onCancel, and the dialog can be cancelled
        // with back.
        progressDialog = ProgressDialog.show(TopicPostActivity.this, "请稍候", "布丁娘正在绑定社交网络...", false, true);
        platform.setPlatformActionListener(this);
        platform.SSOSetting(true);
        platform.showUser(null);
    }

    /**
     * Sharing to the selected platforms happens before, and regardless of, the save or the image
     * uploads.
     */
    private void send() {
        String content = contentEditText.getText().toString().trim();
        if (TextUtils.isEmpty(content)) {
            Toast.makeText(this, "帖子内容不能为空", Toast.LENGTH_SHORT).show();
        } else {
            saveApi = new GroupTopicSaveApi(this.groupId);
            saveApi.setContent(content);
            shareContent(content);
            if (selectedImages == null || selectedImages.size() == 0) {
                progressDialog = ProgressDialog.show(this, "请稍候", "正在创建帖子(☆_☆)", false, true);
                NetworkMgr.getInstance().startSync(saveApi);
            } else {
                // The array length equals the image count and every slot starts null, which the
                // upload callback uses to detect completion.
                imageUrls = new String[selectedImages.size()];
                progressDialog = ProgressDialog.show(this, "请稍候", "正在上传", false, true);
                for (int i=0; i<selectedImages.size(); ++i) {
                    Uri uri = selectedImages.get(i);
                    progressDialog.setMessage("正在上传第" + (i + 1) + "张, 共" + selectedImages.size() + "张");
                    // Passing i ties each upload's URL to its slot, so the URLs keep the selection
                    // order whatever order uploads finish in.
                    doUpload(uri, i);
                }
            }
        }
    }

    /**
     * Fits the shared text into 140 characters. offset is 140 minus the template length,
     * ':content' placeholder included. For a 30-character template offset is 110, so a
     * 150-character post becomes its first 110 characters plus '...'.
     */
    private void shareContent(String content) {
        final int MAX_LENGTH = 140;
        StringBuilder builder = new StringBuilder();
        builder.append(" #布丁动画# ").append(" #").append(groupName).append("# ").append(":content");
        String text;
        int offset = MAX_LENGTH  - builder.length();
        // If the group name makes the template 140 characters or longer, nothing is shared at all.
        if (offset > 0) {
            if (content.length() > offset) {
                text = content.substring(0, offset) + "...";
            } else {
                text = content;
            }
            String shareText = builder.toString().replace(":content", text);
            if (sinaSelected) {
                Platform.ShareParams sp = new Platform.ShareParams();
                sp.setText(shareText);
                Platform sina = ShareSDK.getPlatform(TopicPostActivity.this, SinaWeibo.NAME);
                sina.share(sp);
            }
            if (qzoneSelected) {
                Platform.ShareParams sp = new Platform.ShareParams();
                sp.setText(shareText);
                Platform qzone = ShareSDK.getPlatform(TopicPostActivity.this, QZone.NAME);
                qzone.share(sp);
            }
        }
    }

    private void showImagePicker() {
        // Only hides the soft keyboard; nothing else is shown here.
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(contentEditText.getWindowToken(), 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed pick leaves the selection untouched.
        if (resultCode == Activity.RESULT_OK) {
            Uri uri;
            switch (requestCode) {
                // IMAGE_CHOOSE_REQUEST is the album request from selectAlbum and IMAGE_CAMERA_REQUEST
                // the camera request from takePhoto.
                case IntentKeyConstants.IMAGE_CHOOSE_REQUEST:
                    uri = data.getData();
                    if (uri != null) {
                        bitmap = decodeUriAsBitmap(uri);
                        addImage(bitmap, uri);
                    }
                    break;
                case IntentKeyConstants.IMAGE_CAMERA_REQUEST:
                    // The camera was given EXTRA_OUTPUT, so the image is read from
                    // mCurrentPhotoFile rather than from the returned intent.
                    uri = Uri.fromFile(mCurrentPhotoFile);
                    if (uri != null) {
                        bitmap = decodeUriAsBitmap(uri);
                        addImage(bitmap, uri);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private void addImage(Bitmap bitmap, final Uri imageUri) {
        // An image that could not be decoded is not added.
        if (bitmap == null) {
            return;
        }
        // The URI is stored before the thumbnail is built. List.remove(Object) drops the first
        // equal entry, so an image picked twice takes two deletes.
        selectedImages.add(imageUri);
        // Thumbnails fit the picker height less 72 dp and keep the aspect ratio. The picker takes
        // the keyboard's height once that is measured. For example, a 600 px keyboard at density
        // 2 gives 600 - 144 = 456 px high, and a 4:3 image is then 608 px wide.
        int maxHeight = (keyBoardHeight > 0 ? keyBoardHeight : imagePicker.getHeight()) - DensityUtil.dip2px(this, 72);
        float ratio = 1.0f * bitmap.getWidth() / bitmap.getHeight();
        int maxWidth = (int) (maxHeight * ratio);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                maxWidth, maxHeight);
        final View imageElement = getLayoutInflater().inflate(R.layout.image_upload_element, null);
        ImageView image = (ImageView) imageElement.findViewById(R.id.image);
        image.setImageBitmap(Bitmap.createScaledBitmap(bitmap, maxWidth, maxHeight, false));
        ImageView deleteBtn = (ImageView) imageElement.findViewById(R.id.deleteBtn);
        deleteBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                imageContainer.removeView(imageElement);
                selectedImages.remove(imageUri);
            }
        });
        imageContainer.addView(imageElement, lp);
    }

    private void selectImageDialog() {
        // The dialog is refused only once more than 5 images are selected, so at most 6 can be
        // chosen through it.
        if (selectedImages != null && selectedImages.size() > 5) {
            Toast.makeText(this, "最多只能添加6张图片", Toast.LENGTH_SHORT).show();
            return;
        }
        final String[] items = new String[] {"相册", "拍照"};
        new AlertDialog.Builder(this).setTitle("图片上传")
                .setItems(items, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        switch (i) {
                            case 0:
                                selectAlbum();
                                break;
                            case 1:
                                takePhoto();
                                break;
                            default:
                                break;
                        }
                    }
                }).show();
    }

    private void takePhoto() {
        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            // mkdirs changes nothing if the directory already exists; the camera writes its photo
            // to the file passed as EXTRA_OUTPUT.
            PHOTO_DIR.mkdirs();
            mCurrentPhotoFile = new File(PHOTO_DIR, getPhotoFileName());
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mCurrentPhotoFile));
            startActivityForResult(intent, IntentKeyConstants.IMAGE_CAMERA_REQUEST);
        } else {
            Toast.makeText(this, "没有存储空间", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The name has one-second resolution, so two photos taken within the same second get the same
     * file. It has no colons, which FAT storage cards refuse in file names.
     */
    private String getPhotoFileName() {
        Date date = new Date(System.currentTimeMillis());
        SimpleDateFormat dateFormat = new SimpleDateFormat("'IMG'_yyyy-MM-dd HH-mm-ss");
        return dateFormat.format(date) + ".jpg";
    }

    private void selectAlbum() {
        // onActivityResult reads only the returned data URI, not any bitmap data the extras ask
        // for.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
        intent.setType("image/*");
        intent.putExtra("scale", true);
        intent.putExtra("return-data", true);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("noFaceDetection", true);
        startActivityForResult(intent, IntentKeyConstants.IMAGE_CHOOSE_REQUEST);
    }

    /**
     * Returns null for a null URI, a URI that cannot be opened, or data BitmapFactory cannot
     * decode, and addImage then skips the image. The image is decoded at full size.
     */
    private Bitmap decodeUriAsBitmap(Uri uri){
        Bitmap bitmap = null;
        try {
            bitmap = uri == null ? null : BitmapFactory.decodeStream(getContentResolver().openInputStream(uri));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        }
        return bitmap;
    }

    private void doUpload(Uri uri, final int index) {
        // A random UUID key gives each upload its own object name, and the bucket name is set on
        // Conf before the token is read.
        String key = UUID.randomUUID().toString();
        PutExtra extra = new PutExtra();
        extra.checkCrc = 1;
        extra.params.put("x:from", "android");
        Conf.setBUCKET_NAME("yuki-group");
        String UP_TOKEN = Conf.getToken();
        IO.putFile(this, UP_TOKEN, key, uri, extra, new JSONObjectRet() {
            @Override
            public void onSuccess(JSONObject resp) {
                String key = resp.optString("key", "");
                // The public URL joins the configured domain with the key from the server's reply,
                // or an empty key if the reply lacks one.
                String redirect = "http://" + Conf.getDomain() + "/" + key;
                imageUrls[index] = redirect;
                // The save request is sent, together with the collected URLs, from the callback
                // that fills the last empty slot, once every upload has finished.
                if (!Arrays.asList(imageUrls).contains(null)) {
                    progressDialog.setMessage("正在创建帖子(☆_☆)");
                    saveApi.setImageUrls(imageUrls);
                    NetworkMgr.getInstance().startSync(saveApi);
                }
            }

            @Override
            public void onFailure(Exception ex) {
                // A failed upload leaves its slot null, so this attempt never sends the save;
                // pressing send again starts over with new arrays.
                Toast.makeText(TopicPostActivity.this, "第" + (index + 1) + "张图片上传失败，下次再试吧ˊ_>ˋ", Toast.LENGTH_SHORT).show();
                dismissProgressDialog();
                ex.printStackTrace();
            }
        });
    }

    /**
     * Does nothing when no dialog was ever shown or it is already closed, so any path may call it.
     */
    private void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onComplete(Platform platform, int action, HashMap<String, Object> resource) {
        // Only the user info action started by authorize counts as a completed authorization;
        // other actions post no message.
        if (action == Platform.ACTION_USER_INFOR) {
            // UIHandler delivers the message to handleMessage, where the dialog and views are
            // updated.
            UIHandler.sendEmptyMessage(MSG_AUTH_COMPLETE, this);
        }
    }

    @Override
    public void onError(Platform platform, int action, Throwable throwable) {
        UIHandler.sendEmptyMessage(MSG_AUTH_ERROR, this);
    }

    @Override
    public void onCancel(Platform platform, int action) {
        UIHandler.sendEmptyMessage(MSG_AUTH_CANCEL, this);
    }

    @Override
    public boolean handleMessage(Message message) {
        // Cancel and error only close the dialog, cancel with a toast. Completion calls
        // initSNSView, which re-reads validity and resets both selections to match it.
        switch (message.what) {
            case MSG_AUTH_CANCEL: {
                dismissProgressDialog();
                showToast("本次授权已取消");
            }
            break;
            case MSG_AUTH_ERROR: {
                dismissProgressDialog();
            }
            break;
            case MSG_AUTH_COMPLETE:
                showToast("授权成功");
                dismissProgressDialog();
                initSNSView();
                break;
        }
        // Returning false lets the Handler also run its own message handling.
        return false;
    }

    private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }
}
