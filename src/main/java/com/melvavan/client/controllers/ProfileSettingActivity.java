/*
 * Collects a profile from the embedded fragment and either signs up a new account or updates the
 * existing one, then uploads an optional avatar and returns to the main activity. Intent extras
 * decide the mode: a password means signup, and a verification code picks the verified signup
 * task. No password means editing, where the shared profile manager loads the profile behind a
 * pull-to-refresh spinner if it is not cached yet. The Done action starts a chain of asynchronous
 * callbacks: signup or profile update, then avatar upload, then avatar assignment, ending in
 * returnToMainActivity, with a waiting dialog shown throughout.
 */
package com.melvavan.client.controllers;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.melvavan.client.R;
import com.melvavan.client.models.FileCacheManager;
import com.melvavan.client.models.ProfileManager;
import com.melvavan.client.models.protocols.BasicProfile;
import com.melvavan.client.models.protocols.CancelableTask;
import com.melvavan.client.models.protocols.ProtocolTask;
import com.melvavan.client.models.protocols.SetAccountProfileTask;
import com.melvavan.client.models.protocols.SetAvataTask;
import com.melvavan.client.models.protocols.SignupTask;
import com.melvavan.client.models.protocols.SimpleSignupTask;
import com.melvavan.client.models.protocols.UploadTask;
import com.melvavan.client.utils.ChecksumUtils;
import com.melvavan.client.utils.DLog;
import com.melvavan.client.views.DToast;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;

public class ProfileSettingActivity extends BaseActivity {

    /**
     * Intent extra keys read in onCreate; callers put the account, password and optional
     * verification code under these names.
     */
    public static final String PARAM_ACCOUNT = "phone_number";
    public static final String PARAM_PASSWORD = "password";
    public static final String PARAM_VARIFICATION_CODE = "verification_code";
    PullToRefreshLayout pullToRefreshLayout;
    private ProfileManager profileManager;
    private ProfileSettingFragment profileSettingFragment;
    private String account;
    private String password;
    private String verificationCode;
    private WaitingDialog waitingDialog;
    /**
     * Holds only the signup task, so the dialog's cancel action can stop it; profile updates and
     * avatar uploads are never stored here, so cancelling during them returns to the main activity
     * instead.
     */
    private CancelableTask currentTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        account = getIntent().getStringExtra(PARAM_ACCOUNT);
        password = getIntent().getStringExtra(PARAM_PASSWORD);
        verificationCode = getIntent().getStringExtra(PARAM_VARIFICATION_CODE);

        profileManager = ProfileManager.getInstance();
        // The listener is set on the shared singleton before any load starts and is cleared in
        // onDestroy, so the manager stops calling back into a destroyed activity.
        profileManager.setUpdateListner(new ProfileManager.UpdateListner() {

            @Override
            public void onUpdate() {
                // Reacts only once a profile exists: it fills the fragment, stops the spinner,
                // reveals the hidden fragment and rebuilds the menu so the Done item, hidden while
                // refreshing, appears.
                if (profileManager.getUserProfile() != null) {
                    profileSettingFragment.updateCurrentProfile(profileManager.getUserProfile());
                    pullToRefreshLayout.setRefreshComplete();
                    profileSettingFragment.getView().setVisibility(View.VISIBLE);
                    invalidateOptionsMenu();
                }

            }

        });

        setContentView(R.layout.activity_profile_setting);

        this.profileSettingFragment = (ProfileSettingFragment) getFragmentManager().findFragmentById(
                R.id.content_fragment);
        pullToRefreshLayout = (PullToRefreshLayout) findViewById(R.id.content);

        // Now setup the PullToRefreshLayout
        ActionBarPullToRefresh.from(this)
                .setup(pullToRefreshLayout);

