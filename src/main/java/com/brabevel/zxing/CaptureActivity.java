/*
 * Scans a QR code from the camera preview and returns its text. The camera opens in onResume and
 * is released in onPause and onDestroy, while the surface callbacks set hasSurface. Preview starts
 * only when both a camera and a surface exist, and whichever arrives second calls startPreview.
 * Every preview frame is decoded in the callback. The first success sets decoded, returns the text
 * with RESULT_OK and finishes; the back button returns RESULT_CANCELED.
 */
package com.brabevel.zxing;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.brabevel.R;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;

/**
 * 扫一扫（二维码）
 * 识别成功后返回 RESULT_OK，extra "result" 为二维码内容
 */
public class CaptureActivity extends Activity implements View.OnClickListener, SurfaceHolder.Callback,
		Camera.PreviewCallback {

	private Camera camera;

	private SurfaceHolder surfaceHolder;

	// 预览界面是否已创建
	private boolean hasSurface = false;

	// 是否正在预览
	private boolean previewing = false;

	// 是否已识别
	private boolean decoded = false;

	/**
	 * One reader is reused for every frame and reset after each attempt.
	 */
	private QRCodeReader reader = new QRCodeReader();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.acivity_mo_scanner_main);
		initUI();
	}

	private void initUI() {
		findViewById(R.id.mo_scanner_back).setOnClickListener(this);// 返回
		SurfaceView surfaceView = (SurfaceView) findViewById(R.id.mo_scanner_preview_view);// 预览
		surfaceHolder = surfaceView.getHolder();
		surfaceHolder.addCallback(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		openCamera();
	}

	@Override
	protected void onPause() {
		releaseCamera();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		releaseCamera();
		super.onDestroy();
	}

	/**打开相机*/
	private void openCamera() {
		// Already open: return, so a repeated onResume keeps a single camera.
		if (camera != null) {
			return;
		}
		try {
			camera = Camera.open();
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
		// Camera.open returns null when there is no back-facing camera, and the catch above leaves
		// null when opening throws.
		if (camera == null) {
			Toast.makeText(this, "打开相机失败", Toast.LENGTH_SHORT).show();
			return;
		}
		// Registered before the preview starts, so the first frames reach onPreviewFrame.
		camera.setPreviewCallback(this);
		// If the surface is not ready yet, surfaceCreated starts the preview later.
		if (hasSurface) {
			startPreview();
		}
	}

	/**开始预览*/
	private void startPreview() {
		// previewing stops a second start when surfaceChanged follows surfaceCreated.
		if (camera == null || previewing) {
			return;
		}
		try {
			camera.setPreviewDisplay(surfaceHolder);
			camera.startPreview();
			previewing = true;
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**释放相机*/
	private void releaseCamera() {
		if (camera != null) {
			camera.stopPreview();
			// The callback is removed before release, so no frame is delivered for a released
			// camera.
			camera.setPreviewCallback(null);
			camera.release();
			camera = null;
			// Reset so that the next open and surface event can start the preview again.
			previewing = false;
		}
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		// decoded drops frames that still arrive between a success and the activity finishing.
		if (decoded || data == null || camera == null) {
			return;
		}
		Camera.Size size = camera.getParameters().getPreviewSize();
		int width = size.width;
		int height = size.height;
		// The luminance plane is the first width*height bytes; a 640x480 preview needs at least
		// 307200 bytes.
		if (data.length < width * height) {
			return;
		}
		// The whole frame is used as the crop, with false meaning no horizontal mirroring.
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height,
				false);
		BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
		try {
			Result result = reader.decode(bitmap);
			decoded = true;
			Intent intent = new Intent();
			intent.putExtra("result", result.getText());
			setResult(RESULT_OK, intent);
			finish();
		} catch (NotFoundException e) {
			// 未识别到，等待下一帧
		} catch (ChecksumException e) {
			// 等待下一帧
		} catch (FormatException e) {
			// 等待下一帧
		} finally {
			// Reset in finally, so state left by a failed attempt does not carry into the next
			// frame.
			reader.reset();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		hasSurface = true;
		startPreview();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		hasSurface = true;
		// Safe to call repeatedly: startPreview returns at once while previewing is true.
		startPreview();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.mo_scanner_back:
			setResult(RESULT_CANCELED);
			finish();
			break;

		default:
			break;
		}
	}
}
