/*
 * Starts a camera capture or a gallery pick with request codes 1001 and 1002. It then turns the
 * chosen image into a downsampled Bitmap, into JPEG bytes, or shows base64 text in an ImageView.
 * For a capture, the caller keeps the Uri that takePhoto returns and passes it to loadBitmap once
 * the 1001 result arrives.
 */
package app.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.widget.ImageView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.lanmenix.smartandroid.linglongjituan.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;

/**
 * 图片工具：拍照(1001)、相册(1002)、读取图片、base64图片的解码与显示
 */
public class ImageLoader {
    // 读取的照片最长边不超过该值
    private static final int MAX_SIDE = 1024;

    // 拍照保存的文件，通过FileProvider交给相机
    private static Uri newPhotoUri(Context context) {
        // The timestamp puts each capture in a new cache file. The authority must match a
        // FileProvider declared for this package, or getUriForFile throws.
        File file = new File(context.getCacheDir(), "photo_" + System.currentTimeMillis() + ".jpg");
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }

    private static Intent cameraIntent(Uri uri) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        // These flags let the camera app write the photo to, and read from, the provider Uri it is
        // given.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        return intent;
    }

    private static Intent albumIntent() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        return intent;
    }

    /**
     * 打开相机拍照，返回照片的Uri
     */
    public static Uri takePhoto(Activity activity) {
        Uri uri = newPhotoUri(activity);
        activity.startActivityForResult(cameraIntent(uri), 1001);
        return uri;
    }

    public static Uri takePhoto(Fragment fragment) {
        Uri uri = newPhotoUri(fragment.requireContext());
        fragment.startActivityForResult(cameraIntent(uri), 1001);
        return uri;
    }

    /**
     * 从相册选择图片
     */
    public static void selectPhoto(Activity activity) {
        activity.startActivityForResult(albumIntent(), 1002);
    }

    public static void selectPhoto(Fragment fragment) {
        fragment.startActivityForResult(albumIntent(), 1002);
    }

    /**
     * 读取Uri指向的图片，过大的照片按比例缩小
     */
    public static Bitmap loadBitmap(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            InputStream in = context.getContentResolver().openInputStream(uri);
            BitmapFactory.decodeStream(in, null, options);
            in.close();

            int sampleSize = 1;
            // Resolution is halved by powers of two until the longer side fits within 1024. A
            // 4000x3000 photo tries 1, 2, then 4 and decodes near 1000x750. If the bounds pass
            // failed, outWidth is negative and the sample size stays 1.
            while (Math.max(options.outWidth, options.outHeight) / sampleSize > MAX_SIDE) {
                sampleSize *= 2;
            }
            // The bounds pass used up the first stream, so a second one is opened for the real
            // decode. Any failure, including a null stream, returns null.
            options.inJustDecodeBounds = false;
            options.inSampleSize = sampleSize;
            in = context.getContentResolver().openInputStream(uri);
            Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
            in.close();
            return bitmap;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 图片压缩为JPEG字节
     */
    public static byte[] bitmapToBytes(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Quality 80 out of 100 gives up some detail for fewer bytes.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        return out.toByteArray();
    }

    /**
     * base64文本解码为图片，不是图片时返回null
     */
    public static Bitmap base64ToBitmap(String base64) {
        byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /**
     * 显示base64图片，没有图片时显示默认头像
     */
    public static void loadImage(ImageView view, String base64) {
        Bitmap bitmap = null;
        if (base64 != null && !base64.equals("")) {
            bitmap = base64ToBitmap(base64);
        }
        if (bitmap == null) {
            // Null text, empty text, or text that does not decode to an image all fall back to the
            // login_photo drawable.
            view.setImageResource(R.drawable.login_photo);
        } else {
            view.setImageBitmap(bitmap);
        }
    }
}
