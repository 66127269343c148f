/*
 * Shows an in-app update prompt built from a ResultEntity and drives the download and install of
 * the new APK. update chooses a normal or a forced dialog. The normal path hands the URL to
 * DownLoadService and closes the dialog. The forced path downloads in-process, shows progress on
 * the confirm button and installs through InstallUtil. If write-external-storage permission is
 * missing, either path stores its update type in mUpdateType and opens PermissionActivity;
 * grantPermissions and denyPermissions then resume or explain, using the entity kept in
 * mResultEntity, so update must have run before those callbacks arrive.
 */
package com.valravel.updatelibrary;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.valravel.updatelibrary.activity.PermissionActivity;
import com.valravel.updatelibrary.download.DownloadThreadImpl;
import com.valravel.updatelibrary.download.FileDownloadBuilder;
import com.valravel.updatelibrary.entity.ResultEntity;
import com.valravel.updatelibrary.nozzle.Callback;
import com.valravel.updatelibrary.service.DownLoadService;
import com.valravel.updatelibrary.update.BaseDialog;
import com.valravel.updatelibrary.util.InstallUtil;

import java.io.File;

/**
 * 应用更新类
 */

public class VersionUpdate extends Activity implements
        ActivityCompat.OnRequestPermissionsResultCallback,
        PermissionActivity.OnPermissionsResultListener {
    /**
     * 普通更新
     */
    public static final int NORMAL_UPDATE = 0x01;
    /**
     * 强制更新
     */
    public static final int FORCE_UPDATE = 0x02;

    /**
     * Holds NORMAL_UPDATE or FORCE_UPDATE for the flow that last asked for permission, and -1
     * before any request. It is public static, so it is shared across every instance and readable
     * from outside this class.
     */
    public static int mUpdateType = -1;

    /**
     * The context passed to the constructor; it is used for every dialog, toast, service start and
     * activity launch.
     */
    private Context mContext;

    /**
     * Saved by update so the permission callbacks can resume the download for the same release.
     */
    private ResultEntity mResultEntity;

    /**
     * Each call to a dialog builder replaces this field. The download callbacks and normalDownload
     * act on the latest dialog.
     */
    private BaseDialog baseDialog;

    /**
     * Looked up again from each new dialog. The forced download callbacks write progress into
     * tvUpdateConfirm, so they always touch the most recently built dialog.
     */
    private TextView tvUpdateContent;
    private TextView tvUpdateConfirm;
    private ImageView ivUpdateClose;
    private TextView tvUpdateTitle;

    /**
     * Set once the forced download finishes. After that, pressing the confirm button only
     * reinstalls this file.
     */
    private File apkFile;
    /**
     * Holds the most recent permission-denied notice.
     */
    private MaterialDialog dialog;

    /**
     * Returns the context given to the constructor and throws RuntimeException only while it is
     * still null.
     */
    public Context getContext() {
        if (mContext != null) {
            return mContext;
        }
        throw new RuntimeException("should call UpdateConfig.install first");
    }

    /**
     * 构造方法
     *
     * @param context Activity
     */
    public VersionUpdate(Context context) {
        mContext = context;
        // Registers this instance through a static setter, so PermissionActivity can report grant
        // or deny results back to it.
        PermissionActivity.setOnPermissionsResultListener(this);
    }

    /**
     * 更新方法
     *
     * @param resultEntity 应用信息
     */
    public void update(ResultEntity resultEntity) {
        // Stored before any dialog is shown, so a later permission result can still find the
        // release data.
        mResultEntity = resultEntity;

        // getData() is dereferenced here, outside any try block, so the entity must carry data.
        // Nothing at all is shown when isIsNew is true.
        if (!resultEntity.getData().isIsNew()) {

            // For example, isIsNew false and isIsForce true opens the forced dialog, which cannot
            // be dismissed.
            if (resultEntity.getData().isIsForce()) {
                forceUpdateDialog(resultEntity);
            } else {
                normalUpdateDialog(resultEntity);
            }
        }
    }

    /**
     * Only WRITE_EXTERNAL_STORAGE is checked; the download paths use this result to decide between
     * downloading and asking for permission.
     */
    private boolean hasPermission() {
        return ContextCompat.checkSelfPermission(mContext,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;

    }

    /**
     * 普通应用更新弹窗
     *
     * @param resultEntity 应用信息
     */
    private void normalUpdateDialog(final ResultEntity resultEntity) {

        try {
            // With no download URL, no dialog is built and a toast is shown instead.
            if (resultEntity.getData().getDownloadUrl() != null) {
                baseDialog = new BaseDialog(mContext, R.style.BaseDialog, R.layout.update_dialog);

                tvUpdateContent = ((TextView) baseDialog.findViewById(R.id.update_dialog_tv_content));
                tvUpdateConfirm = ((TextView) baseDialog.findViewById(R.id.update_dialog_btn_update));
                ivUpdateClose = ((ImageView) baseDialog.findViewById(R.id.update_dialog_iv_close));
                tvUpdateTitle = ((TextView) baseDialog.findViewById(R.id.update_dialog_tv_title));

                // Only the normal dialog makes the close icon visible, so the user can skip this
                // update.
                ivUpdateClose.setVisibility(View.VISIBLE);

                tvUpdateTitle.setText("发现新版本 " + resultEntity.getData().getVersionName());

                // A touch outside does not close the dialog; only the close icon or a started
                // download dismisses it.
                baseDialog.setCanceledOnTouchOutside(false);

                // 更新内容
                if (resultEntity.getData().getUpdateContent() == null) {
                    // Falls back to getMessage when no update content is supplied.
                    tvUpdateContent.setText(resultEntity.getData().getMessage());
                } else {
                    tvUpdateContent.setText(resultEntity.getData().getUpdateContent());
                }

                ivUpdateClose.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        baseDialog.dismiss();
                    }
                });
                // The confirm button may be pressed again after a permission round-trip, because
                // the dialog stays open until a download starts.
                tvUpdateConfirm.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        normalDownload(resultEntity);
                    }
                });
                baseDialog.show();
            } else {
                Toast.makeText(mContext, "请到应用宝检查更新", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            // Any failure while building or showing the dialog is printed and swallowed, so the
            // caller gets no signal.
            e.printStackTrace();
        }
    }

    /**
     * 普通应用更新下载
     *
     * @param resultEntity 应用信息
     */
    private void normalDownload(ResultEntity resultEntity) {
        if (hasPermission()) {
            Toast.makeText(mContext, "正在下载请稍后...", Toast.LENGTH_SHORT).show();
            // The URL and version name travel as the extras "downUrl" and "downName". The service
            // owns the download from here, so this object tracks no progress on this path.
            Intent intent = new Intent(mContext, DownLoadService.class);
            intent.putExtra("downUrl", resultEntity.getData().getDownloadUrl());
            intent.putExtra("downName", resultEntity.getData().getVersionName());
            mContext.startService(intent);
            // Closed only after the service is started. When permission is missing the dialog
            // stays up for the retry.
            baseDialog.dismiss();
        } else {
            // Recorded before launching PermissionActivity, so the grant or deny result can be
            // routed back to the normal flow.
            mUpdateType = NORMAL_UPDATE;
            mContext.startActivity(new Intent(mContext, PermissionActivity.class));
        }
    }

    /**
     * 强制应用更新下载
     *
     * @param resultEntity 应用信息
     */
    private void forceDownload(final ResultEntity resultEntity) {

        if (hasPermission()) {
            // A null apkFile means no finished download yet. A new download thread is started on
            // every press until one completes.
            if (apkFile == null) {
                DownloadThreadImpl downloadThread =
                        new FileDownloadBuilder(FileDownloadBuilder.File_Type.APK)
                                .setUrl(resultEntity.getData().getDownloadUrl())
                                .setDownloadCallback(new Callback() {
                                    @Override
                                    public void beforeDownload(DownloadThreadImpl fileDownloadThread) {

                                    }

                                    @Override
                                    public void updateDownload(DownloadThreadImpl fileDownloadThread, float rate, boolean completed) {
                                        // rate is a percentage; for example, 42.6 becomes "43%".
                                        // The button is disabled while the download runs so it
                                        // cannot start a second one.
                                        tvUpdateConfirm.setText("已下载(" + Math.round(rate) + "%)");
                                        tvUpdateConfirm.setEnabled(false);
                                        // Only an exact value of 100 switches the label to the
                                        // install text and re-enables the button.
                                        if (rate == 100f) {
                                            tvUpdateConfirm.setText("立即安装");
                                            tvUpdateConfirm.setEnabled(true);
                                        }
                                    }

                                    @Override
                                    public void afterDownload(DownloadThreadImpl fileDownloadThread, File file) {
                                        // Cached so a later press of the confirm button reinstalls
                                        // without downloading again. The install starts
                                        // immediately.
                                        apkFile = file;
                                        InstallUtil.installApk(mContext, file);
                                    }

                                    @Override
                                    public void errorDownload(DownloadThreadImpl fileDownloadThread) {
                                        // Re-enabling the button lets the user retry. apkFile is
                                        // still null, so the retry starts a fresh thread.
                                        Toast.makeText(mContext, "下载失败", Toast.LENGTH_SHORT).show();
                                        tvUpdateConfirm.setText("重新下载");
                                        tvUpdateConfirm.setEnabled(true);
                                    }
                                })
                                .create();
                downloadThread.start();
            } else {
                InstallUtil.installApk(mContext, apkFile);
            }
        } else {
            // Same permission detour as the normal path, but tagged FORCE_UPDATE so the result
            // resumes the forced download.
            mUpdateType = FORCE_UPDATE;
            mContext.startActivity(new Intent(mContext, PermissionActivity.class));
        }
    }

    /**
     * 强制应用更新弹窗
     *
     * @param resultEntity 应用信息
     */
    private void forceUpdateDialog(final ResultEntity resultEntity) {
        try {
            baseDialog = new BaseDialog(mContext, R.style.BaseDialog, R.layout.update_dialog);
            tvUpdateContent = ((TextView) baseDialog.findViewById(R.id.update_dialog_tv_content));
            tvUpdateConfirm = ((TextView) baseDialog.findViewById(R.id.update_dialog_btn_update));
            ivUpdateClose = ((ImageView) baseDialog.findViewById(R.id.update_dialog_iv_close));
            tvUpdateTitle = ((TextView) baseDialog.findViewById(R.id.update_dialog_tv_title));
            // Together with the back-key listener below, this blocks both ways of dismissing the
            // forced dialog.
            baseDialog.setCanceledOnTouchOutside(false);

            tvUpdateTitle.setText("发现新版本 " + resultEntity.getData().getVersionName());

            baseDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

                    // Consumes the back key so the dialog cannot be closed; every other key falls
                    // through to default handling.
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        return true;
                    }
                    return false; //默认返回 false
                }
            });
            // 更新内容
            if (resultEntity.getData().getUpdateContent() == null) {
                tvUpdateContent.setText(resultEntity.getData().getMessage());
            } else {
                tvUpdateContent.setText(resultEntity.getData().getUpdateContent());
            }
            // The cancel listener does nothing, so any cancel that does get through triggers no
            // extra action.
            baseDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {

                }
            });
            // No close icon listener is set on this path; the confirm button is the only control
            // wired up.
            tvUpdateConfirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    forceDownload(resultEntity);
                }
            });
            baseDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void grantPermissions(int updateType) {
        // Resumes the matching download with the entity saved by update. If permission is still
        // missing, the flow loops back to PermissionActivity.
        switch (updateType) {
            case NORMAL_UPDATE:
                normalDownload(mResultEntity);
                break;

            case FORCE_UPDATE:
                forceDownload(mResultEntity);
                break;

            // An unknown type, such as the initial -1, is ignored.
            default:
                break;
        }
    }

    @Override
    public void denyPermissions(int updateType) {

        switch (updateType) {
            case NORMAL_UPDATE:

                // cancelable(false) forces a choice between the two buttons. Choosing to dismiss
                // leaves the update dialog open for another try.
                dialog = new MaterialDialog.Builder(mContext)
                        .title("提示")
                        .titleColor(Color.parseColor("#333333"))
                        .content("您拒绝授予软件版本更新功能所需权限，软件版本更新功能不可用，若需更新，需要您手动更新或进行权限授予后进行。")
                        .contentColor(Color.parseColor("#777777"))
                        .backgroundColor(Color.parseColor("#ffffff"))
                        .positiveText("重新授予权限")
                        .positiveColorRes(R.color.colorAccent)
                        .negativeText("我已了解")
                        .negativeColor(Color.parseColor("#cccccc"))
                        .onNegative(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                dialog.dismiss();
                            }
                        })
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                                // Opens PermissionActivity again without changing mUpdateType, so
                                // the earlier update type still applies.
                                mContext.startActivity(new Intent(mContext, PermissionActivity.class));
                            }
                        })
                        .cancelable(false)
                        .build();
                dialog.show();

                break;

            case FORCE_UPDATE:

                // Same notice as the normal case, but the negative choice exits the app, because a
                // forced update cannot be skipped.
                dialog = new MaterialDialog.Builder(mContext)
                        .title("提示")
                        .titleColor(Color.parseColor("#333333"))
                        .content("您拒绝授予软件版本更新功能所需权限，软件版本更新功能不可用，若需更新，需要您手动更新或进行权限授予后进行。")
                        .contentColor(Color.parseColor("#777777"))
                        .backgroundColor(Color.parseColor("#ffffff"))
                        .positiveText("重新授予权限")
                        .positiveColorRes(R.color.colorAccent)
                        .negativeText("退出应用")
                        .negativeColor(Color.parseColor("#cccccc"))
                        .onNegative(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                                // Ends the whole process with status -1 instead of returning to
                                // the app.
                                System.exit(-1);
                            }
                        })
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                                // Requests permission again; if it is granted, grantPermissions
                                // resumes the forced download.
                                mContext.startActivity(new Intent(mContext, PermissionActivity.class));
                            }
                        })
                        .cancelable(false)
                        .build();
                dialog.show();
                break;

            default:
                break;
        }
    }
}
