/*
 * Two image helpers. makeGroupImage fills a container with circular pictures of the members of a
 * group chat other than the current user. fastblur blurs a copy of a bitmap by running box
 * averaging through box twice along rows and twice along columns.
 */
package com.pelvonix.android.jottmessenger.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.pelvonix.android.jottmessenger.controllers.ManagerFactory;
import com.pelvonix.android.jottmessenger.model.Chat;
import com.pelvonix.android.jottmessenger.model.User;

import de.hdodenhof.circleimageview.CircleImageView;

public class GroupImageUtil {

    /** Fills the holder with the pictures of up to four other members of the group chat. */
    public static void makeGroupImage(Activity activity, ViewGroup holder, Chat chat) {
        // Old children are removed first so that reusing the holder does not pile up pictures.
        holder.setVisibility(View.VISIBLE);
        holder.removeAllViews();
        for (User user : chat.users) {
            // Stops at four pictures; the skipped current user does not count toward them.
            if (holder.getChildCount() == 4) {
                break;
            }
            if (!user.userId.equals(UserPrefs.getInstance().getUser().userId)) {
                ImageView image = new CircleImageView(activity);
                // Width 0 with weight 1 gives each picture an equal share of the holder.
                holder.addView(image, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
                ManagerFactory.getSharedContext().getImageLoaderManager().loadImage(activity, user.profileImageUrl, image);
            }
        }
    }

    /**
     * Stack blur (triangle kernel of the given radius) on a copy of the bitmap, done as two running box
     * passes per axis; alpha is kept.
     */
    public static Bitmap fastblur(Bitmap sentBitmap, int radius) {
        Bitmap bitmap = sentBitmap.copy(sentBitmap.getConfig(), true);
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] pix = new int[w * h];
        bitmap.getPixels(pix, 0, w, 0, 0, w, h);
        // The radius is split unevenly: radius 5 gives a=2 and b=3, so each axis gets windows
        // [x-2, x+3] and then [x-3, x+2], whose offsets cancel into a symmetric, triangle-shaped
        // kernel. Radius 0 leaves a window of one pixel, so nothing changes.
        int a = radius / 2, b = radius - a;
        // Row passes: step 1 walks along a row and lineStep w jumps to the next row.
        box(pix, w, h, 1, w, a, b);
        box(pix, w, h, 1, w, b, a);
        // Column passes: len and lines are swapped, step w walks down a column and lineStep 1
        // moves to the next column.
        box(pix, h, w, w, 1, a, b);
        box(pix, h, w, w, 1, b, a);
        bitmap.setPixels(pix, 0, w, 0, 0, w, h);
        return bitmap;
    }

    /** Box-averages {@code lines} lines of {@code len} pixels over [x - before, x + after], edges clamped. */
    private static void box(int[] pix, int len, int lines, int step, int lineStep, int before, int after) {
        // The window holds before+after+1 samples, which is also the divisor.
        int div = before + after + 1;
        int[] out = new int[len];
        for (int l = 0; l < lines; l++) {
            int base = l * lineStep, r = 0, g = 0, bl = 0;
            // Seeds the running sums for x=0; positions before 0 or past the end repeat the edge
            // pixel.
            for (int i = -before; i <= after; i++) {
                int p = pix[base + Math.min(Math.max(i, 0), len - 1) * step];
                r += (p >> 16) & 0xff; g += (p >> 8) & 0xff; bl += p & 0xff;
            }
            for (int x = 0; x < len; x++) {
                // Results go to a scratch line so that later reads still see unblurred pixels, and
                // alpha is copied from the original pixel.
                out[x] = (pix[base + x * step] & 0xff000000) | (r / div) << 16 | (g / div) << 8 | bl / div;
                // Slides the window by one: the pixel at x-before leaves and x+after+1 enters,
                // both clamped like the seed, so each step costs the same at any radius.
                int pOut = pix[base + Math.max(x - before, 0) * step];
                int pIn = pix[base + Math.min(x + after + 1, len - 1) * step];
                r += ((pIn >> 16) & 0xff) - ((pOut >> 16) & 0xff);
                g += ((pIn >> 8) & 0xff) - ((pOut >> 8) & 0xff);
                bl += (pIn & 0xff) - (pOut & 0xff);
            }
            // The finished line is copied back before the next line starts.
            for (int x = 0; x < len; x++) pix[base + x * step] = out[x];
        }
    }
}
