// Stand-in for Google's ML Kit text recognition, handing on to tesseract (see README).
package com.google.mlkit.vision.text;

import java.util.List;

/** Recognized text: blocks of lines. */
public class Text {

    private final List<TextBlock> blocks;

    Text(List<TextBlock> blocks) {
        this.blocks = blocks;
    }

    /** All blocks' text, one block a line group, joined by newlines. */
    public String getText() {
        StringBuilder sb = new StringBuilder();
        for (TextBlock block : blocks) {
            for (Line line : block.getLines()) {
                if (sb.length() > 0) sb.append('\n');
                sb.append(line.getText());
            }
        }
        return sb.toString();
    }

    public List<TextBlock> getTextBlocks() {
        return blocks;
    }

    public static class TextBlock {
        private final List<Line> lines;

        TextBlock(List<Line> lines) {
            this.lines = lines;
        }

        public List<Line> getLines() {
            return lines;
        }
    }

    public static class Line {
        private final String text;
        private final float confidence;

        Line(String text, float confidence) {
            this.text = text;
            this.confidence = confidence;
        }

        public String getText() {
            return text;
        }

        /** 0 to 1. */
        public float getConfidence() {
            return confidence;
        }
    }
}
