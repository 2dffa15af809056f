/*
 * Builds a loyalty card for one group off the UI thread. The background, logo and stamp images,
 * plus the description, stamp count and tags, are read from app-private files and preferences
 * keyed "card_<group id>". When any of them is missing, the card is fetched as JSON from the
 * server, its images are downloaded, and everything is written back to that cache. The background
 * then gets rounded corners and a gray border, and a Card is built with the target ImageView;
 * onPostExecute hands it, or null after any failure, to the listener.
 */
package com.obrorix.loyaltyavenue.thread;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import com.obrorix.loyaltyavenue.R;
import com.obrorix.loyaltyavenue.listener.LoadGroupCardImageListener;
import com.obrorix.smartLib.bean.Group;
import com.obrorix.smartLib.common.Card;
import com.obrorix.smartLib.util.ObrorixUtil;
import com.obrorix.smartLib.util.NetworkUtil;
import com.obrorix.smartLib.util.UrlUtil;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.json.JSONObject;

public class LoadGroupCardImage extends AsyncTask<Group, Void, Card> {
    private Context context;
    private Group group;
    private LoadGroupCardImageListener listener;
    /**
     * Not used for loading; it is only set on the Card so the listener knows which view the result
     * is for.
     */
    private ImageView mImage;


    /**
     * The target view is left null, so the Card carries no ImageView.
     */
    public LoadGroupCardImage(Context context, LoadGroupCardImageListener listener) {
        this(context, listener, null);
    }

    public LoadGroupCardImage(Context context, LoadGroupCardImageListener listener, ImageView img) {
        this.context = context;
        this.listener = listener;
        mImage = img;
    }

