/*
 * Exposes two Cordova actions that turn picture data from JavaScript into files in the app's
 * external cache directory and reply with the file's absolute path under "result". getSmallPicture
 * decodes a photo at reduced size, rotates it upright using its Exif orientation, then re-encodes
 * it as JPEG at falling quality until it fits a byte limit. getPicturePath decodes a Base64 string
 * and writes the bytes to a .png file. Both report an error to JavaScript when their helper
 * returns null.
 */
package dlxx.mam_html_framework.suger.plugins;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.SystemClock;
import android.util.Base64;

import dlxx.mam_html_framework.suger.util.DeviceUtil;
import dlxx.mam_html_framework.suger.util.ExternalStorage;
import dlxx.mam_html_framework.suger.util.FusionField;
import dlxx.mam_html_framework.suger.util.Logger;
import dlxx.mam_html_framework.suger.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 将手机拍照的原图 进行处理  压缩成指定大小后 将地址返回给Javascript
 *
 */
public class AppContentCompressionCordovaPlugin extends CordovaPlugin {
	private static final String GENTAG = "GenerateImage";
	private static final String TAG = "FileUtil";
	private String picturePath = "";
	private double size = 0.0d;

	@Override
	public boolean execute(String action, JSONArray args,
			CallbackContext callbackContext) throws JSONException {
		if (action.equals("getSmallPicture")) {
			JSONObject response = new JSONObject();
			picturePath = args.getString(0);
			// Byte limit for the JPEG output, compared with the length of the encoded bytes.
			size = args.getDouble(1);
			// A null path from a failed decode or write is reported as an error.
			String compressPath = getSmallPicture(picturePath, size);
			response.put("result", compressPath);
			if (compressPath != null) {
				callbackContext.success(response);
			} else {
				callbackContext.error("getSmallPicture failed");
			}
			return true;
		} else if(action.equals("getPicturePath")){
			JSONObject response = new JSONObject();
			String base64Code = args.getString(0);
			// Argument 0 is Base64 text, and the reply carries the path of the written file.
			String imgFilePath = GenerateImage(base64Code);
			response.put("result", imgFilePath);
			if (imgFilePath != null) {
				callbackContext.success(response);
			} else {
				callbackContext.error("getPicturePath failed");
			}
			return true;
		}
		return false;
	}

	/**
	 * 通过图片地址 压缩相应大小 并缓存到指定目录
	 */
	public static String getSmallPicture(String picutreFilePath, double size) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// With inJustDecodeBounds set, this first decode only fills outWidth and outHeight without
		// allocating pixels, so the sample size can be chosen before the real decode.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(picutreFilePath, options);
		options.inJustDecodeBounds = false;
		int w = options.outHeight > options.outWidth ? options.outHeight : options.outWidth;
		int hh = (int) DeviceUtil.dipToPixels(FusionField.mAppContext,300f);
		// Integer division of the longer side picks the downsample factor: a 3000 px side gives
		// 3000 / 720 = 4, a quarter size each way; sides under 720 give 0, which is raised to 1.
		int be = Math.round(w / 720);
		if (be <= 0)
			be = 1;
		options.inSampleSize = be;
		// RGB_565 stores two bytes per pixel and no alpha, half the memory of ARGB_8888.
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		Bitmap bi = BitmapFactory.decodeFile(picutreFilePath, options);
		// The decoded bitmap carries no orientation, so rotation reads the Exif tag from the
		// original file.
		bi =  getBitmapWithoutDegree(picutreFilePath, bi);
		String pathDir = ExternalStorage.getSDCacheDir(FusionField.mAppContext, "cache").getAbsolutePath();
		File ff = new File(pathDir + File.separator + "IM" + File.separator);
		if (!ff.exists())
			ff.mkdirs();
		// The file name is the current time in milliseconds with a .jpg suffix.
		File f = new File(pathDir + File.separator + "IM" + File.separator
				+ System.currentTimeMillis() + ".jpg");
		FileOutputStream fout = null;
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(f);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			int quality = 100;
			bi.compress(Bitmap.CompressFormat.JPEG, quality, baos);
			// Quality drops by 10 while the output exceeds size bytes, stopping at 10: with size
			// 100000, output of 150 KB at 100 and 95 KB at 90 stops the loop at 90. If nothing
			// fits, the quality 10 output is kept.
			while (baos.toByteArray().length > size && quality > 10) {
				baos.reset();
				quality -= 10;
				bi.compress(Bitmap.CompressFormat.JPEG, quality, baos);

			}
			Logger.i(TAG, " 2014.12.02 bitmap size = "
					+ baos.toByteArray().length);
			fos.write(baos.toByteArray());

		} catch (Exception e) {
			e.printStackTrace();
			// Any failure in the try block, including a null bitmap from an undecodable file
			// reaching compress, ends here with a null path.
			return null;
		} finally {
			Util.safeClose(fout);
			Util.safeClose(fos);
		}
		return f.getAbsolutePath();
	}

	/**
	 * 将图片的字符串转成文件 存到相应路径下面 并将缓存地址返回
	 */
	public static String GenerateImage(String imgStr) { // 对字节数组字符串进行Base64解码并生成图片
		String imgPath = null;
		// Base64.DEFAULT tolerates line breaks. Malformed input throws IllegalArgumentException
		// here, outside the try block.
		byte[] bytes = Base64.decode(imgStr, Base64.DEFAULT);
		for (int i = 0; i < bytes.length; ++i) {
			if (bytes[i] < 0) {// 调整异常数据
				bytes[i] += 256;
			}
		}
		//把图片存到手机上
		String pathDir = ExternalStorage.getSDCacheDir(FusionField.mAppContext, "cache").getAbsolutePath();
		File ff = new File(pathDir + File.separator + File.separator);
	    if (!ff.exists())
	    	ff.mkdirs();
	    // The decoded bytes are written as given, and the .png suffix does not check their format.
	    File imgFile = new File(pathDir + File.separator + System.currentTimeMillis() + ".png"); 
	    FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(imgFile);
			if (!imgFile.exists()) {
				imgFile.createNewFile();
			}
			fos.write(bytes);
			// Closing here and nulling fos stops the finally block from closing the stream again.
			// The path is set only after both the write and the close succeed.
			fos.close();
			fos = null;
			imgPath = imgFile.getAbsolutePath();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return imgPath;
	}
	
	/**
	 * 按Exif中的方向信息将图片旋转到正常角度
	 */
	private static Bitmap getBitmapWithoutDegree(String picutreFilePath,Bitmap bitmap) {
		int degree = 0;
		ExifInterface exifInterface = null;
		try {
			exifInterface = new ExifInterface(picutreFilePath);
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (exifInterface != null) {
			System.out.println("-----------" + exifInterface.getAttribute("Orientation"));
			// 获取图片的旋转方向 注意：不同的设备保存的bitmap旋转方向可能不同
			int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				// 将图片旋转为正常角度
				degree = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				degree = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				degree = 270;
				break;
			default:
				 degree = 0;
				break;
			}
		}
		if (degree != 0) {
			// 旋转图片
			Matrix m = new Matrix();
			m.postRotate(degree);
			bitmap = Bitmap.createBitmap(bitmap, 0, 0,
					bitmap.getWidth(), bitmap.getHeight(), m, true);
		}
		return bitmap;
	}
}
