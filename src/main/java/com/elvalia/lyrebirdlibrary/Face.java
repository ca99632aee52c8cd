package com.elvalia.lyrebirdlibrary;

import android.graphics.PointF;
import android.graphics.Rect;

import com.elvalia.beautylib.Landmark;

import java.util.ArrayList;
import java.util.List;

// A detected face: its rectangle and the landmarks 0..42 of Landmark's numbering
public class Face {

    private final int[] landmarks;
    private final Rect faceRect;

    // landmarks holds x,y of each point; faceRect is left, top, right, bottom
    public Face(int[] landmarks, int[] faceRect) {
        this.landmarks = landmarks;
        this.faceRect = new Rect(faceRect[0], faceRect[1], faceRect[2], faceRect[3]);
    }

    private List<Landmark> get(int... types) {
        List<Landmark> list = new ArrayList<>();
        for (int type : types) {
            list.add(new Landmark(new PointF(landmarks[2 * type], landmarks[2 * type + 1]), type));
        }
        return list;
    }

    public List<Landmark> getLeftEyeLandmarks() {
        return get(11, 12, 13, 14, 15, 16);
    }

    public List<Landmark> getRightEyeLandmarks() {
        return get(17, 18, 19, 20, 21, 22);
    }

    public List<Landmark> getNoseLandmarks() {
        return get(6, 7, 8, 9, 10);
    }

    // A closed polygon around the left cheek, starting on the jaw line
    public List<Landmark> getLeftSlimLandmarks() {
        return get(Landmark.LEFT_CHEEK, Landmark.LEFT_LOWER_EAR, Landmark.LEFT_UPPER_EAR, Landmark.LEFT_EYE_LEFT_TIP,
                Landmark.NOSE_BASE_LEFT, Landmark.LEFT_MOUTH_LEFT_END_TIP);
    }

    public List<Landmark> getRightSlimLandmarks() {
        return get(Landmark.RIGHT_CHEEK, Landmark.RIGHT_LOWER_EAR, Landmark.RIGHT_UPPER_EAR, 20,
                Landmark.NOSE_BASE_RIGHT, Landmark.RIGHT_MOUTH_RIGHT_END_TIP);
    }

    public List<Landmark> getOuterMouthLandmarks() {
        return get(23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34);
    }

    public List<Landmark> getInnerMouthLandmarks() {
        return get(35, 36, 37, 38, 39, 40, 41, 42);
    }

    public Rect getFaceRect() {
        return faceRect;
    }
}
