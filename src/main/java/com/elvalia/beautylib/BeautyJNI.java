/*
 * Loads the people_det native library once, when the class is first initialized, and exposes
 * static wrappers that pass each argument, in the same order, to a matching private native method
 * and return its result unchanged. The only Java-side state is sInitialized, which records whether
 * the library loaded; the wrappers do not read it. In the shown code, BeautyLoader calls
 * initNativeClass on a background thread with the path of the copied data file.
 */
package com.elvalia.beautylib;

import android.graphics.Bitmap;
import android.util.Log;

public class BeautyJNI {

  /**
   * Takes the absolute path that BeautyLoader.copyAssets returns for sp1.dat; that path is
   * returned even when the copy failed, so the file may be absent.
   */
  public static void initNativeClass(String datFilePath) {
    jniNativeClassInit(datFilePath);
  }

  public static int initFaceDetection(Bitmap bitmap, String path) {
    return jniFaceDetectInit(bitmap, path);
  }

  public static int[] getFaceLandmarks(int index) {
    return jniGetFaceLandmarks(index);
  }

  public static int[] getFaceRect() {
    return jniGetFaceRect();
  }

  public static void slimFace(Bitmap bitmap, float[] fromPoints, float[] toPoints, int count, float amount) {
    jniSlimFace(bitmap, fromPoints, toPoints, count, amount);
  }

  public static void inpaintRegion(Bitmap bitmap, int x, int y) {
    jniInpaintRegion(bitmap, x, y);
  }

  public static void inpaintAll(Bitmap src, Bitmap mask, int size) {
    jniInpaintAll(src, mask, size);
  }

  public static void removeBlobs(Bitmap bitmap, int size) {
    jniRemoveBlob(bitmap, size);
  }

  public static int[] applyBilateralFilter(int[] pixels, int width, int height, int radius, int sigma) {
    return jniApplyBilateralFilter(pixels, width, height, radius, sigma);
  }

  public static void generateDetailMapArray(int[] pixels, int[] detailMap) {
    jniGenerateDetailMapArray(pixels, detailMap);
  }

  public static void inpaint(Bitmap src, Bitmap mask, int size) {
    jniInpaint(src, mask, size);
  }

  /**
   * All fifteen arguments are passed straight through with no null or size checks on the Java
   * side; whether the arrays match the width, height and step values is left to the native method.
   */
  public static int[] filterPixelsNNJNI(int oldWidth, int oldHeight, Bitmap bitmap, int left, int top, int sampleStep, int kernelSize, int newWidth,
      int newHeight, int[] oldPixels, int[] filledPixels, float[] kernel, int flag, int[] outPixels, int[] filledPixelSet) {
    return jniFilterPixelsNN(oldWidth, oldHeight, bitmap, left, top, sampleStep, kernelSize, newWidth, newHeight, oldPixels, filledPixels, kernel, flag, outPixels,
        filledPixelSet);
  }

  /**
   * Same pass-through as filterPixelsNNJNI, but with stepX, stepY and alphaChannelBuffer in place
   * of the old-size and old-pixel arguments.
   */
  public static int[] filterPixelsNNJNI2(int width, int height, Bitmap bitmap, int left, int top, int sampleStep,
      int kernelSize, int stepX, int stepY, int newWidth, int newHeight, int[] alphaChannelBuffer, float[] kernel, int flag, int[] outPixels,
      int[] filledPixelSet) {
    return jniFilterPixelsNN2(width, height, bitmap, left, top, sampleStep, kernelSize, stepX, stepY, newWidth, newHeight, alphaChannelBuffer, kernel, flag,
        outPixels, filledPixelSet);
  }

  public static void colorBlendSoftLight(int[] basePixels, int[] blendPixels) {
    jniColorBlendSoftLight(basePixels, blendPixels);
  }

  public static int[] getEyeBallPoint(Bitmap bitmap, int left, int top, int width, int height) {
    return jniGetEyeBallPosition(bitmap, left, top, width, height);
  }

  /**
   * False by default and set true only after loadLibrary returns; protected, so subclasses and
   * classes in this package can test it before calling a wrapper.
   */
  protected static boolean sInitialized;

  static {
    // Runs once during class initialization, so the library is loaded before any wrapper can
    // execute.
    try {
      // On Android the name is mapped to libpeople_det.so in the app's native library directories.
      System.loadLibrary("people_det");
      sInitialized = true;
      Log.d("PeopleDet", "jniNativeClassInit success");
    } catch (UnsatisfiedLinkError e) {
      Log.d("PeopleDet", "library not found!");
    }
  }

  /**
   * Kept private so every call goes through the public wrappers; the native side binds to these
   * methods by name and signature, so renaming one or changing a parameter breaks linking.
   */
  private static native void jniNativeClassInit(String datFilePath);

  private static native int jniFaceDetectInit(Bitmap bitmap, String path);

  private static native int[] jniGetFaceLandmarks(int index);

  private static native int[] jniGetFaceRect();

  private static native int[] jniGetEyeBallPosition(Bitmap bitmap, int left, int top, int width, int height);

  private static native void jniSlimFace(Bitmap bitmap, float[] fromPoints, float[] toPoints, int count, float amount);

  private static native void jniInpaintRegion(Bitmap bitmap, int x, int y);

  private static native void jniInpaintAll(Bitmap src, Bitmap mask, int size);

  private static native void jniRemoveBlob(Bitmap bitmap, int size);

  private static native int[] jniApplyBilateralFilter(int[] pixels, int width, int height, int radius, int sigma);

  private static native void jniGenerateDetailMapArray(int[] pixels, int[] detailMap);

  private static native void jniInpaint(Bitmap src, Bitmap mask, int size);

  private static native int[] jniFilterPixelsNN(int oldWidth, int oldHeight, Bitmap bitmap, int left,
      int top, int sampleStep, int kernelSize, int newWidth, int newHeight, int[] oldPixels,
      int[] filledPixels, float[] kernel, int flag, int[] outPixels, int[] filledPixelSet);

  private static native int[] jniFilterPixelsNN2(int width, int height, Bitmap bitmap, int left,
      int top, int sampleStep, int kernelSize, int stepX, int stepY, int newWidth, int newHeight,
      int[] alphaChannelBuffer, float[] kernel, int flag, int[] outPixels, int[] filledPixelSet);

  private static native void jniColorBlendSoftLight(int[] basePixels, int[] blendPixels);
}
