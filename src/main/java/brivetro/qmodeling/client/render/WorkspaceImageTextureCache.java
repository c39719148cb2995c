/*
 * Turns http or https image URLs into registered client textures that a renderer can poll every
 * frame. request normalizes the URL, looks up or creates a per-URL entry in a concurrent map, and
 * on the first call (or after a failure, once the retry delay has passed) downloads the bytes on a
 * background executor. The decoded result is applied on the client thread through
 * Minecraft.execute, which registers a DynamicTexture under an id derived from the URL's hash.
 * GIFs are composited into complete frames in ABGR order up front, and each later request call
 * advances the frame clock and re-uploads the current frame. Until a texture exists, callers get
 * the missing-texture location with ready set to false.
 */
package brivetro.qmodeling.client.render;

import com.mojang.blaze3d.platform.NativeImage;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.MissingTextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;

import org.w3c.dom.NodeList;

public final class WorkspaceImageTextureCache {
    /**
     * Keyed by normalized URL. No shown code removes entries, so each distinct URL keeps its
     * texture and any decoded GIF frames for the life of the class.
     */
    private static final Map<String, CacheEntry> CACHE = new ConcurrentHashMap<>();
    /**
     * Minimum wait after a failed attempt before request starts another download of the same URL.
     */
    private static final long RETRY_DELAY_MS = 5_000L;
    /**
     * Floor for every frame delay, so a GIF frame with a zero delay still shows for 20 ms and a
     * zero-delay animation cannot spin the catch-up loop in tickAnimatedTexture.
     */
    private static final long MIN_FRAME_DELAY_MS = 20L;

    private WorkspaceImageTextureCache() {
    }

    /**
     * Meant to be called repeatedly, since each call may start a load and advance an animation.
     * Width and height are clamped to at least 1. A null, blank, unparseable or non-http(s) URL
     * gets the missing texture at 1x1 with ready false, and no cache entry is created for it.
     */
    public static ImageTextureState request(String rawUrl) {
        String normalizedUrl = normalizeUrl(rawUrl);
        if (normalizedUrl == null) {
            return new ImageTextureState(MissingTextureAtlasSprite.getLocation(), 1, 1, false);
        }

        // computeIfAbsent makes concurrent first requests for the same URL share one entry.
        CacheEntry entry = CACHE.computeIfAbsent(normalizedUrl, ignored -> new CacheEntry());
        maybeStartLoad(normalizedUrl, entry);
        // Animation advances only during request calls. If a URL is not requested for a while, its
        // clock stands still and the next call catches up.
        tickAnimatedTexture(entry);
        ResourceLocation texture = entry.texture != null ? entry.texture : MissingTextureAtlasSprite.getLocation();
        return new ImageTextureState(texture, Math.max(1, entry.width), Math.max(1, entry.height), entry.texture != null);
    }

    /**
     * Starts a download unless one is in flight, a texture already exists, or the last failure is
     * under RETRY_DELAY_MS old. Example: a failure at t=10000 blocks a request at 13000 (3000 <
     * 5000), but a request at 15000 retries.
     */
    private static void maybeStartLoad(String url, CacheEntry entry) {
        long now = System.currentTimeMillis();
        if (entry.loading) {
            return;
        }
        if (entry.texture != null) {
            return;
        }
        if (entry.failed && now - entry.lastAttemptMs < RETRY_DELAY_MS) {
            return;
        }

        // Set before submitting, so later calls on this entry return at the first guard until
        // applyDownloadResult clears it.
        entry.loading = true;
        entry.lastAttemptMs = now;

        // download catches its own exceptions and returns a failed result instead, so the callback
        // mainly forwards the result to the client thread, where texture registration happens.
        CompletableFuture.supplyAsync(() -> download(url), Util.backgroundExecutor()).whenComplete((result, error) -> {
            Minecraft minecraft = Minecraft.getInstance();
            // Without a client instance the entry is marked failed, so the retry delay governs the
            // next attempt.
            if (minecraft == null) {
                entry.loading = false;
                entry.failed = true;
                return;
            }
            minecraft.execute(() -> applyDownloadResult(url, entry, result, error));
        });
    }

