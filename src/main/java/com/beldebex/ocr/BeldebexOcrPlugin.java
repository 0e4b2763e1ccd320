/*
 * Exposes on-device text recognition to the web layer as a Capacitor plugin, with a trivial
 * availability probe and a recognize method that does its work off the calling thread. recognize
 * validates the call, then hands decoding and recognition to a single worker thread, which turns
 * the input into an ML Kit image, runs one or every script recognizer, picks the winner and
 * converts it to JSON. Recognizer clients are created lazily and cached per script, shared across
 * calls until handleOnDestroy closes them on that same worker.
 */
package com.beldebex.ocr;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.TextRecognizerOptionsInterface;
import com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions;
import com.google.mlkit.vision.text.devanagari.DevanagariTextRecognizerOptions;
import com.google.mlkit.vision.text.japanese.JapaneseTextRecognizerOptions;
import com.google.mlkit.vision.text.korean.KoreanTextRecognizerOptions;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * On-device text recognition (OCR) via ML Kit.
 *
 * recognize() takes imageBase64 or uri and an optional script. Without a
 * script, every script's recognizer runs and the result with the most
 * non-whitespace characters wins. Results whose mean line confidence is
 * below MIN_LINE_CONFIDENCE resolve with empty blocks.
 */
@CapacitorPlugin(name = "BeldebexOcr")
public class BeldebexOcrPlugin extends Plugin {

    /** Minimum mean line confidence for a result to be kept. */
    static final double MIN_LINE_CONFIDENCE = 0.57;

    /**
     * One thread, so recognize jobs run strictly one after another in submission order, and the
     * destroy cleanup queued later runs only after them.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Keyed by script name; each client is built on first use by recognizerFor and reused by later
     * calls.
     */
    private final Map<String, TextRecognizer> recognizers = new LinkedHashMap<>();

    /** Insertion order is the order scripts are tried in; on equal
     *  character counts the earlier script wins. */
    private static Map<String, TextRecognizerOptionsInterface> scriptOptions() {
        // A fresh map per call; only the keys and their order matter to recognize, and clients are
        // cached separately.
        Map<String, TextRecognizerOptionsInterface> m = new LinkedHashMap<>();
        m.put("latin", TextRecognizerOptions.DEFAULT_OPTIONS);
        m.put("chinese", new ChineseTextRecognizerOptions.Builder().build());
        m.put("devanagari", new DevanagariTextRecognizerOptions.Builder().build());
        m.put("japanese", new JapaneseTextRecognizerOptions.Builder().build());
        m.put("korean", new KoreanTextRecognizerOptions.Builder().build());
        return m;
    }

    /**
     * Always reports available; it does not check whether any recognizer model can actually load.
     */
    @PluginMethod
    public void isAvailable(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("available", true);
        ret.put("platform", "android");
        call.resolve(ret);
    }

    @PluginMethod
    public void recognize(PluginCall call) {
        // Either source may be sent; when both are non-blank the uri is used and the base64 data
        // is ignored.
        final String base64 = call.getString("imageBase64");
        final String uriStr = call.getString("uri");
        final String script = call.getString("script");
        // Blank or whitespace-only strings count as absent, so "   " is rejected just like a
        // missing key.
        boolean hasB64 = base64 != null && !base64.trim().isEmpty();
        boolean hasUri = uriStr != null && !uriStr.trim().isEmpty();
        if (!hasB64 && !hasUri) {
            call.reject("bad-input: recognize needs imageBase64 or uri");
            return;
        }
        // An unknown script is rejected here, before any work is queued; a null script means try
        // all five.
        final Map<String, TextRecognizerOptionsInterface> all = scriptOptions();
        if (script != null && !all.containsKey(script)) {
            call.reject("bad-input: unknown script '" + script
                + "' (latin|chinese|devanagari|japanese|korean)");
            return;
        }
        // Everything below runs on the worker, so the call is resolved or rejected asynchronously
        // from there.
        executor.execute(() -> {
            final InputImage image;
            try {
                if (hasUri) {
                    image = InputImage.fromFilePath(getContext(),
                        Uri.parse(uriStr.trim()));
                } else {
                    String data = base64.trim();
                    // Strips a data-URL prefix, so "data:image/png;base64,<payload>" decodes only
                    // <payload>; a string without that prefix is decoded whole.
                    int comma = data.indexOf(',');
                    if (data.startsWith("data:") && comma >= 0) {
                        data = data.substring(comma + 1);
                    }
                    byte[] bytes = Base64.decode(data, Base64.DEFAULT);
                    // Returns null for bytes that are valid base64 but not a supported image
                    // format, hence the explicit check that follows.
                    Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    if (bmp == null) throw new IllegalArgumentException("not a decodable image");
                    // Rotation 0: the bitmap is taken upright as decoded.
                    image = InputImage.fromBitmap(bmp, 0);
                }
            } catch (Exception e) {
                call.reject("decode-failed: " + describe(e));
                return;
            }

            // The leader so far; it stays null only when no recognizer ran at all.
            Text best = null;
            String bestScript = null;
            // Starting below zero means the first script tried always becomes the leader, even if
            // it finds no text.
            int bestLen = -1;
            try {
                for (Map.Entry<String, TextRecognizerOptionsInterface> entry : all.entrySet()) {
                    // With a script given, only that entry runs, so the comparison below simply
                    // keeps its result.
                    if (script != null && !entry.getKey().equals(script)) continue;
                    // Blocks the worker until ML Kit finishes; a failed task surfaces as an
                    // exception caught below as ocr-failed.
                    Text result = Tasks.await(
                        recognizerFor(entry.getKey(), entry.getValue()).process(image));
                    int len = charCount(result);
                    // Strictly greater, so on a tie the earlier script keeps the lead: latin with
                    // 12 characters beats japanese with 12.
                    if (len > bestLen) {
                        best = result;
                        bestScript = entry.getKey();
                        bestLen = len;
                    }
                }
                // Low-confidence results resolve with empty blocks.
                if (best != null && meanLineConfidence(best) < MIN_LINE_CONFIDENCE) {
                    best = null;
                    bestScript = null;
                }
                // A result nulled above still resolves successfully, with empty blocks and text.
                call.resolve(toJs(best, bestScript));
            } catch (Exception e) {
                call.reject("ocr-failed: " + describe(e));
            }
        });
    }