    @Override
    protected Card doInBackground(Group... params) {
        // Only the first group is used; any further arguments are ignored.
        group = params[0];

        InputStream backgroundFis = null;
        InputStream logoFis = null;
        InputStream stampFis = null;

        Bitmap bitmap_bg = null;
        Bitmap bitmap_logo = null;
        Bitmap bitmap_stamp = null;

        String description = null;
        String nbStamp = null;

        try {
            String tags = null;

            // Get local files and data
            try {
                String bufferId = "card_" + group.getId();

                backgroundFis = context.openFileInput(bufferId + "_bg");
                logoFis = context.openFileInput(bufferId + "_logo");
                stampFis = context.openFileInput(bufferId + "_stamp");

                bitmap_bg = BitmapFactory.decodeStream(backgroundFis);
                bitmap_logo = BitmapFactory.decodeStream(logoFis);
                bitmap_stamp = BitmapFactory.decodeStream(stampFis);

                description = ObrorixUtil.getPreferences(context, bufferId + "_descr", "");
                nbStamp = ObrorixUtil.getPreferences(context, bufferId + "_nbstamp", "");
                tags = ObrorixUtil.getPreferences(context, bufferId + "_tags", null);

                // openFileInput already throws FileNotFoundException for a missing file. This
                // check also sends the task to the web when a file exists but does not decode, or
                // when tags were never saved. Tags are only written at the end of a download, with
                // "" meaning none, so null means no download has finished.
                if (bitmap_bg == null || bitmap_logo == null || bitmap_stamp == null || tags == null)
                    throw new FileNotFoundException();
            }
            catch (FileNotFoundException ex) {
                // The cached files opened before the missing one are closed, as the web streams
                // below take their places.
                if (backgroundFis != null) backgroundFis.close();
                if (logoFis != null) logoFis.close();
                if (stampFis != null) stampFis.close();
                // Get from web
                if (NetworkUtil.isNetworkAvailable(context)) {
                    String url = ObrorixUtil.loadUrlWithPref(context, "https://asp.loyalty.example/loyaltyoperator/CardView.do?idGroup=GGG&idMember=MMM");
                    // Example: group id 42 turns idGroup=GGG into idGroup=42; only GGG is replaced
                    // here.
                    url = url.replace("GGG", group.getId().toString());

                    JSONObject obj = new JSONObject(UrlUtil.getUrlContent(url));
                    // An empty image value skips its download and keeps any bitmap already decoded
                    // from cache, but description, stamp count and tags are always replaced by the
                    // JSON values.
                    String bg = obj.optString("background", "");
                    String logo = obj.optString("logo", "");
                    String stamp = obj.optString("buffer", "");
                    description = obj.optString("description", "");
                    nbStamp = obj.optString("nbStamp", "");
                    tags = obj.optString("tags", "");

                    // Store in file
                    if (!"".equals(bg)) {
                        // Values without "http" are taken as server-relative paths: "/img/bg.png"
                        // becomes the base loaded by loadUrlWithPref followed by "/img/bg.png".
                        if (!bg.contains("http"))
                            bg = ObrorixUtil.loadUrlWithPref(context, "https://asp.loyalty.example") + bg;
                        backgroundFis = new java.net.URL(bg).openStream();
                        bitmap_bg = BitmapFactory.decodeStream(backgroundFis);

                        // The quality argument 100 is ignored for PNG, which is lossless. If the
                        // download does not decode, compress throws on the null bitmap and the
                        // error is logged. The empty file left behind fails to decode on the next
                        // run, which triggers another download.
                        FileOutputStream fos = context.openFileOutput("card_" + group.getId() + "_bg", Context.MODE_PRIVATE);

                        try {
                            bitmap_bg.compress(Bitmap.CompressFormat.PNG, 100, fos);
                            fos.flush();
                        } catch (Exception g) {
                            Log.e("LOYALTY_AVENUE", "LoadGroupCardImage Exception - background", g);
                        } finally {
                            fos.close();
                            backgroundFis.close();
                        }
                    }

                    // Same download-and-cache steps as the background, for the "_logo" file.
                    if (!"".equals(logo)) {
                        if (!logo.contains("http"))
                            logo = ObrorixUtil.loadUrlWithPref(context, "https://asp.loyalty.example") + logo;

                        logoFis = new java.net.URL(logo).openStream();
                        bitmap_logo = BitmapFactory.decodeStream(logoFis);

                        FileOutputStream fos = context.openFileOutput("card_" + group.getId() + "_logo", Context.MODE_PRIVATE);

                        try {
                            bitmap_logo.compress(Bitmap.CompressFormat.PNG, 100, fos);
                            fos.flush();
                        } catch (Exception g) {
                            Log.e("LOYALTY_AVENUE", "LoadGroupCardImage Exception - logo", g);
                        } finally {
                            fos.close();
                            logoFis.close();
                        }
                    }

                    // Same steps again, for the "_stamp" file.
                    if (!"".equals(stamp)) {
                        if (!stamp.contains("http"))
                            stamp = ObrorixUtil.loadUrlWithPref(context, "https://asp.loyalty.example") + stamp;

                        stampFis = new java.net.URL(stamp).openStream();
                        bitmap_stamp = BitmapFactory.decodeStream(stampFis);

                        FileOutputStream fos = context.openFileOutput("card_" + group.getId() + "_stamp", Context.MODE_PRIVATE);

                        try {
                            bitmap_stamp.compress(Bitmap.CompressFormat.PNG, 100, fos);
                            fos.flush();
                        } catch (Exception g) {
                            Log.e("LOYALTY_AVENUE", "LoadGroupCardImage Exception - stamp", g);
                        } finally {
                            fos.close();
                            stampFis.close();
                        }
                    }

                    // An empty description or count is not written, so an earlier cached value
                    // stays in preferences while this Card gets the empty value.
                    if (!"".equals(description)) {
                        ObrorixUtil.setPreferences(context, "card_" + group.getId() + "_descr", description);
                    }

                    if (!"".equals(nbStamp)) {
                        ObrorixUtil.setPreferences(context, "card_" + group.getId() + "_nbstamp", nbStamp);
                    }

                    // Tags are written even when empty, which marks the card as cached for the
                    // null check above.
                    ObrorixUtil.setPreferences(context, "card_" + group.getId() + "_tags", tags);
                }
            } finally {
                // Closes streams still open after a cache hit; streams already closed on the
                // download path are closed again, which Closeable allows with no effect.
                if (backgroundFis != null) backgroundFis.close();
                if (logoFis != null) logoFis.close();
                if (stampFis != null) stampFis.close();
            }

            // Falls back to the bundled no_card image so the rounding step always has a bitmap;
            // logo and stamp may still be null in the Card.
            if (bitmap_bg == null)
                bitmap_bg = ((BitmapDrawable) context.getResources().getDrawable(R.drawable.no_card)).getBitmap();

            bitmap_bg = getRoundedCornerBitmap(bitmap_bg);

            Card card = new Card();
            card.setImage(mImage);
            card.setBackground(bitmap_bg);
            card.setLogo(bitmap_logo);
            card.setStamp(bitmap_stamp);
            card.setDescription(description);
            card.setNbStamps(nbStamp);
            card.setTags(tags);

            return card;
        } catch (Exception d) {
            Log.d("LOYALTY_AVENUE", "", d);
            return null;
        } catch (Throwable t) {
            Log.e("LOYALTY_AVENUE", "", t);
            return null;
        }
    }

    @Override
    protected void onPostExecute(Card result) {
        // Runs on the UI thread; the listener is called even when the result is null, so it must
        // handle a missing card.
        super.onPostExecute(result);
        listener.processResult(result);
    }


    /**
     * Returns a new ARGB_8888 bitmap of the same size with a 15-pixel corner radius, leaving the
     * input bitmap unchanged. An opaque rounded rectangle is drawn first, and SRC_IN then keeps
     * source pixels only inside that shape, so the corners stay transparent.
     */
    private Bitmap getRoundedCornerBitmap(Bitmap bitmap) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        // Only this color's alpha matters, because SRC_IN replaces the color with the source
        // pixels.
        final int color = 0xff424242;
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final RectF rectF = new RectF(rect);
        final float roundPx = 15;

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        final Paint paint_border = new Paint();
        paint_border.setStrokeWidth(2);
        paint_border.setStyle(Paint.Style.STROKE);
        paint_border.setColor(Color.GRAY);
        paint_border.setAntiAlias(true);

        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        // The border paint has no transfer mode, so the 2-pixel gray stroke draws over the image
        // edge; the half of the stroke outside the bitmap is clipped.
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint_border);

        return output;
    }
}
