/*
 * Runs a photo-filter screen that shows a picture, one page per server filter, and a strip of
 * filter thumbnails. On launch it checks camera, storage and internet permissions, and once they
 * are granted loadData starts background tasks for the default picture, the version and the about
 * info. A successful default picture fills the original-filter controller and then starts
 * FilterListTask, which rebuilds the pager and thumbnail strip with one FilterController per
 * returned filter. A camera shot (request 100) or album pick (request 200) is compressed, reloads
 * the filters and is uploaded through the shared FileUploader; sharing copies the current filtered
 * file, opens a chooser and reports through optimize. Each task field keeps only its latest task,
 * since starting a new one cancels the old, and onDestroy cancels them all.
 */
package com.calrevo.android.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.calrevo.android.R;
import com.calrevo.android.model.Code;
import com.calrevo.android.model.Filter;
import com.calrevo.android.model.Response;
import com.calrevo.android.task.FileUploader;
import com.calrevo.android.task.OptimTask;
import com.calrevo.android.task.SystemAboutTask;
import com.calrevo.android.task.SystemVersionTask;
import com.calrevo.android.task.UploadTask;
import com.calrevo.android.task.UserManager;
import com.calrevo.android.util.HttpClient;
import com.calrevo.android.util.MediaUtil;
import com.calrevo.android.views.AboutDialog;
import com.calrevo.android.views.AgreementDialog;
import com.calrevo.android.views.FilterController;
import com.calrevo.android.views.ImagePagerController;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.Date;
import java.util.List;

/**
 * Owns one field per kind of background task. That lets each load method and onDestroy cancel
 * whatever task of that kind is still running.
 */
public class MainActivity extends Activity {
    /**
     * Assigned from the main_activity layout in onCreate; these stay null if onCreate throws
     * before reaching them.
     */
    public FrameLayout topBar;
    public FrameLayout controlLayout;
    public LinearLayout controlLinearLayout, topBarLayout;

    private ImagePagerController pagerController;
    private LinearLayout filterList;
    private FilterController originalFilterController;
    /**
     * Base URL read from R.string.host; every request path and each task constructor is given this
     * value, so it must be set before loadData runs.
     */
    private String host;
    /**
     * Set by loadData; showFilters measures from it to keep the welcome image up for at least 1000
     * ms after loading starts.
     */
    private Date startTime;
    /**
     * Camera target file; takePhoto creates it and the request-100 branch of onActivityResult
     * reads it, so it must survive between the two calls.
     */
    private File cameraFile;
    /**
     * Latest filter-list task; loadFilters cancels it before starting a fresh one.
     */
    private FilterListTask filterListTask;
    private UploadTask uploadTask;
    private DefaultPictureTask defaultPictureTask;
    private SystemAboutTask aboutTask;
    private SystemVersionTask versionTask;
    private OptimTask optimTask;

