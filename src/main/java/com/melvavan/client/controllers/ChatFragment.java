/*
 * Shows one chat session's threads in a list and lets the user send text or images into it. The
 * data comes from SessionResourceService. onCreateView binds to it, and onServiceConnected
 * registers a listener, passes the session id and asks for an update. After that, the listener's
 * callbacks refresh the adapter and the progress of visible rows. Sending always goes through a
 * login check and JoinSalonHelper. Text then goes to SendTextChatTask. An image goes from a picker
 * dialog to the camera or the gallery, then through onActivityResult, UploadRotatedImageTask and
 * finally doUpload. currentHandlingFile carries the camera output path across that round trip, and
 * the instance state bundle preserves it.
 */
package com.melvavan.client.controllers;

import static com.melvavan.client.models.protocols.GetSessionContentTask.THREAD_TYPE.THREAD_DELETE;
import static com.melvavan.client.models.protocols.GetSessionContentTask.THREAD_TYPE.THREAD_MARKER;
import static com.melvavan.client.models.protocols.GetSessionContentTask.THREAD_TYPE.THREAD_RECORD;
import static com.melvavan.client.models.protocols.GetSessionContentTask.THREAD_TYPE.THREAD_TEXT;

import android.app.Activity;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.melvavan.client.R;
import com.melvavan.client.models.GetRotatedImageTask;
import com.melvavan.client.models.ImageUploader;
import com.melvavan.client.models.PathManager;
import com.melvavan.client.models.SessionResourceService;
import com.melvavan.client.models.protocols.GetSessionContentTask;
import com.melvavan.client.models.protocols.GetSessionContentTask.ImageThread;
import com.melvavan.client.models.protocols.GetSessionContentTask.MarkerThread;
import com.melvavan.client.models.protocols.GetSessionContentTask.RecordThread;
import com.melvavan.client.models.protocols.GetSessionContentTask.SessionThread;
import com.melvavan.client.models.protocols.GetSessionContentTask.TextThread;
import com.melvavan.client.models.protocols.LoginInfoHelper;
import com.melvavan.client.models.protocols.RemoteFileInfo;
import com.melvavan.client.models.protocols.SendTextChatTask;
import com.melvavan.client.utils.DLog;
import com.melvavan.client.utils.TimeUtils;
import com.melvavan.client.utils.FileUtils;
import com.melvavan.client.views.DToast;
import com.melvavan.client.views.ItemListDialog;
import com.melvavan.client.views.RemoteImageView;

import java.io.File;

public class ChatFragment extends Fragment {

    /**
     * Contract the host activity must meet. onAttach casts the activity to it, so a host that does
     * not implement it fails at attach with a ClassCastException. The session id becomes sid, the
     * salon id is passed to JoinSalonHelper before each send, canSendImage gates the image button,
     * and openThread is called for finished, tappable rows.
     */
    public interface ParentActivity {
        public String getSessionID();
        public String getSalonID();

        public boolean canSendImage();
        public void openThread(GetSessionContentTask.SessionThread sessionThread);
    }

