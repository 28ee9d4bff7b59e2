/*
 * Manages a salon's tag list: it loads tags from the server, lays them out two per row, and lets
 * the user create, delete, lock or unlock tags. The salon is identified by the "salon_id" extra of
 * the hosting activity's intent, which is read again for every request. Each create, delete or
 * lock request runs as an asynchronous task. On success or failure its callbacks call updateTags,
 * so the rows are rebuilt from the server's list rather than patched locally. Deletion starts
 * either from a tag's delete button or from swiping a tag more than half its width, and both
 * routes use the same confirmation dialog.
 */
package com.melvavan.client.controllers;

import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melvavan.client.R;
import com.melvavan.client.models.protocols.ChangeLockTagTask;
import com.melvavan.client.models.protocols.CreateTagTask;
import com.melvavan.client.models.protocols.DeleteTagTask;
import com.melvavan.client.models.protocols.GetTagListTask;
import com.melvavan.client.models.protocols.ProtocolTask;
import com.melvavan.client.utils.DLog;
import com.melvavan.client.views.ConfirmDialog;
import com.melvavan.client.views.DToast;

import java.util.List;

public class TagsManagementFragment extends Fragment {

    /**
     * These views are looked up once in onCreateView and then shared by the click handlers and the
     * asynchronous callbacks.
     */
    private View editNewTagButton;
    private ViewGroup newTagEditorFrame;
    private EditText tagTitleEditText;
    private ViewGroup tagsContainer;
    /**
     * The selected state of this view is a pending flag: when it is set, a newly created tag is
     * locked right after it is created.
     */
    private View lockView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tags_management, container, false);

        editNewTagButton = view.findViewById(R.id.edit_new_tag_button);
        newTagEditorFrame = (ViewGroup)view.findViewById(R.id.new_tag_editor_frame);
        tagTitleEditText = (EditText)view.findViewById(R.id.tag_title_edit_text);
        final View quitEditModeButton = view.findViewById(R.id.quit_edit_mode_button);
        tagsContainer = (ViewGroup)view.findViewById(R.id.tags_container);
        lockView = view.findViewById(R.id.lock_view);

        // Only toggles the flag; nothing is sent to the server until a tag is added.
        view.findViewById(R.id.lock_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DLog.operationRecord(TagsManagementFragment.this, "Click lock button");
                lockView.setSelected(!lockView.isSelected());
            }
        });

        editNewTagButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DLog.operationRecord(TagsManagementFragment.this, "Click edit new tag button");
                editNewTagButton.setVisibility(View.GONE);
                newTagEditorFrame.setVisibility(View.VISIBLE);
                // Opening the editor clears the lock flag, so a new tag starts unlocked unless the
                // user toggles the flag again.
                lockView.setSelected(false);
                tagTitleEditText.requestFocus();
            }
        });

        quitEditModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DLog.operationRecord(TagsManagementFragment.this, "Click quit edit mode button");
                // Clearing the text also discards any title the user had typed, so the editor
                // opens empty next time.
                tagTitleEditText.setText("");
                editNewTagButton.setVisibility(View.VISIBLE);
                newTagEditorFrame.setVisibility(View.GONE);
            }
        });

        view.findViewById(R.id.add_tag_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DLog.operationRecord(TagsManagementFragment.this, "Click add tag button");
                // Stripping all whitespace makes a title of only spaces count as empty: "   "
                // fails here, while " a " passes on to the length check.
                if (tagTitleEditText.getText().toString().replaceAll("\\s*", "").isEmpty()) {
                    tagTitleEditText.setError(getString(R.string.error_field_required));
                    tagTitleEditText.requestFocus();
                } else if (tagTitleEditText.getText().toString().length() > 30) {
                    tagTitleEditText.setError(getString(R.string.tag_length_limit));
                    tagTitleEditText.requestFocus();
                } else {
                    CreateTagTask createTagTask = new CreateTagTask();
                    createTagTask.execute(getActivity().getIntent().getStringExtra("salon_id"), tagTitleEditText.getText().toString(), new CreateTagTask.ResponseHandler() {
                        @Override
                        public void onSuccess(final int tagID) {
                            // Callbacks arrive after a network round trip. getActivity returns
                            // null once the fragment is detached, so each handler skips UI work in
                            // that case.
                            if (getActivity() != null) {
                                // Creating and locking take two requests, because locking needs
                                // the tag ID that creation returns. The list is refreshed only
                                // after the second request finishes, whether it succeeds or fails.
                                if (lockView.isSelected()) {
                                    ChangeLockTagTask changeLockTagTask = new ChangeLockTagTask();
                                    changeLockTagTask.execute(getActivity().getIntent().getStringExtra("salon_id"), tagID, true, new ProtocolTask.ResponseHandler() {
                                        @Override
                                        public void onSuccess() {
                                            if (getActivity() != null) {
                                                updateTags();
                                            }
                                        }

                                        @Override
                                        public void onFailure() {
                                            if (getActivity() != null) {
                                                DToast.showToast(getActivity(), R.string.error_other_reason, Toast.LENGTH_LONG);
                                                updateTags();
                                            }
                                        }
                                    });
                                } else {
                                    updateTags();
                                }
                            }
                        }

                        @Override
                        public void onFailForDuplicatedTitle() {
                            if (getActivity() != null) {
                                tagTitleEditText.setError(getString(R.string.error_duplicated_tag_title));
                                tagTitleEditText.requestFocus();
                                updateTags();
                            }
                        }

                        @Override
                        public void onFailure() {
                            if (getActivity() != null) {
                                DToast.showToast(getActivity(), R.string.error_other_reason, Toast.LENGTH_LONG);
                                updateTags();
                            }
                        }
                    });
                    // Closes the editor at once without waiting for the server's reply; the list
                    // refresh in the callbacks then shows the result.
                    quitEditModeButton.performClick();
                }
            }
        });

        SoftKeyboardHelper.setupKeyboardHandler(view);

        // Initial load; every later create, delete and lock change loads the list again.
        updateTags();
        return view;
    }

    /**
     * Fetches the salon's tags and rebuilds tagsContainer from scratch. Tags go two per row in
     * list order, and an odd last tag gets a row of its own; for example, 5 tags give rows (0,1)
     * and (2,3) plus a single row for tag 4. The intent is read through getActivity without a null
     * check, so callers call this only while the fragment is attached.
     */
    private void updateTags() {
        GetTagListTask getTagListTask = new GetTagListTask();
        getTagListTask.execute(getActivity().getIntent().getStringExtra("salon_id"), new GetTagListTask.ResponseHandler() {
            @Override
            public void onSuccess(final List<GetTagListTask.TagInfo> tagInfos) {
                if (getActivity() != null) {
                    // Old rows are removed first so that repeated refreshes don't stack duplicate
                    // rows.
                    tagsContainer.removeAllViews();
                    for (int i = 0; i < tagInfos.size()/2; ++i) {
                        View view = getActivity().getLayoutInflater().inflate(R.layout.tags_management_two_tags_line, tagsContainer, false);
                        View leftTag = view.findViewById(R.id.left_tag);
                        // Two tags share the row, with three paddings' worth of gaps (left,
                        // middle, right). For example, a 1000 px container with 20 px padding
                        // gives (1000 - 60) / 2 = 470 px per tag.
                        int tagViewWidth = (tagsContainer.getMeasuredWidth() - leftTag.getPaddingLeft() * 3) / 2;
                        buildTagView(leftTag, tagViewWidth, tagInfos.get(i*2));
                        // A left-column tag can only be dragged leftward and a right-column tag
                        // only rightward, so each moves outward from the row's middle.
                        leftTag.setOnTouchListener(new OnDrageListener(DIRECTION.LEFT, tagInfos.get(i*2)));
                        View rightTag = view.findViewById(R.id.right_tag);
                        buildTagView(rightTag, tagViewWidth, tagInfos.get(i*2+1));
                        rightTag.setOnTouchListener(new OnDrageListener(DIRECTION.RIGHT, tagInfos.get(i*2+1)));
                        tagsContainer.addView(view);
                    }
                    if (tagInfos.size() % 2 == 1) {
                        // Inflating with a root and no attachToRoot flag attaches the row to
                        // tagsContainer immediately and returns the container itself. The lookup
                        // below therefore searches the whole container for tag_view.
                        View view = getActivity().getLayoutInflater().inflate(R.layout.tags_management_single_tag_line, tagsContainer);
                        View tagView = view.findViewById(R.id.tag_view);
                        // A lone tag spans the full row minus padding on both sides, e.g. 1000 - 2
                        // × 20 = 960 px.
                        int tagViewWidth = tagsContainer.getMeasuredWidth() - tagView.getPaddingLeft() * 2;
                        buildTagView(tagView, tagViewWidth, tagInfos.get(tagInfos.size()-1));
                        // BOTH lets the lone tag be swiped either way.
                        tagView.setOnTouchListener(new OnDrageListener(DIRECTION.BOTH, tagInfos.get(tagInfos.size()-1)));
                    }
                }
            }

            @Override
            public void onFailure() {
                if (getActivity() != null) {
                    DToast.showToast(getActivity(), R.string.error_other_reason, Toast.LENGTH_LONG);
                }
            }
        });

    }

    /**
     * Fills in one tag view: it sizes the title text to fit viewWidth, sets the title, and wires
     * the tag's delete and lock buttons.
     */
    private void buildTagView(View view, int viewWidth, final GetTagListTask.TagInfo tagInfo) {
        TextView textView = (TextView)view.findViewById(R.id.tag_text_view);
        // The available width divided by the character count gives a rough per-character size in
        // pixels. For example, a 470 px width with 10 px padding on each side and a 5-character
        // title gives 450 / 5 = 90.
        int textSize = (viewWidth - textView.getPaddingLeft() - textView.getPaddingRight()) / tagInfo.tagTitle.length();
        // The estimate is bucketed. Below the small dimension it uses small, below normal it uses
        // normal, below max it uses the estimate itself, and at or above max the layout's own size
        // is left unchanged.
        if (textSize < getResources().getDimension(R.dimen.tag_text_size_small)) {
            // COMPLEX_UNIT_PX is raw pixels, which matches what getDimension returns.
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.tag_text_size_small));
        } else if (textSize < getResources().getDimension(R.dimen.tag_text_size_normal)) {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.tag_text_size_normal));
        } else if (textSize < getResources().getDimension(R.dimen.tag_text_size_max)) {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        }
        textView.setText(tagInfo.tagTitle);
        view.findViewById(R.id.delete_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DLog.operationRecord(TagsManagementFragment.this, "Click delete button");
                // Passes no negative listener because, unlike the swipe path, nothing was moved
                // that needs restoring.
                handleDelete(tagInfo, null);
            }
        });

        final View lockButton = view.findViewById(R.id.lock_button);
        // Shows the server's lock state as of the last list load.
        lockButton.setSelected(tagInfo.isLocked);
        lockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DLog.operationRecord(TagsManagementFragment.this, "Click lock button");
                ConfirmDialog confirmDialog = new ConfirmDialog(getActivity());
                if (tagInfo.isLocked) {
                    confirmDialog.setMessage(getString(R.string.unlock_tag_prompt));
                } else {
                    confirmDialog.setMessage(getString(R.string.lock_tag_prompt));
                }
                confirmDialog.setNegativeButton(null);
                confirmDialog.setPositiveButton(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        DLog.operationRecord(this, "Click Positive button");
                        ChangeLockTagTask changeLockTagTask = new ChangeLockTagTask();
                        changeLockTagTask.execute(getActivity().getIntent().getStringExtra("salon_id"), tagInfo.tagID, !tagInfo.isLocked, new ProtocolTask.ResponseHandler() {
                            @Override
                            public void onSuccess() {
                                if (getActivity() != null) {
                                    // Flips the button at once; the refresh that follows rebuilds
                                    // the view from the server's state anyway.
                                    lockButton.setSelected(!lockButton.isSelected());
                                    updateTags();
                                }
                            }

                            @Override
                            public void onFailure() {
                                if (getActivity() != null) {
                                    DToast.showToast(getActivity(), R.string.error_other_reason, Toast.LENGTH_LONG);
                                    updateTags();
                                }
                            }
                        });
                    }
                });
                confirmDialog.show();
            }
        });
    }

    /**
     * Shows the delete confirmation for one tag. On confirm it sends the delete request and
     * reloads the list whether or not the request succeeds. negativeListener runs on the negative
     * button: the swipe path passes one that puts the dragged view back, and the delete button
     * passes null.
     */
    private void handleDelete(final GetTagListTask.TagInfo tagInfo, final DialogInterface.OnClickListener negativeListener) {
        ConfirmDialog confirmDialog = new ConfirmDialog(getActivity());
        confirmDialog.setMessage(getString(R.string.delete_tag_prompt));
        confirmDialog.setNegativeButton(negativeListener);
        confirmDialog.setPositiveButton(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                DLog.operationRecord(this, "Click positive button");
                DeleteTagTask deleteTagTask = new DeleteTagTask();
                deleteTagTask.execute(getActivity().getIntent().getStringExtra("salon_id"), tagInfo.tagID, new ProtocolTask.ResponseHandler() {
                    @Override
                    public void onSuccess() {
                        if (getActivity() != null) {
                            updateTags();
                        }
                    }

                    @Override
                    public void onFailure() {
                        if (getActivity() != null) {
                            DToast.showToast(getActivity(), R.string.error_other_reason, Toast.LENGTH_LONG);
                            updateTags();
                        }
                    }});
            }
        });
        confirmDialog.show();
    }

    /**
     * Sets which way a tag may be dragged: LEFT and RIGHT allow movement only in that direction,
     * and BOTH allows either.
     */
    enum DIRECTION {LEFT, RIGHT, BOTH}
    /**
     * Swipe-to-delete for one tag view. ACTION_DOWN records the starting margins, the width and
     * the raw touch X. ACTION_MOVE shifts the view by the finger's travel. On release or cancel
     * the view either snaps back or, past half its width, opens the delete dialog. The layout
     * params are cast to FrameLayout.LayoutParams, so the tag view must sit in a FrameLayout.
     */
    private class OnDrageListener implements View.OnTouchListener{
        private DIRECTION direction;
        private GetTagListTask.TagInfo tagInfo;
        /**
         * These values are captured on ACTION_DOWN and serve as the baseline for every later event
         * of the same gesture.
         */
        private int originalMarginLeft;
        private int originalMarginRight;
        private int originalWidth;
        /**
         * Raw screen X is used so the delta is unaffected by the view moving under the finger.
         */
        private float originalX;

        public OnDrageListener(DIRECTION direction, final GetTagListTask.TagInfo tagInfo) {
            this.direction = direction;
            this.tagInfo = tagInfo;
        }

        @Override
        public boolean onTouch(final View v, MotionEvent event) {
            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                DLog.operationRecord(this, "Touch Motion: ACTION_DOWN");
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)v.getLayoutParams();
                originalMarginLeft = lp.leftMargin;
                originalMarginRight = lp.rightMargin;
                originalWidth = v.getWidth();
                originalX = event.getRawX();
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                DLog.operationRecord(this, "Touch Motion: ACTION_MOVE");
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)v.getLayoutParams();
                // For example, pressing at x=500 and moving to x=380 gives a delta of -120.
                int deltaMargin = (int)(event.getRawX() - originalX);
                switch(direction) {
                    case LEFT: {
                        // A left-column tag ignores rightward travel, so its delta is clamped to
                        // zero or less; the RIGHT case mirrors this.
                        if (deltaMargin > 0) {
                            deltaMargin = 0;
                        }
                        break;
                    }
                    case RIGHT: {
                        if (deltaMargin < 0) {
                            deltaMargin = 0;
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Moving both margins by opposite amounts shifts the view sideways while keeping
                // its width.
                lp.leftMargin = originalMarginLeft + deltaMargin;
                lp.rightMargin = originalMarginRight - deltaMargin;
                v.setLayoutParams(lp);
                // The tag fades with distance: for a 400 px wide tag, a 100 px drag gives an alpha
                // of 1 - 100/400 = 0.75.
                v.setAlpha((float)1.0 - Math.abs((float)deltaMargin / originalWidth));
                break;
            }
            // There is no break here: ACTION_UP falls through into the ACTION_CANCEL handling, so
            // both log lines are written on release.
            case MotionEvent.ACTION_UP:
                    DLog.operationRecord(this, "Touch Motion: ACTION_UP");
            case MotionEvent.ACTION_CANCEL: {
                DLog.operationRecord(this, "Touch Motion: ACTION_CANCEL");
                final FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)v.getLayoutParams();
                // The distance is measured from the current left margin. For a 400 px tag, a drag
                // of more than 200 px either way triggers a delete.
                if (Math.abs((float)(lp.leftMargin-originalMarginLeft) / originalWidth) > 0.5) {
                    // The view stays hidden while the dialog is up. If the user declines, the
                    // negative listener restores the margins and opacity; if the user confirms,
                    // the view stays hidden until the list refresh replaces it.
                    v.setAlpha(0);
                    handleDelete(tagInfo, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            lp.leftMargin = originalMarginLeft;
                            lp.rightMargin = originalMarginRight;
                            v.setLayoutParams(lp);
                            v.setAlpha((float)1.0);
                        }
                    });
                } else {
                    // A short drag snaps back to the recorded position at full opacity.
                    lp.leftMargin = originalMarginLeft;
                    lp.rightMargin = originalMarginRight;
                    v.setLayoutParams(lp);
                    v.setAlpha((float)1.0);
                }
                break;
            }
            default: {
                DLog.info(this, "" + event.getAction());
            }
            }

            // Consuming every event, including ACTION_DOWN, keeps the later MOVE and UP events of
            // the gesture coming to this listener.
            return true;
        }
    }
}
