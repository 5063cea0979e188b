/*
 * Activity started with extras type, path and scriptObj: it launches a gallery pick or camera
 * capture, writes the returned image as a PNG under path, finishes, and sends
 * SelectPictureCompleted with the file's full path to the Unity object named by scriptObj.
 * GalleryCrop, Camera and CameraCrop all yield a 180×180 centred square photo.png corrected for
 * EXIF rotation; Gallery yields feedback.png at most 1024 pixels wide. On failures it generally
 * finishes without messaging Unity.
 */
package com.pelreno.game.slot.utils;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class SelectPhoto extends Activity {
	/**
	 * Request codes passed to startActivityForResult and dispatched in onActivityResult;
	 * PHOTO_PICK is used only by startPhotoZoom.
	 */
	private static final int PHOTO_FROM_GALLERY_CROP = 1;
	private static final int PHOTO_FROM_GALLERY = 2;
	private static final int PHOTO_FROM_CAMERA_CROP = 3;
	private static final int PHOTO_FROM_CAMERA = 4;
	private static final int PHOTO_PICK = 5;
	/**
	 * Unity GameObject that receives SelectPictureCompleted, taken from the scriptObj extra.
	 */
	private String scriptObjName;
	/**
	 * Destination directory from the path extra; SaveBitmap creates it if missing.
	 */
	private String imgFilePath;
	private Bitmap mBitmap;
	/**
	 * Where the camera writes its capture; kept across the round trip so onActivityResult can read
	 * it back.
	 */
	private Uri fileUri;

	/**
	 * Returns a fresh file in the app's external Pictures folder, deleting any previous file of
	 * that name; null when external storage is unavailable.
	 */
	private File createImageFile(String imgName) {
		File mediaStorageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		File mediaFile;
		if (mediaStorageDir != null) {
			if (!mediaStorageDir.exists()) {
				mediaStorageDir.mkdirs();
			}
			mediaFile = new File(mediaStorageDir, imgName);
			if (mediaFile.exists()) {
				mediaFile.delete();
			}
			return mediaFile;
		}
		return null;
	}

	/**
	 * Crops the largest centred square, rotates it by the EXIF angle, scales it to 180×180 and
	 * saves it as photo.png.
	 */
	private void getBitmap(Uri path) {
		try 
		{
			ContentResolver resolver = getContentResolver();
			InputStream in = resolver.openInputStream(path);
			Bitmap bmp = BitmapFactory.decodeStream(in);
			in.close();
			if (bmp != null)
			{
				// Reopened because decoding consumed the first stream, and EXIF is read from the
				// start.
				InputStream is = resolver.openInputStream(path);
				int mWidth = 180;
				int mHeight = 180;
				int degree = readPictureDegree(is);
				is.close();
				Matrix matrix = new Matrix();
				matrix.postRotate(degree);
				int width = bmp.getWidth();
				int height = bmp.getHeight();
				// Example: 4000×3000 gives a 3000×3000 square starting at x=500, y=0.
				if (width > height) 
				{
					width = height;
				}
				else
				{
					height = width;
				}
				Bitmap resultBitmap = Bitmap.createBitmap(bmp, (bmp.getWidth() - width) / 2,
						(bmp.getHeight() - height) / 2, width, height, matrix, true);
				resultBitmap = Bitmap.createScaledBitmap(resultBitmap, mWidth, mHeight, true);
				getImageFile(resultBitmap, "photo.png");
			} 
			else 
			{
				finish();
			}
		}
		catch (Exception e) 
		{
			finish();
			return;
		}

	}

	/**
	 * Saves, finishes and only then notifies Unity; UnsatisfiedLinkError needs its own catch
	 * because it is an Error, not an Exception.
	 */
	private void getImageFile(Bitmap bitmap, String bitName) {
		try {
			SaveBitmap(bitmap, bitName);
			finish();
			UnityPlayer.UnitySendMessage(scriptObjName, "SelectPictureCompleted", imgFilePath + "/" + bitName);
		} catch (Exception e) {
			finish();
			e.printStackTrace();
			return;
		} catch (UnsatisfiedLinkError error) {
			finish();
			error.printStackTrace();
		}
		return;
	}

	private void getPhotoFromCamera(int code) {
		try {
			Intent intentFromCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			File file = createImageFile("capture.jpg");
			if (file != null) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					//Android 7.0之后不能直接传文件地址，用provider对该地址公共
					fileUri = FileProvider.getUriForFile(this, getPackageName()+".fileprovider", file);
					intentFromCapture.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION |
							Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
				} else {
					fileUri = Uri.fromFile(file);
				}
				CommonTools.logDebug("UnityPlugin", "fileUri: " + fileUri.toString());

				// The camera app writes the photo to fileUri, so onActivityResult reads the result
				// from there rather than from the returned intent.
				intentFromCapture.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
				startActivityForResult(intentFromCapture, code);
			}
		} catch (Exception e) {
			finish();
		}

	}

	private void getPhotoFromGallery(int code) {
		try {
			Intent intentPhoto = new Intent(Intent.ACTION_PICK, null);
			intentPhoto.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
			startActivityForResult(intentPhoto, code);
		} catch (Exception e) {
			// ACTION_GET_CONTENT is the fallback when no app can handle ACTION_PICK on the media
			// store.
			Intent intentPhoto2 = new Intent(Intent.ACTION_GET_CONTENT);
			intentPhoto2.setType("image/*");
			startActivityForResult(intentPhoto2, code);
		}
	}

	/**
	 * Handles a crop result, trying in order: a bitmap in the data extra, the crop.jpg file
	 * written by startPhotoZoom when no URI came back, then the returned URI.
	 */
	private void setPicToView(Intent picdata) {
		try {
			Bundle extras = picdata.getExtras();
			if (extras != null && extras.getParcelable("data") != null) {
				mBitmap = extras.getParcelable("data");
			}
			else {
				Uri uri = picdata.getData();
				if (uri == null) {
					File mediaStorageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
					if (mediaStorageDir != null) {
						File mediaFile = new File(mediaStorageDir, "crop.jpg");
						if (mediaFile.exists()) {
							try (FileInputStream in = new FileInputStream(mediaFile)) {
								mBitmap = BitmapFactory.decodeStream(in);
							}
						}
					}
				} 
				else 
				{
					ContentResolver resolver = getContentResolver();
					try (InputStream in = resolver.openInputStream(uri)) {
						mBitmap = BitmapFactory.decodeStream(in);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			finish();
			return;
		}
		if (mBitmap == null)
		{
			finish();
			return;
		}
		getImageFile(mBitmap, "photo.png");

	}

	/**
	 * Writes bmp as PNG at quality 100, which lossless PNG ignores, to imgFilePath/imageName,
	 * replacing any existing file.
	 */
	public void SaveBitmap(Bitmap bmp, String imageName) {
		FileOutputStream b = null;
		try {
			File file = new File(imgFilePath);
			if (!file.exists()) {
				file.mkdirs();
			}

			File mediaFile = new File(file, imageName);
			if (mediaFile.exists()) {
				mediaFile.delete();
			}

			String path = mediaFile.toString();
			b = new FileOutputStream(path);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		bmp.compress(Bitmap.CompressFormat.PNG, 100, b);
		try {
			b.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			b.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_CANCELED && data == null) {
			finish();
		}
		boolean isNeedReturn = false;
		if (requestCode == PHOTO_FROM_GALLERY_CROP) {
			if (data == null || data.getData() == null) {
				finish();
				return;
			}
			getBitmap(data.getData());
		} else if (requestCode == PHOTO_FROM_CAMERA_CROP
				|| requestCode == PHOTO_FROM_CAMERA) {
			// Both camera modes take the same square-crop path; CameraCrop starts no separate crop
			// step.
			CommonTools.logDebug("UnityPlugin", "PHOTO_FROM_CAMERA_CROP: " + fileUri.toString());
			getBitmap(fileUri);
		} else if (requestCode == PHOTO_PICK) {
			if (data != null)
				setPicToView(data);
			else
				isNeedReturn = true;
		}else if (requestCode == PHOTO_FROM_GALLERY) {
			if (data != null && data.getData() != null) {
				Uri picUri = data.getData();
				CommonTools.logDebug("UnityPlugin", "PHOTO_FROM_GALLERY: " + picUri.toString());
				ContentResolver resolver = getContentResolver();

				try (InputStream in = resolver.openInputStream(picUri)) {
					Bitmap bmp = BitmapFactory.decodeStream(in);
					if (bmp != null)
					{
						int fixedWidth = 1024;
						int resizeWidth = bmp.getWidth();
						int resizeHeight = bmp.getHeight();
						// Example: 2048×1536 is divided by 2048/1024=2 to give 1024×768; images up
						// to 1024 wide keep their size.
						if (resizeWidth > fixedWidth){
							//宽度超过1024时按比例缩放到宽1024
							resizeHeight = (int) (resizeHeight / (resizeWidth/1024f));
							resizeWidth = fixedWidth;
							bmp = Bitmap.createScaledBitmap(bmp, resizeWidth, resizeHeight, true);
						}
						getImageFile(bmp, "feedback.png");
					}
					else {
						finish();
					}
				}
				catch (Exception e) {
					isNeedReturn = true;
				}
			}
			else{
				isNeedReturn = true;
			}
		} else 
			isNeedReturn = true;
		// Unhandled request codes and empty results close the activity.
		if (isNeedReturn)
			finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String type = this.getIntent().getStringExtra("type");		
		imgFilePath = this.getIntent().getStringExtra("path");
		scriptObjName = this.getIntent().getStringExtra("scriptObj");
		// type must be present; an unknown value starts nothing.
		if (type.equals("GalleryCrop")) {
			getPhotoFromGallery(PHOTO_FROM_GALLERY_CROP);
		}
		else if(type.equals("Gallery")){
			getPhotoFromGallery(PHOTO_FROM_GALLERY);
		}
		else if (type.equals("CameraCrop")) {
			getPhotoFromCamera(PHOTO_FROM_CAMERA_CROP);
		}
		else if (type.equals("Camera")) {
			getPhotoFromCamera(PHOTO_FROM_CAMERA);
		} else {
			return;
		}
	}

	/**
	 * Maps EXIF orientation to the rotation getBitmap applies; flipped, transposed or unreadable
	 * orientations give 0.
	 */
	public int readPictureDegree(InputStream inputStream)
	{
		int degree = 0;
		try{
			ExifInterface exifInterface = new ExifInterface(inputStream);
			int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			switch (orientation)
			{
				case ExifInterface.ORIENTATION_ROTATE_90:
					degree = 90;
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					degree = 180;
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					degree = 270;
					break;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return degree;
	}

	/**
	 * Requests a 1:1 crop at 180×180 from an app handling com.android.camera.action.CROP, asking
	 * for both inline data and a crop.jpg output, with the result arriving as PHOTO_PICK; if no
	 * crop app can start, the uncropped image goes straight through getBitmap.
	 */
	public void startPhotoZoom(Uri uri)
	{
		try{
			Intent intent = new Intent("com.android.camera.action.CROP");
			intent.setDataAndType(uri, "image/*");
			intent.putExtra("crop", "true");
			intent.putExtra("aspectX", 1);
			intent.putExtra("aspectY", 1);
			intent.putExtra("outputX", 180);
			intent.putExtra("outputY", 180);
			intent.putExtra("return-data", true);
			File file = createImageFile("crop.jpg");
			if (file != null)
			{
				intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
			}
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			startActivityForResult(intent, PHOTO_PICK);
		}
		catch (Exception e)
		{
			getBitmap(uri);
		}
	}
}