    /**
     * Steps the frame index by wall-clock time, possibly several frames at once, then uploads only
     * the frame it lands on. Static images and single-frame GIFs have no animation work.
     */
    private static void tickAnimatedTexture(CacheEntry entry) {
        AnimatedData animated = entry.animatedData;
        DynamicTexture dynamicTexture = entry.dynamicTexture;
        if (animated == null || dynamicTexture == null || animated.framesAbgr.length <= 1) {
            return;
        }

        long now = System.currentTimeMillis();
        if (now < animated.nextFrameAtMs) {
            return;
        }

        boolean changed = false;
        // Example: delays of 100 ms, frame 0, nextFrameAtMs 1000, now 1250. Steps go to frame 1
        // (next 1100), frame 0 (next 1200), then frame 1 (next 1300), and stop, so frame 1 is
        // uploaded once.
        while (now >= animated.nextFrameAtMs) {
            animated.frameIndex = (animated.frameIndex + 1) % animated.framesAbgr.length;
            long delay = Math.max(MIN_FRAME_DELAY_MS, animated.frameDelayMs[animated.frameIndex]);
            animated.nextFrameAtMs += delay;
            changed = true;
            // Example: now 120000 and the schedule at 1000. After one step it sits at 1100, which
            // is below 60000, so it jumps to now plus that frame's delay.
            if (animated.nextFrameAtMs < now - 60_000L) {
                // Far behind: resync instead of stepping through every missed frame.
                animated.nextFrameAtMs = now + delay;
                break;
            }
        }

        if (!changed) {
            return;
        }
        // Uses the entry's size, which matches the canvas size the frames were built at.
        uploadFrame(dynamicTexture, animated.framesAbgr[animated.frameIndex], entry.width, entry.height);
    }

