/*
 * Pairs a landmark type id with a position and builds denser closed outlines from ordered lists of
 * landmarks. generateExtendedLandmarks calls extend for each neighbouring pair, including the pair
 * from the last landmark back to the first. generateExtendedLandmarksForDarkPath first derives a
 * new loop from its input and then densifies it the same way. Output lists hold the input Landmark
 * objects themselves, so setPosition on them changes the caller's points too.
 */
package com.elvalia.beautylib;

import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;

public final class Landmark {
    public final static int DUMMY = 43;
    public final static int LEFT_UPPER_EAR = 0;
    public final static int LEFT_LOWER_EAR = 1;
    public final static int LEFT_CHEEK = 2;
    public final static int RIGHT_CHEEK = 3;
    public final static int RIGHT_LOWER_EAR = 4;
    public final static int RIGHT_UPPER_EAR = 5;
    public final static int NOSE_TOP = 6;
    public final static int NOSE_TIP = 7;
    public final static int NOSE_BASE_LEFT = 8;
    public final static int NOSE_BASE_RIGHT = 10;
    public final static int LEFT_EYE_LEFT_TIP = 11;
    public final static int LEFT_EYE_LEFT_BOTTOM = 16;
    public final static int RIGHT_EYE_LEFT_TIP = 17;
    public final static int RIGHT_EYE_RIGHT_BOTTOM = 21;
    public final static int RIGHT_EYE_LEFT_BOTTOM = 22;
    public final static int LEFT_MOUTH_LEFT_END_TIP = 23;
    public final static int UP_MOUTH_TOP_MOST_LEFT = 24;
    public final static int UP_MOUTH_TOP_MIDDLE_LEFT = 25;
    public final static int UP_MOUTH_TOP_MIDDLE = 26;
    public final static int UP_MOUTH_TOP_MIDDLE_RIGHT = 27;
    public final static int UP_MOUTH_TOP_MOST_RIGHT = 28;
    public final static int RIGHT_MOUTH_RIGHT_END_TIP = 29;
    public final static int DOWN_MOUTH_DOWN_MOST_RIGHT = 30;
    public final static int DOWN_MOUTH_DOWN_MIDDLE_RIGHT = 31;
    public final static int DOWN_MOUTH_DOWN_MIDDLE = 32;
    public final static int DOWN_MOUTH_DOWN_MIDDLE_LEFT = 33;
    public final static int DOWN_MOUTH_DOWN_MOST_LEFT = 34;
    public final static int LEFT_MOUTH_LEFT_TIP = 35;
    public final static int DOWN_MOUTH_UP_MIDDLE_LEFT = 36;
    public final static int DOWN_MOUTH_UP_MIDDLE = 37;
    public final static int DOWN_MOUTH_UP_MIDDLE_RIGHT = 38;
    public final static int RIGHT_MOUTH_RIGHT_TIP = 39;
    public final static int UP_MOUTH_DOWN_MIDDLE_RIGHT = 40;
    public final static int UP_MOUTH_DOWN_MIDDLE = 41;
    public final static int UP_MOUTH_DOWN_MIDDLE_LEFT = 42;
    private final int id;
    /**
     * Stored without copying; setPosition(float, float) writes into this same PointF, so any
     * holder of that PointF sees the change.
     */
    private PointF point;

    public Landmark(PointF point, int type) {
        this.point = point;
        this.id = type;
    }

    /**
     * For n landmarks the result has n * (steps + 1) entries: each pair adds its source and steps
     * new points, for example 4 landmarks with steps 3 give 16. An empty list throws
     * IndexOutOfBoundsException at the wrap-around step.
     */
    public static List<Landmark> generateExtendedLandmarks(List<Landmark> landmarks, int steps, int type, boolean skip) {
        List<Landmark> extendedLandmarks = new ArrayList<>();
        for(int i = 0; i < landmarks.size() - 1; i++) {
            Landmark source = landmarks.get(i);
            Landmark target = landmarks.get(i + 1);
            List<Landmark> extended = extend(source, target, steps, type, skip);
            extendedLandmarks.addAll(extended);
        }
        Landmark source = landmarks.get(landmarks.size() - 1);
        Landmark target = landmarks.get(0);
        List<Landmark> extendedLast = extend(source, target, steps, type, skip);
        extendedLandmarks.addAll(extendedLast);
        return extendedLandmarks;
    }

