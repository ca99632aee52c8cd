/*
 * Builds a MyMatrix from a matrix that scales, rotates and translates. It checks that compare
 * finds the copy equal after a Parcel round trip and after Java serialization, and that compare
 * tells it apart from an identity matrix.
 */
package makeup.facebeauty.camera.photo.filters.tiltshift;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Matrix;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

@RunWith(RobolectricTestRunner.class)
public class MyMatrixTest {

    @Test
    public void survivesAParcelAndJavaSerialization() throws Exception {
        Matrix m = new Matrix();
        m.postScale(2f, 3f);
        m.postRotate(30f);
        m.postTranslate(5f, -7f);
        MyMatrix matrix = new MyMatrix(m);

        Parcel parcel = Parcel.obtain();
        matrix.writeToParcel(parcel, 0);
        // Rewinds the parcel to the start; otherwise createFromParcel would read from the end of
        // what writeToParcel wrote.
        parcel.setDataPosition(0);
        assertTrue(matrix.compare(MyMatrix.CREATOR.createFromParcel(parcel)));

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(matrix);
        }
        MyMatrix read = (MyMatrix) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertTrue(matrix.compare(read));
        // An identity matrix must compare unequal, so compare cannot pass by always returning
        // true.
        assertFalse(matrix.compare(new MyMatrix(new Matrix())));
    }
}
