/*
 * Builds round avatar bitmaps for users and operators, each with a small status or messenger badge
 * set into a notch at the lower right, and puts them on ImageViews or menu items. A caller goes
 * through a static Set, which shows any finished bitmap from the in-memory map at once and
 * otherwise queues a request for the Generator worker on a two-thread pool. The Generator composes
 * each image in stages (original photo, circular template with a cleared notch, badge glyph, final
 * picture), keeps the badge, template and final bitmaps in the shared memory map and as PNG files
 * in the avatars folder, and hands its results to the UI thread in one batch. When a photo is not
 * on disk yet, it shows the default-photo variant and queues the request for the ImageLoader
 * worker, which downloads the file and, if the target still waits for that picture, calls set
 * again on the UI thread so the pipeline reruns. Each shared map and queue is guarded by locking
 * on that collection itself.
 */
package com.garbenia.metalk.core;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.SparseArray;
import android.view.MenuItem;
import android.widget.ImageView;

import com.joanzapata.iconify.Icon;
import com.joanzapata.iconify.IconDrawable;
import com.garbenia.metalk.App;
import com.garbenia.metalk.G;
import com.garbenia.metalk.R;
import com.garbenia.metalk.core.db.UICollection;
import com.garbenia.metalk.core.db.uicollection.Messenger;
import com.garbenia.metalk.core.face.chat.AndroidUtilities;
import com.garbenia.metalk.core.query.Connection;
import com.garbenia.metalk.icons.FontAwersome5BrandsIcons;
import com.garbenia.metalk.icons.FontAwersome5LightIcons;
import com.garbenia.metalk.icons.FontAwersome5SolidIcons;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

/**
 * One process-wide instance; all state below is shared between the UI thread and the two worker
 * runnables.
 */
public class Avatar {
    /**
     * Absolute folder path ending in a separator; every cached PNG and every downloaded photo is
     * stored directly inside it, as enforced by getFile.
     */
    private final String path;
    private static Avatar Instance = null;

    /**
     * Background for every offline user, and for online users whose photo has no bg entry.
     */
    private final String color_status_offline = "#bdc3c7";

    /**
     * These status names must match the literals in the getTypeColor switch, which turns them into
     * badge colours.
     */
    private final String status_online = "online";
    private final String status_invisible = "invisible";
    private final String status_depart = "depart";
    private final String status_ontab = "ontab";
    private final String status_offline = "offline";

    /**
     * Name of the default photo; getOriginal maps it to the bundled drawable, and the Generator
     * treats it as meaning there is nothing to download.
     */
    private final String def_original_file_name = "noavatar_1.png";
    /**
     * Background for all operator avatars; getCache(Operator) repeats the same literal, so the two
     * must stay equal for its lookups to hit.
     */
    private final String def_bg_oper = "#4aa3df";

    ////////////////////////////////////////////////////////////////////////////////////////////////

    private final ImageLoader dowloader;
    private final Generator generator;
    private final ExecutorService es;

    /**
     * In-memory cache keyed by generated file name, holding originals, badge glyphs, templates and
     * finals alike.
     */
    private final Map<String, Bitmap> bitmapTools;
    /**
     * URLs fetched successfully during this process, so a photo shared by several requests is
     * fetched once.
     */
    private final Map<String, Boolean> wasDownloaded;

    /**
     * Maps a view's or menu item's hashCode to the final file name it still waits for; a newer
     * request for the same target replaces the older name.
     */
    private final SparseArray<String> needView;

    /**
     * FIFO queue of render requests, drained by the Generator.
     */
    private final List<Struct> poolAvatars;
    /**
     * FIFO queue of requests whose photo must be downloaded first, drained by the ImageLoader.
     */
    private final List<Struct> poolDownloads;

    private final Resources resources;

    private Runnable generatorView = null;