    /**
     * Null until onServiceConnected and again after onServiceDisconnected. getCount checks it and
     * reports zero rows while it is null. getItemViewType and getView read it without a check, but
     * the list only asks for positions below that count.
     */
    private SessionResourceService.InterfaceBinder sessionResouce;
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Bound to SessionResourceService: keep the binder and start loading the session
            sessionResouce = (SessionResourceService.InterfaceBinder) service;
            // The listener is registered before updateSession, so the result of this first update
            // can reach onSessionUpdate.
            sessionResouce.addListener(sessionResouceListener);
            // sid was read from the host in onCreateView before bindService was called, so it is
            // already set when this callback runs.
            sessionResouce.setSid(sid);
            sessionResouce.updateSession();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            DLog.error(serviceConnection, "service diconnected for: " + name);
            // Once the binder is dropped, getCount reports zero rows until a new connection
            // arrives.
            sessionResouce.removeListener(sessionResouceListener);
            sessionResouce = null;
        }
    };

    /**
     * Created in onCreateView and notified from onSessionUpdate; it keeps no copy of the rows.
     */
    private SessionChatItemAdapter sessionChatItemAdapter;
    private String sid;

    /**
     * Path the camera writes to. sendImage sets it before launching the capture, and
     * onActivityResult reads it when the capture returns. It is written to the bundle and restored
     * in onCreateView, so it survives the fragment being recreated while the camera is in front.
     */
    private File     currentHandlingFile;
    private static final String SAVED_PARAM_CURRENT_FILE = "current_file";

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // When the caller passes null, a local bundle is created so that putSerializable has
        // somewhere to write.
        if (outState == null) {
            outState = new Bundle();
        }

        outState.putSerializable(SAVED_PARAM_CURRENT_FILE, currentHandlingFile);
        super.onSaveInstanceState(outState);
    }

    /**
     * Removes the listener if a binder is held and unbinds through the activity if the fragment is
     * still attached. It then sets serviceConnection to null, so any later call only logs.
     */
    public void releaseConnection() {
        DLog.info(this, "release connection");

        if (serviceConnection != null) {
            DLog.info(this, "unbind service");
            if (sessionResouce != null) {
                sessionResouce.removeListener(sessionResouceListener);
            }
            if (getActivity() != null) {
                getActivity().unbindService(serviceConnection);
            }
            serviceConnection = null;
        }
    }

    /**
     * Set in onAttach and cleared in onDetach. onCreateView, the text watcher and the click
     * handlers all read it, so they assume the fragment is attached.
     */
    private ParentActivity parentActivity;
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        parentActivity = (ParentActivity)activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        parentActivity = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_session_chat, container, false);
        if (view == null) {
            return null;
        }

        assert(getActivity() != null);
        // sid must be assigned before bindService, because onServiceConnected hands it to the
        // service.
        sid = parentActivity.getSessionID();
        Intent intent = new Intent(getActivity(), SessionResourceService.class);
        getActivity().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

        if (savedInstanceState != null) {
            // Restores the camera output path after recreation. Without it, a capture that
            // finishes after a restart would have no file to upload.
            currentHandlingFile = (File)savedInstanceState.getSerializable(SAVED_PARAM_CURRENT_FILE);
        }

        sendImageButton = view.findViewById(R.id.send_image_button);
        sendImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DLog.operationRecord(ChatFragment.this, "Click send image button");
                sendImage();
            }
        });
        // Sets only the starting state; afterTextChanged toggles the button from here on.
        sendImageButton.setVisibility(parentActivity.canSendImage()? View.VISIBLE: View.GONE);

        sendTextButton = view.findViewById(R.id.send_text_button);
        sendTextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendText();
            }
        });

        listView = (ListView)view.findViewById(R.id.list_view);
        sessionChatItemAdapter = new SessionChatItemAdapter();
        // Removing the divider and giving it zero height leaves the row layouts to do all the
        // spacing.
        listView.setDivider(null);
        listView.setDividerHeight(0);
        listView.setAdapter(sessionChatItemAdapter);

        editText = (EditText) view.findViewById(R.id.editText);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // All whitespace is stripped before the emptiness test. "  \n" becomes "" and
                // counts as empty, so the image button shows (if the host allows it) and the text
                // button hides. "hi " becomes "hi", which shows the text button and hides the
                // image button. The result is that at most one of the two buttons is visible at a
                // time.
                String plain = s.toString().replaceAll("\\s*", "");
                boolean empty = plain.isEmpty();
                if (parentActivity.canSendImage()) {
                    sendImageButton.setVisibility(empty? View.VISIBLE: View.GONE);
                }
                sendTextButton.setVisibility(empty? View.GONE: View.VISIBLE);

                SoftKeyboardHelper.setupKeyboardHandler(sendImageButton);
            }
        });

        SoftKeyboardHelper.setupKeyboardHandler(view);

        return view;
    }

    /**
     * Reads rows straight from sessionResouce.getThreadsStatus() on every call and holds no
     * snapshot. notifyDataSetChanged is what makes the list query it again.
     */
    private class SessionChatItemAdapter extends BaseAdapter {

        @Override
        public int getItemViewType(int position) {
            SessionResourceService.ThreadStatus threadStatus = sessionResouce.getThreadsStatus().get(position);
            boolean normal = (threadStatus.thread.type != THREAD_MARKER) && (threadStatus.thread.type != THREAD_DELETE);
            int viewType = 0;
            if ( normal ) {
                viewType = threadStatus.thread.isSentFromMe() ? (threadStatus.thread.type == THREAD_TEXT ? 1 : 2) : (threadStatus.thread.type == THREAD_TEXT ? 3 : 4);
            }
            return viewType;
        }

        /**
         * The order must match the numbers from getItemViewType. getViewTypeCount returns the
         * length, 5, so ListView only hands a recycled convertView to a row of the same type, and
         * the reused layout always fits.
         */
        final int[] LAYOUTS = new int[]{
                R.layout.view_marker_chat, R.layout.view_right_text_chat,
                R.layout.view_right_image_chat, R.layout.view_left_text_chat, R.layout.view_left_image_chat
        };

        @Override
        public int getViewTypeCount() {
            return LAYOUTS.length;
        }

        @Override
        public int getCount() {
            // Besides counting, this hides progress_bar_1 once a binder exists, so the loading
            // spinner disappears at the first layout after the service connects.
            int count = 0;
            if (sessionResouce == null) {
                count = 0;
            } else {
                if (ChatFragment.this.getView() != null) {
                    ChatFragment.this.getView().findViewById(R.id.progress_bar_1).setVisibility(View.INVISIBLE);
                }
                count = sessionResouce.getThreadsStatus().size();
            }
            return count;
        }

        /**
         * Nothing in this fragment calls getItem or getItemId; rows are always looked up by
         * position through sessionResouce.
         */
        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled convertView keeps its old listeners and texts. Each field set below is
            // therefore set again for every position.
            final SessionResourceService.ThreadStatus threadStatus = sessionResouce.getThreadsStatus().get(position);
            final SessionThread sessionThread = threadStatus.thread;

            if (convertView == null) {
                LayoutInflater inflater = getActivity().getLayoutInflater();
                convertView = inflater.inflate(LAYOUTS[getItemViewType(position)], parent, false);
            }
            assert(convertView != null);

            // Type 0 rows use view_marker_chat and get no avatar.
            if ((sessionThread.type != THREAD_MARKER) && (sessionThread.type != THREAD_DELETE)) {
                RemoteImageView avataView = (RemoteImageView)convertView.findViewById(R.id.avata_view);
                avataView.setRemoteSource(sessionThread.avataFile.fid, sessionThread.avataFile.fileSize);
            }

            // Every non-text row gets a tap handler, marker rows included. Tapping a deleted row
            // does nothing, and tapping an unfinished download shows a toast. Only a finished row
            // is opened through the host. The handler captures this row's threadStatus and is
            // replaced each time the view is rebound.
            if (sessionThread.type != THREAD_TEXT) {
                convertView.findViewById(R.id.open_thread_area).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (sessionThread.type != THREAD_DELETE) {
                            if (!threadStatus.isFinished()) {
                                DToast.showToast(getActivity(), getString(R.string.prompt_under_downloading), Toast.LENGTH_LONG);
                            } else {
                                parentActivity.openThread(threadStatus.thread);
                            }
                        }
                    }
                });
            }

            TextView sendTimeView = (TextView)convertView.findViewById(R.id.time_label);
            sendTimeView.setText(TimeUtils.toShowTime(sessionThread.createTime));

            // Only image and record threads set this value, choosing which preview file to load.
            // Text and marker rows leave it null and skip the block below.
            RemoteFileInfo imageInfoToBeShown = null;
            switch (sessionThread.type) {
                case THREAD_IMAGE:
                    imageInfoToBeShown = ((ImageThread)sessionThread).preview;
                    updateDownloadProgress(convertView, threadStatus);
                    break;

                case THREAD_TEXT:
                    TextThread textThread = (TextThread)sessionThread;
                    // My own text is shown bare. Others' text gets a "name:" prefix, and the span
                    // colours the name plus the colon. With creatorName "Bo" and text "hi", the
                    // label reads "Bo:hi" and the span 0..3 colours "Bo:".
                    if (sessionThread.isSentFromMe()) {
                        ((TextView)convertView.findViewById(R.id.content_label)).setText(textThread.text);
                    } else {
                        SpannableString spannable = new SpannableString(textThread.creatorName + ":" + textThread.text);
                        spannable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.melvavan_blue)), 0, textThread.creatorName.length() + 1, 0);
                        ((TextView) convertView.findViewById(R.id.content_label)).setText(spannable);
                    }
                    break;

                case THREAD_MARKER:
                    MarkerThread markerThread = (MarkerThread)sessionThread;
                    // Unlike text rows, the span here starts after the name. With creatorName "Bo"
                    // and desc "x", the label is "Bo: x" (length 5), and the span 3..5 colours "
                    // x" while leaving "Bo:" uncoloured.
                    SpannableString spannable = new SpannableString(markerThread.creatorName + ": " + markerThread.desc);
                    spannable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.melvavan_blue)), markerThread.creatorName.length() + 1, spannable.length(), 0);
                    ((TextView)convertView.findViewById(R.id.content_label)).setText(spannable);
                    break;

                case THREAD_RECORD:
                    imageInfoToBeShown = ((RecordThread)sessionThread).previewFile;
                    updateDownloadProgress(convertView, threadStatus);
                    break;

                default:
                    break;
            }

            if (imageInfoToBeShown != null) {
                // Only others' rows carry a creator label; they use the left layouts, type 4.
                if (!sessionThread.isSentFromMe()) {
                    ((TextView) convertView.findViewById(R.id.creator_name_label)).setText(sessionThread.creatorName + ":");
                }
                RemoteImageView imageView = (RemoteImageView) convertView.findViewById(R.id.preview_view);
                final View busyIndicator = convertView.findViewById(R.id.busy_indicator);
                busyIndicator.setVisibility(View.VISIBLE);
                // The progress bar stays as updateDownloadProgress set it while the thread downloads.
                convertView.findViewById(R.id.progress_bar).setVisibility(threadStatus.isFinished() ? View.GONE : View.VISIBLE);
                // The busy indicator stays visible until this RemoteImageView reports that its
                // download is finished. The listener is replaced on every bind, so a recycled view
                // answers only for its current row.
                imageView.setDownloadListener(new RemoteImageView.DownloadListener() {
                    @Override
                    public void onFinish() {
                        busyIndicator.setVisibility(View.GONE);
                    }
                });
                imageView.setRemoteSource(imageInfoToBeShown.fid, imageInfoToBeShown.fileSize);

                // Marks record threads with an extra icon on top of the shared preview layout.
                convertView.findViewById(R.id.record_type_view).setVisibility(sessionThread.type == THREAD_RECORD ? View.VISIBLE : View.GONE);
            }

            return convertView;
        }
    }

    /**
     * Receives callbacks from the service once onServiceConnected has registered it;
     * releaseConnection and onServiceDisconnected remove it. onSessionUpdate does nothing while
     * the fragment has no view.
     */
    private SessionResourceService.Listener sessionResouceListener = new SessionResourceService.Listener() {
        @Override
        public void onSessionUpdate(boolean changed) {
            if ( getView() != null ) {
                getView().findViewById(R.id.progress_bar_1).setVisibility(View.INVISIBLE);

                if (changed) {
                    // The count is taken before notifying, so the difference is the number of new
                    // rows. If more than 5 arrived the list jumps to the last row; otherwise it
                    // scrolls there smoothly. Going from 10 to 17 rows (7 new) calls
                    // setSelection(16), while going from 10 to 12 scrolls smoothly.
                    int originalSize = listView.getCount();
                    sessionChatItemAdapter.notifyDataSetChanged();
                    if ((listView.getCount() - originalSize) > 5) {
                        listView.setSelection(sessionChatItemAdapter.getCount() - 1);
                    } else {
                        listView.smoothScrollToPosition(sessionChatItemAdapter.getCount() - 1);
                    }
                }
            }
        }

        @Override
        public void onUpdateProgress(int position) {
            // Only on-screen positions have child views, and children are indexed from the first
            // visible position. If the first visible position is 8, position 10 is child 2.
            // Off-screen rows get their progress when getView binds them next.
            if ((position >= listView.getFirstVisiblePosition()) && (position <= listView.getLastVisiblePosition())) {
                updateDownloadProgress(listView.getChildAt(position - listView.getFirstVisiblePosition()), sessionResouce.getThreadsStatus().get(position));
            }
        }

        @Override
        public void onSessionNotExist() {
            // Shows a toast and closes the host activity, since there is no session left to show.
            DToast.showToast(getActivity(), getString(R.string.session_not_exist), Toast.LENGTH_LONG);
            getActivity().finish();
        }
    };

    private View sendImageButton;
    private View sendTextButton;
    private ListView listView;
    private EditText editText;

    /**
     * The raw text is sent with its whitespace; only an exactly empty field is skipped. The text
     * is captured in a final local, because the field is cleared right after the send is
     * scheduled, in the logged-in and not-logged-in branches alike, before any reply arrives.
     */
    private void sendText() {
        final String text = editText.getText().toString();
        if (!text.isEmpty()) {
            if (LoginInfoHelper.isLogined()) {
                JoinSalonHelper.joinSalonAndDo(parentActivity.getSalonID(), new JoinSalonHelper.JoinedSalonListener() {
                    @Override
                    public void onJoined() {
                        new SendTextChatTask().execute(sid, text, new SendTextChatTask.ResponseHandler() {
                            @Override
                            public void onSuccess() {
                            }

                            // The reply may come after the user has left the chat, so the
                            // messages are shown by their ids, which needs no attached fragment.
                            @Override
                            public void onNotExist() {
                                DToast.showToast(getActivity(), R.string.session_not_exist, Toast.LENGTH_LONG);
                                // Finishes the host only while the fragment is attached;
                                // getActivity() is null after detach.
                                if (getActivity() != null) {
                                    getActivity().finish();
                                }
                            }

                            @Override
                            public void onFailure() {
                                DToast.showToast(getActivity(), R.string.error_other_reason, Toast.LENGTH_LONG);
                            }
                        });
                    }

                    @Override
                    public void onFailed() {
                        DToast.showToast(getActivity(), R.string.error_other_reason, Toast.LENGTH_LONG);
                    }
                });
            } else {
                LoginHelper.confirmToLogin(getActivity());
            }
            editText.setText("");
        }
    }

    /**
     * Checks login and joins the salon, as sendText does. The dialog's row index follows the
     * actions array: 0 takes a picture and 1 picks from the gallery.
     */
    private void sendImage() {
        if (LoginInfoHelper.isLogined()) {
            JoinSalonHelper.joinSalonAndDo(parentActivity.getSalonID(), new JoinSalonHelper.JoinedSalonListener() {
                @Override
                public void onJoined() {
                    String[] actions = new String[]{
                            getResources().getString(R.string.action_take_picture),
                            getResources().getString(R.string.action_from_gallery)};

                    ItemListDialog dlg = new ItemListDialog(getActivity());
                    dlg.setTitle(R.string.select_picture);
                    dlg.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.item_on_list_dialog, actions),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent;
                                    if (which == 1) {
                                        // The gallery pick asks for any image MIME type. The
                                        // chosen URI comes back in onActivityResult under
                                        // PICK_PIC_ACTION_CODE.
                                        intent = new Intent(Intent.ACTION_PICK);
                                        intent.setType("image/*");
                                        startActivityForResult(intent, PICK_PIC_ACTION_CODE);
                                    } else if (which == 0) {
                                        try {
                                            // The temporary file is created and then deleted, so
                                            // only its path is kept for the camera to write to.
                                            // Any exception shows the storage error and returns
                                            // before the camera is launched.
                                            currentHandlingFile = PathManager.getInstance().createTemporaryFileExternalStorage("session", ".jpg");
                                            currentHandlingFile.delete();
                                        } catch (Exception e) {
                                            DToast.showToast(getActivity(), getResources().getString(R.string.error_sd_card), Toast.LENGTH_LONG);
                                            return;
                                        }
                                        // The capture writes to the EXTRA_OUTPUT file. The result
                                        // path in onActivityResult reads that file and not the
                                        // returned intent.
                                        intent = new Intent("android.media.action.IMAGE_CAPTURE");
                                        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(currentHandlingFile));
                                        startActivityForResult(intent, TAKE_PIC_ACTION_CODE);
                                    }
                                }
                            });
                    dlg.show();
                }

                @Override
                public void onFailed() {
                    DToast.showToast(getActivity(), getString(R.string.error_other_reason), Toast.LENGTH_LONG);
                }
            });
        } else {
            LoginHelper.confirmToLogin(getActivity());
        }
    }

    /**
     * These only tell the two results apart in onActivityResult. They are unrelated to the dialog
     * indices, even though the numbers happen to coincide.
     */
    private static final int PICK_PIC_ACTION_CODE = 1;
    private static final int TAKE_PIC_ACTION_CODE = 0;
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Uploads only when the capture succeeded. A cancelled capture leaves currentHandlingFile
        // set but never read.
        if (TAKE_PIC_ACTION_CODE == requestCode) {
                if (Activity.RESULT_OK == resultCode) {
                new UploadRotatedImageTask().execute(currentHandlingFile.getPath());
                }
        } else if (PICK_PIC_ACTION_CODE == requestCode) {
            if (resultCode == Activity.RESULT_OK){
                // Resolves the picked URI to a file path via the MediaStore DATA column. A null
                // cursor, one without rows or one without the column is reported to the user and
                // nothing is uploaded.
                Uri selectedImage = data.getData();
                String[] filePathColumn = {MediaStore.Images.Media.DATA};
                Cursor cursor = getActivity().getContentResolver().query(selectedImage, filePathColumn, null, null, null);
                String filePath = FileUtils.firstString(cursor, filePathColumn[0]);
                if (filePath == null) {
                    DToast.showToast(getActivity(), getString(R.string.select_file_failed_prompt), Toast.LENGTH_LONG);
                } else {
                    // Both the camera and the gallery path end here, so every image goes through
                    // rotation before upload.
                    new UploadRotatedImageTask().execute(filePath);
                }
            }
        }
    }

    /**
     * The waiting dialog appears when the task is constructed, before execute, and stays up while
     * the rotation runs. onPostExecute receives the rotated file path, or null when the image
     * could not be handled, which shows a format prompt. Nothing is shown or uploaded if the
     * fragment has been detached by then.
     */
    private class UploadRotatedImageTask extends GetRotatedImageTask {

        /**
         * Field initialisers run before the constructor body, so the dialog exists when the
         * constructor calls show().
         */
        private WaitingDialog waitImageDialog = new WaitingDialog(getActivity());

        public UploadRotatedImageTask() {
            waitImageDialog.show();
        }

        @Override
        protected void onPostExecute(String result) {
            if (getActivity() != null) {
                waitImageDialog.cancel();
                if (result == null) {
                    DToast.showToast(getActivity(), R.string.illegal_format_prompt, Toast.LENGTH_LONG);
                } else {
                    doUpload(result);
                }
            }
        }
    }

    /**
     * Starts the upload first and then shows a dialog. Cancelling that dialog cancels the
     * uploader. onFinish dismisses the dialog and shows a toast only when the upload failed.
     */
    private void doUpload(String filePath) {
        final WaitingDialog waitingDialog = new WaitingDialog(getActivity());
        final ImageUploader imageUploader = new ImageUploader();
        imageUploader.startUpload(filePath, sid, new ImageUploader.Listener() {
            @Override
            public void onFinish(boolean succeeded) {
                waitingDialog.dismiss();
                if (!succeeded) {
                    DToast.showToast(getActivity(), R.string.error_other_reason, Toast.LENGTH_LONG);
                }
            }
        });
        waitingDialog.setMessage(R.string.uploading_prompt);
        waitingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                imageUploader.cancel();
            }
        });

        waitingDialog.show();
    }

    /**
     * Shared by getView and onUpdateProgress. A null view is skipped, which covers getChildAt
     * returning null. An unfinished row dims open_thread_area to 0.7 and shows the bar at the
     * current progress. A finished row restores alpha 1.0 and makes the bar INVISIBLE. The bar is
     * looked up with a null check, so layouts without one are tolerated.
     */
    private void updateDownloadProgress(View convertView, SessionResourceService.ThreadStatus threadStatus) {
        if (convertView != null) {
            if (!threadStatus.isFinished()) {
                convertView.findViewById(R.id.open_thread_area).setAlpha((float)0.7);
                ProgressBar progressBar = (ProgressBar)convertView.findViewById(R.id.progress_bar);
                if ( progressBar != null ) {
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setProgress(threadStatus.getProgress());
                }
            } else {
                convertView.findViewById(R.id.open_thread_area).setAlpha((float)1.0);
                ProgressBar progressBar = (ProgressBar)convertView.findViewById(R.id.progress_bar);
                if ( progressBar != null ) {
                    progressBar.setVisibility(View.INVISIBLE);
                }
            }
        }
    }
}
