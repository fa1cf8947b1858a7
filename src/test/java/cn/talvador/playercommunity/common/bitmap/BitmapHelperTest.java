package cn.talvador.playercommunity.common.bitmap;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.jalvirix.shuanglu.AppTestBase;
import com.jalvirix.shuanglu.R;
import com.jalvirix.shuanglu.activity.WaitActivity;
import com.jalvirix.stub.ApiServer;
import com.sun.net.httpserver.HttpServer;

import cn.talvador.playercommunity.legacy.lib.util.DownloadHelper;
import cn.talvador.playercommunity.lib.cache.bitmap.BitmapManager;
import cn.talvador.playercommunity.lib.cache.bitmap.Size;
import cn.talvador.playercommunity.lib.http.Http;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class BitmapHelperTest extends AppTestBase {

    /**
     * Every view is 40 by 40, the same Size the memory cache is queried with below.
     */
    private ImageView imageView(Activity act) {
        ImageView iv = new ImageView(act);
        iv.setLayoutParams(new ViewGroup.LayoutParams(40, 40));
        return iv;
    }

    /**
     * Returns the displayed bitmap unless it is the bg placeholder, so null means the real picture
     * has not arrived.
     */
    private static Bitmap shown(ImageView iv) {
        Drawable d = iv.getDrawable();
        return d instanceof BitmapDrawable && shadowOf(d).getCreatedFromResId() != R.drawable.bg ? ((BitmapDrawable) d).getBitmap() : null;
    }

    @Test
    public void picturesLoadOverHttpThenFromMemoryThenFromDisk() throws Exception {
        Activity act = start(WaitActivity.class, null);
        final String url = "http://127.0.0.1:" + server.getPort() + ApiServer.API + "client/viewPic?path=pic/b1.png";
        BitmapManager bitmaps = BitmapHelper.getBitmapManager();
        final ImageView first = imageView(act);
        BitmapHelper.display(first, url, R.drawable.bg);
        // The placeholder is shown at once, before any download finishes.
        assertEquals(R.drawable.bg, shadowOf(first.getDrawable()).getCreatedFromResId());
        waitFor(() -> shown(first) != null);
        assertEquals(64, shown(first).getWidth());

        ImageView second = imageView(act);
        BitmapHelper.display(second, url, R.drawable.bg);
        // The second view gets the same Bitmap object, not a new copy, so it came from memory.
        assertSame(shown(first), shown(second));
        assertSame(shown(first), bitmaps.getFromMemoryCache(url, new Size(40, 40)));

        // with the server gone and memory cleared the picture still comes from the disk cache
        server.stop();
        // With the server stopped and memory emptied, both the callback request and the third view
        // can only be served from disk.
        bitmaps.clearMemoryCache();
        final List<Bitmap> got = new ArrayList<>();
        bitmaps.get(url, got::add);
        final ImageView third = imageView(act);
        BitmapHelper.display(third, url, R.drawable.bg);
        waitFor(() -> got.size() == 1 && shown(third) != null);
        assertEquals(64, got.get(0).getWidth());

        // A URL never cached, with no server to fetch from, yields a null callback.
        bitmaps.get(url + "x", got::add);
        waitFor(() -> got.size() == 2);
        assertNull(got.get(1));
    }

    /** A download whose first answer fails is tried again into the same stream. */
    @Test
    public void failedDownloadIsRetried() throws Exception {
        final byte[] body = {1, 2, 3};
        final AtomicInteger asked = new AtomicInteger();
        HttpServer host = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        host.createContext("/", ex -> {
            // The first request answers 500 with no body and later ones answer 200 with the three
            // bytes, so success needs a second attempt.
            boolean first = asked.incrementAndGet() == 1;
            ex.sendResponseHeaders(first ? 500 : 200, first ? -1 : body.length);
            if (!first) ex.getResponseBody().write(body);
            ex.close();
        });
        host.start();
        File saved = new File(app.getCacheDir(), "retried");
        try {
            assertTrue(DownloadHelper.downloadFile("http://127.0.0.1:" + host.getAddress().getPort() + "/p.png", new FileOutputStream(saved), 2));
        } finally {
            host.stop(0);
        }
        // The file holds just the three bytes, so the failed attempt wrote nothing into the
        // stream.
        assertArrayEquals(body, Files.readAllBytes(saved.toPath()));
    }

    /** A proxy set after the shared client is first used is the one later downloads go through. */
    @Test
    public void proxySetAfterFirstUseIsUsed() {
        // Builds the shared client first, so the proxy is set only after the client is in use.
        Http.getOkHttpClient();
        Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", server.getPort()));
        Http.setProxy(proxy);
        try {
            assertEquals(proxy, Http.getOkHttpClient().proxy());
        } finally {
            Http.setProxy(null);
        }
    }
}
