/*
 * Copies the source into a same-sized ARGB bitmap through a clamped shader, drawing only a rounded
 * rectangle so that the corners stay transparent, then recycles the source.
 */
package easy.facebook.downloader.view;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.squareup.picasso.Transformation;

import easy.facebook.downloader.utils.Utils;

/**
 * Picasso transformation that rounds the image's corners.
 */
public class RoundedTransformation implements Transformation {
    /**
     * The radius is computed once per instance from the density that Utils.setContext stored;
     * before that call, density is 1 and the radius is 6 px.
     */
    private final int radius = Utils.dp(6);

    @Override
    public Bitmap transform(Bitmap source) {
        Bitmap result = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(source, BitmapShader.TileMode.CLAMP, BitmapShader.TileMode.CLAMP));
        new Canvas(result).drawRoundRect(new RectF(0, 0, source.getWidth(), source.getHeight()), radius, radius, paint);
        source.recycle();
        return result;
    }

    @Override
    public String key() {
        // Because the key includes the pixel radius, for example rounded(18) at density 3, results
        // made at different radii never share a cache entry.
        return "rounded(" + radius + ")";
    }
}
