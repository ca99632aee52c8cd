/*
 * Makes an Android Matrix storable and passable between components by writing out its nine float
 * values. Java serialization goes through writeObject and readObject, while parceling goes through
 * writeToParcel and the Parcel constructor used by CREATOR. Both paths keep the order given by
 * getValues, so setValues restores the same matrix. compare checks the nine values for exact
 * equality.
 */
package makeup.facebeauty.camera.photo.filters.tiltshift;

import android.graphics.Matrix;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class MyMatrix extends Matrix implements Serializable, Parcelable {
    private static final long serialVersionUID = 834616781988144445L;

    public MyMatrix(Matrix m) {
        super(m);
    }

    /**
     * Matrix's own state is not written by default serialization, so the nine values go out as one
     * float array after the default fields.
     */
    private void writeObject(java.io.ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        float[] mat = new float[9];
        super.getValues(mat);
        out.writeObject(mat);
    }

    /**
     * Must read in the order writeObject wrote: the default fields first, then the nine-value
     * array.
     */
    private void readObject(java.io.ObjectInputStream in) throws Exception, ClassNotFoundException {
        in.defaultReadObject();
        super.setValues((float[]) in.readObject());
    }

    public void writeToParcel(Parcel out, int flags) {
        float[] mat = new float[9];
        super.getValues(mat);
        out.writeFloatArray(mat);
    }

    public boolean compare(MyMatrix m) {
        float[] thisvals = new float[9];
        float[] mvals = new float[9];
        this.getValues(thisvals);
        m.getValues(mvals);
        for (int i = 0; i < 9; i++) {
            // Uses exact float comparison, so matrices that differ only by rounding count as
            // different.
            if (thisvals[i] != mvals[i]) {
                return false;
            }
        }

        return true;
    }

    public static final Parcelable.Creator<MyMatrix> CREATOR
            = new Parcelable.Creator<MyMatrix>() {
        public MyMatrix createFromParcel(Parcel in) {
            return new MyMatrix(in);
        }

        public MyMatrix[] newArray(int size) {
            return new MyMatrix[size];
        }
    };
    public int describeContents() {
        return 0;
    }

    /**
     * Expects exactly the nine floats written by writeToParcel, in the same order.
     */
    public MyMatrix(Parcel in) {
        super();
        float[] mat = new float[9];
        in.readFloatArray(mat);
        super.setValues(mat);
    }

}