    public static List<Landmark> generateExtendedLandmarksForDarkPath(List<Landmark> landmarks, int steps, int type) {
        // Null or empty returns null, but sizes 1 to 4 throw at subList(3, 5) below.
        if (landmarks == null || landmarks.size() == 0) {
            return null;
        }
        List<Landmark> extendedLandmarks = new ArrayList<>();
        // Offset of landmark 0 from the middle landmark at index size/2. With landmark 0 at (0,0)
        // and the middle at (100,10), disX is -100 and disY is -10, so the middle point lands at
        // (120,12) and the left point at (-20,12).
        float disX = landmarks.get(0).getPosition().x - landmarks.get(landmarks.size()/2).getPosition().x;
        float disY = landmarks.get(0).getPosition().y - landmarks.get(landmarks.size()/2).getPosition().y;
        //generate middle lower teeth point
        Landmark middleLowerTeethPoint = null;
        PointF localPoint2 = new PointF();
        localPoint2.x = landmarks.get(landmarks.size()/2).getPosition().x + (float)(-disX*0.2);
        localPoint2.y = landmarks.get(landmarks.size()/2).getPosition().y + (float)(-disY*0.2);
        middleLowerTeethPoint = new Landmark(localPoint2, Landmark.DOWN_MOUTH_UP_MIDDLE);
        //generate left lower teeth point
        Landmark leftLowerTeethPoint = null;
        PointF localPoint3 = new PointF();
        localPoint3.x = landmarks.get(0).getPosition().x + (float)(disX*0.2);
        localPoint3.y = landmarks.get(0).getPosition().y + (float)(-disY*1.2);
        leftLowerTeethPoint = new Landmark(localPoint3, Landmark.DOWN_MOUTH_UP_MIDDLE);
        extendedLandmarks.add(landmarks.get(0));
        extendedLandmarks.add(leftLowerTeethPoint);
        // Each index i above the middle is pushed away from its mirror at size - i, by 1.5 times
        // the gap in x and 2 times in y. With 8 landmarks, (50,20) mirrored by (40,18) becomes
        // (65,24).
        for(int i = landmarks.size() - 1; i > landmarks.size()/2; i--) {
            PointF localPoint4 = new PointF();
            localPoint4.x = landmarks.get(i).getPosition().x + (float)((landmarks.get(i).getPosition().x-landmarks.get(landmarks.size()-i).getPosition().x)*1.5);
            localPoint4.y = landmarks.get(i).getPosition().y + (landmarks.get(i).getPosition().y-landmarks.get(landmarks.size()-i).getPosition().y)*2.0f;
            extendedLandmarks.add(new Landmark(localPoint4, Landmark.DUMMY));
        }
        extendedLandmarks.add(middleLowerTeethPoint);
        extendedLandmarks.addAll(landmarks.subList(3, 5));

        // skip is true, so every inserted point has its y increased whatever the segment's
        // direction.
        extendedLandmarks = generateExtendedLandmarks(extendedLandmarks, steps, type, true);
        return extendedLandmarks;
    }

    /**
     * Returns the source plus steps evenly spaced points toward the target, which is left out.
     * Point k is source - dis * (k+1)/(steps+1), then y moves by |disY| * type / 100: it is
     * subtracted when disX < 0 without skip, added when disX > 0 or with skip, and left alone when
     * disX is 0 without skip. Source (0,0), target (30,60), steps 2 and type 10 give (10,14) and
     * (20,34).
     */
    private static List<Landmark> extend(Landmark source, Landmark target, int steps, int type, boolean skip) {
        List<Landmark> extendedLandmarks = new ArrayList<>();
        float disX = source.getPosition().x - target.getPosition().x;
        float disY = source.getPosition().y - target.getPosition().y;
        extendedLandmarks.add(source);
        for(int i = 0; i < steps; i++) {
            PointF localPoint = new PointF();
            localPoint.x = source.getPosition().x - disX / (steps + 1f) * (i + 1f);
            localPoint.y = source.getPosition().y - disY / (steps + 1f) * (i + 1f);
            if(disX < 0 && !skip) {
                localPoint.y -= ((Math.abs(disY)) / 100f * type);
            } else if(disX > 0 || skip) {
                localPoint.y += ((Math.abs(disY)) / 100f * type);
            }
            extendedLandmarks.add(new Landmark(localPoint, Landmark.DUMMY));
        }
        return extendedLandmarks;
    }

    public int getType() {
        return this.id;
    }

    public PointF getPosition() {
        return point;
    }

    /**
     * Replaces the stored reference, unlike the float overload, which changes the existing PointF
     * in place.
     */
    public void setPosition(PointF point) {
        this.point = point;
    }

    public void setPosition(float x, float y) {
        this.point.x = x;
        this.point.y = y;
    }
}
