/*
 * Shows the current user as cached by DataReader. Both onCreate and a successful return from
 * UsernameEditActivity call loadUserView, which redraws from that cache. Request code 100 links
 * the startActivityForResult call to its check in onActivityResult.
 */
package in.renvalio.Yuki.tablet.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import in.renvalio.Yuki.tablet.R;
import in.renvalio.Yuki.tablet.data.DataReader;
import in.renvalio.Yuki.tablet.data.User;
import in.renvalio.Yuki.tablet.misc.FontUtil;
import in.renvalio.Yuki.tablet.view.CircleImageTarget;
import in.renvalio.Yuki.tablet.view.CircleImageView;
import in.renvalio.peterson.misc.DensityUtil;

/**
 * The current user's account: avatar and nickname. The nickname row opens UsernameEditActivity,
 * and a saved nickname is shown on return.
 */
public class UserInfoActivity extends BaseActivity implements View.OnClickListener {

    private CircleImageView userImage;
    private TextView userName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because the platform rejects window features requested
        // after content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_user_info);

        TextView titleText = (TextView) findViewById(R.id.naviTextView);
        titleText.setTypeface(FontUtil.getLTHTypeface());
        titleText.setText("账号信息");
        findViewById(R.id.naviBackBtn).setOnClickListener(this);
        findViewById(R.id.userNameConfig).setOnClickListener(this);
        userImage = (CircleImageView) findViewById(R.id.userImage);
        userName = (TextView) findViewById(R.id.userName);

        loadUserView();
    }

    /**
     * With no current user the views keep their layout defaults. With no avatar, the user image is
     * left as it is.
     */
    private void loadUserView() {
        User user = DataReader.getInstance().getCurrentUser();
        if (user != null) {
            userName.setText(user.getNickname());
            if (user.getAvatar() != null) {
                // The same value is used for width and height, so Image.getUrl requests a square
                // crop at the size drawn.
                int size = DensityUtil.dip2px(this, 52);
                Picasso.with(this).load(user.getAvatar().getUrl(size, size)).placeholder(R.drawable.global_avatar).into(new CircleImageTarget(userImage));
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.naviBackBtn:
                finish();
                break;
            case R.id.userNameConfig:
                // The code 100 must match the value checked in onActivityResult, or the nickname
                // will not reload on return.
                startActivityForResult(new Intent(this, UsernameEditActivity.class), 100);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // UsernameEditActivity returns RESULT_OK after it has cached the saved user.
        if (requestCode == 100 && resultCode == RESULT_OK) {
            loadUserView();
        }
    }
}