        // A null password means edit mode; in signup mode nothing is loaded and the fragment
        // starts with no profile pushed into it.
        if (password == null) {
            // editing an existing profile; load it first if it is not cached
            if (profileManager.getUserProfile() == null) {
                pullToRefreshLayout.setRefreshing(true);
                // The fragment stays invisible until onUpdate delivers the loaded profile.
                this.profileSettingFragment.getView().setVisibility(View.INVISIBLE);
                profileManager.update();
            } else {
                this.profileSettingFragment.updateCurrentProfile(profileManager.getUserProfile());
            }
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        profileManager.setUpdateListner(null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.profile_setting_activity, menu);

        MenuItem item = menu.findItem(R.id.done_layout);
        // Done is hidden while loading; invalidateOptionsMenu in onUpdate reruns this method once
        // the refresh completes.
        item.setVisible(!pullToRefreshLayout.isRefreshing());
        View actionView = item.getActionView();
        actionView.findViewById(R.id.done_button).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                DLog.operationRecord(ProfileSettingActivity.this, "Click Done button");
                BasicProfile profile = profileSettingFragment.getProfile();
                // A null profile from the fragment does nothing: no dialog opens and no request is
                // sent.
                if (profile != null) {
                    waitingDialog = new WaitingDialog(ProfileSettingActivity.this);
                    waitingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Cancelling a running signup stops that task and forgets it; with no
                            // tracked task the user goes straight to the main activity.
                            if (currentTask != null) {
                                currentTask.cancel();
                                currentTask = null;
                            } else {
                                returnToMainActivity();
                            }
                        }

                    });
                    waitingDialog.show();

                    if (password != null) { // signup
                        doSignup(profile);
                    } else { // update
                        doSetProfile(profile);
                    }

                }
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    private void doSetProfile(BasicProfile profile) {
        // Comparing with the cached basic profile skips the network request when nothing changed;
        // the avatar step runs either way because the fragment keeps the avatar path separately.
        boolean equalToLocal = profile.equals(profileManager.getBasicProfile());
        // only send the profile when it differs from the local one
        if (!equalToLocal) {
            SetAccountProfileTask task = new SetAccountProfileTask();
            task.execute(profile, new ProtocolTask.ResponseHandler() {

                @Override
                public void onFailure() {
                    // Unlike the other failure paths, this one finishes without launching
                    // MainActivity, so the user lands on whichever activity lies beneath.
                    waitingDialog.dismiss();
                    ProfileSettingActivity.this.finish();
                    DToast.showToast(ProfileSettingActivity.this, R.string.error_other_reason, Toast.LENGTH_LONG);
                }

                @Override
                public void onSuccess() {
                    uploadAvata();
                }
            });
        } else { // profile unchanged
            uploadAvata();
        }
    }

    private void doSignup(BasicProfile profile) {
        // One handler serves both signup tasks; a failure shows an error and still returns to the
        // main activity.
        ProtocolTask.ResponseHandler responseHandler = new ProtocolTask.ResponseHandler() {

            @Override
            public void onFailure() {
                DToast.showToast(ProfileSettingActivity.this, R.string.error_other_reason, Toast.LENGTH_LONG);
                returnToMainActivity();
            }

            @Override
            public void onSuccess() {
                uploadAvata();
            }
        };
        // The password is sent only as its MD5 checksum from ChecksumUtils, never as entered; the
        // verified task also passes the code.
        if (verificationCode != null) { // phone signup whose SMS code was checked
            SignupTask signupTask = new SignupTask();
            currentTask = signupTask;
            signupTask.execute(profile, account, verificationCode, ChecksumUtils.calcMD5ForString(password),
                    responseHandler);
            // Returning here keeps the simple signup below from also running.
            return;
        }
        SimpleSignupTask signupTask = new SimpleSignupTask();
        currentTask = signupTask;
        signupTask.execute(profile, account, ChecksumUtils.calcMD5ForString(password), responseHandler);
    }

    private void uploadAvata() {
        // With no avatar chosen, both upload steps are skipped and the flow ends at once.
        if (profileSettingFragment.getAvataFilePath() != null) {
            final UploadTask uploadTask = new UploadTask();
            // Two steps: the image file is uploaded first, and the file id it yields is then bound
            // to the account by SetAvataTask.
            uploadTask.execute(profileSettingFragment.getAvataFilePath(), FileCacheManager.FILE_TYPE.STILL_IMAGE,
                    new UploadTask.Listener() {

                        @Override
                        public void onSuccess(int fid) {
                            SetAvataTask task = new SetAvataTask();
                            task.execute(fid, new ProtocolTask.ResponseHandler() {

                                @Override
                                public void onFailure() {
                                    // Avatar failures are only logged, not shown; the account
                                    // change has already succeeded, so the flow still ends at the
                                    // main activity.
                                    DLog.error(this, "upload avata fails");
                                    returnToMainActivity();
                                }

                                @Override
                                public void onSuccess() {
                                    returnToMainActivity();
                                }
                            });
                        }

                        @Override
                        public void onFail() {
                            returnToMainActivity();
                        }

                    });
        } else {
            returnToMainActivity();
        }
    }

    private void returnToMainActivity() {
        if (waitingDialog != null) {
            waitingDialog.dismiss();
        }

        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity in the task and removes
        // activities above it, instead of stacking a new copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        // Result code 3 is set before finish so a caller that started this activity for a result
        // receives it.
        this.setResult(3);
        ProfileSettingActivity.this.finish();
    }

}
