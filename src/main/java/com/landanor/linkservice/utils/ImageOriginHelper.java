/*
 * Makes a downscaled, orientation-corrected JPEG copy of an image file in the public Pictures
 * directory and returns its path, or null on failure. compress reads only the image bounds first
 * and picks a power-of-two sample size from the screen size. It then decodes, rotates the bitmap
 * by its EXIF orientation, and re-encodes at falling JPEG quality until the output is at most 194
 * KB. The bytes are written to a timestamped name from getFilePath.
 */
package com.landanor.linkservice.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

public class ImageOriginHelper {


    /**
     * 得到图片旋转的角度 (目的为了处理部分图片，经过压缩之后，会旋转的问题)
     *
     * @param path 图片路径
     * @return 旋转角度
     */
    private static int getExifDegree(String path) {
        // The result stays 0 when EXIF cannot be read or the orientation is normal, mirrored or
        // unknown.
        int degree = 0;
        ExifInterface exif = null;
        try {
            exif = new ExifInterface(path);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (exif != null) {
            // 读取图片中相机方向信息
            int ori = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            // Only the three pure rotation tags map to an angle; mirrored orientations fall
            // through to the default and give 0.
            switch (ori) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degree = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    degree = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    degree = 270;
                    break;
                default:
                    break;
            }
        }
        Log.e("ImageOriginHelper", "getBitmapDegree = " + degree);
        return degree;
    }


    /**
     * 旋转图片
     *
     * @param bitmap 原图
     * @param degree 旋转角度
     * @return 旋转后的图片，失败时返回原图
     */
    private static Bitmap rotateBitmap(Bitmap bitmap, int degree) {
        Log.e("ImageOriginHelper", "rotateBitmapByDegree = " + degree);
        Matrix matrix = new Matrix();
        // A rotation of 90 or 270 makes createBitmap return a bitmap with width and height
        // swapped.
        matrix.postRotate(degree);
        Bitmap returnBm = null;
        try {
            // With degree 0 the matrix is identity, so createBitmap may return the source bitmap
            // itself.
            returnBm = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                    bitmap.getHeight(), matrix, true);
        } catch (OutOfMemoryError e) {
        }
        // An OutOfMemoryError leaves returnBm null, so the unrotated original is used instead.
        if (returnBm == null) {
            returnBm = bitmap;
        }
        // The source is recycled only when a separate bitmap came back; recycling the returned one
        // would leave the caller an unusable bitmap.
        if (bitmap != returnBm) {
            bitmap.recycle();
        }
        return returnBm;
    }


    /**
     * 压缩图片并保存到图片目录，返回保存后的路径
     * 参数中的srcPath 表示原图的路径
     */
    public static String compress(Activity activity, String srcPath, boolean needRotate) {
        //用来保存压缩之后的图片
        File destDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "");
        // Returns null when the directory is missing and cannot be created.
        if (!destDir.exists()) {//判断文件夹是否存在
            if (!destDir.mkdirs()) {//创建文件夹
                Log.i("MyPictures", "创建图片存储路径目录失败");
                return null;
            }
        }
        String targetPath;
        //根据类型得到不同的文件路径
        targetPath = getFilePath(destDir, 1);
        //得到手机的实际长、宽像素数
        DisplayMetrics metric = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metric);
        // The screen's pixel size is the bound the image is scaled to fit.
        float hh = metric.heightPixels;
        float ww = metric.widthPixels;
        int inSampleSize = 1;//采样率取2的幂
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This pass decodes only outWidth and outHeight and allocates no pixels. If the file
        // cannot be decoded these come back as -1, the sample size stays 1, and the second decode
        // returns null.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(srcPath, options);
        //获取出这张照片的宽、高
        int imgWidth = options.outWidth;
        int imgHeight = options.outHeight;
        //如果像素宽度和高度都小于手机的宽高,则采用1，即不缩放。
        if (imgWidth <= ww && imgHeight <= hh) {
            inSampleSize = 1;
        } else {
            //这样得到的比例都是2的幂
            if (imgWidth >= imgHeight) {
                double a = imgWidth / ww;
                inSampleSize = (int) Math.pow(2, Math.ceil(Math.log(a) / Math.log(2)));
            } else {
                double a = imgHeight / hh;
                inSampleSize = (int) Math.pow(2, Math.ceil(Math.log(a) / Math.log(2)));
            }
        }
        options.inSampleSize = inSampleSize;
        options.inJustDecodeBounds = false;
        //按inSampleSize解码，得到的尺寸为(imgWidth / inSampleSize)x(imgHeight / inSampleSize)
        Bitmap finalBitmap = BitmapFactory.decodeFile(srcPath, options);
        if (finalBitmap == null) {
            return null;
        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream();//用于保存图片
        //得到图片需要旋转的角度
        int degree = getExifDegree(srcPath);
        //根据exif角度旋转图片
        finalBitmap = rotateBitmap(finalBitmap, degree);
        //以100% JPEG的形式压缩图片
        finalBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        //图片大小上限为 194K
        int length = 194;
        // The first loop pass re-encodes at 100 again, so the qualities tried are 100, 100, 90, 80
        // and so on, until the output is at most 194 × 1024 = 198,656 bytes.
        int options1 = 100;
        //最后保存的目标文件大小
        while (baos.toByteArray().length > (length) * 1024) {
            //清空 baos
            baos.reset();
            //这里压缩options1%，把压缩后的数据存到baos中
            finalBitmap.compress(Bitmap.CompressFormat.JPEG, options1, baos);
            // The decrement comes after compress, so the size check tests the quality that was
            // just used.
            options1 -= 10;
            System.out.println(baos.toByteArray().length);
        }


        FileOutputStream fos = null;
        try {
            // A write failure is logged and null is returned instead of the path.
            fos = new FileOutputStream(targetPath);
            baos.writeTo(fos);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            // The finally block runs on both success and failure, so the file stream is closed
            // even when the write throws.
            try {
                if (fos != null) {
                    fos.close();
                }
                baos.flush();
                baos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return targetPath;
    }


    /**
     * 生成媒体文件路径，type为1时是图片，为2时是视频，其他返回null
     */
    public static String getFilePath(File destDir, int type) {
        String targetPath = null;
        // The pattern passed asks for a timestamp down to milliseconds, which gives each call made
        // in a different millisecond its own name.
        String timeStamp = TimeUtils.timeFormatData(new Date(), "yyyyMMddhhmmssSSS");
        // A type other than 1 or 2 leaves the path null; compress always passes 1.
        switch (type) {
            case 1:
                //保存压缩后照片的文件路径
                targetPath = destDir.getPath() + File.separator + "IMG_" + timeStamp + ".jpg";
                break;
            case 2:
                targetPath = destDir.getPath() + File.separator + "VIDEO_" + timeStamp + ".mp4";
                break;
        }
        return targetPath;
    }
}