    /**
     * Synchronized because the map is also cleared by the task that handleOnDestroy queues.
     */
    private synchronized TextRecognizer recognizerFor(
        String key, TextRecognizerOptionsInterface opts) {
        // Runs under the instance lock, so two threads never create two clients for the same key.
        TextRecognizer rec = recognizers.get(key);
        if (rec == null) {
            rec = TextRecognition.getClient(opts);
            recognizers.put(key, rec);
        }
        return rec;
    }

    /** Whitespace excluded from the character count. */
    private static int charCount(Text text) {
        int n = 0;
        // Counts over the full recognized text, so "ab c\nd" counts 4.
        String s = text.getText();
        for (int i = 0; i < s.length(); i++) {
            if (!Character.isWhitespace(s.charAt(i))) n++;
        }
        return n;
    }

    /** Mean Line.confidence across the whole result. Returns
     *  Double.MAX_VALUE when no line has a confidence. */
    static double meanLineConfidence(Text text) {
        double sum = 0;
        int n = 0;
        for (Text.TextBlock block : text.getTextBlocks()) {
            for (Text.Line line : block.getLines()) {
                Float c = line.getConfidence();
                if (c == null) continue;
                sum += c;
                n++;
            }
        }
        // A result whose lines carry no confidence therefore always passes the threshold check in
        // recognize.
        if (n == 0) return Double.MAX_VALUE;
        return sum / n;
    }

    /**
     * Builds blocks of lines plus a flat joined string; a null text yields an empty blocks array
     * and an empty joined string.
     */
    private static JSObject toJs(Text text, String script) {
        JSObject ret = new JSObject();
        JSArray blocks = new JSArray();
        StringBuilder joined = new StringBuilder();
        if (text != null) {
            for (Text.TextBlock block : text.getTextBlocks()) {
                JSObject jb = new JSObject();
                JSArray lines = new JSArray();
                StringBuilder blockText = new StringBuilder();
                for (Text.Line line : block.getLines()) {
                    JSObject jl = new JSObject();
                    jl.put("text", line.getText());
                    lines.put(jl);
                    if (blockText.length() > 0) blockText.append('\n');
                    blockText.append(line.getText());
                }
                jb.put("text", blockText.toString());
                jb.put("lines", lines);
                blocks.put(jb);
                // Blocks are separated by a blank line and lines within a block by a single
                // newline, so two one-line blocks "A" and "B" give "A\n\nB".
                if (joined.length() > 0) joined.append("\n\n");
                joined.append(blockText);
            }
        }
        ret.put("blocks", blocks);
        ret.put("joined", joined.toString());
        // When there is no result, including a low-confidence one that was dropped, the reported
        // script falls back to "latin".
        ret.put("script", script == null ? "latin" : script);
        return ret;
    }

    /**
     * Turns an exception into the reason text that follows the reject prefix.
     */
    private static String describe(Exception e) {
        String msg = e.getMessage();
        Throwable cause = e.getCause();
        // Prefers the cause's message, which is usually the useful one when Tasks.await wraps a
        // failure in an ExecutionException.
        if (cause != null && cause.getMessage() != null) {
            msg = cause.getMessage();
        }
        // Falls back to the class name, such as IllegalArgumentException, when neither message has
        // text.
        return msg != null && !msg.isEmpty() ? msg : e.getClass().getSimpleName();
    }

    @Override
    protected void handleOnDestroy() {
        // Queued after every pending recognize call, on the same worker, so none of them meets a
        // closed recognizer or opens one that is never closed.
        executor.execute(() -> {
            for (TextRecognizer rec : recognizers.values()) rec.close();
            recognizers.clear();
        });
        // Lets queued jobs, including the cleanup above, finish while refusing new submissions.
        executor.shutdown();
        super.handleOnDestroy();
    }
}
