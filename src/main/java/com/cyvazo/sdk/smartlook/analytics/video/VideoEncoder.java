/*
 * Builds an MP4 from the numbered JPEG frames in a session's video_images/<index>/ directory.
 * encode loads optional per-frame durations from config_raw.txt and sorts the frames by the number
 * before the first dot. It then hands them to encodeFrames, which draws each scaled frame onto a
 * MediaCodec input surface and writes the encoder output through a MediaMuxer. Presentation times
 * come from the summed frame durations, and the total is written to config_duration.txt. The
 * result goes to the callback as onEncoded or onEncodeFailed. Frame rate and bit rate are static,
 * so all instances share them.
 */
package com.cyvazo.sdk.smartlook.analytics.video;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.support.annotation.NonNull;
import android.view.Surface;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.cyvazo.sdk.smartlook.analytics.overlay.AnalyticsConfigurator;
import com.cyvazo.sdk.smartlook.util.DeviceInfo;
import com.cyvazo.sdk.smartlook.util.FileUtils;

import java.io.File;
import java.io.FileFilter;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public final class VideoEncoder extends VideoTask
{

    /**
     * Default of 2 frames per second; setFrameRate accepts only 2 to 20 and ignores other values.
     */
    private static int frameRate = 2;
    /**
     * Default of 1,000,000 bits per second; setBitRate replaces it only with values above 400,000.
     */
    private static int bitRate = 1000000;
    /**
     * Holds microseconds while computePresentationTime adds to it. When the last frame is written,
     * it becomes milliseconds plus 500.
     */
    private long durationMs;
    private String mimeType;
    private String outputPath;
    private String sessionId;
    private boolean useAnalytics;
    private VideoEncodingCallback callback;
    private int videoIndex;

    private static void setBitRate(int bitRate)
    {
        if (bitRate > 400000)
        {
            VideoEncoder.bitRate = bitRate;
        }
    }

    public static void setFrameRate(int frameRate)
    {
        if (frameRate >= 2 && frameRate <= 20)
        {
            VideoEncoder.frameRate = frameRate;
        }
    }

    private MediaCodecInfo codecInfo;
    /**
     * Entry i gives the gap after frame i. The second written frame and every later one need an
     * entry, and an empty list makes frame 1 throw inside encodeFrames, which reports failure.
     */
    private ArrayList<AnalyticsConfigurator.FrameEntry> frameSettings = new ArrayList<>();

    /**
     * Session id, flag and index are only passed back to the callback and used to build the
     * session paths.
     */
    public VideoEncoder(@NonNull String sessionId, boolean useAnalytics, @NonNull VideoEncodingCallback callback, int videoIndex)
    {
        this.sessionId = sessionId;
        this.useAnalytics = useAnalytics;
        this.callback = callback;
        this.videoIndex = videoIndex;
    }

    @Override
    public final void encode()
    {
        // A missing file yields null and leaves frameSettings empty.
        String rawConfig = FileUtils.readFile(FileUtils.getSessionDir("/video_images/" + videoIndex + "/", sessionId) + "config_raw.txt");
        if (rawConfig != null)
        {
            try
            {
                // A failure here, including an addAll of a null result, is swallowed and
                // frameSettings stays as it was.
                ArrayList<AnalyticsConfigurator.FrameEntry> settingsAsJson = new Gson().fromJson(rawConfig, new TypeToken<ArrayList<AnalyticsConfigurator.FrameEntry>>() {}.getType());
                frameSettings.addAll(settingsAsJson);
                int i = 0;
                for (AnalyticsConfigurator.FrameEntry entry : frameSettings)
                {
                    // for debugging
                    String entryString = " : loaded video setting : " + "" + i + " " + entry.duration;
                    i++;
                }
            }
            catch (Exception ex)
            {
                //eat it
            }
        }

        String path = FileUtils.getSessionDir("/video_images/" + videoIndex + "/", sessionId) + "session_record.mp4";
        File outputFile = new File(path);

        File imageDir = new File(FileUtils.getSessionDir("/video_images/" + videoIndex + "/", sessionId));
        // Only names ending in jpg are kept, so the config text files and the mp4 output in the
        // same directory are left out.
        File[] images = imageDir.listFiles(new FileFilter() {
            @Override
            public final boolean accept(File file)
            {
                return file.getName().endsWith("jpg");
            }
        });

        if (images != null && images.length > 0)
        {
            // Numeric order puts 9.jpg before 10.jpg, which string order would reverse. A name
            // without a leading number throws NumberFormatException out of encode.
            Arrays.sort(images, new Comparator<File>()
            {
                @Override
                public final int compare(File fst, File snd)
                {
                    return compareFiles(fst, snd);
                }

                public final int compareFiles(File fst, File snd)
                {
                    int t = parseIndex(fst.getName()) - parseIndex(snd.getName());
                    // for debugging
                    String fstName = " : t for first file : " + parseIndex(fst.getName());
                    String sndName = " : t for second file : " + parseIndex(snd.getName());
                    // The difference of the two indexes is reduced to -1, 0 or 1.
                    return t > 0 ? 1 : (t == 0 ? 0 : -1);
                }

                private int parseIndex(String filename)
                {
                    // 12.jpg splits on dots to 12, which parses to 12.
                    return Integer.parseInt(filename.split("\\.")[0]);
                }
            });
            outputPath = outputFile.getPath();
            // The duration is half a second per image. With 10 images it is 5.0, and at frame rate
            // 2 desiredFramesCount becomes 11.
            encodeFrames(images, images.length * 0.5F, DeviceInfo.getVideoWidth(), DeviceInfo.getVideoHeight(), outputPath);
        }
        else
        {
            // With no frames, nothing is written and failure is reported.
            callback.onEncodeFailed(sessionId, useAnalytics, videoIndex);
        }
    }

    @SuppressLint("NewApi")
    private void encodeFrames(File[] framePaths, float duration, int outputWidth, int outputHeight, String outputPath)
    {
        int desiredFramesCount = (int) (frameRate * duration) + 1;
        Exception outerException = null;
        boolean muxerStarted = false;
        int videoTrackIndex = -1;

        String codecName = null;
        mimeType = MediaFormat.MIMETYPE_VIDEO_AVC;
        // A null result leaves codecName null, and failure is reported below.
        codecInfo = VideoSupport.findEncoder(MediaCodecList.ALL_CODECS);
        if (codecInfo != null)
        {
            mimeType = MediaFormat.MIMETYPE_VIDEO_AVC;
            codecName = codecInfo.getName();
        }

        if (codecName == null)
        {
            // no suitable encoder available
            callback.onEncodeFailed(sessionId, useAnalytics, videoIndex);
        }
        else
        {
            MediaMuxer muxer = null;
            MediaCodec encoder = null;
            boolean encoderStarted = false;
            Surface inputSurface = null;
            try
            {
                MediaFormat format = MediaFormat.createVideoFormat(mimeType, outputWidth, outputHeight);
                muxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

                encoder = MediaCodec.createByCodecName(codecName);
                format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
                format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
                // The surface color format means frames are drawn on the input surface rather than
                // queued as input buffers.
                format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
                // MediaFormat reads this interval in seconds.
                format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 10);
                encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                // MediaCodec requires the input surface to be created after configure and before
                // start.
                inputSurface = encoder.createInputSurface();
                encoder.start();
                encoderStarted = true;
                // This array is indexed by dequeued buffer numbers and is refreshed when the codec
                // reports that its buffers changed.
                ByteBuffer[] encoderOutputBuffers = encoder.getOutputBuffers();

                boolean outputDone = false;
                MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                // dequeueOutputBuffer takes microseconds, so each poll waits up to 10 ms.
                int timeout = 10000;
                int currentFrame = 0;
                // Only the first frame is drawn before the loop. Each later frame is drawn after
                // the previous one's output is written, so currentFrame counts both written
                // samples and drawn frames.
                Bitmap bitmap = loadScaledBitmap(framePaths[0].getPath(), outputWidth, outputHeight);

                Canvas canvas = inputSurface.lockCanvas(new Rect(0, 0, outputWidth, outputHeight));
                canvas.drawBitmap(bitmap, 0F, 0F, new Paint());
                inputSurface.unlockCanvasAndPost(canvas);

                while (!outputDone)
                {
                    int result;
                    // TRY_AGAIN_LATER just polls again. No end-of-stream is signalled, so the loop
                    // ends only through the frame counts or an exception.
                    if ((result = encoder.dequeueOutputBuffer(bufferInfo, timeout)) != MediaCodec.INFO_TRY_AGAIN_LATER)
                    {
                        if (result == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED)
                        {
                            encoderOutputBuffers = encoder.getOutputBuffers();
                        }
                        else if (result == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED)
                        {
                            // The muxer can be started only once, so a second format change aborts
                            // the encoding.
                            if (muxerStarted)
                            {
                                throwEncodingError("format changed twice");
                            }

                            // The track is added and the muxer started only once the encoder's
                            // output format is known; samples arriving earlier throw below.
                            videoTrackIndex = muxer.addTrack(encoder.getOutputFormat());
                            muxer.start();
                            muxerStarted = true;
                        }
                        else if (result >= 0)
                        {
                            ByteBuffer encodedData = encoderOutputBuffers[result];
                            if (encodedData == null)
                            {
                                throwEncodingError("encoderOutputBuffer " + result + " was null");
                            }

                            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0)
                            {
                                // Zeroing the size keeps codec config data out of the muxer, while
                                // the buffer is still released below.
                                bufferInfo.size = 0;
                            }

                            if (bufferInfo.size != 0)
                            {
                                if (!muxerStarted)
                                {
                                    throwEncodingError("muxer hasn't started");
                                }

                                // The encoder's own timestamp is replaced by one built from the
                                // frame durations.
                                bufferInfo.presentationTimeUs = computePresentationTime(currentFrame);

                                if (videoTrackIndex == -1)
                                {
                                    throwEncodingError("video track not set yet");
                                }

                                // for debugging
                                String muxerText = " : muxer write : " + bufferInfo.presentationTimeUs;
                                muxer.writeSampleData(videoTrackIndex, encodedData, bufferInfo);
                                currentFrame++;

                                if (currentFrame < framePaths.length)
                                {
                                    // for debugging
                                    String addingText = " : adding frame at path : " + framePaths[currentFrame].getPath();
                                    // The next frame is drawn only now that the previous one's
                                    // output has been written.
                                    bitmap = loadScaledBitmap(framePaths[currentFrame].getPath(), outputWidth, outputHeight);
                                    canvas = inputSurface.lockCanvas(new Rect(0, 0, outputWidth, outputHeight));
                                    canvas.drawBitmap(bitmap, 0F, 0F, new Paint());
                                    inputSurface.unlockCanvasAndPost(canvas);
                                }
                                else
                                {
                                    // accumulated microseconds to milliseconds, plus 500 ms
                                    durationMs = durationMs / 1000 + 500;
                                    // Durations of 1000 and 1500 ms for three frames give
                                    // 2,500,000 microseconds, so 2500 + 500 = 3000 is written.
                                    FileUtils.writeFile(String.valueOf(durationMs), FileUtils.getSessionDir("/video_images/" + videoIndex + "/", sessionId) + "config_duration.txt");
                                    outputDone = true;
                                }

                                if (currentFrame == desiredFramesCount)
                                {
                                    outputDone = true;
                                }
                            }

                            // Each dequeued index is handed back so the codec can reuse it; false
                            // means it is not rendered to a surface.
                            encoder.releaseOutputBuffer(result, false);
                        }
                        else
                        {
                            // Any other negative code aborts the encoding.
                            throwEncodingError("unexpected result from encoder.dequeueOutputBuffer: " + result);
                        }
                    }
                }
            }
            catch (Exception e)
            {
                // The first exception is kept; a later stop failure is recorded only when nothing
                // failed before it.
                outerException = e;
            }
            finally
            {
                if (encoder != null)
                {
                    // stop is called only after a successful start, since MediaCodec throws
                    // IllegalStateException from stop in other states; release runs in every case.
                    if (encoderStarted)
                    {
                        try
                        {
                            encoder.stop();
                        }
                        catch (IllegalStateException e)
                        {
                            if (outerException == null)
                            {
                                outerException = e;
                            }
                        }
                    }

                    encoder.release();
                }

                if (muxer != null)
                {
                    if (muxerStarted)
                    {
                        try
                        {
                            // Stopping the muxer finishes the MP4 file; it is only attempted if
                            // the muxer was started.
                            muxer.stop();
                        }
                        catch (IllegalStateException e)
                        {
                            if (outerException == null)
                            {
                                outerException = e;
                            }
                        }
                    }

                    muxer.release();
                }

                // the input surface is released whether or not the encoding succeeded
                if (inputSurface != null)
                {
                    inputSurface.release();
                }
            }

            // Any recorded exception reports failure, even if part of the file was written.
            if (outerException != null)
            {
                // for debugging
                String errorText = "Encoding exception: " + outerException.toString();
                callback.onEncodeFailed(sessionId, useAnalytics, videoIndex);
            }
            else
            {
                callback.onEncoded(sessionId, useAnalytics, videoIndex);
            }

        }
    }

    /**
     * Frame 0 resets durationMs, so each run starts from zero. Frame n gets the sum of entries 0
     * to n-1 times 1000; entries of 1000 and 1500 give frame 1 1,000,000 µs and frame 2 2,500,000
     * µs.
     */
    private long computePresentationTime(int frameIndex)
    {
        long toReturn;
        if (frameIndex == 0)
        {
            durationMs = 0;
            toReturn = 0;
        }
        else
        {
            durationMs += frameSettings.get(frameIndex - 1).duration * 1000;
            toReturn = durationMs;
        }

        // for debugging
        String debugString = " : computed presentation t for frame : " + frameIndex + " to be " + toReturn;

        return toReturn;
    }

    /**
     * The frame is decoded subsampled and then stretched to exactly width by height, ignoring
     * aspect ratio, and the unscaled bitmap is recycled. A file that fails to decode gives null,
     * and the getWidth call throws into encodeFrames' catch.
     */
    private static Bitmap loadScaledBitmap(String path, int width, int height)
    {
        Bitmap bitmap = decodeBitmap(path, width, height);
        if (bitmap.getWidth() != width || bitmap.getHeight() != height)
        {
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, width, height, false);
            bitmap.recycle();
            bitmap = scaledBitmap;
        }

        return bitmap;
    }

    private static Bitmap decodeBitmap(String path, int width, int height)
    {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The bounds-only pass fills outWidth and outHeight without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = calculateInSampleSize(options, width, height);
        options.inJustDecodeBounds = false;
        // RGB_565 uses 2 bytes per pixel instead of 4.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inDither = true;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Returns the largest power of two that keeps both halved dimensions above the request. For a
     * 1000-wide, 2000-high image and a 250-by-500 request, the halves 500 and 1000 allow 2 but not
     * 4, so decoding gives 500 by 1000.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight)
    {
        int inSampleSize = 1;
        int resultHeight = options.outHeight;
        int resultWidth = options.outWidth;

        // An image no larger than the request in either dimension keeps a sample size of 1.
        if (resultHeight > reqHeight || resultWidth > reqWidth)
        {
            int halfHeight = resultHeight / 2;
            int halfWidth = resultWidth / 2;

            while (halfHeight / inSampleSize > reqHeight && halfWidth / inSampleSize > reqWidth)
            {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    private static void throwEncodingError(String message)
    {
        // The unchecked exception is caught in encodeFrames and reported as a failed encoding.
        throw new RuntimeException(message);
    }
}