    /**
     * Runs on the background executor. Any exception, non-2xx status, non-image content type or
     * empty body yields the failed result. A missing content type is let through to the decoders.
     * When isGif matches, GIF decoding is tried first, and if it fails the same bytes fall through
     * to NativeImage.read.
     */
    private static DownloadResult download(String url) {
        HttpURLConnection connection = null;
        try {
            URI uri = URI.create(url);
            connection = (HttpURLConnection) uri.toURL().openConnection();
            connection.setRequestMethod("GET");
            // Connect timeout of 4.5 s and read timeout of 6 s bound how long a background thread
            // can be held by one URL.
            connection.setConnectTimeout(4_500);
            connection.setReadTimeout(6_000);
            connection.setInstanceFollowRedirects(true);
            connection.setRequestProperty("User-Agent", "qModeling-Image/1.0");
            connection.connect();

            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                return DownloadResult.failed();
            }

            String contentType = connection.getContentType();
            if (contentType != null && !contentType.toLowerCase(Locale.ROOT).startsWith("image/")) {
                return DownloadResult.failed();
            }

            byte[] bytes;
            try (InputStream stream = connection.getInputStream()) {
                bytes = stream.readAllBytes();
            }
            if (bytes.length == 0) {
                return DownloadResult.failed();
            }

            if (isGif(url, contentType, bytes)) {
                DownloadResult gif = decodeGif(bytes);
                if (gif.ok) {
                    return gif;
                }
            }

            try (InputStream stream = new ByteArrayInputStream(bytes)) {
                NativeImage image = NativeImage.read(stream);
                if (image == null || image.getWidth() <= 0 || image.getHeight() <= 0) {
                    return DownloadResult.failed();
                }
                return DownloadResult.successStatic(image);
            }
        } catch (Exception ignored) {
            return DownloadResult.failed();
        } finally {
            // Runs on every path, including the early returns, so the connection is released
            // either way.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Any one of three checks makes a GIF: a content type containing "gif", ".gif" anywhere in the
     * URL (query included), or a GIF87a or GIF89a header. A false match only costs one failed
     * decodeGif attempt before the static fallback.
     */
    private static boolean isGif(String url, String contentType, byte[] bytes) {
        if (contentType != null && contentType.toLowerCase(Locale.ROOT).contains("gif")) {
            return true;
        }
        if (url.toLowerCase(Locale.ROOT).contains(".gif")) {
            return true;
        }
        if (bytes.length >= 6) {
            String magic = new String(bytes, 0, 6, StandardCharsets.US_ASCII);
            return "GIF87a".equals(magic) || "GIF89a".equals(magic);
        }
        return false;
    }

    /**
     * Replays the GIF onto one persistent ARGB canvas and stores a full copy of the canvas after
     * each frame, so uploadFrame can copy a stored frame directly with no compositing at render
     * time. Memory grows as width x height ints per frame: 200x200 with 50 frames is 2,000,000
     * ints.
     */
    private static DownloadResult decodeGif(byte[] bytes) {
        try (ImageInputStream imageInput = ImageIO.createImageInputStream(new ByteArrayInputStream(bytes))) {
            if (imageInput == null) {
                return DownloadResult.failed();
            }

            Iterator<ImageReader> readers = ImageIO.getImageReadersByFormatName("gif");
            if (!readers.hasNext()) {
                return DownloadResult.failed();
            }
            ImageReader reader = readers.next();
            try {
                reader.setInput(imageInput, false, false);
                int frameCount = resolveGifFrameCount(reader);
                if (frameCount <= 0) {
                    return DownloadResult.failed();
                }

                // Logical screen size from the stream metadata, or -1 if absent. In that case the
                // first decoded frame's descriptor size sets the canvas.
                int[] canvasSize = resolveGifCanvasSize(reader);
                int canvasWidth = canvasSize[0];
                int canvasHeight = canvasSize[1];

                BufferedImage canvas = null;
                List<int[]> frames = new ArrayList<>();
                List<Integer> delays = new ArrayList<>();

                // A read error ends decoding and keeps the frames gathered so far. A null frame is
                // skipped and adds no delay.
                for (int i = 0; i < frameCount; i++) {
                    BufferedImage frame;
                    try {
                        frame = reader.read(i);
                    } catch (Exception end) {
                        break;
                    }
                    if (frame == null) {
                        continue;
                    }

                    GifFrameInfo info = resolveGifFrameInfo(reader, i, frame);
                    if (canvas == null) {
                        if (canvasWidth <= 0 || canvasHeight <= 0) {
                            canvasWidth = Math.max(1, info.width);
                            canvasHeight = Math.max(1, info.height);
                        }
                        canvas = new BufferedImage(canvasWidth, canvasHeight, BufferedImage.TYPE_INT_ARGB);
                    }

                    // Copied before drawing so restoreToPrevious can roll the canvas back to its
                    // state before this frame.
                    BufferedImage beforeFrame = deepCopy(canvas);
                    Graphics2D graphics = canvas.createGraphics();
                    // SrcOver keeps the frame's transparent pixels from erasing what earlier
                    // frames drew.
                    graphics.setComposite(AlphaComposite.SrcOver);
                    graphics.drawImage(frame, info.left, info.top, null);
                    graphics.dispose();

                    // Captured after drawing but before disposal, so disposal affects only the
                    // canvas the next frame starts from.
                    frames.add(toAbgrPixels(canvas));
                    delays.add((int) Math.max(MIN_FRAME_DELAY_MS, info.delayMs));

                    // restoreToBackgroundColor clears only this frame's rectangle to transparent.
                    // Values such as none or doNotDispose leave the canvas as drawn.
                    if ("restoreToBackgroundColor".equalsIgnoreCase(info.disposalMethod)) {
                        Graphics2D clear = canvas.createGraphics();
                        clear.setComposite(AlphaComposite.Clear);
                        clear.fillRect(info.left, info.top, Math.max(1, info.width), Math.max(1, info.height));
                        clear.dispose();
                    } else if ("restoreToPrevious".equalsIgnoreCase(info.disposalMethod)) {
                        canvas = beforeFrame;
                    }
                }

                if (frames.isEmpty() || canvas == null) {
                    return DownloadResult.failed();
                }

                int[][] framePixels = frames.toArray(new int[0][]);
                int[] frameDelays = new int[delays.size()];
                for (int i = 0; i < delays.size(); i++) {
                    frameDelays[i] = delays.get(i);
                }
                // Size comes from the canvas, which is created once at the first frame, so every
                // stored frame has these dimensions.
                return DownloadResult.successAnimated(canvas.getWidth(), canvas.getHeight(), framePixels, frameDelays);
            } finally {
                reader.dispose();
            }
        } catch (Exception ignored) {
            return DownloadResult.failed();
        }
    }

    /**
     * getNumImages(true) may scan the whole stream. If it throws, frames are counted by probing
     * getWidth with rising indexes until one throws, and 0 means even the first frame failed.
     */
    private static int resolveGifFrameCount(ImageReader reader) {
        try {
            return reader.getNumImages(true);
        } catch (Exception ignored) {
            int count = 0;
            try {
                for (;;) {
                    reader.getWidth(count);
                    count++;
                }
            } catch (Exception end) {
                return count;
            }
        }
    }

    /**
     * Reads LogicalScreenDescriptor from the GIF stream metadata tree. A missing or non-numeric
     * attribute, or any exception, leaves -1.
     */
    private static int[] resolveGifCanvasSize(ImageReader reader) {
        int width = -1;
        int height = -1;
        try {
            IIOMetadata metadata = reader.getStreamMetadata();
            if (metadata != null) {
                IIOMetadataNode root = (IIOMetadataNode) metadata.getAsTree("javax_imageio_gif_stream_1.0");
                NodeList nodes = root.getElementsByTagName("LogicalScreenDescriptor");
                if (nodes.getLength() > 0 && nodes.item(0) instanceof IIOMetadataNode descriptor) {
                    width = parseInt(descriptor.getAttribute("logicalScreenWidth"), -1);
                    height = parseInt(descriptor.getAttribute("logicalScreenHeight"), -1);
                }
            }
        } catch (Exception ignored) {
        }
        return new int[] {Math.max(-1, width), Math.max(-1, height)};
    }

    /**
     * Starts from origin 0,0, the decoded frame's own size, 100 ms and "none", and replaces each
     * with the metadata value when it is present and parseable.
     */
    private static GifFrameInfo resolveGifFrameInfo(ImageReader reader, int frameIndex, BufferedImage frame) {
        int left = 0;
        int top = 0;
        int width = Math.max(1, frame.getWidth());
        int height = Math.max(1, frame.getHeight());
        long delayMs = 100L;
        String disposal = "none";
        try {
            IIOMetadata metadata = reader.getImageMetadata(frameIndex);
            if (metadata == null) {
                return new GifFrameInfo(left, top, width, height, delayMs, disposal);
            }
            IIOMetadataNode root = (IIOMetadataNode) metadata.getAsTree("javax_imageio_gif_image_1.0");

            NodeList descriptors = root.getElementsByTagName("ImageDescriptor");
            if (descriptors.getLength() > 0 && descriptors.item(0) instanceof IIOMetadataNode descriptor) {
                left = parseInt(descriptor.getAttribute("imageLeftPosition"), 0);
                top = parseInt(descriptor.getAttribute("imageTopPosition"), 0);
                width = Math.max(1, parseInt(descriptor.getAttribute("imageWidth"), width));
                height = Math.max(1, parseInt(descriptor.getAttribute("imageHeight"), height));
            }

            NodeList controls = root.getElementsByTagName("GraphicControlExtension");
            if (controls.getLength() > 0 && controls.item(0) instanceof IIOMetadataNode control) {
                disposal = control.getAttribute("disposalMethod");
                // Example: delayTime 7 gives 70 ms, 1 gives 10 ms raised to 20 ms, and a missing
                // value defaults to 10, giving 100 ms.
                int delayTime = parseInt(control.getAttribute("delayTime"), 10); // 1/100s
                delayMs = Math.max(MIN_FRAME_DELAY_MS, delayTime * 10L);
            }
        } catch (Exception ignored) {
        }
        return new GifFrameInfo(left, top, width, height, delayMs, disposal);
    }

    /**
     * Draws onto a new TYPE_INT_ARGB image, so the copy and the source have separate pixel
     * storage.
     */
    private static BufferedImage deepCopy(BufferedImage source) {
        BufferedImage copy = new BufferedImage(source.getWidth(), source.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = copy.createGraphics();
        graphics.drawImage(source, 0, 0, null);
        graphics.dispose();
        return copy;
    }

    /**
     * getRGB returns packed ARGB whatever the image type. Each pixel is then reordered into the
     * layout that setPixelRGBA is given in createNativeImage and uploadFrame.
     */
    private static int[] toAbgrPixels(BufferedImage image) {
        int width = image.getWidth();
        int height = image.getHeight();
        int[] argb = new int[width * height];
        image.getRGB(0, 0, width, height, argb, 0, width);

        int[] abgr = new int[argb.length];
        for (int i = 0; i < argb.length; i++) {
            abgr[i] = argbToAbgr(argb[i]);
        }
        return abgr;
    }

    /**
     * Swaps the red and blue bytes and keeps alpha and green. Example: 0x80FF0010 becomes
     * 0x801000FF.
     */
    private static int argbToAbgr(int argb) {
        int a = (argb >>> 24) & 0xFF;
        int r = (argb >>> 16) & 0xFF;
        int g = (argb >>> 8) & 0xFF;
        int b = argb & 0xFF;
        return (a << 24) | (b << 16) | (g << 8) | r;
    }

    /**
     * Runs on the client thread via execute. Clearing loading first lets maybeStartLoad act again.
     * Failures set failed so the retry delay applies, and success sets texture so no further load
     * starts.
     */
    private static void applyDownloadResult(String url, CacheEntry entry, DownloadResult result, Throwable error) {
        entry.loading = false;
        if (error != null || result == null || !result.ok) {
            entry.failed = true;
            return;
        }

        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null) {
            if (result.staticImage != null) {
                result.staticImage.close();
            }
            entry.failed = true;
            return;
        }

        // Id built from the SHA-1 of the normalized URL, so one URL always maps to one id, and
        // lowercase hex fits resource path rules.
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("qmodeling", "workspace/url/" + sha1(url));
        // Only the first frame is built here. Later frames are written into the same texture by
        // tickAnimatedTexture.
        if (result.animatedFrames != null && result.animatedFrames.length > 0) {
            int width = Math.max(1, result.width);
            int height = Math.max(1, result.height);
            NativeImage firstFrame = createNativeImage(width, height, result.animatedFrames[0]);
            DynamicTexture texture = new DynamicTexture(firstFrame);
            minecraft.getTextureManager().register(id, texture);
            entry.texture = id;
            entry.dynamicTexture = texture;
            entry.width = width;
            entry.height = height;
            // Constructing AnimatedData starts the first frame's timer at this moment.
            entry.animatedData = new AnimatedData(result.animatedFrames, result.animatedFrameDelaysMs);
            entry.failed = false;
            return;
        }

        if (result.staticImage == null) {
            entry.failed = true;
            return;
        }

        // The downloaded NativeImage goes into the DynamicTexture instead of being closed here.
        DynamicTexture texture = new DynamicTexture(result.staticImage);
        minecraft.getTextureManager().register(id, texture);
        entry.texture = id;
        entry.dynamicTexture = texture;
        entry.width = Math.max(1, result.staticImage.getWidth());
        entry.height = Math.max(1, result.staticImage.getHeight());
        entry.animatedData = null;
        entry.failed = false;
    }

    /**
     * Fills row by row with idx equal to y * width + x, and writes 0 (transparent) for any pixel
     * beyond the array's length.
     */
    private static NativeImage createNativeImage(int width, int height, int[] abgrPixels) {
        NativeImage image = new NativeImage(width, height, true);
        int limit = Math.min(abgrPixels.length, width * height);
        int idx = 0;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int color = idx < limit ? abgrPixels[idx] : 0;
                image.setPixelRGBA(x, y, color);
                idx++;
            }
        }
        return image;
    }

    /**
     * Rewrites the texture's existing NativeImage in place and then calls upload. It returns
     * without uploading if the texture holds no pixels. The image is expected to have the size
     * given at creation.
     */
    private static void uploadFrame(DynamicTexture texture, int[] abgrPixels, int width, int height) {
        NativeImage pixels = texture.getPixels();
        if (pixels == null) {
            return;
        }
        int limit = Math.min(abgrPixels.length, width * height);
        int idx = 0;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int color = idx < limit ? abgrPixels[idx] : 0;
                pixels.setPixelRGBA(x, y, color);
                idx++;
            }
        }
        texture.upload();
    }

    /**
     * Null, blank or non-integer text yields the fallback, and surrounding whitespace is trimmed
     * first.
     */
    private static int parseInt(String raw, int fallback) {
        if (raw == null || raw.isBlank()) {
            return fallback;
        }
        try {
            return Integer.parseInt(raw.trim());
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    private static String normalizeUrl(String raw) {
        if (raw == null) {
            return null;
        }
        String value = raw.trim();
        if (value.isEmpty()) {
            return null;
        }
        try {
            URI uri = URI.create(value);
            String scheme = uri.getScheme();
            if (scheme == null) {
                return null;
            }
            String lower = scheme.toLowerCase(Locale.ROOT);
            if (!"http".equals(lower) && !"https".equals(lower)) {
                return null;
            }
            return uri.normalize().toString();
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Produces 40 lowercase hex characters, and a byte below 0x10 gets a leading zero, so 0x0A
     * becomes "0a". If SHA-1 is unavailable, the hex of String.hashCode is used.
     */
    private static String sha1(String value) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            byte[] hash = digest.digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder out = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                int v = b & 0xFF;
                if (v < 0x10) {
                    out.append('0');
                }
                out.append(Integer.toHexString(v));
            }
            return out.toString();
        } catch (NoSuchAlgorithmException ignored) {
            return Integer.toHexString(value.hashCode());
        }
    }

    /**
     * ready is true only when texture is a loaded image. Otherwise texture is the missing-texture
     * location.
     */
    public record ImageTextureState(ResourceLocation texture, int width, int height, boolean ready) {
    }

    /**
     * Written from the download callback and the client thread and read by whichever thread calls
     * request. volatile makes each single write visible to the others.
     */
    private static final class CacheEntry {
        private volatile ResourceLocation texture;
        private volatile DynamicTexture dynamicTexture;
        private volatile int width = 1;
        private volatile int height = 1;
        private volatile AnimatedData animatedData;
        private volatile boolean loading;
        private volatile boolean failed;
        private volatile long lastAttemptMs;
    }

    /**
     * Frame pixels and delays are fixed once built. frameIndex and nextFrameAtMs change only in
     * tickAnimatedTexture.
     */
    private static final class AnimatedData {
        private final int[][] framesAbgr;
        private final int[] frameDelayMs;
        private int frameIndex;
        private long nextFrameAtMs;

        private AnimatedData(int[][] framesAbgr, int[] frameDelayMs) {
            this.framesAbgr = framesAbgr;
            this.frameDelayMs = frameDelayMs;
            this.frameIndex = 0;
            // An empty delay array falls back to 100 ms. Otherwise the first frame's delay,
            // floored at 20 ms, sets when the first step happens.
            long firstDelay = frameDelayMs.length == 0 ? 100L : Math.max(MIN_FRAME_DELAY_MS, frameDelayMs[0]);
            this.nextFrameAtMs = System.currentTimeMillis() + firstDelay;
        }
    }

    /**
     * Frame position and size inside the canvas, delay in milliseconds, and the disposal method
     * name as read from the metadata.
     */
    private record GifFrameInfo(int left, int top, int width, int height, long delayMs, String disposalMethod) {
    }

    /**
     * A successful static result carries staticImage, and an animated one carries frames and
     * delays. Every failure returns the single shared FAILED instance, whose fields are all null
     * or zero.
     */
    private static final class DownloadResult {
        private static final DownloadResult FAILED = new DownloadResult(false, null, null, null, 0, 0);

        private final boolean ok;
        private final NativeImage staticImage;
        private final int[][] animatedFrames;
        private final int[] animatedFrameDelaysMs;
        private final int width;
        private final int height;

        private DownloadResult(
                boolean ok,
                NativeImage staticImage,
                int[][] animatedFrames,
                int[] animatedFrameDelaysMs,
                int width,
                int height
        ) {
            this.ok = ok;
            this.staticImage = staticImage;
            this.animatedFrames = animatedFrames;
            this.animatedFrameDelaysMs = animatedFrameDelaysMs;
            this.width = width;
            this.height = height;
        }

        private static DownloadResult successStatic(NativeImage image) {
            return new DownloadResult(true, image, null, null, image.getWidth(), image.getHeight());
        }

        private static DownloadResult successAnimated(int width, int height, int[][] frames, int[] delays) {
            return new DownloadResult(true, null, frames, delays, width, height);
        }

        private static DownloadResult failed() {
            return FAILED;
        }
    }
}