    /**
     * Lazily creates the singleton; the second null check under the class lock stops two threads
     * that both passed the first check from building two instances.
     */
    public static Avatar getInstance() {
        Avatar localInstance = Instance;
        if (localInstance == null) {
            synchronized (Avatar.class) {
                localInstance = Instance;
                if (localInstance == null) {
                    Instance = localInstance = new Avatar();
                }
            }
        }
        return localInstance;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    public static void Set(UICollection.User user, ImageView imageView) {
        // A null user is ignored; otherwise the call may set the image directly, so it belongs on
        // the UI thread like any view update.
        if (user != null) {
            Avatar.getInstance().set(user, imageView);
        }
    }

    /**
     * Operator variant of the same flow, with the fixed operator background and a status-coloured
     * circle badge.
     */
    public static void Set(UICollection.Operator oper, ImageView imageView) {
        if (oper != null) {
            Avatar.getInstance().set(oper, imageView);
        }
    }

    /**
     * Menu-item variant; the bitmap is wrapped in a BitmapDrawable to become the item's icon.
     */
    public static void Set(UICollection.Operator oper, MenuItem menuItem) {
        if (oper != null) {
            Avatar.getInstance().set(oper, menuItem);
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    private Avatar() {
        this.bitmapTools     = new HashMap<>();
        this.wasDownloaded   = new HashMap<>();
        this.needView        = new SparseArray<>();
        this.poolAvatars     = new ArrayList<>();
        this.poolDownloads   = new ArrayList<>();
        // Two threads let the Generator and the ImageLoader run at the same time; each is a single
        // reusable Runnable submitted again whenever it has gone idle.
        this.es              = Executors.newFixedThreadPool(2);
        this.generator       = new Generator();
        this.dowloader       = new ImageLoader();
        this.generatorView   = null;
        // Resources for the bundled default photo; the cache folder below sits under the app's
        // data directory in files/avatars.
        this.resources       = App.applicationContext.getResources();
        this.path            = StrGen.G(
            App.applicationContext.getApplicationInfo().dataDir, File.separator, "files", File.separator,
            "avatars", File.separator
        );

        // Must run before any save, because FileOutputStream does not create missing parent
        // folders.
        this.init(this.path);
    }

    /**
     * Creates the cache folder if it is absent; a failed mkdirs is logged.
     */
    private void init(String dir) {
        File folder = new File(dir);
        boolean success = true;

        if (!folder.exists()) {
            success = folder.mkdirs();
        }

        if (!success) {
            FileLog.e("Error: ", dir);
        }
    }

    /**
     * Resolves a name inside the cache folder and returns null for a name that would leave it,
     * such as "../x", or for an empty name, whose canonical form is the folder itself and so lacks
     * the trailing separator. Callers treat null as a reason to skip.
     */
    private File getFile(String fName) {
        try {
            File base = new File(this.path).getCanonicalFile();
            File file = new File(base, fName).getCanonicalFile();

            // Testing against base plus separator stops a sibling folder such as avatars2 from
            // passing a plain prefix check.
            if (file.getPath().startsWith(base.getPath() + File.separator)) {
                return file;
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Writes the bitmap as PNG into the cache folder; failures are only printed, leaving the
     * memory copy as the only copy. PNG is lossless, so the quality argument has no effect.
     */
    private void savePNG(String fName, Bitmap bitmap) {
        File file = this.getFile(fName);
        if (file == null) {
            return;
        }

        FileOutputStream out = null;

        try {
            out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            if (out != null) { try { out.close(); } catch (IOException e) { e.printStackTrace(); } }
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    private void clear() {
        // Empties only the memory map; PNG files and the downloaded-URL record stay, so later
        // lookups reload from disk.
        synchronized (this.bitmapTools) {
            this.bitmapTools.clear();
        }
    }

    private int size() {
        synchronized (this.bitmapTools) {
            return this.bitmapTools.size();
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    private void setDownloaded(String u) {
        // Markers are only ever added, so a URL counts as fetched for the rest of the process.
        synchronized (this.wasDownloaded) {
            this.wasDownloaded.put(u, true);
        }
    }

    private boolean isDownloaded(String u) {
        synchronized (this.wasDownloaded) {
            return (null != this.wasDownloaded.get(u)) ? true : false;
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    private boolean isNeedView(int hashCode, String fName) {
        // True only if the key still waits for exactly this final name; a view reused for another
        // avatar holds a different name and so is not redrawn with a stale picture.
        boolean b = false;

        synchronized (this.needView) {
            if (this.needView.get(hashCode) != null) {
                if (this.needView.get(hashCode).equals(fName)) {
                    b = true;
                }
            }
        }

        return b;
    }

    private void needView(int hashCode, String fName) {
        synchronized (this.needView) {
            this.needView.put(hashCode, fName);
        }
    }

    /**
     * Removing the key makes one finished download redraw the target only once.
     */
    private void wasViewed(int hashCode) {
        synchronized (this.needView) {
            this.needView.remove(hashCode);
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    private Bitmap getCache(String fName) {
        return this.getCache(fName, true);
    }

    /**
     * Memory first; with getFromFile, a PNG on disk is decoded and memoised. A file that fails to
     * decode stores null, so the result is null and the next call tries the disk again.
     */
    private Bitmap getCache(String fName, boolean getFromFile) {
        synchronized (this.bitmapTools) {
            if (this.bitmapTools.get(fName) != null) {
                return this.bitmapTools.get(fName);
            }
            else if (getFromFile) {
                File file = this.getFile(fName);

                if (file != null && file.exists()) {
                    this.bitmapTools.put(fName, BitmapFactory.decodeFile(file.getAbsolutePath()));
                    return this.bitmapTools.get(fName);
                }
            }
        }

        return null;
    }

    /**
     * The map is updated under the lock but the file is written outside it, so a slow disk write
     * does not block other cache readers.
     */
    private void setCache(String fName, Bitmap bitmap) {
        synchronized (this.bitmapTools) {
            this.bitmapTools.put(fName, bitmap);
        }

        this.savePNG(fName, bitmap);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    private Struct getCache(UICollection.User user) {
        // Synchronous lookup before queuing, reading only the memory map: the exact final for the
        // user's photo gives a Struct with bGenerate false, the final for the default photo gives
        // bGenerate true (show now, still render), and otherwise null. The empty fallback makes a
        // missing URL show up as an empty name.
        String fName = this.getOriginalFileName(user, "");
        Messenger messenger = this.getType(user);

        if (!fName.isEmpty()) {
            fName = this.getName(
                fName, this.getBg(user),
                messenger.iconClass, messenger.color,
                0, 0
            );

            if (!fName.isEmpty()) {
                Bitmap bitmap = this.getCache(fName, false);
                if (bitmap != null) {
                    return new Struct(bitmap, false);
                }
            }
        }

        // Same background and badge but on the default photo, which serves as the placeholder.
        Bitmap bitmap = this.getCache(
            this.getName(
                this.def_original_file_name, this.getBg(user),
                messenger.iconClass, messenger.color,
                0, 0
            ),
            false
        );

        return (null != bitmap) ? new Struct(bitmap, true) : null;
    }

    /**
     * Same three outcomes as the user variant; operators always get the circle badge coloured by
     * status and the fixed operator background.
     */
    private Struct getCache(UICollection.Operator operator) {
        String fName = this.getOriginalFileName(operator, "");

        if (!fName.isEmpty()) {
            Bitmap bitmap = this.getCache(
                this.getName(
                    fName, "#4aa3df",
                    FontAwersome5SolidIcons.fa_solid_circle.key(), this.getTypeColor(this.getStatus(operator)),
                    0, 0
                ),
                false
            );

            if (bitmap != null) {
                return new Struct(bitmap, false);
            }
        }

        Bitmap bitmap = this.getCache(
            this.getName(
                this.def_original_file_name, "#4aa3df",
                FontAwersome5SolidIcons.fa_solid_circle.key(), this.getTypeColor(this.getStatus(operator)),
                0, 0
            ),
            false
        );

        return (null != bitmap) ? new Struct(bitmap, true) : null;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    private FontAwersome5SolidIcons getFASIcon(String key) {
        // Linear scan over the enum constants; null when no constant has this key.
        List<FontAwersome5SolidIcons> list = Arrays.asList(FontAwersome5SolidIcons.values());

        for (FontAwersome5SolidIcons el : list) {
            if (el.key().equals(key)) {
                return el;
            }
        }

        return null;
    }

    private FontAwersome5LightIcons getFALIcon(String key) {
        List<FontAwersome5LightIcons> list = Arrays.asList(FontAwersome5LightIcons.values());

        for (FontAwersome5LightIcons el : list) {
            if (el.key().equals(key)) {
                return el;
            }
        }

        return null;
    }

    private FontAwersome5BrandsIcons getFABIcon(String key) {
        List<FontAwersome5BrandsIcons> list = Arrays.asList(FontAwersome5BrandsIcons.values());

        for (FontAwersome5BrandsIcons el : list) {
            if (el.key().equals(key)) {
                return el;
            }
        }

        return null;
    }

    /**
     * Searches brands, then light, then solid, so a key found in more than one set resolves to the
     * first; an unknown key yields the solid circle rather than null, so badge drawing always has
     * an icon.
     */
    private Icon getIcon(String key) {
        Icon icon = null;

        if ((icon = this.getFABIcon(key)) != null) {
            return icon;
        }
        else if ((icon = this.getFALIcon(key)) != null) {
            return icon;
        }
        else if ((icon = this.getFASIcon(key)) != null) {
            return icon;
        }

        return FontAwersome5SolidIcons.fa_solid_circle;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    private Bitmap getType(String iconClass, String color, int sizePx) {
        // Renders the glyph as a square bitmap of sizePx, cached under a name built from its
        // inputs, e.g. "x-y", "#ff00ff" and 58 give x_y_ff00ff_58.png. The colour must be accepted
        // by Color.parseColor, which throws otherwise.
        final String fName = String.format("%s_%s_%s.png",
            iconClass.replace("-", "_"),
            color.replace("#", ""),
            sizePx
        );

        Bitmap bitmap = this.getCache(fName);
        if (bitmap != null) {
            return bitmap;
        }

        Icon icon = this.getIcon(iconClass);
        IconDrawable iconDrawable = new IconDrawable(App.applicationContext, icon)
            .color(Color.parseColor(color))
            .sizePx(sizePx);

        // sizePx must be positive for createBitmap; getFinal only calls this after getTypeSize
        // returned a non-zero size.
        bitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888);
        iconDrawable.draw(new Canvas(bitmap));
        this.setCache(fName, bitmap);

        return bitmap;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    private Bitmap getOriginal(String fName) {
        // Downloaded photos are found through the file-backed cache; the default photo falls back
        // to the bundled drawable, kept in memory only and never written to disk. Any other name
        // not yet on disk gives null.
        Bitmap bitmap = this.getCache(fName);

        if (bitmap != null) {
            return bitmap;
        }
        else if (fName.equals(this.def_original_file_name)) {
            bitmap = BitmapFactory.decodeResource(this.resources, R.drawable.noavatar_1);
            synchronized (this.bitmapTools) {
                this.bitmapTools.put(fName, bitmap);
            }
            return bitmap;
        }
        else {
            return null;
        }
    }

    /**
     * The width alone serves as the size because the template cuts a circle from the width; -1
     * means the photo is not available.
     */
    private int getOriginalSize(String fName) {
        Bitmap bitmap = this.getOriginal(fName);
        return (bitmap != null) ? bitmap.getWidth() : -1;
    }

    /**
     * Paints a solid colour under the photo so its transparent areas show the background; the
     * output is a new bitmap with the same size and config.
     */
    private Bitmap setBg(Bitmap bitmap, int color) {
        Bitmap outputBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
        Canvas canvas = new Canvas(outputBitmap);

        canvas.drawColor(color);
        canvas.drawBitmap(bitmap, new Matrix(), null);

        return outputBitmap;
    }

    /**
     * Builds the round, notched base under a name that includes the badge size and area
     * coefficient, since both change the notch; e.g. "a.png", "#fff", 58 and 1.2 give
     * fff_58_1_2_a.png.
     */
    private Bitmap getTemplate(String originalFileName, String bg, int typeSize, double k) {
        String fName = this.getName(originalFileName, bg, "", "", typeSize, k);
        Bitmap bitmap = this.getCache(fName);

        if (bitmap != null) {
            return bitmap;
        }

        bitmap = this.getOriginal(originalFileName);
        if (bitmap == null) {
            return null;
        }

        // An empty bg keeps the photo's own transparency.
        if (!bg.isEmpty()) {
            bitmap = this.setBg(bitmap, Color.parseColor(bg));
        }

        // The notch centre lies one badge radius in from the right and bottom edges.
        float typeRadius = Math.round(typeSize * 0.5);
        float positionX  = (float)bitmap.getWidth() - typeRadius;
        float positionY  = (float)bitmap.getHeight() - typeRadius;

        Bitmap outputBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(outputBitmap);
        
        Paint paint  = new Paint();
        Rect rect    = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

        paint.setAntiAlias(true);

        // Starts fully transparent so everything outside the circle stays see-through.
        canvas.drawARGB(0, 0, 0, 0);
        // This circle serves only as a mask for the SRC_IN step that follows.
        paint.setColor(-12434878);
        paint.setStrokeWidth(1.0f);
        canvas.drawCircle(
            bitmap.getWidth() / 2,
            bitmap.getHeight() / 2,
            bitmap.getWidth() / 2,
            paint
        );

        // SRC_IN keeps photo pixels only where the circle was drawn, cutting the square into a
        // disc.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        // CLEAR erases everything under the next circle, punching the notch the badge sits in; its
        // radius is the badge radius times k, e.g. 29 × 1.2 = 34.8, rounded to 35, which leaves a
        // transparent ring around a 29 px badge.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        paint.setStyle(Paint.Style.FILL_AND_STROKE);

        canvas.drawCircle(positionX, positionY,
            (float) Math.round(typeRadius * k),
            paint
        );

        this.setCache(fName, outputBitmap);

        return outputBitmap;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    private String getOriginalFileName(UICollection.User user) {
        // Form used by the workers, where a missing URL means the default photo.
        return this.getOriginalFileName(user, this.def_original_file_name);
    }

    /**
     * Takes the last path segment of the photo URL, e.g. a URL ending in /p/a.png gives a.png, and
     * falls back to s when there is no URL, no slash or nothing after it. When the photo has both
     * bg and set entries, the set is prefixed, e.g. s2_a.png, which keeps same-named files from
     * different sets apart in the cache.
     */
    private String getOriginalFileName(UICollection.User user, String s) {
        String  url = this.getUrl(user);

        if (url.isEmpty()) {
            return s;
        }

        int index = url.lastIndexOf("/");
        if (index < 0) {
            return s;
        }

        String fName = url.substring(index + 1);

        if (fName.isEmpty()) {
            return s;
        }

        if (user.photo.Get_str("bg").isEmpty()) {
            return fName;
        }

        String set = user.photo.Get_str("set");
        if (set.isEmpty()) {
            return fName;
        }

        return String.format("%s_%s", set, fName);
    }

    private String getOriginalFileName(UICollection.Operator operator) {
        return this.getOriginalFileName(operator, this.def_original_file_name);
    }

    /**
     * Same rules as the user form but with no set prefix.
     */
    private String getOriginalFileName(UICollection.Operator operator, String s) {
        String  url = this.getUrl(operator);

        if (url.isEmpty()) {
            return s;
        }

        int index = url.lastIndexOf("/");
        if (index < 0) {
            return s;
        }

        String fName = url.substring(index + 1);

        if (fName.isEmpty()) {
            return s;
        }

        return fName;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    private String getTypeColor(String status) {
        // Maps a status name to a #AARRGGBB string by printing the colour resource in hex, e.g.
        // 0xff112233 gives #ff112233; depart and ontab share a colour, and unknown names use the
        // offline colour.
        switch (status) {
            case "online":
                return String.format("#%s", Integer.toHexString(App.applicationContext.getResources().getColor(R.color.status_online)));

            case "depart": // no break

            case "ontab":
                return String.format("#%s", Integer.toHexString(App.applicationContext.getResources().getColor(R.color.status_depart)));

            case "offline":
                return String.format("#%s", Integer.toHexString(App.applicationContext.getResources().getColor(R.color.status_offline)));

            case "invisible":
                return String.format("#%s", Integer.toHexString(App.applicationContext.getResources().getColor(R.color.status_invisible)));

            default:
                return String.format("#%s", Integer.toHexString(App.applicationContext.getResources().getColor(R.color.status_offline)));

    }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    private Messenger getType(UICollection.User user) {
        // Picks the badge: type 1 users get the crosshairs glyph in their status colour; other
        // users get the messenger named in messenger_opt, and an unknown or absent messenger falls
        // back to the solid circle in status colour.
        String messenger;

        if (user.type == 1) {
            return new Messenger(
                FontAwersome5LightIcons.fa_light_crosshairs.key(),
                this.getTypeColor(this.getStatus(user)
                )
            );
        }

        messenger = user.messenger_opt.Get_str("messenger").toLowerCase();

        if (!messenger.isEmpty()) {
            Messenger m = null;

            synchronized (G.uiCollection) {
                m = G.uiCollection.GetMessenger(messenger);
            }

            if (m != null) {
                // A fresh object is filled in, so the fallbacks below never write into the shared
                // collection's entry.
                Messenger m1 = new Messenger();

                if (m.iconClass.isEmpty()) {
                    m1.iconClass = FontAwersome5SolidIcons.fa_solid_circle.key();
                }
                else {
                    m1.iconClass = m.iconClass;
                }

                if (m.color.isEmpty()) {
                    m1.color = this.getTypeColor(this.getStatus(user));
                }
                else {
                    m1.color = m.color;
                }

                return m1;
            }
        }

        return new Messenger(FontAwersome5SolidIcons.fa_solid_circle.key(), getTypeColor(this.getStatus(user)));
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    private double getCoefficientForTypeSize(String iconClass) {
        // Badge diameter as a fraction of the avatar width, set per glyph; e.g. width 200 with the
        // default 0.29 gives 58 px.
        if (iconClass.equals(FontAwersome5LightIcons.fa_light_crosshairs.key())) {
            return 0.33;
        }
        else if (iconClass.equals(FontAwersome5BrandsIcons.fa_brands_telegram.key())) {
            return 0.37;
        }
        else if (iconClass.equals(FontAwersome5BrandsIcons.fa_brands_facebook_messenger.key())) {
            return 0.35;
        }
        else {
            return 0.29;
        }
    }

    /**
     * Notch radius relative to the badge radius; the comment-lines glyph gets a wider gap around
     * it.
     */
    private double getCoefficientForTypeArea(String iconClass) {
        if (iconClass.equals(FontAwersome5LightIcons.fa_light_comment_lines.key())) {
            return 1.4;
        }
        else {
            return 1.2;
        }
    }

    /**
     * Returns 0 when the original is unavailable (size -1), which getFinal treats as not
     * renderable yet.
     */
    private int getTypeSize(String originalFileName, String iconClass) {
        int originalSize = this.getOriginalSize(originalFileName);

        return (originalSize > 0) ?
            (int) Math.round((double) originalSize * this.getCoefficientForTypeSize(iconClass))
            : 0;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    private String getStatus(UICollection.User user) {
        // online false gives offline; online but isOnTab false gives ontab; otherwise online.
        return (!user.online) ?
            this.status_offline :
            ((!user.isOnTab) ? this.status_ontab : this.status_online);
    }

    /**
     * -1 is invisible, 0 offline and 1 online; any other value counts as depart.
     */
    private String getStatus(UICollection.Operator operator) {
        switch (operator.status) {
            case -1:
                return this.status_invisible;
            case 0:
                return this.status_offline;
            case 1:
                return this.status_online;
        }

        return this.status_depart;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    private String getUrl(UICollection.User u) {
        // Empty string when the photo has no url entry, which the name builders treat as no photo.
        return u.photo.Get_str("url", "");
    }

    private String getUrl(UICollection.Operator o) {
        // Operators store a relative path, joined to the static domain with one slash.
        return (o.sAvatar.isEmpty()) ?
            "" : String.format("%s/%s",
                App.getStaticDomain(),
                o.sAvatar
            );
    }

    private String getBg(UICollection.User user) {
        // Offline users always get the grey background whatever their photo says, so online and
        // offline finals get different names and are cached apart.
        return (!user.online) ? this.color_status_offline : user.photo.Get_str("bg", this.color_status_offline);
    }

    /**
     * Joins the non-empty parts with underscores in a fixed order (bg, type, colour, size,
     * coefficient, original), dropping # and turning - and . into _; zero or negative numbers are
     * left out. Example: "a.png", "#4aa3df", "x-y", "#ff00ff", 0, 0 give 4aa3df_x_y_ff00ff_a.png.
     */
    private String getName(String originalFileName, String bg, String type, String colorType, int size, double coefficient) {
        StringBuilder builder = new StringBuilder();

        if (!bg.isEmpty()) {
            builder.append(bg.replace("#", ""));
        }

        if (!type.isEmpty()) {
            if (builder.length() > 0) {
                builder.append("_");
            }

            builder.append(type.replace("-", "_"));
        }

        if (!colorType.isEmpty()) {
            if (builder.length() > 0) {
                builder.append("_");
            }

            builder.append(colorType.replace("#", ""));
        }

        if (size > 0) {
            if (builder.length() > 0) {
                builder.append("_");
            }

            builder.append(String.valueOf(size));
        }

        if (coefficient > 0) {
            if (builder.length() > 0) {
                builder.append("_");
            }

            // String.valueOf(1.2) is "1.2", which is written as 1_2.
            builder.append(String.valueOf(coefficient).replace(".", "_"));
        }

        if (!originalFileName.isEmpty()) {
            if (builder.length() > 0) {
                builder.append("_");
            }

            builder.append(originalFileName);
        }

        return builder.toString();
    }

    /**
     * Final avatar as template plus badge; null when the original photo is not available, which
     * tells the Generator to queue a download.
     */
    private Bitmap getFinal(String originalFileName, String bg, String type, String colorType) {
        String fName = getName(originalFileName, bg, type, colorType,0, 0);
        Bitmap bitmap = this.getCache(fName);

        if (bitmap != null) {
            return bitmap;
        }

        int typeSize = this.getTypeSize(originalFileName, type);

        if (typeSize == 0) {
            return null;
        }

        Bitmap templ = this.getTemplate(
            originalFileName, bg,
            typeSize, this.getCoefficientForTypeArea(type)
        );

        if (templ == null) {
            return null;
        }

        // The icon's top-left corner is placed one radius before the notch centre, so the icon is
        // centred in the notch. Example: width 200 and typeSize 58 give typeRadius 29, x = 171, and the
        // icon covers (142, 142) to (200, 200).
        float typeRadius = Math.round(typeSize * 0.5);
        float x     = templ.getWidth() - typeRadius;
        float y     = templ.getHeight() - typeRadius;

        Bitmap outputBitmap = Bitmap.createBitmap(templ.getWidth(), templ.getHeight(), templ.getConfig());
        Canvas canvas = new Canvas(outputBitmap);

        canvas.drawBitmap(templ, 0, 0, null);
        // getType renders and saves the badge glyph on first use and serves it from cache
        // afterwards.
        canvas.drawBitmap(this.getType(type, colorType, typeSize), x - typeRadius, y - typeRadius, null);

        this.setCache(fName, outputBitmap);

        return outputBitmap;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    private void setImage(ImageView imageView, Bitmap bitmap) {
            // Touches a view, so only the UI thread may call it.
            imageView.setImageBitmap(bitmap);
    }

    /**
     * Shows any cached bitmap at once; if that was only the placeholder or nothing, queues a
     * render request carrying the cache result and starts the Generator if it is idle.
     */
    private void set(UICollection.User user, ImageView imageView) {
        Struct cache = this.getCache(user);

        if (null != cache) {
            this.setImage(imageView, cache.bitmap);
            if (!cache.bGenerate) {
                return;
            }
        }

        // Adding the request and checking isWork share the lock that the Generator holds when it
        // finds the queue empty and clears its flag.
        synchronized (this.poolAvatars) {
            this.poolAvatars.add(new Struct(user, imageView, cache));

            if (!this.generator.isWork) {
                this.es.submit(this.generator);
            }
        }
    }

    private void set(UICollection.Operator operator, ImageView imageView) {
        Struct cache = this.getCache(operator);

        if (null != cache) {
            this.setImage(imageView, cache.bitmap);
            if (!cache.bGenerate) {
                return;
            }
        }

        synchronized (this.poolAvatars) {
            this.poolAvatars.add(new Struct(operator, imageView, cache));

            if (!this.generator.isWork) {
                this.es.submit(this.generator);
            }
        }
    }

    /**
     * Same flow with a menu item as the target.
     */
    private void set(UICollection.Operator operator, MenuItem menuItem) {
        Struct cache = this.getCache(operator);

        if (null != cache) {
            menuItem.setIcon(new BitmapDrawable(App.applicationContext.getResources(), cache.bitmap));
            if (!cache.bGenerate) {
                return;
            }
        }

        synchronized (this.poolAvatars) {
            this.poolAvatars.add(new Struct(operator, menuItem, cache));

            if (!this.generator.isWork) {
                this.es.submit(this.generator);
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    public static void Clear() {
        getInstance().clear();
    }

    public static int Size() {
        return getInstance().size();
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    private void download(Struct st) {
        // Queues a request for the ImageLoader and starts it when idle, under the queue lock as in
        // set.
        synchronized (this.poolDownloads) {
            this.poolDownloads.add(st);

            if (!this.dowloader.isWork) {
                this.es.submit(this.dowloader);
            }
        }
    }

    /**
     * Streams the URL into file p in 1 KB chunks and returns true only after the whole body is
     * written; on failure a partly written file is deleted, so a half photo is never later read as
     * the original.
     */
    private boolean download(String u, String p) {
        int count;
        InputStream input = null;
        OutputStream output = null;
        boolean ok = false;

        try {
            URL url = new URL(u);
            URLConnection connection;

            // With ADD_CERT set, HTTPS connections use the socket factory of the app's own SSL
            // context.
            if (BuildVars.ADD_CERT && u.contains("https://")) {
                HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();

                urlConnection.setSSLSocketFactory(Connection.getSSLContext(App.applicationContext).getSocketFactory());
                urlConnection.connect();
                connection = urlConnection;
            }
            else {
                connection = url.openConnection();
                connection.connect();
            }

            input = new BufferedInputStream(connection.getInputStream(), 8192);

            output = new FileOutputStream(p);

            byte data[] = new byte[1024];

            while ((count = input.read(data)) != -1) {
                output.write(data, 0, count);
            }

            output.flush();
            output.close();
            input.close();

            ok = true;
            return true;
        }
        catch (Exception ex) {
            FileLog.e("Error: ", ex.getMessage());
            return false;
        }
        finally {
            if (output != null) { try { output.close(); } catch (IOException e) { e.printStackTrace(); } }
            if (input != null) { try { input.close(); } catch (IOException e) { e.printStackTrace(); } }
            // ok stays false on every exception path; a non-null output means the file was
            // created.
            if (!ok && output != null) { new File(p).delete(); }
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    private class ImageLoader implements Runnable {
        boolean isWork = false;

        /**
         * Pops the oldest request; clearing isWork in the same locked block as the empty check
         * lets download() restart the worker for anything queued afterwards.
         */
        private Struct getStruct() {
            synchronized (poolDownloads) {
                if (poolDownloads.size() == 0) {
                    this.isWork = false;
                    return null;
                }

                Struct st = poolDownloads.get(0);
                poolDownloads.remove(0);

                return st;
            }
        }

        @Override
        public void run() {
            this.isWork = true;

            while (true) {
                final Struct uiCur = this.getStruct();
                if (uiCur == null) {
                    break;
                }

                String u, n;

                // Resolves URL and local name exactly as the Generator does, so the file lands
                // under the name getOriginal looks for.
                if (uiCur.user != null) {
                    u = getUrl(uiCur.user);
                    n = getOriginalFileName(uiCur.user);
                }
                else if (uiCur.operator != null) {
                    u = getUrl(uiCur.operator);
                    n = getOriginalFileName(uiCur.operator);
                }
                else {
                    continue;
                }

                File target = getFile(n);
                if (target == null) {
                    continue;
                }

                String p = target.getPath();

                // An already-fetched URL skips the network but still goes on to the redraw step.
                if (!isDownloaded(u)) {
                    if (!download(u, p)) {
                        continue;
                    }
                }

                setDownloaded(u);

                // Only requests queued by the Generator carry a final name, and the target is
                // redrawn only if it still waits for that exact name.
                if (!uiCur.finalFileName.isEmpty()) {
                    if (uiCur.view != null && Avatar.this.isNeedView(uiCur.view.hashCode(), uiCur.finalFileName)) {
                        Avatar.this.wasViewed(uiCur.view.hashCode());

                        if (uiCur.user != null) {
                            AndroidUtilities.runOnUIThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Re-enters set on the UI thread; with the photo now on disk,
                                    // the Generator builds the real final instead of the
                                    // placeholder.
                                    Avatar.this.set(uiCur.user, uiCur.view);
                                }
                            });
                        }
                        else if (uiCur.operator != null) {
                            AndroidUtilities.runOnUIThread(new Runnable() {
                                @Override
                                public void run() {
                                    Avatar.this.set(uiCur.operator, uiCur.view);
                                }
                            });
                        }
                    }
                    else if (uiCur.menuItem != null && Avatar.this.isNeedView(uiCur.menuItem.hashCode(), uiCur.finalFileName)) {
                        // Menu items are only ever queued for operators, so operator is the one to
                        // pass here.
                        Avatar.this.wasViewed(uiCur.menuItem.hashCode());

                        AndroidUtilities.runOnUIThread(new Runnable() {
                            @Override
                            public void run() {
                                Avatar.this.set(uiCur.operator, uiCur.menuItem);
                            }
                        });
                    }
                }
            }

        }
    }

    /**
     * Drains the render queue on a worker thread, collects one bitmap per target, and posts them
     * to the UI thread in a single batch once the queue is empty.
     */
    private class Generator implements Runnable {
        boolean isWork = false;
        /**
         * Results keyed by target hashCode; a later request for the same target overwrites an
         * earlier one, so only the newest picture is applied.
         */
        final SparseArray<Struct> show = new SparseArray<>();

        private Struct getStruct() {
            synchronized (poolAvatars) {
                if (poolAvatars.size() == 0) {
                    this.isWork = false;
                    return null;
                }

                Struct st = poolAvatars.get(0);
                poolAvatars.remove(0);

                return st;
            }
        }

        @Override
        public void run() {
            this.isWork = true;

            while (true) {
                Struct st = this.getStruct();
                if (st == null) {
                    break;
                }

                Bitmap bitmap;
                Messenger messenger;

                String bg, originalFileName;

                if (st.user != null) {
                    messenger = getType(st.user);
                    bg        = getBg(st.user);
                    originalFileName = getOriginalFileName(st.user);
                }
                else if (st.operator != null) {
                    // Operators get the solid circle badge in their status colour and the fixed
                    // operator background.
                    messenger = new Messenger(
                        FontAwersome5SolidIcons.fa_solid_circle.key(),
                        Avatar.this.getTypeColor(Avatar.this.getStatus(st.operator))
                    );

                    bg               = Avatar.this.def_bg_oper;
                    originalFileName = getOriginalFileName(st.operator);
                }
                else {
                    continue;
                }

                // A real photo name: try the final image, and if the photo is missing, record
                // which final the target now waits for and queue the download.
                if (!originalFileName.isEmpty() && !originalFileName.equals(Avatar.this.def_original_file_name)) {
                    bitmap = getFinal(originalFileName, bg, messenger.iconClass, messenger.color);

                    if (bitmap == null) {
                        String name = getName(originalFileName, bg, messenger.iconClass, messenger.color,0, 0);

                        if (st.view != null) {
                            Avatar.this.needView(st.view.hashCode(), name);
                        }
                        else if (st.menuItem != null) {
                            Avatar.this.needView(st.menuItem.hashCode(), name);
                        }

                        st.finalFileName = name;

                        download(st);

                        // show the default avatar until the original is downloaded
                        bitmap = getFinal(Avatar.this.def_original_file_name, bg, messenger.iconClass, messenger.color);
                    }
                }
                else if (st.cache == null) {
                    // No photo and nothing shown yet, so the default-photo final is rendered.
                    bitmap = getFinal(Avatar.this.def_original_file_name, bg, messenger.iconClass, messenger.color);
                }
                else {
                    // No photo, but the placeholder is already shown from cache, so there is
                    // nothing new to apply.
                    bitmap = null;
                }

                if (bitmap == null) {
                    continue;
                }

                if (st.view != null) {
                    show.put(st.view.hashCode(), new Struct(st.view, bitmap));
                }
                else if (st.menuItem != null) {
                    show.put(st.menuItem.hashCode(), new Struct(st.menuItem, bitmap));
                }
            }

            // Posted once per run, after the queue is empty; the map is cleared on the UI thread
            // after it has been applied.
            AndroidUtilities.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    for (int i = 0; i < show.size(); i++) {
                        int hashCode = show.keyAt(i);
                        Struct s = show.get(hashCode);

                        if (s != null) {
                            if (s.view != null) {
                                setImage(s.view, s.bitmap);
                            }
                            else if (s.menuItem != null) {
                                s.menuItem.setIcon(new BitmapDrawable(App.applicationContext.getResources(), s.bitmap));
                            }
                        }
                    }

                    show.clear();
                }
            });
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    private class Struct {
        /**
         * One holder for three roles: a request (user or operator with a target), a ready result
         * (target with bitmap) or a cache hit (bitmap with bGenerate); only these field
         * combinations are set by the constructors.
         */
        public UICollection.User user;
        public ImageView  view;
        private Bitmap bitmap;
        /**
         * Starts empty and is set only when the Generator queues a download for this request.
         */
        private String finalFileName;
        private UICollection.Operator operator;
        private MenuItem menuItem;
        /**
         * False only for a cache hit that already is the exact final image, in which case set
         * stops there.
         */
        private boolean bGenerate;
        /**
         * The cache hit found before queuing; the Generator uses its absence to decide whether the
         * placeholder still needs drawing.
         */
        private Struct cache;

        private void init(
            UICollection.User u,
            ImageView i,
            Bitmap b,
            UICollection.Operator o,
            MenuItem m,
            boolean bG,
            Struct cach
        )
        {
            this.user         = u;
            this.view         = i;
            this.bitmap       = b;
            this.finalFileName = "";
            this.operator     = o;
            this.menuItem     = m;
            this.bGenerate    = bG;
            this.cache        = cach;
        }

        private Struct(UICollection.User user, ImageView imageView, Struct cache) {
            this.init(user, imageView, null, null, null, true, cache);
        }

        private Struct(UICollection.Operator operator, ImageView imageView, Struct cache) {
            this.init(null, imageView, null, operator, null, true, cache);
        }

        private Struct(UICollection.Operator operator, MenuItem menuItem, Struct cache) {
            this.init(null, null, null, operator, menuItem, true, cache);
        }

        private Struct(ImageView imageView, Bitmap bitmap) {
            this.init(null, imageView, bitmap, null, null, true, null);
        }

        private Struct(MenuItem menuItem, Bitmap bitmap) {
            this.init(null, null, bitmap, null, menuItem, true, null);
        }

        /**
         * Cache-hit form, the only constructor that lets bGenerate be false.
         */
        private Struct(Bitmap bitmap, boolean bGenerate) {
            this.init(null, null, bitmap, null, null, bGenerate, null);
        }
    }
}
