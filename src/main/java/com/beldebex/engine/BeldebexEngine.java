/*
 * Downloads GGUF model files into a models folder under the app's files directory, checks each by
 * SHA-256, and keeps at most one llama.cpp model open for embedding and greedy generation. A
 * download streams into a .part file and is moved to <assetId>.gguf only after it is fully read
 * and its digest matches, so a failed or cancelled transfer leaves no model file behind. Loading
 * first closes the current model and then records the new asset id, and embed and translate refuse
 * any other id through loaded. Two atomic flags let another thread end a download between chunks
 * or a generation between tokens.
 */
package com.beldebex.engine;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

import de.kherud.llama.InferenceParameters;
import de.kherud.llama.LlamaIterator;
import de.kherud.llama.LlamaModel;
import de.kherud.llama.ModelParameters;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/** Installs GGUF models under the app's files folder and runs one at a time through llama.cpp. */
public class BeldebexEngine {

    /**
     * Called after each chunk is written in downloadModel; total is the server's Content-Length,
     * or the caller's totalBytes when the server sends no length.
     */
    public interface ProgressListener {
        void onProgress(String assetId, long received, long total);
    }

    /**
     * Gets each generated piece in order; joining every delta gives exactly the string
     * translateBlocking returns.
     */
    public interface TokenListener {
        void onToken(String delta);
    }

    /** One worker thread, so engine work runs in arrival order. */
    final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Read by downloadModel before each chunk is written; downloadModel clears it when it starts,
     * so a cancel set before a download begins has no effect on that download.
     */
    final AtomicBoolean downloadCancelRequested = new AtomicBoolean(false);
    /**
     * Set by requestStop, read before each token in translateBlocking, and cleared when a new
     * translation starts.
     */
    private final AtomicBoolean stopRequested = new AtomicBoolean(false);
    private final Context context;
    /**
     * After a successful load both fields are set together, and after unloadBlocking both are
     * null; loaded compares loadedAssetId with the caller's id.
     */
    private LlamaModel model;
    private String loadedAssetId;

    public BeldebexEngine(Context context) {
        this.context = context;
    }

    /** What a caller picks a model and thread count from. */
    JSONObject deviceInfo() throws JSONException {
        // totalMem comes from ActivityManager; freeStorageBytes measures the files directory,
        // which is where modelFile puts models.
        ActivityManager.MemoryInfo mem = new ActivityManager.MemoryInfo();
        ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(mem);
        return new JSONObject()
            .put("manufacturer", Build.MANUFACTURER)
            .put("model", Build.MODEL)
            .put("sdkInt", Build.VERSION.SDK_INT)
            .put("abis", new JSONArray(Build.SUPPORTED_ABIS))
            .put("cores", Runtime.getRuntime().availableProcessors())
            .put("totalMemBytes", mem.totalMem)
            .put("freeStorageBytes", context.getFilesDir().getUsableSpace());
    }

    /**
     * Shared location of an installed model, files/models/<assetId>.gguf, used by downloadModel
     * and by loading when no path is given.
     */
    File modelFile(String assetId) {
        return new File(new File(context.getFilesDir(), "models"), assetId + ".gguf");
    }