    /**
     * Users for whom isNewUser is true see the agreement dialog instead; its button runs
     * dialogClickListener, which saves their identity. Otherwise the photo is taken only when
     * camera, storage and internet are all granted. If any is missing, request code 1 is sent, and
     * onRequestPermissionsResult calls takePhoto once all three come back granted.
     */
    private View.OnClickListener photoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View button) {
            try {
                UserManager userManager = UserManager.getInstance(MainActivity.this);
                if (userManager.isNewUser(MainActivity.this)) {
                    AgreementDialog.show(MainActivity.this, dialogClickListener);
                } else {
                    if (ContextCompat.checkSelfPermission(MainActivity.this,
                            Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                            && ContextCompat.checkSelfPermission(MainActivity.this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                            && ContextCompat.checkSelfPermission(MainActivity.this,
                            Manifest.permission.INTERNET) == PackageManager.PERMISSION_GRANTED) {
                        takePhoto();
                    } else {
                        ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.CAMERA,
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                        Manifest.permission.INTERNET},
                                1);
                    }
                }
            } catch (Exception ex) {
                // Any failure here, including an IOException from takePhoto while creating the
                // camera file, ends as a short toast rather than a crash.
                Toast.makeText(MainActivity.this, "相机不给力，无法照相哦", Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Same agreement gate as the photo button, but the album needs only storage and internet, so
     * request code 2 asks for two permissions and its result branch checks two grants.
     */
    protected View.OnClickListener albumClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View button) {
            try {
                UserManager userManager = UserManager.getInstance(MainActivity.this);
                if (userManager.isNewUser(MainActivity.this)) {
                    AgreementDialog.show(MainActivity.this, dialogClickListener);
                } else {
                    if (ContextCompat.checkSelfPermission(MainActivity.this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                            && ContextCompat.checkSelfPermission(MainActivity.this,
                            Manifest.permission.INTERNET) == PackageManager.PERMISSION_GRANTED) {
                        pickImage();
                    } else {
                        ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                        Manifest.permission.INTERNET},
                                2);
                    }
                }
            } catch (Exception ex) {
                Toast.makeText(MainActivity.this, "相册不给力，无法打开哦", Toast.LENGTH_SHORT).show();
            }
        }
    };

    protected View.OnClickListener aboutClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View button) {
            try {
                // The about dialog is given dialogClickListener as well, so confirming it also
                // stores the user identity; failures here are silently ignored.
                AboutDialog.show(MainActivity.this, dialogClickListener);
            } catch (Exception ex) {
            }
        }
    };

    /**
     * The which argument is never read, so any dialog button wired to this listener saves the user
     * identity through UserManager.
     */
    public DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            try {
                UserManager userManager = UserManager.getInstance(MainActivity.this);
                userManager.saveUserIdentity(MainActivity.this);
            } catch (Exception ex) {
                Toast.makeText(MainActivity.this, "程序不给力，出错啦", Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Shares the picture on the current pager page and then reports the file and filter ids to the
     * server.
     */
    private View.OnClickListener shareClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View button) {
            try {
                FilterController filterController = pagerController.getCurrentController();
                // Nothing happens when there is no current controller or it is not selectable, so
                // taps before filters load are ignored.
                if (filterController != null && filterController.isSelectable()) {
                    // The first share of a controller copies its filtered file into the app
                    // pictures folder and caches it as the shared file, so later shares reuse that
                    // copy. The media scan broadcast lets the gallery index the new file.
                    if (filterController.getSharedFile() == null) {
                        File targetFile = new File(MediaUtil.getAppPicturesDir(MainActivity.this),
                                MediaUtil.buildFileName("img_", ".jpg"));
                        // createNewFile returns false when a file of that name already exists; the
                        // share is then abandoned with a toast before any intent is sent.
                        if (targetFile.createNewFile()) {
                            MediaUtil.copyFile(filterController.getFilteredFile(), targetFile);
                            filterController.setSharedFile(targetFile);
                            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                            mediaScanIntent.setData(Uri.fromFile(targetFile));
                            sendBroadcast(mediaScanIntent);
                        } else {
                            Toast.makeText(MainActivity.this, "无法保存相片，不能分享哦", Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }

                    // Sends the cached shared file as a file URI with an image MIME type through a
                    // chooser with an empty title.
                    Intent shareIntent = new Intent();
                    shareIntent.setAction(Intent.ACTION_SEND);
                    shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(filterController.getSharedFile()));
                    shareIntent.setType("image/*");
                    startActivity(Intent.createChooser(shareIntent, ""));

                    // The report runs as soon as the chooser is started, whether or not the user
                    // finishes sharing, and it uses the id currently held by the FileUploader
                    // singleton.
                    optimize(FileUploader.getInstance().getFileId(), filterController.getFilter().getFilterId());
                }
            } catch (Exception ex) {
                Toast.makeText(MainActivity.this, "程序不给力，出错啦", Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Creates an empty file first so the camera app has a path to write into via EXTRA_OUTPUT;
     * code 100 routes the result to the camera branch of onActivityResult.
     */
    private void takePhoto() throws IOException {
        cameraFile = new File(MediaUtil.getAppPicturesDir(this),
                MediaUtil.buildFileName("img_", ".jpg"));
        // If the file cannot be created, no camera intent is sent and cameraFile keeps pointing at
        // that path.
        if (cameraFile.createNewFile()) {
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraFile));
            startActivityForResult(takePictureIntent, 100);
        } else {
            Toast.makeText(this, "无法保存相片，不能照相哦", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens a chooser over the external image store; code 200 routes the picked item to the album
     * branch of onActivityResult.
     */
    private void pickImage() {
        Intent pickPhoto = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        pickPhoto.setType("image/*");
        startActivityForResult(Intent.createChooser(pickPhoto, "选择相片"), 200);
    }

    /**
     * Handles the three permission request codes: 99 from onCreate, 1 from the photo button and 2
     * from the album button. Indices in grantResults follow the order of the permission array each
     * request sent.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        try {
            if (requestCode == 99) {
                // The length check keeps the indexing in bounds when the system returns fewer
                // results, for example an empty array after an interrupted request.
                if (grantResults.length >= 3
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && grantResults[1] == PackageManager.PERMISSION_GRANTED
                        && grantResults[2] == PackageManager.PERMISSION_GRANTED) {
                    loadData();
                } else {
                    // Without the launch permissions nothing can load, so this dialog cannot be
                    // dismissed by back and its only button finishes the activity.
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(getString(R.string.app_name));
                    builder.setCancelable(false);
                    builder.setMessage("抱歉，本应用需要相册、相机和联网权限才能正常使用，请您到手机设置->授权管理中打开"
                            + getString(R.string.app_name) + "的应用权限");
                    builder.setPositiveButton("知道了", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            } else if (requestCode == 1) {
                if (grantResults.length >= 3
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && grantResults[1] == PackageManager.PERMISSION_GRANTED
                        && grantResults[2] == PackageManager.PERMISSION_GRANTED) {
                    takePhoto();
                } else {
                    // A refused camera only shows an informational dialog; the activity stays open
                    // and the album path is still usable.
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(getString(R.string.app_name));
                    builder.setCancelable(false);
                    builder.setMessage("抱歉，无法打开相机，不能照相哦，请您到手机设置->授权管理中打开"
                            + getString(R.string.app_name) + "的应用权限");
                    builder.setPositiveButton("知道了", null);
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            } else if (requestCode == 2) {
                if (grantResults.length >= 2
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    pickImage();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(getString(R.string.app_name));
                    builder.setCancelable(false);
                    builder.setMessage("抱歉，无法打开相册，不能选择照片哦，请您到手机设置->授权管理中打开"
                            + getString(R.string.app_name) + "的应用权限");
                    builder.setPositiveButton("知道了", null);
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            }
        } catch (Exception ex) {
            Toast.makeText(this, "程序不给力，出错啦", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds the screen and its controllers first, then starts loading only if all three
     * permissions are already held; otherwise loading waits for request 99.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            host = getString(R.string.host);

            // 准备 Layout
            setContentView(R.layout.main_activity);


            // 相册控制
            Button albumButton = (Button) findViewById(R.id.album_button);
            albumButton.setOnClickListener(albumClickListener);


            // 拍照控制
            Button photoButton = (Button) findViewById(R.id.photo_button);
            photoButton.setOnClickListener(photoClickListener);

            topBar = (FrameLayout) findViewById(R.id.top_bar);

            // 关于按钮
            Button aboutButton = (Button) findViewById(R.id.about_button);
            aboutButton.setOnClickListener(aboutClickListener);

            // 分享控制
            Button shareButton = (Button) findViewById(R.id.share_button);
            shareButton.setOnClickListener(shareClickListener);


            // 缩略图附属操作
            ViewPager viewPager = (ViewPager) findViewById(R.id.pager);


            // 原图滤镜
            Filter originFilter = new Filter("original", "原图", null);

            // 按钮与 Layout
            controlLayout = (FrameLayout) findViewById(R.id.control_layout);
            controlLinearLayout = (LinearLayout) findViewById(R.id.control_linear_layout);
            topBarLayout = (LinearLayout) findViewById(R.id.top_bar_layout);


            // 原图用的控制
            originalFilterController = new FilterController(this, originFilter);

            // 准备 ViewPager
            pagerController = new ImagePagerController(this, originalFilterController, viewPager);


            // 准备缩略图
            filterList = (LinearLayout) findViewById(R.id.filter_list);

            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(this,
                    Manifest.permission.INTERNET) == PackageManager.PERMISSION_GRANTED) {
                // Data loading needs the camera, storage and internet grants, so it runs here only
                // when all three are already held.
                loadData();
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.INTERNET},
                        99);
            }
        } catch (Exception ex) {
            // Any failure during setup shows a toast and leaves the screen partly built; later
            // clicks may then hit null fields and reach their own catch blocks.
            Toast.makeText(this, "程序不给力，出错啦", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Stamps startTime before the tasks start so the welcome timing in showFilters counts from
     * here. The three tasks are AsyncTasks, so they run concurrently after being queued in this
     * order.
     */
    private void loadData() {
        startTime = new Date();
        loadDefaultPicture();
        loadVersion();
        loadAbout();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Applied after onCreate has set the content view, so the decor view exists when the flags
        // are set.
        hideSystemUi();
    }

    /**
     * Sticky immersive mode: the bars reappear briefly on a swipe and hide again by themselves,
     * without any listener here.
     */
    @SuppressLint("InlinedApi")
    protected void hideSystemUi() {
        // Immersive full screen: hide status and navigation bars
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LOW_PROFILE
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        );
    }

    /**
     * Both result branches follow the same steps: clear the pager and strip, restart the filter
     * list, compress the new picture, make it the original page and upload it. The filter request
     * starts before compression, so the network call overlaps the image work.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            // A cancelled camera or picker returns another result code, so neither branch runs and
            // the current picture and filters stay as they were.
            if (requestCode == 100 && resultCode == RESULT_OK) {
                // 来自相机的照片
                Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                mediaScanIntent.setData(Uri.fromFile(cameraFile));
                sendBroadcast(mediaScanIntent);

                // 准备过滤器说明
                pagerController.reset();
                filterList.removeAllViews();
                filterList.addView(originalFilterController.getItemView());
                loadFilters();

                // The compressed copy becomes the filtered file used for display and upload, while
                // the full camera file is kept as the shared file for sharing.
                File resampledFile = MediaUtil.compressImage(this, cameraFile);
                originalFilterController.setFilteredFile(resampledFile);
                originalFilterController.setSharedFile(cameraFile);
                originalFilterController.setThumbnail(Uri.fromFile(resampledFile));

                // Old page views are removed before the original controller is added, so the pager
                // starts again from the original page.
                pagerController.getViewPager().removeAllViews();
                pagerController.getViewPager().invalidate();
                pagerController.addController(originalFilterController);

                // The uploader is primed with the compressed file before uploadFile starts the
                // UploadTask that sends it.
                FileUploader.getInstance().prepare(resampledFile);
                uploadFile();
            } else if (requestCode == 200 && resultCode == RESULT_OK && data != null) {
                // 来自相册的图片

                Uri selectedImage = data.getData();
                // If no path can be found, getRealPath returns null and new File(null) throws a
                // NullPointerException, which reaches the toast in the catch below.
                String picturePath = getRealPath(selectedImage);
                File pictureFile = new File(picturePath);

                // 准备过滤器说明
                pagerController.reset();
                filterList.removeAllViews();
                filterList.addView(originalFilterController.getItemView());
                loadFilters();

                File resampledFile = MediaUtil.compressImage(this, pictureFile);
                originalFilterController.setFilteredFile(resampledFile);
                // For album pictures the original picked file, not a copy, becomes the shared
                // file, so sharing sends the gallery item itself.
                originalFilterController.setSharedFile(pictureFile);
                originalFilterController.setThumbnail(Uri.fromFile(resampledFile));

                pagerController.getViewPager().removeAllViews();
                pagerController.getViewPager().invalidate();
                pagerController.addController(originalFilterController);

                FileUploader.getInstance().prepare(resampledFile);
                uploadFile();
            }
        } catch (Exception ex) {
            Toast.makeText(this, "程序不给力，出错啦", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * helper to retrieve the path of an image URI
     */
    public String getRealPath(Uri uri) {
        // Asks the content resolver for the DATA column of the URI and reads the first row. When
        // the query returns no cursor, the URI's own path is used instead; a null URI yields null.
        String path = null;
        if (uri != null) {
            // try to retrieve the image path from the media store first
            String[] projection = {MediaStore.Images.Media.DATA};
            Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
            if (cursor != null) {
                try {
                    int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                    cursor.moveToFirst();
                    path = cursor.getString(column_index);
                } finally {
                    // The cursor is closed in finally so it is released even if the column is
                    // missing and getColumnIndexOrThrow throws.
                    cursor.close();
                }
            }
            // this is our fallback here
            else {
                path = uri.getPath();
            }
        }
        return path;
    }

    //负责加载过滤器信息
    public class FilterListTask extends AsyncTask<Void, Void, Response<List<Filter>>> {
        @Override
        protected Response<List<Filter>> doInBackground(Void... params) {
            return fetchFilters(params);
        }

        @Override
        protected void onPostExecute(Response<List<Filter>> result) {
            showFilters(result);
        }

        /**
         * 调用服务器接口获取过滤器信息
         */
        protected Response<List<Filter>> fetchFilters(Void... params) {
            Response<List<Filter>> response = null;
            try {
                Type type = new TypeToken<Response<List<Filter>>>() {
                }.getType();
                UserManager userManager = UserManager.getInstance(MainActivity.this);
                response = HttpClient.request(UserManager.getInstance(MainActivity.this)
                        .getUserIdentity(), host + "/filter/list?userId="
                        + userManager.getUserIdentity(), 30000, type);
            } catch (IOException ex) {
                response = new Response<>(false, Code.ABORTED, "网络或服务器不给力，请稍候再试啦", null);
            }
            return response;
        }

        /**
         * 根据服务器返回的过滤器信息显示过滤器
         */
        protected void showFilters(Response<List<Filter>> result) {
            try {
                if (result != null && result.isSucc()) {
                    // 如果是新用户才显示欢迎界面和欢迎对话框
                    UserManager userManager = UserManager.getInstance(MainActivity.this);
                    // New users, or runs where loadData never set startTime, get the welcome image
                    // hidden after a fixed 2000 ms followed by the welcome dialog. Everyone else
                    // only gets the image hidden.
                    if (userManager.isNewUser(MainActivity.this) || startTime == null) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                ImageView welcomeImage = (ImageView) findViewById(R.id.welcome_background);
                                welcomeImage.setVisibility(View.INVISIBLE);
                                AlertDialog.Builder builder = new AlertDialog.Builder(
                                        MainActivity.this);
                                builder.setTitle(getString(R.string.app_name));
                                builder.setMessage("欢迎使用" + getString(R.string.app_name) +
                                        "，它可以把你拍的照片变成名画风格哦，快点击下面的各种名画来体验，或者打开相册挑选一张照片来试试吧！");
                                builder.setPositiveButton("知道啦", null);
                                AlertDialog dialog = builder.create();
                                dialog.show();
                            }
                        }, 2000);
                    } else {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                ImageView welcomeImage = (ImageView) findViewById(R.id.welcome_background);
                                welcomeImage.setVisibility(View.INVISIBLE);
                            }
                        }, Math.max(0, 1000 - (new Date().getTime() - startTime.getTime())));
                    }

                    // 初始化标题
                    pagerController.reset();
                    filterList.removeAllViews();
                    filterList.addView(originalFilterController.getItemView());

                    // A successful response must carry a non-null list; a null list throws inside
                    // the loop and ends in the catch toast.
                    List<Filter> filters = result.getResult();
                    for (Filter filter : filters) {
                        // 准备过滤器
                        FilterController filterController = new FilterController(MainActivity.this,
                                filter);

                        // 添加执行控制器
                        pagerController.addController(filterController);

                        // 添加标题
                        filterList.addView(filterController.getItemView());
                    }
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    builder.setCancelable(false);
                    builder.setTitle(getString(R.string.app_name));
                    builder.setMessage("抱歉，无法连上服务器，可能是服务器太繁忙啦，请稍候再试");
                    builder.setPositiveButton("重试", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            loadFilters();
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            } catch (Exception ex) {
                Toast.makeText(MainActivity.this, "程序不给力，出错啦", Toast.LENGTH_SHORT).show();
            }
        }
    }


    //负责加载默认图片
    public class DefaultPictureTask extends AsyncTask<Void, Void, Response<String>> {

        private String pictureName;
        private File pictureFile;

        /**
         * The no-arg form has a null name, which forces fetchDefaultPicture to download. The
         * target is a fresh temporary file name in the cache directory.
         */
        public DefaultPictureTask() {
            this(null, new File(getCacheDir(), MediaUtil.buildFileName("tmp_", ".jpg")));
        }

        public DefaultPictureTask(String defaultPictureFileName, File defaultPictureFile) {
            pictureName = defaultPictureFileName;
            pictureFile = defaultPictureFile;
        }

        @Override
        protected Response<String> doInBackground(Void... params) {
            return fetchDefaultPicture(params);
        }

        @Override
        protected void onPostExecute(Response<String> result) {
            applyDefaultPicture(result);
        }

        /**
         * 使用本地缓存的默认图片，或调用服务器接口下载默认图片
         */
        protected Response<String> fetchDefaultPicture(Void... params) {
            Response<String> response = null;
            try {
                if (pictureName != null && pictureFile != null && pictureFile.exists()) {
                    response = new Response<>(true, Code.SUCCESS, "默认图片已经下载到本地", pictureName);
                } else {
                    response = HttpClient.download(UserManager.getInstance(MainActivity.this)
                                    .getUserIdentity(), pictureFile,
                            host + getString(R.string.default_picture)
                                    + "?userId=" + UserManager.getInstance(MainActivity.this).
                                    getUserIdentity());
                }
            } catch (Exception ex) {
                response = new Response<>(false, Code.ABORTED, "", null);
            }
            return response;
        }

        /**
         * 显示默认图片并重新加载过滤器
         */
        protected void applyDefaultPicture(Response<String> result) {
            try {
                if (result != null && result.isSucc()) {
                    FileUploader.getInstance().markUploaded(pictureFile, result.getResult());

                    originalFilterController.setFilteredFile(pictureFile);
                    originalFilterController.setSharedFile(null);
                    originalFilterController.setThumbnail(Uri.fromFile(pictureFile));
                    pagerController.reset();
                    filterList.removeAllViews();
                    filterList.addView(originalFilterController.getItemView());
                    pagerController.addController(originalFilterController);

                    loadFilters();

                    SharedPreferences prefs = getApplicationContext().getSharedPreferences(
                            "User",
                            Context.MODE_PRIVATE);
                    SharedPreferences.Editor prefEditor = prefs.edit();
                    prefEditor.putString("defaultPictureFileName", result.getResult());
                    prefEditor.putString("defaultPictureFilePath", pictureFile.getAbsolutePath());
                    // The time is rewritten on cache hits too, so the one-hour window counts from
                    // the last successful apply, not from the download.
                    prefEditor.putLong("time", new Date().getTime());
                    // commit writes synchronously and its boolean result is ignored.
                    prefEditor.commit();
                } else {
                    // A failure opens a dialog that cannot be dismissed by back; retry reruns
                    // loadDefaultPicture, which reads the prefs again and picks cache or download
                    // afresh.
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    builder.setTitle(getString(R.string.app_name));
                    builder.setCancelable(false);
                    builder.setMessage("抱歉，无法连上服务器，可能是服务器太繁忙啦，请稍候再试。");
                    builder.setPositiveButton("重试", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            loadDefaultPicture();
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            } catch (Exception ex) {
                Toast.makeText(MainActivity.this, "程序不给力，出错啦", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * An AsyncTask can run only once, so each load builds a new task after cancelling the previous
     * one; synchronized keeps two callers from both replacing the field at the same time.
     */
    private synchronized void loadFilters() {
        if (filterListTask != null) {
            filterListTask.cancel(true);
        }
        filterListTask = new FilterListTask();
        filterListTask.execute();
    }


    /**
     * Same cancel-then-replace pattern; the UploadTask gets this activity and the host, and
     * uploads what FileUploader was prepared with.
     */
    private synchronized void uploadFile() {
        if (uploadTask != null) {
            uploadTask.cancel(true);
        }
        uploadTask = new UploadTask(this, host);
        uploadTask.execute();
    }

    /**
     * Reads the cached default picture name, path and save time from the "User" prefs and picks a
     * downloading task or a cache-reusing task.
     */
    private synchronized void loadDefaultPicture() {
        if (defaultPictureTask != null) {
            defaultPictureTask.cancel(true);
        }
        String defaultPictureFileName = null;
        File defaultPictureFile = null;
        SharedPreferences prefs = getApplicationContext().getSharedPreferences(
                "User",
                Context.MODE_PRIVATE);
        defaultPictureFileName = prefs.getString("defaultPictureFileName", null);
        String defaultPictureFilePath = prefs.getString("defaultPictureFilePath", null);
        if (defaultPictureFilePath != null)
            defaultPictureFile = new File(defaultPictureFilePath);

        // 本地缓存的默认图片一小时内有效
        long lastTime = prefs.getLong("time", 0L);
        long currentTime = new Date().getTime();
        // The age is in whole seconds by integer division, so a save 3599 s ago is reused and one
        // 3600 s ago triggers a download. A missing name, a missing path or a deleted file also
        // forces a download.
        if (defaultPictureFileName == null || (currentTime - lastTime) / 1000 >= 3600 ||
                defaultPictureFile == null || !defaultPictureFile.exists())
            defaultPictureTask = new DefaultPictureTask();
        else defaultPictureTask = new DefaultPictureTask(defaultPictureFileName,
                defaultPictureFile);
        defaultPictureTask.execute();
    }

    /**
     * Same cancel-then-replace pattern for the about info task built with this activity and the
     * host.
     */
    private synchronized void loadAbout() {
        if (aboutTask != null) {
            aboutTask.cancel(true);
        }
        aboutTask = new SystemAboutTask(this, host);
        aboutTask.execute();
    }

    /**
     * Same pattern for the version task; it starts in loadData before the about task.
     */
    private synchronized void loadVersion() {
        if (versionTask != null) {
            versionTask.cancel(true);
        }
        versionTask = new SystemVersionTask(this, host);
        versionTask.execute();
    }

    /**
     * Cancels every task field that is set and the pager's own work. Exceptions are swallowed so
     * that super.onDestroy always runs.
     */
    @Override
    public void onDestroy() {
        try {
            if (filterListTask != null) {
                filterListTask.cancel(true);
            }
            if (uploadTask != null) {
                uploadTask.cancel(true);
            }
            if (defaultPictureTask != null) {
                defaultPictureTask.cancel(true);
            }
            if (aboutTask != null) {
                aboutTask.cancel(true);
            }
            if (versionTask != null) {
                versionTask.cancel(true);
            }
            if (optimTask != null) {
                optimTask.cancel(true);
            }
            if (pagerController != null) {
                pagerController.cancelAll();
            }
        } catch (Exception ex) {
        }
        super.onDestroy();
    }

    /**
     * Only one optim report runs at a time. A new share cancels the one still pending.
     */
    public synchronized void optimize(String fileId, String filterId) {
        if (optimTask != null) {
            optimTask.cancel(true);
        }
        optimTask = new OptimTask(this, host, fileId, filterId);
        optimTask.execute();
    }

}
