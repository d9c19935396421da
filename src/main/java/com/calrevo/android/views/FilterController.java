/*
 * Pairs one Filter with a tile view (thumbnail, name, spinner, check mark) and runs that filter on
 * a server. Tapping the thumbnail does one of two things: if a result file is ready, it shows that
 * result in the pager; otherwise it starts ApplyTask. ApplyTask uploads the current file, asks the
 * server to apply the filter, polls its status and downloads the result into the app pictures
 * folder. On success the downloaded file becomes both the filtered and the shared file, the pager
 * is refreshed and the media scanner is told about the file. The processing flag is shared by the
 * tap handler and the task callbacks. setPagerController must run before a tap or a finished task
 * calls getPagerController.
 */
package com.calrevo.android.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.calrevo.android.R;
import com.calrevo.android.model.Code;
import com.calrevo.android.model.Filter;
import com.calrevo.android.model.Response;
import com.calrevo.android.task.FileUploader;
import com.calrevo.android.task.UserManager;
import com.calrevo.android.util.HttpClient;
import com.calrevo.android.util.MediaUtil;
import com.calrevo.android.util.ScreenUtil;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.lang.reflect.Type;

public class FilterController {
    /**
     * Static, so the new-user tips dialog is shown at most once across all controllers while the
     * class stays loaded.
     */
    private static boolean tipShown = false;
    private Filter filter;
    private FilterItemView itemView;
    private Activity activity;
    private File filteredFile;
    private File sharedFile;
    private String host;
    /**
     * Read by isSelectable and the tap handler, and written only on the main thread: by the tap
     * handler and the task callbacks.
     */
    private boolean processing;
    private ImagePagerController pagerController;
    /**
     * Latest task started for this controller, kept so a new apply or cancelApply can cancel it.
     */
    private ApplyTask applyTask = null;

    public Filter getFilter() {
        return filter;
    }

    public boolean isProcessing() {
        return processing;
    }

    public boolean isSelectable() {
        // The pager lists only controllers for which this returns true, so a tile appears there
        // only after a result exists and while no apply is running.
        return !processing && filteredFile != null;
    }

    public File getFilteredFile() {
        return filteredFile;
    }

    /**
     * The check mark follows whether a result exists; INVISIBLE keeps its space in the layout,
     * unlike the initial GONE.
     */
    public void setFilteredFile(File filteredFile) {
        this.filteredFile = filteredFile;
        if (this.filteredFile == null) {
            itemView.getCheckBox().setVisibility(View.INVISIBLE);
        } else {
            itemView.getCheckBox().setVisibility(View.VISIBLE);
        }
    }

    public File getSharedFile() {
        return sharedFile;
    }

    public void setSharedFile(File sharedFile) {
        this.sharedFile = sharedFile;
    }

    /**
     * Stores the URI string on the filter and loads the image into the tile at once.
     */
    public void setThumbnail(Uri imageUri) {
        filter.setThumbnailUrl(imageUri.toString());
        Picasso.with(activity).load(imageUri).into(getItemView().thumbnail);
    }

    public FilterItemView getItemView() {
        return itemView;
    }

    public ImagePagerController getPagerController() {
        return pagerController;
    }

    public void setPagerController(ImagePagerController pagerController) {
        this.pagerController = pagerController;
    }

    public FilterController(Activity activity, Filter filter) {
        this.activity = activity;
        // Base of every request URL that ApplyTask builds.
        this.host = activity.getString(R.string.host);
        this.filter = filter;
        // Created last because the FilterItemView constructor reads this controller's filter and
        // activity.
        this.itemView = new FilterItemView(this.activity);
    }

    /**
     * Inner class, so it reads the enclosing controller's filter and activity, and the controller
     * reaches its private views directly.
     */
    public class FilterItemView extends LinearLayout {
        private ImageView checkBox;
        private ImageView thumbnail;
        private TextView nameView;
        private ProgressBar progressBar;
        private Context context;

        public ImageView getCheckBox() {
            return checkBox;
        }

        public FilterItemView(Context context) {
            super(context);
            this.context = context;
            this.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            this.setOrientation(LinearLayout.VERTICAL);

            FrameLayout frame = new FrameLayout(context);
            frame.setPadding(10, 0, 10, 0);
            frame.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT));

            thumbnail = new ImageView(context);
            thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
            Point point = ScreenUtil.getScreenSize(activity);
            // The thumbnail side is the shorter screen side divided by 2.8; on a 1080x1920 screen,
            // 1080 / 2.8 = 385.7, cast down to 385 pixels.
            int size = (int) (Math.min(point.x, point.y) / 2.8f);
            thumbnail.setLayoutParams(new FrameLayout.LayoutParams(size, size, Gravity.CENTER));
            if (filter.getThumbnailUrl() != null) {
                Picasso.with(context).load(filter.getThumbnailUrl()).into(thumbnail);
            }

