/*
 * Crops a bitmap to a circle by painting a circle onto a new square bitmap, with a shader that
 * samples the source shifted so the source's centre lands in the square's centre.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

/**
 * Picasso transformation that crops a picture to the largest centred circle; the corners are
 * transparent.
 */
public final class CircleTransform implements Transformation
{
    @Override
    public Bitmap transform(Bitmap source)
    {
        // The circle's diameter is the shorter side; a 200x300 source gives 200.
        int size = Math.min(source.getWidth(), source.getHeight());
        Bitmap circle = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);

        BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Matrix centre = new Matrix();
        // Shifts the source back by half its overhang on each axis: for 200x300 the offset is (0,
        // -50), so source rows 50 to 249 fill the square.
        centre.setTranslate(-(source.getWidth() - size) / 2f, -(source.getHeight() - size) / 2f);
        shader.setLocalMatrix(centre);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(shader);
        float radius = size / 2f;
        new Canvas(circle).drawCircle(radius, radius, radius, paint);

        // Picasso requires the source to be recycled when a new bitmap is returned.
        source.recycle();
        return circle;
    }

    @Override
    public String key()
    {
        // Picasso uses this key to tell cached results of this transformation apart from other
        // results for the same image.
        return "circle";
    }
}
