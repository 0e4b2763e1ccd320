// Stand-in for Google's ML Kit text recognition, handing on to tesseract (see README).
package com.google.mlkit.vision.text;

import android.graphics.Bitmap;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Recognizes one script's text by running tesseract on the image and reading its TSV output: the
 * words of one tesseract line make a Line (text joined by spaces, confidence the words' mean over
 * 100), the lines of one tesseract block make a TextBlock.
 */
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
        File png = File.createTempFile("ocr", ".png");
        try {
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            Process p = new ProcessBuilder("tesseract", png.getPath(), "stdout", "-l", language, "tsv").start();
            String tsv = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            String err = new String(p.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
            if (p.waitFor() != 0) throw new IOException("tesseract failed: " + err.trim());
            return parseTsv(tsv);
        } finally {
            png.delete();
        }
    }

    /** Columns: level page block par line word left top width height conf text. */
    static Text parseTsv(String tsv) {
        Map<String, Map<String, List<String[]>>> blocks = new LinkedHashMap<>();
        for (String row : tsv.split("\n")) {
            String[] f = row.split("\t", -1);
            if (f.length < 12 || !f[0].equals("5") || f[11].trim().isEmpty()) continue;
            String blockKey = f[1] + "/" + f[2];
            String lineKey = f[3] + "/" + f[4];
            blocks.computeIfAbsent(blockKey, k -> new LinkedHashMap<>())
                .computeIfAbsent(lineKey, k -> new ArrayList<>()).add(f);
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