            progressBar = new ProgressBar(context);
            progressBar.setLayoutParams(new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER));
            progressBar.setVisibility(View.GONE);

            checkBox = new ImageView(context);
            // The check mark side is one fifteenth of the screen width, for example 1080 / 15 = 72
            // pixels, pinned to the top-right corner of the frame.
            checkBox.setLayoutParams(new FrameLayout.LayoutParams(
                    point.x / 15, point.x / 15,
                    Gravity.TOP | Gravity.RIGHT));
            checkBox.setImageResource(R.drawable.checked);
            // Hidden until setFilteredFile or a successful apply shows it.
            checkBox.setVisibility(View.GONE);

            // FrameLayout draws later children on top, so the spinner and the check mark overlay
            // the thumbnail.
            frame.addView(thumbnail);
            frame.addView(progressBar);
            frame.addView(checkBox);

            nameView = new TextView(context);
            nameView.setLayoutParams(new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT));
            nameView.setPadding(10, 10, 10, 10);
            nameView.setText(filter.getFilterName());
            nameView.setTextColor(Color.WHITE);
            nameView.setGravity(Gravity.CENTER_HORIZONTAL);
            // A fixed two-line height keeps tiles the same height for short and long names.
            nameView.setLines(2);

            this.addView(frame);
            this.addView(nameView);

            thumbnail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Taps do nothing until FileUploader holds a source file.
                        if (filter != null && FileUploader.getInstance().getFile() != null) {
                            // A ready result is only brought up in the pager; the filter is not
                            // applied again.
                            if (isSelectable()) {
                                getPagerController().refreshFilters(FilterController.this);
                            } else {
                                if (!isProcessing()) {
                                    // Set before the task starts, so further taps are ignored
                                    // until onPostExecute or onCancelled clears it.
                                    processing = true;
                                    applyFilter();
                                    progressBar.setVisibility(View.VISIBLE);
                                    Toast.makeText(getItemView().context,
                                            "可能需要数分钟时间，请耐心等待", Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    } catch (Exception ex) {
                        // Any exception thrown in the handler ends in this generic toast.
                        Toast.makeText(getItemView().context,
                                "程序不给力，出错啦", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    /**
     * An AsyncTask can be executed only once, so each apply creates a new task after cancelling
     * the previous one.
     */
    private void applyFilter() {
        if(applyTask != null) {
            applyTask.cancel(true);
        }
        applyTask = new ApplyTask(host, filter.getFilterId());
        applyTask.execute();
    }

    /**
     * cancel(true) interrupts the worker. A cancelled task gets onCancelled instead of
     * onPostExecute, which clears the flag and hides the spinner.
     */
    public void cancelApply() {
        if(applyTask != null) {
            applyTask.cancel(true);
        }
    }

    /**
     * Uses the controller's activity, processing flag and item view. doInBackground runs on a
     * worker thread; the callbacks run on the main thread.
     */
    public class ApplyTask
            extends AsyncTask<Void, Void, Response> {

        /**
         * Set only when the status check reports SUCCESS, so a successful response in
         * onPostExecute implies it is non-null.
         */
        private File resultFile;
        /**
         * These fields hide the controller's host; applyFilter passes the same value.
         */
        private String host, filterId;

        public ApplyTask(String host, String filterId) {
            this.host = host;
            this.filterId = filterId;
        }

        @Override
        protected Response doInBackground(Void... voids) {

            Response response;
            try {
                UserManager userManager = UserManager.getInstance(activity);

                // Upload comes first; if it fails, no filter request is sent.
                if (FileUploader.getInstance().upload(activity, host)) {
                    // The anonymous TypeToken subclass captures Response as the Gson target type
                    // for every reply.
                    Type type = new TypeToken<Response>() {
                    }.getType();
                    Response reply = HttpClient.request(UserManager.getInstance(activity).getUserIdentity(),
                            host + "/filter/apply?userId=" + userManager.getUserIdentity()
                                    + "&fileId=" + FileUploader.getInstance().getFileId()
                                    + "&filterId=" + filterId, 30000, type);
                    // A null reply throws here and is turned into the generic abort response by
                    // the catch below.
                    if (reply.isSucc()) {
                        // poll the filter status once a second while it reports code 100
                        for (int i = 0; i < 120; i++) {
                            // Sleeping before each request puts the first status check one second
                            // after the apply request. With at most 120 checks, polling lasts
                            // about two minutes plus request time.
                            Thread.sleep(1000L);
                            reply = HttpClient.request(UserManager.getInstance(activity).getUserIdentity(),
                                    host + "/filter/status?userId=" + userManager.getUserIdentity()
                                            + "&fileId=" + FileUploader.getInstance().getFileId()
                                            + "&filterId=" + filterId, 30000, type);
                            // Stops on a failed reply or on any code other than IN_PROGRESS; a
                            // null reply keeps polling. If all 120 checks report IN_PROGRESS, the
                            // last reply fails the SUCCESS test below.
                            if (reply != null && (!reply.isSucc() || reply.getCode() != Code.IN_PROGRESS)) {
                                break;
                            }
                        }

                        if (reply != null && reply.isSucc() && reply.getCode() == Code.SUCCESS) {
                            // buildFileName is given the prefix img_ and the suffix .jpg for each
                            // downloaded result.
                            resultFile = new File(MediaUtil.getAppPicturesDir(activity),
                                    MediaUtil.buildFileName("img_", ".jpg"));
                            response = HttpClient.download(UserManager.getInstance(activity).getUserIdentity(), resultFile,
                                    host + "/file/download?userId=" + userManager.getUserIdentity()
                                            + "&fileId=" + FileUploader.getInstance().getFileId()
                                            + "&filterId=" + filterId);
                            // Replaces a failed download response with a download-specific abort
                            // message.
                            if (!response.isSucc()) {
                                response = new Response(false, Code.ABORTED,
                                        "网络或服务器不给力，无法下载文件，请稍后再试啦", null);
                            }
                        } else {
                            response = new Response(false, Code.ABORTED,
                                    "网络或服务器不给力，无法使用滤镜，请稍后再试啦", null);
                        }
                    } else {
                        response = new Response(false, Code.ABORTED,
                                "网络或服务器不给力，无法应用滤镜，请稍后再试啦", null);
                    }
                } else {
                    response = new Response(false, Code.ABORTED,
                            "网络或服务器不给力，无法上传文件，请稍后再试啦", null);
                }
            } catch (Exception e) {
                // This also covers the interruption of Thread.sleep after cancel(true); in that
                // case onCancelled runs instead of onPostExecute.
                response = new Response(false, Code.ABORTED,
                        "网络或服务器不给力，请稍后再试啦", null);
            }

            return response;
        }

        @Override
        protected void onCancelled() {
            // Runs on the main thread in place of onPostExecute, so the tile can be tapped again.
            processing = false;
            itemView.progressBar.setVisibility(View.GONE);
        }

        @Override
        protected void onPostExecute(Response response) {
            try {
                // Cleared before anything that could throw, so even a failed update leaves the
                // tile tappable.
                processing = false;
                itemView.progressBar.setVisibility(View.GONE);
                if (response != null && response.isSucc()) {
                    // Set before refreshFilters, because isSelectable needs a filtered file for
                    // this controller to be included and paged to.
                    setFilteredFile(resultFile);
                    setSharedFile(resultFile);
                    getPagerController().refreshFilters(FilterController.this);
                    itemView.checkBox.setVisibility(View.VISIBLE);

                    // Asks the media scanner to index the new file so the gallery lists it.
                    Intent scanFile = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    Uri uri = Uri.fromFile(getFilteredFile());
                    scanFile.setData(uri);
                    getItemView().context.sendBroadcast(scanFile);

                    // A new user sees the tips dialog once per process; everyone else gets a toast
                    // naming the filter.
                    if (UserManager.getInstance(activity).isNewUser(activity) && !tipShown) {
                        tipShown = true;
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setTitle(activity.getString(R.string.app_name) + "使用小贴士");
                        builder.setMessage("你的名画已经保存到手机相册啦。轻触屏幕中间可以全屏观赏，左右滑动可以切换图片，点击右上角的“分享”可以发送给朋友共赏哦。");
                        builder.setPositiveButton("知道啦", null);
                        AlertDialog dialog = builder.create();
                        dialog.show();
                    } else {
                        Toast.makeText(
                                getItemView().context,
                                (filter != null ? filter.getFilterName() : "图片")
                                        + "已保存到手机相册",
                                Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // This toast is the same whatever stage failed.
                    Toast.makeText(activity, "网络或服务器不给力，请稍后再试啦", Toast.LENGTH_LONG).show();
                }
            } catch (Exception ex) {
                Toast.makeText(getItemView().context, "程序不给力，出错啦", Toast.LENGTH_SHORT)
                        .show();
            }
        }
    }

}
