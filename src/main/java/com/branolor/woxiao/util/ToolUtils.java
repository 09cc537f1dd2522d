/*
 * A set of static helpers used across the app: device and package info, storage paths and files,
 * image cropping, rotation, scaling and saving, dp/px conversion, and small UI pieces such as
 * empty-list hints, dialogs and sounds. The class has no fields, so no call depends on an earlier
 * one; each works only on the Context, bitmap or path passed to it.
 */
package com.branolor.woxiao.util;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.branolor.woxiao.MyApp;
import com.branolor.woxiao.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

/**
 * 工具类
 */
public class ToolUtils {

    /**
     * 系统版本号，协议中占 10 字节
     */
    public static String getOSVersion() {
        String version = Build.VERSION.RELEASE;
        // Cut to the first 10 characters to fit the field; for example, "4.4.4" is returned
        // unchanged.
        return version.length() > 10 ? version.substring(0, 10) : version;
    }

    /**
     * 应用版本号（versionCode）
     */
    public static int getAPPVersion(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? 0 : info.versionCode;
    }

    /**
     * 应用版本名称（versionName）
     */
    public static String getAPPVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? "" : info.versionName;
    }

    /**
     * Returns null if the package manager cannot find this app's own package; the two version
     * getters turn that into 0 or "".
     */
    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * 添加桌面快捷方式，打开调用它的界面
     */
    public static void addShortcut(Context context) {
        Intent launch = new Intent(Intent.ACTION_MAIN);
        launch.addCategory(Intent.CATEGORY_LAUNCHER);
        // The shortcut reopens the class of the context passed in, so an Activity context is
        // needed for it to open that screen.
        launch.setClass(context, context.getClass());
        Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, context.getString(R.string.app_name));
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                Intent.ShortcutIconResource.fromContext(context, context.getApplicationInfo().icon));
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launch);
        // duplicate set to false asks the launcher not to add a second shortcut with the same
        // name.
        shortcut.putExtra("duplicate", false);
        context.sendBroadcast(shortcut);
    }

    /**
     * 学段编号转名称
     */
    public static String convetSectName(int sectID) {
        // Any id outside 0..3 maps to an empty string.
        switch (sectID) {
            case 0:
                return "幼儿园";
            case 1:
                return "小学";
            case 2:
                return "初中";
            case 3:
                return "高中";
            default:
                return "";
        }
    }

    /**
     * 复制文字到剪贴板
     */
    public static void copy(String text, Context context) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("text", text));
    }

    /**
     * 创建目录（含上级目录），目录已存在或创建成功时返回 true
     */
    public static boolean createFolder(String path) {
        File folder = new File(path);
        // isDirectory is checked first because mkdirs returns false for a folder that already
        // exists. If a plain file sits at the path, both checks give false.
        return folder.isDirectory() || folder.mkdirs();
    }

    /**
     * 聊天列表里显示的缩略图：长宽比限制在 2:1 以内（居中裁切），长边缩到屏幕宽度的 1/3 以内
     */
    public static Bitmap cropChatImageToBitmap(Context context, Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Limits the aspect ratio to 2:1 either way, cropping from the center. For 1000x300,
        // cropWidth = min(1000, 600) = 600 and cropHeight = min(300, 2000) = 300, so 200 pixels
        // are cut from each side.
        int cropWidth = Math.min(width, height * 2);
        int cropHeight = Math.min(height, width * 2);
        Bitmap cropped = Bitmap.createBitmap(bitmap, (width - cropWidth) / 2, (height - cropHeight) / 2, cropWidth, cropHeight);
        // Then scales so the long side is at most a third of the screen width. On a
        // 1080-pixel-wide screen max is 360, so the 600x300 crop becomes 600*360/600 = 360 by
        // 300*360/600 = 180. Crops that are already small enough are returned unscaled.
        int max = getScreenWidth(context) / 3;
        int longSide = Math.max(cropWidth, cropHeight);
        if (longSide <= max) {
            return cropped;
        }
        return Bitmap.createScaledBitmap(cropped, cropWidth * max / longSide, cropHeight * max / longSide, true);
    }

    /**
     * 删除目录下的所有文件
     */
    public static void deleteAllPhoto(String dir) {
        // listFiles returns null when the path is not a readable folder, and that is treated as
        // nothing to delete. Subfolders and their contents are left alone.
        File[] files = new File(dir).listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile()) {
                    file.delete();
                }
            }
        }
    }

    public static void deletePhotoAtPathAndName(String dir, String name) {
        new File(dir, name).delete();
    }

    public static int dip2px(Context context, float dp) {
        // Adding 0.5 before the int cast rounds to the nearest pixel; 3dp at density 1.5 is 4.5,
        // plus 0.5 gives 5 rather than 4.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int px2dip(Context context, float px) {
        return (int) (px / context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static boolean existFile(String dir, String name) {
        return new File(dir, name).exists();
    }

    public static boolean existSDcard() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * SD 卡根目录，以 / 结尾
     */
    public static String getSDCardPath() {
        // Ends with a slash so callers can append a file name directly.
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
    }

    /**
     * 头像文件：头像目录下的 icon_类型_ID.jpg（类型 0 用户，1 老师）
     */
    public static File getIconToFile(Context context, String iconDir, int userType, int userID) {
        // The context is not used. User type 1 with id 25 gives icon_1_25.jpg in iconDir.
        return new File(iconDir, "icon_" + userType + "_" + userID + ".jpg");
    }

    public static Uri getIconToUri(Context context, String iconDir, int userType, int userID) {
        return Uri.fromFile(getIconToFile(context, iconDir, userType, userID));
    }

    public static Uri getImageToUri(Context context, String dir, String name) {
        return Uri.fromFile(new File(dir, name));
    }

    /**
     * 按名称取 mipmap 资源 id，没有时返回 0
     */
    public static int getMipMap_RID(String name) {
        try {
            // Reads the field by reflection from the generated R$mipmap class; any failure, such
            // as an unknown name, gives 0, which is never a valid resource id.
            return Class.forName(R.class.getName() + "$mipmap").getField(name).getInt(null);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * 播放新消息提示音（系统通知铃声）
     */
    public static Ringtone getMsgRingtone(Context context) {
        Ringtone ringtone = RingtoneManager.getRingtone(context,
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        // getRingtone can return null when no notification sound is available; playing is skipped
        // then, and the null is returned.
        if (ringtone != null) {
            ringtone.play();
        }
        return ringtone;
    }

    /**
     * 进度对话框（未显示）
     */
    public static Dialog getProgressDialog(Context context, String msg) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage(msg);
        // Tapping outside does not dismiss it, but the back key still cancels it by default.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    /**
     * 文件 Uri 对应的文件路径
     */
    public static String getRealPath(Uri uri, Context context) {
        return uri.getPath();
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static Bitmap getStudIconToBitmap(Context context, String dir, String name) {
        // decodeFile returns null if the file is missing or cannot be decoded.
        return BitmapFactory.decodeFile(new File(dir, name).getAbsolutePath());
    }

    /**
     * 36 位 UUID，用作聊天图片的文件名和 ImageID
     */
    public static String getUUID() {
        // randomUUID gives the 8-4-4-4-12 hex form with hyphens, 36 characters in all.
        return UUID.randomUUID().toString();
    }

    /**
     * 读取图片 EXIF 中的旋转角度
     */
    public static int readPictureDegree(String path) {
        try {
            // Only the three rotation tags map to angles. Normal, flipped or transposed
            // orientations, and any read error, give 0.
            int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            return 0;
        }
    }

    /**
     * 旋转图片
     */
    public static Bitmap rotaingImageView(int degree, Bitmap bitmap) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        // filter set to true smooths the rotated pixels; at 90 or 270 degrees the result's width
        // and height are swapped.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    public static void SaveImage(Bitmap bitmap, String dir, String name) {
        SaveImageToJPEG(bitmap, dir, name, 100);
    }

    /**
     * 保存为 JPEG，目录不存在时先创建
     */
    public static void SaveImageToJPEG(Bitmap bitmap, String dir, String name, int quality) {
        // The folder is created first because FileOutputStream cannot create a missing parent
        // folder. A write failure is only logged, and the caller is not told.
        createFolder(dir);
        try {
            FileOutputStream out = new FileOutputStream(new File(dir, name));
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
            out.close();
        } catch (IOException e) {
            LogUtil.e("ToolUtils", e.toString());
        }
    }

    /**
     * 列表为空时显示提示文字（占列表的位置）
     */
    public static void setEmptyViewHint(Context context, ListView listView, String hint) {
        TextView empty = new TextView(context);
        empty.setText(hint);
        empty.setGravity(Gravity.CENTER);
        // Starts hidden. setEmptyView shows it, and hides the list, only while the adapter is
        // empty.
        empty.setVisibility(View.GONE);
        // 列表和提示同时只显示一个，提示用列表的位置和布局参数
        ViewGroup parent = (ViewGroup) listView.getParent();
        // Inserted right after the list with the list's own layout params, so it takes the same
        // place in the parent; the list must already have a parent ViewGroup.
        parent.addView(empty, parent.indexOfChild(listView) + 1, listView.getLayoutParams());
        listView.setEmptyView(empty);
    }

    public static Bitmap zoomBitmap(Bitmap bitmap, int width, int height) {
        // Scales to exactly the given size without keeping the aspect ratio.
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /**
     * 播放 raw 中的提示音
     */
    public static void playSound(int rawResId) {
        // Uses the application context, so no Activity is needed; create returns null if the
        // resource cannot be played, and then nothing plays.
        MediaPlayer player = MediaPlayer.create(MyApp.getInstance(), rawResId);
        if (player != null) {
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Each player releases itself when its sound ends, so callers do not need to
                    // keep a reference to it.
                    mp.release();
                }
            });
            player.start();
        }
    }
}
