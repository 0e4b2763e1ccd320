// Stand-in for Google's ML Kit text recognition, handing on to tesseract (see README).
package com.google.mlkit.vision.text;

/** Options of one script's recognizer. */
public interface TextRecognizerOptionsInterface {
    /** The tesseract languages that read this script; like ML Kit's, each also reads Latin. */
    String tesseractLanguage();
}
