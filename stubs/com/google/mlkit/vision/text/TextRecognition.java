// Stand-in for Google's ML Kit text recognition, handing on to tesseract (see README).
package com.google.mlkit.vision.text;

public final class TextRecognition {

    private TextRecognition() {
    }

    public static TextRecognizer getClient(TextRecognizerOptionsInterface options) {
        return new TextRecognizer(options.tesseractLanguage());
    }
}
