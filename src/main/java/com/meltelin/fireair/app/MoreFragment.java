/*
 * Shows an expandable list beside a content frame that holds a cached about panel with update and
 * user-advice buttons. On creation, and again on each press of the update button, a new
 * UpdateManager runs on its own thread and sends its result to UpdateApkHandler. The handler opens
 * VersionUpdateActivity when the manager reports an update. Tapping either child of the first
 * group launches an activity in another package by explicit class name. The advice button opens a
 * reused dialog whose send button passes the typed text to an email chooser.
 */
package com.meltelin.fireair.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.meltelin.fireair.R;

public class MoreFragment extends Fragment implements ExpandableListView.OnChildClickListener,
        ExpandableListView.OnGroupClickListener {

    private static final String TAG = "MoreFragment";

    private FrameLayout mContentLayout;
    private ExpandableListView mExListV;
    private ExpandableAdapter mExAdapter;

    private View mAboutAppContentView;
    private EditText mUserAdviseEdit;
    private Dialog mUserAdviseDialog;

    private LayoutInflater mLayoutInflater;

    /**
     * Sole recipient placed in EXTRA_EMAIL when the advice dialog's send button is pressed.
     */
    private static final String COMPANY_EMAIL = "feedback@vendor.example";

    private ProgressDialog checkUpadateDialog;
    /**
     * Replaced on every check started from the update button; the handler reads the finished
     * manager from msg.obj, not from this field.
     */
    UpdateManager otaManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "######onCreate()..");
        // The handler is created here on the main thread, so results posted from the update
        // threads are handled on that thread; it must exist before the manager that is given it is
        // built.
        mUpdateHandler = new UpdateApkHandler();
        otaManager = new UpdateManager(
                getActivity().getPackageManager(), mUpdateHandler, true);

        // The check runs off the main thread, and no reference to the thread is kept, so its
        // result arrives only through mUpdateHandler.
        Thread upateThread = new Thread(otaManager);
        upateThread.start();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mLayoutInflater = inflater;

        View v = mLayoutInflater.inflate(R.layout.tab_content_more, null, false);
        mContentLayout = (FrameLayout)v.findViewById(R.id.content_layout);
        mExListV = (ExpandableListView)v.findViewById(R.id.expandable_lv);
        mExListV.setOnChildClickListener(this);
        mExListV.setOnGroupClickListener(this);
        // set adapter for ExpandableList
        mExAdapter = new ExpandableAdapter();
        mExListV.setAdapter(mExAdapter);
        // expand all groups
        int n = mExAdapter.getGroupCount();
        // All groups are expanded at once so every entry is visible; onGroupClick returns false,
        // so the list still collapses or expands a group when its header is tapped.
        for (int i = 0; i < n; i++) {
            mExListV.expandGroup(i, true);
        }
        // set the dafault selected item.
        mExListV.setSelectedChild(1, 2, true);
        // show content for the default selected item.
        mContentLayout.addView(
                getContentView(1, 2),
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // Before this, child 2 of group 1 (the third entry of the about group) is selected and the
        // about panel fills the content frame; getContentView ignores its positions, so that panel
        // is the only content ever shown.
        return v;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public boolean onGroupClick(ExpandableListView parent, View v,
            int groupPosition, long id) {
        // Returning false leaves group expansion and collapse to the list's default handling.
        return false;
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v,
            int groupPosition, int childPosition, long id) {
        // Only the two children of group 0 act here, each starting an activity by package and
        // class name with FLAG_ACTIVITY_NEW_TASK; every other child click does nothing.
        if (groupPosition == 0 && childPosition == 0) {
            Intent i = new Intent();
            i.setClassName("com.meltelin.fireplayer", "com.meltelin.fireplayer.ui.FourKMainActivity");
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getActivity().startActivity(i);
        } else if (groupPosition == 0 && childPosition == 1) {
            Intent i = new Intent();
            i.setClassName("com.android.gallery3d", "com.android.camera.Camera");
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getActivity().startActivity(i);
        }

        // Returning false reports the click as not consumed.
        return false;
    }

    /**
     * Inflates the about panel and wires its buttons only on the first call, then returns the
     * cached view. On later calls the cached view is first removed from the FrameLayout it sits
     * in, since a view that still has a parent cannot be added to another container and addView
     * would throw IllegalStateException; note that removeAllViews clears everything in that frame.
     */
    private View getContentView(int groupPosition, int childPosition) {
        if (mAboutAppContentView == null) {
            mAboutAppContentView = mLayoutInflater.inflate(R.layout.ex_content_about_app, null, false);
            // set listener for buttons
            View udpateView = mAboutAppContentView.findViewById(R.id.more_update);
            udpateView.setOnClickListener(mOnClickListener);
            View userAdviseView = mAboutAppContentView.findViewById(R.id.more_user_advise);
            userAdviseView.setOnClickListener(mOnClickListener);
            View adboutFireair = mAboutAppContentView.findViewById(R.id.more_adbout_fire);
            adboutFireair.setOnClickListener(mOnClickListener);
        } else {
            FrameLayout contentLayout = (FrameLayout) mAboutAppContentView.getParent();
            if (contentLayout != null) {
                contentLayout.removeAllViews();
            }
        }
        return mAboutAppContentView;
    }

    /**
     * Holder kept as a row's tag so a recycled group header skips findViewById.
     */
    private static class GroupItemViewTag {
        TextView textView;
    }

    /**
     * Holder kept as a row's tag so a recycled child row skips findViewById.
     */
    private static class ChildItemViewTag {
        TextView textView;
    }

    /**
     * Serves a fixed list: the group count is the length of mChildStrArrays, group titles come
     * from ex_group_strs, and each group's child count is the length of its icon array. So each
     * child string array needs at least as many entries as its icon array; group 1 has three
     * icons, so ex_about_child_strs needs at least three strings.
     */
    private class ExpandableAdapter extends BaseExpandableListAdapter {

        // *_strs is store for (textview in every expanableListView item). the type
        // of the value is string array, used for getXXXView() method
        private final int[] mChildStrArrays = new int[] {
                R.array.ex_recommend_child_strs,
                R.array.ex_about_child_strs
        };
        // all value is drawable resource, used for getXXXView() method
        private final int[] mRecommendAppIcons = {
                R.drawable.ic_4k_player,
                R.drawable.ic_camera
        };
        private final int[] mAboutChildIcons = {
                R.drawable.ic_help,
                R.drawable.ic_feedback,
                R.drawable.ic_about
        };

        /**
         * Items and ids are never used: rows are built from positions alone, and hasStableIds
         * returns false so the list does not rely on these ids.
         */
        public Object getChild(int groupPosition, int childPosition) {
            return null;
        }

        public long getChildId(int groupPosition, int childPosition) {
            return 0;
        }

        public View getChildView(int groupPosition, int childPosition,
                boolean isLastChild, View convertView, ViewGroup parent) {
            ChildItemViewTag childTag;
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.expandable_child_item, null, false);
                childTag = new ChildItemViewTag();
                childTag.textView = (TextView)convertView.findViewById(R.id.ex_child_tv);
                convertView.setTag(childTag);
            } else {
                childTag = (ChildItemViewTag) convertView.getTag();
            }
            // The string array is reloaded on every bind and indexed by position; for group 1,
            // child 2 this reads the third entry of ex_about_child_strs and puts ic_about at the
            // text's left.
            childTag.textView.setText(
                    getActivity().getResources().getStringArray(mChildStrArrays[groupPosition])[childPosition]);
            // set drawable for the specific TextView
            if (groupPosition == 0) { // the text view in the first group
                childTag.textView.setCompoundDrawablesWithIntrinsicBounds(mRecommendAppIcons[childPosition], 0, 0, 0);
            } else if (groupPosition == 1) { // the text view in second group
                childTag.textView.setCompoundDrawablesWithIntrinsicBounds(mAboutChildIcons[childPosition], 0, 0, 0);
            }
            return convertView;
        }

        public int getChildrenCount(int groupPosition) {
            // Any group other than 0 or 1 reports zero children.
            return groupPosition == 0 ? mRecommendAppIcons.length
                    : (groupPosition == 1 ? mAboutChildIcons.length : 0);
        }

        public Object getGroup(int groupPosition) {
            return null;
        }

        public int getGroupCount() {
            return mChildStrArrays.length;
        }

        public long getGroupId(int groupPosition) {
            return 0;
        }

        public View getGroupView(int groupPosition, boolean isExpanded,
                View convertView, ViewGroup parent) {
            GroupItemViewTag groupTag;
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.expandable_group_item, null, false);
                groupTag = new GroupItemViewTag();
                groupTag.textView = (TextView)convertView.findViewById(R.id.ex_group_tv);
                convertView.setTag(groupTag);
            } else {
                groupTag = (GroupItemViewTag) convertView.getTag();
            }

            // The background is set on every bind, not only when a row is inflated, so a recycled
            // header never keeps the first-item background after moving to a later position.
            if (groupPosition == 0) {
                groupTag.textView.setBackgroundResource(R.drawable.expandable_first_item_bg);
            } else {
                groupTag.textView.setBackgroundResource(R.drawable.expandable_middle_item_bg);
            }
            groupTag.textView.setText(
                    getActivity().getResources().getStringArray(R.array.ex_group_strs)[groupPosition]);
            return convertView;
        }

        public boolean hasStableIds() {
            return false;
        }

        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
    }

    /**
     * Shared by the about panel's buttons and dispatched on the clicked view's id.
     */
    private final View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.more_update) {
                // The progress dialog is created once and reused; it closes when the handler gets
                // HANDLER_CHECK_END.
                if (checkUpadateDialog == null) {
                    checkUpadateDialog = new ProgressDialog(MoreFragment.this.getActivity());
                }
                checkUpadateDialog.show();
                // otaManager is replaced on each check. Each manager sends itself with its
                // message, so the handler reads the manager whose check has ended.
                otaManager = new UpdateManager(
                        MoreFragment.this.getActivity().getPackageManager(), mUpdateHandler, false);
                Thread upateThread = new Thread(otaManager);
                upateThread.start();
            } else if (v.getId() == R.id.more_user_advise) {

                // The dialog and its EditText are built on the first click only and reused after
                // that.
                if (mUserAdviseDialog == null) {
                    mUserAdviseEdit = new EditText(getActivity());
                    mUserAdviseEdit.setMinLines(4);
                    mUserAdviseEdit.setMinEms(10);
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setView(mUserAdviseEdit);
                    builder.setTitle(getActivity().getString(R.string.user_advise));
                    // set click listener
                    builder.setNegativeButton(R.string.send, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            String[] receiver = new String[] {
                                    COMPANY_EMAIL
                            };
                            String subject = "Advice about FireAir Phone from user";
                            String content = mUserAdviseEdit.getText().toString();
                            // create the Intent
                            Intent email = new Intent(Intent.ACTION_SEND);
                            // The message/rfc822 type narrows the chooser to apps that handle
                            // email messages.
                            email.setType("message/rfc822");
                            email.putExtra(Intent.EXTRA_EMAIL, receiver);
                            email.putExtra(Intent.EXTRA_SUBJECT, subject);
                            email.putExtra(Intent.EXTRA_TEXT, content);
                            startActivity(Intent.createChooser(email, "请选择邮件发送软件")); 
                        }
                    });
                    builder.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // By the time this button can be pressed, create() has assigned
                            // mUserAdviseDialog, so the field is set here.
                            mUserAdviseDialog.dismiss();
                        }
                    });
                    // create dialog
                    mUserAdviseDialog = builder.create();
                }
                // set all text to empty to remove memory of user last inputted 
                mUserAdviseEdit.setText("");
                mUserAdviseDialog.show();
            }
        }
    };

    UpdateApkHandler mUpdateHandler;
    /**
     * Runs on the main thread and turns a finished check into UI. msg.obj must be the
     * UpdateManager that sent the message, and msg.what selects the case.
     */
    class UpdateApkHandler extends Handler {
        public static final int HANDLER_CHECK_END = 4097;
        /**
         * One above HANDLER_CHECK_END so the two codes stay distinct.
         */
        public static final int HANDLER_CHECK_STARTUP = 4097 + 1;
        public void handleMessage(Message msg) {
            // A result that arrives after the fragment has left its activity is dropped.
            if (MoreFragment.this.getActivity() == null) {
                return;
            }
            UpdateManager otaManager = (UpdateManager) msg.obj;
            switch (msg.what) {
            // Closes the progress dialog if one was ever created. It then opens
            // VersionUpdateActivity, passing the new APK URL as "path" and the version name as
            // "version", or shows a short toast when there is no update.
            case HANDLER_CHECK_END:
                if (MoreFragment.this.checkUpadateDialog != null) {
                    MoreFragment.this.checkUpadateDialog.dismiss();
                }

                if (otaManager.isUpdate()) {
                    Intent i = new Intent(
                            MoreFragment.this.getActivity(), VersionUpdateActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    i.putExtra("path", otaManager.getNewApkURL());
                    i.putExtra("version", otaManager.getNewVersionName());
                    MoreFragment.this.startActivity(i);
                } else {
                    Toast.makeText(MoreFragment.this.getActivity(),
                            "无需更新，已经是最新版本了!!", Toast.LENGTH_SHORT).show();
                }
                break;
            // Opens the update screen only when an update exists, stays silent otherwise and does
            // not touch the progress dialog.
            case HANDLER_CHECK_STARTUP:
                if (otaManager.isUpdate()) {
                    Intent i = new Intent(
                            MoreFragment.this.getActivity(), VersionUpdateActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    i.putExtra("path", otaManager.getNewApkURL());
                    i.putExtra("version", otaManager.getNewVersionName());
                    MoreFragment.this.startActivity(i);
                }
                break;
            default:
                break;
            }
        }

    }

}
