// Stand-in for Google's ML Kit text recognition, handing on to tesseract (see README).
package com.google.mlkit.vision.text;

import android.graphics.Bitmap;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Runs tesseract; its lines become Lines (words joined, mean confidence / 100) of its blocks. */
public class TextRecognizer implements Closeable {

    private final String language;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    TextRecognizer(String language) {
        this.language = language;
    }

    public Task<Text> process(InputImage image) {
        return Tasks.call(executor, () -> recognize(image.getBitmapInternal()));
    }

    private Text recognize(Bitmap bitmap) throws IOException, InterruptedException {
        Process p = new ProcessBuilder("tesseract", "stdin", "stdout", "-l", language, "tsv").start();
        try (OutputStream in = p.getOutputStream()) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, in);
        }
        String tsv = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        String err = new String(p.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) throw new IOException("tesseract failed: " + err.trim());
        return parseTsv(tsv);
    }

    /** Columns: level page block par line word left top width height conf text. */
    static Text parseTsv(String tsv) {
        Map<String, Map<String, List<String[]>>> blocks = new LinkedHashMap<>();
        for (String row : tsv.split("\n")) {
            String[] f = row.split("\t", -1);
            // Only word rows (level 5) with non-blank text are used, grouped into blocks by page
            // and block number and into lines by paragraph and line number, so the bounding boxes
            // and word elements that ML Kit's results carry are lost here.
            if (f.length < 12 || !f[0].equals("5") || f[11].trim().isEmpty()) continue;
            blocks.computeIfAbsent(f[1] + "/" + f[2], k -> new LinkedHashMap<>())
                .computeIfAbsent(f[3] + "/" + f[4], k -> new ArrayList<>()).add(f);
        }
        List<Text.TextBlock> result = new ArrayList<>();
        for (Map<String, List<String[]>> lines : blocks.values()) {
            List<Text.Line> blockLines = new ArrayList<>();
            for (List<String[]> words : lines.values()) {
                StringBuilder text = new StringBuilder();
                double conf = 0;
                for (String[] w : words) {
                    if (text.length() > 0) text.append(' ');
                    text.append(w[11].trim());
                    conf += Double.parseDouble(w[10]);
                }
                blockLines.add(new Text.Line(text.toString(), (float) (conf / words.size() / 100)));
            }
            result.add(new Text.TextBlock(blockLines));
        }
        return new Text(result);
    }

    @Override
    public void close() {
        executor.shutdown();
    }
}