    File downloadModel(String assetId, String url, long totalBytes, String sha256,
                       ProgressListener listener) throws Exception {
        // Clears a cancel left over from an earlier download so it cannot abort this one.
        downloadCancelRequested.set(false);
        File dest = modelFile(assetId);
        dest.getParentFile().mkdirs();
        // Bytes go to a sibling .part file, so the .gguf name only ever holds a complete, checked
        // file.
        File part = new File(dest.getPath() + ".part");
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + code);
            // A reply without a length reports -1 here, so the caller's figure is used; for
            // example, with totalBytes 5000000 a chunked reply reports received/5000000.
            long total = conn.getContentLengthLong() > 0 ? conn.getContentLengthLong() : totalBytes;
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buf = new byte[64 * 1024];
                long received = 0;
                int n;
                while ((n = in.read(buf)) != -1) {
                    // Checked before writing the chunk; the thrown exception reaches the catch
                    // below, which deletes the partial file.
                    if (downloadCancelRequested.get()) throw new IOException("cancelled");
                    out.write(buf, 0, n);
                    // Hashes the same bytes as they are written, so the file never has to be read
                    // a second time.
                    digest.update(buf, 0, n);
                    received += n;
                    listener.onProgress(assetId, received, total);
                }
            }
            // %064x pads to 64 hex digits, keeping leading zeros that BigInteger drops;
            // equalsIgnoreCase also accepts an upper-case expected hash.
            String hex = String.format("%064x", new BigInteger(1, digest.digest()));
            // A null or empty expected hash skips the check, and the file is installed unverified.
            if (sha256 != null && !sha256.isEmpty() && !hex.equalsIgnoreCase(sha256)) {
                throw new IOException("sha256 mismatch");
            }
            // REPLACE_EXISTING lets a fresh download overwrite an earlier copy of the same asset.
            Files.move(part.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return dest;
        } catch (Exception e) {
            // Runs on every failure, including HTTP errors, a cancel and a hash mismatch, and then
            // rethrows the same exception.
            part.delete();
            throw e;
        } finally {
            conn.disconnect();
        }
    }

    /** Loads a model in place of any loaded one; true when it fell back from GPU to CPU. */
    boolean loadModelBlocking(String assetId, String path, int nCtx, int nThreads, int nGpuLayers) {
        // Closing first means two models are never held at once; if the new load then throws, no
        // model is loaded at all.
        unloadBlocking();
        // An explicit path wins; otherwise the installed file for assetId is opened.
        String file = path != null ? path : modelFile(assetId).getAbsolutePath();
        // With no thread count given, it uses one fewer than the cores, between 1 and 4: 8 cores
        // give 4, 3 cores give 2, and 1 core gives max(1, 0) = 1.
        int threads = nThreads > 0 ? nThreads
            : Math.max(1, Math.min(4, Runtime.getRuntime().availableProcessors() - 1));
        boolean gpuFallback = false;
        // Only a RuntimeException from a GPU attempt is retried, with 0 GPU layers; a failure with
        // no GPU layers asked for, or a failure of the CPU retry, propagates to the caller.
        try {
            model = new LlamaModel(modelParameters(file, nCtx, threads, nGpuLayers));
        } catch (RuntimeException e) {
            if (nGpuLayers <= 0) throw e;
            model = new LlamaModel(modelParameters(file, nCtx, threads, 0));
            gpuFallback = true;
        }
        // Set only once a model is open, so a failed load leaves loadedAssetId null.
        loadedAssetId = assetId;
        return gpuFallback;
    }

    private static ModelParameters modelParameters(String file, int nCtx, int threads, int nGpuLayers) {
        // Embedding is enabled on every load so the same model serves both embedBlocking and
        // translateBlocking.
        return new ModelParameters().setModel(file).setCtxSize(nCtx).setThreads(threads)
            .setGpuLayers(nGpuLayers).enableEmbedding();
    }

    private LlamaModel loaded(String assetId) {
        // The null check on model comes first, so equals is never called on a null loadedAssetId.
        if (model == null || !loadedAssetId.equals(assetId)) {
            throw new IllegalStateException("model not loaded: " + assetId);
        }
        return model;
    }

    float[] embedBlocking(String assetId, String text) {
        return loaded(assetId).embed(text);
    }

    /** Greedy generation after prompt + decoderPrefix; requestStop ends it at the next token. */
    String translateBlocking(String assetId, String prompt, String decoderPrefix, int maxTokens,
                             TokenListener listener) {
        LlamaModel m = loaded(assetId);
        // Cleared before generation so that an earlier stop cannot end this run; a stop requested
        // before this line is lost.
        stopRequested.set(false);
        // The prompt and decoderPrefix go in as one input; the returned text holds only the
        // generated pieces, not either of them.
        InferenceParameters params = new InferenceParameters(prompt + decoderPrefix)
            .setNPredict(maxTokens)
            .setTemperature(0f);
        StringBuilder text = new StringBuilder();
        LlamaIterator it = m.generate(params).iterator();
        while (it.hasNext()) {
            // Checked before each token; cancel ends the native generation, and the text produced
            // so far is still returned.
            if (stopRequested.get()) {
                it.cancel();
                break;
            }
            String delta = it.next().text;
            text.append(delta);
            listener.onToken(delta);
        }
        return text.toString();
    }

    void requestStop() {
        stopRequested.set(true);
    }

    /**
     * When no model is loaded, this only resets the two fields.
     */
    void unloadBlocking() {
        if (model != null) model.close();
        model = null;
        loadedAssetId = null;
    }
}
